/*
 * Shows the user's favorite books in a grid, where a tap opens a book or, in edit mode, selects
 * items for deletion. onCreate builds the presenter, adapter, calculator and one shared listener.
 * onCreateView reuses the cached root view and syncs the select-all and delete buttons with the
 * presenter's selection. FavoriteListener handles grid taps, header and tool buttons, the buttons
 * of the bottom choice dialog, and grid width changes that set the column count. FavoriteView
 * answers the adapter's questions: edit mode, a cached per-URL authentication status filled by
 * background tasks, and a rounded-corner mask for covers.
 */
package com.belrilor.dbviewer.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.FavoriteEntity;
import com.belrilor.dbviewer.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.presenter.FavoritePresenter;
import com.belrilor.dbviewer.ui.adapter.FavoriteAdapter;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.ui.view.IFavoriteView;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;
import com.belrilor.dbviewer.utils.FavoriteCoverCalculator;

import java.util.HashMap;
import java.util.Map;

public class FavoriteScreen extends BaseFragment {
	private View mRootView;
	private View mToolsContainer;

	private Button mEdit;
	private Button mSelectAll;
	private Button mDelete;

	private GridView mContent;

	private FavoriteView mView;
	private FavoritePresenter mPresenter;
	private FavoriteAdapter mAdapter;
	private FavoriteListener mListener;
	private FavoriteCoverCalculator mCalculator;

