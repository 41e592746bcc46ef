/*
 * A process-wide singleton that caches the login token, user id, verify value and business-card
 * fields read from SharedPreferencesManage. Every string is turned from null into "", so callers
 * can call length() directly. getInstance builds the singleton lazily through refreshInstance.
 * exit drops it and clears the stored preferences, so the next getInstance reads whatever storage
 * then holds. isCanShare and isBigShare are worked out only from the cached fields.
 */
package com.garvelix.youqubao.base;

import android.content.Context;

import com.garvelix.youqubao.utils.SharedPreferencesManage;

public class BaseAppData {
    public String token;
    public String userid;
    private static BaseAppData mInstance;
    /**
     * Only the application context is kept, so passing an Activity to getInstance does not tie the
     * singleton to that activity.
     */
    private Context context;

    public static final String VERIFY_NOT = "0";
    public static final String VERIFY_ALREADY = "1";
    public static final String VERIFY_IN = "2";

    public String verify;

    public String name;
    public String phone;
    public String userAddress;
    public String companyName;
    public String jobtitle;
    public String companyAddress;
    public String email;
    public String weixin;
    public String comment;

    /**
     * Set to true by every refreshCardData call; no code here sets it back to false.
     */
    public boolean isRefreshCard;


    public boolean isLogin;

    private BaseAppData(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call, or the first one after exit or deleteInstance, reads storage. Later
     * calls return the cached values even if the preferences have changed; call refreshInstance to
     * reload them.
     */
    public static BaseAppData getInstance(Context context) {
        if (mInstance == null) {
            refreshInstance(context);
        }
        return mInstance;
    }

    /**
     * Drops the cached instance but, unlike exit, leaves the stored preferences as they are.
     */
    public static void deleteInstance() {
        mInstance = null;
    }

    public static void exit(Context context) {
        mInstance = null;
        SharedPreferencesManage.getInstance(context).Exit();
    }

    /**
     * Reuses an existing instance instead of replacing it, so objects that hold a reference see
     * the new values. Order: read token, userid and verify, reload card data, replace nulls, then
     * derive isLogin. Example: a stored token of null becomes "" and gives isLogin false.
     */
    public static void refreshInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BaseAppData(context);
        }
        SharedPreferencesManage sharedPreferencesManage = SharedPreferencesManage.getInstance(context);
        mInstance.token = sharedPreferencesManage.getUserToken();
        mInstance.userid = sharedPreferencesManage.getUserId();
        mInstance.verify = sharedPreferencesManage.getVerify();

        mInstance.refreshCardData();

        // The nulls are replaced before the length check below, which would otherwise throw on a
        // missing token.
        if (mInstance.token == null) {
            mInstance.token = "";
        }
        if (mInstance.userid == null) {
            mInstance.userid = "";
        }
        if(mInstance.verify == null){
            mInstance.verify = "";
        }

        if (mInstance.token.length() == 0) {
            mInstance.isLogin = false;
        } else {
            mInstance.isLogin = true;
        }
    }

    public void refreshCardData() {
        SharedPreferencesManage sharedPreferencesManage = SharedPreferencesManage.getInstance(context);

        isRefreshCard = true;

        name = sharedPreferencesManage.getCardName();
        phone = sharedPreferencesManage.getCardPhone();
        userAddress = sharedPreferencesManage.getCardAddress();
        companyName = sharedPreferencesManage.getCardCompanyName();
        jobtitle = sharedPreferencesManage.getCardJobtitle();
        companyAddress = sharedPreferencesManage.getCardCompanyAddress();
        email = sharedPreferencesManage.getCardEmail();
        weixin = sharedPreferencesManage.getCardWeixin();
        comment = sharedPreferencesManage.getCardComment();

        if (name == null) {
            name = "";
        }
        if (phone == null) {
            phone = "";
        }
        if (userAddress == null) {
            userAddress = "";
        }
        if (companyName == null) {
            companyName = "";
        }
        if (jobtitle == null) {
            jobtitle = "";
        }
        if (companyAddress == null) {
            companyAddress = "";
        }
        if (weixin == null) {
            weixin = "";
        }
        if (email == null) {
            email = "";
        }
        if (comment == null) {
            comment = "";
        }
    }
    /**
     * Storage receives the raw value, null included, while the cached field keeps "" in place of
     * null.
     */
    public void setVerify(String verify){
        SharedPreferencesManage.getInstance(context).setVerify(verify);
        this.verify = verify == null ? "" : verify;
    }

    /**
     * True only when the user is logged in and name, phone, userAddress, companyName and jobtitle
     * are all non-empty. Example: logged in with an empty jobtitle gives false. None of these
     * fields can be null, because every instance is built through refreshInstance.
     */
    public boolean isCanShare() {
        boolean is = true;
        if (isLogin) {
            if (name.length() == 0) {
                is = false;
            }
            if (phone.length() == 0) {
                is = false;
            }
            if (userAddress.length() == 0) {
                is = false;
            }
            if (companyName.length() == 0) {
                is = false;
            }
            if (jobtitle.length() == 0) {
                is = false;
            }
        } else {
            is = false;
        }
        return is;
    }

    /**
     * Builds on isCanShare and also needs companyAddress, weixin, email and comment to be
     * non-empty, so all nine card fields must be filled.
     */
    public boolean isBigShare() {
        boolean is = true;
        if (isCanShare()) {
            if (companyAddress.length() == 0) {
                is = false;
            }
            if (weixin.length() == 0) {
                is = false;
            }
            if (email.length() == 0) {
                is = false;
            }
            if (comment.length() == 0) {
                is = false;
            }
        } else {
            is = false;
        }
        return is;
    }
}
