/*
 * Lists content items for a book from ContentListPresenter, rebuilding each row from the current
 * list on every bind. A row shows a page name, a type icon and the item name. The icon depends on
 * the item's category string, its numeric content type, and whether the book is online. Tapping
 * the icon, the name or the row body returns that item's page number to the hosting activity as a
 * RESULT_OK "page" extra and finishes it. Tapping the download icon hands the item to the
 * presenter's downloadContent.
 */
package com.belrilor.dbviewer.sdk.ui.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.ContentListModel;
import com.belrilor.dbviewer.sdk.presenter.ContentListPresenter;
import com.belrilor.dbviewer.sdk.ui.fragment.ContentListFragment;
import com.belrilor.dbviewer.sdk.utils.Constant;

/**
 * Adapter viết Content List
 * 
 *
 */
public class ContentListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private Constant contentConst;
	/**
	 * Fixed at construction. When true, CONTENT and CONTENT_OTHER rows get no icon, and EMBED rows
	 * only get one for type 1.
	 */
	private boolean mIsBookOnline;
	private LayoutInflater mInflater;
	private ProgressDialog mDialog;

	private ContentListPresenter mContentListPresenter;
	private ContentListFragment mContentListFragment;

	public ContentListAdapter(ContentListFragment contentListFragment, Context context,
			ContentListPresenter contentListPresenter, boolean isBookOnline) {
		this.mContentListFragment = contentListFragment;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mContentListPresenter = contentListPresenter;
		this.mIsBookOnline = isBookOnline;
	}

	@Override
	public int getCount() {
		return mContentListPresenter.getListContent().size();
	}

	@Override
	public ContentListModel getItem(int position) {
		return mContentListPresenter.getListContent().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The model is read before the holder is set up; the bind is driven entirely by this
		// object and the online flag.
		final ContentListModel contentListModel = mContentListPresenter.getListContent().get(
				position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.content_list_item, parent, false);
			holder.mPageNum = (TextView) convertView
					.findViewById(R.id.iv_item_content_list_content_page_no);
			holder.mPelativeLayoutPage = (RelativeLayout) convertView
					.findViewById(R.id.rl_item_content_page);
			holder.mIVIconOffline = (ImageView) convertView
					.findViewById(R.id.iv_item_content_list_content_icon);
			holder.mNameItem = (TextView) convertView
					.findViewById(R.id.iv_item_content_list_content_name);
			holder.mIVDownloadIcon = (ImageView) convertView
					.findViewById(R.id.iv_item_content_list_download);
			holder.rlContentList = (RelativeLayout) convertView.findViewById(R.id.rl_content_list);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		String pageName = mContentListPresenter.getPageName(contentListModel.getPageNo());

		// A showPageNo of −1 hides the whole page section; any other value shows it.
		if (contentListModel.getShowPageNo() == -1) {
			holder.mPelativeLayoutPage.setVisibility(View.GONE);
		} else {
			holder.mPelativeLayoutPage.setVisibility(View.VISIBLE);
		}

		// Names starting with "*" are blanked, as in the clipping list, so "*5" shows nothing.
		if (pageName.startsWith("*")) {
			holder.mPageNum.setText("");
		} else {
			holder.mPageNum.setText(pageName);
		}

		// The icon is cleared first because many category and type pairs set none, and a recycled
		// row would otherwise keep the previous row's icon.
		holder.mIVIconOffline.setImageDrawable(null);
		// Categories are compared with equals on the model's value, so each item needs a non-null
		// category string.
		if (contentListModel.getCategory().equals("MOVIE")) {
			// Video content type
			if (contentListModel.getContentType() == 1) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_video_small);
			} else {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_audio_small);
			}
		} else if (contentListModel.getCategory().equals("EMBED")) {
			// For online EMBED items only type 1 gets an image icon; offline books also map type 2
			// to the HTML icon.
			if (mIsBookOnline) {
				if (contentListModel.getContentType() == 1) {
					holder.mIVIconOffline.setImageResource(R.drawable.icon_image_small);
				}
			} else {
				// Image content type
				if (contentListModel.getContentType() == 1) {
					holder.mIVIconOffline.setImageResource(R.drawable.icon_image_small);
				}
				// HTML content type
				else if (contentListModel.getContentType() == 2) {
					holder.mIVIconOffline.setImageResource(R.drawable.icon_html_small);
				}
			}
		} else if (!mIsBookOnline && contentListModel.getCategory().equals("CONTENT")) {
			// Unknown content type
			if (contentListModel.getContentType() == 0) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_unknown);
			}
			// Image content type
			else if (contentListModel.getContentType() == 1) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_image_small);
			}
			// Video content type
			else if (contentListModel.getContentType() == 2) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_video_small);
			}
			// Audio content type
			else if (contentListModel.getContentType() == 3) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_audio_small);
			}
			// HTML content type
			else if (contentListModel.getContentType() == 4) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_html_small);
			}
		} else if (!mIsBookOnline && contentListModel.getCategory().equals("CONTENT_OTHER")) {
			// CONTENT_OTHER blanks the page label even when a page name was set above; its icons
			// then follow the same 0–4 mapping as CONTENT.
			holder.mPageNum.setText("");
			// Unknown content type
			if (contentListModel.getContentType() == 0) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_unknown);
			}
			// Image content type
			else if (contentListModel.getContentType() == 1) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_image_small);
			}
			// Video content type
			else if (contentListModel.getContentType() == 2) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_video_small);
			}
			// Audio content type
			else if (contentListModel.getContentType() == 3) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_audio_small);
			}
			// HTML content type
			else if (contentListModel.getContentType() == 4) {
				holder.mIVIconOffline.setImageResource(R.drawable.icon_html_small);
			}
		}

		// Every view that can be tapped carries the row position so onClick can look up the model.
		holder.mNameItem.setText(contentListModel.getContentName());

		holder.mIVDownloadIcon.setTag(position);
		holder.mIVIconOffline.setTag(position);
		holder.mNameItem.setTag(position);
		holder.rlContentList.setTag(position);

		// The row body, icon and name all lead to the same return-to-page branch; only the
		// download icon differs.
		holder.mIVDownloadIcon.setOnClickListener(this);
		holder.mIVIconOffline.setOnClickListener(this);
		holder.mNameItem.setOnClickListener(this);
		holder.rlContentList.setOnClickListener(this);

		return convertView;
	}

	private static class ViewHolder {
		public TextView mPageNum, mNameItem;
		public RelativeLayout mPelativeLayoutPage, rlContentList;
		public ImageView mIVIconOffline, mIVDownloadIcon;
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView indexes the presenter's current list.
		final ContentListModel contentListModel = mContentListPresenter.getListContent().get(
				(Integer) v.getTag());
		// The icon, name and row-body branches do the same thing: put the item's page number in
		// "page", set RESULT_OK and finish.
		if (v.getId() == R.id.iv_item_content_list_content_icon) {

			// Back to book activity
			int pageNo = contentListModel.getPageNo();
			Intent intent = new Intent();
			intent.putExtra("page", pageNo);
			mContentListFragment.getActivity().setResult(Activity.RESULT_OK, intent);
			mContentListFragment.getActivity().finish();
		} else if (v.getId() == R.id.iv_item_content_list_content_name) {

			// Back to book activity
			int pageNo = contentListModel.getPageNo();
			Intent intent = new Intent();
			intent.putExtra("page", pageNo);
			mContentListFragment.getActivity().setResult(Activity.RESULT_OK, intent);
			mContentListFragment.getActivity().finish();

		} else if (v.getId() == R.id.rl_content_list) {

			// Back to book list item
			int pageNo = contentListModel.getPageNo();
			Intent intent = new Intent();
			intent.putExtra("page", pageNo);
			mContentListFragment.getActivity().setResult(Activity.RESULT_OK, intent);
			mContentListFragment.getActivity().finish();
		}

		else if (v.getId() == R.id.iv_item_content_list_download) {
			// The download goes through the presenter only when the list is non-empty; otherwise
			// the content_message_no_item toast is shown.
			if (mContentListPresenter.getListContent().size() > 0) {
				mContentListPresenter.downloadContent(contentListModel);
			} else {
				Toast.makeText(mContentListFragment.getActivity(), R.string.content_message_no_item,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
