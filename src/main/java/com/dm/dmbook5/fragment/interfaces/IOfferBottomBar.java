/*
 * Setters for an offer bottom bar: enable map and usage buttons, set usage text.
 */
package com.dm.dmbook5.fragment.interfaces;

public interface IOfferBottomBar {

	void setShowOnMapEnabled(boolean enabled);
	
	void setUsageEnabled(boolean enabled);
	
	void setUsegeText(String text);
	
}
