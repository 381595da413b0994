/*
 * Pages through an offer list in a ViewPager, starting at the position given to setCurrentItem.
 * Both setOfferList and setCurrentItem must be called before onCreateView, which reads them right
 * away. Each page change updates the counter, the action bar title (the offer's discount) and the
 * touch mode sent to the host's OnTouchAboveListener, and it tells the adapter which page drives
 * the bottom bar. The map and usage rows are one bottom bar shared by all pages. Their clicks go
 * to the OfferDetailsFragment the adapter returns for the current page, and pages set the bar's
 * state through the IOfferBottomBar methods. Share reloads the current offer from DbOffersHelper,
 * downloads its banner and opens a chooser with text and the image.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.fragment.interfaces.IOfferBottomBar;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.ui.adapters.OfferPagerAdapter;
import com.dm.dmbook5.ui.slidingmenu.OnTouchAboveListener;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class OfferPagesFragment extends SherlockFragment implements MenuUpdater, View.OnClickListener, IOfferBottomBar{
	public static final String TAG = OfferPagesFragment.class.toString();

	private ArrayList<Offer> offerList;
	private OfferPagerAdapter adapter;
	private TextView pagerCounter;
	private OnTouchAboveListener onTouchAboveListener;
	private Offer currentOffer;
	private LinearLayout content;
	private ViewPager pager;
	private int currentPosition;
	private View map;
	private View usage;
	private TextView usageCounter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		final View root = inflater.inflate(R.layout.fragment_offer_pages2, container, false);
		content = (LinearLayout)root.findViewById(R.id.offer_page_root);
		map = root.findViewById(R.id.show_on_map_frame);
		map.setOnClickListener(this);
		usage = root.findViewById(R.id.offer_details_usage_row);
		usage.setOnClickListener(this);
		usageCounter = (TextView)root.findViewById(R.id.offer_details_usage_counter);

		pager = new ViewPager(getActivity());
		// A ViewPager made in code has no id, and a fragment-based pager adapter needs its
		// container's id to place page fragments, so one is generated.
		if (pager.getId() == View.NO_ID) pager.setId(DmApplication.generateOwnId());
		pager.setBackgroundResource(R.color.white);
		content.addView(pager);
		pagerCounter = (TextView) root.findViewById(R.id.offer_pages_counter);

		pager.setOffscreenPageLimit(1);
		// The adapter gets this fragment as the bottom bar target and the start position.
		adapter = new OfferPagerAdapter(getFragmentManager(), this, currentPosition);
		adapter.setOfferList(offerList);
		pager.setAdapter(adapter);
		pager.setCurrentItem(currentPosition);
		// offerList must be non-null and currentPosition a valid index, or these calls throw.
		pagerCounter.setText(Utils.constructCounterText(getActivity(), currentPosition, offerList.size()));
		currentOffer = offerList.get(currentPosition);
		// The title is three spaces followed by the offer's discount.
		if (currentOffer != null) getSherlockActivity().getSupportActionBar().setTitle("   " + currentOffer.discount);
		pager.getAdapter().notifyDataSetChanged();

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Moves the bottom bar link to the fragment of the newly selected page.
				if(adapter != null) adapter.setBottomBarListenerTo(position);

				pagerCounter.setText(Utils.constructCounterText(getActivity(), position, offerList.size()));
				currentOffer = offerList.get(pager.getCurrentItem());
				getSherlockActivity().getSupportActionBar().setTitle("   " + currentOffer.discount);
				// touch mode 1 on the first page, 0 on the others
				switch (position) {
					case 0:
						onTouchAboveListener.onNewTouchAboveMode(1);
						break;
					default:
						onTouchAboveListener.onNewTouchAboveMode(0);
						break;
				}
			}
		});

		// The listener is attached after setCurrentItem, so the first page is not reported to
		// onPageSelected; a start past page 0 sets touch mode 0 here. The host activity must
		// implement OnTouchAboveListener, because these calls don't check for null.
		if (pager.getCurrentItem() > 0) {
			onTouchAboveListener.onNewTouchAboveMode(0);
		}

		return root;
	}

    @Override
    public void onClick(View v) {
        OfferDetailsFragment callback = null;
        if(adapter!=null){
            adapter.getItem(0);
            int p=pager.getCurrentItem();
            // The fragment of the current page; when it is null, the click does nothing.
            callback = adapter.getCurrentItemWithBottomBar(p);
        }

        switch (v.getId()) {
            case R.id.show_on_map_frame: {if(callback!=null)callback.showMap(); break;}
            case R.id.offer_details_usage_row: {if(callback!=null)callback.requestWhereToUse(); break;}
        }
    }

    @Override
	public void onPause() {
		// Leaving the screen restores touch mode 1, the first-page mode.
		onTouchAboveListener.onNewTouchAboveMode(1);
		super.onPause();
	}

	public void setOfferList(ArrayList<Offer> offerList) {
		this.offerList = offerList;
	}

	/**
	 * Must be a valid index into the list given to setOfferList.
	 */
	public void setCurrentItem(int position) {
		this.currentPosition = position;
	}

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof OnTouchAboveListener) {
			onTouchAboveListener = (OnTouchAboveListener) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_share, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

			case R.id.share: {
				share();
				result = true;
				break;
			} default: result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void share(){
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.setType("image/*");

		try {
			final Offer offer = offerList.get(pager.getCurrentItem());
			DbOffersHelper db = new DbOffersHelper();
			// The full record is loaded from the database by id, and its banners and share fields
			// are used.
			final Offer dbOffer = db.getOfferById(offer.id);

			if (offer != null) {
				BitmapDownloader downloader = BitmapDownloader.getInstance();
				final String bannerUrl = dbOffer.bannerList.get("350x175");
				downloader.download(bannerUrl, new BitmapDownloader.OnProcessedListener() {
					@Override
					public void onProcessed(String url, Bitmap bitmap) {
						// The downloader may report other URLs. Only the requested banner
						// continues, while the screen is still shown, and only if it resolves to a
						// local Uri; otherwise no chooser opens.
						if (url.equals(bannerUrl) && isAdded()) {
							final Uri uri = Utils.getFullPath(url);
							if (uri != null) {
								// Empty fields become "" so the text never shows "null". The text
								// holds the short description, the brand name and the share URL on
								// separate lines.
								if (Utils.isEmpty(dbOffer.shareUrl)) dbOffer.shareUrl = "";
								if (Utils.isEmpty(dbOffer.shortDescription)) dbOffer.shortDescription = "";
								if (Utils.isEmpty(dbOffer.creatorBrandName)) dbOffer.creatorBrandName = "";
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, dbOffer.shortDescription + "\n" + dbOffer.creatorBrandName + "\n" + dbOffer.shareUrl);
								shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
								shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivity(Intent.createChooser(shareIntent, "Sharing"));
							}
						}
					}});
			}
		} catch (Exception e) {
			// Any failure, such as a missing record or banner, is logged, and nothing is shared.
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	@Override
	public int getMenuItemTitleResId() {
		return R.string.menu_offers;
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			// When the fragment is shown again, the title comes back from the current page's
			// offer.
			currentOffer = offerList.get(pager.getCurrentItem());
			getSherlockActivity().getSupportActionBar().setTitle("   " + currentOffer.discount);
		}
		super.onHiddenChanged(hidden);
	}

    @Override
    public void setUsageEnabled(boolean enable) {
        // Turning usage off also hides its counter.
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
}
