package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the swipe mode. It carries the view mode (1 one page per item, 2 a two-page spread
 * per item), can be locked so the user cannot change the page (while zoomed or while the page seek
 * bar is dragged), and reports its size changes.
 */
public class ExtendedViewPager extends ViewPager {

    /**
     * Told of the item after every setCurrentItem, even when the item did not change. ViewPager
     * itself calls onPageSelected only on a change, so without this the first page shown (item 0
     * after setAdapter) would never be reported.
     */
    public ExtendedViewPagerPageChangeListener mExtendedPageChangeListener;

    private SizeChangedListener mSizeChangedListener;
    private int mViewMode = 1;
    private boolean mDisableChangingPage;

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getViewMode() {
        return mViewMode;
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
    }

    /**
     * While set, touches neither start nor continue a page drag. Pages can still be set from code.
     */
    public void setDisableChangingPage(boolean disableChangingPage) {
        mDisableChangingPage = disableChangingPage;
    }

    public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
        mSizeChangedListener = sizeChangedListener;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        notifyExtendedPageSelected();
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
        notifyExtendedPageSelected();
    }

    private void notifyExtendedPageSelected() {
        // getCurrentItem is read back so an item out of range is reported as the one ViewPager
        // clamped it to.
        if (mExtendedPageChangeListener != null && getAdapter() != null) {
            mExtendedPageChangeListener.onPageSelected(getCurrentItem());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDisableChangingPage) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDisableChangingPage) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedListener != null) {
            mSizeChangedListener.onSizeChanged(w, h);
        }
    }

    public interface ExtendedViewPagerPageChangeListener {
        void onPageSelected(int position);
    }

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h);
    }
}
