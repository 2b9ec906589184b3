/*
 * Replacement for DynamicGridView of the third-party DynamicGrid library (org.askerov.dynamicgrid),
 * which no registry here serves. Written from this project's callers only
 * (ui.widget.DynamicGridView, MyBookshelfScreen, DownloadItemScreen); it is not the library's code.
 */
package org.askerov.dynamicgrid;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView whose cells can be dragged to a new place. startEditMode(position) picks up the cell
 * at position at once (callers call it from onItemLongClick): the cell is hidden and a snapshot of
 * it follows the finger. Each time the snapshot's centre crosses another cell, the adapter (an
 * AbstractDynamicGridAdapter) is told reorderItems(from, to). Near the top or bottom edge the grid
 * scrolls through handleMobileCellScroll. Lifting the finger drops the cell; edit mode itself
 * lasts until stopEditMode. A gesture that dragged never ends as an item click.
 */
public class DynamicGridView extends GridView {
    private static final int SMOOTH_SCROLL_AMOUNT_AT_EDGE = 8; // dp per scroll step
    private static final float WOBBLE_DEGREES = 2f;
    private static final int WOBBLE_DURATION = 180; // ms

    /**
     * Pixels scrolled per step while the dragged cell is held at an edge.
     */
    protected int mSmoothScrollAmountAtEdge;

    private boolean mIsEditMode;
    private boolean mHasDragged;
    private int mLastX;
    private int mLastY;
    private int mDragStartX;
    private int mDragStartY;

    private BitmapDrawable mHoverCell;
    private Rect mHoverCellOriginalBounds;
    private Rect mHoverCellCurrentBounds;
    private int mMobilePosition = INVALID_POSITION;
    private View mMobileView;

    private final List<ObjectAnimator> mWobbleAnimators = new ArrayList<ObjectAnimator>();

    /**
     * Runs once per frame while handleMobileCellScroll keeps scrolling, so holding the cell still
     * at an edge keeps the grid moving.
     */
    private final Runnable mEdgeScroller = new Runnable() {
        @Override
        public void run() {
            if (mHoverCell != null && handleMobileCellScroll(mHoverCellCurrentBounds)) {
                switchCellUnderHover();
                postOnAnimation(this);
            }
        }
    };

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSmoothScrollAmountAtEdge = (int) (SMOOTH_SCROLL_AMOUNT_AT_EDGE
                * getResources().getDisplayMetrics().density);
    }

    /**
     * Starts edit mode (visible cells wobble) and drags the cell at position from the last touch
     * point. Nothing is dragged when that cell is not on screen or the adapter's canReorder
     * refuses it.
     */
    public void startEditMode(int position) {
        mIsEditMode = true;
        for (int i = 0; i < getChildCount(); i++) {
            if (i % 2 == 0) {
                animateWobble(getChildAt(i));
            } else {
                animateWobbleInverse(getChildAt(i));
            }
        }

        View view = getChildAt(position - getFirstVisiblePosition());
        if (view == null || !((AbstractDynamicGridAdapter) getAdapter()).canReorder(position)) {
            return;
        }

        mHoverCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
        mHoverCell = new BitmapDrawable(getResources(), getBitmapFromView(view));
        mHoverCell.setBounds(mHoverCellCurrentBounds);
        mDragStartX = mLastX;
        mDragStartY = mLastY;
        mMobilePosition = position;
        mHasDragged = true;
        updateMobileView();
        // Keeps parents such as a pull-to-refresh layout from taking the gesture over.
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
    }

    /**
     * Ends edit mode and drops any dragged cell where it is.
     */
    public void stopEditMode() {
        mIsEditMode = false;
        for (ObjectAnimator animator : mWobbleAnimators) {
            animator.cancel();
            ((View) animator.getTarget()).setRotation(0);
        }
        mWobbleAnimators.clear();
        stopDrag();
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * The snapshot drawn under the finger while a cell is dragged.
     */
    protected Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected void animateWobble(View view) {
        startWobble(view, -WOBBLE_DEGREES, WOBBLE_DEGREES);
    }

    /**
     * The same wobble in the opposite direction, used on every other cell.
     */
    protected void animateWobbleInverse(View view) {
        startWobble(view, WOBBLE_DEGREES, -WOBBLE_DEGREES);
    }

    /**
     * Called with the dragged snapshot's bounds (in this view's coordinates) on every move and then
     * once per frame while it returns true. Scrolls one step when the snapshot touches the top or
     * bottom edge and the grid can scroll that way.
     */
    public boolean handleMobileCellScroll(Rect r) {
        if (r.top <= 0 && canScrollVertically(-1)) {
            smoothScrollBy(-mSmoothScrollAmountAtEdge, 0);
            return true;
        }

        if (r.bottom >= getHeight() && canScrollVertically(1)) {
            smoothScrollBy(mSmoothScrollAmountAtEdge, 0);
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mHasDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHoverCell != null) {
                    mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left + x - mDragStartX,
                            mHoverCellOriginalBounds.top + y - mDragStartY);
                    mHoverCell.setBounds(mHoverCellCurrentBounds);
                    invalidate();
                    switchCellUnderHover();
                    removeCallbacks(mEdgeScroller);
                    mEdgeScroller.run();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mHasDragged) {
                    mHasDragged = false;
                    stopDrag();
                    // The list sees a cancel instead, so the long press does not end as a click.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }

        mLastX = x;
        mLastY = y;
        return super.onTouchEvent(event);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        updateMobileView();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateMobileView();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }

    /**
     * Moves the dragged item onto the cell under the snapshot's centre. While an earlier move is
     * still waiting for its layout, the cells on screen are stale, so nothing is done.
     */
    private void switchCellUnderHover() {
        if (isLayoutRequested()) {
            return;
        }

        int target = pointToPosition(mHoverCellCurrentBounds.centerX(), mHoverCellCurrentBounds.centerY());
        AbstractDynamicGridAdapter adapter = (AbstractDynamicGridAdapter) getAdapter();
        if (target != INVALID_POSITION && target != mMobilePosition && adapter.canReorder(target)) {
            adapter.reorderItems(mMobilePosition, target);
            mMobilePosition = target;
        }
    }

    /**
     * Shows the cell hidden before and hides the one now at the dragged position, since cells are
     * rebound and recycled as the grid lays out and scrolls.
     */
    private void updateMobileView() {
        if (mMobileView != null) {
            mMobileView.setVisibility(VISIBLE);
        }

        mMobileView = mHoverCell != null ? getChildAt(mMobilePosition - getFirstVisiblePosition()) : null;
        if (mMobileView != null) {
            mMobileView.setVisibility(INVISIBLE);
        }
    }

    private void stopDrag() {
        removeCallbacks(mEdgeScroller);
        mHoverCell = null;
        mMobilePosition = INVALID_POSITION;
        updateMobileView();
        invalidate();
    }

    private void startWobble(View view, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, from, to);
        animator.setDuration(WOBBLE_DURATION);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
        mWobbleAnimators.add(animator);
    }
}
