/*
 * Builds the page list of a book from its basic and page description files and tells the view when
 * the list is ready. For a local path, setBookPath reads both files at once; for an online path,
 * it queues two Volley string requests through DownloadPresenter. Each response listener stores
 * its own text, and processBookData parses the page JSON into PageModel entries only once both
 * texts are present. The two text fields are guarded by the presenter's monitor because the
 * responses arrive separately.
 */
package com.belrilor.dbviewer.sdk.presenter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrilor.dbviewer.sdk.model.PageModel;
import com.belrilor.dbviewer.sdk.ui.view.IPageListView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@Deprecated
public class PageListPresenter {
    /**
     * One instance per request; the flag selects which of the two text fields its response fills.
     */
    private class PageListResponseListener implements Response.Listener<String>, Response.ErrorListener
    {
        private boolean mIsBookTxt = false;
        public PageListResponseListener(boolean isBookTxt) {
            mIsBookTxt = isBookTxt;
        }

        @Override
        public void onResponse(String response) {
            // Locking on the outer presenter makes storing and checking one step, so the parse
            // runs after whichever of the two responses arrives second.
            synchronized (PageListPresenter.this) {
                if (mIsBookTxt) {
                    mBookTxt = response;
                } else {
                    mPageTxt = response;
                }

                if (mBookTxt != null && mPageTxt != null) {
                    processBookData();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

    private String mBookPath;

    private String mBookTxt;
    private String mPageTxt;

    private List<PageModel> mPages = new ArrayList<>();

    private IPageListView mView;

    public PageListPresenter(IPageListView view) {
        mView = view;
    }

    public void setBookPath(String bookPath) {
        // Both texts are reset so the parse waits for two fresh responses for this path.
        synchronized (this) {
            mBookPath = bookPath;
            mBookTxt = null;
            mPageTxt = null;
        }
        String basicPath = CommonUtils.joinPaths(bookPath, Constant.BOOK_BASIC_PATH);
        String pagePath = CommonUtils.joinPaths(mBookPath, Constant.BOOK_PAGE_PATH);

        if (CommonUtils.isPathOnline(mBookPath)) {
            PageListResponseListener listener1 = new PageListResponseListener(true);
            StringRequest request1 = new StringRequest(basicPath, listener1, listener1);
            PageListResponseListener listener2 = new PageListResponseListener(false);
            StringRequest request2 = new StringRequest(pagePath, listener2, listener2);
            DownloadPresenter.getInstance().addToRequestQueue(request1);
            DownloadPresenter.getInstance().addToRequestQueue(request2);
        } else {
            // Local files are read synchronously, so the list is filled before setBookPath
            // returns; a read failure leaves mPages unchanged and the view is not notified.
            try {
                mBookTxt = CommonUtils.readFile(basicPath);
                mPageTxt = CommonUtils.readFile(pagePath);
                processBookData();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public List<PageModel> getPages() {
        return mPages;
    }

    private void processBookData() {
        try {
            // mPageTxt must be a JSON array of objects with page_no and text; mBookTxt only has to
            // be present and is not parsed here.
            JSONArray array = new JSONArray(mPageTxt);
            int count = array.length();
            mPages.clear();
            for(int i = 0; i < count; i++) {
                PageModel pm = new PageModel();
                int pageno = array.getJSONObject(i).getInt("page_no");
                String path = String.format("%s/jpg_s/%04d.jpg", mBookPath, pageno);
                if (!CommonUtils.isPathOnline(path)) {
                    path = "file://" + path;
                }
                pm.setPath(path);
                pm.setPage(pageno);
                String name = array.getJSONObject(i).getString("text");
                // Titles starting with an asterisk are shown with an empty name.
                if (name.startsWith("*")) {
                    pm.setName("");
                } else {
                    pm.setName(name);
                }
                mPages.add(pm);
            }
            mView.notifyDataSetChanged();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
