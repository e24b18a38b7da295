/*
 * Caches the description text and picture views of one invite_item row for
 * InviteRecyclerViewAdapter.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;

public class InviteViewHolder extends RecyclerView.ViewHolder {

    TextView txtComplexDescription;
    /**
     * Given the fixed default picture on every bind.
     */
    ImageView imgInvite;

    InviteViewHolder(View itemView)
    {
        super(itemView);
        txtComplexDescription = itemView.findViewById(R.id.InviteItem_ComplexDescription);
        imgInvite = itemView.findViewById(R.id.InviteItem_Image);
    }
}
