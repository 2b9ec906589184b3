/*
 * Shows the user's downloaded books in a drag-reorderable grid and drives everything done to them
 * from this screen: adding a book from an external download URL, per-status taps, edit-mode
 * selection and deletion, a category breadcrumb, search, and a pull-to-refresh. MyBookshelfView is
 * both the presenter's view and the download receiver's listener; MyBookshelfListener takes every
 * UI event; MyBookshelfRefresh runs a local zip import and an online authentication/update check,
 * closing its dialog only when both have finished. The fragment and its inner classes share the
 * mode flags, mSelectedCategoryId, mColNum and mErrorList. onCreate must build the presenter,
 * adapter and Picasso before onCreateView binds views to them. onResume starts a refresh and
 * onPause cancels it.
 */
package com.belrilor.dbviewer.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.CategoryTable;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.presenter.BookPresenter;
import com.belrilor.dbviewer.presenter.MyBookshelfPresenter;
import com.belrilor.dbviewer.presenter.service.DownloadReceiver;
import com.belrilor.dbviewer.ui.adapter.MyBookshelfAdapter;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.ui.exception.NotEnoughFreeSpaceException;
import com.belrilor.dbviewer.ui.exception.RequiredUpdateApplicationException;
import com.belrilor.dbviewer.ui.view.IMyBookshelfView;
import com.belrilor.dbviewer.utils.BookCoverCalculator;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.askerov.dynamicgrid.DynamicGridUtils;
import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner classes are non-static and read and write this fragment's fields directly, so they
 * work only while the fragment instance they were created from is alive.
 */
public class MyBookshelfScreen extends BaseFragment {
    private static final String TAG = MyBookshelfScreen.class.getSimpleName();

    private MyBookshelfAdapter mAdapter;
    private BookCoverCalculator mCalculator;

    private DynamicGridView mBooksContainer;
    private MyBookshelfPresenter mPresenter;

    private MyBookshelfView mView;
    private MyBookshelfListener mListener;
    private LinkCategoryListener mLinkCategoryListener;
    private IconCategoryListener mICategoryListener;

    private SwipeRefreshLayout mRefreshLayout;
    private MyBookshelfRefresh mRefresh;

    /**
     * Column count for the grid. mCalculator recomputes it from the grid width in onLayoutChange,
     * and the adapter reads it through MyBookshelfView.getColumnCount; it stays 1 until the first
     * layout pass.
     */
    private int mColNum = 1;
    /**
     * The three item dimensions are read once in onCreate as pixels, with the fraction cut off by
     * the int cast.
     */
    private int mItemWidth = 0;
    private int mDetailItemWidth = 0;
    private int mItemMargin = 0;

    private SearchView mSearchView;

    private View mEditToolContainer;
    private Button mSelectAll;
    private Button mDelete;
    private Button mAddBookCategory;

    /**
     * Set by the Edit button. It is a field, so it survives onDestroyView/onCreateView; only empty
     * fragment arguments reset it in onCreateView.
     */
    private boolean mIsEditMode = false;
    /**
     * Toggled by the mode button and passed to mCalculator on each layout, so switching it changes
     * the column count on the next layout pass.
     */
    private boolean mIsDetailMode = false;

    private ImageButton mMenuList;
    private Button mEdit;
    private ImageButton mSearchBtn;

    private RelativeLayout mRelativeLayoutSearch;

    private TextView bntCancelSearch;
    private View mXButton;

    private LinearLayout mLLCategoryList;
    private TextView mTVCategoryTop;
    private ImageView mBtnGoCategory;

    /**
     * True until the first onResume finishes. That first resume is the only one that offers to
     * reopen the last book, and the only one that refreshes without a loading dialog.
     */
    private boolean mIsFirstCheck = true;

    /**
     * Last orientation seen. onConfigurationChanged compares against it, so drag mode is stopped
     * only on a real rotation.
     */
    private int mOrientation;

    private Picasso mPicasso;

    /**
     * Two-thread pool given to Picasso so image loading is bounded. onDestroy shuts it down along
     * with Picasso.
     */
    private ExecutorService mPicassoExecutor;

    /**
     * Corner radius of book covers in pixels, 3dp converted in onCreate and used by
     * MyBookshelfView.getMask.
     */
    private float cornerRadius;

    private ImageView mIVCategory;

    /**
     * Category filter for the grid. -1 selects the root: no breadcrumb is built, and the top label
     * and category icon both set -1. It is null only until the first onCreateView.
     */
    private Integer mSelectedCategoryId;

    /**
     * Inflated once and reused by later onCreateView calls, so the grid and search views keep
     * their state across back-stack navigation.
     */
    private View mRootView;

    /**
     * Unique keys of books whose not-enough-space message has already been shown. It stops that
     * message repeating, and it is cleared whenever the user retries a download.
     */
    private List<String> mErrorList = new ArrayList<>();

    /**
     * Stops the refresh's no-internet dialog from stacking. It is cleared when that dialog is
     * dismissed and when a refresh starts with the network up.
     */
    private boolean mIsNoInternetDialogShowing = false;

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back key here, so leaving this screen always goes through
        // the exit dialog.
        CommonUtils.showExitDialog(mActivity, getFragmentManager());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mView must exist before the presenter and the adapter, which both receive it. The
        // adapter also shares mCalculator with onLayoutChange.
        mView = new MyBookshelfView();
        mCalculator = new BookCoverCalculator(mActivity);
        mPresenter = new MyBookshelfPresenter(mView, mActivity.getBookPresenter());
        mListener = new MyBookshelfListener();
        mLinkCategoryListener = new LinkCategoryListener();
        mICategoryListener = new IconCategoryListener();
        mAdapter = new MyBookshelfAdapter(mActivity, mView, mCalculator);

        mRefresh = new MyBookshelfRefresh();

        Resources resource = mActivity.getResources();
        // getDimension returns a float in pixels for the current density, and the cast drops the
        // fraction: 120.75px becomes 120.
        mDetailItemWidth = (int) resource
                .getDimension(R.dimen.my_bookshelf_item_detail_width);
        mItemWidth = (int) resource
                .getDimension(R.dimen.my_bookshelf_item_width);
        mItemMargin = (int) resource
                .getDimension(R.dimen.my_bookshelf_item_margin);
        // Converts 3dp to pixels with the display density, for example 3.0 × 2.0 = 6.0px on a
        // density-2 screen.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3.0f, mActivity.getResources().getDisplayMetrics());

