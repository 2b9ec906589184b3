/*
 * Reads a digital book, online or on the device, and shows it either as swipeable ViewPager pages
 * or as a page curl in a CurlView, in one-page or two-page spreads. On open it authenticates
 * online books, then starts ten parallel LoadBookInfoTask loads; the last one to finish runs the
 * access checks and calls setMargin and initPage to build the reader. The seek bar progress, the
 * pager or curl index and mCurrentPage are kept in step by conversion helpers that depend on the
 * view mode, the cover flag and the page opening direction. After every page change the overlays
 * in mFrameLayoutContent (embedded images and web content, links, video and audio, search
 * highlights, the memo drawing, sticky notes and news boxes) are cleared and rebuilt from
 * thumbnail coordinates scaled to the screen. Footer actions are gated by the book's flags and its
 * per-page hide list, and loaded data survives rotation through ConfigurationObjectWrapper.
 */
package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.ImageLoader;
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
import com.belrilor.dbviewer.sdk.model.ClippingModel;
import com.belrilor.dbviewer.sdk.model.ConfigurationObjectWrapper;
import com.belrilor.dbviewer.sdk.model.MemoModel;
import com.belrilor.dbviewer.sdk.model.SettingModel;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.sdk.presenter.CatalogPresenter;
import com.belrilor.dbviewer.sdk.presenter.ClippingListPresenter;
import com.belrilor.dbviewer.sdk.presenter.ContentListPresenter;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.presenter.FavoritePresenter;
import com.belrilor.dbviewer.sdk.presenter.MemoPresenter;
import com.belrilor.dbviewer.sdk.presenter.SettingPresenter;
import com.belrilor.dbviewer.sdk.presenter.StickyNoteListPresenter;
import com.belrilor.dbviewer.sdk.presenter.ViewDigitalBookPresenter;
import com.belrilor.dbviewer.sdk.presenter.service.BitmapInfo;
import com.belrilor.dbviewer.sdk.presenter.service.BookPageDownloadInfo;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBReceiver;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBServiceListener;
import com.belrilor.dbviewer.sdk.task.BaseTaskCallback;
import com.belrilor.dbviewer.sdk.task.ClippingTask;
import com.belrilor.dbviewer.sdk.task.PrintTask;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.sdk.ui.fragment.CatalogFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.ClippingListFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.ContentListFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.DialogPrintFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.EmbeddedUIFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.HelpFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.PageListFragmentV2;
import com.belrilor.dbviewer.sdk.ui.fragment.SearchFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.SettingFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.StickyNoteListFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.ViewPagerOneFragment;
import com.belrilor.dbviewer.sdk.ui.listener.CurlPageProviderCallback;
import com.belrilor.dbviewer.sdk.ui.listener.CurlViewActionInfo;
import com.belrilor.dbviewer.sdk.ui.listener.MediaPlayerControl;
import com.belrilor.dbviewer.sdk.ui.listener.OnActionEventListener;
import com.belrilor.dbviewer.sdk.ui.listener.OnCaptureScreenPrintListener;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.AudioPlayer;
import com.belrilor.dbviewer.sdk.ui.widget.CurlMesh;
import com.belrilor.dbviewer.sdk.ui.widget.CurlPage;
import com.belrilor.dbviewer.sdk.ui.widget.CurlRenderer;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.DrawBook;
import com.belrilor.dbviewer.sdk.ui.widget.DrawDemo;
import com.belrilor.dbviewer.sdk.ui.widget.DrawView;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.ImageContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.LinkContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.NewsContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.VideoViewGroup;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.ViewContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.WebContent;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.ui.widget.StickyNoteFrameLayout;
import com.belrilor.dbviewer.sdk.ui.widget.VideoPlayerControllerView;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.CacheManager;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;
import com.belrilor.dbviewer.sdk.utils.DiskDataLruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.json.JSONObject;

/**
 * Activity that shows a digital book.
 * <p>
 * Activity for rendering Book
 * <p>
 * ViewDigital activity
 * <p>
 * Book reader screen: a ViewPager of pages with a page seek bar, with video, audio, news boxes,
 * sticky notes, memos and highlights laid over the visible pages.
 * <p>
 * This is the book viewer activity, which works in curl or swipe mode and supports zoom, pan and
 * page clipping.
 * <p>
 * Shows a book either as swipeable pages or as a page curl; the footer buttons are gated by the
 * book's flags and its per-page hide list.
 * <p>
 * ViewDBActivity
 * <p>
 * Check authentication of book and display corresponding component by using Viewer
 */
