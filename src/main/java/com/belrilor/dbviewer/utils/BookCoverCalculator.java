/*
 * Sizes the cells of a bookshelf grid from the screen width. setScreenWidth must run first to fix
 * the column count, the stretched cover width and the cover height. updateLayout then applies
 * these sizes, with margins that depend on the row, to one item view. isChanged tells a caller
 * once that the width or mode changed.
 */
package com.belrilor.dbviewer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.ui.adapter.MyBookshelfAdapter;

public class BookCoverCalculator {
    // width / height of a book cover
    private static final float RATIO = 0.7090909F;
    private float mWidth;
    private float mHeight;
    private float mDefaultWidth;
    private float mDefaultMargin;
    private float mBookStatusSize;
    private boolean mIsDetailMode;
    private int mPreviousScreenWidth;
    private int mColumnCount;
    private boolean mIsChanged;

    public BookCoverCalculator(Context context) {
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
        // For a 1080 screen, a base width of 300 and a margin of 20, 3 columns fit and the slack
        // left after 4 margins is shared among them: 300 + (1080 - 900 - 80) / 3 ≈ 333.3 each.
        mColumnCount = screenWidth / ((int) defaultWidth);
        mWidth = defaultWidth + (screenWidth - mColumnCount * defaultWidth - (mColumnCount + 1) * mDefaultMargin) / mColumnCount;
        if (isDetailMode) {
            // Detail mode keeps the cover at the single base width, so its height comes from
            // mDefaultWidth rather than from the doubled cell width.
            mHeight = mDefaultWidth * (1 / RATIO);

        } else {
            mHeight = mWidth * (1 / RATIO);
        }
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public boolean isChanged() {
        // The flag is cleared on read, so only the first call after a change returns true.
        if (mIsChanged) {
            mIsChanged = false;
            return true;
        } else {
            return false;
        }
    }

    public synchronized void updateLayout(View rootView, int position, int totalItems) {
        MyBookshelfAdapter.ViewHolder holder = (MyBookshelfAdapter.ViewHolder) rootView.getTag();
        // Skips the view when no column fits, or when its layout was inflated for a display mode
        // other than the one last set.
        if (mColumnCount == 0 ||
                holder.mResourceId == R.layout.item_my_bookshelf_screen_detail && !mIsDetailMode ||
                holder.mResourceId == R.layout.item_my_bookshelf_screen && mIsDetailMode) {
            return;
        }
        View bookShelf = ((ViewGroup) rootView).getChildAt(0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bookShelf.getLayoutParams();

        // The first row gets a full top margin and later rows get half, so two neighbouring halves
        // make one full gap; the int cast comes before halving, so a margin of 25 gives 12.
        if (position < mColumnCount) {
            layoutParams.topMargin = (int) mDefaultMargin;
        } else {
            layoutParams.topMargin = (int) mDefaultMargin / 2;
        }

        // With 9 items in 3 columns, positions 6 to 8 form the last row, which the next test would
        // miss because it starts at (3 + 1) * 3 - 3 = 9; with 10 items that test starts at 9, the
        // single item of the last row.
        if (totalItems % mColumnCount == 0 && position >= totalItems - mColumnCount) {
            layoutParams.bottomMargin = (int) mDefaultMargin;
        } else if (position >= (totalItems / mColumnCount + 1) * mColumnCount - mColumnCount) {
            layoutParams.bottomMargin = (int) mDefaultMargin;
        } else {
            layoutParams.bottomMargin = (int) mDefaultMargin / 2;
        }
        bookShelf.getLayoutParams().width = (int) mWidth;
        if (mIsDetailMode) {
            View background = (View) holder.mBookCover.getParent();
            background.getLayoutParams().height = (int) mHeight;
            background.getLayoutParams().width = (int) mDefaultWidth;
        } else {
            View bookCover = holder.mBookCover;
            bookCover.getLayoutParams().height = (int) mHeight;
            RelativeLayout.LayoutParams statusLayoutParams = (RelativeLayout.LayoutParams) holder.mBookStatus.getLayoutParams();
            // Centres the status icon on the cover: a 333-wide cell and a 48 icon give 166.5 - 24,
            // which truncates to 142.
            statusLayoutParams.leftMargin = (int) (mWidth / 2 - mBookStatusSize / 2);
            statusLayoutParams.topMargin = (int) (mHeight / 2 - mBookStatusSize / 2);

        }
        rootView.requestLayout();
    }
}
