package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.ClippingModel;
import com.belrilor.dbviewer.sdk.presenter.ClippingListPresenter;
import com.belrilor.dbviewer.sdk.task.BaseTaskCallback;
import com.belrilor.dbviewer.sdk.task.ClippingTask;
import com.belrilor.dbviewer.sdk.ui.fragment.ViewPagerOneFragment;
import com.belrilor.dbviewer.sdk.ui.listener.CurlPageProviderCallback;
import com.belrilor.dbviewer.sdk.ui.listener.CurlViewActionInfo;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlRenderer;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.DrawView;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This is the book viewer activity, which works in curl or swipe mode and supports zoom, pan and
 * page clipping.
 */
public class ViewDBActivity extends BaseActivity implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener,
        ViewPager.OnPageChangeListener, TapListener, TouchImageViewListener {

    // ▽-------------------------------共通メンバー--------------------------------▽
    private FrameLayout mFlAll;
    private CurlView mCurlView;
    private CurlPageProvider mCurlViewPageProvider;
    private DrawView mDrawView;
    private ExtendedViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private ViewModeType mViewModeType;

    private BookBasicModel mBookBasicInfo;
    private int mCurrentPage;                                       // 表示中のページ
    private FrameLayoutContent mFrameLayoutContent;

    private Bitmap mBitmap;
    private int mPageWidth;
    private int mPageHeight;
    private int mPageScreenWidth;
    private int mPageScreenHeight;
    private int mPageWidthWk;
    private int mPageHeightWk;
    private float mMarginTop;
    private float mMarginLeft;
    private float mScaleFactor = 1.0f;
    private float mNewWidth = 0;
    private float mNewHeight = 0;
    private float mDistanceMoveX = 0;
    private float mDistanceMoveY = 0;
    private long mLastClickTime = 0;
    private boolean mIsDisplayingClipping;
    private boolean mShowClippingArea;
    private Activity mActivity;
    int mLevel = 1;

    // ▲-------------------------------共通メンバー--------------------------------▲

    // ▽-------------------------クリッピング用のメンバー------------------------▽
    private ClippingListPresenter mClippingListPresenter;
    // ▲-------------------------クリッピング用のメンバー------------------------▲

    private void createClippingArea() {
        mIsDisplayingClipping = true;
        final FrameLayout layoutParent = new FrameLayout(mActivity);
        layoutParent.setBackgroundColor(Color.TRANSPARENT);
        layoutParent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This is the zoomed page size capped to the screen. For example, a width of 500 at scale
        // 2 on an 800 screen gives 800.
        int clippingWidth = (int) (mPageWidthWk * mScaleFactor) > mPageScreenWidth ? mPageScreenWidth : (int) (mPageWidthWk * mScaleFactor);
        int clippingHeight = (int) (mPageHeightWk * mScaleFactor) > mPageScreenHeight ? mPageScreenHeight : (int) (mPageHeightWk * mScaleFactor);
        float clippingAreaWidth = 0;
        float clippingAreaHeight = 0;
        float clippingAreaMarginLeft = 0;
        float clippingAreaMarginTop = 0;
        // The horizontal pan is converted back into unscaled page units.
        float offsetMoveX = mDistanceMoveX / mScaleFactor;
        // A two-page spread can span two screen widths. One-page mode narrows this to one width
        // below.
        float maxClipingAreaWidth = mPageScreenWidth * 2;
        float maxClipingAreaHeight = mPageScreenHeight;
        if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.OnePage.ordinal()) {
            maxClipingAreaWidth = mPageScreenWidth;
            // The left margin is computed first because the width test uses it. The widths here
            // are in unscaled page units and are multiplied by mScaleFactor further down.
            clippingAreaMarginLeft = mMarginLeft * mScaleFactor - mDistanceMoveX;
            clippingAreaWidth = (mPageWidthWk * mScaleFactor + clippingAreaMarginLeft) > maxClipingAreaWidth ? (maxClipingAreaWidth - clippingAreaMarginLeft) / mScaleFactor : mPageWidthWk;
            // When the zoomed page is taller than the screen, the area starts at the top edge.
            clippingAreaMarginTop = mPageHeightWk * mScaleFactor > mPageScreenHeight ? 0 : mMarginTop * mScaleFactor - mDistanceMoveY;
            clippingAreaHeight = mPageHeightWk * mScaleFactor + clippingAreaMarginTop > maxClipingAreaHeight ? (maxClipingAreaHeight / mScaleFactor) : mPageHeightWk;
        } else {
            switch (getPagePosition()) {
                case 1: {
                    // Left page only: this is what remains of one screen width after the pan. It
                    // never exceeds the width minus the left margin.
                    clippingAreaWidth = mPageScreenWidth - offsetMoveX;
                    if (offsetMoveX < mMarginLeft) {
                        clippingAreaWidth = mPageScreenWidth - mMarginLeft;
                    }
                    clippingAreaMarginLeft = mMarginLeft * mScaleFactor - mDistanceMoveX;
                    break;
                }
                case 2: {
                    // The right page starts one scaled screen width in, shifted by the pan.
                    clippingAreaMarginLeft = mPageScreenWidth * mScaleFactor - mDistanceMoveX;
                    clippingAreaWidth = (mPageWidthWk * mScaleFactor + clippingAreaMarginLeft) > maxClipingAreaWidth ? (maxClipingAreaWidth - clippingAreaMarginLeft) / mScaleFactor : mPageWidthWk;
                    break;
                }
                default: {
                    // Both pages: twice the page width inside the margins, capped at the spread
                    // maximum.
                    clippingAreaWidth = (mPageScreenWidth - mMarginLeft) * 2;
                    clippingAreaWidth = clippingAreaWidth > maxClipingAreaWidth ? maxClipingAreaWidth : clippingAreaWidth;
                    clippingAreaMarginLeft = mMarginLeft * mScaleFactor - mDistanceMoveX;
                    break;
                }
            }
            clippingAreaMarginTop = mPageHeightWk * mScaleFactor > mPageScreenHeight ? 0 : mMarginTop * mScaleFactor - mDistanceMoveY;
            clippingAreaHeight = mPageHeightWk * mScaleFactor + clippingAreaMarginTop > maxClipingAreaHeight ? (maxClipingAreaHeight / mScaleFactor) : mPageHeightWk;
        }
        // This converts page units to screen pixels and caps the result at the maximum area.
        clippingAreaWidth = clippingAreaWidth * mScaleFactor > maxClipingAreaWidth ? maxClipingAreaWidth : clippingAreaWidth * mScaleFactor;
        clippingAreaHeight = clippingAreaHeight * mScaleFactor > maxClipingAreaHeight ? maxClipingAreaHeight : clippingAreaHeight * mScaleFactor;
        // Panning past the left edge would give a negative margin, so the area is pinned to the
        // screen edge instead.
        clippingAreaMarginLeft = clippingAreaMarginLeft < 0 ? 0 : clippingAreaMarginLeft;
        if (!isLandscape() || isOnePageMode()) {
            mShowClippingArea = true;
        } else {
            // the clipping area is only shown when it is at least 50px wide
            mShowClippingArea = (int) clippingAreaWidth >= 50;
        }

        mDrawView = new DrawView(mActivity, mCurrentPage, mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal(), clippingWidth, clippingHeight, mBookBasicInfo.getTotalPage(), mBookBasicInfo.getTwoPage(), mShowClippingArea, clippingAreaWidth, mPageScreenWidth, mPageScreenHeight, clippingAreaMarginLeft, clippingAreaMarginTop, clippingAreaHeight);
        mDrawView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDrawView.setBackgroundColor(Color.TRANSPARENT);
        layoutParent.addView(mDrawView);
        LinearLayout clippingLinearlayout = new LinearLayout(mActivity);
        clippingLinearlayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        Button cancelClipping = new Button(mActivity);
        cancelClipping.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                17.0f));
        cancelClipping.setText(R.string.view_db_button_cancel_clipping);
        cancelClipping.getBackground().setAlpha(0);
        cancelClipping.setTextColor(ActivityCompat.getColor(mActivity, R.color.viewdb_clipping_button_text_color));
        Button okClipping = new Button(mActivity);
        okClipping.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                17.0f));
        okClipping.setText(R.string.view_db_button_ok_clipping);
        okClipping.getBackground().setAlpha(0);
        okClipping.setTextColor(ActivityCompat.getColor(mActivity, R.color.viewdb_clipping_button_text_color));
        clippingLinearlayout.addView(cancelClipping);
        clippingLinearlayout.addView(okClipping);
        layoutParent.addView(clippingLinearlayout);
        mFrameLayoutContent.addView(layoutParent);
        // The new overlay is laid out at scale 1, so the current zoom and pan are applied again.
        if (mScaleFactor != 1.0f) {
            scaleEmbededViewForViewPagerMode(mScaleFactor, mNewWidth, mNewHeight, mDistanceMoveX, mDistanceMoveY);
        }
        // sự kiện cắt ảnh
        mDrawView.setOnActionListener(new DrawView.OnActionListener() {
            @Override
            public void onTouchOutSideClipping() {
                cancelClipping(layoutParent);
            }
        });
        okClipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A hidden clipping area cannot be confirmed.
                if (!mShowClippingArea)
                    return;
                // Taps within 1000 ms of the last accepted tap are ignored, so only one dialog
                // opens.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                CommonUtils.showConfirmDialog(mActivity, null, getResources().getString(R.string.view_db_clipping_question), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Rect clippingRect = mDrawView.getClippingRect();
                        final int[] location = new int[2];
                        mDrawView.getLocationInWindow(location);
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // Window height minus the content height. Subtracting it turns window
                        // coordinates into coordinates relative to mFlAll.
                        int heightClippingOutSide = displayMetrics.heightPixels - mFlAll.getMeasuredHeight();
                        if (isLandscape()) {
                            if (mViewModeType == ViewModeType.Swipe) {
                                location[0] = displayMetrics.widthPixels - mFlAll.getMeasuredWidth();
                                location[1] = location[1] - (displayMetrics.heightPixels - mFlAll.getMeasuredHeight());
                            } else {
                                location[1] = location[1] - heightClippingOutSide;
                                int height = clippingRect.bottom - clippingRect.top;
                                // Here y is flipped so it counts from the bottom of mFlAll to the
                                // top of the rect. For example, a container of 1000, a rect 300
                                // high and a y of 200 give 1000 - 300 - 200 = 500.
                                location[1] = mFlAll.getMeasuredHeight() - height - location[1];
                            }
                        } else {
                            location[1] = location[1] - heightClippingOutSide;
                        }
                        captureScreen(mDrawView.getWidth(), mDrawView.getHeight(), clippingRect, location);
                    }
                }, null);
            }
        });
        cancelClipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClipping(layoutParent);
            }
        });
    }

    /**
     * 今表示しているのは右ページか左ページか
     *
     * @return 1: 左　2:右　3:両方
     */
    private int getPagePosition() {
        // With a right-opening book and a cover, index 0 is shown alone on the left half and index
        // getTotalPage() alone on the right half. A left-opening book mirrors this. Without a
        // cover, only the last index (getTotalPage() - 1) is a single page. Every other index is a
        // full two-page spread.
        if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
            if (mBookBasicInfo.isBookCoverEnable()) {
                if (mCurrentPage == 0)
                    return 1;
                else if (mCurrentPage == mBookBasicInfo.getTotalPage())
                    return 2;
            } else {
                if (mCurrentPage == mBookBasicInfo.getTotalPage() - 1)
                    return 2;
            }
        } else {
            if (mBookBasicInfo.isBookCoverEnable()) {
                if (mCurrentPage == mBookBasicInfo.getTotalPage())
                    return 1;
                else if (mCurrentPage == 0)
                    return 2;
            } else {
                if (mCurrentPage == mBookBasicInfo.getTotalPage() - 1)
                    return 1;
            }
        }
        return 3;
    }

    /**
     * Cancelling resets the clipping flags, which makes pending load callbacks in clipPage return
     * without saving.
     */
    private void cancelClipping(FrameLayout layoutParent) {
        mShowClippingArea = false;
        mIsDisplayingClipping = false;
        mFrameLayoutContent.removeView(layoutParent);
        showMenu();
        // tối ưu lại viewmode that
        updateEmbedUI(mPageWidth, mPageHeight, calculateRatio(mPageScreenWidth, mPageScreenHeight));
        if (mScaleFactor != 1.0f) {
            scaleEmbededViewForViewPagerMode(mScaleFactor, mNewWidth, mNewHeight, mDistanceMoveX, mDistanceMoveY);
        }
    }

    /**
     * This picks which book pages the cut area covers. It makes sure they are loaded at level 4,
     * then clips.
     */
    private void captureScreen(int width, int height, final Rect cutArea, final int[] position) {
        showLoadingBar();
        int left = getLeftBookPageIndex();
        int right = getRightBookPageIndex();
        // vẫn ở view 1 page hay chỉ clipping ở 1 page
        if (!isOnePageMode()) {
            // In two-page mode, a cut area lying wholly on one half clips a single page, and right
            // = -1 marks "no second page". If cutArea.left equals halfWidth exactly, the left page
            // index is kept.
            int halfWidth = width / 2;
            if (cutArea.left >= halfWidth || cutArea.right <= halfWidth) {
                if (cutArea.left > halfWidth) {
                    left = right;
                }
                right = -1;
            }
        } else {
            right = -1;
        }

        // Below level 4, pages are refreshed to level 4 first, and clipPage runs from the load
        // callback. At level 4 or above, it clips straight away.
        if (mLevel < 4) {
            final List<Integer> pages = new ArrayList<>();
            // Only indexes above 0 are requested, so -1 and index 0 never reach the loader.
            if (left > 0) {
                Log.d("DebugTag", "add 1 = " + left);
                pages.add(left);
            }
            if (right > 0) {
                Log.d("DebugTag", "add 2 = " + right);
                pages.add(right);
            }
            if (mViewModeType == ViewModeType.Curl) {
                if (pages.size() > 0) {
                    final int page = left;
                    final CurlViewActionInfo curlViewActionInfo = new CurlViewActionInfo();
                    curlViewActionInfo.mPages = pages;
                    curlViewActionInfo.mCallback = new CurlPageProviderCallback() {
                        @Override
                        public void downloadNeededPagesCompleted() {
                            clipPage(page, cutArea, position);
                        }
                    };
                    mCurlViewPageProvider.mLoadedBitmapAction = curlViewActionInfo;
                }
                // This refresh runs even when pages is empty. In that case no callback is set, so
                // no clipping follows.
                mCurlViewPageProvider.refreshPageToLevel(4);
            } else {
                int position1 = mViewPager.getCurrentItem();
                ViewPagerOneFragment oneFragment = mViewPagerAdapter.getCachedItem(position1);
                if (pages.size() > 0 && oneFragment != null) {
                    final int page = left;
                    final CurlViewActionInfo curlViewActionInfo = new CurlViewActionInfo();
                    curlViewActionInfo.mPages = pages;
                    curlViewActionInfo.mCallback = new CurlPageProviderCallback() {
                        @Override
                        public void downloadNeededPagesCompleted() {
                            clipPage(page, cutArea, position);
                        }
                    };
                    oneFragment.mLoadedBitmapAction = curlViewActionInfo;
                    oneFragment.refreshPageToLevel(4);
                }

            }
        }else {
            clipPage(left,cutArea,position);
        }
    }

    void clipPage(final int page, final Rect cutArea, final int[] position) {
        // The load callback can arrive after the user cancelled. Without this check, a cancelled
        // clip would still be saved.
        if (!mIsDisplayingClipping) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay is hidden so that its frame and buttons are not part of the capture.
                // It is shown again once the capture completes or fails.
                mDrawView.setVisibility(View.GONE);
            }
        });
        if (mViewModeType == ViewModeType.Curl) {
            mCurlView.setCaptureListener(new CurlRenderer.CaptureListener() {
                @Override
                public void onCapture(Bitmap bitmap) {
                    processCapturedScreen(bitmap, page);
                    hideLoadingBar();
                    // Visibility changes go through runOnUiThread, so they apply on the UI thread
                    // whichever thread calls onCapture.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDrawView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public Rect getCutArea() {
                    return cutArea;
                }

                @Override
                public int[] getLocation() {
                    return position;
                }
            });

            mCurlView.requestRender();
        } else {
            // Swipe mode crops the drawing cache of the whole container. Curl mode instead reads
            // the rendered frame through the renderer's capture listener.
            mFlAll.setDrawingCacheEnabled(true);
            mBitmap = mFlAll.getDrawingCache();
            new ClippingTask(cutArea, position, mBitmap, new BaseTaskCallback<ClippingTask>() {
                @Override
                public void onComplete(ClippingTask task) {
                    Bitmap result = task.getResult();
                    processCapturedScreen(result, page);
                    hideLoadingBar();
                    mDrawView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(ClippingTask task) {
                    hideLoadingBar();
                    mDrawView.setVisibility(View.VISIBLE);
                }
            }).execute();
        }
    }

    /**
     * The image is saved first, and its path and creation time are then stored as a clipping for
     * this book.
     */
    private void processCapturedScreen(Bitmap bitmap, int page) {
        Date date = Calendar.getInstance().getTime();
        String filePath = saveClipping(bitmap, date);
        String strCreatedDate = DateFormat.getDateTimeInstance().format(date);
        ClippingModel clipping = new ClippingModel(mBookBasicInfo.getUniId(), "", page, filePath, strCreatedDate);
        mClippingListPresenter.insert(clipping);
    }

    private String saveClipping(Bitmap bitmap, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The fields are joined without padding, and Calendar.MONTH is zero-based.
        File file = new File(createFolder(), String.format("%d%d%d%d%d%d%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND)) + ".png");
        String filePath = file.getPath();
        // A file with the same name is deleted first, so it gets replaced.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return filePath;
    }

    private File createFolder() {
        // The folder sits in the app-specific external files directory. mkdir creates only this
        // one level.
        File dir = new File(getExternalFilesDir(null), "Clipping");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    private Bitmap cutBitmap(Bitmap inputBmp, int left, int top, int right, int bottom, int scrollX, int scrollY, Bitmap.Config config) {
        if (inputBmp == null || inputBmp.isRecycled()) {
            Log.d("DebugLog", "cutBitmap = null");
            return null;
        }
        // right must be greater than left and bottom greater than top, or createBitmap throws.
        Bitmap outBmp = Bitmap.createBitmap(right - left, bottom - top, config);
        Canvas canvas = new Canvas(outBmp);
        // The source is shifted so that point (left + scrollX, top + scrollY) lands at the origin.
        // For example, left 100 with scrollX 20 copies from x = 120. Anything outside the output
        // size is dropped.
        canvas.drawBitmap(inputBmp, -(left + scrollX), -(top + scrollY), null);
        return outBmp;
    }

    public enum ViewModeType {Swipe, Curl}
}
