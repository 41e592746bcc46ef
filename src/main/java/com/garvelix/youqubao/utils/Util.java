package com.garvelix.youqubao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garvelix.youqubao.MApplication;
import com.garvelix.youqubao.analysis.DrawSharePicData;
import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.analysis.UserInfoData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.base.BaseRes2;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.ui.LoginActivity;
import com.garvelix.youqubao.view.NotSharePopopwindow;
import com.garvelix.youqubao.view.SharePopupWindow;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static helpers shared by the screens: session, input, sizes, pictures and sharing.
 */
public class Util {
    /** The temp picture folder is kept this long after a share, for the app that received it. */
    private static final long TEMP_KEEP_TIME = 30 * 60 * 1000L;

    /**
     * True when a network is connected; otherwise tells the user and returns false.
     */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        ToastSet.showText(context, "网络不可用,请检查网络设置");
        return false;
    }

    /**
     * Drops the session, closes every screen and opens the login screen.
     */
    public static void quitApp(Activity activity) {
        BaseAppData.exit(activity);
        MApplication.LOGIN_TYPE = Constants.LOGIN0;
        activity.startActivity(new Intent(activity, LoginActivity.class));
        for (Activity item : new ArrayList<>(ActivityCollector.activities)) {
            item.finish();
        }
    }

    /**
     * Opens the login screen for a tourist; type is Constants.LOGIN0 or LOGIN1 (see
     * MApplication.LOGIN_TYPE).
     */
    public static void touristLogin(Activity activity, int type) {
        MApplication.LOGIN_TYPE = type;
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Stores a login: the phone first, since the per-user preferences are named by it.
     */
    public static void loginDataSave(Context context, LoginData data) {
        SharedPreferencesManage manage = SharedPreferencesManage.getInstance(context);
        // Closes the previous user's preferences, so the ones below are the new phone's.
        manage.Exit();
        manage.setUserPhone(data.phone);
        manage.setUserToken(data.token);
        manage.setVerify(data.verify);
        manage.setWebSharekey(data.sharekey);
        manage.setRealName(data.realname);
        manage.setUserName(data.username);
        UserInfoData info = data.userinfo;
        if (info != null) {
            manage.setUserId(info.userid);
            manage.setCardName(info.name);
            manage.setCardPhone(info.phone);
            manage.setCardAddress(info.city);
            manage.setCardCompanyName(info.company);
            manage.setCardJobtitle(info.jobtitle);
            manage.setCardCompanyAddress(info.address);
            manage.setCardWeixin(info.weixin);
            manage.setCardEmail(info.email);
            manage.setCardComment(info.comment);
        }
    }

    /**
     * True when an EditText has the focus and the touch lies outside it.
     */
    public static boolean isShouldHideInput(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] location = new int[2];
            v.getLocationInWindow(location);
            float x = event.getX();
            float y = event.getY();
            return x < location[0] || x > location[0] + v.getWidth()
                    || y < location[1] || y > location[1] + v.getHeight();
        }
        return false;
    }

    /**
     * Mainland mobile number: 11 digits starting 13 to 19.
     */
    public static boolean isMobile(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    public static void hideSoftInput(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Dims the activity's window: 1 is no dim, 0.5 half.
     */
    public static void backgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * {width, height} of the screen in pixels.
     */
    public static int[] screenWH(Context context) {
        return new int[]{context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels};
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static float twoPointSpacing(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * How long ago a create_time (seconds since 1970) was: 刚刚, N分钟前, N小时前, N天前, then
     * the date. Anything else is shown as it came.
     */
    public static String getTimeElapse(String createTime) {
        long seconds;
        try {
            seconds = Long.parseLong(createTime);
        } catch (NumberFormatException e) {
            return createTime;
        }
        long elapse = System.currentTimeMillis() / 1000 - seconds;
        if (elapse < 60) {
            return "刚刚";
        } else if (elapse < 3600) {
            return elapse / 60 + "分钟前";
        } else if (elapse < 24 * 3600) {
            return elapse / 3600 + "小时前";
        } else if (elapse < 30 * 24 * 3600) {
            return elapse / (24 * 3600) + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000));
    }

    /**
     * The temp picture folder on external storage, ending with '/'; null without storage.
     */
    public static String getTempPicPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath() + Constants.TEMP_PICTURE_PATH;
    }

    /**
     * Starts the camera with an output file in the picture folder; returns its Uri, or null when
     * there is no storage or no camera.
     */
    public static Uri takeCameraOnly2(Activity activity, int requestCode) {
        File dir = activity.getExternalFilesDir(null);
        if (dir == null) {
            return null;
        }
        File folder = new File(dir.getAbsolutePath() + Constants.PICTURE_PATH);
        folder.mkdirs();
        Uri uri = Uri.fromFile(new File(folder, System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return null;
        }
        activity.startActivityForResult(intent, requestCode);
        return uri;
    }

    /**
     * The file path of a file:// or content:// Uri, or null.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        if ("content".equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Tells the media scanner that the file changed (or is gone).
     */
    public static void updateGallery(Context context, String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    public static boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whether the temp picture folder may be cleared: only when the last picture share is long
     * enough ago that the app it went to has read the pictures.
     */
    public static boolean isDeleteTemp(Context context) {
        long last = SharedPreferencesManage.getInstance(context).getLastTimeTempOperation();
        return System.currentTimeMillis() - last > TEMP_KEEP_TIME;
    }

    /**
     * Runs the share at once when the user may share (logged in, card filled); otherwise asks
     * for the card first, and shares once it is saved.
     */
    public static void isCanShare(BaseActivity1 activity, Runnable run) {
        if (BaseAppData.getInstance(activity).isCanShare()) {
            run.run();
        } else {
            NotSharePopopwindow popupWindow = new NotSharePopopwindow(activity, run);
            popupWindow.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shares a link to a platform through the share SDK; the user sees the outcome in a toast.
     * The share stand-in carries no picture, so picUrl goes no further.
     */
    public static void shareTo(final Activity activity, SharePopupWindow popupWindow, String title, String desc, String picUrl, String url, SHARE_MEDIA media) {
        UMShareAPI.get(activity).share(activity, media, title, desc, url, new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA media) {
                ToastSet.showText(activity, "分享成功");
            }

            @Override
            public void onError(SHARE_MEDIA media, Throwable t) {
                ToastSet.showText(activity, "分享失败,请确认已安装该应用");
            }

            @Override
            public void onCancel(SHARE_MEDIA media) {
                ToastSet.showText(activity, "分享已取消");
            }
        });
    }

    /**
     * Tells the server that the post was shared.
     */
    public static void shareRecord(String token, String id) {
        Http.getInstance().postShareRecord(token, id, new Callback<BaseRes2<Object>>() {
            @Override
            public void onResponse(Call<BaseRes2<Object>> call, Response<BaseRes2<Object>> response) {
            }

            @Override
            public void onFailure(Call<BaseRes2<Object>> call, Throwable t) {
            }
        });
    }

    /**
     * Android's own share of several pictures with a text.
     */
    public static void shareSystemMultiplePic(Context context, String title, String content, ArrayList<Uri> uriList) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Draws the user's business card for a picture share: name, job title, company, phone and
     * city; with a full card (isBigShare) also company address, WeChat, email and comment.
     */
    public static Bitmap drawShareCard(Context context) {
        BaseAppData data = BaseAppData.getInstance(context);
        int w = 1000;
        int h = (int) (w / 1.7518f);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        ArrayList<DrawSharePicData> list = new ArrayList<>();
        list.add(new DrawSharePicData(data.name, 1, 320, 56, Color.BLACK, new Point(60, 130)));
        list.add(new DrawSharePicData(data.jobtitle, 1, 200, 30, Color.DKGRAY, new Point(435, 172)));
        list.add(new DrawSharePicData(data.companyName, 2, 400, 32, Color.BLACK, new Point(60, 240)));
        list.add(new DrawSharePicData(data.phone, 1, 330, 30, Color.BLACK, new Point(647, 235)));
        list.add(new DrawSharePicData(data.userAddress, 1, 150, 26, Color.DKGRAY, new Point(838, 45)));
        if (data.isBigShare()) {
            list.add(new DrawSharePicData(data.companyAddress, 2, 400, 26, Color.DKGRAY, new Point(60, 343)));
            list.add(new DrawSharePicData(data.comment, 3, 400, 26, Color.DKGRAY, new Point(60, 455)));
            list.add(new DrawSharePicData(data.weixin, 1, 330, 26, Color.DKGRAY, new Point(647, 342)));
            list.add(new DrawSharePicData(data.email, 1, 330, 26, Color.DKGRAY, new Point(647, 436)));
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (DrawSharePicData item : list) {
            drawText(canvas, paint, item);
        }
        return bitmap;
    }

    /**
     * Draws the block's text from its start point, wrapped to maxTextWidth, at most maxLines.
     */
    private static void drawText(Canvas canvas, Paint paint, DrawSharePicData item) {
        if (item.text == null) {
            return;
        }
        paint.setColor(item.fontColor);
        paint.setTextSize(item.fontHeight);
        String rest = item.text;
        for (int line = 0; line < item.maxLines && rest.length() > 0; line++) {
            int count = Math.max(1, paint.breakText(rest, true, item.maxTextWidth, null));
            canvas.drawText(rest.substring(0, count), item.startPoint.x, item.startPoint.y + line * item.fontHeight * 1.3f, paint);
            rest = rest.substring(count);
        }
    }
}
