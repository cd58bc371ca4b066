/*
 * Messages are held oldest first: a full load replaces the vector, older pages are inserted at the
 * front, and new messages go on the end. Two view fields drive drawing: selectedMsg, the
 * highlighted index, and scrollFromBottom, how many of the newest messages are skipped at the
 * bottom. paint draws bubbles upward from the newest visible message, below optional draft and
 * reply strips. Key handling moves the selection and adjusts the scroll so the selection stays on
 * screen. Drafts live in app.drafts under the key "dm_" plus the other user's id, and paint,
 * compose and the options dialog all read that same key.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.ScreenAdapter;
import com.lorvebex.models.ChatThread;
import com.lorvebex.network.ApiClient;
import com.lorvebex.util.TextUtil;
import com.lorvebex.util.TimeUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Chat view: empty state, long messages, selection, media indicator,
 * reply/draft short-state, and pagination.
 */
public class ChatScreen extends ScreenBase {
    private final AppController app;
    public final ChatThread thread;
    /**
     * Oldest message at index 0 and newest at the end; paint, selection and pagination all assume
     * this order.
     */
    public final Vector messages = new Vector();
    public boolean hasMore = false;
    /**
     * Stored with each load for later pagination; this class only writes it.
     */
    public int oldestId = 0;
    /**
     * -1 means no selection; paint clamps it into range before drawing.
     */
    private int selectedMsg = -1;
    /**
     * 0 means the newest message sits at the bottom of the list area; larger values hide that many
     * of the newest messages.
     */
    private int scrollFromBottom = 0;
    /**
     * Message id the next composed text replies to; 0 means no reply and also hides the reply
     * strip.
     */
    private int replyToId = 0;

    public ChatScreen(AppController app, ChatThread thread) {
        this.app = app;
        this.thread = thread;
    }

    public String getTitle() {
        String online = thread.isOnline ? " *" : "";
        // Example: a 20-character name is cut to 16 characters, and " *" is added when the thread
        // is online.
        return TextUtil.truncate(TextUtil.safe(thread.name), 16) + online;
    }

    public String getLeftLabel() { return "Options"; }
    public String getRightLabel() { return "Back"; }

    public void onShow() {
        if (messages.size() > 0 && selectedMsg < 0) {
            // Selects the newest message on first show, but keeps an existing selection.
            selectedMsg = messages.size() - 1;
        }
    }

    public void setMessages(Vector messages, boolean hasMore, int oldestId) {
        this.messages.removeAllElements();
        for (int i = 0 ; i < messages.size() ; i++) {
            // Elements are copied into this screen's own vector, so later changes to the caller's
            // vector do not affect it.
            this.messages.addElement(messages.elementAt(i));
        }
        this.hasMore = hasMore;
        this.oldestId = oldestId;
        // A full load jumps to the newest message; with an empty input the selection becomes -1.
        this.selectedMsg = this.messages.size() - 1;
        this.scrollFromBottom = 0;
    }

    /** Prepend older messages at the beginning of the vector. */
    public void prependMessages(Vector olderMessages, boolean hasMore, int oldestId) {
        // Inserting from last to first at index 0 keeps the page's order: older [a, b, c] ahead of
        // [d] gives [a, b, c, d].
        for (int i = olderMessages.size() - 1 ; i >= 0 ; i--) {
            messages.insertElementAt(olderMessages.elementAt(i), 0);
        }
        // The selection moves with its message, and the view, counted from the newest message,
        // stays where it was.
        selectedMsg += olderMessages.size();
        this.hasMore = hasMore;
        this.oldestId = oldestId;
    }

    public void appendMessage(ChatThread.Message message) {
        if (message == null) return;
        messages.addElement(message);
        // A new message always moves the selection and the view back to the newest message.
        selectedMsg = messages.size() - 1;
        scrollFromBottom = 0;
    }

