/*
 * Decodes scanned QR text into a BarcodeResultCharlieQrCode. It tries three formats in order: a
 * JSON CharlieQrCode, then a JSON Visit, then a bare id that is looked up in the Firebase Realtime
 * Database under passport/<id>. Results reach the inherited listener through IGenericCallback
 * chains: at once for the JSON cases, and later for database lookups. The decode methods return a
 * separate empty object instead. The last successful result is kept for getResult, and
 * mDatabaseRef with mListener hold the one active lookup.
 */
package com.cysarel.appsecurity.barcode;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.Interfaces.IGenericCallback;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.CharlieQrCode;
import com.cysarel.appsecurity.model.Visit;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

public class CharlieQrCodeDecoder extends BaseDecoder implements IBarcodeDecoder<BarcodeResultCharlieQrCode> {

    private static final String TAG = VehicleLicenseDecoder.class.getSimpleName();
    private BarcodeResultCharlieQrCode result;
    private DatabaseReference mDatabaseRef;
    private ValueEventListener mListener;

    /**
     * The returned object is never filled in; the decoded value reaches only
     * mBarcodeResultListener and the result field, so callers must read it from those.
     */
    private BarcodeResultCharlieQrCode process(String data) {

        try {
            BarcodeResultCharlieQrCode result = new BarcodeResultCharlieQrCode();

            processDataAsync(data, new IGenericCallback() {

                @Override
                public void allDone(Object results, String errorMsg) {
                    // A null error means success; on failure the listener receives null and the
                    // previously cached result is kept.
                    if (errorMsg == null) {
                        BarcodeResultCharlieQrCode obj = (BarcodeResultCharlieQrCode) results;
                        CharlieQrCodeDecoder.this.result = obj;
                        mBarcodeResultListener.onHasBarcodeResult(obj);
                    } else {
                        mBarcodeResultListener.onHasBarcodeResult(null);
                    }
                }
            });
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public BarcodeResultCharlieQrCode decode(String data) {
        return process(data);
    }

    @Override
    public BarcodeResultCharlieQrCode decode(byte[] raw, int len) {
        try {
            // The first len bytes become text in the platform default charset, then follow the
            // text path.
            String data = new String(raw, 0, len);
            return process(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public BarcodeResultCharlieQrCode getResult() {
        return result;
    }

    private void processDataAsync(String data, IGenericCallback callback) {
        try {
            BarcodeResultCharlieQrCode barcodeResult = new BarcodeResultCharlieQrCode();
            CharlieQrCode qrCode = fromJson(data, CharlieQrCode.class);
            if (qrCode != null && !qrCode.isInvalid()) {
                barcodeResult.setVisit(null);
                // A passportId in the JSON means the code only points at a database record, so the
                // qr code delivered comes from the lookup, not from the scanned JSON.
                if (qrCode.passportId != null) {
                    decodePassport(qrCode.passportId, new IGenericCallback() {
                        @Override
                        public void allDone(Object results, String errorMsg) {
                            if (errorMsg == null) {
                                CharlieQrCode passport = (CharlieQrCode) results;
                                barcodeResult.setQrCode(passport);
                                callback.allDone(barcodeResult, null);
                            } else {
                                callback.allDone(null, errorMsg);
                            }
                        }
                    });
                } else {
                    barcodeResult.setQrCode(qrCode);
                    callback.allDone(barcodeResult, null);
                }
            } else {
                Visit visit = fromJson(data, Visit.class);
                if (visit != null && !visit.isInvalid()) {
                    barcodeResult.setQrCode(null);
                    barcodeResult.setVisit(visit);
                    callback.allDone(barcodeResult, null);
                } else {
                    // Text that is not JSON and holds only letters, digits, underscores or hyphens
                    // is treated as an id: "AB12-3" starts a lookup, while "AB 12" fails with the
                    // invalid-content message.
                    if (data.matches("[0-9A-Za-z_-]+")) {
                        //Passport Number
                        decodePassport(data, new IGenericCallback() {
                            @Override
                            public void allDone(Object results, String errorMsg) {
                                if (errorMsg == null) {
                                    CharlieQrCode passport = (CharlieQrCode) results;
                                    barcodeResult.setQrCode(passport);
                                    callback.allDone(barcodeResult, null);
                                } else {
                                    callback.allDone(null, errorMsg);
                                }
                            }
                        });
                    } else {
                        callback.allDone(null, "QRCode content is invalid: " + data);
                    }
                }
            }

        } catch (Exception e) {
            // Exceptions raised here, including ones thrown by a callback that ran synchronously,
            // are passed on as the error message.
            callback.allDone(null, e.getLocalizedMessage());
        }
    }

    /**
     * Any Gson parse failure yields null, so the caller falls through to the next format.
     */
    private <T> T fromJson(String data, Class<T> type) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(data, type);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The earlier listener is detached first so only the newest lookup can report; a pending
     * lookup is dropped.
     */
    private void decodePassport(String value, IGenericCallback callback) {
        if (mDatabaseRef != null) {
            if (mListener != null) {
                mDatabaseRef.removeEventListener(mListener);
                mListener = null;
            }
            mDatabaseRef = null;
        }
        mDatabaseRef = FirebaseDatabase.getInstance().getReference()
                .child("passport")
                .child(value);

        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                CharlieQrCode cc;
                // A missing record is not an error: the id alone is wrapped and reported as
                // success.
                if (snapshot.exists()) {
                    cc = new CharlieQrCode(snapshot);
                } else {
                    cc = new CharlieQrCode(value);
                }
                callback.allDone(cc, null);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.allDone(null, error.getMessage());
            }
        };

        // addValueEventListener stays attached until the next lookup, so each later change at this
        // path runs the callback chain again and notifies the listener again.
        mDatabaseRef.addValueEventListener(mListener);
    }
}
