/*
 * Binds download entries to the cells of a draggable grid. getView reuses or inflates a cell, has
 * the DownloadCoverCalculator lay it out, and passes the entity to the cell's ViewHolder. The
 * holder chooses the progress bar, status icon, badge and cover from the entity's status and type,
 * and asks the IDownloadItemView whether the position is selected. Video covers and large image
 * covers are built off the UI thread by AsyncTasks. These write a PNG into the external cache dir
 * under the download's file name, and later binds load that file directly. Because cells are
 * recycled, each task applies its bitmap only if the holder still shows the same item id.
 */
package com.belrilor.dbviewer.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.presenter.DownloadItemPresenter;
import com.belrilor.dbviewer.ui.view.IDownloadItemView;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;
import com.belrilor.dbviewer.utils.DownloadCoverCalculator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

/**
 * DynamicDownloadItemAdapter : customize Adapter for grid view download items.
 * Provides easy population of grid dynamic view items from an {@link List}.
 * Extends {@link BaseDynamicGridAdapter} Base adapter class for  grid view
 * items.
 * Override {@link #getView} which will be used to provide the views for an
 * grid view item.
 *
 */
public class DynamicDownloadItemAdapter extends BaseDynamicGridAdapter {
    /**
     * Context where the download grid is being displayed in.
     */
    private Context mContext;
    /**
     * LayoutInflater is used for associates the layout file with the activity.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * DownloadCoverCalculator calculates the position and dimension of Item View.
     */
    private DownloadCoverCalculator mCalculator;
    /**
     * DownloadItemPresenter used to check whether an app can open a downloaded file.
     */
    private DownloadItemPresenter mDownloadItemPresenter;
    /**
     * View implementing {@link IDownloadItemView}, used to query the selection state.
     */
    private IDownloadItemView mView;

    /**
     * Constructor.
     *
     * @param ctx the context the grid is displayed in
     */
    public DynamicDownloadItemAdapter(Context ctx, List<?> items, IDownloadItemView view, int columnCount,
                                      DownloadCoverCalculator calculator, DownloadItemPresenter downloadItemPresenter) {
        // The base adapter keeps the list and column count; this class reads items back only
        // through getItem and getCount.
        super(ctx, items, columnCount);
        this.mContext = ctx;
        mView = view;
        mCalculator = calculator;
        mDownloadItemPresenter = downloadItemPresenter;
        // Built once from the same context and reused for every cell that getView has to inflate.
        mLayoutInflater = LayoutInflater.from(ctx);
    }

    /**
     * Update Data
     */
    public void setData(List<?> items) {
        // The grid is notified only after the base list has been cleared and re-initialised, so it
        // redraws against the new items.
        clear();
        init(items);
        notifyDataSetChanged();
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // A null convertView means no recycled cell is available, so one is inflated and its
        // holder stored as the tag. Otherwise the tagged holder is reused, and its fields still
        // describe the previous item until updateItem runs.
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.item_download_data_screen, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Runs on every bind, recycled cells included, because the same cell can be placed at a
        // different position; the total count is passed with the position.
        mCalculator.updateLayout(rowView, position, getCount());
        // The cast assumes every item in the base list is a DownloadItemEntity.
        holder.updateItem((DownloadItemEntity) getItem(position), position);
        return rowView;
    }

