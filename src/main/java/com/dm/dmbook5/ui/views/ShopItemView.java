/*
 * Shows one shop's address, place, distance, schedule and phone, plus a map button, for the shop
 * id given to the constructor. The constructor starts a details request through
 * NetworkServiceHelper with onServiceResult as the receiver. When that receiver gets the details
 * result code, fetchDetails reads the shop from the local database and posts SHOP_IS_READY to
 * uiHandler, whose callback runs showDetails to fill the views and hide the progress indicator.
 * The shop field is shared between the database read and the display step.
 */
package com.dm.dmbook5.ui.views;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.fragment.interfaces.MapListener;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class ShopItemView extends FrameLayout {
    private static final String TAG = "ShopItemView";
    private static final int SHOP_IS_READY = 1;
    /**
     * Created in the constructor without an explicit looper, so it is bound to the constructing
     * thread's looper. showDetails therefore runs on that thread, whatever thread delivered the
     * service result.
     */
    private Handler uiHandler;
    private TextView address, place, dist, phone, schedule;
    private ImageButton mapButton;
    private MapListener mapListener;
    private Shop shop;
    private Context context;
    private View progress;
    private int shopId;
    /**
     * Built with a null handler, so onReceiveResult runs on whichever thread sends the result
     * instead of being posted to the UI thread. This is why fetchDetails hands off to uiHandler
     * rather than touching views itself.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        /**
         * Override to receive data.  The default implementation does nothing.
         *
         * @param resultCode Arbitrary result code delivered by the service.  A
         *                   common use is to report general success or failure.
         * @param resultData Any data.  The contents depend on the operation
         *                   targeted by this receiver.  A common use is to report any
         *                   extended errors when <var>resultCode</var> indicates
         *                   failure.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Other result codes are ignored, so the view stays in its loading state until the
            // details code arrives.
            switch (resultCode) {
                // shop details have been loaded by the service
                case NetworkService.ACTION_REQUEST_SHOP_DETAILS: {
                    fetchDetails();
                    break;
                }
            }
        }
    };

    public ShopItemView(Context context, int shopId) {
        super(context);
        this.context = context;
        this.shopId = shopId;
        inflate(context, R.layout.shop_item_layout, this);
        NetworkServiceHelper.getInstance(context).requestShopDetails(onServiceResult, shopId);
        initHandler();
        address = (TextView) findViewById(R.id.shop_item_address);
        place = (TextView) findViewById(R.id.shop_item_place);
        dist = (TextView) findViewById(R.id.shop_item_distance);
        phone = (TextView) findViewById(R.id.shop_item_phone);
        schedule = (TextView) findViewById(R.id.shop_item_schedule);
        mapButton = (ImageButton) findViewById(R.id.shop_item_map);
        progress = findViewById(R.id.shop_item_load_indicator);
        // The indicator stays visible until showDetails runs, either after filling the views or
        // when no shop was found.
        progress.setVisibility(View.VISIBLE);
    }

    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Reads the shop from the local database after the service reports it loaded. The ready
     * message is sent even when the lookup throws or finds nothing; showDetails then only hides
     * the progress indicator.
     */
    private void fetchDetails() {
        try {
            DbMerchantHelper db = new DbMerchantHelper();
            shop = db.getShopById(shopId);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        uiHandler.sendEmptyMessage(SHOP_IS_READY);
    }

    private void initHandler() {
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case SHOP_IS_READY:
                        showDetails();
                        return true;
                }
                return false;
            }
        });
    }

    private void showDetails() {
        if (shop == null) {
            progress.setVisibility(GONE);
            return;
        }
        address.setText(shop.address);

        if (Utils.isEmpty(shop.place)) {
            place.setVisibility(GONE);
        } else {
            place.setText(shop.place);
        }

        dist.setText(getDistanceText(shop));
        schedule.setText(shop.schedule);
        if (!Utils.isEmpty(shop.phoneList)) {
            // Each iteration overwrites the same view's text and click listener, so only the last
            // number is kept. For a list of 111 and 222, the view shows 222 and a tap dials
            // tel:222, with surrounding spaces trimmed.
            for (final String phone : shop.phoneList) {
                this.phone.setText(phone);
                this.phone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tel = "tel:" + phone.trim();
                        Utils.callPhone(context, tel);
                    }
                });
            }
        }

        // The map button is wired only when a shop was found. A tap without a map listener does
        // nothing; otherwise the listener gets a one-element list holding this shop.
        mapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapListener != null) {
                    ArrayList<Shop> shops = new ArrayList<Shop>();
                    shops.add(shop);
                    mapListener.showShopsOnMap(shops);
                }
            }
        });

        progress.setVisibility(GONE);
    }

    /**
     * Returns an empty string when there is no current location or when it is exactly latitude 0
     * and longitude 0. Otherwise it measures the straight-line distance in meters from the current
     * location to the shop's coordinates and formats it with LocationHelper.
     */
    private String getDistanceText(Shop shop) {
        String distance;
        Location current = LocationHelper.getCurrentLocation(context);
        if (current == null) {
            distance = "";
        } else if (current.getLongitude() == 0 && current.getLatitude() == 0) {
            distance = "";
        } else {
            Location l = new Location("");
            l.setLatitude(shop.lat);
            l.setLongitude(shop.lon);
            Float dist = current.distanceTo(l);
            distance = LocationHelper.formatDistanceIntoText(dist, context);
        }
        return distance;
    }
}
