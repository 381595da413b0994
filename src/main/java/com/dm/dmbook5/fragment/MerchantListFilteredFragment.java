/*
 * Shows the merchant catalog as a list under a header row that opens a category picker, filtered
 * by category, subcategory, new merchants only, or not at all. Each selection shows the loading
 * state, sets the filter fields and asks NetworkServiceHelper for a list, with onServiceResult as
 * the callback. That callback reads merchants from DbMerchantHelper by the filter type it receives
 * and posts them to uiHandler. The handler (on resume, if the fragment is paused) stores the list
 * in merchantList, and showMerchants builds the adapter, trimming to recent merchants when onlyNew
 * is set. Row clicks and submitted searches go to the host when it implements MerchantListener.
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
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.MerchantListener;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.MerchantListAdapter;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class MerchantListFilteredFragment extends CitySearchableFragment
		implements
		View.OnClickListener,
		Entitled,
		MenuUpdater,
		CategoriesFragment.OnCategorySelectedListener,
		CategoriesFragment.OnSubCategorySelectedListener,
		CategoriesFragment.OnAllSelectedListener,
		CategoriesFragment.OnNewSelectedListener {

	public static final String TAG = MerchantListFilteredFragment.class
			.toString();
	/**
	 * Message code for a loaded list; msg.obj carries the ArrayList of merchants, or null if
	 * nothing was read.
	 */
	private static final int MERCHANT_LIST_IS_READY = 1;

	private ListView lv;
	private View loadingIndicator;
	private TextView emptyLabel;
	private View showCategories;
	private TextView filterButtonTitle;

	/**
	 * Inflated once with no parent and attached to the list only on the first showMerchants call;
	 * it holds the filter button.
	 */
	private View header;
	private MerchantListAdapter adapter;

	private MerchantListener merchantListener;
	/**
	 * Written only by the ready message on the UI thread and indexed by row clicks, so it must
	 * match the rows the adapter shows.
	 */
	private ArrayList<Merchant> merchantList;

	/**
	 * Filter state written by the CategoriesFragment callbacks: categoryId and subCategoryId are
	 * read by fetchMerchantList, and onlyNew and filterTitle by showMerchants.
	 */
	private int categoryId;
	private long subCategoryId;
	private boolean onlyNew;
	private String filterTitle;

	/**
	 * Handles only ACTION_REQUEST_MERCHANT_LIST; a missing extra_filter_type becomes -1, which
	 * fetchMerchantList treats as the unfiltered list.
	 */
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
		final View root = inflater.inflate(
				R.layout.fragment_merchant_list, container, false);
		loadingIndicator = root
				.findViewById(R.id.shops_progress_indicator);
		// Inflated without a parent because it is later added to lv as a header view, not to the
		// layout.
		header = inflater.inflate(R.layout.merchant_header, null);
		emptyLabel = (TextView) root.findViewById(R.id.merchant_list_empty);
		lv = (ListView) root.findViewById(android.R.id.list);
		// setupHeader must run before any result arrives, since showMerchants attaches header;
		// showLoading hides the list until the first result.
		setupHeader();
		showLoading();
		// Deletes the stored favorite merchants through DbMerchantHelper every time the view is
		// created, before the first list request goes out.
		clearFavoriteMerchant();
		NetworkServiceHelper.getInstance(getActivity())
				.requestMerchantList(onServiceResult);
		return root;
	}

	@Override
	public void updateList() {
		NetworkServiceHelper.getInstance(getActivity())
				.requestMerchantList(onServiceResult);
	}

	public void clearFavoriteMerchant() {
		DbMerchantHelper db = new DbMerchantHelper();
		db.deleteMerchantsFavorite();
	}

	private void setupHeader() {
		showCategories = header
				.findViewById(R.id.merchant_row_root);
		showCategories.setOnClickListener(this);
		filterButtonTitle = (TextView) header
				.findViewById(R.id.merchant_header_title);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from other fragments out of this fragment's menu.
		menu.clear();
		inflater.inflate(R.menu.menu_search, menu);

		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning true without searching means only a submitted query triggers a search.
				return true;
			}
		};
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = ((SearchView) menu.findItem(R.id.menu_search)
				.getActionView());

		if (searchView != null) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getActivity().getComponentName()));
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(queryTextListener);

			// The expand listener is attached by index to the menu's second item; while it is
			// expanded the action bar icon is swapped for a transparent one, and the normal icon
			// returns on collapse.
			menu.getItem(1).setOnActionExpandListener(
					new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							((SherlockFragmentActivity) getActivity())
									.getSupportActionBar().setIcon(
											R.drawable.ic_menu_transparent);
							return true;
						}

						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							((SherlockFragmentActivity) getActivity())
									.getSupportActionBar().setIcon(
											R.drawable.ic_menu);
							return true;
						}
					}
					);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void search(String query) {
		// The query is passed on only when the host implements MerchantListener; otherwise the
		// submit does nothing.
		if (merchantListener != null)
			merchantListener.showMerchantListBySearch(query);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Replaces the view found in onCreateView with the inherited getListView result and clears
		// the inherited adapter; showMerchants later sets its adapter on lv directly.
		lv = getListView();
		setListAdapter(null);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions include the header, so with the header attached position 1 is merchantList
		// index 0. Sliding mode hands the whole list and that index to the pager; otherwise only
		// that merchant's id is passed.
		if (merchantListener != null && merchantList != null) {
			if (Utils.isSupoortSliding()) {
				merchantListener.showMerchantPager(position
						- l.getHeaderViewsCount(), merchantList);
			} else {
				merchantListener.showMerchantDetails(merchantList.get(
						position - l.getHeaderViewsCount()).id);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof MerchantListener)
			merchantListener = (MerchantListener) activity;
		super.onAttach(activity);
	}

	private void fetchMerchantList(int filterType) {
		// The list read here goes to the UI thread in the ready message, which sets merchantList
		// there, so the rows shown and the list a click reads stay the same.
		ArrayList<Merchant> list = merchantList;
		// If a read throws, list keeps the current merchantList, so the ready message shows the
		// previous rows again.
		try {
			DbMerchantHelper db = new DbMerchantHelper();
			switch (filterType) {
			// filter by category
			case NetworkService.FILTER_CATEGORY:
				list = db.getMerchantsByCategoryId(categoryId);
				break;
			// filter by subcategory
			case NetworkService.FILTER_SUBCATEGORY:
				list = db.getMerchantsBySubCategoryId(subCategoryId);
				break;
			// Any other filter type, including the -1 fallback, loads every merchant.
			default:
				list = db.getMerchantList();
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		// Posted even after a failure so the loading indicator is always replaced by the list or
		// the empty label.
		uiHandler.obtainMessage(MERCHANT_LIST_IS_READY, list).sendToTarget();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.merchant_row_root:
			showCategories();
			break;

		default:
			break;
		}
	}

	/**
	 * Lays CategoriesFragment over merchant_list_root and registers this fragment for all four
	 * selection callbacks. The back stack entry lets Back remove the overlay, using center_to_top
	 * as the pop exit animation.
	 */
	private void showCategories() {
		CategoriesFragment categories = new CategoriesFragment();
		categories.setOnCategorySelectedListener(this);
		categories.setOnSubCategorySelectedListener(this);
		categories.setOnAllSelectedListener(this);
		categories.setOnNewSelectedListener(this);
		categories
				.setFilterType(CategoriesFragment.TYPE_MERCHANTS);
		getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.top_to_center, 0, 0,
						R.anim.center_to_top)
				.add(R.id.merchant_list_root, categories)
				.addToBackStack(CategoriesFragment.TAG).commit();
	}

	@Override
	protected void initHandler() {
		// A message that arrives while paused is kept and handled again on resume.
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
						// Returning false lets other message codes reach the Handler's own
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
		lv.setVisibility(View.VISIBLE);
		// The header count check keeps repeated results from adding the header a second time.
		if (lv.getHeaderViewsCount() == 0)
			lv.addHeaderView(header);
		UiUtils.addEmptyFooterToList(lv, getActivity());
		// Trimming here replaces merchantList itself, so clicks index the same shortened list the
		// adapter shows.
		if (onlyNew)
			merchantList = selectOnlyNew(merchantList);
		if (!Utils.isEmpty(merchantList)) {
			emptyLabel.setVisibility(View.GONE);
			adapter = new MerchantListAdapter(getActivity(), merchantList,
					true);
			lv.setAdapter(adapter);

			adapter.notifyDataSetChanged();
		} else {
			// An empty result still gets an empty adapter, so the header and its filter button
			// stay in the visible list above the empty label.
			adapter = new MerchantListAdapter(getActivity(),
					new ArrayList<Merchant>(), true);
			lv.setAdapter(adapter);

			adapter.notifyDataSetChanged();
			emptyLabel.setVisibility(View.VISIBLE);
		}
		// A null or empty filterTitle leaves the button text unchanged; before any selection it
		// keeps the layout's text.
		if (!Utils.isEmpty(filterTitle))
			filterButtonTitle.setText(filterTitle);
	}

	/**
	 * Removes non-recent merchants from the given list in place, through the iterator so removal
	 * during iteration is allowed, and returns the same instance. A null list is returned as null.
	 * Example: recent flags true, false, true leave two merchants.
	 */
	private ArrayList<Merchant> selectOnlyNew(
			ArrayList<Merchant> merchantList) {
		if (merchantList != null) {
			Iterator<Merchant> iterator = merchantList.iterator();
			while (iterator.hasNext()) {
				Merchant merchant = iterator.next();
				if (!merchant.recent)
					iterator.remove();
			}
		}
		return merchantList;
	}

	private void showLoading() {
		loadingIndicator.setVisibility(View.VISIBLE);
		emptyLabel.setVisibility(View.GONE);
		lv.setVisibility(View.GONE);
	}

	@Override
	public int getActionBarTitle() {
		return R.string.menu_catalog;
	}

	@Override
	public int getMenuItemTitleResId() {
		return R.string.menu_catalog;
	}

	@Override
	public void onAllSelected() {
		// Each selection handler sets the button title, shows the loading state and sets onlyNew
		// before requesting; the rows then arrive through onServiceResult.
		filterTitle = getResources().getString(R.string.merchants_by_categories);
		showLoading();
		onlyNew = false;
		NetworkServiceHelper.getInstance(getActivity())
				.requestMerchantList(onServiceResult);
	}

	@Override
	public void onSubCategorySelected(int categoryId, String title) {
		// The subcategory id arrives in the parameter named categoryId; it is kept in the long
		// field and cast back to int for the request.
		subCategoryId = categoryId;
		filterTitle = title;
		showLoading();
		onlyNew = false;
		NetworkServiceHelper.getInstance(getActivity())
				.requestMerchantListInSubCategory(onServiceResult,
						(int) subCategoryId);
	}

	@Override
	public void onCategorySelected(int categoryId, String title) {
		this.categoryId = categoryId;
		filterTitle = title;
		showLoading();
		onlyNew = false;
		NetworkServiceHelper.getInstance(getActivity())
				.requestMerchantListInCategory(onServiceResult,
						this.categoryId);
	}

	@Override
	public void onNewSelected() {
		// New-only uses the full-list request, and showMerchants trims the result to recent
		// merchants because onlyNew is true.
		filterTitle = getResources().getString(R.string.categories_new);
		showLoading();
		onlyNew = true;
		NetworkServiceHelper.getInstance(getActivity())
				.requestMerchantList(onServiceResult);
	}

}
