/*
 * Builds a resizable note view: a coloured header strip with a close button sits over a
 * translucent text editor, and a handle at the bottom-right corner resizes the whole frame.
 * init(Context, int) must run first, because it creates the children, the ViewDragHelper and the
 * handle registration that the touch, edit and colour methods rely on. A touch-down on a
 * registered drag view sets a drag flag and locks the editor. The helper then turns each handle
 * movement into width and height changes on this frame's own layout params. On release the editor
 * is restored, the minimum size is enforced and the final geometry is reported, while text edits,
 * focus loss, close clicks and double taps are forwarded to the ActionListener with the attached
 * StickyNoteModel.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.customview.widget.ViewDragHelper;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The parent must give this view FrameLayout.LayoutParams or a subclass, because the resize and
 * release code casts its layout params to read leftMargin and topMargin.
 */
public class StickyNoteFrameLayout extends FrameLayout {

    /**
     * Every callback receives whatever StickyNoteModel was set, which is null if
     * setStickyNoteModel was never called; all calls are skipped while no listener is set.
     */
    public interface ActionListener {
        void onCloseClicked(View view, StickyNoteModel model);

        void onFocusChanged(boolean focus);

        /**
         * xpos and ypos are the frame's margins minus the offsets from setMarginX and setMarginY;
         * width and height are the layout-param sizes after the minimum is applied.
         */
        void onDragReleased(StickyNoteModel model, float xpos, float ypos, float width, float height);

        void onDoubleTap(View view, StickyNoteModel model);

        void afterTextChanged(StickyNoteModel model, String text);
    }

    /**
     * Called on every handle movement with the size after that step, which can still be below the
     * minimum until the drag is released.
     */
    public interface ResizeListener {
        void onResize(StickyNoteFrameLayout view, float width, float height);
    }

    private StickyNoteModel mStickyNoteModel;

    private Context mContext;
    private View mHeaderBar;
    private EditText mEditText;
    private MovementMethod mMovementMethod;
    private KeyListener mKeyListener;

    private ViewDragHelper mDragHelper;
    /**
     * The drag helper can capture only the views in this list; init registers the resize handle.
     */
    private List<View> mDragViews;

    /**
     * True from a touch-down on a drag view until the helper reports release; while it is set,
     * onTouchEvent consumes events.
     */
    private boolean mIsDrag;

    /**
     * These sizes are raw pixels, not density-scaled; the close size also sets the header height.
     */
    private final int BUTTON_CLOSE_SIZE = 60;
    private final int BUTTON_DRAG_SIZE = 60;
    /**
     * On release the frame is snapped back up to these lower bounds.
     */
    private final int MIN_WIDTH = 200;
    private final int MIN_HEIGHT = 200;

    private OnChildViewListener mOnChildViewListener;
    private ResizeListener mResizeListener;
    private ActionListener mListener;

    private int mColor;

    /**
     * Set in init so the anonymous callbacks can refer to this frame.
     */
    private StickyNoteFrameLayout mThis;

    private float mOriginalX;
    private float mOriginalY;
    /**
     * Subtracted from the margins before onDragReleased, so reported positions are relative to
     * this offset.
     */
    private float mMarginX;
    private float mMarginY;

    /**
     * Right and bottom limits in the parent's coordinates that margin plus size must stay below
     * while resizing; with the default of 0 and non-negative margins, every resize step is undone.
     */
    private float mMaxX;
    private float mMaxY;
    private boolean mIsFocus = false;
    /**
     * Set by disableEdittext; it stops onViewReleased from turning input back on after a drag.
     */
    private boolean mEditDisabled = false;

    public StickyNoteFrameLayout(Context context) {
        super(context);
    }

    public StickyNoteFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyNoteFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StickyNoteFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setMaxWidth(float width) {
        mMaxX = width;
    }

    public void setMaxHeight(float height) {
        mMaxY = height;
    }

    public void setOrgX(float x) {
        mOriginalX = x;
    }

    public void setOrgY(float y) {
        mOriginalY = y;
    }

    public void setMarginX(float x) {
        mMarginX = x;
    }

    public void setMarginY(float y) {
        mMarginY = y;
    }

    public void setOnChildViewListener(OnChildViewListener listener) {
        mOnChildViewListener = listener;
    }

    public void setOnResizeListener(ResizeListener listener) {
        mResizeListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        mListener = listener;
    }

    public ActionListener getActionListener() {
        return mListener;
    }

    /**
     * Does nothing before init creates the editor; setting text also fires afterTextChanged on the
     * listener, just as a user edit does.
     */
    public void setText(String text) {
        if (mEditText != null) {
            mEditText.setText(text);
        }
    }

    /**
     * Returns null before init.
     */
    public String getText() {
        if (mEditText != null) {
            return mEditText.getText().toString();
        } else {
            return null;
        }
    }

