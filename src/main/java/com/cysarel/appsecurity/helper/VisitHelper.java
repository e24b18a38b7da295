/*
 * Turns guard input such as pre-approval codes, scanned QR results and app-entered visits into
 * Visit and Exit records, writes each with one multi-path updateChildren call, and reports
 * progress, completion and errors to an IVisitHelperListener. Reads of users, profiles,
 * pre-approvals and visits answer once through IGenericCallback, and answer with an error at once
 * when the device is offline. At sites that use exits, a saved visit is indexed under
 * visitsToMatch by visitor, vehicle, pre-approval and passport values. findMatchingExit searches
 * those values through MatchHelper objects, loads each candidate visit in turn and delivers the
 * matches; shared fields and a busy flag allow one run at a time. Saving an exit with its match
 * closes the visit and deletes its index entries.
 */
package com.cysarel.appsecurity.helper;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.Interfaces.IGenericCallback;
import com.cysarel.appsecurity.Interfaces.IVisitHelperListener;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.CharlieQrCode;
import com.cysarel.appsecurity.model.Complex;
import com.cysarel.appsecurity.model.DeviceLocation;
import com.cysarel.appsecurity.model.Exit;
import com.cysarel.appsecurity.model.House;
import com.cysarel.appsecurity.model.HouseCard;
import com.cysarel.appsecurity.model.PreApproval;
import com.cysarel.appsecurity.model.PreapprovalCard;
import com.cysarel.appsecurity.model.Profile;
import com.cysarel.appsecurity.model.User;
import com.cysarel.appsecurity.model.Vehicle;
import com.cysarel.appsecurity.model.Visit;
import com.cysarel.appsecurity.model.VisitCard;
import com.cysarel.appsecurity.model.VisitExitBase;
import com.cysarel.appsecurity.model.VisitMatchResult;
import com.cysarel.appsecurity.model.VisitStatus;
import com.cysarel.appsecurity.model.Visitor;
import com.cysarel.appsecurity.security.SecurityService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves one listener and one security service, both set in the constructor and
 * never reassigned inside the class; every database read first asks that service whether the
 * device is online and answers with an error message when it is not.
 */
public class VisitHelper {

    /**
     * Log tag for debug output; messages are only written when Log.isLoggable allows DEBUG for
     * this tag.
     */
    private static final String TAG = "ContentValues";

    /**
     * Receives processing, completion, error and match results. The notify helpers skip it when it
     * is null, but the matching code calls onMatchFoundForExit and onError on it directly, so a
     * match run needs a non-null listener.
     */
    private IVisitHelperListener mListener;
    /**
     * Source of the logged-in complex, the logged-on user and the online flag; the complex id it
     * returns is stamped onto every visit and exit that is saved.
     */
    private SecurityService.SecurityServiceInterface mSecurity;

    /**
     * Candidate visit ids for the current match run, gathered from all match helpers without
     * duplicates. It is wrapped in a synchronized list, and addMatches is synchronized too, since
     * several helper callbacks feed it.
     */
    private List<String> mMatchVisitIds;
    /**
     * Match helpers of the current run, one per match type whose value is non-empty; the run moves
     * on only when every one of them reports isDone.
     */
    private List<MatchHelper> mMatchHelpers;
    /**
     * Results of the current run. A new list is made at the start of each run, so a list already
     * handed to onMatchFoundForExit is not changed by a later run.
     */
    private ArrayList<VisitMatchResult> mMatchResults;
    /**
     * True from the start of a match run until its results or its refusal are delivered; while it
     * is set, findMatchingExit ignores new exits.
     */
    private boolean mIsBusyMatchingExit = false;

    /**
     * Exposed so callers can read or clear the flag; inside the class it is set only by
     * findMatchingExit and cleared wherever a run's result or refusal is delivered.
     */
    public boolean getIsBusyMatchingExit() {
        return mIsBusyMatchingExit;
    }
    public void setIsBusyMatchingExit(boolean isBusyMatchingExit) {
        this.mIsBusyMatchingExit = isBusyMatchingExit;
    }

    /**
     * Keeps both references as given; with a null listener, calls through the notify helpers are
     * simply dropped.
     */
    public VisitHelper(IVisitHelperListener listener, SecurityService.SecurityServiceInterface security) {
        this.mListener = listener;
        this.mSecurity = security;
    }

