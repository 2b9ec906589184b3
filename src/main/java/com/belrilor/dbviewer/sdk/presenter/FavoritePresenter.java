/*
 * Factory for bookmark presenters: createInstance builds the subclass registered in mClass by
 * reflection, or the base class when none is registered, and returns null when reflection fails.
 */
package com.belrilor.dbviewer.sdk.presenter;

public class FavoritePresenter {
    protected static Class<? extends FavoritePresenter> mClass = null;

    public static FavoritePresenter createInstance()
    {
        if (mClass == null) {
            return new FavoritePresenter();
        }
        else {
            try {
                return mClass.newInstance();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean addBookmark(String bookId, String path, String imagePath, int option, String text) {
        return false;
    }
}
