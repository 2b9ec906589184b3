/*
 * Shows a book's content list in a panel that can be closed and, on tablets, widened or narrowed.
 * onAttach reads the book path, id and name from the host activity's intent and the page list from
 * the application object, then builds the presenter and adapter before any view exists.
 * onCreateView inflates the phone or tablet layout, binds views and wires the listeners and
 * adapter. The presenter calls back through notifyDataSetChangedContentAdapter to refresh the
 * count and the rows. Expand and collapse animate the width of the page container with a
 * ValueAnimator.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.presenter.ContentListPresenter;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.ui.adapter.ContentListAdapter;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.sdk.ui.view.IContentView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the close, download-all, expand and collapse controls, as the
 * list's layout listener, and as the IContentView the presenter calls back.
 */
public class ContentListFragment extends BaseFragment implements View.OnClickListener, View.OnLayoutChangeListener, IContentView {
    private Context mContext;
    private Button mBntClose;
    private ImageView mBtnExpand;
    private ImageView mBtnCollapse;
    private RelativeLayout mLayout;
    private RelativeLayout mHeader;
    private RelativeLayout mDownLoadAllGroup;
    private ImageView mIvContentListDownloadAll;

    private ContentListPresenter mContentListPresenter;
    private ContentListAdapter mContentListAdapter;
    private ListView mLvContentList;
    private TextView mTvContentListCount;
    private ProgressDialog mDialog;
    private String mBookPath;
    private String mBookId;
    private String mBookName;
    private boolean mIsBookOnline;
    /**
     * Page list taken from the application object in initAndRestoreState and handed to the
     * presenter in onAttach.
     */
    private List<BookPageModel> listBookPage;
    private View mRootView;
    private boolean isTablet;
    /**
     * Tablet panel width, half the root width in portrait and a third in landscape; 0 means not
     * yet computed, in which case expandScreen computes it.
     */
    private int halfWidth;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.mContext = activity;
        // Must run before the presenter is built, because the presenter constructor takes the
        // path, id, name and online flag this call fills in.
        initAndRestoreState();
        this.mContentListPresenter = new ContentListPresenter(this, mContext, mBookPath,
                mBookId, mIsBookOnline, mBookName);
        this.mContentListPresenter.setBookPageList(listBookPage);
        // A DownloadPresenter is constructed only when getInstance returns null; the new object is
        // not kept in this fragment.
        if (DownloadPresenter.getInstance() == null) {
            new DownloadPresenter(mContext);
        }
        // Built after the presenter because the adapter is given it.
        this.mContentListAdapter = new ContentListAdapter(this, mContext, mContentListPresenter, mIsBookOnline);
    }

    /**
     * Reads the "PARAM_BOOK_ID" string list from the "bundle_data" extra. The online flag starts
     * false and becomes true only when CommonUtils.isPathOnline accepts the path. If the intent,
     * bundle or list is absent, the book fields stay null and only the toast below reports it.
     */
    private void initAndRestoreState() {
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("bundle_data");
            this.mIsBookOnline = false;
            if (bundle != null) {
                ArrayList<String> bookInfo = bundle.getStringArrayList("PARAM_BOOK_ID");
                listBookPage = ((ViewDigitalBookApplication) getContext().getApplicationContext()).getDataBookPage();
                if (bookInfo != null) {
                    // The list is read by position: index 0 is the path, 1 the id and 2 the name,
                    // so it needs at least three entries.
                    this.mBookPath = bookInfo.get(0);
                    this.mBookId = bookInfo.get(1);
                    this.mBookName = bookInfo.get(2);
                    if (CommonUtils.isPathOnline(this.mBookPath)) {
                        this.mIsBookOnline = true;
                    } else {
                        this.mIsBookOnline = false;
                    }
                }
            }
        }
        if (this.mBookPath == null) {
            Toast.makeText(getActivity(), "Book Path or Book ID is null", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout chosen here decides which tablet-only behaviour (expand, collapse, halfWidth)
        // can apply; findViews must run before setListeners, which uses the bound views.
        isTablet = CommonUtils.DeviceIsTablet(mActivity);
        if (isTablet) {
            mRootView = inflater.inflate(R.layout.content_list_screen_tablet, container, false);
        } else {
            mRootView = inflater.inflate(R.layout.content_list_screen, container, false);
        }
        findViews();
        setListeners();
        return mRootView;
    }

    private void findViews() {
        this.mBntClose = (Button) mRootView.findViewById(R.id.btn_close);
        this.mBtnExpand = (ImageView) mRootView.findViewById(R.id.btn_Expand);
        this.mBtnCollapse = (ImageView) mRootView.findViewById(R.id.btn_Collapse);
        this.mHeader = (RelativeLayout) mRootView.findViewById(R.id.header);
        this.mLayout = (RelativeLayout) mRootView.findViewById(R.id.page_container);
        this.mDownLoadAllGroup = (RelativeLayout) mRootView.findViewById(R.id.download_all_group);
        this.mLvContentList = (ListView) mRootView.findViewById(R.id.lv_content_list);
        this.mTvContentListCount = (TextView) mRootView.findViewById(R.id.total_item);
        this.mIvContentListDownloadAll = (ImageView) mRootView.findViewById(R.id.iv_content_list_download_all);
    }

    private void setListeners() {
        // A tap anywhere on the root that no child consumes behaves like the close button and
        // finishes the activity.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentListFragment.this.onClick(mBntClose);
            }
        });

        // Consumes every touch on the panel so taps on its empty area do not fall through to the
        // root listener and close the screen.
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.mBntClose.setOnClickListener(this);
        this.mLvContentList.addOnLayoutChangeListener(this);
        this.mLvContentList.setAdapter(this.mContentListAdapter);
        // Initial item count; notifyDataSetChangedContentAdapter rewrites it from the same list
        // size.
        this.mTvContentListCount.setText(String.valueOf(this.mContentListPresenter.getListContent().size()));
        this.mIvContentListDownloadAll.setOnClickListener(this);
        this.mBtnExpand.setOnClickListener(this);
        this.mBtnCollapse.setOnClickListener(this);
    }

    /**
     * Recomputes the collapsed panel width on tablets while the panel is not expanded
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A panel already at MATCH_PARENT has no collapsed width to track.
        if (mLayout.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
            return;
        }
        // The expand button is visible only while collapsed, so this runs only then. Example: root
        // width 1200 in landscape gives halfWidth 400; in portrait it gives 600.
        if (isTablet && mBtnExpand.getVisibility() == View.VISIBLE) {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                halfWidth = mRootView.getWidth() / 2;
            } else {
                halfWidth = mRootView.getWidth() / 3;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_LANSCAPE);
        }
        if (mBtnCollapse.getVisibility() == View.VISIBLE) {
            mLayout.getLayoutParams().width = displayMetrics.widthPixels;
        }
    }

    private void expandScreen() {
        int h = mRootView.getHeight();
        int w = mRootView.getWidth();

        // Fills halfWidth when no layout change has computed it yet, using the same half or third
        // rule as onLayoutChange.
        if (halfWidth == 0) {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                halfWidth = mRootView.getWidth() / 2;
            } else {
                halfWidth = mRootView.getWidth() / 3;
            }
        }
        animateScreen(true);
        // Swapping the buttons also stops onLayoutChange from recomputing halfWidth while
        // expanded.
        mBtnExpand.setVisibility(View.GONE);
        mBtnCollapse.setVisibility(View.VISIBLE);
    }

    private void collapseScreen() {
        animateScreen(false);
        mBtnCollapse.setVisibility(View.GONE);
        mBtnExpand.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_content_list_download_all) {
            if (this.mContentListPresenter.getListContent().size() == 0) {
                CommonUtils.showMessageDialog(this.mContext, null,
                        getResources().getString(R.string.content_message_no_item), null);
            } else {
                this.mContentListPresenter.downloadAllContent();
            }
        } else if (v.getId() == R.id.btn_close) {
            getActivity().finish();
        } else if (v.getId() == R.id.btn_Expand) {
            expandScreen();
        } else if (v.getId() == R.id.btn_Collapse) {
            collapseScreen();
        }

    }

    @Override
    public void notifyDataSetChangedContentAdapter() {
        this.mTvContentListCount.setText(String.valueOf(this.mContentListPresenter.getListContent().size()));
        this.mContentListAdapter.notifyDataSetChanged();

    }

    /**
     * Expanding runs from the panel's measured width to the root width; collapsing runs from the
     * root width to 0. Example: root 1200 and panel 400 animate the width 400 to 1200 over 50 ms.
     */
    private void animateScreen(boolean isExpand) {
        int fromval;
        int toval;
        if (isExpand) {
            fromval = mLayout.getMeasuredWidth();
            toval = mRootView.getWidth();
        } else {
            fromval = mRootView.getWidth();
            toval = 0;
        }

        ValueAnimator mValueAnimator = ValueAnimator.ofInt(fromval, toval);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // Reassigning the layout params on each frame makes the panel lay out again at the
                // new width.
                ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
                layoutParams.width = value;
                mLayout.setLayoutParams(layoutParams);
            }
        });
        // A null interpolator makes ValueAnimator step linearly.
        mValueAnimator.setInterpolator(null);
        mValueAnimator.setDuration(50);
        mValueAnimator.start();
    }
}
