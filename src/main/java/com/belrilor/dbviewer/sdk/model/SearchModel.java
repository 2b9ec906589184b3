/*
 * Builds the rows shown for search results through two static factories, since the constructor is
 * protected. A hit row cuts a snippet out of the page text with up to 20 characters on each side
 * and gives the keyword a highlight background; a group row carries a title and a total count.
 * Each factory sets the row's background colour from resources.
 */
package com.belrilor.dbviewer.sdk.model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import androidx.core.content.ContextCompat;

import com.belrilor.dbviewer.sdk.R;

public class SearchModel {

    private final static int SEARCH_PREFIX_MAX_LENGTH = 20;
    private final static int SEARCH_SUPFIX_MAX_LENGTH = 20;

    private SpannableStringBuilder mBeginText;
    private SpannableStringBuilder mEndText;

    private int mBackgroundColor;
    private int mPageNumber;

    protected SearchModel(){

    }

    /**
     * Example: 100-character text, index 5, keywordLength 4: beginIndex -15 clamps to 0, endIndex
     * 29, so the snippet is 29 characters with 5 to 9 highlighted. index and keywordLength must
     * lie within text, otherwise substring or setSpan throws. mEndText stays null for hits.
     */
    public static SearchModel createSearchResult(Context context, int pageNum,String text, int index, int keywordLength){

        SearchModel searchResultModel = new SearchModel();
        searchResultModel.mPageNumber = pageNum;
        int textLength = text.length();
        int beginIndex = index - SEARCH_PREFIX_MAX_LENGTH;
        int endIndex = index + keywordLength + SEARCH_SUPFIX_MAX_LENGTH;

        beginIndex = beginIndex >= 0 ? beginIndex : 0;
        endIndex = endIndex < textLength ? endIndex : textLength;

        // The highlight offsets are relative to the snippet, which is why the clamped beginIndex
        // is subtracted.
        int beginHightlightIndex = index - beginIndex;
        int endHightlightIndex = beginHightlightIndex + keywordLength;

        String searchText = text.substring(beginIndex,endIndex);

        searchResultModel.mBeginText = new SpannableStringBuilder(searchText);
        searchResultModel.mBackgroundColor = ContextCompat.getColor(context, R.color.search_normal_bg_color);

        BackgroundColorSpan foregroundColorSpan = new BackgroundColorSpan(ContextCompat.getColor(context, R.color.search_highlight_bg_color));
        searchResultModel.mBeginText.setSpan(
                foregroundColorSpan, beginHightlightIndex, endHightlightIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return searchResultModel;

    }

    public static SearchModel createResultGroup(Context context, String title, int totalCount){

        SearchModel searchResultModel = new SearchModel();
        // A title beginning with * yields an empty begin text; any other title is shown unchanged.
        if (!title.startsWith("*")){
            searchResultModel.mBeginText = new SpannableStringBuilder(String.valueOf(title));
        }else{
            searchResultModel.mBeginText = new SpannableStringBuilder();
        }

        // The count follows the resource string after three spaces.
        searchResultModel.mEndText = new SpannableStringBuilder(context.getString(R.string.search_result_count) + "   " + String.valueOf(totalCount));
        searchResultModel.mBackgroundColor = ContextCompat.getColor(context, R.color.search_group_bg_color);
        return searchResultModel;

    }

    public SpannableStringBuilder getBeginText() {
        return mBeginText;
    }

    public SpannableStringBuilder getEndText() {
        return mEndText;
    }

    public int getColor() {
        return mBackgroundColor;
    }

    public int getPageNumber() {return mPageNumber;}
}
