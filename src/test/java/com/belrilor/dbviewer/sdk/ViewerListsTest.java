package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs "page list", "catalog" and "text search": the viewer's overlays that jump to a page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerListsTest {

    @Test
    public void pageListShowsThumbnailsAndJumpsToTheTappedPage() {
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
        ViewerSteps.views(tree.getChildAt(1), View.class, v -> v.getId() == R.id.iv_expand).get(0).performClick();
        assertEquals(Arrays.asList("Cover", "Chapter 1", "Section 1.1"), titles(driver, tree));
        ViewerSteps.views(tree.getChildAt(2), TextView.class, v -> v.getId() == R.id.tv_item).get(0).performClick();
        ViewerSteps.deliverResult(driver, catalog, viewer);
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.vp_page)).getCurrentItem());
    }

    private static List<String> titles(AppDriver driver, ListView list) {
        driver.idle();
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
