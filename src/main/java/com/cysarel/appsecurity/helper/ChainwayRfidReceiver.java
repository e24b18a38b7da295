/*
 * Wraps a UHF RFID reader. The constructor gets the reader and initialises it on an AsyncTask, and
 * that task reports success or failure to the IRfidReceiver. startScan does one blocking
 * single-tag inventory and passes the tag's TID to the listener. close frees the reader and
 * cancels the init task.
 */
package com.cysarel.appsecurity.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cysarel.appsecurity.Interfaces.IRfidReceiver;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;

public class ChainwayRfidReceiver {

    private IRfidReceiver mListener;
    private Context mContext;
    private String mDataTag;


    private RFIDWithUHFUART mRfidWithUhfScanner = null;
    private RfidWithUhfScanStartTask mRfidWithUhfScanTask;


    public ChainwayRfidReceiver(Context context, IRfidReceiver delegate,
                                String dataTag) {
        mListener = delegate;
        mContext = context;
        mDataTag = dataTag;

        try {
            // If this or execute throws, the message goes to rfidError and the reader may stay
            // null, which turns startScan into a no-op.
            mRfidWithUhfScanner = RFIDWithUHFUART.getInstance();
            mRfidWithUhfScanTask = new RfidWithUhfScanStartTask();
            mRfidWithUhfScanTask.execute();

        }catch (Exception ex) {
            ex.printStackTrace();
            mListener.rfidError(ex.getMessage());

        }

    }



    public void startScan() {

        if (mRfidWithUhfScanner != null) {
            // EPC and TID mode is set before every inventory because the value read below is the
            // TID.
            mRfidWithUhfScanner.setEPCAndTIDMode();
            UHFTAGInfo tagInfo = mRfidWithUhfScanner.inventorySingleTag();
            // The beep sounds on every attempt, and a read with no tag also gets makeABoop.
            SharedPreferenceHelper.makeABeep();
            if (tagInfo != null) {

                if (mListener != null) {
                    mListener.rfidResult(tagInfo.getTid());
                }

            } else {
                SharedPreferenceHelper.makeABoop();
            }

        }

    }


    public void close() {

        if (mRfidWithUhfScanner != null) {
            mRfidWithUhfScanner.free();
            // Nulling the reader makes later startScan calls do nothing.
            mRfidWithUhfScanner = null;
        }

        if (mRfidWithUhfScanTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no init status
            // is reported after close.
            mRfidWithUhfScanTask.cancel(true);
            mRfidWithUhfScanTask = null;
        }

    }

    public class RfidWithUhfScanStartTask extends AsyncTask<String, Integer, Boolean> {


        public RfidWithUhfScanStartTask() {
        }

        @Override
        protected Boolean doInBackground(String... strings) {


            boolean result = false;

            try {
                // A null reader or a thrown exception leaves result false, which onPostExecute
                // reports as "Rfid failed".
                if (mRfidWithUhfScanner != null)
                result = mRfidWithUhfScanner.init();
            } catch (Exception ex) {
                Log.e("ChainwayRfidReceiver", ex.getLocalizedMessage());
            }

            return result;

        }

        @Override
        protected void onPostExecute(Boolean initialised) {
            if (!initialised) {
                mListener.rfidError("Rfid failed");
            } else {
                mListener.rfidStatus("Rfid Success");
            }
        }

    }
}
