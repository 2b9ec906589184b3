package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Jobs "page list", "catalog" and "text search": the viewer's overlays that jump to a page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerListsTest {

    @Test
    public void pageListShowsThumbnailsAndJumpsToTheTappedPage() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppDriver driver = ViewerSteps.launchToBookshelf();
        Activity viewer = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        driver.waitFor("page 1", 20000, () -> ViewerSteps.shownImageWidth(viewer) == 400);
        ViewerSteps.menu(driver, viewer, R.id.item_page_list);
        Activity list = ViewerSteps.startNext(driver, "BaseFragmentActivity").get();
        // the thumbnails of jpg_s (100 px wide), each with its tap
        List<ImageView>[] thumbs = new List[1];
        driver.waitFor("three thumbnails", 20000, () -> (thumbs[0] = ViewerSteps.views(list.getWindow().getDecorView(),
                ImageView.class, v -> v.hasOnClickListeners() && v.getDrawable() instanceof BitmapDrawable
                        && v.getDrawable().getIntrinsicWidth() == 100)).size() == 3);
        thumbs[0].get(2).performClick();
        ViewerSteps.deliverResult(driver, list, viewer);
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.vp_page)).getCurrentItem());
    }
}
