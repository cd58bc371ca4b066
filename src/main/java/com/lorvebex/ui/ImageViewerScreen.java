/*
 * Shows one remote photo centered on a black content area. load checks the app's image cache
 * first. Only on a miss does it fetch the image in the background, scaled to fit inside the
 * content area less 8 pixels each way, and then request a repaint. img and status are shared
 * between the worker and paint: a non-null img is drawn, and otherwise the status text is shown,
 * whether that text is a loading message or an error.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.ScreenAdapter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageViewerScreen extends ScreenBase {
    private final AppController app;
    private final String url;
    private final ScreenBase returnScreen;
    private Image img;
    private String status = "Loading photo...";

    public ImageViewerScreen(AppController app, String url, ScreenBase returnScreen) {
        this.app = app;
        this.url = url;
        this.returnScreen = returnScreen;
    }

    public String getTitle() { return "Photo"; }
    public String getLeftLabel() { return "Reload"; }
    public String getRightLabel() { return "Back"; }

    public void onShow() {
        load();
    }

    private void load() {
        status = "Loading photo...";
        // A cache hit returns synchronously, so showing or reloading a cached URL never starts a
        // fetch.
        img = app.imageCache.get(url);
        if (img != null) {
            status = null;
            return;
        }
        app.runAsync(new Runnable() {
            public void run() {
                try {
                    ScreenAdapter adapter = app.canvas.getScreenAdapter();
                    // Scale to fit the content area
                    img = app.fetchAndScaleImage(url, adapter.width - 8, adapter.contentHeight() - 8);
                    // A null result is reported as a decode failure instead of leaving the area
                    // blank.
                    status = img == null ? "Unable to decode image." : null;
                } catch (Exception e) {
                    // An exception without a message comes from decoding, never from the download.
                    status = e.getMessage() != null ? e.getMessage() : "Unable to decode image.";
                }
                app.canvas.repaint();
            }
        });
    }

    public void paint(Graphics g, ScreenAdapter adapter, Theme theme) {
        int y = adapter.contentTop();
        int h = adapter.contentHeight();
        int w = adapter.width;

        // Fill content area with black
        g.setColor(0x000000);
        g.fillRect(0, y, w, h);

        if (img != null) {
            g.drawImage(img, w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (status != null) {
            g.setColor(theme.textSecondary);
            g.setFont(adapter.fontSmall);
            // With the TOP anchor the text starts at the vertical centre, so it sits just below
            // the middle.
            g.drawString(status, w / 2, y + h / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void onLeftSoftkey() {
        load(); // Reload on Soft1
    }

    public void onRightSoftkey() {
        app.setScreen(returnScreen);
    }
}
