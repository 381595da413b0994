/*
 * Supplies one merchant details fragment per merchant to a ViewPager, in page mode. The attached
 * fragments are tracked in a map keyed by the position as a string. The map is filled in
 * instantiateItem and cleared in destroyItem, so getItem and getCurrentItem return a fragment only
 * while its page is loaded and null otherwise.
 */
package com.dm.dmbook5.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.dm.dmbook5.fragment.MerchantDetailsFragment;
import com.dm.dmbook5.fragment.OfferDetailsFragment;
import com.dm.dmbook5.model.Merchant;

import java.util.ArrayList;
import java.util.HashMap;

public class MerchantPagerAdapter extends FragmentStatePagerAdapter {
    private final static String TAG = "MerchantPagerAdapter";
    private ArrayList<Merchant> merchantList;
    /**
     * Keys are String.valueOf(position), for example "3" for the fourth page.
     */
    private HashMap<String, MerchantDetailsFragment> loadedItems;

    public MerchantPagerAdapter(FragmentManager fm, ArrayList<Merchant> merchantList) {
        super(fm);
        loadedItems = new HashMap<String, MerchantDetailsFragment>();
        this.merchantList = merchantList;    }



    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this from instantiateItem when it holds no fragment for
        // the position, so the new fragment must already be in the map by then.
        return loadedItems.get(String.valueOf(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MerchantDetailsFragment fr = new MerchantDetailsFragment();
        fr.setMerchantId(merchantList.get(position).id);
        fr.setOnPageMode(true);
        // Stored before the super call so that the getItem lookup made inside it finds this
        // fragment.
        loadedItems.put(String.valueOf(position), fr);
        // The base returns the fragment it already holds for this position, if any (for example
        // one restored with the pager), and that is the one shown.
        MerchantDetailsFragment shown = (MerchantDetailsFragment) super.instantiateItem(container, position);
        loadedItems.put(String.valueOf(position), shown);
        return shown;
    }

    @Override
    public int getCount() {
        return merchantList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the entry makes getCurrentItem return null for a page that is no longer loaded.
        loadedItems.remove(String.valueOf(position));
        if (object instanceof OfferDetailsFragment) {
            ((OfferDetailsFragment) object).setBottobBarListener(null);
        }

        super.destroyItem(container, position, object);
    }

    public MerchantDetailsFragment getCurrentItem(int position) {
        return loadedItems.get(String.valueOf(position));
    }
}
