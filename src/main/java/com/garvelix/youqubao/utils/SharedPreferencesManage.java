/*
 * Keeps app settings and the current user's profile in SharedPreferences through one process-wide
 * instance made by getInstance. It uses two files. The file named SHARED_PREFERENCES_ID holds the
 * first-run flags, the token, the phone and a timestamp; every other value lives in a file named
 * by the stored phone. The phone must therefore be saved before any per-user setter; without it,
 * those setters do nothing and their getters return "". Every setter writes with commit, and Exit
 * clears the token and phone and forgets the open per-user file.
 */
package com.garvelix.youqubao.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The key strings are what is stored on disk, so renaming a key loses any value saved under its
 * old name.
 */
public class SharedPreferencesManage {
	/** 是否是第一次打开app */
	private static final String KEY_FIRST_OPEN_APP = "first_open_app";
	/** 是否是第一次进入新手指南 添加引导页*/
	private static final String KEY_FIRST_GUIDE_APP = "first_guide_app";
	/** 用户Token */
	private static final String KEY_USER_TOKEN = "user_token";
	/** YQB用户Phone */
	private static final String KEY_USER_PHONE = "user_phone";
	/** YQB用户id 当前用户id */
	private static final String KEY_USER_ID = "user_id";
	/** 上次存草稿时间 */
	private static final String KEY_LAST_TIME_TEMP_OPERATION = "last_time_temp_operation";
	/** 网页的shareKey*/
	private static final String WEB_SHAREKEY = "web_sharekey";
    
	/** 默认名称 */
	private static final String SHARED_PREFERENCES_ID = "YQB";
	/** 用户应用中名称 */
	private static final String KEY_USER_REAL_NAME = "user_real_name";
	/** 用户授权验证码 */
	private static final String CARD_VERIFY = "card_verify";
	/** 用户应用中昵称 */
	private static final String KEY_USER_NAME = "user_name";
	/** 用户名片姓名 */
	private static final String CARD_NAME = "card_name";
	/** 用户名片电话 */
	private static final String CARD_PHONE = "card_phone";
	/** 用户Email */
	private static final String CARD_EMAIL = "card_email";
	/** 用户微信 */
	private static final String CARD_WEIXIN = "card_weixin";
	/** 用户公司名称 */
	private static final String CARD_COMPANY_NAME = "card_company_name";
	/** 用户公司地址 */
	private static final String CARD_COMPANY_ADDRESS = "card_company_addreess";
	/** 用户职位 */
	private static final String CARD_JOBTITLE = "card_jobtitle";
	/** 用户备注 */
	private static final String CARD_COMMENT = "card_comment";
	/** 用户地址 */
	private static final String CARD_ADDRESS = "card_address";

	/**
	 * The single instance, created on the first getInstance call.
	 */
	private static SharedPreferencesManage mPreferences;

	/**
	 * Per-user file, opened by the phone number; null until a phone is stored, and reset by Exit.
	 */
	private SharedPreferences mUserShared;
	private SharedPreferences mShared;
	/**
	 * Only the application context is kept, so this long-lived object holds no reference to an
	 * activity.
	 */
	private Context mContext;

	public static SharedPreferencesManage getInstance(Context context) {
		// Only the first caller's context is used; later calls return the same object whatever
		// context they pass.
		if (mPreferences == null) {
			mPreferences = new SharedPreferencesManage(context
					.getApplicationContext());
		}
		return mPreferences;
	}

	private SharedPreferencesManage(Context context) {
		this.mContext = context.getApplicationContext();
	}

