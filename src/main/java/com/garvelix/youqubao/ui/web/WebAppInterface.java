package com.garvelix.youqubao.ui.web;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class WebAppInterface {
    private WebView mWebView;

    public WebAppInterface(WebView webView) {
        mWebView = webView;
    }

    /** Called from the web page; currently does nothing. */
    @JavascriptInterface
    public void shareToWeixin(String title, final String url, final String imgurl) {
    }
}
