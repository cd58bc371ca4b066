/*
 * Shows one user's profile from top to bottom: avatar, name with a verified mark, handle, friend
 * and follow counts, about text, country and location. onShow gets the avatar either from the
 * image cache or from a background fetch that repaints the canvas when it arrives, and paint draws
 * whatever is present at that moment. The left softkey opens a dialog whose choices depend on
 * whether the profile is the viewer's own and on the friendship, follow and block flags. Each
 * choice calls into AppController, and the follow and block choices also update the local User
 * flags.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.ScreenAdapter;
import com.lorvebex.models.ChatThread;
import com.lorvebex.models.User;
import com.lorvebex.network.ApiClient;
import com.lorvebex.util.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProfileScreen extends ScreenBase {
    private final AppController app;
    /**
     * Read on each repaint and each menu open; paint and the options menu do nothing while it is
     * null.
     */
    public User user;
    /**
     * Written by the background task, so it can appear after the first paint; while it is null,
     * text starts at the left padding.
     */
    private Image avatarImg;

    public ProfileScreen(AppController app, User user) { this.app = app; this.user = user; }

    public String getTitle() {
        return (user != null && user.isOwn) ? "My Profile" : (user != null ? "@" + TextUtil.safe(user.username) : "Profile");
    }
    public String getLeftLabel() { return "Options"; }
    public String getRightLabel() { return "Back"; }

    public void onShow() {
        // Cleared first so an earlier profile's avatar is not shown while this one loads.
        avatarImg = null;
        if (user != null && user.avatar != null) {
            // Images load unless data saver is on and auto-load is off.
            boolean loadImages = !app.settings.dataSaver || app.settings.imageAutoLoad;
            if (loadImages) {
                final String url = ApiClient.resolveMediaUrl(user.avatar);
                Image cached = app.imageCache.get(url);
                if (cached != null) avatarImg = cached;
                else app.runAsync(new Runnable() { public void run() {
                    // Any failure leaves the avatar null, and the profile is drawn without it.
                    try { avatarImg = app.fetchAndScaleImage(url, 48, 48); app.canvas.repaint(); } catch (Exception ignored) { }
                } });
            }
        }
    }

    public void paint(Graphics g, ScreenAdapter a, Theme t) {
        if (user == null) return;
        int y = a.contentTop() + a.pad;
        int width = a.width;
        int textX = a.pad;

        if (avatarImg != null) {
            g.drawImage(avatarImg, a.pad, y, Graphics.LEFT | Graphics.TOP);
            // Text moves right by the avatar width plus padding, e.g. 48 + 4.
            textX += avatarImg.getWidth() + a.pad;
        }

        g.setColor(t.textPrimary);
        g.setFont(a.fontBold);
        g.drawString(TextUtil.safe(user.name) + (user.isVerified ? " [V]" : ""), textX, y, Graphics.LEFT | Graphics.TOP);
        y += a.fontBold.getHeight() + 2;

        g.setColor(t.textSecondary);
        g.setFont(a.fontSmall);
        g.drawString("@" + TextUtil.safe(user.username), textX, y, Graphics.LEFT | Graphics.TOP);
        y += a.fontSmall.getHeight() + a.pad;
        // If the name and handle take less height than the avatar, later sections are pushed below
        // the avatar's bottom edge so they do not overlap it.
        if (avatarImg != null && y < a.contentTop() + a.pad + avatarImg.getHeight() + a.pad) {
            y = a.contentTop() + a.pad + avatarImg.getHeight() + a.pad;
        }

        g.setColor(t.surface);
        int boxHeight = a.fontSmall.getHeight() + 10;
        g.fillRect(a.pad, y, width - a.pad * 2, boxHeight);
        g.setColor(t.textPrimary);
        g.setFont(a.fontSmall);
        g.drawString("Friends: " + user.friendCount + " | Followers: " + user.followerCount + " | Following: " + user.followingCount, width / 2, y + 5, Graphics.HCENTER | Graphics.TOP);
        y += boxHeight + a.pad;

        if (user.aboutMe != null && user.aboutMe.length() > 0) {
            g.setColor(t.textPrimary);
            g.setFont(a.fontMedium);
            // Wrapped to the width between the two paddings; each line advances y by the font
            // height plus 2.
            Vector lines = TextUtil.wrap(user.aboutMe, a.fontMedium, width - a.pad * 2);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString((String) lines.elementAt(i), a.pad, y, Graphics.LEFT | Graphics.TOP);
                y += a.fontMedium.getHeight() + 2;
            }
            y += a.pad;
        }

        g.setColor(t.textSecondary);
        g.setFont(a.fontSmall);
        if (user.country != null && user.country.length() > 0) { g.drawString("Country: " + user.country, a.pad, y, Graphics.LEFT | Graphics.TOP); y += a.fontSmall.getHeight() + 2; }
        // This is the last line drawn, so y is not advanced.
        if (user.location != null && user.location.length() > 0) { g.drawString("Location: " + user.location, a.pad, y, Graphics.LEFT | Graphics.TOP); }
    }

    public void onLeftSoftkey() {
        if (user == null) return;
        Vector options = new Vector();
        // The handler below matches these labels by exact string, so a label changed here must
        // also be changed there.
        if (user.isOwn) {
            options.addElement("Edit Profile");
            if (app.caps.hasFileAccess) options.addElement("Upload Avatar (Gallery)");
            options.addElement("My Stories");
            options.addElement("Logout");
        } else {
            options.addElement("Send Message");
            // Status 1 offers Unfriend, 0 offers Cancel Request, and any other value offers Add
            // Friend.
            if (user.friendshipStatus == 1) options.addElement("Unfriend");
            else if (user.friendshipStatus == 0) options.addElement("Cancel Request");
            else options.addElement("Add Friend");
            options.addElement(user.isFollowing ? "Unfollow" : "Follow");
            options.addElement(user.isBlockedByMe ? "Unblock" : "Block");
        }
        // Copied to a final array so the handler can map the chosen index back to its label.
        final String[] arr = new String[options.size()];
        options.copyInto(arr);
        DialogScreen dialog = new DialogScreen(app, "Profile Options", null, arr, new DialogScreen.ActionHandler() {
            public void onAction(int index) {
                // Follow and block flip the local flags right after the request call, so the next
                // menu shows the opposite choice without waiting for a reply.
                String action = arr[index];
                if ("Edit Profile".equals(action)) app.openEditProfile(user);
                else if ("Upload Avatar (Gallery)".equals(action)) app.openGalleryForAvatar();
                else if ("My Stories".equals(action)) app.openStories();
                else if ("Logout".equals(action)) app.doLogout();
                else if ("Send Message".equals(action)) {
                    ChatThread c = new ChatThread();
                    // Builds a direct-message thread from the profile's id, username and name.
                    c.chatType = "dm"; c.otherUserId = user.id; c.username = user.username; c.name = user.name;
                    app.openChat(c);
                } else if ("Add Friend".equals(action)) app.doFriendAction(user.id, "add", null);
                else if ("Cancel Request".equals(action)) app.doFriendAction(user.id, "cancel", null);
                else if ("Unfriend".equals(action)) app.doFriendAction(user.id, "unfriend", null);
                else if ("Follow".equals(action)) { app.doFollow(user.id, true); user.isFollowing = true; }
                else if ("Unfollow".equals(action)) { app.doFollow(user.id, false); user.isFollowing = false; }
                else if ("Block".equals(action)) { app.doBlock(user.id, true, null); user.isBlockedByMe = true; }
                else if ("Unblock".equals(action)) { app.doBlock(user.id, false, null); user.isBlockedByMe = false; }
            }
        }, this);
        app.setScreen(dialog);
    }
    public void onRightSoftkey() { app.showHome(); }
}
