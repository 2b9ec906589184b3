/*
 * Shows a help book in a WebView inside a panel that can be widened or narrowed on tablets. On
 * creation it sends a Volley request for the current help version, and onResponse compares the
 * "android" entry with the version cached in shared preferences. When they differ, a background
 * task downloads a zip to a temp file, extracts it under the app's external files folder and
 * stores the new version only after extraction succeeds. Every path ends in setLocalHelpPage,
 * which loads a locale-specific index page from the extracted folder or from the bundled asset
 * copy. The fields helpFileName, readHelpPage and zipFile carry state between these steps.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for the buttons, the layout-change listener for the
 * page panel, and the success and error listener for the version request.
 */
public class HelpFragment extends BaseFragment implements View.OnClickListener, View.OnLayoutChangeListener, Response.Listener<String>, Response.ErrorListener {

    private View mRootView;
    private ScrollView mContent;
    private Button mBtnClose;
    private RelativeLayout mHeader;

    private ImageView mBtnExpand, mBtnCollapse;
    private RelativeLayout mLayout;

    /**
     * Written by onLayoutChange with the panel width while it is collapsed on a tablet.
     */
    private int halfWidth;
    private boolean isTablet;
    
    /**
     * Used by getLocalHelpPath to build the asset fallback URL, so it must be set before that
     * method runs.
     */
    private String helpFileName = null;
    private String helpDirName = null;
    private String readHelpPage = null;
    /**
     * Shared copy buffer for the download loop, reused across reads.
     */
    private byte[] mBuffer = new byte[4096];
    /**
     * Set by updateLocalHelpPage and read afterwards by UnzipTask, so the download must finish
     * before extraction starts.
     */
    private File zipFile = null;

    public HelpFragment() {
    } // Required empty public constructor


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isTablet = CommonUtils.DeviceIsTablet(mActivity);
        if (isTablet) {
            mRootView = inflater.inflate(R.layout.help_screen_tablet, container, false);
        } else {
            mRootView = inflater.inflate(R.layout.help_screen, container, false);
        }

        // A tap anywhere on the root outside the panel closes the hosting activity.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        mLayout = mRootView.findViewById(R.id.page_container);
        // The panel consumes every touch, so taps inside it do not fall through to the root's
        // click handler and close the activity.
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mHeader = mRootView.findViewById(R.id.header);
        mBtnClose = mRootView.findViewById(R.id.btn_close);
        mBtnExpand = mRootView.findViewById(R.id.btn_Expand);
        mBtnCollapse = mRootView.findViewById(R.id.btn_Collapse);
        // Ends with a separator so a page file name can be appended directly; it points at the
        // "book" folder inside the extraction target ".../help/android_help".
        helpDirName = mActivity.getExternalFilesDir(null) + File.separator + "help" + File.separator + "android_help" + File.separator + "book" + File.separator;

        checkHelpVersion();

        mBtnClose.setOnClickListener(this);
        mBtnExpand.setOnClickListener(this);
        mBtnCollapse.setOnClickListener(this);
        mLayout.addOnLayoutChangeListener(this);

