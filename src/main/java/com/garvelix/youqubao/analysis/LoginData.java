/*
 * Login result strings plus a nested UserInfoData, with no behaviour of its own.
 */
package com.garvelix.youqubao.analysis;

public class LoginData {
    public String phone;
    public String username;
    public String realname;
    public String token;
    public String create_time;
    public String verify;
    public String sharekey;
    public UserInfoData userinfo;
}
