/*
 * Represents one downloadable part of a book, keyed by id and unique key, with a status code, a
 * content type code, a sort number, a URL and an optional file name. Its natural ordering uses
 * status only, so sorting a list of items puts them in ascending status order.
 */
package com.belrilor.dbviewer.model.entity;

/**
 * 书的下载分卷章节实体类
 * 
 *
 */
public class DownloadItemEntity  implements Comparable<DownloadItemEntity> {

    private int mId;

    private String mUniqueKey;

    private String mBookTitle;

    /**
     * Holds a DOWNLOAD_STATUS_* code. These differ from BookEntity's numbers for downloading,
     * resume, queue and pause, while downloaded (4) and new (7) match.
     */
    private int mStatus;

    /**
     * Holds a DOWNLOAD_TYPE_* code from 0 to 4; setType does not check the range.
     */
    private int mType;
    
    private int mSortNo;

    private String mUrl;

    private String mNameFile;

    public static final int DOWNLOAD_STATUS_DOWNLOAD_RESUME = 0;

    // 正在下载
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;

    // 队列，等待下载
    public static final int DOWNLOAD_STATUS_DOWNLOAD_QUEUE = 2;

    // 暂停
    public static final int DOWNLOAD_STATUS_DOWNLOAD_PAUSE = 3;

    // 已下载完成
    public static final int DOWNLOAD_STATUS_DOWNLOADED = 4;

    // 新书未下载
    public static final int DOWNLOAD_STATUS_NEW = 7;

    // 类型
    public static final int DOWNLOAD_TYPE_HTML = 0;

    public static final int DOWNLOAD_TYPE_VIDEO = 1;

    public static final int DOWNLOAD_TYPE_AUDIO = 2;

    public static final int DOWNLOAD_TYPE_IMAGE = 3;

    public static final int DOWNLOAD_TYPE_OTHER = 4;

    /**
     * Leaves mNameFile null; the eight-argument constructor below is the one that sets it.
     */
    public DownloadItemEntity(int id, String uniqueKey, String mbookTitle,
            int status, int type, int sortNo, String url) {
        this.mId = id;
        this.mUniqueKey = uniqueKey;
        this.mBookTitle = mbookTitle;
        this.mStatus = status;
        this.mType = type;
        this.mSortNo = sortNo;
        this.mUrl = url;
    }

    public DownloadItemEntity(int id, String uniqueKey, String mbookTitle, int status,
            int type, int sortNo, String url, String nameFile) {
        this.mId = id;
        this.mUniqueKey = uniqueKey;
        this.mBookTitle = mbookTitle;
        this.mStatus = status;
        this.mType = type;
        this.mSortNo = sortNo;
        this.mUrl = url;
        this.mNameFile = nameFile;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getUniqueKey() {
        return mUniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.mUniqueKey = uniqueKey;
    }

    public String getBookTitle() {
        return mBookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.mBookTitle = bookTitle;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getmSortNo() {
        return mSortNo;
    }

    public void setmSortNo(int mSortNo) {
        this.mSortNo = mSortNo;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getNameFile() {
        return mNameFile;
    }

    public void setNameFile(String nameFile) {
        this.mNameFile = nameFile;
    }

	/**
	 * Ordering uses status alone: an item with status 2 (queued) compared against one with status
	 * 4 (downloaded) returns -1, so queued items sort first. Items with equal status return 0
	 * whatever their other fields, so a sorted set built on this ordering keeps only one of them,
	 * and a stable sort leaves their existing order unchanged.
	 */
	@Override
	public int compareTo(DownloadItemEntity another) {
		// 按下载状态排序
		if(this.mStatus > another.getStatus()){
			return 1;
		}else if(this.mStatus < another.getStatus()){
			return -1;
		}else {
			return 0;
		}
	}
}
