/*
 * Drives the login screen through LoginHarness to check three refusals. A password the server
 * refuses brings up an error dialog. An empty username is rejected on screen without replacing
 * UserSession.instance. A licence request that fails shows its error again after the dialog's
 * positive button is pressed. Each test ends with the login activity still open, and closeScreens
 * runs after every test so no activity carries into the next.
 */
package app.user;

import static app.user.LoginHarness.click;
import static app.user.LoginHarness.continueSession;
import static app.user.LoginHarness.dialogText;
import static app.user.LoginHarness.openLoginScreen;
import static app.user.LoginHarness.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.calls.UserSession;

/** The rules the login jobs rest on: refused password, empty field, failing licence request. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginRulesTest {

    @After
    public void closeScreens() {
        // Runs after each test, pass or fail, so a login screen left open does not leak into the
        // next test's launch.
        LaunchApp.closeAll();
    }

    @Test
    public void wrongPasswordShowsTheAppsLoginError() throws Exception {
        LoginActivity login = openLoginScreen();
        type(login, R.id.UserNameEditText, "1001@demo.example");
        type(login, R.id.PasswordEditText, "not-her-password");
        click(login, R.id.login_button);
        // Releases the pending fetchTokensWithPassword step with false before the test waits; if
        // the error dialog never shows, waitUntil returns false and the assertion fails.
        continueSession("fetchTokensWithPassword", login, false);
        assertTrue(LaunchApp.waitUntil(() -> dialogText().contains("The username or password is incorrect."), 10000));
        // A refused login must leave the user on the login screen rather than finish the activity.
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyUsernameIsRefusedWithoutARequest() throws Exception {
        LoginActivity login = openLoginScreen();
        // The session object is kept so assertSame can prove the click did not swap in a new
        // UserSession.
        UserSession before = UserSession.instance;
        type(login, R.id.PasswordEditText, "alice-1001");
        click(login, R.id.login_button);
        assertTrue(LoginHarness.screenTexts(login).contains("Please enter your username"));
        assertSame(before, UserSession.instance);
    }

    @Test
    public void failingLicenceRequestShowsTheAppsErrorAgainOnRetry() throws Exception {
        // No field is typed here; the failing licence request is seen only through the dialog text
        // it produces.
        LoginActivity login = LoginHarness.launchLoginScreen();
        assertTrue(LaunchApp.waitUntil(() -> dialogText().contains("The licence server did not answer."), 15000));
        // The first dialog is kept so the second wait demands a different dialog object, not just
        // the same text still on screen.
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LaunchApp.waitUntil(() -> ShadowDialog.getLatestDialog() != first
                && dialogText().contains("The licence server did not answer."), 15000));
        assertFalse(login.isFinishing());
    }
}
