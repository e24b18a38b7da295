package com.cysarel.appsecurity.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;

/**
 * Holds the views of one visit_item row.
 */
public class VisitViewHolder extends RecyclerView.ViewHolder {

    TextView txtTime;
    TextView txtHouseDescription;
    ImageView imgStatus;
    ImageView imgVisit;


    VisitViewHolder(View imageView)
    {
        super(imageView);
        txtTime = imageView.findViewById(R.id.VisitItem_Time);
        // The house description id has no VisitItem_ prefix, unlike the other ids in this row.
        txtHouseDescription = imageView.findViewById(R.id.House_Description);
        imgStatus = imageView.findViewById(R.id.VisitItem_State);
        imgVisit = imageView.findViewById(R.id.VisitItem_Image);
    }
}
