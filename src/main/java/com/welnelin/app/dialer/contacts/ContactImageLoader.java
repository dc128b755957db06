package com.welnelin.app.dialer.contacts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.widget.ImageView;

import com.welnelin.app.Utility.AppLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Loads contact photos into list rows off the main thread. Subclasses say how one photo is
 * decoded (processBitmap); this class keeps the memory cache (ImageCache), shows the loading
 * image until a photo arrives and pauses decoding while a list is flung. A null or empty photo
 * key leaves the loading image in place.
 */
public abstract class ContactImageLoader {

    private static final String TAG = "ContactImageLoader";

    private final Context context;
    private final int imageSize;
    private ImageCache imageCache;
    private Bitmap loadingBitmap;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    public ContactImageLoader(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    /**
     * Decodes the photo for data, the key given to loadImage. Runs on a worker thread.
     */
    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return imageSize;
    }

    /**
     * Size in pixels of a contact thumbnail: the list's preferred item height.
     */
    public static int getImageSize(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true)) {
            int size = (int) typedValue.getDimension(context.getResources().getDisplayMetrics());
            if (size > 0) {
                return size;
            }
        }
        return (int) (64 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The image size the phone-book picker uses for its cache entries.
     */
    public static int getCacheParams(Context context) {
        return getImageSize(context);
    }

    /**
     * The image size the favourites picker uses for its cache entries.
     */
    public static int getDefaultCache(Context context) {
        return getImageSize(context);
    }

    /**
     * Loads a contact photo for a fragment; null once the fragment is detached.
     */
    public static Bitmap loadContactImage(Fragment fragment, String photoData, int imageSize) {
        if (!fragment.isAdded() || fragment.getActivity() == null) {
            return null;
        }
        return decodePhoto(fragment.getActivity(), photoData, imageSize);
    }

    public Bitmap loadBitmap(Context context, String photoData, int imageSize) {
        return decodePhoto(context, photoData, imageSize);
    }

    /**
     * Returns the cached photo, or decodes it at this loader's size and caches it.
     */
    public Bitmap loadContactPhoto(Context context, String photoData, ImageCache cache) {
        if (photoData == null) {
            return null;
        }
        Bitmap bitmap = cache != null ? cache.get(photoData) : null;
        if (bitmap == null) {
            bitmap = decodePhoto(context, photoData, imageSize);
            if (cache != null) {
                cache.put(photoData, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * photoData is a photo URI (content://...) or, as in the pre-Honeycomb projections, a
     * contact id whose photo directory is read.
     */
    private static Bitmap decodePhoto(Context context, String photoData, int imageSize) {
        if (photoData == null || photoData.length() == 0) {
            return null;
        }
        Uri uri = Uri.parse(photoData);
        if (uri.getScheme() == null) {
            uri = Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, photoData);
            uri = Uri.withAppendedPath(uri, android.provider.ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }

        AssetFileDescriptor afd = null;
        try {
            afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd != null && afd.getFileDescriptor() != null) {
                return decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(), imageSize, imageSize);
            }
        } catch (Exception e) {
            AppLog.logDebug(5, TAG, "no photo for " + photoData + ": " + e.getMessage());
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Decodes a bitmap no larger than needed for reqWidth x reqHeight (power-of-two sampling).
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Attaches the memory cache kept by the retained fragment of fm, sized as a share of the heap.
     */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        imageCache = ImageCache.getInstance(fragmentManager, memCacheSizePercent);
    }

    /**
     * While true, workers wait before decoding (set during a fling).
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Shows the cached photo at once, otherwise the loading image and decodes in the background.
     */
    public void loadImage(String data, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (data == null || data.length() == 0) {
            imageView.setTag(null);
            setLoadingImage(imageView);
            return;
        }

        Bitmap bitmap = imageCache != null ? imageCache.get(data) : null;
        if (bitmap != null) {
            imageView.setTag(null);
            imageView.setImageBitmap(bitmap);
            return;
        }

        // A recycled row that already waits for this photo keeps its task; any other task on the
        // view is cancelled.
        Object tag = imageView.getTag();
        if (tag instanceof PhotoTask) {
            PhotoTask running = (PhotoTask) tag;
            if (data.equals(running.data)) {
                return;
            }
            running.cancel(true);
        }

        setLoadingImage(imageView);
        PhotoTask task = new PhotoTask(data, imageView);
        imageView.setTag(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setLoadingImage(ImageView imageView) {
        if (loadingBitmap != null) {
            imageView.setImageBitmap(loadingBitmap);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private class PhotoTask extends AsyncTask<Void, Void, Bitmap> {
        final String data;
        private final WeakReference<ImageView> imageViewReference;

        PhotoTask(String data, ImageView imageView) {
            this.data = data;
            this.imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (pauseWorkLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            if (isCancelled()) {
                return null;
            }
            Bitmap bitmap = processBitmap(data);
            if (bitmap != null && imageCache != null) {
                imageCache.put(data, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            if (imageView == null || imageView.getTag() != this) {
                return;
            }
            imageView.setTag(null);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
