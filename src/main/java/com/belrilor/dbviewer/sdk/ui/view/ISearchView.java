package com.belrilor.dbviewer.sdk.ui.view;

import android.app.Activity;

/**
 * The search screen. The presenter only needs its activity, to build result text.
 */
public interface ISearchView {
    Activity getActivity();
}