        return mRootView;
    }

    private void checkHelpVersion() {
        // The reply arrives later on the main thread in onResponse or onErrorResponse.
        StringRequest request = AuthenticatePresenter.getInstance().createRequest("https://help-server.example/api/get_help_version.php", this, this);
        DownloadPresenter.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On a network failure the fragment still shows whichever copy of the help is available.
        setLocalHelpPage();
    }

    @Override
    public void onResponse(String result) {
        try {
            // Expects an array of objects with "os" and "version"; for example,
            // [{"os":"android","version":"3"}] with cached "2" starts a download, while cached "3"
            // falls through to setLocalHelpPage.
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if ("android".equals(jsonObject.getString("os"))) {
                    final String helpVersion = jsonObject.getString("version");
                    SharedPreferences pref = mActivity.getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE);
                    String cacheVersion = pref.getString("HELP_VERSION", null);
                    helpFileName = null;
                    readHelpPage = helpDirName;
                    
                    if (!helpVersion.equals(cacheVersion)) {
                        // The download and the extraction block on network and disk, so they run
                        // on the thread pool; onPostExecute returns to the main thread, where the
                        // WebView can be touched.
                        new AsyncTask<String, Void, Void>() {
                            @Override
                            protected Void doInBackground(String... params) {
                                // params[0] is the server version and params[1] the cached one,
                                // which may be null; equals(null) is false, so a first run still
                                // downloads.
                                if (!params[0].equals(params[1])) {
                                    if (updateLocalHelpPage()) {
                                        // The archive is expected to hold a "book" folder, which
                                        // ends up at helpDirName.
                                        if (new UnzipTask(mActivity.getExternalFilesDir(null) + File.separator + "help" + File.separator + "android_help").execute()) {
                                            // The version is stored only after both steps succeed,
                                            // so a failed attempt is retried the next time the
                                            // help opens.
                                            saveHelpVersion(helpVersion);
                                        }
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                setLocalHelpPage();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, helpVersion, cacheVersion);
                        // Skips the synchronous load below; the page is loaded once the background
                        // work finishes.
                        return;
                    }
                }
            }

            setLocalHelpPage();
        } catch (Exception e) {
            e.printStackTrace();
            setLocalHelpPage();
        }
    }

    private boolean updateLocalHelpPage() {
        try {
            URL url = new URL("https://help-server.example/api/help/android_help.zip");
            URLConnection connection = url.openConnection();

            // createTempFile always makes a new empty file, so exists() is true with length 0: the
            // header becomes "bytes=0-", startSize stays 0 and the output stream overwrites rather
            // than appends.
            zipFile = File.createTempFile("download", ".zip", mActivity.getExternalCacheDir());
            if (!zipFile.getParentFile().exists()) {
                zipFile.getParentFile().mkdirs();
            }
            long startSize = 0;
            if(zipFile.exists()){
                connection.setRequestProperty("Range", String.format("bytes=%d-", zipFile.length()));
                startSize = zipFile.length();
            }
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", CommonUtils.getUserAgent());
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            // A missing Content-Length makes parseLong(null) throw NumberFormatException, which
            // the catch turns into a false result.
            long fileSize = Long.parseLong(connection.getHeaderField("Content-Length"));
            // 52428800 bytes is 50 MiB; the download is refused if the archive exceeds free space
            // or less than 50 MiB is free.
            if (fileSize > CommonUtils.getFreeSpace() || CommonUtils.getFreeSpace() < 52428800L) {
                throw new Exception();
            }

            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            try {
                // The nested finally blocks close the output before the input, even when a write
                // throws.
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(zipFile.getPath(), startSize > 0), 4096);
                try {
                    int readBytes = 0;
                    // read returns -1 at end of stream; each pass copies up to 4096 bytes through
                    // mBuffer.
                    while ((readBytes = inputStream.read(mBuffer, 0, 4096)) >= 0) {
                        outputStream.write(mBuffer, 0, readBytes);
                    }
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }

            return true;
        } catch (Exception e) {
            // On any failure the local or asset URL is computed and false is returned, so no
            // extraction and no version save follow.
            readHelpPage = getLocalHelpPath(readHelpPage);
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setLocalHelpPage() {
        // A locale such as "ja_JP" yields "_ja" and "index_ja.html"; a bare "en" yields "_en".
        String currentLocale = mActivity.getResources().getConfiguration().locale.toString();
        String strLang = "_" + currentLocale.split("_")[0];

        helpFileName = String.format("index%s.html", strLang);
        readHelpPage = helpDirName + helpFileName;

        WebView webView = mRootView.findViewById(R.id.wv_help);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // If the chosen page fails to load, the English page is loaded instead, from the extracted
        // folder when present, otherwise from assets.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                helpFileName = String.format("index%s.html", "_en");
                readHelpPage = helpDirName + helpFileName;
                view.loadUrl(getLocalHelpPath(readHelpPage));
            }
        });

        webView.loadUrl(getLocalHelpPath(readHelpPage));
    }

    /**
     * Returns a file URL when the path exists; otherwise it builds the asset URL from
     * helpFileName, not from localPath.
     */
    private String getLocalHelpPath(String localPath) {
        File file = new File(localPath);
        if (!file.exists()) {
            return "file:///android_asset/help" + File.separator + "book" + File.separator + helpFileName;
        }
        return "file://" + localPath;
    }

    private void saveHelpVersion(String helpVersion) {
        SharedPreferences pref = mActivity.getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("HELP_VERSION", helpVersion);
        // commit writes synchronously, which is acceptable here because the caller runs on a
        // background thread.
        edit.commit();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only for a fixed-width panel on a tablet in the collapsed state (expand button visible)
        // is the current width remembered.
        int newWidth = mLayout.getWidth();
        ViewGroup.LayoutParams params = mLayout.getLayoutParams();
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            if (isTablet && mBtnExpand.getVisibility() == View.VISIBLE) {
                halfWidth = newWidth;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        ViewGroup.LayoutParams params = null;
        // The root is cast to LinearLayout, so both layouts must use one as their root; the weight
        // sum changes with orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_PORTRAIT);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_LANSCAPE);
        }

        // While expanded, the panel's layout params are given the full display width in pixels.
        if (mBtnCollapse.getVisibility() == View.VISIBLE) {
            params = mLayout.getLayoutParams();
            params.width = metrics.widthPixels;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            getActivity().finish();
        } else if (v.getId() == R.id.btn_Expand) {
            ExpandScreen();
        } else if (v.getId() == R.id.btn_Collapse) {
            CollapseScreen();
        }
    }

    private void ExpandScreen() {
        mRootView.getWidth();
        animateScreen(true);
        mBtnExpand.setVisibility(View.GONE);
        mBtnCollapse.setVisibility(View.VISIBLE);
    }


    private void CollapseScreen() {
        animateScreen(false);
        mBtnCollapse.setVisibility(View.GONE);
        mBtnExpand.setVisibility(View.VISIBLE);
    }

    /**
     * With a root 1200 px wide and a panel 600 px wide, expanding animates 600→1200 and collapsing
     * animates 1200→0, each over 50 ms.
     */
    private void animateScreen(boolean isExpanded) {
        final int width;
        final int minWidth;
        if (isExpanded) {
            width = mLayout.getMeasuredWidth();
            minWidth = mRootView.getWidth();
        } else {
            width = mRootView.getWidth();
            minWidth = 0;
        }

        ValueAnimator anim = ValueAnimator.ofInt(width, minWidth);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Every frame writes the value into the panel's params and reapplies them, so a
                // new layout pass is requested.
                final int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
                layoutParams.width = val;
                mLayout.setLayoutParams(layoutParams);
            }
        });

        // A null interpolator makes ValueAnimator step linearly.
        anim.setInterpolator(null);
        anim.setDuration(50);
        anim.start();
    }
    
    /**
     * Extracts zipFile into mFilePath on the calling thread and returns true only when zip4j
     * reports success.
     */
    private class UnzipTask{

        private String mFilePath;

        public UnzipTask(String filePath) {
            mFilePath = filePath;
        }

        public Boolean execute() {
            File fileBook = null;
            String strLang = "_en";
            
            try {
                fileBook = new File(mFilePath);
                // File.delete removes only files or empty folders, so an existing non-empty folder
                // is kept and its files are overwritten by extraction.
                fileBook.delete();
                fileBook.mkdirs();

                // The required space is estimated as the archive size multiplied by
                // Constant.SIZE_UNZIP.
                double unzipSpace = ((double) zipFile.length()) * Constant.SIZE_UNZIP;  
                if (unzipSpace > CommonUtils.getFreeSpace()) {
                    throw new Exception();
                }

                ZipFile localZipFile = new ZipFile(zipFile);
                // With runInThread set, extractAll returns at once, and progress is watched
                // through the monitor.
                localZipFile.setRunInThread(true);
                localZipFile.extractAll(fileBook.getPath());
                ProgressMonitor monitor = localZipFile.getProgressMonitor();

                int count = 0;
                // The first loop has no limit and waits while the monitor is busy and below 100
                // percent; the second allows at most 60 more one-second waits.
                while (monitor.getState() == ProgressMonitor.STATE_BUSY && monitor.getPercentDone() < 100) {
                    Thread.sleep(1000);
                }

                // timeout 60s
                count = 0;
                while (monitor.getState() == ProgressMonitor.STATE_BUSY && (++count) <= 60) {
                    Thread.sleep(1000);
                }
                
                String currentLocale = mActivity.getResources().getConfiguration().locale.toString();
                String strTmp = "_" + currentLocale.split("_")[0];
                // Only English, Japanese and Chinese are checked; for example, "fr_FR" gives
                // "_fr", which is not listed, so index_en.html is checked.
                if (strTmp.equals("_en") || strTmp.equals("_ja") || strTmp.equals("_zh")) {
                    strLang = strTmp;
                }

                //Checking file before report success
                String fileName = fileBook.getPath() + File.separator + "book" + File.separator + String.format("index%s.html", strLang);
                String contentFile = CommonUtils.readFile(fileName);
                count = 0;
                // Polls up to 60 times, one second apart, for a non-empty page; after that it
                // stops, and success rests only on the monitor result.
                while (contentFile == null || contentFile.equals("")) {
                    if ((++count) > 60){
                        break;
                    }
                    Thread.sleep(1000);
                    contentFile = CommonUtils.readFile(fileName);
                }
                
                if (monitor.getResult() != ProgressMonitor.RESULT_SUCCESS) {
                    throw new Exception();
                } else {
                    // On success the temp archive is removed; if removal fails it is marked for
                    // deletion when the JVM exits.
                    if (zipFile.exists()) {
                        if (!zipFile.delete()) {
                            zipFile.deleteOnExit();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
