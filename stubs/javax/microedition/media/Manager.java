/*
 * Camera stand-in (see README): Manager.createPlayer for capture:// locators only. The camera it
 * hands out is a device with no implementation in MicroEmulator; this one takes its pictures from a
 * scene that it draws itself, so each snapshot is a real JPEG frame that changes over time.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException {
        if (locator == null || !locator.startsWith("capture://")) {
            throw new IOException("Only capture:// locators are supported by the camera stand-in");
        }
        return new CameraPlayer();
    }

    /** A capture player whose VideoControl snaps 320x240 JPEG frames. */
    static final class CameraPlayer implements Player, VideoControl {
        private boolean realized;
        private boolean started;
        private boolean closed;
        private boolean visible;

        public void realize() {
            checkOpen();
            realized = true;
        }

        public Control getControl(String controlType) {
            checkOpen();
            if (!realized) throw new IllegalStateException("Player not realized");
            return "VideoControl".equals(controlType)
                    || "javax.microedition.media.control.VideoControl".equals(controlType) ? this : null;
        }

        public void start() {
            checkOpen();
            started = true;
        }

        public void stop() {
            started = false;
        }

        public void close() {
            closed = true;
            started = false;
        }

        public Object initDisplayMode(int mode, Object arg) {
            checkOpen();
            if (mode != USE_DIRECT_VIDEO) throw new IllegalArgumentException("Only USE_DIRECT_VIDEO");
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public byte[] getSnapshot(String imageType) {
            checkOpen();
            if (!started || !visible) throw new IllegalStateException("Viewfinder not running");
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            long now = System.currentTimeMillis();
            int hue = (int) ((now / 40) % 360);
            for (int y = 0; y < 240; y++) {
                g.setColor(Color.getHSBColor(((hue + y / 2) % 360) / 360f, 0.6f, 0.9f));
                g.drawLine(0, y, 319, y);
            }
            int x = (int) ((now / 10) % 280);
            g.setColor(Color.WHITE);
            g.fillOval(x, 90, 40, 40);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
            g.drawString("Camera stand-in", 16, 30);
            g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date(now)), 16, 220);
            g.dispose();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }

        private void checkOpen() {
            if (closed) throw new IllegalStateException("Player closed");
        }
    }
}
