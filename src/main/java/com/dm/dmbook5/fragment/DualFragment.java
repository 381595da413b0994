/*
 * Shows a layout split into two areas, filling the top with a merchant list and the bottom with an
 * offer list, both given the same search text. setSearch has to be called before the view is
 * created, because the child fragments are added only while the view is being built and only when
 * a search text is set.
 */
package com.dm.dmbook5.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.dm.dmbook5.R;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;

public class DualFragment extends SherlockFragment implements
        Entitled, MenuUpdater {

    /**
     * Class.toString() gives "class " followed by the fully qualified class name.
     */
    public static final String TAG = DualFragment.class.toString();

    private String searchText;

    public DualFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dual, container, false);
        injectFragments();
        return v;
    }

    private void injectFragments() {
        // With no search text nothing is committed, so both areas stay as the layout defines them.
        if (searchText != null) {
            MerchantListFragment top = new MerchantListFragment();
            top.setSearch(searchText);
            OfferListFragment bottom = new OfferListFragment();
            bottom.setSearch(searchText);
            // replace removes any fragment already in each area, so building the view again swaps
            // in new lists instead of adding more.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.dual_top, top)
                    .replace(R.id.dual_bottom, bottom)
                    .commit();
        }
    }

    public void setSearch(final String search) {
        searchText = search;
    }

    @Override
    public int getActionBarTitle() {
        return R.string.find;
    }

    @Override
    public int getMenuItemTitleResId() {
        // Returns 0, meaning no menu item title resource.
        return 0;
    }

}
