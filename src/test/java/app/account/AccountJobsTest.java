/*
 * Drives login, the account drawer, logout and password change through the app started by
 * startApp, checking the toolbar's account button, MainActivity.isLoggedIn, SharedState and the
 * test backend's stored data. logIn and openAccount are static so ClassesJobsTest and ExitJobsTest
 * can reuse them. openAccount only works after logIn, because it taps the toolbar button by the
 * account name that button shows.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.utils.SharedState;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.Test;

/** Login, the account page, logout and password change, from the app's start. */
public class AccountJobsTest extends AppRun {

    /**
     * After login this button's text is the account name; after logout it reads "Login", as
     * logoutEndsTheSession checks.
     */
    static TextView accountButton(InfoActivity info) {
        return info.findViewById(R.id.accountButton);
    }

    /** Logs in through the toolbar's login button and the login dialog. */
    public static void logIn(InfoActivity info, String account, String password) throws InterruptedException {
        click(info, info.getString(R.string.login));
        // The login fields exist only once the dialog is in the view tree; until then findViewById
        // gives null.
        await(() -> info.findViewById(R.id.account) != null);
        ((EditText) info.findViewById(R.id.account)).setText(account);
        ((EditText) info.findViewById(R.id.password)).setText(password);
        // The click is scoped to the loginSelect list because the toolbar button tapped to open
        // the dialog carries the same login text.
        click(info.findViewById(R.id.loginSelect), info.getString(R.string.login));
        // Waiting for both the flag and the toolbar text means callers go on only after the UI
        // shows the new account.
        await(() -> MainActivity.isLoggedIn && account.contentEquals(accountButton(info).getText()));
    }

    /** Opens the account drawer by tapping the account's name in the toolbar. */
    public static void openAccount(InfoActivity info) throws InterruptedException {
        // Tapping by the name shown in the toolbar needs a prior logIn.
        click(info, accountButton(info).getText().toString());
        DrawerLayout drawer = info.findViewById(R.id.drawerLayout);
        awaitDrawn(info, () -> drawer.isDrawerOpen(GravityCompat.START) && shows(info, info.getString(R.string.logout)));
    }

    @Test
    public void loginWithAccountAndPassword() throws Exception {
        InfoActivity info = startApp();
        logIn(info, "amy", "amy123");
        assertTrue(MainActivity.isLoggedIn);
        assertEquals("amy", accountButton(info).getText().toString());
        // A successful login keeps the password as SharedState's second string.
        assertEquals("amy123", SharedState.getSharedSecondString());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldDoesNotLogIn() throws Exception {
        InfoActivity info = startApp();
        click(info, info.getString(R.string.login));
        await(() -> info.findViewById(R.id.account) != null);
        ((EditText) info.findViewById(R.id.account)).setText("amy");
        click(info.findViewById(R.id.loginSelect), info.getString(R.string.login));
        // Running the main looper's pending work first makes the check below see the state after
        // the attempt with an empty password: the button still reads login.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info.getString(R.string.login), ((TextView) info.findViewById(R.id.loginBtnType)).getText().toString());
        ((EditText) info.findViewById(R.id.password)).setText("wrong");
        click(info.findViewById(R.id.loginSelect), info.getString(R.string.login));
        // The answer to a wrong password may come later, so the test waits on the label instead of
        // reading it once.
        await(() -> info.getString(R.string.login).contentEquals(((TextView) info.findViewById(R.id.loginBtnType)).getText()));
        assertFalse(MainActivity.isLoggedIn);
    }

    @Test
    public void theAccountPageShowsTheUserAndPoints() throws Exception {
        InfoActivity info = startApp();
        logIn(info, "amy", "amy123");
        openAccount(info);
        await(() -> screen(info).contains("Amy Chen"));
        assertTrue(screen(info).contains("Amy Chen"));
        assertTrue(screen(info).contains("Points"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        InfoActivity info = startApp();
        logIn(info, "amy", "amy123");
        openAccount(info);
        click(info, info.getString(R.string.logout));
        await(() -> !MainActivity.isLoggedIn && "Login".contentEquals(accountButton(info).getText()));
        assertFalse(MainActivity.isLoggedIn);
        // Logout empties SharedState's first string.
        assertEquals("", SharedState.getSharedString());
    }

    @Test
    public void changePasswordChangesItOnTheServer() throws Exception {
        InfoActivity info = startApp();
        logIn(info, "amy", "amy123");
        openAccount(info);
        click(info, info.getString(R.string.change_pwd));
        await(() -> info.findViewById(R.id.confirmChange) != null);
        ((EditText) info.findViewById(R.id.oldPasswordText)).setText("amy123");
        ((EditText) info.findViewById(R.id.newPasswordText)).setText("newpass1");
        ((EditText) info.findViewById(R.id.confirmPasswordText)).setText("newpass1");
        click(info, "Confirm Change");
        // The first user in the backend's data is the logged-in account; the change reaches it
        // asynchronously, hence the wait before the assert.
        await(() -> "newpass1".equals(backend.data.optJSONArray("users").optJSONObject(0).optString("password")));
        assertEquals("newpass1", backend.data.getJSONArray("users").getJSONObject(0).getString("password"));
    }
}
