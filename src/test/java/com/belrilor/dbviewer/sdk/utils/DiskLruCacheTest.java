package com.belrilor.dbviewer.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The viewer's image disk cache drops the least recently used entries past its size, and the
 * viewer's image decoding samples a large image down to about the requested size.
 */
public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void put(DiskLruCache cache, String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(new byte[4]);
        }
        editor.commit();
    }

    @Test
    public void leastRecentlyUsedEntryIsEvictedPastTheSize() throws IOException {
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1, 1, 10);
        put(cache, "#W0#H0#S7/a.png");
        put(cache, "#W0#H0#S7/b.png");
        cache.get("#W0#H0#S7/a.png").close();
        put(cache, "#W0#H0#S7/c.png");
        cache.flush();
        assertNull(cache.get("#W0#H0#S7/b.png"));
        assertNotNull(cache.get("#W0#H0#S7/a.png"));
        assertNotNull(cache.get("#W0#H0#S7/c.png"));
    }

    @Test
    public void largeImageIsSampledToAboutTheRequestedSize() {
        android.graphics.BitmapFactory.Options photo = new android.graphics.BitmapFactory.Options();
        photo.outWidth = 4000;
        photo.outHeight = 3000;
        // 1/8 decodes 500x375 for a 500x500 request
        assertEquals(8, CommonUtils.calculateInSampleSize(photo, 500, 500));
    }
}
