/*
 * Shows a full-screen share chooser and reports each of its five targets to a listener as one of
 * the int constants below. Before display, callers can hide or show individual targets using the
 * same constants. Any click, on a target or on the backdrop, closes the window.
 */
package com.garvelix.youqubao.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.garvelix.youqubao.R;

public class SharePopupWindow extends PopupWindow implements OnClickListener{

	private View conentView;
	/**
	 * Target codes passed to share and accepted by setShowType and setHideType; the weibo view
	 * maps to SINA (2), and QQ is 3.
	 */
	public static final int WEI_XIN = 0;
	public static final int WEIXIN_CIRCLE = 1;
	public static final int SINA = 2;
	public static final int QQ = 3;
	public static final int MAILBOX = 4;
	private View mWeiXin, mWXcircle, mQQ, mWeiBo, mMailbox;
	private PopupWindowListener mListener;
	public SharePopupWindow(Activity context){
		super(context);
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.share_popupwindow, null);
		mWeiXin = conentView.findViewById(R.id.ll_wenxin);
		mWXcircle = conentView.findViewById(R.id.ll_weixin_circle);
		mQQ = conentView.findViewById(R.id.ll_qq);
		mWeiBo = conentView.findViewById(R.id.ll_weibo);
		mMailbox = conentView.findViewById(R.id.ll_mailbox);
		setContentView(conentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x70000000));
		setAnimationStyle(R.style.AnimationPopupwindowAlpha);
		setClippingEnabled(false);
		// The backdrop view is also a click source; its clicks match no case and simply close the
		// window.
		conentView.setOnClickListener(this);
		mWeiXin.setOnClickListener(this);
		mWXcircle.setOnClickListener(this);
		mQQ.setOnClickListener(this);
		mWeiBo.setOnClickListener(this);
		mMailbox.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Without a listener, a click on a target still closes the window but reports nothing.
		if(mListener != null){
			switch (view.getId()) {
			case R.id.ll_wenxin:
				mListener.share(WEI_XIN);
				break;
			case R.id.ll_weixin_circle:
				mListener.share(WEIXIN_CIRCLE);
				break;
			case R.id.ll_qq:
				mListener.share(QQ);
				break;
			case R.id.ll_weibo:
				mListener.share(SINA);
				break;
			case R.id.ll_mailbox:
				mListener.share(MAILBOX);
				break;
			}
		}
		dismiss();
	}
	
	public void setHideType(int hideType){
		setTypeState(hideType, false);
	}
	
	public void setShowType(int showType){
		setTypeState(showType, true);
	}
	
	/**
	 * Maps the code to its view and sets it VISIBLE or GONE; GONE takes the item out of layout
	 * instead of leaving blank space. A code outside 0 to 4 changes nothing, for example
	 * setHideType(5).
	 */
	private void setTypeState(int type, boolean isShow){
		int state;
		if(isShow){
			state = View.VISIBLE;
		}else{
			state = View.GONE;
		}
		if(type == WEI_XIN){
			mWeiXin.setVisibility(state);
		}else if(type == WEIXIN_CIRCLE){
			mWXcircle.setVisibility(state);
		}else if(type == QQ){
			mQQ.setVisibility(state);
		}else if(type == SINA){
			mWeiBo.setVisibility(state);
		}else if(type == MAILBOX){
			mMailbox.setVisibility(state);
		}
	}
	
	public void setPopupWindowListener(PopupWindowListener listener){
		mListener = listener;
	}
	
	public interface PopupWindowListener{
		public void share(int type);
	}
}
