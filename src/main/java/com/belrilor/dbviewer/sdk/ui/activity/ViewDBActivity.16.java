package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookHighlight;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.MemoModel;
import com.belrilor.dbviewer.sdk.model.SettingModel;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.sdk.presenter.CatalogPresenter;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.presenter.MemoPresenter;
import com.belrilor.dbviewer.sdk.presenter.SettingPresenter;
import com.belrilor.dbviewer.sdk.presenter.StickyNoteListPresenter;
import com.belrilor.dbviewer.sdk.presenter.ViewDigitalBookPresenter;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.ui.fragment.CatalogFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.SearchFragment;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewDBActivity extends BaseActivity implements
        View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener,
        TapListener, TouchImageViewListener {
    private String mBookPath;
    private String mBookUrl;
    private AnalyticsTrackers mTrackers;
    private List<BookPageModel> mBookPageList;
    private BookBasicModel mBookBasicInfo;
    private ExtendedViewPager mViewPager;
    private int mCurrentPage;
    private List<StickyNoteModel> mStickyNoteList;
    private StickyNoteListPresenter mStickyNoteListPresenter;
    private MemoPresenter mMemoPresenter;
    private List<MemoModel> mMemoList;
    private CatalogPresenter mCatalogPresenter;
    private boolean isLoadDataSuccess;
    private SettingPresenter mSettingPresenter;
    private SettingModel mSetting;
    private Activity mActivity;
    private int mResCode = 0;
    private String mEnabled = null;
    private String mRetry = null;
    private int mPageScreenWidth;
    private String mSearchText;
	private boolean isShowView = true;
    private LinearLayout mLlThumbnailsArea;

    public enum ViewModeType {
        Swipe, Curl
    }

    private ViewModeType mViewModeType;

    private class HightlightObject {
        public List<BookHighlight> highlights;
        public int page;
    }
   

    /**
     * Every task is kept here so that a finishing task can tell whether it is the last one still
     * running.
     */
    private List<LoadBookInfoTask> mAllTasks = new ArrayList<>();
    /**
     * Each task loads one kind of book data and handles it in onPostExecute on the UI thread. Only
     * the last task to finish runs the access checks and builds the reading view.
     */
    class LoadBookInfoTask extends AsyncTask<String, Void, Exception> {
        private String mBookPath;
        private ViewDigitalBookPresenter.DigitalBookType mBookType;

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            switch (mBookType) {
                case BASIC_INFO:
                    if (mBookBasicInfo != null) {
                        checkDownloadStatus(true);
                        if (mBookBasicInfo.isAnalyticsEnable()) {
                            // The analytics path is built from the book's catalog and book id.
                            // Books with analytics off get a null tracking id.
                            mTrackers.setTrackingId(mBookBasicInfo.getWebPropertyId());
                            mTrackers.setGaPath(DownloadPresenter.getInstance().
                                            getCatalog(mBookPath, mBookBasicInfo.getUniId()),
                                    mBookBasicInfo.getBookId());
                        } else {
                            mTrackers.setTrackingId(null);
                        }

                        // The service gets the page count and image sizes before any page is built
                        // from them.
                        ViewDBService.getInstance().configBookInfo(mBookPath,
                                mBookBasicInfo.getTotalPage(),
                                mBookBasicInfo.getThumbWidth(),
                                mBookBasicInfo.getThumbHeight(),
                                mBookBasicInfo.getSliceWidth(),
                                mBookBasicInfo.getSliceHeight());

                        // Local books drop sticky notes beyond the last page. For example, with 50
                        // pages the notes on page 51 and up are deleted. Online paths are left
                        // alone.
                        if (!CommonUtils.isPathOnline(mBookPath)) {
                            mMemoPresenter.deleteStickyNotesWith("page_number > " + mBookBasicInfo.getTotalPage());
                        }

                        mStickyNoteList = mStickyNoteListPresenter.selectStickyOnPage(mBookBasicInfo.getUniId());
                        mMemoList = mMemoPresenter
                                .getPath(mBookBasicInfo.getUniId());

                        mSetting = mSettingPresenter.getSetting("all");
                        // A stored setting with no book id is replaced by a freshly inserted one.
                        if (mSetting != null && mSetting.getBookId() == null) {
                            mSetting = mSettingPresenter.insertSetting();
                        }

                        // Portrait always uses single-page swipe, whatever the book's move type or
                        // two-page flags say.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            mViewModeType = ViewModeType.Swipe;
                            mViewPager.setViewMode(1);
                        } else {

                            if (mBookBasicInfo.getEnableMoveTypeReal() == 1 &&
                                    mBookBasicInfo.getEnableMoveTypeSlide() == 1) {
                                // When the book allows both move types, the user's flip setting
                                // decides. If it allows neither, mViewModeType keeps whatever
                                // value it already had.
                                mViewModeType = mSetting.getDisplayFlip() ? ViewModeType.Curl : ViewModeType.Swipe;
                            } else if (mBookBasicInfo.getEnableMoveTypeSlide() == 1) {
                                mViewModeType = ViewModeType.Swipe;
                            } else if (mBookBasicInfo.getEnableMoveTypeReal() == 1) {
                                mViewModeType = ViewModeType.Curl;
                            }

                            if (mViewModeType == ViewModeType.Curl) {
                                // curl mode keeps the pager's current view mode
                            } else if (mViewModeType == ViewModeType.Swipe) {
                                if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.OnePage.ordinal()) {
                                    mViewPager.setViewMode(1);
                                    // A one-page layout shown in landscape swipe mode spans the
                                    // whole screen, so the width per page is doubled.
                                    mPageScreenWidth *= 2;
                                } else if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()) {
                                    mViewPager.setViewMode(2);
                                }
                            }
                        }
                    }
                    break;
                case PAGE_INFO:
                    // The page list is handed to the trackers as soon as it is loaded.
                    mTrackers.setBookPages(mBookPageList);
                    break;
            }

            // this task is still counted as running, so 1 means it is the last one
            int active = 0;
            for (LoadBookInfoTask task : mAllTasks) {
                if (task.getStatus() != Status.FINISHED)
                    ++active;
            }

            if (active == 1) {
                // Loading is marked finished before the null check, so the loading bar is hidden
                // even when the book could not be read.
                mIsLoaded = true;

                isLoadDataSuccess = true;
                hideLoadingBar();

                // With no basic info nothing below can run. The dialog closes the activity when it
                // is tapped.
                if (mBookBasicInfo == null) {
                    CommonUtils.showMessageDialog(mActivity, null, getResources()
                                    .getString(R.string.msg_can_not_access_book),

                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    mActivity.finish();

                                }
                            });
                    return;
                }

                // Access checks apply only to books opened from a URL whose server-login flag is
                // "1". Every other book goes straight to the view setup.
                if (mBookUrl != null && !mBookUrl.isEmpty()) {
                    if ("1".equals(mBookBasicInfo.getServerLoginRequired())) {
                        // Offline, the book is refused if authentication is required. Otherwise it
                        // is refused only if it is not public.
                        if (!(CommonUtils.isNetworkAvailable(mActivity))) {

                            if (mBookBasicInfo.getAuthRequired() == 1) {
                                CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.msg_alert_can_not_authentication), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mActivity.finish();
                                    }
                                });
                                return;
                            } else {
                                if (mBookBasicInfo.getPublicFlg() == 0) {
                                    CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.msg_alert_no_allowed_reading_book), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mActivity.finish();
                                        }
                                    });
                                    return;
                                }
                            }
                        } else {
                            // mResCode stays 0 until a response sets it, so a missing response is
                            // treated like a failed one.
                            if (mResCode != 200) {
                                CommonUtils.showMessageDialog(mActivity, null, getResources().
                                                getString(R.string.msg_can_not_read_private_data),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                mActivity.finish();

                                            }
                                        });

                                return;
                            } else {
                                // A null mEnabled is not "0", so it falls through to the
                                // public-flag check.
                                if ("0".equals(mEnabled)) {
                                    // A retry value of "0" refuses the book outright instead of
                                    // offering a login.
                                    if ("0".equals(mRetry)) {
                                        CommonUtils.showMessageDialog(mActivity, null,
                                                getResources().getString(R.string.msg_alert_no_allowed_reading_book),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mActivity.finish();
                                                    }
                                                });
                                        return;
                                    }
                                    // No return follows the login prompt, so the view below is
                                    // still built. A result of 0 reloads the online text and the
                                    // download status; any other result closes the activity.
                                    AuthenticatePresenter.getInstance().showLogin((FragmentActivity) mActivity, mBookUrl, new AuthenticatePresenter.LoginListener() {
                                        @Override
                                        public void onResponse(int result) {
                                            if (result != 0) {
                                                mActivity.finish();
                                            } else {
                                                checkOnlineBookText();
                                                checkDownloadStatus(true);
                                            }
                                        }
                                    }, (AuthFailureError) e, mBookBasicInfo.getServerLoginRequired());
                                } else {
                                    if (mBookBasicInfo.getPublicFlg() == 0) {
                                        CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.msg_alert_no_allowed_reading_book), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mActivity.finish();
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                // When isShowView is false, the page and thumbnail setup is skipped, but the
                // dialogs and fragments below still run.
                if (isShowView) {

                    int page = 1;
                    // A two-page spread is shown only in landscape when the book is set to
                    // TwoPage.
                    if (isLandscape()
                            && mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()) {
                        page = 2;
                    } else {
                        page = 1;
                    }

                    mTrackers.setViewMode(page, mBookBasicInfo.getPageOpenDir(), mBookBasicInfo.isBookCoverEnable(), mBookBasicInfo.getTotalPage());

                    setMargin();

                    initPage(mCurrentPage);

                    if (page == 1) {
                        // The thumbnail area keeps the thumbnail's aspect ratio against the footer
                        // icon height. For example, an 80px dimension with 600x800 thumbnails
                        // gives 60px, or 120px for a two-page spread.
                        mLlThumbnailsArea.getLayoutParams().width = (int) (getResources().
                                getDimension(R.dimen.layout_footer_icon_thumbnail) *
                                mBookBasicInfo.getThumbWidth() / mBookBasicInfo.getThumbHeight());
                        mLlThumbnailsArea.requestLayout();//refresh the size
                    } else {
                        mLlThumbnailsArea.getLayoutParams().width = (int) (getResources()
                                .getDimension(R.dimen.layout_footer_icon_thumbnail) *
                                mBookBasicInfo.getThumbWidth() / mBookBasicInfo.getThumbHeight()) * 2;
                        mLlThumbnailsArea.requestLayout();
                    }

                    // The current page's small image is formatted from BOOK_JPG_S_PATH with the
                    // page number.
                    loadOnlineThumbnail(mBookPath + File.separator + String.format(
                                    Constant.BOOK_JPG_S_PATH, mCurrentPage),
                            null);
                }

                boolean hasSearch = getSearchStatus();
                // The order is path, unique id, title, current page, then search text. This is the
                // layout passed as PARAM_BOOK_ID to both fragments.
                ArrayList<String> mBookId = new ArrayList<>();
                mBookId.add(mBookPath);
                mBookId.add(mBookBasicInfo.getUniId());
                mBookId.add(mBookBasicInfo.getTitle());
                mBookId.add(String.valueOf(mCurrentPage));
                mBookId.add(mSearchText);
                Bundle mBundle = new Bundle();
                mBundle.putStringArrayList("PARAM_BOOK_ID", mBookId);

                // The search screen reopens only when search is active and there is text to
                // search. It uses request code 103.
                if (hasSearch && !TextUtils.isEmpty(mSearchText)) {
                    BaseFragmentActivity.fireFragmentIntentForResult(ViewDBActivity.this, SearchFragment.class,
                            mBundle,
                            103);
                }

                // The catalog opens on launch only if it has entries and the book asks for it. It
                // uses request code 101 and can start alongside the search screen.
                if (mCatalogPresenter.getListCatalog().size() > 0 && mBookBasicInfo.getmBookindex_launch() == 1) {
                    BaseFragmentActivity.fireFragmentIntentForResult(ViewDBActivity.this, CatalogFragment.class, mBundle, 101);
                }
            }
        }
    }
}
