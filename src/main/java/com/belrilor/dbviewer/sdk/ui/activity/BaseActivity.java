/*
 * Base activity giving subclasses one loading indicator in two styles, chosen by mIsLoaded. Before
 * loading, an inline loading view shows while the footer, header title and menu button are hidden;
 * after loading, a non-cancelable modal ProgressDialog is used instead. mIsLoaded is never changed
 * in this class, so subclasses pick the style.
 */
package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.ProgressDialog;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.belrilor.dbviewer.sdk.R;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgress = null;
    private View mProgressView = null;
    private View mFooterView = null;
    private View mTitleView = null;
    private View mMenuView = null;
    
    protected boolean mIsLoaded = false;

    /**
     * Show loading bar.
     */
    protected void showLoadingBar() {
        View viewProgress;

        // When loaded, the dialog is created and shown once. Later calls reshow it on the UI
        // thread only if it was dismissed, and a still-visible inline view is hidden so both never
        // show together.
        if (mIsLoaded) {
            if (mProgress == null) {
                mProgress = new ProgressDialog(BaseActivity.this, R.style.ProgressDialogTheme);
                mProgress.setCancelable(false);
                mProgress.setCanceledOnTouchOutside(false);
                mProgress.show();
            }

            viewProgress = mProgressView;
            if (viewProgress != null && viewProgress.getVisibility() == View.VISIBLE) {
                mProgressView.setVisibility(View.GONE);
            }

            if (!mProgress.isShowing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.show();
                    }
                });
            }
        } else {
            // The views are looked up once, on the first call; the layout must contain all four
            // ids or the calls below throw.
            if (mProgressView == null) {
                mProgressView = findViewById(R.id.loading_view);
                mFooterView = findViewById(R.id.footer);
                mTitleView = findViewById(R.id.tv_header_title);
                mMenuView = findViewById(R.id.btn_header_menu);
            }

            mProgressView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the header and footer space, so the layout does not
            // shift.
            mFooterView.setVisibility(View.INVISIBLE);
            mTitleView.setVisibility(View.INVISIBLE);
            mMenuView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hide loading bar.
     */
    protected void hideLoadingBar() {
        View viewProgress;

        if (mProgress != null && mProgress.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.dismiss();
                }
            });
        }

        viewProgress = mProgressView;
        if (viewProgress != null && viewProgress.getVisibility() == View.VISIBLE) {
            mProgressView.setVisibility(View.GONE);

            // The header and footer return only when loaded; otherwise they stay invisible after
            // the loading view goes.
            if (mIsLoaded) {
                mFooterView.setVisibility(View.VISIBLE);
                mTitleView.setVisibility(View.VISIBLE);
                mMenuView.setVisibility(View.VISIBLE);
            }
        }
    }
}
