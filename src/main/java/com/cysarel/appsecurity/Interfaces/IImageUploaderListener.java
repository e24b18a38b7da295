/*
 * Callbacks for the start, progress value, error message and end of an upload.
 */
package com.cysarel.appsecurity.Interfaces;

public interface IImageUploaderListener {
    void OnStart();
    void OnProgress(int progress);
    void OnError(String error);
    void OnEnd();
}
