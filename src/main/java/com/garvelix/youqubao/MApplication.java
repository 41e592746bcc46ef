package com.garvelix.youqubao;

import android.app.Application;
import android.content.Context;

import com.garvelix.youqubao.utils.Constants;

/**
 * The app's Application: keeps the application context for code that has no other, and how the
 * login screen was opened.
 */
public class MApplication extends Application {
    /**
     * Constants.LOGIN1: login was opened from inside the app, so the login and register screens
     * finish back to it; Constants.LOGIN0: they go on to HomeActivity.
     */
    public static int LOGIN_TYPE = Constants.LOGIN0;
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
