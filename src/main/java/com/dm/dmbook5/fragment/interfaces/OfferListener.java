/*
 * Requests to show offer lists (all, by merchant, preloaded with a merchant, from a raw URL, or by
 * search) and offer details, by id or from a list, index and certificate flag.
 */
package com.dm.dmbook5.fragment.interfaces;

import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Offer;

import java.util.ArrayList;

/**
 * Action listener for FragmentOfferList
 */
public interface OfferListener {

    void showOfferList();

	void showOfferDetails(ArrayList<Offer> offers, int index, boolean isCertificate);

    void showOfferDetails(int offerId);

	void showOfferListByMerchant(Merchant merchant);

	void showOfferListPreloaded(ArrayList<Offer> offers, Merchant merchant);

    void showOfferListRaw(String rawUrl);

	void showOfferListBySearch(String search);
	
}
