/*
 * Shows one or two page images as a memo layer, lets the user draw curves, straight lines,
 * rectangles, ovals or erase over them, and passes the edited bitmap to a MemoBridge to be saved.
 * Page and margin changes go through refreshWithDelay to onRefresh once the view has a size;
 * onRefresh decodes the pages into the mutable mBitmap and sets up mCanvas to map view coordinates
 * onto bitmap coordinates. The touch handlers build mPath or mRecF in view coordinates. onDraw
 * shows the shape as a preview and, once the stroke ends, draws it into mCanvas and starts run()
 * on a worker thread to save. mCountTask, mSavingMemoBitmap and mShouldRecycle are shared with
 * that thread under the instance lock, so a bitmap is not recycled while it is being saved.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.ConfigurationObjectWrapper;
import com.belrilor.dbviewer.sdk.task.AbortableRunnable;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;

public class DrawBook extends View implements Runnable {
	/**
	 * Alpha levels indexed by the memo blur setting 0 to 4; initView uses index 2 (127) when there
	 * is no configuration.
	 */
	public static final int[] MEMO_BLUR_VALUES = { 20, 63, 127, 191, 255 };
	/**
	 * Stroke widths indexed by the memo bold setting 0 to 4; the default index 2 gives 19.
	 */
	public static final int[] MEMO_BOLD_VALUES = { 5, 12, 19, 26, 32 };
	/**
	 * run() calls saveImageMemo on a worker thread after each committed stroke; isResetData, read
	 * once in the constructor, decides whether the shared paints are rebuilt and the configuration
	 * is applied.
	 */
	public interface MemoBridge {
		void saveImageMemo(Bitmap memoBitmap);

		boolean isResetData();
	}

	/**
	 * Values for mType that onTouchEvent dispatches on; TOUCH also switches draw mode off, so
	 * touches pass through the view.
	 */
	public interface DrawType {
		int CURVE = 0;
		int STRAIGHT = 1;
		int RECTANGLE = 2;
		int OVAL = 3;
		int ERASER = 4;
		int ERASER_ALL = 5;
		int TOUCH = 6;
	}

	private float mFixedWidth, mFixedHeight;
	/**
	 * Static, so every DrawBook shares these paints; they are rebuilt only when the bridge reports
	 * reset data, and otherwise keep the last settings.
	 */
	private static com.belrilor.dbviewer.sdk.utils.Paint mPaint, mClearPaint;
	private static Paint mBitmapPaint;

	/**
	 * Pending save requests, read and written under the instance lock; onDraw starts a save thread
	 * only when this goes from 0 to 1.
	 */
	private int mCountTask = 0;
	private String mLeftPage, mRightPage;
	private DrawDemo.ColorType mColorType;
	private RectF mRecF;
	/**
	 * Static, so the chosen tool carries over to every instance.
	 */
	private static int mType = DrawType.CURVE;
	private float mMarginLeft, mMarginTop;
	private MemoBridge mMemoBridge;
	/**
	 * mIsDrawing is true while a finger is down and false once a stroke ends, which tells onDraw
	 * to commit it; mIsEraserAll false marks a clear-all still waiting to be saved; mShouldRecycle
	 * hands a recycle over to the save thread.
	 */
	private boolean mIsDrawMode, mShouldRecycle, mIsDrawing, mIsEraserAll;
	private int mWidth, mHeight;
	/**
	 * True while run() is inside saveImageMemo, so reset and recycleBitmap must not recycle the
	 * bitmap.
	 */
	private boolean mSavingMemoBitmap;
	private int mViewMode;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * mScreenRect is the view area where the bitmap is shown and mBitmapRect is the bitmap area it
	 * maps to; a null mScreenRect makes onDraw draw nothing and onTouchEvent ignore touches.
	 */
	private Rect mScreenRect, mBitmapRect;
	private float mStartX, mLastX, mStartY, mLastY;
	private Path mPath;
	/**
	 * Path segments added since the last commit.
	 */
	private int mPathSize;
	private AbortableRunnable mRefreshRunnable;
	private Context mContext;

	public DrawBook(Context context, MemoBridge memoBridge, ConfigurationObjectWrapper object, float fixedWidth,
			float fixedHeight) {
		super(context);
		this.mContext = context;
		mFixedWidth = fixedWidth;
		mFixedHeight = fixedHeight;
		mMemoBridge = memoBridge;
		mIsDrawMode = false;
		// Starting with mIsDrawing true and mIsEraserAll true keeps onDraw from committing or
		// saving before the first stroke.
		mIsDrawing = true;
		mIsEraserAll = true;
		mWidth = mHeight = 0;
		if (memoBridge.isResetData()) {
			mClearPaint = new com.belrilor.dbviewer.sdk.utils.Paint(1.0f);
			mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mClearPaint.setAlpha(0);
			mClearPaint.setStrokeWidth(19);
			mClearPaint.setStyle(Paint.Style.STROKE);
			mClearPaint.setAntiAlias(true);
			mClearPaint.setStrokeJoin(Paint.Join.ROUND);
			mClearPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint = new com.belrilor.dbviewer.sdk.utils.Paint(1.0f);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			mBitmapPaint.setStyle(Paint.Style.STROKE);
			mBitmapPaint.setAntiAlias(true);
			mBitmapPaint.setStrokeJoin(Paint.Join.ROUND);
			mBitmapPaint.setStrokeCap(Paint.Cap.ROUND);
			initView(object);
		}
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setMarginTop(float margin) {
		mMarginTop = margin;
		// A nonzero area means the view has been measured; before that, onSizeChanged schedules
		// the refresh.
		if (mWidth * mHeight != 0) {
			refreshWithDelay();
		}
	}

	/**
	 * Cancels any refresh still pending, so several page or margin changes within 200 ms lead to
	 * one onRefresh; new Handler() binds to the calling thread's Looper, so callers need a thread
	 * that has one.
	 */
	public void refreshWithDelay() {
		if (mRefreshRunnable != null) {
			mRefreshRunnable.cancel();
		}
		mRefreshRunnable = new AbortableRunnable() {
			@Override
			public void run() {
				// A refresh replaced by a newer call returns without doing anything.
				if (mAborted)
					return;
				onRefresh();
			}
		};
		new Handler().postDelayed(mRefreshRunnable, 200);
	}

	public float getMarginTop() {
		return mMarginTop;
	}

	public void setMarginLeft(float margin) {
		mMarginLeft = margin;
		if (mWidth * mHeight != 0) {
			refreshWithDelay();
		}
	}

	public float getMarginLeft() {
		return mMarginLeft;
	}

	/**
	 * With no configuration it uses the curve tool, index 2 of both tables and red; otherwise the
	 * blur and bold values must be valid indexes 0 to 4, and color codes outside 0 to 6 leave the
	 * color unchanged.
	 */
	private void initView(ConfigurationObjectWrapper object) {
		if (object == null) {
			Log.d("MemoDebug", "mTypeMemo = " + mType);
			mType = DrawBook.DrawType.CURVE;
			this.setStrokeWidth(MEMO_BOLD_VALUES[2]);
			this.setPaintAlpha(MEMO_BLUR_VALUES[2]);
			this.setPaintColor(R.color.viewdb_memo_red);
		} else {
			mType = object.getMemoType();
			this.setPaintAlpha(MEMO_BLUR_VALUES[object.getMemoBlur()]);
			this.setStrokeWidth(MEMO_BOLD_VALUES[object.getMemoBold()]);
			switch (object.getMemoColor()) {
			case 0:
				this.setPaintColor(R.color.viewdb_memo_white);
				break;
			case 1:
				this.setPaintColor(R.color.viewdb_memo_black);
				break;
			case 2:
				this.setPaintColor(R.color.viewdb_memo_green);
				break;
			case 3:
				this.setPaintColor(R.color.viewdb_memo_red);
				break;
			case 4:
				this.setPaintColor(R.color.viewdb_memo_blue);
				break;
			case 5:
				this.setPaintColor(R.color.viewdb_memo_yellow);
				break;
			case 6:
				this.setPaintColor(R.color.viewdb_memo_skyblue);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A viewMode of 1 shows one page across the full width; any other mode is a spread, where a
	 * null path means that side has no page.
	 */
	public void loadPage(String leftPage, String rightPage, int viewMode) {
		mLeftPage = leftPage;
		mRightPage = rightPage;
		mViewMode = viewMode;
		if (mWidth * mHeight != 0) {
			refreshWithDelay();
		}
	}

	/**
	 * Drawing uses a software layer and viewing uses a hardware layer.
	 */
	public void setDrawMode(boolean isDraw) {
		mIsDrawMode = isDraw;
		if (isDraw) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	public boolean isDrawMode() {
		return mIsDrawMode;
	}

	/**
	 * The argument is a color resource id, resolved through the context.
	 */
	public void setPaintColor(int color) {
		mPaint.setColor(ActivityCompat.getColor(getContext(), color));
	}

	public void setPaintAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	/**
	 * Both paints are set, so the eraser is always as wide as the pen.
	 */
	public void setStrokeWidth(float strokeWidth) {
		mPaint.setStrokeWidth(strokeWidth);
		mClearPaint.setStrokeWidth(strokeWidth);
	}

	/**
	 * ERASER_ALL keeps the current tool: it clears the bitmap to transparent and sets mIsEraserAll
	 * false so the next onDraw saves the empty bitmap; with no bitmap nothing happens. Type 6 is
	 * TOUCH.
	 */
	public void setType(int type) {
		Log.d("MemoDebug", "setTypeMemo = " + type);
		if (type == DrawType.ERASER_ALL) {
			if (mBitmap != null) {
				mIsEraserAll = false;
				mBitmap.eraseColor(0);
				invalidate();
			}
		} else if (type == 6) {
			setDrawMode(false);
			mType = type;
		} else {
			setDrawMode(true);
			mType = type;
		}
	}

	public int getPaintColor() {
		return mPaint.getColor();
	}

	public int getPaintAlpha() {
		return mPaint.getAlpha();
	}

	public float getStrokeWidth() {
		return mPaint.getStrokeWidth();
	}

	public int getType() {
		return mType;
	}

	public void setColorType(DrawDemo.ColorType colorType) {
		mColorType = colorType;
	}

	public DrawDemo.ColorType getColorType() {
		return mColorType;
	}

	/**
	 * Returns mIsDrawMode, so outside draw mode the event is not consumed and reaches the views
	 * underneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (mIsDrawMode && mScreenRect != null) {
			switch (mType) {
			case DrawType.CURVE:
				onTouchEventCurveLine(event);
				break;
			case DrawType.STRAIGHT:
				onTouchEventLine(event);
				break;
			case DrawType.RECTANGLE:
			case DrawType.OVAL:
				onTouchEventRectangle(event);
				break;
			case DrawType.ERASER:
				onTouchEventErase(event);
				break;
			case DrawType.ERASER_ALL:
				break;
			}
		}
		return mIsDrawMode;
	}

	/**
	 * Synchronized with reset and the save thread's locked blocks. There are three layouts: single
	 * mode uses one bitmap between the margins, a spread with one page uses half the width, and a
	 * spread with both pages builds a double-width bitmap. oldpageX and oldpageY are the screen
	 * origin of the bitmap.
	 */
	private synchronized void onRefresh() {
		float oldpageX = mMarginLeft;
		float oldpageY = mMarginTop;
		if (mViewMode == 1 && (mLeftPage != null || mRightPage != null)) {
			if (mBitmap != null) {
				recycleBitmap();
				mBitmap = null;
			}
			// inMutable lets mCanvas draw onto the decoded page; when decoding returns null, a
			// blank fixed-size bitmap is used instead.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			if (mLeftPage != null) {
				mBitmap = BitmapFactory.decodeFile(mLeftPage, options);
			} else {
				mBitmap = BitmapFactory.decodeFile(mRightPage, options);
			}
			if (mBitmap == null) {
				mBitmap = Bitmap.createBitmap((int) mFixedWidth, (int) mFixedHeight, Bitmap.Config.ARGB_8888);
			}
			mCanvas = new Canvas(mBitmap);
			// The source rect uses the fixed page size rather than the decoded bitmap's size.
			mBitmapRect = new Rect(0, 0, (int) mFixedWidth, (int) mFixedHeight);
			mScreenRect = new Rect((int) mMarginLeft, (int) mMarginTop, mWidth - (int) mMarginLeft,
					mHeight - (int) mMarginTop);
		} else {
			if (mLeftPage == null || mRightPage == null) {
				if (mLeftPage != null) {
					if (mBitmap != null) {
						recycleBitmap();
						mBitmap = null;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					mBitmap = BitmapFactory.decodeFile(mLeftPage, options);
					if (mBitmap == null) {
						mBitmap = Bitmap.createBitmap((int) mFixedWidth, (int) mFixedHeight, Bitmap.Config.ARGB_8888);
					}
					mCanvas = new Canvas(mBitmap);
					mBitmapRect = new Rect(0, 0, (int) mFixedWidth, (int) mFixedHeight);
					mScreenRect = new Rect((int) mMarginLeft, (int) mMarginTop, mWidth / 2, mHeight - (int) mMarginTop);
				} else if (mRightPage != null) {
					if (mBitmap != null) {
						recycleBitmap();
						mBitmap = null;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					mBitmap = BitmapFactory.decodeFile(mRightPage, options);
					if (mBitmap == null) {
						mBitmap = Bitmap.createBitmap((int) mFixedWidth, (int) mFixedHeight, Bitmap.Config.ARGB_8888);
					}
					mCanvas = new Canvas(mBitmap);
					// The right page starts at the view's center, so that becomes the x origin of
					// the canvas transform.
					oldpageX = mWidth / 2;
					mBitmapRect = new Rect(0, 0, (int) mFixedWidth, (int) mFixedHeight);
					mScreenRect = new Rect(mWidth / 2, (int) mMarginTop, mWidth - (int) mMarginLeft,
							mHeight - (int) mMarginTop);
				} else {
					if (mBitmap != null) {
						recycleBitmap();
						mBitmap = null;
					}
					mCanvas = null;
					mBitmapRect = null;
					mScreenRect = null;
				}
			} else {
				// Both pages are copied side by side into a new double-width bitmap, and each
				// decoded temporary is recycled after being drawn.
				mBitmap = Bitmap.createBitmap((int) mFixedWidth * 2, (int) mFixedHeight, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
				Bitmap bmpTemp;
				bmpTemp = BitmapFactory.decodeFile(mLeftPage);
				if (bmpTemp != null) {
					mCanvas.drawBitmap(bmpTemp, 0, 0, mBitmapPaint);
					bmpTemp.recycle();
				}
				bmpTemp = BitmapFactory.decodeFile(mRightPage);
				if (bmpTemp != null) {
					mCanvas.drawBitmap(bmpTemp, mFixedWidth, 0, mBitmapPaint);
					bmpTemp.recycle();
				}
				mBitmapRect = new Rect(0, 0, (int) mFixedWidth * 2, (int) mFixedHeight);
				mScreenRect = new Rect((int) mMarginLeft, (int) mMarginTop, mWidth - (int) mMarginLeft,
						mHeight - (int) mMarginTop);
			}
		}
		// Maps view coordinates onto the bitmap, bitmapX = (viewX - oldpageX) * scaleX; for
		// example, a 1000 px bitmap shown across 500 px with a 40 px margin maps touch x = 290 to
		// (290 - 40) * 2 = 500.
		if (mScreenRect != null && mBitmapRect != null) {
			float scaleX = mBitmapRect.width() / (float) mScreenRect.width();
			float scaleY = mBitmapRect.height() / (float) mScreenRect.height();
			mCanvas.scale(scaleX, scaleY);
			mCanvas.translate(-oldpageX, -oldpageY);

			mPaint.setScale(scaleX * 0.4f);
			mClearPaint.setScale(scaleX * 0.4f);

			invalidate();
		}
	}

	/**
	 * While a save is running, the recycle is left to run(), which recycles the bitmap it
	 * captured; callers null mBitmap either way.
	 */
	private void recycleBitmap() {
		if (!mSavingMemoBitmap) {
			mBitmap.recycle();
			mShouldRecycle = false;
		} else {
			mShouldRecycle = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		if (w != oldw || h != oldh) {
			if (mBitmap != null) {
				if ((mViewMode == 1 && (mLeftPage != null || mRightPage != null))
						|| (mLeftPage != null && mRightPage != null)) {
					mScreenRect = new Rect((int) mMarginLeft, (int) mMarginTop, mWidth - (int) mMarginLeft,
							mHeight - (int) mMarginTop);
				} else if (mLeftPage != null) {
					mScreenRect = new Rect((int) mMarginLeft, (int) mMarginTop, w / 2, mHeight - (int) mMarginTop);
				} else if (mRightPage != null) {
					mScreenRect = new Rect(w / 2, (int) mMarginTop, mWidth - (int) mMarginLeft,
							mHeight - (int) mMarginTop);
				} else {
					mScreenRect = null;
				}
			} else {
				refreshWithDelay();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mScreenRect == null) {
			return;
		}
		if (mBitmap != null && !mBitmap.isRecycled()) {
			canvas.drawBitmap(mBitmap, mBitmapRect, mScreenRect, mBitmapPaint);
		}
		if (mPath != null || mRecF != null) {
			canvas.clipRect(mScreenRect);
			draw(canvas, mType);
		}
		// && binds tighter than ||, so this is a finished shape, or a pending clear-all.
		if (!mIsDrawing && (mPath != null || mRecF != null) || !mIsEraserAll) {
			mIsEraserAll = true;
			if (mPath != null || mRecF != null) {
				draw(mCanvas, mType);
			}
			if (!mIsDrawing) {
				mPath = null;
			} else if (mPathSize > 20) {
				if (mPath != null) {
					mPath.reset();
					mPath.moveTo(mLastX, mLastY);
				}
			}
			mPathSize = 0;
			mRecF = null;
			// If a save thread is already running, raising the count makes it loop once more
			// instead of starting a second thread.
			synchronized (DrawBook.this) {
				if (mCountTask == 0) {
					new Thread(DrawBook.this).start();
				}
				mCountTask++;
			}
		}
	}

	/**
	 * Clearing the pages and rects stops drawing and touch input until loadPage and a refresh run
	 * again; recycling waits for a save in progress in the same way as recycleBitmap.
	 */
	public synchronized void reset() {
		mLeftPage = mRightPage = null;
		mCanvas = null;
		mScreenRect = mBitmapRect = null;
		if (mBitmap != null) {
			if (!mSavingMemoBitmap) {
				mBitmap.recycle();
				mShouldRecycle = false;
			} else {
				mShouldRecycle = true;
			}
			mBitmap = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		reset();
		super.onDetachedFromWindow();
	}

	/**
	 * The same mPath or mRecF is drawn on the view canvas as a preview and on mCanvas to commit
	 * it; the eraser's CLEAR paint makes bitmap pixels transparent.
	 */
	protected void draw(Canvas canvas, int typeDraw) {
		if (canvas == null)
			return;
		switch (typeDraw) {
		case DrawType.CURVE:
			if (mPath != null) {
				canvas.drawPath(mPath, mPaint);
			}
			break;
		case DrawType.STRAIGHT:
			canvas.drawPath(mPath, mPaint);
			break;
		case DrawType.RECTANGLE:
			canvas.drawRect(mRecF, mPaint);
			break;
		case DrawType.OVAL:
			canvas.drawOval(mRecF, mPaint);
			break;
		case DrawType.ERASER:
			canvas.drawPath(mPath, mClearPaint);
			break;
		default:
			break;
		}
	}

	/**
	 * Saves until no requests remain. Requests that arrive during a save collapse into one more
	 * pass: a count of 3 after a save becomes 1, so there is one more save, and then it drops to 0
	 * and the thread exits.
	 */
	@Override
	public void run() {
		boolean more;
		do {
			Bitmap bitmap = mBitmap;
			if (mCountTask > 0) {
				synchronized (DrawBook.this) {
					bitmap = mBitmap;
					mSavingMemoBitmap = true;
				}
				// Called outside the lock so that onDraw, reset and onRefresh are not blocked
				// during the save.
				mMemoBridge.saveImageMemo(bitmap);
				// reset() and onRefresh() leave recycling to this thread when they run during a save,
				// so the bitmap is not recycled while saveImageMemo is using it.
				synchronized (DrawBook.this) {
					if (mShouldRecycle && bitmap != null) {
						bitmap.recycle();
						mShouldRecycle = false;
					}
					mSavingMemoBitmap = false;
				}
			}
			synchronized (DrawBook.this) {
				if (mCountTask > 1) {
					mCountTask = 1;
				} else {
					mCountTask--;
				}
				more = mCountTask > 0;
			}
		} while (more);
	}

	/**
	 * Clamps x so that a stroke of half the pen width stays inside mScreenRect; with left 40 and
	 * width 19, x = 45 gives 45 - 9.5 < 40, so x becomes 49.5.
	 */
	private float convertEventX(float value) {
		if (value - mPaint.getStrokeWidth() / 2 < mScreenRect.left) {
			value = mScreenRect.left + mPaint.getStrokeWidth() / 2;
		} else if (mPaint.getStrokeWidth() / 2 + value > mScreenRect.right) {
			value = mScreenRect.right - mPaint.getStrokeWidth() / 2;
		}
		return value;
	}

	/**
	 * Clamps y the same way against the top and bottom.
	 */
	private float convertEventY(float value) {
		if (value - mPaint.getStrokeWidth() / 2 < mScreenRect.top) {
			value = mScreenRect.top + mPaint.getStrokeWidth() / 2;
		} else if (mPaint.getStrokeWidth() / 2 + value > mScreenRect.bottom) {
			value = mScreenRect.bottom - mPaint.getStrokeWidth() / 2;
		}
		return value;
	}

	/**
	 * A press outside mScreenRect creates no mRecF, so the moves and release that follow are
	 * ignored; the release marks the shape finished for onDraw to commit.
	 */
	private void onTouchEventRectangle(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			if (x < mScreenRect.left || x > mScreenRect.right || y < mScreenRect.top || y > mScreenRect.bottom) {
				break;
			}
			mIsDrawing = true;
			mStartX = convertEventX(x);
			mStartY = convertEventY(y);
			mRecF = new RectF(mStartX, mStartY, mStartX, mStartY);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (mRecF != null) {
				x = convertEventX(x);
				y = convertEventY(y);
				// Orders the corners so the rect stays valid when dragged up or to the left.
				float maxX = mStartX > x ? mStartX : x;
				float minX = mStartX > x ? x : mStartX;
				float maxY = mStartY > y ? mStartY : y;
				float minY = mStartY > y ? y : mStartY;
				mRecF.set(minX, minY, maxX, maxY);
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (mRecF != null) {
				mIsDrawing = false;
				invalidate();
			}
			break;
		}
		}
	}

	/**
	 * The path is rebuilt on each move, so it only ever holds one segment from the press point to
	 * the finger.
	 */
	private void onTouchEventLine(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			if (x < mScreenRect.left || x > mScreenRect.right || y < mScreenRect.top || y > mScreenRect.bottom) {
				break;
			}
			mIsDrawing = true;
			mStartX = convertEventX(x);
			mStartY = convertEventY(y);
			mPath = new Path();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (mPath != null) {
				mPath.reset();
				x = convertEventX(x);
				y = convertEventY(y);
				mPath.moveTo(mStartX, mStartY);
				mPath.lineTo(x, y);
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (mPath != null) {
				mIsDrawing = false;
				invalidate();
			}
			break;
		}
		}
	}

	/**
	 * Batched historical points are added before the current one, so fast strokes keep their
	 * shape; a cancel finishes the stroke just as a release does.
	 */
	private void onTouchEventCurveLine(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			if (x < mScreenRect.left || x > mScreenRect.right || y < mScreenRect.top || y > mScreenRect.bottom) {
				break;
			}
			mIsDrawing = true;
			mStartX = convertEventX(x);
			mStartY = convertEventY(y);
			mPath = new Path();
			mPathSize = 0;
			mPath.moveTo(mStartX, mStartY);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (mPath != null) {
				final int N = event.getHistorySize();
				for (int i = 0; i < N; i++) {
					mPath.lineTo(convertEventX(event.getHistoricalX(i)), convertEventY(event.getHistoricalY(i)));
					mPathSize++;
				}
				mLastX = convertEventX(x);
				mLastY = convertEventY(y);
				mPath.lineTo(mLastX, mLastY);
				mPathSize++;
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (mPath != null) {
				final int N = event.getHistorySize();
				for (int i = 0; i < N; i++) {
					mPath.lineTo(convertEventX(event.getHistoricalX(i)), convertEventY(event.getHistoricalY(i)));
					mPathSize++;
				}
				mLastX = convertEventX(x);
				mLastY = convertEventY(y);
				mPath.lineTo(mLastX, mLastY);
				mPathSize++;
				mIsDrawing = false;
				invalidate();
			}
			break;
		}
		}
	}

	/**
	 * Unlike the other tools, this takes touches anywhere and uses raw coordinates without
	 * clamping.
	 */
	private void onTouchEventErase(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mIsDrawing = true;
			mStartX = x;
			mStartY = y;
			mPath = new Path();
			mPathSize = 0;
			mPath.moveTo(mStartX, mStartY);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			mLastX = event.getX();
			mLastY = event.getY();
			mPath.lineTo(mLastX, mLastY);
			mPathSize++;
			invalidate();
			break;
		}
		case MotionEvent.ACTION_UP: {
			mIsDrawing = false;
			mLastX = event.getX();
			mLastY = event.getY();
			mPath.lineTo(mLastX, mLastY);
			mPathSize++;
			invalidate();
			break;
		}
		}
	}

	/**
	 * A single tap asks the hosting ViewDBActivity to manage its menu, so mContext must be that
	 * activity; a double tap is consumed and does nothing.
	 */
	class GestureTap extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			((ViewDBActivity) mContext).manageMenu();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	}
}
