/*
 * Sizes the cells of a book cover grid to fill the screen width. setScreenWidth derives a column
 * count and a cell width and height from the default cover width and margin, and updateLayout
 * applies them, with margins that depend on the row, to each item view. updateLayout does nothing
 * until setScreenWidth has produced a nonzero column count. isChanged reports a width change once
 * and then clears the flag.
 */
package com.belrilor.dbviewer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.ui.adapter.FavoriteAdapter;

public class FavoriteCoverCalculator {
    private static final float RATIO = 0.7090909f;
    private int mPreviousScreenWidth;
    private float mDefaultWidth;
    private float mDefaultMargin;
    private float mWidth;
    private float mHeight;
    private int mColumnCount;
    private boolean mIsChanged;

    /**
     * Constructor
     * @param context Context
     */
    public FavoriteCoverCalculator(Context context) {
        Resources res = context.getResources();
        mDefaultWidth = res.getDimension(R.dimen.my_bookshelf_book_cover_default_width);
        mDefaultMargin = res.getDimension(R.dimen.my_bookshelf_book_cover_default_margin);
    }

    /**
     * Update layout size by screen width
     * @param screenWidth This screen width
     */
    public synchronized void setScreenWidth(int screenWidth) {
        if (mPreviousScreenWidth != screenWidth) {
            mIsChanged = true;
        }
        mPreviousScreenWidth = screenWidth;
        // Integer division: a 1080 px screen with a 300 px default width gives 3 columns, and a
        // screen narrower than the default width gives 0.
        mColumnCount = screenWidth / (int) mDefaultWidth;
        // The space left after the default widths and the column count plus one margins is spread
        // evenly over the columns: with a 20 px margin, (1080 - 900 - 80) / 3 adds about 33.3, for
        // a width of about 333.3.
        mWidth = mDefaultWidth + (screenWidth - mColumnCount * mDefaultWidth - (mColumnCount + 1) * mDefaultMargin) / mColumnCount;
        mHeight = mWidth * 1.4102565f;
    }

    /**
     * Get current column count
     * @return Column count
     */
    public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * This screen width is changed
     * @return TRUE if this screen width is changed, otherwise FALSE
     */
    public boolean isChanged() {
        if (mIsChanged) {
            mIsChanged = false;
            return true;
        }
        return false;
    }

    /**
     * Update layout size by cover position
     * @param view View object
     * @param position Cover position
     * @param itemCount Item count
     */
    public synchronized void updateLayout(View view, int position, int itemCount) {
        FavoriteAdapter.ViewHolder holder = (FavoriteAdapter.ViewHolder) view.getTag();

        // Zero columns would make the modulo and division below fail, so the view is left as it
        // is.
        if (mColumnCount == 0) {
            return;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ((ViewGroup) view).getChildAt(0).getLayoutParams();
        if (position < mColumnCount) {
            layoutParams.topMargin = (int) mDefaultMargin;
        }
        else {
            // Rows below the first get half a margin at the top and at the bottom, so two
            // neighbouring rows leave one full margin between them.
            layoutParams.topMargin = (int) (mDefaultMargin / 2);
        }
        // The first clause marks the last row when the items fill it, and the second marks a
        // partly filled last row: 7 items in 3 columns gives a threshold of (2 + 1) * 3 - 3 = 6,
        // so only position 6 gets the full bottom margin.
        if ((itemCount % mColumnCount == 0 && position >= itemCount - mColumnCount) || (position >= ((itemCount / mColumnCount) + 1) * mColumnCount - mColumnCount)) {
            layoutParams.bottomMargin = (int) mDefaultMargin;
        }
        else {
            layoutParams.bottomMargin = (int) (mDefaultMargin / 2);
        }
        ((ViewGroup) view).getChildAt(0).getLayoutParams().width = (int) mWidth;
        holder.mBookCover.getLayoutParams().height = (int) mHeight;
        view.requestLayout();
    }
}
