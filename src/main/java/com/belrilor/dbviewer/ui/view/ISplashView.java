/*
 * Splash screen contract for the default-book download dialog, its timeout message, and opening
 * the bookshelf.
 */
package com.belrilor.dbviewer.ui.view;

public interface ISplashView {
    void showProgressDialogDownloadBookDefault();
    void dismissProgressDialogDownloadBookDefault();
    void goMyBookshelf();
    void showMessageTimeOutGetBookDefault();
}