	/**
	 * Maps a book URL to one of the FavoriteAuthenticateStatus values. onResume clears it, so each
	 * URL is checked again after the screen returns.
	 */
	private Map<String, Integer> mAuthenticateMap = new HashMap<String, Integer>();
	/**
	 * Corner radius in pixels for the cover mask, from 3dp; at density 2.0 this is 6px.
	 */
	private float cornerRadius;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same calculator goes to the adapter and to onLayoutChange, which feeds it the grid
		// width.
		mCalculator = new FavoriteCoverCalculator(mActivity);
		mPresenter = new FavoritePresenter();
		mPresenter.setBookPresenter(mActivity.getBookPresenter());
		mView = new FavoriteView();
		// The adapter is handed the presenter's data and selection lists, so presenter changes
		// appear once notifyDataSetChanged is called.
		mAdapter = new FavoriteAdapter(mActivity, mPresenter.getData(),
				mPresenter.getSelectedList(), mView, mCalculator);
		mListener = new FavoriteListener();
		// onResume calls loadData again, so on first display the data is loaded twice.
		mPresenter.loadData();
		cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				3, mActivity.getResources().getDisplayMetrics());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated once and returned again on later view creations.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_favorite_screen,
					container, false);
		}
		// Only a warning; the rest of the screen is still set up without a connection.
		if (!CommonUtils.isNetworkAvailable(mActivity)) {
			CommonUtils
					.showMessageDialog(
							mActivity,
							getFragmentManager(),
							null,
							getResources()
									.getString(
											R.string.msg_no_internet_connection),
							null);
		}
		// The edit button lives in the header view returned here, so findViews needs both views.
		View headerView = mActivity.setHeader(R.layout.header_main_screen);
		findViews(mRootView, headerView);
		setListeners();
		mActivity.setTitle(R.string.favorite_screen_header_title);
		mContent.setAdapter(mAdapter);

		/*
		 * Update UI when back to screen
		 */
		if (mPresenter.getSelectedCount() == mPresenter.getSelectedList()
				.size()) {
			// The label offers deselect when the selected count equals the list size, e.g. 3 of 3;
			// an empty list with 0 selected also matches.
			mSelectAll
					.setText(R.string.favorite_screen_header_deselect_all);
		} else {
			mSelectAll.setText(R.string.favorite_screen_header_select_all);
		}
		// Delete stays disabled whenever nothing is selected.
		if (mPresenter.getSelectedCount() <= 0) {
			mDelete.setEnabled(false);
			mDelete.setAlpha(Constant.DISABLE_ALPHA);
		} else {
			mDelete.setEnabled(true);
			mDelete.setAlpha(Constant.ENABLE_ALPHA);
		}
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With the cache cleared, the adapter's next checkAuthenticate call for each URL starts a
		// fresh background check.
		mAuthenticateMap.clear();
		mPresenter.loadData();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// onCreate builds a new adapter when this reused fragment is shown again.
		mAdapter.shutdown();
		super.onDestroy();
	}

	private void findViews(View v, View headerView) {
		mContent = (GridView) v.findViewById(R.id.lst_book_favorite);
		mEdit = (Button) headerView.findViewById(R.id.button_edit);
		mEdit.setVisibility(View.VISIBLE);
		mEdit.setEnabled(true);
		mEdit.setAlpha(Constant.ENABLE_ALPHA);
		mSelectAll = (Button) v.findViewById(R.id.btn_selectall);
		mDelete = (Button) v.findViewById(R.id.btn_delete);
		mToolsContainer = v.findViewById(R.id.container_edit_tools);
		// The tools follow the presenter's edit mode on every view creation, so the edit button
		// label matches it.
		mToolsContainer.setVisibility(mPresenter.isEditMode() ? View.VISIBLE : View.GONE);

		if (mToolsContainer.getVisibility() == View.VISIBLE) {
			mEdit.setText(R.string.my_bookshelf_screen_header_finish);
		} else {
			mEdit.setText(R.string.my_bookshelf_screen_header_edit);
		}
	}

	private void setListeners() {
		mContent.setOnItemClickListener(mListener);
		mContent.addOnLayoutChangeListener(mListener);
		mEdit.setOnClickListener(mListener);
		mSelectAll.setOnClickListener(mListener);
		mDelete.setOnClickListener(mListener);
	}

	private class FavoriteListener implements AdapterView.OnItemClickListener,
			View.OnClickListener, View.OnLayoutChangeListener {
		/**
		 * Set by onItemClick outside edit mode and read by the bookshelf and online dialog
		 * buttons, so those buttons act on the last tapped favorite.
		 */
		private FavoriteEntity mCurrentEntity;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_delete:
				// With nothing selected only a message is shown; otherwise deletion waits for the
				// user to confirm in the dialog.
				if (mPresenter.getSelectedCount() == 0) {
					CommonUtils
							.showMessageDialog(
									mActivity,
									getFragmentManager(),
									null,
									getResources()
											.getString(
													R.string.favorite_screen_msg_delete_none_selected),
									null);
				} else {
					CommonUtils
							.showConfirmDialog(
									mActivity,
									getFragmentManager(),
									getResources()
											.getString(
													R.string.favorite_screen_msg_delete_all_selected),
									getResources().getString(
											R.string.msg_no),
									getResources().getString(
											R.string.msg_yes),
									null,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// After deletion nothing remains selected, so the
											// label returns to select all and delete is disabled.
											mPresenter
													.deleteSelectedItems();
											mAdapter.notifyDataSetChanged();
											mSelectAll
													.setText(R.string.favorite_screen_header_select_all);
											mDelete.setEnabled(false);
											mDelete.setAlpha(Constant.DISABLE_ALPHA);
										}
									},
									getResources().getString(
											R.string.msg_delete));

				}
				break;
			case R.id.btn_selectall:
				// When isSelectAll() is true every item is marked and the label switches to
				// deselect; otherwise every mark is cleared. Delete is enabled only if the count
				// is then above zero, so an empty list keeps it disabled.
				if (mPresenter.isSelectAll()) {
					mPresenter.setAll(true);
					mSelectAll
							.setText(R.string.favorite_screen_header_deselect_all);
					if (mPresenter.getSelectedCount() > 0) {
						mDelete.setEnabled(true);
						mDelete.setAlpha(Constant.ENABLE_ALPHA);
					}
				} else {
					mPresenter.setAll(false);
					mSelectAll
							.setText(R.string.favorite_screen_header_select_all);
					if (mPresenter.getSelectedCount() <= 0) {
						mDelete.setEnabled(false);
						mDelete.setAlpha(Constant.DISABLE_ALPHA);
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.button_edit:
				// Entering edit mode clears every selection through the loop, so the count check
				// after it decides the delete state. Leaving edit mode only hides the tools and
				// keeps any selection.
				mPresenter.setEditMode(!mPresenter.isEditMode());
				if (mPresenter.isEditMode()) {
					mSelectAll
							.setText(R.string.favorite_screen_header_select_all);
					mEdit.setText(R.string.favorite_screen_header_finish);
					mToolsContainer.setVisibility(View.VISIBLE);

					int size = mPresenter.getSelectedList().size();
					for (int i = 0; i < size; i++)
						mPresenter.select(i, false);

					if (mPresenter.getSelectedCount() <= 0) {
						mDelete.setEnabled(false);
						mDelete.setAlpha(Constant.DISABLE_ALPHA);
					} else {
						mDelete.setEnabled(true);
						mDelete.setAlpha(Constant.ENABLE_ALPHA);
					}

				} else {
					mEdit.setText(R.string.favorite_screen_header_edit);
					mToolsContainer.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
				break;

			// Opens the local copy at the saved page with the book's status; the dialog is
			// dismissed even when no folder path exists.
			case R.id.btn_see_mybookshelf:
				String path = mPresenter.getFolderPath(mCurrentEntity
						.getBookID());
				if (path != null)
					mActivity.startViewBook(path, mCurrentEntity.getPageNum(),
							null, mPresenter.getBookStatus(mCurrentEntity
									.getBookID()), mCurrentEntity.getUrl());
				BaseDialog.getInstance().dismiss();
				break;
			// Online viewing needs a network; without one a message is shown. The dialog is
			// dismissed in every case.
			case R.id.btn_see_online:
				String url = mPresenter
						.getBookUrl(mCurrentEntity.getBookID());
				if (url != null) {
					if (CommonUtils.isNetworkAvailable(mActivity)) {
						mActivity.startViewBook(url,
								mCurrentEntity.getPageNum(), null, mCurrentEntity.getUrl());
					} else {
						CommonUtils.showMessageDialog(mActivity,
								getFragmentManager(), null, mActivity
										.getResources().getString(
												R.string.msg_no_internet_connection),
								null);
					}
				}
				BaseDialog.getInstance().dismiss();
				break;
			case R.id.btn_cancel:
				BaseDialog.getInstance().dismiss();
				break;
			default:
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The row's holder comes from the view tag, which the adapter sets.
			FavoriteAdapter.ViewHolder holder = (FavoriteAdapter.ViewHolder) view.getTag();
			if (mView.isEditMode()) {
				// Toggles this position and shows or hides the row's check icon directly, without
				// refreshing the whole grid.
				boolean isSelected = mPresenter.getSelectedList()
						.get(position);
				mPresenter.select(position, !isSelected);
				if (!isSelected) {
					holder.mBookIcon.setVisibility(View.VISIBLE);
				} else
					holder.mBookIcon.setVisibility(View.INVISIBLE);

				if (mPresenter.isSelectAll()) {
					mSelectAll.setText(R.string.favorite_screen_header_select_all);
				} else {
					mSelectAll.setText(R.string.favorite_screen_header_deselect_all);
				}

			} else {
				mCurrentEntity = (FavoriteEntity) mAdapter.getItem(position);
				int status = mPresenter.getBookStatus(mCurrentEntity
						.getBookID());
				String url = mPresenter
						.getBookUrl(mCurrentEntity.getBookID());
				// With no URL, or with the book in any download state, the book is viewed online:
				// the save name is tried first, then the entity URL. If isViewBookOnline accepts
				// neither, nothing opens.
				if (url == null || status == BookEntity.BOOK_STATUS_DOWNLOADING || status == BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE || status == BookEntity.BOOK_STATUS_DOWNLOADED || status == BookEntity.BOOK_STATUS_DOWNLOAD_PAUSE || status == BookEntity.BOOK_STATUS_DOWNLOAD_RESUME) {
					if (CommonUtils.isNetworkAvailable(mActivity)) {
						if (CommonUtils.isViewBookOnline(mCurrentEntity
								.getSaveName())) {
							mActivity.startViewBook(
									mCurrentEntity.getSaveName(),
									mCurrentEntity.getPageNum(), null, null);
						} else if (CommonUtils.isViewBookOnline(mCurrentEntity
								.getUrl())) {
							mActivity.startViewBook(mCurrentEntity.getUrl(),
									mCurrentEntity.getPageNum(), null, null);
						}
					} else {
						CommonUtils.showMessageDialog(mActivity,
								getFragmentManager(), null, mActivity
										.getResources().getString(
												R.string.msg_no_internet_connection),
								null);
					}
				} else {
					// An empty URL opens the local folder directly. Any other URL shows a bottom
					// dialog that offers the bookshelf copy or the online copy.
					if (url.equals("")) {
						String path = mPresenter
								.getFolderPath(mCurrentEntity.getBookID());
						if (path != null)
							mActivity.startViewBook(path,
									mCurrentEntity.getPageNum(), null,
									mPresenter.getBookStatus(mCurrentEntity
											.getBookID()), mCurrentEntity.getUrl());
					} else {

						// The dialog's buttons exist only once it is shown, so their listeners are
						// attached in onShow and route back to this listener's onClick.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);

						builder.setView(R.layout.dialog_favorite);
						Dialog dialog = builder.create();
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {

							@Override
							public void onShow(DialogInterface dialog) {
								AlertDialog alert = (AlertDialog) dialog;
								View seeMyBookshelf = alert
										.findViewById(R.id.btn_see_mybookshelf);
								View seeOnline = alert
										.findViewById(R.id.btn_see_online);
								View cancel = alert
										.findViewById(R.id.btn_cancel);

								seeMyBookshelf.setOnClickListener(FavoriteListener.this);
								seeOnline.setOnClickListener(FavoriteListener.this);
								cancel.setOnClickListener(FavoriteListener.this);
							}
						});

						Window window = dialog.getWindow();
						WindowManager.LayoutParams wlp = window
								.getAttributes();

						// The dialog is placed at the bottom of the screen and does not dim the
						// content behind it.
						wlp.gravity = Gravity.BOTTOM;
						wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
						window.setAttributes(wlp);

						CommonUtils
								.showCustomDialog(
										mActivity,
										mActivity
												.getSupportFragmentManager(),
										dialog);
					}
				}

			}
			// Runs after every tap. Outside edit mode the selection is unchanged, so this only
			// restates the current delete state.
			if (mPresenter.getSelectedCount() <= 0) {
				mDelete.setEnabled(false);
				mDelete.setAlpha(Constant.DISABLE_ALPHA);
			} else {
				mDelete.setEnabled(true);
				mDelete.setAlpha(Constant.ENABLE_ALPHA);
			}
		}

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// The calculator gets the grid's new width. The column count is applied in a posted
			// runnable, after the current layout pass, and only when the calculator reports a
			// change.
			mCalculator.setScreenWidth(Math.abs(right - left));
			if (mCalculator.isChanged()) {
				mContent.post(new Runnable() {

					@Override
					public void run() {
						mContent.setNumColumns(mCalculator.getColumnCount());

					}
				});
			}
		}

	}

	private class FavoriteView implements IFavoriteView {
		@Override
		public boolean isEditMode() {
			return mPresenter.isEditMode();
		}

		@Override
		public synchronized int checkAuthenticate(String url) {
			// The first request for a URL stores CHECKING and starts a check on the thread pool,
			// so the call returns CHECKING at once. Later calls return the cached value until the
			// task finishes.
			if (!mAuthenticateMap.containsKey(url)) {
				mAuthenticateMap.put(url,
						FavoriteAuthenticateStatus.CHECKING);
				new AsyncTask<String, Void, Integer>() {
					private String mUrl;

					@Override
					protected Integer doInBackground(String... params) {
						try {
							// The URL is kept in a field so onPostExecute knows which map entry to
							// update.
							mUrl = params[0];
							return ((AuthenticatePresenter) AuthenticatePresenter
									.getInstance())
									.checkAuthenticate(params[0], null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Integer result) {
						if (result != null) {
							// Codes 200 and 404 count as NORMAL and any other code as
							// NOT_AUTHENTICATE; the adapter is then refreshed so rows query the
							// new status.
							if (result == 200 || result == 404)
								mAuthenticateMap
										.put(mUrl,
												FavoriteAuthenticateStatus.NORMAL);
							else
								mAuthenticateMap
										.put(mUrl,
												FavoriteAuthenticateStatus.NOT_AUTHENTICATE);
							mAdapter.notifyDataSetChanged();
						} else
							mAuthenticateMap.remove(mUrl);
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
			return mAuthenticateMap.get(url);
		}
		
		/**
		 * One mask is cached for the most recent size, and one paint is cached for drawing it.
		 */
		private Bitmap maskBitmap;
		private Paint maskPaint;
		@Override
		public synchronized Bitmap getMask(int w, int h) {
			// The mask is rebuilt only when the size differs. The old bitmap is recycled, so
			// callers must not keep it after asking for another size.
			if(maskBitmap==null || w != maskBitmap.getWidth() || h!=maskBitmap.getHeight()) {
				if(maskBitmap!=null) maskBitmap.recycle();
				maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
				Canvas canvas = new Canvas(maskBitmap);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.WHITE);
				// The whole ALPHA_8 bitmap is first made opaque; the DST_OUT rounded rectangle
				// then erases its inside. Only the four corner areas outside the curves stay
				// opaque, e.g. roughly 6px wedges at a 6px radius.
				canvas.drawRect(0, 0, w, h, paint);
				paint.setXfermode(new android.graphics.PorterDuffXfermode(
						android.graphics.PorterDuff.Mode.DST_OUT));
				canvas.drawRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, paint);
			}
			return maskBitmap;
		}

		@Override
		public synchronized Paint getMaskPaint() {
			if(maskPaint == null) {
				// With DST_OUT, drawing the mask with this paint removes the cover's pixels
				// wherever the mask is opaque, which rounds the corners.
				maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				maskPaint.setXfermode(new android.graphics.PorterDuffXfermode(
						android.graphics.PorterDuff.Mode.DST_OUT));
			}
			return maskPaint;
		}
	}

	/**
	 * Values stored in mAuthenticateMap and returned by checkAuthenticate.
	 */
	public interface FavoriteAuthenticateStatus {
		public static final int CHECKING = 0;
		public static final int NOT_AUTHENTICATE = 1;
		public static final int NORMAL = 2;
	}

	@Override
	public boolean onBackPressed() {
		// The back press is always consumed here: an exit dialog is shown instead of the default
		// back action.
		CommonUtils.showExitDialog(mActivity, getFragmentManager());
		return true;
	}

}
