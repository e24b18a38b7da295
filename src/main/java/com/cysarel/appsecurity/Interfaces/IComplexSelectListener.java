package com.cysarel.appsecurity.Interfaces;

/**
 * Reports the id of the selected item as a string.
 */
public interface IComplexSelectListener {
    void onHouseSelectListener(String id);
}
