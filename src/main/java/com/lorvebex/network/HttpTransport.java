/*
 * Sends HTTP requests over the platform HttpConnection in three shapes: text or JSON requests
 * returning status and body, multipart uploads with progress callbacks, and size-capped binary
 * downloads. Each public entry point rewrites the URL through applyProtocol and runs its private
 * worker. If an https attempt fails with tls_error, it sets the shared static flag and retries
 * once over plain http. Each worker opens through PlatformAdapter, sets headers, writes any body,
 * reads the response code to send the request, buffers the reply and closes everything in finally.
 * Failures always leave as ApiException.
 */
package com.lorvebex.network;

import com.lorvebex.device.PlatformAdapter;
import com.lorvebex.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Low-level HTTP transport for LorveBex J2ME.
 *
 * - Uses HttpConnection with a managed output stream (openOutputStream).
 * - Reads response bytes via InputStream with a 512KB limit.
 * - Supports multipart/form-data uploads with manual boundary construction.
 * - Falls back from HTTPS to HTTP once a secure connection fails (tls_error).
 */
public class HttpTransport {

    /**
     * Plain result holder: status is the HTTP response code and body the fully buffered reply.
     * request() and postMultipart() return it without checking the status.
     */
    public static class HttpResponse {
        public int    status;
        public byte[] body;
    }

    /**
     * Shared by all callers and threads: once any https attempt fails with tls_error it becomes
     * true, and applyProtocol then downgrades every later https URL. Nothing in this class sets it
     * back to false.
     */
    private static boolean useHttpFallback = false;

    private static String applyProtocol(String url) {
        if (useHttpFallback && url.startsWith("https://")) {
            return "http://" + url.substring(8);
        }
        return url;
    }

    private static String toHttpUrl(String url) {
        if (url.startsWith("https://")) {
            return "http://" + url.substring(8);
        }
        return url;
    }

    /**
     * Matches by substring over the lower-cased message plus class name, so either can trigger it.
     * A message of Handshake failed matches on handshake. A null message still lets the class name
     * be checked, and a null throwable is never a TLS failure.
     */
    private static boolean isTlsFailure(Throwable e) {
        if (e == null) return false;
        String msg = e.getMessage();
        String cls = e.getClass().getName();
        String combined = ((msg != null ? msg : "") + " " + cls).toLowerCase();
        return combined.indexOf("certificate")  >= 0
            || combined.indexOf("tls")          >= 0
            || combined.indexOf("ssl")          >= 0
            || combined.indexOf("handshake")    >= 0
            || combined.indexOf("bad record")   >= 0
            || combined.indexOf("secure")       >= 0
            || combined.indexOf("security")     >= 0
            || combined.indexOf("unsupported")  >= 0
            || combined.indexOf("not found")    >= 0;
    }

    /** tls_error when the secure connection itself failed, which alone allows the http fallback. */
    private static ApiException connectionFailure(Throwable e) {
        if (isTlsFailure(e)) {
            return new ApiException(0, "tls_error", "Secure Connection Not Supported");
        }
        // Anything else is network_error; status 0 marks that no HTTP status was received, and
        // only tls_error lets the public methods retry over http.
        return new ApiException(0, "network_error", ApiException.toFriendlyMessage(e));
    }

    // -----------------------------------------------------------------------
    // Text / JSON requests (GET, POST, PUT, PATCH, DELETE)
    // -----------------------------------------------------------------------

    public static HttpResponse request(final String method,
                                       final String url,
                                       final String bearerToken,
                                       final String contentType,
                                       final byte[] body) throws ApiException {
        // If an earlier failure already set the fallback, target is http here and the retry branch
        // below cannot fire.
        String target = applyProtocol(url);
        try {
            return doRequest(method, target, bearerToken, contentType, body);
        } catch (final ApiException e) {
            // Retries exactly once: the second call runs outside the try, so its exception,
            // tls_error included, goes straight to the caller. Other codes and http targets are
            // rethrown unchanged.
            if (target.startsWith("https://") && "tls_error".equals(e.code)) {
                useHttpFallback = true;
                return doRequest(method, toHttpUrl(target), bearerToken, contentType, body);
            }
            throw e;
        }
    }

