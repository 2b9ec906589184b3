/*
 * Checks that contents queued from the viewer's content list come down in the background and open
 * from the downloaded-contents grid. The helpers queue every SAMPLE001 content through the list's
 * download-all button, open the grid from the app's menu, and find an item by the file name at the
 * end of its URL. They also click an item and capture the intent the app starts. DownloadItemsTest
 * reuses these helpers.
 */
package com.belrilor.dbviewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.ui.activity.PlayMediaActivity;
import com.belrilor.dbviewer.ui.fragment.DownloadItemScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Job "downloaded contents": contents queued in the viewer come down in the background and open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadedContentsTest {

    /** Queues all of SAMPLE001's contents from the viewer's content list and leaves the viewer. */
    static void queueAllFromViewer(AppDriver driver) {
        ActivityController<? extends Activity> viewer = EmbeddedContentTest.openSample001(driver);
        ActivityController<? extends Activity> list = ContentListTest.openContentList(driver, viewer.get());
        // Download-all queues every listed content at once. The list is then torn down before the
        // viewer that opened it.
        driver.click(list.get().findViewById(com.belrilor.dbviewer.sdk.R.id.iv_content_list_download_all));
        list.pause().stop().destroy();
        viewer.pause().stop().destroy();
        driver.idle();
    }

    /**
     * The grid is found only after the menu click, so the caller gets the GridView of the screen
     * that click opened.
     */
    static GridView openDownloadedContents(AppDriver driver) {
        driver.click(driver.find(R.id.menu_item_download_content));
        return driver.find(R.id.lst_data_download);
    }

    /**
     * Matches on the suffix "/" plus the name, so "clip.mp4" does not match an item ending in
     * "bigclip.mp4". The first match is returned, and a missing name fails with an AssertionError.
     */
    static DownloadItemEntity item(GridView grid, String fileName) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DownloadItemEntity item = (DownloadItemEntity) grid.getAdapter().getItem(i);
            if (item.getUrl().endsWith("/" + fileName)) {
                return item;
            }
        }
        throw new AssertionError("no item " + fileName);
    }

    @Test
    public void queuedContentsDownloadInTheBackgroundAndOpen() {
        AppDriver driver = AppDriver.launch();
        queueAllFromViewer(driver);
        GridView grid = openDownloadedContents(driver);
        assertTrue(((androidx.fragment.app.FragmentActivity) driver.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof DownloadItemScreen);
        // The count is checked before the loop, so the loop over seven positions never reads past
        // the adapter. Every item must then be in NEW status.
        driver.waitFor("all downloaded", 20000, () -> {
            if (grid.getAdapter().getCount() != 7) {
                return false;
            }
            for (int i = 0; i < 7; i++) {
                if (((DownloadItemEntity) grid.getAdapter().getItem(i)).getStatus() != DownloadItemEntity.DOWNLOAD_STATUS_NEW) {
                    return false;
                }
            }
            return true;
        });
        File image = new File(driver.app.getExternalFilesDir(null), "download/badge.png");
        assertTrue(image.isFile());

        // a tap opens the new image in an image viewer and marks it seen
        Intent open = open(driver, grid, "badge.png");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/*", open.getType());
        assertEquals(image.getPath(), open.getData().getPath());
        // A tap moves the item from NEW to DOWNLOADED status, which is how "seen" is recorded.
        assertEquals(DownloadItemEntity.DOWNLOAD_STATUS_DOWNLOADED, item(grid, "badge.png").getStatus());

        // the uploaded HTML folder, copied whole, opens its index page in the app's own player
        open = open(driver, grid, "guide");
        assertEquals(PlayMediaActivity.class.getName(), open.getComponent().getClassName());
        File page = new File(driver.app.getExternalFilesDir(null), "download/guide/index.html");
        assertTrue(page.isFile());
        assertEquals(page.getPath(), open.getStringExtra(PlayMediaActivity.MEDIA_FILE_PATH));
        WebView web = driver.startActivity(open).get().findViewById(R.id.mywebview);
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Finds the position by identity against item(). When the name is missing, item() throws on
     * the first pass, before the loop can run past the end. It then clicks the child at that
     * position and returns the next activity started from the application's shadow.
     */
    static Intent open(AppDriver driver, GridView grid, String fileName) {
        int position = 0;
        while (grid.getAdapter().getItem(position) != item(grid, fileName)) {
            position++;
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
        driver.idle();
        return shadowOf(driver.app).getNextStartedActivity();
    }
}
