/*
 * Gives screens one object for reading a digital book's stored data. Each getter passes the book
 * id straight to a BookDataFileAccess built from the given Context and returns its model or list
 * unchanged, and any exception it throws reaches the caller. Two helpers load images from fixed
 * subfolders of a book directory. The presenter keeps no per-book state, so one instance can serve
 * several book ids.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookDesignModel;
import com.belrilor.dbviewer.sdk.model.BookEmbedModel;
import com.belrilor.dbviewer.sdk.model.BookHideModel;
import com.belrilor.dbviewer.sdk.model.BookHighlight;
import com.belrilor.dbviewer.sdk.model.BookHighlightSetting;
import com.belrilor.dbviewer.sdk.model.BookLinkOtherModel;
import com.belrilor.dbviewer.sdk.model.BookMovieModel;
import com.belrilor.dbviewer.sdk.model.BookNewsModel;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.BookSettingModel;
import com.belrilor.dbviewer.sdk.model.database.BookDataFileAccess;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;

import java.io.File;
import java.util.List;

public class ViewDigitalBookPresenter {

    /**
     * Created once in the constructor, shared by every getter and never reassigned.
     */
    private BookDataFileAccess mBookDataFileAccess;
    private Context mContext;

    /**
     * Names the kinds of book data, in step with the getters below from basic info through hidden
     * areas.
     */
    public enum DigitalBookType {
        BASIC_INFO,
        EMBED_INFO,
        DESIGN_INFO,
        LINK_OTHER_INFO,
        MOVIE_INFO,
        NEWS_INFO,
        PAGE_INFO,
        SETTING,
        HIGHLIGHT_SETTING,
        HIGHLIGHT,
        HIDE
    }

    public ViewDigitalBookPresenter(Context context) {
        mContext = context;
        mBookDataFileAccess = new BookDataFileAccess(mContext);
    }

    /**
     * Joins the book folder, the embed subfolder and the file name with the platform separator, so
     * bookPath /books/b1 and a.png give /books/b1/embed/a.png. That path and the target size then
     * go to CommonUtils.decodeSampledBitmapFromFile.
     */
    public Bitmap getEmbedBitmap(String bookPath, String fileName, int targetWidth, int targetHeight) {
        return CommonUtils.decodeSampledBitmapFromFile(bookPath + File.separator + "embed" + File.separator + fileName, targetWidth, targetHeight);
    }

    /**
     * Uses the same path rule as getEmbedBitmap, but under the link_icons-sd subfolder.
     */
    public Bitmap getIconLinkBitmap(String bookPath, String fileName, int targetWidth, int targetHeight) {
        return CommonUtils.decodeSampledBitmapFromFile(bookPath + File.separator + "link_icons-sd" + File.separator + fileName, targetWidth, targetHeight);
    }

    public BookBasicModel getBookBasicInfo(String bookId) throws Exception{
        return mBookDataFileAccess.getBookBasicInfo(bookId);
    }

    public List<BookEmbedModel> getBookEmbedInfo(String bookId) throws Exception{
        return mBookDataFileAccess.getBookEmbedInfo(bookId);
    }

    public List<BookLinkOtherModel> getBookLinkOtherInfo(String bookId) throws Exception{
        return mBookDataFileAccess.getBookLinkOtherInfo(bookId);
    }

    public BookDesignModel getBookDesignInfo(String bookId) throws Exception{
        return mBookDataFileAccess.getBookDesignInfo(bookId);
    }

    public List<BookMovieModel> getBookMovieInfo(String bookId) throws Exception{
        return mBookDataFileAccess.getBookMovieInfo(bookId);
    }

    public List<BookNewsModel> getBookNewsInfo(String bookId) throws Exception{
        return mBookDataFileAccess.getBookNewsInfo(bookId);
    }

    public List<BookPageModel> getBookPageInfo(String bookId) throws Exception{
        return mBookDataFileAccess.getBookPageInfo(bookId);
    }

    public List<BookSettingModel> getBookSetting(String bookId) throws Exception{
        return mBookDataFileAccess.getBookSetting(bookId);
    }

    /**
     * Delegates to getBookHideForPage with only the book id; no page number is passed.
     */
    public List<BookHideModel> getBookHide(String bookId) throws Exception{
        return mBookDataFileAccess.getBookHideForPage(bookId);
    }

    /**
     * Unlike the other getters this one is scoped to a page, so callers pass the page number they
     * display.
     */
    public List<BookHighlight> getBookHighlight(String bookId,int pageNo) throws Exception{
        return mBookDataFileAccess.getBookHighlightInfo(bookId,pageNo);
    }

    public BookHighlightSetting getBookHighlightSetting(String bookId) throws Exception{
        return mBookDataFileAccess.getBookHighlightSettingInfo(bookId);
    }
}
