package com.dm.dmbook5.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dm.dmbook5.R;

import java.util.ArrayList;

public class CirclePointerView extends LinearLayout {
    /**
     * Right margin in pixels after every point, the last one included. Example: 3 points of size
     * 20 give a row 3 × (20 + 15) = 105 px wide.
     */
    private static final int SPASE_BETWEEN_POINTS = 15;
    private ArrayList<PointView> points;

    /**
     * Used when inflation from xml is needed
     * @see #CirclePointerView(Context, int, int)
     * @param context
     * @param attrs
     */
    public CirclePointerView(Context context, AttributeSet attrs) {
        // Starts with no points. Only the points-count constructor builds the row that
        // setSelection walks.
        super(context, attrs);
        points = new ArrayList<PointView>();
    }

    /**
     * Creates a horizontal row of points, the first one selected
     * @see #CirclePointerView(Context, AttributeSet)
     * @param context
     * @param pointsCount
     * @param pointSize pixel size of point in background drawable
     */
    public CirclePointerView(Context context, int pointsCount, int pointSize) {
        super(context);
        setOrientation(HORIZONTAL);
        points = new ArrayList<PointView>(pointsCount);
        for (int i = 0; i < pointsCount; i++) {
            PointView p = new PointView(context, pointSize);
            points.add(p);
            addView(p);
        }
        // The first point starts selected, as setSelection(0) marks index 0 only.
        setSelection(0);
    }

    /**
     * set selection for point specified by position,
     * all other points are deselected
     *
     * @param position
     */
    public void setSelection(int position) {
        // A position outside 0..size-1 leaves every point deselected.
        for (int i = 0; i < points.size(); i++) {
            points.get(i).setSelected(i == position);
        }
    }

    private static class PointView extends ImageView {
        boolean selected = false;

        public PointView(Context context, int pointSize) {
            super(context);
            setImageResource(R.drawable.tour_point);
            LayoutParams params = new LayoutParams(pointSize, pointSize);
            params.setMargins(0, 0, SPASE_BETWEEN_POINTS, 0);
            setLayoutParams(params);
        }

        @Override
        public void setSelected(boolean selected) {
            // The drawable is swapped only on an actual change. super is not called, so View's own
            // selected state is left untouched.
            if (selected != this.selected) {
                this.selected = selected;
                setImageResource(selected ? R.drawable.tour_point_selected : R.drawable.tour_point);
            }
        }
    }
}
