/*
 * These tests cover the viewer's tools: sticky notes, clippings, memo drawing, settings, print,
 * favourites and help. Most tests open Sample Book One through openBookOne. They work the footer
 * buttons or the header menu and check both the views and the rows that the viewer writes to
 * ViewBookDb.db, read through row(). Some screens are started for a result: the tests finish them
 * through their own buttons and hand the result back with ViewerSteps.deliverResult. Closing the
 * viewer means pressing its back button and then driving its controller through pause, stop and
 * destroy, so the next openBookOne starts a fresh activity.
 */
package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.ui.widget.DrawBook;
import com.belrilor.dbviewer.sdk.ui.widget.DrawView;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.LinkContent;
import com.belrilor.dbviewer.sdk.ui.widget.StickyNoteFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The viewer's tools: sticky notes, clippings, memo drawing, settings, print, favourite, help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerToolsTest {


    /**
     * A note is written, resized by its corner handle, read back after the viewer is reopened, and
     * deleted with its ImageButton.
     */
    @Test
    public void stickyNoteIsWrittenResizedStoredAndBackAfterReopening() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        ActivityController<? extends Activity> controller = openBookOne(driver);
        Activity viewer = controller.get();
        addSticky(driver, viewer, R.id.item_sticky_yellow);
        StickyNoteFrameLayout note = stickies(viewer).get(0);
        ViewerSteps.views(note, EditText.class, v -> true).get(0).setText("Buy milk");
        int width = note.getWidth();
        // The handle is taken as the first ImageView that is not an ImageButton, because the
        // delete button used at the end is an ImageButton.
        View handle = ViewerSteps.views(note, ImageView.class, v -> !(v instanceof ImageButton)).get(0);
        // The drag starts 10 px inside the handle and moves 100 px right and 100 px down, so the
        // width grows by the 100 px of x.
        ViewerSteps.drag(driver, note, handle.getLeft() + 10, handle.getTop() + 10, handle.getLeft() + 110, handle.getTop() + 110);
        assertEquals(width + 100, note.getWidth());
        // The text is already in t_sticky_note before the viewer closes.
        String[] row = row("SELECT sticky_content, size_width FROM t_sticky_note WHERE book_id = ?", "SAMPLE001");
        assertEquals("Buy milk", row[0]);
        viewer.findViewById(R.id.btn_header_back).performClick();
        // The test drives the closed viewer's lifecycle itself, so the next openBookOne starts a
        // new activity.
        controller.pause().stop().destroy();
        viewer = openBookOne(driver).get();
        note = stickies(viewer).get(0);
        assertEquals("Buy milk", note.getText());
        driver.click(ViewerSteps.views(note, ImageButton.class, v -> true).get(0));
        assertEquals(0, stickies(viewer).size());
        // row returns null when the query finds no row, so the delete has removed the note from
        // the table too.
        assertEquals(null, row("SELECT sticky_content FROM t_sticky_note WHERE book_id = ?", "SAMPLE001"));
    }

    /**
     * A red note goes on the first page and a blue one on the third; the list screen then filters,
     * deletes both ways and jumps.
     */
    @Test
    public void stickyListFiltersByColourShowsNewsDeletesAndJumps() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = openBookOne(driver).get();
        addSticky(driver, viewer, R.id.item_sticky_red);
        ViewerSteps.seekTo(driver, viewer.findViewById(R.id.sb_controll_page), 2);
        addSticky(driver, viewer, R.id.item_sticky_blue);
        ViewerSteps.settle(driver);
        ViewerSteps.menu(driver, viewer, R.id.item_sticky_list);
        Activity list = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        ListView notes = list.findViewById(R.id.lv_sticky_note_list);
        assertEquals(2, notes.getAdapter().getCount());
        // the colour filter: the red note only; the news filter: the book's news as a grey note
        driver.click(list.findViewById(R.id.v_sticky_filter_red));
        assertEquals(1, notes.getAdapter().getCount());
        // Page numbers here are one-based: the red note added on pager item 0 reports 1.
        assertEquals(1, ((StickyNoteModel) notes.getAdapter().getItem(0)).getPageNumber());
        driver.click(list.findViewById(R.id.v_sticky_filter_news));
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals(android.graphics.Color.GRAY, ((StickyNoteModel) notes.getAdapter().getItem(0)).getStickyColor());
        // a swipe deletes the red note, edit mode the blue one
        driver.click(list.findViewById(R.id.v_sticky_filter_all));
        // The list is given a size by hand so that its rows exist and getChildAt(0) has a height
        // to aim the swipe at.
        layout(driver, notes);
        // A swipe from x 10 to 5 px short of the right edge, at the first row's mid-height,
        // deletes that row.
        ViewerSteps.drag(driver, notes, 10, notes.getChildAt(0).getHeight() / 2f, notes.getWidth() - 5,
                notes.getChildAt(0).getHeight() / 2f);
        assertEquals(1, notes.getAdapter().getCount());
        // cursor.getString turns count(*) into text, so the count is compared as "1".
        assertEquals("1", row("SELECT count(*) FROM t_sticky_note WHERE book_id = ?", "SAMPLE001")[0]);
        driver.click(list.findViewById(R.id.btn_edit));
        layout(driver, notes);
        // In edit mode each row shows a checkbox; the first is ticked, then deleted after the
        // positive button of the confirmation dialog.
        driver.click(notes.getChildAt(0).findViewById(R.id.cb_item_sticky_note_list_selected));
        driver.click(list.findViewById(R.id.btn_header_delete));
        driver.clickDialog(android.R.id.button1);
        assertEquals(0, notes.getAdapter().getCount());
        assertEquals("0", row("SELECT count(*) FROM t_sticky_note WHERE book_id = ?", "SAMPLE001")[0]);
        // the news note jumps to its page
        driver.click(list.findViewById(R.id.btn_edit));
        driver.click(list.findViewById(R.id.v_sticky_filter_news));
        layout(driver, notes);
        // Clicking the news row ends the list with a result, and deliverResult hands it to the
        // viewer, which moves to pager item 0.
        notes.performItemClick(notes.getChildAt(0), 0, 0);
        ViewerSteps.deliverResult(driver, list, viewer);
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.vp_page)).getCurrentItem());
    }

    /**
     * The clipping rectangle is grown by dragging its corner balls, cropped, and the stored image
     * is checked for size.
     */
    @Test
    public void clippingCropsTheRectangleOfTheBallsAndStoresIt() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = openBookOne(driver).get();
        ViewerSteps.settle(driver);
        driver.click(viewer.findViewById(R.id.iv_footer_clipping));
        // The clipping area is found by type under the decor view; its rectangle is in the drag's
        // coordinates.
        DrawView area = ViewerSteps.views(viewer.getWindow().getDecorView(), DrawView.class, v -> true).get(0);
        Rect start = area.getClippingRect();
        // the bottom-right ball dragged out by 30 and 20, the top-left one by 20 and 10: the
        // rectangle grows by as much
        ViewerSteps.drag(driver, area, start.right, start.bottom, start.right + 30, start.bottom + 20);
        ViewerSteps.drag(driver, area, start.left, start.top, start.left - 20, start.top - 10);
        Rect crop = area.getClippingRect();
        assertEquals(new Rect(start.left - 20, start.top - 10, start.right + 30, start.bottom + 20), crop);
        // The OK button has no id used here, so it is found by its text.
        driver.click(button(viewer, R.string.view_db_button_ok_clipping));
        driver.clickDialog(android.R.id.button1);
        String[][] clip = new String[1][];
        // The clipping is stored asynchronously; the one-cell array lets the polling lambda hand
        // the found row out.
        driver.waitFor("clipping stored", 20000,
                () -> (clip[0] = row("SELECT file_path, page_number FROM t_clipping WHERE book_id = ?", "SAMPLE001")) != null);
        assertEquals("1", clip[0][1]);
        // the image is the rectangle less its 6 px frame on each side
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(clip[0][0]);
        // 12 px is the 6 px frame taken off each side.
        assertEquals(crop.width() - 12, image.getWidth());
        assertEquals(crop.height() - 12, image.getHeight());
    }

    /**
     * Landscape clipping on an online two-page book, checked only in that its row appears in
     * t_clipping.
     */
    @Test
    @Config(qualifiers = "land")
    public void clippingAcrossASpreadOfABookWithoutCoverIsStored() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        // twopage 1 without a cover: the first spread shows pages 1 and 2, both at level 4 to clip
        Activity viewer = ViewerSteps.openOnline(driver, "http://demo.example/sample_tabidebito").get();
        driver.waitFor("first spread at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 800);
        clipDefaultArea(driver, viewer, "sample_tabidebito");
    }

    /**
     * The clip is taken on pager item 1, so the jump from the list must return the viewer there
     * from item 0.
     */
    @Test
    public void clippingListSavesToPicturesJumpsAndDeletesBySwipe() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = openBookOne(driver).get();
        ViewerSteps.seekTo(driver, viewer.findViewById(R.id.sb_controll_page), 1);
        ViewerSteps.settle(driver);
        clipDefaultArea(driver, viewer, "SAMPLE001");
        // Cancel leaves clipping mode, so the seek bar can be used again.
        driver.click(button(viewer, R.string.view_db_button_cancel_clipping));
        ViewerSteps.seekTo(driver, viewer.findViewById(R.id.sb_controll_page), 0);
        ViewerSteps.settle(driver);
        ViewerSteps.menu(driver, viewer, R.id.item_clipping_list);
        Activity list = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        ListView clips = list.findViewById(R.id.lv_clipping_list);
        layout(driver, clips);
        assertEquals(1, clips.getAdapter().getCount());
        // saved one and all: two copies in the device's download folder for pictures
        driver.click(clips.getChildAt(0).findViewById(R.id.iv_item_clipping_list_download));
        driver.click(list.findViewById(R.id.iv_clipping_list_download_all));
        // Both the single save and the save-all land in Download/Meclib, giving 2 files for the
        // one clipping.
        java.io.File saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download/Meclib");
        assertEquals(2, saved.list().length);
        clips.performItemClick(clips.getChildAt(0), 0, 0);
        ViewerSteps.deliverResult(driver, list, viewer);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.vp_page)).getCurrentItem());
        ViewerSteps.settle(driver);
        // The list is reopened in a new activity, because the jump finished the previous one.
        ViewerSteps.menu(driver, viewer, R.id.item_clipping_list);
        Activity again = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        ListView rows = again.findViewById(R.id.lv_clipping_list);
        layout(driver, rows);
        ViewerSteps.drag(driver, rows, 10, rows.getChildAt(0).getHeight() / 2f, rows.getWidth() - 5,
                rows.getChildAt(0).getHeight() / 2f);
        assertEquals(0, rows.getAdapter().getCount());
        // The swipe deletes the row from t_clipping as well as from the list.
        assertEquals(null, row("SELECT file_path FROM t_clipping WHERE book_id = ?", "SAMPLE001"));
    }

    /**
     * Opening the clipping list asks for storage access; after a refusal, redrawing the list stays
     * silent.
     */
    @Test
    public void clippingListAsksForStorageOnceAndIsQuietAfterARefusal() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = openBookOne(driver).get();
        ViewerSteps.settle(driver);
        clipDefaultArea(driver, viewer, "SAMPLE001");
        driver.click(button(viewer, R.string.view_db_button_cancel_clipping));
        ViewerSteps.settle(driver);
        ViewerSteps.menu(driver, viewer, R.id.item_clipping_list);
        Activity list = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        ListView clips = list.findViewById(R.id.lv_clipping_list);
        layout(driver, clips);
        // Opening the list alone has requested a permission.
        assertTrue(shadowOf(list).getLastRequestedPermission() != null);
        // the user refuses: from then on the system tells the app to explain; the list, redrawn
        // for edit mode, neither asks again nor shows the explanation
        shadowOf(list.getPackageManager()).setShouldShowRequestPermissionRationale(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The toast count is taken as a baseline, so any explanation toast from the redraw would
        // show up as a rise.
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        driver.click(list.findViewById(R.id.btn_edit));
        layout(driver, clips);
        assertEquals(toasts, org.robolectric.shadows.ShadowToast.shownToastCount());
    }

    /**
     * The display-sticky switch is turned off, stored, and read back both in the viewer and on the
     * settings screen.
     */
    @Test
    public void settingsHideStickiesAreStoredAndReadBack() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        ActivityController<? extends Activity> controller = openBookOne(driver);
        Activity viewer = controller.get();
        addSticky(driver, viewer, R.id.item_sticky_red);
        ViewerSteps.settle(driver);
        ViewerSteps.menu(driver, viewer, R.id.item_settings);
        Activity settings = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        driver.click(settings.findViewById(R.id.chk_display_sticky));
        // Close finishes the settings screen; once the result is delivered, the viewer drops its
        // shown notes.
        driver.click(settings.findViewById(R.id.btn_close));
        ViewerSteps.deliverResult(driver, settings, viewer);
        assertEquals(0, stickies(viewer).size());
        // The setting is stored under book_id "all", not under the book's id.
        assertEquals("0", row("SELECT display_sticky FROM t_setting WHERE book_id = ?", "all")[0]);
        // read back: a reopened book shows no stickies and the settings screen the switch off
        viewer.findViewById(R.id.btn_header_back).performClick();
        controller.pause().stop().destroy();
        Activity reopened = openBookOne(driver).get();
        assertEquals(0, stickies(reopened).size());
        ViewerSteps.settle(driver);
        ViewerSteps.menu(driver, reopened, R.id.item_settings);
        Activity shown = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        assertEquals(false, ((android.widget.CheckBox) shown.findViewById(R.id.chk_display_sticky)).isChecked());
        // Only the sticky switch was changed; the link switch stays on.
        assertEquals(true, ((android.widget.CheckBox) shown.findViewById(R.id.chk_display_link)).isChecked());
    }

    /**
     * A favourite added on the second page is listed on the app's favourites screen and reopens
     * the viewer at that page.
     */
    @Test
    public void favouriteOfTheShownPageIsListedAndOpensTheBookThere() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        ActivityController<? extends Activity> controller = openBookOne(driver);
        Activity viewer = controller.get();
        // Progress 1 is pager item 1, which the favourites list names "Page 2".
        ViewerSteps.seekTo(driver, viewer.findViewById(R.id.sb_controll_page), 1);
        ViewerSteps.settle(driver);
        driver.click(viewer.findViewById(R.id.iv_footer_favorite));
        assertEquals("[" + viewer.getString(R.string.view_db_add_favorite_complete) + "]",
                AppDriver.describe(driver.dialog().findViewById(android.R.id.message)));
        driver.clickDialog(android.R.id.button1);
        viewer.findViewById(R.id.btn_header_back).performClick();
        controller.pause().stop().destroy();
        driver.idle();
        // These ids come from the app's own R, not the viewer's, because the bookshelf screens
        // belong to the app.
        driver.click(driver.find(com.belrilor.dbviewer.R.id.button_menu));
        driver.click(driver.find(com.belrilor.dbviewer.R.id.menu_item_favorite));
        android.widget.GridView favourites = driver.find(com.belrilor.dbviewer.R.id.lst_book_favorite);
        // The wait needs a laid-out child as well as the adapter count, since getChildAt(0) is
        // used next.
        driver.waitFor("favourite listed", 10000, () -> favourites.getAdapter() != null
                && favourites.getAdapter().getCount() == 1 && favourites.getChildCount() == 1);
        assertEquals("[Page 2]", AppDriver.describe(favourites.getChildAt(0).findViewById(com.belrilor.dbviewer.R.id.tv_book_page)));
        favourites.performItemClick(favourites.getChildAt(0), 0, 0);
        driver.idle();
        driver.click(driver.dialog().findViewById(com.belrilor.dbviewer.R.id.btn_see_mybookshelf));
        Activity reopened = ViewerSteps.startNext(driver, "ViewDBActivity").get();
        driver.waitFor("page 2", 20000, () -> ViewerSteps.shownImageWidth(reopened) == 400);
        // The reopened viewer starts at item 1, the favourite's page.
        assertEquals(1, ((ViewPager) reopened.findViewById(R.id.vp_page)).getCurrentItem());
    }

    /**
     * The favourite's create date must begin with the day of the click, in the format built by
     * day.
     */
    @Test
    public void favouriteIsStoredWithTheDayItWasAdded() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = openBookOne(driver).get();
        // Days are taken before and after the click, so a day change during the click still
        // passes.
        String before = day(java.util.Calendar.getInstance());
        driver.click(viewer.findViewById(R.id.iv_footer_favorite));
        String after = day(java.util.Calendar.getInstance());
        String date = new com.belrilor.dbviewer.model.database.FavoriteDbAccess().getAllFavorite().get(0).getCreateDate();
        // The stored date is the failure message, shown if neither day matches.
        assertTrue(date, date.startsWith(before) || date.startsWith(after));
    }

    /** The favourite's date as stored: year/month/day without padding, January is 1. */
    /** Clips the default area of the shown page and waits for its row in t_clipping. */
    private static void clipDefaultArea(AppDriver driver, Activity viewer, String bookId) {
        // The clipping area opens with its default rectangle; settling lets it appear before OK is
        // pressed.
        driver.click(viewer.findViewById(R.id.iv_footer_clipping));
        ViewerSteps.settle(driver);
        driver.click(button(viewer, R.string.view_db_button_ok_clipping));
        driver.clickDialog(android.R.id.button1);
        // The wait ends at the first t_clipping row for the book, whichever page it is on.
        driver.waitFor("clipping stored", 20000,
                () -> row("SELECT file_path FROM t_clipping WHERE book_id = ?", bookId) != null);
    }

    /**
     * Calendar.MONTH is zero-based, hence +1; the trailing space stops day 1 from also matching
     * days 10 to 19 as a prefix.
     */
    private static String day(java.util.Calendar now) {
        return now.get(java.util.Calendar.YEAR) + "/" + (now.get(java.util.Calendar.MONTH) + 1) + "/"
                + now.get(java.util.Calendar.DATE) + " ";
    }

    /**
     * Two prints of one page, one with stickies only and one with memos only, must each show only
     * their own ink.
     */
    @Test
    public void printWritesTheImageWithTheChosenStickiesAndMemos() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = openBookOne(driver).get();
        // Real frame drawing is switched on so that views get laid out and drawn as on a display.
        driver.drawFrames(true);
        addSticky(driver, viewer, R.id.item_sticky_red);
        StickyNoteFrameLayout note = stickies(viewer).get(0);
        // The note must be laid out, or it has no size to be drawn into the print.
        driver.waitFor("sticky note laid out", 5000, note::isLaidOut);
        ViewerSteps.settle(driver);
        driver.click(viewer.findViewById(R.id.iv_footer_memo));
        DrawBook memo = ViewerSteps.views(viewer.getWindow().getDecorView(), DrawBook.class, v -> true).get(0);
        driver.click(viewer.findViewById(R.id.iv_color_blue));
        // A horizontal blue stroke 60 px above the memo's bottom edge, from 40 px inside its left
        // edge to 40 px inside its right.
        ViewerSteps.drag(driver, memo, 40, memo.getHeight() - 60, memo.getWidth() - 40, memo.getHeight() - 60);
        driver.click(viewer.findViewById(R.id.btn_close_memo2));
        // The sticky's red is compared pixel for pixel, so the exact colour resource value is
        // needed.
        int red = viewer.getColor(R.color.viewdb_sticky_note_red);
        android.graphics.Bitmap stickiesOnly = print(driver, viewer, true, false);
        android.graphics.Bitmap memosOnly = print(driver, viewer, false, true);
        // Over 1000 exact-red pixels with stickies on and none without them, and the reverse for
        // the memo's blue.
        assertTrue(redPixels(stickiesOnly, red) > 1000);
        assertEquals(0, redPixels(memosOnly, red));
        assertTrue(memoPixels(memosOnly) > 1000);
        assertEquals(0, memoPixels(stickiesOnly));
    }

    /**
     * The link drawn over page 1 must be visible again after a print.
     */
    @Test
    public void printShowsThePageLinkAgainAfterwards() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = openBookOne(driver).get();
        driver.drawFrames(true);
        driver.waitFor("page 1 link", 20000, () -> links(viewer).size() > 0);
        print(driver, viewer, true, false);
        assertEquals(View.VISIBLE, links(viewer).get(0).getVisibility());
    }

    /**
     * Every link view in the viewer's window, found by type.
     */
    static List<LinkContent> links(Activity viewer) {
        return ViewerSteps.views(viewer.getWindow().getDecorView(), LinkContent.class, v -> true);
    }

    /**
     * A pen stroke and a blue rectangle are drawn, saved to a file and a t_memo row, and drawn
     * again after the viewer is reopened.
     */
    @Test
    public void memoStrokeAndRectangleAreSavedAndShownAgainOnThePage() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        ActivityController<? extends Activity> controller = openBookOne(driver);
        Activity viewer = controller.get();
        driver.drawFrames(true);
        ViewerSteps.settle(driver);
        driver.click(viewer.findViewById(R.id.iv_footer_memo));
        DrawBook memo = ViewerSteps.views(viewer.getWindow().getDecorView(), DrawBook.class, v -> true).get(0);
        float cx = memo.getWidth() / 2f;
        float cy = memo.getHeight() / 2f;
        // The first stroke uses the pen type and colour the memo starts with.
        ViewerSteps.drag(driver, memo, cx - 60, cy - 60, cx + 60, cy - 20);
        driver.click(viewer.findViewById(R.id.iv_type_rect));
        driver.click(viewer.findViewById(R.id.iv_color_blue));
        // the pen preview beside the tools shows the blue rectangle
        View demo = viewer.findViewById(R.id.sv_demo);
        // The preview is drawn through its parent, and its pixels are then cut out at the
        // preview's bounds within the parent.
        View tools = (View) demo.getParent();
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(tools.getWidth(), tools.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        tools.draw(new android.graphics.Canvas(drawn));
        assertTrue(memoPixels(android.graphics.Bitmap.createBitmap(drawn, demo.getLeft(), demo.getTop(),
                demo.getWidth(), demo.getHeight())) > 100);
        ViewerSteps.drag(driver, memo, cx - 50, cy, cx + 50, cy + 60);
        String[][] saved = new String[1][];
        // each stroke's save runs on the memo's own thread; its count of pending saves falls to 0
        driver.waitFor("memo stored", 20000, () -> (int) ReflectionHelpers.getField(memo, "mCountTask") == 0
                && (saved[0] = row(
                "SELECT file_path, page_number FROM t_memo WHERE book_id = ?", "SAMPLE001")) != null
                && new java.io.File(saved[0][0]).length() > 0);
        assertEquals("1", saved[0][1]);
        // The saved image holds more than 100 non-transparent pixels, i.e. the strokes.
        assertTrue(inkedPixels(android.graphics.BitmapFactory.decodeFile(saved[0][0])) > 100);
        driver.click(viewer.findViewById(R.id.btn_close_memo2));
        viewer.findViewById(R.id.btn_header_back).performClick();
        controller.pause().stop().destroy();
        Activity reopened = openBookOne(driver).get();
        // The reopened viewer's memo view draws the stored memo on its own, without a new stroke.
        DrawBook shown = ViewerSteps.views(reopened.getWindow().getDecorView(), DrawBook.class, v -> true).get(0);
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(shown.getWidth(), shown.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        shown.draw(new android.graphics.Canvas(frame));
        assertTrue(inkedPixels(frame) > 100);
    }

    /**
     * The help screen loads a page from the external files directory, and the WebView's last
     * loaded URL must be that file's URL.
     */
    @Test
    public void helpDownloadsTheServersPagesAndShowsThem() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = openBookOne(driver).get();
        ViewerSteps.settle(driver);
        ViewerSteps.menu(driver, viewer, R.id.item_help);
        Activity help = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        java.io.File page = new java.io.File(help.getExternalFilesDir(null), "help/android_help/book/index_en.html");
        android.webkit.WebView web = help.findViewById(R.id.wv_help);
        driver.waitFor("help page shown", 20000,
                () -> ("file://" + page.getPath()).equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(page.length() > 0);
    }

    /**
     * Counts pixels with any alpha above 0, i.e. anything drawn on a transparent bitmap.
     */
    static int inkedPixels(android.graphics.Bitmap image) {
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                count += android.graphics.Color.alpha(image.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return count;
    }

    /** Prints from the footer with the sticky and memo boxes as asked; returns the printed image. */
    static android.graphics.Bitmap print(AppDriver driver, Activity viewer, boolean stickies, boolean memos) {
        // The old image is deleted first, so the length check below can only pass for this print.
        java.io.File image = new java.io.File(viewer.getExternalFilesDir(null), "print_image.png");
        image.delete();
        ViewerSteps.settle(driver);
        driver.click(viewer.findViewById(R.id.iv_footer_printing));
        android.widget.CheckBox box = driver.dialog().findViewById(R.id.cb_print_sticky);
        // The box is clicked only when its state differs, so it ends up as asked whatever the
        // dialog remembered.
        if (box.isChecked() != stickies) {
            driver.click(box);
        }
        android.widget.CheckBox memoBox = driver.dialog().findViewById(R.id.cb_print_memo);
        if (memoBox.isChecked() != memos) {
            driver.click(memoBox);
        }
        driver.click(driver.dialog().findViewById(R.id.btn_print));
        // the viewer hides its footer while it captures the page and shows it again once the
        // print task has written the whole image, right before it hands the image to the printer
        View footer = viewer.findViewById(R.id.footer);
        // The footer coming back is the only sign awaited that the image file is complete.
        driver.waitFor("printed image", 20000, () -> footer.getVisibility() == View.VISIBLE);
        assertTrue(image.length() > 0);
        return android.graphics.BitmapFactory.decodeFile(image.getPath());
    }

    /** Pixels of the half-transparent blue pen over the white page (the news box is pure blue). */
    static int memoPixels(android.graphics.Bitmap image) {
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int pixel = image.getPixel(x, y);
                count += android.graphics.Color.blue(pixel) > android.graphics.Color.red(pixel) + 60
                        && android.graphics.Color.green(pixel) > 170 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Counts pixels whose full ARGB value equals red exactly, so a blended edge does not count.
     */
    static int redPixels(android.graphics.Bitmap image, int red) {
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                count += image.getPixel(x, y) == red ? 1 : 0;
            }
        }
        return count;
    }

    /** Taps the footer's sticky button and the colour in the popup it shows. */
    static void addSticky(AppDriver driver, Activity viewer, int colour) {
        // Settling first lets earlier gestures come to rest before the footer button is tapped.
        ViewerSteps.settle(driver);
        driver.click(viewer.findViewById(R.id.iv_footer_sticky));
        // The colour choices sit in the latest popup window the app showed.
        driver.click(shadowOf(driver.app).getLatestPopupWindow().getContentView().findViewById(colour));
    }

    /**
     * The first Button under the decor view whose text equals the string resource; get(0) throws
     * if there is none.
     */
    static View button(Activity activity, int text) {
        return ViewerSteps.views(activity.getWindow().getDecorView(), android.widget.Button.class,
                v -> v.getText().toString().equals(activity.getString(text))).get(0);
    }

    /**
     * Idling first lets the adapter's changes arrive; the exact 320×470 measure and layout then
     * create the row views.
     */
    static void layout(AppDriver driver, ListView list) {
        driver.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
    }

    /**
     * The viewer is ready once page 1 shows at level 2 (400 px) and its window has focus.
     */
    static ActivityController<? extends Activity> openBookOne(AppDriver driver) {
        ActivityController<? extends Activity> controller = ViewerSteps.openFromBookshelf(driver, "Sample Book One");
        driver.waitFor("page 1", 20000, () -> ViewerSteps.shownImageWidth(controller.get()) == 400);
        // the host gives the shown window the focus
        controller.windowFocusChanged(true);
        driver.idle();
        return controller;
    }

    static List<StickyNoteFrameLayout> stickies(Activity viewer) {
        return ViewerSteps.views(viewer.getWindow().getDecorView(), StickyNoteFrameLayout.class, v -> true);
    }

    /** The first row of a query on the viewer's database, or null. */
    static String[] row(String sql, String... args) {
        // A separate read-only connection is opened for each query; the finally block always
        // closes it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("ViewBookDb.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // try-with-resources closes the cursor before finally closes the database.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Every column is read as a string, so numbers come back as text such as "1".
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
            return row;
        } finally {
            db.close();
        }
    }
}
