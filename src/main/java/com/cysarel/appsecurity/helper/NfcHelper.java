package com.cysarel.appsecurity.helper;

/**
 * NFC adapter states reported to an INfcListener, and the tag id as the app keys it.
 */
public class NfcHelper {
    public enum NfcState { not_enabled, enabled, on, off }

    /**
     * The tag id as lower-case hex, last byte first (the order a reader prints the UID in).
     */
    public static String toReversedHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) {
            // & 0xff keeps a negative byte in 0..255 as two hex digits. For example, bytes {0x04,
            // 0xa1} give "a104".
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
