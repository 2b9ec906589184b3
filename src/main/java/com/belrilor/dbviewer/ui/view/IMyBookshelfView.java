/*
 * Contract for the bookshelf grid screen. Callers read items, count, columns and selection by
 * position, and ask whether a position may be reordered before moving it. They get a Picasso
 * instance and a cover mask, check free space for a book, and show or hide search loading, which
 * receives the running AsyncTask.
 */
package com.belrilor.dbviewer.ui.view;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.belrilor.dbviewer.model.entity.BookEntity;
import com.squareup.picasso.Picasso;

public interface IMyBookshelfView {
    boolean canReorder(int position);

    void notifyDataSetChanged();

    void reloadAllStableId();

    boolean isDetailMode();

    void reorderItems(int originalPosition, int currentPosition);

    int getColumnCount();

    Picasso getPicasso();

    Bitmap getMask(int width, int height);

    Object getItem(int position);

    Paint getMaskPaint();

    int getCount();

    void setSelected(int position, boolean selected);

    boolean isNotEnoughFreeSpace(BookEntity book);

    void showSearchLoading(AsyncTask<Void, Void, Void> task);
    void showSearchEmptyDialog();
    void hideSearchLoading();

    boolean isSelected(int position);
}
