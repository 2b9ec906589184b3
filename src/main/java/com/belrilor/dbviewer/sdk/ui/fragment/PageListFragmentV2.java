/*
 * Shows a book's page thumbnails as a grid split across the screens of a ViewPager, with a header,
 * a footer holding a seek bar, previous/next buttons and a screen counter. onCreate reads book
 * data from the activity intent and the application into a shared Bundle. Each size change of the
 * root view runs rearrangeLayout, which works out rows, columns, item size and screen count.
 * setPageListAdapter then writes those values into the Bundle, syncs the seek bar and rebuilds the
 * adapter when something changed, and selectPages moves to the screen holding the current page. On
 * tablets the panel width toggles, with an animation, between part of the screen and the full
 * screen; while that runs, clicks and layout passes are skipped.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.belrilor.dbviewer.sdk.ui.animation.AnimationEndListener;
import com.belrilor.dbviewer.sdk.ui.animation.ResizeWidthAnimation;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Page list V2 (displays the page list on the left of the screen).
 */

public class PageListFragmentV2 extends BaseFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnLayoutChangeListener, ViewPager.OnPageChangeListener, AnimationEndListener {

    public static final String BOOK_PAGE_LIST_PARAM_NAME = "PAGE_LIST_BOOK_PAGE_LIST";
    public static final String BOOK_BASIC_INFO_PARAM_NAME = "PAGE_LIST_BOOK_BASIC_INFO";
    public static final String CURRENT_PAGE = "CURRENT_PAGE";

    /**
     * Static, so its value is shared by every instance and outlives this fragment. It is seeded
     * from the intent's CURRENT_PAGE and read by selectPages to pick the screen to show.
     */
    private static int mCurrenPage;
    private Picasso mPicasso;

    private View mRootView;
    /**
     * True means the panel takes half the screen width in portrait or a third in landscape; false
     * means the full width. Only tablets use it.
     */
    private boolean mIsExpand = true;
    private ViewPager mPagesContainer;
    private SeekBar mSeekBar;
    private PageListAdapter mPagesAdapter;
    private BookBasicModel mBookBasicInfo;
    private List<BookPageModel> mBookPageList;
    private String mBookPath;
    /**
     * The three minimum item sizes are in pixels and set in onCreate. Width is doubled for
     * two-page books, and height includes the page-number label.
     */
    private float mItemMinMargin;
    private float mItemMinWidth;
    private float mItemMinHeight;
    /**
     * Set by setupRootWidth(true) and cleared in onAnimationEnd. While it is true, onClick and
     * onLayoutChange do nothing.
     */
    private boolean mIsAnimationRunning = false;

    private boolean mIsRightOpenDir;

    /**
     * The five values below are the last computed layout; rearrangeLayout compares new results
     * against them to decide whether the adapter must be rebuilt. mTotalPage is the number of
     * pager screens and also the adapter count.
     */
    private int mTotalPage = 0;
    private int mItemsRow = 0;
    private int mItemsCol = 0;
    private int mItemRealWidth = 0;
    private int mItemRealHeight = 0;

    private int mCurrentOrientation;
    /**
     * The last seek bar progress. It is -1 after the view is created or the orientation changes.
     */
    private int mCurrentProgress;
    /**
     * Copied into every child fragment's arguments by PageListAdapter.getItem. Layout keys are
     * added to it in setPageListAdapter.
     */
    private Bundle mDefaultData;
    /**
     * When true, the next setPageListAdapter puts the seek bar at the first screen instead of
     * restoring the previous position.
     */
    private boolean mIsReset;
    /**
     * Stays true until the first orientation change or expand toggle. While it is true,
     * onLayoutChange defers rearrangeLayout with a post.
     */
    private boolean isInit;
    private boolean mIsTablet;

    private View mHeaderContainer;
    private Button mBtnClose;
    private ImageView mBtnExpand;
    private View mFooterContainer;
    private TextView mPageNumber;
    private ImageView mBtnPrev;
    private ImageView mBtnNext;

