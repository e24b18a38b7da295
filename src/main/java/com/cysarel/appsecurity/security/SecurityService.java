/*
 * A long-running service holds the session that every bound screen shares, kept current by
 * realtime-database value listeners. That session is the signed-in user's record, the chosen
 * complex, the houses whose complexId matches it, this device's record, and a connectivity flag.
 * onCreate sets up the device and connectivity watchers and restores the last chosen complex from
 * preferences; onBind rechecks the signed-in user each time a screen binds. Screens read state
 * through the SecurityServiceInterface binder and register named listeners, which hear of user,
 * complex, sync, connectivity and image events. onDestroy removes each database listener it added.
 */
package com.cysarel.appsecurity.security;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Image;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.helper.ImageHelper;
import com.cysarel.appsecurity.model.Complex;
import com.cysarel.appsecurity.model.Device;
import com.cysarel.appsecurity.model.House;
import com.cysarel.appsecurity.model.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the guard's session for every screen: who is signed in (users/{uid}), the site he
 * guards (complexes/{id}) and its houses, this device's record (devices/{ANDROID_ID}) and
 * whether the device is online. Screens reach it through SecurityServiceInterface.
 */
public class SecurityService extends Service {
    private static final String TAG = "SecurityService";
    /**
     * Preference key for the chosen complex id, stored in the same file SharedPreferenceHelper
     * uses. It survives restarts and is read back in onCreate.
     */
    private static final String PREF_LOGGED_INTO_COMPLEX = "LoggedIntoComplexId";

    /**
     * One binder serves every client, so all screens see the same state.
     */
    private final SecurityServiceInterface mBinder = new SecurityServiceInterface();
    /**
     * Named wrappers; addListener first removes any entry with the same name, so a screen that
     * registers again still has only one entry.
     */
    private final List<SecurityServiceListener> mListeners = new ArrayList<>();

    private User mUser;
    /**
     * Uid of the user whose record is followed, null when nobody is signed in. checkSignedInUser
     * compares against it to avoid re-following the same user.
     */
    private String mUid;
    private DatabaseReference mUserReference;
    private ValueEventListener mUserListener;

    /**
     * Null until a complex is chosen. mComplex and mHouses are filled only by the listeners that
     * listenToComplex starts.
     */
    private String mComplexId;
    private Complex mComplex;
    private DatabaseReference mComplexReference;
    private ValueEventListener mComplexListener;
    private final List<House> mHouses = new ArrayList<>();
    /**
     * Non-null while houses are being followed. The complex listener checks it, so the houses
     * query starts once per complex.
     */
    private Query mHousesQuery;
    private ValueEventListener mHousesListener;

    private Device mDevice;
    private DatabaseReference mDeviceReference;
    private ValueEventListener mDeviceListener;

