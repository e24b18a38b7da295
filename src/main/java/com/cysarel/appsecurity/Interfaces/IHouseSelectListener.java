/*
 * Callback that hands over a selected House.
 */
package com.cysarel.appsecurity.Interfaces;

import com.cysarel.appsecurity.model.House;

public interface IHouseSelectListener {
    void onHouseSelectListener(House unit);
}
