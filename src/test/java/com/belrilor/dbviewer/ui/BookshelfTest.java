/*
 * Robolectric tests that drive the app through AppDriver, clicking real views and waiting on
 * conditions, then check the shelf, the database-backed presenter, files on disk and started
 * intents. launchWithDefaultBooks is the shared starting point: it blocks until the bookshelf
 * fragment is shown and both bundled books are unzipped. The import tests write .meclib zips into
 * a fixed device folder before launch, so the app finds them on start. Because that folder
 * outlives each test's device, each test deletes what it wrote.
 */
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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/** Job "bookshelf": modes, search, edit and delete, the download dialogs and the last-book prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookshelfTest {


    /** The launcher start with the two default books unzipped on the shelf. */
    static AppDriver launchWithDefaultBooks() {
        // Waiting for the fragment and then for both books at status 7 means callers can touch the
        // grid without racing the first unzip.
        AppDriver driver = AppDriver.launch();
        DBViewer viewer = (DBViewer) driver.activity();
        driver.waitFor("bookshelf", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
        DownloadBookTest.waitForBook(driver, "SAMPLE001", 7);
        DownloadBookTest.waitForBook(driver, "sample_kagu350", 7);
        return driver;
    }

    /**
     * Counts adapter items, not grid children, so books scrolled out of view still count, and a
     * search filter shows up here.
     */
    static int shown(AppDriver driver) {
        return ((GridView) driver.find(R.id.lst_book_grid)).getAdapter().getCount();
    }

    @Test
    public void detailModeSearchAndEditDelete() {
        AppDriver driver = launchWithDefaultBooks();
        GridView grid = driver.find(R.id.lst_book_grid);
        driver.click(driver.find(R.id.button_my_bookshelf_mode));
        // The click alone does not mean the cells were rebuilt; whether the first cell has a
        // tv_book_comment view tells detail cells from plain grid cells.
        driver.waitFor("detail cells", 5000, () -> grid.getChildCount() == 2
                && grid.getChildAt(0).findViewById(R.id.tv_book_comment) != null);
        // Both cells' comments are joined so the assertion passes whichever book carries the text,
        // and a failure message shows all of it.
        String notes = "";
        for (int i = 0; i < grid.getChildCount(); i++) {
            notes += ((TextView) grid.getChildAt(i).findViewById(R.id.tv_book_comment)).getText();
        }
        assertTrue(notes, notes.contains("Chairs, tables and shelves"));
        driver.click(driver.find(R.id.button_my_bookshelf_mode));
        driver.waitFor("grid cells", 5000, () -> grid.getChildCount() == 2
                && grid.getChildAt(0).findViewById(R.id.tv_book_comment) == null);

        driver.click(driver.find(R.id.button_search));
        SearchView search = driver.find(R.id.sv_search);
        // Submitting "furniture" matches one title, so the count drops to 1.
        search.setQuery("furniture", true);
        driver.waitFor("title search", 10000, () -> shown(driver) == 1);
        search.setQuery("text", true); // in both books' text, in neither title
        driver.waitFor("text search", 10000, () -> shown(driver) == 2);
        // Cancelling the search must bring the count back to both books.
        driver.click(driver.find(R.id.bnt_cancel_search));
        driver.waitFor("all books again", 5000, () -> shown(driver) == 2);

        driver.click(driver.find(R.id.button_edit));
        driver.click(driver.find(R.id.btn_select));
        // Selecting leaves both books marked, as the wait for an empty shelf shows, and deleting
        // asks for a yes first.
        driver.click(driver.find(R.id.btn_delete));
        DownloadBookTest.tapDialogButton(driver, driver.app.getString(R.string.msg_yes));
        driver.waitFor("an empty shelf", 20000, () -> shown(driver) == 0);
        assertNull(DownloadBookTest.book(driver, "SAMPLE001"));
        // Deleting removes the book's folder under the external files dir as well as its record.
        assertFalse(new java.io.File(driver.app.getExternalFilesDir(null), "SAMPLE001").exists());
    }

    @Test
    public void lastBookPromptReopensTheViewer() {
        // what the viewer keeps while a book is open (its onPause), left behind when the app was killed
        String folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/SAMPLE001";
        // commit writes synchronously, so the values are stored before launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_data", Context.MODE_PRIVATE).edit()
                .putString("book", folder + "/").putInt("page", 2).commit();
        // Launched without waiting for the shelf, because the last-book prompt comes first.
        AppDriver driver = AppDriver.launch();
        DownloadBookTest.tapDialogButton(driver, driver.app.getString(R.string.msg_yes));
        Intent started = shadowOf(driver.app).getNextStartedActivity();
        // Skips other started activities until ViewDBActivity; if none was started the loop ends
        // on null and assertNotNull fails.
        while (started != null && !ViewDBActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(driver.app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertTrue(started.getStringExtra("book").startsWith(folder));
        // The stored page 2 arrives as page 1 in the intent extra.
        assertEquals(1, started.getIntExtra("page", -1));
    }

    /** A .meclib zip holding data/book.txt of SAMPLE002 under another uni_id and title. */
    static void writeMeclib(File zip, String uniId, String title) throws Exception {
        // The path is relative to the test's working directory. The regex drops every line
        // starting with # together with its newline, so "#note\nuni_id..." keeps only "uni_id...".
        // Then the id and title of SAMPLE002 are swapped for the given ones.
        String info = new String(Files.readAllBytes(new File("stubs/server-data/books/SAMPLE002/data/book.txt").toPath()),
                StandardCharsets.UTF_8).replaceAll("(?m)^#.*\\n", "").replace("SAMPLE002", uniId).replace("Members Book (Basic)", title);
        // Creates the target folder, which may not exist on a fresh run.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("data/book.txt"));
            out.write(info.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    /**
     * Searches the presenter's full list rather than the grid, so a search filter does not hide
     * books; returns the first match, or null when none matches.
     */
    static BookEntity titled(AppDriver driver, String title) {
        for (BookEntity book : ((DBViewer) driver.activity()).getBookPresenter().getAllBooks()) {
            if (title.equals(book.getBookTitle())) {
                return book;
            }
        }
        return null;
    }

    static void tapTitled(AppDriver driver, String title) {
        GridView grid = driver.find(R.id.lst_book_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((BookEntity) grid.getAdapter().getItem(i)).getBookTitle())) {
                // Grid children are only the visible cells, so the view is looked up at i minus
                // the first visible position.
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getAdapter().getItemId(i));
                driver.idle();
                return;
            }
        }
        // Fails the test instead of returning, so a missing book stops it here.
        throw new AssertionError(title + " is not on the shelf");
    }

    @Test
    public void localMeclibBesideAFileWithoutExtensionIsImported() throws Exception {
        File folder = new File(Constant.PATH_FOLDER_DEVICE2_FILE_DATA_BOOK_ZIP);
        File zip = new File(folder, "plain.meclib");
        File readme = new File(folder, "README");
        writeMeclib(zip, "plain_book", "Plain Sample");
        Files.write(readme.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        try {
            AppDriver driver = launchWithDefaultBooks();
            // Before unzipping, the imported entry is titled by its zip file name, not by the
            // title inside book.txt.
            driver.waitFor("imported zip", 20000, () -> titled(driver, "plain.meclib") != null);
        } finally {
            // the folder (a static path) outlives this test's device
            zip.delete();
            readme.delete();
        }
    }

    @Test
    public void localMeclibIsImportedAndUnzippedOnTapButNotOutsideTheBookFolder() throws Exception {
        File folder = new File(Constant.PATH_FOLDER_DEVICE2_FILE_DATA_BOOK_ZIP);
        writeMeclib(new File(folder, "local.meclib"), "local_book", "Local Sample");
        // A uni_id of ../escaped would place the unzipped folder beside the external files dir
        // instead of inside it.
        writeMeclib(new File(folder, "escape.meclib"), "../escaped", "Escaping Sample");
        AppDriver driver = AppDriver.launch();
        driver.waitFor("imported zips", 20000, () -> titled(driver, "local.meclib") != null
                && titled(driver, "escape.meclib") != null);
        // The tapped zip later shows status 7 once unzipped, so 9 marks the imported, not yet
        // unzipped, entry.
        assertEquals(9, titled(driver, "local.meclib").getBookStatus());

        tapTitled(driver, "local.meclib");
        // The unzip starts only after the dialog is confirmed with OK.
        DownloadBookTest.tapDialogButton(driver, driver.app.getString(R.string.msg_ok));
        driver.waitFor("the unzipped local book", 30000, () -> titled(driver, "Local Sample") != null
                && titled(driver, "Local Sample").getBookStatus() == 7);
        File files = driver.app.getExternalFilesDir(null);
        // The contents land in a folder named by uni_id, not by the zip's name.
        assertTrue(new File(files, "local_book/data/book.txt").exists());

        tapTitled(driver, "escape.meclib");
        DownloadBookTest.tapDialogButton(driver, driver.app.getString(R.string.msg_ok));
        String failed = driver.app.getString(R.string.msg_decompressing_failed_title);
        driver.waitFor("the unzip failure", 30000, () -> DownloadBookTest.dialogText(driver).contains(failed));
        // Checks the parent of the files dir, where the ../ path would have led.
        assertFalse(new File(files.getParentFile(), "escaped").exists());
        // The refused zip adds no book under its inner title.
        assertNull(titled(driver, "Escaping Sample"));
        // the app keeps the refused zip; the folder (a static path) outlives this test's device
        new File(folder, "escape.meclib").delete();
    }
}
