/*
 * Two-tab list built on ListScreenBase: tab 0 shows DM threads from app.threadsCache and tab 1
 * shows users from app.onlineCache. Every item accessor branches on activeTab and indexes into the
 * matching cache, so item indices always refer to whichever cache is current. Selecting an item
 * opens a chat through AppController, and for online users a thread object is built on the spot.
 * The Options soft key opens a dialog for refreshes and search.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.models.ChatThread;
import com.lorvebex.models.User;
import com.lorvebex.util.TextUtil;
import com.lorvebex.util.TimeUtil;

public class ChatListScreen extends ListScreenBase {
    private final AppController app;
    private final String[] tabs = {"Chats", "Online"};

    public ChatListScreen(AppController app) {
        this.app = app;
    }

    public String getTitle() { return "OurChat"; }
    public String getLeftLabel() { return "Options"; }
    public String getRightLabel() { return "Back"; }

    protected String[] getTabs() { return tabs; }

    protected int getItemCount() {
        // Count and per-index lookups must read the same cache, or elementAt would go past its
        // end.
        return activeTab == 0 ? app.threadsCache.size() : app.onlineCache.size();
    }

    protected String getItemTitle(int index) {
        if (activeTab == 0) {
            ChatThread t = (ChatThread) app.threadsCache.elementAt(index);
            // Example: a thread named Ana with 3 unread messages shows "Ana [3]", and with 0
            // unread just "Ana".
            String unread = t.unreadCount > 0 ? " [" + t.unreadCount + "]" : "";
            return TextUtil.safe(t.name) + unread;
        } else {
            User u = (User) app.onlineCache.elementAt(index);
            return TextUtil.safe(u.name);
        }
    }

    protected String getItemSubtitle(int index) {
        if (activeTab == 0) {
            ChatThread t = (ChatThread) app.threadsCache.elementAt(index);
            String text = t.lastMessage;
            // An image message with empty text is shown as "[Photo]", followed by a separator and
            // the relative time of the last message.
            if ((text == null || text.length() == 0) && "image".equals(t.lastMessageType)) text = "[Photo]";
            return TextUtil.safe(text) + " \u00b7 " + TimeUtil.formatRelative(t.lastTime);
        } else {
            User u = (User) app.onlineCache.elementAt(index);
            return "@" + TextUtil.safe(u.username) + " (Online)";
        }
    }

    protected boolean isItemOnline(int index) {
        if (activeTab == 0) {
            ChatThread t = (ChatThread) app.threadsCache.elementAt(index);
            return t.isOnline;
        }
        return true; // All users in Online tab are online
    }

    protected boolean isItemHighlighted(int index) {
        if (activeTab == 0) {
            ChatThread t = (ChatThread) app.threadsCache.elementAt(index);
            // Threads with unread messages are highlighted, and online users never are.
            return t.unreadCount > 0;
        }
        return false;
    }

    protected String getEmptyText() {
        return activeTab == 0 ? "No DM conversations yet." : "No friends online right now.";
    }

    protected void onTabChanged(int newTab) {
        // The online list is fetched lazily, only when the tab is opened while empty; later
        // refreshes go through the Options dialog.
        if (newTab == 1 && app.onlineCache.size() == 0) {
            app.refreshOnlineUsers();
        }
    }

    protected void onItemSelected(int index) {
        if (activeTab == 0) {
            ChatThread t = (ChatThread) app.threadsCache.elementAt(index);
            app.openChat(t);
        } else {
            User u = (User) app.onlineCache.elementAt(index);
            // Build a temporary ChatThread for opening a chat with this online user
            ChatThread t = new ChatThread();
            // Only the DM type, the other user's id, names and online flag are set; every other
            // field keeps the ChatThread default.
            t.chatType = "dm";
            t.otherUserId = u.id;
            t.username = u.username;
            t.name = u.name;
            t.isOnline = true;
            app.openChat(t);
        }
    }

    public void onLeftSoftkey() {
        String[] options = {"Refresh Chats", "Refresh Online", "New Chat (Search)"};
        app.setScreen(new DialogScreen(app, "Chat Options", null, options, new DialogScreen.ActionHandler() {
            public void onAction(int idx) {
                // Dialog indices follow the options array: 0 refreshes chats, 1 refreshes online
                // users, and any other index opens search.
                if (idx == 0) app.refreshChats();
                else if (idx == 1) app.refreshOnlineUsers();
                else app.openSearch();
            }
        }, this));
    }

    public void onRightSoftkey() {
        // Back always returns to home, whichever tab is active.
        app.showHome();
    }
}
