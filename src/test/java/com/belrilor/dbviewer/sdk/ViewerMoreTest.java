/*
 * Covers downloading a book from the viewer and the viewer's own sample screen. The first two
 * tests wait for the footer download button's tag to reach the value each expects, press it, and
 * wait for the shelf's presenter to report the book with status 7. The last test starts
 * MainActivity directly, opens two online samples in turn and checks the page each shows.
 */
package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.sdk.ui.activity.MainActivity;
import com.belrilor.dbviewer.sdk.ui.fragment.ViewPagerOneFragment;
import com.belrilor.dbviewer.ui.activity.DBViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ReplacementServer;

/** Jobs "download the open book from the viewer" and "the viewer's own sample start screen". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerMoreTest {

    @Test
    public void downloadButtonOfOnlineBookPutsItOnTheBookshelf() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        ActivityController<? extends Activity> viewer = ViewerSteps.openOnline(driver, "http://demo.example/sample_tabidebito");
        View download = viewer.get().findViewById(R.id.iv_footer_download);
        // A tag of 3 is the state this test waits for before pressing; after the click, a disabled
        // button means the download was queued.
        driver.waitFor("download offered", 20000, () -> Integer.valueOf(3).equals(download.getTag()));
        driver.click(download);
        driver.waitFor("download queued", 20000, () -> !download.isEnabled());
        DBViewer shelf = (DBViewer) driver.activity();
        // The book is looked up by its folder name on the demo host; status 7 ends the wait.
        driver.waitFor("book downloaded", 30000, () -> {
            BookEntity book = shelf.getBookPresenter().getBook("sample_tabidebito");
            return book != null && book.getBookStatus() == 7;
        });
        driver.back(viewer);
        GridView grid = driver.find(R.id.lst_book_grid);
        // After leaving the viewer, the shelf must show three cells, one of them titled "Travel
        // Sample".
        driver.waitFor("new book on the bookshelf", 20000, () -> grid.getChildCount() == 3
                && !ViewerSteps.views(grid, TextView.class, t -> "Travel Sample".contentEquals(t.getText())).isEmpty());
    }

    @Test
    public void updateButtonOfDownloadedBookFetchesTheNewDownload() throws Exception {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        // ReplacementServer publishes an update for SAMPLE001 before the book is opened, so the
        // viewer can offer it with tag 1.
        ReplacementServer.start().publishUpdate("SAMPLE001");
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        View update = viewer.findViewById(R.id.iv_footer_download);
        driver.waitFor("update offered", 20000, () -> Integer.valueOf(1).equals(update.getTag()));
        // The update dialog may already be showing; the button is pressed only if no dialog is up,
        // then the dialog's positive button confirms.
        if (driver.dialog() == null) {
            driver.click(update);
        }
        driver.clickDialog(android.R.id.button1);
        DBViewer shelf = (DBViewer) driver.activity();
        driver.waitFor("new download on the bookshelf", 30000, () -> {
            BookEntity book = shelf.getBookPresenter().getBook("SAMPLE001");
            // The download counts as new once its download number is 2 and its status is 7.
            return book.getDownloadNumber() == 2 && book.getBookStatus() == 7;
        });
    }

    @Test
    public void sampleScreenOpensOnlineSampleFromDemoHost() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        ActivityController<? extends Activity> main = driver.startActivity(new Intent().setComponent(
                new ComponentName(driver.app, MainActivity.class)));
        driver.click(main.get().findViewById(R.id.btn_online_sample_tabidebito_02));
        Activity viewer = ViewerSteps.startNext(driver, "ViewDBActivity").get();
        driver.waitFor("cover at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) > 0);
        // The viewer's "book" extra must be the demo host's book URL for the tapped sample.
        assertEquals("http://demo.example/sample_tabidebito/book/", viewer.getIntent().getStringExtra("book"));

        // back: the viewer finishes and the host brings the stopped sample screen to the front again
        main.pause().stop();
        viewer.onBackPressed();
        main.restart().resume();
        driver.click(main.get().findViewById(R.id.btn_online_sample_kagu350));
        Activity second = ViewerSteps.startNext(driver, "ViewDBActivity").get();
        driver.waitFor("the Furniture sample's own landscape page", 20000, () -> {
            ViewPagerOneFragment page = ViewerSteps.shownPage(second);
            // A page not yet there, or one without a drawable, keeps the wait going; landscape
            // means an intrinsic width greater than the height.
            Drawable shown = page == null ? null
                    : ((ImageView) page.getView().findViewById(R.id.iv_page)).getDrawable();
            return shown != null && shown.getIntrinsicWidth() > shown.getIntrinsicHeight();
        });
    }
}
