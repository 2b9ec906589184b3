package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One corner handle of the clipping rectangle. The position is the Point handed to the
 * constructor, not a copy: setX/setY/addX/addY write into it, so the owner (DrawView) reads the
 * moved corner back from its own Point.
 */
public class ColorBall {
    private Bitmap mBitmap;
    private Point mPoint;
    private int mId;

    public ColorBall(Context context, int resourceId, Point point, int id) {
        mId = id;
        mPoint = point;
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        if (drawable instanceof BitmapDrawable) {
            mBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // A shape or vector drawable has no bitmap of its own, so it is drawn once into one
            // of its intrinsic size.
            mBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getWidthOfBall() {
        return mBitmap.getWidth();
    }

    public int getHeightOfBall() {
        return mBitmap.getHeight();
    }

    public int getX() {
        return mPoint.x;
    }

    public int getY() {
        return mPoint.y;
    }

    public void setX(int x) {
        mPoint.x = x;
    }

    public void setY(int y) {
        mPoint.y = y;
    }

    public void addX(int x) {
        mPoint.x = mPoint.x + x;
    }

    public void addY(int y) {
        mPoint.y = mPoint.y + y;
    }

    public int getID() {
        return mId;
    }
}
