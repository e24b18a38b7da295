/*
 * Callbacks that deliver an RFID scan result, a status string, or an error.
 */
package com.cysarel.appsecurity.Interfaces;

public interface IRfidReceiver {
    void rfidResult(String scanResult);
    void rfidStatus(String status);
    void rfidError(String error);
}
