/*
 * Shows a tree of catalog entries as a flat, indented list, reading rows live from
 * CatalogPresenter.getListCatalogShow on every adapter call. Each row has a colour marker, a name
 * and an expand arrow, indented by its level. Tapping the marker or arrow flips the entry's isShow
 * flag and calls the presenter's insertBookIndex or deleteBookIndex before rebinding. Tapping the
 * name logs the linked page to analytics, returns it to the hosting activity as a RESULT_OK "page"
 * extra, and finishes that activity.
 */
package com.belrilor.dbviewer.sdk.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.CatalogModel;
import com.belrilor.dbviewer.sdk.presenter.CatalogPresenter;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.belrilor.dbviewer.sdk.ui.fragment.CatalogFragment;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;

/**
 * Adapter viết Catalog
 * 
 *
 */
public class CatalogAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * The presenter owns the shown list; this adapter keeps no copy, so count, items and clicks
	 * all see its current contents.
	 */
	private LayoutInflater mInflater;
	private CatalogPresenter mCatalogPresenter;
	private CatalogFragment mCatalogFragment;

	public CatalogAdapter(Context context, CatalogFragment catalogFragment,
			CatalogPresenter catalogPresenter) {
		mInflater = LayoutInflater.from(context);
		this.mCatalogPresenter = catalogPresenter;
		this.mCatalogFragment = catalogFragment;

	}

	@Override
	public int getCount() {
		return mCatalogPresenter.getListCatalogShow().size();
	}

	@Override
	public Object getItem(int position) {
		return mCatalogPresenter.getListCatalogShow().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Recycled rows reuse the ViewHolder stored in the tag, so every field below must be reset
		// on each bind to avoid showing a previous row's state.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.catalog_list_item, parent, false);
			holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
			// This cast requires the parent of rl_item to be a FrameLayout. The params object is
			// cached once per row view and changed in place on every bind.
			holder.layoutParams = (FrameLayout.LayoutParams) holder.relativeLayout
					.getLayoutParams();
			holder.viewColor = convertView.findViewById(R.id.v_color);
			holder.tvItem = (TextView) convertView.findViewById(R.id.tv_item);
			holder.ivExpand = (ImageView) convertView.findViewById(R.id.iv_expand);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		CatalogModel catalogModel = mCatalogPresenter.getListCatalogShow().get(position);

		// A non-empty colour must be in a format Color.parseColor accepts, such as "#FF0000", or
		// it throws IllegalArgumentException; a null or empty colour gives a transparent marker.
		if (!TextUtils.isEmpty(catalogModel.getColor())) {
			holder.viewColor.setBackgroundColor(Color.parseColor(catalogModel.getColor()));
		} else {
			holder.viewColor.setBackgroundColor(Color.TRANSPARENT);
		}

		// The position tag lets onClick find the clicked row in the presenter list.
		holder.viewColor.setTag(position);
		holder.viewColor.setOnClickListener(this);

		// Thêm marginStart
		holder.layoutParams.setMarginStart((catalogModel.getLevel() - 1) * 30);
		holder.relativeLayout.setVisibility(View.VISIBLE);
		// The margin set above is (level − 1) × 30 pixels, so level 1 sits flush and level 3 is
		// indented 60. Reassigning the params makes the new margin take effect on recycled rows.
		holder.relativeLayout.setLayoutParams(holder.layoutParams);

		holder.tvItem.setText(catalogModel.getName());
		holder.tvItem.setTag(position);
		holder.tvItem.setOnClickListener(this);

		// INVISIBLE rather than GONE keeps the arrow's space, so names stay aligned whether or not
		// a row can expand.
		holder.ivExpand.setVisibility(mCatalogPresenter.isVisibility(catalogModel.getId()) ? View.VISIBLE : View.INVISIBLE);

		// Nếu có list tiếp theo thì icon mũi tên ở dưới.
		// Nếu không, sẽ ẩn icon với trạng thái invisible.
		if (catalogModel.isShow()) {
			// The arrow points down (0°) when expanded and is turned −90° when collapsed.
			holder.ivExpand.setRotation(0);
		} else {
			holder.ivExpand.setRotation(-90);
		}
		holder.ivExpand.setTag(position);
		holder.ivExpand.setOnClickListener(this);
		return convertView;
	}

	static class ViewHolder {
		public RelativeLayout relativeLayout;
		public FrameLayout.LayoutParams layoutParams;
		public View viewColor;
		public TextView tvItem;
		public ImageView ivExpand;
	}

	@Override
	public void onClick(View v) {
		// The tag is the row's position at bind time, read before the presenter changes the list.
		CatalogModel catalogModel = mCatalogPresenter.getListCatalogShow()
				.get((Integer) v.getTag());

		// Marker and arrow share the toggle: collapsing hands the model to deleteBookIndex, and
		// expanding passes the row position and item id to insertBookIndex.
		if (v.getId() == R.id.v_color || v.getId() == R.id.iv_expand) {
			if (catalogModel.isShow()) {
				catalogModel.setIsShow(false);
				mCatalogPresenter.deleteBookIndex(catalogModel);
			} else {
				catalogModel.setIsShow(true);
				mCatalogPresenter.insertBookIndex((Integer) v.getTag(), catalogModel.getId());
			}
			// A rebind is needed because the list length and the arrow rotation may both have
			// changed.
			notifyDataSetChanged();
		} else if (v.getId() == R.id.tv_item) {
			// The intent is not started here. It only carries the "page" extra back through
			// setResult to whoever opened the hosting activity.
			Intent intent = new Intent(mCatalogFragment.getActivity(), ViewDBActivity.class);

			Log.d("Tester", "link page no: " + catalogModel.getLinkPageNo());
			intent.putExtra("page", catalogModel.getLinkPageNo());

			// AnalyticsTracker
			AnalyticsTrackers.getInstance().sendGaIndex(catalogModel.getLinkPageNo());

			mCatalogFragment.getActivity().setResult(Activity.RESULT_OK, intent);
			mCatalogFragment.getActivity().finish();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
