/*
 * Hosts a drawing surface for a signature and hands the result back to the activity that started
 * it. onCreate applies the saved light or dark theme and reads the target file name and item title
 * from the launching intent. It then adds a SignatureView that fills the layout. The OK button
 * encodes the drawing as JPEG, saves it through the security service under that file name, and
 * finishes with the name and title. Cancel finishes with only the title.
 */
package com.cysarel.appsecurity.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.phone.BaseActivity;

import java.io.ByteArrayOutputStream;

public class SignatureActivity  extends BaseActivity  {

    SignatureView mSignatureView;
    String mFileName;
    String mCaptureItemTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate and setContentView so the inflated layout picks
        // up its styles.
        if (SharedPreferenceHelper.getUseLightTheme(this)) {
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        setTitle("Signature");
        // getStringExtra returns null when the launcher omits the key, and that null is then
        // passed to saveFile and returned to the caller.
        mFileName = getIntent().getStringExtra("CameraResultFileName");
        mCaptureItemTitle = getIntent().getStringExtra("CaptureItemTitle");

        LinearLayout signatureLayout = findViewById(R.id.llSignatureView_Signature);
        ImageButton btnOk = findViewById(R.id.btnSignatureView_OK);
        ImageButton btnCancel = findViewById(R.id.btnSignatureView_Cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // mSignatureView is read when the button is pressed, after the end of onCreate has
                // already assigned it.
                Bitmap bitmap = mSignatureView.getSignature();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting, and the whole encoded image is held in
                // memory before saving.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] signatureImage = stream.toByteArray();

                getSecurityServiceInterface().saveFile(signatureImage, mFileName, 1);
                Intent intent = new Intent();
                intent.putExtra("SignatureResult", mFileName);
                // The same file name is returned under two keys, so a caller that reads either key
                // finds it.
                intent.putExtra("CameraResultFileName", mFileName);
                intent.putExtra("CaptureItemTitle", mCaptureItemTitle);
                // The result codes RESULT_CANCELED for OK and 16 for cancel are compared by the
                // caller; OK is not reported as the standard RESULT_OK.
                setResult(RESULT_CANCELED, intent);
                finish();

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("CaptureItemTitle", mCaptureItemTitle);
                setResult(16, intent);
                finish();

            }
        });

        // The view is created after the listeners are wired, because they only use the field once
        // a click arrives.
        mSignatureView = new SignatureView(this);

        // MATCH_PARENT with weight 1 makes the view take all the space in the LinearLayout.
        mSignatureView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        signatureLayout.addView(mSignatureView);
    }
}
