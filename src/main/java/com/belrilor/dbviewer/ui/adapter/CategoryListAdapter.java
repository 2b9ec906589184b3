/*
 * Backs a category list from data owned by the presenter: names come from its category list and
 * checkbox states from a boolean array indexed by the same position. In edit mode each row shows a
 * checkbox and an edit icon; otherwise it shows a next arrow, and only for categories that have
 * children. Each clickable view carries its row position as its tag, so one click handler can look
 * the entity up again. The handler then records a selection, drills into a category, or pushes the
 * edit screen.
 */
package com.belrilor.dbviewer.ui.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.presenter.CategoryPresenter;
import com.belrilor.dbviewer.ui.fragment.CategoryListScreen;
import com.belrilor.dbviewer.ui.fragment.EditCategoryScreen;

public class CategoryListAdapter extends BaseAdapter implements
		View.OnClickListener {

	private LayoutInflater mInflater;
	private CategoryPresenter mCategoryPresenter;
	private CategoryListScreen mCategoryListScreen;

	public CategoryListAdapter(CategoryListScreen pCategoryListScreen,
			CategoryPresenter pCategoryPresenter) {
		mCategoryListScreen = pCategoryListScreen;
		mInflater = mCategoryListScreen.getActivity().getLayoutInflater();
		mCategoryPresenter = pCategoryPresenter;
	}

	@Override
	public int getCount() {
		// The count follows whatever list the presenter currently holds, so the adapter has to be
		// notified after the presenter reloads.
		return mCategoryPresenter.getmListDataCategory().size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryEntity entity = (CategoryEntity) mCategoryPresenter.getmListDataCategory().get(
				position);
		// The holder caches the child views once per inflated row, so recycled rows skip
		// findViewById.
		CategoryHolder theHolder = null;
		if (convertView == null) {
			// not recycled
			theHolder = new CategoryHolder();
			convertView = mInflater.inflate(R.layout.item_category_list_screen,
					parent, false);
			theHolder.nameCategory = (TextView) convertView
					.findViewById(R.id.tv_item_name);
			theHolder.mCbCategory = (CheckBox) convertView
					.findViewById(R.id.cb_select);
			theHolder.ivNext = (ImageView) convertView
					.findViewById(R.id.iv_next);
			theHolder.ivEdit = (ImageView)convertView.findViewById(R.id.iv_ico_edit);
			convertView.setTag(theHolder);
		} else {
			// recycled
			theHolder = (CategoryHolder) convertView.getTag();
		}

		theHolder.nameCategory.setText(entity.getCategoryName());

		// The checkbox array must be at least as long as the category list, because the same
		// position indexes both.
		theHolder.mCbCategory.setChecked(mCategoryPresenter
				.getmListDataCheckbox()[position]);
		
		
		// Tags are reset on every bind because recycled views move between positions; a stale tag
		// would make a click act on another row's entity.
		theHolder.mCbCategory.setTag(position);
		theHolder.ivNext.setTag(position);
		theHolder.ivEdit.setTag(position);
		theHolder.nameCategory.setTag(position);

		if (mCategoryPresenter.isEdit()) {
			theHolder.mCbCategory.setVisibility(View.VISIBLE);
			theHolder.ivEdit.setVisibility(View.VISIBLE);
			theHolder.ivNext.setVisibility(View.GONE);
		} else {
			theHolder.mCbCategory.setVisibility(View.GONE);
			theHolder.ivEdit.setVisibility(View.GONE);
			// Leaf categories get no arrow, so they cannot be drilled into.
			if (mCategoryPresenter.isParentHasChild(entity.getCategoryId())) {
				theHolder.ivNext.setVisibility(View.VISIBLE);
			} else {
				theHolder.ivNext.setVisibility(View.GONE);
			}

		}

		theHolder.mCbCategory.setOnClickListener(this);
		theHolder.ivNext.setOnClickListener(this);
		theHolder.ivEdit.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cb_select:
			CheckBox checkBox = (CheckBox) v;
			// The click has already toggled the box, so its new state is copied into the
			// presenter's array at the tagged position. The select/deselect-all label is then set
			// from isSelectAll.
			mCategoryPresenter.getmListDataCheckbox()[(Integer) v.getTag()] = checkBox.isChecked();
			if (mCategoryPresenter.isSelectAll()) {
				mCategoryPresenter
						.setTextBntSelectDeselectAll(R.string.category_list_screen_deselect_all);
			} else {
				mCategoryPresenter
						.setTextBntSelectDeselectAll(R.string.category_list_screen_select_all);
			}
			break;

		case R.id.iv_next:
			// The tapped entity is fetched through the row's tag. Its name becomes the title
			// before loadData receives its id. notifyDataSetChanged then redraws from the list the
			// presenter now holds, and the screen refreshes its back-folder state.
			mCategoryPresenter.setTextTitle(((CategoryEntity) mCategoryPresenter.getmListDataCategory().get((Integer)v.getTag())).getCategoryName());
			mCategoryPresenter.loadData(((CategoryEntity) mCategoryPresenter.getmListDataCategory().get((Integer)v.getTag())).getCategoryId());
			notifyDataSetChanged();
			mCategoryListScreen.updateStatusFolderBack();
			break;

		case R.id.iv_ico_edit:
			Bundle bud = new Bundle();
			int type = mCategoryPresenter.getCategoryType();
			// The receiving screen has to read these exact key strings to get the category type
			// and the tapped entity.
			bud.putInt("CATEGORY_TYPE_PARAM_NAME", type);
			bud.putSerializable("CATEGORY_SELECT", (CategoryEntity) mCategoryPresenter.getmListDataCategory().get((Integer)v.getTag()));
			mCategoryListScreen.pushScreen(EditCategoryScreen.class, bud);
			break;
		}
	}

	/**
	 * Per-row cache of child views, stored as the row view's tag.
	 */
	static class CategoryHolder {
		private TextView nameCategory;
		private CheckBox mCbCategory;
		private ImageView ivNext;
		private ImageView ivEdit;
	}

}
