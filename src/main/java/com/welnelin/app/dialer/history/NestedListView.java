/*
 * A ListView that sizes itself to the summed height of its rows whenever its parent does not give
 * an exact height. onMeasure measures at most the first 99 rows. The same 99-row threshold gates
 * the one-pixel scroll nudges in onScroll and onTouch, which the view registers on itself.
 */
package com.welnelin.app.dialer.history;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView implements View.OnTouchListener,AbsListView.OnScrollListener{

    private int scrollState=-1;
    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is its own scroll and touch listener, and calling setOnScrollListener or
        // setOnTouchListener from outside replaces these handlers.
        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int totalHeight=0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // With an exact height, the value super.onMeasure computed is kept.
        if (heightMode == MeasureSpec.EXACTLY) {

            totalHeight=getMeasuredHeight();

        } else {

            // Otherwise the height is the sum of up to 99 rows plus one divider per measured row.
            // For example, three 60 px rows with a 1 px divider give 180 + 3 = 183, and a missing
            // or empty adapter gives 0.
            final ListAdapter listAdapter = getAdapter();
            if (listAdapter == null || listAdapter.isEmpty()) {

            }else{

                // Measure at most the first 99 rows
                for (int i = 0; i < listAdapter.getCount(); i++) {

                    if(i==99){
                        break;
                    }
                    // Each row view is created fresh, without a recycled view, just to read its
                    // height, so one measure pass costs a getView call per row up to 99.
                    View listItem = listAdapter.getView(i,null,this);
                    if(listItem instanceof ViewGroup){
                        listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(widthMeasureSpec,heightMeasureSpec);

                    totalHeight+=listItem.getMeasuredHeight();
                }
                totalHeight += (getDividerHeight() * Math.min(listAdapter.getCount(), 99));
            }

            // AT_MOST clamps the sum to the parent's limit, so 183 becomes 150 under a 150 px
            // limit; UNSPECIFIED keeps the full sum.
            if (heightMode == MeasureSpec.AT_MOST) {
                if (totalHeight > heightSize) {
                    totalHeight = heightSize;
                }
            }
        }

        setMeasuredDimension(getMeasuredWidth(), totalHeight);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        // With more than 99 rows and the stored scroll state equal to fling, each scroll callback
        // moves the list up one pixel. onTouch below moves it down one pixel under the same test.
        if(getAdapter()!=null) {
            if (getAdapter().getCount() > 99) {
                if(scrollState==SCROLL_STATE_FLING) {
                    scrollBy(0,-1);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {

        if(getAdapter()!=null) {
            if (getAdapter().getCount() > 99) {
                if(scrollState==SCROLL_STATE_FLING) {
                    scrollBy(0,1);
                }
            }
        }

        // Returning false leaves every touch to the list's normal handling.
        return false;
    }
}
