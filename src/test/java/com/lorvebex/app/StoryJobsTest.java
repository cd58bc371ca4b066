/*
 * Covers home sync, the Stories tab, posting text and photo stories, the story viewer and managing
 * one's own story. Tests create users and stories through the API and sign in. They compare the
 * app's caches, card counts and viewer titles with what the stories endpoint returns. ownStories
 * finds one user's group in that response, mediaOf downloads a story's image, and friendWithStory
 * seeds the feed. One test wraps the emulator's http connector so one image download stays held on
 * a latch, and it restores the connector in a finally block.
 */
package com.lorvebex.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvebex.models.Story;
import com.lorvebex.ui.AppHarness;
import com.lorvebex.ui.CameraScreen;
import com.lorvebex.ui.FilePickerScreen;
import com.lorvebex.ui.MainTabScreen;
import com.lorvebex.ui.StoryViewerScreen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Jobs 7 to 13: home sync, the stories tab, posting stories, the viewer and one's own story. */
public class StoryJobsTest extends AppHarness {

    /**
     * Posts a text story as the owner of token. It returns the server's id as a string, which
     * later goes into the view and viewers paths.
     */
    static String postText(String token, String text) {
        return call("POST", "/v1/stories", token, "{\"type\":\"text\",\"text_content\":\"" + text + "\"}")
                .getAsJsonObject("data").get("id").getAsString();
    }

    /** The stories the server holds for this account's own group. */
    static JsonArray ownStories(String token, String userId) {
        // Stories come grouped by user. The group whose user_id matches is returned, or an empty
        // array when that user has none.
        for (Object g : fetch("/v1/stories", token).getAsJsonArray()) {
            JsonObject group = (JsonObject) g;
            if (group.get("user_id").getAsString().equals(userId)) return group.getAsJsonArray("stories");
        }
        return new JsonArray();
    }

    /**
     * Gives the account a friend with a story, so the stories cache is not empty: with an empty
     * cache, opening the tab also fetches stories, whose toast can replace the one a test reads.
     */
    static void friendWithStory(String[] mine) {
        // A newly befriended pal posts one text story, so the feed has a group before the tab
        // opens.
        String[] pal = account(unique("pal"), "Pal");
        befriend(mine, pal);
        postText(pal[0], "Hi from Pal");
    }

    static byte[] mediaOf(JsonObject story) throws Exception {
        // Downloads the bytes at the story's image_url, so tests can check their format and size.
        return media(story.get("image_url").getAsString());
    }

    @Test
    public void homeSyncFillsBadgesRequestsStoriesThreadsAndSuggestions() {
        String me = unique("hana");
        String[] mine = account(me, "Hana");
        String[] pal = account(unique("pal"), "Pal");
        String stranger = unique("sam");
        account(stranger, "Sam");
        // Pal sends a friend request, follows Hana and sends a DM. That leads to one unread DM,
        // two notifications and one pending request, as the lines below assert.
        call("POST", "/v1/friends/" + mine[1] + "/add", pal[0], null);
        call("POST", "/v1/follow/" + mine[1], pal[0], null);
        call("POST", "/v1/messenger/threads/dm/" + mine[1] + "/messages", pal[0], "{\"body\":\"hi Hana\"}");
        login(me);
        assertEquals(1, app.unreadDmCount);
        assertEquals(2, app.unreadNotifCount);
        assertEquals(1, app.pendingReqCount);
        assertEquals("hi Hana", ((com.lorvebex.models.ChatThread) app.threadsCache.elementAt(0)).lastMessage);
        // Sam has no tie to Hana and is the first suggestion.
        assertEquals(stranger, ((com.lorvebex.models.User) app.suggestionsCache.elementAt(0)).username);

        call("POST", "/v1/friends/" + pal[1] + "/accept", mine[0], null);
        postText(pal[0], "Sunny");
        call("POST", "/v1/messenger/threads/dm/" + mine[1] + "/messages", pal[0], "{\"body\":\"again\"}");
        // Key 0 runs a full sync. The accept drops pending requests to 0, the second DM makes 2
        // unread, and Pal's new story heads the cache.
        key(Canvas.KEY_NUM0);
        waitToast("Updated");
        assertEquals(2, app.unreadDmCount);
        assertEquals(0, app.pendingReqCount);
        assertEquals("Sunny", ((Story) ((Story.Group) app.storiesCache.elementAt(0)).stories.elementAt(0)).textContent);
    }

