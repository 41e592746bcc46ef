package com.garvelix.youqubao.param;

/**
 * Registration fields; the notes above mark every one as required.
 */
public class RegisterParam {

//    phonenum    string  是   用户手机号码
//    validatecode string 是   验证码
//    password    string  是   登录密码
//    jpushid string  是   设备注册id（必须）
//    deviceinfo string 是 设备信息（必须）

    public String phonenum;
    public String validatecode;
    public String password;
    public String jpushid;
    public String deviceinfo;
}
