/*
 * Feeds an adapter view with one row per City, using the platform's two-line list item. setCities
 * swaps the backing list and notifies observers, so getCount, getItem and getView then read the
 * new list.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dm.dmbook5.model.City;

import java.util.ArrayList;

/**
 * One row per city, in the order given, with the name and, when the server sent one, the distance
 * below it. Positions match the list passed to setCities, which the screen indexes on a click.
 */
public class CitySearchAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Starts empty, so getCount returns 0 before setCities is first called.
	 */
	private ArrayList<City> cities = new ArrayList<City>();

	public CitySearchAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the rows with the given cities; null clears them.
	 */
	public void setCities(ArrayList<City> cities) {
		// The caller's list is kept by reference, not copied; changing it afterwards without
		// calling setCities again leaves the rows out of step with it.
		this.cities = cities != null ? cities : new ArrayList<City>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public City getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow a city across setCities calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as it is, so only a new row is inflated here.
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(android.R.id.text1);
		TextView distance = (TextView) convertView.findViewById(android.R.id.text2);

		City city = cities.get(position);
		name.setText(city.name);
		// Only the location search fills the distance; a name search leaves it empty.
		if (TextUtils.isEmpty(city.distance)) {
			// Both branches set the text and the visibility, because a recycled row still shows
			// the previous city's distance and state.
			distance.setText("");
			distance.setVisibility(View.GONE);
		} else {
			distance.setText(city.distance);
			distance.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
