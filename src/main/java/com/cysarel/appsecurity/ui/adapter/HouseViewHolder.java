/*
 * Holds the description text and has-users indicator of one house_item row for
 * HouseRecyclerViewAdapter.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.R;

public class HouseViewHolder extends RecyclerView.ViewHolder {

    TextView txtDescription;
    /**
     * Visible only when the house's user list has at least one entry.
     */
    View vwHasUsers;

    HouseViewHolder(View itemView) {
        super(itemView);
        txtDescription = itemView.findViewById(R.id.txtHouse_Description);
        vwHasUsers = itemView.findViewById(R.id.txtHouse_HasUsers);
    }
}
