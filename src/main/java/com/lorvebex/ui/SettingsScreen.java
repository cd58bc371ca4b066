/*
 * Shows eight fixed settings rows whose titles read live values from app.settings, the image cache
 * and the device capabilities, so each repaint shows the current state. Selecting a row, by fire,
 * tap or the left softkey, does one of these: toggles or cycles a setting and saves it, clears the
 * cache, refreshes home, shows device details in a dialog, or logs out.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.util.TextUtil;

public class SettingsScreen extends ListScreenBase {
    private final AppController app;
    /**
     * Stored theme indexes map to these names, and the array length sets the cycle length.
     */
    private static final String[] THEME_NAMES = { "Dark Navy", "AMOLED Black", "Deep Slate" };

    public SettingsScreen(AppController app) { this.app = app; }

    public String getTitle() { return "Settings"; }
    public String getLeftLabel() { return "Select"; }
    public String getRightLabel() { return "Back"; }

    /**
     * Must match the cases 0 to 7 in the title and subtitle switches.
     */
    protected int getItemCount() { return 8; }

    protected String getItemTitle(int index) {
        switch (index) {
            case 0: return "Data Saver: " + (app.settings.dataSaver ? "ON" : "OFF");
            case 1: return "Image Auto-Load: " + (app.settings.imageAutoLoad ? "ON" : "OFF");
            // The modulo stops a stored index outside 0..2 from reading past the array.
            case 2: return "Theme: " + THEME_NAMES[app.settings.themeIndex % THEME_NAMES.length];
            case 3: return "Clear Cache (" + app.imageCache.size() + " imgs)";
            case 4: return "Manual Refresh All";
            case 5: return "Account & Device Info";
            case 6: return "App Version: 1.0.0";
            case 7: return "Logout";
            default: return "";
        }
    }

    protected String getItemSubtitle(int index) {
        switch (index) {
            case 0: return "Saves GPRS/EDGE data & RAM";
            case 1: return "Load story/profile images automatically";
            case 2: return "Switch UI color theme";
            case 3: return "Free memory and clear image cache";
            case 4: return "Reload stories, chats, and counts";
            case 5: return "" + app.caps.midpVersion + " / " + app.caps.cldcVersion;
            case 6: return "LorveBex J2ME (Parent: OurSocial)";
            case 7: return "Sign out and clear session";
            default: return "";
        }
    }

    /**
     * Row 6 has no branch, so selecting it does nothing.
     */
    protected void onItemSelected(int index) {
        if (index == 0) {
            app.settings.dataSaver = !app.settings.dataSaver;
            app.settings.save();
        } else if (index == 1) {
            app.settings.imageAutoLoad = !app.settings.imageAutoLoad;
            app.settings.save();
        } else if (index == 2) {
            // Cycles 0, 1, 2 and back to 0, then saves and tells the canvas to pick up the new
            // colours.
            app.settings.themeIndex = (app.settings.themeIndex + 1) % THEME_NAMES.length;
            app.settings.save();
            app.canvas.refreshTheme();
        } else if (index == 3) {
            app.imageCache.clear();
            // Asks for garbage collection after the cached images are dropped, so their memory can
            // be reclaimed.
            System.gc();
            app.showToast("Cache cleared.");
        } else if (index == 4) {
            app.refreshHome();
        } else if (index == 5) {
            // Refreshed before freeMemory is read so the dialog shows a current figure in KB, e.g.
            // 524288 bytes shows as 512 KB.
            app.caps.refreshMemory();
            String info = "User: @" + (app.auth.currentUser != null ? TextUtil.safe(app.auth.currentUser.username) : "guest") +
                          "\nScreen: " + app.caps.screenWidth + "x" + app.caps.screenHeight +
                          "\nMIDP: " + app.caps.midpVersion +
                          "\nCLDC: " + app.caps.cldcVersion +
                          "\nCamera: " + (app.caps.hasCamera ? "Yes" : "No") +
                          "\nFiles (JSR-75): " + (app.caps.hasFileAccess ? "Yes" : "No") +
                          "\nHTTPS: " + (app.caps.hasHttps ? "Yes" : "No") +
                          "\nFree RAM: " + (app.caps.freeMemory / 1024L) + " KB";
            app.setScreen(new DialogScreen(app, "Device & Account", info, new String[] { "OK" }, null, this));
        } else if (index == 7) {
            app.doLogout();
        }
    }

    /**
     * Same as pressing fire on the current row.
     */
    public void onLeftSoftkey() { onItemSelected(selectedIndex); }
    public void onRightSoftkey() { app.showHome(); }
}
