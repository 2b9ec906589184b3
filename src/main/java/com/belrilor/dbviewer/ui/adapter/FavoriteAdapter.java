/*
 * Binds favorite entries to rows, each showing a cover thumbnail, book title, page name and a
 * selection icon. The constructor builds a separate Picasso instance on an OkHttp client and a
 * five-thread pool that the adapter owns, so shutdown must be called once the adapter is no longer
 * used. For each row, getView uses the entity's save name, its optional URL, network availability
 * and the view's authentication check to choose between loading the page thumbnail, showing a
 * keyed placeholder and showing the plain placeholder. Selection state comes from a list kept in
 * step with the favorites and indexed by the same position.
 */
package com.belrilor.dbviewer.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.FavoriteEntity;
import com.belrilor.dbviewer.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.ui.view.IFavoriteView;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.FavoriteCoverCalculator;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class FavoriteAdapter extends BaseAdapter {
	private Context mContext;
	private Picasso mPicasso;
	private ExecutorService mPicassoExecutor;
	private List<FavoriteEntity> mFavoriteListEntities;
	/**
	 * Kept in step with mFavoriteListEntities: entry i says whether favorite i is selected, and it
	 * is read only while the view is in edit mode.
	 */
	private List<Boolean> mSelectedList;
	private LayoutInflater mInflater;
	private IFavoriteView mView;
	/**
	 * Target thumbnail size in pixels, read from dimension resources and handed to the image
	 * loader for every row.
	 */
	private float mImageWidth;
	private float mImageHeight;
	private FavoriteCoverCalculator mCalculator;

	public FavoriteAdapter(Context context, List<FavoriteEntity> favoriteListEntities, 
			List<Boolean> selectedList, IFavoriteView view, FavoriteCoverCalculator calculator) {
		mContext = context;
		mCalculator = calculator;
		mFavoriteListEntities = favoriteListEntities;
		mSelectedList = selectedList;
		mInflater = LayoutInflater.from(mContext);
		mView = view;
		mImageWidth = mContext.getResources().getDimension(R.dimen.favorite_item_image_width);
		mImageHeight = mContext.getResources().getDimension(R.dimen.favorite_item_image_height);
		
		OkHttpClient.Builder b = new OkHttpClient().newBuilder();
		b.connectTimeout(5, TimeUnit.SECONDS);
		OkHttpClient client = b.build();
		// The client goes through the authentication presenter's setup before Picasso wraps it in
		// its downloader.
		AuthenticatePresenter.getInstance().setupURLConnection(client, null);
		mPicassoExecutor = Executors.newFixedThreadPool(5);
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves thumbnail
		// memory and drops alpha.
		mPicasso = new Picasso.Builder(mContext)
			.downloader(new OkHttp3Downloader(client))
			.defaultBitmapConfig(Bitmap.Config.RGB_565)
			.executor(mPicassoExecutor)
			.build();
	}

	/**
	 * Stops Picasso and its thread pool, which Picasso does not shut down itself. The adapter loads
	 * no more thumbnails after this.
	 */
	public void shutdown() {
		mPicasso.shutdown();
		mPicassoExecutor.shutdown();
	}

	@Override
	public int getCount() {
		return mFavoriteListEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return mFavoriteListEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_favorite_screen, parent, false);
			holder = new ViewHolder();
			findViews(convertView, holder);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		mCalculator.updateLayout(convertView, position, getCount());

		FavoriteEntity entity = mFavoriteListEntities.get(position);
		// The thumbnail name is the page number zero-padded to four digits; for example page 7
		// gives /jpg_s/0007.jpg under the save name folder, and the same suffix goes on the URL
		// below.
		String path = CommonUtils.joinPaths(entity.getSaveName(), 
				String.format("/jpg_s/%04d.jpg", entity.getPageNum()));		
		// Stays null when the entity has no URL, and the loader then has only the local path.
		String url = null;
		if (!TextUtils.isEmpty(entity.getUrl())) {
			url = CommonUtils.joinPaths(entity.getUrl(), 
					String.format("/jpg_s/%04d.jpg", entity.getPageNum()));		
		}
		
		// The switch below reads this value: 2 loads the thumbnail, 1 shows the keyed placeholder
		// and any other value shows the plain one. An offline row with an online URL gets 2 only
		// if the local thumbnail file exists.
		int bookStatus;
		if (!CommonUtils.isViewBookOnline(entity.getSaveName())) {
			if (!TextUtils.isEmpty(entity.getUrl())
					&& CommonUtils.isViewBookOnline(entity.getUrl())) {
				if (CommonUtils.isNetworkAvailable(mContext)) {
					bookStatus = mView.checkAuthenticate(entity.getUrl());
				} else {
					if (!new File(path).exists()) {
						bookStatus = 0;
					} else {
						bookStatus = 2;
					}	
				}
			} else {
				// Neither the save name nor the URL counts as an online book here, so the
				// thumbnail is loaded from the local path.
				bookStatus = 2;
			}
		} else {
			if (CommonUtils.isNetworkAvailable(mContext)) {
				bookStatus = mView.checkAuthenticate(entity.getSaveName());
			} else {
				bookStatus = 0;
			}
		}
		// A recycled row's ImageView may still have a pending load from an earlier position.
		// Cancelling it first stops that result from landing on this row.
		mPicasso.cancelRequest(holder.mBookCover);
		switch (bookStatus) {
		default:
			holder.mBookCover.setImageResource(R.drawable.image_default);
			break;
		case 1:
			holder.mBookCover.setImageResource(R.drawable.image_default_with_key);
			break;
		case 2:
			CommonUtils.usePicassoLoadImageInFavoriteScreen(mContext, holder.mBookCover, 
					path, url, mPicasso, mImageWidth, mImageHeight, mView);
			break;
		}
		
		holder.mTitle.setText(entity.getBookTitle());
		String pageName = entity.getPageName();
		if (pageName.startsWith("*")) {
			// page names starting with '*' are not shown
			holder.mPage.setText(""); 
		} else {
			holder.mPage.setText(pageName);
		}
		
		// Because of short-circuiting, mSelectedList is indexed only in edit mode, and then it
		// must hold an entry for every position.
		if (mView.isEditMode() && mSelectedList.get(position)) {
			holder.mBookIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
			// when selection changes.
			holder.mBookIcon.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	private void findViews(View view, ViewHolder holder) {
		holder.mBookCover = (ImageView) view.findViewById(R.id.iv_book_cover);
		holder.mBookIcon = (ImageView) view.findViewById(R.id.iv_book_icon);
		holder.mTitle = (TextView) view.findViewById(R.id.tv_book_title);
		holder.mPage = (TextView) view.findViewById(R.id.tv_book_page);
	}

	public static class ViewHolder {
		public ImageView mBookCover;
		public TextView mTitle;
		public TextView mPage;
		public ImageView mBookIcon;
	}
}
