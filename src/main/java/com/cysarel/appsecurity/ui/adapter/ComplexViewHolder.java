/*
 * Caches the three views of one complex_item row so the adapter can bind without repeated
 * findViewById lookups.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;

public class ComplexViewHolder extends RecyclerView.ViewHolder {

    TextView txtComplexDescription;
    ImageView imgInvite;
    /**
     * ComplexRecyclerViewAdapter makes this visible only on the logged-in complex's row.
     */
    TextView txtSelectedComplex;

    ComplexViewHolder(View itemView)
    {
        super(itemView);
        txtComplexDescription = itemView.findViewById(R.id.InviteItem_ComplexDescription);
        imgInvite = itemView.findViewById(R.id.InviteItem_Image);
        txtSelectedComplex = itemView.findViewById(R.id.InviteItem_SelectedComplex);
    }
}
