package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookHighlight;
import com.belrilor.dbviewer.sdk.model.BookNewsModel;
import com.belrilor.dbviewer.sdk.model.SettingModel;
import com.belrilor.dbviewer.sdk.presenter.ViewDigitalBookPresenter;
import com.belrilor.dbviewer.sdk.ui.fragment.CatalogFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.ClippingListFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.ContentListFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.HelpFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.PageListFragmentV2;
import com.belrilor.dbviewer.sdk.ui.fragment.SettingFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.StickyNoteListFragment;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.DrawBook;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.ViewContent;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewDBActivity extends BaseActivity
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
                   SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener,
                   TapListener, TouchImageViewListener {
    private DrawBook mDrawBook;
    private ViewPagerAdapter mViewPagerAdapter;
    private ExtendedViewPager mViewPager;
    // curl view
    private CurlView mCurlView;
    private FrameLayoutContent mFrameLayoutContent;
    // params
    private int mPageWidth;
    private int mPageHeight;
    private int mPageScreenWidth, mPageScreenHeight;
    private Activity mActivity;
    private BookBasicModel mBookBasicInfo;
    private SettingModel mSetting;
    private int mCurrentPage;
    // view header
    private View mHeader, mFooter;
    private View mMemo;
    private List<BookNewsModel> mBookNewsList;

    private Animation mHeaderAnimShow, mHeaderAnimHide, mFooterAnimShow, mFooterAnimHide;
    private boolean mShowMenuView;
    private String mBookPath;
    private String mSearchKeyword;
    private String[] mSearchQueryList;
    // highlight search
    private Map<Integer, List<BookHighlight>> mBookHighLightMap = new HashMap<>();
    private List<Integer> mSearchPagesList = new ArrayList<>();
    private boolean mIsDisplayingClipping;
    public static PageListFragmentV2 mPageListFragmentV2;

    private int mCurrentViewPagerPage = -1;


    /**
     * Draws red boxes over the words on this page that match the search. It does nothing unless
     * highlight display is on, a keyword and query list exist, the page is not past the total and
     * the page is in the search results.
     */
    private void loadBookHighLight(final int currentIndex) {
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
        // A page with no cached highlights starts a background load and draws nothing on this
        // call.
        List<BookHighlight> bookHighlights = mBookHighLightMap.get(currentIndex);
        if (null == bookHighlights) {
            new LoadBookHighLightTask(this, mBookPath)
                .execute(String.valueOf(currentIndex));
        } else {
            float ratio = calculateRatioForHighlight(mPageScreenWidth, mPageScreenHeight);
            // For each query word, fragments from i onward are joined in lower case until the join
            // contains the word or stops being a prefix of it. For example, with fragments "ca",
            // "t" and the word "cat", "ca" is a prefix, so the loop goes on, and "cat" matches
            // with j = 1.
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
                        // A run that ends because it is no longer a prefix fails this test, so
                        // only a matching run draws boxes. That run always ends on a valid j,
                        // because the inner loop broke there.
                        if (tmp.equals(queryWord) || tmp.contains(queryWord)) {
                            for (int k = i; k <= j; k++) {
                                BookHighlight highlight = bookHighlights.get(k);
                                String text = highlight.getText().toLowerCase();
                                float width = highlight.getWidth();
                                float height = highlight.getHeight();
                                float xPoint = highlight.getX();
                                float yPoint = highlight.getY();
                                int textLength = text.length();
                                // Each box's height is shared evenly by its characters. A box no
                                // wider than 0.8 of one character's share is widened to that share
                                // and moved left by half the growth, so it stays centred. For
                                // example, height 40 with 4 characters gives 10; width 6 is at
                                // most 8, so x moves by 2 and width becomes 10.
                                float singleCharacter = height/ textLength;
                                if (width <= singleCharacter * 0.8f) {
                                    // The box is also moved down by one character's share when the
                                    // width is zero or less or the text has more than one
                                    // character.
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
     * Maps a curl index to a page index and then rebuilds the embedded views. In two-page mode
     * each curl index covers two pages. Right-opening books count from the end.
     */
    private void updateEmbedUIOntoBook(int pageWidth, int pageHeight, int curlIndex, boolean updateSeekBar) {
        float ratio = calculateRatio(mPageScreenWidth, mPageScreenHeight);
        int totalPage = mBookBasicInfo.getTotalPage();
        boolean isOnePageMode = isOnePageMode();
        Log.d("Alden", "Index: " + curlIndex);
        if (!isOnePageMode &&
            mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal()) {
            if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                Log.d("Alden", "cuon sach trai");
                updateCurrentPage(curlIndex * 2);
            } else {
                Log.d("Alden", "cuon sach phai");
                if (mBookBasicInfo.isBookCoverEnable()) {
                    // Right-opening two-page books, with totalPage 10: with a cover, index 0 gives
                    // (5 - 0) * 2 = 10. Without a cover, an even total gives (5 - 0 - 1) * 2 = 8.
                    // With 9 pages and no cover, index 0 gives (4 - 0) * 2 = 8.
                    updateCurrentPage((totalPage / 2 - curlIndex) * 2);
                } else if (totalPage % 2 == 0) {
                    updateCurrentPage((totalPage / 2 - curlIndex - 1) * 2);
                } else {
                    updateCurrentPage((totalPage / 2 - curlIndex) * 2);
                }
            }
        } else {
            Log.d("Alden", "chi hien thi 1 trang, current page = index");
            if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                updateCurrentPage(curlIndex);
            } else {
                // Single page, right-opening: with 10 pages, index 0 gives page 9.
                updateCurrentPage(totalPage - curlIndex - 1);
            }
        }
        Log.d("Alden", "Current page index to update embeded: " + mCurrentPage);
        if (updateSeekBar) {
            updateSbControlPage(convertCurlIndexToProgress(curlIndex));
        }
        updateEmbedUI(pageWidth, pageHeight, ratio);
        updateFooterButtons();
    }

    private void scaleEmbededViewForViewPagerMode(float scaleFactor, float focusX, float focusY,
                                                  float offsetX, float offsetY) {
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

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scaling stays off while the pager moves. It is turned back on only when the scroll state
        // returns to idle.
        mViewPagerAdapter.disableScale(true);
    }

    @Override
    public void onPageSelected(int position) {
        if (mBookBasicInfo == null)
            return;
        int currentPage = position;
        // Two-page spreads here depend on landscape orientation, while the curl path checks
        // isOnePageMode(). For a right-opening book with 5 spreads, position 0 gives (5 - 0 - 1) *
        // 2 = 8.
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
                currentPage = mBookBasicInfo.getTotalPage() - position - 1;
            }
        }
        updateCurrentPage(currentPage);
        mExtendedPageChangeListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mBookBasicInfo == null)
            return;
        switch (state) {
        case ViewPager.SCROLL_STATE_IDLE:
            mViewPagerAdapter.disableScale(false);
            // Embedded views are rebuilt only once the pager is idle. In view mode 1 they are
            // sized to the screen page and reloaded; in other modes they use the book page size.
            clearEmbedUI();
            int pageWidth, pageHeight;
            if (mViewPager.getViewMode() == 1) {
                pageWidth = mPageScreenWidth;
                pageHeight = mPageScreenHeight;
                mViewPagerAdapter.onReloadEmbededEvent();
            } else {
                pageWidth = mPageWidth;
                pageHeight = mPageHeight;
            }
            // mCurrentViewPagerPage starts at -1 until something sets it.
            updateSbControlPage(convertCurlIndexToProgress(mCurrentViewPagerPage));
            float ratio = calculateRatio(mPageScreenWidth, mPageScreenHeight);
            updateEmbedUI(pageWidth, pageHeight, ratio);
            updateFooterButtons();
            break;
        case ViewPager.SCROLL_STATE_DRAGGING:
        case ViewPager.SCROLL_STATE_SETTLING:
            // Overlays are removed while dragging or settling, so none stay at stale positions
            // while the page moves.
            clearEmbedUI();
            break;
        default:
            break;
        }
    }

    @Override
    public void onDoubleTapTouchImageView(MotionEvent ev, int pageIndex) {
        if (mViewPagerAdapter != null && mMemo.getVisibility() == View.GONE) {
            mViewPagerAdapter.onDoubleTapTouchImageView(ev, pageIndex);
        }
    }

    @Override
    public void onTouchImageEvent(MotionEvent ev, int pageIndex) {
        // Touches reach the pager only while the memo is hidden and no clipping is shown. The curl
        // view also gets them when the memo is visible, as long as the DrawBook type is 6.
        if (mViewPagerAdapter != null && mMemo.getVisibility() == View.GONE &&
            !mIsDisplayingClipping) {
            mViewPagerAdapter.onTouchImageEvent(ev, pageIndex);
        }
        if (mCurlView != null &&
            ((mMemo.getVisibility() == View.GONE) || mDrawBook.getType() == 6) &&
            !mIsDisplayingClipping) {
            mCurlView.onTouchCurlView(ev);
        }
    }

    @Override
    public void onReloadImageEvent(int pageIndex) {
        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.onReloadImageEvent(pageIndex);
        }
    }

    /**
     * A page greater than the total resets to 0. A page equal to the total is kept, and negative
     * values are not checked. The value is also pushed to the static page list fragment when one
     * is set.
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
     * The ten loads run at once on the shared thread pool and can finish in any order. Code that
     * handles their results must not rely on any of the others having finished first.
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
     * Only the footer show animation has a listener. When it ends, it calls
     * onWindowFocusChanged(false).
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
                onWindowFocusChanged(false);
            }
        });
    }

    private Point getCenterPointOfScreen() {
        Point point = getScreenSize();
        return new Point(point.x / 2, point.y / 2);
    }

    /**
     * The size comes from the system Resources, not from this activity's own Resources.
     */
    private Point getScreenSize() {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        return new Point(screenWidth, screenHeight);
    }

    private void showMenu() {
        // The flag keeps the show animations from restarting while the menu is already visible.
        if (!mShowMenuView) {
            mFooter.setVisibility(View.VISIBLE);
            mFooter.startAnimation(mFooterAnimShow);
            mHeader.setVisibility(View.VISIBLE);
            mHeader.startAnimation(mHeaderAnimShow);
            mShowMenuView = true;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Request codes: 101 is shared by the catalog, page list, content list and clipping list;
        // 104 is the sticky note list; 102 is settings. Any result handler must tell the 101
        // screens apart some other way.
        Bundle args = CommonUtils.createParameter(mBookPath, mBookBasicInfo.getUniId(),
                                                  mBookBasicInfo.getTitle());
        Bundle bundle = CommonUtils.createParameterObject(mSetting);
        if (item.getItemId() == R.id.item_table_of_content) {
            // A book index of 0 blocks the table of contents and shows a toast instead.
            if (mBookBasicInfo.getmBookindex() == 0) {
                Toast.makeText(this, "Function is locked", Toast.LENGTH_LONG).show();
            } else {
                BaseFragmentActivity.fireFragmentIntentForResult(this, CatalogFragment.class,
                                                                 args, 101);
            }
        } else if (item.getItemId() == R.id.item_sticky_list) {
            // Each news item is stored under its position as a string key: "0", "1" and so on.
            for (int i = 0; i < mBookNewsList.size(); i++) {
                args.putSerializable(String.valueOf(i), mBookNewsList.get(i));
            }
            BaseFragmentActivity.fireFragmentIntentForResult(this, StickyNoteListFragment.class,
                                                             args, 104);
        } else if (item.getItemId() == R.id.item_page_list) {
            mPageListFragmentV2 = new PageListFragmentV2();
            args.putSerializable("PAGE_LIST_BOOK_BASIC_INFO", mBookBasicInfo);
            args.putSerializable("CURRENT_PAGE", mCurrentPage);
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
            bundle.putInt("ONE_PAGE", mBookBasicInfo.getTwoPage());
            bundle.putInt("TOTAL_PAGE", mBookBasicInfo.getTotalPage());
            BaseFragmentActivity.fireFragmentIntentForResult(this, SettingFragment.class, bundle,
                                                             102);
        }
        // Always returns false, whichever item was chosen.
        return false;
    }
}
