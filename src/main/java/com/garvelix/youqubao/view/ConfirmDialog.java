/*
 * Shows a message with one confirm button in a dialog. Pressing the button only calls the
 * listener, so the dialog stays up unless the listener dismisses it.
 */
package com.garvelix.youqubao.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garvelix.youqubao.R;

public class ConfirmDialog extends Dialog
{

	private TextView tvMsg;
	private TextView tvConfirm;
	private ConfirmListenner mListener;

	public ConfirmDialog(Context context, String strMessage)
	{
		this(context, R.style.myDialogTheme, strMessage);
	}

	public ConfirmDialog(Context context, int theme, String strMessage)
	{
		super(context, theme);
		// The content view must be set first, because setTitle and setConfirmText look up their
		// views in it.
		this.setContentView(R.layout.dialog_confirm);
		setTitle(strMessage);
		// This call is what assigns tvConfirm, so it must run before the click listener is
		// attached below.
		setConfirmText(context.getString(R.string.confirm));
		tvConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(mListener!=null)
				{
					mListener.confirm();
				}
			}
		});
	}

	/**
	 * An overload that takes a String and leaves the window title alone; the text goes into the
	 * layout's tv_title.
	 */
	public void setTitle(String title)
	{
		if (tvMsg == null)
		{
			tvMsg = (TextView) this.findViewById(R.id.tv_title);
		}
		tvMsg.setText(title);
	}

	public void setConfirmText(String text)
	{
		if (tvConfirm == null)
		{
			tvConfirm = (TextView) this.findViewById(R.id.tv_confirm);
		}
		tvConfirm.setText(text);
	}

	public void setOnConfirmListener(ConfirmListenner listener)
	{
		this.mListener = listener;
	}

	public static interface ConfirmListenner
	{
		public void confirm();
	}
}
