/*
 * Holds contact bitmaps in an in-memory LRU cache whose capacity is a fraction of the process's
 * maximum heap, measured in kilobytes. getInstance parks the cache in a fragment with no UI,
 * tagged "ImageCache", that retains its instance, so the same cache survives activity recreation.
 */
package com.welnelin.app.dialer.contacts;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

public class ImageCache {


    private LruCache<String, Bitmap> memoryCache;

    public static class RetainFragment extends Fragment {

        private Object retainedObject;

        public RetainFragment() {

        }

        public Object getRetainedObject() {
            return retainedObject;
        }

        public void setRetainedObject(Object retainedObject) {
            this.retainedObject = retainedObject;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment, and the cache it holds, across configuration changes.
            setRetainInstance(true);
        }
    }

    private ImageCache(float percent){

        init(percent);

    }

    /**
     * Capacity in KB: with percent 0.1 and a 64 MB heap, 0.1 × 67108864 / 1024 = 6553.6, rounded
     * to 6554; a percent outside 0.05 to 0.8 throws.
     */
    public static int calculateCacheSize(float percent) {
        // Check if the percent is between allowed bounds, if not, throw an error
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }

        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

    /**
     * Byte count of the bitmap; before Honeycomb MR1 it is row bytes times height.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(Bitmap bitmap) {
        if (ContactUtils.isHoneycombMr1()) {
            return bitmap.getByteCount();
        }

        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static RetainFragment getRetainFragment(FragmentManager fm) {
        RetainFragment mRetainFragment = (RetainFragment)fm.findFragmentByTag("ImageCache");

        // If no retained fragment exists then create it
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();

            // Add the retained fragment to the FragmentManager. commitAllowingStateLoss
            // is used over a normal commit() so no IllegalStateException is thrown when the
            // activity's state has already been saved; the retained fragment has no UI.
            fm.beginTransaction().add(mRetainFragment, "ImageCache").commitAllowingStateLoss();
        }

        return mRetainFragment;
    }

    /**
     * Returns the cache the retained fragment already holds, or else builds one with percent and
     * stores it there; percent is ignored once a cache exists.
     */
    public static ImageCache getInstance(FragmentManager fm, float percent)
    {


        RetainFragment mRetainFragment = getRetainFragment(fm);

        ImageCache cache = (ImageCache) mRetainFragment.getRetainedObject();


        if (cache == null) {

            cache = new ImageCache(percent);

            mRetainFragment.setRetainedObject(cache);
        }
        return cache;
    }

    private void init(float percent) {

        final int cacheSize = calculateCacheSize(percent);

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                return calculateSize(key, bitmap);
            }

            // Entry size in KB to match the capacity unit, with a minimum of 1 so a bitmap under
            // 1024 bytes still counts; a 48×48 ARGB_8888 bitmap is 9216 bytes, so 9.
            protected int calculateSize(final String key, final Bitmap bitmap) {
                final int bitmapSize = getBitmapSize(bitmap) / 1024;
                return bitmapSize == 0 ? 1 : bitmapSize;
            }
        };

    }

    /**
     * Retrieves a value from the cache.
     */
    public Bitmap get(final String key) {
        if (memoryCache != null) {
            final Bitmap mem = memoryCache.get(key);
            if (mem != null) {
                return mem;
            }
        }
        return null;
    }

    /**
     * Adds a value to the cache.
     */
    public void put(final String key, final Bitmap bitmap) {
        if (key != null && bitmap != null) {
            // An existing entry for the key is kept, not replaced, and a null key or bitmap is
            // ignored.
            if(memoryCache != null  && memoryCache.get(key) == null) {
                memoryCache.put(key, bitmap);
            }
        }
    }



}
