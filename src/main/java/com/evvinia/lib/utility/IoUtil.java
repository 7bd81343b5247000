package com.evvinia.lib.utility;

/** FileHelper under another name, plus toHex. */
public class IoUtil extends FileHelper {

    // Hex of the text's UTF-8 bytes, lower case.
    public static String toHex(String text) {
        StringBuilder sb = new StringBuilder();
        try {
            for (byte b : text.getBytes("UTF-8")) sb.append(String.format("%02x", b & 0xff));
        } catch (Exception e) {
        }
        return sb.toString();
    }
}
