/*
 * Saves a bitmap as a quality 90 JPEG and returns false if the file cannot be opened or written,
 * or if compress returns false.
 */
package lib.image.common.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileUtils {
    // Writes the bitmap to the file as a JPEG; false when it could not be written
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
