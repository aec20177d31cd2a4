/*
 * Provides a privacy dialog built through its nested Builder. The Builder inflates the
 * dialog_privacy layout, which has an agree button, a disagree button and a clickable open_window
 * text. Callers set labels and DialogInterface listeners, then create wires those listeners and
 * returns the dialog. Each listener receives the dialog and a which code, so it can dismiss the
 * dialog itself.
 */
package com.renrenor.homework.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renrenor.homework.R;

public class DialogPrivacy extends Dialog{
	
    public DialogPrivacy(Context context, int theme) {
        super(context, theme);
    }
    
    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {
    	
        private Context context;
        private DialogPrivacy mDialog;
        private View mLayout;
        private Button mPositiveButton;
        private Button mNegativeButton;
        private TextView openWindow;
        /**
         * OnClickListener here resolves to DialogInterface.OnClickListener, inherited through
         * Dialog. A null listener leaves its view without a click handler.
         */
        private OnClickListener mPositiveButtonClickListener;
        private OnClickListener mNegativeButtonClickListener;
        private OnClickListener openWindowButtonClickListener;
        
        public Builder(Context context) {
            this.context = context;
            // The dialog exists from construction, so each setter only changes views and stored
            // listeners until create is called.
            mDialog = new DialogPrivacy(context,R.style.dialog_privacy_style);
            mLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_privacy, null, false);
            mDialog.addContentView(mLayout, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            mPositiveButton = (Button) mLayout.findViewById(R.id.agree_button);
            mNegativeButton = (Button) mLayout.findViewById(R.id.not_agree_button);
            openWindow = (TextView) mLayout.findViewById(R.id.open_window);
        }

        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
            mPositiveButton.setText(positiveButtonText);
            mPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(int resId, OnClickListener listener) {
            return setPositiveButton((String) context.getText(resId), listener);
        }

        public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
            mNegativeButton.setText(negativeButtonText);
            mNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, OnClickListener listener) {
            return setNegativeButton((String) context.getText(resId), listener);
        }
        
        /**
         * Unlike the button setters, this one takes only a resource id and has no String overload.
         */
        public Builder setOpenWindowButton(int resId, OnClickListener listener) {
            openWindow.setText(resId);
            openWindowButtonClickListener = listener;
            return this;

        }


        public DialogPrivacy create() {
        	// Only views whose listener is set before create get wired. The wrapper reads the
        	// field at click time, so a later setter swaps the handler only for views that were
        	// already wired.
        	if(mPositiveButtonClickListener != null) {
        		mPositiveButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mPositiveButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);						
					}
				});
        	}
        	if(mNegativeButtonClickListener != null) {
        		mNegativeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mNegativeButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
        	}
        	if (openWindowButtonClickListener != null) {
        	    openWindow.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // -3 is the value of DialogInterface.BUTTON_NEUTRAL, so the open_window
                        // text reports as the neutral choice.
                        openWindowButtonClickListener.onClick(mDialog, -3);
                    }
                });
            }
            mDialog.setContentView(mLayout);
            // The back key cancels the dialog, but touches outside it do not.
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            return mDialog;
        }
    }
}
