/*
 * A plain view that draws nothing itself and acts as a touch target. It reports each touch-down to
 * an optional child-view listener and declines the gesture. Tap and swipe results are pushed in
 * from outside through onSingleTapUp and onSwipe and forwarded to an optional action listener.
 * Priority is only stored.
 */
package com.belrilor.dbviewer.sdk.ui.widget.Embeded;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;
import com.belrilor.dbviewer.sdk.ui.listener.OnActionEventListener;

public class LinkContent extends View
{
	private OnChildViewListener mOnChildViewListener;

	private OnActionEventListener mOnActionEventListener;

	private int priority;

	public LinkContent(Context context)
	{
		super(context);
	}

	public LinkContent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LinkContent(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LinkContent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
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
		// Only ACTION_DOWN is acted on. Returning false leaves the gesture unclaimed, so later
		// events of the same gesture normally go elsewhere.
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

	/**
	 * Does not detect taps itself: whoever recognised the tap calls this. It does nothing if no
	 * action listener is set.
	 */
	public void onSingleTapUp()
	{
		if(mOnActionEventListener != null)
		{
			mOnActionEventListener.onSingleTapUp();
		}
	}

	public void onSwipe(boolean isLeftSwipe)
	{
		if(mOnActionEventListener != null)
		{
			mOnActionEventListener.onSwipe(isLeftSwipe);
		}
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public OnActionEventListener getOnActionEventListener()
	{
		return mOnActionEventListener;
	}

	public void setOnActionEventListener(OnActionEventListener onActionEventListener)
	{
		mOnActionEventListener = onActionEventListener;
	}
}
