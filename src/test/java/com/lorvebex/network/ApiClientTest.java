/*
 * Drives ApiClient and HttpTransport against a local HttpServer that records every request as text
 * and answers from a queue of scripted replies. scriptServer swaps the handset's http connector
 * for one that, only on the test thread, rewrites the configured server address to the local one,
 * and restoreHttp puts the original back after each test. Tests queue replies with reply, make
 * calls, then inspect the recorded requests; wrap and failure carry the checked ApiException out
 * of a lambda so its message, code and status can be asserted.
 */
package com.lorvebex.network;

import com.lorvebex.ui.AppHarness;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.io.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * ApiClient's envelope, retry and session expiry, and HttpTransport's multipart body, method
 * override and fallback to plain http, against a server that gives scripted replies: the test's
 * own http connections are sent to it instead of the stand-in server.
 */
public class ApiClientTest extends AppHarness {
    private HttpServer scripted;
    private ConnectorDelegate handsetHttp;
    /**
     * Consumed first in, first out, one per request; once it runs dry the handler answers 500 with
     * a fixed text.
     */
    private final LinkedList<Object[]> replies = new LinkedList<>(); // {status, body}
    /**
     * Added to on the server's handler threads, hence the lock; header maps print as Name=[value]
     * entries.
     */
    private final List<String> requests = new ArrayList<>(); // "METHOD path\nheaders\n\nbody"

