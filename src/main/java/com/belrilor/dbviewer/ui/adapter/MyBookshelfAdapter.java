/*
 * Binds bookshelf rows in a reorderable dynamic grid. The count, items, column count, reorder
 * rules and selection all come from the IMyBookshelfView, not from a list held here. getView
 * inflates a detail or a compact layout depending on the view's current mode and then binds
 * through updateItem. updateItem sets the cover, title, page count, date, note text, download
 * progress and selection icon. setBookCover loads the first-page thumbnail through the view's
 * Picasso and sets the status icon, progress bar, cover alpha and unzip animation for each book
 * status. Download progress is read from the DBViewer activity's book presenter, so the adapter's
 * context must be that activity.
 */
package com.belrilor.dbviewer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.view.IMyBookshelfView;
import com.belrilor.dbviewer.utils.BookCoverCalculator;
import com.belrilor.dbviewer.utils.CommonUtils;

import java.io.File;
import java.util.List;

import org.askerov.dynamicgrid.AbstractDynamicGridAdapter;

public class MyBookshelfAdapter extends AbstractDynamicGridAdapter {
	private LayoutInflater mInflater;

	private Context mContext;
	private IMyBookshelfView mView;

	/**
	 * Target thumbnail size in pixels, read from dimension resources and passed to the cover
	 * loader.
	 */
	private float mImageWidth;
	private float mImageHeight;
	
	private BookCoverCalculator mCalculator;
	
	public MyBookshelfAdapter(Context context, IMyBookshelfView view, BookCoverCalculator calculator) {
		super();
		mContext = context;
		mView = view;
		mInflater = LayoutInflater.from(context);
		mImageWidth = mContext.getResources().getDimension(R.dimen.my_bookshelf_item_image_width);
		mImageHeight = mContext.getResources().getDimension(R.dimen.my_bookshelf_item_image_height);
		mCalculator = calculator;		
	}

	@Override
	public int getCount() {
		return mView.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mView.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			int resourceId;
			// The layout is chosen when the row is inflated, and its id is kept in the holder so
			// that a recycled row can be checked against a later mode.
			if (mView.isDetailMode()) {
				resourceId = R.layout.item_my_bookshelf_screen_detail;
			} else {
				resourceId = R.layout.item_my_bookshelf_screen;
			}
			holder.mResourceId = resourceId;
			convertView = mInflater.inflate(resourceId, parent, false);
			findViews(holder, convertView);

			convertView.setTag(holder);
			// Runs only on a fresh inflation; recycled rows keep the setup applied at that time.
			CommonUtils.setupViewInitial(convertView, mContext);
		} else {
			holder = (ViewHolder) convertView.getTag();
			
			// A recycled row inflated for the other mode cannot be rebound, so the method calls
			// itself with no convertView to build a fresh one. For example, after a switch into
			// detail mode every compact row is discarded as it comes back for reuse.
			if ((mView.isDetailMode() && holder.mResourceId != R.layout.item_my_bookshelf_screen_detail) 
					|| (!mView.isDetailMode() && holder.mResourceId != R.layout.item_my_bookshelf_screen)) {
				convertView = getView(position, null, parent);
				return convertView;
			}
		}

		// Binding is skipped for positions at or past the view's current count, and the row is
		// returned as it is.
		if (position < mView.getCount()) {
			mCalculator.updateLayout(convertView, position, mView.getCount());
			
			BookEntity item = (BookEntity) getItem(position);
			updateItem(holder, item, position);
		}

