package com.belrilor.dbviewer.sdk.ui.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the viewer's fragments. They run in ViewDBActivity or BaseFragmentActivity, so the host
 * is kept as a plain Activity.
 */
public class BaseFragment extends Fragment {

    /**
     * The host activity, set as soon as the fragment is attached.
     */
    protected Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }
}
