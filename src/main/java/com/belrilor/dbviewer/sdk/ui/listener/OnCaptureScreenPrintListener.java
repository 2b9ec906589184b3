package com.belrilor.dbviewer.sdk.ui.listener;

import android.content.Context;

/**
 * Called when the viewer has written the screen image to print.
 */
public interface OnCaptureScreenPrintListener {
    /**
     * @param context  the viewer activity
     * @param filePath the written image file
     * @param isLand   true when a single page is shown (swipe mode, one page)
     */
    void onCaptureScreenPrintFinished(Context context, String filePath, boolean isLand);
}
