/*
 * Shows a category tree as an indented list whose rows come from the EditCategoryPresenter's list
 * of DataAdapterCategory entries. Each row's left margin grows with the entry's level, and a
 * marker shows the selected category. When no category is selected, the marker is on every
 * top-level row. A row tap forwards its position to the EditCategoryScreen.
 */
package com.belrilor.dbviewer.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.presenter.EditCategoryPresenter;
import com.belrilor.dbviewer.ui.fragment.EditCategoryScreen;

public class EditCategoryAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * LayoutInflater is used for associates the layout file with the activity.
     */
    private LayoutInflater mInflater;

    /**
     * EditCategoryPresenter using update data for adapter category list.
     */
    private EditCategoryPresenter mEditCategoryPresenter;

    /**
     * EditCategoryListScreen using select/deselect 1 category of list data category
     */
    private EditCategoryScreen mEditCategoryListScreen;

    /**
     * The inflater comes from the screen's activity, so the fragment must be attached when the
     * adapter is built.
     */
    public EditCategoryAdapter(EditCategoryScreen screen, EditCategoryPresenter presenter) {
        mEditCategoryListScreen = screen;
        mInflater = screen.getActivity().getLayoutInflater();
        mEditCategoryPresenter = presenter;
    }

    @Override
    public int getCount() {
        // The count is read from the presenter on every call, because the adapter holds no list of
        // its own.
        return mEditCategoryPresenter.getListDataAdapterCategory().size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are fetched directly from the presenter in getView, so this returns null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        EditCategoryHolder holder;

        // The cast assumes every list element is a DataAdapterCategory.
        EditCategoryPresenter.DataAdapterCategory dataCategoryItem = (EditCategoryPresenter.DataAdapterCategory) mEditCategoryPresenter.getListDataAdapterCategory().get(position);

        if (rowView == null) {
            holder = new EditCategoryHolder();
            rowView = mInflater.inflate(R.layout.item_edit_category_screen, parent, false);
            holder.mTvCategory = (TextView) rowView.findViewById(R.id.tv_edit_category_name_folder);
            holder.mIvSelect = (ImageView) rowView.findViewById(R.id.iv_edit_category_select);
            holder.mRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.rl_category_item);
            // The same LayoutParams object is kept and edited in place on every bind.
            holder.mLayoutParams = (FrameLayout.LayoutParams) holder.mRelativeLayout.getLayoutParams();
            rowView.setTag(holder);
        } else {
            holder = (EditCategoryHolder) rowView.getTag();
        }
        // With no selection, rows at level 0 show the marker; otherwise only the row whose
        // category id matches the selected one does.
        if (mEditCategoryPresenter.getCategoryEditOnClickSelect() == null) {
            if (dataCategoryItem.getLevel() == 0) {
                holder.mIvSelect.setVisibility(View.VISIBLE);
            } else {
                holder.mIvSelect.setVisibility(View.GONE);
            }
        } else if (mEditCategoryPresenter.getCategoryEditOnClickSelect().getCategoryId() == dataCategoryItem.getCategoryEntity().getCategoryId()) {
            holder.mIvSelect.setVisibility(View.VISIBLE);
        } else {
            holder.mIvSelect.setVisibility(View.GONE);
        }
        // The position is kept as the tag so onClick can tell which row was tapped.
        holder.mRelativeLayout.setTag(position);
        holder.mRelativeLayout.setOnClickListener(this);
        holder.mTvCategory.setText(dataCategoryItem.getCategoryEntity().getCategoryName());
        holder.mID = dataCategoryItem.getCategoryEntity().getCategoryId();
        // Indent is 50 per level, so a level-2 row gets a left margin of 100.
        holder.mLayoutParams.leftMargin = 50 * dataCategoryItem.getLevel();
        // Needed because the margin was changed on the existing params object, which the layout
        // would not otherwise remeasure.
        holder.mRelativeLayout.requestLayout();
        return rowView;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // The tag is the boxed position set in getView, and it is unboxed here.
            int position = (int) v.getTag();
            if (position >= 0) {
                mEditCategoryListScreen.updateDataButtonCategoryList(position);
            }
        }
    }

    /**
     * Holds a row's views, its reused LayoutParams and the bound category id.
     */
    public static class EditCategoryHolder {
        public FrameLayout.LayoutParams mLayoutParams;
        public TextView mTvCategory;
        public ImageView mIvSelect;
        public RelativeLayout mRelativeLayout;
        public int mID;
    }
}
