/*
 * A display-only list of invite rows. Each row shows a GenericItem's description and the same
 * fixed default picture. There is no click handling and no selection state.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.model.GenericItem;
import com.bumptech.glide.Glide;

import java.util.List;

public class InviteRecyclerViewAdapter extends RecyclerView.Adapter<InviteViewHolder> {

    private List<GenericItem> mList;
    private Context mContext;

    public InviteRecyclerViewAdapter(List<GenericItem> list) {
        mList = list;
    }

    @NonNull
    @Override
    public InviteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_item, parent, false);
        // Saved for Glide in onBindViewHolder, which only runs on holders created here.
        mContext = parent.getContext();
        return new InviteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final InviteViewHolder holder, final int position) {


        // No null check is made here, so every entry in the list must be non-null.
        holder.txtComplexDescription.setText(mList.get(position).getDescription());

        Glide.with(mContext)
                .load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fdefault-photo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                .into(holder.imgInvite);

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
