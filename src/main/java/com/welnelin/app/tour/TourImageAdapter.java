/*
 * Pager adapter for the tour. Each page inflates a layout with a random opaque background and one
 * tour image, plus a button that is visible only on the second page. The just_subscribed intent
 * extra, read once in the constructor, decides whether a button click opens MainActivity before
 * the tour activity finishes, or only finishes it.
 */
package com.welnelin.app.tour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

import java.util.Random;

public class TourImageAdapter extends PagerAdapter implements View.OnClickListener {
    private Activity activity;
    private int pageCount;
    /**
     * The array is indexed by page position, so pageCount must not exceed the two images listed
     * here.
     */
    private int[] imageResIds = {
            R.drawable.tour_image_1,
            R.drawable.tour_image_2
    };
    private boolean justSubscribed = false;
    Random random = new Random();

    public TourImageAdapter(Activity activity, int pageCount) {
        this.activity = activity;
        this.pageCount = pageCount;
        Bundle bundle = this.activity.getIntent().getExtras();
        if (bundle != null) {
            try {
                // A missing key makes getBoolean return false. Any exception is only logged, and
                // justSubscribed stays false.
                justSubscribed = bundle.getBoolean("just_subscribed");
            } catch (Exception e) {
                AppLog.logWarning(Log.WARN, "TourImageAdapter", e);
            }
        }
    }

    private int randomColor() {
        // Alpha 255 keeps the colour fully opaque. Each channel ranges from 0 to 255 inclusive,
        // because nextInt's bound is exclusive.
        int alpha = 255;
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);

        int color = Color.argb(alpha, red, green, blue);
        return color;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d("Tag", "" + container.getChildCount());
        // The page view itself serves as the page key, so the object returned by instantiateItem
        // is the view to remove.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public float getPageWidth(int position) {
        return (1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // The layout is inflated with no parent, so item_view's root layout parameters are not
        // applied when addView attaches it.
        ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.item_view, null);
        viewGroup.setBackgroundColor(randomColor());
        ImageView imageView = (ImageView) viewGroup.findViewById(R.id.imageView);
        imageView.setImageResource(imageResIds[position]);
        final TextView tv=(TextView)viewGroup.findViewById(R.id.btnGetStart);
        if(justSubscribed){
            if(position==1) {
                tv.setVisibility(View.VISIBLE);
            }
            else{
                tv.setVisibility(View.GONE);
            }
        }
        else{
            // Only this branch relabels the button with the done string. In the other branch it
            // keeps the text from the layout.
            tv.setText(activity.getString(R.string.done));
            if(position==1) {
                tv.setVisibility(View.VISIBLE);
            }
            else{
                tv.setVisibility(View.GONE);
            }
        }
        // The adapter handles the clicks itself, so every page's button shares the onClick below.
        tv.setOnClickListener(this);

        container.addView(viewGroup);
        return viewGroup;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public void onClick(View v) {
        if (justSubscribed) {
            Intent i = new Intent(activity, MainActivity.class);
            activity.startActivity(i);
        }
        // The tour activity finishes in both cases. When the user has just subscribed,
        // MainActivity is started first.
        activity.finish();
    }


}
