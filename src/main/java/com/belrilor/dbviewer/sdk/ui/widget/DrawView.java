/*
 * Shows a draggable square selection over a dimmed view and reports its bounds. The constructor
 * and init place four corner handles (ColorBall objects built on point0 to point3) around a
 * centered square and store the page edges it may not leave. onDraw dims the whole view, erases
 * the square and draws the handles and outline. onTouchEvent either drags one corner, keeping the
 * shape rectangular, or slides the whole square, pulling it back inside the page edges in both
 * cases. getClippingRect reads the current corners, and the listener hears about taps that hit
 * neither a handle nor the square.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.util.ArrayList;

public class DrawView extends View {

    private OnActionListener mOnActionListener;
    private ArrayList<ColorBall> colorballs;
    Paint paint;
    /**
     * Index of the handle being dragged; -1, set on each ACTION_DOWN, means the gesture grabbed no
     * handle.
     */
    private int balID = 0;
    Canvas mcanvas;
    PorterDuffXfermode p = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Last finger position while sliding the whole square; each move measures its step from here
     * and then overwrites it.
     */
    Point startMovePoint;
    Point point0;  //Left Top
    Point point1;  //Right Top
    Point point2;  //Right Bottom
    Point point3;  //Left Bottom
    private boolean isLanscape = false;
    int mPage = 0;
    /**
     * After init these hold the page's right and bottom edges, not sizes: with a left margin of 40
     * and a white area 600 wide, mPageWidth becomes 640. mPageX and mPageY hold the left and top
     * edges.
     */
    int mPageWidth, mPageHeight;
    int mTotalPage;
    int mPart = 2;
    boolean mIsDirLeft = false;
    int mPageX = 0;
    int mPageY = 0;

    private float mWhiteAreaWidth;
    private float mScreenWidth;
    private float mScreenHeight;

    private float mActualMarginLeft;
    private float mActualMarginTop;

    private float mWhiteAreaHeight;

    private boolean mShowClippingArea = false;
    private int mViewTwoPage = 0;

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public DrawView(Context context, int page, boolean isDirLeft, int pageWidth, int pageHeight, int total, int viewTwo, boolean showClippingArea, float whiteAreaWidth, float ScreenWidth, float ScreenHeight, float actualMarginLeft, float actualMarginTop, float whiteAreaHeight){
        super(context);

        mWhiteAreaWidth = whiteAreaWidth;
        mScreenWidth = ScreenWidth;
        mScreenHeight = ScreenHeight;
        mActualMarginLeft = actualMarginLeft;
        mActualMarginTop = actualMarginTop;
        mWhiteAreaHeight = whiteAreaHeight;
        mShowClippingArea = showClippingArea;


        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLanscape = true;
        } else {
            isLanscape = false;
        }

        // A page below 1 is treated as page 1, so the first-page checks below and in init apply to
        // it.
        if (page <1){
            page = 1;
        }
        mViewTwoPage = viewTwo;
        // In portrait, on the first page, and on the last landscape page, the page width is used
        // as given; other landscape pages count as two pages side by side, so 500 becomes 1000.
        if (page == 1 || (page == total && isLanscape) || !isLanscape){
            mPageWidth = pageWidth;
        } else {
            if (isLanscape) {
                mPageWidth = pageWidth *2;
            }
        }
        mPageHeight = pageHeight;
        mTotalPage = total;
        mPage = page;
        mIsDirLeft = isDirLeft;
        init(context);
    }

    private void init(Context context) {

        // Side length of the starting square in pixels. In landscape two-page view it shrinks to
        // fit a white area narrower than 200, but never below 50: a 120-wide area gives 120, and a
        // 30-wide area gives 50.
        int ballSize = 200;
        if (isLanscape && mViewTwoPage == BookBasicModel.TwoPageType.TwoPage.ordinal()){
            if (ballSize > mWhiteAreaWidth){
                if (mWhiteAreaWidth < 50){
                    ballSize = 50;
                }else{
                    ballSize = (int)mWhiteAreaWidth;
                }
            }
        }

        paint = new Paint();
        setFocusable(true);
        mcanvas = new Canvas();
        point0 = new Point();  //Left Top
        point1 = new Point();  //Right Top
        point2 = new Point();  //Right Bottom
        point3 = new Point();  //Left Bottom

        if (mViewTwoPage == BookBasicModel.TwoPageType.OnePage.ordinal() && isLanscape){
            //한면 가로 모드
            point0.x = (int)(mScreenWidth - ballSize) / 2;
            point0.y = (int)(mScreenHeight - ballSize) / 2;

            mPageX = (int)(mActualMarginLeft);
            mPageWidth = (int)(mActualMarginLeft + mWhiteAreaWidth);

            mPageY = (int)(mActualMarginTop);
            mPageHeight = (int)(mActualMarginTop + mWhiteAreaHeight);
        } else if (mPage == 1 || mPage == mTotalPage || mPage == mTotalPage-1){
            if (isLanscape) {
                // On the first and the last two pages in landscape, the square is centered within
                // the white area: a margin of 40 and a width of 600 put its left edge at 240.
                point0.x = (int) (mActualMarginLeft + ((mWhiteAreaWidth) / 2) - (ballSize / 2));
                point0.y = (int)(mScreenHeight - ballSize) / 2;

                mPageX = (int)(mActualMarginLeft);
                mPageWidth = (int)(mActualMarginLeft + mWhiteAreaWidth);

                mPageY = (int)(mActualMarginTop);
                mPageHeight = (int)(mActualMarginTop + mWhiteAreaHeight);
            } else {
                point0.x = (int)(mScreenWidth - ballSize) / 2;
                point0.y = (int)(mScreenHeight - ballSize) / 2;

                // In portrait the horizontal limits are 0 and the full screen width, while the
                // vertical limits still follow the white area.
                mPageX = 0;
                mPageWidth = (int)mScreenWidth;

                mPageY = (int)(mActualMarginTop);
                mPageHeight = (int)(mActualMarginTop + mWhiteAreaHeight);
            }
        }else {
            if (isLanscape) {
                if (mViewTwoPage == BookBasicModel.TwoPageType.TwoPage.ordinal()
                    && isLanscape){
                    // The doubled width stays in the field, so the square is centered on twice the
                    // given width: 1280 becomes 2560 and the left edge lands at 1180.
                    mScreenWidth *= 2;
                }
                point0.x = (int)(mScreenWidth - ballSize) / 2;
                point0.y = (int)(mScreenHeight - ballSize) / 2;

                mPageX = (int)(mActualMarginLeft);
                mPageWidth = (int)(mActualMarginLeft + mWhiteAreaWidth);

                mPageY = (int)(mActualMarginTop);
                mPageHeight = (int)(mActualMarginTop + mWhiteAreaHeight);
            }else{
                point0.x = (int)(mScreenWidth - ballSize) / 2;
                point0.y = (int)(mScreenHeight - ballSize) / 2;

                mPageX = 0;
                mPageWidth = (int)mScreenWidth;

                mPageY = (int)(mActualMarginTop);
                mPageHeight = (int)(mActualMarginTop + mWhiteAreaHeight);
            }
        }

        // The other three corners follow clockwise from point0, one ballSize apart, giving a
        // square; each ball's list index matches the numbering in getClippingRect's diagram.
        point1.x = point0.x + ballSize;
        point1.y = point0.y;
        point2.x = point1.x;
        point2.y = point1.y + ballSize;
        point3.x = point0.x;
        point3.y = point0.y + ballSize;

        colorballs = new ArrayList<>();
        colorballs.add(0, new ColorBall(context, R.drawable.gray_circle, point0, 0));
        colorballs.add(1, new ColorBall(context, R.drawable.gray_circle, point1, 1));
        colorballs.add(2, new ColorBall(context, R.drawable.gray_circle, point2, 2));
        colorballs.add(3, new ColorBall(context, R.drawable.gray_circle, point3, 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Half-transparent black over the whole view dims everything outside the selection.
        paint.setColor(Color.parseColor("#80000000"));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        paint.setXfermode(null);

        canvas.drawPaint(paint);

        // Set clipping region and punch a hole, leaving that clear
        paint.setXfermode(p);
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        if (mShowClippingArea) {
            // Without mShowClippingArea nothing is erased, so the whole view stays dimmed and no
            // handles are drawn.
            canvas.drawRect(point0.x, point0.y, point2.x, point2.y, paint);

            for (ColorBall ball : colorballs) {
                // Each handle bitmap is centered on its ball's coordinates. A fresh Paint is used
                // so that the CLEAR mode still set on the field does not erase the bitmap.
                canvas.drawBitmap(ball.getBitmap(), ball.getX() - ball.getWidthOfBall() / 2, ball.getY() - ball.getHeightOfBall() / 2, new Paint());
            }

            // This local Paint shadows the field for the same reason, so the white one-pixel
            // outline is drawn rather than erased.
            Paint paint =  new Paint(Paint.DITHER_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1.f);

            RectF line = new RectF();
            line.set(point0.x, point0.y,point2.x, point2.y);
            canvas.drawRect(line, paint);
        }
    }

    private boolean touchInsideClippingArea(int x, int y) {
        Rect r=new Rect();
        // The bounds run from ball 0 to ball 2; Rect.contains counts the left and top edges as
        // inside, but not the right and bottom ones.
        r.set(colorballs.get(0).getX(), colorballs.get(0).getY(), colorballs.get(2).getX(), colorballs.get(2).getY());
        return r.contains(x,y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_MOVE change anything; on ACTION_UP the selection stays where
        // it was left.
        int eventaction = event.getAction();

        int X = (int) event.getX();
        int Y = (int) event.getY();
        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                balID = -1;

                startMovePoint = new Point(X, Y);

                for (ColorBall ball : colorballs) {
                    // check if inside the bounds of the ball (circle)
                    // get the center for the ball
                    int centerX = ball.getX();
                    int centerY = ball.getY();

                    // calculate the radius from the touch to the center of the ball
                    double radCircle = Math.sqrt((double) (((centerX - X) * (centerX - X)) + (centerY - Y) * (centerY - Y)));

                    // A touch grabs a handle if it lands within twice the bitmap's width of the
                    // handle's center, so a 40-pixel handle responds up to 80 pixels away; the
                    // first ball in list order within reach wins.
                    if (radCircle < ball.getWidthOfBall()*2) {

                        balID = ball.getID();
                        invalidate();
                        break;
                    }
                    invalidate();
                }
                // notify the listener when neither a ball nor the clipping area was touched
                if (!touchInsideClippingArea(X, Y) && balID == -1) {
                    if (mOnActionListener !=null){
                        mOnActionListener.onTouchOutSideClipping();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (balID > -1) {

                    // Dragged corners may not come closer than CLIPPING_MIN_SIZE to their
                    // neighbours: dragging ball 0 while ball 1 sits at x 500, with a minimum of
                    // 100, caps x at 400.
                    int ballWidth = Constant.CLIPPING_MIN_SIZE;

                    // move the balls the same as the finger
                    //경계선지정
                    switch (balID){
                        case 0:
                            if (X > point1.x - ballWidth) {
                                X = point1.x - ballWidth;
                            }
                            if (Y > point3.y - ballWidth) {
                                Y = point3.y - ballWidth;
                            }
                            break;
                        case 1:
                            if (X < point0.x + ballWidth) {
                                X = point0.x + ballWidth;
                            }
                            if (Y > point2.y - ballWidth) {
                                Y = point2.y - ballWidth;
                            }
                            break;

                        case 2:
                            if (X < point3.x + ballWidth) {
                                X = point3.x + ballWidth;
                            }
                            if (Y < point1.y + ballWidth) {
                                Y = point1.y + ballWidth;
                            }
                            break;

                        case 3:
                            if (X > point2.x - ballWidth) {
                                X = point2.x - ballWidth;
                            }
                            if (Y < point0.y + ballWidth) {
                                Y = point0.y + ballWidth;
                            }
                            break;
                    }
                    colorballs.get(balID).setX(X);
                    colorballs.get(balID).setY(Y);

                    // move another ball to make a rectangle
                    switch (balID){
                        case 0:
                        case 2:
                            colorballs.get(1).setX(colorballs.get(2).getX());
                            colorballs.get(1).setY(colorballs.get(0).getY());
                            colorballs.get(3).setX(colorballs.get(0).getX());
                            colorballs.get(3).setY(colorballs.get(2).getY());
                            break;

                        case 1:
                        case 3:
                            colorballs.get(0).setX(colorballs.get(3).getX());
                            colorballs.get(0).setY(colorballs.get(1).getY());
                            colorballs.get(2).setX(colorballs.get(1).getX());
                            colorballs.get(2).setY(colorballs.get(3).getY());
                            break;
                        default:
                            break;
                    }

                    //page check
                    if (mPageY > point0.y || mPageHeight < point2.y) {
                        if (mPageY > point0.y && colorballs.get(0).getY() != mPageY && colorballs.get(1).getY() != mPageY) {
                            colorballs.get(0).setY(mPageY);
                            colorballs.get(1).setY(mPageY);
                        } else {
                            colorballs.get(2).setY(mPageHeight);
                            colorballs.get(3).setY(mPageHeight);
                        }
                    }

                    // Same for the sides: a left edge past mPageX is moved to it; otherwise the
                    // right edge is set to mPageWidth.
                    if (mPageX > point0.x || mPageWidth < point2.x) {
                        if (mPageX > point0.x) {
                            colorballs.get(0).setX(mPageX);
                            colorballs.get(3).setX(mPageX);
                        } else {
                            colorballs.get(1).setX(mPageWidth);
                            colorballs.get(2).setX(mPageWidth);
                        }
                    }
                    invalidate();
                } else if (startMovePoint != null) {
                    // The previous finger position must lie within point0 to point2, edges
                    // included, for the step to be applied.
                    if (startMovePoint.x >= point0.x && startMovePoint.x <= point2.x && startMovePoint.y >= point0.y && startMovePoint.y <= point2.y) {
                        // The step is measured from the previous event, not from ACTION_DOWN:
                        // moving from (300, 300) to (310, 295) shifts every corner by (10, -5).
                        int movedX = X - startMovePoint.x;
                        int movedY = Y - startMovePoint.y;

                        startMovePoint.x = X;
                        startMovePoint.y = Y;

                        colorballs.get(0).addX(movedX);
                        colorballs.get(1).addX(movedX);
                        colorballs.get(2).addX(movedX);
                        colorballs.get(3).addX(movedX);

                        colorballs.get(0).addY(movedY);
                        colorballs.get(1).addY(movedY);
                        colorballs.get(2).addY(movedY);
                        colorballs.get(3).addY(movedY);

                        if ((point0.y <= mPageY) || (point3.y >= mPageHeight)) {
                            // The point0 to point3 distance is kept as the height. The edge that
                            // reached the page bound is pinned to it, and the opposite edge is
                            // placed that far away, so a 200-tall square hitting mPageY 50 ends up
                            // spanning 50 to 250 and keeps its size.
                            double distance = Math.sqrt(((point0.x - point3.x) * (point0.x - point3.x)) + (point0.y - point3.y) * (point0.y - point3.y));
                            if (point0.y <= mPageY) {
                                colorballs.get(0).setY(mPageY);
                                colorballs.get(1).setY(mPageY);
                                colorballs.get(2).setY(colorballs.get(1).getY() + (int)distance);
                                colorballs.get(3).setY(colorballs.get(0).getY() + (int)distance);
                            } else {
                                colorballs.get(2).setY(mPageHeight);
                                colorballs.get(3).setY(mPageHeight);
                                colorballs.get(0).setY(colorballs.get(3).getY() - (int)distance);
                                colorballs.get(1).setY(colorballs.get(2).getY() - (int)distance);
                            }
                        }

                        if ((point0.x <= mPageX) || point1.x >= mPageWidth) {
                            // Same for width, measured along the top edge, pinning the left side
                            // to mPageX or the right side to mPageWidth.
                            double distance = Math.sqrt(((point0.x - point1.x) * (point0.x - point1.x)) + (point0.y - point1.y) * (point0.y - point1.y));

                            if (point0.x <= mPageX) {
                                colorballs.get(0).setX(mPageX);
                                colorballs.get(3).setX(mPageX);
                                colorballs.get(1).setX(colorballs.get(0).getX() + (int)distance);
                                colorballs.get(2).setX(colorballs.get(3).getX() + (int)distance);
                            } else {
                                colorballs.get(1).setX(mPageWidth);
                                colorballs.get(2).setX(mPageWidth);
                                colorballs.get(0).setX(colorballs.get(1).getX() - (int)distance);
                                colorballs.get(3).setX(colorballs.get(2).getX() - (int)distance);
                            }
                        }
                        invalidate();
                    }
                }
                break;

            default:
                break;
        }
        invalidate();
        // Returning true consumes ACTION_DOWN, which lets the view keep receiving the ACTION_MOVE
        // events of the same gesture.
        return true;
    }


    // A method to return the clipping area.
    // 0 ----------1
    // |           |
    // |           |
    // |           |
    // 3 ----------2
    // cropping area
    public Rect getClippingRect() {
        // Coordinates are in this view's space, taken from the top-left and bottom-right corners;
        // each edge is also written to the debug log.
        Rect crop = new Rect();
        crop.left   = point0.x;
        crop.top    = point0.y;
        crop.right  = point2.x;
        crop.bottom = point2.y;
        Log.d("Clipping", "Left   = " + point0.x);
        Log.d("Clipping", "Top    = " + point0.y);
        Log.d("Clipping", "Right  = " + point2.x);
        Log.d("Clipping", "Bottom = " + point2.y);
        return crop;
    }

    public interface OnActionListener {
        void onTouchOutSideClipping();
    }

    /**
     * Passing null turns the callback off, since onTouchEvent checks for null before calling it.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.mOnActionListener = onActionListener;
    }

}
