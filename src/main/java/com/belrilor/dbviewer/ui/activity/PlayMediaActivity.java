/*
 * Shows a media file in full screen, using the file path and type passed as extras in the
 * launching intent. When the type equals 3, a path ending in ".gif" is loaded into a dedicated
 * WebView and any other path is shown in an ImageView. Every other type is loaded into the main
 * WebView with JavaScript enabled.
 */
package com.belrilor.dbviewer.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;

import java.io.File;

public class PlayMediaActivity extends Activity {
	public static final String MEDIA_FILE_PATH = "media_path";
	public static final String MEDIA_FILE_TYPE = "media_type";

	private WebView mWvGif;
	private int mTypeFile;
	private String mFilename;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundleParam = getIntent().getExtras();
		context = this;
		mFilename = bundleParam.getString(MEDIA_FILE_PATH);
		// getInt returns 0 when the type key is absent, so a missing type takes the main WebView
		// branch below.
		mTypeFile = bundleParam.getInt(MEDIA_FILE_TYPE);
		setContentView(R.layout.fragment_play_fullscreen);

		WebView webview = (WebView) findViewById(R.id.mywebview);
		mWvGif = (WebView) findViewById(R.id.wvGif);

		if (mTypeFile == 3) {
			webview.setVisibility(View.GONE);
			if (mFilename.endsWith(".gif")) {

				mWvGif.setVerticalScrollBarEnabled(false);
				mWvGif.setHorizontalScrollBarEnabled(false);
				// Initial scale 1, together with overview mode and a wide viewport, makes the
				// WebView zoom out so the whole GIF fits its width.
				mWvGif.setInitialScale(1);
				mWvGif.getSettings().setLoadWithOverviewMode(true);
				mWvGif.getSettings().setUseWideViewPort(true);
				mWvGif.getSettings().setAllowFileAccess(true);
				String filePath = Uri.fromFile(new File(mFilename)).toString();
				mWvGif.loadUrl(filePath);

			} else {
				ImageView myImageview = (ImageView) findViewById(R.id.myimageview);
				myImageview.setImageURI(Uri.fromFile(new File(mFilename)));
			}
		} else {
			webview.setVisibility(View.VISIBLE);

			mWvGif.setVisibility(View.GONE);
			webview.getSettings().setJavaScriptEnabled(true);
			// These setters exist only on newer API levels, hence the version check; file pages
			// may load, but their scripts cannot reach other file or network origins.
			if (CommonUtils.hasJellyBean()) {
				webview.getSettings().setAllowFileAccessFromFileURLs(false);
				webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
				webview.getSettings().setAllowFileAccess(true);

			}
			webview.setWebChromeClient(new WebChromeClient());
			String filePath = Uri.fromFile(new File(mFilename)).toString();
			webview.loadUrl(filePath);
		}

	}

}
