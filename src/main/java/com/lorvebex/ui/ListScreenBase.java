/*
 * Draws a vertically scrolling list of rows below an optional strip of equal-width tabs, and turns
 * key and touch input into selection, tab switching and activation. Subclasses supply the row
 * count, text and markers through the overridable hooks, which paint calls for each visible row on
 * every repaint. The fields selectedIndex, scrollOffset and activeTab are shared by paint and the
 * input handlers. Input changes the selection or the tab, and paint then clamps the selection and
 * moves the scroll window so the selected row stays on screen.
 */
package com.lorvebex.ui;

import com.lorvebex.device.ScreenAdapter;
import com.lorvebex.util.TextUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Scrollable list with keyboard + pointer navigation, optional tab strip, and
// online / highlight markers per row. Subclasses provide data.
public abstract class ListScreenBase extends ScreenBase {
    /**
     * Kept within 0..count-1 by the clamping in paint and by the wrapping arithmetic in
     * keyPressed.
     */
    protected int selectedIndex = 0;
    /**
     * Index of the first drawn row; only paint changes it, so pointerPressed maps taps using the
     * window from the last repaint.
     */
    protected int scrollOffset = 0;
    /**
     * Index into getTabs(); public, so it can be set from outside this class.
     */
    public int activeTab = 0;

    protected abstract int getItemCount();
    protected abstract String getItemTitle(int index);
    protected abstract String getItemSubtitle(int index);
    /**
     * Returning null or an empty array hides the tab strip and leaves the list the full content
     * height.
     */
    protected String[] getTabs() { return null; }
    protected boolean isItemHighlighted(int index) { return false; }
    protected boolean isItemOnline(int index) { return false; }
    protected void onItemSelected(int index) {}
    protected void onTabChanged(int index) {}

    public void resetScroll() { selectedIndex = 0; scrollOffset = 0; }

