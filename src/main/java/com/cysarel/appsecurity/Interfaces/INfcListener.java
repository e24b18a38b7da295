/*
 * Callback that reports a new NfcHelper.NfcState when the NFC state changes.
 */
package com.cysarel.appsecurity.Interfaces;

import com.cysarel.appsecurity.helper.NfcHelper;

public interface INfcListener {
    void onNfcStateChange(NfcHelper.NfcState state);
}
