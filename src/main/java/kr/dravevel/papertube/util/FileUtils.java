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
     * replacing any earlier file of that name.
     */
    public static void copyFileInternalStorage(Context context, Bitmap bitmap, String fileName) {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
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
     * Saves the bitmap as a PNG into file.
     */
    public static void copyFile(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
