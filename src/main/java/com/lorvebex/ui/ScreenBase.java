/*
 * Declares what each screen provides: a title and paint are required, while the softkey labels
 * default to Options and Back and every other hook does nothing.
 */
package com.lorvebex.ui;

import com.lorvebex.device.ScreenAdapter;

import javax.microedition.lcdui.Graphics;

// A full-screen view; subclasses paint it and handle key, pointer and softkey input.
public abstract class ScreenBase {
    public abstract String getTitle();
    public String getLeftLabel() { return "Options"; }
    public String getRightLabel() { return "Back"; }

    public void onShow() {}
    public void onHide() {}
    public abstract void paint(Graphics g, ScreenAdapter a, Theme t);
    /**
     * Returns false when the event was not handled.
     */
    public boolean keyPressed(int keyCode, int gameAction) { return false; }
    public boolean pointerPressed(int x, int y, ScreenAdapter a) { return false; }
    public void onLeftSoftkey() {}
    public void onRightSoftkey() {}
}
