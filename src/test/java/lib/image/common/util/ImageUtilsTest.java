/*
 * Checks BlurUtils on a black and white bitmap and ImageFileUtils on a path that cannot be
 * written.
 */
package lib.image.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Test
    public void blurSoftensAnEdgeAndKeepsFarPixelsAndTheSource() {
        Bitmap source = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        // The right half is white and the left black, so the sharp edge lies between x = 29 and x
        // = 30.
        for (int y = 0; y < 20; y++) {
            for (int x = 30; x < 60; x++) {
                source.setPixel(x, y, Color.WHITE);
            }
        }
        Bitmap blurred = BlurUtils.blur(source, 5);

        assertEquals(60, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        // At x = 5 the radius 5 window spans 0 to 10, all black; at x = 55 it spans 50 to 59, all
        // white.
        assertEquals(Color.BLACK, blurred.getPixel(5, 0));
        assertEquals(Color.WHITE, blurred.getPixel(55, 19));
        int left = Color.red(blurred.getPixel(29, 10));
        int right = Color.red(blurred.getPixel(30, 10));
        // At x = 29 the window 24 to 34 holds 5 white pixels, giving 1275 / 11 = 115; at x = 30 it
        // holds 6, giving 139; the column pass keeps these, since every row is alike.
        assertTrue(0 < left && left < right && right < 255);
        assertEquals(Color.BLACK, source.getPixel(29, 10));
    }

    @Test
    public void saveBitmapFailsOnAPathThatCannotBeWritten() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The missing folder makes opening the stream fail, and saveBitmap catches that as false.
        assertFalse(ImageFileUtils.saveBitmap(bitmap, new File("/no-such-folder/wallpaper.jpg")));
    }
}
