/*
 * Supplies an expandable list of categories: each top-level Category is a group and its
 * subCategoryList entries are its children. Group rows show name, total, a recent marker and an
 * icon. The icon comes from the category's image URL when one is present, or else from a static
 * table mapping category ids to bundled drawables. Child rows show name, total and the recent
 * marker.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.Category;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class CategoriesListAdapter extends BaseExpandableListAdapter {

	private final BitmapDownloader downloader;

	private final Context ctx;
	private final ArrayList<Category> categoryList;

	/**
	 * Static and shared by every instance; each constructor refills it with the same pairs for ids
	 * 11 to 34, so repeated construction only overwrites identical entries.
	 */
	private static SparseIntArray icons = new SparseIntArray();

	public CategoriesListAdapter(final Context context, final ArrayList<Category> catList) {
		downloader = BitmapDownloader.getInstance();
		ctx = context;
		// The adapter reads the caller's list directly rather than a copy.
		categoryList = catList;
		icons.put(11, R.drawable.ic_category_11);
		icons.put(12, R.drawable.ic_category_12);
		icons.put(13, R.drawable.ic_category_13);
		icons.put(14, R.drawable.ic_category_14);
		icons.put(15, R.drawable.ic_category_15);
		icons.put(16, R.drawable.ic_category_16);
		icons.put(17, R.drawable.ic_category_17);
		icons.put(18, R.drawable.ic_category_18);
		icons.put(19, R.drawable.ic_category_19);
		icons.put(20, R.drawable.ic_category_20);
		icons.put(21, R.drawable.ic_category_21);
		icons.put(22, R.drawable.ic_category_22);
		icons.put(23, R.drawable.ic_category_23);
		icons.put(24, R.drawable.ic_category_24);
		icons.put(25, R.drawable.ic_category_25);
		icons.put(26, R.drawable.ic_category_26);
		icons.put(27, R.drawable.ic_category_27);
		icons.put(28, R.drawable.ic_category_28);
		icons.put(29, R.drawable.ic_category_29);
		icons.put(30, R.drawable.ic_category_30);
		icons.put(31, R.drawable.ic_category_31);
		icons.put(32, R.drawable.ic_category_32);
		icons.put(33, R.drawable.ic_category_33);
		icons.put(34, R.drawable.ic_category_34);
	}

	@Override
	public int getGroupCount() {
		return categoryList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null subCategoryList counts as zero children, so the list view never asks getChild or
		// getChildId for that group.
		if (categoryList.get(groupPosition).subCategoryList != null) {
			return categoryList.get(groupPosition).subCategoryList.size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categoryList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return categoryList.get(groupPosition).subCategoryList.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Category ids double as stable ids, as hasStableIds promises, so they are expected to be
		// unique and unchanging across data updates.
		return categoryList.get(groupPosition).id;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return categoryList.get(groupPosition).subCategoryList.get(childPosition).id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused; only a missing one is inflated, without a parent.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.category_group, null);
		}
		TextView textGroup = (TextView) convertView.findViewById(R.id.category_group_title);
		TextView total = (TextView) convertView.findViewById(R.id.category_group_total);
		TextView recent = (TextView) convertView.findViewById(R.id.category_group_recent);

		ImageView icon = (ImageView) convertView.findViewById(R.id.category_group_icon);

		Category category = categoryList.get(groupPosition);
		textGroup.setText(category.name);
		total.setText(String.valueOf(category.total));

		// Visibility is set in both branches because a recycled row may still carry the previous
		// category's state.
		if (!category.recent) {
			recent.setVisibility(View.GONE);
		} else {
			recent.setVisibility(View.VISIBLE);
		}
		
		// A remote image takes precedence; the bundled icon is used only when imageUrl is empty.
		if (!Utils.isEmpty(category.imageUrl)) {
			Utils.loadBitmapForced(category.imageUrl, icon, null);
		} else {		
			int icResId = getIconResId(category.id);
			icon.setImageResource(icResId);			
		}
		
		return convertView;
	}

	private int getIconResId(int id) {
		// SparseIntArray returns 0 for an absent key, and 0 is never a valid resource id, so
		// unknown ids fall back to ic_settings; id 5, for example, gives 0 and then ic_settings.
		int icResId = icons.get(id);
		if (icResId == 0) {
			icResId = R.drawable.ic_settings;
		}
		return icResId;		
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.category_child_item, null);
		}

		Category category = categoryList.get(groupPosition).subCategoryList.get(childPosition);
		TextView recent = (TextView) convertView.findViewById(R.id.category_child_recent);
		ImageView view = (ImageView) convertView.findViewById(R.id.category_child_icon);

		TextView textChild = (TextView) convertView.findViewById(R.id.category_child_title);
		textChild.setText(category.name);

		TextView total = (TextView) convertView.findViewById(R.id.category_child_total);
		total.setText(String.valueOf(category.total));

		// Set both ways for the same recycling reason as in group rows.
		if (!category.recent) {
			recent.setVisibility(View.GONE);
		} else {
			recent.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
