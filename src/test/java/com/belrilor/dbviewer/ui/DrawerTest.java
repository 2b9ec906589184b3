/*
 * Checks the navigation drawer and the splash's update prompt by driving DBViewer through
 * AppDriver. The menu test writes a bookmarked library into the database before launch. It then
 * opens the drawer once per menu entry and waits for the matching fragment, read through current,
 * to be resumed in the container. The update test makes the stub server report a newer version and
 * checks that accepting the dialog starts the store page.
 */
package com.belrilor.dbviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.CompanyDbAccess;
import com.belrilor.dbviewer.model.database.DatabaseHelper;
import com.belrilor.dbviewer.model.entity.CompanyEntity;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.DownloadItemScreen;
import com.belrilor.dbviewer.ui.fragment.FavoriteScreen;
import com.belrilor.dbviewer.ui.fragment.HelpScreen;
import com.belrilor.dbviewer.ui.fragment.LibraryScreen;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

/** Job "drawer": the menu opens each screen and the bookmarked libraries; the update branch of the splash. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Returns the fragment in the main container, or null if none is attached.
     */
    private static Fragment current(DBViewer viewer) {
        return viewer.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    @Test
    public void menuOpensEveryScreenAndBookmarkedLibraries() {
        // a library bookmarked in an earlier session
        new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Written before launch so the app finds the bookmark at start; DatabaseHelper is
        // constructed first against the test application.
        new CompanyDbAccess().insertRecord(new CompanyEntity(7, "Sample Library", "http://books.example/lib/"));
        AppDriver driver = AppDriver.launch();
        DBViewer viewer = (DBViewer) driver.activity();
        driver.drawFrames(true);
        driver.waitFor("bookshelf", 20000, () -> current(viewer) instanceof MyBookshelfScreen);
        DrawerLayout drawer = driver.find(R.id.container_content);
        android.widget.LinearLayout menu = driver.find(R.id.container_menu);
        // Six menu rows, with the bookmark last at index 5.
        assertEquals(6, menu.getChildCount());
        assertEquals("Sample Library", ((TextView) menu.getChildAt(5)).getText().toString());

        // Each pair is a menu item id and the fragment class it must show; the list ends on the
        // bookshelf, so the bookmark step and the back press start from there.
        Object[][] entries = {
                {R.id.menu_item_library, LibraryScreen.class},
                {R.id.menu_item_favorite, FavoriteScreen.class},
                {R.id.menu_item_download_content, DownloadItemScreen.class},
                {R.id.menu_item_help, HelpScreen.class},
                {R.id.menu_item_my_bookshelf, MyBookshelfScreen.class},
        };
        for (Object[] entry : entries) {
            driver.click(driver.find(R.id.button_menu));
            // The drawer must be open before its item is clicked.
            driver.waitFor("drawer open", 5000, () -> drawer.isDrawerOpen(GravityCompat.START));
            driver.click(driver.find((Integer) entry[0]));
            // Requires both the right type and isResumed, so a fragment that is still being
            // committed does not pass.
            driver.waitFor(((Class<?>) entry[1]).getSimpleName(), 10000,
                    () -> ((Class<?>) entry[1]).isInstance(current(viewer)) && current(viewer).isResumed());
            assertTrue(current(viewer).getView() != null);
            // Waits until the drawer is both closed and not visible, so the close has finished
            // before the next pass opens it again.
            driver.waitFor("drawer closed", 5000, () -> !drawer.isDrawerOpen(GravityCompat.START)
                    && !drawer.isDrawerVisible(GravityCompat.START));
        }
        driver.click(menu.getChildAt(5));
        // The bookmark opens LibraryScreen with the id 7 given to the seeded CompanyEntity.
        driver.waitFor("library of the bookmark", 10000, () -> current(viewer) instanceof LibraryScreen
                && current(viewer).getArguments().getInt("LIBRARY_ID_ARGUMENT_NAME") == 7);

        // Back on the bookshelf moves the task to the back instead of going to another screen.
        viewer.onBackPressed();
        assertTrue(shadowOf(viewer).isTaskMovedToBack());
    }

    @Test
    public void newerVersionOnTheServerOffersTheUpdate() {
        // The server reports 2.5.0 as the app version for this test only.
        ReplacementServer.start().setAppVersion("2.5.0");
        try {
            AppDriver driver = AppDriver.launch();
            driver.waitFor("update dialog", 20000, () -> driver.dialog() != null && AppDriver.describe(
                    driver.dialog().getWindow().getDecorView()).contains(
                    driver.app.getString(R.string.msg_splash_screen_has_update)));
            // button1 is the dialog's positive button.
            driver.clickDialog(android.R.id.button1);
            Intent store = shadowOf(driver.app).getNextStartedActivity();
            assertEquals("market://details?id=com.belrilor.meclib", store.getDataString());
        } finally {
            // Restored in finally, so a failing assertion still leaves the server at 2.4.0 for the
            // tests that follow.
            ReplacementServer.start().setAppVersion("2.4.0");
        }
    }
}
