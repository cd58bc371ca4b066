/*
 * Shows one user's stories at a time and lets the viewer step through them, crossing into
 * neighbouring groups in app.storiesCache when one group runs out. Navigation changes group and
 * index, and then loadCurrentStory resets the per-story image state, marks others' stories as
 * viewed and picks the cache, the data-saver prompt or a background fetch. The background fetch
 * writes its result back only while loadedStoryId still names the story it was started for. paint
 * reads that shared state to draw either a text card on a solid colour or the image, with a status
 * line and a bottom strip.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.ScreenAdapter;
import com.lorvebex.models.Story;
import com.lorvebex.network.ApiClient;
import com.lorvebex.util.TextUtil;
import com.lorvebex.util.TimeUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StoryViewerScreen extends ScreenBase {
    private final AppController app;
    private Story.Group group;
    /**
     * Position inside group.stories; it is not range-checked here because current() clamps it on
     * every read.
     */
    private int index = 0;

    private Image loadedImage;
    /**
     * Id of the story the image fields belong to; -1 before the first load, which no real story id
     * is assumed to match.
     */
    private int loadedStoryId = -1;
    /**
     * Set while a background fetch runs, so repeated FIRE presses or "Load Image" choices start at
     * most one request at a time.
     */
    private boolean loadingImg = false;
    /**
     * Message drawn in place of the image when loadedImage is null; null means nothing is drawn
     * there.
     */
    private String imgStatus = null;

    public StoryViewerScreen(AppController app, Story.Group group, int startIndex) {
        this.app = app;
        this.group = group;
        this.index = startIndex;
    }

    public String getTitle() {
        if (group == null) return "Story";
        // Shows a 1-based position, so index 0 of a 4-story group reads "(1/4)".
        return TextUtil.safe(group.name) + " (" + (index+1) + "/" + group.stories.size() + ")";
    }

    public String getLeftLabel() { return "Options"; }
    public String getRightLabel() { return "Back"; }

    public void onShow() {
        loadCurrentStory();
    }

    /**
     * Clamps index into range as a side effect, e.g. index 5 in a 3-story group becomes 2; returns
     * null for a missing or empty group, and every caller treats that as "draw or do nothing".
     */
    private Story current() {
        if (group == null || group.stories.size() == 0) return null;
        if (index < 0) index = 0;
        if (index >= group.stories.size()) index = group.stories.size() - 1;
        return (Story) group.stories.elementAt(index);
    }

    private boolean isOwn() {
        // False when no one is logged in, so own-story features such as view counts, the viewers
        // list and deletion appear only for a logged-in owner.
        return app.auth.currentUser != null && group != null && group.userId == app.auth.currentUser.id;
    }

    private void loadCurrentStory() {
        final Story st = current();
        if (st == null) return;
        // Clears the previous story's image and records the new id before any fetch starts, so a
        // late result for the old story fails the id check in fetchStoryImage and is dropped. The
        // old story's fetch does not hold back one for this story.
        synchronized (this) {
            loadedImage = null;
            loadedStoryId = st.id;
            imgStatus = null;
            loadingImg = false;
        }

        // Marks the story seen locally before the async call, so moving back to it does not send
        // the view again; the owner's own views are never reported.
        if (!isOwn() && !st.seen) {
            st.seen = true;
            app.runAsync(new Runnable() { public void run() { app.storyMgr.markViewed(st.id); } });
        }

        if ("image".equals(st.type) && st.imageUrl != null) {
            final String url = ApiClient.resolveMediaUrl(st.imageUrl);
            Image cached = app.imageCache.get(url);
            if (cached != null) {
                loadedImage = cached;
            } else if (app.settings.dataSaver && !app.settings.imageAutoLoad) {
                imgStatus = "Data Saver On. Press OK/Options to load image.";
            } else {
                fetchStoryImage(st.id, url);
            }
        }
    }

    private void fetchStoryImage(final int storyId, final String url) {
        // Returns without fetching while a fetch for this story is in flight.
        if (loadingImg) return;
        loadingImg = true;
        imgStatus = "Loading image...";
        // Repaints first so the "Loading image..." status is visible before the network work
        // starts.
        app.canvas.repaint();
        app.runAsync(new Runnable() {
            public void run() {
                try {
                    ScreenAdapter sa = app.canvas.getScreenAdapter();
                    // The image is scaled to fit the screen width less 8 and the content height
                    // less 36, read from the shared screen adapter on the worker thread.
                    Image scaled = app.fetchAndScaleImage(url, sa.width - 8, sa.contentHeight() - 36);
                    // Applies the result only if the user is still on the same story, checked and
                    // written under the lock loadCurrentStory takes to switch stories; a stale
                    // result is discarded, but the repaint in finally still runs.
                    synchronized (StoryViewerScreen.this) {
                        if (loadedStoryId == storyId) {
                            loadedImage = scaled;
                            imgStatus = scaled == null ? "Failed to load image." : null;
                        }
                    }
                } catch (Exception e) {
                    // The exception message becomes the status; an exception without one gets the
                    // failure text, so the area is not left blank.
                    synchronized (StoryViewerScreen.this) {
                        if (loadedStoryId == storyId) imgStatus = e.getMessage() != null ? e.getMessage() : "Failed to load image.";
                    }
                } finally {
                    if (loadedStoryId == storyId) loadingImg = false;
                    app.canvas.repaint();
                }
            }
        });
    }

    public void paint(Graphics g, ScreenAdapter sa, Theme t) {
        Story st = current();
        if (st == null) return;

        int top = sa.contentTop();
        int h = sa.contentHeight();
        int w = sa.width;

        if ("text".equals(st.type)) {
            g.setColor(Theme.storyGradientColor(st.bgGradient));
            g.fillRect(0, top, w, h);
            g.setColor(0xFFFFFF);
            g.setFont(sa.fontBold);
            Vector lines = TextUtil.wrap(TextUtil.safe(st.textContent), sa.fontBold, w - sa.pad*4);
            // Centres the text block vertically: with content height 200, 3 lines and a font
            // height of 17, the block is 3*20=60 tall, so y starts at top+70; tall blocks are
            // pinned to top+pad instead.
            int y = top + (h - lines.size()*(sa.fontBold.getHeight()+3))/2;
            if (y < top + sa.pad) y = top + sa.pad;
            for (int i=0;i<lines.size();i++) {
                g.drawString((String) lines.elementAt(i), w/2, y, Graphics.TOP|Graphics.HCENTER);
                y += sa.fontBold.getHeight()+3;
            }
        } else {
            g.setColor(0x000000);
            g.fillRect(0, top, w, h);
            if (loadedImage != null) {
                g.drawImage(loadedImage, w/2, top + h/2, Graphics.VCENTER|Graphics.HCENTER);
            } else if (imgStatus != null) {
                g.setColor(t.textSecondary);
                g.setFont(sa.fontSmall);
                Vector lines = TextUtil.wrap(imgStatus, sa.fontSmall, w - sa.pad*2);
                int y = top + h/2 - 10;
                for (int i=0;i<lines.size();i++) {
                    g.drawString((String) lines.elementAt(i), w/2, y, Graphics.TOP|Graphics.HCENTER);
                    y += sa.fontSmall.getHeight()+2;
                }
            }
        }

        int stripH = sa.fontSmall.getHeight() + 6;
        int stripY = top + h - stripH;
        g.setColor(t.surface);
        g.fillRect(0, stripY, w, stripH);
        g.setColor(t.textSecondary);
        g.setFont(sa.fontSmall);
        String meta = TimeUtil.formatExpiresIn(st.expiresAt);
        // A negative view count hides the count even for the owner.
        if (isOwn() && st.viewCount >= 0) meta = "Views: " + st.viewCount + " | " + meta;
        g.drawString(meta, sa.pad, stripY + 3, Graphics.TOP|Graphics.LEFT);
        g.drawString("< Prev | Next >", w - sa.pad, stripY + 3, Graphics.TOP|Graphics.RIGHT);
    }

    private int findGroupIndex() {
        for (int i=0;i<app.storiesCache.size();i++) {
            Story.Group g = (Story.Group) app.storiesCache.elementAt(i);
            // Matches by identity or by owner id, so the group is still found after the cache has
            // been reloaded with new Group objects for the same user.
            if (g == group || (group != null && g.userId == group.userId)) return i;
        }
        return -1;
    }

    private void nextStory() {
        // Advances within the group first; only at its last story does it move to the first story
        // of the next cached group, or toast if there is none or the group is not in the cache.
        if (group != null && index + 1 < group.stories.size()) {
            index++;
            loadCurrentStory();
            return;
        }
        int gi = findGroupIndex();
        if (gi >= 0 && gi + 1 < app.storiesCache.size()) {
            group = (Story.Group) app.storiesCache.elementAt(gi + 1);
            index = 0;
            loadCurrentStory();
        } else {
            app.showToast("End of stories");
        }
    }

    private void prevStory() {
        if (index > 0) {
            index--;
            loadCurrentStory();
            return;
        }
        int gi = findGroupIndex();
        // gi of 0 means the first group and -1 means not found; both end with the "First story"
        // toast.
        if (gi > 0) {
            group = (Story.Group) app.storiesCache.elementAt(gi - 1);
            // Enters the previous group at its last story; an empty group clamps index to 0, and
            // current() then returns null so nothing is drawn.
            index = group.stories.size() - 1;
            if (index < 0) index = 0;
            loadCurrentStory();
        } else {
            app.showToast("First story");
        }
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) { nextStory(); return true; }
        if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) { prevStory(); return true; }
        // FIRE or 5 only retries an image story that has no image loaded yet, yet still returns
        // true, so the key is always consumed.
        if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            Story st = current();
            if (st != null && "image".equals(st.type) && loadedImage == null && st.imageUrl != null) fetchStoryImage(st.id, ApiClient.resolveMediaUrl(st.imageUrl));
            return true;
        }
        return false;
    }

    public boolean pointerPressed(int x, int y, ScreenAdapter sa) {
        // Taps outside the content area are left unhandled; inside it, the left third goes back
        // and the rest goes forward, e.g. on a 240-wide screen x<80 is previous.
        if (y < sa.contentTop() || y >= sa.height - sa.footerHeight) return false;
        if (x < sa.width / 3) prevStory(); else nextStory();
        return true;
    }

    public void onLeftSoftkey() {
        final Story st = current();
        if (st == null) return;
        // Menu entries are built conditionally, so the handler dispatches on the label stored at
        // the chosen position rather than on a fixed position number.
        Vector v = new Vector();
        if ("image".equals(st.type) && loadedImage == null) v.addElement("Load Image");
        if (isOwn()) {
            v.addElement("Viewers List");
            v.addElement("Delete Story");
        }
        v.addElement("Next Story");
        v.addElement("Previous Story");
        final String[] arr = new String[v.size()];
        v.copyInto(arr);
        app.setScreen(new DialogScreen(app, "Story Options", null, arr, new DialogScreen.ActionHandler() {
            public void onAction(int index) {
                String action = arr[index];
                if ("Load Image".equals(action)) { if(st.imageUrl != null) fetchStoryImage(st.id, ApiClient.resolveMediaUrl(st.imageUrl)); }
                else if ("Viewers List".equals(action)) app.openStoryViewers(st.id);
                else if ("Delete Story".equals(action)) app.doDeleteStory(st.id);
                else if ("Next Story".equals(action)) keyPressed(0, Canvas.RIGHT);
                else if ("Previous Story".equals(action)) keyPressed(0, Canvas.LEFT);
            }
        }, this));
    }

    public void onRightSoftkey() { app.openStories(); }
}
