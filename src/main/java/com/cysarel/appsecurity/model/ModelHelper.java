/*
 * Static readers that turn one child of a Firebase snapshot into a typed value, falling back to
 * zero, false, an empty string or a caller default when the key is absent. Present values are
 * converted through toString and then parsed, so a child whose text does not fit the type raises
 * the parse exception.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

public class ModelHelper {

    public static String getString(DataSnapshot snapshot, String key) {

        String value = "";
        if (snapshot.hasChild(key)) {
            value = snapshot.child(key).getValue().toString();
        }
        return value;
    }

    /**
     * Unlike the two-argument form, an empty stored string also yields defaultValue, e.g. "" with
     * default "n/a" returns "n/a".
     */
    public static String getString(DataSnapshot snapshot, String key, String defaultValue) {

        String value = defaultValue;
        if (snapshot.hasChild(key)) {
            String collectedValue = snapshot.child(key).getValue().toString();
            if (collectedValue.equals("")) {
                return defaultValue;
            }
            value = snapshot.child(key).getValue().toString();
        }
        return value;
    }

    /**
     * Parses the value's text: a stored 42 gives "42" and then 42, while a stored 4.5 gives "4.5"
     * and Long.parseLong throws NumberFormatException.
     */
    public static long getLong(DataSnapshot snapshot, String key) {

        long value = 0;
        if (snapshot.hasChild(key)) {
            value = Long.parseLong(snapshot.child(key).getValue().toString());
        }
        return value;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or "" read as
     * false.
     */
    public static Boolean getBoolean(DataSnapshot snapshot, String key) {

        boolean value = false;
        if (snapshot.hasChild(key)) {
            value = Boolean.parseBoolean(snapshot.child(key).getValue().toString());
        }
        return value;
    }

    public static Boolean getBoolean(DataSnapshot snapshot, String key, Boolean defaultValue) {

        Boolean value = defaultValue;
        if (snapshot.hasChild(key)) {
            value = Boolean.parseBoolean(snapshot.child(key).getValue().toString());
        }
        return value;
    }

    public static Integer getInt(DataSnapshot snapshot, String key) {

        Integer value = 0;
        if (snapshot.hasChild(key)) {
            value = Integer.parseInt(snapshot.child(key).getValue().toString());
        }
        return value;
    }

    /**
     * defaultValue is unboxed into an int, so it must not be null.
     */
    public static Integer getInt(DataSnapshot snapshot, String key, Integer defaultValue) {

        int value = defaultValue;
        if (snapshot.hasChild(key)) {
            value = Integer.parseInt(snapshot.child(key).getValue().toString());
        }
        return value;
    }

    public static Double getDouble(DataSnapshot snapshot, String key) {

        Double value = 0.0;
        if (snapshot.hasChild(key)) {
            value = Double.parseDouble(snapshot.child(key).getValue().toString());
        }
        return value;
    }

    public static float getFloat(DataSnapshot snapshot, String key, float defaultValue) {

        float value = defaultValue;
        if (snapshot.hasChild(key)) {
            value = Float.parseFloat(snapshot.child(key).getValue().toString());
        }
        return value;
    }
}
