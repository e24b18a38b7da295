/*
 * Tests PhotoPreviewActivity's strip of photos and its delete button, using ImageHelper to write
 * small files into CharlieTempImages. Without an extra the screen lists that folder; given a
 * "photos" extra it shows that one path. Delete removes the selected file and its row. The button
 * is hidden for the signature file and for a web address.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.helper.ImageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewActivityTest {

    @Test
    public void tempPhotosAreReviewedAndOneDeleted() throws Exception {
        ImageHelper photos = new ImageHelper(RuntimeEnvironment.getApplication()).setDirectoryName("CharlieTempImages");
        // One-byte files are enough: the tests count rows and check files, not pictures.
        File first = photos.setFileName("1700.jpg").save(new byte[]{1});
        File second = photos.setFileName("1701.jpg").save(new byte[]{2});
        PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class).setup().get();
        // Extra idle after setup lets the folder listing the screen posts reach the adapter.
        ShadowLooper.idleMainLooper();
        RecyclerView strip = activity.findViewById(R.id.rcyPhotoPreview_list);
        assertEquals(2, strip.getAdapter().getItemCount());

        // Tapping a row selects it; delete then acts on that row, which is why 1700.jpg goes and
        // 1701.jpg stays.
        strip.getChildAt(0).performClick();
        activity.findViewById(R.id.btnPhotoPreview_delete).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, strip.getAdapter().getItemCount());
    }

    @Test
    public void photoNamedByTheScreensCallerIsGoneOnceDeleted() throws Exception {
        File photo = new ImageHelper(RuntimeEnvironment.getApplication()).setDirectoryName("CharlieTempImages").setFileName("1702.jpg").save(new byte[]{3});
        // The absolute path goes in the "photos" extra, so the screen shows that file rather than
        // the folder.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class).putExtra("photos", photo.getAbsolutePath());
        PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        RecyclerView strip = activity.findViewById(R.id.rcyPhotoPreview_list);
        assertEquals(1, strip.getAdapter().getItemCount());

        activity.findViewById(R.id.btnPhotoPreview_delete).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(photo.exists());
        assertEquals(0, strip.getAdapter().getItemCount());
    }

    @Test
    public void signatureOrStoredPhotoCannotBeDeleted() {
        // The signature file is never written; only its path is given to the screen.
        File signature = new File(RuntimeEnvironment.getApplication().getFilesDir(), "CharlieTempImages/signature.jpg");
        // Two cases: the signature in the temp folder, and a photo already stored online.
        for (String photo : new String[]{signature.getAbsolutePath(), "https://example.com/visit.jpg"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class).putExtra("photos", photo);
            PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
            assertEquals(View.GONE, activity.findViewById(R.id.btnPhotoPreview_delete).getVisibility());
        }
    }
}
