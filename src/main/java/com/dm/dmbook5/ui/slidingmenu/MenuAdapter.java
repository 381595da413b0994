/*
 * Binds an array of MenuItem objects to menu rows. Recycled rows are reused through a holder
 * stored in each row's tag, so child views are looked up only when a row is first inflated. Each
 * row shows the item's title and shows or hides its icon. It gets a fixed selected color when the
 * item is checked and a selector background otherwise.
 */
package com.dm.dmbook5.ui.slidingmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.dmbook5.R;

public class MenuAdapter extends ArrayAdapter<MenuItem> {
	Context context;
	int layoutResourceId;
	MenuItem data[] = null;

	public MenuAdapter(Context context, int layoutResourceId, MenuItem[] data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.data = data;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MenuItemHolder holder;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new MenuItemHolder();

			holder.title = (TextView) row.findViewById(R.id.menu_title);
			holder.icon = (ImageView) row.findViewById(R.id.menu_icon);
			holder.rightIcon = (ImageView) row
					.findViewById(R.id.menu_right_icon);
			holder.frame = row.findViewById(R.id.menu_item_frame);

			row.setTag(holder);
		} else {
			holder = (MenuItemHolder) row.getTag();
		}

		MenuItem menuItem = data[position];
		holder.title.setText(menuItem.titleResId);
		holder.icon.setImageResource(menuItem.iconResId);
		// An icon id of 0 hides the icon with GONE, so it takes no space, and any other id makes
		// it visible again. Both branches are needed because recycled rows keep the previous
		// item's visibility.
		if (menuItem.iconResId == 0)
			holder.icon.setVisibility(View.GONE);
		else
			holder.icon.setVisibility(View.VISIBLE);
		if (menuItem.isChecked()) {
			holder.frame.setBackgroundColor(context.getResources().getColor(
					R.color.item_menu_selected_color));
		} else {
			holder.frame.setBackgroundResource(R.drawable.settings_item_selector);
		}
		return row;
	}

	static class MenuItemHolder {
		TextView title;
		ImageView icon;
		ImageView rightIcon;
		View frame;
	}
}
