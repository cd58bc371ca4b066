/*
 * Draws and drives the home screen: a tab bar whose active tab shows either a two-column grid of
 * story cards or a list of string-array rows. rebuildRows flattens the controller's caches into
 * these collections, and paint lays out the tab bar and the active tab's content. keyPressed and
 * pointerPressed move selectedIndex or switch tabs, then hand control back to the controller
 * through activateStoryCard or activateRow. selectedIndex and scrollOffset are shared by all tabs
 * and reset on each tab switch. scrollOffset is corrected only during paint, so tap hit-testing
 * uses the offset left by the last paint.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.ScreenAdapter;
import com.lorvebex.models.ChatThread;
import com.lorvebex.models.Story;
import com.lorvebex.models.User;
import com.lorvebex.network.ApiClient;
import com.lorvebex.util.TextUtil;
import com.lorvebex.util.TimeUtil;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single main screen with three tabs: Stories (grid), OurChat (list), More (list).
 */
public class MainTabScreen extends ScreenBase {

    /**
     * Controller that owns the caches, counters, settings and navigation this screen reads and
     * calls into. It is never replaced after construction.
     */
    private final AppController app;

    /**
     * Tab order defines activeTab: 0 is the story grid, 1 the chat list, 2 the More list. The tab
     * bar, the softkey labels and the key handling all branch on these indices.
     */
    private static final String[] TABS = {"Stories", "OurChat", "More"};
    private int activeTab = 0;

    /**
     * On tab 0 this indexes storyCards, on the other tabs it indexes rows. rebuildRows,
     * paintListRows and the key handlers keep it inside the current collection.
     */
    private int selectedIndex = 0;
    /**
     * First visible grid row on tab 0, or first visible list row otherwise. Only the paint methods
     * adjust it to keep the selection on screen.
     */
    private int scrollOffset = 0;

    // Stories grid cells: flattened [group, story, isCreate?]
    private static class StoryCard {
        /**
         * Marks the single leading card that opens the create-story menu instead of a story. Its
         * group and story stay null.
         */
        boolean isCreate;
        Story.Group group;
        Story story;
        /**
         * Position of the story within group.stories, passed to openStoryViewer with the group.
         */
        int storyIdx;
    }
    /**
     * Rebuilt on each rebuildRows for tab 0. Index 0 is always the create card, so the grid is
     * never empty after a rebuild.
     */
    private final Vector storyCards = new Vector();
    /**
     * URLs with a thumbnail fetch in flight, used only as a set. Hashtable's synchronized methods
     * let the worker remove keys while paint checks them.
     */
    private final Hashtable loadingThumbs = new Hashtable();

    // OurChat & More list rows: [title, subtitle, action, arg, badge, statusFlag]
    private final Vector rows = new Vector();

    public MainTabScreen(AppController app) { this.app = app; }

    /**
     * Out-of-range tabs are clamped rather than rejected, so -1 becomes 0 and 5 becomes 2. The
     * selection and scroll are reset because the old index belongs to another collection.
     */
    public void setActiveTab(int t) {
        if (t < 0) t = 0;
        if (t >= TABS.length) t = TABS.length - 1;
        activeTab = t;
        selectedIndex = 0;
        scrollOffset = 0;
        rebuildRows();
    }

    public String getTitle() { return "LorveBex"; }
    /**
     * Mirrors onLeftSoftkey: tab 0 opens the create menu, tab 1 the options menu, and tab 2
     * activates the selected row.
     */
    public String getLeftLabel() {
        if (activeTab == 0) return "+ Snap";
        if (activeTab == 1) return "Options";
        return "Select";
    }
    public String getRightLabel() { return "Back"; }

    /**
     * Rebuilds each time the screen is shown, so rows reflect cache changes made while another
     * screen was active.
     */
    public void onShow() { rebuildRows(); }

