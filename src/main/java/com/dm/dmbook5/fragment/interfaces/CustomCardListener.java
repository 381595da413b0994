package com.dm.dmbook5.fragment.interfaces;

import com.dm.dmbook5.model.CustomCard;

/**
 * Handles actions for custom cards
 */
public interface CustomCardListener {

	/**
	 * editCard selects editing rather than viewing of the given card.
	 */
	void showCustomCard(CustomCard card, boolean editCard);

	void showCustomCardList();

}
