/*
 * Lists saved clippings held by ClippingListPresenter. Each row shows a thumbnail read from the
 * clipping's file, or a placeholder, plus a page label and a download icon. A checkbox appears
 * only in edit mode, and its state lives in the presenter's boolean array indexed by position. A
 * download tap toasts success when downloadClipping returns 1 and otherwise shows a no-permission
 * dialog. A checkbox tap stores the new state and relabels the select/deselect-all button. The
 * first bind without write-storage permission prompts for it.
 */
package com.belrilor.dbviewer.sdk.ui.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.ClippingModel;
import com.belrilor.dbviewer.sdk.presenter.ClippingListPresenter;
import com.belrilor.dbviewer.sdk.ui.fragment.ClippingListFragment;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;

import java.io.File;

/**
 * Adapter viết Clipping List
 * 
 *
 */
public class ClippingListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Download icons start visible; setVisibilityButtonDownload changes this for later binds.
	 */
	private boolean mVisibilityButtonDownload = true;
	/**
	 * Set as soon as a prompt path is taken, so later binds skip the check even if the user denies
	 * the permission.
	 */
	private boolean mPermissionChecked = false;

	private ClippingListPresenter mClippingListPresenter;
	private ClippingListFragment mClippingListFragment;

	public ClippingListAdapter(ClippingListFragment clippingListFragment, Context context,
			ClippingListPresenter clippingListPresenter) {
		this.mClippingListFragment = clippingListFragment;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mClippingListPresenter = clippingListPresenter;
	}

	@Override
	public int getCount() {
		return mClippingListPresenter.getListClipping().size();
	}

	@Override
	public ClippingModel getItem(int position) {
		return mClippingListPresenter.getListClipping().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.clipping_list_item, null);
			holder.mCbClipping = (CheckBox) convertView.findViewById(R.id.cb_select);
			holder.ivClippingIcon = (ImageView) convertView
					.findViewById(R.id.iv_item_clipping_list_clipping_icon);
			holder.ivDownloadIcon = (ImageView) convertView
					.findViewById(R.id.iv_item_clipping_list_download);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_item_clipping_list_numbre);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		ClippingModel clippingModel = mClippingListPresenter.getListClipping().get(position);

		// Checkbox state comes from the presenter's array, which must be at least as long as the
		// clipping list or this index throws.
		holder.mCbClipping.setChecked(mClippingListPresenter.getListDataCheckbox()[position]);
		holder.ivDownloadIcon.setTag(position);

		// The checkbox is shown only while the presenter reports edit mode; otherwise GONE so it
		// takes no space.
		if (mClippingListPresenter.isEdit()) {
			holder.mCbClipping.setVisibility(View.VISIBLE);
		} else {
			holder.mCbClipping.setVisibility(View.GONE);
		}

		if (mVisibilityButtonDownload) {
			holder.ivDownloadIcon.setVisibility(View.VISIBLE);
		} else {
			holder.ivDownloadIcon.setVisibility(View.GONE);
		}

		// Both clickable views carry the position so onClick can index the list and the checkbox
		// array.
		holder.mCbClipping.setTag(position);

		// The thumbnail is reloaded from disk on every bind. A missing file falls back to the
		// noimage drawable, so deleted files do not break the row.
		File mFile = new File(clippingModel.getFilePath());
		if (mFile.exists()) {
			holder.ivClippingIcon.setImageURI(Uri.fromFile(mFile));
		} else {
			holder.ivClippingIcon.setImageResource(R.drawable.noimage);
		}

		String pageName = mClippingListPresenter.getPageName(clippingModel.getPageNumber());
		// A page name starting with "*" is shown as blank, so "*3" gives an empty label while "12"
		// is shown unchanged.
		if (pageName.startsWith("*")) {
			holder.tvNumber.setText("");
		} else {
			holder.tvNumber.setText(pageName);
		}

		holder.ivDownloadIcon.setOnClickListener(this);
		holder.mCbClipping.setOnClickListener(this);

		// This permission check prompts at most once per adapter. A toast appears when the system says to
		// show a rationale. Otherwise the request is made with request code 1, and the result goes
		// to the activity's onRequestPermissionsResult.
		if (!mPermissionChecked && ContextCompat.checkSelfPermission(mClippingListFragment.getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			mPermissionChecked = true;
			// Nếu quyền truy cập bị tắt
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					mClippingListFragment.getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Cần cấp quyền
				Toast.makeText(mClippingListFragment.getActivity(),
						"パーミッションがOFFになっています。", Toast.LENGTH_SHORT).show();
			} else {
				// Request code 1 identifies this request when the hosting activity receives the
				// result.
				ActivityCompat.requestPermissions(mClippingListFragment.getActivity(),
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1);
			}
		}
		return convertView;
	}

	/**
	 * Only rows bound afterwards pick up the new value; rows already on screen keep their icon
	 * state until rebound.
	 */
	public void setVisibilityButtonDownload(boolean isVisibilityButtonDownload) {
		this.mVisibilityButtonDownload = isVisibilityButtonDownload;
	}

	static class ViewHolder {
		public TextView tvNumber;
		public ImageView ivClippingIcon;
		public ImageView ivDownloadIcon;
		private CheckBox mCbClipping;
	}

	@Override
	public void onClick(View view) {
		// The row is found through the position tag set in getView.
		final ClippingModel clippingModel = mClippingListPresenter.getListClipping()
				.get((Integer) view.getTag());

		if (clippingModel != null) {

			if (view.getId() == R.id.iv_item_clipping_list_download) {
				// Nếu có quyền thì cho download Clipping
				if (mClippingListPresenter.downloadClipping(clippingModel) == 1) {
					final Toast mToast = Toast.makeText(mClippingListFragment.getActivity(),
							mClippingListFragment.getResources().getString(
									R.string.clipping_message_download_clipping_success),
							Toast.LENGTH_SHORT);
					mToast.show();
					// The Handler is created on the click's thread, and it cancels the toast 2000
					// ms after it is shown.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mToast.cancel();
						}
					}, 2000L);
				} else // Alert dialog thông báo hết quyền truy cập
				{
					CommonUtils.showMessageDialog(mClippingListFragment.getActivity(), null,
							mClippingListFragment.getActivity().getResources().getString(
									R.string.clipping_message_alert_no_permission_for_saving), null);
				}
			} else if (view.getId() == R.id.cb_select) {

				CheckBox cb = (CheckBox) view;
				// The CheckBox has already flipped its own state when the click arrives, so
				// isChecked is the new value copied into the presenter array.
				mClippingListPresenter.getListDataCheckbox()[(Integer) view.getTag()] = cb
						.isChecked();

				// The shared button reads "deselect all" when every item is selected after this
				// change, and "select all" otherwise.
				if (mClippingListPresenter.isSelectAll()) {
					mClippingListPresenter.setTextBntSelectDeselectAll(R.string.clipping_button_deselect_all);
				} else {
					mClippingListPresenter.setTextBntSelectDeselectAll(R.string.clipping_button_select_all);
				}
			}
		}
	}
}
