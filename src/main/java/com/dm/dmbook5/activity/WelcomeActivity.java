/*
 * Entry screen shown while no session is stored. Its two buttons and two underlined labels lead to
 * RegistrationActivity, LoginByPhoneActivity or LoginActivity, or start a country-list request. On
 * creation and on every resume it asks DbHelper for the session and closes itself if one exists;
 * during creation it starts AdvertActivity first. The country-list path runs as follows:
 * requestLocale asks NetworkServiceHelper for the countries, onServiceResult calls fetchLocale,
 * fetchLocale reads the list into countryList from the local database and posts
 * COUNTRY_LIST_IS_READY, and uiHandler then opens the FAQ URL of the country matching the system
 * locale, unless the activity is paused.
 */
package com.dm.dmbook5.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.db.DbLocationHelper;
import com.dm.dmbook5.model.Country;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class WelcomeActivity extends ThreadSaveSherlockActivity implements View.OnClickListener {

    private static final String TAG = WelcomeActivity.class.toString();
    /**
     * Message code that fetchLocale sends once it has tried to read the country list. It is the
     * only what value uiHandler acts on.
     */
    private static final int COUNTRY_LIST_IS_READY = 1;
    private Button registration;
    private Button login;
    private TextView byPromo;
    private TextView howto;
    /**
     * Written by fetchLocale on whichever thread delivers the service result, and read by
     * ajustLocale through uiHandler. It stays null until a read succeeds.
     */
    private ArrayList<Country> countryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session check runs before super.onCreate. finish() does not return, so when a
        // session is present the rest of onCreate still inflates the layout and wires the views
        // before the activity closes.
        DbHelper db = new DbHelper(this);
        if (db != null && db.getSession() != null) {
            Intent i = new Intent(this, AdvertActivity.class);
            startActivity(i);
            finish();
        } else Utils.clearCache();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        registration = (Button) findViewById(R.id.prl_btn_reg);
        registration.setOnClickListener(this);
        login = (Button) findViewById(R.id.prl_btn_enter);
        login.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.welcome_title);
        // The font is loaded from the app's assets on each creation and is applied only to the
        // title.
        Typeface font = Typeface.createFromAsset(getAssets(), "futuris.ttf");
        title.setTypeface(font);
        howto = (TextView) findViewById(R.id.welcome_howto_label);
        // Html.fromHtml turns the markup in the string resource into styled text instead of
        // showing the tags literally.
        howto.setText(Html.fromHtml(getString(R.string.how_works_underline)));
        howto.setOnClickListener(this);
        byPromo = (TextView) findViewById(R.id.welcome_login_by_promo);
        byPromo.setText(Html.fromHtml(getString(R.string.have_promo_underline)));
        byPromo.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Checked again on every resume. If a session has been stored by the time the user comes
        // back to this screen, it closes instead of showing the entry buttons again.
        DbHelper db = new DbHelper(this);
        if (db.getSession() != null) {
            finish();
        }
        super.onResume();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.prl_btn_reg:
                Intent swapRegActiv = new Intent(this, RegistrationActivity.class);
                startActivity(swapRegActiv);
                break;
            case R.id.prl_btn_enter:
                Intent swap = new Intent(this, LoginByPhoneActivity.class);
                startActivity(swap);
                break;
            case R.id.welcome_login_by_promo:
                Intent l = new Intent(this, LoginActivity.class);
                startActivity(l);
                break;
            // Unlike the other cases, this one opens no screen directly. It starts the
            // country-list request and falls through to default, which only breaks.
            case R.id.welcome_howto_label:
                requestLocale();
            default:
                break;
        }
    }

    private void requestLocale() {
        // Asynchronous: the call returns at once, and the outcome arrives later through
        // onServiceResult.
        NetworkServiceHelper.getInstance(this).getCountries(onServiceResult);
    }

    /**
     * With a null Handler, onReceiveResult runs on whichever thread delivers the result, so UI
     * work is passed to uiHandler rather than done here. Only the country list result starts the
     * load; every other code is ignored.
     */
    private final ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case NetworkService.ACTION_GET_COUNTRY_LIST:
                    fetchLocale();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the countries from the local database rather than from resultData. A failed read is
     * only logged and the ready message is still sent, so ajustLocale then sees the previous
     * countryList, which is null before the first success.
     */
    private void fetchLocale() {
        try {
            DbLocationHelper db = new DbLocationHelper();
            countryList = db.getCountryList();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        uiHandler.sendEmptyMessage(COUNTRY_LIST_IS_READY);
    }

    protected void initHandler() {
        uiHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // isPaused and uiHandler belong to the base activity. Messages that arrive while
                // the activity is paused are consumed and dropped, so a result that lands after
                // the user has left never opens the URL.
                if (!isPaused) {
                    switch (msg.what) {
                        case COUNTRY_LIST_IS_READY:
                            ajustLocale();
                            return true;
                    }
                } else {
                    // activity is paused now
                    // do nothing
                    return true;
                }
                // Any other message code is reported as not handled.
                return false;
            }
        });
    }

    private void ajustLocale() {
        // Picks the entry that matches the system locale. When there is no match, nothing is
        // opened.
        Country country = Utils.findCountryWithSystemLocale(countryList);
        if (country != null) Utils.openUrl(this, country.faqUrl);
    }
}
