/*
 * Shows photos as a horizontal strip with one large preview and lets the user delete the previewed
 * file. The list comes either from a single path in the launching intent's "photos" extra or, when
 * that extra is absent or empty, from every file ImageHelper returns for the "CharlieTempImages"
 * directory. loadPhotos refills the shared list, refreshes the adapter and previews the last entry
 * through onPhotoSelectListener. The adapter is also given this activity as its listener. After
 * each delete the list is reloaded from the same source.
 */
package com.cysarel.appsecurity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.Interfaces.IPhotoSelectListener;
import com.cysarel.appsecurity.helper.ImageHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.ui.adapter.PhotoRecyclerViewAdapter;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPreviewActivity extends AppCompatActivity implements IPhotoSelectListener {

    private ImageView ivCurrentPhoto;
    private ImageButton mBtnDelete;

    private String mCurrentPhoto;
    private PhotoRecyclerViewAdapter mAdapter;
    private List<String> mPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated layout is
        // styled with it.
        if (SharedPreferenceHelper.getUseLightTheme(this)) {
            setTheme(R.style.AppTheme_Light);
        }
        else {
            setTheme(R.style.AppTheme_Dark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        this.ivCurrentPhoto = findViewById(R.id.imgPhotoPreview_current);
        RecyclerView rcvPhotos = findViewById(R.id.rcyPhotoPreview_list);
        rcvPhotos.setHasFixedSize(true);
        rcvPhotos.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        mPhotos = new ArrayList<>();
        // The adapter holds this same list instance, so loadPhotos clears and refills it in place
        // rather than replacing it, then notifies the adapter.
        mAdapter = new PhotoRecyclerViewAdapter(mPhotos, this);
        rcvPhotos.setAdapter(mAdapter);

        mBtnDelete = findViewById(R.id.btnPhotoPreview_delete);
        mBtnDelete.setOnClickListener((View v) -> {
            // mCurrentPhoto is null when the list came back empty, so the click does nothing then.
            // A failed delete only shows a toast, and the list is reloaded either way.
            if (mCurrentPhoto != null) {
                try {
                    File file = new File(mCurrentPhoto);
                    if (!file.delete()) {
                        Toast.makeText(getApplicationContext(), "Failed to delete file.", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    Log.e("PhotoPreviewActivity", e.getLocalizedMessage());
                }
                loadPhotos();
            }
        });
        loadPhotos();
    }

    @Override
    public void onPhotoSelectListener(String photoName) {
        mCurrentPhoto = photoName;
        Glide.with(this).load(mCurrentPhoto).into(ivCurrentPhoto);

        if (mCurrentPhoto.startsWith("http") || mCurrentPhoto.endsWith("signature.jpg")) {
            mBtnDelete.setVisibility(View.GONE);
        }
        else {
            mBtnDelete.setVisibility(View.VISIBLE);
        }
    }

    private void loadPhotos() {
        mPhotos.clear();
        try {
            String photos = this.getIntent().getStringExtra("photos");
            if (photos != null && !photos.isEmpty()) {
                // A photo just deleted here is not listed again.
                if (!photos.equals(mCurrentPhoto) || new File(photos).exists()) {
                    mPhotos.add(photos);
                }
            }
            else {
                ImageHelper imageHelper = new ImageHelper(this);
                File[] files = imageHelper.setDirectoryName("CharlieTempImages").getFiles();
                for (File file : files) {
                    mPhotos.add(file.getAbsolutePath());
                }
            }
            mAdapter.notifyDataSetChanged();
            // The last entry is previewed, so with three files the one at index 2 is shown. An
            // empty list clears both the preview and the current path.
            if (mPhotos.size() > 0) {
                onPhotoSelectListener(mPhotos.get(mPhotos.size() - 1));
            }
            else {
                mCurrentPhoto = null;
                ivCurrentPhoto.setImageBitmap(null);
            }
        }
        catch (Exception e) {
            // Errors while reading the intent or the directory are only logged, with no message to
            // the user.
            Log.e("PhotoPreviewActivity", e.getLocalizedMessage());
        }
    }
}
