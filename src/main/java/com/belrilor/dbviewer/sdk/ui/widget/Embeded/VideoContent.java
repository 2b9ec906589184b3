/*
 * A video view that can be zoomed to a chosen size and that reports touch-downs like the other
 * embedded views. setStartVideoSize records a base size, setScale multiplies it into the current
 * size and pins the surface to it, and onMeasure then reports that size instead of the one
 * VideoView would compute. Touch-downs go to an optional child-view listener without being
 * consumed, and swipes handed in through onSwipe go to an optional action listener.
 */
package com.belrilor.dbviewer.sdk.ui.widget.Embeded;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;
import com.belrilor.dbviewer.sdk.ui.listener.OnActionEventListener;

public class VideoContent extends VideoView
{
	private OnChildViewListener mOnChildViewListener;

	private OnActionEventListener mOnActionEventListener;

	private int priority;

	private int mVideoWidth;

	private int mVideoHeight;

	private int mStartWidth;

	private int mStartHeight;

	public VideoContent(Context context)
	{
		super(context);
	}

	public VideoContent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VideoContent(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public VideoContent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setOnChildViewListener(OnChildViewListener onChildViewListener)
	{
		mOnChildViewListener = onChildViewListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Both sizes stay 0 until setScale has produced positive values, so until then normal
		// VideoView measuring applies. After that, the parent's measure specs are ignored.
		if(mVideoWidth > 0 && mVideoHeight > 0)
		{
			setMeasuredDimension(mVideoWidth, mVideoHeight);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setStartVideoSize(int width, int height)
	{
		mStartWidth = width;
		mStartHeight = height;
	}

	public void setScale(float scaleWidth, float scaleHeight)
	{
		// Example: a start size of 640x360 with scales 1.5 and 1.5 gives 960x540. The int cast
		// truncates, so 0.333 of 100 becomes 33. If setStartVideoSize was never called, both
		// values come out 0 and measuring falls back to VideoView.
		mVideoWidth = (int) (mStartWidth * scaleWidth);
		mVideoHeight = (int) (mStartHeight * scaleHeight);

		SurfaceHolder holder = getHolder();
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				if(mOnChildViewListener != null)
				{
					mOnChildViewListener.addViewActionDown(this);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		return false;
	}

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

	public int getVideoWidth()
	{
		return mVideoWidth;
	}

	public int getVideoHeight()
	{
		return mVideoHeight;
	}

	public int getStartWidth()
	{
		return mStartWidth;
	}

	public int getStartHeight()
	{
		return mStartHeight;
	}


	public void onSwipe(boolean isLeftSwipe)
	{
		if(mOnActionEventListener != null)
		{
			mOnActionEventListener.onSwipe(isLeftSwipe);
		}
	}

	public void setOnActionEventListener(OnActionEventListener onActionEventListener)
	{
		mOnActionEventListener = onActionEventListener;
	}
}
