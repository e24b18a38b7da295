package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

/**
 * Readers for single child values of a snapshot; each returns a default when the child is absent.
 */
public class ModelHelper {

    public static String getString(DataSnapshot d, String key) {

        String value = "";
        if (d.hasChild(key)) {
            // A child that exists but holds null throws here, because toString is called on the
            // value.
            value = d.child(key).getValue().toString();
        }
        return value;
    }

    /**
     * Unlike the two-argument form, an empty stored string also falls back to defaultValue.
     */
    public static String getString(DataSnapshot d, String key, String defaultValue) {

        String value = defaultValue;
        if (d.hasChild(key)) {
            String collectedValue = d.child(key).getValue().toString();
            if (collectedValue.equals("")) {
                return defaultValue;
            }
            value = d.child(key).getValue().toString();
        }
        return value;
    }

    public static long getLong(DataSnapshot d, String key) {

        long value = 0;
        if (d.hasChild(key)) {
            // A non-numeric stored value throws NumberFormatException; it is not caught.
            value = Long.parseLong(d.child(key).getValue().toString());
        }
        return value;
    }

    public static Boolean getBoolean(DataSnapshot d, String key) {

        boolean value = false;
        if (d.hasChild(key)) {
            // Any text other than "true", ignoring case, reads as false.
            value = Boolean.parseBoolean(d.child(key).getValue().toString());
        }
        return value;
    }

    public static Boolean getBoolean(DataSnapshot d, String key, Boolean defaultValue) {

        Boolean value = defaultValue;
        if (d.hasChild(key)) {
            value = Boolean.parseBoolean(d.child(key).getValue().toString());
        }
        return value;
    }

    public static Integer getInt(DataSnapshot d, String key) {

        Integer value = 0;
        if (d.hasChild(key)) {
            value = Integer.parseInt(d.child(key).getValue().toString());
        }
        return value;
    }

    public static Integer getInt(DataSnapshot d, String key, Integer defaultValue) {

        // Unboxing a null defaultValue throws, even when the child is present.
        int value = defaultValue;
        if (d.hasChild(key)) {
            value = Integer.parseInt(d.child(key).getValue().toString());
        }
        return value;
    }

    public static Double getDouble(DataSnapshot d, String key) {

        Double value = 0.0;
        if (d.hasChild(key)) {
            value = Double.parseDouble(d.child(key).getValue().toString());
        }
        return value;
    }

    public static float getFloat(DataSnapshot d, String key, float defaultValue) {

        float value = defaultValue;
        if (d.hasChild(key)) {
            value = Float.parseFloat(d.child(key).getValue().toString());
        }
        return value;
    }
}
