package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.presenter.CatalogPresenter;
import com.belrilor.dbviewer.sdk.presenter.ContentListPresenter;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.presenter.FavoritePresenter;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.ui.fragment.SearchFragment;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.DrawBook;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ViewDBActivity extends BaseActivity implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener,
		ViewPager.OnPageChangeListener, TapListener, TouchImageViewListener
		{

	public enum ViewModeType {
		Swipe, Curl
	}

	private ExtendedViewPager mViewPager;
	private CurlView mCurlView;
	private CurlPageProvider mCurlViewPageProvider;
	private PopupWindow mStickyPopup;
	private ImageView mIvSticky;
	private ImageView mIvDownload;
	private int mCurrentPage;
	private boolean mShowMenuView;
	private Picasso mPicasso;
	private LinearLayout mLlThumbnailsArea;

	private static ContentListPresenter mContentListPresenter;
	private CatalogPresenter mCatalogPresenter;
	private FavoritePresenter mFavoritePresenter;
	private Activity mActivity;
	private Point mPointStickyNote;
	private DrawBook mDrawBook;

	private BookBasicModel mBookBasicInfo;
	private List<BookPageModel> mBookPageList;
	private AnalyticsTrackers mTrackers;
	private ViewModeType mViewModeType;
	private String mBookPath;
	private String mSearchKeyword;
	private OnlySeekableSeekBar mSbControlPage;
	private View mHeader;
	private View mFooter;
	private Animation mHeaderAnimHide;
	private Animation mFooterAnimHide;
	private FrameLayoutContent mFrameLayoutContent;
	private ImageView mIvThumbnails1;
	private ImageView mIvThumbnails2;
	private int mPageWidth;
	private int mPageHeight;
	private float mScaleFactor = 1.0f;
	private int mThumbnailSize;
	private boolean mIsDestroy = false;
	private int mFooterHeigh;
	private long mLastClickTime = 0;

	private void showPopup(Activity activity, Point point) {
		LinearLayout popupRoot = (LinearLayout) activity.findViewById(R.id.popup);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView;
		int offsetY;
		// Tablets use the large popup layout and a full footer offset
		if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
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
		// The popup gets a non-null background so that, being focusable, it closes on a touch
		// outside it.
		mStickyPopup.setBackgroundDrawable(new BitmapDrawable());
		mStickyPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, point.x + 0, point.y - offsetY);
	}

	private void setOnClick(View view) {
		TextView itemRed = (TextView) view.findViewById(R.id.item_sticky_red);
		TextView itemYellow = (TextView) view.findViewById(R.id.item_sticky_yellow);
		TextView itemBlue = (TextView) view.findViewById(R.id.item_sticky_blue);
		itemRed.setOnClickListener(stickyNoteListener);
		itemYellow.setOnClickListener(stickyNoteListener);
		itemBlue.setOnClickListener(stickyNoteListener);
	}

	private void createStickyNote(int type) {
		// The current time is used as the id of the new note
		createStickyNote((int) Calendar.getInstance().getTimeInMillis(), type, 0.0f, 0.0f, false, null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		int[] location = new int[2];
		int[] footerLocation = new int[2];
		// Positions are read here because the views are laid out by the time the window gains
		// focus. Until then mPointStickyNote stays null, and onClick skips the popup.
		mIvSticky.getLocationOnScreen(location);
		mFooter.getLocationOnScreen(footerLocation);
		Rect rect = new Rect();
		mFooter.getLocalVisibleRect(rect);
		mFooterHeigh = rect.height();

		mPointStickyNote = new Point();
		mPointStickyNote.x = location[0];
		// The popup anchors at the sticky icon's x and the footer's top y, then showPopup lifts it
		// by offsetY.
		mPointStickyNote.y = footerLocation[1];
	}

	@Override
	public void onClick(View v) {
		// Ignore repeated clicks within one second
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return;
		}
		// Only accepted clicks reset the timer, and elapsedRealtime keeps running when the wall
		// clock is changed.
		mLastClickTime = SystemClock.elapsedRealtime();
		int i = v.getId();
		if (i == R.id.btn_header_menu) {
			PopupMenu popupMenu = new PopupMenu(this, v);
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.getMenuInflater().inflate(R.menu.menu_view_db, popupMenu.getMenu());
			// Menu items are hidden by position, so these indexes must follow the order in
			// menu_view_db.
			if (mCatalogPresenter.getListCatalog().size() == 0) {
				popupMenu.getMenu().getItem(0).setVisible(false);
			}

			// The download item needs downloads allowed, the book on the shelf and a non-empty
			// content list.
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
			// Footer buttons do nothing while drawing mode is on.
			if (mDrawBook == null || !mDrawBook.isDrawMode()) {
				if (i == R.id.iv_footer_sticky) {
					if(getStickyStatus()&&mPointStickyNote!=null)
					showPopup(this, mPointStickyNote);
				} else if (i == R.id.iv_footer_search) {
					if(getSearchStatus()) {
						ArrayList<String> mBookIdList = new ArrayList<>();
						// SearchFragment reads these by position: book path, unique id, title,
						// current page, then the keyword if there is one.
						mBookIdList.add(mBookPath);

						mBookIdList.add(mBookBasicInfo.getUniId());
						mBookIdList.add(mBookBasicInfo.getTitle());
						mBookIdList.add(String.valueOf(mCurrentPage));
						// Add search keyword to arguments.
						if ( mSearchKeyword != null ) {
							mBookIdList.add(mSearchKeyword);
						}
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("PARAM_BOOK_ID", mBookIdList);
						BaseFragmentActivity.fireFragmentIntentForResult(this, SearchFragment.class, bundle, 103);
					}
				} else if (i == R.id.iv_footer_clipping) {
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
						// An Integer tag means a download can start. Any other tag means the book
						// is already downloaded or downloading.
						if (tagObject instanceof Integer) {
							onDownload((Integer) tagObject);
						} else {
							CommonUtils.showMessageDialog(this, getString(R.string.library_screen_downloaded_or_downloading_title),
									getString(R.string.library_screen_downloaded_or_downloading), null);
						}
					}
				} else if (i == R.id.iv_footer_printing) {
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

	private void addBookMark() {
		int mLocalOrientation = getResources().getConfiguration().orientation;
		switch (mLocalOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				boolean status = false;

				int pageLeft = getLeftBookPageIndex();
				int pageRight = getRightBookPageIndex();
				if (pageLeft != -1 && pageLeft <= mBookBasicInfo.getTotalPage()) {
					Log.d("BookmarkDebug ", "leftPage-------------------- " + pageLeft);
					// Bookmarks are 1-based and index mBookPageList at page - 1, so a left index
					// of 0 is stored as page 1. A value of -1 means the slot has no page.
					int pageLand = pageLeft == 0 ? 1 : pageLeft;
					status = mFavoritePresenter.addBookmark(mBookBasicInfo.getUniId(),
							mBookBasicInfo.getTitle(), mBookPath,
							pageLand, mBookPageList.get(pageLand - 1).getText());
				}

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
				int portPage = getBookPageForCurrentPage();
				if (mFavoritePresenter.addBookmark(mBookBasicInfo.getUniId(),
						mBookBasicInfo.getTitle(), mBookPath, portPage, mBookPageList.get(portPage - 1).getText())) {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_complete), null);
				} else {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_failed), null);

				}
				break;
			case Configuration.ORIENTATION_UNDEFINED:
				// Here mCurrentPage is both the page number passed and the list index used
				// directly.
				if (mFavoritePresenter.addBookmark(mBookBasicInfo.getUniId(),
						mBookBasicInfo.getTitle(), mBookPath, mCurrentPage, mBookPageList.get(mCurrentPage).getText())) {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_complete), null);
				} else {
					CommonUtils.showMessageDialog(mActivity, null, getResources().getString(R.string.view_db_add_favorite_failed), null);

				}
				break;
		}

	}

	public void manageMenu(){
		if(mShowMenuView) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	private void hideMenu() {
		// The guard keeps repeated calls from replaying the hide animation on views that are
		// already gone.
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

	private void loadOnlineThumbnail(String pageThumbPath, final ImageView imageView){
		String path = pageThumbPath;
		// Local paths are turned into file URIs so Picasso can load them the same way as online
		// ones.
		if(!CommonUtils.isPathOnline(pageThumbPath)){
			File mDir = new File(pageThumbPath);
			path = Uri.fromFile(mDir).toString();
		}
		RequestCreator request = mPicasso.load(Uri.parse(path))
				.resize(mThumbnailSize, mThumbnailSize)
				.onlyScaleDown();
		if(imageView != null) {
			// Cancels the earlier load into this view so a slower, stale thumbnail cannot land
			// after a newer one.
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
			request.fetch();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser){
		if(mBookBasicInfo == null){
			return;
		}
		String rightUri = null;
		String leftUri = null;
		// Changes not made by the user only fetch the thumbnail into Picasso's cache, with no
		// target view.
		if(!fromUser){
			String pageThumbPath = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
			loadOnlineThumbnail(pageThumbPath, null);
		}
		if(seek.getId() == R.id.sb_controll_page) {
			updateCurrentPageText(progress);
			if(fromUser) {
				mLlThumbnailsArea.setVisibility(View.VISIBLE);
				boolean isBookCoverOn = mBookBasicInfo.isBookCoverEnable();
				// View mode 1 shows one page, 2 shows two pages
				int mode0 = mViewModeType == ViewModeType.Curl ? mCurlView.getViewMode() : mViewPager.getViewMode();
						// In two-page mode a spread starts on an odd progress when the cover is on
						// and on an even one when it is off, so progress steps back to that start.
						// With the cover on, 4 becomes 3. With it off, 3 becomes 2. Progress 0 is
						// never moved.
						if((isBookCoverOn && progress%2 == 0
								|| (!isBookCoverOn && progress%2 != 0)) && progress != 0) {
							if(mode0 != 1) progress--;
						}

				if(mode0 == 1){
					rightUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
				} else if(isBookCoverOn && progress == 0) {
					if(mBookBasicInfo.getPageOpenDir() != BookBasicModel.PageOpenDirType.Left.ordinal()) {
						rightUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
						leftUri = "";
					} else {
						leftUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
						rightUri = "";
					}
				} else if((isBookCoverOn && progress%2 != 0)
						|| (!isBookCoverOn && progress%2 == 0)) {
					// Right-opening books put the first page of the spread on the left; every
					// other direction puts it on the right.
					if(mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
						leftUri = mBookPath + File.separator + String.format(Constant.BOOK_JPG_S_PATH, progress + 1);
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

				// A null leftUri means single-page mode, and only mIvThumbnails1 is used. In
				// two-page mode mIvThumbnails1 holds the right page and mIvThumbnails2 the left,
				// and an empty uri cancels and hides that view.
				if(leftUri == null && rightUri != null) {
					loadOnlineThumbnail(rightUri, mIvThumbnails1);
				} else if(leftUri != null) {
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
		// Paging, curling and the header and footer stay disabled while the bar is dragged.
		// onStopTrackingTouch turns them back on.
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
		// Once the activity is destroyed, the end of the touch is ignored.
		if(mIsDestroy) return;

		mFrameLayoutContent.setVisibility(View.VISIBLE);

		// Stop all pending downloads before jumping to the selected page.
		ViewDBService.getInstance().stopAllDownloads();

		if(seek.getId() == R.id.sb_controll_page) {
			if(mLlThumbnailsArea != null){
				mLlThumbnailsArea.setVisibility(View.GONE);
			}
			int progress = seek.getProgress();
			int indexMove;
			if(mViewModeType == ViewModeType.Curl) {
				// Snaps to the first page of the spread like the preview does, and writes it back
				// so the bar matches the page shown.
				if(mCurlView.getViewMode() == 2) {
					if(mBookBasicInfo.isBookCoverEnable() && progress % 2 == 0
							|| !mBookBasicInfo.isBookCoverEnable() && progress % 2 != 0) {
						progress--;
						mSbControlPage.setProgress(progress);
					}
				}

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

				indexMove = convertProgressToCurlIndex(progress);
				mViewPager.setCurrentItem(indexMove);
				mTrackers.sendGaMove(progress);
			}
			clearEmbedUI();
			updateEmbedUIOntoBook(mPageWidth, mPageHeight, indexMove, false);
		}
		mViewPager.setDisableChangingPage(false);
        mCurlView.setDisableCurlAction(false);
		enableDisableHeaderControll(true);
		enableDisableFooterControll(true);
	}

	public PointF getStickyNoteSize(float width, float height) {
		PointF point = new PointF();
		// The note takes 40% of the width and 30% of the height; a 1000 x 800 area gives 400 x
		// 240.
		point.set(width * 0.4f, height * 0.3f);
		return point;
	}
}
