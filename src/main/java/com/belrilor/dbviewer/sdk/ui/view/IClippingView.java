package com.belrilor.dbviewer.sdk.ui.view;

/**
 * The clipping list screen, driven by its presenter.
 */
public interface IClippingView {
    /**
     * @param stringRes string resource for the select/deselect all button
     */
    void setTextBntSelectDeselectAll(int stringRes);

    /**
     * Turns swipe-to-delete on or off to match the presenter's edit mode.
     */
    void setSwipeDelete();
}
