/*
 * Holds one shared Volley request queue and an image loader built on it, used by the rest of the
 * viewer for network work. The most recently constructed instance is the one returned by
 * getInstance, so one must be constructed before other code calls getInstance. The queue is
 * created lazily on first use from AuthenticatePresenter's instance. Requests are tagged when
 * queued so they can later be cancelled as a group.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.content.Context;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.belrilor.dbviewer.sdk.utils.LruBitmapCache;

import java.util.List;

public class DownloadPresenter {
    protected static final String TAG = "DownloadPresenter";

    /**
     * Callback for update checks; the int constants are the values reported through setUpdate's
     * status argument.
     */
    public interface CheckUpdateListener {
        int INVALID = 0;
        int HAS_UPDATE = 1;
        int HAS_AUTHENTICATE = 2;
        int HAS_ONLINE_DOWNLOAD = 3;

        void setUpdate(int status, boolean hasConnection);
        void setAuthenticateError(int errorCode);
    }

    public interface UpdateListener {
        void onComplete();
        void onError(Exception e);
    }

    /**
     * Every constructor call overwrites this, so a later construction replaces the instance other
     * classes reach through getInstance.
     */
    private static DownloadPresenter mInstance = null;

    protected ImageLoader mImageLoader;
    protected Context mContext;

    protected RequestQueue mRequestQueue;

    public static DownloadPresenter getInstance() { return mInstance; }

    public DownloadPresenter(Context context)
    {
        mInstance = this;
        mContext = context;
    }

    /**
     * The tag is set before queuing so that cancelPendingRequests with the same tag can cancel
     * this request.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag)
    {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * Untagged requests all share TAG, so cancelPendingRequests(TAG) cancels every one of them at
     * once.
     */
    public <T> void addToRequestQueue(Request<T> req)
    {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Built on the first call; AuthenticatePresenter.getInstance() must already return an instance
     * by then.
     */
    public RequestQueue getRequestQueue()
    {
        if (mRequestQueue == null) {
            mRequestQueue = AuthenticatePresenter.getInstance().newVolleyRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader()
    {
        // Called only for its side effect of making sure mRequestQueue exists before the loader is
        // wired to it.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader =
                    new ImageLoader(this.mRequestQueue,
                            new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    public void cancelPendingRequests(Object tag)
    {
        // If the queue was never created nothing can be pending, so the call does nothing.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void checkUpdate(String bookId, CheckUpdateListener listener) {}
    public String getCatalog(String bookPath, String imagePath) { return null; }
    public void clearAuthenticateStatue(String bookPath) {}
    public String getOnlineUrl(String bookId) { return null; }
    public void addContentList(String path, String name, List<String> pagelist, Context c) {}
    public void downloadOrUpdateBook(String bookPath, String imagePath, UpdateListener listener) {}
    public void sendCommand(int cmd, Parcelable data) {}
    public int getWaitingCount() { return 0; }
    public int getDownloadVersion(String bookId) { return -1; }
}
