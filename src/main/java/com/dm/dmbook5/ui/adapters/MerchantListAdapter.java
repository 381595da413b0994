/*
 * Binds merchants to rows of the merchand_common_item layout. Each row shows a two-line name, sale
 * and new tags driven by hasOffers and recent, a banner logo picked by Utils.findProperUrl, and a
 * discount block filled by UiUtils.setDiscountDisplaying. A divider is drawn only under the last
 * row. Holders are kept in row tags, and one processedUrls list is shared by all logo loads.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.DiscountHolder;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.TypeFaceTextView;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class MerchantListAdapter extends MerchantLocationAdapter {
    private static class ViewHolder extends DiscountHolder {
        TextView title;
        TextView distance;
        ImageView logo;
        ImageView icon1;
        ImageView icon2;
        ProgressBar indicator;
        private View bottomDivider;
    }

    protected static final String TAG = "MerchantListAdapter";
    private final ArrayList<Merchant> items;
    private final LayoutInflater inflater;
    private final ArrayList<String> processedUrls;
    private final BitmapDownloader downloader = BitmapDownloader.getInstance();
    /**
     * Forwarded unchanged to UiUtils.setDiscountDisplaying; the two-argument constructor sets it
     * to false.
     */
    private final Boolean pageBrends;

    public MerchantListAdapter( Context context, ArrayList<Merchant> items) {
        super(context, R.layout.merchand_common_item, items);
        this.items = items;
        inflater = LayoutInflater.from(context);
        processedUrls = new ArrayList<String>();
        pageBrends = false;
    }

    public MerchantListAdapter( Context context, ArrayList<Merchant> items, Boolean pageBrends) {
        super(context, R.layout.merchand_common_item, items);
        this.items = items;
        inflater = LayoutInflater.from(context);
        processedUrls = new ArrayList<String>();
        this.pageBrends = pageBrends;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return items != null ? items.size() : 0;
    }

    private boolean isLast(int position) {
        // For 5 merchants only position 4 counts as last; for an empty list no position matches
        // -1.
        return position ==  getCount() - 1;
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
        final ViewHolder holder;
        View v;
        // Holder lookups happen once per inflated row; recycled rows reuse the holder from the
        // tag.
        if(convertView == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.merchand_common_item, parent, false);
            holder.title = (TextView) v.findViewById(R.id.merchant_name);
            // Fixing the title at two lines keeps rows at one height whatever the name length.
            holder.title.setLines(2);
            holder.distance = (TextView) v.findViewById(R.id.merchant_row_distance);

            holder.discount =(TextView) v.findViewById(R.id.discount);
            holder.discountPercent =(TextView) v.findViewById(R.id.discount_percent);
            holder.discountBonus = (TextView) v.findViewById(R.id.discount_bonus);
            holder.discountCur = (ImageView) v.findViewById(R.id.discount_cur);

            holder.logo = (ImageView) v.findViewById(R.id.merchant_logo);
            holder.icon1 = (ImageView) v.findViewById(R.id.sale_tag);
            holder.icon2 = (ImageView) v.findViewById(R.id.new_tag);
            holder.indicator = (ProgressBar) v.findViewById(R.id.merchant_row_indicator1);
            holder.bottomDivider = v.findViewById(R.id.merchant_bottom_divider);
            holder.discountSum = (TextView) v.findViewById(R.id.discount_sum);
            holder.discountStroke = (TypeFaceTextView) v.findViewById(R.id.discount_stroke);

            v.setTag(holder);
        }else{
            v = convertView;
            holder = (ViewHolder)v.getTag();
        }

        Merchant merchant = items.get(position);
        holder.title.setText(merchant.name);
        // Recycled rows move between positions, so the divider is set both ways on every bind.
        holder.bottomDivider.setVisibility(isLast(position) ?  View.VISIBLE : View.GONE);

        // The logo stays hidden and the indicator shown until the load for this merchant takes
        // over.
        holder.logo.setVisibility(View.INVISIBLE);
        holder.indicator.setVisibility(View.VISIBLE);
        if(!merchant.hasOffers) {
            holder.icon1.setVisibility(View.GONE);
        } else {
            holder.icon1.setVisibility(View.VISIBLE);
        }
        if(!merchant.recent) {
            holder.icon2.setVisibility(View.GONE);
        } else {
            holder.icon2.setVisibility(View.VISIBLE);
        }

        // ctx comes from the parent adapter and is the context used to pick the banner URL.
        String url = Utils.findProperUrl(ctx, merchant.bannerList);
        Utils.loadBitmapForced(processedUrls, url, holder.logo, holder.indicator);

        // Distance is always hidden in this list.
        holder.distance.setVisibility(View.GONE);

        // offersCount is passed along with pageBrends so the discount block can reflect both.
        UiUtils.setDiscountDisplaying(ctx, merchant, holder, pageBrends, merchant.offersCount);
        return v;
    }
}
