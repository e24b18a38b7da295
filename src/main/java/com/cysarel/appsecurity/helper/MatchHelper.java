/*
 * Turns a one-time read of a match index into a list of visit ids handed to an IGenericCallback,
 * with isDone for callers that poll.
 */
package com.cysarel.appsecurity.helper;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.Interfaces.IGenericCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the ids of the visits indexed under visitsToMatch/complexId/matchType/matchValue, once,
 * when constructed.
 */
public class MatchHelper {
    private DatabaseReference databaseReference;
    /**
     * Set before the callback runs, so isDone is already true inside allDone; it stays false until
     * Firebase answers.
     */
    private boolean mIsDone = false;
    public boolean isDone() { return mIsDone; }

    public MatchHelper(String complexId, String matchType, String matchValue, final IGenericCallback callback){
        databaseReference = FirebaseDatabase.getInstance().getReference("visitsToMatch")
                .child(complexId).child(matchType).child(matchValue);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Only the keys are collected and the child values are ignored; a missing or empty
                // node gives an empty list, not null.
                List<String> visitIds = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    visitIds.add(child.getKey());
                }
                mIsDone = true;
                callback.allDone(visitIds, null);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                mIsDone = true;
                // On cancellation the list is null and the second argument carries the error
                // message.
                callback.allDone(null, databaseError.getMessage());
            }
        });
    }
}
