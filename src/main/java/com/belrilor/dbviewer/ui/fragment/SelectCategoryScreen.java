/*
 * Lets the user pick a category of one type: books when the type is 1, downloads otherwise. In
 * normal mode the current category is highlighted, and a pick clears the stored filter and returns
 * the chosen category to the previous screen. In edit mode the books or downloads passed in are
 * saved into the picked category on a background thread before the screen is popped. Results go
 * back through popScreen bundles carrying "SELECTED_CATEGORY" and "SELECTED_PATH". A back press
 * returns the path and rewrites the stored filter name from the stored id.
 */
package com.belrilor.dbviewer.ui.fragment;

import android.app.Dialog;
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
import com.belrilor.dbviewer.model.entity.SelectCategoryEntity;
import com.belrilor.dbviewer.presenter.SelectCategoryPresenter;
import com.belrilor.dbviewer.ui.adapter.SelectCategoryAdapter;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.utils.CommonUtils;

import java.util.ArrayList;

public class SelectCategoryScreen extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private SelectCategoryPresenter mPresenter;
    private SelectCategoryAdapter mAdapter;
    private Button mEditBtn;

    private ListView mContent;
    private boolean mIsEditMode;
    /**
     * mCategoryType selects the preference file and the save method; mCurrentId is -1 when no
     * category was passed in.
     */
    private int mCategoryType, mCurrentId;
    /**
     * The preference file holding "category_id" and "category_name" for this category type.
     */
    private String mPreferencesName;
    
    /**
     * Ids of the items to move in edit mode; either list may be null, and then nothing is saved
     * for that type.
     */
    private ArrayList<Integer> mBookIdList, mDownloadIdList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_category_screen, container, false);

        // The edit button lives in the header view that setHeader returns, not in this fragment's
        // layout.
        findViews(rootView, mActivity.setHeader(R.layout.header_category_screen));
        setListeners();

        // Arguments must be set, because they are read without a null check.
        Bundle bundle = getArguments();
        mCategoryType = bundle.getInt("CATEGORY_TYPE_PARAM_NAME");
        mIsEditMode =  bundle.getBoolean("SELECT_CATEGORY_EDIT_MODE", false);
        mBookIdList = bundle.getIntegerArrayList("SELECTED_BOOKS");
        mDownloadIdList = bundle.getIntegerArrayList("SELECTED_DOWNLOADS");
        mCurrentId = bundle.getInt("SELECTED_CATEGORY", -1);

        if (mIsEditMode) {
            mActivity.setTitle(R.string.select_category_screen_title);
        } else {
            mActivity.setTitle(R.string.select_category_screen_title_edit_mode);
        }

        // Any type other than 1 uses the download filter preferences.
        if(mCategoryType == 1)
            mPreferencesName = "filter_category";
        else
            mPreferencesName = "download_filter_category";

        mPresenter = new SelectCategoryPresenter(getResources().getString(R.string.select_category_screen_root_name), mCategoryType, mActivity.getBookPresenter());
        mAdapter = new SelectCategoryAdapter(mActivity, mPresenter.getDataList());

        if(!mIsEditMode) {
            // getDataIndex maps the category id to its row in the adapter's list.
            mAdapter.setSelectedItem(mPresenter.getDataIndex(mCurrentId));
        } else {
            // Both types compare the passed category list: the categories of the selected books
            // or downloads.
            ArrayList<Integer> idList = bundle.getIntegerArrayList("SELECTED_CATEGORY_LIST");

            // A null or empty list leaves the adapter's selection as it was.
            if (idList!= null && idList.size() > 0) {

                // select the category only when all items share the same one
                boolean isContain = true;
                for (Integer id : idList) {
                    if (id.intValue() != idList.get(0).intValue()) {
                        isContain = false;
                        break;
                    }
                }

                if (isContain)
                    mAdapter.setSelectedItem(mPresenter.getDataIndex(idList.get(0)));
                else
                    mAdapter.setSelectedItem(-1);
            }
        }

        mContent.setAdapter(mAdapter);

        CommonUtils.setupViewInitial(rootView, mActivity);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter and drops the references so that nothing keeps the destroyed views
        // alive.
        mContent.setAdapter(null);
        mPresenter = null;
        mAdapter = null;
        mContent = null;
        super.onDestroyView();
    }

    private void findViews(View rootView, View headerView) {
        mContent = (ListView) rootView.findViewById(R.id.lv_select_category_content);
        mEditBtn = (Button) headerView.findViewById(R.id.button_new_edit_category_finish);
        mEditBtn.setText(R.string.my_bookshelf_screen_header_edit);
        mEditBtn.setVisibility(View.VISIBLE);
    }

    private void setListeners() {
        mEditBtn.setOnClickListener(this);
        mContent.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the header's edit button is handled; it opens the category list for the same type.
        if (id == R.id.button_new_edit_category_finish) {
            Bundle bundle = new Bundle();
            bundle.putInt("CATEGORY_TYPE_PARAM_NAME", mCategoryType);
            pushScreen(CategoryListScreen.class, bundle);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        if(!mIsEditMode) {
            // In normal mode the stored filter is reset to id -1 with an empty name before the new
            // pick is returned.
            SharedPreferences preferences = mActivity.getSharedPreferences(mPreferencesName, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("category_id", -1);
            editor.putString("category_name", "");
            editor.commit();
        }

        // The row is taken from the view holder's stored position rather than the position
        // argument.
        SelectCategoryAdapter.ViewHolder viewHolder = (SelectCategoryAdapter.ViewHolder) view.getTag();
        mAdapter.setSelectedItem(viewHolder.mPosition);

        final SelectCategoryEntity entity = (SelectCategoryEntity) mAdapter.getItem(mAdapter.getSelectedItemPosition());
        // Only the first id in this list is used, as the save target in edit mode.
        final ArrayList<Integer> list = mPresenter.getIdList(entity.getId());
        final String fullPath = mPresenter.getFullPath(entity.getId());
        // The dialog is shown before the background work and removed in onPostExecute on the main
        // thread.
        final Dialog progressDialog = CommonUtils.showProgressDialog(getActivity(), getFragmentManager());

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Nothing is saved unless the id list for the category type is non-null, and
                // only the first id from getIdList is passed as the target.
                if (mIsEditMode) {
                    if(mCategoryType == 1 && mBookIdList != null)
                        mPresenter.saveDataTypeBook(mBookIdList, list.get(0));
                    else if(mCategoryType == 2 && mDownloadIdList != null)
                        mPresenter.saveDataTypeDownload(mDownloadIdList, list.get(0));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                BaseDialog.getInstance().remove(progressDialog);

                Bundle bundle = new Bundle();
                bundle.putBoolean("SELECT_CATEGORY_EDIT_MODE", mIsEditMode);
                bundle.putInt("SELECTED_CATEGORY", entity.getId());
                bundle.putString("SELECTED_PATH", fullPath);
                popScreen(bundle);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onBackPressed() {
        int id = mCurrentId;

        // A selected row overrides the passed-in id, but only when building the returned path;
        // "SELECTED_CATEGORY" still carries mCurrentId.
        if(mAdapter.getSelectedItemPosition() >= 0) {
            final SelectCategoryEntity entity = (SelectCategoryEntity) mAdapter.getItem(mAdapter.getSelectedItemPosition());
            id = entity.getId();
        }

        final String fullPath = mPresenter.getFullPath(id);

        Bundle bundle = new Bundle();
        bundle.putString("SELECTED_PATH", fullPath);
        bundle.putInt("SELECTED_CATEGORY", mCurrentId);
        popScreen(bundle);

        // Runs after popScreen, using this fragment's presenter and preferences to refresh the
        // stored name.
        UpdateFilter();

        return true;
    }

    public void UpdateFilter() {
        SharedPreferences preferences = mActivity.getSharedPreferences(mPreferencesName, 0);
        // Reads the stored id, which may have been reset to -1 by a pick in normal mode.
        int CategoryId = preferences.getInt("category_id", -1);
        String allCategory = getResources().getString(R.string.select_category_screen_root_name);
        String path = mPresenter.getFullPath(CategoryId);
        // strip the root name prefix from the path
        final String categoryName = path.substring(allCategory.length());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("category_name", categoryName);
        editor.commit();
    }
}