		return convertView;
	}
	
	/**
	 * Public so that one row can be refreshed outside getView. A negative position means the
	 * holder's last stored position is used both to fetch a missing book and to check selection,
	 * and the holder's position is left unchanged. Synchronized on the adapter, so two calls never
	 * run at the same time.
	 */
	public synchronized void updateItem(ViewHolder holder, BookEntity book, int position) {	
		if (book == null) {
			if (position >= 0) {
				book = (BookEntity) getItem(position);
			} else {
				book = (BookEntity) getItem(holder.mPosition);
			}
		}
		if (holder.mBookId != book.getBookId()) {
			holder.mBookId = book.getBookId();
		}
		
		// book cover
		setBookCover(holder, book);
		
		// book position
		if (position >= 0) {
			holder.mPosition = position;
		}
		
		// book title
		holder.mBookTitle.setText(book.getBookTitle());
		
		// book page
		if (book.getBookStatus() == BookEntity.BOOK_STATUS_COMPRESS 
				|| book.getBookStatus() == BookEntity.BOOK_STATUS_UNCOMPRESSING) {
			// Compressed and uncompressing books show no page count, and the same two statuses
			// also clear the date below. Other books fill the count into the format string
			// resource.
			holder.mBookPage.setText("");
		} else {
			holder.mBookPage.setText(String.format(
					mContext.getResources().getString(R.string.my_bookshelf_screen_item_total_page),
						book.getTotalPage()));
		}
		
		// book date
		if (book.getBookStatus() == BookEntity.BOOK_STATUS_COMPRESS 
				|| book.getBookStatus() == BookEntity.BOOK_STATUS_UNCOMPRESSING) {
			holder.mBookTime.setText("");
		} else {
			// The creation date is turned into a timestamp string and placed into the date format
			// resource.
			String timeStamp = CommonUtils.getTimeStamp(book.getCreateDate());
			String date = String.format(mContext.getResources().getString(
					R.string.my_bookshelf_screen_item_date), timeStamp);
			holder.mBookTime.setText(date);
		}
			
		// book commend
		if (holder.mBookCommend != null
				&& book.getBookStatus() != BookEntity.BOOK_STATUS_COMPRESS
				&& book.getBookStatus() != BookEntity.BOOK_STATUS_UNCOMPRESSING) {
			// The note is read from data/note.txt inside the book folder on every bind.
			// mBookCommend is null when the inflated layout has no tv_book_comment view, which the
			// check above allows for.
			String path = CommonUtils.joinPaths(book.getFolderPath(), "data" + File.separator + "note.txt");
			String content = CommonUtils.readFile(path);
			// When the note can't be read, the text view is cleared.
			holder.mBookCommend.setText(content != null ? content : "");
		} else {
			if (holder.mBookCommend != null) {
				holder.mBookCommend.setText("");
			}
		}

		// Progress is refreshed only while the bar is visible, and setBookCover decides that from
		// the status. The cast requires the adapter's context to be the DBViewer activity.
		if (holder.mProgressBar.getVisibility() == View.VISIBLE) {
			int progress = ((DBViewer) mContext).getBookPresenter()
					.getDownloadProgress(book.getBookId());
			holder.mProgressBar.setProgress(progress);
		}
				
		// A selection on a book that is downloading, downloaded or uncompressing is removed from
		// the view's selection instead of being drawn. Other selected books show the select icon
		// in mBookIcon.
		if (position >= 0) {
			if (mView.isSelected(position)) {
				if (book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADING
						|| book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADED
						|| book.getBookStatus() == BookEntity.BOOK_STATUS_UNCOMPRESSING) {
					mView.setSelected(position, false);
				} else {
					holder.mBookIcon.setImageResource(R.drawable.icon_select);
					holder.mBookIcon.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Same rule, using the holder's stored position because no position was passed.
			if (mView.isSelected(holder.mPosition)) {
				if (book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADING
						|| book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADED
						|| book.getBookStatus() == BookEntity.BOOK_STATUS_UNCOMPRESSING) {
					mView.setSelected(holder.mPosition, false);
				} else {
					holder.mBookIcon.setImageResource(R.drawable.icon_select);
					holder.mBookIcon.setVisibility(View.VISIBLE);
				}
			}
		}				
	}

	private void findViews(ViewHolder holder, View view) {
		holder.mBookCover = (ImageView) view.findViewById(R.id.iv_book_cover);
		holder.mBookTitle = (TextView) view.findViewById(R.id.tv_book_title);
		holder.mBookPage = (TextView) view.findViewById(R.id.tv_book_page);
		holder.mBookTime = (TextView) view.findViewById(R.id.tv_book_time);
		holder.mBookStatus = (ImageView) view.findViewById(R.id.iv_book_status);
		holder.mProgressBar = (ProgressBar) view.findViewById(R.id.pb_book_progress_bar);
		holder.mBookIcon = (ImageView) view.findViewById(R.id.iv_book_icon);
		holder.mBookCommend = (TextView) view.findViewById(R.id.tv_book_comment);
	}
	
	/**
	 * Starts the flick animation only when none is attached, so repeated binds do not restart it.
	 * Stopping clears any attached animation.
	 */
	private void setUnzipAnimation(View view, boolean start) {
		if (start && view.getAnimation() == null) {
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.flick));
		} else if (!start){
			if (view.getAnimation() != null) {
				view.clearAnimation();
			}
		}
	}		
	
	private void setBookCover(ViewHolder holder, BookEntity book) {
		// The cover is the first-page thumbnail 0001.jpg under jpg_s, both for the local file and
		// for the remote URL joined from the book's URL path.
		String cachedImagePath = new File(book.getFolderPath(), "/jpg_s/0001.jpg").getPath();
		if (book.getBookStatus() != BookEntity.BOOK_STATUS_COMPRESS) {
			holder.mBookCover.setVisibility(View.VISIBLE);
			
			holder.mBookCoverPath = cachedImagePath;
			CommonUtils.usePicassoLoadImage(
					mView.getPicasso(), 
					holder.mBookCover, 
					cachedImagePath,
					CommonUtils.joinPaths(book.getUrlPath(), "/jpg_s/0001.jpg"), 
					mImageWidth,
					mImageHeight,
					mView.isDetailMode(),
					mView);
		} else {
			// Compressed books hide the cover, and INVISIBLE keeps its space so the row size stays
			// the same.
			holder.mBookCover.setVisibility(View.INVISIBLE);
		}
			
		// Each status case sets the icon, progress bar, status image, cover alpha and animation.
		// The download states dim the cover to 0.2, while COMPRESS and UNCOMPRESSING leave the
		// alpha as it was.
		if (holder.mBookStatusValue != book.getBookStatus()) {
			switch (book.getBookStatus()) {
			case BookEntity.BOOK_STATUS_NEW:
				holder.mBookIcon.setVisibility(View.VISIBLE);
				holder.mBookIcon.setImageResource(R.drawable.icon_new);
				holder.mBookCover.setAlpha(1.0f);
				holder.mProgressBar.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.GONE);
				setUnzipAnimation(holder.mBookStatus, false);
				break;
			case BookEntity.BOOK_STATUS_NORMAL:
				holder.mBookIcon.setVisibility(View.GONE);
				holder.mBookCover.setAlpha(1.0f);
				holder.mProgressBar.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.GONE);
				setUnzipAnimation(holder.mBookStatus, false);
				break;
			case BookEntity.BOOK_STATUS_DOWNLOADING:
				holder.mBookIcon.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.VISIBLE);
				holder.mBookCover.setAlpha(0.2f);
				
				// With too little free space, the book shows the waiting icon and no progress bar
				// instead of the downloading icon and its progress.
				if (mView.isNotEnoughFreeSpace(book)) {
					holder.mBookStatus.setImageResource(R.drawable.icon_waiting_download);
					holder.mProgressBar.setVisibility(View.GONE);
				} else {
					holder.mBookStatus.setImageResource(R.drawable.icon_downloading);
					holder.mProgressBar.setVisibility(View.VISIBLE);
				}
				
				setUnzipAnimation(holder.mBookStatus, false);
				break;
			// Downloaded and uncompressing books both show the flickering unzip icon together with
			// the progress bar.
			case BookEntity.BOOK_STATUS_DOWNLOADED:
				holder.mBookIcon.setVisibility(View.GONE);
				holder.mProgressBar.setVisibility(View.VISIBLE);
				holder.mBookStatus.setVisibility(View.VISIBLE);
				holder.mBookCover.setAlpha(0.2f);
				holder.mBookStatus.setImageResource(R.drawable.icon_unzip);
				setUnzipAnimation(holder.mBookStatus, true);
				break;
			case BookEntity.BOOK_STATUS_DOWNLOAD_RESUME:
				holder.mBookIcon.setVisibility(View.GONE);
				holder.mProgressBar.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.VISIBLE);
				holder.mBookCover.setAlpha(0.2f);
				holder.mBookStatus.setImageResource(R.drawable.icon_downloading);
				setUnzipAnimation(holder.mBookStatus, false);
				break;
			case BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE:
				holder.mBookIcon.setVisibility(View.GONE);
				holder.mProgressBar.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.VISIBLE);
				holder.mBookCover.setAlpha(0.2f);
				holder.mBookStatus.setImageResource(R.drawable.icon_waiting_download);
				setUnzipAnimation(holder.mBookStatus, false);
				break;
			case BookEntity.BOOK_STATUS_DOWNLOAD_PAUSE:
				holder.mBookIcon.setVisibility(View.GONE);
				holder.mProgressBar.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.VISIBLE);
				holder.mBookCover.setAlpha(0.2f);
				holder.mBookStatus.setImageResource(R.drawable.icon_pending_download);
				setUnzipAnimation(holder.mBookStatus, false);
				break;
			case BookEntity.BOOK_STATUS_NOT_AUTHENTICATED:
				holder.mBookIcon.setVisibility(View.VISIBLE);
				holder.mBookIcon.setImageResource(R.drawable.icon_lock);
				holder.mBookCover.setAlpha(1.0f);
				holder.mProgressBar.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.GONE);
				setUnzipAnimation(holder.mBookStatus, false);
				break;
			case BookEntity.BOOK_STATUS_COMPRESS:
				holder.mProgressBar.setVisibility(View.GONE);
				holder.mBookIcon.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.VISIBLE);
				holder.mBookStatus.setImageResource(R.drawable.icon_zip);
				setUnzipAnimation(holder.mBookStatus, false);
				break;
			case BookEntity.BOOK_STATUS_UPDATE:
				holder.mBookIcon.setVisibility(View.VISIBLE);
				holder.mBookIcon.setImageResource(R.drawable.icon_update);
				holder.mBookCover.setAlpha(1.0f);
				holder.mProgressBar.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.GONE);
				setUnzipAnimation(holder.mBookStatus, false);
				break;
			case BookEntity.BOOK_STATUS_UNCOMPRESSING:
				holder.mProgressBar.setVisibility(View.VISIBLE);
				holder.mBookIcon.setVisibility(View.GONE);
				holder.mBookStatus.setVisibility(View.VISIBLE);
				holder.mBookStatus.setImageResource(R.drawable.icon_unzip);
				setUnzipAnimation(holder.mBookStatus, true);
				break;
			default:
				break;
			}
		}		
	}

	/**
	 * Holds the cached child views of one row and its bind state. mBookId, mBookStatusValue and
	 * mPosition start at -1 before the first bind, and mResourceId records which layout was
	 * inflated for the row.
	 */
	public static class ViewHolder {
		public ImageView mBookCover;
		public TextView mBookTitle;
		public TextView mBookPage;
		public TextView mBookTime;
		public ImageView mBookStatus;
		public ProgressBar mProgressBar;
		public ImageView mBookIcon;
		public TextView mBookCommend;

		public int mBookId = -1;
		public String mBookCoverPath;
		public int mBookStatusValue = -1;
		public int mPosition = -1;
		public int mResourceId = 0;
	}

	/**
	 * Reordering, column count and reorder permission go to the view, which owns the order of the
	 * data.
	 */
	@Override
	public void reorderItems(int originalPosition, int newPosition) {
		mView.reorderItems(originalPosition, newPosition);
	}

	@Override
	public int getColumnCount() {
		return mView.getColumnCount();
	}

	@Override
	public boolean canReorder(int position) {
		return mView.canReorder(position);
	}
	
	/**
	 * Both stable-id methods pass straight through to the base grid adapter.
	 */
	@Override
	public void addAllStableId(List<?> items) {
		super.addAllStableId(items);
	}

	@Override
	public void clearStableIdMap() {
		super.clearStableIdMap();
	}
}
