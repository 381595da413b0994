/*
 * Requests to show merchant details by id, with or without a transition flag, or merchant lists:
 * all, by search, by offer, or a pager at an index.
 */
package com.dm.dmbook5.fragment.interfaces;

import com.dm.dmbook5.model.Merchant;

import java.util.ArrayList;

public interface MerchantListener {

    void showMerchantDetails(int merchantId);
	
	void showMerchantDetails(int merchantId, boolean useTransition);
	
	void showMerchantList();
	
	void showMerchantListBySearch(String query);

	void showMerchantListByOffer(ArrayList<Merchant> merchants, int offerId);

	void showMerchantPager(int index, ArrayList<Merchant> merchants);
	
}
