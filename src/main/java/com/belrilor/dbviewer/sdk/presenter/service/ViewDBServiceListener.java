/*
 * Receives the outcome of a page download, along with its request info.
 */
package com.belrilor.dbviewer.sdk.presenter.service;

public interface ViewDBServiceListener {
    void onCompleted(BookPageDownloadInfo info);
    void onError(BookPageDownloadInfo info);
}
