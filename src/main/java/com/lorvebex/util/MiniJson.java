/*
 * Small JSON reader and writer for CLDC 1.0. Objects parse to Hashtable, arrays to Vector, whole
 * numbers to Integer or Long, true and false to Boolean; JSON null is left out, and a fraction or
 * exponent is dropped, since the device has no floating point. The getters are safe on a null
 * object: each tries key first and then altKey when it is not null, and gives the fallback when
 * neither holds a usable value. A number sent as a string counts as that number, and a flag sent
 * as 0 or 1 (or as "true" or "false") counts as that flag.
 */
package com.lorvebex.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance holds one text and a cursor, and parseObject makes a fresh one for each call; the
 * writer and the getters are static and keep no state.
 */
public class MiniJson {

    private final String src;
    /**
     * Index of the next unread char. Readers only move it forward, and parseObject compares it
     * with the length to reject text after the closing brace, so "{} x" gives null.
     */
    private int pos;

    private MiniJson(String src) {
        this.src = src;
    }

    /** Returns the top-level object, or null when the text is not one JSON object. */
    public static Hashtable parseObject(String text) {
        if (text == null) return null;
        // Every parse error, whether thrown here as IllegalArgumentException or by
        // Integer.parseInt or Long.parseLong, is a RuntimeException and ends in null. So one bad
        // escape, or one whole number too long for a long, rejects the entire object.
        try {
            MiniJson p = new MiniJson(text);
            p.skipSpace();
            // Checking the first char before readValue keeps a top-level array, string or number
            // from being returned.
            if (p.peek() != '{') return null;
            Object v = p.readValue();
            p.skipSpace();
            if (p.pos != text.length()) return null;
            return (Hashtable) v;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // Parsing
    // -----------------------------------------------------------------------

    private char peek() {
        // Running off the end always throws here, so an unclosed string, object or array unwinds
        // to parseObject instead of looping.
        if (pos >= src.length()) throw new IllegalArgumentException("end of input");
        return src.charAt(pos);
    }

    private char next() {
        char c = peek();
        pos++;
        return c;
    }

    private void skipSpace() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // Only these four chars count as space; any other, such as a form feed, is left for
            // the caller, where it fails as an unexpected char.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            pos++;
        }
    }

    private void expectWord(String word) {
        // Only the prefix is matched, so "truex" passes here and fails later, when the enclosing
        // object or array finds x where a comma or closing bracket should be.
        if (!src.startsWith(word, pos)) throw new IllegalArgumentException("bad literal");
        pos += word.length();
    }

    /** Reads one value; JSON null comes back as null. */
    private Object readValue() {
        skipSpace();
        // Any other char is taken as the start of a number, and readNumber throws when no digit
        // follows; this covers stray chars and a missing value such as the one in [1,].
        char c = peek();
        if (c == '{') return readObject();
        if (c == '[') return readArray();
        if (c == '"') return readString();
        if (c == 't') { expectWord("true"); return new Boolean(true); }
        if (c == 'f') { expectWord("false"); return new Boolean(false); }
        if (c == 'n') { expectWord("null"); return null; }
        return readNumber();
    }

    private Hashtable readObject() {
        Hashtable h = new Hashtable();
        next(); // {
        skipSpace();
        // An empty object is handled before the loop because the loop demands a key, so a trailing
        // comma, as in {"a":1,}, fails with key expected.
        if (peek() == '}') { pos++; return h; }
        while (true) {
            skipSpace();
            if (peek() != '"') throw new IllegalArgumentException("key expected");
            String key = readString();
            skipSpace();
            if (next() != ':') throw new IllegalArgumentException("colon expected");
            Object v = readValue();
            // A null value leaves the key out, so the getters treat it as missing and try altKey;
            // a repeated key keeps the last non-null value, since Hashtable.put replaces it.
            if (v != null) h.put(key, v);
            skipSpace();
            char c = next();
            if (c == '}') return h;
            if (c != ',') throw new IllegalArgumentException("comma expected");
        }
    }

    private Vector readArray() {
        Vector v = new Vector();
        next(); // [
        skipSpace();
        if (peek() == ']') { pos++; return v; }
        while (true) {
            Object item = readValue();
            // Dropping nulls shifts the later indices: [1,null,2] gives a Vector of size 2 holding
            // 1 and 2.
            if (item != null) v.addElement(item);
            skipSpace();
            char c = next();
            if (c == ']') return v;
            if (c != ',') throw new IllegalArgumentException("comma expected");
        }
    }

