/*
 * Single-button dialog in the info_dialog_style theme. The Builder stores the title, message,
 * button text and listener; create() inflates dialog_info, fills the views, and wires the button
 * to dismiss the dialog and then call the listener with the clicked view.
 */
package com.renrenor.homework.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renrenor.homework.R;

/**
 * 信息提示框（护眼休息提醒）：标题、内容和一个按钮，点按钮关闭
 */
public class InfoDialog extends Dialog {

	public InfoDialog(Context context) {
		super(context, R.style.info_dialog_style);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String buttonText;
		private View.OnClickListener buttonListener;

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

		public Builder setButton(String text, View.OnClickListener listener) {
			buttonText = text;
			buttonListener = listener;
			return this;
		}

		public InfoDialog create() {
			final InfoDialog dialog = new InfoDialog(context);
			dialog.setContentView(R.layout.dialog_info);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
			Button button = (Button) dialog.findViewById(R.id.dialog_button);
			button.setText(buttonText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is called on every click, so setButton must be given a non-null
					// listener before create().
					dialog.dismiss();
					buttonListener.onClick(v);
				}
			});
			return dialog;
		}
	}
}
