/*
 * Installs itself as the default uncaught exception handler when constructed. It writes the stack
 * trace of an uncaught exception to a text file named by date and time in a Logs folder on
 * external storage, then passes the exception to the handler that was the default before it.
 */
package com.belrilor.dbviewer.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Uncaught exception handler
 */
public class UncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private boolean mCrashing = false;
    private File mLogPath;

    /**
     * Constructor
     */
    public UncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler defaultHandler;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // If an instance of this class is already the default handler, installation is skipped so
        // the chain cannot call back into itself. Such an instance keeps a null previous handler
        // and a null log path.
        if (!(defaultHandler instanceof UncaughtExceptionHandler)) {
            mDefaultHandler = defaultHandler;
            Thread.setDefaultUncaughtExceptionHandler(this);
            mLogPath = new File(Environment.getExternalStorageDirectory(), "Logs");
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // Only the first call acts; later calls return at once, so nothing is logged or forwarded
        // twice.
        if (!mCrashing) {
            mCrashing = true;
            try {
                writeLog(Log.getStackTraceString(ex));
            } catch(Exception e) {
                e.printStackTrace();
            }
            mDefaultHandler.uncaughtException(t, ex);
        }
    }

    private void writeLog(String log) throws IOException {
        Calendar c = Calendar.getInstance();
        // Calendar months start at zero, hence the plus one. Names have one-second resolution, so
        // a second log in the same second overwrites the first.
        String filename = String.format("Log_%04d%02d%02d_%02d%02d%02d.txt",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
        if (!mLogPath.exists()) {
            mLogPath.mkdirs();
        }
        else if (mLogPath.isFile()) {
            // A plain file at the folder's path is removed so the folder can be created.
            mLogPath.delete();
            mLogPath.mkdirs();
        }
        File file = new File(mLogPath, filename);
        FileOutputStream fos = new FileOutputStream(file);
        // Encodes with the platform default charset.
        byte[] bytes = log.getBytes();
        fos.write(bytes, 0, bytes.length);
        fos.flush();
        fos.close();
    }
}
