package com.garvelix.youqubao.param;

/**
 * Both fields are marked optional above; either may stay null.
 */
public class SubmitVerifyParam {

//    token string    否   sessionId(登陆成功后，服务器返回)
//    cardurl string  否   身份证图片链接

    public String token;
    public String cardurl;
}
