package com.belrilor.dbviewer.utils;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LruBitmapCache extends com.belrilor.dbviewer.sdk.utils.LruBitmapCache {
    /**
     * Loaders waiting for a bitmap, keyed by URL. A second loader for the same URL replaces the
     * first.
     */
    private Map<String, ViewLoader> mImageMap = new HashMap<>();

    public interface ViewLoader {
        void setBitmap(String key, Bitmap result);
    }

    /**
     * Set bitmap request into image map.
     * @param url URL of image
     * @param loader image loader
     */
    public synchronized void setImageView(String url, ViewLoader loader) {
        mImageMap.put(url, loader);
    }

    /**
     * Get bitmap from cache to put the image view.
     * @param url URL of image
     * @return Bitmap object
     */
    @Override
    public synchronized Bitmap getBitmap(String url) {
        Bitmap bitmap = super.getBitmap(url);
        Iterator<Map.Entry<String, ViewLoader>> iterator = mImageMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ViewLoader> entry = iterator.next();
            // Any key contained in the requested URL matches. The entry is removed, so each loader
            // is called once, with the same bitmap this method returns.
            if (url.contains(entry.getKey())) {
                entry.getValue().setBitmap(entry.getKey(), bitmap);
                iterator.remove();
            }
        }
        return bitmap;
    }
}
