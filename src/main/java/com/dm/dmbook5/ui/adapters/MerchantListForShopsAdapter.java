/*
 * Binds merchants to list rows, showing each one's name, logo, shop count with a plural-aware
 * label, and distance to its nearest shop. Inflated rows keep their views in a holder stored as
 * the view's tag, so recycled rows skip the lookups. The logo is loaded through a helper that is
 * given the adapter-wide list of processed URLs. The distance is requested asynchronously with the
 * location cached by the base adapter and the offer id given at construction.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class MerchantListForShopsAdapter extends MerchantLocationAdapter {
    protected static final String TAG = "MerchantListAdapter";

    private final LayoutInflater inflater;
    private final BitmapDownloader downloader = BitmapDownloader.getInstance();
    // holds <url> addresses of images that is already processed at this adapter.
    private final ArrayList<String> processedUrls;
    private final ArrayList<Merchant> items;
    /**
     * Passed unchanged, together with each merchant id, to the nearest-shop distance lookup.
     */
    private int offerId;

    /**
     * Caches the views found once per inflated row. The merchant field records which merchant the
     * row is currently bound to, for the distance callback to check.
     */
    private static class ViewHolder {
        TextView title;
        TextView distance;
        TextView shopCounter;
        TextView discountPercent;
        TextView shopSub;
        ImageView logo;
        ProgressBar indicator;
        View bottomDivider;
        Merchant merchant;
    }

    public MerchantListForShopsAdapter(Context ctx, ArrayList<Merchant> items, int offerId) {
        super(ctx, R.layout.merchand_common_item, items);
        this.items = items;
        this.offerId = offerId;
        inflater = LayoutInflater.from(ctx);
        processedUrls = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // A null list yields zero rows rather than failing.
        return items != null ? items.size() : 0;
    }

    private boolean isLast(int position) {
        // True only for the final row: with 5 items only position 4 matches. An empty list gives
        // -1, which no position equals.
        return position == getCount() - 1;
    }

    @Override
    public Merchant getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.merchand_common_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.merchant_name);
            holder.distance = (TextView) convertView.findViewById(R.id.merchant_row_distance);
            holder.shopCounter = (TextView) convertView.findViewById(R.id.discount);
            holder.discountPercent = (TextView) convertView.findViewById(R.id.discount_percent);
            holder.shopSub = (TextView) convertView.findViewById(R.id.discount_bonus);
            holder.logo = (ImageView) convertView.findViewById(R.id.merchant_logo);
            holder.indicator = (ProgressBar) convertView.findViewById(R.id.merchant_row_indicator1);

            // reuse layout for merch details
            holder.discountPercent.setVisibility(View.GONE);
            holder.shopCounter.setTextColor(Color.BLACK);
            holder.shopSub.setVisibility(View.VISIBLE);

            holder.bottomDivider = convertView.findViewById(R.id.merchant_bottom_divider);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Merchant merchant = items.get(position);

        // A recycled view may have been the last row before, so the divider's visibility is set on
        // every bind.
        holder.bottomDivider.setVisibility(isLast(position) ? View.VISIBLE : View.GONE);

        holder.title.setText(merchant.name);

        // String.valueOf is needed because TextView.setText with an int would treat the count as a
        // string resource id.
        holder.shopCounter.setText(String.valueOf(merchant.shopsCount));

        // Hides the previous merchant's logo on a recycled row and shows the progress indicator
        // while the new image is requested.
        holder.logo.setVisibility(View.INVISIBLE);
        holder.indicator.setVisibility(View.VISIBLE);

        holder.shopSub.setText(UiUtils.getPluralString(ctx, R.plurals.address_plurals, merchant.shopsCount));

        // The URL is chosen from the merchant's banner list. The shared processedUrls list and
        // both views are handed to the loader together.
        String url = Utils.findProperUrl(ctx, merchant.bannerList);
        Utils.loadBitmapForced(processedUrls, url, holder.logo, holder.indicator);

        // The anonymous callback needs a final reference to this row's holder and merchant.
        final ViewHolder rowHolder = holder;
        // Set before the request starts, so the callback's identity check compares against this
        // merchant even if the callback arrives at once.
        holder.merchant = merchant;
        // The location is fetched once and then cached by the base adapter. The distance text is
        // cleared here and filled in only when the callback runs, unless the row has been bound to
        // another merchant by then.
        holder.distance.setText("");
        LocationHelper.getDistanceToNearestShopAsync(merchant.id, offerId, getLocation(), new LocationHelper.DistanceCallback() {
            @Override
            public void onReceive(Float distance) {
                if (rowHolder.merchant == merchant) {
                    rowHolder.distance.setText(getDistanceText(distance));
                }
            }
        });
        return convertView;
    }

}
