/*
 * Derives layout metrics from the screen size: fonts, padding and header, footer, tab and row
 * heights. update must run before any field is read or contentHeight is called, and again after
 * every size change.
 */
package com.lorvebex.device;

import javax.microedition.lcdui.Font;

public class ScreenAdapter {
    public int width;
    public int height;
    public boolean compact;
    public boolean landscape;
    public Font fontSmall;
    public Font fontMedium;
    public Font fontBold;
    public int headerHeight;
    public int footerHeight;
    public int pad;
    public int rowHeight;
    public int tabHeight;

    public void update(int w, int h) {
        width = w > 0 ? w : 240;
        height = h > 0 ? h : 320;
        // A screen is compact when either side is at most 160 pixels, such as 128 by 160. That
        // selects small fonts and tighter spacing.
        compact = width <= 160 || height <= 160;
        landscape = width > height;

        int size = compact ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);

        pad = compact ? 3 : 6;
        headerHeight = fontBold.getHeight() + (compact ? 6 : 10);
        footerHeight = fontSmall.getHeight() + (compact ? 5 : 8);
        tabHeight = fontSmall.getHeight() + (compact ? 6 : 10);
        rowHeight = fontMedium.getHeight() + fontSmall.getHeight() + (compact ? 6 : 12);
    }

    public int contentTop() {
        return headerHeight;
    }

    public int contentHeight() {
        int v = height - headerHeight - footerHeight;
        // Clamped to at least 20, so callers never get a zero or negative height even when header
        // and footer fill the screen.
        return v > 20 ? v : 20;
    }
}
