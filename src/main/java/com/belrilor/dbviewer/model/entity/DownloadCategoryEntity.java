/*
 * Pairs a download id with a category id, one instance per pair, in the same shape as
 * BookCategoryEntity. Both ids are plain ints with no range check.
 */
package com.belrilor.dbviewer.model.entity;

public class DownloadCategoryEntity {
	
	/**
	 * Download
	 */
	private int mDownloadId;
	/**
	 * Category
	 */
	private int mCategoryId;
	
	public DownloadCategoryEntity(int downloadId, int categoryId) {
		this.mDownloadId = downloadId;
		this.mCategoryId = categoryId;
	}

	public int getDownloadId() {
		return mDownloadId;
	}

	public void setDownloadId(int downloadId) {
		this.mDownloadId = downloadId;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(int categoryId) {
		this.mCategoryId = categoryId;
	}

}
