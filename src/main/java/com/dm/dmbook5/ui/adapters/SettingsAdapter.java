/*
 * Binds settings entries to rows with a title, a subtitle and an optional toggle. Only the
 * GEO_ENABLE entry's toggle is wired: its checked state is read from LocationHelper and changes
 * are written back there. Inflated rows keep their views in a holder stored as the view's tag.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dm.dmbook5.R;
import com.dm.dmbook5.fragment.SettingsFragment;
import com.dm.dmbook5.utils.LocationHelper;

import java.util.ArrayList;

public class SettingsAdapter extends ArrayAdapter<SettingsFragment.SettingsData>{

    private ArrayList<SettingsFragment.SettingsData> items;
    private Context context;

    private class ViewHolder {
        public TextView title;
        public TextView subTitle;
        public ToggleButton toggle;
    }

    public SettingsAdapter(Context context, ArrayList<SettingsFragment.SettingsData> items) {
        // Resource id 0 is passed because getView inflates settings_item_layout itself and never
        // uses the base class's default row.
        super(context, 0, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public SettingsFragment.SettingsData getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SettingsFragment.SettingsData item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.settings_item_layout, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.settings_item_title);
            holder.subTitle = (TextView)convertView.findViewById(R.id.settings_item_subtitle);
            holder.toggle = (ToggleButton)convertView.findViewById(R.id.settings_item_toggle);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.title.setText(item.title);
        holder.subTitle.setText(item.subTitle);
        // Each entry's toggleEnable decides whether the toggle is shown, so a recycled row drops a
        // toggle it no longer needs.
        holder.toggle.setVisibility(item.toggleEnable ? View.VISIBLE : View.GONE);
        if (item.type == SettingsFragment.SettingsData.ItemType.GEO_ENABLE) {
            // Set before the new listener is attached. A listener left from an earlier bind of the
            // geo row would only write back the value just read.
            holder.toggle.setChecked(LocationHelper.getGeoEnabe(context));
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LocationHelper.setGeoEnabe(isChecked, context);
                }
            });
        }
        else {
            // Cleared so a recycled toggle that last showed the geo entry no longer writes the geo
            // setting when this row's toggle changes.
            holder.toggle.setOnCheckedChangeListener(null);
        }

        return convertView;
    }

}
