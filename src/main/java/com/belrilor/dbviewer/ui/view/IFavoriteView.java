/*
 * Favorites screen contract: an int-valued password check, a mask bitmap with its paint, and edit
 * mode.
 */
package com.belrilor.dbviewer.ui.view;

import android.graphics.Bitmap;
import android.graphics.Paint;

public interface IFavoriteView {
    int checkAuthenticate(String password);
    Bitmap getMask(int width, int height);
    Paint getMaskPaint();
    boolean isEditMode();
}
