/*
 * Exercises friends, user search, profile editing, other users' profiles and settings through the
 * app's screens. Results are checked against the server's user endpoint. Tests set up accounts and
 * relations with direct API calls, sign in, open a screen from a numbered row of the More tab and
 * drive it with keys. The act helper is the common path on the Friends screen. It waits for the
 * list, moves the selection onto the named user, opens that user's menu, runs an action and waits
 * for the request to end. Switching tabs in between goes through tab.
 */
package com.lorvebex.app;

import com.google.gson.JsonObject;
import com.lorvebex.models.User;
import com.lorvebex.storage.RmsStore;
import com.lorvebex.ui.AppHarness;
import com.lorvebex.ui.AuthMenuScreen;
import com.lorvebex.ui.ChatScreen;
import com.lorvebex.ui.FriendsScreen;
import com.lorvebex.ui.MainTabScreen;
import com.lorvebex.ui.ProfileScreen;
import com.lorvebex.ui.SearchScreen;
import com.lorvebex.ui.SettingsScreen;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Jobs 19 to 23: friends, search, one's own profile, another user's profile and settings. */
public class SocialJobsTest extends AppHarness {

    /**
     * Fetches a user as viewer sees them. Its fields friendship_status, is_following and
     * is_blocked_by_me are the ground truth the tests assert on.
     */
    static JsonObject profile(String[] viewer, String username) {
        return fetch("/v1/users/" + username, viewer[0]).getAsJsonObject();
    }

    /** Picks a user on the Friends screen's current tab and runs one of its actions. */
    void act(FriendsScreen fs, String name, String action) {
        // Waits first, so a reload started by an earlier action does not replace the list while
        // the selection moves.
        waitIdle();
        waitUntil(name + " listed", () -> indexOf(fs, name) >= 0);
        while ((Integer) get(fs, "selectedIndex") != indexOf(fs, name)) down();
        // Down is pressed until selectedIndex equals the user's index. With that user selected,
        // fire opens the user's action menu and choose runs the named entry.
        fire();
        choose(action);
        waitIdle();
    }

    /**
     * Searches the loaded users in order by display name and returns -1 when the name is absent,
     * which keeps act polling.
     */
    static int indexOf(FriendsScreen fs, String name) {
        for (int i = 0; i < fs.items.size(); i++) if (name.equals(((User) fs.items.elementAt(i)).name)) return i;
        return -1;
    }

    /**
     * Only LEFT is pressed, so reaching a higher index, such as 3 from 1, depends on LEFT wrapping
     * from tab 0 round to the last tab.
     */
    void tab(FriendsScreen fs, int index) {
        while (fs.activeTab != index) key(app.canvas.getKeyCode(Canvas.LEFT));
    }

