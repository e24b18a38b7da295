/*
 * Parses a percent-separated vehicle licence barcode into a BarcodeResultVehicleLicense and sets
 * an expiry flag from a date field. It then notifies the inherited listener and caches the result
 * for getResult. Both decode overloads lead into process.
 */
package com.cysarel.appsecurity.barcode;

import android.util.Log;

import com.cysarel.appsecurity.model.BarcodeResultVehicleLicense;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VehicleLicenseDecoder extends BaseDecoder implements IBarcodeDecoder<BarcodeResultVehicleLicense> {

    private static final String TAG = VehicleLicenseDecoder.class.getSimpleName();
    private BarcodeResultVehicleLicense result;

    @Override
    public BarcodeResultVehicleLicense decode(String rawBarcodeData) {
        return process(rawBarcodeData);
    }

    @Override
    public BarcodeResultVehicleLicense decode(byte[] raw, int len) {
        // Converts the first len bytes with the default charset.
        return process(new String(raw, 0, len));
    }

    public BarcodeResultVehicleLicense process(String source) {
        String[] arr = source.split("%");

        BarcodeResultVehicleLicense result = new BarcodeResultVehicleLicense();
        // At least 15 fields are needed because the highest index read is 14; a string that splits
        // into 14 parts yields null and no listener call.
        if(arr.length >= 15) {
            result.getVehicle().setRegistration(arr[6]);
            result.getVehicle().setMake(arr[9]);
            result.getVehicle().setModel(arr[10]);
            result.getVehicle().setVin(arr[12]);
            result.getVehicle().setLicense(arr[7]);
            result.getVehicle().setColour(arr[11]);
            try {
                // Field 14 must read yyyy-MM-dd; the licence counts as expired once the start of
                // that day, in the default time zone, is before now.
                Date expiry = new SimpleDateFormat("yyyy-MM-dd").parse(arr[14]);
                Date now = new Date();
                result.getVehicle().setExpired(expiry.getTime() < now.getTime());
            } catch (Exception ex) {
                // An unparseable date leaves expired false.
                result.getVehicle().setExpired(false);
            }
            mBarcodeResultListener.onHasBarcodeResult(result);
            this.result = result; //Cache Result!
        } else {
            // Short input returns null and leaves the cached result from an earlier scan in place.
            result = null;
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Invalid array length for vehicle license");
            }
        }
        return result;
    }

    @Override
    public BarcodeResultVehicleLicense getResult() {
        return result;
    }
}
