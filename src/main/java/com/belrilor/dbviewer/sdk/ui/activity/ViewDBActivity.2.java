package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.PagerAdapter;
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
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBReceiver;
import com.belrilor.dbviewer.sdk.task.PrintTask;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.DrawDemo;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.DiskDataLruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Activity for rendering Book
 */
public class ViewDBActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
															SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener, 
															TapListener, TouchImageViewListener {

	public enum ViewModeType {
		Swipe,
		Curl;
	}

	private ViewModeType mViewModeType;
	private ImageView mIvSticky;
	private ImageView mIvBookmark;
	private ImageView mIvDownload;
	private ImageView mIvDownloadStatus;
	private ImageView mIvMemo;
	private ImageView mIvClipping;
	private ImageView mIvSearch;
	private ImageView mIvPrint;
	private ImageView mIvThumbnails1;
	private ImageView mIvThumbnails2;
	private Button mBtnMenu;
	private ImageButton mBtnBack;
	private Picasso mPicasso;
	private DrawDemo mDrawDemo;
	private BookBasicModel mBookBasicInfo;
	private List<BookEmbedModel> mBookEmbedNormalList;
	private BookDesignModel mBookDesignInfo;
	private List<BookLinkOtherModel> mBookLinkOtherList;
	private List<BookMovieModel> mBookMovieList;
	private List<BookNewsModel> mBookNewsList;
	private List<BookPageModel> mBookPageList;
	private List<BookSettingModel> mBookSetting;
	private BookHighlightSetting mBookHighlightSetting;
	private Map<Integer, List<BookHighlight>> mBookHighLightMap = new HashMap<>();
	private List<BookHideModel> mBookHide;
	private LinearLayout mLlThumbnailsArea;
	private RelativeLayout mRlCurrentPage;
	private ViewGroup mColorGroup;
	private View mMemoHeader;
	private TextView mTvBookTitle;
	private CurlView mCurlView;
	private ExtendedViewPager mViewPager;
	private FrameLayout mFlAll;
	private FrameLayoutContent mFrameLayoutContent;
	private SeekBar skbBold;
	private SeekBar skbBlur;
	private TextView mTvRightPage;
	private TextView mTvLeftPage;
	private TextView mTvStartPage;
	private TextView mTvEndPage;
	private TextView mTvCurrentPage;
	private OnlySeekableSeekBar mSbControlPage;
	private View mHeader;
	private View mFooter;
	private View mMemo;
	private Activity mActivity;
	private AnalyticsTrackers mTrackers;
	private ConfigurationObjectWrapper savedObject;
	/**
	 * Shared by every instance of this activity in the process.
	 */
	private static ContentListPresenter mContentListPresenter;
	private ViewDBReceiver mViewDBReceiver;
	private ViewDigitalBookPresenter mViewDigitalBookPresenter;
	private StickyNoteListPresenter mStickyNoteListPresenter;
	private SettingPresenter mSettingPresenter;
	private ClippingListPresenter mClippingListPresenter;
	private MemoPresenter mMemoPresenter;
	private MemoListener mMemoListener;
	private FavoritePresenter mFavoritePresenter;
	private CatalogPresenter mCatalogPresenter;
	DiskDataLruCache mDiskCache;
	private String mBookPath;
	private String mSearchText;
	private String mSearchKeyword;
	private String mBookUrl;
	private int mBookStatus;
	private int mCurrentPage;
	private int mThumbnailSize;
	private int mStickyNoteRed;
	private int mStickyNoteYellow;
	private int mStickyNoteBlue;
	private int  mMemoType;
	private int mMemoPaintColor;
	private int mFullWidth;
	private int mFullHeight;
	private int mMemoBlur;
	private int mMemoBold;
	private int mMenuShow = 0;
	private boolean mShowMenuView;
	private boolean mIsDisplayingClipping;
	private boolean mIsShowTableIndex = false;
	private PrintTask mPrintTask;
	private boolean mMemoStatus;
	private boolean mIsDestroy = false;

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
		// Consumes every touch on the header so taps and drags on it never reach the page views
		// underneath.
		mHeader.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Same for the footer: touches on it are consumed here and never turn or zoom the page
		// beneath.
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
		// Passing null still marks the view clickable, so taps on the memo header are swallowed
		// without any action.
		mMemoHeader.setOnClickListener(null);
		mMemo.setVisibility(View.GONE);
		skbBold = (SeekBar) findViewById(R.id.skb_bold);
		skbBold.setOnSeekBarChangeListener(mMemoListener);
		skbBlur = (SeekBar) findViewById(R.id.skb_blur);
		skbBlur.setOnSeekBarChangeListener(mMemoListener);

		//Init value
		mThumbnailSize = getResources().getDimensionPixelSize(R.dimen.layout_footer_icon_thumbnail);
		mStickyNoteRed = CommonUtils.getColor(mActivity, R.color.viewdb_sticky_note_red);
		mStickyNoteBlue = CommonUtils.getColor(mActivity, R.color.viewdb_sticky_note_blue);
		mStickyNoteYellow = CommonUtils.getColor(mActivity, R.color.viewdb_sticky_note_yellow);

		//Init curlview (TURN PAGE TYPE)
		mCurlView = (CurlView) findViewById(R.id.curl1);
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setTapListener(this);
		mCurlView.setOnScaleListener(new OnScaleChangeCurlView());
		// Taken once at creation from the default display; these values do not follow later size
		// changes.
		Display defaultDisplay = mActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		defaultDisplay.getMetrics(metrics);
		mFullWidth = metrics.widthPixels;
		mFullHeight = metrics.heightPixels;
		//Init viewpager (SWIPE TYPE)
		mViewPager = (ExtendedViewPager) findViewById(R.id.vp_page);
		// Keeps three pages on each side alive, so neighbouring pages can be refreshed without
		// being rebuilt.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.mExtendedPageChangeListener = mExtendedPageChangeListener;
		mViewPager.setSizeChangedListener(new SizeChangedListener());
		mFrameLayoutContent.setExtendedViewPager(mViewPager);
		// Non-null only when this instance replaces one torn down by a configuration change; a
		// fresh launch reads the intent instead.
		savedObject = (ConfigurationObjectWrapper) getLastCustomNonConfigurationInstance();

		if (savedObject == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mBookPath = intent.getStringExtra("book");//Path file zip
				// A missing "page" extra starts the book at page 0.
				updateCurrentPage(intent.getIntExtra("page", 0));//Current page
				mSearchText = intent.getStringExtra("search_text");
				mBookUrl = intent.getStringExtra("book_url");
			}
			mViewDBReceiver = new ViewDBReceiver(getApplicationContext(), new ViewDBReceiver.PageRefreshListener() {
				@Override
				public void onRefresh(int currentPage, int totalPage) {
					// In curl mode two pages can be on screen, so a refresh of the current page or
					// the one after it reloads the view.
					if (mViewModeType == ViewModeType.Curl) {
						if (currentPage == mCurrentPage || currentPage == mCurrentPage + 1) {
							mCurlView.reloadPage();
						}
					} else {
						// In swipe mode the current page and its direct neighbours are refreshed;
						// pages further away are left alone.
						if (currentPage == mCurrentPage 
								|| currentPage == mCurrentPage + 1
								|| currentPage == mCurrentPage - 1
								|| (mViewPager.getViewMode() == 2 && currentPage == mCurrentPage + 1)) {
							PagerAdapter adapter = mViewPager.getAdapter();
							if (adapter != null) {
								// A failure while rebuilding the adapter is only printed, so one
								// bad refresh does not end the receiver callback.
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

			if (mPicasso == null) {
				// Image requests get a 5 second connect timeout, and authentication is set on the
				// client before Picasso is built on top of it.
				OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).build();
				AuthenticatePresenter.getInstance().setupURLConnection(okHttpClient, null);
				mPicasso = new Picasso.Builder(mActivity).downloader(new OkHttp3Downloader(okHttpClient)).build();
				ViewDigitalBookApplication.getAppContext().setPicasso(mPicasso);
			}
		} else {
			// The search text from the launching intent is not applied again after a configuration
			// change; only the saved keyword is kept.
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
			if (savedObject.isShowMenuSticky()) {
				// Posted so it runs after the view is attached and laid out; the sticky menu is
				// then reopened the same way a tap would open it.
				mIvSticky.post(new Runnable() {

					@Override
					public void run() {
						onWindowFocusChanged(false);
						onClick(mIvSticky);
					}
				});
			}
	        // While a clipping is displayed, the menu is hidden so it does not cover it.
	        if (mIsDisplayingClipping) {
				hideMenu();
	        }
	        mMenuShow = savedObject.getMenuItemShow();
			// Memo brush settings are restored only when the saved menu state is 1; otherwise the
			// fields keep their defaults.
			if (mMenuShow == 1) {
				mMemoBlur = savedObject.getMemoBlur();
				mMemoBold = savedObject.getMemoBold();
				mMemoType = savedObject.getMemoType();
				mMemoPaintColor = savedObject.getMemoColor();
				mMemoStatus = savedObject.getMemoStatus();
			}
			mIsShowTableIndex = savedObject.getIsShowTableIndex();
		}
		showLoadingBar();
		mDiskCache = new DiskDataLruCache(mActivity, "testcachetemp");
		if (DownloadPresenter.getInstance() == null) {
			new DownloadPresenter(mActivity);
		}
		//Init preload data
		if (CommonUtils.checkLink(mBookPath) == 1) {
			new OnCreateAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (CommonUtils.checkLink(mBookPath) == 2) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					updateBookInfo();		
				}
			});
		} else if (CommonUtils.checkLink(mBookPath) == -1) {
			CommonUtils.showMessageDialog(ViewDBActivity.this, null,getResources().getString(R.string.msg_no_internet_connection), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.finish();
				}
			});
		}
		
		// mBookPath is used as a prefix, so it must end with a separator. For example
		// "/sdcard/book/" gives "/sdcard/book/data/book_index.txt".
		mCatalogPresenter = new CatalogPresenter(String.format("%sdata/book_index.txt", mBookPath));
		// The field is static, so it outlives this activity and is only built when no instance
		// exists yet.
		if (null == mContentListPresenter){
			mContentListPresenter = new ContentListPresenter(mBookPath, CommonUtils.isPathOnline(mBookPath));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences("shared_data", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("book", mBookPath);
		// The seek bar is 0-based and the stored page is 1-based. For example, progress 4 is saved
		// as page 5.
		editor.putInt("page", (mSbControlPage.getProgress()+1));
		editor.putInt("book_status", mBookStatus);
		editor.putString("book_url", mBookUrl);
		editor.apply();
		// The curl view is only paused and resumed while curl mode is active. In swipe mode it is
		// left untouched.
		if (mViewModeType == ViewModeType.Curl) {
			mCurlView.onPause();
		}
		hideLoadingBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the activity as gone so pending work can check it. onResume clears it again.
		mIsDestroy = true;
		// A running print job is cancelled so it does not keep working for a destroyed activity.
		if (mPrintTask != null) {
			mPrintTask.cancelTask();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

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
			if(w > h){
				mPageScreenWidth = w/2;
			} else {
				mPageScreenWidth = w;
			}
			mPageScreenHeight = h;
		}
	}

	/**
	 * Switches the curl view between one and two pages depending on orientation.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver{
		@Override
		public void onSizeChanged(int w, int h) {
			// Mode 2 shows a two-page spread and mode 1 a single page. In mode 2 each page gets
			// half the width, e.g. 2048x1536 gives 1024 per page.
			if(w > h){
				mCurlView.setViewMode(2);
				mPageScreenWidth = w/2;
			} else {
				mCurlView.setViewMode(1);
				mPageScreenWidth = w;
			}
			mPageScreenHeight = h;
		}
	}
}
