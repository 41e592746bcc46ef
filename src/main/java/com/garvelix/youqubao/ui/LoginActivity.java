/*
 * Login screen that checks a phone number and password, sends the hashed password to the server
 * and, on success, stores the returned login data before leaving. onCreate loads the layout and
 * records the running instance in the static mActivityInstance. initView wires the clicks, and
 * onClick routes them to login, to RegisterOrModifyActivity, or out of the screen. Where the
 * screen goes on leaving depends on MApplication.LOGIN_TYPE: with Constants.LOGIN1 it just closes
 * back to its caller, otherwise it opens HomeActivity. Touches away from the focused field hide
 * the soft keyboard.
 */
package com.garvelix.youqubao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.garvelix.youqubao.MApplication;
import com.garvelix.youqubao.R;
import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.base.BaseRes2;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.param.LoginParam;
import com.garvelix.youqubao.utils.Constants;
import com.garvelix.youqubao.utils.MD5Utils;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 功能说明:登录页面
 */
public class LoginActivity extends BaseActivity1 implements View.OnClickListener {


    /**
     * Points to the live instance from onCreate until onDestroy sets it back to null, so outside
     * code sees null once the screen is gone.
     */
    public static Activity mActivityInstance;
    private EditText edtPhone, edtPassword;
    private Button btLogin;
    private TextView tvForgetPassword, tvRegister;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mActivityInstance = this;
        initView();
    }

    private void initView() {
        edtPhone = (EditText) findViewById(R.id.edt_phone);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        btLogin = (Button) findViewById(R.id.bt_login);
        tvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);
        tvRegister = (TextView) findViewById(R.id.tv_register);

        findViewById(R.id.tv_no_login).setOnClickListener(this);
        btLogin.setOnClickListener(this);
        tvForgetPassword.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
    }

    /**
     * On each ACTION_DOWN, asks Util.isShouldHideInput whether the touch falls away from the
     * focused view and, if so, hides the keyboard. The event is still passed to super, so the
     * touched view gets it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (Util.isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivityInstance = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Skipping login leaves the same way a successful login does: it closes back or opens
            // HomeActivity, depending on LOGIN_TYPE.
            case R.id.tv_no_login:
                if (MApplication.LOGIN_TYPE == Constants.LOGIN1) {
                    finish();
                    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                } else {
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                    finish();
                }
                break;
            case R.id.bt_login:
                login();
                break;
            case R.id.tv_forget_password:
                setPassword(false);
                break;
            case R.id.tv_register:
                setPassword(true);
                break;

        }
    }

    /**
     * Registration and password reset share RegisterOrModifyActivity; the IS_REGISTER extra is
     * true for register and false for forgotten password.
     */
    private void setPassword(boolean isRegister) {
        Intent intent = new Intent(this, RegisterOrModifyActivity.class);
        intent.putExtra(RegisterOrModifyActivity.IS_REGISTER, isRegister);
        startActivity(intent);
    }

    /**
     * Validation runs first and, on failure, returns with a toast without sending any request. The
     * phone must be 11 characters and pass Util.isMobile, and the password must be 6 to 14
     * characters, so "abc12" (5) and any 15-character password are both refused.
     */
    private void login() {
        String phone = edtPhone.getText().toString();
        String password = edtPassword.getText().toString();
        if (phone == null || phone.length() != 11 || !Util.isMobile(phone)) {
            ToastSet.showText(this, R.string.phone_error);
            return;
        }
        if (password == null || password.length() < 6 || password.length() > 14) {
            ToastSet.showText(this, R.string.login_password_error);
            return;
        }
        showDialog(getString(R.string.on_login), NO_CANCEL);
        // Only the MD5Utils hash of the password bytes goes into the request.
        password = MD5Utils.getMD5(password.getBytes());

        LoginParam param = new LoginParam();
        param.phonenum = phone;
        param.password = password;
        param.deviceinfo = "android=" + Build.MANUFACTURER;
        param.jpushid = JPushInterface.getRegistrationID(this);
        Http.getInstance().postLogin(param, new Callback<BaseRes2<LoginData>>() {
            @Override
            public void onResponse(Call<BaseRes2<LoginData>> call, Response<BaseRes2<LoginData>> response) {
                // Once the screen is finishing, the reply is dropped, so no toast, dialog call or
                // navigation touches a closing activity.
                if (isFinishing()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    BaseRes2<LoginData> res = response.body();
                    if (res.code == 0) {
                        LoginData loginInfo = res.data;
                        // Saves the returned login data and then refreshes BaseAppData from this
                        // context, both before the screen is left.
                        Util.loginDataSave(LoginActivity.this, loginInfo);
                        BaseAppData.refreshInstance(LoginActivity.this);
                        if (MApplication.LOGIN_TYPE == Constants.LOGIN1) {
                            finish();
                            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                        } else {
                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                            finish();
                        }
                        // Returns without hideDialog because the activity is already finishing. A
                        // non-zero code instead shows the server message, and an unsuccessful HTTP
                        // reply or empty body falls through to hideDialog with no toast.
                        return;
                    } else {
                        ToastSet.showText(LoginActivity.this, res.msg);
                    }
                }
                hideDialog();
            }

            @Override
            public void onFailure(Call<BaseRes2<LoginData>> call, Throwable t) {
                if (isFinishing()) {
                    return;
                }
                hideDialog();
                // On a network failure, the dialog is hidden and the error is handed to
                // Util.isNetAvailable with this context.
                Util.isNetAvailable(LoginActivity.this);
            }
        });

    }
}