    @Before
    public void scriptServer() throws IOException {
        scripted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        scripted.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int n; (n = in.read()) >= 0;) body.write(n);
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + ex.getRequestHeaders().entrySet()
                        + "\n\n" + body.toString("UTF-8"));
            }
            Object[] r = replies.isEmpty() ? new Object[] { 500, "no reply scripted" } : replies.removeFirst();
            byte[] out = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders((Integer) r[0], out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        scripted.start();
        // The current connector is kept so the rerouting adapter can delegate to it and
        // restoreHttp can reinstate it.
        handsetHttp = ImplFactory.getCGFImplementation("http://x");
        // lorvebex.server is set in AppHarness.startApp, a superclass @Before that JUnit runs
        // before this one, so it is already present here.
        String from = System.getProperty("lorvebex.server"), to = "http://127.0.0.1:" + scripted.getAddress().getPort();
        Thread test = Thread.currentThread(); // the app's own background work keeps its server
        ImplFactory.registerGCF("http", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                // replace swaps every occurrence of the configured base, so the path and query
                // stay while the port changes to the local server's.
                return handsetHttp.open(Thread.currentThread() == test ? name.replace(from, to) : name, mode, timeouts);
            }
        });
    }

    @After
    public void restoreHttp() {
        ImplFactory.registerGCF("http", handsetHttp);
        scripted.stop(0);
    }

    void reply(int status, String body) {
        replies.add(new Object[] { status, body });
    }

    /**
     * Returns the ApiException that wrap carried as the cause of a RuntimeException; any other
     * RuntimeException is rethrown, and a call that returns normally fails the test, so the final
     * return is never reached.
     */
    ApiException failure(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            if (e.getCause() instanceof ApiException) return (ApiException) e.getCause();
            throw e;
        }
        fail("no ApiException");
        return null;
    }

    interface Call { Object run() throws ApiException; }

    static Runnable wrap(Call c) {
        return () -> {
            try { c.run(); } catch (ApiException e) { throw new RuntimeException(e); }
        };
    }

    @Test
    public void envelopeGivesRootOrTheServersErrorOrATextForTheStatus() throws Exception {
        ApiClient api = new ApiClient();
        reply(200, "{\"s\":true,\"d\":{\"x\":1}}");
        Hashtable root = api.get("/v1/x");
        assertEquals(Integer.valueOf(1), ((Hashtable) root.get("d")).get("x"));

        reply(200, "{\"success\":false,\"error\":{\"code\":\"nope\",\"message\":\"Not today.\"}}");
        ApiException e = failure(wrap(() -> api.postJson("/v1/x", null)));
        assertEquals("Not today.", e.getMessage());
        assertEquals("nope", e.code);

        // A failing status wins over success true in the body, and with no server message the text
        // comes from the status.
        reply(409, "{\"success\":true}");
        assertEquals("Request failed (409).", failure(wrap(() -> api.postJson("/v1/x", null))).getMessage());
        // An empty server message counts as none, so 429 gets its own fixed text.
        reply(429, "{\"success\":false,\"error\":{\"code\":\"slow_down\",\"message\":\"\"}}");
        assertEquals("Too many requests. Please wait a moment.", failure(wrap(() -> api.postJson("/v1/x", null))).getMessage());
        // An HTML body on 502 cannot be parsed, yet the status still maps to code
        // server_unavailable and is kept in httpStatus.
        reply(502, "<html>Bad gateway</html>");
        e = failure(wrap(() -> api.postJson("/v1/x", null)));
        assertEquals("server_unavailable", e.code);
        assertEquals(502, e.httpStatus);
        reply(200, "not json");
        assertEquals("invalid_response", failure(wrap(() -> api.delete("/v1/x"))).code);
    }

    @Test
    public void getRetriesOnceOn503WritesAndOtherErrorsGoOnce() throws Exception {
        ApiClient api = new ApiClient();
        // A GET answered 503 is sent once more; the retried request carries compact=1, joined with
        // & because the path already holds a query.
        reply(503, "busy");
        reply(200, "{\"success\":true}");
        api.get("/v1/a?page=2");
        assertEquals(2, requests.size());
        assertTrue(requests.get(1), requests.get(1).startsWith("GET /v1/a?page=2&compact=1\n"));

        requests.clear();
        reply(503, "busy");
        // Two 503 replies give two requests, not three, so there is one retry at most, and the
        // second reply's message is what the caller sees.
        reply(503, "{\"success\":false,\"error\":{\"code\":\"down\",\"message\":\"Still down.\"}}");
        assertEquals("Still down.", failure(wrap(() -> api.get("/v1/a"))).getMessage());
        assertEquals(2, requests.size());

        requests.clear();
        // A PUT on 503 and a GET on 404 each go once, so the count is two; an error code with no
        // message gives the fixed text Not found.
        reply(503, "busy");
        failure(wrap(() -> api.putJson("/v1/a", new Hashtable())));
        reply(404, "{\"success\":false,\"error\":{\"code\":\"not_found\"}}");
        assertEquals("Not found.", failure(wrap(() -> api.get("/v1/a"))).getMessage());
        assertEquals(2, requests.size());
    }

    @Test
    public void onlyA401WithATokenCodeReportsAnExpiredSession() throws Exception {
        ApiClient api = new ApiClient();
        int[] expired = new int[1];
        api.setSessionExpiredListener(() -> expired[0]++);
        api.setToken("t0k");
        // A 401 with invalid_credentials on the login path and a 403 with invalid_token leave the
        // listener untouched; only the later 401 with unauthorized calls it, once.
        reply(401, "{\"success\":false,\"error\":{\"code\":\"invalid_credentials\",\"message\":\"Wrong.\"}}");
        failure(wrap(() -> api.postJson("/v1/auth/login", null)));
        reply(403, "{\"success\":false,\"error\":{\"code\":\"invalid_token\"}}");
        assertEquals("Access denied (invalid_token).", failure(wrap(() -> api.get("/v1/x"))).getMessage());
        assertEquals(0, expired[0]);
        reply(401, "{\"success\":false,\"error\":{\"code\":\"unauthorized\"}}");
        ApiException e = failure(wrap(() -> api.get("/v1/x")));
        assertEquals(1, expired[0]);
        assertEquals("Login Failed or Session Expired.", e.getMessage());
        // The third recorded request is the failing GET, and the token set earlier travels in it
        // as a Bearer Authorization header.
        assertTrue(requests.get(2), requests.get(2).contains("Authorization=[Bearer t0k]"));
    }

    @Test
    public void multipartBodyHoldsFieldsThenFileThenClosingBoundary() throws Exception {
        ApiClient api = new ApiClient();
        api.setToken("tk");
        reply(200, "{\"success\":true}");
        List<int[]> progress = new ArrayList<>();
        byte[] file = new byte[5000];
        for (int i = 0; i < file.length; i++) file[i] = (byte) ('a' + i % 26);
        // Only a pair whose name and value are both set is written: reply_to_id has a null value
        // and the third value has a null name, so the expected body holds just the body field.
        api.postMultipart("/v1/up", new String[] { "body", "reply_to_id", null }, new String[] { "h\u00e9", null, "x" },
                "msg_image", "photo.jpg", "image/jpeg", file, (sent, total) -> progress.add(new int[] { sent, total }));
        String b = "----OurSnapJ2MEBoundary7e9a3b";
        String expected = "--" + b + "\r\nContent-Disposition: form-data; name=\"body\"\r\n\r\nh\u00e9\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"msg_image\"; filename=\"photo.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n" + new String(file, StandardCharsets.US_ASCII) + "\r\n--" + b + "--\r\n";
        String request = requests.get(0);
        assertEquals(expected, request.substring(request.indexOf("\n\n") + 2));
        // HttpServer keeps only the first letter of a header name upper case, hence Content-type
        // here and X-http-method-override below.
        assertTrue(request.contains("Content-type=[multipart/form-data; boundary=" + b + "]"));
        // The total is counted in UTF-8 bytes, where é takes two, and must equal both the last
        // sent count and the reported total.
        int total = expected.getBytes(StandardCharsets.UTF_8).length;
        int[] last = progress.get(progress.size() - 1);
        assertEquals(total, last[0]);
        assertEquals(total, last[1]);
        assertTrue("reported while sending", progress.size() > 3);
    }

    @Test
    public void aMethodTheHandsetRefusesGoesAsPostWithAnOverride() throws Exception {
        reply(200, "{\"success\":true}");
        // The URL points straight at the scripted port, so no rerouting applies; PATCH arrives as
        // POST with the method named in an override header.
        HttpTransport.request("PATCH", "http://127.0.0.1:" + scripted.getAddress().getPort() + "/v1/p", "tk",
                "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /v1/p\n"));
        assertTrue(requests.get(0), requests.get(0).contains("X-http-method-override=[PATCH]"));
    }

    @Test
    public void onlyASecureConnectionFailureIsRetriedOverPlainHttp() throws Exception {
        List<String> opened = new ArrayList<>();
        // Replaces the rerouting adapter for this test and records each plain http URL opened;
        // https URLs never reach it, as the empty list below shows.
        ImplFactory.registerGCF("http", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                opened.add(name);
                return handsetHttp.open(name, mode, timeouts);
            }
        });
        int closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        String unreachable = "https://127.0.0.1:" + closed + "/v1/";
        // A refused https connection, through request or postMultipart, ends in an ApiException
        // with no attempt over plain http.
        assertEquals("network_error", failure(wrap(() -> HttpTransport.request("GET", unreachable + "a", "tk", null, null))).code);
        failure(wrap(() -> HttpTransport.postMultipart(unreachable + "b", "tk", null, null, "f", "f.jpg", "image/jpeg", new byte[8], null)));
        assertEquals("[]", opened.toString());

        // Unlike the closed port, here the connection is made and then lost during the handshake,
        // the case in which postMultipart tries again.
        try (ServerSocket hangsUp = new ServerSocket(0)) { // ends every handshake at once
            Thread t = new Thread(() -> {
                try { while (true) hangsUp.accept().close(); } catch (IOException ended) { }
            });
            t.setDaemon(true);
            t.start();
            String noTls = "127.0.0.1:" + hangsUp.getLocalPort() + "/v1/up";
            failure(wrap(() -> HttpTransport.postMultipart("https://" + noTls, "tk", null, null, "f", "f.jpg", "image/jpeg", new byte[8], null)));
            // Exactly one plain http attempt is made, to the same host, port and path; it fails
            // too, since this socket closes every connection.
            assertEquals("[http://" + noTls + "]", opened.toString());
        }
    }
}
