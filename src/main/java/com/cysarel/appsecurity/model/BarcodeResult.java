/*
 * Base barcode scan result holding one main text value that subclasses may override.
 */
package com.cysarel.appsecurity.model;

public class BarcodeResult {
    private String mainInfo;
    public String getMainInfo() { return mainInfo;}
    public void setMainInfo(String mainInfo) {  this.mainInfo = mainInfo; }
}
