/*
 * Runs a live camera preview on a Canvas through the Mobile Media API and takes snapshots from it.
 * startPreview opens the player and VideoControl that captureJpeg reads from, so it must succeed
 * first; stopPreview releases both and runs before every new attempt.
 */
package com.lorvebex.device;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraAdapterImpl implements CameraAdapter {
    private Player player;
    private VideoControl videoControl;

    public boolean startPreview(Object canvasObj, int x, int y, int width, int height) throws Exception {
        stopPreview();
        // The cast sits outside the retry loop, so a non-Canvas argument throws at once instead of
        // trying any locator.
        Canvas canvas = (Canvas) canvasObj;
        String[] captureUrls = { "capture://video", "capture://image", "capture://devcam0" };
        Exception last = null;

        // Locators are tried in order and the first that yields a VideoControl wins; each failed
        // attempt releases its player before the next. If any attempt threw, the last exception is
        // rethrown; false comes back only when every player just lacked a VideoControl.
        for (int i = 0; i < captureUrls.length; i++) {
            try {
                player = Manager.createPlayer(captureUrls[i]);
                player.realize();
                videoControl = (VideoControl) player.getControl("VideoControl");
                if (videoControl == null) {
                    stopPreview();
                    continue;
                }
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                videoControl.setDisplayLocation(x, y);
                videoControl.setDisplaySize(width, height);
                videoControl.setVisible(true);
                player.start();
                return true;
            } catch (Exception e) {
                last = e;
                stopPreview();
            }
        }

        if (last != null) {
            throw last;
        }
        return false;
    }

    public byte[] captureJpeg() throws Exception {
        if (videoControl == null) {
            throw new Exception("Camera not initialized");
        }

        byte[] data;
        try {
            data = videoControl.getSnapshot("encoding=jpeg");
        } catch (Throwable ignore) {
            // Fall back to the device's default snapshot encoding.
            data = videoControl.getSnapshot(null);
        }
        return data;
    }

    /**
     * Each release step is guarded separately so one failing call never skips the rest, and both
     * fields are nulled, so repeat calls do nothing.
     */
    public void stopPreview() {
        if (videoControl != null) {
            try { videoControl.setVisible(false); } catch (Throwable ignore) {}
            videoControl = null;
        }
        if (player != null) {
            try { player.stop(); } catch (Throwable ignore) {}
            try { player.close(); } catch (Throwable ignore) {}
            player = null;
        }
    }
}
