package com.belrilor.dbviewer.sdk.ui.view;

/**
 * The catalog screen, told by its presenter when the table of contents has been loaded.
 */
public interface ICatalogView {
    void notifyDataSetChangedCatalogAdapter();
}
