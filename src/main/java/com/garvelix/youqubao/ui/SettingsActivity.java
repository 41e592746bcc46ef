/*
 * Settings screen whose layout depends on the login state read from SharedPreferencesManage when
 * it is created. Logged-in users see a change-password row and a quit button that asks for
 * confirmation before calling Util.quitApp. Guests get no password row, and the same button is
 * labelled login and calls Util.touristLogin with LOGIN0.
 */
package com.garvelix.youqubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.utils.Constants;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.ConfirmPopupWindow;

/**
 * 设置
 */
public class SettingsActivity extends BaseActivity1 implements View.OnClickListener {
    private ConfirmPopupWindow mPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initView();
    }

    private void initView() {
        findViewById(R.id.ll_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_back)).setText(getString(R.string.my_business_card));
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.settings));
        findViewById(R.id.tv_modify_password).setOnClickListener(this);
        TextView tv_quit = (TextView) findViewById(R.id.tv_quit);
        tv_quit.setOnClickListener(this);
        View view = findViewById(R.id.ll_modify_password);
        // The login state is read only here, so the row and label keep their first state if login
        // changes while this screen is open.
        if (SharedPreferencesManage.getInstance(this).isLogin()) {
            view.setVisibility(View.VISIBLE);
            tv_quit.setText(getString(R.string.quit));
        } else {
            view.setVisibility(View.GONE);
            tv_quit.setText(getString(R.string.login));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_modify_password://修改密码
                Intent intent = new Intent(this, ModifyPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_quit://退出
                // The state is decided again at tap time rather than taken from the label set in
                // initView.
                if (SharedPreferencesManage.getInstance(this).isLogin())
                    quitPupop();
                else Util.touristLogin(this, Constants.LOGIN0);
                break;
            case R.id.ll_back:
                finish();
                break;
        }
    }

    /**
     * 退出登录
     */
    private void quitPupop() {
        // A non-null field means a confirm popup is already showing, so repeated taps do not stack
        // a second one.
        if (mPopupWindow == null) {
            mPopupWindow = new ConfirmPopupWindow(this, "确定退出吗?", "确定退出", getString(R.string.cancel));
            mPopupWindow.setPopupWindowListener(new ConfirmPopupWindow.PopupWindowListener() {
                @Override
                public void left() {
                    // left() is the confirming choice and quits; right() has no action.
                    Util.quitApp(SettingsActivity.this);
                }

                @Override
                public void right() {

                }
            });
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing the field on any dismissal lets the next tap build and show a fresh
                    // popup.
                    mPopupWindow = null;
                }
            });
            mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }
    }
}
