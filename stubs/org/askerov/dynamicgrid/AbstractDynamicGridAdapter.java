/*
 * Replacement for AbstractDynamicGridAdapter of the third-party DynamicGrid library
 * (org.askerov.dynamicgrid), which no registry here serves. Written from this project's callers
 * only (MyBookshelfAdapter, BaseDynamicGridAdapter, DynamicGridView); it is not the library's code.
 */
package org.askerov.dynamicgrid;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for DynamicGridView. Item ids are stable: each item added through addAllStableId gets
 * its own id, which follows the item when it is reordered. Items are keyed by equals/hashCode,
 * so entities without them are keyed by identity.
 */
public abstract class AbstractDynamicGridAdapter extends BaseAdapter {
    private final HashMap<Object, Integer> mIdMap = new HashMap<Object, Integer>();
    private int mNextStableId = 0;

    /**
     * Called by DynamicGridView while a cell is dragged, each time the hovered cell crosses the
     * cell at newPosition. The item at originalPosition must end up at newPosition.
     */
    public abstract void reorderItems(int originalPosition, int newPosition);

    public abstract int getColumnCount();

    /**
     * Whether the item at position may be dragged, or be displaced by a dragged item.
     */
    public abstract boolean canReorder(int position);

    protected void addAllStableId(List<?> items) {
        for (Object item : items) {
            mIdMap.put(item, mNextStableId++);
        }
    }

    protected void clearStableIdMap() {
        mIdMap.clear();
    }

    /**
     * Items that were never added through addAllStableId have no id.
     */
    @Override
    public long getItemId(int position) {
        Integer id = mIdMap.get(getItem(position));
        return id != null ? id : AdapterView.INVALID_ROW_ID;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
