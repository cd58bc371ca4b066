/*
 * Full-screen canvas that hosts one ScreenBase at a time, drawing the shared header, status bar
 * and soft-key footer around it and routing keys and taps to it. It owns a single ScreenAdapter
 * and Theme that it passes into every screen's paint, and screens such as the story viewer read
 * the adapter back for layout sizes. Switching screens always calls onHide on the old screen
 * before onShow on the new one, and every input event ends in a repaint.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.PlatformAdapter;
import com.lorvebex.device.ScreenAdapter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiCanvas extends Canvas {
    private final AppController app;
    private final ScreenAdapter sa = new ScreenAdapter();
    private final Theme theme = new Theme();
    private ScreenBase currentScreen;

    private String loadingText = null;
    private String toastText = null;
    private Image headerIcon = null;
    private long toastUntil = 0;

    public UiCanvas(AppController app) {
        super();
        this.app = app;
        PlatformAdapter.setFullScreen(this, true);
        sa.update(getWidth(), getHeight());
        theme.apply(app.settings.themeIndex);
        try {
            // A missing or unreadable icon is ignored; the header then draws its title at the left
            // padding instead.
            headerIcon = Image.createImage("/icons/icon_16.png");
        } catch (Throwable t) {
        }
    }

    public ScreenAdapter getScreenAdapter() {
        return sa;
    }

    public void refreshTheme() {
        theme.apply(app.settings.themeIndex);
        try {
            headerIcon = Image.createImage("/icons/icon_16.png");
        } catch (Throwable t) {
        }
        repaint();
    }

    public void setScreen(ScreenBase screen) {
        if (currentScreen != null) currentScreen.onHide();
        currentScreen = screen;
        if (currentScreen != null) currentScreen.onShow();
        repaint();
    }

    public ScreenBase getCurrentScreen() {
        return currentScreen;
    }

    public void setLoading(String text) {
        loadingText = text;
        repaint();
    }

    public void showToast(String text) {
        toastText = text;
        // Nothing repaints at expiry; the toast is hidden by the first repaint that happens after
        // the 3 seconds are up.
        toastUntil = System.currentTimeMillis() + 3000;
        repaint();
    }

    protected void sizeChanged(int w, int h) {
        sa.update(w, h);
        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // Recomputes layout if the size changed without a sizeChanged call, so screens never paint
        // with stale dimensions.
        if (w != sa.width || h != sa.height) sa.update(w, h);

        g.setColor(theme.bg);
        g.fillRect(0, 0, w, h);

        g.setColor(theme.surface);
        g.fillRect(0, 0, w, sa.headerHeight);
        g.setColor(theme.accent);
        g.fillRect(0, sa.headerHeight - 2, w, 2);

        String headerTitle = currentScreen != null ? currentScreen.getTitle() : "LorveBex";
        int headerTextX = sa.pad;
        if (headerIcon != null) {
            g.drawImage(headerIcon, sa.pad, (sa.headerHeight - headerIcon.getHeight()) / 2, Graphics.LEFT|Graphics.TOP);
            headerTextX += headerIcon.getWidth() + 4;
        }

        g.setColor(theme.textPrimary);
        g.setFont(sa.fontBold);
        g.drawString(headerTitle, headerTextX, (sa.headerHeight - sa.fontBold.getHeight()) / 2, Graphics.LEFT|Graphics.TOP);

        if (app.auth.currentUser != null) {
            String status = "DM:" + app.unreadDmCount + " N:" + app.unreadNotifCount;
            g.setColor(theme.textSecondary);
            g.setFont(sa.fontSmall);
            g.drawString(status, w - sa.pad, (sa.headerHeight - sa.fontSmall.getHeight()) / 2, Graphics.RIGHT|Graphics.TOP);
        }

        if (currentScreen != null) {
            // Clips the screen to the content area so it cannot draw over the header or footer,
            // then restores the full clip for the bars drawn after it.
            g.setClip(0, sa.headerHeight, w, sa.contentHeight());
            currentScreen.paint(g, sa, theme);
            g.setClip(0, 0, w, h);
        }

        String msg = loadingText;
        boolean isLoading = msg != null;
        // A loading message takes priority over a toast, and the two are told apart by the bar
        // colour.
        if (!isLoading && toastText != null && System.currentTimeMillis() < toastUntil) {
            msg = toastText;
        }

        if (msg != null) {
            int barH = sa.fontSmall.getHeight() + 6;
            // The bar sits just above the footer, on top of whatever the screen drew at the bottom
            // of its content area.
            int barY = h - sa.footerHeight - barH;
            g.setColor(isLoading ? theme.accentDark : theme.surfaceAlt);
            g.fillRect(0, barY, w, barH);
            g.setColor(theme.textPrimary);
            g.setFont(sa.fontSmall);
            g.drawString(msg, sa.pad, barY + 3, Graphics.LEFT|Graphics.TOP);
        }

        int fy = h - sa.footerHeight;
        g.setColor(theme.surface);
        g.fillRect(0, fy, w, sa.footerHeight);
        g.setColor(theme.border);
        g.drawLine(0, fy, w, fy);

        String leftLabel = currentScreen != null ? currentScreen.getLeftLabel() : "";
        String rightLabel = currentScreen != null ? currentScreen.getRightLabel() : "";
        g.setColor(theme.textPrimary);
        g.setFont(sa.fontSmall);
        int labelY = fy + (sa.footerHeight - sa.fontSmall.getHeight()) / 2;
        if (leftLabel != null && leftLabel.length() > 0) g.drawString(leftLabel, sa.pad, labelY, Graphics.LEFT|Graphics.TOP);
        if (rightLabel != null && rightLabel.length() > 0) g.drawString(rightLabel, w - sa.pad, labelY, Graphics.RIGHT|Graphics.TOP);
    }

    protected void keyPressed(int keyCode) {
        if (currentScreen == null) return;

        // Left soft key codes differ between handset vendors
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            currentScreen.onLeftSoftkey(); repaint(); return;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 114 || keyCode == 82) {
            currentScreen.onRightSoftkey(); repaint(); return;
        }
        // Zero is offered to the screen first with game action 0; if the screen does not handle
        // it, the home data is refreshed instead.
        if (keyCode == Canvas.KEY_NUM0) {
            boolean handled = currentScreen.keyPressed(keyCode, 0);
            if (!handled) app.refreshHome();
            repaint(); return;
        }

        int action = 0;
        // getGameAction throws IllegalArgumentException for codes it does not recognise; such keys
        // reach the screen with action 0.
        try { action = getGameAction(keyCode); } catch (Exception e) {}
        currentScreen.keyPressed(keyCode, action);
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        int action = 0;
        try { action = getGameAction(keyCode); } catch (Exception e) {}
        // Only up and down repeat while held, and they go through keyPressed so the same routing
        // applies.
        if (action == Canvas.UP || action == Canvas.DOWN) {
            keyPressed(keyCode);
        }
    }

    protected void pointerPressed(int x, int y) {
        if (currentScreen == null) return;
        int h = getHeight();
        int w = getWidth();
        // Taps on the footer act as soft keys, split at half the width; every other tap, including
        // taps on the header, goes to the screen, which may ignore it.
        if (y >= h - sa.footerHeight) {
            if (x < w / 2) currentScreen.onLeftSoftkey();
            else currentScreen.onRightSoftkey();
            repaint(); return;
        }
        currentScreen.pointerPressed(x, y, sa);
        repaint();
    }
}
