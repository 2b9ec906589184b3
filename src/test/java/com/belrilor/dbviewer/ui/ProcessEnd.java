package com.belrilor.dbviewer.ui;

import com.belrilor.dbviewer.model.database.DatabaseHelper;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;

import java.lang.reflect.Field;

/**
 * What the OS does when the app's process ends: its process-wide singletons go with it. Robolectric
 * keeps one class loader for many tests, so the next launch would otherwise meet the last one's
 * AnalyticsTrackers ("Extra call to initialize"), its BaseDialog queue, its open databases and
 * its crash handlers (DownloadService's ends the JVM on any thread's uncaught exception).
 * Call run() from @BeforeClass and @After. (Test classes that launch the app share StartTest's
 * sandbox, @GraphicsMode NATIVE: the replacement server is one per sandbox and holds the ports.)
 */
public final class ProcessEnd {
    private ProcessEnd() {
    }

    public static void run() throws ReflectiveOperationException {
        clear(AnalyticsTrackers.class, "sInstance");
        clear(BaseDialog.class, "mInstance");
        clear(DatabaseHelper.class, "mInstance");
        clear(com.belrilor.dbviewer.sdk.model.database.DatabaseHelper.class, "mInstance");
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
