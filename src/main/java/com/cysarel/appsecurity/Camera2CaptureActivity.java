/*
 * A full-screen camera screen built on Camera2BaseActivity, where the base class runs the preview
 * and capture and this subclass supplies the views, saves the image and returns the outcome.
 * onCreate wires the take-picture, flash and camera-switch buttons. A captured image arrives in
 * onNewImage, which saves it under the file name given by the launching intent. onComplete then
 * hands that name, and whether saving succeeded, back to the caller. The flash choice is kept in
 * shared preferences between launches.
 */
package com.cysarel.appsecurity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;

import com.cysarel.appsecurity.helper.CameraHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.ui.camera.Camera2BaseActivity;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class Camera2CaptureActivity extends Camera2BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private final String TAG = this.getClass().getSimpleName();

    private ImageButton mChkFlash;
    private boolean mIsFlashOn;
    private String mFileName;
    /**
     * Stays false unless saveImage returns without throwing.
     */
    private boolean mImageSaved;

    @Override
    protected void onCameraError(String type, String message, Exception e) {
        Log.e(TAG, type + ":" + message);
    }

    @Override
    protected void onNewImage(ImageReader reader) {
        try {
            // A failure while saving is logged, and onComplete reports CameraResult false.
            getSecurityServiceInterface().saveImage(reader, mFileName);
            mImageSaved = true;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    protected void onComplete() {
        Intent i = new Intent();
        i.putExtra("CameraResult", mImageSaved);
        i.putExtra("CameraResultFileName", mFileName);

        // The result code is RESULT_CANCELED whether or not the image was saved, so success is
        // carried only in the CameraResult extra, and the file name is echoed back unchanged.
        setResult(RESULT_CANCELED, i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views inflated
        // afterwards.
        if (SharedPreferenceHelper.getUseLightTheme(this))
            setTheme(R.style.AppTheme_Light_NoActionBar);
        else
            setTheme(R.style.AppTheme_Dark_NoActionBar);

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.activity_camera2_capture);

        // The caller chooses the file name, which is passed as-is to saveImage.
        mFileName = getIntent().getStringExtra("CameraResultFileName");

        // mTextureView, mTxtImageSize and mTxtPreviewSize are fields of Camera2BaseActivity,
        // filled here from this layout.
        mTextureView =  findViewById(R.id.cameraView);
        ImageButton takeButton = findViewById(R.id.camera2_take_picture);
        takeButton.setOnClickListener(v -> takePicture());

        mIsFlashOn = SharedPreferenceHelper.getUseFlash(this);
        mChkFlash = findViewById(R.id.use_flash2);
        // Each tap flips the flag, maps on to FLASH_MODE.AUTO and off to FLASH_MODE.OFF, updates
        // the icon and saves the choice.
        mChkFlash.setOnClickListener(v -> {
            mIsFlashOn = !mIsFlashOn;
            if (mIsFlashOn) {
                mChkFlash.setImageResource(R.drawable.ic_flash);
                mFlashMode = CameraHelper.FLASH_MODE.AUTO;
            } else {
                mChkFlash.setImageResource(R.drawable.ic_flash_off);
                mFlashMode = CameraHelper.FLASH_MODE.OFF;
            }

            SharedPreferenceHelper.saveUseFlash(Camera2CaptureActivity.this, mIsFlashOn);
        });
        if (mIsFlashOn)
            mChkFlash.setImageResource(R.drawable.ic_flash);
        else
            mChkFlash.setImageResource(R.drawable.ic_flash_off);

        ImageButton useSelfie = findViewById(R.id.use_selfie2);
        useSelfie.setOnClickListener(v -> switchCamera());

        mTxtImageSize = findViewById(R.id.camera2_image_size);
        mTxtPreviewSize = findViewById(R.id.camera2_preview_size);
    }
}
