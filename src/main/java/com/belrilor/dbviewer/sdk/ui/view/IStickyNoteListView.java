package com.belrilor.dbviewer.sdk.ui.view;

/**
 * The sticky note list screen, used by its presenter and its list adapter.
 */
public interface IStickyNoteListView {
    /**
     * @param isSwipe true when the current filter allows swipe-to-delete
     */
    void setSwipeDelete(boolean isSwipe);

    boolean isEditMode();

    boolean isSelected(int position);

    /**
     * @return the name of the page with this number
     */
    String getPageName(int pageNumber);
}
