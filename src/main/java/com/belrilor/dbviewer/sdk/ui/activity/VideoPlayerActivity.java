package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.ui.listener.MediaPlayerControl;
import com.belrilor.dbviewer.sdk.ui.widget.VideoPlayerControllerView;

/**
 * Full-screen player of an embedded page video. Extras: "video_path" (file), "video_position"
 * (ms to start from) and "video_looping". Leaving through the exit-full-screen button or back
 * returns RESULT_OK with "video_position", the position reached, so the page video can go on from
 * there.
 */
public class VideoPlayerActivity extends Activity {
    private static final String EXTRA_VIDEO_PATH = "video_path";
    private static final String EXTRA_VIDEO_POSITION = "video_position";
    private static final String EXTRA_VIDEO_LOOPING = "video_looping";

    private VideoView mVideoView;
    private VideoPlayerControllerView mControllerView;
    private int mPosition;
    private boolean mIsLooping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_player);

        Intent intent = getIntent();
        String path = intent.getStringExtra(EXTRA_VIDEO_PATH);
        mPosition = intent.getIntExtra(EXTRA_VIDEO_POSITION, 0);
        mIsLooping = intent.getBooleanExtra(EXTRA_VIDEO_LOOPING, false);

        FrameLayout frame = findViewById(R.id.fl_video_player);
        mVideoView = findViewById(R.id.vv_video_player);
        mControllerView = new VideoPlayerControllerView(this);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(mIsLooping);
                // Also runs when the video is prepared again after the activity comes back, so
                // it goes on from the position kept in onPause.
                if (mPosition > 0) {
                    mVideoView.seekTo(mPosition);
                }
                mVideoView.start();
                mControllerView.updatePausePlay();
            }
        });
        mVideoView.setVideoPath(path);

        mControllerView.setMediaPlayer(new MediaPlayerControl() {
            @Override
            public void start() {
                mVideoView.start();
            }

            @Override
            public void pause() {
                mVideoView.pause();
            }

            @Override
            public int getDuration() {
                return mVideoView.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return mVideoView.getCurrentPosition();
            }

            @Override
            public void seekTo(int pos) {
                mVideoView.seekTo(pos);
            }

            @Override
            public boolean isPlaying() {
                return mVideoView.isPlaying();
            }

            @Override
            public void toggleFullScreen() {
                // The only way to toggle from here is back to the page.
                finishWithPosition();
            }

            @Override
            public void handleScreenToggleEvent() {
                toggleController();
            }

            @Override
            public void startSeeking() {
            }

            @Override
            public void stopSeeking() {
            }
        });
        mControllerView.setAnchorView(frame);
        mControllerView.updateFullscreenButton(true);

        // A tap on the video shows or hides the controls.
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleController();
            }
        });
    }

    private void toggleController() {
        if (mControllerView.isShowing()) {
            mControllerView.hide();
        } else {
            mControllerView.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The video view drops its player with its surface, so the position is kept here. It reads
        // 0 before the video is prepared, which must not replace the start position.
        int position = mVideoView.getCurrentPosition();
        if (position > 0) {
            mPosition = position;
        }
        mVideoView.pause();
    }

    @Override
    public void onBackPressed() {
        finishWithPosition();
    }

    private void finishWithPosition() {
        Intent data = new Intent();
        int position = mVideoView.getCurrentPosition();
        data.putExtra(EXTRA_VIDEO_POSITION, position > 0 ? position : mPosition);
        setResult(RESULT_OK, data);
        finish();
    }
}
