/*
 * A category with id, name, image URL, total, recent flag and nested subcategories, ordered by
 * name.
 */
package com.dm.dmbook5.model;

import java.util.ArrayList;

/**
 * Represents category with name, id and image url
 */
public class Category implements Comparable<Category> {

	public int id;
	public String name;
	public String imageUrl;
    public int total;
    public boolean recent;
	public ArrayList<Category> subCategoryList;

	/**
	 * !! DO NOT CHANGE
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_IMAGE_URL = "image_url";
	public static final String FIELD_SUBCATEGORIES = "subcategories";
    public static final String FIELD_TOTAL = "total";
    public static final String FIELD_RECENT = "recent";
	
	/**
	 * Uses String.compareTo, so order is case-sensitive by UTF-16 code unit: "Zoo" sorts before
	 * "apple". A null name on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(Category another) {
		return name.compareTo(another.name);
	}

}
