/*
 * Shows one of four merchant lists chosen by mode: merchants for an offer handed in by the caller,
 * search results, online merchants, or favorites. The mode is set by setMerchantListByOffer,
 * setSearch, showOnline or showFavorites before the view exists, and survives in saved state
 * together with offerId and searchText. updateList and onHiddenChanged either post the offer list
 * straight to uiHandler or request data through NetworkServiceHelper. onServiceResult then reads
 * the matching rows from DbMerchantHelper by filter type and posts them to uiHandler, which stores
 * them and calls showMerchants. Clicks go to ShopListener in offer mode and to MerchantListener
 * otherwise.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.MerchantListener;
import com.dm.dmbook5.fragment.interfaces.ShopListener;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.MerchantListAdapter;
import com.dm.dmbook5.ui.adapters.MerchantListForShopsAdapter;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class MerchantListFragment extends CitySearchableFragment implements
		Entitled, MenuUpdater {

	public static final String TAG = MerchantListFragment.class.toString();

	private static final int MERCHANT_LIST_IS_READY = 1;
	private static final String OFFER_ID = "offer_id";

	/**
	 * Mode values; the default 0 matches no case, so updateList requests nothing and the loading
	 * indicator stays visible.
	 */
	public static final int MODE_BY_OFFER = 2;
	public static final int MODE_SEARCH = 3;
	public static final int MODE_BY_ONLINE = 5;
	public static final int MODE_BY_FAVORITE = 6;

	private static final String SEARCH = "search";
	private static final String MODE = "mode";

	private ListView lv;
	private View loadingIndicator;
	private View root;
	private TextView emptyLabel;

	private ArrayAdapter<Merchant> adapter;

	private MerchantListener merchantListener;
	private ShopListener shopListener;
	private ArrayList<Merchant> merchantList;
	private int offerId;
	private int mode;

	/**
	 * Starts empty and is changed only by a non-null setSearch argument or restored state.
	 */
	private String searchText = "";

	ResultReceiver onServiceResult = new ResultReceiver(null) {

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.d(TAG, "onResult");
			switch (resultCode) {
			/** Services results */
			case NetworkService.ACTION_REQUEST_MERCHANT_LIST:
				fetchMerchantList(resultData.getInt("extra_filter_type",
						-1));
				break;

			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Kept as a field because updateList changes its background in the online and favorite
		// modes.
		root = inflater.inflate(R.layout.fragment_merchant_list,
				container, false);
		loadingIndicator = root
				.findViewById(R.id.shops_progress_indicator);
		emptyLabel = (TextView) root.findViewById(R.id.merchant_list_empty);
		lv = (ListView) root.findViewById(android.R.id.list);
		loadingIndicator.setVisibility(View.VISIBLE);
		emptyLabel.setVisibility(View.GONE);
		lv.setVisibility(View.GONE);
		// Restored before updateList runs, so a recreated fragment reloads the same mode, search
		// text and offer.
		if (savedInstanceState != null) {
			offerId = savedInstanceState.getInt(OFFER_ID);
			searchText = savedInstanceState.getString(SEARCH);
			mode = savedInstanceState.getInt(MODE);
		}
		updateList();
		return root;
	}

	@Override
	public void updateList() {
		DmApplication.getDB();
		switch (mode) {
		// Offer mode makes no request: the list given to setMerchantListByOffer is posted straight
		// to the handler.
		case MODE_BY_OFFER:
			uiHandler.obtainMessage(MERCHANT_LIST_IS_READY, merchantList).sendToTarget();
			break;
		case MODE_SEARCH:
			NetworkServiceHelper.getInstance(getActivity()).searhMerchants(
					onServiceResult, searchText);
			break;
		case MODE_BY_ONLINE:
			// The online and favorite modes switch to a light tiled background with black
			// empty-label text; onHiddenChanged repeats only the requests, not this styling.
			root.setBackgroundResource(R.drawable.bg_light_tile);
			emptyLabel.setTextColor(getResources().getColor(R.color.black));
			NetworkServiceHelper.getInstance(getActivity())
					.requestMerchantListOnline(onServiceResult);
			break;
		case MODE_BY_FAVORITE:
			root.setBackgroundResource(R.drawable.bg_light_tile);
			emptyLabel.setTextColor(getResources().getColor(R.color.black));
			NetworkServiceHelper.getInstance(getActivity())
					.requestFavoriteMerchantList(onServiceResult);
			break;

		default:
			break;
		}
	}

	/**
	 * A null search keeps the previous text, but the mode still becomes MODE_SEARCH.
	 */
	public void setSearch(String search) {
		if (search != null)
			searchText = search;
		mode = MODE_SEARCH;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		// Only online mode gets the city search menu; other modes are left with a cleared menu
		// plus whatever the superclass adds.
		if (mode == MODE_BY_ONLINE)
			inflater.inflate(R.menu.menu_city_search, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These three values are read back in onCreateView; the merchant list itself is not saved.
		outState.putInt(OFFER_ID, offerId);
		outState.putString(SEARCH, searchText);
		outState.putInt(MODE, mode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions include header views, so the list index is position minus
		// getHeaderViewsCount. Offer mode opens the shops for that merchant and offerId; other
		// modes open the pager or the details, flagging whether the list is favorites.
		if (mode == MODE_BY_OFFER) {
			if (shopListener != null) {
				Merchant merchant = merchantList.get(position
						- l.getHeaderViewsCount());
				shopListener.showShopListByMerchantAndOffer(merchant, offerId);
			}
		} else {
			if (merchantListener != null && merchantList != null) {
				if (Utils.isSupoortSliding()) {
					merchantListener.showMerchantPager(position
							- l.getHeaderViewsCount(), merchantList);
				} else {
					merchantListener.showMerchantDetails(merchantList.get(
							position - l.getHeaderViewsCount()).id,
							mode == MODE_BY_FAVORITE);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Each listener stays null when the host does not implement it, and the matching click
		// branch then does nothing.
		if (activity instanceof MerchantListener)
			merchantListener = (MerchantListener) activity;
		if (activity instanceof ShopListener)
			shopListener = (ShopListener) activity;
		super.onAttach(activity);
	}

	private void fetchMerchantList(int filterType) {
		// The list read here goes to the UI thread in the ready message, which sets merchantList
		// there, so the rows shown and the list a click reads stay the same.
		ArrayList<Merchant> list = merchantList;
		try {
			DbMerchantHelper db = new DbMerchantHelper();
			switch (filterType) {
			// merchants for an offer
			case NetworkService.FILTER_OFFER:
				list = db.getMerchantsByOfferId(offerId);
				break;
			// online merchants
			case NetworkService.FILTER_ONLINE:
				list = db.getMerchantsOnline();
				break;
			// favorite merchants
			case NetworkService.FILTER_FAVORITES:
				list = db.getMerchantsFavorite();
				break;
			// search results
			case NetworkService.FILTER_SEARCH:
				list = db.getMerchantsBySearch(searchText);
				break;

			// Any other filter type, like a thrown exception, leaves list as the current
			// merchantList, so the ready message shows it again.
			default:
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		uiHandler.obtainMessage(MERCHANT_LIST_IS_READY, list).sendToTarget();
	}

	@Override
	protected void initHandler() {
		// A message arriving while paused is kept and handled again on resume.
		uiHandler = new Handler(new Handler.Callback() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean handleMessage(Message msg) {
				boolean handled = true;
				if (!isPaused) {

					switch (msg.what) {
					case MERCHANT_LIST_IS_READY:
						merchantList = (ArrayList<Merchant>) msg.obj;
						showMerchants();
						break;
					default:
						// Returning false passes other message codes on to the Handler's own
						// handleMessage.
						handled = false;
						break;
					}
				} else {
					handled = keepUntilResume(msg);
				}
				return handled;
			}
		});

	}

	private void showMerchants() {
		loadingIndicator.setVisibility(View.GONE);
		if (!Utils.isEmpty(merchantList)) {
			emptyLabel.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			// Offer mode uses MerchantListForShopsAdapter with offerId; every other mode gets a
			// MerchantListAdapter built with the same arguments.
			if (mode == MODE_BY_OFFER) {
				adapter = new MerchantListForShopsAdapter(getActivity(),
						merchantList, offerId);
			} else if (mode == MODE_BY_ONLINE || mode == MODE_BY_FAVORITE) {
				adapter = new MerchantListAdapter(getActivity(), merchantList,
						true);
			} else {
				adapter = new MerchantListAdapter(getActivity(), merchantList,
						true);
			}
			setListAdapter(adapter);
		} else {
			// For a null or empty list the list is hidden and its adapter cleared; favorites show
			// their own empty text, every other mode the brands text.
			emptyLabel.setVisibility(View.VISIBLE);
			emptyLabel
					.setText(getString(mode == MODE_BY_FAVORITE ? R.string.empty_for_favorites
							: R.string.empty_brands));
			lv.setVisibility(View.GONE);
			lv.setAdapter(null);

		}
	}

	@Override
	public int getActionBarTitle() {
		// Search mode and the default mode 0 return 0.
		int resId = 0;
		switch (mode) {
		case MODE_BY_ONLINE:
			resId = R.string.menu_online;
			break;
		case MODE_BY_FAVORITE:
			resId = R.string.menu_favorite;
			break;
		case MODE_BY_OFFER:
			resId = R.string.where_to_use;
			break;
		default:
			break;
		}

		return resId;
	}

	public void showFavorites() {
		mode = MODE_BY_FAVORITE;
	}

	public void showOnline() {
		mode = MODE_BY_ONLINE;
	}

	@Override
	public int getMenuItemTitleResId() {
		// Only the online and favorite modes have a menu title; the offer and search modes return
		// 0.
		int resId = 0;
		switch (mode) {
		case MODE_BY_ONLINE:
			resId = R.string.menu_online;
			break;
		case MODE_BY_FAVORITE:
			resId = R.string.menu_favorite;
			break;

		default:
			break;
		}

		return resId;
	}

	/**
	 * Stores the caller's list as given; it must be set before the view is created, because
	 * updateList in onCreateView posts it.
	 */
	public void setMerchantListByOffer(ArrayList<Merchant> merchantList,
			int offerId) {
		this.merchantList = merchantList;
		this.offerId = offerId;
		this.mode = MODE_BY_OFFER;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// When the fragment is shown again it reloads with the same per-mode request as
		// updateList; hiding it does nothing.
		if (!hidden) {
			switch (mode) {
			case MODE_BY_OFFER:
				uiHandler.obtainMessage(MERCHANT_LIST_IS_READY, merchantList).sendToTarget();
				break;
			case MODE_SEARCH:
				NetworkServiceHelper.getInstance(getActivity()).searhMerchants(
						onServiceResult, searchText);
				break;
			case MODE_BY_ONLINE:
				NetworkServiceHelper.getInstance(getActivity())
						.requestMerchantListOnline(onServiceResult);
				break;
			case MODE_BY_FAVORITE:
				NetworkServiceHelper.getInstance(getActivity())
						.requestFavoriteMerchantList(onServiceResult);
				break;

			default:
				break;
			}
		}
		super.onHiddenChanged(hidden);
	}

}
