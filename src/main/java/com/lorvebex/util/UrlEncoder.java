/*
 * Percent-encodes text for a query value or a path segment: the UTF-8 bytes of every character
 * outside A-Z, a-z, 0-9 and "-_.~" become %XX, so a space gives %20 and "é" gives %C3%A9.
 */
package com.lorvebex.util;

public class UrlEncoder {

    private static final String HEX = "0123456789ABCDEF";

    public static String encode(String s) {
        byte[] bytes = TextUtil.encodeUtf8(s);
        StringBuffer sb = new StringBuffer(bytes.length + 8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                sb.append((char) b);
            } else {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0F));
            }
        }
        return sb.toString();
    }
}
