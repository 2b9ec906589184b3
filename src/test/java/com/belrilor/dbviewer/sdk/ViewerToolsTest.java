package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.sdk.ui.widget.StickyNoteFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The viewer's tools: sticky notes, clippings, memo drawing, settings, print, favourite, help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerToolsTest {

    @Test
    public void stickyNoteIsWrittenResizedStoredAndBackAfterReopening() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        ActivityController<? extends Activity> controller = openBookOne(driver);
        Activity viewer = controller.get();
        driver.click(viewer.findViewById(R.id.iv_footer_sticky));
        PopupWindow popup = shadowOf(driver.app).getLatestPopupWindow();
        driver.click(popup.getContentView().findViewById(R.id.item_sticky_yellow));
        StickyNoteFrameLayout note = stickies(viewer).get(0);
        ViewerSteps.views(note, EditText.class, v -> true).get(0).setText("Buy milk");
        int width = note.getWidth();
        View handle = ViewerSteps.views(note, ImageView.class, v -> !(v instanceof ImageButton)).get(0);
        ViewerSteps.drag(driver, note, handle.getLeft() + 10, handle.getTop() + 10, handle.getLeft() + 110, handle.getTop() + 110);
        assertEquals(width + 100, note.getWidth());
        String[] row = row("SELECT sticky_content, size_width FROM t_sticky_note WHERE book_id = ?", "SAMPLE001");
        assertEquals("Buy milk", row[0]);
        viewer.findViewById(R.id.btn_header_back).performClick();
        controller.pause().stop().destroy();
        viewer = openBookOne(driver).get();
        note = stickies(viewer).get(0);
        assertEquals("Buy milk", note.getText());
        driver.click(ViewerSteps.views(note, ImageButton.class, v -> true).get(0));
        assertEquals(0, stickies(viewer).size());
        assertEquals(null, row("SELECT sticky_content FROM t_sticky_note WHERE book_id = ?", "SAMPLE001"));
    }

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
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("ViewBookDb.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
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
