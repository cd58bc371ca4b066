/*
 * Text helpers for CLDC 1.0: UTF-8 encoding and decoding done by hand (the handset may not offer
 * the charset), null-safe strings, cutting a text to a character budget, and word wrapping to a
 * pixel width in a given font.
 */
package com.lorvebex.util;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtil {

    public static String safe(String s) {
        return s != null ? s : "";
    }

    /**
     * Texts longer than maxChars are cut and end in "..", so the result never exceeds maxChars;
     * for example "Hello world" with 7 gives "Hello..".
     */
    public static String truncate(String s, int maxChars) {
        s = safe(s);
        if (s.length() <= maxChars) return s;
        if (maxChars <= 2) return s.substring(0, maxChars < 0 ? 0 : maxChars);
        return s.substring(0, maxChars - 2) + "..";
    }

    public static byte[] encodeUtf8(String s) {
        s = safe(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            // A surrogate pair becomes one four-byte sequence.
            if (c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length()) {
                int lo = s.charAt(i + 1);
                if (lo >= 0xDC00 && lo <= 0xDFFF) {
                    c = 0x10000 + ((c - 0xD800) << 10) + (lo - 0xDC00);
                    i++;
                }
            }
            if (c < 0x80) {
                out.write(c);
            } else if (c < 0x800) {
                out.write(0xC0 | (c >> 6));
                out.write(0x80 | (c & 0x3F));
            } else if (c < 0x10000) {
                out.write(0xE0 | (c >> 12));
                out.write(0x80 | ((c >> 6) & 0x3F));
                out.write(0x80 | (c & 0x3F));
            } else {
                out.write(0xF0 | (c >> 18));
                out.write(0x80 | ((c >> 12) & 0x3F));
                out.write(0x80 | ((c >> 6) & 0x3F));
                out.write(0x80 | (c & 0x3F));
            }
        }
        return out.toByteArray();
    }

    /** Malformed bytes become U+FFFD; null gives "". */
    public static String decodeUtf8(byte[] data) {
        if (data == null) return "";
        StringBuffer sb = new StringBuffer(data.length);
        int i = 0;
        while (i < data.length) {
            int b = data[i++] & 0xFF;
            int extra;
            int c;
            if (b < 0x80) { sb.append((char) b); continue; }
            else if (b >= 0xF8) { sb.append('\uFFFD'); continue; }
            else if (b >= 0xF0) { extra = 3; c = b & 0x07; }
            else if (b >= 0xE0) { extra = 2; c = b & 0x0F; }
            else if (b >= 0xC0) { extra = 1; c = b & 0x1F; }
            else { sb.append('\uFFFD'); continue; }
            // A sequence cut short, by the end or by a byte that does not continue it, gives one
            // U+FFFD for the bytes it had.
            int k = 0;
            while (k < extra && i + k < data.length && (data[i + k] & 0xC0) == 0x80) {
                c = (c << 6) | (data[i + k] & 0x3F);
                k++;
            }
            i += k;
            if (k < extra) { sb.append('\uFFFD'); continue; }
            if (c >= 0x10000) {
                c -= 0x10000;
                sb.append((char) (0xD800 + (c >> 10)));
                sb.append((char) (0xDC00 + (c & 0x3FF)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Breaks text into lines no wider than maxWidth in font: at spaces where it can, inside a word
     * that is too long alone, and always at '\n'. Each paragraph gives at least one line, so ""
     * gives one empty line.
     */
    public static Vector wrap(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        text = safe(text);
        int start = 0;
        while (true) {
            int nl = text.indexOf('\n', start);
            String para = nl >= 0 ? text.substring(start, nl) : text.substring(start);
            wrapParagraph(para, font, maxWidth, lines);
            if (nl < 0) break;
            start = nl + 1;
        }
        return lines;
    }

    private static void wrapParagraph(String para, Font font, int maxWidth, Vector lines) {
        if (para.length() == 0) { lines.addElement(""); return; }
        int pos = 0;
        while (pos < para.length()) {
            // The longest run from pos that fits, at least one character so the loop always moves.
            int end = pos + 1;
            while (end < para.length() && font.substringWidth(para, pos, end + 1 - pos) <= maxWidth) end++;
            if (end < para.length()) {
                int space = para.lastIndexOf(' ', end);
                if (para.charAt(end) != ' ' && space > pos) end = space;
            }
            lines.addElement(para.substring(pos, end).trim());
            pos = end;
            // Spaces at the break are dropped rather than starting the next line.
            while (pos < para.length() && para.charAt(pos) == ' ') pos++;
        }
    }
}
