package com.belrilor.dbviewer.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A cache of files in one folder, bounded by their total size in bytes. Each entry has a fixed
 * number of values, written through an Editor and read through a Snapshot. When the total
 * passes the maximum, the least recently used entries are deleted.
 * <p>
 * Any string is a valid key: an entry's files are named after the SHA-1 of its key
 * ({@code <sha1>.<index>}), so keys such as Volley's "#W0#H0#S7/path/a.png" work. A value is
 * written to {@code <sha1>.<index>.tmp} and only replaces the readable file on commit, so a
 * reader never sees a half-written value. The use order survives a restart through the files'
 * modification times, which each read refreshes. A version file holds the app version and value
 * count; when either differs at open, the folder is emptied.
 */
public final class DiskLruCache {
    private static final String VERSION_FILE = "cache.version";
    private static final String TMP_SUFFIX = ".tmp";
    private static final Pattern VALUE_FILE = Pattern.compile("([0-9a-f]{40})\\.(\\d+)");

    private final File mDirectory;
    private final int mAppVersion;
    private final int mValueCount;
    private final long mMaxSize;
    /**
     * Total length of the committed values of all entries.
     */
    private long mSize;
    /**
     * Entries by file name, least recently used first (access order).
     */
    private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<>(0, 0.75f, true);
    private boolean mClosed;

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        mDirectory = directory;
        mAppVersion = appVersion;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in {@code directory}, creating it if needed.
     *
     * @param appVersion entries written under another version are discarded
     * @param valueCount the number of values per entry
     * @param maxSize    the largest total size of the values, in bytes
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        directory.mkdirs();
        if (!cache.hasSameVersion()) {
            deleteContents(directory);
            directory.mkdirs();
            cache.writeVersion();
        }
        cache.readEntries();
        cache.trimToSize();
        return cache;
    }

    /**
     * @return the snapshot of the entry for {@code key}, or null if there is no readable entry.
     * The snapshot must be closed after use.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        String name = fileName(key);
        Entry entry = mEntries.get(name);
        if (entry == null || !entry.mReadable) {
            return null;
        }

        InputStream[] ins = new InputStream[mValueCount];
        long now = System.currentTimeMillis();
        try {
            for (int i = 0; i < mValueCount; i++) {
                File file = cleanFile(name, i);
                ins[i] = new FileInputStream(file);
                // Remembers the use for the order after a restart
                file.setLastModified(now);
            }
        } catch (FileNotFoundException e) {
            // The files were removed behind the cache's back (for example a cleared cache folder)
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            if (entry.mCurrentEditor == null) {
                removeEntry(entry);
            }
            return null;
        }
        return new Snapshot(ins);
    }

    /**
     * @return an editor for the entry of {@code key}, or null if another edit of it is in progress
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        String name = fileName(key);
        Entry entry = mEntries.get(name);
        if (entry == null) {
            entry = new Entry(name, mValueCount);
            mEntries.put(name, entry);
        } else if (entry.mCurrentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.mCurrentEditor = editor;
        return editor;
    }

    /**
     * Values are written straight to their files, so there is nothing buffered to write here.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
    }

    /**
     * Closes the cache and deletes its folder with every file in it. The cache cannot be used
     * afterwards.
     */
    public void delete() throws IOException {
        synchronized (this) {
            for (Entry entry : new ArrayList<>(mEntries.values())) {
                if (entry.mCurrentEditor != null) {
                    entry.mCurrentEditor.abort();
                }
            }
            mEntries.clear();
            mSize = 0;
            mClosed = true;
        }
        deleteContents(mDirectory);
        mDirectory.delete();
    }

    public File getDirectory() {
        return mDirectory;
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private boolean hasSameVersion() {
        File file = new File(mDirectory, VERSION_FILE);
        if (!file.exists()) {
            return false;
        }
        try {
            return versionText().equals(new String(readAll(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
    }

    private void writeVersion() throws IOException {
        OutputStream out = new FileOutputStream(new File(mDirectory, VERSION_FILE));
        try {
            out.write(versionText().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private String versionText() {
        return mAppVersion + "\n" + mValueCount + "\n";
    }

    /**
     * Rebuilds the index from the folder. Left-over temporary files and entries that miss a value
     * are deleted; the others are ordered by their last use.
     */
    private void readEntries() {
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        Map<String, Entry> found = new HashMap<>();
        final Map<String, Long> lastUsed = new HashMap<>();
        List<File> incomplete = new ArrayList<>();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.endsWith(TMP_SUFFIX)) {
                file.delete();
                continue;
            }
            Matcher matcher = VALUE_FILE.matcher(fileName);
            if (!matcher.matches()) {
                continue;
            }
            String name = matcher.group(1);
            int index;
            try {
                index = Integer.parseInt(matcher.group(2));
            } catch (NumberFormatException e) {
                index = -1;
            }
            if (index < 0 || index >= mValueCount) {
                incomplete.add(file);
                continue;
            }
            Entry entry = found.get(name);
            if (entry == null) {
                entry = new Entry(name, mValueCount);
                found.put(name, entry);
            }
            entry.mLengths[index] = file.length();
            entry.mHasValue[index] = true;
            Long used = lastUsed.get(name);
            if (used == null || used < file.lastModified()) {
                lastUsed.put(name, file.lastModified());
            }
        }
        for (File file : incomplete) {
            file.delete();
        }

        List<Entry> entries = new ArrayList<>();
        for (Entry entry : found.values()) {
            if (entry.isComplete()) {
                entry.mReadable = true;
                entries.add(entry);
            } else {
                for (int i = 0; i < mValueCount; i++) {
                    cleanFile(entry.mName, i).delete();
                }
            }
        }
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry o1, Entry o2) {
                return Long.compare(lastUsed.get(o1.mName), lastUsed.get(o2.mName));
            }
        });
        for (Entry entry : entries) {
            mEntries.put(entry.mName, entry);
            mSize += entry.totalLength();
        }
    }

    /**
     * Deletes the least recently used entries until the total fits. Entries being edited stay.
     */
    private void trimToSize() {
        Iterator<Entry> iterator = mEntries.values().iterator();
        while (mSize > mMaxSize && iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.mCurrentEditor != null) {
                continue;
            }
            iterator.remove();
            deleteEntryFiles(entry);
        }
    }

    private void removeEntry(Entry entry) {
        mEntries.remove(entry.mName);
        deleteEntryFiles(entry);
    }

    private void deleteEntryFiles(Entry entry) {
        for (int i = 0; i < mValueCount; i++) {
            cleanFile(entry.mName, i).delete();
        }
        if (entry.mReadable) {
            mSize -= entry.totalLength();
        }
        entry.mReadable = false;
    }

    private synchronized void completeEdit(Editor editor, boolean success) {
        Entry entry = editor.mEntry;
        if (entry.mCurrentEditor != editor) {
            return;
        }
        entry.mCurrentEditor = null;

        if (success && !mClosed) {
            for (int i = 0; i < mValueCount; i++) {
                File tmp = tmpFile(entry.mName, i);
                if (!tmp.exists()) {
                    continue;
                }
                File clean = cleanFile(entry.mName, i);
                if (tmp.renameTo(clean)) {
                    long oldLength = entry.mLengths[i];
                    entry.mLengths[i] = clean.length();
                    entry.mHasValue[i] = true;
                    if (entry.mReadable) {
                        mSize += entry.mLengths[i] - oldLength;
                    }
                } else {
                    tmp.delete();
                }
            }
            if (!entry.mReadable) {
                if (entry.isComplete()) {
                    entry.mReadable = true;
                    mSize += entry.totalLength();
                } else {
                    // A new entry needs every value; a partial one is dropped
                    removeEntry(entry);
                }
            }
            trimToSize();
        } else {
            for (int i = 0; i < mValueCount; i++) {
                tmpFile(entry.mName, i).delete();
            }
            if (!entry.mReadable) {
                mEntries.remove(entry.mName);
            }
        }
    }

    private File cleanFile(String name, int index) {
        return new File(mDirectory, name + "." + index);
    }

    private File tmpFile(String name, int index) {
        return new File(mDirectory, name + "." + index + TMP_SUFFIX);
    }

    private static String fileName(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                builder.append(Character.forDigit((b >> 4) & 0xf, 16));
                builder.append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1
            throw new AssertionError(e);
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return data;
        } finally {
            in.close();
        }
    }

    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class Entry {
        private final String mName;
        private final long[] mLengths;
        private final boolean[] mHasValue;
        /**
         * True once every value has been committed.
         */
        private boolean mReadable;
        private Editor mCurrentEditor;

        private Entry(String name, int valueCount) {
            mName = name;
            mLengths = new long[valueCount];
            mHasValue = new boolean[valueCount];
        }

        private boolean isComplete() {
            for (boolean hasValue : mHasValue) {
                if (!hasValue) {
                    return false;
                }
            }
            return true;
        }

        private long totalLength() {
            long total = 0;
            for (long length : mLengths) {
                total += length;
            }
            return total;
        }
    }

    /**
     * Writes the values of one entry. Nothing is visible to readers until commit; abort throws
     * the written values away.
     */
    public final class Editor {
        private final Entry mEntry;

        private Editor(Entry entry) {
            mEntry = entry;
        }

        /**
         * @return a stream that writes the value at {@code index}
         */
        public OutputStream newOutputStream(int index) throws IOException {
            if (index < 0 || index >= mValueCount) {
                throw new IllegalArgumentException("index " + index + " out of range");
            }
            File file = tmpFile(mEntry.mName, index);
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                // The folder may have been removed along with the rest of the cache folder
                mDirectory.mkdirs();
                return new FileOutputStream(file);
            }
        }

        /**
         * Publishes the written values; the entry then takes part in the size limit.
         */
        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    /**
     * The values of an entry as they were when it was read.
     */
    public final class Snapshot {
        private final InputStream[] mIns;

        private Snapshot(InputStream[] ins) {
            mIns = ins;
        }

        public InputStream getInputStream(int index) {
            return mIns[index];
        }

        public void close() {
            for (InputStream in : mIns) {
                closeQuietly(in);
            }
        }
    }
}
