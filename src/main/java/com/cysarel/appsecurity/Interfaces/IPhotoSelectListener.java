/*
 * Callback that passes the file path of a selected photo.
 */
package com.cysarel.appsecurity.Interfaces;

public interface IPhotoSelectListener {
    void onPhotoSelectListener(String path);
}
