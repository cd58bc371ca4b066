/*
 * Wraps HttpTransport with the app's JSON API: it builds every URL from API_BASE with compact=1
 * appended, sends the stored token on each request, and unwraps the server envelope in
 * parseEnvelope. Every call either returns the root object of a successful reply or throws
 * ApiException. A 401 with an expired-token code also notifies the registered listener just before
 * the throw. Only get retries, and the token is an empty string until setToken is called.
 */
package com.lorvebex.network;

import com.lorvebex.util.MiniJson;
import com.lorvebex.util.TextUtil;

import java.util.Hashtable;

/**
 * JSON API client using compact envelope keys.
 */
public class ApiClient {

    public interface SessionExpiredListener {
        void onSessionExpired();
    }

    private static final String API_HOST = "api.chatplace.example";
    // The lorvebex.server property, when set (for example http://127.0.0.1:8080), points both
    // bases at that server; a handset without it uses the hosts below.
    private static final String SERVER = System.getProperty("lorvebex.server");
    private static final String MEDIA_BASE = SERVER != null ? SERVER : "https://chatplace.example";
    private static final String API_BASE = SERVER != null ? SERVER : "https://" + API_HOST;

    private String token = "";
    private SessionExpiredListener expiredListener;

    public void setToken(String token) {
        // Null is stored as an empty string, so the token handed to HttpTransport is never null.
        this.token = token != null ? token : "";
    }

    public String getToken() {
        return token;
    }

    public void setSessionExpiredListener(SessionExpiredListener l) {
        this.expiredListener = l;
    }

    /**
     * Absolute http or https links pass through unchanged; a relative path gets MEDIA_BASE in
     * front, with a slash added when missing, so "img/a.jpg" and "/img/a.jpg" resolve to the same
     * URL. Null or empty input gives null.
     */
    public static String resolveMediaUrl(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("/")) {
            return MEDIA_BASE + url;
        }
        return MEDIA_BASE + "/" + url;
    }

    private String buildUrl(String path) {
        // "/feed" becomes API_BASE + "/feed?compact=1", while "/feed?page=2" gets "&compact=1" so
        // an existing query string is kept.
        String sep = path.indexOf('?') >= 0 ? "&" : "?";
        return API_BASE + path + sep + "compact=1";
    }

    public Hashtable get(String path) throws ApiException {
        String url = buildUrl(path);
        ApiException last = null;
        // At most two attempts: status 0 or 503 is retried once, any other failure is thrown at
        // once, and if both attempts fail the second exception is the one thrown.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                return parseEnvelope(HttpTransport.request("GET", url, token, null, null));
            } catch (ApiException e) {
                last = e;
                if (e.httpStatus == 0 || e.httpStatus == 503) {
                    continue;
                }
                throw e;
            }
        }
        throw last;
    }

    public Hashtable postJson(String path, Hashtable body) throws ApiException {
        String url = buildUrl(path);
        // A null body is sent as the empty JSON object "{}", encoded as UTF-8; unlike get, writes
        // are sent once with no retry.
        String json = body != null ? MiniJson.toJson(body) : "{}";
        return parseEnvelope(HttpTransport.request("POST", url, token, "application/json",
                TextUtil.encodeUtf8(json)));
    }

    public Hashtable putJson(String path, Hashtable body) throws ApiException {
        String url = buildUrl(path);
        String json = body != null ? MiniJson.toJson(body) : "{}";
        return parseEnvelope(HttpTransport.request("PUT", url, token, "application/json",
                TextUtil.encodeUtf8(json)));
    }

    public Hashtable delete(String path) throws ApiException {
        String url = buildUrl(path);
        return parseEnvelope(HttpTransport.request("DELETE", url, token, null, null));
    }

    public Hashtable postMultipart(String path, String[] fields, String[] values, String fileField,
                                    String fileName, String contentType, byte[] fileData,
                                    HttpTransport.ProgressListener progress) throws ApiException {
        String url = buildUrl(path);
        HttpTransport.HttpResponse res = HttpTransport.postMultipart(url, token, fields, values, fileField,
                fileName, contentType, fileData, progress);
        return parseEnvelope(res);
    }

    private Hashtable parseEnvelope(HttpTransport.HttpResponse res) throws ApiException {
        String body = TextUtil.decodeUtf8(res.body);
        Hashtable root = MiniJson.parseObject(body);
        // A body that does not parse as an object becomes server_unavailable for 5xx statuses and
        // invalid_response otherwise, keeping the real status so the retry check in get still sees
        // 503.
        if (root == null) {
            if (res.status >= 500) {
                throw new ApiException(res.status, "server_unavailable",
                        "Server Temporarily Unavailable (" + res.status + ").");
            }
            throw new ApiException(res.status, "invalid_response",
                    "Invalid server response (" + res.status + ").");
        }
        boolean success = MiniJson.getBool(root, "s", "success", false);
        // A reply counts as failed when the success flag is false or missing, or when the status
        // is 400 or above even if success is true.
        if (!success || res.status >= 400) {
            Hashtable err = MiniJson.getObject(root, "er", "error");
            String code = MiniJson.getString(err, "c", "code");
            String msg = MiniJson.getString(err, "m", "message");
            // An empty server message is replaced by fixed text chosen from the status; for
            // example, 429 gives the wait-a-moment text.
            if (msg == null || msg.length() == 0) {
                msg = mapHttpFallback(res.status, code);
            }
            ApiException ex = new ApiException(res.status, code, msg);
            if (ex.isAuthExpired() && expiredListener != null) {
                expiredListener.onSessionExpired();
            }
            throw ex;
        }
        return root;
    }

    private static String mapHttpFallback(int status, String code) {
        if (status == 401) {
            return "Login Failed or Session Expired.";
        }
        if (status == 403) {
            return "Access denied (" + TextUtil.safe(code) + ").";
        }
        if (status == 404) {
            return "Not found.";
        }
        if (status == 429) {
            return "Too many requests. Please wait a moment.";
        }
        if (status >= 500) {
            return "Server Temporarily Unavailable.";
        }
        return "Request failed (" + status + ").";
    }
}
