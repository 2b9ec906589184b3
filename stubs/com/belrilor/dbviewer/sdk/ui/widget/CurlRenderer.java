/*
 * Stand-in for the OpenGL renderer of the original page-curl view (CurlView, CurlMesh, CurlPage,
 * CurlRenderer), which is not rebuilt. CurlView draws itself with a Canvas, so only the capture
 * callback of the renderer is kept; CurlView serves it.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class CurlRenderer {

    /**
     * Asks for one picture of the shown pages: the area getCutArea, moved by getLocation, is cut
     * out of the next frame and handed to onCapture.
     */
    public interface CaptureListener {
        void onCapture(Bitmap bitmap);

        Rect getCutArea();

        int[] getLocation();
    }
}
