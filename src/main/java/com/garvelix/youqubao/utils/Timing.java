/*
 * Runs a countdown on a TextView while a verification code is being sent. startTiming shows the
 * start value and posts an immediate message, and each message runs updateTime. updateTime works
 * out the seconds left from a wall-clock deadline and reposts itself one second later until none
 * remain. Then removeTime restores the idle text and fires onComplete. setTextView must be called
 * before startTiming, or the listener gets onComplete alone and nothing counts down.
 */
package com.garvelix.youqubao.utils;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 *发送验证码时的倒计时
 */
public class Timing
{

	/**
	 * endTime is a deadline on the same seconds clock that updateTime reads, so their difference
	 * counts down from initTime to 0.
	 */
	private int endTime;
	private int curTime;
	private String unClickText="发送验证码";
	private String clickedText="%1$dS";
	private static final int DELY = 1000;
	private static final int WHAT = 0;
	private int initTime=60;
	private TimerHandler mTimerHandler;
	private TextView txView;
	private TimingComplete mComplete;
	
	public Timing(){}
	
	/**
	 * A time of 1 or less is ignored, so the default of 60 seconds stays.
	 */
	public Timing(int time,String clickedtext,String unclicktext)
	{
		if(time>1)
		{
			this.initTime=time;
		}
		this.clickedText=clickedtext;
		this.unClickText=unclicktext;
	}
	
	public void setClickText(String clickedtext)
	{
		this.clickedText=clickedtext;
	}
	
	public void setUnClickText(String unclicktext)
	{
		this.unClickText=unclicktext;
	}
	
	public void setTime(int time)
	{
		if(time>1)
		{
			this.initTime=time;
		}
	}
	
	public void startTiming()
	{
		// Without a view or a format there is nothing to show, so the listener is told at once
		// that timing is over, and onStart is never called.
		if(clickedText==null||txView==null)
		{
			if(mComplete!=null)
			{
				mComplete.onComplete();
			}
			return;
		}
		if(mComplete!=null)
		{
			mComplete.onStart();
		}
		if(mTimerHandler==null)
		{
			mTimerHandler = new TimerHandler(this);
		}
		txView.setText(initTime+"");
		// For example, starting at second 1000 with initTime 60 gives endTime 1060, and a tick at
		// second 1015 shows 45 through clickedText, such as "45S".
		endTime = ((int) (System.currentTimeMillis() / 1000)) + initTime;
		mTimerHandler.sendEmptyMessage(WHAT);
	}
	
	public void removeTime()
	{
		if(mComplete!=null)
		{
			mComplete.onComplete();
		}
		if(txView!=null)
		{
			txView.setText(unClickText);
		}
		if(mTimerHandler!=null)
		{
			mTimerHandler.removeMessages(WHAT);
		}
		curTime=0;
	}
	
	/**
	 * Only cancels the pending tick; unlike removeTime, it leaves the text and the listener as
	 * they are.
	 */
	public void stopTime()
	{
		if(mTimerHandler!=null)
		{
			mTimerHandler.removeMessages(WHAT);
		}
	}
	
	private void updateTime()
	{
		curTime=endTime-((int) (System.currentTimeMillis() / 1000));
		if(txView!=null)
		{
			txView.setText(String.format(clickedText,curTime));
		}
		// Clearing before reposting keeps a single tick chain, even if startTiming was called
		// again while a tick was pending.
		mTimerHandler.removeMessages(WHAT);
		if(curTime>0)
		{
			mTimerHandler.sendEmptyMessageDelayed(WHAT,DELY);//持续定时
		}else
		{
			removeTime();
		}
	}
	
	public void setTextView(TextView txView)
	{
		this.txView=txView;
	}
	
	public void setTimingComplete(TimingComplete listener)
	{
		this.mComplete=listener;
	}
	
	public static interface TimingComplete
	{
		public void onStart();
		public void onComplete();
	}
	
	/**
	 * Holds Timing weakly so queued messages do not keep it alive; once it is collected, each tick
	 * does nothing.
	 */
	private static final class TimerHandler extends Handler
	{
		private WeakReference<Timing> mReference;

		public TimerHandler(Timing reference)
		{
			super();
			mReference = new WeakReference<Timing>(reference);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (mReference == null || mReference.get() == null)
			{
				return;
			}
			mReference.get().updateTime();
		}
	}
}
