package com.dm.dmbook5.fragment.interfaces;

/**
 * Actions for my balance
 */
public interface BalanceListener {

	/**
	 * Takes no balance value; where the balance comes from is left to the implementer.
	 */
	void showBalance();

}
