/*
 * Runs one screen for both registering a new account and resetting a forgotten password, chosen by
 * a boolean intent extra read once in initView. A send-code button checks the phone number, starts
 * a Timing countdown bound to that button and asks the server for a verification code. While that
 * countdown runs, the button's selected state, set by the timer callbacks, blocks repeat sends.
 * The submit button checks the phone, code and password, MD5-hashes the password and posts it to
 * the register or forget-password endpoint. MCallBack then saves the returned login data and
 * leaves for the login flow or the home screen.
 */
package com.garvelix.youqubao.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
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
import com.garvelix.youqubao.param.RegisterParam;
import com.garvelix.youqubao.utils.Constants;
import com.garvelix.youqubao.utils.MD5Utils;
import com.garvelix.youqubao.utils.Timing;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.AgreementPopupWindow;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterOrModifyActivity extends BaseActivity1 implements View.OnClickListener {

    /**
     * Intent extra key read in initView; when the extra is absent the screen falls back to
     * register mode (true).
     */
    public static final String IS_REGISTER = "is_register";

    private Button btLogin;
    private Button btSendVerification;
    private EditText edtPhone;
    private EditText edtVerification;
    private EditText edtPassword;
    private TextView tvAgreement;
    private boolean isRegister;//注册还是修改密码
    private Timing mTiming;
    private AgreementPopupWindow mAgreementPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_or_modify);
        initView();
    }

    private void initView() {
        // The default of true means any caller that omits IS_REGISTER gets the registration layout
        // and endpoint.
        isRegister = getIntent().getBooleanExtra(IS_REGISTER, true);
        edtPhone = (EditText) findViewById(R.id.edt_phone);
        edtVerification = (EditText) findViewById(R.id.edt_verification);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        findViewById(R.id.iv_back).setOnClickListener(this);
        btSendVerification = (Button) findViewById(R.id.bt_send_verification);
        TextView password_txt = (TextView) findViewById(R.id.tv_password);
        btLogin = (Button) findViewById(R.id.bt_login);
        tvAgreement = (TextView) findViewById(R.id.tv_agreement);
        View llAgreement = findViewById(R.id.ll_agreement);
        btSendVerification.setOnClickListener(this);
        btLogin.setOnClickListener(this);
        // Only register mode shows the agreement row and wires its click, so in reset mode the
        // tv_agreement case in onClick is never reached.
        if (isRegister) {
            password_txt.setText(getString(R.string.password_placeholder));
            btLogin.setText(getString(R.string.register));
            llAgreement.setVisibility(View.VISIBLE);
            tvAgreement.setOnClickListener(this);
        } else {
            password_txt.setText(getString(R.string.new_password));
            btLogin.setText(getString(R.string.reset_password));
            llAgreement.setVisibility(View.GONE);
        }
        btSendVerification.setText("发送验证码");
        mTiming = new Timing();
        mTiming.setTextView(btSendVerification);
        // The selected flag set in these callbacks is what onClick checks: while it is set, taps
        // on the send button are ignored, and onComplete clears it so sending works again.
        mTiming.setTimingComplete(new Timing.TimingComplete() {
            @Override
            public void onStart() {
                btSendVerification.setSelected(true);
            }

            @Override
            public void onComplete() {
                btSendVerification.setSelected(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.bt_login:
                login();
                break;
            case R.id.bt_send_verification:   //获取验证码
                // A selected button means a countdown is in progress; see the Timing callbacks in
                // initView.
                if (!v.isSelected())
                    send();
                break;
            case R.id.tv_agreement://查看协议
                showAgreement();
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press is examined, and Util.isShouldHideInput decides from the focused
        // view and the touch whether to hide the soft keyboard. The event is always passed on to
        // super afterwards, so the touched view still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (Util.isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // The countdown bound to btSendVerification is stopped when the screen is destroyed,
        // before the base class cleanup runs.
        if (mTiming != null)
            mTiming.stopTime();
        super.onDestroy();
    }

    /**
     * 显示用户服务协议or隐私协议  [弹出框]
     */
    private void showAgreement() {
        // A new popup is built on each tap and centred over the activity's content root. Its page
        // is loaded after it is shown.
        AgreementPopupWindow popupWindow = new AgreementPopupWindow(this);
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        popupWindow.loadWebUrl("http://service.example/inform/agreement.html");
    }

    /**
     * 登录
     */
    private void login() {
        String phone = edtPhone.getText().toString();
        String password = edtPassword.getText().toString();
        String code = edtVerification.getText().toString();
        // Checks run in order and stop at the first failure with one toast. The phone must be
        // exactly 11 characters and pass Util.isMobile, the code must be non-empty, and the
        // password must be 6 to 14 characters, so "abc12" (5) is rejected while "abc123" (6)
        // passes.
        if (phone == null || phone.length() != 11 || !Util.isMobile(phone)) {
            ToastSet.showText(this, R.string.phone_error);
        } else if (code == null || code.length() <= 0) {
            ToastSet.showText(this, R.string.verification_code_error);
        } else if (password == null || password.length() < 6 || password.length() > 14) {
            ToastSet.showText(this, R.string.set_password_error);
        } else {
            // The progress dialog cannot be cancelled; MCallBack hides it on the failure paths,
            // while on success the screen is left instead.
            showDialog(getString(R.string.on_login), NO_CANCEL);
            // Only the MD5 digest of the password's bytes goes into the request, not the typed
            // text.
            password = MD5Utils.getMD5(password.getBytes());
            RegisterParam param = new RegisterParam();
            param.phonenum = phone;
            param.validatecode = code;
            param.password = password;
            // deviceinfo and jpushid use the same formats StartActivity sends when refreshing the
            // token.
            param.deviceinfo = "android=" + Build.MANUFACTURER;
            param.jpushid = JPushInterface.getRegistrationID(this);
            // Both modes send the same RegisterParam and share one callback, so a successful reset
            // logs the user in just like a registration.
            if (isRegister) {
                Http.getInstance().postRegister(param, new MCallBack());
            } else {
                Http.getInstance().postForgetPassword(param, new MCallBack());
            }
        }
    }

    /**
     * 发送
     */
    private void send() {
        String phone = edtPhone.getText().toString();
        if (phone == null || phone.length() != 11 || !Util.isMobile(phone)) {
            ToastSet.showText(this, R.string.phone_error);
        } else {
            // The countdown starts before the server answers; a rejected or failed request calls
            // removeTime on the same timer.
            mTiming.startTiming();
            Http.getInstance().getValidateCode(phone, new retrofit2.Callback<BaseRes2<Object>>() {

                @Override
                public void onResponse(Call<BaseRes2<Object>> call, Response<BaseRes2<Object>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        BaseRes2<Object> res = response.body();
                        // A code of 0 means the request was accepted and nothing is shown; any
                        // other code shows the server's message.
                        if (res.code != 0) {
                            ToastSet.showText(RegisterOrModifyActivity.this, res.msg);
                            mTiming.removeTime();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseRes2<Object>> call, Throwable t) {
                    // On a network failure, Util.isNetAvailable is called with this activity as
                    // context, followed by the timer's removeTime.
                    Util.isNetAvailable(RegisterOrModifyActivity.this);
                    mTiming.removeTime();
                }
            });
        }
    }

    /**
     * Handles the answer to both the register and the reset request. Every branch is skipped once
     * the activity is finishing, so no dialog or toast work is done on a closing screen.
     */
    private class MCallBack implements retrofit2.Callback<BaseRes2<LoginData>> {

        @Override
        public void onResponse(Call<BaseRes2<LoginData>> call, Response<BaseRes2<LoginData>> response) {
            if (!isFinishing()) {
                if (response.isSuccessful() && response.body() != null) {
                    BaseRes2<LoginData> res = response.body();
                    // On code 0 the login data is persisted and BaseAppData is refreshed before
                    // navigating, so the next screen sees the new session.
                    if (res.code == 0) {
                        LoginData loginInfo = res.data;
                        Util.loginDataSave(RegisterOrModifyActivity.this, loginInfo);
                        BaseAppData.refreshInstance(RegisterOrModifyActivity.this);
                        // In LOGIN1 mode, the still-open LoginActivity held in a static field is
                        // finished along with this screen. Otherwise HomeActivity is started with
                        // CLEAR_TASK|NEW_TASK, which removes every activity already in the task.
                        if (MApplication.LOGIN_TYPE == Constants.LOGIN1) {
                            if (LoginActivity.mActivityInstance != null && !LoginActivity.mActivityInstance.isFinishing())
                                LoginActivity.mActivityInstance.finish();
                            RegisterOrModifyActivity.this.finish();
                        } else {
                            Intent intent = new Intent(RegisterOrModifyActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        RegisterOrModifyActivity.this.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                        // Returning here skips hideDialog on success; the screen itself is
                        // finished or cleared from the task.
                        return;

                    } else {
                        ToastSet.showText(RegisterOrModifyActivity.this, res.msg);
                    }
                }
                // Reached after the toast for a non-zero code, and also for an unsuccessful HTTP
                // status or empty body, which show no message.
                hideDialog();
            }
        }

        @Override
        public void onFailure(Call<BaseRes2<LoginData>> call, Throwable t) {
            if (!isFinishing()) {
                hideDialog();
                Util.isNetAvailable(RegisterOrModifyActivity.this);
            }
        }
    }

}
