/*
 * Builds one screen of a paged thumbnail grid for a book, placing rows×columns of one-page or
 * two-page cells in a RelativeLayout at absolute margins. onCreate reads sizing, paging and book
 * data from the arguments. onCreateView creates the cells through addItems and createItemView,
 * which record each cell's ImageView and TextView in two maps keyed by slot index within this
 * screen. loadImages, updatePage and onClick each turn a slot key back into a page number using
 * the same start offset, so the three must change together. Thumbnails load only while the
 * fragment is marked visible, cells are re-tinted when the current page arrives as an Integer
 * event, and a tap returns the chosen page to the hosting activity and finishes it.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PageListChildFragment extends Fragment implements View.OnClickListener {
    /**
     * Keys of the arguments Bundle read in onCreate; the page list and the current page use the
     * literal keys "PAGE_LIST_BOOK_PAGE_LIST" and "CURRENT_PAGE" instead.
     */
    public static final String POSITION = "POSITION";
    public static final String TOTAL_PAGE = "TOTAL_PAGE";
    public static final String ITEMS_ROW = "ITEMS_ROW";
    public static final String ITEMS_COL = "ITEMS_COL";
    public static final String SCREEN_WIDTH = "SCREEN_WIDTH";
    public static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
    public static final String ITEM_WIDTH = "ITEM_WIDTH";
    public static final String ITEM_HEIGHT = "ITEM_HEIGHT";
    public static final String THUMB_WIDTH = "THUMB_WIDTH";
    public static final String THUMB_HEIGHT = "THUMB_HEIGHT";
    public static final String TEXT_HEIGHT = "TEXT_HEIGHT";
    public static final String IS_TWO_PAGES = "IS_TWO_PAGES";
    public static final String BOOK_PATH = "BOOK_PATH";
    public static final String HAS_BOOK_COVER = "HAS_BOOK_COVER";
    public static final String IS_RIGHT_TYPE = "IS_RIGHT_TYPE";

    /**
     * Current position
     */
    private int mPosition;

    /**
     * Total page
     */
    private int mTotalPage;

    /**
     * Number of item in row
     */
    private int mItemsRow;

    /**
     * Number of item in column
     */
    private int mItemsCol;

    /**
     * Screen width
     */
    private int mScreenWidth;

    /**
     * Screen height
     */
    private int mScreenHeight;

    /**
     * Item width
     */
    private int mItemWidth;

    /**
     * Item height
     */
    private int mItemHeight;

    /**
     * Thumb width
     */
    private int mThumbWidth;

    /**
     * Thumb height
     */
    private int mThumbHeight;

    /**
     * Text height
     */
    private int mTextHeight;

    /**
     * Is two pages
     */
    private boolean mIsTwoPages;

    /**
     * Book path
     */
    private String mBookPath;

    /**
     * True if it is right oriented book
     */
    private boolean mIsRightType;

    /**
     * True if book has cover
     */
    private boolean mHasBookCover;

    /**
     * Image view list
     */
    private Map<Integer, ImageView> mImageViewList;

    /**
     * Text view list
     */
    private Map<Integer, TextView> mTextViewList;

    /**
     * Fragment arguments
     */
    private Bundle mBundle;

    /**
     * Last value passed to setUserVisibleHint; onCreateView loads thumbnails at once only when it
     * is true, which covers a hint that arrives before the view exists.
     */
    private boolean mIsVisibleToUser;

    /**
     * Set through setPicasso; loadImages, setUserVisibleHint and onDestroyView use it without a
     * null check, so it must be set before the view is created or shown.
     */
    private Picasso mPicasso;

    /**
     * Compared with page numbers as mCurrentPage + 1 in setBackgroundColorPage (also as
     * mCurrentPage or mCurrentPage + 2 in landscape two-page mode); each updatePage event replaces
     * it.
     */
    private int mCurrentPage;

    /**
     * Optional per-page labels; when null, getPageName falls back to the number and getPageNo
     * returns -1 for every page, which matches no current page of zero or more, so nothing is
     * tinted.
     */
    private List<BookPageModel> mBookPageList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default of zero, false or null; the maps are
        // still created below, so later lookups find empty maps.
        mBundle = getArguments();
        if (mBundle != null) {
            mPosition = mBundle.getInt(POSITION);
            mTotalPage = mBundle.getInt(TOTAL_PAGE);
            mItemsRow = mBundle.getInt(ITEMS_ROW);
            mItemsCol = mBundle.getInt(ITEMS_COL);
            mItemWidth = mBundle.getInt(ITEM_WIDTH);
            mItemHeight = mBundle.getInt(ITEM_HEIGHT);
            mScreenWidth = mBundle.getInt(SCREEN_WIDTH);
            mScreenHeight = mBundle.getInt(SCREEN_HEIGHT);
            mThumbWidth = mBundle.getInt(THUMB_WIDTH);
            mThumbHeight = mBundle.getInt(THUMB_HEIGHT);
            mTextHeight = mBundle.getInt(TEXT_HEIGHT);
            mIsTwoPages = mBundle.getBoolean(IS_TWO_PAGES);
            mBookPath = mBundle.getString(BOOK_PATH);
            mHasBookCover = mBundle.getBoolean(HAS_BOOK_COVER);
            mIsRightType = mBundle.getBoolean(IS_RIGHT_TYPE);
            // The Serializable is cast to a raw ArrayList, so a Bundle holding another type throws
            // ClassCastException here, while a missing key leaves the list null.
            mBookPageList = (ArrayList) mBundle.getSerializable("PAGE_LIST_BOOK_PAGE_LIST");
            mCurrentPage = mBundle.getInt("CURRENT_PAGE");
        }

        // The maps are created here rather than in onCreateView so setUserVisibleHint can test
        // them; onDestroyView clears them and the next addItems refills them.
        mImageViewList = new HashMap<>();
        mTextViewList = new HashMap<>();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root fills its parent, and addItems places each cell only through its left and top
        // margins.
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(layoutParams);

        addItems(relativeLayout);
        // addItems has just filled the maps, so a fragment that is already visible loads at once;
        // otherwise setUserVisibleHint starts the load later.
        if (mIsVisibleToUser) {
            loadImages();
        }
        // Guarded because EventBus throws when the same subscriber registers twice; onDestroyView
        // unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return relativeLayout;
    }

    public void setPicasso(Picasso picasso) {
        this.mPicasso = picasso;
    }

    /**
     * A screen holds rows×cols cells, doubled in two-page mode. Example with 2 rows, 3 columns,
     * two pages, 20 pages in total and mPosition 1: 12 per screen, start 12, end min(24, 20) = 20.
     * With a cover the start moves back by one, so on screen 0 i begins at -1, k = 0 is skipped
     * for the hidden cover slot 0, and slot 1 gets page 1. Slots missing from the maps are
     * skipped.
     */
    private void loadImages() {
        int numberOfItems = mItemsCol * mItemsRow;
        if (mIsTwoPages) {
            numberOfItems *= 2;
        }
        int startPage = mPosition * numberOfItems;
        int endPage = (mPosition + 1) * numberOfItems;
        if (endPage > mTotalPage) {
            endPage = mTotalPage;
        }
        if (mHasBookCover && mIsTwoPages) {
            startPage -= 1;
        }
        int type = getResources().getConfiguration().orientation;
        for (int i = startPage; i < endPage; i++) {
            int j = i - startPage;
            int k = i + 1;
            if (k == 0 || !mImageViewList.containsKey(j) || !mTextViewList.containsKey(j)) {
                continue;
            }
            // k is the 1-based page number used for the four-digit, zero-padded file name under
            // jpg_s (page 7 becomes 0007.jpg) and also for the label and the tint. Local paths
            // become file URIs before Picasso loads them; online paths are passed unchanged, and
            // the placeholder shows until the image arrives.
            String imagePath = String.format(Locale.US, "%s/jpg_s/%04d.jpg", mBookPath, k);
            if (!CommonUtils.isPathOnline(imagePath)) {
                imagePath = Uri.fromFile(new File(imagePath)).toString();
            }
            mPicasso.load(imagePath).placeholder(R.drawable.page_list_default_image).into(mImageViewList.get(j));
            mTextViewList.get(j).setText(getPageName(k));
            setBackgroundColorPage(type, k, j);
        }
    }

    /**
     * Receives Integer events carrying the current page and uses the same range and slot mapping
     * as loadImages. Under EventBus's default thread mode it runs on the posting thread, so the
     * views are changed on whichever thread posts. Every background in the range is cleared first
     * and the matching cells are tinted afterwards, so cells highlighted for the previous page
     * lose their tint.
     */
    @Subscribe
    public void updatePage(Integer currentPage) {
        mCurrentPage = currentPage;
        int numberOfItems = mItemsCol * mItemsRow;
        if (mIsTwoPages) {
            numberOfItems *= 2;
        }
        int startPage = mPosition * numberOfItems;
        int endPage = (mPosition + 1) * numberOfItems;
        if (endPage > mTotalPage) {
            endPage = mTotalPage;
        }
        if (mHasBookCover && mIsTwoPages) {
            startPage -= 1;
        }

        for (int i = startPage; i < endPage; i++) {
            int j = i - startPage;
            int k = i + 1;
            if (k == 0 || !mImageViewList.containsKey(j) || !mTextViewList.containsKey(j)) {
                continue;
            }
            mImageViewList.get(j).setBackgroundDrawable(null);
            mTextViewList.get(j).setBackgroundDrawable(null);
        }
        int type = getResources().getConfiguration().orientation;
        for (int i = startPage; i < endPage; i++) {
            int j = i - startPage;
            int k = i + 1;
            if (k == 0 || !mImageViewList.containsKey(j) || !mTextViewList.containsKey(j)) {
                continue;
            }
            setBackgroundColorPage(type, k, j);
        }
    }

    /**
     * Tints a cell's image and label with black at alpha 50 of 255. A page counts only if
     * getPageNo finds it in the page list. Single-page mode and portrait two-page mode match
     * mCurrentPage + 1. Landscape two-page mode matches a spread: mCurrentPage and mCurrentPage +
     * 1 with a cover, mCurrentPage + 1 and + 2 without. Example: landscape with a cover and
     * mCurrentPage 4 tints pages 4 and 5. Cells that don't match keep their old background, which
     * is why updatePage clears first.
     */
    private void setBackgroundColorPage(int type, int pagePosition, int i) {
        if (mIsTwoPages) {
            if (type == Configuration.ORIENTATION_PORTRAIT) {
                if (getPageNo(pagePosition) == mCurrentPage + 1) {
                    mImageViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                    mTextViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                }
            } else {
                if (mHasBookCover) {
                    if (getPageNo(pagePosition) == mCurrentPage) {
                        mImageViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                        mTextViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                    }
                    if (getPageNo(pagePosition) == mCurrentPage +1) {
                        mImageViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                        mTextViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                    }
                } else {
                    if (getPageNo(pagePosition) == mCurrentPage + 1) {
                        mImageViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                        mTextViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                    }
                    if (getPageNo(pagePosition) == mCurrentPage + 2) {
                        mImageViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                        mTextViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                    }
                }
            }
        } else {
            if (getPageNo(pagePosition) == mCurrentPage + 1) {
                mImageViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
                mTextViewList.get(i).setBackgroundColor(Color.argb(50, 0, 0, 0));
            }
        }
    }

    /**
     * The label comes from the first list entry with this page number, and text starting with "*"
     * yields an empty label; with no list or no such entry the number itself is shown.
     */
    private String getPageName(int pagePosition) {
        if (mBookPageList != null) {
            for (BookPageModel bookPageModel : mBookPageList) {
                if (bookPageModel.getPageNo() == pagePosition) {
                    if(bookPageModel.getText().startsWith("*")){
                        return "";
                    }else{
                        return bookPageModel.getText();
                    }
                }
            }
        }
        return String.valueOf(pagePosition);
    }

    /**
     * Returns its argument when some entry has that page number and -1 otherwise, so it works as a
     * membership test for setBackgroundColorPage.
     */
    private int getPageNo(int pagePosition) {
        if (mBookPageList != null) {
            for (BookPageModel bookPageModel : mBookPageList) {
                if (bookPageModel.getPageNo() == pagePosition) {
                    return bookPageModel.getPageNo();
                }
            }
        }
        return -1;
    }

    /**
     * Spare space is split evenly into cols+1 horizontal gaps and rows+1 vertical gaps. Example:
     * width 1080, item width 300 and 3 columns give (1080 − 900) / 4 = 45, so the columns start at
     * 45, 390 and 735.
     */
    private void addItems(ViewGroup container) {
        int heightMarginSize = (mScreenWidth - mItemWidth * mItemsCol) / (mItemsCol + 1);
        int vertiacltMarginSize = (mScreenHeight - mItemHeight * mItemsRow) / (mItemsRow + 1);

        int numberOfItems = mItemsRow * mItemsCol;
        if (mIsTwoPages) {
            numberOfItems *= 2;
        }
        // endItem ends up as the number of slots this screen uses, counting the hidden cover slot.
        // Example with 20 pages, 12 slots per screen and a cover: screen 1 gives min(24, 20) + 1 −
        // 12 = 9, and screen 0 gives 12 + 1 − 0 = 13.
        int endItem = (mPosition + 1) * numberOfItems;
        if (endItem > mTotalPage) {
            endItem = mTotalPage;
        }

        if (mHasBookCover && mIsTwoPages) {
            endItem += 1;
        }
        endItem -= mPosition * numberOfItems;
        // createItemView returns null once a cell would start at or past endItem; the current row
        // still runs to its end, with later nulls adding nothing, and no further rows are built.
        boolean isBreak = false;
        for (int i = 0; i < mItemsRow; i++) {
            for (int j = 0; j < mItemsCol; j++) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mItemWidth, mItemHeight);
                params.leftMargin = mItemWidth * j + heightMarginSize * (j + 1);
                params.topMargin = mItemHeight * i + vertiacltMarginSize * (i + 1);
                View childView;
                // For right-oriented books the column is mirrored: with 3 columns the leftmost
                // cell of row 0 (j = 0) gets index 2 and the rightmost gets index 0, so pages run
                // right to left.
                if (mIsRightType) {
                    childView = createItemView(container, mItemsCol * i + (mItemsCol - j - 1), endItem);
                } else {
                    childView = createItemView(container, mItemsCol * i + j, endItem);
                }
                if (childView != null) {
                    childView.setLayoutParams(params);
                    container.addView(childView);
                } else {
                    // finish the current row, then stop adding rows
                    isBreak = true;
                }
            }
            if (isBreak) {
                break;
            }
        }
    }

    /**
     * index is the cell number in reading order. In two-page mode a cell holds slots index*2 and
     * index*2+1 and is built only while index*2 < endItem; otherwise the null return stops
     * addItems. Each image is wired to onClick and stored under its slot key, which loadImages and
     * onClick turn back into a page.
     */
    private View createItemView(ViewGroup container, int index, int endItem) {
        Activity activity = getActivity();
        View view;
        if (mIsTwoPages) {
            if (index * 2 < endItem) {
                view = activity.getLayoutInflater().inflate(R.layout.page_list_v2_item_two_pages, container, false);

                ImageView viewLeft = (ImageView) view.findViewById(R.id.image_left);
                ImageView viewRight = (ImageView) view.findViewById(R.id.image_right);
                viewLeft.setOnClickListener(this);
                viewRight.setOnClickListener(this);

                TextView textviewLeft = (TextView) view.findViewById(R.id.text_left);
                TextView textviewRight = (TextView) view.findViewById(R.id.text_right);

                // The left half holds the odd, later slot and the right half the even slot. On
                // screen 0 with a cover, the slot 0 half is hidden and unclickable because it
                // comes before page 1. The odd half is hidden once index*2+1 reaches endItem; with
                // endItem 9 and index 4, only slot 8 shows.
                if (mIsRightType) {
                    mImageViewList.put(index * 2 + 1, viewLeft);
                    mImageViewList.put(index * 2, viewRight);
                    mTextViewList.put(index * 2 + 1, textviewLeft);
                    mTextViewList.put(index * 2, textviewRight);

                    if (mHasBookCover && mIsTwoPages) {
                        if (index == 0 && mPosition == 0) {
                            viewRight.setVisibility(View.INVISIBLE);
                            textviewRight.setVisibility(View.INVISIBLE);
                            viewRight.setOnClickListener(null);
                        }
                    }
                    boolean check = index * 2 + 1 >= endItem;
                    if (check) {
                        viewLeft.setVisibility(View.INVISIBLE);
                        textviewLeft.setVisibility(View.INVISIBLE);
                        viewLeft.setOnClickListener(null);
                    }
                } else {
                    // The same rules with the halves swapped: the left half is the even slot,
                    // hidden as the cover slot, and the right half is the odd slot, hidden past
                    // endItem.
                    mImageViewList.put(index * 2, viewLeft);
                    mImageViewList.put(index * 2 + 1, viewRight);
                    mTextViewList.put(index * 2, textviewLeft);
                    mTextViewList.put(index * 2 + 1, textviewRight);

                    if (mHasBookCover && mIsTwoPages) {
                        if (index == 0 && mPosition == 0) {
                            viewLeft.setVisibility(View.INVISIBLE);
                            textviewLeft.setVisibility(View.INVISIBLE);
                            viewLeft.setOnClickListener(null);
                        }
                    }
                    boolean check = index * 2 + 1 >= endItem;
                    if (check) {
                        viewRight.setVisibility(View.INVISIBLE);
                        textviewRight.setVisibility(View.INVISIBLE);
                        viewRight.setOnClickListener(null);
                    }
                }

                // When the cell is relatively wider than two thumbnails at the height left under
                // the label, padding pushes the pair inward. Example: cell 400×300, label 40,
                // thumbnail 100×150: 400/200 = 2 > 260/150 ≈ 1.73. The pair scaled to 260 high is
                // about 346.7 wide, (int) 53.3 / 2 = 26, so the left image gets left padding 66,
                // the right image gets right padding 66, and both get top padding 40.
                int width = mItemWidth;
                float pairWidth = mThumbWidth * 2f;
                float heightBelowText = mItemHeight - mTextHeight;

                if (width / pairWidth > heightBelowText / (mThumbHeight * 1f)) {
                    int scaleWidth = (int) (width - pairWidth * heightBelowText / mThumbHeight) / 2;
                    viewLeft.setPadding(scaleWidth + mTextHeight, mTextHeight, 0, 0);
                    viewRight.setPadding(0, mTextHeight, scaleWidth + mTextHeight, 0);
                }

            } else {
                return null;
            }
        } else {
            // Single-page cells use the slot index itself as the map key.
            if (index < endItem) {
                view = activity.getLayoutInflater().inflate(R.layout.page_list_v2_item_one_page, container, false);

                ImageView imageView = (ImageView) view.findViewById(R.id.image_left);
                TextView textView = (TextView) view.findViewById(R.id.text_left);
                imageView.setOnClickListener(this);

                mImageViewList.put(index, imageView);
                mTextViewList.put(index, textView);
            } else {
                return null;
            }
        }

        return view;
    }

    /**
     * Finds the tapped image by scanning the map and turns its slot key into the page number that
     * loadImages computes as k. Single page with 2 rows, 3 columns, screen 1 and key 4 gives 6 + 4
     * + 1 = 11. In two-page mode with a cover, no 1 is added because slot 0 is the cover, so key 1
     * on screen 0 is page 1. The page is returned as the "page" extra with RESULT_OK, and the
     * activity then finishes.
     */
    @Override
    public void onClick(View v) {
        for (Map.Entry<Integer, ImageView> entry : mImageViewList.entrySet()) {
            if (v.equals(entry.getValue())) {
                int page = 0;
                int position = entry.getKey();
                if (!mIsTwoPages) {
                    page = mPosition * mItemsRow * mItemsCol + position + 1;
                } else {
                    if (mHasBookCover) {
                        page = mPosition * mItemsRow * mItemsCol * 2 + position;
                    } else {
                        page = mPosition * mItemsRow * mItemsCol * 2 + position + 1;
                    }
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("page", page);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
                break;
            }
        }
    }

    /**
     * A pager can call this before onCreate, hence the null check on the map. Turning visible with
     * views in place loads the thumbnails; turning hidden cancels pending Picasso requests for
     * every image, so off-screen pages stop loading.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        if (isVisibleToUser && mImageViewList != null && mImageViewList.size() != 0) {
            loadImages();
        } else if (mImageViewList != null && mImageViewList.size() != 0) {
            for (Map.Entry<Integer, ImageView> entry : mImageViewList.entrySet()) {
                mPicasso.cancelRequest(entry.getValue());
            }
        }
    }

    /**
     * Cancels pending loads and empties both maps before the views go away, so a recreated view
     * starts from empty maps; unregistering matches the registration in onCreateView, so events no
     * longer reach a fragment without views.
     */
    @Override
    public void onDestroyView() {
        for (Map.Entry<Integer, ImageView> entry : mImageViewList.entrySet()) {
            mPicasso.cancelRequest(entry.getValue());
        }
        mImageViewList.clear();
        mTextViewList.clear();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }
}