    /**
     * Both collections are cleared, but only the active tab's collection is refilled. The other
     * stays empty until its tab is chosen.
     */
    public void rebuildRows() {
        storyCards.removeAllElements();
        rows.removeAllElements();
        if (activeTab == 0) buildStoryCards();
        else if (activeTab == 1) buildChatRows();
        else buildMoreRows();
        // Keeps the selection valid after the source collection shrank. With 4 rows and
        // selectedIndex 6 it becomes 3; with no items it becomes 0.
        int count = activeTab == 0 ? storyCards.size() : rows.size();
        if (selectedIndex >= count) {
            selectedIndex = count > 0 ? count - 1 : 0;
        }
    }

    /**
     * Produces the create card followed by every story of every group in cache order. A group with
     * 3 stories adds 3 cards, each keeping its own index within that group.
     */
    private void buildStoryCards() {
        StoryCard create = new StoryCard(); create.isCreate = true; storyCards.addElement(create);
        for (int g = 0; g < app.storiesCache.size(); g++) {
            Story.Group gr = (Story.Group) app.storiesCache.elementAt(g);
            for (int s = 0; s < gr.stories.size(); s++) {
                Story st = (Story) gr.stories.elementAt(s);
                StoryCard c = new StoryCard();
                c.isCreate = false; c.group = gr; c.story = st; c.storyIdx = s;
                storyCards.addElement(c);
            }
        }
    }

    /**
     * With no threads a single "Start a New Chat" row stands in. The online-friends row is
     * appended in every case, so this tab always has at least one row.
     */
    private void buildChatRows() {
        if (app.threadsCache.size() == 0) {
            rows.addElement(new String[] {"Start a New Chat", "Search friends to message", "search", "0", "+", "none"});
        } else {
            for (int i = 0; i < app.threadsCache.size(); i++) {
                ChatThread t = (ChatThread) app.threadsCache.elementAt(i);
                String preview = t.lastMessage;
                // An empty preview is replaced only for image messages. Any other empty preview
                // stays empty apart from the time suffix.
                if (preview == null || preview.length() == 0) {
                    if ("image".equals(t.lastMessageType)) preview = "[Photo]";
                }
                String time = TimeUtil.formatRelative(t.lastTime);
                // The separator and time are added only when formatRelative yields text, which
                // avoids a dangling separator.
                String sub = TextUtil.safe(preview) + (time.length() > 0 ? " \u00b7 " + time : "");
                rows.addElement(new String[] {
                    TextUtil.safe(t.name),
                    sub,
                    "open_chat", String.valueOf(i),
                    t.unreadCount > 0 ? String.valueOf(t.unreadCount) : "",
                    t.isOnline ? "online" : "none"
                });
            }
        }
        rows.addElement(new String[] {"Online Friends (" + app.onlineCache.size() + ")", "See who is active right now", "open_online", "0", "", "online"});
    }

    /**
     * Six fixed rows, each dispatched by its action string in activateRow. With no current user,
     * the title falls back to "My Profile" with an empty handle.
     */
    private void buildMoreRows() {
        User me = app.auth.currentUser;
        String myName = me != null ? TextUtil.safe(me.name) : "My Profile";
        String myHandle = me != null ? "@" + TextUtil.safe(me.username) : "";
        rows.addElement(new String[] {myName + " (" + myHandle + ")", "Notif: " + app.unreadNotifCount + " \u00b7 View / Edit Profile", "profile", "0", "", "none"});
        // When requests are pending, this row gets a count badge, the "unseen" ring flag and
        // argument "1" for openFriends; otherwise it gets no badge and "0".
        rows.addElement(new String[] {"Friends & Requests (" + app.pendingReqCount + ")", "Requests, Suggestions, Friends, Blocked", "friends_tab", app.pendingReqCount > 0 ? "1" : "0", app.pendingReqCount > 0 ? String.valueOf(app.pendingReqCount) : "", app.pendingReqCount > 0 ? "unseen" : "none"});
        rows.addElement(new String[] {"Search Users", "Find people by name or @username", "search", "0", "", "none"});
        rows.addElement(new String[] {"Settings", "Data Saver, Theme, Cache, Device Info", "settings", "0", "", "none"});
        rows.addElement(new String[] {"Logout", "Sign out of LorveBex", "logout", "0", "", "none"});
        rows.addElement(new String[] {"Exit", "Close LorveBex", "exit", "0", "", "none"});
    }

