/*
 * Carries an HTTP status and an error code alongside the message, and turns any Throwable into a
 * short user-facing text. A null code is stored as "unknown_error", so code is never null.
 */
package com.lorvebex.network;

public class ApiException extends Exception {
    public final int httpStatus;
    public final String code;

    public ApiException(int httpStatus, String code, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.code = code != null ? code : "unknown_error";
    }

    public boolean isAuthExpired() {
        // Both conditions are required: a 401 with any other code, or either code under another
        // status, does not count as an expired session.
        return httpStatus == 401 && ("invalid_token".equals(code) || "unauthorized".equals(code));
    }

    public static String toFriendlyMessage(Throwable e) {
        if (e instanceof OutOfMemoryError) {
            return "Out of Memory. Close other screens or enable Data Saver.";
        }
        if (e instanceof ApiException) {
            return ((ApiException) e).getMessage();
        }
        String m = e.getMessage();
        if (m == null) {
            m = e.toString();
        }
        // Checks run in order, so a message mentioning both "ssl" and "timeout" gets the
        // secure-connection text; anything unmatched gets the no-connection text.
        String lower = m.toLowerCase();
        if (lower.indexOf("certificate") >= 0 || lower.indexOf("tls") >= 0
                || lower.indexOf("ssl") >= 0 || lower.indexOf("handshake") >= 0
                || lower.indexOf("bad record") >= 0 || lower.indexOf("secure") >= 0) {
            return "Secure Connection Not Supported on this device.";
        }
        if (lower.indexOf("timeout") >= 0 || lower.indexOf("timed out") >= 0) {
            return "Connection Timed Out. Please try again.";
        }
        if (lower.indexOf("memory") >= 0) {
            return "Out of Memory.";
        }
        return "No Internet Connection or server unreachable.";
    }
}
