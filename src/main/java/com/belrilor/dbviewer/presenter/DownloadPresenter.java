/*
 * Queues file downloads and downloads or updates books for the viewer, building on an SDK download
 * presenter that it extends. File lists go into a download-item table capped at 100 active
 * entries, with dialogs for duplicate file names. Each change to that table ends by stopping the
 * shared DownloadItemPresenter held in DownloadItemScreen and starting a fresh one. Book work
 * fetches a JSON descriptor under the book's URL, compares its dl_num, uni_id and ver_code with
 * the stored BookEntity, and hands accepted books to DownloadService through sendCommand.
 * checkUpdate runs one background check at a time and moves the book status among 5, 6 and 8 by
 * authentication and update results, and clearAuthenticateStatue moves it back out of 5.
 */
package com.belrilor.dbviewer.presenter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.CategoryDbAccess;
import com.belrilor.dbviewer.model.database.DownloadCategoryDbAccess;
import com.belrilor.dbviewer.model.database.DownloadItemDbAccess;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.presenter.service.DownloadReceiver;
import com.belrilor.dbviewer.presenter.service.DownloadService;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;
import com.belrilor.dbviewer.utils.DownloadCommand;
import com.belrilor.dbviewer.utils.LruBitmapCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the SDK presenter's hooks with app storage: book lookups go through BookPresenter, and
 * each getter falls back to the superclass when no local book matches the id.
 */
public class DownloadPresenter extends com.belrilor.dbviewer.sdk.presenter.DownloadPresenter {

    /**
     * Source of stored books; every book method here starts with a lookup by id through it.
     */
    private BookPresenter mBookPresenter;
    /**
     * Told the book id after a status change so the matching view can refresh.
     */
    private DownloadReceiver mDownloadReceiver;
    /**
     * Application context taken from the activity; used to start DownloadService.
     */
    private Context mContext;
    private DownloadItemDbAccess mDownloadItemDbAccess;
    private DownloadCategoryDbAccess mDbDownloadCategoryAccess;
    /**
     * The single in-flight update check; a new checkUpdate call cancels it before replacing it.
     */
    private AsyncTask<Void, Void, Integer> mCheckUpdateTask;
    /**
     * Built on first use by getImageCache and shared with the image loader.
     */
    private LruBitmapCache mImageCache;
    /**
     * Activity kept for the dialogs shown from the book update path, which need its fragment
     * manager.
     */
    private DBViewer mActivity;

    public DownloadPresenter(DBViewer activity, BookPresenter bookPresenter, DownloadReceiver downloadReceiver) {
        super(activity);
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mDownloadItemDbAccess = new DownloadItemDbAccess();
        mDbDownloadCategoryAccess = new DownloadCategoryDbAccess();
        CategoryDbAccess dbCategoryAccess = new CategoryDbAccess();
        // Inserts a category named ROOT with -1 as its first value; each queued download item is
        // later linked to -1 through insertDownloadCategory.
        dbCategoryAccess.insertCategory(new CategoryEntity(-1, "ROOT", -1, 0));
        mBookPresenter = bookPresenter;
        mDownloadReceiver = downloadReceiver;
    }

