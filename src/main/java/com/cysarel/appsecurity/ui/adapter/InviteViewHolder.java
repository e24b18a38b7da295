package com.cysarel.appsecurity.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;

/**
 * Holds the views of one invite_item row; it reuses the same ids as the complex row.
 */
public class InviteViewHolder extends RecyclerView.ViewHolder {

    TextView txtComplexDescription;
    ImageView imgInvite;

    InviteViewHolder(View imageView)
    {
        super(imageView);
        txtComplexDescription = imageView.findViewById(R.id.InviteItem_ComplexDescription);
        imgInvite = imageView.findViewById(R.id.InviteItem_Image);
    }
}
