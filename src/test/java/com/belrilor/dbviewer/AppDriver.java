package com.belrilor.dbviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.belrilor.dbviewer.presenter.MyBookshelfPresenter;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/**
 * Plays the Android host for the tests: starts the app from the manifest's launcher intent, idles
 * the main looper, hands each started service intent to its service and waits for background
 * threads. Everything else is the app's own code.
 */
public final class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private ActivityController<? extends Activity> mController;
    private final java.util.List<ActivityController<? extends Activity>> mStarted = new java.util.ArrayList<>();
    private Bitmap mFrame;
    private boolean mDrawFrames;

    /** Starts the replacement server and launches the app from the launcher. */
    public static AppDriver launch() {
        return launch(null);
    }

    /** Android's cold start from a link: the launch intent carries the VIEW action and the link. */
    public static AppDriver launch(String link) {
        ReplacementServer.start();
        // Robolectric keeps the app's static fields from test to test; a launch is a new process
        ReflectionHelpers.setStaticField(BaseDialog.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.belrilor.dbviewer.sdk.model.database.DatabaseHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MyBookshelfPresenter.class, "mQueryList", null);
        ReflectionHelpers.setStaticField(com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity.class, "mContentListPresenter", null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        AppDriver driver = new AppDriver();
        // a device's disks: 8 GiB free on data and external storage
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2097152, 2097152, 2097152);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2097152, 2097152, 2097152);
        Intent intent = driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName());
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(intent.getComponent());
        }
        driver.mController = driver.startActivity(intent);
        return driver;
    }

    @SuppressWarnings("unchecked")
    public ActivityController<? extends Activity> startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            mStarted.add(controller);
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public ActivityController<? extends Activity> controller() {
        return mController;
    }

    public Activity activity() {
        return mController.get();
    }

    /** One round of what the OS does: run the main looper, draw a frame, deliver started services. */
    @SuppressWarnings("unchecked")
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (mDrawFrames) {
            frame();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                mServices.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether each idle round also draws a frame (a drawer's slide runs only when drawn). */
    public void drawFrames(boolean draw) {
        mDrawFrames = draw;
    }

    /** Draws the top window as the display would, which runs the views' scroll animations. */
    private void frame() {
        // a finished activity leaves the screen to the one it was started from
        while (!mStarted.isEmpty() && mStarted.get(mStarted.size() - 1).get().isFinishing()) {
            mStarted.remove(mStarted.size() - 1);
        }
        if (mStarted.isEmpty()) {
            return;
        }
        View root = mStarted.get(mStarted.size() - 1).get().getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            if (mFrame == null || mFrame.getWidth() != root.getWidth() || mFrame.getHeight() != root.getHeight()) {
                mFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(mFrame));
        }
    }

    /**
     * The user's back key on an activity the launcher started for a result, and the host's part:
     * the top finishes and pauses, the launcher restarts (onRestart, onStart), gets its result
     * and resumes, then the top stops and is destroyed. The launcher was left resumed when the
     * top started, so it is paused and stopped first.
     */
    public void back(ActivityController<? extends Activity> top) {
        top.get().onBackPressed();
        if (!top.get().isFinishing()) {
            throw new AssertionError(top.get() + " did not finish on back");
        }
        top.pause();
        mController.pause().stop();
        mController.restart();
        shadowOf(activity()).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(),
                shadowOf(top.get()).getResultIntent());
        mController.resume();
        top.stop().destroy();
        idle();
    }

    /** Idles until the condition holds, or fails after the timeout. */
    public void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out waiting for " + what + (dialog == null || !dialog.isShowing()
                        ? "" : "; dialog showing: " + describe(dialog.getWindow().getDecorView())));
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts a view tree shows, for failure messages. */
    public static String describe(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The dialog on screen, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the dialog on screen: android.R.id.button1 (positive), button2, button3. */
    public void clickDialog(int buttonId) {
        click(dialog().findViewById(buttonId));
    }

    public <T extends View> T find(int id) {
        return activity().findViewById(id);
    }

    public void click(View view) {
        view.performClick();
        idle();
    }

    /** Draws the window into a PNG (run the test in native graphics mode). */
    public void screenshot(File png) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
