/*
 * Dialog in the banben_dialog style, filled by the nested Builder. The setters only store the
 * title, message, icon resource and up to two button texts with listeners. create() then inflates
 * dialog_banben, fills the views and wires the buttons. Builder values are read only inside
 * create(), so all setters must run before it, and each create() returns a new dialog.
 */
package com.renrenor.homework.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;

/**
 * 提示框（版本更新、权限提示等）：标题图标、标题、内容，左右两个按钮
 */
public class BanBenDialog extends Dialog {

	public BanBenDialog(Context context) {
		super(context, R.style.banben_dialog);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		/**
		 * Title icon drawable resource id; the default 0 takes the no-icon branch in create.
		 */
		private int r;
		private String positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** 标题图标；0 为不显示图标，标题字体变红 */
		public Builder setR(int r) {
			this.r = r;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public BanBenDialog create() {
			final BanBenDialog dialog = new BanBenDialog(context);
			dialog.setContentView(R.layout.dialog_banben);
			TextView titleTv = (TextView) dialog.findViewById(R.id.banben_titleTv);
			ImageView titleIv = (ImageView) dialog.findViewById(R.id.banben_titleIv);
			titleTv.setText(title);
			if (r == 0) {
				titleIv.setVisibility(View.GONE);
				titleTv.setTextColor(Color.RED);
			} else {
				titleIv.setImageResource(r);
			}
			((TextView) dialog.findViewById(R.id.banben_tishi)).setText(message);
			// A button whose text was never set stays null and is hidden, so leaving out
			// setNegativeButton gives a single-button dialog.
			setButton(dialog, R.id.positiveButton, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, R.id.negativeButton, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/**
		 * A click calls the listener with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
		 * Nothing here dismisses the dialog, so the listener has to close it when needed.
		 */
		private void setButton(final BanBenDialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(id);
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
