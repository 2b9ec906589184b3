/*
 * A FrameLayout that lets registered sticky note children be dragged with a ViewDragHelper and
 * reports double taps on its own area. Touch events pass through onInterceptTouchEvent and
 * onTouchEvent into the drag helper, while a GestureDetector reads the same events to spot double
 * taps. Each child added with addDragView gets a touch listener that sets the shared isDrag flag,
 * which keeps this layout consuming the gesture until the drag callback clears it on release. As
 * the child listener of those notes, it also tracks in mView which note was chosen on touch down.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.customview.widget.ViewDragHelper;

import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;

import java.util.ArrayList;
import java.util.List;

public class DragFrameLayout extends FrameLayout implements OnChildViewListener {

    /**
     * The note chosen on touch down; it is cleared on ACTION_UP in onTouchEvent and by
     * removeViewActionDown.
     */
    private View mView = null;
    /**
     * Only views in this list can be captured by tryCaptureView; addDragView does not check for
     * duplicates.
     */
    private List<View> mDragViews = new ArrayList<>();
    private ViewDragHelper mDragHelper;
    private DragFrameLayoutController mDragFrameLayoutController;
    private GestureDetector mDoubleTapDetector;
    private OnDoubleTapListener mOnDoubleTapListener;

    /**
     * Set by a drag view's touch listener and cleared in onViewReleased; while true, onTouchEvent
     * reports every event as handled.
     */
    private boolean isDrag;

    public DragFrameLayout(Context context) {
        this(context, null);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                return mDragViews.contains(child);
            }

            @Override
            public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
            }

            // Keep the layout margins in sync with the dragged position
            @Override
            public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                ((FrameLayout.LayoutParams) child.getLayoutParams()).setMargins(left, lp.topMargin, lp.rightMargin, lp.bottomMargin);
                // Returning left unchanged places no horizontal bound on the drag, so a note can
                // be moved past the parent's edges.
                return left;
            }

            @Override
            public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                ((FrameLayout.LayoutParams) child.getLayoutParams()).setMargins(lp.leftMargin, top, lp.rightMargin, lp.bottomMargin);
                // As with the horizontal case, top is returned unchanged, so vertical movement is
                // not bounded either.
                return top;
            }

            @Override
            public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
                super.onViewCaptured(capturedChild, activePointerId);

                if (mDragFrameLayoutController != null) {
                    mDragFrameLayoutController.onDragDrop(capturedChild, true);
                }
            }

            @Override
            public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);

                isDrag = false;

                if (mDragFrameLayoutController != null) {
                    mDragFrameLayoutController.onDragDrop(releasedChild, false);
                }
            }
        };

        // A sensitivity of 1f keeps the helper's normal touch slop.
        mDragHelper = ViewDragHelper.create(this, 1f, dragCallback);
        mDoubleTapDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        // On up or cancel, the helper drops any drag in progress and the event is not intercepted,
        // so the children still see the end of the gesture.
        if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
            mDragHelper.cancel();
            return false;
        }

        // This turns true once the helper captures a drag view, and from then on the events go to
        // onTouchEvent.
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);

        // The detector is fed every event that reaches onTouchEvent, including those that follow
        // an intercepted drag.
        mDoubleTapDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mView = null;
        }

        // While a double-tap listener is set, the down event is consumed so the rest of the
        // gesture reaches the double-tap detector.
        if (isDrag || (mOnDoubleTapListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN))
            return true;

        return false;
    }

    /**
     * The view must be a StickyNoteFrameLayout, or the cast below throws. Its touch listener
     * returns false, so the child still handles the event itself.
     */
    public void addDragView(View view) {
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isDrag = true;
                return false;
            }
        });
        ((StickyNoteFrameLayout) view).setOnChildViewListener(this);

        mDragViews.add(view);
    }

    public void setDragFrameController(DragFrameLayoutController controller) {
        mDragFrameLayoutController = controller;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        mOnDoubleTapListener = listener;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(@NonNull MotionEvent e) {
            if (mOnDoubleTapListener != null) {
                mOnDoubleTapListener.onDoubleTap(e);
            }

            // The tap is reported as handled even when no listener is set.
            return true;
        }
    }

    @Override
    public void addViewActionDown(View view) {
        // The note with the higher sticky id takes over the active view
        if (mView == null) {
            mView = view;
        } else {
            if (mView != null) {
                // The higher sticky id wins. For example, if the active note has id 3 and a note
                // with id 5 is touched, note 3 is reset and note 5 becomes active. If a note with
                // id 2 is touched, note 3 stays active, and an equal id also keeps the current
                // note.
                if (((StickyNoteFrameLayout) view).getStickyNoteModel().getStickyId() > ((StickyNoteFrameLayout) mView).getStickyNoteModel().getStickyId()) {
                    ((StickyNoteFrameLayout) mView).reset();
                    mView = view;
                }
            }
        }

        ((StickyNoteFrameLayout) mView).init();
    }

    @Override
    public void removeViewActionDown() {
        mView = null;
    }

    public interface DragFrameLayoutController {
        /**
         * dragEnabled is true when a child is captured and false when it is released.
         */
        void onDragDrop(View view, boolean dragEnabled);
    }

    public interface OnDoubleTapListener {
        void onDoubleTap(MotionEvent event);
    }
}
