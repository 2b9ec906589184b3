/*
 * Draws its children into an offscreen bitmap for the current size, cleared to a background color.
 * It then paints that bitmap and the plate drawable on top of it onto the real canvas. Bitmaps are
 * built on a thread pool once the width passes half the default cover width, and stored in a table
 * keyed "WxH" under the instance lock. Until a bitmap exists for the canvas size nothing is drawn;
 * the finished task invalidates the view to redraw.
 */
package com.belrilor.dbviewer.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;

import com.belrilor.dbviewer.R;

import java.util.HashMap;
import java.util.Map;

public class RelativeLayout extends android.widget.RelativeLayout {

    /**
     * Allocates the ARGB_8888 bitmap off the UI thread, fills the key reserved in onSizeChanged,
     * and invalidates on the UI thread when done.
     */
    private class CreateBitmapTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... integers) {
            int width = integers[0];
            int height = integers[1];
            String canvasKey = width + "x" + height;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Same monitor as the synchronized onSizeChanged and dispatchDraw, so this put cannot
            // interleave with their table reads.
            synchronized (RelativeLayout.this) {
                mOffscreenBitmapTable.put(canvasKey, bitmap);
            }
            Log.d("DevLog2", "[doInBackground " + mDebugKey + "] Created Bitmap: " + canvasKey);
            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            invalidate();
        }
    }

    /**
     * Static counter that tags each instance with a number for the DevLog2 logs; increments happen
     * under the mDebugSync lock.
     */
    private static final Integer mDebugSync = 0;
    private static Integer mDebugCount = mDebugSync;
    private Map<String, Bitmap> mOffscreenBitmapTable = new HashMap<>();
    private int mDebugKey;

    private int mBackgroundColor;
    private Drawable mBackground;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas mOffscreenCanvas;

    private float mPadding;
    private float mMinWidth;

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackground = ActivityCompat.getDrawable(context, R.drawable.bg_plate);
        mBackgroundColor = ActivityCompat.getColor(context, R.color.my_bookshelf_book_background_color);
        // Widths at or below this never get a bitmap, so such views draw neither children nor
        // plate.
        mMinWidth = context.getResources().getDimension(R.dimen.my_bookshelf_book_cover_default_width) / 2f;
        mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
        synchronized (mDebugSync) {
            mDebugKey = ++mDebugCount;
        }
        Log.d("DevLog2", "[Constructor RelativeLayout " + mDebugKey + "]");
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > mMinWidth) {
            String canvasKey = w + "x" + h;
            if (!mOffscreenBitmapTable.containsKey(canvasKey)) {
                // Reserve the key so the bitmap is only created once
                mOffscreenBitmapTable.put(canvasKey, null);
                new CreateBitmapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, w, h);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Log.d("DevLog2", "[draw " + mDebugKey + "]");
        super.draw(canvas);
    }

    @Override
    protected synchronized void dispatchDraw(Canvas canvas) {
        // Keyed by canvas size, not view size; a null means no entry, or a reserved slot whose
        // bitmap isn't ready yet.
        String canvasKey = canvas.getWidth() + "x" + canvas.getHeight();
        Bitmap offscreenBitmap
                = mOffscreenBitmapTable.containsKey(canvasKey) ?
                mOffscreenBitmapTable.get(canvasKey) : null;

        if (offscreenBitmap == null) {
            return;
        }

        Log.d("DevLog2", "[dispatchDraw " + mDebugKey + "] Canvas: " + canvasKey);

        // One Canvas is reused and retargeted to whichever bitmap matches the current size.
        if (mOffscreenCanvas == null) {
            mOffscreenCanvas = new Canvas(offscreenBitmap);
        } else {
            mOffscreenCanvas.setBitmap(offscreenBitmap);
        }

        // Clearing every frame stops the previous frame's child pixels from lingering.
        offscreenBitmap.eraseColor(mBackgroundColor);

        // Render children offscreen, then draw the plate background on top
        super.dispatchDraw(mOffscreenCanvas);
        canvas.drawBitmap(offscreenBitmap, 0, 0, mPaint);

        mBackground.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mBackground.draw(canvas);
    }
}
