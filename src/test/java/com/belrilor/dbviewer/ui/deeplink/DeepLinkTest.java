package com.belrilor.dbviewer.ui.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.LibraryScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ReplacementServer;

/** Job "deep links": meclib:// links open the library, log in, log out and export the data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkTest {



    @Test
    public void linksOpenLibraryLogInLogOutAndExport() throws Exception {
        // The driver is created bare here because launch below starts the activity itself with the
        // link intent.
        AppDriver driver = new AppDriver();
        // The host is URL-encoded so its colon and slashes stay inside one query value; the
        // library then loads that host with a trailing slash added, as the wait below checks.
        ActivityController<? extends android.app.Activity> app = launch(driver,
                "meclib://?host=" + Uri.encode("http://library-search.example/search"));
        DBViewer viewer = (DBViewer) app.get();
        // Waits up to 20 s for the container to hold LibraryScreen, which shows that the link was
        // routed to the library.
        driver.waitFor("library", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof LibraryScreen);
        WebView web = viewer.findViewById(R.id.wv_content);
        // The loaded URL ends in a slash that the encoded host lacked.
        driver.waitFor("library page", 10000,
                () -> "http://library-search.example/search/".equals(shadowOf(web).getLastLoadedUrl()));

        // the browser shows the library's login link after a login on its page
        String login = loginLink("http://library-search.example/search/?user_id=reader&user_pass=reader-pass");
        // Mode 0 is private mode; this one store is checked after login, logout and export alike.
        SharedPreferences prefs = viewer.getSharedPreferences("MyPrefsFile", 0);
        view(driver, app, login);
        // Polls until COOKIE_PASSWORD_WHICH reads "1"; the username and a non-empty hashed
        // password are then asserted, so login must store a hash.
        driver.waitFor("hashed password", 10000, () -> "1".equals(prefs.getString("COOKIE_PASSWORD_WHICH", null)));
        assertEquals("reader", prefs.getString("COOKIE_USERNAME", null));
        assertTrue(prefs.getString("COOKIE_PASSWORD_HASHED", "").length() > 0);

        // Logout must remove both COOKIE and COOKIE_PASSWORD_HASHED, not just the session cookie.
        view(driver, app, "meclib://?host=" + Uri.encode("http://books.example") + "&action=logout");
        driver.waitFor("logged out", 10000, () -> prefs.getString("COOKIE", null) == null);
        assertNull(prefs.getString("COOKIE_PASSWORD_HASHED", null));

        // With migration=1 the test never looks at the host value; the link must start an
        // ACTION_SEND_MULTIPLE export.
        view(driver, app, "meclib://?host=x&migration=1");
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] send = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so polling drops any earlier
        // non-send intent and stops at the first ACTION_SEND_MULTIPLE.
        driver.waitFor("export", 10000, () -> (send[0] = shadowOf(viewer).getNextStartedActivity()) != null
                && Intent.ACTION_SEND_MULTIPLE.equals(send[0].getAction()));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send[0].getAction());
        // The export names one explicit package and carries exactly two stream URIs, each under
        // the app's FileProvider authority.
        assertEquals("jp.co.kotonet.meclib", send[0].getPackage());
        ArrayList<Uri> files = send[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri file : files) {
            assertEquals("com.belrilor.meclib.fileprovider", file.getAuthority());
        }
        // The exported files are also checked on disk: a non-empty AppInfo.db in the cache dir and
        // downloadData.zip in the external cache dir.
        assertTrue(new File(viewer.getCacheDir(), "AppInfo.db").length() > 0);
        assertTrue(new File(viewer.getExternalCacheDir(), "downloadData.zip").exists());
    }

    /** The launch a tapped meclib:// link makes when the app is not running (as AppDriver.launch). */
    static ActivityController<? extends android.app.Activity> launch(AppDriver driver, String link) {
        // ReplacementServer must be running before the activity starts, so the first page load and
        // the later login fetch can reach it.
        ReplacementServer.start();
        // Fixed StatFs figures are registered for internal and external storage, so the app's
        // free-space checks read these values.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2097152, 2097152, 2097152);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2097152, 2097152, 2097152);
        // setClassName targets DBViewer explicitly, so the VIEW intent does not depend on
        // intent-filter resolution.
        return driver.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClassName(driver.app, DBViewer.class.getName()));
    }

    /** A link tapped while the app runs: the singleTask activity gets it in onNewIntent. */
    static void view(AppDriver driver, ActivityController<? extends android.app.Activity> app, String link) {
        // newIntent delivers the intent to the existing activity; idle then runs the queued
        // main-looper work, so the link is handled before the caller starts polling.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        driver.idle();
    }

    /**
     * The pattern needs a meclib link that mentions the books host and action=login; &amp;
     * entities are turned back into & so Uri.parse sees separate query parameters.
     */
    static String loginLink(String page) throws Exception {
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(meclib://[^\"]*books\\.example[^\"]*action=login[^\"]*)\"").matcher(html);
        assertTrue(link.find());
        return link.group(1).replace("&amp;", "&");
    }
}
