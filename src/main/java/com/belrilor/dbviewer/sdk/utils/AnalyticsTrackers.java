/*
 * Builds Analytics screen-view hits that describe how a reader moves through, zooms, indexes and
 * searches a paged book, and sends them through one process-wide tracker. initialize creates the
 * singleton once, and getInstance throws until that has happened. setTrackingId must then supply a
 * tracker, because every send method does nothing while mTracker is null. setGaPath, setViewMode,
 * setBookPages and setMargin set shared state that later hits read: the label prefix, the page
 * layout, the page texts and the margins. Page moves, zooms and double taps update mCurrentPage,
 * mCurrentScale and the stored tap cell, so the order of these calls decides which hits go out.
 */
package com.belrilor.dbviewer.sdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public final class AnalyticsTrackers {
    private static final boolean AUTO_ACTIVITY_TRACKING = true;
    private static final int SESSION_TIMEOUT = 300;//GA: #sec triggers end session

    /**
     * A second call throws, so the singleton is created once per process. The method is
     * synchronized with getInstance so that both see the same sInstance.
     */
    public static synchronized void initialize(Context context) {
        if (sInstance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return sInstance;
    }

    /**
     * Stores the application context, so the long-lived singleton holds no reference to a caller's
     * Activity.
     */
    private AnalyticsTrackers(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * A null id clears the tracker and all per-book state, which makes every send method a no-op.
     * A new or different id creates a fresh tracker and resets the launch flag and page, so the
     * next page hit is reported as launch_page. Passing the same id again keeps the existing
     * tracker and state.
     */
    public void setTrackingId(String trackingId) {
        if (trackingId == null) {
            mTrackingId = null;
            mTracker = null;
            mGaPath = null;
            mBookPageList = null;
            mIsLaunched = false;
            mCurrentPage = -1;
            mCurrentScale = 1;
        } else {
            if (mTrackingId == null || !mTrackingId.equals(trackingId)) {
                Log.d(TAG, "[setTrackingId] trackingId = " + trackingId);
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
                mTrackingId = trackingId;
                mTracker = analytics.newTracker(mTrackingId);
                mTracker.setSessionTimeout(SESSION_TIMEOUT);
                mTracker.enableAutoActivityTracking(AUTO_ACTIVITY_TRACKING);

                mIsLaunched = false;
                mCurrentPage = -1;
            }
        }
    }

    public void setGaPath(String bookNo, String referrer) {
        if (mTracker != null) {
            // This prefix starts every label. For example, referrer "shelf" with book "12" gives
            // "/shelf/12/", and a null or empty bookNo becomes "book". The call is ignored while
            // there is no tracker, so it must follow setTrackingId.
            mGaPath = "/" + referrer + "/" + (TextUtils.isEmpty(bookNo) ? "book" : bookNo) + "/";
        }
    }

    public void setViewMode(int viewMode, int openDirType, boolean hasBookCover, int totalPage) {
        // changed ends up true only when the mode switches into 2 from another value. Any other
        // transition, or staying in 2, leaves it false.
        boolean changed = (mViewMode != viewMode);
        // view mode 2 shows two pages side by side
        if (changed && viewMode == 2) {
            changed = true;
        } else {
            changed = false;
        }

        mViewMode = viewMode;
        mOpenDirType = openDirType;
        mBookCoverEnable = hasBookCover;
        this.mTotalPage = totalPage;

        // On entering two-page mode, both pages now on screen are reported; for example, page 3 of
        // 10 sends pages 3 and 4. Nothing is sent before any page is known (mCurrentPage is -1),
        // for page 1 when it stands alone as a cover, or when the pair would run past the last
        // page.
        if (changed && mTracker != null && mCurrentPage >= 1
                && !(mBookCoverEnable && mCurrentPage == 1)
                && (mCurrentPage + 1) <= totalPage) {
            sendGaMove(mCurrentPage, !mIsLaunched);
            sendGaMove(mCurrentPage + 1, !mIsLaunched);
        }
    }

    public void setBookPages(List<BookPageModel> bookPages) {
        mBookPageList = bookPages;
    }

    public void setMargin(float top, float left) {
        mTopMargin = top;
        mLeftMargin = left;

        Log.d(TAG, "Margin Top = " + top + " | Left = " + left);
    }

    /**
     * progress is zero-based, and the reported page is progress + 1. Repeating the current page
     * sends nothing. In mode 2 the following page is also sent; for example, progress 4 with 10
     * pages sends pages 5 and 6.
     */
    public void sendGaMove(int progress) {
        if (mTracker != null && mCurrentPage != (progress + 1)) {
            Log.d(TAG, "sendGaMove progress = " + progress + " page = " + (progress + 1));
            sendGaMove(progress + 1, !mIsLaunched);
            // This runs after the first hit but before the pair check, which needs the new page.
            mCurrentPage = progress + 1;

            if (mViewMode == 2
                    && !(mBookCoverEnable && mCurrentPage == 1)
                    && (mCurrentPage + 1) <= mTotalPage) {
                sendGaMove(mCurrentPage + 1, !mIsLaunched);
            }

            return;
        }

        if (mTracker == null) {
            Log.e(TAG, "sendGaMove Error progress = " + progress + " launch = " + !mIsLaunched);
        }
    }

    /**
     * When not yet launched and unCheckLaunched is true, the hit becomes action=launch_page and
     * sets mIsLaunched; later hits are action=move. Callers compute !mIsLaunched before each call,
     * so in a pair the second page, sent after the flag is set, is labelled move.
     */
    private void sendGaMove(int fileNo, boolean unCheckLaunched) {
        String label = null;
        if (!mIsLaunched && unCheckLaunched) {
            mIsLaunched = true;
            label = mGaPath + "book.android?action=launch_page" + "&page_no=" + fileNo;
        } else if (mIsLaunched) {
            label = mGaPath + "book.android?action=move" + "&page_no=" + fileNo;
        }

        if (label != null) {
            // The whole event is carried in the screen name, which the following AppView hit
            // sends.
            mTracker.setScreenName(label);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
            Log.d(TAG, "sendGaMove fileNo = " + fileNo + " launch = " + unCheckLaunched);
        }
    }

    public void sendGaZoomIn(float scale, float left, float top, float width, float height) {
        // Only growth in whole rounded steps is reported. Going from 1.4 to 2.3 rounds to 2 and
        // sends once; a later 2.4 also rounds to 2 and sends nothing. mCurrentScale is updated
        // even when nothing is sent, so zooming out and back in reports again.
        int nextScale = Math.round(scale);
        if (mTracker != null && mCurrentScale != nextScale && mCurrentScale < nextScale) {
            int x = 0;
            int y = 0;
            int page = 1;

            if (mViewMode == 1) {
                // The centre of the gesture, left + width/2, is mapped to a cell in a 20 by 20
                // grid over the single page.
                x = getXPosInOnePage((left + width / 2), width, mLeftMargin, scale);
                y = getYPos((top + height / 2), height, mTopMargin, scale);
                page = mCurrentPage;
            } else {
                // In two-page mode the columns span 0-39 across both pages, and each half of 20
                // columns is one page.
                x = getXPosInTwoPages((left + width / 2), width, mLeftMargin, scale);
                y = getYPos((top + height / 2), height, mTopMargin, scale);
                page = mCurrentPage;
                // This check excludes the spreads where one page shows alone: page 1 as a cover
                // when opening Right, and the last page in the listed parity and cover cases when
                // opening Left. Their column is left as computed and clamped below.
                if (!(mCurrentPage == 1 && mBookCoverEnable
                        && mOpenDirType == BookBasicModel.PageOpenDirType.Right.ordinal())
                        && !(mCurrentPage == mTotalPage && (mTotalPage % 2 == 0) && mBookCoverEnable
                        && mOpenDirType == BookBasicModel.PageOpenDirType.Left.ordinal())
                        && !(mCurrentPage == mTotalPage && (mTotalPage % 2 != 0) && !mBookCoverEnable
                        && mOpenDirType == BookBasicModel.PageOpenDirType.Left.ordinal())) {
                    // In the mirrored lone-page cases for the opposite direction, the page sits in
                    // the second half, so 20 is subtracted and the page is kept.
                    if ((mCurrentPage == 1 && mBookCoverEnable
                            && mOpenDirType == BookBasicModel.PageOpenDirType.Left.ordinal())
                            || (mCurrentPage == mTotalPage && (mTotalPage % 2 == 0) && mBookCoverEnable
                            && mOpenDirType == BookBasicModel.PageOpenDirType.Right.ordinal())
                            || (mCurrentPage == mTotalPage && (mTotalPage % 2 != 0) && !mBookCoverEnable
                            && mOpenDirType == BookBasicModel.PageOpenDirType.Right.ordinal())) {
                        x -= 20;
                    } else if (mOpenDirType == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                        if (x >= 20) {
                            x -= 20;
                            page = mCurrentPage + 1;
                        }
                    } else if (x < 20) {
                        page = mCurrentPage + 1;
                    } else {
                        x -= 20;
                    }
                }
            }

            // The cell is clamped to the 0-19 grid, and the page is clamped to 1 through
            // mTotalPage.
            if (x >= 20) {
                x = 19;
            }

            if (x < 0) {
                x = 0;
            }

            if (y >= 20) {
                y = 19;
            }

            if (y < 0) {
                y = 0;
            }

            if (page <= 0) {
                page = 1;
            }

            if (page > mTotalPage) {
                page = mTotalPage;
            }

            // The label shifts x and y to 1-based cells, so grid column 0 is reported as x=1.
            String label = mGaPath + "book.android?action=zoom_in" + "&page_no=" + page + "&scale=" + nextScale + "&x=" + (x + 1) + "&y=" + (y + 1);
            mTracker.setScreenName(label);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
            Log.d(TAG, "sendGaZoomIn scale = " + scale + " | x = " + x + " | y = " + y + " | Page: " + page);
        }
        mCurrentScale = nextScale;
        mIsDoubleTap = false;
    }

    /**
     * This sends the cell saved by activeDoubleTapEvent only when a tap is pending, the truncated
     * scale has grown and that scale is even. For example, 2.7 truncates to 2 and sends, while 3.2
     * truncates to 3 and sends nothing. The pending tap is cleared only when sent, but
     * mCurrentScale is always updated.
     */
    public void sendGaZoomIn_DoubleTap(float scale) {
        int nextScale = (int) scale;
        if (mTracker != null && mCurrentScale != nextScale && mCurrentScale < nextScale
                && mIsDoubleTap && (nextScale % 2 == 0)) {
            String label = mGaPath + "book.android?action=zoom_in" + "&page_no=" + mDoubleTapPage
                    + "&scale=" + nextScale + "&x=" + ((int) mDoubleTapX + 1) + "&y=" + ((int) mDoubleTapY + 1);

            mTracker.setScreenName(label);
            mTracker.send(new HitBuilders.AppViewBuilder().build());

            mIsDoubleTap = false;
            Log.d(TAG, "sendGaZoomIn scale = " + scale + " | x = " + ((int) mDoubleTapX + 1)
                    + " | y = " + ((int) mDoubleTapY + 1) + " | Page: " + mDoubleTapPage);
        }
        mCurrentScale = nextScale;
    }

    /**
     * Maps the tap to a page and grid cell with the same rules as sendGaZoomIn. The flag it sets
     * is what lets the next sendGaZoomIn_DoubleTap report.
     */
    public void activeDoubleTapEvent(float doubleTapX, float doubleTapY, float scale, float width, float height) {
        mIsDoubleTap = true;
        mDoubleTapX = doubleTapX;
        mDoubleTapY = doubleTapY;

        int x = 0;
        int y = 0;
        int page = 1;

        if (mViewMode == 1) {
            x = getXPosInOnePage(doubleTapX, width, mLeftMargin, scale);
            y = getYPos(doubleTapY, height, mTopMargin, scale);
            page = mCurrentPage;
        } else {
            x = getXPosInTwoPages(doubleTapX, width, mLeftMargin, scale);
            y = getYPos(doubleTapY, height, mTopMargin, scale);
            page = mCurrentPage;
            if (!(mCurrentPage == 1 && mBookCoverEnable
                    && mOpenDirType == BookBasicModel.PageOpenDirType.Right.ordinal())
                    && !(mCurrentPage == mTotalPage && (mTotalPage % 2 == 0) && mBookCoverEnable
                    && mOpenDirType == BookBasicModel.PageOpenDirType.Left.ordinal())
                    && !(mCurrentPage == mTotalPage && (mTotalPage % 2 != 0) && !mBookCoverEnable
                    && mOpenDirType == BookBasicModel.PageOpenDirType.Left.ordinal())) {
                if ((mCurrentPage == 1 && mBookCoverEnable
                        && mOpenDirType == BookBasicModel.PageOpenDirType.Left.ordinal())
                        || (mCurrentPage == mTotalPage && (mTotalPage % 2 == 0) && mBookCoverEnable
                        && mOpenDirType == BookBasicModel.PageOpenDirType.Right.ordinal())
                        || (mCurrentPage == mTotalPage && (mTotalPage % 2 != 0) && !mBookCoverEnable
                        && mOpenDirType == BookBasicModel.PageOpenDirType.Right.ordinal())) {
                    x -= 20;
                } else if (mOpenDirType == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                    if (x >= 20) {
                        x -= 20;
                        page = mCurrentPage + 1;
                    }
                } else if (x < 20) {
                    page = mCurrentPage + 1;
                } else {
                    x -= 20;
                }
            }
        }

        if (x >= 20) {
            x = 19;
        }

        if (x < 0) {
            x = 0;
        }

        if (y >= 20) {
            y = 19;
        }

        if (y < 0) {
            y = 0;
        }

        if (page <= 0) {
            page = 1;
        }

        if (page > mTotalPage) {
            page = mTotalPage;
        }

        // The raw tap coordinates stored above are replaced by the clamped cell values, which
        // sendGaZoomIn_DoubleTap casts back to int.
        mDoubleTapX = x;
        mDoubleTapY = y;
        mDoubleTapPage = page;
    }

    /**
     * index is 1-based, so index 1 reads mBookPageList.get(0). An out-of-range index, a missing
     * list, a null text or text starting with "*" sends nothing.
     */
    public void sendGaIndex(int index) {
        if (mTracker != null && index - 1 >= 0 && index - 1 < mTotalPage) {
            String text = null;
            if (mBookPageList != null && index - 1 < mBookPageList.size()) {
                text = mBookPageList.get(index - 1).getText();
            }
            if (text != null && !text.startsWith("*")) {
                String label = mGaPath + "book.android?action=bookindex&val=" + text;
                mTracker.setScreenName(label);
                mTracker.send(new HitBuilders.AppViewBuilder().build());
                Log.d(TAG, "sendGaIndex " + index + ": " + text);
            }
        }
    }

    /**
     * Unlike page hits, a search is sent on every call while a tracker exists, including repeats
     * of the same keyword.
     */
    public void sendGaSearchKeyword(final String keyword) {
        String label = null;
        if (mTracker != null) {
            label = mGaPath + "book.android?action=txtsearch&val=" + keyword;
            mTracker.setScreenName(label);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
            Log.d(TAG, "sendGaSearchKeyword " + keyword);
        }
    }

    /**
     * The url is placed after val= exactly as given.
     */
    public void sendGaExtUrl(final String url) {
        if (mTracker != null) {
            String label = mGaPath + "book.android?action=ext_link&val=" + url;
            Log.d(TAG, "sendGaExtUrl " + url);
            mTracker.setScreenName(label);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Subtracts the scaled margin and divides by one twentieth of the scaled content width. For
     * example, left 550, width 1100, margin 50 and scale 1 give (550-50)/(1000/20) = 10. The int
     * cast truncates toward zero.
     */
    private int getXPosInOnePage(float left, float width, float leftMargin, float scale) {
        return (int) ((left - (leftMargin * scale)) / (((width - (2 * leftMargin)) * scale) / 20));
    }

    /**
     * Uses the same formula with 40 columns, so the same numbers give 20, the first column of the
     * second half.
     */
    private int getXPosInTwoPages(float left, float width, float leftMargin, float scale) {
        return (int) ((left - (leftMargin * scale)) / (((width - (2 * leftMargin)) * scale) / 40));
    }

    /**
     * Uses the same scheme vertically, with the top margin and 20 rows.
     */
    private int getYPos(float top, float height, float topMargin, float scale) {
        return (int) ((top - (topMargin * scale)) / (((height - (2 * topMargin)) * scale) / 20));
    }

    private static final String TAG = AnalyticsTrackers.class.getSimpleName();
    /**
     * Set only by initialize.
     */
    private static AnalyticsTrackers sInstance;
    private final Context mContext;

    private Tracker mTracker;
    /**
     * The value 1 uses the one-page grid and any other value uses the two-page grid. The value 2
     * also adds moves for the paired page.
     */
    private int mViewMode;
    /**
     * Compared with ordinals of BookBasicModel.PageOpenDirType.
     */
    private int mOpenDirType;
    /**
     * The 1-based page last reported; it is -1 after a tracking id is set until the first move.
     */
    private int mCurrentPage;
    private int mTotalPage;
    /**
     * After activeDoubleTapEvent these hold clamped grid cells, not screen coordinates.
     */
    private float mDoubleTapX;
    private float mDoubleTapY;
    private int mDoubleTapPage;
    /**
     * The last rounded or truncated zoom; it starts at 0 and a null tracking id resets it to 1.
     */
    private int mCurrentScale;
    private boolean mIsDoubleTap;
    private boolean mBookCoverEnable;

    private float mTopMargin;
    private float mLeftMargin;
    private String mGaPath;
    private String mTrackingId;
    /**
     * True once the first page hit for the current tracking id has been sent.
     */
    private boolean mIsLaunched;

    private List<BookPageModel> mBookPageList;
}
