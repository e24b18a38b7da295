/*
 * Lists visits with a status icon, the formatted visit time, the house description and an optional
 * photo. Tapping a row passes its Visit to the IVisitSelectListener. The list is held by
 * reference, so the caller must notify the adapter after changing it.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.Interfaces.IVisitSelectListener;
import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.model.Visit;
import com.bumptech.glide.Glide;

import java.util.List;

public class VisitRecyclerViewAdapter extends RecyclerView.Adapter<VisitViewHolder> {

    private List<Visit> mList;
    private IVisitSelectListener mlistener;
    private Context mContext;

    public VisitRecyclerViewAdapter(List<Visit> list, IVisitSelectListener listener) {
        mList = list;
        mlistener = listener;
    }

    @NonNull
    @Override
    public VisitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.visit_item, parent, false);
        mContext = parent.getContext();
        return new VisitViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final VisitViewHolder holder, final int position) {


        // getStatus must be non-null, because a switch on a null String throws. Any status not
        // listed here falls back to the same icon as "pending".
        switch (mList.get(position).getStatus()) {

            case "pending":
                holder.imgStatus.setImageResource(R.drawable.ic_help_circle_outline);
                break;
            case "rejected":
                holder.imgStatus.setImageResource(R.drawable.ic_close);
                break;
            case "approved":
                holder.imgStatus.setImageResource(R.drawable.ic_check_approved);
                break;
            case "checkedin":
                holder.imgStatus.setImageResource(R.drawable.ic_map_marker);
                break;
            case "checkedout":
                holder.imgStatus.setImageResource(R.drawable.ic_map_marker_check);
                break;
            case "exited":
                holder.imgStatus.setImageResource(R.drawable.ic_exit_on);
                break;
            case "notmyvisit":
                holder.imgStatus.setImageResource(R.drawable.ic_alert_circle);
                break;

            default:
                holder.imgStatus.setImageResource(R.drawable.ic_help_circle_outline);
                break;
        }


        // getVisitTimeAsDate is formatted with the shared DATE_FORMATTER, so every row's time uses
        // that one pattern.
        holder.txtTime.setText(AppConstants.DATE_FORMATTER.format(mList.get(position).getVisitTimeAsDate()));
        holder.txtHouseDescription.setText(mList.get(position).getHouseDescription());

        // With an empty URL the holder's earlier load is cleared, so a recycled holder does not
        // keep the previous row's photo.
        if (!mList.get(position).getImageUrl().isEmpty()){
            Glide.with(mContext).load(mList.get(position).getImageUrl()).into(holder.imgVisit);
        } else {
            Glide.clear(holder.imgVisit);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides NO_POSITION, the size check covers a list that shrank after this row was
                // bound but before the adapter was notified.
                if (mlistener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION
                        && mList.size() > holder.getAdapterPosition())
                    mlistener.onVisitSelected(mList.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
