/*
 * Lists sticky notes, each row showing a color stripe, a page thumbnail, the page name and the
 * note content. The IStickyNoteListView given at construction supplies edit mode, selection state
 * and page names. The same object is cast to a checked-change listener and attached to every
 * checkbox. Thumbnails are loaded by URL from the book path and the page number through the shared
 * image loader.
 */
package com.belrilor.dbviewer.sdk.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.ui.view.IStickyNoteListView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;

import java.util.List;

public class StickyNoteItemAdapter extends BaseAdapter {

    private String mBookPath;
    private Context mContext;
    private List<StickyNoteModel> mStickyNotes;
    private LayoutInflater mInflater;
    /**
     * Must also implement CompoundButton.OnCheckedChangeListener, because getView casts it to one
     * and would throw ClassCastException otherwise.
     */
    private IStickyNoteListView mView;

    public StickyNoteItemAdapter(Context context, List<StickyNoteModel> stickyNotes, IStickyNoteListView view, String bookPath) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mStickyNotes = stickyNotes;
        mView = view;
        mBookPath = bookPath;
    }

    @Override
    public int getCount() {
        return mStickyNotes.size();
    }

    @Override
    public Object getItem(int position) {
        return mStickyNotes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sticky_note_list_item, parent, false);
            holder.vStickyColor = convertView.findViewById(R.id.v_item_sticky_list_color);
            holder.ivStickyIcon = (NetworkImageView) convertView.findViewById(R.id.iv_item_sticky_list_sticky_icon);
            holder.tvPageNumber = (TextView) convertView.findViewById(R.id.tv_item_sticky_note_list_nombre);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_item_sticky_note_content);
            holder.cbSelected = (CheckBox) convertView.findViewById(R.id.cb_item_sticky_note_list_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StickyNoteModel stickyNoteModel = (StickyNoteModel) getItem(position);

        // Gray notes are disabled and cannot be selected
        if (mView.isEditMode() &&
                stickyNoteModel.getStickyColor() != Color.GRAY) {
            // The position is stored on the checkbox so the shared listener can tell which row
            // changed.
            holder.cbSelected.setTag(position);
            holder.cbSelected.setVisibility(View.VISIBLE);
            holder.cbSelected.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)mView);
            // The checked state is restored from the view's selection, because a recycled checkbox
            // still holds the state of the row it showed before.
            holder.cbSelected.setChecked(mView.isSelected(position));
        } else {
            holder.cbSelected.setVisibility(View.GONE);
            holder.cbSelected.setChecked(false);
        }

        // A note whose color matches none of these three, including Color.GRAY, gets the gray
        // stripe in the else branch.
        int redColor = CommonUtils.getColor(mContext, R.color.viewdb_sticky_note_red);
        int yellowColor = CommonUtils.getColor(mContext, R.color.viewdb_sticky_note_yellow);
        int blueColor = CommonUtils.getColor(mContext, R.color.viewdb_sticky_note_blue);

        if (stickyNoteModel.getStickyColor() == redColor) {
            holder.vStickyColor.setBackgroundColor(redColor);
        } else if (stickyNoteModel.getStickyColor() == yellowColor) {
            holder.vStickyColor.setBackgroundColor(yellowColor);

        } else if (stickyNoteModel.getStickyColor() == blueColor) {
            holder.vStickyColor.setBackgroundColor(blueColor);
        } else {
            holder.vStickyColor.setBackgroundColor(CommonUtils.getColor(mContext, R.color.viewdb_sticky_note_gray));
        }
        // Page names that start with "*" are shown as an empty label.
        String pageName = mView.getPageName(stickyNoteModel.getPageNumber());
        if (pageName.startsWith("*")) {
            holder.tvPageNumber.setText("");
        } else {
            holder.tvPageNumber.setText(pageName);
        }

        // Gray notes have their content parsed as HTML; all other colors show the content as plain
        // text.
        if (stickyNoteModel.getStickyColor() != Color.GRAY) {
            holder.tvContent.setText(stickyNoteModel.getStickyContent());
        } else {
            Spanned span = Html.fromHtml(stickyNoteModel.getStickyContent());
            holder.tvContent.setText(span);
        }
        String imageUrl = String.format("%s/jpg_s/%04d.jpg", mBookPath, stickyNoteModel.getPageNumber());
        if (!CommonUtils.isPathOnline(mBookPath)) {
            imageUrl = "file://" + imageUrl;
        }
        holder.ivStickyIcon.setImageUrl(imageUrl,
                DownloadPresenter.getInstance().getImageLoader());

        return convertView;
    }

    /**
     * Kept in the row's tag so recycled rows skip the five findViewById calls.
     */
    private static class ViewHolder {
        public View vStickyColor;
        public NetworkImageView ivStickyIcon;
        public TextView tvPageNumber;
        public TextView tvContent;
        public CheckBox cbSelected;
    }
}
