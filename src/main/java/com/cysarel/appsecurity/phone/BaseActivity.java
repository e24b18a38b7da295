/*
 * Base activity for screens that bind to the security service and read NFC tags. onCreate sets the
 * lock-screen window flags and builds the service connection. onResume binds the service and, once
 * setupNfc has found an adapter, enables foreground dispatch for MifareClassic and NfcA tags.
 * onPause disables dispatch and onStop unbinds. Tags that arrive through onNewIntent become a
 * reversed-hex id passed to onNfcTag. Subclasses set mNfcListener to hear NFC state changes and
 * override onSecurityServiceConnected and onNfcTag.
 */
package com.cysarel.appsecurity.phone;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cysarel.appsecurity.Interfaces.INfcListener;
import com.cysarel.appsecurity.helper.NfcHelper;
import com.cysarel.appsecurity.security.SecurityIntentBuilder;
import com.cysarel.appsecurity.security.SecurityService;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    static final String TAG = "BaseActivity";
    /**
     * Returns null until the connection reports SecurityService, and again after that service
     * disconnects, so callers must null-check.
     */
    protected SecurityService.SecurityServiceInterface getSecurityServiceInterface() {
        return mSecurityServiceInterface;
    }
    /**
     * Set only when the connected component is SecurityService; the cast relies on that service
     * returning a SecurityServiceInterface binder.
     */
    private SecurityService.SecurityServiceInterface mSecurityServiceInterface;
    private ServiceConnection mSecurityServiceConnection;
    private ServiceConnection mCallServiceConnection;

    /**
     * Must be assigned before setupNfc, onResume and onPause run, or their state callbacks are
     * skipped.
     */
    protected INfcListener mNfcListener;
    /**
     * Null until setupNfc runs, and still null on a device without NFC; while null, onResume and
     * onPause skip all NFC work.
     */
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private boolean isBinding;

    protected void onSecurityServiceConnected() {}
    protected void onCallServiceConnected() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any subclass sets its content view, since window features cannot be
        // requested after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the screen show over the lock screen, wake the display and dismiss the
        // keyguard.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD

        );
        mSecurityServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The class-name check makes sure only the SecurityService binder is cast.
                if (SecurityService.class.getName().equals(componentName.getClassName())) {
                    mSecurityServiceInterface = (SecurityService.SecurityServiceInterface) iBinder;
                    // The hook runs after the field is set, so overrides can use
                    // getSecurityServiceInterface.
                    onSecurityServiceConnected();
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                if (SecurityService.class.getName().equals(componentName.getClassName())) {
                    mSecurityServiceInterface = null;
                }
            }

        };
        isBinding=false;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The SINGLE_TOP pending intent from setupNfc delivers tags here while this activity is on
        // top.
        resolveIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The binding made here is released in onStop.
        bindService();
        if (mNfcAdapter != null) {
            if (!mNfcAdapter.isEnabled()) {
                Toast.makeText(this, "Please enable NFC", Toast.LENGTH_SHORT).show();
                if (mNfcListener != null) {
                    mNfcListener.onNfcStateChange(NfcHelper.NfcState.not_enabled);
                }
            } else {
                IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                techFilter.addCategory("*/*");

                IntentFilter[] filters = new IntentFilter[]{
                        techFilter
                };
                // Android treats each inner array as techs that must all match, and the outer
                // array as alternatives, so a tag with MifareClassic or NfcA matches.
                String[][] techLists = new String[][]{
                        new String[]{MifareClassic.class.getName()},
                        new String[]{NfcA.class.getName()}
                };
                // Foreground dispatch may only be enabled while resumed. It uses mPendingIntent
                // from setupNfc to route tags back to this activity.
                mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, filters, techLists);
                if (mNfcListener!= null) {
                    mNfcListener.onNfcStateChange(NfcHelper.NfcState.on);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            // Dispatch must be turned off before the activity leaves the foreground, which is why
            // it pairs with onResume.
            mNfcAdapter.disableForegroundDispatch(this);
            if (mNfcListener!=null) {
                mNfcListener.onNfcStateChange(NfcHelper.NfcState.off);
            }
        }
    }

    @Override
    protected void onStop() {
        // Unbinds before super.onStop, pairing with the bind in onResume.
        unbindService();
        super.onStop();
    }

    private void bindService(){
        if (!isBinding) {
            isBinding=true;
            try {
                SecurityIntentBuilder builder = new SecurityIntentBuilder(getApplicationContext());
                // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives
                // later, asynchronously, in mSecurityServiceConnection.
                this.bindService(builder.build(), mSecurityServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            isBinding=false;
        }
    }

    private void unbindService() {
        try {
            // Android throws IllegalArgumentException if the connection is not bound, for example
            // after a failed bind; it is caught and logged.
            unbindService(mSecurityServiceConnection);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Subclasses call this before onResume; reports not_enabled when the device has no adapter and
     * enabled otherwise.
     */
    protected void setupNfc() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            if (mNfcListener != null) {
                mNfcListener.onNfcStateChange(NfcHelper.NfcState.not_enabled);
            }
        } else {
            // Tag intents are delivered back to this activity instead of starting a new one
            mPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0
            );
            if (mNfcListener!= null) {
                mNfcListener.onNfcStateChange(NfcHelper.NfcState.enabled);
            }
        }
    }
    /**
     * Only tag, tech and NDEF discovery intents are handled; any other action is ignored.
     */
    private void resolveIntent(Intent intent) {

        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
            ) {

            Parcelable[] rawMessages =
                    intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // For these discovery actions Android attaches EXTRA_TAG; its id bytes are turned into
            // a reversed-hex string.
            String nfcTag  = NfcHelper.toReversedHex(myTag.getId());
            onNfcTag(nfcTag);
        }
    }
    /**
     * Default does nothing; subclasses override it to act on the tag id.
     */
    protected void onNfcTag(String tag) {    }
}
