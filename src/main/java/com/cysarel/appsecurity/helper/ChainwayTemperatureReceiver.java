/*
 * Takes temperature readings through device broadcasts. A key-down broadcast whose key code
 * matches the one stored in preferences triggers a start flag (1), and a stop flag (0) follows one
 * second later. The reading comes back as another broadcast and goes, with the data tag, to the
 * ITemperatureReceiver. cleanUp unregisters the receiver.
 */
package com.cysarel.appsecurity.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.cysarel.appsecurity.Interfaces.ITemperatureReceiver;

public class ChainwayTemperatureReceiver extends BroadcastReceiver {

    /**
     * Only this action and TEMPERATURE_ACTION are registered, and TEMPERATURE_FLAG_ACTION is only
     * ever sent.
     */
    private String KEY_DOWN_ACTION = "com.rscja.android.KEY_DOWN";
    private String TEMPERATURE_ACTION = "com.rscja.android.Temperatur";
    private String TEMPERATURE_FLAG_ACTION = "com.rscja.android.TemperaturFlag";

    private ITemperatureReceiver mListener;
    private Handler mHandler;
    private Context mContext;
    private String mDataTag;
    public ChainwayTemperatureReceiver(Context context, ITemperatureReceiver delegate,
                                       String dataTag) {
        mListener = delegate;
        mContext = context;
        mDataTag = dataTag;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KEY_DOWN_ACTION);
        intentFilter.addAction(TEMPERATURE_ACTION);
        mContext.registerReceiver(this, intentFilter);
        // Handler() binds to the looper of the constructing thread, so construction needs a thread
        // with a looper.
        mHandler = new Handler();

    }

    private void callToTemperature(int flag)
    {
        // Posting keeps each flag broadcast on the handler's thread, in order with the delayed
        // stop.
        mHandler.post(new Runnable() {
            public void run() {
                // Send Intent
                Intent intent = new Intent(TEMPERATURE_FLAG_ACTION);
                intent.putExtra("flag", flag);
                mContext.sendBroadcast(intent);
            }

        });

    }


    public void getTemperature() {

        callToTemperature(1);

        // The stop flag and the beep come 1000 ms after the start. A second key press within that
        // second posts another start and another delayed stop.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                callToTemperature(0);
                SharedPreferenceHelper.makeABeep();

            }

        }, 1000);

    }


    /**
     * The handler is kept, so a reading still pending sends its stop (flag 0) after clean-up.
     */
    public void cleanUp() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            if(KEY_DOWN_ACTION.equals(intent.getAction()))
            {
                // The key code defaults to 0 and is compared as text, so 293 matches a stored
                // "293".
                int keyCode = intent.getIntExtra("Keycode", 0);

                String temperatureKey = SharedPreferenceHelper.getTemperatureKeyCodes(context);

                    if (String.valueOf(keyCode).equals(temperatureKey)) {
                        getTemperature();
                    }
             } else if(TEMPERATURE_ACTION.equals(intent.getAction()))
             {
                 float iris = intent.getFloatExtra("iris", 0);
                 // A missing or zero "iris" value gets the boop but is still forwarded as "0.0".
                 if (iris == 0) {
                     SharedPreferenceHelper.makeABoop();
                 }
                 mListener.onTemperatureResult(mDataTag, String.valueOf(iris));
             }


        } catch (Exception ex) {
            // Any exception, including one from the preference lookup, goes to the listener
            // instead of leaving onReceive.
            mListener.onTemperatureError(ex.getLocalizedMessage());
        }


    }
}
