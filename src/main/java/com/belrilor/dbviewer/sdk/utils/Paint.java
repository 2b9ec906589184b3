package com.belrilor.dbviewer.sdk.utils;

/**
 * A Paint whose stroke is drawn at a scale of the width it is given. DrawBook draws into a page
 * bitmap whose canvas is scaled, and scales its paints to match; getStrokeWidth still returns
 * the unscaled width that was set.
 */
public class Paint extends android.graphics.Paint {
    private float mScale;
    private float mStrokeWidth;

    public Paint(float scale) {
        super();
        mScale = scale;
        mStrokeWidth = super.getStrokeWidth();
    }

    /**
     * Draws the stroke at the set width times this scale from now on.
     */
    public void setScale(float scale) {
        mScale = scale;
        super.setStrokeWidth(mStrokeWidth * mScale);
    }

    @Override
    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
        super.setStrokeWidth(width * mScale);
    }

    @Override
    public float getStrokeWidth() {
        return mStrokeWidth;
    }
}
