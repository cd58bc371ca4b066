/*
 * The screen has two states, keyed by capturedBytes: a live viewfinder and a still preview of the
 * processed capture. Title and soft key labels switch with that state. A camera adapter exists
 * only while a viewfinder runs: it is created on show, on retake and after a failed processing, and
 * released on hide, on capture and before the bytes are handed back. The callback is the only way
 * results leave this screen: onCaptured with the processed JPEG, or onCancel.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.device.CameraAdapter;
import com.lorvebex.device.ScreenAdapter;
import com.lorvebex.media.ImageProcessor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Live camera viewfinder. Capture snaps a JPEG and shows a preview; Upload hands the bytes back.
 * Uses CameraAdapter hooks to start/stop preview when entering/leaving this screen.
 */
public class CameraScreen extends ScreenBase {
    /**
     * onCaptured receives the processed upload bytes, not the raw capture; onCancel fires when the
     * user leaves from the viewfinder state.
     */
    public interface CaptureCallback {
        void onCaptured(byte[] data);
        void onCancel();
    }

    private final AppController app;
    private final CaptureCallback callback;
    /**
     * Non-null only while a preview is running; onLeftSoftkey uses this to decide whether a
     * capture is possible.
     */
    private CameraAdapter camera;
    /**
     * Non-null means the screen is in preview state, which drives the title, both labels and both
     * soft key actions.
     */
    private byte[] capturedBytes;
    private Image previewImg;
    private String errorMsg;

    public CameraScreen(AppController app, CaptureCallback callback) {
        this.app = app;
        this.callback = callback;
    }

    public String getTitle() { return capturedBytes != null ? "Preview Snap" : "Snap Camera"; }
    public String getLeftLabel() { return capturedBytes != null ? "Upload" : "Capture"; }
    public String getRightLabel() { return capturedBytes != null ? "Retake" : "Cancel"; }

    public void onShow() { startCamera(); }
    public void onHide() { stopCamera(); }

    private void startCamera() {
        // All three are cleared first, so a retake returns to a clean viewfinder state.
        capturedBytes = null;
        previewImg = null;
        errorMsg = null;
        // Load the camera adapter via reflection
        try {
            // The implementation is loaded by name at runtime through a public no-argument
            // constructor, so a missing or failing class lands in the catch below instead of
            // stopping the screen.
            camera = (CameraAdapter) Class.forName("com.lorvebex.device.CameraAdapterImpl").newInstance();
            ScreenAdapter sa = app.canvas.getScreenAdapter();
            // The preview region is exactly the content area that paint fills black.
            boolean ok = camera.startPreview(app.canvas, 0, sa.contentTop(), sa.width, sa.contentHeight());
            if (!ok) {
                errorMsg = "Camera Not Supported on this device.";
            }
        } catch (Throwable t) {
            // String concatenation turns a null message into the text "null".
            errorMsg = "Camera Not Supported: " + t.getMessage();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // Nulling the field after stopping makes repeated calls harmless; onHide, capture,
            // upload and cancel all call this.
            camera.stopPreview();
            camera = null;
        }
    }

    public void paint(Graphics g, ScreenAdapter sa, Theme theme) {
        int top = sa.contentTop();
        int h = sa.contentHeight();
        int w = sa.width;
        // The content area is always cleared to black, and the live viewfinder itself is drawn by
        // the adapter in that region.
        g.setColor(0);
        g.fillRect(0, top, w, h);
        if (previewImg != null) {
            g.drawImage(previewImg, w / 2, top + h / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (errorMsg != null) {
            g.setColor(theme.textPrimary);
            g.setFont(sa.fontSmall);
            // The error is drawn as a single unwrapped line whose top sits at the vertical centre.
            g.drawString(errorMsg, w / 2, top + h / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        // Only FIRE and 5 are handled here; every other key returns false.
        if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            onLeftSoftkey();
            return true;
        }
        return false;
    }

    public void onLeftSoftkey() {
        if (capturedBytes != null) {
            byte[] data = capturedBytes;
            stopCamera();
            callback.onCaptured(data);
        } else if (camera != null) {
            try {
                byte[] raw = camera.captureJpeg();
                // The preview is stopped as soon as the JPEG arrives, so the camera is released
                // before the slower processing steps.
                stopCamera();
                capturedBytes = ImageProcessor.prepareJpegForUpload(raw, 640);
                // The preview is requested at the canvas width and the content height, each minus
                // 8 px, and paint centres it in the content area.
                previewImg = ImageProcessor.decodeScaled(capturedBytes, app.canvas.getWidth() - 8, app.canvas.getScreenAdapter().contentHeight() - 8);
            } catch (Throwable t) {
                // capturedBytes stays null on failure, so the labels remain Capture and Cancel and
                // the error text is painted; a camera already released for processing starts again.
                if (camera == null && capturedBytes == null) startCamera();
                errorMsg = "Capture failed: " + t.getMessage();
            }
        }
    }

    public void onRightSoftkey() {
        if (capturedBytes != null) {
            // Retake restarts the viewfinder, and startCamera discards the previous capture.
            startCamera();
        } else {
            stopCamera();
            callback.onCancel();
        }
    }
}
