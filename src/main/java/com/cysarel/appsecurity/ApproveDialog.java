/*
 * Shows the approval dialog for one visit entry or exit and tracks the Firebase Realtime Database
 * record at visits/<id> or exits/<id>, reflecting its status with an icon, a message and a
 * stopwatch that runs while the status is "pending". The constructor wires things in order: it
 * builds the view, shows the waiting text, registers the status listener, then loads the logged-in
 * complex's IoT devices and their hubs, and connects one IotHubService per hub. Hub callbacks
 * arrive through the IMqtt methods, which update device state and refresh the list. onExecuteTopic
 * publishes MQTT commands only when the latest visit status is "approved". Callers set the button
 * listener with setOnClickListeners before getAlertDialog, and call cleanUp on close to stop the
 * timer, disconnect hubs and remove the status listener.
 */
package com.cysarel.appsecurity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.Interfaces.IMqtt;
import com.cysarel.appsecurity.helper.MqttHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.IotDevice;
import com.cysarel.appsecurity.model.IotHub;
import com.cysarel.appsecurity.model.IotHubService;
import com.cysarel.appsecurity.model.Visit;
import com.cysarel.appsecurity.model.VisitExitBase;
import com.cysarel.appsecurity.security.SecurityService;
import com.cysarel.appsecurity.ui.adapter.IotDeviceRecyclerViewAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * This is the area handles taking care of visits and adds approval dialog,
 *      connection to iot devices.
 */
class ApproveDialog implements IMqtt {
    /**
     * Every setup step writes into this builder. getAlertDialog builds from whatever it holds at
     * that moment, so settings applied afterwards do not reach a dialog that has already been
     * created.
     */
    private final AlertDialog.Builder mBuilder;
    /**
     * Chooses between the visits/ and exits/ database paths. It also decides whether the warning
     * button is shown and which waiting message appears.
     */
    private final Boolean mIsEntry;
    /**
     * Key appended to visits/ or exits/ for the status listener. sendWarning refuses to write when
     * it is empty.
     */
    private final String mCurrentVisitId;
    /**
     * Supplies the online flag, the logged-on user for log entries and the logged-in complex whose
     * IoT devices are listed.
     */
    private final SecurityService.SecurityServiceInterface mSecurity;

    private ImageView mApproveIcon;
    private TextView txtWaitForApproval;
    private TextView txtSeconds;
    private Button btnSendWarning;
    private Button btnNoResponse;
    private Context mContext;
    private ValueEventListener mApprovalValueEventListener;
    private Query mApprovalQuery;
    /**
     * Whole seconds since the stopwatch last started. The value is kept after stopping so the
     * "Waited for" text shows the final count.
     */
    private int mSeconds;
    private Date mStartTime;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructed
     * the dialog. Timer ticks and MQTT callbacks route their view updates through it.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the first status snapshot arrives. While it is null, setVisitState and
     * sendWarning write nothing and onExecuteTopic refuses to publish.
     */
    private Visit mVisit;

    //Iot implementation
    private RecyclerView mRecyclerIOT;
    private IotDeviceRecyclerViewAdapter mAdapterIOT;
    /**
     * The adapter holds this same list instance. Devices are added or updated in place and then
     * announced with notifyDataSetChanged instead of being handed over again.
     */
    private List<IotDevice> mIotDevices = new ArrayList<>();
    /**
     * Holds at most one service per hub id, because manageHubs skips hubs already present.
     */
    private List<IotHubService> mIotHubs = new ArrayList<>();

    ApproveDialog(Context context, String title, String visitId, Boolean isEntry,
                  SecurityService.SecurityServiceInterface security){
        // The dialog theme comes from the light-theme preference and is fixed when the builder is
        // created, so it is chosen before any other setup.
        if(SharedPreferenceHelper.getUseLightTheme(context))
            mBuilder = new AlertDialog.Builder(context, R.style.AppTheme_Light_Dialog);
        else
            mBuilder = new AlertDialog.Builder(context, R.style.AppTheme_Dark_Dialog);

        // Must be assigned before showWaiting, which asks it for the online state.
        mSecurity = security;

        //Call the UI setup to set up the dialog elements
        setupDialogView(context, title);

        //Set values that will be used later
        mCurrentVisitId = visitId;
        // Set before showWaiting and before the listeners, because both showWaiting and showStatus
        // read it to choose text and button visibility.
        mIsEntry = isEntry;

        //Show the waiting message on the UI
        showWaiting();

        //Register the listeners
        if (isEntry)
            waitForVisitApproval();
        else
            waitForExitApproval();

        //Connect to the iot hubs and devices
        getComplexIotDevices();
    }

