/*
 * Frame that pans its first child sideways by finger movement. The child's left edge is kept at or
 * left of 0 and its right edge at or past this view's right edge. Events still dispatch normally
 * afterwards.
 */
package com.belrilor.dbviewer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizontalScrollView extends android.widget.FrameLayout {
    private float mPrevX;

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Anchors the last x so each move applies only the delta since the previous event.
                mPrevX = ev.getX();

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Drag the first child horizontally, clamped to this view's bounds
                float moveX = ev.getX() - mPrevX;
                View listViewTable = getChildAt(0);
                float moveXListViewTableTo = listViewTable.getX() + moveX;
                // Example: view width 300, child width 500 at x -150, finger moves -100. The
                // target is -250, and -250 + 500 = 250 < 300, so x snaps to -200.
                if(moveXListViewTableTo <= 0) {
                    if(moveXListViewTableTo + listViewTable.getWidth() >= getWidth()) {
                        listViewTable.setX(moveXListViewTableTo);
                    } else {
                        listViewTable.setX(getWidth() - listViewTable.getWidth());
                    }
                } else {
                    // A rightward overshoot pins the left edge at 0.
                    listViewTable.setX(0);
                }
                mPrevX = ev.getX();
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
