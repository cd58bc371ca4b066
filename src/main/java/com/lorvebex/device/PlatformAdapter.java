/*
 * Static helpers for device calls: full-screen mode with any error swallowed, and a read-write
 * HTTP connection opened with timeout notifications on, which the caller must close.
 */
package com.lorvebex.device;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

public class PlatformAdapter {
    public static void setFullScreen(Canvas canvas, boolean enabled) {
        try {
            canvas.setFullScreenMode(enabled);
        } catch (Throwable ignore) {
        }
    }

    public static HttpConnection openConnection(String url) throws Exception {
        return (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
    }
}