    @Test
    public void storiesTabShowsCardsAndRefreshStories() {
        String me = unique("ivy");
        String[] mine = account(me, "Ivy");
        String[] pal = account(unique("pal"), "Pal");
        befriend(mine, pal);
        postText(pal[0], "First");
        MainTabScreen home = login(me);
        // One card per story plus the create card: Pal's First gives 2, and posting Second makes
        // it 3.
        assertEquals(2, cards(home).size());

        postText(pal[0], "Second");
        leftSoft();
        choose("Refresh Stories");
        waitToast("Updated");
        assertEquals(3, cards(home).size());
        fire(); // the create card
        waitDialog("Create Story");
    }

    @Test
    public void textStoryDraftIsKeptAndPosted() {
        String me = unique("tara");
        String[] mine = account(me, "Tara");
        friendWithStory(mine);
        MainTabScreen home = login(me);
        leftSoft();
        choose("New Text Story");
        Form form = (Form) waitNative("New Text Story");
        // The trailing space is dropped when the draft is saved.
        type(form, "Story (max 300 chars)", "Hello world ");
        command(form, "Save Draft");
        waitToast("Story draft saved offline.");
        // The draft is stored under the story_draft key.
        assertEquals("Hello world", app.drafts.getDraft("story_draft"));

        leftSoft();
        choose("New Text Story");
        form = (Form) waitNative("New Text Story");
        assertEquals("Hello world", ((TextField) item(form, "Story (max 300 chars)")).getString());
        ((ChoiceGroup) item(form, "Background")).setSelectedIndex(2, true);
        // Background index 2 was selected, and it is posted as bg_gradient g3.
        command(form, "Post Story");
        waitToast("Story posted!");
        JsonObject posted = ownStories(mine[0], mine[1]).get(0).getAsJsonObject();
        assertEquals("Hello world", posted.get("text_content").getAsString());
        assertEquals("g3", posted.get("bg_gradient").getAsString());
        // A successful post clears the draft, and the card count rises to 3: create, Pal's story
        // and the new own story.
        assertNull(app.drafts.getDraft("story_draft"));
        assertEquals(3, cards(home).size());

        call("POST", "/v1/auth/logout", app.api.getToken(), null); // the next post fails
        leftSoft();
        choose("New Text Story");
        form = (Form) waitNative("New Text Story");
        type(form, "Story (max 300 chars)", "Not lost");
        command(form, "Post Story");
        // The failed post shows its dialog and puts the typed text in the draft, replacing what
        // was there.
        waitDialog("Story Failed (Saved Draft)");
        assertEquals("Not lost", app.drafts.getDraft("story_draft"));
    }

    @Test
    public void cameraStoryIsCapturedRetakenAndUploaded() throws Exception {
        String me = unique("cam");
        String[] mine = account(me, "Cam");
        friendWithStory(mine);
        MainTabScreen home = login(me);
        leftSoft();
        choose("Snap Camera Story");
        CameraScreen camera = waitScreen(CameraScreen.class);
        // Left soft captures into a preview, and right soft drops it and returns to the live
        // camera, as the titles show.
        leftSoft();
        assertEquals("Preview Snap", camera.getTitle());
        rightSoft();
        assertEquals("Snap Camera", camera.getTitle());
        // Captures again and then uploads.
        leftSoft();
        leftSoft(); // Upload
        waitToast("Photo story posted!");
        JsonObject story = ownStories(mine[0], mine[1]).get(0).getAsJsonObject();
        assertEquals("image", story.get("type").getAsString());
        // The uploaded image is 320 pixels wide.
        assertEquals(320, ImageIO.read(new ByteArrayInputStream(mediaOf(story))).getWidth());
        // After the upload the app is back on the main screen with one more card.
        assertEquals(home, screen());
        assertEquals(3, cards(home).size());
    }

