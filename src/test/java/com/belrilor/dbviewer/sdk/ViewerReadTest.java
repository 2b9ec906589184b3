package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import androidx.viewpager.widget.ViewPager;

/** Job "open a book and read it": pages, seek bar, swipe, zoom levels, spreads, curl mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerReadTest {

    @Test
    public void downloadedBookShowsPagesTurnedBySeekBarAndSwipe() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        // page 1 at level 2: the 200 px wide thumbnail size doubled, merged from its slices
        driver.waitFor("page 1 at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        assertEquals("Sample Book One", ((TextView) viewer.findViewById(R.id.tv_header_title)).getText().toString());

        // the seek bar's thumb dragged to the last page
        ViewPager pager = viewer.findViewById(R.id.vp_page);
        ViewerSteps.seekTo(driver, viewer.findViewById(R.id.sb_controll_page), 2);
        assertEquals(2, pager.getCurrentItem());
        driver.waitFor("page 3 shown", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        assertEquals("Page 3", ((TextView) viewer.findViewById(R.id.tv_current_page_name)).getText().toString());
        // a swipe to the right goes back one page
        ViewerSteps.drag(driver, viewer.findViewById(R.id.fl_content), 40, 200, 280, 200);
        assertEquals(1, pager.getCurrentItem());
        driver.waitFor("page 2 shown", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        // a pinch to zoom 4 asks for level 4 (800 px)
        ViewerSteps.pinch(driver, viewer.findViewById(R.id.fl_content), 5.5f);
        driver.waitFor("page 2 at level 4", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 800);
    }

    @Test
    public void onlineBookShowsPagesFromDownloadedSlices() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openOnline(driver, "http://books.example/lib/SAMPLE001").get();
        driver.waitFor("online page 1 at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        assertEquals("Sample Book One", ((TextView) viewer.findViewById(R.id.tv_header_title)).getText().toString());
        ViewerSteps.drag(driver, viewer.findViewById(R.id.fl_content), 280, 200, 40, 200);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.vp_page)).getCurrentItem());
        driver.waitFor("online page 2 at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
    }
}
