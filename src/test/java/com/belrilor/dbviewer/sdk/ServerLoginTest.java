/*
 * Walks the login flow for a book that needs a server login: a deep-link launch downloads
 * SAMPLE003 after one login, and a second AppDriver launch starts without the stored login.
 * Opening the book then must ask again, answer a wrong password with a message, accept the right
 * one, show the page and store the user name. logIn, shown and tapButton find dialogs through
 * Robolectric's list of shown dialogs and act on them through the driver.
 */
package com.belrilor.dbviewer.sdk;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "a server_login_required book asks the viewer's login through check-book-auth": a downloaded
 * members book opened after a restart (no saved login) asks again after a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerLoginTest {

    @Test
    public void viewerAsksAgainAfterAWrongPasswordThenShowsThePage() {
        // first use of the native graphics on the main thread, as in ViewerSteps.launchToBookshelf
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // The launch URI's host parameter is the URL-encoded library address of SAMPLE003, and
        // download=1 asks for the download; the login dialog it raises is answered at once.
        AppDriver driver = AppDriver.launch("meclib://?host=http%3A%2F%2Fbooks.example%2Flib%2FSAMPLE003&catalog=book&download=1");
        logIn(driver, "reader", "reader-pass");
        DBViewer shelf = (DBViewer) driver.activity();
        // The download counts as done when the shelf's presenter has a SAMPLE003 entry with status
        // 7; a null entry means it is not yet recorded.
        driver.waitFor("SAMPLE003 downloaded", 30000, () -> {
            BookEntity book = shelf.getBookPresenter().getBook("SAMPLE003");
            return book != null && book.getBookStatus() == 7;
        });

        // a new process forgets the login
        AppDriver again = AppDriver.launch();
        DBViewer app = (DBViewer) again.activity();
        // The shelf is ready when MyBookshelfScreen is in the container and the grid's adapter
        // holds three books.
        again.waitFor("bookshelf with SAMPLE003", 20000, () -> app.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen
                && ((GridView) again.find(R.id.lst_book_grid)).getAdapter() != null
                && ((GridView) again.find(R.id.lst_book_grid)).getAdapter().getCount() == 3);
        Activity viewer = ViewerSteps.openFromBookshelf(again, "Members Book (Login)").get();
        logIn(again, "reader", "wrong");
        // The wrong password must bring up a message with the login-failed text; its OK button
        // closes it before the second attempt.
        tapButton(again, again.app.getString(R.string.msg_ok), again.app.getString(R.string.msg_login_failed));
        logIn(again, "reader", "reader-pass");
        again.waitFor("the page", 20000, () -> ViewerSteps.shownImageWidth(viewer) > 0);
        // the page may show before the book-auth reply has stored the login
        again.waitFor("the saved login", 20000, () -> "reader".equals(again.app
                .getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("COOKIE_USERNAME", null)));
        assertFalse(viewer.isFinishing());
    }

    /** Types into the login dialog (dialog_login) and taps its Yes. */
    private static void logIn(AppDriver driver, String user, String password) {
        // A supplier that returns null makes shown look for the dialog that has a username field,
        // instead of matching text.
        Dialog login = shown(driver, "the login dialog", () -> null);
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // button1 is the dialog's positive button.
        driver.click(login.findViewById(android.R.id.button1));
    }

    private static Dialog shown(AppDriver driver, String what, java.util.function.Supplier<String> text) {
        // A one-element array lets the lambda hand back the dialog it found, since the locals it
        // captures must be effectively final.
        Dialog[] found = new Dialog[1];
        driver.waitFor(what, 20000, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only dialogs still showing count; with a text, the description
                // AppDriver.describe gives of the whole decor view must contain it, and the first
                // match wins.
                if (dialog.isShowing() && (text.get() == null ? dialog.findViewById(R.id.username) != null
                        : AppDriver.describe(dialog.getWindow().getDecorView()).contains(text.get()))) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the message dialog showing this text and taps its button. */
    private static void tapButton(AppDriver driver, String button, String message) {
        Dialog dialog = shown(driver, "the message " + message, () -> message);
        // Clicks only the first visible button whose text equals the label and returns; falling
        // out of the loop means none matched, which fails the test.
        for (Button b : ViewerSteps.views(dialog.getWindow().getDecorView(), Button.class,
                v -> v.isShown() && button.contentEquals(v.getText()))) {
            driver.click(b);
            return;
        }
        throw new AssertionError("no button " + button);
    }
}
