/*
 * Shows the download items of one category in a draggable grid and lets the user open, select,
 * reorder, delete or file them into categories. A static presenter holds the item list, the
 * selection and the category tree. The fragment reads from it, and the presenter calls back
 * through the view interface to push progress, cover changes and confirm dialogs. onCreate
 * replaces the presenter and builds the adapter once; onCreateView then reads the arguments to
 * pick the category, reloads the data and rebinds the views, and findViews must run before
 * setListeners because the listeners attach to the views it looks up. Above the grid, a row of
 * tappable labels shows the path from the root down to the selected category, cut short with a
 * dots link when it is wider than its container.
 */
package com.belrilor.dbviewer.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.CategoryTable;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.presenter.DownloadItemPresenter;
import com.belrilor.dbviewer.ui.activity.PlayMediaActivity;
import com.belrilor.dbviewer.ui.adapter.DynamicDownloadItemAdapter;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.ui.view.IDownloadItemView;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.DownloadCoverCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridUtils;
import org.askerov.dynamicgrid.DynamicGridView;

public class DownloadItemScreen extends BaseFragment implements IDownloadItemView {
    private ItemDownloadListener mListener;
    private IconCategoryListener mIconCategoryListener;
    private LinkCategoryListener mLinkCategoryListener;
    private Button mSelectAll;
    private Button mDelete;
    private DynamicGridView mLsvItemDownloadContainer;
    private FrameLayout mFrmDownloadItem;
    private DynamicDownloadItemAdapter mAdapter;
    private Button mEdit;
    private View mRootView;
    private Button mAddDownloadCategory;
    private View mXButton;
    /**
     * Flipped only when the Select button is pressed on an empty list, so the label can still
     * toggle with nothing to select; reset to false when edit mode ends.
     */
    private boolean isSetTextSelect;
    /**
     * Set from the cover calculator on every layout change of the grid and applied to both grid
     * and adapter; 1 until the first layout.
     */
    private int mColNum = 1;
    /**
     * These three widths are read from dimension resources in onCreate and truncated to whole
     * pixels by the int cast.
     */
    private int mItemWidth = 0;
    private int mDetailItemWidth = 0;
    private int mItemMargin = 0;
    /**
     * While true, the edit toolbar is shown and tapping a cell toggles its selection instead of
     * opening the item.
     */
    private boolean mIsEditMode = false;
    /**
     * Set in every onCreateView so the next layout change applies the column count even when the
     * calculator reports no change.
     */
    private boolean mStartColomn = false;


    private View mEditToolContainer;
    private ImageView mBtnGoCategory;
    private TextView mTVCategoryTop;
    private LinearLayout mLLCategoryList;
    private ImageView mIVCategory;
    /**
     * Boxed so null can mean no category has been taken from the arguments yet; -1 selects no
     * category, which leaves the breadcrumb row empty.
     */
    private Integer mSelectedCategoryId;

    /**
     * Static, so it outlives any one fragment instance; onCreate stops the previous one's work
     * before pointing this field at a new presenter.
     */
    public static DownloadItemPresenter mDownloadItemPresenter;

    private int mProgress;
    private DownloadCoverCalculator mCalculator;

