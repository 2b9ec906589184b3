package com.belrilor.dbviewer.sdk.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Static holder of one Volley queue and ImageLoader. init must run before the getters, which throw
 * otherwise, and calling it again replaces both.
 */
public class CacheManager {
    public enum CacheType {
        DISK,
        MEMORY
    }

    private static Context mContext;
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;

    private CacheManager() {
        // Static utility class; not meant to be instantiated.
    }

    public static void init(Context context, CacheType type) {
        mContext = context;

        // A null type throws NullPointerException here.
        switch (type) {
            case DISK:
                mImageCache = new DiskDataLruCache(mContext, "tempCache");
                break;
            case MEMORY:
                // Get memory class of this device, exceeding this amount will throw an
                // OutOfMemory exception.
                final int memClass = (int) (Runtime.getRuntime().maxMemory()/1024);

                // Use 1/8th of the available memory for this memory cache.
                final int cacheSize = memClass / 8;
                mImageCache = new MemoryDataLruCache(cacheSize);
                break;
            default:
                // Get memory class of this device, exceeding this amount will throw an
                // OutOfMemory exception.
                final int defaultMemClass = (int) (Runtime.getRuntime().maxMemory()/1024);

                // Use 1/8th of the available memory for this memory cache.
                final int defaultCache = defaultMemClass / 8;
                mImageCache = new MemoryDataLruCache(defaultCache);
                break;
        }

        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        mRequestQueue = Volley.newRequestQueue(mContext);
        // The loader is built on the cache chosen above, so both getters reflect the latest init.
        mImageLoader = new ImageLoader(mRequestQueue, mImageCache);
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static ImageLoader getImageLoader() {
        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }
}
