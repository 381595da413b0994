/*
 * Shows one offer's brand name, short description, discount and banner image on a page inflated
 * from a layout. The offer is passed in through setOffer before the view is built, or is restored
 * from the saved-state bundle after recreation. onSaveInstanceState writes it under the same key
 * that onCreateView reads. The banner size is chosen by screen density and loaded into the logo
 * view while a progress indicator is shown.
 */
package com.dm.dmbook5.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.Utils;

public class OfferDetailsSimpleFragment extends ThreadSafeFragment  {

	public final static String TAG = OfferDetailsSimpleFragment.class.toString();
	private final static String OFFER = "offer";

	private TextView merchantName;
	private TextView shortDescription;
	private TextView discountLabel;
	
	/**
	 * Must be set through setOffer or restored from saved state before onCreateView runs, because
	 * the first setText there reads its fields directly.
	 */
	private Offer offer;
	private ImageView logo;
	private ProgressBar logoIndicator;
	private final BitmapDownloader downloader = BitmapDownloader.getInstance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.offer_page, container, false);
		// A saved offer replaces any offer given through setOffer, so a recreated page shows the
		// offer it held when its state was saved.
		if (savedInstanceState != null) {
			offer = (Offer) savedInstanceState.getSerializable(OFFER);
		}
		merchantName = (TextView) root.findViewById(R.id.offer_page_merchant_name);
		merchantName.setText(offer.creatorBrandName);
		shortDescription = (TextView) root.findViewById(R.id.offer_page_title);
		shortDescription.setText(offer.shortDescription);
		discountLabel = (TextView) root.findViewById(R.id.offer_page_discount);
		discountLabel.setText(offer.discount);

		logoIndicator = (ProgressBar) root.findViewById(R.id.offer_page_indicator);
		// The logo starts hidden and the indicator visible; both views are handed to
		// Utils.loadBitmapForced together with the chosen URL.
		logoIndicator.setVisibility(View.VISIBLE);
		logo = (ImageView) root.findViewById(R.id.offer_page_logo);
		logo.setVisibility(View.GONE);
		// image
		if (!Utils.isEmpty(offer.bannerList)) {
			String imageBig;
			// Medium density gets the 100x50 banner; low, high and every other density fall
			// through to the 350x175 one.
			switch (DmApplication.dpi) {
			case DisplayMetrics.DENSITY_MEDIUM:
				imageBig = offer.bannerList.get("100x50");
				break;
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_HIGH:
			default:
				imageBig = offer.bannerList.get("350x175");
				break;
			}
			Utils.loadBitmapForced(imageBig, logo, logoIndicator);
		} else {
			// No banner to load: the indicator is hidden, as the loader does for a missing one.
			logoIndicator.setVisibility(View.GONE);
		}

		return root;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored as Serializable under OFFER so that onCreateView can read it back after
		// recreation.
		outState.putSerializable(OFFER, offer);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initHandler() {
		// A plain Handler with no message callback; nothing in this class sends it messages.
		uiHandler = new Handler();
	}

}
