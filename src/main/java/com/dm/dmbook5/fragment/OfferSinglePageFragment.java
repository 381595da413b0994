package com.dm.dmbook5.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.R;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.Utils;

/**
 * Shows one offer by hosting an OfferDetailsFragment inside its own layout, and adds a share
 * action. onCreateView builds that fragment with the offer id from setOfferId or saved state,
 * marks it as single-page and registers itself as its ready listener. onOfferIsReady and
 * onHiddenChanged set the action bar title from the offer's discount. Share uses the offer the
 * details fragment holds, so it does nothing until that offer has loaded.
 */
public class OfferSinglePageFragment extends SherlockFragment implements MenuUpdater, OfferDetailsFragment.OnOfferIsReady {
	public static final String TAG = OfferSinglePageFragment.class.toString();
	private final static String OFFER_ID = "offer_id";
	private int offerId;
	/**
	 * Created in onCreateView; share and onHiddenChanged read the offer from it, so they need the
	 * view to exist.
	 */
	OfferDetailsFragment fr;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View root = inflater.inflate(R.layout.fragment_offer_singlepage, container, false);
		FragmentTransaction ft;
		// A new details fragment replaces the old one on every view creation. setOfferId must be
		// called first; after recreation the id comes from saved state.
		if (savedInstanceState != null) {
			offerId = savedInstanceState.getInt(OFFER_ID);
		}
		fr = new OfferDetailsFragment();
		fr.setOnSinglePage(true);
		fr.setOfferId(offerId);
		fr.setOfferReadyListener(this);
		ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_offer_single_page, fr);
		// commit runs the replace later, not before onCreateView returns.
		ft.commit();
		
		return root;
	}
	
	/**
	 * Must be called before the view is created; later changes reach only the next details
	 * fragment.
	 */
	public void setOfferId(final int id){
		offerId = id;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so a recreated fragment can rebuild the details for the same offer.
		outState.putInt(OFFER_ID, offerId);
		super.onSaveInstanceState(outState);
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
			// Null until the details fragment has its offer, and then share does nothing.
			final Offer offer = fr.getOffer();
			if (offer != null) {
				BitmapDownloader downloader = BitmapDownloader.getInstance();
				// Uses the same banner size key as the paged view.
				final String bannerUrl = offer.bannerList.get("350x175");
				downloader.download(bannerUrl, new BitmapDownloader.OnProcessedListener() {
					@Override
					public void onProcessed(String url, Bitmap bitmap) {
						// Nothing is shared once the user has left the screen.
						if (url.equals(bannerUrl) && isAdded()) {
							Uri uri = Utils.getFullPath(url);
							if (uri != null) {
								// Empty fields become "" so the shared text holds no "null" parts.
								if (Utils.isEmpty(offer.shareUrl)) offer.shareUrl = "";
								if (Utils.isEmpty(offer.shortDescription)) offer.shortDescription = "";
								if (Utils.isEmpty(offer.creatorBrandName)) offer.creatorBrandName = "";
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, offer.shortDescription + "\n" + offer.creatorBrandName + "\n" + offer.shareUrl);
								shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
								shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivity(Intent.createChooser(shareIntent, "Sharing"));
							}
						}
					}});
			}
		} catch (Exception e) {
			// Any failure is logged, and no chooser opens.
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
			Offer offer = fr.getOffer();
			if(offer != null){
				getSherlockActivity().getSupportActionBar().setTitle("   " + offer.discount);
			}			
		}
		super.onHiddenChanged(hidden);
	}
	
	
	@Override
	public void onOfferIsReady(final Offer offer) {
		// A null offer leaves the title unchanged.
		if(offer!=null){
			getSherlockActivity().getSupportActionBar().setTitle("   " + offer.discount);
		}
	}
}
