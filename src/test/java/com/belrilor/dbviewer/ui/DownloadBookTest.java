package com.belrilor.dbviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;


/** Job "download a book": meclib:// download links, the download service, unzip, the shelf. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadBookTest {
    /**
     * The tests look this book up by the key sample_tabidebito, the last path segment of the
     * URL-encoded host parameter.
     */
    static final String TABIDEBITO = "meclib://?host=http%3A%2F%2Fdemo.example%2Fsample_tabidebito&catalog=book&download=1";

    /**
     * Each test is a new app process on a device, but Robolectric keeps static fields between the
     * tests of a sandbox: the process-wide dialog queue and bookshelf search start empty, as in a
     * new process.
     */

    static AppDriver launchLink(String link) {
        return AppDriver.launch(link);
    }

    /**
     * A book the presenter does not have yet counts as not ready, not as a failure, so the wait
     * covers the time before the record is created.
     */
    static BookEntity waitForBook(AppDriver driver, String uniId, int status) {
        DBViewer viewer = (DBViewer) driver.activity();
        driver.waitFor(uniId + " in status " + status, 30000, () -> {
            BookEntity book = viewer.getBookPresenter().getBook(uniId);
            return book != null && book.getBookStatus() == status;
        });
        // The book is read again after the wait because the copy inside the lambda cannot be
        // passed out of it.
        return viewer.getBookPresenter().getBook(uniId);
    }

    /**
     * The unchecked cast only types the controller for DBViewer, so tests can call newIntent and
     * the lifecycle steps on it.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<DBViewer> controller(AppDriver driver) {
        return (ActivityController<DBViewer>) driver.controller();
    }

    /** Free bytes on the data disk, where the app checks its space. */
    static void freeSpace(long bytes) {
        // Total, free and available blocks all get the same count, so the whole disk looks free.
        // Bytes are rounded down to whole 4096-byte blocks: 4096 gives 1 block, 10 << 20 gives
        // 2560 and 8L << 30 gives 2097152. The int cast holds only for counts under 2^31 blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (bytes / 4096), (int) (bytes / 4096), (int) (bytes / 4096));
    }

    static BookEntity book(AppDriver driver, String uniId) {
        // Returns null when the presenter has no book with this key, which the error tests assert.
        return ((DBViewer) driver.activity()).getBookPresenter().getBook(uniId);
    }

    /** Taps the bookshelf cell of a book. */
    static void tapBook(AppDriver driver, String uniId) {
        GridView grid = driver.find(R.id.lst_book_grid);
        // Adapter positions are scanned rather than visible children, so the match is made on the
        // book's unique key whatever order the shelf uses.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (uniId.equals(((BookEntity) grid.getAdapter().getItem(i)).getUniqueKey())) {
                // Grid children are numbered from the first visible position, so the adapter
                // position is shifted to find the on-screen cell.
                View cell = grid.getChildAt(i - grid.getFirstVisiblePosition());
                grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
                // Runs the work the click queued before the caller looks for its result, such as a
                // dialog to tap.
                driver.idle();
                return;
            }
        }
        // Reached only when no adapter item has this key.
        throw new AssertionError(uniId + " is not on the shelf");
    }

    /** Waits for a showing dialog with a button of this text and taps it. */
    static void tapDialogButton(AppDriver driver, String text) {
        // A one-slot array carries the match out of the lambda, whose captured locals must be
        // effectively final.
        Button[] found = new Button[1];
        driver.waitFor("a dialog button " + text, 10000, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // isShowing skips listed dialogs that are no longer on screen; the assignment
                // inside the condition records the button for the click below.
                if (dialog.isShowing() && (found[0] = findButton(dialog.getWindow().getDecorView(), text)) != null) {
                    return true;
                }
            }
            return false;
        });
        driver.click(found[0]);
    }

    /**
     * Joins the described view trees of every showing dialog. With none showing it returns an
     * empty string, so a contains check stays false and the caller's wait keeps polling.
     */
    static String dialogText(AppDriver driver) {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                text.append(AppDriver.describe(dialog.getWindow().getDecorView()));
            }
        }
        return text.toString();
    }

    /**
     * Depth-first search that returns the first visible Button, in tree order, whose text equals
     * text exactly. contentEquals compares against the CharSequence from getText without
     * converting it. Only the button's own visibility is checked, not its parents'.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void downloadLinkAtColdStartPutsTheBookOnTheShelf() throws Exception {
        AppDriver driver = launchLink(TABIDEBITO);
        DBViewer viewer = (DBViewer) driver.activity();
        // Waits for the bookshelf fragment in the main container before waiting for the book.
        driver.waitFor("bookshelf", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
        BookEntity book = waitForBook(driver, "sample_tabidebito", 7);
        // The book is unpacked into a folder named after its key under the external files
        // directory, and the entity stores that exact path.
        File folder = new File(viewer.getExternalFilesDir(null), "sample_tabidebito");
        assertEquals(folder.getPath(), book.getFolderPath());
        assertTrue(new File(folder, "jpg_s/0001.jpg").exists());
        GridView grid = driver.find(R.id.lst_book_grid);
        driver.waitFor("the book's cell", 5000, () -> grid.getAdapter().getCount() == 1);
        // The first cell is built straight from the adapter, so the title and page checks do not
        // depend on the grid having laid the cell out.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Travel Sample", ((TextView) cell.findViewById(R.id.tv_book_title)).getText().toString());
        // The page text only has to contain 3 somewhere.
        assertTrue(((TextView) cell.findViewById(R.id.tv_book_page)).getText().toString().contains("3"));
    }

    @Test
    public void downloadLinkWhileRunningArrivesThroughOnNewIntent() throws Exception {
        // Launched without a link; the link is delivered later.
        AppDriver driver = AppDriver.launch();
        DBViewer viewer = (DBViewer) driver.activity();
        driver.waitFor("bookshelf", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
        // The link arrives as a new intent on the activity that is already running.
        controller(driver).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TABIDEBITO)));
        waitForBook(driver, "sample_tabidebito", 7);
        assertTrue(new File(viewer.getExternalFilesDir(null), "sample_tabidebito/data/book.txt").exists());
    }

    @Test
    public void downloadErrorsAreShown() throws Exception {
        AppDriver driver = launchLink("meclib://?host=http%3A%2F%2Fdemo.example%2Fsample_v7&catalog=book&download=1");
        // The text of the refusal for this book, looked up from the app's resources so the check
        // follows the string resource.
        String v7 = driver.app.getString(R.string.msg_alert_required_meclib_2);
        driver.waitFor("the newer-format refusal", 20000, () -> dialogText(driver).contains(v7));
        tapDialogButton(driver, driver.app.getString(R.string.msg_ok));
        // Dismissing the refusal leaves no book record behind.
        assertEquals(null, book(driver, "sample_v7"));

        // One 4096-byte block of free space, so the next download is refused for space.
        freeSpace(4096);
        controller(driver).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TABIDEBITO)));
        String title = driver.app.getString(R.string.msg_can_not_download_title);
        driver.waitFor("the not-enough-space error", 20000, () -> dialogText(driver).contains(title));
        // The space refusal also creates no record.
        assertEquals(null, book(driver, "sample_tabidebito"));
    }

    @Test
    public void pausedDownloadResumesFromThePartialFile() throws Exception {
        AppDriver driver = launchLink(TABIDEBITO);
        freeSpace(10 << 20); // enough for the book, under the service's 50 MiB floor: it waits
        // Status 0 is the state that the "downloading" wait names; the book is held there while
        // space is short.
        driver.waitFor("downloading", 20000, () -> book(driver, "sample_tabidebito") != null
                && book(driver, "sample_tabidebito").getBookStatus() == 0);
        // The cell is tapped while the download is held; space is raised only after the tap.
        tapBook(driver, "sample_tabidebito");
        freeSpace(8L << 30);
        File cache = driver.app.getExternalCacheDir();
        File[] partial = new File[1];
        // Waits until exactly one cache file whose name starts with download exists and is
        // non-empty, and keeps it in partial for the checks below.
        driver.waitFor("a first block on disk", 20000, () -> {
            File[] files = cache.listFiles((dir, name) -> name.startsWith("download"));
            return files.length == 1 && (partial[0] = files[0]).length() > 0;
        });
        // Yes on the dialog opened by the tap, after which the book is expected at status 2.
        tapDialogButton(driver, driver.app.getString(R.string.msg_yes));
        waitForBook(driver, "sample_tabidebito", 2);
        // Size of the partial file once the book has reached status 2.
        long part = partial[0].length();

        // A second tap on the same book offers Resume.
        tapBook(driver, "sample_tabidebito");
        tapDialogButton(driver, driver.app.getString(R.string.msg_resume));
        BookEntity book = waitForBook(driver, "sample_tabidebito", 7);
        // The partial size must lie between 1 and 16383 bytes.
        assertTrue(part > 0 && part < 4096 * 4);
        // the partial file was continued and unzipped (then removed), not left behind by a fresh download
        assertEquals(0, cache.listFiles((dir, name) -> name.startsWith("download")).length);
        assertTrue(new File(book.getFolderPath(), "jpg_s/0001.jpg").exists());
    }

    @Test
    public void waitingBookIsPrioritisedThenPausedAndDeleted() throws Exception {
        AppDriver driver = launchLink(TABIDEBITO);
        freeSpace(10 << 20); // the service waits for 50 MiB: the first book stays at "downloading"
        waitForBook(driver, "sample_tabidebito", 0);
        // A second link arrives while the first book is still held.
        controller(driver).newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("meclib://?host=http%3A%2F%2Fbooks.example%2Flib%2FSAMPLE001&catalog=book&download=1")));
        // The second book is expected at status 3 while the first stays at 0.
        waitForBook(driver, "SAMPLE001", 3);

        // Yes on the waiting book swaps the two: SAMPLE001 moves to 0 and sample_tabidebito to 3.
        tapBook(driver, "SAMPLE001");
        tapDialogButton(driver, driver.app.getString(R.string.msg_yes));
        waitForBook(driver, "SAMPLE001", 0);
        assertEquals(3, book(driver, "sample_tabidebito").getBookStatus());

        // A second Yes moves SAMPLE001 to 2, after which its dialog offers Delete.
        tapBook(driver, "SAMPLE001");
        tapDialogButton(driver, driver.app.getString(R.string.msg_yes));
        waitForBook(driver, "SAMPLE001", 2);
        tapBook(driver, "SAMPLE001");
        tapDialogButton(driver, driver.app.getString(R.string.msg_delete));
        driver.waitFor("SAMPLE001 deleted", 20000, () -> book(driver, "SAMPLE001") == null);

        // Raising the space lets the remaining book run on to status 7.
        freeSpace(8L << 30);
        String done = driver.app.getString(R.string.msg_complete_download,
                waitForBook(driver, "sample_tabidebito", 7).getBookTitle());
        // the auth check after the unzip ends with this toast; a test that ends before it leaves
        // the toast to the next test's start
        driver.waitFor("download completed toast", 20000, () -> done.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadReportsReachOneReceiverAfterTheActivityIsRecreated() throws Exception {
        AppDriver driver = launchLink(TABIDEBITO);
        waitForBook(driver, "sample_tabidebito", 7);
        // The first activity is torn down through pause, stop and destroy before a new one is
        // launched in the same application.
        controller(driver).pause().stop().destroy();
        AppDriver again = AppDriver.launch();
        // Counts the application's receivers whose filter has this action; a count above one would
        // mean the destroyed activity's receiver is still registered.
        long receivers = shadowOf(again.app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction("{LOCAL_BROADCAST_DOWNLOAD_FILTER}")).count();
        assertEquals(1, receivers);
    }
}
