/*
 * Serializable menu entry holding title and icon resource ids, a child flag set only by the
 * three-argument constructor, and a checked state that MenuAdapter reads to choose a row's
 * background.
 */
package com.dm.dmbook5.ui.slidingmenu;

import java.io.Serializable;

public class MenuItem implements Serializable {
	public int titleResId;
	public int iconResId;
	public boolean hasChild;
	private boolean checked;

	public MenuItem(int titleResId, int iconResId) {
		this.titleResId = titleResId;
		this.iconResId = iconResId;
	}
	
	public MenuItem(int titleResId, int iconResId, boolean hasChild) {
		this.titleResId = titleResId;
		this.iconResId = iconResId;
		this.hasChild = hasChild;
	}
	
	public void setChecked(boolean isChecked){
		this.checked = isChecked;
	}
	
	public boolean isChecked(){
		return checked;
	}
}
