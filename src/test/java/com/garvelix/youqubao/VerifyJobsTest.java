/*
 * Robolectric tests of the card verification screen: a card picture picked from the album or shot
 * with the camera is shown, uploaded and submitted, and a failed upload or an expired login is
 * reported. Each test logs in, starts the activity into the shared verify field and only then uses
 * the helpers, which all read that field. choose taps a button, picks an entry in the picture
 * popup and returns the intent that was started for a result. returnPicture feeds a result back
 * for that intent and waits for the card image to show, and uploaded checks the backend's stored
 * uploads byte for byte.
 */
package com.garvelix.youqubao;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.param.LoginParam;
import com.garvelix.youqubao.ui.VerifyActivity;
import com.garvelix.youqubao.utils.MD5Utils;
import com.garvelix.youqubao.view.ConfirmDialog;
import com.garvelix.youqubao.view.PicSelectPopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Verification: a picture of the card from the album or the camera, uploaded and submitted. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifyJobsTest extends AppTestBase {
    /**
     * Set by each test before choose, returnPicture or tempDir runs, since all three read it.
     */
    private VerifyActivity verify;

    @Test
    public void albumPictureIsScaledUploadedAndSubmitted() throws Exception {
        LoginData me = loginNewUser();
        verify = start(VerifyActivity.class, null);
        Intent pick = choose(R.id.iv_add, R.id.tv_album);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A 2000 x 1200 picture has 2000 as its long side, so scaling it to 800 uses a factor of
        // 0.4 and gives 800 x 480, as checked below.
        returnPicture(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("card.jpg", 2000, 1200))));

        verify.findViewById(R.id.bt_confirm).performClick();
        waitFor(() -> lastToast() != null);
        assertEquals("提交成功", lastToast());
        assertFalse("the submit dialog is gone", ShadowDialog.getLatestDialog().isShowing());
        // Both the local app data and the server's user info must now hold "2".
        assertEquals("2", BaseAppData.getInstance(verify).verify);
        assertEquals("2", serverCall("user/info?token=" + me.token, null).getAsJsonObject("data").get("verify").getAsString());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.rl_weixin).getVisibility());
        // What went up is the picture scaled down to 800 px on its long side.
        File[] sent = tempDir().listFiles();
        // Exactly one file in the temp folder: the scaled copy that was sent.
        assertEquals(1, sent.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the size is read into outWidth and outHeight, and no
        // pixels are decoded.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sent[0].getPath(), size);
        assertEquals(800, size.outWidth);
        assertEquals(480, size.outHeight);
        assertTrue(uploaded(sent[0]));

        // Copying has three effects, checked in order: the clipboard text, the package of the
        // started activity and the activity finishing.
        verify.findViewById(R.id.bt_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) verify.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("example_wechat_id", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("com.tencent.mm", shadowOf(verify).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(verify.isFinishing());
    }

    @Test
    public void cameraPictureShowsAndACancelledShotLeavesNoFile() throws Exception {
        loginNewUser();
        verify = start(VerifyActivity.class, null);
        // Without a camera app nothing starts.
        verify.findViewById(R.id.iv_add).performClick();
        latestPopup().getContentView().findViewById(R.id.tv_take_pic).performClick();
        assertEquals("拍照失败！", lastToast());
        assertNull(shadowOf(verify).getNextStartedActivity());

        Robolectric.buildContentProvider(MediaStand.class).create(MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        shadowOf(verify.getPackageManager()).addActivityIfNotPresent(camera);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so the filter needs that
        // category for the capture intent to resolve to this activity.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(verify.getPackageManager()).addIntentFilterForActivity(camera, filter);

        Intent shot = choose(R.id.iv_add, R.id.tv_take_pic);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // EXTRA_OUTPUT holds a file URI, and the test writes the photo there itself, as a camera
        // app would.
        File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePicture(photo, 600, 900);
        // A camera returns no data intent; the picture is found through the output file.
        returnPicture(shot, Activity.RESULT_OK, null);

        // After the first picture, the reselect button opens the same popup.
        Intent second = choose(R.id.bt_select_pic, R.id.tv_take_pic);
        File unused = new File(((Uri) second.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePicture(unused, 600, 900);
        // This goes straight to receiveResult because returnPicture would wait for a new image and
        // check the UI.
        shadowOf(verify).receiveResult(second, Activity.RESULT_CANCELED, null);
        // The cancelled shot's file is deleted while the earlier accepted photo stays.
        assertFalse(unused.exists());
        assertTrue(photo.exists());
    }

    @Test
    public void smallPictureGoesUpAsItIsAndFailuresAreReported() throws Exception {
        LoginData me = loginNewUser();
        verify = start(VerifyActivity.class, null);
        // An empty picture: the upload is refused and nothing is submitted.
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.jpg");
        // createNewFile returns true only if it made the file, which here has zero bytes.
        assertTrue(empty.createNewFile());
        // This bypasses returnPicture, which waits for the card image to show.
        shadowOf(verify).receiveResult(choose(R.id.iv_add, R.id.tv_album), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(empty)));
        verify.findViewById(R.id.bt_confirm).performClick();
        waitFor(() -> lastToast() != null);
        assertEquals("图片上传失败!", lastToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, verify.findViewById(R.id.rl_weixin).getVisibility());
        // Verify stays "0" because nothing was submitted.
        assertEquals("0", BaseAppData.getInstance(verify).verify);

        // A picture within 800 px is not scaled.
        File small = picture("small.jpg", 600, 400);
        returnPicture(choose(R.id.bt_select_pic, R.id.tv_album), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(small)));
        // Clears earlier toasts so that the wait below is ended only by this submit's toast.
        ShadowToast.reset();
        verify.findViewById(R.id.bt_confirm).performClick();
        waitFor(() -> lastToast() != null);
        assertEquals("提交成功", lastToast());
        // 600 x 400 has a long side of 600, which is within 800, so no scaled copy is written and
        // the original bytes go up.
        assertEquals(0, tempDir().listFiles().length);
        assertTrue(uploaded(small));

        // Logged in elsewhere meanwhile: the submit ends in the login-expired dialog.
        LoginParam param = new LoginParam();
        param.phonenum = me.phone;
        // A second login with the same phone, which per the comment above leaves the activity's
        // token expired.
        param.password = MD5Utils.getMD5("123456".getBytes());
        serverCall("user/login", param);
        verify.findViewById(R.id.bt_confirm).performClick();
        // Waits for a ConfirmDialog in particular, because the submit dialog also counts as a
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("登录已失效", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
    }

    /** Taps the button, checks the picture choice popup and picks an entry; returns what started. */
    private Intent choose(int button, int entry) {
        verify.findViewById(button).performClick();
        PopupWindow popup = latestPopup();
        // The tap must have shown a PicSelectPopupWindow.
        assertTrue(popup instanceof PicSelectPopupWindow && popup.isShowing());
        popup.getContentView().findViewById(entry).performClick();
        // Picking an entry must dismiss the popup.
        assertFalse(popup.isShowing());
        // This takes the record of the activity started for a result, and its intent is what
        // receiveResult later matches.
        return shadowOf(verify).getNextStartedActivityForResult().intent;
    }

    /** Hands the picture back as the album or camera would and checks that it shows. */
    private void returnPicture(Intent request, int result, Intent data) {
        // Resets toasts so the final check sees only toasts caused by this result.
        ShadowToast.reset();
        shadowOf(verify).receiveResult(request, result, data);
        ImageView card = verify.findViewById(R.id.iv_card);
        // Blocks until the card view has a drawable, that is, until the picture has been shown.
        waitFor(() -> card.getDrawable() != null);
        // Once a picture is shown, the select button reads "重新选择", select and confirm are visible
        // and the add image is gone.
        assertEquals("重新选择", ((TextView) verify.findViewById(R.id.bt_select_pic)).getText().toString());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.bt_select_pic).getVisibility());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.bt_confirm).getVisibility());
        assertEquals(View.GONE, verify.findViewById(R.id.iv_add).getVisibility());
        assertNull(lastToast());
    }

    private static PopupWindow latestPopup() {
        // Taken from the application's shadow, so it is the popup shown most recently anywhere.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private File tempDir() {
        // The temp_picture folder under the app's external files dir, where scaled copies are
        // written.
        return new File(verify.getExternalFilesDir(null), "temp_picture");
    }

    /** Whether the backend holds an upload equal to the file; it serves them as upload/u1.jpg, ... */
    private static boolean uploaded(File file) throws Exception {
        // Probes upload/u1.jpg to u999.jpg, skips any answer that is not 200 and returns true at
        // the first body equal to the file; after 999 misses it returns false.
        byte[] bytes = Files.readAllBytes(file.toPath());
        for (int n = 1; n < 1000; n++) {
            HttpURLConnection get = (HttpURLConnection) new URL(server + "upload/u" + n + ".jpg").openConnection();
            if (get.getResponseCode() == 200) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = get.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, which ends the copy loop.
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, count);
                    }
                }
                if (Arrays.equals(bytes, body.toByteArray())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static File picture(String name, int width, int height) throws Exception {
        // Pictures go in the app's cache dir and are handed back as the album would return them.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        writePicture(file, width, height);
        return file;
    }

    private static void writePicture(File file, int width, int height) throws Exception {
        // A solid ARGB_8888 bitmap saved as JPEG at quality 90 keeps its width and height in the
        // file, so a bounds-only decode reads them back.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2a6fb0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Android's media store, which this host lacks. Android has a camera's file output (targetSdk
     * 22) scanned by it; this one gives the file back as it is.
     */
    public static class MediaStand extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Treats arg as a file path and returns its file URI under EXTRA_STREAM, so the file
            // comes back unchanged.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports successful creation; the provider keeps no state.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining overrides do nothing: query and getType return null, insert returns no
            // URI, and delete and update report zero rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