    /**
     * On the first call from init the header and editor are not built yet, so only mColor is
     * stored and createView colours them itself. Later calls paint the editor the same colour as
     * the header, unlike createView and updateContentColor, which map the three preset colours to
     * a body shade.
     */
    public void setColor(int color) {
        mColor = color;
        if (mHeaderBar != null) {
            mHeaderBar.setBackgroundColor(color);
        }
        if (mEditText != null) {
            mEditText.setBackgroundColor(color);
        }
    }

    public int getColor() {
        return mColor;
    }

    public StickyNoteModel getStickyNoteModel() {
        return mStickyNoteModel;
    }

    public void setStickyNoteModel(StickyNoteModel model) {
        mStickyNoteModel = model;
    }

    /**
     * Must be called once before any method that uses the editor or the drag helper. The content
     * is added first and the handle second, so the handle draws on top in the bottom-right corner.
     */
    public void init(Context context, int color) {
        mContext = context;
        mThis = this;

        setColor(color);
        addView(createView(context, color));

        ImageView resizeView = new ImageView(context);
        resizeView.setBackgroundResource(R.drawable.resize);
        LayoutParams layoutParams = new LayoutParams(BUTTON_DRAG_SIZE, BUTTON_DRAG_SIZE, Gravity.BOTTOM | Gravity.RIGHT);
        resizeView.setLayoutParams(layoutParams);
        addView(resizeView);

        mDragViews = new ArrayList<>();
        mDragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only registered handles start a drag; touches anywhere else go to the children.
                return mDragViews.contains(child);
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                // フレーム変更
                if (dx >= 0 || (dx < 0 && mThis.getLayoutParams().width > MIN_WIDTH)) {
                    mThis.getLayoutParams().width += dx;
                }
                if (dy >= 0 || (dy < 0 && mThis.getLayoutParams().height > MIN_HEIGHT)) {
                    mThis.getLayoutParams().height += dy;
                }
                // Undoes this step if the frame would reach the right limit: leftMargin 100, width
                // 300, mMaxX 420 and dx 30 give 430 >= 420, so the width goes back to 300.
                if (((LayoutParams) mThis.getLayoutParams()).leftMargin + mThis.getLayoutParams().width >= mMaxX) {
                    mThis.getLayoutParams().width -= dx;
                }
                if (((LayoutParams) mThis.getLayoutParams()).topMargin + mThis.getLayoutParams().height >= mMaxY) {
                    mThis.getLayoutParams().height -= dy;
                }
                // Applies the edited params; the listener sees the size after both the minimum and
                // the limit checks.
                mThis.requestLayout();
                if (mResizeListener != null) {
                    mResizeListener.onResize(mThis, mThis.getLayoutParams().width, mThis.getLayoutParams().height);
                }
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                super.onViewCaptured(capturedChild, activePointerId);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);
                // Restores the editor input removed on touch-down, using the movement method and
                // key listener saved in createView, unless editing was disabled from outside.
                mIsDrag = false;
                if (!mEditDisabled) {
                    mEditText.setFocusable(true);
                    mEditText.setFocusableInTouchMode(true);
                    mEditText.setClickable(true);
                    mEditText.setMovementMethod(mMovementMethod);
                    mEditText.setKeyListener(mKeyListener);
                }
                if (mThis.getLayoutParams().width < MIN_WIDTH) {
                    mThis.getLayoutParams().width = MIN_WIDTH;
                    mThis.requestLayout();
                }
                if (mThis.getLayoutParams().height < MIN_HEIGHT) {
                    mThis.getLayoutParams().height = MIN_HEIGHT;
                    mThis.requestLayout();
                }
                // Positions are reported relative to the margin offsets: leftMargin 150 with
                // mMarginX 50 gives xpos 100.
                if (mListener != null) {
                    mListener.onDragReleased(mStickyNoteModel,
                            ((LayoutParams) mThis.getLayoutParams()).leftMargin - mMarginX,
                            ((LayoutParams) mThis.getLayoutParams()).topMargin - mMarginY,
                            mThis.getLayoutParams().width,
                            mThis.getLayoutParams().height);
                }
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return left;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return top;
            }
        });

        addDragView(resizeView);
    }

    /**
     * Builds a vertical column: a header container BUTTON_CLOSE_SIZE tall, holding the colour
     * strip and the top-right close button, then the editor filling the rest.
     */
    LinearLayout createView(Context context, int color) {
        // 中身
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // コンテナ
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, BUTTON_CLOSE_SIZE));

        // 背景
        mHeaderBar = new View(context);
        mHeaderBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, BUTTON_CLOSE_SIZE));
        mHeaderBar.setBackgroundColor(color);
        container.addView(mHeaderBar);

        // 閉じるボタン
        ImageButton closeButton = new ImageButton(context);
        LayoutParams layoutParams = new LayoutParams(BUTTON_CLOSE_SIZE, BUTTON_CLOSE_SIZE, Gravity.TOP | Gravity.RIGHT);
        closeButton.setLayoutParams(layoutParams);
        closeButton.setBackgroundResource(R.drawable.close);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCloseClicked(mThis, mStickyNoteModel);
                }
            }
        });
        container.addView(closeButton);

        linearLayout.addView(container);

        // EditText（テキスト）
        mEditText = new EditText(context);
        mEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mEditText.setGravity(Gravity.LEFT | Gravity.TOP);
        // Red, yellow and blue header colours get their matching body shade; any other colour is
        // used unchanged.
        if (color == ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_red)) {
            mEditText.setBackgroundColor(ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_red_body));
        } else if (color == ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_yellow)) {
            mEditText.setBackgroundColor(ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_yellow_body));
        } else if (color == ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_blue)) {
            mEditText.setBackgroundColor(ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_blue_body));
        } else {
            mEditText.setBackgroundColor(color);
        }
        mEditText.setAlpha(0.8f);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        // Saved so input can be switched off with null and restored later by onViewReleased and
        // enableEdittext.
        mMovementMethod = mEditText.getMovementMethod();
        mKeyListener = mEditText.getKeyListener();
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires for every change, including programmatic setText.
                if (mListener != null) {
                    mListener.afterTextChanged(mStickyNoteModel, s.toString());
                }
            }
        });
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // The flag follows every change, but the listener hears only about focus loss,
                // always with false.
                mIsFocus = focused;
                if (!focused && mListener != null) {
                    mListener.onFocusChanged(focused);
                }
            }
        });
        linearLayout.addView(mEditText);

        return linearLayout;
    }

    /**
     * reset and the no-argument init toggle the editor's enabled state, which is separate from the
     * focus and key input handled by enableEdittext and disableEdittext; both need init(Context,
     * int) to have run first.
     */
    public void reset() {
        mEditText.setEnabled(false);
    }

    public void init() {
        mEditText.setEnabled(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An up or cancel ends any drag in progress and lets the event reach the children; other
        // events are intercepted only once the helper decides to drag a captured view.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mDragHelper.cancel();
                return false;
        }

        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev != null) {
            // Feeds the helper so it can move the captured handle and call back into the resize
            // logic.
            mDragHelper.processTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down, up and cancel tell the OnChildViewListener which note is being touched.
                if (mOnChildViewListener != null) {
                    mOnChildViewListener.addViewActionDown(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mOnChildViewListener != null) {
                    mOnChildViewListener.removeViewActionDown();
                }
                break;
            default:
                break;
        }
        // Consuming events only during a handle drag keeps the rest of that gesture coming to this
        // view; otherwise the event goes back to the parent.
        if (mIsDrag) {
            return true;
        }
        return false;
    }

    //双击时的回调函数
    public void onDoubleTap() {
        // Nothing in this class calls this; whoever detects the double tap calls it to forward the
        // tap to the listener.
        if (mListener != null) {
            mListener.onDoubleTap(this, mStickyNoteModel);
        }
    }

    /**
     * ドラッグ領域を追加します
     */
    public void addDragView(View view) {
        // Returning false lets the touch continue on to the drag helper; the down only locks the
        // editor, so the drag does not reach it as focus, click or key input.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mIsDrag = true;
                    mEditText.setFocusable(false);
                    mEditText.setFocusableInTouchMode(false);
                    mEditText.setClickable(false);
                    mEditText.setMovementMethod(null);
                    mEditText.setKeyListener(null);
                }
                return false;
            }
        });
        // The helper looks only at this frame's direct children under the touch, so a registered
        // view can be captured only if it is one.
        mDragViews.add(view);
    }

    public void enableEdittext() {
        // Clearing the flag also lets later drag releases restore input again.
        mEditDisabled = false;
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.setClickable(true);
        mEditText.setMovementMethod(mMovementMethod);
        mEditText.setKeyListener(mKeyListener);
    }

    public void disableEdittext() {
        // Input then stays off across drags until enableEdittext is called.
        mEditDisabled = true;
        mEditText.setFocusable(false);
        mEditText.setFocusableInTouchMode(false);
        mEditText.setClickable(false);
        mEditText.setMovementMethod(null);
        mEditText.setKeyListener(null);
    }

    public void updateContentColor(int color) {
        // Repaints only the editor, with the body shade for the given header colour, using the
        // same mapping as createView; the header and mColor are left unchanged.
        if (color == ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_red)) {
            mEditText.setBackgroundColor(ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_red_body));
        } else if (color == ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_yellow)) {
            mEditText.setBackgroundColor(ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_yellow_body));
        } else if (color == ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_blue)) {
            mEditText.setBackgroundColor(ActivityCompat.getColor(getContext(), R.color.viewdb_sticky_note_blue_body));
        } else {
            mEditText.setBackgroundColor(color);
        }
        mEditText.setAlpha(0.8f);
    }

    public boolean isFocus() {
        return mIsFocus;
    }
}
