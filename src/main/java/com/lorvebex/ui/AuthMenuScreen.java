/*
 * Start menu that draws an optional logo, the app title, a tagline and three stacked buttons, then
 * turns key or touch input into Login, Register or Exit. The selected index is shared by the left
 * soft key label, the button highlighting and the dispatch in onLeftSoftkey. paint records where
 * each button landed, and pointerPressed hit-tests against those positions, so touch input relies
 * on at least one paint having run.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.ScreenAdapter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AuthMenuScreen extends ScreenBase {
    private final AppController app;
    private int selected = 0;
    private Image logo;
    private final String[] items = {"Login", "Register", "Exit"};
    /**
     * One top y per entry in items, written during paint; until the first paint all three are 0.
     */
    private final int[] btnTops = new int[3];
    /**
     * Only a starting value; paint recomputes it from the bold font height every time it runs.
     */
    private int btnHeight = 28;

    public AuthMenuScreen(AppController app) {
        this.app = app;
        // Any failure while loading the logo leaves it null, and paint then skips it.
        try { logo = Image.createImage("/images/logo.png"); } catch (Throwable t) { logo = null; }
    }

    public String getTitle() { return "LorveBex"; }
    /**
     * The left soft key names the highlighted entry, so it always describes what confirming will
     * do.
     */
    public String getLeftLabel() { return items[selected]; }
    public String getRightLabel() { return "Exit"; }

    public void paint(Graphics g, ScreenAdapter sa, Theme theme) {
        int top = sa.contentTop() + sa.pad * 2;
        int w = sa.width;

        // Compact layouts leave out the logo so the buttons get more vertical room.
        if (logo != null && !sa.compact) {
            g.drawImage(logo, w / 2, top, Graphics.HCENTER | Graphics.TOP);
            top += logo.getHeight() + sa.pad;
        }

        g.setColor(theme.textPrimary);
        g.setFont(sa.fontBold);
        g.drawString("LorveBex", w / 2, top, Graphics.HCENTER | Graphics.TOP);
        top += sa.fontBold.getHeight() + 2;

        g.setColor(theme.textSecondary);
        g.setFont(sa.fontSmall);
        g.drawString("Stories \u00b7 OurChat \u00b7 Friends", w / 2, top, Graphics.HCENTER | Graphics.TOP);
        top += sa.fontSmall.getHeight() + sa.pad * 2;

        // Example: with a 16 px bold font a button is 26 px tall in compact mode and 30 px
        // otherwise.
        btnHeight = sa.fontBold.getHeight() + (sa.compact ? 10 : 14);
        int x = sa.pad * 2;
        int bw = w - sa.pad * 4;

        for (int i = 0 ; i < items.length ; i++) {
            btnTops[i] = top;
            boolean active = (i == selected);
            // The first entry, Login, always uses the accent colours so it stands out even when
            // not selected.
            if (i == 0) {
                g.setColor(active ? theme.accent : theme.accentDark);
            } else {
                g.setColor(active ? theme.surfaceAlt : theme.surface);
            }
            g.fillRect(x, top, bw, btnHeight);
            g.setColor(active ? theme.textPrimary : theme.border);
            g.drawRect(x, top, bw - 1, btnHeight - 1);
            g.setColor(theme.textPrimary);
            g.setFont(active || i == 0 ? sa.fontBold : sa.fontMedium);
            // Text is centred using the bold font height even when the medium font is drawn, so
            // unselected labels sit slightly higher.
            g.drawString(items[i], w / 2, top + (btnHeight - sa.fontBold.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            top += btnHeight + sa.pad;
        }
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            // Adding items.length keeps the remainder non-negative, so moving up from 0 gives (0 -
            // 1 + 3) % 3 = 2 and wraps to Exit.
            selected = (selected - 1 + items.length) % items.length;
            return true;
        }
        if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            selected = (selected + 1) % items.length;
            return true;
        }
        if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            onLeftSoftkey();
            return true;
        }
        return false;
    }

    public boolean pointerPressed(int x, int y, ScreenAdapter sa) {
        for (int i = 0 ; i < items.length ; i++) {
            // Only y is tested, inclusive at both ends, so a tap anywhere across a button row
            // counts; a hit selects that entry and runs it immediately.
            if (y >= btnTops[i] && y <= btnTops[i] + btnHeight) {
                selected = i;
                onLeftSoftkey();
                return true;
            }
        }
        return false;
    }

    public void onLeftSoftkey() {
        if (selected == 0) {
            InputForm.showLoginForm(app);
        } else if (selected == 1) {
            app.openRegisterForm();
        } else {
            app.exitApp();
        }
    }

    public void onRightSoftkey() {
        app.exitApp();
    }
}
