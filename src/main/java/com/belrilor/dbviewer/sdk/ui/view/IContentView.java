package com.belrilor.dbviewer.sdk.ui.view;

/**
 * The content list screen, told by its presenter when the content list has been loaded.
 */
public interface IContentView {
    void notifyDataSetChangedContentAdapter();
}
