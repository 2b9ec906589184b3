/*
 * Sizes download-list cells from the screen width with the same column arithmetic as the
 * bookshelf, but with a 6:4 width-to-height ratio. setScreenWidth must be called first to fix the
 * column count, width and height. updateLayout then sets one item's margins and width, and
 * isChanged reports a width or mode change once.
 */
package com.belrilor.dbviewer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.ui.adapter.DynamicDownloadItemAdapter;

public class DownloadCoverCalculator {
    // width / height of a download cover
    private static final float RATIO = 6f / 4f;
    private float mWidth;
    private float mHeight;
    private float mDefaultWidth;
    private float mDefaultMargin;
    private float mBookStatusSize;
    private boolean mIsDetailMode;
    private int mPreviousScreenWidth;
    private int mColumnCount;
    private boolean mIsChanged;

    public DownloadCoverCalculator(Context context) {
        Resources resources = context.getResources();
        mDefaultWidth = resources.getDimension(R.dimen.my_bookshelf_book_cover_default_width);
        mDefaultMargin = resources.getDimension(R.dimen.my_bookshelf_book_cover_default_margin);
        mBookStatusSize = resources.getDimension(R.dimen.my_bookshelf_item_status_size);
    }

    public synchronized void setScreenWidth(int screenWidth, boolean isDetailMode) {
        if (mIsDetailMode != isDetailMode || mPreviousScreenWidth != screenWidth) {
            mIsChanged = true;
        }
        mPreviousScreenWidth = screenWidth;
        mIsDetailMode = isDetailMode;
        float defaultWidth = isDetailMode ? mDefaultWidth * 2 : mDefaultWidth;
        // Integer division: a 700 screen with a base width of 300 fits 2 columns, and each is
        // widened by (700 - 600 - 3 * margin) / 2.
        mColumnCount = screenWidth / ((int) defaultWidth);
        mWidth = defaultWidth + (screenWidth - mColumnCount * defaultWidth - (mColumnCount + 1) * mDefaultMargin) / mColumnCount;
        if (isDetailMode) {
            mHeight = mDefaultWidth * (1 / RATIO);

        } else {
            mHeight = mWidth * (1 / RATIO);
        }
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public boolean isChanged() {
        if (mIsChanged) {
            mIsChanged = false;
            return true;
        } else {
            return false;
        }
    }

    public synchronized void updateLayout(View rootView, int position, int totalItems) {
        DynamicDownloadItemAdapter.ViewHolder holder = (DynamicDownloadItemAdapter.ViewHolder) rootView.getTag();
        // There is no display-mode check here; only a zero column count, which occurs before
        // setScreenWidth or on a screen narrower than one cell, skips the update.
        if (mColumnCount == 0){
            return;
        }
        View bookShelf = ((ViewGroup) rootView).getChildAt(0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bookShelf.getLayoutParams();

        if (position < mColumnCount) {
            layoutParams.topMargin = (int) mDefaultMargin;
        } else {
            layoutParams.topMargin = (int) mDefaultMargin / 2;
        }

        // The first and last rows get a full outer margin and other rows get half, so adjacent
        // rows add up to one margin; with 7 items in 3 columns the last row starts at (2 + 1) * 3
        // - 3 = 6.
        if (totalItems % mColumnCount == 0 && position >= totalItems - mColumnCount) {
            layoutParams.bottomMargin = (int) mDefaultMargin;
        } else if (position >= (totalItems / mColumnCount + 1) * mColumnCount - mColumnCount) {
            layoutParams.bottomMargin = (int) mDefaultMargin;
        } else {
            layoutParams.bottomMargin = (int) mDefaultMargin / 2;
        }
        bookShelf.getLayoutParams().width = (int) mWidth;
        rootView.requestLayout();
    }
}
