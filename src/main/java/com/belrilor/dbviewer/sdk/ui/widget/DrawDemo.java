/*
 * Draws one sample figure, chosen by an integer type, using the stroke width, color, alpha and
 * color category that callers set through the update methods. init loads the defaults and a scaled
 * bitmap once, and onSizeChanged records the view size. onDraw sets up the shared Paint again from
 * the current fields on every pass. The update methods only store values and never invalidate, so
 * a change appears only once the view is next drawn.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.utils.Constant;

public class DrawDemo extends SurfaceView {
    /**
     * Both sizes stay 0 until onSizeChanged runs, so a draw before layout collapses every figure
     * onto the origin.
     */
    private int mWidthSurface;
    private int mHeightSureface;

    private Paint mPaint;
    private ColorType mColorType;
    private int mColor;
    private int mBold;
    private int mBlur;
    /**
     * Selects the figure in onDraw; a value with no matching case, such as 5, draws nothing but
     * the background.
     */
    private int mType;

    private Bitmap mTouch;
    private Bitmap mTouchScale;

    public DrawDemo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // A SurfaceView skips onDraw by default, and the preview is drawn there.
        setWillNotDraw(false);

        mBold = Constant.MEMO_STROKE_WIDTH_DEFAULT_VALUE;
        mBlur = Constant.MEMO_ALPHA_DEFAULT_VALUE;
        mType = 0;
        mColor = ActivityCompat.getColor(context, R.color.viewdb_memo_red);

        mPaint = new Paint();

        mPaint.setStrokeWidth(mBold);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAlpha(mBlur);

        mTouch = BitmapFactory.decodeResource(getResources(), com.belrilor.dbviewer.sdk.R.drawable.icon_hand);
        // Scaled to a fixed 80 by 80 so that type 6 can center it by subtracting 40 from the
        // midpoint.
        mTouchScale = Bitmap.createScaledBitmap(mTouch, 80, 80, true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStrokeWidth(mBold);

        // mColorType is null until updateColorType is called, and null is not WHITE, so the
        // background starts white. A WHITE color or type 4 gets black instead, so a white stroke
        // or white dot stays visible.
        if(mColorType != ColorType.WHITE && mType != 4) {
            setBackgroundColor(Color.parseColor("#FFFFFF"));
        }else {
            setBackgroundColor(Color.parseColor("#000000"));
        }

        // Color and alpha are applied again on every draw because cases 4 and 6 overwrite them on
        // the shared Paint.
        mPaint.setColor(mColor);
        mPaint.setAlpha(mBlur);
        mPaint.setStrokeCap(Paint.Cap.ROUND);


        switch (mType) {

            case 0:
                // Integer division on the sizes: in a 400 by 400 view the curve starts at (50, 50)
                // and ends at (350, 350), passing through two quadratic segments joined at (200,
                // 200).
                PointF start = new PointF(mWidthSurface/8, mHeightSureface/8);
                PointF control1 = new PointF(mWidthSurface*7/16, mWidthSurface*7/32);
                PointF middle = new PointF(mWidthSurface/2, mWidthSurface/2);
                PointF control2 = new PointF(mWidthSurface*9/16, mWidthSurface*25/32);
                PointF end = new PointF(mWidthSurface*7/8, mHeightSureface*7/8);
                mPaint.setAntiAlias(true);
                Path path = new Path();
                path.moveTo(start.x, start.y);
                path.quadTo(control1.x, control1.y, middle.x, middle.y);
                path.quadTo(control2.x, control2.y, end.x, end.y);
                canvas.drawPath(path, mPaint);
                break;
            case 1:
                canvas.drawLine(mWidthSurface/8, mHeightSureface/8, mWidthSurface*7/8, mHeightSureface*7/8, mPaint);
                break;
            case 2:
                // In a 700-wide view the left and right edges land at 100 and 600; the oval in
                // type 3 uses the same bounds.
                canvas.drawRect(new RectF(mWidthSurface/7, mHeightSureface/7, mWidthSurface*6/7, mHeightSureface*6/7), mPaint);

                break;
            case 3:
                canvas.drawOval(new RectF(mWidthSurface/7, mHeightSureface/7, mWidthSurface*6/7, mHeightSureface*6/7), mPaint);
                break;
            case 4:
                //선지우기
                mPaint.setColor(Color.WHITE);
                mPaint.setAlpha(255);
                mPaint.setStyle(Paint.Style.FILL);
                // A filled circle of radius mBold/2 at (w/2, w/2) shows the stroke's real
                // thickness; with mBold 20 the radius is 10. Style returns to STROKE afterwards
                // because the Paint is kept between draws.
                canvas.drawCircle(mWidthSurface/2,mWidthSurface/2,mBold/2,mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                break;

            case 6:
                //터치
                mPaint.setColor(Color.parseColor("#E4E4E4"));
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0,0,mWidthSurface,mWidthSurface,mPaint);
                canvas.drawBitmap(mTouchScale,mWidthSurface/2 -40,mWidthSurface/2 -40,mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidthSurface = w;
        mHeightSureface = h;
    }

    public void updateType(int type) {
        mType = type;
    }

    public void updateColor(int color) {
        mColor = color;
    }

    public void updateColorType(ColorType color) {
        mColorType = color;
    }

    public void updateBold(int bold) {
        mBold = bold;
    }
    public void updateBlur(int blur) {
        mBlur = blur;
    }


    public enum ColorType {WHITE, BLACK, GREEN, RED, BLUE, YELLOW, SKY_BLUE}

}
