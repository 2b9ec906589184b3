/*
 * Shows a list of categories of one type, backed by a CategoryPresenter that holds the list data,
 * the checkbox states, the edit flag and the selected parent category. onCreate reads the type
 * from the arguments and builds the presenter and the adapter. onCreateView loads either a parent
 * found in the arguments or the root level, then finds views in the layout and the activity header
 * and wires them to one shared listener. Outside edit mode, tapping a row opens its children and
 * swiping a row deletes it. In edit mode, taps toggle checkboxes and the delete button removes the
 * checked categories in the background after a confirmation. The edit flag is written back to the
 * arguments when the view is destroyed.
 */
package com.belrilor.dbviewer.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.presenter.BookPresenter;
import com.belrilor.dbviewer.presenter.CategoryPresenter;
import com.belrilor.dbviewer.sdk.ui.listener.SwipeDismissListViewTouchListener;
import com.belrilor.dbviewer.ui.adapter.CategoryListAdapter;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.ui.view.ICategoryView;
import com.belrilor.dbviewer.utils.CommonUtils;

public class CategoryListScreen extends BaseFragment implements ICategoryView {


    private View mActionBar;
    private CategoryListAdapter mAdapter;

    // Component
    private ListView mLvCategory;

    // Button

    private Button mBntNewCategory;
    private Button mBntEdit;
    private Button mBntSelectDeselectAll;
    private Button mBntDeleteCategory;
    /**
     * Category type read from the arguments; 1 selects the filter_category preferences, and any
     * other value selects the download_filter_category ones.
     */
    private int mCategoryType;
    private View mRlCategoryBackFolder;

    // data


    private CategoryPresenter mCategoryPresenter;


    /**
     * One listener shared by all the buttons, the back row and taps on list items.
     */
    private CategoryListListener mListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get value from bundle
        Bundle bundle = getArguments();
        // Remove bundle use fist time open CategoryListScrren
        bundle.putSerializable("CATEGORY_ID_PARENT_LOAD_DATA", null);

