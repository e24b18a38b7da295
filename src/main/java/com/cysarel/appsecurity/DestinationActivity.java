/*
 * Shows the houses known to the security service as a list the user can filter by text and sort,
 * and returns the tapped house to the calling activity. Theme and sort mode are read from
 * SharedPreferenceHelper before the views are built. The list stays empty until
 * onSecurityServiceConnected copies the service's houses into the shared mHouses list, refreshes
 * the adapter and reapplies the current filter. The sort button flips, saves and applies the mode.
 * A layout listener, attached only between onResume and onPause, shrinks the main layout to the
 * visible area while the soft keyboard is up.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.House;
import com.cysarel.appsecurity.phone.BaseActivity;
import com.cysarel.appsecurity.ui.adapter.HouseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class DestinationActivity extends BaseActivity {

    // ui
    private View mActivityRootView;
    private ImageButton btnSort;
    private LinearLayout mLinearLayoutMain;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private EditText txtFilter;

    // house adapter
    private HouseRecyclerViewAdapter mAdapter;

    // house
    private List<House> mHouses;

    // sort
    private Boolean mSortHouseByNumber;
    /**
     * Last measured gap between the root view's height and the bottom of the visible frame. Layout
     * params are replaced only when this changes, because each replacement causes another layout
     * pass and so another call to the listener.
     */
    private int mLastHeightDiff = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // control theme.
        if (SharedPreferenceHelper.getUseLightTheme(DestinationActivity.this)) {
            setTheme(R.style.AppTheme_Light_NoActionBar);
        } else {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
        }

        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination);

        mLinearLayoutMain = findViewById(R.id.llmain);
        mActivityRootView = findViewById(R.id.rootLayout);

        // shrink the main layout while the soft keyboard covers part of the window.
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = mActivityRootView.getHeight();
                Rect rect = new Rect();
                mActivityRootView.getWindowVisibleDisplayFrame(rect);
                // The gap is the root height minus the bottom of the visible frame: a 1800-pixel
                // root whose visible frame ends at 1100 gives 700.
                heightDiff -= rect.bottom;

                if(mLastHeightDiff != heightDiff) {
                    mLastHeightDiff = heightDiff;

                    // A gap over 100 pixels pins the main layout to the visible height (1100 in
                    // the example above). A gap of 100 or less gives it back the full parent
                    // height.
                    if (heightDiff > 100) {
                        mLinearLayoutMain.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rect.bottom));
                    } else {
                        mLinearLayoutMain.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
            }
        };

        // get sort mode.
        mSortHouseByNumber = SharedPreferenceHelper.getSortByHouseNumber(this);

        // house list.
        RecyclerView rvHomeList = findViewById(R.id.rvDestination_HomeList);
        rvHomeList.setHasFixedSize(true);
        rvHomeList.setLayoutManager(new LinearLayoutManager(this));

        // house list adapter
        mHouses = new ArrayList<>();
        // mHouses is later cleared and refilled in place rather than reassigned, so the instance
        // handed to the adapter here stays the one that is updated.
        mAdapter = new HouseRecyclerViewAdapter(
                mHouses,
                house -> {
                    Intent output = new Intent();
                    output.putExtra("House", house);
                    // A picked house comes back with RESULT_CANCELED, the same code as leaving
                    // with Back, so callers tell the two apart by the "House" extra.
                    setResult(RESULT_CANCELED, output);
                    finish();
                },
                mSortHouseByNumber,
                this);
        rvHomeList.setAdapter(mAdapter);

        // filter
        txtFilter = findViewById(R.id.txtDestination_Filter);
        txtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reapplies the filter with the whole current text; clearing the field
                // passes an empty string.
                mAdapter.filter(txtFilter.getText().toString());
            }
        });

        // hide keyboard when the filter loses focus.
        txtFilter.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) hideKeyBoard(view);
        });

        // sort
        btnSort = findViewById(R.id.btnDestination_Sort);
        btnSort.setOnClickListener(view -> {
            mSortHouseByNumber = !mSortHouseByNumber;
            // The new mode is saved before the adapter is re-sorted, so onSecurityServiceConnected
            // and later visits read the same choice.
            SharedPreferenceHelper.setSortByHouseNumber(DestinationActivity.this, mSortHouseByNumber);
            mAdapter.sort(mSortHouseByNumber);
            displaySortImage();
        });
    }

    private void hideKeyBoard(View view) {
        // helper for hiding keyboard.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void displaySortImage() {
        if (mSortHouseByNumber) {
            btnSort.setBackgroundResource(R.drawable.ic_sort_numeric);
        } else {
            btnSort.setBackgroundResource(R.drawable.ic_sort_alphabetical);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adding here and removing in onPause keeps one registration while the activity is in the
        // foreground and none while it is paused.
        mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onPause() {
        mActivityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        super.onPause();
    }

    @Override
    protected void onSecurityServiceConnected() {
        super.onSecurityServiceConnected();

        // grab house list.
        mHouses.clear();
        // Clear then addAll replaces the whole contents, so a repeated connection does not
        // duplicate houses.
        mHouses.addAll(getSecurityServiceInterface().getHouses());
        mAdapter.refreshData();

        // sort preference.
        mSortHouseByNumber = SharedPreferenceHelper.getSortByHouseNumber(this);
        // The sort icon is set only here and on a sort click, so this code gives the button no
        // icon until the service connects.
        displaySortImage();

        // filter list
        mAdapter.filter(txtFilter.getText().toString());
    }
}
