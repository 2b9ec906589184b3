/*
 * Replacement for BaseDynamicGridAdapter of the third-party DynamicGrid library
 * (org.askerov.dynamicgrid), which no registry here serves. Written from this project's callers
 * only (DynamicDownloadItemAdapter, DownloadItemScreen); it is not the library's code.
 */
package org.askerov.dynamicgrid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the items, so a drag reorders this adapter's list and not the caller's.
 * Subclasses provide getView.
 */
public abstract class BaseDynamicGridAdapter extends AbstractDynamicGridAdapter {
    private final List<Object> mItems = new ArrayList<Object>();
    private int mColumnCount;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mColumnCount = columnCount;
        init(items);
    }

    /**
     * Appends the items and gives them stable ids. The caller calls notifyDataSetChanged.
     */
    public void init(List<?> items) {
        addAllStableId(items);
        mItems.addAll(items);
    }

    /**
     * Drops every item and id. The caller calls notifyDataSetChanged.
     */
    public void clear() {
        clearStableIdMap();
        mItems.clear();
    }

    public List<Object> getItems() {
        return mItems;
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        DynamicGridUtils.reorder(mItems, originalPosition, newPosition);
        notifyDataSetChanged();
    }

    @Override
    public boolean canReorder(int position) {
        return true;
    }
}
