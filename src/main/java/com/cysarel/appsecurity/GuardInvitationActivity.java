/*
 * Shows a signed-in guard two tabbed lists kept live from the Realtime Database: pending guard
 * invitations under the user's invitedAsGuard node, and accepted sites under guardComplexes. Child
 * events from both paths go into addInvite and addSite, which merge items by id into synchronized
 * lists shared with the adapters and then refresh the empty-state labels. Listeners are attached
 * only once the security service connects and a user is logged on, and they are detached in
 * onPause. Swiping an invitation writes a multi-path update that declines or accepts it, and
 * picking a site switches the service's complex and closes the screen.
 */
package com.cysarel.appsecurity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.Interfaces.IComplexSelectListener;
import com.cysarel.appsecurity.helper.ImageHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.GenericItem;
import com.cysarel.appsecurity.model.User;
import com.cysarel.appsecurity.phone.BaseActivity;
import com.cysarel.appsecurity.ui.adapter.ComplexRecyclerViewAdapter;
import com.cysarel.appsecurity.ui.adapter.InviteRecyclerViewAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuardInvitationActivity extends BaseActivity implements IComplexSelectListener {
    private TextView txtNoInvites;
    private TextView txtNoSites;
    private LinearLayout mFrameInvites;
    private LinearLayout mFrameSites;

    /**
     * Both lists are wrapped for synchronization, and addSite and addInvite hold the list's own
     * monitor while scanning and modifying it, so a lookup and the insert, replace or remove that
     * follows happen as one step.
     */
    private final List<GenericItem> mInvitations=Collections.synchronizedList(new ArrayList<>());
    private final List<GenericItem> mSites=Collections.synchronizedList(new ArrayList<>());
    private ChildEventListener mInvitesListener;
    private DatabaseReference mInvitesReference;

    private InviteRecyclerViewAdapter mInviteAdapter;
    private ComplexRecyclerViewAdapter mSiteAdapter;
    private ChildEventListener mSitesListener;
    private DatabaseReference mSitesReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        if(SharedPreferenceHelper.getUseLightTheme(this)) setTheme(R.style.AppTheme_Light); else setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);

        //Initialise the interface
        setContentView(R.layout.activity_guard_invitation);
        setTitle("Sites For User.");

        TabLayout tabLayout = findViewById(R.id.Invites_tabLayout);

        // The frame is chosen by comparing the tab's label with the invites and sites string
        // resources, so a tab whose text matches neither changes nothing. The callback uses
        // mFrameInvites and mFrameSites, which are assigned a few lines below, before any user tab
        // selection can occur.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab != null && tab.getText() != null) {
                    if(tab.getText().equals(getString(R.string.invites))) {
                        mFrameInvites.setVisibility(LinearLayout.VISIBLE);
                        mFrameSites.setVisibility(LinearLayout.GONE);
                    }

                    if(tab.getText().equals(getString(R.string.sites))) {
                        mFrameInvites.setVisibility(LinearLayout.GONE);
                        mFrameSites.setVisibility(LinearLayout.VISIBLE);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mFrameInvites =  findViewById(R.id.Invite_InviteFrame);
        mFrameSites =  findViewById(R.id.Invite_SiteFrame);

        // Sites are shown first, and invites stay hidden until the invites tab is chosen.
        mFrameInvites.setVisibility(LinearLayout.GONE);
        mFrameSites.setVisibility(LinearLayout.VISIBLE);

        // Invitation events: added and changed children are merged by id, removed children are
        // deleted by id, and moves and cancellation are ignored.
        mInvitesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                GenericItem item=new GenericItem(dataSnapshot);
                // The empty label is hidden at once, and addInvite then recomputes it from the
                // list size.
                txtNoInvites.setVisibility(View.GONE);
                addInvite(item,false);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                GenericItem item=new GenericItem(dataSnapshot);
                // A changed child is passed to addInvite, which replaces the entry with that id by
                // the new data.
                addInvite(item,false);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                GenericItem item=new GenericItem(dataSnapshot);
                addInvite(item,true);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        RecyclerView invitesRecycler = findViewById(R.id.Invite_lvInvites);
        invitesRecycler.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(getApplicationContext());
        invitesRecycler.setLayoutManager(layoutManager);

        mInviteAdapter=new InviteRecyclerViewAdapter(mInvitations);
        invitesRecycler.setAdapter(mInviteAdapter);

        // Swiping applies only to the invitations list, and the sites list has no touch helper.
        ItemTouchHelper swipeHandler = new ItemTouchHelper(getTouchCallback());
        swipeHandler.attachToRecyclerView(invitesRecycler);

        txtNoInvites=findViewById(R.id.Invite_NoInvites);

          // Same pattern as the invitations listener, feeding addSite, which sets the empty-sites
          // label after each merge.
          mSitesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                GenericItem item=new GenericItem(dataSnapshot);
               addSite(item,false);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                GenericItem item=new GenericItem(dataSnapshot);
                addSite(item,false);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                GenericItem item=new GenericItem(dataSnapshot);
                addSite(item,true);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        RecyclerView sitesRecycler = findViewById(R.id.Invite_lvSites);
        sitesRecycler.setHasFixedSize(true);

        RecyclerView.LayoutManager sitesLayoutManager=new LinearLayoutManager(getApplicationContext());
        sitesRecycler.setLayoutManager(sitesLayoutManager);

        // The site adapter gets this activity as its IComplexSelectListener, so a tapped site
        // arrives in onComplexSelected.
        mSiteAdapter=new ComplexRecyclerViewAdapter(mSites,null, this);
        sitesRecycler.setAdapter(mSiteAdapter);

        txtNoSites=findViewById(R.id.Invite_NoSites);
    }
    @Override
    protected void onSecurityServiceConnected()
    {
        super.onSecurityServiceConnected();
        // Without a logged-on user no listener is attached, so both lists stay empty and the empty
        // labels keep their layout visibility.
        if(getSecurityServiceInterface().getLoggedOnUser()!=null) {
            // Both paths sit under users/{userId}, so the listeners see only this user's
            // invitations and guarded complexes.
            mInvitesReference = FirebaseDatabase.getInstance().getReference().child("users").child(getSecurityServiceInterface().getLoggedOnUser().getId()).child("invitedAsGuard");
            mSitesReference = FirebaseDatabase.getInstance().getReference().child("users").child(getSecurityServiceInterface().getLoggedOnUser().getId()).child("guardComplexes");

            // Attaching a ChildEventListener first delivers onChildAdded for every existing child,
            // which fills the lists through addInvite and addSite.
            mInvitesReference.addChildEventListener(mInvitesListener);
            mSitesReference.addChildEventListener(mSitesListener);

            // The adapter is told which complex the service is currently logged into, then redrawn
            // so the rows reflect it.
            mSiteAdapter.setLoggedIntoComplexId(getSecurityServiceInterface().getLoggedIntoComplexId());
            mSiteAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are removed on every pause but attached again only from
        // onSecurityServiceConnected. The lists are not cleared, so when children are replayed on
        // re-attach, the id merge replaces existing entries instead of duplicating them.
        if(mInvitesReference!=null&&mInvitesListener!=null)mInvitesReference.removeEventListener(mInvitesListener);
        if(mSitesReference!=null&&mSitesListener!=null)mSitesReference.removeEventListener(mSitesListener);
    }

    /**
     * Merges a guarded site into mSites by id. With doDelete set, the matching entry is removed,
     * if there is one; otherwise the item replaces the entry with its id, or is added when its id
     * is missing, so there are no duplicates.
     */
    private void addSite(GenericItem data, Boolean doDelete)
    {
        synchronized (mSites)
        {
            // position stays -1 when no entry has the id, and the loop scans the whole list
            // instead of stopping at a match.
            int position=-1;

            for(GenericItem item:mSites)
            {
                if(item.getId().equals(data.getId()))
                {
                    position=mSites.indexOf(item);
                }
            }

            if(doDelete)
            {
                if(position!=-1)
                {
                    mSites.remove(position);
                }
            }
            else
            {
                if(position==-1)
                {
                    mSites.add(data);
                }
                else
                {
                    mSites.set(position, data);
                }
            }
        }
        //Update the UI
      mSiteAdapter.notifyDataSetChanged();
        displayNoSites();
    }

    /**
     * Same merge as addSite, applied to mInvitations. For example, an added child with id X that
     * is not yet listed is appended at the end, a later change for X overwrites that same slot,
     * and a removal for X deletes it. A removal for an unknown id leaves the list as it is.
     */
    private void addInvite(GenericItem  data, Boolean doDelete)
    {

        synchronized (mInvitations)
        {
            int position=-1;
            for(GenericItem item:mInvitations)
            {
                if(item.getId().equals(data.getId()))
                {
                    position=mInvitations.indexOf(item);
                }
            }

            if(doDelete)
            {
                if(position!=-1)
                {
                    mInvitations.remove(position);
                }
            }
            else
            {
                if(position==-1)
                {
                    mInvitations.add(data);
                }
                else
                {
                    mInvitations.set(position, data);
                }
            }
        }
        mInviteAdapter.notifyDataSetChanged();
        displayNoInvite();
    }

    /**
     * Shows the placeholder only when the list is empty, and it is called after every merge so
     * that it follows both additions and removals.
     */
    private void displayNoInvite()
    {
        if(mInvitations.size()>0)
            txtNoInvites.setVisibility(View.GONE);
        else
            txtNoInvites.setVisibility(View.VISIBLE);
    }
    private void displayNoSites()
    {
        if(mSites.size()>0)
            txtNoSites.setVisibility(View.GONE);
        else
            txtNoSites.setVisibility(View.VISIBLE);
    }

    /**
     * Swipe-only callback: the drag directions are 0 and onMove returns false, so rows cannot be
     * reordered, while left and right swipes go to onSwiped.
     */
    private ItemTouchHelper.SimpleCallback getTouchCallback()
    {
        return new ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter position indexes mInvitations directly, which works because the
                // invite adapter is built on that same list.
                int position=viewHolder.getAdapterPosition();

                //Get the user logged on
                User user=getSecurityServiceInterface().getLoggedOnUser();
                //And the invitation that was swiped
                GenericItem item=mInvitations.get(position);

                //Swiped left: decline the invitation
                if(direction==ItemTouchHelper.LEFT)
                {
                    // Putting null at a path deletes it, and updateChildren applies every path in
                    // one atomic write, so the invitation leaves the user's and the complex's
                    // records together. The row is not removed here: the invites listener's
                    // onChildRemoved drops it once the deletion is seen.
                    Map<String, Object> update = new HashMap<>();
                    update.put("/users/" + user.getId() + "/invitedAsGuard/"+item.getId(), null);
                    update.put("/complexes/" + item.getId() + "/invitedAsGuard/" + user.getId(), null);
                    FirebaseDatabase.getInstance().getReference().updateChildren(update);
                }
                else
                {
                    //Swiped right: accept the invitation and register as guard of the complex
                    Map<String, Object> update = new HashMap<>();
                    // Accepting clears the same two invitation paths as declining. In the same
                    // update it records the complex under the user's guardComplexes with its
                    // description, and the user under the complex's guards with their email or
                    // cell number. The sites listener then adds that complex to the sites list.
                    update.put("/users/" + user.getId() + "/invitedAsGuard/"+item.getId(), null);
                    update.put("/complexes/" + item.getId() + "/invitedAsGuard/" + user.getId(), null);

                    update.put("/users/" + user.getId() + "/guardComplexes/"+item.getId(), item.getDescription());
                    update.put("/complexes/" + item.getId() + "/guards/" + user.getId(), user.getEmailOrCell());

                    FirebaseDatabase.getInstance().getReference().updateChildren(update);
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                Bitmap icon;
                Paint paint=new Paint();
                // Custom painting happens only while swiping, and super still draws the row at the
                // end, so the row slides over the painted background.
                if(actionState== ItemTouchHelper.ACTION_STATE_SWIPE)
                {
                    View itemView=viewHolder.itemView;
                    // height is a third of the row height and sizes the square icon. For a 150 px
                    // row it is 50, so the icon fills the middle 50 px vertically and sits 50 px
                    // in from the edge being revealed.
                    float height=(itemView.getBottom()-itemView.getTop())/3.0f;
                    if(dX>0)
                    {
                        //Swiping right, indicate it as approve
                        paint.setColor(Color.parseColor("#388E3C"));
                        // The green background runs from the row's left edge to x = dX, so it
                        // widens as the row moves right.
                        RectF background=new RectF(itemView.getLeft(),itemView.getTop(),dX,itemView.getBottom());
                        c.drawRect(background,paint);
                        icon=ImageHelper.getBitmapFromDrawable(getApplicationContext(),R.drawable.ic_check_approved);
                        RectF iconDest=new RectF(itemView.getLeft()+height,itemView.getTop()+height,itemView.getLeft()+2*height,itemView.getBottom()-height);
                        c.drawBitmap(icon,null,iconDest,paint);
                    }
                    else
                    {
                        //Swiping left, indicate it as deny
                        paint.setColor(Color.parseColor("#D32F2F"));
                        // dX is negative here, so right + dX lies left of the right edge; at dX =
                        // -120 the red strip is the rightmost 120 px. A dX of 0 also falls into
                        // this branch and gives an empty strip.
                        RectF background=new RectF(itemView.getRight()+dX,itemView.getTop(),itemView.getRight(),itemView.getBottom());
                        c.drawRect(background,paint);
                        icon=ImageHelper.getBitmapFromDrawable(getApplicationContext(),R.drawable.ic_close);
                        RectF iconDest=new RectF(itemView.getRight()-2*height,itemView.getTop()+height,itemView.getRight()-height,itemView.getBottom()-height);
                        c.drawBitmap(icon,null,iconDest,paint);
                    }
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

    }

    /**
     * Called from the site adapter when a site is picked: the service switches to that complex and
     * this screen closes.
     */
    @Override
    public void onComplexSelected(String complexId) {
        //User selected a site, therefore we log into the site
        getSecurityServiceInterface().changeComplex(complexId);

        //Exit the activity
        GuardInvitationActivity.this.finish();
    }
}
