/*
 * Completion callback carrying a result object and an error message, which the decoders pass as
 * null on success.
 */
package com.cysarel.appsecurity.Interfaces;

public interface IGenericCallback {
    void allDone(Object result, String errorMsg);
}
