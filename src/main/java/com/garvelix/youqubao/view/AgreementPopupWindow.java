/*
 * A screen-filling PopupWindow wraps a WebView. The caller shows it and passes the page to
 * loadWebUrl. A progress bar tracks loading and hides at 100, and the close button dismisses the
 * popup.
 */
package com.garvelix.youqubao.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garvelix.youqubao.R;

/**
 * A full-screen popup that shows the user agreement page, with a close button and a progress bar.
 */
public class AgreementPopupWindow extends PopupWindow implements View.OnClickListener {

	private WebView mWebView;
	private ProgressBar mProgressbar;

	public AgreementPopupWindow(Activity activity) {
		super(activity);
		// Inflated with no parent, so the root's layout size is ignored; the popup's size comes
		// from setWidth and setHeight below.
		View conentView = LayoutInflater.from(activity).inflate(R.layout.agreement_popupwindow, null);
		mWebView = (WebView) conentView.findViewById(R.id.web_view);
		mProgressbar = (ProgressBar) conentView.findViewById(R.id.myProgressBar);
		conentView.findViewById(R.id.iv_close).setOnClickListener(this);
		// With a WebViewClient set, links open inside this WebView instead of an outside browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides at 100 and reappears when the next page starts below 100.
				mProgressbar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
				mProgressbar.setProgress(newProgress);
			}
		});
		setContentView(conentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		// Focusable lets the popup take key events, so Back dismisses it.
		setFocusable(true);
		setAnimationStyle(R.style.AnimationPopupwindowAlpha);
		// Lets the popup extend past the screen's normal bounds, e.g. under the status bar.
		setClippingEnabled(false);
	}

	public void loadWebUrl(String url) {
		mWebView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		// The only view with this listener is iv_close.
		dismiss();
	}
}
