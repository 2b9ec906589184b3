/*
 * Contract a category screen implements so callers can read its preferences, refresh its list, set
 * button and title text, and reach its BookPresenter.
 */
package com.belrilor.dbviewer.ui.view;

import android.content.SharedPreferences;

import com.belrilor.dbviewer.presenter.BookPresenter;

public interface ICategoryView {
    SharedPreferences getSharedPreferences();
    void notifyDataSetChangedCategory();
    void setActionListViewCategory();
    void setTextBntSelectDeselectAll(int textRes);
    void setTextTitle(int textRes);
    void setTextTitle(String title);
    BookPresenter getBookPresenter();
}
