/*
 * Integer command codes STOP, START and INVALID; the IntDef lets lint check that annotated ints
 * take only these values.
 */
package com.cysarel.appsecurity.security;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({ Command.INVALID, Command.START, Command.STOP })

public @interface Command {
    int INVALID = -1;
    int STOP = 0;
    int START = 1;
}
