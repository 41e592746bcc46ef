/*
 * Pops up an editor for one value. The title is a fixed edit prefix followed by the caller's title
 * in the theme colour, and the field starts with the current content, with the cursor at its end.
 * Opening it toggles the soft keyboard and dims the activity to half alpha, and dismiss hides the
 * keyboard and restores full alpha. The left button reports the trimmed text together with the
 * position given at construction, the right button reports cancel, and each then dismisses the
 * popup.
 */
package com.garvelix.youqubao.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.utils.Util;

public class CardEditPopupWindow extends PopupWindow implements OnClickListener
{
	private View conentView;
	private PopupWindowListener mListener;
	private EditText mEditText;
	private Activity mActivity;
	private int mPosition;
	
	public CardEditPopupWindow(Activity context, int position,String title,String content)
	{
		// Defaults to a plain text input type.
		this(context,position,title,content,EditorInfo.TYPE_CLASS_TEXT);
	}
	
	public CardEditPopupWindow(Activity context,int position,String title,String content,int inputType)
	{
		super(context);
		this.mPosition=position;
		this.mActivity=context;
		init(context,title,content,inputType);
	}

	private void init(final Context context,String titlestr, String content, int inputType)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.card_edit_popupwindow, null);
		
		String headStr=context.getString(R.string.edit);
		String title=headStr+titlestr;
		SpannableString styledText = new SpannableString(title);
		int textColor = ContextCompat.getColor(context,R.color.theme);
		// The span covers only the caller's part of the title: with a two-character prefix and
		// titlestr "Name", it runs from 2 to 6.
		styledText.setSpan(new ForegroundColorSpan(textColor), headStr.length(), title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView tv=(TextView)conentView.findViewById(R.id.tv_title);
		tv.setText(styledText,BufferType.SPANNABLE);
		
		mEditText=(EditText)conentView.findViewById(R.id.edt);
		mEditText.setInputType(inputType);
		mEditText.setText(content);
		// content must not be null, because its length is used to place the cursor.
		mEditText.setSelection(content.length());
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		setContentView(conentView);
		setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// The popup is focusable but not outside-touchable, so taps outside do not close it and
		// only the buttons do.
		setOutsideTouchable(false);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setAnimationStyle(R.style.AnimationPopupwindowAlpha);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Dims the activity behind the popup; only dismiss sets the alpha back to 1.0.
		Util.backgroundAlpha(mActivity,0.5f);

		TextView tvLeft = (TextView) conentView.findViewById(R.id.left_bt);
		TextView tvRight = (TextView) conentView.findViewById(R.id.right_bt);
		
		//设置按钮文字
		tvLeft.setText(context.getString(R.string.confirm));
		tvRight.setText(context.getString(R.string.cancel));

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
				// The position is handed back so the caller knows which item was edited.
				mListener.comfirm(mPosition,mEditText.getText().toString().trim());
			}
			dismiss();
			break;
		case R.id.right_bt:
			if (mListener != null)
			{
				mListener.cancel();
			}
			dismiss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Overridden so the keyboard is hidden and the dimming undone before the window goes,
	 * whichever button closed it.
	 */
	@Override
	public void dismiss()
	{
		Util.hideSoftInput(mActivity, mEditText);
		Util.backgroundAlpha(mActivity,1.0f);
		super.dismiss();
	}
	
	public void setPopupWindowListener(PopupWindowListener listener)
	{
		this.mListener = listener;
	}
	
	public static interface PopupWindowListener
	{
		public void comfirm(int position,String content);

		public void cancel();
	}
}
