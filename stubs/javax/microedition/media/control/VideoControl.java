/*
 * Camera stand-in (see README): the VideoControl members that the app's camera code calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);
    void setDisplayLocation(int x, int y);
    void setDisplaySize(int width, int height);
    void setVisible(boolean visible);
    byte[] getSnapshot(String imageType);
}
