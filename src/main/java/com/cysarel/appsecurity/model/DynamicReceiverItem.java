/*
 * Holds a field name together with an extra name and an extra type, as three plain strings.
 */
package com.cysarel.appsecurity.model;

public class DynamicReceiverItem {
    private String mFieldName;
    private String mExtraType;
    private String mExtraName;

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String fieldName) {
        mFieldName = fieldName;
    }

    public String getExtraType() {
        return mExtraType;
    }

    public void setExtraType(String extraType) {
        mExtraType = extraType;
    }

    public String getExtraName() {
        return mExtraName;
    }

    public void setExtraName(String extraName) {
        mExtraName = extraName;
    }

    /**
     * Arguments come as field name, extra name, extra type. That is not the order in which the
     * fields are declared, so callers must follow this signature.
     */
    public DynamicReceiverItem(String fieldName, String extraName, String extraType) {
        mExtraName = extraName;
        mExtraType = extraType;
        mFieldName = fieldName;
    }
}
