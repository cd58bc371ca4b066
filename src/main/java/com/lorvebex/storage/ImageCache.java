/*
 * Keeps up to 12 images keyed by URL. A Hashtable serves lookups and a Vector records the order in
 * which URLs were last put. Every method locks the instance, so the two stay in step.
 */
package com.lorvebex.storage;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Small LRU-ish image cache holding at most 12 images.
 */
public class ImageCache {

    private final Hashtable map = new Hashtable();
    private final Vector order = new Vector();

    public synchronized Image get(final String url) {
        if (url == null) {
            return null;
        }
        return (Image) map.get(url);
    }

    public synchronized void put(final String url, final Image image) {
        if (url == null || image == null) {
            return;
        }
        if (!map.containsKey(url)) {
            // Evicts from the front, the least recently put URL. get does not refresh the order,
            // so an often-read image can still be evicted.
            while (order.size() >= 12) {
                final String oldest = (String) order.elementAt(0);
                order.removeElementAt(0);
                map.remove(oldest);
            }
        } else {
            order.removeElement(url);
        }
        map.put(url, image);
        order.addElement(url);
    }

    public synchronized void clear() {
        map.clear();
        order.removeAllElements();
    }

    public synchronized int size() {
        return map.size();
    }
}
