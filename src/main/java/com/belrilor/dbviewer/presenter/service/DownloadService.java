/*
 * Runs as a sticky Android service that keeps a persisted, ordered queue of book downloads,
 * fetches them one at a time in a background task using resumable HTTP range requests, and unpacks
 * downloaded archives into app storage. onCreate rebuilds the queue from the download table,
 * ordered by book status. onStartCommand then applies the command carried in each intent (add,
 * remove, force to front, pause, stop, unzip) and either starts the DownloadAsyncTask or signals
 * the running one. That task repeatedly takes an entry through getDownload, streams it to a temp
 * file, and reports start, progress, completion and errors as broadcasts. UnzipAsyncTask extracts
 * to a temp directory, reads the book's basic JSON for its unique id, and moves the result into
 * external files with moveFolder; most queue access goes through methods synchronized on the
 * service instance.
 */
package com.belrilor.dbviewer.presenter.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.belrilor.dbviewer.model.database.BookDbAccess;
import com.belrilor.dbviewer.model.database.DatabaseHelper;
import com.belrilor.dbviewer.model.database.DownloadDbAccess;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.DownloadEntity;
import com.belrilor.dbviewer.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.ui.exception.NotEnoughFreeSpaceException;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;
import com.belrilor.dbviewer.utils.DownloadCommand;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Also serves as the process-wide default uncaught exception handler, so a crash on any thread is
 * turned into an error broadcast before the process is killed.
 */
public class DownloadService extends Service implements Thread.UncaughtExceptionHandler {

    private static final String TAG = DownloadService.class.getSimpleName();

    private DownloadAsyncTask mDownloadThread;
    private Context mContext;
    private DownloadDbAccess mDownloadDbAccess;
    private BookDbAccess mBookDbAccess;
    /**
     * Read buffer that DownloadAsyncTask reuses for every chunk; because it is a service field, it
     * is shared by whichever download task is running.
     */
    private byte data[] = new byte[Constant.DOWNLOAD_BUFFER_LENGTH];
    private AuthenticatePresenter mAuthenticatePresenter;
    // キューになっているダウンロード一覧
    private List<DownloadEntity> mDownloadQueue;
    /**
     * Set true on MAIN_PROCESS_STARTED and never reset here. Until then, getDownload only serves
     * an entry that is already at index 0, and finishDownload records completion in the database
     * instead of removing the entry and broadcasting.
     */
    private boolean mIsMainProcessStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        // Installed globally, so exceptions from any thread, not only this service's tasks, reach
        // uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);

        // DB
        new DatabaseHelper(mContext);

        mAuthenticatePresenter = new AuthenticatePresenter(mContext);

        // 本一覧を取得する
        mBookDbAccess = new BookDbAccess();
        // Selects books with status 0 to 3; the order of this list decides the rebuilt queue order
        // below.
        List<BookEntity> bookList = mBookDbAccess.getAllBooksWithCondition("book_status = 0 OR book_status = 3 OR book_status = 1 OR book_status = 2");

        mDownloadDbAccess = new DownloadDbAccess();

        // 本一覧と照合し、同じ本のダウンロード予約がある場合リストに送る
        mDownloadQueue = new ArrayList<>();
        List<DownloadEntity> downloadEntityList = mDownloadDbAccess.getDownloadQueue();
        // Matched downloads of books in BOOK_STATUS_DOWNLOADING are inserted at index 0, so the
        // last such book ends up first, while other matches keep list order. Example: books
        // A(downloading), B, C(downloading) give queue C, A, B.
        for (BookEntity entity : bookList) {
            // ステータスが0の本はリストのトップに送る
            if (entity.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADING) {
                for (DownloadEntity downloadEntity : downloadEntityList) {
                    if (downloadEntity.getmBookId() == entity.getBookId()) {
                        // Removing the match ensures each download is queued at most once and
                        // leaves only downloads with no listed book; the immediate break keeps the
                        // for-each from continuing over the modified list.
                        downloadEntityList.remove(downloadEntity);
                        mDownloadQueue.add(0, downloadEntity);
                        break;
                    }
                }
            } else {
                for (DownloadEntity downloadEntity : downloadEntityList) {
                    if (downloadEntity.getmBookId() == entity.getBookId()) {
                        downloadEntityList.remove(downloadEntity);
                        mDownloadQueue.add(downloadEntity);
                        break;
                    }
                }
            }
        }

        // 本一覧に存在しないダウンロードは末尾に追加
        if (downloadEntityList.size() > 0) {
            mDownloadQueue.addAll(downloadEntityList);
        }