    private String readString() {
        next(); // opening quote
        StringBuffer sb = new StringBuffer();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            // Raw control chars and non-ASCII chars are copied unchanged; only a backslash starts
            // an escape.
            if (c != '\\') { sb.append(c); continue; }
            char e = next();
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > src.length()) throw new IllegalArgumentException("bad escape");
                    sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: sb.append(e); // \" \\ \/
            }
        }
    }

    private Object readNumber() {
        int start = pos;
        // At most one leading minus is taken, and then only digits, so "-" or "+5" ends in bad
        // number.
        if (peek() == '-') pos++;
        while (pos < src.length() && isDigit(src.charAt(pos))) pos++;
        String whole = src.substring(start, pos);
        if (whole.length() == 0 || "-".equals(whole)) throw new IllegalArgumentException("bad number");
        // A fraction or exponent is read past and dropped: 2.9 gives 2.
        while (pos < src.length() && "0123456789.eE+-".indexOf(src.charAt(pos)) >= 0) pos++;
        return toNumber(whole);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static Object toNumber(String digits) {
        // Values from -2147483648 to 2147483647 come back as Integer and larger ones as Long, so
        // "-0" gives Integer 0 and 3000000000 gives a Long; beyond the long range, parseLong
        // throws.
        long l = Long.parseLong(digits);
        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return new Integer((int) l);
        return new Long(l);
    }

    // -----------------------------------------------------------------------
    // Writing
    // -----------------------------------------------------------------------

    public static String toJson(Hashtable h) {
        StringBuffer sb = new StringBuffer();
        writeValue(sb, h);
        return sb.toString();
    }

    private static void writeValue(StringBuffer sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            writeString(sb, (String) v);
        } else if (v instanceof Hashtable) {
            Hashtable h = (Hashtable) v;
            sb.append('{');
            boolean first = true;
            // Keys follow the Hashtable's enumeration order, which need not match insertion order,
            // and each key is written through toString as a JSON string.
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                if (!first) sb.append(',');
                first = false;
                writeString(sb, k.toString());
                sb.append(':');
                writeValue(sb, h.get(k));
            }
            sb.append('}');
        } else if (v instanceof Vector) {
            Vector arr = (Vector) v;
            sb.append('[');
            for (int i = 0; i < arr.size(); i++) {
                if (i > 0) sb.append(',');
                writeValue(sb, arr.elementAt(i));
            }
            sb.append(']');
        } else {
            // Integer, Long and Boolean print as JSON numbers and literals.
            sb.append(v.toString());
        }
    }

    private static void writeString(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Quote and backslash get a backslash before them; '/' and non-ASCII chars stay raw,
            // which the reader accepts.
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) sb.append('0');
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    // -----------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------

    private static Object lookup(Hashtable h, String key) {
        // A null altKey lands here and gives null, which is how the two-key getters skip their
        // second try.
        return (h == null || key == null) ? null : h.get(key);
    }

    public static Hashtable getObject(Hashtable h, String key, String altKey) {
        Object v = lookup(h, key);
        // A value of the wrong type under key, such as a string, does not stop the search; altKey
        // still gets its turn.
        if (v instanceof Hashtable) return (Hashtable) v;
        v = lookup(h, altKey);
        return v instanceof Hashtable ? (Hashtable) v : null;
    }

    public static Vector getArray(Hashtable h, String key, String altKey) {
        Object v = lookup(h, key);
        if (v instanceof Vector) return (Vector) v;
        v = lookup(h, altKey);
        return v instanceof Vector ? (Vector) v : null;
    }

    public static String getString(Hashtable h, String key) {
        return getString(h, key, null);
    }

    public static String getString(Hashtable h, String key, String altKey) {
        String s = asString(lookup(h, key));
        return s != null ? s : asString(lookup(h, altKey));
    }

    /** Strings as they are, numbers and flags as their text; objects and arrays are not usable. */
    private static String asString(Object v) {
        if (v instanceof String) return (String) v;
        if (v instanceof Integer || v instanceof Long || v instanceof Boolean) return v.toString();
        return null;
    }

    public static int getInt(Hashtable h, String key, String altKey, int fallback) {
        Long l = asLong(lookup(h, key));
        if (l == null) l = asLong(lookup(h, altKey));
        // The long is narrowed by a cast that keeps its low 32 bits, so a stored 4294967297 gives
        // 1 rather than the fallback.
        return l != null ? (int) l.longValue() : fallback;
    }

    public static long getLong(Hashtable h, String key, String altKey, long fallback) {
        Long l = asLong(lookup(h, key));
        if (l == null) l = asLong(lookup(h, altKey));
        return l != null ? l.longValue() : fallback;
    }

    private static Long asLong(Object v) {
        if (v instanceof Integer) return new Long(((Integer) v).intValue());
        if (v instanceof Long) return (Long) v;
        if (v instanceof String) {
            String s = ((String) v).trim();
            int dot = s.indexOf('.');
            // A string is cut at its first dot before parsing: " 12.9 " gives 12 and "-0.5" gives
            // 0, while ".5" or "1e3" fail and give null.
            if (dot >= 0) s = s.substring(0, dot);
            try { return new Long(Long.parseLong(s)); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    public static boolean getBool(Hashtable h, String key, String altKey, boolean fallback) {
        Boolean b = asBool(lookup(h, key));
        if (b == null) b = asBool(lookup(h, altKey));
        return b != null ? b.booleanValue() : fallback;
    }

    private static Boolean asBool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) {
            String s = ((String) v).trim().toLowerCase();
            if ("true".equals(s) || "false".equals(s)) return new Boolean("true".equals(s));
        }
        // Anything else goes through asLong, so 2 or "2.5" give true, 0 or "0" give false, and
        // "yes" or a Hashtable give null.
        Long l = asLong(v);
        return l == null ? null : new Boolean(l.longValue() != 0);
    }
}
