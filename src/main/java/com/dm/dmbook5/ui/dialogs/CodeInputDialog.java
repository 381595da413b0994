/*
 * Shows an untitled dialog with one editable field, prefilled from setCode, and an OK button. OK
 * dismisses the dialog and hands the field's current text to the positive listener. setCode has to
 * be called before the view is created, because onCreateView copies the stored code into the field
 * only once.
 */
package com.dm.dmbook5.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dm.dmbook5.R;

public class CodeInputDialog extends BaseDialog implements View.OnClickListener {
    public static final String TAG = CodeInputDialog.class.toString();
    private EditText codeInput;
    private OnPositiveButtonClickListener onPositiveButtonClickListener;
    private String code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_code_input, container);
        Button ok = (Button) view.findViewById(R.id.dialog_codeinput_ok);
        ok.setOnClickListener(this);
        codeInput = (EditText) view.findViewById(R.id.dialog_codeinput_input);
        codeInput.setText(code);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    public void setOnPositiveButtonClickListener(OnPositiveButtonClickListener onPositiveButtonClickListener) {
        this.onPositiveButtonClickListener = onPositiveButtonClickListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_codeinput_ok:
                dismiss();
                // Without a listener the OK button only closes the dialog. Because the user may
                // have edited the prefilled value, the listener receives the field's current text
                // rather than the value given to setCode.
                if (onPositiveButtonClickListener != null)
                    onPositiveButtonClickListener.onPositiveButtonClicked(codeInput.getText().toString());
                break;
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

    public static interface OnPositiveButtonClickListener {
        public void onPositiveButtonClicked(String code);
    }
}
