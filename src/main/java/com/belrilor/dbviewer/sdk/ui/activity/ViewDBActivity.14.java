package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.sdk.presenter.service.BitmapInfo;
import com.belrilor.dbviewer.sdk.presenter.service.BookPageDownloadInfo;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBServiceListener;
import com.belrilor.dbviewer.sdk.ui.listener.CurlViewActionInfo;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlMesh;
import com.belrilor.dbviewer.sdk.ui.widget.CurlPage;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ViewDBActivity extends BaseActivity implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener,
		TapListener, TouchImageViewListener {

	/**
	 * Swipe mode skips curl texture updates in updatePage.
	 */
	public enum ViewModeType {
		Swipe, Curl
	}

	private Activity mActivity;

	private boolean isLoadDataSuccess;
	private boolean isShowView = true;
	private String mBookPath;

	private int socketTimeout = 30000;
	private BookBasicModel mBookBasicInfo;

	private CurlView mCurlView;
	private FrameLayoutContent mFrameLayoutContent;

	private Bitmap mBitmap;

	private ViewModeType mViewModeType;

	private Button mBtnMenu;

	private float mScaleFactor = (float) 1.0;
	private float mNewWidth = 0;
	private float mNewHeight = 0;
	private float mDistanceMoveX = 0;
	private float mDistanceMoveY = 0;

	private float mMarginLeft;

	private int mPageScreenWidth;
	private int mPageScreenHeight;
	private int mPageWidth;
	private int mPageWidthWk;
	private int mPageHeight;

	int mLevel = 1;

	private class CurlPageProvider implements CurlView.PageProvider {

		private Map<Integer, Integer> mLevels = new HashMap<Integer, Integer>();

		private Handler mHandler = new Handler();
		private Runnable mUpdateUI;

		/**
		 * A level stored for the page wins. Otherwise the default depends only on the book path's
		 * link type.
		 */
		int getLevelForPage(int backIndex) {
			Integer level = mLevels.get(backIndex);
			if (level != null) {
				return level;
			}
			if (CommonUtils.checkLink(mBookPath) == 1) {
				return 1;
			} else {
				return 2;
			}
		}

		@Override
		public int getPageCount() {
			if (mCurlView.getViewMode() == 1) {
				return mBookBasicInfo.getTotalPage();
			} else {
				if (ViewDBActivity.this.mBookBasicInfo.isBookCoverEnable()) {
					// With a cover, the cover gets its own curl page and the rest pair up, e.g. 10
					// pages give 10/2 + 1 = 6. The result is never below 1, even for 0 pages.
					int pageCount = (mBookBasicInfo.getTotalPage() / 2) + 1;
					if (pageCount >= 1) {
						return pageCount;
					} else {
						return 1;
					}

				} else {
					int pageCount;
					// Without a cover, pages pair up from the first one and an odd last page gets
					// a curl page to itself, e.g. 11 pages give 6 and 10 give 5.
					if (mBookBasicInfo.getTotalPage() % 2 == 0) {
						pageCount = mBookBasicInfo.getTotalPage() / 2;
					} else {
						pageCount = (mBookBasicInfo.getTotalPage() / 2) + 1;
					}
					if (pageCount >= 1) {
						return pageCount;
					} else {
						return 1;
					}
				}
			}
		}

		@Override
		public int getRealPageCount() {
			if (ViewDBActivity.this.mBookBasicInfo.isBookCoverEnable()) {
				// The cover counts as one extra page, so 10 book pages give 11.
				return mBookBasicInfo.getTotalPage() + 1;
			} else {
				return mBookBasicInfo.getTotalPage();
			}
		}

		@Override
		public void updatePage(CurlMesh mesh, int width, int height, int index, CurlView.PagePosition page) {
			// Textures are built only in view mode 2 and when not in Swipe mode.
			if (mCurlView.getViewMode() == 2 && mViewModeType != ViewModeType.Swipe) {
				int numberOfPage = mBookBasicInfo.getTotalPage();

				CurlPage texturePage = mesh.getTexturePage();
				int indexFront = 0, indexBack = 0;

				mPageWidth = width;
				mPageHeight = height;

				// Front and back of the curled sheet hold adjacent pages. For left-opening books
				// the front is the lower page; for the other direction it is mirrored. Any other
				// position gets -1 on both sides.
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					if (page == CurlView.PagePosition.Left) {
						indexFront = index - 1;
						indexBack = index;
					} else if (page == CurlView.PagePosition.Right) {
						indexFront = index;
						indexBack = index + 1;
					} else {
						indexFront = indexBack = -1;
					}
				} else {
					if (page == CurlView.PagePosition.Left) {
						indexFront = index + 1;
						indexBack = index;
					} else if (page == CurlView.PagePosition.Right) {
						indexFront = index;
						indexBack = index - 1;
					} else {
						indexFront = indexBack = -1;
					}
				}

				// Without a cover, indexes shift up by one, so -1 becomes 0, the same value used
				// to mark an empty side. For example, left-opening, right position, index 3 gives
				// front 4 and back 5.
				if (!mBookBasicInfo.isBookCoverEnable()) {
					indexFront++;
					indexBack++;
				}
				// Texture side 1 is the front page, side 2 the back page
				int originLevelFront = getLevelForPage(indexFront);
				int originLevelBack = getLevelForPage(indexBack);

				// For this link type, a side that does not already hold this page starts from
				// level 1, whatever level is stored.
				if (CommonUtils.checkLink(mBookPath) == 1) {
					if (texturePage.getIndex(1) != indexFront) {
						originLevelFront = 1;
					}
					if (texturePage.getIndex(2) != indexBack) {
						originLevelBack = 1;
					}
				}

				int targetLevelFront = ViewDBService.getTargetLevel(indexFront, originLevelFront);
				int targetLevelBack = ViewDBService.getTargetLevel(indexBack, originLevelBack);

				// A new bitmap is fetched only when a target level exists and the side does not
				// already show this page at that level or higher.
				if (targetLevelFront != 0 &&
						(!(texturePage.getIndex(1) == indexFront &&
								texturePage.getLevel(1) >= targetLevelFront))) {
					BitmapInfo pageBitmap = ViewDBService.getBitmap(indexFront, targetLevelFront, false);
					Bitmap b = pageBitmap.mBitmap;
					Log.d("PageTexture", "[updatePage] SIDE_FRONT: index = " + indexFront + " (" +
							texturePage.getIndex(1) + ") | level = " + pageBitmap.mLevel +
							" (" + texturePage.getLevel(1) + ")");
					texturePage.setTexture(b, 1, indexFront, pageBitmap.mLevel);
					// This only raises the origin level to the stored level for the page and never
					// lowers it.
					originLevelFront = originLevelFront < getLevelForPage(indexFront)
							? getLevelForPage(indexFront) : originLevelFront;
				} else if (targetLevelFront == 0 &&
						!(texturePage.getIndex(1) == indexFront ||
								texturePage.getIndex(1) == 0)) {
					Log.d("PageTexture", "[updatePage] SIDE_FRONT null:" + indexFront);
					texturePage.setTexture(null, 1, 0, 0);
				} else {
					BitmapInfo pageBitmap = ViewDBService.getBitmap(texturePage.getIndex(1),
							texturePage.getLevel(1), false);
					texturePage.setTexture(pageBitmap.mBitmap, 1,
							texturePage.getIndex(1), pageBitmap.mLevel);
					originLevelFront = originLevelFront < getLevelForPage(indexFront)
							? getLevelForPage(indexFront) : originLevelFront;
				}

				if (targetLevelBack != 0 &&
						(!(texturePage.getIndex(2) == indexBack &&
								texturePage.getLevel(2) >= targetLevelBack))) {
					BitmapInfo pageBitmap = ViewDBService.getBitmap(indexBack, targetLevelBack, true);
					Bitmap b = pageBitmap.mBitmap;
					Log.d("PageTexture", "[updatePage] SIDE_BACK: index = " + indexBack + " (" +
							texturePage.getIndex(2) + ") | level = " + pageBitmap.mLevel +
							" (" + texturePage.getLevel(2) + ")");
					texturePage.setTexture(b, 2, indexBack, pageBitmap.mLevel);
					originLevelBack = originLevelBack < getLevelForPage(indexBack) ? getLevelForPage(indexBack) : originLevelBack;
				} else if (targetLevelBack == 0 && !(texturePage.getIndex(2) == indexBack ||
						texturePage.getIndex(2) == 0)) {
					Log.d("PageTexture", "[updatePage] SIDE_BACK null:" + indexBack);
					texturePage.setTexture(null, 2, 0, 0);
				} else {
					BitmapInfo pageBitmap = ViewDBService.getBitmap(texturePage.getIndex(2),
							texturePage.getLevel(2), true);
					texturePage.setTexture(pageBitmap.mBitmap, 2,
							texturePage.getIndex(2), pageBitmap.mLevel);
					originLevelBack = originLevelBack < getLevelForPage(indexBack) ? getLevelForPage(indexBack) : originLevelBack;
				}

				boolean downloadNeededFront = false;
				boolean downloadNeededBack = false;
				// Only indexes from 1 to the page count download, so the empty marker 0 and
				// positions past the last page never do. The requested level becomes the origin
				// level.
				if ((targetLevelFront == 0 || targetLevelFront != originLevelFront) &&
						indexFront > 0 && indexFront <= numberOfPage) {
					Log.d("PageTexture", "[updatePage] SIDE_FRONT download: " + indexFront + " > level " + originLevelFront);
					targetLevelFront = originLevelFront;
					downloadNeededFront = true;
				}
				// This is the same test as for the front side, written as a negation.
				if (!(targetLevelBack != 0 && targetLevelBack == originLevelBack) &&
						indexBack > 0 && indexBack <= numberOfPage) {
					Log.d("PageTexture", "[updatePage] SIDE_BACK download: " + indexBack + " > level " + originLevelBack);
					targetLevelBack = originLevelBack;
					downloadNeededBack = true;
				}

				// When both sides are settled, their pages leave the pending action. The callback
				// fires once that list is empty, and then the action is dropped.
				if (!downloadNeededBack && !downloadNeededFront) {
					if (mLoadedBitmapAction != null && mLoadedBitmapAction.mCallback != null) {
						if (mLoadedBitmapAction.mPages != null) {
							mLoadedBitmapAction.mPages.remove(Integer.valueOf(indexFront));
							mLoadedBitmapAction.mPages.remove(Integer.valueOf(indexBack));
						}
						if (mLoadedBitmapAction.mPages.size() == 0) {
							mLoadedBitmapAction.mCallback.downloadNeededPagesCompleted();
							mLoadedBitmapAction = null;
						}
					}
				} else {
					// Nearest-page prefetches and downloads at levels other than the two requested
					// are stopped before new requests are issued.
					ViewDBService.getInstance().stopAllNearestDownloads();
					ViewDBService.getInstance().stopAllDownloadsExceptLevel(
							Arrays.asList(new Integer[] { targetLevelFront, targetLevelBack }));
				}

				boolean isLeftPage = CurlView.PagePosition.Left == page;

				// In both directions this order requests the lower page index first.
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					if (downloadNeededFront) {
						downloadPage(indexFront, targetLevelFront, index, mesh, isLeftPage);
					}
					if (downloadNeededBack) {
						downloadPage(indexBack, targetLevelBack, index, mesh, isLeftPage);
					}
				} else {
					if (downloadNeededBack) {
						downloadPage(indexBack, targetLevelBack, index, mesh, isLeftPage);
					}
					if (downloadNeededFront) {
						downloadPage(indexFront, targetLevelFront, index, mesh, isLeftPage);
					}
				}
			}
		}

		void downloadPage(int page, int level, int index, CurlMesh mesh, boolean isLeft) {
			Log.d("ViewDBTrace", "Start download page: " + page + "; level: " + level);
			BookPageDownloadInfo info = new BookPageDownloadInfo();
			info.mPage = page;
			info.mCurlPageIndex = index;
			info.mLevel = level;
			info.mCallback = mDownloadCallback;
			info.mViewMode = 2;
			info.mCurlPage = mesh;
			info.mLeftPage = isLeft;
			ViewDBService.getInstance().downloadPage(info);
		}

		private ViewDBServiceListener mDownloadCallback = new ViewDBServiceListener() {

			@Override
			public void onError(BookPageDownloadInfo pageContainter) {
				Log.d("ViewDBTrace", "Download failed at path: " + pageContainter.mPagePath);
			}

			@Override
			public void onCompleted(final BookPageDownloadInfo pageContainter) {
				String path = pageContainter.mPagePath;
				final int viewMode = pageContainter.mViewMode;

				Log.d("ViewDBTrace", "Download complete: page = " + pageContainter.mCurlPageIndex + "; level:" +
						pageContainter.mLevel + "; path = " + path + ", viewMode = " + viewMode);

				// Only curl-mode results are redrawn. The first completed download also triggers a
				// single refresh to level 2.
				if (viewMode == 2) {
					mCurlView.updatePage(pageContainter.mCurlPage, pageContainter.mCurlPageIndex,
							pageContainter.mLeftPage ? CurlView.PagePosition.Left :
									CurlView.PagePosition.Right);
					mCurlView.requestRender();
					if (mFirstLoad) {
						mFirstLoad = false;
						refreshPageToLevel(2);
					}
				}

				// Prefetching of nearby pages starts only when the manager is idle, runs 500 ms
				// later on the main looper, and happens only after a level-1 download, asking for
				// level 2.
				if (ViewDBService.getInstance().canDownloadNearestPage()) {
					Handler oneTimeDelay = new Handler(Looper.getMainLooper());
					oneTimeDelay.postDelayed(new Runnable() {

						@Override
						public void run() {
							Log.d("ViewDBTrace", "Downloaded page: " + pageContainter.mPage +
									"; start new download for nearest page");
							BookPageDownloadInfo info = new BookPageDownloadInfo();
							info.mPage = pageContainter.mPage;
							if (pageContainter.mLevel == 1) {
								info.mLevel = 2;
								ViewDBService.getInstance().downloadNearestPageFrom(info);
							}
						}
					}, 500);
				} else {
					Log.d("ViewDBTrace", "Can not start download nearest page, the download manager is running.");
				}
			}

		};

		private boolean mFirstLoad = true;

		/**
		 * Each curl cancels any pending UI update, so only the latest curl's update runs on the
		 * handler's thread.
		 */
		@Override
		public synchronized void onPageCurlDone(final CurlPage page, final int width,
				final int height, final int index) {
			if (mUpdateUI != null) {
				mHandler.removeCallbacks(mUpdateUI);
			}
			mUpdateUI = new Runnable() {

				@Override
				public void run() {
					mUpdateUI = null;
					updateUI(width, height, index);
				}
			};
			mHandler.post(mUpdateUI);
		}

		private void updateUI(int width, int height, int index) {
			// Embedded views of the previous page are removed before those of the new page are
			// added.
			if (mFrameLayoutContent.getChildCount() > 0) {
				clearEmbedUI();
			}
			updateEmbedUIOntoBook(width, height, index, true);
			if (CommonUtils.checkLink(mBookPath) == 1) {
				refreshPageToLevel(2);
			}
		}

		private CurlViewActionInfo mLoadedBitmapAction;
	}

	private class OnScaleChangeCurlView implements CurlView.OnScaleListener {

		@Override
		public void onScaleChange(float moveX, float y, float scale, boolean isEnable, float newW,
				float h) {

			mScaleFactor = scale;
			mNewWidth = newW;
			mNewHeight = h;
			mDistanceMoveX = moveX;
			mDistanceMoveY = y;

			Log.d("ViewDBTrace", "scale: " + scale + "; moveX: " + moveX + "; y: " + y + "; newW: " + newW
					+ "; h: " + h);

			float maxPageScreenW = 0;
			// Horizontal pan is clamped only when the scaled page is wider than the page area. For
			// example, width 500, margin 20 and scale 2 give a range from 40 to 2000 - 40 - 1000 =
			// 960.
			if (mPageWidthWk * scale > mPageScreenWidth) {
				if (moveX < mMarginLeft * scale) {
					moveX = mMarginLeft * scale;
				}
				maxPageScreenW = 2 * mPageScreenWidth * scale - mMarginLeft * scale - 2
						* mPageScreenWidth;

				if (moveX > maxPageScreenW) {
					moveX = maxPageScreenW;
				}
			}
			// The clamped value overwrites the raw one stored above.
			mDistanceMoveX = moveX;

			mFrameLayoutContent.scaleEmbededView(scale, newW, h, moveX, y, 0, 0);
		}

	}

	private class SizeChangedListener implements ExtendedViewPager.SizeChangedListener {

		@Override
		public void onSizeChanged(int w, int h) {
			// In landscape each page gets half the width, e.g. 1920x1080 gives 960.
			if (w > h) {
				mPageScreenWidth = w / 2;
			} else {
				mPageScreenWidth = w;
			}

			mPageScreenHeight = h;
		}

	}

	private class OnCreateAsyncTask extends AsyncTask<Void, Void, Integer> {

		private Exception mError;

		public OnCreateAsyncTask() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Any exception yields null with mError set, which sends onPostExecute to the
				// error branch.
				return AuthenticatePresenter.getInstance().checkAuthenticate(mBookPath, null);
			} catch (Exception e) {
				mError = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {

			if (result != null) {
				if (result == HttpURLConnection.HTTP_OK) {
					// This is a watchdog. If data has not loaded after socketTimeout (30000 ms),
					// the view is marked hidden. An error dialog that closes the activity is shown
					// only when a network is available.
					mBtnMenu.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!isLoadDataSuccess) {
								isShowView = false;
								if (CommonUtils.isNetworkAvailable(ViewDBActivity.this)) {
									CommonUtils.showMessageDialog(mActivity, null,
											getResources().getString(R.string.msg_can_not_read_data),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													mActivity.finish();
												}
											});
								}
							}
						}
					}, socketTimeout);

					updateBookInfo();
				} else if (result == HttpURLConnection.HTTP_FORBIDDEN) {
					AuthenticatePresenter.getInstance().showLogin(
							ViewDBActivity.this,
							mBookPath,
							new AuthenticatePresenter.LoginListener() {

								@Override
								public void onResponse(int response) {
									// 2: login cancelled, 0: login succeeded
									if (response == 2) {
										mActivity.finish();
									} else if (response == 0) {
										updateBookInfo();
									}

								}

							},
							new AuthFailureError(new NetworkResponse(result, null, null, false)),
							false);
				} else {
					// Any other status closes the activity after the message.
					CommonUtils.showMessageDialog(mActivity, null,
							getResources().getString(R.string.msg_can_not_access_book), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.finish();
						}
					});
				}
			} else {
				mError.printStackTrace();
				// An unknown host while a network is available is reported as unreadable data.
				// Every other failure is reported as no connection.
				if (mError instanceof UnknownHostException && CommonUtils.isNetworkAvailable(ViewDBActivity.this)) {
					CommonUtils.showMessageDialog(ViewDBActivity.this, null, getResources().getString(R.string.msg_can_not_read_data),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									mActivity.finish();
								}
							});
				} else {
					CommonUtils.showMessageDialog(ViewDBActivity.this, null, getResources()
							.getString(R.string.msg_no_internet_connection),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									mActivity.finish();
								}
							});
				}
			}
		}
	}
}
