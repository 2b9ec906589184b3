package com.belrilor.dbviewer.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belrilor.dbviewer.ui.activity.DBViewer;

public class BaseFragment extends Fragment {

    protected DBViewer mActivity;

    /**
     * Every instance starts with an empty arguments bundle, so subclasses can write to
     * getArguments() without a null check.
     */
    public BaseFragment() {
        super.setArguments(new Bundle());
    }

    @Override
    public void setArguments(Bundle args) {
        // super.setArguments throws IllegalStateException once the fragment's state is saved. In
        // that case the existing bundle's contents are replaced in place.
        try {
            super.setArguments(args);
        } catch (IllegalStateException e) {
            Bundle myBundle = getArguments();
            myBundle.clear();
            myBundle.putAll(args);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is DBViewer; any other activity causes a ClassCastException here.
        mActivity = (DBViewer) getActivity();
    }

    /**
     * Wrapper push method
     *
     * @see DBViewer#pushScreen(Class)
     */
    public void pushScreen(Class<?> screenClass) {
        mActivity.pushScreen(screenClass);
    }

    /**
     * Wrapper push method
     *
     * @see DBViewer#pushScreen(Class, Bundle)
     */
    public void pushScreen(Class<?> screenClass, Bundle params) {
        mActivity.pushScreen(screenClass, params);
    }

    /**
     * Wrapper pop method
     *
     * @see DBViewer#popScreen()
     */
    public void popScreen() {
        mActivity.popScreen();
    }

    /**
     * Wrapper pop method
     *
     * @see DBViewer#popScreen(Bundle)
     */
    public void popScreen(Bundle params) {
        mActivity.popScreen(params);
    }

    /**
     * Called when activity back key pressed
     *
     * @return true if the back key was consumed
     */
    public boolean onBackPressed() {
        return false; // Indicate back key was not consumed
    }

    /**
     * Called when fragment has been initiated
     */
    public void onPrepareView(Context context, ViewGroup parent) {
        // Implement for any initialization code
    }
}