    /**
     * Adds file paths to the download queue under one book name and publisher. An empty list
     * returns at once, and a full queue only shows the limit dialog. A single path is checked for
     * an existing entry with the same file name, and a longer list with any such name goes to the
     * three-way duplicate dialog instead of being inserted.
     */
    @Override
    public void addContentList(String bookName, String publisher, List<String> contentList, Context context) {
            if (contentList.size() <= 0){
               return;
            }

            // The four status lists are merged only for their combined size, which sets how many
            // slots are free.
            List<DownloadItemEntity> listFollowStatus = mDownloadItemDbAccess.getDownloadItemStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE);
            listFollowStatus.addAll(mDownloadItemDbAccess.getDownloadItemStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING));
            listFollowStatus.addAll(mDownloadItemDbAccess.getDownloadItemStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_RESUME));
            listFollowStatus.addAll(mDownloadItemDbAccess.getDownloadItemStatus(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_PAUSE));

            // Entries in the queue, downloading, resume and pause states all count. Example: 97
            // such entries leave 3 slots; at 100 or more the value is zero or negative and the
            // else branch shows the limit dialog.
            int numberItemCanDownload = 100 - listFollowStatus.size();
            if (numberItemCanDownload > 0){

                // With one path no slot counting is needed, since at least one slot is free here.
                if (contentList.size() == 1){
                    for (String filePath : contentList){
                        // Duplicates are matched by file name only, so the same name under a
                        // different folder still counts as a duplicate.
                        DownloadItemEntity downloadFollowNameFile = mDownloadItemDbAccess.getDownloadFollowNameFile(new File(filePath).getName());
                        if (downloadFollowNameFile != null){
                            showMessageDuplicateOneItemDownload(context, mDownloadItemDbAccess, bookName, publisher, filePath);
                        }else {
                            // The entity gets 0 in its first field and the current getIdMax value
                            // as a later argument; new rows start in the queue state with a type
                            // derived from the path.
                            DownloadItemEntity downloadItemEntity = new DownloadItemEntity(0,bookName,
                                    publisher, DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE, CommonUtils.getDownloadItemType(filePath),mDownloadItemDbAccess.getIdMax(),filePath);
                            mDownloadItemDbAccess.insertItem(downloadItemEntity);
                            // getIdMax is read again after the insert, so the category row links
                            // to the value it returns at that point.
                            mDbDownloadCategoryAccess.insertDownloadCategory(mDownloadItemDbAccess.getIdMax(), -1);

                            // Stops the current shared download presenter's file transfer and task
                            // before the static field is replaced by a new presenter that then
                            // runs executeDownloading.
                            if (com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter != null){
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopDownloadFile(true);
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopAsyncTask(true);
                            }

                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter = new com.belrilor.dbviewer.presenter.DownloadItemPresenter(context,null);
                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.executeDownloading();

                            // The success toast names only the file, not its folder.
                            Toast.makeText(context, context.getResources().getString(R.string.content_message_download_success, new File(filePath).getName()), Toast.LENGTH_SHORT).show();
                        }
                    }

                }else{
                    // Duplicates are counted before anything is inserted, so the branch below
                    // inserts without further name checks, and one duplicate anywhere sends the
                    // whole list to the dialog.
                    int totalItemDuplicate = 0;
                    for (String filePath : contentList){
                        DownloadItemEntity downloadFollowNameFile = mDownloadItemDbAccess.getDownloadFollowNameFile(new File(filePath).getName());
                        if (downloadFollowNameFile != null){
                            totalItemDuplicate++;
                        }
                    }

                    if (totalItemDuplicate == 0){
                        int numberItemCanDownload1 = numberItemCanDownload;
                        int i = 0;
                        // i is raised before the limit check, so it passes the limit only when the
                        // list has more paths than free slots. Example: 3 slots and 5 paths insert
                        // the first 3, then i reaches 4 and the loop breaks.
                        for (String filePath : contentList){
                            i++;
                            if (i >  numberItemCanDownload1){
                                break;
                            }
                            DownloadItemEntity downloadItemEntity = new DownloadItemEntity(0,bookName,
                                    publisher, DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE, CommonUtils.getDownloadItemType(filePath),mDownloadItemDbAccess.getIdMax(),filePath);
                            mDownloadItemDbAccess.insertItem(downloadItemEntity);
                            mDbDownloadCategoryAccess.insertDownloadCategory(mDownloadItemDbAccess.getIdMax(), -1);
                        }
                        // Exactly as many paths as slots leaves i equal to the limit and gives the
                        // success toast; one more path gives the limit dialog instead, after the
                        // queue is restarted with what fit.
                        if (i > numberItemCanDownload1){
                            if (com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter != null){
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopDownloadFile(true);
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopAsyncTask(true);
                            }

                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter = new com.belrilor.dbviewer.presenter.DownloadItemPresenter(context,null);
                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.executeDownloading();
                            com.belrilor.dbviewer.sdk.utils.CommonUtils.showMessageDialog(context, context.getResources().getString(R.string.download_item_title_message_max_item_download),
                                    context.getResources().getString(R.string.download_item_message_max_item_download), null);
                        }else{
                            if (com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter != null){
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopDownloadFile(true);
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopAsyncTask(true);
                            }
                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter = new com.belrilor.dbviewer.presenter.DownloadItemPresenter(context,null);
                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.executeDownloading();
                            Toast.makeText(context, R.string.content_message_download_all_success, Toast.LENGTH_SHORT).show();
                        }
                    }else {
                       // Nothing has been inserted yet; the dialog handlers insert later and reuse
                       // this slot count, which was computed now.
                       showMessageDuplicateManyItemDownload(context, mDownloadItemDbAccess, bookName, publisher, contentList, numberItemCanDownload);
                    }

                }

            }else {
                com.belrilor.dbviewer.sdk.utils.CommonUtils.showMessageDialog(context, context.getResources().getString(R.string.download_item_title_message_max_item_download),
                        context.getResources().getString(R.string.download_item_message_max_item_download), null);
            }
    }

    /**
     * Asks whether to overwrite one file name that already has an entry. Only the confirm button
     * has a listener. On confirm the existing entry goes back to the queue state instead of a new
     * row being added, and its previously downloaded copy is deleted.
     */
    private void showMessageDuplicateOneItemDownload(final Context context,final DownloadItemDbAccess downloadItemDbAccess, String bookName, String publisher, final String filePath) {
        com.belrilor.dbviewer.sdk.utils.CommonUtils.showConfirmDialog(context,
                context.getResources().getString(R.string.download_item_title_duplicate_item_download),
                context.getResources().getString(R.string.download_item_message_duplicate_item_download),
                context.getResources().getString(R.string.bnt_duplicate_item_download_overwite), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Looked up again inside the handler, because the answer arrives after
                        // addContentList has returned.
                        DownloadItemEntity downloadFollowNameFile = downloadItemDbAccess.getDownloadFollowNameFile(new File(filePath).getName());
                        downloadItemDbAccess.updateDownloadItem(downloadFollowNameFile.getId(),DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE);

                        // The local copy sits in the app's external files dir under
                        // Constant.PATH_FOLDER_DOWNLOAD and the bare file name, the same layout
                        // the overwrite handler of the many-item dialog deletes from.
                        String pathDownloadItemDelete = context.getExternalFilesDir(null)+ Constant.PATH_FOLDER_DOWNLOAD + File.separator + new File(filePath).getName();
                        CommonUtils.deleteFile(pathDownloadItemDelete);

                        // Drops the requeued entry's id from the selection list kept statically on
                        // DownloadItemPresenter; the list may be null when nothing has set it.
                        if (DownloadItemPresenter.mSelectedState != null){
                            for (int i = 0; i < DownloadItemPresenter.mSelectedState.size(); i++) {
                                if (DownloadItemPresenter.mSelectedState.get(i) == downloadFollowNameFile.getId()){
                                    DownloadItemPresenter.mSelectedState.remove(i);
                                }
                            }
                        }

                        if (com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter != null){
                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopDownloadFile(true);
                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopAsyncTask(true);
                        }


                        // Restarting the shared download presenter lets the requeued entry be
                        // picked up by a fresh executeDownloading run.
                        com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter = new com.belrilor.dbviewer.presenter.DownloadItemPresenter(context,null);
                        com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.executeDownloading();
                        Toast.makeText(context, context.getResources().getString(R.string.content_message_download_success, new File(filePath).getName()), Toast.LENGTH_SHORT).show();

                    }
                }, context.getResources().getString(R.string.bnt_duplicate_item_download_cancel), null);
    }

    /**
     * Three-way dialog for a list with at least one existing file name: the first handler skips
     * duplicates and inserts only new names, the second requeues duplicates and inserts new names,
     * and the third choice gets no listener. Both handlers use the slot count from addContentList
     * and restart the shared download presenter afterwards.
     */
    private void showMessageDuplicateManyItemDownload(final Context context, final DownloadItemDbAccess downloadItemDbAccess, final String nameBook, final String publisher, final List<String> contentList, final int numberItemCanDownload) {

        // The context is cast to FragmentActivity for its fragment manager, so callers must pass
        // an activity of that type.
        CommonUtils.showConfirmDialog(context, ((FragmentActivity) context).getSupportFragmentManager(),
                context.getResources().getString(R.string.download_item_message_duplicate_many_item_download),
                context.getResources().getString(R.string.download_item_title_duplicate_item_download),
                context.getResources().getString(R.string.bnt_duplicate_item_download_skip),
                context.getResources().getString(R.string.bnt_duplicate_item_download_overwite),
                context.getResources().getString(R.string.bnt_duplicate_item_download_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A handler acts only when it is given a dialog, and closes that dialog
                        // before changing the queue.
                        if (dialog != null) {
                            dialog.cancel();


                            int i = 0;
                            for (String filePath : contentList) {
                                // Only new entries use up a slot; a skipped duplicate does not.
                                // With 2 slots and [duplicate, new1, new2], new1 and new2 are
                                // inserted.
                                DownloadItemEntity downloadFollowNameFile = mDownloadItemDbAccess.getDownloadFollowNameFile(new File(filePath).getName());
                                if (downloadFollowNameFile == null) {
                                    i++;
                                    if (i > numberItemCanDownload) {
                                        break;
                                    }
                                    DownloadItemEntity downloadItemEntity = new DownloadItemEntity(0, nameBook,
                                            publisher, DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE, CommonUtils.getDownloadItemType(filePath), mDownloadItemDbAccess.getIdMax(), filePath);
                                    downloadItemDbAccess.insertItem(downloadItemEntity);
                                    mDbDownloadCategoryAccess.insertDownloadCategory(downloadItemDbAccess.getIdMax(), -1);
                                }
                            }

                            // Here i counts only new names, so the limit dialog appears when more
                            // new names than free slots were offered; the success toast is still
                            // shown after it.
                            if (i > numberItemCanDownload) {
                                com.belrilor.dbviewer.sdk.utils.CommonUtils.showMessageDialog(context, context.getResources().getString(R.string.download_item_title_message_max_item_download),
                                        context.getResources().getString(R.string.download_item_message_max_item_download), null);
                            }


                            if (com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter != null) {
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopDownloadFile(true);
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopAsyncTask(true);
                            }

                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter = new com.belrilor.dbviewer.presenter.DownloadItemPresenter(context, null);
                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.executeDownloading();

                            Toast.makeText(context, R.string.content_message_download_all_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    // Overwrite handler: every path uses a slot whether new or existing, so with 2
                    // slots and [duplicate, new1, new2] the duplicate is requeued, new1 is
                    // inserted and new2 is dropped.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.cancel();


                            // Counted before the check, so the limit dialog below shows once i
                            // goes one past the free slots.
                            int i = 0;
                            for (String filePath : contentList) {
                                i++;
                                if (i > numberItemCanDownload) {
                                    break;
                                }
                                String fileName = new File(filePath).getName();
                                DownloadItemEntity downloadFollowNameFile = mDownloadItemDbAccess.getDownloadFollowNameFile(fileName);
                                // An existing entry loses its downloaded file and returns to the
                                // queue state under its old id instead of gaining a second row.
                                if (downloadFollowNameFile != null) {
                                    CommonUtils.deleteFile(context.getExternalFilesDir(null) + Constant.PATH_FOLDER_DOWNLOAD + File.separator + new File(filePath).getName());
                                    downloadItemDbAccess.updateDownloadItem(downloadFollowNameFile.getId(), DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE);

                                    if (DownloadItemPresenter.mSelectedState != null) {
                                        for (int ii = 0; ii < DownloadItemPresenter.mSelectedState.size(); ii++) {
                                            if (DownloadItemPresenter.mSelectedState.get(ii) == downloadFollowNameFile.getId()) {
                                                DownloadItemPresenter.mSelectedState.remove(ii);
                                            }
                                        }
                                    }
                                } else {
                                    // Names with no entry are inserted exactly as in
                                    // addContentList, including the category link.
                                    DownloadItemEntity downloadItemEntity = new DownloadItemEntity(0, nameBook,
                                            publisher, DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE, CommonUtils.getDownloadItemType(filePath), mDownloadItemDbAccess.getIdMax(), filePath);
                                    downloadItemDbAccess.insertItem(downloadItemEntity);
                                    mDbDownloadCategoryAccess.insertDownloadCategory(downloadItemDbAccess.getIdMax(), -1);
                                }
                            }

                            if (i > numberItemCanDownload) {
                                com.belrilor.dbviewer.sdk.utils.CommonUtils.showMessageDialog(context, context.getResources().getString(R.string.download_item_title_message_max_item_download),
                                        context.getResources().getString(R.string.download_item_message_max_item_download), null);
                            }


                            if (com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter != null) {
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopDownloadFile(true);
                                com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.setIsStopAsyncTask(true);
                            }

                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter = new com.belrilor.dbviewer.presenter.DownloadItemPresenter(context, null);
                            com.belrilor.dbviewer.ui.fragment.DownloadItemScreen.mDownloadItemPresenter.executeDownloading();

                            Toast.makeText(context, R.string.content_message_download_all_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, null);
    }

    /**
     * Downloads a book that is not stored yet, or updates a stored one. A missing book is fetched
     * from the url argument; a stored book is checked against its own stored URL path. Both
     * branches request the descriptor under Constant.BOOK_BASIC_PATH through a request built by
     * AuthenticatePresenter and end in listener onComplete or onError; request errors go straight
     * to onError.
     */
    @Override
    public void downloadOrUpdateBook(final String url, final String bookId, final UpdateListener listener) {
        // The book id decides the branch: no stored book means a first download.
        final BookEntity book = mBookPresenter.getBook(bookId);
        if (book == null) {
            String dlPath = CommonUtils.joinPaths(url, Constant.BOOK_BASIC_PATH);
            addToRequestQueue(AuthenticatePresenter.getInstance().createRequest(dlPath, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The status probe and the insert run on the thread pool; the result comes
                    // back as an Exception or null and is reported in onPostExecute.
                    new AsyncTask<String, Void, Exception>() {
                        @Override
                        protected Exception doInBackground(String... params) {
                            String response = params[0];
                            HttpURLConnection urlConnection = null;
                            try {
                                JSONObject object = new JSONObject(response);
                                // dl_filename names the book file under the same base url; a
                                // missing key throws and is returned as the error.
                                String filename = object.getString("dl_filename");
                                String dlPath = CommonUtils.joinPaths(url, filename);
                                URL url1 = new URL(dlPath);
                                urlConnection = (HttpURLConnection) url1.openConnection();
                                // The connection gets the setup AuthenticatePresenter applies for
                                // this base url before connecting; only its status code is read,
                                // not its body.
                                AuthenticatePresenter.getInstance().setupURLConnection(urlConnection, url);
                                urlConnection.connect();
                                int statusCode = urlConnection.getResponseCode();
                                // 404, 401 and 403 get their own errors. Any other non-200 status
                                // also stops the flow before the book is inserted.
                                if (statusCode != HttpURLConnection.HTTP_OK) {
                                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                        return new FileNotFoundException();
                                    } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                        NetworkResponse networkResponse = new NetworkResponse(statusCode, null, null, false);
                                        return new AuthFailureError(networkResponse);
                                    } else {
                                        return new IOException("HTTP " + statusCode);
                                    }
                                }

                                // Only after a 200 is the book stored, from the descriptor text,
                                // and queued with the service.
                                BookEntity book = mBookPresenter.insert(response, url);
                                ContentValues values = new ContentValues();
                                values.put("book_id", book.getBookId());
                                values.put("download_url", book.getDownloadUrl());
                                // ContentValues is Parcelable, so it can travel as the service
                                // command's data, carrying the book id and its download URL.
                                sendCommand(DownloadCommand.ADD_NEW_DOWNLOAD, values);
                            } catch (Exception e) {
                                return e;
                            } finally {
                                // Runs on both the success path and every error return.
                                if (urlConnection != null) {
                                    urlConnection.disconnect();
                                }
                            }
                            // null tells onPostExecute the flow succeeded.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Exception e) {
                            if (e == null) {
                                listener.onComplete();
                            } else {
                                listener.onError(e);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onError(error);
                }
            }));
        } else {
            // A stored book is checked against its own URL path, not against the url argument.
            String dlPath = CommonUtils.joinPaths(book.getUrlPath(), Constant.BOOK_BASIC_PATH);
            addToRequestQueue(AuthenticatePresenter.getInstance().createRequest(dlPath, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        boolean isUpdate = false;
                        JSONObject jsonObject = new JSONObject(response);
                        int downloadVer = jsonObject.getInt("dl_num");
                        String bookuuid = jsonObject.getString("uni_id");
                        String mecLibVersion = jsonObject.getString("ver_code");
                        // An update needs the server's dl_num to be strictly greater; an equal
                        // number leaves isUpdate false.
                        if (downloadVer > book.getDownloadNumber()) {
                            isUpdate = true;
                        }

                        // Books made for major version 7 or later cannot be updated here
                        if (mecLibVersion != null) {
                            String[] arr = mecLibVersion.split("\\.");
                            if (arr.length > 0) {
                                // Only the text before the first dot is parsed, so a ver_code of
                                // 4.1 gives 4; a non-numeric part throws and reaches onError
                                // through the catch below.
                                int major = Integer.parseInt(arr[0]);
                                if (major >= Constant.CODE_VERSION_MECLIB_2) {
                                    // The update is blocked. The listener gets onComplete below,
                                    // as for any case where no update is made.
                                    isUpdate = false;
                                    CommonUtils.showMessageDialog(mActivity, mActivity.getSupportFragmentManager(), mActivity.getResources().getString(R.string.msg_can_not_download_title), mActivity.getResources().getString(R.string.msg_alert_required_meclib_2), null);
                                }
                            }
                        }

                        if (isUpdate) {
                            // A different uni_id means the descriptor belongs to another book,
                            // reported as a MissingResourceException with empty strings.
                            if (book.getUniqueKey().equals(bookuuid)) {
                                boolean isPublic = true;
                                // Without a public array the book counts as downloadable; with
                                // one, its fifth element must be 1, and an array shorter than five
                                // throws into the catch.
                                if (jsonObject.has("public")) {
                                    JSONArray array = jsonObject.getJSONArray("public");
                                    int isPublicDownload = array.getInt(4);
                                    isPublic = isPublicDownload == 1;
                                }

                                if (isPublic) {
                                    // Stored fields are rewritten from the new descriptor before
                                    // status 3 is set and the download is queued.
                                    mBookPresenter.updateBook(response);
                                    mBookPresenter.updateBookStatus(book, 3);
                                    ContentValues values = new ContentValues();
                                    values.put("book_id", book.getBookId());
                                    values.put("download_url", book.getDownloadUrl());
                                    sendCommand(DownloadCommand.ADD_NEW_DOWNLOAD, values);
                                    // The in-memory update flag is cleared once the download is
                                    // queued, then the view for this book id refreshes.
                                    book.setUpdate(false);

                                    mDownloadReceiver.updateView(book.getBookId());
                                } else {
                                    CommonUtils.showMessageDialog(mActivity, mActivity.getSupportFragmentManager(),
                                            mActivity.getResources().getString(R.string.msg_can_not_download_title),
                                            mActivity.getResources().getString(R.string.msg_can_not_download, book.getUrlPath()), null);
                                }
                                // onComplete is reported both when the update was queued and when
                                // it was blocked because the book is not public.
                                listener.onComplete();
                            } else {
                                listener.onError(new MissingResourceException("", "", ""));
                            }
                        } else {
                            listener.onComplete();
                        }
                    } catch (Exception e) {
                        // JSON errors and parse failures from this handler are reported as
                        // onError.
                        listener.onError(e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onError(error);
                }
            }));
        }
    }

    /**
     * Starts a background check of authentication and available updates for a stored book; unknown
     * ids do nothing. Results go to listener.setUpdate as 2 for an authentication failure, 1 for a
     * newer matching version and 0 otherwise, with false as the second argument for the cached
     * value given first and true for the checked result.
     */
    @Override
    public void checkUpdate(String bookId, final CheckUpdateListener listener) {
        final BookEntity book = mBookPresenter.getBook(bookId);
        if (book != null) {

            // Only the latest check reports: the old task is cancelled, and its onPostExecute then
            // skips the listener through the isCancelled test.
            if (mCheckUpdateTask != null) {
                mCheckUpdateTask.cancel(true);
            }
            mCheckUpdateTask = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected void onPreExecute() {
                    // Before any network call the cached state is reported: a stored
                    // authentication failure gives its code, with 200 turned into -1, and result
                    // 2; otherwise a set update flag gives result 1.
                    if (book.isAuthenticate()) {
                        int authenticateCode = book.getAuthenticateCode();
                        if (authenticateCode == HttpURLConnection.HTTP_OK) {
                            authenticateCode = -1;
                        }
                        listener.setAuthenticateError(authenticateCode);
                        listener.setUpdate(2, false);
                    } else if (book.isUpdate()) {
                        listener.setUpdate(1, false);
                    }
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    int update = 0;

                    try {
                        // Authentication is checked first; a failure still lets the descriptor be
                        // fetched, but the result then stays 2.
                        int authenticateCode = AuthenticatePresenter.getInstance().checkAuthenticate(book.getUrlPath(), null);
                        if (authenticateCode != HttpURLConnection.HTTP_OK) {
                            listener.setAuthenticateError(authenticateCode);
                            update = 2;
                            book.setAuthenticateCode(authenticateCode);
                            // A failed check moves status 8 or 6 to 5; a passed check moves 5 back
                            // to 8 and refreshes the view only in that case.
                            if (book.getBookStatus() == 8
                                    || book.getBookStatus() == 6) {
                                mBookPresenter.updateBookStatus(book, 5);
                            }
                        } else {
                            book.setAuthenticateCode(HttpURLConnection.HTTP_OK);
                            if (book.getBookStatus() == 5) {
                                mBookPresenter.updateBookStatus(book, 8);
                                mDownloadReceiver.updateView(book.getBookId());
                            }
                        }

                        // Same descriptor and same dl_num, ver_code and uni_id rules as
                        // downloadOrUpdateBook, but a blocked ver_code shows no dialog here.
                        String infoUpdate = CommonUtils.joinPaths(book.getUrlPath(), Constant.BOOK_BASIC_PATH);
                        String data = CommonUtils.downloadTxtData(infoUpdate);
                        JSONObject jsonObject = new JSONObject(data);

                        int downloadVer = jsonObject.getInt("dl_num");
                        String bookuuid = jsonObject.getString("uni_id");
                        String mecLibVersion = jsonObject.getString("ver_code");

                        boolean isUpdate = false;
                        if (downloadVer > book.getDownloadNumber()) {
                            isUpdate = true;
                        }

                        if (mecLibVersion != null) {
                            String[] arr = mecLibVersion.split("\\.");
                            if (arr.length > 0) {
                                int major = Integer.parseInt(arr[0]);
                                if (major >= Constant.CODE_VERSION_MECLIB_2) {
                                    isUpdate = false;
                                }
                            }
                        }

                        // No newer version, a failed authentication or a different uni_id each
                        // clear the update flag and move status 6 to 8.
                        if (!isUpdate || update == 2 || !book.getUniqueKey().equals(bookuuid)) {
                            book.setUpdate(false);
                            if (book.getBookStatus() == 6) {
                                mBookPresenter.updateBookStatus(book, 8);
                                mDownloadReceiver.updateView(book.getBookId());
                            }
                        } else {
                            // A newer matching version sets the flag and moves status 8 to 6;
                            // other statuses keep their value.
                            update = 1;
                            book.setUpdate(true);
                            if (book.getBookStatus() == 8) {
                                mBookPresenter.updateBookStatus(book, 6);
                            }
                        }
                    } catch (Exception e) {
                        // Failures are only printed; the value reached so far is returned, so an
                        // authentication failure before the error still reports 2.
                        e.printStackTrace();
                    }
                    return update;
                }

                @Override
                protected void onPostExecute(Integer update) {
                    if (!isCancelled()) {
                        listener.setUpdate(update, true);
                    }
                }
            };
            mCheckUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Resets the stored authentication code to 200 and, when the status is 5, restores 6 if the
     * update flag is set or 8 otherwise, leaving the status checkUpdate sets after a failure.
     */
    @Override
    public void clearAuthenticateStatue(String bookId) {
        BookEntity book = mBookPresenter.getBook(bookId);
        if (book != null) {
            book.setAuthenticateCode(HttpURLConnection.HTTP_OK);
            if (book.getBookStatus() == 5) {
                if (book.isUpdate()) {
                    mBookPresenter.updateBookStatus(book, 6);
                } else {
                    mBookPresenter.updateBookStatus(book, 8);
                }
                mDownloadReceiver.updateView(book.getBookId());
            }
        }
    }

    /**
     * A stored book gives its saved download number; an unknown id falls back to the superclass.
     */
    @Override
    public int getDownloadVersion(String bookId) {
        BookEntity book = mBookPresenter.getBook(bookId);
        if (book == null) {
            return super.getDownloadVersion(bookId);
        } else {
            return book.getDownloadNumber();
        }
    }

    /**
     * A stored book gives its saved URL path; an unknown id falls back to the superclass.
     */
    @Override
    public String getOnlineUrl(String bookId) {
        BookEntity book = mBookPresenter.getBook(bookId);
        if (book == null) {
            return super.getOnlineUrl(bookId);
        } else {
            return book.getUrlPath();
        }
    }

    /**
     * Returns the last path segment either of bookId itself, when CommonUtils treats it as an
     * online book, or of the stored URL path of the book found by bookDir. For example, a path of
     * /lib/shelf/book42 gives book42.
     */
    @Override
    public String getCatalog(String bookId, String bookDir) {
        if (CommonUtils.isViewBookOnline(bookId)) {
            List<String> segments = Uri.parse(bookId).getPathSegments();
            return segments.get(segments.size() - 1);
        } else {
            BookEntity book = mBookPresenter.getBook(bookDir);
            if (book != null) {
                String path = book.getUrlPath();
                // A stored book with no URL path gives null instead of a segment.
                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                List<String> segments = Uri.parse(path).getPathSegments();
                return segments.get(segments.size() - 1);
            } else {
                return super.getCatalog(bookId, bookDir);
            }
        }
    }

    /**
     * The count comes from BookPresenter, not from the download-item table.
     */
    @Override
    public int getWaitingCount() {
        return mBookPresenter.getWaitingCount();
    }

    /**
     * The Volley ImageLoader is created on the first call and the same instance is returned after
     * that.
     */
    @Override
    public ImageLoader getImageLoader() {
        // Its return value is ignored; the loader is built on the inherited mRequestQueue field
        // right after.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue, getImageCache());
        }
        return mImageLoader;
    }

    /**
     * Creates the bitmap cache on the first call and returns the same instance on later calls.
     */
    public LruBitmapCache getImageCache() {
        if (mImageCache == null) {
            mImageCache = new LruBitmapCache();
        }
        return mImageCache;
    }

    /**
     * Starts DownloadService with one new Intent per command, carrying the command number and the
     * Parcelable data as its two extras; the application context is used, so the call does not
     * depend on the activity.
     */
    @Override
    public void sendCommand(int commandName, Parcelable params) {
        Intent service = new Intent(mContext, DownloadService.class);
        service.putExtra("DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE", commandName);
        service.putExtra("DOWNLOAD_SERVICE_PARAMS_DATA", params);
        mContext.startService(service);
    }
}
