/*
 * Carries one book's stored metadata, all given to the nineteen-argument constructor, plus four
 * check results that start at defaults and change only through setters. The status field takes one
 * of the BOOK_STATUS_* codes. Two derived checks combine that status with the check results:
 * isAuthenticate looks at the authentication code and the NOT_AUTHENTICATED status, and isUpdate
 * looks at the update flag and the UPDATE status. The two "checked" flags record only whether each
 * check has run, kept apart from its outcome.
 */
package com.belrilor.dbviewer.model.entity;

/**
 * 图书管理实体类
 * 
 *
 */
public class BookEntity {

    private int mBookId;

    private String mBookTitle;

    private int mViewThumbPage;

    private int mStorageType;

    private String mTplVersion;

    private String mUrlPath;

    private String mUniqueKey;

    private String mPageViewDir;
    
    private int mSortNo;

    private int mBookVersion;

    private String mFolderPath;

    private String mCreateDate;

    private int mPresetData;

    private int mTotalPage;

    private int mBookStatus;

    private String mDownloadUrl;

    private String mFilename;

    private long mFileSize;

    private int mDownloadNumber;

    /**
     * 书的认证错误码，200为图书状态正常
     */
    private int mAuthenticateCode = 200;

    /**
     * 图书是否需要更新
     */
    private boolean mIsUpdate = false;

    /**
     * 是否检测过更新了
     */
    private boolean mUpdateChecked = false;

    /**
     * 是否验证过是否失效了
     */
    private boolean mAuthenticateChecked = false;
    
    /**
     * 这本书当前的状态
     */
    public final static int BOOK_STATUS_DOWNLOADING = 0;
    /**
     * Status codes run from 0 to 10 as plain ints, and setBookStatus stores any value without
     * checking it against this range. DownloadItemEntity numbers some of the same states
     * differently (there DOWNLOADING is 1, RESUME 0, QUEUE 2 and PAUSE 3), so the two sets of
     * codes match only for DOWNLOADED at 4 and NEW at 7.
     */
    public final static int BOOK_STATUS_DOWNLOAD_RESUME = 1;
    public final static int BOOK_STATUS_DOWNLOAD_PAUSE = 2;
    public final static int BOOK_STATUS_DOWNLOAD_QUEUE = 3;
    public final static int BOOK_STATUS_DOWNLOADED = 4;
    public final static int BOOK_STATUS_NOT_AUTHENTICATED = 5;
    public final static int BOOK_STATUS_UPDATE = 6;
    public final static int BOOK_STATUS_NEW = 7;
    public final static int BOOK_STATUS_NORMAL = 8;
    public final static int BOOK_STATUS_COMPRESS = 9;
    public final static int BOOK_STATUS_UNCOMPRESSING = 10;

    public void setmBookId(int bookId) {
        this.mBookId = bookId;
    }

    public int getBookId() {
        return mBookId;
    }

    public String getBookTitle() {
        return mBookTitle;
    }

    public int getViewThumPage() {
        return mViewThumbPage;
    }

    public int getStorageType() {
        return mStorageType;
    }

    public String getTplVersion() {
        return mTplVersion;
    }

    public String getUrlPath() {
        return mUrlPath;
    }

    public String getUniqueKey() {
        return mUniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.mUniqueKey = uniqueKey;
    }

    public String getPageViewDir() {
        return mPageViewDir;
    }

    public int getSortNo() {
        return mSortNo;
    }

    public void setSortNo(int mSortNo) {
        this.mSortNo = mSortNo;
    }

