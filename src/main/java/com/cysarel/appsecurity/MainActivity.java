package com.cysarel.appsecurity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.Device;
import com.cysarel.appsecurity.phone.BaseActivity;
import com.cysarel.appsecurity.security.Command;
import com.cysarel.appsecurity.security.ISecurityServiceListener;
import com.cysarel.appsecurity.security.SecurityIntentBuilder;
import com.cysarel.appsecurity.security.SecurityService;
import com.cysarel.appsecurity.security.SecurityServiceListener;
import com.cysarel.appsecurity.security.SigninEvent;

/**
 * The guard's main screen, reached from LaunchActivity once he is signed in.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    private TextView txtGuard;
    private TextView txtSite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(SharedPreferenceHelper.getUseLightTheme(this)) setTheme(R.style.AppTheme_Light); else setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        txtGuard = findViewById(R.id.txtMainActivity_Guard);
        txtSite = findViewById(R.id.txtMainActivity_Site);
        setupSessionButtons();
    }

    /** Sites, Settings and Exit; the last two only behind the device's codes. */
    private void setupSessionButtons() {
        findViewById(R.id.btnMainActivity_Sites).setOnClickListener(v ->
                startActivity(new Intent(this, GuardInvitationActivity.class)));
        findViewById(R.id.btnMainActivity_Settings).setOnClickListener(v ->
                askPasscode(AppConstants.SETTINGS_CODE_REQUEST, "Settings"));
        findViewById(R.id.btnMainActivity_Exit).setOnClickListener(v ->
                askPasscode(AppConstants.EXIT_CODE_REQUEST, "Exit"));
    }

    private void askPasscode(int requestCode, String title) {
        Intent intent = new Intent(this, PasscodeActivity.class);
        intent.putExtra(AppConstants.INTENT_PARAM_PASSCODE_TITLE, title);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onSecurityServiceConnected() {
        super.onSecurityServiceConnected();
        listenToSession();
    }

    /** Shows the guard and his site now and again whenever the service reports a change. */
    private void listenToSession() {
        getSecurityServiceInterface().addListener(new SecurityServiceListener(new ISecurityServiceListener() {
            @Override public void OnUpdateUser() { showSession(); }
            @Override public void OnDataSyncing(Boolean isSyncing) { }
            @Override public void OnSignInFailure(SigninEvent event) { }
            @Override public void OnSignOut() { showSession(); }
            @Override public void OnImageSaved(String path) { }
            @Override public void OnComplexChanged() { showSession(); }
            @Override public void OnConnectedStateChanged() { }
        }, TAG));
        showSession();
    }

    private void showSession() {
        SecurityService.SecurityServiceInterface session = getSecurityServiceInterface();
        txtGuard.setText(session.getLoggedOnUser() == null ? "" : session.getLoggedOnUser().getFirstName());
        txtSite.setText(session.getLoggedIntoComplex() == null
                ? getString(R.string.noLoggedIntoComplex) : session.getLoggedIntoComplex().getName());
    }

    @Override
    protected void onStop() {
        if (getSecurityServiceInterface() != null) getSecurityServiceInterface().removeListener(TAG);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onPasscodeResult(requestCode, data);
    }

    /**
     * PasscodeActivity answers OK with RESULT_CANCELED plus the typed code, its own Cancel with 16
     * and no code: the extra decides, not the result code.
     */
    private void onPasscodeResult(int requestCode, Intent data) {
        if (data == null || !data.hasExtra(AppConstants.INTENT_PARAM_PASSCODE_RESULT)) return;
        String code = data.getStringExtra(AppConstants.INTENT_PARAM_PASSCODE_RESULT);
        Device device = getSecurityServiceInterface().getDevice();
        if (requestCode == AppConstants.SETTINGS_CODE_REQUEST && code.equals(device.getSettingsCode())) {
            startActivityForResult(new Intent(this, SettingsActivity.class), AppConstants.SETTINGS);
        } else if (requestCode == AppConstants.EXIT_CODE_REQUEST && code.equals(device.getExitCode())) {
            startService(new SecurityIntentBuilder(this).setCommand(Command.STOP).build());
            finish();
        }
    }
}
