/*
 * Drives the chat features from end to end. Each test creates fresh accounts and messages through
 * direct API calls, signs one account in through the UI and presses keys and soft keys. It then
 * checks both the screen objects' fields and what the server reports. The static helpers send,
 * conversation and last wrap the direct-message endpoints, so assertions can compare what the
 * screen shows with what the server stores. openFirstChat opens the thread at the top of the
 * OurChat list, so a test calls it only after the messages it needs exist.
 */
package com.lorvebex.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvebex.models.ChatThread;
import com.lorvebex.models.User;
import com.lorvebex.ui.AppHarness;
import com.lorvebex.ui.CameraScreen;
import com.lorvebex.ui.ChatListScreen;
import com.lorvebex.ui.ChatScreen;
import com.lorvebex.ui.ImageViewerScreen;
import com.lorvebex.ui.MainTabScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Jobs 14 to 18: the chat lists, the chat screen, sending text and photos, the photo viewer. */
public class ChatJobsTest extends AppHarness {

    /**
     * Posts a direct message. from[0] goes where the request credential goes, and to[1] is put
     * into the path as the recipient's user id. The returned server id lets later assertions match
     * reply_to_id.
     */
    static int send(String[] from, String[] to, String body) {
        return call("POST", "/v1/messenger/threads/dm/" + to[1] + "/messages", from[0],
                "{\"body\":\"" + body + "\"}").getAsJsonObject("data").get("id").getAsInt();
    }

    /**
     * Reads at most 50 messages of the thread with b, as account a sees them. Tests compare its
     * size and last element with the screen.
     */
    static JsonArray conversation(String[] a, String[] b) {
        return fetch("/v1/messenger/threads/dm/" + b[1] + "/messages?limit=50", a[0]).getAsJsonArray();
    }

