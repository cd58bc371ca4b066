/*
 * Camera stand-in (see README): the part of MMAPI's Control type that the app's camera code uses.
 * MicroEmulator has no camera, so this folder replaces its javax.microedition.media on the run
 * classpath and never ships in the MIDlet jar.
 */
package javax.microedition.media;

public interface Control {
}