    @Override
    public boolean onBackPressed() {
        // Returns true so the back press is consumed here; leaving the app is decided in the exit
        // dialog.
        CommonUtils.showExitDialog(mActivity,getFragmentManager());
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mIsEditMode) {
            // Only in edit mode is there a live selection worth handing to the presenter when the
            // view goes away.
            mDownloadItemPresenter.saveSelectedState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* init calculator for cover size */
        mCalculator = new DownloadCoverCalculator(mActivity);
        /* stop the previous presenter before replacing it */
        if (mDownloadItemPresenter != null) {
            // The old presenter is told to stop its file download and async task first, because
            // once this static field is overwritten nothing here can reach it again.
            mDownloadItemPresenter.setIsStopDownloadFile(true);
            mDownloadItemPresenter.setIsStopAsyncTask(true);
        }
        // Must be created before the adapter, which is given both this presenter and its data
        // list.
        mDownloadItemPresenter = new DownloadItemPresenter(mActivity, this);
        /* execute download when the items are not downloaded */
        mDownloadItemPresenter.executeDownloading();
        /* init listener */
        mListener = new ItemDownloadListener();
        mLinkCategoryListener = new LinkCategoryListener();
        mIconCategoryListener = new IconCategoryListener();
        /* init adapter */
        mAdapter = new DynamicDownloadItemAdapter(
                mActivity,
                mDownloadItemPresenter.getData(),
                this,
                0,
                mCalculator, mDownloadItemPresenter);
        // Dimension values come back as float pixels for the current density.
        Resources res = mActivity.getResources();
        mDetailItemWidth = (int) res.getDimension(R.dimen.my_bookshelf_item_detail_width);
        mItemWidth = (int) res.getDimension(R.dimen.my_bookshelf_item_width);
        mItemMargin = (int) res.getDimension(R.dimen.my_bookshelf_item_margin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStateNull) {
        /* init data */
        Bundle bundle = getArguments();
        // There are two ways in. The category picker returns with this flag set, and the label
        // path is then read from shared preferences. Otherwise the category id and path come
        // straight from the arguments.
        boolean isSelectDownloadCategory = bundle.getBoolean("SELECT_CATEGORY_EDIT_MODE", false);
        String path = getResources().getString(R.string.select_category_screen_root_name);
        if (!isSelectDownloadCategory) {
            // Defaults to -1 when the argument is absent, which selects no category.
            int categoryId = bundle.getInt("SELECTED_CATEGORY", -1);
            path = bundle.getString("SELECTED_PATH", getResources().getString(R.string.select_category_screen_root_name));
            // The selection is dropped only when the category really changes. Example: with 5
            // selected, arguments carrying 5 keep the selection; arguments carrying 7 clear it and
            // store 7.
            if (mSelectedCategoryId == null || categoryId != mSelectedCategoryId) {
                mSelectedCategoryId = categoryId;
                mDownloadItemPresenter.clearSelected();
            }
        } else {
            // Coming back from the picker always clears the selection, while the selected category
            // id stays as it was.
            SharedPreferences setting = mActivity.getSharedPreferences("download_filter_category", 0);
            path = setting.getString("category_name", "");
            mDownloadItemPresenter.clearSelected();
        }
        mDownloadItemPresenter.loadData(mSelectedCategoryId);
        // The adapter is pointed at the freshly loaded list before any view is bound, so the grid
        // never shows the previous category.
        mAdapter.setData(mDownloadItemPresenter.getData());
        mAdapter.notifyDataSetChanged();
        // Makes the next onLayoutChange push the column count to the grid, which is needed because
        // the root view may be reused with stale settings.
        mStartColomn = true;
        // The root view is inflated once and kept across view recreations of this fragment; its
        // children are still looked up again by findViews each time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_download_data_screen, container, false);
            CommonUtils.setupViewInitial(mRootView, mActivity);
        }
        // The activity header is replaced on every call, so its Edit button is a new view that
        // must be found and wired again.
        View customHeader = mActivity.setHeader(R.layout.header_main_screen);
        mActivity.setTitle(R.string.download_item_screen_header_title);
        findViews(mRootView, customHeader);
        // Empty arguments mean plain navigation to this screen: edit mode is left and any
        // selection is dropped.
        if (bundle.isEmpty()) {
            mIsEditMode = false;
            mEditToolContainer.setVisibility(View.GONE);
            mDownloadItemPresenter.clearSelected();
        }
        setListeners();
        /* set adapter */
        mLsvItemDownloadContainer.setAdapter(mAdapter);
        // Rebuilds the adapter's item list from the presenter's data right after the adapter is
        // attached.
        reloadAllStableId();
        // The toolbar visibility survives inside the reused root view, so the Edit button label is
        // derived from it rather than from mIsEditMode.
        if (mEditToolContainer.getVisibility() == View.VISIBLE) {
            mEdit.setText(R.string.my_bookshelf_screen_header_finish);
        } else {
            mEdit.setText(R.string.my_bookshelf_screen_header_edit);
        }

        // Shows Deselect only when the list is non-empty and every item is selected. Example: 3
        // items with 3 selected gives Deselect; 0 items gives Select.
        if (mDownloadItemPresenter.getmDownloadItemList().size() != 0 && mDownloadItemPresenter.countItemDownloadSelected() == mDownloadItemPresenter.getmDownloadItemList().size()) {
            mSelectAll.setText(R.string.my_bookshelf_screen_header_deselect);
        } else {
            mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
        }

        // Disabled buttons are also dimmed to alpha 0.2 so their state is visible.
        if (mDownloadItemPresenter.isShowButtonAddCategory()) {
            mAddDownloadCategory.setEnabled(true);
            mAddDownloadCategory.setAlpha(1.0F);
        } else {
            mAddDownloadCategory.setEnabled(false);
            mAddDownloadCategory.setAlpha(0.2F);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("{LOCAL_BROADCAST_DOWNLOAD_FILTER}");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void findViews(View view, View header) {
        // Grid, toolbar and breadcrumb views come from the root view, while the Edit button comes
        // from the header view.
        mLsvItemDownloadContainer = (DynamicGridView) view.findViewById(R.id.lst_data_download);
        mFrmDownloadItem = (FrameLayout) view.findViewById(R.id.frm_gridview);

        mEdit = (Button) header.findViewById(R.id.button_edit);
        mEditToolContainer = view.findViewById(R.id.container_edit_tool);
        mAddDownloadCategory = (Button) mEditToolContainer.findViewById(R.id.btn_add_download_category_item);
        mSelectAll = (Button) mEditToolContainer.findViewById(R.id.btn_select_item);
        mDelete = (Button) mEditToolContainer.findViewById(R.id.btn_delete_item);

        mBtnGoCategory = (ImageView) view.findViewById(R.id.iv_drop_down);

        mLLCategoryList = (LinearLayout) view.findViewById(R.id.tv_text_category_list);
        mTVCategoryTop = (TextView) view.findViewById(R.id.tv_text_category_list_top);
        // Tag -1 lets LinkCategoryListener treat a tap on the top label as choosing no category.
        mTVCategoryTop.setTag(Integer.valueOf(-1));
        // Builds the breadcrumb with the container's current width, which is 0 before its first
        // layout pass; onConfigurationChanged rebuilds it once a layout has happened.
        createLinkCategory();
        mIVCategory = (ImageView) view.findViewById(R.id.iv_category);

        if (mEditToolContainer.getVisibility() == View.VISIBLE) {
            mEdit.setText(R.string.my_bookshelf_screen_header_finish);
        } else {
            mEdit.setText(R.string.my_bookshelf_screen_header_edit);
        }

        if (mDownloadItemPresenter.isShowButtonAddCategory()) {
            mAddDownloadCategory.setEnabled(true);
            mAddDownloadCategory.setAlpha(1.0F);
        } else {
            mAddDownloadCategory.setEnabled(false);
            mAddDownloadCategory.setAlpha(0.2F);
        }

        // Delete is usable only when at least one item is selected.
        if (mDownloadItemPresenter.countItemDownloadSelected() > 0) {
            mDelete.setEnabled(true);
            mDelete.setAlpha(1.0F);
        } else {
            mDelete.setEnabled(false);
            mDelete.setAlpha(0.2F);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the container width changes, so the breadcrumb is rebuilt
        // on the next global layout, once the new width is known.
        mLLCategoryList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                createLinkCategory();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing itself makes the rebuild run once. The removal call exists from API
                    // 16, so on older versions the listener stays and rebuilds on every layout.
                    mLLCategoryList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /* build the breadcrumb of the selected category, shortening it when it does not fit */
    private void createLinkCategory() {
        // Old labels are removed first so a rebuild never stacks a second path beside the first.
        mLLCategoryList.removeAllViews();
        // With no categories at all, the row is left empty.
        if (mDownloadItemPresenter.getListCategory().size() > 0) {
            // The walk starts at the selected category and climbs through parents toward the root,
            // collecting labels child-first.
            int categoryId = mSelectedCategoryId;
            int widthMax = mLLCategoryList.getWidth();
            if (categoryId != -1) {
                CategoryEntity categoryChild;
                CategoryEntity categoryParent;
                int widthTotal = 0;
                List<TextView> listTextCategory = new ArrayList<>();
                TextView threeDosts = createThreeDost();
                TextView dot3 = createTextViewGreatSigns();
                // The width of the dots link and its separator is reserved from the start, so a
                // shortened path always leaves room for them.
                widthTotal += getWidthText(threeDosts) + getWidthText(dot3);
                do {
                    categoryChild = mDownloadItemPresenter.getCategory(categoryId);
                    // An id with no matching category ends the walk.
                    if (categoryChild == null) {
                        break;
                    }
                    categoryParent = mDownloadItemPresenter.getCategory(categoryChild.getCategoryParent());
                    TextView dot2 = createTextViewGreatSigns();
                    TextView tv = createTextViewCategoryItem(categoryChild);
                    // A category with neither parent nor children is shown by itself and ends the
                    // walk without any width check; every other category is measured against the
                    // available width.
                    if (categoryParent != null || mDownloadItemPresenter.getCategoryChild(categoryChild.getCategoryId()).size() != 0) {
                        widthTotal += getWidthText(tv) + getWidthText(dot2);
                        // Example: width 400, dots 30 and separator 20 give a start total of 50. A
                        // first label of 150 plus a separator of 20 brings it to 220. A second
                        // label of 200 plus 20 brings it to 440, which is over 400, so this branch
                        // runs with remainWidth = 400 - 220 = 180.
                        if (widthMax < widthTotal) {
                            int remainWidth = widthMax - (widthTotal - getWidthText(tv) - getWidthText(dot2));
                            if (categoryParent != null) {
                                // Continuing the example: 180 - 50 = 130 > 40, so the label is
                                // narrowed to 130 and kept, and the dots take the parent's id, so
                                // tapping them opens the nearest hidden ancestor. With 40 or less
                                // left, the label is dropped and the dots carry this category's
                                // own id.
                                if (remainWidth - (getWidthText(threeDosts) + getWidthText(dot3)) > 40) {
                                    tv.setWidth(remainWidth - (getWidthText(threeDosts) + getWidthText(dot3)));
                                    listTextCategory.add(tv);
                                    listTextCategory.add(dot2);
                                    threeDosts.setTag(categoryParent.getCategoryId());
                                } else {
                                    threeDosts.setTag(categoryChild.getCategoryId());
                                }
                                listTextCategory.add(threeDosts);
                                listTextCategory.add(dot3);
                            } else {
                                // A root that has children hides no ancestor. Its label is
                                // narrowed to remainWidth minus the dots width and no dots are
                                // added; if too little is left, the dots replace the label and
                                // carry its id.
                                if (remainWidth - (getWidthText(threeDosts) + getWidthText(dot3)) > 40) {
                                    tv.setWidth(remainWidth - getWidthText(threeDosts));
                                    listTextCategory.add(tv);
                                    listTextCategory.add(dot2);
                                } else {
                                    threeDosts.setTag(categoryChild.getCategoryId());
                                    listTextCategory.add(threeDosts);
                                    listTextCategory.add(dot3);
                                }
                            }
                            // After the overflow is handled nothing more fits, so the walk stops.
                            break;
                        } else {
                            listTextCategory.add(tv);
                            listTextCategory.add(dot2);
                        }
                    } else {
                        listTextCategory.add(tv);
                        listTextCategory.add(dot2);
                        break;
                    }
                    // A category without a parent is the root, so the walk ends there.
                    if (categoryParent == null) {
                        break;
                    }
                    // Moves one level up for the next pass.
                    categoryId = categoryParent.getCategoryId();
                } while (true);
                // The list was filled child-first with each separator after its label, so adding
                // it in reverse puts the root on the left and the selected category on the right,
                // each label preceded by its separator.
                for (int i = listTextCategory.size() - 1; i >= 0 ; i--) {
                    mLLCategoryList.addView(listTextCategory.get(i));
                }
            }
        }
    }

    private int getWidthText(TextView textView) {
        // Measuring with UNSPECIFIED specs returns the width the text wants, independent of the
        // container, which is what the breadcrumb fitting needs.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return textView.getMeasuredWidth();
    }

    private TextView createTextViewGreatSigns() {
        TextView textView = new TextView(mActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(lp);
        // The separator text starts with two spaces, which give the gap before the glyph.
        textView.setText("  \u3009");
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return textView;
    }

    private TextView createTextViewCategoryItem(CategoryEntity categoryChild) {
        TextView textView = new TextView(mActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(lp);
        textView.setSingleLine(true);
        // Truncating at the start keeps the end of the name visible when createLinkCategory
        // narrows the label.
        textView.setEllipsize(TextUtils.TruncateAt.START);
        textView.setText(categoryChild.getCategoryName());
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // LinkCategoryListener reads this id on release to switch to this category.
        textView.setTag(categoryChild.getCategoryId());
        textView.setOnTouchListener(mLinkCategoryListener);
        return textView;
    }

    /**
     * The dots get no tag here; createLinkCategory sets one on every path that adds them to the
     * row.
     */
    private TextView createThreeDost() {
        TextView textView = new TextView(mActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(lp);
        textView.setText(getString(R.string.category_list_screen_bnt_three_dots));
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setOnTouchListener(mLinkCategoryListener);
        return textView;
    }

    /* set listeners */
    private void setListeners() {
        /* set listener for edit button */
        mEdit.setOnClickListener(mListener);
        // The top label and every breadcrumb label share one touch listener, which switches
        // category by the tag of the view that was touched.
        mTVCategoryTop.setOnTouchListener(mLinkCategoryListener);
        // The header is set anew for each view creation, so the Edit button is enabled and shown
        // again every time.
        mEdit.setEnabled(true);
        mEdit.setAlpha(1.0F);
        mEdit.setVisibility(View.VISIBLE);
        /* set listener for visible items */
        mLsvItemDownloadContainer.setOnItemClickListener(mListener);
        // Layout changes of the grid drive the column count, so a rotation or resize re-flows the
        // covers.
        mLsvItemDownloadContainer.addOnLayoutChangeListener(mListener);
        mLsvItemDownloadContainer.setOnItemLongClickListener(mListener);
        // Touches on the frame around the grid end a drag and store the new order.
        mFrmDownloadItem.setOnTouchListener(mListener);
        /* set listener for select all button */
        mSelectAll.setOnClickListener(mListener);
        /* set listener for delete button */
        mDelete.setOnClickListener(mListener);

        mBtnGoCategory.setOnClickListener(mListener);
        mAddDownloadCategory.setOnClickListener(mListener);
        // The category icon has its own listener, which always returns to no selected category.
        mIVCategory.setOnTouchListener(mIconCategoryListener);
    }

    /* function to find view holder by item id */
    private DynamicDownloadItemAdapter.ViewHolder findItemById(int id) {
        // Only views currently attached to the grid are searched; an item scrolled off screen
        // gives null.
        for (int i = mLsvItemDownloadContainer.getChildCount() - 1; i >= 0; i--) {
            View child = mLsvItemDownloadContainer.getChildAt(i);
            DynamicDownloadItemAdapter.ViewHolder holder = (DynamicDownloadItemAdapter.ViewHolder) child.getTag();
            if (holder.mItemDownloadId == id) {
                return holder;
            }
        }
        return null;
    }

    /**
     * One object serves clicks, grid item clicks and long clicks, layout changes and touches; its
     * search and refresh callbacks do nothing.
     */
    private class ItemDownloadListener implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLayoutChangeListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            /* calculate column count and check whether it changed */
            mCalculator.setScreenWidth(right - left, true);
            mColNum = mCalculator.getColumnCount();
            // The change is applied when the calculator reports a new count, or once after each
            // onCreateView because of mStartColomn.
            if (mCalculator.isChanged() || mStartColomn) {
                mStartColomn = false;
                /* post task to change adapter */
                mLsvItemDownloadContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mLsvItemDownloadContainer.setNumColumns(mColNum);
                        mAdapter.setColumnCount(mColNum);
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add_download_category_item:
                    // The same id list is stored under two keys, so the picker can read it under
                    // either one.
                    ArrayList<Integer> downloadSelectedID = mDownloadItemPresenter.getItemDownloadAddCategory();
                    Bundle bundleSelectCategory = new Bundle();
                    bundleSelectCategory.putInt("CATEGORY_TYPE_PARAM_NAME", CategoryTable.CATEGORY_TYPE_CONTENT);
                    bundleSelectCategory.putBoolean("SELECT_CATEGORY_EDIT_MODE", true);
                    bundleSelectCategory.putIntegerArrayList("SELECTED_DOWNLOADS", downloadSelectedID);
                    bundleSelectCategory.putIntegerArrayList("SELECTED_BOOKS", downloadSelectedID);
                    // The categories of the current selection go along, so the picker can show
                    // them.
                    bundleSelectCategory.putIntegerArrayList("SELECTED_CATEGORY_LIST", mDownloadItemPresenter.getSelectedCategoryList());
                    pushScreen(SelectCategoryScreen.class, bundleSelectCategory);
                    break;
                case R.id.btn_delete_item:
                    deleteItemDownload();
                    break;
                case R.id.btn_select_item:
                    // With items present, isSelectAll() true selects everything and switches the
                    // label to Deselect; false clears the selection. Both button states are then
                    // recomputed from the new selection.
                    if (mDownloadItemPresenter.getmDownloadItemList().size() > 0) {
                        if (mDownloadItemPresenter.isSelectAll()) {
                            mDownloadItemPresenter.selectAll();
                            mSelectAll.setText(R.string.my_bookshelf_screen_header_deselect);
                        } else {
                            mDownloadItemPresenter.deselectAll();
                            mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
                        }
                        if (mDownloadItemPresenter.isShowButtonAddCategory()) {
                            mAddDownloadCategory.setEnabled(true);
                            mAddDownloadCategory.setAlpha(1.0F);
                        } else {
                            mAddDownloadCategory.setEnabled(false);
                            mAddDownloadCategory.setAlpha(0.2F);
                        }
                        if (mDownloadItemPresenter.countItemDownloadSelected() > 0) {
                            mDelete.setEnabled(true);
                            mDelete.setAlpha(1.0F);
                        } else {
                            mDelete.setEnabled(false);
                            mDelete.setAlpha(0.2F);
                        }
                        // Every cell's selection mark changed, so the whole grid is redrawn.
                        mAdapter.notifyDataSetChanged();
                    } else {
                        /* reverse text of select button */
                        isSetTextSelect = !isSetTextSelect;
                        if (isSetTextSelect) {
                            mSelectAll.setText(R.string.my_bookshelf_screen_header_deselect);
                        } else {
                            mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
                        }
                    }
                    break;
                case R.id.button_edit:
                    // Entering edit mode shows the toolbar with Add and Delete disabled until an
                    // item is tapped; leaving it hides the toolbar and clears the selection and
                    // the label state.
                    mIsEditMode = !mIsEditMode;
                    if (mIsEditMode) {
                        mEdit.setText(R.string.my_bookshelf_screen_header_finish);
                        /* show edit tool bar view */
                        mEditToolContainer.setVisibility(View.VISIBLE);
                        mAddDownloadCategory.setEnabled(false);
                        mAddDownloadCategory.setAlpha(0.2F);
                        mDelete.setEnabled(false);
                        mDelete.setAlpha(0.2F);
                    } else {
                        mEdit.setText(R.string.my_bookshelf_screen_header_edit);
                        mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
                        isSetTextSelect = false;
                        mDownloadItemPresenter.clearSelected();
                        mEditToolContainer.setVisibility(View.GONE);
                    }
                    // All cells are redrawn so their selection marks match the new mode.
                    mAdapter.notifyDataSetChanged();
                    break;
                case R.id.iv_drop_down:
                    Bundle bundle = new Bundle();
                    bundle.putInt("CATEGORY_TYPE_PARAM_NAME", CategoryTable.CATEGORY_TYPE_CONTENT);
                    // Passes the current category so the picker opens on it; the field is unboxed
                    // here.
                    bundle.putInt("SELECTED_CATEGORY", mSelectedCategoryId);
                    pushScreen(SelectCategoryScreen.class, bundle);
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mIsEditMode) {
                DynamicDownloadItemAdapter.ViewHolder mHolder = (DynamicDownloadItemAdapter.ViewHolder) view.getTag();
                // Flips the selection of the tapped position, then redraws only that cell through
                // its holder instead of the whole grid.
                mDownloadItemPresenter.setSelect(position, !mDownloadItemPresenter.isSelected(position));
                mHolder.updateItem(null, -1);
                // The Select/Deselect label and both toolbar buttons are recomputed after every
                // toggle.
                setTextSelectAll();
                if (mDownloadItemPresenter.isShowButtonAddCategory()) {
                    mAddDownloadCategory.setEnabled(true);
                    mAddDownloadCategory.setAlpha(1.0F);
                } else {
                    mAddDownloadCategory.setEnabled(false);
                    mAddDownloadCategory.setAlpha(0.2F);
                }
                if (mDownloadItemPresenter.countItemDownloadSelected() > 0) {
                    mDelete.setEnabled(true);
                    mDelete.setAlpha(1.0F);
                } else {
                    mDelete.setEnabled(false);
                    mDelete.setAlpha(0.2F);
                }

            } else {
                /* items with status 4 or 7 are opened, the others are handled by the presenter */
                if (mDownloadItemPresenter.getmDownloadItemList().get(position).getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADED || mDownloadItemPresenter.getmDownloadItemList().get(position).getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_NEW) {
                    if (mDownloadItemPresenter.getmDownloadItemList().get(position).getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_NEW) {
                        // A new item is reported to the presenter before it is opened.
                        mDownloadItemPresenter.newItemDownloaded(mDownloadItemPresenter.getmDownloadItemList().get(position));
                    }
                    // Path and type are read from the tapped cell's view holder, not from the
                    // entity.
                    String path = ((DynamicDownloadItemAdapter.ViewHolder) view.getTag()).mBookCoverPath;
                    int typeItemDownload = ((DynamicDownloadItemAdapter.ViewHolder) view.getTag()).mTypeItemDownload;
                    // Audio and video derive a MIME type from the file extension, then ask the
                    // presenter whether any app can take the intent. If none can, a message is
                    // shown; if one can, a failure to start is ignored.
                    if (typeItemDownload == DownloadItemEntity.DOWNLOAD_TYPE_AUDIO) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        File file = new File(path);
                        intent.setDataAndType(Uri.fromFile(file), mimetype);
                        if (mDownloadItemPresenter.isAppsPlay(intent)) {
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        } else {
                            CommonUtils.showMessageDialog(mActivity
                                    , getFragmentManager()
                                    , null
                                    , getResources().getString(R.string.download_item_message_can_not_open_file)
                                    , null);
                        }
                    } else if (typeItemDownload == DownloadItemEntity.DOWNLOAD_TYPE_VIDEO) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        File file = new File(path);
                        intent.setDataAndType(Uri.fromFile(file), mimetype);
                        if (mDownloadItemPresenter.isAppsPlay(intent)) {
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        } else {
                            CommonUtils.showMessageDialog(mActivity
                                    , getFragmentManager()
                                    , null
                                    , getResources().getString(R.string.download_item_message_can_not_open_file)
                                    , null);
                        }
                    } else if (typeItemDownload == DownloadItemEntity.DOWNLOAD_TYPE_IMAGE) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            CommonUtils.showMessageDialog(mActivity
                                    , getFragmentManager()
                                    , null
                                    , getResources().getString(R.string.download_item_message_can_not_open_file)
                                    , null);
                        }
                    } else if (typeItemDownload == DownloadItemEntity.DOWNLOAD_TYPE_OTHER) {
                        // Other files skip the pre-check; if startActivity throws because no app
                        // can open the type, the message dialog is shown.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        File file = new File(path);
                        intent.setDataAndType(Uri.fromFile(file), mimetype);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            CommonUtils.showMessageDialog(mActivity
                                    , getFragmentManager()
                                    , null
                                    , getResources().getString(R.string.download_item_message_can_not_open_file)
                                    , null);
                        }
                    } else {
                        // Any remaining type opens in the app's own player, which receives the
                        // path and type as extras.
                        Intent intent = new Intent(mActivity, PlayMediaActivity.class);
                        intent.putExtra("media_path", path);
                        intent.putExtra("media_type", typeItemDownload);
                        startActivity(intent);
                    }
                } else {
                    // Items that are not ready to open go to the presenter, which handles them by
                    // their status.
                    mDownloadItemPresenter.onClickItemDowload(position);
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode, a long press does nothing here. Outside it, the press starts dragging
            // the cell in the grid.
            if (mIsEditMode) {
                return false;
            }
            /* start edit mode */
            mLsvItemDownloadContainer.startEditMode(position);
            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // On release or cancel, the drag ends and the sort numbers are handed out again in
            // display order. The current numbers are sorted ascending and the i-th shown item gets
            // the i-th smallest. Example: shown order [3,1,2] becomes [1,2,3], and each item whose
            // number differs is updated through the presenter.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mLsvItemDownloadContainer.stopEditMode();
                /* check order change */
                List<Integer> newOrder = new ArrayList<Integer>();
                for (DownloadItemEntity item : (List<DownloadItemEntity>) (List) mAdapter.getItems()) {
                    newOrder.add(item.getmSortNo());
                }

                Collections.sort(newOrder);
                for (int i = 0; i < mAdapter.getItems().size(); i++) {
                    DownloadItemEntity item = (DownloadItemEntity) mAdapter.getItems().get(i);
                    if (item.getmSortNo() != newOrder.get(i)) {
                        mDownloadItemPresenter.updateSortNumber(item, newOrder.get(i));
                    }
                }
            }
            // Returns false so the touch still reaches the views beneath.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting a search is reported as handled, while text changes and refresh pulls
            // cause no action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
        @Override
        public void onRefresh() {
        }
    }

    @Override
    public boolean getIsEditMode() {
        return mIsEditMode;
    }

    /* update select all button */
    @Override
    public void setTextSelectAll() {
        // isSelectAll() true is read as the state where pressing the button selects everything, so
        // the label reads Select; onClick uses the same reading.
        if (mDownloadItemPresenter.isSelectAll()) {
            mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
        } else {
            mSelectAll.setText(R.string.my_bookshelf_screen_header_deselect);
        }
    }

    @Override
    public void showMessageNoConnectionInternet(Context mContext) {
        // The no-internet and server messages are built from the context the presenter passes in,
        // rather than from this fragment.
        CommonUtils.showMessageDialog(mContext, null, mContext.getResources().getString(R.string.msg_no_internet_connection), null);
    }

    @Override
    public void showMessageNoConnectionServer(Context mContext) {
        CommonUtils.showMessageDialog(mContext, null, mContext.getResources().getString(R.string.view_db_can_not_connect_to_server), null);
    }

    @Override
    public void showMessageCanNotEditWhenDownload(Context mContext) {
        // Editing during a download shows a titled message instead of acting.
        CommonUtils.showMessageDialog(mContext, mContext.getResources().getString(R.string.msg_decompressing_failed_title), mContext.getResources().getString(R.string.download_item_message_can_not_edit_when_download), null);
    }

    @Override
    public void reorderItems(int from, int to) {
        // A target index past the last item is ignored; example: with 5 items, to = 5 changes
        // nothing. Otherwise the presenter's list is reordered in place and the adapter rebuilt.
        if (to < getItemCount()) {
            /* update data */
            DynamicGridUtils.reorder(mDownloadItemPresenter.getData(), from, to);
            notifyDataSetChanged();
        }
    }

    @Override
    public void reloadAllStableId() {
        // Null before onCreate has built the adapter, so calls made earlier do nothing.
        if (mAdapter != null ) {
            mAdapter.clear();
            mAdapter.init(mDownloadItemPresenter.getData());
        }
    }

    @Override
    public int getColumnCount() {
        return mColNum;
    }

    @Override
    public int getItemCount() {
        return mDownloadItemPresenter.getData().size();
    }

    @Override
    public DownloadItemEntity getItem(int index) {
        return (DownloadItemEntity) mDownloadItemPresenter.getData().get(index);
    }

    @Override
    public boolean isSelected(int position) {
        return mDownloadItemPresenter.isSelected(position);
    }

    @Override
    public int getProgress() {
        // Values outside 0..100 are reported as 0; example: 120 or -1 give 0, while 55 stays 55.
        return (mProgress < 0 || mProgress > 100) ? 0 : mProgress;
    }

    @Override
    public void showSearchLoading() {
        CommonUtils.showProgressDialog(mActivity, getFragmentManager());
    }

    @Override
    public void hideDialog() {
        // Closes whichever dialog the shared dialog instance currently shows.
        BaseDialog.getInstance().dismiss();
    }

    @Override
    public void notifyDataSetChanged() {
        // The adapter's items are rebuilt at once, but the redraw is posted to the grid so it runs
        // on its message queue after the current work.
        mAdapter.clear();
        mAdapter.init(mDownloadItemPresenter.getData());
        mLsvItemDownloadContainer.post(new Runnable() {

            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void updateProgress(int bookIdUpdate, int progress) {
        /* update progress */
        if (mLsvItemDownloadContainer != null) {
            // Only cells attached to the grid are updated, and every matching cell is updated
            // rather than just the first. A progress above 100 is ignored.
            for (int i = 0; i < mLsvItemDownloadContainer.getChildCount(); i++) {
                View child = mLsvItemDownloadContainer.getChildAt(i);
                DynamicDownloadItemAdapter.ViewHolder holder = (DynamicDownloadItemAdapter.ViewHolder) child.getTag();
                if (holder.mItemDownloadId == bookIdUpdate && progress <= 100) {
                    holder.mProgressBar.setProgress(progress);
                }
            }
        }
    }

    @Override
    public void updateStatusItem(final DownloadItemEntity entity) {
        /* update item cover */
        if (mLsvItemDownloadContainer != null) {
            for (int i = 0; i < mLsvItemDownloadContainer.getChildCount(); i++) {
                View child = mLsvItemDownloadContainer.getChildAt(i);
                final DynamicDownloadItemAdapter.ViewHolder holder = (DynamicDownloadItemAdapter.ViewHolder) child.getTag();
                if (holder.mItemDownloadId == entity.getId()) {
                    // The cover change is posted to the cell's view so it runs on the UI thread
                    // queue.
                    child.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.setItemDownloadCover(entity);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void showHint(DownloadItemEntity entity, Context mActivity) {
        /*show hint downloaded content*/
        try {
            // The file name shown in the toast is the last path segment of the item's URL string;
            // any exception is logged and no toast appears.
            File file = new File(entity.getUrl());
            Toast.makeText(mActivity,
                    getResources().getString(R.string.download_item_message_download_success, file.getName()),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("JaneD01", "Show Hint download content", e);
        }
    }

    @Override
    public void showMessagePauseItemDownloading(final DownloadItemEntity downloadItemEntity) {
        CommonUtils.showConfirmDialog(mActivity
                , getFragmentManager()
                , getResources().getString(R.string.download_item_message_pause_item_downloading)
                , getResources().getString(R.string.msg_no)
                , getResources().getString(R.string.msg_yes)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first listener restarts downloading through startDownload; the
                        // second pauses this item.
                        mDownloadItemPresenter.startDownload();
                    }
                }
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadItemPresenter.pauseItemDownloading(downloadItemEntity);
                    }
                }
                , getResources().getString(R.string.msg_my_bookshelf_downloading_item_question_title));
    }

    @Override
    public void showMessageWaitingItemDownload(final DownloadItemEntity downloadItemEntity) {
        // Uses getContext() where the neighbouring dialogs use mActivity; the message names the
        // file from the last segment of its URL.
        CommonUtils.showConfirmDialog(getContext()
                , getFragmentManager()
                , getResources().getString(R.string.download_item_message_waiting_item_download, new File(downloadItemEntity.getUrl()).getName())
                , getResources().getString(R.string.msg_no)
                , getResources().getString(R.string.msg_yes)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadItemPresenter.startDownload();
                    }
                }
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadItemPresenter.waitingItemDownloading(downloadItemEntity);
                    }
                }
                , getResources().getString(R.string.msg_my_bookshelf_downloading_item_question_title));
    }

    @Override
    public void showMessageResumeItemDownload(final DownloadItemEntity downloadItemEntity) {
        // Three choices are offered. Delete and resume act on this item, the third just restarts
        // downloading, and each one then calls executeDownloading so the queue carries on.
        CommonUtils.showConfirmDialog(mActivity
                , getFragmentManager()
                , getResources().getString(R.string.download_item_message_resum_item_download, new File(downloadItemEntity.getUrl()).getName())
                , getResources().getString(R.string.download_item_title_resum_item_download)
                , getResources().getString(R.string.bnt_download_item_delete)
                , getResources().getString(R.string.donwload_item_bnt_resum)
                , getResources().getString(R.string.bnt_download_item_cancel)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadItemPresenter.deleteItemDownloading(downloadItemEntity);
                        mDownloadItemPresenter.executeDownloading();
                    }
                }
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadItemPresenter.resumItemDownloading(downloadItemEntity);
                        mDownloadItemPresenter.executeDownloading();
                    }
                }
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadItemPresenter.startDownload();
                        mDownloadItemPresenter.executeDownloading();
                    }
                });
    }

    private void deleteItemDownload() {
        int countItemSelected = mDownloadItemPresenter.countItemDownloadSelected();
        // No selection gives a plain message. One selected item gives a confirm naming its file
        // from getFirstSelected. Several give a generic confirm.
        if (countItemSelected == 0) {
            CommonUtils.showMessageDialog(mActivity, getFragmentManager(), getResources().getString(R.string.msg_delete), getResources().getString(R.string.download_item_message_any_select), null);
        } else if (countItemSelected == 1) {
            CommonUtils.showConfirmDialog(mActivity
                    , getFragmentManager()
                    , getResources().getString(R.string.download_item_message_one_select, new File(mDownloadItemPresenter.getFirstSelected().getUrl()).getName())
                    , getResources().getString(R.string.msg_no)
                    , getResources().getString(R.string.msg_yes)
                    , null
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirm, the progress dialog is shown before the background
                            // removal starts, and onPostExecute dismisses it.
                            CommonUtils.showProgressDialog(mActivity, getFragmentManager(), getResources().getString(R.string.msg_deleting_title));
                            showDeleteAnimation();
                        }
                    }
                    , getResources().getString(R.string.msg_delete));
        } else {
            CommonUtils.showConfirmDialog(mActivity
                    , getFragmentManager()
                    , getResources().getString(R.string.download_item_message_multi_select)
                    , getResources().getString(R.string.msg_no)
                    , getResources().getString(R.string.msg_yes)
                    , null
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtils.showProgressDialog(mActivity, getFragmentManager(), getResources().getString(R.string.msg_deleting_title));
                            showDeleteAnimation();
                        }
                    }
                    , getResources().getString(R.string.msg_delete));
        }
    }

    private class IconCategoryListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The icon dims while pressed. On release it goes back to no selected category,
            // empties the breadcrumb and reloads the list. Returning true consumes every touch, so
            // no click is generated.
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.2F);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0F);
                    mSelectedCategoryId = -1;
                    createLinkCategory();
                    mDownloadItemPresenter.loadData(mSelectedCategoryId);
                    mAdapter.setData(mDownloadItemPresenter.getData());
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return true;
        }
    }

    private class LinkCategoryListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    ((TextView) v).setTextColor(Color.argb(255, 225, 225, 225));
                    break;
                case MotionEvent.ACTION_UP:
                    ((TextView) v).setTextColor(Color.BLACK);
                    // The tag is the category id for labels, -1 for the top label, and the id
                    // chosen in createLinkCategory for the dots link.
                    mSelectedCategoryId = (int) v.getTag();
                    createLinkCategory();
                    mDownloadItemPresenter.loadData(mSelectedCategoryId);
                    mAdapter.setData(mDownloadItemPresenter.getData());
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return true;
        }
    }

    private void showDeleteAnimation() {
        AsyncTask<Void, Void, Void> aSyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The selected items are removed off the UI thread. onPostExecute then runs on the
                // UI thread to rebuild the adapter from the remaining data.
                mDownloadItemPresenter.removeSelectedItem();
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mAdapter.clear();
                mAdapter.init(mDownloadItemPresenter.getData());
                mAdapter.notifyDataSetChanged();
                // Nothing is selected after the delete, so Add and Delete are disabled and the
                // label returns to Select.
                mAddDownloadCategory.setEnabled(false);
                mAddDownloadCategory.setAlpha(0.2F);
                mDelete.setEnabled(false);
                mDelete.setAlpha(0.2F);
                mSelectAll.setText(R.string.my_bookshelf_screen_header_select);
                BaseDialog.getInstance().dismiss();
            }
        };
        // The thread pool executor keeps this task from waiting behind other AsyncTasks on the
        // default serial executor.
        aSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
