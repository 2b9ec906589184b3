/*
 * Fetches, caches and reads back digital book page images at several zoom levels through one
 * shared instance. configBookInfo sets the book address, page count and thumbnail and slice sizes.
 * downloadPage then either fetches a page online or stitches it from a local book folder into the
 * cache folder. Online, level 1 is a single image, and other levels are a grid of slices stitched
 * into one image. Requests for the same address share one task: mDownloadingUrls and mCallbackUrls
 * map each address to its task and its waiting requests under the instance lock, and
 * mDownloadCallback notifies every waiting request when the task ends. A nearest-page chain
 * prefetches pages outward from the displayed page, and static helpers decode the cached files,
 * falling back to lower levels.
 */
package com.belrilor.dbviewer.sdk.presenter.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.sdk.task.BaseTask;
import com.belrilor.dbviewer.sdk.task.BaseTaskCallback;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ViewDBService {

    private static final String CLASS_NAME = "com.belrilor.dbviewer.presenter.AuthenticatePresenter";
    private static final String PREFIX = "temp";
    private static final String SUFFIX = "";
    public static final String PARAMS_CURRENT_PAGE = "current_page";
    /**
     * Preference key under which the service stores the cache folder path, not a book address;
     * clears() reads it back to know which folder to delete.
     */
    public static final String PARAMS_BOOK_URL = "book_url";
    public static final String PARAMS_THUMB_WIDTH = "thumb_width";
    public static final String PARAMS_THUMB_HEIGHT = "thumb_height";
    public static final String PARAMS_TOTAL_PAGE = "total_page";
    public static final String PARAMS_SLICE_WIDTH = "slice_width";
    public static final String PARAMS_SLICE_HEIGHT = "slice_height";

    /**
     * Created lazily by getInstance; the static helpers return null or 0 while it is still null.
     */
    private static ViewDBService instance = null;

    private static final int[] LEVEL_LIST = {1, 2, 4, 6};


    /**
     * Application context, used for the cache directory, preferences and the presenter
     * constructor.
     */
    private Context mContext = ViewDigitalBookApplication.getAppContext();
    private int mCurrentLevel = 0;
    private int mTargetPage = 1;
    private String mBookUrl;
    private int mTotalPage;
    /**
     * Page size at level 1; a level multiplies both sides, so a 300 by 400 thumbnail at level 6
     * gives an 1800 by 2400 page.
     */
    private float mThumbWidth;
    private float mThumbHeight;
    private String mFolderPath;
    /**
     * Size of one slice image in a tiled page; the stitching code clips the last column and row to
     * the page edge.
     */
    private float mSliceWidth;
    private float mSliceHeight;
    /**
     * Address or output path of each running task, used to share one task among repeated requests
     * and to cancel it. Kept in step with mCallbackUrls under the instance lock.
     */
    private Map<String, BaseTask> mDownloadingUrls = new HashMap<>();
    /**
     * Requests waiting on each address; mDownloadCallback notifies each of them when the task for
     * that address completes or fails.
     */
    private Map<String, List<BookPageDownloadInfo>> mCallbackUrls = new HashMap<>();
    private AsyncTask<Void, Void, Void> mLocalTask;
    /**
     * Level to completion flag; a level is set only when the nearest-page chain runs out of pages
     * in both directions, and configBookInfo clears it.
     */
    private Map<Integer, Boolean> mDownloadLevelStates = new HashMap<>();
    /**
     * True while a nearest-page chain is active; downloadNearestPageFrom starts a chain only when
     * it is false, and the stop methods and correctDownloadingNearestPageFlag reset it.
     */
    private boolean mDownloadingNearestPage;
    /**
     * Page the nearest-page chain is centered on; its level and view mode are copied into each
     * prefetch request.
     */
    private BookPageDownloadInfo mCurrentDisplayingBookPageInfo;
    /**
     * Signed offset from the centered page; together with mSwitchSign it walks 1, -1, 2, -2 and so
     * on.
     */
    private int mPaddingIndex = 1;
    private boolean mSwitchSign = false;
    private SharedPreferences mSharedPreferences;
    private AuthenticatePresenter mAuthenticatePresenter;

    /**
     * Loads the presenter class by name through reflection and builds it with the context. Any
     * failure is printed and leaves mAuthenticatePresenter null, in which case downloads open
     * connections without its setup step.
     */
    private ViewDBService() {
        try {
            Class<?> clazz = Class.forName(CLASS_NAME);
            Constructor constructor = clazz.getConstructor(Context.class);
            Object object = constructor.newInstance(mContext);
            mAuthenticatePresenter = (AuthenticatePresenter) object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The folder is made before its path is saved, since clears() deletes whatever path the
        // preference holds.
        initFolderPath();

        mSharedPreferences = mContext.getSharedPreferences("ViewDBService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PARAMS_BOOK_URL, mFolderPath);
        editor.apply();
    }

    /**
     * Creates the service on the first call and returns the same object afterwards.
     */
    public static ViewDBService getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new ViewDBService();
        }
        return instance;
    }

    /**
     * Does nothing while a folder is already set, so only the first call after construction or
     * after clears() creates one.
     */
    private void initFolderPath() {
        if (mFolderPath == null) {
            try {
                File outputDir = mContext.getExternalCacheDir();
                // createTempFile yields a unique name in the external cache; that file is deleted
                // and a directory of the same name is made in its place. Errors are logged and
                // leave mFolderPath null.
                File outputFile = File.createTempFile(PREFIX, SUFFIX, outputDir);
                outputFile.delete();
                outputFile.mkdirs();
                mFolderPath = outputFile.getPath();
                ViewDBReceiver.reportCachePath(mContext, mFolderPath);
                Log.d("DEBUG", "TEMP FOLDER = " + mFolderPath);
            } catch (Throwable e) {
                Log.e("ERROR", "Error: " + e);
            }
        }
    }

    /**
     * False while a nearest-page chain is running.
     */
    public boolean canDownloadNearestPage() {
        return !mDownloadingNearestPage;
    }

    /**
     * Static entry for closing a book; does nothing if the service was never created.
     */
    public static void clearDownloadedBook() {
        if (instance != null) {
            instance.clears();
        }
    }

    /**
     * Must run before downloadPage, since page paths and slice counts read these fields. It also
     * resets the per-book progress state (level completion, chain anchor and offset) and
     * re-creates the cache folder if clears() removed it.
     */
    public void configBookInfo(String bookUrl, int totalPage, float thumbWidth, float thumbHeight
            , float sliceWidth, float sliceHeight) {
        mBookUrl = bookUrl;
        mTotalPage = totalPage;
        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight;
        mSliceWidth = sliceWidth;
        mSliceHeight = sliceHeight;
        initFolderPath();
        mDownloadingUrls.clear();
        mDownloadLevelStates.clear();
        mCurrentDisplayingBookPageInfo = null;
        mPaddingIndex = 1;
        mSwitchSign = false;

        mSharedPreferences = mContext.getSharedPreferences("ViewDBService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PARAMS_BOOK_URL, mFolderPath);
        editor.apply();
    }

    // Clean up method
    public void clears() {
        Log.d("Ando", "Clears book info");
        mCurrentLevel = 0;

        if (mLocalTask != null) {
            mLocalTask.cancel(true);
        }
        // With the path gone, downloadPageOnline stops before starting any new work.
        mFolderPath = null;
        for (Map.Entry<String, BaseTask> entry : mDownloadingUrls.entrySet()) {
            BaseTask value = entry.getValue();
            if (value != null) {
                value.cancelTask();
            }
        }
        mDownloadingUrls.clear();

        // The path comes from preferences because mFolderPath was nulled above; the key is removed
        // so a second call finds nothing to delete.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ViewDBService", Context.MODE_PRIVATE);
        String bookUrl = sharedPreferences.getString(PARAMS_BOOK_URL, null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PARAMS_BOOK_URL);
        editor.apply();

        if (bookUrl != null) {
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... filePath) {
                    File deletePathForRecursive = new File(filePath[0]);
                    // Each failed pass waits two seconds and tries again, so the background task
                    // ends only once the folder no longer exists.
                    while (deletePathForRecursive.exists()) {
                        try {
                            FileUtils.deleteDirectory(deletePathForRecursive);
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    Log.d("DEBUG", "DELETED: " + deletePathForRecursive.getPath());
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookUrl);
        }

    }

    /**
     * Cancels every task and forgets every waiting request, including those of the nearest-page
     * chain.
     */
    public void stopAllDownloads() {
        Log.d("Ando", "stopAllDownloads");
        synchronized (this) {
            mDownloadingNearestPage = false;
            for (Map.Entry<String, BaseTask> entry : mDownloadingUrls.entrySet()) {
                BaseTask value = entry.getValue();
                if (value != null) {
                    value.cancelTask();
                }
            }
            mDownloadingUrls.clear();
            mCallbackUrls.clear();
        }
    }

    /**
     * Withdraws only the requests made by the nearest-page chain. An address is cancelled and
     * dropped only when no other request waits on it, so a page the viewer asked for keeps
     * downloading even if the chain also wanted it.
     */
    public void stopAllNearestDownloads() {
        Log.d("Ando", "stop all tasks for downloaidng nearest page");
        synchronized (this) {
            mDownloadingNearestPage = false;
            List<String> result = new ArrayList<String>();
            for (Map.Entry<String, List<BookPageDownloadInfo>> entry : mCallbackUrls.entrySet()) {
                List<BookPageDownloadInfo> value = entry.getValue();
                String url = entry.getKey();
                List<BookPageDownloadInfo> nearestPages = new ArrayList<>();
                for (BookPageDownloadInfo pageInfo : value) {
                    if (pageInfo.mDownloadingNearestPage) {
                        Log.d("Ando", "Nearest page number: " + pageInfo.mPage);
                        nearestPages.add(pageInfo);
                    }
                }
                value.removeAll(nearestPages);
                if (value.size() == 0) {
                    BaseTask download = mDownloadingUrls.get(url);
                    if (download != null) {
                        download.cancelTask();
                    }
                    Log.d("Ando", "Stop nearest task for url: " + url);
                    mDownloadingUrls.remove(url);
                    result.add(url);
                } else {
                    mCallbackUrls.put(url, value);
                }
            }
            Log.d("Ando", "Remove nearest urls; " + Arrays.toString(result.toArray()));

            // Keys are removed after the loop because removing them from mCallbackUrls while
            // iterating its entry set would throw ConcurrentModificationException.
            for (String key : result) {
                mCallbackUrls.remove(key);
            }
        }
    }

    /**
     * Keeps an address alive if at least one of its requests is for a listed page at the given
     * level; every other address is cancelled and dropped with all its requests. Example: pages
     * [4, 5] at level 2 keep a level 2 slice of page 5 but stop a level 4 slice of page 5.
     */
    public void stopAllDownloadsExceptPages(List<Integer> pages, int level) {
        Log.d("Ando", "stopAllDownloadsExceptPages: " + Arrays.toString(pages.toArray())
                + "; level: " + level);
        synchronized (this) {
            List<String> result = new ArrayList<String>();
            for (Map.Entry<String, List<BookPageDownloadInfo>> entry : mCallbackUrls.entrySet()) {
                List<BookPageDownloadInfo> value = entry.getValue();
                boolean isContains = false;
                for (BookPageDownloadInfo pageInfo : value) {
                    if (pageInfo != null && pages.contains(pageInfo.mPage)
                            && pageInfo.mLevel == level) {
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    BaseTask download = mDownloadingUrls.get(entry.getKey());
                    if (download != null) {
                        download.cancelTask();
                    }
                    result.add(entry.getKey());
                }
            }
            Log.d("Ando", "Remove download for pages with urls: " + result);
            // Removal waits until the entry-set loop has finished, for the same reason as in
            // stopAllNearestDownloads.
            for (String key : result) {
                mDownloadingUrls.remove(key);
                mCallbackUrls.remove(key);
            }
            // Cancelled addresses may have carried the chain's requests, so the flag is recomputed
            // from what is left.
            correctDownloadingNearestPageFlag();
        }
    }

    /**
     * Works like stopAllDownloadsExceptPages but matches on level alone: an address survives if
     * any of its requests has a listed level.
     */
    public void stopAllDownloadsExceptLevel(List<Integer> levels) {
        Log.d("Ando", "stopAllDownloadsExceptLevel: " + Arrays.toString(levels.toArray()));
        synchronized (this) {
            List<String> result = new ArrayList<String>();
            for (Map.Entry<String, List<BookPageDownloadInfo>> entry : mCallbackUrls.entrySet()) {
                List<BookPageDownloadInfo> value = entry.getValue();
                boolean isContains = false;
                for (BookPageDownloadInfo pageInfo : value) {
                    if (pageInfo != null && levels.contains(pageInfo.mLevel)) {
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    BaseTask download = mDownloadingUrls.get(entry.getKey());
                    if (download != null) {
                        download.cancelTask();
                    }
                    result.add(entry.getKey());
                }
            }
            Log.d("Ando", "Remove download for pages with urls: " + result);
            for (String key : result) {
                mDownloadingUrls.remove(key);
                mCallbackUrls.remove(key);
            }
            correctDownloadingNearestPageFlag();
        }
    }

    /**
     * Sets mDownloadingNearestPage to whether any remaining request was made by the chain; with no
     * running task it is simply false. Both loops stop at the first match.
     */
    void correctDownloadingNearestPageFlag() {
        synchronized (this) {
            if (mDownloadingUrls.size() != 0) {
                int count = 0;
                for (Map.Entry<String, List<BookPageDownloadInfo>> entry : mCallbackUrls.entrySet()) {
                    List<BookPageDownloadInfo> value = entry.getValue();
                    for (BookPageDownloadInfo pageInfo : value) {
                        if (pageInfo.mDownloadingNearestPage) {
                            count++;
                            break;
                        }
                    }
                    if (count > 0) {
                        break;
                    }
                }
                mDownloadingNearestPage = count > 0;
                Log.d("Ando", "Update download nearest page to: " + mDownloadingNearestPage);
            } else {
                mDownloadingNearestPage = false;
            }
        }
    }

    public static BitmapInfo getBitmap(int page, int level) {
        return getBitmap(page, level, false);
    }

    /**
     * Walks down from the requested level until a cached file decodes. Example: level 5 checks the
     * level 4 file, then level 4 again, then the level 2 file at levels 3 and 2, then level 1. The
     * returned level is the loop value, e.g. 3 when the level 2 file decoded at that step, or 0
     * with a null bitmap when nothing decoded.
     */
    public static BitmapInfo getBitmap(int page, int level, boolean hasFlip) {
        Bitmap bmp = null;
        while (level > 0) {
            String targetPath = getTargetPath(page, level);
            if (targetPath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inMutable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                if (hasFlip) {
                    bmp = ViewDBService.flip(BitmapFactory.decodeFile(targetPath, options));
                } else {
                    bmp = BitmapFactory.decodeFile(targetPath, options);
                }
                if (bmp != null) {
                    break;
                }
            }
            level--;
        }
        return new BitmapInfo(bmp, level);
    }

    /**
     * Mirrors the image left to right by scaling x by -1 into a new filtered bitmap; null input
     * gives null.
     */
    static Bitmap flip(Bitmap d) {
        if (d != null) {
            Matrix m = new Matrix();
            m.preScale(-1, 1);
            Bitmap src = d;
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        } else {
            return null;
        }
    }

    /**
     * Builds a String.format pattern for files of one level under bookPath. For levels 2, 4 and 6
     * the level pattern is followed by a folder separator and a four-digit slice index, so the
     * call takes the page and then the slice number, e.g. slice 7 becomes 0007.jpg. Any other
     * level uses the single-image pattern with only the page.
     */
    private String getFormat(String bookPath, int level) {
        String result = "";
        result += bookPath + File.separator;
        switch (level) {
            default:
                result += Constant.BOOK_JPG_PATH;
                break;
            case 2:
                result += Constant.BOOK_JPG_2_PATH + File.separator + "%04d.jpg";
                break;
            case 4:
                result += Constant.BOOK_JPG_4_PATH + File.separator + "%04d.jpg";
                break;
            case 6:
                result += Constant.BOOK_JPG_6_PATH + File.separator + "%04d.jpg";
                break;
        }
        return result;
    }

    /**
     * Static access to buildTargetPathForPage; null before the service exists.
     */
    public static String getTargetPath(int page, int targetLevel) {
        if (instance != null) {
            return instance.buildTargetPathForPage(page, targetLevel);
        }
        return null;
    }

    /**
     * Checks only one file, the highest of levels 6, 4, 2 and 1 not above targetLevel. Example:
     * targetLevel 5 with only the level 2 file present returns null, whereas
     * buildTargetLevelForPage returns 2.
     */
    public String buildTargetPathForPage(int page, int targetLevel) {
        String path;
        File file;
        if (targetLevel >= 6) {
            path = getPagePath(page, 6);
            file = new File(path);
            // check if file exists
            if (file.exists()) {
                return path;
            }
        } else if (targetLevel >= 4) {
            path = getPagePath(page, 4);
            file = new File(path);
            // check if file exists
            if (file.exists()) {
                return path;
            }
        } else if (targetLevel >= 2) {
            path = getPagePath(page, 2);
            file = new File(path);
            // check if file exists
            if (file.exists()) {
                return path;
            }
        } else {
            path = getPagePath(page, 1);
            file = new File(path);
            // check if file exists
            if (file.exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Static access to buildTargetLevelForPage; 0 before the service exists.
     */
    public static int getTargetLevel(int page, int targetLevel) {
        if (instance != null) {
            return instance.buildTargetLevelForPage(page, targetLevel);
        }
        return 0;
    }

    /**
     * Unlike buildTargetPathForPage, this falls through every lower level until a file exists,
     * returning the level found or 0 for none.
     */
    public int buildTargetLevelForPage(int page, int targetLevel) {
        String path;
        File file;
        if (targetLevel >= 6) {
            path = getPagePath(page, 6);
            file = new File(path);
            // check if file exists
            if (file.exists()) {
                return 6;
            }
        }
        if (targetLevel >= 4) {
            path = getPagePath(page, 4);
            file = new File(path);
            // check if file exists
            if (file.exists()) {
                return 4;
            }
        }
        if (targetLevel >= 2) {
            path = getPagePath(page, 2);
            file = new File(path);
            // check if file exists
            if (file.exists()) {
                return 2;
            }
        }
        path = getPagePath(page, 1);
        file = new File(path);
        // check if file exists
        if (file.exists()) {
            return 1;
        }
        return 0;
    }

    /**
     * Location of the finished page image at a level. Levels 2, 4 and 6 are in the cache folder,
     * with .jpg added to the formatted level pattern. Any other level is read from the cache for
     * an online book, and straight from the book folder otherwise.
     */
    public String getPagePath(int page, int level) {
        String result = mFolderPath + File.separator;
        switch (level) {
            default:
                // normal
                if (CommonUtils.isPathOnline(mBookUrl)) {
                    result += String.format(Constant.BOOK_JPG_PATH, page);
                } else {
                    result = mBookUrl + File.separator + String.format(Constant.BOOK_JPG_PATH, page);
                }
                break;
            case 2:
                result += String.format(Constant.BOOK_JPG_2_PATH, page) + ".jpg";
                break;
            case 4:
                result += String.format(Constant.BOOK_JPG_4_PATH, page) + ".jpg";
                break;
            case 6:
                result += String.format(Constant.BOOK_JPG_6_PATH, page) + ".jpg";
                break;
        }
        return result;
    }

    /**
     * Starts one task per address. A repeat request for a running address joins its waiting list
     * instead, unless an entry with the same page, the same level and the same callback object is
     * already there. amount is the slice count the task checks before stitching.
     */
    private void startDownloadTask(int amount, String url, String localPath, BookPageDownloadInfo pageInfo) {
        synchronized (this) {
            if (url != null) {
                if (!mDownloadingUrls.containsKey(url)) {
                    List<BookPageDownloadInfo> configList = new ArrayList<>();
                    configList.add(pageInfo);
                    mCallbackUrls.put(url, configList);
                    DownloadImageTask task = new DownloadImageTask(amount, url, localPath,
                            pageInfo, mDownloadCallback);
                    mDownloadingUrls.put(url, task);
                    task.execute();
                } else {
                    Log.d("Ando", "There is a running task for the given url: " + url);
                    List<BookPageDownloadInfo> pageInfos = mCallbackUrls.get(url);
                    boolean isContains = false;
                    for (BookPageDownloadInfo b : pageInfos) {
                        if (b.mPage == pageInfo.mPage && b.mLevel == pageInfo.mLevel && b.mCallback == pageInfo.mCallback) {
                            isContains = true;
                        }
                    }

                    if (!isContains) {
                        pageInfos.add(pageInfo);
                        mCallbackUrls.put(url, pageInfos);
                    } else {
                        Log.d("Ando", "Ignore pageInfo, because it already added to manager.");
                    }
                }
            }
        }
    }

    /**
     * Shared by every task. On success each waiting request for the task's address receives the
     * result path and its own onCompleted; on failure it receives onError. The address is then
     * dropped from both maps, so a later request starts a fresh task.
     */
    BaseTaskCallback mDownloadCallback = new BaseTaskCallback<BaseTask>() {
        @Override
        public void onComplete(BaseTask task) {
            synchronized (ViewDBService.this) {
                String url = null;
                String result = null;
                // A slice task is keyed by its own slice address, while a local stitching task is
                // keyed by its output path, which is also its result.
                if (task instanceof DownloadImageTask) {
                    url = ((DownloadImageTask) task).mImageFileUrl;
                    result = ((DownloadImageTask) task).getResult();
                } else if (task instanceof MergeLocalFileTask) {
                    url = ((MergeLocalFileTask) task).getResult();
                    result = ((MergeLocalFileTask) task).getResult();
                }

                if (url != null) {
                    List<BookPageDownloadInfo> configs = mCallbackUrls.get(url);
                    if (configs != null) {
                        // Iterating a copy keeps the loop valid if a callback, running while this
                        // thread holds the reentrant lock, adds a request for this address through
                        // downloadPage.
                        List<BookPageDownloadInfo> temp = new ArrayList<BookPageDownloadInfo>();
                        temp.addAll(configs);
                        for (BookPageDownloadInfo b : temp) {
                            if (result != null) {
                                b.mPagePath = result;
                            }
                            b.mCallback.onCompleted(b);
                        }
                    }
                    mCallbackUrls.remove(url);
                    mDownloadingUrls.remove(url);
                }
            }
        }

        @Override
        public void onError(BaseTask task) {
            synchronized (ViewDBService.this) {
                String url = null;
                if (task instanceof DownloadImageTask) {
                    url = ((DownloadImageTask) task).mImageFileUrl;
                } else if (task instanceof MergeLocalFileTask) {
                    url = ((MergeLocalFileTask) task).getResult();
                }

                if (url != null) {
                    List<BookPageDownloadInfo> configs = mCallbackUrls.get(url);
                    for (BookPageDownloadInfo b : configs) {
                        b.mCallback.onError(b);
                    }
                    mCallbackUrls.remove(url);
                    mDownloadingUrls.remove(url);
                }
            }
        }
    };

    /**
     * Callback for prefetch requests: each success schedules the next step of the chain one second
     * later on the main thread. An error does not advance the chain.
     */
    ViewDBServiceListener mDownloadNearestPageListener = new ViewDBServiceListener() {
        @Override
        public void onCompleted(BookPageDownloadInfo pageInfo) {
            Log.d("Ando", "Download complete for page: " + pageInfo.mPage + ";level: "
                    + pageInfo.mLevel + "; path: " + pageInfo.mPagePath);
            // download the next page after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryDownloadNextPage();
                }
            }, 1000);
        }

        @Override
        public void onError(BookPageDownloadInfo pageInfo) {

        }
    };

    // Offset sequence around the current page: 1, -1, 2, -2, 3, ...
    void updatePaddingIndex() {
        // mSwitchSign records whether the last step only flipped the sign. If it did, the
        // magnitude grows by one and turns positive; otherwise the sign flips.
        if (mSwitchSign) {
            mPaddingIndex = Math.abs(mPaddingIndex) + 1;
            mSwitchSign = false;
        } else {
            mPaddingIndex = -mPaddingIndex;
            mSwitchSign = true;
        }
    }

    /**
     * Advances the offset, then requests the page at the new offset.
     */
    void tryDownloadNextPage() {
        updatePaddingIndex();
        downloadNearestPage();
    }

    /**
     * Requests the next page in the outward walk around the anchor, skipping offsets that fall
     * outside the book. Example with anchor 1 and 3 pages: offset 1 fetches page 2. Offset -1
     * gives page 0, but its mirror page 2 is in range, so offset 2 fetches page 3. Offsets -2 and
     * then 3 find neither side in range and mark the level complete.
     */
    void downloadNearestPage() {
        if (mCurrentDisplayingBookPageInfo == null) {
            return;
        }
        int nextPage = mCurrentDisplayingBookPageInfo.mPage + mPaddingIndex;
        int oppositePage = mCurrentDisplayingBookPageInfo.mPage - mPaddingIndex;

        // The mirror side only tests whether the walk still has pages on the other side; it is not
        // fetched here.
        boolean isNextAllowed = (nextPage > 0 && nextPage <= mTotalPage);
        boolean isOppositeAllowed = (oppositePage >= 0 && oppositePage <= mTotalPage);
        Log.d("Ando", "page: " + mCurrentDisplayingBookPageInfo.mPage + "; padding: " + mPaddingIndex +
                "; next: " + nextPage + "; opp: " + oppositePage + "; total: " + mTotalPage);
        if (isNextAllowed) {
            Log.d("Ando", "Download nearest page: " + nextPage);
            // Local books are not prefetched at level 1 or below; the chain ends here without
            // marking the level complete.
            if (!CommonUtils.isPathOnline(mBookUrl)
                    && mCurrentDisplayingBookPageInfo.mLevel <= 1) {
                Log.d("Ando", "Dont download book for local mode & level = 1");
                return;
            }
            BookPageDownloadInfo info = new BookPageDownloadInfo();
            info.mPage = nextPage;
            info.mLevel = mCurrentDisplayingBookPageInfo.mLevel;
            info.mViewMode = mCurrentDisplayingBookPageInfo.mViewMode;
            info.mCallback = mDownloadNearestPageListener;
            // Marks the request so stopAllNearestDownloads and correctDownloadingNearestPageFlag
            // can tell it apart from pages the viewer asked for.
            info.mDownloadingNearestPage = true;
            downloadPage(info);
        } else {
            if (isOppositeAllowed) {
                Log.d("Ando", "Try opposite page: " + oppositePage);
                tryDownloadNextPage();
            } else {
                Log.d("Ando", "Level " + mCurrentDisplayingBookPageInfo.mLevel + " is downloaded");
                mDownloadLevelStates.put(mCurrentDisplayingBookPageInfo.mLevel, true);
            }
        }
    }

    /**
     * A level with no entry counts as incomplete.
     */
    public boolean isCompletedForLevel(int level) {
        Boolean isCompleted = mDownloadLevelStates.get(level);
        if (isCompleted == null || !isCompleted) {
            return false;
        }
        return true;
    }

    /**
     * Starts a chain from the given page only when none is running. For an online book the
     * anchor's level is set to 1 on the caller's own object, and a level already marked complete
     * is not walked again.
     */
    public void downloadNearestPageFrom(BookPageDownloadInfo pageInfo) {
        synchronized (this) {
            if (!mDownloadingNearestPage) {
                mDownloadingNearestPage = true;
                mCurrentDisplayingBookPageInfo = pageInfo;
                if (CommonUtils.isPathOnline(mBookUrl)) {
                    mCurrentDisplayingBookPageInfo.mLevel = 1;
                }
                mPaddingIndex = 1;

                if (!isCompletedForLevel(mCurrentDisplayingBookPageInfo.mLevel)) {
                    downloadNearestPage();
                } else {
                    Log.d("Ando", "Level: " + mCurrentDisplayingBookPageInfo.mLevel + " is completed");
                    return;
                }
            }
        }
    }

    /**
     * Online books are fetched into the cache; local books are stitched from their own folder into
     * the cache.
     */
    public void downloadPage(BookPageDownloadInfo pageInfo) {
        if (CommonUtils.isPathOnline(mBookUrl)) {
            downloadPageOnline(pageInfo);
        } else {
            downloadPageInLocal(pageInfo);
        }
    }

    /**
     * At level 1 one image is fetched per page. At other levels each missing slice gets its own
     * task, and the slice that completes the set triggers stitching.
     */
    private void downloadPageOnline(BookPageDownloadInfo pageInfo) {
        int level = pageInfo.mLevel;
        int page = pageInfo.mPage;
        // A null folder means clears() ran, so nothing is written for a closed book.
        if (mFolderPath == null) {
            Log.d("Ando", "The folder path for book is cleared, we have to stop here. Look like user close the book.");
            return;
        }
        String urlFormat = getFormat(mBookUrl, level);
        String localFormat = getFormat(mFolderPath, level);
        if (level == 1) {
            String url = String.format(urlFormat, page);
            String localPath = String.format(localFormat, page);
            File downloadFile = new File(localPath);
            // An existing file is not fetched again; a chain request then moves straight on, since
            // no task will call it back.
            if (!downloadFile.exists()) {
                Log.d("DEBUG", "[DOWNLOAD] [" + url + "] to [" + localPath + "]");
                if (!downloadFile.getParentFile().exists()) {
                    downloadFile.getParentFile().mkdirs();
                }

                startDownloadTask(1, url, localPath, pageInfo);
            } else {
                if (pageInfo.mDownloadingNearestPage) {
                    Log.d("Ando", "File online is downloaded, page: " + page);
                    tryDownloadNextPage();
                }
            }
        } else {
            // Slices per row times slices per column, each division rounded up. Example: thumb
            // 600x800, slice 256, level 2 gives ceil(1200/256) * ceil(1600/256) =
            // 5 * 7 = 35.
            int amoutImageInPage = numberOfImagesOnPage(level);
            Log.d("Ando", "Bitmap part count: " + amoutImageInPage);
            boolean isDownload = false;
            for (int i = 1; i <= amoutImageInPage; i++) {
                String url = String.format(urlFormat, page, i);
                String localPath = String.format(localFormat, page, i);
                File downloadFile = new File(localPath);
                if (!downloadFile.exists()) {
                    Log.d("DEBUG", "[DOWNLOAD] [" + url + "] to [" + localPath + "]");
                    if (!downloadFile.getParentFile().exists()) {
                        downloadFile.getParentFile().mkdirs();
                    }
                    startDownloadTask(amoutImageInPage, url, localPath, pageInfo);
                    isDownload = true;
                }
            }
            // All slices were already on disk, so no task will report back, and a chain request
            // advances by itself.
            if (!isDownload) {
                if (pageInfo.mDownloadingNearestPage) {
                    Log.d("Ando", "File online is downloaded, page: " + page);
                    tryDownloadNextPage();
                }
            }
        }
    }

    /**
     * Rounds each division up by adding one when a fractional part remains, then multiplies the
     * two. Example: level 6 with a 300 by 400 thumbnail and 256 slices gives 7.03 rounded up to 8
     * and 9.375 rounded up to 10, so 80 slices; an exact 5.0 stays 5.
     */
    public int numberOfImagesOnPage(float level) {
        int result = 0;
        float finalWidth = mThumbWidth * level;
        float finalHeight = mThumbHeight * level;
        float partWidth = finalWidth / mSliceWidth;
        float partHeight = finalHeight / mSliceHeight;
        partWidth = (int) partWidth + ((partWidth - (int) partWidth) > 0 ? 1 : 0);
        partHeight = (int) partHeight + ((partHeight - (int) partHeight) > 0 ? 1 : 0);
        result = Math.round(partWidth) *  Math.round(partHeight);

        return result;
    }

    /**
     * Fetches one image address into one local file. The slice tasks of a page share the page's
     * request, and only the task that finds the slice folder complete stitches and reports through
     * the callback.
     */
    class DownloadImageTask extends BaseTask<String, Void, Void, Bitmap> {

        private int mCurrentPage;

        @Override
        public void cancelTask() {
            super.cancelTask();
        }

        private String mImageLocalPath;
        private String mImageFileUrl;
        private int mLevel;
        BookPageDownloadInfo mPageInfo;
        private int mAmoutImageInPage;

        public DownloadImageTask(int amountImage, String url, String localPath, BookPageDownloadInfo pageInfo,
                                 BaseTaskCallback callback) {
            super(callback);
            mAmoutImageInPage = amountImage;
            mImageLocalPath = localPath;
            mImageFileUrl = url;
            mLevel = pageInfo.mLevel;
            mCurrentPage = pageInfo.mPage;
            mPageInfo = pageInfo;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // 19 is the lowest thread priority value, which keeps downloads behind the UI thread.
            android.os.Process.setThreadPriority(19);
            Bitmap bm = null;
            InputStream is = null;
            BufferedInputStream bis = null;
            // Retries every two seconds until a bitmap decodes or the task is cancelled. A failed
            // connection and an undecodable response both count as failure.
            do {
                try {
                    Log.d("AndoXR", "[START]Download file at url: " + mImageFileUrl);
                    URL imageUrl = new URL(mImageFileUrl);
                    URLConnection conn = imageUrl.openConnection();
                    // When the presenter exists, it prepares the connection for this address
                    // before connecting.
                    if(mAuthenticatePresenter != null) {
                        mAuthenticatePresenter.setupURLConnection(conn, mImageFileUrl);
                    }
                    conn.connect();
                    is = conn.getInputStream();
                    bis = new BufferedInputStream(is);
                    bm = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();
                    Log.d("AndoXR", "[COMPLETE]Downloaded file at url: " + mImageFileUrl);
                } catch (Throwable e) {
                    Log.e("AndoXR", "Error getting the image from server : ", e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                        }
                    }
                }
                if (bm == null) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (bm == null && !isCancelled());
            if (bm == null) {
                Log.e("BeloQW2", "Error " + mImageFileUrl);
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Saves the bitmap as PNG and frees it; a null bitmap skips the write but still runs
            // the check below.
            if (bitmap != null) {
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(mImageLocalPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    bitmap.recycle();
                } catch (Exception e) {
                    Log.e("AndoXR", "Error", e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
            // Counts the entries in the slice folder, starting at 1 so that a missing or
            // unreadable folder counts as one file. Example: 80 slices expected and 80 entries
            // found triggers the merge. The stitched page is written beside the folder, not inside
            // it, so it does not add to the count.
            int amountImagesDownloaded = 1;
            File downloadedFile = new File(this.mImageLocalPath);
            File parent = new File(downloadedFile.getParent());
            if (parent.exists()) {
                String[] files = parent.list();
                if (files != null) {
                    amountImagesDownloaded = files.length;
                }
            }

            // A level 1 image is the finished page, so it is reported at once.
            if (mLevel == 1) {
                handleCompleted(mImageLocalPath);
            } else {
                // Slices that do not complete the set end here without reporting.
                if (mBookUrl != null && amountImagesDownloaded == mAmoutImageInPage) {
                    mergeFiles(mCurrentPage, mLevel);
                }
            }
        }

        /**
         * Rechecks that every numbered slice file exists, since the count above includes any file
         * in the folder. It then draws the slices row by row onto a page-sized bitmap and saves it
         * as JPEG at the page path. A missing slice returns without any callback.
         */
        private void mergeFiles(int mPage, int mLevel) {

            String mResult = String.format(getPath(mFolderPath, mLevel), mPage);
            if (mLevel > 1) {
                float finalWidth = mThumbWidth * mLevel;
                float finalHeight = mThumbHeight * mLevel;

                int number = numberOfImagesOnPage(mLevel);
                String mFormat = getFormat(mFolderPath, mLevel);
                for (int j = 1; j <= number; j++) {
                    String url = String.format(mFormat, mPage, j);
                    File outputFile = new File(url);
                    if (!outputFile.exists()) {
                        Log.d("AndoXR", "return");
                        return;
                    }
                }

                // Page-sized canvas, e.g. 1800 by 2400 for a 300 by 400 thumbnail at level 6.
                Bitmap finalBitmap = Bitmap.createBitmap(Math.round(finalWidth), Math.round(finalHeight), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(finalBitmap);
                float left = 0;
                float top = 0;
                for (int j = 1; j <= number; j++) {
                    Bitmap b = null;
                    String url = String.format(mFormat, mPage, j);

                    b = CommonUtils.decodeSampledBitmapFromFile(url, 0, 0);
                    if (b == null) {
                        break;
                    }
                    // Starts a new row when the next slice would pass the page's right edge; rows
                    // step by the slice height.
                    if (b.getWidth() + left > mThumbWidth * mLevel) {
                        left = 0;
                        top += mSliceHeight;
                    }
                    // Each slice goes in a cell clipped to the page edge but is drawn at least at
                    // its own size. Example: a page width of 1800 with 256-pixel slices leaves 8
                    // pixels for the eighth column, since seven full columns reach 1792.
                    float rectW = Math.min(Math.round(finalWidth) - left, mSliceWidth);
                    float dstW = Math.max(b.getWidth(), rectW);
                    float rectH = Math.min(Math.round(finalHeight) - top, mSliceHeight);
                    float dstH = Math.max(b.getHeight(), rectH);
                    canvas.drawBitmap(b, null, new RectF(left, top, left + dstW, top + dstH), null);
                    left += rectW;
                    b.recycle();
                }

                try {
                    Log.d("Ando", "Downloaded file path: " + mResult);
                    FileOutputStream stream = new FileOutputStream(new File(mResult));
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finalBitmap.recycle();
            }
            // Reports success only if the page file now exists, so a failed write leads to
            // onError.
            handleCompleted(mResult);
        }

        /**
         * Stores the path as both the task result and the request's page path before notifying, so
         * mDownloadCallback can copy it into every waiting request.
         */
        private void handleCompleted(String result) {
            File f = new File(result);
            if (mCallback != null) {
                if (f.exists()) {
                    mResult = result;
                    mPageInfo.mPagePath = result;
                    Log.d("AndoXR", "[COMPLETED] #################################: " + result);
                    mCallback.onComplete(this);
                } else {
                    Log.d("AndoXR", "[ERROR] #################################: " + result);
                    mCallback.onError(this);
                }
            }
        }
    }

    /**
     * For a local book the page is stitched into the cache by one task keyed by its output path. A
     * repeat request for the same path joins the waiting list, and a chain request then moves on
     * at once because that page is already being made.
     */
    private void downloadPageInLocal(BookPageDownloadInfo pageInfo) {
        synchronized (this) {
            int level = pageInfo.mLevel;
            int page = pageInfo.mPage;

            String url = String.format(getPath(mFolderPath, level), page);
            if (url == null) {
                return;
            }
            if (!mDownloadingUrls.containsKey(url)) {
                List<BookPageDownloadInfo> infos = new ArrayList<>();
                infos.add(pageInfo);
                mCallbackUrls.put(url, infos);
                Log.d("Ando", "Download file for local path: " + url);
                MergeLocalFileTask task = new MergeLocalFileTask(pageInfo, mDownloadCallback);
                mDownloadingUrls.put(url, task);
                task.execute();

            } else {
                Log.d("Ando", "There is a running task for the given path: " + url);
                List<BookPageDownloadInfo> infos = mCallbackUrls.get(url);
                infos.add(pageInfo);
                mCallbackUrls.put(url, infos);
                if (pageInfo.mDownloadingNearestPage) {
                    Log.d("Ando", "we are downloading nearest page, so we ignore the downloading page, but should try next page");
                    tryDownloadNextPage();
                }
            }
        }
    }

    /**
     * Pattern for the finished page at a level, formatted with the page number alone. For levels
     * 2, 4 and 6 it is the slice folder pattern with .jpg appended, so the page file sits beside
     * its slice folder.
     */
    public String getPath(String bookPath, int level) {
        String result = bookPath + File.separator;
        switch (level) {
            default:
                result += Constant.BOOK_JPG_PATH;
                break;
            case 2:
                result += Constant.BOOK_JPG_2_PATH + ".jpg";
                break;
            case 4:
                result += Constant.BOOK_JPG_4_PATH + ".jpg";
                break;
            case 6:
                result += Constant.BOOK_JPG_6_PATH + ".jpg";
                break;
        }
        return result;
    }

    /**
     * Builds one page of a local book at one level in the background, stitching its slices from
     * the book folder into the cache folder.
     */
    class MergeLocalFileTask extends BaseTask<String, Void, Void, String> {

        private int mLevel;
        private int mCurrentPage;
        private BookPageDownloadInfo mPageInfo;

        public MergeLocalFileTask(BookPageDownloadInfo pageInfo, BaseTaskCallback callback) {
            super(callback);
            mPageInfo = pageInfo;
            mLevel = pageInfo.mLevel;
            mCurrentPage = pageInfo.mPage;
        }

        /**
         * Cancels by interrupting the background work directly.
         */
        @Override
        public void cancelTask() {
            this.cancel(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            android.os.Process.setThreadPriority(19);
            int level = mLevel;
            int page = mCurrentPage;

            String url = String.format(getPath(mFolderPath, level), page);
            File outputFile = new File(url);
            // An existing page file is reused as is.
            if (!outputFile.exists()) {
                int type = CommonUtils.checkLink(url);

                // Only a path that CommonUtils.checkLink classes as offline is built here. Any
                // other type is returned without writing, and onPostExecute then reports success
                // only if something exists at that path.
                if (type != CommonUtils.LINK_OFFLINE) {
                    return url;
                }

                File parent = new File(outputFile.getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                float finalWidth = mThumbWidth * level;
                float finalHeight = mThumbHeight * level;

                int number = numberOfImagesOnPage(level);
                // Slices are read from the book folder with the same naming as the online layout,
                // while the output goes to the cache path computed above.
                String mFormat = getFormat(mBookUrl, level);

                Bitmap finalBitmap = Bitmap.createBitmap(Math.round(finalWidth), Math.round(finalHeight), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(finalBitmap);
                float left = 0;
                float top = 0;
                for (int j = 1; j <= number; j++) {
                    Bitmap b = null;
                    String urlTmp = String.format(mFormat, page, j);

                    b = CommonUtils.decodeSampledBitmapFromFile(urlTmp, 0, 0);
                    if (b == null) {
                        break;
                    }
                    // Same row wrapping and edge clipping as mergeFiles.
                    if (b.getWidth() + left > mThumbWidth * level) {
                        left = 0;
                        top += mSliceHeight;
                    }
                    float rectW = Math.min(Math.round(finalWidth) - left, mSliceWidth);
                    float dstW = Math.max(b.getWidth(), rectW);
                    float rectH = Math.min(Math.round(finalHeight) - top, mSliceHeight);
                    float dstH = Math.max(b.getHeight(), rectH);
                    canvas.drawBitmap(b, null, new RectF(left, top, left + dstW, top + dstH), null);
                    left += rectW;
                    b.recycle();
                }
                try {
                    FileOutputStream stream = new FileOutputStream(new File(url));
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.close();
                } catch (IOException e) {
                    Log.e("Ando", "Exception: ", e);
                }
                finalBitmap.recycle();
            }

            // The output path doubles as the task's key in mDownloadingUrls and mCallbackUrls,
            // which mDownloadCallback reads back through getResult().
            return url;
        }

        /**
         * Reports success when the page file exists and an error otherwise. The result is stored
         * first so the callback can find the address.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mCallback != null) {
                mResult = result;
                File f = new File(result);
                if (f.exists()) {
                    mPageInfo.mPagePath = result;
                    mCallback.onComplete(this);
                } else {
                    mCallback.onError(this);
                }
            }
        }
    }

}
