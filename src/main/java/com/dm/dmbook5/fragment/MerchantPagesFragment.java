/*
 * Displays merchants one per page in a ViewPager, with a counter text built from the page position
 * and the list size. onCreateView restores the list from saved state when present, builds
 * MerchantPagerAdapter over it, moves to currentPosition and sets the counter once, since the page
 * listener is attached only afterwards. Later page changes update the counter, and the map menu
 * item asks the adapter for the page at the pager's current index to show its map. The sliding
 * menu's touch mode is changed while the view is created and set back in onDetach.
 */
package com.dm.dmbook5.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.R;
import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.ui.adapters.MerchantPagerAdapter;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

/**
 * Pages through merchantList starting at currentPosition. Both must be set through the setters
 * before the view is created; the list is saved with instance state, and the pager keeps its own
 * page. The host activity must be MainActivity.
 */
public class MerchantPagesFragment extends SherlockFragment implements MenuUpdater {

	public static final String TAG = "MerchantPagesFragment";
	private static final String MERCHANT_LIST = "merchant_list";

	private ArrayList<Merchant> merchantList;
	private TextView counter;
	private ViewPager pager;
	private MerchantPagerAdapter adapter;
	private int currentPosition;

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// A saved list replaces the one from setMerchantList, while currentPosition keeps its
		// field value.
		if (savedInstanceState != null)
			merchantList = (ArrayList<Merchant>) savedInstanceState.getSerializable(MERCHANT_LIST);
		// disable the sliding menu touch while paging merchants
		((MainActivity) getActivity()).getMenu().setTouchModeAbove(2);
		final View root = inflater.inflate(R.layout.fragment_merchant_pages, container, false);
		counter = (TextView) root.findViewById(R.id.merchant_pages_counter);
		pager = (ViewPager) root.findViewById(R.id.merchant_pager);
		// Keeps one page on each side of the current one alive.
		pager.setOffscreenPageLimit(1);
		adapter = new MerchantPagerAdapter(getFragmentManager(), merchantList);
		pager.setAdapter(adapter);
		// Set before the listener is attached, so the explicit setCounterValue call covers the
		// first page.
		pager.setCurrentItem(currentPosition);
		setCounterValue(currentPosition);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "[map] selected " + merchantList.get(position).id);
				setCounterValue(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.show_on_map:
			// Looks up the page shown at the pager's current index and asks it to show its map.
			adapter.getCurrentItem(pager.getCurrentItem()).showMap();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	/**
	 * Needs counter from onCreateView and a non-null merchantList; the position and list size go
	 * to Utils.constructCounterText.
	 */
	public void setCounterValue(int currentPosition) {
		counter.setText(Utils.constructCounterText(getActivity(), currentPosition, merchantList.size()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the list lets onCreateView rebuild the pager after recreation without calling
		// setMerchantList again.
		outState.putSerializable(MERCHANT_LIST, merchantList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		// restore full-screen touch for the sliding menu
		((MainActivity) getActivity()).getMenu().setTouchModeAbove(1);
		super.onDetach();
	}

	public void setMerchantList(ArrayList<Merchant> merchantList) {
		this.merchantList = merchantList;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	@Override
	public int getMenuItemTitleResId() {
		return R.string.menu_catalog;
	}

}