    /**
     * Error reporting for the process and save paths: the message goes to the debug log when that
     * level is enabled, then to the listener's onError.
     */
    private void notifyError(String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, message);
        }
        if (this.mListener != null) {
            this.mListener.onError(message);
        }
    }

    /**
     * Called only after a save is accepted by the server, or straight after the write is handed
     * over when offline; exit is true for exit records and false for visits.
     */
    private void notifyComplete(VisitExitBase visit, Boolean exit) {
        if (this.mListener != null) {
            this.mListener.onVisitCompleted(visit, exit);
        }
    }

    /**
     * Called before common information is applied and before the write starts, so the listener
     * sees the record as the builder left it.
     */
    private void notifyProcessing(VisitExitBase visit, Boolean exit) {
        if (this.mListener != null) {
            this.mListener.onVisitProcessing(visit, exit);
        }
    }

    /**
     * House chosen for the pending pre-approval code lookup. It lives in a field because
     * mPreApprovalCallback and mPreApprovalCallbackExit read it when the lookup answers, not when
     * it starts.
     */
    private House mSelectedHouse;
    /**
     * Codes of zero or below are refused before any read. A valid code is looked up under the
     * logged-in complex; on entry the shared callback builds and saves a new visit, on exit it
     * builds an exit and starts a match run instead.
     */
    public void processPreApprovalCode(int preApprovalCode, House selectedHouse, boolean isEntry) {
        if (preApprovalCode > 0) {
            this.mSelectedHouse = selectedHouse;
            if (isEntry) {
                getPreapprovalByCode(preApprovalCode, this.mSecurity.getLoggedIntoComplexId(), mPreApprovalCallback);
            } else {
                getPreapprovalByCode(preApprovalCode, this.mSecurity.getLoggedIntoComplexId(), mPreApprovalCallbackExit);
            }
        } else {
            SharedPreferenceHelper.makeABoop();
            notifyError("Invalid code");
        }
    }

    /**
     * Used when the pre-approval is already loaded: validity is checked against the logged-in
     * complex, then the visit is built and saved. A missing destination surfaces as the builder's
     * exception message through notifyError.
     */
    public void processPreapproval(PreApproval preapproval, House selectedHouse) {
        if (preapproval.isValid(this.mSecurity.getLoggedIntoComplexId())) {
            try {
                this.mSelectedHouse = selectedHouse;
                Visit visit = buildVisitFromApproval(preapproval, this.mSelectedHouse, null);
                saveVisitToFirebase(visit);
            } catch (Exception e) {
                notifyError(e.getLocalizedMessage());
            }
        } else {
            SharedPreferenceHelper.makeABoop();
            notifyError("Pre-approval is invalid");
        }
    }

    /**
     * Builds on the caller's own visit object, so the caller's reference also gains the new id,
     * house and status before the save starts.
     */
    public void processVisit(Visit visit, House selectedHouse) {
        if (visit != null) {
            try {
                visit = buildVisitFromVisit(visit, selectedHouse);
                saveVisitToFirebase(visit);
            } catch (Exception e) {
                notifyError(e.getLocalizedMessage());
            }
        } else {
            SharedPreferenceHelper.makeABoop();
            notifyError("Visit is null.");
        }
    }

    /**
     * Records an exit without linking it to any visit; it gets its own key under exits and is
     * written only to the exits and complexExits paths.
     */
    public void processExit(Visit visit) {
        if (visit != null) {
            try {
                Exit exit = buildExitFromVisit(visit);
                saveExitToFirebase(exit);
            } catch (Exception e) {
                notifyError(e.getLocalizedMessage());
            }
        } else {
            SharedPreferenceHelper.makeABoop();
            notifyError("Visit is null.");
        }
    }

    /**
     * The result, its exit and its matched visit must all be present; the first one found missing
     * decides which error message is reported.
     */
    public void processExitWithMatch(VisitMatchResult matchResult) {
        if (matchResult != null) {
            if (matchResult.getExit() != null) {
                if (matchResult.getVisit() != null) {
                    try {
                        saveExitToFirebaseWithMatchingVisit(matchResult);
                    } catch (Exception e) {
                        notifyError(e.getLocalizedMessage());
                    }
                } else {
                    SharedPreferenceHelper.makeABoop();
                    notifyError("Visit match is null.");
                }
            } else {
                SharedPreferenceHelper.makeABoop();
                notifyError("Exit is null.");
            }
        } else {
            SharedPreferenceHelper.makeABoop();
            notifyError("Match result is null.");
        }
    }

    /**
     * preapprovalId must not be null, since isEmpty is called on it. In the callback below an
     * error string that is null or empty both count as success.
     */
    public void getPreapprovalIdAsVisit(String preapprovalId, IGenericCallback callback) {
        if (!preapprovalId.isEmpty()) {
            // Get pre-approval data
            getPreapprovalById(preapprovalId, new IGenericCallback() {
                @Override
                public void allDone(Object data, String error) {
                    if (error == null || error.equals("")) {
                        // Process pre-approval
                        PreApproval preapproval = (PreApproval) data;

                        try {
                            // Validity is judged for the logged-in complex. With no house passed,
                            // the builder takes the destination from the pre-approval and throws
                            // when it names none, and that message reaches the callback.
                            if (preapproval.isValid(mSecurity.getLoggedIntoComplexId())) {
                                Visit visit = VisitHelper.this.buildVisitFromApproval(preapproval, null, null);
                                callback.allDone(visit, null);
                            } else {
                                SharedPreferenceHelper.makeABoop();

                                callback.allDone(null, "Pre-approval is invalid.");
                            }
                        } catch (Exception e) {
                            SharedPreferenceHelper.makeABoop();

                            callback.allDone(null, e.getLocalizedMessage());
                        }
                    } else {
                        SharedPreferenceHelper.makeABoop();

                        callback.allDone(null, error);
                    }
                }
            });
        } else {
            SharedPreferenceHelper.makeABoop();

            callback.allDone(null, "Invalid preapproval id.");
        }
    }

    /**
     * Unlike processPreApprovalCode, the code is looked up under the given site's id rather than
     * the logged-in complex, and the result goes to the callback as an unsaved visit instead of
     * being saved.
     */
    public void getPreapprovalCodeAsVisit(int code, Complex site, IGenericCallback callback) {
        if (code > 0) {
            if (site != null) {
                // Get pre-approval data
                getPreapprovalByCode(code, site.getId(), new IGenericCallback() {
                    @Override
                    public void allDone(Object data, String error) {
                        if (error == null || error.equals("")) {
                            // Process pre-approval
                            PreApproval preapproval = (PreApproval) data;

                            try {
                                // The found pre-approval is still checked with isValid against the
                                // logged-in complex id, not against the site that was passed in.
                                if (preapproval.isValid(mSecurity.getLoggedIntoComplexId())) {
                                    Visit visit = VisitHelper.this.buildVisitFromApproval(preapproval, null, null);
                                    callback.allDone(visit, null);
                                } else {
                                    SharedPreferenceHelper.makeABoop();

                                    callback.allDone(null, "Pre-approval is invalid.");
                                }
                            } catch (Exception e) {
                                SharedPreferenceHelper.makeABoop();

                                callback.allDone(null, e.getLocalizedMessage());
                            }
                        } else {
                            SharedPreferenceHelper.makeABoop();

                            callback.allDone(null, error);
                        }
                    }
                });
            } else {
                SharedPreferenceHelper.makeABoop();

                callback.allDone(null, "Invalid site.");
            }
        } else {
            SharedPreferenceHelper.makeABoop();

            callback.allDone(null, "Invalid code.");
        }
    }

    /**
     * Resolves a scanned code to an unsaved Visit. Sources are tried in order: pre-approval id,
     * then profile id, then user id, and the first non-empty one wins. A QR code with none of
     * these is refused through the callback. A result with no QR code but an attached visit
     * passes that visit through unchanged. Errors on those last two branches go to the listener,
     * not the callback.
     */
    public void getQrCodeResultAsVisit(BarcodeResultCharlieQrCode codeResult, House selectedHouse, IGenericCallback callback) {
        if (codeResult != null) {
            if (codeResult.getQrCode() != null) {
                CharlieQrCode qrcode = codeResult.getQrCode();

                String preapprovalId = "";
                // With a house chosen, the pre-approval id is requested for that house and its own
                // complex; without one, for the logged-in complex and a null house id.
                if (selectedHouse == null) {
                    preapprovalId = qrcode.getPreapprovalId(this.mSecurity.getLoggedIntoComplexId(), null);
                } else {
                    preapprovalId = qrcode.getPreapprovalId(selectedHouse.getComplexId(), selectedHouse.getId());
                }
                // A null or empty id falls through to the profile branch, and after that to the
                // user branch.
                if (preapprovalId != null && !preapprovalId.equals("")) {
                    getPreapprovalById(preapprovalId, new IGenericCallback() {
                        @Override
                        public void allDone(Object data, String error) {
                            // Only a null error counts as success here, whereas
                            // getPreapprovalIdAsVisit also accepts an empty error string.
                            if (error == null) {
                                PreApproval preapproval = (PreApproval) data;
                                try {
                                    if (preapproval.isValid(mSecurity.getLoggedIntoComplexId())) {
                                        // The QR code's passport id becomes the visit's external
                                        // ref, which saveVisitToFirebase later indexes under the
                                        // passport segment.
                                        Visit visit = VisitHelper.this.buildVisitFromApproval(preapproval, selectedHouse, qrcode.getPassportId());
                                        callback.allDone(visit, null);
                                    } else {
                                        SharedPreferenceHelper.makeABoop();

                                        callback.allDone(null, "Pre-approval is invalid.");
                                    }
                                } catch (Exception e) {
                                    SharedPreferenceHelper.makeABoop();

                                    callback.allDone(null, e.getLocalizedMessage());
                                }
                            } else {
                                SharedPreferenceHelper.makeABoop();

                                callback.allDone(null, error);
                            }
                        }
                    });
                } else if (qrcode.profileId != null && !qrcode.profileId.equals("")) {
                    // A profile supplies visitor and vehicle but no approval, so the visit built
                    // from it has no log entry or status set.
                    getProfileById(qrcode.profileId, new IGenericCallback() {
                        @Override
                        public void allDone(Object data, String error) {
                            if (error == null) {
                                Profile profile = (Profile) data;
                                try {
                                    Visit visit = VisitHelper.this.buildVisitFromProfile(profile, selectedHouse, qrcode.getPassportId());
                                    callback.allDone(visit, null);
                                } catch (Exception e) {
                                    SharedPreferenceHelper.makeABoop();

                                    callback.allDone(null, e.getLocalizedMessage());
                                }
                            } else {
                                SharedPreferenceHelper.makeABoop();

                                callback.allDone(null, error);
                            }
                        }
                    });
                } else if (qrcode.userId != null && !qrcode.userId.equals("")) {
                    // buildVisitFromUser throws no checked exception, so this branch has no try
                    // block; the user's first name becomes the visitor's name.
                    getUserById(qrcode.userId, new IGenericCallback() {
                        @Override
                        public void allDone(Object data, String error) {
                            if (error == null) {
                                User user = (User) data;

                                Visit visit = VisitHelper.this.buildVisitFromUser(user, selectedHouse, qrcode.getPassportId());
                                callback.allDone(visit, null);
                            } else {
                                SharedPreferenceHelper.makeABoop();

                                callback.allDone(null, error);
                            }
                        }
                    });
                } else {
                    SharedPreferenceHelper.makeABoop();

                    callback.allDone(null, "Invalid QR code.");
                }
            } else if (codeResult.getVisit() != null) {
                // A result that already holds a visit is forwarded as it is; an exception thrown
                // by the callback itself is caught and reported to the listener.
                try {
                    callback.allDone(codeResult.getVisit(), null);
                } catch (Exception e) {
                    SharedPreferenceHelper.makeABoop();

                    notifyError(e.getLocalizedMessage());
                }
            } else {
                SharedPreferenceHelper.makeABoop();

                notifyError("Invalid barcode result.");
            }
        } else {
            SharedPreferenceHelper.makeABoop();

            notifyError("Barcode result is null.");
        }
    }

    /**
     * Attempt to find all visits that might match this exit
     * @param exit The exit to match to visits
     */
    public void findMatchingExit(Exit exit) {
        if (exit != null) {
            // If we are not currently running, look for matches, else do nothing
            if (!getIsBusyMatchingExit()) {
                // The busy flag is set before the checks below, and each failure path clears it
                // again before reporting null to onMatchFoundForExit.
                mMatchResults = new ArrayList<VisitMatchResult>();
                setIsBusyMatchingExit(true);
                // Verify that exit information is valid and try running through match helpers
                try {
                    if (exit.isReconcilable()) {
                        // Both collections are replaced for each run; the helper callbacks reach
                        // them through these fields, so they always work on the current run's
                        // lists.
                        this.mMatchVisitIds = Collections.synchronizedList(new ArrayList<String>());
                        this.mMatchHelpers = new ArrayList<MatchHelper>();

                        // getPreapprovalIdForVisit must not return null here. When it is
                        // non-empty, only the preApproval index is searched; passport, visitor and
                        // vehicle values are searched only for exits without one.
                        if (!exit.getPreapprovalIdForVisit().equals("")) {
                            buildMatchHelpers("preApproval", exit.getPreapprovalIdForVisit(), exit);
                        } else {
                            // Add helpers to list for easier iterating through later
                            if (exit.getExternalRef() != null && !exit.getExternalRef().equals("")) {
                                // The exit's external ref is searched under passport, the same
                                // segment saveVisitToFirebase uses when it indexes a visit's
                                // external ref.
                                buildMatchHelpers("passport", exit.getExternalRef(), exit);
                            }

                            if (exit.getVisitor() != null) {
                                Visitor visitor = exit.getVisitor();
                                // Each visitor value gets its own helper only when it is
                                // non-empty. The name goes through matchKey so it equals the
                                // encoded key written when the visit was saved.
                                buildMatchHelpers("userId", visitor.getId(), exit);
                                buildMatchHelpers("userName", matchKey(visitor.getName()), exit);
                                buildMatchHelpers("userIdNumber", visitor.getIdNumber(), exit);
                            }
                            if (exit.getVehicle() != null) {
                                buildMatchHelpers("registration", exit.getVehicle().getRegistration(), exit);
                            }
                        }
                    } else {
                        // The refusal delivers null, which lets the listener tell it apart from a
                        // run that found nothing, since that one delivers an empty list.
                        setIsBusyMatchingExit(false);
                        notifyError("Exit not reconcilable");
                        this.mListener.onMatchFoundForExit(null);
                    }
                } catch (Exception e) {
                    setIsBusyMatchingExit(false);
                    notifyError(e.getLocalizedMessage());
                    this.mListener.onMatchFoundForExit(null);
                }
            }
        } else {
            // A null exit also clears the busy flag and delivers null to onMatchFoundForExit, so
            // the listener hears back in this case too.
            SharedPreferenceHelper.makeABoop();
            notifyError("Visit is null.");
            setIsBusyMatchingExit(false);
            this.mListener.onMatchFoundForExit(null);
        }
    }

    /**
     * Loads the candidate visits one at a time, counting down from startCounter to 0. Each step
     * waits for the previous callback, so results are added without overlap. The final step clears
     * the busy flag and delivers the results. A cancelled read calls back with null data, so it is
     * skipped like a visit that is not found.
     */
    private void tryGetVisits(final List<String> visitsToMatch, final Exit exit, final int startCounter) {
        // startCounter must be a valid index; getMatchingVisitDetailIfDone passes size minus 1.
        // With ids [a, b, c], c is read first, then b, then a, and after a the results are
        // delivered.
        getVisit(visitsToMatch.get(startCounter), exit, new IGenericCallback() {
            @Override
            public void allDone(Object data, String status) {
                // Visits that are missing, already exited, unreadable or share nothing with the
                // exit all come back as null data and are dropped; the status string is never read
                // here.
                if (data != null) {
                    mMatchResults.add((VisitMatchResult) data);
                }

                int newCount = startCounter - 1;
                if (newCount >= 0) {
                    tryGetVisits(visitsToMatch, exit, newCount);
                } else {
                    // Results end up in the order the candidates were read, which runs from the
                    // last candidate id to the first.
                    setIsBusyMatchingExit(false);
                    mListener.onMatchFoundForExit(mMatchResults);
                }
            }
        });
    }

    /**
     * Reads one visit and compares it with the exit. On a match the callback gets a
     * VisitMatchResult as data and the match type as its status; in every other case the data is
     * null.
     */
    private void getVisit(String id, final Exit exitToMatch, final IGenericCallback callback) {
        if (this.mSecurity.getIsOnLine()) {
            // addListenerForSingleValueEvent fires once with the current value and then detaches,
            // so walking many candidates leaves no listeners attached.
            FirebaseDatabase.getInstance().getReference().child("visits").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Visit visit = new Visit(dataSnapshot);

                        // A visit that already has an exit is never offered again, even if every
                        // one of its values matches.
                        if (!visit.hasExit()) {
                            // Four independent flags; several can be true at once, and the
                            // precedence below picks a single label from them.
                            Boolean vehicleMatch = false;
                            Boolean visitorMatch = false;
                            Boolean preapprovalMatch = false;
                            Boolean externalRefMatch = false;
                            String matchType = "";

                            // Verify that the pre-approval id's match
                            if (!visit.getPreapprovalIdForVisit().equals("")) {
                                // A pre-approval match needs both ids non-empty and equal; two
                                // empty ids never count as a match.
                                if (!exitToMatch.getPreapprovalIdForVisit().equals("")) {
                                    if (visit.getPreapprovalIdForVisit().equals(exitToMatch.getPreapprovalIdForVisit())) {
                                        preapprovalMatch = true;
                                    }
                                }
                            }

                            // Check if external refs match
                            if (visit.getExternalRef() != null && !visit.getExternalRef().equals("")) {
                                // External refs follow the same rule: both must be non-null and
                                // non-empty before they are compared.
                                if (exitToMatch.getExternalRef() != null && !exitToMatch.getExternalRef().equals("")) {
                                    if (visit.getExternalRef().equals(exitToMatch.getExternalRef())) {
                                        externalRefMatch = true;
                                    }
                                }
                            }

                            // Check for vehicle match
                            if (visit.getVehicle() != null) {
                                // The vehicle and visitor comparisons are left to
                                // Exit.isSameVehicle and isSameVisitor, and each is tried only
                                // when the visit has that part.
                                if (exitToMatch.isSameVehicle(visit.getVehicle())) {
                                    vehicleMatch = true;
                                }
                            }

                            // Check for visitor match
                            if (visit.getVisitor() != null) {
                                if (exitToMatch.isSameVisitor(visit.getVisitor())) {
                                    visitorMatch = true;
                                }
                            }

                            // If anything matched, report the match
                            if (preapprovalMatch || vehicleMatch || visitorMatch || externalRefMatch) {
                                // A pre-approval match takes precedence over all other match types
                                if (preapprovalMatch) {
                                    matchType = "preapproval";
                                } else if (vehicleMatch && visitorMatch) {
                                    // For example, a visit matching on vehicle, visitor and
                                    // external ref but not pre-approval is labelled
                                    // vehicleandvisitor; externalref is chosen only when the
                                    // external ref is the sole match.
                                    matchType = "vehicleandvisitor";
                                } else if (vehicleMatch) {
                                    matchType = "vehicle";
                                } else if (visitorMatch) {
                                    matchType = "visitor";
                                } else if (externalRefMatch) {
                                    matchType = "externalref";
                                }

                                // The chosen label travels both inside the result and as the
                                // status string of the callback.
                                VisitMatchResult matchResult = new VisitMatchResult(exitToMatch, visit, matchType);
                                callback.allDone(matchResult, matchType);
                            } else {
                                callback.allDone(null, null);
                            }
                        } else {
                            // Visit already has an exit, so it can't be matched
                            callback.allDone(null, null);
                        }
                    } else {
                        // A missing visit and an offline device give the same message, so callers
                        // cannot tell them apart by its text.
                        callback.allDone(null, "Data not found, ensure you are online.");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.allDone(null, databaseError.getMessage());
                }
            });
        } else {
            callback.allDone(null, "Data not found, ensure you are online.");
        }
    }

    /**
     * Get user profile by firebase user ID
     * @param userId The Id of the user to be retrieved
     */
    public void getUserById(String userId, final IGenericCallback callback) {
        // Unlike the profile and pre-approval reads, this one does not call keepSynced on the node
        // it reads.
        if (mSecurity.getIsOnLine()) {
            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users");
            // The snapshot becomes a User only when the node exists; a missing user gives null
            // data and an error string, which getQrCodeResultAsVisit passes on.
            userRef.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        User user = new User(dataSnapshot);

                        callback.allDone(user, null);
                    } else {
                        callback.allDone(null, "No data found, ensure you are online.");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.allDone(null, databaseError.getMessage());
                }
            });
        } else {
            callback.allDone(null, "Data not found, ensure you are online.");
        }
    }

    public void getProfileById(String profileId, final IGenericCallback callback) {
        if (mSecurity.getIsOnLine()) {
            DatabaseReference profileRef = FirebaseDatabase.getInstance().getReference("profiles");
            // keepSynced(true) asks the client to keep this profile node synchronised locally;
            // nothing here turns it off again.
            profileRef.child(profileId).keepSynced(true);
            profileRef.child(profileId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Profile profile = new Profile(dataSnapshot);

                        callback.allDone(profile, null);
                    } else {
                        callback.allDone(null, "Profile not found, ensure you are online.");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.allDone(null, databaseError.getMessage());
                }
            });
        } else {
            callback.allDone(null, "Data not found, ensure you are online.");
        }
    }

    /**
     * Callers treat a null error as success; a PreApproval object is passed only when the node
     * exists.
     */
    public void getPreapprovalById(String preapprovalId, IGenericCallback callback) {
        if (this.mSecurity.getIsOnLine()) {
            DatabaseReference preapprovalRef = FirebaseDatabase.getInstance().getReference("preApproval");
            // As with profiles, the pre-approval node is kept synchronised locally before the
            // one-time read.
            preapprovalRef.child(preapprovalId).keepSynced(true);
            preapprovalRef.child(preapprovalId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        PreApproval preapproval = new PreApproval(dataSnapshot);

                        callback.allDone(preapproval, null);
                    } else {
                        callback.allDone(null, "Pre-approval not found, ensure you are online.");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.allDone(null, databaseError.getMessage());
                }
            });
        } else {
            callback.allDone(null, "Data not found, ensure you are online.");
        }
    }

    /**
     * Look up an active pre-approval by its numeric code within a complex
     * @param code The pre-approval code
     */
    private void getPreapprovalByCode(int code, String complexId, final IGenericCallback callback) {
        // Two reads in sequence: the code node gives a card holding the pre-approval id, and that
        // id is then loaded with getPreapprovalById. For example, code 4521 in complex c1 reads
        // codes/c1/preApproval/4521.
        if (this.mSecurity.getIsOnLine()) {
            // The whole preApproval code list of the complex is kept synchronised, not only the
            // code being looked up.
            FirebaseDatabase.getInstance().getReference("codes").child(complexId).child("preApproval").keepSynced(true);
            FirebaseDatabase.getInstance().getReference("codes").child(complexId).child("preApproval").child(String.valueOf(code)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        PreapprovalCard preapprovalCard = new PreapprovalCard(dataSnapshot);
                        getPreapprovalById(preapprovalCard.getPreapprovalId(), new IGenericCallback() {
                            @Override
                            public void allDone(Object preapproval, String status) {
                                // Null data means the inner read failed, and its status message is
                                // passed on unchanged.
                                if (preapproval != null) {
                                    PreApproval approval = (PreApproval) preapproval;

                                    // Only active pre-approvals come back from here; the callers
                                    // then also apply isValid before building a visit.
                                    if (approval.isActive()) {
                                        callback.allDone(approval, null);
                                    } else {
                                        callback.allDone(null, "Pre-approval in-active");
                                    }
                                } else {
                                    callback.allDone(null, status);
                                }
                            }
                        });
                    } else {
                        callback.allDone(null, "Pre-approval not found, ensure you are online.");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.allDone(null, databaseError.getMessage());
                }
            });
        } else {
            callback.allDone(null, "Data not found, ensure you are online.");
        }
    }

    /**
     * Build a new approved visit from a pre-approval
     */
    private Visit buildVisitFromApproval(PreApproval preapproval, House house, String externalRef) throws Exception {
        // A destination is needed: either a house is passed or the pre-approval names a non-empty
        // house id; otherwise the exception message reaches the user.
        if (house != null || (preapproval.getHouseId() != null && !preapproval.getHouseId().equals(""))) {
            // push().getKey() only creates a unique key on the client; nothing is written to the
            // database until saveVisitToFirebase runs.
            Visit visit = new Visit();

            // Generate new visit id
            visit.setId(FirebaseDatabase.getInstance().getReference().child("visits").push().getKey());

            // externalRef is null for lookups by code or id, and the QR code's passport id for
            // scanned codes.
            visit.setExternalRef(externalRef);

            // A fixed default image URL is used unless the pre-approval has a non-empty imageUrl;
            // either way the value is parsed and stored back as a string.
            Uri visitImage = Uri.parse("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fdefault-photo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");
            if (preapproval.getImageUrl() != null && !preapproval.getImageUrl().equals("")) {
                visitImage = Uri.parse(preapproval.getImageUrl());
            }
            visit.setImageUrl(visitImage.toString());

            // The log entry records the approval as coming from the pre-approval and carries its
            // id, and the visit starts as approved, so no pending state is recorded.
            visit.getLog().add(new VisitStatus("approved", "autoApprover", "preApproved", preapproval.getId()));
            visit.setStatus("approved");

            // Set selected house
            HouseCard houseCard = new HouseCard();
            // A chosen house wins over the pre-approval's own; its description is number and
            // street joined by a space, so 12 and Oak Road give "12 Oak Road".
            if (house != null) {
                visit.setHouseId(house.getId());
                visit.setHouseDescription(house.getNumber() + " " + house.getStreet());
                houseCard.setId(house.getId());
                houseCard.setDescription(house.getNumber() + " " + house.getStreet());
            } else {
                visit.setHouseId(preapproval.getHouseId());
                visit.setHouseDescription(preapproval.getHouseDescription());
                houseCard.setId(preapproval.getHouseId());
                houseCard.setDescription(preapproval.getHouseDescription());
            }
            visit.setHouse(houseCard);

            // This complex id is overwritten with the logged-in complex by
            // applyVisitCommonInformation when the visit is saved.
            visit.setComplexId(preapproval.getComplexId());

            // Visitor, vehicle and capture items come straight from the pre-approval's getters.
            visit.setVisitor(preapproval.getVisitor());
            visit.setVehicle(preapproval.getVehicle());
            visit.setVisitCaptureItems(preapproval.getCaptureItems());

            return visit;
        } else {
            throw new Exception("Destination not found in pre-approval, select one.");
        }
    }

    private Visit buildVisitFromProfile(Profile profile, House house, String externalRef) throws Exception {
        // Unlike the pre-approval builder, there is no destination check and no log or status;
        // with no house, a house card is still attached, but it is empty.
        Visit visit = new Visit();

        // Generate new visit id
        visit.setId(FirebaseDatabase.getInstance().getReference().child("visits").push().getKey());

        visit.setExternalRef(externalRef);

        // Same default-image rule as for pre-approvals: the profile's own non-empty imageUrl
        // replaces the default.
        Uri visitImage = Uri.parse("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fdefault-photo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");
        if (profile.getImageUrl() != null && !profile.getImageUrl().equals("")) {
            visitImage = Uri.parse(profile.getImageUrl());
        }
        visit.setImageUrl(visitImage.toString());

        HouseCard houseCard = new HouseCard();
        if (house != null) {
            visit.setHouseId(house.getId());
            visit.setHouseDescription(house.getNumber() + " " + house.getStreet());
            houseCard.setId(house.getId());
            houseCard.setDescription(house.getNumber() + " " + house.getStreet());
        }
        visit.setHouse(houseCard);

        visit.setVisitor(profile.getVisitor());
        visit.setVehicle(profile.getVehicle());

        return visit;
    }

    /**
     * The incoming visit is changed in place and given a new id, even if it already had one. The
     * approval log is filled in only when the visit has none. Auto-approval applies when the house
     * has no parameters or its parameters allow it. Otherwise, and when no house is chosen, the
     * visit is marked pending under the logged-on user's id.
     */
    private Visit buildVisitFromVisit(Visit visit, House house) throws Exception {
        if (house != null || (visit.getHouseId() != null && !visit.getHouseId().equals(""))) {
            // Generate new visit id
            visit.setId(FirebaseDatabase.getInstance().getReference().child("visits").push().getKey());

            // A visit that already has an image keeps it; only a null or empty image URL gets the
            // default.
            if (visit.getImageUrl() == null || visit.getImageUrl().equals("")) {
                Uri visitImage = Uri.parse("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fdefault-photo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");
                visit.setImageUrl(visitImage.toString());
            }

            // With no house chosen, the visit keeps the house it already names.
            if (house != null) {
                visit.setHouseId(house.getId());
                visit.setHouseDescription(house.getNumber() + " " + house.getStreet());
            }
            if (visit.getLog() == null || visit.getLog().size() == 0) {
                if (house != null && house.getParameters() == null) {
                    visit.getLog().add(new VisitStatus("approved", "autoApprover", "in-app"));
                    visit.setStatus("approved");
                } else {
                    // Reaching this test with a house means its parameters are non-null, because
                    // the null case was taken just above.
                    if (house != null && house.getParameters().getAutoApproveVisit()) {
                        visit.getLog().add(new VisitStatus("approved", "autoApprover", "in-app"));
                        visit.setStatus("approved");
                    } else {
                        // getLoggedOnUser must return a user here, since its id is written as the
                        // actor of the pending entry.
                        User user = this.mSecurity.getLoggedOnUser();
                        visit.getLog().add(new VisitStatus("pending", user.getId(), "in-app"));
                        visit.setStatus("pending");
                    }
                }
            }
            // The card is built last from the visit's own fields, so it reflects either the chosen
            // house or the house the visit already named.
            HouseCard houseCard = new HouseCard();
            houseCard.setId(visit.getHouseId());
            houseCard.setDescription(visit.getHouseDescription());
            visit.setHouse(houseCard);

            return visit;
        } else {
            throw new Exception("Destination not found in visit.");
        }
    }

    /**
     * Sets no id, image, log, status or complex id; the house card is attached only when a house
     * is given.
     */
    private Visit buildVisitFromUser(User user, House house, String externalRef) {
        Visit visit = new Visit();

        visit.setExternalRef(externalRef);

        HouseCard houseCard = new HouseCard();
        // Set selected house
        if (house != null) {
            visit.setHouseId(house.getId());
            visit.setHouseDescription(house.getNumber() + " " + house.getStreet());
            houseCard.setId(house.getId());
            houseCard.setDescription(house.getNumber() + " " + house.getStreet());
            visit.setHouse(houseCard);
        }
        // The visitor is made new from the user: cell, email and id are copied, and the first name
        // alone becomes the name.
        Visitor visitor = new Visitor();
        visitor.setCell(user.getCell());
        visitor.setEmail(user.getEmail());
        visitor.setId(user.getId());
        visitor.setName(user.getFirstName());
        visit.setVisitor(visitor);

        return visit;
    }

    /**
     * The Exit is built from the visit and given a new client-side key under exits; nothing is
     * written until one of the save methods runs.
     */
    public Exit buildExitFromVisit(Visit visit) {
        Exit exit = new Exit(visit);

        exit.setId(FirebaseDatabase.getInstance().getReference().child("exits").push().getKey());

        return exit;
    }

    /**
     * Process information common to both visits and exits
     */
    private void applyVisitCommonInformation(VisitExitBase visit) {
        // getLoggedOnUser must return a user, since the guard id and description come from it.
        User user = this.mSecurity.getLoggedOnUser();

        // Every saved record starts with no warning, whatever value it held before.
        visit.setHasWarning(false);
        visit.setGuardId(user.getId());
        visit.setGuardDescription(user.getFirstName());
        // The logged-in complex replaces any complex id set by the builders, and the save methods
        // use this value in their listing paths.
        visit.setComplexId(this.mSecurity.getLoggedIntoComplexId());

        // Set visit location if one is available
        if (LocationService.getInstance().getLastLocation() != null) {
            // The location is copied only when a last fix exists; otherwise any location already
            // on the record is left as it is.
            DeviceLocation location = new DeviceLocation();
            location.setLatitude(LocationService.getInstance().getLastLocation().getLatitude());
            location.setLongitude(LocationService.getInstance().getLastLocation().getLongitude());

            visit.setLocation(location);
        }

        // If selected visit has a visitor attached then set name of visit to match visitor name
        if (visit.getVisitor() != null && visit.getVisitor().getName() != null) {
            // Name and registration are copied only when present, so a record with no visitor name
            // keeps whatever name it already had.
            visit.setName(visit.getVisitor().getName());
        }

        // If selected visit has a vehicle attached then set registration of visit to match vehicle registration
        if (visit.getVehicle() != null && visit.getVehicle().getRegistration() != null) {
            visit.setRegistration(visit.getVehicle().getRegistration());
        }
    }

    /**
     * Save the visit to firebase and track if successfully added
     */
    private void saveVisitToFirebase(final Visit visit) {
        // Both the complex id and the complex object are needed: the id for paths and the object
        // for getUsesExit. If either is null the method returns without writing and without any
        // listener call.
        if (this.mSecurity.getLoggedIntoComplexId() != null && this.mSecurity.getLoggedIntoComplex() != null) {
            notifyProcessing(visit, false);
            // This must run before the map is built, because the complex id used in the listing
            // and match paths is the one it sets.
            applyVisitCommonInformation(visit);

            // Build visit card for easy addition to listings within lists where only the base information is required
            VisitCard card = new VisitCard();

            // All paths go into one map and one updateChildren call, which the database applies
            // atomically: the visit, its listing entries and its match entries are written
            // together or not at all.
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("/visits/" + visit.getId(), visit.toMap());
            // Both listing entries use the visit id as key; for house h3, complex c1 and visit v5
            // they are /houseVisits/h3/v5 and /complexVisits/c1/v5.
            childUpdates.put("/houseVisits/" + visit.getHouseId() + "/" + visit.getId(), card.toNewMap());
            childUpdates.put("/complexVisits/" + visit.getComplexId() + "/" + visit.getId(), card.toNewMap());

            // If this site is using exit points then we need to build a list of all the critical matching elements for quick lookup
            if (this.mSecurity.getLoggedIntoComplex().getUsesExit()) {
                // Add visitor matches if present
                if (visit.getVisitor() != null) {
                    Visitor visitor = visit.getVisitor();

                    // Build list of user based matching elements
                    if (!visitor.getId().equals("") && !visitor.getId().equals(null)) {
                        // Each index entry is visitsToMatch/{complex}/{type}/{value}/{visitId}
                        // holding a server timestamp; visitor id u9 gives
                        // /visitsToMatch/c1/userId/u9/v5. Visitor id, name and id number must be
                        // non-null here, since equals is called on them.
                        childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "userId/" + visitor.getId() + "/" + visit.getId(), ServerValue.TIMESTAMP);
                    }
                    if (!visitor.getName().equals("") && !visitor.getName().equals(null)) {
                        // Names go into the path through matchKey, as the database does not allow
                        // '.', '#', '$', '[' or ']' in keys.
                        childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "userName/" + matchKey(visitor.getName()) + "/" + visit.getId(), ServerValue.TIMESTAMP);
                    }
                    if (!visitor.getIdNumber().equals("") && !visitor.getIdNumber().equals(null)) {
                        childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "userIdNumber/" + visitor.getIdNumber() + "/" + visit.getId(), ServerValue.TIMESTAMP);
                    }
                }

                // Add vehicle matches if present
                if (visit.getVehicle() != null) {
                    Vehicle vehicle = visit.getVehicle();

                    // The registration must be non-null as well, and is used as the key segment as
                    // it is, without matchKey.
                    if (!vehicle.getRegistration().equals("") && !vehicle.getRegistration().equals(null)) {
                        childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "registration/" + vehicle.getRegistration() + "/" + visit.getId(), ServerValue.TIMESTAMP);
                    }
                }

                // Add preapproval id to quick match list if available
                if (!visit.getPreapprovalIdForVisit().equals("")) {
                    // This entry lets an exit made from the same pre-approval find the visit
                    // through its pre-approval id alone.
                    childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "preApproval/" + visit.getPreapprovalIdForVisit() + "/" + visit.getId(), ServerValue.TIMESTAMP);
                }

                // Add external refs if available
                if (visit.getExternalRef() != null && !visit.getExternalRef().equals("")) {
                    // External refs are indexed under passport, the segment findMatchingExit
                    // searches for an exit's external ref.
                    childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "passport/" + visit.getExternalRef() + "/" + visit.getId(), ServerValue.TIMESTAMP);
                }
            }

            DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

            // Online, success and failure are both reported from the completion listener; offline,
            // the update is handed to the client without waiting and completion is reported at
            // once.
            if (this.mSecurity.getIsOnLine()) {
                rootRef.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            SharedPreferenceHelper.makeABeep();
                            notifyComplete(visit, false);
                        } else {
                            Exception result = task.getException();
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, result.getMessage());
                            }

                            SharedPreferenceHelper.makeABoop();
                            notifyError(result.getLocalizedMessage());
                        }
                    }
                });
            } else {
                rootRef.updateChildren(childUpdates);

                SharedPreferenceHelper.makeABeep();
                notifyComplete(visit, false);
            }
        }
    }

    private void saveExitToFirebase(final Exit exit) {
        // Plain exits need only the complex id, not the complex object, because no visitsToMatch
        // entries are written for them.
        if (this.mSecurity.getLoggedIntoComplexId() != null) {
            // The exit needs a non-empty id, which buildExitFromVisit provides.
            if (!exit.getId().equals("") && exit.getId() != null) {
                notifyProcessing(exit, true);
                applyVisitCommonInformation(exit);

                // Build visit card for easy addition to listings within lists where only the base information is required
                VisitCard card = new VisitCard();

                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("/exits/" + exit.getId(), exit.toMap());
                // The exit goes to exits and to its complex's complexExits listing; no houseVisits
                // or visitsToMatch entries are touched.
                childUpdates.put("/complexExits/" + exit.getComplexId() + "/" + exit.getId(), card.toNewMap());

                DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

                if (this.mSecurity.getIsOnLine()) {
                    rootRef.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                SharedPreferenceHelper.makeABeep();
                                notifyComplete(exit, true);
                            } else {
                                Exception result = task.getException();
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, result.getMessage());
                                }

                                SharedPreferenceHelper.makeABoop();
                                notifyError(result.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    rootRef.updateChildren(childUpdates);

                    SharedPreferenceHelper.makeABeep();
                    notifyComplete(exit, true);
                }
            } else {
                SharedPreferenceHelper.makeABoop();
                notifyError("Invalid Exit Identifier.");
            }
        }
    }

    private void saveExitToFirebaseWithMatchingVisit(VisitMatchResult match) {
        // As with plain exits, nothing happens at all when no complex id is logged in.
        if (this.mSecurity.getLoggedIntoComplexId() != null) {
            Visit visit = match.getVisit();
            Exit exit = match.getExit();

            if (!exit.getId().equals("") && exit.getId() != null) {
                // The exit is linked to the matched visit before common information is applied and
                // before toMap runs, so the link is part of the stored exit.
                exit.setVisitId(visit.getId());
                notifyProcessing(exit, true);
                applyVisitCommonInformation(exit);

                // Build visit card for easy addition to listings within lists where only the base information is required
                VisitCard card = new VisitCard();

                // One atomic update both stores the exit and closes the visit; deep paths such as
                // visits/{id}/status change only those leaves and leave the rest of the visit as
                // stored.
                Map<String, Object> childUpdates = new HashMap<>();
                // Update exit
                childUpdates.put("/exits/" + exit.getId(), exit.toMap());
                childUpdates.put("/complexExits/" + exit.getComplexId() + "/" + exit.getId(), card.toNewMap());

                // Update visit details to show that we have an exit
                childUpdates.put("/visits/" + visit.getId() + "/exit/id", exit.getId());
                // The exit time and the log time both use the server timestamp, so they come from
                // the database clock rather than the device.
                childUpdates.put("/visits/" + visit.getId() + "/exit/time", ServerValue.TIMESTAMP);
                childUpdates.put("/visits/" + visit.getId() + "/exit/match", match.getMatch());

                // Update overall status of visit
                childUpdates.put("/visits/" + visit.getId() + "/status", "exited");
                // The exit log entry sits under the fixed key exited and holds the guard id that
                // applyVisitCommonInformation set on the exit.
                childUpdates.put("/visits/" + visit.getId() + "/log/" + "exited" + "/userId", exit.getGuardId());
                childUpdates.put("/visits/" + visit.getId() + "/log/" + "exited" + "/time", ServerValue.TIMESTAMP);
                childUpdates.put("/visits/" + visit.getId() + "/log/" + "exited" + "/method", "guard-app");
                childUpdates.put("/visits/" + visit.getId() + "/log/" + "exited" + "/exitMatch", match.getMatch());
                childUpdates.put("/visits/" + visit.getId() + "/log/" + "exited" + "/exitId", exit.getId());

                // Update visit across various reference tables
                childUpdates.put("/complexVisits/" + visit.getComplexId() + "/" + visit.getId() + "/changeFlag", ServerValue.TIMESTAMP);
                // changeFlag gets a fresh timestamp on both listing entries, so those entries
                // change along with the visit without the card being rewritten.
                childUpdates.put("/houseVisits/" + visit.getHouseId() + "/" + visit.getId() + "/changeFlag", ServerValue.TIMESTAMP);

                // Remove matching visit entries if they exist
                if (visit.getVisitor() != null) {
                    // A null value at a path deletes it in updateChildren; removing the visit's
                    // index entries means later match runs no longer list it as a candidate.
                    Visitor visitor = visit.getVisitor();

                    // Keys are rebuilt as saveVisitToFirebase wrote them, from the visit's own
                    // complex id and with names through matchKey; a key built any other way would
                    // leave the old entry in place.
                    if (!visitor.getId().equals(null) && !visitor.getId().equals("")) {
                        childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "userId/" + visitor.getId() + "/" + visit.getId(), null);
                    }
                    if (!visitor.getIdNumber().equals(null) && !visitor.getIdNumber().equals("")) {
                        childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "userIdNumber/" + visitor.getIdNumber() + "/" + visit.getId(), null);
                    }
                    if (!visitor.getName().equals(null) && !visitor.getName().equals("")) {
                        childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "userName/" + matchKey(visitor.getName()) + "/" + visit.getId(), null);
                    }
                }
                if (visit.getVehicle() != null) {
                    Vehicle vehicle = visit.getVehicle();

                    if (!vehicle.getRegistration().equals(null) && !vehicle.getRegistration().equals("")) {
                        childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "registration/" + vehicle.getRegistration() + "/" + visit.getId(), null);
                    }
                }
                if (!visit.getPreapprovalIdForVisit().equals("")) {
                    childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "preApproval/" + visit.getPreapprovalIdForVisit() + "/" + visit.getId(), null);
                }
                // Remove external refs if available
                if (visit.getExternalRef() != null && !visit.getExternalRef().equals("")) {
                    childUpdates.put("/visitsToMatch/" + visit.getComplexId() + "/" + "passport/" + visit.getExternalRef() + "/" + visit.getId(), null);
                }

                DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

                // Same online and offline handling as the other saves: wait for the server when
                // online, report completion at once when offline.
                if (this.mSecurity.getIsOnLine()) {
                    rootRef.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                SharedPreferenceHelper.makeABeep();
                                notifyComplete(exit, true);
                            } else {
                                Exception result = task.getException();
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, result.getMessage());
                                }

                                SharedPreferenceHelper.makeABoop();
                                notifyError(result.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    rootRef.updateChildren(childUpdates);

                    SharedPreferenceHelper.makeABeep();
                    notifyComplete(exit, true);
                }

            } else {
                SharedPreferenceHelper.makeABoop();
                notifyError("Invalid Exit Identifier.");
            }
        }
    }

    /**
     * Runs after each helper reports and proceeds only once all of them are done. A helper that
     * reports an error counts as done with no matches, so the run still completes.
     */
    private void getMatchingVisitDetailIfDone(Exit exit) {
        // Finished helpers are counted on every call. With three helpers, the first two reports
        // find one and then two done and return; only the third finds three of three and goes on.
        int matchTotal = this.mMatchHelpers.size();
        int matchCounter = 0;

        for (MatchHelper matchHelper: this.mMatchHelpers) {
            if (matchHelper.isDone()) {
                matchCounter++;
            }
        }

        if (matchCounter == matchTotal) {
            // Get visit details of all potential matching visits
            if (this.mMatchVisitIds.size() > 0) {
                // The walk starts at the last index and counts down to 0, one read at a time.
                tryGetVisits(this.mMatchVisitIds, exit, this.mMatchVisitIds.size() - 1);
            } else {
                // No candidate ids means the run ends here with an empty results list, which
                // differs from the null delivered when a run is refused.
                setIsBusyMatchingExit(false);
                this.mListener.onMatchFoundForExit(this.mMatchResults);
            }
        }
    }

    /**
     * Duplicates are skipped, so a visit found by both its userId and its registration is read
     * only once. The method is synchronized so each contains check and add happen together.
     */
    private synchronized void addMatches(List<String> matches) {
        for (String visitId : matches) {
            if (!this.mMatchVisitIds.contains(visitId)) {
                this.mMatchVisitIds.add(visitId);
            }
        }
    }

    /**
     * A visitor's name as one visitsToMatch key: each character the database refuses in keys is
     * written as '%' and its hex code, e.g. "J. Smith" as "J%2E Smith".
     */
    private static String matchKey(String name) {
        // None of the replacement strings contains a character replaced later, so the order of the
        // replace calls does not change the result.
        return name.replace(".", "%2E").replace("#", "%23").replace("$", "%24").replace("[", "%5B").replace("]", "%5D");
    }

    /**
     * No helper is made for an empty value, so that match type adds nothing to the count of
     * helpers that must finish.
     */
    private void buildMatchHelpers(String matchType, String matchValue, final Exit exit) {
        if (!matchValue.equals(null) && !matchValue.equals("")) {
            // Each helper is scoped by the exit's complex id and given one match type and value;
            // its callback treats a null status with a list as the candidate visit ids.
            this.mMatchHelpers.add(new MatchHelper(exit.getComplexId(), matchType, matchValue, new IGenericCallback() {
                @Override
                public void allDone(Object completeMatches, String status) {
                    // Errors go to the listener and the run goes on without this helper's matches.
                    if (status == null) {
                        if (completeMatches != null) {
                            try {
                                // The data is cast to a list of visit ids and merged before the
                                // completion check runs.
                                addMatches((List<String>) completeMatches);

                                getMatchingVisitDetailIfDone(exit);
                            } catch (Exception e) {
                                mListener.onError(e.getLocalizedMessage());
                            }
                        } else {
                            // A null list without an error is reported, yet still counts toward
                            // completion.
                            mListener.onError("Matches are null.");
                            getMatchingVisitDetailIfDone(exit);
                        }
                    } else {
                        mListener.onError(status);
                        getMatchingVisitDetailIfDone(exit);
                    }
                }
            }));
        }
    }

    /**
     * Shared callback for entry codes: once the pre-approval is loaded and valid, a visit is built
     * with mSelectedHouse and saved like any other visit.
     */
    private IGenericCallback mPreApprovalCallback = new IGenericCallback() {
        @Override
        public void allDone(Object object, String status) {
            if (status == null) {
                // Process pre-approval
                PreApproval preapproval = (PreApproval) object;

                if (preapproval.isValid(mSecurity.getLoggedIntoComplexId())) {
                    try {
                        Visit visit = buildVisitFromApproval(preapproval, mSelectedHouse, null);
                        saveVisitToFirebase(visit);
                    } catch (Exception e) {
                        notifyError(e.getLocalizedMessage());
                    }
                } else {
                    SharedPreferenceHelper.makeABoop();
                    notifyError("Pre-approval is invalid");
                }
            } else {
                SharedPreferenceHelper.makeABoop();
                notifyError("Pre-approval Error:" + status);
            }
        }
    };
    /**
     * Shared callback for exit codes: the visit built from the pre-approval is never saved; it
     * only serves as the source the new Exit is built from, and that exit starts a match run.
     */
    private IGenericCallback mPreApprovalCallbackExit = new IGenericCallback() {
        @Override
        public void allDone(Object object, String status) {
            if (status == null) {
                // Process pre-approval
                PreApproval preapproval = (PreApproval) object;

                if (preapproval.isValid(mSecurity.getLoggedIntoComplexId())) {
                    try {
                        Visit visit = buildVisitFromApproval(preapproval, mSelectedHouse, null);
                        Exit exit = buildExitFromVisit(visit);
                        // Results arrive through onMatchFoundForExit rather than a completion
                        // call, and when a match run is already busy this exit is dropped without
                        // any callback.
                        findMatchingExit(exit);
                    } catch (Exception e) {
                        notifyError(e.getLocalizedMessage());
                    }
                } else {
                    SharedPreferenceHelper.makeABoop();
                    notifyError("Pre-approval is invalid");
                }
            } else {
                SharedPreferenceHelper.makeABoop();
                notifyError("Pre-approval Error:" + status);
            }
        }
    };
}
