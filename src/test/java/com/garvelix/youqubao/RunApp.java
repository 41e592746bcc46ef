/*
 * Walks the app from StartActivity. After each screen it lets queued main-thread work run, takes
 * the next started intent, starts that activity with it and prints the screen's name. When a
 * screen starts nothing, the loop ends. The last screen's decor view is then drawn into a bitmap
 * and written out as a PNG.
 */
package com.garvelix.youqubao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.garvelix.youqubao.ui.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches StartActivity as Android would, follows each screen it
 * opens, prints the screens and saves the last one as target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        while (true) {
            // Four seconds of main looper time let delayed posts run before the queue is checked,
            // such as a timed move to the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
            settle();
            // Null means the current screen opened nothing, which ends the walk.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // The intent is passed on so the new screen sees the extras the previous one sent.
            screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            System.out.println("screen: " + screen.getClass().getSimpleName());
        }
        View view = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
