/*
 * Callbacks for visit processing: a VisitExitBase in progress or completed, flagged as exit or
 * not, candidate matches for an exit, or an error.
 */
package com.cysarel.appsecurity.Interfaces;

import com.cysarel.appsecurity.model.VisitExitBase;
import com.cysarel.appsecurity.model.VisitMatchResult;

import java.util.ArrayList;

public interface IVisitHelperListener {
    void onVisitCompleted(VisitExitBase baseVisit, Boolean isExit);
    void onVisitProcessing(VisitExitBase baseVisit, Boolean isExit);
    void onMatchFoundForExit(ArrayList<VisitMatchResult> matches);
    void onError(String error);
}
