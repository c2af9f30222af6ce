package kr.dravevel.papertube.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes bitmaps to files and reads back the app's internal files.
 */
public class FileUtils {

    /**
     * Saves the bitmap as a JPEG under fileName in the app's internal storage (getFilesDir),
     * replacing any earlier file of that name. Returns false when it could not be written.
     */
    public static boolean copyFileInternalStorage(Context context, Bitmap bitmap, String fileName) {
        OutputStream out = null;
        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Opens fileName in the app's internal storage, or returns null when there is no such file.
     * The caller closes the stream.
     */
    public static InputStream getInputStreamInternal(Context context, String fileName) {
        try {
            return context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Saves the bitmap as a PNG into file. Returns false when it could not be written.
     */
    public static boolean copyFile(Bitmap bitmap, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(OutputStream out) {
        if (out == null)
            return;
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
