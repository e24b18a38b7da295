/*
 * Uploads locally saved visit and exit photos to Firebase Storage and links each one to its
 * database record, as an AsyncTask that reports through an IImageUploaderListener. doInBackground
 * reads only each file's name to choose the entity type and id, then starts a one-time database
 * lookup. The lookup callback reloads the image by name from the CharlieImages directory through
 * ImageHelper, uploads it and fetches its download URL. That URL is then written back in one
 * multi-path update, and the local file is deleted after a successful write. Progress is counted
 * as two steps per file, shared by the loop and the asynchronous callbacks through mStepsDone and
 * mTotalSteps.
 */
package com.cysarel.appsecurity.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.Interfaces.IImageUploaderListener;
import com.cysarel.appsecurity.model.Exit;
import com.cysarel.appsecurity.model.Visit;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ImageUploader extends AsyncTask<File, Integer, Boolean> {
    private String TAG = "ImageUploader";
    /**
     * Shared step counters: the loop adds each file's first step and the callbacks add its second,
     * so a batch whose files all finish reaches mTotalSteps, which is 100%.
     */
    private Integer mStepsDone = 0, mTotalSteps = 0;
    /**
     * Receives start, progress, error and end events; errors from the upload, write and delete
     * stages arrive as text prefixed with UPLOAD:, FIREBASE: or DELETE:.
     */
    private IImageUploaderListener mListener;
    /**
     * Used only to build the ImageHelper instances that load and delete the local files.
     */
    private Context mContext;

    public ImageUploader(Context context, IImageUploaderListener listener){
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(File... files) {
        mListener.OnStart();
        // Two steps per file: one when the loop takes the file up and one when its lookup, upload
        // or write finishes. For 3 files the total is 6, and the first publish gives 1*100/6 = 16
        // by integer division. An empty call leaves the total at 0, but the loop then never
        // divides by it.
        mTotalSteps = files.length * 2;
        for (final File file : files) {
            mStepsDone++;
            publishProgress((mStepsDone * 100) / mTotalSteps);

            // Only the name is used: every ".jpg" is removed and the rest is split on literal
            // dots, so "v.42.3.jpg" gives [v, 42, 3], "e.7.jpg" gives [e, 7] and "42.jpg" gives
            // [42].
            String[] fileParts = file.getName().replace(".jpg", "").split(Pattern.quote("."));
            if (fileParts.length > 0) {
                String entityId;
                // A name without a leading "e" or "v" part is treated as a visit whose id is the
                // first part.
                String entityType = "v";
                if (fileParts[0].equals("e") || fileParts[0].equals("v")) {
                    entityId = fileParts[1];
                    entityType = fileParts[0];
                } else {
                    entityId = fileParts[0];
                }

                if (entityType.equals("v")) {
                    uploadVisitImage(file.getName(), entityId);
                } else {
                    uploadExitImage(file.getName(), entityId);
                }
            }
        }
        // The result is always true; the lookups and uploads started above report through their
        // own callbacks, which may run after this returns.
        return true;
    }

    /**
     * Looks up visits/visitId once. If the record exists, it is parsed into a Visit and passed to
     * the upload overload. If not, ImageHelper.deleteFile is called for the name, and the file's
     * second step is counted here because no upload will follow.
     */
    private void uploadVisitImage(final String filename, String visitId) {
        FirebaseDatabase.getInstance().getReference()
                .child("visits")
                .child(visitId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            try{
                                // Building a Visit from the snapshot can throw on a malformed
                                // record; that is reported through OnError.
                                Visit visit = new Visit(dataSnapshot);
                                uploadVisitImage(visit, filename);
                            } catch (Exception e){
                                mListener.OnError(e.getLocalizedMessage());
                            }
                        } else {
                            try {
                                ImageHelper helper = new ImageHelper(mContext)
                                        .setDirectoryName("CharlieImages")
                                        .setFileName(filename);
                                helper.deleteFile();
                            } catch (Exception e){
                                mListener.OnError(e.getLocalizedMessage());
                            }
                            mStepsDone++;
                            publishProgress((mStepsDone * 100) / mTotalSteps);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        mListener.OnError(databaseError.getMessage());
                    }
                });
    }

    /**
     * Same flow as the visit lookup, but under exits/exitId with an Exit record.
     */
    private void uploadExitImage(final String filename, String exitId) {
        FirebaseDatabase.getInstance().getReference()
                .child("exits")
                .child(exitId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            try{
                                Exit exit = new Exit(dataSnapshot);
                                uploadExitImage(exit, filename);
                            } catch (Exception e){
                                mListener.OnError(e.getLocalizedMessage());
                            }
                        } else {
                            try {
                                ImageHelper helper = new ImageHelper(mContext)
                                        .setDirectoryName("CharlieImages")
                                        .setFileName(filename);
                                helper.deleteFile();
                            } catch (Exception e){
                                mListener.OnError(e.getLocalizedMessage());
                            }
                            mStepsDone++;
                            publishProgress((mStepsDone * 100) / mTotalSteps);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        mListener.OnError(databaseError.getMessage());
                    }
                });
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // AsyncTask runs this on the UI thread; progress[0] is the single percentage that each
        // publishProgress call passes.
        mListener.OnProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Called with doInBackground's result; the outcome of each file is reported separately
        // through OnProgress and OnError.
        mListener.OnEnd();
    }

    /**
     * Compresses the local image at JPEG quality 100 and uploads it under a millisecond-timestamp
     * name, then resolves its download URL. Each failure advances progress once (a failed task in
     * the completion listener, not again in the failure listener), so each file still ends with
     * exactly two steps.
     */
    private void uploadVisitImage(final Visit visit, final String filename){
        if (visit != null){
            try {
                Bitmap bitmap = new ImageHelper(mContext)
                        .setFileName(filename)
                        .setDirectoryName("CharlieImages")
                        .load();
                if (bitmap != null){
                    // The millisecond timestamp keeps repeated uploads for the same visit under
                    // distinct names, as images/visits/42/<millis>.jpg.
                    final StorageReference imagesRef = FirebaseStorage.getInstance().getReference()
                            .child("images/visits/" + visit.getId() + "/" + (new Date()).getTime() + ".jpg");
                    // Quality 100 re-encodes the decoded bitmap at the highest JPEG quality, and
                    // the whole byte array is held in memory and sent with putBytes.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] data = baos.toByteArray();
                    UploadTask uploadTask = imagesRef.putBytes(data);
                    // Chains the download-URL request onto the upload. Rethrowing the upload's
                    // exception makes the chained task fail with it, so the completion listener
                    // sees upload and URL failures alike.
                    uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }
                            return imagesRef.getDownloadUrl();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                // On success the second step is counted by the database write, not
                                // here.
                                updateVisitImageInFirebase(visit, filename, task.getResult());
                            } else {
                                mListener.OnError("UPLOAD:" + task.getException().getLocalizedMessage());
                                mStepsDone++;
                                publishProgress((mStepsDone * 100) / mTotalSteps);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The completion listener takes this file's second step.
                            mListener.OnError("UPLOAD:" + e.getLocalizedMessage());
                        }
                    });
                } else {
                    // A null bitmap from ImageHelper leaves nothing to upload; the file's second
                    // step is counted here and no delete is attempted.
                    mListener.OnError("UPLOAD: failed to upload file");
                    mStepsDone++;
                    publishProgress((mStepsDone * 100) / mTotalSteps);
                }
            } catch (Exception e){
                // Any exception while loading, compressing or starting the upload ends this file
                // here with its second step.
                mListener.OnError("UPLOAD:" + e.getLocalizedMessage());
                mStepsDone++;
                publishProgress((mStepsDone * 100) / mTotalSteps);
            }
        }
    }

    /**
     * Exit counterpart of the visit upload, with the same compression, naming and step accounting,
     * stored under images/exits/exitId.
     */
    private void uploadExitImage(final Exit exit, final String filename){
        if (exit != null){
            try {
                Bitmap bitmap = new ImageHelper(mContext)
                        .setFileName(filename)
                        .setDirectoryName("CharlieImages")
                        .load();
                if (bitmap != null){
                    final StorageReference imagesRef = FirebaseStorage.getInstance().getReference()
                            .child("images/exits/" + exit.getId() + "/" + (new Date()).getTime() + ".jpg");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] data = baos.toByteArray();
                    UploadTask uploadTask = imagesRef.putBytes(data);
                    uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }
                            return imagesRef.getDownloadUrl();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                updateExitImageInFirebase(exit, filename, task.getResult());
                            } else {
                                mListener.OnError("UPLOAD:" + task.getException().getLocalizedMessage());
                                mStepsDone++;
                                publishProgress((mStepsDone * 100) / mTotalSteps);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The completion listener takes this file's second step.
                            mListener.OnError("UPLOAD:" + e.getLocalizedMessage());
                        }
                    });
                } else {
                    mListener.OnError("UPLOAD: failed to upload file");
                    mStepsDone++;
                    publishProgress((mStepsDone * 100) / mTotalSteps);
                }
            } catch (Exception e){
                mListener.OnError("UPLOAD:" + e.getLocalizedMessage());
                mStepsDone++;
                publishProgress((mStepsDone * 100) / mTotalSteps);
            }
        }
    }

    /**
     * Writes the download URL in one updateChildren call, so all four paths change together. They
     * are the visit's imageUrl, which the latest upload overwrites, the per-index images entry,
     * and changeFlag server timestamps under complexVisits and houseVisits so that readers of
     * those indexes see a change. The local file is deleted only after the write succeeds, so a
     * failed write leaves it in place. Either way, the second step is counted once.
     */
    private void updateVisitImageInFirebase(final Visit visit, final String filename, Uri downloadUrl){
        try {
            // The image index is the part after the id, read as doInBackground reads the name.
            // For example, "v.42.3.jpg" and "42.3.jpg" give "3"; "v.42.jpg" and "42.jpg" give "0".
            String[] fileParts = filename.replace(".jpg", "").split(Pattern.quote("."));
            int idPart = fileParts[0].equals("e") || fileParts[0].equals("v") ? 1 : 0;
            String imageNumber = fileParts.length > idPart + 1 ? fileParts[idPart + 1] : "0";
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("/visits/" + visit.getId() + "/imageUrl", downloadUrl.toString());
            childUpdates.put("/visits/" + visit.getId() + "/images/" + imageNumber + "/path", downloadUrl.toString());
            childUpdates.put("/complexVisits/" + visit.getComplexId() + "/" + visit.getId() + "/changeFlag", ServerValue.TIMESTAMP);
            childUpdates.put("/houseVisits/" + visit.getHouseId() + "/" + visit.getId() + "/changeFlag", ServerValue.TIMESTAMP);
            FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                try{
                                    ImageHelper helper = new ImageHelper(mContext)
                                            .setFileName(filename)
                                            .setDirectoryName("CharlieImages");
                                    helper.deleteFile();
                                } catch (Exception e){
                                    mListener.OnError("DELETE:" + e.getMessage());
                                }
                            } else {
                                Exception e = task.getException();
                                mListener.OnError("FIREBASE:" + e.getMessage());
                            }
                            mStepsDone++;
                            publishProgress((mStepsDone * 100) / mTotalSteps);
                        }
                    });
        } catch (Exception e){
            mListener.OnError("FIREBASE:" + e.getLocalizedMessage());
            mStepsDone++;
            publishProgress((mStepsDone * 100) / mTotalSteps);
        }
    }

    /**
     * Exit counterpart: writes imageUrl and images/N/path under exits/exitId and a changeFlag
     * under complexExits only, with no house index. The index, deletion and step rules match the
     * visit version.
     */
    private void updateExitImageInFirebase(final Exit exit, final String filename, Uri downloadUrl){
        try {
            // Same name parsing as the visit version: "e.7.2.jpg" gives index 2 and "e.7.jpg"
            // gives 0.
            String[] fileParts = filename.replace(".jpg", "").split(Pattern.quote("."));
            int idPart = fileParts[0].equals("e") || fileParts[0].equals("v") ? 1 : 0;
            String imageNumber = fileParts.length > idPart + 1 ? fileParts[idPart + 1] : "0";
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("/exits/" + exit.getId() + "/imageUrl", downloadUrl.toString());
            childUpdates.put("/exits/" + exit.getId() + "/images/" + imageNumber + "/path", downloadUrl.toString());
            childUpdates.put("/complexExits/" + exit.getComplexId() + "/" + exit.getId() + "/changeFlag", ServerValue.TIMESTAMP);
            FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                try{
                                    ImageHelper helper = new ImageHelper(mContext)
                                            .setFileName(filename)
                                            .setDirectoryName("CharlieImages");
                                    helper.deleteFile();
                                } catch (Exception e){
                                    mListener.OnError("DELETE:" + e.getMessage());
                                }
                            } else {
                                Exception e = task.getException();
                                mListener.OnError("FIREBASE:" + e.getMessage());
                            }
                            mStepsDone++;
                            publishProgress((mStepsDone * 100) / mTotalSteps);
                        }
                    });
        } catch (Exception e){
            mListener.OnError("FIREBASE:" + e.getLocalizedMessage());
            mStepsDone++;
            publishProgress((mStepsDone * 100) / mTotalSteps);
        }
    }
}
