/*
 * Pairs a decoded page bitmap with the level number it belongs to.
 */
package com.belrilor.dbviewer.sdk.presenter.service;

import android.graphics.Bitmap;

public class BitmapInfo {
    public Bitmap mBitmap;
    public int mLevel;

    public BitmapInfo(Bitmap bitmap, int level) {
        this.mBitmap = bitmap;
        this.mLevel = level;
    }
}
