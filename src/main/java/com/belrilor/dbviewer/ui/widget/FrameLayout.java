/*
 * Forwards each touch event to a stored listener before normal dispatch, so the listener sees
 * events that children go on to consume.
 */
package com.belrilor.dbviewer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FrameLayout extends android.widget.FrameLayout {
    private View.OnTouchListener mOnTouchListener;

    public FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener's result is ignored, and the base setOnTouchListener is never called, so
        // the listener only observes and cannot block dispatch.
        if(mOnTouchListener != null) {
            mOnTouchListener.onTouch(this, ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        mOnTouchListener = l;
    }
}
