/*
 * Shows one shop's phone numbers and schedule once its details have been loaded. onCreateView asks
 * the network service for the shop with shopId and shows a loading indicator. When the service
 * reports back, fetchDetails reads the shop from the local merchant database on the delivering
 * thread and posts SHOP_IS_READY. uiHandler then calls showDetails on the UI thread, or keeps the
 * message until resume while paused. shopId must be set through setShopId before the view is
 * created, unless it is restored from saved state.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.Utils;

public class ShopDetailsFragment extends ThreadSafeFragment {
	public final static String TAG = ShopDetailsFragment.class.toString();
	
	private final static int SHOP_IS_READY = 1;
	private final static String SHOP_ID = "shop_id";
	protected static final String SHOP_LOGO = "shop_logo";
	
	/**
	 * Stays 0 unless set by setShopId or restored from saved state.
	 */
	private int shopId;
	
	private ProgressBar loadingIndicator;
	private LinearLayout phoneHolder;
	private TextView schedule;
	
    private Shop shop;
    
	/**
	 * Built with no Handler, so the callback runs off the UI thread and only reads the database
	 * before handing over to uiHandler.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.d(TAG, "onResult");
			switch (resultCode) {
				case NetworkService.ACTION_REQUEST_SHOP_DETAILS: // shop details loaded
					fetchDetails();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_shop_details, container, false);
        loadingIndicator = (ProgressBar)root.findViewById(R.id.offer_details_indicator);
        loadingIndicator.setVisibility(View.VISIBLE);
		phoneHolder = (LinearLayout)root.findViewById(R.id.shop_details_phone_holder);
        phoneHolder.setVisibility(View.GONE);
		schedule = (TextView)root.findViewById(R.id.shop_details_schedule);
        schedule.setVisibility(View.GONE);
		// A saved id replaces whatever setShopId stored, which keeps the shop across recreation.
		if (savedInstanceState != null) 
			shopId = savedInstanceState.getInt(SHOP_ID);
        
        // A request is sent every time the view is created, including after a configuration
        // change.
        NetworkServiceHelper.getInstance(getActivity()).requestShopDetails(onServiceResult, shopId);
 		return root;
	}
	
	/**
	 * Call before the fragment's view is created; the id is read only in onCreateView.
	 */
	public void setShopId(int id) {
		shopId = id;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SHOP_ID, shopId);
		super.onSaveInstanceState(outState);
	}
	
	private void fetchDetails() {
        try {
            DbMerchantHelper db = new DbMerchantHelper();
            shop = db.getShopById(shopId);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // Posted even if the lookup threw, so the indicator is always hidden; shop may then be
        // null or a value from an earlier load.
        uiHandler.sendEmptyMessage(SHOP_IS_READY);
	}
	
    @Override
    protected void initHandler() {
    	uiHandler = new Handler(new Handler.Callback() {
    		
    		@Override
    		public boolean handleMessage(Message msg) {
    			boolean processed = true;
		        // Messages that arrive while paused are kept and handled on resume.
		        if (!isPaused) {
		            switch (msg.what) {
		            	case SHOP_IS_READY:
		            		showDetails();
		            		break;
		            	default:
		            		processed = false;
		                    break;
		                }
		            } else {
		            	processed = keepUntilResume(msg);
		            }
		        return processed;
    		}
		});
	}
    
    /**
     * Hides the indicator and shows both sections; a null shop leaves them empty.
     */
    private void showDetails() {
		try {
			loadingIndicator.setVisibility(View.GONE);
			phoneHolder.setVisibility(View.VISIBLE);
			schedule.setVisibility(View.VISIBLE);
			if (shop != null) {
				phoneHolder = (LinearLayout)getView().findViewById(R.id.shop_details_phone_holder);
				if (!Utils.isEmpty(shop.phoneList)) 
					for (final String phone : shop.phoneList) {
			        	View phoneView = LayoutInflater.from(getActivity()).inflate(R.layout.phone_row, null); 
			        	TextView tv = (TextView)phoneView.findViewById(R.id.shop_details_phone);
						tv.setText(phone);
			        	phoneHolder.addView(phoneView);
			        	
			        	tv.setOnClickListener(new View.OnClickListener() {

			                @Override
			                public void onClick(View v) {
			                    // Only surrounding spaces are removed, so " 555 1234 " becomes
			                    // "tel:555 1234".
			                    String tel = "tel:" + phone.trim();
			                    Utils.callPhone(getActivity(), tel);
			                }
			            });
			        }
				schedule = (TextView)getView().findViewById(R.id.shop_details_schedule);
				schedule.setText(shop.schedule);
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
    }

}
