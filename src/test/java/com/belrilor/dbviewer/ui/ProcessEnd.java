package com.belrilor.dbviewer.ui;

import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;

import java.lang.reflect.Field;

/**
 * What the OS does when the app's process ends: its process-wide singletons go with it. Robolectric
 * keeps one class loader for many tests, so the next test's Application.onCreate would otherwise
 * meet the last one's AnalyticsTrackers ("Extra call to initialize"). Call from @BeforeClass and
 * @After.
 */
public final class ProcessEnd {
    private ProcessEnd() {
    }

    public static void run() throws ReflectiveOperationException {
        Field instance = AnalyticsTrackers.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
