package com.cysarel.appsecurity;

import android.os.Bundle;
import android.widget.TextView;

import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.phone.BaseActivity;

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
    }
}
