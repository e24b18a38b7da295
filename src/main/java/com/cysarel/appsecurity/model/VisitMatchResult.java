/*
 * Pairs a visit with an exit and a match string, and can be passed between Android components as a
 * Parcelable. It also acts as its own Comparator, ordering results by the visit's device time,
 * earliest first.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class VisitMatchResult implements Parcelable, Comparator<VisitMatchResult> {
    private Visit mVisit;
    private String mMatch;
    private Exit mExit;

    public Visit getVisit() {
        return mVisit;
    }

    public void setVisit(Visit visit) {
        mVisit = visit;
    }

    public String getMatch() {
        return mMatch;
    }

    public void setMatch(String match) {
        mMatch = match;
    }

    public Exit getExit() { return mExit; }

    public void setExit(Exit exit) { mExit = exit; }

    public VisitMatchResult (Exit exit, Visit visit, String match) {
        mExit = exit;
        mVisit = visit;
        mMatch = match;
    }

    /**
     * Fields are read back in the same order writeToParcel writes them: exit, visit, then the
     * match string. Changing one order without the other misreads every later field.
     */
    public VisitMatchResult(Parcel in){
        mExit = in.readParcelable(Visit.class.getClassLoader());
        mVisit = in.readParcelable(Visit.class.getClassLoader());
        mMatch = in.readString();
    }

    /**
     * Android calls this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public VisitMatchResult createFromParcel(Parcel in) {
            return new VisitMatchResult(in);
        }

        public VisitMatchResult[] newArray(int size) {
            return new VisitMatchResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(mExit, 0);
        parcel.writeParcelable(mVisit, 0);
        parcel.writeString(mMatch);
    }

    @Override
    public int compare(VisitMatchResult first, VisitMatchResult second) {
        // Compare by Device Date timestamp
        if (first.getVisit() != null && second.getVisit() != null) {
            if (first.getVisit().getDeviceTime() > second.getVisit().getDeviceTime()) {
                return 1;
            } else if(first.getVisit().getDeviceTime() < second.getVisit().getDeviceTime()){
                return -1;
            }
        }

        return 0;
    }
}
