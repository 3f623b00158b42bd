/*
 * Blurs a bitmap with one box filter applied twice to a flat ARGB pixel array. The first pass runs
 * along each row, and the second runs along each column by swapping the length and line count and
 * the two strides. Each pass writes to a new array, so the source bitmap is never changed.
 */
package lib.image.common.util;

import android.graphics.Bitmap;

public class BlurUtils {
    // Returns a new bitmap of the source's size, box-blurred over radius pixels across, then down
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = boxBlur(pixels, width, height, 1, width, radius);
        // For columns, step is width (one row down) and lineStep is 1 (the next column).
        pixels = boxBlur(pixels, height, width, width, 1, radius);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // Averages each pixel with the ones up to radius away along its line, clipped at the ends;
    // step is the distance between neighbours in a line, lineStep the distance between lines.
    private static int[] boxBlur(int[] in, int length, int lines, int step, int lineStep, int radius) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius);
                // Windows are clipped at the edges, so with radius 5 the pixel at i = 0 averages 6
                // pixels, not 11.
                int to = Math.min(length - 1, i + radius);
                int[] sum = new int[4];
                for (int j = from; j <= to; j++) {
                    int color = in[start + j * step];
                    for (int shift = 0; shift < 4; shift++) {
                        // Shift 0 to 3 picks blue, green, red and alpha in the packed int, and
                        // each channel is summed apart from the others.
                        sum[shift] += (color >>> (shift * 8)) & 0xFF;
                    }
                }
                int color = 0;
                for (int shift = 0; shift < 4; shift++) {
                    // Division binds tighter than the shift and each average is at most 255, so no
                    // channel spills into the next; for example, two 0s and one 255 truncate to
                    // 85.
                    color |= sum[shift] / (to - from + 1) << (shift * 8);
                }
                out[start + i * step] = color;
            }
        }
        return out;
    }
}
