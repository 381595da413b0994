/*
 * A plain holder for the views that show a discount, filled and read by callers; it has no
 * behaviour.
 */
package com.dm.dmbook5.model;

import android.widget.ImageView;
import android.widget.TextView;

import com.dm.dmbook5.utils.TypeFaceTextView;

public class DiscountHolder {

    public TextView discount;
    public TextView discountPercent;
    public ImageView discountCur;
    public TypeFaceTextView discountStroke;
    public TextView discountSum;
    public TextView discountBonus;

}
