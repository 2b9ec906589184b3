/*
 * Shows one slot of a page pager: either a single page or a two-page spread, drawn in one zoomable
 * TouchImageView inside a horizontal LinearLayout. updateBookInfo takes the slot position, mode,
 * book data and zoom state from a Bundle. loadImage then asks ViewDBService for a bitmap at the
 * wanted level; when the level is too low, it queues downloads whose completion callback runs the
 * load again. In two-page mode, a background AsyncTask fills the shared BitmapPage under
 * mBitmapLock, joins the two halves into one bitmap and posts it to the view. Zoom moves in the
 * view raise the wanted level, and hiding the slot cancels the task and drops bitmaps above level
 * 1.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.presenter.service.BitmapInfo;
import com.belrilor.dbviewer.sdk.presenter.service.BookPageDownloadInfo;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBReceiver;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBServiceListener;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.belrilor.dbviewer.sdk.ui.listener.CurlViewActionInfo;
import com.belrilor.dbviewer.sdk.ui.widget.TouchImageView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.DiskDataLruCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewPagerOneFragment extends BaseFragment {
    /**
     * A value of 1 means single page, and any other value means the two-page spread, both for the
     * layout built in onCreateView and for the load path.
     */
    private int mViewMode;
    /**
     * Index of this pager slot, which is turned into book page numbers differently per mode and
     * reading direction.
     */
    private int mFragmentPosition;
    /**
     * Wanted detail level, starting at 2. The zoom listeners only move it upward, one step at a
     * time along 1, 2, 4, 6.
     */
    private int mLevel = 2;

    /**
     * Number of pager slots, used to map a slot to page numbers in right-to-left books and to
     * recognise the last slot.
     */
    private int mTotalCount;
    /**
     * When its callback is set, page numbers that reach the wanted level are removed from mPages,
     * and the callback fires once the list is empty.
     */
    public CurlViewActionInfo mLoadedBitmapAction;
    private BookBasicModel mBookBasicInfo;
    private ViewDBReceiver mViewDBReceiver;
    private DiskDataLruCache mDiskCache;
    private LinearLayout mLinearLayout;
    private TapListener mTapListener;
    private OnScaleListener mScaleListener;

    /**
     * Page margins from the Bundle, multiplied by the current zoom when computing the translation
     * passed to OnScaleListener.
     */
    private float mMarginLeft;
    private float mMarginTop;
    /**
     * Zoom state restored from the Bundle, defaulting to 1 at the centre (0.5, 0.5); it is
     * reapplied whenever the slot becomes visible with a factor above 1.
     */
    private float mScaleFactor;
    private float mFocusX;
    private float mFocusY;
    private String mBookPath;

    /**
     * Set by reloadData; while it is true, every time the slot becomes visible the image is loaded
     * again, which covers a reload requested before the view existed.
     */
    private boolean mShouldReloadData;
    /**
     * Download policy remembered for the refresh methods and the download callback, which do not
     * receive it as an argument.
     */
    private boolean mKeepOtherDownloads;
    /**
     * Left and right bitmaps with their levels, shared by the main thread and the load task; it is
     * rebuilt when the slot position changes.
     */
    private BitmapPage mBitmapPage;

    /**
     * Current two-page load, cancelled before a new one starts and when the slot is hidden.
     */
    private AsyncTask<Boolean, Integer, Bitmap> mLoadImageTask;
    // Guards mBitmapPage between load tasks and the main thread.
    private final Object mBitmapLock = new Object();
    /**
     * The slot's only image view; in two-page mode it shows the combined spread.
     */
    private TouchImageView mTouchImageView;

    /**
     * Bundle keys used by updateBookInfo and by whoever builds its Bundle.
     */
    public static final String KEY_TOTAL_COUNT = "total_count";
    public static final String KEY_POSITION = "mFragmentPosition";
    public static final String KEY_BOOK_BASIC_INFO = "book_basic_info";
    public static final String KEY_BOOK_PATH = "book_path";
    public static final String KEY_FIRST_PAGE = "firstPage";
    public static final String KEY_VIEW_MODE = "view_mode";
    public static final String KEY_BOOK_PAGE_MARGIN_LEFT = "marginL";
    public static final String KEY_BOOK_PAGE_MARGIN_TOP = "marginT";
    public static final String KEY_RATIO = "ratio";
    public static final String KEY_SCALE_FACTOR = "scale_factor";
    public static final String KEY_SCALE_FOCUS_X = "scale_focus_x";
    public static final String KEY_SCALE_FOCUS_Y = "scale_focus_y";

    public void setDiskCache(DiskDataLruCache diskCache) {
        mDiskCache = diskCache;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be a ViewDBActivity, otherwise a ClassCastException is
        // thrown; without this receiver loadImageForOnePage does nothing.
        mViewDBReceiver = ((ViewDBActivity) getActivity()).getViewDBReceiver();
        mLinearLayout = new LinearLayout(mActivity);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // mViewMode must already be set by updateBookInfo, because the layout chosen here decides
        // how the image view is sized.
        if (mViewMode == 1) {
            initTouchImageViewForOnePage(mLinearLayout);
        } else {
            initTouchImageViewForTwoPages(mLinearLayout);
        }

        // Taps on the layout and on the image view both go to mTapListener, so setTapListener must
        // be called before the first tap.
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTapListener.onTap();
            }
        });

        return mLinearLayout;
    }

    /**
     * Two-page loads start only while this is true, and downloads above level 1 are requested only
     * while it holds.
     */
    private boolean mIsVisibleToUser = false;

    /**
     * When shown, this reruns a pending reload and restores a stored zoom without redrawing. When
     * hidden, it cancels the running task and frees every half above level 1, while level-1 halves
     * are kept so the slot can reappear quickly.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (mShouldReloadData) {
                loadImage(false);
            }
            if (mScaleFactor > 1) {
                setScale(mScaleFactor, mFocusX, mFocusY);
            }
        } else {
            if (mLoadImageTask != null && !mLoadImageTask.isCancelled()) {
                mLoadImageTask.cancel(false);
                mLoadImageTask = null;
            }
            // Taking the lock waits for any task still inside doInBackground, which reads and
            // writes the same halves under this lock.
            synchronized (mBitmapLock) {
            if (mBitmapPage != null && (mBitmapPage.getLevel(true) > 0 || mBitmapPage.getLevel(false) > 0)) {
                if (mBitmapPage.getLevel(true) > 1) {
                    // Recycling frees the pixels at once. The 1x1 placeholder at level 0 keeps
                    // later recycle and width calls from seeing null, and a width of 1 marks the
                    // half as empty.
                    mBitmapPage.mBitmapLeft.recycle();
                    mBitmapPage.mBitmapLeft = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    mBitmapPage.mLevelLeft = 0;
                }
                if (mBitmapPage.getLevel(false) > 1) {
                    mBitmapPage.mBitmapRight.recycle();
                    mBitmapPage.mBitmapRight = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    mBitmapPage.mLevelRight = 0;
                }
                // With the flag cleared, the next load combines a spread only after set has stored
                // a new bitmap.
                mBitmapPage.clearChangedStatus();
            }
            }
        }
    }

    /**
     * The load runs now only if the view and the activity exist; otherwise the flag makes
     * setUserVisibleHint(true) run it later.
     */
    public void reloadData(boolean keepOtherDownload) {
        mShouldReloadData = true;
        mKeepOtherDownloads = keepOtherDownload;
        if (getView() != null && getActivity() != null) {
            loadImage(keepOtherDownload);
        }
    }

    /**
     * Missing keys fall back to 0 for position, count and mode, to zoom 1 at the centre, and to
     * margins of 0. BitmapPage is rebuilt only when the slot index changes or none exists, so
     * repeating the call for the same slot keeps loaded bitmaps. For example, moving from slot 3
     * to slot 4 recycles both old bitmaps and starts with two 1x1 placeholders at level 0.
     */
    public void updateBookInfo(Bundle bundle) {
        int previousPosition = mFragmentPosition;

        if (bundle != null) {
            mFragmentPosition = bundle.getInt(KEY_POSITION);
            mTotalCount = bundle.getInt(KEY_TOTAL_COUNT);
            mViewMode = bundle.getInt(KEY_VIEW_MODE);
            mBookBasicInfo = (BookBasicModel) bundle.getSerializable(KEY_BOOK_BASIC_INFO);
            mBookPath = bundle.getString(KEY_BOOK_PATH);
            mScaleFactor = bundle.getFloat(KEY_SCALE_FACTOR, 1f);
            mFocusX = bundle.getFloat(KEY_SCALE_FOCUS_X, 0.5f);
            mFocusY = bundle.getFloat(KEY_SCALE_FOCUS_Y, 0.5f);
            mMarginLeft = bundle.getFloat(KEY_BOOK_PAGE_MARGIN_LEFT, 0f);
            mMarginTop = bundle.getFloat(KEY_BOOK_PAGE_MARGIN_TOP, 0f);
        }

        if (previousPosition != mFragmentPosition || mBitmapPage == null) {
            if (mBitmapPage != null) {
                mBitmapPage.mBitmapLeft.recycle();
                mBitmapPage.mBitmapRight.recycle();
            }
            mBitmapPage = new BitmapPage();
            // Placeholders are used instead of null because BitmapPage.set recycles the old bitmap
            // and the spread code reads widths.
            mBitmapPage.mBitmapLeft = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            mBitmapPage.mBitmapRight = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    public void loadImage(boolean keepOtherDownload) {
        if (mViewMode == 1) {
            loadImageForOnePage(keepOtherDownload);
        } else {
            loadImageForTwoPages(keepOtherDownload);
        }
    }

    /**
     * The page number is slot + 1 for left-to-right books and mTotalCount - slot for right-to-left
     * books; for example, with 10 slots, slot 0 maps to page 10 and slot 9 to page 1. Whatever
     * bitmap the service returns is shown at once, even at a lower level.
     */
    private void loadImageForOnePage(boolean keepOtherDownloads) {
        if (mViewDBReceiver == null) return;
        int position = this.mFragmentPosition + 1;
        if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
            position = mTotalCount - mFragmentPosition;
        }
        BitmapInfo bitmapLoadedInfo = ViewDBService.getBitmap(position, mLevel);
        Bitmap loadedBitmap = bitmapLoadedInfo.mBitmap;
        if (loadedBitmap != null)
            fillBitmapToView(mTouchImageView, loadedBitmap);
        // When the level is still too low, prefetching of nearby pages stops and, unless other
        // downloads are kept, everything except this page at this level stops too. The page is
        // then queued, and its completion callback calls this method again.
        if (bitmapLoadedInfo.mLevel != mLevel) {
            ViewDBService.getInstance().stopAllNearestDownloads();
            if (!keepOtherDownloads) {
                ViewDBService.getInstance().stopAllDownloadsExceptPages(Arrays.asList(position), mLevel);
            }
            downloadPage(position, mLevel);
        } else {
            // The page already has the wanted level, so it counts as done for the pending action.
            if (mLoadedBitmapAction != null && mLoadedBitmapAction.mCallback != null) {
                Log.d("KienLT", "remove = " + position);
                // The value is boxed so that remove(Object) deletes the page number itself rather
                // than the element at that index.
                mLoadedBitmapAction.mPages.remove(new Integer(position));
                if (mLoadedBitmapAction.mPages.size() == 0) {
                    mLoadedBitmapAction.mCallback.downloadNeededPagesCompleted();
                }
            }
        }
    }

    /**
     * Any earlier run is cancelled first, and mBitmapLock keeps a cancelled run that is still
     * going from overlapping the new one. No new task starts while the page is hidden.
     */
    private synchronized void loadImageForTwoPages(final boolean keepOtherDownloads) {
        if (mLoadImageTask != null && !mLoadImageTask.isCancelled()) {
            mLoadImageTask.cancel(false);
            mLoadImageTask = null;
        }

        if (!mIsVisibleToUser) return;

        mLoadImageTask = new AsyncTask<Boolean, Integer, Bitmap>() {
            @Override
            protected void onProgressUpdate(Integer... params) {
                // 0: stop downloads of other pages, 1: nothing, otherwise: download the given page
                int status = params[0];
                switch (status) {
                    case 0:
                        // Status 0 carries the spread's two page numbers, where -1 marks a page
                        // already at the level, plus the level. Downloads for other pages at that
                        // level are stopped.
                        ViewDBService.getInstance().stopAllDownloadsExceptPages(Arrays.asList(params[1], params[2]), params[3]);
                        break;
                    case 1:
                        break;
                    default:
                        // Status 2 carries a page and a level. publishProgress delivers it on the
                        // main thread, so downloads are queued from there.
                        downloadPage(params[1], params[2]);
                        break;
                }
            }

            @Override
            protected Bitmap doInBackground(Boolean... params) {
                // The value is the keepOtherDownloads flag given to executeOnExecutor; when it is
                // true, the stop step below is skipped.
                boolean isPreview = params[0];
                synchronized (mBitmapLock) {
                // The level is copied once so that this run uses a single level throughout, even
                // if a zoom refresh changes mLevel meanwhile.
                int level = mLevel;
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                int leftPosition;
                int rightPosition;

                // Both loaders fill mBitmapPage as a side effect and return the page numbers still
                // below the level, with -1 for a page already at the level or not present.
                if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                    Point position = loadBitmapForPagesOnLeftSide(level);
                    leftPosition = position.x;
                    rightPosition = position.y;
                } else {
                    Point position = loadBitmapForPagesOnRightSide(level);
                    leftPosition = position.x;
                    rightPosition = position.y;
                }

                // Checked after the slow loading, so a run cancelled by hiding or by a newer load
                // stops before touching the downloads.
                if (isCancelled()) return null;

                if ((leftPosition >= 0 || rightPosition >= 0) && !isPreview) {
                    publishProgress(0, leftPosition, rightPosition, level);
                }

                Bitmap rectBitmap = null;
                if (!isCancelled() && mBitmapPage != null) {
                    // The halves are combined only when they share a level, so a spread never
                    // mixes two sharpness levels. The changed flag prevents rebuilding an
                    // identical spread.
                    if (mBitmapPage.getLevel(true) == mBitmapPage.getLevel(false)) {
                        if (mBitmapPage != null && mBitmapPage.getLevel(true) > 0 && mBitmapPage.isChanged()) {
                            int finalWidth;
                            int finalHeight;
                            try {
                                // A width of 1 marks a placeholder, so the canvas becomes twice
                                // the real page's width and the real page keeps its half. For
                                // example, a 800x1200 right page with an empty left half gives a
                                // 1600x1200 canvas with 800x1200 cells.
                                if (mBitmapPage.getBitmap(true).getWidth() == 1) {
                                    finalWidth = mBitmapPage.getBitmap(false).getWidth() * 2;
                                    finalHeight = mBitmapPage.getBitmap(false).getHeight();
                                    int width = mBitmapPage.getBitmap(false).getWidth();
                                    int height = mBitmapPage.getBitmap(false).getHeight();
                                    rectBitmap = CommonUtils.combineBitmaps(mBitmapPage.list(), finalWidth, finalHeight, width, height);
                                } else if (mBitmapPage.getBitmap(false).getWidth() == 1) {
                                    finalWidth = mBitmapPage.getBitmap(true).getWidth() * 2;
                                    finalHeight = mBitmapPage.getBitmap(true).getHeight();
                                    int width = mBitmapPage.getBitmap(true).getWidth();
                                    int height = mBitmapPage.getBitmap(true).getHeight();
                                    rectBitmap = CommonUtils.combineBitmaps(mBitmapPage.list(), finalWidth, finalHeight, width, height);
                                } else {
                                    // With both halves real, the canvas width is the sum of both
                                    // widths, while the height and cell size come from the left
                                    // half.
                                    finalWidth = mBitmapPage.getBitmap(true).getWidth() + mBitmapPage.getBitmap(false).getWidth();
                                    finalHeight = mBitmapPage.getBitmap(true).getHeight();
                                    int width = mBitmapPage.getBitmap(true).getWidth();
                                    int height = mBitmapPage.getBitmap(true).getHeight();
                                    rectBitmap = CommonUtils.combineBitmaps(mBitmapPage.list(), finalWidth, finalHeight, width, height);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mBitmapPage.clearChangedStatus();
                            Log.d("LongHT5", "[loadImageForTwoPages] Load Level = " + mBitmapPage.getLevel(true) + " | Position = " + mFragmentPosition);
                        }
                    }

                    // onPostExecute does not run for a cancelled task, so the new spread is
                    // recycled here to release its memory.
                    if (isCancelled()) {
                        if (rectBitmap != null) {
                            rectBitmap.recycle();
                        }
                        return null;
                    }

                    // While either half is still empty, the run requests level 1 first, so a quick
                    // low-detail spread appears before the wanted level.
                    if (mBitmapPage.getLevel(true) == 0 || mBitmapPage.getLevel(false) == 0) {
                        level = 1;
                    }

                    // Level-1 requests go out even while hidden, but higher levels only while
                    // visible. The flag is read off the main thread and can change during the run.
                    if (leftPosition >= 0 && (level <= 1 || mIsVisibleToUser)) {
                        publishProgress(2, leftPosition, level);
                    }
                    if (rightPosition >= 0 && (level <= 1 || mIsVisibleToUser)) {
                        publishProgress(2, rightPosition, level);
                    }
                }

                return rectBitmap;
                }
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                // This runs on the main thread for uncancelled runs only. The page numbers are
                // reported as done only once the left half has reached mLevel.
                if (bitmap != null) {
                    fillBitmapToView(mTouchImageView, bitmap);
                    if (mBitmapPage.getLevel(true) == mLevel) {
                        Point pageIndexes;
                        // One member of the Point may be -1; removing -1 has no effect unless the
                        // list holds that value.
                        if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
                            pageIndexes = getPageIndexesForRightMode();
                        } else {
                            pageIndexes = getPageIndexesForLeftMode();
                        }
                        if (mLoadedBitmapAction != null && mLoadedBitmapAction.mCallback != null) {
                            mLoadedBitmapAction.mPages.remove(Integer.valueOf(pageIndexes.x));
                            mLoadedBitmapAction.mPages.remove(Integer.valueOf(pageIndexes.y));
                            if (mLoadedBitmapAction.mPages.size() == 0) {
                                mLoadedBitmapAction.mCallback.downloadNeededPagesCompleted();
                            }
                        }
                    }
                }
            }
        };
        // The thread pool lets this run beside other AsyncTasks instead of waiting behind them on
        // the default serial executor.
        mLoadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keepOtherDownloads);
    }

    public void onTouchImageEvent(MotionEvent event, Context context) {
        // The gesture forwarders act only once the view has a drawable, so gestures made before
        // the first bitmap arrives are dropped.
        if (mTouchImageView != null && mTouchImageView.getDrawable() != null) {
            mTouchImageView.onTouchImageEvent(event, context);
        }
    }

    public void disableScale(boolean disableScale) {
        if (mTouchImageView != null && mTouchImageView.getDrawable() != null) {
            mTouchImageView.setDisableScale(disableScale);
        }
    }

    public void onDoubleTap(MotionEvent event) {
        if (mTouchImageView != null && mTouchImageView.getDrawable() != null)
            mTouchImageView.onDoubleTap(event);
    }

    public void onReloadImageEvent() {
        // Reload events are forwarded even before any drawable is set.
        if (mTouchImageView != null) {
            mTouchImageView.onReloadImageEvent();
        }
    }

    public void onReloadEmbededEvent() {
        if (mTouchImageView != null) {
            mTouchImageView.onReloadEmbededEvent();
        }
    }

    public void setScale(float scale, float focusX, float focusY) {
        if (mTouchImageView != null) {
            // This uses the view's setZoomNotDraw, the call setUserVisibleHint uses to restore a
            // stored zoom; setScaleImmediately below calls setZoom.
            mTouchImageView.setZoomNotDraw(scale, focusX, focusY);
        }
    }

    public void setScaleImmediately(float scale, float focusX, float focusY) {
        if (mTouchImageView != null)
            mTouchImageView.setZoom(scale, focusX, focusY);
    }

    /**
     * The level is stored before loading so that loadImageForOnePage asks for it, and prefetching
     * of nearby pages is stopped first.
     */
    public void refreshOnePageToLevel(int level) {
        this.mLevel = level;
        ViewDBService.getInstance().stopAllNearestDownloads();
        loadImageForOnePage(this.mKeepOtherDownloads);
    }

    /**
     * Starting the two-page load cancels any running task, so only the run for the new level
     * continues.
     */
    public void refreshTwoPagesToLevel(int level) {
        this.mLevel = level;
        ViewDBService.getInstance().stopAllNearestDownloads();
        loadImageForTwoPages(this.mKeepOtherDownloads);
    }

    public void refreshPageToLevel(int level) {
        if (mViewMode == 1) {
            refreshOnePageToLevel(level);
        } else {
            refreshTwoPagesToLevel(level);
        }
    }

    /**
     * An existing child with id iv_page is reused; otherwise a hardware-layered view filling the
     * parent is created. The move listener turns zoom into level upgrades.
     */
    private void initTouchImageViewForOnePage(final LinearLayout parent) {
        mTouchImageView = parent.findViewById(R.id.iv_page);
        if (mTouchImageView == null) {
            mTouchImageView = new TouchImageView(getContext());
            mTouchImageView.setId(R.id.iv_page);
            mTouchImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            parent.addView(mTouchImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        mTouchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTapListener.onTap();
            }
        });
        mTouchImageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove(float x, float y, float transX, float transY, float imageWidth, float imageHeight) {
                // The view is looked up by id on each move, so it must stay in the parent.
                TouchImageView imageView = parent.findViewById(R.id.iv_page);
                float currentScale = imageView.getCurrentZoom();
                if (mScaleListener != null) {
                    //Transform translate offset
                    float tX = currentScale * mMarginLeft + transX * (-1);
                    float tY = currentScale * mMarginTop + transY * (-1);
                    mScaleListener.onScale(currentScale, x, y, tX, tY, imageWidth, imageHeight);
                }
                // The ladder moves 1 to 2 at zoom 2 or more, 2 to 4 at 4 or more, and 4 to 6 at 6
                // or more, by one step per move event. A step is taken only if the thumb size
                // times the factor fits the view's maximum bitmap size; otherwise the method
                // returns with the level unchanged. Zooming out never lowers the level.
                int nextLevel = mLevel;
                if (nextLevel == 1 && currentScale >= 2.0F) {
                    if (mBookBasicInfo.getThumbWidth() * 2.0F <= imageView.getMaximumBitmapWidth() && mBookBasicInfo.getThumbHeight() * 2.0F <= imageView.getMaximumBitmapHeight()) {
                        nextLevel = 2;
                    } else {
                        // For example, with a 1000x1400 thumb and a 4096 limit, level 2 at zoom 4
                        // would need 5600 in height, so the level stays 2.
                        return;
                    }
                } else if (nextLevel == 2 && currentScale >= 4.0F) {
                    if (mBookBasicInfo.getThumbWidth() * 4.0F <= imageView.getMaximumBitmapWidth() && mBookBasicInfo.getThumbHeight() * 4.0F <= imageView.getMaximumBitmapHeight()) {
                        nextLevel = 4;
                    } else {
                        return;
                    }
                } else if (nextLevel == 4 && currentScale >= 6.0F) {
                    if (mBookBasicInfo.getThumbWidth() * 6.0F <= imageView.getMaximumBitmapWidth() && mBookBasicInfo.getThumbHeight() * 6.0F <= imageView.getMaximumBitmapHeight()) {
                        nextLevel = 6;
                    } else {
                        return;
                    }
                }

                if (nextLevel != mLevel) {
                    refreshOnePageToLevel(nextLevel);
                }
            }
        });
    }

    /**
     * This works like the single-page setup, but a width of 0 with weight 1 makes the view take
     * the row's full width, and upgrades restart the two-page load.
     */
    private void initTouchImageViewForTwoPages(final LinearLayout parent) {
        mTouchImageView = parent.findViewById(R.id.iv_page);
        if (mTouchImageView == null) {
            mTouchImageView = new TouchImageView(getContext());
            mTouchImageView.setId(R.id.iv_page);
            mTouchImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            mTouchImageView.setLayoutParams(layoutParams);
            parent.addView(mTouchImageView);
        }
        mTouchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTapListener.onTap();
            }
        });
        mTouchImageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove(float x, float y, float transX, float transY, float imageWidth, float imageHeight) {
                // Zoom and translation are reported exactly as in single-page mode.
                TouchImageView imageView = parent.findViewById(R.id.iv_page);
                float currentScale = imageView.getCurrentZoom();
                if (mScaleListener != null) {
                    //Transform translate offset
                    float tX = currentScale * mMarginLeft + transX * (-1);
                    float tY = currentScale * mMarginTop + transY * (-1);
                    mScaleListener.onScale(currentScale, x, y, tX, tY, imageWidth, imageHeight);
                }
                // Same upgrade ladder and size limits as in single-page mode.
                int nextLevel = mLevel;
                if (nextLevel == 1 && currentScale >= 2.0F) {
                    if (mBookBasicInfo.getThumbWidth() * 2.0F <= imageView.getMaximumBitmapWidth() && mBookBasicInfo.getThumbHeight() * 2.0F <= imageView.getMaximumBitmapHeight()) {
                        nextLevel = 2;
                    } else {
                        return;
                    }
                } else if (nextLevel == 2 && currentScale >= 4.0F) {
                    if (mBookBasicInfo.getThumbWidth() * 4.0F <= imageView.getMaximumBitmapWidth() && mBookBasicInfo.getThumbHeight() * 4.0F <= imageView.getMaximumBitmapHeight()) {
                        nextLevel = 4;
                    } else {
                        return;
                    }
                } else if (nextLevel == 4 && currentScale >= 6.0F) {
                    if (mBookBasicInfo.getThumbWidth() * 6.0F <= imageView.getMaximumBitmapWidth() && mBookBasicInfo.getThumbHeight() * 6.0F <= imageView.getMaximumBitmapHeight()) {
                        nextLevel = 6;
                    } else {
                        return;
                    }
                }

                if (nextLevel != mLevel) {
                    refreshTwoPagesToLevel(nextLevel);
                }
            }
        });
    }

    /**
     * With a cover, slot n pairs pages 2n and 2n+1; without one, it pairs 2n+1 and 2n+2. A half
     * with no page receives its partner's level, so the two levels count as matched and the spread
     * can combine with a placeholder half.
     */
    private Point loadBitmapForPagesOnLeftSide(int level) {
        int iLeftPosition = mFragmentPosition * 2;
        int iRightPosition = iLeftPosition + 1;
        if (!mBookBasicInfo.isBookCoverEnable()) {
            iLeftPosition = iRightPosition;
            iRightPosition++;
        }
        // With a cover, the slot-0 left page is 0, which is not loaded, so only page 1 is shown.
        if (mFragmentPosition == 0) {
            BitmapInfo rightBitmapInfo = loadBitmap(iRightPosition, level, false);
            if (rightBitmapInfo.mLevel == level)
                iRightPosition = -1;
            if (iLeftPosition > 0) {
                BitmapInfo leftBitmapInfo = loadBitmap(iLeftPosition, level, true);
                if (leftBitmapInfo.mLevel == level)
                    iLeftPosition = -1;
            } else {
                iLeftPosition = -1;
                if (rightBitmapInfo.mLevel > 0)
                    mBitmapPage.setLevel(true, rightBitmapInfo.mLevel);
            }
        } else if (mFragmentPosition == mTotalCount - 1) {
            BitmapInfo leftBitmapInfo = loadBitmap(iLeftPosition, level, true);
            if (leftBitmapInfo.mLevel == level)
                iLeftPosition = -1;
            if (iRightPosition <= mBookBasicInfo.getTotalPage()) {
                BitmapInfo rightBitmapInfo = loadBitmap(iRightPosition, level, false);
                if (rightBitmapInfo.mLevel == level)
                    iRightPosition = -1;
            } else {
                iRightPosition = -1;
                if (leftBitmapInfo.mLevel > 0)
                    mBitmapPage.setLevel(false, leftBitmapInfo.mLevel);
            }
        } else {
            BitmapInfo leftBitmapInfo = loadBitmap(iLeftPosition, level, true);
            if (leftBitmapInfo.mLevel == level)
                iLeftPosition = -1;
            BitmapInfo rightBitmapInfo = loadBitmap(iRightPosition, level, false);
            if (rightBitmapInfo.mLevel == level)
                iRightPosition = -1;
        }
        return new Point(iLeftPosition, iRightPosition);
    }

    /**
     * This returns the page numbers reported to the pending action, mirroring
     * loadBitmapForPagesOnLeftSide. The caller only removes both values, so their order in the
     * Point does not matter.
     */
    private Point getPageIndexesForLeftMode() {
        int iLeftPosition = -1, iRightPosition = -1;
        // Without a cover every pair shifts by one page, as in loadBitmapForPagesOnLeftSide.
        int shift = mBookBasicInfo.isBookCoverEnable() ? 0 : 1;
        // With a cover, the first spread shows only page 1.
        if (mFragmentPosition == 0) {
            iLeftPosition = mFragmentPosition + 1;
            if (shift == 1) iRightPosition = iLeftPosition + 1;
        } else if (mFragmentPosition == mTotalCount - 1) {
            // For example, with a cover, 5 slots and 9 pages, slot 4 gives pages 8 and 9; with 8
            // pages, 9 exceeds the total and becomes -1.
            iLeftPosition = mFragmentPosition * 2 + shift;
            iRightPosition = iLeftPosition + 1;
            if (iRightPosition > mBookBasicInfo.getTotalPage()) {
                iRightPosition = -1;
            }
            return new Point(iRightPosition, iLeftPosition);
        } else {
            iLeftPosition = mFragmentPosition * 2 + shift;
            iRightPosition = iLeftPosition + 1;
        }
        return new Point(iLeftPosition, iRightPosition);
    }

    /**
     * Slot 0 holds the highest pair and the last slot the lowest; the result lists the higher page
     * first.
     */
    private Point getPageIndexesForRightMode() {
        int iLeftPosition = -1;
        int iRightPosition = -1;
        // Without a cover every pair shifts by one page, as in loadBitmapForPagesOnRightSide.
        int shift = mBookBasicInfo.isBookCoverEnable() ? 0 : 1;
        if (mFragmentPosition == 0) {
            // For example, with a cover and 5 slots, slot 0 gives pages 8 and 9, slot 2 gives
            // pages 4 and 5, and the last slot shows only page 1.
            iLeftPosition = (mTotalCount - 1) * 2 + shift;
            iRightPosition = iLeftPosition + 1;
            if (iRightPosition > mBookBasicInfo.getTotalPage()) {
                iRightPosition = -1;
            }
        } else if (mFragmentPosition == mTotalCount - 1 && shift == 0) {
            iRightPosition = 1;
        } else {
            iLeftPosition = (mTotalCount - mFragmentPosition - 1) * 2 + shift;
            iRightPosition = iLeftPosition + 1;
        }
        return new Point(iRightPosition, iLeftPosition);
    }

    /**
     * This mirrors the left-to-right case, counting slots from the book's end. The lower-numbered
     * page goes into the right half and the higher one into the left half, and the result lists
     * the higher page first.
     */
    private Point loadBitmapForPagesOnRightSide(int level) {
        int iLeftPosition = (mTotalCount - mFragmentPosition - 1) * 2;
        int iRightPosition = iLeftPosition + 1;
        if (!mBookBasicInfo.isBookCoverEnable()) {
            iLeftPosition = iRightPosition;
            iRightPosition++;
        }
        if (mFragmentPosition == 0) {
            BitmapInfo leftBitmapInfo = loadBitmap(iLeftPosition, level, false);
            if (leftBitmapInfo.mLevel == level)
                iLeftPosition = -1;
            // On slot 0, a higher page beyond the total is dropped, and its empty left half takes
            // the right half's level.
            if (iRightPosition <= mBookBasicInfo.getTotalPage()) {
                BitmapInfo rightBitmapInfo = loadBitmap(iRightPosition, level, true);
                if (rightBitmapInfo.mLevel == level)
                    iRightPosition = -1;
            } else {
                iRightPosition = -1;
                if (leftBitmapInfo.mLevel > 0)
                    mBitmapPage.setLevel(true, leftBitmapInfo.mLevel);
            }
        } else if (mFragmentPosition == mTotalCount - 1) {
            BitmapInfo rightBitmapInfo = loadBitmap(iRightPosition, level, true);
            if (rightBitmapInfo.mLevel == level)
                iRightPosition = -1;
            // With a cover, the last slot's lower page is 0, so only page 1 is loaded and the
            // empty right half takes its level.
            if (iLeftPosition > 0) {
                BitmapInfo leftBitmapInfo = loadBitmap(iLeftPosition, level, false);
                if (leftBitmapInfo.mLevel == level)
                    iLeftPosition = -1;
            } else {
                iLeftPosition = -1;
                if (rightBitmapInfo.mLevel > 0)
                    mBitmapPage.setLevel(false, rightBitmapInfo.mLevel);
            }
        } else {
            BitmapInfo leftBitmapInfo = loadBitmap(iLeftPosition, level, false);
            if (leftBitmapInfo.mLevel == level)
                iLeftPosition = -1;
            BitmapInfo rightBitmapInfo = loadBitmap(iRightPosition, level, true);
            if (rightBitmapInfo.mLevel == level)
                iRightPosition = -1;
        }
        return new Point(iRightPosition, iLeftPosition);
    }

    /**
     * Until both halves have a level above 0, every request asks for level 1 so a rough spread
     * appears quickly; after that, the service chooses the target level. The service is called
     * only when the target exceeds the stored level, and its result is returned even when its
     * bitmap is null. Otherwise the stored bitmap and level are returned, and callers compare that
     * level with the wanted one to decide on downloads. For example, with the left half at 1 and
     * the right half at 0, the target is 1, which is not above 1, so the stored level 1 is
     * returned.
     */
    BitmapInfo loadBitmap(int position, int level, boolean isLeftBitmap) {
        if (mBitmapPage == null) {
            return new BitmapInfo(null, 0);
        }

        int calculateLevel;
        if (mBitmapPage.getLevel(isLeftBitmap) == 0 || mBitmapPage.getLevel(!isLeftBitmap) == 0) {
            calculateLevel = 1;
        } else {
            calculateLevel = ViewDBService.getTargetLevel(position, level);
        }
        Log.d("LongHT5", "[loadBitmap] targetLevel = " + calculateLevel);

        if (calculateLevel > mBitmapPage.getLevel(isLeftBitmap)) {
            BitmapInfo bitmapLoadedInfo = ViewDBService.getBitmap(position, calculateLevel);
            if (bitmapLoadedInfo.mBitmap != null) {
                Log.d("LongHT5", "[loadBitmap] position = " + position + " | level = " + bitmapLoadedInfo.mLevel);
                // set recycles the half's previous bitmap before storing this one and marks the
                // page as changed.
                mBitmapPage.set(isLeftBitmap, bitmapLoadedInfo.mBitmap, bitmapLoadedInfo.mLevel);
            }

            return bitmapLoadedInfo;
        } else {
            return new BitmapInfo(mBitmapPage.getBitmap(isLeftBitmap), mBitmapPage.getLevel(isLeftBitmap));
        }
    }

    /**
     * Off the main thread, the bitmap is posted to the UI thread and dropped once the fragment is
     * detached; on the main thread it is set directly, so imageView must be non-null there.
     */
    void fillBitmapToView(final TouchImageView imageView, final Bitmap bitmap) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            if (getActivity() != null && imageView != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * A finished download reloads using the mode stored in the request. If the service allows it,
     * nearby pages at the same level are requested 500 ms later on the main thread, always marked
     * as two-page mode.
     */
    private ViewDBServiceListener mDownloadCallback = new ViewDBServiceListener() {
        @Override
        public void onCompleted(final BookPageDownloadInfo pageDownloadInfo) {
            final int position = pageDownloadInfo.mPage;
            String path = pageDownloadInfo.mPagePath;
            if (pageDownloadInfo.mViewMode == 1) {
                loadImageForOnePage(mKeepOtherDownloads);
            } else {
                loadImageForTwoPages(mKeepOtherDownloads);
            }
            if (ViewDBService.getInstance().canDownloadNearestPage()) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BookPageDownloadInfo nearestDownloadInfo = new BookPageDownloadInfo();
                        nearestDownloadInfo.mPage = position;
                        nearestDownloadInfo.mLevel = pageDownloadInfo.mLevel;
                        nearestDownloadInfo.mViewMode = 2;
                        ViewDBService.getInstance().downloadNearestPageFrom(nearestDownloadInfo);
                    }
                }, 500);
            }
        }

        @Override
        public void onError(BookPageDownloadInfo pageDownloadInfo) {
            // A failed download clears the page image.
            mTouchImageView.setImageBitmap(null);
        }
    };

    /**
     * Every request carries the current mode and routes completion to mDownloadCallback; level-1
     * requests are flagged as nearest-page downloads.
     */
    private void downloadPage(int position, int level) {
        BookPageDownloadInfo pageDownloadInfo = new BookPageDownloadInfo();
        pageDownloadInfo.mPage = position;
        pageDownloadInfo.mLevel = level;
        pageDownloadInfo.mCallback = mDownloadCallback;
        pageDownloadInfo.mViewMode = mViewMode;
        if (level == 1) {
            pageDownloadInfo.mDownloadingNearestPage = true;
        } else {
            pageDownloadInfo.mDownloadingNearestPage = false;
        }
        ViewDBService.getInstance().downloadPage(pageDownloadInfo);
    }

    public void setTapListener(TapListener tapListener) {
        mTapListener = tapListener;
    }

    public void setOnScaleListener(OnScaleListener scaleListener) {
        mScaleListener = scaleListener;
    }

    /**
     * Both bitmaps must be non-null before the first set, because set recycles the old one;
     * updateBookInfo ensures this with placeholders. A level of 0 marks a half as empty.
     */
    class BitmapPage {
        int mLevelLeft = 0;
        int mLevelRight = 0;
        Bitmap mBitmapLeft;
        Bitmap mBitmapRight;
        boolean mIsChanged = false;

        boolean isChanged() {
            return mIsChanged;
        }

        void clearChangedStatus() {
            mIsChanged = false;
        }

        int getLevel(boolean isLeftBitmap) {
            if (isLeftBitmap) {
                return mLevelLeft;
            } else {
                return mLevelRight;
            }
        }

        /**
         * This changes only the level, leaving the bitmap and the changed flag alone; the loaders
         * use it to mark a missing half as matching its partner.
         */
        void setLevel(boolean isLeftBitmap, int level) {
            if (isLeftBitmap) {
                mLevelLeft = level;
            } else {
                mLevelRight = level;
            }
        }

        void set(boolean isLeftBitmap, Bitmap bitmap, int level) {
            if (isLeftBitmap) {
                mBitmapLeft.recycle();
                mLevelLeft = level;
                mBitmapLeft = bitmap;
            } else {
                mBitmapRight.recycle();
                mLevelRight = level;
                mBitmapRight = bitmap;
            }
            mIsChanged = true;
        }

        Bitmap getBitmap(boolean isLeftBitmap) {
            if (isLeftBitmap) {
                return mBitmapLeft;
            } else {
                return mBitmapRight;
            }
        }

        /**
         * The list holds the left bitmap, then the right one, skipping nulls; placeholders are
         * included, so combineBitmaps always sees both halves once they are set.
         */
        List<Bitmap> list() {
            List<Bitmap> bitmaps = new ArrayList<>();
            if (mBitmapLeft != null) {
                bitmaps.add(mBitmapLeft);
            }
            if (mBitmapRight != null) {
                bitmaps.add(mBitmapRight);
            }
            return bitmaps;
        }
    }

    /**
     * On every move, this receives the current zoom, the move point, the margin-adjusted
     * translation and the image size.
     */
    public interface OnScaleListener {
        void onScale(float scale, float x, float y, float tX, float tY, float width, float height);
    }
}
