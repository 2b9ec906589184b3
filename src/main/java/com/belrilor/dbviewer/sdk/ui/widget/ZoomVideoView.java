/*
 * A video view whose displayed size is set by scaling a base size. setStartVideoSize stores the
 * base; setScale computes the scaled size, fixes the surface to it and requests a new layout;
 * onMeasure then reports that size. Until setScale yields two positive values, measuring is left
 * to VideoView.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.VideoView;

public class ZoomVideoView extends VideoView
{

	private int mVideoWidth = 0;

	private int mVideoHeight = 0;

	private int mStartWidth;

	private int mStartHeight;

	public ZoomVideoView(Context context)
	{
		this(context, null);
	}

	public ZoomVideoView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ZoomVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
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
		// For example, a base of 320x240 scaled by 2 and 0.5 gives 640x120. Fractions are cut off
		// by the int cast.
		mVideoWidth = (int) (mStartWidth * scaleWidth);
		mVideoHeight = (int) (mStartHeight * scaleHeight);

		SurfaceHolder holder = getHolder();
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		requestLayout();
		invalidate();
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

}
