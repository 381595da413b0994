/*
 * Shows the user's invite message, a QR code for an invite URL, and a button that shares invite
 * text through other apps. onCreateView requests the profile and either uses an invite URL stored
 * in default preferences or requests one. Service answers arrive in onServiceResult, which passes
 * the profile and the URL to uiHandler as messages; uiHandler then shows the description or draws
 * the QR code. Invite text is kept in default preferences: the send button shares it if present
 * and otherwise asks the service, whose answer stores the text and shares it. uiHandler must
 * already exist when onCreateView runs.
 */
package com.dm.dmbook5.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.qr.FormatSwitcher;
import com.dm.dmbook5.qr.QRCodeEncoder;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.google.zxing.WriterException;

public class InviteFragment extends ThreadSafeFragment implements Entitled,
        MenuUpdater, View.OnClickListener
{

// ------------------------------ FIELDS ------------------------------

    /**
     * Logger TAG
     */
    public static final String TAG = InviteFragment.class.toString();

    /**
     * Preference key for a stored invite URL; an empty value means none is stored.
     */
    private static String INVITE_URL_SETTING = InviteFragment.class.toString()
            + ".invite_url_setting";
    /**
     * Preference key for the invite text, written when the ACTION_REQUEST_INVITE answer arrives.
     */
    private static String INVITE_TEXT_SETTING = InviteFragment.class.toString()
            + ".invite_text_setting";

    /**
     * Message codes handled by uiHandler; they must differ from each other.
     */
    private static final int PROFILE_IS_READY = 2;
    private static final int INVITE_URL_IS_READY = 3;

    /**
     * Set in onCreateView, so sendInvite depends on the view having been created.
     */
    private SharedPreferences defaultSharedPreferences;
    private SharedPreferences.Editor preferenceEditor;

    /**
     * Stays null until fetchProfile succeeds.
     */
    private Profile profile;

    private TextView inviteMessage;

    private ImageView barCode;
    private ProgressBar indicator;
    private View ok;

// --------------------------- CONSTRUCTORS ---------------------------

    public InviteFragment()
    {
    }

// -------------------------- OTHER METHODS --------------------------

    @Override
    protected void initHandler()
    {
        // Returns true only for the two known codes; any other code while resumed gives false.
        this.uiHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // While paused, the message is kept and sent again on resume, so a QR code or
                // description arriving then is still shown.
                boolean res = false;
                if (isPaused)
                {
                    res = keepUntilResume(msg);
                }
                else
                {
                    switch (msg.what)
                    {
                        case PROFILE_IS_READY:
                            showPointsDescription();
                            res = true;
                            break;
                        case INVITE_URL_IS_READY:
                            generateQr((String) msg.obj);
                            res = true;
                            break;
                    }
                }
                return res;
            }
        });
    }

    /**
     * With a null handler this runs on the thread that sends the result, so profile and URL are
     * passed to uiHandler; the invite text case calls sendInvite directly.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null)
    {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            Log.d(TAG, "onServiceResult");
            switch (resultCode)
            {
                // profile has been loaded
                case NetworkService.ACTION_REQUEST_PROFILE:
                    fetchProfile();
                    break;

                // invite url has been received
                case NetworkService.ACTION_REQUEST_INVITE_URL:
                    Message msg = new Message();
                    msg.what = INVITE_URL_IS_READY;
                    // The URL may be null; generateQr then only logs.
                    msg.obj = resultData.getString("extra_object");
                    uiHandler.sendMessage(msg);
                    break;

                // invite text has been received
                case NetworkService.ACTION_REQUEST_INVITE:
                    // The user may have left the screen; there is nothing to share from then.
                    if (getActivity() == null)
                    {
                        break;
                    }
                    defaultSharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    preferenceEditor = defaultSharedPreferences.edit();
                    preferenceEditor.putString(INVITE_TEXT_SETTING,
                            resultData.getString("extra_object"));
                    // commit writes synchronously, so sendInvite reads the new text right after.
                    preferenceEditor.commit();
                    // false keeps an empty answer from starting another request, which would
                    // otherwise repeat without end.
                    sendInvite(false);
                    break;
            }
        }
    };

    @Override
    public int getActionBarTitle()
    {
        return R.string.menu_gift;
    }

    @Override
    public int getMenuItemTitleResId()
    {
        return R.string.menu_gift;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_invite, container, false);

        inviteMessage = (TextView) v.findViewById(R.id.invite_message);
        barCode = (ImageView) v.findViewById(R.id.invite_barcode);
        indicator = (ProgressBar) v
                .findViewById(R.id.invite_indicator_barcode);
        ok = v.findViewById(R.id.invite_send_button);
        ok.setOnClickListener(this);

        defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        final String url_setting = defaultSharedPreferences.getString(
                INVITE_URL_SETTING, "");

        // The answer arrives as ACTION_REQUEST_PROFILE and leads to fetchProfile.
        NetworkServiceHelper.getInstance(getActivity()).requestProfile(onServiceResult);

        // An empty string means no URL is stored, so one is requested from the service.
        if (url_setting.equals(""))
        {
            NetworkServiceHelper.getInstance(getActivity()).requestInviteUrl(onServiceResult);
        }
        else
        {
            // A stored URL goes through uiHandler like a fetched one. This means uiHandler must
            // already exist when the view is created, and it waits for resume if paused.
            Message msg = new Message();
            msg.what = INVITE_URL_IS_READY;
            msg.obj = url_setting;
            uiHandler.sendMessage(msg);
        }
        return v;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.invite_send_button:
                // true lets sendInvite ask the service when no text is stored yet.
                sendInvite(true);
                break;
        }
    }

    /**
     * Load user profile and show points
     */
    private void fetchProfile()
    {
        try
        {
            DbProfileHelper db = new DbProfileHelper();
            profile = db.getProfile();
        }
        catch (Exception e)
        {
            // On failure profile keeps its previous value, and the message below is still sent.
            Log.e(TAG, Log.getStackTraceString(e));
        }
        uiHandler.sendEmptyMessage(PROFILE_IS_READY);
    }

    /**
     * Generate QR code based on invite url
     */
    private void generateQr(String url)
    {
        if (url == null)
        {
            Log.e(TAG, "generateQr: url is NULL");
        }
        else
        {
            FormatSwitcher formatSwitcher = new FormatSwitcher();
            String format = formatSwitcher.getNext();
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(url, null,
                    "TEXT_TYPE", format, 250);
            try
            {
                Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                barCode.setImageBitmap(bitmap);
                // The progress bar is hidden only after a successful encode; after a
                // WriterException it stays visible and no code is shown.
                indicator.setVisibility(View.GONE);
            }
            catch (WriterException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show invite description
     */
    private void showPointsDescription()
    {
        // Either null leaves the message view as the layout sets it.
        if (profile != null && profile.country != null)
        {
            inviteMessage.setText(profile.country.inviteMessage);
        }
    }

    /**
     * Share text with other apps; if no text is stored yet and request is set,
     * ask the service for it
     */
    private void sendInvite(final Boolean request)
    {
        // A missing key and an empty stored text both count as no text.
        String text = defaultSharedPreferences.getString(INVITE_TEXT_SETTING, "");
        if (!text.equals(""))
        {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, text);
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_to_dinect));
            i.setType("text/plain");
            startActivity(i);
        }
        else if (request)
        {
            NetworkServiceHelper.getInstance(getActivity()).requestInvite(onServiceResult);
        }
    }
}
