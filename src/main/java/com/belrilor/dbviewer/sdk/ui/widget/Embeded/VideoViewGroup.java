/*
 * A frame layout that creates its own TextureVideoView and exposes playback by delegating each
 * call to it. It reports touch-downs to an optional child-view listener and forwards tap and swipe
 * results handed to it to an optional action listener. The media-controller flag is only stored
 * and read back.
 */
package com.belrilor.dbviewer.sdk.ui.widget.Embeded;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;
import com.belrilor.dbviewer.sdk.ui.listener.OnActionEventListener;

public class VideoViewGroup extends FrameLayout
{
	private TextureVideoView mTextureVideoView;

	private boolean mHasMediaController;

	private OnChildViewListener mOnChildViewListener;

	private OnActionEventListener mOnActionEventListener;

	public VideoViewGroup(Context context)
	{
		super(context);
		initTexture(context);
	}

	public VideoViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initTexture(context);
	}

	public VideoViewGroup(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initTexture(context);
	}

	public VideoViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initTexture(context);
	}

	/**
	 * Every constructor runs this after super, so the video child exists before any playback
	 * method can be called. The child is added once, and its layout params make it fill the group
	 * and sit centered.
	 */
	private void initTexture(Context context)
	{
		mTextureVideoView = new TextureVideoView(context);
		addView(mTextureVideoView);

		LayoutParams layoutParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		mTextureVideoView.setLayoutParams(layoutParams);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false for ACTION_DOWN leaves the gesture unclaimed. As a view group, it only
		// gets here when no child consumed the event.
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
	 * This method and the playback methods after it, through isPlaying, only delegate to the video
	 * child and add no checks of their own.
	 */
	public void setVideoPath(String path)
	{
		mTextureVideoView.setVideoPath(path);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l)
	{
		mTextureVideoView.setOnPreparedListener(l);
	}

	public void start()
	{
		mTextureVideoView.start();
	}

	public void pause()
	{
		mTextureVideoView.pause();
	}

	public int getDuration()
	{
		return mTextureVideoView.getDuration();
	}

	public int getCurrentPosition()
	{
		return mTextureVideoView.getCurrentPosition();
	}

	public void seekTo(int pos)
	{
		mTextureVideoView.seekTo(pos);
	}

	public boolean isPlaying()
	{
		return mTextureVideoView.isPlaying();
	}

	public void updateFullScreenButton(boolean isFullScreen)
	{
        mTextureVideoView.isPlaying();
	}

	public boolean hasMediaController()
	{
		return mHasMediaController;
	}

	public void setHasMediaController(boolean hasMediaController)
	{
		mHasMediaController = hasMediaController;
	}


	public void onSwipe(boolean isLeftSwipe)
	{
		if(mOnActionEventListener != null)
		{
			mOnActionEventListener.onSwipe(isLeftSwipe);
		}
	}

	public void setOnChildViewListener(OnChildViewListener onChildViewListener)
	{
		mOnChildViewListener = onChildViewListener;
	}

	/**
	 * Like onSwipe, this detects nothing itself: it is called from outside and is ignored when no
	 * action listener is set.
	 */
	public void onSingleTapUp()
	{
		if(mOnActionEventListener != null)
		{
			mOnActionEventListener.onSingleTapUp();
		}
	}

	public void setOnActionEventListener(OnActionEventListener onActionEventListener)
	{
		mOnActionEventListener = onActionEventListener;
	}
}
