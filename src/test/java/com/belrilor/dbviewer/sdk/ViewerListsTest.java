/*
 * Tests the viewer's overlays that lead to a page, namely page list, table of contents and text
 * search, each opened from the viewer as a BaseFragmentActivity whose result is delivered back so
 * the viewer's ViewPager moves. Each test opens a book and waits until the shown page image is 400
 * wide before opening its overlay. The two online tests open the book by URL, and the last one
 * makes ReplacementServer refuse the search text and leaves the screen before that request ends.
 */
package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.SearchModel;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.ui.activity.BaseFragmentActivity;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.ViewContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ReplacementServer;

/** Jobs "page list", "catalog" and "text search": the viewer's overlays that jump to a page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerListsTest {

    @Test
    public void pageListShowsThumbnailsAndJumpsToTheTappedPage() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        // A shown image 400 px wide is the sign that page 1 has loaded.
        driver.waitFor("page 1", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        ViewerSteps.menu(driver, viewer, R.id.item_page_list);
        Activity list = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        // the thumbnails of jpg_s (100 px wide), each with its tap
        List<ImageView>[] thumbs = new List[1];
        // Thumbnails are clickable ImageViews holding a bitmap of intrinsic width 100; polling
        // ends when exactly three are found.
        driver.waitFor("three thumbnails", 20000, () -> (thumbs[0] = ViewerSteps.views(list.getWindow().getDecorView(),
                ImageView.class, v -> v.hasOnClickListeners() && v.getDrawable() instanceof BitmapDrawable
                        && v.getDrawable().getIntrinsicWidth() == 100)).size() == 3);
        // Index 2 is the third thumbnail, so once the result comes back the pager's 0-based
        // current item must be 2.
        thumbs[0].get(2).performClick();
        ViewerSteps.deliverResult(driver, list, viewer);
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.vp_page)).getCurrentItem());
    }

    @Test
    public void catalogTreeExpandsAndATitleJumpsToItsPage() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        driver.waitFor("page 1", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        ViewerSteps.menu(driver, viewer, R.id.item_table_of_content);
        Activity catalog = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        ListView tree = catalog.findViewById(R.id.lst_content);
        // the top level: Cover and Chapter 1; Chapter 1's arrow shows Section 1.1 below it
        assertEquals(Arrays.asList("Cover", "Chapter 1"), titles(driver, tree));
        // Row 1 is Chapter 1; clicking its iv_expand view inserts its section as row 2.
        ViewerSteps.views(tree.getChildAt(1), View.class, v -> v.getId() == R.id.iv_expand).get(0).performClick();
        assertEquals(Arrays.asList("Cover", "Chapter 1", "Section 1.1"), titles(driver, tree));
        // Tapping Section 1.1's title ends the catalog with that section's page, index 2 in the
        // pager.
        ViewerSteps.views(tree.getChildAt(2), TextView.class, v -> v.getId() == R.id.tv_item).get(0).performClick();
        ViewerSteps.deliverResult(driver, catalog, viewer);
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.vp_page)).getCurrentItem());
    }

    @Test
    public void textSearchFindsPagesByAndOrSortsAndShowsTheHitOnTheTappedPage() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        driver.waitFor("page 1", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        driver.click(viewer.findViewById(R.id.iv_footer_search));
        Activity search = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        SearchView query = search.findViewById(R.id.sv_search);
        ListView results = search.findViewById(R.id.lv_content_list);
        // OR: pages with any word, ascending, then descending after the sort button
        driver.click(search.findViewById(R.id.btn_search_or));
        // Submitting "3 2" in OR mode yields pages 2 and 3, ascending at first; the sort button
        // then reverses them.
        query.setQuery("3 2", true);
        driver.idle();
        assertEquals(Arrays.asList(2, 3), pages(results));
        driver.click(search.findViewById(R.id.iv_search_sort_button));
        assertEquals(Arrays.asList(3, 2), pages(results));
        // AND: only pages with every word
        driver.click(search.findViewById(R.id.btn_search_and));
        // In AND mode only a page holding both "sample" and "2" is kept.
        query.setQuery("sample 2", true);
        driver.idle();
        assertEquals(Arrays.asList(2), pages(results));
        // row 0 is page 2's group, row 1 its first hit
        results.performItemClick(null, 1, 1);
        ViewerSteps.deliverResultOnly(search, viewer);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.vp_page)).getCurrentItem());
        // the blinking hit box of data/highlight/0002.txt ("Sample") over the page
        for (int i = 0; i < 100 && ViewerSteps.views(viewer.findViewById(R.id.fl_content), ViewContent.class,
                v -> true).isEmpty(); i++) {
            ViewerSteps.runTasks(200);
            java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
        }
        assertEquals(1, ViewerSteps.views(viewer.findViewById(R.id.fl_content), ViewContent.class, v -> true).size());
    }

    @Test
    public void onlineBookSearchReopensWithItsKeywordAndShowsTheResultsOnceTheTextArrives() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openOnline(driver, "http://books.example/lib/SAMPLE001").get();
        driver.waitFor("page 1", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        driver.click(viewer.findViewById(R.id.iv_footer_search));
        Activity search = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        ListView results = search.findViewById(R.id.lv_content_list);
        driver.waitFor("page texts", 10000, () -> {
            ((SearchView) search.findViewById(R.id.sv_search)).setQuery("page 3", true);
            return results.getAdapter().getCount() > 0;
        });
        // Backing out of search and delivering its result keeps the keyword in the viewer for the
        // next opening.
        driver.click(search.findViewById(R.id.btn_search_back_button));
        ViewerSteps.deliverResult(driver, search, viewer);
        // the panel opened again searches the kept keyword before txtsearch.txt has come back
        ViewerSteps.settle(driver);
        driver.click(viewer.findViewById(R.id.iv_footer_search));
        Activity again = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        ListView shown = again.findViewById(R.id.lv_content_list);
        // The reopened panel must show rows for page 3 alone, from the keyword "page 3" kept from
        // the last search.
        driver.waitFor("results shown", 10000, () -> shown.getChildCount() > 0);
        assertEquals(Arrays.asList(3), pages(shown));
    }

    @Test
    public void onlineBookSearchLeftBeforeItsTextFailsClosesQuietly() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openOnline(driver, "http://books.example/lib/SAMPLE001").get();
        driver.waitFor("page 1", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        java.util.concurrent.atomic.AtomicBoolean ended = new java.util.concurrent.atomic.AtomicBoolean();
        // Listens on the download request queue for the txtsearch.txt request to end, whatever its
        // outcome.
        DownloadPresenter.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().endsWith("txtsearch.txt")) {
                ended.set(true);
            }
        });
        ReplacementServer server = ReplacementServer.start();
        server.setAccess("SAMPLE001", "cookie"); // txtsearch.txt now answers 403
        try {
            driver.click(viewer.findViewById(R.id.iv_footer_search));
            // the user taps back at once: the screen closes before the main looper runs again
            ActivityController<BaseFragmentActivity> search = Robolectric.buildActivity(BaseFragmentActivity.class,
                    shadowOf(driver.app).getNextStartedActivity()).create().start().resume();
            search.get().onBackPressed();
            search.pause().stop().destroy();
            ViewerSteps.deliverResultOnly(search.get(), viewer);
            // The test passes if that request ends within 10 s after the screen is destroyed, with
            // no error thrown out of the callbacks.
            driver.waitFor("search text request ended", 10000, ended::get);
        } finally {
            // Restores public access so later tests get the search text again.
            server.setAccess("SAMPLE001", "public");
        }
    }

    /** The pages of the hit rows (a page's group row carries the hit count) the list shows. */
    private static List<Integer> pages(ListView list) {
        // Keeps the page number of each row whose end text is null, first occurrence only and in
        // adapter order: such rows for pages 2, 2, 3 give [2, 3].
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SearchModel row = (SearchModel) list.getAdapter().getItem(i);
            if (row.getEndText() == null && !pages.contains(row.getPageNumber())) {
                pages.add(row.getPageNumber());
            }
        }
        return pages;
    }

    private static List<String> titles(AppDriver driver, ListView list) {
        driver.idle();
        // Measuring and laying out at exactly 320 by 470 makes the list create its visible rows,
        // which are then read in child order; titles beyond those rows are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        List<String> titles = new ArrayList<>();
        for (TextView title : ViewerSteps.views(list, TextView.class, v -> v.getId() == R.id.tv_item)) {
            titles.add(title.getText().toString());
        }
        return titles;
    }
}