    public void paint(Graphics g, ScreenAdapter sa, Theme theme) {
        int top = sa.contentTop();
        int h = sa.contentHeight();
        int w = sa.width;
        // With no signed-in user the id is -1, so no message counts as mine unless its sender id
        // is -1.
        int myId = app.auth.currentUser != null ? app.auth.currentUser.id : -1;

        String draftKey = "dm_" + thread.otherUserId;
        String draft = app.drafts.getDraft(draftKey);
        int draftStripH = 0;
        if (draft != null && draft.length() > 0) {
            // The draft strip height is the small font height plus 6 px, and the reply strip below
            // adds the small font height plus 4 px.
            draftStripH = sa.fontSmall.getHeight() + 6;
            g.setColor(theme.accentDark);
            g.fillRect(0, top, w, draftStripH);
            g.setColor(theme.textPrimary);
            g.setFont(sa.fontSmall);
            g.drawString("Offline Draft: " + TextUtil.truncate(draft, 24), sa.pad, top + 3, Graphics.LEFT | Graphics.TOP);
        }

        if (replyToId > 0) {
            int replyY = top + draftStripH;
            int replyH = sa.fontSmall.getHeight() + 4;
            g.setColor(theme.surfaceAlt);
            g.fillRect(0, replyY, w, replyH);
            g.setColor(theme.textSecondary);
            g.setFont(sa.fontSmall);
            g.drawString("Replying to #" + replyToId, sa.pad, replyY + 2, Graphics.LEFT | Graphics.TOP);
            // draftStripH accumulates both strips, so the message list starts below everything
            // drawn above it.
            draftStripH += replyH;
        }

        int listTop = top + draftStripH;
        int listHeight = h - draftStripH;

        if (messages.size() == 0) {
            g.setColor(theme.textSecondary);
            g.setFont(sa.fontMedium);
            g.drawString("No messages. Press Options > Send.", w / 2, listTop + listHeight / 3,
                    Graphics.HCENTER | Graphics.TOP);
            return;
        }

        if (selectedMsg < 0) selectedMsg = 0;
        // Clamping keeps the selection valid after the vector shrinks or after a load that left it
        // at -1.
        if (selectedMsg >= messages.size()) selectedMsg = messages.size() - 1;

        int y = listTop + listHeight - sa.pad;
        int bubbleMax = w * 3 / 4;
        // Bubbles take three quarters of the width; for example w = 96 gives 72, which is under
        // 80, so narrow screens use the full width less padding.
        if (bubbleMax < 80) bubbleMax = w - sa.pad * 2;

        // Example: 10 messages with scrollFromBottom 3 start at index 6; if index 8 is selected,
        // scroll becomes 1 and drawing starts at 8, so the selection is always visible.
        int startIdx = messages.size() - 1 - scrollFromBottom;
        if (startIdx < selectedMsg) {
            scrollFromBottom = messages.size() - 1 - selectedMsg;
            startIdx = selectedMsg;
        }

        // Bubbles are drawn bottom-up from startIdx toward older messages and stop once y reaches
        // the top of the list area; the clip keeps the topmost one off the strips above.
        g.setClip(0, listTop, w, listHeight);
        for (int i = startIdx ; i >= 0 && y > listTop ; i--) {
            ChatThread.Message m = (ChatThread.Message) messages.elementAt(i);
            boolean mine = m.senderId == myId;
            boolean sel = (i == selectedMsg);
            String text = TextUtil.safe(m.body);

            // A message counts as a photo by its type or by a non-empty image URL, and its text is
            // prefixed or replaced to say so.
            if ("image".equals(m.messageType) || (m.imageUrl != null && m.imageUrl.length() > 0)) {
                if (text.length() > 0) text = "[Photo] " + text;
                else text = "[Photo - press OK to view]";
            }

            if (m.replyToId > 0) {
                // The reply marker goes on its own line because wrap receives the newline inside
                // the text.
                text = "> #" + m.replyToId + "\n" + text;
            }

            int inner = bubbleMax - sa.pad * 2;
            Vector lines = TextUtil.wrap(text, sa.fontMedium, inner);
            int lineH = sa.fontMedium.getHeight();
            int metaH = sa.fontSmall.getHeight();
            // Height is the wrapped lines plus one small meta line, padding on both sides and 2 px
            // extra; the bubble hangs upward from y.
            int bubbleH = lines.size() * lineH + metaH + sa.pad * 2 + 2;
            int bubbleTop = y - bubbleH;

            // Own messages sit at the right edge and others at the left.
            int bx = mine ? (w - bubbleMax - sa.pad) : sa.pad;
            g.setColor(mine ? theme.accentDark : theme.surface);
            g.fillRect(bx, bubbleTop, bubbleMax, bubbleH);
            if (sel) {
                g.setColor(theme.textPrimary);
                g.drawRect(bx, bubbleTop, bubbleMax - 1, bubbleH - 1);
            }

            int ty = bubbleTop + sa.pad;
            g.setColor(theme.textPrimary);
            g.setFont(sa.fontMedium);
            for (int l = 0 ; l < lines.size() ; l++) {
                g.drawString((String) lines.elementAt(l), bx + sa.pad, ty, Graphics.LEFT | Graphics.TOP);
                ty += lineH;
            }

            String meta = TimeUtil.formatShortTime(m.createdAt);
            // Own messages add [R] when read and [S] otherwise.
            if (mine) meta += m.isRead ? " [R]" : " [S]";
            g.setColor(theme.textSecondary);
            g.setFont(sa.fontSmall);
            g.drawString(meta, bx + bubbleMax - sa.pad, ty + 2, Graphics.RIGHT | Graphics.TOP);
            y = bubbleTop - sa.pad;
        }
        g.setClip(0, top, w, h);
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        if (messages.size() > 0) {
            if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                if (selectedMsg > 0) {
                    selectedMsg--;
                    // bottom is the selection's distance from the newest message; for example with
                    // 10 messages and scroll 0, moving to index 6 gives 3 > 2, so the view scrolls
                    // by one.
                    int bottom = messages.size() - 1 - selectedMsg;
                    if (bottom > scrollFromBottom + 2) {
                        scrollFromBottom++;
                    }
                } else if (hasMore) {
                    // Pressing up at the oldest loaded message asks for an older page when the
                    // server reported more.
                    app.loadOlderMessages(this);
                }
                return true;
            }
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                if (selectedMsg + 1 < messages.size()) {
                    selectedMsg++;
                    // The view scrolls back down once the selection reaches the lowest visible
                    // message, never past 0.
                    if (selectedMsg >= messages.size() - 1 - scrollFromBottom && scrollFromBottom > 0) {
                        scrollFromBottom--;
                    }
                }
                return true;
            }
            if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                openSelectedOrCompose();
                return true;
            }
        } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            openCompose();
            return true;
        }
        // Refresh on 0 is reached both with and without messages, because it comes after the
        // branch above.
        if (keyCode == Canvas.KEY_NUM0) {
            app.refreshCurrentChat(this);
            return true;
        }
        return false;
    }

    private void openSelectedOrCompose() {
        if (selectedMsg >= 0 && selectedMsg < messages.size()) {
            ChatThread.Message m = (ChatThread.Message) messages.elementAt(selectedMsg);
            if (m.imageUrl != null && m.imageUrl.length() > 0) {
                // Messages with an image URL open the viewer on FIRE, and every other message
                // opens compose.
                app.openChatImage(ApiClient.resolveMediaUrl(m.imageUrl), this);
                return;
            }
        }
        openCompose();
    }

    public void openCompose() {
        String draftKey = "dm_" + thread.otherUserId;
        String draft = app.drafts.getDraft(draftKey);
        InputForm.showTextBox(app, "Message " + TextUtil.safe(thread.name), draft, 500,
            new InputForm.TextCallback() {
                public void onSubmit(String text) {
                    // Input is trimmed, and blank input just returns to the canvas without
                    // sending.
                    String value = text != null ? text.trim() : "";
                    if (value.length() == 0) {
                        app.showCanvas();
                        return;
                    }
                    int replyTo = replyToId;
                    // The reply target is read and cleared before sending, so the reply strip
                    // disappears and a later message is not sent as a reply by accident.
                    replyToId = 0;
                    app.sendTextMessage(ChatScreen.this, value, replyTo);
                }
                public void onCancel() {
                    app.showCanvas();
                }
            });
    }

    public void onLeftSoftkey() {
        Vector optList = new Vector();
        optList.addElement("Send Text");
        // Entries depend on device capabilities and screen state, so the list length and order
        // change from call to call.
        if (app.caps.hasCamera) optList.addElement("Send Camera Photo");
        if (app.caps.hasFileAccess) optList.addElement("Send Gallery Photo");
        if (selectedMsg >= 0 && selectedMsg < messages.size()) {
            optList.addElement("Reply to Selected");
        }
        String draftKey = "dm_" + thread.otherUserId;
        String draft = app.drafts.getDraft(draftKey);
        if (draft != null && draft.length() > 0) optList.addElement("Send Saved Draft");
        if (hasMore) optList.addElement("Load Older");
        optList.addElement("Refresh");
        if (thread.username != null && thread.username.length() > 0) {
            optList.addElement("View Profile");
        }

        final String[] opts = new String[optList.size()];
        optList.copyInto(opts);

        app.setScreen(new DialogScreen(app, "Chat Options", null, opts,
            new DialogScreen.ActionHandler() {
                public void onAction(int idx) {
                    // The action is matched by label instead of index because the option positions
                    // shift with the conditions above.
                    String choice = opts[idx];
                    if ("Send Text".equals(choice)) {
                        openCompose();
                    } else if ("Send Camera Photo".equals(choice)) {
                        app.openCameraForChat(ChatScreen.this);
                    } else if ("Send Gallery Photo".equals(choice)) {
                        app.openGalleryForChat(ChatScreen.this);
                    } else if ("Reply to Selected".equals(choice)) {
                        // selectedMsg is read when the action runs, and that message's id becomes
                        // the reply target before compose opens.
                        ChatThread.Message m = (ChatThread.Message) messages.elementAt(selectedMsg);
                        replyToId = m.id;
                        openCompose();
                    } else if ("Send Saved Draft".equals(choice)) {
                        String d = app.drafts.getDraft("dm_" + thread.otherUserId);
                        // The draft is read again at send time and sent with the current reply
                        // target, which is not cleared here.
                        if (d != null && d.length() > 0) app.sendTextMessage(ChatScreen.this, d, replyToId);
                    } else if ("Load Older".equals(choice)) {
                        app.loadOlderMessages(ChatScreen.this);
                    } else if ("Refresh".equals(choice)) {
                        app.refreshCurrentChat(ChatScreen.this);
                    } else if ("View Profile".equals(choice)) {
                        app.openUserProfile(thread.username);
                    }
                }
            }, this));
    }

    public void onRightSoftkey() {
        // Back returns to the chat list, not to whatever screen opened this chat.
        app.openChatList();
    }
}
