/*
 * Keeps one shared DialogFragment that puts Dialog objects in a first-in, first-out queue and
 * shows them one at a time. A show call adds the Dialog to the queue. If nothing is showing and
 * the host is resumed, it also shows this fragment, whose onCreateDialog takes the next Dialog
 * from the queue. onDetach shows the fragment again while Dialogs remain, and clears the showing
 * flag once the queue is empty. Every time the fragment is shown, a Lock thread sets a
 * switch-state flag and clears it after a fixed delay. setActivityResumed must be given the host's
 * resume state, because nothing is shown while it is false.
 */
package com.belrilor.dbviewer.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.view.IDialogHandler;
import com.belrilor.dbviewer.utils.Constant;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BaseDialog extends DialogFragment{
    private static final String TAG = "BaseDialog";

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static BaseDialog mInstance;
    /**
     * True from the moment the fragment is shown until onDetach finds the queue empty; while it is
     * true, new Dialogs only wait in the queue.
     */
    private boolean mIsShowing = false;
    /**
     * Set on the UI thread and cleared by the Lock timer thread, hence volatile; true during the
     * delay after each show.
     */
    private volatile boolean mIsSwitchState = false;
    /**
     * The most recently created Lock; only that one may clear mIsSwitchState when its delay ends.
     */
    private volatile Lock mLatestLock;
    private Queue<Dialog> mDialogQueue = new LinkedList<Dialog>();
    /**
     * Copy of the host's resumed state as reported by setActivityResumed; showing is put off while
     * it is false.
     */
    private boolean mIsResumed = false;

    private List<DialogHandler> mHandlerList = new ArrayList<>();
    private FragmentActivity mCurrentActivity;

    // Singleton, use getInstance()
    @Deprecated
    public BaseDialog(){}

    public static BaseDialog getInstance() {
        if (mInstance == null) {
            mInstance = new BaseDialog();
        }
        return mInstance;
    }

    public boolean isSwitchState() {
        return mIsSwitchState;
    }

    public void resetSwitchState() {
        this.mIsSwitchState = false;
    }

    /**
     * Queues the Dialog, and shows the fragment only when none is showing and the host is resumed.
     * Example: three calls while one dialog is up leave three Dialogs queued, shown in order as
     * each one detaches.
     */
    public synchronized void show(FragmentManager manager, Dialog dialog) {
        mDialogQueue.add(dialog);
        Log.d(TAG, "1. add dialog");
        if (!mIsShowing && mIsResumed) {
            Log.d(TAG, "2. show dialog");
            Log.d(TAG, "3. lock touch & key");
            mIsShowing = true;
            mIsSwitchState = true;
            // Adds the fragment under TAG; its onCreateDialog then takes the head of the queue.
            super.show(manager, TAG);
            // Starts the timer that clears the switch state after Constant.DIALOG_LOCK_TIME,
            // unless a newer Lock replaces it first.
            new Thread(new Lock()).start();
        }
    }

    /**
     * Only a DBViewer host goes through the queue; any other context shows the Dialog directly,
     * and a Dialog that is already showing is left alone.
     */
    public synchronized void show(Context context, FragmentManager manager, Dialog dialog) {
        if (context instanceof DBViewer) {
            show(manager, dialog);
        } else if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Acts only when the state changes; on a change to resumed, a non-empty queue with nothing
     * showing starts display the same way show does.
     */
    public void setActivityResumed(boolean isResume, FragmentManager manager) {
        if (mIsResumed != isResume) {
            mIsResumed = isResume;
            if (mIsResumed) {
                if (!mIsShowing && mDialogQueue.size() > 0) {
                    mIsShowing = true;
                    mIsSwitchState = true;
                    super.show(manager, TAG);
                    new Thread(new Lock()).start();
                }
            }
        }
    }

    /**
     * Drops a Dialog that is still waiting and dismisses it if it is on screen; a null Dialog is
     * ignored.
     */
    public synchronized void remove(Dialog dialog) {
        if (dialog != null) {
            if (mDialogQueue.contains(dialog)) {
                mDialogQueue.remove(dialog);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public synchronized Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = mDialogQueue.poll();
        return dialog;
    }

    /**
     * Timer run on its own thread. Example: lock A is made at time 0 and lock B at time 1, with a
     * delay of 5; A wakes at 5, sees B is the latest and leaves the flag set, and B clears it at
     * 6.
     */
    private class Lock implements Runnable {
        Lock() {
            synchronized (BaseDialog.this) {
                mLatestLock = this;
                mIsSwitchState = true;
            }
        }

        @Override
        public void run() {
            try {
                Thread.sleep(Constant.DIALOG_LOCK_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (BaseDialog.this) {
                if (mLatestLock == this) {
                    mIsSwitchState = false;
                }
            }
        }
    }

    @Override
    public synchronized void onDetach() {
        super.onDetach();
        Log.d(TAG, "4. onDetach");
        if (mDialogQueue.size() != 0) {
            Log.d(TAG, "5. reshow dialog");
            show(getFragmentManager(), TAG);
        } else {
            mIsShowing = false;
        }
    }

    @Deprecated
    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Deprecated
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    @Deprecated
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Deprecated
    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }

    /**
     * Record of one show request; dismiss removes it from mHandlerList while holding the
     * BaseDialog lock.
     */
    private class DialogHandler implements IDialogHandler {
        public FragmentActivity activity;
        public FragmentManager manager;
        public FragmentTransaction transaction;
        public Object data;

        @Override
        public void dismiss() {
            synchronized (BaseDialog.this) {
                mHandlerList.remove(this);
            }
        }
    }

    public IDialogHandler show(FragmentActivity activity, Dialog dialog) {
        return show(activity, activity.getSupportFragmentManager(), dialog);
    }

    public IDialogHandler show(FragmentActivity activity, FragmentManager manager, Dialog dialog) {
        return show(activity, manager, manager.beginTransaction(), dialog);
    }

    /**
     * First drops stored handlers whose activity is destroyed, then appends the new handler and
     * returns it; the Dialog is only kept as the handler's data.
     */
    public synchronized IDialogHandler show(FragmentActivity activity,
                                            FragmentManager manager, FragmentTransaction transaction, Dialog data) {
        DialogHandler handler = new DialogHandler();
        handler.activity = activity;
        handler.manager = manager;
        handler.transaction = transaction;
        handler.data = data;
        for (Iterator<DialogHandler> it = mHandlerList.iterator(); it.hasNext(); ) {
            FragmentActivity old = it.next().activity;
            if (old != null && old.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                it.remove();
            }
        }
        mHandlerList.add(handler);
        return handler;
    }

    /**
     * Remembers the latest resumed activity; onActivityPause clears it only when that same
     * activity pauses.
     */
    public void onActivityResume(FragmentActivity activity) {
        this.mCurrentActivity = activity;
    }

    public void onActivityPause(FragmentActivity activity) {
        if (mCurrentActivity.equals(activity)) {
            mCurrentActivity = null;
        }
    }
}
