/*
 * Camera stand-in (see README): the Player members that the app's camera code calls.
 */
package javax.microedition.media;

public interface Player {
    void realize();
    Control getControl(String controlType);
    void start();
    void stop();
    void close();
}
