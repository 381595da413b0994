/*
 * Binds offers to list rows that show the brand name, short description, discount, an optional
 * info icon and a banner image. The row holder extends DiscountHolder, so the same holder can be
 * passed to UiUtils.setDiscountDisplaying to fill the discount views. The subtitle's line limit is
 * set after the title has laid out and depends on how many lines the title took.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.DiscountHolder;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.ui.views.OnLayoutListener;
import com.dm.dmbook5.ui.views.TextViewLayoutListener;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class OfferListAdapter extends ArrayAdapter<Offer> {
    protected static final String TAG = "OfferListAdapter";

    private Context context;
    private final LayoutInflater inflater;
    private final BitmapDownloader downloader = BitmapDownloader.getInstance();
    // holds <url> addresses of images that is already processed at this adapter.
    private final ArrayList<String> processedUrls;
    private final ArrayList<Offer> items;

    /**
     * Adds the row's own views to the discount, bonus, percent and currency views declared by
     * DiscountHolder.
     */
    private static class ViewHolder extends DiscountHolder {
        TextViewLayoutListener title;
        ImageView logo;
        TextView subtitle;
        ImageView infoIcon;
    }

    public OfferListAdapter(Context ctx, ArrayList<Offer> items) {
        super(ctx, R.layout.offer_row, items);
        context = ctx;
        this.items = items;
        inflater = LayoutInflater.from(ctx);
        processedUrls = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Offer getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.offer_row, parent, false);
            holder = new ViewHolder();
            holder.title = (TextViewLayoutListener) convertView.findViewById(R.id.offer_row_title);
            holder.discount = (TextView)convertView.findViewById(R.id.discount);
            holder.discountBonus = (TextView)convertView.findViewById(R.id.discount_bonus);
            holder.discountPercent = (TextView)convertView.findViewById(R.id.discount_percent);
            holder.discountCur = (ImageView)convertView.findViewById(R.id.discount_cur);
            holder.logo = (ImageView)convertView.findViewById(R.id.offer_row_logo);
            holder.subtitle = (TextView)convertView.findViewById(R.id.offer_row_subtitle);
            holder.infoIcon = (ImageView)convertView.findViewById(R.id.offer_row_info_icon);
            convertView.setTag(holder);
        } else {
           holder = (ViewHolder)convertView.getTag();
        }

        final ViewHolder rowHolder = holder;
        // Registered on every bind and removed once it fires, so it runs once per bind, after the
        // new title has been laid out. A two-line title leaves room for a two-line subtitle, while
        // a one-line or three-line title gives the subtitle up to three lines.
        holder.title.setOnLayoutListener(new OnLayoutListener() {
            @Override
            public void onLayout() {
                rowHolder.subtitle.setMaxLines(
                        rowHolder.title.getLineCount() != 2 ? 3 : 2);
                rowHolder.title.setOnLayoutListener(null);
            }
        });


        Offer offer = items.get(position);
        holder.title.setText(offer.creatorBrandName);

        holder.discount.setText(offer.discount);

        holder.subtitle.setText(offer.shortDescription);

        // Hidden so a recycled row doesn't keep the previous offer's image. When bannerList is
        // empty, no image is requested and the logo stays hidden.
        holder.logo.setVisibility(View.INVISIBLE);
        // The info icon is shown only for offers that have coupons.
        holder.infoIcon.setVisibility(offer.haveCoupons ? View.VISIBLE : View.GONE);

        if (!Utils.isEmpty(offer.bannerList)) {
            // Only the Offer.SIZE_MQ entry of the banner list is used, and no progress indicator
            // is passed.
            String url = offer.bannerList.get(Offer.SIZE_MQ);
            Utils.loadBitmapForced(processedUrls, url, holder.logo, null);
        }

        // Fills the inherited discount views from the offer, after the discount text above has
        // been set.
        UiUtils.setDiscountDisplaying(context, offer, holder);
        return convertView;
    }
}
