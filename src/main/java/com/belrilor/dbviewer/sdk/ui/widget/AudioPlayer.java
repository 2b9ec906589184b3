/*
 * Shows a play/pause button, a seek bar and an elapsed/total time label for one audio track,
 * loaded from a local file path or an online address. play() builds the MediaPlayer on a
 * background thread, then sets the time format, the seek bar range and, if autoplay is on, starts
 * playback on the UI thread. A handler tick in run() refreshes the bar and label every second for
 * as long as the view is attached. Detaching releases the player and clears the handler, which
 * ends the tick loop and makes a load that is still pending release its own player.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;

import java.io.File;

/**
 * The view is its own click, seek bar, completion and handler-tick listener, so all callbacks
 * share the fields below.
 */
public class AudioPlayer extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Runnable, MediaPlayer.OnCompletionListener {
	private static final String FORMAT_HH_MM_SS = "%02d:%02d:%02d";
	private static final String FORMAT_MM_SS = "%02d:%02d";
	private static final String FORMAT_SS = "%02d";
	/**
	 * Millisecond units, matching MediaPlayer durations and positions.
	 */
	private static final int HOUR = 60 * 60 * 1000;
	private static final int MINUTE = 60 * 1000;
	private static final int SECOND = 1000;
	private Context mContext;
	private ImageView mPlayButton;
	private SeekBar mTimeBar;
	private TextView mTimeLabel;
	private MediaPlayer mMediaPlayer;
	private Handler mHandler;

	/**
	 * Stays empty until a track is loaded, then is picked once from the track's duration and
	 * reused by run().
	 */
	private String mFormat = "";
	private String mTotalTime;

	private boolean mIsPlaying = false;
	private boolean mIsAutoPlay = true;
	private boolean mIsRepeat = false;

	public AudioPlayer(Context context) {
		super(context);
		init(context);
	}

	public AudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AudioPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public AudioPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		inflate(getContext(), R.layout.fragment_audio_player, this);
		// The refresh loop starts at once and does nothing until a player and seek bar exist.
		mHandler = new Handler();
		mHandler.post(this);
		mPlayButton = (ImageView) findViewById(R.id.iv_play_button);
		mPlayButton.setOnClickListener(this);
		mTimeBar = (SeekBar) findViewById(R.id.pb_time);
		mTimeBar.setOnSeekBarChangeListener(this);
		mTimeLabel = (TextView) findViewById(R.id.tv_time);
	}

	public void setAutoPlay(boolean isAutoPlay) {
		mIsAutoPlay = isAutoPlay;
	}

	public void setRepeat(boolean isRepeat) {
		mIsRepeat = isRepeat;
	}

	/**
	 * MediaPlayer.create prepares the source synchronously, so it runs off the UI thread; all view
	 * updates wait for onPostExecute on the UI thread.
	 */
	public void play(final String mp3Path) {
		final Context context = getContext();
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (CommonUtils.isPathOnline(mp3Path)) {
					mMediaPlayer = MediaPlayer.create(context, Uri.parse(mp3Path));
				} else {
					mMediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(mp3Path)));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// A null handler means onDetachedFromWindow already ran while loading, so the new
				// player is released instead of used.
				if (mHandler == null && mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				if (mMediaPlayer != null) {
					mMediaPlayer.setOnCompletionListener(AudioPlayer.this);
					// For a duration of 3,725,000 ms: 3,725,000 / 3,600,000 = 1 hour, leaving
					// 125,000 ms, which gives 2 minutes and then 5 seconds, so the total shows as
					// "01:02:05".
					int hour = mMediaPlayer.getDuration() / HOUR;
					int minute = (mMediaPlayer.getDuration() - hour * HOUR) / MINUTE;
					int second = (mMediaPlayer.getDuration() - hour * HOUR - minute * MINUTE) / SECOND;
					if (mTimeLabel != null) {
						// The widest unit needed by the total sets the format, so a track under
						// one minute shows only seconds, such as "00/45".
						if (hour > 0) {
							mFormat = FORMAT_HH_MM_SS;
							mTimeLabel.setText(String.format(mFormat, 0, 0, 0));
							mTotalTime = String.format(mFormat, hour, minute, second);
						} else if (minute > 0) {
							mFormat = FORMAT_MM_SS;
							mTimeLabel.setText(String.format(mFormat, 0, 0));
							mTotalTime = String.format(mFormat, minute, second);
						} else {
							mFormat = FORMAT_SS;
							mTimeLabel.setText(String.format(mFormat, 0));
							mTotalTime = String.format(mFormat, second);
						}
						mTimeLabel.append("/" + mTotalTime);
						// Because the maximum is the duration, progress values are milliseconds,
						// matching getCurrentPosition and seekTo.
						mTimeBar.setMax(mMediaPlayer.getDuration());
						if (mIsAutoPlay) {
							resume();
						}
					}
				}
			}
		};
		// The thread pool lets several players load at once instead of waiting in the default
		// serial queue.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void pause() {
		if (mMediaPlayer != null) {
			mIsPlaying = false;
			mPlayButton.setImageResource(android.R.drawable.ic_media_play);
			mMediaPlayer.pause();
		}
	}

	public void resume() {
		if (mMediaPlayer != null) {
			mIsPlaying = true;
			mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
			mMediaPlayer.start();
		}
	}

	public void stop() {
		if (mMediaPlayer != null) {
			// Leaves mIsPlaying and the button icon as they were.
			mMediaPlayer.stop();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stop();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		// Clearing the handler ends the refresh loop at its next tick.
		mPlayButton = null;
		mTimeBar = null;
		mTimeLabel = null;
		mMediaPlayer = null;
		mHandler = null;
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.iv_play_button) {
			// Only one player may play at a time
			for (AudioPlayer audioPlayer : ((ViewDBActivity) mContext).mListAudioPlayers) {
				if (audioPlayer != this && audioPlayer.mIsPlaying) {
					audioPlayer.pause();
				}
			}
			if (mIsPlaying) {
				pause();
			} else {
				resume();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mMediaPlayer != null) {
			// Seeks once, when the user releases the bar, not on each progress change.
			mMediaPlayer.seekTo(seekBar.getProgress());
		}
	}

	@Override
	public void run() {
		// A null seek bar means the view has been detached.
		if (mMediaPlayer != null && mTimeBar != null) {
			int currentPosition = mMediaPlayer.getCurrentPosition();
			mTimeBar.setProgress(currentPosition);
			int hour = currentPosition / HOUR;
			int minute = (currentPosition - hour * HOUR) / MINUTE;
			int second = (currentPosition - hour * HOUR - minute * MINUTE) / SECOND;
			// The same format as the total keeps both halves of the label the same width, such as
			// "01:05/03:20".
			if (mFormat.equals(FORMAT_HH_MM_SS)) {
				mTimeLabel.setText(String.format(mFormat, hour, minute, second));
			} else if (mFormat.equals(FORMAT_MM_SS)) {
				mTimeLabel.setText(String.format(mFormat, minute, second));
			} else {
				mTimeLabel.setText(String.format(mFormat, second));
			}
			mTimeLabel.append("/" + mTotalTime);
		}
		// Refresh the time display every second until detached
		if (mHandler != null) {
			mHandler.postDelayed(this, 1000);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Resets the button to play; with repeat on, start() plays the finished track again from
		// the beginning.
		if (mMediaPlayer != null) {
			mIsPlaying = false;
			mPlayButton.setImageResource(android.R.drawable.ic_media_play);
			if (mIsRepeat) {
				resume();
			}
		}
	}
}
