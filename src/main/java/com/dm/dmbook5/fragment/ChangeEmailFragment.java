/*
 * Lets the user view, set, change or cancel the account email address. Loading is a chain: the
 * answer to requestProfile reaches onServiceResult, which reads the stored profile through
 * DbProfileHelper and then asks for the email form. That second answer fills emailForm, and
 * refreshState, run on the UI thread, decides which of three sections is visible: a field for a
 * first address, the current address, or a new address awaiting confirmation. It also decides
 * whether save or edit is shown in the menu. Saving sends requestOnNewEmail and shows the server's
 * detail or error text, and cancelling a pending address sends requestEmail with true after the
 * user confirms.
 */
package com.dm.dmbook5.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.fragment.interfaces.EditCallback;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.EmailForm;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.UiUtils;

public class ChangeEmailFragment extends ThreadSafeFragment implements View.OnClickListener, Entitled {

    public static final String TAG = "ChangeEmailFragment";

    /**
     * These are positions passed to menu.getItem, not ids, so menu_change_email must keep save at
     * index 1 and edit at index 2.
     */
    private static final int MENU_SAVE_ITEM_ID = 1;
    private static final int MENU_EDIT_ITEM_ID = 2;

    private EditText emailInit;
    private EditText emailNew;
    private TextView emailCurrent;
    private TextView emailNewTitle;
    private LinearLayout emailInitFrame;
    private LinearLayout emailNewFrame;
    private LinearLayout emailCurrentFrame;
    private ImageView cancel;

