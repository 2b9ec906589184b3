package com.belrilor.dbviewer.sdk.ui.widget.Embeded;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Video view drawn into a TextureView, so that it can be scaled and moved with the page like the
 * other embedded views. The MediaPlayer is made when both the path and the surface exist, and
 * released when the surface goes. Calls made before the player is prepared are kept and applied
 * once it is: a seek position and whether to start. The video keeps its aspect ratio, centred in
 * the view.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener
{
	private static final String TAG = "TextureVideoView";

	private MediaPlayer mMediaPlayer;
	private Surface mSurface;
	private String mPath;
	private boolean mPrepared;
	private boolean mStartWhenPrepared;
	private int mSeekWhenPrepared;
	private int mVideoWidth;
	private int mVideoHeight;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	public TextureVideoView(Context context)
	{
		super(context);
		setSurfaceTextureListener(this);
	}

	public void setVideoPath(String path)
	{
		mPath = path;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
		openVideo();
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l)
	{
		mOnPreparedListener = l;
	}

	public void start()
	{
		if (mPrepared)
		{
			mMediaPlayer.start();
		}
		mStartWhenPrepared = true;
	}

	public void pause()
	{
		if (mPrepared && mMediaPlayer.isPlaying())
		{
			mMediaPlayer.pause();
		}
		mStartWhenPrepared = false;
	}

	/**
	 * -1 until the player is prepared, like the platform VideoView.
	 */
	public int getDuration()
	{
		if (mPrepared)
		{
			return mMediaPlayer.getDuration();
		}
		return -1;
	}

	public int getCurrentPosition()
	{
		if (mPrepared)
		{
			return mMediaPlayer.getCurrentPosition();
		}
		return mSeekWhenPrepared;
	}

	public void seekTo(int pos)
	{
		if (mPrepared)
		{
			mMediaPlayer.seekTo(pos);
			mSeekWhenPrepared = 0;
		}
		else
		{
			mSeekWhenPrepared = pos;
		}
	}

	public boolean isPlaying()
	{
		return mPrepared && mMediaPlayer.isPlaying();
	}

	private void openVideo()
	{
		if (mPath == null || mSurface == null)
		{
			return;
		}
		release();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mPrepared = true;
				// The kept seek and start run before the caller's listener, so a seek or start of
				// its own (the resume position of an auto-play video) comes last.
				int seekTo = mSeekWhenPrepared;
				if (seekTo != 0)
				{
					seekTo(seekTo);
				}
				if (mStartWhenPrepared)
				{
					mp.start();
				}
				if (mOnPreparedListener != null)
				{
					mOnPreparedListener.onPrepared(mp);
				}
			}
		});
		mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
		{
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
			{
				mVideoWidth = width;
				mVideoHeight = height;
				fitVideo();
			}
		});
		try
		{
			mMediaPlayer.setDataSource(mPath);
			mMediaPlayer.setSurface(mSurface);
			mMediaPlayer.prepareAsync();
		}
		catch (IOException | IllegalArgumentException | IllegalStateException e)
		{
			Log.w(TAG, "Can not open video " + mPath, e);
			release();
		}
	}

	private void release()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
	}

	/**
	 * The texture is stretched to the view by default. This transform scales it back to the video's
	 * aspect ratio, centred: a 16:9 video in a square view keeps its full width and 9/16 of the
	 * height.
	 */
	private void fitVideo()
	{
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (mVideoWidth == 0 || mVideoHeight == 0 || viewWidth == 0 || viewHeight == 0)
		{
			return;
		}
		float scale = Math.min((float) viewWidth / mVideoWidth, (float) viewHeight / mVideoHeight);
		float scaleX = mVideoWidth * scale / viewWidth;
		float scaleY = mVideoHeight * scale / viewHeight;
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
		setTransform(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		fitVideo();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		mSurface = new Surface(surface);
		openVideo();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
		fitVideo();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		// The position is kept, so a view shown again goes on from where it was.
		if (mPrepared)
		{
			mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
		}
		release();
		mSurface.release();
		mSurface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}
}
