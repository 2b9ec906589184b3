package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookDesignModel;
import com.belrilor.dbviewer.sdk.model.BookEmbedModel;
import com.belrilor.dbviewer.sdk.model.BookHideModel;
import com.belrilor.dbviewer.sdk.model.BookHighlight;
import com.belrilor.dbviewer.sdk.model.BookHighlightSetting;
import com.belrilor.dbviewer.sdk.model.BookLinkOtherModel;
import com.belrilor.dbviewer.sdk.model.BookMovieModel;
import com.belrilor.dbviewer.sdk.model.BookNewsModel;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.BookSettingModel;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.sdk.presenter.StickyNoteListPresenter;
import com.belrilor.dbviewer.sdk.presenter.ViewDigitalBookPresenter;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.ui.widget.StickyNoteFrameLayout;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ViewDBActivity
 * <p>
 * Check authentication of book and display corresponding component by using Viewer
 */
public class ViewDBActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener, TapListener, TouchImageViewListener {

    private CurlView mCurlView;
    private ExtendedViewPager mViewPager;

    private ViewModeType mViewModeType;

    public enum ViewModeType {
        Swipe,
        Curl
    }

    private ViewDigitalBookPresenter mViewDigitalBookPresenter;

    private String mBookPath;
    private String mBookUrl;

    private FrameLayoutContent mFrameLayoutContent;

    private BookDesignModel mBookDesignInfo;
    private BookBasicModel mBookBasicInfo;
    private BookHighlightSetting mBookHighlightSetting;

    private List<BookEmbedModel> mBookEmbedNormalList;
    private List<BookLinkOtherModel> mBookLinkOtherList;
    private List<BookMovieModel> mBookMovieList;
    private List<BookNewsModel> mBookNewsList;
    private List<BookPageModel> mBookPageList;
    private List<BookSettingModel> mBookSetting;
    /**
     * These stay 0 and null until an authentication check has run.
     */
    private int mResCode = 0;
    private String mEnabled = null;
    private String mRetry = null;
    private List<BookHideModel> mBookHide;

    private Activity mActivity;

    // BookMark sticky note
    private StickyNoteListPresenter mStickyNoteListPresenter;
    private List<StickyNoteModel> mStickyNoteList;
    private int mStickyNoteRed;
    private int mStickyNoteBlue;
    private int mStickyNoteYellow;

    private float mMarginLeft;

    private int mPageWidthWk;

    private OnlySeekableSeekBar mSbControlPage;

    // Highlights per page
    private Map<Integer, List<BookHighlight>> mBookHighLightMap = new HashMap<>();

    private boolean isShowView = true;

    private List<LoadBookInfoTask> mAllTasks = new ArrayList();

    /**
     * Loads one kind of book data off the UI thread into this activity's fields. The kind is
     * chosen by the type passed in.
     */
    class LoadBookInfoTask extends AsyncTask<String, Void, Exception> {

