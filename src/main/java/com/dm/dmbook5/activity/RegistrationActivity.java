/*
 * Runs the sign-up screen: the user picks a phone prefix, types a phone number, chooses a city by
 * search or by location lookup, and accepts the legal terms. These inputs are collected in a
 * RegistrationForm that is kept across recreation. Every network request goes through
 * NetworkServiceHelper, and every reply comes back to the single onServiceResult receiver, which
 * dispatches on the action code. Submitting first sends a validation request. A captcha in the
 * reply opens CaptchaDialog, whose answer is resubmitted as a registration; phone activation
 * replies lead to the SMS and code dialogs, and a registration reply with a message opens
 * LoginByPhoneActivity. The registration button is disabled while validation is pending and
 * re-enabled when a request fails or a captcha is cancelled.
 */
package com.dm.dmbook5.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.db.DbLocationHelper;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.Captcha;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Country;
import com.dm.dmbook5.model.PhonePrefix;
import com.dm.dmbook5.model.RegistrationForm;
import com.dm.dmbook5.model.Session;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.PhonePrefixAdapter;
import com.dm.dmbook5.ui.dialogs.CaptchaDialog;
import com.dm.dmbook5.ui.dialogs.CodeInputDialog;
import com.dm.dmbook5.ui.dialogs.SmsWaitingDialog;
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

