// Sign-in stand-in for FirebaseUI Auth: a small screen where the guard types an e-mail and a name.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the guard in with FirebaseAuth.signIn and returns RESULT_OK with an IdpResponse; backing
 * out returns RESULT_CANCELED with no response.
 */
public class SignInActivity extends Activity {
    static final String PACKAGE = "com.cysarel.appsecurity";
    static final String EXTRA_THEME = "theme";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        final EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setTag("email");
        final EditText name = new EditText(this);
        name.setHint("Name");
        name.setTag("name");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setTag("signIn");
        signIn.setOnClickListener(v -> {
            if (email.getText().toString().trim().isEmpty() || name.getText().toString().trim().isEmpty()) {
                email.setError("Email and name are required");
                return;
            }
            // Signs in with only an e-mail and a name and no password, unlike FirebaseUI's e-mail
            // provider, which also asks for a password.
            FirebaseAuth.getInstance().signIn(email.getText().toString(), name.getText().toString().trim());
            setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_PROVIDER, "password"));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(name);
        layout.addView(signIn);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
