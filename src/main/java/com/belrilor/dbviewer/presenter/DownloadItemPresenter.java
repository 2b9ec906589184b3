/*
 * Lists download items for a chosen content category, keeps one selection flag per item, and runs
 * a background AsyncTask that fetches pending items one at a time. Each pass of the task sorts the
 * pending items, marks the head as downloading and the rest as queued, and moves the head to the
 * top of the list. It then copies the head from a local path or fetches it over HTTP, resuming
 * from the bytes already on disk. mDownloadItemList and mSelectedList are parallel lists that must
 * stay index-aligned, and both are read and replaced by the UI thread and the task. The stop,
 * pause and end flags are set by the UI methods and polled by the task loop. Item ids saved in the
 * static mSelectedState let loadData restore the selection in edit mode after a reload.
 */
package com.belrilor.dbviewer.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.belrilor.dbviewer.model.database.CategoryDbAccess;
import com.belrilor.dbviewer.model.database.CategoryTable;
import com.belrilor.dbviewer.model.database.DownloadCategoryDbAccess;
import com.belrilor.dbviewer.model.database.DownloadItemDbAccess;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.model.entity.DownloadCategoryEntity;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.ui.view.IDownloadItemView;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Holds the data behind the download screen and drives IDownloadItemView. It stores statuses and
 * sort numbers through DownloadItemDbAccess.
 */
public class DownloadItemPresenter {

    /**
     * Checked before each buffer in both copy loops. Setting it to true ends the current file's
     * read, but the task loop keeps running.
     */
    private boolean mIsStopDownloadFile = false;
    /**
     * Ends the task's do-while loop after the current pass. executeDownloading resets it.
     */
    private boolean mIsStopAsyncTask = false;
    /**
     * While this is true, the task waits in a sleep loop at the end of each pass instead of
     * starting the next item.
     */
    private boolean mIsPause = false;
    private Context mContext;
    private DownloadItemDbAccess mDbAccess;
    private IDownloadItemView mIDownloadItemScreen;
    private DownloadCategoryDbAccess mDbDownloadCategoryAccess;
    private List<DownloadCategoryEntity> mDownloadCategoryList;
    private DownloadTask mDownloadTask;
    private List<CategoryEntity> mCategoryList;
    private CategoryDbAccess mCategoryDbAccess;
    /**
     * A value of -1 means no category. loadData falls back to -1 whenever the id has no content
     * category.
     */
    private int mCategorySelect = -1;
    private List<DownloadItemEntity> mDownloadItemList;
    /**
     * Flag i belongs to item i of mDownloadItemList. Every method that indexes one list by the
     * other's position relies on both having the same order and length.
     */
    private List<Boolean> mSelectedList;
    /**
     * Static, so it outlives a presenter instance. It holds item ids rather than positions, so a
     * restored selection still matches after items are reordered.
     */
    public static List<Integer> mSelectedState;

    /**
     * Loads the data at once. A non-null view must therefore already be able to answer
     * getIsEditMode.
     */
    public DownloadItemPresenter(Context context, IDownloadItemView iDownloadItemView) {
        this.mContext = context;
        this.mDbAccess = new DownloadItemDbAccess();
        this.mDbDownloadCategoryAccess = new DownloadCategoryDbAccess();
        this.mCategoryDbAccess = new CategoryDbAccess();
        this.mIDownloadItemScreen = iDownloadItemView;
        loadData(mCategorySelect);
    }

    /**
     * Creates a new task on each call because an AsyncTask instance can be executed only once.
     * mIsPause is not reset here, so a paused presenter starts a task that waits at the end of its
     * first pass.
     */
    public void executeDownloading() {
        mDownloadTask = new DownloadTask();
        mIsStopAsyncTask = false;
        mIsStopDownloadFile = false;
        mDownloadTask.execute();
    }

