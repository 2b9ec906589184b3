package com.belrilor.dbviewer.sdk.ui.listener;

/**
 * Gestures that an embedded content view passes on to the viewer.
 */
public interface OnActionEventListener {
    void onSingleTapUp();

    /**
     * @param isLeftSwipe true for a swipe to the left
     */
    void onSwipe(boolean isLeftSwipe);
}
