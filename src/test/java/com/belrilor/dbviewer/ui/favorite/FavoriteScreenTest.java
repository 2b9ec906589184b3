/*
 * Launches the app, waits for the SAMPLE001 book to download, adds a page-2 favourite for it, and
 * then works the favourites grid. Opening the favourite through each button of its dialog must
 * start ViewDBActivity, once with the local folder and once with the online book URL. Leaving the
 * screen must shut down the adapter's Picasso instance and its executor. In edit mode, deleting
 * after a confirmation dialog must empty the grid. Every step relies on the single favourite
 * created at the start, so the order matters.
 */
package com.belrilor.dbviewer.ui.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.BookDbAccess;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.sdk.presenter.FavoritePresenter;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.FavoriteScreen;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

/** Job "favourites": the list, opening locally or online from dialog_favorite, deleting in edit mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoriteScreenTest {



    @Test
    public void favouriteOpensLocallyOrOnlineAndIsDeleted() {
        AppDriver driver = AppDriver.launch();
        DBViewer viewer = (DBViewer) driver.activity();
        // Waits until the book row exists with BOOK_STATUS_NEW, the state this test takes as
        // downloaded.
        driver.waitFor("downloaded book", 30000, () -> {
            BookEntity book = new BookDbAccess().getBookUniqueKey("SAMPLE001");
            return book != null && book.getBookStatus() == BookEntity.BOOK_STATUS_NEW;
        });
        BookEntity book = new BookDbAccess().getBookUniqueKey("SAMPLE001");
        // the viewer's "add favourite" (not yet reachable from the app's start): its own call
        FavoritePresenter.createInstance().addBookmark("SAMPLE001", book.getBookTitle(),
                book.getFolderPath() + "/", 2, "Page 2");

        driver.click(driver.find(R.id.menu_item_favorite));
        driver.waitFor("favourites", 5000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof FavoriteScreen);
        GridView grid = driver.find(R.id.lst_book_favorite);
        // A child count of 1 means the grid has laid out exactly the one favourite.
        driver.waitFor("favourite listed", 5000, () -> grid.getChildCount() == 1);

        Intent local = open(driver, viewer, grid, R.id.btn_see_mybookshelf);
        assertEquals(book.getFolderPath() + "/", local.getStringExtra("book"));
        // The favourite was saved for page 2, yet the local viewer intent carries page 1.
        assertEquals(1, local.getIntExtra("page", -1));
        Intent online = open(driver, viewer, grid, R.id.btn_see_online);
        // The online book URL is the host, then "/book/", then one more slash, which gives the
        // asserted double slash.
        assertEquals("http://books.example/lib/SAMPLE001/book//", online.getStringExtra("book"));

        // leaving the favourites stops their thumbnail loader, Picasso and the pool it was given
        Picasso picasso = ReflectionHelpers.getField(grid.getAdapter(), "mPicasso");
        driver.click(driver.find(R.id.menu_item_my_bookshelf));
        driver.idle();
        // Both Picasso's own shutdown flag and its dispatcher's executor service must report shut
        // down.
        assertTrue(ReflectionHelpers.<Boolean>getField(picasso, "shutdown"));
        assertTrue(ReflectionHelpers.<ExecutorService>getField(ReflectionHelpers.getField(picasso, "dispatcher"), "service").isShutdown());
        // Coming back checks that the favourite is listed again after the old loader was shut
        // down.
        driver.click(driver.find(R.id.menu_item_favorite));
        driver.waitFor("favourites again", 5000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof FavoriteScreen && grid.getChildCount() == 1);

        // With edit mode on, the item tap is followed by btn_delete and a confirmation dialog; its
        // positive button must leave the adapter empty.
        driver.click(driver.find(R.id.button_edit));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        driver.idle();
        driver.click(driver.find(R.id.btn_delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        driver.click(((android.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE));
        driver.waitFor("favourite deleted", 5000, () -> grid.getAdapter().getCount() == 0);
    }

    /** Taps the favourite, then a button of the dialog_favorite sheet; returns the viewer intent. */
    private static Intent open(AppDriver driver, DBViewer viewer, GridView grid, int button) {
        // The tap opens the dialog_favorite sheet, which is then taken as the latest shown dialog.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        driver.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View choice = sheet.findViewById(button);
        driver.click(choice);
        // getNextStartedActivity removes intents one at a time, so the loop skips any other
        // started activity and returns null if none targets ViewDBActivity.
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        while (intent != null && !"com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity".equals(
                intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            intent = shadowOf(viewer).getNextStartedActivity();
        }
        return intent;
    }
}