    /**
     * Replaces the category, download-category and item lists, then rebuilds the flags as all
     * false. In edit mode, any item whose id is in mSelectedState is flagged. For example, saved
     * ids [7, 9] and item ids [9, 3, 7] give flags [true, false, true].
     */
    public void loadData(int categorySelect) {

        CategoryEntity category = mCategoryDbAccess.getCategory(categorySelect, CategoryTable.CATEGORY_TYPE_CONTENT);

        if (category == null) {
            categorySelect = -1;
        }
        this.mCategorySelect = categorySelect;
        mCategoryList = mCategoryDbAccess.getAllCategory(CategoryTable.CATEGORY_TYPE_CONTENT);
        mDownloadCategoryList = mDbDownloadCategoryAccess.getAllDownloadCategory();
        mDownloadItemList = mDbAccess.getDownloadItemFollowCategory(mCategorySelect);

        mSelectedList = new ArrayList<>();

        for (int i = 0; i < mDownloadItemList.size(); i++) {
            mSelectedList.add(false);
        }

        if (mIDownloadItemScreen != null && (mIDownloadItemScreen).getIsEditMode()) {
            if (mSelectedState != null) {

                for (int i = 0; i < mSelectedList.size(); i++) {
                    DownloadItemEntity book = mDownloadItemList.get(i);
                    for (int j = 0; j < mSelectedState.size(); j++) {
                        if (book.getId() == mSelectedState.get(j)) {
                            mSelectedList.set(i, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the ids of the flagged items. Call it before loadData to keep the selection across a
     * reload in edit mode.
     */
    public void saveSelectedState() {
        mSelectedState = new ArrayList<>();
        for (int i = 0; i < mSelectedList.size(); i++) {
            if (mSelectedList.get(i)) {
                mSelectedState.add(mDownloadItemList.get(i).getId());
            }
        }
    }

    public CategoryEntity getCategory(int categoryIdSelect) {
        return mCategoryDbAccess.getCategory(categoryIdSelect, CategoryTable.CATEGORY_TYPE_CONTENT);
    }

    public List<CategoryEntity> getCategoryChild(int categoryId) {
        return mCategoryDbAccess.getListCategoryChildId(categoryId, CategoryTable.CATEGORY_TYPE_CONTENT);
    }

    /**
     * Sets both flags: the stop flag ends the current item's read, and the pause flag holds the
     * task loop until startDownload.
     */
    public void pauseDownload() {
        mIsPause = true;
        this.mIsStopDownloadFile = true;
    }

    /**
     * Only clears the flags. It lets a waiting task continue and does not start one.
     */
    public void startDownload() {
        this.mIsStopDownloadFile = false;
        mIsPause = false;
    }

    /**
     * Published values of 0 and above are percentages. The four negative constants are commands to
     * the view. Both kinds go through publishProgress, so onProgressUpdate handles them on the UI
     * thread.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, DownloadItemEntity> {

        /**
         * The item being fetched in the current pass. onProgressUpdate reads it when it runs, not
         * when the value was published.
         */
        private DownloadItemEntity downloadItemEntityUpdateGUI;
        private List<DownloadItemEntity> mListDownloadItemEntity;
        /**
         * A separate DownloadItemDbAccess that hides the outer presenter's field of the same name
         * inside the task.
         */
        private DownloadItemDbAccess mDbAccess = new DownloadItemDbAccess();
        private final int NOTIFY_DATA_SET_CHANGED = -1;
        private final int UPDATE_GUI = -2;
        private final int SET_TEXT_SELECT_ALL = -3;
        private final int SHOW_MESSAGE_NO_CONNECTION_SERVER = -4;
        /**
         * The last percentage sent to the view. It is reset to 0 for each new item so that
         * progress starts again.
         */
        private int mDataUpdateProress = 0;
        private long sumDownloaded = 0;
        /**
         * Expected total bytes of the current item. copyFile sets it to the source length, and
         * downloadOnline sets it from the content length. A value of 0 means unknown.
         */
        private long fileZide = 0;
        private byte[] mBuffer = new byte[4096];
        private boolean isPauseNoConnectionInternet = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected DownloadItemEntity doInBackground(Void... voids) {
            do {
                try {
                    Thread.sleep(500);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //lay danh sach cac sub co trang thai la dang waiting hoac dang pause
                mListDownloadItemEntity = new ArrayList<>();
                // Reads the outer list, which loadData or a reorder may have replaced since the
                // last pass. Items in resume, downloading or queue status count as pending.
                for (DownloadItemEntity downloadItemEntity : mDownloadItemList) {
                    if (downloadItemEntity.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_RESUME || downloadItemEntity.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING ||
                            downloadItemEntity.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE) {
                        mListDownloadItemEntity.add(downloadItemEntity);
                    }
                }

                // The head after sorting is the item fetched in this pass. The order comes from
                // DownloadItemEntity's compareTo.
                Collections.sort(mListDownloadItemEntity); // sap xep lai

                if (mListDownloadItemEntity.size() > 0) {
                    // dat lai trang thai waiting cho cac item con lai
                    for (int i = 1; i < mListDownloadItemEntity.size(); i++) {
                        downloadItemEntityUpdateGUI = mListDownloadItemEntity.get(i);
                        if (downloadItemEntityUpdateGUI.getStatus() != DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE) {
                            downloadItemEntityUpdateGUI.setStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE);
                            mDbAccess.updateDownloadItem(downloadItemEntityUpdateGUI.getId(), DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE);
                        }
                    }
                    downloadItemEntityUpdateGUI = mListDownloadItemEntity.get(0); // lay phan tu dau tien cua List

                    // Progress counters are per item and must be zeroed before copyFile, which
                    // only adds to sumDownloaded.
                    sumDownloaded = 0;
                    fileZide = 0;

                    mDataUpdateProress = 0;

                    downloadItemEntityUpdateGUI.setStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING);
                    mDbAccess.updateDownloadItem(downloadItemEntityUpdateGUI.getId(), DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING);

                    // Clears the head's selection flag because setSelect refuses to select a
                    // downloading item. The view then refreshes its select-all label. Only the
                    // first matching id is changed.
                    for (int i = 0; i < mDownloadItemList.size(); i++) {
                        if (mDownloadItemList.get(i).getId() == downloadItemEntityUpdateGUI.getId()) {

                            if (mSelectedList != null && i < mSelectedList.size()) {
                                mSelectedList.set(i, false);
                            }

                            publishProgress(SET_TEXT_SELECT_ALL);
                            break;
                        }
                    }

                    // chuyen item dang dc download len dau
                    List<DownloadItemEntity> list = new ArrayList<DownloadItemEntity>();
                    // Both lists are built in parallel so each flag stays with its item. Missing
                    // flags, when the lists differ in length, become false.
                    List<Boolean> selectedList = new ArrayList<Boolean>();

                    list.add(downloadItemEntityUpdateGUI);
                    selectedList.add(false);

                    for (int i = 0; i < mDownloadItemList.size(); i++) {
                        DownloadItemEntity entity = mDownloadItemList.get(i);
                        if (downloadItemEntityUpdateGUI.getId() == entity.getId()) {
                            continue;
                        }
                        list.add(entity);
                        selectedList.add(i < mSelectedList.size() && mSelectedList.get(i));
                    }

                    // The head item moves to position 0 and the others keep their relative order,
                    // each with its selection flag. Both lists are replaced together. The view
                    // sees the new order through getData after NOTIFY_DATA_SET_CHANGED.
                    mDownloadItemList = list;
                    mSelectedList = selectedList;

                    // Persists positions 0 to n-1 as sort numbers. With items [C, A, B] after the
                    // move, C gets 0, A gets 1 and B gets 2.
                    for (int i = 0; i < mDownloadItemList.size(); i++) {
                        updateSortNumber(mDownloadItemList.get(i), i);
                    }

                    publishProgress(NOTIFY_DATA_SET_CHANGED);

                    // Whether the URL is fetched over the network or copied as a local path is
                    // decided by CommonUtils.isViewBookOnline.
                    if (CommonUtils.isViewBookOnline(downloadItemEntityUpdateGUI.getUrl())) {
                        try {
                            downloadOnline(downloadItemEntityUpdateGUI);
                        } catch (Exception e) {
                            e.printStackTrace();

                            // Only a lost network stops the item and starts the connection wait.
                            // Any other failure leaves the item in downloading status, so it is
                            // tried again on the next pass.
                            if (!CommonUtils.isNetworkAvailable(mContext)) {
                                DownloadItemPresenter.this.mIsStopDownloadFile = true;
                                isPauseNoConnectionInternet = true;
                                publishProgress(SHOW_MESSAGE_NO_CONNECTION_SERVER);
                            }
                        }
                    } else {
                        try {
                            // If the copy reports failure, the status stays downloading and the
                            // next pass tries the same item again.
                            downloadOffline(downloadItemEntityUpdateGUI);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reached after the item's read has ended, because pauseDownload also sets the
                // stop flag. The loop waits until startDownload clears mIsPause.
                while (mIsPause) {
                    try {
                        Thread.sleep(Constant.DOWNLOAD_ITEM_PAUSE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // kiem tra xem connection internet
                while (isPauseNoConnectionInternet) {
                    // Clearing both flags once the network is back lets the next pass resume the
                    // same item from its partial file.
                    try {
                        if (CommonUtils.isNetworkAvailable(mContext)) {
                            isPauseNoConnectionInternet = false;
                            DownloadItemPresenter.this.mIsStopDownloadFile = false;
                        } else
                            Thread.sleep(Constant.DOWNLOAD_ITEM_PAUSE_NO_CONNECTION_INTERNET);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // download la theo thu tu. neu co it nhat 1 cai chua xong thi tiep tuc downb load
            } while (mListDownloadItemEntity.size() > 0 && !mIsStopAsyncTask);

            // Null if the first pass found no pending item.
            return downloadItemEntityUpdateGUI;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (mIDownloadItemScreen != null) {
                if (values[0] == NOTIFY_DATA_SET_CHANGED)
                    mIDownloadItemScreen.notifyDataSetChanged();
                else if (values[0] == UPDATE_GUI) {
                    mIDownloadItemScreen.updateStatusItem(downloadItemEntityUpdateGUI);;
                    mIDownloadItemScreen.showHint(downloadItemEntityUpdateGUI, mContext);
                } else if (values[0] == SET_TEXT_SELECT_ALL)
                    mIDownloadItemScreen.setTextSelectAll();
                else if (values[0] == SHOW_MESSAGE_NO_CONNECTION_SERVER) {
                    mIDownloadItemScreen.showMessageNoConnectionServer(mContext);
                } else if (values[0] - mDataUpdateProress >= 1) {
                    mDataUpdateProress = values[0];
                    mIDownloadItemScreen.updateProgress(downloadItemEntityUpdateGUI.getId(), mDataUpdateProress);
                }
            }
        }

        @Override
        protected void onPostExecute(DownloadItemEntity downloadItemEntity) {
            super.onPostExecute(downloadItemEntity);
        }

        /**
         * Here the URL is a local path. An HTML item may be a single file or a directory, copied
         * into the download folder under its own name. Any other type goes through copyFile only,
         * so a directory source reports failure.
         */
        private void downloadOffline(DownloadItemEntity downloadItemEntity) throws IOException {
            File fileOffline = new File(downloadItemEntity.getUrl());

            if (downloadItemEntity.getType() == DownloadItemEntity.DOWNLOAD_TYPE_HTML) {
                boolean done;
                if (fileOffline.isFile()) {
                    done = copyFile(downloadItemEntity.getUrl(),
                            mContext.getExternalFilesDir(null) + Constant.PATH_FOLDER_DOWNLOAD);
                } else {
                    done = copyDirectoryOneLocationToAnotherLocation(fileOffline, new File(mContext.getExternalFilesDir(null) +
                            Constant.PATH_FOLDER_DOWNLOAD + File.separator + new File(downloadItemEntity.getUrl()).getName()));
                }

                // Status NEW marks a finished item that is no longer pending, so later passes skip
                // it.
                if (done) {
                    downloadItemEntityUpdateGUI.setStatus(DownloadItemEntity.DOWNLOAD_STATUS_NEW);
                    mDbAccess.updateDownloadItem(downloadItemEntityUpdateGUI.getId(), DownloadItemEntity.DOWNLOAD_STATUS_NEW);
                    publishProgress(UPDATE_GUI);
                }
            } else {
                if (copyFile(downloadItemEntity.getUrl(),
                        mContext.getExternalFilesDir(null) + Constant.PATH_FOLDER_DOWNLOAD)) {

                    downloadItemEntityUpdateGUI.setStatus(DownloadItemEntity.DOWNLOAD_STATUS_NEW);
                    mDbAccess.updateDownloadItem(downloadItemEntityUpdateGUI.getId(), DownloadItemEntity.DOWNLOAD_STATUS_NEW);
                    publishProgress(UPDATE_GUI);
                }
            }
        }

        /**
         * The target is the download folder plus the last segment of the URL. Its current length
         * decides both the Range start and whether the output stream appends.
         */
        private void downloadOnline(DownloadItemEntity downloadItemEntity) throws Exception {
            File file = new File(mContext.getExternalFilesDir(null) + Constant.PATH_FOLDER_DOWNLOAD +
                    File.separator + new File(downloadItemEntity.getUrl()).getName());

            URL url = new URL(downloadItemEntity.getUrl());

            URLConnection connection = url.openConnection();

            // resume from the bytes already on disk
            connection.setRequestProperty("Range", "bytes=" + file.length() + "-");

            // Counting the existing bytes makes the percentage cover the whole file, not just the
            // resumed part.
            sumDownloaded = file.length();

            connection.setRequestProperty("Connection", "Keep-Alive");

            connection.setDoInput(true);

            // A stalled connect or read throws here or in read. doInBackground then catches the
            // exception and checks the network.
            connection.setConnectTimeout(5 * 1000);      // 5 second timeout
            connection.setReadTimeout(5 * 1000);      // read timeout of 5 seconds

            connection.connect();

            // URLConnection returns -1 when the length is not known.
            int fileSize = connection.getContentLength();

            if (fileSize != -1) {
                // The total is the remaining length the server reports plus what is already on
                // disk, e.g. 300 bytes present and 700 reported gives fileZide 1000. An unknown
                // length (-1) leaves it at 0 until the read reaches the end of the stream.
                fileZide = fileSize + sumDownloaded;
            }

            InputStream input = new BufferedInputStream(connection.getInputStream());
            try {

            // Appends when resuming, so new bytes follow the saved ones. A fresh download
            // truncates the file.
            OutputStream output = new BufferedOutputStream(new FileOutputStream(file.getPath(), sumDownloaded > 0), 4096);
            try {

            // A pause or lost network ends the loop after the current chunk and leaves the partial
            // file for a later resume.
            while (!mIsStopDownloadFile) {
                int len = input.read(mBuffer, 0, 4096);

                if (len < 0) {
                    // With an unknown length, what was read up to the end is the total.
                    if (fileSize == -1)
                        fileZide = sumDownloaded;
                    break;
                }

                sumDownloaded += len;

                output.write(mBuffer, 0, len);
                // The multiply is done in long before the cast, e.g. 512 of 2048 bytes gives
                // (512 * 100) / 2048 = 25. No progress is shown while the total is unknown.
                if (fileSize != -1)
                    publishProgress((int) ((sumDownloaded * 100) / fileZide));
            }

            // Flushed inside the inner try so the buffered tail reaches the file before close,
            // even on a stopped read.
            output.flush();
            } finally {
            output.close();
            }
            } finally {
            input.close();
            }

            // An unknown length (-1) gets its total only when the read reaches the end of the
            // stream, so such a file counts as done once read to its end. A zero total never
            // does. A stopped read leaves sumDownloaded below fileZide, or fileZide at 0, so the
            // item keeps status 1 and is picked up again on a later pass.
            if (fileZide > 0 && sumDownloaded >= fileZide) {
                downloadItemEntityUpdateGUI.setStatus(DownloadItemEntity.DOWNLOAD_STATUS_NEW);
                mDbAccess.updateDownloadItem(downloadItemEntityUpdateGUI.getId(), DownloadItemEntity.DOWNLOAD_STATUS_NEW);
                publishProgress(UPDATE_GUI);
            }
        }


        /**
         * Copies the whole tree with Commons IO FileUtils.copyDirectory. A non-directory source or
         * any exception gives false. Progress counters are not touched, so no percentage is shown
         * for directories.
         */
        public boolean copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation)
                throws IOException {
            try {
                if (sourceLocation.isDirectory()) {
                    FileUtils.copyDirectory(sourceLocation, targetLocation);
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Writes to targetLocation/<source name> and overwrites it, reading in 1024-byte chunks. A
         * 3000-byte file reads 1024, 1024 and 952 bytes, giving 34, 68 and 100, and then gets -1,
         * so it returns true. An empty source returns true at the first read without any division
         * by its zero length.
         */
        public boolean copyFile(String sourceLocation, String targetLocation) throws IOException {
            try {
                File fileCopy = new File(sourceLocation);
                fileZide = fileCopy.length();
                File targetLocationFile = new File(targetLocation
                        + File.separator + fileCopy.getName());
                if (fileCopy.exists() && fileCopy.isFile()) {
                    FileInputStream inputStream = new FileInputStream(fileCopy);
                    FileOutputStream outputStream = new FileOutputStream(targetLocationFile);

                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while (!mIsStopDownloadFile) {
                        length = inputStream.read(buffer);
                        if (length > 0) {
                            outputStream.write(buffer, 0, length);
                            sumDownloaded += length;

                            publishProgress((int) ((sumDownloaded * 100) / fileZide));

                        } else
                            break;

                    }
                    inputStream.close();
                    outputStream.close();
                    // Done only when the last read reached the end of the source, not when a stop
                    // ended the loop.
                    return length < 0;
                }
                // A missing source or a directory gives false, which leaves the item pending.
                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }


    /**
     * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
     */
    public boolean isAppsPlay(Intent intent) {
        PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Each known status first pauses the task, then asks the view to show the matching message.
     * The three status handlers below each end with startDownload, which releases the pause. Any
     * other status does nothing. The position must be a valid index.
     */
    public void onClickItemDowload(int position) {

        DownloadItemEntity downloadItemEntity = mDownloadItemList.get(position);

        if (downloadItemEntity.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING) {

            this.pauseDownload();

            mIDownloadItemScreen.showMessagePauseItemDownloading(downloadItemEntity);

        } else if (downloadItemEntity.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_PAUSE) {

            this.pauseDownload();

            mIDownloadItemScreen.showMessageResumeItemDownload(downloadItemEntity);

        } else if (downloadItemEntity.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE) {

            this.pauseDownload();

            mIDownloadItemScreen.showMessageWaitingItemDownload(downloadItemEntity);

        } else if (downloadItemEntity.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_RESUME) {

            this.pauseDownload();

            mIDownloadItemScreen.showMessagePauseItemDownloading(downloadItemEntity);
        }

    }

    /**
     * Pause status is outside the task's pending filter, so the item is skipped on later passes.
     * Without a network the status is left as it was. Either way the task loop is released.
     */
    public void pauseItemDownloading(DownloadItemEntity downloadItemEntity) {
        //kiem tra co connection hay khong neu co se update. neu k se hien message
        if (CommonUtils.isNetworkAvailable(mContext)) {
            downloadItemEntity.setStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_PAUSE);
            mDbAccess.updateDownloadItem(downloadItemEntity.getId(), DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_PAUSE);
            mIDownloadItemScreen.updateStatusItem(downloadItemEntity);
        } else {
            mIDownloadItemScreen.showMessageNoConnectionInternet(mContext);
        }
        this.startDownload();
    }

    /**
     * Queue status puts the item back among the pending ones for a later pass.
     */
    public void resumItemDownloading(DownloadItemEntity downloadItemEntity) {
        if (CommonUtils.isNetworkAvailable(mContext)) {
            downloadItemEntity.setStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE);
            mDbAccess.updateDownloadItem(downloadItemEntity.getId(), DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE);
            mIDownloadItemScreen.updateStatusItem(downloadItemEntity);
        } else {
            mIDownloadItemScreen.showMessageNoConnectionInternet(mContext);
        }

        this.startDownload();
    }

    /**
     * Resume status counts as pending. The view is not updated here.
     */
    public void waitingItemDownloading(DownloadItemEntity downloadItemEntity) {
        if (CommonUtils.isNetworkAvailable(mContext)) {
            downloadItemEntity.setStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_RESUME);
            mDbAccess.updateDownloadItem(downloadItemEntity.getId(), DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_RESUME);

        } else {
            mIDownloadItemScreen.showMessageNoConnectionInternet(mContext);
        }

        this.startDownload();
    }

    /**
     * Moves a finished item from NEW to DOWNLOADED and refreshes the view.
     */
    public void newItemDownloaded(DownloadItemEntity downloadItemEntity) {
        downloadItemEntity.setStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADED);
        mDbAccess.updateDownloadItem(downloadItemEntity.getId(), DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADED);
        mIDownloadItemScreen.updateStatusItem(downloadItemEntity);
        mIDownloadItemScreen.notifyDataSetChanged();
    }

    /**
     * Removes the copy named after the item's URL from the download folder. The boolean result of
     * delete is ignored. The row is removed and the lists are reloaded, so the flags are rebuilt.
     */
    public void deleteItemDownloading(DownloadItemEntity downloadItemEntity) {
        File fileNeedRemove = new File(downloadItemEntity.getUrl());
        fileNeedRemove = new File(mContext.getExternalFilesDir(null) + Constant.PATH_FOLDER_DOWNLOAD +
                File.separator + fileNeedRemove.getName());
        fileNeedRemove.delete();

        mDbAccess.deleteDownload(downloadItemEntity.getId());
        loadData(mCategorySelect);
        mIDownloadItemScreen.notifyDataSetChanged();
    }

    /**
     * True when any selected item is finished, meaning in DOWNLOADED or NEW status.
     */
    public boolean isShowButtonAddCategory() {
        for (int i = 0; i < mDownloadItemList.size(); i++) {
            if (mSelectedList.get(i)) {
                DownloadItemEntity downloadItemEntity = mDownloadItemList.get(i);
                if (downloadItemEntity.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADED || downloadItemEntity.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_NEW)
                    return true;
            }
        }
        return false;
    }

    public List<DownloadItemEntity> getData() {
        return mDownloadItemList;
    }

    /**
     * Positions past the flag list count as unselected.
     */
    public boolean isSelected(int position) {
        if (position < mSelectedList.size()) {
            return mSelectedList.get(position);
        }
        return false;
    }

    /**
     * An item in downloading status is always left unselected, and the view shows why.
     */
    public void setSelect(int position, boolean select) {

        if (mDownloadItemList.get(position).getStatus() != DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING) {
            mSelectedList.set(position, select);
        } else {
            mSelectedList.set(position, false);
            mIDownloadItemScreen.showMessageCanNotEditWhenDownload(mContext);
        }
    }

    public void clearSelected() {
        if (mSelectedList != null) {
            for (int i = 0; i < mSelectedList.size(); i++) {
                mSelectedList.set(i, false);
            }
        }
    }

    /**
     * True as soon as one item is unselected and not downloading, which means a select-all would
     * change something. False for an empty list or when every selectable item is already selected.
     */
    public boolean isSelectAll() {
        boolean check = false;
        for (int i = 0; i < mSelectedList.size(); i++) {
            if ((!mSelectedList.get(i)) && mDownloadItemList.get(i).getStatus() != DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING) {
                return true;
            }
        }
        return check;
    }

    public int countItemDownloadSelected() {
        int count = 0;
        for (int i = 0; i < mSelectedList.size(); i++) {
            if (mSelectedList.get(i)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Downloading items are set to unselected, matching the rule in setSelect.
     */
    public void selectAll() {
        for (int i = mSelectedList.size() - 1; i >= 0; i--) {
            if (mDownloadItemList.get(i).getStatus() != DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING)
                mSelectedList.set(i, true);
            else
                mSelectedList.set(i, false);
        }
    }

    /**
     * The first selected item in list order, or null when none is selected.
     */
    public DownloadItemEntity getFirstSelected() {
        for (int i = 0; i < mSelectedList.size(); i++) {
            if (mSelectedList.get(i)) {
                return mDownloadItemList.get(i);
            }
        }
        return null;
    }

    public void deselectAll() {
        for (int i = mSelectedList.size() - 1; i >= 0; i--) {
            mSelectedList.set(i, false);
        }
    }

    /**
     * Removes the saved copy of each selected item: a directory recursively, a file with delete.
     * Then it deletes the database entry. The lists are not changed inside the loop. loadData
     * rebuilds them afterwards.
     */
    public void removeSelectedItem() {

        for (int i = mSelectedList.size() - 1; i >= 0; i--) {
            if (mSelectedList.get(i)) {

                File file = new File(mContext.getExternalFilesDir(null) + Constant.PATH_FOLDER_DOWNLOAD +
                        File.separator + new File(mDownloadItemList.get(i).getUrl()).getName());

                if (file.exists()) {
                    if (file.isDirectory()) {
                        try {
                            FileUtils.deleteDirectory(new File(file.getAbsolutePath()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        file.delete();
                    }
                }
                mDbAccess.deleteBook(mDownloadItemList.get(i));
            }
        }

        mSelectedList.clear();
        loadData(mCategorySelect);
    }

    public List<DownloadItemEntity> getmDownloadItemList() {
        return mDownloadItemList;
    }

    /**
     * Adds only the first category row found for each selected item. Items with no row add
     * nothing, and two items in one category add the same id twice.
     */
    public ArrayList<Integer> getSelectedCategoryList() {

        ArrayList<Integer> category = new ArrayList<>();

        for (int i = 0; i < mSelectedList.size(); i++) {
            if (mSelectedList.get(i)) {
                DownloadItemEntity itemDownload = mDownloadItemList.get(i);
                // only the first category found for each selected item
                for (DownloadCategoryEntity entity : mDownloadCategoryList) {
                    if (itemDownload.getId() == entity.getDownloadId()) {
                        category.add(entity.getCategoryId());
                        break;
                    }
                }
            }
        }
        return category;
    }

    /**
     * Ids of the selected items, in list order.
     */
    public ArrayList<Integer> getSelectedDownloadList() {

        ArrayList<Integer> downloads = new ArrayList<>();

        for (int i = 0; i < mSelectedList.size(); i++) {
            if (mSelectedList.get(i)) {
                DownloadItemEntity itemDownload = mDownloadItemList.get(i);
                downloads.add(itemDownload.getId());
            }
        }
        return downloads;
    }

    /**
     * Same as getSelectedDownloadList but limited to finished items, the same rule as
     * isShowButtonAddCategory.
     */
    public ArrayList<Integer> getItemDownloadAddCategory() {
        ArrayList<Integer> downloadItemAddCategory = new ArrayList<>();

        for (int i = 0; i < mSelectedList.size(); i++) {
            if (mSelectedList.get(i)) {
                DownloadItemEntity itemDownload = mDownloadItemList.get(i);
                if (itemDownload.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADED || itemDownload.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_NEW) {
                    downloadItemAddCategory.add(itemDownload.getId());
                }
            }
        }
        return downloadItemAddCategory;
    }

    public boolean isIsStopDownloadFile() {
        return mIsStopDownloadFile;
    }

    /**
     * Setting true stops the current file's read. The task loop goes on to the next pass.
     */
    public void setIsStopDownloadFile(boolean mIsStopDownloadFile) {
        this.mIsStopDownloadFile = mIsStopDownloadFile;
    }

    public boolean isIsStopAsyncTask() {
        return mIsStopAsyncTask;
    }

    /**
     * Setting true ends the task after its current pass.
     */
    public void setIsStopAsyncTask(boolean mIsStopAsyncTask) {
        this.mIsStopAsyncTask = mIsStopAsyncTask;
    }

    public static List<Integer> getSelectedState() {
        return mSelectedState;
    }

    public static void setSelectedState(List<Integer> mSelectedState) {
        DownloadItemPresenter.mSelectedState = mSelectedState;
    }

    /**
     * Reads from the database on each call, unlike mCategoryList, which is cached by loadData.
     */
    public List<CategoryEntity> getListCategory() {
        return this.mCategoryDbAccess.getAllCategory(2);
    }

    /**
     * Keeps the entity and its stored sort number equal.
     */
    public void updateSortNumber(DownloadItemEntity downloadItemEntity, int sortNo) {
        downloadItemEntity.setmSortNo(sortNo);
        mDbAccess.updateSortNumber(downloadItemEntity.getId(), sortNo);
    }

    /**
     * Searches the cached mCategoryList. An id that is not found gives -1, which also ends the
     * recursion in getCategoryPath.
     */
    public int getCategoryParent(int categoryId) {
        for (CategoryEntity entity : mCategoryList) {
            if (entity.getCategoryId() == categoryId) {
                return entity.getCategoryParent();
            }
        }
        return -1;
    }

    /**
     * Builds the path from the root down. With category 5 named A with parent -1, and 8 named B
     * with parent 5, getCategoryPath(8, "Home") gives "Home  〉 A  〉 B". An id that is not in the
     * cache adds an empty name. Recursion stops only when a parent of -1 is reached.
     */
    public String getCategoryPath(int categoryId, String strDisplay) {

        if (categoryId != -1) {

            int categoryParent = getCategoryParent(categoryId);
            String categoryName = "";

            for (CategoryEntity entity : mCategoryList) {
                if (entity.getCategoryId() == categoryId) {
                    categoryName = entity.getCategoryName();
                }
            }

            strDisplay = getCategoryPath(categoryParent, strDisplay) + "  〉 " + categoryName;
        }

        return strDisplay;
    }

    /**
     * Replaces only the item list. The caller must keep mSelectedList the same length and order.
     */
    public void setDownloadItemList(List<DownloadItemEntity> mDownloadItemList) {
        this.mDownloadItemList = mDownloadItemList;
    }

    public List<Boolean> getSelectedList() {
        return null;
    }

}
