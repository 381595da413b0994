/*
 * Shows certificates as list rows with a short description, merchant name, an "until" end date, a
 * banner logo chosen by screen density and an optional discount block. Each getView binds one
 * certificate onto a new or recycled row. The image load shares processedUrls across all rows and
 * controls the logo and progress indicator together.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.model.Certificate;
import com.dm.dmbook5.model.DiscountHolder;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class CertificateListAdapter extends ArrayAdapter<Certificate> {
    private static class ViewHolder extends DiscountHolder {
        TextView title;
        TextView merchantName;
        TextView date;
        LinearLayout discountFrame;
        ImageView logo;
        ProgressBar indicator;

    }

    protected static final String TAG = CertificateListAdapter.class.toString();
    private final ArrayList<Certificate> items;
    private final LayoutInflater inflater;
    /**
     * One list for the whole adapter, passed to every logo load alongside the URL.
     */
    private final ArrayList<String> processedUrls;

    BitmapDownloader downloader = BitmapDownloader.getInstance();

    public CertificateListAdapter(Context context, ArrayList<Certificate> items) {
        super(context, R.layout.certificate_row, items);
        this.items = items;
        inflater = LayoutInflater.from(context);
        processedUrls = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Certificate getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is built afresh on every call and never stored on the row, so all view
        // lookups repeat even for recycled rows.
        final ViewHolder holder = new ViewHolder();
        final Certificate certificate = items.get(position);
        View v;
        if (convertView == null) {
            v = inflater.inflate(R.layout.certificate_row, parent, false);
        }else{
            v = convertView;
        }
        holder.title = (TextView) v.findViewById(R.id.certificate_row_title);
        holder.merchantName = (TextView) v.findViewById(R.id.certificate_row_merchant);
        holder.date = (TextView) v.findViewById(R.id.certificate_row_date);

        holder.discountFrame = (LinearLayout) v.findViewById(R.id.certificate_row_discount_frame);
        holder.discount = (TextView) v.findViewById(R.id.discount);
        holder.discountBonus = (TextView) v.findViewById(R.id.discount_bonus);
        holder.discountPercent = (TextView) v.findViewById(R.id.discount_percent);
        holder.discountCur = (ImageView)  v.findViewById(R.id.discount_cur);

        holder.logo = (ImageView) v.findViewById(R.id.certificate_row_logo);
        holder.indicator = (ProgressBar) v.findViewById(R.id.certificate_row_indicator);

        holder.title.setText(certificate.shortDescription);
        holder.merchantName.setText(certificate.merchantName);

        // dateStop is parsed to a Date and reformatted, then prefixed with the until_ string and a
        // space.
        final Date date = Utils.stringToDate(certificate.dateStop);
        holder.date.setText(getContext().getResources().getString(R.string.until_) + " " + Utils.dateToText(date));

        // Before loading, the logo is hidden and the indicator shown, so a recycled row does not
        // show the previous certificate's banner.
        holder.logo.setVisibility(View.INVISIBLE);
        holder.indicator.setVisibility(View.VISIBLE);

        String url = null;
        // Low-density screens take the SIZE_LQ banner and every other density takes SIZE_MQ; with
        // no banners url stays null.
        if (!Utils.isEmpty(certificate.bannerList)) {
            switch (DmApplication.dpi) {
                case DisplayMetrics.DENSITY_LOW:
                    url = certificate.bannerList.get(Certificate.SIZE_LQ);
                    break;
                default:
                    url = certificate.bannerList.get(Certificate.SIZE_MQ);
                    break;
            }
        }
        // With no banner the load hides the indicator at once.
        Utils.loadBitmapForced(processedUrls, url, holder.logo, holder.indicator);

        // A discount value of zero or more shows the block filled by UiUtils; a negative value
        // such as -1 hides it.
        if(certificate.getDiscountValue()>=0) {
            holder.discountFrame.setVisibility(View.VISIBLE);
            UiUtils.setDiscountDisplaying(getContext(), certificate, holder);
        }else{
            holder.discountFrame.setVisibility(View.GONE);
        }

        return v;
    }

}