public class RegistrationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the form and onCreate reads it back.
     */
    private static final String BUNDLE_USER = "bundle_user";
    private static final String BUNDLE_COUNTRY_LIST = "bundle_country_list";
    private static final String BUNDLE_REGION_LIST = "bundle_region_list";
    private static final String BUNDLE_CITY_LIST = "bundle_city_list";

    private static final int REQUEST_CODE_FROM_GALLERY = 1;
    private static final int REQUEST_CODE_FROM_CAMERA = 2;

    protected static final String TAG = RegistrationActivity.class.getName();

    /**
     * Filled from the local database each time a country list reply arrives.
     */
    private ArrayList<Country> countryList;
    /**
     * Holds the prefixes in the same order as the spinner entries, so a spinner position indexes
     * this list directly.
     */
    private ArrayList<PhonePrefix> prefixList;
    private Uri selectedImageUri;
    private EditText searchCity;
    private Button registration;
    private TextView readLegals;
    private CheckBox legalBox;
    private Spinner phonePrefixSpinner;
    private EditText phoneInput;
    /**
     * Holds the most recent SMS waiting dialog; its positive listener reads this field to find the
     * screen the dialog is attached to.
     */
    private SmsWaitingDialog smsDialog;

    /**
     * Holds the form state sent with validation and registration. The checkbox listener, city
     * results and formToUser all write into it.
     */
    private RegistrationForm user;

    /**
     * Receives the reply to every service request started here. It is created with a null Handler,
     * so onReceiveResult runs on whichever thread calls send; view updates below are therefore
     * posted with runOnUiThread.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            Log.d(TAG, "onServiceResult");
            // Holds the service status code, read only by the phone activation case.
            final int serviceResult = resultData.getInt("extra_result");

            switch (resultCode) {
                case NetworkService.ACTION_GET_COUNTRY_LIST:
                    fillUpCountryList(resultData);
                    break;
                case NetworkService.ACTION_REQUEST_PHONE_PREFIXES:
                    fillUpPhonePrefix(resultData);
                    break;
                case NetworkService.ACTION_REGISTRATION:
                    Log.d(TAG, "on registration");
                    onRegistration(resultData);
                    break;
                case NetworkService.ACTION_CITY_SEARCH:
                    @SuppressWarnings("unchecked")
                    final ArrayList<City> data = (ArrayList<City>) resultData.getSerializable("extra_object");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The first returned city becomes the form's city. A null or empty
                            // list clears the placeholder text. In both cases the field is
                            // unlocked again after initAutoCityDetection disabled it.
                            if (data != null && data.size() != 0) {
                                user.cityId = data.get(0).id;
                                searchCity.setText(data.get(0).name);
                            } else {
                                searchCity.setText("");
                            }
                            searchCity.setEnabled(true);
                        }
                    });

                    break;
                case NetworkService.ACTION_PHONE_ACTIVATION:
                    // RESULT_OK leads to the SMS code step. Any other outcome is handled as a captcha
                    // request.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (serviceResult == NetworkService.RESULT_OK) {
                                showSmsCodeDialog();
                            } else {
                                showCaptcha(resultData);
                            }
                        }
                    });
                    break;
                case NetworkService.ACTION_VALIDATION:
                    // A validation reply that carries a captcha asks the user to solve one; any
                    // other validation reply is handled like a registration reply.
                    // session.apiError is read without a check, so the reply is expected to always
                    // carry an ApiError.
                    final Session session = (Session) resultData.getSerializable("extra_object");
                    if (session.apiError.captcha != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showCaptcha(resultData);
                            }
                        });
                    } else {
                        onRegistration(resultData);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        final View root = findViewById(R.id.registration_root);
        // Walks the whole view tree once, so a tap anywhere outside a text field closes the
        // keyboard.
        setupKeyboard(root);
        findViews();
        // Countries are fetched only on a fresh start. A recreated screen reuses prefixList when it
        // is still set, else fetches the prefixes again.
        if (savedInstanceState != null) {
            if (prefixList != null) {
                setPrefixAdapter();
                phonePrefixSpinner.setEnabled(true);
            } else {
                getPhonePrefixes();
            }
        } else {
            getPhonePrefixes();
            NetworkServiceHelper.getInstance(this).getCountries(onServiceResult);
        }

        // The form must exist before setupUi and initAutoCityDetection, because their listeners
        // and results write into it. A recreated screen goes on with the saved form and its city.
        user = savedInstanceState != null ? (RegistrationForm) savedInstanceState.getSerializable(BUNDLE_USER) : new RegistrationForm();
        setupUi();

        // A cityId of 0 means no city is chosen yet. Only then is location lookup tried, so a city
        // restored from a saved form is kept.
        if (user.cityId == 0) {
            initAutoCityDetection();
        }
    }

    /**
     * Recurses through every descendant of the view. Each non-EditText view, containers included,
     * gets a listener that returns false, so the touch still reaches the view's own handling after
     * the keyboard is hidden.
     */
    private void setupKeyboard(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    UiUtils.hideSoftKeyboard(RegistrationActivity.this);
                    return false;
                }

            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupKeyboard(innerView);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the spinner choice and phone text into the form before it is saved. The legal
        // flag and city are already written by their listeners.
        formToUser();

        outState.putSerializable(BUNDLE_USER, user);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Only the legal link, city field and registration button register
        // this class as a click listener, in findViews and setupUi.
        switch (v.getId()) {
            case R.id.registration_serach_city_edit:
                openCitySearch();
                break;
            case R.id.registration_read_legals:
                showLegals();
                break;
            case R.id.reg_button_registration:
                openRegistrationDialog();
                break;
            default:
                break;
        }
    }

    private void showLegals() {
        // Reads the stored country list from the local database and opens the legal URL of the
        // country matching the system locale. If there is no list or no match, nothing happens.
        final DbLocationHelper db = new DbLocationHelper();
        final ArrayList<Country> countryList = db.getCountryList();

        if (countryList != null) {
            final Country country = Utils.findCountryWithSystemLocale(countryList);
            if (country != null)
            Utils.openUrl(this, country.legalUrl);
        }
    }

    private void openRegistrationDialog() {
        // Checks run in this order: sync the form, then connectivity, then the legal checkbox,
        // then the form's own readiness. Only a fully ready form reaches the confirmation dialog.
        formToUser();
        if (Utils.isConnectionAvailable(this)) {
            if (!user.legal) {
                showLegalError();
            } else if (user.isReadyToRegister()) {
                // The title repeats the number for confirmation. For example, prefix id 7 with
                // input 9001234567 shows "+7 9001234567". Only the positive button continues to
                // validation.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.phone_confirm_) + "\n" + "+" + user.phonePrefix + " " + phoneInput.getText().toString())
                        .setMessage(R.string.phone_confirm_message)
                        .setNegativeButton(R.string.phone_confirm_negative, null)
                        .setPositiveButton(R.string.phone_confirm_positive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestValidation();
                            }
                        }).create();
                dialog.show();
            } else {
                showFillError();
            }
        } else {
            UiUtils.showAlert(this, R.string.common_error_title, R.string.error_connection);
        }
    }

    private void openCitySearch() {
        Intent intent = new Intent(this, CitySearchActivity.class);
        // Uses request code 0. onActivityResult does not check it, so any returned data is treated
        // as a city choice.
        startActivityForResult(intent, 0);
    }

    private void requestValidation() {
        NetworkServiceHelper.getInstance(this).requestValidation(onServiceResult, user);
        // Disables the button until a reply path re-enables it, so a second tap cannot send
        // another validation request meanwhile.
        registration.setEnabled(false);
    }

    private void formToUser() {
        if (phonePrefixSpinner.getSelectedItem() != null) {
            // Relies on prefixList matching the adapter order built in setPrefixAdapter. For
            // example, spinner position 3 reads prefixList.get(3), and an id of 7 is stored as
            // "7". When no item is selected, the previous prefix in the form is kept.
            final PhonePrefix prefix = prefixList.get(phonePrefixSpinner.getSelectedItemPosition());
            user.phonePrefix = String.valueOf(prefix.id);
        }
        user.phone = phoneInput.getText().toString();
    }

    private void getPhonePrefixes() {
        NetworkServiceHelper.getInstance(this).requestPhonePrefixes(onServiceResult);
        // The spinner stays locked until fillUpPhonePrefix has built its adapter.
        phonePrefixSpinner.setEnabled(false);
    }

    private void requestRegistration() {
        // Sends the form as it stands, including any captcha or SMS code set by the dialogs; the
        // reply returns as ACTION_REGISTRATION.
        NetworkServiceHelper.getInstance(this).requestRegistration(onServiceResult, user);
    }


    private void onRegistration(final Bundle resultData) {
        final Session session = (Session) resultData.getSerializable("extra_object");
        // A non-null message counts as success: the login screen opens with the
        // ON_REGISTRATION_KEY flag, and this screen finishes so Back does not return to it.
        // Otherwise the button is re-enabled and the API error detail is shown.
        if (session.message != null) {
            final Intent intent = new Intent(this, LoginByPhoneActivity.class);
            intent.putExtra("ON_REGISTRATION_KEY", true);
            startActivity(intent);
            finish();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    registration.setEnabled(true);
                    UiUtils.showAlert(RegistrationActivity.this, R.string.common_error_title, session.apiError.detail);
                }
            });
        }
    }

    private void fillUpCountryList(final Bundle resultData) {
        final DbLocationHelper db = new DbLocationHelper();
        // Ignores resultData and reads the list from the local database instead.
        countryList = db.getCountryList();
    }

    private void saveUserSession(Session user) {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.setSession(user);
    }

    private void openPostRegistration() {
        Intent intent = new Intent(this, PostRegistrationActivity.class);
        startActivity(intent);
        finish();
    }

    private void showRegistrationError() {
        runOnUiThread(new Runnable() {
            public void run() {
                registration.setEnabled(true);
                Toast.makeText(RegistrationActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFillError() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Re-enables the button so the user can correct the form and try again.
                registration.setEnabled(true);
                UiUtils.showAlert(RegistrationActivity.this,R.string.common_error_title, R.string.req_fields_message);
            }
        });
    }

    private void showLegalError() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Re-enables the button so the user can tick the checkbox and try again.
                registration.setEnabled(true);
                UiUtils.showAlert(RegistrationActivity.this,R.string.common_error_title, R.string.req_legal_message);
            }
        });
    }

    private void showRequiredFields(final ApiError error) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    registration.setEnabled(true);
                    final Resources res = getResources();
                    String message = res.getString(R.string.make_sure_req_fields) + "\n";
                    if (!Utils.isEmpty(error.fieldErrors)) {
                        for (Map.Entry<String, String> entry : error.fieldErrors.entrySet()) {
                            if (!entry.getKey().equals("code")) {
                                final int resId = RegistrationForm.getFieldNameResource(entry.getKey());
                                message += res.getString(resId) + "\n";
                            }
                        }
                    }
                    UiUtils.showAlert(RegistrationActivity.this,R.string.common_error_title, message );
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }

            }
        });
    }

    /**
     * Retained dialogs survive configuration changes, so their listeners act on the screen the
     * dialog is attached to now. The waiting dialog's positive button opens an empty code input,
     * and the entered code is sent with the registration request.
     */
    private void showSmsCodeDialog() {
        final FragmentManager fm = getSupportFragmentManager();

        smsDialog = new SmsWaitingDialog();
        smsDialog.setRetainInstance(true);
        smsDialog.setOnPositiveButtonClickListener(new SmsWaitingDialog.OnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClicked() {
                // Reads the activity through the dialog, not the enclosing instance. A retained
                // dialog may now sit on a recreated screen.
                final RegistrationActivity screen = (RegistrationActivity) smsDialog.getActivity();
                final CodeInputDialog dialog = new CodeInputDialog();
                dialog.setRetainInstance(true);
                dialog.setCode("");
                dialog.setOnPositiveButtonClickListener(new CodeInputDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onPositiveButtonClicked(String code) {
                        final RegistrationActivity current = (RegistrationActivity) dialog.getActivity();
                        // The typed code goes into that screen's form, and the registration reply
                        // comes back to that screen's receiver.
                        current.user.code = code;
                        NetworkServiceHelper.getInstance(current).requestRegistration(current.onServiceResult, current.user);
                    }
                });
                dialog.show(screen.getSupportFragmentManager(), CodeInputDialog.TAG);
            }
        });
        smsDialog.show(fm, SmsWaitingDialog.TAG);
    }

    /**
     * The local Session named user hides the form field; the listeners reach the form of the
     * screen the dialog is attached to. The typed answer is stored on the captcha and the form is
     * resubmitted. Cancelling only re-enables the button.
     */
    private void showCaptcha(Bundle resultData) {
        // Reads the captcha from the reply's ApiError. The same Captcha object is passed to the
        // dialog and later filled with the typed answer.
        final Session user = (Session) resultData.getSerializable("extra_object");
        final Captcha captcha = user.apiError.captcha;

        final FragmentManager fm = getSupportFragmentManager();
        final CaptchaDialog captchaDialog = new CaptchaDialog();
        captchaDialog.setRetainInstance(true);
        captchaDialog.setCaptcha(captcha);
        captchaDialog.setOnPositiveButtonClickListener(new CaptchaDialog.OnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClicked(String response) {
                captcha.response = response;
                final RegistrationActivity current = (RegistrationActivity) captchaDialog.getActivity();
                // Attaches the answered captcha to the form of the screen the dialog now belongs
                // to, then sends the registration.
                current.user.captcha = captcha;
                current.requestRegistration();
            }
        });
        captchaDialog.setOnNegativeButtonClickListener(new CaptchaDialog.OnNegativeButtonClickListener() {
            @Override
            public void onNegativeButtonClicked() {
                ((RegistrationActivity) captchaDialog.getActivity()).registration.setEnabled(true);
            }
        });
        captchaDialog.show(fm, CaptchaDialog.TAG);
    }

    private boolean isValidForm(ApiError error) {
        if (error != null && error.fieldErrors != null && error.fieldErrors.size() == 1) {
            return error.fieldErrors.containsKey("code");
        }
        return false;
    }

    private void fillUpPhonePrefix(final Bundle resultData) {
        final DbLocationHelper db = new DbLocationHelper();
        // This method is called on the receiver's thread, so only the view work below is posted to
        // the UI thread. A null list leaves the spinner locked.
        prefixList = db.getPhonePrefixList();

        if (prefixList != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPrefixAdapter();
                    phonePrefixSpinner.setEnabled(true);

                    // Preselects the prefix whose id is 7. If none matches, the spinner keeps its
                    // first entry.
                    for (PhonePrefix prefix : prefixList) {
                        if (prefix.id == 7) {
                            int position = prefixList.indexOf(prefix);
                            phonePrefixSpinner.setSelection(position);
                            break;
                        }
                    }
                }
            });
        }
    }

    private void setPrefixAdapter() {
        // Builds the display names from prefixList in the same order and also hands the list to
        // the adapter, which keeps spinner positions aligned with formToUser's lookup.
        final String[] prefixesAsArray = PhonePrefix.getNames(prefixList);

        PhonePrefixAdapter adapter = new PhonePrefixAdapter(this, android.R.layout.simple_spinner_dropdown_item, prefixesAsArray);
        adapter.setPrefixList(prefixList);
        phonePrefixSpinner.setAdapter(adapter);
    }

    private void findViews() {
        // Must run before setupUi and getPhonePrefixes, which use these views. The legal text is
        // HTML-formatted through Html.fromHtml.
        readLegals = (TextView) findViewById(R.id.registration_read_legals);
        readLegals.setText(Html.fromHtml(getResources().getString(R.string.read_legals)));
        readLegals.setOnClickListener(this);
        phonePrefixSpinner = (Spinner) findViewById(R.id.reg_phone_prefix_spinner);
        phoneInput = (EditText) findViewById(R.id.reg_phone_input);
        registration = (Button) findViewById(R.id.reg_button_registration);
        searchCity = (EditText) findViewById(R.id.registration_serach_city_edit);
        legalBox = (CheckBox) findViewById(R.id.reg_legal_checkbox);
    }

    private void setupUi() {
        registration.setOnClickListener(this);
        searchCity.setOnClickListener(this);
        legalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Keeps the form's legal flag in step with the checkbox. openRegistrationDialog
                // checks this flag, not the checkbox itself.
                user.legal = isChecked;
            }
        });
        // Prefills the phone field from the device through Utils.getPhoneNumber.
        phoneInput.setText(Utils.getPhoneNumber(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // A result without an "id" extra sets cityId to 0, which counts as no city chosen.
            user.cityId = data.getIntExtra("id", 0);
            searchCity.setText(data.getStringExtra("name"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With a known location, the city field shows a placeholder and stays locked until the city
     * search result arrives. Without a location it stays editable.
     */
    private void initAutoCityDetection() {
        Location l = LocationHelper.getCurrentLocation(this);
        if (l != null) {
            searchCity.setText(R.string.city_auto_detection);
            searchCity.setEnabled(false);
            // Coordinates are narrowed to float for the request. The reply returns as
            // ACTION_CITY_SEARCH.
            NetworkServiceHelper.getInstance(this)
                    .requestCitySearch(onServiceResult, (float) l.getLatitude(), (float) l.getLongitude());
        }
    }


}
