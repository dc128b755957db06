/*
 * Draws dividers between RecyclerView items using the theme's android:listDivider drawable.
 * getItemOffsets reserves a gap after each item, below it for VERTICAL and to its right for
 * HORIZONTAL. The gap is sized by the drawable's intrinsic height or width, and onDrawOver paints
 * the drawable into it, on top of the children.
 */
package com.welnelin.app.Utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };
    private Drawable divider;
    private int orientation;


    public DividerItemDecoration(Context context,int orientation) {
        // set this in theme
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        // The theme must supply listDivider; otherwise divider is null, and the offset and drawing
        // methods would fail on it.
        divider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        // Any other value throws, so later methods can treat every orientation that is not
        // VERTICAL as HORIZONTAL.
        if(orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        //from x
        int left = parent.getPaddingLeft();
        //to x
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            //from y
            final int top = child.getBottom() + params.bottomMargin;
            //to y
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }

    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        //from y
        final int top = parent.getPaddingTop();
        //to y
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            //from x
            final int left = child.getRight() + params.rightMargin;
            //to x
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if(orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }
}