        // getInt gives 0 when the key is missing, so a missing type is treated as type 0.
        mCategoryType = bundle.getInt("CATEGORY_TYPE_PARAM_NAME");
        mListener = new CategoryListListener();
        // The adapter built next reads from this same presenter, so a change in the presenter
        // shows up after notifyDataSetChanged.
        mCategoryPresenter = new CategoryPresenter(this, mCategoryType);
        // Create adapter
        mAdapter = new CategoryListAdapter(this, mCategoryPresenter);
    }

    private void hideActionBar() {
        mActionBar.setVisibility(View.GONE);
    }

    private void showActionBar() {
        mActionBar.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onCreate sets this key to null, so a parent appears here only if the arguments received
        // one after onCreate; otherwise the root list is loaded with id -1 and the fixed header
        // title is shown.
        CategoryEntity categoryEntity = (CategoryEntity) getArguments().getSerializable(
                "CATEGORY_ID_PARENT_LOAD_DATA");

        if (categoryEntity != null) {
            mCategoryPresenter.setCategoryEntitySelect(categoryEntity);
            mCategoryPresenter.loadData(categoryEntity.getCategoryId());
            mCategoryPresenter.setTextTitle(categoryEntity.getCategoryName());
        } else {
            mCategoryPresenter.loadData(-1);
            mActivity.setTitle(R.string.category_list_screen_header_title);
        }
        // Inflate layout
        View rootView = inflater.inflate(R.layout.fragment_category_list_screen, container, false);


        // Get View
        View header = mActivity.setHeader(R.layout.header_category_screen);
        // findViews must run before setListeners and updateStatusFolderBack, which use the fields
        // it fills.
        findViews(rootView, header);
        // Set listeners for component
        setListeners();

        // Update status folder back
        updateStatusFolderBack();


        // The edit flag lives in the presenter, so a recreated view takes up the current mode for
        // the button text and the action bar.
        if (mCategoryPresenter.isEdit()) {
            mBntEdit.setText(R.string.category_list_screen_footer_finish);
            showActionBar();
        } else {
            mBntEdit.setText(R.string.category_list_screen_footer_edit);
            hideActionBar();
        }

        return rootView;
    }

    private void findViews(View rootView, View header) {
        // Get action bar
        mActionBar = rootView.findViewById(R.id.category_action_bar);

        // Get view folder back
        mRlCategoryBackFolder = rootView.findViewById(R.id.category_back_folder);

        mLvCategory = (ListView) rootView.findViewById(R.id.lv_content);
        mLvCategory.setAdapter(mAdapter);

        // The header button acts as the New button; its id is sent to onClickBntNew just like the
        // layout's own New button id.
        mBntNewCategory = (Button) header.findViewById(R.id.button_new_edit_category_finish);
        mBntNewCategory.setVisibility(View.VISIBLE);
        mBntNewCategory.setText(R.string.category_list_screen_bnt_new);

        mBntEdit = (Button) header.findViewById(R.id.button_edit);
        if (mCategoryPresenter.isEdit()) {
            mBntEdit.setText(R.string.my_bookshelf_screen_header_finish);
        } else {
            mBntEdit.setText(R.string.my_bookshelf_screen_header_edit);
        }
        mBntEdit.setVisibility(View.VISIBLE);

        mBntSelectDeselectAll = (Button) rootView.findViewById(R.id.bnt_category_select_deselect_all);

        mBntDeleteCategory = (Button) rootView.findViewById(R.id.bnt_category_delete);
        // The layout's own New button is hidden, which leaves the header button as the only way to
        // add a category.
        View v = rootView.findViewById(R.id.bnt_category_new);
        v.setVisibility(View.GONE);
        mRlCategoryBackFolder = rootView.findViewById(R.id.category_back_folder);

    }

    /**
     * Description: Check and update state for button back folder
     */
    public void updateStatusFolderBack() {
        // The back row is shown only when a parent category is selected, that is, below the root
        // level.
        if (mCategoryPresenter.getCategoryEntitySelect() == null) {
            // Hide button back folder
            mRlCategoryBackFolder.setVisibility(View.GONE);
        } else {
            // Show button back folder
            mRlCategoryBackFolder.setVisibility(View.VISIBLE);
        }
    }

    private void setListeners() {
        mLvCategory.setOnItemClickListener(mListener);
        mBntEdit.setOnClickListener(mListener);
        mBntSelectDeselectAll.setOnClickListener(mListener);
        mBntDeleteCategory.setOnClickListener(mListener);
        mBntNewCategory.setOnClickListener(mListener);
        mRlCategoryBackFolder.setOnClickListener(mListener);
        setActionListViewCategory();
    }

    @Override
    public void setActionListViewCategory() {
        // In edit mode, swipe handling is removed so that taps only toggle checkboxes; outside
        // edit mode, canDismiss accepts every row, so any row can be swiped away and deleted.
        if (mCategoryPresenter.isEdit()) {
            mLvCategory.setOnTouchListener(null);
            mLvCategory.setOnScrollListener(null);
        } else {
            SwipeDismissListViewTouchListener touchListener =
                    new SwipeDismissListViewTouchListener(
                            mLvCategory,
                            new SwipeDismissListViewTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(int position) {
                                    return true;
                                }

                                @Override
                                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                    // Positions arrive highest first, so deleting one row does not
                                    // shift the index of the rows still to delete. For example,
                                    // [5, 2] removes row 5 and then row 2, and index 2 still names
                                    // the same item.
                                    for (int position : reverseSortedPositions) {

                                        // Each dismissed row is deleted through the presenter,
                                        // using the entity at that position in its current list.
                                        mCategoryPresenter.deleteCategory(mCategoryPresenter.getmListDataCategory().get(position));
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
            mLvCategory.setOnTouchListener(touchListener);
            // The scroll listener comes from the same touch listener, so swipe handling is told
            // when the list scrolls.
            mLvCategory.setOnScrollListener(touchListener.makeScrollListener());
        }
    }

    @Override
    public BookPresenter getBookPresenter() {
        return mActivity.getBookPresenter();
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // Type 1 uses filter_category; every other type, for example 0 or 2, shares
        // download_filter_category.
        if (mCategoryType == 1) {
            return mActivity.getSharedPreferences("filter_category", Context.MODE_PRIVATE);
        } else {
            return mActivity.getSharedPreferences("download_filter_category",
                    Context.MODE_PRIVATE);
        }
    }

    /**
     * Writes the edit flag into the arguments bundle, which lasts longer than the view.
     */
    private void saveStatus() {
        getArguments().putBoolean("BUNDLE_KEY_CATEGORY_LIST_SCREEN_MODE",
                mCategoryPresenter.isEdit());
    }

    @Override
    public void onDestroyView() {
        saveStatus();
        super.onDestroyView();
    }

    @Override
    public void setTextBntSelectDeselectAll(int textId) {
        mBntSelectDeselectAll.setText(textId);

    }

    @Override
    public void setTextTitle(int textId) {
        mActivity.setTitle(textId);
    }

    @Override
    public void setTextTitle(String text) {
        mActivity.setTitle(text);
    }

    @Override
    public void notifyDataSetChangedCategory() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPressed() {
        // Always leaves the screen and consumes the key, even inside a child category; moving up
        // one level is done with the back row instead.
        popScreen();
        return true;
    }

    /**
     * Dispatches clicks by view id and ignores ids it does not list; taps on items behave
     * differently in edit mode.
     */
    private class CategoryListListener implements View.OnClickListener,
            AdapterView.OnItemClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.button_new_edit_category_finish:
                case R.id.bnt_category_new:
                    onClickBntNew();
                    break;
                case R.id.bnt_category_delete:
                    onClickBntDelete();
                    break;
                case R.id.button_edit:
                    onClickBntEdit();
                    break;
                case R.id.bnt_category_select_deselect_all:
                    onClickBntSelectDeselectAll();
                    break;
                case R.id.category_back_folder:
                    onClickRlCategoryBackFolder();
                    break;
                default:
                    break;
            }
        }

        /**
         * Ignored in edit mode; otherwise the presenter moves up one level and the back row's
         * visibility is recomputed.
         */
        private void onClickRlCategoryBackFolder() {
            // If edit isn't running
            if (!mCategoryPresenter.isEdit()) {
                mCategoryPresenter.backCategory();
                updateStatusFolderBack();
            }

        }

        /**
         * Opens EditCategoryScreen with the category type, no selected category and the current
         * parent, which is null at the root level.
         */
        private void onClickBntNew() {
            Bundle bundle = new Bundle();
            bundle.putInt("CATEGORY_TYPE_PARAM_NAME",
                    mCategoryPresenter.getCategoryType());
            bundle.putSerializable("CATEGORY_SELECT", null);
            bundle.putSerializable("KEY_CATEGORY_NEW_PARENT",
                    mCategoryPresenter.getCategoryEntitySelect());
            pushScreen(EditCategoryScreen.class, bundle);
        }

        /**
         * Has three outcomes. An empty list, and a list with no checked rows, both show the same
         * empty-list message. Otherwise a confirmation appears that names the single selected
         * category or uses the plural message.
         */
        private void onClickBntDelete() {
            if (mCategoryPresenter.getmListDataCategory().size() > 0) {
                // Check user selected item or not
                if (mCategoryPresenter.countItemSelect() > 0) {
                    // Show dialog confirm delete category
                    com.belrilor.dbviewer.sdk.utils.CommonUtils.showConfirmDialog(getActivity(),
                            getResources().getString(R.string.category_title_message_delete_many_category),
                            mCategoryPresenter.isSelectManyCategory() ?
                                    getResources().getString(R.string.category_message_delete_many_category) :
                                    getResources().getString(R.string.category_message_delete_one_category, mCategoryPresenter.getNameItemCategorySelect()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog is shown before the task starts, so it
                                    // is on screen while deleteCategory runs.
                                    CommonUtils.showProgressDialog(mActivity, getFragmentManager(), getResources().getString(R.string.msg_deleting_title));
                                    showDeleteAnimation();

                                }
                            }, null
                    );
                } else {
                    com.belrilor.dbviewer.sdk.utils.CommonUtils.showMessageDialog(getActivity(),
                            getResources().getString(R.string.category_list_screen_title_message_delete),
                            getResources().getString(R.string.category_list_screen_list_category_empty), null);
                }
            } else {
                com.belrilor.dbviewer.sdk.utils.CommonUtils.showMessageDialog(getActivity(),
                        getResources().getString(R.string.category_list_screen_title_message_delete),
                        getResources().getString(R.string.category_list_screen_list_category_empty), null);
            }
        }

        private void showDeleteAnimation() {
            // Deletion runs on the thread pool, so the UI thread stays free. onPostExecute then
            // runs on the UI thread to dismiss the shared BaseDialog, refresh the list and reset
            // the select-all label.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    mCategoryPresenter.deleteCategory();
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    BaseDialog.getInstance().dismiss();

                    // Notify data changed
                    mAdapter.notifyDataSetChanged();

                    // Set text button selected all
                    mCategoryPresenter.setTextBntSelectDeselectAll(R.string.category_list_screen_select_all);
                    BaseDialog.getInstance().dismiss();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        /**
         * Flips edit mode. Leaving it hides the action bar, clears every checkbox and resets the
         * select-all label. Both branches refresh the adapter so the checkboxes are redrawn for
         * the new mode.
         */
        private void onClickBntEdit() {
            mCategoryPresenter.setEdit(!mCategoryPresenter.isEdit());
            if (mCategoryPresenter.isEdit()) {
                // Set text reset for button edit
                mBntEdit.setText(R.string.category_list_screen_footer_finish);
                showActionBar();
                updateStatusFolderBack();

            } else {
                // Set text reset for button edit
                mBntEdit.setText(R.string.category_list_screen_footer_edit);
                hideActionBar();
                updateStatusFolderBack();
                // Set all cehckbox are select value false
                mCategoryPresenter.setSelectAllItem(false);
                mCategoryPresenter.setTextBntSelectDeselectAll(R.string.category_list_screen_select_all);
            }

            mAdapter.notifyDataSetChanged();
        }

        /**
         * When rows are present, the label always offers the opposite of the new state: selecting
         * all sets it to deselect-all, and the other way round. When the list is empty, only the
         * label flips, depending on whether its text ends with the select-all string.
         */
        private void onClickBntSelectDeselectAll() {
            if (mCategoryPresenter.getmListDataCategory().size() > 0) {
                if (mCategoryPresenter.isSelectAll()) {
                    mCategoryPresenter.setSelectAllItem(false);
                    mCategoryPresenter.setTextBntSelectDeselectAll(R.string.category_list_screen_select_all);
                } else {
                    mCategoryPresenter.setSelectAllItem(true);
                    mCategoryPresenter.setTextBntSelectDeselectAll(R.string.category_list_screen_deselect_all);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                String bntSelectAll =
                        getResources().getString(R.string.category_list_screen_select_all);
                String textBntSeclectDeseclect =
                        mBntSelectDeselectAll.getText().toString();
                // Change value button select deselect
                if (textBntSeclectDeseclect.endsWith(bntSelectAll)) {
                    mCategoryPresenter.setTextBntSelectDeselectAll(R.string.category_list_screen_deselect_all);
                } else {
                    mCategoryPresenter.setTextBntSelectDeselectAll(R.string.category_list_screen_select_all);
                }
            }

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Outside edit mode, only rows with children respond. The name and id are read from
            // the current list before loadData replaces that list with the row's children, and
            // then the back row's visibility is recomputed. Rows without children do nothing.
            if (!mCategoryPresenter.isEdit()) {
                // Check have child or not
                if (mCategoryPresenter.isParentHasChild(mCategoryPresenter.getmListDataCategory()
                        .get(position).getCategoryId())) {

                    mCategoryPresenter.setTextTitle(mCategoryPresenter.getmListDataCategory().get(
                            position).getCategoryName());

                    // Load child categories
                    mCategoryPresenter.loadData(mCategoryPresenter.getmListDataCategory()
                            .get(position)
                            .getCategoryId());
                    mAdapter.notifyDataSetChanged();
                    // Update status folder back
                    updateStatusFolderBack();

                }
            } else {
                // In edit mode, a tap toggles that row's entry in the presenter's checkbox array;
                // the label shows deselect-all only when isSelectAll then reports true.
                mCategoryPresenter.getmListDataCheckbox()[position] = !mCategoryPresenter.getmListDataCheckbox()[position];
                if (mCategoryPresenter.isSelectAll()) {
                    mCategoryPresenter.setTextBntSelectDeselectAll(R.string.category_list_screen_deselect_all);
                } else {
                    mCategoryPresenter.setTextBntSelectDeselectAll(R.string.category_list_screen_select_all);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

}
