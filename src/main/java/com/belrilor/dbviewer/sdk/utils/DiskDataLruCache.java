/*
 * Disk-backed image cache for Volley's ImageLoader, built on DiskLruCache in a named subfolder of
 * the app cache directory. putBitmap compresses each bitmap as JPEG at quality 70 into a one-value
 * entry and commits it only when compression succeeds. getBitmap decodes that same stream back
 * into a Bitmap. When opening the cache fails, mDiskCache stays null, and putBitmap, getBitmap and
 * containsKey then return immediately.
 */
package com.belrilor.dbviewer.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskDataLruCache implements ImageLoader.ImageCache {

    /**
     * Each entry holds exactly one value, which is why reads and writes always use stream index 0.
     */
    private static final int VALUE_COUNT = 1;
    private static final int APP_VERSION = 1;
    /**
     * Maximum cache size passed to DiskLruCache.open, 104,857,600 bytes.
     */
    private static int DISK_IMAGE_CACHE_SIZE = 100 * 1024 * 1024; // 100 MB
    private static int IO_BUFFER_SIZE = 8 * 1024; // 8 kB

    private DiskLruCache mDiskCache;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Quality on Bitmap.compress's 0 to 100 scale.
     */
    private int mCompressQuality = 70;

    /**
     * Opens a disk cache in the given sub-folder of the cache directory
     */
    public DiskDataLruCache(Context context, String uniqueName) {
        // An IOException here is only printed, which leaves mDiskCache null for the null checks in
        // the other methods.
        try {
            File cacheDir = getDiskCacheDir(context, uniqueName);
            // mkdirs also creates any missing parent folders.
            if (!cacheDir.exists()) cacheDir.mkdirs();
            mDiskCache = DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, DISK_IMAGE_CACHE_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compress and write the bitmap to the editor's output stream
     */
    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            // The boolean from compress decides whether putBitmap commits or aborts the edit.
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            // Closing in finally releases the stream even if compress throws, before the caller
            // aborts the editor.
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Get the cache directory to save the data
     */
    private File getDiskCacheDir(Context context, String uniqueName) {
        // The path is plain string concatenation, so a cache dir "/x/cache" and the name "images"
        // give "/x/cache/images".
        final File cachePath = new File(CommonUtils.getCacheDir(context) + File.separator + uniqueName);
        return cachePath;
    }

    /**
     * Adding a new image to disk cache
     */
    @Override
    public void putBitmap(String key, Bitmap data) {
        if (mDiskCache == null) return;
        DiskLruCache.Editor editor = null;
        try {
            // A null editor is treated as failure, so nothing is written for this key.
            editor = mDiskCache.edit(key);
            if (editor == null) {
                Log.d("DiskCache", "putBitmap...............: fail");
                return;
            }

            // The entry is committed only after the data has been fully written and the stream
            // closed.
            if (writeBitmapToFile(data, editor)) {
                mDiskCache.flush();
                editor.commit();
                Log.d("DiskCache", "putBitmap...............: saved successful");
            } else {
                // Abort discards the partly written value when compression reports failure.
                editor.abort();
            }
        } catch (IOException e) {
            Log.d("DiskCache", "putBitmap...............: error: " + e.getMessage());
            // On an I/O error the open edit is aborted so that the key is not left mid-edit.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException e2) {
                    e.printStackTrace();
                }
            }
            e.printStackTrace();
        }
    }

    /*
     * Retreive bitmap from disk
     */
    @Override
    public Bitmap getBitmap(String key) {
        // Returning null tells Volley's ImageLoader the image is not cached, so it fetches it
        // instead.
        if (mDiskCache == null) return null;
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                Log.d("DiskCache", "getBitmap...............: null not yet cache");
                return null;
            }
            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                final BufferedInputStream buffIn = new BufferedInputStream(in, IO_BUFFER_SIZE);
                // decodeStream returns null for data it cannot decode, so an unreadable entry
                // behaves like a miss.
                bitmap = BitmapFactory.decodeStream(buffIn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The snapshot is closed only after decoding has finished reading its stream.
            if (snapshot != null) {
                snapshot.close();
            }
        }
        Log.d("DiskCache", "getBitmap...............: have exist bitmap");
        return bitmap;
    }

    /**
     * @param key the cache entry key
     * @return true if an entry exists for the key
     */
    public boolean containsKey(String key) {
        // Existence is checked by opening a snapshot and closing it again straight away, without
        // reading any data.
        if (mDiskCache == null) return false;
        boolean hasCache = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskCache.get(key);
            hasCache = snapshot != null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return hasCache;
    }

    /**
     * Deletes the cache through DiskLruCache.delete, and an IOException is only printed.
     */
    public void clearCache() {
        try {
            mDiskCache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the directory the cache was opened on.
     */
    public File getCacheFolder() {
        return mDiskCache.getDirectory();
    }
}
