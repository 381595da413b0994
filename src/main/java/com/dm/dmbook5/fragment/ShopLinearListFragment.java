/*
 * Shows a list of shops as rows, each row hosting its own ShopDetailsFragment and a map button,
 * plus a merchant header when the fragment is not embedded. onCreateView either draws a list that
 * was set or restored, or asks NetworkServiceHelper for shops by offer and merchant, by merchant,
 * or for one shop. The reply reaches onServiceResult, whose fetch methods read DbMerchantHelper
 * into shopList or ownerMerchant and post SHOP_LIST_IS_READY or MERCHANT_IS_READY to uiHandler.
 * Drawing the list then requests the merchant of the first shop, and that reply fills the header.
 * The setters take effect only if called before onCreateView, apart from updateShopList.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MapListener;
import com.dm.dmbook5.fragment.interfaces.MerchantListener;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class ShopLinearListFragment extends DiscountFragment implements Entitled, View.OnClickListener {

	/**
	 * Chooses the layout; when true the header views are never looked up, so header code must stay
	 * behind !embedded checks.
	 */
	private boolean embedded;

	public static final String TAG = ShopLinearListFragment.class.toString();

	private LinearLayout shopListView;
	private final BitmapDownloader downloader = BitmapDownloader.getInstance();
	private ArrayList<Shop> shopList;
	private MapListener mapListener;
	private MerchantListener merchantListener;
	/**
	 * merchantId, offerId and shopId count as set only when greater than zero, as onCreateView
	 * tests them.
	 */
	private int merchantId;
	private int offerId;
	/**
	 * What codes posted to uiHandler once DB data is in the fields.
	 */
	private static final int SHOP_LIST_IS_READY = 1;
	private static final int MERCHANT_IS_READY = 2;
	private static final String SHOP_LIST = "shop_list";
	private static final String SHOP_ID = "shop_id";
	private static final String OFFER_ID = "offer_id";
	private static final String MERCHANT_ID = "merchant_id";
	private View header;
	private int shopId;
	private Merchant ownerMerchant;
	private TextView merchantTitle;
	private ImageView headerLogo;
	private ProgressBar headerIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View root;
		if (embedded)
			root = inflater.inflate(R.layout.fragment_shop_linear_list, container, false);
		else
			root = inflater.inflate(R.layout.fragment_shop_list_stand_alone, container, false);

		shopListView = (LinearLayout) root.findViewById(R.id.shop_linear_list_view);
		header = root.findViewById(R.id.shop_header_holder);
		// The header stays invisible until the owner merchant has loaded, and tapping it opens
		// that merchant through onClick.
		if (!embedded) {
			header.setVisibility(View.INVISIBLE);
			header.setOnClickListener(this);
			headerLogo = (ImageView) root.findViewById(R.id.merchant_logo);
			headerIndicator = (ProgressBar) root.findViewById(R.id.merchant_row_indicator1);
			merchantTitle = (TextView) root.findViewById(R.id.merchant_name);
			findDiscountViews(root);
		}

		// Restored values override anything given through the setters.
		if (savedInstanceState != null) {
			shopId = savedInstanceState.getInt(SHOP_ID);
			offerId = savedInstanceState.getInt(OFFER_ID);
			merchantId = savedInstanceState.getInt(MERCHANT_ID);
			shopList = getShopList(savedInstanceState);
		}

		// An existing list wins, then offerId, then merchantId, then shopId; for example
		// merchantId 5 with offerId 0 asks for the shops of merchant 5 only.
		if (shopList != null) {
			showShopList();
			requestOwnerMerchant();
		} else if (offerId > 0)
			NetworkServiceHelper.getInstance(getActivity()).requestShopListByMerchantAndOffer(onServiceResult,
					merchantId, offerId);
		else if (merchantId > 0)
			NetworkServiceHelper.getInstance(getActivity()).requestShopListByMerchant(onServiceResult, merchantId);
		else if (shopId > 0)
			NetworkServiceHelper.getInstance(getActivity()).requestShopDetails(onServiceResult, shopId);

		return root;
	}

	/**
	 * Returns null when the key is absent or holds another type, which sends onCreateView down the
	 * network request path.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Shop> getShopList(Bundle savedInstanceState) {
		ArrayList<Shop> shops = null;
		try {
			shops = (ArrayList<Shop>) savedInstanceState.getSerializable(SHOP_LIST);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return shops;
	}

	public void setShopList(ArrayList<Shop> list) {
		shopList = list;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(SHOP_LIST, shopList);
		outState.putInt(OFFER_ID, offerId);
		outState.putInt(SHOP_ID, shopId);
		outState.putInt(MERCHANT_ID, merchantId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Either listener stays null when the activity lacks that interface; their users check for
	 * null.
	 */
	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof MapListener)
			mapListener = (MapListener) activity;

		if (activity instanceof MerchantListener)
			merchantListener = (MerchantListener) activity;

		super.onAttach(activity);
	}

	/**
	 * The message is posted even on failure, so the UI still reacts; an exception leaves the
	 * previous shopList in place.
	 */
	private void fetchShop() {
		try {
			DbMerchantHelper db = new DbMerchantHelper();
			Shop shop = db.getShopById(shopId);
			shopList = new ArrayList<Shop>();
			shopList.add(shop);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		uiHandler.sendEmptyMessage(SHOP_LIST_IS_READY);
	}

	/**
	 * If loading fails, ownerMerchant can stay null and showHeader then does nothing.
	 */
	private void fetchOwnerMerchant() {
		try {
			DbMerchantHelper db = new DbMerchantHelper();
			ownerMerchant = db.getMerchantById(merchantId);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		uiHandler.sendEmptyMessage(MERCHANT_IS_READY);
	}

	/**
	 * A filter type other than the two handled leaves shopList unchanged.
	 */
	private void fetchShopList(int filterType) {
		try {
			DbMerchantHelper db = new DbMerchantHelper();
			switch (filterType) {
			case NetworkService.FILTER_MERCHANT:
				shopList = db.getShops(merchantId);
				break;
			case NetworkService.FILTER_OFFER_AND_MERCHANT:
				shopList = db.getShopsByOfferAndMerchantId(offerId, merchantId);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		uiHandler.sendEmptyMessage(SHOP_LIST_IS_READY);
	}

	/**
	 * Rebuilds every row from scratch; a null or empty list shows an error alert and pops this
	 * fragment off the back stack.
	 */
	private void showShopList() {
		shopListView.removeAllViews();

		if (!Utils.isEmpty(shopList)) {

			// Title carries the shop count, so three shops show the shops title followed by "
			// (3)".
			if (!embedded)
				getSherlockActivity().getSupportActionBar().setTitle(
						"   " + getResources().getString(R.string.shops_title) + " (" + String.valueOf(shopList.size())
								+ ")");

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (Shop shop : shopList) {
				final View row = inflater.inflate(R.layout.shop_row_expandable, shopListView, false);
				row.setTag(shop);
				final View detailsHolder = row.findViewById(R.id.shop_row_expandable_details);
				// The holder is tagged with shop.toString() so the lookup below and the fragment
				// tag share one key, and gets a generated id because each inflated row would
				// otherwise repeat the layout's id as the fragment container.
				detailsHolder.setTag(shop.toString());
				detailsHolder.setId(DmApplication.generateOwnId());
				TextView address = (TextView) row.findViewById(R.id.shop_row_expandable_address);
				address.setText(shop.address);
				TextView place = (TextView) row.findViewById(R.id.shop_row_expandable_place);
				TextView dist = (TextView) row.findViewById(R.id.shop_row_expandable_distance);
				if (Utils.isEmpty(shop.place))
					place.setVisibility(View.GONE);
				else
					place.setText(shop.place);

				ImageButton mapButton = (ImageButton) row.findViewById(R.id.shop_row_expandable_map);
				mapButton.setTag(shop);
				shopListView.addView(row);
				// Empty text when no current location is known.
				dist.setText(getDistanceText(shop));

				Shop taggedShop = (Shop) row.getTag();
				View taggedHolder = row.findViewWithTag(taggedShop.toString());
				ShopDetailsFragment fr = (ShopDetailsFragment) getFragmentManager().findFragmentByTag(taggedShop.toString());
				// A details fragment registered under the shop's tag sits in a row removed above,
				// so it is removed and a new one is added to this row's holder.
				if (fr != null)
					getFragmentManager().beginTransaction().remove(fr).commit();
				fr = new ShopDetailsFragment();
				fr.setShopId(taggedShop.id);
				// The replace targets this row's generated holder id under the shop's tag, so the
				// next rebuild can find and remove it.
				getFragmentManager().beginTransaction()
						.replace(taggedHolder.getId(), fr, taggedShop.toString()).commit();
				row.requestLayout();
				// The shop is read back from the button's tag and sent to the map as a one-element
				// list.
				mapButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Shop shop = (Shop) v.getTag();
						if (mapListener != null) {
							ArrayList<Shop> shops = new ArrayList<Shop>();
							shops.add(shop);
							mapListener.showShopsOnMap(shops);
						}
					}
				});
			}
		} else {
			UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.error_shop_not_found);
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Built with a null Handler, so onReceiveResult runs on whichever thread sends the result; the
	 * fetch methods therefore only fill fields and leave view work to uiHandler.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.d(TAG, "onResult");

			switch (resultCode) {
			case NetworkService.ACTION_REQUEST_MERCHANT_DETAILS:
				fetchOwnerMerchant();
				break;
			case NetworkService.ACTION_REQUEST_SHOP_DETAILS:
				fetchShop();
				break;
			case NetworkService.ACTION_REQUEST_SHOP_LIST:
				// The filter type chooses which DB query fetchShopList runs.
				fetchShopList(resultData.getInt("extra_filter_type"));
				break;
			default:
				break;
			}
		}

	};

	public void setMerchantAndOfferId(int merchantId, int offerId) {
		this.merchantId = merchantId;
		this.offerId = offerId;
	}

	/**
	 * Distance in metres from Location.distanceTo, formatted by LocationHelper.
	 */
	private String getDistanceText(Shop shop) {
		String s;
		final Location current = LocationHelper.getCurrentLocation(getActivity());
		if (current == null)
			s = "";
		else {
			// The provider name is left empty; only the coordinates matter for distanceTo.
			Location l = new Location("");
			l.setLatitude(shop.lat);
			l.setLongitude(shop.lon);
			final Float distance = current.distanceTo(l);
			s = LocationHelper.formatDistanceIntoText(distance, getActivity());
		}
		return s;
	}

	@Override
	protected void initHandler() {
		uiHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Messages arriving while paused are kept and handled again on resume.
				if (isPaused)
					return keepUntilResume(msg);
				// Unknown codes return false so the message is not treated as handled.
				switch (msg.what) {
				case SHOP_LIST_IS_READY:
					// Drawing comes first because requestOwnerMerchant reads the first shop of the
					// list just drawn.
					showShopList();
					requestOwnerMerchant();
					return true;
				case MERCHANT_IS_READY:
					if (!embedded)
						showHeader();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Header views exist only in the stand-alone layout, hence the embedded check.
	 */
	private void showHeader() {
		if (!embedded && ownerMerchant != null) {
			header.setVisibility(View.VISIBLE);
			merchantTitle.setText(ownerMerchant.name);
			final String url = Utils.findProperUrl(getActivity(), ownerMerchant.bannerList);
			Utils.loadBitmapForced(url, headerLogo, headerIndicator);
			UiUtils.setDiscountDisplaying(ownerMerchant, this);
		}
	}

	/**
	 * Every drawn list triggers a merchant request; merchantId is overwritten with the first
	 * shop's merchant, which the header click then opens.
	 */
	private void requestOwnerMerchant() {
		if (!Utils.isEmpty(shopList)) {
			final Shop shop = shopList.get(0);
			NetworkServiceHelper.getInstance(getActivity()).requestMerchantDetails(onServiceResult, shop.merchantId);
			merchantId = shop.merchantId;
		}
	}

	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}

	@Override
	public int getActionBarTitle() {
		return R.string.shops_title;
	}

	/**
	 * Redraws at once, so shopListView must already exist from onCreateView.
	 */
	public void updateShopList(ArrayList<Shop> shopList) {
		this.shopList = shopList;
		showShopList();
	}

	/**
	 * Must be called before onCreateView, which chooses the layout from this flag.
	 */
	public void setEmbedded(boolean noScroll) {
		embedded = noScroll;
	}

	@Override
	public void onClick(View v) {
		// Only the header holder registers this listener, so other ids fall through.
		switch (v.getId()) {
		case R.id.shop_header_holder:
			if (merchantListener != null)
				merchantListener.showMerchantDetails(merchantId);
			break;
		}
	}
}
