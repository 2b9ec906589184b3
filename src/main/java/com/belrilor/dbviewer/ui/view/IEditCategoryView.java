/*
 * Lets a caller turn a string resource id into text through the view.
 */
package com.belrilor.dbviewer.ui.view;

public interface IEditCategoryView {
    String getResourcesString(int textRes);
}