    /**
     * The Integer is unboxed, so currentPage must not be null. It is then posted to the default
     * EventBus for any subscriber.
     */
    public void updateCurrentPage(Integer currentPage){
        mCurrenPage = currentPage;
        EventBus.getDefault().post(mCurrenPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInit = true;

        // The client gets a 5-second connect timeout and is handed to AuthenticatePresenter;
        // thumbnails load through the application's Picasso instance.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(5L, TimeUnit.SECONDS);
        AuthenticatePresenter.getInstance().setupURLConnection(client, null);
        mPicasso = ViewDigitalBookApplication.getAppContext().getPicasso();

        mPagesAdapter = new PageListAdapter(getChildFragmentManager());

        // mBookBasicInfo is read only from this bundle and is dereferenced below, so the intent
        // must carry it.
        Bundle bundle = getActivity().getIntent().getBundleExtra("bundle_data");
        if (bundle != null) {
            ArrayList<String> params = bundle.getStringArrayList("PARAM_BOOK_ID");
            if (params != null) {
                // Only the first entry of the list is used as the book path.
                mBookPath = params.get(0);
            }

            mBookBasicInfo = (BookBasicModel) bundle.getSerializable(BOOK_BASIC_INFO_PARAM_NAME);
            mBookPageList = ((ViewDigitalBookApplication) getContext().getApplicationContext()).getDataBookPage();
            // CURRENT_PAGE is unboxed into an int, so the key must be present.
            mCurrenPage = (Integer) bundle.getSerializable(CURRENT_PAGE);
        }

        Resources res = getResources();
        mItemMinHeight = res.getDimension(R.dimen.page_list_v2_item_size);
        mItemMinMargin = res.getDimension(R.dimen.page_list_v2_item_margin);
        int mPageNumberHeight = (int) res.getDimension(R.dimen.page_list_v2_item_text_height);

        // A two-page book shows a spread, so its thumbnail is twice as wide as it is tall. For
        // example, an item size of 100px gives a minimum width of 200px.
        if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()) {
            mItemMinWidth = 2 * mItemMinHeight;
        } else {
            mItemMinWidth = mItemMinHeight;
        }

        // Adds room for the page-number label under the thumbnail.
        mItemMinHeight += mPageNumberHeight;

        mIsRightOpenDir = mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal();

        mDefaultData = new Bundle();
        mDefaultData.putInt("TOTAL_PAGE", mBookBasicInfo.getTotalPage());
        mDefaultData.putBoolean("IS_TWO_PAGES", mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal());
        mDefaultData.putInt("THUMB_WIDTH", (int) mBookBasicInfo.getThumbWidth());
        mDefaultData.putInt("THUMB_HEIGHT", (int) mBookBasicInfo.getThumbHeight());
        mDefaultData.putInt("TEXT_HEIGHT", mPageNumberHeight);
        mDefaultData.putString("BOOK_PATH", mBookPath);
        mDefaultData.putBoolean("HAS_BOOK_COVER", mBookBasicInfo.isBookCoverEnable());
        mDefaultData.putBoolean("IS_RIGHT_TYPE", mIsRightOpenDir);
        // The cast needs the application's list to be an ArrayList.
        mDefaultData.putSerializable(BOOK_PAGE_LIST_PARAM_NAME, (ArrayList<BookPageModel>) mBookPageList);
        mDefaultData.putInt(CURRENT_PAGE, mCurrenPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Phones hide the expand button and keep the layout width. Tablets size the panel at once
        // and record the orientation for onConfigurationChanged.
        mIsTablet = CommonUtils.DeviceIsTablet(mActivity);
        View view = inflater.inflate(R.layout.fragment_page_list_fragment_v2, container, false);

        findViews(view);

        setListeners(view);

        // Together with mIsReset, this makes the first layout start the seek bar at the beginning.
        mCurrentProgress = -1;
        mIsReset = true;

        mPagesContainer.setAdapter(mPagesAdapter);
        // Keeps up to 10 screens on each side of the current one alive.
        mPagesContainer.setOffscreenPageLimit(10);

        if (!mIsTablet) {
            mBtnExpand.setVisibility(View.GONE);
        } else {
            setupRootWidth(false);

            mCurrentOrientation = getResources().getConfiguration().orientation;
        }


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the activity's static reference to this fragment.
        ViewDBActivity.mPageListFragmentV2 = null;
    }

    /**
     * The expanded width is half the display width in portrait and a third in landscape. For
     * example, 1200x1920 gives 600 and 1920x1200 gives 640. Without animation, the layout params
     * change directly, which fires onLayoutChange. With animation, the adapter is detached and
     * rearrangeLayout waits for onAnimationEnd, because onLayoutChange skips while the animation
     * runs.
     */
    private void setupRootWidth(boolean isAnimation) {
        if (!mIsTablet) {
            return;
        }

        DisplayMetrics display = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(display);

        int expandedWidth;
        if (display.widthPixels < display.heightPixels) {
            expandedWidth = display.widthPixels / 2;
        } else {
            expandedWidth = display.widthPixels / 3;
        }

        if (!isAnimation) {

            if (mIsExpand) {
                ViewGroup.LayoutParams params = mRootView.getLayoutParams();
                params.width = expandedWidth;
                mRootView.setLayoutParams(params);

            } else {
                ViewGroup.LayoutParams params = mRootView.getLayoutParams();
                params.width = display.widthPixels;
                mRootView.setLayoutParams(params);
            }

        } else {
            mIsAnimationRunning = true;
            mPagesContainer.setAdapter(null);
            if (mIsExpand) {
                ResizeWidthAnimation mResizeAnimation
                        = new ResizeWidthAnimation(mRootView, expandedWidth, this);
                mRootView.startAnimation(mResizeAnimation);
            } else {
                ResizeWidthAnimation mResizeAnimation
                        = new ResizeWidthAnimation(mRootView, display.widthPixels, this);
                mRootView.startAnimation(mResizeAnimation);
            }
        }

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The flag is cleared before rearranging, so later layout changes are handled again.
        mIsAnimationRunning = false;

        rearrangeLayout();
    }

    private void findViews(View view) {
        mRootView = view.findViewById(R.id.page_list_root_view);
        mHeaderContainer = mRootView.findViewById(R.id.header);
        mBtnClose = (Button) mRootView.findViewById(R.id.btn_close);
        mBtnExpand = (ImageView) mRootView.findViewById(R.id.btn_Expand);
        mFooterContainer = mRootView.findViewById(R.id.footer);
        mPageNumber = (TextView) mRootView.findViewById(R.id.tv_page_num);
        mBtnPrev = (ImageView) mRootView.findViewById(R.id.iv_prev);
        mSeekBar = (SeekBar) mRootView.findViewById(R.id.sb_controll_page);
        mBtnNext = (ImageView) mRootView.findViewById(R.id.iv_next);
        mPagesContainer = (ViewPager) mRootView.findViewById(R.id.vp_content);
    }

    private void setListeners(View view) {
        mRootView.addOnLayoutChangeListener(this);

        view.setOnClickListener(this);
        mRootView.setOnClickListener(this);

        mBtnClose.setOnClickListener(this);
        mBtnExpand.setOnClickListener(this);

        mBtnPrev.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);

        mSeekBar.setOnSeekBarChangeListener(this);
        mPagesContainer.addOnPageChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in width or height triggers a rearrangement. During the first layouts the
        // call is posted to run after the current pass, so the root and header sizes it reads are
        // settled.
        int width = right - left;
        int oldWidth = oldRight - oldLeft;
        int height = bottom - top;
        int oldHeight = oldBottom - oldTop;

        if (width != oldWidth || height != oldHeight) {
            if (!mIsAnimationRunning) {

                if(isInit) {
                    mRootView.post(new Runnable() {
                        @Override
                        public void run() {
                            rearrangeLayout();
                        }
                    });
                } else {
                    rearrangeLayout();
                }

            }
        }
    }

