/*
 * Abstract base that holds the shared discount views: subclasses call findDiscountViews with their
 * root view to fill the public fields, and the currency image starts hidden.
 */
package com.dm.dmbook5.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.utils.TypeFaceTextView;

public abstract class DiscountFragment extends ThreadSafeFragment {

    public TextView discount;
    public TextView discountBonus;
    public TextView discountPercent;
    public ImageView discountCur;
    public TextView discountSum;
    public TypeFaceTextView discountStroke;

    /**
     * A view missing from the layout leaves its field null; only the currency image is
     * null-checked.
     */
    protected void findDiscountViews(View root) {
        discount = (TextView) root.findViewById(R.id.discount);
        discountBonus = (TextView) root.findViewById(R.id.discount_bonus);
        discountPercent = (TextView) root.findViewById(R.id.discount_percent);
        discountCur = (ImageView) root.findViewById(R.id.discount_cur);
        discountSum = (TextView) root.findViewById(R.id.discount_sum);
        discountStroke = (TypeFaceTextView) root.findViewById(R.id.discount_stroke);
        if (discountCur != null) {
            discountCur.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing here; a subclass that needs a message handler overrides it.
     */
    @Override
    protected void initHandler() {
    }
}