    /**
     * ViewHolder containing views need to be displayed.
     */
    public class ViewHolder {
        /**
         * Fills title, file name and the status views for one entity, and records mBookCoverPath
         * and mTypeItemDownload. Each named status case sets the visibility of the progress bar,
         * status icon, badge and cover, because the cell may last have shown an item in another
         * state. The default case leaves the cover's visibility as it was.
         */
        public void setItemDownloadCover(DownloadItemEntity downloadItemEntity) {
            // Any exception is printed and ends the bind early, so the views not yet set keep
            // whatever the previous item left in them.
            try {
                mItemDownloadTitle.setText(downloadItemEntity.getBookTitle());
                mFilename.setText(new File(downloadItemEntity.getUrl()).getName());
                // The local file is named after the last path segment of the URL. For example,
                // ".../media/clip.mp4" gives "clip.mp4", so the path becomes the external files
                // dir, then PATH_FOLDER_DOWNLOAD, then "/clip.mp4".
                String nameFile = (new File(downloadItemEntity.getUrl())).getName();
                String bookDownLoadPath = mContext.getExternalFilesDir(null) + Constant
                        .PATH_FOLDER_DOWNLOAD + File.separator + nameFile;
                File bookDownloadFile = new File(bookDownLoadPath);
                String bookCoverPath = bookDownloadFile.getPath();
                // mBookCoverPath is assigned on every bind, and the type 3, type 0 and thumbnail
                // branches below read it.
                mBookCoverPath = bookCoverPath;
                // The status picks the indicator set; only the downloaded and new states show a
                // cover built from the file type.
                int status = downloadItemEntity.getStatus();
                switch (status) {
                    // Resume and downloading look identical: progress bar and downloading icon
                    // shown, cover and badge hidden.
                    case DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_RESUME:
                        mProgressBar.setVisibility(View.VISIBLE);
                        mItemDownloadStatus.setVisibility(View.VISIBLE);
                        mItemDownloadCover.setVisibility(View.GONE);
                        mItemDownloadStatus.setImageResource(R.drawable.icon_downloading);
                        mItemDownloadIcon.setVisibility(View.GONE);
                        break;
                    case DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING:
                        mProgressBar.setVisibility(View.VISIBLE);
                        mItemDownloadStatus.setVisibility(View.VISIBLE);
                        mItemDownloadCover.setVisibility(View.GONE);
                        mItemDownloadStatus.setImageResource(R.drawable.icon_downloading);
                        mItemDownloadIcon.setVisibility(View.GONE);
                        break;
                    // Queued items show the waiting icon without a progress bar.
                    case DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE:
                        mProgressBar.setVisibility(View.GONE);
                        mItemDownloadStatus.setVisibility(View.VISIBLE);
                        mItemDownloadCover.setVisibility(View.GONE);
                        mItemDownloadStatus.setImageResource(R.drawable.icon_waiting_download);
                        mItemDownloadIcon.setVisibility(View.GONE);
                        break;
                    // Paused items show the pending icon without a progress bar.
                    case DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_PAUSE:
                        mProgressBar.setVisibility(View.GONE);
                        mItemDownloadCover.setVisibility(View.GONE);
                        mItemDownloadStatus.setImageResource(R.drawable.icon_pending_download);
                        mItemDownloadStatus.setVisibility(View.VISIBLE);
                        mItemDownloadIcon.setVisibility(View.GONE);
                        break;
                    // A finished download hides all progress indicators, and the cover shows
                    // something chosen by file type.
                    case DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADED:
                        mProgressBar.setVisibility(View.GONE);
                        mItemDownloadStatus.setVisibility(View.GONE);
                        mItemDownloadCover.setVisibility(View.VISIBLE);
                        if (downloadItemEntity.getType() == DownloadItemEntity.DOWNLOAD_TYPE_VIDEO) {
                            // Video covers come from the cache file named after the download. Only
                            // when that file is missing is a background extraction started.
                            File cacheDir = getDiskCacheDir(mContext);
                            File bitmapFile = new File(cacheDir, nameFile);
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_VIDEO;
                            if (!bitmapFile.exists()) {
                                // The task copies mBookCoverPath when it is constructed, so it
                                // reads the path of the item being bound now.
                                ThreadUpdateBitmap threadUpdateBitmap = new ThreadUpdateBitmap(downloadItemEntity,
                                        mItemDownloadCover);
                                threadUpdateBitmap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                mItemDownloadCover.setImageURI(Uri.fromFile(bitmapFile));
                            }
                        } else if (downloadItemEntity.getType() == DownloadItemEntity.DOWNLOAD_TYPE_IMAGE) {
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_IMAGE;
                            // An ACTION_VIEW intent is built with a MIME type guessed from the
                            // extension, for example "photo.jpg" gives "jpg" and then
                            // "image/jpeg". The presenter then reports whether any app can open
                            // it.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            String filename = mBookCoverPath;
                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filename);
                            String mimeType = myMime.getMimeTypeFromExtension(fileExtension);
                            intent.setDataAndType(Uri.fromFile(new File(filename)), mimeType);
                            if (mDownloadItemPresenter.isAppsPlay(intent)) {
                                // Above 524288 bytes (512 KiB) the cover is a cached downscaled
                                // copy, so a 600 000-byte file goes through the cache while a 400
                                // 000-byte one is loaded in full by setImageURI.
                                File fileDownload = new File(mBookCoverPath);
                                // large files are shown through a downscaled cached copy
                                if (fileDownload.length() > 524288L) {
                                    File cacheDir = getDiskCacheDir(mContext);
                                    File bitmapFile = new File(cacheDir, nameFile);
                                    if (!bitmapFile.exists()) {
                                        // Clears the cover so a recycled cell does not show the
                                        // previous item's picture while the resize runs.
                                        mItemDownloadCover.setImageURI(null);
                                        ThreadResizeBitmap threadResizeBitmap = new ThreadResizeBitmap(downloadItemEntity,
                                                mItemDownloadCover);
                                        threadResizeBitmap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        mItemDownloadCover.setImageURI(Uri.fromFile(bitmapFile));
                                    }
                                } else {
                                    mItemDownloadCover.setImageURI(Uri.fromFile(fileDownload));
                                }
                            } else {
                                // No app can open the file, so a generic image icon is shown
                                // instead of decoding it.
                                mItemDownloadCover.setImageResource(R.drawable.icon_image);
                            }
                        } else if (downloadItemEntity.getType() == DownloadItemEntity.DOWNLOAD_TYPE_AUDIO) {
                            // Audio and other types get a fixed icon and start no background work.
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_AUDIO;
                            mItemDownloadCover.setImageResource(R.drawable.icon_audio);
                        } else if (downloadItemEntity.getType() == DownloadItemEntity.DOWNLOAD_TYPE_HTML) {
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_HTML;
                            mItemDownloadCover.setImageResource(R.drawable.icon_html);
                            // For HTML the holder's mBookCoverPath is replaced by the path
                            // CommonUtils.getPathFileHTML derives, so later readers of the holder
                            // see that path.
                            File fileHTML = new File(CommonUtils.getPathFileHTML(mBookCoverPath));
                            mBookCoverPath = fileHTML.getPath();
                        } else {
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_OTHER;
                            mItemDownloadCover.setImageResource(R.drawable.icon_unknown);
                        }
                        // The badge is hidden for finished items; updateItem may show it again as
                        // a selection check.
                        mItemDownloadIcon.setVisibility(View.GONE);
                        mItemDownloadStatus.setVisibility(View.GONE);
                        break;
                    // New items use the same cover rules as finished ones and also set the badge
                    // image to icon_new; updateItem decides whether that badge stays visible.
                    case DownloadItemEntity.DOWNLOAD_STATUS_NEW:
                        mProgressBar.setVisibility(View.GONE);
                        mItemDownloadStatus.setVisibility(View.GONE);
                        mItemDownloadIcon.setImageResource(R.drawable.icon_new);
                        mItemDownloadIcon.setVisibility(View.VISIBLE);
                        mItemDownloadCover.setVisibility(View.VISIBLE);
                        if (downloadItemEntity.getType() == DownloadItemEntity.DOWNLOAD_TYPE_VIDEO) {
                            File cacheDir = getDiskCacheDir(mContext);
                            File bitmapFile = new File(cacheDir, nameFile);
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_VIDEO;
                            if (!bitmapFile.exists()) {
                                // The old bitmap is cleared before extraction starts, so the cell
                                // is blank until the task posts its result.
                                mItemDownloadCover.setImageBitmap(null);
                                ThreadUpdateBitmap threadUpdateBitmap = new ThreadUpdateBitmap(downloadItemEntity,
                                        mItemDownloadCover);
                                threadUpdateBitmap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                mItemDownloadCover.setImageURI(Uri.fromFile(bitmapFile));
                            }
                        } else if (downloadItemEntity.getType() == DownloadItemEntity.DOWNLOAD_TYPE_IMAGE) {
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_IMAGE;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            String filename = mBookCoverPath;
                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filename);
                            String mimeType = myMime.getMimeTypeFromExtension(fileExtension);
                            intent.setDataAndType(Uri.fromFile(new File(filename)), mimeType);
                            if (mDownloadItemPresenter.isAppsPlay(intent)) {
                                File fileDownload = new File(mBookCoverPath);
                                // large files are shown through a downscaled cached copy
                                if (fileDownload.length() > 524288L) {
                                    File cacheDir = getDiskCacheDir(mContext);
                                    File bitmapFile = new File(cacheDir, nameFile);
                                    if (!bitmapFile.exists()) {
                                        mItemDownloadCover.setImageURI(null);
                                        ThreadResizeBitmap threadResizeBitmap = new ThreadResizeBitmap(downloadItemEntity,
                                                mItemDownloadCover);
                                        threadResizeBitmap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        mItemDownloadCover.setImageURI(Uri.fromFile(bitmapFile));
                                    }
                                } else {
                                    mItemDownloadCover.setImageURI(Uri.fromFile(fileDownload));
                                }
                            } else {
                                mItemDownloadCover.setImageResource(R.drawable.icon_image);
                            }
                        } else if (downloadItemEntity.getType() == DownloadItemEntity.DOWNLOAD_TYPE_AUDIO) {
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_AUDIO;
                            mItemDownloadCover.setImageResource(R.drawable.icon_audio);
                        } else if (downloadItemEntity.getType() == DownloadItemEntity.DOWNLOAD_TYPE_HTML) {
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_HTML;
                            mItemDownloadCover.setImageResource(R.drawable.icon_html);
                            File fileHTML = new File(CommonUtils.getPathFileHTML(mBookCoverPath));
                            mBookCoverPath = fileHTML.getPath();
                        } else {
                            mTypeItemDownload = DownloadItemEntity.DOWNLOAD_TYPE_OTHER;
                            mItemDownloadCover.setImageResource(R.drawable.icon_unknown);
                        }
                        // The badge is left visible here, unlike in the finished case.
                        mItemDownloadStatus.setVisibility(View.GONE);
                        break;
                    default:
                        // Unrecognised status values hide the indicators but leave the cover as
                        // the previous bind left it.
                        mProgressBar.setVisibility(View.GONE);
                        mItemDownloadStatus.setVisibility(View.GONE);
                        mItemDownloadIcon.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Thumbnails live here, keyed only by the download's file name, so a file of the same name
         * in the cache is taken as that item's cover.
         */
        public File getDiskCacheDir(Context context) {
            return context.getExternalCacheDir();
        }

        /**
         * Extracts a micro-size video frame on a pool thread, stores it in the cache, then shows
         * it if the cell still holds the same item.
         */
        class ThreadUpdateBitmap extends AsyncTask<Void, Boolean, Bitmap> {
            private ImageView imageView;
            private DownloadItemEntity mDownloadItemEntity;
            private String mBitmapName;
            private String mFilePath = mBookCoverPath;

            public ThreadUpdateBitmap(DownloadItemEntity downloadItemEntity, ImageView imageView) {
                super();
                this.mDownloadItemEntity = downloadItemEntity;
                this.imageView = imageView;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                // Uses the holder's mBookCoverPath as it was when the task was created.
                Bitmap bitmap = ThumbnailUtils
                        .createVideoThumbnail(mFilePath, MediaStore.Images.Thumbnails.MICRO_KIND);
                // createVideoThumbnail returns null when no frame can be taken; onPostExecute
                // handles that case.
                return bitmap;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Boolean... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // The cache name is recomputed from the entity URL the same way the bind computes
                // nameFile, so the next bind finds the file.
                mBitmapName = new File(mDownloadItemEntity.getUrl()).getName();
                addBitmapToCache(mContext, mBitmapName, bitmap);
                // The post checks the id because the cell may have been rebound meanwhile.
                // notifyDataSetChanged makes every cell bind again, and a cell for this item then
                // finds the cache file, including the placeholder written for a null bitmap.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mItemDownloadId == mDownloadItemEntity.getId()) {
                            imageView.setImageBitmap(bitmap);
                        }
                        notifyDataSetChanged();
                    }
                });
            }

            /**
             * Writes the thumbnail as PNG under the token name. A null bitmap stores the
             * icon_video_small resource bytes instead, so the file exists and later binds stop
             * starting extraction for this item.
             */
            public void addBitmapToCache(Context context, String token, Bitmap bitmap) {
                try {
                    if (bitmap == null) {
                        String name = token;
                        File dir = new File(context.getExternalCacheDir(), name);
                        FileOutputStream out = new FileOutputStream(dir);
                        InputStream inputStream = context.getResources().openRawResource(R.drawable.icon_video_small);
                        // The resource is copied raw in 1024-byte chunks until read returns -1.
                        byte[] buffer = new byte[1024];
                        int length = 0;
                        while ((length = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, length);
                        }
                        out.close();
                        inputStream.close();
                    } else {
                        String filename = token;
                        File dir = new File(context.getExternalCacheDir(), filename);
                        FileOutputStream out = new FileOutputStream(dir);
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Decodes an oversized downloaded image at reduced size on a pool thread, caches it as
         * PNG, then shows it if the cell still holds the same item.
         */
        class ThreadResizeBitmap extends AsyncTask<Void, Boolean, Bitmap> {
            private ImageView imageView;
            private DownloadItemEntity mDownloadItemEntity;
            /**
             * These 100 x 100 bounds are the target that decodeSampledBitmapFromFile scales
             * toward.
             */
            private final int WIDTH_BITMAP = 100;
            private final int HEIGHT_BITMAP = 100;
            /**
             * Captured when the task is created, so a later bind of this holder does not change
             * which file is decoded.
             */
            private String mFilePath = mBookCoverPath;

            public ThreadResizeBitmap(DownloadItemEntity downloadItemEntity, ImageView imageView) {
                super();
                this.mDownloadItemEntity = downloadItemEntity;
                this.imageView = imageView;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap image = decodeSampledBitmapFromFile(mFilePath, WIDTH_BITMAP, HEIGHT_BITMAP);
                return image;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Boolean... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // Only a decoded bitmap is cached; the view is updated with the result, including
                // null, while the row still shows this item.
                if (bitmap != null) {
                    String nameFile = (new File(mDownloadItemEntity.getUrl())).getName();
                    FileOutputStream out = null;
                    try {
                        // Written under the download's file name; the next bind of this item finds
                        // it and loads it through setImageURI.
                        out = new FileOutputStream(new File(mContext.getExternalCacheDir(), nameFile));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The id check keeps a late result from replacing the cover of a cell that now
                // shows another item.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mItemDownloadId == mDownloadItemEntity.getId()) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }

            /**
             * Decodes at most about 100x100 from the downloaded file. Example: 1200 high by
             * 1600 wide gives 12 from the height; 1600 / 12 = 133 is still over 100, so the width
             * ratio replaces it and the value becomes 16. BitmapFactory may round this down to a
             * power of two.
             */
            public Bitmap decodeSampledBitmapFromFile(String filePath, int width, int height) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                final int realHeight = options.outHeight;
                final int realWidth = options.outWidth;
                int inSampleSize = 1;
                // RGB_565 uses 2 bytes per pixel instead of 4, with no alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // Example: 150 high by 90 wide gives round(1.5) = 2, and 90 / 2 = 45 is not over
                // 100, so 2 is kept.
                if (realHeight > height) {
                    inSampleSize = Math.round((float) realHeight / (float) height);
                }
                // Uses integer division. For example, 100 high by 250 wide keeps 1 from the
                // height, then 250 / 1 > 100 gives round(2.5) = 3.
                if (realWidth / inSampleSize > width) {
                    inSampleSize = Math.round((float) realWidth / (float) width);
                }
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                // The second pass decodes pixels at the chosen sample size; if the file cannot be
                // decoded the bounds are -1, the size stays 1, and the result is null.
                return BitmapFactory.decodeFile(filePath, options);
            }
        }

        /**
         * The id of the displayed download item.
         */
        public int mItemDownloadId = -1;
        /**
         * The type constant that setItemDownloadCover records for finished and new items.
         */
        public int mTypeItemDownload;
        public int mBookStatusValue = -1;

        /**
         * Local path of the downloaded file.
         */
        public String mBookCoverPath;

        /**
         * The position from the download adapter
         */
        public int mPosition = -1; // index of the item view in adapter.
        /**
         * ImageView is the image view item represent
         */
        public ImageView mItemDownloadCover;
        /**
         * Badge over the cover, showing either the new marker or the selection check.
         */
        public ImageView mItemDownloadIcon;
        /**
         * mItemDownloadTitle is the title of the item.
         */
        public TextView mItemDownloadTitle;
        /**
         * Shows the last path segment of the entity's URL.
         */
        public TextView mFilename;
        /**
         * mItemDownloadStatus is the status item represent.
         */
        public ImageView mItemDownloadStatus;
        /**
         * Visible only while the item is resuming or downloading.
         */
        public ProgressBar mProgressBar;

        /**
         * Constructor.
         *
         * @param view
         */
        private ViewHolder(View view) {
            // The views are looked up once per inflated cell and then kept for every later bind.
            mItemDownloadCover = (ImageView) view.findViewById(R.id.iv_item_download);
            mItemDownloadTitle = (TextView) view.findViewById(R.id.tv_item_download_title);
            mFilename = (TextView) view.findViewById(R.id.tv_item_download_filename);
            mItemDownloadStatus = (ImageView) view.findViewById(R.id.iv_item_status);
            mProgressBar = (ProgressBar) view.findViewById(R.id.pb_item_download_progress_bar);
            mItemDownloadIcon = (ImageView) view.findViewById(R.id.iv_item_download_icon);
        }

        /**
         * Update data from item.
         *
         * @param item     {@link DownloadItemEntity}
         * @param position
         */
        public void updateItem(DownloadItemEntity item, int position) {
            // A null item is fetched from the adapter, using the given position or, when that is
            // negative, the last position this holder was bound to.
            if (item == null) {
                if (position >= 0) {
                    item = (DownloadItemEntity) getItem(position);
                } else {
                    item = (DownloadItemEntity) getItem(mPosition);
                }
            }
            // The async tasks compare this id to their own entity before touching the cover.
            if (mItemDownloadId != item.getId()) {
                mItemDownloadId = item.getId();
            }
            // The cover and status are bound first, so the selection logic below has the final say
            // on the badge's visibility.
            setItemDownloadCover(item);
            String nameFile = (new File(item.getUrl())).getName();
            /*
             * Set the value for TextView title and
             * index book item when view item of book will created again.
             */
            if (position >= 0) {
                // Title and file name are rewritten here only when the position changes;
                // setItemDownloadCover has already set them on this bind.
                if (mPosition != position) {
                    mPosition = position;
                    mItemDownloadTitle.setText(item.getBookTitle());
                    mFilename.setText(nameFile);
                }
            }
            if (position >= 0) {
                // A selected position shows the check mark, which overrides the new marker.
                if (mView.isSelected(position)) {
                    mItemDownloadIcon.setImageResource(R.drawable.icon_check);
                    mItemDownloadIcon.setVisibility(View.VISIBLE);
                } else if (item.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_NEW) {
                    // The image is already icon_new from setItemDownloadCover, so only visibility
                    // needs setting.
                    mItemDownloadIcon.setVisibility(View.VISIBLE);
                } else {
                    mItemDownloadIcon.setVisibility(View.GONE);
                }
            } else {    // update item which is not current position
                // For a negative position, selection is read at the last bound position and the
                // new status is not considered.
                if (mView.isSelected(mPosition)) {
                    mItemDownloadIcon.setImageResource(R.drawable.icon_check);
                    mItemDownloadIcon.setVisibility(View.VISIBLE);
                } else {
                    mItemDownloadIcon.setVisibility(View.GONE);
                }
            }
        }
    }
}
