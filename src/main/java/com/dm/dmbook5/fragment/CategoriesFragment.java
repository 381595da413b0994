/*
 * Shows a category picker as an expandable list in one of three modes, which setFilterType sets
 * before the view is created. onCreateView shows a spinner and asks NetworkServiceHelper for offer
 * or merchant categories. When the result receiver fires, showCategories reads the categories from
 * the matching local database helper, sorts each sub-list and builds the list on the UI thread.
 * Taps on the header's all or new rows, on a group with no sub-categories, or on a child call the
 * matching listener if one is set, then pop the back stack. The mode must be set before
 * onCreateView, since both the request and the database read branch on it.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.model.Category;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.CategoriesListAdapter;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class CategoriesFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = CategoriesFragment.class.toString();
	/**
	 * Values for setFilterType. TYPE_MERCHANTS and TYPE_MERCHANTS_FOR_OFFERS load the same data
	 * and differ only in whether the header's new row is shown.
	 */
	public final static int	TYPE_OFFERS = 1;
	public final static int	TYPE_MERCHANTS = 2;
	public final static int	TYPE_MERCHANTS_FOR_OFFERS = 3;
	/**
	 * If setFilterType is never called, mode stays 0, which matches no case in onCreateView or
	 * showCategories, so nothing is requested and the spinner stays up.
	 */
	private int mode;
	private View mNew;
	private View all;
	private View allItem;
	private View header;
	private ExpandableListView listView;
	
	private ArrayList<Category> categoryList;
	
	private ProgressBar loadingIndocator;
	
	private OnCategorySelectedListener onCategorySelectedListener;
	private OnSubCategorySelectedListener onSubCategorySelectedListener;
	private OnNewSelectedListener onNewSelectedListener;
	private OnAllSelectedListener onAllSelectedListener;
	
	public void setOnNewSelectedListener(OnNewSelectedListener onNewSelectedListener) {
		this.onNewSelectedListener = onNewSelectedListener;
	}
	
	public void setOnAllSelectedListener(OnAllSelectedListener onAllSelectedListener) {
		this.onAllSelectedListener = onAllSelectedListener;
	}
	
	public void setOnCategorySelectedListener(OnCategorySelectedListener onCategorySelectedListener) {
		this.onCategorySelectedListener = onCategorySelectedListener;
	}
	
	public void setOnSubCategorySelectedListener(OnSubCategorySelectedListener onSubCategorySelectedListener) {
		this.onSubCategorySelectedListener = onSubCategorySelectedListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_offer_categories, container, false);
		// Inflated without a parent because it is attached later as the list's header view in
		// setupList.
		header = inflater.inflate(R.layout.categories_header, null);
		all = header.findViewById(R.id.categories_header_all);
		all.setOnClickListener(this);
		allItem = header.findViewById(R.id.categories_header_all_item);
		allItem.setOnClickListener(this);
		mNew = header.findViewById(R.id.categories_header_new_item);
		mNew.setOnClickListener(this);
		loadingIndocator = (ProgressBar)root.findViewById(R.id.offer_catalog_progress_indicator);
		listView = (ExpandableListView) root.findViewById(R.id.offer_catalog_listview);
		listView.setGroupIndicator(null);
		loadingIndocator.setVisibility(ProgressBar.VISIBLE);

		switch (mode) {
		case TYPE_OFFERS:
			NetworkServiceHelper.getInstance(getActivity()).requestOfferCategories(onServiceResult);
			break;
		case TYPE_MERCHANTS:
		case TYPE_MERCHANTS_FOR_OFFERS:
			NetworkServiceHelper.getInstance(getActivity()).requestMerchantCategories(onServiceResult);
			break;
		}
		return root;
	}
	
	/**
	 * With a null handler the callback runs on whichever thread sends the result, so
	 * showCategories posts its view changes to the UI thread itself.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.d(TAG, "onResult");
			switch (resultCode) {
				// category data has been received
				case NetworkService.ACTION_REQUEST_MERCHANT_CATEGORIES:
				case NetworkService.ACTION_REQUEST_OFFER_CATEGORIES: {
					showCategories();
				}
				break; 
				default: {
				}
			}
		}
	};	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	private void setupList() {
		CategoriesListAdapter adapter = new CategoriesListAdapter(getActivity(), categoryList);
		// The header is added before setAdapter, which older Android versions require for list
		// headers.
		listView.addHeaderView(header);
		if (mode == TYPE_MERCHANTS) {
			mNew.setVisibility(View.VISIBLE);
		} else {
			mNew.setVisibility(View.GONE);
		}
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				if (onSubCategorySelectedListener != null && categoryList != null) {
					// Group and child positions index straight into categoryList and each group's
					// subCategoryList, in the order sortCategories left them.
					Category category = categoryList.get(groupPosition).subCategoryList.get(childPosition);
					onSubCategorySelectedListener.onSubCategorySelected(category.id, category.name);
					goBack();
				}
				return true;
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (onCategorySelectedListener != null && categoryList != null) {
					ArrayList<Category> subList = categoryList.get(groupPosition).subCategoryList;
					// A group with no sub-categories is picked directly, and returning true keeps
					// it from expanding; returning false lets a group with children expand
					// normally.
					if (Utils.isEmpty(subList)) {
						onCategorySelectedListener.onCategorySelected(categoryList.get(groupPosition).id, categoryList.get(groupPosition).name);
						goBack();
						return true;
					}
				}
				return false;
			}
		});
	}
	
	private void goBack() {
		getFragmentManager().popBackStackImmediate();
	}

	private void showCategories() {
		switch (mode) {
		case TYPE_OFFERS:
			try {
				DbOffersHelper db = new DbOffersHelper();
				categoryList = db.getOfferCategories();
				sortCategories();
				// The database read and the sort run on the calling thread; only the spinner and
				// list setup are posted to the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingIndocator.setVisibility(ProgressBar.GONE);
						if (categoryList != null) {
							setupList();
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
			break;
		case TYPE_MERCHANTS:
		case TYPE_MERCHANTS_FOR_OFFERS:
			try {
				DbMerchantHelper db = new DbMerchantHelper();
				categoryList = db.getMerchantCategories(); 
				sortCategories();
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingIndocator.setVisibility(ProgressBar.GONE);
						if (categoryList != null) {
							setupList();
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
			break;
		}
	}
	
        /**
         * Sorts each group's sub-category list in place by Category's natural order; the groups
         * themselves keep the order the database returned.
         */
        private void sortCategories() {
            if (categoryList != null) {
                for (Category c : categoryList) {
                    Collections.sort(c.subCategoryList);
                }
            }
        }

	public interface OnCategorySelectedListener {
		public void onCategorySelected(int categoryId, String categoryName);
	}
	
	public interface OnSubCategorySelectedListener {
		public void onSubCategorySelected(int categoryId, String categoryName);
	}
	
	public interface OnNewSelectedListener {
		public void onNewSelected();
	}
	
	public interface OnAllSelectedListener {
		public void onAllSelected();
	}
	
	@Override
	public void onClick(View v) {
		// Both the header row and its inner item lead to the same all action.
		switch (v.getId()) {
		case R.id.categories_header_all:
		case R.id.categories_header_all_item:
			showAll();
			break;
		case R.id.categories_header_new_item:
			showNew();
			break;
		}
	}

	/**
	 * Unlike the child and group taps, this pops the back stack even when no listener is set;
	 * showNew does the same.
	 */
	private void showAll() {
		if (onAllSelectedListener != null) {
			onAllSelectedListener.onAllSelected();
		}
		goBack();
	}
	
	private void showNew() {
		if (onNewSelectedListener != null) {
			onNewSelectedListener.onNewSelected();
		}
		goBack();
	}
	
	public void setFilterType(int type) {
		mode = type;
	}
}
