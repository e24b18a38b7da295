/*
 * Lists recent problem visits for the complex that the security service is logged into. Once the
 * service connects, getVisits clears the list and listens to complexVisits for that complex,
 * limited to cards whose time falls within the last 48 hours. Each added or changed card triggers
 * a one-off read of the full visit under visits. Only visits flagged with a warning or with status
 * notmyvisit are merged into mVisits by id and shown. Tapping a visit opens VisitActivity with it,
 * and the query listener is removed in onPause.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.Interfaces.IVisitSelectListener;
import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.Visit;
import com.cysarel.appsecurity.model.VisitCard;
import com.cysarel.appsecurity.phone.BaseActivity;
import com.cysarel.appsecurity.ui.adapter.VisitRecyclerViewAdapter;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class NotMyVisitActivity extends BaseActivity implements IVisitSelectListener {

    private DatabaseReference mVisitsReference;
    private ChildEventListener mVisitListener;
    private Query mVisitsQuery;
    /**
     * Shared with the adapter, which is notified after each merge; it holds only visits that
     * passed the warning or notmyvisit filter.
     */
    private List<Visit> mVisits;
    private VisitRecyclerViewAdapter mAdapter;
    private TextView txtNoVisits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(SharedPreferenceHelper.getUseLightTheme(this)) setTheme(R.style.AppTheme_Light); else setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        //Initialise the interface
        setContentView(R.layout.activity_not_my_visit);

        setTitle("Visit Errors");
        // Root reference from which both the complexVisits query and each per-visit read are
        // built.
        mVisitsReference= FirebaseDatabase.getInstance().getReference();

        mVisits=new ArrayList<>();
        //Rules for listener:
        //-Maintain list called mVisits. (Only the visits to hold the users details)
        //On add, get the visit from the visits collection/store. Add it to list. If it exists
        //already then update it.
        mVisitListener=new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                //We have a card. Get the visit
                VisitCard card=new VisitCard(dataSnapshot);
                //Get the visit
                getTheVisit(card);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                //We have a card. Get the visit
                VisitCard card=new VisitCard(dataSnapshot);
                //Get the visit
                getTheVisit(card);
            }

            // Removed cards are ignored, so a listed visit stays until getVisits clears the list.
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled query, for example when read access is refused, only shows the error
                // text, and the list keeps what it has.
                Toast.makeText(NotMyVisitActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        //Now assign an adapter to the management list
        RecyclerView visitsRecycler = findViewById(R.id.Visit_lvVisitHistory);
        visitsRecycler.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(getApplicationContext());
        visitsRecycler.setLayoutManager(layoutManager);

        mAdapter=new VisitRecyclerViewAdapter(mVisits,this);
        visitsRecycler.setAdapter(mAdapter);

        txtNoVisits=findViewById(R.id.Visit_txtNoVisits);
    }
    /**
     * getVisits needs the service interface for the complex id, so it runs only once the service
     * is connected and not in onCreate.
     */
    @Override
    protected void onSecurityServiceConnected()
    {
        //Do base first
        super.onSecurityServiceConnected();

        //Now get the visits
        getVisits();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the query listener is removed; one-off reads already started in getTheVisit can
        // still complete and update the list.
        if(mVisitsQuery!=null) mVisitsQuery.removeEventListener(mVisitListener);
    }

    private void getVisits()
    {
        // Clearing first drops visits that have left the 48-hour window, since attaching the
        // listener replays every card in range. The adapter is only notified when the next
        // matching visit arrives.
        mVisits.clear();

        //Only get the visits for the last 48 hours
        Date now=new Date();
        Calendar c=new GregorianCalendar();
        c.setTime(now);
        // Calendar.HOUR with -48 moves the time back 48 hours across day boundaries. At 10:00 on
        // one day, dateToShow becomes 10:00 two days earlier, as milliseconds since the epoch.
        c.add(Calendar.HOUR,-48);
        long dateToShow=c.getTime().getTime();

        //If we are logged into a complex
        if(getSecurityServiceInterface().getLoggedIntoComplexId()!=null) {

            // startAt on the time child keeps only cards whose time is at or after dateToShow, so
            // the stored time has to be a comparable millisecond number. The query is kept in a
            // field so that onPause can detach its listener.
            mVisitsQuery = mVisitsReference.child("complexVisits").child(getSecurityServiceInterface().getLoggedIntoComplexId()).orderByChild("time").startAt(dateToShow);
            mVisitsQuery.addChildEventListener(mVisitListener);
        }
        else
        {
            //Not logged into a complex
            Toast.makeText(this,getString(R.string.noLoggedIntoComplex), Toast.LENGTH_LONG).show();
        }
    }
    private void getTheVisit(VisitCard card)
    {
        //For each, get the visit
        Query query=mVisitsReference.child("visits").child(card.getId());
        // keepSynced keeps this visit's path current in the local cache, so later single-value
        // reads can be served from it.
        query.getRef().keepSynced(true);    //Keep the summary in sync

        // One read runs per card event. If a card fires added and then changed, two reads run, and
        // the later result overwrites the earlier one through the id merge.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Visit subVisit=new Visit(dataSnapshot);

                // Visits without a warning and with any other status are dropped here, and
                // getStatus has to be non-null for the equals call.
                if(subVisit.getHasWarning()||subVisit.getStatus().equals("notmyvisit")) {
                    boolean foundIt = false;
                    // A match by id updates the existing object field by field instead of
                    // replacing it, so the adapter keeps the same instance.
                    for (Visit currentVisit : mVisits) {
                        //Check the id. If same, update the existing entry.
                        if (currentVisit.getId().equals(subVisit.getId())) {
                            foundIt=true;

                            //As it is in the list, copy thru all the data
                            currentVisit.setName(subVisit.getName());
                            currentVisit.setRegistration(subVisit.getRegistration());
                            currentVisit.setImageUrl(subVisit.getImageUrl());
                            currentVisit.setStatus(subVisit.getStatus());
                            currentVisit.setHouseDescription(subVisit.getHouseDescription());
                            currentVisit.setHouseId(subVisit.getHouseId());
                            currentVisit.setGuardId(subVisit.getGuardId());
                            currentVisit.setGuardDescription(subVisit.getGuardDescription());
                            currentVisit.setLog(subVisit.getLog());
                            currentVisit.setHasWarning(subVisit.getHasWarning());
                        }
                    }
                    if(!foundIt)
                    {
                        //Now add to the main list
                        mVisits.add(subVisit);
                    }

                    //Now update the list display
                    mAdapter.notifyDataSetChanged();
                    // The empty label becomes INVISIBLE, not GONE, so it still takes its layout
                    // space; it is only updated when a matching visit arrives.
                    if(mVisits.size()>0) {
                        txtNoVisits.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        txtNoVisits.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(NotMyVisitActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onVisitSelected(Visit visit) {
        //Create the intent
        Intent intent = new Intent(this, VisitActivity.class);
        // The Visit is cast to Parcelable for putExtra, so Visit has to implement it or the cast
        // throws ClassCastException.
        intent.putExtra("Visit",(Parcelable) visit);
        // VISIT_REQUEST has no result handling in this activity.
        startActivityForResult(intent,AppConstants.VISIT_REQUEST);

    }
}
