/*
 * Stand-in for the UMeng share SDK, which can't be had here: the share service is replaced by
 * Android's own share, an ACTION_SEND intent aimed at the chosen platform's app.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    public static final int REQUEST_SHARE = 0x5348;
    private static UMShareAPI mInstance;
    private SHARE_MEDIA mMedia;
    private UMShareListener mListener;

    public static synchronized UMShareAPI get(Context context) {
        if (mInstance == null) {
            mInstance = new UMShareAPI();
        }
        return mInstance;
    }

    /**
     * Starts the platform's app with the title, text and link; the listener hears the outcome
     * through onActivityResult, or at once when the app is not installed.
     */
    public void share(Activity activity, SHARE_MEDIA media, String title, String text, String url, UMShareListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{title, text, url}) {
            if (part != null && part.length() > 0) {
                sb.append(sb.length() > 0 ? "\n" : "").append(part);
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        if (media.getPackageName() != null) {
            intent.setPackage(media.getPackageName());
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onError(media, new ActivityNotFoundException(media.getPackageName()));
            return;
        }
        mMedia = media;
        mListener = listener;
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SHARE || mListener == null) {
            return;
        }
        UMShareListener listener = mListener;
        mListener = null;
        if (resultCode == Activity.RESULT_OK) {
            listener.onResult(mMedia);
        } else {
            listener.onCancel(mMedia);
        }
    }
}
