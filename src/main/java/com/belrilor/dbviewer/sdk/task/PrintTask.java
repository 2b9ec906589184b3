package com.belrilor.dbviewer.sdk.task;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the screen image to print as a PNG file in the given folder, in the background. PNG
 * keeps the page lossless and any uncovered (transparent) area prints as blank, not black.
 * getResult gives the file's path inside onComplete; a failed write calls onError instead.
 */
public class PrintTask extends BaseTask<String, Void, Void, String> {
    /**
     * The same file is overwritten by each print, so old images do not pile up.
     */
    private static final String PRINT_FILE_NAME = "print_image.png";

    private File mFolder;
    private Bitmap mBitmap;

    public PrintTask(File folder, Bitmap bitmap, BaseTaskCallback callback) {
        super(callback);

        mFolder = folder;
        mBitmap = bitmap;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return null;
        }
        if (!mFolder.exists()) {
            mFolder.mkdirs();
        }
        File file = new File(mFolder, PRINT_FILE_NAME);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            if (!mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);

        // Stored before the callback so onComplete can read it.
        mResult = path;
        if (mCallback != null) {
            if (path != null) {
                mCallback.onComplete(this);
            } else {
                mCallback.onError(this);
            }
        }
    }
}
