/*
 * Swipe-to-refresh container that keeps a reference to any DynamicGridView child added to it;
 * touch dispatch goes straight to the base class.
 */
package com.belrilor.dbviewer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {
    private DynamicGridView mDynamicGridView;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // ViewGroup's other addView overloads funnel into this one, so inflated children are
        // caught too; a later DynamicGridView replaces the earlier reference.
        if(child instanceof DynamicGridView) {
            mDynamicGridView = (DynamicGridView)child;
        }

        super.addView(child, index, params);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
