/*
 * Spinner adapter for phone prefixes. The closed spinner shows only "+" and the prefix id, while
 * each drop-down row also lists the names of the countries that use the prefix. The row count
 * comes from the String array given to the constructor, but the text comes from prefixList at the
 * same position. So setPrefixList must be called before rows are drawn, and the list must hold at
 * least as many entries as the array.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dm.dmbook5.model.PhonePrefix;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class PhonePrefixAdapter extends ArrayAdapter<String> {
    private ArrayList<PhonePrefix> prefixList;

    public PhonePrefixAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
    }

    public void setPrefixList(ArrayList<PhonePrefix> prefixList) {
        this.prefixList = prefixList;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            TextView row = (TextView)LayoutInflater.from(getContext()).
                    inflate(android.R.layout.simple_spinner_item, parent, false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            PhonePrefix prefix = prefixList.get(position);
            row.setText("+" + String.valueOf(prefix.id));
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView)LayoutInflater.from(getContext()).
                inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        PhonePrefix prefix = prefixList.get(position);

        String text = "+" + String.valueOf(prefix.id);
        // Example: id 7 with countries A and B gives "+7 A, B", because the first name follows a
        // space and later names follow a comma. With no countries the text is just "+7".
        boolean needComma = false;
        if (!Utils.isEmpty(prefix.countryList)) {
            for (PhonePrefix.PrefixCountry item : prefix.countryList) {
                if (needComma)
                    text += ", " + item.name;
                else
                    text += " " + item.name;
                needComma = true;
            }
        }
        row.setText(text);
        return row;
    }

}
