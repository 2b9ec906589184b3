/*
 * Loads a book's table of contents and tracks which entries are expanded. A path starting with
 * "http" is fetched asynchronously through DownloadPresenter's shared queue and handled in
 * onResponse; any other path is read from disk at once; both are parsed by CatalogFileAccess into
 * mListCatalog. The level-1 entries seed mListCatalogShow, the list a view displays, which
 * insertBookIndex grows with a node's children and deleteBookIndex shrinks by removing
 * descendants. Because the constructors call loadData, an online presenter's lists stay empty
 * until the response arrives and the view is told to refresh.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrilor.dbviewer.sdk.model.CatalogModel;
import com.belrilor.dbviewer.sdk.model.database.CatalogFileAccess;
import com.belrilor.dbviewer.sdk.ui.view.ICatalogView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CatalogPresenter implements Response.Listener<String>, Response.ErrorListener {

    /**
     * Every parsed entry at all levels; each parse replaces it wholesale.
     */
    private List<CatalogModel> mListCatalog;
    /**
     * Entries currently displayed, in display order; starts with the level-1 entries and changes
     * as nodes expand and collapse.
     */
    private List<CatalogModel> mListCatalogShow;
    private CatalogFileAccess mCatalogFileAccess;
    private String mPathBook;
    private ICatalogView mICatalogView;
    private Context mContext;

    /**
     * Without a view, an online load still fills the lists when the response arrives, but no one
     * is notified.
     */
    public CatalogPresenter(String pathBook) {
        this.mPathBook = pathBook;
        mCatalogFileAccess = new CatalogFileAccess();
        mListCatalogShow = new ArrayList<CatalogModel>();
        mListCatalog = new ArrayList<CatalogModel>();
        loadData();
    }

    public CatalogPresenter(Context context,ICatalogView catalogView, String pathBook) {
        this.mPathBook = pathBook;
        this.mICatalogView = catalogView;
        this.mContext = context;
        mCatalogFileAccess = new CatalogFileAccess();
        mListCatalogShow = new ArrayList<CatalogModel>();
        mListCatalog = new ArrayList<CatalogModel>();
        loadData();
    }

    public void loadData(){
        try {
            if(isViewBookOnline()) {
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        mPathBook,
                        this, this);
                DownloadPresenter.getInstance().addToRequestQueue(stringRequest);
            }else{
                // The local read is synchronous, so both lists are filled before the constructor
                // returns.
                mListCatalog = mCatalogFileAccess.getListCatalog(CommonUtils.readFile(mPathBook));
                for (CatalogModel acc : mListCatalog) {
                    if(acc.getLevel() == 1) {
                        mListCatalogShow.add(acc);
                    }
                }
            }
        }catch (Exception e){
            // A read or parse failure is only printed; on a first load both lists stay empty.
            e.printStackTrace();
        }
    }

    public boolean isViewBookOnline(){
        return "http".equalsIgnoreCase(mPathBook.substring(0,4));
    }

    /**
     * Inserts each level>1 direct child of parentid after position index, pre-incrementing so
     * children keep their mListCatalog order: with index 3 and children A then B, A lands at 4 and
     * B at 5.
     */
    public void insertBookIndex(int index, String parentid){

        for (CatalogModel acc : mListCatalog) {
            if(acc.getParentID().equals(parentid) && acc.getLevel() > 1) {
                mListCatalogShow.add(++index,acc);
            }
        }
    }

    /**
     * Collapses a node by marking its descendants hidden and removing them from the shown list;
     * removing an entry that is not shown just returns false from List.remove.
     */
    public void deleteBookIndex(CatalogModel catalogModel){

        for (CatalogModel acc1 : mListCatalog) {

            if(acc1.getLevel() > 1 && acc1.getParentID().equals(catalogModel.getId())) {
                acc1.setIsShow(false);
                mListCatalogShow.remove(acc1);

                // range minus the node's level sets how deep removal goes: level 1 gives 4,
                // clearing children down to great-great-grandchildren; level 3 gives 2, clearing
                // children and grandchildren; level 4 or deeper clears children only.
                int range = 5;

                if((range - catalogModel.getLevel()) >= 2){
                    for (CatalogModel acc2 : mListCatalog) {

                        if(acc1.getLevel() > 1 && acc2.getParentID().equals(acc1.getId())) {
                            acc2.setIsShow(false);
                            mListCatalogShow.remove(acc2);

                            if((range - catalogModel.getLevel()) >= 3){
                                for (CatalogModel acc3 : mListCatalog) {

                                    if(acc2.getLevel() > 1 && acc3.getParentID().equals(acc2.getId())) {
                                        acc3.setIsShow(false);
                                        mListCatalogShow.remove(acc3);

                                        if((range - catalogModel.getLevel()) >= 4){
                                            for (CatalogModel acc4 : mListCatalog) {

                                                if(acc3.getLevel() > 1 && acc4.getParentID().equals(acc3.getId())) {
                                                    acc4.setIsShow(false);
                                                    mListCatalogShow.remove(acc4);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }



            }
        }
    }

    /**
     * True when some entry names id as its parent, meaning the node has children that can be
     * expanded.
     */
    public boolean isVisibility(String id){
        for (CatalogModel catalogModel : mListCatalog) {
            if (id.equals(catalogModel.getParentID())){
                return true;
            }
        }
        return false;
    }

    public List<CatalogModel> getListCatalogShow(){
        return mListCatalogShow;
    }

    @Override
    public void onResponse(String response) {
        try {
            mListCatalog = mCatalogFileAccess.getListCatalog(response);
            for (CatalogModel acc : mListCatalog) {
                if(acc.getLevel() == 1) {
                    mListCatalogShow.add(acc);
                }
            }
            if(mICatalogView != null){
                mICatalogView.notifyDataSetChangedCatalogAdapter();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    public List<CatalogModel> getListCatalog() {
        return mListCatalog;
    }

    /**
     * Replaces only the full list; mListCatalogShow is not rebuilt from it.
     */
    public void setListCatalog(List<CatalogModel> mListCatalog) {
        this.mListCatalog = mListCatalog;
    }
}
