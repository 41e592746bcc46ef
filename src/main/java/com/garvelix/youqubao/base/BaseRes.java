/*
 * Shared response fields. code starts at -1, so a missing code never equals 0.
 */
package com.garvelix.youqubao.base;

public class BaseRes {
    public int code = -1;
    public String msg;
}