    public void paint(Graphics g, ScreenAdapter sa, Theme t) {
        int top = sa.contentTop();
        int w = sa.width;
        int h = sa.contentHeight();

        // Tab bar
        int tabH = sa.tabHeight + 2;
        // Each tab gets an equal integer share of the width, for example 240 / 3 = 80 px. Any
        // remainder pixels on the right stay unassigned.
        int tabW = w / TABS.length;
        g.setColor(t.surface); g.fillRect(0, top, w, tabH);
        for (int i = 0; i < TABS.length; i++) {
            int tx = i * tabW;
            boolean active = (i == activeTab);
            if (active) {
                g.setColor(t.accent);
                g.fillRect(tx + 2, top + 2, tabW - 4, tabH - 4);
            }
            g.setColor(active ? t.textPrimary : t.textSecondary);
            g.setFont(active ? sa.fontBold : sa.fontSmall);
            // Each label is centred vertically using the height of whichever font it is drawn in,
            // bold for the active tab and small otherwise.
            g.drawString(TABS[i], tx + tabW / 2, top + (tabH - (active ? sa.fontBold.getHeight() : sa.fontSmall.getHeight())) / 2, Graphics.HCENTER | Graphics.TOP);
            // Small unread badge dot
            if ((i == 1 && app.unreadDmCount > 0) || (i == 2 && app.pendingReqCount > 0)) {
                // The dot uses the accent colour, except on the active tab, where the accent fill
                // is already behind it and the primary text colour is used instead.
                g.setColor(active ? t.textPrimary : t.accent);
                g.fillArc(tx + tabW - 10, top + 4, 5, 5, 0, 360);
            }
        }
        g.setColor(t.border); g.drawLine(0, top + tabH - 1, w, top + tabH - 1);

        // Content starts 2 px below the tab bar. pointerPressed repeats this arithmetic, so both
        // must change together.
        int listTop = top + tabH + 2;
        int listH = h - tabH - 2;
        if (activeTab == 0) paintStoriesGrid(g, sa, t, listTop, w, listH);
        else paintListRows(g, sa, t, listTop, w, listH);
    }

    private void paintStoriesGrid(Graphics g, ScreenAdapter sa, Theme t, int top, int w, int h) {
        if (storyCards.size() == 0) return;
        // Layout constants are duplicated in pointerPressed for hit-testing; any change here must
        // be mirrored there.
        int pad = sa.compact ? 4 : 6;
        int cols = 2;
        // Example with w = 240 and pad = 6: cardW = (240 - 18) / 2 = 111. With h = 260, cardH =
        // (260 - 12) / 2 = 124, which lies inside the 72 to 150 clamp.
        int cardW = (w - pad * (cols + 1)) / cols;
        int cardH = (h - pad * 2) / 2;
        if (cardH < 72) cardH = 72;
        if (cardH > 150) cardH = 150;
        // Scroll based on selection row
        int selRow = selectedIndex / cols;
        // With cardH = 124 and pad = 6, 260 / 130 gives 2 full rows. At least one row is always
        // treated as visible.
        int rowsVisible = h / (cardH + pad);
        if (rowsVisible < 1) rowsVisible = 1;
        // Scrolls just enough to bring the selected row into view, either up to it or down so it
        // becomes the last visible row.
        if (selRow < scrollOffset) scrollOffset = selRow;
        if (selRow >= scrollOffset + rowsVisible) scrollOffset = selRow - rowsVisible + 1;
        int totalRows = (storyCards.size() + cols - 1) / cols;
        // One extra row past the visible count is drawn so a partly visible row at the bottom
        // still appears. The bound is then capped at the real row count.
        int endRow = scrollOffset + rowsVisible + 1;
        if (endRow > totalRows) endRow = totalRows;
        for (int r = scrollOffset; r < endRow; r++) {
            int y = top + pad + (r - scrollOffset) * (cardH + pad);
            for (int c = 0; c < cols; c++) {
                int idx = r * cols + c;
                // The last grid row may hold a single card, so the inner loop stops at the end of
                // the list.
                if (idx >= storyCards.size()) break;
                int x = pad + c * (cardW + pad);
                paintSingleStoryCard(g, sa, t, (StoryCard) storyCards.elementAt(idx), x, y, cardW, cardH, idx == selectedIndex);
            }
        }
    }

