/*
 * A generic prompt that shows an optional title, hint and label from its starting intent. When OK
 * is pressed, it hands back the text the user typed under the PasscodeResult extra. Cancel returns
 * an empty intent with a different result code, so callers can tell the buttons apart by the code
 * and by whether PasscodeResult is present.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.phone.BaseActivity;

public class PasscodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(SharedPreferenceHelper.getUseLightTheme(this)) setTheme(R.style.AppTheme_Light); else setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        //Get the views
        final EditText txtPassword=findViewById(R.id.txtPasscodeActivity_Password);
        TextView txtLabel=findViewById(R.id.txtPasscodeActivity_Label);

        //Format the view
        if(getIntent().hasExtra("PasscodeTitle"))
        {
            setTitle(getIntent().getStringExtra("PasscodeTitle"));
        }
        if(getIntent().hasExtra("PasscodeHint"))
        {
            txtPassword.setHint(getIntent().getStringExtra("PasscodeHint"));
        }
        if(getIntent().hasExtra("PasscodeLabel"))
        {
            txtLabel.setText(getIntent().getStringExtra("PasscodeLabel"));
        }


        //Get the buttons
        Button btnOK=findViewById(R.id.btnPasscodeActivity_OK);
        Button btnCancel=findViewById(R.id.btnPasscodeActivity_Cancel);

        btnOK.setOnClickListener(v -> {
            //Clicked it, so return the entered passcode
            Intent intent = new Intent();
            intent.putExtra("PasscodeResult",txtPassword.getText().toString());

            // The typed text is returned exactly as entered, possibly empty, together with
            // RESULT_CANCELED as the result code.
            setResult(RESULT_CANCELED, intent);

            //And now finish the activity
            finish();
        });
        btnCancel.setOnClickListener(v -> {
            //Clicked cancel, so return the cancel result code
            Intent intent = new Intent();

            // Cancel returns result code 16 with no PasscodeResult extra.
            setResult(16, intent);

            //And now finish the activity
            finish();
        });
    }
}
