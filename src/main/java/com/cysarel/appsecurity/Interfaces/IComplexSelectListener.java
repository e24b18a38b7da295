package com.cysarel.appsecurity.Interfaces;

/**
 * Reports the id of the site (complex) the user picked.
 */
public interface IComplexSelectListener {
    void onComplexSelected(String complexId);
}
