/*
 * Change-password screen that checks the old password and the new one typed twice, then posts both
 * as MD5Utils hashes along with the saved user token. A click on the title bar's right-hand text
 * runs postChangePassword, and the back row just closes the screen. The field mCall holds the
 * pending request, so further taps are ignored until a reply or failure clears it.
 */
package com.garvelix.youqubao.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseRes2;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.param.ChangePasswordParam;
import com.garvelix.youqubao.utils.MD5Utils;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModifyPasswordActivity extends BaseActivity1 implements View.OnClickListener {

    private EditText edtOldPassword, edtNewPassword, edtNewPassword2;

    private TextView tvSubmit;
    /**
     * Non-null only while a change-password request is pending. It is set from the Http call and
     * reset to null in both callbacks, except when the change succeeds and the screen closes.
     */
    private Call mCall;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initView();
    }

    private void initView() {
        ((TextView)findViewById(R.id.tv_back)).setText(getString(R.string.settings));
        findViewById(R.id.ll_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.modify_password));
        // The shared right-hand title text is restyled here to serve as the submit button.
        tvSubmit = (TextView) findViewById(R.id.tv_right);
        tvSubmit.setTextColor(ContextCompat.getColor(this, R.color.app_bg));
        tvSubmit.setBackgroundResource(R.drawable.shape_round_blue1);
        tvSubmit.setText(getString(R.string.complete));
        tvSubmit.setOnClickListener(this);

        edtOldPassword = (EditText) findViewById(R.id.edt_old_password);
        edtNewPassword = (EditText) findViewById(R.id.edt_new_password);
        edtNewPassword2 = (EditText) findViewById(R.id.edt_new_password2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_right://完成
                postChangePassword();
                break;
        }
    }

    /**
     * Each field must be 6 to 14 characters, checked in the order old, new, repeat, and the two
     * new entries must match. For example, "secret1" and "secret2" pass the length check but fail
     * the match with twice_password_error.
     */
    private void postChangePassword() {
        String oldPassword = edtOldPassword.getText().toString();
        if (oldPassword == null || oldPassword.length() < 6 || oldPassword.length() > 14) {
            ToastSet.showText(this, R.string.set_password_error);
            return;
        }
        String newPassword = edtNewPassword.getText().toString();
        if (newPassword == null || newPassword.length() < 6 || newPassword.length() > 14) {
            ToastSet.showText(this, R.string.set_password_error);
            return;
        }
        String newPassword2 = edtNewPassword2.getText().toString();
        if (newPassword2 == null || newPassword2.length() < 6 || newPassword2.length() > 14) {
            ToastSet.showText(this, R.string.set_password_error);
            return;
        }
        if (!newPassword.equals(newPassword2)){
            ToastSet.showText(this, R.string.twice_password_error);
            return;
        }
        // Checked after validation, so a double tap still shows validation toasts but never sends
        // two requests.
        if (mCall != null){
            return;
        }
        showDialog(getString(R.string.on_change_password), NO_CANCEL);
        ChangePasswordParam param = new ChangePasswordParam();
        param.oldpwd = MD5Utils.getMD5(oldPassword.getBytes());
        param.password = MD5Utils.getMD5(newPassword.getBytes());
        // Ties the request to the user token stored by SharedPreferencesManage.
        param.token = SharedPreferencesManage.getInstance(this).getUserToken();
        mCall = Http.getInstance().postChangePassword(param, new Callback<BaseRes2<Object>>() {
            @Override
            public void onResponse(Call<BaseRes2<Object>> call, Response<BaseRes2<Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    BaseRes2<Object> res = response.body();
                    // Code 0 closes the screen without clearing mCall or hiding the dialog. Code
                    // 250 goes to loginLose, and any other code shows the server message.
                    if (res.code == 0) {
                        ToastSet.showText(ModifyPasswordActivity.this, getString(R.string.successful_modification));
                        finish();
                        return;
                    }else if (res.code == 250){
                        loginLose();
                    }else {
                        ToastSet.showText(ModifyPasswordActivity.this, res.msg);
                    }
                }
                // Reached for every reply except success, including HTTP errors with no toast, so
                // the user can submit again.
                mCall = null;
                hideDialog();
            }

            @Override
            public void onFailure(Call<BaseRes2<Object>> call, Throwable t) {
                // Failure clears the pending call first so a retry is allowed, then hands the
                // error to Util.isNetAvailable.
                mCall = null;
                hideDialog();
                Util.isNetAvailable(ModifyPasswordActivity.this);
            }
        });
    }
}