        // Picasso is built only when absent. onDestroy sets it back to null after shutting it
        // down.
        if (mPicasso == null) {
            // Cover downloads give up connecting after 5 seconds.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();

            // The OkHttp client is handed to the authentication presenter before Picasso is built
            // on it, so the images use the same client setup as the other server calls.
            AuthenticatePresenter.getInstance().setupURLConnection(client, null);
            mPicassoExecutor = Executors.newFixedThreadPool(2);
            // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory of
            // the decoded covers, which have no alpha channel.
            mPicasso = new Picasso.Builder(mActivity)
                    .downloader(new OkHttp3Downloader(client))
                    .defaultBitmapConfig(Bitmap.Config.RGB_565)
                    .executor(mPicassoExecutor)
                    .build();
        }
    }

    /**
     * Called on the UI thread from loadBook's onPostExecute with the info JSON already downloaded.
     * insert returning null is treated as "already downloaded or downloading" and only shows that
     * message.
     */
    private void parseBookResponse(String bookResponse, String downloadUrl) throws JSONException {
        BookEntity book = mActivity.getBookPresenter().insert(bookResponse, downloadUrl);
        if (book != null) {
            // Queues the new book with the download receiver by its new id and URL, then reloads
            // the grid so the book appears at once.
            mActivity.getDownloadReceiver().addNewDownload(book.getBookId(), book.getDownloadUrl());
            if (mView != null) {
                mView.notifyAllChanged();
            }
        } else {
            CommonUtils.showMessageDialog(
                    mActivity,
                    getFragmentManager(),
                    this.getResources().getString(R.string.msg_downloaded_or_downloading_title),
                    this.getResources().getString(R.string.library_screen_downloaded_or_downloading),
                    null
            );
        }
    }

    /** Loads the books again, so books added while the viewer was on top are shown. */
    public void reloadBooks() {
        // Does nothing while the fragment is not visible, because notifyAllChanged returns early
        // in that case.
        mView.notifyAllChanged();
    }

    /**
     * Adds a book from an external download URL. A background task authenticates, fetches the
     * book's info JSON, rejects books that need a newer app, and checks the file fits in free
     * space. onPostExecute then shows an error, asks for a login and retries, or inserts and
     * queues the book.
     */
    public void loadBook(final String downloadUrl, final String cookie) {
        // Refuses new downloads once the waiting count reaches Constant.MAX_NUMBER_ITEM_DOWNLOAD.
        // For example, with a maximum of 5 and 5 books waiting, only the limit message is shown.
        if (mActivity.getBookPresenter().getWaitingCount() < Constant.MAX_NUMBER_ITEM_DOWNLOAD) {
            new AsyncTask<Void, Void, Exception>() {
                // Info JSON text written by doInBackground and read by onPostExecute. It is reset
                // to null on any failure, so onPostExecute parses only a fully checked response.
                private String mBookResponse;

                @Override
                protected Exception doInBackground(Void... params) {
                    try {
                        int resultCode = 0;
                        // A non-empty cookie selects the hashed-password check; otherwise the
                        // plain authentication check runs for the URL.
                        if (cookie != null && !cookie.isEmpty()) {
                            resultCode = ((AuthenticatePresenter) AuthenticatePresenter.getInstance()).checkHashedPassword(downloadUrl);
                        } else {
                            resultCode = ((AuthenticatePresenter) AuthenticatePresenter.getInstance()).checkAuthenticate(downloadUrl, null);
                        }
                        // Any HTTP result other than 200 becomes an AuthFailureError carrying that
                        // code, which onPostExecute turns into a login prompt instead of an error
                        // dialog.
                        if (resultCode != 200) {
                            return new AuthFailureError(new NetworkResponse(resultCode, null, null, false));
                        }

                        // The book's info file sits at Constant.BOOK_BASIC_PATH under the download
                        // URL.
                        String infoPathTemp = CommonUtils.joinPaths(downloadUrl, Constant.BOOK_BASIC_PATH);
                        try {
                            mBookResponse = CommonUtils.downloadTxtData(infoPathTemp);
                        } catch (FileNotFoundException e) {
                            throw new NotEnoughFreeSpaceException(downloadUrl);
                        }

                        JSONObject jsonObject = new JSONObject(mBookResponse);
                        // All three keys are required. getString throws JSONException when one is
                        // missing, and the outer catch returns that as the task's error.
                        String fileName = jsonObject.getString("dl_filename");
                        String uniqueKey = jsonObject.getString("uni_id");
                        String versionCode = jsonObject.getString("ver_code");

                        if (versionCode != null) {
                            // Only the major number is compared: "2.1.0" splits into
                            // ["2","1","0"], and 2 is checked against
                            // Constant.CODE_VERSION_MECLIB_2. A non-numeric major part throws
                            // NumberFormatException, which the outer catch also returns.
                            String[] tmp_version_code = versionCode.split("\\.");
                            if (tmp_version_code.length > 0 && Integer.parseInt(tmp_version_code[0]) >= Constant.CODE_VERSION_MECLIB_2) {
                                throw new RequiredUpdateApplicationException();
                            }
                        }

                        // A book whose unique key is already stored skips the size check and
                        // reaches onPostExecute with its response, where parseBookResponse decides
                        // what to do.
                        if (mActivity.getBookPresenter().getBook(uniqueKey) == null) {
                            String mFilePath = CommonUtils.joinPaths(downloadUrl, fileName);
                            URL url = new URL(mFilePath);

                            // This connection is opened only to read the file length and status
                            // code, and the finally block disconnects it before either is used.
                            URLConnection connection = url.openConnection();
                            connection.connect();
                            int fileLength;
                            int code;

                            try {
                                // getContentLength returns -1 when the server sends no length, and
                                // -1 passes the free-space comparison below.
                                fileLength = connection.getContentLength();
                                code = ((HttpURLConnection) connection).getResponseCode();
                            } finally {
                                ((HttpURLConnection) connection).disconnect();
                            }
                            // A 404 for the book file is also reported as
                            // NotEnoughFreeSpaceException.
                            if (code == 404) {
                                throw new NotEnoughFreeSpaceException(downloadUrl);
                            } else {
                                if (fileLength > CommonUtils.getFreeSpace()) {
                                    throw new NotEnoughFreeSpaceException(downloadUrl);
                                }
                            }
                        }
                        return null;

                    } catch (Exception e) {
                        mBookResponse = null;
                        return e;
                    }
                }

                @Override
                protected void onPostExecute(Exception result) {
                    if (result != null) {
                        if (!(result instanceof AuthFailureError)) {
                            Log.e("BookshelfDebug", "Load Book: ", result);
                            CommonUtils.showErrorDialog(mActivity, result, null);
                        } else {
                            AuthenticatePresenter authenticatePresenter = (AuthenticatePresenter) AuthenticatePresenter.getInstance();
                            // After a login, a result code of 0 calls loadBook again with the same
                            // URL and cookie, which reruns the whole check. Other codes just end
                            // the attempt.
                            authenticatePresenter.showLogin(mActivity, downloadUrl,
                                    new com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter.LoginListener() {
                                @Override
                                public void onResponse(int resultCode) {
                                    if (resultCode == 0) {
                                        loadBook(downloadUrl, cookie);
                                    }
                                }

                            }, (AuthFailureError) result);
                        }
                    } else {
                        // Only a successful run with a response goes on to insert and queue the
                        // book. JSON errors at this stage are only printed.
                        if (mBookResponse != null) {
                            try {
                                parseBookResponse(mBookResponse, downloadUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonUtils.showMessageDialog(
                    mActivity,
                    mActivity.getSupportFragmentManager(),
                    this.getResources().getString(R.string.download_item_title_message_max_item_download),
                    this.getResources().getString(R.string.download_item_message_max_item_download),
                    null
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup mainContainer, Bundle savedInstanceState) {
        // Empty arguments mean a plain open of the screen: edit mode is left, and both the current
        // and the saved selection are cleared.
        Bundle params = getArguments();
        if (params.isEmpty()) {
            mIsEditMode = false;
            mPresenter.clearSelected();
            mPresenter.clearSelectedState();
        }

        // A download URL and optional cookie passed in from outside start loadBook below.
        String downloadUrl = params.getString(Constant.DOWNLOAD_URL_FROM_EXTERNAL_PARAMS, null);
        String cookie = params.getString(Constant.DOWNLOAD_COOKIE_FROM_EXTERNAL_PARAMS, null);

        // The executeMigration argument runs detaMigration before the screen is built.
        boolean migrated = params.getBoolean("executeMigration", false);
        if (migrated) {
            detaMigration();
        }

        if (downloadUrl != null) {
            // The external URL and cookie are removed from the bundle before loading, so the same
            // arguments do not start the download again when the view is recreated.
            params.remove(Constant.DOWNLOAD_URL_FROM_EXTERNAL_PARAMS);
            params.remove(Constant.DOWNLOAD_COOKIE_FROM_EXTERNAL_PARAMS);
            loadBook(downloadUrl, cookie);
        }

        // Set when coming back from SelectCategoryScreen after assigning books to a category, and
        // cleared again in the bundle below so it applies only once.
        boolean fromSelectCategoryScreen = params.getBoolean("SELECT_CATEGORY_EDIT_MODE", false);

        String rootName = getResources().getString(R.string.select_category_screen_root_name);

        if (!fromSelectCategoryScreen) {

            // SELECTED_CATEGORY defaults to -1, the root.
            int categoryId = params.getInt("SELECTED_CATEGORY", -1);
            String path = params.getString("SELECTED_PATH", getResources().getString(R.string.select_category_screen_root_name));

            if (mSelectedCategoryId == null || categoryId != mSelectedCategoryId) {
                mSelectedCategoryId = categoryId;
            }

            // A category id that no longer exists falls back to -1, so a deleted category shows
            // the root.
            CategoryEntity category = mPresenter.getCategory(mSelectedCategoryId);
            if (category == null) {
                mSelectedCategoryId = -1;
            }


        } else {
            params.putBoolean("SELECT_CATEGORY_EDIT_MODE", false);
            SharedPreferences prefs = mActivity.getSharedPreferences(
                    "filter_category", 0);
            String categoryId = prefs.getString("category_name", "");
            // After assigning books to categories, both the current and the saved selection are
            // dropped.
            mPresenter.clearSelected();
            mPresenter.clearSelectedState();
        }

        // Loads the visible books for the chosen category before the adapter is attached.
        mPresenter.reloadAllBooks(mSelectedCategoryId);

        // The layout is inflated once and the same root view is returned on later calls.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_my_bookshelf_screen, mainContainer, false);

            CommonUtils.setupViewInitial(mRootView, mActivity);
        }

        // Change the header
        View headerView = mActivity.setHeader(R.layout.header_main_screen);
        mActivity.setTitle(R.string.my_bookshelf_screen_header_title);

        // Views are looked up again on every call because the header is replaced by setHeader each
        // time.
        findViews(mRootView, headerView);

        setListeners();

        // The adapter is attached again here because onDestroyView detached it.
        mBooksContainer.setAdapter(mAdapter);
        // Must run after findViews, since it writes to the Edit button and the edit-tool views
        // found there.
        restoreState();

        // Set download event
        mActivity.getDownloadReceiver().setDownloadListener(mView);
        // While the presenter is still searching, a background task polls getSearchStatus until it
        // returns true, then updates the edit buttons on the UI thread.
        if (mPresenter.getSearchingFlag()) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                boolean looper = false;

                @Override
                protected Void doInBackground(Void... params) {
                    while (true) {
                        if (looper) break;
                        looper = mPresenter.getSearchStatus();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    setTextSelectAll();
                }
            };

            // execute() uses AsyncTask's serial executor, unlike the other tasks in this class.
            task.execute();
        }
        // Brings the Select/Deselect label and the edit buttons in line with the current selection
        // right away. The task above repeats this once the search finishes.
        setTextSelectAll();

        mOrientation = getResources().getConfiguration().orientation;

        return mRootView;
    }

    /**
     * Reapplies edit mode to freshly bound views. In edit mode the selection saved by
     * onDestroyView is reloaded; otherwise the edit tools are hidden.
     */
    private void restoreState() {
        if (mIsEditMode) {
            mEdit.setText(R.string.my_bookshelf_screen_header_finish);
            mActivity.setViewState(mSearchBtn, true);
            mPresenter.loadSelectedState();
        } else {
            mEdit.setText(R.string.my_bookshelf_screen_header_edit);
            mEditToolContainer.setVisibility(View.GONE);
        }
        // With the search bar open, the Edit button state is set the same way as when the search
        // bar is opened.
        if (mRelativeLayoutSearch.getVisibility() == View.VISIBLE) {
            mActivity.setViewState(mEdit, true);
        }
    }

    /**
     * Shows failures recorded by the download receiver one at a time. The first entry is removed
     * and a two-button dialog is shown for its status, and each button calls this method again for
     * the next entry. Entries with other statuses are dropped without a dialog and end the chain
     * for that call.
     */
    private void checkErrorFiles() {
        List<BookEntity> errorList = mActivity.getDownloadReceiver().getErrorList();
        if (errorList.size() > 0) {
            final BookEntity bookEntity = errorList.get(0);
            // Removed before the dialog is shown, so the recursive call from a button moves on to
            // the next entry instead of showing this one again.
            errorList.remove(bookEntity);

            switch (bookEntity.getBookStatus()) {
                // A downloaded book that failed to unpack: the first button deletes it, the second
                // queues the download again.
                case BookEntity.BOOK_STATUS_DOWNLOADED:
                    CommonUtils.showConfirmDialog(mActivity, getFragmentManager(), getResources().getString(R.string.msg_decompressing_failed_by_online_book, bookEntity.getBookTitle()),
                            getResources().getString(R.string.msg_decompressing_failed_delete_button),
                            getResources().getString(R.string.msg_decompressing_failed_re_download_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The record is deleted and the book removed from the
                                        // download queue before its files go, so the receiver does
                                        // not keep working on a book whose folder is gone.
                                        mActivity.getBookPresenter().delete(bookEntity);
                                        mActivity.getDownloadReceiver().removeDownload(bookEntity.getBookId());
                                        File file = new File(bookEntity.getFolderPath());
                                        // Folders are removed with their contents, as in
                                        // showDeleteAnimation.
                                        if (file.isDirectory()) {
                                            // deleteDirectory removes the folder and its contents;
                                            // File.delete would remove a directory only if it were
                                            // empty.
                                            FileUtils.deleteDirectory(file);
                                        } else {
                                            file.delete();
                                        }

                                        mView.notifyAllChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    checkErrorFiles();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Re-download: the book is queued again and marked
                                    // DOWNLOAD_QUEUE, and its grid cell is redrawn. findItemById
                                    // gives null when the cell is off screen.
                                    mActivity.getDownloadReceiver().addNewDownload(bookEntity.getBookId(),
                                            bookEntity.getDownloadUrl());
                                    mPresenter.updateStatus(bookEntity, BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE);

                                    mAdapter.updateItem(findItemById(bookEntity.getBookId()), null, -1);
                                    checkErrorFiles();
                                }
                            }, getResources().getString(R.string.msg_decompressing_failed_title));
                    break;
                case BookEntity.BOOK_STATUS_UNCOMPRESSING:
                    // A local book that failed while unpacking: the first button deletes it, the
                    // second puts it back to BOOK_STATUS_COMPRESS, which onClickCompressItem
                    // offers to unpack again.
                    CommonUtils.showConfirmDialog(mActivity, getFragmentManager(), getResources().getString(R.string.msg_decompressing_failed_by_local_book, bookEntity.getBookTitle()),
                            getResources().getString(R.string.msg_decompressing_failed_delete_button),
                            getResources().getString(R.string.msg_decompressing_failed_destroy_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        mActivity.getBookPresenter().delete(bookEntity);
                                        File file = new File(bookEntity.getFolderPath());
                                        // Here File.delete removes the folder only if it is empty.
                                        file.delete();

                                        mView.notifyAllChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    checkErrorFiles();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPresenter.updateStatus(bookEntity, BookEntity.BOOK_STATUS_COMPRESS);

                                    mAdapter.updateItem(findItemById(bookEntity.getBookId()), null, -1);
                                    checkErrorFiles();
                                }
                            }, getResources().getString(R.string.msg_decompressing_failed_title));
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pending unpack or download failures are offered to the user before the refresh starts.
        checkErrorFiles();

        boolean needsShowPrevBook = false;

        // Only the first resume looks for a saved "book" entry in the shared_data preferences.
        if (mIsFirstCheck) {
            SharedPreferences pref = mActivity.getSharedPreferences("shared_data", 0);
            String bookPath = pref.getString("book", null);
            if (bookPath != null) {
                needsShowPrevBook = true;
            }

        }

        // The first resume passes false and refreshes without the loading dialog; later resumes
        // pass true and show it.
        mRefresh.start(!mIsFirstCheck);

        if (needsShowPrevBook) {
            // The saved path, page, status and URL path are read together, with page 0 and status
            // -1 when absent.
            final SharedPreferences pref = mActivity.getSharedPreferences("shared_data", 0);
            final String bookPath = pref.getString("book", null);
            final int bookPage = pref.getInt("page", 0);
            final int bookStatus = pref.getInt("book_status", -1);
            final String urlPath = pref.getString("book_url", null);
            Log.d("ReaderDebug", "saved bookPage: " + bookPage);
            CommonUtils.showConfirmDialog(
                    mActivity,
                    getFragmentManager(),
                    this.getResources().getString(R.string.msg_my_bookshelf_reopen_last_book),
                    this.getResources().getString(R.string.msg_no),
                    this.getResources().getString(R.string.msg_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "No" removes the saved book entry, so the prompt does not come back.
                            // commit() writes it synchronously.
                            pref.edit().remove("book").commit();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Yes" reopens the saved book at its saved page, passing along the
                            // current search query.
                            mActivity.startViewBook(bookPath, bookPage, mSearchView.getQuery().toString(), bookStatus, urlPath);
                        }
                    }, null);
        }

        mIsFirstCheck = false;
    }

    @Override
    public void onPause() {
        // Cancels any running refresh tasks and removes the refresh dialog; the view argument is
        // not read.
        mRefresh.onClick(null);

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mIsEditMode) {
            // The edit-mode selection is saved here and reloaded by restoreState when the view is
            // created again.
            mPresenter.saveSelectedState();
        }

        // Detaching the adapter releases the grid's hold on it while the kept root view waits for
        // the next onCreateView.
        mBooksContainer.setAdapter(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mPicasso != null) {
            // Picasso and its executor are shut down together. mPicasso is set back to null so a
            // later onCreate could build a new one.
            mPicasso.shutdown();
            mPicasso = null;
        }
        if (mPicassoExecutor != null) {
            mPicassoExecutor.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Views of the screen come from mainView and the Edit, mode and search buttons come from
     * headerView. The breadcrumb is built here before layout, and onConfigurationChanged rebuilds
     * it after a layout pass.
     */
    private void findViews(View mainView, View headerView) {
        mBooksContainer = (DynamicGridView) mainView.findViewById(R.id.lst_book_grid);
        mLLCategoryList = (LinearLayout) mainView.findViewById(R.id.tv_text_category_list);
        mTVCategoryTop = (TextView) mainView.findViewById(R.id.tv_text_category_list_top);

        // The top label's tag -1 makes LinkCategoryListener select the root when it is tapped.
        mTVCategoryTop.setTag(-1);

        createLinkCategory();

        mBtnGoCategory = (ImageView) mainView.findViewById(R.id.iv_drop_down);

        mEdit = (Button) headerView.findViewById(R.id.button_edit);
        mMenuList = (ImageButton) headerView.findViewById(R.id.button_my_bookshelf_mode);
        mSearchBtn = (ImageButton) headerView.findViewById(R.id.button_search);

        mSearchView = (SearchView) mainView.findViewById(R.id.sv_search);
        // search_close_btn and search_plate are inner views of the SearchView. The plate is
        // restyled only when found.
        mXButton = mSearchView.findViewById(R.id.search_close_btn);
        View searchPlate = mSearchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.bg_search);
        }

        mRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.srl_books_grid_container);
        // The pull-down spinner is hidden immediately in onRefresh, so this color shows only
        // briefly.
        mRefreshLayout.setColorSchemeResources(R.color.my_bookshelf_swipe_refresh_scheme_color);

        mEditToolContainer = mainView.findViewById(R.id.container_edit_tools);
        mAddBookCategory = (Button) mEditToolContainer.findViewById(R.id.btn_add_book_category);

        mSelectAll = (Button) mEditToolContainer.findViewById(R.id.btn_select);
        mDelete = (Button) mEditToolContainer.findViewById(R.id.btn_delete);

        mRelativeLayoutSearch = (RelativeLayout) mainView.findViewById(R.id.relative_layout_search);

        bntCancelSearch = (TextView) mainView.findViewById(R.id.bnt_cancel_search);

        mIVCategory = (ImageView) mainView.findViewById(R.id.iv_category);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The breadcrumb is rebuilt after the next layout pass, once mLLCategoryList has its new
        // width. The listener removes itself only on API 16 and above.
        mLLCategoryList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                createLinkCategory();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mLLCategoryList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }

        });

        // On a real rotation an unfinished drag is stopped and swipe refresh, which a long press
        // turns off, is turned back on.
        if (newConfig.orientation != mOrientation) {
            if (mBooksContainer.isEditMode()) {
                mBooksContainer.stopEditMode();
            }
            if (!mRefreshLayout.isEnabled()) {
                mRefreshLayout.setEnabled(true);
            }

            mOrientation = newConfig.orientation;
        }
    }

    /**
     * Builds the breadcrumb from the selected category up through its parents. Each step adds a
     * label and a separator until the next one would overflow the row, and then ends with a
     * shortened label or a "..." view. The list is built leaf-first and added in reverse. With no
     * categories, or with the root selected, the row is left empty.
     */
    private void createLinkCategory() {
        mLLCategoryList.removeAllViews();

        List<CategoryEntity> categories = mPresenter.getListCategory();

        if (categories.size() > 0) {
            // Unboxes mSelectedCategoryId, so it must be non-null here. onCreateView sets it
            // before findViews calls this method.
            int currentCategoryId = mSelectedCategoryId;
            // getWidth is the laid-out width and is 0 before the first layout pass.
            int maxWidth = mLLCategoryList.getWidth();

            if (currentCategoryId != -1) {
                List<View> list = new ArrayList<View>();
                TextView textViewThreeDost = createThreeDost();
                TextView textViewGreatSigns = createTextViewGreatSigns();
                // w is the width reserved for a trailing "..." plus its separator, and the running
                // total starts from it.
                int w1 = getWidthText(textViewThreeDost);
                int w2 = getWidthText(textViewGreatSigns);
                int w = w1 + w2;
                int width = w;
                while (true) {
                    CategoryEntity category = mPresenter.getCategory(currentCategoryId);

                    if (category != null) {
                        CategoryEntity parent = mPresenter.getCategory(category.getCategoryParent());

                        TextView tempGreatSigns = createTextViewGreatSigns();
                        TextView textView = createTextViewCategoryItem(category);

                        // A top-level category with no children is added without any width check,
                        // and the walk ends.
                        if (parent == null && mPresenter.getCategoryChild(category.getCategoryId()).size() == 0) {
                            list.add(textView);
                            list.add(tempGreatSigns);
                            break;
                        }

                        int c = getWidthText(textView);
                        int d = getWidthText(tempGreatSigns);

                        // Width with this label and its separator added. For example, with
                        // maxWidth 600 and width 100, a 300px label and a 20px separator give 420,
                        // which fits, so both are added and the walk moves to the parent.
                        int tempWidth = width + c + d;


                        if (maxWidth < tempWidth) {
                            // temp is the room left in the row. With a parent still to show, the
                            // label is squeezed to temp - w when that is over 40px; the "..." then
                            // points to the parent. Otherwise only the "..." is added, pointing to
                            // this category.
                            int temp = maxWidth - width;

                            if (parent != null) {
                                // Example: maxWidth 600, width 450, w 60 gives temp 150 and
                                // tempThreeDots 90. Since 90 > 40, the label is squeezed to 90px
                                // and "..." follows it.
                                int tempThreeDots = temp - w;

                                if (tempThreeDots > 40) {
                                    textView.setWidth(tempThreeDots);

                                    list.add(textView);
                                    list.add(tempGreatSigns);
                                    textViewThreeDost.setTag(parent.getCategoryId());
                                } else {
                                    textViewThreeDost.setTag(category.getCategoryId());
                                }

                                list.add(textViewThreeDost);
                                list.add(textViewGreatSigns);
                            } else {
                                // For a top-level category no "..." is needed, so the label takes
                                // the room left minus the width of the "..." view. When the room
                                // is too small, a "..." pointing to this category replaces it.
                                int tmpThreeDots = temp - w;

                                if (tmpThreeDots > 40) {
                                    int z = getWidthText(textViewThreeDost);

                                    textView.setWidth(temp - z);

                                    list.add(textView);
                                    list.add(tempGreatSigns);
                                } else {
                                    textViewThreeDost.setTag(category.getCategoryId());
                                    list.add(textViewThreeDost);
                                    list.add(textViewGreatSigns);
                                }
                            }
                            break;
                        } else {
                            // The pair fits, so the running width grows and the walk continues up
                            // to the parent, ending at a category with no parent.
                            width = tempWidth;

                            list.add(textView);
                            list.add(tempGreatSigns);

                            if (parent != null) {
                                currentCategoryId = parent.getCategoryId();
                            } else {
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                }

                // The list holds label, separator, parent label, separator, and so on. Adding it
                // in reverse puts the outermost category first, with each label after its
                // separator.
                for (int j = list.size() - 1; j >= 0; j--) {
                    View v = list.get(j);
                    mLLCategoryList.addView(v);
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    private int getWidthText(TextView textView) {
        // measure(0, 0) passes UNSPECIFIED specs, so the result is the text's natural width, not
        // constrained by any parent.
        textView.measure(0, 0);
        return textView.getMeasuredWidth();
    }

    private TextView createTextViewGreatSigns() {
        TextView textView = new TextView(mActivity);

        LinearLayout.LayoutParams llParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(llParm);
        // The separator has no touch listener or tag, so tapping it does nothing.
        textView.setText("  〉");
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        return textView;
    }

    private TextView createTextViewCategoryItem(CategoryEntity category) {
        TextView textView = new TextView(mActivity);

        LinearLayout.LayoutParams llParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(llParm);
        textView.setSingleLine(true);
        // Ellipsizing at the start keeps the end of a long name visible when createLinkCategory
        // sets a fixed width.
        textView.setEllipsize(TextUtils.TruncateAt.START);
        textView.setText(category.getCategoryName());
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // The tag holds the category id, which LinkCategoryListener reads as the new filter.
        textView.setTag(category.getCategoryId());
        textView.setOnTouchListener(mLinkCategoryListener);

        return textView;
    }


    /**
     * The "..." view gets its target category as its tag in createLinkCategory before it is added
     * to the row.
     */
    private TextView createThreeDost() {
        TextView textView = new TextView(mActivity);

        LinearLayout.LayoutParams llParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(llParm);
        textView.setText(this.getString(R.string.category_list_screen_bnt_three_dots));
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setOnTouchListener(mLinkCategoryListener);

        return textView;
    }

    private void setListeners() {
        // Listen the control buttons
        mBtnGoCategory.setOnClickListener(mListener);
        mMenuList.setOnClickListener(mListener);
        mMenuList.setVisibility(View.VISIBLE);
        mMenuList.setEnabled(true);
        mMenuList.setAlpha(Constant.ENABLE_ALPHA);
        mEdit.setOnClickListener(mListener);
        mEdit.setEnabled(true);
        mEdit.setAlpha(Constant.ENABLE_ALPHA);
        mEdit.setVisibility(View.VISIBLE);
        mSearchBtn.setOnClickListener(mListener);
        mSearchBtn.setEnabled(true);
        mSearchBtn.setAlpha(Constant.ENABLE_ALPHA);
        mSearchBtn.setVisibility(View.VISIBLE);

        // Listen the search view
        mSearchView.setOnQueryTextListener(mListener);

        // Book grid view
        mBooksContainer.setOnItemClickListener(mListener);
        mBooksContainer.addOnLayoutChangeListener(mListener);
        mBooksContainer.setOnItemLongClickListener(mListener);

        // Listen to the swipe refresh view
        ((View) mRefreshLayout.getParent()).setOnTouchListener(mListener);
        mRefreshLayout.setOnRefreshListener(mListener);

        // Control the edit mode buttons
        mSelectAll.setOnClickListener(mListener);
        mDelete.setOnClickListener(mListener);

        mXButton.setOnClickListener(mListener);

        // Add book to category
        mAddBookCategory.setOnClickListener(mListener);

        //Listen touch relativelayout search
        mRelativeLayoutSearch.setOnClickListener(mListener);

        //Listen touch cancel search
        bntCancelSearch.setOnClickListener(mListener);

        //Listen touch category list
        mTVCategoryTop.setOnTouchListener(mLinkCategoryListener);

        //Listen touch icon category
        mIVCategory.setOnTouchListener(mICategoryListener);
    }

    /**
     * Outside edit mode this opens the category browser for the current category. In edit mode it
     * opens category assignment with the selected category and book ids, and only when at least
     * one category id is selected; otherwise nothing happens.
     */
    private void goToCategoryScreen(boolean isEditMode, int Id) {
        if (!isEditMode) {
            Bundle bundle = new Bundle();
            bundle.putInt("CATEGORY_TYPE_PARAM_NAME", CategoryTable.CATEGORY_TYPE_BOOK);

            bundle.putInt("SELECTED_CATEGORY", mSelectedCategoryId);

            pushScreen(SelectCategoryScreen.class, bundle);
        } else {
            ArrayList<Integer> arrayListSelectedCategoryTemp = mPresenter.getSelectedCategoryList();
            ArrayList<Integer> arrayListSelectedBookTemp = mPresenter.getSelectedBookList();

            if (arrayListSelectedCategoryTemp.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("CATEGORY_TYPE_PARAM_NAME", CategoryTable.CATEGORY_TYPE_BOOK);
                bundle.putBoolean("SELECT_CATEGORY_EDIT_MODE", true);
                bundle.putInt("SELECTED_CATEGORY", mSelectedCategoryId);
                bundle.putIntegerArrayList("SELECTED_CATEGORY_LIST", arrayListSelectedCategoryTemp);
                bundle.putIntegerArrayList("SELECTED_BOOKS", arrayListSelectedBookTemp);

                pushScreen(SelectCategoryScreen.class, bundle);
            }
        }
    }

    private void deleteSelectedItems() {
        // Zero selected shows a notice, one names the book in the question, more uses a generic
        // question. Only "Yes" starts the deletion.
        int count = mPresenter.countBookSelectedToDelete();
        if (count == 0) {
            CommonUtils.showMessageDialog(
                    mActivity,
                    getFragmentManager(),
                    getResources().getString(R.string.msg_my_bookshelf_not_exist_any_selected_item_title),
                    getResources()
                            .getString(R.string.msg_my_bookshelf_not_exist_any_selected_item),
                    null);
        } else if (count == 1) {
            CommonUtils
                    .showConfirmDialog(
                            mActivity,
                            getFragmentManager(),
                            getResources()
                                    .getString(
                                            R.string.msg_my_bookshelf_delete_a_book,
                                            mPresenter.getFirstSelected().getBookTitle()),
                            getResources()
                                    .getString(R.string.msg_no),
                            getResources()
                                    .getString(R.string.msg_yes), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showDeleteAnimation();
                                }
                            }, getResources().getString(R.string.msg_delete));
        } else {
            CommonUtils.showConfirmDialog(mActivity, getFragmentManager(),
                    getResources().getString(R.string.msg_my_bookshelf_delete_some_books),
                    getResources()
                            .getString(R.string.msg_no), getResources()
                            .getString(R.string.msg_yes), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            showDeleteAnimation();
                        }
                    }, getResources().getString(R.string.msg_delete));
        }
    }

    /**
     * Shows a progress dialog, then deletes every selected visible book on a background thread:
     * database record, download entry, selection and files. The list is then reloaded and the edit
     * buttons are reset. The dialog is dismissed whether the task finishes or is cancelled.
     */
    private void showDeleteAnimation() {
        AsyncTask<Void, Void, Void> deleteBooksAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The deletion starts one second after the progress dialog appears.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // Positions from getBooksVisible are checked with isSelected, so the selection is
                // indexed by position in the visible list.
                List<BookEntity> listTemp = mPresenter.getBooksVisible();
                for (int i = 0; i < listTemp.size(); i++) {
                    if (mPresenter.isSelected(i)) {
                        try {
                            BookEntity book = listTemp.get(i);

                            mActivity.getBookPresenter().delete(book);
                            mActivity.getDownloadReceiver().removeDownload(book.getBookId());
                            mPresenter.removeSelected(book.getBookId());
                            File file = new File(book.getFolderPath());
                            if (file.isDirectory()) {
                                FileUtils.deleteDirectory(file);
                            } else {
                                file.delete();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Cancellation is checked after each deleted book, so a book that has
                        // started deleting is finished first.
                        if (this.isCancelled()) {
                            return null;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Reloads with null, not mSelectedCategoryId, then disables Add/Delete, resets the
                // label to Select and resumes downloads with pauseDownloading(false).
                mPresenter.reloadAllBooks(null);
                mAdapter.notifyDataSetChanged();
                mAddBookCategory.setEnabled(false);
                mAddBookCategory.setAlpha(Constant.DISABLE_ALPHA);
                mDelete.setEnabled(false);
                mDelete.setAlpha(Constant.DISABLE_ALPHA);
                mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
                mSearchView.clearFocus();
                pauseDownloading(false);
                BaseDialog.getInstance().dismiss();
            }

            @Override
            protected void onCancelled() {
                mPresenter.reloadAllBooks(null);
                mAdapter.notifyDataSetChanged();
                mAddBookCategory.setEnabled(false);
                mAddBookCategory.setAlpha(Constant.DISABLE_ALPHA);
                mDelete.setEnabled(false);
                mDelete.setAlpha(Constant.DISABLE_ALPHA);
                mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
                pauseDownloading(false);
                BaseDialog.getInstance().dismiss();
            }
        };

        // The dialog is shown before the task starts and is dismissed through BaseDialog in either
        // completion callback.
        CommonUtils.showProgressDialog(
                mActivity,
                getFragmentManager(),
                getResources().getString(
                        R.string.msg_deleting_title));

        deleteBooksAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void pauseDownloading(boolean pauseAll) {
        // Called with true before the download and pause question dialogs, and with false when
        // such a dialog is answered without action or after a deletion.
        DownloadReceiver receiver = mActivity.getDownloadReceiver();
        receiver.pauseCurrentDownload(pauseAll);

    }

    private void setSelect(View view, int position) {
        // The tapped view's tag is the adapter's ViewHolder, so the cell can be redrawn without
        // rebinding the grid.
        MyBookshelfAdapter.ViewHolder viewHolder = (MyBookshelfAdapter.ViewHolder) view
                .getTag();
        // Toggles the selection at this position, redraws the cell, and recomputes the Select
        // label and button states.
        mPresenter
                .setSelect(position, !mPresenter.isSelected(position));
        mAdapter.updateItem(viewHolder, null, -1);
        setTextSelectAll();
    }

    /**
     * A downloading book cannot be selected in edit mode. Outside it, downloads are paused while
     * the user is asked; "No" resumes them. "Yes" needs a network connection, then stops the
     * current download and marks this book paused.
     */
    private void onClickDownloadingItem(final BookEntity bookEntity,
                                        final View view, final int position) {
        if (mIsEditMode) {
            CommonUtils
                    .showMessageDialog(mActivity, getFragmentManager(),
                            getResources()
                                    .getString(
                                            R.string.msg_my_bookshelf_can_not_select_downloading_title),

                            getResources()
                                    .getString(
                                            R.string.msg_my_bookshelf_can_not_select_downloading),
                            null);
        } else {
            pauseDownloading(true);
            CommonUtils
                    .showConfirmDialog(
                            mActivity,
                            getFragmentManager(),
                            this.getResources()
                                    .getString(
                                            R.string.msg_my_bookshelf_downloading_item_question),
                            this.getResources()
                                    .getString(R.string.msg_no),
                            this.getResources()
                                    .getString(R.string.msg_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pauseDownloading(false);
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (!CommonUtils.isNetworkAvailable(mActivity)) {
                                        CommonUtils
                                                .showMessageDialog(
                                                        mActivity,
                                                        getFragmentManager(),
                                                        null,
                                                        MyBookshelfScreen.this
                                                                .getResources()
                                                                .getString(
                                                                        R.string.msg_no_internet_connection),
                                                        null);
                                    } else {
                                        // Clearing the error list lets a not-enough-space message
                                        // show again for a retried book.
                                        mErrorList.clear();
                                        DownloadReceiver receiver = mActivity.getDownloadReceiver();
                                        receiver.stopCurrentDownload();
                                        mPresenter.updateStatus(bookEntity, BookEntity.BOOK_STATUS_DOWNLOAD_PAUSE);
                                        mAdapter.updateItem((MyBookshelfAdapter.ViewHolder) view
                                                .getTag(), bookEntity, -1);
                                    }
                                }
                            },
                            MyBookshelfScreen.this
                                    .getResources()
                                    .getString(
                                            R.string.msg_my_bookshelf_downloading_item_question_title));
        }
    }

    private void onClickWaitingItem(final BookEntity book, View view,
                                    final int position) {
        if (mIsEditMode) {
            setSelect(view, position);
        } else {
            // Finds the title of the book now downloading for the message. When several match, the
            // last one wins; with none the name is empty.
            String name = "";
            for (BookEntity temp : mPresenter.getBooksVisible()) {
                if (temp.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADING) {
                    name = temp.getBookTitle();
                }
            }
            pauseDownloading(true);

            CommonUtils
                    .showConfirmDialog(
                            mActivity,
                            getFragmentManager(),
                            this.getResources()
                                    .getString(
                                            R.string.msg_my_bookshelf_waiting_item_question,
                                            name),
                            this.getResources()
                                    .getString(R.string.msg_no),
                            this.getResources()
                                    .getString(R.string.msg_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pauseDownloading(false);
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!CommonUtils.isNetworkAvailable(mActivity)) {
                                        CommonUtils
                                                .showMessageDialog(
                                                        mActivity,
                                                        getFragmentManager(),
                                                        null,
                                                        MyBookshelfScreen.this
                                                                .getResources()
                                                                .getString(
                                                                        R.string.msg_no_internet_connection),
                                                        null);
                                    } else {
                                        mErrorList.clear();
                                        DownloadReceiver receiver = mActivity.getDownloadReceiver();
                                        // forceDownload is given this book's id and URL so it
                                        // downloads ahead of the queue order.
                                        receiver.forceDownload(book.getBookId(), book.getDownloadUrl());
                                    }
                                }
                            },
                            MyBookshelfScreen.this
                                    .getResources()
                                    .getString(
                                            R.string.msg_downloaded_or_downloading_title));

        }
    }

    private void onClickPauseItem(final BookEntity bookEntity, View view,
                                  final int position) {
        if (mIsEditMode) {
            setSelect(view, position);
        } else {
            pauseDownloading(true);

            // Three choices, in the order passed: Delete marks this position and runs the normal
            // deletion, Resume forces this book's download, and Cancel resumes paused downloads.
            CommonUtils
                    .showConfirmDialog(
                            mActivity,
                            getFragmentManager(),
                            this.getResources()
                                    .getString(
                                            R.string.msg_my_bookshelf_pause_item_question),
                            this.getResources()
                                    .getString(
                                            R.string.msg_my_bookshelf_pause_item_question_title),
                            this.getResources()
                                    .getString(R.string.msg_delete),
                            this.getResources()
                                    .getString(R.string.msg_resume),
                            this.getResources()
                                    .getString(R.string.msg_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPresenter.setSelect(position, true);
                                    showDeleteAnimation();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (!CommonUtils.isNetworkAvailable(mActivity)) {
                                        CommonUtils
                                                .showMessageDialog(
                                                        mActivity,
                                                        getFragmentManager(),
                                                        null,
                                                        MyBookshelfScreen.this
                                                                .getResources()
                                                                .getString(
                                                                        R.string.msg_no_internet_connection),
                                                        null);
                                    } else {
                                        mErrorList.clear();
                                        DownloadReceiver receiver = mActivity.getDownloadReceiver();
                                        receiver.forceDownload(bookEntity.getBookId(), bookEntity.getDownloadUrl());
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pauseDownloading(false);
                                }
                            }
                    );
        }
    }

    private void onClickCompressItem(BookEntity bookEntity, View view, int position) {
        if (mIsEditMode) {
            setSelect(view, position);
        } else {
            CommonUtils.showConfirmDialog(
                    mActivity,
                    getFragmentManager(),
                    this.getResources().getString(
                            R.string.my_bookshelf_screen_c002010,
                            bookEntity.getBookTitle()),
                    mListener.setZipBook(bookEntity),
                    null);
        }
    }

    /**
     * Used for both the downloaded and the unpacking status. Only edit mode reacts, with a "cannot
     * select" message; a normal tap does nothing.
     */
    private void onClickDecompressingItem(BookEntity bookEntity, View view, int position) {
        if (mIsEditMode) {
            CommonUtils
                    .showMessageDialog(mActivity, getFragmentManager(),
                            getResources()
                                    .getString(
                                            R.string.msg_my_bookshelf_can_not_select_uncompressing_title),
                            getResources().getString(
                                    R.string.msg_my_bookshelf_can_not_select_uncompressing),
                            null);
        } else {
            return;
        }
    }

    private void setTextSelectAll() {
        // Deselect shows only when at least one book is visible and all visible books are
        // selected. With 3 visible and 3 selected it reads Deselect; with 0 visible it reads
        // Select.
        if (mPresenter.getVisibleBooks().size() != 0 && (mPresenter.countBookSelected() == mPresenter.getVisibleBooks().size())) {
            mSelectAll.setText(R.string.my_bookshelf_screen_header_deselect);
        } else {
            mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
        }

        // The Add-to-category and Delete buttons are enabled or dimmed from the presenter's rules
        // for the current selection.
        if (mPresenter.isShowButtonAddCategory()) {
            mAddBookCategory.setEnabled(true);
            mAddBookCategory.setAlpha(Constant.ENABLE_ALPHA);
        } else {
            mAddBookCategory.setEnabled(false);
            mAddBookCategory.setAlpha(Constant.DISABLE_ALPHA);
        }

        if (mPresenter.isVisibleButtonDelete()) {
            mDelete.setEnabled(true);
            mDelete.setAlpha(Constant.ENABLE_ALPHA);
        } else {
            mDelete.setEnabled(false);
            mDelete.setAlpha(Constant.DISABLE_ALPHA);
        }
    }

    private void onClickNormalItem(BookEntity bookEntity, View view, int position) {
        if (!mIsEditMode) {
            // The first open of a new book replaces its NEW status: NOT_AUTHENTICATED if it needs
            // authentication, else UPDATE if an update exists, else NORMAL.
            if (bookEntity.getBookStatus() == BookEntity.BOOK_STATUS_NEW) {
                if (bookEntity.isAuthenticate()) {
                    mPresenter.updateStatus(bookEntity, BookEntity.BOOK_STATUS_NOT_AUTHENTICATED);
                } else if (bookEntity.isUpdate()) {
                    mPresenter.updateStatus(bookEntity, BookEntity.BOOK_STATUS_UPDATE);
                } else {
                    mPresenter.updateStatus(bookEntity, BookEntity.BOOK_STATUS_NORMAL);
                }
                mAdapter.updateItem(findItemById(bookEntity.getBookId()), null, -1);
            }

            // Books found by title are opened without a search keyword
            boolean isFoundByTitle = false;
            // A book matched by its title opens without a search keyword; other books open with
            // the trimmed query so the viewer can find it in the text.
            for (Integer bookId : mPresenter.getListIDBookSearchTitle()) {
                if (bookEntity.getBookId() == bookId.intValue()) {
                    isFoundByTitle = true;
                    break;
                }
            }

            if (isFoundByTitle) {
                // Books open at page 1 from their folder, together with their status and URL path.
                mActivity.startViewBook(bookEntity.getFolderPath(), 1, "",
                        bookEntity.getBookStatus(), bookEntity.getUrlPath());
                return;
            }
            mActivity.startViewBook(bookEntity.getFolderPath(), 1, mSearchView.getQuery().toString().trim(),
                    bookEntity.getBookStatus(), bookEntity.getUrlPath());
            return;
        }
        setSelect(view, position);
    }

    /**
     * Only cells on screen have holders, so a book scrolled out of view gives null. Children are
     * searched from the last one back.
     */
    private MyBookshelfAdapter.ViewHolder findItemById(int bookId) {
        for (int i = mBooksContainer.getChildCount() - 1; i >= 0; i--) {
            MyBookshelfAdapter.ViewHolder holder = (MyBookshelfAdapter.ViewHolder) mBooksContainer.getChildAt(i).getTag();
            if (holder.mBookId == bookId) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Supplies the adapter and presenter with mode, selection and data, reacts to download events,
     * and makes the rounded-corner mask for covers. Every notify method returns early while the
     * fragment is not visible.
     */
    private class MyBookshelfView implements IMyBookshelfView, DownloadReceiver.DownloadListener {

        /**
         * The search progress dialog and the search task it covers are kept so hideSearchLoading
         * can remove the first and cancel the second.
         */
        private Dialog mSearchLoadingDialog;
        private AsyncTask<Void, Void, Void> mSearchTask;

        /**
         * One mask bitmap, cached for the last requested size and replaced when the size changes.
         */
        private Bitmap maskBitmap;
        private Paint maskPaint;

        @Override
        public boolean isDetailMode() {
            return mIsDetailMode;
        }

        @Override
        public int getColumnCount() {
            return mColNum;
        }

        @Override
        public boolean isSelected(int position) {
            return mPresenter.isSelected(position);
        }

        @Override
        public void setSelected(int position, boolean flg) {
            mPresenter.setSelect(position, flg);
        }

        @Override
        public void showSearchLoading(AsyncTask<Void, Void, Void> searchTask) {
            // Cancelling the dialog hides it and cancels the search, then acts like a tap on the
            // search button, which closes the search bar and clears the query.
            mSearchLoadingDialog = CommonUtils
                    .showCancelableProgressDialog(
                            mActivity,
                            getFragmentManager(),
                            getResources().getString(
                                    R.string.msg_searching_title),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    hideSearchLoading();
                                    mListener.onClick(mSearchBtn);
                                }
                            });
            mSearchTask = searchTask;
            // The task starts only after the dialog exists, so the task cannot finish and hide a
            // dialog that is not there yet.
            mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void hideSearchLoading() {
            // Must follow showSearchLoading: it cancels mSearchTask with interruption and then
            // clears it, so a second call before the next show finds it null.
            BaseDialog.getInstance().remove(mSearchLoadingDialog);
            mSearchLoadingDialog = null;
            mSearchTask.cancel(true);
            mSearchTask = null;
        }

        @Override
        public void notifyDataSetChanged() {
            // A book-list change ends any drag in progress, since the dragged cell may no longer
            // match the data.
            if (!isVisible()) {
                return;
            }

            mAdapter.notifyDataSetChanged();
            if (mBooksContainer.isEditMode()) {
                mBooksContainer.stopEditMode();
            }

        }

        @Override
        public void notifyDataSetChanged(int bookId) {
            if (!isVisible()) {
                return;
            }

            // Redraws one book only when it still exists and its cell is on screen. A book back in
            // NEW status also refreshes the edit buttons.
            MyBookshelfAdapter.ViewHolder itemHolder = findItemById(bookId);
            BookEntity book = mPresenter.getBook(bookId);

            if (book != null) {
                if (itemHolder != null) {

                    if (book.getBookStatus() == BookEntity.BOOK_STATUS_NEW) {
                        setTextSelectAll();
                    }
                    mAdapter.updateItem(itemHolder, book, -1);
                }
            }
        }

        @Override
        public void notifyAllChanged() {
            if (!isVisible()) {
                return;
            }

            // Reloads with null, not mSelectedCategoryId, then redraws the grid, matches the
            // Select label to the presenter's select-all state and ends any drag.
            mPresenter.reloadAllBooks(null);
            mAdapter.notifyDataSetChanged();
            if (mPresenter.isSelectAll()) {
                mSelectAll.setText(R.string.my_bookshelf_screen_header_deselect);
            } else {
                mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
            }

            if (mBooksContainer.isEditMode()) {
                mBooksContainer.stopEditMode();
            }
        }

        @Override
        public int getCount() {
            return mPresenter.getBooksVisible().size();
        }

        @Override
        public Object getItem(int position) {
            return mPresenter.getBooksVisible().get(position);
        }

        @Override
        public boolean canReorder(int position) {
            return true;
        }

        @Override
        public void reorderItems(int originalPosition, int newPosition) {
            // The presenter records the move first, then the visible list is reordered to match. A
            // drop past the end goes to the last index: with 10 books, a drop at 12 becomes 9.
            mPresenter.reorderItems(originalPosition, newPosition);
            if (newPosition < getCount()) {
                DynamicGridUtils.reorder(mPresenter.getBooksVisible(),
                        originalPosition, newPosition);
                mAdapter.notifyDataSetChanged();
            } else {
                DynamicGridUtils.reorder(mPresenter.getBooksVisible(),
                        originalPosition, getCount() - 1);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void reloadAllStableId() {
            // The stable-id map is rebuilt from the current visible list so the grid's drag
            // animation follows each book.
            mAdapter.clearStableIdMap();
            mAdapter.addAllStableId(mPresenter.getBooksVisible());
        }

        @Override
        public boolean isNotEnoughFreeSpace(BookEntity book) {
            // True once a not-enough-space message has been shown for this book's unique key.
            if (mErrorList.contains(book.getUniqueKey())) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void notifyErrMsg(int id, Exception exception) {
            // Socket errors show the no-connection message only while the receiver's static flag
            // is set, and the flag is cleared, so repeated failures do not stack dialogs.
            if (exception != null && exception instanceof SocketException
                    && DownloadReceiver.isShowMessageNoConnection) {
                DownloadReceiver.isShowMessageNoConnection = false;
                CommonUtils
                        .showMessageDialog(
                                mActivity,
                                mActivity
                                        .getSupportFragmentManager(),
                                null,
                                mActivity
                                        .getString(R.string.view_db_can_not_connect_to_server),
                                null);
            } else {
                final BookEntity bookEnt = mActivity.getBookPresenter()
                        .getBook(id);
                if (bookEnt != null) {
                    int status = bookEnt.getBookStatus();
                    String bookTitle = bookEnt.getBookTitle();
                    // A space error during download is shown once per book key, and only while the
                    // screen is visible.
                    if (exception != null && exception instanceof NotEnoughFreeSpaceException
                            && status == BookEntity.BOOK_STATUS_DOWNLOADING) {
                        if (isVisible()) {
                            if (!mErrorList.contains(bookEnt.getUniqueKey())) {
                                mErrorList.add(bookEnt.getUniqueKey());
                                CommonUtils
                                        .showMessageDialog(
                                                mActivity,
                                                mActivity
                                                        .getSupportFragmentManager(),
                                                null,
                                                mActivity
                                                        .getString(R.string.msg_not_enough_free_space),
                                                null);
                            }
                        }
                    } else if (exception != null && exception instanceof NotEnoughFreeSpaceException && status == BookEntity.BOOK_STATUS_UNCOMPRESSING) {
                        CommonUtils
                                .showMessageDialog(
                                        mActivity,

                                        mActivity
                                                .getSupportFragmentManager(),
                                        null,
                                        mActivity
                                                .getString(R.string.msg_not_enough_free_space),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mPresenter.updateStatus(bookEnt, BookEntity.BOOK_STATUS_COMPRESS);

                                                mAdapter.updateItem(findItemById(bookEnt.getBookId()), null, -1);
                                            }
                                        });
                    } else if (status == BookEntity.BOOK_STATUS_DOWNLOADED) {
                        CommonUtils
                                .showConfirmDialog(
                                        mActivity,
                                        mActivity
                                                .getSupportFragmentManager(),
                                        mActivity
                                                .getString(
                                                        R.string.msg_decompressing_failed_by_online_book,
                                                        bookTitle),
                                        mActivity
                                                .getString(R.string.msg_decompressing_failed_delete_button),
                                        mActivity
                                                .getString(R.string.msg_decompressing_failed_re_download_button),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    mActivity.getBookPresenter().delete(bookEnt);
                                                    mActivity.getDownloadReceiver().removeDownload(bookEnt.getBookId());
                                                    File file = new File(bookEnt.getFolderPath());
                                                    // File.delete here removes the folder only if it is
                                                    // empty.
                                                    file.delete();

                                                    mView.notifyAllChanged();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mActivity.getDownloadReceiver().addNewDownload(bookEnt.getBookId(), bookEnt.getDownloadUrl());
                                                mPresenter.updateStatus(bookEnt, BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE);

                                                mAdapter.updateItem(findItemById(bookEnt.getBookId()), null, -1);
                                            }
                                        }, mActivity.getString(R.string.msg_decompressing_failed_title));
                    } else if (status == BookEntity.BOOK_STATUS_UNCOMPRESSING) {
                        CommonUtils
                                .showConfirmDialog(
                                        mActivity,
                                        mActivity
                                                .getSupportFragmentManager(),
                                        mActivity
                                                .getString(
                                                        R.string.msg_decompressing_failed_by_local_book,
                                                        bookTitle),
                                        mActivity
                                                .getString(R.string.msg_decompressing_failed_delete_button),
                                        mActivity
                                                .getString(R.string.msg_decompressing_failed_destroy_button),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                try {
                                                    mActivity.getBookPresenter()
                                                            .delete(bookEnt);
                                                    File file = new File(
                                                            bookEnt.getFolderPath());
                                                    file.delete();

                                                    mView.notifyAllChanged();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                mPresenter
                                                        .updateStatus(bookEnt, BookEntity.BOOK_STATUS_COMPRESS);

                                                mAdapter.updateItem(findItemById(bookEnt.getBookId()), null, -1);
                                            }
                                        }, mActivity.getString(R.string.msg_decompressing_failed_title));
                    }
                }
            }
        }

        @Override
        public void showSearchEmptyDialog() {
            // Posting to the search view runs the dialog on the UI thread, so a search running on
            // another thread can call this method.
            mSearchView.post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showMessageDialog(
                            mActivity,
                            mActivity.getSupportFragmentManager(),
                            getResources().getString(R.string.msg_search_failed_title),
                            getResources().getString(R.string.msg_search_failed),
                            null);
                }
            });
        }

        @Override
        public Picasso getPicasso() {
            return mPicasso;
        }

        /**
         * Builds an ALPHA_8 mask: a white rectangle, then a rounded rectangle drawn with DST_OUT
         * that erases everything except the four corners. Drawn over a cover with getMaskPaint, it
         * cuts those corners away. A new size recycles the previous bitmap, so a returned mask
         * must not be kept past the next call with a different size.
         */
        @Override
        public synchronized Bitmap getMask(int width, int height) {
            // Reuse the cached mask if its size still matches
            if (maskBitmap == null
                    || width != maskBitmap.getWidth()
                    || height != maskBitmap.getHeight()) {
                if (maskBitmap != null) {
                    maskBitmap.recycle();
                }

                // Create the mask with rounded corners
                maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                Canvas maskCanvas = new Canvas(maskBitmap);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);

                //Set background into mask
                maskCanvas.drawRect(0, 0, width, height, paint);

                // Make the rounded corners
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                maskCanvas.drawRoundRect(new RectF(0, 0, width, height),
                        cornerRadius, cornerRadius, paint);
            }

            return maskBitmap;
        }

        @Override
        public synchronized Paint getMaskPaint() {
            // Built once. Its DST_OUT mode removes the cover pixels under the mask's opaque
            // corners, and bitmap filtering smooths a scaled mask.
            if (maskPaint == null) {
                maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                        | Paint.FILTER_BITMAP_FLAG);
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }

            return maskPaint;
        }
    }

    /**
     * One instance takes the clicks, touches, layout changes, grid taps, search and refresh
     * events. It also acts as the positive handler of the unpack dialog, using the book stored by
     * setZipBook.
     */
    private class MyBookshelfListener implements View.OnClickListener, View.OnTouchListener, View.OnLayoutChangeListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnClickListener {

        /**
         * Book waiting for unpack confirmation. A second setZipBook before the dialog is answered
         * replaces it.
         */
        private BookEntity mZipBook;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The cancel text and the header search button share one toggle. Closing the bar
                // clears the query with search("") before the grid is redrawn.
                case R.id.bnt_cancel_search:
                case R.id.button_search:
                    if (mRelativeLayoutSearch.getVisibility() == View.GONE) {
                        mActivity.setViewState(mEdit, true);
                        mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                        mSearchView.onActionViewExpanded();

                    } else {
                        mActivity.setViewState(mEdit, true);
                        mSearchView.onActionViewCollapsed();
                        mRelativeLayoutSearch.setVisibility(View.GONE);
                        mPresenter.search("");
                    }

                    setTextSelectAll();
                    mAdapter.notifyDataSetChanged();

                    break;

                case R.id.iv_drop_down:
                    goToCategoryScreen(false, v.getId());

                    break;

                case R.id.button_edit:
                    // Entering and leaving edit mode both clear the selection. Entering also
                    // resets the label and disables Add and Delete until something is selected.
                    mIsEditMode = !mIsEditMode;
                    if (mIsEditMode) {
                        mPresenter.clearSelected();
                        mActivity.setViewState(mSearchBtn, true);
                        mEdit.setText(R.string.my_bookshelf_screen_header_finish);
                        mSelectAll.setText(R.string.my_bookshelf_screen_header_select);

                        mAddBookCategory.setEnabled(false);
                        mAddBookCategory.setAlpha(Constant.DISABLE_ALPHA);

                        mDelete.setEnabled(false);
                        mDelete.setAlpha(Constant.DISABLE_ALPHA);

                        // Show the edit tools buttons
                        mEditToolContainer.setVisibility(View.VISIBLE);
                    } else {
                        mEdit.setText(R.string.my_bookshelf_screen_header_edit);
                        mPresenter.clearSelected();

                        mEditToolContainer.setVisibility(View.GONE);

                        mActivity.setViewState(mSearchBtn, true);
                    }

                    mAdapter.notifyDataSetChanged();
                    break;
                case R.id.button_my_bookshelf_mode:
                    // The new mode takes effect in onLayoutChange, which the requested layout pass
                    // reaches, where the column count is recomputed.
                    mIsDetailMode = !mIsDetailMode;
                    if (mIsDetailMode) {
                        mMenuList.setImageResource(R.drawable.icon_table_display);
                    } else {
                        mMenuList.setImageResource(R.drawable.icon_view_list);
                    }
                    mBooksContainer.requestLayout();

                    break;
                case R.id.search_close_btn:
                    // Clears the query, then collapses and expands the search view so the field
                    // stays open and empty.
                    mPresenter.search("");
                    mSearchView.onActionViewCollapsed();
                    mSearchView.onActionViewExpanded();

                    break;
                case R.id.btn_select:

                    if (mPresenter.getBooksVisible().size() != 0) {
                        String temp = getResources().getString(R.string.my_bookshelf_screen_header_select);
                        // The current label decides the action: text ending with the Select string
                        // selects all, anything else deselects all. Nothing happens when no book
                        // is visible.
                        if (mSelectAll.getText().toString().endsWith(temp)) {
                            mPresenter.selectAll();
                            mSelectAll.setText(R.string.my_bookshelf_screen_header_deselect);
                        } else {
                            mPresenter.deselectAll();
                            mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
                        }

                        mAdapter.notifyDataSetChanged();
                        if (mPresenter.isShowButtonAddCategory()) {
                            mAddBookCategory.setEnabled(true);
                            mAddBookCategory.setAlpha(Constant.ENABLE_ALPHA);
                        } else {
                            mAddBookCategory.setEnabled(false);
                            mAddBookCategory.setAlpha(Constant.DISABLE_ALPHA);
                        }

                        if (mPresenter.isVisibleButtonDelete()) {
                            mDelete.setEnabled(true);
                            mDelete.setAlpha(Constant.ENABLE_ALPHA);
                        } else {
                            mDelete.setEnabled(false);
                            mDelete.setAlpha(Constant.DISABLE_ALPHA);
                        }
                    }
                    break;
                case R.id.btn_delete:
                    deleteSelectedItems();

                    break;
                case R.id.btn_add_book_category:
                    goToCategoryScreen(true, v.getId());

                    break;
            }

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // A tap ends any drag first, then the book's status picks the handler.
            if (mBooksContainer.isEditMode()) {
                mBooksContainer.stopEditMode();
            }

            BookEntity book = (BookEntity) mAdapter.getItem(position);

            switch (book.getBookStatus()) {
                case BookEntity.BOOK_STATUS_DOWNLOADING:
                case BookEntity.BOOK_STATUS_DOWNLOAD_RESUME:
                    onClickDownloadingItem(book, view, position);

                    break;
                case BookEntity.BOOK_STATUS_DOWNLOAD_PAUSE:
                    onClickPauseItem(book, view, position);

                    break;
                case BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE:
                    onClickWaitingItem(book, view, position);

                    break;
                case BookEntity.BOOK_STATUS_DOWNLOADED:
                    // The downloaded and unpacking statuses share onClickDecompressingItem.
                    onClickDecompressingItem(book, view, position);

                    break;
                case BookEntity.BOOK_STATUS_COMPRESS:
                    onClickCompressItem(book, view, position);

                    break;
                case BookEntity.BOOK_STATUS_UNCOMPRESSING:
                    onClickDecompressingItem(book, view, position);

                    break;
                default:
                    onClickNormalItem(book, view, position);

                    break;
            }
        }

        private DialogInterface.OnClickListener setZipBook(BookEntity bookEntity) {
            mZipBook = bookEntity;
            return this;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Marks the stored book as unpacking and redraws its cell if it is on screen, then
            // asks the receiver to unpack its folder.
            mPresenter.updateStatus(mZipBook, BookEntity.BOOK_STATUS_UNCOMPRESSING);

            MyBookshelfAdapter.ViewHolder view = findItemById(mZipBook.getBookId());
            if (view != null) {
                mAdapter.updateItem(view, null, -1);
            }

            DownloadReceiver receiver = mActivity.getDownloadReceiver();
            receiver.startUnzip(mZipBook.getBookId(), mZipBook.getFolderPath());

        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight,
                                   int oldBottom) {
            // The grid's width and the current mode go to mCalculator, which decides the number of
            // columns.
            mCalculator.setScreenWidth(Math.abs(right - left), mIsDetailMode);
            mColNum = mCalculator.getColumnCount();

            if (mCalculator.isChanged()) {
                // The column change is posted so it runs after the current layout pass rather than
                // during it.
                mBooksContainer.post(new Runnable() {

                    @Override
                    public void run() {
                        mBooksContainer.setNumColumns(mColNum);
                        mAdapter.notifyDataSetChanged();
                    }

                });
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // A drag starts only with the search bar closed, outside edit mode, and when no
            // refresh is running. Swipe refresh is turned off so pulling during the drag does not
            // start one.
            if (mRelativeLayoutSearch.getVisibility() == View.GONE) {
                if (!mIsEditMode && !mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.setEnabled(false);
                    mBooksContainer.startEditMode(position);
                }
            }
            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // DOWN and MOVE pass through; only other actions such as UP or CANCEL re-enable
            // refresh and end a drag.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_MOVE) {
                return false;
            }

            if (!mRefreshLayout.isEnabled()) {
                mRefreshLayout.setEnabled(true);
            }

            if (mBooksContainer.isEditMode()) {
                mBooksContainer.stopEditMode();

                // Keeps the existing set of sort numbers and hands them out in the new list order.
                // For books B, A, C holding 5, 2, 9, the sorted numbers are 2, 5, 9, so B gets 2,
                // A 5 and C 9.
                List<Integer> sortNumbers = new ArrayList<Integer>();

                for (BookEntity book : mPresenter.getListAllBook()) {
                    sortNumbers.add(book.getSortNo());
                }

                Collections.sort(sortNumbers);

                for (int j = 0; j < mPresenter.getListAllBook().size(); j++) {
                    mActivity
                            .getBookPresenter()
                            .updateBookSortNumber(
                                    mPresenter
                                            .getListAllBook()
                                            .get(j), sortNumbers.get(j));
                }

                mActivity.getBookPresenter().resort();
            }

            // Returns false so the touch still reaches other handlers.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Focus moves to a placeholder view and the keyboard is hidden, so the query field
            // does not keep focus.
            mRootView.findViewById(R.id.remove_focus_in_search_view).requestFocus();
            CommonUtils.hideSoftKeyboard(mActivity);

            // Snapshot of the books visible before the search, used to drop selections the new
            // results hide.
            final List<BookEntity> bfVisibleBooks = new ArrayList<BookEntity>(
                    mPresenter.getVisibleBooks());

            mPresenter.search(query);
            mSearchView.clearFocus();

            // In edit mode, once the search has finished, any selected book that left the visible
            // list is deselected and the buttons are recomputed.
            if (mIsEditMode) {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    boolean looper = false;

                    @Override
                    protected Void doInBackground(Void... params) {
                        while (true) {
                            if (looper) break;
                            looper = mPresenter.getSearchStatus();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        for (BookEntity book : bfVisibleBooks) {
                            if (!mPresenter.getVisibleBooks().contains(book)) {
                                mPresenter.removeSelected(book.getBookId());
                            }
                        }

                        setTextSelectAll();

                        mAdapter.notifyDataSetChanged();
                    }
                };
                task.execute();
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            // Returning false without searching means results change only on submit.
            return false;
        }

        @Override
        public void onRefresh() {
            // The built-in spinner is hidden at once and the refresh shows its own cancelable
            // dialog instead.
            mRefreshLayout.setRefreshing(false);

            mRefresh.start(true);

            if (mBooksContainer.isEditMode()) {
                mBooksContainer.stopEditMode();
            }
        }
    }

    /**
     * Runs a refresh in two parts: importing local zip data and checking each book online. start
     * begins both only when neither is running, and checkFinishCondition closes the dialog and
     * redraws once both have ended. As a click listener it is the dialog's cancel action and
     * onPause's stop.
     */
    private class MyBookshelfRefresh implements View.OnClickListener {

        private final int MAX_TASK = 1;

        private AsyncTask<Void, Void, Boolean> mImportDataTask;

        private Dialog mRefreshingDialog;

        /**
         * Snapshot of the presenter's books that the info task walks by index. It is set to null
         * once the last info task is removed.
         */
        private List<BookEntity> mBooksList;

        private boolean mIsShowLoading = false;

        private boolean mIsShowConnectionDialog = false;

        /**
         * True while no book-info task is pending. processBookInfo sets it to false and
         * removeBookInfoTask sets it back.
         */
        private boolean mBookInfoTaskEnded = true;

        private List<AsyncTask<Integer, BookEntity, Void>> mBookInfoTaskList = new ArrayList<AsyncTask<Integer, BookEntity, Void>>();

        public synchronized void start(boolean showLoading) {
            // The dialog is shown only when asked for and none is up. Calling start while tasks
            // are running only shows the dialog and starts nothing new.
            if (showLoading && !mIsShowLoading) {
                mIsShowLoading = true;
                mRefreshingDialog = CommonUtils
                        .showCancelableProgressDialog(
                                mActivity,
                                MyBookshelfScreen.this
                                        .getFragmentManager(),
                                MyBookshelfScreen.this.getResources()
                                        .getString(
                                                R.string.msg_refreshing_title),
                                this);
            }

            if (mImportDataTask == null && mBookInfoTaskEnded) {
                processImportData();
                processBookInfo();
            }
        }

        @Override
        public synchronized void onClick(View v) {
            if (mImportDataTask != null) {
                // cancel(false) does not interrupt the tasks; the info loop sees isCancelled on
                // its next check. Their onCancelled callbacks clear the state and call
                // checkFinishCondition.
                mImportDataTask.cancel(false);
            }

            if (mBookInfoTaskList.size() > 0) {
                for (int i = 0; i < mBookInfoTaskList.size(); i++) {
                    mBookInfoTaskList.get(i).cancel(false);
                }
            }

            // Removes the dialog but leaves mIsShowLoading set until checkFinishCondition runs, so
            // a start(true) in between does not open a second dialog.
            if (mIsShowLoading) {
                BaseDialog.getInstance().remove(mRefreshingDialog);
                mRefreshingDialog = null;
            }
        }

        private synchronized void checkFinishCondition() {
            // Acts only when both parts are done. A no-internet result is shown at most once until
            // that dialog is dismissed.
            if (mImportDataTask == null && mBookInfoTaskEnded) {
                if (mIsShowLoading) {
                    BaseDialog.getInstance().remove(mRefreshingDialog);
                    mIsShowLoading = false;
                    mRefreshingDialog = null;
                }

                if (mIsShowConnectionDialog) {
                    mIsShowConnectionDialog = false;
                    if (!mIsNoInternetDialogShowing) {
                        mIsNoInternetDialogShowing = true;
                        CommonUtils
                                .showMessageDialog(
                                        mActivity,
                                        MyBookshelfScreen.this.getFragmentManager(),
                                        null,
                                        MyBookshelfScreen.this.getResources()
                                                .getString(
                                                        R.string.msg_no_internet_connection),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mIsNoInternetDialogShowing = false;
                                            }
                                        });
                    }
                }

                mAdapter.notifyDataSetChanged();
            }
        }

        private synchronized void processImportData() {
            mImportDataTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Each zip data path is imported. hasNewInfo becomes true when any import
                    // returns a value.
                    Set<String> dataPathList = CommonUtils
                            .getListPathDataFileZip(mActivity.getApplicationContext());
                    BookPresenter bookPresenterImpl = mActivity.getBookPresenter();
                    boolean hasNewInfo = false;
                    for (String dataPath : dataPathList) {
                        if (bookPresenterImpl.importZipData(dataPath) != null) {
                            hasNewInfo = true;
                        } else if (!hasNewInfo) {
                            continue;
                        }
                    }

                    // checkZipData is called first, so it runs even when an import has already
                    // found new data.
                    hasNewInfo = (bookPresenterImpl.checkZipData() || hasNewInfo);

                    return hasNewInfo;
                }

                @Override
                protected void onPostExecute(Boolean hasNewInfo) {
                    // Cleared before checkFinishCondition so that method sees the import as
                    // finished.
                    mImportDataTask = null;
                    if (hasNewInfo) {
                        mPresenter.reloadAllBooks(null);
                    }

                    checkFinishCondition();
                }

                @Override
                protected void onCancelled() {
                    mImportDataTask = null;

                    checkFinishCondition();
                }

            };

            mImportDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private synchronized void removeBookInfoTask(
                AsyncTask<Integer, BookEntity, Void> task) {
            // When the last task is removed, the book snapshot is released, the info part is
            // marked ended, and the no-internet dialog is flagged if the network is down at that
            // moment.
            mBookInfoTaskList.remove(task);

            if (mBookInfoTaskList.size() == 0) {
                mBooksList = null;
                mBookInfoTaskEnded = true;

                if (!CommonUtils.isNetworkAvailable(mActivity)) {
                    mIsShowConnectionDialog = true;
                }
            }
        }

        private boolean isCheckAuthenticate(BookEntity book) {
            // A book is checked only if it has not been checked this run, has a non-empty URL
            // path, and its status is none of the seven listed numeric values.
            if (!book.isAuthenticateChecked() && !book.getUrlPath().equals("")
                    && book.getBookStatus() != 9
                    && book.getBookStatus() != 10
                    && book.getBookStatus() != 4
                    && book.getBookStatus() != 0
                    && book.getBookStatus() != 1
                    && book.getBookStatus() != 2
                    && book.getBookStatus() != 3) {
                return true;
            } else {
                return false;
            }
        }

        private boolean isCheckUpdate(BookEntity book) {
            // An update check needs an unchecked book with a URL path whose status is none of the
            // seven compress, unpack or download states.
            if (!book.isUpdateChecked()
                    && !book.getUrlPath().equals("")
                    && book.getBookStatus() != BookEntity.BOOK_STATUS_COMPRESS
                    && book.getBookStatus() != BookEntity.BOOK_STATUS_UNCOMPRESSING
                    && book.getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOADED
                    && book.getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOADING
                    && book.getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOAD_RESUME
                    && book.getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOAD_PAUSE
                    && book.getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE) {
                return true;
            } else {
                return false;
            }
        }

        private synchronized void processBookInfo() {
            // With the network up, every book's check flags are reset and a single task walks all
            // books from offset 0. Without it, the info part is marked ended and the no-internet
            // dialog is flagged.
            if (CommonUtils.isNetworkAvailable(mActivity)) {
                mIsNoInternetDialogShowing = false;
                mBookInfoTaskEnded = true;
                mBookInfoTaskList.clear();
                mBooksList = mPresenter.getBooks();
                for (BookEntity book : mBooksList) {
                    // Reset check flags
                    book.setUpdateChecked(false);
                    book.setAuthenticateChecked(false);
                }

                if (mBooksList.size() > 0) {
                    // An empty bookshelf starts no task, so the info part stays marked ended.
                    mBookInfoTaskEnded = false;

                    AsyncTask<Integer, BookEntity, Void> bookInfoTask = new AsyncTask<Integer, BookEntity, Void>() {
                        private int offset;

                        // Task field read in the FileNotFoundException handler below. The local
                        // responseCode inside the try shadows it, so this field stays 0.
                        private int responseCode = 0;

                        @Override
                        protected Void doInBackground(Integer... params) {
                            offset = params[0];

                            AuthenticatePresenter authenticatePresenter =
                                    (AuthenticatePresenter) AuthenticatePresenter.getInstance();

                            // The walk stops at the end of the list, on cancellation, or when the
                            // network drops.
                            while (offset < mBooksList.size() && !isCancelled() && CommonUtils.isNetworkAvailable(mActivity)) {
                                BookEntity book = mBooksList.get(offset);

                                // Check if book has authenticate API and prepare for showing the lock icon
                                if (CommonUtils.isNetworkAvailable(mActivity)) {
                                    if (isCheckAuthenticate(book) && !isCancelled()) {
                                        try {
                                            int result = authenticatePresenter.checkAuthenticate(book.getUrlPath(), null);
                                            book.setAuthenticateChecked(true);
                                            book.setAuthenticateCode(result);

                                            // Any result other than 200 or 404 sets status 5
                                            // unless the status is 7. A 200 or 404 on a book with
                                            // status 5 sets it to 8.
                                            if (result != 200 && result != 404 && book.getBookStatus() != 7) {
                                                // Set the icon
                                                mPresenter
                                                        .updateStatus(book, 5);
                                            } else {
                                                if ((result == 200 || result == 404) && book.getBookStatus() == 5) {
                                                    // Clear the icon
                                                    mPresenter
                                                            .updateStatus(book, 8);
                                                }
                                            }

                                            // Sends the checked book to onProgressUpdate, which
                                            // redraws its cell on the UI thread.
                                            publishProgress(book);
                                        } catch (Exception e) {
                                            Log.e("BookshelfDebug", "Check Authenticate: ", e);
                                        }
                                    }
                                }// end check authenticate

                                if (CommonUtils.isNetworkAvailable(mActivity)) {
                                    if (isCheckUpdate(book) && !isCancelled()) {
                                        try {
                                            String infoPathTemp = CommonUtils.joinPaths(book.getUrlPath(), Constant.BOOK_BASIC_PATH);
                                            URL url = new URL(infoPathTemp);

                                            // This connection only captures the HTTP status of the
                                            // info file for updateLocalBook. The file itself is
                                            // downloaded again below.
                                            URLConnection connection = url.openConnection();
                                            connection.connect();

                                            int responseCode;
                                            try {
                                                responseCode = ((HttpURLConnection) connection)
                                                        .getResponseCode();
                                            } finally {
                                                ((HttpURLConnection) connection).disconnect();
                                            }

                                            String mBookResponse = CommonUtils.downloadTxtData(infoPathTemp);

                                            JSONObject jsonObject = new JSONObject(mBookResponse);
                                            int downloadNo = jsonObject.getInt("dl_num");

                                            String versionCode = jsonObject.getString("ver_code");

                                            boolean isUpdated = false;
                                            // A higher dl_num on the server than stored marks an
                                            // update: stored 3 and server 4 gives true.
                                            if (downloadNo > book.getDownloadNumber()) {
                                                isUpdated = true;
                                            }

                                            if (versionCode != null) {
                                                String[] temp_version_code = versionCode.split("\\.");
                                                // A server version whose major number is at least
                                                // Constant.CODE_VERSION_MECLIB_2 is never offered as
                                                // an update.
                                                if (temp_version_code.length > 0 && Integer.parseInt(temp_version_code[0]) >= Constant.CODE_VERSION_MECLIB_2) {
                                                    isUpdated = false;
                                                }
                                            }

                                            book.setUpdateChecked(true);
                                            book.setUpdate(isUpdated);

                                            if (isUpdated) {
                                                // A NEW or NOT_AUTHENTICATED book keeps its status
                                                // even when an update exists, and onClickNormalItem
                                                // picks UPDATE on first open. Without an update,
                                                // only an UPDATE status returns to NORMAL.
                                                if (book.getBookStatus() != BookEntity.BOOK_STATUS_NEW && book.getBookStatus() != BookEntity.BOOK_STATUS_NOT_AUTHENTICATED) {
                                                    mPresenter.updateStatus(book, BookEntity.BOOK_STATUS_UPDATE);
                                                }
                                            } else {
                                                if (book.getBookStatus() == BookEntity.BOOK_STATUS_UPDATE) {
                                                    mPresenter.updateStatus(book, BookEntity.BOOK_STATUS_NORMAL);
                                                }
                                            }

                                            JSONArray array = jsonObject.getJSONArray("public");
                                            // Index 4 of the server's "public" array is copied
                                            // into the local info file. getInt throws when the
                                            // array is shorter, and the general catch logs it.
                                            int value = array.getInt(4);
                                            updateLocalBook(book, value, responseCode);
                                            publishProgress(book);
                                        } catch (FileNotFoundException e) {
                                            // A missing info file on a book whose authentication
                                            // check returned 404 resets the local value to 0.
                                            if (book.getAuthenticateCode() == 404) {
                                                updateLocalBook(book, 0, responseCode);
                                            }

                                        } catch (Exception e) {
                                            Log.e("BookshelfDebug", "Check Update: ", e);
                                        }
                                    }
                                }

                                // When the network drops, onClick(null) cancels every task and
                                // removes the dialog, and the loop ends at its next check.
                                if (!CommonUtils.isNetworkAvailable(mActivity)) {
                                    MyBookshelfRefresh.this.onClick(null);
                                }
                                offset++;
                            }// end loop

                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(BookEntity... values) {
                            BookEntity book = values[0];
                            MyBookshelfAdapter.ViewHolder holder = findItemById(book.getBookId());
                            if (holder != null) {
                                mAdapter.updateItem(holder, book, -1);
                            }
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // Both completion paths remove this task and then check whether the
                            // whole refresh is done.
                            removeBookInfoTask(this);
                            checkFinishCondition();
                        }

                        @Override
                        protected void onCancelled() {
                            removeBookInfoTask(this);
                            checkFinishCondition();
                        }
                    };

                    // The walk starts at offset 0. The task is added to the list after execute;
                    // onPostExecute and onCancelled run later on the UI thread, so removal cannot
                    // happen before the add.
                    bookInfoTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            new Integer[]{0});

                    mBookInfoTaskList.add(bookInfoTask);
                }

                // The import started just before is normally still running, so this call usually
                // has nothing to finish yet.
                checkFinishCondition();
            } else {
                mIsShowConnectionDialog = true;
                mBookInfoTaskEnded = true;

                checkFinishCondition();
            }
        }

        /**
         * Changes the local info file only for online books: both "server_login_required" and
         * "public" present, and login required equal to "1". If public[4] differs from the server
         * value it is replaced, and an HTTP 200 sets auth_required to 0. The file is rewritten
         * only when something changed, and errors are only logged.
         */
        private void updateLocalBook(BookEntity book, int value, int responseCode) {
            try {
                String strJson = com.belrilor.dbviewer.sdk.utils.CommonUtils.readBookData(mActivity.getApplicationContext(), book.getFolderPath(), Constant.BOOK_BASIC_PATH);

                JSONObject jsonObject = new JSONObject(strJson);

                // Check if book is an online book
                boolean isOnlineBook = jsonObject.has("server_login_required") && jsonObject.has("public");
                boolean isChanged = false;
                if (isOnlineBook) {
                    String login_required = jsonObject.getString("server_login_required");
                    JSONArray array = jsonObject.getJSONArray("public");

                    if ("1".equals(login_required)) {
                        int public_value = array.getInt(4);

                        // Update the public value if it differs from the server one
                        if (public_value != value) {
                            array.put(4, value);
                            isChanged = true;
                        }

                        if (responseCode == 200) {
                            jsonObject.put("auth_required", 0);
                            isChanged = true;
                        }

                    }
                }

                // Save back the file if it is changed
                if (isChanged) {
                    File infoFile = new File(book.getFolderPath(), Constant.BOOK_BASIC_PATH);
                    FileOutputStream fos = new FileOutputStream(infoFile);
                    try {
                        // toString gives compact JSON, and getBytes uses the platform's default
                        // charset.
                        fos.write(jsonObject.toString().getBytes());
                    } finally {
                        fos.close();
                    }
                }
            } catch (Exception e) {
                Log.e("BookshelfDebug", "Update Local Book Text: ", e);
            }
        }

    }

    /**
     * Pressing dims the label and releasing selects the category stored in its tag. The breadcrumb
     * and the grid are then rebuilt for that category. Returning true keeps every touch event for
     * this view.
     */
    private class LinkCategoryListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((TextView) v).setTextColor(Color.argb(255, 225, 225, 225));
                    break;
                case MotionEvent.ACTION_UP:
                    ((TextView) v).setTextColor(Color.BLACK);
                    mSelectedCategoryId = (Integer) v.getTag();
                    createLinkCategory();
                    mPresenter.reloadAllBooks(mSelectedCategoryId);
                    mAdapter.notifyDataSetChanged();
                    setTextSelectAll();
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Pressing dims the icon and releasing returns to the root, -1: the breadcrumb row is emptied
     * and all books are reloaded.
     */
    private class IconCategoryListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.2f);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    mSelectedCategoryId = -1;
                    createLinkCategory();
                    mPresenter.reloadAllBooks(mSelectedCategoryId);
                    mAdapter.notifyDataSetChanged();
                    setTextSelectAll();
                default:
                    break;
            }
            return true;
        }
    }

    // Copies the app database and zips the downloaded data, then shares both with the target app
    public void detaMigration() {
        try {
            // The data folder is the app's external files directory plus
            // Constant.PATH_FOLDER_DOWNLOAD, and the database copy goes to the cache directory.
            String localDataPath = mActivity.getExternalFilesDir(null) + Constant.PATH_FOLDER_DOWNLOAD;
            String localAppPath = mActivity.getDatabasePath("AppInfo.db").getPath();

            File localAppFile = new File(localAppPath);

            File localAppFileCache = new File(mActivity.getCacheDir(), "AppInfo.db");

            // The database file is copied only if it exists. The share below still adds a URI for
            // the cache copy either way.
            if (localAppFile.exists() && localAppFile.isFile()) {
                InputStream in = new FileInputStream(localAppFile);
                OutputStream out = new FileOutputStream(localAppFileCache);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }

            File data = new File(localDataPath);

            try {
                // A failed zip is only printed, and the share is still attempted with whatever
                // archive exists.
                MyBookshelfScreen.zipDirectory(data, mActivity.getExternalCacheDir() + "/downloadData.zip");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sends both files in one ACTION_SEND_MULTIPLE intent to a single fixed package. The
            // FileProvider URIs carry a read grant, and FLAG_ACTIVITY_NEW_TASK starts the receiver
            // in its own task.
            Intent sendIntent = new Intent();
            sendIntent.setType("application/octet-stream");
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setPackage("jp.co.kotonet.meclib");
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(FileProvider.getUriForFile(mActivity, "com.belrilor.meclib.fileprovider", localAppFileCache));
            uris.add(FileProvider.getUriForFile(mActivity, "com.belrilor.meclib.fileprovider", new File(mActivity.getExternalCacheDir(), "downloadData.zip")));

            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every file under folder into one zip at the given path. Entry names are relative to
     * folder, and the stream is closed even when zipping fails.
     */
    public static void zipDirectory(File folder, String parentFolder) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(parentFolder);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        try {
            zipFolder(folder, folder.getPath(), zipOutputStream);
        } finally {
            zipOutputStream.close();
        }
    }

    /**
     * Recurses into subdirectories while parentFolder stays the top folder's path, so names stay
     * relative to it: /x/data/b/c.txt under /x/data becomes "b/c.txt". Empty directories produce
     * no entries.
     */
    private static void zipFolder(File folder, String parentFolder, ZipOutputStream zipOutputStream) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                zipFolder(file, parentFolder, zipOutputStream);
                continue;
            }
            zipOutputStream.putNextEntry(new ZipEntry(file.getPath().substring(parentFolder.length() + 1)));
            BufferedInputStream bi = new BufferedInputStream(new FileInputStream(file));
            try {
                // Each file is copied in 4KB blocks, and its entry is closed before the next file
                // starts.
                byte[] buff = new byte[4096];
                int res;

                while ((res = bi.read(buff)) != -1) {
                    zipOutputStream.write(buff, 0, res);
                }
                zipOutputStream.closeEntry();
            } finally {
                bi.close();
            }
        }
    }


}
