/*
 * Entry point that builds the AppController on the first startApp and passes later resumes and
 * shutdown to it.
 */
package com.lorvebex.app;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class LorveBexMIDlet extends MIDlet {
    private AppController controller;
    private boolean started = false;

    protected void startApp() throws MIDletStateChangeException {
        // The flag separates the first launch from a resume after pause, so the controller is
        // created and started only once.
        if (!started) {
            started = true;
            controller = new AppController(this);
            controller.start();
            return;
        }
        if (controller != null) {
            controller.showCanvas();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (controller != null) {
            controller.imageCache.clear();
        }
    }
}
