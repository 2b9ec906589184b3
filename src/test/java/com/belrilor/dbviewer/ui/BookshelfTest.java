package com.belrilor.dbviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job "bookshelf": modes, search, edit and delete, the download dialogs and the last-book prompt. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    /** The launcher start with the two default books unzipped on the shelf. */
    static AppDriver launchWithDefaultBooks() {
        AppDriver driver = AppDriver.launch();
        DBViewer viewer = (DBViewer) driver.activity();
        driver.waitFor("bookshelf", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
        DownloadBookTest.waitForBook(driver, "SAMPLE001", 7);
        DownloadBookTest.waitForBook(driver, "sample_kagu350", 7);
        return driver;
    }

    static int shown(AppDriver driver) {
        return ((GridView) driver.find(R.id.lst_book_grid)).getAdapter().getCount();
    }

    @Test
    public void detailModeSearchAndEditDelete() {
        AppDriver driver = launchWithDefaultBooks();
        GridView grid = driver.find(R.id.lst_book_grid);
        driver.click(driver.find(R.id.button_my_bookshelf_mode));
        driver.waitFor("detail cells", 5000, () -> grid.getChildCount() == 2
                && grid.getChildAt(0).findViewById(R.id.tv_book_comment) != null);
        driver.click(driver.find(R.id.button_my_bookshelf_mode));
        driver.waitFor("grid cells", 5000, () -> grid.getChildCount() == 2
                && grid.getChildAt(0).findViewById(R.id.tv_book_comment) == null);

        driver.click(driver.find(R.id.button_search));
        SearchView search = driver.find(R.id.sv_search);
        search.setQuery("furniture", true);
        driver.waitFor("title search", 10000, () -> shown(driver) == 1);
        search.setQuery("text", true); // in both books' text, in neither title
        driver.waitFor("text search", 10000, () -> shown(driver) == 2);
        driver.click(driver.find(R.id.bnt_cancel_search));
        driver.waitFor("all books again", 5000, () -> shown(driver) == 2);

        driver.click(driver.find(R.id.button_edit));
        driver.click(driver.find(R.id.btn_select));
        driver.click(driver.find(R.id.btn_delete));
        DownloadBookTest.tapDialogButton(driver, driver.app.getString(R.string.msg_yes));
        driver.waitFor("an empty shelf", 20000, () -> shown(driver) == 0);
        assertNull(DownloadBookTest.book(driver, "SAMPLE001"));
        assertFalse(new java.io.File(driver.app.getExternalFilesDir(null), "SAMPLE001").exists());
    }

    @Test
    public void lastBookPromptReopensTheViewer() {
        // what the viewer keeps while a book is open (its onPause), left behind when the app was killed
        String folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/SAMPLE001";
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_data", Context.MODE_PRIVATE).edit()
                .putString("book", folder + "/").putInt("page", 2).commit();
        AppDriver driver = AppDriver.launch();
        DownloadBookTest.tapDialogButton(driver, driver.app.getString(R.string.msg_yes));
        Intent started = shadowOf(driver.app).getNextStartedActivity();
        while (started != null && !ViewDBActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(driver.app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertTrue(started.getStringExtra("book").startsWith(folder));
        assertEquals(1, started.getIntExtra("page", -1));
    }
}
