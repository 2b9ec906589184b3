/*
 * A frame layout that reports each touch-down to an optional child-view listener without consuming
 * it. Swipe results handed to it through onSwipe go on to an optional action listener. It has no
 * tap forwarding and no getter for the action listener, and its priority is only stored.
 */
package com.belrilor.dbviewer.sdk.ui.widget.Embeded;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;
import com.belrilor.dbviewer.sdk.ui.listener.OnActionEventListener;

public class NewsContent extends FrameLayout
{
	private OnChildViewListener mOnChildViewListener;

	private OnActionEventListener mOnActionEventListener;

	private int priority;

	public NewsContent(Context context)
	{
		super(context);
	}

	public NewsContent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NewsContent(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public NewsContent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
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
		// Because false is returned even for ACTION_DOWN, this layout never claims the gesture.
		// Its children still get the event first, since a layout's own onTouchEvent runs only when
		// no child handled it, so a touch-down is reported only when no child consumed it.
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

	/**
	 * isLeftSwipe is passed through unchanged, and nothing happens when no action listener is set.
	 */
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
