/*
 * Stand-in for a handset's HTTP stack, given to MicroEmulator with --impl standin.HandsetHttp.
 * The emulator's own http connection throws from openInputStream on a 4xx or 5xx reply, where a
 * handset hands over the reply's body; the app reads the server's error envelope from that body.
 * This registers an http connector whose connections return the error body instead.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.microemu.cldc.http.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class HandsetHttp implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("http", new ConnectorAdapter() {
            public javax.microedition.io.Connection open(String name, int mode, boolean timeouts)
                    throws IOException {
                return new Connection() {
                    public InputStream openInputStream() throws IOException {
                        try {
                            return super.openInputStream();
                        } catch (IOException e) {
                            InputStream body = cn instanceof HttpURLConnection
                                    ? ((HttpURLConnection) cn).getErrorStream() : null;
                            if (body == null) throw e;
                            return body;
                        }
                    }
                }.openConnection(name, mode, timeouts);
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
