/*
 * Shows a book's table of contents in a panel that can widen to the full root width and narrow
 * again. Tapping outside the panel or pressing the close button finishes the host activity.
 * Attaching reads the book path from the activity intent and builds the presenter and adapter from
 * it, so both exist before onCreateView wires the adapter into the list. Expand and collapse swap
 * two icon buttons and animate the container's layout width. The collapse icon's visibility is the
 * only record of the expanded state, and onConfigurationChanged reads it again.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.animation.ValueAnimator;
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
import android.widget.Toast;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.presenter.CatalogPresenter;
import com.belrilor.dbviewer.sdk.ui.adapter.CatalogAdapter;
import com.belrilor.dbviewer.sdk.ui.view.ICatalogView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.util.ArrayList;

public class CatalogFragment extends BaseFragment implements View.OnLayoutChangeListener, View.OnClickListener, ICatalogView {
	private View mRootView;
	/**
	 * Half the root width in portrait and a third in landscape, for example 600 or 400 for a 1200
	 * px root; only written here, never read.
	 */
	private int halfWidth;
	private String mBookIndexPath;
	private CatalogPresenter mCatalogPresenter;
	private CatalogAdapter mCatalogAdapter;

	private Button mBtnClose;
	private ImageView mBtnExpand, mBtnCollapse;
	private ListView mContent;
	private RelativeLayout mHeader;
	private RelativeLayout mLayout;
	/**
	 * Set in onCreateView; onLayoutChange ignores every change when it is false.
	 */
	private boolean isTablet;

	/**
	 * initAndRestoreState must run before the presenter is built because it is what fills
	 * mBookIndexPath; if nothing was found the presenter receives null after the toast.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		initAndRestoreState();
		mCatalogPresenter =  new CatalogPresenter(activity, this, mBookIndexPath);
		mCatalogAdapter = new CatalogAdapter(activity, this, mCatalogPresenter);
	}
	/**
	 * Reads the "PARAM_BOOK_ID" string list from the "bundle_data" extra of the host activity's
	 * intent; a missing intent, bundle or list leaves the path null and only shows a long toast,
	 * and attachment still goes on.
	 */
	private void initAndRestoreState(){
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("bundle_data");
			if (bundle != null) {
				ArrayList<String> params = bundle.getStringArrayList("PARAM_BOOK_ID");
				if(params != null){
					// Only the book path at index 0 is used, prefixed as is, so it must already
					// end with a separator: "books/42/" gives "books/42/data/book_index.txt". An
					// empty list throws here.
					mBookIndexPath = String.format("%sdata/book_index.txt", params.get(0));
				}
			}
		}
		if (mBookIndexPath == null) {
			Toast.makeText(getActivity(), "Book Path or Book ID is null", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The assignment inside the condition both stores the tablet check for onLayoutChange and
		// picks the layout.
		if(isTablet=CommonUtils.DeviceIsTablet(mActivity)){
			mRootView = inflater.inflate(R.layout.catalog_list_screen_tablet, container, false);
		}else{
			mRootView = inflater.inflate(R.layout.catalog_list_screen, container, false);
		}
		findViews();
		setListeners();
		return mRootView;
	}
	private void findViews() {
		mBtnClose = (Button) mRootView.findViewById(R.id.btn_close);
		mBtnExpand = (ImageView) mRootView.findViewById(R.id.btn_Expand);
		mBtnCollapse = (ImageView) mRootView.findViewById(R.id.btn_Collapse);
		mHeader = (RelativeLayout) mRootView.findViewById(R.id.header);
		mLayout = (RelativeLayout) mRootView.findViewById(R.id.page_container);
		mContent = (ListView) mRootView.findViewById(R.id.lst_content);
	}

	private void setListeners() {
		// A tap anywhere on the root outside the container finishes the activity, because the
		// container consumes its own touches below.
		mRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		mLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// prevent click event is passed to the underlying views
				return true;
			}
		});

		mBtnClose.setOnClickListener(this);
		// Layout changes of the list are what drive the halfWidth refresh in onLayoutChange.
		mContent.addOnLayoutChangeListener(this);
		mContent.setAdapter(mCatalogAdapter);
		mBtnExpand.setOnClickListener(this);
		mBtnCollapse.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_close) {
			getActivity().finish();
		} else if (v.getId() == R.id.btn_Expand) {
			expandScreen();

		} else if (v.getId() == R.id.btn_Collapse) {
			collapseScreen();
		}
	}


	/**
	 * halfWidth is computed here only while it is still 0, so a later rotation does not change it
	 * through this path.
	 */
	private void expandScreen() {
		int width = mRootView.getWidth();

		if (halfWidth == 0) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {// portrait
				halfWidth = (mRootView.getWidth() / 2);
			} else {
				halfWidth = (mRootView.getWidth() / 3);
			}
		}
		animateScreen(true);
		// Showing the collapse icon marks the panel as expanded for onConfigurationChanged.
		mBtnExpand.setVisibility(View.GONE);
		mBtnCollapse.setVisibility(View.VISIBLE);
	}

	private void collapseScreen() {
		animateScreen(false);
		mBtnCollapse.setVisibility(View.GONE);
		mBtnExpand.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Acts only on tablets and only when the container has a fixed width; while collapsed
		// (expand icon visible) it recomputes halfWidth from the current root width.
		if (mLayout.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT||!isTablet) return;
		if (mBtnExpand.getVisibility() == View.VISIBLE) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {// portrait
				halfWidth = (mRootView.getWidth() / 2);
			} else {
				halfWidth = (mRootView.getWidth() / 3);
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The root must be a LinearLayout or this cast throws; each orientation gets its own
		// weight sum from Constant.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			((LinearLayout)mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_PORTRAIT);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((LinearLayout)mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_LANSCAPE);
		}
		if (mBtnCollapse.getVisibility() != View.VISIBLE) {
			return;// collapsed
		} else {
			// When expanded the width is written into the existing layout params to match the full
			// screen width from the display metrics; collapsed panels keep their width.
			mLayout.getLayoutParams().width = metrics.widthPixels;
		}
	}


	/**
	 * ICatalogView callback that redraws the list rows from the adapter's current data.
	 */
	@Override
	public void notifyDataSetChangedCatalogAdapter() {
		this.mCatalogAdapter.notifyDataSetChanged();
	}

	/**
	 * Expanding runs from the container's measured width to the root width, for example 400 to
	 * 1200. Collapsing runs from the root width to 0. Each frame writes the value into the
	 * container's layout params and sets them again so the new width is laid out.
	 */
	private void animateScreen(boolean isExpand) {
		int before, after;
		if (isExpand) {
			before = mLayout.getMeasuredWidth();
			after = mRootView.getWidth();
		}else{
			before = mRootView.getWidth();
			after = 0;
		}
		ValueAnimator anim = ValueAnimator.ofInt(before, after);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Integer value = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams params = mLayout.getLayoutParams();
				params.width = value;
				mLayout.setLayoutParams(params);
			}
		});
		// ValueAnimator treats a null interpolator as linear, so the width changes at a constant
		// rate over the 50 ms.
		anim.setInterpolator(null);
		anim.setDuration(50L);
		anim.start();

	}



}
