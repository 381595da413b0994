/*
 * Pages plain views instead of fragments. The count follows the offer list given to setOfferList,
 * each page is a new TextView built from the stored context, and destroyItem removes the page
 * object from the container.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dm.dmbook5.model.Offer;

import java.util.ArrayList;

public class OfferViewPagerAdapter extends PagerAdapter {
    private final Context ctx;
    private ArrayList<Offer> offerList;

    public OfferViewPagerAdapter(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return offerList.size();
    }

    public void setOfferList(ArrayList<Offer> offerList) {
        this.offerList = offerList;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView tv = new TextView(ctx);
        tv.setText("12345678989978j");
        return tv;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, so an identity check matches a view to its page.
        return view == (View)object;
    }
}
