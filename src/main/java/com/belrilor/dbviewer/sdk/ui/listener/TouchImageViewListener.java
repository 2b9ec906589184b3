package com.belrilor.dbviewer.sdk.ui.listener;

import android.view.MotionEvent;

/**
 * Touches on the page content that the viewer passes on to the page image views.
 */
public interface TouchImageViewListener {
    void onDoubleTapTouchImageView(MotionEvent ev, int pageIndex);

    void onTouchImageEvent(MotionEvent ev, int pageIndex);

    void onReloadImageEvent(int pageIndex);
}
