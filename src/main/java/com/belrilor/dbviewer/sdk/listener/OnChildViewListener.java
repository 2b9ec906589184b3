/*
 * Two-method callback contract: one hands over a View, the other takes nothing.
 */
package com.belrilor.dbviewer.sdk.listener;

import android.view.View;

public interface OnChildViewListener {
    void addViewActionDown(View view);
    void removeViewActionDown();
}
