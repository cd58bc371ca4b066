/*
 * JUnit tests that drive the running app through the AppHarness helpers (key presses, native
 * forms, dialogs, restarts) against the harness's server. After each step they check the app's
 * fields, its record store and the server's own records. The cases cover start and resume, server
 * status on start, login, registration, restoring a remembered session, its expiry, logout and
 * exit. The one test that changes the server's status fields puts them back in a finally block, so
 * a failed assertion does not leave them changed.
 */
package com.lorvebex.app;

import com.lorvebex.storage.RmsStore;
import com.lorvebex.ui.AppHarness;
import com.lorvebex.ui.AuthMenuScreen;
import com.lorvebex.ui.MainTabScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Jobs 1 to 6 and 24: start, app status, login, register, session, logout and exit. */
public class AuthJobsTest extends AppHarness {

    @Test
    public void startShowsAuthMenuAndResumeShowsTheCanvasAgain() throws Exception {
        waitScreen(AuthMenuScreen.class);
        assertEquals(app.canvas.getWidth(), app.caps.screenWidth);
        check("no session", app.auth.currentUser == null);

        // The controller is read by field name before the resume, so the identity check after it
        // shows that startApp kept the existing controller rather than building a new one.
        AppController first = (AppController) get(midlet, "controller");
        fire(); // Login opens a native form over the canvas
        waitNative("LorveBex Login");
        // startApp is called directly, as the platform would on resume, while the login form is
        // still current.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitUntil("canvas shown again", () -> Display.getDisplay(midlet).getCurrent() == first.canvas);
        assertSame(first, get(midlet, "controller"));
    }

    @Test
    public void appStatusShowsMaintenanceUpdateToastAndRequiredUpdate() throws Exception {
        waitIdle();
        try {
            server.maintenance = true;
            server.maintenanceMessage = "Back at noon.";
            // Each status change is followed by a restart, and each case is read from the screen
            // that the fresh start shows.
            restart();
            assertEquals("Back at noon.", waitDialog("Maintenance"));

            server.maintenance = false;
            server.latestVersion = "1.1.0";
            restart();
            waitScreen(AuthMenuScreen.class);
            waitToast("Update v1.1.0 available");

            server.minVersion = "1.1.0";
            restart();
            assertEquals("Please update to LorveBex v1.1.0.", waitDialog("Update Required"));
            // Confirming the Update Required dialog ends the MIDlet, which exited() then reports.
            fire();
            waitUntil("exit", this::exited);
        } finally {
            server.maintenance = false;
            server.latestVersion = "1.0.0";
            server.minVersion = "1.0.0";
        }
    }

    @Test
    public void loginChecksFieldsShowsServerErrorAndSavesRememberChoice() {
        String user = unique("lia");
        account(user, "Lia");
        waitScreen(AuthMenuScreen.class);
        fire();
        command(waitNative("LorveBex Login"), "Login");
        assertEquals("Please enter username and password.", waitDialog("Login"));

        // One fire dismisses the dialog and the next reopens the login form, since the menu
        // selection stays on Login.
        fire(); // OK, back to the menu
        fire();
        Form form = (Form) waitNative("LorveBex Login");
        type(form, "Username or Email", user);
        type(form, "Password", "wrong-password");
        command(form, "Login");
        assertEquals("Incorrect username or password.", waitDialog("Login Failed"));

        fire();
        fire();
        form = (Form) waitNative("LorveBex Login");
        // Login must still succeed with spaces around the username.
        type(form, "Username or Email", "  " + user + " ");
        type(form, "Password", "secret1");
        ((ChoiceGroup) item(form, "Session")).setSelectedIndex(0, false);
        // The Session choice cleared just above turns remembering off, which the last two checks
        // see as remember "0" in the prefs store and no saved token.
        command(form, "Login");
        waitScreen(MainTabScreen.class);
        waitIdle();
        check("synced own profile", app.auth.currentUser.isOwn && user.equals(app.auth.currentUser.username));
        assertEquals("0", RmsStore.loadMap(RmsStore.getPrefsStoreName()).get("remember"));
        assertNull(RmsStore.loadSession().get("token"));
    }

