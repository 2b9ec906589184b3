package com.belrilor.dbviewer.sdk.ui.activity;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookHighlightSetting;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.ConfigurationObjectWrapper;
import com.belrilor.dbviewer.sdk.ui.fragment.DialogPrintFragment;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import java.util.List;

public class ViewDBActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener, TapListener, TouchImageViewListener {
	public enum ViewModeType {
		Swipe,
		Curl
	}

	private ViewModeType mViewModeType;
	private boolean mIsShowTableIndex = false;
	private boolean mIsChangeSetting = false;
	private ExtendedViewPager mViewPager;
	private CurlView mCurlView;
	private ViewPagerAdapter mViewPagerAdapter;
	private CurlPageProvider mCurlViewPageProvider;
	private TextView mTvCurrentPage, mTvRightPage, mTvLeftPage, mTvStartPage, mTvEndPage, mTvBookTitle;
	private OnlySeekableSeekBar mSbControlPage;
	private RelativeLayout mRlCurrentPage;

	private List<BookPageModel> mBookPageList;
	private BookBasicModel mBookBasicInfo;
	private BookHighlightSetting mBookHighlightSetting;
	private FrameLayoutContent mFrameLayoutContent;
	private int mPageWidth, mPageHeight, mPageScreenWidth, mPageScreenHeight;
	private int mPageWidthWk, mPageHeightWk;
	private float mMarginTop, mMarginLeft;
	private int mCurrentPage;

	private boolean mIsDisplayingClipping;

	private ConfigurationObjectWrapper savedObject;
	private AnalyticsTrackers mTrackers;
	DialogPrintFragment mDialogPrintFragment;

