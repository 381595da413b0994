/*
 * Supplies a simple offer details fragment for each offer in the list set through setOfferList,
 * which must be called before the pager asks for its count. Each getItem call builds a new
 * fragment, and FragmentStatePagerAdapter calls it only for pages it isn't already holding.
 */
package com.dm.dmbook5.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dm.dmbook5.fragment.OfferDetailsSimpleFragment;
import com.dm.dmbook5.model.Offer;

import java.util.ArrayList;

public class OfferSimplePagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Offer> offerList;

    public OfferSimplePagerAdapter(FragmentManager fm) {
        super(fm);
    }



    @Override
    public Fragment getItem(int position) {
        OfferDetailsSimpleFragment fr = new OfferDetailsSimpleFragment();
        fr.setOffer(offerList.get(position));
        return fr;

    }

    @Override
    public int getCount() {
        return offerList.size();
    }

    public void setOfferList(ArrayList<Offer> offerList) {
        this.offerList = offerList;
    }
}
