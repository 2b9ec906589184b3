/*
 * Carries one page download request: its view mode, page, level, file path and target curl mesh,
 * plus the listener told of success or failure.
 */
package com.belrilor.dbviewer.sdk.presenter.service;

import com.belrilor.dbviewer.sdk.ui.widget.CurlMesh;

public class BookPageDownloadInfo {
    public int mViewMode;

    public CurlMesh mCurlPage;
    public boolean mDownloadFirstPage;
    public int mPage;
    public int mLevel;

    public String mPagePath;
    public boolean mLeftPage;

    public int mCurlPageIndex;
    public boolean mDownloadingNearestPage;

    public ViewDBServiceListener mCallback;
}