    private static HttpResponse doRequest(final String method,
                                           final String url,
                                           final String bearerToken,
                                           final String contentType,
                                           final byte[] body) throws ApiException {
        HttpConnection conn   = null;
        OutputStream   os     = null;
        InputStream    is     = null;
        ByteArrayOutputStream baos = null;

        try {
            conn = PlatformAdapter.openConnection(url);

            // Fall back to POST with X-HTTP-Method-Override if PUT/PATCH/DELETE is rejected
            boolean needsOverride = false;
            // The platform may refuse these three verbs in setRequestMethod. When it throws, the
            // request goes out as POST and the intended verb travels in the X-HTTP-Method-Override
            // header set below.
            if ("PUT".equals(method) || "PATCH".equals(method) || "DELETE".equals(method)) {
                try {
                    conn.setRequestMethod(method);
                } catch (final Exception e) {
                    conn.setRequestMethod(HttpConnection.POST);
                    needsOverride = true;
                }
            } else {
                conn.setRequestMethod(method);
            }

            // Headers
            conn.setRequestProperty("User-Agent",    "LorveBex-J2ME/1.0.0 (MIDP-2.0; CLDC-1.0)");
            conn.setRequestProperty("Accept",        "application/json");
            conn.setRequestProperty("Connection",    "close");
            if (needsOverride) {
                conn.setRequestProperty("X-HTTP-Method-Override", method);
            }
            // A null or empty token sends no Authorization header, so the request goes out
            // unauthenticated.
            if (bearerToken != null && bearerToken.length() > 0) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }

            // Body (if present)
            if (body != null && body.length > 0) {
                // Content-Length counts bytes, not characters. The stream is closed and nulled
                // before the response is read, so finally skips it. A null or empty body opens no
                // output stream.
                conn.setRequestProperty("Content-Length", String.valueOf(body.length));
                os = conn.openOutputStream();
                os.write(body);
                os.flush();
                os.close();
                os = null;
            }

            // Force send by getting response code
            final int status = conn.getResponseCode();

            // Read response
            is = conn.openInputStream();
            // Reads in 1024-byte steps into a growing buffer; error statuses are not rejected
            // here, so their bodies reach the caller too.
            baos = new ByteArrayOutputStream(1024);
            final byte[] buf = new byte[1024];
            int read;
            int total = 0;
            while ((read = is.read(buf)) != -1) {
                baos.write(buf, 0, read);
                total += read;
                // 524288 is 512 × 1024. The check follows each write, so the first read that
                // pushes the total past 512 KB throws, while a reply of exactly 524288 bytes is
                // accepted.
                if (total > 524288) {
                    throw new ApiException(status, "response_too_large",
                            "Server response too large for device memory.");
                }
            }

            final HttpResponse resp = new HttpResponse();
            resp.status = status;
            resp.body   = baos.toByteArray();
            return resp;
        } catch (final ApiException e) {
            // This branch must stay before the Throwable branch, or response_too_large would be
            // reclassified by connectionFailure.
            throw e;
        } catch (final OutOfMemoryError e) {
            // The buffers become unreachable once the try is left, and gc is requested before
            // out_of_memory is reported with status 0.
            System.gc();
            throw new ApiException(0, "out_of_memory", "Out of Memory.");
        } catch (final Throwable e) {
            throw connectionFailure(e);
        } finally {
            // Each close is guarded separately so one failing close does not skip the others; conn
            // is closed after its streams.
            if (os   != null) try { os.close();   } catch (Throwable ex) { /* ignore */ }
            if (is   != null) try { is.close();   } catch (Throwable ex) { /* ignore */ }
            if (baos != null) try { baos.close(); } catch (Throwable ex) { /* ignore */ }
            if (conn != null) try { conn.close(); } catch (Throwable ex) { /* ignore */ }
        }
    }

    // -----------------------------------------------------------------------
    // Multipart POST upload
    // -----------------------------------------------------------------------

    public interface ProgressListener {
        /**
         * Receives bytes written so far and the Content-Length total, on the uploading thread
         * between writes.
         */
        void onProgress(int sent, int total);
    }

    public static HttpResponse postMultipart(final String url,
                                             final String bearerToken,
                                             final String[] formNames,
                                             final String[] formValues,
                                             final String fileField,
                                             final String fileName,
                                             final String fileMime,
                                             final byte[] fileData,
                                             final ProgressListener listener) throws ApiException {
        // Same rewrite and single tls_error retry as request(); the retry rebuilds and resends the
        // whole body.
        String target = applyProtocol(url);
        try {
            return doPostMultipart(target, bearerToken, formNames, formValues, fileField, fileName, fileMime, fileData, listener);
        } catch (final ApiException e) {
            if (target.startsWith("https://") && "tls_error".equals(e.code)) {
                useHttpFallback = true;
                return doPostMultipart(toHttpUrl(target), bearerToken, formNames, formValues, fileField, fileName, fileMime, fileData, listener);
            }
            throw e;
        }
    }

    private static HttpResponse doPostMultipart(final String url,
                                                 final String bearerToken,
                                                 final String[] formNames,
                                                 final String[] formValues,
                                                 final String fileField,
                                                 final String fileName,
                                                 final String fileMime,
                                                 final byte[] fileData,
                                                 final ProgressListener listener) throws ApiException {
        HttpConnection conn   = null;
        OutputStream   os     = null;
        InputStream    is     = null;
        ByteArrayOutputStream baos = null;

        try {
            // Build the multipart head and tail up front so we know the total size
            final StringBuffer head = new StringBuffer();
            // Fields are written only when both arrays are given. The loop runs over formNames, so
            // formValues needs at least as many entries. A pair with a null name or value is
            // skipped.
            if (formNames != null && formValues != null) {
                for (int i = 0; i < formNames.length; i++) {
                    if (formNames[i] == null || formValues[i] == null) continue;
                    // Each part opens with two dashes and the boundary literal, which must match
                    // the boundary named in the Content-Type header below.
                    head.append("--").append("----OurSnapJ2MEBoundary7e9a3b").append("\r\n");
                    head.append("Content-Disposition: form-data; name=\"")
                        .append(formNames[i]).append("\"\r\n\r\n");
                    head.append(formValues[i]).append("\r\n");
                }
            }
            // The file part header needs both fileData and fileField; the file name defaults to
            // image.jpg and the type to image/jpeg.
            if (fileData != null && fileField != null) {
                head.append("--").append("----OurSnapJ2MEBoundary7e9a3b").append("\r\n");
                head.append("Content-Disposition: form-data; name=\"")
                    .append(fileField).append("\"; filename=\"")
                    .append(fileName != null ? fileName : "image.jpg").append("\"\r\n");
                head.append("Content-Type: ")
                    .append(fileMime != null ? fileMime : "image/jpeg").append("\r\n\r\n");
            }

            // Encoded to UTF-8 before sizing, because Content-Length counts bytes and non-ASCII
            // form values take more bytes than characters.
            final byte[] headBytes = TextUtil.encodeUtf8(head.toString());
            // The leading CRLF is added only after file bytes, because each form value already
            // ends with one. With a file the tail is 2 + 2 + 29 + 4 = 37 bytes.
            final byte[] tailBytes = TextUtil.encodeUtf8(
                    (fileData != null ? "\r\n" : "") +
                    "--" + "----OurSnapJ2MEBoundary7e9a3b" + "--\r\n");

            // Example: a 200-byte head, a 10000-byte file and the 37-byte tail give 10237, used
            // both as Content-Length and as the progress total.
            final int total = headBytes.length + (fileData != null ? fileData.length : 0) + tailBytes.length;

            conn = PlatformAdapter.openConnection(url);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("User-Agent",    "LorveBex-J2ME/1.0.0 (MIDP-2.0; CLDC-1.0)");
            conn.setRequestProperty("Accept",        "application/json");
            conn.setRequestProperty("Connection",    "close");
            if (bearerToken != null && bearerToken.length() > 0) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=----OurSnapJ2MEBoundary7e9a3b");
            conn.setRequestProperty("Content-Length", String.valueOf(total));

            os = conn.openOutputStream();
            int sent = 0;
            os.write(headBytes);
            sent += headBytes.length;
            if (listener != null) listener.onProgress(sent, total);

            if (fileData != null) {
                // Write file data in chunks so we can report progress
                int offset = 0;
                // In that example the chunks are 4096, 4096 and 1808 bytes, reporting 4296, 8392
                // and 10200 of 10237 after the head's 200.
                final int chunkSize = 4096;
                while (offset < fileData.length) {
                    int len = fileData.length - offset;
                    if (len > chunkSize) len = chunkSize;
                    os.write(fileData, offset, len);
                    offset += len;
                    sent += len;
                    if (listener != null) listener.onProgress(sent, total);
                }
            }

            os.write(tailBytes);
            os.flush();
            os.close();
            os = null;

            // Completion is reported only after the tail has been written and flushed.
            if (listener != null) listener.onProgress(total, total);

            final int status = conn.getResponseCode();
            is = conn.openInputStream();
            baos = new ByteArrayOutputStream(1024);
            final byte[] buf = new byte[1024];
            int read;
            while ((read = is.read(buf)) != -1) {
                baos.write(buf, 0, read);
            }

            final HttpResponse resp = new HttpResponse();
            resp.status = status;
            resp.body   = baos.toByteArray();
            return resp;
        } catch (final ApiException e) {
            throw e;
        } catch (final OutOfMemoryError e) {
            System.gc();
            throw new ApiException(0, "out_of_memory", "Out of Memory during upload.");
        } catch (final Throwable e) {
            throw connectionFailure(e);
        } finally {
            if (os   != null) try { os.close();   } catch (Throwable ex) { /* ignore */ }
            if (is   != null) try { is.close();   } catch (Throwable ex) { /* ignore */ }
            if (baos != null) try { baos.close(); } catch (Throwable ex) { /* ignore */ }
            if (conn != null) try { conn.close(); } catch (Throwable ex) { /* ignore */ }
        }
    }

    // -----------------------------------------------------------------------
    // Binary download (images)
    // -----------------------------------------------------------------------

    public static byte[] downloadBytes(final String url, final int maxBytes)
            throws ApiException {
        // A null or empty URL returns null without network access or exception, so callers must
        // handle null as well as ApiException.
        if (url == null || url.length() == 0) return null;
        String target = applyProtocol(url);
        try {
            return doDownloadBytes(target, maxBytes);
        } catch (final ApiException e) {
            if (target.startsWith("https://") && "tls_error".equals(e.code)) {
                useHttpFallback = true;
                return doDownloadBytes(toHttpUrl(target), maxBytes);
            }
            throw e;
        }
    }

    private static byte[] doDownloadBytes(final String url, final int maxBytes)
            throws ApiException {
        HttpConnection conn = null;
        InputStream    is   = null;
        ByteArrayOutputStream out = null;

        try {
            conn = PlatformAdapter.openConnection(url);
            // Only User-Agent and Connection are set; downloads send no Accept or Authorization
            // header.
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("User-Agent",
                    "LorveBex-J2ME/1.0.0 (MIDP-2.0; CLDC-1.0)");
            conn.setRequestProperty("Connection", "close");

            final int status = conn.getResponseCode();
            // Unlike request(), this rejects any non-2xx status, building the code from it: 404
            // gives http_404.
            if (status < 200 || status >= 300) {
                throw new ApiException(status, "http_" + status,
                        "Image download failed (" + status + ")");
            }

            is = conn.openInputStream();
            out = new ByteArrayOutputStream(2048);
            final byte[] buf = new byte[1024];
            int read;
            int total = 0;
            while ((read = is.read(buf)) != -1) {
                total += read;
                // Checked before each write, so exactly maxBytes is accepted. With maxBytes 30000
                // and full 1024-byte reads, the 30th read brings the total to 30720 and throws
                // before those bytes are buffered.
                if (total > maxBytes) {
                    throw new ApiException(status, "image_too_large", "Image Too Large");
                }
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        } catch (final ApiException e) {
            throw e;
        } catch (final OutOfMemoryError e) {
            System.gc();
            throw new ApiException(0, "out_of_memory", "Out of Memory.");
        } catch (final Throwable e) {
            throw connectionFailure(e);
        } finally {
            if (is   != null) try { is.close();   } catch (Throwable ex) { /* ignore */ }
            if (out  != null) try { out.close();  } catch (Throwable ex) { /* ignore */ }
            if (conn != null) try { conn.close(); } catch (Throwable ex) { /* ignore */ }
        }
    }
}