public class ViewDBActivity extends BaseActivity
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener,
        ViewPager.OnPageChangeListener, TapListener, TouchImageViewListener {
    // ▽-------------------------------共通メンバー--------------------------------▽
    public static final String TEL_PREFIX = "tel: ";
    /**
     * Static so code outside this activity instance can reach it; set when the page list is opened
     * from the menu, and updateCurrentPage pushes the current page to it whenever it is non-null.
     */
    public static PageListFragmentV2 mPageListFragmentV2;
    /**
     * Static cache of the content list presenter, kept across activity instances; onCreate
     * rebuilds it when it is missing or when mContentListBookPath no longer matches the book being
     * opened.
     */
    private static ContentListPresenter mContentListPresenter;
    /**
     * Book path that mContentListPresenter was built for, compared with TextUtils.equals in
     * onCreate so a null path on either side is handled.
     */
    private static String mContentListBookPath;

    // set view mode
    private ViewModeType mViewModeType;
    /**
     * Same object as this; kept for inner classes and callbacks that need an Activity or Context
     * reference.
     */
    private Activity mActivity;

    // Views
    private ImageButton mBtnBack;
    private Button mBtnMenu;
    private TextView mTvBookTitle;
    private LinearLayout mLlThumbnailsArea;
    // view header
    private View mHeader;
    /**
     * Header and footer are hidden and shown together by hideMenu and showMenu, and hidden again
     * while a print capture runs.
     */
    private View mFooter;
    private Animation mHeaderAnimShow;
    private Animation mHeaderAnimHide;
    private Animation mFooterAnimShow;
    private Animation mFooterAnimHide;

    /**
     * Footer buttons; search, sticky, clipping and print get their alpha and enabled state from
     * updateFooterButtons after each page change.
     */
    private ImageView mIvBookmark;
    /**
     * Its tag holds the pending download action read by onClick: 1 update, 2 login needed, 3 not
     * downloaded; a null tag means nothing to do and onClick shows the downloaded-or-downloading
     * message.
     */
    private ImageView mIvDownload;
    private ImageView mIvPrint;
    private ImageView mIvClipping;
    private ImageView mIvSticky;
    private ImageView mIvMemo;
    /**
     * Besides showing the lock or update badge, its tag stores the last authentication error code,
     * which onDownload case 2 reads to decide between a login prompt and a fresh check.
     */
    private ImageView mIvDownloadStatus;
    private ImageView mIvSearch;

    /**
     * Single page label; mRlCurrentPage with its left and right labels replaces it when both pages
     * of a spread have text.
     */
    private TextView mTvCurrentPage;
    private TextView mTvStartPage;
    private TextView mTvEndPage;
    private TextView mTvLeftPage;
    private TextView mTvRightPage;
    /**
     * Thumbnail previews shown above the seek bar while the user drags it; mIvThumbnails1 takes
     * the right-hand URI and mIvThumbnails2 the left-hand one.
     */
    private ImageView mIvThumbnails1;
    private ImageView mIvThumbnails2;
    //control the current page
    private OnlySeekableSeekBar mSbControlPage;

    /**
     * Overlay container laid over the pages; every embedded view, sticky note, highlight box, the
     * memo drawing and the clipping frame are added to it, and it receives the scaled margins from
     * setMargin.
     */
    private FrameLayoutContent mFrameLayoutContent;

    /**
     * Used in Swipe mode; in Curl mode it is hidden and its adapter set to null by initPage.
     */
    private ExtendedViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    // curl view
    private CurlView mCurlView;
    /**
     * Rebuilt by initPage each time Curl mode is set up; captureScreen and captureScreenPrint hang
     * pending actions on it.
     */
    private CurlPageProvider mCurlViewPageProvider;
    /**
     * Memo panel seek bars; their progress is an index into DrawBook.MEMO_BOLD_VALUES and
     * DrawBook.MEMO_BLUR_VALUES, set by MemoListener.
     */
    private SeekBar skbBold;
    private SeekBar skbBlur;

    /**
     * Holds the left and right page labels; it may be absent from the layout, so every use is
     * null-checked.
     */
    private RelativeLayout mRlCurrentPage;

    /**
     * Memo panel; its visibility decides whether touches reach the pages, whether the memo state
     * is saved on rotation and whether double taps zoom.
     */
    private View mMemo;
    private View mMemoHeader;
    private ViewGroup mColorGroup;
    /**
     * Control DrawBook
     */
    private DrawBook mDrawBook;
    /**
     * Preview of the current memo pen, refreshed by updateDemo from the DrawBook settings.
     */
    private DrawDemo mDrawDemo;
    private DrawView mDrawView;
    /**
     * Single listener shared by both memo seek bars and handed to DrawBook as its bridge for
     * saving drawings.
     */
    private MemoListener mMemoListener;

    /**
     * User display settings; null until the basic info task loads them, and most overlay builders
     * return early while it is null.
     */
    private SettingModel mSetting;

    /**
     * Result code of the server book authentication run in the BASIC_INFO load; anything but 200
     * ends the reader when a login check was required.
     */
    private int mResCode = 0;
    /**
     * Enabled and retry strings returned by the same authentication; "0" in mEnabled leads to
     * either a final refusal or a login prompt depending on mRetry.
     */
    private String mEnabled = null;
    private String mRetry = null;
    /**
     * Picasso instance built in onCreate with a short connect timeout, or taken from the retained
     * configuration object after rotation.
     */
    private Picasso mPicasso;
    /**
     * Drawing cache of mFlAll taken for a swipe-mode clipping and passed to ClippingTask.
     */
    private Bitmap mBitmap;
    /**
     * Analytics tracker singleton; receives page moves, external URLs, margins and the view
     * layout.
     */
    private AnalyticsTrackers mTrackers;
    // highlight search
    // Highlights per page
    private Map<Integer, List<BookHighlight>> mBookHighLightMap = new HashMap<>();
    /**
     * Reference size of the highlight coordinates; calculateRatioForHighlight scales against it
     * rather than against the thumbnail size.
     */
    private BookHighlightSetting mBookHighlightSetting;

    /**
     * Set by the last load task to finish; the watchdog posted in OnCreateAsyncTask checks it
     * after socketTimeout to decide whether loading stalled.
     */
    private boolean isLoadDataSuccess;
    /**
     * Book setting list; falls back to an empty list when loading fails.
     */
    private List<BookSettingModel> mBookSetting;
    // set book model
    // Basic Info
    private BookBasicModel mBookBasicInfo;
    /**
     * Per-page info, indexed by zero-based page; its text feeds page labels and bookmark titles.
     */
    private List<BookPageModel> mBookPageList;
    private BookDesignModel mBookDesignInfo;
    private List<BookMovieModel> mBookMovieList;
    /**
     * Per-page overrides of clipping and printing permissions, checked by getClippingStatus and
     * getPrintStatus; may stay null if loading fails.
     */
    private List<BookHideModel> mBookHide;
    private List<BookNewsModel> mBookNewsList;
    private List<BookLinkOtherModel> mBookLinkOtherList;

    /**
     * Phone numbers collected by getTelNumberInString while a news box is built; cleared before
     * each scan.
     */
    private List<String> telNumberList = new ArrayList<>();

    /**
     * Embedded images and HTML content; an empty list when loading fails.
     */
    private List<BookEmbedModel> mBookEmbedNormalList;
    private CatalogPresenter mCatalogPresenter;

    /**
     * Size of one page slot on screen: half the view width in landscape, set by the size-change
     * callbacks of the pager and the curl view.
     */
    private int mPageScreenWidth;
    private int mPageScreenHeight;
    /**
     * Reads the book's data files; its getters run inside the load tasks off the UI thread.
     */
    private ViewDigitalBookPresenter mViewDigitalBookPresenter;
    /**
     * Cleared when the load watchdog fires; page-number links and script page moves are ignored
     * and the reader is not built while it is false.
     */
    private boolean isShowView = true;
    // LRU Disk Cache
    DiskDataLruCache mDiskCache;
    /**
     * Control Print Dialog
     */
    DialogPrintFragment mDialogPrintFragment;
    /**
     * Delay in milliseconds before the load watchdog in OnCreateAsyncTask checks
     * isLoadDataSuccess.
     */
    private int socketTimeout = 30000;// 30seconds
    /**
     * One-based pages that contain the search keyword, returned by the search screen;
     * loadBookHighLight skips pages not in it.
     */
    private List<Integer> mSearchPagesList = new ArrayList<>();
    /**
     * Receives page download refreshes; kept in the retained configuration object so it survives
     * rotation.
     */
    private ViewDBReceiver mViewDBReceiver;
    // ▽-------------------------クリッピング用のメンバー------------------------▽
    private ClippingListPresenter mClippingListPresenter;
    // ▲-------------------------クリッピング用のメンバー------------------------▲
    // BookMark sticky note
    private List<StickyNoteModel> mStickyNoteList;
    /**
     * Most recently created sticky note.
     */
    private StickyNoteModel mStickyNote;
    private StickyNoteListPresenter mStickyNoteListPresenter;
    /**
     * Screen anchor for the sticky colour popup: x of the sticky icon and y of the footer top,
     * measured in onWindowFocusChanged.
     */
    private Point mPointStickyNote;
    /**
     * Current zoom shared by the pager and curl scale listeners; 1 means not zoomed, and clipping,
     * sticky notes and print read it.
     */
    private float mScaleFactor = 1f;
    /**
     * Zoom focus width and height reported by the last scale event, reused when overlays are
     * rescaled.
     */
    private float mNewWidth = 0f;
    private float mNewHeight = 0f;

    private List<MemoModel> mMemoList;
    /**
     * Pan offset of the zoomed page; the curl listener stores the clamped x value.
     */
    private float mDistanceMoveX = 0;
    private float mDistanceMoveY = 0;

    private MemoPresenter mMemoPresenter;

    /**
     * True while the header and footer are shown; hideMenu and showMenu check it so the animations
     * do not replay.
     */
    private boolean mShowMenuView;
    /**
     * 1 when the memo panel was open before rotation, 0 otherwise; read from the retained object
     * and reset by the layout listener.
     */
    private int mMenuShow = 0;
    // set popup menu
    private PopupWindow mStickyPopup;
    /**
     * Last position handled by the extended page listener; -1 makes the next selection count as
     * new, which forces a reload.
     */
    private int mCurrentViewPagerPage = -1;
    /**
     * Sticky note colours resolved from resources; a double tap on a note cycles red, yellow, blue
     * and back to red.
     */
    private int mStickyNoteRed;
    private int mStickyNoteYellow;
    private int mStickyNoteBlue;
    private FavoritePresenter mFavoritePresenter;
    private SettingPresenter mSettingPresenter;
    private ConfigurationObjectWrapper savedObject;
    /**
     * Whether the table of contents should open; decided on first build from the book's launch
     * flag and consumed once shown.
     */
    private boolean mIsShowTableIndex = false;
    /**
     * True only while initPage runs for a settings change, so the table of contents is not opened
     * again.
     */
    private boolean mIsChangeSetting = false;
    private String mSearchKeyword;
    /**
     * Lower-cased search words split on whitespace, matched against highlight fragments; null when
     * no keyword is set.
     */
    private String[] mSearchQueryList;
    private int mThumbnailSize;
    /**
     * Running print job; cancelled in onDestroy.
     */
    private PrintTask mPrintTask;
    /**
     * Set in onDestroy and cleared in onResume; onStopTrackingTouch does nothing while it is set.
     */
    private boolean mIsDestroy = false;
    /**
     * Set by the print flow before a capture; startPrintTask returns unless it is set and clears
     * it, so one click prints once even if a download callback fires again.
     */
    public boolean mIsPrintClicked;
    private String mBookUrl;
    /**
     * Book status taken from the launching intent; offline, 5 shows the lock badge and 6 the
     * update badge.
     */
    private int mBookStatus;
    private String mBookPath;
    private FrameLayout mFlAll;
    /**
     * Whether the clipping frame may be used; the OK button does nothing while it is false.
     */
    private boolean mShowClippingArea;
    //set highlight state
    private boolean mIsDisplayingClipping;
    /**
     * Video position returned by the full-screen player; an auto-playing video seeks to it once
     * prepared.
     */
    private int mVideoPositionResume;

    /**
     * Class describes type of each page view
     * Swipe mode skips curl texture updates in updatePage.
     */
    public enum ViewModeType {
        Swipe,
        Curl,
    }

    // ExtendedViewPager Listener
    private ExtendedViewPager.ExtendedViewPagerPageChangeListener mExtendedPageChangeListener = new ExtendedViewPager.ExtendedViewPagerPageChangeListener() {
        // Runs after a page is selected in the pager: stores the position and, after a short
        // delay, reloads the page images on a background thread.
        @Override
        public void onPageSelected(final int position) {
            if (mBookBasicInfo == null) {
                return;
            }
            // Both the pager's own listener and onPageSelected of this activity forward here, so
            // the same position can arrive twice; the repeat is dropped.
            if (position == mCurrentViewPagerPage) {
                return;
            }
            mCurrentViewPagerPage = position;

            // reload the selected page and its neighbours after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reloads run in an AsyncTask so fragment image work stays off the UI thread;
                    // only Swipe mode has fragments to reload.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (mViewModeType == ViewModeType.Swipe) {
                                // getItem returns the cached fragment or builds and caches a new
                                // one, so this call can create the selected page's fragment; it is
                                // reloaded with false, the neighbours below with true.
                                Fragment item = mViewPagerAdapter.getItem(position);
                                if (item instanceof ViewPagerOneFragment) {
                                    ((ViewPagerOneFragment) item).reloadData(false);
                                }

                                // Neighbours are read with getCachedItem, so pages the pager has
                                // not created are skipped rather than built.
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
        // Each colour item of the sticky popup creates a note in that colour on the current page,
        // then the popup is closed.
        @Override
        public void onClick(View view) {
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

    /**
     * Time of the last accepted click; onClick and the clipping OK button both ignore clicks less
     * than one second after it.
     */
    private long mLastClickTime = 0;
    /**
     * Every LoadBookInfoTask adds itself in its constructor; onPostExecute counts unfinished tasks
     * here to find the last one.
     */
    private List<LoadBookInfoTask> mAllTasks = new ArrayList<>();
    /**
     * Audio players created for the visible pages.
     */
    public List<AudioPlayer> mListAudioPlayers = new ArrayList<>();


    /**
     * Search text passed in the launching intent; when set and search is allowed, the search
     * screen opens once loading ends.
     */
    private String mSearchText;
    /**
     * Memo panel collapse state saved before rotation; true means it was already applied or
     * expanded.
     */
    private boolean mMemoStatus;
    /**
     * Offsets of the book inside the page area, computed by setMargin and used to place overlays.
     */
    private float mMarginTop;
    private float mMarginLeft;
    /**
     * Memo pen settings restored from the retained object; the colour and type are codes 0 to 6 in
     * the order used by onClickMemo.
     */
    private int mMemoPaintColor;
    private int mMemoType;
    private int mMemoBlur;
    private int mMemoBold;


    /**
     * Runs after the memo panel is laid out following a restore: if the panel had been collapsed,
     * it collapses it again, then resets mMenuShow so this happens once.
     */
    ViewTreeObserver.OnGlobalLayoutListener myOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mMenuShow != 0) {
                if (!mMemoStatus) {
                    showHideMemo(mMemoStatus);
                    mMemoStatus = true;
                }
                mMenuShow = 0;
            }
        }
    };
    /**
     * True while the memo panel is expanded rather than slid down to its header.
     */
    private boolean mIsMemoShowing = true;
    // params
    private int mPageWidth;
    /**
     * Page image size; the Wk copies are read by sticky notes, clipping and the zoom clamp.
     */
    private int mPageHeight;
    /**
     * Visible height of the footer, measured in onWindowFocusChanged and used to raise the sticky
     * popup above it.
     */
    private int mFooterHeigh;
    /**
     * Display size in pixels from onCreate; convertStickyToBasic compares the doubled page width
     * with it.
     */
    private int mFullWidth;
    private int mFullHeight;
    private int mPageWidthWk;
    private int mPageHeightWk;
    /**
     * Image level of the pages on screen; captureScreen and captureScreenPrint first refresh pages
     * to level 4 when it is below 4.
     */
    int mLevel = 1;
    // 表示中のページ
    private int mCurrentPage;
    /**
     * Two entries for printing: the main and the facing 1-based page, with -1 for a side that does
     * not exist.
     */
    private List<Integer> mPagesPrint = new ArrayList<Integer>();
    // ▲-------------------------------共通メンバー--------------------------------▲

    private int convertToProgress(int page) {
        // Maps a 1-based book page to seek bar progress; in two-page mode both pages of a spread
        // give the progress of the spread's first page. With a cover, page 4 gives 3 and page 5
        // gives 5 - 2 = 3; without a cover, pages 3 and 4 both give 2; page 1 gives 0.
        int viewMode;
        if (mViewModeType == ViewModeType.Swipe) {
            viewMode = mViewPager.getViewMode();
        } else {
            viewMode = mCurlView.getViewMode();
        }

        boolean bookCoverEnable = mBookBasicInfo.isBookCoverEnable();

        if (viewMode == 1 || page == 1 ||
                bookCoverEnable && page % 2 == 0 || !bookCoverEnable && page % 2 != 0) {
            return page - 1;
        }

        return page - 2;
    }

    /**
     * Applies results from the catalog, settings, search, sticky list and full-screen video
     * screens; any result other than RESULT_OK leaves the reader unchanged, and the video case
     * stores a position only on OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Constant.REQUEST_CODE_OPEN_CATALOG:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // The catalog returns a 1-based page, defaulting to 1.
                final int page = data.getIntExtra("page", 1);
                int progress = convertToProgress(page);
                // Nothing to do when the chosen page is already shown.
                if (progress == mSbControlPage.getProgress()) {
                    return;
                }

                // Move to the selected page
                mSbControlPage.setProgress(progress);
                // onStopTrackingTouch performs the real jump: it snaps the progress to a spread,
                // moves the pager or curl view and rebuilds the overlays.
                onStopTrackingTouch(mSbControlPage);
                break;
            case Constant.REQUEST_CODE_OPEN_SETTING:

                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // The settings screen returns the whole updated settings object.
                mSetting = (SettingModel) data.getSerializableExtra("setting");

                // Change view mode type
                ViewModeType type = ViewModeType.Curl;
                // When the book allows both move types, the flip setting chooses Curl or Swipe;
                // otherwise the one allowed type is used; Curl stays the default when neither flag
                // is set or no basic info is loaded.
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

                // Portrait overrides the choice above: it is always Swipe with one page per
                // screen.
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mViewPager.setViewMode(1);
                    type = ViewModeType.Swipe;
                }

                // Visibility is swapped only when the mode really changes; the pager's one- or
                // two-page mode follows the book's two-page type.
                if (type != mViewModeType) {
                    // change visibility of UI
                    if (type == ViewModeType.Curl) {
                        mViewPager.setVisibility(View.GONE);
                        mCurlView.setVisibility(View.VISIBLE);
                    } else {
                        // 1 page or 2 pages
                        if (mBookBasicInfo != null) {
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
                // Reset so the next page selection is treated as new and reloads.
                mCurrentViewPagerPage = -1;
                // Margins are recomputed for the new mode before the overlays are cleared and the
                // current page is rebuilt.
                setMargin();
                clearEmbedUI();

                // reload current page
                mIsChangeSetting = true;
                // Rebuild with mIsChangeSetting held true so initInfoForPage does not reopen the
                // table of contents.
                initPage(mCurrentPage);
                mIsChangeSetting = false;

                break;

            case Constant.REQUEST_CODE_OPEN_SEARCH:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                final int pageResult = data.getIntExtra("page", -1);
                int pageProgress;
                if (pageResult == -1) {
                    // get current progress
                    pageProgress = mSbControlPage.getProgress();
                } else {
                    pageProgress = convertToProgress(pageResult);
                }

                // Keyword and hit pages from the search screen drive loadBookHighLight on later
                // page builds.
                mSearchKeyword = data.getStringExtra("keyword");
                mSearchPagesList = (ArrayList<Integer>) data.getSerializableExtra("page_list");

                if (!TextUtils.isEmpty(mSearchKeyword)) {
                    // Split on runs of whitespace after lower-casing, so "Red  Apple" gives the
                    // words "red" and "apple".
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
            case Constant.REQUEST_CODE_OPEN_STICKY: {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // -1 means no page was chosen in the sticky list.
                int stickyPage = data.getIntExtra("page", -1);
                boolean isChangedSticky = data.getBooleanExtra("changed", false);
                if (isChangedSticky) {
                    if (mBookBasicInfo != null) {
                        // Notes are reloaded from the database when the list screen changed any.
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

                // Compare the target with the current progress to avoid a needless rebuild.
                boolean isCurrentPageSticky = progressSticky == mSbControlPage.getProgress();
                // Stay put when nothing changed and either the chosen page is the current one or
                // none was chosen.
                if ((isCurrentPageSticky || stickyPage == -1) && !isChangedSticky) {
                    // current page and nothing change
                    break;
                }

                // Move to the selected page
                mSbControlPage.setProgress(progressSticky);
                // A changed sticky list still goes through a rebuild, even on the same page, so
                // edited notes are redrawn.
                onStopTrackingTouch(mSbControlPage);
            }
            break;

            case Constant.REQUEST_CODE_OPEN_VIDEO:
                // video position to resume from
                if (resultCode == RESULT_OK) {
                    // Position where the full-screen player stopped, 0 when the extra is missing.
                    mVideoPositionResume = data.getIntExtra("video_position", 0);
                }
                break;
            default:
                break;
        }
    }


	/**
	 * Wires up views and listeners, restores state retained across rotation or reads the launching
	 * intent, then starts loading according to whether the book path is online, offline or
	 * invalid.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_db);
		mActivity = this;
		mTrackers = AnalyticsTrackers.getInstance();
		initAnim();
		mViewDigitalBookPresenter = new ViewDigitalBookPresenter(ViewDBActivity.this);
		mStickyNoteListPresenter = new StickyNoteListPresenter(ViewDBActivity.this);
		mClippingListPresenter= new ClippingListPresenter(ViewDBActivity.this);
		mSettingPresenter = new SettingPresenter(ViewDBActivity.this);
		mMemoPresenter = new MemoPresenter(ViewDBActivity.this);
		mFavoritePresenter = FavoritePresenter.createInstance();
		mMemoListener = new MemoListener();

		//Init View
		mDrawDemo = (DrawDemo)findViewById(R.id.sv_demo);
		mBtnMenu = (Button) findViewById(R.id.btn_header_menu);
		mBtnBack = (ImageButton) findViewById(R.id.btn_header_back);
		mIvSticky = (ImageView) findViewById(R.id.iv_footer_sticky);
		mIvBookmark = (ImageView) findViewById(R.id.iv_footer_favorite);
		mIvDownload = (ImageView) findViewById(R.id.iv_footer_download);
		mIvDownloadStatus = (ImageView) findViewById(R.id.iv_footer_download_status);
		mIvMemo = (ImageView) findViewById(R.id.iv_footer_memo);
		mTvBookTitle = (TextView) findViewById(R.id.tv_header_title);
		mIvClipping = (ImageView) findViewById(R.id.iv_footer_clipping);
		mHeader = findViewById(R.id.header);
		mFooter = findViewById(R.id.footer);
		// The header and footer consume every touch so taps on them do not fall through to the
		// pages below.
		mHeader.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mFooter.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mMemo = findViewById(R.id.memo);
		mTvStartPage = (TextView) findViewById(R.id.tv_start_page);
		mTvEndPage = (TextView) findViewById(R.id.tv_end_page);
		mTvCurrentPage = (TextView) findViewById(R.id.tv_current_page_name);
		mRlCurrentPage = (RelativeLayout) findViewById(R.id.rl_current_page_name);
		// The two-page label group is optional in the layout, so its children are looked up only
		// when it exists.
		if (mRlCurrentPage != null){
			mTvRightPage = (TextView) mRlCurrentPage.findViewById(R.id.page_right);
			mTvLeftPage = (TextView) mRlCurrentPage.findViewById(R.id.page_left);
		}
		mSbControlPage = (OnlySeekableSeekBar) findViewById(R.id.sb_controll_page);
		mIvSearch = (ImageView) findViewById(R.id.iv_footer_search);
		mIvPrint = (ImageView) findViewById(R.id.iv_footer_printing);
		mColorGroup = (ViewGroup) findViewById(R.id.ll_color_group);
		mMemoHeader = (ViewGroup) findViewById(R.id.ll_memo_header);
		mLlThumbnailsArea = (LinearLayout) findViewById(R.id.ll_footer_review_area);
		mIvThumbnails1 = (ImageView) findViewById(R.id.iv_footer_thumbnail1);
		mIvThumbnails2 = (ImageView) findViewById(R.id.iv_footer_thumbnail2);
		
		// The activity itself handles page seek bar changes; the memo seek bars get MemoListener
		// instead.
		mSbControlPage.setOnSeekBarChangeListener(this);
		mShowMenuView = true;
		mFlAll = (FrameLayout) findViewById(R.id.fl_viewdb);
		mFrameLayoutContent = (FrameLayoutContent) findViewById(R.id.fl_content);
		mFrameLayoutContent.setBackgroundColor(33554431);
		mFrameLayoutContent.setTouchImageViewListener(this);
		//Add listener
		mBtnMenu.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mIvSticky.setOnClickListener(this);
		mIvBookmark.setOnClickListener(this);
		mIvDownload.setOnClickListener(this);
		mIvClipping.setOnClickListener(this);
		mIvSearch.setOnClickListener(this);
		mIvPrint.setOnClickListener(this);
		mIvMemo.setOnClickListener(this);
		mMemoHeader.setOnClickListener(null);
		mMemo.setVisibility(View.GONE);
		skbBold = (SeekBar) findViewById(R.id.skb_bold);
		skbBold.setOnSeekBarChangeListener(mMemoListener);
		skbBlur = (SeekBar) findViewById(R.id.skb_blur);
		skbBlur.setOnSeekBarChangeListener(mMemoListener);

		//Init value
		mThumbnailSize = getResources().getDimensionPixelSize(R.dimen.layout_footer_icon_thumbnail);
		// Sticky colours are resolved once so notes can be compared by colour value on double tap.
		mStickyNoteRed = CommonUtils.getColor(mActivity, R.color.viewdb_sticky_note_red);
		mStickyNoteBlue = CommonUtils.getColor(mActivity, R.color.viewdb_sticky_note_blue);
		mStickyNoteYellow = CommonUtils.getColor(mActivity, R.color.viewdb_sticky_note_yellow);

		//Init curlview (TURN PAGE TYPE)
		mCurlView = (CurlView) findViewById(R.id.curl1);
		// The curl view reports size changes, taps and zoom back to this activity.
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setTapListener(this);
		mCurlView.setOnScaleListener(new OnScaleChangeCurlView());
		// Full display metrics, kept for convertStickyToBasic.
		Display defaultDisplay = mActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		defaultDisplay.getMetrics(metrics);
		mFullWidth = metrics.widthPixels;
		mFullHeight = metrics.heightPixels;
		//Init viewpager (SWIPE TYPE)
		mViewPager = (ExtendedViewPager) findViewById(R.id.vp_page);
		// Keeping three pages on each side alive lets getCachedItem find the neighbours that the
		// extended listener reloads.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.mExtendedPageChangeListener = mExtendedPageChangeListener;
		mViewPager.setSizeChangedListener(new SizeChangedListener());
		mFrameLayoutContent.setExtendedViewPager(mViewPager);
		// Non-null after a configuration change; restored data then replaces the intent and the
		// load tasks skip what is already present.
		savedObject = (ConfigurationObjectWrapper) getLastCustomNonConfigurationInstance();

		// First creation: the book path, start page, search text and URL come from the intent.
		if (savedObject == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mBookPath = intent.getStringExtra("book");//Path file zip
				updateCurrentPage(intent.getIntExtra("page", 0));//Current page
				mSearchText = intent.getStringExtra("search_text");
				mBookUrl = intent.getStringExtra("book_url");
			}
			// When a page finishes downloading near the current one, the curl view reloads or the
			// pager adapter is notified; getItemPosition returns POSITION_NONE, so notifying
			// recreates the page fragments.
			mViewDBReceiver = new ViewDBReceiver(getApplicationContext(), new ViewDBReceiver.PageRefreshListener() {
				@Override
				public void onRefresh(int currentPage, int totalPage) {
					// In Curl mode a refresh of the current page or the next one reloads the curl
					// pages.
					if (mViewModeType == ViewModeType.Curl) {
						if (currentPage == mCurrentPage || currentPage == mCurrentPage + 1) {
							mCurlView.reloadPage();
						}
					} else {
						if (currentPage == mCurrentPage 
								|| currentPage == mCurrentPage + 1
								|| currentPage == mCurrentPage - 1
								|| (mViewPager.getViewMode() == 2 && currentPage == mCurrentPage + 1)) {
							PagerAdapter adapter = mViewPager.getAdapter();
							if (adapter != null) {
								try {
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});

			// Picasso is built with a 5-second connect timeout on an OkHttp client prepared by
			// AuthenticatePresenter, and shared through the application object.
			if (mPicasso == null) {
				OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).build();
				AuthenticatePresenter.getInstance().setupURLConnection(okHttpClient, null);
				mPicasso = new Picasso.Builder(mActivity).downloader(new OkHttp3Downloader(okHttpClient)).build();
				ViewDigitalBookApplication.getAppContext().setPicasso(mPicasso);
			}
		} else {
			// Restored creation: search text is dropped so the search screen does not open again
			// after rotation.
			mSearchText = null;
			mBookPath = savedObject.getBookPath();
			mCurrentPage = savedObject.getCurrentPage();
			mViewModeType = savedObject.getViewModeType();
			mViewDBReceiver = savedObject.getViewDBReceiver();
			mBookBasicInfo = savedObject.getBookBasicInfo();
			mBookEmbedNormalList = savedObject.getBookEmbedNormalList();
			mBookDesignInfo = savedObject.getBookDesignInfo();
			mBookLinkOtherList = savedObject.getBookLinkOtherList();
			mBookMovieList = savedObject.getBookMovieList();
			mBookNewsList = savedObject.getBookNewsList();
			mBookPageList = savedObject.getBookPageList();
			mBookSetting = savedObject.getBookSetting();
			mBookHighlightSetting = savedObject.getBookHighlightSetting();
			mBookHighLightMap = savedObject.getBookHighLightList();
			mBookHide = savedObject.getBookHide();
			mIsDisplayingClipping = savedObject.isDisplayingClipping();
			mSearchKeyword = savedObject.getSearchKeyword();
			mPicasso = savedObject.getPicasso();
			mIsLoaded = savedObject.isLoaded();
			// The sticky popup was open: after layout, onWindowFocusChanged measures the anchor
			// and onClick reopens it.
			if (savedObject.isShowMenuSticky()) {
				mIvSticky.post(new Runnable() {

					@Override
					public void run() {
						onWindowFocusChanged(false);
						onClick(mIvSticky);
					}
				});
			}
	        // A clipping in progress keeps the header and footer hidden.
	        if (mIsDisplayingClipping) {
				hideMenu();
	        }
	        // Memo pen settings are restored only when the panel was open.
	        mMenuShow = savedObject.getMenuItemShow();
			if (mMenuShow == 1) {
				mMemoBlur = savedObject.getMemoBlur();
				mMemoBold = savedObject.getMemoBold();
				mMemoType = savedObject.getMemoType();
				mMemoPaintColor = savedObject.getMemoColor();
				mMemoStatus = savedObject.getMemoStatus();
			}
			mIsShowTableIndex = savedObject.getIsShowTableIndex();
		}
		// The loading bar stays until the last load task finishes.
		showLoadingBar();
		// Disk cache handed to every page fragment by the pager adapter.
		mDiskCache = new DiskDataLruCache(mActivity, "testcachetemp");
		// Created only when no instance exists; later code reads it through
		// DownloadPresenter.getInstance.
		if (DownloadPresenter.getInstance() == null) {
			new DownloadPresenter(mActivity);
		}
		//Init preload data
		if (CommonUtils.checkLink(mBookPath) == CommonUtils.LINK_ONLINE) {
			// Online books authenticate first; OnCreateAsyncTask starts the data loads only after
			// a 200 response.
			new OnCreateAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (CommonUtils.checkLink(mBookPath) == CommonUtils.LINK_OFFLINE) {
			// Offline books load directly; the start is posted so onCreate finishes first.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					updateBookInfo();		
				}
			});
		} else if (CommonUtils.checkLink(mBookPath) == CommonUtils.LINK_ERROR) {
			// An invalid path shows the no-connection message and closes the reader.
			CommonUtils.showMessageDialog(ViewDBActivity.this, null,getResources().getString(R.string.msg_no_internet_connection), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.finish();
				}
			});
		}
		
		// The catalog is read from data/book_index.txt under the book path; the menu hides the
		// table of contents when it is empty.
		mCatalogPresenter = new CatalogPresenter(String.format("%sdata/book_index.txt", mBookPath));
		// The field is static, so it outlives this activity and is only built when no instance
		// exists yet or another book is opened.
		if (null == mContentListPresenter || !TextUtils.equals(mContentListBookPath, mBookPath)){
			// The second argument tells the presenter whether the path is online.
			mContentListPresenter = new ContentListPresenter(mBookPath, CommonUtils.isPathOnline(mBookPath));
			mContentListBookPath = mBookPath;
		}
	}

	/**
	 * Saves the book path, 1-based page (progress + 1), status and URL to the "shared_data"
	 * preferences, pauses the curl renderer and hides the loading bar.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// apply writes the preferences in the background.
		SharedPreferences prefs = getSharedPreferences("shared_data", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("book", mBookPath);
		editor.putInt("page", (mSbControlPage.getProgress()+1));
		editor.putInt("book_status", mBookStatus);
		editor.putString("book_url", mBookUrl);
		editor.apply();
		// Only the curl view holds a renderer that needs pausing.
		if (mViewModeType == ViewModeType.Curl) {
			mCurlView.onPause();
		}
		hideLoadingBar();
	}

	/**
	 * Marks the activity destroyed and cancels any running print job.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked by onStopTrackingTouch so late callbacks do not move pages.
		mIsDestroy = true;
		if (mPrintTask != null) {
			mPrintTask.cancelTask();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Clears the destroyed flag and resumes the curl renderer in Curl mode.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mIsDestroy = false;
		if (mViewModeType == ViewModeType.Curl) {
			mCurlView.onResume();
		}
	}

	/**
	 * Updates the page size when the swipe pager is resized: half the width in landscape.
	 */
	private class SizeChangedListener implements ExtendedViewPager.SizeChangedListener{
		@Override
		public void onSizeChanged(int w, int h) {
			// Wider than tall counts as landscape, where two pages share the width. For example,
			// 1920x1080 gives a page width of 960 and a height of 1080.
			// In landscape each page gets half the width, e.g. 1920x1080 gives 960.
			if(w > h){
				mPageScreenWidth = w/2;
			} else {
				mPageScreenWidth = w;
			}
			mPageScreenHeight = h;
		}
	}


    /**
     * Packs the loaded book data, view mode, receiver, Picasso, clipping, search and memo state
     * into a ConfigurationObjectWrapper so a rotation rebuilds without reloading.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        ConfigurationObjectWrapper wrap = new ConfigurationObjectWrapper();
        wrap.setBookPath(mBookPath);
        // The seek bar progress is stored and comes back as mCurrentPage in onCreate.
        wrap.setCurrentPage(mSbControlPage.getProgress());
        wrap.setViewModeType(mViewModeType);
        wrap.setViewDBReceiver(mViewDBReceiver);
        wrap.setBookBasicInfo(mBookBasicInfo);
        wrap.setBookEmbedNormalList(mBookEmbedNormalList);
        wrap.setBookDesignInfo(mBookDesignInfo);
        wrap.setBookLinkOtherList(mBookLinkOtherList);
        wrap.setBookMovieList(mBookMovieList);
        wrap.setBookNewsList(mBookNewsList);
        wrap.setBookPageList(mBookPageList);
        wrap.setBookSetting(mBookSetting);
        wrap.setBookHighlightSetting(mBookHighlightSetting);
        wrap.setBookHighLightList(mBookHighLightMap);
        wrap.setBookHide(mBookHide);
        wrap.setIsDisplayingClipping(mIsDisplayingClipping);
        wrap.setSearchKeyword(mSearchKeyword);
        wrap.setPicasso(mPicasso);
        wrap.setLoaded(mIsLoaded);
        if (mStickyPopup != null)
            wrap.setIsShowMenuSticky(mStickyPopup.isShowing());
        else
            wrap.setIsShowMenuSticky(false);
        // Memo settings are saved only while the panel is visible; otherwise mMenuShow 0 is
        // stored.
        if (mMemo.getVisibility() == View.VISIBLE) {
            //save value memo
            wrap.setMenuItemShow(1);
            wrap.setMemoBlur(skbBlur.getProgress());
            wrap.setMemoBold(skbBold.getProgress());
            wrap.setMemoType(mDrawBook.getType());
            wrap.setMemoStatus(mIsMemoShowing);

            //set color memo
            DrawDemo.ColorType colorType = mDrawBook.getColorType();
            // Colours are stored as codes 0 to 6 in the same order onClickMemo decodes them.
            if (colorType == DrawDemo.ColorType.WHITE) {
                wrap.setMemoColor(0);
            } else if (colorType == DrawDemo.ColorType.BLACK) {
                wrap.setMemoColor(1);
            } else if (colorType == DrawDemo.ColorType.GREEN) {
                wrap.setMemoColor(2);
            } else if (colorType == DrawDemo.ColorType.RED) {
                wrap.setMemoColor(3);
            } else if (colorType == DrawDemo.ColorType.BLUE) {
                wrap.setMemoColor(4);
            } else if (colorType == DrawDemo.ColorType.YELLOW) {
                wrap.setMemoColor(5);
            } else if (colorType == DrawDemo.ColorType.SKY_BLUE) {
                wrap.setMemoColor(6);
            }
        } else {
            wrap.setMenuItemShow(0);
        }
        wrap.setIsShowTableIndex(mIsShowTableIndex);
        return wrap;
    }

    /**
     * Works out the download button's state and tag for the loaded book; with isSetStatusOnly
     * false and a logged-in update, it starts the update download directly.
     */
    private void checkDownloadStatus(final boolean isSetStatusOnly) {
        if (mBookBasicInfo == null) return;
        // Old tags are cleared first so a stale action code is not acted on.
        mIvDownloadStatus.setTag(null);
        mIvDownload.setTag(null);

        //get book status
        Bundle bundle = getIntent().getExtras();
        // Status comes from the launching intent extras; -1 when the extra is absent.
        if (bundle != null) {
            mBookStatus = bundle.getInt("book_status", -1);
        }

        // Offline, only the intent status can be used: 5 shows the lock badge, 6 the update badge,
        // anything else disables the button.
        if (!CommonUtils.isNetworkAvailable(this)) {
            if (mBookStatus == 5) {
                mIvDownload.setTag(2);
                mIvDownloadStatus.setVisibility(View.VISIBLE);
                mIvDownload.setEnabled(true);
                mIvDownloadStatus.setImageResource(R.drawable.reading_book_lock);
            } else if (mBookStatus == 6) {
                mIvDownload.setTag(1);
                mIvDownloadStatus.setVisibility(View.VISIBLE);
                mIvDownloadStatus.setImageResource(R.drawable.reading_book_update);
            } else {
                mIvDownload.setEnabled(false);
                mIvDownload.setAlpha(0.2F);
                mIvDownloadStatus.setVisibility(View.GONE);
            }
        } else {
            // Online with a device path: the button starts disabled and two update checks may
            // re-enable it.
            if (!CommonUtils.isPathOnline(mBookPath)) {
                mIvDownload.setEnabled(false);
                mIvDownload.setAlpha(0.2F);
                mIvDownloadStatus.setVisibility(View.GONE);

                DownloadPresenter downloadPresenter = DownloadPresenter.getInstance();
                // The first check looks for status 2 (login needed); only when it is not 2 does a
                // second check look for status 1 (update available).
                downloadPresenter.checkUpdate(mBookBasicInfo.getUniId(), new DownloadPresenter.CheckUpdateListener() {
                    @Override
                    public void setUpdate(int status, boolean loginStatus) {
                        // Status 2 enables the button with the lock badge and tag 2.
                        if (status == 2) {
                            mIvDownload.setTag(2);
                            mIvDownload.setEnabled(true);
                            mIvDownload.setAlpha(1.0F);
                            mIvDownloadStatus.setVisibility(View.VISIBLE);
                            mIvDownloadStatus.setImageResource(R.drawable.reading_book_lock);
                        } else {
                            DownloadPresenter.getInstance().checkUpdate(mBookBasicInfo.getUniId(),
                                    new DownloadPresenter.CheckUpdateListener() {
                                        @Override
                                        public void setUpdate(int status, boolean loginStatus) {
                                            if (status == 1) {
                                                mIvDownload.setTag(1);
                                                mIvDownload.setEnabled(true);
                                                mIvDownload.setAlpha(1.0F);
                                                mIvDownloadStatus.setVisibility(View.VISIBLE);
                                                mIvDownloadStatus.setImageResource(R.drawable.reading_book_update);
                                                // An update found while logged in is downloaded at
                                                // once unless only the status was asked for.
                                                if (!isSetStatusOnly && loginStatus) {
                                                    onDownload(1);
                                                }
                                            } else if (status != 2) {
                                                mIvDownload.setEnabled(false);
                                                mIvDownload.setAlpha(0.2F);
                                                mIvDownloadStatus.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void setAuthenticateError(int totalErrorCode) {
                                            mIvDownloadStatus.setTag(totalErrorCode);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void setAuthenticateError(int totalErrorCode) {
                        mIvDownloadStatus.setTag(totalErrorCode);
                    }
                });
            } else {
                // Online path: authenticate in the background; a non-200 code opens the login
                // dialog, whose result 0 continues and 2 closes the reader.
                AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                    private Exception mError;

                    @Override
                    protected Integer doInBackground(Void... params) {
                        try {
                            return AuthenticatePresenter.getInstance().checkAuthenticate(mBookPath, null);
                        } catch (Exception e) {
                            mError = e;
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Integer status) {
                        // A null status means the check threw and is ignored.
                        if (status != null) {
                            if (status != 200) {
                                AuthenticatePresenter.getInstance().showLogin((FragmentActivity) mActivity,
                                        mBookPath, new AuthenticatePresenter.LoginListener() {
                                            @Override
                                            public void onResponse(int statusCode) {
                                                switch (statusCode) {
                                                    case 0:
                                                        checkBookDownloadedAndUpdate();
                                                        break;
                                                    case 2:
                                                        mActivity.finish();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }, null);
                            } else {
                                checkBookDownloadedAndUpdate();
                            }
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Compares the downloaded version with the book's download number: -1 means never downloaded
     * (tag 3), a lower version means an update (tag 1), otherwise the button is disabled; for
     * example, version 2 against number 3 gives tag 1.
     */
    private void checkBookDownloadedAndUpdate() {
        int versionDownloaded = DownloadPresenter.getInstance().getDownloadVersion(mBookBasicInfo.getUniId());
        if (versionDownloaded == -1) {
            mIvDownload.setTag(3);
            mIvDownloadStatus.setVisibility(View.VISIBLE);
            mIvDownloadStatus.setVisibility(View.GONE);
        } else if (versionDownloaded < mBookBasicInfo.getDownloadNumber()) {
            mIvDownload.setTag(1);
            mIvDownloadStatus.setVisibility(View.VISIBLE);
            mIvDownloadStatus.setImageResource(R.drawable.reading_book_update);
        } else {
            mIvDownload.setEnabled(false);
            mIvDownload.setAlpha(0.2F);
        }
    }

    /**
     * Runs the action stored in the download button's tag: 2 re-authenticates, 3 queues a
     * download, 1 asks to update; needs a network connection.
     */
    private void onDownload(final Integer status) {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showMessageDialog(this, null, getResources().getString(R.string.msg_no_internet_connection), null);
            return;
        }

        // Number of waiting downloads; cases 3 and 1 refuse to add more when it reaches 100.
        final int waitingTask = DownloadPresenter.getInstance().getWaitingCount();
        switch (status) {
            case 2:
                // Case 2 needs both an online URL for the book and an Integer error code in the
                // badge tag.
                String onlineUrl = DownloadPresenter.getInstance().getOnlineUrl(mBookBasicInfo.getUniId());
                final Object codeTag = mIvDownloadStatus.getTag();
                if (!TextUtils.isEmpty(onlineUrl) && codeTag != null && codeTag instanceof Integer) {
                    final int errorCode = (Integer) codeTag;
                    // A stored error code other than -1 opens the login dialog with that code;
                    // success clears the state and re-checks, allowing an automatic update.
                    if (errorCode != -1) {
                        AuthenticatePresenter.getInstance().showLogin(this, onlineUrl,
                                new AuthenticatePresenter.LoginListener() {
                                    @Override
                                    public void onResponse(int statusCode) {
                                        switch (statusCode) {
                                            case 0:
                                                mIvDownload.setTag(null);
                                                mIvDownloadStatus.setVisibility(View.GONE);
                                                DownloadPresenter.getInstance().clearAuthenticateStatue(mBookBasicInfo.getUniId());
                                                Log.v("TAG", "checkDownloadStatus(false)-HAS_AUTHENTICATE");
                                                checkDownloadStatus(false);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }, new AuthFailureError(new NetworkResponse(errorCode, null, null, false)));
                    } else {
                        // With code -1 the book is authenticated again; 200 clears the lock and
                        // re-checks status only.
                        AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {

                            @Override
                            protected Integer doInBackground(String... params) {
                                try {
                                    return AuthenticatePresenter.getInstance().checkAuthenticate(params[0], null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(Integer statusCode) {
                                if (statusCode != null) {
                                    if (statusCode == 200) {
                                        mIvDownload.setTag(null);
                                        mIvDownloadStatus.setVisibility(View.GONE);
                                        DownloadPresenter.getInstance().clearAuthenticateStatue(mBookBasicInfo.getUniId());
                                        checkDownloadStatus(true);
                                    } else {
                                        // Any other code is stored and onDownload runs again, this
                                        // time taking the login branch above.
                                        mIvDownloadStatus.setTag(statusCode);
                                        onDownload(status);
                                    }
                                } else {
                                    CommonUtils.showMessageDialog(ViewDBActivity.this, null, getResources()
                                            .getString(R.string.msg_no_internet_connection), null);
                                }
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onlineUrl);
                    }
                }
                break;
            case 3:
                // add to download if same download queue less than 100 items
                if (waitingTask < 100) {
                    // Queues the whole book; an auth failure retries after login, a missing file
                    // names the path, other errors show a server message.
                    DownloadPresenter.getInstance().downloadOrUpdateBook(mBookPath, mBookBasicInfo.getUniId(),
                            new DownloadPresenter.UpdateListener() {

                                @Override
                                public void onError(Exception e) {
                                    if (e instanceof AuthFailureError) {
                                        AuthenticatePresenter.getInstance().showLogin((FragmentActivity) mActivity,
                                                mBookPath, new AuthenticatePresenter.LoginListener() {
                                                    @Override
                                                    public void onResponse(int statusCode) {
                                                        switch (statusCode) {
                                                            case 0:
                                                                onDownload(status);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }, null);
                                    } else if (e instanceof FileNotFoundException) {
                                        CommonUtils.showMessageDialog(mActivity,
                                                getResources().getString(R.string.msg_can_not_download_title),
                                                getResources().getString(R.string.msg_can_not_download, mBookPath),
                                                null);
                                    } else {
                                        CommonUtils.showMessageDialog(mActivity, null, getResources()
                                                .getString(R.string.view_db_can_not_connect_to_server), null);
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    // Once queued, the button is disabled so the book is not
                                    // queued twice.
                                    Toast.makeText(mActivity, R.string.view_db_add_download_queue, Toast.LENGTH_SHORT)
                                            .show();
                                    mIvDownload.setTag(null);
                                    mIvDownload.setEnabled(false);
                                    mIvDownload.setAlpha(0.2F);
                                }
                            });
                } else {
                    CommonUtils.showMessageDialog(this,
                            getString(R.string.download_item_title_message_max_item_download),
                            getString(R.string.download_item_message_max_item_download), null);
                }
                break;
            case 1:
                // The update is confirmed first; success closes the reader.
                if (waitingTask < 100) {
                    CommonUtils.showConfirmDialog(mActivity,
                            getResources().getString(R.string.msg_can_not_download_title),
                            getResources().getString(R.string.view_db_update_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DownloadPresenter.getInstance().downloadOrUpdateBook(mBookPath,
                                            mBookBasicInfo.getUniId(),

                                            new DownloadPresenter.UpdateListener() {

                                                @Override
                                                public void onError(Exception e) {
                                                    if (e instanceof AuthFailureError) {
                                                        AuthenticatePresenter.getInstance().showLogin((FragmentActivity) mActivity,
                                                                mBookPath, new AuthenticatePresenter.LoginListener() {
                                                                    @Override
                                                                    public void onResponse(int statusCode) {
                                                                        switch (statusCode) {
                                                                            case 0:
                                                                                onDownload(status);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                }, null);
                                                    } else if (e instanceof MissingResourceException) {
                                                        // A MissingResourceException clears the update state
                                                        // instead of showing an error.
                                                        mIvDownload.setTag(null);
                                                        mIvDownloadStatus.setVisibility(View.GONE);
                                                    } else {
                                                        CommonUtils.showMessageDialog(mActivity, null, getResources()
                                                                .getString(R.string.view_db_can_not_connect_to_server), null);
                                                    }
                                                }

                                                @Override
                                                public void onComplete() {
                                                    mActivity.finish();
                                                }
                                            });
                                }
                            }, null);
                } else {
                    CommonUtils.showMessageDialog(this,
                            getString(R.string.download_item_title_message_max_item_download),
                            getString(R.string.download_item_message_max_item_download), null);
                }
                break;
        }
    }

    /**
     * Reads the online book's data/book.txt and closes the reader when reading is not allowed; any
     * failure returns null and leaves the reader open.
     */
    private void checkOnlineBookText() {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            private Exception mError;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    StringBuilder builder = new StringBuilder();
                    String config = "book.txt";
                    String bookConfigUrl = "/data/" + config;
                    // mBookUrl is the online book root; the config file sits under its data
                    // folder.
                    String urlStr = mBookUrl + bookConfigUrl;
                    URL url = new URL(urlStr);
                    URLConnection con = url.openConnection();
                    AuthenticatePresenter.getInstance().setupURLConnection(con, urlStr);
                    con.connect();
                    InputStream is = con.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));

                    String line;
                    try {
                        while ((line = in.readLine()) != null) {
                            builder.append(line);
                            builder.append('\n');
                        }
                    } finally {
                        // Closing the reader also closes the connection's stream.
                        in.close();
                    }

                    // The whole file is parsed as one JSON object.
                    String response = builder.toString();

                    // 1/0 allow/disallow reading book online
                    // get index 4
                    return new JSONObject(response).getJSONArray("public").getInt(4);
                } catch (Exception e) {
                    mError = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Integer status) {
                // Only an explicit 0 closes the reader.
                if (status != null && status == 0) {
                    CommonUtils.showMessageDialog(mActivity, null, getResources()
                                    .getString(R.string.msg_alert_no_allowed_reading_book),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.finish();
                                }
                            });
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


	/**
	 * Shows the sticky colour popup at the given screen point, raised above the footer.
	 */
	private void showPopup(Activity activity, Point point) {
		LinearLayout popupRoot = (LinearLayout) activity.findViewById(R.id.popup);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView;
		int offsetY;
		// Tablets use the large popup layout and a full footer offset
		if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
			// Tablets raise the popup by the full footer height, phones by half of it.
			popupView = inflater.inflate(R.layout.stick_note_popup_tablet, popupRoot);
			offsetY = mFooterHeigh;
			setOnClick(popupView);
		} else {
			popupView = inflater.inflate(R.layout.stick_note_popup, popupRoot);
			offsetY = mFooterHeigh / 2;
			setOnClick(popupView);
		}
		mStickyPopup = new PopupWindow(activity);
		mStickyPopup.setContentView(popupView);
		mStickyPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mStickyPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mStickyPopup.setFocusable(true);
		// A background drawable is set so the focusable popup can be closed by touching outside
		// it.
		mStickyPopup.setBackgroundDrawable(new BitmapDrawable());
		// Drawn at the sticky icon's x and just above the footer top.
		mStickyPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, point.x + 0, point.y - offsetY);
	}

	/**
	 * Points the three colour items of the popup at stickyNoteListener.
	 */
	private void setOnClick(View view) {
		TextView itemRed = (TextView) view.findViewById(R.id.item_sticky_red);
		TextView itemYellow = (TextView) view.findViewById(R.id.item_sticky_yellow);
		TextView itemBlue = (TextView) view.findViewById(R.id.item_sticky_blue);
		itemRed.setOnClickListener(stickyNoteListener);
		itemYellow.setOnClickListener(stickyNoteListener);
		itemBlue.setOnClickListener(stickyNoteListener);
	}

	/**
	 * Creates a new note of the given colour at the default position; the colour is passed as the
	 * bookKey argument, which the full overload uses as the note colour.
	 */
	private void createStickyNote(int type) {
		// The current time is used as the id of the new note
		createStickyNote((int) Calendar.getInstance().getTimeInMillis(), type, 0.0f, 0.0f, false, null);
	}

	/**
	 * Measures the footer's visible height and the sticky popup anchor; also called after the
	 * footer show animation and before reopening a restored popup.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		int[] location = new int[2];
		int[] footerLocation = new int[2];
		mIvSticky.getLocationOnScreen(location);
		mFooter.getLocationOnScreen(footerLocation);
		Rect rect = new Rect();
		mFooter.getLocalVisibleRect(rect);
		// Visible height, so a partly hidden footer gives a smaller popup offset.
		mFooterHeigh = rect.height();

		// Anchor x is the sticky icon's left edge, y the footer's top edge, both in screen
		// coordinates.
		mPointStickyNote = new Point();
		mPointStickyNote.x = location[0];
		mPointStickyNote.y = footerLocation[1];
	}

	/**
	 * Handles header and footer buttons; footer actions are ignored while the memo is in drawing
	 * mode.
	 */
	@Override
	public void onClick(View v) {
		// Ignore repeated clicks within one second
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return;
		}
		// Stamp the accepted click so the next one within a second is dropped.
		mLastClickTime = SystemClock.elapsedRealtime();
		int i = v.getId();
		// The menu hides items by position: 0 when the catalog is empty, 2 when content download
		// is off, the book is not on the shelf or the content list is empty, 3 when getmLabel is
		// 0.
		if (i == R.id.btn_header_menu) {
			PopupMenu popupMenu = new PopupMenu(this, v);
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.getMenuInflater().inflate(R.menu.menu_view_db, popupMenu.getMenu());
			if (mCatalogPresenter.getListCatalog().size() == 0) {
				popupMenu.getMenu().getItem(0).setVisible(false);
			}

			if (mBookBasicInfo.getContentsDL() == 0 || mBookBasicInfo.getMyBookShelfFLG() != 1
					|| mContentListPresenter.getListContent().size() == 0) {
				popupMenu.getMenu().getItem(2).setVisible(false);
			}
			if (mBookBasicInfo.getmLabel() == 0) {
				popupMenu.getMenu().getItem(3).setVisible(false);
			}
			popupMenu.show();

		} else if (i == R.id.btn_header_back) {
			CommonUtils.hideSoftKeyboard(this);
			finish();

		} else {
			// While DrawBook is in draw mode the footer buttons do nothing.
			if (mDrawBook == null || !mDrawBook.isDrawMode()) {
				if (i == R.id.iv_footer_sticky) {
					// The popup needs both the sticky flag and a measured anchor.
					if(getStickyStatus()&&mPointStickyNote!=null)
					showPopup(this, mPointStickyNote);
				} else if (i == R.id.iv_footer_search) {
					if(getSearchStatus()) {
						// The search screen reads these by position: path, id, title, current
						// page, then the optional keyword.
						ArrayList<String> params = new ArrayList<>();
						params.add(mBookPath);

						params.add(mBookBasicInfo.getUniId());
						params.add(mBookBasicInfo.getTitle());
						params.add(String.valueOf(mCurrentPage));
						// Add search keyword to arguments.
						if ( mSearchKeyword != null ) {
							params.add(mSearchKeyword);
						}
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("PARAM_BOOK_ID", params);
						BaseFragmentActivity.fireFragmentIntentForResult(this, SearchFragment.class, bundle, Constant.REQUEST_CODE_OPEN_SEARCH);
					}
				} else if (i == R.id.iv_footer_clipping) {
					// Clipping hides the menu and clears the overlays before the clipping frame is
					// drawn.
					if(getClippingStatus()) {
						hideMenu();
						clearEmbedUI();
						createClippingArea();
					}
				} else if (i == R.id.iv_footer_favorite) {
					addBookMark();
				} else if (i == R.id.iv_footer_download) {
					if (DownloadPresenter.getInstance() != null) {
						Object tagObject = mIvDownload.getTag();
						// Only an Integer tag is an action; a null tag shows the
						// downloaded-or-downloading message.
						if (tagObject instanceof Integer) {
							onDownload((Integer) tagObject);
						} else {
							CommonUtils.showMessageDialog(this, getString(R.string.library_screen_downloaded_or_downloading_title),
									getString(R.string.library_screen_downloaded_or_downloading), null);
						}
					}
				} else if (i == R.id.iv_footer_printing) {
					// Devices without print support get a message instead of the print dialog.
					if (PrintHelper.systemSupportsPrint() ) {
						if (getPrintStatus())
							showPrintDialog();
					}else {
						CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.print_message_not_support), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});				}
				} else if (i == R.id.iv_footer_memo) {
					onClickMemo(v);
				}
			}
		}
	}

	/**
	 * Bookmarks the visible pages: both sides of a landscape spread, or the current page in
	 * portrait, and reports whether the add succeeded.
	 */
	private void addBookMark() {
		int mLocalOrientation = getResources().getConfiguration().orientation;
		switch (mLocalOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				boolean status = false;

				// Either side can be -1 when it is the blank side of a cover or past the last
				// page.
				int pageLeft = getLeftBookPageIndex();
				int pageRight = getRightBookPageIndex();
				if (pageLeft != -1 && pageLeft <= mBookBasicInfo.getTotalPage()) {
					Log.d("BookmarkDebug ", "leftPage-------------------- " + pageLeft);
					// A left index of 0 is bookmarked as page 1.
					int pageLand = pageLeft == 0 ? 1 : pageLeft;
					status = mFavoritePresenter.addBookmark(mBookBasicInfo.getUniId(),
							mBookBasicInfo.getTitle(), mBookPath,
							pageLand, mBookPageList.get(pageLand - 1).getText());
				}

				// The dialog reports success when either side was added.
				if (pageRight != -1 && pageRight <= mBookBasicInfo.getTotalPage()) {
					Log.d("BookmarkDebug ", "rightPage-------------------- " + pageRight);
					status = mFavoritePresenter.addBookmark(mBookBasicInfo.getUniId(),
									mBookBasicInfo.getTitle(), mBookPath,
									pageRight, mBookPageList.get(pageRight - 1).getText())
								|| status;
				}

				if (status) {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_complete), null);
				} else {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_failed), null);
				}
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				// getBookPageForCurrentPage gives a 1-based page; the page list is zero-based,
				// hence the minus one.
				int portPage = getBookPageForCurrentPage();
				if (mFavoritePresenter.addBookmark(mBookBasicInfo.getUniId(),
						mBookBasicInfo.getTitle(), mBookPath, portPage, mBookPageList.get(portPage - 1).getText())) {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_complete), null);
				} else {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_failed), null);

				}
				break;
			case Configuration.ORIENTATION_UNDEFINED:
				if (mFavoritePresenter.addBookmark(mBookBasicInfo.getUniId(),
						mBookBasicInfo.getTitle(), mBookPath, mCurrentPage, mBookPageList.get(mCurrentPage).getText())) {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_complete), null);
				} else {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_failed), null);

				}
				break;
		}

	}

	/**
	 * Toggles the header and footer; called on taps on the pages.
	 */
	public void manageMenu(){
		if(mShowMenuView) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	/**
	 * Animates the header and footer out; the flag guard stops a second hide from replaying the
	 * animation.
	 */
	private void hideMenu() {
		if(mShowMenuView) {
			mFooter.startAnimation(mFooterAnimHide);
			mFooter.setVisibility(View.GONE);
			mHeader.startAnimation(mHeaderAnimHide);
			mHeader.setVisibility(View.GONE);
			mShowMenuView = false;
		}
	}
	@Override
	public void onTap() {
		manageMenu();
	}

	/**
	 * Loads a small page thumbnail through Picasso into the view, or only fetches it into the
	 * cache when the view is null.
	 */
	private void loadOnlineThumbnail(String pageThumbPath, final ImageView imageView){
		String path = pageThumbPath;
		// Device paths are turned into file URIs so Picasso can load them.
		if(!CommonUtils.isPathOnline(pageThumbPath)){
			File mDir = new File(pageThumbPath);
			path = Uri.fromFile(mDir).toString();
		}
		// Resized to the thumbnail square, and only scaled down, never up.
		RequestCreator request = mPicasso.load(Uri.parse(path))
				.resize(mThumbnailSize, mThumbnailSize)
				.onlyScaleDown();
		if(imageView != null) {
			// Cancels any earlier load into this view so a slow older image cannot replace the new
			// one.
			mPicasso.cancelRequest(imageView);
			request.into(imageView, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					imageView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError(Exception e) {
					imageView.setImageBitmap(null);
				}
			});
		} else {
			// With no target, fetch warms the cache for the next preview.
			request.fetch();
		}
	}

	/**
	 * Keeps the page label in step with the seek bar and, while the user drags, shows thumbnails
	 * of the spread under the thumb.
	 */
	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser){
		if(mBookBasicInfo == null){
			return;
		}
		String rightUri = null;
		String leftUri = null;
		// Programmatic changes prefetch the thumbnail of the new page (progress + 1 is the 1-based
		// page) so a later drag shows it quickly.
		if(!fromUser){
			String pageThumbPath = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
			loadOnlineThumbnail(pageThumbPath, null);
		}
		if(seek.getId() == R.id.sb_controll_page) {
			updateCurrentPageText(progress);
			// Thumbnails are only shown while the user drags.
			if(fromUser) {
				mLlThumbnailsArea.setVisibility(View.VISIBLE);
				boolean isBookCoverOn = mBookBasicInfo.isBookCoverEnable();
				// View mode 1 shows one page, 2 shows two pages
				int mode0 = mViewModeType == ViewModeType.Curl ? mCurlView.getViewMode() : mViewPager.getViewMode();
						// In two-page mode a progress on a spread's second page is moved back to
						// its first page; with a cover, progress 4 becomes 3.
						if((isBookCoverOn && progress%2 == 0
								|| (!isBookCoverOn && progress%2 != 0)) && progress != 0) {
							if(mode0 != 1) progress--;
						}

				// One-page mode shows a single thumbnail of page progress + 1.
				if(mode0 == 1){
					rightUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
				} else if(isBookCoverOn && progress == 0) {
					// The lone cover goes on the side it opens from; the empty string marks the
					// blank other side, whose thumbnail is hidden below.
					if(mBookBasicInfo.getPageOpenDir() != BookBasicModel.PageOpenDirType.Left.ordinal()) {
						rightUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
						leftUri = "";
					} else {
						leftUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
						rightUri = "";
					}
				} else if((isBookCoverOn && progress%2 != 0)
						|| (!isBookCoverOn && progress%2 == 0)) {
					// Spread: with progress 3 the pages are 4 and 5; right-opening books put page
					// 4 on the left, others put it on the right.
					if(mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
						leftUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
						// progress + 2 is the 1-based number of the facing page; past the last
						// page that side is left empty.
						progress += 2;
						if(progress <= mBookBasicInfo.getTotalPage()) {
							rightUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress);
						} else {
							rightUri = "";
						}
					} else {
						rightUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
						progress += 2;
						if(progress <= mBookBasicInfo.getTotalPage()) {
							leftUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress);
						} else {
							leftUri = "";
						}
					}
				}

				// Only a right URI means one-page mode and a single thumbnail.
				if(leftUri == null && rightUri != null) {
					loadOnlineThumbnail(rightUri, mIvThumbnails1);
				} else if(leftUri != null) {
					// Each side is loaded or hidden on its own, so a spread with a blank side
					// shows one thumbnail.
					if(TextUtils.isEmpty(rightUri)) {
						mPicasso.cancelRequest(mIvThumbnails1);
						mIvThumbnails1.setVisibility(View.INVISIBLE);
					} else {
						loadOnlineThumbnail(rightUri, mIvThumbnails1);
					}

					if(TextUtils.isEmpty(leftUri)) {
						mPicasso.cancelRequest(mIvThumbnails2);
						mIvThumbnails2.setVisibility(View.INVISIBLE);
					} else {
						loadOnlineThumbnail(leftUri, mIvThumbnails2);
					}
				}
			}
		}
	}

	/**
	 * trigger when user touch onto seek bar
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seek){
		// During the drag the overlays are hidden and page swipes, curls and header and footer
		// buttons are disabled; onStopTrackingTouch undoes all of this.
		mFrameLayoutContent.setVisibility(View.INVISIBLE);
		mViewPager.setDisableChangingPage(true);
        mCurlView.setDisableCurlAction(true);
		enableDisableHeaderControll(false);
		enableDisableFooterControll(false);
	}

	/**
	 * trigger when user untouched out of seek bar
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seek){
		// Nothing moves after onDestroy.
		if(mIsDestroy) return;

		mFrameLayoutContent.setVisibility(View.VISIBLE);

		// Stop all pending downloads before jumping to the selected page.
		ViewDBService.getInstance().stopAllDownloads();

		// The rest applies only to the page seek bar.
		if(seek.getId() == R.id.sb_controll_page) {
			if(mLlThumbnailsArea != null){
				mLlThumbnailsArea.setVisibility(View.GONE);
			}
			// The progress is snapped and converted to a pager or curl index before moving.
			int progress = seek.getProgress();
			int indexMove;
			if(mViewModeType == ViewModeType.Curl) {
				// Two-page spreads start on one parity: with a cover the odd progress, without one
				// the even; progress 4 with a cover becomes 3 and the seek bar is corrected.
				if(mCurlView.getViewMode() == 2) {
					if(mBookBasicInfo.isBookCoverEnable() && progress % 2 == 0
							|| !mBookBasicInfo.isBookCoverEnable() && progress % 2 != 0) {
						progress--;
						mSbControlPage.setProgress(progress);
					}
				}

				// Curl mode jumps directly to the index, then reloads textures at the level that
				// matches the current zoom.
				indexMove = convertProgressToCurlIndex(progress);
				mCurlView.setCurrentIndex(indexMove);
				mTrackers.sendGaMove(progress);
				mCurlViewPageProvider.refreshPageWithScaleFactor(mScaleFactor);
			} else {
				if(mViewPager.getViewMode() == 2) {
					if(mBookBasicInfo.isBookCoverEnable() && progress % 2 == 0
							|| !mBookBasicInfo.isBookCoverEnable() && progress % 2 != 0) {
						progress--;
						mSbControlPage.setProgress(progress);
					}
				}

				// Swipe mode uses the same conversion for the pager position.
				indexMove = convertProgressToCurlIndex(progress);
				mViewPager.setCurrentItem(indexMove);
				mTrackers.sendGaMove(progress);
			}
			// Overlays are rebuilt for the new index; the seek bar is not touched again because it
			// already holds the snapped value.
			clearEmbedUI();
			updateEmbedUIOntoBook(mPageWidth, mPageHeight, indexMove, false);
		}
		// Re-enables what onStartTrackingTouch disabled; updateFooterButtons posts its own enabled
		// states, which land after this and keep gated buttons off.
		mViewPager.setDisableChangingPage(false);
        mCurlView.setDisableCurlAction(false);
		enableDisableHeaderControll(true);
		enableDisableFooterControll(true);
	}

	/**
	 * Default sticky note size in thumbnail units: 40% of the width and 30% of the height, so a
	 * 600x800 thumbnail gives 240x240.
	 */
	public PointF getStickyNoteSize(float width, float height) {
		PointF point = new PointF();
		point.set(width * 0.4f, height * 0.3f);
		return point;
	}


	// Add sticky note
	private void createStickyNote(int orderNo, int bookKey, float originX, float originY, boolean isTouchNote, StickyNoteModel stickyNote){

		// isTouchNote false creates a new note on the current page and saves it; true rebuilds the
		// view of an existing model. Positions and sizes are kept in thumbnail units and scaled to
		// the screen by ratio.
		PointF stickyNoteSize = getStickyNoteSize(mBookBasicInfo.getThumbWidth(), mBookBasicInfo.getThumbHeight());
		// Fit scale of the thumbnail into one page slot, the smaller of the width and height
		// ratios.
		float ratio = calculateRatio(mPageScreenWidth, mPageScreenHeight);

		StickyNoteFrameLayout noteLayout = new StickyNoteFrameLayout(mActivity);
		FrameLayout.LayoutParams embedViewLayoutParams = new FrameLayout.LayoutParams(Math.round(stickyNoteSize.x * ratio),
				Math.round(stickyNoteSize.y * ratio), Gravity.TOP|Gravity.LEFT);
		noteLayout.setLayoutParams(embedViewLayoutParams);

		// The listener needs the layout to fix its margins after a drag.
		StickyNoteFrameLayoutListener noteFrameLayoutListener = new StickyNoteFrameLayoutListener();
		noteFrameLayoutListener.mLayout = noteLayout;
		noteLayout.init(mActivity, bookKey);
		noteLayout.setActionListener(noteFrameLayoutListener);

		// page width of the current slide
		boolean isLandscape = isLandscape();
		// Width of the shown page or spread; also pushed to the frame so drags can be bounded.
		float pageWidth = calculateBookPageWidth();
		mFrameLayoutContent.mPageWidthWk = pageWidth;
		// 1-based page the note belongs to; the blank-cover case gives -1.
		int bookPage = getBookPageForCurrentPage();
		// On a landscape cover spread there is no single current page, so the left page is used,
		// or the right one when the left is blank.
		if(isLandscape && bookPage < 0 ) {
			bookPage = getLeftBookPageIndex() > 0 ? getLeftBookPageIndex() : getRightBookPageIndex();
		}
		// Right edge a note may reach.
		float maxX = mMarginLeft + pageWidth;

		// When the right-hand single page of a two-page book is shown, the bound spans both slots.
		if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()) {
			if (getPagePosition() == 2) {
				pageWidth = pageWidth * 2;
			}
			maxX = mMarginLeft + pageWidth;
		}

		// Left edge of the shown page, which moves right when the only page shown sits in the
		// right slot.
		float marginLeft = calculateBookPageLeftMargin();

		if (!isTouchNote){
			// Default offset: 15% of the thumbnail size, so 90 by 120 on a 600x800 thumbnail.
			float offStickyX = mBookBasicInfo.getThumbWidth() * 0.15f;
			float offStickyY = mBookBasicInfo.getThumbHeight() * 0.15f;

			// an existing note's position; reset it when the new note would leave the page
			PointF listStickyNotePos = checkStickyNote(bookPage);
			// A note on this page puts the new one just below and right of it, unless that would
			// leave the page; with a 240-wide note and the last note at x 400, 410 + 240 > 600, so
			// it goes back to 90 + 10 = 100.
			if ((listStickyNotePos.x != 0 || listStickyNotePos.y != 0)
					&& ((listStickyNotePos.x + stickyNoteSize.x) > mBookBasicInfo.getThumbWidth()
					|| (listStickyNotePos.y + stickyNoteSize.y) > mBookBasicInfo.getThumbHeight()))
			{
				float width = 10f;
				// Tiny thumbnails of 10 units or less use a 0.3 step instead of 10.
				if(10 >= mBookBasicInfo.getThumbWidth())
					width = 0.3f;

				listStickyNotePos.x = offStickyX + width;
				listStickyNotePos.y = offStickyY + width;
			}

			// A zero point means no note on this page, so the default offset stays.
			if (listStickyNotePos.x != 0 || listStickyNotePos.y != 0) {
                offStickyX = listStickyNotePos.x;
                offStickyY = listStickyNotePos.y;
            }

			// The margin places the note in the correct slot of a spread.
			FrameLayout.LayoutParams newLayoutParams = calculateMarginOfEmbedView((FrameLayout.LayoutParams) noteLayout.getLayoutParams(),
					offStickyX, offStickyY, bookPage, mPageWidth, ratio);
			noteLayout.setLayoutParams(newLayoutParams);

			mFrameLayoutContent.addChildView(noteLayout);
			//save new sticky note to data
			mStickyNote = new StickyNoteModel(orderNo, mBookBasicInfo.getUniId(), bookPage,
					bookKey, offStickyX, offStickyY,
					stickyNoteSize.x, stickyNoteSize.y,
					DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()), noteLayout.getText().toString().trim());

			// The model joins the list and the view only when the database insert succeeds.
			if (mStickyNoteListPresenter.insertSticky(mStickyNote)) {
				mStickyNoteList.add(mStickyNote);
				noteLayout.setStickyNoteModel(mStickyNote);
			}

			// Screen origin: thumbnail position times ratio plus the book margin.
			noteLayout.setOrgX(offStickyX * ratio + mMarginLeft);
			noteLayout.setOrgY(offStickyY * ratio + mMarginTop);
		}else{
			// Existing note: its stored width is scaled, and a negative x is reset to 0.
			float orX = stickyNote.getSizeWidth() * ratio;
			noteLayout.getLayoutParams().width = (int)orX;
			if (stickyNote.getOriginX() < 0)
				stickyNote.setOriginX(0);

			float orY = stickyNote.getSizeHeight() * ratio;
			// A note taller than the page is cut to the page height and moved to the top.
			if((int)orY > mPageHeightWk) {
				noteLayout.getLayoutParams().height = mPageHeightWk;
				stickyNote.setOriginY(0);
			}
			else {
				noteLayout.getLayoutParams().height = (int) orY;
			}
			// Placed on the page stored in the model, not the current page.
			FrameLayout.LayoutParams newLayoutParams = calculateMarginOfEmbedView((FrameLayout.LayoutParams) noteLayout.getLayoutParams(),
					stickyNote.getOriginX(), stickyNote.getOriginY(), stickyNote.getPageNumber(), mPageWidth, ratio);
			noteLayout.setLayoutParams(newLayoutParams);

			noteLayout.setText(stickyNote.getStickyContent());
			noteLayout.setStickyNoteModel(stickyNote);
			mFrameLayoutContent.addChildView(noteLayout);
			noteLayout.setOrgX(stickyNote.getOriginX() * ratio + mMarginLeft);
			noteLayout.setOrgY(stickyNote.getOriginY() * ratio + mMarginTop);
		}

		// margin left of page and top of page
		mFrameLayoutContent.mMarginLeft = marginLeft;
		// Bounds the note's drag area to the shown page or spread.
		noteLayout.setMarginX(marginLeft);
		noteLayout.setMarginY(mMarginTop);
		noteLayout.setMaxWidth(maxX);
		noteLayout.setMaxHeight(mPageHeightWk + mMarginTop);

		// When the page is zoomed, the new note is scaled with the other overlays.
		if (mScaleFactor != 1) {
			scaleEmbededViewForViewPagerMode(mScaleFactor, mNewWidth, mNewHeight, mDistanceMoveX, mDistanceMoveY);
		}
	}

	// Convert the sticky note's screen position and size into book page coordinates
	private StickyNoteModel convertStickyToBasic(StickyNoteModel st){

		// Converts a note's screen size and position back to thumbnail units and, on a landscape
		// spread, moves it to the page it was dropped on; the visible note views with the same id
		// get new origins and margins.
		new StickyNoteModel();
		// Same fit ratio as used when the note was placed, so dividing undoes the scaling.
		float ratio = calculateRatio(mPageScreenWidth, mPageScreenHeight);

		float oldWidth   = st.getSizeWidth() / ratio;  	// sticky note width
		float oldHeight  = st.getSizeHeight() / ratio; 	// sticky note height
		float oldX 		 = st.getOriginX() / ratio;
		float oldY 		 = st.getOriginY() / ratio;

		int bookPage = 0;
		boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// Stays true unless the doubled page width fits the display; then a spread is split
		// between its two pages.
		boolean isFitPage = true;
		float newCalPageWidth = mPageWidthWk;

		if (isLandscape) {
			// A single first or last page in a two-page book is never split.
			if (  (mCurrentPage == 1 || mCurrentPage == mBookBasicInfo.getTotalPage() )
					&& mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal()) {
				isFitPage = true;
			} else if (mPageWidthWk * 2 < mFullWidth) {
				newCalPageWidth = mPageWidthWk * 2;
				isFitPage = false;
			}
		}

		boolean isOnePage = isOnePageMode();
		// Start from the current 1-based page; the blank-cover -1 falls back to a real side.
		bookPage = getBookPageForCurrentPage();
		if (bookPage < 0) {
			bookPage = (getLeftBookPageIndex() > 0 ? getLeftBookPageIndex() : getRightBookPageIndex());
		}

		if (isLandscape) {
			if (!mBookBasicInfo.isBookCoverEnable()) {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {

					// Left-opening without a cover: an x past half the spread belongs to the next
					// page; with a 1200-unit spread and x 700, x becomes 100 and the page goes up
					// by one.
					if(!(isOnePage || isFitPage)){
						if(oldX > (newCalPageWidth / ratio)/2){
							oldX -= (newCalPageWidth / ratio)/2;
							bookPage++;
						}
					}
				}else { // right
					// Right-opening: on the next-to-last index the split works as for
					// left-opening.
					if (mCurrentPage > 0 && mCurrentPage == (mBookBasicInfo.getTotalPage() - 1)) {

						if(!(isOnePage || isFitPage)){
							if(oldX > (newCalPageWidth / ratio)/2){
								oldX -= (newCalPageWidth / ratio)/2;
								bookPage++;
							}
						}
					}else {
						// Otherwise the left half is the higher page, so the page goes up when x
						// is in the left half and x shrinks when it is in the right half.
						if(!(isOnePage || isFitPage)){
							if(oldX > (newCalPageWidth / ratio)/2){
								oldX -= (newCalPageWidth / ratio)/2;
							}
							else{
								bookPage++;
							}
						}
					}
				}
			}else { // Cover page
				// With a cover, the cover spread (current page 0) is not split.
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					if (!(mCurrentPage  == 0)) {
						if(!(isOnePage || isFitPage)){
							if(oldX > (newCalPageWidth / ratio)/2){
								bookPage++;
								oldX -= (newCalPageWidth / ratio)/2;
							}
						}
					}

				}else { // right
					// Right-opening with a cover: neither the cover nor the last page is split,
					// and the left half is the higher page.
					if (!(mCurrentPage == 0 || mCurrentPage == mBookBasicInfo.getTotalPage())) {
						if(!(isOnePage || isFitPage)){
							if(oldX < (newCalPageWidth / ratio)/2){
								bookPage++;
							}
							else{
								oldX -= (newCalPageWidth / ratio)/2;
							}
						}
					}
				}
			}
		}
		// The model now holds page-relative thumbnail units ready to be stored.
		st.setPageNumber(bookPage);

		st.setSizeWidth((int)oldWidth); 	// sticky note width
		st.setSizeHeight((int)oldHeight);
		st.setOriginX(oldX);
		st.setOriginY(oldY);

		// update marginLeft for sticky note
		int cnt = mFrameLayoutContent.getChildCount();
		// The screen views of this note get new origins and the current left margin so later drags
		// are bounded correctly.
		for (int i = 0; i < cnt; i++) {
			View child = mFrameLayoutContent.getChildAt(i);
			if (child instanceof StickyNoteFrameLayout) {
				StickyNoteFrameLayout frameChild = (StickyNoteFrameLayout) child;
				if (frameChild.getStickyNoteModel().getStickyId() == st.getStickyId()){

					frameChild.setOrgX(oldX * ratio + mMarginLeft);
					frameChild.setOrgY(oldY * ratio + mMarginTop);

					float marginLeft = calculateBookPageLeftMargin();
					frameChild.setMarginX(marginLeft);
					frameChild.setMarginY(mMarginTop);
				}
			}
		}

		return st;
	}

	/**
	 * One-page mode as reported by whichever widget is active.
	 */
	private boolean isOnePageMode() {
		return (mViewModeType == ViewModeType.Curl) ? (mCurlView.getViewMode() == 1)
				: (mViewPager.getViewMode() == 1);
	}

	/**
	 * Left edge of the shown page: the book margin, moved one page width right when a single page
	 * sits in the right slot, such as a left-opening cover at mCurrentPage 0.
	 */
	private  float calculateBookPageLeftMargin(){
		float marginLeft = mMarginLeft;
		float pageWidth = calculateBookPageWidth();
		// One-page display or a one-page book needs no shift.
		if(isOnePageMode() || mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.OnePage.ordinal())
			return marginLeft;
		else if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
			if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
				if (mCurrentPage == 0)
					marginLeft += pageWidth;
			}else { // right
				// Right-opening with a cover: only the last page, shown alone, sits in the right
				// slot.
				if (mCurrentPage == 0 || mCurrentPage != mBookBasicInfo.getTotalPage())
					return mMarginLeft;
				marginLeft += pageWidth;
			}
		}else {
			// Right-opening without a cover: the next-to-last index shows the last page alone on
			// the right.
			if (mBookBasicInfo.getPageOpenDir() != BookBasicModel.PageOpenDirType.Left.ordinal()){ // right
				if (mCurrentPage > 0 && mCurrentPage == mBookBasicInfo.getTotalPage()-1){
					marginLeft += pageWidth;
				}
			}
		}
		return marginLeft;
	}

	/**
	 * Width of what is shown: one page in portrait or for single cover or last pages, otherwise
	 * both slots, so 960 becomes 1920.
	 */
	private float calculateBookPageWidth(){
		float pageWidth = mPageWidthWk;
		if (isLandscape()) {
			if (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal()) {
				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					if (mCurrentPage == 0 || mCurrentPage == mBookBasicInfo.getTotalPage())
						return pageWidth;
				}else {
					if (mCurrentPage > 0 && mCurrentPage == mBookBasicInfo.getTotalPage() - 1)
						return pageWidth;
				}
			}
			// Landscape spreads cover both slots.
			pageWidth = pageWidth * 2;
		}
		return pageWidth;
	}

	/**
	 * Converts mCurrentPage to a 1-based page: in landscape two-page books with a cover it is the
	 * page itself and -1 for the cover spread; otherwise it adds one.
	 */
	private int getBookPageForCurrentPage(){
		int bookPage = mCurrentPage;
		if (isLandscape() && (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal())) {
			if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
				if (mCurrentPage == 0)
					return -1;
				return mCurrentPage;
			}
		}
		bookPage++;
		return bookPage;
	}

	/**
	 * 1-based page in the left slot of a landscape two-page spread, -1 when that slot is blank or
	 * past the end; outside spreads it is mCurrentPage + 1. Left-opening with a cover,
	 * mCurrentPage 4 gives 4; without a cover it gives 5.
	 */
	private int getLeftBookPageIndex(){
		int bookPage = mCurrentPage;
		if (isLandscape() && (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal())) {

			// Left-opening books put the lower page on the left.
			if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {

				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					if (mCurrentPage == 0)
						return -1;
					else if(mCurrentPage <= mBookBasicInfo.getTotalPage())
						return mCurrentPage;
				}else{
					if((mCurrentPage + 1) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 1;
				}
				return -1;

			}else {
				// Right-opening books put the higher page on the left: mCurrentPage 4 gives 5 with
				// a cover and 6 without.
				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					if ((mCurrentPage + 1) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 1;
				}else{
					if ((mCurrentPage + 2) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 2;
				}
				return -1;

			}

		}
		// Portrait or one-page books have one page, numbered mCurrentPage + 1.
		bookPage++;
		return bookPage;
	}

	/**
	 * 1-based page in the right slot, mirroring getLeftBookPageIndex: left-opening gives the
	 * higher page, right-opening the lower, -1 for a blank or missing side.
	 */
	private int getRightBookPageIndex(){
		int bookPage = mCurrentPage;
		if (isLandscape() && (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal())) {

			if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {

				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					if ((mCurrentPage + 1) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 1;

				}else{
					if ((mCurrentPage + 2) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 2;
				}
				return -1;

			}else {
				// Right-opening with a cover: the cover spread has no right page.
				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					if (mCurrentPage == 0)
						return -1;
					else if(mCurrentPage <= mBookBasicInfo.getTotalPage())
						return mCurrentPage;

				}else{
					if((mCurrentPage + 1) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 1;
				}
				return -1;
			}

		}
		bookPage++;
		return bookPage;
	}

	/**
	 * Index of the spread holding a 1-based page in landscape two-page books, or page - 1
	 * otherwise; with a cover pages 4 and 5 both give 2, without one pages 5 and 6 both give 2.
	 */
	private int getProgressForBookPage(int bookPage) {
		if (isLandscape() && (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal())) {
			if(mBookBasicInfo.isBookCoverEnable()) // Cover page
				return bookPage / 2;
			else
				return (bookPage - 1) / 2;
		}else {
			return bookPage - 1;
		}
	}

	private boolean isLandscape() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Maximum seek bar progress, the progress of the last page or spread, and hides the seek bar
	 * row when there is nothing to seek.
	 */
	private int getSBProgressMax() {
		boolean isBookCoverEnable = mBookBasicInfo.isBookCoverEnable();
		View llSb = ((View)mSbControlPage.getParent().getParent());
		int totalPage = mBookBasicInfo.getTotalPage();
		int viewMode = mViewModeType == ViewModeType.Swipe  ? mViewPager.getViewMode() : mCurlView.getViewMode();
		// One-page gives total - 1; spreads give the first page of the last spread: a cover with
		// 10 pages gives 9, with 11 pages 11 - 2 = 9; no cover with 10 pages gives 8, with 11
		// pages 10.
		if (viewMode == 1 ||
				(isBookCoverEnable && totalPage % 2 == 0) || (!isBookCoverEnable && totalPage % 2 != 0) ){
			totalPage--;
		}else{
			totalPage -= 2;
		}
		// Empty books clamp to 0.
		if (totalPage < 0) {
			totalPage = 0;
		}
		// Without a cover in two-page mode the row is hidden at a max of 1 as well, since progress
		// 0 and 1 are the same spread.
		if (viewMode == 1 || isBookCoverEnable) {
			if (totalPage <= 0) {
				llSb.setVisibility(View.GONE);
			} else {
				llSb.setVisibility(View.VISIBLE);
			}
		} else {
			if (totalPage <= 1)
				llSb.setVisibility(View.GONE);
			else
				llSb.setVisibility(View.VISIBLE);
		}
		return totalPage;
	}

	/**
	 * Converts a pager or curl index to seek bar progress: index 0 stays 0, one-page is unchanged,
	 * spreads give index * 2 - 1 with a cover (index 2 gives 3) or index * 2 without.
	 */
	private int convertCurlIndexToProgress(int index) {
		boolean isCoverPage = mBookBasicInfo.isBookCoverEnable();
		int viewMode = mViewModeType == ViewModeType.Swipe  ? mViewPager.getViewMode() : mCurlView.getViewMode();
		index = viewMode == 1 || index == 0 ? index : (isCoverPage ? index * 2 - 1 : index * 2);

		// Right-opening books mirror the value from the seek bar maximum, since the bar is drawn
		// rotated.
		if( mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal())
			index = mSbControlPage.getMax() - index;

		// Finally snapped to the first page of the spread by the same parity rule as elsewhere.
		return index == 0 || viewMode == 1 || (isCoverPage && index % 2 != 0)  || (!isCoverPage && index % 2 == 0) ? index : index - 1;
	}


	/**
	 * Converts seek bar progress to a pager or curl index: with a cover, progress 3 gives 1 + (2 /
	 * 2) = 2; without one, progress 4 gives 2; one-page keeps the progress.
	 */
	private int convertProgressToCurlIndex(int progress) {
		boolean coverExist = mBookBasicInfo.isBookCoverEnable();
		int viewMode = mViewModeType == ViewModeType.Swipe ? mViewPager.getViewMode() : mCurlView.getViewMode();
		// The cover at progress 0 keeps index 0.
		if (viewMode == 1 || (coverExist && progress == 0)) {
			//Do Nothing
		} else {
			if (coverExist)
				progress = 1 + ((progress - 1) / 2);
			else
				progress = progress / 2;
		}
		// Right-to-left books count the index from the other end
		if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
			// For right-opening books the index counts from the other end, so the total is first
			// turned into the number of indexes.
			int totalPage = mBookBasicInfo.getTotalPage();
			if (viewMode != 1) {
				// With a cover, 10 pages give 2 + 9 / 2 = 6 indexes (the cover, four spreads and a
				// lone last page); 11 pages give 1 + 10 / 2 = 6.
				if (coverExist && totalPage % 2 != 0) {
					totalPage = 1 + ((totalPage - 1) / 2);
				} else if (coverExist && totalPage % 2 == 0) {
					totalPage = 2 + ((totalPage - 1) / 2);
				} else if (coverExist || totalPage % 2 == 0) {
					totalPage = totalPage / 2;
				} else {
					totalPage = 1 + (totalPage / 2);
				}
			}
			// Mirror: with 6 indexes, index 2 becomes 6 - 2 - 1 = 3.
			return totalPage - progress - 1;
		}
		return progress;
	}

	/**
	 * Moves the seek bar only when the value differs, avoiding a repeated thumbnail prefetch, and
	 * reports the move to analytics.
	 */
	private void updateSbControlPage(int page) {
		if (page != mSbControlPage.getProgress())
			mSbControlPage.setProgress(page);
		// Google analytics
		mTrackers.sendGaMove(page);
	}

	/**
	 * Fills the page labels from the page list text for the given progress, using one label or the
	 * left and right pair.
	 */
	private void updateCurrentPageText(int page) {
		// Nothing is shown until the page list has loaded.
		if (mBookPageList != null && mBookPageList.size() != 0) {
			int viewMode = mViewModeType == ViewModeType.Swipe ? mViewPager.getViewMode() : mCurlView.getViewMode();
			String leftPage = null, rightPage = null;
			boolean coverExist = mBookBasicInfo.isBookCoverEnable();
			// Snaps to the spread's first page as elsewhere.
			if (((coverExist && (page % 2 == 0)) || (!coverExist && (page % 2 != 0))) && (page != 0) && viewMode != 1) {
				page -= 1;
			}
			if (viewMode == 1) {
				leftPage = mBookPageList.get(page).getText();
			} else if (coverExist && page == 0) {
				// The lone cover's label goes on the right for left-opening books.
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					rightPage = mBookPageList.get(page).getText();
				} else {
					leftPage = mBookPageList.get(page).getText();
				}
			} else if ((!coverExist && (page % 2 == 0)) || (coverExist && (page % 2 != 0))) {
				// Right-opening spreads put the lower page's text on the right and the next page's
				// on the left.
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
					rightPage = mBookPageList.get(page).getText();
					if ((page + 1) < mBookPageList.size()) {
						leftPage = mBookPageList.get(page + 1).getText();
					}
				} else {
					leftPage = mBookPageList.get(page).getText();
					if ((page + 1) < mBookPageList.size()) {
						rightPage = mBookPageList.get(page + 1).getText();
					}
				}
			}

			// Text starting with "*" is treated as no label.
			if (leftPage != null && leftPage.startsWith("*")) {
				leftPage = "";
			}
			if (rightPage != null && rightPage.startsWith("*")) {
				rightPage = "";
			}
			// Two non-empty labels use the paired view; one label uses the single centred view.
			if (!TextUtils.isEmpty(leftPage) && !TextUtils.isEmpty(rightPage)) {
				// Both right and left text is not empty
				if (mTvRightPage != null) mTvRightPage.setText(rightPage);
				if (mTvLeftPage != null) mTvLeftPage.setText(leftPage);
				if (mRlCurrentPage != null) mRlCurrentPage.setVisibility(View.VISIBLE);
				mTvCurrentPage.setVisibility(View.INVISIBLE);
			} else if (!TextUtils.isEmpty(rightPage)) {
				// Only the right text exists, so it goes in the single label.
				mTvCurrentPage.setText(rightPage);
				mTvCurrentPage.setVisibility(View.VISIBLE);
				if (mRlCurrentPage != null) mRlCurrentPage.setVisibility(View.INVISIBLE);
			} else if (!TextUtils.isEmpty(leftPage)) {
				mTvCurrentPage.setText(leftPage);
				mTvCurrentPage.setVisibility(View.VISIBLE);
				if (mRlCurrentPage != null) mRlCurrentPage.setVisibility(View.INVISIBLE);
			} else {
				// Both right and left text is empty
				mTvCurrentPage.setVisibility(View.INVISIBLE);
				if (mRlCurrentPage != null) mRlCurrentPage.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Sets the title, seek bar range and end labels, moves the active widget to the page, rebuilds
	 * the overlays and decides whether to reopen clipping or open the table of contents.
	 */
	private void initInfoForPage(int page) {
		mTvBookTitle.setText(mBookBasicInfo.getTitle());
		mTvBookTitle.setEllipsize(TextUtils.TruncateAt.END);
		// The maximum depends on the view mode, so it must be set before any progress.
		mSbControlPage.setMax(getSBProgressMax());
		if (mViewModeType == ViewModeType.Curl) {
			if (mCurlView.getViewMode() == 1) {
				// Right-opening books show the total at the start and rotate the seek bar 180
				// degrees with a mirrored drawable.
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					mTvStartPage.setText("1");
					mTvEndPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
				} else {
					mTvStartPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
					mTvEndPage.setText("1");
					mSbControlPage.setRotation(180f);
					mSbControlPage.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light_blue));
				}
			} else {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					mTvStartPage.setText("1");
					mTvEndPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
				} else {
					mTvStartPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
					mTvEndPage.setText("1");
					mSbControlPage.setRotation(180);
					mSbControlPage.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light_blue));
				}
			}
			// The page value is treated as seek bar progress and converted to a curl index.
			final int index = convertPageToIndex(page);
			mCurlView.setCurrentIndex(index);
			// A clipping that was in progress is reopened after layout if the page still allows
			// it; otherwise clipping ends and the normal overlays and menu come back.
			if (mIsDisplayingClipping) {
				mCurlView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getClippingStatus()) {
							createClippingArea();
						} else {
							mIsDisplayingClipping = false;
							clearEmbedUI();
							updateEmbedUIOntoBook(mPageWidth, mPageHeight, index, true);
							showMenu();
						}
					}
				}, 1);
			} else {
				// Normal case: rebuild the overlays and update the seek bar from the index.
				clearEmbedUI();
				updateEmbedUIOntoBook(mPageWidth, mPageHeight, index, true);

				// On first launch the book's launch flag decides the table of contents; a settings
				// change turns it off.
				if (savedObject == null) {
					if (!mIsChangeSetting) {
						if (mBookBasicInfo.getmBookindex_launch() == 1) {
							mIsShowTableIndex = true;
						} else {
							mIsShowTableIndex = false;
						}
					} else {
						mIsShowTableIndex = false;
					}
				}
				// The flag is consumed so the table of contents is handled once.
				if (mIsShowTableIndex) {
					mBookBasicInfo.getmBookindex();
					mIsShowTableIndex = false;
				}
				// A print dialog left open is dismissed when the new page may not be printed.
				if (!getPrintStatus() && mDialogPrintFragment != null) {
					mDialogPrintFragment.dismiss();
				}
			}
		} else {
			// Swipe mode uses the same range and direction logic for the pager.
			if (mViewPager.getViewMode() == 1) {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					mTvStartPage.setText("1");
					mTvEndPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
				} else {
					mTvStartPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
					mTvEndPage.setText("1");
					mSbControlPage.setRotation(180f);
					mSbControlPage.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light_blue));
				}
			} else {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					mTvStartPage.setText("1");
					mTvEndPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
				} else {
					mTvStartPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
					mTvEndPage.setText("1");
					mSbControlPage.setRotation(180);
					mSbControlPage.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light_blue));
				}
			}
			// Moves the pager, then notifies it; POSITION_NONE makes it rebuild the page fragments
			// with fresh arguments.
			final int index = convertPageToIndex(page);
			mViewPager.setCurrentItem(index);
			mViewPagerAdapter.notifyDataSetChanged();

			// Same clipping resume as in Curl mode.
			if (mIsDisplayingClipping) {
				mViewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getClippingStatus()) {
							createClippingArea();
						} else {
							mIsDisplayingClipping = false;
							clearEmbedUI();
							updateEmbedUIOntoBook(mPageWidth, mPageHeight, index, true);
							showMenu();
						}
					}
				}, 1);
			} else {
				clearEmbedUI();
				updateEmbedUIOntoBook(mPageWidth, mPageHeight, index, true);

				if (savedObject == null) {
					if (!mIsChangeSetting) {
						if (mBookBasicInfo.getmBookindex_launch() == 1) {
							mIsShowTableIndex = true;
						} else {
							mIsShowTableIndex = false;
						}
					} else {
						mIsShowTableIndex = false;
					}
				}
				if (mIsShowTableIndex) {
					mBookBasicInfo.getmBookindex();
					mIsShowTableIndex = false;
				}
				if (!getPrintStatus() && mDialogPrintFragment != null) {
					mDialogPrintFragment.dismiss();
				}
			}
		}
	}

	/**
	 * Activates the widget for the current view mode, hides and detaches the other, then lays out
	 * the page info.
	 */
	private void initPage(int page) {
		// Curl mode gets a new page provider and drops the pager's adapter.
		if (mViewModeType == ViewModeType.Curl) {
			mViewPager.setVisibility(View.GONE);
			mViewPager.setAdapter(null);
			mCurlViewPageProvider = new CurlPageProvider();
			mCurlView.setPageProvider(mCurlViewPageProvider);
			mCurlView.setBackgroundColor(0xFF202830);

			// The first page's side depends on the opening direction; it is drawn alone only when
			// the book has no cover.
			if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
				mCurlView.mDrawFirstPageLeft = !mBookBasicInfo.isBookCoverEnable();
				mCurlView.mDrawFirstPageRight = false;
				mCurlView.mCurlFromRight = false;
			} else {
				mCurlView.mCurlFromRight = true;
				mCurlView.mDrawFirstPageLeft = false;
				mCurlView.mDrawFirstPageRight = !mBookBasicInfo.isBookCoverEnable();
			}
		} else {
			// Swipe mode detaches the curl provider and installs a new adapter.
			mCurlView.setVisibility(View.GONE);
			mCurlView.setPageProvider(null);
			mCurlView.reloadPage();
			mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(mViewPagerAdapter);
			// Removing before adding keeps this activity registered once as a page listener.
			mViewPager.removeOnPageChangeListener(this);
			mViewPager.addOnPageChangeListener(this);
		}

		// Uses mCurrentPage as the starting point.
		initInfoForPage(mCurrentPage);
	}

	/**
	 * Treats its argument as seek bar progress.
	 */
	private int convertPageToIndex(int page) {
		return convertProgressToCurlIndex(page);
	}

	/**
	 * Fit scale of the thumbnail into the given box, the smaller of the two ratios; a 960x1080
	 * slot and a 600x800 thumbnail give min(1.6, 1.35) = 1.35.
	 */
	private float calculateRatio(int width, int height) {
		float ratio1, ratio2;
		ratio1 = (float) width / mBookBasicInfo.getThumbWidth();
		ratio2 = (float) height / mBookBasicInfo.getThumbHeight();
		// The smaller ratio makes the whole page fit.
		ratio1 = ratio2 < ratio1 ? ratio2 : ratio1;
		return ratio1;
	}

	/**
	 * Same fit scale against the highlight reference size, since highlight coordinates use that
	 * size.
	 */
	private float calculateRatioForHighlight(int width, int height) {
		float ratio1, ratio2;
		ratio1 = (float) width / (float) mBookHighlightSetting.getWidth();
		ratio2 = (float) height / (float) mBookHighlightSetting.getHeight();
		ratio1 = ratio2 < ratio1 ? ratio2 : ratio1;
		return ratio1;
	}

	/**
	 * Free space around the fitted page as fractions of the box, equal on opposite sides; a
	 * 960-wide box using 810 gives 75 / 960, about 0.078, left and right.
	 */
	private RectF calculateMargin(float width, float height, float ratio) {
		float widthWk, heightWk;
		RectF margin = new RectF();
		heightWk = (height - (ratio * mBookBasicInfo.getThumbHeight())) / 2f;
		widthWk = (width - (ratio * mBookBasicInfo.getThumbWidth())) / 2f;

		margin.top = heightWk / height;
		margin.bottom = margin.top;

		margin.left = widthWk / width;
		margin.right = margin.left;

		return margin;
	}

	/**
	 * Page bounds for the curl renderer: top and bottom are plus and minus the fitted height's
	 * share of the screen height, left and right plus and minus half the fitted width over the
	 * screen height.
	 */
	private RectF calculatePageMargin() {
		RectF margin = new RectF();
		float widthWk, heightWk;
		float ratio1 = mBookBasicInfo.getThumbWidth() / mBookBasicInfo.getThumbHeight();
		float ratio2 = (float) mPageScreenWidth / (float) mPageScreenHeight;

		// A thumbnail narrower than the slot fits by height; a wider one fits by width.
		if (ratio1 <= ratio2) {
			heightWk = (float) mPageScreenHeight;
			widthWk = (float) mPageScreenHeight * mBookBasicInfo.getThumbWidth() / mBookBasicInfo.getThumbHeight();
		} else {
			heightWk = (float) mPageScreenWidth * mBookBasicInfo.getThumbHeight() / mBookBasicInfo.getThumbWidth();
			widthWk = (float) mPageScreenWidth;
		}

		margin.top = heightWk / mPageScreenHeight;
		margin.bottom = -heightWk / mPageScreenHeight;

		// With a 1080-high slot and an 810-wide page, left and right are -0.75 and 0.75.
		ratio1 = widthWk / (2.0f * mPageScreenWidth);
		margin.left = -ratio1 * (2.0f * mPageScreenWidth / mPageScreenHeight);

		ratio1 = widthWk / (2.0f * mPageScreenWidth);
		margin.right = ratio1 * (2.0f * mPageScreenWidth / mPageScreenHeight);

		return margin;
	}

	/**
	 * Offsets that centre the fitted page in the box: a 960x1080 box with a 1.35 ratio and a
	 * 600x800 thumbnail gives (75, 0).
	 */
	private PointF calculateBookMargin(int width, int height) {
		float ratio = calculateRatio(width, height);
		float widthWk = (width - (ratio * mBookBasicInfo.getThumbWidth())) / 2f;
		float heightWk = (height - (ratio * mBookBasicInfo.getThumbHeight())) / 2f;

		return new PointF(widthWk, heightWk);
	}

	/**
	 * Computes the book margins and page size for the active mode and pushes them to the analytics
	 * tracker and the overlay frame; does nothing before basic info loads.
	 */
	public void setMargin() {
		if (mBookBasicInfo == null) {
			return;
		}
		PointF point = calculateBookMargin(mPageScreenWidth, mPageScreenHeight);

		if (mViewModeType == ViewModeType.Curl) {
			// Curl mode and two-page swipe double the centring offset; with 75 per side the margin
			// becomes 150 and the page 960 - 150 = 810 wide.
			mMarginLeft = point.x * 2;
			mMarginTop = point.y * 2;

			mPageWidth = mPageScreenWidth - Math.round(mMarginLeft);
			mPageWidthWk = mPageWidth;
			mPageHeight = mPageScreenHeight - (Math.round(mMarginTop) * 2);
			mPageHeightWk = mPageHeight;
			RectF margin = calculatePageMargin();
			mCurlView.setCurlViewContentMargins(margin);
		} else {
			// One-page swipe keeps the offset on both sides: 960 - 2 * 75 = 810.
			if (mViewPager.getViewMode() == 1) {
				mMarginLeft = point.x;
				mMarginTop = point.y;

				mPageWidth = mPageScreenWidth - (Math.round(mMarginLeft) * 2);
				mPageWidthWk = mPageWidth;
				mPageHeight = mPageScreenHeight - (Math.round(mMarginTop) * 2);
				mPageHeightWk = mPageHeight;
			} else {
				mMarginLeft = point.x * 2;
				mMarginTop = point.y * 2;

				mPageWidth = mPageScreenWidth - (Math.round(mMarginLeft));
				mPageWidthWk = mPageWidth;
				mPageHeight = mPageScreenHeight - (Math.round(mMarginTop) * 2);
				mPageHeightWk = mPageHeight;
			}
		}
		// The frame gets the shifted left margin and the full spread width so drags stay on the
		// visible pages.
		if (mFrameLayoutContent != null) {
			mTrackers.setMargin(mMarginTop, mMarginLeft);
			mFrameLayoutContent.mMarginTop = mMarginTop;
			mFrameLayoutContent.mMarginLeft = calculateBookPageLeftMargin();
			mFrameLayoutContent.mPageHeightWk = mPageHeightWk;
			mFrameLayoutContent.mPageWidthWk = calculateBookPageWidth();
		}
	}

	/**
	 * Removes every overlay from the frame.
	 */
	private void clearEmbedUI() {
		// runOnUiThread runs at once on the UI thread and posts otherwise, so callers on other
		// threads are safe.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mFrameLayoutContent != null)
					mFrameLayoutContent.removeAllChildView();
			}
		});
	}


    /**
     * Calculates margin of embed views
     * @param layoutParams LayoutParams of the view
     * @param x X coordinate
     * @param y Y coordinate
     * @param pageNo Page number
     * @param position Position of the page
     * @param ratio Ratio
     * @return layoutParams for view
     */
    private FrameLayout.LayoutParams calculateMarginOfEmbedView(FrameLayout.LayoutParams layoutParams,
                                                                float x,
                                                                float y,
                                                                int pageNo,
                                                                int position,
                                                                float ratio) {
        // One-page curl places overlays at their scaled coordinates; one-page swipe adds the
        // centring offset.
        if (isOnePageMode()) {
            if (mViewModeType == ViewModeType.Curl) {
                layoutParams.setMargins((int) (x * ratio), (int) (y * ratio), 0, 0);
            } else {
                PointF bookMargin = calculateBookMargin(mPageScreenWidth, mPageScreenHeight);
                layoutParams.setMargins((int) (x * ratio + bookMargin.x), (int) (y * ratio + bookMargin.y), 0, 0);
            }
        } else {
            // In spreads the page's parity, opening direction and cover decide whether it sits in
            // the right slot; with a cover, a left-opening book puts odd pages on the right.
            boolean isRightMode;
            if (mBookBasicInfo.isBookCoverEnable()) {
                isRightMode = (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()
                        ? pageNo % 2 != 0
                        : pageNo % 2 == 0);
            } else {
                isRightMode = (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()
                        ? pageNo % 2 == 0
                        : pageNo % 2 != 0);
            }

            // Half the top margin is added; the doubled margin from setMargin holds the offset of
            // both halves.
            float newY = y * ratio + mMarginTop / 2;
            float newX;
            if (isRightMode) {
                // Right-slot pages are shifted by one page width; with x 100, ratio 1.35, width
                // 810 and margin 150 in Swipe mode the left edge is 135 + 810 + 150 = 1095.
                newX = x * ratio + position;
                if (mViewModeType == ViewModeType.Swipe) {
                    newX += mMarginLeft;
                }
            } else {
                newX = x * ratio + mMarginLeft;
            }
            layoutParams.setMargins((int) newX, (int) newY, 0, 0);
        }
        return layoutParams;
    }

    /**
     * Updates embed views
     * @param pageNo Page number
     * @param ratio Ratio
     * @param position Position of the page
     */
    private void updateEmbedNormalList(int pageNo, final float ratio, int position) {
        // Embedded content is shown only when motion display is on in the settings.
        if (mSetting != null && mSetting.getDisplayMotion()) {
            for (final BookEmbedModel bookEmbed : mBookEmbedNormalList) {
                if (bookEmbed.getPageNo() == pageNo) {
                    switch (bookEmbed.getType()) {
                        case Constant.CONTENT_TYPE_IMAGE: {
                            // Animation type is image
                            if (bookEmbed.getFileName().endsWith(".gif")) {
                                // GIFs are shown in a web view so they animate; the base URL is
                                // the GIF's own path, so the relative image source resolves.
                                WebContent gifContent = new WebContent(mActivity);
                                FrameLayout.LayoutParams layoutParams =
                                        new FrameLayout.LayoutParams((int) (bookEmbed.getWidth() * ratio),
                                                (int) (bookEmbed.getHeight() * ratio),
                                                Gravity.TOP | Gravity.LEFT);
                                gifContent.setLayoutParams(calculateMarginOfEmbedView(layoutParams,
                                        bookEmbed.getX(),
                                        bookEmbed.getY(),
                                        pageNo,
                                        position,
                                        ratio));
                                String gifPath;
                                if (CommonUtils.isPathOnline(mBookPath)) {
                                    gifPath = mBookPath + File.separator + "embed" + File.separator + bookEmbed.getFileName();
                                } else {
                                    gifPath = "file://" + mBookPath + File.separator + "embed" + File.separator + bookEmbed.getFileName();
                                }
                                gifContent.setVerticalScrollBarEnabled(false);
                                gifContent.setHorizontalScrollBarEnabled(false);
                                // Initial scale 1 with overview mode and a wide viewport makes the
                                // image fill the box.
                                gifContent.setInitialScale(1);
                                gifContent.getSettings().setLoadWithOverviewMode(true);
                                gifContent.getSettings().setUseWideViewPort(true);
                                gifContent.getSettings().setAllowFileAccess(true);
                                gifContent.loadDataWithBaseURL(
                                        gifPath,
                                        "<html><body style='padding:0; margin:0;'><img width='100%' src='" + bookEmbed.getFileName() + "' /></body></html>",
                                        "text/html",
                                        "utf-8",
                                        null);
                                mFrameLayoutContent.addChildView(gifContent);
                            } else {
                                // Other images get a transparent tap layer under the image, which
                                // handles taps and swipes.
                                final LinkContent linkContent = new LinkContent(mActivity);
                                linkContent.setTag(R.id.link);
                                linkContent.setLayoutParams(calculateMarginOfEmbedView(
                                        new FrameLayout.LayoutParams((int) (bookEmbed.getWidth() * ratio),
                                                (int) (bookEmbed.getHeight() * ratio)),
                                        bookEmbed.getX(),
                                        bookEmbed.getY(),
                                        pageNo,
                                        position,
                                        ratio));
                                mFrameLayoutContent.addChildView(linkContent);
                                final ImageContent imageContent = new ImageContent(mActivity);
                                imageContent.setLayoutParams(calculateMarginOfEmbedView(
                                        new FrameLayout.LayoutParams((int) (bookEmbed.getWidth() * ratio),
                                                (int) (bookEmbed.getHeight() * ratio),
                                                Gravity.TOP | Gravity.LEFT),
                                        bookEmbed.getX(),
                                        bookEmbed.getY(),
                                        pageNo,
                                        position,
                                        ratio));
                                // Device books decode the bitmap at the scaled size; online books
                                // load through the shared Volley image loader.
                                if (!CommonUtils.isPathOnline(mBookPath)) {
                                    imageContent.setImageBitmap(mViewDigitalBookPresenter.getEmbedBitmap(
                                            mBookPath, bookEmbed.getFileName(),
                                            (int) (bookEmbed.getWidth() * ratio),
                                            (int) (bookEmbed.getHeight() * ratio)));
                                } else {
                                    try {
                                        CacheManager.getImageLoader().get(mBookPath + File.separator +
                                                        "embed" + File.separator + bookEmbed.getFileName(),
                                                ImageLoader.getImageListener(imageContent, 0, 0));
                                    } catch (Exception e) {
                                        Log.e("EmbedImage", "[" + ((mBookPath + File.separator +
                                                "embed" + File.separator + bookEmbed.getFileName())) + "] ", e);
                                    }
                                }
                                mFrameLayoutContent.addChildView(imageContent);
                                // Swipes over the image move the pager, since the layer would
                                // otherwise take the gesture.
                                linkContent.setOnActionEventListener(new OnActionEventListener() {
                                    @Override
                                    public void onSwipe(boolean isAToB) {
                                        if (isAToB) {
                                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                                        } else {
                                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                                        }
                                    }

                                    @Override
                                    public void onSingleTapUp() {
                                        // Tap order: a phone number is dialled first, then a link
                                        // URL, then a page-number link.
                                        if (!TextUtils.isEmpty(bookEmbed.getTel())) {
                                            mTrackers.sendGaExtUrl(bookEmbed.getTel());
                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                            intent.setData(Uri.parse("tel:" + bookEmbed.getTel().trim()));
                                            try {
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (!TextUtils.isEmpty(bookEmbed.getLinkUrl())) {
                                            String option = bookEmbed.getLinkUrl().trim();
                                            // mailto links open a compose screen addressed to the
                                            // part after "mailto:".
                                            if (option.startsWith("mailto:")) {
                                                mTrackers.sendGaExtUrl(option);
                                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                                String email = option.replace("mailto:", "");
                                                intent.setData(Uri.parse("mailto:"));
                                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                                                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                                try {
                                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                                        startActivity(intent);
                                                    }
                                                } catch (ActivityNotFoundException e) {
                                                    Toast.makeText(ViewDBActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(option));
                                                try {
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                                mTrackers.sendGaExtUrl(option);
                                            }
                                        } else if (!TextUtils.isEmpty(bookEmbed.getLinkPageNo())) {
                                            // Page-number links move pages the same way as the
                                            // seek bar.
                                            if (isShowView) {
                                                int currentPage = Integer.parseInt(bookEmbed.getLinkPageNo());
                                                int newProgress = convertToProgress(currentPage);
                                                if (newProgress == mSbControlPage.getProgress()) {
                                                    return;
                                                }
                                                mSbControlPage.setProgress(newProgress);
                                                onStopTrackingTouch(mSbControlPage);
                                            }

                                        }
                                    }
                                });
                            }
                            break;
                        }

                        case Constant.CONTENT_TYPE_HTML: {
                            final WebContent webContent = new WebContent(mActivity);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (bookEmbed.getWidth() * ratio),
                                    (int) (bookEmbed.getHeight() * ratio),
                                    Gravity.TOP | Gravity.LEFT);
                            webContent.setLayoutParams(calculateMarginOfEmbedView(layoutParams,
                                    bookEmbed.getX(),
                                    bookEmbed.getY(),
                                    pageNo,
                                    position,
                                    ratio));
                            String pathWeb;
                            if (CommonUtils.isPathOnline(mBookPath)) {
                                pathWeb =
                                        mBookPath + File.separator + "embed" + File.separator + bookEmbed.getName()
                                                + File.separator + bookEmbed.getFileName();
                            } else {
                                pathWeb =
                                        "file://" + mBookPath + File.separator + "embed" + File.separator + bookEmbed.getName()
                                                + File.separator + bookEmbed.getFileName();
                            }
                            // Script and file access are on, but file URLs may not read other
                            // files or other origins.
                            webContent.getSettings().setJavaScriptEnabled(true);
                            webContent.getSettings().setAllowFileAccess(true);
                            if (CommonUtils.hasJellyBean()) {
                                webContent.getSettings().setAllowFileAccessFromFileURLs(false);
                                webContent.getSettings().setAllowUniversalAccessFromFileURLs(false);
                            }
                            webContent.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Web and tel links open outside the reader, mailto links open
                                    // a compose screen; other URLs load in the view.
                                    if (CommonUtils.isPathOnline(url) || url.startsWith("tel:")) {
                                        mTrackers.sendGaExtUrl(url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        return true;
                                    } else if (url.startsWith("mailto:")) {
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        String email = url.replace("mailto:", "");
                                        intent.setData(Uri.parse("mailto:"));
                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                        intent.putExtra(Intent.EXTRA_TEXT, "");
                                        try {
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            }
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(ViewDBActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                                        }
                                        return true;
                                    }
                                    return super.shouldOverrideUrlLoading(view, url);
                                }
                            });
                            webContent.getSettings().setBuiltInZoomControls(false);
                            // While any sticky note exists, touches on the web content go to the
                            // overlay frame so notes can still be dragged over it.
                            webContent.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    for (int i = 0; i < mFrameLayoutContent.getChildCount(); i++) {
                                        if (mFrameLayoutContent.getChildAt(i) instanceof StickyNoteFrameLayout) {
                                            mFrameLayoutContent.onTouchEvent(event);
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                            webContent.setWebChromeClient(new WebChromeClient());
                            // Added after configuration, so the settings apply to the first load.
                            webContent.loadUrl(pathWeb);
                            mFrameLayoutContent.addChildView(webContent);
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates links of views
     * @param pageNo Page number
     * @param ratio Ratio
     * @param position Position
     */
    private void updateBookLinkList(int pageNo, float ratio, int position) {
        // Links are built only when settings exist and link display is on. mBookLinkOtherList must
        // then be non-null; without mBookDesignInfo (its load failed) the links have no colour.
        if (mSetting != null && mSetting.getDisplayLink()) {
            // Each link on the page gets a tap layer, tinted from the design info, and an optional
            // icon.
            for (final BookLinkOtherModel bookLink : mBookLinkOtherList) {
                if (bookLink.getPageNo() == pageNo) {
                    LinkContent linkContent = new LinkContent(mActivity);
                    linkContent.setTag(R.id.link);
                    FrameLayout.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams((int) (bookLink.getWidth() * ratio),
                                    (int) (bookLink.getHeight() * ratio));
                    if (mBookDesignInfo != null) {
                        // Link colours are numbered from 1, hence the minus one.
                        String color =
                                mBookDesignInfo.getLinkColorList().get(bookLink.getLinkColor() - 1).getDefaultColor();
                        float alpha = mBookDesignInfo.getLinkColorList().get(bookLink.getLinkColor() - 1).getDefaultAlpha();
                        linkContent.setBackgroundColor(Color.parseColor(color));
                        linkContent.setAlpha(alpha);
                    }
                    linkContent.setLayoutParams(calculateMarginOfEmbedView(layoutParams,
                            bookLink.getX(),
                            bookLink.getY(),
                            pageNo,
                            position,
                            ratio));
                    mFrameLayoutContent.addChildView(linkContent);
                    // Construct the icon of the link
                    if (bookLink.getIcon() != null && !bookLink.getIcon().trim().equals("")) {
                        // Icons are 100x100 pixels; subtracting 50 / ratio in page units centres
                        // them on the link's origin.
                        ImageContent imageContent = new ImageContent(mActivity);
                        FrameLayout.LayoutParams layoutParamsImage = new FrameLayout.LayoutParams(100, 100,
                                Gravity.TOP | Gravity.LEFT);
                        if (!CommonUtils.isPathOnline(mBookPath)) {
                            imageContent.setImageBitmap(mViewDigitalBookPresenter.getIconLinkBitmap(
                                    mBookPath, bookLink.getIcon(), 100, 100));
                        } else {
                            CacheManager.getImageLoader().get(mBookPath + File.separator +
                                            "link_icons-sd" + File.separator + bookLink.getIcon(),
                                    ImageLoader.getImageListener(imageContent, 0, 0));
                        }
                        imageContent.setLayoutParams(calculateMarginOfEmbedView(layoutParamsImage,
                                (bookLink.getX() - (50 / ratio)),
                                (bookLink.getY() - (50 / ratio)),
                                pageNo,
                                position,
                                ratio));
                        mFrameLayoutContent.addChildView(imageContent);
                    }
                    // Swipes over a link move the pager.
                    linkContent.setOnActionEventListener(new OnActionEventListener() {
                        @Override
                        public void onSwipe(boolean isAToB) {
                            if (isAToB) {
                                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                            } else {
                                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                            }
                        }

                        @Override
                        public void onSingleTapUp() {
                            // The link type chooses the action; the option chooses a popup
                            // fragment or an outside app for URLs and uploaded content.
                            int linkType = bookLink.getType();
                            int option = bookLink.getOption();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("BOOK_LINK", bookLink);
                            String youTubeLink = bookLink.getUrl();
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            EmbeddedUIFragment resourceEnbedLinkDialogFragment = new EmbeddedUIFragment();
                            switch (linkType) {
                                case Constant.BOOK_LINK_TYPE_URL: {
                                    if (bookLink.getUrl() != null && !bookLink.getUrl().trim().equals("")) {
                                        // Popup links open EmbeddedUIFragment with the link and
                                        // URL in its arguments.
                                        if (option == Constant.BOOK_LINK_DISPLAY_POP_UP) {
                                            resourceEnbedLinkDialogFragment.show(fragmentManager, "dialog");
                                            bundle.putString("url", youTubeLink);
                                            resourceEnbedLinkDialogFragment.setArguments(bundle);
                                            mTrackers.sendGaExtUrl(youTubeLink);
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(bookLink.getUrl()));
                                            try {
                                                startActivity(intent);
                                            } catch (Exception ignored) {

                                            }
                                            mTrackers.sendGaExtUrl(bookLink.getUrl());
                                        }
                                    }
                                    break;
                                }

                                // Page links jump like the seek bar, unless the target is already
                                // shown.
                                case Constant.BOOK_LINK_TYPE_PAGE_NO: {
                                    if (isShowView) {
                                        int currentPage = Integer.parseInt(bookLink.getLinkPageNo());
                                        int newProgress = convertToProgress(currentPage);
                                        if (newProgress == mSbControlPage.getProgress()) {
                                            return;
                                        }
                                        mSbControlPage.setProgress(newProgress);
                                        onStopTrackingTouch(mSbControlPage);
                                    }
                                    break;
                                }

                                // Phone links open the dialler.
                                case Constant.BOOK_LINK_TYPE_TEL: {
                                    if (!bookLink.getTel().trim().equals("")) {
                                        mTrackers.sendGaExtUrl(bookLink.getTel());
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + bookLink.getTel().trim()));
                                        try {
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                case Constant.BOOK_LINK_TYPE_MAIL: {
                                    if (!bookLink.getLinkUrl().trim().equals("")) {
                                        mTrackers.sendGaExtUrl(bookLink.getLinkUrl());
                                        // The recipient is taken from the link's URL field.
                                        String[] recipients = {youTubeLink};
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse("mailto:"));
                                        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                        intent.putExtra(Intent.EXTRA_TEXT, "");
                                        try {
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            }
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(ViewDBActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    break;
                                }
                                case Constant.BOOK_LINK_TYPE_CONTENT: {
                                    // Uploaded content sits under upload_contents/ in the book;
                                    // for device books a missing file ends the tap.
                                    String linkPath = mBookPath
                                            + "upload_contents/"
                                            + bookLink.getUrl();
                                    if (!(CommonUtils.isPathOnline(mBookPath)
                                            || new File(linkPath).exists())) {
                                        return;
                                    }
                                    if (option == Constant.BOOK_LINK_DISPLAY_POP_UP) {
                                        resourceEnbedLinkDialogFragment.show(fragmentManager, "dialog");
                                        bundle.putString("url", linkPath);
                                        resourceEnbedLinkDialogFragment.setArguments(bundle);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(linkPath));
                                        try {
                                            startActivity(intent);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }


	private class JsInterface {
		/**
		 * Script calls arrive off the UI thread, so the move is posted to the overlay frame.
		 */
		@JavascriptInterface
		public void pageMove(final int pageNumber) {
			if (isShowView) {
				mFrameLayoutContent.post(new Runnable() {
					@Override
					public void run() {
						int position = convertToProgress(pageNumber);
						// Jumping to the page already shown is skipped, so the current pages are
						// not reloaded.
						// Returning here on an unchanged position avoids a second page change when
						// the script reports the page already shown.
						if (position == mSbControlPage.getProgress()) {
							return;
						}
						mSbControlPage.setProgress(position);
						// Reuses the seek bar release handler, so a script link moves pages the
						// same way a drag does.
						// A programmatic setProgress does not end a user touch, so the stop
						// callback is called directly to perform the page move.
						onStopTrackingTouch(mSbControlPage);
					}
				});
			}
		}
	}

	/* Adds the embedded videos and audio players of the given page */
	private void updateEmbedMovieList(int pageNumber, float scale_factor, int onePageWidth) {
		// Movies are shown only when motion display is on; type 1 is video and type 2 audio.
		if (mSetting != null && mSetting.getDisplayMotion()) {
			for (final BookMovieModel bookMovie : mBookMovieList) {
				if (bookMovie.getPageNo() == pageNumber) {

					switch (bookMovie.getType()){
						case 1: // The Movie type is video
							// Video lives in movie/<name>/<name>.mp4 under the book path.
							final VideoViewGroup videoView = new VideoViewGroup(mActivity);
							videoView.setTag(R.id.videoView);
							FrameLayout.LayoutParams videoLayoutParam = new FrameLayout.LayoutParams((int) (bookMovie
									.getWidth() * scale_factor), (int) (bookMovie.getHeight() * scale_factor),
									Gravity.LEFT | Gravity.TOP);
							// Placed in the correct slot of a spread.
							videoLayoutParam = calculateMarginOfEmbedView(videoLayoutParam, bookMovie.getX(),
									bookMovie.getY(), pageNumber, onePageWidth, scale_factor);
							videoView.setLayoutParams(videoLayoutParam);
							mFrameLayoutContent.addChildView(videoView);
							final String videoPath = mBookPath + File.separator
									+ "movie" + File.separator + bookMovie.getName() + File.separator + bookMovie.getName() + ".mp4";
							videoView.setVideoPath(videoPath);
							videoView.requestFocus();

							final VideoPlayerControllerView controllerView = new VideoPlayerControllerView(
									mActivity);

							videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(final MediaPlayer mediaPlayer) {
									// Looping, controls and autoplay come from words in the
									// movie's option string.
									final boolean isLooping = bookMovie.getOption().contains(
											BookMovieModel.OptionType.Loop.toString());
									mediaPlayer.setLooping(isLooping);
									if (bookMovie.getOption().contains(BookMovieModel.OptionType.Controls.toString())) {
										videoView.setHasMediaController(true);
										controllerView.setAnchorView(videoView);
										// The controller drives the video view; its full-screen
										// action opens VideoPlayerActivity with the path, position
										// and looping.
										controllerView.setMediaPlayer(new MediaPlayerControl() {
											@Override
											public void start() {
												videoView.start();
											}

											@Override
											public void pause() {
												videoView.pause();
											}

											@Override
											public int getDuration() {
												return videoView.getDuration();
											}

											@Override
											public int getCurrentPosition() {
												return videoView.getCurrentPosition();
											}

											@Override
											public void seekTo(int pos) {
												videoView.seekTo(pos);
											}

											@Override
											public boolean isPlaying() {
												return videoView.isPlaying();
											}

											@Override
											public void toggleFullScreen() {
												if (videoView.isPlaying()) {
													videoView.pause();
												}
												Intent intentVideoView = new Intent(ViewDBActivity.this,
														VideoPlayerActivity.class);
												// Sent Video info to play
												intentVideoView.putExtra("video_path", videoPath);
												intentVideoView.putExtra("video_position",
														videoView.getCurrentPosition());
												intentVideoView.putExtra("video_looping", isLooping);
												// The player's position comes back through
												// onActivityResult into mVideoPositionResume.
												startActivityForResult(intentVideoView, Constant.REQUEST_CODE_OPEN_VIDEO);
											}

											@Override
											public void handleScreenToggleEvent() {
											}

											@Override
											public void startSeeking() {

											}

											@Override
											public void stopSeeking() {

											}
										});
										controllerView.show();
									}
									if (bookMovie.getOption().contains(BookMovieModel.OptionType.AutoPlay.toString())) {
										videoView.start();
										controllerView.updatePausePlay();
										// Auto-playing videos resume from the position returned by
										// the full-screen player.
										if (mVideoPositionResume > 0) {
											videoView.seekTo(mVideoPositionResume);
										}
									}
								}
							});

							// A tap toggles the controller; swipes move the pager.
							videoView.setOnActionEventListener(new OnActionEventListener() {
								@Override
								public void onSingleTapUp() {
									if (controllerView.isShowing()) {
										controllerView.hide();
									} else {
										controllerView.show();
									}
								}

								@Override
								public void onSwipe(boolean isSwipeLeft) {
									if (isSwipeLeft) {
										mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
									} else {
										mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
									}
								}
							});

							break;
						// Audio lives in movie/<name>/<name>.mp3 and starts from play, with
						// autoplay and repeat from the options.
						case 2: // The Movie type is audio
							AudioPlayer audioView = new AudioPlayer(mActivity);
							audioView.setTag(R.id.videoView);
							FrameLayout.LayoutParams audioLayoutParam = new FrameLayout.LayoutParams((int) (bookMovie
									.getWidth() * scale_factor), (int) (bookMovie.getHeight() * scale_factor),
									Gravity.LEFT | Gravity.TOP);
							audioLayoutParam = calculateMarginOfEmbedView(audioLayoutParam, bookMovie.getX(),
									bookMovie.getY(), pageNumber, onePageWidth, scale_factor);

							audioView.setLayoutParams(audioLayoutParam);
							mFrameLayoutContent.addChildView(audioView);

							// Audio players are kept in mListAudioPlayers.
							mListAudioPlayers.add(audioView);

							// implement auto play
							boolean isAutoPlay = bookMovie.getOption().contains(BookMovieModel.OptionType.AutoPlay.toString());
							audioView.setAutoPlay(isAutoPlay);
							// implement Loop
							boolean isLooping = bookMovie.getOption().contains(BookMovieModel.OptionType.Loop.toString());
							audioView.setRepeat(isLooping);

							// audio has sound file with "mp3" type,
							final String audioPath = mBookPath + File.separator
									+ "movie" + File.separator + bookMovie.getName() + File.separator + bookMovie.getName() +".mp3";
							audioView.play(audioPath);

							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void updateEmbedNewsList(int pageNumber, float scale_factor, int onePageWidth) {
		// News boxes need the book's news flag and the message setting.
		if (mSetting != null && mBookBasicInfo.getmNews() == 1 && mSetting.getDisplayMessage()) {
			for (final BookNewsModel bookNews : mBookNewsList) {
				if (bookNews.getPageNo() == pageNumber) {
					final NewsContent newsContent = new NewsContent(mActivity);
					newsContent.setId(R.id.news);
					// Blue background frame behind the box.
					FrameLayout frameLayout = new FrameLayout(mActivity);
					frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP));
					frameLayout.setBackgroundColor(Color.parseColor("#0000ff"));

					newsContent.addView(frameLayout);

					// Box width in screen pixels; the header bar is 60 pixels tall with a 60x60
					// close button on the right.
					final int newsWidth = (int) (bookNews.getWidth() * scale_factor);
					RelativeLayout relativeLayout = new RelativeLayout(mActivity);
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							60, Gravity.TOP);
					relativeLayout.setLayoutParams(param);
					relativeLayout.setBackgroundColor(Color.parseColor("#0000ff"));

					final ImageButton imageButton = new ImageButton(mActivity);
					RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(60, 60);
					imageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					imageButton.setLayoutParams(imageParam);
					imageButton.setBackgroundResource(R.drawable.close);
					relativeLayout.addView(imageButton);
					newsContent.addView(relativeLayout);

					// The text is shown in a web view below the header.
					WebContent webView = new WebContent(mActivity);
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {

							// Web and tel links open outside, mailto links open a compose screen.
							if (CommonUtils.isPathOnline(url) || url.startsWith("tel:")) {
								mTrackers.sendGaExtUrl(url);
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								try {
									startActivity(i);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
								return true;
							} else if (url.startsWith("mailto:")) {

								Intent intent = new Intent(Intent.ACTION_SENDTO);
								String content = url.replace("mailto:", "");
								intent.setData(Uri.parse("mailto:"));

								String[] emailAddress = { content };

								intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
								intent.putExtra(Intent.EXTRA_SUBJECT, "");
								intent.putExtra(Intent.EXTRA_TEXT, "");

								try {
									if (intent.resolveActivity(getPackageManager()) != null) {
										startActivity(intent);
									}
								} catch (ActivityNotFoundException ex) {
									Toast.makeText(ViewDBActivity.this, "There is no email client installed.",
											Toast.LENGTH_SHORT).show();
								}
								return true;
							} else if (url.startsWith("file:///android_asset/")) {
								String data = url.substring(22);
								try {

									int page = Integer.valueOf(data);
									int progress = convertToProgress(page);
									// Already on that page: the URL is consumed without moving.
									if (progress == mSbControlPage.getProgress()) {
										return true;
									}
									mSbControlPage.setProgress(progress);
									onStopTrackingTouch(mSbControlPage);
									return true;
								} catch (NumberFormatException ex) {
									ex.printStackTrace();
								}
							}
							return super.shouldOverrideUrlLoading(view, url);
						}
					});

					// The web view fills the box below the 60-pixel header.
					FrameLayout.LayoutParams webViewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							(int) (bookNews.getHeight() * scale_factor) - 60, Gravity.BOTTOM);
					webViewParam.topMargin = 5;
					webViewParam.leftMargin = 3;
					webViewParam.rightMargin = 3;
					webViewParam.bottomMargin = 3;
					webView.setLayoutParams(webViewParam);

					// A stylesheet link is put before the news text; it resolves against the
					// android_asset base URL.
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"setting.css\" />");
					stringBuilder.append(bookNews.getText());
					String data = stringBuilder.toString();
					// API 17 and above get a pagemove function that calls the Java bridge; older
					// versions use a pagemove that opens a URL instead.
					if (Build.VERSION.SDK_INT >= 17) {
						// If sdk version is 17 or above, the page move event will
						// be implemented by js
						stringBuilder = new StringBuilder();
						stringBuilder
								.append("<script type=\"text/javascript\">function pagemove(page) {Meclib.pageMove(page);}</script>");
						stringBuilder.append(data);
						data = stringBuilder.toString();
						// The bridge moves pages through JsInterface.pageMove.
						JsInterface jsInterface = new JsInterface();
						webView.addJavascriptInterface(jsInterface, "Meclib");
					} else {
						stringBuilder = new StringBuilder();
						stringBuilder
								.append("<script type=\"text/javascript\">function pagemove(page) {window.open(\"3\");}</script>");
						stringBuilder.append(data);
						data = stringBuilder.toString();
					}
					// On phones, numbers after "tel: " are turned into dial links.
					if (CommonUtils.isPhoneType(this)) {
						List<Integer> locationList = new ArrayList<>();
						int index = 0;
						// Collects the positions of "tel: "; the search starts one past the
						// previous hit.
						while ((index = data.indexOf("tel: ", index + 1)) != -1) {
							locationList.add(index);
							System.out.println(index);
						}

						// Create string of number phone
						telNumberList.clear();
						// Position + 4 is the space after "tel:", so the scan starts at the first
						// digit.
						for (Integer phone : locationList) {
							getTelNumberInString(phone + 4, data, "tel: ");
						}
						for (int i = 0; i < telNumberList.size(); i++) {
							String phone = telNumberList.get(i);
							if (phone.isEmpty()) {
								continue;
							}
							String old = phone;
							// Each number is wrapped in an anchor with the tel: prefix; empty
							// results are skipped.
							String newPhone = "<a href='" + "tel: " + phone + "'>" + phone + "</a>";
							data = data.replaceAll(old, newPhone);
						}
					}
					// While a sticky note is shown, touches on the news go to the content frame
					webView.getSettings().setJavaScriptEnabled(true);
					// While any sticky note exists, touches go to the overlay frame so notes stay
					// draggable.
					webView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							boolean findMoveMent = false;
							for (int i = 0; i < mFrameLayoutContent.getChildCount(); i++) {
								if (mFrameLayoutContent.getChildAt(i) instanceof StickyNoteFrameLayout) {
									mFrameLayoutContent.onTouchEvent(motionEvent);
									findMoveMent = true;
									break;
								}
							}
							return findMoveMent;
						}
					});


					// Loaded with the android_asset base so the stylesheet and page links resolve
					// there.
					webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
					webView.getSettings().setBuiltInZoomControls(false);

					// Disable acceleration by set software layer
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					newsContent.addView(webView);
					// Design info, when present, sets the box colour.
					if (mBookDesignInfo != null)
						newsContent.setBackgroundColor(Color.parseColor(mBookDesignInfo.getNewsColor()));
					FrameLayout.LayoutParams newsLayoutParam = new FrameLayout.LayoutParams(newsWidth,
							(int) (bookNews.getHeight() * scale_factor));
					newsLayoutParam = calculateMarginOfEmbedView(newsLayoutParam, bookNews.getX(), bookNews.getY(),
							pageNumber, onePageWidth, scale_factor);
					newsContent.setLayoutParams(newsLayoutParam);
					mFrameLayoutContent.addChildView(newsContent);

					// The close button removes this box until the next rebuild.
					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mFrameLayoutContent.removeView(newsContent);
						}
					});
					// Taps do nothing; swipes move the pager.
					newsContent.setOnActionEventListener(new OnActionEventListener() {
						@Override
						public void onSingleTapUp() {}

						@Override
						public void onSwipe(boolean isSwipeLeft) {
							if (isSwipeLeft) {
								mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
							} else {
								mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Rebuilds the views of the stored notes on a page when sticky display is on.
	 */
	private void updateStickyNotes(int pageNumber) {
		if(mSetting != null && mSetting.getDisplaySticky()){
			if (mStickyNoteList != null) {
				for (StickyNoteModel note : mStickyNoteList) {
					if (note.getPageNumber() == pageNumber) {
						// The stored colour is passed as the bookKey argument, and the model
						// restores the note.
						createStickyNote(note.getStickyId(),
								note.getStickyColor(),
								note.getOriginX(),
								note.getOriginY(), true, note);
					}
				}
			}
		}
	}

	/**
	 * Reads digits after a start index into telNumberList; each call adds the next character and
	 * recurses, so "tel: 555 more" yields "555". The caller uses the list, not the return value.
	 */
	private String getTelNumberInString(int start, String html, String telNumber) {
		// A negative start reads nothing.
		if (start > -1) {
			int next = start + 1;
			// The number also ends where the text ends
			char c = next < html.length() ? html.charAt(next) : ' ';
			// The first non-digit ends the number; the "tel: " seed is removed before storing.
			if (c < '0' || c > '9') {
				telNumber = telNumber.replace("tel: ", "");
				telNumberList.add(telNumber);
				return telNumber;
			}
			getTelNumberInString(next, html, telNumber + c);
		}
		return "";
	}
	/**
	 * Load the embedded content of the visible book pages
	 *
	 * @param onePageWidth  width of one page
	 * @param onePageHeight height of one page
	 * @param scaleFac      scale factor for main screen
	 */
	private void updateEmbedUI(final int onePageWidth, final int onePageHeight, final float scaleFac) {
		// Overlays are built for the left and right pages; -1 sides are skipped.
		final int left = getLeftBookPageIndex();
		final int right = getRightBookPageIndex();
		Log.d("Dev", "leftBookPage: " + left + "; right: " + right);
		if (left > 0) {
			updateEmbedUIOnUiThread(onePageWidth, onePageHeight, left, scaleFac);
		}
		// In one-page mode both give the same page, which is built once.
		if (right > 0 && right != left) {
			updateEmbedUIOnUiThread(onePageWidth, onePageHeight, right, scaleFac);
		}
	}

	/**
	 * Builds every overlay kind for one page on the UI thread, then applies the current zoom.
	 */
	private void updateEmbedUIOnUiThread(final int onePageWidth, final int onePageHeight, final int page,
										 final float scaleFac) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Order sets the stacking: embeds, links and movies first, then highlights and the
				// memo drawing, then sticky notes and news on top.
				updateEmbedNormalList(page, scaleFac, onePageWidth);
				updateBookLinkList(page, scaleFac, onePageWidth);
				updateEmbedMovieList(page, scaleFac, onePageWidth);
				loadBookHighLight(page);
				// The memo drawing is attached without forcing a reload.
				createMemo(false);
				// After a restore with the memo panel open, the panel is reopened.
				if (savedObject != null) {
					mMenuShow = savedObject.getMenuItemShow();
					if (mMenuShow == 1) {
						onClickMemo(mIvMemo);
					}
				}
				updateStickyNotes(page);
				updateEmbedNewsList(page, scaleFac, onePageWidth);
				// Applies the current zoom and pan to the new overlays.
				mFrameLayoutContent.scaleEmbededView(mScaleFactor, mNewWidth, mNewHeight, mDistanceMoveX,
						mDistanceMoveY, 0, 0);
			}
		});
	}


    private void loadBookHighLight(final int currentIndex) {
        // Highlights need the highlight setting, a keyword, a page within the book and a hit on
        // that page.
        if (mSetting == null || !mSetting.getDisplayHighlight()) {
            return;
        }
        if (mSearchQueryList == null || TextUtils.isEmpty(mSearchKeyword) ||
            currentIndex > mBookBasicInfo.getTotalPage()) {
            return;
        } else if (!mSearchPagesList.contains(currentIndex)) {
            //khong tim dc tu khoa tren trang
            return;
        }
        List<BookHighlight> bookHighlights = mBookHighLightMap.get(currentIndex);
        // A cache miss loads the page's highlight boxes in a task, which calls this again when
        // done.
        if (null == bookHighlights) {
            new LoadBookHighLightTask(this, mBookPath)
                .execute(String.valueOf(currentIndex));
        } else {
            float ratio = calculateRatioForHighlight(mPageScreenWidth, mPageScreenHeight);
            // For each word, fragments are joined from every start while the text is still a
            // prefix of the word; "c", "a", "t" join to "cat" and all three get a red box.
            for (String queryWord : mSearchQueryList) {
                for (int i = 0; i < bookHighlights.size(); i++) {
                    String tmp = "";
                    if (!TextUtils.isEmpty(bookHighlights.get(i).getText().toLowerCase())) {
                        int j = i;
                        for (; j < bookHighlights.size(); j++) {
                            tmp += bookHighlights.get(j).getText().toLowerCase();
                            if (tmp.equals(queryWord) || tmp.contains(queryWord)) {//tim dc
                                break;
                            } else if (!queryWord.startsWith(tmp)) {//khong tim thay
                                break;
                            }
                        }
                        if (tmp.equals(queryWord) || tmp.contains(queryWord)) {
                            for (int k = i; k <= j; k++) {
                                BookHighlight highlight = bookHighlights.get(k);
                                String text = highlight.getText().toLowerCase();
                                float width = highlight.getWidth();
                                float height = highlight.getHeight();
                                float xPoint = highlight.getX();
                                float yPoint = highlight.getY();
                                int textLength = text.length();
                                // Height divided by text length approximates one character's size.
                                float singleCharacter = height/ textLength;
                                // Boxes narrower than 0.8 of a character are widened to a
                                // character and centred; multi-character or zero-width ones also
                                // move down one character.
                                if (width <= singleCharacter * 0.8f) {
                                    if (width <= 0 || textLength > 1) {
                                        yPoint += singleCharacter;
                                    }
                                    xPoint -= (singleCharacter - width) / 2;
                                    width = singleCharacter;
                                }
                                ViewContent content = new ViewContent(mActivity);
                                FrameLayout.LayoutParams layoutParams =
                                    new FrameLayout.LayoutParams((int) (width * ratio),
                                                                 (int) (height * ratio),
                                                                 Gravity.TOP | Gravity.LEFT);
                                // Highlights are red boxes in the overlay frame, placed like other
                                // overlays.
                                content.setBackgroundColor(Color.RED);
                                content.setLayoutParams(calculateMarginOfEmbedView(layoutParams,
                                                                                   xPoint, yPoint,
                                                                                   currentIndex, mPageWidth,
                                                                                   ratio));
                                mFrameLayoutContent.addChildView(content);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets mCurrentPage from a curl or pager index, optionally syncs the seek bar, then rebuilds
     * the overlays and footer buttons.
     */
    private void updateEmbedUIOntoBook(int pageWidth, int pageHeight, int curlIndex, boolean updateSeekBar) {
        // Overlays use the fit ratio of one page slot.
        float ratio = calculateRatio(mPageScreenWidth, mPageScreenHeight);
        int totalPage = mBookBasicInfo.getTotalPage();
        boolean isOnePageMode = isOnePageMode();
        Log.d("Alden", "Index: " + curlIndex);
        // Spreads: left-opening books give index * 2.
        if (!isOnePageMode &&
            mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal()) {
            if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                Log.d("Alden", "cuon sach trai");
                updateCurrentPage(curlIndex * 2);
            } else {
                Log.d("Alden", "cuon sach phai");
                // Right-opening indexes count from the end: with a cover and 10 pages, index 3
                // gives (5 - 3) * 2 = 4.
                if (mBookBasicInfo.isBookCoverEnable()) {
                    updateCurrentPage((totalPage / 2 - curlIndex) * 2);
                } else if (totalPage % 2 == 0) {
                    // Without a cover an even total has one spread fewer, hence the extra minus
                    // one.
                    updateCurrentPage((totalPage / 2 - curlIndex - 1) * 2);
                } else {
                    updateCurrentPage((totalPage / 2 - curlIndex) * 2);
                }
            }
        } else {
            Log.d("Alden", "chi hien thi 1 trang, current page = index");
            if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                // One page per screen: the index itself, mirrored for right-opening books as total
                // - index - 1.
                updateCurrentPage(curlIndex);
            } else {
                updateCurrentPage(totalPage - curlIndex - 1);
            }
        }
        Log.d("Alden", "Current page index to update embeded: " + mCurrentPage);
        // Callers that already set the seek bar pass false.
        if (updateSeekBar) {
            updateSbControlPage(convertCurlIndexToProgress(curlIndex));
        }
        // The overlays follow the page set above.
        updateEmbedUI(pageWidth, pageHeight, ratio);
        updateFooterButtons();
    }

    /**
     * Scales and moves the overlays with the pager zoom, using the book margin as the offset.
     */
    private void scaleEmbededViewForViewPagerMode(float scaleFactor, float focusX, float focusY,
                                                  float offsetX, float offsetY) {
        // The centring offset of the fitted page.
        PointF bookMargin = calculateBookMargin(mPageScreenWidth, mPageScreenHeight);
        float marginX = bookMargin.x;
        float marginY = bookMargin.y;
        // view mode 2 doubles the book margin
        if (mViewPager.getViewMode() == 2) {
            marginX *= 2.0f;
            marginY *= 2.0f;
        }
        mFrameLayoutContent.scaleEmbededView(scaleFactor, focusX, focusY, offsetX, offsetY,
                                             marginX, marginY);
    }

    /**
     * Scroll steps lock fragment zoom until the pager is idle.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mViewPagerAdapter.disableScale(true);
    }

    /**
     * Converts a pager position to mCurrentPage and hands the position to the extended listener
     * for reloading.
     */
    @Override
    public void onPageSelected(int position) {
        // Ignored until basic info has loaded.
        if (mBookBasicInfo == null)
            return;
        int currentPage = position;
        // Landscape spreads: left-opening gives position * 2, right-opening counts from the last
        // position.
        if (isLandscape() &&
            mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal()) {
            if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                currentPage = position * 2;
            } else {
                currentPage = (mViewPagerAdapter.getCount() - position - 1) * 2;
            }
        } else {
            if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                currentPage = position;
            } else {
                // One page per screen: right-opening mirrors as total - position - 1.
                currentPage = mBookBasicInfo.getTotalPage() - position - 1;
            }
        }
        updateCurrentPage(currentPage);
        // Forwarding also records mCurrentViewPagerPage, which the idle handler uses.
        mExtendedPageChangeListener.onPageSelected(position);
    }

    /**
     * On idle, unlocks zoom and rebuilds overlays and buttons; during a drag or settle the
     * overlays are cleared.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (mBookBasicInfo == null)
            return;
        switch (state) {
        case ViewPager.SCROLL_STATE_IDLE:
            mViewPagerAdapter.disableScale(false);
            clearEmbedUI();
            int pageWidth, pageHeight;
            // One-page mode measures overlays against the whole slot and asks the current fragment
            // to reload its own embeds.
            if (mViewPager.getViewMode() == 1) {
                pageWidth = mPageScreenWidth;
                pageHeight = mPageScreenHeight;
                mViewPagerAdapter.onReloadEmbededEvent();
            } else {
                pageWidth = mPageWidth;
                pageHeight = mPageHeight;
            }
            // The seek bar follows the position stored by the extended listener.
            updateSbControlPage(convertCurlIndexToProgress(mCurrentViewPagerPage));
            float ratio = calculateRatio(mPageScreenWidth, mPageScreenHeight);
            updateEmbedUI(pageWidth, pageHeight, ratio);
            updateFooterButtons();
            break;
        // Overlays are removed while the pages move so they do not float over the wrong page.
        case ViewPager.SCROLL_STATE_DRAGGING:
        case ViewPager.SCROLL_STATE_SETTLING:
            clearEmbedUI();
            break;
        default:
            break;
        }
    }

    /**
     * Double taps zoom only while the memo panel is closed.
     */
    @Override
    public void onDoubleTapTouchImageView(MotionEvent ev, int pageIndex) {
        if (mViewPagerAdapter != null && mMemo.getVisibility() == View.GONE) {
            mViewPagerAdapter.onDoubleTapTouchImageView(ev, pageIndex);
        }
    }

    @Override
    public void onTouchImageEvent(MotionEvent ev, int pageIndex) {
        // Pager fragments take touches when the memo panel is closed and no clipping is running.
        if (mViewPagerAdapter != null && mMemo.getVisibility() == View.GONE &&
            !mIsDisplayingClipping) {
            mViewPagerAdapter.onTouchImageEvent(ev, pageIndex);
        }
        // The curl view also takes touches when the memo is in touch mode (type 6), so pages can
        // turn with the panel open.
        if (mCurlView != null &&
            ((mMemo.getVisibility() == View.GONE) || mDrawBook.getType() == 6) &&
            !mIsDisplayingClipping) {
            mCurlView.onTouchCurlView(ev);
        }
    }

    /**
     * Asks the pager fragments to reload images.
     */
    @Override
    public void onReloadImageEvent(int pageIndex) {
        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.onReloadImageEvent(pageIndex);
        }
    }

    /**
     * Stores the current page, reset to 0 when it exceeds the book's total; the page list screen,
     * if any, is told.
     */
    public void updateCurrentPage(int currentPage) {
        if (mBookBasicInfo != null) {
            Log.d("Alden", "total: " + mBookBasicInfo.getTotalPage());
            if (currentPage > mBookBasicInfo.getTotalPage()) {
                currentPage = 0;
            }
        }
        mCurrentPage = currentPage;
        if (null != mPageListFragmentV2) {
            mPageListFragmentV2.updateCurrentPage(mCurrentPage);
        }
    }

    /**
     * Starts ten load tasks, one per kind of book data, in parallel; each adds itself to mAllTasks
     * in its constructor, so all are counted before any onPostExecute runs on this thread.
     */
    private void updateBookInfo() {
        // load book info
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.BASIC_INFO, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.EMBED_INFO, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.DESIGN_INFO, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.LINK_OTHER_INFO, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.MOVIE_INFO, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.NEWS_INFO, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.PAGE_INFO, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.SETTING, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.HIGHLIGHT_SETTING, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadBookInfoTask(this, ViewDigitalBookPresenter.DigitalBookType.HIDE, mBookPath).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the header and footer animations; when the footer has finished showing, the sticky
     * popup anchor is measured again.
     */
    private void initAnim() {
        mFooterAnimShow = AnimationUtils.loadAnimation(this, R.anim.footer_show);
        mFooterAnimHide = AnimationUtils.loadAnimation(this, R.anim.footer_hide);
        mHeaderAnimShow = AnimationUtils.loadAnimation(this, R.anim.header_show);
        mHeaderAnimHide = AnimationUtils.loadAnimation(this, R.anim.header_hide);
        mFooterAnimShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The footer has moved, so the anchor is recomputed.
                onWindowFocusChanged(false);
            }
        });
    }

    /**
     * Centre of the whole display, half of getScreenSize.
     */
    private Point getCenterPointOfScreen() {
        Point point = getScreenSize();
        return new Point(point.x / 2, point.y / 2);
    }

    /**
     * Size of the whole display from the system resources.
     */
    private Point getScreenSize() {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        return new Point(screenWidth, screenHeight);
    }

    /**
     * Animates the header and footer back in unless they are already shown.
     */
    private void showMenu() {
        if (!mShowMenuView) {
            mFooter.setVisibility(View.VISIBLE);
            mFooter.startAnimation(mFooterAnimShow);
            mHeader.setVisibility(View.VISIBLE);
            mHeader.startAnimation(mHeaderAnimShow);
            mShowMenuView = true;
        }
    }

    /**
     * Opens the chosen menu screen; args carry the path, id and title, and the settings screen
     * gets the settings object.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Bundle args = CommonUtils.createParameter(mBookPath, mBookBasicInfo.getUniId(),
                                                  mBookBasicInfo.getTitle());
        Bundle bundle = CommonUtils.createParameterObject(mSetting);
        if (item.getItemId() == R.id.item_table_of_content) {
            // A book index flag of 0 blocks the table of contents with a toast.
            if (mBookBasicInfo.getmBookindex() == 0) {
                Toast.makeText(this, "Function is locked", Toast.LENGTH_LONG).show();
            } else {
                BaseFragmentActivity.fireFragmentIntentForResult(this, CatalogFragment.class,
                                                                 args, Constant.REQUEST_CODE_OPEN_CATALOG);
            }
        } else if (item.getItemId() == R.id.item_sticky_list) {
            // The sticky list also receives the news items, keyed by their list position as
            // strings.
            for (int i = 0; i < mBookNewsList.size(); i++) {
                args.putSerializable(String.valueOf(i), mBookNewsList.get(i));
            }
            BaseFragmentActivity.fireFragmentIntentForResult(this, StickyNoteListFragment.class,
                                                             args, Constant.REQUEST_CODE_OPEN_STICKY);
        } else if (item.getItemId() == R.id.item_page_list) {
            mPageListFragmentV2 = new PageListFragmentV2();
            args.putSerializable("PAGE_LIST_BOOK_BASIC_INFO", mBookBasicInfo);
            args.putSerializable("CURRENT_PAGE", mCurrentPage);
            // The list screens use request code 101, which onActivityResult does not handle.
            BaseFragmentActivity.fireFragmentIntentForResult(this, PageListFragmentV2.class, args,
                                                             101);
        } else if (item.getItemId() == R.id.item_content_list) {
            BaseFragmentActivity.fireFragmentIntentForResult(this, ContentListFragment.class, args,
                                                             101);
        } else if (item.getItemId() == R.id.item_clipping_list) {
            args.putString("book_id", mBookBasicInfo.getUniId());
            BaseFragmentActivity.fireFragmentIntentForResult(this, ClippingListFragment.class, args,
                                                             101);
        } else if (item.getItemId() == R.id.item_help) {
            BaseFragmentActivity.fireFragmentIntent(this, HelpFragment.class, null);
        } else if (item.getItemId() == R.id.item_settings) {
            // Settings also get the book's two-page type and page count.
            bundle.putInt("ONE_PAGE", mBookBasicInfo.getTwoPage());
            bundle.putInt("TOTAL_PAGE", mBookBasicInfo.getTotalPage());
            BaseFragmentActivity.fireFragmentIntentForResult(this, SettingFragment.class, bundle,
                                                             Constant.REQUEST_CODE_OPEN_SETTING);
        }
        // Returns false.
        return false;
    }


    /**
     * Builds the clipping overlay: a frame sized from the page, zoom and pan, with Cancel and OK
     * buttons; OK confirms and captures the marked rectangle.
     */
    private void createClippingArea() {
        // Set first so page changes and rebuilds know a clipping is running.
        mIsDisplayingClipping = true;
        final FrameLayout layoutParent = new FrameLayout(mActivity);
        layoutParent.setBackgroundColor(Color.TRANSPARENT);
        layoutParent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page size at the current zoom, capped at the slot size.
        int clippingWidth = (int) (mPageWidthWk * mScaleFactor) > mPageScreenWidth ? mPageScreenWidth : (int) (mPageWidthWk * mScaleFactor);
        int clippingHeight = (int) (mPageHeightWk * mScaleFactor) > mPageScreenHeight ? mPageScreenHeight : (int) (mPageHeightWk * mScaleFactor);
        float clippingAreaWidth = 0;
        float clippingAreaHeight = 0;
        float clippingAreaMarginLeft = 0;
        float clippingAreaMarginTop = 0;
        // Pan converted back to unzoomed units.
        float offsetMoveX = mDistanceMoveX / mScaleFactor;
        // The area may span both slots, so its width can reach two slots.
        float maxClipingAreaWidth = mPageScreenWidth * 2;
        float maxClipingAreaHeight = mPageScreenHeight;
        // One-page books: the area starts at the zoomed margin minus the pan and is cut at the
        // screen edge.
        if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.OnePage.ordinal()) {
            maxClipingAreaWidth = mPageScreenWidth;
            clippingAreaMarginLeft = mMarginLeft * mScaleFactor - mDistanceMoveX;
            clippingAreaWidth = (mPageWidthWk * mScaleFactor + clippingAreaMarginLeft) > maxClipingAreaWidth ? (maxClipingAreaWidth - clippingAreaMarginLeft) / mScaleFactor : mPageWidthWk;
            // When the zoomed page is taller than the screen the area starts at the top and is
            // limited to the screen height.
            clippingAreaMarginTop = mPageHeightWk * mScaleFactor > mPageScreenHeight ? 0 : mMarginTop * mScaleFactor - mDistanceMoveY;
            clippingAreaHeight = mPageHeightWk * mScaleFactor + clippingAreaMarginTop > maxClipingAreaHeight ? (maxClipingAreaHeight / mScaleFactor) : mPageHeightWk;
        } else {
            // Spreads use getPagePosition: 1 a single page on the left, 2 on the right, 3 both.
            switch (getPagePosition()) {
                case 1: {
                    // A left single page spans the slot minus the pan, but not less than the slot
                    // minus the margin.
                    clippingAreaWidth = mPageScreenWidth - offsetMoveX;
                    if (offsetMoveX < mMarginLeft) {
                        clippingAreaWidth = mPageScreenWidth - mMarginLeft;
                    }
                    clippingAreaMarginLeft = mMarginLeft * mScaleFactor - mDistanceMoveX;
                    break;
                }
                case 2: {
                    // A right single page starts at the zoomed slot width minus the pan.
                    clippingAreaMarginLeft = mPageScreenWidth * mScaleFactor - mDistanceMoveX;
                    clippingAreaWidth = (mPageWidthWk * mScaleFactor + clippingAreaMarginLeft) > maxClipingAreaWidth ? (maxClipingAreaWidth - clippingAreaMarginLeft) / mScaleFactor : mPageWidthWk;
                    break;
                }
                default: {
                    // Both pages: twice the slot minus the margin, so 960 and 150 give 1620,
                    // capped at 1920.
                    clippingAreaWidth = (mPageScreenWidth - mMarginLeft) * 2;
                    clippingAreaWidth = clippingAreaWidth > maxClipingAreaWidth ? maxClipingAreaWidth : clippingAreaWidth;
                    clippingAreaMarginLeft = mMarginLeft * mScaleFactor - mDistanceMoveX;
                    break;
                }
            }
            clippingAreaMarginTop = mPageHeightWk * mScaleFactor > mPageScreenHeight ? 0 : mMarginTop * mScaleFactor - mDistanceMoveY;
            clippingAreaHeight = mPageHeightWk * mScaleFactor + clippingAreaMarginTop > maxClipingAreaHeight ? (maxClipingAreaHeight / mScaleFactor) : mPageHeightWk;
        }
        // The area is scaled by the zoom and capped at the maximum; a negative left offset becomes
        // 0.
        clippingAreaWidth = clippingAreaWidth * mScaleFactor > maxClipingAreaWidth ? maxClipingAreaWidth : clippingAreaWidth * mScaleFactor;
        clippingAreaHeight = clippingAreaHeight * mScaleFactor > maxClipingAreaHeight ? maxClipingAreaHeight : clippingAreaHeight * mScaleFactor;
        clippingAreaMarginLeft = clippingAreaMarginLeft < 0 ? 0 : clippingAreaMarginLeft;
        // Portrait or one-page always allow the clipping.
        if (!isLandscape() || isOnePageMode()) {
            mShowClippingArea = true;
        } else {
            // the clipping area is only shown when it is at least 50px wide
            mShowClippingArea = (int) clippingAreaWidth >= Constant.CLIPPING_MIN_SIZE;
        }

        // DrawView draws the frame and reports the chosen rectangle.
        mDrawView = new DrawView(mActivity, mCurrentPage, mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal(), clippingWidth, clippingHeight, mBookBasicInfo.getTotalPage(), mBookBasicInfo.getTwoPage(), mShowClippingArea, clippingAreaWidth, mPageScreenWidth, mPageScreenHeight, clippingAreaMarginLeft, clippingAreaMarginTop, clippingAreaHeight);
        mDrawView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDrawView.setBackgroundColor(Color.TRANSPARENT);
        layoutParent.addView(mDrawView);
        LinearLayout clippingLinearlayout = new LinearLayout(mActivity);
        clippingLinearlayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        Button cancelClipping = new Button(mActivity);
        cancelClipping.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                17.0f));
        cancelClipping.setText(R.string.view_db_button_cancel_clipping);
        cancelClipping.getBackground().setAlpha(0);
        cancelClipping.setTextColor(ActivityCompat.getColor(mActivity, R.color.viewdb_clipping_button_text_color));
        Button okClipping = new Button(mActivity);
        okClipping.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                17.0f));
        okClipping.setText(R.string.view_db_button_ok_clipping);
        okClipping.getBackground().setAlpha(0);
        okClipping.setTextColor(ActivityCompat.getColor(mActivity, R.color.viewdb_clipping_button_text_color));
        clippingLinearlayout.addView(cancelClipping);
        clippingLinearlayout.addView(okClipping);
        layoutParent.addView(clippingLinearlayout);
        // Added directly to the frame, so clearEmbedUI also removes it.
        mFrameLayoutContent.addView(layoutParent);
        // A zoomed page rescales the overlays, the clipping frame included.
        if (mScaleFactor != 1.0f) {
            scaleEmbededViewForViewPagerMode(mScaleFactor, mNewWidth, mNewHeight, mDistanceMoveX, mDistanceMoveY);
        }
        // sự kiện cắt ảnh
        mDrawView.setOnActionListener(new DrawView.OnActionListener() {
            // Touching outside the frame cancels the clipping.
            @Override
            public void onTouchOutSideClipping() {
                cancelClipping(layoutParent);
            }
        });
        okClipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK is ignored when the frame is too small to use.
                if (!mShowClippingArea)
                    return;
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                CommonUtils.showConfirmDialog(mActivity, null, getResources().getString(R.string.view_db_clipping_question), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rectangle is read from DrawView after confirmation.
                        final Rect clippingRect = mDrawView.getClippingRect();
                        final int[] location = new int[2];
                        mDrawView.getLocationInWindow(location);
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // Screen height not covered by mFlAll, subtracted so the position is
                        // relative to it.
                        int heightClippingOutSide = displayMetrics.heightPixels - mFlAll.getMeasuredHeight();
                        if (isLandscape()) {
                            // Swipe landscape takes x from the width difference and y relative to
                            // mFlAll.
                            if (mViewModeType == ViewModeType.Swipe) {
                                location[0] = displayMetrics.widthPixels - mFlAll.getMeasuredWidth();
                                location[1] = location[1] - (displayMetrics.heightPixels - mFlAll.getMeasuredHeight());
                            } else {
                                // Curl landscape turns y into a distance from the bottom of
                                // mFlAll, as the curl capture uses.
                                location[1] = location[1] - heightClippingOutSide;
                                int height = clippingRect.bottom - clippingRect.top;
                                location[1] = mFlAll.getMeasuredHeight() - height - location[1];
                            }
                        } else {
                            location[1] = location[1] - heightClippingOutSide;
                        }
                        // Capturing may first wait for high-resolution pages.
                        captureScreen(mDrawView.getWidth(), mDrawView.getHeight(), clippingRect, location);
                    }
                }, null);
            }
        });
        // Cancel removes the frame and restores the reader.
        cancelClipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClipping(layoutParent);
            }
        });
    }

    /**
     * 今表示しているのは右ページか左ページか
     *
     * @return 1: 左　2:右　3:両方
     */
    private int getPagePosition() {
        // Right-opening with a cover: the cover (page 0) is alone on the left and the last page on
        // the right; without a cover, the next-to-last index is the last page on the right.
        if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
            if (mBookBasicInfo.isBookCoverEnable()) {
                if (mCurrentPage == 0)
                    return 1;
                else if (mCurrentPage == mBookBasicInfo.getTotalPage())
                    return 2;
            } else {
                if (mCurrentPage == mBookBasicInfo.getTotalPage() - 1)
                    return 2;
            }
        } else {
            // Left-opening mirrors this: the cover sits on the right and the last page on the
            // left.
            if (mBookBasicInfo.isBookCoverEnable()) {
                if (mCurrentPage == mBookBasicInfo.getTotalPage())
                    return 1;
                else if (mCurrentPage == 0)
                    return 2;
            } else {
                if (mCurrentPage == mBookBasicInfo.getTotalPage() - 1)
                    return 1;
            }
        }
        return 3;
    }

    /**
     * Ends the clipping, removes its frame, shows the menu and rebuilds the overlays at the
     * current zoom.
     */
    private void cancelClipping(FrameLayout layoutParent) {
        mShowClippingArea = false;
        mIsDisplayingClipping = false;
        // Removing the frame also removes DrawView and its buttons.
        mFrameLayoutContent.removeView(layoutParent);
        showMenu();
        // tối ưu lại viewmode that
        updateEmbedUI(mPageWidth, mPageHeight, calculateRatio(mPageScreenWidth, mPageScreenHeight));
        if (mScaleFactor != 1.0f) {
            scaleEmbededViewForViewPagerMode(mScaleFactor, mNewWidth, mNewHeight, mDistanceMoveX, mDistanceMoveY);
        }
    }

    /**
     * Works out which pages the cut covers and captures it, first refreshing those pages to level
     * 4 when the image level is lower.
     */
    private void captureScreen(int width, int height, final Rect cutArea, final int[] position) {
        showLoadingBar();
        // Start with both visible pages.
        int left = getLeftBookPageIndex();
        int right = getRightBookPageIndex();
        // vẫn ở view 1 page hay chỉ clipping ở 1 page
        if (!isOnePageMode()) {
            // A cut inside one half keeps that half's page; a cut starting past the middle of a
            // 1920-wide view takes the right page.
            int halfWidth = width / 2;
            if (cutArea.left >= halfWidth || cutArea.right <= halfWidth) {
                if (cutArea.left > halfWidth) {
                    left = right;
                }
                right = -1;
            }
        } else {
            right = -1;
        }

        // Pages below level 4 are reloaded sharper first; the pending action calls clipPage once
        // all listed pages have loaded.
        if (mLevel < 4) {
            final List<Integer> pages = new ArrayList<>();
            if (left > 0) {
                Log.d("DebugTag", "add 1 = " + left);
                pages.add(left);
            }
            if (right > 0) {
                Log.d("DebugTag", "add 2 = " + right);
                pages.add(right);
            }
            if (mViewModeType == ViewModeType.Curl) {
                if (pages.size() > 0) {
                    // The clipping is saved under the left page of the pair kept above.
                    final int page = left;
                    final CurlViewActionInfo curlViewActionInfo = new CurlViewActionInfo();
                    curlViewActionInfo.mPages = pages;
                    curlViewActionInfo.mCallback = new CurlPageProviderCallback() {
                        @Override
                        public void downloadNeededPagesCompleted() {
                            clipPage(page, cutArea, position);
                        }
                    };
                    // The curl provider runs the callback from updatePage once the pages no longer
                    // need downloading.
                    mCurlViewPageProvider.mLoadedBitmapAction = curlViewActionInfo;
                }
                // Refreshing to level 4 starts the downloads.
                mCurlViewPageProvider.refreshPageToLevel(4);
            } else {
                // Swipe mode hangs the action on the current fragment; with no cached fragment
                // nothing happens.
                int position1 = mViewPager.getCurrentItem();
                ViewPagerOneFragment oneFragment = mViewPagerAdapter.getCachedItem(position1);
                if (pages.size() > 0 && oneFragment != null) {
                    final int page = left;
                    final CurlViewActionInfo curlViewActionInfo = new CurlViewActionInfo();
                    curlViewActionInfo.mPages = pages;
                    curlViewActionInfo.mCallback = new CurlPageProviderCallback() {
                        @Override
                        public void downloadNeededPagesCompleted() {
                            clipPage(page, cutArea, position);
                        }
                    };
                    oneFragment.mLoadedBitmapAction = curlViewActionInfo;
                    oneFragment.refreshPageToLevel(4);
                }

            }
        }else {
            // Already sharp enough: clip at once.
            clipPage(left,cutArea,position);
        }
    }

    /**
     * Captures the cut area and saves it as a clipping of the page, hiding the frame during
     * capture; does nothing once clipping was cancelled.
     */
    void clipPage(final int page, final Rect cutArea, final int[] position) {
        // A late download callback must not save after cancel.
        if (!mIsDisplayingClipping) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDrawView.setVisibility(View.GONE);
            }
        });
        // Curl mode captures on the next render through a capture listener that supplies the cut
        // area and position.
        if (mViewModeType == ViewModeType.Curl) {
            mCurlView.setCaptureListener(new CurlRenderer.CaptureListener() {
                @Override
                public void onCapture(Bitmap bitmap) {
                    processCapturedScreen(bitmap, page);
                    hideLoadingBar();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDrawView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public Rect getCutArea() {
                    return cutArea;
                }

                @Override
                public int[] getLocation() {
                    return position;
                }
            });

            // The capture listener runs on render.
            mCurlView.requestRender();
        } else {
            // Swipe mode uses mFlAll's drawing cache, cropped by ClippingTask off the UI thread.
            mFlAll.setDrawingCacheEnabled(true);
            mBitmap = mFlAll.getDrawingCache();
            new ClippingTask(cutArea, position, mBitmap, new BaseTaskCallback<ClippingTask>() {
                @Override
                public void onComplete(ClippingTask task) {
                    Bitmap result = task.getResult();
                    processCapturedScreen(result, page);
                    hideLoadingBar();
                    mDrawView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(ClippingTask task) {
                    hideLoadingBar();
                    mDrawView.setVisibility(View.VISIBLE);
                }
            }).execute();
        }
    }

    /**
     * Saves the bitmap as a PNG and stores a clipping record for the page with the creation time.
     */
    private void processCapturedScreen(Bitmap bitmap, int page) {
        Date date = Calendar.getInstance().getTime();
        // File name and record date come from the same time.
        String filePath = saveClipping(bitmap, date);
        String strCreatedDate = DateFormat.getDateTimeInstance().format(date);
        ClippingModel clipping = new ClippingModel(mBookBasicInfo.getUniId(), "", page, filePath, strCreatedDate);
        mClippingListPresenter.insert(clipping);
    }

    /**
     * Writes the bitmap as a full-quality PNG in the Clipping folder, named from the date fields,
     * and returns the path even if writing failed.
     */
    private String saveClipping(Bitmap bitmap, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The fields are joined without padding or separators, and Calendar months start at 0.
        File file = new File(createFolder(), String.format("%d%d%d%d%d%d%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND)) + ".png");
        String filePath = file.getPath();
        // An existing file of the same name is replaced.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return filePath;
    }

    /**
     * Clipping folder in the app's external files directory, created when missing.
     */
    private File createFolder() {
        File dir = new File(getExternalFilesDir(null), "Clipping");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Copies a rectangle of the input into a new bitmap by drawing the input shifted left and up;
     * for left 960 and right 1920 the result is the right half of a 1920-wide bitmap.
     */
    private Bitmap cutBitmap(Bitmap inputBmp, int left, int top, int right, int bottom, int scrollX, int scrollY, Bitmap.Config config) {
        if (inputBmp == null || inputBmp.isRecycled()) {
            Log.d("DebugLog", "cutBitmap = null");
            return null;
        }
        // Width is right - left and height bottom - top.
        Bitmap outBmp = Bitmap.createBitmap(right - left, bottom - top, config);
        Canvas canvas = new Canvas(outBmp);
        // Negative offsets move the wanted region to the origin.
        canvas.drawBitmap(inputBmp, -(left + scrollX), -(top + scrollY), null);
        return outBmp;
    }


	/**
	 * Single handler for the memo footer button and every memo panel control; each path ends by
	 * refreshing the pen preview.
	 */
	public void onClickMemo(View v) {
		int id = v.getId();
		if(id == R.id.iv_footer_memo) {
			// Opening is ignored while already drawing.
			if(mDrawBook == null || !mDrawBook.isDrawMode()) {

				// The panel's container is reset to wrap its content before showing.
				View memoHeader = (View) mMemoHeader.getParent();
				RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) memoHeader.getLayoutParams();
				layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				memoHeader.requestLayout();

				if(mMemo.getVisibility() == View.GONE) {
					mMemo.startAnimation(mFooterAnimShow);
				}
				// A fresh panel uses defaults: blur and bold at step 2, freehand curve, red.
				if (mMenuShow == 0) {
					skbBlur.setProgress(2);
					skbBold.setProgress(2);

					mDrawBook.setType(0);
					setTypeButtonState(memoHeader.findViewById(R.id.iv_type_curve), true, true, true);

					mDrawBook.setPaintColor(R.color.viewdb_memo_red);
					mDrawBook.setColorType(DrawDemo.ColorType.RED);
					setColorButtonState(memoHeader.findViewById(R.id.iv_color_red));

					showHideMemo(true);

				} else {
					// After rotation the saved steps, type and colour are restored.
					skbBlur.setProgress(mMemoBlur);
					skbBold.setProgress(mMemoBold);

					mDrawBook.setType(mMemoType);
					switch (mMemoType) {
					case 0:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_curve), true, true, true);
						break;
					case 1:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_straight), true, true, true);
						break;
					case 2:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_rect), true, true, true);
						break;
					case 3:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_oval), true, true, true);
						break;
					case 4:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_eraser), false, true, false);
						break;
					// Type 5 clears the drawing only after confirmation.
					case 5:
						CommonUtils.showConfirmDialog(this, null, getResources().getString(R.string.memo_eraser_all), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDrawBook.setType(5);
							}
						}, null);
						break;
					case 6:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_touch), false, false, false);
						break;
					default:
						break;
					}
					// Colour codes 0 to 6 match those saved in
					// onRetainCustomNonConfigurationInstance.
					switch (mMemoPaintColor) {
					case 0:
						mDrawBook.setPaintColor(R.color.viewdb_memo_white);
						mDrawBook.setColorType(DrawDemo.ColorType.WHITE);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_white));
						break;
					case 1:
						mDrawBook.setPaintColor(R.color.viewdb_memo_black);
						mDrawBook.setColorType(DrawDemo.ColorType.BLACK);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_black));
						break;
					case 2:
						mDrawBook.setPaintColor(R.color.viewdb_memo_green);
						mDrawBook.setColorType(DrawDemo.ColorType.GREEN);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_green));
						break;
					case 3:
						mDrawBook.setPaintColor(R.color.viewdb_memo_red);
						mDrawBook.setColorType(DrawDemo.ColorType.RED);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_red));
						break;
					case 4:
						mDrawBook.setPaintColor(R.color.viewdb_memo_blue);
						mDrawBook.setColorType(DrawDemo.ColorType.BLUE);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_blue));
						break;
					case 5:
						mDrawBook.setPaintColor(R.color.viewdb_memo_yellow);
						mDrawBook.setColorType(DrawDemo.ColorType.YELLOW);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_yellow));
						break;
					case 6:
						mDrawBook.setPaintColor(R.color.viewdb_memo_skyblue);
						mDrawBook.setColorType(DrawDemo.ColorType.SKY_BLUE);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_skyblue));
						break;
					default:
						break;
					}

					if(mMemo.getVisibility() == View.GONE) {
						// The layout listener reapplies a saved collapsed state once the panel is
						// laid out.
						mMemo.getViewTreeObserver().addOnGlobalLayoutListener(myOnGlobalLayoutListener);
						mMemo.setVisibility(View.VISIBLE);
					}
				}
				// Forces the memo pages to load and the drawing to attach.
				createMemo(true);
				// Header, footer and seek bar stay disabled while the memo is open.
				enableDisableLayout(false);
				hideMenu();
			}
		} else if(id == R.id.btn_close_memo) {
			// The arrow button collapses or expands the panel.
			if (mIsMemoShowing) {
				showHideMemo(false);
			} else {
				showHideMemo(true);
			}
		} else if(id == R.id.btn_close_memo2) {
			// The second close button ends drawing and clears the saved open state so a later
			// rebuild does not reopen it.
			if(mMemo.getVisibility() == View.VISIBLE) {
				mMemo.startAnimation(mFooterAnimHide);
				mMemo.setVisibility(View.GONE);
				mDrawBook.setDrawMode(false);
				enableDisableLayout(true);
				if (savedObject != null) {
					savedObject.setMenuItemShow(0);
				}
				showMenu();
			}
		} else if (id == R.id.iv_type_curve) {
			// Drawing tools cannot change while a page is curling.
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(0);
			setTypeButtonState(v, true, true, true);
		} else if (id == R.id.iv_type_straight) {
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(1);
			setTypeButtonState(v, true, true, true);
		} else if (id == R.id.iv_type_rect) {
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(2);
			setTypeButtonState(v, true, true, true);
		} else if (id == R.id.iv_type_oval) {
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(3);
			setTypeButtonState(v, true, true, true);
		} else if (id == R.id.iv_type_eraser) {
			// The eraser disables colours and blur but keeps the size bar.
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(4);
			setTypeButtonState(v, false, true, false);
		} else if (id == R.id.iv_type_eraser_all) {
			if(mCurlView.isCurling()) return;
			CommonUtils.showConfirmDialog(this, null, getResources().getString(R.string.memo_eraser_all), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDrawBook.setType(5);
				}
			}, null);
		} else if (id == R.id.iv_type_touch) {
			// Touch mode disables every pen control and lets touches turn pages.
			mDrawBook.setType(6);
			setTypeButtonState(v, false, false, false);
		} else if (id == R.id.iv_color_white) {
			// Colour buttons set the paint colour and the colour type saved on rotation.
			mDrawBook.setPaintColor(R.color.viewdb_memo_white);
			mDrawBook.setColorType(DrawDemo.ColorType.WHITE);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_black) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_black);
			mDrawBook.setColorType(DrawDemo.ColorType.BLACK);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_green) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_green);
			mDrawBook.setColorType(DrawDemo.ColorType.GREEN);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_red) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_red);
			mDrawBook.setColorType(DrawDemo.ColorType.RED);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_blue) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_blue);
			mDrawBook.setColorType(DrawDemo.ColorType.BLUE);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_yellow) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_yellow);
			mDrawBook.setColorType(DrawDemo.ColorType.YELLOW);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_skyblue) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_skyblue);
			mDrawBook.setColorType(DrawDemo.ColorType.SKY_BLUE);
			setColorButtonState(v);
		} 
		// Keeps the pen preview in step with the new settings.
		updateDemo();
	}

	/**
	 * Show/hide animating memo
	 * @param showMemo flag show/hide memo
	 */
	private void showHideMemo(boolean showMemo) {
		// Collapsing slides the panel down by its height minus the header's, leaving the header
		// visible.
		float heightMemoHeader = mMemoHeader.getMeasuredHeight();
		LinearLayout llMemo = (LinearLayout) mMemo.findViewById(R.id.llMemo);
		if (mMemo.getVisibility() == View.GONE) {
			mMemo.setVisibility(View.VISIBLE);
		}
		// Expanding slides it back and points the arrow the other way.
		if (showMemo) {
			llMemo.animate().translationY(0);
			mMemoHeader.findViewById(R.id.btn_close_memo).setRotation(0);
		} else {
			llMemo.animate().translationY(llMemo.getHeight() - heightMemoHeader);
			mMemoHeader.findViewById(R.id.btn_close_memo).setRotation(180);
		}
		// Remembers the state for rotation and the toggle button.
		mIsMemoShowing = showMemo;
	}

	/**
	 * Enables or disables the header buttons, page seek bar and footer buttons together.
	 */
	public void enableDisableLayout(boolean isEnable) {
		enableDisableHeaderControll(isEnable);
		mSbControlPage.setEnabled(isEnable);
		enableDisableFooterControll(isEnable);
	}
	
	/**
	 * Walks the footer layout when it exists.
	 */
	public void enableDisableFooterControll(boolean isEnable) {
		LinearLayout llFooter = (LinearLayout) findViewById(R.id.llFooter);
		if(llFooter != null) {
			enableDisableAllControllInFooter(isEnable, llFooter);
		}
	}
	
	/**
	 * Back and menu buttons.
	 */
	public void enableDisableHeaderControll(boolean isEnable) {
		mBtnBack.setEnabled(isEnable);
		mBtnMenu.setEnabled(isEnable);
	}
	
	/**
	 * Enables or disables every view inside the container, descending into nested groups.
	 */
	private void enableDisableAllControllInFooter(boolean isEnable, ViewGroup container) {
		View child = null;
		for(int i = 0 ; i < container.getChildCount() ; i++) {
			child = container.getChildAt(i);
			child.setEnabled(isEnable);
			if(child instanceof ViewGroup) {
				enableDisableAllControllInFooter(isEnable, (ViewGroup) child);
			}
		}
	}

	/**
	 * Gives the chosen swatch its selected background and the others their normal backgrounds,
	 * matching each child by id.
	 */
	private void setColorButtonState(View view) {
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for(int i = 0 ; i < viewGroup.getChildCount() ; i++) {
			int id = viewGroup.getChildAt(i).getId();
			if(id == R.id.iv_color_white) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_white_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_white);
				}
			} else if(id == R.id.iv_color_black) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_black_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_black);
				}
			} else if(id == R.id.iv_color_green) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_green_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_green);
				}
			} else if(id == R.id.iv_color_red) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_red_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_red);
				}
			} else if(id == R.id.iv_color_blue) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_blue_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_blue);
				}
			} else if(id == R.id.iv_color_yellow) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_yellow_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_yellow);
				}
			} else if(id == R.id.iv_color_skyblue) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_skyblue_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_skyblue);
				}
			}
		}
	}

	/**
	 * Highlights the chosen tool and enables or dims the colour swatches, size bar and blur bar.
	 */
	private void setTypeButtonState(View view, boolean isEnableColor, boolean isEnableSize, boolean isEnableBold) {
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for(int i = 0 ; i < viewGroup.getChildCount() ; i++) {
			if(!view.equals(viewGroup.getChildAt(i))) {
				viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_button);
			} else {
				viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_button_selected);
			}
		}

		// Disabled swatches are dimmed to 0.2 and made unclickable.
		if(isEnableColor) {
			mColorGroup.setAlpha(1.0f);
			for(int i = 0 ; i < mColorGroup.getChildCount() ; i++) {
				mColorGroup.getChildAt(i).setClickable(true);
			}
		} else {
			mColorGroup.setAlpha(0.2f);
			for(int i = 0 ; i < mColorGroup.getChildCount() ; i++) {
				mColorGroup.getChildAt(i).setClickable(false);
			}
		}

		if(isEnableSize) {
			skbBold.setAlpha(1.0f);
			skbBold.setEnabled(true);
		} else {
			skbBold.setAlpha(0.3f);
			skbBold.setEnabled(false);
		}

		if(isEnableBold) {
			skbBlur.setAlpha(1.0f);
			skbBlur.setEnabled(true);
		} else {
			skbBlur.setAlpha(0.3f);
			skbBlur.setEnabled(false);
		}
	}

	/**
	 * Returns the memo file path of a page, looked up in the loaded memo list;
	 * if none is found and createIfMissing is set, a memo record is saved for the page.
	 */
	private String getMemoPath(int page, boolean createIfMissing) {
		// Pages past the end have no memo.
		if (page > mBookBasicInfo.getTotalPage()) {
			return null;
		}

		// The first memo for the page in the loaded list gives its file path.
		if (mMemoList != null && mMemoList.size() > 0) {
			for (MemoModel memo : mMemoList) {
				if (memo.getPageNumber() == page) {
					return memo.getFilePath();
				}
			}
		}

		// Optionally a record is created for a valid page that has none.
		if (createIfMissing && page > 0 && page <= mBookBasicInfo.getTotalPage()) {
			MemoModel memo = saveMemoToDb(page);
			if (memo != null) {
				return memo.getFilePath();
			}
		}
		return null;
	}


    /**
     * Exposes the receiver kept across rotation.
     */
    public ViewDBReceiver getViewDBReceiver() {
        return mViewDBReceiver;
    }

    /**
     * Creates the memo drawing view on first use, loads the memo files of the visible pages, and
     * attaches it to the overlay frame above the page content but below notes and news.
     */
    private void createMemo(boolean isMemoMenuItemClick) {
        if (mDrawBook == null) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // DrawBook is sized to fit the longer display side: 1920 with a 600x800 thumbnail
            // gives min(3.2, 2.4) = 2.4, so 1440x1920.
            float scaleRatio = Math.max(metrics.widthPixels, metrics.heightPixels);

            float ratio = Math.min(scaleRatio / mBookBasicInfo.getThumbWidth(), scaleRatio / mBookBasicInfo.getThumbHeight());
            mDrawBook = new DrawBook(this, mMemoListener, savedObject, ratio * mBookBasicInfo.getThumbWidth(), ratio * mBookBasicInfo.getThumbHeight());
        }
        // (re)load memo pages when the drawbook is detached or a reload is forced
        if (mDrawBook.getParent() == null || isMemoMenuItemClick) {
            // Reloads when the view is detached or the caller forces it.
            int viewMode;
            if (mViewModeType == ViewModeType.Swipe) {
                viewMode = mViewPager.getViewMode();
            } else {
                viewMode = mCurlView.getViewMode();
            }
            int currentProgress = mSbControlPage.getProgress();

            boolean isBookCoverEnable = mBookBasicInfo.isBookCoverEnable();
            Log.d("MemoTrace", "Create Memo with Progress = " + currentProgress);
            String path1 = null, path2 = null;
            // Records are created when the menu button was used or the panel is already open.
            boolean isForceCreate = isMemoMenuItemClick || mMemo.getVisibility() == View.VISIBLE;

            // One page per screen: a single memo.
            if (viewMode == 1) {
                viewMode = 1;
                path1 = getMemoPath(currentProgress + 1, isForceCreate);
            } else {
                // BOOK COVER: a single page
                if (isBookCoverEnable && currentProgress == 0) {
                    // The lone cover goes to the side it opens from.
                    if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
                        path1 = getMemoPath(currentProgress + 1, isForceCreate);
                    } else {
                        path2 = getMemoPath(currentProgress + 1, isForceCreate);
                    }
                } else {
                    // Spreads load two memos.
                    viewMode = 2;
                    // load two page
                    if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                        // normal path
                        path1 = getMemoPath(currentProgress + 1, isForceCreate);
                        // The facing page exists only within the book.
                        if (currentProgress + 1 + 1 <= mBookBasicInfo.getTotalPage()) {
                            path2 = getMemoPath(currentProgress + 1 + 1, isForceCreate);
                        }
                        // When only one of the pair has a memo, both are created so the drawing
                        // has both halves.
                        if ((path1 == null && path2 != null) || (path1 != null && path2 == null)) {
                            // need to download for both memo page
                            if (currentProgress + 1 <= mBookBasicInfo.getTotalPage()) {
                                path1 = getMemoPath(currentProgress + 1, true);
                                path2 = getMemoPath(currentProgress + 1 + 1, true);
                            }
                        }
                    }
                    // opposite
                    else {
                        // Right-opening books swap the sides.
                        path2 = getMemoPath(currentProgress + 1, isForceCreate);
                        if (currentProgress + 1 + 1 <= mBookBasicInfo.getTotalPage()) {
                            path1 = getMemoPath(currentProgress + 1 + 1, isForceCreate);
                        }
                        if ((path2 == null && path1 != null) || (path2 != null && path1 == null)) {
                            // need to download for both memo page
                            if (currentProgress + 1 <= mBookBasicInfo.getTotalPage()) {
                                path1 = getMemoPath(currentProgress + 1 + 1, true);
                                path2 = getMemoPath(currentProgress + 1, true);
                            }
                        }

                    }
                }
            }
            // Two paths and the view mode let DrawBook place the halves.
            mDrawBook.loadPage(path1, path2, viewMode);
        }

        // add to frame layout
        if (mDrawBook.getParent() == null) {
            // Sized to the overlay frame and offset by the book margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mFrameLayoutContent.getWidth(), mFrameLayoutContent.getHeight());
            mDrawBook.setLayoutParams(params);
            mDrawBook.setMarginTop(mMarginTop);
            mDrawBook.setMarginLeft(mMarginLeft);
            mFrameLayoutContent.addChildView(mDrawBook);
            mDrawBook.bringToFront();
            // Sticky notes and news boxes are brought in front of the drawing.
            for (int i = 0; i < mFrameLayoutContent.getChildCount(); i++) {
                View child = mFrameLayoutContent.getChildAt(i);
                if (child instanceof StickyNoteFrameLayout || child instanceof NewsContent) {
                    child.bringToFront();
                }
            }

            mFrameLayoutContent.invalidate();
        }

        // Sync the pen preview.
        updateDemo();

    }


    /**
     * Copies the pen's type, colour, width and alpha to the preview; alpha comes from the saved
     * blur step after a restore.
     */
    public void updateDemo() {
        if (savedObject != null) mDrawBook.setPaintAlpha(DrawBook.MEMO_BLUR_VALUES[savedObject.getMemoBlur()]);
        else mDrawBook.setPaintAlpha(mMemoListener.getBlurValue());
        mDrawDemo.updateType(mDrawBook.getType());
        mDrawDemo.updateColor(mDrawBook.getPaintColor());
        mDrawDemo.updateColorType(mDrawBook.getColorType());
        mDrawDemo.updateBold((int) mDrawBook.getStrokeWidth());
        mDrawDemo.updateBlur(mDrawBook.getPaintAlpha());
        mDrawDemo.invalidate();
    }

    /**
     * Stores a new memo record for a page, with id max + 1, and deletes any old image for that
     * page so the memo starts blank; returns null when the insert fails.
     */
    private MemoModel saveMemoToDb(int pageNumber) {
        String currentData = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        MemoModel memoModel = new MemoModel(mMemoPresenter.getIdMax() + 1, mBookBasicInfo.getUniId(), "", pageNumber, currentData);
        if (mMemoPresenter.insertMemo(memoModel)) {
            mMemoList.add(memoModel);
            // delete memo file if memo is exist
            File file = new File(this.getExternalFilesDir(null), String.format("MemoImage/%s/%d.png", mBookBasicInfo.getUniId(), memoModel.getPageNumber()));
            // When the file cannot be deleted now, it is deleted at exit.
            if (file.exists()) {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }

            return memoModel;
        }
        return null;
    }

    /**
     * Suggests where a new note goes: just below and right of the last note on the page in list
     * order, or (0, 0) when there is none.
     */
    private PointF checkStickyNote(int currentPage) {
        PointF point = new PointF();
        float defaultNoteSize = 0.3f;
        // Step of 10 units, or 0.3 for thumbnails 10 units wide or less.
        float cornerNoteSize = 10f;

        if (cornerNoteSize >= mBookBasicInfo.getThumbWidth()) {
            cornerNoteSize = defaultNoteSize;
        }

        if (mStickyNoteList != null) {
            for (StickyNoteModel stickyNoteModel : mStickyNoteList) {
                if (stickyNoteModel.getPageNumber() == currentPage) {
                    // Later notes overwrite the point, so the last match wins.
                    point.set((stickyNoteModel.getOriginX() + cornerNoteSize), (stickyNoteModel.getOriginY() + cornerNoteSize));
                }
            }
        }
        return point;
    }

    /**
     * Hides the header, footer and overlays the print type excludes, picks the pages to print, and
     * starts the print once they are at level 4.
     */
    public void captureScreenPrint(OnCaptureScreenPrintListener listener) {
        // The child count is kept so showScreenAfterPrint restores the same children.
        int count = mFrameLayoutContent.getChildCount();
        mFooter.setVisibility(View.GONE);
        mHeader.setVisibility(View.GONE);
        showLoadingBar();
        // Print type comes from the "data_print" preferences, defaulting to page only.
        switch (getSharedPreferences("data_print", Context.MODE_PRIVATE).getInt("print_type", Constant.BOOK_DATA_PRINT_PAGE_ONLY)) {
            // All keeps the memo drawing, sticky notes and news.
            case Constant.BOOK_DATA_PRINT_ALL://all
                for (int i = 0; i < count; i++) {
                    View child = mFrameLayoutContent.getChildAt(i);
                    if (!(child instanceof DrawBook) && !(child instanceof StickyNoteFrameLayout) && !(child instanceof NewsContent)) {
                        child.setVisibility(View.GONE);
                    }
                }
                break;
            // Memo keeps only the drawing.
            case Constant.BOOK_DATA_PRINT_MEMO://only the Drawbook
                for (int i = 0; i < count; i++) {
                    View child = mFrameLayoutContent.getChildAt(i);
                    if (!(child instanceof DrawBook)) {
                        child.setVisibility(View.GONE);
                    }
                }
                break;
            // Sticky keeps notes and news boxes.
            case Constant.BOOK_DATA_PRINT_STICKY://only the stickyNote
                for (int i = 0; i < count; i++) {
                    View child = mFrameLayoutContent.getChildAt(i);
                    if (!(child instanceof StickyNoteFrameLayout) && !(child instanceof NewsContent)) {
                        child.setVisibility(View.GONE);
                    }
                }
                break;
            // Page only hides every overlay.
            case Constant.BOOK_DATA_PRINT_PAGE_ONLY: //non label
                for (int i = 0; i < count; i++) {
                    View child = mFrameLayoutContent.getChildAt(i);
                    child.setVisibility(View.GONE);
                }


                break;
        }

        int viewMode;
        if (mViewModeType == ViewModeType.Swipe) {
            viewMode = mViewPager.getViewMode();
        } else {
            viewMode = mCurlView.getViewMode();
        }

        // -1 means no page.
        int progressPage = -1;
        int nextProgressPage = -1;
        boolean isBookCoverEnable = mBookBasicInfo.isBookCoverEnable();
        int currentProgress = mSbControlPage.getProgress();
        // Two-page left-opening with progress 3 prints pages 4 and 5; right-opening swaps them;
        // the cover prints alone.
        if (viewMode == 2) {
            if (isBookCoverEnable && currentProgress == 0) {
                progressPage = currentProgress + 1;
            } else {
                if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                    progressPage = currentProgress + 1;
                    nextProgressPage = progressPage + 1;
                } else {
                    nextProgressPage = currentProgress + 1;
                    progressPage = nextProgressPage + 1;
                }
            }
        } else {
            progressPage = currentProgress + 1;
        }

        // Invalid pages are stored as -1 so both slots exist for startPrintTask.
        mPagesPrint.clear();
        if (isValidPageIndex(progressPage)) {
            mPagesPrint.add(progressPage);
        } else {
            mPagesPrint.add(-1);
        }


        if (isValidPageIndex(nextProgressPage)) {
            mPagesPrint.add(nextProgressPage);
        } else {
            mPagesPrint.add(-1);
        }

        // download picture at level 4 before printing
        if (mLevel < 4) {
            List<Integer> pages = new ArrayList<>();
            if (isValidPageIndex(progressPage)) {
                Log.d("PrintTrace", "add page 1 = " + progressPage);
                pages.add(progressPage);
            }
            if (isValidPageIndex(nextProgressPage)) {
                Log.d("PrintTrace", "add page 2 = " + nextProgressPage);
                pages.add(nextProgressPage);
            }

            // Curl mode prints after the provider reports the pages downloaded.
            if(mViewModeType == ViewModeType.Curl){
                if(pages.size() > 0) {
                    CurlViewActionInfo actionInfo = new CurlViewActionInfo();
                    actionInfo.mPages = pages;
                    actionInfo.mCallback = new CurlPageProviderCallback() {
                        @Override
                        public void downloadNeededPagesCompleted() {
                            Log.d("PrintTrace", "download completed");
                            startPrintTask(count, listener);
                        }
                    };
                    mCurlViewPageProvider.mLoadedBitmapAction = actionInfo;
                    mCurlViewPageProvider.refreshPageToLevel(4);
                }

            } else {
                // Swipe mode uses the current fragment; without one nothing prints.
                int currPage = mViewPager.getCurrentItem();
                ViewPagerOneFragment frag = mViewPagerAdapter.getCachedItem(currPage);
                if (pages.size() > 0 && frag != null) {

                    CurlViewActionInfo actionInfo = new CurlViewActionInfo();
                    actionInfo.mPages = pages;
                    actionInfo.mCallback = new CurlPageProviderCallback() {
                        @Override
                        public void downloadNeededPagesCompleted() {
                            startPrintTask(count, listener);
                        }
                    };
                    frag.mLoadedBitmapAction = actionInfo;
                    frag.refreshPageToLevel(4);
                }
            }
        } else {

            // Already sharp enough.
            startPrintTask(count, listener);
        }

    }


    /**
     * A valid 1-based page is between 1 and the total.
     */
    boolean isValidPageIndex(int progress) {
        return progress > 0 && progress <= mBookBasicInfo.getTotalPage();
    }

    /**
     * Draws the view into a transparent ARGB_4444 bitmap of its size.
     */
    public Bitmap captureView(View view) {
        Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(screenshot);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        view.draw(canvas);
        return screenshot;
    }

    /**
     * Scales the overlay to cover the page bitmap and draws it centred on it; for a single page
     * the offset picks the matching half of a two-page overlay.
     */
    public Bitmap mergeOverlayBitmap(Bitmap originalBitmap, DialogPrintFragment.PrintBitmapPosition mPrintBitmapPosition, Bitmap overlayBitmap) {
        int offset = 0;

        // Left shifts by one page width, Right by minus one, Center uses no shift.
        if (mPrintBitmapPosition == DialogPrintFragment.PrintBitmapPosition.Left) {
            offset = originalBitmap.getWidth();
        } else if (mPrintBitmapPosition == DialogPrintFragment.PrintBitmapPosition.Right) {
            offset = -originalBitmap.getWidth();
        }


        // The larger ratio makes the overlay cover the page.
        float heightRatio = (float) originalBitmap.getHeight() / overlayBitmap.getHeight();
        float widthRatio = (float) originalBitmap.getWidth() / overlayBitmap.getWidth();
        int overlayBitmapNewWidth, overlayBitmapNewHeight;
        if (heightRatio > widthRatio) {
            overlayBitmapNewWidth = (int) (overlayBitmap.getWidth() * heightRatio);
            overlayBitmapNewHeight = originalBitmap.getHeight();
        } else {
            overlayBitmapNewWidth = originalBitmap.getWidth();
            overlayBitmapNewHeight = (int) (overlayBitmap.getHeight() * widthRatio);
        }

        overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, overlayBitmapNewWidth, overlayBitmapNewHeight, false);
        Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        // With an 810-wide page and a 1620-wide overlay, Left draws at x 0, Right at -810 and
        // Center at -405.
        canvas.drawBitmap(overlayBitmap, -((overlayBitmap.getWidth() - offset - originalBitmap.getWidth()) / 2), -((overlayBitmap.getHeight() - originalBitmap.getHeight()) / 2), null);
        return resultBitmap;
    }


    /**
     * Places two bitmaps side by side, the first on the left, using the first one's height; a null
     * input returns the other.
     */
    public Bitmap combineImages(Bitmap c, Bitmap s) {
        if (c == null) {
            return s;
        } else if (s == null) {
            return c;
        }
        Bitmap cs = null;
        int width, height = 0;

        if (c.getWidth() > s.getWidth()) {
            width = c.getWidth() + s.getWidth();
            height = c.getHeight();
        } else {
            width = c.getWidth() + s.getWidth();
            height = c.getHeight();
        }

        // Result is the summed width.
        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0f, null);
        comboImage.drawBitmap(s, c.getWidth(), 0f, null);

        return cs;
    }

    /**
     * Loads the pages to print at level 4, joins them, draws the captured overlays on top, frees
     * the intermediate bitmaps and starts the print job.
     */
    private void startPrintTask(final int count, final OnCaptureScreenPrintListener listener) {
        // Runs once per print click.
        if (!mIsPrintClicked) {
            return;
        }
        mIsPrintClicked = false;

        int page1 = mPagesPrint.get(0);
        int page2 = mPagesPrint.get(1);

        DialogPrintFragment.PrintBitmapPosition imagePos;
        // One-page swipe centres the overlay; a spread with one missing page uses Left when the
        // first page exists and Right otherwise.
        if (mViewModeType == ViewModeType.Swipe && mViewPager.getViewMode() == 1) {
            imagePos = DialogPrintFragment.PrintBitmapPosition.Center;
        } else {
            if (!isValidPageIndex(page1) || !isValidPageIndex(page2)) {
                if (isValidPageIndex(page1)) {
                    imagePos = DialogPrintFragment.PrintBitmapPosition.Left;
                } else {
                    imagePos = DialogPrintFragment.PrintBitmapPosition.Right;
                }
            } else {
                imagePos = DialogPrintFragment.PrintBitmapPosition.Center;
            }
        }

        // Level-4 page files from the download service.
        String p1 = ViewDBService.getInstance().getPagePath(mPagesPrint.get(0), 4);
        String p2 = ViewDBService.getInstance().getPagePath(mPagesPrint.get(1), 4);

        Bitmap mainPageBitmap = BitmapFactory.decodeFile(p1);
        Bitmap extraPageBitmap = BitmapFactory.decodeFile(p2);

        Bitmap bitmap;

        // A missing side uses the other page alone.
        if (mainPageBitmap == null) {
            bitmap = extraPageBitmap;
        } else if (extraPageBitmap == null) {
            bitmap = mainPageBitmap;
        } else {
            bitmap = combineImages(mainPageBitmap, extraPageBitmap);
        }


        // The overlays left visible are captured from the frame.
        Bitmap sampleNoteBitmap = captureView(mFrameLayoutContent);
        Bitmap finalBitmap = mergeOverlayBitmap(bitmap, imagePos, sampleNoteBitmap);

        // Cleared so a later callback cannot reuse the pages.
        mPagesPrint.clear();

        // Release bitmap

        if (mainPageBitmap != null) {
            // Intermediate bitmaps are recycled; only finalBitmap goes on.
            mainPageBitmap.recycle();
        }
        if (extraPageBitmap != null) {
            extraPageBitmap.recycle();
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (sampleNoteBitmap != null) {
            sampleNoteBitmap.recycle();
        }
        // Saves and prints finalBitmap.
        doPrintTask(count, listener, finalBitmap);
    }

    /**
     * Shows the header, the footer and every overlay child hidden for the print capture again,
     * and hides the loading bar.
     */
    private void showScreenAfterPrint(int count) {
        // Shows the hidden children by index.
        mFooter.setVisibility(View.VISIBLE);
        mHeader.setVisibility(View.VISIBLE);
        for (int i = 0; i < count; i++) {
            View child = mFrameLayoutContent.getChildAt(i);
            if (child != null) {
                child.setVisibility(View.VISIBLE);
            }
        }
        hideLoadingBar();
    }

    /**
     * Runs PrintTask on the final bitmap in the app's external files directory; on either outcome
     * the screen is restored, and on success the listener gets the result.
     */
    private void doPrintTask(final int count, final OnCaptureScreenPrintListener listener, Bitmap
            finalBitmap) {
        mPrintTask = new PrintTask(this.getExternalFilesDir(null), finalBitmap, new BaseTaskCallback<PrintTask>() {
            @Override
            public void onError(PrintTask _object) {
                showScreenAfterPrint(count);
            }

            @Override
            public void onComplete(PrintTask object) {
                showScreenAfterPrint(count);

                // The single-page flag is true only for one-page swipe.
                if (listener != null) {
                    boolean isSinglePage = false;
                    if (ViewDBActivity.this.mViewModeType == ViewModeType.Swipe && ViewDBActivity.this.mViewPager.getViewMode() == 1) {
                        isSinglePage = true;
                    }
                    listener.onCaptureScreenPrintFinished(ViewDBActivity.this.mActivity, object.getResult(), isSinglePage);
                }
            }
        });
        mPrintTask.execute();
    }

    /**
     * Stored so page changes can dismiss the dialog when printing becomes disallowed.
     */
    public void setPrintDialog(DialogPrintFragment mDialogPrintFragment) {
        this.mDialogPrintFragment = mDialogPrintFragment;
    }

    /**
     * Label flag of the book, also the sticky flag.
     */
    public int getLabel() {
        return mBookBasicInfo.getmLabel();
    }

    /**
     * Opens the print dialog and resets the zoom so the capture matches the unzoomed layout.
     */
    private void showPrintDialog() {
        DialogPrintFragment fragment = new DialogPrintFragment();
        fragment.show(getSupportFragmentManager(), "");
        mScaleFactor = 1.0f;
        if (mViewModeType == ViewModeType.Curl) {
            if (mCurlView != null) {
                mCurlView.scaleTo(mScaleFactor, false);
            }
        } else {
            if (mViewPagerAdapter != null) {
                mViewPagerAdapter.onZoomToDefault();
            }
        }
    }


    /**
     * Search allowed when the book's text search flag is 1.
     */
    private boolean getSearchStatus() {
        return mBookBasicInfo.getmTxtsearch() == 1;
    }

    /**
     * Sticky notes allowed when the label flag is 1.
     */
    private boolean getStickyStatus() {
        return mBookBasicInfo.getmLabel() == 1;
    }

    /**
     * Clipping needs the book's crop flag and a crop flag of 1 in any hide entry for the current
     * page and, when shown beside it, the facing page.
     */
    private boolean getClippingStatus() {
        boolean enableBasicInfo = mBookBasicInfo.getmCrop() == 1;
        if (mBookHide != null) {
            // Progress + 1 is the first shown page; with progress 3 the facing page is 5.
            int currentPage = mSbControlPage.getProgress() + 1;
            int totalPage = mBookBasicInfo.getTotalPage();
            boolean isCover = mBookBasicInfo.isBookCoverEnable();
            int mViewMode;
            if (mViewModeType == ViewModeType.Swipe)
                mViewMode = mViewPager.getViewMode();
            else
                mViewMode = mCurlView.getViewMode();

            for (int i = 0; i < mBookHide.size(); i++) {
                BookHideModel hideModel = mBookHide.get(i);
                if (hideModel.getmPage_no() == currentPage) {
                    Log.d("LongHT2", "getClippingStatus: page " + currentPage + " " + (hideModel.getmCrop() == 1));
                    // A hide entry with crop 0 turns clipping off for the page.
                    enableBasicInfo &= (hideModel.getmCrop() == 1);
                } else if (hideModel.getmPage_no() == currentPage + 1) {
                    // the facing page only counts when two pages are shown side by side
                    if ((isCover && currentPage == 1) || currentPage + 1 > totalPage || mViewMode == 1) {

                    } else {
                        Log.d("LongHT2", "getClippingStatus: page " + (currentPage + 1) + " " + (hideModel.getmCrop() == 1));
                        enableBasicInfo &= (hideModel.getmCrop() == 1);
                    }
                }
            }
        }
        Log.d("LongHT2", "getClippingStatus: " + enableBasicInfo);
        return enableBasicInfo;
    }


    /**
     * Same rule as clipping, for the print flag.
     */
    private boolean getPrintStatus() {
        boolean enableBasicInfo = mBookBasicInfo.getmPrint() == 1;
        if (mBookHide != null) {
            int currentPage = mSbControlPage.getProgress() + 1;
            int totalPage = mBookBasicInfo.getTotalPage();
            boolean enableCover = mBookBasicInfo.isBookCoverEnable();
            int mViewMode;
            if (mViewModeType == ViewModeType.Swipe)
                mViewMode = mViewPager.getViewMode();
            else
                mViewMode = mCurlView.getViewMode();


            for (int i = 0; i < mBookHide.size(); i++) {
                BookHideModel hideModel = mBookHide.get(i);
                if (hideModel.getmPage_no() == currentPage) {
                    Log.d("LongHT2", "getPrintStatus: page " + currentPage + " " + (hideModel.getmPrint() == 1));
                    enableBasicInfo &= (hideModel.getmPrint() == 1);
                } else if (hideModel.getmPage_no() == currentPage + 1) {
                    // the facing page only counts when two pages are shown side by side
                    if ((enableCover && currentPage == 1) || currentPage + 1 > totalPage || mViewMode == 1) {

                    } else {
                        Log.d("LongHT2", "getPrintStatus: page " + (currentPage + 1) + " " + (hideModel.getmPrint() == 1));
                        enableBasicInfo &= (hideModel.getmPrint() == 1);
                    }
                }
            }
        }
        Log.d("LongHT2", "getPrintStatus: " + enableBasicInfo);
        return enableBasicInfo;
    }

    /**
     * Dims and enables search, sticky, clipping and print buttons from their gates after a page
     * change.
     */
    private void updateFooterButtons() {
        final boolean isEnableSearch = getSearchStatus();
        if (!isEnableSearch) {
            mIvSearch.setAlpha(0.2f);
        } else {
            mIvSearch.setAlpha(1f);
        }

        // The enabled states are posted so they land after enableDisableFooterControll(true) in
        // onStopTrackingTouch, which would otherwise re-enable gated buttons.
        mIvSearch.post(new Runnable() {
            @Override
            public void run() {
                mIvSearch.setEnabled(isEnableSearch);
            }
        });

        final boolean isEnableSticky = getStickyStatus();
        if (!isEnableSticky) {
            mIvSticky.setAlpha(0.2f);
        } else {
            mIvSticky.setAlpha(1f);
        }

        mIvSticky.post(new Runnable() {
            @Override
            public void run() {
                mIvSticky.setEnabled(isEnableSticky);
            }
        });


        final boolean isEnableClipping = getClippingStatus();
        if (!isEnableClipping) {
            mIvClipping.setAlpha(0.2f);
        } else {
            mIvClipping.setAlpha(1f);
        }

        mIvClipping.post(new Runnable() {
            @Override
            public void run() {
                mIvClipping.setEnabled(isEnableClipping);
            }
        });

        // Print disallowed also dismisses an open print dialog.
        final boolean isEnablePrint = getPrintStatus();
        if (!isEnablePrint) {
            mIvPrint.setAlpha(0.2f);
            if (mDialogPrintFragment != null) {
                mDialogPrintFragment.dismiss();
            }
        } else {
            mIvPrint.setAlpha(1f);

        }

        mIvPrint.post(new Runnable() {
            @Override
            public void run() {
                mIvPrint.setEnabled(isEnablePrint);
            }
        });

    }

    /**
     * Receives memo drawings to save and the memo seek bar changes; values come from DrawBook's
     * tables.
     */
    private class MemoListener implements DrawBook.MemoBridge, SeekBar.OnSeekBarChangeListener {

        /**
         * Starts at the default alpha until the blur bar is moved.
         */
        private int mProgressBlur = Constant.MEMO_ALPHA_DEFAULT_VALUE;
        private int mProgressBold;
        /**
         * isResetData reports true once, then false.
         */
        private boolean mIsResetData = true;

        public MemoListener() {
        }

        public int getBlurValue() {
            return mProgressBlur;
        }

        /**
         * Writes a drawing to MemoImage/<id>/<page>.png and stores the path in the memo record.
         */
        private void save(final Bitmap bitmap, MemoModel model, boolean isRecycle) {
            System.currentTimeMillis();
            // Nothing to save for a missing or recycled bitmap.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }

            if (model != null) {

                final File file = new File(getExternalFilesDir(null), String.format("MemoImage/%s/%d.png", mBookBasicInfo.getUniId(), model.getPageNumber()));
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Log.e("LongHT2", "Memo Saved Error ", e);
                }

                // Path stored even if writing threw.
                model.setFilePath(file.getPath());
                mMemoPresenter.updateMemoPath(model);

            }
            // Cut halves are recycled after saving; the original is left to its owner.
            if (isRecycle) {
                bitmap.recycle();
            }
        }

        /**
         * Finds the memo for a page or creates one for a valid page.
         */
        private MemoModel getModel(int page) {
            for (MemoModel model : mMemoList) {
                if (model.getPageNumber() == page) {
                    return model;
                }
            }
            if (page > 0 && page <= mBookBasicInfo.getTotalPage()) {
                return saveMemoToDb(page);
            }
            return null;
        }

        @Override
        public void saveImageMemo(final Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            // Progress + 1 is the first shown page.
            int currentPage = mSbControlPage.getProgress() + 1;
            boolean isCover = mBookBasicInfo.isBookCoverEnable();
            int mViewMode;
            if (mViewModeType == ViewModeType.Swipe)
                mViewMode = mViewPager.getViewMode();
            else
                mViewMode = mCurlView.getViewMode();

            // A single page is saved whole: one-page mode, the cover, a one-page book, or a lone
            // last page (odd with a cover, even without).
            if (mViewMode == 1 || (isCover && currentPage == 1) || mBookBasicInfo.getTotalPage() == 1 || (isCover && currentPage == mBookBasicInfo.getTotalPage() && currentPage % 2 != 0) || (!isCover && currentPage == mBookBasicInfo.getTotalPage() && currentPage % 2 == 0)) {
                save(bitmap, getModel(currentPage), false);
            } else {
                // Spreads are split in half: left-opening, with progress 3, saves the left half as
                // page 4 and the right half as page 5; right-opening swaps them.
                if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                    save(cutBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight(), 0, 0, Bitmap.Config.ARGB_8888), getModel(currentPage), true);
                    save(cutBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth(), bitmap.getHeight(), 0, 0, Bitmap.Config.ARGB_8888), getModel(currentPage + 1), true);
                } else {
                    save(cutBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight(), 0, 0, Bitmap.Config.ARGB_8888), getModel(currentPage + 1), true);
                    save(cutBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth(), bitmap.getHeight(), 0, 0, Bitmap.Config.ARGB_8888), getModel(currentPage), true);
                }
            }
        }


        @Override
        public boolean isResetData() {
            // True the first time it is asked, then false.
            if (mIsResetData) {
                mIsResetData = false;
                return true;
            }
            return false;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d("DEBUG", "MEMO onProgressChanged " + progress);
            if (mDrawBook != null) {
                if (seekBar.getId() == R.id.skb_bold) {
                    // Progress indexes the bold table.
                    mProgressBold = DrawBook.MEMO_BOLD_VALUES[progress];
                    mDrawBook.setStrokeWidth(mProgressBold);
                } else if (seekBar.getId() == R.id.skb_blur) {

                    mProgressBlur = DrawBook.MEMO_BLUR_VALUES[progress];
                    // Saved so a rebuild after rotation keeps the blur.
                    if (savedObject != null)
                        savedObject.setMemoBlur(progress);

                    mDrawBook.setPaintAlpha(mProgressBlur);
                }
                updateDemo();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }


    /**
     * Landscape (w > h) switches to two-page mode with each page half the width, e.g. 1920x1080
     * gives 960 per page. A square or portrait size uses one page.
     * <p>
     * Switches the curl view between one and two pages depending on orientation.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            if (w > h) {
                mCurlView.setViewMode(2);
                mPageScreenWidth = w / 2;
            } else {
                mCurlView.setViewMode(1);
                mPageScreenWidth = w;
            }


            mPageScreenHeight = h;

        }
    }

    /**
     * Pager adapter that builds and caches a ViewPagerOneFragment per position and forwards touch,
     * zoom and reload events to them.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragments by position; guarded by its own lock where touch events read it.
         */
        HashMap<Integer, ViewPagerOneFragment> mHmViewPagerOneFragment = new HashMap<Integer, ViewPagerOneFragment>();
        /**
         * Position of the last reload request; onReloadEmbededEvent targets it.
         */
        int mPosition = 0;
        /**
         * Zoom focus of the last scale, passed to new fragments and to other pages so they match.
         */
        float mFocusX;
        float mFocusY;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Remembers the index and reloads the images of the other cached fragments.
         */
        public void onReloadImageEvent(int index) {
            mPosition = index;
            for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                if (entry.getKey() != index) {
                    entry.getValue().onReloadImageEvent();
                }
            }
        }

        /**
         * Asks the fragment at the last reload position to rebuild its embedded content.
         */
        public void onReloadEmbededEvent() {
            for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                if (entry.getKey() == mPosition) {
                    entry.getValue().onReloadEmbededEvent();
                    return;
                }
            }
        }

        /**
         * Sends a double tap to the fragment at that position while the memo is closed.
         */
        public void onDoubleTapTouchImageView(MotionEvent e, int position) {
            synchronized (mHmViewPagerOneFragment) {
                if (mMemo.getVisibility() == View.GONE) {
                    for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                        if (entry.getKey() == position)
                            entry.getValue().onDoubleTap(e);
                    }
                }
            }
        }

        /**
         * Resets every cached fragment to zoom 1 centred, used before printing.
         */
        public void onZoomToDefault() {
            synchronized (mHmViewPagerOneFragment) {
                for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                    entry.getValue().setScaleImmediately(1.0f, 0.5f, 0.5f);
                }
            }
        }

        /**
         * The touched fragment gets the event; the others copy the current zoom so pages match
         * when swiped to.
         */
        public void onTouchImageEvent(MotionEvent e, int position) {
            synchronized (mHmViewPagerOneFragment) {
                if (mMemo.getVisibility() == View.GONE) {
                    for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                        if (entry.getKey() == position)
                            entry.getValue().onTouchImageEvent(e, ViewDBActivity.this);
                    }
                    for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                        if (entry.getKey() != position)
                            entry.getValue().setScale(mScaleFactor, mFocusX, mFocusY);

                    }
                }
            }
        }

        /**
         * Locks or unlocks zoom on every cached fragment.
         */
        public void disableScale(boolean flag) {
            for (Map.Entry<Integer, ViewPagerOneFragment> entry : mHmViewPagerOneFragment.entrySet()) {
                entry.getValue().disableScale(flag);
            }
        }

        /**
         * Cached fragment or null; never creates one.
         */
        public ViewPagerOneFragment getCachedItem(int index) {
            return mHmViewPagerOneFragment.get(index);
        }

        /**
         * Returns the cached fragment for a position, creating it with tap and scale listeners if
         * missing, and refreshes its arguments each time.
         */
        @Override
        public Fragment getItem(int i) {
            ViewPagerOneFragment f;
            f = mHmViewPagerOneFragment.get(i);
            Log.d("Kien", "Load fragment at index: " + i);
            if (f == null) {
                f = new ViewPagerOneFragment();
                f.setTapListener(new TapListener() {
                    @Override
                    public void onTap() {
                        ((ViewDBActivity) mActivity).onTap();
                    }
                });
                // Zoom changes are stored for clipping, sticky notes and overlays; paging is
                // disabled while zoomed in.
                f.setOnScaleListener(new ViewPagerOneFragment.OnScaleListener() {
                    @Override
                    public void onScale(float scaleFactor, float newWidth, float newHeight, float distanceMoveX, float distanceMoveY, float mFocusX, float mFocusY) {
                        mScaleFactor = scaleFactor;
                        mNewWidth = newWidth;
                        mNewHeight = newHeight;
                        mDistanceMoveX = distanceMoveX;
                        mDistanceMoveY = distanceMoveY;
                        ViewPagerAdapter.this.mFocusX = mFocusX;
                        ViewPagerAdapter.this.mFocusY = mFocusY;

                        if (mFrameLayoutContent != null) {
                            scaleEmbededViewForViewPagerMode(scaleFactor, newWidth, newHeight, distanceMoveX, distanceMoveY);
                        }
                        mViewPager.setDisableChangingPage(mScaleFactor > 1);
                    }
                });
            }
            Bundle bundle = new Bundle();
            bundle.putInt("mFragmentPosition", i);

            // Each fragment gets the fit ratio, count, view mode, book info, zoom and margins.
            bundle.putFloat("ratio", calculateRatio(mPageScreenWidth, mPageScreenHeight));
            bundle.putInt("total_count", getCount());

            bundle.putInt("view_mode", mViewPager.getViewMode());
            bundle.putSerializable("book_basic_info", mBookBasicInfo);
            bundle.putString("book_path", mBookPath);

            bundle.putFloat("scale_factor", mScaleFactor);
            bundle.putFloat("scale_focus_x", mFocusX);
            bundle.putFloat("scale_focus_y", mFocusY);

            bundle.putFloat("marginL", mMarginLeft);
            bundle.putFloat("marginT", mMarginTop);

            f.setDiskCache(mDiskCache);
            f.updateBookInfo(bundle);
            // Cached so later touch and reload events reach it.
            synchronized (mHmViewPagerOneFragment) {
                mHmViewPagerOneFragment.put(i, f);
            }
            return f;
        }

        /**
         * Dropped fragments leave the cache so getCachedItem returns null for them.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mHmViewPagerOneFragment.remove(position);
        }

        /**
         * One-page: one per page; two-page: total / 2 when there is no cover and the total is
         * even, else total / 2 + 1, so a cover with 10 pages gives 6.
         */
        @Override
        public int getCount() {

            //one page
            if (mViewPager.getViewMode() == 1) {
                return mBookBasicInfo.getTotalPage();
            }

            //two page
            if (!mBookBasicInfo.isBookCoverEnable() && (mBookBasicInfo.getTotalPage() % 2 == 0)) {

                return mBookBasicInfo.getTotalPage() / 2;

            } else {

                return mBookBasicInfo.getTotalPage() / 2 + 1;

            }
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged recreate every page.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Fragment state is neither restored nor saved; pages are rebuilt from the arguments in
         * getItem.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }


    // Supplies pages to the curl view and refreshes them by zoom level
	private class CurlPageProvider implements CurlView.PageProvider {

		/**
		 * Level each page index should show, cleared and reset by refreshPageToLevel.
		 */
		private Map<Integer, Integer> mLevels = new HashMap<Integer, Integer>();

		/**
		 * Handler and pending runnable for coalescing curl-done callbacks.
		 */
		private Handler mHandler = new Handler();
		private Runnable mUpdateUI;

        /**
         * A new provider starts in first-load state.
         */
        public CurlPageProvider() {
            mLevels = new HashMap<Integer, Integer>();
            mFirstLoad = true;
        }

		/**
		 * Requested level of a page, or the default: 1 when checkLink returns 1, else 2.
		 */
		int getLevelForPage(int backIndex) {
			Integer level = mLevels.get(backIndex);
			if (level != null) {
				return level;
			}
			if (CommonUtils.checkLink(mBookPath) == 1) {
				return 1;
			} else {
				return 2;
			}
		}

		/**
		 * One-page: one per page; spreads with a cover total / 2 + 1, without one the total halved
		 * and rounded up; never below 1.
		 */
		@Override
		public int getPageCount() {
			if (mCurlView.getViewMode() == 1) {
				return mBookBasicInfo.getTotalPage();
			} else {
				if (ViewDBActivity.this.mBookBasicInfo.isBookCoverEnable()) {
					int pageCount = (mBookBasicInfo.getTotalPage() / 2) + 1;
					if (pageCount >= 1) {
						return pageCount;
					} else {
						return 1;
					}

				} else {
					int pageCount;
					if (mBookBasicInfo.getTotalPage() % 2 == 0) {
						pageCount = mBookBasicInfo.getTotalPage() / 2;
					} else {
						pageCount = (mBookBasicInfo.getTotalPage() / 2) + 1;
					}
					if (pageCount >= 1) {
						return pageCount;
					} else {
						return 1;
					}
				}
			}
		}

		/**
		 * With a cover there is one extra blank side.
		 */
		@Override
		public int getRealPageCount() {
			if (ViewDBActivity.this.mBookBasicInfo.isBookCoverEnable()) {
				return mBookBasicInfo.getTotalPage() + 1;
			} else {
				return mBookBasicInfo.getTotalPage();
			}
		}

		/**
		 * Fills the textures of one curl side in two-page Curl mode, choosing a level for its
		 * front and back pages and starting downloads when a sharper image is needed.
		 */
		@Override
		public void updatePage(CurlMesh mesh, int width, int height, int index, CurlView.PagePosition page) {
			// Does nothing in one-page or Swipe mode.
			if (mCurlView.getViewMode() == 2 && mViewModeType != ViewModeType.Swipe) {
				int numberOfPage = mBookBasicInfo.getTotalPage();

				CurlPage texturePage = mesh.getTexturePage();
				int indexFront = 0, indexBack = 0;

				// Records the page size the renderer uses.
				mPageWidth = width;
				mPageHeight = height;

				// Left-opening: the left side shows index - 1 and index, the right side index and
				// index + 1; other positions use -1.
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					if (page == CurlView.PagePosition.Left) {
						indexFront = index - 1;
						indexBack = index;
					} else if (page == CurlView.PagePosition.Right) {
						indexFront = index;
						indexBack = index + 1;
					} else {
						indexFront = indexBack = -1;
					}
				} else {
					// Right-opening mirrors the offsets.
					if (page == CurlView.PagePosition.Left) {
						indexFront = index + 1;
						indexBack = index;
					} else if (page == CurlView.PagePosition.Right) {
						indexFront = index;
						indexBack = index - 1;
					} else {
						indexFront = indexBack = -1;
					}
				}

				// Without a cover the page numbers move up by one.
				if (!mBookBasicInfo.isBookCoverEnable()) {
					indexFront++;
					indexBack++;
				}
				// Texture side 1 is the front page, side 2 the back page
				int originLevelFront = getLevelForPage(indexFront);
				// When checkLink returns 1 and a texture shows another page, its level starts at
				// 1.
				int originLevelBack = getLevelForPage(indexBack);

				if (CommonUtils.checkLink(mBookPath) == 1) {
					if (texturePage.getIndex(1) != indexFront) {
						originLevelFront = 1;
					}
					if (texturePage.getIndex(2) != indexBack) {
						originLevelBack = 1;
					}
				}

				// The download service gives the level to draw now.
				int targetLevelFront = ViewDBService.getTargetLevel(indexFront, originLevelFront);
				int targetLevelBack = ViewDBService.getTargetLevel(indexBack, originLevelBack);

				// A texture missing the page or showing it below target is replaced by the bitmap
				// at the target level.
				if (targetLevelFront != 0 &&
						(!(texturePage.getIndex(1) == indexFront &&
								texturePage.getLevel(1) >= targetLevelFront))) {
					BitmapInfo pageBitmap = ViewDBService.getBitmap(indexFront, targetLevelFront, false);
					Bitmap b = pageBitmap.mBitmap;
					Log.d("PageTexture", "[updatePage] SIDE_FRONT: index = " + indexFront + " (" +
							texturePage.getIndex(1) + ") | level = " + pageBitmap.mLevel +
							" (" + texturePage.getLevel(1) + ")");
					texturePage.setTexture(b, 1, indexFront, pageBitmap.mLevel);
					// The origin level is raised to the requested level if that is higher.
					originLevelFront = originLevelFront < getLevelForPage(indexFront)
							? getLevelForPage(indexFront) : originLevelFront;
				} else if (targetLevelFront == 0 &&
						!(texturePage.getIndex(1) == indexFront ||
								texturePage.getIndex(1) == 0)) {
					// Target 0 clears a texture that shows another page.
					Log.d("PageTexture", "[updatePage] SIDE_FRONT null:" + indexFront);
					texturePage.setTexture(null, 1, 0, 0);
				} else {
					// Otherwise the current texture is redrawn from its own page and level.
					BitmapInfo pageBitmap = ViewDBService.getBitmap(texturePage.getIndex(1),
							texturePage.getLevel(1), false);
					texturePage.setTexture(pageBitmap.mBitmap, 1,
							texturePage.getIndex(1), pageBitmap.mLevel);
					originLevelFront = originLevelFront < getLevelForPage(indexFront)
							? getLevelForPage(indexFront) : originLevelFront;
				}

				// Same rule for the back page.
				if (targetLevelBack != 0 &&
						(!(texturePage.getIndex(2) == indexBack &&
								texturePage.getLevel(2) >= targetLevelBack))) {
					BitmapInfo pageBitmap = ViewDBService.getBitmap(indexBack, targetLevelBack, true);
					Bitmap b = pageBitmap.mBitmap;
					Log.d("PageTexture", "[updatePage] SIDE_BACK: index = " + indexBack + " (" +
							texturePage.getIndex(2) + ") | level = " + pageBitmap.mLevel +
							" (" + texturePage.getLevel(2) + ")");
					texturePage.setTexture(b, 2, indexBack, pageBitmap.mLevel);
					originLevelBack = originLevelBack < getLevelForPage(indexBack) ? getLevelForPage(indexBack) : originLevelBack;
				} else if (targetLevelBack == 0 && !(texturePage.getIndex(2) == indexBack ||
						texturePage.getIndex(2) == 0)) {
					Log.d("PageTexture", "[updatePage] SIDE_BACK null:" + indexBack);
					texturePage.setTexture(null, 2, 0, 0);
				} else {
					BitmapInfo pageBitmap = ViewDBService.getBitmap(texturePage.getIndex(2),
							texturePage.getLevel(2), true);
					texturePage.setTexture(pageBitmap.mBitmap, 2,
							texturePage.getIndex(2), pageBitmap.mLevel);
					originLevelBack = originLevelBack < getLevelForPage(indexBack) ? getLevelForPage(indexBack) : originLevelBack;
				}

				// Download is needed when the target is 0 or below the origin, for a page in the
				// book.
				boolean downloadNeededFront = false;
				boolean downloadNeededBack = false;
				if ((targetLevelFront == 0 || targetLevelFront != originLevelFront) &&
						indexFront > 0 && indexFront <= numberOfPage) {
					Log.d("PageTexture", "[updatePage] SIDE_FRONT download: " + indexFront + " > level " + originLevelFront);
					targetLevelFront = originLevelFront;
					downloadNeededFront = true;
				}
				if (!(targetLevelBack != 0 && targetLevelBack == originLevelBack) &&
						indexBack > 0 && indexBack <= numberOfPage) {
					Log.d("PageTexture", "[updatePage] SIDE_BACK download: " + indexBack + " > level " + originLevelBack);
					targetLevelBack = originLevelBack;
					downloadNeededBack = true;
				}

				// With nothing to download, these pages are removed from a pending clip or print
				// action, which runs once its list is empty.
				if (!downloadNeededBack && !downloadNeededFront) {
					if (mLoadedBitmapAction != null && mLoadedBitmapAction.mCallback != null) {
						if (mLoadedBitmapAction.mPages != null) {
							mLoadedBitmapAction.mPages.remove(Integer.valueOf(indexFront));
							mLoadedBitmapAction.mPages.remove(Integer.valueOf(indexBack));
						}
						if (mLoadedBitmapAction.mPages.size() == 0) {
							mLoadedBitmapAction.mCallback.downloadNeededPagesCompleted();
							mLoadedBitmapAction = null;
						}
					}
				} else {
					// Downloads are stopped except at the two levels now wanted.
					ViewDBService.getInstance().stopAllNearestDownloads();
					ViewDBService.getInstance().stopAllDownloadsExceptLevel(
							Arrays.asList(new Integer[] { targetLevelFront, targetLevelBack }));
				}

				boolean isLeftPage = CurlView.PagePosition.Left == page;

				// Left-opening books download the front first; right-opening the back first.
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					if (downloadNeededFront) {
						downloadPage(indexFront, targetLevelFront, index, mesh, isLeftPage);
					}
					if (downloadNeededBack) {
						downloadPage(indexBack, targetLevelBack, index, mesh, isLeftPage);
					}
				} else {
					if (downloadNeededBack) {
						downloadPage(indexBack, targetLevelBack, index, mesh, isLeftPage);
					}
					if (downloadNeededFront) {
						downloadPage(indexFront, targetLevelFront, index, mesh, isLeftPage);
					}
				}
			}
		}

		/**
		 * Queues a page download whose completion updates this mesh at this curl index and side.
		 */
		void downloadPage(int page, int level, int index, CurlMesh mesh, boolean isLeft) {
			Log.d("ViewDBTrace", "Start download page: " + page + "; level: " + level);
			BookPageDownloadInfo info = new BookPageDownloadInfo();
			info.mPage = page;
			info.mCurlPageIndex = index;
			info.mLevel = level;
			info.mCallback = mDownloadCallback;
			// View mode 2 tells the callback to update the curl view.
			info.mViewMode = 2;
			info.mCurlPage = mesh;
			info.mLeftPage = isLeft;
			ViewDBService.getInstance().downloadPage(info);
		}

		private ViewDBServiceListener mDownloadCallback = new ViewDBServiceListener() {

			// A failure is logged and the texture is left as it is.
			@Override
			public void onError(BookPageDownloadInfo pageContainter) {
				Log.d("ViewDBTrace", "Download failed at path: " + pageContainter.mPagePath);
			}

			// Updates the finished page on screen and, when the service is free, queues its
			// neighbours at level 2.
			@Override
			public void onCompleted(final BookPageDownloadInfo pageContainter) {
				String path = pageContainter.mPagePath;
				final int viewMode = pageContainter.mViewMode;

				Log.d("ViewDBTrace", "Download complete: page = " + pageContainter.mCurlPageIndex + "; level:" +
						pageContainter.mLevel + "; path = " + path + ", viewMode = " + viewMode);

				if (viewMode == 2) {
					mCurlView.updatePage(pageContainter.mCurlPage, pageContainter.mCurlPageIndex,
							pageContainter.mLeftPage ? CurlView.PagePosition.Left :
									CurlView.PagePosition.Right);
					mCurlView.requestRender();
					// After the first page loads the visible pair is refreshed to level 2.
					if (mFirstLoad) {
						mFirstLoad = false;
						refreshPageToLevel(2);
					}
				}

				// Neighbour downloads start half a second later and only after level-1 pages.
				if (ViewDBService.getInstance().canDownloadNearestPage()) {
					Handler oneTimeDelay = new Handler(Looper.getMainLooper());
					oneTimeDelay.postDelayed(new Runnable() {

						@Override
						public void run() {
							Log.d("ViewDBTrace", "Downloaded page: " + pageContainter.mPage +
									"; start new download for nearest page");
							BookPageDownloadInfo info = new BookPageDownloadInfo();
							info.mPage = pageContainter.mPage;
							if (pageContainter.mLevel == 1) {
								info.mLevel = 2;
								ViewDBService.getInstance().downloadNearestPageFrom(info);
							}
						}
					}, 500);
				} else {
					Log.d("ViewDBTrace", "Can not start download nearest page, the download manager is running.");
				}
			}

		};

		/**
		 * Cleared after the first load or when a curl starts.
		 */
		private boolean mFirstLoad = true;

		/**
		 * Schedules an overlay rebuild after a curl finishes; a pending rebuild is removed first,
		 * so a burst of calls rebuilds once.
		 */
		@Override
		public synchronized void onPageCurlDone(final CurlPage page, final int width,
				final int height, final int index) {
			if (mUpdateUI != null) {
				mHandler.removeCallbacks(mUpdateUI);
			}
			mUpdateUI = new Runnable() {

				@Override
				public void run() {
					mUpdateUI = null;
					updateUI(width, height, index);
				}
			};
			mHandler.post(mUpdateUI);
		}

		/**
		 * Rebuilds the overlays for the index and syncs the seek bar; with checkLink 1, reloads
		 * the pair at level 2.
		 */
		private void updateUI(int width, int height, int index) {
			if (mFrameLayoutContent.getChildCount() > 0) {
				clearEmbedUI();
			}
			updateEmbedUIOntoBook(width, height, index, true);
			if (CommonUtils.checkLink(mBookPath) == 1) {
				refreshPageToLevel(2);
			}
		}

		/**
		 * Pending clip or print action, run by updatePage once its pages are ready.
		 */
		private CurlViewActionInfo mLoadedBitmapAction;
        
        /**
         * A new curl clears overlays and ends the first-load state.
         */
        @Override
        public void onPageCurlStarting(int index) {
            mFirstLoad = false;

            clearEmbedUI();
        }

        /**
         * Zoom changes pick a level.
         */
        @Override
        public void onScaleTo(float scaleFactor) {
            refreshPageWithScaleFactor(scaleFactor);
        }

        /**
         * Level from zoom: 6 from 6x, 4 from 4x, 2 from 2x, else 1; 3x gives 2. The pair is
         * refreshed only when that differs from its lower current level.
         */
        public void refreshPageWithScaleFactor(float scaleFactor) {
            synchronized (mLevels) {
                Point leftRight = mCurlView.getLeftRightPageIndex();
                int left = leftRight.x;
                int right = leftRight.y;
                int minCurrentLevel = Math.min(getLevelForPage(left), getLevelForPage(right));
                int levelFromScale = 1;
                if (scaleFactor >= 6.0f) {
                    levelFromScale = 6;
                } else if (scaleFactor >= 4.0f) {
                    levelFromScale = 4;
                } else if (scaleFactor >= 2.0f) {
                    levelFromScale = 2;
                }
                if (levelFromScale != minCurrentLevel) {
                    Log.d("Taro", "update to level: " + levelFromScale);
                    refreshPageToLevel(levelFromScale);
                    // With checkLink 1, a level of 1 is raised to 2.
                    if (CommonUtils.checkLink(mBookPath) == 1) {
                        if (levelFromScale == 1) {
                            refreshPageToLevel(2);
                        }
                    }
                }
            }
        }

        /**
         * Sets the visible pair to a level, stops downloads and redraws both sides so updatePage
         * fetches or downloads the new level.
         */
        void refreshPageToLevel(int level) {
            Point leftRight = mCurlView.getLeftRightPageIndex();
            int left = leftRight.x;
            int right = leftRight.y;
            Log.d("Hana2", "[refreshPageToLevel] left = " + left + " | right = " + right);
            // Other pages lose their requested levels.
            mLevels.clear();
            mLevels.put(left, level);
            mLevels.put(right, level);
            Log.d("Taro", "Refresh curlView to level: " + level);
            ViewDBService.getInstance().stopAllDownloads();

            // Update content for current view
            mCurlView.updatePage(mCurlView.mPageLeft, left, CurlView.PagePosition.Left);
            mCurlView.updatePage(mCurlView.mPageRight, right, CurlView.PagePosition.Right);

            // Draw with the new textures.
            mCurlView.requestRender();
        }
	}

	/**
	 * Applies curl view zoom to the overlays, clamping the horizontal pan when the zoomed page is
	 * wider than its slot.
	 */
	private class OnScaleChangeCurlView implements CurlView.OnScaleListener {

		@Override
		public void onScaleChange(float moveX, float y, float scale, boolean isEnable, float newW,
				float h) {

			// Zoom and pan are stored for clipping and sticky notes.
			mScaleFactor = scale;
			mNewWidth = newW;
			mNewHeight = h;
			mDistanceMoveX = moveX;
			mDistanceMoveY = y;

			Log.d("ViewDBTrace", "scale: " + scale + "; moveX: " + moveX + "; y: " + y + "; newW: " + newW
					+ "; h: " + h);

			float maxPageScreenW = 0;
			// Pan stays between margin * scale and 2 * slot * scale - margin * scale - 2 * slot;
			// slot 960, margin 150 and scale 2 give 300 to 1620.
			if (mPageWidthWk * scale > mPageScreenWidth) {
				if (moveX < mMarginLeft * scale) {
					moveX = mMarginLeft * scale;
				}
				maxPageScreenW = 2 * mPageScreenWidth * scale - mMarginLeft * scale - 2
						* mPageScreenWidth;

				if (moveX > maxPageScreenW) {
					moveX = maxPageScreenW;
				}
			}
			mDistanceMoveX = moveX;

			// Overlays follow the clamped pan with no extra margin.
			mFrameLayoutContent.scaleEmbededView(scale, newW, h, moveX, y, 0, 0);
		}

	}

	/**
	 * Authenticates an online book before loading it: 200 loads, 403 asks for login, other codes
	 * end the reader, and exceptions show a network message.
	 */
	private class OnCreateAsyncTask extends AsyncTask<Void, Void, Integer> {

		private Exception mError;

		public OnCreateAsyncTask() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Returns null on failure and keeps the exception for onPostExecute.
				return AuthenticatePresenter.getInstance().checkAuthenticate(mBookPath, null);
			} catch (Exception e) {
				mError = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {

			if (result != null) {
				if (result == HttpURLConnection.HTTP_OK) {
					// A watchdog checks after socketTimeout; if loading has not finished with a
					// network present, it stops the view and offers to close.
					mBtnMenu.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!isLoadDataSuccess) {
								isShowView = false;
								if (CommonUtils.isNetworkAvailable(ViewDBActivity.this)) {
									CommonUtils.showMessageDialog(mActivity, null,
											getResources().getString(R.string.msg_can_not_read_data),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													mActivity.finish();
												}
											});
								}
							}
						}
					}, socketTimeout);

					// Loads start after the watchdog is posted.
					updateBookInfo();
				} else if (result == HttpURLConnection.HTTP_FORBIDDEN) {
					// Login result 0 loads the book, 2 closes the reader.
					AuthenticatePresenter.getInstance().showLogin(
							ViewDBActivity.this,
							mBookPath,
							new AuthenticatePresenter.LoginListener() {

								@Override
								public void onResponse(int response) {
									// 2: login cancelled, 0: login succeeded
									if (response == 2) {
										mActivity.finish();
									} else if (response == 0) {
										updateBookInfo();
									}

								}

							},
							new AuthFailureError(new NetworkResponse(result, null, null, false)),
							false);
				} else {
					// Other codes mean the book cannot be accessed.
					CommonUtils.showMessageDialog(mActivity, null,
							getResources().getString(R.string.msg_can_not_access_book), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.finish();
						}
					});
				}
			} else {
				mError.printStackTrace();
				// An unknown host while the network is up means the data cannot be read; otherwise
				// there is no connection.
				if (mError instanceof UnknownHostException && CommonUtils.isNetworkAvailable(ViewDBActivity.this)) {
					CommonUtils.showMessageDialog(ViewDBActivity.this, null, getResources().getString(R.string.msg_can_not_read_data),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									mActivity.finish();
								}
							});
				} else {
					CommonUtils.showMessageDialog(ViewDBActivity.this, null, getResources()
							.getString(R.string.msg_no_internet_connection),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									mActivity.finish();
								}
							});
				}
			}
		}
	}


    /**
     * Loads one kind of book data off the UI thread into this activity's fields. The kind is
     * chosen by the type passed in.
     * <p>
     * Each task loads one kind of book data and handles it in onPostExecute on the UI thread. Only
     * the last task to finish runs the access checks and builds the reading view.
     */
    class LoadBookInfoTask extends AsyncTask<String, Void, Exception> {

        /**
         * Data kind chosen at construction; the book path shadows the activity field with the same
         * value.
         */
        private Context mContext;
        private ViewDigitalBookPresenter.DigitalBookType mBookType;
        private String mBookPath;
        public LoadBookInfoTask(Context context, ViewDigitalBookPresenter.DigitalBookType type, String path) {
            this.mContext = context;
            this.mBookType = type;
            this.mBookPath = path;
            // Registering here makes every task counted before any finishes.
            mAllTasks.add(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading bar is shown again only for loads after the first has finished.
            if (ViewDBActivity.this.mIsLoaded) {
                showLoadingBar();
            }
        }

        @Override
        protected Exception doInBackground(String... params) {
            // Each kind is loaded only when its field is still null, so data restored after
            // rotation is kept.
            switch (this.mBookType) {
                case PAGE_INFO:
                    if (mBookPageList == null) {
                        try {
                            mBookPageList = mViewDigitalBookPresenter.getBookPageInfo(mBookPath);
                            ViewDigitalBookApplication.getInstance().setDataBookPage(mBookPageList);
                        } catch (Exception e) {
                            // List kinds fall back to an empty list on failure so builders can
                            // iterate.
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
                        // Basic info is needed by everything else; its failure leaves the field
                        // null, which ends the reader later.
                        if (mBookBasicInfo == null) {
                            mBookBasicInfo = mViewDigitalBookPresenter.getBookBasicInfo(mBookPath);
                        }
                        // Check authenticate?
                        boolean isCheckAuth = mBookUrl != null && !mBookUrl.isEmpty() && ("1").equals(mBookBasicInfo.getServerLoginRequired());
                        // With a book URL and server login flag "1", the server check runs here
                        // when online, and its result drives the checks in onPostExecute.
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
            // Every task returns the same 403 auth failure, which the login dialog later receives.
            return new AuthFailureError(new NetworkResponse(403, null, null, false));
        }

        /**
         * Applies what the task loaded; the last task to finish then checks access and builds the
         * reader.
         */
        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            switch (mBookType) {
                // Basic info drives download status, analytics, the download service, notes,
                // memos, settings and the view mode.
                case BASIC_INFO:
                    if (mBookBasicInfo != null) {
                        checkDownloadStatus(true);
                        if (mBookBasicInfo.isAnalyticsEnable()) {
                            mTrackers.setTrackingId(mBookBasicInfo.getWebPropertyId());
                            mTrackers.setGaPath(DownloadPresenter.getInstance().
                                            getCatalog(mBookPath, mBookBasicInfo.getUniId()),
                                    mBookBasicInfo.getBookId());
                        } else {
                            mTrackers.setTrackingId(null);
                        }

                        // The download service needs the page count and image sizes.
                        ViewDBService.getInstance().configBookInfo(mBookPath,
                                mBookBasicInfo.getTotalPage(),
                                mBookBasicInfo.getThumbWidth(),
                                mBookBasicInfo.getThumbHeight(),
                                mBookBasicInfo.getSliceWidth(),
                                mBookBasicInfo.getSliceHeight());

                        if (!CommonUtils.isPathOnline(mBookPath)) {
                            // For device books, notes on pages past the end are deleted before
                            // they are read.
                            mMemoPresenter.deleteStickyNotesWith("page_number > " + mBookBasicInfo.getTotalPage());
                        }

                        mStickyNoteList = mStickyNoteListPresenter.selectStickyOnPage(mBookBasicInfo.getUniId());
                        mMemoList = mMemoPresenter
                                .getPath(mBookBasicInfo.getUniId());

                        mSetting = mSettingPresenter.getSetting("all");
                        // Settings without a book id are replaced by a freshly inserted record.
                        if (mSetting != null && mSetting.getBookId() == null) {
                            mSetting = mSettingPresenter.insertSetting();
                        }

                        // Portrait is Swipe with one page; landscape follows the book's move type
                        // flags and the flip setting.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            mViewModeType = ViewModeType.Swipe;
                            mViewPager.setViewMode(1);
                        } else {

                            if (mBookBasicInfo.getEnableMoveTypeReal() == 1 &&
                                    mBookBasicInfo.getEnableMoveTypeSlide() == 1) {
                                mViewModeType = mSetting.getDisplayFlip() ? ViewModeType.Curl : ViewModeType.Swipe;
                            } else if (mBookBasicInfo.getEnableMoveTypeSlide() == 1) {
                                mViewModeType = ViewModeType.Swipe;
                            } else if (mBookBasicInfo.getEnableMoveTypeReal() == 1) {
                                mViewModeType = ViewModeType.Curl;
                            }

                            if (mViewModeType == ViewModeType.Curl) {
                                // curl mode keeps the pager's current view mode
                            } else if (mViewModeType == ViewModeType.Swipe) {
                                // A one-page book in landscape shows one page across the full
                                // width.
                                if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.OnePage.ordinal()) {
                                    mViewPager.setViewMode(1);
                                    mPageScreenWidth *= 2;
                                } else if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()) {
                                    mViewPager.setViewMode(2);
                                }
                            }
                        }
                    }
                    break;
                case PAGE_INFO:
                    mTrackers.setBookPages(mBookPageList);
                    break;
            }

            // this task is still counted as running, so 1 means it is the last one
            int active = 0;
            for (LoadBookInfoTask task : mAllTasks) {
                if (task.getStatus() != Status.FINISHED)
                    ++active;
            }

            // Only the last running task continues past here.
            if (active == 1) {
                mIsLoaded = true;

                isLoadDataSuccess = true;
                hideLoadingBar();

                // Without basic info the book cannot be opened.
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

                // Access checks apply to online books whose server login flag is "1".
                if (mBookUrl != null && !mBookUrl.isEmpty()) {
                    if ("1".equals(mBookBasicInfo.getServerLoginRequired())) {
                        // Offline, a book requiring authentication closes, and a non-public book
                        // closes too.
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
                            // Online, any check result other than 200 closes the reader.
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
                                // Disabled access closes when retry is "0", otherwise asks for
                                // login, and on success re-checks the book text and download
                                // status.
                                if ("0".equals(mEnabled)) {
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
                                    // An enabled but non-public book closes.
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

                // Skipped when the watchdog stopped the view.
                if (isShowView) {

                    // Two pages are counted for analytics and the thumbnail width in landscape
                    // two-page books.
                    int page = 1;
                    if (isLandscape()
                            && mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()) {
                        page = 2;
                    } else {
                        page = 1;
                    }

                    mTrackers.setViewMode(page, mBookBasicInfo.getPageOpenDir(), mBookBasicInfo.isBookCoverEnable(), mBookBasicInfo.getTotalPage());

                    // Margins are needed before the first build.
                    setMargin();

                    initPage(mCurrentPage);

                    // The thumbnail strip matches the thumbnail aspect, twice as wide for two
                    // pages.
                    if (page == 1) {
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

                    // The first thumbnail is fetched into the cache.
                    loadOnlineThumbnail(mBookPath + File.separator + String.format(
                                    Constant.BOOK_JPG_S_PATH, mCurrentPage),
                            null);
                }

                boolean hasSearch = getSearchStatus();
                ArrayList<String> params = new ArrayList<>();
                params.add(mBookPath);
                params.add(mBookBasicInfo.getUniId());
                params.add(mBookBasicInfo.getTitle());
                params.add(String.valueOf(mCurrentPage));
                params.add(mSearchText);
                Bundle mBundle = new Bundle();
                mBundle.putStringArrayList("PARAM_BOOK_ID", params);

                // Search opens when it is allowed and the intent supplied text.
                if (hasSearch && !TextUtils.isEmpty(mSearchText)) {
                    BaseFragmentActivity.fireFragmentIntentForResult(ViewDBActivity.this, SearchFragment.class,
                            mBundle,
                            Constant.REQUEST_CODE_OPEN_SEARCH);
                }

                // The table of contents opens when the catalog has entries and the launch flag is
                // set.
                if (mCatalogPresenter.getListCatalog().size() > 0 && mBookBasicInfo.getmBookindex_launch() == 1) {
                    BaseFragmentActivity.fireFragmentIntentForResult(ViewDBActivity.this, CatalogFragment.class, mBundle, Constant.REQUEST_CODE_OPEN_CATALOG);
                }
            }
        }
    }

    /**
     * Loads the highlight boxes of one page, caches them and draws them with loadBookHighLight.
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
                // The page number arrives as a string argument.
                hightlightObject.highlights = mViewDigitalBookPresenter.getBookHighlight(this.mBookPath, Integer.parseInt(params[0]));
                hightlightObject.page = Integer.parseInt(params[0]);
                return hightlightObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Failures return null, so nothing is cached or drawn.
            return null;
        }

        @Override
        protected void onPostExecute(final HightlightObject results) {
            super.onPostExecute(results);
            if(results != null) {
                // Cached so the next build of the page draws without loading.
                mBookHighLightMap.put(results.page, results.highlights);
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

    /**
     * Result of a highlight load: the page and its boxes.
     */
    private class HightlightObject {
        public List<BookHighlight> highlights;
        public int page;
    }

    /**
     * Persists sticky note edits: drags, closing, text changes and colour cycling.
     */
    private class StickyNoteFrameLayoutListener implements StickyNoteFrameLayout.ActionListener {
        /**
         * The note view whose margins are fixed after a drag.
         */
        StickyNoteFrameLayout mLayout;

        /**
         * Clamps a dropped note inside the page or spread, converts it to page units and saves it.
         */
        @Override
        public void onDragReleased(StickyNoteModel stickyNoteModel, float x, float y, float w, float h) {
            if (stickyNoteModel != null) {
                boolean isFixMargin = false;
                // A note dropped past the left edge is moved back to the margin.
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
                    // Spreads bound the note to two page widths: width 810, note 240 and x 1500
                    // give x 1380.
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
                    // One page: bounded to one page width.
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
                // Converts the screen values to page units, possibly moving the note to the facing
                // page.
                StickyNoteModel basicSticky = convertStickyToBasic(stickyNoteModel);
                mStickyNoteListPresenter.updateSticky(basicSticky);
                // The list entry found by indexOf is replaced by the updated model.
                mStickyNoteList.set(mStickyNoteList.indexOf(basicSticky), basicSticky);
                
                // The view is laid out again only when its margins changed.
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
            // The note is deleted from the database and from the list.
            if(stickyNoteModel != null) { // delete sticky note
                mStickyNoteListPresenter.deleteSticky(stickyNoteModel);

                mStickyNoteList.remove(stickyNoteModel);
            }
        }

        @Override
        public void onFocusChanged(boolean hasFocus) {}

        @Override
        public void afterTextChanged(StickyNoteModel stickyNoteModel, String content) {
            // Text changes are saved at once.
            if (stickyNoteModel != null) {
                stickyNoteModel.setStickyContent(content);
                mStickyNoteListPresenter.updateSticky(stickyNoteModel);
                mStickyNoteList.set(mStickyNoteList.indexOf(stickyNoteModel), stickyNoteModel);
            }
        }

        /**
         * Double tap cycles red to yellow to blue to red and saves the new colour.
         */
        @Override
        public void onDoubleTap(View v, StickyNoteModel stickyNoteModel) {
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

            // Saved even if the colour matched none of the three.
            mStickyNoteListPresenter.updateSticky(stickyNoteModel);
            mStickyNoteList.set(mStickyNoteList.indexOf(stickyNoteModel), stickyNoteModel);
        }
    }

}
