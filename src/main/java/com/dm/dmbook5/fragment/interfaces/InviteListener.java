/*
 * A single no-argument action a host implements to handle an invite.
 */
package com.dm.dmbook5.fragment.interfaces;

public interface InviteListener {

	void invite();
	
}
