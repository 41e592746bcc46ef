/*
 * Shows a web page passed in by Intent extras inside a WebView created at runtime, with a progress
 * bar, an error overlay with retry, and sharing. initView reads the extras, appends the user token
 * to the URL, records its host in mHost and loads the page. The WebViewClient keeps only that
 * host's links inside the view and sends all other links to an external viewer. A JavaScript
 * bridge named Android is attached, and the back button walks the WebView history before
 * finishing. share builds a link with a sharekey parameter, and onActivityResult passes results on
 * to UMShareAPI.
 */
package com.garvelix.youqubao.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.ui.web.WebAppInterface;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.SharePopupWindow;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 网页页面
 */
public class WebActivity extends BaseActivity1 implements View.OnClickListener {
    // Web url
    public static final String WEB_URL         = "Web_Url";
    public static final String WEB_TITLE_PIC_URL = "Web_Title_Pic_Url";
    public static final String WEB_DESC        = "Web_Desc";
    public static final String WEB_BACK_NAME   = "Web_Back_Name";
    public static final String WEB_TITLE_NAME  = "Web_Title_Name";
    public static final String WEB_ID          = "Web_Id";                 // 分享时记录

    private WebView            mWebView;
    private TextView           tvErrorText;
    private View               mErrorLayout;
    /**
     * Set when the main frame fails to load, and cleared on each navigation inside the view.
     */
    private boolean            isLoadError;
    private String             mWebUrl;
    private String             mHost;                                     // 打开的页面所在网站
    private String             mDesc;
    private String             mPicUrl;
    private String             mTitle;
    private String             mId;                                       // 用于记录分享操作，可为null

