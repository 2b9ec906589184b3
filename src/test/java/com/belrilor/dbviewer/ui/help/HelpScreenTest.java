/*
 * Opens the help screen from the bookshelf and checks both outcomes of fetching help content. With
 * ReplacementServer reachable, the help zip is unpacked under external files, its English top page
 * is loaded, and HELP_VERSION is stored as 1.0. With the server stopped just before the tap, the
 * bundled asset page is loaded and HELP_VERSION stays unset. openHelp runs a hook after the
 * bookshelf appears and before the help menu is tapped.
 */
package com.belrilor.dbviewer.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.HelpScreen;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.ReplacementServer;

/** Job "help": the help zip from the server, unzipped and shown; the asset page without the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpScreenTest {



    @Test
    public void helpDownloadsUnzipsAndShowsTheTopPage() {
        AppDriver driver = openHelp();
        File page = new File(driver.app.getExternalFilesDir(null), "help/android_help/top/index_en.html");
        WebView web = driver.find(R.id.wv_help);
        // The expected URL is built from the unzipped file's path; the 20 s wait covers both the
        // download and the unzip before the load.
        driver.waitFor("help page", 20000, () -> ("file://" + page.getPath()).equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(page.length() > 0);
        assertEquals("1.0", driver.app.getSharedPreferences("MyPrefsFile", 0).getString("HELP_VERSION", null));
    }

    @Test
    public void withoutTheServerTheAssetPageIsShown() {
        // stop() is called on the server that start() returns, so the server is down when help is
        // requested.
        AppDriver driver = openHelp(() -> ReplacementServer.start().stop());
        WebView web = driver.find(R.id.wv_help);
        driver.waitFor("asset page", 20000,
                () -> "file:///android_asset/help/top/index_en.html".equals(shadowOf(web).getLastLoadedUrl()));
        assertNull(driver.app.getSharedPreferences("MyPrefsFile", 0).getString("HELP_VERSION", null));
    }

    private static AppDriver openHelp() {
        return openHelp(() -> { });
    }

    private static AppDriver openHelp(Runnable beforeHelp) {
        AppDriver driver = AppDriver.launch();
        DBViewer viewer = (DBViewer) driver.activity();
        // Waiting for the bookshelf first lets startup finish before the hook runs, so stopping
        // the server affects only the help request.
        driver.waitFor("bookshelf", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
        beforeHelp.run();
        driver.click(driver.find(R.id.menu_item_help));
        driver.waitFor("help", 5000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof HelpScreen);
        return driver;
    }
}
