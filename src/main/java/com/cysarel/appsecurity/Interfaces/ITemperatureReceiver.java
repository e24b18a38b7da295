package com.cysarel.appsecurity.Interfaces;

/**
 * Delivers a temperature reading and its type, both as strings, or an error.
 */
public interface ITemperatureReceiver {
    void onTemperatureResult(String temperatureString, String typeString);
    void onTemperatureError(String error);
}
