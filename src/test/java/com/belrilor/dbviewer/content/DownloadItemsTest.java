/*
 * Exercises the downloaded-contents screen, filled from SAMPLE001's content list opened either
 * online from a stub server or from the local sample. The grid's adapter holds DownloadItemEntity
 * objects whose status the tests read directly while downloads proceed, alongside the files under
 * the app's "download" folder. Taps on an item open dialogs that are answered by button id to
 * hold, pause, resume or delete, and edit mode turns taps into selection. Further tests cover a
 * chunked response, a source that vanishes, a drag persisted to the store, and giving an item a
 * category through the fragment screens.
 */
package com.belrilor.dbviewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import android.widget.ListView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.DownloadItemDbAccess;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.model.entity.SelectCategoryEntity;
import com.belrilor.dbviewer.sdk.ViewerSteps;
import com.belrilor.dbviewer.ui.BookshelfOrderTest;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.adapter.SelectCategoryAdapter;
import com.belrilor.dbviewer.ui.fragment.CategoryListScreen;
import com.belrilor.dbviewer.ui.fragment.DownloadItemScreen;
import com.belrilor.dbviewer.ui.fragment.EditCategoryScreen;
import com.belrilor.dbviewer.ui.fragment.SelectCategoryScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ReplacementServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job "downloaded contents": online items come from the server, pause, resume and delete by tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadItemsTest {

    /** Queues all of SAMPLE001's contents from the content list of the book opened online. */
    static void queueAllOnline(AppDriver driver) {
        // The viewer opens SAMPLE001 from the stub host by URL. A shown image width of 400 is
        // taken as the sign that page 1 has loaded before the list is opened.
        ActivityController<? extends Activity> viewer = ViewerSteps.openOnline(driver, "http://books.example/lib/SAMPLE001");
        driver.waitFor("page 1", 20000, () -> ViewerSteps.shownImageWidth(viewer.get()) == 400);
        ActivityController<? extends Activity> list = ContentListTest.openContentList(driver, viewer.get());
        ListView rows = ContentListTest.rows(list, driver);
        // The online book lists five contents, against seven for the local sample. Waiting for
        // that count keeps download-all from being clicked on a list that is still filling.
        driver.waitFor("contents listed", 10000, () -> rows.getAdapter().getCount() == 5);
        driver.click(list.get().findViewById(com.belrilor.dbviewer.sdk.R.id.iv_content_list_download_all));
        // The list is torn down before the viewer that started it, each through pause, stop and
        // destroy, so only the queued items remain once the helper returns.
        list.pause().stop().destroy();
        viewer.pause().stop().destroy();
        driver.idle();
    }

    /**
     * Finds the item by identity (==), not equals, so the caller must pass an entity taken from
     * this grid's adapter. It clicks the child at the same index, which holds while the grid shows
     * its items from position 0.
     */
    static void tap(AppDriver driver, GridView grid, DownloadItemEntity item) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) == item) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                driver.idle();
                return;
            }
        }
        throw new AssertionError("item not shown " + item.getUrl());
    }

    @Test
    public void onlineItemsPauseResumeToTheEndAndDeleteByTap() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        queueAllOnline(driver);
        // The online queue gives five items, one for each content in the online list.
        GridView grid = DownloadedContentsTest.openDownloadedContents(driver);
        assertEquals(5, grid.getAdapter().getCount());
        DownloadItemEntity clip = DownloadedContentsTest.item(grid, "clip.mp4");
        DownloadItemEntity chime = DownloadedContentsTest.item(grid, "chime.mp3");
        // A URL on the stub host shows these items come from the server rather than from a local
        // source path.
        assertTrue(clip.getUrl().startsWith("http://books.example/"));

        // a tap on the waiting clip holds the queue, "yes" takes it next (status 0); a second tap
        // before the next pass and "yes" pause it (status 3), its partial file kept
        tap(driver, grid, clip);
        // android.R.id.button1 is the dialog's positive button; button2, used further down, is the
        // negative one.
        driver.clickDialog(android.R.id.button1);
        assertEquals(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_RESUME, clip.getStatus());
        tap(driver, grid, clip);
        driver.clickDialog(android.R.id.button1);
        assertEquals(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_PAUSE, clip.getStatus());

        // the others come down from the server, the paused one stays
        DownloadItemEntity badge = DownloadedContentsTest.item(grid, "badge.png");
        // Status NEW is what these tests wait for as fully downloaded. The wait needs both the
        // badge and the chime to reach it while the clip stays paused.
        driver.waitFor("others downloaded", 20000, () -> badge.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_NEW
                && chime.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_NEW);
        File folder = new File(driver.app.getExternalFilesDir(null), "download");
        // The chime is checked against its full 4170 bytes. The paused clip has fewer than 32
        // bytes on disk, the length it reaches once resumed, so its partial file was kept.
        assertEquals(4170, new File(folder, "chime.mp3").length());
        assertTrue(new File(folder, "clip.mp4").length() < 32);
        assertEquals(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_PAUSE, clip.getStatus());

        // a tap on the paused item offers delete / resume / cancel: resume brings it to the end
        tap(driver, grid, clip);
        // In the delete / resume / cancel dialog the negative button, button2, is the resume
        // choice.
        driver.clickDialog(android.R.id.button2);
        driver.waitFor("clip downloaded", 20000, () -> clip.getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_NEW);
        assertEquals(32, new File(folder, "clip.mp4").length());

        // in edit mode a tap selects the chime and delete removes it and its file
        driver.click(driver.find(R.id.button_edit));
        tap(driver, grid, chime);
        driver.click(driver.find(R.id.btn_delete_item));
        driver.clickDialog(android.R.id.button1);
        driver.waitFor("chime deleted", 10000, () -> grid.getAdapter().getCount() == 4);
        assertFalse(new File(folder, "chime.mp3").exists());
        // The clip is looked up again from the grid after the delete and must still be NEW, so
        // deleting one item leaves the others' status alone.
        assertEquals(DownloadItemEntity.DOWNLOAD_STATUS_NEW, DownloadedContentsTest.item(grid, "clip.mp4").getStatus());
    }

    @Test
    public void selectionStaysWithItsItemWhileTheOthersDownload() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        queueAllOnline(driver);
        GridView grid = DownloadedContentsTest.openDownloadedContents(driver);
        DownloadItemEntity clip = DownloadedContentsTest.item(grid, "clip.mp4");
        // the waiting clip is taken next and then paused, as above
        tap(driver, grid, clip);
        driver.clickDialog(android.R.id.button1);
        tap(driver, grid, clip);
        driver.clickDialog(android.R.id.button1);

        // the paused clip, selected in edit mode, is the one deleted after each download has
        // moved to the head of the list
        driver.click(driver.find(R.id.button_edit));
        // The clip is selected while the other four are still downloading, and delete is pressed
        // only after all four are NEW. Finished items move to the head of the list, so positions
        // shift in between. The clip missing from the shown names proves the selection followed
        // the entity, not the grid position.
        tap(driver, grid, clip);
        // getDownloadItemStatus(NEW) returns the stored items in that status. Four of the five
        // means everything but the paused clip has finished.
        driver.waitFor("others downloaded", 20000, () -> new DownloadItemDbAccess()
                .getDownloadItemStatus(DownloadItemEntity.DOWNLOAD_STATUS_NEW).size() == 4);
        driver.click(driver.find(R.id.btn_delete_item));
        driver.clickDialog(android.R.id.button1);
        driver.waitFor("deleted", 10000, () -> grid.getAdapter().getCount() == 4);
        assertFalse(shown(grid).contains("clip.mp4"));
    }

    @Test
    public void contentSentWithoutALengthComesDownWhole() {
        // the server sends the chime chunked, without a Content-Length
        ReplacementServer server = ReplacementServer.start();
        // The chunked setting is cleared in finally, so it does not outlast this test even when an
        // assertion fails.
        server.setChunkedFile("movie/chime/chime.mp3");
        try {
            AppDriver driver = ViewerSteps.launchToBookshelf();
            queueAllOnline(driver);
            DownloadedContentsTest.openDownloadedContents(driver);
            // Five NEW items means every online item finished, the chunked chime included.
            driver.waitFor("all downloaded", 20000, () -> new DownloadItemDbAccess()
                    .getDownloadItemStatus(DownloadItemEntity.DOWNLOAD_STATUS_NEW).size() == 5);
            // The chunked chime must reach the same 4170 bytes as when it is sent with a length.
            assertEquals(4170, new File(driver.app.getExternalFilesDir(null), "download/chime.mp3").length());
        } finally {
            server.setChunkedFile(null);
        }
    }

    @Test
    public void contentWhoseSourceIsGoneIsNotMarkedDownloaded() {
        AppDriver driver = AppDriver.launch();
        // Items queued from the local sample have file paths as URLs, so new File(url) names their
        // source directly.
        DownloadedContentsTest.queueAllFromViewer(driver);
        GridView grid = DownloadedContentsTest.openDownloadedContents(driver);
        DownloadItemEntity badge = DownloadedContentsTest.item(grid, "badge.png");

        // a tap on the waiting image holds the queue while its source goes; "yes" takes it next
        tap(driver, grid, badge);
        // The source is deleted while the hold dialog is still open, so when "yes" is given the
        // downloader takes an item whose source no longer exists.
        assertTrue(new File(badge.getUrl()).delete());
        driver.clickDialog(android.R.id.button1);
        // The wait ends once the badge is first in the grid and out of resume status. It must then
        // be DOWNLOADING, not NEW, so a missing source is never counted as downloaded.
        driver.waitFor("image taken to the head", 20000, () -> grid.getAdapter().getItem(0) == badge
                && badge.getStatus() != DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_RESUME);
        assertEquals(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADING, badge.getStatus());

        // it is tried again until paused; then the others are copied
        tap(driver, grid, badge);
        driver.clickDialog(android.R.id.button1);
        // Six NEW items are all seven except the badge. The badge stays paused, and no copy of it
        // exists in the download folder.
        driver.waitFor("others copied", 20000, () -> new DownloadItemDbAccess()
                .getDownloadItemStatus(DownloadItemEntity.DOWNLOAD_STATUS_NEW).size() == 6);
        assertEquals(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_PAUSE, badge.getStatus());
        assertFalse(new File(driver.app.getExternalFilesDir(null), "download/badge.png").exists());
    }

    /**
     * Lists file names in the grid's adapter order, taking the last path segment of each URL so
     * the result compares directly with stored().
     */
    static List<String> shown(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(new File(((DownloadItemEntity) grid.getAdapter().getItem(i)).getUrl()).getName());
        }
        return names;
    }

    /**
     * Lists the same names in the order getAllDownloadItem returns the stored entities. Equality
     * with shown() means the grid follows the stored order.
     */
    static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (DownloadItemEntity item : new DownloadItemDbAccess().getAllDownloadItem()) {
            names.add(new File(item.getUrl()).getName());
        }
        return names;
    }

    @Test
    public void draggedItemKeepsItsPlace() {
        AppDriver driver = AppDriver.launch();
        DownloadedContentsTest.queueAllFromViewer(driver);
        GridView grid = DownloadedContentsTest.openDownloadedContents(driver);
        // Both counts must reach seven, so no download is still moving an item to the head while
        // the drag runs.
        driver.waitFor("all copied", 20000, () -> stored().size() == 7
                && new DownloadItemDbAccess().getDownloadItemStatus(DownloadItemEntity.DOWNLOAD_STATUS_NEW).size() == 7);
        driver.idle();
        List<String> before = shown(grid);
        assertEquals(before, stored());

        BookshelfOrderTest.dragFirstOntoSecond(driver, grid);

        // The expected order moves the second name to the front: for [a, b, c], remove(1) takes b
        // and add(0, b) gives [b, a, c]. Both the grid and the store must match it afterwards.
        List<String> after = new ArrayList<>(before);
        after.add(0, after.remove(1));
        assertEquals(after, shown(grid));
        assertEquals(after, stored());
    }

    /**
     * Polls until the fragment in container_fragment is an instance of the given class, using the
     * class's simple name as the wait label. Each navigation step has therefore landed before the
     * next find or click.
     */
    static void screen(AppDriver driver, Class<? extends Fragment> type) {
        driver.waitFor(type.getSimpleName(), 20000, () -> type.isInstance(((DBViewer) driver.activity())
                .getSupportFragmentManager().findFragmentById(R.id.container_fragment)));
        driver.idle();
    }

    /**
     * Measures and lays the list out again at its current bounds with EXACTLY specs, so its child
     * rows match the adapter's current data. It then clicks the first row whose AppDriver.describe
     * text contains the label in square brackets, turning the child into its adapter position and
     * id for performItemClick. With no match it fails, giving the whole list's description.
     */
    static void tapRow(AppDriver driver, int listId, String text) {
        AdapterView<?> list = driver.find(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.describe(list.getChildAt(i)).contains("[" + text + "]")) {
                int position = list.getPositionForView(list.getChildAt(i));
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                driver.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.describe(list));
    }

    @Test
    public void itemGivenACategoryIsTheOnlyOneShownUnderIt() {
        AppDriver driver = AppDriver.launch();
        DownloadedContentsTest.queueAllFromViewer(driver);
        GridView grid = DownloadedContentsTest.openDownloadedContents(driver);
        driver.waitFor("all copied", 20000, () -> grid.getAdapter().getCount() == 7
                && DownloadedContentsTest.item(grid, "badge.png").getStatus() == DownloadItemEntity.DOWNLOAD_STATUS_NEW);

        // filter list -> Edit -> New "Images"; back to the downloaded contents
        driver.click(driver.find(R.id.iv_drop_down));
        screen(driver, SelectCategoryScreen.class);
        driver.click(driver.find(R.id.button_new_edit_category_finish));
        screen(driver, CategoryListScreen.class);
        driver.click(driver.find(R.id.button_new_edit_category_finish));
        screen(driver, EditCategoryScreen.class);
        ((EditText) driver.find(R.id.et_category)).setText("Images");
        driver.click(driver.find(R.id.button_new_edit_category_finish));
        screen(driver, CategoryListScreen.class);
        driver.activity().onBackPressed();
        screen(driver, SelectCategoryScreen.class);
        driver.activity().onBackPressed();
        screen(driver, DownloadItemScreen.class);

        // Edit, select the image, add it to Images
        GridView items = driver.find(R.id.lst_data_download);
        driver.click(driver.find(R.id.button_edit));
        tap(driver, items, DownloadedContentsTest.item(items, "badge.png"));
        driver.click(driver.find(R.id.btn_add_download_category_item));
        screen(driver, SelectCategoryScreen.class);
        tapRow(driver, R.id.lv_select_category_content, "Images");
        screen(driver, DownloadItemScreen.class);
        driver.click(driver.find(R.id.button_edit));

        // filter by Images: only the image
        driver.click(driver.find(R.id.iv_drop_down));
        screen(driver, SelectCategoryScreen.class);
        tapRow(driver, R.id.lv_select_category_content, "Images");
        screen(driver, DownloadItemScreen.class);
        GridView filtered = driver.find(R.id.lst_data_download);
        // The filter by Images must leave exactly one item.
        driver.waitFor("filtered", 5000, () -> filtered.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("badge.png"), shown(filtered));

        // selected again, the image opens the category list with its category, Images, checked
        driver.click(driver.find(R.id.button_edit));
        tap(driver, filtered, DownloadedContentsTest.item(filtered, "badge.png"));
        driver.click(driver.find(R.id.btn_add_download_category_item));
        screen(driver, SelectCategoryScreen.class);
        // The adapter's selected position marks the category the selected item already has, and
        // that category must be Images.
        SelectCategoryAdapter categories = (SelectCategoryAdapter) ((ListView) driver.find(R.id.lv_select_category_content)).getAdapter();
        assertEquals("Images", ((SelectCategoryEntity) categories.getItem(categories.getSelectedItemPosition())).getName());
    }
}
