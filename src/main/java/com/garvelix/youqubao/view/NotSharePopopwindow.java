/*
 * Collects a user's card details (name, phone, city, company, job title) in a popup and either
 * posts them straight to the server or first registers the phone number, depending on the login
 * flag in the app data. For a guest, the card step checks whether the number is registered and
 * requests a validation code. It then swaps to a password-and-code step, and a successful
 * registration feeds back into the same card submission. mUserInfoParam carries the card across
 * both steps, and the submit dialog is hidden by whichever callback ends the chain.
 */
package com.garvelix.youqubao.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.base.BaseRes2;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.param.RegisterParam;
import com.garvelix.youqubao.param.UserInfoParam;
import com.garvelix.youqubao.utils.Constants;
import com.garvelix.youqubao.utils.MD5Utils;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotSharePopopwindow extends PopupWindow implements OnClickListener{

	private View conentView;
	private View mCardLayout;
	private View mPasswordLayout;
	private EditText edtName;
	private EditText edtPhone;
	private EditText edtAddress;
	private EditText edtCompanyName;
	private EditText edtJobtitle;
	private EditText edtPassword;
	private EditText edtCode;
	private BaseActivity1 mActivity;
	/**
	 * Card being edited. It is seeded from BaseAppData in init, so fields the layout does not show
	 * (address, email, weixin, comment) are sent back unchanged. It receives token and userid
	 * after registration.
	 */
	private UserInfoParam mUserInfoParam = null;
	private PopupWindowListener mListener;
	/**
	 * Login state read once in init; check uses it to decide whether the card is submitted
	 * directly or registration runs first.
	 */
	private boolean isLogin;
	/**
	 * Optional callback, run only after a successful card submission and after the window has been
	 * closed.
	 */
	private Runnable mRun;
	public NotSharePopopwindow(BaseActivity1 activity, Runnable run) {
		super(activity);
		mRun = run;
		mActivity = activity;
		init(activity);
	}
	
	/**
	 * Starts on the card step with the password step hidden, and pre-fills the five visible fields
	 * from the cached app data.
	 */
	private void init(BaseActivity1 activity){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		conentView = inflater.inflate(R.layout.not_share_popupwindow, null);
		mCardLayout = conentView.findViewById(R.id.ll_card);
		mPasswordLayout = conentView.findViewById(R.id.ll_password);
		edtName = (EditText)conentView.findViewById(R.id.edt_name);
		edtPhone = (EditText)conentView.findViewById(R.id.edt_phone);
		edtAddress = (EditText)conentView.findViewById(R.id.edt_address);
		edtCompanyName = (EditText)conentView.findViewById(R.id.edt_company_name);
		edtJobtitle = (EditText)conentView.findViewById(R.id.edt_jobtitle);
		edtPassword = (EditText)conentView.findViewById(R.id.edt_password);
		edtCode = (EditText)conentView.findViewById(R.id.edt_code);
		mPasswordLayout.setVisibility(View.GONE);
		mCardLayout.setVisibility(View.VISIBLE);
		
		BaseAppData appData = BaseAppData.getInstance(mActivity);
		isLogin = appData.isLogin;
		mUserInfoParam = new UserInfoParam();
		mUserInfoParam.token = appData.token;
		mUserInfoParam.userid = appData.userid;
		mUserInfoParam.name = appData.name;
		mUserInfoParam.phone = appData.phone;
		mUserInfoParam.city = appData.userAddress;
		mUserInfoParam.company = appData.companyName;
		mUserInfoParam.jobtitle = appData.jobtitle;
		mUserInfoParam.address = appData.companyAddress;
		mUserInfoParam.email = appData.email;
		mUserInfoParam.weixin = appData.weixin;
		mUserInfoParam.comment = appData.comment;
		
		edtName.setText(mUserInfoParam.name);
		edtPhone.setText(mUserInfoParam.phone);
		edtAddress.setText(mUserInfoParam.city);
		edtCompanyName.setText(mUserInfoParam.company);
		edtJobtitle.setText(mUserInfoParam.jobtitle);
		
		setContentView(conentView);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		setAnimationStyle(R.style.AnimationPopupwindowAlpha);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Dims the activity behind the popup to half opacity; myDismiss is the only method here
		// that restores it to full opacity.
		Util.backgroundAlpha(mActivity, 0.5f);
		
		conentView.findViewById(R.id.tv_confirm).setOnClickListener(this);
		conentView.findViewById(R.id.tv_confirm2).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Hides the keyboard for whichever field has focus before either step validates.
		Util.hideSoftInput(mActivity, conentView.findFocus());
		switch (view.getId()) {
		case R.id.tv_confirm:
			check();
			break;
		case R.id.tv_confirm2:
			checkPassword();
			break;
		}
	}
	
	/**
	 * Validates the trimmed card fields in display order and stops at the first failure with a
	 * prompt. The phone must be exactly 11 characters and pass Util.isMobile, so a 10-digit entry
	 * fails on length before isMobile is consulted.
	 */
	private void check(){
		String name = edtName.getText().toString().trim();
		if(name.length() <= 0){
			ToastSet.showText(getContentView().getContext(), "请输入姓名");
			return;
		}
		String phone = edtPhone.getText().toString().trim();
		if(phone.length() <= 0){
			ToastSet.showText(mActivity, "请输入手机号");
			return;
		}else if(phone.length() != 11 || !Util.isMobile(phone)){
			ToastSet.showText(mActivity, "请输入正确的手机号");
			return;
		}
		String address = edtAddress.getText().toString().trim();
		if(address.length() <= 0){
			ToastSet.showText(mActivity, "请输入所在城市");
			return;
		}
		String companyName = edtCompanyName.getText().toString().trim();
		if(companyName.length() <= 0){
			ToastSet.showText(mActivity, "请输入单位名");
			return;
		}
		String jobtitle = edtJobtitle.getText().toString().trim();
		if(jobtitle.length() <= 0){
			ToastSet.showText(mActivity, "请输入职务");
			return;
		}
		
		// This non-cancelable dialog stays up until a network callback hides it; on the guest path
		// that is the checkUser or sendCode response.
		mActivity.showDialog(mActivity.getString(R.string.on_submit), BaseActivity1.NO_CANCEL);
		mUserInfoParam.name = name;
		mUserInfoParam.phone = phone;
		mUserInfoParam.city = address;
		mUserInfoParam.company = companyName;
		mUserInfoParam.jobtitle = jobtitle;
		if(isLogin){
			submitUserInfo(mUserInfoParam);
		}else{
			checkUser(mUserInfoParam.phone);
		}
	}
	
	/**
	 * Posts the card. On code 0 it mirrors every card field into SharedPreferencesManage,
	 * refreshes the cached card data, closes the window and runs mRun. Code 250 hands over to
	 * loginLose, and any other code shows the server message.
	 */
	private void submitUserInfo(final UserInfoParam userInfoParam){
		Http.getInstance().postUpCardInfo(userInfoParam, new Callback<BaseRes2<Object>>() {
			@Override
			public void onResponse(Call<BaseRes2<Object>> call, Response<BaseRes2<Object>> response) {
				// Callbacks can arrive after the activity has started finishing, so they return
				// before touching dialogs or views.
				if(mActivity == null || mActivity.isFinishing()){
					return;
				}
				mActivity.hideDialog();
				if(response.isSuccessful() && response.body() != null){
					BaseRes2<Object> res = response.body();
					if(res.code == 0){
						SharedPreferencesManage sharedPreferencesManage = SharedPreferencesManage.getInstance(mActivity);
						sharedPreferencesManage.setCardName(userInfoParam.name);
						sharedPreferencesManage.setCardPhone(userInfoParam.phone);
						sharedPreferencesManage.setCardAddress(userInfoParam.city);
						sharedPreferencesManage.setCardCompanyName(userInfoParam.company);
						sharedPreferencesManage.setCardJobtitle(userInfoParam.jobtitle);
						sharedPreferencesManage.setCardCompanyAddress(userInfoParam.address);
						sharedPreferencesManage.setCardEmail(userInfoParam.email);
						sharedPreferencesManage.setCardWeixin(userInfoParam.weixin);
						sharedPreferencesManage.setCardComment(userInfoParam.comment);
						BaseAppData.getInstance(mActivity).refreshCardData();
						if(isShowing()){
							myDismiss();
						}
						if(mRun != null)
						mRun.run();
						return;
					}else{
						if(res.code == 250){
							mActivity.loginLose();
						}else{
							ToastSet.showText(mActivity, res.msg);
						}
					}
				}
				// After a failed submit, the window stays open on the card step so the user can
				// retry. It closes if the password step is showing, which only happens after
				// registration has already succeeded.
				if(isShowing()){
					if(mPasswordLayout.getVisibility() == View.VISIBLE){
						myDismiss();
					}
				}
			}
			
			@Override
			public void onFailure(Call<BaseRes2<Object>> call, Throwable t) {
				if(mActivity == null || mActivity.isFinishing()){
					return;
				}
				mActivity.hideDialog();
				// On failure only the dialog is hidden and Util.isNetAvailable is called; the
				// window keeps its current step.
				Util.isNetAvailable(mActivity);
			}
		});
	}
	
	/**
	 * Accepts an untrimmed password of 6 to 14 characters (5 fails, 14 passes, 15 fails) and any
	 * non-empty code. It then registers the phone captured on the card step, sending the MD5 hash
	 * of the password bytes, the device manufacturer and the JPush registration id.
	 */
	private void checkPassword(){
		String password = edtPassword.getText().toString();
		if(password.length() < 6 || password.length() > 14){
			ToastSet.showText(mActivity, R.string.set_password_error);
			return;
		}
		String code = edtCode.getText().toString();
		if(code.length() <= 0){
			ToastSet.showText(mActivity, "请输入验证码");
			return;
		}
		mActivity.showDialog(mActivity.getString(R.string.on_submit), BaseActivity1.NO_CANCEL);
		password = MD5Utils.getMD5(password.getBytes());
		RegisterParam param = new RegisterParam();
		param.phonenum = mUserInfoParam.phone;
		param.validatecode = code;
		param.password = password;
		param.deviceinfo = "android="+Build.MANUFACTURER;
		param.jpushid = JPushInterface.getRegistrationID(mActivity);
		Http.getInstance().postRegister(param, new Callback<BaseRes2<LoginData>>() {
			@Override
			public void onResponse(Call<BaseRes2<LoginData>> call, Response<BaseRes2<LoginData>> response) {
				if(mActivity == null || mActivity.isFinishing()){
					return;
				}
				if(response.isSuccessful() && response.body() != null){
					BaseRes2<LoginData> res = response.body();
					// On success the login is saved and BaseAppData is rebuilt before token and
					// userid are read from it, so the card submission that follows runs as the new
					// account. The dialog is not hidden on this branch; submitUserInfo's callback
					// hides it.
					if(res.code == 0){
						LoginData loginInfo = res.data;
						Util.loginDataSave(mActivity, loginInfo);
						BaseAppData.refreshInstance(mActivity);
						Toast.makeText(mActivity, "注册成功", Toast.LENGTH_LONG).show();
						mUserInfoParam.token = BaseAppData.getInstance(mActivity).token;
						mUserInfoParam.userid = BaseAppData.getInstance(mActivity).userid;
						submitUserInfo(mUserInfoParam);
						return;
					}else{
						ToastSet.showText(mActivity, res.msg);
					}
				}
				mActivity.hideDialog();
			}
			
			@Override
			public void onFailure(Call<BaseRes2<LoginData>> call, Throwable t) {
				if(mActivity == null || mActivity.isFinishing()){
					return;
				}
				mActivity.hideDialog();
				Util.isNetAvailable(mActivity);
			}
		});
	}
	
	/**
	 * Asks the server about the phone. A non-zero code leads to sendCode, while code 0 shows a
	 * prompt, closes the window and starts the login flow with Constants.LOGIN1. An unsuccessful
	 * HTTP response only hides the dialog.
	 */
	private void checkUser(final String phone){
		Http.getInstance().getCheckUser(phone, new Callback<BaseRes2<JsonObject>>() {
			@Override
			public void onResponse(Call<BaseRes2<JsonObject>> call, Response<BaseRes2<JsonObject>> response) {
				if(mActivity == null || mActivity.isFinishing()){
					return;
				}
				if(response.isSuccessful() && response.body() != null){
					BaseRes2<JsonObject> res = response.body();
					if(res.code != 0){
						sendCode(phone);
					}else{
						ToastSet.showText(mActivity, "该号码已注册,请先登录");
						if(isShowing()){
							myDismiss();
						}
						Util.touristLogin(mActivity, Constants.LOGIN1);
					}
				}
				mActivity.hideDialog();
			}
			
			@Override
			public void onFailure(Call<BaseRes2<JsonObject>> call, Throwable t) {
				if(mActivity == null || mActivity.isFinishing()){
					return;
				}
				Util.isNetAvailable(mActivity);
				mActivity.hideDialog();
			}
		});
	}
	
	/**
	 * Requests a validation code for the phone. On code 0 it switches to the password step, but
	 * only if the window is still open; otherwise the server message is shown.
	 */
	private void sendCode(String phone){
		Http.getInstance().getValidateCode(phone, new Callback<BaseRes2<Object>>() {
			
			@Override
			public void onResponse(Call<BaseRes2<Object>> call, Response<BaseRes2<Object>> response) {
				if(mActivity == null || mActivity.isFinishing()){
					return;
				}
				if(response.isSuccessful() && response.body() != null){
					BaseRes2<Object> res = response.body();
					if(res.code == 0){
						if(isShowing()){
							mPasswordLayout.setVisibility(View.VISIBLE);
							mCardLayout.setVisibility(View.GONE);
						}
					}else{
						ToastSet.showText(getContentView().getContext(), res.msg);
					}
				}
				mActivity.hideDialog();
			}
			
			@Override
			public void onFailure(Call<BaseRes2<Object>> call, Throwable t) {
				if(mActivity == null || mActivity.isFinishing()){
					return;
				}
				Util.isNetAvailable(mActivity);
				mActivity.hideDialog();
			}
		});
	}
	
	public void setPopupWindowListener(PopupWindowListener listener){
		mListener = listener;
	}
	
	public interface PopupWindowListener{
		public void cancel();
		public void comfirm();
	}
	
	
	// Asks for confirmation first; myDismiss() closes the window for real.
	@Override
	public void dismiss() {
		// Back presses and outside touches end up here because the window is focusable and
		// outside-touchable. The keyboard is hidden before the confirmation appears.
		Util.hideSoftInput(mActivity, conentView.findFocus());
		ConfirmPopupWindow popupWindow = new ConfirmPopupWindow(mActivity, "确定放弃吗?", "放弃", "继续");
		popupWindow.setPopupWindowListener(new ConfirmPopupWindow.PopupWindowListener() {
			
			@Override
			public void right() {
				
			}
			
			@Override
			public void left() {
				// Choosing left closes this window through myDismiss; right does nothing, so the
				// form stays open.
				myDismiss();
			}
		});
		popupWindow.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * The only path that reaches PopupWindow.dismiss, so it also undoes the 0.5 dimming applied in
	 * init.
	 */
	public void myDismiss(){
		Util.backgroundAlpha(mActivity, 1f);
		super.dismiss();
	}
	
}