	/**
	 * Maps a 0-based page number to a pager or curl index. View mode 1 shows one page per index;
	 * other modes show two-page spreads. With a cover, page 0 is its own spread, so page 3 maps to
	 * 1 + (3 - 1) / 2 = 2. Without a cover, pairs start at even pages, so page 3 maps to 3 / 2 =
	 * 1.
	 */
	private int convertProgressToCurlIndex(int progress) {
		boolean coverExist = mBookBasicInfo.isBookCoverEnable();
		int viewMode = mViewModeType == ViewModeType.Swipe ? mViewPager.getViewMode() : mCurlView.getViewMode();
		if (viewMode == 1 || (coverExist && progress == 0)) {
			//Do Nothing
		} else {
			if (coverExist)
				progress = 1 + ((progress - 1) / 2);
			else
				progress = progress / 2;
		}
		// Right-to-left books count the index from the other end
		if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
			// In spread modes the total is turned into a spread count before mirroring. For
			// example, a cover with 7 pages gives 1 + 3 = 4 spreads, and a cover with 8 pages
			// gives 2 + 3 = 5 (cover, three pairs, one trailing single). Without a cover, 7 pages
			// gives 1 + 3 = 4 and 8 pages gives 4.
			int totalPage = mBookBasicInfo.getTotalPage();
			if (viewMode != 1) {
				if (coverExist && totalPage % 2 != 0) {
					totalPage = 1 + ((totalPage - 1) / 2);
				} else if (coverExist && totalPage % 2 == 0) {
					totalPage = 2 + ((totalPage - 1) / 2);
				} else if (coverExist || totalPage % 2 == 0) {
					totalPage = totalPage / 2;
				} else {
					totalPage = 1 + (totalPage / 2);
				}
			}
			// Mirrors the index for right-to-left books. With 4 spreads, index 0 becomes 3.
			return totalPage - progress - 1;
		}
		return progress;
	}

	/**
	 * The seek bar is set only when its value differs. Analytics are still sent on every call.
	 */
	private void updateSbControlPage(int page) {
		if (page != mSbControlPage.getProgress())
			mSbControlPage.setProgress(page);
		// Google analytics
		mTrackers.sendGaMove(page);
	}

	/**
	 * Precondition: page must be below mBookPageList.size(), or get(page) throws. An empty or null
	 * list leaves the labels unchanged.
	 */
	private void updateCurrentPageText(int page) {
		if (mBookPageList != null && mBookPageList.size() != 0) {
			int viewMode = mViewModeType == ViewModeType.Swipe ? mViewPager.getViewMode() : mCurlView.getViewMode();
			String leftPage = null, rightPage = null;
			boolean coverExist = mBookBasicInfo.isBookCoverEnable();
			// Moves back to the first page of the spread. With a cover, spreads are (0), (1,2),
			// (3,4), so even pages step back. Without a cover, spreads are (0,1), (2,3), so odd
			// pages step back.
			if (((coverExist && (page % 2 == 0)) || (!coverExist && (page % 2 != 0))) && (page != 0) && viewMode != 1) {
				page -= 1;
			}
			if (viewMode == 1) {
				leftPage = mBookPageList.get(page).getText();
			} else if (coverExist && page == 0) {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					rightPage = mBookPageList.get(page).getText();
				} else {
					leftPage = mBookPageList.get(page).getText();
				}
			} else if ((!coverExist && (page % 2 == 0)) || (coverExist && (page % 2 != 0))) {
				// In right-to-left books the first page of the spread goes on the right. The
				// second page may be absent at the end of the book.
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
					rightPage = mBookPageList.get(page).getText();
					if ((page + 1) < mBookPageList.size()) {
						leftPage = mBookPageList.get(page + 1).getText();
					}
				} else {
					leftPage = mBookPageList.get(page).getText();
					if ((page + 1) < mBookPageList.size()) {
						rightPage = mBookPageList.get(page + 1).getText();
					}
				}
			}

			// A label starting with "*" is treated as having no visible number.
			if (leftPage != null && leftPage.startsWith("*")) {
				leftPage = "";
			}
			if (rightPage != null && rightPage.startsWith("*")) {
				rightPage = "";
			}
			// The dual left/right layout is used only when both labels are non-empty. Otherwise
			// the single label shows whichever one exists.
			if (!TextUtils.isEmpty(leftPage) && !TextUtils.isEmpty(rightPage)) {
				// Both right and left text is not empty
				if (mTvRightPage != null) mTvRightPage.setText(rightPage);
				if (mTvLeftPage != null) mTvLeftPage.setText(leftPage);
				if (mRlCurrentPage != null) mRlCurrentPage.setVisibility(View.VISIBLE);
				mTvCurrentPage.setVisibility(View.INVISIBLE);
			} else if (!TextUtils.isEmpty(rightPage)) {
				mTvCurrentPage.setText(rightPage);
				mTvCurrentPage.setVisibility(View.VISIBLE);
				if (mRlCurrentPage != null) mRlCurrentPage.setVisibility(View.INVISIBLE);
			} else if (!TextUtils.isEmpty(leftPage)) {
				mTvCurrentPage.setText(leftPage);
				mTvCurrentPage.setVisibility(View.VISIBLE);
				if (mRlCurrentPage != null) mRlCurrentPage.setVisibility(View.INVISIBLE);
			} else {
				// Both right and left text is empty
				mTvCurrentPage.setVisibility(View.INVISIBLE);
				if (mRlCurrentPage != null) mRlCurrentPage.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void initInfoForPage(int page) {
		mTvBookTitle.setText(mBookBasicInfo.getTitle());
		mTvBookTitle.setEllipsize(TextUtils.TruncateAt.END);
		// Right-to-left books flip the seek bar 180 degrees, and the start label shows the last
		// page number.
		mSbControlPage.setMax(getSBProgressMax());
		if (mViewModeType == ViewModeType.Curl) {
			if (mCurlView.getViewMode() == 1) {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					mTvStartPage.setText("1");
					mTvEndPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
				} else {
					mTvStartPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
					mTvEndPage.setText("1");
					mSbControlPage.setRotation(180f);
					mSbControlPage.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light_blue));
				}
			} else {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					mTvStartPage.setText("1");
					mTvEndPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
				} else {
					mTvStartPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
					mTvEndPage.setText("1");
					mSbControlPage.setRotation(180);
					mSbControlPage.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light_blue));
				}
			}
			final int index = convertPageToIndex(page);
			mCurlView.setCurrentIndex(index);
			if (mIsDisplayingClipping) {
				// This runs on a later pass of the message queue, after setCurrentIndex has been
				// applied, so the clipping check sees the new index.
				mCurlView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getClippingStatus()) {
							createClippingArea();
						} else {
							mIsDisplayingClipping = false;
							clearEmbedUI();
							updateEmbedUIOntoBook(mPageWidth, mPageHeight, index, true);
							showMenu();
						}
					}
				}, 1);
			} else {
				// The embedded views are cleared before new ones are added. runOnUiThread runs
				// immediately when already on the UI thread, which keeps this order.
				clearEmbedUI();
				updateEmbedUIOntoBook(mPageWidth, mPageHeight, index, true);

				// The table index launch flag is honoured only on a fresh start (no saved state)
				// and not after a settings change. Once handled, it is reset so it fires at most
				// once.
				if (savedObject == null) {
					if (!mIsChangeSetting) {
						if (mBookBasicInfo.getmBookindex_launch() == 1) {
							mIsShowTableIndex = true;
						} else {
							mIsShowTableIndex = false;
						}
					} else {
						mIsShowTableIndex = false;
					}
				}
				if (mIsShowTableIndex) {
					mBookBasicInfo.getmBookindex();
					mIsShowTableIndex = false;
				}
				if (!getPrintStatus() && mDialogPrintFragment != null) {
					mDialogPrintFragment.dismiss();
				}
			}
		} else {
			if (mViewPager.getViewMode() == 1) {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					mTvStartPage.setText("1");
					mTvEndPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
				} else {
					mTvStartPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
					mTvEndPage.setText("1");
					mSbControlPage.setRotation(180f);
					mSbControlPage.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light_blue));
				}
			} else {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					mTvStartPage.setText("1");
					mTvEndPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
				} else {
					mTvStartPage.setText(String.valueOf(mBookBasicInfo.getTotalPage()));
					mTvEndPage.setText("1");
					mSbControlPage.setRotation(180);
					mSbControlPage.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light_blue));
				}
			}
			final int index = convertPageToIndex(page);
			mViewPager.setCurrentItem(index);
			mViewPagerAdapter.notifyDataSetChanged();

			if (mIsDisplayingClipping) {
				mViewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getClippingStatus()) {
							createClippingArea();
						} else {
							mIsDisplayingClipping = false;
							clearEmbedUI();
							updateEmbedUIOntoBook(mPageWidth, mPageHeight, index, true);
							showMenu();
						}
					}
				}, 1);
			} else {
				clearEmbedUI();
				updateEmbedUIOntoBook(mPageWidth, mPageHeight, index, true);

				if (savedObject == null) {
					if (!mIsChangeSetting) {
						if (mBookBasicInfo.getmBookindex_launch() == 1) {
							mIsShowTableIndex = true;
						} else {
							mIsShowTableIndex = false;
						}
					} else {
						mIsShowTableIndex = false;
					}
				}
				if (mIsShowTableIndex) {
					mBookBasicInfo.getmBookindex();
					mIsShowTableIndex = false;
				}
				if (!getPrintStatus() && mDialogPrintFragment != null) {
					mDialogPrintFragment.dismiss();
				}
			}
		}
	}

	private void initPage(int page) {
		// The inactive renderer is hidden and detached (adapter or provider set to null), so only
		// one of the two views holds pages.
		if (mViewModeType == ViewModeType.Curl) {
			mViewPager.setVisibility(View.GONE);
			mViewPager.setAdapter(null);
			mCurlViewPageProvider = new CurlPageProvider();
			mCurlView.setPageProvider(mCurlViewPageProvider);
			mCurlView.setBackgroundColor(0xFF202830);

			if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
				// Without a cover, the first page sits on the leading side of a spread instead of
				// standing alone.
				mCurlView.mDrawFirstPageLeft = !mBookBasicInfo.isBookCoverEnable();
				mCurlView.mDrawFirstPageRight = false;
				mCurlView.mCurlFromRight = false;
			} else {
				mCurlView.mCurlFromRight = true;
				mCurlView.mDrawFirstPageLeft = false;
				mCurlView.mDrawFirstPageRight = !mBookBasicInfo.isBookCoverEnable();
			}
		} else {
			mCurlView.setVisibility(View.GONE);
			mCurlView.setPageProvider(null);
			mCurlView.reloadPage();
			mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(mViewPagerAdapter);
			// Removing the listener first keeps it registered once, even when initPage runs again
			// after a mode change.
			mViewPager.removeOnPageChangeListener(this);
			mViewPager.addOnPageChangeListener(this);
		}

		initInfoForPage(mCurrentPage);
	}

	private int convertPageToIndex(int page) {
		int index = convertProgressToCurlIndex(page);
		return index;
	}

	/**
	 * Uses the smaller scale so the page fits in both dimensions. For example, a 1000x800 area
	 * with a 500x500 thumbnail gives min(2, 1.6) = 1.6. A zero thumbnail size gives Infinity or
	 * NaN rather than an exception.
	 */
	private float calculateRatio(int width, int height) {
		float ratio1, ratio2;
		ratio1 = (float) width / (float) mBookBasicInfo.getThumbWidth();
		ratio2 = (float) height / (float) mBookBasicInfo.getThumbHeight();
		ratio1 = ratio2 < ratio1 ? ratio2 : ratio1;
		return ratio1;
	}

	private float calculateRatioForHighlight(int width, int height) {
		float ratio1, ratio2;
		ratio1 = (float) width / (float) mBookHighlightSetting.getWidth();
		ratio2 = (float) height / (float) mBookHighlightSetting.getHeight();
		ratio1 = ratio2 < ratio1 ? ratio2 : ratio1;
		return ratio1;
	}

	/**
	 * Returns the centred gaps as fractions of the area's width and height, with each side taking
	 * half of the leftover space.
	 */
	private RectF calculateMargin(float width, float height, float ratio) {
		float widthWk, heightWk;
		RectF margin = new RectF();
		heightWk = (height - (ratio * mBookBasicInfo.getThumbHeight())) / 2f;
		widthWk = (width - (ratio * mBookBasicInfo.getThumbWidth())) / 2f;

		margin.top = heightWk / height;
		margin.bottom = margin.top;

		margin.left = widthWk / width;
		margin.right = margin.left;

		return margin;
	}

	/**
	 * Fits the thumbnail aspect into the screen and returns edges centred on the origin, all
	 * divided by screen height. For example, a 1000x800 screen with a 3:4 thumbnail gives 600x800,
	 * so top = 1, bottom = -1, left = -0.75 and right = 0.75.
	 */
	private RectF calculatePageMargin() {
		RectF margin = new RectF();
		float widthWk, heightWk;
		float ratio1 = (float) mBookBasicInfo.getThumbWidth() / (float) mBookBasicInfo.getThumbHeight();
		float ratio2 = (float) mPageScreenWidth / (float) mPageScreenHeight;

		if (ratio1 <= ratio2) {
			heightWk = (float) mPageScreenHeight;
			widthWk = (float) mPageScreenHeight * mBookBasicInfo.getThumbWidth() / mBookBasicInfo.getThumbHeight();
		} else {
			heightWk = (float) mPageScreenWidth * mBookBasicInfo.getThumbHeight() / mBookBasicInfo.getThumbWidth();
			widthWk = (float) mPageScreenWidth;
		}

		margin.top = heightWk / mPageScreenHeight;
		margin.bottom = -heightWk / mPageScreenHeight;

		ratio1 = widthWk / (2.0f * mPageScreenWidth);
		margin.left = -ratio1 * (2.0f * mPageScreenWidth / mPageScreenHeight);

		ratio1 = widthWk / (2.0f * mPageScreenWidth);
		margin.right = ratio1 * (2.0f * mPageScreenWidth / mPageScreenHeight);

		return margin;
	}

	/**
	 * Returns the pixel gap on one side of the fitted page. For example, a 1000x800 area with a
	 * 500x500 thumbnail gives an 800x800 page, so x = 100 and y = 0.
	 */
	private PointF calculateBookMargin(int width, int height) {
		float ratio = calculateRatio(width, height);
		float widthWk = (width - (ratio * mBookBasicInfo.getThumbWidth())) / 2f;
		float heightWk = (height - (ratio * mBookBasicInfo.getThumbHeight())) / 2f;

		return new PointF(widthWk, heightWk);
	}

	public void setMargin() {
		// Returns early before the book info is loaded, because every size here depends on the
		// thumbnail dimensions.
		if (mBookBasicInfo == null) {
			return;
		}
		PointF point = calculateBookMargin(mPageScreenWidth, mPageScreenHeight);

		// Curl mode and two-page swipe mode store doubled margins. Single-page swipe mode stores
		// one side's gap and subtracts it twice.
		if (mViewModeType == ViewModeType.Curl) {
			mMarginLeft = point.x * 2;
			mMarginTop = point.y * 2;

			mPageWidth = mPageScreenWidth - Math.round(mMarginLeft);
			mPageWidthWk = mPageWidth;
			mPageHeight = mPageScreenHeight - (Math.round(mMarginTop) * 2);
			mPageHeightWk = mPageHeight;
			RectF margin = calculatePageMargin();
			mCurlView.setCurlViewContentMargins(margin);
		} else {
			if (mViewPager.getViewMode() == 1) {
				mMarginLeft = point.x;
				mMarginTop = point.y;

				mPageWidth = mPageScreenWidth - (Math.round(mMarginLeft) * 2);
				mPageWidthWk = mPageWidth;
				mPageHeight = mPageScreenHeight - (Math.round(mMarginTop) * 2);
				mPageHeightWk = mPageHeight;
			} else {
				mMarginLeft = point.x * 2;
				mMarginTop = point.y * 2;

				mPageWidth = mPageScreenWidth - (Math.round(mMarginLeft));
				mPageWidthWk = mPageWidth;
				mPageHeight = mPageScreenHeight - (Math.round(mMarginTop) * 2);
				mPageHeightWk = mPageHeight;
			}
		}
		// The tracker and content layout are updated only when the layout exists. Its left margin
		// and width come from the book-page helpers, not from the values computed above.
		if (mFrameLayoutContent != null) {
			mTrackers.setMargin(mMarginTop, mMarginLeft);
			mFrameLayoutContent.mMarginTop = mMarginTop;
			mFrameLayoutContent.mMarginLeft = calculateBookPageLeftMargin();
			mFrameLayoutContent.mPageHeightWk = mPageHeightWk;
			mFrameLayoutContent.mPageWidthWk = calculateBookPageWidth();
		}
	}

	private void clearEmbedUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mFrameLayoutContent != null)
					mFrameLayoutContent.removeAllChildView();
			}
		});
	}

}
