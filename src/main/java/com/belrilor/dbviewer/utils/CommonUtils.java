/*
 * Static helpers shared by the app's screens: reading text over a configured URL connection,
 * loading cover images through Picasso, finding book archives and removable storage roots, sorting
 * download URLs by file extension, and showing modal dialogs. The image loaders first turn a local
 * path into a file URI, or fall back to the online cover URL when the file is missing. A
 * Transformation then fits the decoded bitmap into the target size and paints a mask supplied by
 * the view over part of it. Most dialog helpers build a non-cancelable dialog and hand it to the
 * BaseDialog singleton together with the given FragmentManager. Several methods only forward to
 * helpers in the sdk package's CommonUtils.
 */
package com.belrilor.dbviewer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.os.EnvironmentCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.ui.exception.NotEnoughFreeSpaceException;
import com.belrilor.dbviewer.ui.exception.RequiredUpdateApplicationException;
import com.belrilor.dbviewer.ui.view.IFavoriteView;
import com.belrilor.dbviewer.ui.view.IMyBookshelfView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds only static methods and one constant and keeps no state between calls, so each
 * Transformation below captures its size and view arguments as final locals.
 */
public class CommonUtils {

    // Gaps up to this size are stretched over instead of centered
    private static final float PICASSO_TRANSFORM_ROUND_VALUE = 2f;

