/*
 * Runs the app's single-activity shell: a drawer menu, a swappable header bar and a fragment area
 * whose current screen is tracked by a menu-item id stored as the fragment container's tag.
 * onCreate prepares the download folder, presenters and a download broadcast receiver, clears
 * stored credential entries and shows the splash screen. onNewIntent turns ACTION_VIEW links into
 * bookshelf, library, login/logout or book-viewer actions, each run 200 ms later. Header controls
 * are greyed out while the drawer is open and restored on close from per-id flags recorded by
 * setViewState. Key and touch events are consumed while BaseDialog reports a switch state.
 */
package com.belrilor.dbviewer.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.DatabaseHelper;
import com.belrilor.dbviewer.model.entity.CompanyEntity;
import com.belrilor.dbviewer.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.presenter.BookPresenter;
import com.belrilor.dbviewer.presenter.DownloadPresenter;
import com.belrilor.dbviewer.presenter.FavoritePresenter;
import com.belrilor.dbviewer.presenter.LibraryPresenter;
import com.belrilor.dbviewer.presenter.service.DownloadReceiver;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.ui.fragment.DownloadItemScreen;
import com.belrilor.dbviewer.ui.fragment.FavoriteScreen;
import com.belrilor.dbviewer.ui.fragment.HelpScreen;
import com.belrilor.dbviewer.ui.fragment.LibraryScreen;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;
import com.belrilor.dbviewer.ui.fragment.SplashScreen;
import com.belrilor.dbviewer.utils.Constant;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DBViewer extends BaseActivity implements View.OnClickListener, DrawerLayout.DrawerListener {
    private static final String TAG = "DBViewer";
    /**
     * Request code passed to requestPermissions for the storage read permission; it only
     * identifies that request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    /**
     * Enabled flags keyed by view id, written by setViewState and reapplied by closeSlide;
     * setHeader clears it so flags from an earlier header layout are not reused.
     */
    private Map<Integer, Boolean> mViewState = new HashMap<>();
    private AppBarLayout mHeaderContainer;
    private DrawerLayout mContentContainer;
    private View mFragmentContainer;
    private LinearLayout mMenuView;
    /**
     * Title label captured by setHeader; null until a header containing label_title is set, and
     * both setTitle overloads do nothing while it is null.
     */
    private TextView mTitle;
    /**
     * Pointer index recorded on ACTION_DOWN, -1 meaning none yet; onResume resets it, and
     * dispatchTouchEvent consumes events whose action index differs from it.
     */
    private int mActionIndex = -1;
    /**
     * Locale captured at creation and forced back onto every later configuration, so the UI
     * language stays fixed while this activity lives.
     */
    private Locale mLocale = null;
    private AuthenticatePresenter mAuthenticatePresenter;
    private DownloadReceiver mDownloadReceiver;
    private DownloadPresenter mDownloadPresenter;
    private BookPresenter mBookPresenter;
    /**
     * Last offset reported by the drawer; 0 means fully closed, and onDrawerStateChanged uses it
     * to tell an idle closed drawer from an idle open one.
     */
    private float mSlideOffset = 0;
    /**
     * True while header controls are greyed out for the drawer; it makes openSlide and closeSlide
     * act once per transition and makes setViewState only record flags.
     */
    private boolean mIsSlideOpening = false;

    /**
     * Id of the view that BaseActivity uses to host pushed screens.
     */
    @Override
    public int getViewContainerResId() {
        return R.id.container_fragment;
    }

    /**
     * The layout must contain container_header, container_content, container_fragment and
     * container_menu, which onCreate looks up by id.
     */
    @Override
    public int getContentViewResId() {
        return R.layout.activity_dbviewer;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Appends a client token to the process-wide default HTTP user-agent; getProperty must
        // return a non-null value or concat throws.
        System.setProperty("http.agent", System.getProperty("http.agent").concat(" Meclib/3.1.0"));
        // Makes sure the download folder under the app's external files directory exists; the
        // result of mkdirs is not checked.
        File nomedia = new File(getExternalFilesDir(null) + Constant.PATH_FOLDER_DOWNLOAD);
        if (!nomedia.exists()) {
            nomedia.mkdirs();
        }
        mLocale = getResources().getConfiguration().locale;
        mHeaderContainer = findViewById(R.id.container_header);
        mContentContainer = findViewById(R.id.container_content);
        mFragmentContainer = findViewById(R.id.container_fragment);

        mMenuView = findViewById(R.id.container_menu);
        mContentContainer.setDrawerListener(this);
        // Every static menu entry present at this point gets the activity as click listener;
        // company entries added later by refreshMenu set it themselves.
        for (int position = mMenuView.getChildCount() - 1; position >= 0; position--) {
            mMenuView.getChildAt(position).setOnClickListener(this);
        }

        FavoritePresenter.initClass();
        // The helper instance is not stored; only its construction with the application context
        // happens here.
        new DatabaseHelper(getApplicationContext());
        this.mAuthenticatePresenter = new AuthenticatePresenter(getApplicationContext());
        this.mBookPresenter = new BookPresenter(this);

        // The receiver is registered on the application context, the same context onDestroy
        // unregisters it from, so both calls must keep using it.
        mDownloadReceiver = new DownloadReceiver(this);
        IntentFilter broadcastFilter = new IntentFilter("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
        // From Android 13 a runtime registration must state whether it is exported;
        // RECEIVER_EXPORTED lets broadcasts from outside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(mDownloadReceiver, broadcastFilter, Context.RECEIVER_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(mDownloadReceiver, broadcastFilter);
        }
        // DownloadPresenter takes the book presenter and the receiver, so both must be built
        // before this line.
        this.mDownloadPresenter = new DownloadPresenter(this, this.mBookPresenter, this.mDownloadReceiver);
        // Writing null with putString removes the key, so each creation drops the stored user name
        // and password entries; the COOKIE entry is left in place. commit writes synchronously
        // before the splash screen shows.
        SharedPreferences.Editor editor = getBaseContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE | MODE_MULTI_PROCESS).edit();
        editor.putString("COOKIE_USERNAME", null);
        editor.putString("COOKIE_PASSWORD", null);
        editor.putString("COOKIE_PASSWORD_HASHED", null);
        editor.putString("COOKIE_PASSWORD_WHICH", null);
        editor.commit();
        pushScreen(SplashScreen.class);
        // The request is made only when the permission is missing and the system does not ask for
        // a rationale; when a rationale is due, nothing is requested here.
        if (CommonUtils.hasJellyBean() && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the dialog singleton that the activity is in the foreground and which fragment
        // manager to use; onPause sends the matching false.
        BaseDialog.getInstance().setActivityResumed(true, getSupportFragmentManager());
        ViewDBService.clearDownloadedBook();
        // Clears the recorded pointer so an index left from before the pause cannot block new
        // touches.
        this.mActionIndex = -1;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only view links arriving after the receiver reports the main process started are routed;
        // every other intent goes straight to super.
        if (this.mDownloadReceiver != null && this.mDownloadReceiver.isMainProcessStarted() &&
                intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Parsed link branches in this order: migration flag "1", then no catalog (library or
            // login/logout), then download, else open the book directly.
            final LibraryPresenter presenter = new LibraryPresenter(this, this.mBookPresenter);
            presenter.setData(intent.getData());
            if ("1".equals(presenter.getMigration())) {
                // Each branch posts its work 200 ms later on a Handler bound to the main thread's
                // looper, where onNewIntent runs.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        DBViewer.this.goMyBookshelf(null, true);
                    }
                };
                handler.postDelayed(r, 200);
            } else if (presenter.getCatalog() == null) {
                final String action = presenter.getAction();
                if (action == null) {
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            DBViewer.this.goLibrary(presenter.getHostUrl());
                        }
                    };
                    handler.postDelayed(r, 200);
                } else {
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            // A login with a null or empty cookie changes nothing; otherwise the
                            // cookie and user id are stored before the password check runs.
                            if (action.equals("login")) {
                                String username = presenter.getUid();
                                String cookie = presenter.getCookie();
                                if (cookie != null && !cookie.isEmpty()) {
                                    // Mode 4 equals MODE_MULTI_PROCESS, the same value onCreate
                                    // gets from MODE_PRIVATE (0) combined with MODE_MULTI_PROCESS
                                    // (4).
                                    SharedPreferences sharedPref = DBViewer.this.getBaseContext().getSharedPreferences("MyPrefsFile", 4);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("COOKIE", cookie);
                                    editor.putString("COOKIE_USERNAME", username);
                                    editor.commit();
                                    // checkHashedPassword runs on the shared thread pool; any
                                    // exception it throws is caught and the task returns null, so
                                    // the stored cookie stays either way.
                                    AsyncTask<Void, Void, Exception> asyncTask = new AsyncTask<Void, Void, Exception>() {
                                        @SuppressLint({"StaticFieldLeak"})
                                        protected Exception doInBackground(Void... voids) {
                                            try {
                                                DBViewer.this.mAuthenticatePresenter.checkHashedPassword(presenter.getHostUrl());
                                            } catch (Exception e) {
                                            }
                                            return null;
                                        }
                                    };
                                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                            } else if (action.equals("logout")) {
                                SharedPreferences sharedPref = DBViewer.this.getBaseContext().getSharedPreferences("MyPrefsFile", 4);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("COOKIE", null);
                                editor.putString("COOKIE_USERNAME", null);
                                editor.putString("COOKIE_PASSWORD", null);
                                editor.putString("COOKIE_PASSWORD_HASHED", null);
                                editor.putString("COOKIE_PASSWORD_WHICH", null);
                                editor.commit();
                            }
                        }
                    };
                    handler.postDelayed(r, 200);
                }
            } else if (presenter.isDownload()) {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        String cookie = presenter.getCookie();
                        String userId = presenter.getUid();
                        if (cookie == null || cookie.isEmpty()) {
                            DBViewer.this.goMyBookshelf(presenter.getOnlineUrl(), false);
                        } else {
                            SharedPreferences sharedPref = DBViewer.this.getBaseContext().getSharedPreferences("MyPrefsFile", 4);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("COOKIE", cookie);
                            editor.putString("COOKIE_USERNAME", userId);
                            editor.commit();
                            DBViewer.this.goMyBookshelf(presenter.getOnlineUrl(), cookie, false);
                        }
                    }
                };
                handler.postDelayed(r, 200);
            } else {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        if (com.belrilor.dbviewer.utils.CommonUtils.isViewBookOnline(presenter.getOnlineUrl())) {
                            DBViewer.this.startViewBook(presenter.getOnlineUrl(), presenter.getPage(), null, null);
                        } else {
                            DBViewer.this.startViewBook("http://" + presenter.getOnlineUrl(), presenter.getPage(), null, null);
                        }
                    }
                };
                handler.postDelayed(r, 200);
            }
        }
        // super runs after the delayed work is posted, so the routing above does not wait on it.
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If a locale was captured it overrides the incoming one; otherwise the first change
        // captures it. The result is then pushed into the base context's resources.
        if (this.mLocale != null) {
            newConfig.locale = this.mLocale;
        } else {
            this.mLocale = newConfig.locale;
        }
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any returning child activity: drops the "book" entry from shared_data, clears
        // the analytics tracking id and reloads the bookshelf if it is the current screen.
        this.getSharedPreferences("shared_data", MODE_PRIVATE | MODE_MULTI_PROCESS).edit().remove("book").apply();
        AnalyticsTrackers.getInstance().setTrackingId(null);
        if (this.mCurrentFragment instanceof MyBookshelfScreen) {
            ((MyBookshelfScreen) this.mCurrentFragment).reloadBooks();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        BaseDialog.getInstance().setActivityResumed(false, getSupportFragmentManager());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate on the same application context; the receiver
        // lives exactly as long as the activity.
        getApplicationContext().unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }

    @SuppressLint("InflateParams")
    public void refreshMenu(List<CompanyEntity> data) {
        // Removes every child past the static count: with 4 static items and 7 children it removes
        // 3 starting at index 4.
        mMenuView.removeViews(Constant.MENU_STATIC_ITEMS_COUNT, mMenuView.getChildCount() - Constant.MENU_STATIC_ITEMS_COUNT);
        // Walks the list backwards while appending, so [A, B, C] shows in the menu as C, B, A.
        for (int i = data.size() - 1; i >= 0; i--) {
            CompanyEntity entity = data.get(i);
            View view = getLayoutInflater().inflate(R.layout.item_company, mMenuView, false);
            ((Button) view).setText(entity.getCompanyName());
            view.setTag(entity.getCompanyId());
            view.setOnClickListener(this);
            mMenuView.addView(view);
        }
    }

    @SuppressLint("InflateParams")
    public View setHeader(@LayoutRes int layout) {
        Integer id = (Integer) mHeaderContainer.getTag();
        ViewGroup view;
        if (id == null || id != layout) {
            mHeaderContainer.removeAllViews();
            view = (ViewGroup) getLayoutInflater().inflate(layout, mHeaderContainer, false);
            com.belrilor.dbviewer.utils.CommonUtils.setupViewInitial(view, this);
            mHeaderContainer.addView(view);
            mHeaderContainer.setTag(layout);
        } else {
            view = (ViewGroup) mHeaderContainer.getChildAt(0);
            view.setVisibility(View.VISIBLE);
        }
        // Flags from the previous header are dropped before its children are processed again.
        mViewState.clear();
        // Title is captured, back locks the drawer closed, menu unlocks it, and every other child
        // is hidden until callers show it. With both buttons present, the one at the lower index
        // is handled last and its lock mode wins.
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            View child = view.getChildAt(i);
            int tempId = child.getId();
            switch (tempId) {
                case R.id.label_title:
                    mTitle = (TextView) child;
                    break;
                case R.id.button_back:
                    mContentContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    child.setOnClickListener(this);
                    break;
                case R.id.button_menu:
                    mContentContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    child.setOnClickListener(this);
                    break;
                default:
                    child.setVisibility(View.GONE);
                    break;
            }
        }
        return view;
    }

    /**
     * The path gets a trailing separator and the page goes from 1-based to 0-based, so page 1 is
     * sent as 0; the result returns through onActivityResult.
     */
    public void startViewBook(String targetPath, int targetPage, String searchText, String bookUrl) {
        Log.d(TAG, "Open SC009 With Path = " + targetPath + " [page = " + targetPage + "] [search = " + searchText + "]");
        Intent intent = new Intent(this, ViewDBActivity.class);
        intent.putExtra("book", targetPath + File.separator);
        intent.putExtra("page", targetPage - 1);
        intent.putExtra("search_text", searchText);
        intent.putExtra("book_url", bookUrl);
        startActivityForResult(intent, Constant.REQUEST_CODE_VIEW_BOOK);
    }

    /**
     * Same launch as the overload above, with the book status added as an extra.
     */
    public void startViewBook(String targetPath, int targetPage, String searchText, int status, String bookUrl) {
        Log.d(TAG, "Open SC009 With Path = " + targetPath + " [page = " + targetPage + "] [search = " + searchText + "]");
        Intent intent = new Intent(this, ViewDBActivity.class);
        intent.putExtra("book", targetPath + File.separator);
        intent.putExtra("page", targetPage - 1);
        intent.putExtra("search_text", searchText);
        intent.putExtra("book_status", status);
        intent.putExtra("book_url", bookUrl);
        startActivityForResult(intent, Constant.REQUEST_CODE_VIEW_BOOK);
    }

    /**
     * If the bookshelf is not the tagged screen, its arguments are supplied through instantiate
     * and the screen is pushed; otherwise a migration request calls detaMigration and a non-null
     * URL loads the book in place.
     */
    public void goMyBookshelf(String url, boolean isMigration) {
        Integer id = (Integer) this.mFragmentContainer.getTag();
        if (id == null || id != R.id.menu_item_my_bookshelf) {
            Bundle data = new Bundle();
            data.putString(Constant.DOWNLOAD_URL_FROM_EXTERNAL_PARAMS, url);
            data.putBoolean("executeMigration", isMigration);
            instantiate(MyBookshelfScreen.class, data);
            pushScreen(MyBookshelfScreen.class);
            this.mFragmentContainer.setTag(R.id.menu_item_my_bookshelf);
        } else if (Boolean.TRUE.equals(isMigration) && this.mCurrentFragment instanceof MyBookshelfScreen) {
            ((MyBookshelfScreen) this.mCurrentFragment).detaMigration();
        } else if (url != null && this.mCurrentFragment instanceof MyBookshelfScreen) {
            ((MyBookshelfScreen) this.mCurrentFragment).loadBook(url, null);
        }
    }

    /**
     * Same routing as the overload above, but the new screen gets the cookie instead of a
     * migration flag.
     */
    public void goMyBookshelf(String url, String cookie, boolean isMigration) {
        Integer id = (Integer) this.mFragmentContainer.getTag();
        if (id == null || id != R.id.menu_item_my_bookshelf) {
            Bundle data = new Bundle();
            data.putString(Constant.DOWNLOAD_URL_FROM_EXTERNAL_PARAMS, url);
            data.putString(Constant.DOWNLOAD_COOKIE_FROM_EXTERNAL_PARAMS, cookie);
            instantiate(MyBookshelfScreen.class, data);
            pushScreen(MyBookshelfScreen.class);
            this.mFragmentContainer.setTag(R.id.menu_item_my_bookshelf);
        } else if (Boolean.TRUE.equals(isMigration) && this.mCurrentFragment instanceof MyBookshelfScreen) {
            ((MyBookshelfScreen) this.mCurrentFragment).detaMigration();
        } else if (url != null && this.mCurrentFragment instanceof MyBookshelfScreen) {
            ((MyBookshelfScreen) this.mCurrentFragment).loadBook(url, null);
        }
    }

    /**
     * A slash is appended to the host URL; tagging the container as library makes later library
     * and company menu clicks re-instantiate instead of pushing.
     */
    public void goLibrary(String hostUrl) {
        Log.d(TAG, "Open Library Screen With: " + hostUrl);
        Bundle data = new Bundle();
        data.putString("LIBRARY_URL_ARGUMENT_NAME", hostUrl + "/");
        pushScreen(LibraryScreen.class, data);
        mFragmentContainer.setTag(R.id.menu_item_library);
    }

    /**
     * A null view is handled as the bookshelf item; the drawer is closed after every click,
     * whatever the branch.
     */
    public void onClick(View v) {
        int id = v != null ? v.getId() : R.id.menu_item_my_bookshelf;
        switch (id) {
            case R.id.button_menu:
                if (mContentContainer.isDrawerOpen(GravityCompat.START)) {
                    mContentContainer.closeDrawer(GravityCompat.START);
                } else {
                    // Opening is posted so it runs after the current click has finished
                    // dispatching.
                    mContentContainer.post(new Runnable() {
                        public void run() {
                            mContentContainer.openDrawer(GravityCompat.START);
                        }
                    });
                }
                break;
            case R.id.button_back:
                onBackPressed();
                break;
            case R.id.menu_item_favorite:
                // Each menu branch compares the container tag with the clicked id, so tapping the
                // current screen's item does not push it again.
                Integer tagId = (Integer) mFragmentContainer.getTag();
                if (tagId == null || tagId != id) {
                    pushScreen(FavoriteScreen.class);
                    mFragmentContainer.setTag(id);
                }
                break;
            case R.id.menu_item_help:
                Integer tagId2 = (Integer) mFragmentContainer.getTag();
                if (tagId2 == null || tagId2 != id) {
                    pushScreen(HelpScreen.class);
                    mFragmentContainer.setTag(id);
                }
                break;
            case R.id.menu_item_my_bookshelf:
                Integer tagId3 = (Integer) mFragmentContainer.getTag();
                if (tagId3 == null || tagId3 != id) {
                    pushScreen(MyBookshelfScreen.class);
                    // Empties the argument bundle of the fragment just pushed; getArguments must
                    // be non-null here.
                    mCurrentFragment.getArguments().clear();
                    mFragmentContainer.setTag(id);
                }
                break;
            case R.id.menu_item_download_content:
                Integer tagId4 = (Integer) mFragmentContainer.getTag();
                if (tagId4 == null || tagId4 != id) {
                    pushScreen(DownloadItemScreen.class);
                    mCurrentFragment.getArguments().clear();
                    mFragmentContainer.setTag(id);
                }
                break;
            case R.id.menu_item_library:
                Integer tagId5 = (Integer) mFragmentContainer.getTag();
                // When the library or a company is already shown, the LibraryScreen is
                // re-instantiated with the new arguments instead of pushing another one.
                if (tagId5 == null || !(tagId5 == R.id.menu_item_company || tagId5 == R.id.menu_item_library)) {
                    pushScreen(LibraryScreen.class, new Bundle());
                } else {
                    instantiate(LibraryScreen.class, new Bundle());
                }
                mFragmentContainer.setTag(id);
                break;
            case R.id.menu_item_company:
                // Reads the company id from the tag set in refreshMenu; this branch needs a
                // non-null view.
                int companyId = (Integer) v.getTag();
                Bundle data = new Bundle();
                data.putInt("LIBRARY_ID_ARGUMENT_NAME", companyId);
                Integer tagId6 = (Integer) mFragmentContainer.getTag();
                if (tagId6 == null || !(tagId6 == R.id.menu_item_company || tagId6 == R.id.menu_item_library)) {
                    pushScreen(LibraryScreen.class, data);
                } else {
                    instantiate(LibraryScreen.class, data);
                }
                mFragmentContainer.setTag(id);
                break;
        }
        mContentContainer.closeDrawer(GravityCompat.START);
    }

    public void setTitle(CharSequence title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    public void setTitle(int titleId) {
        if (mTitle != null) {
            mTitle.setText(titleId);
        }
    }

    /**
     * Back closes an open drawer first and only otherwise leaves the screen.
     */
    public void onBackPressed() {
        if (mContentContainer.isDrawerOpen(GravityCompat.START)) {
            mContentContainer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Key code 4 is KEYCODE_BACK and is only logged; every key event is consumed while the dialog
     * reports a switch state.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == 4) {
            Log.d(TAG, "Back Pressed");
        }
        if (BaseDialog.getInstance().isSwitchState()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The raw action keeps pointer-index bits: 0 is ACTION_DOWN, and 1, 3, 4, 5, 6 are UP, CANCEL,
     * OUTSIDE, POINTER_DOWN and POINTER_UP for index 0. A second finger's POINTER_DOWN arrives as
     * 0x105 with index 1, falls to default and is then consumed below.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case 0:
                if (this.mActionIndex == -1) {
                    this.mActionIndex = event.getActionIndex();
                    break;
                }
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                break;
            default:
                if (this.mActionIndex == -1) {
                    this.mActionIndex = -1;
                    break;
                }
                break;
        }
        // Events are passed on only when no dialog switch is active and their action index matches
        // the recorded one.
        if (BaseDialog.getInstance().isSwitchState() || event.getActionIndex() != this.mActionIndex) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public ViewGroup getViewContainerView() {
        return (ViewGroup) this.mFragmentContainer;
    }

    /**
     * Loops over the header container's direct children, that is the inflated header root, hiding
     * it unless its id is the menu button or title; setHeader makes it visible again.
     */
    public void pushScreen(Class<?> clazz, Bundle arguments) {
        for (int i = mHeaderContainer.getChildCount() - 1; i >= 0; i--) {
            View child = mHeaderContainer.getChildAt(i);
            int tempId = child.getId();
            if (tempId == R.id.button_menu || tempId == R.id.label_title) {
            } else {
                child.setVisibility(View.GONE);
            }
        }
        super.pushScreen(clazz, arguments);
    }

    /**
     * Hides the header the same way as pushScreen before the base class pops the screen.
     */
    public void popScreen(Bundle arguments) {
        for (int i = mHeaderContainer.getChildCount() - 1; i >= 0; i--) {
            View child = mHeaderContainer.getChildAt(i);
            int tempId = child.getId();
            if (tempId == R.id.button_menu || tempId == R.id.label_title) {
            } else {
                child.setVisibility(View.GONE);
            }
        }
        super.popScreen(arguments);
    }

    /**
     * Only stores the offset; the enable and grey-out work happens in the state and open/close
     * callbacks.
     */
    public synchronized void onDrawerSlide(View drawerView, float slideOffset) {
        this.mSlideOffset = slideOffset;
    }

    public synchronized void onDrawerOpened(View drawerView) {
        openSlide();
    }

    public synchronized void onDrawerClosed(View drawerView) {
        closeSlide();
    }

    /**
     * State 0 is STATE_IDLE; idle with offset 0 means closed and restores controls, while
     * dragging, settling or idle at a non-zero offset greys them out.
     */
    public synchronized void onDrawerStateChanged(int newState) {
        if (newState != 0 || this.mSlideOffset != 0) {
            openSlide();
        } else {
            closeSlide();
        }
    }

    /**
     * The flag is always recorded, but applied at once only while the drawer is closed; otherwise
     * closeSlide applies it later.
     */
    public synchronized void setViewState(View view, boolean isEnabled) {
        this.mViewState.put(view.getId(), isEnabled);
        if (!this.mIsSlideOpening) {
            if (isEnabled) {
                view.setEnabled(true);
                view.setAlpha(Constant.ENABLE_ALPHA);
                return;
            }
            view.setEnabled(false);
            view.setAlpha(Constant.DISABLE_ALPHA);
        }
    }

    /**
     * Disables and fades every child of the header layout except the menu button and title; it
     * needs the header container to hold a child.
     */
    private void openSlide() {
        if (!this.mIsSlideOpening) {
            this.mIsSlideOpening = true;
            Log.d(TAG, "Opening........................");
            ViewGroup view = (ViewGroup) mHeaderContainer.getChildAt(0);
            for (int i = view.getChildCount() - 1; i >= 0; i--) {
                View child = view.getChildAt(i);
                int tempId = child.getId();
                if (tempId == R.id.button_menu || tempId == R.id.label_title) {
                } else {
                    child.setEnabled(false);
                    child.setAlpha(Constant.DISABLE_ALPHA);
                }
            }
        }
    }

    /**
     * Restores each child from its recorded flag; a child without one is enabled, except the menu
     * button and title, which openSlide did not change.
     */
    private void closeSlide() {
        if (this.mIsSlideOpening) {
            this.mIsSlideOpening = false;
            Log.d(TAG, "Closed.........................");
            ViewGroup view = (ViewGroup) mHeaderContainer.getChildAt(0);
            for (int i = view.getChildCount() - 1; i >= 0; i--) {
                View child = view.getChildAt(i);
                if (mViewState.containsKey(child.getId())) {
                    if (mViewState.get(child.getId())) {
                        child.setEnabled(true);
                        child.setAlpha(Constant.ENABLE_ALPHA);
                    } else {
                        child.setEnabled(false);
                        child.setAlpha(Constant.DISABLE_ALPHA);
                    }
                } else {
                    int tempId = child.getId();
                    if (tempId == R.id.button_menu || tempId == R.id.label_title) {
                    } else {
                        child.setEnabled(true);
                        child.setAlpha(Constant.ENABLE_ALPHA);
                    }
                }
            }
        }
    }

    /**
     * These objects are built once in onCreate and stay the same for the activity's life; each
     * getter returns null before onCreate.
     */
    public DownloadReceiver getDownloadReceiver() {
        return this.mDownloadReceiver;
    }

    public BookPresenter getBookPresenter() {
        return this.mBookPresenter;
    }

    public DownloadPresenter getDownloadPresenter() {
        return this.mDownloadPresenter;
    }
}
