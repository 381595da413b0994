/*
 * Base for merchant list adapters that keeps the Context, looks up the device location lazily and
 * caches it on the adapter so every row's distance request reuses it, and formats distances
 * through LocationHelper.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.location.Location;
import android.widget.ArrayAdapter;

import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.utils.LocationHelper;

import java.util.List;

public abstract class MerchantLocationAdapter extends ArrayAdapter<Merchant> {
    protected final Context ctx;
    /**
     * Null until getLocation first gets a non-null result.
     */
    protected Location currentLocation;

    public MerchantLocationAdapter(Context context, int textViewResourceId, List<Merchant> objects) {
        super(context, textViewResourceId, objects);
        this.ctx = context;
    }

    protected Location getLocation() {
        // If the helper returns null, nothing is cached and the lookup is tried again on the next
        // call.
        if (currentLocation == null) {
            currentLocation = LocationHelper.getCurrentLocation(ctx);
        }
        return currentLocation;
    }

    protected String getDistanceText(Float distance) {
        return LocationHelper.formatDistanceIntoText(distance, ctx);
    }
}
