package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookHideModel;
import com.belrilor.dbviewer.sdk.model.ConfigurationObjectWrapper;
import com.belrilor.dbviewer.sdk.model.MemoModel;
import com.belrilor.dbviewer.sdk.presenter.MemoPresenter;
import com.belrilor.dbviewer.sdk.ui.fragment.DialogPrintFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.ViewPagerOneFragment;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.DrawBook;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.utils.DiskDataLruCache;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a book either as swipeable pages or as a page curl; the footer buttons are gated by the
 * book's flags and its per-page hide list.
 */
public class ViewDBActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener, TapListener, TouchImageViewListener {

    private List<BookHideModel> mBookHide;
    private ImageView mIvSearch, mIvSticky, mIvClipping, mIvPrint;

    private Activity mActivity;

    DialogPrintFragment mDialogPrintFragment;
    DiskDataLruCache mDiskCache;

    private BookBasicModel mBookBasicInfo;
    private String mBookPath;
    private CurlView mCurlView;
    private DrawBook mDrawBook;
    private FrameLayoutContent mFrameLayoutContent;
    private float mMarginLeft;
    private float mMarginTop;
    private View mMemo;
    private List<MemoModel> mMemoList;
    private MemoPresenter mMemoPresenter;
    private int mPageScreenHeight;
    private int mPageScreenWidth;
    private OnlySeekableSeekBar mSbControlPage;
    private ViewModeType mViewModeType;
    private ExtendedViewPager mViewPager;
    private ConfigurationObjectWrapper savedObject;

    private boolean getSearchStatus() {
        return mBookBasicInfo.getmTxtsearch() == 1;
    }

    private boolean getStickyStatus() {
        return mBookBasicInfo.getmLabel() == 1;
    }

    /**
     * Clipping needs the book-wide crop flag set, and every hide entry for the visible page(s)
     * must also allow it. E.g. in two-page mode showing 3 and 4, an entry for page 4 with crop 0
     * disables the button.
     */
    private boolean getClippingStatus() {
        boolean enableBasicInfo = mBookBasicInfo.getmCrop() == 1;
        if (mBookHide != null) {
            // Seek bar progress is zero-based; page numbers start at 1.
            int currentPage = mSbControlPage.getProgress() + 1;
            int totalPage = mBookBasicInfo.getTotalPage();
            boolean isCover = mBookBasicInfo.isBookCoverEnable();
            int mViewMode;
            if (mViewModeType == ViewModeType.Swipe)
                mViewMode = mViewPager.getViewMode();
            else
                mViewMode = mCurlView.getViewMode();

            for (int i = 0; i < mBookHide.size(); i++) {
                BookHideModel hideModel = mBookHide.get(i);
                if (hideModel.getmPage_no() == currentPage) {
                    Log.d("LongHT2", "getClippingStatus: page " + currentPage + " " + (hideModel.getmCrop() == 1));
                    // &= means any one matching entry with crop != 1 disables clipping, so
                    // duplicate entries for a page must all allow it.
                    enableBasicInfo &= (hideModel.getmCrop() == 1);
                } else if (hideModel.getmPage_no() == currentPage + 1) {
                    // the facing page only counts when two pages are shown side by side
                    if ((isCover && currentPage == 1) || currentPage + 1 > totalPage || mViewMode == 1) {

                    } else {
                        Log.d("LongHT2", "getClippingStatus: page " + (currentPage + 1) + " " + (hideModel.getmCrop() == 1));
                        enableBasicInfo &= (hideModel.getmCrop() == 1);
                    }
                }
            }
        }
        Log.d("LongHT2", "getClippingStatus: " + enableBasicInfo);
        return enableBasicInfo;
    }


    /**
     * Same page rules as getClippingStatus, applied to the print flag.
     */
    private boolean getPrintStatus() {
        boolean enableBasicInfo = mBookBasicInfo.getmPrint() == 1;
        if (mBookHide != null) {
            int currentPage = mSbControlPage.getProgress() + 1;
            int totalPage = mBookBasicInfo.getTotalPage();
            boolean enableCover = mBookBasicInfo.isBookCoverEnable();
            int mViewMode;
            if (mViewModeType == ViewModeType.Swipe)
                mViewMode = mViewPager.getViewMode();
            else
                mViewMode = mCurlView.getViewMode();


            for (int i = 0; i < mBookHide.size(); i++) {
                BookHideModel hideModel = mBookHide.get(i);
                if (hideModel.getmPage_no() == currentPage) {
                    Log.d("LongHT2", "getPrintStatus: page " + currentPage + " " + (hideModel.getmPrint() == 1));
                    enableBasicInfo &= (hideModel.getmPrint() == 1);
                } else if (hideModel.getmPage_no() == currentPage + 1) {
                    // the facing page only counts when two pages are shown side by side
                    if ((enableCover && currentPage == 1) || currentPage + 1 > totalPage || mViewMode == 1) {

                    } else {
                        Log.d("LongHT2", "getPrintStatus: page " + (currentPage + 1) + " " + (hideModel.getmPrint() == 1));
                        enableBasicInfo &= (hideModel.getmPrint() == 1);
                    }
                }
            }
        }
        Log.d("LongHT2", "getPrintStatus: " + enableBasicInfo);
        return enableBasicInfo;
    }

