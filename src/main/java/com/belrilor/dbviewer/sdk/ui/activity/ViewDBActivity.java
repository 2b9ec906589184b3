package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.R;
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
import com.belrilor.dbviewer.sdk.model.ConfigurationObjectWrapper;
import com.belrilor.dbviewer.sdk.model.MemoModel;
import com.belrilor.dbviewer.sdk.model.SettingModel;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.presenter.CatalogPresenter;
import com.belrilor.dbviewer.sdk.presenter.ClippingListPresenter;
import com.belrilor.dbviewer.sdk.presenter.ContentListPresenter;
import com.belrilor.dbviewer.sdk.presenter.FavoritePresenter;
import com.belrilor.dbviewer.sdk.presenter.MemoPresenter;
import com.belrilor.dbviewer.sdk.presenter.SettingPresenter;
import com.belrilor.dbviewer.sdk.presenter.StickyNoteListPresenter;
import com.belrilor.dbviewer.sdk.presenter.ViewDigitalBookPresenter;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBReceiver;
import com.belrilor.dbviewer.sdk.task.PrintTask;
import com.belrilor.dbviewer.sdk.ui.fragment.DialogPrintFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.PageListFragmentV2;
import com.belrilor.dbviewer.sdk.ui.fragment.ViewPagerOneFragment;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.AudioPlayer;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.DrawBook;
import com.belrilor.dbviewer.sdk.ui.widget.DrawDemo;
import com.belrilor.dbviewer.sdk.ui.widget.DrawView;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.DiskDataLruCache;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that shows a digital book.
 */
