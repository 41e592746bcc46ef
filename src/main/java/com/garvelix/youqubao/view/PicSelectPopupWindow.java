/*
 * Shows a full-screen translucent chooser with take-picture, album and cancel actions. It forwards
 * the first two to a listener and closes after any click.
 */
package com.garvelix.youqubao.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garvelix.youqubao.R;

public class PicSelectPopupWindow extends PopupWindow implements OnClickListener{

	private PopupWindowListener mListener;
	private WebView mWebView;
	private ImageView ivClose;
	private ProgressBar mProgressbar;
	
	public PicSelectPopupWindow(Context context){
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View conentView = inflater.inflate(R.layout.pic_select_popupwindow, null);
		conentView.findViewById(R.id.tv_take_pic).setOnClickListener(this);
		conentView.findViewById(R.id.tv_album).setOnClickListener(this);
		conentView.findViewById(R.id.tv_cancel).setOnClickListener(this);
		setContentView(conentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Translucent black backdrop covering the whole screen, since width and height match the
		// parent and clipping is disabled.
		setBackgroundDrawable(new ColorDrawable(0x70000000));
		setAnimationStyle(R.style.AnimationPopupwindowAlpha);
		setClippingEnabled(false);
		
		// Clicks on the backdrop reach onClick, match no case and only dismiss the window, the
		// same as cancel.
		conentView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_take_pic:
			if(mListener != null){
				mListener.takePic();
			}
			break;	
		case R.id.tv_album:
			if(mListener != null){
				mListener.album();
			}
			break;	
		}
		// Runs for every click, even when no listener is set.
		dismiss();
	}
	
	public void setPopupWindowListener(PopupWindowListener listener){
		mListener = listener;
	}
	
	public interface PopupWindowListener{
		public void takePic();
		public void album();
	}
}
