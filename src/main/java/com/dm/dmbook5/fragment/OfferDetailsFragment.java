/*
 * Shows one offer's details and lets the user obtain or buy a coupon for it. onCreateView sends
 * network requests for the offer, its coupon statistics, its merchants and its shops, and every
 * result comes back to onServiceResult. For each result, a fetch method reads the stored rows from
 * a local database helper into a field and posts a message code to uiHandler, whose callback then
 * updates the views. Once the offer is read, its merchant is requested by URL, which fills the "+N
 * offers" counter. offerId and onSinglePage must be set before onCreateView, because the requests
 * and the bottom-bar wiring happen there.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbCertificateHelper;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.fragment.interfaces.BottomBarCallback;
import com.dm.dmbook5.fragment.interfaces.CertificateListener;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.IOfferBottomBar;
import com.dm.dmbook5.fragment.interfaces.MapListener;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.MerchantListener;
import com.dm.dmbook5.fragment.interfaces.OfferListener;
import com.dm.dmbook5.fragment.interfaces.ShopListener;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.Certificate;
import com.dm.dmbook5.model.CertificateStats;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;
import com.dm.dmbook5.utils.plurals.PluralResources;

import java.util.ArrayList;
import java.util.Date;

/**
 * Represents a screen with details of an offer.<br>
 * Can be used to display both fullscreen locally, or embedded.<br><br>
 * <em>Usage for embedding:</em>
 * <ul>
 * <li>set {@link #setBottobBarListener(IOfferBottomBar)}</li>
 * <li> {@link #setOfferId(int)}</li>
 * <li>set {@link #setOfferReadyListener(com.dm.dmbook5.fragment.OfferDetailsFragment.OnOfferIsReady)}</li>
 * <li>call {@link #setOnSinglePage(boolean)} with false</li>
 * </ul>
 * <br>
 * <em>Usage for fullscreen</em>: create fragment, set {@link #setOfferId(int)} and call
 * {@link #setOnSinglePage(boolean)} with true
 * */
public class OfferDetailsFragment extends DiscountFragment implements View.OnClickListener, MenuUpdater, Entitled, BottomBarCallback, IOfferBottomBar {
  
  public static final String TAG = OfferDetailsFragment.class.toString();
  /**
   * Bundle key under which offerId survives recreation of the fragment.
   */
  private final static String OFFER_ID = "offer_id";

  /**
   * Message codes posted to uiHandler by the result and fetch methods and dispatched in
   * initHandler.
   */
  private final static int OFFER_IS_READY = 1;
  private final static int CERTIFICATE_BUY_PROCESSED = 2;
  private final static int MERCHANT_LIST_IS_READY = 4;
  private final static int SHOP_LIST_IS_READY = 5;
  private final static int CERTIFICATE_STATS_READY = 6;
  private final static int MERCHANT_FOR_OFFER_IS_RECIEVED = 7;
  private final static int CERTIFICATE_LOADED = 8;
  private final static int OFFER_IS_READY_WITH_ERROR = -111;
  
  private OnOfferIsReady onOfferIsReady;
  private MerchantListener merchantListener;
  private ShopListener shopListener;
  private MapListener mapListener;
  private CertificateListener certificateListener;
  private SharedPreferences defaultSharedPreferences;
  private SharedPreferences.Editor preferenceEditor;
  private static String CERTIFICATE_ID_SETTING = OfferDetailsFragment.class.toString() + ".certificate_id_setting";
  
  private TextView infoText;
  
  private TextView offerName;
  
  private TextView shortDescription;
  private TextView untilDate;
  private TextView usageDate;
  private ImageView logo;
  private ImageView merchantLogo;
  private TextView additionalOffers;
  
  private View merchantInfo;
  private ProgressBar loadingIndicator;
  private ProgressBar logoIndicator;
  private ScrollView scrollView;
  /**
   * Reset to false in onCreateView and flipped by toggleInfo after each collapse or expand.
   */
  private boolean isInfoExpanded;
  private View usage;
  private LinearLayout certificate;
  private TextView usageCounter;
  private TextView certificateText;
  /**
   * Set from the merchant-by-URL result and may be null. The counter frame only gets its click
   * listener in fillAdditionalOffers, after this is known to be non-null.
   */
  private Merchant offersMerchant;
  /**indicates that you have coupon*/
  private ImageView certificateIndicator;
  private FrameLayout additionalFrame;
  private View newTag;
  private View saleTag;
  private View bottomBarFrame;
  private View map;
  
