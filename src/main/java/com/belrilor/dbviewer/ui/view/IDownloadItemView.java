/*
 * Contract for a download list screen. Callers read items, selection, edit mode and column count
 * by position, push progress and status updates, and reorder items. They also ask the screen to
 * show messages for waiting, resumed or paused downloads, lost internet or server connection, and
 * edits blocked during a download, plus hints.
 */
package com.belrilor.dbviewer.ui.view;

import android.content.Context;

import com.belrilor.dbviewer.model.entity.DownloadItemEntity;

public interface IDownloadItemView {
    void reloadAllStableId();
    void notifyDataSetChanged();
    void showSearchLoading();
    void showMessageCanNotEditWhenDownload(Context context);
    void showMessageNoConnectionInternet(Context context);
    void showMessageNoConnectionServer(Context context);
    void showMessageWaitingItemDownload(DownloadItemEntity item);
    void showMessageResumeItemDownload(DownloadItemEntity item);
    void showMessagePauseItemDownloading(DownloadItemEntity item);
    void showHint(DownloadItemEntity item, Context context);
    boolean getIsEditMode();
    boolean isSelected(int position);
    void updateProgress(int position, int progress);
    int getColumnCount();
    int getItemCount();
    DownloadItemEntity getItem(int position);
    void reorderItems(int originalPosition, int currentPosition);
    int getProgress();
    void updateStatusItem(DownloadItemEntity value);
    void setTextSelectAll();
    void hideDialog();
}
