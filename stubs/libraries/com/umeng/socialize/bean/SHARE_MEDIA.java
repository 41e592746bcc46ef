/*
 * Stand-in for the UMeng share SDK, which can't be had here: only what the app calls.
 */
package com.umeng.socialize.bean;

/**
 * The share platforms, each with the package of its Android app where one is named.
 */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    QQ("com.tencent.mobileqq"),
    SINA("com.sina.weibo"),
    EMAIL(null);

    private final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
