package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.sdk.ui.fragment.ViewPagerOneFragment;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.robolectric.android.controller.ActivityController;

/**
 * The user's and the host's steps into the viewer, shared by the viewer's tests: open a book from
 * the bookshelf or from a view-online link, start the screens the viewer starts, and read the page
 * the viewer shows.
 */
public final class ViewerSteps {

    private ViewerSteps() {
    }

    /** Launches the app and waits for the bookshelf with its two default books unpacked. */
    public static AppDriver launchToBookshelf() {
        // Robolectric's native graphics look up their JNI classes on first use; several page
        // threads doing that at once can abort the JVM ("Class not found: java/nio/LongBuffer"),
        // so the first use happens here, on the main thread.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        AppDriver driver = AppDriver.launch();
        DBViewer viewer = (DBViewer) driver.activity();
        driver.waitFor("bookshelf", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
        GridView grid = driver.find(R.id.lst_book_grid);
        driver.waitFor("default books unpacked", 30000, () -> {
            if (grid.getAdapter() == null || grid.getAdapter().getCount() != 2) {
                return false;
            }
            for (int i = 0; i < 2; i++) {
                int status = ((BookEntity) grid.getAdapter().getItem(i)).getBookStatus();
                if (status < BookEntity.BOOK_STATUS_NOT_AUTHENTICATED || status > BookEntity.BOOK_STATUS_NORMAL) {
                    return false;
                }
            }
            return true;
        });
        return driver;
    }

    /** Taps the bookshelf cell of the book with this title and starts the viewer it asks for. */
    public static ActivityController<? extends Activity> openFromBookshelf(AppDriver driver, String title) {
        GridView grid = driver.find(R.id.lst_book_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((BookEntity) grid.getAdapter().getItem(i)).getBookTitle())) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
                driver.idle();
                return startNext(driver, "ViewDBActivity");
            }
        }
        throw new AssertionError("no book " + title + " on the bookshelf");
    }

    /** Delivers a meclib:// view-online link to the running app and starts the viewer it opens. */
    public static ActivityController<? extends Activity> openOnline(AppDriver driver, String host) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meclib://?host=" + host + "&catalog=book"));
        // the host hands the link to the running launcher activity (singleTask)
        ActivityController<?> launcher = driver.controller();
        launcher.newIntent(link);
        return startNext(driver, "ViewDBActivity");
    }

    /** Starts the next activity the app asked for, which must be of this class (simple name). */
    public static ActivityController<? extends Activity> startNext(AppDriver driver, String simpleName) {
        Intent[] next = new Intent[1];
        driver.waitFor(simpleName + " started", 5000, () -> {
            // the permission controller's requests (no component) are not ours to start
            while ((next[0] = shadowOf(driver.app).getNextStartedActivity()) != null && next[0].getComponent() == null) {
            }
            return next[0] != null;
        });
        Intent intent = next[0];
        assertEquals(simpleName, intent.getComponent().getShortClassName()
                .substring(intent.getComponent().getShortClassName().lastIndexOf('.') + 1));
        return driver.startActivity(intent);
    }

    /** The page fragment the user sees in the swipe pager. */
    public static ViewPagerOneFragment shownPage(Activity viewer) {
        for (Fragment fragment : ((FragmentActivity) viewer).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ViewPagerOneFragment && fragment.getUserVisibleHint() && fragment.getView() != null) {
                return (ViewPagerOneFragment) fragment;
            }
        }
        return null;
    }

    /** Width in pixels of the page image shown, 0 while none. */
    public static int shownImageWidth(Activity viewer) {
        ViewPagerOneFragment page = shownPage(viewer);
        if (page == null) {
            return 0;
        }
        Drawable drawable = ((android.widget.ImageView) page.getView().findViewById(
                com.belrilor.dbviewer.sdk.R.id.iv_page)).getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    /**
     * Whether the view, drawn alone, shows this page image the right way round: where it draws
     * other than its background colour, it is nearer to the image than to the image mirrored.
     */
    public static boolean showsUnmirrored(View view, Bitmap page) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int background = ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
        int left = drawn.getWidth();
        int top = drawn.getHeight();
        int right = 0;
        int bottom = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if (drawn.getPixel(x, y) != background) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        Bitmap shown = Bitmap.createBitmap(drawn, left, top, right - left, bottom - top);
        Bitmap straight = Bitmap.createScaledBitmap(page, shown.getWidth(), shown.getHeight(), true);
        Matrix mirror = new Matrix();
        mirror.preScale(-1, 1);
        return difference(shown, straight) < difference(shown, Bitmap.createBitmap(straight, 0, 0,
                straight.getWidth(), straight.getHeight(), mirror, false));
    }

    private static long difference(Bitmap a, Bitmap b) {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                sum += Math.abs(Color.red(a.getPixel(x, y)) - Color.red(b.getPixel(x, y)));
            }
        }
        return sum;
    }

    /** A one-finger drag over the view from (x1, y1) to (x2, y2) in its own coordinates. */
    public static void drag(AppDriver driver, View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x2, y2, 0));
        settle(driver);
    }

    /** Lets a second pass, so scrolls and animations the gesture started come to rest. */
    public static void settle(AppDriver driver) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        driver.idle();
    }

    /** Drags the seek bar's thumb from where it is to the given progress. */
    public static void seekTo(AppDriver driver, android.widget.SeekBar seekBar, int progress) {
        float track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float from = seekBar.getPaddingLeft() + track * seekBar.getProgress() / seekBar.getMax();
        float to = seekBar.getPaddingLeft() + track * progress / seekBar.getMax();
        drag(driver, seekBar, from, seekBar.getHeight() / 2f, to, seekBar.getHeight() / 2f);
    }

    /** A two-finger pinch around the view's centre, the fingers' distance growing by factor. */
    public static void pinch(AppDriver driver, View view, float factor) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        float start = 100;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(twoFingers(down, down, MotionEvent.ACTION_DOWN, 1, cx, cy, start));
        view.dispatchTouchEvent(twoFingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, start));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(twoFingers(down, down + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy,
                    start + start * (factor - 1) * i / 20));
        }
        long end = down + 10 + 21 * 20;
        view.dispatchTouchEvent(twoFingers(down, end, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, start * factor));
        view.dispatchTouchEvent(twoFingers(down, end + 10, MotionEvent.ACTION_UP, 1, cx, cy, start * factor));
        settle(driver);
    }

    static MotionEvent twoFingers(long down, long time, int action, int count, float cx, float cy,
                                          float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Taps the header menu button and the item with this id in the popup menu it shows. */
    public static void menu(AppDriver driver, Activity viewer, int itemId) {
        viewer.findViewById(R.id.btn_header_menu).performClick();
        driver.idle();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem item = popup.getMenu().findItem(itemId);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("menu item not shown: " + viewer.getResources().getResourceEntryName(itemId));
        }
        popup.getMenu().performIdentifierAction(itemId, 0);
        driver.idle();
    }

    /**
     * The host's part when an overlay finishes: hands its result to the activity that started it
     * for a result.
     */
    public static void deliverResult(AppDriver driver, Activity overlay, Activity caller) {
        deliverResultOnly(overlay, caller);
        driver.idle();
    }

    /** deliverResult without idling the looper after it. */
    public static void deliverResultOnly(Activity overlay, Activity caller) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(overlay);
        if (!overlay.isFinishing()) {
            throw new AssertionError(overlay + " did not finish");
        }
        shadowOf(caller).receiveResult(overlay.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Runs the main looper's tasks one by one, at most count of them, then returns. AppDriver.idle
     * never returns while an endless animation runs (the blinking search hit boxes), this does.
     */
    public static void runTasks(int count) {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0; i < count && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** The views under root, depth first, that are of this type and pass the test. */
    public static <T extends View> java.util.List<T> views(View root, Class<T> type,
                                                          java.util.function.Predicate<T> test) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root) && test.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((android.view.ViewGroup) root).getChildAt(i), type, test));
            }
        }
        return found;
    }
}