    private void updateFooterButtons() {
        final boolean isEnableSearch = getSearchStatus();
        if (!isEnableSearch) {
            // Alpha 0.2 marks the button as unavailable.
            mIvSearch.setAlpha(0.2f);
        } else {
            mIvSearch.setAlpha(1f);
        }

        // Alpha changes at once, while the enabled state changes only when this posted runnable
        // runs on the view's queue.
        mIvSearch.post(new Runnable() {
            @Override
            public void run() {
                mIvSearch.setEnabled(isEnableSearch);
            }
        });

        final boolean isEnableSticky = getStickyStatus();
        if (!isEnableSticky) {
            mIvSticky.setAlpha(0.2f);
        } else {
            mIvSticky.setAlpha(1f);
        }

        mIvSticky.post(new Runnable() {
            @Override
            public void run() {
                mIvSticky.setEnabled(isEnableSticky);
            }
        });


        final boolean isEnableClipping = getClippingStatus();
        if (!isEnableClipping) {
            mIvClipping.setAlpha(0.2f);
        } else {
            mIvClipping.setAlpha(1f);
        }

        mIvClipping.post(new Runnable() {
            @Override
            public void run() {
                mIvClipping.setEnabled(isEnableClipping);
            }
        });

        final boolean isEnablePrint = getPrintStatus();
        if (!isEnablePrint) {
            mIvPrint.setAlpha(0.2f);
            // An open print dialog is closed as soon as the visible page disallows printing.
            if (mDialogPrintFragment != null) {
                mDialogPrintFragment.dismiss();
            }
        } else {
            mIvPrint.setAlpha(1f);

        }

        mIvPrint.post(new Runnable() {
            @Override
            public void run() {
                mIvPrint.setEnabled(isEnablePrint);
            }
        });

    }

    private class MemoListener implements DrawBook.MemoBridge, SeekBar.OnSeekBarChangeListener {

        /**
         * Starting value handed to setPaintAlpha until the blur seek bar moves.
         */
        private int mProgressBlur = 127;
        private int mProgressBold;
        private boolean mIsResetData = true;

        public MemoListener() {
        }

        public int getBlurValue() {
            return mProgressBlur;
        }

        /**
         * Writes the bitmap to MemoImage/<uniId>/<page>.png under the app's external files dir,
         * replacing any old file. A null or recycled bitmap returns before anything, including
         * recycling.
         */
        private void save(final Bitmap bitmap, MemoModel model, boolean isRecycle) {
            System.currentTimeMillis();
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }

            if (model != null) {

                final File file = new File(getExternalFilesDir(null), String.format("MemoImage/%s/%d.png", mBookBasicInfo.getUniId(), model.getPageNumber()));
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Log.e("LongHT2", "Memo Saved Error ", e);
                }

