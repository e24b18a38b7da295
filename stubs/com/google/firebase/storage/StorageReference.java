// Reference of the working replacement of the Firebase Storage client that keeps the bytes in local files.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stored object: the local file at its path below the storage folder.
 */
public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    /**
     * The path may hold '/', e.g. "images/visits/abc/1.jpg".
     */
    public StorageReference child(String path) {
        File result = file;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) result = new File(result, segment);
        }
        return new StorageReference(result);
    }

    /**
     * Writes the bytes to the file; the task succeeds, or fails with the IOException.
     */
    public UploadTask putBytes(byte[] bytes) {
        // The file is written before this returns, so the task is already complete, unlike
        // Firebase Storage, which uploads in the background.
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /**
     * The file's Uri; fails when nothing was stored here.
     */
    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + file));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
