/*
 * Launches the app without a link and checks the default books that the splash puts on the
 * bookshelf. Both appear normally, one is left out when its host refuses access, and none appear
 * when free space is too small. Each test that changes the stub server's access setting resets it
 * in finally.
 */
package com.belrilor.dbviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.ReplacementServer;

/** Job "start": the launcher intent, the splash's checks, the default books on the bookshelf. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsSplashThenBookshelfWithDefaultBooks() throws Exception {
        AppDriver driver = AppDriver.launch();
        assertTrue(driver.activity() instanceof DBViewer);
        DBViewer viewer = (DBViewer) driver.activity();
        driver.waitFor("bookshelf", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
        GridView grid = driver.find(R.id.lst_book_grid);
        // Two default books in the adapter; getChildCount then checks that both got cell views.
        driver.waitFor("default books", 20000, () -> grid.getAdapter().getCount() == 2);
        // Saves an image of the shelf to target/start.png.
        driver.screenshot(new File("target/start.png"));
        assertEquals(2, grid.getChildCount());
    }

    private static void waitForBookshelf(AppDriver driver) {
        driver.waitFor("bookshelf", 20000, () -> ((DBViewer) driver.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
    }

    @Test
    public void defaultBookWhoseSettingFailsIsSkipped() {
        ReplacementServer server = ReplacementServer.start();
        server.setAccess("SAMPLE001", "basic"); // its book.txt answers 401
        try {
            AppDriver driver = AppDriver.launch();
            waitForBookshelf(driver);
            // Waits for the other default book first, so the null check below runs after the
            // default books were handled.
            DownloadBookTest.waitForBook(driver, "sample_kagu350", 7);
            assertNull(DownloadBookTest.book(driver, "SAMPLE001"));
        } finally {
            // Resets the access in finally, even when an assertion fails.
            server.setAccess("SAMPLE001", "public");
        }
    }

    @Test
    public void defaultBooksLargerThanFreeSpaceAreSkipped() {
        AppDriver driver = AppDriver.launch();
        DownloadBookTest.freeSpace(4096); // before the splash's 3 s are up
        waitForBookshelf(driver);
        // With one block free, no default book is shown.
        assertEquals(0, BookshelfTest.shown(driver));
    }
}
