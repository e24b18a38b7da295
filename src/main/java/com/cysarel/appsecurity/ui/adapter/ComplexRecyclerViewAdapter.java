/*
 * Binds a list of GenericItem complexes to complex_item rows. Each row shows its description and a
 * fixed default picture. The row whose id equals the logged-in complex id also shows a marker. A
 * row click hands that item's id to the IComplexSelectListener. The list is held by reference, so
 * the caller must notify the adapter after changing it.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.Interfaces.IComplexSelectListener;
import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.model.GenericItem;
import com.bumptech.glide.Glide;

import java.util.List;

public class ComplexRecyclerViewAdapter extends RecyclerView.Adapter<ComplexViewHolder> {

    private List<GenericItem> mList;
    private IComplexSelectListener mComplexListener;
    private String mLoggedIntoComplexId;
    private Context mContext;

    /**
     * This only stores the id. The markers change after the caller triggers a rebind, for example
     * with notifyDataSetChanged.
     */
    public void setLoggedIntoComplexId(String loggedIntoComplexId) {
        this.mLoggedIntoComplexId = loggedIntoComplexId;
    }

    public ComplexRecyclerViewAdapter(List<GenericItem> list, String loggedIntoComplexId, IComplexSelectListener complexListener) {
        mList = list;
        mComplexListener = complexListener;
        mLoggedIntoComplexId = loggedIntoComplexId;
    }

    @NonNull
    @Override
    public ComplexViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.complex_item, parent, false);
        // Kept for Glide in onBindViewHolder, which RecyclerView only calls on holders this method
        // created.
        mContext = parent.getContext();
        return new ComplexViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ComplexViewHolder holder, final int position) {

        // A null entry leaves the holder's views as they were.
        if (mList.get(position) != null)
        {
            holder.txtComplexDescription.setText(mList.get(position).getDescription());

            // Every branch below sets the marker's visibility, so a recycled holder never keeps
            // the previous row's marker. With a null id, no row is marked.
            final String complexId = mLoggedIntoComplexId;
            if (complexId != null) {
                if (complexId.equals(mList.get(position).getId()))
                     holder.txtSelectedComplex.setVisibility(View.VISIBLE);
                else
                    holder.txtSelectedComplex.setVisibility(View.GONE);
            }
            else
                holder.txtSelectedComplex.setVisibility(View.GONE);

            Glide.with(mContext)
                    .load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fdefault-photo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                    .into(holder.imgInvite);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is clicked, not taken from the bind-time
                    // parameter, so a row that moved since binding reports its current item.
                    // NO_POSITION means the row is being removed or is not yet laid out.
                    if (mComplexListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        mComplexListener.onComplexSelected(mList.get(holder.getAdapterPosition()).getId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
