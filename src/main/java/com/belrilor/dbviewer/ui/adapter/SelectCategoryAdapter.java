/*
 * Lists categories for a single choice, indenting each row's icon by the category level and
 * showing a check icon only on the selected row. The selected index is held here and starts at 0,
 * so the first row is checked until setSelectedItem changes it.
 */
package com.belrilor.dbviewer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.SelectCategoryEntity;

import java.util.List;

public class SelectCategoryAdapter extends BaseAdapter {
	private List<SelectCategoryEntity> mDataList;
	private LayoutInflater mInflater;
	private int mSelectedPosition = 0;
	/**
	 * Indent per level in whole pixels, since the dimension is truncated to int.
	 */
	private int mLevelRange;
	
	public SelectCategoryAdapter(Context context, List<SelectCategoryEntity> dataList) {
		mInflater = LayoutInflater.from(context);
		mDataList = dataList;
		mLevelRange = (int) context.getResources().getDimension(R.dimen.select_category_level_range);
	}
	
	/**
	 * Only stores the index and redraws nothing; each row picks it up in its next getView.
	 */
	public void setSelectedItem(int position) {
		mSelectedPosition = position;
	}
	
	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_select_category_screen, parent, false);
			holder = new ViewHolder();
			findViews(holder, convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		SelectCategoryEntity item = (SelectCategoryEntity) getItem(position);
		updateView(holder, item, position);
		
		// The check is set on every call, outside updateView's position check, so a selection
		// change shows even on a row that skips rebinding.
		if (mSelectedPosition == position) {
			holder.mCheckView.setVisibility(View.VISIBLE);
		} else {
			holder.mCheckView.setVisibility(View.GONE);
		}		
		
		return convertView;
	}
	
	private void findViews(ViewHolder holder, View view) {
		holder.mNameText = (TextView) view.findViewById(R.id.tv_name);
		holder.mIconView = (ImageView) view.findViewById(R.id.iv_category_icon);
		holder.mCheckView = (ImageView) view.findViewById(R.id.iv_category_check_icon);
	}	

	private void updateView(ViewHolder holder, SelectCategoryEntity item, int position) {
		// Text and indent are rebound only when the holder last showed a different position, so a
		// row redrawn at the same position keeps its earlier text and margin. For example, a range
		// of 16 px and level 2 give a 32 px left margin.
		if (holder.mPosition != position) {
			holder.mNameText.setText(item.getName());
			holder.mPosition = position;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.mIconView.getLayoutParams();
			layoutParams.leftMargin = mLevelRange * item.getLevel();
		}
	}

	public static class ViewHolder {
		public TextView mNameText;
		public int mPosition = -1;
		public ImageView mIconView;
		public ImageView mCheckView;
	}
}