    /**
     * Link up the dialog card to the UI controls and set them up
     * @param title: The calling object dialog title
     */
    private void setupDialogView(Context context, String title) {
        // Inflated with a null parent because the builder hosts the view, so any layout params on
        // the root element are not applied.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.approval_dialog, null);
        mContext = context;

        // Set dialog values
        mBuilder.setTitle(title);

        // Set the controls
        btnSendWarning  = dialogView.findViewById(R.id.Approve_btnSendWarning);
        // Both action buttons start disabled. showStatus enables them once a status arrives from
        // the database.
        btnSendWarning.setOnClickListener(v -> sendWarning());
        btnSendWarning.setEnabled(false);

        btnNoResponse  = dialogView.findViewById(R.id.Approve_btnNoResponse);
        // Writes the "noresponse" status through setVisitState. The resulting change comes back
        // through the status listener, which updates the icon and stops the timer.
        btnNoResponse.setOnClickListener(v -> setVisitState("noresponse"));
        btnNoResponse.setEnabled(false);

        txtWaitForApproval = dialogView.findViewById(R.id.Approve_txtWaitForApproval);
        mApproveIcon  = dialogView.findViewById(R.id.Approve_imgResultIcon);
        txtSeconds = dialogView.findViewById(R.id.Approve_txtTimer);

        //Iot implementation
        //Iot list controls
        mRecyclerIOT = dialogView.findViewById(R.id.Approve_lvIotDevices);

        // By Setting this to true, the layout size will be optimized.
        mRecyclerIOT.setHasFixedSize(true);

        // This will hold the layout of the list items.
        RecyclerView.LayoutManager layoutManagerIOT = new LinearLayoutManager(mContext);
        mRecyclerIOT.setLayoutManager(layoutManagerIOT);

        // Create an adapter to hold the items for the list.
        // The constructor takes in a list of iot devices.
        mAdapterIOT = new IotDeviceRecyclerViewAdapter(mIotDevices, this);
        mRecyclerIOT.setAdapter(mAdapterIOT);

        mBuilder.setView(dialogView);
    }

