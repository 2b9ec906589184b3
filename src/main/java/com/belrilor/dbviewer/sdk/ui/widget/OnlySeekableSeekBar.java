package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

/**
 * Page seek bar that moves only when the thumb is dragged. A press that starts away from the thumb
 * is not taken, so a tap on the track does not jump to another page.
 */
public class OnlySeekableSeekBar extends SeekBar {

    private final int mTouchSlop;

    public OnlySeekableSeekBar(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public OnlySeekableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the press leaves the whole gesture to the views behind, so no
        // tracking starts and the progress stays.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isOnThumb(event.getX())) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The thumb's bounds are relative to the track, which the seek bar draws shifted by the left
     * padding less the thumb offset. The touch slop widens the accepted area on both sides. x is in
     * this view's coordinates, which already undo a rotation of the bar.
     */
    private boolean isOnThumb(float x) {
        Drawable thumb = getThumb();
        if (thumb == null) {
            return true;
        }
        Rect bounds = thumb.getBounds();
        float left = bounds.left + getPaddingLeft() - getThumbOffset() - mTouchSlop;
        float right = bounds.right + getPaddingLeft() - getThumbOffset() + mTouchSlop;
        return x >= left && x <= right;
    }
}
