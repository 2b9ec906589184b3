/*
 * Copies a region of a bitmap into a new RGB_565 bitmap on an AsyncTask worker thread, then
 * reports it on the main thread. The result is stored before onComplete runs, so the callback
 * reads it with getResult.
 */
package com.belrilor.dbviewer.sdk.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class ClippingTask extends BaseTask<Bitmap, Void, Void, Bitmap> {
    private Rect mCutArea;
    private int[] mPosition;
    private Bitmap mBitmap;

    public ClippingTask(Rect cutArea, int[] position, Bitmap bitmap, BaseTaskCallback callback) {
        super(callback);

        mBitmap = bitmap;
        mCutArea = cutArea;
        mPosition = position;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Shrinks the cut area by 6 pixels on every side, so Rect(0,0,100,80) becomes 6,6,94,74
        // and gives an 88 by 68 bitmap. Each side must exceed 12 pixels, or createBitmap rejects
        // the size.
        return cutBitmap(mBitmap,
                mCutArea.left + 6,
                mCutArea.top + 6,
                mCutArea.right - 6,
                mCutArea.bottom - 6,
                mPosition[0],
                mPosition[1],
                Bitmap.Config.RGB_565);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // A null bitmap is still reported through onComplete.
        mResult = bitmap;
        if (mCallback != null) {
            mCallback.onComplete(this);
        }
    }

    private Bitmap cutBitmap(Bitmap sourceBitmap, int left, int top, int right, int bottom, int offsetX, int offsetY, Bitmap.Config config) {
        Bitmap bitmap = null;
        // A null or recycled source yields null and nothing is drawn.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(right - left, bottom - top, config);
            Canvas canvas = new Canvas(bitmap);
            // Drawing at the negated offsets puts source pixel (left+offsetX, top+offsetY) at the
            // new bitmap's origin; RGB_565 drops any alpha.
            canvas.drawBitmap(sourceBitmap, -(left + offsetX), -(top + offsetY), null);
        }

        return bitmap;
    }
}
