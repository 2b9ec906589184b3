/*
 * Bridges the activity and a download process through commands and broadcasts: the outgoing
 * methods pack a book id, URL or path into ContentValues and hand a DownloadCommand to the
 * activity's download presenter, while onReceive handles reports carried in the
 * DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE and DOWNLOAD_SERVICE_PARAMS_DATA extras. Reports move a
 * book through its statuses via BookPresenter: a start marks it DOWNLOADING and demotes others to
 * DOWNLOAD_QUEUE, a finished download marks it DOWNLOADED and requests an unzip, and a finished
 * unzip marks it NEW and starts a background HTTP check. Changes are pushed to the
 * DownloadListener when one is set. onReceive, notifyMainProcessStarted and setDownloadListener
 * synchronize on the receiver, so listener swaps and status updates never interleave.
 */
package com.belrilor.dbviewer.presenter.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.presenter.BookPresenter;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;
import com.belrilor.dbviewer.utils.DownloadCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadReceiver";

    private DBViewer mActivity;
    private DownloadListener mDownloadListener;
    /**
     * Static, so shared by every instance; set to true whenever a download start is reported, and
     * nothing in this class sets it back.
     */
    public static boolean isShowMessageNoConnection = false;
    /**
     * Guards the one-time recovery scan in notifyMainProcessStarted.
     */
    private boolean mIsMainProcessStarted = false;
    /**
     * Books found at startup in DOWNLOADED or UNCOMPRESSING state whose folder no longer exists.
     */
    private List<BookEntity> mErrorList;

    public DownloadReceiver(DBViewer dbViewerActivity) {
        super();
        mErrorList = new ArrayList<>();
        mActivity = dbViewerActivity;
    }

    /**
     * Returns the live list itself, so callers see books added later.
     */
    public List<BookEntity> getErrorList() {
        return mErrorList;
    }

    /**
     * Only the first call scans for books left between download and unzip; every call sends
     * MAIN_PROCESS_STARTED. Books whose folder exists get a fresh ADD_UNZIP, the rest go to
     * mErrorList, and because the flag is set, repeat calls issue no duplicate unzips.
     */
    public synchronized void notifyMainProcessStarted() {
        BookPresenter bookPresenter = mActivity.getBookPresenter();
        List<BookEntity> errorItemsList = new ArrayList<>();

        if (!mIsMainProcessStarted) {
            for (BookEntity book : bookPresenter.getAllBooks()) {
                if (book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADED || book.getBookStatus() == BookEntity.BOOK_STATUS_UNCOMPRESSING)
                    errorItemsList.add(book);
            }
        }

        mIsMainProcessStarted = true;
        // Issued before the ADD_UNZIP commands, so the start notice precedes any recovery unzip.
        mActivity.getDownloadPresenter().sendCommand(DownloadCommand.MAIN_PROCESS_STARTED, null);
        if (errorItemsList.size() > 0) {
            for (BookEntity book : errorItemsList) {
                if (new File(book.getFolderPath()).exists()) {
                    startUnzip(book.getBookId(), book.getFolderPath());
                } else {
                    mErrorList.add(book);
                }
            }
        }
    }

    public boolean isMainProcessStarted() {
        return mIsMainProcessStarted;
    }

    /**
     * Queues a download; the payload pairs book_id with download_url.
     */
    public void addNewDownload(int bookId, String downloadUrl) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_id", bookId);
        contentValues.put("download_url", downloadUrl);
        mActivity.getDownloadPresenter().sendCommand(DownloadCommand.ADD_NEW_DOWNLOAD, contentValues);
    }

    /**
     * true sends PAUSE and false sends RESUME; no payload, since it targets whichever download is
     * current.
     */
    public void pauseCurrentDownload(boolean pause) {
        if (pause)
            mActivity.getDownloadPresenter().sendCommand(DownloadCommand.PAUSE_CURRENT_DOWNLOAD, null);
        else
            mActivity.getDownloadPresenter().sendCommand(DownloadCommand.RESUME_CURRENT_DOWNLOAD, null);
    }

    /**
     * Same payload as addNewDownload; only the command type differs.
     */
    public void forceDownload(int bookId, String downloadUrl) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_id", bookId);
        contentValues.put("download_url", downloadUrl);
        mActivity.getDownloadPresenter().sendCommand(DownloadCommand.FORCE_DOWNLOAD, contentValues);
    }

    public void stopCurrentDownload() {
        mActivity.getDownloadPresenter().sendCommand(DownloadCommand.STOP_CURRENT_DOWNLOAD, null);
    }

    /**
     * Uses the file_path key, the same key the completion reports carry.
     */
    public void startUnzip(int bookId, String folderPath) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_id", bookId);
        contentValues.put("file_path", folderPath);

        mActivity.getDownloadPresenter().sendCommand(DownloadCommand.ADD_UNZIP, contentValues);
    }

    /**
     * Only the book id is sent; a caller in this class uses it to drop a pending download for a
     * book that already exists.
     */
    public void removeDownload(int bookId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_id", bookId);
        mActivity.getDownloadPresenter().sendCommand(DownloadCommand.REMOVE_DOWNLOAD, contentValues);
    }

    public synchronized void setDownloadListener(DownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * Builds the same shape the UPDATE_UI case in onReceive reads: a ContentValues with book_id
     * under DOWNLOAD_SERVICE_PARAMS_DATA.
     */
    public void updateView(int bookId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_id", bookId);

        // Sent through the activity as an ordinary broadcast on this action string.
        Intent newIntent = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
        newIntent.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.UPDATE_UI);
        newIntent.putExtra("DOWNLOAD_SERVICE_PARAMS_DATA", contentValues);
        mActivity.sendBroadcast(newIntent);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        // A missing command type reads as UNKNOWN, which no case matches, so such intents are
        // ignored.
        switch (intent.getIntExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.UNKNOWN)) {
            case DownloadCommand.REPORT_DOWNLOAD_COMPLETE: {
                // send complete data;
                ContentValues contentValues = intent.getParcelableExtra("DOWNLOAD_SERVICE_PARAMS_DATA");

                BookPresenter bookPresenter = mActivity.getBookPresenter();
                // book_id must be present: getAsInteger yields null when the key is missing, and
                // unboxing that null into int throws.
                int bookId = contentValues.getAsInteger("book_id");
                String tempPath = contentValues.getAsString("file_path");

                Log.d(TAG, "[[REPORT_DOWNLOAD_COMPLETE]] Book " + bookId + " Download Finish With Path " + tempPath);

                BookEntity book = bookPresenter.getBook(bookId);
                // An id with no matching book is skipped, and no unzip starts.
                if (book != null) {
                    bookPresenter.updateBookStatus(book, BookEntity.BOOK_STATUS_DOWNLOADED);
                    bookPresenter.updateFolderPath(book, tempPath);

                    if (mDownloadListener != null)
                        mDownloadListener.notifyDataSetChanged(bookId);

                    // The path is stored and the status set to DOWNLOADED before the unzip
                    // request; REPORT_UNZIP_COMPLETE checks that status to choose its simple path.
                    startUnzip(bookId, tempPath);
                }
                break;
            }
            // Batch form of the single report; each entry is handled the same way.
            case DownloadCommand.REPORT_DOWNLOAD_COMPLETE_LIST: {
                // send complete data;
                ArrayList<ContentValues> contentValuesList = intent.getParcelableArrayListExtra("DOWNLOAD_SERVICE_PARAMS_DATA");
                BookPresenter bookPresenter = mActivity.getBookPresenter();

                for (ContentValues contentValues : contentValuesList) {
                    int bookId = contentValues.getAsInteger("book_id");
                    String tempPath = contentValues.getAsString("file_path");

                    Log.d(TAG, "[[REPORT_DOWNLOAD_COMPLETE]] Book " + bookId + " Download Finish With Path " + tempPath);

                    BookEntity book = bookPresenter.getBook(bookId);
                    if (book != null) {
                        bookPresenter.updateBookStatus(book, BookEntity.BOOK_STATUS_DOWNLOADED);
                        bookPresenter.updateFolderPath(book, tempPath);

                        if (mDownloadListener != null)
                            mDownloadListener.notifyDataSetChanged(bookId);

                        startUnzip(bookId, tempPath);
                    }
                }
                break;
            }
            case DownloadCommand.REPORT_START_DOWNLOAD: {
                // send start new download
                isShowMessageNoConnection = true;

                ContentValues contentValues = intent.getParcelableExtra("DOWNLOAD_SERVICE_PARAMS_DATA");
                int bookId = contentValues.getAsInteger("book_id");

                Log.d(TAG, "[[REPORT_START_DOWNLOAD]] Book " + bookId);

                BookPresenter bookPresenter = mActivity.getBookPresenter();
                BookEntity startBook = bookPresenter.getBook(bookId);
                boolean isAllChanged = false;

                if (startBook != null) {
                    // Only when the book is not already downloading: every DOWNLOADING book is
                    // demoted to DOWNLOAD_QUEUE so at most one stays downloading, and the book
                    // moves to the top. A repeated start for the same book just sets its status
                    // again.
                    if (startBook.getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOADING) {
                        for (BookEntity book : bookPresenter.getAllBooks()) {
                            if (book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADING)
                                bookPresenter.updateBookStatus(book, BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE);
                        }
                        // moveToTop's result chooses between refreshing one row and refreshing the
                        // whole list.
                        isAllChanged = bookPresenter.moveToTop(startBook);
                    }
                    bookPresenter.updateBookStatus(startBook, BookEntity.BOOK_STATUS_DOWNLOADING);

                    if (mDownloadListener != null) {
                        if (!isAllChanged)
                            mDownloadListener.notifyDataSetChanged(bookId);
                        else
                            mDownloadListener.notifyAllChanged();
                    }
                }
                break;
            }
            case DownloadCommand.REPORT_DOWNLOAD_PROCESS: {
                // send processing update book with book ID
                ContentValues contentValues = intent.getParcelableExtra("DOWNLOAD_SERVICE_PARAMS_DATA");
                int bookId = contentValues.getAsInteger("book_id");
                int process = contentValues.getAsInteger("download_process");

                Log.d(TAG, "[[REPORT_DOWNLOAD_PROCESS]] Book " + bookId + " has process " + process);

                BookPresenter bookPresenter = mActivity.getBookPresenter();

                if (bookPresenter != null) {
                    BookEntity processingBook = bookPresenter.getBook(bookId);
                    if (processingBook != null) {
                        boolean isAllChanged = false;

                        // A progress report for a book not yet marked DOWNLOADING promotes it as a
                        // start report would, but demotes only the first other DOWNLOADING book
                        // found and refreshes that row at once.
                        if (processingBook.getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOADING) {
                            for (BookEntity book : bookPresenter.getAllBooks()) {
                                if (book.getBookId() != bookId) {
                                    if (book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADING) {
                                        bookPresenter.updateBookStatus(book, BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE);

                                        if (mDownloadListener != null)
                                            mDownloadListener.notifyDataSetChanged(book.getBookId());
                                        break;
                                    }
                                }
                            }

                            isAllChanged = bookPresenter.moveToTop(processingBook);
                            bookPresenter.updateBookStatus(processingBook, BookEntity.BOOK_STATUS_DOWNLOADING);
                        }
                        // Progress is stored whether or not a promotion happened.
                        mActivity.getBookPresenter().setDownloadProgress(bookId, process);

                        if (mDownloadListener != null) {
                            if (!isAllChanged)
                                mDownloadListener.notifyDataSetChanged(bookId);
                            else
                                mDownloadListener.notifyAllChanged();
                        }
                    }
                }

                break;
            }
            case DownloadCommand.REPORT_ERROR: {
                // send error data
                Log.d(TAG, "[[REPORT_ERROR]]");

                // Unlike the other reports, book_id and error are read as top-level extras, not
                // from the ContentValues; bookId is -1 when absent.
                int bookId = intent.getIntExtra("book_id", -1);
                Exception exception = (Exception) intent.getSerializableExtra("error");

                if (mDownloadListener != null)
                    mDownloadListener.notifyErrMsg(bookId, exception);
                break;
            }
            case DownloadCommand.REPORT_UNZIP_PROCESS: {
                // send processing update book with book ID
                ContentValues contentValues = intent.getParcelableExtra("DOWNLOAD_SERVICE_PARAMS_DATA");
                int bookId = contentValues.getAsInteger("book_id");
                // Unzip progress reuses the download_process key and the same progress setter as
                // downloads, and leaves the status untouched.
                int process = contentValues.getAsInteger("download_process");

                Log.d(TAG, "[[REPORT_UNZIP_PROCESS]] Book " + bookId + " has process " + process);

                mActivity.getBookPresenter().setDownloadProgress(bookId, process);

                if (mDownloadListener != null)
                    mDownloadListener.notifyDataSetChanged(bookId);

                break;
            }
            case DownloadCommand.REPORT_UNZIP_COMPLETE: {
                // send update complete
                ContentValues contentValues = intent.getParcelableExtra("DOWNLOAD_SERVICE_PARAMS_DATA");

                BookPresenter bookPresenter = mActivity.getBookPresenter();
                int bookId = contentValues.getAsInteger("book_id");
                String tempPath = contentValues.getAsString("file_path");

                Log.d(TAG, "[[REPORT_UNZIP_COMPLETE]] Book " + bookId + " finish unzip with folder " + tempPath);

                BookEntity book = bookPresenter.getBook(bookId);

                if (book != null) {
                    // DOWNLOADED means a normal download just finished: the book becomes NEW and
                    // the auth check runs. Any other status makes the unzipped folder's basic-info
                    // JSON decide the outcome.
                    if (book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADED) {
                        bookPresenter.updateBookStatus(book, BookEntity.BOOK_STATUS_NEW);
                        bookPresenter.updateFolderPath(book, tempPath);

                        if (mDownloadListener != null)
                            mDownloadListener.notifyDataSetChanged(bookId);

                        checkAuthRequired(book, tempPath);
                    } else {
                        try {
                            // The basic-info file sits under the unzipped folder; its uni_id and
                            // ver_code drive the rest of this branch.
                            String basicFilePath = tempPath + File.separator + Constant.BOOK_BASIC_PATH;
                            String basicInfoString = CommonUtils.readFile(basicFilePath);

                            JSONObject basicInfoJson = new JSONObject(basicInfoString);
                            String uId = basicInfoJson.getString("uni_id");
                            String ver = basicInfoJson.getString("ver_code");

                            boolean forceRedown = false;
                            if (ver != null) {
                                // split takes a regex, hence the escaped dot. Example: "3.0.1"
                                // gives ["3","0","1"], and the leading 3 is compared with
                                // CODE_VERSION_MECLIB_2.
                                String[] verArr = ver.split("\\.");
                                if (verArr.length > 0 && (Integer.parseInt(verArr[0]) >= Constant.CODE_VERSION_MECLIB_2))
                                    forceRedown = true;
                            }

                            // Another book with this uni_id means the unzipped content belongs to
                            // an existing entry.
                            BookEntity bookEntity = bookPresenter.getBook(uId);

                            if (forceRedown) {
                                CommonUtils.showMessageDialog(mActivity, mActivity.getSupportFragmentManager(),
                                        null, mActivity.getResources().getString(R.string.msg_alert_required_meclib_2), null);
                                // After the alert, the book is deleted instead of being kept.
                                bookPresenter.delete(book);

                                if (mDownloadListener != null)
                                    mDownloadListener.notifyAllChanged();
                            } else {
                                if (bookEntity == null) {
                                    bookPresenter.updateBookStatus(book, BookEntity.BOOK_STATUS_NEW);
                                    bookPresenter.updateFolderPath(book, tempPath);
                                    bookPresenter.updateBook(basicInfoString, book);

                                    if (mDownloadListener != null)
                                        mDownloadListener.notifyDataSetChanged(bookId);
                                } else {
                                    // Cancels any pending download for the existing entry, marks
                                    // it NEW, loads the file's info into it, then deletes the
                                    // newly downloaded entry; the list's shape changes, so
                                    // everything is refreshed.
                                    removeDownload(bookEntity.getBookId());
                                    bookPresenter.updateBookStatus(bookEntity, BookEntity.BOOK_STATUS_NEW);
                                    bookPresenter.updateBook(basicInfoString, bookEntity);

                                    bookPresenter.delete(book);
                                    if (mDownloadListener != null)
                                        mDownloadListener.notifyAllChanged();
                                }
                            }

                        } catch (JSONException e) {
                            // A missing uni_id or ver_code, or malformed JSON, lands here; the
                            // book's status stays as it was and the listener gets the exception.
                            e.printStackTrace();
                            if (mDownloadListener != null)
                                mDownloadListener.notifyErrMsg(bookId, e);
                        }
                    }
                }

                break;
            }
            case DownloadCommand.UPDATE_UI: {
                // send id update
                ContentValues contentValues = intent.getParcelableExtra("DOWNLOAD_SERVICE_PARAMS_DATA");
                int bookId = contentValues.getAsInteger("book_id");

                if (mDownloadListener != null)
                    mDownloadListener.notifyDataSetChanged(bookId);
                break;
            }
            // Answers with MAIN_PROCESS_STARTED but, unlike notifyMainProcessStarted, neither sets
            // the flag nor scans books.
            case DownloadCommand.CHECK_PROCESS_STARTED: {
                mActivity.getDownloadPresenter().sendCommand(DownloadCommand.MAIN_PROCESS_STARTED, null);
                break;
            }
        }
    }

    /**
     * On the shared thread pool, probes the book's download URL and rewrites the basic-info JSON
     * with auth_required set from the response. Any failure, including a non-HTTP URL failing the
     * cast, is printed and swallowed; if it fails before the file is opened for writing, the file
     * is unchanged. The completion toast in onPostExecute shows whether or not the probe
     * succeeded.
     */
    private void checkAuthRequired(BookEntity bookEntity, String tempPath) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(bookEntity.getDownloadUrl());
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();

                    int authRequired = 0;
                    // Only an HTTP 403 sets 1; every other response code leaves 0.
                    if (((HttpURLConnection) urlConnection).getResponseCode() == 403)
                        authRequired = 1;
                    ((HttpURLConnection) urlConnection).disconnect();

                    String fileString = CommonUtils.readFile(tempPath + File.separator + Constant.BOOK_BASIC_PATH);

                    JSONObject basicInfoJson = new JSONObject(fileString);
                    basicInfoJson.put("auth_required", authRequired);

                    File stFile = new File(tempPath + File.separator + Constant.BOOK_BASIC_PATH);
                    // Opening the stream truncates the file, so the whole JSON with the new key
                    // replaces the old contents.
                    FileOutputStream fileOutputStream = new FileOutputStream(stFile);
                    fileOutputStream.write(basicInfoJson.toString().getBytes());
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Toast.makeText(mActivity, mActivity.getString(R.string.msg_complete_download, bookEntity.getBookTitle()), Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Callbacks this receiver drives: refreshing one row by book id, refreshing the whole list
     * after a reorder or delete, and reporting an error with its book id.
     */
    public interface DownloadListener {
        void notifyDataSetChanged(int bookId);

        void notifyDataSetChanged();

        void notifyAllChanged();

        void notifyErrMsg(int bookId, Exception ex);
    }
}
