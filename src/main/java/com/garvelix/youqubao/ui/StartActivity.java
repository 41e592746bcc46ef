/*
 * Splash screen that starts a token refresh and, after a fixed 3000 ms delay, chooses the next
 * screen. If ActivityCollector already holds a LoginActivity or HomeActivity, it just finishes.
 * Otherwise a first launch goes to the ShowActivity guide, a logged-in user goes to HomeActivity
 * and anyone else goes to LoginActivity, each with a fade transition. The refresh result plays no
 * part in this choice.
 */
package com.garvelix.youqubao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import cn.jpush.android.api.JPushInterface;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseRes2;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.utils.ActivityCollector;
import com.garvelix.youqubao.utils.SharedPreferencesManage;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 启动页
 */
public class StartActivity extends BaseActivity1 {
    /**
     * Created on the main thread, so the delayed route runs there; onDestroy clears every callback
     * posted to it.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        setFullScreen(true);
        getRefreshToken();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a login or home screen already exists, the splash closes without launching
                // another screen.
                for (Activity activity : ActivityCollector.activities) {  //活动--登陆--首页
                    if (activity instanceof LoginActivity || activity instanceof HomeActivity) {
                        StartActivity.this.finish();
                        return;
                    }
                }
                Intent intent;
                // The first-open check comes first, so a first launch shows the guide even if a
                // login is stored.
                if (SharedPreferencesManage.getInstance(StartActivity.this).getFirstOpenApp()) {
                    intent = new Intent(StartActivity.this, ShowActivity.class);
                } else if (SharedPreferencesManage.getInstance(StartActivity.this).isLogin()) {
                    intent = new Intent(StartActivity.this, HomeActivity.class);
                } else {
                    intent = new Intent(StartActivity.this, LoginActivity.class);
                }
                startActivity(intent);//启动对应的Activity
                StartActivity.this.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);//fade in 表示Activity的渐入效果 fade out表示Activity的渐出效果
                StartActivity.this.finish();//结束当前的Activity
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left during the splash (back): the next screen is not opened.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 刷新token   [异步---请求回调上传数据]
     */
    private void getRefreshToken() {//每次开启应用都调这个接口
        String token = SharedPreferencesManage.getInstance(this).getUserToken();
        // With no stored token, no request is made. Both callbacks ignore the answer, so the
        // splash waits the full delay either way.
        if (token.length() > 0) {
            Http.getInstance().getRefreshToken(token, "android=" + Build.MANUFACTURER, JPushInterface.getRegistrationID(this), new retrofit2.Callback<BaseRes2<Object>>() {
                @Override
                public void onResponse(Call<BaseRes2<Object>> call, Response<BaseRes2<Object>> response) {

                }

                @Override
                public void onFailure(Call<BaseRes2<Object>> call, Throwable t) {

                }
            });
        }
    }
}