        // Persists positions 0..n-1 as sort numbers so the stored order matches the in-memory
        // queue that switchToTop and getDownload work on.
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            mDownloadDbAccess.updateSortNumber(mDownloadQueue.get(i), i);
            Log.d("ERROR", "Book " + mDownloadQueue.get(i).getmBookId());
        }

        // 作成完了のBroadcastを送信
        Intent i = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
        // Announces that the service has finished setting up by broadcasting CHECK_PROCESS_STARTED
        // on the download action.
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.CHECK_PROCESS_STARTED);
        mContext.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients drive the service only through start intents handled
        // in onStartCommand.
        return null;
    }

    /**
     * ダウンロードキューに追加
     * @param params 本データ
     */
    private void addNewDownload(ContentValues params) {
        // The new id is the largest id in the queue plus one: ids 3 and 7 give 8, and an empty
        // queue gives 1. The same value is used as the initial sort number. params must be
        // non-null and carry book_id.
        int downloadId = 0;
        Integer valueToDB = 1;

        // ダウンロードIDを上げる
        for (DownloadEntity entity : mDownloadQueue) {
            if (downloadId < entity.getmDownloadId()) {
                downloadId = entity.getmDownloadId();
            }
        }
        downloadId++;

        params.put("download_id", downloadId);
        params.put("file_path", "");
        params.put("sort_number", downloadId);
        // valueToDB - 1 is 0, so a new entry starts neither downloaded nor stopped.
        params.put("is_downloaded", valueToDB - 1);
        params.put("is_stopped", valueToDB - 1);
        Log.d(TAG, "[[ADD_NEW_DOWNLOAD]] Book " + params.getAsInteger("book_id") + " | DownloadId = " + downloadId);
        // The entity returned by insert is appended to the end of the in-memory queue.
        mDownloadQueue.add(mDownloadDbAccess.insert(params));
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        boolean needRestart = false;
        boolean isPause = false;
        if (intent != null) {
            int commandType = intent.getIntExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.UNKNOWN);
            ContentValues params = intent.getParcelableExtra("DOWNLOAD_SERVICE_PARAMS_DATA");
            switch (commandType) {
                // メインプロセス開始時、ダウンロード済みの本を送る
                case DownloadCommand.MAIN_PROCESS_STARTED:
                    Log.d(TAG, "[[MAIN_PROCESS_STARTED]]");
                    mIsMainProcessStarted = true;

                    // ダウンロード済みのリストを取得
                    ArrayList<ContentValues> downloadedList = new ArrayList<>();
                    // Walks backwards so that removing by index does not skip entries, and inserts
                    // each result at 0 to restore queue order. Example: queue X(done), Y, Z(done)
                    // yields the list X, Z, and only Y stays queued.
                    for (int i = mDownloadQueue.size() - 1; i >= 0; i--) {
                        if (mDownloadQueue.get(i).ismIsDownloaded()) {
                            ContentValues downloadedBook = new ContentValues();
                            downloadedBook.put("book_id", mDownloadQueue.get(i).getmBookId());
                            downloadedBook.put("file_path", mDownloadQueue.get(i).getmFilePath());

                            downloadedList.add(0, downloadedBook);

                            // リストから除く
                            mDownloadDbAccess.remove(mDownloadQueue.get(i).getmDownloadId());
                            mDownloadQueue.remove(mDownloadQueue.get(i));

                        }
                    }
                    // Completed downloads held back while the main process was absent are reported
                    // together in one REPORT_DOWNLOAD_COMPLETE_LIST.
                    if (downloadedList.size() > 0) {
                        Intent downloadedIntent = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
                        downloadedIntent.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.REPORT_DOWNLOAD_COMPLETE_LIST);
                        downloadedIntent.putExtra("DOWNLOAD_SERVICE_PARAMS_DATA", downloadedList);
                        mContext.sendBroadcast(downloadedIntent);
                    }
                    break;
                // ダウンロードキューに追加
                case DownloadCommand.ADD_NEW_DOWNLOAD:
                    addNewDownload(params);
                    break;
                // ダウンロードをキューから削除
                case DownloadCommand.REMOVE_DOWNLOAD:
                    // Requires book_id in params. Only the first matching entry is removed. The
                    // restart interrupts whatever download is in progress, so a different current
                    // download resumes later from its partial file.
                    int bookId = params.getAsInteger("book_id");
                    Log.d(TAG, "[[REMOVE_DOWNLOAD]] Book " + bookId);
                    for (DownloadEntity downloadEntity : mDownloadQueue) {
                        if (downloadEntity.getmBookId() == bookId) {
                            mDownloadQueue.remove(downloadEntity);
                            mDownloadDbAccess.remove(downloadEntity.getmDownloadId());
                            needRestart = true;
                            break;
                        }
                    }
                    break;
                // 現在のダウンロードを再開
                case DownloadCommand.RESUME_CURRENT_DOWNLOAD:
                    Log.d(TAG, "[[RESUME_CURRENT_DOWNLOAD]]");
                    // Nothing changes here; the block after the switch either starts a task or
                    // calls requestPause(false), because isPause stays false.
                    break;
                // 指定した本を優先してダウンロード
                case DownloadCommand.FORCE_DOWNLOAD:
                    int forceDownloadBookId = params.getAsInteger("book_id");
                    boolean isBookIdExist = false;
                    // 同じ本がキューにある場合ステータスを戻してトップに送る
                    for (int i = 0; i < mDownloadQueue.size(); i++) {
                        if (forceDownloadBookId == mDownloadQueue.get(i).getmBookId()) {
                            Log.d(TAG, "[[FORCE_DOWNLOAD]] Book " + forceDownloadBookId);
                            mDownloadDbAccess.updateDownloadStatus(mDownloadQueue.get(i), false, false);
                            if (i != 0) {
                                switchToTop(i);
                            }
                            // ダウンローダをリセットするフラグ
                            needRestart = true;
                            isBookIdExist = true;
                        }
                    }
                    // もう存在しないダウンロードの場合
                    if (!isBookIdExist) {
                        // The book is not queued: it is appended by addNewDownload and then moved
                        // from the last index to the top.
                        addNewDownload(params);
                        switchToTop(mDownloadQueue.size() - 1);
                        needRestart = true;
                    }
                    break;
                // ダウンロードを一時停止
                case DownloadCommand.PAUSE_CURRENT_DOWNLOAD:
                    Log.d(TAG, "[[PAUSE_CURRENT_DOWNLOAD]]");
                    // The pause reaches an existing task only on the no-restart path below; if no
                    // task exists, a new one is started instead.
                    isPause = true;

                    break;
                // zipファイルを解凍するリクエスト
                case DownloadCommand.ADD_UNZIP:
                    Log.d(TAG, "[[ADD_UNZIP]]");

                    int unzipBookId = params.getAsInteger("book_id");
                    String fullPathWithExtension = params.getAsString("file_path");
                    Log.d("meclib", "[onStartCommand] ADD_UNZIP filepath  = " + fullPathWithExtension);
                    // Unzip tasks go to the shared serial executor, so archives are extracted one
                    // after another and never overlap each other.
                    UnzipAsyncTask unzipThread = new UnzipAsyncTask(unzipBookId, fullPathWithExtension);
                    unzipThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    break;
                // 現在のダウンロードのステータスを更新して再起動
                case DownloadCommand.STOP_CURRENT_DOWNLOAD:
                    // Assumes a download task exists. The current entry is marked stopped so that
                    // getDownload skips it once the restart makes the task pick again.
                    mDownloadDbAccess.updateDownloadStatus(mDownloadThread.getCurrentDownload(), false, true);
                    needRestart = true;
                    break;
                default:
                    break;
            }
        } else {
            // After START_STICKY the system can redeliver a start with a null intent; the service
            // then re-sends the readiness broadcast and resumes any queued work below.
            Log.d(TAG, "[[ON_START_COMMAND]] intent = null");
            Intent i = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
            i.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.CHECK_PROCESS_STARTED);
            mContext.sendBroadcast(i);
        }

        // With an empty queue nothing is started; a running task exits on its own through
        // releaseIfIdle.
        if (mDownloadQueue.size() > 0) {
            // ダウンロードスレッドが作られていないまたはすでに停止の場合作り直す
            if (mDownloadThread == null || mDownloadThread.isCancelled()) {
                mDownloadThread = new DownloadAsyncTask();
                // Uses the thread pool rather than the serial executor, so a long download does
                // not block queued unzip tasks.
                mDownloadThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Log.d(TAG, "[[EXECUTE_DOWNLOAD_THREAD]]");
            } else {
                // 再起動
                if (needRestart) {
                    // Unpausing after the restart request is needed because the pause wait in the
                    // read loop does not check mIsRestart; a paused task would otherwise never
                    // reach the restart.
                    mDownloadThread.requestRestart();
                    mDownloadThread.requestPause(false);
                    Log.d(TAG, "[[REQUEST_RESTART]]");
                } else {
                    mDownloadThread.requestPause(isPause);
                    Log.d(TAG, "[[REQUEST_PAUSE]]");
                }
            }
        }
        return START_STICKY;
    }

    /**
     * 指定したダウンロードを一番上にシフト
     * @param downloadQueueNumber リストに上がる本のポジション
     */
    private synchronized void switchToTop(int downloadQueueNumber) {
        // Each entry above the target takes the sort number of the entry below it, the target
        // takes the old top number, and the list is re-sorted. Example: sort numbers 0,1,2,3 with
        // index 2 moved give entry0=1, entry1=2, entry2=0, so the order becomes old2, old0, old1,
        // old3. The index must be within the queue.
        Log.d(TAG, "Book " + mDownloadQueue.get(downloadQueueNumber).getmBookId() + " from " + downloadQueueNumber + " to Top");
        int topPriority = mDownloadQueue.get(0).getmSortNumber();
        int current = downloadQueueNumber;
        // 最上位の要素からシフトする
        for (int i = 0; i < current; i++) {
            // iのソート番号をi + 1のものに更新
            mDownloadDbAccess.updateSortNumber(mDownloadQueue.get(i), mDownloadQueue.get(i + 1).getmSortNumber());
        }
        mDownloadDbAccess.updateSortNumber(mDownloadQueue.get(downloadQueueNumber), topPriority);
        Collections.sort(mDownloadQueue, new Comparator<DownloadEntity>() {
            @Override
            public int compare(DownloadEntity o1, DownloadEntity o2) {
                return Integer.valueOf(o1.getmSortNumber()).compareTo(o2.getmSortNumber());
            }
        });
    }

    /**
     * ダウンロード対象を取得
     * @return ダウンロード対象
     */
    private synchronized DownloadEntity getDownload() {
        // Picks the first entry that is neither downloaded nor stopped. Example: queue A(stopped),
        // B selects B at index 1; it is moved to the top and returned once the main process has
        // started, otherwise null is returned.
        DownloadEntity entity = null;
        int downloadQueueNumber = -1;
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            // ダウンロード済み・停止中の場合 continue
            if (mDownloadQueue.get(i).ismIsDownloaded() || mDownloadQueue.get(i).ismIsStopped()) {
                continue;
            }

            downloadQueueNumber = i;
            entity = mDownloadQueue.get(i);
            break;
        }

        // Returning null here lets releaseIfIdle end the task even though work remains queued,
        // until MAIN_PROCESS_STARTED arrives and onStartCommand starts a new task.
        if (entity != null && downloadQueueNumber != 0) {
            // ダウンロードキューのトップにシフト
            if (mIsMainProcessStarted) {
                switchToTop(downloadQueueNumber);
            } else {
                return null;
            }
        }

        if (entity != null) {
            Log.d(TAG, "[[GET_BOOK_FROM_QUEUE]] Book " + entity.getmBookId());
        }
        return entity;
    }

    /**
     * 本のダウンロードを開始
     * @param entity ダウンロードに使用する本
     */
    private synchronized void startDownload(DownloadEntity entity) {
        // Only announces the start with REPORT_START_DOWNLOAD; the transfer itself happens in
        // DownloadAsyncTask after the availability wait.
        Log.d(TAG, "[Book " + entity.getmBookId() + "] Start Download");
        ContentValues params = new ContentValues();
        params.put("book_id", entity.getmBookId());

        Intent i = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.REPORT_START_DOWNLOAD);
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_DATA", params);
        mContext.sendBroadcast(i);
    }

    /**
     * 本のダウンロードを終わる
     * @param entity ダウンロードに使用した本
     */
    private synchronized void finishDownload(DownloadEntity entity) {
        Log.d(TAG, "[Book " + entity.getmBookId() + "] Has Download Finish");
        // When the main process is running, the entry is dropped from both the database and the
        // queue and REPORT_DOWNLOAD_COMPLETE carries the file path. Otherwise it is stored as
        // downloaded, to be collected later by MAIN_PROCESS_STARTED.
        if (mIsMainProcessStarted) {
            ContentValues params = new ContentValues();
            params.put("book_id", entity.getmBookId());
            params.put("file_path", entity.getmFilePath());

            mDownloadDbAccess.remove(entity.getmDownloadId());
            mDownloadQueue.remove(entity);

            // 完了のBroadcastを送信
            Intent i = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
            i.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.REPORT_DOWNLOAD_COMPLETE);
            i.putExtra("DOWNLOAD_SERVICE_PARAMS_DATA", params);
            mContext.sendBroadcast(i);
        } else {
            mDownloadDbAccess.updateDownloadStatus(entity, true, false);
        }
    }

    /**
     * ダウンロードの進捗をメイン画面に送る
     * @param entity ダウンロードに使用した本
     * @param percent 進捗率
     */
    private synchronized void updateDownloadProcess(DownloadEntity entity, int percent) {
        // percent is already scaled by the caller with DOWNLOAD_SERVICE_PERCENT; the same
        // download_process key is also used for unzip progress.
        Log.d(TAG, "[Book " + entity.getmBookId() + "] Has Progress " + percent);
        ContentValues params = new ContentValues();
        params.put("book_id", entity.getmBookId());
        params.put("download_process", percent);

        Intent i = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.REPORT_DOWNLOAD_PROCESS);
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_DATA", params);
        mContext.sendBroadcast(i);
    }

    /**
     * zipの解凍を終わる
     * @param bookId 本のID
     * @param basePath 本の基礎パス
     */
    private synchronized void finishUnzip (int bookId, String basePath) {
        // basePath is the final folder under external files that moveFolder produced, not the
        // archive path.
        Log.d(TAG, "[Book " + bookId + "] Unzip Finish To " + basePath);
        ContentValues params = new ContentValues();
        params.put("book_id", bookId);
        params.put("file_path", basePath);

        Intent i = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.REPORT_UNZIP_COMPLETE);
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_DATA", params);
        mContext.sendBroadcast(i);

    }

    /**
     * 解凍進捗をメイン画面に送る
     * @param bookId 解凍に使用した本
     * @param percent 進捗率
     */
    private synchronized void updateUnzipProcess(int bookId, int percent) {
        Log.d(TAG, "[Book " + bookId + "] Unzip Process: " + percent);
        ContentValues params = new ContentValues();
        params.put("book_id", bookId);
        params.put("download_process", percent);

        Intent i = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.REPORT_UNZIP_PROCESS);
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_DATA", params);
        mContext.sendBroadcast(i);
    }

    /**
     * エラーを送る
     * @param bookId エラーを起こす原因の本
     * @param e エラー
     */
    private synchronized void sendError(int bookId, Exception e) {
        // Unlike the other reports, the book id and exception go directly into intent extras, not
        // into a ContentValues. uncaughtException passes book id 0 when no book is known.
        Log.e(TAG, "Send Error Book " + bookId + ": ", e);
        Intent i = new Intent("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
        i.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", DownloadCommand.REPORT_ERROR);
        i.putExtra("book_id", bookId);
        i.putExtra("error", e);
        mContext.sendBroadcast(i);
    }

    /**
     * フォルダをコピーして古いフォルダを消す
     * @param source コピー元
     * @param destination コピー先
     */
    private synchronized void moveFolder(File source, File destination) {
        // destinationがもうある場合退避して後で消す
        final File deleteDestination;
        // The existing destination is renamed to destination_Old, after deleting any stale _Old
        // folder, so it can be restored if the copy fails. Example: files/abc becomes
        // files/abc_Old.
        if(destination.exists()) {
            File deleteDir = new File(destination.getPath() + "_Old");
            if (deleteDir.exists()) {
                try {
                    FileUtils.deleteDirectory(deleteDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                Files.move(destination.toPath(), deleteDir.toPath());
            } catch (Exception e) {
                Log.d(TAG, "【Error】" + destination + e.toString());
            }
            // Set even if the rename failed; the restore step below checks exists() before using
            // it.
            deleteDestination = deleteDir;

        }else{
            deleteDestination = null;
        }
        // コピー
        try {
            // Copy-then-delete is used rather than a rename. A failed copy puts any earlier
            // destination back and is passed on to the caller.
            FileUtils.copyDirectory(source, destination);
        }catch(Exception e){
            Log.d(TAG, "【Error】" + destination + e.toString());
            // Restores the previous content: the partial copy is deleted and the backup is renamed
            // back before the error is rethrown.
            if (deleteDestination != null && deleteDestination.exists()) {
                try {
                    FileUtils.deleteDirectory(destination);
                    Files.move(deleteDestination.toPath(), destination.toPath());
                } catch (Exception restoreError) {
                    Log.d(TAG, "【Error】" + destination + restoreError.toString());
                }
            }
            // Rethrown unchecked, so UnzipAsyncTask's catch reports it through sendError and skips
            // finishUnzip.
            throw new RuntimeException(e);
        }

        // sourceがあれば削除
        if(source.exists()){
            try{
                FileUtils.deleteDirectory(source);
            }catch(Exception e) {
                Log.d(TAG, "【Error】" + destination + e.toString());
            }
        }
        if (deleteDestination != null) {
            // The old backup is deleted in the background so moveFolder returns without waiting;
            // deletion errors are only printed.
            AsyncTask<File, Void, Void> deleteFileAsync = new AsyncTask<File, Void, Void>() {
                @Override
                protected Void doInBackground(File... voids) {
                    try {
                        FileUtils.deleteDirectory(voids[0]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            deleteFileAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteDestination);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        try {
            // Casts the Throwable to Exception. The try keeps a failing broadcast from stopping
            // the kill below.
            sendError(0, (Exception) e);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Ends the process after reporting; as a START_STICKY service it may later be recreated
        // with a null intent.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * スレッドを一時停止
     */
    private void sleep() {

        try {
            // Two-second pause used between availability checks and after non-network errors; an
            // interrupt is swallowed and the caller continues.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    };

    /**
     * ダウンロードのスレッド
     */
    private class DownloadAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * The entry being processed; STOP_CURRENT_DOWNLOAD reads it from another thread through
         * getCurrentDownload.
         */
        private DownloadEntity mEntity;
        /**
         * Both flags are volatile because onStartCommand writes them while doInBackground polls
         * them on a worker thread.
         */
        private volatile boolean mIsRestart = false;
        private volatile boolean mIsPause = false;

        public DownloadEntity getCurrentDownload() {
            return mEntity;
        }

        public void requestRestart() {
            mIsRestart = true;
        }

        public void requestPause(boolean isPause) {
            mIsPause = isPause;
        }
        /**
         * 状態が復活するまで待つ
         */
        private void waitDownloadingAvailable() {
            // Rechecks every two seconds until the network is up and free space exceeds
            // DOWNLOAD_FREE_SPACE_LIMIT. A restart request ends the wait early, but only after a
            // sleep; if conditions are met at once, the flag is not checked here.
            while (true) {
                if (CommonUtils.isNetworkAvailable(mContext)) {
                    if (CommonUtils.getFreeSpace() > Constant.DOWNLOAD_FREE_SPACE_LIMIT) {
                        break;
                    } else {
                        Log.e(TAG, "Not Enough Free Space!");
                    }
                } else {
                    Log.e(TAG, "No Internet Connection!");
                }

                sleep();

                if (mIsRestart) {
                    break;
                }
            }
        }

        /**
         * Releases the thread when nothing is left to download, in step with onStartCommand.
         */
        private boolean releaseIfIdle() {
            // Holds the service lock, which onStartCommand also takes, so a new entry cannot be
            // queued between the empty check and clearing mDownloadThread. Otherwise a command
            // could signal a task that is about to exit.
            synchronized (DownloadService.this) {
                if (getDownload() != null) {
                    return false;
                }
                // スレッド開放
                mDownloadThread = null;
                return true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            do {
                // ダウンロード対象を取得
                mEntity = getDownload();

                // ダウンロードを開始
                if (mEntity != null) {
                    startDownload(mEntity);
                }

                // Runs even when no entry was found, so the loop also pauses while offline or low
                // on space.
                waitDownloadingAvailable();

                // ダウンロード実行
                if (mEntity != null && !mIsRestart) {
                        try {
                            URL url = new URL(mEntity.getmDownloadUrl());
                            URLConnection conn = url.openConnection();

                            File tempZip;
                            // An empty path gets a new temp file in the external cache, and its
                            // path is saved so later attempts resume into the same file.
                            if (mEntity.getmFilePath().equals("")) {
                                tempZip = File.createTempFile("download", ".meclib", mContext.getExternalCacheDir());
                                mDownloadDbAccess.updateFilePath(mEntity, tempZip.getPath());
                            } else {
                                tempZip = new File(mEntity.getmFilePath());
                            }
                            Log.d(TAG, "[Book " + mEntity.getmBookId() + "] Download to: " + tempZip.getPath());

                            if (!tempZip.getParentFile().exists()) {
                                tempZip.getParentFile().mkdirs();
                            }

                            long resumePos = 0;

                            // すでにファイルがある場合継續ダウンロード
                            if (tempZip.exists()) {
                                conn.setRequestProperty("Range", String.format("bytes=%d-", tempZip.length()));
                                resumePos = tempZip.length();
                            }

                            mAuthenticatePresenter.setupURLConnection(conn, mEntity.getmDownloadUrl());
                            conn.setRequestProperty("Accept-Encoding", "gzip");
                            conn.setRequestProperty("Connection", "Keep-Alive");
                            conn.setRequestProperty("User-Agent", CommonUtils.getUserAgent());
                            conn.setDoOutput(false);
                            conn.setDoInput(true);
                            conn.setConnectTimeout(Constant.DOWNLOAD_CONNECTION_TIMEOUT);
                            conn.setReadTimeout(Constant.DOWNLOAD_READ_TIMEOUT);
                            conn.connect();

                            InputStream input;
                            OutputStream output;
                            int count;
                            // For a range response Content-Length counts only the remaining bytes,
                            // so the full size is the bytes on disk plus that length. A missing
                            // header makes parseLong throw, which the catch below reports.
                            long lengthOfFile = Long.parseLong(conn.getHeaderField("Content-Length"));
                            long fullLengthOfFile = resumePos + lengthOfFile;

                            if (CommonUtils.getFreeSpace() >= lengthOfFile &&
                                    CommonUtils.getFreeSpace() >= Constant.DOWNLOAD_FREE_SPACE_LIMIT) {

                                long total = resumePos;
                                // Progress is total * DOWNLOAD_SERVICE_PERCENT / fullLengthOfFile;
                                // with a scale S, a file that is already a quarter done starts at
                                // S/4.
                                int lastProgress = (int)(resumePos * Constant.DOWNLOAD_SERVICE_PERCENT / fullLengthOfFile);

                                // ダウンロード開始ブロードキャスト送り
                                updateDownloadProcess(mEntity, (int)(total * Constant.DOWNLOAD_SERVICE_PERCENT / fullLengthOfFile));

                                input = new BufferedInputStream(conn.getInputStream());
                                try {
                                    // Opens in append mode only when resuming, so bytes already on
                                    // disk are kept.
                                    output = new BufferedOutputStream(new FileOutputStream(tempZip.getPath(), resumePos > 0), Constant.DOWNLOAD_BUFFER_LENGTH);
                                    try {

                                        // 再起動がリクエストされた場合は中断
                                        while (!mIsRestart) {
                                            count = input.read(data, 0, Constant.DOWNLOAD_BUFFER_LENGTH);
                                            if (count < 0) {
                                                break;
                                            }

                                            total += count;

                                            output.write(data, 0, count);
                                            int currentProgress = (int)(total * Constant.DOWNLOAD_SERVICE_PERCENT / fullLengthOfFile);
                                            // A broadcast is sent only when the integer progress
                                            // changes, not once per chunk.
                                            if (lastProgress != currentProgress) {
                                                // 進捗が変わった場合ブロードキャスト送り
                                                updateDownloadProcess(mEntity, currentProgress);
                                                lastProgress = currentProgress;
                                            }

                                            // The pause holds inside the read loop with the
                                            // connection open and is checked once per chunk.
                                            while (mIsPause) {
                                                Thread.sleep(1000);
                                            }
                                        }

                                        output.flush();
                                    } finally {
                                        output.close();
                                    }
                                } finally {
                                    input.close();
                                }

                                // Completion requires every expected byte; a restart-interrupted
                                // transfer leaves the entry queued.
                                if (total >= fullLengthOfFile) {
                                    finishDownload(mEntity);
                                }

                            } else {
                                throw new NotEnoughFreeSpaceException(null);
                            }
                        } catch (Exception e) {
                            sendError(mEntity.getmBookId(), e);
                            // Network errors are reported and the loop goes straight back to
                            // waitDownloadingAvailable; other errors wait two seconds first. In
                            // both cases the entry stays queued for another attempt.
                            if (!(e instanceof UnknownHostException || e instanceof SocketException || e instanceof SocketTimeoutException)) {
                                sleep();
                            }
                        }
                }

                // Clears the request once it has been honoured, so the next iteration downloads
                // normally.
                if (mIsRestart) {
                    mIsRestart = false;
                }
            } while (mEntity != null || !releaseIfIdle());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clears the reference only if it still points to this task, since releaseIfIdle may
            // have cleared it already and a newer task may have replaced it.
            if (mDownloadThread == this) {
                mDownloadThread = null;
            }
        }

        @Override
        protected void onCancelled() {
            mDownloadThread = null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            mDownloadThread = null;
        }
    }

    /**
     * ファイルを解凍するスレッド
     */
    private class UnzipAsyncTask extends AsyncTask<Void, Void, Void> {

        private String mFilePath;
        private int mBookId;
        private byte[] mUnzipBuffer;

        public UnzipAsyncTask(int bookId, String filepath) {
            mBookId = bookId;
            mFilePath = filepath;
            mUnzipBuffer = new byte[Constant.DOWNLOAD_UNZIP_CHUNK_SIZE];
        }

        /**
         * Directory entries are created on disk, replacing a plain file with the same name, and
         * return false; file entries return true.
         */
        public boolean isFile(ZipEntry ze, File destinationFolder) {
            // ZIPに記録されているエントリがディレクトリの場合は出力先にディレクトリを作成する。
            if (ze.isDirectory()) {
                File createDirectory = new File(destinationFolder, ze.getName());

                // すでにファイルがある場合は上書きできるように一度ファイルを消す。
                if (createDirectory.exists() && !createDirectory.isDirectory()) {
                    createDirectory.delete();
                }

                // すでにディレクトリがある場合もエラーにならないようにする
                if (!createDirectory.exists()) {
                    createDirectory.mkdirs();
                }
                return false;
            }

            return true;
        }

        /**
         * Canonical paths resolve ".." and symlinks, and the trailing separator stops a sibling
         * such as files2 from matching base files. Example: uni_id "../x" resolves outside the
         * base and fails. A null base falls back to the current directory.
         */
        private boolean isInsideFolder(File baseFolder, File target) throws IOException {
            String basePath = (baseFolder != null ? baseFolder : new File("")).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        }

        /**
         * An existing file is deleted so it can be overwritten; otherwise missing parent
         * directories are created first.
         */
        public void prepareFile(File unzipFile) {
            // すでにファイルがある場合は上書きできるように一度ファイルを消す。
            if (unzipFile.exists()) {
                unzipFile.delete();
            } else {
                // まだ親ディレクトリが存在しない場合は解凍ファイル作成エラーになるので事前にディレクトリを作成する。
                File parentDirectory = unzipFile.getParentFile();
                if (!parentDirectory.exists()) {
                    parentDirectory.mkdirs();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                File zipFile;
                File resultDirectory;
                int reTryCount = 0;
                // Each wait below is bounded at 60 one-second sleeps.
                int totalRetryCount = 60;

                Log.d("meclib","[UnzipAsyncTask][doInBackground] mFilePath  = " + mFilePath);
                zipFile = new File(mFilePath);
                // A unique temp name is reserved as a file, then replaced by a directory of the
                // same name.
                resultDirectory = File.createTempFile("unzip", "_kk", mContext.getExternalCacheDir());

                resultDirectory.delete();
                resultDirectory.mkdirs();

                Log.d(TAG, "[Book " + mBookId + "] Unzip File [" + zipFile.getPath() + "] to [" + resultDirectory.getPath() + "]");
                // Requires free space of at least the archive size times SIZE_UNZIP before
                // extracting.
                if (CommonUtils.getFreeSpace() >= zipFile.length() * Constant.SIZE_UNZIP) {

                    // 一時フォルダに解凍する
                    ZipFile zipArchive = new ZipFile(zipFile);
                    // Makes extractAll return at once and run in its own thread, so progress is
                    // read by polling the monitor.
                    zipArchive.setRunInThread(true);
                    zipArchive.extractAll(resultDirectory.getPath());
                    net.lingala.zip4j.progress.ProgressMonitor progressMonitor = zipArchive.getProgressMonitor();
                    while (progressMonitor.getState() == net.lingala.zip4j.progress.ProgressMonitor.STATE_BUSY) {
                        int progress = progressMonitor.getPercentDone();
                        // Progress of 97 or more is not reported, and the loop exits once the
                        // monitor shows 100 even if it is still busy.
                        if (progress < 97) {
                            updateUnzipProcess(mBookId, progress);
                        }
                        if (progress < 100) {
                            Thread.sleep(1000);
                        } else {
                            break;
                        }
                    }

                    int reTryMoveFile = 0;
                    // Gives the extractor up to 60 more seconds to leave the busy state after the
                    // progress loop.
                    while (progressMonitor.getState() == net.lingala.zip4j.progress.ProgressMonitor.STATE_BUSY) {
                        if (++reTryMoveFile <= totalRetryCount) {
                            Thread.sleep(1000);
                        } else{
                            break;
                        }
                    }

                    reTryCount = 0;
                    // ファイルの書き込み待ち
                    while ((CommonUtils.readFile(resultDirectory.getPath() + File.separator + Constant.BOOK_BASIC_PATH) == null ||
                            CommonUtils.readFile(resultDirectory.getPath() + File.separator + Constant.BOOK_BASIC_PATH).equals(""))) {
                        if (++reTryCount <= totalRetryCount) {
                            Thread.sleep(1000);
                        } else {
                            break;
                        }
                    }

                    // エラーチェック
                    if (progressMonitor.getResult() != net.lingala.zip4j.progress.ProgressMonitor.RESULT_SUCCESS) {
                        Log.d("meclib","[UnzipAsyncTask][doInBackground] Unzip error   " );
                        throw new Exception();
                    }

                    // The uni_id from the extracted JSON names the destination folder under
                    // external files.
                    JSONObject obj = new JSONObject(CommonUtils.readFile(resultDirectory.getPath() + File.separator + Constant.BOOK_BASIC_PATH));
                    String uniKey = obj.getString("uni_id");
                    File baseFolder = mContext.getExternalFilesDir(null);
                    File destinationFolder = new File(baseFolder, uniKey);
                    // Rejects ids that would place the folder outside the external files
                    // directory.
                    if (!isInsideFolder(baseFolder, destinationFolder)) {
                        Log.d("meclib","[UnzipAsyncTask][doInBackground] invalid uniqueKey  = " + uniKey);
                        throw new Exception();
                    }

                    Log.d("meclib","[UnzipAsyncTask][doInBackground] uniqueKey  = " + uniKey);
                    Log.d("meclib","[UnzipAsyncTask][doInBackground] directory  = " + resultDirectory);
                    Log.d("meclib","[UnzipAsyncTask][doInBackground] move folder  = " + destinationFolder);
                    moveFolder(resultDirectory, destinationFolder);
                    Log.d("meclib","[UnzipAsyncTask][doInBackground] moveFolder [Success] = " + destinationFolder);

                    if (destinationFolder.exists()){
                        Log.d("meclib","[readBookData] folder found :" + destinationFolder);
                    }else{
                        Log.d("meclib","[readBookData] folder not found :" + destinationFolder);
                    }

                    // Reached only when moveFolder did not throw, so the reported path holds the
                    // new content.
                    finishUnzip(mBookId, destinationFolder.getPath());
                    Log.d("meclib","[UnzipAsyncTask][doInBackground] finishUnzip [Success] = " + destinationFolder);

                    // The archive is deleted, or scheduled for deletion at VM exit if an immediate
                    // delete fails.
                    if (zipFile.exists() && !zipFile.delete()) {
                        zipFile.deleteOnExit();
                    }
                } else {
                    throw new NotEnoughFreeSpaceException(null);
                }
            } catch (Exception e) {
                // Any failure, including low space, a bad archive or a failed move, is reported
                // with this book's id.
                sendError(mBookId, e);
            }
            return null;
        }
    }
}
