package com.belrilor.dbviewer;

import android.content.Context;

import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric creates the application anew for each test, as a new app process would, but keeps
 * the classes' static fields: the process-wide tracker that the application's onCreate initialises
 * once per process starts empty here too.
 */
@Implements(AnalyticsTrackers.class)
public class ShadowAnalyticsTrackers {

    @Implementation
    protected static void initialize(Context context) {
        ReflectionHelpers.setStaticField(AnalyticsTrackers.class, "sInstance", null);
        Shadow.directlyOn(AnalyticsTrackers.class, "initialize", ClassParameter.from(Context.class, context));
    }
}