  private Offer offer;
  private int offerId;
  /**
   * userOwned picks the "duplicate" wording in showAlert and the checkmark state. It is bumped
   * locally after a certificate list loads.
   */
  private CertificateStats certificateStats;
  
  private View logoHolder;
  /**
   * Receives the enable states and the usage count; it is this fragment itself on a single page,
   * or one supplied by the host when embedded.
   */
  private IOfferBottomBar bottobBarListener;
  /**
   * Stays null until fetchShopList reads it; empty or null disables the map and makes
   * requestWhereToUse do nothing.
   */
  private ArrayList<Shop> shopList;
  /**
   * Only the first entry is used for merchant details and for the merchant's offer list. Exactly
   * one entry sends "where to use" straight to that merchant's shops.
   */
  private ArrayList<Merchant> merchantList;
  
  /**
   * True after enableMap ran with a bar listener, so setBottobBarListener does not run it a second
   * time.
   */
  private boolean onEnableMap = false;
  /**
   * Read in onCreateView, so changing it later has no effect on the current view.
   */
  private boolean onSinglePage = false;
  
  /**
   * Set when the "view coupon" button had to load certificates from the network, so
   * CERTIFICATE_LOADED opens the certificate instead of announcing a purchase.
   */
  private boolean onInteractiveLoadCertificate = false;

