package com.solvilio.dataman.sdk;

/**
 * The number between brackets in a DMCC frame: in a command reply its status (CommonData's
 * NO_ERROR, INVALID_COMMAND, INVALID_PARAM_OR_MISSING_FEATURE), in an unsolicited result the kind
 * of result, numbered as CommonData's DMCC_RESULT_TYPE_* flags that enable it.
 */
public enum DmccResponseStatusCode {
    /**
     * Replies and result kinds share one number space, so every value here must be distinct for
     * fromValue to tell them apart.
     */
    NO_ERROR(0),
    READ_STRING(CommonData.DMCC_RESULT_TYPE_RESULT),
    XML_RESULT(CommonData.DMCC_RESULT_TYPE_XMLRESULT),
    XML_STATISTICS(CommonData.DMCC_RESULT_TYPE_XMLSTATS),
    IMAGE(CommonData.DMCC_RESULT_TYPE_IMAGE),
    INVALID_COMMAND(101),
    INVALID_PARAM_OR_MISSING_FEATURE(102);

    private final int mValue;

    DmccResponseStatusCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /** The result kind for a bracketed number, or null when it is none of them. */
    public static DmccResponseStatusCode fromValue(int value) {
        // A linear search in declaration order; the first match wins.
        for (DmccResponseStatusCode code : values()) {
            if (code.mValue == value) return code;
        }
        return null;
    }
}
