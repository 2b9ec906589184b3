/*
 * Base AsyncTask that keeps a caller-facing result of type RESULT, separate from the AsyncTask
 * result type, plus a callback for subclasses to notify.
 */
package com.belrilor.dbviewer.sdk.task;

import android.os.AsyncTask;

public abstract class BaseTask<RESULT, T1, T2, T3> extends AsyncTask<T1, T2, T3> {
    protected RESULT mResult;
    protected BaseTaskCallback mCallback;

    public BaseTask(BaseTaskCallback callback) {
        mCallback = callback;
    }

    public void cancelTask() {
        cancel(true);
    }

    public RESULT getResult() {
        return mResult;
    }
}
