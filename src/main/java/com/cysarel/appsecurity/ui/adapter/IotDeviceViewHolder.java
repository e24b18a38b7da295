/*
 * Renders one IotDevice onto its row button. The text shows the device name and state, and the
 * background colour follows the hub state.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.model.IotDevice;

import java.util.Locale;

public class IotDeviceViewHolder extends RecyclerView.ViewHolder {

    private Context mContext;
    protected Button mIotButton;
    private IotDevice mDevice;

    IotDeviceViewHolder(View view, Context context) {
        super(view);
        mContext = context;
        mIotButton = view.findViewById(R.id.IotDeviceItem_Button);
    }

    public void setView(IotDevice device) {
        mDevice = device;

        // Example: name "gate" and state "open" give the text "GATE {open}".
        String text = String.format(Locale.getDefault(), "%s {%s}", mDevice.getName().toUpperCase(), mDevice.getState());
        mIotButton.setText(text);

        // Background reflects the hub connection state; empty state means unknown
        if (!mDevice.getHubState().equals("")) {

            // "connected" gets the primary style and "pending" the clear secondary style. Any
            // other non-empty value gets the error style. getHubState must be non-null, since
            // equals is called on it.
            if (mDevice.getHubState().equals("connected"))
                mIotButton.setBackgroundResource(R.drawable.button_primary_rounded_corners);
            else if (mDevice.getHubState().equals("pending"))
                mIotButton.setBackgroundResource(R.drawable.button_secondary_clear_rounded_corners);
            else
                mIotButton.setBackgroundResource(R.drawable.button_with_error_rounded_corners);
        }
        else
            mIotButton.setBackgroundResource(R.drawable.button_with_warning_rounded_corners);
    }

}
