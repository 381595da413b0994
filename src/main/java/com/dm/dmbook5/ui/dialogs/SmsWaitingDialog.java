/*
 * Shows an untitled waiting dialog with a single button for entering the value manually. Pressing
 * it dismisses the dialog and then notifies the positive listener, if one was set.
 */
package com.dm.dmbook5.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.dm.dmbook5.R;

public class SmsWaitingDialog extends BaseDialog implements View.OnClickListener {
    public static final String TAG = SmsWaitingDialog.class.toString();
    private Button inputByMyself;
    private OnPositiveButtonClickListener positiveClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sms_waiting, container);

        inputByMyself = (Button) view.findViewById(R.id.dialog_sms_input_myself);
        inputByMyself.setOnClickListener(this);

        // Requests a window without a title bar, so only the inflated layout is shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    public void setOnPositiveButtonClickListener(OnPositiveButtonClickListener onPositiveButtonClickListener) {
        positiveClickListener = onPositiveButtonClickListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_sms_input_myself:
                // Without a listener the button only closes the dialog.
                dismiss();
                if (positiveClickListener != null) {
                    positiveClickListener.onPositiveButtonClicked();
                }
                break;
        }
    }

    public static interface OnPositiveButtonClickListener {
        public void onPositiveButtonClicked();
    }
}
