package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Page image with pinch zoom, pan and double-tap zoom. The image is fitted into the view and
 * centred at zoom 1; the zoom goes from 1 to 6, and a zoomed image is kept covering the view on
 * the sides where it is larger than the view.
 * <p>
 * Touches are not read by the view itself: the viewer hands them in through onTouchImageEvent and
 * onDoubleTap, because the layer of embedded content lies over it. A single tap performs a click.
 * After every change of zoom or pan the listener gets the new state, from which the viewer places
 * its embedded content and picks a sharper page level.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 6f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    // zoom relative to the fitted image, 1 = fitted
    private float mNormalizedScale = 1f;
    private int mViewWidth;
    private int mViewHeight;
    // size of the image fitted into the view at zoom 1
    private float mMatchViewWidth;
    private float mMatchViewHeight;

    private boolean mDisableScale;
    private boolean mDragging;
    private float mLastX;
    private float mLastY;

    // A zoom asked for before the view has a size or an image; applied once both exist.
    private float[] mPendingZoom;
    private boolean mPendingZoomDraw;

    private int mMaxBitmapWidth = 2048;
    private int mMaxBitmapHeight = 2048;

    private OnTouchImageViewListener mOnTouchImageViewListener;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        mOnTouchImageViewListener = listener;
    }

    public float getCurrentZoom() {
        return mNormalizedScale;
    }

    /**
     * The largest bitmap the canvas of this view can draw, as read at the last draw. Until the
     * first draw, the smallest size every device supports.
     */
    public int getMaximumBitmapWidth() {
        return mMaxBitmapWidth;
    }

    public int getMaximumBitmapHeight() {
        return mMaxBitmapHeight;
    }

    public void setDisableScale(boolean disableScale) {
        mDisableScale = disableScale;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A new level of the same page has another pixel size: the zoom and the point at the view
        // centre are kept.
        fitImageToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isReady() && mMatchViewWidth > 0 && mMatchViewHeight > 0) {
            // Keep the image point at the old view centre at the centre of the new size.
            mMatrix.getValues(mMatrixValues);
            mPendingZoom = new float[]{mNormalizedScale,
                    (mViewWidth / 2f - mMatrixValues[Matrix.MTRANS_X]) / getImageWidth(),
                    (mViewHeight / 2f - mMatrixValues[Matrix.MTRANS_Y]) / getImageHeight()};
            mPendingZoomDraw = true;
        }
        mViewWidth = w;
        mViewHeight = h;
        fitImageToView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMaxBitmapWidth = canvas.getMaximumBitmapWidth();
        mMaxBitmapHeight = canvas.getMaximumBitmapHeight();
        super.onDraw(canvas);
    }

    /**
     * Zooms to scale with the image point (focusX, focusY), given as fractions of the image size,
     * at the view centre, draws it and reports it to the listener.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        if (!isReady()) {
            mPendingZoom = new float[]{scale, focusX, focusY};
            mPendingZoomDraw = true;
            return;
        }
        placeImage(scale, focusX, focusY);
        setImageMatrix(mMatrix);
        notifyMove();
    }

    /**
     * Like setZoom, but the view is neither redrawn nor is the listener told. Used for the pages
     * beside the shown one while the user zooms; onReloadImageEvent draws the result later.
     */
    public void setZoomNotDraw(float scale, float focusX, float focusY) {
        if (!isReady()) {
            mPendingZoom = new float[]{scale, focusX, focusY};
            mPendingZoomDraw = false;
            return;
        }
        placeImage(scale, focusX, focusY);
    }

    /**
     * Draws the zoom that setZoomNotDraw left undrawn.
     */
    public void onReloadImageEvent() {
        setImageMatrix(mMatrix);
    }

    /**
     * Reports the current zoom and pan again, so the viewer can place the embedded content of a
     * page that it has just rebuilt.
     */
    public void onReloadEmbededEvent() {
        if (isReady()) {
            notifyMove();
        }
    }

    /**
     * Toggles between zoom 1 and a zoom of 2 around the tapped point; any zoom above 1 goes back
     * to 1.
     */
    public void onDoubleTap(MotionEvent event) {
        if (mDisableScale || !isReady()) {
            return;
        }
        float target = mNormalizedScale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE;
        scaleImage(target / mNormalizedScale, event.getX(), event.getY());
    }

    /**
     * Runs one touch event of the page: pinch zoom (unless disabled), one-finger pan of a zoomed
     * image, and a single tap, which performs a click.
     */
    public void onTouchImageEvent(MotionEvent event, Context context) {
        if (!isReady()) {
            return;
        }
        if (!mDisableScale) {
            mScaleDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    float deltaX = event.getX() - mLastX;
                    float deltaY = event.getY() - mLastY;
                    mLastX = event.getX();
                    mLastY = event.getY();
                    // A side that fits in the view does not move.
                    if (getImageWidth() <= mViewWidth) {
                        deltaX = 0;
                    }
                    if (getImageHeight() <= mViewHeight) {
                        deltaY = 0;
                    }
                    if (deltaX != 0 || deltaY != 0) {
                        mMatrix.postTranslate(deltaX, deltaY);
                        fixTranslation();
                        setImageMatrix(mMatrix);
                        notifyMove();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pan starts again from the next one-finger move.
                mDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                mDragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
    }

    private boolean isReady() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && mViewWidth > 0 && mViewHeight > 0;
    }

    private void fitImageToView() {
        if (!isReady()) {
            return;
        }
        Drawable drawable = getDrawable();
        float focusX = 0.5f;
        float focusY = 0.5f;
        if (mMatchViewWidth > 0 && mMatchViewHeight > 0) {
            mMatrix.getValues(mMatrixValues);
            focusX = (mViewWidth / 2f - mMatrixValues[Matrix.MTRANS_X]) / getImageWidth();
            focusY = (mViewHeight / 2f - mMatrixValues[Matrix.MTRANS_Y]) / getImageHeight();
        }
        float fitScale = Math.min((float) mViewWidth / drawable.getIntrinsicWidth(),
                (float) mViewHeight / drawable.getIntrinsicHeight());
        mMatchViewWidth = fitScale * drawable.getIntrinsicWidth();
        mMatchViewHeight = fitScale * drawable.getIntrinsicHeight();

        boolean draw = true;
        float scale = mNormalizedScale;
        if (mPendingZoom != null) {
            scale = mPendingZoom[0];
            focusX = mPendingZoom[1];
            focusY = mPendingZoom[2];
            draw = mPendingZoomDraw;
            mPendingZoom = null;
        }
        placeImage(scale, focusX, focusY);
        if (draw) {
            setImageMatrix(mMatrix);
        }
    }

    /**
     * Builds the matrix for the zoom with the image point (focusX, focusY) at the view centre.
     */
    private void placeImage(float scale, float focusX, float focusY) {
        Drawable drawable = getDrawable();
        mNormalizedScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        float drawableScale = mMatchViewWidth / drawable.getIntrinsicWidth() * mNormalizedScale;
        mMatrix.setScale(drawableScale, drawableScale);
        mMatrix.postTranslate(mViewWidth / 2f - focusX * getImageWidth(),
                mViewHeight / 2f - focusY * getImageHeight());
        fixTranslation();
    }

    /**
     * Multiplies the zoom by deltaScale around the view point (focusX, focusY), within 1 to 6.
     */
    private void scaleImage(float deltaScale, float focusX, float focusY) {
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mNormalizedScale * deltaScale));
        deltaScale = newScale / mNormalizedScale;
        mNormalizedScale = newScale;
        mMatrix.postScale(deltaScale, deltaScale, focusX, focusY);
        fixTranslation();
        setImageMatrix(mMatrix);
        notifyMove();
    }

    /**
     * An image side smaller than the view is centred on it; a larger side may not leave a gap at
     * either edge.
     */
    private void fixTranslation() {
        mMatrix.getValues(mMatrixValues);
        float transX = mMatrixValues[Matrix.MTRANS_X];
        float transY = mMatrixValues[Matrix.MTRANS_Y];
        float fixX = fixTranslation(transX, mViewWidth, getImageWidth()) - transX;
        float fixY = fixTranslation(transY, mViewHeight, getImageHeight()) - transY;
        mMatrix.postTranslate(fixX, fixY);
    }

    private float fixTranslation(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f;
        }
        return Math.max(viewSize - contentSize, Math.min(0, trans));
    }

    private float getImageWidth() {
        return mMatchViewWidth * mNormalizedScale;
    }

    private float getImageHeight() {
        return mMatchViewHeight * mNormalizedScale;
    }

    /**
     * Reports the shown image size, its offset in the view and the image point at the view
     * centre as fractions of the image size (the focus that setZoom takes).
     */
    private void notifyMove() {
        if (mOnTouchImageViewListener == null) {
            return;
        }
        mMatrix.getValues(mMatrixValues);
        float transX = mMatrixValues[Matrix.MTRANS_X];
        float transY = mMatrixValues[Matrix.MTRANS_Y];
        float imageWidth = getImageWidth();
        float imageHeight = getImageHeight();
        float focusX = (mViewWidth / 2f - transX) / imageWidth;
        float focusY = (mViewHeight / 2f - transY) / imageHeight;
        mOnTouchImageViewListener.onMove(imageWidth, imageHeight, transX, transY, focusX, focusY);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }
    }

    /**
     * Told after each zoom or pan: the shown image size, the image offset in the view (the matrix
     * translation), and the image point at the view centre as fractions of the image size.
     */
    public interface OnTouchImageViewListener {
        void onMove(float imageWidth, float imageHeight, float transX, float transY, float focusX, float focusY);
    }
}