    @Test
    public void friendsScreenTabsAndActions() {
        String me = unique("max");
        String[] mine = account(me, "Max");
        String bea = unique("bea"), dan = unique("dan"), eva = unique("eva");
        String[] b = account(bea, "Bea"), c = account(unique("cal"), "Cal"), d = account(dan, "Dan"), e = account(eva, "Eva");
        // Bea and Cal send Max friend requests, so the Friends screen opens on the requests tab,
        // index 1.
        call("POST", "/v1/friends/" + mine[1] + "/add", b[0], null);
        call("POST", "/v1/friends/" + mine[1] + "/add", c[0], null);
        befriend(mine, e);
        login(me);
        // Row 1 of the More tab opens Friends.
        moreRow(1);
        FriendsScreen fs = waitScreen(FriendsScreen.class);
        assertEquals(1, fs.activeTab); // requests are pending

        // Refresh reloads the requests, and both pending senders, Bea and Cal, are listed.
        act(fs, "Cal", "Refresh");
        assertEquals(2, fs.items.size());
        act(fs, "Bea", "Accept Request");
        // The tests read friendship_status as 1 after an accept, 0 while a request Max sent is
        // pending, and -1 once no request or friendship is left.
        assertEquals(1, profile(mine, bea).get("friendship_status").getAsInt());
        act(fs, "Cal", "Decline Request");
        waitToast("Status: declined");

        tab(fs, 3); // Suggest
        // Dan is a stranger, so he appears among the suggestions. Follow and Add Friend are
        // separate actions, and both take effect, as the checks below show.
        act(fs, "Dan", "Follow");
        waitToast("Followed");
        act(fs, "Dan", "Add Friend");
        assertEquals(0, profile(mine, dan).get("friendship_status").getAsInt());
        check("following Dan", profile(mine, dan).get("is_following").getAsBoolean());
        tab(fs, 2); // Sent
        // Cancelling the outgoing request from the Sent tab returns the status to -1.
        act(fs, "Dan", "Cancel Request");
        assertEquals(-1, profile(mine, dan).get("friendship_status").getAsInt());

        tab(fs, 0); // Friends
        act(fs, "Eva", "Message");
        // Message opens a ChatScreen whose thread targets Eva's id, taken from e[1] as an int.
        assertEquals(Integer.parseInt(e[1]), waitScreen(ChatScreen.class).thread.otherUserId);
        rightSoft();
        // Leaving the chat returns to the main screen, so Friends is opened again and the new
        // FriendsScreen instance is used.
        moreRow(1);
        fs = waitScreen(FriendsScreen.class);
        tab(fs, 0);
        act(fs, "Bea", "Unfriend");
        assertEquals(-1, profile(mine, bea).get("friendship_status").getAsInt());
        // Block works from the Friends tab, and the server then reports is_blocked_by_me as true.
        act(fs, "Eva", "Block");
        check("Eva blocked", profile(mine, eva).get("is_blocked_by_me").getAsBoolean());
        tab(fs, 4); // Blocked
        act(fs, "Eva", "Unblock");
        check("Eva unblocked", !profile(mine, eva).get("is_blocked_by_me").getAsBoolean());
        // The Blocked tab is empty once Eva is unblocked.
        assertEquals(0, fs.items.size());
        tab(fs, 3);
        // After the unblock Eva is listed on the Suggest tab, and View Profile opens a screen
        // titled with her @username.
        act(fs, "Eva", "View Profile");
        waitUntil("Eva's profile", () -> ("@" + eva).equals(screen().getTitle()));
    }

    @Test
    public void searchIgnoresBlankTextAndOpensAProfile() {
        String me = unique("sue");
        account(me, "Sue");
        String target = unique("zed");
        account(target, "Zed");
        login(me);
        moreRow(2);
        // Text made only of spaces runs no search: the title stays plain and there are no results.
        submitText("Search Users", "   ");
        SearchScreen search = waitScreen(SearchScreen.class);
        assertEquals("Search Users", search.getTitle());
        assertEquals(0, search.results.size());

        leftSoft();
        // The username in upper case still finds the one account, and the title shows the query as
        // typed.
        submitText("Search Users", target.toUpperCase());
        waitUntil("found", () -> search.results.size() == 1);
        assertEquals("Search: " + target.toUpperCase(), search.getTitle());
        // Fire opens the single result's profile.
        fire();
        waitUntil("profile", () -> ("@" + target).equals(screen().getTitle()));
    }

    @Test
    public void ownProfileIsEditedGetsAnAvatarAndLeadsToStories() throws Exception {
        // Places a 96 by 96 PNG in the emulated gallery for the avatar step.
        Files.write(new File(galleryRoot, "c/Pictures/face.png").toPath(), picture("png", 96, 96));
        String me = unique("amy");
        String[] mine = account(me, "Amy");
        login(me);
        moreRow(0);
        waitUntil("my profile", () -> "My Profile".equals(screen().getTitle()));
        leftSoft();
        choose("Edit Profile");
        Form form = (Form) waitNative("Edit Profile");
        type(form, "Bio", "Tea and trains");
        type(form, "Location", "Dhaka");
        ChoiceGroup country = (ChoiceGroup) item(form, "Country");
        // A new account's country starts as Nepal. The loop then selects India by its label rather
        // than by a fixed index.
        assertEquals("Nepal", country.getString(country.getSelectedIndex()));
        for (int i = 0; i < country.size(); i++) if ("India".equals(country.getString(i))) country.setSelectedIndex(i, true);
        command(form, "Save");
        // Save returns to a ProfileScreen whose user shows the new bio, and the server copy is
        // read back afterwards.
        waitUntil("profile shows the edit", () -> screen() instanceof ProfileScreen
                && "Tea and trains".equals(((ProfileScreen) screen()).user.aboutMe));
        JsonObject saved = fetch("/v1/users/me", mine[0]).getAsJsonObject();
        assertEquals("India", saved.get("country").getAsString());
        assertEquals("Dhaka", saved.get("location").getAsString());

        leftSoft();
        choose("Upload Avatar (Gallery)");
        pick("file:///c/", "Pictures/", "face.png");
        waitToast("Avatar updated!");
        // The server's record gains an avatar field after the upload.
        check("avatar stored", fetch("/v1/users/me", mine[0]).getAsJsonObject().has("avatar"));
        waitUntil("avatar shown", () -> screen() instanceof ProfileScreen && get(screen(), "avatarImg") != null);

        leftSoft();
        // My Stories leads to the main screen on tab 0.
        choose("My Stories");
        waitScreen(MainTabScreen.class);
        assertEquals(0, get(screen(), "activeTab"));
    }