    public int getBookVersion() {
        return mBookVersion;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        this.mFolderPath = folderPath;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public int getPresetData() {
        return mPresetData;
    }

    public int getTotalPage() {
        return mTotalPage;
    }

    public int getBookStatus() {
        return mBookStatus;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getFileName() {
        return mFilename;
    }

    public long getFilesize() {
        return mFileSize;
    }

    public void setBookStatus(int bookStatus) {
        this.mBookStatus = bookStatus;
    }

    public int getDownloadNumber() {
        return mDownloadNumber;
    }

    public void setDownloadNumber(int mDownloadNumber) {
        this.mDownloadNumber = mDownloadNumber;
    }

    public void setFilename(String mFilename) {
        this.mFilename = mFilename;
    }

    public void setBookTitle(String mBookTitle) {
        this.mBookTitle = mBookTitle;
    }

    public void setTplVersion(String mTplVersion) {
        this.mTplVersion = mTplVersion;
    }

    public void setCreateDate(String mCreateDate) {
        this.mCreateDate = mCreateDate;
    }

    /**
     * Each stored field is assigned from the parameter in the same position. mAuthenticateCode and
     * the three boolean flags are not parameters, so they keep 200 and false until their setters
     * run. Fields such as the URL path, page view directory, storage type, preset data and
     * download URL have no setter, so this is the only place they are assigned.
     */
    public BookEntity(int mBookId, String mBookTitle, int mViewThumPage, int mStorageType, String mTplVersion,
            String mUrlPath, String mUniqueKey, String mPageViewDir, int mSortNo, int mBookVersion,
            String mFolderPath, String mCreateDate, int mPresetData, int mTotalPage, int mBookStatus,
            String mDownloadUrl, String mFilename, long mFileSize, int mDownloadNumber) {
        this.mBookId = mBookId;
        this.mBookTitle = mBookTitle;
        this.mViewThumbPage = mViewThumPage;
        this.mStorageType = mStorageType;
        this.mTplVersion = mTplVersion;
        this.mUrlPath = mUrlPath;
        this.mUniqueKey = mUniqueKey;
        this.mPageViewDir = mPageViewDir;
        this.mSortNo = mSortNo;
        this.mBookVersion = mBookVersion;
        this.mFolderPath = mFolderPath;
        this.mCreateDate = mCreateDate;
        this.mPresetData = mPresetData;
        this.mTotalPage = mTotalPage;
        this.mBookStatus = mBookStatus;
        this.mDownloadUrl = mDownloadUrl;
        this.mFilename = mFilename;
        this.mFileSize = mFileSize;
        this.mDownloadNumber = mDownloadNumber;
    }

    public void setAuthenticateCode(int authenticateCode) {
        mAuthenticateCode = authenticateCode;
    }

    public int getAuthenticateCode() {
        return mAuthenticateCode;
    }

    /**
     * Returns true when the code differs from 200 or the status is BOOK_STATUS_NOT_AUTHENTICATED;
     * either condition alone is enough. For example, code 200 with status 5 gives true, and any
     * other code with status 4 also gives true. Resetting the code to 200 leaves the result true
     * while the status is still 5.
     */
    public boolean isAuthenticate() {
        return (mAuthenticateCode != 200) || (mBookStatus == BOOK_STATUS_NOT_AUTHENTICATED);
    }

    public void setUpdate(boolean isUpdate) {
        mIsUpdate = isUpdate;
    }

    /**
     * Returns true if the flag was set or the status is BOOK_STATUS_UPDATE, so setUpdate(false)
     * alone does not clear it for a book whose status is 6.
     */
    public boolean isUpdate() {

        return mIsUpdate || (mBookStatus == BOOK_STATUS_UPDATE);
    }

    /**
     * This flag and mAuthenticateChecked say only that a check ran; the outcome lives in mIsUpdate
     * or mAuthenticateCode.
     */
    public boolean isUpdateChecked() {
        return mUpdateChecked;
    }

    public void setUpdateChecked(boolean updateChecked) {
        mUpdateChecked = updateChecked;
    }

    public boolean isAuthenticateChecked() {
        return mAuthenticateChecked;
    }

    public void setAuthenticateChecked(boolean authenticateChecked) {
        mAuthenticateChecked = authenticateChecked;
    }

    public void setFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }

    public void setBookVersion(int mBookVersion) {
        this.mBookVersion = mBookVersion;
    }

    public void setTotalPage(int mTotalPage) {
        this.mTotalPage = mTotalPage;
    }

}
