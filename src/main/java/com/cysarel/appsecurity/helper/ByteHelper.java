package com.cysarel.appsecurity.helper;

/**
 * Hex conversions for scanned barcode bytes.
 */
public class ByteHelper {
    /** Lower-case hex, two digits a byte, no separators. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns the byte into 0 to 255, so (byte) 0xAB prints as "ab".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Two hex digits a byte; an odd length or a non-hex digit throws IllegalArgumentException. */
    public static byte[] hexToByteArray(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("Hex text must have an even length");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("Not a hex digit at " + (2 * i));
            // "4f" gives 4 * 16 + 15 = 79; upper-case digits are accepted too.
            data[i] = (byte) ((high << 4) + low);
        }
        return data;
    }
}
