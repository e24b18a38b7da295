/*
 * Decodes whatever text lands in the result field. Each non-empty change goes to the decoder the
 * base activity chose, either as the raw string or, with the binary-scan preference on, as bytes
 * parsed from hex. When a decode yields nothing, the field is cleared for the next scan.
 */
package com.cysarel.appsecurity.ui.scan;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.helper.ByteHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.BarcodeResult;

public class ScanAsTextActivity extends ScanBaseActivity {
    private String mScannedText;

    @Override
    protected void initScanner() {
        super.initScanner();
        updateScanMode("Text");
        txtTextResult.setVisibility(View.VISIBLE);
        mScanIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorHarmony1)));

        // The preference is read once, when the scanner is set up. A later change applies only
        // after the activity is created again.
        final boolean useBinary = SharedPreferenceHelper.getUseBinaryScan(ScanAsTextActivity.this);
        txtTextResult.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mScannedText = s.toString();
                // Clearing the field below fires this callback again with empty text, and this
                // check keeps that second pass from decoding.
                if (!mScannedText.equals("")) {
                    BarcodeResult result = null;
                    if (useBinary) {
                        try {
                            // Binary mode: the scanned text is a hex string
                            byte[] data = ByteHelper.hexToByteArray(mScannedText);
                            result = (BarcodeResult) mDecoder.decode(data, data.length);
                        } catch (Exception e) {
                            // A bad hex string or a decode error leaves result null, so this
                            // status is then replaced by the generic failure message below.
                            updateScanStatus("afterTextChanged: " + e.getLocalizedMessage());
                        }
                    } else {
                        result = (BarcodeResult) mDecoder.decode(mScannedText);
                    }

                    if (result == null) {
                        txtTextResult.setText("");
                        updateScanStatus("Scan cant be decoded!");
                    } else if (result.getMainInfo().equals("")) {
                        txtTextResult.setText("");
                    }
                }
            }
        });
    }
}
