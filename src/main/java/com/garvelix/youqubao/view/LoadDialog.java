/*
 * Shows a loading dialog with a message. setMessage can change the text while the dialog is shown;
 * it looks up dialog_text once and reuses it.
 */
package com.garvelix.youqubao.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.garvelix.youqubao.R;

public class LoadDialog extends Dialog
{

	private TextView tvMsg;

	public LoadDialog(Context context, String strMessage)
	{
		this(context, R.style.myDialogTheme, strMessage);
	}

	public LoadDialog(Context context, int theme, String strMessage)
	{
		super(context, theme);
		this.setContentView(R.layout.dialog_load);
		setMessage(strMessage);
	}

	public void setMessage(String message)
	{
		if (tvMsg == null)
		{
			tvMsg = (TextView) this.findViewById(R.id.dialog_text);
		}
		tvMsg.setText(message);
	}
}
