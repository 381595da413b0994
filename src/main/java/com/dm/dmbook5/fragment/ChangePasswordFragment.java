/*
 * Changes the user's password. The save menu item copies the three fields into a
 * ChangePasswordForm and sends it with requestChangePassword, and onServiceResult reads
 * extra_result from the answer. On RESULT_OK, a success dialog appears whose OK button pops the
 * back stack. Otherwise an alert shows the session's API error text or the unknown-error string,
 * and the fields are cleared. The fields are sent as typed, with no local check that they are
 * filled or that the new password and its confirmation match.
 */
package com.dm.dmbook5.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.R;
import com.dm.dmbook5.fragment.interfaces.EditCallback;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.model.ChangePasswordForm;
import com.dm.dmbook5.model.Session;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.UiUtils;

public class ChangePasswordFragment extends ThreadSafeFragment implements Entitled {
    public static final String TAG = "ChangePasswordFragment";

    private EditText passwordCurrent;
    private EditText passwordNew;
    private EditText passwordConfirm;
    private EditCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_change_password, container, false);
        passwordCurrent = (EditText) root.findViewById(R.id.change_pswd_current);
        passwordConfirm = (EditText) root.findViewById(R.id.change_pswd_confirm);
        passwordNew = (EditText) root.findViewById(R.id.change_pswd_new);
        return root;
    }

    public void setCallback(EditCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_profile_save:
            onPasswordChange();
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onPasswordChange() {
        // The wait dialog is hidden in onServiceResult before either result dialog appears.
        showWaitDialog();
        ChangePasswordForm form = new ChangePasswordForm();
        form.oldPassword = passwordCurrent.getText().toString();
        form.newPassword = passwordNew.getText().toString();
        form.confirmPassword = passwordConfirm.getText().toString();

        NetworkServiceHelper.getInstance(getActivity()).requestChangePassword(onServiceResult, form);
    }

    /**
     * With a null handler, this runs on the sending thread, which is why both dialogs are shown
     * through runOnUiThread.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The user may have left the screen before the answer came; there is nothing to show then.
            if (getActivity() == null) {
                return;
            }

            switch (resultCode) {
            case NetworkService.ACTION_CHANGE_PASSWORD:
                Session session = (Session) resultData.getSerializable("extra_object");
                // A missing extra_result reads as RESULT_ERROR, so it takes the error path.
                int result = resultData.getInt("extra_result", NetworkService.RESULT_ERROR);
                hideWaitDialog();

                if (result == NetworkService.RESULT_OK) {
                    showSuccessDialog();
                } else {
                    showErrorDialog(session);
                }
                break;
            default:
                break;
            }
        }
    };

    private void showErrorDialog(final Session session) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String msg = "";
                // The errors text is used only when the session has an apiError with errors. An
                // empty message is replaced by error_unknown.
                if ((session.apiError != null) && (session.apiError.errors != null)) {
                    msg = session.apiError.errors;
                }
                UiUtils.showAlert(getActivity(), R.string.common_error_title,
                        msg.equals("") ? getString(R.string.error_unknown) : msg);
                // After a failure all three fields are emptied, so the user types every password
                // again.
                clearFields();
            }
        });
    }

    private void showSuccessDialog() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())
                .setTitle(R.string.common_success_title)
                .setMessage(R.string.password_changed_success)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK leaves this screen by popping the back stack.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                })
                .create()
                .show();
            }
        });
    }

    private void clearFields() {
        passwordCurrent.setText("");
        passwordNew.setText("");
        passwordConfirm.setText("");
    }

    @Override
    protected void initHandler() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // This reuses menu_profile; its menu_profile_save item starts the change.
        inflater.inflate(R.menu.menu_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public int getActionBarTitle() {
        return R.string.change_password_title;
    }

    @Override
    public void onStop() {
        // Every stop of the fragment calls onEdit, whether or not the password changed.
        if (callback != null) {
            callback.onEdit();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        callback = null;
        super.onDestroy();
    }

}
