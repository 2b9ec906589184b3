/*
 * Shows a search screen over a digital book's text index and returns the user's choice to the
 * calling activity. onCreateView either restores the query and AND/OR mode from the presenter or
 * calls initAndRestoreState, which reads the index from a local file or fetches it with Volley and
 * passes its lines to SearchPresenter through onResponse. The adapter reads the presenter's result
 * list, so every presenter change is followed by notifyDataSetChanged. Choosing a result or going
 * back puts keyword, mode and page list into a RESULT_OK intent and finishes the activity.
 * onGlobalLayout and the touch listeners track the soft keyboard to show or hide the AND/OR bar.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.SearchModel;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.presenter.SearchPresenter;
import com.belrilor.dbviewer.sdk.ui.adapter.SearchAdapter;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.sdk.ui.view.ISearchView;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements View.OnClickListener,
		SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, Response.Listener<String>,
		Response.ErrorListener, ISearchView, ViewTreeObserver.OnGlobalLayoutListener {
	private ImageButton mSortButton;
	private Button mBtnBack;
	private SearchView mSearchView;
	private boolean isTablet;

	private View mXButton;

	private ListView mResultContainer;

	private TextView mBtnAnd, mBtnOr;
	private InputMethodManager mInputMethodManager;
	/**
	 * Set by onGlobalLayout and by the touch listeners; the AND/OR bar is visible exactly while
	 * this is true.
	 */
	private boolean mIsShowKeyboard = false;
	/**
	 * Receives focus so the search view loses it.
	 */
	private View mRemoveSearchViewFocus;
	private View mAndOrContainer;
	private RelativeLayout mLayout;
	private ImageView mBtnExpand, mBtnCollapse;
	private int mCurrentPage;

	private View mRootView;

	private SearchAdapter mAdapter;

	private SearchPresenter mPresenter;

	/**
	 * Kept so onDestroy can cancel an index download that is still pending.
	 */
	private StringRequest mStringRequest;

	@Override
	public synchronized View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mInputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		isTablet = CommonUtils.DeviceIsTablet(mActivity);

		if (isTablet) {
			mRootView = inflater.inflate(R.layout.search_screen_tablet,
					container, false);
		} else {
			mRootView = inflater.inflate(R.layout.search_screen, container,
					false);
		}

		mPresenter = new SearchPresenter();
		mPresenter.setView(this);
		// The adapter is built over the presenter's own result list, so it shows presenter changes
		// once notified.
		mAdapter = new SearchAdapter(mActivity, mPresenter.getResultList());

		findViews();
		setListeners();

		mResultContainer.setAdapter(mAdapter);

		// With rows already present, the mode and query are restored without reloading the index;
		// setQuery with submit false does not run a new search.
		if (mAdapter.getCount() != 0) {
			if (mPresenter.isAndSearch())
				onClick(mBtnAnd);
			else
				onClick(mBtnOr);
			mSearchView.setQuery(mPresenter.getSearchText(), false);
			mActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			mRemoveSearchViewFocus.requestFocus();
		} else {
			initAndRestoreState();
			// A fresh screen defaults to AND mode.
			onClick(mBtnAnd);
		}

		updateSortButton();
		// Runs after findViews, because the exclusion checks compare against the found buttons.
		setupHideKeyboardForNonEditText(mRootView);
		return mRootView;
	}

	/**
	 * Walks the view tree and gives each view a touch listener that closes the keyboard, moves
	 * focus away and hides the AND/OR bar. Inputs and the listed buttons are skipped together with
	 * all their children. The listener returns false so the touch still reaches the view. The
	 * expand and collapse buttons are null-checked because findViewById returns null when a layout
	 * lacks them.
	 */
	private void setupHideKeyboardForNonEditText(View view) {
		if (!(view instanceof EditText) && !(view instanceof SearchView)
				&& !view.equals(mBtnAnd) && !view.equals(mBtnOr)
				&& !view.equals(mSortButton)
				&& !(mBtnExpand != null && view.equals(mBtnExpand))
				&& !(mBtnCollapse != null && view.equals(mBtnCollapse))) {
			view.setOnTouchListener((v, e) -> {
				if (mIsShowKeyboard) {
					mIsShowKeyboard = false;
					CommonUtils.hideSoftKeyboard(mActivity);
					mRemoveSearchViewFocus.requestFocus();
					mAndOrContainer.setVisibility(View.GONE);
				}
				return false;
			});
			// If a layout container, iterate over children and seed recursion.
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					View innerView = ((ViewGroup) view).getChildAt(i);
					setupHideKeyboardForNonEditText(innerView);
				}
			}
		}
	}

	/**
	 * Expects "PARAM_BOOK_ID" to hold the book path at index 0 and a numeric page at index 3, plus
	 * an optional query at index 4. With fewer than four entries get throws, and a non-numeric
	 * page makes parseInt throw. The book page list is passed to the presenter even when the list
	 * is absent.
	 */
	private void initAndRestoreState() {
		Intent data = getActivity().getIntent();
		String path = null;
		if (data != null) {
			Bundle param = data.getBundleExtra("bundle_data");
			if (param != null) {
				ArrayList<String> params = param
						.getStringArrayList("PARAM_BOOK_ID");
				List<BookPageModel> dataBookPage = ((ViewDigitalBookApplication) getContext()
						.getApplicationContext()).getDataBookPage();
				mPresenter.setBookPageList(dataBookPage);
				if (params != null) {
					path = params.get(0);
					mCurrentPage = Integer.parseInt(params.get(3));
					if (params.size() > 4) {
						String search = params.get(4);
						if (search != null) {
							// Submitting true makes the SearchView call onQueryTextSubmit with
							// this text.
							mSearchView.setQuery(search, true);
						}
					}
				}
			}
		}
		if (path != null) {
			try {
				// An IOException from here or from reading the file is only printed, which leaves
				// the presenter with no index data.
				path = CommonUtils.joinPaths(path, Constant.BOOK_SEARCH_PATH);
				// A local file is read synchronously and passed straight to onResponse. A URL is
				// fetched by Volley, which calls onResponse or onErrorResponse on this fragment
				// unless onDestroy has cancelled the request.
				if (!path.startsWith("http://") && !path.startsWith("https://")) {
					onResponse(CommonUtils.readFile(path));
				} else {
					mStringRequest = new StringRequest(
							Request.Method.GET, path, this, this);
					DownloadPresenter.getInstance().addToRequestQueue(
							mStringRequest);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void findViews() {
		mLayout = (RelativeLayout) mRootView.findViewById(R.id.page_container);
		mResultContainer = (ListView) mRootView
				.findViewById(R.id.lv_content_list);
		mSortButton = (ImageButton) mRootView
				.findViewById(R.id.iv_search_sort_button);
		mBtnBack = (Button) mRootView.findViewById(R.id.btn_search_back_button);
		mSearchView = (SearchView) mRootView.findViewById(R.id.sv_search);
		// The close button inside the appcompat SearchView; it can be null, hence the guard in
		// setListeners.
		mXButton = mSearchView.findViewById(R.id.search_close_btn);
		// Keeps the search view expanded with its text field shown.
		mSearchView.onActionViewExpanded();

		mBtnAnd = (TextView) mRootView.findViewById(R.id.btn_search_and);
		mBtnOr = (TextView) mRootView.findViewById(R.id.btn_search_or);

		mRemoveSearchViewFocus = mRootView
				.findViewById(R.id.remove_focus_in_search_view);
		mAndOrContainer = mRootView.findViewById(R.id.ll_and_or_bar);

		mBtnExpand = (ImageView) mRootView.findViewById(R.id.btn_Expand);
		mBtnCollapse = (ImageView) mRootView.findViewById(R.id.btn_Collapse);
	}

	private void setListeners() {
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		// On tablets, a tap on the root area acts like the back button.
		if (isTablet)
			mRootView.setOnClickListener(v -> onClick(mBtnBack));

		mResultContainer.setOnItemClickListener(this);
		mSortButton.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mSearchView.setOnQueryTextListener(this);
		if (mXButton != null)
			mXButton.setOnClickListener(this);

		mBtnAnd.setOnClickListener(this);
		mBtnOr.setOnClickListener(this);
		if (mBtnExpand != null)
			mBtnExpand.setOnClickListener(this);
		if (mBtnCollapse != null)
			mBtnCollapse.setOnClickListener(this);
		if (mLayout != null) {
			// A view holds only one touch listener, so a later setupHideKeyboardForNonEditText
			// pass that reaches this view replaces this consuming listener.
			mLayout.setOnTouchListener((v, event) -> {
				return true;
			});
		}
	}

	/**
	 * isIncreament true shows the ascending icon; false shows the descending one.
	 */
	private void updateSortButton() {
		if (mPresenter.isIncreament()) {
			mSortButton.setImageResource(R.drawable.icon_sort_ascending);
		} else {
			mSortButton.setImageResource(R.drawable.icon_sort_descending);
		}
	}

	@Override
	public void onClick(View v) {
		// Back is also reached through onBackPressed, a tap on the tablet root and the error
		// dialog's button, so all of them return the same result extras.
		if (v.getId() == R.id.btn_search_back_button) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("keyword", mPresenter.getSearchText());
			returnIntent.putExtra("type", mPresenter.isAndSearch());
			returnIntent.putExtra("page_list", mPresenter.getPagesList());
			mActivity.setResult(Activity.RESULT_OK, returnIntent);
			mActivity.finish();
		} else if (v.getId() == R.id.btn_search_and) {
			// AND and OR exclude each other; each branch updates the presenter mode and both
			// buttons' selected state and text color.
			mPresenter.setAndSearch(true);
			mBtnAnd.setSelected(true);
			mBtnAnd.setTextColor(ContextCompat.getColor(mActivity,
					R.color.search_button_on_text_color));
			mBtnOr.setSelected(false);
			mBtnOr.setTextColor(ContextCompat.getColor(mActivity,
					R.color.search_button_off_text_color));
		} else if (v.getId() == R.id.btn_search_or) {
			mPresenter.setAndSearch(false);
			mBtnAnd.setSelected(false);
			mBtnAnd.setTextColor(ContextCompat.getColor(mActivity,
					R.color.search_button_off_text_color));
			mBtnOr.setSelected(true);
			mBtnOr.setTextColor(ContextCompat.getColor(mActivity,
					R.color.search_button_on_text_color));
		} else if (v.getId() == R.id.search_close_btn) {
			mSearchView.setQuery("", true);
			mPresenter.search("");
			mAdapter.notifyDataSetChanged();
			// When the keyboard is not up, clearing the query focuses the field and forces the
			// keyboard open for new input.
			if (!mIsShowKeyboard) {
				mSearchView.requestFocus();

				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		} else if (v.getId() == R.id.iv_search_sort_button) {
			// Flips the presenter's sort order, then redraws the list and swaps the icon to match.
			mPresenter.changeSort();
			mAdapter.notifyDataSetChanged();
			updateSortButton();
		} else if (v.getId() == R.id.btn_Expand) {
			expandScreen();
		} else if (v.getId() == R.id.btn_Collapse) {
			collapseScreen();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SearchModel model = (SearchModel) mAdapter.getItem(position);
		// Only rows whose end text is null act on a click; clicks on other rows are ignored.
		if (model.getEndText() == null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("page", model.getPageNumber());
			returnIntent.putExtra("keyword", mPresenter.getSearchText());
			returnIntent.putExtra("type", mPresenter.isAndSearch());
			returnIntent.putExtra("page_list", mPresenter.getPagesList());
			mActivity.setResult(Activity.RESULT_OK, returnIntent);
			mActivity.finish();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String keyword) {
		// Untrimmed input is written back trimmed and resubmitted, so the search runs on the
		// second pass. Example: " cat " calls setQuery("cat", true), and the nested call searches
		// "cat". Returning true tells the SearchView the submit was handled.
		String keySearch = keyword.trim();
		if (keySearch.equals(keyword)) {
			AnalyticsTrackers.getInstance().sendGaSearchKeyword(keySearch);
			mPresenter.search(keySearch);
			mAdapter.notifyDataSetChanged();
			mRemoveSearchViewFocus.requestFocus();
			CommonUtils.hideSoftKeyboard(mActivity);
		} else {
			mSearchView.setQuery(keySearch, true);
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Emptying the field clears the results. Returning false leaves the SearchView's default
		// handling in place.
		if (TextUtils.isEmpty(newText)) {
			mPresenter.clearSearchResult();
			mAdapter.notifyDataSetChanged();
		}
		return false;
	}

	@Override
	public synchronized void onErrorResponse(VolleyError error) {
		// Any Volley failure shows a no-connection dialog whose button runs the back path and ends
		// the screen.
		CommonUtils.showMessageDialog(
				mActivity,
				null,
				getResources().getString(R.string.msg_no_internet_connection),
				(dialog, which) -> onClick(mBtnBack));
	}

	@Override
	public synchronized void onResponse(String response) {
		// Each newline-separated line is one index entry; "a\nb" gives ["a", "b"]. String.split
		// drops trailing empty strings.
		mPresenter.setData(response.split("\n"));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onGlobalLayout() {
		// Runs on every layout pass and treats isAcceptingText as "keyboard shown". The flag only
		// changes on a transition, so visibility is set once per change.
		if (mInputMethodManager.isAcceptingText()) {
			if (!mIsShowKeyboard) {
				mIsShowKeyboard = true;
				mAndOrContainer.setVisibility(View.VISIBLE);
			}
		} else {
			if (mIsShowKeyboard) {
				mIsShowKeyboard = false;
				mAndOrContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Widens the result panel, swaps the expand button for collapse and anchors the sort button
	 * left of the visible one.
	 */
	private void expandScreen() {
		animateScreen(true);
		mBtnExpand.setVisibility(View.GONE);
		mBtnCollapse.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSortButton
				.getLayoutParams();
		layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btn_Collapse);
	}

	private void collapseScreen() {
		animateScreen(false);
		mBtnCollapse.setVisibility(View.GONE);
		mBtnExpand.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSortButton
				.getLayoutParams();
		layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btn_Expand);
	}

	/**
	 * Animates mLayout's width linearly over 50 ms, since a null interpolator means linear.
	 * Example with a 1200 px root and a 600 px panel: expanding goes 600 to 1200; collapsing goes
	 * 1200 to 0.
	 */
	private void animateScreen(boolean up) {
		int from, to;
		if (up) {
			from = mLayout.getMeasuredWidth();
			to = mRootView.getWidth();
		} else {
			from = mRootView.getWidth();
			to = 0;
		}
		ValueAnimator anim = ValueAnimator.ofInt(from, to);
		anim.addUpdateListener(valueAnimator -> {
			int val = (Integer) valueAnimator.getAnimatedValue();
			ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
			layoutParams.width = val;
			mLayout.setLayoutParams(layoutParams);
		});
		anim.setInterpolator(null);
		anim.setDuration(50L);
		anim.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Requires the root view to be a LinearLayout, because the cast throws otherwise.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_PORTRAIT);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_LANSCAPE);
		}
		// While expanded, the panel is reset to the new display width so it fills the rotated
		// screen.
		if (mBtnCollapse != null) {
			if (mBtnCollapse.getVisibility() == View.VISIBLE) {
				mLayout.getLayoutParams().width = metrics.widthPixels;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling keeps Volley from calling onResponse or onErrorResponse on a destroyed
		// fragment.
		if (mStringRequest != null)
			mStringRequest.cancel();
	}

	/**
	 * Lets the hosting activity route the system back key through the same result path as the back
	 * button.
	 */
	public void onBackPressed() {
		onClick(mBtnBack);
	}
}
