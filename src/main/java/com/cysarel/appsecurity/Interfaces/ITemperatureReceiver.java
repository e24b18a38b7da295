package com.cysarel.appsecurity.Interfaces;

/**
 * Delivers the data tag of the field a reading is for and the temperature, as strings, or an error.
 */
public interface ITemperatureReceiver {
    void onTemperatureResult(String dataTag, String temperature);
    void onTemperatureError(String error);
}
