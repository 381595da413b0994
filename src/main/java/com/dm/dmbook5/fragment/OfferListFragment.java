/*
 * Shows a list of offers fetched in one of several modes: a list handed in beforehand, a raw URL,
 * a merchant id, a search text, or the full list by default. The mode comes from the arguments,
 * the setters or saved state, and onCreateView either posts the given list straight to uiHandler
 * or asks NetworkServiceHelper for data with onServiceResult as the callback. When the service
 * answers, fetchOffers reads the matching list from DbOffersHelper or from the result bundle and
 * posts it to uiHandler. The handler stores the list and calls showOfferList, which replaces the
 * loading indicator with the list or the empty label. The setters only take effect if called
 * before the view is created.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.OfferListener;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.OfferListAdapter;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class OfferListFragment extends ThreadSafeListFragment implements MenuUpdater {
	public static final String TAG = OfferListFragment.class.toString();

	/**
	 * A fragment with no mode argument and no setter call keeps mode 0, which falls to the default
	 * branch in onCreateView and requests the full offer list.
	 */
	public static final int MODE_PRELOADED = 1;
	public static final int MODE_RAW = 2;
	public static final int MODE_SEARCH = 3;
	public static final int MODE_BY_MERCHANT = 4;

	/**
	 * MODE is used both as an argument key and as a saved-state key; the other keys are for saved
	 * state only.
	 */
	private static final String MERCHANT_ID_ARG = OfferListFragment.class.getSimpleName() + ".merchantId";
	private static final String MODE = "mode";
	private static final String SEARCH_TEXT = "search_text";
	private static final String RAW_URL = "raw_url";
	private static final String OFFER_LIST = "offer_list";
	/**
	 * Message code for uiHandler, with the offer list as the message object.
	 */
	private static final int OFFER_LIST_IS_READY = 1;

	private OfferListener offerListener;
	private OfferListAdapter adapter;
	/**
	 * The list shown and passed on clicks; it is replaced only on the UI thread, when
	 * OFFER_LIST_IS_READY is handled, so it matches what the adapter shows.
	 */
	private ArrayList<Offer> offerList;
	private View loadingIndicator;
	private ListView lv;
	private TextView emptyLabel;
	/**
	 * Set only from the arguments written by byMerchant; otherwise 0.
	 */
	private int merchantId;

	private String merchantTitle;

	private int mode;

	/**
	 * Starts empty, but restored state can overwrite it with whatever was saved.
	 */
	private String searchText = "";

	private String rawUrl = "";

	/**
	 * Stores the merchant id and MODE_BY_MERCHANT as arguments, which onCreate reads back.
	 */
	public static OfferListFragment byMerchant(Merchant merchant){
		OfferListFragment fr = new OfferListFragment();
		Bundle b = new Bundle();
		b.putInt(MERCHANT_ID_ARG, merchant.id);
		b.putInt(MODE, MODE_BY_MERCHANT);
		fr.setArguments(b);
		return fr;
	}

	/**
	 * The title joins the menu_offers string, ": " and the name. It is read in onCreateView and is
	 * not kept in saved state, so after recreation the plain title is used.
	 */
	public void setMerchantTitle(String merchantName, Context context) {
		this.merchantTitle = context.getString(R.string.menu_offers) + ": " + merchantName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// When arguments exist they set mode, overriding any mode a setter chose earlier;
		// fragments built without arguments keep the setter's mode.
		if (args != null) {
			merchantId = args.getInt(MERCHANT_ID_ARG);
			mode = args.getInt(MODE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		getSherlockActivity().getSupportActionBar().setTitle((merchantTitle == null ? getString(R.string.menu_offers) : merchantTitle));

		View root = inflater.inflate(R.layout.fragment_offer_list, container, false);
		loadingIndicator = root.findViewById(R.id.actions_progress_indicator);
		emptyLabel = (TextView) root.findViewById(R.id.offer_list_empty);
		lv = (ListView) root.findViewById(android.R.id.list);

		//hide all, because we are loading now...
		emptyLabel.setVisibility(View.GONE);
		lv.setVisibility(View.GONE);
		loadingIndicator.setVisibility(View.VISIBLE);

		// Saved state wins over arguments and setters. The list itself is restored only in
		// preloaded mode, because the other modes fetch again.
		if (savedInstanceState != null) {
			mode = savedInstanceState.getInt(MODE);
			searchText = savedInstanceState.getString(SEARCH_TEXT);
			rawUrl = savedInstanceState.getString(RAW_URL);
			if (mode == MODE_PRELOADED) {
				offerList = (ArrayList<Offer>) savedInstanceState.getSerializable(OFFER_LIST);
			}
		}

		switch (mode) {
			case MODE_PRELOADED:
				// A preloaded list takes the same handler path as a fetched one, so display and
				// pause handling are shared.
				uiHandler.obtainMessage(OFFER_LIST_IS_READY, offerList).sendToTarget();
				break;
			case MODE_RAW:
				// Every request uses onServiceResult, which reacts only to the
				// ACTION_REQUEST_OFFER_LIST result code.
				NetworkServiceHelper.getInstance(getActivity()).requestOfferListRaw(onServiceResult, rawUrl);
				break;
			case MODE_BY_MERCHANT:
				NetworkServiceHelper.getInstance(getActivity()).requestOffersByMerchant(onServiceResult, merchantId);
				break;
			case MODE_SEARCH:
				NetworkServiceHelper.getInstance(getActivity()).searhOffers(onServiceResult, searchText);
				break;
			default:
				NetworkServiceHelper.getInstance(getActivity()).requestOfferList(onServiceResult);
				break;
		}
		return root;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		lv = getListView();
		// No adapter is set until showOfferList has a non-empty list.
		setListAdapter(null);
		super.onActivityCreated(savedInstanceState);
	}

	public void setSearch(String text) {
		if (text != null) {
			searchText = text;
		}
		// Search mode is set even for null text, and the previous searchText is then kept.
		mode = MODE_SEARCH;
	}

	public void setOfferList(ArrayList<Offer> offerList) {
		this.offerList = offerList;
		this.mode = MODE_PRELOADED;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(MODE, mode);
		outState.putString(SEARCH_TEXT, searchText);
		outState.putString(RAW_URL, rawUrl);
		if (mode == MODE_PRELOADED) {
			outState.putSerializable(OFFER_LIST, offerList);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		// The listener is optional; without it clicks are ignored.
		if (activity instanceof OfferListener) {
			offerListener = (OfferListener) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (offerListener != null) {
			// List positions include header views, so the header count is subtracted to index
			// offerList; with one header, position 3 maps to index 2.
			offerListener.showOfferDetails(offerList, position - l.getHeaderViewsCount(), false);
		}
	}

	/**
	 * With a null handler, onReceiveResult runs on the thread that sends the result, so
	 * fetchOffers does its database work there and hands the list to the UI thread through
	 * uiHandler.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.d(TAG, "onResult");
			switch (resultCode) {
				case NetworkService.ACTION_REQUEST_OFFER_LIST:
					fetchOffers(resultData);
					break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	private void fetchOffers(Bundle resultData) {
		// The filter type selects which query refills offerList. FILTER_RAW takes the list straight
		// from the result bundle.
		int filterType = resultData.getInt("extra_filter_type");
		// Starts from the current list, so if a query throws, the previous list is posted again.
		ArrayList<Offer> offerList = this.offerList;
		try {
			DbOffersHelper db = new DbOffersHelper();
			switch (filterType) {
				case NetworkService.FILTER_MERCHANT:
					offerList = db.getOfferListByMerchant(merchantId);
					break;
				case NetworkService.FILTER_SEARCH:
					offerList = db.getOffersBySearch(searchText);
					break;
				case NetworkService.FILTER_RAW:
					offerList = Utils.serializableToModel(resultData.getSerializable("extra_object"));
					break;
				default:
					offerList = db.getOfferList();
					break;
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// Sent even when loading failed, so the indicator is hidden and the empty label can show.
		// The list is set on the UI thread, where the adapter and clicks read it.
		uiHandler.obtainMessage(OFFER_LIST_IS_READY, offerList).sendToTarget();
	}


	@Override
	protected void initHandler() {
		uiHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Messages arriving while paused are kept and sent again on resume.
				if (isPaused) return keepUntilResume(msg);

				boolean handled = true;
				switch (msg.what) {
					case OFFER_LIST_IS_READY:
						// The cast holds because both senders in this class post an ArrayList of
						// offers, or null.
						offerList = (ArrayList<Offer>) msg.obj;
						showOfferList();
						break;
					default:
						handled = false;
						break;
				}

				return handled;
			}
		});
	}

	private void showOfferList() {
		try {
			loadingIndicator.setVisibility(View.GONE);
			// A non-empty list gets a footer, a new adapter and the visible list; otherwise the
			// list is hidden and the empty label shown.
			if (!Utils.isEmpty(offerList)) {
				UiUtils.addEmptyFooterToList(getListView(), getActivity());
				adapter = new OfferListAdapter(getActivity(), offerList);
				setListAdapter(adapter);
				lv.setVisibility(View.VISIBLE);
				emptyLabel.setVisibility(View.GONE);
			} else {
				lv.setVisibility(View.GONE);
				emptyLabel.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	@Override
	public int getMenuItemTitleResId() {
		return R.string.menu_offers;
	}

	/**
	 * Must be called before the view is created; the URL is then kept across recreation.
	 */
	public void setRaw(String url){
		rawUrl = url;
		mode = MODE_RAW;
	}

}
