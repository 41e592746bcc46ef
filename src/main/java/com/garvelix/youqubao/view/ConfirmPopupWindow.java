/*
 * Shows a full-screen popup over a translucent backdrop, with a title, optional content and two
 * buttons. The title and content are wrapped by hand to a width of 230dp in autoSplitText. A click
 * on either button calls the matching listener method, and any click on a button or on the
 * backdrop then dismisses the popup. A second setTitle overload colours a range of characters in
 * the title instead of wrapping it.
 */
package com.garvelix.youqubao.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.utils.Util;

public class ConfirmPopupWindow extends PopupWindow implements OnClickListener
{
	private View conentView;
	private PopupWindowListener mListener;
	private TextView tvLeft;
	private TextView tvRight;
	private TextView tvTitle;
	private TextView tvContent;

	private int mTextW;
	
	public ConfirmPopupWindow(Context context, String title, String leftStr, String rightStr)
	{
		// A null content leaves the content view hidden.
		this(context,title,null,leftStr,rightStr);
	}
	
	public ConfirmPopupWindow(Context context, String title,String content, String leftStr, String rightStr)
	{
		super(context);
		init(context);
		setTitle(title,content,leftStr,rightStr);
	}

	private void init(Context context)
	{
		mTextW=Util.dip2px(context,230.0f);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.confirm_popupwindow, null);
		tvTitle = (TextView) conentView.findViewById(R.id.tv_title);
		tvContent = (TextView) conentView.findViewById(R.id.tv_content);
		tvContent.setVisibility(View.GONE);
		setContentView(conentView);
		setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x70000000));
		setAnimationStyle(R.style.AnimationPopupwindowAlpha);
		setClippingEnabled(false);

		tvLeft = (TextView) conentView.findViewById(R.id.left_bt);
		tvRight = (TextView) conentView.findViewById(R.id.right_bt);
		
		// The root view is clickable too, so a tap on the backdrop closes the popup without
		// calling the listener.
		conentView.setOnClickListener(this);
		tvLeft.setOnClickListener(this);
		tvRight.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.left_bt:
			if (mListener != null)
			{
				mListener.left();
			}
			break;
		case R.id.right_bt:
			if (mListener != null)
			{
				mListener.right();
			}
			break;
		default:
			break;
		}
		dismiss();
	}

	public void setTitle(String title,String content, String leftStr, String rightStr)
	{
		if(tvTitle!=null)
		{
			autoSplitText(tvTitle, mTextW, title);
		}
		if(tvContent!=null)
		{
			// Content is shown only when it is non-empty; a null content goes through
			// autoSplitText and ends up as empty text.
			if(!TextUtils.isEmpty(content))
			{
				tvContent.setVisibility(View.VISIBLE);
			}else
			{
				tvContent.setVisibility(View.GONE);
			}
			autoSplitText(tvContent,mTextW,content);
		}
		if(tvLeft!=null)
		{
			tvLeft.setText(leftStr);
		}
		if(tvRight!=null)
		{
			tvRight.setText(rightStr);
		}
	}
	
	/**
	 * Builds the text one raw line at a time. A line that fits tvWidth is kept whole; otherwise
	 * characters are added one by one, and a newline goes in before the first character whose
	 * running width would pass tvWidth.
	 */
	private void autoSplitText(TextView tv,int tvWidth,String text) 
	{
		if(text!=null)
		{
			final Paint tvPaint = tv.getPaint(); //得到TextView的Paint对象
			final String rawText = text.replaceAll("\r","");//把需要显示的文本里的"\r"过滤掉(虽然一般文本里不会有这个东东)
			String[] rawTextLines = rawText.split("\n");//把文本按"\n"分行
			int lineCount = rawTextLines.length;
			int rawTextLineNo = -1; //原始行索引，从-1开始为什么呢，因为已经开始就会开始执行 ++rawTextLineNo
			StringBuilder sbNewText = new StringBuilder(); //存放新文本，放完后setText给TextView即可
			while (true) 
			{
				if (++rawTextLineNo >= rawTextLines.length)
					break;
				String rawTextLine = rawTextLines[rawTextLineNo]; //得到一条原始文本行
				float lineWidth = 0;
				if(tvPaint.measureText(rawTextLine)<=tvWidth)
				{
					sbNewText.append(rawTextLine);
				}else
				{
					// Example with tvWidth 100 and 30px characters: the widths reach 30, 60 and
					// 90, then 120 on the fourth character. So a newline is added, the width is
					// reset, and --cnt makes the loop try the fourth character again on the new
					// line.
					for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) 
					{
						char ch = rawTextLine.charAt(cnt);
						lineWidth += tvPaint.measureText(String.valueOf(ch));
						if (lineWidth <= tvWidth) 
						{
							sbNewText.append(ch);
						} else 
						{
							sbNewText.append("\n");
							lineCount++; // 换行后行数+1
							lineWidth = 0;
							--cnt; // --cnt是为了抵消++cnt
						}
					}
				}
				// Every raw line gets a newline here, including the last.
				sbNewText.append("\n");
			}
			// split drops trailing empty lines, so "ab\n" builds "ab\n" and keeps it, while "ab"
			// builds "ab\n" and loses the extra newline.
			if(!text.endsWith("\n"))
			{
				sbNewText.deleteCharAt(sbNewText.length()-1);
			}else
			{
				lineCount++;
			}
			tv.setText(sbNewText.toString());
		}else
		{
			tv.setText("");
		}
	}
	
	/**
	 * Sets the title without wrapping, colouring characters from titleStart up to but not
	 * including titleEnd. For "Delete 3 items" with 7 and 8, only "3" is coloured. A range that is
	 * out of bounds or empty shows plain text, and the content is left untouched.
	 */
	public void setTitle(String title,int titleStart,int titleEnd,int color,String leftStr, String rightStr)
	{
		if(title!=null)
		{
			int num=title.length();
			if(titleStart<titleEnd&&titleStart>=0&&titleEnd<=num)
			{
				SpannableString styledText = new SpannableString(title);
				styledText.setSpan(new ForegroundColorSpan(color), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvTitle.setText(styledText,BufferType.SPANNABLE);
			}else
			{
				tvTitle.setText(title);
			}
		}
		if(tvLeft!=null)
		{
			tvLeft.setText(leftStr);
		}
		if(tvRight!=null)
		{
			tvRight.setText(rightStr);
		}
	}
	
	public void setPopupWindowListener(PopupWindowListener listener)
	{
		this.mListener = listener;
	}
	
	public static interface PopupWindowListener
	{
		public void left();
		public void right();
	}
}
