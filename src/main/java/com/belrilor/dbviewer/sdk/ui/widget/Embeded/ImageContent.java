/*
 * An image view that reports the start of each touch to an optional child-view listener and then
 * declines the touch. It also holds a priority number that it only stores for callers to read.
 */
package com.belrilor.dbviewer.sdk.ui.widget.Embeded;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;

public class ImageContent extends ImageView
{
	private OnChildViewListener mOnChildViewListener;

    private int priority;

	public ImageContent(Context context)
	{
		super(context);
	}

	public ImageContent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageContent(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public ImageContent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setOnChildViewListener(OnChildViewListener onChildViewListener)
	{
		mOnChildViewListener = onChildViewListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false on ACTION_DOWN tells Android this view does not want the gesture. The
		// later move, up and cancel events are then normally not delivered here, and those cases
		// do nothing anyway.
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
}
