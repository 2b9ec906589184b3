/*
 * Stand-in for the page texture of the original OpenGL page-curl view (CurlView, CurlMesh,
 * CurlPage, CurlRenderer), which is not rebuilt. Here a page is just the two bitmaps the page
 * provider hands it, with their book page index and detail level; CurlView draws them with a
 * Canvas.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.graphics.Bitmap;

/**
 * The two sides of one sheet: side 1 is the front, side 2 the back. Each side holds a bitmap (or
 * null), the book page index it shows (0 = none) and the level of that bitmap.
 */
public class CurlPage {
    private final Bitmap[] mTextures = new Bitmap[3];
    private final int[] mIndexes = new int[3];
    private final int[] mLevels = new int[3];

    public int getIndex(int side) {
        return mIndexes[side];
    }

    public int getLevel(int side) {
        return mLevels[side];
    }

    public void setTexture(Bitmap texture, int side, int index, int level) {
        mTextures[side] = texture;
        mIndexes[side] = index;
        mLevels[side] = level;
    }

    Bitmap getTexture(int side) {
        return mTextures[side];
    }
}
