package com.belrilor.dbviewer.sdk.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley image cache kept in memory, bounded by a size in kilobytes. The least recently used
 * bitmaps are dropped first when a new one does not fit.
 */
public class MemoryDataLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /**
     * @param maxSizeKb the largest total size of the cached bitmaps, in kilobytes
     */
    public MemoryDataLruCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
