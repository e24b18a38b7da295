package com.cysarel.appsecurity.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's image files: a named folder in the app's files (CharlieTempImages while a visit is
 * captured, CharlieImages until uploaded) and a file name in it.
 */
public class ImageHelper {
    private final Context mContext;
    /**
     * Without setDirectoryName the temp folder is used.
     */
    private String mDirectoryName = AppConstants.CHARLIE_TEMP_IMAGE_DIRECTORY;
    /**
     * save, load and deleteFile need setFileName first.
     */
    private String mFileName = "";

    public ImageHelper(Context context) {
        mContext = context;
    }

    public ImageHelper setDirectoryName(String directoryName) {
        mDirectoryName = directoryName;
        return this;
    }

    public ImageHelper setFileName(String fileName) {
        mFileName = fileName;
        return this;
    }

    private File getDirectory() {
        File dir = new File(mContext.getFilesDir(), mDirectoryName);
        // Created on first use so callers never see a missing folder; a failed mkdirs is not
        // reported.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** The folder's files, oldest name first. */
    public File[] getFiles() {
        File[] files = getDirectory().listFiles();
        // listFiles gives null when the folder can't be listed; callers get an empty array
        // instead.
        if (files == null) return new File[0];
        // Sorted by path, character by character: a name ending in 10 sorts before one ending in 2
        // when the rest is the same.
        java.util.Arrays.sort(files);
        return files;
    }

    public File getFile(String fileName) {
        return new File(getDirectory(), fileName);
    }

    /** Writes the bytes to the file, replacing it. */
    public File save(byte[] data) throws IOException {
        File file = getFile(mFileName);
        // try-with-resources closes the stream even when the write fails; the exception still
        // reaches the caller.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** The file decoded as a bitmap, or null when it can't be read. */
    public Bitmap load() {
        return BitmapFactory.decodeFile(getFile(mFileName).getAbsolutePath());
    }

    public boolean deleteFile() {
        return getFile(mFileName).delete();
    }

    public static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
        // those become 1 x 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
