/*
 * Splash fragment that waits for several independent conditions before choosing the first real
 * screen. On creation it reads any VIEW intent through LibraryPresenter, stores or clears login
 * cookies, and records a target: a book URL, a library URL or a download URL. It also may start a
 * database conversion and always starts a background TaskList. That task loads data, checks the
 * network and fires a version request whose callbacks set more flags. goToNextScreen only acts
 * once all flags are true, and the mIsNotComplete latch stops it from acting a second time.
 */
package com.belrilor.dbviewer.ui.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.DatabaseHelper;
import com.belrilor.dbviewer.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.presenter.DownloadItemPresenter;
import com.belrilor.dbviewer.presenter.DownloadPresenter;
import com.belrilor.dbviewer.presenter.LibraryPresenter;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.ui.view.IDbInfo;
import com.belrilor.dbviewer.ui.view.ISplashView;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the Volley listeners so that checkUpdate can pass this fragment as both the success
 * and the error callback of the version request.
 */
public class SplashScreen extends BaseFragment implements Response.Listener<String>, Response.ErrorListener, ISplashView {

    private static final String TAG = SplashScreen.class.getSimpleName();

    /**
     * Set only by the delayed runnable once Constant.SPLASH_SCREEN_TIME has elapsed, so the splash
     * stays visible at least that long.
     */
    private boolean m3sCondition = false;

    /**
     * Tracks whether the fragment is between onResume and onPause, so navigation never starts
     * while the fragment is paused.
     */
    private boolean mIsResumed = false;

    private boolean mIsTaskDone = false;

    /**
     * True at once when the network is up; when it is down, it is set only after the user
     * dismisses the no-connection dialog.
     */
    private boolean mCheckInternetDone = false;

    private boolean mIsUpdateChecked = false;

    /**
     * One-shot latch: goToNextScreen clears it on its first full pass, so later calls from other
     * callbacks do nothing.
     */
    private boolean mIsNotComplete = true;

    private boolean mIsOnlineMode = true;

    /**
     * Set when a book viewer was opened, so the next onResume (returning from the viewer) routes
     * on to the bookshelf or the library.
     */
    private boolean mIsGoOut = false;

    private String mDownloadUrl;

    private String mOpenLibraryUrl;

    private String mOpenBookUrl;

    private String mDownloadCookie;

    private int mOpenBookPage;

    private LibraryPresenter mLibraryPresenter;

    private View mHeader;

    private DatabaseHelper mDatabaseHelper;

    private static final String OPEN_PLAY_STORE_URI_FORMAT = "market://details?id=%s";

    private static final String OPEN_PLAY_STORE_URL_FORMAT = "https://play.google.com/store/apps/details?id=%s";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // disable header
        mHeader = (View) mActivity.setHeader(R.layout.header_category_screen).getParent();
        mHeader.setVisibility(View.GONE);

        mLibraryPresenter = new LibraryPresenter(mActivity, mActivity.getBookPresenter(), this);

        View rootView = inflater.inflate(R.layout.fragment_splash_screen, container, false);

        mDatabaseHelper = DatabaseHelper.getInstance();

        // Each condition's source calls goToNextScreen itself; whichever of them finishes last
        // triggers navigation.
        rootView.postDelayed(new Runnable() {

            @Override
            public void run() {

                m3sCondition = true;
                goToNextScreen();
            }
        }, Constant.SPLASH_SCREEN_TIME);

        // check extras
        Intent intent = mActivity.getIntent();
        // Only VIEW intents carry a target. Otherwise all the target URLs stay null, and
        // goToNextScreen falls through to the default-book check.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {

            Uri data = intent.getData();
            mLibraryPresenter.setData(data);

