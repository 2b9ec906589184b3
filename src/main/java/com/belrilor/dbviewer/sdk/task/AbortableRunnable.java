/*
 * Runnable whose run does nothing; cancel only raises the public mAborted flag and does not stop a
 * running thread.
 */
package com.belrilor.dbviewer.sdk.task;

public class AbortableRunnable implements Runnable {
    public boolean mAborted;

    public AbortableRunnable() {
    }

    @Override
    public void run() {

    }

    public void cancel() {
        mAborted = true;
    }
}
