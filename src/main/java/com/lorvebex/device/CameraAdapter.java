/*
 * Contract for a camera preview drawn onto a canvas region, JPEG snapshots, and preview teardown.
 */
package com.lorvebex.device;

public interface CameraAdapter {
    boolean startPreview(Object canvas, int x, int y, int width, int height) throws Exception;
    byte[] captureJpeg() throws Exception;
    void stopPreview();
}
