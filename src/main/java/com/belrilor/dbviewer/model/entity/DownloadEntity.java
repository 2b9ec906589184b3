/*
 * Records one download: the book it belongs to, its source URL, target file path, sort position
 * and two state flags. All seven values come through the constructor. Every accessor carries an m
 * prefix, such as getmBookId and ismIsStopped.
 */
package com.belrilor.dbviewer.model.entity;

public class DownloadEntity {
	
	private int mDownloadId;
	private int mBookId;
	private String mDownloadUrl;
	private String mFilePath;
	/**
	 * Kept exactly as given; nothing in this class orders downloads by it.
	 */
	private int mSortNumber;
	/**
	 * The downloaded and stopped flags are stored separately with no rule linking them, so callers
	 * decide what both being true means.
	 */
	private boolean mIsDownloaded;
	private boolean mIsStopped;

	public DownloadEntity(int downloadId, int bookId, String downloadUrl,
			String filePath, int sortNumber, boolean isDownloaded,
			boolean isStopped) {
		this.mDownloadId = downloadId;
		this.mBookId = bookId;
		this.mDownloadUrl = downloadUrl;
		this.mFilePath = filePath;
		this.mSortNumber = sortNumber;
		this.mIsDownloaded = isDownloaded;
		this.mIsStopped = isStopped;
	}

	public int getmDownloadId() {
		return mDownloadId;
	}

	public void setmDownloadId(int downloadId) {
		this.mDownloadId = downloadId;
	}

	public int getmBookId() {
		return mBookId;
	}

	public void setmBookId(int bookId) {
		this.mBookId = bookId;
	}

	public String getmDownloadUrl() {
		return mDownloadUrl;
	}

	public void setmDownloadUrl(String downloadUrl) {
		this.mDownloadUrl = downloadUrl;
	}

	public String getmFilePath() {
		return mFilePath;
	}

	public void setmFilePath(String filePath) {
		this.mFilePath = filePath;
	}

	public int getmSortNumber() {
		return mSortNumber;
	}

	public void setmSortNumber(int sortNumber) {
		this.mSortNumber = sortNumber;
	}

	public boolean ismIsDownloaded() {
		return mIsDownloaded;
	}

	public void setmIsDownloaded(boolean isDownloaded) {
		this.mIsDownloaded = isDownloaded;
	}

	public boolean ismIsStopped() {
		return mIsStopped;
	}

	public void setmIsStopped(boolean isStopped) {
		this.mIsStopped = isStopped;
	}

}