                model.setFilePath(file.getPath());
                mMemoPresenter.updateMemoPath(model);

            }
            // Recycling happens even when model is null and nothing was written.
            if (isRecycle) {
                bitmap.recycle();
            }
        }

        /**
         * Returns the existing memo for the page, or creates one only for pages 1..totalPage. Out
         * of range (e.g. currentPage + 1 past the last page) gives null, and save then writes
         * nothing.
         */
        private MemoModel getModel(int page) {
            for (MemoModel model : mMemoList) {
                if (model.getPageNumber() == page) {
                    return model;
                }
            }
            if (page > 0 && page <= mBookBasicInfo.getTotalPage()) {
                return saveMemoToDb(page);
            }
            return null;
        }

        @Override
        public void saveImageMemo(final Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            int currentPage = mSbControlPage.getProgress() + 1;
            boolean isCover = mBookBasicInfo.isBookCoverEnable();
            int mViewMode;
            if (mViewModeType == ViewModeType.Swipe)
                mViewMode = mViewPager.getViewMode();
            else
                mViewMode = mCurlView.getViewMode();

            // Saves the whole bitmap to one page when a single page is shown: one-page view mode,
            // the cover as page 1, a one-page book, or a last page standing alone (odd with a
            // cover, even without one).
            if (mViewMode == 1 || (isCover && currentPage == 1) || mBookBasicInfo.getTotalPage() == 1 || (isCover && currentPage == mBookBasicInfo.getTotalPage() && currentPage % 2 != 0) || (!isCover && currentPage == mBookBasicInfo.getTotalPage() && currentPage % 2 == 0)) {
                save(bitmap, getModel(currentPage), false);
            } else {
                // A spread is split at width / 2, e.g. 2000 px wide gives 0–1000 and 1000–2000.
                // For left-opening books the left half is currentPage and the right half
                // currentPage + 1; otherwise the halves swap.
                if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                    // The cut copies are recycled after saving, but the incoming bitmap is not.
                    save(cutBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight(), 0, 0, Bitmap.Config.ARGB_8888), getModel(currentPage), true);
                    save(cutBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth(), bitmap.getHeight(), 0, 0, Bitmap.Config.ARGB_8888), getModel(currentPage + 1), true);
                } else {
                    save(cutBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight(), 0, 0, Bitmap.Config.ARGB_8888), getModel(currentPage + 1), true);
                    save(cutBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth(), bitmap.getHeight(), 0, 0, Bitmap.Config.ARGB_8888), getModel(currentPage), true);
                }
            }
        }


        /**
         * True only on the first call; every later call returns false.
         */
        @Override
        public boolean isResetData() {
            if (mIsResetData) {
                mIsResetData = false;
                return true;
            }
            return false;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d("DEBUG", "MEMO onProgressChanged " + progress);
            if (mDrawBook != null) {
                if (seekBar.getId() == R.id.skb_bold) {
                    // progress indexes MEMO_BOLD_VALUES, so the seek bar's max must stay below the
                    // array length.
                    mProgressBold = DrawBook.MEMO_BOLD_VALUES[progress];
                    mDrawBook.setStrokeWidth(mProgressBold);
                } else if (seekBar.getId() == R.id.skb_blur) {

                    mProgressBlur = DrawBook.MEMO_BLUR_VALUES[progress];
                    // Stores the seek bar index, not the looked-up blur value.
                    if (savedObject != null)
                        savedObject.setMemoBlur(progress);

                    mDrawBook.setPaintAlpha(mProgressBlur);
                }
                updateDemo();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }


    /**
     * Landscape (w > h) switches to two-page mode with each page half the width, e.g. 1920x1080
     * gives 960 per page. A square or portrait size uses one page.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            if (w > h) {
                mCurlView.setViewMode(2);
                mPageScreenWidth = w / 2;
            } else {
                mCurlView.setViewMode(1);
                mPageScreenWidth = w;
            }


            // These sizes feed the ratio passed to each pager fragment.
            mPageScreenHeight = h;

        }
    }

    private float mScaleFactor = 1f;
    private float mNewWidth = 0;
    private float mNewHeight = 0;
    private float mDistanceMoveX = 0;
    private float mDistanceMoveY = 0;

    public enum ViewModeType {
        Swipe, Curl
    }

    /**
     * Keeps every live fragment keyed by its position so zoom, touch and reload events can be sent
     * to neighbouring pages.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        HashMap<Integer, ViewPagerOneFragment> mHmViewPagerOneFragment = new HashMap<Integer, ViewPagerOneFragment>();
        int mPosition = 0;
        float mFocusX;
        float mFocusY;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Records index as current and reloads every other cached page, not that one.
         */
        public void onReloadImageEvent(int index) {
            mPosition = index;
            for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                if (entry.getKey() != index) {
                    entry.getValue().onReloadImageEvent();
                }
            }
        }

        public void onReloadEmbededEvent() {
            for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                if (entry.getKey() == mPosition) {
                    entry.getValue().onReloadEmbededEvent();
                    return;
                }
            }
        }

        public void onDoubleTapTouchImageView(MotionEvent e, int position) {
            synchronized (mHmViewPagerOneFragment) {
                // Double taps are ignored while the memo view is showing.
                if (mMemo.getVisibility() == View.GONE) {
                    for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                        if (entry.getKey() == position)
                            entry.getValue().onDoubleTap(e);
                    }
                }
            }
        }

        public void onZoomToDefault() {
            synchronized (mHmViewPagerOneFragment) {
                for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                    // Resets every cached page to scale 1, centred on (0.5, 0.5).
                    entry.getValue().setScaleImmediately(1.0f, 0.5f, 0.5f);
                }
            }
        }

        public void onTouchImageEvent(MotionEvent e, int position) {
            synchronized (mHmViewPagerOneFragment) {
                if (mMemo.getVisibility() == View.GONE) {
                    for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                        if (entry.getKey() == position)
                            entry.getValue().onTouchImageEvent(e, ViewDBActivity.this);
                    }
                    // Copies the new scale and focus to the other cached pages so they match when
                    // the user pages over.
                    for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                        if (entry.getKey() != position)
                            entry.getValue().setScale(mScaleFactor, mFocusX, mFocusY);

                    }
                }
            }
        }

        public void disableScale(boolean flag) {
            for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                entry.getValue().disableScale(flag);
            }
        }

        public ViewPagerOneFragment getCachedItem(int index) {
            return mHmViewPagerOneFragment.get(index);
        }

        @Override
        public Fragment getItem(int i) {
            ViewPagerOneFragment f;
            f = mHmViewPagerOneFragment.get(i);
            Log.d("Kien", "Load fragment at index: " + i);
            if (f == null) {
                f = new ViewPagerOneFragment();
                f.setTapListener(new TapListener() {
                    @Override
                    public void onTap() {
                        ((ViewDBActivity) mActivity).onTap();
                    }
                });
                f.setOnScaleListener(new ViewPagerOneFragment.OnScaleListener() {
                    @Override
                    public void onScale(float scaleFactor, float newWidth, float newHeight, float distanceMoveX, float distanceMoveY, float mFocusX, float mFocusY) {
                        mScaleFactor = scaleFactor;
                        mNewWidth = newWidth;
                        mNewHeight = newHeight;
                        mDistanceMoveX = distanceMoveX;
                        mDistanceMoveY = distanceMoveY;
                        ViewPagerAdapter.this.mFocusX = mFocusX;
                        ViewPagerAdapter.this.mFocusY = mFocusY;

                        if (mFrameLayoutContent != null) {
                            scaleEmbededViewForViewPagerMode(scaleFactor, newWidth, newHeight, distanceMoveX, distanceMoveY);
                        }
                        // Paging is blocked while zoomed past 1.
                        mViewPager.setDisableChangingPage(mScaleFactor > 1);
                    }
                });
            }
            // Every call rebuilds the arguments, so a cached fragment also gets the current scale,
            // size and margins.
            Bundle bundle = new Bundle();
            bundle.putInt("mFragmentPosition", i);

            // Depends on mPageScreenWidth/Height, which are set in onSizeChanged.
            bundle.putFloat("ratio", calculateRatio(mPageScreenWidth, mPageScreenHeight));
            bundle.putInt("total_count", getCount());

            bundle.putInt("view_mode", mViewPager.getViewMode());
            bundle.putSerializable("book_basic_info", mBookBasicInfo);
            bundle.putString("book_path", mBookPath);

            bundle.putFloat("scale_factor", mScaleFactor);
            bundle.putFloat("scale_focus_x", mFocusX);
            bundle.putFloat("scale_focus_y", mFocusY);

            bundle.putFloat("marginL", mMarginLeft);
            bundle.putFloat("marginT", mMarginTop);

            f.setDiskCache(mDiskCache);
            f.updateBookInfo(bundle);
            synchronized (mHmViewPagerOneFragment) {
                mHmViewPagerOneFragment.put(i, f);
            }
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mHmViewPagerOneFragment.remove(position);
        }

        /**
         * One-page mode has a position per page. Two-page mode pairs pages, e.g. 10 pages without
         * a cover gives 5. With a cover, or an odd count, it gives total / 2 + 1, e.g. 10 with a
         * cover gives 6 and 9 gives 5.
         */
        @Override
        public int getCount() {

            //one page
            if (mViewPager.getViewMode() == 1) {
                return mBookBasicInfo.getTotalPage();
            }

            //two page
            if (!mBookBasicInfo.isBookCoverEnable() && (mBookBasicInfo.getTotalPage() % 2 == 0)) {

                return mBookBasicInfo.getTotalPage() / 2;

            } else {

                return mBookBasicInfo.getTotalPage() / 2 + 1;

            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager rebuild every page on notifyDataSetChanged, e.g. after
            // a view mode change.
            return POSITION_NONE;
        }

        /**
         * Nothing is restored, so pages are rebuilt from the current book state after recreation.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * Returning null means the adapter keeps no saved fragment state.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }
}
