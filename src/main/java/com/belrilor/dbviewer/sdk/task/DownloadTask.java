/*
 * AsyncTask holding a page and a level whose background step returns at once; onPostExecute then
 * calls the callback's onComplete on the main thread.
 */
package com.belrilor.dbviewer.sdk.task;

public class DownloadTask extends BaseTask<String, Void, Void, Void> {
    private int mPage;
    private int mLevel;

    public DownloadTask(int page, int level, BaseTaskCallback callback) {
        super(callback);

        mPage = page;
        mLevel = level;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (mCallback != null) {
            mCallback.onComplete(this);
        }
    }
}
