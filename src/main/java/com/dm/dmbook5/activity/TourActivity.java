/*
 * Shows a one-time introductory walkthrough. If the tour was already shown, the screen goes
 * straight to WelcomeActivity. Otherwise six image-and-text pages are shown in a ViewPager, with a
 * CirclePointerView dot indicator kept in step through onPageSelected. The exit button records
 * that the tour was shown, then goes to WelcomeActivity; this screen finishes on both paths.
 */
package com.dm.dmbook5.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.ui.views.CirclePointerView;

import java.util.ArrayList;

public class TourActivity extends BaseActivity {

    private static final String TAG = "TourActivity";

    private ViewPager pager;
    private View exit;
    private RelativeLayout pointsFrame;
    private CirclePointerView points;

    @Override
    public void onCreate(Bundle savedInstanceState){

        if (DmApplication.isTourAlreadyShown(this)) {
            closeTour();
        } else {
            setContentView(R.layout.activity_app_tour);
            // Builds the list with an anonymous ArrayList subclass whose initializer adds the
            // pages in display order. The list size also sets the number of indicator dots.
            ArrayList<TourItem> tourItems = new ArrayList<TourItem>() {{
                add(new TourItem(R.drawable.tour1, R.string.tour_1_text));
                add(new TourItem(R.drawable.tour2, R.string.tour_2_text));
                add(new TourItem(R.drawable.tour3, R.string.tour_3_text));
                add(new TourItem(R.drawable.tour4, R.string.tour_4_text));
                add(new TourItem(R.drawable.tour5, R.string.tour_5_text));
                add(new TourItem(R.drawable.tour6, R.string.tour_6_text));
            }};
            pager = (ViewPager) findViewById(R.id.tour_pager);
            exit = findViewById(R.id.tour_exit);
            pointsFrame = (RelativeLayout) findViewById(R.id.tour_points_frame);

            // Keeps up to two pages on each side of the current one alive, so nearby pages are not
            // re-inflated while swiping.
            pager.setOffscreenPageLimit(2);
            pager.setAdapter(new TourPagerAdapter(tourItems, this));

            // Creates one dot per page. The indicator is centered inside the points frame.
            points = new CirclePointerView(this, tourItems.size(), 10);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            points.setLayoutParams(params);
            pointsFrame.addView(points);

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // Moves the indicator to the page the pager settled on.
                    points.setSelection(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {}
            });

            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records that the tour was shown before leaving, so the next start skips
                    // straight to WelcomeActivity.
                    DmApplication.setTourShown(TourActivity.this);
                    closeTour();
                }
            });
        }

        super.onCreate(savedInstanceState);
    }

    private void closeTour() {
        Intent i = new Intent(this, WelcomeActivity.class);
        startActivity(i);
        // Finishes this screen so Back does not return to the tour.
        finish();
    }



    private class TourPagerAdapter extends PagerAdapter {

        private ArrayList<TourItem> items;
        private Context context;

        public TourPagerAdapter(ArrayList<TourItem> items, Context context) {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Identifies the final page. With six items, only position 5 is last.
         */
        public boolean isLast(int position) {
            return position == getCount() - 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's View is the key object that instantiateItem returns, so identity
            // comparison matches a page to its view.
            return view == object;
        }
        //создаем пейджу
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            TourItem item = items.get(position);
            View view = View.inflate(context, R.layout.tour_page, null);
            ImageView img = (ImageView) view.findViewById(R.id.tour_page_img);

            TextView text = (TextView) view.findViewById(R.id.tour_page_text);
            TextView textFinal = (TextView) view.findViewById(R.id.tour_page_final_text);
            img.setImageResource(item.imageId);
            text.setText(item.textId);
            textFinal.setVisibility(isLast(position) ? View.VISIBLE : View.GONE);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for this position.
            container.removeView((View) object);

        }
    }

    /**
     * Pairs a drawable resource id with a string resource id for one tour page.
     */
    public static class TourItem{

        public int imageId;
        public int textId;

        public TourItem(int imageId, int textId){
            this.imageId = imageId;
            this.textId = textId;
        }

    }

}
