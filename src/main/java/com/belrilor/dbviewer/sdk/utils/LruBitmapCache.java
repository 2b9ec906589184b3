package com.belrilor.dbviewer.sdk.utils;

/**
 * Volley image cache kept in memory, sized to an eighth of the heap the VM may use.
 */
public class LruBitmapCache extends MemoryDataLruCache {

    public LruBitmapCache() {
        super(getDefaultLruCacheSize());
    }

    /**
     * @return an eighth of the maximum heap, in kilobytes
     */
    private static int getDefaultLruCacheSize() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }
}
