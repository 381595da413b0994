/*
 * Shows the user's card screen: name, photo, card number, a barcode drawn from the card value and
 * a count of offers. onCreateView may clear cached offers when the chosen city changed, then
 * starts several network requests that all report to onServiceResult. That receiver reads the
 * local databases and posts messages to uiHandler, whose callback fills the views. A profile
 * result requests the card, and handling PROFILE_IS_READY requests the offer list, so card and
 * offer count always follow the profile. Invite URL and text results are only saved to default
 * shared preferences.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.fragment.interfaces.CustomCardListener;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.OfferListener;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.Card;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.qr.FormatSwitcher;
import com.dm.dmbook5.qr.QRCodeEncoder;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;
import com.google.zxing.WriterException;

import java.util.ArrayList;

public class CardFragment extends ThreadSafeFragment implements View.OnClickListener, Entitled, MenuUpdater {
	public static final String TAG = CardFragment.class.toString();
    /**
     * Set after the first error alert, so later errors for this fragment instance show no further
     * dialog.
     */
    boolean alertShown;
    public static final String USER_PHOTO = "user_photo";

    /**
     * Values of Message.what that the fetch methods post to uiHandler; the callback below switches
     * on them.
     */
    private static final int PROFILE_IS_READY = 1;
    private static final int CARD_IS_READY = 2;
    private static final int OFFER_LIST_IS_READY = 3;

    private Profile profile;
	private Card card;
	private ImageView userPhoto;
	private ImageView barcode;
    private LinearLayout userDataFrame;
	private TextView name;
	private TextView lastname;
	private TextView din;
	private TextView offerCounter;
	private TextView expirationMessage;
	
	private ProgressBar userPhotoIndicator;
	private ProgressBar barcodeIndicator;
	private View offers;
	private RelativeLayout myCards;

    private FrameLayout photoHolder;
	
	private View indicator1View;
	private View indicator2View;	
	private View indicator3View;

	private View content;
	private final BitmapDownloader downloader = BitmapDownloader.getInstance();
	private FormatSwitcher formatSwitcher;
	private ImageView barcode_ean128;


    @Override
    protected void initHandler() {
        // Each case returns true so the Handler treats the message as consumed; unknown codes
        // return false.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean handled = false;
                switch (msg.what) {
                    case ERROR:
                        showError((String) msg.obj);
                        handled = true;
                        break;
                    case PROFILE_IS_READY:
                        showProfileInfo();
                        // The offer list is requested only after profile data is on screen, so the
                        // offer count arrives after the name and photo.
                        NetworkServiceHelper.getInstance(getActivity()).requestOfferList(onServiceResult);
                        handled = true;
                        break;
                    case CARD_IS_READY:
                        showCardInfo();
                        handled = true;
                        break;
                    case OFFER_LIST_IS_READY:
                        showOfferCounter(msg.arg1);
                        handled = true;
                        break;
                    default:

                }
                return handled;
            }
        });
    }

    private void showError(String message) {
        if (!alertShown && message != null && message.length() > 0) {
            UiUtils.showAlert(getActivity(), R.string.common_error_title, message);
            alertShown = true;
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up once here and kept in fields; the later show methods use these
		// references.
		View root = inflater.inflate(R.layout.fragment_card, container, false);
		
		content = root.findViewById(R.id.fragment_card_content);
        content.setVisibility(View.VISIBLE);
        indicator1View = root.findViewById(R.id.indicator1View);
        indicator2View = root.findViewById(R.id.indicator2View);
        indicator3View= root.findViewById(R.id.indicator3View);
        // All three dots start disabled; the first generateNextQr call then falls into the last
        // branch of changeIndicator and lights the first dot.
        indicator3View.setEnabled(false);
        indicator2View.setEnabled(false);
        indicator1View.setEnabled(false);

		expirationMessage = (TextView)root.findViewById(R.id.card_expiration_msg);		
		name = (TextView)root.findViewById(R.id.card_name);
		lastname = (TextView)root.findViewById(R.id.card_lastname);
		din = (TextView)root.findViewById(R.id.card_din);
		offerCounter = (TextView)root.findViewById(R.id.card_offer_counter);
		userPhoto = (ImageView)root.findViewById(R.id.card_user_photo);
		barcode = (ImageView)root.findViewById(R.id.card_barcode);
        barcode_ean128 = (ImageView)root.findViewById(R.id.barcod_ean128);
        barcode.setOnClickListener(this);
		
		userPhotoIndicator = (ProgressBar)root.findViewById(R.id.card_indicator_photo);
		barcodeIndicator = (ProgressBar)root.findViewById(R.id.card_indicator_barcode);
		offers = root.findViewById(R.id.card_offers_button);
		offers.setOnClickListener(this);
		myCards = (RelativeLayout)root.findViewById(R.id.card_other);
		myCards.setOnClickListener(this);

        photoHolder = (FrameLayout)  root.findViewById(R.id.card_user_photo_holder);
        userDataFrame = (LinearLayout) root.findViewById(R.id.v);

        photoHolder.setOnClickListener(this);
        userDataFrame.setOnClickListener(this);

        formatSwitcher = new FormatSwitcher();

        // Drop cached offers when the selected city differs from the one they were loaded for
        City city = LocationHelper.getFilterCity(getActivity());
        Integer tempCityId = LocationHelper.getTempCityId(getActivity());
        DbOffersHelper dbOffer = new DbOffersHelper();
        // With either value missing, the profile city decides, but only when no filter city is set
        // and the profile has a city.
        if (tempCityId == null || city == null) {
            DbProfileHelper db = new DbProfileHelper();
            profile = db.getProfile();
            if (city == null &&
                    profile != null && profile.city != null &&
                    (tempCityId == null || tempCityId != profile.city.id)) {
                dbOffer.clearOfferList();
                LocationHelper.setTempCityId(profile.city.id, getActivity());
            }
        } else {
            if (tempCityId != city.id) {
                dbOffer.clearOfferList();
                LocationHelper.setTempCityId(city.id, getActivity());
            }
        }

		// The profile request comes first; its result requests the card, so card and barcode
		// appear only after it.
		NetworkServiceHelper.getInstance(getActivity()).requestProfile(onServiceResult);

        NetworkServiceHelper.getInstance(getActivity()).requestInviteUrl(onServiceResult);
        NetworkServiceHelper.getInstance(getActivity()).requestInvite(onServiceResult);
        // Favorite merchants and custom cards are requested here, but only the merchant result has
        // a case in onServiceResult.
        NetworkServiceHelper.getInstance(getActivity()).requestFavoriteMerchantList(onServiceResult);
        NetworkServiceHelper.getInstance(getActivity()).requestCustomCardList(onServiceResult);
		
		userPhotoIndicator.setVisibility(View.GONE);
		
		return root;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Listeners are captured only if the activity implements them; otherwise the cards and
		// offers buttons do nothing.
		if (activity instanceof OfferListener) {
			offerListener = (OfferListener)activity;
		}
		
		if (activity instanceof CustomCardListener) {
			customCardListener = (CustomCardListener)activity;
		}
		
		super.onAttach(activity);
	}
	
	@Override
	public void onClick(View v) {
		
		// The cards and offers buttons act here first; the code below still runs for every click.
		switch (v.getId()) {
		case R.id.card_other:
			openMyCards();
			break;
		case R.id.card_offers_button:
			openOffers();
		}

        // When the switcher currently reports CODE_128, any click, including the cards and offers
        // buttons, advances to the next barcode format.
        if (formatSwitcher.code128()) {
            generateNextQr();
        } else {
            switch (v.getId()) {
                case R.id.card_user_photo_holder:
                case R.id.v:
                    if (formatSwitcher.code128()) {
                        generateNextQr();
                    } else {
                        // Tapping the photo or name area opens the profile screen through
                        // MainActivity, which the cast requires the host to be.
                        ProfileFragment profileFragment = new ProfileFragment();
                        ((MainActivity) getActivity()).addContentFragment(profileFragment, false, "ProfileFragment");
                    }
                    break;
                case R.id.card_barcode:
                    generateNextQr();
                    break;
            }
        }
	}
	
	private void generateNextQr() {
		// Requested size in pixels passed to the encoder for every format.
		int smallerDimension = 250;
		// With no card loaded yet there is nothing to encode, so taps on the barcode before
		// CARD_IS_READY have no effect.
		if (card != null) {
			if (formatSwitcher == null) {
				formatSwitcher = new FormatSwitcher();
			}
			// getNext advances the switcher, so each call shows a different format in its order.
			String format = formatSwitcher.getNext();
			QRCodeEncoder qrCodeEncoder = null;
			
			// CODE_128 uses the constructor with the extra true argument; other formats use the
			// shorter one.
			if (format.equals("CODE_128")) {
				qrCodeEncoder = new QRCodeEncoder(card.value, null,
						"TEXT_TYPE", format, smallerDimension, true);				
			} else {
				qrCodeEncoder = new QRCodeEncoder(card.value, null,
						"TEXT_TYPE", format, smallerDimension);
			}
			
            Bitmap bitmap;
			try {
				bitmap = qrCodeEncoder.encodeAsBitmap();
			    if (format.equals("CODE_128")) {
			    	Matrix matrix = new Matrix();
			    	// The CODE_128 image is turned 90 degrees and drawn in its own view with a
			    	// white background.
			    	matrix.postRotate(90);
			    	
			    	barcode_ean128.setBackgroundColor(Color.WHITE);

			    	barcode_ean128.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
			    } else {
			    	// For other formats the rotated view is emptied and made transparent so only
			    	// the main barcode view shows.
			    	barcode_ean128.setImageBitmap(null);
			    	barcode_ean128.setBackgroundColor(Color.TRANSPARENT);
			    	
					barcode.setImageBitmap(bitmap);
			    }
				barcodeIndicator.setVisibility(View.GONE);
				// Only a successful encode moves the dot indicator; an encoding error hides the
				// spinner and leaves the dots as they were.
				changeIndicator();			
			} catch (WriterException e) {
				e.printStackTrace();
				barcodeIndicator.setVisibility(View.GONE);
			}
		}
	}
	
	private void changeIndicator() {
		// Moves the single lit dot forward: first to second, second to third, third back to first.
		// If all or none are enabled, it resets to the first dot.
		if (indicator1View.isEnabled() &&
			indicator2View.isEnabled() &&
			indicator3View.isEnabled()		)
		{
			indicator1View.setEnabled(true);
			indicator2View.setEnabled(false);	
			indicator3View.setEnabled(false);
		} else if (indicator1View.isEnabled())
			{
				indicator1View.setEnabled(false);
				indicator2View.setEnabled(true);	
				indicator3View.setEnabled(false);
			} else if (indicator2View.isEnabled())
			{
				indicator1View.setEnabled(false);
				indicator2View.setEnabled(false);	
				indicator3View.setEnabled(true);
			} else if (indicator3View.isEnabled())
				{
					indicator1View.setEnabled(true);
					indicator2View.setEnabled(false);	
					indicator3View.setEnabled(false);
				} else {
					indicator1View.setEnabled(true);
					indicator2View.setEnabled(false);	
					indicator3View.setEnabled(false);
				}
	}
	
	private void openMyCards() {
		if (customCardListener != null) {
			customCardListener.showCustomCardList();
		}		
	}
	
	private OfferListener offerListener;
	
	private void openOffers() {
		if (offerListener != null) {
			offerListener.showOfferList();
		}
	}
	
	private CustomCardListener customCardListener;
	
    /**
     * Runs on the thread that delivers the service result, so it only reads data and posts
     * PROFILE_IS_READY for the view work.
     */
    private void fetchProfile() {
        try {
            DbProfileHelper db = new DbProfileHelper();
            profile = db.getProfile();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
	    // Must follow the profile read, because the default city is taken from profile.city.
	    setDefaultFilterCity();
        uiHandler.sendEmptyMessage(PROFILE_IS_READY);
    }

    private ArrayList<Merchant> merchantList;
    /**
     * Starts loading each favorite merchant's banner at both sizes so they are ready before any
     * merchant screen needs them.
     */
    private void fetchFavoriteMerchantListBackground(){
        try
        {
            DbMerchantHelper db = new DbMerchantHelper();
            merchantList = db.getMerchantsFavorite();
        }
        catch (Exception ex)
        {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        if(merchantList != null) {
            for (Merchant merchant : merchantList) {
                // Merchants without a banner map are skipped; a missing size key passes null to
                // the loader.
                if(merchant.bannerList != null)
                {
                    String urlHQ = merchant.bannerList.get("480x140");
                    String urlLQ = merchant.bannerList.get("128x37");
                    Utils.loadBitmapBackground(urlHQ,null);
                    Utils.loadBitmapBackground(urlLQ,null);
                }
            }
        }
    }

    /**
     * Sets the filter city from the profile only when none is set yet, so a city the user already
     * chose is kept.
     */
    private void setDefaultFilterCity(){
        City filter = LocationHelper.getFilterCity(getActivity());
        City city = null;
        if (profile != null) {
            city = profile.city;
        }
        if (filter == null && city != null) {
            LocationHelper.setFilterCIty(city, getActivity());
        }
    }

    private void fetchOfferList() {
        try {
            DbOffersHelper db = new DbOffersHelper();
            ArrayList<Offer> offerList = db.getOfferList();
            // A null list posts nothing, so the counter keeps its last text; an empty list shows
            // 0.
            if (offerList != null) {
                Message msg = new Message();
                msg.arg1 = offerList.size();
                msg.what = OFFER_LIST_IS_READY;
                // The count travels in arg1, which showOfferCounter receives from the handler.
                uiHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void fetchCard() {
        try {
            DbHelper db = new DbHelper(getActivity());
            card = db.getCard();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // CARD_IS_READY is posted even when no card was read; showCardInfo then only hides the
        // barcode spinner.
        uiHandler.sendEmptyMessage(CARD_IS_READY);
    }

    /**
     * Built with a null Handler, so onReceiveResult runs on the thread that sends the result; UI
     * changes go through uiHandler or runOnUiThread.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "onServiceResult");
            // A screen left before the result arrives has no activity for the steps below.
            if (getActivity() == null) {
                return;
            }
            switch (resultCode) {
                case NetworkService.ACTION_REQUEST_PROFILE:
                    // The cached profile is shown even when the service reports an error, and the
                    // error alert is posted after it.
                    fetchProfile();
                    ApiError error = (ApiError) resultData.getSerializable("extra_object");
                    if (error != null) {
                        Message msg = Message.obtain();
                        msg.what = ERROR;
                        msg.obj = error.toString();
                        uiHandler.sendMessage(msg);
                    }
                    // The card is requested after each profile result, error or not.
                    NetworkServiceHelper.getInstance(getActivity()).requestCard(onServiceResult);
                    break;
                case NetworkService.ACTION_REQUEST_OFFER_LIST:
                    fetchOfferList();
                    break;
                case NetworkService.ACTION_REQUEST_MERCHANT_LIST:
                    fetchFavoriteMerchantListBackground();
                    break;
                case NetworkService.ACTION_REQUEST_CARD:
                    // A locked result hands the message to MainActivity.lock on the UI thread and
                    // skips loading the card.
                    if (resultData.getInt("extra_result") == NetworkService.RESULT_LOCED) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity ma = (MainActivity) getActivity();
                                ma.lock(resultData.getString("EXTRA_MESSAGE"));
                            }
                        });
                    } else {
                        fetchCard();
                    }
                    break;
                case NetworkService.ACTION_REQUEST_INVITE_URL:
                    if (resultData != null && resultData.getString("extra_object") != null) {
                        // commit writes the invite URL synchronously before the receiver returns.
                        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        preferenceEditor = defaultSharedPreferences.edit();
                        preferenceEditor.putString(INVITE_URL_SETTING, resultData.getString("extra_object"));
                        preferenceEditor.commit();
                    }
                    break;
                case NetworkService.ACTION_REQUEST_INVITE:
                    // The invite text is stored the same way as the URL, under its own key; a
                    // missing value leaves the stored text unchanged.
                    if (resultData != null && resultData.getString("extra_object") != null) {
                        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        preferenceEditor = defaultSharedPreferences.edit();
                        preferenceEditor.putString(INVITE_TEXT_SETTING, resultData.getString("extra_object"));
                        preferenceEditor.commit();
                    }
                    break;
            }
        }
    };

    private SharedPreferences defaultSharedPreferences;
    private SharedPreferences.Editor preferenceEditor;
    /**
     * Both keys are built from InviteFragment's class name plus a suffix.
     */
    private static String INVITE_URL_SETTING = InviteFragment.class.toString() + ".invite_url_setting";
    private static String INVITE_TEXT_SETTING = InviteFragment.class.toString() + ".invite_text_setting";

	
	private void showOfferCounter(int count) {
		try{
		offerCounter.setText(String.valueOf(count));			
		}catch(Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	private void showCardInfo() {
		try{
		if (card != null) {			
			// The card number is shown before the barcode is encoded from card.value.
			din.setText(String.valueOf(card.din));
			generateNextQr();
		} else {
			barcodeIndicator.setVisibility(View.GONE);
			}
		}catch(Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	private void showProfileInfo() {
		try{
		if (profile != null) {
			name.setText(profile.firstName);							
			// The anonymous label appears only when both names are null; a null last name with a
			// first name present is set as is.
			lastname.setText(((profile.lastName == null) && (profile.firstName == null)) ? getString(R.string.anonymous) : profile.lastName);
			// The tag holds the URL this request is for; the download callback checks it so an
			// older download does not replace a newer photo.
			userPhoto.setTag(profile.photoUrlLarge);
			
			// A photo cached under the hashed USER_PHOTO key is shown at once, watermarked for a
			// default avatar, while the download runs.
			Bitmap bm = Utils.loadBitmap(Utils.toHash(USER_PHOTO));
			if (bm != null && profile.getDefaultAvatar()) {
				userPhoto.setImageBitmap(Utils.waterMark(getActivity(), bm));
			} else if(bm != null) {
				userPhoto.setImageBitmap(bm);
			}			
			downloader.download(profile.photoUrlLarge,USER_PHOTO, new BitmapDownloader.OnProcessedListener() {
				@Override
				public void onProcessed(String url, Bitmap bitmap) {
					if (url.equals(userPhoto.getTag())) {
						// A failed download (null bitmap) shows the stub image rather than keeping
						// the cached one.
						if (bitmap != null && profile.getDefaultAvatar()) {
							userPhoto.setImageBitmap(Utils.waterMark(getActivity(), bitmap));
						} else if(bitmap != null) {
							userPhoto.setImageBitmap(bitmap);
						} else {
							userPhoto.setImageResource(R.drawable.profile_image_stub);
						}
						userPhotoIndicator.setVisibility(View.GONE);
					}					
				}				
			});
			
			// A null or empty expiration text hides the message row; any other text shows it.
			if (profile.expirationText == null || profile.expirationText.length() == 0) {
				expirationMessage.setVisibility(View.GONE);
			} else {
				expirationMessage.setVisibility(View.VISIBLE);
				expirationMessage.setText(profile.expirationText);
			}
		} else {
			userPhotoIndicator.setVisibility(View.GONE);
		}
		}catch(Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	@Override
	public int getActionBarTitle() {
		// The action bar title and the menu item title use the same string.
		return R.string.menu_card;
	}

	@Override
	public int getMenuItemTitleResId() {
		return R.string.menu_card;
	}

}
