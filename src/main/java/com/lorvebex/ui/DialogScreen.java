/*
 * Shows a choice screen: an optional wrapped message above a vertical list of boxed options, with
 * one option highlighted. Up/down or keys 2/8 move the highlight and wrap at either end. Fire, key
 * 5 or the left softkey confirm the choice. Confirming first switches the app back to returnScreen
 * and then passes the chosen index to the handler. The right softkey returns without calling the
 * handler.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.ScreenAdapter;
import com.lorvebex.util.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class DialogScreen extends ScreenBase {
    private final AppController app;
    private final String title;
    private final String message;
    private final String[] options;
    private final ActionHandler handler;
    private final ScreenBase returnScreen;
    private int selected = 0;

    public interface ActionHandler {
        void onAction(int index);
    }

    public DialogScreen(AppController app, String title, String message, String[] options, ActionHandler handler, ScreenBase returnScreen) {
        this.app = app;
        this.title = title;
        this.message = message;
        // A null array becomes a single "OK" entry, so a caller passing null still gets a one-item
        // dialog that the modulo arithmetic in keyPressed can cycle through.
        this.options = options != null ? options : new String[]{"OK"};
        this.handler = handler;
        this.returnScreen = returnScreen;
    }

    public String getTitle() { return title; }
    public String getLeftLabel() { return "Select"; }
    public String getRightLabel() { return "Back"; }

    public void paint(Graphics g, ScreenAdapter adapter, Theme theme) {
        int y = adapter.contentTop() + adapter.pad;
        int w = adapter.width;

        // Wrap message if present
        if (message != null && message.length() > 0) {
            g.setColor(theme.textPrimary);
            g.setFont(adapter.fontMedium);
            // The wrap width leaves pad on both sides, matching the x offset each line is drawn
            // at.
            Vector lines = TextUtil.wrap(message, adapter.fontMedium, w - 2 * adapter.pad);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString((String) lines.elementAt(i), adapter.pad, y, Graphics.LEFT | Graphics.TOP);
                y += adapter.fontMedium.getHeight() + 2;
            }
            y += adapter.pad;
        }

        // Draw options list
        int itemH = adapter.fontBold.getHeight() + 10;
        for (int i = 0; i < options.length; i++) {
            boolean sel = (i == selected);
            g.setColor(sel ? theme.accent : theme.surface);
            g.fillRect(adapter.pad, y, w - 2 * adapter.pad, itemH);
            g.setColor(sel ? theme.textPrimary : theme.border);
            // The outline is one pixel narrower and shorter than the fill, so its right and bottom
            // edges land inside the filled box.
            g.drawRect(adapter.pad, y, w - 2 * adapter.pad - 1, itemH - 1);
            
            g.setColor(theme.textPrimary);
            g.setFont(sel ? adapter.fontBold : adapter.fontMedium);
            g.drawString(options[i], w / 2, y + 5, Graphics.HCENTER | Graphics.TOP);
            y += itemH + 4;
        }
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            // Adding options.length before the modulo keeps the index non-negative: with 3
            // options, selected 0 gives (0 - 1 + 3) % 3 = 2, which wraps to the last item.
            selected = (selected - 1 + options.length) % options.length;
            return true;
        }
        if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            selected = (selected + 1) % options.length;
            return true;
        }
        if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            onLeftSoftkey();
            return true;
        }
        return false;
    }

    public void onLeftSoftkey() {
        // The return screen is set before the handler runs, so a handler that opens another screen
        // replaces it rather than being overwritten by it.
        app.setScreen(returnScreen);
        if (handler != null) handler.onAction(selected);
    }

    public void onRightSoftkey() {
        app.setScreen(returnScreen);
    }
}
