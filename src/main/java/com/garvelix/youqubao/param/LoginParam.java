package com.garvelix.youqubao.param;

/**
 * Plain holder for the login fields listed above; all start null.
 */
public class LoginParam {


//    phonenum 用户手机号
//    password 密码
//    jpushid 推送ID
//    deviceinfo 设备型号

    public String phonenum;
    public String password;
    public String jpushid;
    public String deviceinfo;
}
