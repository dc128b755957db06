/*
 * Two-page swipe tour: a ViewPager shows the pages from TourImageAdapter, and a row of small dot
 * views marks the current page. pageCount sizes both the dots and the adapter. addIndicators must
 * run before any page change, because the listener recolours dots by their child index.
 */
package com.welnelin.app.tour;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

public class TourActivity extends AppCompatActivity {
    private static final String TAG = TourActivity.class.getName();

    private ViewPager viewPager;
    LinearLayout indicatorLayout;
    private final int pageCount = 2;
    /**
     * Dot ids start at 100 and count up, for example 100 and 101 for two pages.
     */
    private int baseId = 100;

    private void addIndicators(int i) {
        // The 5 dp padding and the 8 dp square size are converted to pixels using the screen
        // density. For example, 8 dp becomes 16 px at density 2.
        int padding=(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));

        for (int j = 0; j < i; j++) {
            TextView tv = new TextView(this);
            tv.setId(baseId + j);
            tv.setBackgroundResource(R.drawable.ic_pager_indicator_unselected);
            tv.setPadding(padding, padding, padding, padding);
            tv.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
            tv.setGravity(Gravity.CENTER);
            int size=(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
            LinearLayout.LayoutParams btnLP=new LinearLayout.LayoutParams(size,size);
            indicatorLayout.addView(tv, btnLP);


        }
        // The first dot starts selected to match the pager's initial page 0. This requires i to be
        // at least 1 so that child 0 exists.
        TextView tv = (TextView) indicatorLayout.getChildAt(0);
        tv.setBackgroundResource(R.drawable.ic_pager_indicator_selected);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscriptiondone);

        try {
            // getSupportActionBar is null when the theme has no action bar. The resulting
            // exception is caught and logged so onCreate continues.
            getSupportActionBar().hide();
        } catch (Exception e) {
            AppLog.logError(Log.WARN, TAG, "Exception:" + e.getMessage());
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout);


        addIndicators(pageCount);

        TourImageAdapter adapter = new TourImageAdapter(this, pageCount);


        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // selectedIndex remembers the highlighted dot, so each page change repaints only the
            // old dot and the new one.
            int selectedIndex = 0;

            @Override
            public void onPageSelected(int position) {
                TextView tv;
                tv = (TextView) indicatorLayout.getChildAt(selectedIndex);
                tv.setBackgroundResource(R.drawable.ic_pager_indicator_unselected);

                this.selectedIndex = position;
                tv = (TextView) indicatorLayout.getChildAt(position);
                tv.setBackgroundResource(R.drawable.ic_pager_indicator_selected);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
        });
        // Keeps up to four pages alive on each side of the current page. With two pages, both stay
        // instantiated and each page keeps its random background colour while swiping.
        viewPager.setOffscreenPageLimit(4);
    }
}