        private Context mContext;
        private ViewDigitalBookPresenter.DigitalBookType mBookType;
        private String mBookPath;
        public LoadBookInfoTask(Context context, ViewDigitalBookPresenter.DigitalBookType type, String path) {
            this.mContext = context;
            this.mBookType = type;
            this.mBookPath = path;
            // Every task registers itself in mAllTasks when it is constructed.
            mAllTasks.add(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading bar appears only for loads after the initial one.
            if (ViewDBActivity.this.mIsLoaded) {
                showLoadingBar();
            }
        }

        @Override
        protected Exception doInBackground(String... params) {
            // Each case loads only while its field is still null, so running a task of the same
            // type again does not reload. The list cases store an empty list on failure and are
            // never retried. Design, basic, hide and highlight-setting stay null on failure, so a
            // later task tries again.
            switch (this.mBookType) {
                case PAGE_INFO:
                    if (mBookPageList == null) {
                        try {
                            mBookPageList = mViewDigitalBookPresenter.getBookPageInfo(mBookPath);
                            // The page list is shared with the application only when it loaded
                            // successfully.
                            ViewDigitalBookApplication.getInstance().setDataBookPage(mBookPageList);
                        } catch (Exception e) {
                            mBookPageList = new ArrayList<>();
                            //If loading fails, just ignore
                            e.printStackTrace();
                        }
                    }
                    break;
                case DESIGN_INFO:
                    try {
                        if (mBookDesignInfo == null) {
                            mBookDesignInfo = mViewDigitalBookPresenter.getBookDesignInfo(mBookPath);
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                case BASIC_INFO:
                    try {
                        if (mBookBasicInfo == null) {
                            mBookBasicInfo = mViewDigitalBookPresenter.getBookBasicInfo(mBookPath);
                        }
                        // Check authenticate?
                        boolean isCheckAuth = mBookUrl != null && !mBookUrl.isEmpty() && ("1").equals(mBookBasicInfo.getServerLoginRequired());
                        // The server check runs only when login is required and the network is up.
                        // Otherwise mResCode, mEnabled and mRetry keep their defaults of 0, null
                        // and null.
                        if (isCheckAuth && CommonUtils.isNetworkAvailable(mActivity)) {
                            AuthenticatePresenter.ReturnCheckBookAuth returnCheckBookAuth = AuthenticatePresenter.getInstance().checkBookAuthenticate(mBookUrl, null, mBookBasicInfo.getAuthRequired());
                            mResCode = returnCheckBookAuth.code;
                            mEnabled = returnCheckBookAuth.enabled;
                            mRetry = returnCheckBookAuth.retry;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SETTING:
                    if (mBookSetting == null) {
                        try {
                            mBookSetting = mViewDigitalBookPresenter.getBookSetting(mBookPath);
                        } catch (Exception e) {
                            mBookSetting = new ArrayList<>();
                            //If loading fails, just ignore
                            e.printStackTrace();
                        }
                    }
                    break;
                case EMBED_INFO:
                    if (mBookEmbedNormalList == null) {
                        try {
                            mBookEmbedNormalList = mViewDigitalBookPresenter.getBookEmbedInfo(mBookPath);
                        } catch (Exception e) {
                            mBookEmbedNormalList = new ArrayList<>();
                            //If loading fails, just ignore
                            e.printStackTrace();
                        }
                    }
                    break;
                case LINK_OTHER_INFO:
                    if (mBookLinkOtherList == null) {
                        try {
                            mBookLinkOtherList = mViewDigitalBookPresenter.getBookLinkOtherInfo(mBookPath);
                        } catch (Exception e) {
                            mBookLinkOtherList = new ArrayList<>();
                            //If loading fails, just ignore
                            e.printStackTrace();
                        }
                    }
                    break;
                case MOVIE_INFO:
                    if (mBookMovieList == null) {
                        try {
                            mBookMovieList = mViewDigitalBookPresenter.getBookMovieInfo(mBookPath);
                        } catch (Exception e) {
                            mBookMovieList = new ArrayList<>();
                            //If loading fails, just ignore
                            e.printStackTrace();
                        }
                    }
                    break;
                case HIDE:
                    try {
                        if (mBookHide == null) {
                            mBookHide = mViewDigitalBookPresenter.getBookHide(mBookPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case NEWS_INFO:
                    if (mBookNewsList == null) {
                        try {
                            mBookNewsList = mViewDigitalBookPresenter.getBookNewsInfo(mBookPath);
                        } catch (Exception e) {
                            mBookNewsList = new ArrayList<>();
                            //If loading fails, just ignore
                            e.printStackTrace();
                        }
                    }
                    break;
                case HIGHLIGHT_SETTING:
                    try {
                        if (mBookHighlightSetting == null) {
                            mBookHighlightSetting = mViewDigitalBookPresenter.getBookHighlightSetting(mBookPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            return new AuthFailureError(new NetworkResponse(403, null, null, false));
        }
    }

    /**
     * Loads the highlights of a single page and then redraws that page.
     */
    class LoadBookHighLightTask extends AsyncTask<String, Void, HightlightObject> {
        private String mBookPath;
        public LoadBookHighLightTask(Context context, String path) {
            this.mBookPath = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingBar();
        }

        @Override
        protected HightlightObject doInBackground(String... params) {
            try {
                HightlightObject hightlightObject = new HightlightObject();
                // params[0] must be the page number as a decimal string. A parse or load failure
                // returns null.
                hightlightObject.highlights = mViewDigitalBookPresenter.getBookHighlight(this.mBookPath, Integer.parseInt(params[0]));
                hightlightObject.page = Integer.parseInt(params[0]);
                return hightlightObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With a null result, no highlights are stored, but the loading bar is still hidden.
            return null;
        }

        @Override
        protected void onPostExecute(final HightlightObject results) {
            super.onPostExecute(results);
            if(results != null) {
                // A later load for the same page replaces the earlier highlights.
                mBookHighLightMap.put(results.page, results.highlights);
                // onPostExecute already runs on the UI thread, so this runnable executes
                // immediately.
                ViewDBActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadBookHighLight(results.page);
                    }
                });
            }
            hideLoadingBar();
        }
    }

    private class HightlightObject {
        public List<BookHighlight> highlights;
        public int page;
    }

    // Supplies pages to the curl view and refreshes them by zoom level
    private class CurlPageProvider implements CurlView.PageProvider {

        /**
         * Maps a page index to the zoom level its content was last requested at.
         */
        private Map<Integer, Integer> mLevels;
        private boolean mFirstLoad;
        
        public CurlPageProvider() {
            mLevels = new HashMap<Integer, Integer>();
            mFirstLoad = true;
        }
        
        @Override
        public void onPageCurlStarting(int index) {
            // After the first curl starts, the provider no longer counts as the first load.
            // Embedded content is cleared while the page turns.
            mFirstLoad = false;

            clearEmbedUI();
        }

        @Override
        public void onScaleTo(float scaleFactor) {
            refreshPageWithScaleFactor(scaleFactor);
        }

        public void refreshPageWithScaleFactor(float scaleFactor) {
            // Reading and rewriting the levels of both pages is done under the map's lock.
            synchronized (mLevels) {
                Point leftRight = mCurlView.getLeftRightPageIndex();
                int left = leftRight.x;
                int right = leftRight.y;
                int minCurrentLevel = Math.min(getLevelForPage(left), getLevelForPage(right));
                int levelFromScale = 1;
                // Scale maps to one of four levels. For example, 1.9 gives 1, 3.5 gives 2, 4.0
                // gives 4 and 7.0 gives 6.
                if (scaleFactor >= 6.0f) {
                    levelFromScale = 6;
                } else if (scaleFactor >= 4.0f) {
                    levelFromScale = 4;
                } else if (scaleFactor >= 2.0f) {
                    levelFromScale = 2;
                }
                // The comparison is against the lower level of the two visible pages, so a
                // mismatch on either page triggers a refresh.
                if (levelFromScale != minCurrentLevel) {
                    Log.d("Taro", "update to level: " + levelFromScale);
                    refreshPageToLevel(levelFromScale);
                    // When checkLink returns 1, level 1 is immediately replaced by level 2, so the
                    // stored level ends as 2.
                    if (CommonUtils.checkLink(mBookPath) == 1) {
                        if (levelFromScale == 1) {
                            refreshPageToLevel(2);
                        }
                    }
                }
            }
        }

        void refreshPageToLevel(int level) {
            Point leftRight = mCurlView.getLeftRightPageIndex();
            int left = leftRight.x;
            int right = leftRight.y;
            Log.d("Hana2", "[refreshPageToLevel] left = " + left + " | right = " + right);
            // Only the two visible pages keep a level after this. Every other page is forgotten.
            mLevels.clear();
            mLevels.put(left, level);
            mLevels.put(right, level);
            Log.d("Taro", "Refresh curlView to level: " + level);
            // Pending downloads are stopped before both visible pages are requested again at the
            // new level.
            ViewDBService.getInstance().stopAllDownloads();

            // Update content for current view
            mCurlView.updatePage(mCurlView.mPageLeft, left, CurlView.PagePosition.Left);
            mCurlView.updatePage(mCurlView.mPageRight, right, CurlView.PagePosition.Right);

            mCurlView.requestRender();
        }
    }

    private class StickyNoteFrameLayoutListener implements StickyNoteFrameLayout.ActionListener {
        StickyNoteFrameLayout mLayout;

        @Override
        public void onDragReleased(StickyNoteModel stickyNoteModel, float x, float y, float w, float h) {
            if (stickyNoteModel != null) {
                boolean isFixMargin = false;
                // A note dragged past the left edge is pinned to x 0. Its margin still includes
                // mMarginLeft.
                if (x < 0) {
                    isFixMargin = true;
                    x = 0f;
                    ((FrameLayout.LayoutParams) mLayout.getLayoutParams()).leftMargin = (int) x + (int) mMarginLeft;
                }

                int viewMode = 0;
                if (mViewModeType == ViewModeType.Curl){
                    viewMode = mCurlView.getViewMode();
                } else if(mViewModeType == ViewModeType.Swipe){
                    viewMode = mViewPager.getViewMode();
                }

                // View mode 1 shows a single page; any other mode spans two pages
                if (viewMode != 1){
                    // The note is clamped to the two-page width. With mPageWidthWk 500 and w 200,
                    // x 900 becomes 800. With w 1200, x becomes -700, is raised to 0, and w
                    // shrinks to 1000.
                    if ((x + w) > (mPageWidthWk * 2)) {
                        isFixMargin = true;
                        x = mPageWidthWk * 2 - w;
                        if (x < 0) {
                            x = 0;
                        }

                        w = mPageWidthWk * 2 - x;

                        ((FrameLayout.LayoutParams) mLayout.getLayoutParams()).leftMargin = (int) x + (int) mMarginLeft;
                        ((FrameLayout.LayoutParams) mLayout.getLayoutParams()).width = (int) w;
                    }
                } else {
                    // The same clamp applies to one page width. With mPageWidthWk 500 and w 200, x
                    // 400 becomes 300.
                    if ((x + w) > (mPageWidthWk)) {
                        isFixMargin = true;
                        x = mPageWidthWk - w;
                        if (x < 0) {
                            x = 0;
                        }

                        w = mPageWidthWk - x;

                        ((FrameLayout.LayoutParams) mLayout.getLayoutParams()).leftMargin = (int) x + (int) mMarginLeft;
                        ((FrameLayout.LayoutParams) mLayout.getLayoutParams()).width = (int) w;
                    }
                }

                stickyNoteModel.setOriginX(x);
                stickyNoteModel.setOriginY(y);
                stickyNoteModel.setSizeWidth(w);
                stickyNoteModel.setSizeHeight(h);
                StickyNoteModel basicSticky = convertStickyToBasic(stickyNoteModel);
                mStickyNoteListPresenter.updateSticky(basicSticky);
                // The converted note must already be in mStickyNoteList by equals. Otherwise
                // indexOf returns -1 and set throws.
                mStickyNoteList.set(mStickyNoteList.indexOf(basicSticky), basicSticky);
                
                // The layout is requested only when a margin or width was rewritten above.
                if (isFixMargin) {
                    mLayout.requestLayout();
                }
            }
        }

        @Override
        public void onCloseClicked(View v, final StickyNoteModel stickyNoteModel) {
            // hide keyboard if there is presenting
            CommonUtils.hideSoftKeyboard(mActivity);

            // remove view from layout
            mFrameLayoutContent.removeChildView(v);
            // The view is removed even without a model. Only a stored note is deleted.
            if(stickyNoteModel != null) { // delete sticky note
                mStickyNoteListPresenter.deleteSticky(stickyNoteModel);

                mStickyNoteList.remove(stickyNoteModel);
            }
        }

        @Override
        public void onFocusChanged(boolean hasFocus) {}

        @Override
        public void afterTextChanged(StickyNoteModel stickyNoteModel, String content) {
            if (stickyNoteModel != null) {
                // Each text change is saved at once and written back into the cached list.
                stickyNoteModel.setStickyContent(content);
                mStickyNoteListPresenter.updateSticky(stickyNoteModel);
                mStickyNoteList.set(mStickyNoteList.indexOf(stickyNoteModel), stickyNoteModel);
            }
        }

        @Override
        public void onDoubleTap(View v, StickyNoteModel stickyNoteModel) {
            // Colors cycle red to yellow to blue to red. Any other color is left as is but still
            // saved.
            int color = stickyNoteModel.getStickyColor();

            if (color == mStickyNoteRed) {
                StickyNoteFrameLayout stickyNoteFrameLayout = (StickyNoteFrameLayout) v;
                stickyNoteFrameLayout.setColor(mStickyNoteYellow);
                stickyNoteModel.setStickyColor(mStickyNoteYellow);
                stickyNoteFrameLayout.updateContentColor(mStickyNoteYellow);
            } else if (color == mStickyNoteYellow) {
                StickyNoteFrameLayout stickyNoteFrameLayout = (StickyNoteFrameLayout) v;
                stickyNoteFrameLayout.setColor(mStickyNoteBlue);
                stickyNoteModel.setStickyColor(mStickyNoteBlue);
                stickyNoteFrameLayout.updateContentColor(mStickyNoteBlue);
            } else if (color == mStickyNoteBlue) {
                StickyNoteFrameLayout stickyNoteFrameLayout = (StickyNoteFrameLayout) v;
                stickyNoteFrameLayout.setColor(mStickyNoteRed);
                stickyNoteModel.setStickyColor(mStickyNoteRed);
                stickyNoteFrameLayout.updateContentColor(mStickyNoteRed);
            }

            mStickyNoteListPresenter.updateSticky(stickyNoteModel);
            mStickyNoteList.set(mStickyNoteList.indexOf(stickyNoteModel), stickyNoteModel);
        }
    }

    private class JsInterface {
        @JavascriptInterface
        public void pageMove(final int pageNum) {
            // Page moves coming from the script are ignored while isShowView is false.
            if (isShowView) {
                // JavascriptInterface methods are called on a WebView background thread, so the
                // seek bar is touched only inside a post to the UI thread.
                mFrameLayoutContent.post(new Runnable() {
                    @Override
                    public void run() {
                        int progress = convertToProgress(pageNum);
                        // Returning here on an unchanged position avoids a second page change when
                        // the script reports the page already shown.
                        if (progress == mSbControlPage.getProgress()) {
                            return;
                        }
                        mSbControlPage.setProgress(progress);
                        // A programmatic setProgress does not end a user touch, so the stop
                        // callback is called directly to perform the page move.
                        onStopTrackingTouch(mSbControlPage);
                    }
                });
            }
        }

    }

}
