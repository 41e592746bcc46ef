/*
 * Holds the new password, old password and token as public fields, with no logic.
 */
package com.garvelix.youqubao.param;

public class ChangePasswordParam {

    public String password;
    public String oldpwd;
    public String token;
}
