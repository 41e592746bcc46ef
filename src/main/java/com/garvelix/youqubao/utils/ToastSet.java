/*
 * Shows short messages in a custom toast view centred on the screen. One static toast is shared,
 * and each new message cancels the one before it, so quick calls replace each other rather than
 * queue. The overloads take a string or a resource id and use LENGTH_SHORT unless a duration is
 * given.
 */
package com.garvelix.youqubao.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garvelix.youqubao.R;

/**
 *Toast设定
 */
public class ToastSet
{
	private static Toast mToast;
	
	@SuppressLint("ShowToast")
	private static void initView(Context context,String msg,int time)
	{
		if(mToast!=null)
		{
			mToast.cancel();
		}
		View v=LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.toast, null);
		// The toast layout must contain textView1, which receives the message.
		TextView textView=(TextView)v.findViewById(R.id.textView1);
		textView.setText(msg);
		// The application context: the shared toast outlives the screen that showed it.
		mToast=new Toast(context.getApplicationContext());
		mToast.setView(v);
		mToast.setDuration(time);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	
	public static void showText(Context context,int resId)
	{
		initView(context, context.getString(resId), Toast.LENGTH_SHORT);
	}
	
	public static void showText(Context context,String msg)
	{
		initView(context, msg, Toast.LENGTH_SHORT);
	}
	
	public static void showText(Context context,String msg,int time)
	{
		initView(context, msg, time);
	}
	
	public static void showText(Context context,int resId,int time)
	{
		initView(context, context.getString(resId), time);
	}
	
	/**
	 * Hides whatever toast is showing, and does nothing before the first one.
	 */
	public static void cancelToast()
	{
		if(mToast!=null)
			mToast.cancel();
	}
}
