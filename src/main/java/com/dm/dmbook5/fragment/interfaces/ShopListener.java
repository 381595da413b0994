/*
 * Requests to show one shop by id, or shop lists by merchant, by merchant id, or by merchant plus
 * offer.
 */
package com.dm.dmbook5.fragment.interfaces;

import com.dm.dmbook5.model.Merchant;

public interface ShopListener {

	void showShopDetails(int shopId);

	void showShopListByMerchant(Merchant merchant);

	void showShopListById(int merchantId);

	void showShopListByMerchantAndOffer(Merchant merchant, int offerId);

}
