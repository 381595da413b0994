/*
 * Shows a how-to title, a text and a video preview for the country that matches the system locale.
 * onCreateView hides the preview and both buttons and asks the network helper for the country
 * list. The service answer reads the list from the local database and posts a message to
 * uiHandler, which picks the country, fills in the texts and loads a thumbnail. A loaded thumbnail
 * shows the preview and play button; a failed load shows the link button instead. Each of the
 * three views opens the chosen country's video URL.
 */
package com.dm.dmbook5.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbLocationHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.model.Country;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class HowtoFragment extends ThreadSafeFragment implements View.OnClickListener, Entitled, MenuUpdater {

    /**
     * Logger TAG
     */
    public static final String TAG = HowtoFragment.class.toString();

    /**
     * Message code posted to uiHandler once the country list has been read, or its read has
     * failed.
     */
    private static final int COUNTRY_LIST_IS_READY = 1;


    private final BitmapDownloader downloader = BitmapDownloader.getInstance();

    /**
     * Views
     */
    private ImageView video;
    private View openUrl;
    private TextView title;
    private TextView text;
    private View play;

    private ArrayList<Country> countryList;
    /**
     * Chosen in showHowto; while it is null, openVideo does nothing.
     */
    Country country;

    public HowtoFragment() {
    }

    /**
     * With a null handler, onReceiveResult runs on whatever thread sends the result, so view
     * changes are routed through uiHandler.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "onServiceResult");
            switch (resultCode) {
                // countries have been loaded
                case NetworkService.ACTION_GET_COUNTRY_LIST:
                    fetchLocale();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_howto, container, false);

        title = (TextView) v.findViewById(R.id.how_to_title);
        text = (TextView) v.findViewById(R.id.how_to_text);
        video = (ImageView) v.findViewById(R.id.how_to_preview);
        video.setOnClickListener(this);
        // The preview and play views start invisible and the link button starts gone; showHowto
        // decides which of them appear.
        video.setVisibility(View.INVISIBLE);
        play = v.findViewById(R.id.how_to_play);
        play.setVisibility(View.INVISIBLE);
        play.setOnClickListener(this);
        openUrl = v.findViewById(R.id.how_to_button);
        openUrl.setOnClickListener(this);
        openUrl.setVisibility(View.GONE);

        // The answer arrives in onServiceResult as ACTION_GET_COUNTRY_LIST.
        NetworkServiceHelper.getInstance(getActivity()).getCountries(onServiceResult);

        return v;
    }

    /**
     * Request Locale info
     */
    private void fetchLocale() {
        // get locale
        try {
            DbLocationHelper db = new DbLocationHelper();
            countryList = db.getCountryList();
        } catch (Exception e) {
            // On failure countryList keeps its previous value (null on the first load), and the
            // message below is still sent.
            Log.e(TAG, Log.getStackTraceString(e));
        }
        this.uiHandler.sendEmptyMessage(COUNTRY_LIST_IS_READY);
    }

    @Override
    protected void initHandler() {
        this.uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A list arriving while paused is kept and shown on resume.
                if (!isPaused) {
                    switch (msg.what) {
                        case COUNTRY_LIST_IS_READY:
                            showHowto();
                            return true;
                    }
                    return false;
                }
                return keepUntilResume(msg);
            }
        });
    }

    /**
     * Show appropriate description and video url
     */
    private void showHowto() {
        // If no country is found, the texts are left unchanged and all three video views stay
        // hidden.
        country = Utils.findCountryWithSystemLocale(countryList);
        if (country != null) {
            title.setText(country.howtoMessageTitle);
            text.setText(country.howtoMessageText);

            // video preview

            String videoPreviewUrl = getVideoPreviewUrl(country.videoUrl);
            // The callback switches between showing the preview with the play button and showing
            // only the link button, depending on whether a bitmap came back.
            Utils.loadBitmapForced(videoPreviewUrl, video, null, new BitmapDownloader.OnProcessedListener() {
                @Override
                public void onProcessed(String url, Bitmap result) {
                    if (result != null) {
                        video.setImageBitmap(result);
                        video.setVisibility(View.VISIBLE);
                        play.setVisibility(View.VISIBLE);
                        openUrl.setVisibility(View.GONE);
                    } else {
                        // result is null here, so this clears the image.
                        video.setImageBitmap(result);
                        video.setVisibility(View.GONE);
                        play.setVisibility(View.GONE);
                        openUrl.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private String getVideoPreviewUrl(String videoUrl) {
        String videoId = videoUrl.replaceFirst("http://www.youtube.com/v/", "");
        String preview = "https://img.youtube.com/vi/" + videoId + "/mqdefault.jpg";
        return preview;
    }

    @Override
    public void onClick(View v) {
        // All three views lead to the same action, so the user can open the video from the
        // preview, the play icon or the fallback button.
        switch (v.getId()) {
            case R.id.how_to_preview:
            case R.id.how_to_button:
            case R.id.how_to_play:
                openVideo();
                break;
        }
    }

    private void openVideo() {
        if (country != null) {
            Utils.openUrl(getActivity(), country.videoUrl);
        }
    }

    @Override
    public int getActionBarTitle() {
        return R.string.how_works;
    }

    @Override
    public int getMenuItemTitleResId() {
        return R.string.how_works;
    }
}
