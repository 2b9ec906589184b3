/*
 * Holds the basic attributes of one book as plain mutable fields: string identifiers and title,
 * thumbnail and slice sizes, layout and page-direction codes, a page count, a long run of int
 * feature switches, and a few booleans and strings. Every accessor is a direct getter or setter
 * with no validation, conversion or cross-field logic, so null, zero or negative values are stored
 * exactly as given. Two nested enums name page direction and layout, but the class itself keeps
 * those settings as ints. Instances can be written through Java serialization.
 */
package com.belrilor.dbviewer.sdk.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class structure; adding,
 * removing or retyping a field changes it, and instances serialized before the change then fail to
 * deserialize.
 */
public class BookBasicModel implements Serializable {

    // region Enum
    public enum PageOpenDirType{
        /**
         * Ordinals are Left 0 and Right 1; nothing in this class converts mPageOpenDir to or from
         * these constants.
         */
        Left,
        Right,
    }

    public enum TwoPageType {
        /**
         * Ordinals are OnePage 0 and TwoPage 1; mTwoPage is a separate int that this class never
         * checks against these values.
         */
        OnePage,
        TwoPage,
    }
    //endregion

    //region Data

    private String mTitle;
    /**
     * Two independent string identifiers; neither is checked here for null, emptiness or
     * uniqueness.
     */
    private String mBookId;
    private String mUniId;
    /**
     * Thumbnail size is float while the slice size below is int, so arithmetic that mixes them
     * needs an explicit cast.
     */
    private float mThumbWidth;
    private float mThumbHeight;
    private int mSliceWidth;
    private int mSliceHeight;
    /**
     * Kept as raw ints rather than the enums above, so values such as 2 or -1 are accepted and
     * returned unchanged.
     */
    private int mTwoPage;
    private int mPageOpenDir;
    /**
     * No bound check: a total of 0 or a negative count is stored as given.
     */
    private int mTotalPage;
    /**
     * Each int from here through mEmbed and on to mAuto_move is a switch whose meaning is not
     * defined in this class; any that is never set reads 0.
     */
    private int mPdf;
    private int mAll_pdf;
    private int mCrop;
    private int mLink;
    private int mBookindex;
    private int mBookindex_launch;
    private int mTxtsearch;
    private int mBooklink;
    private int mVideo;
    private int mAudio;
    private int mHighlight;
    private int mEmbed;
    private int mPrint;
    private int mNews;
    private int mLabel;
    private int mMemo;
    private int mAuto_move;
    /**
     * The three move-type switches are independent ints; nothing here requires that exactly one,
     * or at least one, is nonzero.
     */
    private int mEnableMoveTypeNone;
    private int mEnableMoveTypeReal;
    private int mEnableMoveTypeSlide;
    private int mDownloadNumber;
    private String mWebPropertyId;
    /**
     * Starts false, like the cover flag below, until a setter changes it.
     */
    private boolean mAnalyticsEnable;
    private int mPublicFlg;
    private boolean mBookCoverEnable;
    /**
     * Unlike every other int field, these two start at 1, so a freshly built model returns 1 from
     * getContentsDL and getMyBookShelfFLG until a setter overrides it.
     */
    private int mContentsDL = 1;
    private int mmyBookShelfFLG = 1;
    /** Server Information Required */
    private String mServerLoginRequired;
    // to check client login required.
    private int mAuthRequired;

    //endregion

    //region Properties

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getBookId() {
        return mBookId;
    }

    public void setBookId(String mBookId) {
        this.mBookId = mBookId;
    }

    public String getUniId() {
        return mUniId;
    }

    public void setUniId(String mUniId) {
        this.mUniId = mUniId;
    }

    public float getThumbWidth() {
        return mThumbWidth;
    }

    public void setThumbWidth(float mThumbWidth) {
        this.mThumbWidth = mThumbWidth;
    }

    public float getThumbHeight() {
        return mThumbHeight;
    }

    public void setThumbHeight(float mThumbHeight) {
        this.mThumbHeight = mThumbHeight;
    }

    public int getSliceWidth() {
        return mSliceWidth;
    }

    public void setSliceWidth(int mSliceWidth) {
        this.mSliceWidth = mSliceWidth;
    }

    public int getSliceHeight() {
        return mSliceHeight;
    }

    public void setSliceHeight(int mSliceHeight) {
        this.mSliceHeight = mSliceHeight;
    }

    /**
     * Returns the raw int, not a TwoPageType, so a caller comparing against the enum has to map
     * the value itself.
     */
    public int getTwoPage() { return mTwoPage; }

    public void setTwoPage(int mTwoPage) {
        this.mTwoPage = mTwoPage;
    }

    public int getPageOpenDir() {
        // Returns the raw int, not a PageOpenDirType; 0 when never set.
        return mPageOpenDir;
    }

    public void setPageOpenDir(int mPageOpenDir) {
        this.mPageOpenDir = mPageOpenDir;
    }

    public int getTotalPage() {
        return mTotalPage;
    }

    public void setTotalPage(int mTotalPage) {
        this.mTotalPage = mTotalPage;
    }

    public int getmPdf() {
        // From here down to mAuto_move the accessor names keep the field's m prefix (getmPdf,
        // setmPdf), unlike getTitle or getTotalPage; renaming one changes the method signature
        // every caller compiles against.
        return mPdf;
    }

    public void setmPdf(int mPdf) {
        this.mPdf = mPdf;
    }