    private TextView confirmMessage;
    private EditCallback callback;
    /**
     * Null until onCreateOptionsMenu runs; until then the menu mode setters do nothing.
     */
    private Menu menu;
    // Empty until the answers come, so the menu items work before them.
    private Profile profile = new Profile();
    private EmailForm emailForm = new EmailForm();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_change_email, container, false);

        // The wait dialog is hidden only when an email or new-email answer arrives.
        showWaitDialog();

        emailInit = (EditText) root.findViewById(R.id.change_email_init_input);
        emailNew = (EditText) root.findViewById(R.id.change_email_new_input);
        emailCurrent = (TextView) root.findViewById(R.id.change_email_current);
        confirmMessage = (TextView) root.findViewById(R.id.change_email_need_confirm);
        emailNewTitle = (TextView) root.findViewById(R.id.change_email_new_title);
        cancel = (ImageView) root.findViewById(R.id.change_email_cancel_new);
        cancel.setOnClickListener(this);

        emailInitFrame = (LinearLayout) root.findViewById(R.id.change_email_frame_init);
        emailNewFrame = (LinearLayout) root.findViewById(R.id.change_email_frame_new);
        emailCurrentFrame = (LinearLayout) root.findViewById(R.id.change_email_frame_current);

        // All three sections stay hidden until refreshState runs on the first answers.
        hideInitSection();
        hideCurrentSection();
        hideNewSection();

        loadEmailData();
        return root;
    }

    private void loadEmailData() {
        NetworkServiceHelper.getInstance(getActivity()).requestProfile(onServiceResult);
    }

    public void setCallback(EditCallback callback) {
        this.callback = callback;
    }

    /**
     * Worked cases: with profile email "a@x" and no pending address, the current section and the
     * edit item show and the new section is hidden. With no profile email and pending "b@x", the
     * new section shows "b@x" read-only with the confirmation message but without its title.
     */
    private void refreshState() {
        String profileEmail = profile.email;
        String email = emailForm.email;

        //Changing...
        if (profileEmail != null) {
            showCurrentSection(profileEmail);
            hideInitSection();
            setMenuEditMode();

            // A pending address is shown below the current one, with its title and the
            // confirmation message.
            if (email != null) {
                showNewSection(email, true, true);
            } else {
                hideNewSection();
            }

            //Setting
        } else {
            hideCurrentSection();

            //No new email requested yet
            if (email == null) {
                setMenuSaveMode();
                showInitSection();
                hideNewSection();
            }

            //New email is awaiting confirmation
            else {
                setMenuEditMode();
                hideInitSection();
                showNewSection(email, false, true);
            }
        }
    }

    private void showInitSection() {
        emailInitFrame.setVisibility(View.VISIBLE);
    }

    private void hideInitSection() {
        emailInitFrame.setVisibility(View.GONE);
    }

    private void showCurrentSection(String text) {
        emailCurrentFrame.setVisibility(View.VISIBLE);
        emailCurrent.setText(text);
    }

    private void hideCurrentSection() {
        emailCurrentFrame.setVisibility(View.GONE);
        emailCurrent.setText("");
    }

    private void setMenuSaveMode() {
        if (menu != null) {
            menu.getItem(MENU_SAVE_ITEM_ID).setVisible(true);
            menu.getItem(MENU_EDIT_ITEM_ID).setVisible(false);
        }
    }

    private void setMenuEditMode() {
        if (menu != null) {
            menu.getItem(MENU_SAVE_ITEM_ID).setVisible(false);
            menu.getItem(MENU_EDIT_ITEM_ID).setVisible(true);
        }
    }

    /**
     * The field can be edited only when text is the empty string, so "" opens a blank input while
     * a pending address shows read-only. A null text keeps the old contents and makes the field
     * editable.
     */
    private void showNewSection(String text, boolean showTitle, boolean showMessage) {
        emailNewFrame.setVisibility(View.VISIBLE);
        if (text != null) {
            emailNew.setEnabled(text.equals(""));
            emailNew.setText(text);
        } else {
            emailNew.setEnabled(true);
        }
        emailNewTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        confirmMessage.setVisibility(showMessage ? View.VISIBLE : View.GONE);
    }

    private void hideNewSection() {
        emailNewFrame.setVisibility(View.GONE);
        // Clearing the text means the section opens blank next time.
        emailNew.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.change_email_cancel_new:
            onCancel();
            break;
        default:
            break;
        }
    }

    /**
     * With nothing pending, the button only closes the field the user was typing in. With a
     * pending address, the user must confirm before requestEmail is sent with true, and the answer
     * arrives at onServiceResult.
     */
    private void onCancel() {
        setMenuEditMode();
        if (emailForm.email == null) {
            hideNewSection();
        } else {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.email_cancel_message, emailForm.email))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkServiceHelper.getInstance(getActivity()).requestEmail(onServiceResult, true);
                        showWaitDialog();
                    }
                });
            dialogBuilder.create().show();
        }
    }

    /**
     * If reading throws, profile keeps its previous value.
     */
    private void fetchProfile() {
        try {
            DbProfileHelper db = new DbProfileHelper();
            profile = db.getProfile();
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        // Without a stored profile the screen shows as for a profile with no address yet.
        if (profile == null) {
            profile = new Profile();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_change_email, menu);
        // Kept so that setMenuSaveMode and setMenuEditMode can switch items later.
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_update:
            showWaitDialog();
            loadEmailData();
            return true;

        case R.id.menu_save:
            EmailForm email = new EmailForm();
            // Without a profile address the first-address field is read; otherwise the new-address
            // field is read. Only whitespace counts as empty, and the untrimmed text is what gets
            // sent.
            email.email = (profile.email == null ? emailInit : emailNew).getText().toString();
            if (email.email.trim().length() == 0) {
                showEmptyFieldMessage();
                return true;
            }
            NetworkServiceHelper.getInstance(getActivity()).requestOnNewEmail(onServiceResult, email);
            showWaitDialog();
            return true;

        case R.id.menu_edit:
            // With no pending address, edit opens a blank editable field without the confirmation
            // message and switches to save. With a pending address, it behaves like the cancel
            // button.
            if (emailForm.email == null) {
                showNewSection("", true, false);
                setMenuSaveMode();
            } else {
                onCancel();
            }
            return true;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showEmptyFieldMessage() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.req_fields_message);
            }
        });
    }

    /**
     * With a null handler, this runs on the sending thread, so view work goes through
     * runOnUiThread.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            Log.d(TAG, "onServiceResult");
            // The user may have left the screen before the answer came; there is nothing to show then.
            if (getActivity() == null) {
                return;
            }

            switch (resultCode) {
            case NetworkService.ACTION_REQUEST_PROFILE:
                Log.d(TAG, "ACTION_REQUEST_PROFILE");
                fetchProfile();

                // The extra_object value carries an ApiError for a profile answer and an EmailForm
                // for the email answers.
                ApiError error = (ApiError) resultData.getSerializable("extra_object");
                // Any error is forwarded as a message with what ERROR, and the email request is still
                // made.
                if (error != null) {
                    Message msg = Message.obtain();
                    msg.what = ERROR;
                    msg.obj = error.toString();
                    uiHandler.sendMessage(msg);
                }

                // The email request is made only after the profile has been read, so refreshState
                // sees both.
                NetworkServiceHelper.getInstance(getActivity()).requestEmail(onServiceResult, false);
                break;
            case NetworkService.ACTION_REQUEST_EMAIL:
                Log.d(TAG, "ACTION_REQUEST_EMAIL");
                emailForm = (EmailForm) resultData.getSerializable("extra_object");
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshState();
                        hideWaitDialog();
                    }
                });
                break;
            case NetworkService.ACTION_REQUEST_ON_NEW_EMAIL:
                Log.d(TAG, "ACTION_REQUEST_ON_NEW_EMAIL");
                emailForm = (EmailForm) resultData.getSerializable("extra_object");
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshState();
                        hideWaitDialog();

                        // The alert shows detail first, else error, else an error title with empty
                        // text.
                        if (emailForm.detail != null) {
                            UiUtils.showAlert(getActivity(), 0, emailForm.detail);
                        } else if (emailForm.error != null) {
                            UiUtils.showAlert(getActivity(), 0, emailForm.error);
                        } else {
                            UiUtils.showAlert(getActivity(), R.string.common_error_title, "");
                        }
                    }
                });
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void initHandler() {
    }

    @Override
    public void onStop() {
        // Every stop of the fragment calls onEdit, whether or not anything was saved.
        if (callback != null) {
            callback.onEdit();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dropped here so the fragment keeps no reference to the callback once destroyed.
        callback = null;
        super.onDestroy();
    }

    @Override
    public int getActionBarTitle() {
        return R.string.email;
    }
}
