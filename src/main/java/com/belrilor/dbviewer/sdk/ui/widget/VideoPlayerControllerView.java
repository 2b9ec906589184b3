/*
 * Draws a bottom bar of video controls (play/pause, fullscreen, seek bar and two time labels) and
 * forwards user input to a MediaPlayerControl. The caller sets the player with setMediaPlayer and
 * then calls setAnchorView, which inflates the layout, wires the listeners and calls show() to
 * attach the bar to the anchor. While the bar is visible, the player is playing and no drag is in
 * progress, the MessageHandler refreshes the seek bar and clock about once a second. The mDragging
 * flag is shared by the seek listener, setProgress and the handler, and it stops that refresh loop
 * while the user moves the thumb.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.ui.listener.MediaPlayerControl;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class VideoPlayerControllerView extends RelativeLayout {

    /**
     * Kept so that makeControllerView can look up the inflater service from the same context the
     * view was built with.
     */
    private final Context mContext;
    /**
     * Inflated controller layout, still null until makeControllerView runs; isShowing, show, hide
     * and updatePausePlay all check it first.
     */
    private View mRoot = null;
    /**
     * Handler bound to this view through a weak reference; it runs the periodic progress refresh
     * and the FADE_OUT hide.
     */
    private final Handler mHandler = new MessageHandler(this);

    // MediaController that controls MediaPlayer
    private MediaPlayerControl mPlayer;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch; while set, setProgress and
     * updateTotalDuration return early and the handler does not reschedule itself.
     */
    private boolean mDragging;

    // Toggling between playing and pausing
    public ImageButton mPlayPauseButton;

    // Toggling between fullscreen and normal screen
    private ImageButton mFullscreenButton;

    // Playing positions adjusting
    private SeekBar mSeekBar;
    private View mBottomControls;
    /**
     * Parent the bar is attached to by show(); hide() does nothing until it is set.
     */
    private ViewGroup mAnchor;

    /**
     * Handler message codes, matched by the switch in MessageHandler.handleMessage.
     */
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT = 1;
    /**
     * Remembered so the fullscreen touch listener can pick the enter or exit icon.
     */
    private boolean mIsFullscreen;

    /**
     * When true, show() keeps the play/pause button invisible.
     */
    private boolean mIsLoading;

    /**
     * Counts ACTION_UP events in onTouchEvent so that only every other one toggles the screen.
     */
    private int numberOfActionUp = 0;

    private Drawable mNormalPlayButtonDrawable,
            mNormalPauseButtonDrawable, mNormalFullButtonDrawable, mNormalExitFullButtonDrawable,
            mHighlightPlayButtonDrawable, mHighlightPauseButtonDrawable,
            mHighlightFullButtonDrawable, mHighlightExitFullButtonDrawable;

    public VideoPlayerControllerView(final Context context) {
        super(context);
        mContext = context;
    }

    public VideoPlayerControllerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Rebuilds the child references only if a root was already inflated; when the view comes
        // from XML with no root yet, this is skipped.
        if (mRoot != null) {
            initControllerView(mRoot);
        }
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        // Refreshes the icon at once so the button matches the new player's state.
        updatePausePlay();
    }

    public void updateButtonControl() {
        updatePausePlay();

        // cause the progress bar to be updated even if the controller
        // was already showing.
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    public void setAnchorView(final ViewGroup view) {
        // Removes any earlier children, inflates a fresh controller aligned to the bottom and
        // shows it, so calling this again replaces the controls and does not stack them.
        mAnchor = view;

        final LayoutParams frameParams
            = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frameParams.addRule(ALIGN_PARENT_BOTTOM);
        removeAllViews();

        View v = makeControllerView();
        addView(v, frameParams);

        show();
    }

    /**
     * Create the view that holds Dbviewer's controls.
     *
     * @return The controller view.
     */
    View makeControllerView() {
        final LayoutInflater inflater
            = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because setAnchorView adds the view itself with its own
        // bottom-aligned layout params.
        mRoot = inflater.inflate(R.layout.media_controller, this, false);

        initControllerView(mRoot);
        return mRoot;
    }

    private void initControllerView(View v) {

        // Drawables are loaded first so the buttons found below can get their initial icons.
        setupTheme(mContext);

        mPlayPauseButton = v.findViewById(R.id.pause);
        if (mPlayPauseButton != null) {
            mPlayPauseButton.requestFocus();
            mPlayPauseButton.setOnClickListener(mPauseListener);
            mPlayPauseButton.setOnTouchListener(mOnTouchPlayPauseButtonListener);
            if (mNormalPlayButtonDrawable != null) {
                mPlayPauseButton.setImageDrawable(mNormalPlayButtonDrawable);
            }
        }

        mFullscreenButton = v.findViewById(R.id.fullscreen);
        if (mFullscreenButton != null) {
            mFullscreenButton.requestFocus();
            mFullscreenButton.setOnClickListener(mFullscreenListener);
            mFullscreenButton.setOnTouchListener(mOnTouchFullscreenButtonListener);
            if (mNormalFullButtonDrawable != null) {
                mFullscreenButton.setImageDrawable(mNormalFullButtonDrawable);
            }
        }

        mSeekBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(mSeekListener);
            // Progress runs from 0 to 1000, so each step is a thousandth of the duration;
            // setProgress and onProgressChanged both scale by this same 1000.
            mSeekBar.setMax(1000);
            mSeekBar.setProgress(0);
        }

        mCurrentTime = (TextView) v.findViewById(R.id.time_current);
        mTotalTime = (TextView) v.findViewById(R.id.time);

    }

    /**
     * Loads the four icons; each "normal" drawable is the same object as its "highlight"
     * counterpart.
     */
    private void setupTheme(Context context) {
        mHighlightPlayButtonDrawable =
                getResources().getDrawable(R.drawable.play);
        mHighlightPauseButtonDrawable =
                getResources().getDrawable(R.drawable.pause);
        mHighlightFullButtonDrawable =
                getResources().getDrawable(R.drawable.show_fullscreen);
        mHighlightExitFullButtonDrawable =
                getResources().getDrawable(R.drawable.hide_fullscreen);

        mNormalPlayButtonDrawable =
                mHighlightPlayButtonDrawable;
        mNormalPauseButtonDrawable =
                mHighlightPauseButtonDrawable;
        mNormalFullButtonDrawable =
                mHighlightFullButtonDrawable;
        mNormalExitFullButtonDrawable =
                mHighlightExitFullButtonDrawable;
    }

    public void updateFullscreenButton(boolean isFullscreen) {
        mIsFullscreen = isFullscreen;
        // Stores the mode before swapping the icon, so later touch feedback uses the matching
        // pair.
        if (isFullscreen) {
            mFullscreenButton.setImageDrawable(mNormalExitFullButtonDrawable);
        } else {
            mFullscreenButton.setImageDrawable(mNormalFullButtonDrawable);
        }
    }

    /**
     * Whether the controller is currently visible on screen.
     */
    public boolean isShowing() {
        if (mRoot == null) {
            return false;
        }
        return (mRoot.getVisibility() == View.VISIBLE);
    }

    public void setLoading(boolean loading) {
        // Only records the flag and hides the button; the button becomes visible again on the next
        // show() once the flag is cleared.
        mIsLoading = loading;
        if (mPlayPauseButton != null) {
            if (mPlayPauseButton.getVisibility() == View.VISIBLE) {
                mPlayPauseButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Show the controller on screen.
     */
    public void show() {
        // Makes the inflated root visible; the steps below, which reattach the bar and refresh its
        // widgets, run only once an anchor is set.
        if (mRoot != null) {
            mRoot.setVisibility(View.VISIBLE);
        }
        if (mAnchor != null) {

            setProgress();

            if (mFullscreenButton != null) {
                mFullscreenButton.requestFocus();
            }

            // Detaches the bar from any parent other than the anchor so it can be added to the
            // anchor below.
            if (getParent() != null && getParent() != mAnchor) {
                try {
                    ((ViewGroup) getParent()).removeView(this);
                } catch (IllegalArgumentException i) {
                    // VideoPlayerControllerView is not attached to anchor view
                }
            }

            // Adds the bar to the anchor with the height from the media_controller_height
            // dimension, pinned to the bottom; this branch is skipped when the anchor is already
            // the parent.
            if (getParent() == null) {
                FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen.media_controller_height),
                    Gravity.BOTTOM);

                mAnchor.addView(this, tlp);
            }

            if (mBottomControls != null) {
                mBottomControls.setVisibility(View.VISIBLE);
                mBottomControls.requestLayout();
            }

            if (mPlayPauseButton != null) {
                mPlayPauseButton.setVisibility(mIsLoading ? View.INVISIBLE : View.VISIBLE);
            }
        }

        // These run even without an anchor, so the icon and total time still follow the player.
        updatePausePlay();

        updateTotalDuration();

        // cause the progress bar to be updated even if the controller
        // was already showing.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Hide the controller from the screen.
     */
    public void hide() {
        // Without an anchor the controls were never shown through show(), so there is nothing to
        // hide.
        if (mAnchor == null) {
            return;
        }

        try {
            // This hides the controller, it is made visible again by show
            if (mRoot != null) {
                mRoot.setVisibility(View.GONE);
            }
            // Stops the once-a-second refresh; show() starts it again.
            mHandler.removeMessages(SHOW_PROGRESS);
        } catch (IllegalArgumentException i) {
            // already removed
        }
    }

    /**
     * Clears both bars and both labels before a new video; it reads the widgets directly, so it
     * needs initControllerView to have run first.
     */
    public void resetPlayerControlForNewVideo() {
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mCurrentTime.setText("00:00");
        mTotalTime.setText("00:00");
        mSeekBar.setVisibility(View.VISIBLE);
        mTotalTime.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the current position in milliseconds, or 0 when there is no player or a drag is in
     * progress. For example, position 30,000 and duration 120,000 give 30,000 × 1000 / 120,000 =
     * 250 on the 0–1000 bar.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }

        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (mSeekBar != null) {
            // A duration of zero or less would divide by zero or give a wrong ratio, so the bar is
            // reset to 0 instead.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = (long) (position) * 1000 / duration;
                mSeekBar.setProgress((int) pos);
            } else {
                mSeekBar.setProgress(0);
            }
            mSeekBar.setSecondaryProgress(0);
        }
        if (mCurrentTime != null) {
            // Positions of zero or less, and Integer.MAX_VALUE, print the fixed "00:00" text.
            if (position < Integer.MAX_VALUE && position > 0) {
                mCurrentTime.setText(formatMillisecondsWithMMSS(position));
            } else {
                mCurrentTime.setText("00:00");
            }
        }
        return position;
    }

    /**
     * Writes the total length label; like setProgress, it leaves the label alone during a drag.
     */
    public void updateTotalDuration() {
        int duration;
        if (mPlayer == null || mDragging) {
            return;
        } else {
            duration = mPlayer.getDuration();
        }
        if (mTotalTime != null) {
            if (duration < Integer.MAX_VALUE && duration > 0) {
                mTotalTime.setText(formatMillisecondsWithMMSS(duration));
            } else {
                mTotalTime.setText("00:00");
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch. Only the first of each pair of up events calls
        // handleScreenToggleEvent: the first sets the counter to 1, the next resets it to 0
        // without a call.
        if (event.getAction() == MotionEvent.ACTION_UP ||
            event.getAction() == MotionEvent.ACTION_POINTER_UP) {
            if (mPlayer != null) {
                if (numberOfActionUp == 0) {
                    numberOfActionUp++;
                    mPlayer.handleScreenToggleEvent();
                } else {
                    numberOfActionUp = 0;
                }
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no player attached, every key is swallowed, including volume keys.
        if (mPlayer == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN counts, so holding a key does not toggle playback over and
        // over through auto-repeat.
        final boolean isDownEvent =
            (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN);

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {

            if (isDownEvent) {
                doPauseResume();
                show();
                if (mFullscreenButton != null) {
                    mFullscreenButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play starts only when the player is paused; a second press while playing has no
            // effect.
            if (isDownEvent && !mPlayer.isPlaying()) {
                mPlayer.start();
                updatePausePlay();
                show();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (isDownEvent && mPlayer.isPlaying()) {
                mPlayer.pause();
                updatePausePlay();
                show();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys go to the normal dispatch without showing the controls.
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and Menu hide the bar on press and are always consumed, so they are not passed
            // on while this view has focus.
            if (isDownEvent) {
                hide();
            }
            return true;
        }

        // Any other key reveals the controls and is then dispatched as usual.
        show();
        return super.dispatchKeyEvent(event);
    }

    public void updatePausePlay() {
        // Does nothing until the layout, the button and the player all exist.
        if (mRoot == null || mPlayPauseButton == null || mPlayer == null) {
            return;
        }

        // The icon shows the action the button will take: pause while playing, play while paused.
        if (mPlayer.isPlaying()) {
            mPlayPauseButton.setImageDrawable(mNormalPauseButtonDrawable);
        } else {
            mPlayPauseButton.setImageDrawable(mNormalPlayButtonDrawable);
        }
    }

    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }

        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private void doToggleFullscreen() {
        if (mPlayer == null) {
            return;
        }

        mPlayer.toggleFullScreen();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the fullscreen button and seek bar are switched here, besides the view itself.
        if (mFullscreenButton != null) {
            mFullscreenButton.setEnabled(enabled);
        }
        if (mSeekBar != null) {
            mSeekBar.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    private final OnClickListener mPauseListener = new OnClickListener() {
        public void onClick(View v) {
            // Toggles playback and then calls show(), which refreshes the icon and restarts the
            // progress loop.
            doPauseResume();
            show();
        }
    };

    private final OnClickListener mFullscreenListener = new OnClickListener() {
        public void onClick(View v) {
            // Fullscreen switching is left to the player; the icon changes only when
            // updateFullscreenButton is called.
            doToggleFullscreen();
            show();
        }
    };

    private final View.OnTouchListener mOnTouchFullscreenButtonListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (mFullscreenButton != null) {
                final int action = event.getAction();
                // Press, hover-enter, move and extra-pointer-down show the highlight icon; every
                // other action restores the normal one.
                if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_HOVER_ENTER
                        || action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_POINTER_DOWN) {
                    mFullscreenButton.setImageDrawable(
                        mIsFullscreen
                            ? mHighlightExitFullButtonDrawable
                            : mHighlightFullButtonDrawable);
                } else {
                    mFullscreenButton.setImageDrawable(
                        mIsFullscreen
                            ? mNormalExitFullButtonDrawable
                            : mNormalFullButtonDrawable);
                }
            }
            // Returning false lets the button still handle the touch and fire its click listener.
            return false;
        }
    };

    private final View.OnTouchListener mOnTouchPlayPauseButtonListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Picks the highlight icon from the player's current state, and falls back to
            // updatePausePlay when the touch ends.
            if (mPlayPauseButton != null && mPlayer != null) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_HOVER_ENTER
                        || action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_POINTER_DOWN) {
                    if (mPlayer.isPlaying()) {
                        mPlayPauseButton.setImageDrawable(mHighlightPauseButtonDrawable);
                    } else {
                        mPlayPauseButton.setImageDrawable(mHighlightPlayButtonDrawable);
                    }
                } else {
                    updatePausePlay();
                }
            }
            // False keeps the normal click handling so mPauseListener still runs.
            return false;
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // show() runs first and posts a SHOW_PROGRESS message, which the removal below then
            // clears.
            show();
            mPlayer.startSeeking();
            mDragging = true;
            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (mPlayer == null) {
                return;
            }

            // Calls from setProgress pass fromuser false, so only real drags cause a seek.
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            final long duration = mPlayer.getDuration();
            // Converts the 0–1000 bar value back to milliseconds; for example, progress 250 with a
            // 120,000 ms duration seeks to 30,000 ms, and the label shows "0:30".
            long newposition = (long) ((duration * (((double) progress) / 1000D)));
            mPlayer.seekTo((int) newposition);

            if (mCurrentTime != null) {
                mCurrentTime.setText(formatMillisecondsWithMMSS(newposition));
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Cleared before setProgress, which would otherwise return early without updating the
            // bar.
            mDragging = false;
            setProgress();
            updatePausePlay();

            // Ensure that progress is properly updated in the future.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    private static class MessageHandler extends Handler {

        /**
         * Weak reference, so queued messages do not stop the view from being garbage collected;
         * once it has been collected, messages are ignored.
         */
        private final WeakReference<VideoPlayerControllerView> mView;

        MessageHandler(final VideoPlayerControllerView view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerControllerView view = mView.get();
            // Both message types are dropped when no player is attached.
            if (view == null || view.mPlayer == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    view.hide();
                    break;
                case SHOW_PROGRESS:
                    pos = view.setProgress();
                    // Reschedules only while playing, visible and not dragging; otherwise the loop
                    // stops until show(), updateButtonControl or onStopTrackingTouch posts a new
                    // message.
                    if (!view.mDragging && view.getVisibility() == VISIBLE
                            && view.mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The delay aims at the next whole second of playback; for example,
                        // position 12,345 ms gives 1000 − 345 = 655 ms, so the next tick lands
                        // near 13,000 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    private String formatMillisecondsWithMMSS(long millis) {
        // One hour or longer prints h:mm:ss, e.g. 3,725,000 ms gives "1:02:05". Hours wrap at 24
        // because whole days are subtracted. Shorter values print m:ss, e.g. 125,000 ms gives
        // "2:05".
        if (millis >= 60 * 60 * 1000) {
            return String.format("%d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis) -
                    TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis)),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS
                    .toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES
                    .toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }

        // Under an hour the hours part is zero, so the minutes term equals the plain minute count.
        return String.format("%d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS
                .toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES
                .toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }
}
