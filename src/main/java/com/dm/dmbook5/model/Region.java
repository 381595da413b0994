/*
 * Holds a region's id and name and builds a name array from a region list.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Region implements Serializable {

	public static final String FIELD_ID = "id";
	public static final String FIELD_NAME = "name";

	public static final String FIELD_ROOT = "region";
	
	public int id;
	public String name;
	
	public static String[] getNames(ArrayList<Region> list) {
		String[] regionNames;
		// The list must not be null. The array keeps the list's order and length, and null names
		// stay null.
		int length = list.size();
		regionNames = new String[length];
		for (int i=0;i<length;++i) {
			regionNames[i] = list.get(i).name;
		}
		return regionNames;
	}
	
}
