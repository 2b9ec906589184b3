package com.belrilor.dbviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.BookDbAccess;
import com.belrilor.dbviewer.model.entity.BookEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

/** Jobs "bookshelf order" and "bookshelf refresh": a dragged book keeps its place, a refresh marks locked and updated books. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookshelfOrderTest {


    /** A finger on the window: action at the centre of view, offset by dx, dy. */
    static void touch(AppDriver driver, int action, View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0);
        driver.activity().getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        driver.idle();
    }

    /** A long press on the grid's first cell, dragged onto the second and let go. */
    public static void dragFirstOntoSecond(AppDriver driver, GridView grid) {
        View first = grid.getChildAt(0);
        int dx = grid.getChildAt(1).getLeft() - first.getLeft();
        int dy = grid.getChildAt(1).getTop() - first.getTop();
        touch(driver, MotionEvent.ACTION_DOWN, first, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held: a long press
        touch(driver, MotionEvent.ACTION_MOVE, first, dx / 2, dy / 2);
        touch(driver, MotionEvent.ACTION_MOVE, first, dx, dy);
        touch(driver, MotionEvent.ACTION_UP, first, dx, dy);
    }

    static List<String> shelf(AppDriver driver) {
        GridView grid = driver.find(R.id.lst_book_grid);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            keys.add(((BookEntity) grid.getAdapter().getItem(i)).getUniqueKey());
        }
        return keys;
    }

    static List<String> stored() {
        List<String> keys = new ArrayList<>();
        for (BookEntity book : new BookDbAccess().getAllBooks()) {
            keys.add(book.getUniqueKey());
        }
        return keys;
    }

    @Test
    public void draggedBookKeepsItsPlace() {
        AppDriver driver = BookshelfTest.launchWithDefaultBooks();
        GridView grid = driver.find(R.id.lst_book_grid);
        List<String> before = shelf(driver);
        dragFirstOntoSecond(driver, grid);

        List<String> after = new ArrayList<>(before);
        after.add(0, after.remove(1));
        assertEquals(after, shelf(driver));
        assertEquals(after, stored());
        AppDriver again = BookshelfTest.launchWithDefaultBooks();
        assertEquals(after, shelf(again));
    }

    /** Pulls the shelf down from its top as a finger would. */
    static void pullToRefresh(AppDriver driver) {
        View shelf = driver.find(R.id.srl_books_grid_container);
        int top = -shelf.getHeight() / 2 + 10;
        touch(driver, MotionEvent.ACTION_DOWN, shelf, 0, top);
        for (int y = 50; y <= 600; y += 50) {
            touch(driver, MotionEvent.ACTION_MOVE, shelf, 0, top + y);
        }
        touch(driver, MotionEvent.ACTION_UP, shelf, 0, top + 600);
        // Robolectric runs the spinner's move into place but never tells the view it ended, which
        // on a device starts the refresh: the OS's part, done here.
        View spinner = ReflectionHelpers.getField(shelf, "mCircleView");
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
        driver.idle();
    }

    @Test
    public void refreshMarksLockedAndUpdatedBooks() throws Exception {
        AppDriver driver = BookshelfTest.launchWithDefaultBooks();
        DownloadBookTest.tapBook(driver, "SAMPLE001"); // opened once: no longer new (7) but read (8)
        DownloadBookTest.tapBook(driver, "sample_kagu350");
        ReplacementServer server = ReplacementServer.start();
        server.setAccess("SAMPLE001", "basic");
        server.publishUpdate("sample_kagu350");
        try {
            pullToRefresh(driver);
            driver.waitFor("locked and updated marks", 20000, () ->
                    DownloadBookTest.book(driver, "SAMPLE001").getBookStatus() == 5
                    && DownloadBookTest.book(driver, "sample_kagu350").getBookStatus() == 6);
            assertEquals(5, new BookDbAccess().getBookUniqueKey("SAMPLE001").getBookStatus());
            assertEquals(6, new BookDbAccess().getBookUniqueKey("sample_kagu350").getBookStatus());
        } finally {
            server.setAccess("SAMPLE001", "public");
        }
    }
}
