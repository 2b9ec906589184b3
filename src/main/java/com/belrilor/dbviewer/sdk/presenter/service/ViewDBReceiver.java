/*
 * Passes progress reports about cached book pages through system broadcasts that share one action
 * string. The static report methods send either a cache path or a finished page and level. The
 * receiver instance registers itself on construction, tells the two kinds apart in onReceive,
 * keeps the latest path and forwards page completions to its PageRefreshListener.
 */
package com.belrilor.dbviewer.sdk.presenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class ViewDBReceiver extends BroadcastReceiver {
    public interface PageRefreshListener {
        /**
         * Called when a page has completed at the given level.
         *
         * @param bookPageIndex completed page
         * @param level         completed level
         */
        void onRefresh(int bookPageIndex, int level);
    }

    /**
     * Both report kinds use this one action, so only the extras present tell them apart.
     */
    private static final String LOCAL_BROADCAST_VIEW_FILTER = "LOCAL_BROADCAST_VIEW_FILTER";

    private static final String PARAMS_PATH = "PARAMS_PATH";
    private static final String PARAMS_PAGE = "PARAMS_PAGE";
    private static final String PARAMS_LEVEL = "PARAMS_LEVEL";

    private Context mContext;
    private boolean mIsCreated = false;
    private String mSourcePath;
    /**
     * Each new path report overwrites this.
     */
    private String mCachePath;
    private PageRefreshListener mListener;

    public ViewDBReceiver(Context context, PageRefreshListener listener) {
        // Registration happens here, so building an instance is enough to start receiving. The
        // listener may be null, and onReceive checks for that.
        IntentFilter filter = new IntentFilter(LOCAL_BROADCAST_VIEW_FILTER);
        // From Android 13 a runtime-registered receiver must declare whether other apps may reach
        // it; RECEIVER_NOT_EXPORTED limits it to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }

        mListener = listener;
    }

    public static void reportCachePath(Context context, String path) {
        Intent intent = new Intent(LOCAL_BROADCAST_VIEW_FILTER);
        intent.putExtra(PARAMS_PATH, path);

        context.sendBroadcast(intent);
    }

    public static void reportPageComplete(Context context, int page, int level) {
        Intent intent = new Intent(LOCAL_BROADCAST_VIEW_FILTER);
        intent.putExtra(PARAMS_PAGE, page);
        intent.putExtra(PARAMS_LEVEL, level);

        context.sendBroadcast(intent);
    }

    /**
     * A non-null path marks a cache path report; any other broadcast on this action is read as a
     * page completion.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra(PARAMS_PATH);

        if (path != null) {
            mCachePath = path;
            Log.d("DEBUG", "[REPORT] Cache Path = " + mCachePath);
        } else {
            // Missing extras fall back to 1, so a bare broadcast reports page 1, level 1.
            int page = intent.getIntExtra(PARAMS_PAGE, 1);
            int level = intent.getIntExtra(PARAMS_LEVEL, 1);

            Log.d("DEBUG", "[REPORT] Page " + page + " Level " + level + " Complete");
            if (mListener != null) {
                mListener.onRefresh(page, level);
            }
        }
    }
}