public class ViewDBActivity extends BaseActivity
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener,
        ViewPager.OnPageChangeListener, TapListener, TouchImageViewListener {
    /**
     * The prefix includes a trailing space.
     */
    public static final String TEL_PREFIX = "tel: ";
    public static PageListFragmentV2 mPageListFragmentV2;
    private static ContentListPresenter mContentListPresenter;

    private ViewModeType mViewModeType;
    private Activity mActivity;

    // Views
    private ImageButton mBtnBack;
    private Button mBtnMenu;
    private TextView mTvBookTitle;
    private LinearLayout mLlThumbnailsArea;
    private View mHeader;
    private View mFooter;
    private Animation mHeaderAnimShow;
    private Animation mHeaderAnimHide;
    private Animation mFooterAnimShow;
    private Animation mFooterAnimHide;

    private ImageView mIvBookmark;
    private ImageView mIvDownload;
    private ImageView mIvPrint;
    private ImageView mIvClipping;
    private ImageView mIvSticky;
    private ImageView mIvMemo;
    private ImageView mIvDownloadStatus;
    private ImageView mIvSearch;

    private TextView mTvCurrentPage;
    private TextView mTvStartPage;
    private TextView mTvEndPage;
    private TextView mTvLeftPage;
    private TextView mTvRightPage;
    private ImageView mIvThumbnails1;
    private ImageView mIvThumbnails2;
    private OnlySeekableSeekBar mSbControlPage;

    private FrameLayoutContent mFrameLayoutContent;

    private ExtendedViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private CurlView mCurlView;
    private CurlPageProvider mCurlViewPageProvider;
    private SeekBar skbBold;
    private SeekBar skbBlur;

    private RelativeLayout mRlCurrentPage;

    private View mMemo;
    private View mMemoHeader;
    private ViewGroup mColorGroup;
    private DrawBook mDrawBook;
    private DrawDemo mDrawDemo;
    private DrawView mDrawView;
    private MemoListener mMemoListener;

    private SettingModel mSetting;

    private int mResCode = 0;
    private String mEnabled = null;
    private String mRetry = null;
    private Picasso mPicasso;
    private Bitmap mBitmap;
    private AnalyticsTrackers mTrackers;
    private Map<Integer, List<BookHighlight>> mBookHighLightMap = new HashMap<>();
    private BookHighlightSetting mBookHighlightSetting;

    private boolean isLoadDataSuccess;
    private List<BookSettingModel> mBookSetting;
    private BookBasicModel mBookBasicInfo;
    private List<BookPageModel> mBookPageList;
    private BookDesignModel mBookDesignInfo;
    private List<BookMovieModel> mBookMovieList;
    private List<BookHideModel> mBookHide;
    private List<BookNewsModel> mBookNewsList;
    private List<BookLinkOtherModel> mBookLinkOtherList;

    private List<String> telNumberList = new ArrayList<>();

    private List<BookEmbedModel> mBookEmbedNormalList;
    private CatalogPresenter mCatalogPresenter;

    private int mPageScreenWidth;
    private int mPageScreenHeight;
    private ViewDigitalBookPresenter mViewDigitalBookPresenter;
    private boolean isShowView = true;
    // LRU Disk Cache
    DiskDataLruCache mDiskCache;
    DialogPrintFragment mDialogPrintFragment;
    private int socketTimeout = 30000;// 30seconds
    private List<Integer> mSearchPagesList = new ArrayList<>();
    private ViewDBReceiver mViewDBReceiver;
    private ClippingListPresenter mClippingListPresenter;
    private List<StickyNoteModel> mStickyNoteList;
    private StickyNoteModel mStickyNote;
    private StickyNoteListPresenter mStickyNoteListPresenter;
    private Point mPointStickyNote;
    private float mScaleFactor = 1f;
    private float mNewWidth = 0f;
    private float mNewHeight = 0f;

    private List<MemoModel> mMemoList;
    private float mDistanceMoveX = 0;
    private float mDistanceMoveY = 0;

    private MemoPresenter mMemoPresenter;

    private boolean mShowMenuView;
    private int mMenuShow = 0;
    private PopupWindow mStickyPopup;
    /**
     * -1 never equals a valid position, so the first selection, even of page 0, is handled.
     */
    private int mCurrentViewPagerPage = -1;
    private int mStickyNoteRed;
    private int mStickyNoteYellow;
    private int mStickyNoteBlue;
    private FavoritePresenter mFavoritePresenter;
    private SettingPresenter mSettingPresenter;
    private ConfigurationObjectWrapper savedObject;
    private boolean mIsShowTableIndex = false;
    private boolean mIsChangeSetting = false;
    private String mSearchKeyword;
    private String[] mSearchQueryList;
    private int mThumbnailSize;
    private PrintTask mPrintTask;
    private boolean mIsDestroy = false;
    public boolean mIsPrintClicked;
    private String mBookUrl;
    private int mBookStatus;
    private String mBookPath;
    private FrameLayout mFlAll;
    private boolean mShowClippingArea;
    private boolean mIsDisplayingClipping;
    private int mVideoPositionResume;

    public enum ViewModeType {
        Swipe,
        Curl,
    }

    // ExtendedViewPager Listener
    private ExtendedViewPager.ExtendedViewPagerPageChangeListener mExtendedPageChangeListener = new ExtendedViewPager.ExtendedViewPagerPageChangeListener() {
        // Position is recorded before the delayed reload, so repeated callbacks for the same page
        // within the delay start no second reload.
        @Override
        public void onPageSelected(final int position) {
            if (mBookBasicInfo == null) {
                return;
            }
            // Re-selecting the shown page is ignored; set mCurrentViewPagerPage to -1 to force the
            // next selection through.
            if (position == mCurrentViewPagerPage) {
                return;
            }
            mCurrentViewPagerPage = position;

            // reload the selected page and its neighbours after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view mode is checked when the task runs, up to 200 ms after selection,
                    // not when the page was selected.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (mViewModeType == ViewModeType.Swipe) {
                                Fragment item = mViewPagerAdapter.getItem(position);
                                if (item instanceof ViewPagerOneFragment) {
                                    ((ViewPagerOneFragment) item).reloadData(false);
                                }

                                // Neighbours are reloaded only if the adapter already caches their
                                // fragment, and are passed true where the selected page gets
                                // false.
                                if (position + 1 < mViewPagerAdapter.getCount()) {
                                    ViewPagerOneFragment nextItem = mViewPagerAdapter.getCachedItem(position + 1);
                                    if (nextItem != null) {
                                        nextItem.reloadData(true);
                                    }
                                }

                                if (position - 1 >= 0) {
                                    ViewPagerOneFragment previousItem = mViewPagerAdapter.getCachedItem(position - 1);
                                    if (previousItem != null) {
                                        previousItem.reloadData(true);
                                    }
                                }
                            }
                            return null;
                        }
                    }.execute();
                }
            }, 200);
        }
    };

    //Sticky note listener
    private View.OnClickListener stickyNoteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An id other than the three colours creates no note, but the popup is still
            // dismissed.
            if (view.getId() == R.id.item_sticky_red) {
                createStickyNote(mStickyNoteRed);
            } else if (view.getId() == R.id.item_sticky_yellow) {
                createStickyNote(mStickyNoteYellow);
            } else if (view.getId() == R.id.item_sticky_blue) {
                createStickyNote(mStickyNoteBlue);
            }
            mStickyPopup.dismiss();
        }
    };

    private long mLastClickTime = 0;
    private List<LoadBookInfoTask> mAllTasks = new ArrayList<>();
    public List<AudioPlayer> mListAudioPlayers = new ArrayList<>();


    private String mSearchText;
    private boolean mMemoStatus;
    private float mMarginTop;
    private float mMarginLeft;
    private int mMemoPaintColor;
    private int mMemoType;
    private int mMemoBlur;
    private int mMemoBold;


    /**
     * Fires on every layout pass, but acts once per non-zero mMenuShow, since it resets it to 0.
     */
    ViewTreeObserver.OnGlobalLayoutListener myOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mMenuShow != 0) {
                if (!mMemoStatus) {
                    // The memo state is passed before it is set to true, so this runs with false
                    // and then marks the memo as shown.
                    showHideMemo(mMemoStatus);
                    mMemoStatus = true;
                }
                mMenuShow = 0;
            }
        }
    };
    private boolean mIsMemoShowing = true;
    private int mPageWidth;
    private int mPageHeight;
    private int mFooterHeigh;
    private int mFullWidth;
    private int mFullHeight;
    private int mPageWidthWk;
    private int mPageHeightWk;
    int mLevel = 1;
    private int mCurrentPage;
    private List<Integer> mPagesPrint = new ArrayList<Integer>();

    /**
     * Maps a 1-based page number to the seek bar progress, which is the 0-based index of the first
     * page of the shown spread. In one-page mode (viewMode 1), and always for page 1, this is page
     * - 1. In two-page mode with the cover enabled, page 1 stands alone and the spreads are 2-3,
     * 4-5, so pages 2 and 3 both give 1. Without the cover, the spreads are 1-2, 3-4, so pages 3
     * and 4 both give 2. mBookBasicInfo must be non-null here.
     */
    private int convertToProgress(int page) {
        int viewMode;
        if (mViewModeType == ViewModeType.Swipe) {
            viewMode = mViewPager.getViewMode();
        } else {
            viewMode = mCurlView.getViewMode();
        }

        boolean bookCoverEnable = mBookBasicInfo.isBookCoverEnable();

        // && binds tighter than ||, so this reads as: one-page mode, or page 1, or the page is the
        // first page of its spread for the current cover setting.
        if (viewMode == 1 || page == 1 ||
                bookCoverEnable && page % 2 == 0 || !bookCoverEnable && page % 2 != 0) {
            return page - 1;
        }

        return page - 2;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 101:
                // With RESULT_OK the result Intent is dereferenced, so callers must return one.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                final int page = data.getIntExtra("page", 1);
                int progress = convertToProgress(page);
                // Skipping the same progress avoids reloading the page already shown.
                if (progress == mSbControlPage.getProgress()) {
                    return;
                }

                // Move to the selected page
                mSbControlPage.setProgress(progress);
                // Called directly so that a programmatic jump takes the same path as the user
                // releasing the seek bar.
                onStopTrackingTouch(mSbControlPage);
                break;
            case 102:

                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                mSetting = (SettingModel) data.getSerializableExtra("setting");

                // Change view mode type
                ViewModeType type = ViewModeType.Curl;
                if (mBookBasicInfo != null) {
                    if (mBookBasicInfo.getEnableMoveTypeReal() == 1 &&
                            mBookBasicInfo.getEnableMoveTypeSlide() == 1) {
                        if (mSetting.getDisplayFlip()) {
                            type = ViewModeType.Curl;
                        } else {
                            type = ViewModeType.Swipe;
                        }
                    } else if (mBookBasicInfo.getEnableMoveTypeSlide() == 1) {
                        type = ViewModeType.Swipe;
                    } else if (mBookBasicInfo.getEnableMoveTypeReal() == 1) {
                        type = ViewModeType.Curl;
                    }
                } else {
                    if (mSetting.getDisplayFlip()) {
                        type = ViewModeType.Curl;
                    } else {
                        type = ViewModeType.Swipe;
                    }
                }

                int orientation = getResources().getConfiguration().orientation;
                // Portrait always forces one-page swipe, overriding both the book and the user
                // setting.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mViewPager.setViewMode(1);
                    type = ViewModeType.Swipe;
                }

                if (type != mViewModeType) {
                    // change visibility of UI
                    if (type == ViewModeType.Curl) {
                        mViewPager.setVisibility(View.GONE);
                        mCurlView.setVisibility(View.VISIBLE);
                    } else {
                        // 1 page or 2 pages
                        if (mBookBasicInfo != null) {
                            // A TwoPage value that matches neither type leaves the pager's current
                            // view mode unchanged.
                            if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.OnePage.ordinal()) {
                                mViewPager.setViewMode(1);
                            } else if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()) {
                                mViewPager.setViewMode(2);
                            }
                        }

                        mViewPager.setVisibility(View.VISIBLE);
                        mCurlView.setVisibility(View.GONE);
                    }

                    mViewModeType = type;
                }
                // Reset so that onPageSelected does not skip the current position after the view
                // is rebuilt.
                mCurrentViewPagerPage = -1;
                setMargin();
                clearEmbedUI();

                // reload current page
                mIsChangeSetting = true;
                initPage(mCurrentPage);
                mIsChangeSetting = false;

                break;

            case 103:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                final int pageResult = data.getIntExtra("page", -1);
                int pageProgress;
                // -1, also the default when the extra is missing, means stay on the current page.
                if (pageResult == -1) {
                    // get current progress
                    pageProgress = mSbControlPage.getProgress();
                } else {
                    pageProgress = convertToProgress(pageResult);
                }

                mSearchKeyword = data.getStringExtra("keyword");
                mSearchPagesList = (ArrayList<Integer>) data.getSerializableExtra("page_list");

                if (!TextUtils.isEmpty(mSearchKeyword)) {
                    // The keyword is lowercased and split on runs of whitespace, e.g. "Foo  Bar"
                    // gives ["foo", "bar"]. An empty or null keyword clears the query.
                    mSearchQueryList = mSearchKeyword.toLowerCase().split("\\s+");
                } else {
                    mSearchQueryList = null;
                }

                if (mBookBasicInfo != null) {
                    // Move to the selected page
                    mSbControlPage.setProgress(pageProgress);
                    onStopTrackingTouch(mSbControlPage);
                }

                break;
            case 104: {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                int stickyPage = data.getIntExtra("page", -1);
                boolean isChangedSticky = data.getBooleanExtra("changed", false);
                if (isChangedSticky) {
                    // The sticky list is re-read only when the other screen reports a change.
                    if (mBookBasicInfo != null) {
                        mStickyNoteList = mStickyNoteListPresenter.selectStickyOnPage(mBookBasicInfo.getUniId());
                    }
                }

                int progressSticky;
                if (stickyPage == -1) {
                    // get current progress
                    progressSticky = mSbControlPage.getProgress();
                } else {
                    progressSticky = convertToProgress(stickyPage);
                }

                boolean isCurrentPageSticky = progressSticky == mSbControlPage.getProgress();
                // The page is re-applied even if it did not move when notes changed, so the
                // current page redraws them.
                if ((isCurrentPageSticky || stickyPage == -1) && !isChangedSticky) {
                    // current page and nothing change
                    break;
                }

                // Move to the selected page
                mSbControlPage.setProgress(progressSticky);
                onStopTrackingTouch(mSbControlPage);
            }
            break;

            case 105:
                // video position to resume from
                if (resultCode == RESULT_OK) {
                    // The position is kept only on RESULT_OK, and is 0 when the extra is absent.
                    mVideoPositionResume = data.getIntExtra("video_position", 0);
                }
                break;
            default:
                break;
        }
    }

}
