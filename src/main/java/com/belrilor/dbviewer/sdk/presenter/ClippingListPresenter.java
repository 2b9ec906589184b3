/*
 * Manages the saved clippings of one book. loadData pulls them from ClippingDbAccess and sizes a
 * checkbox array in parallel, so index i of mListDataCheckbox marks item i of mListClipping; it
 * must run before the selection, delete and download methods, which read both. Deletes remove the
 * database row and the file, then reload, which clears every selection. Downloads copy files into
 * a folder on external storage and ask the media scanner to index each copy; results come back as
 * 1 for full success and -1 otherwise.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.ClippingModel;
import com.belrilor.dbviewer.sdk.model.database.ClippingDbAccess;
import com.belrilor.dbviewer.sdk.ui.view.IClippingView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.io.File;
import java.io.IOException;
import java.util.List;

// This class background take data from database.
public class ClippingListPresenter {
    private List<ClippingModel> mListClipping;
    private List<BookPageModel> mBookPageList;
    private Context mContext;
    /**
     * Set only by the two-argument constructor; setIsEdit and setTextBntSelectDeselectAll call it
     * directly, so they need that constructor.
     */
    private IClippingView mClippingListFragment;
    private ClippingDbAccess mClippingDbAccess;
    /**
     * Recreated all false on each loadData, so any reload drops the current selection.
     */
    private boolean [] mListDataCheckbox;
    private boolean mIsEdit = false;
    private boolean oneSelectItem;

    public ClippingListPresenter(Context mContext){
        this.mContext = mContext;
        mClippingDbAccess = new ClippingDbAccess(mContext);
    }

    public ClippingListPresenter(IClippingView clipListFrag,Context context) {
        this.mClippingListFragment = clipListFrag;
        this.mContext = context;
        mClippingDbAccess = new ClippingDbAccess(mContext);
    }

    public void loadData(String bookID){
        mListClipping = mClippingDbAccess.getAllClipping(bookID);
        mListDataCheckbox = new boolean[mListClipping.size()];
    }

    /**
     * True only when at least one item exists and every one is checked: an empty list gives false,
     * 3 of 3 gives true, 2 of 3 gives false.
     */
    public boolean isSelectAll(){
        int count = 0;
        for (int i = 0; i < mListDataCheckbox.length; i++) {
            if(mListDataCheckbox[i]){
                count++;
            }
        }
        if(count != 0 && count == mListDataCheckbox.length){
            return true;
        }
        return false;
    }
    public void setTextBntSelectDeselectAll(int idString){
        mClippingListFragment.setTextBntSelectDeselectAll(idString);
    }

    // Delete 1 item
    public int deleteClipping(ClippingModel clippingModel){
        // Returns 1 only if both steps succeed; && short-circuits, so a failed database delete
        // skips the file delete. The list reloads in either case.
        if(mClippingDbAccess.deleteClipping(clippingModel.getIdClipping()) && CommonUtils.deleteFile(clippingModel.getFilePath())){
            loadData(clippingModel.getBookId());
            return 1;
        }else {
            loadData(clippingModel.getBookId());
            return -1;
        }
    }

    // Delete all item has selected.
    public int deleteClipping(){
        // Holds the last selected clipping only to supply the book id for the reload; with nothing
        // selected it stays null and no reload happens.
        ClippingModel acc = null;
        int count = 0;
        for (int i = 0; i < mListDataCheckbox.length; i++) {
            if(mListDataCheckbox[i]){
                acc = mListClipping.get(i);
                if(mClippingDbAccess.deleteClipping(mListClipping.get(i).getIdClipping()) && CommonUtils.deleteFile(mListClipping.get(i).getFilePath())){
                    count ++;
                }

            }
        }
        // The checkbox array has not been reloaded yet, so this compares successes with the number
        // selected; with none selected, 0 equals 0 and the result is 1.
        if(count == countSelectItem()){
            if(acc != null)loadData(acc.getBookId());
            return 1;
        }else {
            if(acc != null)loadData(acc.getBookId());
            return -1;
        }
    }

    /**
     * Copies one clipping's file into the download folder, creating that folder if needed, and has
     * the copy scanned; returns 1 when the copy succeeds and -1 on failure or IOException.
     */
    public int downloadClipping(ClippingModel clippingModel){
        try {
            String[] nameExtension = CommonUtils.getNameFileExtensionFile(clippingModel.getFilePath());
            String name = nameExtension[0];
            String extentsion = nameExtension[1];
            String pathFolderDownload = Environment.getExternalStorageDirectory().getAbsolutePath() + Constant.PATH_FOLDER_DOWNLOAD;

            File dir = new File(pathFolderDownload);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String newPath = CommonUtils.getPathNewFile(pathFolderDownload,name,extentsion);

            boolean downloadSuc = CommonUtils.copyFile(clippingModel.getFilePath(),newPath);
            if(downloadSuc){
                scanMediaToShowOnGallery(newPath);
                return 1;
            }else {
                return -1;
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Copies every clipping, selected or not, and keeps going after a failure; returns 1 only if
     * all copies succeed, so 4 of 5 gives -1, while an empty list gives 0 equals 0 and returns 1.
     */
    public int downloadAllClipping() {
        boolean downSuccess = false;
        int count = 0;
        for (ClippingModel acc : mListClipping) {
            String[] nameExtension = CommonUtils.getNameFileExtensionFile(acc.getFilePath());
            String name = nameExtension[0];
            String extentsion = nameExtension[1];
            String pathFolderDownload = Environment.getExternalStorageDirectory().getAbsolutePath() + Constant.PATH_FOLDER_DOWNLOAD;
            File dir = new File(pathFolderDownload);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try {
                String newPath= CommonUtils.getPathNewFile(pathFolderDownload,name,extentsion);
                downSuccess = CommonUtils.copyFile(acc.getFilePath(),newPath);
                if(downSuccess){
                    count++;
                    scanMediaToShowOnGallery(newPath);

                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        if(count == mListClipping.size()){
            return 1;
        }
        return -1;
    }

    /**
     * Registers the copied file so gallery apps can list it; the MIME type passed is image/jpeg
     * for every file.
     */
    private void scanMediaToShowOnGallery(String path){
        MediaScannerConnection.scanFile(mContext,
                new String[]{path}, new String[]{"image/jpeg"},
                null);
    }

    public List<ClippingModel> getListClipping(){
        return mListClipping;
    }

    /**
     * Returns false for null without touching the database; otherwise returns the result of the
     * database insert.
     */
    public boolean insert(ClippingModel clippingModel) {
        if (clippingModel != null){
          return mClippingDbAccess.insertClipping(clippingModel);
        }
        return false;
    }

    public boolean isEdit() {
        return mIsEdit;
    }

    /**
     * Stores the flag first, then asks the view to update its swipe-to-delete behaviour.
     */
    public void setIsEdit(boolean isEdit) {
        this.mIsEdit = isEdit;
        mClippingListFragment.setSwipeDelete();
    }

    public boolean[] getListDataCheckbox(){
        return mListDataCheckbox;
    }

    public int countSelectItem(){
        int count = 0;
        for (int i = 0; i < mListDataCheckbox.length; i++) {
            if (mListDataCheckbox[i]){
                count++;
            }
        }
        return count;
    }

    public List<BookPageModel> getBookPageList() {
        return mBookPageList;
    }

    public void setBookPageList(List<BookPageModel> mBookPageList) {
        this.mBookPageList = mBookPageList;
    }

    /**
     * Returns the page's display text, or the number itself as text when no page list is set or
     * none matches, e.g. 12 gives "12".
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
}
