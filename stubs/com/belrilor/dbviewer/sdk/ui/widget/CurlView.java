/*
 * Stand-in for the OpenGL page-curl view of the original (CurlView, CurlMesh, CurlPage,
 * CurlRenderer), which is not rebuilt. This plain View has no GL and no curl animation: it draws
 * the page bitmaps that the PageProvider hands to its two meshes, turns to the next or previous
 * spread on a horizontal swipe, reports taps, and zooms and pans with two fingers. It keeps only
 * the members the viewer calls.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.belrilor.dbviewer.sdk.listener.TapListener;

/**
 * Index model: the current index counts spreads from the left of the screen. In view mode 2 the
 * spread at index k shows, before the provider's cover shift, pages 2k (left) and 2k + 1 (right)
 * of a book turned from the right (mCurlFromRight false), and pages 2m + 1 (left) and 2m (right)
 * with m = count - 1 - k of a book turned from the left. The left mesh shows its back (side 2,
 * drawn turned back as its bitmap comes mirrored), the right mesh its front (side 1). A swipe to
 * the left goes to k + 1, a swipe to the right to k - 1. View mode 1 shows the right mesh alone.
 * <p>
 * Zoom: a point p of the unzoomed view is drawn at p * scale - move, the mapping OnScaleListener
 * reports.
 */
public class CurlView extends View {

    private static final float MAX_SCALE = 6f;

    public CurlMesh mPageLeft = new CurlMesh();
    public CurlMesh mPageRight = new CurlMesh();

    // Whether the side left empty by the first spread is drawn at all.
    public boolean mDrawFirstPageLeft;
    public boolean mDrawFirstPageRight;
    // true for books turned from the left, whose first spread is at the highest index
    public boolean mCurlFromRight;

    private PageProvider mPageProvider;
    private SizeChangedObserver mSizeChangedObserver;
    private TapListener mTapListener;
    private OnScaleListener mOnScaleListener;
    private CurlRenderer.CaptureListener mCaptureListener;

    private int mViewMode = 1;
    private int mCurrentIndex;
    private boolean mDisableCurlAction;
    private boolean mCurling;
    private RectF mContentMargins;

    private float mScale = 1f;
    private float mMoveX;
    private float mMoveY;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private final int mTouchSlop;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mMultiTouch;

