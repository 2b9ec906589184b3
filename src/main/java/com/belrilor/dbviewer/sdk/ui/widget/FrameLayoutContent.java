package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.ImageContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.LinkContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.NewsContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.VideoContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.VideoViewGroup;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.ViewContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.WebContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer over the page views that holds the embedded content of the shown page (links, images,
 * videos, news, highlights, sticky notes, the memo). Child views are added at zoom 1 with their
 * layout margins and follow the page zoom through scaleEmbededView.
 * <p>
 * Touches that no child takes are handed on: to the pager under this layer (page swipes), and to
 * the TouchImageViewListener (zoom, pan, taps and double taps of the page image, or the curl
 * view). A touch that starts on a link, news or video child is that child's gesture: its tap and
 * swipe go to the child, which turns the page itself, so the pager gets none of it.
 */
public class FrameLayoutContent extends FrameLayout implements OnChildViewListener {

    /**
     * Page area at zoom 1 (left and top margin, page width and height) as the viewer last
     * computed it. The viewer writes these; children are placed from their own layout margins.
     */
    public float mMarginLeft;
    public float mMarginTop;
    public float mPageWidthWk;
    public float mPageHeightWk;

    private TouchImageViewListener mTouchImageViewListener;
    private ExtendedViewPager mExtendedViewPager;
    private final List<View> mChildViews = new ArrayList<>();
    private final GestureDetector mGestureDetector;

    // The child that reported the press of the current gesture, if any
    private View mActionDownView;
    private boolean mForwardToPager;

    public FrameLayoutContent(Context context) {
        this(context, null);
    }

    public FrameLayoutContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setTouchImageViewListener(TouchImageViewListener touchImageViewListener) {
        mTouchImageViewListener = touchImageViewListener;
    }

    public void setExtendedViewPager(ExtendedViewPager extendedViewPager) {
        mExtendedViewPager = extendedViewPager;
    }

    /**
     * Adds an embedded view of the page. Views that report their press get this layer as their
     * child listener, so their taps and swipes can be handed back to them.
     */
    public void addChildView(View view) {
        if (view instanceof LinkContent) {
            ((LinkContent) view).setOnChildViewListener(this);
        } else if (view instanceof ImageContent) {
            ((ImageContent) view).setOnChildViewListener(this);
        } else if (view instanceof NewsContent) {
            ((NewsContent) view).setOnChildViewListener(this);
        } else if (view instanceof ViewContent) {
            ((ViewContent) view).setOnChildViewListener(this);
        } else if (view instanceof WebContent) {
            ((WebContent) view).setOnChildViewListener(this);
        } else if (view instanceof VideoViewGroup) {
            ((VideoViewGroup) view).setOnChildViewListener(this);
        } else if (view instanceof VideoContent) {
            ((VideoContent) view).setOnChildViewListener(this);
        } else if (view instanceof StickyNoteFrameLayout) {
            ((StickyNoteFrameLayout) view).setOnChildViewListener(this);
        }
        mChildViews.add(view);
        addView(view);
    }

    public void removeChildView(View view) {
        removeView(view);
    }

    /**
     * Removes the views added through addChildView. Views added with addView (the clipping
     * overlay) stay.
     */
    public void removeAllChildView() {
        for (View view : new ArrayList<>(mChildViews)) {
            removeView(view);
        }
        mChildViews.clear();
        mActionDownView = null;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mChildViews.remove(child);
        if (mActionDownView == child) {
            mActionDownView = null;
        }
    }

    /**
     * Places the embedded views over the zoomed page. A point at p (zoom 1, in this layer) is
     * shown at p * scale - move, the same mapping the page views report: moveX and moveY already
     * hold the page margins at this scale, so the width, height and margins passed beside them
     * are not needed for the placement.
     */
    public void scaleEmbededView(float scale, float w, float h, float moveX, float moveY, float marginX, float marginY) {
        for (View child : mChildViews) {
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            // Before its first layout a child's position is still only in its margins.
            float left = child.isLaidOut() ? child.getLeft() : layoutParams.leftMargin;
            float top = child.isLaidOut() ? child.getTop() : layoutParams.topMargin;
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(left * scale - moveX - left);
            child.setTranslationY(top * scale - moveY - top);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pageIndex = mExtendedViewPager != null ? mExtendedViewPager.getCurrentItem() : 0;
        boolean childGesture = isChildGesture(mActionDownView);

        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mForwardToPager = !childGesture;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch: a page drag already under way is dropped.
                if (mForwardToPager) {
                    sendCancelToPager(event);
                    mForwardToPager = false;
                }
                break;
            default:
                break;
        }

        if (mForwardToPager && mExtendedViewPager != null && mExtendedViewPager.getVisibility() == View.VISIBLE) {
            mExtendedViewPager.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        boolean gestureEnd = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (mTouchImageViewListener != null) {
            if (action == MotionEvent.ACTION_UP && childGesture) {
                // The child took the tap, so the page gets a cancel and no tap of its own.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mTouchImageViewListener.onTouchImageEvent(cancel, pageIndex);
                cancel.recycle();
            } else {
                mTouchImageViewListener.onTouchImageEvent(event, pageIndex);
            }
            if (gestureEnd) {
                // The other pages were given the new zoom without drawing it; now they draw it.
                // The pager may have moved on with this event, so its item is read again.
                mTouchImageViewListener.onReloadImageEvent(mExtendedViewPager != null ? mExtendedViewPager.getCurrentItem() : 0);
            }
        }
        if (gestureEnd) {
            mActionDownView = null;
        }
        return true;
    }

    private void sendCancelToPager(MotionEvent event) {
        if (mExtendedViewPager != null && mExtendedViewPager.getVisibility() == View.VISIBLE) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            mExtendedViewPager.onTouchEvent(cancel);
            cancel.recycle();
        }
    }

    /**
     * Children with their own tap or swipe action.
     */
    private boolean isChildGesture(View view) {
        return view instanceof LinkContent || view instanceof NewsContent
                || view instanceof VideoViewGroup || view instanceof VideoContent;
    }

    @Override
    public void addViewActionDown(View view) {
        mActionDownView = view;
    }

    @Override
    public void removeViewActionDown() {
        mActionDownView = null;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mActionDownView instanceof LinkContent) {
                ((LinkContent) mActionDownView).onSingleTapUp();
            } else if (mActionDownView instanceof VideoViewGroup) {
                ((VideoViewGroup) mActionDownView).onSingleTapUp();
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mActionDownView instanceof StickyNoteFrameLayout) {
                ((StickyNoteFrameLayout) mActionDownView).onDoubleTap();
            } else if (mTouchImageViewListener != null) {
                int pageIndex = mExtendedViewPager != null ? mExtendedViewPager.getCurrentItem() : 0;
                mTouchImageViewListener.onDoubleTapTouchImageView(e, pageIndex);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            if (Math.abs(dx) > Math.abs(dy)) {
                // true is a swipe from left to right, which the children turn into the previous
                // pager item.
                boolean isLeftSwipe = dx > 0;
                if (mActionDownView instanceof LinkContent) {
                    ((LinkContent) mActionDownView).onSwipe(isLeftSwipe);
                } else if (mActionDownView instanceof NewsContent) {
                    ((NewsContent) mActionDownView).onSwipe(isLeftSwipe);
                } else if (mActionDownView instanceof VideoViewGroup) {
                    ((VideoViewGroup) mActionDownView).onSwipe(isLeftSwipe);
                } else if (mActionDownView instanceof VideoContent) {
                    ((VideoContent) mActionDownView).onSwipe(isLeftSwipe);
                }
            }
            return false;
        }
    }
}
