/*
 * Callback that hands over a selected Visit.
 */
package com.cysarel.appsecurity.Interfaces;

import com.cysarel.appsecurity.model.Visit;

public interface IVisitSelectListener {
    void onVisitSelected(Visit visit);
}
