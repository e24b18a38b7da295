/*
 * Shows a list of image-source strings as photo_item thumbnails, passing each string straight to
 * Glide. The string of a tapped row is reported to the IPhotoSelectListener.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.Interfaces.IPhotoSelectListener;
import com.cysarel.appsecurity.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class PhotoRecyclerViewAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

    private List<String> mPhotos;
    private IPhotoSelectListener mlistener;
    private Context mContext;

    public PhotoRecyclerViewAdapter(List<String> list, IPhotoSelectListener listener) {
        mPhotos = list;
        mlistener = listener;
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
        // Kept for Glide in onBindViewHolder, which only sees holders created here.
        mContext = parent.getContext();
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PhotoViewHolder holder, final int position) {
        // Calling into on a recycled view replaces that view's earlier Glide request, so a fast
        // scroll does not leave a previous row's image in place.
        Glide.with(mContext).load(mPhotos.get(position)).into(holder.ivPhoto);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string is looked up by the current adapter position, not the bind-time one.
                // Clicks on a row being removed, at NO_POSITION, are ignored.
                if (mlistener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    mlistener.onPhotoSelectListener(mPhotos.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPhotos.size();
    }
}