    private void paintSingleStoryCard(Graphics g, ScreenAdapter sa, Theme t, StoryCard c, int x, int y, int w, int h, boolean sel) {
        // Thumbnail area height
        int labelH = sa.fontSmall.getHeight() + (sa.compact ? 10 : 14);
        int thumbH = h - labelH;
        if (thumbH < 30) thumbH = 30;

        g.setColor(t.surface); g.fillRect(x, y, w, h);
        if (c.isCreate) {
            g.setColor(t.surfaceAlt); g.fillRect(x + 1, y + 1, w - 2, thumbH);
            // Plus sign
            int r = sa.compact ? 14 : 18;
            // cx and cy are the top-left corner of the circle's bounding box, r pixels up and left
            // of the thumbnail centre.
            int cx = x + w / 2 - r, cy = y + thumbH / 2 - r;
            g.setColor(t.accent); g.fillArc(cx, cy, r * 2, r * 2, 0, 360);
            g.setColor(0xFFFFFF); g.setFont(sa.fontBold);
            g.drawString("+", x + w / 2, cy + r - sa.fontBold.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(t.textPrimary); g.setFont(sa.fontBold);
            g.drawString("Create Story", x + w / 2, y + thumbH + 3, Graphics.HCENTER | Graphics.TOP);
        } else {
            Story s = c.story;
            Story.Group gr = c.group;
            // Paint thumbnail background
            if ("text".equals(s.type)) {
                // Text stories draw a solid background chosen from the story's gradient value,
                // then their wrapped text.
                g.setColor(Theme.storyGradientColor(s.bgGradient));
                g.fillRect(x + 1, y + 1, w - 2, thumbH);
                g.setColor(0xFFFFFF);
                g.setFont(sa.fontSmall);
                Vector lines = TextUtil.wrap(TextUtil.safe(s.textContent), sa.fontSmall, w - 10);
                // At most three wrapped lines are drawn, centred as a block using a line height of
                // font height plus 1.
                int shown = lines.size() > 3 ? 3 : lines.size();
                int yy = y + (thumbH - shown * (sa.fontSmall.getHeight() + 1)) / 2;
                for (int i = 0; i < shown; i++) {
                    g.drawString((String) lines.elementAt(i), x + w / 2, yy, Graphics.HCENTER | Graphics.TOP);
                    yy += sa.fontSmall.getHeight() + 1;
                }
            } else {
                // Photo story - fill background
                g.setColor(0x111827);
                g.fillRect(x + 1, y + 1, w - 2, thumbH);
                // Relative image paths are resolved to a full URL first, and that URL is the key
                // for both the image cache and the in-flight set.
                String url = s.imageUrl != null ? ApiClient.resolveMediaUrl(s.imageUrl) : null;
                Image thumb = (url != null) ? app.imageCache.get(url) : null;
                if (thumb != null) {
                    // Clip to cell
                    g.setClip(x + 1, y + 1, w - 2, thumbH);
                    g.drawImage(thumb, x + w / 2, y + 1 + thumbH / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(0, sa.headerHeight, sa.width, sa.contentHeight());
                } else {
                    // Schedule lazy fetch (only if images enabled)
                    if (url != null && (!app.settings.dataSaver || app.settings.imageAutoLoad)) {
                        // Called on every paint of an uncached thumbnail. requestThumb ignores
                        // URLs already being fetched, so repaints do not start duplicate requests.
                        requestThumb(url, w - 2, thumbH);
                    }
                    g.setColor(t.textSecondary); g.setFont(sa.fontSmall);
                    g.drawString("Photo Snap", x + w / 2, y + thumbH / 2 - sa.fontSmall.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                }
            }

            // Unseen badge
            if (!s.seen) {
                // The "NEW" badge is sized to its text plus padding and pinned 3 px inside the
                // card's top-right corner.
                int bw = sa.fontSmall.stringWidth("NEW") + 6;
                int bh = sa.fontSmall.getHeight() + 2;
                g.setColor(t.accent);
                g.fillRect(x + w - bw - 3, y + 3, bw, bh);
                g.setColor(0xFFFFFF); g.setFont(sa.fontSmall);
                g.drawString("NEW", x + w - 3 - bw / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
            }

            // Caption/label under thumbnail
            g.setColor(t.textPrimary); g.setFont(sa.fontSmall);
            int labelMaxW = w - 8;
            // Assumes about 6 px per character to turn pixel width into a character limit, with a
            // floor of 6. A 103 px label allows 103 / 6 = 17 characters.
            String shortLabel = TextUtil.truncate(TextUtil.safe(gr.name), labelMaxW / 6 < 6 ? 6 : labelMaxW / 6);
            g.drawString(shortLabel, x + 4, y + thumbH + 2, Graphics.LEFT | Graphics.TOP);
        }

        // Selection / border
        if (sel) {
            g.setColor(0xFFFFFF); g.drawRect(x, y, w - 1, h - 1);
            g.setColor(t.accent); g.drawRect(x + 1, y + 1, w - 3, h - 3);
        } else if (!c.isCreate && c.story != null && !c.story.seen) {
            g.setColor(t.accent); g.drawRect(x, y, w - 1, h - 1);
        } else {
            g.setColor(t.border); g.drawRect(x, y, w - 1, h - 1);
        }
    }

    private void requestThumb(final String url, final int maxW, final int maxH) {
        // Only one fetch per URL can be pending at a time.
        if (loadingThumbs.containsKey(url)) return;
        loadingThumbs.put(url, "1");
        app.runAsync(new Runnable() { public void run() {
            // The repaint runs after the fetch so the next paint finds the image in the cache.
            // Failures are swallowed, and the finally block clears the URL so a later paint can
            // request it again.
            try { app.fetchAndScaleImage(url, maxW, maxH); app.canvas.repaint(); }
            catch (Exception ignored) {} finally { loadingThumbs.remove(url); }
        }});
    }

    private void paintListRows(Graphics g, ScreenAdapter sa, Theme t, int top, int w, int h) {
        if (rows.size() == 0) {
            g.setColor(t.textSecondary); g.setFont(sa.fontMedium);
            g.drawString("Nothing here yet.", w / 2, top + h / 3, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // Clamps the selection again at draw time, since rows can change between rebuilds and
        // paints.
        if (selectedIndex >= rows.size()) selectedIndex = rows.size() - 1;
        if (selectedIndex < 0) selectedIndex = 0;

        // Each row is rowHeight plus a 2 or 4 px gap. visible counts whole rows that fit and is at
        // least 1.
        int visible = h / (sa.rowHeight + (sa.compact ? 2 : 4));
        if (visible < 1) visible = 1;
        int rh = sa.rowHeight + (sa.compact ? 2 : 4);

        if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
        if (selectedIndex >= scrollOffset + visible) scrollOffset = selectedIndex - visible + 1;

        // As in the grid, one extra partly visible row is drawn, capped at the row count.
        int last = scrollOffset + visible + 1;
        if (last > rows.size()) last = rows.size();

        for (int i = scrollOffset; i < last; i++) {
            String[] r = (String[]) rows.elementAt(i);
            int ry = top + (i - scrollOffset) * rh;
            boolean sel = (i == selectedIndex);

            int inX = sa.pad, inW = w - sa.pad * 2;
            g.setColor(sel ? t.surfaceAlt : t.surface);
            g.fillRect(inX, ry + 1, inW, rh - 3);
            g.setColor(sel ? t.accent : t.border);
            g.drawRect(inX, ry + 1, inW - 1, rh - 4);

            // Avatar circle
            int circleD = rh - 10;
            // The avatar diameter follows the row height minus 10, clamped to 16 to 28 px.
            if (circleD > 28) circleD = 28; if (circleD < 16) circleD = 16;
            int cx = inX + sa.pad;
            int circleY = ry + (rh - circleD) / 2;
            // Column 5 of a row is its status flag. "unseen" draws an accent ring around the
            // avatar, "online" a small dot at its lower right, and "none" neither.
            boolean unseenFlag = "unseen".equals(r[5]);
            boolean onlineFlag = "online".equals(r[5]);
            if (unseenFlag) {
                g.setColor(t.accent); g.fillArc(cx - 2, circleY - 2, circleD + 4, circleD + 4, 0, 360);
            }
            g.setColor(avatarColor(r[0]));
            g.fillArc(cx, circleY, circleD, circleD, 0, 360);
            // The initial is the title's first character upper-cased, with "?" for an empty title.
            String ini = r[0].length() > 0 ? r[0].substring(0, 1).toUpperCase() : "?";
            g.setColor(0xFFFFFF); g.setFont(sa.fontBold);
            g.drawString(ini, cx + circleD / 2, circleY + (circleD - sa.fontBold.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            if (onlineFlag) {
                g.setColor(t.online); g.fillArc(cx + circleD - 6, circleY + circleD - 6, 7, 7, 0, 360);
            }

            int tx = cx + circleD + sa.pad;
            // Room for the count badge is reserved before sizing the text, so titles are truncated
            // instead of running under the badge.
            int badgeW = (r[4] != null && r[4].length() > 0) ? sa.fontSmall.stringWidth(r[4]) + 10 : 0;
            int maxTextW = inX + inW - tx - sa.pad - badgeW;
            // Uses the same 6 px per character estimate with a floor of 8. 150 px gives 25
            // characters for the title and 29 for the subtitle.
            int textCharsTitle = maxTextW / 6; if (textCharsTitle < 8) textCharsTitle = 8;
            g.setColor(t.textPrimary); g.setFont(sel ? sa.fontBold : sa.fontMedium);
            g.drawString(TextUtil.truncate(r[0], textCharsTitle), tx, ry + 4, Graphics.LEFT | Graphics.TOP);
            if (r[1] != null && r[1].length() > 0) {
                g.setColor(t.textSecondary); g.setFont(sa.fontSmall);
                g.drawString(TextUtil.truncate(r[1], textCharsTitle + 4), tx, ry + 5 + sa.fontMedium.getHeight(), Graphics.LEFT | Graphics.TOP);
            }

            if (r[4] != null && r[4].length() > 0) {
                int badgeBoxW = sa.fontSmall.stringWidth(r[4]) + 8;
                int badgeRight = inX + inW - sa.pad;
                int badgeLeftX = badgeRight - badgeBoxW;
                int badgeY = ry + (rh - sa.fontSmall.getHeight() - 4) / 2;
                // On the chat tab every badge is accent-coloured. Elsewhere only rows flagged
                // "unseen" are, and the rest use the alternate surface colour.
                g.setColor(unseenFlag || activeTab == 1 ? t.accent : t.surfaceAlt);
                g.fillRect(badgeLeftX, badgeY, badgeBoxW, sa.fontSmall.getHeight() + 4);
                g.setColor(0xFFFFFF); g.setFont(sa.fontSmall);
                g.drawString(r[4], badgeLeftX + badgeBoxW / 2, badgeY + 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Picks a fixed palette colour from the first character's code modulo 5. 'A' (65) maps to
     * index 0 and 'B' (66) to index 1, so equal initials share a colour.
     */
    private static int avatarColor(String s) {
        if (s == null || s.length() == 0) return 0x4F46E5;
        int c = s.charAt(0);
        int[] palette = {0x7C3AED, 0x2563EB, 0x059669, 0xDB2777, 0xD97706};
        return palette[c % palette.length];
    }

    public boolean keyPressed(int key, int action) {
        // Key 0 refreshes from any tab before tab-specific handling.
        if (key == Canvas.KEY_NUM0) { app.refreshHome(); return true; }
        if (activeTab == 0) {
            int total = storyCards.size();
            if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                // Right moves from the left column to the right column when a card exists there.
                // From the right column, or from a left card with no neighbour, it switches to tab
                // 1.
                if (selectedIndex % 2 == 0 && selectedIndex + 1 < total) selectedIndex++; else setActiveTab(1);
                return true;
            }
            if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                // Left from the right column returns to the left column. From the left column it
                // wraps to the last tab.
                if (selectedIndex % 2 == 1) selectedIndex--; else setActiveTab(TABS.length - 1);
                return true;
            }
            // Up and down step one card at a time through the flattened list, wrapping at both
            // ends, rather than jumping a whole grid row.
            if (action == Canvas.UP || key == Canvas.KEY_NUM2) { if (total > 0) selectedIndex = (selectedIndex - 1 + total) % total; return true; }
            if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) { if (total > 0) selectedIndex = (selectedIndex + 1) % total; return true; }
            if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) { activateStoryCard(selectedIndex); return true; }
            return false;
        } else {
            // Outside the grid, left and right cycle through the tabs with wraparound.
            if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) { setActiveTab((activeTab - 1 + TABS.length) % TABS.length); return true; }
            if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) { setActiveTab((activeTab + 1) % TABS.length); return true; }
            // Up, down and fire are handled only when there are rows; otherwise the keys are
            // reported as not consumed.
            if (rows.size() > 0) {
                if (action == Canvas.UP || key == Canvas.KEY_NUM2) { selectedIndex = (selectedIndex - 1 + rows.size()) % rows.size(); return true; }
                if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) { selectedIndex = (selectedIndex + 1) % rows.size(); return true; }
                if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) { activateRow(selectedIndex); return true; }
            }
            return false;
        }
    }

    public boolean pointerPressed(int px, int py, ScreenAdapter sa) {
        int top = sa.contentTop();
        int tabH = sa.tabHeight + 2;
        // A tap anywhere in the tab bar is consumed, even on the active tab or past the last tab.
        if (py >= top && py < top + tabH) {
            int tabW = sa.width / TABS.length;
            // Guards against division by zero when the width is narrower than the tab count.
            int tIdx = px / (tabW > 0 ? tabW : 1);
            if (tIdx >= 0 && tIdx < TABS.length && tIdx != activeTab) setActiveTab(tIdx);
            return true;
        }
        int listTop = top + tabH + 2;
        // Taps between the tab bar and content start, or in the footer, are left to other
        // handlers.
        if (py < listTop || py >= sa.height - sa.footerHeight) return false;
        if (activeTab == 0) {
            int pad = sa.compact ? 4 : 6, cols = 2;
            int listH = sa.contentHeight() - (tabH + 2);
            int cardW = (sa.width - pad * (cols + 1)) / cols;
            // Repeats paintStoriesGrid's sizing so taps map onto the cards as drawn.
            int cardH = (listH - pad * 2) / 2; if (cardH < 72) cardH = 72; if (cardH > 150) cardH = 150;
            // The column boundary sits halfway through the gap between the columns. With pad 6 and
            // cardW 111 that is x = 120.
            int col = px >= pad + cardW + pad / 2 ? 1 : 0;
            // Uses the scrollOffset left by the last paint. Integer division truncates toward
            // zero, so a tap in the top padding still maps to the first visible row.
            int row = scrollOffset + (py - listTop - pad) / (cardH + pad);
            int idx = row * cols + col;
            // A tap on a card both selects and activates it at once. A tap past the last card
            // falls through.
            if (idx >= 0 && idx < storyCards.size()) { selectedIndex = idx; activateStoryCard(idx); return true; }
            return false;
        } else {
            int rh = sa.rowHeight + (sa.compact ? 2 : 4);
            int i = scrollOffset + (py - listTop) / rh;
            if (i >= 0 && i < rows.size()) {
                // In lists the first tap only selects a row. A tap on the already-selected row
                // activates it.
                if (i == selectedIndex) activateRow(i); else selectedIndex = i;
                return true;
            }
            return false;
        }
    }

    private void activateStoryCard(int idx) {
        if (idx < 0 || idx >= storyCards.size()) return;
        StoryCard c = (StoryCard) storyCards.elementAt(idx);
        // The create card opens the same menu as the left softkey. It is reached only from tab 0,
        // where that menu is the create-story dialog.
        if (c.isCreate) onLeftSoftkey();
        else app.openStoryViewer(c.group, c.storyIdx);
    }

    private void activateRow(int i) {
        if (i < 0 || i >= rows.size()) return;
        String[] r = (String[]) rows.elementAt(i);
        String action = r[2];
        // Every row stores a numeric argument string, so the parse always succeeds for rows built
        // here.
        int arg = Integer.parseInt(r[3]);
        // The argument is checked against the current cache size, because the thread cache can
        // shrink after the rows were built.
        if ("open_chat".equals(action) && arg < app.threadsCache.size()) {
            app.openChat((ChatThread) app.threadsCache.elementAt(arg));
        } else if ("open_online".equals(action)) app.openChatListOnline();
        else if ("search".equals(action)) app.openSearch();
        else if ("friends_tab".equals(action)) app.openFriends(arg);
        else if ("profile".equals(action)) app.openMyProfile();
        else if ("settings".equals(action)) app.openSettings();
        else if ("logout".equals(action)) app.doLogout();
        else if ("exit".equals(action)) app.exitApp();
    }

    public void onLeftSoftkey() {
        if (activeTab == 0) {
            Vector options = new Vector();
            options.addElement("New Text Story");
            if (app.caps.hasCamera) options.addElement("Snap Camera Story");
            if (app.caps.hasFileAccess) options.addElement("Gallery Photo Story");
            options.addElement("Refresh Stories");
            // The menu's entries depend on device capabilities, so positions vary. The handler
            // therefore matches on the chosen label instead of its index.
            final String[] items = new String[options.size()];
            options.copyInto(items);
            app.setScreen(new DialogScreen(app, "Create Story", null, items, new DialogScreen.ActionHandler() {
                public void onAction(int i) {
                    String op = items[i];
                    // Any other label, which here is only "Refresh Stories", falls through to a
                    // home refresh.
                    if ("New Text Story".equals(op)) InputForm.showTextStoryForm(app, app.drafts.getDraft("story_draft"));
                    else if ("Snap Camera Story".equals(op)) app.openCameraForStory();
                    else if ("Gallery Photo Story".equals(op)) app.openGalleryForStory();
                    else app.refreshHome();
                }
            }, this));
        } else if (activeTab == 1) {
            // Fixed entries, so this handler can dispatch by index.
            String[] items = {"New Chat (Search)", "Online Friends", "Refresh"};
            app.setScreen(new DialogScreen(app, "OurChat Options", null, items, new DialogScreen.ActionHandler() {
                public void onAction(int i) {
                    if (i == 0) app.openSearch();
                    else if (i == 1) app.openChatListOnline();
                    else app.refreshHome();
                }
            }, this));
        } else {
            // On the More tab the left softkey works like fire on the selected row.
            activateRow(selectedIndex);
        }
    }

    public void onRightSoftkey() {
        // Back first returns to the Stories tab. Only from Stories does it exit the app.
        if (activeTab != 0) setActiveTab(0);
        else app.exitApp();
    }
}
