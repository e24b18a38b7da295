/*
 * Shows a searchable, sortable list of houses. The caller's list stays the source. mFilteredList
 * is a separate copy that filter rebuilds by description match and doSort reorders in place, by
 * number or by street, before notifying the view. Binding and clicks both read mFilteredList, so
 * positions always refer to the filtered order.
 */
package com.cysarel.appsecurity.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.Interfaces.IHouseSelectListener;
import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.model.House;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HouseRecyclerViewAdapter extends RecyclerView.Adapter<HouseViewHolder>{

    private List<House> mList;
    /**
     * A separate ArrayList, so clearing or sorting it never changes the caller's list, though both
     * share the House objects.
     */
    private List<House> mFilteredList;

    private IHouseSelectListener mlistener;
    /**
     * Holds the lowercased search term last applied. filter skips the rebuild when it is given the
     * same string.
     */
    private String mPreviousFilter = "";
    private boolean mSortByHouseNumber;
    private Context mContext;

    public HouseRecyclerViewAdapter(List<House> list, IHouseSelectListener listener, Boolean sortByHouseNumber, Context context) {
        mSortByHouseNumber = sortByHouseNumber;
        mFilteredList = new ArrayList<>();
        mList = list;
        // The copy stays unsorted until sort or filter is called.
        mFilteredList.addAll(mList);
        mlistener = listener;
        mContext = context;
    }

    /**
     * Resets the view to the full list and forgets the filter, so the next filter call rebuilds
     * it; it neither re-sorts nor notifies, so the caller must do both.
     */
    public void refreshData()  {
        mFilteredList.clear();
        mFilteredList.addAll(mList);
        mPreviousFilter = "";
    }


    @Override
    public HouseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.house_item, parent, false);
        return new HouseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HouseViewHolder holder, int position) {

        final House house = mFilteredList.get(position);

        if (house != null) {
            // description() must be non-null, both here and in filter.
            holder.txtDescription.setText(house.description().toUpperCase());
            if (house.getUsers() != null && house.getUsers().size() > 0)
                holder.vwHasUsers.setVisibility(View.VISIBLE);
            else
                holder.vwHasUsers.setVisibility(View.GONE);
            // The house is looked up again from the current adapter position at click time, so the
            // listener gets the row's item in the present filtered order.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mlistener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    mlistener.onHouseSelectListener(mFilteredList.get(holder.getAdapterPosition()));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }

    public void sort(Boolean sortByHouseNumber) {
        mSortByHouseNumber = sortByHouseNumber;
        doSort();
    }

    private void doSort() {
        try {
            if (mSortByHouseNumber)
                Collections.sort(mFilteredList, House.getSortByNumber());
            else
                Collections.sort(mFilteredList, House.getSortByStreet());
            notifyDataSetChanged();
        } catch (Exception ex) {
            Toast.makeText(mContext, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * search must not be null. Example: with "12 Oak St" and "3 Elm Rd", filter("OAK") lowercases
     * the term to "oak" and keeps only the first house, then sorts and notifies.
     */
    public void filter(String search){

        if (!search.equals(mPreviousFilter)) {

            mFilteredList.clear();
            if (search.isEmpty()) {
                mFilteredList.addAll(mList);
            } else {

                search = search.toLowerCase();
                for (House house : mList) {
                    if (house.description().toLowerCase().contains(search)) {
                        mFilteredList.add(house);
                    }
                }
            }
            mPreviousFilter = search;
        }
        // Sorting runs even when the filter did not change, so repeating the same term still
        // re-sorts and refreshes the view.
        doSort();
    }
}
