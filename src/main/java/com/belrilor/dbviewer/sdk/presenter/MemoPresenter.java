/*
 * Saves, reads and deletes memos through MemoDbAccess and writes memo images as PNG files. Images
 * go to a MemoImage folder under the app cache directory and are named by memo id, so saving the
 * same id again replaces the earlier image.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.belrilor.dbviewer.sdk.model.MemoModel;
import com.belrilor.dbviewer.sdk.model.database.MemoDbAccess;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class MemoPresenter {
    private Context mContext;
    private MemoDbAccess mMemoDbAccess;
    private File mFile;

    public MemoPresenter(Context context) {
        mContext = context;
        mMemoDbAccess = new MemoDbAccess(context);
    }

    /**
     * A null model is rejected without touching the database; otherwise the result of the database
     * insert is returned.
     */
    public boolean insertMemo(MemoModel memoModel) {
        if (memoModel != null) {
            return mMemoDbAccess.insertMemo(memoModel);
        }
        return false;
    }

    public List<MemoModel> getPath(String bookId) {
        return mMemoDbAccess.getFilePath(bookId);
    }

    /**
     * mkdir creates only the last path level, so the cache directory itself must already exist.
     */
    private File createFolderMemo() {
        Environment.getExternalStorageDirectory().toString();
        String path = "%s/MemoImage";
        path = String.format(path, CommonUtils.getCacheDir(mContext));
        File file = new File(path);
        if(!file.exists())
            file.mkdir();

        return file;
    }

    /**
     * メモの削除
     */
    public void deleteStickyNotesWith(String bookId) {
        mMemoDbAccess.deleteMemo(bookId);
    }

    public void saveImageMemo(int id, Bitmap bitmap) {
        // For example, id 12 is written as MemoImage/12.png.
        String fileName = String.valueOf(id) + ".png";
        File baseDir = createFolderMemo();
        mFile = new File(baseDir, fileName);
        if (mFile.exists()) {
            mFile.delete();
        }
        try {
            FileOutputStream outStream = new FileOutputStream(mFile);
            // PNG is lossless, so the quality value has no effect; write failures are only printed
            // and are not reported to the caller.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAll(MemoModel memoModel) {
        mMemoDbAccess.deleteMemo(memoModel);
    }

    public void updateMemoPath(MemoModel memoModel) {
        mMemoDbAccess.updatePathMemo(memoModel);
    }

    public int getIdMax() {
        return mMemoDbAccess.getIdMax();
    }
}
