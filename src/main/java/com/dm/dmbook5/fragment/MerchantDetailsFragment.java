/*
 * Shows one merchant's details, its offers in a swipeable pager, its shops as contacts, favorite
 * buttons and, for service merchants, an order button. onCreateView asks NetworkServiceHelper for
 * the merchant details and the merchant's offers, and every reply comes back through
 * onServiceResult with an action code. Each reply reads fresh data from the local database into
 * the merchant, shopList, offerList or order field, then posts a message to uiHandler, whose
 * callback updates the views. Merchant details in turn trigger the shop list request and, for
 * service merchants, the order status request. merchantId must be set through setMerchantId before
 * the view is created, or be restored from saved state.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MapListener;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.OfferListener;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.model.Order;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.OfferSimplePagerAdapter;
import com.dm.dmbook5.ui.slidingmenu.OnTouchAboveListener;
import com.dm.dmbook5.ui.views.ShopItemView;
import com.dm.dmbook5.ui.views.SimpleViewPagerIndicator;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class MerchantDetailsFragment extends DiscountFragment implements View.OnClickListener, Entitled, MenuUpdater {

	/**
	 * Class.toString yields "class " followed by the full class name, so log lines carry that
	 * prefix.
	 */
	public static final String TAG = MerchantDetailsFragment.class.toString();
    /**
     * Bundle key under which onSaveInstanceState stores merchantId and onCreateView reads it back.
     */
    private static final String MERCHANT_ID = "merchant_id";
    private ImageView logo;
    private TextView nameLabel;
    private TextView contactsText;
    private ViewGroup contactsHolder;
    private TextView infoLabel;
    private TextView offerCounter;
    private TextView phone;
    private TextView email;
    private TextView web;
    private ImageView saleTag;
    private ImageView newTag;
	private int merchantId;
    private ProgressBar loadingIndicator;
    private ShopLinearListFragment shopListFragment;
    private Button removeFavorite;
    private Button addFavorite;
    private ArrayList<Shop> shopList;
    private View content;
    private LinearLayout orderFrame;
    private Button makeOrder;
    private Merchant merchant;
    /**
     * Message codes posted to uiHandler; each reply in onServiceResult maps to one, and the
     * callback in initHandler dispatches on them.
     */
    private static final int MERCHANT_IS_READY = 1;
    private static final int SHOPLIST_IS_READY = 2;
    private static final int FAVORITE_CHANGED = 4;
    private static final int OFFER_LIST_IS_READY = 5;
    private static final int ORDER_IS_READY = 6;
    protected static final int ORDER_FAILED = 7;
    protected static final int MERCHANT_NOT_FOUND = 8;
    private ArrayList<Offer> offerList;
	private TextView discount;
	private TextView discountBonus;
	private TextView discountPercent;
    private LinearLayout aboutHolder;
    private FrameLayout pagerHolder;
    private RelativeLayout contactsTitleFrame;
    private RelativeLayout aboutTitleFrame;
    private ScrollView scrollView;
    private SimpleViewPagerIndicator pageIndicator;
    /**
     * When true, the menu methods leave the options menu and item handling to the superclass.
     */
    private boolean onPageMode = false;
	/**
	 * Set by setAsOpenedFromFavorites; it only chooses the title returned by
	 * getMenuItemTitleResId.
	 */
	private boolean openedFromFavorites = false;
    private ViewPager offerPager;
    private OfferListener offerListener;
    private MapListener mapListener;
    private final BitmapDownloader downloader = BitmapDownloader.getInstance();
	private OnTouchAboveListener onTouchAboveListener;
    /**
     * Written by fetchOrder after a successful order reply and read by showOrder.
     */
    private Order order;

    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_merchant_details2, container, false);
        
        aboutTitleFrame = (RelativeLayout) root.findViewById(R.id.merchant_details_about_title_frame);
        aboutHolder = (LinearLayout) root.findViewById(R.id.merchant_details_about_holder);
        contactsTitleFrame = (RelativeLayout) root.findViewById(R.id.merchant_details_contacts_title_frame);
        contactsHolder = (ViewGroup) root.findViewById(R.id.merchant_details_contacts_holder);
        
        aboutTitleFrame.setOnClickListener(this);
        contactsTitleFrame.setOnClickListener(this);
        
        // Both sections start collapsed; tapping their title frames toggles them through onClick.
        aboutHolder.setVisibility(View.GONE);
        contactsHolder.setVisibility(View.GONE);
        
        pagerHolder = (FrameLayout) root.findViewById(R.id.offer_simple_pager_holder);
        
        nameLabel = (TextView) root.findViewById(R.id.merchant_name);
        infoLabel = (TextView) root.findViewById(R.id.merchant_info);
        phone = (TextView) root.findViewById(R.id.merchant_phone);
        email = (TextView) root.findViewById(R.id.merchant_email);
        web = (TextView) root.findViewById(R.id.merchant_web);

        phone.setOnClickListener(this);
        email.setOnClickListener(this);
        web.setOnClickListener(this);
        
        contactsText = (TextView) root.findViewById(R.id.merchant_details_contacts_text);
        offerCounter = (TextView) root.findViewById(R.id.merchant_details_offer_counter);
        offerCounter.setVisibility(View.GONE);
        addFavorite = (Button) root.findViewById(R.id.merchant_add_favorite);
        addFavorite.setOnClickListener(this);
        removeFavorite = (Button) root.findViewById(R.id.merchant_remove_favorite);
        removeFavorite.setOnClickListener(this);
        
        orderFrame = (LinearLayout) root.findViewById(R.id.merchant_details_order_frame);
        makeOrder = (Button) root.findViewById(R.id.merchant_details_order);
        makeOrder.setOnClickListener(this);
        orderFrame.setVisibility(View.GONE);
        
        // The spinner stays visible and the content hidden until MERCHANT_IS_READY runs showUi.
        loadingIndicator = (ProgressBar) root.findViewById(R.id.merchant_details_indicator);
        loadingIndicator.setVisibility(View.VISIBLE);
        content = root.findViewById(R.id.merchant_details_content);
        content.setVisibility(View.GONE);
        
        logo = (ImageView) root.findViewById(R.id.merchant_logo);
        logo.setVisibility(ImageView.GONE);
        saleTag = (ImageView) root.findViewById(R.id.sale_tag);
        newTag = (ImageView) root.findViewById(R.id.new_tag);
        saleTag.setVisibility(ImageView.GONE);
        newTag.setVisibility(ImageView.GONE);
        
        scrollView = (ScrollView) root.findViewById(R.id.merchant_details_scrollview);
        scrollView.setVisibility(ScrollView.GONE);
        
        // Must come after pagerHolder is looked up, because createViewPager adds the new pager to
        // it.
        createViewPager(root);
        
        // After recreation the id comes from the bundle; otherwise it is whatever setMerchantId
        // stored, or 0 if it was never called.
        if(savedInstanceState != null) {
            merchantId = savedInstanceState.getInt(MERCHANT_ID);
        }
        
        // Both requests are issued at once and answer independently, so offers may be shown before
        // the merchant card.
        NetworkServiceHelper.getInstance(getActivity()).requestMerchantDetails(onServiceResult, merchantId);
        NetworkServiceHelper.getInstance(getActivity()).requestOffersByMerchant(onServiceResult, merchantId);

        if (shopListFragment != null) {
            removeContacts();
        }
        
        findDiscountViews(root);
        
        return root;
    }
    
	/**
	 * Call before the menu is created; page mode disables this fragment's own map menu.
	 */
	public void setOnPageMode(boolean onPageMode) {
		this.onPageMode  = onPageMode;
	}
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Outside page mode the menu is cleared and replaced by the map menu.
    	if (!onPageMode) {
			menu.clear();
        	inflater.inflate(R.menu.menu_map, menu);
    	}
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (!onPageMode) {
    		switch (item.getItemId()) {
    		case R.id.show_on_map:
    			Log.d(TAG, "[map] show_on_map for " + merchantId);
    			showMap();
    			return true;
    		}
    	}
		return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until the shop list has loaded, or when the host activity is not a MapListener.
     */
    public void showMap() {
		if (shopList != null && mapListener != null) {
			mapListener.showShopsOnMap(shopList);
		}    
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    public void setAsOpenedFromFavorites() {
    	openedFromFavorites = true;
    }
    
    /**
     * Builds the offer pager in code, gives it a generated id because a view made in code has
     * none, and fills its holder. It also wires the tap and drag handling, the page counter and
     * the indicator.
     */
    private void createViewPager(View root) {
		offerPager = new ViewPager(getActivity());
		offerPager.setId(DmApplication.generateOwnId());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		offerPager.setLayoutParams(params);
		pagerHolder.addView(offerPager);
		
		// a tap (almost no movement) opens offer details, a horizontal drag keeps the scroll view from intercepting
		offerPager.setOnTouchListener(new View.OnTouchListener() {
			
			// These stay at Integer.MIN_VALUE until the first ACTION_DOWN records a start point.
			private float x1 = Integer.MIN_VALUE;
			private float y1 = Integer.MIN_VALUE;
			private float x2 = Integer.MIN_VALUE;
			private float y2 = Integer.MIN_VALUE;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x1 = event.getX();
					y1 = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					x2 = event.getX();
					y2 = event.getY();
					float dx = x2 - x1;
					float dy = y2 - y1;
					// Example: down at (100,200) and up at (102,201) gives dx=2 and dy=1, both
					// under 3, so it counts as a tap and opens details for the current page. Up at
					// (110,200) gives dx=10, which is a swipe, so nothing opens.
					if (Math.abs(dx) < 3 && Math.abs(dy) < 3 && offerListener != null) {
						offerListener.showOfferDetails(offerList, offerPager.getCurrentItem(), true);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					x2 = event.getX();
					y2 = event.getY();
					dx = x2 - x1;
					dy = y2 - y1;
					// Example: a move with dx=20 and dy=5 is mostly horizontal, so the surrounding
					// scroll view is told not to intercept and the pager keeps the swipe.
					if (Math.abs(dy) < Math.abs(dx)) {
						scrollView.requestDisallowInterceptTouchEvent(true);
					}
					break;
				}
				// Returning false lets the ViewPager still handle every event for its own paging.
				return false;
			}
			
		});
		
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int page) {
				// Pages exist only after showOffers has set an adapter for a non-null offerList,
				// so offerList.size() is available here.
				offerCounter.setText(Utils.constructCounterText(getActivity(), page, offerList.size()));
				pageIndicator.setCurrentItem(page);
				// The first page passes mode 1 and every other page mode 0, when the host activity
				// implements OnTouchAboveListener.
				if (onTouchAboveListener == null) {
					return;
				}
				switch (page) {
				case 0:
					onTouchAboveListener.onNewTouchAboveMode(1);
					break;
				default:
					onTouchAboveListener.onNewTouchAboveMode(0);
					break;
				}
			}
			
		};
		
		offerPager.setOnPageChangeListener(onPageChangeListener);
		
		if (offerPager.getCurrentItem() > 0 && onTouchAboveListener != null) {
			onTouchAboveListener.onNewTouchAboveMode(0);
		}
		
		// The indicator is bound to the pager now; showOffers later calls notifyDataSetChanged
		// once the adapter is set.
		pageIndicator = (SimpleViewPagerIndicator) root.findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(offerPager);
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(MERCHANT_ID, merchantId);
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        // Each callback is stored only when the activity implements its interface, otherwise it
        // stays null. showMap and the pager listeners check for null before use.
        if (activity instanceof OfferListener) {
            offerListener = (OfferListener) activity;
        }
        if (activity instanceof MapListener) {
            mapListener = (MapListener) activity;
        }
        if (activity instanceof OnTouchAboveListener) {
            onTouchAboveListener = (OnTouchAboveListener) activity;
        }
        super.onAttach(activity);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.merchant_details_order:
			// The order is requested only with a connection; otherwise an error alert is shown and
			// no request is made.
			if (Utils.isConnectionAvailable(getActivity())) {
				requestOrder();
			} else {
				UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.error_buy_certificate);
			}
			break;
		case R.id.merchant_details_about_title_frame:
			toggleAbout();
			break;
		case R.id.merchant_phone:
			callPhone();
			break;
		case R.id.merchant_email:
			sendEmail();
			break;
		case R.id.merchant_web:
			openUrl();
			break;
		case R.id.merchant_details_contacts_title_frame:
			toggleContacts();
			break;
		case R.id.merchant_add_favorite:
			addFavorite();
			break;
		case R.id.merchant_remove_favorite:
			removeFavorite();
			break;
		}
	}

	
	/**
	 * Flips between VISIBLE and GONE; any other state, such as INVISIBLE, becomes VISIBLE.
	 */
	private void toggleContacts() {
		int current = contactsHolder.getVisibility();
		contactsHolder.setVisibility(current == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private void toggleAbout() {
		int current = aboutHolder.getVisibility();
		aboutHolder.setVisibility(current == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private void callPhone() {
		// Contact actions do nothing until the merchant has loaded or when the field is null.
		if (merchant != null) {
			if (merchant.phone != null) {
				Utils.callPhone(getActivity(), merchant.phone);
			}
		}
	}

	private void sendEmail() {
		if (merchant != null) {
			if (merchant.email != null) {
				Utils.sendEmail(getActivity(), merchant.email);
			}
		}
	}
	
	private void openUrl() {
		if (merchant != null) {
			if (merchant.web != null) {
				Utils.openUrl(getActivity(), merchant.web);
			}
		}
	}

	
	
	/**
	 * The reply arrives in onServiceResult as ACTION_REQUEST_ORDER.
	 */
	private void requestOrder() {
		NetworkServiceHelper.getInstance(getActivity()).requestOrder(onServiceResult, merchantId);
	}

	/**
	 * Must be called before onCreateView, which sends its requests with this id.
	 */
	public void setMerchantId(int id) {
        merchantId = id;
    }
    

    // читаем карточку мерчанта из локальной БД
    private void fetchMerchant() {
        // Any exception here, including the one thrown at merchant.service when the lookup gives
        // null, posts MERCHANT_NOT_FOUND, and the handler then closes the screen.
        try {
			DbMerchantHelper db = new DbMerchantHelper();
	        merchant = db.getMerchantById(merchantId);
	        // Only service merchants ask for order status; non-service merchants never show the
	        // order frame.
	        if (merchant.service) {
	        	NetworkServiceHelper.getInstance(getActivity()).requestOrderStatus(onServiceResult, merchantId);
	        }
	        // The shop list is requested only once the merchant was found; its reply runs
	        // fetchShopList.
	        NetworkServiceHelper.getInstance(getActivity()).requestShopListByMerchant(onServiceResult, merchantId);
	        uiHandler.sendEmptyMessage(MERCHANT_IS_READY);
		} catch (Exception e) {
			uiHandler.sendEmptyMessage(MERCHANT_NOT_FOUND);
			Log.e(TAG, Log.getStackTraceString(e));
		}
    }
    
    /**
     * SHOPLIST_IS_READY is posted even when reading fails; setupContacts then treats a null list
     * as zero shops.
     */
    private void fetchShopList() {
        try {
			DbMerchantHelper db = new DbMerchantHelper();
	        shopList = db.getShops(merchantId);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		uiHandler.sendEmptyMessage(SHOPLIST_IS_READY);        	
    }

    private void fetchOffers(int filterType) {
		try {
			DbOffersHelper db = new DbOffersHelper();
			offerList = db.getOfferListByMerchant(merchantId);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
			// The finally block always posts the message; showOffers skips its work when offerList
			// is still null.
			uiHandler.sendEmptyMessage(OFFER_LIST_IS_READY);
		}
    }
    
    /**
     * Posts no message itself; the order reply branch sends ORDER_IS_READY right after. On failure
     * order keeps its previous value.
     */
    private void fetchOrder() {
		try {
			DbMerchantHelper db = new DbMerchantHelper();
			order = db.getOrder(merchantId);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} 
    }
 
    /**
     * Non-empty details are shown in a dialog; otherwise the order URL is opened. Nothing happens
     * when no order was read, and exceptions are only logged.
     */
    private void showOrder() {
		try {
			if (order != null) {
				if (order.details != null && order.details.length() > 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setMessage(order.details);
					alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    			@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    		}
			    	});
					alertDialogBuilder.show();
				} else {
					Utils.openUrl(getActivity(), order.url);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} 
    }
    
    /**
     * Runs only from MERCHANT_IS_READY, which is posted after merchant was read successfully, so
     * merchant is non-null here.
     */
    private void showUi() {
    	updateFavorite();

		nameLabel.setText(merchant.name);
    	content.setVisibility(View.VISIBLE);
    	loadingIndicator.setVisibility(View.GONE);
    	scrollView.setVisibility(View.VISIBLE);

    	// The order frame is shown only for service merchants and is never hidden again here.
    	if (merchant.service) {
    		orderFrame.setVisibility(View.VISIBLE);
    		makeOrder.setText(R.string.order);
    	}
    	
		infoLabel.setText(merchant.info);
		// Each contact row is hidden when its value is empty; only the phone row gets its text set
		// here.
		if (Utils.isEmpty(merchant.email)) {
			email.setVisibility(TextView.GONE);
		} else {
			email.setVisibility(TextView.VISIBLE);
		}
		if (Utils.isEmpty(merchant.web)) {
			web.setVisibility(TextView.GONE);
		} else {
			web.setVisibility(TextView.VISIBLE);
		}
		if (Utils.isEmpty(merchant.phone)) {
			phone.setVisibility(TextView.GONE);
		} else {
			phone.setVisibility(TextView.VISIBLE);
			phone.setText(merchant.phone);
		}
		// Chooses a banner URL from the merchant's banner list for the logo image.
		String url = Utils.findProperUrl(getActivity(), merchant.bannerList);
		Utils.loadBitmapForced(url, logo, null);
		UiUtils.setDiscountDisplaying(merchant, this, true, merchant.offersCount);
    }

    /**
     * Each call builds a new adapter over the current offerList and resets the counter to the
     * pager's current item.
     */
    private void showOffers() {
    	if (offerList != null) {
        	offerPager.setOffscreenPageLimit(1);

        	OfferSimplePagerAdapter adapter = new OfferSimplePagerAdapter(getFragmentManager());
        	adapter.setOfferList(offerList);
        	offerPager.setAdapter(adapter);
        	offerPager.invalidate();
    		pageIndicator.notifyDataSetChanged();
    		
    		offerCounter.setVisibility(View.VISIBLE);
    		offerCounter.setText(Utils.constructCounterText(getActivity(), offerPager.getCurrentItem(), offerList.size()));
    		pagerHolder.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Exactly one of the two buttons is visible. Both are re-enabled here, which undoes the
     * disabling done by addFavorite and removeFavorite.
     */
    private void updateFavorite() {
    	if (merchant.favorite) {
    		addFavorite.setVisibility(View.GONE);
    		removeFavorite.setVisibility(View.VISIBLE);
    	} else {
    		addFavorite.setVisibility(View.VISIBLE);
    		removeFavorite.setVisibility(View.GONE);
    	}
    	addFavorite.setEnabled(true);
    	removeFavorite.setEnabled(true);
    }
    
    private void setupContacts() {
    	// Example: three shops give the contacts label followed by " (3)" and add three
    	// ShopItemView rows. No shops give " (0)" and a collapsed holder.
    	if (shopList == null || shopList.size() == 0) {
    		contactsText.setText(getResources().getString(R.string.contacts)+" (0)");
	    	contactsHolder.setVisibility(View.GONE);
    	} else {
    		contactsText.setText(getResources().getString(R.string.contacts)+" ("+shopList.size()+")");
	    	for (Shop shop : shopList) {
	    		ShopItemView item = new ShopItemView(getActivity(), shop.id);
	    		// The listener stored by onAttach, null when the host activity is no MapListener.
	    		item.setMapListener(mapListener);
				contactsHolder.addView(item);
	    	}
    	}
    }

    private void addFavorite() {
    	// Stays disabled until FAVORITE_CHANGED runs updateFavorite, so repeated taps send no
    	// duplicate requests.
    	addFavorite.setEnabled(false);
    	NetworkServiceHelper.getInstance(getActivity()).addToFavorites(onServiceResult, merchantId);
    }

    private void removeFavorite() {
    	removeFavorite.setEnabled(false);
    	NetworkServiceHelper.getInstance(getActivity()).removeFavorite(onServiceResult, merchantId);
    }

	private void removeContacts() {
        getFragmentManager().beginTransaction().remove(shopListFragment).commit();
	}
    
    /**
     * Built with a null Handler, so onReceiveResult runs on whichever thread calls send. Database
     * reads happen there, and all view work is handed to uiHandler.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {

    	@Override
    	protected void onReceiveResult(int resultCode, Bundle resultData) {
    		Log.d(TAG, "onResult");
    		switch (resultCode) {
            case NetworkService.ACTION_REQUEST_OFFER_LIST: // offers by merchant loaded
                fetchOffers(resultData.getInt("extra_filter_type"));
                break;
            case NetworkService.ACTION_REQUEST_MERCHANT_DETAILS: // merchant details loaded
                fetchMerchant();
                break;
            case NetworkService.ACTION_REQUEST_SHOP_LIST: // shop list loaded
                fetchShopList();
                break;
            case NetworkService.ACTION_MERCHANT_ADD_FAVORITE: // added to favorites
                // The numeric result is checked against RESULT_OK in notifyFavorite.
                notifyFavorite(true, resultData.getInt("extra_result"));
            	break;
            case NetworkService.ACTION_MERCHANT_REMOVE_FAVORITE: // removed from favorites
                notifyFavorite(false, resultData.getInt("extra_result"));
            	break;
           case NetworkService.ACTION_REQUEST_ORDER: // order details loaded
        	   // On success the order is read from the database before ORDER_IS_READY is posted.
        	   // On failure the ApiError travels in msg.obj to showOrderFail.
        	   if (Utils.isResponseOk(resultData)) {
        		   fetchOrder();
        		   uiHandler.sendEmptyMessage(ORDER_IS_READY);
        	   } else {
	               Message msg = new Message();
	               msg.what = ORDER_FAILED;
	               msg.obj = resultData.getSerializable("extra_object");
  	               uiHandler.sendMessage(msg);
        	   }
               break;
    		}
    	}
    };
    
	/**
	 * The flag changes only on success, but the message is sent either way, so the buttons are
	 * re-enabled. Example: a failed add leaves favorite false, and the add button shows and is
	 * enabled again.
	 */
	private void notifyFavorite(boolean isFavorite, int result) {
		if (result == NetworkService.RESULT_OK) {
			merchant.favorite = isFavorite;
		}
		uiHandler.sendEmptyMessage(FAVORITE_CHANGED);
	}

	@Override
	protected void initHandler() {
		// Installs the callback on the inherited uiHandler; every message posted by the fetch
		// methods lands here.
		uiHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				boolean handled = true;
				Log.d(TAG, "handleMessage");
				// While paused, every message is kept and handled again on resume.
				if (!isPaused) {
					switch (msg.what) {
					case MERCHANT_IS_READY:
						showUi();
						break;
					case SHOPLIST_IS_READY:
						setupContacts();
						break;
					case FAVORITE_CHANGED:
						updateFavorite();
						break;
					case OFFER_LIST_IS_READY:
						showOffers();
						break;
					case ORDER_IS_READY:
						showOrder();
						break;
                    case ORDER_FAILED:
                        ApiError error = (ApiError) msg.obj;
                        showOrderFail(error);
                        break;
					case MERCHANT_NOT_FOUND:
						UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.error_brand_not_found);
						// After the alert, the back stack is popped so the fragment leaves the
						// missing merchant's screen.
						getActivity().getSupportFragmentManager().popBackStack();
						break;
					default:
						// Unknown codes report false so the Handler can process them elsewhere.
						handled = false;
						break;
					}
				} else {
					// While paused the message is handed to keepUntilResume, and its result
					// decides whether the message counts as handled.
					handled = keepUntilResume(msg);
				}
				return handled;
			}

		});
		
	}

    /**
     * Shows error.toString() in a dialog; a null error shows nothing.
     */
    private void showOrderFail(ApiError error) {
    	if (error != null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			String msg = error.toString();
			alertDialogBuilder.setMessage(msg);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    		}
	    	});
			alertDialogBuilder.show();
    	}
	}

	@Override
	public int getActionBarTitle() {
		return R.string.customer_page_title;
	}

	@Override
	public int getMenuItemTitleResId() {
		// Matches the section the user came from: the favorites title after
		// setAsOpenedFromFavorites, the catalog title otherwise.
		return openedFromFavorites ? R.string.menu_favorite : R.string.menu_catalog;
	}
}