	/**
	 * get SharedPreferences by name SHARED_PREFERENCES_ID
	 */
	private SharedPreferences getSharedPreferences() {
		if (mShared == null) {
			mShared = mContext.getApplicationContext().getSharedPreferences(
					SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
		}
		return mShared;
	}

	/**
	 * get SharedPreferences of the current user, named by the user's phone
	 * 
	 * @return null if no user phone is stored
	 */
	private SharedPreferences getUserSharedPreferences() {
		// Once opened, this file stays in use until Exit, even if setUserPhone later stores a
		// different number, so Exit has to come between users.
		if (mUserShared == null) {
			String phone = getUserPhone();
			// With no phone stored, getUserPhone returns a zero-length default and no file is
			// opened; the next call tries again.
			if (phone.length() > 0)
				mUserShared = mContext.getSharedPreferences(phone,
						Context.MODE_PRIVATE);
		}
		return mUserShared;
	}

	/**
	 * 设置是否第一次打开APP
	 * 
	 * @param isFirstOpen
	 */
	public void setFirstOpenApp(boolean isFirstOpen) {
		SharedPreferences.Editor sharedPreferences = getSharedPreferences()
				.edit();
		sharedPreferences.putBoolean(KEY_FIRST_OPEN_APP, isFirstOpen);
		// commit returns only once the write has finished, so the value can be read back at once,
		// even from a new instance after the process restarts.
		sharedPreferences.commit();
	}
	
	/**
	 * 获取是否第一次打开APP
	 * 
	 * @return boolean value of KEY_FIRST_OPEN_APP
	 */
	public Boolean getFirstOpenApp() {
		// The default is true, so a fresh install counts as a first open until
		// setFirstOpenApp(false) is called.
		return getSharedPreferences().getBoolean(KEY_FIRST_OPEN_APP, true);
	}
	
	/**
	 * 设置是否第一次进入新手指南界面
	 * 
	 * @param is
	 */
	public void setKeyFirstGuideApp(boolean is) {
		SharedPreferences.Editor sharedPreferences = getSharedPreferences()
				.edit();
		sharedPreferences.putBoolean(KEY_FIRST_GUIDE_APP, is);
		sharedPreferences.commit();
	}
	
	/**
	 * 获取是否第一次进入新手指南界面
	 * 
	 * @return boolean value of KEY_FIRST_GUIDE_APP
	 */
	public boolean getKeyFirstGuideApp() {
		// The default is true, matching the first-open flag: the guide counts as unseen until it
		// is set to false.
		return getSharedPreferences().getBoolean(KEY_FIRST_GUIDE_APP, true);
	}

	/**
	 * 设置用户的Token
	 * 
	 * @param token
	 */
	public void setUserToken(String token) {
		SharedPreferences.Editor sharedPreferences = getSharedPreferences()
				.edit();
		sharedPreferences.putString(KEY_USER_TOKEN, token);
		sharedPreferences.commit();
	}

	/**
	 * 获取用户Token
	 * 
	 * @return string value of KEY_USER_TOKEN
	 */
	public String getUserToken() {
		// The token lives in the shared file, so it survives a change of user file.
		return getSharedPreferences().getString(KEY_USER_TOKEN, "");
	}
	
	public void setUserPhone(String phone) {
		SharedPreferences.Editor sharedPreferences = getSharedPreferences()
				.edit();
		sharedPreferences.putString(KEY_USER_PHONE, phone);
		sharedPreferences.commit();
	}
	
	public long getLastTimeTempOperation() {
		// Returns 0 when no time has been saved yet.
		return getSharedPreferences().getLong(KEY_LAST_TIME_TEMP_OPERATION, 0);
	}
	
	public void setLastTimeTempOperation(long temp) {
		SharedPreferences.Editor sharedPreferences = getSharedPreferences()
				.edit();
		sharedPreferences.putLong(KEY_LAST_TIME_TEMP_OPERATION, temp);
		sharedPreferences.commit();
	}

	/**
	 * 获取当前用户的Phone
	 * 
	 * @return phone String
	 */
	public String getUserPhone() {
		// This value also names the per-user file, so it must be stored before any per-user setter
		// or getter is used.
		return getSharedPreferences().getString(KEY_USER_PHONE, "");
	}

	/**
	 * 设置用户在应用中的姓名
	 * 
	 * @param real_name
	 *            姓名
	 */
	public void setRealName(String real_name){
		// If there is no user file the value is dropped, not kept for later.
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(KEY_USER_REAL_NAME, real_name);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户在应用中的姓名
	 * 
	 * @return string value of KEY_USER_REAL_NAME
	 */
	public String getRealName() {
		// Returns "" both when there is no user and when the name was never set; callers cannot
		// tell these two cases apart.
		SharedPreferences mPreferences = getUserSharedPreferences();
		String realName = "";
		if (mPreferences != null)
			realName = mPreferences.getString(KEY_USER_REAL_NAME, "");
		return realName;
	}

	/**
	 * 设置用户在应用中的昵称
	 * 
	 * @param user_name
	 *            昵称
	 */
	public void setUserName(String user_name){
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(KEY_USER_NAME, user_name);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户在应用中的昵称
	 * 
	 * @return string value of KEY_USER_NAME
	 */
	public String getUserName(){
		SharedPreferences mPreferences = getUserSharedPreferences();
		String userName = "";
		if (mPreferences != null)
			userName = mPreferences.getString(KEY_USER_NAME, "");
		return userName;
	}
	
	/**
	 * 设置用户授权验证码
	 * 
	 * @param verify
	 */
	public void setVerify(String verify){
		// Saved per user, so each phone number keeps its own value.
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(CARD_VERIFY, verify);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户授权验证码
	 * 
	 * @return string value of CARD_VERIFY
	 */
	public String getVerify() {
		SharedPreferences mPreferences = getUserSharedPreferences();
		String verify = "";
		if (mPreferences != null)
			verify = mPreferences.getString(CARD_VERIFY, "");
		return verify;
	}
	
	/**
	 * 网页分享的 shareKey
	 * 
	 * @param sharekey
	 */
	public void setWebSharekey(String sharekey){
		// Like the other per-user values, this write is lost if no phone is stored yet.
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(WEB_SHAREKEY, sharekey);
			sharedPreferences.commit();
		}
	}
	
	/**
	 * 获取网页分享shareKey
	 * 
	 * @return string value of WEB_SHAREKEY
	 */
	public String getWebSharekey() {
		SharedPreferences mPreferences = getUserSharedPreferences();
		String sharekey = "";
		if (mPreferences != null)
			sharekey = mPreferences.getString(WEB_SHAREKEY, "");
		return sharekey;
	}
	
	/**
	 * 判断用户是否登录
	 * 
	 * @return true if a user token is stored
	 */
	public boolean isLogin() {
		// Login state depends only on the token in the shared file, not on the phone or the
		// per-user file; after Exit the key is gone and this returns false.
		String token = getSharedPreferences().getString(KEY_USER_TOKEN, "");
		if (token.length() > 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 设置用户id
	 * 
	 * @param user_id
	 *            用户id
	 */
	public void setUserId(String user_id){
		// The id is kept in the per-user file, so it is only available while that user's phone is
		// stored.
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(KEY_USER_ID, user_id);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户id
	 * 
	 * @return string value of KEY_USER_ID
	 */
	public String getUserId() {
		SharedPreferences mPreferences = getUserSharedPreferences();
		String userId = "";
		if (mPreferences != null)
			userId = mPreferences.getString(KEY_USER_ID, "");
		return userId;
	}

	/**
	 * 设置用户名片姓名
	 * 
	 * @param name
	 *            名片姓名
	 */
	public void setCardName(String name){
		// The card setters and getters below all follow the same per-user pattern: writes are
		// dropped and reads give "" when there is no phone.
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(CARD_NAME, name);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户名片姓名
	 * 
	 * @return string value of CARD_NAME
	 */
	public String getCardName()
	{
		SharedPreferences mPreferences = getUserSharedPreferences();
		String name = "";
		if (mPreferences != null)
			name = mPreferences.getString(CARD_NAME, "");
		return name;
	}

	/**
	 * 设置用户名片电话
	 * 
	 * @param phone
	 *            名片电话
	 */
	public void setCardPhone(String phone){
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(CARD_PHONE, phone);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户名片电话
	 * 
	 * @return string value of CARD_PHONE
	 */
	public String getCardPhone(){
		SharedPreferences mPreferences = getUserSharedPreferences();
		String phone = "";
		if (mPreferences != null)
			phone = mPreferences.getString(CARD_PHONE, "");
		return phone;
	}

	/**
	 * 设置用户Email
	 * 
	 * @param email
	 *            邮箱
	 */
	public void setCardEmail(String email){
		// Nothing checks the format of the value; any string is stored as it is.
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(CARD_EMAIL, email);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户Email
	 * 
	 * @return string value of CARD_EMAIL
	 */
	public String getCardEmail(){
		SharedPreferences mPreferences = getUserSharedPreferences();
		String email = "";
		if (mPreferences != null)
			email = mPreferences.getString(CARD_EMAIL, "");
		return email;
	}

	/**
	 * 设置用户微信
	 * 
	 * @param weixin
	 *            微信
	 */
	public void setCardWeixin(String weixin){
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(CARD_WEIXIN, weixin);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户微信
	 * 
	 * @return string value of CARD_WEIXIN
	 */
	public String getCardWeixin(){
		SharedPreferences mPreferences = getUserSharedPreferences();
		String weixin = "";
		if (mPreferences != null)
			weixin = mPreferences.getString(CARD_WEIXIN, "");
		return weixin;
	}

	/**
	 * 设置用户公司名称
	 * 
	 * @param company_name
	 *            公司名称
	 */
	public void setCardCompanyName(String company_name){
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(CARD_COMPANY_NAME, company_name);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户公司名称
	 * 
	 * @return string value of CARD_COMPANY_NAME
	 */
	public String getCardCompanyName(){
		SharedPreferences mPreferences = getUserSharedPreferences();
		String companyName = "";
		if (mPreferences != null)
			companyName = mPreferences.getString(CARD_COMPANY_NAME, "");
		return companyName;
	}

	/**
	 * 设置用户公司地址
	 * 
	 * @param company_address
	 *            公司地址
	 */
	public void setCardCompanyAddress(String company_address){
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			// The value is written under the key string of CARD_COMPANY_ADDRESS as spelled, and
			// getCardCompanyAddress reads it back with that same constant.
			sharedPreferences.putString(CARD_COMPANY_ADDRESS, company_address);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户的公司地址
	 * 
	 * @return string value of CARD_COMPANY_ADDRESS
	 */
	public String getCardCompanyAddress(){
		SharedPreferences mPreferences = getUserSharedPreferences();
		String companyAddress = "";
		if (mPreferences != null)
			companyAddress = mPreferences.getString(CARD_COMPANY_ADDRESS, "");
		return companyAddress;
	}

	/**
	 * 设置用户职位
	 * 
	 * @param jobtitle
	 *            职位
	 */
	public void setCardJobtitle(String jobtitle){
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(CARD_JOBTITLE, jobtitle);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户职位
	 * 
	 * @return string value of CARD_JOBTITLE
	 */
	public String getCardJobtitle() {
		SharedPreferences mPreferences = getUserSharedPreferences();
		String jobtitle = "";
		if (mPreferences != null)
			jobtitle = mPreferences.getString(CARD_JOBTITLE, "");
		return jobtitle;
	}

	/**
	 * 设置用户备注
	 * 
	 * @param comment
	 *            备注
	 */
	public void setCardComment(String comment){
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(CARD_COMMENT, comment);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户备注
	 * 
	 * @return string value of CARD_COMMENT
	 */
	public String getCardComment(){
		SharedPreferences mPreferences = getUserSharedPreferences();
		String cardComment = "";
		if (mPreferences != null)
			cardComment = mPreferences.getString(CARD_COMMENT, "");
		return cardComment;
	}

	/**
	 * 设置用户地址
	 * 
	 * @param address
	 *            地址
	 */
	public void setCardAddress(String address){
		SharedPreferences mPreferences = getUserSharedPreferences();
		if (mPreferences != null) {
			SharedPreferences.Editor sharedPreferences = mPreferences.edit();
			sharedPreferences.putString(CARD_ADDRESS, address);
			sharedPreferences.commit();
		}
	}

	/**
	 * 获取用户地址
	 * 
	 * @return string value of CARD_ADDRESS
	 */
	public String getCardAddress(){
		// Like every per-user getter, this opens the user file on first use if a phone has since
		// been stored.
		SharedPreferences mPreferences = getUserSharedPreferences();
		String address = "";
		if (mPreferences != null)
			address = mPreferences.getString(CARD_ADDRESS, "");
		return address;
	}
	
	/**
	 * Logs the current user out of this store; the per-user file and its values stay on disk under
	 * the old phone name.
	 */
	public void Exit() {
		// Cleared first, so that the next per-user access opens the file for whatever phone is
		// stored next instead of reusing this one.
		mUserShared = null;
		// Putting null removes the key, so afterwards getUserToken and getUserPhone return "" and
		// isLogin returns false.
		setUserToken(null);
		setUserPhone(null);
	}
}
