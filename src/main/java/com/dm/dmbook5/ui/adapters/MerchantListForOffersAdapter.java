/*
 * Shows merchants with an offer count, the plural word for that count and a banner logo, in a
 * layout supplied by the caller. Each getView looks up its views again, fills the texts, and
 * starts a logo load that shares processedUrls across rows. getCounterSign builds the plural word
 * from the offer_sign plurals resource.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.Utils;
import com.dm.dmbook5.utils.plurals.PluralResources;

import java.util.ArrayList;

public class MerchantListForOffersAdapter extends ArrayAdapter<Merchant> {
    private static class ViewHolder {
        TextView title;
        TextView offerCounter ;
        TextView offerCounterSign ;
        ImageView logo;
        ProgressBar indicator;

    }

    protected static final String TAG = "MerchantListAdapter";
    private final ArrayList<Merchant> items;
    private final LayoutInflater inflater;
    private final ArrayList<String> processedUrls;
	private final BitmapDownloader downloader = BitmapDownloader.getInstance();
	private final Context ctx;
	/**
	 * The caller's layout must contain the merchant_row_counter_* views looked up in getView.
	 */
	private int layoutId;


    public MerchantListForOffersAdapter( Context context, ArrayList<Merchant> items, int layoutId) {
        super(context, layoutId, items);
        this.items = items;
        this.ctx = context;
        this.layoutId = layoutId;
        inflater = LayoutInflater.from(context);
        processedUrls = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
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
        // A fresh holder is filled on every call and never stored in the row, so lookups run even
        // for recycled rows.
        final ViewHolder holder = new ViewHolder();
        View v;
        if(convertView==null) {
            v = inflater.inflate(layoutId, parent, false);
        }else{
            v = convertView;
        }
        holder.title = (TextView) v.findViewById(R.id.merchant_row_counter_title);
        holder.offerCounter = (TextView) v.findViewById(R.id.merchant_row_counter_counter);
        holder.offerCounterSign = (TextView) v.findViewById(R.id.merchant_row_counter_sign);
        holder.logo = (ImageView) v.findViewById(R.id.merchant_row_counter_logo);
        holder.indicator = (ProgressBar) v.findViewById(R.id.merchant_row_counter_indicator);

        Merchant merchant = items.get(position);
        holder.title.setText(merchant.name);
        holder.offerCounter.setText(String.valueOf(merchant.offersCount));
        // Count and sign are set separately, so 3 gives "3" and the offer_sign form for 3.
        holder.offerCounterSign.setText(getCounterSign(merchant.offersCount));

        holder.logo.setVisibility(View.INVISIBLE);
        holder.indicator.setVisibility(View.VISIBLE);

        String url = Utils.findProperUrl(ctx, merchant.bannerList);
        // processedUrls is the one list shared by all rows of this adapter.
        Utils.loadBitmapForced(processedUrls, url, holder.logo, holder.indicator);
        return v;
    }

	/**
	 * A new PluralResources is made on every call; if its constructor throws SecurityException or
	 * NoSuchMethodException, the trace is printed and an empty sign is returned instead of failing
	 * the row.
	 */
	private String getCounterSign(int counter) {
		PluralResources pr = null;
		try {
			pr = new PluralResources(ctx.getResources());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return pr != null ? pr.getQuantityString(R.plurals.offer_sign, counter) : "";
	}

}
