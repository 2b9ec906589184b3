/*
 * Extends the library drag-and-drop grid so the floating image of a dragged cell shows a faded
 * cover, cells don't wobble, and auto-scroll during a drag follows its own edge test.
 */
package com.belrilor.dbviewer.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belrilor.dbviewer.ui.adapter.MyBookshelfAdapter;

public class DynamicGridView extends org.askerov.dynamicgrid.DynamicGridView {
    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Bitmap getBitmapFromView(View view) {
        // Assumes every cell carries a MyBookshelfAdapter.ViewHolder tag. The cover is faded to
        // 0.2 only while the snapshot is taken, then restored, so the cell left in the grid keeps
        // its look.
        MyBookshelfAdapter.ViewHolder viewHolder = (MyBookshelfAdapter.ViewHolder)view.getTag();
        float alpha = viewHolder.mBookCover.getAlpha();
        viewHolder.mBookCover.setAlpha(0.2f);
        Bitmap bitmap = super.getBitmapFromView(view);
        viewHolder.mBookCover.setAlpha(alpha);
        return bitmap;
    }

    /**
     * Empty overrides turn off the library's wobble animation.
     */
    @Override
    protected void animateWobble(View view) {
    }

    @Override
    protected void animateWobbleInverse(View view) {
    }

    @Override
    public boolean handleMobileCellScroll(Rect r) {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = r.top;
        int hoverHeight = r.height();

        // Up needs the hover top at or above 0 with content above, shown by scroll offset or by
        // the child fetched at getFirstVisiblePosition sitting above the top padding. Down needs
        // the hover bottom at the view height with range left.
        boolean canScrollUp = hoverViewTop <= 0 && (offset > 0 || getChildAt(getFirstVisiblePosition()).getY() < getPaddingTop());
        boolean canScrollDown = hoverViewTop + hoverHeight >= height && (offset + extent < range);

        // If both or neither hold, nothing scrolls and false is returned.
        if (canScrollUp && !canScrollDown) {
            smoothScrollBy(-mSmoothScrollAmountAtEdge, 0);
            return true;
        }

        if (canScrollDown && !canScrollUp) {
            smoothScrollBy(mSmoothScrollAmountAtEdge, 0);
            return true;
        }

        return false;
    }
}