    public void paint(Graphics g, ScreenAdapter a, Theme t) {
        int top = a.contentTop();
        int height = a.contentHeight();
        int width = a.width;
        String[] tabs = getTabs();

        if (tabs != null && tabs.length > 0) {
            // Integer division can leave a few pixels at the right edge uncovered, e.g. 176 px
            // over 3 tabs gives 58 px each with 2 to spare.
            int tabWidth = width / tabs.length;
            g.setColor(t.surfaceAlt);
            g.fillRect(0, top, width, a.tabHeight);
            for (int i = 0; i < tabs.length; i++) {
                int tabX = i * tabWidth;
                if (i == activeTab) {
                    g.setColor(t.accent);
                    g.fillRect(tabX, top, tabWidth, a.tabHeight);
                }
                g.setColor(i == activeTab ? t.textPrimary : t.textSecondary);
                g.setFont(a.fontSmall);
                g.drawString(tabs[i], tabX + tabWidth / 2, top + (a.tabHeight - a.fontSmall.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            }
            // Rows start below the strip, so the list loses one strip height.
            top += a.tabHeight;
            height -= a.tabHeight;
        }

        int count = getItemCount();
        if (count == 0) {
            g.setColor(t.textSecondary);
            g.setFont(a.fontMedium);
            g.drawString(getEmptyText(), width / 2, top + height / 3, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // Clamps in case the data shrank since the last input, e.g. a selection of 9 on a list now
        // 4 long becomes 3.
        if (selectedIndex >= count) selectedIndex = count - 1;
        if (selectedIndex < 0) selectedIndex = 0;

        int rowHeight = a.rowHeight;
        // Only whole rows count here; the minimum of one keeps scrolling working on a very short
        // area.
        int visible = height / rowHeight;
        if (visible < 1) visible = 1;
        // Scrolls just enough to keep the selection in view, e.g. height 200 and rowHeight 40 give
        // 5 visible rows, so selecting row 7 from offset 0 sets the offset to 7-5+1 = 3.
        if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
        if (selectedIndex >= scrollOffset + visible) scrollOffset = selectedIndex - visible + 1;

        // One extra row is drawn so that a partly visible row at the bottom is filled in; in the
        // example above rows 3 to 8 are painted when the list has at least 9 items.
        int endIndex = scrollOffset + visible + 1;
        if (endIndex > count) endIndex = count;

        for (int i = scrollOffset; i < endIndex; i++) {
            int rowY = top + (i - scrollOffset) * rowHeight;
            boolean selected = (i == selectedIndex);
            g.setColor(selected ? t.surfaceAlt : t.bg);
            g.fillRect(0, rowY, width, rowHeight);
            if (selected) {
                g.setColor(t.accent);
                g.fillRect(0, rowY, 3, rowHeight);
            }
            int textX = a.pad + 4;
            // Online takes precedence, so a row gets at most one 6 px dot, and its text shifts 10
            // px right to make room.
            if (isItemOnline(i)) {
                g.setColor(t.online);
                g.fillArc(textX, rowY + (rowHeight - 6) / 2, 6, 6, 0, 360);
                textX += 10;
            } else if (isItemHighlighted(i)) {
                g.setColor(t.accent);
                g.fillArc(textX, rowY + (rowHeight - 6) / 2, 6, 6, 0, 360);
                textX += 10;
            }

            String title = TextUtil.safe(getItemTitle(i));
            String subtitle = getItemSubtitle(i);
            g.setColor(t.textPrimary);
            g.setFont(selected ? a.fontBold : a.fontMedium);
            int titleWidth = width - textX - a.pad;
            // Assumes about 6 px per character with a floor of 10, e.g. width 176 and pad 4 give
            // textX 8, or 18 with a dot, so (176-18-4)/6 = 25 characters; the subtitle allows 4
            // more.
            int maxChars = titleWidth / 6;
            if (maxChars < 10) maxChars = 10;
            g.drawString(TextUtil.truncate(title, maxChars), textX, rowY + 3, Graphics.LEFT | Graphics.TOP);
            if (subtitle != null && subtitle.length() > 0) {
                g.setColor(t.textSecondary);
                g.setFont(a.fontSmall);
                // Positioned by the medium font height even when the title was drawn in the bold
                // font.
                g.drawString(TextUtil.truncate(subtitle, maxChars + 4), textX, rowY + 4 + a.fontMedium.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(t.border);
            g.drawLine(0, rowY + rowHeight - 1, width, rowY + rowHeight - 1);
        }
    }

    protected String getEmptyText() { return "No items."; }

    public boolean keyPressed(int keyCode, int gameAction) {
        String[] tabs = getTabs();
        if (tabs != null && tabs.length > 1) {
            if (gameAction == Canvas.LEFT) {
                // Adding the length before the modulo keeps the result non-negative, so LEFT on
                // tab 0 of 3 wraps to tab 2.
                activeTab = (activeTab - 1 + tabs.length) % tabs.length;
                // A tab switch returns the selection to the top before the subclass is told about
                // the new tab.
                resetScroll(); onTabChanged(activeTab); return true;
            }
            if (gameAction == Canvas.RIGHT) {
                activeTab = (activeTab + 1) % tabs.length;
                resetScroll(); onTabChanged(activeTab); return true;
            }
        }
        int count = getItemCount();
        if (count > 0) {
            // Keypad digits 2, 8 and 5 act the same as up, down and fire; both directions wrap, so
            // up from row 0 goes to the last row.
            if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                selectedIndex = (selectedIndex - 1 + count) % count; return true;
            }
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                selectedIndex = (selectedIndex + 1) % count; return true;
            }
            if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                onItemSelected(selectedIndex); return true;
            }
        }
        return false;
    }

    public boolean pointerPressed(int x, int y, ScreenAdapter a) {
        int top = a.contentTop();
        String[] tabs = getTabs();
        if (tabs != null && tabs.length > 0) {
            if (y >= top && y < top + a.tabHeight) {
                int tabWidth = a.width / tabs.length;
                // Guards against a zero tab width, e.g. width 240 over 3 tabs gives 80 px, so x =
                // 170 picks tab 2; a tap in leftover pixels past the last tab gives an
                // out-of-range index that is ignored, yet the tap is still consumed.
                int index = x / (tabWidth > 0 ? tabWidth : 1);
                if (index >= 0 && index < tabs.length && index != activeTab) {
                    activeTab = index; resetScroll(); onTabChanged(activeTab);
                }
                return true;
            }
            top += a.tabHeight;
        }
        // Taps between the list top and the footer map to a row through the current scroll offset;
        // a first tap selects a row and a second tap on the same row activates it.
        if (y >= top && y < a.height - a.footerHeight) {
            int rowIndex = scrollOffset + (y - top) / a.rowHeight;
            if (rowIndex >= 0 && rowIndex < getItemCount()) {
                if (rowIndex == selectedIndex) onItemSelected(rowIndex);
                else selectedIndex = rowIndex;
                return true;
            }
        }
        return false;
    }
}