    /**
     * This sets and controls the clicks on the button in the dialog parent and draws the UI
     *  look in the way the calling object normally expects so that it is all consistent with app.
     * @param click: This overrides (re-uses) the clicks that would have been on the parents buttons
     */
    void setOnClickListeners(DialogInterface.OnClickListener click){
        // DONE reuses the caller's listener, so the dialog behaves the same way the calling screen
        // expects.
        mBuilder.setPositiveButton("DONE", click);

        // Capture if back is pressed so done occurs the same as it would on the main screen
        mBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP of an uncanceled back press means one press fires the
                // listener once. Returning true consumes the key so the dialog's default cancel
                // does not run. The listener receives 0 as its which argument, while the DONE
                // button passes BUTTON_POSITIVE (-1).
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    click.onClick(dialog,0);
                    return true;
                }
                return false;
            }});
    }

    /**
     * Show that we waiting for a message from the sever
     */
    private void showWaiting(){
        // The offline message takes priority. When online, entries and exits get different waiting
        // messages.
        String waitingText = "";

        if(!mSecurity.getIsOnLine())
            waitingText = mContext.getResources().getString(R.string.visitWaitForOfflineApprovalMessage);
        else{
            if(mIsEntry)
                waitingText = mContext.getResources().getString(R.string.visitWaitForOnlineApprovalMessage);
            else
                waitingText = mContext.getResources().getString(R.string.visitWaitForApprovalMessage);

        }

        txtWaitForApproval.setText(waitingText);

        // The warning button stays disabled until a status arrives. For exits it is hidden
        // entirely.
        if(mIsEntry) {
            btnSendWarning.setEnabled(false);
            btnSendWarning.setVisibility(View.VISIBLE);
        }
        else {
            btnSendWarning.setEnabled(false);
            btnSendWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Register the listener to wait for the visit status to change
     */
    private void waitForVisitApproval(){
        // A value listener fires once with the current record and again on every change, until
        // cleanUp removes it.
        mApprovalQuery = FirebaseDatabase.getInstance().getReference().child("visits/" + mCurrentVisitId);

        mApprovalValueEventListener = new ValueEventListener() {
            // retrieve the results here...
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each update replaces mVisit, so later button presses and IoT commands act on the
                // latest status.
                mVisit = new Visit(dataSnapshot);
                showStatus(mVisit);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // When the listener is cancelled, only the result icon is hidden. The waiting text
                // and timer text stay as they were.
                mApproveIcon.setVisibility(View.GONE);
            }
        };

        mApprovalQuery.addValueEventListener(mApprovalValueEventListener);
    }

    /**
     * Register the listener to wait for the exit status to change
     */
    private void waitForExitApproval(){

        // Same flow as waitForVisitApproval, but on the exits/ path. The snapshot is still parsed
        // as a Visit.
        mApprovalQuery = FirebaseDatabase.getInstance().getReference().child("exits/" + mCurrentVisitId);

        mApprovalValueEventListener = new ValueEventListener() {
            // retrieve the results here...
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mVisit = new Visit(dataSnapshot);
                showStatus(mVisit);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                mApproveIcon.setVisibility(View.GONE);
            }
        };

        mApprovalQuery.addValueEventListener(mApprovalValueEventListener);
    }

    /**
     * Update the dialog with an icon and message from the returned status
     * @param visit: The alerted visit
     */
    private void showStatus(VisitExitBase visit) {
        // Any status arrival enables the warning button for entries. For exits the button is kept
        // disabled and hidden.
        txtWaitForApproval.setText(getStateDescription(visit.getStatus()));

        if(mIsEntry) {
            btnSendWarning.setEnabled(true);
            btnSendWarning.setVisibility(View.VISIBLE);
        }
        else {
            btnSendWarning.setEnabled(false);
            btnSendWarning.setVisibility(View.GONE);
        }

        // Only "pending" starts the stopwatch and allows a no-response press. Every other status,
        // including unknown ones, stops the timer and disables that button. A repeated "pending"
        // update restarts the count from zero, because startTimer stops the old timer and
        // initializeTimerTask resets the start time.
        switch (visit.getStatus()){
            case "approved":
                mApproveIcon.setImageResource(R.drawable.ic_check_approved);
                btnNoResponse.setEnabled(false);
                stopTimer();
                break;

            case "pending":
                mApproveIcon.setImageResource(R.drawable.ic_help_circle_outline_yellow);
                btnNoResponse.setEnabled(true);
                startTimer();
                break;

            case "rejected":
                mApproveIcon.setImageResource(R.drawable.ic_close_red);
                btnNoResponse.setEnabled(false);
                stopTimer();
                break;

            case "noresponse":
                mApproveIcon.setImageResource(R.drawable.ic_call_missed_yellow);
                btnNoResponse.setEnabled(false);
                stopTimer();
                break;

            default:
                mApproveIcon.setImageResource(R.drawable.ic_help_circle_outline);
                btnNoResponse.setEnabled(false);
                stopTimer();
        }
    }

    /**
     * Remove the listener for the dialog when closed
     */
    void cleanUp() {
        // A visit closed while pending would keep its timer posting to the closed dialog.
        stopTimer();

        //Kill iot connections
        for (IotHubService hubService : mIotHubs) {
            // Drops each hub connection opened in manageHubs so no further MQTT callbacks update
            // this dialog.
            hubService.disconnect();
        }

        // Removing the listener stops later database changes from calling showStatus on views of a
        // closed dialog.
        if(mApprovalQuery != null) {
            if(mApprovalValueEventListener != null) {
                mApprovalQuery.removeEventListener(mApprovalValueEventListener);
                mApprovalQuery = null;
            }
            mApprovalQuery = null;
        }
    }

    /**
     * Returns a string description based on the visit state
     * @param state: The returned visit state
     */
    private String getStateDescription(String state) {
        // Builds the text from the status. For example, "rejected" becomes "Transaction was
        // rejected". An unknown status such as "closed" keeps its raw value and becomes
        // "Transaction closed". "pending" returns a waiting message directly, without the prefix.
        switch (state){
            case "approved":
                state = "was approved";
                break;

            case "pending":
                if(mSecurity.getIsOnLine()) {
                    if(mIsEntry)
                        return mContext.getResources().getString(R.string.visitWaitForOnlineApprovalMessage);
                    else
                        return mContext.getResources().getString(R.string.visitWaitForApprovalMessage);
                }
                else
                    return mContext.getResources().getString(R.string.visitWaitForOfflineApprovalMessage);

            case "rejected":
                state = "was rejected";
                break;

            case "noresponse":
                state = "had no response";
                break;

            default:
                break;
        }

        state = String.format("Transaction %s", state);

        return state;
    }

    /**
     * Modifies the visit object state and log in the database
     * @param state: The new state the visit should take
     */
    private void setVisitState(String state){

        // One multi-path updateChildren call writes the status, a log entry keyed by the state,
        // and the change flags in the house and complex indexes, so they are applied together. For
        // id "v1" and state "noresponse", the log path is /visits/v1/log/noresponse/userId.
        // Setting the same state again overwrites that log entry. ServerValue.TIMESTAMP is filled
        // in by the server.
        if(mVisit != null) {
            final Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("/visits/" + mVisit.getId() + "/status", state);
            childUpdates.put("/visits/" + mVisit.getId() + "/log/" + state + "/userId", mSecurity.getLoggedOnUser().getId());
            childUpdates.put("/visits/" + mVisit.getId() + "/log/" + state + "/time", ServerValue.TIMESTAMP);
            childUpdates.put("/visits/" + mVisit.getId() + "/log/" + state + "/method", "in-app");

            //Set the date changed for the visit
            childUpdates.put("/houseVisits/" + mVisit.getHouseId() + "/" + mVisit.getId() + "/changeFlag", ServerValue.TIMESTAMP);
            childUpdates.put("/complexVisits/" + mVisit.getComplexId() + "/" + mVisit.getId() + "/changeFlag", ServerValue.TIMESTAMP);

            // A success shows a toast. A failure shows the exception message only when an
            // exception is present.
            FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates).addOnCompleteListener(task -> {
                if(task.isSuccessful())
                    Toast.makeText(mContext,"Visit state set.",Toast.LENGTH_LONG).show();
                else {
                    if(task.getException() != null) {
                        Exception e = task.getException();
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Flags the visit for attention in the database
     */
    private void sendWarning(){
        // With no visit loaded yet, nothing is written and no toast is shown.
        if(mVisit != null) {
            btnSendWarning.setEnabled(true);

            if (!mCurrentVisitId.isEmpty()) {
                final Map<String, Object> childUpdates = new HashMap<>();
                // Marks the visit for attention and bumps the same change flags that setVisitState
                // uses, so house and complex views see the change.
                childUpdates.put("/visits/" + mVisit.getId() + "/hasWarning", true );

                //Set the date changed for the visit
                childUpdates.put("/houseVisits/" + mVisit.getHouseId() + "/" + mVisit.getId() + "/changeFlag", ServerValue.TIMESTAMP);
                childUpdates.put("/complexVisits/" + mVisit.getComplexId() + "/" + mVisit.getId() + "/changeFlag", ServerValue.TIMESTAMP);

                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates).addOnCompleteListener(task -> {
                    // The button is disabled when the write completes, whether it succeeded or
                    // failed.
                    btnSendWarning.setEnabled(false);
                    if(task.isSuccessful())
                        Toast.makeText(mContext,"Visit flagged for attention.", Toast.LENGTH_LONG).show();
                    else{
                        Exception e = task.getException();
                        if(e != null && e.getMessage() != null)
                            Toast.makeText(mContext,e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            } else {
                Toast.makeText(mContext,"No visit found to flag.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Start the timer that acts as a guide to a pending visit state
     */
    private void startTimer() {
        // Cancels any running timer first, so a second "pending" update does not leave two timers
        // ticking.
        stopTimer();

        mTimer = new Timer();

        //Set up the tasks to do
        initializeTimerTask();

        // Set task to perform and the timing intervals
        mTimer.schedule(mTimerTask,1000, 1000);
    }

    /**
     * Stop the time using for indicating how long the dialog has been waiting for
     */
    private void stopTimer() {
        // Writes "Waited for N seconds" using the last counted value before cancelling. If no tick
        // has happened yet, N is whatever mSeconds already held, which starts at 0.
        setTimerText(true);

        //Clean up the task
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        //Clean up the timer
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Set up the timer ticks to update the elapsed time similar to a stop watch
     *      and is used as a feedback to the operator seeing how long the dialog has been running
     */
    private void initializeTimerTask() {

        // Mark the start time
        mStartTime = new Date();

        //Set the timer ticks to call on post delayed
        mTimerTask = new TimerTask() {
            // Runs on the Timer thread, so the text update is posted to handler rather than
            // touching the view directly.
            public void run() {
                //use a handler to run a repeating task
                handler.post(new Runnable() {
                    public void run() {
                        // The elapsed time is in milliseconds and is divided as a long, which
                        // truncates. For example, 3500 ms gives 3 seconds.
                        long diff = (new Date().getTime() - mStartTime.getTime());

                        if(diff > 0) {
                            mSeconds = Math.round(diff / (1000));

                            //Update the screen with the elapsed seconds
                            setTimerText(false);
                        }
                    }
                });
            }
        };
    }

    /**
     * Get the reference to the dialog so that it can be called to the add the controls into the
     *          deflated document context
     * @return The reference to the alert dialog
     */
    AlertDialog getAlertDialog(){
        // Each call creates a new AlertDialog from the builder's current settings.
        return mBuilder.create();
    }

    /*
        Time Counting
     */

    /**
     * Current timer message showing the elapsed time
     * @param finished: Flag indicating if the timer ticks have stopped
     */
    private void setTimerText(boolean finished) {

        // Both strings are formatted with the default locale. The finished flag selects the
        // past-tense one.
        String timeMessage = String.format(Locale.getDefault(), "Waiting for %d seconds", mSeconds);
        String stopMessage = String.format(Locale.getDefault(), "Waited for %d seconds", mSeconds);

        if(finished)
            timeMessage = stopMessage;

        txtSeconds.setText(timeMessage);
    }

    /*
        Iot Implementation
     */
    private void getComplexIotDevices() {
        // Reads each device id listed on the logged-in complex at iot/devices/<id>, and passes
        // only the ones that exist on to getDevice.
        if (mSecurity.getLoggedIntoComplex() != null && mSecurity.getLoggedIntoComplex().getIotDevices() != null) {
            for (String iotDevice : mSecurity.getLoggedIntoComplex().getIotDevices()) {
                DatabaseReference onDeviceAddedReference = FirebaseDatabase.getInstance().getReference().child("iot/devices/" + iotDevice);

                onDeviceAddedReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {
                            String deviceId = dataSnapshot.getKey();
                            getDevice(deviceId);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }
        }
    }

    private void getDevice(String id) {

        FirebaseDatabase.getInstance().getReference().child("iot").child("devices").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The device is merged into the list before its hub is fetched. Every device
                // requests its hub, and manageHubs drops repeats.
                IotDevice device = new IotDevice(dataSnapshot);

                manageDevices(device);
                getHub(device.getIotHubId());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void getHub(String id) {

        FirebaseDatabase.getInstance().getReference().child("iot").child("hubs").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Parses the hub and hands it to manageHubs, which connects it if it is new.
                manageHubs(new IotHub(dataSnapshot));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * A device whose id matches an existing entry has its fields copied onto that entry, so the
     * adapter keeps the same objects. A new id is appended.
     */
    private void manageDevices(IotDevice device) {
        Boolean doesExist = false;
        for (IotDevice existing : mIotDevices) {
            if (existing.getId().equals(device.getId())) {
                doesExist = true;
                existing.setName(device.getName());
                existing.setState(device.getState());
                existing.setTopic(device.getTopic());
                existing.setValue(device.getValue());
                existing.setSubscribe(device.getSubscribe());
                existing.setType(device.getType());
                existing.setTriggerValue(device.getTriggerValue());
            }
        }
        if (!doesExist) {
            mIotDevices.add(device);
        }

        // The list is shown once it holds at least one device, and the adapter is refreshed after
        // every merge.
        if (mIotDevices.size() > 0)
            mRecyclerIOT.setVisibility(View.VISIBLE);
        else {
            mRecyclerIOT.setVisibility(View.GONE);
        }
        mAdapterIOT.notifyDataSetChanged();
    }

    /**
     * Keeps one IotHubService per hub id. Its connect result comes back through
     * onConnectionChanged, which then subscribes the hub's devices.
     */
    private void manageHubs(IotHub hub) {
        Boolean doesExist = false;
        for (IotHubService hubService : mIotHubs) {
            if (hubService.getmHub().getId().equals(hub.getId())) {
                doesExist = true;
            }
        }
        if (!doesExist) {
            IotHubService hubService = new IotHubService(hub, this, mContext, mSecurity);
            mIotHubs.add(hubService);
            hubService.connect();
        }
    }

    /**
     * Returns the MQTT helper of the loaded hub whose id matches the device's hub id. It returns
     * null when that hub has not been loaded yet.
     */
    private MqttHelper getService(IotDevice device) {
        MqttHelper mqtt = null;
        for (IotHubService hubService : mIotHubs) {
            if (device.getIotHubId().equals(hubService.getmHub().getId())) {
                mqtt = hubService.getmService();
            }
        }
        return mqtt;
    }

    /**
     * Returns the last device whose command topic equals the given topic, or null if none match.
     */
    private IotDevice getIotDeviceByTopic(String topic) {
        IotDevice match = null;
        for (IotDevice device : mIotDevices) {
            if (device.getTopic().equals(topic)) {
                match = device;
            }
        }
        return match;
    }

    /**
     * Posting lets the Timer thread in onExecuteTopic update device state and refresh the list
     * through handler.
     */
    private void setStateOnUI(IotDevice device, String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                device.setState(message);
                mAdapterIOT.notifyDataSetChanged();
            }
        });
    }

    private void subscribeIotDevices(IotHub iotHub) {
        for (IotDevice device : mIotDevices) {
            // Only devices that have a non-empty subscribe topic and belong to this hub are
            // subscribed. Their state shows "..." until a message arrives.
            if (device.getSubscribe() != null && !device.getSubscribe().equals("")) {
                if (device.getIotHubId().equals(iotHub.getId())) {
                    device.setState("...");
                    try {
                        // Subscribes with QoS 2. Both a failed subscribe and a thrown
                        // MqttException store the error as the device's hub message and clear its
                        // hub state.
                        getService(device).mqttAndroidClient.subscribe(device.getSubscribe(), 2).setActionCallback(new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                // Publish an empty message on the device topic once subscribed
                                MqttMessage message = new MqttMessage();
                                message.setPayload("".getBytes());
                                try {
                                    getService(device).mqttAndroidClient.publish(device.getTopic(), message);
                                } catch (MqttException e) {
                                    device.setHubMessage(e.getMessage());
                                    device.setHubState("");
                                }
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                device.setHubMessage(exception.getMessage());
                                device.setHubState("");
                            }
                        });
                    } catch (MqttException ex) {
                        device.setHubMessage(ex.getMessage());
                        device.setHubState("");
                    }
                }
            }
        }
        mAdapterIOT.notifyDataSetChanged();
    }

    @Override
    public void onConnectionChanged(IotHub hub, String connectionState, String errorMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (IotDevice device : mIotDevices) {
                    if (device.getIotHubId().equals(hub.getId())) {
                        if (!errorMessage.equals("")) {
                            device.setHubState("error");
                            device.setHubMessage(errorMessage);
                        } else {
                            device.setHubState(connectionState);
                            device.setHubMessage(connectionState);
                        }
                    }
                }
                // Subscriptions are only made once the hub reports "connected", once for all its
                // devices.
                if (errorMessage.equals("") && connectionState.equals("connected")) {
                    subscribeIotDevices(hub);
                }
                mAdapterIOT.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMessageSent(IotHub hub, String topic, String message) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Callbacks with an empty topic are ignored. A device that already has a state
                // shows "->" plus its value; one without a state shows "sending".
                if (!topic.equals("")) {
                    IotDevice device = getIotDeviceByTopic(topic);
                    if (device != null) {
                        if (device.getState() != null && !device.getState().equals(""))
                            device.setState("->" + device.getValue());
                        else
                            device.setState("sending");

                        mAdapterIOT.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onMessageReceived(IotHub hub, String topic, String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every device whose subscribe topic matches takes the payload as its state.
                // setStateOnUI posts again, so the state changes on a later handler turn and
                // refreshes the list itself.
                for (IotDevice device : mIotDevices) {
                    if (device.getSubscribe().equals(topic)) {
                        setStateOnUI(device, message);
                    }
                }
                mAdapterIOT.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onExecuteTopic(final IotDevice device) {
        // Commands are refused with a toast until the latest visit status is "approved". A missing
        // service or client does nothing and shows no message.
        if (mVisit != null && mVisit.getStatus().equals("approved")) {
            final MqttHelper service = getService(device);
            if (service != null) {
                if (service.mqttAndroidClient != null) {
                    if (service.mqttAndroidClient.isConnected()) {
                        String topic = device.getTopic();
                        try {
                            // For a trigger, the value is sent immediately and the trigger value
                            // follows 3000 ms later on a separate Timer. For example, value "1"
                            // and trigger value "0" show "->1" now and "->0" three seconds later.
                            if (device.getType().equals("trigger")) {
                                setStateOnUI(device, "->" + device.getValue());
                                MqttMessage message = new MqttMessage();
                                message.setPayload(device.getValue().getBytes());
                                getService(device).mqttAndroidClient.publish(topic, message);

                                // Send the trigger value after a delay
                                Timer timer = new Timer();
                                TimerTask tt = new TimerTask() {
                                    @Override
                                    public void run() {
                                        try {
                                            setStateOnUI(device, "->" + device.getTriggerValue());
                                            MqttMessage message = new MqttMessage();
                                            message.setPayload(device.getTriggerValue().getBytes());
                                            getService(device).mqttAndroidClient.publish(topic, message);
                                        } catch (final MqttException e) {
                                            // This code runs on the Timer thread, which has no
                                            // Looper for a Toast, so the message is handed to a
                                            // Handler on the main Looper.
                                            Handler mainHandler = new Handler(Looper.getMainLooper()) {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            };
                                            mainHandler.sendEmptyMessage(0);
                                            Log.w("Debug 2", e.getMessage());
                                        }
                                    }
                                };
                                timer.schedule(tt, 3000);

                            }

                            // For a toggle, the trigger value is sent when the current state
                            // equals the value, and the value is sent otherwise. For example, with
                            // value "on" and trigger value "off", state "on" sends "off", while
                            // state "off" or "..." sends "on". The "->" state set here never
                            // equals the raw value, so the next send only switches after a
                            // subscribed message has set the raw state.
                            if (device.getType().equals("toggle")) {
                                String tempMessage = device.getValue();
                                if (device.getState().equals(device.getValue())) {
                                    tempMessage = device.getTriggerValue();
                                }
                                try {
                                    setStateOnUI(device, "->" + tempMessage);
                                    MqttMessage message = new MqttMessage();
                                    message.setPayload(tempMessage.getBytes());
                                    getService(device).mqttAndroidClient.publish(topic, message);
                                } catch (final MqttException e) {
                                    Handler mainHandler = new Handler(Looper.getMainLooper()) {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    mainHandler.sendEmptyMessage(0);
                                    Log.w("Debug 2", e.getMessage());
                                }

                            }

                            // A single-type device always sends its value.
                            if (device.getType().equals("single")) {
                                String tempMessage = device.getValue();
                                try {
                                    setStateOnUI(device, "->" + tempMessage);
                                    MqttMessage message = new MqttMessage();
                                    message.setPayload(tempMessage.getBytes());
                                    getService(device).mqttAndroidClient.publish(topic, message);
                                } catch (final MqttException e) {
                                    Handler mainHandler = new Handler(Looper.getMainLooper()) {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    mainHandler.sendEmptyMessage(0);
                                    Log.w("Debug 2", e.getMessage());
                                }
                            }

                        } catch (MqttException e) {
                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // A disconnected client is reconnected and the command is not sent, so the
                        // user has to press again once the client is connected.
                        service.connect();
                    }
                }
            }
        } else {
            // Shown both when no visit has loaded yet and when its status is anything other than
            // "approved".
            Toast.makeText(mContext, "Please wait for state to be approved", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ping replies change nothing in this dialog.
     */
    @Override
    public void onPingPong(IotHub hub, String message) {
    }

}
