/*
 * Shows a web page or local HTML file in a WebView inside a transparent, untitled dialog. onCreate
 * reads the "url" argument and the popup size from a BookLinkOtherModel under "BOOK_LINK".
 * onCreateView configures the WebView and loads the URL, online paths as given and others as file
 * URIs. A global layout listener resizes the dialog window each time the orientation differs from
 * the last one seen: pixel sizes are scaled by screen dpi and fitted to the screen keeping their
 * aspect ratio, while other units are taken as percentages of the screen. The host's pause and
 * resume are forwarded to the WebView.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookLinkOtherModel;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.io.File;
import java.io.Serializable;

public class EmbeddedUIFragment extends DialogFragment
        implements View.OnClickListener {
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private ImageButton mCloseBtn;
    private String mUrl;
    private View view;
    /**
     * Starts at 0, which is Configuration.ORIENTATION_UNDEFINED, so the first layout with a
     * defined orientation triggers sizing.
     */
    private int mOrientation = 0;
    private float mPopUpWidth;
    private int mPopUpWidthUnit;
    private float mPopUpHeight;
    private int mPopUpHeightUnit;
    private boolean isUIUpdate = false;

    /**
     * Runs on every global layout but resizes only when link data gave a nonzero width, the
     * fragment is attached and the orientation has changed.
     */
    ViewTreeObserver.OnGlobalLayoutListener myOnGlobalLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mPopUpWidth != 0 && getActivity() != null && mOrientation != getActivity().getResources().getConfiguration().orientation) {
                mOrientation = getActivity().getResources().getConfiguration().orientation;
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                float screenWidth = outMetrics.widthPixels;
                float screenHeight = outMetrics.heightPixels;

                WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();


                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                float dpiX = metrics.xdpi;
                float dpiY = metrics.ydpi;
                if (mPopUpWidthUnit == Constant.BOOK_LINK_POPUP_SIZE_PIXEL && mPopUpHeightUnit == Constant.BOOK_LINK_POPUP_SIZE_PIXEL) {
                    // The dpi is truncated to int before scaling the popup size by dpi over
                    // Constant.ORIGINAL_DP.
                    float widthPixel = (mPopUpWidth * (int) dpiX) / Constant.ORIGINAL_DP;
                    float heightPixel = (mPopUpHeight * (int) dpiY) / Constant.ORIGINAL_DP;
                    if (widthPixel > screenWidth && heightPixel > screenHeight) {
                        // Both sides overflow: the side that overflows relatively more is pinned
                        // to the screen and the other scaled by the aspect ratio. Example: screen
                        // 1000x2000 and popup 1500x4000 give 0.375 ≤ 0.5, so height 2000 and width
                        // 2000/(4000/1500) = 750.
                        if (widthPixel / heightPixel <= screenWidth / screenHeight) {
                            float r = heightPixel / widthPixel;
                            attributes.width = (int) (screenHeight / r);
                            attributes.height = (int) screenHeight;
                        } else {
                            float r = widthPixel / heightPixel;
                            attributes.width = (int) screenWidth;
                            attributes.height = (int) (screenWidth / r);
                        }
                    } else if (heightPixel > screenHeight) {
                        float r = heightPixel / widthPixel;
                        attributes.width = (int) (screenHeight / r);
                        attributes.height = (int) screenHeight;
                    } else if (widthPixel > screenWidth) {
                        float r = widthPixel / heightPixel;
                        attributes.width = (int) screenWidth;
                        attributes.height = (int) (screenWidth / r);
                    } else {
                        attributes.width = (int) widthPixel;
                        attributes.height = (int) heightPixel;
                    }
                } else {
                    // Reached whenever either unit is not pixel. Example: 80 and 50 on a 1080x1920
                    // screen give 864x960.
                    attributes.width = (int) (mPopUpWidth * screenWidth / 100);
                    attributes.height = (int) (mPopUpHeight * screenHeight / 100);
                }
                isUIUpdate = true;
                getDialog().getWindow().setAttributes(attributes);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Arguments must be set. Without "BOOK_LINK" the popup width stays 0 and the layout
        // listener never resizes the window.
        this.mUrl = getArguments().getString("url");
        SetBookLinkData(getArguments().getSerializable("BOOK_LINK"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // mWebView is bound in onCreateView, so that must have run before pause or resume arrive.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_dialog_display_embeded_ui, container, false);
        this.mProgressBar = view.findViewById(R.id.marker_progress);
        this.mWebView = view.findViewById(R.id.wv_display_embed_ui);
        this.mCloseBtn = view.findViewById(R.id.btn_close);
        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.mCloseBtn.setOnClickListener(this);

        view.getViewTreeObserver().addOnGlobalLayoutListener(myOnGlobalLayoutListener);

        // Cache and history are cleared on each creation, so no earlier page state is reused.
        this.mWebView.clearCache(true);
        this.mWebView.clearHistory();

        // These two settings exist only from Jelly Bean on; they stop scripts in file URLs from
        // reading other files or other origins.
        if (CommonUtils.hasJellyBean()) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        this.mWebView.setWebChromeClient(new WebChromeClient());
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        // File access is allowed because local content is loaded through file URIs below.
        this.mWebView.getSettings().setAllowFileAccess(true);
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        if (CommonUtils.isPathOnline(this.mUrl)) {
            this.mWebView.loadUrl(this.mUrl);
        } else {
            // A local path is turned into a file URI through File so the WebView can load it.
            this.mWebView.loadUrl(Uri.fromFile(new File(this.mUrl)).toString());
        }

        return view;
    }

    /**
     * The argument must be a BookLinkOtherModel; null leaves the size fields unchanged.
     */
    public void SetBookLinkData(Serializable LinkOther) {
        if (LinkOther != null) {
            BookLinkOtherModel linkOther = (BookLinkOtherModel) LinkOther;
            this.mPopUpWidth = linkOther.getPopUpWidth();
            this.mPopUpWidthUnit = linkOther.getPopUpWidthUnit();
            this.mPopUpHeight = linkOther.getPopUpHeight();
            this.mPopUpHeightUnit = linkOther.getPopUpHeightUnit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            this.dismiss();
        }
    }
}
