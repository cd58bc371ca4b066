/*
 * Probes the handset and records what the app may use: profile strings, screen size and colour,
 * touch, optional APIs, camera support and heap figures. detect fills every field, keeping the
 * preset defaults whenever a property is missing or empty or the display query fails.
 * refreshMemory can be called again later to update only the memory counts.
 */
package com.lorvebex.device;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DeviceCapabilities {
    public String midpVersion = "MIDP-2.0";
    public String cldcVersion = "CLDC-1.0";
    public int screenWidth = 240;
    public int screenHeight = 320;
    public boolean isColor = true;
    public int numColors = 65536;
    public boolean hasTouch = false;
    public boolean hasCamera = false;
    public boolean hasFileAccess = false;
    public boolean hasMultimedia = false;
    public boolean hasHttps = false;
    public long totalMemory = 0L;
    public long freeMemory = 0L;

    public void detect(MIDlet app, int width, int height, boolean touchActive) {
        String profiles = safeProp("microedition.profiles");
        if (profiles != null && profiles.length() > 0) {
            midpVersion = profiles;
        }
        String configuration = safeProp("microedition.configuration");
        if (configuration != null && configuration.length() > 0) {
            cldcVersion = configuration;
        }

        // Zero or negative sizes fall back to 240 by 320, the same values as the field defaults.
        screenWidth = width > 0 ? width : 240;
        screenHeight = height > 0 ? height : 320;
        hasTouch = touchActive;

        try {
            Display display = Display.getDisplay(app);
            isColor = display.isColor();
            numColors = display.numColors();
        } catch (Throwable ignore) {
        }

        // Optional packages are detected by loading classes by name, so a missing API yields false
        // instead of an error.
        hasHttps = classExists("javax.microedition.io.HttpsConnection");
        hasFileAccess = classExists("javax.microedition.io.file.FileConnection")
                && classExists("javax.microedition.io.file.FileSystemRegistry");
        hasMultimedia = classExists("javax.microedition.media.Manager")
                && classExists("javax.microedition.media.Player");

        // Camera support is checked only when the media API exists. A capture property of exactly
        // true or any non-empty snapshot encoding list counts, and otherwise the presence of the
        // VideoControl class alone is taken as enough.
        if (hasMultimedia) {
            String camProp = safeProp("supports.video.capture");
            String snapProp = safeProp("video.snapshot.encodings");
            hasCamera = "true".equals(camProp) || (snapProp != null && snapProp.length() > 0);
            if (!hasCamera) {
                hasCamera = classExists("javax.microedition.media.control.VideoControl");
            }
        }

        refreshMemory();
    }

    public void refreshMemory() {
        try {
            Runtime rt = Runtime.getRuntime();
            totalMemory = rt.totalMemory();
            freeMemory = rt.freeMemory();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Any Throwable, linkage errors included, counts as absent.
     */
    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns null both for an unset key and when reading it throws.
     */
    private static String safeProp(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }
}
