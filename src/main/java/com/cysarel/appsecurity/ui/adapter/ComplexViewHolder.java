package com.cysarel.appsecurity.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;

/**
 * Holds the views of one complex_item row.
 */
public class ComplexViewHolder extends RecyclerView.ViewHolder {

    TextView txtComplexDescription;
    ImageView imgInvite;
    TextView txtSelectedComplex;

    ComplexViewHolder(View imageView)
    {
        super(imageView);
        txtComplexDescription = imageView.findViewById(R.id.InviteItem_ComplexDescription);
        imgInvite = imageView.findViewById(R.id.InviteItem_Image);
        txtSelectedComplex = imageView.findViewById(R.id.InviteItem_SelectedComplex);
    }
}
