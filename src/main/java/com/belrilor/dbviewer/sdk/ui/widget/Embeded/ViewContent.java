/*
 * A plain view that blinks by fading its alpha back and forth between 0 and 0.4, each leg lasting
 * 500 ms. It reports each touch-down to an optional child-view listener without consuming the
 * gesture, and its priority is only stored.
 */
package com.belrilor.dbviewer.sdk.ui.widget.Embeded;

import android.animation.Animator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;

public class ViewContent extends View
{
	private static final int TIME_REPEAT = 500;

	private static final float MIN_ALPHA = 0;

	private static final float MAX_ALPHA = 0.4f;

    private OnClickListener listener;

    private OnChildViewListener mOnChildViewListener;

    private int priority;

    public ViewContent(Context context)
    {
        super(context);
        // Alpha starts at MIN_ALPHA, so the first animation step targets MAX_ALPHA.
        setAlpha(MIN_ALPHA);
        // starts the endless blinking animation
        new AnimListener().onAnimationEnd(null);
    }

    public void setOnChildViewListener(OnChildViewListener onChildViewListener)
    {
        mOnChildViewListener = onChildViewListener;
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

	/**
	 * Starts the next fade from each animation's end, which keeps the blink going. The other
	 * callbacks do nothing.
	 */
	private class AnimListener implements Animator.AnimatorListener
	{
		@Override
		public void onAnimationStart(Animator animation)
		{

		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			// The target mirrors the current alpha within the range: at 0 it is 0.4 - 0 + 0 = 0.4,
			// and at 0.4 it is 0, so each run reverses the previous one. Passing this listener
			// again re-arms the loop.
			animate()
					.setDuration(TIME_REPEAT)
					.alpha((MAX_ALPHA - getAlpha()) + MIN_ALPHA)
					.setListener(this);
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{

		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{

		}
	}

}
