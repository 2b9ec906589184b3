/*
 * These Robolectric tests cover reading a book in the viewer. Each test launches the app to the
 * bookshelf and opens a book, either from the bookshelf or through a view-online link. It then
 * gestures on the viewer and checks the pager's or curl view's page indices. All steps and
 * readings go through ViewerSteps. The width of the shown page image is the sign the tests wait
 * on: each drawn page level gives a known width, and the 20 s waits let the page threads finish.
 */
package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.ui.fragment.ViewPagerOneFragment;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import androidx.viewpager.widget.ViewPager;

/** Job "open a book and read it": pages, seek bar, swipe, zoom levels, spreads, curl mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerReadTest {

    /**
     * Portrait reading through the swipe pager: the item index changes as soon as a gesture ends,
     * but the image arrives later, so each move is followed by a width wait.
     */
    @Test
    public void downloadedBookShowsPagesTurnedBySeekBarAndSwipe() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        // get() yields the started viewer activity, on which every later view lookup is made.
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        // page 1 at level 2: the 200 px wide thumbnail size doubled, merged from its slices
        driver.waitFor("page 1 at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        assertEquals("Sample Book One", ((TextView) viewer.findViewById(R.id.tv_header_title)).getText().toString());

        // the seek bar's thumb dragged to the last page
        ViewPager pager = viewer.findViewById(R.id.vp_page);
        // Progress 2 is the third page, pager item 2; seekTo starts its drag at the thumb's
        // current position, so the call works from any page.
        ViewerSteps.seekTo(driver, viewer.findViewById(R.id.sb_controll_page), 2);
        assertEquals(2, pager.getCurrentItem());
        // The pager index is already 2 here; the wait is for the new page's image at level 2.
        driver.waitFor("page 3 shown", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        // Page names are one-based: pager item 2 is titled "Page 3".
        assertEquals("Page 3", ((TextView) viewer.findViewById(R.id.tv_current_page_name)).getText().toString());
        // a swipe to the right goes back one page
        ViewerSteps.drag(driver, viewer.findViewById(R.id.fl_content), 40, 200, 280, 200);
        // The drag from x 40 to 280 moves the finger rightward, taking the pager from item 2 back
        // to item 1.
        assertEquals(1, pager.getCurrentItem());
        driver.waitFor("page 2 shown", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        // a pinch to zoom 4 asks for level 4 (800 px)
        ViewerSteps.pinch(driver, viewer.findViewById(R.id.fl_content), 5.5f);
        driver.waitFor("page 2 at level 4", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 800);
    }

    /**
     * Checks that after a pinch the finger still down pans the zoomed image, read from the page
     * ImageView's matrix.
     */
    @Test
    public void theFingerLeftAfterAPinchPansTheZoomedPage() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        driver.waitFor("page 1 at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        View content = viewer.findViewById(R.id.fl_content);
        // Pan and zoom show up in this ImageView's image matrix, which translationX reads.
        android.widget.ImageView page = ViewerSteps.shownPage(viewer).getView().findViewById(R.id.iv_page);
        float cx = content.getWidth() / 2f;
        float cy = content.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        // two fingers spread from 100 to 500 px apart, then the second one lifts
        content.dispatchTouchEvent(ViewerSteps.twoFingers(down, down, MotionEvent.ACTION_DOWN, 1, cx, cy, 50));
        // The pointer index 1 sits in the action's index bits, so this event reads as the second
        // finger (id 1) going down at cx + 50.
        content.dispatchTouchEvent(ViewerSteps.twoFingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 50));
        // Twenty moves raise half by 10 each, from 60 to 250, so the fingers end 500 px apart.
        for (int i = 1; i <= 20; i++) {
            content.dispatchTouchEvent(ViewerSteps.twoFingers(down, down + 10 + i * 20, MotionEvent.ACTION_MOVE, 2,
                    cx, cy, 50 + 10 * i));
        }
        // A pointer-up event still carries both pointers; the index bits say that pointer 1 is the
        // one leaving.
        content.dispatchTouchEvent(ViewerSteps.twoFingers(down, down + 430, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 250));
        // The baseline is taken after the lift, so only the later one-finger movement counts.
        float zoomed = translationX(page);
        // the first finger, still down, moves 60 px to the right: the page follows it
        for (int i = 1; i <= 10; i++) {
            // Only pointer 0 is sent, at cx - 250 + 6i: 6 px per step, 60 px after ten steps.
            content.dispatchTouchEvent(ViewerSteps.twoFingers(down, down + 430 + i * 20, MotionEvent.ACTION_MOVE, 1,
                    cx + 6 * i, cy, 250));
        }
        // The page must move by the finger's 60 px, within 1 px.
        assertEquals(zoomed + 60, translationX(page), 1);
        content.dispatchTouchEvent(ViewerSteps.twoFingers(down, down + 650, MotionEvent.ACTION_UP, 1, cx + 60, cy, 250));
        // Settling after the final up lets any scroll or animation the gesture started finish
        // before the test ends.
        ViewerSteps.settle(driver);
    }

    /**
     * Reads the horizontal offset, in pixels, of the drawn image from the 3×3 matrix values.
     */
    private static float translationX(android.widget.ImageView page) {
        float[] values = new float[9];
        page.getImageMatrix().getValues(values);
        return values[android.graphics.Matrix.MTRANS_X];
    }

    @Test
    public void onlineBookShowsPagesFromDownloadedSlices() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openOnline(driver, "http://books.example/lib/SAMPLE001").get();
        driver.waitFor("online page 1 at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        assertEquals("Sample Book One", ((TextView) viewer.findViewById(R.id.tv_header_title)).getText().toString());
        // Dragging from x 280 to 40 is a leftward swipe, which goes forward to item 1.
        ViewerSteps.drag(driver, viewer.findViewById(R.id.fl_content), 280, 200, 40, 200);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.vp_page)).getCurrentItem());
        driver.waitFor("online page 2 at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
    }

    /**
     * In landscape this book is read through the curl view; the pager is hidden.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeCurlModeTurnsSpreadsOfTheDefaultRealTimeSetting() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        CurlView curl = viewer.findViewById(R.id.curl1);
        // the book allows both move types and the setting "real time" is on by default
        driver.waitFor("cover spread at level 2", 20000, () -> curl.mPageRight.getTexturePage().getLevel(1) == 2);
        assertEquals(View.VISIBLE, curl.getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.vp_page).getVisibility());
        // The cover spread holds page indices 0 (left) and 1 (right).
        assertEquals(new Point(0, 1), curl.getLeftRightPageIndex());
        // A leftward drag turns one sheet, so both indices advance by 2.
        ViewerSteps.drag(driver, viewer.findViewById(R.id.fl_content), 400, 150, 60, 150);
        assertEquals(new Point(2, 3), curl.getLeftRightPageIndex());
        driver.waitFor("pages 2 and 3 at level 2", 20000, () -> curl.mPageLeft.getTexturePage().getIndex(1) == 2
                && curl.mPageLeft.getTexturePage().getLevel(1) == 2 && curl.mPageLeft.getTexturePage().getLevel(2) == 2);
        // page 3, the back of the left sheet, alone on the left: drawn the right way round
        assertTrue(ViewerSteps.showsUnmirrored(curl, ViewDBService.getBitmap(3, 2).mBitmap));
    }

    /**
     * A landscape two-page book in the pager: its adapter count of 2 and view mode 2 come from
     * spreads, and a spread at level 2 is 800 px wide.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeTwoPageBookSwipesSpreads() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        // twopage 1, slide only: in landscape the pager shows spreads, the cover alone on the right
        Activity viewer = ViewerSteps.openOnline(driver, "http://demo.example/sample_tabidebito").get();
        ExtendedViewPager pager = viewer.findViewById(R.id.vp_page);
        driver.waitFor("cover spread at level 2", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 800);
        assertEquals(2, pager.getViewMode());
        assertEquals(2, pager.getAdapter().getCount());
        // drawn as the display would, so that each swipe's scroll comes to rest
        driver.drawFrames(true);
        // The cover fragment is kept so that a change of the visible fragment can be told by
        // identity.
        ViewPagerOneFragment cover = ViewerSteps.shownPage(viewer);
        ViewerSteps.drag(driver, viewer.findViewById(R.id.fl_content), 400, 150, 60, 150);
        assertEquals(1, pager.getCurrentItem());
        driver.waitFor("pages 2 and 3 at level 2", 20000, () -> ViewerSteps.shownPage(viewer) != cover
                && ViewerSteps.shownImageWidth(viewer) == 800);
        // a swipe to the right turns back to the cover
        ViewerSteps.drag(driver, viewer.findViewById(R.id.fl_content), 60, 150, 400, 150);
        assertEquals(0, pager.getCurrentItem());
        // Going back to the cover needs only some image in place, so any width above 0 is enough.
        driver.waitFor("cover spread again", 20000, () -> ViewerSteps.shownPage(viewer) == cover
                && ViewerSteps.shownImageWidth(viewer) > 0);
    }
}
