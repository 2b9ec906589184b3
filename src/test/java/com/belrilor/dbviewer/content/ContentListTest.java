/*
 * Drives the viewer's content-list screen under Robolectric and checks what it lists, what it
 * queues and which page it returns. The static helpers open the list from the viewer's header
 * popup menu, lay its ListView out so rows exist as child views, and find a row by content name.
 * The other download tests in this package reuse these helpers. The tests read queued items back
 * through DownloadItemDbAccess and hand the list's result to the viewer by hand to see the page
 * turn. The last test queues the same file twice to reach the overwrite prompt.
 */
package com.belrilor.dbviewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.List;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.model.database.DownloadItemDbAccess;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.ViewerSteps;
import com.belrilor.dbviewer.sdk.model.ContentListModel;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.LinkContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Job "content list": the viewer's list of the book's contents, jump to a page, queue a download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentListTest {

    /** The viewer's menu, its "content list" item, and the list screen it starts. */
    static ActivityController<? extends Activity> openContentList(AppDriver driver, Activity viewer) {
        // The header button opens a PopupMenu. The latest one is taken from its shadow, and its
        // item listener is called directly with the content-list item, as a tap on that item
        // would.
        driver.click(viewer.findViewById(R.id.btn_header_menu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(R.id.item_content_list);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        // The list screen is started for a result, so its intent is read from the viewer's next
        // started-for-result activity and started through the driver; a test that needs the result
        // passes it back to the viewer itself.
        return driver.startActivity(shadowOf(viewer).getNextStartedActivityForResult().intent);
    }

    /**
     * Lays the list out at 480 by 2000 pixels so its rows exist as child views before anyone reads
     * them. Layout starts at the top, so getChildAt(i) lines up with adapter position i for the
     * rows that fit.
     */
    static ListView rows(ActivityController<? extends Activity> list, AppDriver driver) {
        ListView view = list.get().findViewById(R.id.lv_content_list);
        // Both measure specs are 0, which is MeasureSpec.UNSPECIFIED, so the list measures to its
        // own wish before the fixed layout bounds are applied.
        view.measure(0, 0);
        view.layout(0, 0, 480, 2000);
        driver.idle();
        return view;
    }

    /**
     * Searches the adapter linearly by ContentListModel content name and returns the first
     * matching position, so a repeated name only ever finds its first row. A missing name fails
     * the test with an AssertionError instead of returning -1.
     */
    static int row(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((ContentListModel) rows.getAdapter().getItem(i)).getContentName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void listsBookContentsQueuesOneAndJumpsToItsPage() {
        AppDriver driver = AppDriver.launch();
        ActivityController<? extends Activity> viewer = EmbeddedContentTest.openSample001(driver);
        ActivityController<? extends Activity> list = openContentList(driver, viewer.get());
        ListView rows = rows(list, driver);

        // embed.txt's images and HTML, movie.txt's video and audio, link.txt's upload, by page then name
        assertEquals("7", ((TextView) list.get().findViewById(R.id.total_item)).getText().toString());
        // With seven rows, positions 0 and 6 are the two ends, so badge.png first and guide last
        // pin both ends of the sort order, and page and clip fix points in between.
        assertEquals(0, row(rows, "badge.png"));
        assertEquals(1, row(rows, "page"));
        assertEquals(5, row(rows, "clip"));
        assertEquals(6, row(rows, "guide"));

        // the download button queues the video in the app's downloaded contents
        driver.click(rows.getChildAt(row(rows, "clip")).findViewById(R.id.iv_item_content_list_download));
        // The toast names the queued file, so its text must contain clip.mp4.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("clip.mp4"));
        // A fresh DownloadItemDbAccess reads the stored queue. Exactly one entity proves the
        // button queued only the clip, and its URL suffix and video type tie it to the movie
        // content.
        List<DownloadItemEntity> queued = new DownloadItemDbAccess().getAllDownloadItem();
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).getUrl().endsWith("/movie/clip/clip.mp4"));
        assertEquals(DownloadItemEntity.DOWNLOAD_TYPE_VIDEO, queued.get(0).getType());

        // a tap on the row returns its page, and the viewer turns to it
        driver.click(rows.getChildAt(row(rows, "clip")).findViewById(R.id.rl_content_list));
        // The row tap finishes the list screen. Because the test drives the activities itself, the
        // list's result code and intent are delivered to the viewer with receiveResult, as a real
        // return would.
        assertTrue(list.get().isFinishing());
        shadowOf(viewer.get()).receiveResult(list.get().getIntent(),
                shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        driver.idle();
        SeekBar pages = viewer.get().findViewById(R.id.sb_controll_page);
        // The viewer's page SeekBar shows where it turned, and its progress must be 2 after the
        // clip's row was chosen.
        assertEquals(2, pages.getProgress());
    }

    @Test
    public void menuOffersTheContentListOfABookOpenedAfterABookWithoutContents() {
        // A book without contents is opened first and left through its back button with its
        // activity destroyed, so the second book is opened after a viewer that had no content
        // list.
        AppDriver driver = ViewerSteps.launchToBookshelf();
        ActivityController<? extends Activity> furniture = ViewerSteps.openFromBookshelf(driver, "Furniture Sample");
        furniture.get().findViewById(R.id.btn_header_back).performClick();
        furniture.pause().stop().destroy();
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        ViewGroup layer = viewer.findViewById(R.id.fl_content);
        // Polls for up to 20000 until page 1's layer holds at least one LinkContent view, so the
        // menu is checked only once the book's contents are in place.
        driver.waitFor("page 1 contents", 20000,
                () -> EmbeddedContentTest.children(layer, LinkContent.class).size() > 0);
        driver.click(viewer.findViewById(R.id.btn_header_menu));
        // The latest PopupMenu is the one this click opened, and its content-list item must be
        // visible.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_content_list).isVisible());
    }

    @Test
    public void queueingAFileNameAgainAsksToOverwriteAndRequeuesTheOneItem() {
        AppDriver driver = AppDriver.launch();
        ActivityController<? extends Activity> viewer = EmbeddedContentTest.openSample001(driver);
        ListView rows = rows(openContentList(driver, viewer.get()), driver);
        // The first badge download is a copy into the app's external files "download" folder. The
        // test waits for that file before queuing the same name a second time.
        driver.click(rows.getChildAt(row(rows, "badge.png")).findViewById(R.id.iv_item_content_list_download));
        File copy = new File(driver.app.getExternalFilesDir(null), "download/badge.png");
        driver.waitFor("first copy", 10000, copy::isFile);

        driver.click(rows.getChildAt(row(rows, "badge.png")).findViewById(R.id.iv_item_content_list_download));
        // Queuing a name that is already there shows an AlertDialog, and its positive button must
        // carry the app's overwrite string.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(driver.app.getString(com.belrilor.dbviewer.R.string.bnt_duplicate_item_download_overwite),
                prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        driver.click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));

        // After the overwrite the store still holds one entity, back in download-queue status, and
        // the old copy has been removed. Overwriting therefore requeues the existing item rather
        // than adding a second one.
        List<DownloadItemEntity> queued = new DownloadItemDbAccess().getAllDownloadItem();
        assertEquals(1, queued.size());
        assertEquals(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOAD_QUEUE, queued.get(0).getStatus());
        assertFalse(copy.exists());
    }
}
