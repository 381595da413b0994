/*
 * A plain serializable brand record, plus a helper that turns a brand list into a parallel array
 * of names, for example for a picker whose chosen position indexes back into the same list.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A brand a custom card can belong to. Server brands have an id above 0; 0 stands for the
 * user's own name.
 */
public class CustomBrand implements Serializable {

	public int id;
	public String name;
	public String description;

	public CustomBrand() {
	}

	/**
	 * Names in list order, so that positions match list indices. Returns null for a null list.
	 */
	public static String[] getNames(ArrayList<CustomBrand> brandList) {
		if (brandList == null) {
			return null;
		}

		int len = brandList.size();
		String[] names = new String[len];
		for (int i = 0; i < len; i++) {
			// A brand with a null name leaves null at that position; the length always equals the
			// list size.
			names[i] = brandList.get(i).name;
		}
		return names;
	}

}
