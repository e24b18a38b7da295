/*
 * Shows a camera preview, takes one picture when the button is pressed, and saves it through the
 * security service under the file name given in the intent. onNewImage saves the bytes, returns
 * "CameraResult" true and the file name as extras, and finishes. The result code set is
 * RESULT_CANCELED, so callers have to read the extras rather than rely on the code. Buttons switch
 * between the front and back camera and toggle the flash, and the flash choice is saved in
 * preferences.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cysarel.appsecurity.helper.CameraHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.ui.camera.Camera1BaseActivity;

public class Camera1CaptureActivity extends Camera1BaseActivity {
    private final String TAG = Camera1CaptureActivity.class.getSimpleName();
    /**
     * Taken from the "CameraResultFileName" extra, used as the save name and returned in the
     * result.
     */
    private String mFileName;

    private boolean mIsFlashOn;

    @Override
    protected void onComplete() {
        super.onComplete();
    }

    @Override
    protected void onCameraError(String errorType, String errorMessage, Exception exception) {
        // Every camera error is shown as a long toast, and the activity stays open.
        Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onNewImage(byte[] imageData, int size) {
        try {
            // With no image data or no context, nothing is saved and the activity stays open.
            if (imageData == null || getBaseContext() == null) {
                return;
            }

            // The file is saved before the result is built. If saveFile throws, the catch shows a
            // toast, no result is set and the activity does not finish.
            getSecurityServiceInterface().saveFile(imageData, mFileName, size);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("CameraResult", true);
            returnIntent.putExtra("CameraResultFileName", mFileName);
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the layout uses it.
        if (SharedPreferenceHelper.getUseLightTheme(this)) {
            setTheme(R.style.AppTheme_Light_NoActionBar);
        } else {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
        }

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_camera1_capture);

        mFileName = getIntent().getStringExtra("CameraResultFileName");

        mPreviewFrame = findViewById(R.id.camera1_preview);

        ImageButton btnTakePicture = findViewById(R.id.camera1_take_picture);
        btnTakePicture.setOnClickListener(v -> takePicture());

        ImageButton btnSwitchCamera = findViewById(R.id.camera1_switch_camera);
        // The camera is stopped before the facing changes, so that openCamera reopens it with the
        // new facing.
        btnSwitchCamera.setOnClickListener(v -> {
            stopCamera();

            if (mCameraFacing == CameraFacing.BACK) {
                mCameraFacing = CameraFacing.FRONT;
            } else {
                mCameraFacing = CameraFacing.BACK;
            }
            openCamera();
        });

        // The saved flash preference sets the initial icon state.
        mIsFlashOn = SharedPreferenceHelper.getUseFlash(this);
        final ImageButton btnUseFlash = findViewById(R.id.camera1_use_flash);
        btnUseFlash.setOnClickListener((v -> {
            mIsFlashOn = !mIsFlashOn;

            if (mIsFlashOn) {
                btnUseFlash.setImageResource(R.drawable.ic_flash);
                // Uses AUTO flash for a still photo, not the torch used by the scanner.
                mFlashMode = CameraHelper.FLASH_MODE.AUTO;
            } else {
                btnUseFlash.setImageResource(R.drawable.ic_flash_off);
                mFlashMode = CameraHelper.FLASH_MODE.OFF;
            }

            SharedPreferenceHelper.saveUseFlash(this, mIsFlashOn);
        }));

        if (mIsFlashOn) {
            btnUseFlash.setImageResource(R.drawable.ic_flash);
        } else {
            btnUseFlash.setImageResource(R.drawable.ic_flash_off);
        }

        // Views of the base activity, set from this layout.
        mPreviewSize = findViewById(R.id.camera1_preview_size);
        mImageSize = findViewById(R.id.camera1_image_size);
    }
}