  /** Receives results of the network service requests, keyed by action code */
  ResultReceiver onServiceResult = new ResultReceiver(null) {
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      // The resultCode of the receiver is the action id; the outcome of the request travels
      // separately in the extras.
      int res = resultData.getInt("extra_result");
      Log.i(TAG, "onResult, action:" + resultCode + " result: " + (res == NetworkService.RESULT_OK ? "ok" : "error"));
      
      switch (resultCode) {
      // Builds the merchant's offer list from the local offer table once the merchant's offers
      // have been loaded, then opens it on the UI thread, unless the fragment has left its activity.
      case NetworkService.ACTION_REQUEST_OFFER_LIST: {
        // Results can arrive after the fragment has left its activity; the offer list is then
        // neither built nor shown.
        if (getActivity() == null) {
          break;
        }
        // The filtering runs here, outside the posted Runnable, so only the view update runs on
        // the UI thread.
        final ArrayList<Offer> offerListByMerchant = constructOfferList(offersMerchant.id);
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideWaitDialog();
            if (merchantList != null && merchantList.size() > 0) {
              ((OfferListener) getActivity()).showOfferListPreloaded(offerListByMerchant, merchantList.get(0));
            }
          }
        });
        break;
      }
      // Each data result only triggers a database read, which posts its own message to uiHandler.
      case NetworkService.ACTION_REQUEST_MERCHANT_LIST:
        fetchMerchantList();
        break;
        
      // fetchOffer sets the offer field synchronously, so the merchant lookup below sees it; if
      // the first read found nothing, the delayed retry asks for the merchant itself.
      case NetworkService.ACTION_REQUEST_OFFER_DETAILS:
        fetchOffer(res == NetworkService.RESULT_ERROR);
        try {
          if (offer != null) {
            // The creator merchant's URL is preferred over merchantUrl; its result arrives as
            // ACTION_REQUEST_MERCHAND_BY_URL.
            if (offer.creatorMerchantUrl != null && getActivity() != null) {
              NetworkServiceHelper.getInstance(getActivity()).requestMerchandByUrl(onServiceResult, offer.creatorMerchantUrl);
            } else if (offer.merchantUrl != null) {
              NetworkServiceHelper.getInstance(getActivity()).requestMerchandByUrl(onServiceResult, offer.merchantUrl);
            } else {
              Log.e(TAG, "ERROR: activity: " + getActivity());
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
        
      case NetworkService.ACTION_REQUEST_SHOP_LIST:
        fetchShopList();
        break;
        
      // The handler ignores the object in msg.obj and rereads the certificates for this offer from
      // the database when it needs them.
      case NetworkService.ACTION_REQUEST_CERTIFICATE_LIST: {
        Message message = new Message();
        message.what = CERTIFICATE_LOADED;
        message.obj = resultData.getSerializable("extra_object");
        uiHandler.sendMessage(message);
        break;
      }
      // The object is an ApiError or null; null means the purchase worked. The buy message is sent
      // before the certificate list request, and that list's arrival shows the success dialog.
      case NetworkService.ACTION_BUY_CERTIFICATE: {
        Message msg = new Message();
        msg.what = CERTIFICATE_BUY_PROCESSED;
        msg.obj = resultData.getSerializable("extra_object");
        uiHandler.sendMessage(msg);
        if (msg.obj == null && getActivity() != null) {
          NetworkServiceHelper.getInstance(getActivity()).requestCertificateListCurrent(onServiceResult);
        }
        break;
      }
      case NetworkService.ACTION_REQUEST_CERTIFICATE_STATS:
        fetchCertificateStats();
        break;
        
      // A null merchant is handled by fillAdditionalOffers, which then changes nothing.
      case NetworkService.ACTION_REQUEST_MERCHAND_BY_URL:
        offersMerchant = (Merchant) resultData.getSerializable("extra_object");
        uiHandler.sendEmptyMessage(MERCHANT_FOR_OFFER_IS_RECIEVED);
        break;
        
      default:
        break;
      }
    }
  };
  
  /**
   * Clearing the listener resets onEnableMap, so a later listener gets enableMap again. For
   * example, if shops are not loaded yet, enableMap marks usage as "0" and disables the map until
   * SHOP_LIST_IS_READY runs it again.
   */
  public void setBottobBarListener(IOfferBottomBar bottobBarListener) {
    this.bottobBarListener = bottobBarListener;
    
    if (bottobBarListener == null) {
      onEnableMap = false;
    } else if (!onEnableMap) {
      enableMap();
    }
  }
  
  /**
   * Must be called before onCreateView, where it decides whether this fragment wires up its own
   * bottom bar.
   */
  public void setOnSinglePage(boolean onSinglePage) {
    this.onSinglePage = onSinglePage;
  }

  private final BitmapDownloader downloader = BitmapDownloader.getInstance();
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The fragment contributes to the options menu, using getMenuItemTitleResId.
    setHasOptionsMenu(true);
    
    View root = inflater.inflate(R.layout.fragment_offer_details, container, false);
    
    offerName = (TextView)root.findViewById(R.id.offer_details_merchant_name);
    newTag = root.findViewById(R.id.offer_details_new_tag);
    saleTag = root.findViewById(R.id.offer_details_sale_tag);
    
    additionalOffers = (TextView)root.findViewById(R.id.offer_details_certificate_counter);
    additionalFrame = (FrameLayout)root.findViewById(R.id.offer_details_certificate_counter_frame);
    shortDescription = (TextView)root.findViewById(R.id.offer_details_short_description);
    untilDate = (TextView)root.findViewById(R.id.offer_details_until_date);
    usageDate = (TextView)root.findViewById(R.id.offer_details_from_to_dates);
    
    loadingIndicator = (ProgressBar)root.findViewById(R.id.offer_details_indicator);
    // The screen starts in a loading state: spinners shown and content hidden until showDetails
    // swaps them.
    loadingIndicator.setVisibility(View.VISIBLE);
    logoIndicator = (ProgressBar)root.findViewById(R.id.offer_details_logo_indicator);
    logoIndicator.setVisibility(View.VISIBLE);
    
    scrollView = (ScrollView)root.findViewById(R.id.offer_details_scrollview);
    scrollView.setVisibility(View.GONE);
    
    certificate = (LinearLayout)root.findViewById(R.id.offer_details_certificate_frame);
    certificateIndicator = (ImageView)root.findViewById(R.id.offer_details_certificate_indicator);
    certificate.setOnClickListener(this);
    // Buying stays blocked until CERTIFICATE_STATS_READY enables the frame, so the dialog text can
    // reflect coupons the user already owns.
    certificate.setEnabled(false);
    certificateText = (TextView)root.findViewById(R.id.offer_details_certificate_text);

    logo = (ImageView)root.findViewById(R.id.offer_details_logo);
    merchantLogo = (ImageView)root.findViewById(R.id.offer_details_merchant_logo);
    
    merchantInfo = root.findViewById(R.id.merchant_row_info_holder);
    merchantInfo.setOnClickListener(this);
    
    logo.setVisibility(View.INVISIBLE);
    infoText = (TextView)root.findViewById(R.id.offer_details_text);
    isInfoExpanded = false;
    logoHolder = root.findViewById(R.id.offer_logo_holder);
    
    // The logo area is half the screen width tall, the 2:1 shape of the "350x175" banner; a 1080
    // px wide screen gives 540 px.
    int h = (int) (DmApplication.deviceMetrics.widthPixels / 2.0F);
    logoHolder.getLayoutParams().height = h;
    
    // After recreation the saved id replaces whatever setOfferId stored.
    if (savedInstanceState != null) {
      offerId = savedInstanceState.getInt(OFFER_ID);
    }
    
    map = root.findViewById(R.id.show_on_map_frame);
    usage = root.findViewById(R.id.offer_details_usage_row);
    bottomBarFrame = root.findViewById(R.id.bottom_bar_frame);
    usageCounter = (TextView)root.findViewById(R.id.offer_details_usage_counter);
    
    
    // On a single page the fragment acts as its own bottom bar. setBottobBarListener runs
    // enableMap, so map, usage and usageCounter must already be found above.
    if (onSinglePage) {
      map.setOnClickListener(this);
      usage.setOnClickListener(this);
      setBottobBarListener(this);
    } else {
      bottomBarFrame.setVisibility(View.GONE);
    }
    
    
    // The results come back to onServiceResult in whatever order the service finishes; requestMap
    // sends the shop list request.
    NetworkServiceHelper.getInstance(getActivity()).requestOfferDetails(onServiceResult, offerId);
    NetworkServiceHelper.getInstance(getActivity()).requestCertificateStats(onServiceResult, offerId);
    NetworkServiceHelper.getInstance(getActivity()).requestMerchantListByOffer(onServiceResult, offerId);
    
    // Usage stays off until the shop list arrives and enableMap runs.
    if (bottobBarListener != null) {
      bottobBarListener.setUsageEnabled(false);
    }
    
    requestMap();
    
    findDiscountViews(root);
    
    return root;
  }

  /**
   * Screen height minus 430 dp, but never below 100 px. At density 2 and height 1280, 1280 − 860
   * gives 420; at density 3, 1280 − 1290 is negative, so the result is 100.
   */
  private int getMinHeight() {
    float hPx = DmApplication.deviceMetrics.density * 430.0F;
    return (int) Math.max(DmApplication.deviceHeight - hPx, 100.0F);
  }

  /**
   * Must be called before onCreateView, which sends the requests for this id.
   */
  public void setOfferId(int offerId) {
    this.offerId = offerId;
  }
  
  public void setOfferReadyListener(OnOfferIsReady onOfferIsReady) {
    this.onOfferIsReady = onOfferIsReady;
  }
  
    
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt(OFFER_ID, offerId);
    super.onSaveInstanceState(outState);
  }
  
  /**
   * Each listener is taken only if the activity implements its interface; the others stay null.
   */
  @Override
  public void onAttach(Activity activity) {
    if (activity instanceof MerchantListener) {
      this.merchantListener = (MerchantListener) activity;
    }
    
    if (activity instanceof MapListener) {
      this.mapListener = (MapListener) activity;
    }
    
    if (activity instanceof ShopListener) {
      this.shopListener = (ShopListener) activity;
    }
    
    if (activity instanceof CertificateListener) {
      this.certificateListener = (CertificateListener) activity;
    }
    
    super.onAttach(activity);
  }

  /**
   * Scans every cached offer and keeps those created by the given merchant. It returns an empty
   * list when the table is empty or nothing matches.
   */
  private ArrayList<Offer> constructOfferList(int merchantId) {
    DbOffersHelper db = new DbOffersHelper();
    ArrayList<Offer> offerList = db.getOfferList();
    ArrayList<Offer> res = new ArrayList<Offer>();

    if (! Utils.isEmpty(offerList)) {
      for (Offer offer : offerList) {
        if (offer.creatorMerchantid == merchantId) {
          res.add(offer);
        }
      }
    }
    return res;
  }
  
  /**
   * On a database error shopList keeps its previous value, null at first. The message is still
   * sent, so enableMap runs and shows a count of 0.
   */
  private void fetchShopList() {
    try {
        DbMerchantHelper db = new DbMerchantHelper();
        shopList = db.getShopsByOffer(offerId);
    } catch (Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    uiHandler.sendEmptyMessage(SHOP_LIST_IS_READY);
  }
  
  /**
   * If the offer is not stored yet, it retries once after 2000 ms and requests the merchant then.
   * The caller's merchant request saw a null offer and skipped. OFFER_IS_READY is sent either way,
   * and showDetails handles a still missing offer.
   */
  private void fetchOffer(boolean onError) {
      offer = getOfferFromDB();
      Log.d(TAG, "[push] fetchOffer, id: " + offerId + " offer: " + offer);
      
      if (offer == null) {
          uiHandler.postDelayed(new Runnable() {
              
              @Override
              public void run() {
                  offer = getOfferFromDB();
                  Log.d(TAG, "[push] fetchOffer ONE ELSE, id: " + offerId + " offer: " + String.valueOf(offer));
                  if (offer != null && getActivity() != null && (offer.creatorMerchantUrl != null || offer.merchantUrl != null)) {
                      NetworkServiceHelper.getInstance(getActivity()).requestMerchandByUrl(onServiceResult,
                              offer.creatorMerchantUrl != null ? offer.creatorMerchantUrl : offer.merchantUrl);
                  }
                  
                  uiHandler.sendEmptyMessage(OFFER_IS_READY);
              }
          }, 2000);
          
      } else {
          uiHandler.sendEmptyMessage(OFFER_IS_READY);
      }
  }

/**
 * Also assigns the offer field as a side effect; it returns null when the database read throws.
 */
private Offer getOfferFromDB() {
    try {
        DbOffersHelper db = new DbOffersHelper();
        offer = db.getOfferById(offerId);
        
        return offer;
    } catch (Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
    
    return null;
}

/**
 * Dispatches by view id; each clickable view registers this fragment as its listener.
 */
@Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.merchant_row_info_holder:
      if (merchantList != null && merchantList.size() > 0) {
        merchantListener.showMerchantDetails(merchantList.get(0).id);
      }
      break;
      
    // The purchase needs a live connection, so it is refused up front with an alert rather than
    // failing in the service.
    case R.id.offer_details_certificate_frame:
      if (Utils.isConnectionAvailable(getActivity())) {
        buyCertificate();
      } else {
        UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.error_connection); 
      }
      break;
    case R.id.offer_details_certificate_counter_frame:
      showWaitDialog();
      NetworkServiceHelper.getInstance(getActivity()).requestOffersByMerchant(onServiceResult, offersMerchant.id);
      break;
      
    case R.id.show_on_map_frame:
      showMap();
      break;
      
    case R.id.offer_details_usage_row:
      requestWhereToUse();
      break;
    }
    
  }
  
  /**
   * The map stays disabled until the shop list result runs enableMap.
   */
  private void requestMap() {
    if (bottobBarListener != null) {
        bottobBarListener.setShowOnMapEnabled(false);
      }
      NetworkServiceHelper.getInstance(getActivity()).requestShopListByOffer(onServiceResult, offerId);
  }

  /**
   * Animates the legal text between the height from getMinHeight and full height, then records the
   * new state.
   */
  private void toggleInfo() {
    if (isInfoExpanded) {
      UiUtils.collapse(infoText, getMinHeight());
    } else {
      UiUtils.expand(infoText, getMinHeight());
    }
    isInfoExpanded = !isInfoExpanded;
  }

  /**
   * An offer with no certificate URL leads to the invite flow. Otherwise the frame is disabled to
   * block repeat taps, and it is re-enabled by the dialog buttons, by cancelling the dialog or by
   * the purchase result.
   */
  private void buyCertificate() {
    if (offer != null && Utils.isEmpty(offer.certificateUrl) && certificateListener != null) {
      certificateListener.inviteFromOffer();
    } else {
      certificate.setEnabled(false);
      showAlert();
    }
  }
  
  /**
   * Does nothing until shops are loaded and non-empty. Usage is disabled while navigating and
   * showWhereToUse turns it back on.
   */
  @Override 
  public void requestWhereToUse() {
    if (! Utils.isEmpty(shopList)) {
      if (bottobBarListener != null) {
        bottobBarListener.setUsageEnabled(false);
      }
      showWhereToUse();
    }
  }

  /**
   * Builds uiHandler so that every view update runs on the thread the handler is bound to,
   * whatever thread delivered the service result.
   */
  @Override
  protected void initHandler() {
    uiHandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        // Messages that arrive while paused are kept and sent again on resume; those that arrive
        // after the fragment has left its activity are dropped.
        if (isPaused) {
          return keepUntilResume(msg);
        }
        if (getActivity() == null) {
          return true;
        }
        
        switch (msg.what) {
        case ERROR:
          UiUtils.showAlert(getActivity(), R.string.common_error_title,
              R.string.error_unknown);
          return true;
          
        // showDetails runs before the listener is told, so the listener sees the same offer the
        // screen shows, possibly null.
        case OFFER_IS_READY:
          showDetails();
          if (onOfferIsReady != null) {
            onOfferIsReady.onOfferIsReady(offer);
          }
          return true;
        case CERTIFICATE_BUY_PROCESSED:
          ApiError error = (ApiError) msg.obj;
          onCertificateBuyProcessed(error);
          return true;
        // The merchant list needs no immediate view change; it is read later on clicks.
        case MERCHANT_LIST_IS_READY:
          return true;
          
        case SHOP_LIST_IS_READY:
          enableMap();
          return true;
          
        // The checkmark is highlighted only if the user owns a coupon. The frame is enabled even
        // when the stats failed to load.
        case CERTIFICATE_STATS_READY:
          if (certificateStats != null && certificateStats.userOwned > 0) {
            setCertificatIndicatorState(true);
          }
          certificate.setEnabled(true);
          return true;
          
        case MERCHANT_FOR_OFFER_IS_RECIEVED:
            fillAdditionalOffers();
            return true;
        // The interactive path opens the newest stored certificate for the offer, the last one in
        // the list; otherwise this follows a purchase. Both paths raise userOwned, e.g. from 0 to
        // 1, so the next dialog uses the "duplicate" text.
        case CERTIFICATE_LOADED:
            hideWaitDialog();
            if (onInteractiveLoadCertificate) {
                DbCertificateHelper db = new DbCertificateHelper();
                ArrayList<Certificate> certificates = db.getCertificateListByOffer(offer.id);
                if (certificates != null && certificates.size() > 0) {
                    certificateListener.showCertificateDetails(certificates.get(certificates.size() - 1).id);
                }
                onInteractiveLoadCertificate = false;
            } else {
                setCertificatIndicatorState(true);
                showSuccessBuyMessage();
            }
            if (certificateStats != null) {
              certificateStats.userOwned++;
            }
          return true;
        }
        
        // Returning false lets Handler fall back to its own handleMessage for codes not listed
        // here.
        return false;
      }
    });
  }
  
  /**
   * The counter excludes the offer on screen: offersCount 4 shows "+3" with the plural word for 3,
   * and 1 or less hides the frame. The sale tag is hidden whenever a merchant is known. If
   * PluralResources cannot be built, the plain resource lookup is used instead.
   */
  private void fillAdditionalOffers() {
    if (offersMerchant != null) {
      int count = offersMerchant.offersCount;
      saleTag.setVisibility(View.GONE);
      if (count > 1) {
        count--;
        
        PluralResources res = null;
        try {
            res = new PluralResources(getResources());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        
        String offerSign = res == null ? 
                getResources().getQuantityString(R.plurals.offer_sign, count) :
                    res.getQuantityString(R.plurals.offer_sign, count);
        
        additionalOffers.setText("+" + count + " " + offerSign + "...");
        additionalFrame.setVisibility(View.VISIBLE);
        additionalFrame.setOnClickListener(OfferDetailsFragment.this);
      } else {
        additionalFrame.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * With shops and a map listener, the bar enables usage and map and shows the shop count, e.g.
   * "3" for three shops. Without shops, usage is enabled, the map is disabled and the count reads
   * "0". With shops but no map listener, the bar is left untouched.
   */
  private void enableMap() {
    onEnableMap = bottobBarListener != null;
    if (! Utils.isEmpty(shopList)) {
      if (mapListener != null) {
        
        if (bottobBarListener != null) {
          bottobBarListener.setUsageEnabled(true);
          bottobBarListener.setShowOnMapEnabled(true);
          bottobBarListener.setUsegeText(String.valueOf(shopList.size()));
        } else {
          Log.e(TAG, "enableMap(): bottobBarListener is NULL");
        }
      }
    } else {
      if (bottobBarListener != null) {
          bottobBarListener.setUsageEnabled(true);
          bottobBarListener.setShowOnMapEnabled(false);
          bottobBarListener.setUsegeText(String.valueOf(0));
        } else {
          Log.e(TAG, "enableMap(): bottobBarListener is NULL");
        }
    }
  }
  
  /**
   * Hands the shops to the activity, or alerts when none are loaded.
   */
  @Override public void showMap() {
    if (! Utils.isEmpty(shopList)) {
      if (mapListener != null) {
        mapListener.showShopsOnMap(shopList);
      }
    } else {
      UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.points_error);
    }
  }
  
  /**
   * Exactly one merchant goes straight to that merchant's shops for this offer; any other case
   * hands the whole merchant list to the merchant screen.
   */
  private void showWhereToUse() {
    if (bottobBarListener != null) {
      bottobBarListener.setUsageEnabled(true);
    }
    if (merchantList != null && merchantList.size() == 1) {
      if (shopListener != null) {
        shopListener.showShopListByMerchantAndOffer(merchantList.get(0), offerId);
      }
    } else {
      if (merchantListener != null) {
        merchantListener.showMerchantListByOffer(merchantList, offerId);
      }
    }
  }
  
  /**
   * On a database error merchantList keeps its previous value; the ready message is sent either
   * way.
   */
  private void fetchMerchantList() {
    try {
        DbMerchantHelper db = new DbMerchantHelper();
        merchantList = db.getMerchantsByOfferId(offerId);
    } catch (Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    uiHandler.sendEmptyMessage(MERCHANT_LIST_IS_READY);
  }
  
  /**
   * On a database error certificateStats stays as it was, and the frame is still enabled by
   * CERTIFICATE_STATS_READY.
   */
  private void fetchCertificateStats() {
    try {
        DbCertificateHelper db = new DbCertificateHelper();
        certificateStats = db.getCertificateStats(offerId);
    } catch (Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
    
    uiHandler.sendEmptyMessage(CERTIFICATE_STATS_READY);
  }
  
  /**
   * Reads offer.couponZeroCost, so the offer must be loaded. The text depends on free versus paid
   * and on whether a coupon is already owned, four cases in all. Confirming keeps the frame
   * disabled until the buy result arrives.
   */
  private void showAlert() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
        getActivity());
    
    final DbCertificateHelper db = new DbCertificateHelper();
    
        // set title
    alertDialogBuilder.setTitle(R.string.coupon_notification);

    int msgId;
    int okId;
    if (offer.couponZeroCost) {
        if (certificateStats != null && certificateStats.userOwned > 0) {
            msgId = R.string.obtain_coupon_dublicate; 
        } else {
            msgId = R.string.obtain_coupon;
        }
        okId = R.string.obtain_coupon_yes;
    } else {
        if (certificateStats != null && certificateStats.userOwned > 0) {
            msgId = R.string.buy_coupon_dublicate; 
        } else {
            msgId = R.string.buy_coupon; 
        }
        okId = R.string.buy_coupon_yes;
    }
    alertDialogBuilder.setMessage(msgId).setPositiveButton(okId,
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              showWaitDialog();
              NetworkServiceHelper.getInstance(getActivity()).buyCertificate(
                  onServiceResult, offerId);
            }
        }).setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                certificate.setEnabled(true);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                certificate.setEnabled(true);
            }
        });
        
    // "View coupon" is offered only to owners. It shows the newest stored certificate, or loads
    // the list from the network when none is stored yet.
    if (certificateStats != null && certificateStats.userOwned > 0) {
        alertDialogBuilder.setNeutralButton(R.string.view_coupon,
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        certificate.setEnabled(true);
                        if (certificateListener != null && offer != null) {
                            ArrayList<Certificate> certificates = db.getCertificateListByOffer(offer.id);
                            
                            if (certificates != null && certificates.size() > 0) {
                                certificateListener.showCertificateDetails(certificates.get(certificates.size() - 1).id);
                            } else {
                                onInteractiveLoadCertificate = true;
                                showWaitDialog();
                                NetworkServiceHelper.getInstance(getActivity()).requestCertificateListByOffer(onServiceResult, offerId);
                            }
                        }
                    }
                });
    }

    // create alert dialog
    AlertDialog alertDialog = alertDialogBuilder.create();

    alertDialog.show();
  }
  
  /**
   * Swaps the spinner for the content, then fills the fields from the offer. A missing offer shows
   * an error and pops this screen off the back stack.
   */
  private void showDetails() {
    Log.d(TAG, "-------- showDetails");
    scrollView.setVisibility(View.VISIBLE);
    loadingIndicator.setVisibility(View.GONE);
    
    if (offer != null) {
        UiUtils.setDiscountDisplaying(offer, this);
      Date saleStopDate = Utils.stringToDate(offer.saleStopDate);
      untilDate.setText(Utils.dateToText(saleStopDate));
      
      Date startDate = Utils.stringToDate(offer.startDate);
      Utils.stringToDate(offer.stopDate);
      usageDate.setText(getString(R.string.offer_from_to) + " "
                        + Utils.dateToText(startDate));
      
      offerName.setText(offer.creatorBrandName);
      
      if (offer.recent) {
        newTag.setVisibility(View.VISIBLE);
      } else {
        newTag.setVisibility(View.GONE);
      }
      
      infoText.setText(offer.legal);
      
      
      shortDescription.setText(offer.shortDescription);
      
      // The banner is looked up under the "350x175" key, matching the 2:1 logo holder set in
      // onCreateView.
      String url = offer.bannerList.get("350x175");
      Utils.loadBitmapForced(null, url, logo, logoIndicator);
      
      Utils.loadBitmapForced(null, offer.merchantLogoUrlSmall, merchantLogo, null);
    } else {
      UiUtils.showAlert(getActivity(), R.string.common_error_title,
          R.string.error_offer_not_found);
      getActivity().getSupportFragmentManager().popBackStack();
    }
  }
  

  
  /**
   * Re-enables the frame in all cases. After a success the wait dialog stays up until
   * CERTIFICATE_LOADED hides it.
   */
  private void onCertificateBuyProcessed(ApiError error) {
    certificate.setEnabled(true);
    if (error != null) {
      hideWaitDialog();
      String errorMessage = error.toString();
      UiUtils.showAlert(getActivity(), R.string.common_error_title, errorMessage);
    }
  }
  
  /**
   * Switches the coupon checkmark between highlighted (owned) and plain.
   */
  private void setCertificatIndicatorState(boolean bought) {
    if (certificateIndicator != null) {
      certificateIndicator.setImageResource(bought ? R.drawable.button_checkmark_highlighted : R.drawable.button_checkmark);
    }
  }
  
  /**
   * The text differs for free and paid coupons; "view coupon" opens the newest stored certificate
   * for the offer.
   */
  private void showSuccessBuyMessage() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    
    final DbCertificateHelper db = new DbCertificateHelper();
    
    // set title
    alertDialogBuilder.setTitle(R.string.coupon_notification);
    
    int msgId;
    if (offer.couponZeroCost) {
        msgId = R.string.coupon_obtained;
    } else {
        msgId = R.string.coupon_bought;
    }

    // set dialog message
    alertDialogBuilder.setMessage(msgId).setPositiveButton(R.string.ok, 
        null).setNegativeButton(R.string.view_coupon, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        certificate.setEnabled(true);
        if (certificateListener != null && offer != null) {
          ArrayList<Certificate> certificates = db.getCertificateListByOffer(offer.id);
          if (certificates != null && certificates.size() > 0) {
            certificateListener.showCertificateDetails(certificates.get(certificates.size() - 1).id);
          }
        }
      }
    });

    // create alert dialog
    AlertDialog alertDialog = alertDialogBuilder.create();

    // show it
    alertDialog.show();
  }
  
  @Override
  public int getMenuItemTitleResId() {
    return R.string.menu_offers;
  }



public Offer getOffer() {
    return offer;
}

@Override
public int getActionBarTitle() {
    return R.string.menu_offers;
}

/**
 * Bottom-bar implementation used when this fragment is its own bar; the counter is hidden whenever
 * usage is disabled.
 */
@Override
public void setUsageEnabled(boolean enable) {
    usageCounter.setVisibility(enable ? View.VISIBLE : View.GONE);
    usage.setEnabled(enable);
}

@Override
public void setShowOnMapEnabled(boolean enable) {
    map.setEnabled(enable);
}

@Override
public void setUsegeText(String text) {
    usageCounter.setText(text);
}

/**
 * Called on the handler's thread after showDetails, with the loaded offer or null when it was not
 * found.
 */
public interface OnOfferIsReady {
    public void onOfferIsReady(Offer offer);
  }
}