    /**
     * Fits as many minimum-size items as the area below the header allows. For example, height
     * 1000, width 600, minimum item 100x140 and margin 20 give rownum = 980/160 = 6 and colnum =
     * 580/120 = 4. That is 24 items per screen, doubled for two-page books.
     */
    private void rearrangeLayout() {
        int oldTotalPage = mTotalPage;

        int rootWidth = mRootView.getWidth();
        int headHeight = mHeaderContainer.getHeight();
        int rootHeight = mRootView.getHeight() - headHeight;
        int colnum, rownum, realTotalPage, realItemsPerPage;

        rownum = (int) ((rootHeight - mItemMinMargin) / (mItemMinHeight + mItemMinMargin));
        colnum = (int) ((rootWidth - mItemMinMargin) / (mItemMinWidth + mItemMinMargin));

        realItemsPerPage = rownum * colnum;
        if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()){
            realItemsPerPage *= 2;
        }

        boolean isAdapterChanged = false;

        int actualTotalPage = mBookBasicInfo.getTotalPage();
        int extraPage = 0;
        // This count includes the cover whenever one is enabled. It only decides whether the
        // footer is needed.
        if (mBookBasicInfo.isBookCoverEnable()) {
            extraPage = 1;
        }

        actualTotalPage += extraPage;

