/*
 * Caches the time, house description, status icon and photo views of one visit_item row for
 * VisitRecyclerViewAdapter.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;

public class VisitViewHolder extends RecyclerView.ViewHolder {

    TextView txtTime;
    TextView txtHouseDescription;
    ImageView imgStatus;
    /**
     * The adapter clears this view when a visit has an empty image URL.
     */
    ImageView imgVisit;


    VisitViewHolder(View itemView)
    {
        super(itemView);
        txtTime = itemView.findViewById(R.id.VisitItem_Time);
        txtHouseDescription = itemView.findViewById(R.id.House_Description);
        imgStatus = itemView.findViewById(R.id.VisitItem_State);
        imgVisit = itemView.findViewById(R.id.VisitItem_Image);
    }
}
