package com.belrilor.dbviewer.sdk.ui.view;

/**
 * The page list screen, told by its presenter when the pages have been read.
 */
public interface IPageListView {
    void notifyDataSetChanged();
}
