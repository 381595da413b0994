/*
 * Lists custom cards as rows showing a brand title and the discount number, keeping a holder in
 * each row's tag so recycled rows skip view lookups.
 */
package com.dm.dmbook5.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.CustomCard;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class CustomCardListAdapter extends ArrayAdapter<CustomCard> {
    private static class ViewHolder {
        TextView title;
        TextView discount;
    }

    protected static final String TAG = CustomCardListAdapter.class.toString();
    private final ArrayList<CustomCard> items;
    private final LayoutInflater inflater;

    public CustomCardListAdapter(Context context, ArrayList<CustomCard> items) {
        super(context, R.layout.custom_card_row,  items);
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CustomCard getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CustomCard card = items.get(position);
        final ViewHolder holder;
        View v;
        // New rows are inflated and get their holder through setTag; recycled rows read it back
        // with getTag, so every row from this adapter carries a ViewHolder.
        if(convertView==null) {
            v = inflater.inflate(R.layout.custom_card_row, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.custom_card_row_title);
            holder.discount = (TextView) v.findViewById(R.id.custom_card_row_discount);
            v.setTag(holder);
        }else{
            v = convertView;
            holder = (ViewHolder)convertView.getTag();
        }

        // The title falls back from the custom brand's name to brandOther, then to an empty
        // string; setting "" explicitly clears text left from a recycled row.
        if(!Utils.isEmpty(card.customBrand.name)) {
            holder.title.setText(card.customBrand.name);

        } else if(!Utils.isEmpty(card.brandOther)) {
            holder.title.setText(card.brandOther);
        } else {
            holder.title.setText("");
        }
        // The discount is shown as its plain string value, so 10 becomes "10".
        holder.discount.setText(String.valueOf(card.discount));
        return v;
    }
}
