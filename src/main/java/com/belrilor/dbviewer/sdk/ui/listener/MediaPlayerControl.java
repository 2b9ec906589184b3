/*
 * Lets the controls drive any player; VideoPlayerActivity passes each of these calls on to its
 * VideoView.
 */
package com.belrilor.dbviewer.sdk.ui.listener;

/**
 * The player that a VideoPlayerControllerView drives.
 */
public interface MediaPlayerControl {
    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int pos);

    boolean isPlaying();

    /**
     * VideoPlayerActivity handles this by finishing and returning the position reached.
     */
    void toggleFullScreen();

    void handleScreenToggleEvent();

    void startSeeking();

    void stopSeeking();
}
