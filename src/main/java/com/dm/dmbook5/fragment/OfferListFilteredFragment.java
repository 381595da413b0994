/*
 * Lists offers, offers grouped by merchant, or places (merchants that have offers), cycling
 * through the three with the header's mode button and filtering by a category or subcategory
 * picked in a CategoriesFragment overlay. Requests go through NetworkServiceHelper with the
 * onServiceResult receiver, whose callback reads the matching list from the local database and
 * posts it to uiHandler; the handler stores it in offerList or merchantList and rebuilds the
 * adapter. The grouped view is built locally from offerList with no request. The selection
 * callbacks set state, selectedFilter, the category ids and filterTitle before requesting, and the
 * fetch methods read those ids when the result arrives. Item clicks and search queries are passed
 * to the activity's OfferListener.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.OfferListener;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.MerchantListForOffersAdapter;
import com.dm.dmbook5.ui.adapters.OfferListAdapter;
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class OfferListFilteredFragment extends CitySearchableFragment implements View.OnClickListener, Entitled, MenuUpdater,
		CategoriesFragment.OnCategorySelectedListener, CategoriesFragment.OnSubCategorySelectedListener,
		CategoriesFragment.OnAllSelectedListener {

	public static final String TAG = OfferListFilteredFragment.class.toString();
	/**
	 * Message codes for uiHandler; each message carries the freshly read list in obj.
	 */
	private static final int OFFER_LIST_IS_READY = 1;
	private static final int MERCHANT_LIST_IS_READY = 2;
	/**
	 * The fragment's own filter codes, used by requestOffers and requestPlaces; the fetch methods
	 * switch on NetworkService's filter codes instead.
	 */
	private static final int FILTER_ALL = 0;
	private static final int FILTER_CATEGORY = 1;
	private static final int FILTER_SUBCATEGORY = 2;

	/**
	 * Display modes; toggleList cycles offers, then offers grouped by merchant, then places, then
	 * back to offers.
	 */
	private static final int STATE_OFFERS = 1;
	private static final int STATE_OFFERS_GROUPED_BY_MERCHANTS = 2;
	private static final int STATE_PLACES = 3;

	private TextView emptyLabel;
	private ListView lv;
	private View header;
	private View loadingIndicator;
	private View showCategories;
	private TextView showCategoriesTitle;
	private View showBrands;
	private TextView showBrandsTitle;
	private ImageView arrowCycle;

	/**
	 * The last offer list delivered to the handler; the grouped merchant list and each merchant's
	 * preloaded offers are derived from it.
	 */
	private ArrayList<Offer> offerList;
	/**
	 * Holds either merchants built from offerList in grouped mode or merchants read from the
	 * database in places mode; clicks index into it in both modes.
	 */
	private ArrayList<Merchant> merchantList;

	private OfferListAdapter offerAdapter;
	private ArrayAdapter<Merchant> merchantAdapter;
	/**
	 * The category ids are read by the fetch methods when the service answers, not when the
	 * request is made, so changing them in between changes what is read.
	 */
	private int categoryId;
	private String filterTitle;
	private int subCategoryId;

	private int selectedFilter = FILTER_ALL;
	private int state = STATE_OFFERS;
	/**
	 * Set by a click in grouped mode; fetchOffers reads its id for merchant-filtered results.
	 */
	private Merchant selectedMerchant;

	private OfferListener offerListener;
	
	@Override
	public int getActionBarTitle() {
		return R.string.menu_offers;
	}

	@Override
	public int getMenuItemTitleResId() {
		return R.string.menu_offers;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is cleared before the superclass runs; a real adapter is set only when
		// showOfferList or showMerchantList gets data.
		lv = getListView();
		setListAdapter(null);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAllSelected() {
		// Drops any category filter and requests again in the current mode, with the default
		// title, the same values that resetFilter sets.
		showLoading();
		filterTitle = getResources().getString(R.string.offers_by_categories);
		selectedFilter = FILTER_ALL;
		requestList(state);
	}

	@Override
	public void onAttach(Activity activity) {
		// If the activity does not implement OfferListener, offerListener stays null; only the
		// plain offers click branch and search check it before use.
		if (activity instanceof OfferListener) {
			offerListener = (OfferListener) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCategorySelected(int categoryId, String title) {
		this.categoryId = categoryId;
		selectedFilter = FILTER_CATEGORY;
		filterTitle = title;
		showLoading();
		requestList(state);
	}

	@Override
	public void onClick(View v) {
		// The categories section opens the filter overlay; the brands section advances to the next
		// display mode.
		switch (v.getId()) {
		case R.id.offer_header_by_categories_section:
			showCategories();
			break;
		case R.id.offer_header_by_brands_section:
			toggleList();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Existing items are removed first, so only the search menu remains after inflation.
		menu.clear();
		inflater.inflate(R.menu.menu_search, menu);
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing is consumed without filtering; only a submitted query starts a search.
				return true;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				return true;
			}
		};
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(queryTextListener);
			// The expand listener is attached by position, to the second item of the inflated
			// menu; while it is expanded the action-bar icon is swapped for a transparent one, and
			// it is restored on collapse.
			menu.getItem(1).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					((SherlockFragmentActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_menu_transparent);
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					((SherlockFragmentActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_menu);
					return true;
				}
			});
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View root = inflater.inflate(R.layout.fragment_offer_list, container, false);
		loadingIndicator = root.findViewById(R.id.actions_progress_indicator);
		emptyLabel = (TextView) root.findViewById(R.id.offer_list_empty);
		lv = (ListView) root.findViewById(android.R.id.list);
		setupHeader(inflater);

		showLoading();
		City city = LocationHelper.getFilterCity(getActivity());
		int tempCityId = LocationHelper.getTempCityId(getActivity());
		// Cached offers are kept when the stored temp city id is non-zero and equals the filter
		// city, or when no filter city is set (the activity clears it when destroyed, as on a
		// turn). Otherwise the cache is cleared and the new city id stored, so offers cached for
		// another city are not listed.
		if (city == null || tempCityId != 0 && tempCityId == city.id) {
			// nothing to do
		} else {
			// wrong cached data, clear it
			DbOffersHelper db = new DbOffersHelper();
			db.clearOfferList();
			LocationHelper.setTempCityId(city.id, getActivity());
		}

		// The first load always requests the unfiltered offer list, whatever the stored filter.
		updateList();

		return root;
	}

	@Override
	public void updateList() {
		NetworkServiceHelper.getInstance(getActivity()).requestOfferList(onServiceResult);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions count the header views, so their number is subtracted to index the data; with
		// one header, row position 3 is list element 2.
		switch (state) {
		case STATE_OFFERS:
			if (offerListener != null) {
				offerListener.showOfferDetails(offerList, position - l.getHeaderViewsCount(), false);
			}
			break;
		case STATE_OFFERS_GROUPED_BY_MERCHANTS:
			// Grouped mode shows the merchant's offers from the already loaded offerList instead
			// of querying again.
			selectedMerchant = merchantList.get(position - l.getHeaderViewsCount());
			ArrayList<Offer> offerListByMerchant = constructPreloadedOfferList(selectedMerchant.id );
			offerListener.showOfferListPreloaded(offerListByMerchant, selectedMerchant);
			break;
		case STATE_PLACES:
			// In places mode the activity is asked to load that merchant's offers itself.
			offerListener.showOfferListByMerchant(merchantList.get(position - l.getHeaderViewsCount()));
			break;

		default:
			break;
		}
	}

	@Override
	public void onSubCategorySelected(int subCategoryId, String title) {
		this.subCategoryId = subCategoryId;
		selectedFilter = FILTER_SUBCATEGORY;
		filterTitle = title;
		showLoading();
		requestList(state);
	}

	public void search(String query) {
		if (offerListener != null) {
			offerListener.showOfferListBySearch(query);
		}
	}

	@Override
	protected void initHandler() {
		uiHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				boolean isHandled = true;
				// While paused, a message is kept without touching the views and sent again on
				// resume. The lists read on the worker thread arrive in msg.obj and are set here.
				if (!isPaused) {
					switch (msg.what) {
					case OFFER_LIST_IS_READY:
						offerList = (ArrayList<Offer>) msg.obj;
						showOfferList();
						break;
					case MERCHANT_LIST_IS_READY:
						merchantList = (ArrayList<Merchant>) msg.obj;
						showMerchantList(STATE_PLACES);
						break;
					default:
						isHandled = false;
						break;
					}
				} else {
					isHandled = keepUntilResume(msg);
				}
				return isHandled;
			}
		});
	}

	/**
	 * From already loaded list
	 */
	private void constructMerchantList() {
		// Each distinct creatorMerchantid becomes one Merchant, in first-seen order, with
		// offersCount set to its number of offers; the name and logo come from that merchant's
		// first offer. For offers from merchants 7, 3 and 7 the result is merchant 7 with a count
		// of 2, then merchant 3 with a count of 1.
		merchantList = new ArrayList<Merchant>();
		if (!Utils.isEmpty(offerList)) {
			boolean isExist;
			// Each offer is looked up by a linear scan of the merchants built so far, so the work
			// grows with offers times merchants.
			for (Offer offer: offerList) {
				isExist = false;
				for (Merchant existsMerchant: merchantList) {
					if (existsMerchant.id == offer.creatorMerchantid) {
						existsMerchant.offersCount++;
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					Merchant merchant = new Merchant();
					merchant.id = offer.creatorMerchantid;
					merchant.name = offer.creatorBrandName;
					merchant.bannerList = new HashMap<String, String>();
					merchant.bannerList.put("128x37", offer.merchantLogoUrlSmall);
					merchant.offersCount = 1;
					merchantList.add(merchant);
				}
			}
		}
	}
	
	private ArrayList<Offer> constructPreloadedOfferList(int merchantId) {
		// Keeps the order of the loaded offers; the result is empty when nothing is loaded or no
		// offer matches merchantId.
		ArrayList<Offer> offerList = new ArrayList<Offer>();
		if (!Utils.isEmpty(this.offerList)) {
			for (Offer offer: this.offerList) {
				if (offer.creatorMerchantid == merchantId) {
					offerList.add(offer);
				}
			}
		}
		return offerList;
	}

	private void fetchMerchants(int filterType) {
		// Starts from the current list, so a failed query posts the previous list again; a message
		// is posted whether or not the read succeeds.
		ArrayList<Merchant> merchantList = this.merchantList;
		try {
			DbMerchantHelper db = new DbMerchantHelper();
			switch (filterType) {
			// The filter code comes from the service's result bundle and uses the ids held in the
			// fields at that moment.
			case NetworkService.FILTER_SUBCATEGORY:
				merchantList = db.getMerchantsBySubCategoryId(subCategoryId);
				break;
			case NetworkService.FILTER_CATEGORY:
				merchantList = db.getMerchantsByCategoryId(categoryId);
				break;
			default:
				merchantList = db.getMerchantList();
				break;
			}
			// Only merchants flagged hasOffers are kept for display.
			merchantList = selectHasOffers(merchantList);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		uiHandler.obtainMessage(MERCHANT_LIST_IS_READY, merchantList).sendToTarget();
	}

	/**
	 * Built without a Handler, so onReceiveResult runs on the thread that delivers the result, not
	 * the main thread; the fetch methods therefore post their lists to uiHandler instead of
	 * touching views.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.d(TAG, "onResult");
			switch (resultCode) {
			case NetworkService.ACTION_REQUEST_OFFER_LIST:
				// The filter type in the result decides which database query runs.
				fetchOffers(resultData.getInt("extra_filter_type"));
				break;
			case NetworkService.ACTION_REQUEST_MERCHANT_LIST:
				fetchMerchants(resultData.getInt("extra_filter_type"));
				break;
			default:
				break;
			}
		}
	};

	private void fetchOffers(int filterType) {
		// As with merchants, a failed query leaves the previous list to be posted, so the loading
		// state always ends.
		ArrayList<Offer> offerList = this.offerList;
		try {
			DbOffersHelper db = new DbOffersHelper();
			switch (filterType) {
			case NetworkService.FILTER_SUBCATEGORY:
				offerList = db.getOffersBySubCategoryId(subCategoryId);
				break;
			case NetworkService.FILTER_MERCHANT:
				// Needs selectedMerchant; if it is null the exception is caught and logged, and
				// the previous list is posted.
				offerList = db.getOfferListByMerchant(selectedMerchant.id);
				break;
			case NetworkService.FILTER_CATEGORY:
				offerList = db.getOffersByCategoryId(categoryId);
				break;
			default:
				offerList = db.getOfferList();
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		uiHandler.obtainMessage(OFFER_LIST_IS_READY, offerList).sendToTarget();
	}

	/**
	 * Both offer modes request offers, and the result goes through showOfferList, which sets the
	 * plain offers mode, so a filter chosen in grouped mode returns to the ungrouped list.
	 */
	private void requestList(int state) {
		switch (state) {
		case STATE_OFFERS:
		case STATE_OFFERS_GROUPED_BY_MERCHANTS:
			requestOffers(selectedFilter);
			break;
		case STATE_PLACES:
			requestPlaces(selectedFilter);
			break;
		default:
			break;
		}
		
	}

	/**
	 * A filter value with no case sends no request, leaving the loading indicator shown.
	 */
	private void requestOffers(int selectedFilter) {
		switch (selectedFilter) {
		case FILTER_ALL:
			NetworkServiceHelper.getInstance(getActivity()).requestOfferList(onServiceResult);
			break;
		case FILTER_CATEGORY:
			NetworkServiceHelper.getInstance(getActivity()).requestOfferListInCategory(onServiceResult, categoryId);
			break;
		case FILTER_SUBCATEGORY:
			NetworkServiceHelper.getInstance(getActivity()).requestOfferListInSubCategory(onServiceResult, subCategoryId);
			break;
		}
	}

	private void requestPlaces(int selectedFilter) {
		switch (selectedFilter) {
		case FILTER_ALL:
			NetworkServiceHelper.getInstance(getActivity()).requestMerchantList(onServiceResult);
			break;
		case FILTER_CATEGORY:
			NetworkServiceHelper.getInstance(getActivity()).requestMerchantListInCategory(onServiceResult, categoryId);
			break;
		case FILTER_SUBCATEGORY:
			NetworkServiceHelper.getInstance(getActivity()).requestMerchantListInSubCategory(onServiceResult, subCategoryId);
			break;
		}
	}

	/**
	 * Used when toggleList switches between places and offers, so a category chosen for one list
	 * type does not carry over to the other.
	 */
	private void resetFilter() {
		selectedFilter = FILTER_ALL;
		filterTitle = getResources().getString(R.string.offers_by_categories);
	}

	private void rotateImage(int stateToRotate) {
		// The arrow rotates 120 degrees about its centre, starting from the angle for the mode
		// being entered: grouped 0 to 120, places 120 to 240, offers 240 to 360. Each turn ends
		// where the next mode's turn starts, and fill-after holds the final angle between steps.
		int w=arrowCycle.getWidth();
		int h=arrowCycle.getHeight();
		int startAngle;
		switch (stateToRotate) {
		case STATE_OFFERS:
			startAngle = 240;
			break;
		case STATE_PLACES:
			startAngle = 120;
			break;
		case STATE_OFFERS_GROUPED_BY_MERCHANTS:
			startAngle = 0;
			break;
		default:
			startAngle = 240;
			break;
		}
		RotateAnimation anim = new RotateAnimation(startAngle, startAngle + 120, w / 2, h / 2);
		anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		anim.setDuration(300);
		arrowCycle.startAnimation(anim);
	}

	private ArrayList<Merchant> selectHasOffers(ArrayList<Merchant> merchantList) {
		ArrayList<Merchant> newMerchantList = new ArrayList<Merchant>();
		for (Merchant merchant: merchantList) {
			if (merchant.hasOffers) {
				newMerchantList.add(merchant);
			}
		}
		return newMerchantList;
	}

	private void setModeButtonText(int state) {
		// The mode button is labelled with the mode now shown; an unknown state leaves the label
		// unchanged.
		switch (state) {
		case STATE_OFFERS:
			showBrandsTitle.setText(R.string.by_product);
			break;
		case STATE_OFFERS_GROUPED_BY_MERCHANTS:
			showBrandsTitle.setText(R.string.by_brand);
			break;
		case STATE_PLACES:
			showBrandsTitle.setText(R.string.by_place);
			break;
		default:
			break;
		}
	}

	private void setupHeader(LayoutInflater inflater) {
		// The header is inflated without a parent and added as a list header, so it scrolls with
		// the rows; both of its sections send clicks to onClick.
		header = inflater.inflate(R.layout.offer_header, null);

		showCategories = header.findViewById(R.id.offer_header_by_categories_section);
		showCategories.setOnClickListener(this);
		showCategoriesTitle = (TextView) header.findViewById(R.id.offer_header_by_categories_title);

		showBrands = header.findViewById(R.id.offer_header_by_brands_section);
		showBrands.setOnClickListener(this);
		showBrandsTitle = (TextView) header.findViewById(R.id.offer_header_by_brands_title);
		arrowCycle = (ImageView) header.findViewById(R.id.offer_header_arrow_cicle);
		setModeButtonText(state);
		lv.addHeaderView(header);
	}

	private void showCategories() {
		CategoriesFragment categories = new CategoriesFragment();
		categories.setOnCategorySelectedListener(this);
		categories.setOnSubCategorySelectedListener(this);
		categories.setOnAllSelectedListener(this);
		// The overlay's filter type follows the mode; both offer modes use offer categories.
		switch (state) {
		case STATE_OFFERS:
		case STATE_OFFERS_GROUPED_BY_MERCHANTS:
			categories.setFilterType(CategoriesFragment.TYPE_OFFERS);
			break;
		case STATE_PLACES:
			categories.setFilterType(CategoriesFragment.TYPE_MERCHANTS_FOR_OFFERS);
			break;
		}
		// The overlay is added over offer_list_root with a back-stack entry, so Back removes it
		// and plays the exit animation.
		getFragmentManager().beginTransaction().setCustomAnimations(R.anim.top_to_center, 0, 0, R.anim.center_to_top).add(R.id.offer_list_root, categories)
				.addToBackStack(CategoriesFragment.TAG).commit();
	}

	private void showLoading() {
		emptyLabel.setVisibility(View.GONE);
		loadingIndicator.setVisibility(View.VISIBLE);
		// hide the list rows, keeping the first child (the header)
		int count = lv.getChildCount();
		for (int i = 1; i < count; i++) {
			lv.getChildAt(i).setVisibility(View.GONE);
		}
	}

	private void showMerchantList(int state) {
		// The mode is recorded before the try, so it changes even if updating the views throws.
		this.state = state;
		try {
			setModeButtonText(state);
			loadingIndicator.setVisibility(View.GONE);
			// An empty or missing list still gets a fresh empty adapter, so old rows are replaced
			// and the empty label is shown.
			if (!Utils.isEmpty(merchantList)) {
				merchantAdapter = new MerchantListForOffersAdapter(getActivity(), merchantList, R.layout.merchant_row_with_counter_large);
				emptyLabel.setVisibility(View.GONE);
			} else {
				merchantAdapter = new MerchantListForOffersAdapter(getActivity(), new ArrayList<Merchant>(), R.layout.merchant_row_with_counter_large);
				emptyLabel.setVisibility(View.VISIBLE);
			}
			setListAdapter(merchantAdapter);
			merchantAdapter.notifyDataSetChanged();
			UiUtils.addEmptyFooterToList(lv, getActivity());
			// The filter title is only replaced by a non-empty value, so an empty title keeps the
			// previous text.
			if (!Utils.isEmpty(filterTitle)) {
				showCategoriesTitle.setText(filterTitle);
			}
			lv.setVisibility(View.VISIBLE);
			rotateImage(state);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	private void showOfferList() {
		// Any delivered offer list switches back to the plain offers mode.
		this.state = STATE_OFFERS;
		try {
			setModeButtonText(state);
			loadingIndicator.setVisibility(View.GONE);
			UiUtils.addEmptyFooterToList(lv, getActivity());
			if (!Utils.isEmpty(offerList)) {
				offerAdapter = new OfferListAdapter(getActivity(), offerList);
				emptyLabel.setVisibility(View.GONE);
			} else {
				offerAdapter = new OfferListAdapter(getActivity(), new ArrayList<Offer>());
				emptyLabel.setVisibility(View.VISIBLE);
			}
			setListAdapter(offerAdapter);
			offerAdapter.notifyDataSetChanged();
			if (!Utils.isEmpty(filterTitle)) {
				showCategoriesTitle.setText(filterTitle);
			}
			lv.setVisibility(View.VISIBLE);
			rotateImage(state);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	private void toggleList() {
		// Offers to grouped is built locally without a request; the other two steps clear the
		// filter and request, and the new mode is set only when the result is shown.
		switch (state) {
		case STATE_OFFERS:
			showLoading();
			constructMerchantList();
			showMerchantList(STATE_OFFERS_GROUPED_BY_MERCHANTS);
			break;
		case STATE_OFFERS_GROUPED_BY_MERCHANTS:
			showLoading();
			resetFilter();
			requestPlaces(selectedFilter);
			break;
		case STATE_PLACES:
			showLoading();
			resetFilter();
			requestOffers(selectedFilter);
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean isHidden) {
		// Offers are requested again when the fragment is shown, only in plain offers mode and
		// only with a connection, using the current filter.
		if (!isHidden && state == STATE_OFFERS && Utils.isConnectionAvailable(getActivity())) {
			requestList(state);
		}
		super.onHiddenChanged(isHidden);
	}

}
