/*
 * Searches the full text of each page for the words of a query and builds grouped result rows for
 * a search view. search splits the query on whitespace and matches each word case-insensitively
 * against every page text. For each page that qualifies, it adds a group header followed by one
 * row per match and records the page number, counted from 1. Whether a page qualifies depends on
 * AND or OR mode, and pages are visited in ascending or descending order. setData and changeSort
 * rerun the last query, so the results follow new text or a new order.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.app.Activity;
import android.text.TextUtils;

import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.SearchModel;
import com.belrilor.dbviewer.sdk.ui.view.ISearchView;

import java.util.ArrayList;
import java.util.List;

public class SearchPresenter {

    private ISearchView mView;
    private List<BookPageModel> mBookPageList;
    /**
     * One entry per page; index i holds the text of page i + 1.
     */
    private String[] mFullText;
    private List<SearchModel> mResultList = new ArrayList<>();

    private String mSearchText;
    private boolean mIsIncrSort = true;
    private boolean mIsAndSearch;

    private List<Integer> mPagesList = new ArrayList<>();

    public void setBookPageList(List<BookPageModel> bookPageList) {
        mBookPageList = bookPageList;
    }
    /**
     * Falls back to the page number as text when no BookPageModel matches, e.g. page 5 becomes
     * "5".
     */
    private String getPageName(int pageno) {
        if (mBookPageList != null) {
            for (BookPageModel model : mBookPageList) {
                if (pageno == model.getPageNo()) {
                    return model.getText();
                }
            }
        }
        return String.valueOf(pageno);
    }

    public void setView(ISearchView view) {
        mView = view;
    }

    public synchronized void setData(String[] fulltext) {
        mFullText = fulltext;
        // A query entered before the text arrived is run now that search can proceed.
        if (mSearchText != null && !mSearchText.equals("")) {
            search(mSearchText);
        }
    }

    public ArrayList getPagesList() {
        return (ArrayList) mPagesList;
    }

    public synchronized void clearSearchResult() {
        if (!TextUtils.isEmpty(mSearchText)) {
            mSearchText = "";
            mPagesList.clear();
            mResultList.clear();
        }
    }

    public synchronized void search(String text) {
        mSearchText = text;

        if (mFullText == null) {
            // 検索はページテキストが読み込めるまではできない。
            return;
        }

        // Old results are cleared before the empty-query checks, so an empty or blank query leaves
        // both lists empty.
        mPagesList.clear();
        mResultList.clear();

        if (mSearchText == null || mSearchText.equals("")) {
            return;
        }

        String trimmed = mSearchText.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        String[] words = trimmed.split("\\s+");

        for (int i = 0; i < mFullText.length; i++) {
            // In descending order the index runs from the last page back, e.g. with 3 pages, i =
            // 0, 1, 2 gives indices 2, 1, 0.
            int targetIndex = mIsIncrSort ? i : (mFullText.length - i - 1);
            String target = mFullText[targetIndex];

            List<SearchModel> results = new ArrayList<>();
            boolean isAllWordExist = true;
            boolean isAnyWordExist = false;
            for (String item : words) {

                String target_nc = target.toLowerCase();
                String item_nc = item.toLowerCase();

                // Each later search starts past the previous match, so matches never overlap: "aa"
                // in "aaaa" is found at 0 and 2 only.
                int pos = target_nc.indexOf(item_nc, 0);
                boolean isWordExist = false;
                while (pos >= 0) {
                    results.add(SearchModel.createSearchResult(mView.getActivity(), targetIndex + 1, target, pos, item_nc.length()));
                    pos = target_nc.indexOf(item_nc, pos + item_nc.length());
                    isWordExist = true;
                }

                // AND mode needs every word to have matched at least once on the page, OR mode
                // needs any one word.
                isAllWordExist &= isWordExist;
                isAnyWordExist |= isWordExist;
            }

            Activity activity = mView.getActivity();
            // The header goes in at index 0 and carries the number of match rows, counted before
            // the header is added.
            results.add(0, SearchModel.createResultGroup(activity, getPageName(targetIndex + 1), results.size()));

            // And Searchの場合は全単語存在、OR Searchの場合は任意の単語存在で結果を追加
            if ((mIsAndSearch && isAllWordExist) || (!mIsAndSearch && isAnyWordExist)) {
                mResultList.addAll(results);
                mPagesList.add(targetIndex + 1);
            }
        }
    }

    public String getSearchText() {
        return mSearchText;
    }

    public List<SearchModel> getResultList() {
        return mResultList;
    }

    /**
     * Flips the page order and reruns the current query with it.
     */
    public void changeSort() {
        mIsIncrSort = !mIsIncrSort;
        search(mSearchText);
    }

    public boolean isIncreament() {
        return mIsIncrSort;
    }

    /**
     * Takes effect on the next search; the current results are not rebuilt.
     */
    public void setAndSearch(boolean isAndSearch) {
        mIsAndSearch = isAndSearch;
    }
    public boolean isAndSearch() {
        return mIsAndSearch;
    }
}
