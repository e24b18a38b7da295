/*
 * Shows each IotDevice as a button. Pressing it sends that device to the IMqtt listener's
 * onExecuteTopic. The holder works out the label and colour, and the adapter only wires the click.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.Interfaces.IMqtt;
import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.model.IotDevice;

import java.util.List;

public class IotDeviceRecyclerViewAdapter extends RecyclerView.Adapter<IotDeviceViewHolder> {

    private List<IotDevice> mItems;
    private IMqtt mListener;

    public IotDeviceRecyclerViewAdapter(List<IotDevice> items, IMqtt listener) {
        mItems = items;
        mListener = listener;
    }

    @Override
    public IotDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.iotdevice_item, parent, false);
        return new IotDeviceViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(IotDeviceViewHolder holder, final int position) {

        holder.setView(mItems.get(position));

        // A new listener is set on every bind, replacing the one from the holder's previous row.
        // The device is looked up by the bind-time position when the button is pressed. mListener
        // must be non-null.
        holder.mIotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onExecuteTopic(mItems.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
