/*
 * Drives the app from launch through a bookshelf tap into the viewer's first sample book, and
 * checks the embedded items the viewer puts into its fl_content layer on pages 1 to 3.
 * openSample001 is the shared entry: it waits for the shelf, taps the book and starts the viewer
 * activity, and page3 goes on from there by tapping page 1's link. The helpers find direct
 * children by class, tap through the window so that hit testing runs as it would for a finger, and
 * pick links by color. mediaDecodes must run before launch in the tests that play media, since it
 * replaces the media info Robolectric's player shadow gives each data source.
 */
package com.belrilor.dbviewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.sdk.ui.activity.VideoPlayerActivity;
import com.belrilor.dbviewer.sdk.ViewerSteps;
import com.belrilor.dbviewer.sdk.ui.fragment.EmbeddedUIFragment;
import com.belrilor.dbviewer.sdk.ui.widget.AudioPlayer;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.ImageContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.LinkContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.NewsContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.VideoViewGroup;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.WebContent;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job "embedded content": links, news, images, gif and HTML, video with full screen, audio on a page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmbeddedContentTest {

    /** From the app's start: the bookshelf's SAMPLE001 cell tapped, the viewer the tap starts. */
    static ActivityController<? extends Activity> openSample001(AppDriver driver) {
        // The launch activity is cast to DBViewer, so the shelf must be hosted there; the first
        // wait ends once container_fragment holds MyBookshelfScreen.
        DBViewer shelf = (DBViewer) driver.activity();
        driver.waitFor("bookshelf", 20000, () -> shelf.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);
        GridView grid = driver.find(R.id.lst_book_grid);
        // Polls the grid's adapter until some book's folder ends in SAMPLE001 with a status of at
        // least 7; the 60 s limit leaves time for the shelf to fill.
        driver.waitFor("books on the shelf", 60000, () -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                BookEntity book = (BookEntity) grid.getAdapter().getItem(i);
                if (book.getFolderPath().endsWith("SAMPLE001") && book.getBookStatus() >= 7) {
                    return true;
                }
            }
            return false;
        });
        // Only index 0 or 1 is considered: if item 0 is SAMPLE001 it is tapped, otherwise item 1,
        // so a shelf ordered SAMPLE002, SAMPLE001 gives position 1.
        int position = ((BookEntity) grid.getAdapter().getItem(0)).getFolderPath().endsWith("SAMPLE001") ? 0 : 1;
        // The child at the same index is passed as the clicked view, which matches the adapter
        // position while the grid shows its first rows.
        grid.performItemClick(grid.getChildAt(position), position, position);
        driver.idle();
        // The intent the tap started is taken from the application's shadow, where Robolectric
        // records it, and started through the driver to get a controller for the viewer.
        ActivityController<? extends Activity> viewer = driver.startActivity(shadowOf(driver.app).getNextStartedActivity());
        ViewGroup layer = viewer.get().findViewById(com.belrilor.dbviewer.sdk.R.id.fl_content);
        // Page 1 counts as shown once at least one LinkContent sits directly in the fl_content
        // layer.
        driver.waitFor("page 1 contents", 20000, () -> children(layer, LinkContent.class).size() > 0);
        return viewer;
    }

    /**
     * Checks only direct children, not deeper descendants, and returns them in child order; an
     * empty group gives an empty list.
     */
    static <T extends View> List<T> children(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                found.add(type.cast(group.getChildAt(i)));
            }
        }
        return found;
    }

    /** A finger's tap on the middle of the view, through the window. */
    static void tap(Activity activity, View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // getLocationInWindow gives the top-left corner in window coordinates, so adding half the
        // size gives the center: a 200 by 60 view at (40, 100) is tapped at (140, 130).
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up event comes 50 ms after the down at the same point, so the pair reads as a short
        // tap rather than a long press or a drag.
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Sending through the decor view, not to the view itself, lets the window's hit testing
        // pick the receiver, so any view lying over the target gets the touch first.
        activity.getWindow().getDecorView().dispatchTouchEvent(down);
        activity.getWindow().getDecorView().dispatchTouchEvent(up);
    }

    /** The OS's part of playing media: every file decodes to a 10 s stream, prepared at once. */
    static void mediaDecodes() {
        // MediaInfo(10000, 0) means a 10 000 ms duration and a preparation delay of 0, given for
        // any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @Test
    public void pageLinkGoesToVideoPageWhoseVideoPlaysFullScreenAndComesBack() {
        // Set before launch so that every player the app creates gets the same decoding.
        mediaDecodes();
        AppDriver driver = AppDriver.launch();
        ActivityController<? extends Activity> viewer = openSample001(driver);
        Activity activity = viewer.get();
        ViewGroup layer = activity.findViewById(com.belrilor.dbviewer.sdk.R.id.fl_content);

        // page 1: the link in design.txt's link_color1, and the news box
        LinkContent link = children(layer, LinkContent.class).get(0);
        // The link's background must be a ColorDrawable of opaque red, and the view's own alpha
        // must be 0.3.
        assertEquals(Color.parseColor("#FF0000"), ((ColorDrawable) link.getBackground()).getColor());
        assertEquals(0.3f, link.getAlpha(), 0.001f);
        assertEquals(1, children(layer, NewsContent.class).size());

        // the link goes to page 3, with its video and audio player
        tap(activity, link);
        SeekBar pages = activity.findViewById(com.belrilor.dbviewer.sdk.R.id.sb_controll_page);
        // The seek bar's progress is 0-based, so 2 means page 3; the page also needs exactly one
        // VideoViewGroup before the wait ends.
        driver.waitFor("page 3", 10000, () -> pages.getProgress() == 2 && children(layer, VideoViewGroup.class).size() == 1);
        assertEquals(2, children(layer, AudioPlayer.class).size());

        // the video's surface comes (the OS's part), the player prepares and shows its controller
        VideoViewGroup video = children(layer, VideoViewGroup.class).get(0);
        // The texture view is taken to be the video group's first child.
        TextureView texture = (TextureView) video.getChildAt(0);
        // The surface the OS would hand over is delivered by calling the listener directly with a
        // 100 by 100 texture; driver.idle then runs the queued work so the player prepares and its
        // controller is inflated.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        driver.idle();
        View play = video.findViewById(com.belrilor.dbviewer.sdk.R.id.pause);
        assertNotNull("controller shown", play);
        play.performClick();
        // Advancing the main looper's clock by 1.5 s moves the shadow player's position past 0,
        // and the full-screen intent must carry that position.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        video.findViewById(com.belrilor.dbviewer.sdk.R.id.fullscreen).performClick();
        driver.idle();

        // The full-screen player is started for a result, so it is read from the activity's queue
        // of activities started for a result rather than the plain one.
        Intent full = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerActivity.class.getName(), full.getComponent().getClassName());
        String path = full.getStringExtra("video_path");
        // The path must end in /movie/clip/clip.mp4 and name an existing file.
        assertTrue(path, path.endsWith("/movie/clip/clip.mp4") && new java.io.File(path).isFile());
        int position = full.getIntExtra("video_position", 0);
        assertTrue("played before full screen", position > 0);

        // full screen: prepared by the OS, goes on from the position, back returns the position
        ActivityController<? extends Activity> player = driver.startActivity(full);
        VideoView fullVideo = player.get().findViewById(com.belrilor.dbviewer.sdk.R.id.vv_video_player);
        // The VideoView shadow exposes the registered prepared listener; calling it with a fresh
        // MediaPlayer lets the activity go on from the position it was passed.
        shadowOf(fullVideo).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        // Back in the full-screen player must set RESULT_OK and hand video_position back; both are
        // read from the activity's shadow.
        player.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(player.get()).getResultCode());
        // The returned position must equal the one sent in; the clock does not advance between the
        // two.
        assertEquals(position, shadowOf(player.get()).getResultIntent().getIntExtra("video_position", 0));
    }

    @Test
    public void bookWithoutItsDesignFileShowsPage1LinkAndNews() {
        AppDriver driver = ViewerSteps.launchToBookshelf();
        GridView grid = driver.find(R.id.lst_book_grid);
        // Deletes data/design.txt from each shelf book whose folder ends in SAMPLE001; assertTrue
        // fails the test if the file was already absent or could not be removed.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String folder = ((BookEntity) grid.getAdapter().getItem(i)).getFolderPath();
            if (folder.endsWith("SAMPLE001")) {
                assertTrue(new java.io.File(folder, "data/design.txt").delete());
            }
        }
        Activity activity = ViewerSteps.openFromBookshelf(driver, "Sample Book One").get();
        ViewGroup layer = activity.findViewById(com.belrilor.dbviewer.sdk.R.id.fl_content);
        // Without the design file the viewer must still place page 1's link and its single news
        // box.
        driver.waitFor("page 1 link", 20000, () -> children(layer, LinkContent.class).size() > 0);
        assertEquals(1, children(layer, NewsContent.class).size());
    }

    /** Page 1's link, tapped, and page 3 with its contents. */
    static ViewGroup page3(AppDriver driver, Activity activity) {
        ViewGroup layer = activity.findViewById(com.belrilor.dbviewer.sdk.R.id.fl_content);
        tap(activity, children(layer, LinkContent.class).get(0));
        // Page 3 is recognised here by its two audio players rather than by the seek bar;
        // ViewerSteps.settle follows before the layer is returned.
        driver.waitFor("page 3", 10000, () -> children(layer, AudioPlayer.class).size() == 2);
        ViewerSteps.settle(driver);
        return layer;
    }

    static LinkContent link(ViewGroup layer, String color) {
        for (LinkContent link : children(layer, LinkContent.class)) {
            // Compares full ARGB values, so "#0000FF" matches only 0xFF0000FF; a link whose
            // drawable color has any other alpha would not match.
            if (((ColorDrawable) link.getBackground()).getColor() == Color.parseColor(color)) {
                return link;
            }
        }
        // When no link matches, an AssertionError naming the color fails the calling test.
        throw new AssertionError("no link in " + color);
    }

    @Test
    public void page2ShowsItsImageGifAndHtmlFromTheBook() {
        AppDriver driver = AppDriver.launch();
        Activity activity = openSample001(driver).get();
        ViewGroup layer = activity.findViewById(com.belrilor.dbviewer.sdk.R.id.fl_content);
        // Seek index 1 is the second page, which counts as shown once two WebContent views are in
        // the layer.
        ViewerSteps.seekTo(driver, activity.findViewById(com.belrilor.dbviewer.sdk.R.id.sb_controll_page), 1);
        driver.waitFor("page 2", 10000, () -> children(layer, WebContent.class).size() == 2);
        assertNotNull(children(layer, ImageContent.class).get(0).getDrawable());

        // the gif is drawn by a web view from the book's embed folder, the HTML page loads there too
        String gif = null;
        String html = null;
        for (WebContent web : children(layer, WebContent.class)) {
            // A web view that was given data with a base URL is taken as the gif one; the other
            // must have loaded a URL and have JavaScript enabled.
            if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                gif = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
            } else {
                html = shadowOf(web).getLastLoadedUrl();
                assertTrue(web.getSettings().getJavaScriptEnabled());
            }
        }
        assertTrue(gif, gif.startsWith("file://") && gif.endsWith("/embed/spin.gif")
                && new java.io.File(gif.substring(7)).isFile());
        assertTrue(html, html.startsWith("file://") && html.endsWith("/embed/page/index.html")
                && new java.io.File(html.substring(7)).isFile());
    }

    @Test
    public void page3LinksOpenTheUrlDialMailAndPopTheUploadedPageUp() {
        AppDriver driver = AppDriver.launch();
        Activity activity = openSample001(driver).get();
        ViewGroup layer = page3(driver, activity);

        // Each link on page 3 is picked by its background color; the blue one must start an
        // ACTION_VIEW for the book's library address.
        tap(activity, link(layer, "#0000FF"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://books.example/lib/SAMPLE001/", web.getDataString());

        ViewerSteps.settle(driver);
        tap(activity, link(layer, "#008000"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        // a mail app on the device (the OS's part) gets the address
        ComponentName mailApp = new ComponentName("mail.example", "mail.example.Compose");
        // Registers an activity with a mailto ACTION_SENDTO filter in the shadow package manager,
        // so a query for a mail handler finds one.
        shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        ViewerSteps.settle(driver);
        tap(activity, link(layer, "#FFA500"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("reader@books.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the uploaded HTML opens in the popup, 80% x 60% of the screen as popup_size says
        ViewerSteps.settle(driver);
        // The purple link shows the popup as a fragment tagged "dialog" in the activity's support
        // fragment manager; driver.idle lets the pending transaction run before the lookup.
        tap(activity, link(layer, "#800080"));
        driver.idle();
        EmbeddedUIFragment popup = (EmbeddedUIFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("dialog");
        WebView page = popup.getView().findViewById(com.belrilor.dbviewer.sdk.R.id.wv_display_embed_ui);
        String url = shadowOf(page).getLastLoadedUrl();
        // The web view inside the popup must have loaded index.html from upload_contents/guide,
        // and substring(7) again turns the file URL into a path that must exist.
        assertTrue(url, url.endsWith("/upload_contents/guide/index.html") && new java.io.File(url.substring(7)).isFile());
        // Dispatches a global layout on the popup's view tree so that listeners on it run before
        // the window width is read.
        popup.getView().getViewTreeObserver().dispatchOnGlobalLayout();
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The expected width is 80% of the screen width cut to an int: a 480 px screen gives (int)
        // (80f * 480 / 100) = 384.
        assertEquals((int) (80f * screen.widthPixels / 100), popup.getDialog().getWindow().getAttributes().width);
    }

    @Test
    public void onlyOneAudioPlaysAtATime() {
        mediaDecodes();
        AppDriver driver = AppDriver.launch();
        Activity activity = openSample001(driver).get();
        List<AudioPlayer> players = children(page3(driver, activity), AudioPlayer.class);
        // A player counts as prepared here once its time text contains a slash; every player must
        // reach that before any play button is tapped.
        driver.waitFor("audio prepared", 10000, () -> players.stream().allMatch(player ->
                ((TextView) player.findViewById(com.belrilor.dbviewer.sdk.R.id.tv_time)).getText().toString().contains("/")));
        ImageView first = players.get(0).findViewById(com.belrilor.dbviewer.sdk.R.id.iv_play_button);
        ImageView second = players.get(1).findViewById(com.belrilor.dbviewer.sdk.R.id.iv_play_button);
        first.performClick();
        // getCreatedFromResId tells which resource the button's drawable came from, so the first
        // button must now show the pause icon.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(first.getDrawable()).getCreatedFromResId());
        second.performClick();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(second.getDrawable()).getCreatedFromResId());
        // Starting the second player must switch the first button back to the play icon.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(first.getDrawable()).getCreatedFromResId());
    }
}