    /**
     * Last known connectivity, kept so the receiver notifies listeners only on an actual change.
     */
    private boolean mIsOnLine;
    private BroadcastReceiver mConnectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before the receiver is registered, so the first broadcast is compared with a real
        // value.
        mIsOnLine = readIsOnLine();
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isOnLine = readIsOnLine();
                if (isOnLine != mIsOnLine) {
                    mIsOnLine = isOnLine;
                    // listeners() returns a fresh copy, so a listener may add or remove listeners
                    // inside its callback without disturbing this loop.
                    for (ISecurityServiceListener listener : listeners()) listener.OnConnectedStateChanged();
                }
            }
        };
        // Registered for the service's whole life and unregistered first in onDestroy.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mDevice = new Device(this);
        // The id from Device(this) keys the node, so this reference stays fixed for the service's
        // life.
        mDeviceReference = FirebaseDatabase.getInstance().getReference().child("devices").child(mDevice.getId());
        mDeviceListener = mDeviceReference.addValueEventListener(new LoggingListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // When no node exists yet, the local record is replaced by a fresh one; a later
                // saveDevice creates the node through updateChildren.
                mDevice = snapshot.exists() ? new Device(snapshot, SecurityService.this) : new Device(SecurityService.this);
            }
        });

        // Null when no complex was ever chosen, in which case listenToComplex sets nothing up.
        mComplexId = getSharedPreferences(AppConstants.SHARED_PREFS_NAME, MODE_PRIVATE)
                .getString(PREF_LOGGED_INTO_COMPLEX, null);
        listenToComplex();
        // Also called from onBind, so a sign-in that happens while the service runs is picked up
        // when a screen binds.
        checkSignedInUser();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates a sticky service; it counts as no
        // command.
        int command = intent == null ? Command.INVALID
                : intent.getIntExtra(SecurityIntentBuilder.KEY_COMMAND, Command.INVALID);
        if (command == Command.START) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The notification is built by HandleNotifications, by a different path on Android
                // O and later.
                HandleNotifications.O.createNotification(this);
            } else {
                HandleNotifications.PreO.createNotification(this);
            }
            // START_STICKY asks the system to recreate the service if it is killed.
            return START_STICKY;
        }
        if (command == Command.STOP) {
            // stopForeground(true) also removes the notification before the service stops itself.
            stopForeground(true);
            stopSelf();
        }
        // Any other command, INVALID included, leaves the service running as it is.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Rechecked on every bind so that each screen gets a session matching the current sign-in.
        checkSignedInUser();
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mConnectivityReceiver);
        // mDeviceReference is always set after onCreate; the user reference exists only while
        // someone is signed in.
        mDeviceReference.removeEventListener(mDeviceListener);
        if (mUserReference != null) mUserReference.removeEventListener(mUserListener);
        stopListeningToComplex();
        super.onDestroy();
    }

    private boolean readIsOnLine() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Builds a snapshot at call time and skips wrappers whose listener is null. Callers loop over
     * this copy, never over mListeners itself.
     */
    private List<ISecurityServiceListener> listeners() {
        List<ISecurityServiceListener> result = new ArrayList<>();
        for (SecurityServiceListener l : mListeners) {
            if (l.getListener() != null) result.add(l.getListener());
        }
        return result;
    }

    /** Follows users/{uid} of whoever is signed in; a first sign-in creates the record. */
    private void checkSignedInUser() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        String uid = firebaseUser == null ? null : firebaseUser.getUid();
        // A null-safe equality check. If the uid is the same, or nobody is still signed in, the
        // current listener stays; for example, a bind with the same user signed in returns here.
        if (uid == null ? mUid == null : uid.equals(mUid)) return;
        // The previous user's listener is detached before the fields change, so its callbacks
        // stop.
        if (mUserReference != null) mUserReference.removeEventListener(mUserListener);
        mUid = uid;
        mUser = null;
        if (uid == null) {
            mUserReference = null;
            // On sign-out, mUser stays null and every listener hears OnSignOut.
            for (ISecurityServiceListener listener : listeners()) listener.OnSignOut();
            return;
        }
        mUserReference = FirebaseDatabase.getInstance().getReference().child("users").child(uid);
        mUserListener = mUserReference.addValueEventListener(new LoggingListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // On first sign-in the record is created from the auth profile. That local write
                // fires this listener again, and the second call fills mUser.
                if (!snapshot.exists()) {
                    Map<String, Object> user = new HashMap<>();
                    user.put("firstName", firebaseUser.getDisplayName());
                    user.put("email", firebaseUser.getEmail());
                    mUserReference.updateChildren(user);
                    return;
                }
                mUser = new User(snapshot);
                for (ISecurityServiceListener listener : listeners()) listener.OnUpdateUser();
            }
        });
    }

    /**
     * The references are nulled so that listenToHouses can start again for the next complex.
     */
    private void stopListeningToComplex() {
        if (mComplexReference != null) mComplexReference.removeEventListener(mComplexListener);
        if (mHousesQuery != null) mHousesQuery.removeEventListener(mHousesListener);
        mComplexReference = null;
        mHousesQuery = null;
    }

    /** Follows complexes/{id} of the chosen site and, once it is read, the site's houses. */
    private void listenToComplex() {
        // The previous complex's listeners and data are cleared first, so the houses of two
        // complexes never mix.
        stopListeningToComplex();
        mComplex = null;
        mHouses.clear();
        if (mComplexId == null) return;
        // Listeners hear OnDataSyncing(true) now and OnDataSyncing(false) once the houses have
        // been read.
        for (ISecurityServiceListener listener : listeners()) listener.OnDataSyncing(true);
        mComplexReference = FirebaseDatabase.getInstance().getReference().child("complexes").child(mComplexId);
        mComplexListener = mComplexReference.addValueEventListener(new LoggingListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing complex sets mComplex to null, yet the houses query still starts.
                mComplex = snapshot.exists() ? new Complex(snapshot) : null;
                for (ISecurityServiceListener listener : listeners()) listener.OnComplexChanged();
                // Houses are built with mComplex, so their query starts only after the first
                // complex read. Later complex updates leave that query running.
                if (mHousesQuery == null) listenToHouses();
            }
        });
    }

    private void listenToHouses() {
        // Matches every house whose complexId child equals the chosen id. The value listener gets
        // the whole matching set each time any of those houses changes.
        mHousesQuery = FirebaseDatabase.getInstance().getReference().child("houses")
                .orderByChild("complexId").equalTo(mComplexId);
        mHousesListener = mHousesQuery.addValueEventListener(new LoggingListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The list is rebuilt from scratch, so removed houses drop out.
                mHouses.clear();
                for (DataSnapshot house : snapshot.getChildren()) {
                    mHouses.add(new House(house, mComplex));
                }
                for (ISecurityServiceListener listener : listeners()) listener.OnDataSyncing(false);
            }
        });
    }

    /**
     * A shared base for the value listeners. A cancelled listener, for example one denied
     * permission, is only logged, and the last data read stays in place.
     */
    private abstract static class LoggingListener implements ValueEventListener {
        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            Log.e(TAG, error.getMessage());
        }
    }

    /**
     * The binder every screen casts; its members are the session.
     */
    public class SecurityServiceInterface extends Binder {
        /**
         * Null until the user's record has been read, and again after sign-out.
         */
        public User getLoggedOnUser() {
            return mUser;
        }

        public String getLoggedIntoComplexId() {
            return mComplexId;
        }

        public Complex getLoggedIntoComplex() {
            return mComplex;
        }

        /** Logs into another site; the choice is kept across restarts. */
        public void changeComplex(String complexId) {
            // Listeners hear OnComplexChanged twice: once from this method, with the complex data
            // already cleared to null, and again when the new complex is read.
            mComplexId = complexId;
            getSharedPreferences(AppConstants.SHARED_PREFS_NAME, MODE_PRIVATE).edit()
                    .putString(PREF_LOGGED_INTO_COMPLEX, complexId).apply();
            listenToComplex();
            for (ISecurityServiceListener listener : listeners()) listener.OnComplexChanged();
        }

        public List<House> getHouses() {
            // Returns a copy, so callers cannot change the service's list and can iterate while it
            // is rebuilt.
            return new ArrayList<>(mHouses);
        }

        public Device getDevice() {
            return mDevice;
        }

        public void saveDevice() {
            // updateChildren touches only the keys in the map and creates devices/{id} if it is
            // missing.
            mDeviceReference.updateChildren(mDevice.toMap());
        }

        public Boolean getIsOnLine() {
            return mIsOnLine;
        }

        public void addListener(SecurityServiceListener listener) {
            // Removing by name first means the new listener replaces any entry registered under
            // that name.
            removeListener(listener.getName());
            mListeners.add(listener);
        }

        public void removeListener(String name) {
            // Walks backwards so that removing an entry does not skip the one after it.
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                if (mListeners.get(i).getName().equals(name)) mListeners.remove(i);
            }
        }

        /**
         * Writes the JPEG to the CharlieTempImages folder under that name; listeners then hear
         * OnImageSaved(path) on the main thread. size is the caller's size of the image (the
         * camera's byte count, 1 for a signature): the whole array is written.
         */
        public void saveFile(byte[] data, String name, int size) {
            File file;
            try {
                file = new ImageHelper(SecurityService.this)
                        .setDirectoryName(AppConstants.CHARLIE_TEMP_IMAGE_DIRECTORY)
                        .setFileName(name)
                        .save(data);
            } catch (IOException e) {
                // Wrapped unchecked so callers need no throws clause; the exception reaches the
                // caller and no listener is told.
                throw new UncheckedIOException(e);
            }
            String path = file.getAbsolutePath();
            // Posted to the main looper, so listeners run there after saveFile returns, whatever
            // thread saveFile was called on.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ISecurityServiceListener listener : listeners()) listener.OnImageSaved(path);
            });
        }

        /** Saves the reader's latest image (a JPEG) as saveFile does. */
        public void saveImage(ImageReader reader, String name) {
            // Takes the newest image and discards any older queued ones.
            Image image = reader.acquireLatestImage();
            try {
                // A JPEG image has one plane holding the compressed bytes, and remaining() gives
                // their exact count.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                saveFile(data, name, data.length);
            } finally {
                // Closed in finally so the reader gets its slot back even when saving throws; a
                // reader stalls once all of its maxImages are held.
                image.close();
            }
        }
    }
}
