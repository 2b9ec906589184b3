/*
 * Works out the displayed book width and its left edge from the device orientation, the book's
 * two-page, cover and opening-direction settings, and the current page index. configBookInfo must
 * be called first, since both calculations read the context and book info it stores.
 * updateCurrentPage keeps the index in step with the viewer.
 */
package com.belrilor.dbviewer.sdk.ui.activity;

import android.content.Context;
import android.content.res.Configuration;

import com.belrilor.dbviewer.sdk.model.BookBasicModel;

public class BookPageManager {
    private Context mContext;

    private int mCurrentPage;

    private int mMarginLeft;
    private int mBookPaqeWidth;

    private BookBasicModel mBookBasicInfo;

    public void configBookInfo(Context context, BookBasicModel bookBasicInfo) {
        mContext = context;
        mBookBasicInfo = bookBasicInfo;
    }

    public void updateCurrentPage(int pageIndex) {
        mCurrentPage = pageIndex;
    }

    /**
     * Returns one page width in portrait; in landscape it doubles the width for a spread, except
     * for pages shown alone.
     */
    public float calculateBookPageWidth() {
        int pageWidth = mBookPaqeWidth;

        int orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // When the two-page setting is OnePage, landscape always doubles the width (the else
            // branch below).
            if (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal()) {
                if (mBookBasicInfo.isBookCoverEnable()) {
                    // With a cover, pages 0 and totalPage stay single; totalPage 10 gives single
                    // width at 0 and 10 and double width at 1 to 9.
                    if (mCurrentPage != 0 && mCurrentPage != mBookBasicInfo.getTotalPage()) {
                        pageWidth *= 2;
                    }
                } else {
                    // Without a cover, only page totalPage - 1 stays single, and only when above
                    // 0; totalPage 10 leaves page 9 single.
                    if (!(mCurrentPage > 0 && mCurrentPage == mBookBasicInfo.getTotalPage() - 1)) {
                        pageWidth *= 2;
                    }
                }
            } else {
                pageWidth *= 2;
            }
        }

        return pageWidth;
    }

    /**
     * Adds one page width to mMarginLeft when a lone page sits on the right half;
     * calculateBookPageWidth gives the single width for those pages.
     */
    private float calculateBookPageLeftMargin() {
        float pageWidth = calculateBookPageWidth();

    float pageLeftMargin = mMarginLeft;
        // isOnePageMode returns false, so here the OnePage setting alone keeps the plain margin.
        if (isOnePageMode() || (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.OnePage.ordinal())) {
                pageLeftMargin = mMarginLeft;
        } else {
            if (mBookBasicInfo.isBookCoverEnable()) {
                if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                    // With a cover and Left opening, page 0 shifts right; a margin of 20 and page
                    // width 300 give 320.
                    if (mCurrentPage == 0) {
                        pageLeftMargin = mMarginLeft + pageWidth;
                    } else {
                        pageLeftMargin = mMarginLeft;
                    }
                } else {
                    if (mCurrentPage == 0) {
                        pageLeftMargin = mMarginLeft;
                    } else if (mCurrentPage == mBookBasicInfo.getTotalPage()) {
                        pageLeftMargin = mMarginLeft + pageWidth;
                    } else {
                        pageLeftMargin = mMarginLeft;
                    }
                }
            } else {
                if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                    pageLeftMargin = mMarginLeft;
                } else {
                    // With no cover and a non-Left opening, only the last page shifts, by the same
                    // index rule as calculateBookPageWidth.
                    if (mCurrentPage > 0 && mCurrentPage == mBookBasicInfo.getTotalPage() - 1) {
                        pageLeftMargin = mMarginLeft + pageWidth;
                    } else {
                        pageLeftMargin = mMarginLeft;
                    }
                }
            }
        }

        return pageLeftMargin;
    }

    private boolean isOnePageMode() {
        return false;
    }
}