        if (realItemsPerPage >= actualTotalPage) {
            mFooterContainer.setVisibility(View.GONE);
        } else {
            // Once the footer is shown, the rows are recounted with its height removed, keeping at
            // least one row. For example, a 100px footer leaves 900, and 880/160 gives 5 rows.
            mFooterContainer.setVisibility(View.VISIBLE);
            int footerHeight = mFooterContainer.getHeight();
            rootHeight -= footerHeight;
            rownum = Math.max(1, (int) ((rootHeight - mItemMinMargin) / (mItemMinHeight + mItemMinMargin)));
        }

        // This is the spare space per column and per row; the smaller of the two is added to both
        // item dimensions. For example, (600-(400+100))/4 = 25 and (900-(700+140))/5 = 12, so
        // items grow by 12 to 112x152.
        float scaleWidth = (rootWidth - ((mItemMinWidth * colnum) + (mItemMinMargin * (colnum + 1)))) / colnum;
        float scaleHeight = (rootHeight - ((mItemMinHeight * rownum) + (mItemMinMargin * (rownum + 2)))) / rownum;

        float scaley = Math.min(scaleWidth, scaleHeight);

        // Recomputed because the footer may have removed rows. The example gives 5*4 = 20.
        realItemsPerPage = rownum * colnum;

