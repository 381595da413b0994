/*
 * Signs in with a phone number built from a prefix chosen in a spinner plus typed digits, and
 * opens AdvertActivity on success, with a location extra when the response carries one. On start
 * it asks the network service for phone prefixes. When that result arrives, the list is read from
 * the local database and PREFIX_LIST_IS_READY is posted to uiHandler, which fills and enables the
 * spinner. Login errors and captchas follow the same store-then-post path through error and
 * uiHandler, and the captcha answer goes with the next attempt. While the activity is in the
 * foreground, an SMS broadcast can fill in the number and code.
 */
package com.dm.dmbook5.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbLocationHelper;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.Captcha;
import com.dm.dmbook5.model.PhonePrefix;
import com.dm.dmbook5.model.Session;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.PhonePrefixAdapter;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class LoginByPhoneActivity extends ThreadSaveActivity implements View.OnClickListener
{

    protected static final String TAG = LoginByPhoneActivity.class.toString();
    protected static final int LOGIN_ERROR = 1;
    private static final int SHOW_CAPTCHA = 2;

    /**
     * Posted by fetchPhonePrefixList once prefixList has been read, whether or not the read
     * succeeded.
     */
    private static final int PREFIX_LIST_IS_READY = 3;
    /**
     * Boolean intent extra; when it is true, onCreate shows the registration code message on
     * start.
     */
    public static final String ON_REGISTRATION_KEY = "ON_REGISTRATION_KEY";

    // layout members
    private Spinner prefixSpinner;
    private View captchaHolder;
    private ImageView captcha;
    private EditText captchaInput;
    private EditText dinInput;
    private EditText passInput;
    private Button login;
    private TextView recover;

    private final BitmapDownloader downloader = BitmapDownloader.getInstance();

    private ApiError error;

    /**
     * Written by fetchPhonePrefixList and read by fillPrefixes and requestLogin; it stays null
     * until a database read succeeds, and while it is null login clicks are ignored.
     */
    private ArrayList<PhonePrefix> prefixList;

    // service result listener
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            switch (resultCode) {
                case NetworkService.ACTION_REQUEST_LOGIN:
                    if (Utils.isResponseOk(resultData)) {
                        // The literal "null" default doubles as the no-location marker, so a
                        // missing extra, a non-String value caught as ClassCastException, and a
                        // server string "null" all open AdvertActivity without a location.
                        String location = "null";
                        try {
                            location = (String) resultData.getSerializable("location");
                        } catch (ClassCastException ignored) {}   // do nothing
                        if (location == null || location.equals("null")) {
                            openMainActivity();
                        } else {
                            openMainActivity(location);
                        }
                    } else {
                        handleError(resultData.getSerializable("extra_object"));
                    }
                    break;

                case NetworkService.ACTION_REQUEST_RECOVER:
                    int recoverResult = resultData.getInt("extra_result");
                    if (recoverResult == NetworkService.RESULT_OK) {
                        // open the url returned by the service
                        String url = resultData.getString("extra_object");
                        Utils.openUrl(LoginByPhoneActivity.this, url);
                    }
                    break;

                // Any outcome of the prefix request, success or failure, triggers a read of the
                // prefix table from the local database.
                case NetworkService.ACTION_REQUEST_PHONE_PREFIXES:
                    fetchPhonePrefixList();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so an SMS broadcast only fills the
     * fields while this screen is in the foreground.
     */
    private final BroadcastReceiver smsReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String code = intent.getExtras().getString("dm_sms_code");
            String login = intent.getExtras().getString("dm_sms_login");

            // Both extras must be present; a broadcast carrying only one of them changes nothing.
            if (login != null && code != null)
            {
                // drop the first character
                login = login.substring(1);
                // prepare ui for autocomplete
                passInput.setInputType(InputType.TYPE_NULL);
                // set data
                dinInput.setText(login);
                passInput.setText(code);
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_by_phone);

        prefixSpinner = (Spinner) findViewById(R.id.login_phone_prefix_spinner);
        // The spinner stays disabled until fillPrefixes has a non-empty list to show.
        prefixSpinner.setEnabled(false);

        captchaHolder = findViewById(R.id.captcha_holder);
        captchaHolder.setVisibility(View.GONE);
        captcha = (ImageView) findViewById(R.id.login_captcha);
        captchaInput = (EditText) findViewById(R.id.login_captcha_input);
        dinInput = (EditText) findViewById(R.id.login_din);
        passInput = (EditText) findViewById(R.id.login_pass);

        login = (Button) findViewById(R.id.login_enter);
        login.setOnClickListener(this);

        recover = (TextView) findViewById(R.id.login_recover_account);
        recover.setText(Html.fromHtml(getString(R.string.forget_underline)));
        recover.setOnClickListener(this);

        // The answer arrives as ACTION_REQUEST_PHONE_PREFIXES in onServiceResult, which loads the
        // prefixes and posts PREFIX_LIST_IS_READY.
        NetworkServiceHelper.getInstance(this).requestPhonePrefixes(onServiceResult);

        if (getIntent().getBooleanExtra(ON_REGISTRATION_KEY, false))
        {
            // Title resource 0 is passed, so the alert shows only the message.
            UiUtils.showAlert(this, 0, R.string.registaration_send_code_message);
        }
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");
        // This registerReceiver is matched by unregisterReceiver in onPause; unregistering a
        // receiver that is not registered throws IllegalArgumentException, so the two calls must
        // stay paired.
        registerReceiver(smsReciever, new IntentFilter("DM_SMS_RECEIVED_ACTION"));
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause");
        unregisterReceiver(smsReciever);
        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.login_enter:
                requestLogin();
                break;

            case R.id.login_recover_account:
                NetworkServiceHelper.getInstance(this).requestRecover(onServiceResult);
                break;

            default:
                break;
        }
    }

    private void requestLogin()
    {
        // Without a connection only an alert appears and the button is never disabled, so the user
        // can retry at once.
        if (!Utils.isConnectionAvailable(this))
        {
            UiUtils.showAlert(this, R.string.common_error_title, R.string.error_connection);
            return;
        }

        // Until the prefix list has loaded, the click does nothing and shows no message.
        if (prefixList != null)
        {
            login.setEnabled(false);

            Session session = new Session();

            // Spinner positions match prefixList indexes because fillPrefixes builds the adapter
            // from this same list in order.
            PhonePrefix selected = prefixList.get(prefixSpinner.getSelectedItemPosition());
            // The prefix id is joined in front of the typed digits, e.g. id 7 and "9001234567"
            // give "79001234567".
            session.phone = selected.id + dinInput.getText().toString();
            session.password = passInput.getText().toString();

            // A stored error with a captcha makes this attempt carry that captcha id and the text
            // now in the captcha field.
            if (error != null && error.captcha != null)
            {
                session.captcha = new Captcha();
                session.captcha.id = error.captcha.id;
                session.captcha.response = captchaInput.getText().toString();
            }

            NetworkServiceHelper.getInstance(this).requestLogin(onServiceResult, session);
        }
    }

    private void openMainActivity()
    {
        startActivity(new Intent(this, AdvertActivity.class));
        finish();
    }

    private void openMainActivity(String location)
    {
        Intent i = new Intent(this, AdvertActivity.class);
        // Hands the location string from the login response to AdvertActivity as the "location"
        // extra.
        i.putExtra("location", location);
        startActivity(i);
        finish();
    }

    @Override
    protected void initHandler()
    {
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg)
            {
                boolean result = true;

                if (!isPaused)
                {
                    switch (msg.what)
                    {
                        case LOGIN_ERROR:
                            login.setEnabled(true);
                            showError();
                            break;

                        case SHOW_CAPTCHA:
                            login.setEnabled(true);
                            showCaptcha();
                            break;

                        // Unlike the two error cases, this leaves the login button's enabled state
                        // as it is.
                        case PREFIX_LIST_IS_READY:
                            fillPrefixes();
                            break;

                        default:
                            result = false;
                            break;
                    }
                }
                else
                {
                    // While paused, messages go to keepUntilResume, and its return value is
                    // reported as the handled result.
                    result = keepUntilResume(msg);
                }
                return result;
            }
        });
    }

    /**
     * Fill spinner with prefixes.
     */
    private void fillPrefixes()
    {
        try
        {

            // If Utils.isEmpty reports the list empty, no adapter is set and the spinner stays
            // disabled.
            if (!Utils.isEmpty(prefixList))
            {
                String[] names = PhonePrefix.getNames(prefixList);
                PhonePrefixAdapter adapter = new PhonePrefixAdapter(this,
                                                                    android.R.layout.simple_spinner_dropdown_item,
                                                                    names);
                // The adapter gets both the display names from PhonePrefix.getNames, in list
                // order, and the full list.
                adapter.setPrefixList(prefixList);
                prefixSpinner.setAdapter(adapter);
                prefixSpinner.setEnabled(true);

                // preselect prefix 7 if it is in the list
                for (PhonePrefix prefix : prefixList)
                {
                    // Only the first prefix with id 7 is selected; if none matches, the spinner
                    // keeps the default selection it took from the adapter.
                    if (prefix.id == 7)
                    {
                        prefixSpinner.setSelection(prefixList.indexOf(prefix));
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Fetch phone prefix list from db
     *
     */
    private void fetchPhonePrefixList()
    {
        try
        {
            DbLocationHelper helper = new DbLocationHelper();
            // Runs on the thread that delivered the service result; on a database error,
            // prefixList keeps its previous value.
            prefixList = helper.getPhonePrefixList();
        }
        catch (Exception ex)
        {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        // Sent even after a failed read, so fillPrefixes always runs and decides from whatever
        // prefixList holds.
        uiHandler.sendEmptyMessage(PREFIX_LIST_IS_READY);
    }

    private void showCaptcha()
    {
        captchaHolder.setVisibility(View.VISIBLE);
        // The tag holds the captcha URL the view is waiting for; a bitmap that arrives for any
        // other URL is discarded by the check below.
        captcha.setTag(error.captcha.url);
        downloader.download(error.captcha.url, new BitmapDownloader.OnProcessedListener() {
            @Override
            public void onProcessed(String url, Bitmap bitmap)
            {
                // set bitmap only if tag matches
                if (url.equals(captcha.getTag()))
                {
                    captcha.setImageBitmap(bitmap);
                }
            }
        });
    }

    private void handleError(Serializable err)
    {
        error = (ApiError) err;
        Message msg = new Message();
        msg.what = LOGIN_ERROR;
        msg.obj = error;
        // LOGIN_ERROR is queued first, so the error dialog comes before the captcha holder is
        // shown and its image is loaded.
        uiHandler.sendEmptyMessage(LOGIN_ERROR);

        if (error.captcha != null)
        {
            uiHandler.sendEmptyMessage(SHOW_CAPTCHA);
        }
    }

    private void showError()
    {
        try
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(R.string.common_error_title);
            String message = "";
            // A captcha error shows its single errors text; other errors list each field error
            // value on its own line, in the map's iteration order.
            if (error.captcha != null)
            {
                message = error.errors;
            }
            else
            {

                for (Map.Entry<String, String> err : error.fieldErrors.entrySet())
                {
                    message += err.getValue() + "\n";
                }
            }
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {

                }
            });

            alertDialogBuilder.show();
        }
        catch (Exception ex)
        {
            // Dialog failures are only logged; the button was already re-enabled by the handler.
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

}