    public CurlView(Context context) {
        this(context, null);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTapListener != null) {
                    mTapListener.onTap();
                }
                return true;
            }
        });
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageProvider(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        mCurrentIndex = clampIndex(mCurrentIndex);
        updatePages();
        invalidate();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    public void setTapListener(TapListener tapListener) {
        mTapListener = tapListener;
    }

    public void setOnScaleListener(OnScaleListener onScaleListener) {
        mOnScaleListener = onScaleListener;
    }

    /**
     * The capture is made at the next requestRender.
     */
    public void setCaptureListener(CurlRenderer.CaptureListener captureListener) {
        mCaptureListener = captureListener;
    }

    public int getViewMode() {
        return mViewMode;
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        invalidate();
    }

    /**
     * True while a page is being swiped.
     */
    public boolean isCurling() {
        return mCurling;
    }

    /**
     * While set, touches neither turn, zoom nor tap.
     */
    public void setDisableCurlAction(boolean disableCurlAction) {
        mDisableCurlAction = disableCurlAction;
    }

    public void setCurrentIndex(int index) {
        mCurrentIndex = clampIndex(index);
        updatePages();
        invalidate();
    }

    /**
     * Page area in the units of the original renderer: centred on the view, with the view height
     * spanning 2 (top 1, bottom -1). For one page of w x h pixels in a view of height H: top =
     * h / H, bottom = -h / H, left = -w / H, right = w / H.
     */
    public void setCurlViewContentMargins(RectF margins) {
        mContentMargins = new RectF(margins);
        invalidate();
    }

    /**
     * Zooms to scale around the view centre. There is no animation here, so animate changes
     * nothing.
     */
    public void scaleTo(float scale, boolean animate) {
        zoom(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Book page indexes (before the provider's cover shift) of the left and right page shown.
     */
    public Point getLeftRightPageIndex() {
        if (mViewMode != 2) {
            return new Point(mCurrentIndex, mCurrentIndex);
        }
        if (!mCurlFromRight) {
            return new Point(mCurrentIndex * 2, mCurrentIndex * 2 + 1);
        }
        int spread = getPageCount() - 1 - mCurrentIndex;
        return new Point(spread * 2 + 1, spread * 2);
    }

    /**
     * Asks the provider for the textures of mesh, showing page index at position, and redraws.
     */
    public void updatePage(CurlMesh mesh, int index, PagePosition position) {
        if (mPageProvider != null) {
            RectF page = getPageRect(position);
            mPageProvider.updatePage(mesh, Math.round(page.width()), Math.round(page.height()), index, position);
        }
        invalidate();
    }

    /**
     * Loads the shown pages again, or empties both meshes when there is no provider.
     */
    public void reloadPage() {
        if (mPageProvider == null) {
            mPageLeft.getTexturePage().setTexture(null, 1, 0, 0);
            mPageLeft.getTexturePage().setTexture(null, 2, 0, 0);
            mPageRight.getTexturePage().setTexture(null, 1, 0, 0);
            mPageRight.getTexturePage().setTexture(null, 2, 0, 0);
        } else {
            updatePages();
        }
        invalidate();
    }

    /**
     * Redraws; a capture asked for through setCaptureListener is made now, from the pages as they
     * are.
     */
    public void requestRender() {
        invalidate();
        if (mCaptureListener != null) {
            capture();
        }
    }

    /**
     * The original paused its render thread here; this view has none.
     */
    public void onPause() {
    }

    public void onResume() {
        invalidate();
    }

    /**
     * Touches come from the content layer over this view. One finger: a tap reports onTap, a
     * horizontal swipe at zoom 1 turns the spread, a drag when zoomed pans. Two fingers zoom.
     */
    public void onTouchCurlView(MotionEvent event) {
        if (getVisibility() != View.VISIBLE || mPageProvider == null || mDisableCurlAction) {
            return;
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mMultiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMultiTouch = true;
                if (mCurling) {
                    mCurling = false;
                    curlDone();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMultiTouch) {
                    break;
                }
                float x = event.getX();
                float y = event.getY();
                if (mScale > 1f) {
                    mMoveX -= x - mLastX;
                    mMoveY -= y - mLastY;
                    clampMove();
                    notifyScale();
                    invalidate();
                } else if (!mCurling && Math.abs(x - mDownX) > mTouchSlop
                        && Math.abs(x - mDownX) > Math.abs(y - mDownY)) {
                    mCurling = true;
                    mPageProvider.onPageCurlStarting(mCurrentIndex);
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (mCurling) {
                    mCurling = false;
                    // A swipe to the left shows the spread on the right, and the other way round.
                    float distance = event.getX() - mDownX;
                    if (Math.abs(distance) > getWidth() / 10f) {
                        mCurrentIndex = clampIndex(distance < 0 ? mCurrentIndex + 1 : mCurrentIndex - 1);
                        updatePages();
                        invalidate();
                    }
                    curlDone();
                } else if (mMultiTouch) {
                    mPageProvider.onScaleTo(mScale);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mCurling) {
                    mCurling = false;
                    curlDone();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Told after every swipe, turned or not, since the start of the swipe cleared the embedded
     * content.
     */
    private void curlDone() {
        RectF page = getPageRect(PagePosition.Right);
        mPageProvider.onPageCurlDone(mPageRight.getTexturePage(), Math.round(page.width()),
                Math.round(page.height()), mCurrentIndex);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedObserver != null) {
            mSizeChangedObserver.onSizeChanged(w, h);
        }
        updatePages();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(-mMoveX, -mMoveY);
        canvas.scale(mScale, mScale);
        drawPages(canvas);
        canvas.restore();
    }

    private void drawPages(Canvas canvas) {
        if (mViewMode == 2) {
            // The first spread leaves one side empty unless the flag for that side is set.
            boolean firstSpread = mCurlFromRight ? mCurrentIndex == getPageCount() - 1 : mCurrentIndex == 0;
            if (!firstSpread || mCurlFromRight || mDrawFirstPageLeft) {
                // The provider hands side 2 mirrored, as the back of a GL sheet needs it: it is
                // turned back here.
                RectF left = getPageRect(PagePosition.Left);
                canvas.save();
                canvas.scale(-1f, 1f, left.centerX(), left.centerY());
                drawTexture(canvas, mPageLeft.getTexturePage().getTexture(2), left);
                canvas.restore();
            }
            if (!firstSpread || !mCurlFromRight || mDrawFirstPageRight) {
                drawTexture(canvas, mPageRight.getTexturePage().getTexture(1), getPageRect(PagePosition.Right));
            }
        } else {
            drawTexture(canvas, mPageRight.getTexturePage().getTexture(1), getPageRect(PagePosition.Right));
        }
    }

    private void drawTexture(Canvas canvas, Bitmap texture, RectF rect) {
        if (texture != null && !texture.isRecycled()) {
            canvas.drawBitmap(texture, null, rect, mPaint);
        }
    }

    private void updatePages() {
        if (mPageProvider == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Point leftRight = getLeftRightPageIndex();
        updatePage(mPageLeft, leftRight.x, PagePosition.Left);
        updatePage(mPageRight, leftRight.y, PagePosition.Right);
    }

    private int getPageCount() {
        return mPageProvider != null ? mPageProvider.getPageCount() : 0;
    }

    private int clampIndex(int index) {
        int count = getPageCount();
        if (count == 0) {
            return index;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    /**
     * Pixel rect of one page at zoom 1. Two-page mode puts the pages side by side at the view
     * centre; one-page mode centres the page. Without margins a page takes its half (or all) of
     * the view.
     */
    private RectF getPageRect(PagePosition position) {
        float width = getWidth();
        float height = getHeight();
        float pageWidth;
        float pageHeight;
        if (mContentMargins != null) {
            pageWidth = (mContentMargins.right - mContentMargins.left) * height / 2f;
            pageHeight = (mContentMargins.top - mContentMargins.bottom) * height / 2f;
        } else {
            pageWidth = mViewMode == 2 ? width / 2f : width;
            pageHeight = height;
        }
        float centerX = width / 2f;
        float top = (height - pageHeight) / 2f;
        if (mViewMode != 2) {
            return new RectF(centerX - pageWidth / 2f, top, centerX + pageWidth / 2f, top + pageHeight);
        }
        if (position == PagePosition.Left) {
            return new RectF(centerX - pageWidth, top, centerX, top + pageHeight);
        }
        return new RectF(centerX, top, centerX + pageWidth, top + pageHeight);
    }

    private void zoom(float scale, float focusX, float focusY) {
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale));
        // The content point under the focus stays there.
        float contentX = (focusX + mMoveX) / mScale;
        float contentY = (focusY + mMoveY) / mScale;
        mScale = newScale;
        mMoveX = contentX * mScale - focusX;
        mMoveY = contentY * mScale - focusY;
        clampMove();
        notifyScale();
        invalidate();
    }

    /**
     * Along a side where the zoomed pages are larger than the view, they may not leave a gap at
     * the view edge; along a side where they are smaller, they are centred.
     */
    private void clampMove() {
        RectF content;
        if (mViewMode == 2) {
            content = new RectF(getPageRect(PagePosition.Left));
            content.union(getPageRect(PagePosition.Right));
        } else {
            content = getPageRect(PagePosition.Right);
        }
        mMoveX = clampMove(mMoveX, content.left, content.right, getWidth());
        mMoveY = clampMove(mMoveY, content.top, content.bottom, getHeight());
    }

    private float clampMove(float move, float start, float end, float viewSize) {
        if ((end - start) * mScale <= viewSize) {
            return ((start + end) * mScale - viewSize) / 2f;
        }
        return Math.max(start * mScale, Math.min(end * mScale - viewSize, move));
    }

    private void notifyScale() {
        if (mOnScaleListener != null) {
            mOnScaleListener.onScaleChange(mMoveX, mMoveY, mScale, !mDisableCurlAction,
                    getWidth() * mScale, getHeight() * mScale);
        }
    }

    /**
     * Draws the view into a bitmap and cuts the asked area out of it. The location's y counts
     * from the bottom, as GL reads pixels, so it is turned back to count from the top.
     */
    private void capture() {
        CurlRenderer.CaptureListener listener = mCaptureListener;
        if (listener == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mCaptureListener = null;
        Bitmap frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(frame));

        Rect cutArea = listener.getCutArea();
        int[] location = listener.getLocation();
        int left = cutArea.left + location[0];
        int top = cutArea.top + (getHeight() - cutArea.height() - location[1]);
        Rect area = new Rect(left, top, left + cutArea.width(), top + cutArea.height());
        Bitmap bitmap = null;
        if (area.intersect(0, 0, frame.getWidth(), frame.getHeight())) {
            bitmap = Bitmap.createBitmap(frame, area.left, area.top, area.width(), area.height());
        }
        listener.onCapture(bitmap);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoom(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    public enum PagePosition {
        Left,
        Right
    }

    /**
     * Supplies the page textures. getPageCount is the number of indexes; updatePage fills a mesh
     * for a page index at a position; onPageCurlStarting and onPageCurlDone frame a swipe;
     * onScaleTo is told the zoom at the end of a pinch.
     */
    public interface PageProvider {
        int getPageCount();

        int getRealPageCount();

        void updatePage(CurlMesh mesh, int width, int height, int index, PagePosition page);

        void onPageCurlDone(CurlPage page, int width, int height, int index);

        void onPageCurlStarting(int index);

        void onScaleTo(float scaleFactor);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int w, int h);
    }

    /**
     * Told after each zoom or pan: the offset (moveX, y), the zoom, whether touches are enabled
     * and the zoomed view size.
     */
    public interface OnScaleListener {
        void onScaleChange(float moveX, float y, float scale, boolean isEnable, float newW, float h);
    }
}
