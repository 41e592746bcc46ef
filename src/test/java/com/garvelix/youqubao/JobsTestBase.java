package com.garvelix.youqubao;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the account and catalogue job tests. */
public abstract class JobsTestBase extends AppTestBase {
    /** Each call the app hands to its backend: the Http.Api method, then its arguments (objects as JSON). */
    protected final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    /** When set, SMS code requests leave with this phone instead (to meet a refusing SMS service). */
    protected String codePhoneOnTheWire;
    private Field field;
    private Object api;

    @Before
    public void recordCalls() throws Exception {
        field = Http.class.getDeclaredField("mApi");
        field.setAccessible(true);
        api = field.get(Http.getInstance());
        field.set(Http.getInstance(), Proxy.newProxyInstance(field.getType().getClassLoader(), new Class<?>[]{field.getType()}, (proxy, method, args) -> {
            StringBuilder line = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                line.append(' ').append(arg instanceof String ? arg : new Gson().toJson(arg));
            }
            sent.add(line.toString());
            if (codePhoneOnTheWire != null && method.getName().equals("getValidateCode")) {
                args = new Object[]{codePhoneOnTheWire};
            }
            method.setAccessible(true);
            try {
                return method.invoke(api, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    @After
    public void sendDirectly() throws Exception {
        field.set(Http.getInstance(), api);
    }

    protected static SharedPreferencesManage prefs() {
        return SharedPreferencesManage.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(Object within, int id) {
        View view = within instanceof Activity ? ((Activity) within).getWindow().getDecorView() : (View) within;
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The class name of the screen started last (from any screen), taken off the queue; null for none. */
    protected static String opened(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The content of the popup window shown last. */
    protected static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
