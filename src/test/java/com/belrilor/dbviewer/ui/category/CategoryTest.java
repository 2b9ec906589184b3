/*
 * Walks the category screens through the UI: from the bookshelf's drop-down to
 * SelectCategoryScreen, then CategoryListScreen and EditCategoryScreen. It creates, nests,
 * renames, assigns, filters and swipe-deletes categories, then checks the database through the
 * access classes. The helpers act on the fragment in the main container: screen waits for a
 * fragment type and idles, row lays a list out and finds a child by its described text, and tapRow
 * clicks that child. swipe replays a right swipe as a series of touch events.
 */
package com.belrilor.dbviewer.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.BookDbAccess;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.database.BookCategoryAccess;
import com.belrilor.dbviewer.model.database.CategoryDbAccess;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.CategoryListScreen;
import com.belrilor.dbviewer.ui.fragment.EditCategoryScreen;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;
import com.belrilor.dbviewer.ui.fragment.SelectCategoryScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Job "categories": create, re-parent, rename, filter, assign books, swipe delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryTest {



    @Test
    public void categoriesAreMadeAssignedFilteredAndDeleted() {
        AppDriver driver = AppDriver.launch();
        DBViewer viewer = (DBViewer) driver.activity();
        screen(driver, viewer, MyBookshelfScreen.class);
        GridView grid = driver.find(R.id.lst_book_grid);
        driver.waitFor("default books", 20000, () -> grid.getAdapter().getCount() == 2);
        // Polls the database until every book has BOOK_STATUS_NEW before any category is edited.
        driver.waitFor("default books unzipped", 30000, () -> new BookDbAccess().getAllBooks().stream()
                .allMatch(book -> book.getBookStatus() == BookEntity.BOOK_STATUS_NEW));

        // bookshelf -> pick a filter -> Edit -> New "Novels", New "Classics" under Novels
        driver.click(driver.find(R.id.iv_drop_down));
        screen(driver, viewer, SelectCategoryScreen.class);
        // The same button id has three roles: on SelectCategoryScreen it leads to
        // CategoryListScreen, on that list it starts a new category, and on EditCategoryScreen it
        // saves.
        driver.click(driver.find(R.id.button_new_edit_category_finish));
        screen(driver, viewer, CategoryListScreen.class);
        newCategory(driver, viewer, "Novels", null);
        newCategory(driver, viewer, "Classics", "Novels");
        ListView list = driver.find(R.id.lv_content);
        assertEquals("[][Classics]", rows(list));   // the list reopened the parent folder

        // rename
        driver.click(row(list, "Classics").findViewById(R.id.iv_ico_edit));
        screen(driver, viewer, EditCategoryScreen.class);
        EditText name = driver.find(R.id.et_category);
        name.setText("Old classics");
        driver.click(driver.find(R.id.button_new_edit_category_finish));
        screen(driver, viewer, CategoryListScreen.class);
        assertEquals("[][Old classics]", rows(driver.find(R.id.lv_content)));

        // back to the filter list; back to the bookshelf
        viewer.onBackPressed();
        driver.idle();
        screen(driver, viewer, SelectCategoryScreen.class);
        viewer.onBackPressed();
        driver.idle();
        screen(driver, viewer, MyBookshelfScreen.class);

        // assign the first book to Novels
        driver.click(driver.find(R.id.button_edit));
        GridView books = driver.find(R.id.lst_book_grid);
        // With edit mode on, the book at position 0 is selected before the add-to-category button
        // is used.
        books.performItemClick(books.getChildAt(0), 0, books.getAdapter().getItemId(0));
        driver.idle();
        driver.click(driver.find(R.id.btn_add_book_category));
        screen(driver, viewer, SelectCategoryScreen.class);
        // Picking Novels here assigns the selected book and returns to the bookshelf.
        tapRow(driver, driver.find(R.id.lv_select_category_content), "Novels");
        screen(driver, viewer, MyBookshelfScreen.class);
        // button_edit is clicked again before the filter is picked.
        driver.click(driver.find(R.id.button_edit));

        // filter by Novels: one book
        driver.click(driver.find(R.id.iv_drop_down));
        screen(driver, viewer, SelectCategoryScreen.class);
        tapRow(driver, driver.find(R.id.lv_select_category_content), "Novels");
        screen(driver, viewer, MyBookshelfScreen.class);
        GridView filtered = driver.find(R.id.lst_book_grid);
        // Only the assigned book is left under the Novels filter.
        driver.waitFor("filtered", 5000, () -> filtered.getAdapter().getCount() == 1);

        // swipe Novels away: its book goes back to the root
        driver.click(driver.find(R.id.iv_drop_down));
        screen(driver, viewer, SelectCategoryScreen.class);
        driver.click(driver.find(R.id.button_new_edit_category_finish));
        screen(driver, viewer, CategoryListScreen.class);
        ListView top = driver.find(R.id.lv_content);
        swipe(driver, top, row(top, "Novels"));
        // Zero top-level rows: Novels is gone, and Classics sat under it rather than at the top
        // level.
        driver.waitFor("deleted", 5000, () -> top.getAdapter().getCount() == 0);
        viewer.onBackPressed();
        driver.idle();
        viewer.onBackPressed();
        driver.idle();
        screen(driver, viewer, MyBookshelfScreen.class);
        GridView all = driver.find(R.id.lst_book_grid);
        driver.waitFor("all books at the root", 5000, () -> all.getAdapter().getCount() == 2);
        // the child went with its parent; both books link to the root only
        assertEquals(0, new CategoryDbAccess().getAllCategory(1).size());
        assertEquals(2, new BookCategoryAccess().getAllBookCategoryWith(-1).size());
        // Two links in all, one for each book.
        assertEquals(2, new BookCategoryAccess().getAllBookCategory().size());
    }

    @Test
    public void aRowTappedInEditModeShowsItsCheck() {
        AppDriver driver = AppDriver.launch();
        DBViewer viewer = (DBViewer) driver.activity();
        screen(driver, viewer, MyBookshelfScreen.class);
        driver.click(driver.find(R.id.iv_drop_down));
        screen(driver, viewer, SelectCategoryScreen.class);
        driver.click(driver.find(R.id.button_new_edit_category_finish));
        screen(driver, viewer, CategoryListScreen.class);
        newCategory(driver, viewer, "Novels", null);

        // Edit mode on, so a row tap toggles its check box.
        driver.click(driver.find(R.id.button_edit));
        ListView list = driver.find(R.id.lv_content);
        // The first tap checks the box and the second clears it.
        tapRow(driver, list, "Novels");
        assertTrue(((CheckBox) row(list, "Novels").findViewById(R.id.cb_select)).isChecked());
        tapRow(driver, list, "Novels");
        assertFalse(((CheckBox) row(list, "Novels").findViewById(R.id.cb_select)).isChecked());
    }

    /**
     * Creates a category, starting and ending on CategoryListScreen. With a parent, it picks that
     * parent from the popup that bnt_category opens, taken as the app's latest popup window.
     */
    private static void newCategory(AppDriver driver, DBViewer viewer, String name, String parent) {
        driver.click(driver.find(R.id.button_new_edit_category_finish));
        screen(driver, viewer, EditCategoryScreen.class);
        ((EditText) driver.find(R.id.et_category)).setText(name);
        if (parent != null) {
            driver.click(driver.find(R.id.bnt_category));
            PopupWindow popup = shadowOf(driver.app).getLatestPopupWindow();
            tapRow(driver, popup.getContentView().findViewById(R.id.lv_category), parent);
        }
        driver.click(driver.find(R.id.button_new_edit_category_finish));
        screen(driver, viewer, CategoryListScreen.class);
    }

    /**
     * The idle after the wait runs work the new fragment queued, so views found afterwards are set
     * up.
     */
    static void screen(AppDriver driver, DBViewer viewer, Class<? extends Fragment> type) {
        driver.waitFor(type.getSimpleName(), 20000, () -> type.isInstance(
                viewer.getSupportFragmentManager().findFragmentById(R.id.container_fragment)));
        driver.idle();
    }

    /**
     * Measures and lays the list out at its current size first, so rows for changed adapter data
     * exist as children. Only children, the rows that fit, are searched, and the first one whose
     * description contains the text in brackets is returned.
     */
    static View row(AdapterView<?> list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.describe(list.getChildAt(i)).contains("[" + text + "]")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.describe(list));
    }

    static String rows(View list) {
        // Called only for its layout pass; it throws unless some child's description contains [].
        row((AdapterView<?>) list, "");
        return AppDriver.describe(list);
    }

    static void tapRow(AppDriver driver, View listView, String text) {
        AdapterView<?> list = (AdapterView<?>) listView;
        View row = row(list, text);
        // getPositionForView turns the child into its adapter position, which performItemClick
        // needs together with the item id.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        driver.idle();
    }

    /** A finger swiping a list row to the right, as the touch screen reports it. */
    static void swipe(AppDriver driver, ListView list, View row) {
        // Every event shares this down time and is spaced 10 ms apart by event time, up to t + 100
        // for the release.
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // Starts 2 pixels right of the list's left edge, at the row's vertical centre.
        float x = at[0] + 2;
        float y = at[1] + row.getTop() + row.getHeight() / 2f;
        // Nine moves of a tenth of the width each end 90 percent of the way across: with a width
        // of 1000 the finger goes from x to x + 900.
        float step = list.getWidth() / 10f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 9; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 9 * step, y, 0));
        // Advances the main looper clock by 2 seconds, so delayed work posted during the swipe
        // runs before the list is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        driver.idle();
    }
}