    @Test
    public void otherProfileOffersFriendFollowBlockAndMessage() {
        String me = unique("ned");
        String[] mine = account(me, "Ned");
        String other = unique("ola");
        String[] o = account(other, "Ola");
        login(me);
        openProfile(other);
        // Each action ends in a toast, and the menu follows the state, so after Follow it offers
        // Unfollow and after Block it offers Unblock.
        leftSoft();
        choose("Add Friend");
        waitToast("Status: pending");
        leftSoft();
        choose("Follow");
        waitToast("Followed");
        leftSoft();
        choose("Unfollow");
        waitToast("Unfollowed");
        leftSoft();
        choose("Block");
        waitToast("User blocked");
        JsonObject seen = profile(mine, other);
        // Blocking also ends the pending friend request, so the status is -1.
        check("blocked, request ended", seen.get("is_blocked_by_me").getAsBoolean() && seen.get("friendship_status").getAsInt() == -1);
        leftSoft();
        choose("Unblock");
        waitToast("User unblocked");
        // Ned sends a new request through the API. The profile is then reopened, so its menu
        // offers Cancel Request.
        call("POST", "/v1/friends/" + o[1] + "/add", mine[0], null);

        rightSoft();
        openProfile(other);
        leftSoft();
        choose("Cancel Request");
        waitToast("Status: cancelled");
        leftSoft();
        choose("Send Message");
        assertEquals(Integer.parseInt(o[1]), waitScreen(ChatScreen.class).thread.otherUserId);
        waitIdle();
        // With an empty thread, fire opens the compose box instead of selecting a message.
        fire(); // no messages yet: compose
        submitText("Message Ola", "Hi Ola");
        waitIdle();
        rightSoft(); // to the OurChat tab, which loads the new thread
        MainTabScreen home = waitScreen(MainTabScreen.class);
        // Ola as the first row's name shows that the new thread was loaded at the top.
        waitUntil("thread row", () -> "Ola".equals(((String[]) ((java.util.Vector) get(home, "rows")).elementAt(0))[0]));
    }

    @Test
    public void settingsAreStoredAndKeptAfterRestart() {
        String me = unique("set");
        account(me, "Set");
        login(me);
        moreRow(3);
        SettingsScreen settings = waitScreen(SettingsScreen.class);
        fire(); // Data Saver off
        down();
        fire(); // Image Auto-Load off
        down();
        fire(); // Theme: AMOLED Black
        // The theme held by the canvas now has a black bg.
        assertEquals(0x000000, get(get(app.canvas, "theme"), "bg"));

        // Puts a 2 by 2 image in the cache, so clearing it shows as a size of 0.
        app.imageCache.put("x", javax.microedition.lcdui.Image.createImage(2, 2));
        down();
        fire();
        waitToast("Cache cleared.");
        assertEquals(0, app.imageCache.size());
        down();
        fire();
        // The next row runs a sync that ends with the Updated toast.
        waitToast("Updated");
        down();
        fire();
        // The info dialog starts with the signed-in username and then the screen details.
        check("account info", waitDialog("Device & Account").startsWith("User: @" + me + "\nScreen: "));
        fire();
        assertEquals(settings, waitScreen(SettingsScreen.class));

        // After the restart the session is still signed in, and all three changed settings load
        // back.
        restart();
        waitScreen(MainTabScreen.class);
        waitIdle();
        check("kept", !app.settings.dataSaver && !app.settings.imageAutoLoad && app.settings.themeIndex == 1);
        assertEquals(0x000000, get(get(app.canvas, "theme"), "bg"));
        moreRow(3);
        waitScreen(SettingsScreen.class);
        key(Canvas.KEY_NUM2); // up wraps to Logout
        fire();
        waitScreen(AuthMenuScreen.class);
        // Logout leaves no token in the stored session.
        assertEquals(null, RmsStore.loadSession().get("token"));
    }
}
