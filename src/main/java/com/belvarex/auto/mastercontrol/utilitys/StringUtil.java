/*
 * String helpers: an emptiness test that treats null as empty, and a hex dump of a byte array.
 */
package com.belvarex.auto.mastercontrol.utilitys;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Upper-case hex pairs separated by spaces, e.g. "BE BE 04"; null gives "".
     */
    public static String byte2HexStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) {
            return "";
        }
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // The mask maps each byte into 0..255, so (byte) 0xBE prints "BE" and 5 prints "05";
            // an empty array gives "".
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
