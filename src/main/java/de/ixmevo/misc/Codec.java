package de.ixmevo.misc;

/**
 * Percent-encoding for application/x-www-form-urlencoded values.
 */
public final class Codec {

    private static final String HEX = "0123456789ABCDEF";

    private Codec() {
    }

    /**
     * Encodes the UTF-8 bytes of text. A-Z, a-z, 0-9 and "-_.*" stay as they are, a space
     * becomes "%20" and every other byte "%XX". Returns null for null.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%');
                sb.append(HEX.charAt(b >> 4));
                sb.append(HEX.charAt(b & 0x0F));
            }
        }
        return sb.toString();
    }
}
