/*
 * Shows a book's pages as a grid of thumbnails split into screens that a seek bar steps through,
 * and returns the tapped page to the calling activity. onCreateView inflates a tablet or phone
 * layout, builds the presenter and an adapter over its pages, then binds views, listeners and the
 * book path in that order. Each grid layout change turns the available size into columns and rows,
 * which set the adapter's page size, the seek bar's range and the footer's visibility. Seek bar
 * progress is the single page index: prev/next buttons and horizontal flings all move it, and its
 * change listener updates the adapter and controls.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.presenter.PageListPresenter;
import com.belrilor.dbviewer.sdk.ui.adapter.PageListAdapter;
import com.belrilor.dbviewer.sdk.ui.view.IPageListView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.util.ArrayList;

@Deprecated
public class PageListFragment extends BaseFragment implements IPageListView, SeekBar.OnSeekBarChangeListener,
		View.OnLayoutChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {

	/**
	 * Minimum horizontal distance, in pixels, between a fling's down and up events before it turns
	 * the page.
	 */
	private static float PAGE_LIST_SENSITVITY;

	static {
		PAGE_LIST_SENSITVITY = 50;
	}

	private PageListPresenter mPresenter;
	private PageListAdapter mAdapter;

	private ImageView mBtnExpand;
	private ImageView mBtnCollapse;
	private Button mBtnClose;
	private TextView mPageNum;
	private SeekBar mSeekBar;
	private ImageView mBtnPrev;
	private ImageView mBtnNext;
	private LinearLayout mFooter;
	private RelativeLayout mHeader;
	private float mItemWidth;
	private float mItemHeight;
	private GridView mGridView;

	private RelativeLayout mLayout;
	private View mRootView;
	/**
	 * Panel width on a tablet when not expanded: half the root width in portrait, a third in
	 * landscape; kept so collapseScreen can return to it.
	 */
	private int halfWidth;
	private boolean isTablet;
	private GestureDetector mGestureDetector;
	/**
	 * Set by a move or by a handled ACTION_UP; decides whether the next ACTION_UP synthesizes an
	 * item click or goes to the gesture detector.
	 */
	private boolean mIsTouchHandled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tablet flag also enables the reduced-width path in onLayoutChange.
		isTablet = CommonUtils.DeviceIsTablet(mActivity);

		if (isTablet) {
			mRootView = inflater.inflate(R.layout.page_list_screen_tablet, container, false);
		} else {
			mRootView = inflater.inflate(R.layout.page_list_screen, container, false);
		}
		mPresenter = new PageListPresenter(this);
		mAdapter = new PageListAdapter(getActivity(), mPresenter.getPages());

		mGestureDetector = new GestureDetector(mActivity, new GestureListener());

		// findViews must run first, because setListeners and initAndRestoreState dereference the
		// views it assigns.
		findViews();
		setListeners();
		initAndRestoreState();
		return mRootView;
	}

	private void showFooter() {
		// A max of 0 means every thumbnail fits on one screen, so the footer with the page
		// controls is hidden.
		if (mSeekBar.getMax() == 0) {
			mFooter.post(new Runnable() {

				@Override
				public void run() {
					mFooter.setVisibility(View.GONE);
				}
			});

		} else {
			mFooter.post(new Runnable() {

				@Override
				public void run() {
					mFooter.setVisibility(View.VISIBLE);
				}
			});

		}
	}

	private void findViews() {
		mBtnExpand = (ImageView) mRootView.findViewById(R.id.btn_Expand);
		mBtnCollapse = (ImageView) mRootView.findViewById(R.id.btn_Collapse);
		mLayout = (RelativeLayout) mRootView.findViewById(R.id.page_container);
		mGridView = (GridView) mRootView.findViewById(R.id.gv_content);
		mBtnClose = (Button) mRootView.findViewById(R.id.btn_close);
		mSeekBar = (SeekBar) mRootView.findViewById(R.id.sb_controll_page);
		mPageNum = (TextView) mRootView.findViewById(R.id.tv_page_num);
		mBtnPrev = (ImageView) mRootView.findViewById(R.id.iv_prev);
		mBtnNext = (ImageView) mRootView.findViewById(R.id.iv_next);
		mFooter = (LinearLayout) mRootView.findViewById(R.id.footer);
		mHeader = (RelativeLayout) mRootView.findViewById(R.id.header);
	}

	private void setListeners() {
		// A tap on the root outside the panel closes the activity.
		mRootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		// Consuming every touch on the panel keeps taps inside it from reaching the root's close
		// handler.
		mLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mGridView.addOnLayoutChangeListener(this);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnTouchListener(this);
		mBtnClose.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
		mBtnPrev.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mBtnExpand.setOnClickListener(this);
		mBtnCollapse.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The seek bar max may already be set from an earlier layout pass, so the footer is
		// re-evaluated on each resume.
		showFooter();
	}

	private void initAndRestoreState() {
		mItemWidth = getResources().getDimension(R.dimen.page_list_item_width);
		// A cell is the thumbnail width plus the page number label below it.
		mItemHeight = mItemWidth + getResources().getDimension(R.dimen.page_list_pagenum_height);

		mGridView.setAdapter(mAdapter);

		// get book path
		Intent intent = getActivity().getIntent();
		// The path is taken from bundle "bundle_data", list "PARAM_BOOK_ID", first entry; a
		// missing bundle or list leaves the path unset, and a present list must hold at least one
		// entry.
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("bundle_data");
			if (bundle != null) {
				ArrayList<String> list = bundle.getStringArrayList("PARAM_BOOK_ID");
				if (list != null) {
					mPresenter.setBookPath(list.get(0));
				}
			}
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Example: a tablet in portrait with a 1200 px root and the expand button showing gives a
		// width of 600; in landscape with an 1800 px root it also gives 600.
		final int height = Math.abs(bottom - top);
		int width;
		if (isTablet) {
			if (mBtnExpand.getVisibility() == View.VISIBLE) {
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					halfWidth = mRootView.getWidth() / 2;
				} else {
					halfWidth = mRootView.getWidth() / 3;
				}
				width = halfWidth;
			} else {
				width = mRootView.getWidth();
			}
		} else {
			width = mRootView.getWidth();
		}
		// Before the root has been laid out its width is 0, so the grid's own new width is used
		// instead.
		if (width > 0) {
			reArrangeListView(width, height);
		} else {
			reArrangeListView(Math.abs(right - left), height);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_PORTRAIT);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_LANSCAPE);
		}

		// When expanded, the panel is stretched to the full screen width for the new orientation.
		if (mBtnCollapse.getVisibility() == View.VISIBLE) {
			mLayout.getLayoutParams().width = metrics.widthPixels;
		}

		initAndRestoreState();
		// Resets to the first page, since the page count changes with the new column and row
		// counts.
		mSeekBar.setProgress(0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_close) {
			getActivity().finish();
		} else if (v.getId() == R.id.iv_prev) {
			// SeekBar clamps progress to its range, so stepping past either end leaves the page
			// unchanged.
			mSeekBar.setProgress(mSeekBar.getProgress() - 1);
		} else if (v.getId() == R.id.iv_next) {
			mSeekBar.setProgress(mSeekBar.getProgress() + 1);
		} else if (v.getId() == R.id.btn_Expand) {
			expandScreen();
		} else if (v.getId() == R.id.btn_Collapse) {
			collapseScreen();
		}
	}

	private void expandScreen() {
		int height = mRootView.getHeight();
		int width = mRootView.getWidth();
		animateScreen(true);
		// halfWidth is computed here when no layout change on the expand path has set it yet, so a
		// later collapse has a width to return to.
		if (halfWidth == 0) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				halfWidth = mRootView.getWidth() / 2;
			} else {
				halfWidth = mRootView.getWidth() / 3;
			}
		}
		reArrangeListView(width, height);
		mBtnExpand.setVisibility(View.GONE);
		mBtnCollapse.setVisibility(View.VISIBLE);
	}

	private void collapseScreen() {
		int height = mRootView.getHeight();
		animateScreen(false);
		reArrangeListView(halfWidth, height);
		mBtnCollapse.setVisibility(View.GONE);
		mBtnExpand.setVisibility(View.VISIBLE);
	}

	private void reArrangeListView(int width, int height) {
		// Integer truncation gives whole cells only; e.g. width 600, item width 150, height 900,
		// item height 180 gives 4 columns by 5 rows, 20 thumbnails per screen.
		final int colNum = (int) (width / mItemWidth);
		final int rowNum = (int) (height / mItemHeight);
		// Posting to the grid's queue defers changing columns and counts until after the current
		// layout callback returns.
		mGridView.post(new Runnable() {

			@Override
			public void run() {
				mAdapter.setVisibleMax(rowNum * colNum);
				mGridView.setNumColumns(colNum);
				// The max is the last zero-based page index, matching the label that adds 1 to
				// both progress and max.
				mSeekBar.setMax(mAdapter.getPageNumMax());
				showFooter();
			}
		});
	}

	@Override
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is the zero-based page index; the prev button is dimmed and disabled on the
		// first page and next on the last.
		mAdapter.setCurrentPage(progress);
		if (progress == 0) {
			mBtnPrev.setAlpha(0.2f);
			mBtnPrev.setEnabled(false);
		} else {
			mBtnPrev.setAlpha(1f);
			mBtnPrev.setEnabled(true);
		}
		if (progress == mSeekBar.getMax()) {
			mBtnNext.setAlpha(0.2f);
			mBtnNext.setEnabled(false);
		} else {
			mBtnNext.setAlpha(1f);
			mBtnNext.setEnabled(true);
		}
		// Example: progress 2 with max 4 shows "3/5".
		mPageNum.setText((progress + 1) + "/" + (mSeekBar.getMax() + 1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Depends on the adapter storing a ViewHolder as each cell's tag; the page number goes
		// back under "page" with RESULT_OK.
		PageListAdapter.ViewHolder holder = (PageListAdapter.ViewHolder) view.getTag();
		Intent data = new Intent();
		data.putExtra("page", holder.pageNumber);
		mActivity.setResult(Activity.RESULT_OK, data);
		mActivity.finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A down event leaves the flag as is; a move sets it; an up with the flag clear clicks the
		// cell under the finger and sets it, while an up with it set clears it and goes to the
		// gesture detector.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!mIsTouchHandled) {
				int position = mGridView.pointToPosition((int) event.getX(), (int) event.getY());
				GridView gridView = mGridView;
				if (position != GridView.INVALID_POSITION) {
					// getChildAt indexes only on-screen children, so the adapter position is
					// offset by the first visible position.
					View child = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
					long id = gridView.getItemIdAtPosition(position);
					gridView.performItemClick(child, position, id);
				}
				mIsTouchHandled = true;
				return false;
			} else {
				mIsTouchHandled = false;
				return mGestureDetector.onTouchEvent(event);
			}

		case MotionEvent.ACTION_MOVE:
			mIsTouchHandled = true;
			break;
		default:
			break;
		}
		return mGestureDetector.onTouchEvent(event);

	}

	/**
	 * Turns horizontal flings into page steps; vertical movement is ignored.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Example: down at x 400 and up at x 320 is 80 px right to left, over the threshold of
			// 50, so the next page is shown.
			if ((e1.getX() - e2.getX() > PAGE_LIST_SENSITVITY)) {
				//right to left
				mSeekBar.setProgress(mSeekBar.getProgress() + 1);

			} else if ((e2.getX() - e1.getX()) > PAGE_LIST_SENSITVITY) {
				//left to right
				mSeekBar.setProgress(mSeekBar.getProgress() - 1);
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Animates the panel width over 50 ms: expanding runs from its measured width to the root
	 * width, collapsing from the root width to 0.
	 */
	private void animateScreen(final boolean expand) {
		int minSize = 0, maxSize = 0;
		if (expand) {
			minSize = mLayout.getMeasuredWidth();
			maxSize = mRootView.getWidth();
		} else {
			minSize = mRootView.getWidth();
			maxSize = 0;
		}
		ValueAnimator slideAnimator = ValueAnimator.ofInt(minSize, maxSize);

		slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
				// Each frame writes the width into the layout params and reapplies them so the
				// panel is measured again.
				layoutParams.width = value.intValue();
				mLayout.setLayoutParams(layoutParams);
			}

		});
		// A null interpolator makes ValueAnimator change the width linearly.
		slideAnimator.setInterpolator(null);
		slideAnimator.setDuration(50);
		slideAnimator.start();

	}
}