    public int getmAll_pdf() {
        return mAll_pdf;
    }

    public void setmAll_pdf(int mAll_pdf) {
        this.mAll_pdf = mAll_pdf;
    }

    public int getmCrop() {
        return mCrop;
    }

    public void setmCrop(int mCrop) {
        this.mCrop = mCrop;
    }

    public int getmLink() {
        return mLink;
    }

    public void setmLink(int mLink) {
        this.mLink = mLink;
    }

    public int getmBookindex() {
        return mBookindex;
    }

    public void setmBookindex(int mBookindex) {
        this.mBookindex = mBookindex;
    }

    public int getmBookindex_launch() {
        return mBookindex_launch;
    }

    public void setmBookindex_launch(int mBookindex_launch) {
        this.mBookindex_launch = mBookindex_launch;
    }

    public int getmTxtsearch() {
        return mTxtsearch;
    }

    public void setmTxtsearch(int mTxtsearch) {
        this.mTxtsearch = mTxtsearch;
    }

    public int getmBooklink() {
        return mBooklink;
    }

    public void setmBooklink(int mBooklink) {
        this.mBooklink = mBooklink;
    }

    public int getmVideo() {
        return mVideo;
    }

    public void setmVideo(int mVideo) {
        this.mVideo = mVideo;
    }

    public int getmAudio() {
        return mAudio;
    }

    public void setmAudio(int mAudio) {
        this.mAudio = mAudio;
    }

    public int getmHighlight() {
        return mHighlight;
    }

    public void setmHighlight(int mHighlight) {
        this.mHighlight = mHighlight;
    }

    public int getmEmbed() {
        return mEmbed;
    }

    public void setmEmbed(int mEmbed) {
        this.mEmbed = mEmbed;
    }

    public int getmPrint() {
        return mPrint;
    }

    public void setmPrint(int mPrint) {
        this.mPrint = mPrint;
    }

    public int getmNews() {
        return mNews;
    }

    public void setmNews(int mNews) {
        this.mNews = mNews;
    }

    public int getmLabel() {
        return mLabel;
    }

    public void setmLabel(int mLabel) {
        this.mLabel = mLabel;
    }

    public int getmMemo() {
        return mMemo;
    }

    public void setmMemo(int mMemo) {
        this.mMemo = mMemo;
    }

    public int getmAuto_move() {
        return mAuto_move;
    }

    public void setmAuto_move(int mAuto_move) {
        this.mAuto_move = mAuto_move;
    }

    public int getEnableMoveTypeNone() {
        return mEnableMoveTypeNone;
    }

    public void setEnableMoveTypeNone(int mEnableMoveTypeNone) {
        this.mEnableMoveTypeNone = mEnableMoveTypeNone;
    }

    public int getEnableMoveTypeReal() {
        return mEnableMoveTypeReal;
    }

    public void setEnableMoveTypeReal(int mEnableMoveTypeReal) {
        this.mEnableMoveTypeReal = mEnableMoveTypeReal;
    }

    public int getEnableMoveTypeSlide() {
        return mEnableMoveTypeSlide;
    }

    public void setEnableMoveTypeSlide(int mEnableMoveTypeSlide) {
        this.mEnableMoveTypeSlide = mEnableMoveTypeSlide;
    }

    public int getDownloadNumber() {
        return mDownloadNumber;
    }

    public void setDownloadNumber(int mDownloadNumber) {
        this.mDownloadNumber = mDownloadNumber;
    }

    public String getWebPropertyId() {
        return mWebPropertyId;
    }

    public void setWebPropertyId(String mWebPropertyId) {
        this.mWebPropertyId = mWebPropertyId;
    }

    public boolean isAnalyticsEnable() {
        return mAnalyticsEnable;
    }

    public void setAnalyticsEnable(boolean analyticsEnable) {
        mAnalyticsEnable = analyticsEnable;
    }

    public int getPublicFlg() {
        return mPublicFlg;
    }

    public void setPublicFlg(int publicFlg) {
        mPublicFlg = publicFlg;
    }

    public boolean isBookCoverEnable() {
        return mBookCoverEnable;
    }

    public void setBookCoverEnable(boolean bookCoverEnable) {
        this.mBookCoverEnable = bookCoverEnable;
    }

    public int getContentsDL() {
        return mContentsDL;
    }

    public void setContentsDL(int contentsDL) {
        this.mContentsDL = contentsDL;
    }

    public int getMyBookShelfFLG() {
        // The field is spelled with a doubled m while the accessors drop it; both read and write
        // the same value, which defaults to 1.
        return mmyBookShelfFLG;
    }

    public void setMyBookShelfFLG(int myBookShelfFLG) {
        this.mmyBookShelfFLG = myBookShelfFLG;
    }

    public String getServerLoginRequired() {
        // Stored as a String, unlike the int mAuthRequired, and never parsed here, so null is
        // returned when nothing was set.
        return mServerLoginRequired;
    }

    public void setServerLoginRequired(String mServerLoginRequired) {
        this.mServerLoginRequired = mServerLoginRequired;
    }

    public int getAuthRequired() {
        // Returns the int as stored, 0 when never set; it is independent of the string returned by
        // getServerLoginRequired.
        return mAuthRequired;
    }

    public void setAuthRequired(int mAuthRequired) {
        this.mAuthRequired = mAuthRequired;
    }

    //endregion
}