    @Test
    public void registerChecksFieldsAndOpensHome() {
        waitScreen(AuthMenuScreen.class);
        down();
        fire();
        Form form = (Form) waitNative("Create LorveBex Account");
        ChoiceGroup country = (ChoiceGroup) item(form, "Country *");
        assertEquals("Bangladesh", country.getString(country.getSelectedIndex()));
        command(form, "Register");
        assertEquals("All * fields are required (password min 6 chars).", waitDialog("Register"));

        Object countries = app.countriesCache;
        fire(); // OK, back to the menu with Register still selected
        fire();
        form = (Form) waitNative("Create LorveBex Account");
        // assertSame checks for the very same cache object, so reopening the form did not fetch
        // the country list again.
        assertSame("countries fetched once", countries, app.countriesCache);
        String user = unique("ravi");
        type(form, "First Name *", "Ravi");
        type(form, "Email *", user + "@example.org");
        type(form, "Username *", user);
        // Five chars is one below the minimum named in the field label, so a Register dialog comes
        // back; its text is not checked.
        type(form, "Password (min 6) *", "12345");
        command(form, "Register");
        waitDialog("Register");

        fire();
        fire();
        form = (Form) waitNative("Create LorveBex Account");
        type(form, "First Name *", "Ravi");
        type(form, "Email *", user + "@example.org");
        type(form, "Username *", user);
        type(form, "Password (min 6) *", "secret1");
        command(form, "Register");
        waitScreen(MainTabScreen.class);
        waitIdle();
        assertEquals("Ravi", app.auth.currentUser.name);
        // The server's own record shows that the default country, Bangladesh, was sent with the
        // registration.
        assertEquals("Bangladesh", fetch("/v1/users/me", app.api.getToken()).getAsJsonObject().get("country").getAsString());
    }

    @Test
    public void rememberedSessionIsRestoredAndExpiryAsksToLogInAgain() {
        String user = unique("mo");
        account(user, "Mo");
        login(user);
        String token = app.api.getToken();
        // Login left remembering on, so the token is in the record store and a restart can restore
        // the session without the login form.
        assertEquals(token, RmsStore.loadSession().get("token"));

        restart();
        waitScreen(MainTabScreen.class);
        assertEquals(user, app.auth.currentUser.username);
        waitIdle();
        check("synced after restore", app.auth.currentUser.isOwn);

        // Logging out on the server directly leaves the app holding a token the server no longer
        // accepts; pressing 0 then leads to the Session Expired dialog.
        call("POST", "/v1/auth/logout", token, null); // the server forgets the token
        key(Canvas.KEY_NUM0);
        assertEquals("Your session expired or was signed out. Please log in again.", waitDialog("Session Expired"));
        assertNull(RmsStore.loadSession().get("token"));
        // Expiry clears both the stored token and the token held by the api object.
        assertEquals("", app.api.getToken());
        fire();
        waitNative("LorveBex Login");
    }

    @Test
    public void logoutFromMoreTabClearsSessionAndCaches() {
        String user = unique("zoe");
        account(user, "Zoe");
        account(unique("pal"), "Pal");
        login(user);
        check("caches filled", app.suggestionsCache.size() > 0);
        moreRow(4); // Logout
        waitScreen(AuthMenuScreen.class);
        waitIdle();
        assertNull(app.auth.currentUser);
        assertEquals("", app.api.getToken());
        assertNull(RmsStore.loadSession().get("token"));
        assertEquals(0, app.suggestionsCache.size() + app.storiesCache.size() + app.threadsCache.size());
    }

    @Test
    public void exitFromAuthMenuMoreTabAndStoriesBack() throws Exception {
        waitScreen(AuthMenuScreen.class);
        rightSoft();
        waitUntil("exit from the auth menu", this::exited);

        // Each exit ends the MIDlet, so relaunch starts it again before the next case; the second
        // relaunch logs in the same user without creating the account again.
        relaunch();
        String user = unique("eve");
        account(user, "Eve");
        login(user);
        moreRow(5); // Exit
        waitUntil("exit from the More tab", this::exited);

        relaunch();
        login(user);
        rightSoft(); // Back on the Stories tab
        waitUntil("exit from Stories", this::exited);
    }
}
