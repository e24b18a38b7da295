// Device stand-in for Chainway's UHF tag record (com.rscja.deviceapi.entity.UHFTAGInfo).
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private String mTid;

    public String getTid() { return mTid; }
    public void setTid(String tid) { mTid = tid; }
}
