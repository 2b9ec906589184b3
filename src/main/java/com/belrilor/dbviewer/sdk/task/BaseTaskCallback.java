/*
 * Task callbacks: completion must be handled, while progress and error do nothing by default.
 */
package com.belrilor.dbviewer.sdk.task;

public abstract class BaseTaskCallback<T extends BaseTask> {
    public abstract void onComplete(T task);

    public void onProgress(T task, float progress) {
    }

    public void onError(T task) {
    }
}
