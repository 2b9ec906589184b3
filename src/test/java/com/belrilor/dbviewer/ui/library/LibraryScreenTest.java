/*
 * Walks the library portal inside the WebView: opening the search page, following a list link,
 * going back and forward, and bookmarking then unbookmarking the page. It also hands two meclib
 * links to the app. Taps are simulated by calling the WebViewClient's shouldOverrideUrlLoading,
 * and loads are completed by calling onPageFinished by hand, because Robolectric's WebView never
 * loads pages. A listener on the download presenter's request queue records every finished request
 * URL, so the test can check that the library API calls went over https.
 */
package com.belrilor.dbviewer.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.BookDbAccess;
import com.belrilor.dbviewer.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job "library portal": navigation through get_library.php, prev/next, bookmarks, meclib links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryScreenTest {



    /**
     * Both portal URLs are https; the request check below relies on no http URL for the library
     * host ever being requested.
     */
    private static final String SEARCH = "https://library-search.example/search/";
    private static final String LIST = "https://library-search.example/list/?url=books.example";

    @Test
    public void portalNavigatesBookmarksAndDownloadsFromMeclibLink() {
        AppDriver driver = AppDriver.launch();
        // a device has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(driver.app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        DBViewer viewer = (DBViewer) driver.activity();
        driver.waitFor("bookshelf", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
        // A thread-safe list, so the listener's adds and the test's later reads do not conflict.
        List<String> requested = new CopyOnWriteArrayList<>();
        DownloadPresenter.getInstance().getRequestQueue().addRequestFinishedListener(request -> requested.add(request.getUrl()));
        driver.click(driver.find(R.id.menu_item_library));
        WebView web = driver.find(R.id.wv_content);
        loaded(driver, web, SEARCH);

        // a tap on a link in the page: the WebView asks its client, the app posts get_library.php first
        tap(driver, web, LIST);
        loaded(driver, web, LIST);
        // prev and next follow the app's own history: prev returns to SEARCH and next goes forward
        // to LIST again.
        driver.click(driver.find(R.id.button_library_prev));
        loaded(driver, web, SEARCH);
        driver.click(driver.find(R.id.button_library_next));
        loaded(driver, web, LIST);

        ViewGroup menu = driver.find(R.id.container_menu);
        driver.click(driver.find(R.id.button_library_bookmark));
        // The drawer menu holds 5 children; a bookmark adds a sixth button at index 5, titled with
        // the library name, and a second tap removes it again.
        driver.waitFor("bookmark in the drawer", 10000, () -> menu.getChildCount() == 6);
        assertEquals("Sample Library", ((Button) menu.getChildAt(5)).getText().toString());
        driver.click(driver.find(R.id.button_library_bookmark));
        driver.waitFor("bookmark removed", 10000, () -> menu.getChildCount() == 5);
        // the library API (library info, bookmarks) is posted over https only
        assertTrue(requested.contains("https://library-search.example/api/save_bookmark.php"));
        // The whole list of request URLs is searched as one string, so any http request to the
        // library host fails the test.
        assertFalse(requested.toString().contains("http://library-search.example/"));

        // A link with download=1 queues the book under the last path segment of its decoded host,
        // and a toast confirms that it was queued.
        tap(driver, web, "meclib://?host=http%3A%2F%2Fdemo.example%2Fsample_tabidebito&catalog=book&download=1");
        driver.waitFor("queued book", 20000, () -> new BookDbAccess().getBookUniqueKey("sample_tabidebito") != null);
        assertTrue(ShadowToast.showedToast(driver.app.getString(R.string.library_screen_added_queue)));

        // Without download=1 the link opens the online viewer straight away; page=2 still arrives
        // as page 1, and the book URL is the host plus "/book/".
        tap(driver, web, "meclib://?host=http%3A%2F%2Fbooks.example%2Flib%2FSAMPLE001&catalog=book&page=2");
        Intent online = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ViewDBActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("http://books.example/lib/SAMPLE001/book/", online.getStringExtra("book"));
        assertEquals(1, online.getIntExtra("page", -1));
    }

    /** What the WebView does on a tapped link: asks its client whether the app takes the URL. */
    static void tap(AppDriver driver, WebView web, String url) {
        // The assert fails if the app lets the WebView load the URL on its own.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        driver.idle();
    }

    /** Waits until the app loads the URL into the WebView, then reports the page finished. */
    static void loaded(AppDriver driver, WebView web, String url) {
        // getLastLoadedUrl changes only when the app calls loadUrl, so this wait proves the app
        // chose to load this URL.
        driver.waitFor("page " + url, 10000, () -> url.equals(shadowOf(web).getLastLoadedUrl()));
        // onPageFinished is called by hand; the app must make the WebView visible at that point,
        // as the last assert checks.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        driver.idle();
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
