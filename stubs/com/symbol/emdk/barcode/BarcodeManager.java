// Device stand-in for Zebra EMDK's BarcodeManager (com.symbol.emdk.barcode): the device's scanners.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

/**
 * The device has one built-in 2D imager; getDevice hands out a Scanner for it. The connection
 * listeners are kept; a built-in imager never connects or disconnects, so they are not called.
 */
public class BarcodeManager {
    public enum ConnectionState { CONNECTED, DISCONNECTED }

    public interface ScannerConnectionListener {
        void onConnectionChange(ScannerInfo scannerInfo, ConnectionState connectionState);
    }

    private static final ScannerInfo BUILT_IN_IMAGER = new ScannerInfo("2D Barcode Imager");
    private final List<ScannerConnectionListener> mConnectionListeners = new ArrayList<>();

    public List<ScannerInfo> getSupportedDevicesInfo() {
        List<ScannerInfo> devices = new ArrayList<>();
        devices.add(BUILT_IN_IMAGER);
        return devices;
    }

    public Scanner getDevice(ScannerInfo scannerInfo) {
        return BUILT_IN_IMAGER.equals(scannerInfo) ? new Scanner(scannerInfo) : null;
    }

    public void addConnectionListener(ScannerConnectionListener listener) {
        mConnectionListeners.add(listener);
    }
}
