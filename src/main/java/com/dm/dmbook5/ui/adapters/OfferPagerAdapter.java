/*
 * Supplies offer details fragments to a ViewPager and routes a single bottom bar listener to one
 * of them. Loaded fragments are kept in a map keyed by the position as a string, added in
 * instantiateItem and removed in destroyItem. The fragment first created at the start position
 * receives the listener. Afterwards setBottomBarListenerTo moves it to the chosen position and
 * clears it on every other loaded fragment. setOfferList must be called before the pager asks for
 * its count or its pages.
 */
package com.dm.dmbook5.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.dm.dmbook5.fragment.OfferDetailsFragment;
import com.dm.dmbook5.fragment.interfaces.IOfferBottomBar;
import com.dm.dmbook5.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;

public class OfferPagerAdapter extends FragmentStatePagerAdapter {
    private final static String TAG = "OfferPagerAdapter";
    private ArrayList<Offer> offerList;
    private HashMap<String, OfferDetailsFragment> loadedItems;
    private IOfferBottomBar iOfferBottomBar;
    /**
     * The position whose fragment gets the listener when created. It is reset to -1 once that
     * happens, so a later re-creation at the same index does not get the listener.
     */
    private int startPosition;

    public OfferPagerAdapter(FragmentManager fm, IOfferBottomBar iOfferBottomBar, int start) {
        super(fm);
        this.iOfferBottomBar = iOfferBottomBar;
        loadedItems = new HashMap<>();
        startPosition = start;
    }



    @Override
    public Fragment getItem(int position) {
        return loadedItems.get(String.valueOf(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        OfferDetailsFragment fr = new OfferDetailsFragment();
        fr.setOfferId(offerList.get(position).id);
        // Must be stored before the super call, because that call reads the fragment through
        // getItem. The base returns the fragment it already holds for this position, if any (for
        // example one restored with the pager), and that is the one shown and kept.
        loadedItems.put(String.valueOf(position), fr);
        fr = (OfferDetailsFragment) super.instantiateItem(container, position);
        loadedItems.put(String.valueOf(position), fr);
            // Example: if the pager opens at start 4, the fragment at 4 gets the listener when it
            // is first instantiated. After that startPosition is -1, and no position matches
            // again.
            if (position == startPosition) {
                fr.setBottobBarListener(iOfferBottomBar);
                startPosition = -1;
            }
        return fr;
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
        // Dropping the map entry and the listener means a destroyed fragment is no longer returned
        // and no longer receives bottom bar calls.
        loadedItems.remove(String.valueOf(position));
        if (object instanceof OfferDetailsFragment) {
            ((OfferDetailsFragment) object).setBottobBarListener(null);
        }

        super.destroyItem(container, position, object);
    }

    public OfferDetailsFragment getCurrentItemWithBottomBar(int position) {
        return loadedItems.get(String.valueOf(position));
    }

    public void setBottomBarListenerTo(int position) {
        Log.i(TAG, "setBottomBarListenerTo " + position + " position");
        // Example: with keys "2", "3" and "4" loaded and position 3, fragment 3 gets the listener
        // while 2 and 4 get null.
        for (String key : loadedItems.keySet()) {
            OfferDetailsFragment f = loadedItems.get(key);
            f.setBottobBarListener(key.equals(String.valueOf(position)) ? iOfferBottomBar : null);
        }
    }
}