    /**
     * Takes the final element of the array; an empty array throws because the index becomes -1.
     */
    static JsonObject last(JsonArray messages) {
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    /** Signs in and opens the conversation at the top of the OurChat tab. */
    ChatScreen openFirstChat(String user) {
        MainTabScreen home = login(user);
        // Key 6 switches to the OurChat tab, and fire opens the selected row.
        key(Canvas.KEY_NUM6);
        fire();
        ChatScreen chat = waitScreen(ChatScreen.class);
        // Waits for the first page to load, so callers see messages rather than an empty list.
        waitIdle();
        return chat;
    }

    ChatThread.Message newest(ChatScreen chat) {
        // Takes the last loaded element, which the tests treat as the most recent message; it
        // throws if nothing is loaded.
        return (ChatThread.Message) chat.messages.lastElement();
    }

    @Test
    public void chatListsShowThreadsAndOnlineFriends() {
        String me = unique("cid");
        String[] mine = account(me, "Cid");
        String[] pal = account(unique("dot"), "Dot");
        befriend(mine, pal);
        send(pal, mine, "Hey Cid");
        MainTabScreen home = login(me);
        key(Canvas.KEY_NUM6);
        // Each thread row is a String array. Index 0 holds the peer's name, 1 holds the last
        // message followed by a separator, and 4 holds the unread count.
        String[] row = (String[]) ((Vector) get(home, "rows")).elementAt(0);
        assertEquals("Dot", row[0]);
        check(row[1], row[1].startsWith("Hey Cid \u00b7 "));
        assertEquals("1", row[4]);

        leftSoft();
        // Online Friends opens ChatListScreen on tab 1, and LEFT then goes back to tab 0.
        choose("Online Friends");
        ChatListScreen list = waitScreen(ChatListScreen.class);
        assertEquals(1, list.activeTab);
        // The online list fills in the background, so the app's cache is polled rather than read
        // once.
        waitUntil("Dot online", () -> "Dot".equals(((User) app.onlineCache.elementAt(0)).name));
        key(app.canvas.getKeyCode(Canvas.LEFT));
        assertEquals(0, list.activeTab);

        send(pal, mine, "Second");
        leftSoft();
        choose("Refresh Chats");
        // Polling for Second shows that the thread list was reloaded from the server, not just
        // repainted.
        waitUntil("thread refreshed", () -> "Second".equals(((ChatThread) app.threadsCache.elementAt(0)).lastMessage));
        // Draws the screen with the refreshed data, so a drawing error would fail this test.
        paint();
    }

    @Test
    public void chatScreenLoadsOlderPagesAndRefreshes() {
        String me = unique("eli");
        String[] mine = account(me, "Eli");
        String[] pal = account(unique("fay"), "Fay");
        // Sends 25 messages: opening the chat loads a page of 20, which leaves 5 older ones behind
        // hasMore.
        for (int i = 1; i <= 25; i++) send(pal, mine, "m" + i);
        ChatScreen chat = openFirstChat(me);
        assertEquals(20, chat.messages.size());
        check("more history", chat.hasMore);
        // Twenty presses of key 2 move the selection up from the newest message past index 0, and
        // that starts loading the older page.
        for (int i = 0; i < 20; i++) key(Canvas.KEY_NUM2); // past the oldest loaded message
        waitUntil("older page", () -> chat.messages.size() == 25);
        assertEquals("m1", ((ChatThread.Message) chat.messages.elementAt(0)).body);
        // Before the load, m6 to m25 sat at indices 0 to 19 with m6 selected. After 5 messages are
        // put in front, m6 sits at index 5, so the selection moved by the page size.
        assertEquals(5, get(chat, "selectedMsg")); // m6, the message selected before the load
        check("no more history", !chat.hasMore);
        // The server's unread count for this account is zero after the thread was opened and read.
        assertEquals(0, fetch("/v1/messenger/unread-count", mine[0]).getAsJsonObject().get("unread_count").getAsInt());

        send(pal, mine, "m26");
        // Key 0 reloads the open conversation, so m26 becomes the newest element.
        key(Canvas.KEY_NUM0);
        waitUntil("refreshed", () -> "m26".equals(newest(chat).body));
    }

    @Test
    public void textIsSentRepliedDuplicateStoppedAndFailedSendKeptAsDraft() {
        String me = unique("gus");
        String[] mine = account(me, "Gus");
        String[] pal = account(unique("hal"), "Hal");
        int hello = send(pal, mine, "Hello Gus");
        ChatScreen chat = openFirstChat(me);
        leftSoft();
        choose("Send Text");
        // The typed text has spaces at both ends, and the sent body is Hi Hal, so the text is
        // trimmed before posting.
        submitText("Message Hal", " Hi Hal ");
        waitUntil("sent", () -> "Hi Hal".equals(newest(chat).body));
        assertEquals("Hi Hal", last(conversation(mine, pal)).get("body").getAsString());

        // One step up from the just-sent message lands on Hello Gus, which becomes the reply
        // target.
        key(Canvas.KEY_NUM2); // select Hal's message
        leftSoft();
        choose("Reply to Selected");
        submitText("Message Hal", "Answer");
        waitUntil("reply sent", () -> "Answer".equals(newest(chat).body));
        // The reply carries reply_to_id equal to the id that send returned for Hello Gus.
        assertEquals(hello, last(conversation(mine, pal)).get("reply_to_id").getAsInt());

        leftSoft();
        choose("Send Text");
        // Repeats the previous text, so the app stops it with a toast and it never reaches the
        // server.
        submitText("Message Hal", "Answer");
        waitToast("Duplicate message prevented.");

        // Hal blocks this account through the API, so the next send fails with the text the dialog
        // shows.
        call("POST", "/v1/block/" + mine[1], pal[0], null);
        leftSoft();
        choose("Send Text");
        submitText("Message Hal", "Still there?");
        assertEquals("You can't message this user.", waitDialog("Send Failed (Saved Draft)"));
        // Drafts are keyed by dm_ plus the peer's user id, and the failed text is kept there.
        assertEquals("Still there?", app.drafts.getDraft("dm_" + pal[1]));

        // Lifting the block lets the saved draft go through.
        call("DELETE", "/v1/block/" + mine[1], pal[0], null);
        fire(); // OK, back to the chat
        waitScreen(ChatScreen.class);
        leftSoft();
        choose("Send Saved Draft");
        waitUntil("draft sent", () -> "Still there?".equals(newest(chat).body));
        // A successful draft send removes the draft entry.
        assertNull(app.drafts.getDraft("dm_" + pal[1]));
        // Four messages: Hello Gus, Hi Hal, Answer and Still there?; the refused duplicate is not
        // counted.
        assertEquals(4, conversation(mine, pal).size());
    }

    @Test
    public void photosAreSentFromCameraAndGallery() throws Exception {
        byte[] jpeg = picture("jpg", 300, 200);
        // Puts the JPEG under the C drive's Pictures folder in the emulated file system, where the
        // gallery picker browses.
        Files.write(new File(galleryRoot, "c/Pictures/shot.jpg").toPath(), jpeg);
        String me = unique("ida");
        String[] mine = account(me, "Ida");
        String[] pal = account(unique("jon"), "Jon");
        send(pal, mine, "Show me");
        ChatScreen chat = openFirstChat(me);

        leftSoft();
        choose("Send Camera Photo");
        waitScreen(CameraScreen.class);
        // The first left soft key captures a frame and the second uploads it.
        leftSoft(); // Capture
        leftSoft(); // Upload
        waitToast("Photo sent!");
        assertEquals("image", last(conversation(mine, pal)).get("message_type").getAsString());

        leftSoft();
        choose("Send Gallery Photo");
        pick("file:///c/", "Pictures/", "shot.jpg");
        // Three messages: Show me, the camera photo and the gallery photo. The upload runs in the
        // background, so the count is polled.
        waitUntil("second photo", () -> conversation(mine, pal).size() == 3);
        String url = last(conversation(mine, pal)).get("image_url").getAsString();
        byte[] sent = media(url);
        // The served bytes equal the file, so a 300 by 200 JPEG is sent without being encoded
        // again or resized.
        assertArrayEquals("a small JPEG goes as it is", jpeg, sent);
        // Picking a file returns to the same ChatScreen instance, and its newest message carries
        // the server's image URL.
        assertEquals(chat, waitScreen(ChatScreen.class));
        assertEquals(url, newest(chat).imageUrl);
    }

    @Test
    public void photoInChatOpensInViewerAndReloads() {
        String me = unique("kai");
        String[] mine = account(me, "Kai");
        String[] pal = account(unique("lou"), "Lou");
        // Lou uploads an image message as a form with an empty body field, so the newest message
        // in the thread is a photo.
        upload("/v1/messenger/threads/dm/" + mine[1] + "/messages", pal[0], "msg_image", picture("png", 120, 90), "body", "");
        ChatScreen chat = openFirstChat(me);
        // The selection starts on the newest message, so fire opens the photo viewer.
        fire(); // the newest message, a photo, is selected
        ImageViewerScreen viewer = waitScreen(ImageViewerScreen.class);
        waitUntil("photo loaded", () -> get(viewer, "img") != null);
        leftSoft(); // Reload
        // Checks right after the key press, with no wait, that the image is set and the status is
        // cleared.
        check("reloaded", get(viewer, "img") != null && get(viewer, "status") == null);
        // Right soft closes the viewer and returns to the same ChatScreen.
        rightSoft();
        assertEquals(chat, waitScreen(ChatScreen.class));
    }
}