        if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()){
            realItemsPerPage *= 2;
        }

        // Unlike actualTotalPage, the cover counts here only for two-page books.
        int realtotalpage = mBookBasicInfo.getTotalPage();

        if ((mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal())
                && mBookBasicInfo.isBookCoverEnable()) {
            realtotalpage += extraPage;
        }

        // Integer division, rounded up on the next check. For example, 30 pages at 20 per screen
        // gives 30/20 = 1, and since 1*20 is not 30 the result is 2 screens.
        realTotalPage = realtotalpage / realItemsPerPage;

        int realItemWidth = (int) (mItemMinWidth + scaley);
        int realItemHeight = (int) (mItemMinHeight + scaley);

        // This compares against realtotalpage, so the cover is counted here. For example, 24
        // pages with a cover in two-page mode at 12 per screen gives 25/12 = 2, and 2*12 is not
        // 25, so a third screen is added here.
        if (realTotalPage * realItemsPerPage != realtotalpage) {
            realTotalPage += 1;
        }
        if ((mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal())
                && (mBookBasicInfo.isBookCoverEnable())) {

            if (realtotalpage % realItemsPerPage != 0) {
                if (realTotalPage * realItemsPerPage <= mBookBasicInfo.getTotalPage()) {
                    realTotalPage += 1;
                }
            }
        }


        // Any change in screen count, grid shape or item size marks the adapter for rebuilding.
        if (realTotalPage != mTotalPage) {
            mTotalPage = realTotalPage;
            isAdapterChanged = true;
        }

        if (rownum != mItemsRow) {
            mItemsRow = rownum;
            isAdapterChanged = true;
        }
        if (colnum != mItemsCol) {
            mItemsCol = colnum;
            isAdapterChanged = true;
        }

        if (realItemWidth != mItemRealWidth) {
            mItemRealWidth = realItemWidth;
            isAdapterChanged = true;
        }
        if (realItemHeight != mItemRealHeight) {
            mItemRealHeight = realItemHeight;
            isAdapterChanged = true;
        }

        // create adapter and set to viewpager
        setPageListAdapter(oldTotalPage, isAdapterChanged, realItemsPerPage);

    }

    /**
     * Layout keys are written into mDefaultData before any rebuild, so child fragments created
     * afterwards get the new values.
     */
    private void setPageListAdapter(int oldtotalpage, boolean isAdapterChanged, int realItemsPerPage) {

        mDefaultData.putInt("ITEMS_ROW", mItemsRow);
        mDefaultData.putInt("ITEMS_COL", mItemsCol);
        mDefaultData.putInt("ITEM_WIDTH", mItemRealWidth);
        mDefaultData.putInt("ITEM_HEIGHT", mItemRealHeight);
        mDefaultData.putInt("SCREEN_WIDTH", mRootView.getWidth());
        mDefaultData.putInt(CURRENT_PAGE, mCurrenPage);

        if (mFooterContainer.getVisibility() == View.VISIBLE) {

            // With the footer visible, the child area excludes both header and footer.
            mDefaultData.putInt("SCREEN_HEIGHT",
                    (mRootView.getHeight() - (mHeaderContainer.getHeight() + mFooterContainer.getHeight())));

            // This is the old position counted from the last screen. For example, oldtotalpage 5
            // and progress 1 give 3. With a new total of 4, a right-opening book gets progress
            // 4-3-1 = 0, keeping the same distance from the end.
            int streamPage = oldtotalpage - mCurrentProgress - 1;

            // The seek bar range is updated only while the footer is visible.
            mSeekBar.setMax(mTotalPage - 1);

            if (!mIsReset) {
                if (mIsRightOpenDir) {
                    if (streamPage <= (mTotalPage - 1)) {
                        mSeekBar.setProgress(mTotalPage - streamPage - 1);
                    } else {
                        mSeekBar.setProgress(0);
                    }
                } else {
                    if (mCurrentProgress <= (mTotalPage - 1)) {
                        mSeekBar.setProgress(mCurrentProgress);
                    } else {
                        mSeekBar.setProgress(mTotalPage - 1);
                    }
                }
            } else {
                mIsReset = false;
                if (mIsRightOpenDir) {
                    mSeekBar.setProgress(mTotalPage - 1);
                } else {
                    mSeekBar.setProgress(0);
                }
            }

        } else {
            mDefaultData.putInt("SCREEN_HEIGHT", (mRootView.getHeight() - mHeaderContainer.getHeight()));
        }

        if (isAdapterChanged) {
            // Detaching and reattaching the adapter makes the pager drop its screens and recreate
            // them with the new arguments. It then jumps without animation to the seek bar
            // position.
            mPagesContainer.setAdapter(null);
            mPagesContainer.setAdapter(mPagesAdapter);

            mPagesContainer.setCurrentItem(mSeekBar.getProgress(), false);

        }
        // Runs even without a rebuild and can override the position set above.
        selectPages(realItemsPerPage);
    }

    /**
     * Finds the first 1-based screen j whose item range goes past the current page. Left-opening
     * books show item j-1; right-opening books show mTotalPage-j, since their screens are
     * reversed. With a two-page cover, the cover takes the first slot, so the page index is
     * shifted by one. For example, at 20 per screen, page 19 lands on screen 0 without a cover and
     * on screen 1 with one. If no screen matches, nothing changes.
     */
    private void selectPages(int realItemsPerPage) {
        if (mIsRightOpenDir) {
            if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()
                    && mBookBasicInfo.isBookCoverEnable()) {
                for (int j = 1; j <= mTotalPage; j++) {
                    if (mCurrenPage + 1 < j * realItemsPerPage) {
                        mPagesContainer.setCurrentItem(mTotalPage - j);
                        mSeekBar.setProgress(mSeekBar.getMax() - j + 1);
                        break;
                    }
                }
            } else {
                for (int j = 1; j <= mTotalPage; j++) {
                    if (mCurrenPage < j * realItemsPerPage) {
                        mPagesContainer.setCurrentItem(mTotalPage - j);
                        mSeekBar.setProgress(mSeekBar.getMax() - j + 1);
                        break;
                    }
                }
            }
        } else {
            if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()
                    && mBookBasicInfo.isBookCoverEnable()) {
                for (int j = 1; j <= mTotalPage; j++) {
                    if (mCurrenPage + 1 < j * realItemsPerPage) {
                        mPagesContainer.setCurrentItem(j-1);
                        mSeekBar.setProgress(j - 1);
                        break;
                    }
                }
            } else {
                for (int j = 1; j <= mTotalPage; j++) {
                    if (mCurrenPage < j * realItemsPerPage) {
                        mPagesContainer.setCurrentItem(j - 1);
                        mSeekBar.setProgress(j - 1);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Later layout changes now rearrange right away instead of being posted.
        isInit = false;
        // Only a real orientation change resets the seek bar position and resizes the panel.
        if (newConfig.orientation != mCurrentOrientation) {
            mCurrentProgress = -1;
            mIsReset = true;
            mCurrentOrientation = newConfig.orientation;
            setupRootWidth(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the panel width animates.
        if (mIsAnimationRunning) {
            return;
        }

        int id = v.getId();
        if (id == R.id.btn_close || id == R.id.root_view) {
            mActivity.finish();

        } else if (id == R.id.btn_Expand) {

            // Toggles the panel state and icon, starts the animated resize, then re-posts the
            // current page on the EventBus.
            mIsExpand = !mIsExpand;
            if (mIsExpand) {
                isInit = false;
                mBtnExpand.setImageResource(R.drawable.icon_expand);
            } else {
                isInit = false;
                mBtnExpand.setImageResource(R.drawable.icon_collapse);
            }
            setupRootWidth(true);
            updateCurrentPage(mCurrenPage);

        } else if (id == R.id.iv_prev) {
            // Moves the pager one screen from the seek bar position; onPageSelected then updates
            // the seek bar. The buttons are disabled at both ends in onProgressChanged.
            int prevProgress = mSeekBar.getProgress() - 1;
            mPagesContainer.setCurrentItem(prevProgress, true);

        } else if (id == R.id.iv_next) {

            int nextProgress = mSeekBar.getProgress() + 1;
            mPagesContainer.setCurrentItem(nextProgress, true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String pageNumber;

        // Right-opening books count from the other end. For example, with 5 screens, progress 0
        // shows "5 / 5".
        if (mIsRightOpenDir) {

            pageNumber = String.valueOf(mTotalPage - progress) + " / " + String.valueOf(mTotalPage);
        } else {
            pageNumber = String.valueOf(progress + 1) + " / " + String.valueOf(mTotalPage);
        }
        mPageNumber.setText(pageNumber);
        // Stored so setPageListAdapter can restore the position after a relayout.
        mCurrentProgress = progress;

        if (progress == 0) {
            mBtnPrev.setEnabled(false);
            mBtnPrev.setAlpha(.2f);
        } else {
            mBtnPrev.setEnabled(true);
            mBtnPrev.setAlpha(1f);
        }

        if (progress == mSeekBar.getMax()) {
            mBtnNext.setEnabled(false);
            mBtnNext.setAlpha(.2f);
        } else {
            mBtnNext.setEnabled(true);
            mBtnNext.setAlpha(1f);
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The pager follows the seek bar only when it is released; during a drag, only the label
        // and buttons change.
        mPagesContainer.setCurrentItem(seekBar.getProgress(), true);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the seek bar in step with swipes and with setCurrentItem calls.
        mSeekBar.setProgress(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Creates one PageListChildFragment per screen, and its count is mTotalPage.
     * FragmentStatePagerAdapter saves the state of screens that are dropped.
     */
    private class PageListAdapter extends FragmentStatePagerAdapter {

        public PageListAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new PageListChildFragment();
            Bundle bundle = new Bundle();
            // Right-opening books map pager position 0 to the last screen. For example, with 5
            // screens, position 0 gets POSITION 4.
            if (mIsRightOpenDir) {
                bundle.putInt("POSITION", mTotalPage - position - 1);
            } else {
                bundle.putInt("POSITION", position);
            }

            // The shared keys are added after POSITION; mDefaultData never sets POSITION, so it is
            // not overwritten.
            bundle.putAll(mDefaultData);

            fragment.setArguments(bundle);

            ((PageListChildFragment) fragment).setPicasso(mPicasso);
            return fragment;
        }

        @Override
        public int getCount() {
            return mTotalPage;
        }
    }

}
