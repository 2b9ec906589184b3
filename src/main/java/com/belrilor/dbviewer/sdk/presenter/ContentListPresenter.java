/*
 * Builds the list of a book's movie, embed and link contents and queues their files for download.
 * A local book is read at once in loadData; for an online book only the movie list is requested
 * there, and onResponse uses mCountDownloadReadFile to tell that reply from the embed reply it
 * triggers. Entries are sorted by page and then by name, and setSection marks each entry sharing a
 * page with the one before it, before the view is told to refresh. The download methods turn
 * entries into file paths under mBookPath and hand them to DownloadPresenter.addContentList.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.ContentListModel;
import com.belrilor.dbviewer.sdk.model.database.BookEmbedFile;
import com.belrilor.dbviewer.sdk.model.database.BookMovieFile;
import com.belrilor.dbviewer.sdk.model.database.ContentFileAccess;
import com.belrilor.dbviewer.sdk.ui.view.IContentView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class ContentListPresenter implements Response.Listener<String>, Response.ErrorListener {

    private List<ContentListModel> mListContent;
    private ContentFileAccess mContentFileAccess;
    private IContentView mContentView;
    private Context mContext;
    private String mPathZipFileDownload;
    private String mPathFileCopy;
    private String mBookPath;
    private boolean mIsBookOnline;
    private String mBookName;
    private String mBookID;
    /**
     * Number of responses handled so far: 0 means the next one is the movie list, anything higher
     * is treated as the embed list.
     */
    private int mCountDownloadReadFile;
    private List<BookPageModel> mBookPageList;

    /**
     * With no view, context, id or name set, online results reach no view and download calls pass
     * null for the context, book id and book name.
     */
    public ContentListPresenter(String bookPath,boolean isBookOnline) {
        this.mBookPath = bookPath;
        this.mIsBookOnline = isBookOnline;
        mContentFileAccess = new ContentFileAccess();
        mListContent = new ArrayList<ContentListModel>();
        loadData();
    }

    public ContentListPresenter(IContentView contentView, Context context,String bookPath, String bookID, boolean isBookOnline, String bookName) {
        this.mContentView = contentView;
        this.mBookPath = bookPath;
        this.mBookID = bookID;
        this.mIsBookOnline = isBookOnline;
        this.mContext = context;
        mContentFileAccess = new ContentFileAccess();
        mListContent = new ArrayList<ContentListModel>();
        this.mCountDownloadReadFile = 0;
        this.mBookName = bookName;
        loadData();
    }

    private void loadData(){

        if(this.mIsBookOnline){
            // Only the movie request is sent here; onResponse queues the embed request once this
            // one parses.
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    this.mBookPath + File.separator + BookMovieFile.BOOK_MOVIE_PATH,
                    this, this);
            DownloadPresenter.getInstance().addToRequestQueue(stringRequest);
        }else try {
            mListContent.addAll(mContentFileAccess.getListContentListFileMovie(CommonUtils.readFile(this.mBookPath + File.separator + BookMovieFile.BOOK_MOVIE_PATH)));
            mListContent.addAll(mContentFileAccess.getListContentListFileEmbed(CommonUtils.readFile(this.mBookPath + File.separator + BookEmbedFile.BOOK_EMBED_PATH), mIsBookOnline));
            // Link entries are kept in their own variable because the upload_contents scan below
            // takes them as input.
            List<ContentListModel> mListContentLink = mContentFileAccess.getListContentListFileLink(CommonUtils.readFile(this.mBookPath + File.separator + Constant.BOOK_LINK_OTHER_PATH), this.mBookPath + File.separator + "upload_contents");
            mListContent.addAll(mListContentLink);

            // Sorting runs before the other entries are appended, so those stay at the end in the
            // order returned, while setSection then covers the whole list.
            sortContentList();
            List<ContentListModel> mListContentOther = mContentFileAccess.getListContentListFileLinkOther(this.mBookPath + File.separator + "upload_contents", mListContentLink);
            mListContent.addAll(mListContentOther);
            setSection();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Sort the list by page no., then by content name.
    private void sortContentList(){
        // For each i, every later j that should come first is swapped into i, so position i ends
        // up holding the smallest remaining entry. With pages [3,1,2]: i=0 swaps with j=1 giving
        // [1,3,2]; i=1 swaps with j=2 giving [1,2,3]. Ties use String.compareTo, which is
        // case-sensitive, so "Zebra" sorts before "apple".
        for (int i = 0; i < mListContent.size(); i++)
        {
            for (int j = i; j < mListContent.size(); j++)
            {
                if (mListContent.get(i).getPageNo() > mListContent.get(j).getPageNo())
                {
                    Collections.swap(mListContent, i, j);
                }
                else if(mListContent.get(i).getPageNo() == mListContent.get(j).getPageNo()){
                    if(mListContent.get(i).getContentName().compareTo(mListContent.get(j).getContentName()) > 0){
                        Collections.swap(mListContent, i, j);
                    }
                }
            }
        }
    }


    private void setSection(){
        // Calls setShowPageNo on each entry whose page equals the previous entry's, e.g. pages
        // [1,1,2] mark only index 1; it relies on sorting to make equal pages adjacent.
        for (int i = 0; i < mListContent.size() - 1; i++)
        {
            if(mListContent.get(i).getPageNo() == mListContent.get(i + 1).getPageNo()){
                mListContent.get(i + 1).setShowPageNo();
            }
        }
    }

    /**
     * Returns the page's display text, or the number itself as text when no page list is set or
     * none matches.
     */
    public String getPageName(int pageNo){
        if(mBookPageList != null) {
            for (BookPageModel data : mBookPageList) {
                if (pageNo == data.getPageNo()) {
                    return data.getText();
                }
            }
        }
        return String.valueOf(pageNo);
    }

    @Override
    public void onResponse(String response) {

        // The embed request is queued only after the movie response parses. If that parse fails,
        // no second response arrives, so the view is notified at once.
        if(this.mCountDownloadReadFile == 0){
            try {
                mListContent.addAll(mContentFileAccess.getListContentListFileMovie(response));
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        this.mBookPath + File.separator + Constant.BOOK_EMBED_PATH,
                        this, this);
                DownloadPresenter.getInstance().addToRequestQueue(stringRequest);
            } catch (JSONException e) {
                e.printStackTrace();
                if(mContentView != null){
                    mContentView.notifyDataSetChangedContentAdapter();
                }
            }
        }else{
            // Embed reply: sorts and marks sections across movie and embed entries together; the
            // view is refreshed even when this parse fails.
            try {
                mListContent.addAll(mContentFileAccess.getListContentListFileEmbed(response, mIsBookOnline));
                sortContentList();
                setSection();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(mContentView != null){
                mContentView.notifyDataSetChangedContentAdapter();
            }
        }
        // Advanced after both branches, so any later response would also take the embed branch.
        this.mCountDownloadReadFile++;

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failure of either request still sorts what has arrived and refreshes the view, so a
        // failed embed fetch leaves the movie entries showing; the counter is not advanced.
        if(error != null){
            error.printStackTrace();
        }
        sortContentList();
        setSection();
        if(mContentView != null){
            mContentView.notifyDataSetChangedContentAdapter();
        }
    }

    /**
     * Maps each entry to one path in input order by category: MOVIE type 1 to an .mp4 file and
     * others to .mp3, EMBED to the embed folder, CONTENT and CONTENT_OTHER to upload_contents. An
     * unknown category adds an empty string, so the output keeps the input's length.
     */
    public List<String> getListPathSporadic(List<ContentListModel> list){

        List<String> listPathSporadic = new ArrayList<String>();
        for (ContentListModel contentListModel: list) {
            String path = "";
            if(contentListModel.getCategory().equals("MOVIE")){
               path = contentListModel.getContentType() == 1 ? getPathVideo(contentListModel) : getPathAudio(contentListModel);
            }else if(contentListModel.getCategory().equals("EMBED")){
                path = contentListModel.getContentType() == 1 ? getPathImage(contentListModel) : getPathHTML(contentListModel);
            }else if(contentListModel.getCategory().equals("CONTENT")){
                path = contentListModel.getContentType() == 4 ? this.mBookPath + "upload_contents" + File.separator + contentListModel.getContentName() : this.mBookPath + "upload_contents" + File.separator + contentListModel.getContentName();
            }else if(contentListModel.getCategory().equals("CONTENT_OTHER")){
                path = contentListModel.getContentType() == 4 ? this.mBookPath + "upload_contents" + File.separator + contentListModel.getContentName() : this.mBookPath + "upload_contents" + File.separator + contentListModel.getContentName();
            }
            listPathSporadic.add(path);
        }

        return listPathSporadic;
    }

    // Download all file.
    public int downloadAllContent(){
        List<String> listPathSporadic = getListPathSporadic(mListContent);
        List<String> listPath = new ArrayList<String>();

        for (int i= listPathSporadic.size()-1;i>=0 ; i--){
            listPath.add(listPathSporadic.get(i));
        }
        DownloadPresenter.getInstance().addContentList(mBookID,mBookName,listPath,mContext);
        return 1;
    }

    // Download a single content file.
    public int downloadContent(ContentListModel clippingModel){
        String pathDownload = "";

        if(clippingModel.getCategory().equals("MOVIE")){
            pathDownload = clippingModel.getContentType() == 1 ? getPathVideo(clippingModel) : getPathAudio(clippingModel);
        }else
        if(clippingModel.getCategory().equals("EMBED")){
            pathDownload = clippingModel.getContentType() == 1 ? getPathImage(clippingModel) : getPathHTML(clippingModel);
        }else
        if(clippingModel.getCategory().equals("CONTENT")){
            pathDownload = clippingModel.getContentType() == 4 ? this.mBookPath + "upload_contents" + File.separator + clippingModel.getContentName() : this.mBookPath + "upload_contents" + File.separator + clippingModel.getContentName();
        }else
        if(clippingModel.getCategory().equals("CONTENT_OTHER")){
            pathDownload = clippingModel.getContentType() == 4 ? this.mBookPath + "upload_contents" + File.separator + clippingModel.getContentName() : this.mBookPath + "upload_contents" + File.separator + clippingModel.getContentName();
        }
        List<String> listPath = new ArrayList<String>();

        listPath.add(pathDownload);

        DownloadPresenter.getInstance().addContentList(mBookID,mBookName,listPath,mContext);

        return 1;
    }

    public List<BookPageModel> getBookPageList() {
        return mBookPageList;
    }

    public void setBookPageList(List<BookPageModel> mBookPageList) {
        this.mBookPageList = mBookPageList;
    }

    public List<ContentListModel> getListContent(){
        return this.mListContent;
    }

    /**
     * mBookPath is joined with no separator, so it needs a trailing one: "/books/b1/" gives
     * "/books/b1/embed/pic.png".
     */
    public String getPathImage(ContentListModel contentListModel){
        return this.mBookPath + "embed" + File.separator + contentListModel.getContentName();
    }
    public String getPathHTML(ContentListModel contentListModel){
        return this.mBookPath + "embed" + File.separator + contentListModel.getContentName();
    }
    /**
     * The video sits in a folder named after the content, e.g. name "intro" gives
     * movie/intro/intro.mp4 under mBookPath; getPathAudio differs only in using .mp3.
     */
    public String getPathVideo(ContentListModel contentListModel){
        return this.mBookPath + "movie" + File.separator + contentListModel.getContentName() + File.separator + contentListModel.getContentName() + ".mp4";
    }
    public String getPathAudio(ContentListModel contentListModel){
        return this.mBookPath + "movie" + File.separator + contentListModel.getContentName() + File.separator + contentListModel.getContentName() + ".mp3";
    }


}