    /**
     * Download data from internet by TXT
     *
     * @param path
     * @return
     * @throws IOException
     */
    public static String downloadTxtData(String path) throws IOException {
        StringBuilder builder = new StringBuilder();
        URLConnection connection;
        String line;

        URL url = new URL(path);
        connection = url.openConnection();
        // The shared AuthenticatePresenter configures the connection between openConnection and
        // connect, the only window in which a URLConnection accepts request settings.
        AuthenticatePresenter.getInstance().setupURLConnection(connection, path);
        connection.connect();
        InputStream inputStream = connection.getInputStream();
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

        try {
            // readLine strips "\n", "\r" or "\r\n", and each line gets a single "\n" back, so
            // "a\r\nb" becomes "a\nb\n"; a non-empty body always ends with a newline, even when
            // the source does not.
            while ((line = in.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
        } finally {
            // Closing the reader also closes the connection's input stream; if connect or
            // getInputStream throws, no reader exists yet and the IOException goes straight to the
            // caller.
            in.close();
        }
        return builder.toString();
    }

    /**
     * Check if device is tablet
     *
     * @param context
     * @return
     */
    public static boolean isTablet(Activity context) {
        // Written fully qualified because this class has the same simple name, CommonUtils, as the
        // sdk helper class it delegates to; the same holds for the other one-line wrappers below.
        return com.belrilor.dbviewer.sdk.utils.CommonUtils.DeviceIsTablet(context);
    }

    /**
     * Get the cache file directory path
     *
     * @param context the application context
     * @return the cache file directory path
     */
    public static String getCacheDir(Context context) {
        // Returns whatever the sdk helper computes, unchanged.
        return com.belrilor.dbviewer.sdk.utils.CommonUtils.getCacheDir(context);
    }

    /**
     * Picasso load image from resource of server or view of device
     *
     * @param picasso
     * @param imageView
     * @param pathOnlineOrFile
     */
    public static synchronized void usePicassoLoadImage(Picasso picasso, ImageView imageView,
                                                        String pathOnlineOrFile, String onlineCoverUrl,
                                                        final float imageWidth, final float imageHeight, boolean isFirstLoad, IMyBookshelfView iMyBookshelfView) {
        //Setup path
        if (!isViewBookOnline(pathOnlineOrFile)) {
            File file = new File(pathOnlineOrFile);
            if (file.exists()) {
                pathOnlineOrFile = Uri.fromFile(file).toString();
            } else {
                pathOnlineOrFile = onlineCoverUrl;
            }
        }
        // Cancels any request still pending for this ImageView, so a slower earlier load, for
        // example for a reused list cell, cannot overwrite the image requested now. The static
        // synchronized lock covers only this setup; the transform runs later, when Picasso decodes
        // the image.
        picasso.cancelRequest(imageView);
        // A null path after the fallback skips Picasso entirely and clears the view to no image.
        if (pathOnlineOrFile != null) {
            RequestCreator requestCreator = picasso.load(pathOnlineOrFile);
            // Setup transform image
            if (isFirstLoad) {
                // First-load transform: scales the bitmap to fit the target height or width and
                // draws it at the top-left corner without centering, then masks its left half.
                // Example: a 100x200 source into a 200x300 target has ratio1 2.0 > ratio2 1.5, so
                // scaledWidth = 100*300/200 = 150 and it fills RectF(0,0,150,300), leaving a
                // 50-pixel transparent strip on the right.
                requestCreator.transform(new Transformation() {

                    @Override
                    public Bitmap transform(Bitmap bitmap) {
                        // ratio1 is the source's height per unit of width and ratio2 the target's;
                        // they are compared as exact floats, so only identical ratios take the
                        // copy branch.
                        float ratio1 = ((float) bitmap.getHeight() / bitmap.getWidth());
                        float ratio2 = (imageHeight / imageWidth);
                        Bitmap result;
                        Canvas canvas;
                        // When the ratios match, the mask is drawn onto a mutable copy of the
                        // source bitmap, since Canvas does not accept an immutable one.
                        if (ratio1 != ratio2) {
                            result = Bitmap.createBitmap((int) imageWidth, (int) imageHeight, Bitmap.Config.ARGB_8888);
                            canvas = new Canvas(result);
                            if (ratio1 > ratio2) {
                                float scaledWidth = bitmap.getWidth() * imageHeight / bitmap.getHeight();
                                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, scaledWidth, imageHeight), null);
                            } else {
                                float scaledHeight = bitmap.getHeight() * imageWidth / bitmap.getWidth();
                                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, imageWidth, scaledHeight), null);
                            }
                            // The source is recycled once it has been drawn into the new bitmap,
                            // because Picasso requires a transform that returns a different bitmap
                            // to recycle its input.
                            bitmap.recycle();
                            bitmap = result;
                        } else {
                            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            bitmap.recycle();
                            bitmap = result;
                            canvas = new Canvas(bitmap);
                        }

                        // In the copy branch the canvas has the source's own pixel size, not
                        // imageWidth by imageHeight, so the mask is requested at whatever size the
                        // canvas has. Source and destination rectangles are identical, so only the
                        // mask's left half (width >> 1, e.g. 100 of 200 pixels) is painted,
                        // unscaled and in place, with the view's mask Paint.
                        Bitmap mask = iMyBookshelfView.getMask(canvas.getWidth(), canvas.getHeight());
                        canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth() >> 1, mask.getHeight()), new Rect(0, 0, mask.getWidth() >> 1, mask.getHeight()), iMyBookshelfView.getMaskPaint());
                        return bitmap;
                    }

                    @Override
                    public String key() {
                        // Picasso folds this key into its cache key, which keeps results of this
                        // transform apart from the BOOKS and FAVORITES variants of the same image.
                        return "DETAIL_BOOKS";
                    }
                });
            } else {
                // Later-load transform: fits the bitmap inside the target and centers it along the
                // axis with room to spare, unless the leftover gap is at most
                // PICASSO_TRANSFORM_ROUND_VALUE pixels; it then masks the top half.
                requestCreator.transform(new Transformation() {

                    @Override
                    public Bitmap transform(Bitmap bitmap) {
                        Bitmap result;
                        Canvas canvas;
                        float ratio1 = (float) bitmap.getHeight() / bitmap.getWidth();
                        float ratio2 = imageHeight / imageWidth;
                        if (ratio1 != ratio2) {
                            result = Bitmap.createBitmap((int) imageWidth, (int) imageHeight, Bitmap.Config.ARGB_8888);
                            canvas = new Canvas(result);
                            if (ratio1 > ratio2) {// image height bigger
                                float scaledWidth = bitmap.getWidth() * imageHeight / bitmap.getHeight();
                                // Example: a 100x200 source into a 200x300 target gives
                                // scaledWidth 150, space 50 and dx 25, so it is drawn into
                                // RectF(25,0,175,300). A 199x300 source gives scaledWidth 199 and
                                // space 1, within the threshold, so dx becomes 0 and width stays
                                // 200, stretching the image edge to edge.
                                float space = imageWidth - scaledWidth;
                                float dx = space / 2;
                                float width = imageWidth;
                                if (space <= PICASSO_TRANSFORM_ROUND_VALUE) {
                                    dx = 0;
                                } else {
                                    width = scaledWidth;
                                }
                                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(dx, 0, width + dx, imageHeight), null);
                            } else {
                                float scaledHeight = bitmap.getHeight() * imageWidth / bitmap.getWidth();
                                float space = imageHeight - scaledHeight;
                                // Unlike dx, dy is cut to whole pixels: a 51-pixel gap gives dy
                                // 25, not 25.5. Example: a 200x250 source into a 200x300 target
                                // gives scaledHeight 250 and space 50, so it fills
                                // RectF(0,25,200,275).
                                float dy = (int) (space / 2);
                                float height = imageHeight;
                                if (space <= PICASSO_TRANSFORM_ROUND_VALUE) {
                                    dy = 0;
                                } else {
                                    height = scaledHeight;
                                }
                                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, dy, imageWidth, height + dy), null);
                            }
                            bitmap.recycle();
                            bitmap = result;
                        } else {
                            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            bitmap.recycle();
                            bitmap = result;
                            canvas = new Canvas(bitmap);
                        }
                        Bitmap mask = iMyBookshelfView.getMask(canvas.getWidth(), canvas.getHeight());
                        // Here the top half of the mask (height >> 1) is painted, instead of the
                        // left half used by the first-load transform.
                        canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight() >> 1), new Rect(0, 0, mask.getWidth(), mask.getHeight() >> 1), iMyBookshelfView.getMaskPaint());
                        return bitmap;
                    }

                    @Override
                    public String key() {
                        // A key separate from the first-load one, so cached results of the two
                        // geometries are never mixed.
                        return "BOOKS";
                    }
                });
            }
            // into() starts the asynchronous load; the chosen transform runs on the decoded bitmap
            // before the result is set on the view.
            requestCreator.into(imageView);
        } else {
            imageView.setImageBitmap(null);
        }
    }

    public static void usePicassoLoadImageInFavoriteScreen(Context context, ImageView imageView, String pathOnline, String onlineCoverUrl,
                                                           Picasso picasso, final float imageWidth, final float imageHeight, IFavoriteView iFavoriteView) {
        //Setup path
        if (!isViewBookOnline(pathOnline)) {
            // Same path resolution as the bookshelf loader: an existing local file becomes a file
            // URI, otherwise the online cover URL is used.
            File file = new File(pathOnline);
            if (file.exists()) {
                pathOnline = Uri.fromFile(file).toString();
            } else {
                pathOnline = onlineCoverUrl;
            }
        }
        // A remote path, including a remote onlineCoverUrl fallback, is loaded only while the network is
        // available. Otherwise, and for a null path, the default image is set directly.
        if (pathOnline != null && (!isViewBookOnline(pathOnline) || isNetworkAvailable(context)))
            picasso.load(pathOnline).placeholder(R.drawable.image_default).transform(new Transformation() {

            @Override
            public Bitmap transform(Bitmap bitmap) {
                // Same fit-and-center geometry and gap threshold as the later-load bookshelf
                // transform; the default drawable is shown as a placeholder while loading, and the
                // mask and Paint come from the favorite view.
                Bitmap result;
                Canvas canvas;
                float ratio1 = (float) bitmap.getHeight() / bitmap.getWidth();
                float ratio2 = imageHeight / imageWidth;
                if (ratio1 != ratio2) {
                    result = Bitmap.createBitmap((int) imageWidth, (int) imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(result);
                    if (ratio1 > ratio2) {// image height bigger
                        float scaledWidth = bitmap.getWidth() * imageHeight / bitmap.getHeight();
                        float space = imageWidth - scaledWidth;
                        float dx = space / 2;
                        float width = imageWidth;
                        if (space <= PICASSO_TRANSFORM_ROUND_VALUE) {
                            dx = 0;
                        } else {
                            width = scaledWidth;
                        }
                        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(dx, 0, width + dx, imageHeight), null);
                    } else {
                        float scaledHeight = bitmap.getHeight() * imageWidth / bitmap.getWidth();
                        float space = imageHeight - scaledHeight;
                        // dy is cut to whole pixels while dx keeps its fraction, exactly as in the
                        // bookshelf transform.
                        float dy = (int) (space / 2);
                        float height = imageHeight;
                        if (space <= PICASSO_TRANSFORM_ROUND_VALUE) {
                            dy = 0;
                        } else {
                            height = scaledHeight;
                        }
                        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, dy, imageWidth, height + dy), null);
                    }
                    bitmap.recycle();
                    bitmap = result;
                } else {
                    result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    bitmap.recycle();
                    bitmap = result;
                    canvas = new Canvas(bitmap);
                }
                // Only the top half of the mask is painted, at the same position and scale.
                Bitmap mask = iFavoriteView.getMask(canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight() >> 1), new Rect(0, 0, mask.getWidth(), mask.getHeight() >> 1), iFavoriteView.getMaskPaint());
                return bitmap;
            }

            @Override
            public String key() {
                // Its own cache key, so favorite-screen results are cached apart from the
                // bookshelf ones.
                return "FAVORITES";
            }
        }).into(imageView);
        else
            imageView.setImageResource(R.drawable.image_default);
    }

    /**
     * Returns true only when the path names an existing regular file that delete() removed;
     * directories and missing paths give false and nothing is touched, because the && chain stops
     * at the first failed check.
     */
    public static boolean deleteFile(String folder) {
        File file = new File(folder);
        return file.exists() && file.isFile() && file.delete();
    }

    public static long getFreeSpace() {
        long bytesAvailable;

        // Measures the internal data partition, not external storage, and counts available blocks
        // (those usable by apps) rather than all free blocks.
        File pathSdcard = Environment.getDataDirectory();
        StatFs statSdcard = new StatFs(pathSdcard.getPath());

        // API 18 added the long getters. Older releases have only the int ones, whose values are
        // widened into long locals before multiplying, so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = statSdcard.getBlockSizeLong();
            long availableBlocks = statSdcard.getAvailableBlocksLong();
            bytesAvailable = blockSize * availableBlocks;
            // 1073741824, 1048576 and 1024 are the byte counts of a GB, MB and KB, used only to
            // build the log line; for example, 1610612736 bytes logs as 1:512:0:0.
            long gb = bytesAvailable / 1073741824;
            long mb = (bytesAvailable % 1073741824) / 1048576;
            long kb = ((bytesAvailable % 1073741824) % 1048576) / 1024;
            long b = ((bytesAvailable % 1073741824) % 1048576) % 1024;
            Log.d("FreeSpaceLog", "Free Space: " + gb + ":" + mb + ":" + kb + ":" + b);
            return bytesAvailable;
        } else {
            long blockSize = statSdcard.getBlockSize();
            long availableBlocks = statSdcard.getAvailableBlocks();
            bytesAvailable = blockSize * availableBlocks;
            long gb = bytesAvailable / 1073741824;
            long mb = (bytesAvailable % 1073741824) / 1048576;
            long kb = ((bytesAvailable % 1073741824) % 1048576) / 1024;
            long b = ((bytesAvailable % 1073741824) % 1048576) % 1024;
            Log.d("FreeSpaceLog", "Free Space: " + gb + ":" + mb + ":" + kb + ":" + b);
            return bytesAvailable;
        }
    }

    /**
     * Read file content
     *
     * @param inImg file path
     * @return the content, or null on error
     */
    public static String readFile(String inImg) {
        try {
            // Any IOException from the sdk reader is printed and turned into a null return, so
            // callers must check for null.
            return com.belrilor.dbviewer.sdk.utils.CommonUtils.readFile(inImg);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Check download item type, example (TEXT - IMAGE - AUDIO - VIDEO)
     *
     * @param url
     * @return
     */
    public static int getDownloadItemType(String url) {
        // FilenameUtils.getExtension returns the text after the last dot of the last path segment,
        // or an empty string when there is none. A query string stays attached, so "a.jpg?x=1"
        // yields "jpg?x=1" and falls through to OTHER.
        String extension = FilenameUtils.getExtension(url);
        Log.d("DownloadTypeLog", "url: " + url);
        String[] extFileImage = {"jpeg", "jpg", "jp2", "png", "gif", "bmp"};
        String[] extFileAudio = {"wav", "wma", "mp3", "ogg", "m4a", "cda", "ogg", "m4a", "cda"};
        String[] extFileVideo = {"wmv", "avi", "mpeg", "mpg", "vob", "ogm", "mov", "rm", "divx", "mp4"};
        String[] extFileText = {"html", "htm"};


        // Matches ignore case, so "PHOTO.JPG" counts as an image; the lists are tried in the order
        // image, audio, video, text, and the first match wins.
        if (extension.equalsIgnoreCase(extFileImage[0]) ||
                extension.equalsIgnoreCase(extFileImage[1]) ||
                extension.equalsIgnoreCase(extFileImage[2]) ||
                extension.equalsIgnoreCase(extFileImage[3]) ||
                extension.equalsIgnoreCase(extFileImage[4]) ||
                extension.equalsIgnoreCase(extFileImage[5])) {
            return DownloadItemEntity.DOWNLOAD_TYPE_IMAGE;
        } else if (extension.equalsIgnoreCase(extFileAudio[0]) ||
                extension.equalsIgnoreCase(extFileAudio[1]) ||
                extension.equalsIgnoreCase(extFileAudio[2]) ||
                extension.equalsIgnoreCase(extFileAudio[3]) ||
                extension.equalsIgnoreCase(extFileAudio[4]) ||
                extension.equalsIgnoreCase(extFileAudio[5]) ||
                extension.equalsIgnoreCase(extFileAudio[6]) ||
                extension.equalsIgnoreCase(extFileAudio[7]) ||
                extension.equalsIgnoreCase(extFileAudio[8])) {
            return DownloadItemEntity.DOWNLOAD_TYPE_AUDIO;
        } else if (extension.equalsIgnoreCase(extFileVideo[0]) ||
                extension.equalsIgnoreCase(extFileVideo[1]) ||
                extension.equalsIgnoreCase(extFileVideo[2]) ||
                extension.equalsIgnoreCase(extFileVideo[3]) ||
                extension.equalsIgnoreCase(extFileVideo[4]) ||
                extension.equalsIgnoreCase(extFileVideo[5]) ||
                extension.equalsIgnoreCase(extFileVideo[6]) ||
                extension.equalsIgnoreCase(extFileVideo[7]) ||
                extension.equalsIgnoreCase(extFileVideo[8]) ||
                extension.equalsIgnoreCase(extFileVideo[9])) {
            return DownloadItemEntity.DOWNLOAD_TYPE_VIDEO;
        } else if (extension.equalsIgnoreCase(extFileText[0]) ||
                extension.equalsIgnoreCase(extFileText[1]) ||
                extension.trim().equalsIgnoreCase("")) {

            // files with an empty extension count as text too
            return DownloadItemEntity.DOWNLOAD_TYPE_HTML;
        } else {
            // Any other extension, such as "pdf", is logged and reported as OTHER.
            Log.d("DownloadTypeLog", "DOWNLOAD_TYPE_OTHER DOWNLOAD_TYPE_OTHER DOWNLOAD_TYPE_OTHER DOWNLOAD_TYPE_OTHER: " + extension);
            return DownloadItemEntity.DOWNLOAD_TYPE_OTHER;
        }
    }

    /**
     * Get Set of Path File ZIP from data directory device
     *
     * @param mcontext
     * @return
     */
    public static Set<String> getListPathDataFileZip(Context mcontext) {
        File folder;
        // A TreeSet keeps the paths sorted and drops duplicates when two folder constants lead to
        // the same file.
        Set<String> listFileZip = new TreeSet<String>();
        //get path from sdcard external
        folder = new File(Constant.PATH_FOLDER_SDCARD_FILE_DATA_BOOK_ZIP);
        if (folder.exists()) {
            if (folder.isDirectory()) {
                if (folder.listFiles() != null) {
                    for (File file : folder.listFiles()) {
                        if (!file.isFile()) continue;
                        // The contains(".") test must stay first, because getNameFileExtensionFile
                        // throws for a name without a dot. Only the text after the last dot is
                        // compared, so a name like "a.b.X" is judged by "X" alone; subfolders are
                        // skipped by the isFile check.
                        if (file.getName().contains(".") && getNameFileExtensionFile(file.getName())[1].equalsIgnoreCase("meclib")) {
                            listFileZip.add(Constant.PATH_FOLDER_SDCARD_FILE_DATA_BOOK_ZIP + File.separator + file.getName());
                        }
                    }
                }
            }
        } else {
            // When the primary folder is missing, it is created, and only on such a call is the
            // first root from getExternalStorageDirectories scanned as a fallback; once mkdirs
            // succeeds, later calls take the branch above instead.
            folder.mkdirs();
            String[] folderExternalStorages = getExternalStorageDirectories(mcontext);
            if (folderExternalStorages.length > 0) {
                folder = new File(folderExternalStorages[0] + Constant.PATH_FOLDER_DEVICE3_FILE_DATA_BOOK_ZIP);
                if (folder.exists() && folder.isDirectory()) {
                    if (folder.listFiles() != null) {
                        for (File file : folder.listFiles()) {
                            if (!file.isFile()) continue;
                            if (file.getName().contains(".") && getNameFileExtensionFile(file.getName())[1].equalsIgnoreCase("meclib")) {
                                // This branch records file.getPath(), built from the storage root,
                                // while the other branches join their folder constant with the
                                // file name.
                                listFileZip.add(file.getPath());
                            }
                        }
                    }
                }
            }
        }
        //get path from device internal
        folder = new File(Constant.PATH_FOLDER_DEVICE_FILE_DATA_BOOK_ZIP);
        // The internal folder is scanned the same way and created when missing, so it adds nothing
        // on the call that creates it.
        if (folder.exists()) {
            if (folder.isDirectory()) {
                if (folder.listFiles() != null) {
                    for (File file : folder.listFiles()) {
                        if (!file.isFile()) continue;
                        if (file.getName().contains(".") && getNameFileExtensionFile(file.getName())[1].equalsIgnoreCase("meclib")) {
                            listFileZip.add(Constant.PATH_FOLDER_DEVICE_FILE_DATA_BOOK_ZIP + File.separator + file.getName());
                        }
                    }
                }
            }
        } else {
            folder.mkdirs();
        }

        //get path from device external
        folder = new File(Constant.PATH_FOLDER_DEVICE2_FILE_DATA_BOOK_ZIP);
        // The third folder is scanned only if it already exists; it is never created here.
        if (folder.exists() && folder.isDirectory()) {
            if (folder.listFiles() != null) {
                for (File file : folder.listFiles()) {
                    if (!file.isFile()) continue;
                    if (file.getName().contains(".") && getNameFileExtensionFile(file.getName())[1].equalsIgnoreCase("meclib")) {
                        listFileZip.add(Constant.PATH_FOLDER_DEVICE2_FILE_DATA_BOOK_ZIP + File.separator + file.getName());
                    }
                }
            }
        }

        return listFileZip;
    }


    /**
     * Find the root paths of removable external storages
     *
     * @param context
     * @return the storage paths, empty on error
     */

    public static String[] getExternalStorageDirectories(Context context) {

        List<String> results = new ArrayList<>();
        String[] storageDirectories;
        try {
            // Method 1 asks the platform for each storage's app-specific files directory; null
            // entries stand for storages that are currently unavailable and are skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //Method 1 for KitKat & above
                File[] externalDirs = context.getExternalFilesDirs(null);
                for (File file : externalDirs) {
                    if (file == null) continue;
                    String path = file.getPath();
                    boolean usable;
                    // From API 21 a directory is kept only if its storage is removable, so primary
                    // emulated storage drops out; on API 19 and 20 any mounted storage is kept.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        usable = Environment.isExternalStorageRemovable(file);
                    } else {
                        String state = EnvironmentCompat.getStorageState(file);
                        usable = Environment.MEDIA_MOUNTED.equals(state);
                    }
                    if (usable) {
                        // take the folder right after "storage"
                        String[] folders = path.split("/");
                        // The root is cut just after the segment that follows "storage":
                        // "/storage/ABCD-1234/Android/data/x/files" splits into "", "storage",
                        // "ABCD-1234", ..., so raw is "ABCD-1234" and "/storage/ABCD-1234" is
                        // added. A path with no "storage" segment leaves raw empty and adds
                        // nothing.
                        boolean findFlag = false;
                        String raw = "";
                        for (String folder : folders) {
                            if (findFlag) {
                                raw = folder;
                                break;
                            }
                            if (folder.equals("storage"))
                                findFlag = true;
                        }
                        if (!raw.isEmpty()) {
                            int index = path.indexOf(raw);
                            results.add(path.substring(0, index + raw.length()));
                        }
                    }
                }
            }

            // Method 2 runs whenever Method 1 found nothing, which is always the case below API
            // 19; it lists mounts on vold block devices through the shell.
            if (results.isEmpty()) { //Method 2 for all versions
                String output = "";
                try {
                    final Process process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold")
                            .redirectErrorStream(true).start();
                    // The process is awaited before its output is read; stderr is merged into the
                    // same stream, and any failure here is printed and leaves output empty.
                    process.waitFor();
                    final InputStream is = process.getInputStream();
                    final byte[] buffer = new byte[1024];
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        output = output + new String(buffer, 0, count);
                    }
                    is.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                if (!output.trim().isEmpty()) {
                    String devicePoints[] = output.split("\n");
                    for (String voldPoint : devicePoints) {
                        // The third space-separated field of each line is taken. A line with fewer
                        // than three fields throws, and the outer catch then returns an empty
                        // array for the whole call.
                        results.add(voldPoint.split(" ")[2]);
                    }
                }
            }

            //Remove paths which may not be external memory card, like OTG
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23 only paths whose lowercase form contains "ext" or "sdcard" are
                // kept; the i-- after remove re-checks the element that shifted into slot i, which
                // the loop would otherwise skip.
                for (int i = 0; i < results.size(); i++) {
                    if (!results.get(i).toLowerCase().contains("ext") && !results.get(i).toLowerCase().contains("sdcard")) {
                        results.remove(i);
                        i--;
                    }
                }
            }

            // Copied into an array for the caller; an exception anywhere above replaces the result
            // with an empty array, never null.
            storageDirectories = new String[results.size()];
            for (int i = 0; i < results.size(); ++i) storageDirectories[i] = results.get(i);
        } catch (Exception e) {
            storageDirectories = new String[0];
        }

        return storageDirectories;
    }


    public static String[] getNameFileExtensionFile(String fileName) {
        String[] splitter = new String[2];
        File file = new File(fileName);
        // Splits at the last dot of the final path segment: "dir/book.tar.gz" gives {"book.tar",
        // "gz"} and ".hidden" gives {"", "hidden"}. A name without a dot makes substring(0, -1)
        // throw, which is why callers test contains(".") first.
        splitter[0] = file.getName().substring(0, file.getName().lastIndexOf("."));
        splitter[1] = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        return splitter;
    }

    public static String getPathFileHTML(String path) {
        File file = new File(path);
        File[] files;
        // An existing regular file is returned unchanged, whatever its type; a path that does not
        // exist falls through to the empty-string result.
        if (file.exists()) {
            if (file.isDirectory()) {
                files = file.listFiles();
            } else {
                return path;
            }
            // First pass: an htm or html file whose base name equals Constant.INDEX_FILE_HTML,
            // ignoring case, wins.
            for (File f : files) {
                if (f.isFile()) {
                    String fileName = f.getName();
                    String fileNameSplit = fileName.substring(0, fileName.lastIndexOf("."));
                    String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
                    if (fileExt.equalsIgnoreCase(Constant.HTM) || fileExt.equalsIgnoreCase(Constant.HTML)) {
                        if (fileNameSplit.equalsIgnoreCase(Constant.INDEX_FILE_HTML)) {
                            return path + File.separator + fileNameSplit + "." + fileExt;
                        }
                    }
                }
            }
            // Second pass, reached only when no index page exists: the first htm or html file in
            // listFiles order, which the platform does not sort. The returned path rebuilds the
            // name from its split parts, so it equals the file's own name.
            for (File f : files) {
                if (f.isFile()) {
                    String fileName = f.getName();
                    String fileNameSplit = fileName.substring(0, fileName.lastIndexOf("."));
                    String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
                    if (fileExt.equalsIgnoreCase(Constant.HTM) || fileExt.equalsIgnoreCase(Constant.HTML)) {
                        return path + File.separator + fileNameSplit + "." + fileExt;
                    }
                }
            }
        }
        // The empty string, not null, means no page was found.
        return "";
    }

    public static void showErrorDialog(FragmentActivity context, Exception e, DialogInterface.OnClickListener event) {
        e.printStackTrace();
        String msg = e.getMessage();
        String title = null;
        // Volley timeout, connection, server and network errors and socket failures all collapse
        // into one no-connection message shown without a title.
        if (e instanceof TimeoutError || e instanceof NoConnectionError || e instanceof ServerError || e instanceof NetworkError || e instanceof SocketTimeoutException || e instanceof SocketException) {
            msg = context.getResources().getString(R.string.msg_no_internet_connection);
        } else if (e instanceof AuthFailureError) {
            // Authentication failures show no dialog at all; the stack trace above is still
            // printed.
            return;
        } else if (e instanceof NotEnoughFreeSpaceException) {
            // The URL carried by the exception fills the message's format argument; this case and
            // the update case share one title.
            msg = context.getResources().getString(R.string.msg_can_not_download, ((NotEnoughFreeSpaceException) e).getUrl());
            title = context.getResources().getString(R.string.msg_can_not_download_title);
        } else if (e instanceof RequiredUpdateApplicationException) {
            msg = context.getResources().getString(R.string.msg_alert_required_meclib_2);
            title = context.getResources().getString(R.string.msg_can_not_download_title);
        }
        // Any other exception shows its own message, which may be null, with no title; the
        // listener, if given, runs when OK is pressed.
        showMessageDialog(context, context.getSupportFragmentManager(), title, msg, event);
    }

    /**
     * Show message dialog
     *
     * @param context
     * @param msg
     */
    public static void showMessageDialog(Context context, FragmentManager fragmentManager, String title, String msg, DialogInterface.OnClickListener event) {
        // Neither back nor an outside tap closes the dialog, so the user leaves it through OK. It
        // is shown through the BaseDialog singleton with the given FragmentManager instead of
        // alert.show().
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        if (title != null)
            b.setTitle(title);
        b.setMessage(msg);
        b.setCancelable(false);
        b.setPositiveButton(R.string.msg_ok, event);
        AlertDialog alert = b.create();
        alert.setCanceledOnTouchOutside(false);
        BaseDialog.getInstance().show(context, fragmentManager, alert);
    }

    /**
     * Show message dialog
     *
     * @param context
     * @param msg
     */
    public static void showMessageDialog(Context context, String title, String msg, DialogInterface.OnClickListener event) {
        // Unlike the other overload, this one returns quietly on a null context, shows the dialog
        // directly without a FragmentManager, and prints and swallows any exception from building
        // or showing it.
        if (context == null)
            return;
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            if (title != null)
                b.setTitle(title);
            b.setMessage(msg);
            b.setCancelable(false);
            b.setPositiveButton(context.getResources().getString(R.string.msg_ok), event);
            b.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show confirm Dialog
     *
     * @param context
     */
    public static void showConfirmDialog(Context context, FragmentManager fragmentManager, String msg, String plus, String positive, DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positiveEvent, String title) {
        // The plus text labels the negative button, which fires negative; positive labels the
        // positive button. The title is optional, and back or an outside tap cannot cancel the
        // dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(msg);
        if (title != null) b.setTitle(title);
        b.setCancelable(false);
        b.setNegativeButton(plus, negative);
        b.setPositiveButton(positive, positiveEvent);
        AlertDialog alertDialog = b.create();
        alertDialog.setCanceledOnTouchOutside(false);
        BaseDialog.getInstance().show(context, fragmentManager, alertDialog);
    }

    /**
     * Show confirm Dialog
     *
     * @param context
     */
    public static void showConfirmDialog(Context context, FragmentManager fragmentManager, String msg, String title, String neutral, String plus, String positive, DialogInterface.OnClickListener neutralEvent, DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positiveEvent) {
        // Adds a neutral button, firing neutralEvent, next to the same negative and positive pair.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        if (title != null) b.setTitle(title);
        b.setMessage(msg);
        b.setCancelable(false);
        b.setNeutralButton(neutral, neutralEvent);
        b.setNegativeButton(plus, negative);
        b.setPositiveButton(positive, positiveEvent);
        AlertDialog alertDialog = b.create();
        alertDialog.setCanceledOnTouchOutside(false);
        BaseDialog.getInstance().show(context, fragmentManager, alertDialog);
    }

    /**
     * Show confirm Dialog
     *
     * @param context
     */
    public static void showConfirmDialog(Context context, FragmentManager fragmentManager, String msg, DialogInterface.OnClickListener onOK, DialogInterface.OnClickListener onCancel) {
        // Uses fixed OK and Cancel labels from resources; OK runs onOK and Cancel runs onCancel.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(msg);
        b.setCancelable(false);
        b.setPositiveButton(R.string.msg_ok, onOK);
        b.setNegativeButton(R.string.msg_cancel, onCancel);
        AlertDialog alertDialog = b.create();
        alertDialog.setCanceledOnTouchOutside(false);
        BaseDialog.getInstance().show(context, fragmentManager, alertDialog);
    }

    /**
     * Move the app task to the back instead of exiting
     *
     * @param context
     */
    public static void showExitDialog(Context context, FragmentManager fragmentManager) {
        ((DBViewer) context).moveTaskToBack(true);
    }

    /**
     * Show and return progress dialog
     *
     * @param context
     * @return
     */
    public static Dialog showProgressDialog(Context context, FragmentManager fragmentManager) {
        // Themed with R.style.MyTheme and shown with no message; the returned dialog is the
        // caller's handle for dismissing it.
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        BaseDialog.getInstance().show(context, fragmentManager, progressDialog);
        return progressDialog;
    }

    /**
     * Show progress dialog with a title
     *
     * @param context
     */
    public static void showProgressDialog(Context context, FragmentManager fragmentManager, String title) {
        androidx.appcompat.app.AlertDialog.Builder progressDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyTheme);
        // The layout supplies the title and cancel views that onShow fills in below.
        progressDialogBuilder.setView(R.layout.dialog_check_update);

        final Dialog progressDialog = progressDialogBuilder.create();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Together with setCancelable(false), this listener leaves the user no key or touch that
        // closes the dialog.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // consume every key
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return true;
            }
        });

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Views are looked up in onShow because the AlertDialog installs its content view
                // only when it is shown, and findViewById finds nothing before that. The cancel
                // button is hidden because this overload takes no cancel listener.
                progressDialog.findViewById(R.id.cancel).setVisibility(View.GONE);
                ((TextView) progressDialog.findViewById(R.id.title)).setText(title);
            }
        });

        BaseDialog.getInstance().show(context, fragmentManager, progressDialog);
    }

    /**
     * Show and return progress dialog
     *
     * @param context
     * @return
     */
    public static Dialog showCancelableProgressDialog(Context context, FragmentManager fragmentManager, String title, final View.OnClickListener onCancelListener) {

        // Builds the same dialog as the titled overload, but a non-null onCancelListener keeps the
        // cancel button visible and wired, and the dialog is returned.
        androidx.appcompat.app.AlertDialog.Builder progressDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyTheme);
        progressDialogBuilder.setView(R.layout.dialog_check_update);

        final Dialog progressDialog = progressDialogBuilder.create();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // consume every key
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return true;
            }
        });

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (onCancelListener != null) {
                    // The click only runs the listener; nothing here dismisses the dialog, so the
                    // listener or the caller holding the returned dialog must do it.
                    progressDialog.findViewById(R.id.cancel).setOnClickListener(onCancelListener);
                }
                else
                    progressDialog.findViewById(R.id.cancel).setVisibility(View.GONE);
                ((TextView) progressDialog.findViewById(R.id.title)).setText(title);
            }
        });

        BaseDialog.getInstance().show(context, fragmentManager, progressDialog);

        return progressDialog;
    }
    public static void showCustomDialog(Context context, FragmentManager fragmentManager, Dialog dialog) {
        // Lets callers send a prebuilt Dialog through the same BaseDialog path as the helpers
        // above.
        BaseDialog.getInstance().show(context, fragmentManager, dialog);
    }

    /**
     * Check if network is available
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns the sdk helper's answer unchanged; the favorite-screen loader uses it to decide
        // whether a remote cover is requested at all.
        return com.belrilor.dbviewer.sdk.utils.CommonUtils.isNetworkAvailable(context);
    }

    public static String getTimeStamp(String timeStamp) {
        // Expects at least eight characters and puts slashes after the fourth and sixth:
        // "12345678xyz" becomes "1234/56/78". Anything after the eighth character is dropped, and
        // a shorter string throws StringIndexOutOfBoundsException.
        return timeStamp.substring(0, 4) + "/" + timeStamp.substring(4, 6) + "/" + timeStamp.substring(6, 8);
    }

    /**
     * SetUp View Initial
     *
     * @param view
     */
    public static void setupViewInitial(View view, final Context context) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // Every non-EditText view, layouts included, gets this listener, which replaces any
            // touch listener set earlier; returning false leaves the touch unconsumed, so clicks
            // and scrolling still work.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(context);
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) view);
            // With splitting disabled, a second finger is not dispatched to a different child than
            // the first.
            viewGroup.setMotionEventSplittingEnabled(false);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View innerView = viewGroup.getChildAt(i);
                // Recurses depth-first, so one call on a root view covers every view in the
                // hierarchy at that moment; views added later are not set up.
                setupViewInitial(innerView, context);
            }
        }
    }

    /**
     * Hide SoftKeyBoard
     *
     * @param context
     */
    public static void hideSoftKeyboard(Context context) {
        // Forwards to the sdk helper; setupViewInitial calls it on every touch of a non-text view.
        com.belrilor.dbviewer.sdk.utils.CommonUtils.hideSoftKeyboard(context);
    }

    /**
     * Join paths
     *
     * @param prefix
     * @param suffix
     * @return
     */
    public static String joinPaths(String prefix, String suffix) {
        // Forwards both parts unchanged to the sdk helper.
        return com.belrilor.dbviewer.sdk.utils.CommonUtils.joinPaths(prefix, suffix);
    }

    /**
     * Check view book online
     *
     * @param pathFileOrOnline
     * @return
     */
    public static boolean isViewBookOnline(String pathFileOrOnline) {
        // Forwards to the sdk isPathOnline; both image loaders use the answer to choose between
        // local-file and remote handling.
        return com.belrilor.dbviewer.sdk.utils.CommonUtils.isPathOnline(pathFileOrOnline);
    }

    /**
     * Get User Agent DBViewer
     *
     * @return
     */
    public static String getUserAgent() {
        // Appends this app's product token to the platform agent string, unless the http.agent
        // system property already contains it.
        if (System.getProperty("http.agent").contains("Meclib"))
            return System.getProperty("http.agent");
        else
            return System.getProperty("http.agent").concat(" Meclib/3.1.0");
    }
}
