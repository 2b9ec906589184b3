/*
 * Lists search results, each row showing a SearchModel's beginning and ending text in two views. A
 * row whose ending text is present gets the model's color as its background, and both texts turn
 * gray. Otherwise the row's background is transparent and the beginning text is black. Rows are
 * recycled through a view holder kept in the row's tag, so the views are looked up only when a row
 * is inflated.
 */
package com.belrilor.dbviewer.sdk.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.SearchModel;

import java.util.List;

public class SearchAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<SearchModel> mResultList;

    public SearchAdapter(Context context, List<SearchModel> result) {
        mInflater = LayoutInflater.from(context);
        mResultList = result;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public Object getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Kept in the row's tag so a recycled row reuses its two text views without another
     * findViewById call.
     */
    static class ViewHolder {
        TextView begin;
        TextView end;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_item_search, parent, false);
            holder.begin = (TextView)convertView.findViewById(R.id.tv_search_begin);
            holder.end = (TextView)convertView.findViewById(R.id.tv_search_end);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SearchModel stext = (SearchModel) getItem(position);
        holder.begin.setText(stext.getBeginText());
        holder.end.setText(stext.getEndText());

        // The background is cleared first because a recycled row may still carry the tint of the
        // result it showed before.
        SpannableStringBuilder endText = stext.getEndText();
        ((View)holder.begin.getParent()).setBackgroundColor(Color.TRANSPARENT);
        // Whether a result has ending text decides between the highlighted style and the plain
        // style.
        if (endText != null) {
            ((View)holder.begin.getParent()).setBackgroundColor(stext.getColor());
            holder.begin.setTextColor(Color.parseColor("#9C9C9C"));
            holder.end.setTextColor(Color.parseColor("#9C9C9C"));
        } else {
            holder.begin.setTextColor(Color.BLACK);
        }
        return convertView;
    }

}
