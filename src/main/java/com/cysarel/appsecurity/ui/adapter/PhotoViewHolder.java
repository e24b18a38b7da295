/*
 * Keeps the single ImageView of a photo_item row. It is public so the adapter can hand it to
 * Glide.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;

public class PhotoViewHolder extends RecyclerView.ViewHolder {

    public ImageView ivPhoto;

    PhotoViewHolder(View itemView)
    {
        super(itemView);
        ivPhoto = itemView.findViewById(R.id.ivPhotoItem_Photo);
    }
}