            // With no catalog, the intent is treated as an action: no action opens the host
            // library, "login" stores the cookie, and "logout" wipes the stored credentials.
            if (mLibraryPresenter.getCatalog() == null) {

                String action = mLibraryPresenter.getAction();
                if (action == null) {

                    mOpenLibraryUrl = mLibraryPresenter.getHostUrl();
                } else if (action.equals("login")) {

                    String uid = mLibraryPresenter.getUid();
                    String cookie = mLibraryPresenter.getCookie();
                    // An empty or missing cookie leaves the stored credentials untouched.
                    if (cookie != null && !cookie.isEmpty()) {

                        SharedPreferences preferences = mActivity.getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("COOKIE", cookie);
                        editor.putString("COOKIE_USERNAME", uid);
                        editor.commit();

                        // The hashed-password check makes a network call, so it runs off the UI
                        // thread. Any exception is handed to onPostExecute, which shows it as a
                        // no-connection toast.
                        new AsyncTask<Void, Void, Exception>() {

                            @Override
                            protected Exception doInBackground(Void... params) {

                                try {

                                    AuthenticatePresenter.getInstance().checkHashedPassword(mLibraryPresenter.getHostUrl());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return e;
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Exception result) {

                                if (result != null) {
                                    Toast.makeText(mActivity, R.string.msg_no_internet_connection, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (action.equals("logout")) {

                    // In SharedPreferences, putting a null string removes that key, so these five
                    // entries are cleared.
                    SharedPreferences.Editor editor = mActivity.getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                    editor.putString("COOKIE", null);
                    editor.putString("COOKIE_USERNAME", null);
                    editor.putString("COOKIE_PASSWORD", null);
                    editor.putString("COOKIE_PASSWORD_HASHED", null);
                    editor.putString("COOKIE_PASSWORD_WHICH", null);
                    editor.commit();
                }
            } else if (mLibraryPresenter.isDownload()) {

                String cookie = mLibraryPresenter.getCookie();
                String uid = mLibraryPresenter.getUid();

                if (cookie != null && !cookie.isEmpty()) {

                    SharedPreferences.Editor editor = mActivity.getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                    editor.putString("COOKIE", cookie);
                    editor.putString("COOKIE_USERNAME", uid);
                    editor.commit();
                }

                mDownloadUrl = mLibraryPresenter.getOnlineUrl();
                mDownloadCookie = cookie;
            } else {

                mOpenBookUrl = mLibraryPresenter.getOnlineUrl();
                mOpenBookPage = mLibraryPresenter.getPage();
            }
        }

        // TaskList is started before the conversion; it polls isUpgrade and blocks until the
        // conversion clears that flag.
        new TaskList().execute();

        //Trigger convert data
        if (mDatabaseHelper.isUpgrade()) {
            Toast.makeText(mActivity, R.string.hint_convert_data_start, Toast.LENGTH_SHORT).show();
            startUpgradeData();
        }

        return rootView;
    }

    /**
     * Converts the stored data: every row is read and grouped by table, the database is emptied,
     * and the rows are written back.
     */
    private void startUpgradeData() {
        new AsyncTask<Void, Void, Exception>() {

            private Dialog mDialog;

            @Override
            protected void onPreExecute() {

                mDialog = CommonUtils.showCancelableProgressDialog(mActivity, mActivity.getSupportFragmentManager(), mActivity.getResources().getString(R.string.msg_convert_data_loading), null);
            }

            @Override
            protected Exception doInBackground(Void... params) {

                try {

                    List<IDbInfo> data = mDatabaseHelper.loadDatabase();
                    Map<String, List<ContentValues>> map = new HashMap<>();
                    // Rows whose getValues is null are dropped. Within a table, rows keep their
                    // load order, but the HashMap gives no order across tables.
                    for (IDbInfo row : data) {
                        String tablename = row.getTableName();
                        ContentValues values = row.getValues();

                        if (values != null) {

                            if (!map.containsKey(tablename)) {

                                map.put(tablename, new ArrayList<ContentValues>());
                            }

                            map.get(tablename).add(values);
                        }
                    }

                    // Runs only after all rows are in memory; from here until the reinserts
                    // finish, the data exists only in the map.
                    mDatabaseHelper.clearAll();
                    for (Map.Entry<String, List<ContentValues>> entry : map.entrySet()) {

                        for (ContentValues values : entry.getValue()) {
                            SQLiteDatabase db = null;
                            // sticky notes live in the SDK database
                            if (entry.getKey().equals("t_sticky_note")) {
                                db = com.belrilor.dbviewer.sdk.model.database.DatabaseHelper.getConnection(mActivity.getApplicationContext()).getWritableDatabase();
                            } else {
                                db = mDatabaseHelper.getWritableDatabase();
                            }
                            db.insert(entry.getKey(), null, values);
                            // Each t_mybook row also gets a book-category link row with the same
                            // book_id and category_id -1.
                            if (entry.getKey().equals("t_mybook")) {
                                ContentValues vl = new ContentValues();
                                vl.put("book_id", values.getAsInteger("book_id"));
                                vl.put("category_id", -1);

                                db.insert(" t_book_category", null, vl);
                            }
                        }
                    }

                    map.clear();

                    mDatabaseHelper.loadReadingBook();
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(final Exception result) {

                BaseDialog.getInstance().remove(mDialog);

                // On failure, the user's confirmation wipes the partly converted data and clears
                // the upgrade flag. The waiting TaskList stays blocked until that tap; on success
                // the flag is cleared at once.
                if (result != null) {
                    CommonUtils.showMessageDialog(mActivity, mActivity.getSupportFragmentManager(), null, mActivity.getString(R.string.msg_convert_data_failed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mDatabaseHelper.clearAll();
                            mDatabaseHelper.clearUpgradeFlag();
                        }
                    });
                } else {
                    mDatabaseHelper.clearUpgradeFlag();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsResumed = true;
        // On the first resume this may complete the splash. Later calls return early because
        // mIsNotComplete is already false.
        goToNextScreen();

        // reload bookshelf
        if (mIsGoOut) {

            if (mOpenLibraryUrl == null) {
                mActivity.goMyBookshelf(mDownloadUrl, mDownloadCookie, false);
            } else {
                mActivity.goLibrary(mOpenLibraryUrl);
            }
        }
    }

    @Override
    public void onPause() {

        mIsResumed = false;
        super.onPause();
    }

    /**
     * Synchronized because the flags it reads are also written by the background TaskList. The
     * condition's last term makes the body run at most once.
     */
    private synchronized void goToNextScreen() {

        if (m3sCondition && mIsResumed && mIsTaskDone && mCheckInternetDone && mIsUpdateChecked && mIsNotComplete) {

            mIsNotComplete = false;
            // restart downloading
            if (DownloadItemScreen.mDownloadItemPresenter != null) {
                DownloadItemScreen.mDownloadItemPresenter.setIsStopDownloadFile(true);
                DownloadItemScreen.mDownloadItemPresenter.setIsStopAsyncTask(true);
            }
            DownloadItemScreen.mDownloadItemPresenter = new DownloadItemPresenter(mActivity, null);
            DownloadItemScreen.mDownloadItemPresenter.executeDownloading();

            // A book link is honoured only in online mode. Offline, or after a failed version
            // request, it falls through to the bookshelf or library branch.
            if (mOpenBookUrl != null && mIsOnlineMode) {

                if (CommonUtils.isViewBookOnline(mOpenBookUrl)) {

                    mActivity.startViewBook(mOpenBookUrl, mOpenBookPage, null, null);
                } else {

                    mActivity.startViewBook("http://" + mOpenBookUrl, mOpenBookPage, null, null);
                }

                mIsGoOut = true;

                // remove reading book data
                SharedPreferences preferences = mActivity.getSharedPreferences("shared_data", Context.MODE_PRIVATE);
                // The "book" entry in "shared_data" is removed so the reading-book data does not
                // carry over once this link's book opens.
                preferences.edit().remove("book").apply();
            } else {

                mIsGoOut = false;

                // A migration value of exactly "1", with existing data, goes to the bookshelf
                // first, before library or download targets are looked at.
                if (mLibraryPresenter.existsData() && "1".equals(mLibraryPresenter.getMigration())) {

                    mActivity.goMyBookshelf(mDownloadUrl, true);
                } else if (mOpenLibraryUrl == null) {

                    if (mDownloadUrl == null || mDownloadUrl.isEmpty()) {

                        // With no link target at all, the presenter checks the default book list.
                        // It can then call the progress, time-out and goMyBookshelf callbacks
                        // below.
                        mLibraryPresenter.checkListBookDefault();
                    } else {

                        mActivity.goMyBookshelf(mDownloadUrl, mDownloadCookie, false);
                    }
                } else {

                    mActivity.goLibrary(mOpenLibraryUrl);
                }
            }
        }
    }

    @Override
    public void goMyBookshelf() {

        mActivity.goMyBookshelf(null, false);
    }

    private void checkUpdate() {

        String url = "http://version-check.example/api/get_version.php";
        // Both the response and the error come back to this fragment, in onResponse or
        // onErrorResponse, and each ends by setting mIsUpdateChecked.
        StringRequest request = AuthenticatePresenter.getInstance().createRequest(url, this, this);
        DownloadPresenter.getInstance().addToRequestQueue(request);
    }

    /**
     * Shared by the two default-book dialog callbacks; the null check stops a second progress
     * dialog from being stacked.
     */
    Dialog mDialog;

    @Override
    public void showProgressDialogDownloadBookDefault() {

        if (mDialog == null) {
            mDialog = CommonUtils.showCancelableProgressDialog(mActivity, mActivity.getSupportFragmentManager(), mActivity.getResources().getString(R.string.msg_download_book_default_data_loading), null);
        }
    }

    @Override
    public void dismissProgressDialogDownloadBookDefault() {

        BaseDialog.getInstance().remove(mDialog);
    }

    private class TaskList extends AsyncTask<Void, Void, Boolean> implements DialogInterface.OnClickListener {

        /**
         * Polls every 2 seconds until the conversion clears the upgrade flag. An interrupt is
         * printed and the loop keeps waiting.
         */
        private void waitingForUpgradeDb() {

            while (mDatabaseHelper.isUpgrade()) {

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            waitingForUpgradeDb();

            // load data in background
            mActivity.getBookPresenter().loadData();

            mActivity.getDownloadReceiver().notifyMainProcessStarted();

            // Offline, mCheckInternetDone stays false until the dialog's onClick. The dialog is
            // posted to the UI thread because this code runs in the background.
            if (!CommonUtils.isNetworkAvailable(mActivity)) {

                mIsOnlineMode = false;

                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        CommonUtils.showMessageDialog(mActivity, getFragmentManager(), null, getResources().getString(R.string.msg_no_internet_connection), TaskList.this);
                    }
                });
            } else {

                mIsOnlineMode = true;
                mCheckInternetDone = true;
            }

            // The version request is queued even when offline; its error callback then finds
            // mIsOnlineMode false and skips a second dialog.
            checkUpdate();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (mLibraryPresenter == null) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
            // doInBackground always returns true, so this marks the task done once the background
            // work ends.
            mIsTaskDone = result;
            goToNextScreen();

            // Company data is loaded after the navigation check, and the menu is rebuilt from the
            // list it produced.
            mLibraryPresenter.loadCompanyData();

            mActivity.refreshMenu(mLibraryPresenter.getCompanyList());
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();

            // This dialog only appears offline, so the click is what finally satisfies the network
            // condition.
            if (!mCheckInternetDone) {

                mCheckInternetDone = true;
            }

            goToNextScreen();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // The first failure while online shows a dialog and waits for the tap. If offline mode was
        // already set by TaskList, the check is marked done with no further dialog.
        if (mIsOnlineMode) {

            mIsOnlineMode = false;

            CommonUtils.showMessageDialog(mActivity, getFragmentManager(), null, getResources().getString(R.string.msg_no_internet_connection), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    mIsUpdateChecked = true;
                    dialog.dismiss();
                    goToNextScreen();
                }
            });
        } else {

            mIsUpdateChecked = true;
            goToNextScreen();
        }
    }

    @Override
    public void onResponse(String response) {
        int versionCode;
        try {
            // The installed versionCode is compared with the server text. If the package lookup
            // fails, 200 is used in its place.
            versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = 200;
        }
        try {

            // Dots are stripped before parsing: for example "2.1.5" becomes 215, so an installed
            // code of 210 triggers the prompt. The prompt is skipped while a book link is pending.
            if (versionCode < Integer.valueOf(response.replace(".", "")) && mOpenBookUrl == null) {

                // "No" continues navigation. "Yes" marks the check done and opens the store, so
                // the splash finishes on the next onResume.
                CommonUtils.showConfirmDialog(mActivity, getFragmentManager(), getResources().getString(R.string.msg_splash_screen_has_update), getResources().getString(R.string.msg_no), getResources().getString(R.string.msg_yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                mIsUpdateChecked = true;
                                dialog.dismiss();
                                goToNextScreen();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                mIsUpdateChecked = true;
                                goToPlayStore();
                            }
                        }, null);

                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        mIsUpdateChecked = true;
        goToNextScreen();
    }

    private void goToPlayStore() {

        String packageName = mActivity.getPackageName();
        try {

            // The market: URI opens the store app; if no activity handles it, the same package
            // page is opened as a web URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(OPEN_PLAY_STORE_URI_FORMAT, packageName))));
        } catch (ActivityNotFoundException e) {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(OPEN_PLAY_STORE_URL_FORMAT, packageName))));
        }
    }

    @Override
    public boolean onBackPressed() {

        // move to home
        mActivity.moveTaskToBack(true);
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // enable header
        mHeader.setVisibility(View.VISIBLE);
        mHeader = null;
    }

    @Override
    public void showMessageTimeOutGetBookDefault() {

        // Once the default-book download times out, confirming the message continues to the
        // bookshelf with no download target.
        CommonUtils.showMessageDialog(mActivity, null,  getResources().getString(R.string.splash_screen_add_list_books_default_time_out), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        goMyBookshelf();
                    }
                }
        );
    }
}
