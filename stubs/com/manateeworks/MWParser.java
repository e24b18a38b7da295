// Stand-in for the com.manateeworks result parser (MWParser), which no registry serves.
package com.manateeworks;

/**
 * Turns a decoded result into JSON with the chosen parser. No parser comes with this stand-in,
 * so every call answers null and the caller keeps the plain text of the result.
 */
public class MWParser {
    public static String MWPgetJSON(int parserType, byte[] data) {
        return null;
    }
}
