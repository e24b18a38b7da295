/*
 * Entry screen that starts the security service, captures text shared into the app, and sends the
 * user either through FirebaseUI sign-in or straight to MainActivity. onResume checks the current
 * Firebase user each time the screen comes forward. A successful sign-in or an existing user leads
 * to showMainActivity, which forwards any shared text and finishes this activity so it leaves the
 * back stack.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cysarel.appsecurity.security.Command;
import com.cysarel.appsecurity.security.SecurityIntentBuilder;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

//This serves as the launch activity, to get the user to login and start the main activity
public class LaunchActivity extends AppCompatActivity {
    /**
     * Request code used to recognise the sign-in result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 123;

    /**
     * Text received through a share intent. It stays empty for a normal launch and is forwarded
     * only when non-empty.
     */
    private String mExtraText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        //First start the security service, so that it can connect in the background
        connectToSecurityService();

        //Get the extra from share
        if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
           // Only ACTION_SEND intents that carry EXTRA_TEXT are read; getString may give null,
           // which showMainActivity tolerates.
           if(getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                mExtraText = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(FirebaseAuth.getInstance().getCurrentUser()==null) {
            // not logged in, launch the login activity
            signIn();
        } else {
            // user is already logged in, lets see what they can do
            showMainActivity();
        }
    }

    private void connectToSecurityService()
    {
        //Command START asks the service to connect
        Intent intent=new SecurityIntentBuilder(this)
                .setCommand(Command.START)
                .build();

        // From Android O, a service started while the app may be in the background has to be
        // started as a foreground service, which then has to call startForeground itself.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            startForegroundService(intent);
        }
        else
        {
            startService(intent);
        }
    }

    private void signIn() {
        // Opens FirebaseUI's sign-in flow with the providers below, and the outcome comes back to
        // onActivityResult under RC_SIGN_IN.
        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(getSelectedProviders())
                        .setTheme(R.style.AppThemeLogin)
                        .setLogo(R.drawable.logo_small_white_red)
                        .build(),
                RC_SIGN_IN);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void showMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        if(mExtraText != null && !mExtraText.isEmpty()) {
            mainIntent.putExtra(Intent.EXTRA_TEXT, mExtraText);
        }
        startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                showMainActivity();
            } else {
                // FirebaseUI gives no response when sign-in was cancelled, for example with back,
                // so the app closes instead of reopening sign-in from onResume.
                if (response == null) {
                    finish();
                    return;
                }
                if (response.getError() != null) {
                    // After a network error the activity stays open, and since no user is signed
                    // in, the next onResume starts sign-in again. Other errors show their
                    // localized message and follow the same path.
                    if(response.getError().getErrorCode()==ErrorCodes.NO_NETWORK)
                    {
                        //Failed no network
                        Toast.makeText(this,"No network detected.",Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this,response.getError().getLocalizedMessage(),Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private List<AuthUI.IdpConfig> getSelectedProviders() {
        List<AuthUI.IdpConfig> selectedProviders = new ArrayList<>();
        // Email sign-in requires a display name and allows new accounts, and phone sign-in
        // defaults the country to the ISO code za.
        selectedProviders.add(new AuthUI.IdpConfig.EmailBuilder().setRequireName(true).setAllowNewAccounts(true).build());
        selectedProviders.add(new AuthUI.IdpConfig.PhoneBuilder().setDefaultCountryIso("za").build());
        return selectedProviders;
    }
}
