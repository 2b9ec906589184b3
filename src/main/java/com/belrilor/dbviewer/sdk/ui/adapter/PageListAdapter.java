/*
 * Shows one fixed-size window of a page list, selected by a page index and a window size.
 * setCurrentPage and setVisibleMax store these values and call notifyDataSetChanged, which
 * recomputes the cached row count. getItem uses the same two values to turn a row position into a
 * list index. getView shows each page's name and loads its image through the shared image loader.
 * setVisibleMax must set a non-zero size before getPageNumMax is called, because that method
 * divides by it.
 */
package com.belrilor.dbviewer.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.PageModel;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;

import java.util.List;

/**
 * Adapter para manejo de las páginas.
 *
 */
@Deprecated
public class PageListAdapter extends BaseAdapter {

    private int mCountMax = 0;
    private int mCurrentPage = 0;

    private List<PageModel> mPages;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Cached row count for the current window; stays 0 until notifyDataSetChanged runs for the
     * first time.
     */
    private int mCount = 0;

    public PageListAdapter(Context context, List<PageModel> pages) {
        mContext = context;
        mPages = pages;
        mInflater = LayoutInflater.from(context);
    }

    public void setCurrentPage(int page) {
        mCurrentPage = page;
        notifyDataSetChanged();
    }

    public void setVisibleMax(int count) {
        mCountMax = count;
        notifyDataSetChanged();
    }

    /**
     * Returns the zero-based index of the last window, so 10 pages with a window of 5 give 10/5=2,
     * then 1 because the division is exact, while 11 pages give 2; an empty list gives -1.
     */
    public int getPageNumMax() {
        int pagesSize = mPages.size();
        int maxPage = pagesSize / mCountMax;
        if (maxPage * mCountMax == mPages.size()) {
            maxPage--;
        }
        return maxPage;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        // Offsets the row by the pages in earlier windows, so row 3 of window 2 with a size of 5
        // reads list index 13.
        return mPages.get(position + (mCurrentPage * mCountMax));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.page_list_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_page_num);
            holder.page = (NetworkImageView) convertView.findViewById(R.id.iv_page);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PageModel page = (PageModel) getItem(position);

        holder.pageNumber = page.getPage();
        holder.page.setImageUrl(page.getPath(),
                DownloadPresenter.getInstance().getImageLoader());
        holder.name.setText(page.getName());

        return convertView;
    }

    public static class ViewHolder {
        public int pageNumber;
        public NetworkImageView page;
        public TextView name;
    }

    /**
     * Recomputes mCount before the list redraws, so 12 pages in windows of 5 at page 2 give 15,
     * clamped to 12, minus 10, which is 2 rows.
     */
    @Override
    public void notifyDataSetChanged() {
        // Verificar que tantas paginas vamos a tener en este momento
        int count = (mCurrentPage + 1) * mCountMax;
        // Si no existe tantas paginas solo hay que devolver hasta el limite
        count = count > mPages.size() ? mPages.size() : count;
        mCount = count - (mCurrentPage * mCountMax);
        super.notifyDataSetChanged();
    }
}