    private WebAppInterface    mWebInterface;
    private ProgressBar        mProgressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
    }

    /**
     * 初始化View
     */
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    private void initView() {
        mErrorLayout = findViewById(R.id.ll_load_error);
        tvErrorText = (TextView) findViewById(R.id.tv_load_error);
        mProgressbar = (ProgressBar) findViewById(R.id.myProgressBar);
        TextView tvBack = (TextView) findViewById(R.id.tv_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.ll_share).setOnClickListener(this); // 分享

        mErrorLayout.setVisibility(View.GONE);
        tvErrorText.setOnClickListener(this); // 加载出错-重新加载
        tvErrorText.setText("加载出错,点击重新加载!");

        findViewById(R.id.ll_back).setOnClickListener(this); // 返回按钮

        // webview 初始化
        ViewGroup view = (ViewGroup) findViewById(R.id.rl_content);
        // Built in code and inserted at index 0 of rl_content, so any views already in that
        // container are drawn above it.
        mWebView = new WebView(this);
        mWebView.setBackgroundColor(ContextCompat.getColor(this, R.color.app_bg)); // 设置背景色
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(param);

        view.addView(mWebView, 0);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { // 覆盖页面跳转实现方法
                // 重置加载出错标记
                isLoadError = false;

                // Only the opened page's own site loads here, where the "Android" bridge is; any
                // other site opens in the browser.
                if (!TextUtils.equals(Uri.parse(url).getHost(), mHost)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // Same-host links load here and return true, so the WebView does not also handle
                // them itself.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the overlay; failed images or scripts do not.
                if (request.isForMainFrame()) {
                    isLoadError = true;
                    mErrorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides. Any lower value shows it again if it is hidden, so later
                // navigations also show progress.
                if (newProgress == 100) {
                    mProgressbar.setVisibility(View.GONE); // 加载完网页进度条消失
                } else {
                    if (View.GONE == mProgressbar.getVisibility()) {
                        mProgressbar.setVisibility(View.VISIBLE); // 开始加载网页时显示进度条
                    }
                    mProgressbar.setProgress(newProgress); // 更新进度条
                }
                super.onProgressChanged(view, newProgress);
            }
        };
        mWebView.setWebChromeClient(wvcc); // 设置setWebChromeClient对象
        mWebInterface = new WebAppInterface(mWebView);
        mWebView.addJavascriptInterface(mWebInterface, "Android");
        mWebView.setHorizontalScrollBarEnabled(false);// 水平不显示滚动条
        mWebView.setVerticalScrollBarEnabled(false);// 垂直不显示滚动条
        mWebView.getSettings().setDomStorageEnabled(true); /* 设置是否开启DOM存储功能 */
        mWebView.getSettings().setJavaScriptEnabled(true);

        Intent intent = getIntent();
        mWebUrl = intent.getStringExtra(WEB_URL);
        mPicUrl = intent.getStringExtra(WEB_TITLE_PIC_URL);
        mDesc = intent.getStringExtra(WEB_DESC);
        mId = intent.getStringExtra(WEB_ID);
        mTitle = intent.getStringExtra(WEB_TITLE_NAME);

        tvBack.setText(getString(R.string.back));

        if (mTitle != null && mTitle.length() > 0) {
            tvTitle.setText(mTitle);
        } else {
            tvTitle.setText(null);
        }
        if (mWebUrl != null && mWebUrl.length() > 0) {
            String url = mWebUrl;
            if (!url.startsWith("http://") && !url.startsWith("https://")) { // 不为网页链接
                url = "http://" + url;
            }
            int c = url.indexOf("?");
            if (c == -1) {
                url += "?";
            } else {
                url += "&";
            }
            url += "token=" + SharedPreferencesManage.getInstance(this).getUserToken();
            // mHost is read after the scheme is added, so Uri.parse finds a host even when the
            // extra had no scheme. If no URL extra is given, mHost stays null and nothing loads.
            mHost = Uri.parse(url).getHost();
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back: // 返回按钮
                // Back first steps through the WebView history, and only leaves the screen when
                // there is no earlier page.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.ll_share: // 分享
                share();
                break;
            case R.id.tv_load_error: // 加载错误点击，重新加载页面
                // Hides the overlay and reloads; a new main-frame failure shows it again through
                // onReceivedError.
                mErrorLayout.setVisibility(View.GONE);
                mWebView.reload();
                break;
        }
    }

    // 分享结果回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on so that UMShareAPI can finish a share started from the popup.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is removed from its parent and cleared before destroy, since it was added to
        // the layout in code.
        if (mWebView != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }

    /**
     * 分享
     */
    private void share() {
        Util.isCanShare(this, new Runnable() {
            @Override
            public void run() {
                final SharePopupWindow popupWindow = new SharePopupWindow(WebActivity.this);
                popupWindow.setHideType(SharePopupWindow.MAILBOX);
                popupWindow.setPopupWindowListener(new SharePopupWindow.PopupWindowListener() {
                    @Override
                    public void share(int type) {
                        // WEIXIN is the default, so any type not matched below is shared there.
                        SHARE_MEDIA media = SHARE_MEDIA.WEIXIN;
                        if (type == SharePopupWindow.WEI_XIN) { // 微信
                            media = SHARE_MEDIA.WEIXIN;
                        } else if (type == SharePopupWindow.WEIXIN_CIRCLE) { // 朋友圈
                            media = SHARE_MEDIA.WEIXIN_CIRCLE;
                        } else if (type == SharePopupWindow.QQ) { // qq
                            media = SHARE_MEDIA.QQ;
                        } else if (type == SharePopupWindow.SINA) { // 微博
                            media = SHARE_MEDIA.SINA;
                        }
                        // The shared link uses the raw mWebUrl, without the scheme fix or the
                        // token, and adds sharekey with ? or & the same way initView adds the
                        // token. A null URL is passed on as null.
                        String weburl = mWebUrl;
                        if (weburl != null) {
                            if (weburl.indexOf("?") == -1) {
                                weburl += "?";
                            } else {
                                weburl += "&";
                            }
                            weburl += "sharekey=" + SharedPreferencesManage.getInstance(WebActivity.this).getWebSharekey();
                        }
                        Util.shareTo(WebActivity.this, popupWindow, mTitle, mDesc, mPicUrl, weburl, media);
                    }
                });
                popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
            }
        });

        // The share record is sent on every tap, outside the runnable, so it does not depend on
        // the user completing a share; mId may be null.
        Util.shareRecord(BaseAppData.getInstance(this).token, mId);
    }
}
