/*
 * Builds a dialog with no title from dialog_loading and keeps its loading_tips view, so setTips
 * can change the message while the dialog is shown.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.R;

/**
 * A modal spinner with a line of text, shown while the band or the cloud works.
 */
public class LoadingDialog extends Dialog {
	private TextView tvTips;

	public LoadingDialog(Context context) {
		super(context);
		// requestWindowFeature must come before setContentView, otherwise the platform throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		tvTips = findViewById(R.id.loading_tips);
	}

	public void setTips(String tips) {
		tvTips.setText(tips);
	}
}
