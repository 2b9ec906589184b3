package com.belrilor.dbviewer.sdk.ui.listener;

/**
 * Called once every page that an action waits for has been loaded.
 */
public interface CurlPageProviderCallback {
    void downloadNeededPagesCompleted();
}
