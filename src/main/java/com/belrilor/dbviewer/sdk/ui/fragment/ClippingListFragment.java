/*
 * Shows a book's saved clippings. Rows can be swiped away in normal mode, and an edit mode adds
 * per-row checkboxes for select-all and bulk delete. At attach the presenter and adapter are
 * created. onCreateView then gives the presenter the page list held by the application object,
 * loads the clippings for the intent's "book_id" and inflates a tablet or phone layout. Each
 * change to the list ends in notifyDataSetChanged, which refreshes the count label, the adapter
 * rows and the select/deselect label. Tapping a row returns its page number to the caller as the
 * activity result. Expand and collapse animate the container width and re-anchor the title.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.ClippingModel;
import com.belrilor.dbviewer.sdk.presenter.ClippingListPresenter;
import com.belrilor.dbviewer.sdk.ui.adapter.ClippingListAdapter;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.sdk.ui.listener.SwipeDismissListViewTouchListener;
import com.belrilor.dbviewer.sdk.ui.view.IClippingView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.util.List;

public class ClippingListFragment extends BaseFragment implements View.OnClickListener, View.OnLayoutChangeListener, IClippingView,
		AdapterView.OnItemClickListener {

	private View mRootView;
	/**
	 * Half the root width in portrait and a third in landscape, refreshed by onLayoutChange; only
	 * written, never read.
	 */
	private int halfWidth;
	private boolean isTablet, isSetTextSelect = false;

	private Button mBtnClose;
	private ImageView mBtnCollapse;
	private ImageView mBtnExpand;
	private Button mBntSelectDeselect;
	private ImageView ivClippingListDownloadAll;
	private Button mBntDelete, mBtnEdit;
	private TextView mTvClippingListCount;

	private RelativeLayout mTotalBar;
	private RelativeLayout mHeader;
	private RelativeLayout mLayout;
	private View mActionBar;
	private ListView mLvContent;
	/**
	 * Holds the clipping list and the per-row checkbox array that the click handlers read and
	 * write.
	 */
	private ClippingListPresenter mClippingListPresenter;
	private TextView mClippingTitle;
	private ClippingListAdapter mClippingListAdapter;

	/**
	 * The adapter receives the same presenter, so rows and handlers here work on one list and one
	 * checkbox array.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		mClippingListPresenter = new ClippingListPresenter(this, mActivity);
		mClippingListAdapter = new ClippingListAdapter(this, mActivity, mClippingListPresenter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored for onLayoutChange and used to choose the layout and whether the title view
		// exists.
		isTablet = CommonUtils.DeviceIsTablet(mActivity);
		// get data
		Bundle bundle = getActivity().getIntent().getBundleExtra("bundle_data");
		ViewDigitalBookApplication app = (ViewDigitalBookApplication) getContext().getApplicationContext();
		// The page list comes from the application object rather than the intent and is handed to
		// the presenter before loadData runs.
		List<BookPageModel> clippingPage = app.getDataBookPage();

		mClippingListPresenter.setBookPageList(clippingPage);

		// getString is called on the "bundle_data" extra directly, so an intent without that
		// bundle throws here.
		mClippingListPresenter.loadData(bundle.getString("book_id"));
		if (isTablet) {
			mRootView = inflater.inflate(R.layout.clipping_list_screen_tablet, container, false);
		} else {
			mRootView = inflater.inflate(R.layout.clipping_list_screen, container, false);
		}
		findViews();
		setListeners();
		mLvContent.setAdapter(mClippingListAdapter);
		// set clipping list count
		mTvClippingListCount.setText(String.valueOf(mClippingListPresenter.getListClipping().size()));
		mBtnEdit.setVisibility(View.VISIBLE);
		return mRootView;
	}

	private void findViews() {
		mLayout = (RelativeLayout) mRootView.findViewById(R.id.page_container);
		// On phones the title is not looked up and stays null.
		if (isTablet)
			mClippingTitle = (TextView) mRootView.findViewById(R.id.clipping_title);
		mHeader = (RelativeLayout) mRootView.findViewById(R.id.header);
		mBtnClose = (Button) mRootView.findViewById(R.id.btn_close);
		mBtnEdit = (Button) mRootView.findViewById(R.id.btn_edit);
		mBtnExpand = (ImageView) mRootView.findViewById(R.id.btn_Expand);
		mBtnCollapse = (ImageView) mRootView.findViewById(R.id.btn_Collapse);
		mActionBar = (RelativeLayout) mRootView.findViewById(R.id.clipping_action_bar);
		mBntSelectDeselect = (Button) mRootView.findViewById(R.id.btn_header_select_deselect);
		mBntDelete = (Button) mRootView.findViewById(R.id.btn_header_delete);
		mTotalBar = (RelativeLayout) mRootView.findViewById(R.id.clipping_total_bar);
		mTvClippingListCount = (TextView) mRootView.findViewById(R.id.tv_clipping_list_count);
		ivClippingListDownloadAll = (ImageView) mRootView.findViewById(R.id.iv_clipping_list_download_all);
		mLvContent = (ListView) mRootView.findViewById(R.id.lv_clipping_list);
	}

	private void setListeners() {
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
		// Unlike the list listener in the catalog panel, this one listens to the container itself.
		mLayout.addOnLayoutChangeListener(this);
		mBtnClose.setOnClickListener(this);
		mBtnEdit.setOnClickListener(this);
		mBtnExpand.setOnClickListener(this);
		mBtnCollapse.setOnClickListener(this);
		ivClippingListDownloadAll.setOnClickListener(this);
		mBntSelectDeselect.setOnClickListener(this);
		mBntDelete.setOnClickListener(this);
		mLvContent.setOnItemClickListener(this);
		setSwipeDelete();
	}

	@Override
	public void setSwipeDelete() {
		// click on edit then remove swipe listener
		if (mClippingListPresenter.isEdit()) {

			mLvContent.setOnTouchListener(null);
			mLvContent.setOnScrollListener(null);
		} else { // Swipe delete
			SwipeDismissListViewTouchListener touchList = new SwipeDismissListViewTouchListener(mLvContent,
					new SwipeDismissListViewTouchListener.DismissCallbacks() {

				@Override
				public boolean canDismiss(int position) {
					Log.d("ClippingList", "canDismiss " + "position = " + position);
					// Every row may be swiped away; the position is only logged.
					return true;
				}

				@Override
				public void onDismiss(ListView listView, final int[] reverseSortedPositions) {
					// Each position is resolved to a clipping through the current list just before
					// it is deleted; handling higher positions first, for example 5 then 2, leaves
					// the lower index pointing at the same item.
					for (int position : reverseSortedPositions) {
						mClippingListPresenter.deleteClipping(mClippingListPresenter.getListClipping().get(position));
					}
					// Refreshes the count, the rows and the select label after the swipe
					// deletions.
					notifyDataSetChanged();
				}
			});

			mLvContent.setOnTouchListener(touchList);

			mLvContent.setOnScrollListener(touchList.makeScrollListener());
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Acts only on tablets with a fixed container width; while collapsed it recomputes
		// halfWidth from the root width.
		if (mLayout.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT || !isTablet)
			return;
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
		// The root must be a LinearLayout or the cast throws.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_PORTRAIT);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_LANSCAPE);
		}
		if (mBtnCollapse.getVisibility() != View.VISIBLE) {
			return;// collapsed
		} else {
			// Only an expanded panel takes the full screen width from the display metrics.
			mLayout.getLayoutParams().width = metrics.widthPixels;
		}
	}

	private void expandScreen() {
		animateScreen(true);
		// After expanding, the title is anchored to the right of the close button; collapsing
		// anchors it to the edit button instead.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClippingTitle.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, mBtnClose.getId());
		mBtnExpand.setVisibility(View.GONE);
		mBtnCollapse.setVisibility(View.VISIBLE);
	}

	private void collapseScreen() {
		animateScreen(false);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClippingTitle.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, mBtnEdit.getId());
		mBtnCollapse.setVisibility(View.GONE);
		mBtnExpand.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_close) {
			getActivity().finish();

		} else if (v.getId() == R.id.btn_Expand) {
			expandScreen();

		} else if (v.getId() == R.id.btn_Collapse) {
			collapseScreen();

		} else if (v.getId() == R.id.btn_header_delete) {
			// countSelectItem picks the message: exactly 1 gets the singular confirm text, more
			// than 1 the plural, and 0 only shows an information dialog.
			if (mClippingListPresenter.countSelectItem() == 1) {
				CommonUtils.showConfirmDialog(getActivity(),
						getResources()
						.getString(R.string.clipping_title_message_delete_item_clipping),
						getResources().getString(R.string.clipping_message_delete_item_clipping),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The no-argument delete removes the selected clippings; the list is
						// refreshed only after the user confirms.
						mClippingListPresenter.deleteClipping();
						notifyDataSetChanged();
					}
				}, null);
			} else if (mClippingListPresenter.countSelectItem() > 1) {
				CommonUtils.showConfirmDialog(getActivity(),
						getResources()
						.getString(R.string.clipping_title_message_delete_item_clipping),
						getResources().getString(R.string.clipping_message_delete_items_clipping),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mClippingListPresenter.deleteClipping();
						notifyDataSetChanged();
					}
				}, null);
			} else {
				CommonUtils.showMessageDialog(mActivity, mActivity.getResources()
						.getString(R.string.clipping_button_delete), mActivity.getResources().getString(
								R.string.clipping_message_list_clipping_empty), null);
			}

		} else if (v.getId() == R.id.btn_header_select_deselect) {
			// Select All sets every checkbox in the presenter's array to true, and Deselect All
			// sets every one to false. notifyDataSetChanged then redraws the rows and sets the
			// label from isSelectAll. With an empty list only the label is reset.
			if (mClippingListPresenter.getListClipping().size() > 0) {
				// if not all items are selected then click -> Select All
				if (mClippingListPresenter.isSelectAll() == false) {
					boolean[] listCheckBox = mClippingListPresenter.getListDataCheckbox();
					for (int i = 0; i < listCheckBox.length; i++) {
						listCheckBox[i] = true;
					}
				} else {
					boolean[] listCheckBox = mClippingListPresenter.getListDataCheckbox();
					for (int i = 0; i < listCheckBox.length; i++) {
						listCheckBox[i] = false;
					}
				}
				notifyDataSetChanged();
			} else {
				mClippingListPresenter.setTextBntSelectDeselectAll(R.string.clipping_button_select_all);
			}
		} else if (v.getId() == R.id.btn_edit) {
			// Toggles edit mode. Entering it shows the action bar and hides both download
			// controls. Leaving it clears every checkbox first, so no old selection carries over
			// into the next edit session.
			mClippingListPresenter.setIsEdit(!mClippingListPresenter.isEdit());
			if (mClippingListPresenter.isEdit()) {
				mBntSelectDeselect.setText(R.string.clipping_button_select_all);
				mBtnEdit.setText(R.string.clipping_button_finish);
				mActionBar.setVisibility(View.VISIBLE);
				ivClippingListDownloadAll.setVisibility(View.GONE);
				mClippingListAdapter.setVisibilityButtonDownload(false);
			} else {
				// set default to listCheckbox
				boolean[] listCheckBox = mClippingListPresenter.getListDataCheckbox();
				for (int i = 0; i < listCheckBox.length; i++) {
					listCheckBox[i] = false;
				}
				mBtnEdit.setText(R.string.clipping_button_edit);
				mActionBar.setVisibility(View.GONE);
				ivClippingListDownloadAll.setVisibility(View.VISIBLE);
				mClippingListAdapter.setVisibilityButtonDownload(true);
			}
			// Runs in both branches so the rows redraw with or without checkboxes and download
			// buttons.
			notifyDataSetChanged();

		} else if (v.getId() == R.id.iv_clipping_list_download_all) {
			if (mClippingListPresenter.getListClipping().size() > 0) {
				// save all clipping list to gallery
				int returnCode = mClippingListPresenter.downloadAllClipping();
				// success
				if (returnCode == 1) {
					final Toast toast = Toast.makeText(getActivity(),
							getResources().getString(R.string.clipping_message_download_clipping_success), Toast.LENGTH_SHORT);
					toast.show();

					// The Handler is bound to the thread running this click, and it cancels the
					// toast after 2000 ms.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							toast.cancel();
						}
					}, 2000);
					// no permission
				} else {
					CommonUtils.showMessageDialog(mActivity, null, mActivity.getResources().getString(R.string.clipping_message_alert_no_permission_for_saving),
							null);
				}
			} else {
				CommonUtils.showMessageDialog(mActivity, mActivity.getResources().getString(R.string.clipping_title), mActivity.getResources().getString(
						R.string.clipping_message_no_item), null);
			}
		}
	}

	/**
	 * The list count label, the adapter rows and the select/deselect label are all refreshed here,
	 * so every change to the list or the checkboxes should end with this call.
	 */
	public void notifyDataSetChanged() {
		mTvClippingListCount.setText(String.valueOf(mClippingListPresenter.getListClipping().size()));
		mClippingListAdapter.notifyDataSetChanged();
		if (mClippingListPresenter.isSelectAll()) {
			// The label id goes through the presenter rather than straight to
			// setTextBntSelectDeselectAll.
			mClippingListPresenter.setTextBntSelectDeselectAll(R.string.clipping_button_deselect_all);
		} else {
			mClippingListPresenter.setTextBntSelectDeselectAll(R.string.clipping_button_select_all);
		}
	}

	@Override
	public void setTextBntSelectDeselectAll(int id) {
		mBntSelectDeselect.setText(id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ClippingModel clipping = mClippingListPresenter.getListClipping().get(position);
		final int pageNumber = clipping.getPageNumber();
		Intent result = new Intent();
		result.putExtra("page", pageNumber);
		mActivity.setResult(Activity.RESULT_OK, result);
		mActivity.finish();
	}

	/**
	 * Expanding runs from the container's measured width to the root width and collapsing runs
	 * from the root width to 0. Each frame sets the container's layout params again with the new
	 * width.
	 */
	private void animateScreen(boolean isExpand) {
		int before, after;
		if (isExpand) {
			before = mLayout.getMeasuredWidth();
			after = mRootView.getWidth();
		} else {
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
		// A null interpolator makes ValueAnimator change the width linearly over the 50 ms.
		anim.setInterpolator(null);
		anim.setDuration(50L);
		anim.start();

	}
}
