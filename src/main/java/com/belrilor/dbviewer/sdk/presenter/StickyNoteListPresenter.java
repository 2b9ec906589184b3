/*
 * Keeps the sticky notes of one book, filtered by color, with a parallel selection flag per note,
 * and drives bulk select and delete for a list view. filter loads the notes of the chosen color
 * from StickyNoteDbAccess. For the system filter it also merges in book news entries as gray notes
 * ordered by page, and it switches swipe deletion in the view. Notes colored Color.GRAY, which
 * include the merged news entries, are left out of selection counts, the select-all check and bulk
 * deletion. filter calls into the view, so it and setBookId need the constructor that takes a
 * view.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.content.Context;
import android.graphics.Color;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookNewsModel;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.model.database.StickyNoteDbAccess;
import com.belrilor.dbviewer.sdk.ui.view.IStickyNoteListView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class StickyNoteListPresenter {
    private Context mContext;
    private String mBookId;
    /**
     * Menu item id of the active filter; it is 0 until the first filter call stores an id.
     */
    private int mCurrentType;

    private StickyNoteDbAccess mDbAccess;

    private List<StickyNoteModel> mStickyNotes;
    private List<Boolean> mIsSelected;

    /**
     * News entries added through addBookNew; they are shown only under the system filter and are
     * turned into note models again on each filter call.
     */
    private List<BookNewsModel> mSystemStickyNotes;

    private IStickyNoteListView mIStickyNoteListView;


    public StickyNoteListPresenter(Context c) {
        mContext = c;
        mStickyNotes = new ArrayList<>();
        mIsSelected = new ArrayList<>();
        mDbAccess = new StickyNoteDbAccess(c);

        mSystemStickyNotes = new ArrayList<>();
    }

    public StickyNoteListPresenter(Context c, IStickyNoteListView stickyNoteListView) {
        mContext = c;
        mIStickyNoteListView = stickyNoteListView;
        mStickyNotes = new ArrayList<>();
        mIsSelected = new ArrayList<>();
        mDbAccess = new StickyNoteDbAccess(c);

        mSystemStickyNotes = new ArrayList<>();
    }

    public void addBookNew(BookNewsModel bm) {
        mSystemStickyNotes.add(bm);
    }

    public void setBookId(String bookId) {
        mBookId = bookId;
        // If the all filter is already active, -3 reapplies it so the notes for the new book id
        // are loaded.
        filter(mCurrentType == R.id.v_sticky_filter_all ? -3 : R.id.v_sticky_filter_all);
    }

    public List<StickyNoteModel> getStickyNotes() {
        return mStickyNotes;
    }
    /**
     * The position must lie within the list loaded by the last filter call.
     */
    public void selectItem(int position, boolean b) {
        mIsSelected.set(position, b);
    }
    public boolean isSelected(int position) {
        return mIsSelected.get(position);
    }

    public void filter(int itemId) {
        if (mCurrentType == itemId) {
            // 既に絞り込み済みの状態なので処理しない。
            return;
        }
        // -3 means reload the current filter; it gets past the check above because filter never
        // stores -3 in mCurrentType.
        if (itemId == -3)
            itemId = mCurrentType;

        // Any item id not matched below, including the system filter, keeps this color and turns
        // swipe deletion off.
        int color = Constant.STICKY_NOTE_SYSTEM;

        if (itemId == R.id.v_sticky_filter_all) {
            color = Constant.STICKY_COLOR_ALL;
            mIStickyNoteListView.setSwipeDelete(true);
        } else if (itemId == R.id.v_sticky_filter_red) {
            color = CommonUtils.getColor(mContext, R.color.viewdb_sticky_note_red);
            mIStickyNoteListView.setSwipeDelete(true);
        } else if (itemId == R.id.v_sticky_filter_blue) {
            color = CommonUtils.getColor(mContext, R.color.viewdb_sticky_note_blue);
            mIStickyNoteListView.setSwipeDelete(true);
        } else if (itemId == R.id.v_sticky_filter_yellow) {
            color = CommonUtils.getColor(mContext, R.color.viewdb_sticky_note_yellow);
        } else {
            mIStickyNoteListView.setSwipeDelete(false);
        }

        mStickyNotes.clear();
        mIsSelected.clear();
        // Stored notes for the book and color come first; the news entries are then placed among
        // them by page.
        mStickyNotes.addAll(mDbAccess.getAllStickyNotes(mBookId, color));
        if (mSystemStickyNotes != null && color == Constant.STICKY_NOTE_SYSTEM) {
            for (BookNewsModel bm : mSystemStickyNotes) {
                // Id 0 and Color.GRAY mark these as news entries; the float geometry is truncated
                // to int.
                StickyNoteModel sm = new StickyNoteModel(0, mBookId, bm.getPageNo(),
                        Color.GRAY, ((int) bm.getX()), ((int) bm.getY()), ((int) bm.getWidth()), ((int) bm.getHeight()), null, bm.getText());
                insertItem(sm);
            }
        }

        // One false flag per note, so index i in mIsSelected refers to note i.
        int count = mStickyNotes.size();
        while (count-- > 0) {
            mIsSelected.add(false);
        }

        mCurrentType = itemId;
    }

    /**
     * Inserts before the first note whose page is equal or higher, e.g. with notes on pages 2, 5
     * and 9 an entry for page 5 goes in at index 1, ahead of the existing page-5 note; page order
     * is kept only if the list was already ordered.
     */
    private void insertItem(StickyNoteModel sm) {
        int count = mStickyNotes.size();
        if (count == 0) {
            mStickyNotes.add(sm);
        } else {
            for (int i = 0; i < count; i++) {
                StickyNoteModel temp = mStickyNotes.get(i);
                if (temp.getPageNumber() >= sm.getPageNumber()) {
                    mStickyNotes.add(i, sm);
                    return;
                }
            }
            // 全ての付箋より後ろのページなので末尾に追加
            mStickyNotes.add(sm);
        }
    }

    public void selectAllItems(boolean b) {
        for (int i = 0; i < mIsSelected.size(); i++) {
            mIsSelected.set(i, b);
        }
    }

    /**
     * Gray notes count as selected, so a list with only gray notes, or an empty list, reports
     * true.
     */
    public boolean isAllItemSelected() {
        for (int i = 0; i < mIsSelected.size(); i++) {
            StickyNoteModel note = mStickyNotes.get(i);
            if (!mIsSelected.get(i) && note.getStickyColor() != Color.GRAY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the notes that can be selected, i.e. every note that is not gray.
     */
    public int countItemDefault() {
        int count = 0;
        for (int i = 0; i < mIsSelected.size(); i++) {
            StickyNoteModel sm = mStickyNotes.get(i);
            if (sm.getStickyColor() != Color.GRAY) {
                count++;
            }
        }
        return count;
    }

    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < mIsSelected.size(); i++) {
            StickyNoteModel note = mStickyNotes.get(i);
            if (mIsSelected.get(i) && note.getStickyColor() != Color.GRAY) {
                count++;
            }
        }
        return count;
    }

    /**
     * Deletes from the database while leaving both lists untouched during the loop, then reloads
     * the current filter once so both lists shrink together.
     */
    public void deleteAllSelected() {
        boolean isDeleted = false;
        for (int i = 0; i < mIsSelected.size(); i++) {
            StickyNoteModel note = mStickyNotes.get(i);
            if (mIsSelected.get(i) && note.getStickyColor() != Color.GRAY) {
                mDbAccess.deleteStickyNote(mStickyNotes.get(i));
                isDeleted = true;
            }
        }
        if (isDeleted)
            filter(-3);
    }

    public boolean insertSticky(StickyNoteModel sticky) {
        if (sticky != null) {
            // The database layer reports a failed insert as -1.
            return mDbAccess.insertStickyNote(sticky) != -1L;
        }
        return false;
    }

    public boolean updateSticky(StickyNoteModel sticky) {
        if (sticky != null) {
            mDbAccess.updateStickyNote(sticky);
            // Returns true for any non-null note without checking the update result.
            return true;
        }
        return false;
    }

    public StickyNoteModel getSticky(int id) {
        return mDbAccess.getStickyNotes(id);
    }

    public void deleteSticky(StickyNoteModel sticky) {
        mDbAccess.deleteStickyNote(sticky);
    }

    public List<StickyNoteModel> selectStickyOnPage(String pageNo) {
        return mDbAccess.getStickyNotesOnPage(pageNo);
    }
}
