/*
 * Downloads books from hosts that ask for a login, answering the login dialog through logIn. logIn
 * finds the dialog by its username field, fills both fields and taps Yes with DownloadBookTest's
 * helper. Once the download reaches status 7, the tests read the app's MyPrefsFile preferences to
 * see which credentials were kept: a Basic header for one host and a cookie for the other.
 */
package com.belrilor.dbviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job "log in": a protected book host asks for the user and password, which are kept for its requests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {


    /** Types into the login dialog (dialog_login) and taps its Yes. */
    static void logIn(AppDriver driver, String user, String password) {
        // The dialog is picked by its username view, so other showing dialogs are passed over.
        Dialog[] login = new Dialog[1];
        driver.waitFor("the login dialog", 20000, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.username) != null) {
                    login[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        ((TextView) login[0].findViewById(R.id.username)).setText(user);
        ((TextView) login[0].findViewById(R.id.password)).setText(password);
        // The text is set first because the tap submits what the fields hold.
        DownloadBookTest.tapDialogButton(driver, driver.app.getString(R.string.msg_yes));
    }

    static SharedPreferences prefs(AppDriver driver) {
        return driver.app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    @Test
    public void basicHostAsksAgainAfterAWrongPasswordThenDownloads() throws Exception {
        AppDriver driver = DownloadBookTest.launchLink("meclib://?host=http%3A%2F%2Fbooks.example%2Flib%2FSAMPLE002&catalog=book&download=1");
        logIn(driver, "guest", "wrong");
        String failed = driver.app.getString(R.string.msg_login_failed);
        // The wrong password yields a failure dialog that must be dismissed before the login
        // dialog is asked for again.
        driver.waitFor("the login failure", 20000, () -> DownloadBookTest.dialogText(driver).contains(failed));
        DownloadBookTest.tapDialogButton(driver, driver.app.getString(R.string.msg_ok));
        // The second attempt reuses logIn, which waits for a fresh login dialog.
        logIn(driver, "guest", "guest-pass");
        DownloadBookTest.waitForBook(driver, "SAMPLE002", 7);
        // The user name is kept under BASIC_USERNAME and the header under BASIC.
        assertEquals("guest", prefs(driver).getString("BASIC_USERNAME", null));
        // The default of "" makes a missing entry fail the startsWith check instead of throwing.
        assertTrue(prefs(driver).getString("BASIC", "").startsWith("Basic "));
    }

    @Test
    public void cookieHostLogsInThroughBookAuthThenDownloads() throws Exception {
        AppDriver driver = DownloadBookTest.launchLink("meclib://?host=http%3A%2F%2Fbooks.example%2Flib%2FSAMPLE003&catalog=book&download=1");
        logIn(driver, "reader", "reader-pass");
        DownloadBookTest.waitForBook(driver, "SAMPLE003", 7);
        // The cookie host keeps a cookie and its user name.
        assertNotNull(prefs(driver).getString("COOKIE", null));
        assertEquals("reader", prefs(driver).getString("COOKIE_USERNAME", null));
        // The cookie host leaves no Basic header behind.
        assertEquals(null, prefs(driver).getString("BASIC", null));
    }
}
