/*
 * Single no-argument callback; implementers decide what happens when onTap is invoked.
 */
package com.belrilor.dbviewer.sdk.listener;

public interface TapListener {
    void onTap();
}