    @Test
    public void galleryPngStoryIsMadeJpegAndUploaded() throws Exception {
        File folder = new File(galleryRoot, "c/Pictures");
        // A 1000 by 500 PNG and a text file go into the gallery, so the picker must list the PNG
        // and hide the text file.
        Files.write(new File(folder, "wide.png").toPath(), picture("png", 1000, 500));
        Files.write(new File(folder, "notes.txt").toPath(), "not a picture".getBytes());
        String me = unique("gal");
        String[] mine = account(me, "Gal");
        friendWithStory(mine);
        login(me);
        leftSoft();
        choose("Gallery Photo Story");
        // The picker opens on drive selection before any folder is chosen.
        assertEquals("Select Drive", waitScreen(FilePickerScreen.class).getTitle());
        pick("file:///c/", "Pictures/");
        waitUntil("pictures listed", () -> ((Vector) get(screen(), "entries")).contains("wide.png"));
        check("only folders and pictures", !((Vector) get(screen(), "entries")).contains("notes.txt"));
        pick("wide.png");
        waitToast("Photo story posted!");
        byte[] sent = mediaOf(ownStories(mine[0], mine[1]).get(0).getAsJsonObject());
        // The bytes 0xFF 0xD8 begin a JPEG, so the PNG was encoded again before upload.
        check("uploaded as JPEG", (sent[0] & 0xFF) == 0xFF && (sent[1] & 0xFF) == 0xD8);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(sent));
        // The 1000 by 500 picture is scaled to 640 by 320, which keeps its 2:1 ratio.
        assertEquals(640, img.getWidth());
        assertEquals(320, img.getHeight());
        // Point 600,300 of the scaled image maps to about 937,468 of the original.
        int rgb = img.getRGB(600, 300); // right and low: red and green high
        check("same picture", ((rgb >> 16) & 0xFF) > 200 && ((rgb >> 8) & 0xFF) > 200);
    }

    @Test
    public void viewerShowsStoriesAcrossGroupsMarksViewsAndHonoursDataSaver() {
        String me = unique("vic");
        String[] mine = account(me, "Vic");
        String[] first = account(unique("ann"), "Ann");
        String[] second = account(unique("bob"), "Bob");
        befriend(mine, first);
        befriend(mine, second);
        String textId = postText(first[0], "Morning");
        upload("/v1/stories", first[0], "story_image", picture("jpg", 200, 100), "type", "image");
        postText(second[0], "Evening");
        app.settings.imageAutoLoad = false; // data saver is on by default
        MainTabScreen home = login(me);

        // The Morning card opens Ann's group at its first story, and titles read as name followed
        // by position out of total.
        openCard(home, "Morning");
        StoryViewerScreen viewer = waitScreen(StoryViewerScreen.class);
        assertEquals("Ann (1/2)", viewer.getTitle());
        // Opening the story marks it viewed on the server, where it shows up in the viewers list
        // Ann can read.
        waitUntil("view marked", () -> fetch("/v1/stories/" + textId + "/viewers", first[0]).toString().contains(me));

        // Key 6 moves to the next story; with auto-load off, the image waits for the Load Image
        // action.
        key(Canvas.KEY_NUM6);
        assertEquals("Ann (2/2)", viewer.getTitle());
        assertEquals("Data Saver On. Press OK/Options to load image.", get(viewer, "imgStatus"));
        leftSoft();
        choose("Load Image");
        waitUntil("image loaded", () -> get(viewer, "loadedImage") != null);

        // Key 6 at the end of Ann's group moves on to Bob's, and key 4 goes back to Ann's last
        // story.
        key(Canvas.KEY_NUM6);
        assertEquals("Bob (1/1)", viewer.getTitle());
        key(Canvas.KEY_NUM4);
        assertEquals("Ann (2/2)", viewer.getTitle());
        // The image loaded earlier shows again at once, with no wait.
        check("cached image shown at once", get(viewer, "loadedImage") != null);
        rightSoft();
        assertEquals(home, waitScreen(MainTabScreen.class));
    }

    @Test
    public void viewerLoadsAnImageWhileThePreviousStorysImageIsStillLoading() {
        String me = unique("val");
        String[] mine = account(me, "Val");
        String[] pal = account(unique("ann"), "Ann");
        befriend(mine, pal);
        upload("/v1/stories", pal[0], "story_image", picture("jpg", 200, 100), "type", "image");
        upload("/v1/stories", pal[0], "story_image", picture("jpg", 100, 200), "type", "image");
        // The URL of the first story in Ann's group, whose download is the one held back.
        String held = ownStories(pal[0], pal[1]).get(0).getAsJsonObject().get("image_url").getAsString();
        app.settings.imageAutoLoad = false; // no thumbnails in the grid
        MainTabScreen home = login(me);
        // Keeps the current http connector, so the wrapper can pass calls on to it and it can be
        // put back afterwards.
        ConnectorDelegate http = ImplFactory.getCGFImplementation("http://x");
        CountDownLatch release = new CountDownLatch(1);
        // The wrapper blocks any open whose name ends with the held URL until the latch is
        // released. Every other connection goes straight through.
        ImplFactory.registerGCF("http", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                if (name.endsWith(held)) try { release.await(); } catch (InterruptedException e) { }
                return http.open(name, mode, timeouts);
            }
        });
        try {
            // Opens the first image card, which is the held story.
            openCard(home, "image");
            StoryViewerScreen viewer = waitScreen(StoryViewerScreen.class);
            leftSoft();
            choose("Load Image"); // held until the end
            key(Canvas.KEY_NUM6);
            assertEquals("Ann (2/2)", viewer.getTitle());
            // Fire loads the second story's image while the first download is still blocked, and
            // that second load must finish anyway.
            fire();
            waitUntil("second image loaded", () -> get(viewer, "loadedImage") != null);
        } finally {
            // Releases the held download and restores the connector even when an assertion failed.
            release.countDown();
            ImplFactory.registerGCF("http", http);
        }
        // Waits for the released download to end before the test finishes.
        waitIdle();
    }

    @Test
    public void ownStoryListsViewersAndIsDeleted() {
        String me = unique("oli");
        String[] mine = account(me, "Oli");
        String palName = unique("pia");
        String[] pal = account(palName, "Pia");
        befriend(mine, pal);
        String id = postText(mine[0], "Mine");
        postText(pal[0], "Theirs");
        // Pia views Oli's story through the API, so the viewers list has one entry.
        call("POST", "/v1/stories/" + id + "/view", pal[0], null);
        MainTabScreen home = login(me);
        openCard(home, "Mine");
        StoryViewerScreen viewer = waitScreen(StoryViewerScreen.class);
        leftSoft();
        choose("Viewers List");
        // Each viewer line shows the display name and the @username, and the title counts the
        // viewers.
        assertEquals("- Pia (@" + palName + ")\n", waitDialog("Viewers (1)"));
        fire();
        // OK returns to the same viewer.
        assertEquals(viewer, waitScreen(StoryViewerScreen.class));
        leftSoft();
        choose("Delete Story");
        waitToast("Story deleted.");
        // Deleting removes the story on the server and drops its card, which leaves the create
        // card and Pia's story.
        assertEquals(0, ownStories(mine[0], mine[1]).size());
        assertEquals(2, cards(home).size());
        assertNotNull(waitScreen(MainTabScreen.class));
    }
}
