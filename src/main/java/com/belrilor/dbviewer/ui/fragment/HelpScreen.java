/*
 * Shows the app's help page in a WebView and keeps a downloaded copy of it up to date.
 * onCreateView asks a server for the current help version. When the "android" entry's version
 * differs from the one stored in preferences, a background task downloads a zip and extracts it
 * with UnzipTask, and saves the new version only after extraction succeeds. Every path ends in
 * setLocalHelpPage, which loads a language-specific index page from the extracted copy if that
 * file exists and from bundled assets otherwise. zipFile is shared by the download and UnzipTask,
 * and mUpdating keeps a second update from starting while one is running.
 */
package com.belrilor.dbviewer.ui.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.presenter.DownloadPresenter;
import com.belrilor.dbviewer.ui.exception.NotEnoughFreeSpaceException;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpScreen extends BaseFragment implements Response.Listener<String>, Response.ErrorListener {

    /**
     * Kept across onCreateView calls, so the layout is inflated only once and a recreated view
     * reuses the same WebView.
     */
    private View mRootView;
    /**
     * File name of the index page in use, such as "index_en.html"; getLocalHelpPath also uses it
     * for the asset fallback.
     */
    private String helpFileName = null;
    /**
     * Ends with a separator, so a file name can be appended directly.
     */
    private String helpDirName = null;
    private String readHelpPage = null;
    /**
     * Download copy buffer; its size matches the 4096-byte read length in updateLocalHelpPage.
     */
    private byte[] mBuffer = new byte[4096];
    /**
     * Set by updateLocalHelpPage and read by UnzipTask, which assumes the download has already
     * filled it.
     */
    private File zipFile = null;
    /**
     * Set on the main thread before the update task starts and cleared in its onPostExecute.
     */
    private boolean mUpdating = false;

    @Override
    public boolean onBackPressed() {
        // Consumes the back press and asks whether to exit, rather than popping this screen.
        CommonUtils.showExitDialog(mActivity, getFragmentManager());
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_help_screen, container, false);
        }

        mActivity.setHeader(R.layout.header_main_screen);
        mActivity.setTitle(R.string.help_screen_title);
        // For example "<externalFiles>/help/android_help/top/", the directory that UnzipTask's
        // extraction into ".../help/android_help" is expected to fill.
        helpDirName = mActivity.getExternalFilesDir(null) + File.separator + "help" + File.separator + "android_help" + File.separator + "top" + File.separator;

        // The result arrives asynchronously through onResponse or onErrorResponse.
        checkHelpVersion();
        return mRootView;
    }

    private void checkHelpVersion() {
        StringRequest request = AuthenticatePresenter.getInstance().createRequest("https://app.example/api/get_help_version.php", this, this);
        DownloadPresenter.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // With no version information, whatever help is already on the device, or in the assets,
        // is shown.
        setLocalHelpPage();
    }

    @Override
    public void onResponse(String response) {

        try {
            // The response must be a JSON array of objects with "os" and "version" keys; a missing
            // key or bad JSON is handled by the catch below.
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                final String os = object.getString("os");

                if ("android".equals(os)) {
                    final String helpVersion = object.getString("version");
                    SharedPreferences pref = mActivity.getSharedPreferences("MyPrefsFile", 0);
                    final String currentVersion = pref.getString("HELP_VERSION", null);

                    helpFileName = null;
                    readHelpPage = helpDirName;

                    // A stored value of null, meaning no previous update, never equals a server
                    // version, so the first run always updates unless an update is already
                    // running.
                    if (!helpVersion.equals(currentVersion) && !mUpdating) {
                        mUpdating = true;
                        new AsyncTask<String, Void, Void>() {

                            @Override
                            protected Void doInBackground(String... params) {

                                // The order matches the arguments passed to executeOnExecutor: the
                                // server version first, then the stored one.
                                String serverVersion = params[0];
                                String currentVersion = params[1];

                                if (!serverVersion.equals(currentVersion)) {
                                    if (updateLocalHelpPage()) {
                                        UnzipTask unzipTask = new UnzipTask(mActivity.getExternalFilesDir(null) + File.separator + "help" + File.separator + "android_help");
                                        // The version is saved only when extraction reports
                                        // success, so a failed download or unzip is retried on the
                                        // next visit.
                                        if (unzipTask.execute())
                                            saveHelpVersion(helpVersion);
                                    }
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // onPostExecute runs on the main thread, so the WebView can be
                                // touched here after the background work finishes.
                                mUpdating = false;
                                setLocalHelpPage();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, helpVersion, currentVersion);

                        // Returns so that the help page is not loaded twice; onPostExecute loads
                        // it when the update ends.
                        return;
                    }
                }
            }

            // Reached when there is no android entry, the stored version already matches, or an
            // update is already running.
            setLocalHelpPage();

        } catch (Exception e) {
            e.printStackTrace();
            setLocalHelpPage();
        }
    }

    private boolean updateLocalHelpPage() {
        try {
            URL url = new URL("https://app.example/api/help/android_help.zip");
            URLConnection connection = url.openConnection();

            // The file gets a unique name in the external cache directory.
            zipFile = File.createTempFile("download", ".zip", mActivity.getExternalCacheDir());

            if(!zipFile.getParentFile().exists())
                zipFile.getParentFile().mkdirs();

            long downloadedSize = 0;

            if (zipFile.exists()) {
                // Asks the server to resume from the current file length, and records that length
                // so the output stream appends when it is above zero.
                connection.setRequestProperty("Range", String.format("bytes=%d-", zipFile.length()));
                downloadedSize = zipFile.length();
            }

            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", CommonUtils.getUserAgent());
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            // A missing Content-Length makes parseLong throw, which the catch turns into a failed
            // update.
            long fileSize = Long.parseLong(connection.getHeaderField("Content-Length"));

            // require room for the download and at least 50 MB free
            if (fileSize > CommonUtils.getFreeSpace())
                throw new NotEnoughFreeSpaceException(null);
            else if(CommonUtils.getFreeSpace() < 52428800L)
                throw new NotEnoughFreeSpaceException(null);

            BufferedInputStream bin = new BufferedInputStream(connection.getInputStream());
            try {
                // The stream opens in append mode only when earlier bytes were counted, matching
                // the Range request.
                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(zipFile.getPath(), downloadedSize > 0), 4096);
                try {
                    int length;
                    // read returns -1 at end of stream, so the loop copies every chunk, including
                    // any of zero length, until then.
                    while ((length = bin.read(mBuffer, 0, 4096)) >= 0) {
                        bout.write(mBuffer, 0, length);
                    }

                    bout.flush();
                } finally {
                    bout.close();
                }
            } finally {
                bin.close();
            }

            return true;

        } catch (Exception e) {
            // Any failure removes the partial file, so UnzipTask never runs on it, and makes the
            // method return false.
            if (zipFile != null)
                zipFile.delete();
            readHelpPage = getLocalHelpPath(readHelpPage);
            return false;
        }
    }

    private void setLocalHelpPage() {
        // A locale such as "ja_JP" gives "ja" and the file "index_ja.html".
        String lang =  mActivity.getResources().getConfiguration().locale.toString().split("_")[0];
        helpFileName = String.format("index%s.html", "_" + lang);
        readHelpPage = helpDirName + helpFileName;
        WebView mWebView = (WebView) mRootView.findViewById(R.id.wv_help);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // If the page for the device language fails to load, the English page is tried in the same
        // WebView.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // fall back to the English help page
                helpFileName = String.format("index%s.html", "_en");
                readHelpPage = helpDirName + helpFileName;
                view.loadUrl(getLocalHelpPath(readHelpPage));
            }
        });
        mWebView.loadUrl(getLocalHelpPath(readHelpPage));
    }

    private String getLocalHelpPath(String readHelpPage) {
        // If the extracted file is missing, the bundled asset with the same file name is used
        // instead.
        if (!new File(readHelpPage).exists())
            return "file:///android_asset/help" + File.separator + "top" + File.separator + helpFileName;
        else
            return "file://" + readHelpPage;
    }

    private void saveHelpVersion(String version) {
        //----- set version to Preferences-----
        SharedPreferences pref = mActivity.getSharedPreferences("MyPrefsFile", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("HELP_VERSION", version);
        // commit writes synchronously, which is acceptable because this runs on the background
        // thread.
        editor.commit();
    }

    /**
     * A plain class, not an AsyncTask: execute blocks its caller, which here is doInBackground.
     */
    private class UnzipTask {

        private String mFilePath;

        public UnzipTask(String filePath) {
            this.mFilePath = filePath;
        }

        public Boolean execute() {
            try {
                File rootFile = new File(mFilePath);
                // The directory is removed and then recreated so that the extraction has a root to
                // write into.
                rootFile.delete();
                //create back the root
                rootFile.mkdirs();

                double zipFileSize = (double) zipFile.length();
                // The space needed is the zip size multiplied by Constant.SIZE_UNZIP, compared
                // against the current free space.
                double freeSize = (zipFileSize * Constant.SIZE_UNZIP);
                double current = CommonUtils.getFreeSpace();

                if (freeSize > current)
                    throw new NotEnoughFreeSpaceException(null);

                ZipFile zFile = new ZipFile(zipFile);
                // The trailing separator keeps a sibling such as ".../android_help2" from passing
                // the prefix test.
                String rootPath = rootFile.getCanonicalPath() + File.separator;
                for (Object header : zFile.getFileHeaders()) {
                    String entryName = ((FileHeader) header).getFileName();
                    // An entry whose canonical path falls outside the root, such as "../x", fails
                    // the update before anything is extracted.
                    if (!new File(rootFile, entryName).getCanonicalPath().startsWith(rootPath))
                        throw new Exception();
                }
                // In thread mode extractAll returns at once, so the progress monitor is polled
                // below.
                zFile.setRunInThread(true);
                zFile.extractAll(rootFile.getPath());

                // wait while the extraction is busy
                ProgressMonitor progressMonitor = zFile.getProgressMonitor();
                // Polls once a second until the monitor is no longer busy or reports 100 percent.
                while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY && progressMonitor.getPercentDone() < 100) {
                    Thread.sleep(1000L);
                }

                int waitCount = 0;
                // After 100 percent, waits at most 60 more seconds for the state to leave busy.
                while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY && ++waitCount <= 60) {
                    Thread.sleep(1000L);
                }

                String lang = "_" + mActivity.getResources().getConfiguration().locale.toString().split("_")[0];
                //check language
                if (!lang.equals("_en") && !lang.equals("_ja") && !lang.equals("_zh")) {
                    lang = "_en";
                }

                String helpFile = rootFile.getPath() + File.separator + "top" + File.separator + String.format("index%s.html", lang);

                waitCount = 0;
                String firstLine = CommonUtils.readFile(helpFile);
                // Waits up to 60 seconds, one read per second, for the index page to appear with
                // content.
                while ((firstLine == null || firstLine.equals("")) && ++waitCount <= 60) {
                    Thread.sleep(1000L);
                    firstLine = CommonUtils.readFile(helpFile);
                }

                //if success: result = progressMonitor.getResult() = 0
                if (progressMonitor.getResult() != 0)
                    throw new Exception();

                if (zipFile.exists()) {
                    // If the zip cannot be deleted now, it is marked for deletion when the process
                    // exits.
                    if (!zipFile.delete()) {
                        zipFile.deleteOnExit();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // The zip is removed on any failure, and the false result keeps the version from
                // being saved.
                zipFile.delete();
                return false;
            }

            return true;
        }
    }
}
