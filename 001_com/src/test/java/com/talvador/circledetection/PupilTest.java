/*
 * Checks Pupil's image helpers on a synthetic 640x480 eye: grey bytes to an opaque bitmap, the
 * focus score, masking to the iris, cropping the box around it, YUV decoding in Java and natively,
 * and resizing. The focus test changes the quality range through Pupil.setImageQulity and sets it
 * back to 500 and 6000 before it ends.
 */
package com.talvador.circledetection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PupilTest {
    /**
     * Opaque mid-grey, which is also the colour the mask helpers paint outside the region they
     * keep.
     */
    private static final int GREY = 0xff808080;

    /** 640x480: light background, iris of radius 140 and pupil of radius 40 at the centre */
    private static int[] eye() {
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            // dx and dy are the offset from the centre (320, 240), and d is the squared distance
            // compared with squared radii; e.g. i = 640 * 240 + 420 gives dx 100, dy 0, d 10000,
            // inside the iris.
            int dx = i % 640 - 320, dy = i / 640 - 240, d = dx * dx + dy * dy;
            int grey = d <= 40 * 40 ? 30 : d <= 140 * 140 ? 120 : 200;
            // Multiplying by 0x010101 copies the grey into red, green and blue, so 120 gives
            // 0xff787878.
            pixels[i] = 0xff000000 | grey * 0x010101;
        }
        return pixels;
    }

    private static Bitmap bitmap(int[] pixels) {
        return Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void turnsGreyBytesIntoAnOpaqueBitmap() {
        // Six bytes at width 3 make two rows, so byte 7 is the first pixel of the second row, (0,
        // 1).
        Bitmap bitmap = Pupil.getNBitmap(new byte[] {0, (byte) 128, (byte) 255, 7, 8, 9}, 3, 2);
        assertEquals(Arrays.asList(3, 2), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));
        assertEquals(Arrays.asList(0xff000000, GREY, 0xffffffff, 0xff070707),
                Arrays.asList(bitmap.getPixel(0, 0), bitmap.getPixel(1, 0), bitmap.getPixel(2, 0), bitmap.getPixel(0, 1)));
    }

    @Test
    public void scoresFocusAgainstTheRangeSet() {
        Pupil.setImageQulity(500, 6000);
        int[] sharp = Pupil.ImageQuality(bitmap(eye()));
        // ImageQuality returns the score and a flag that is 1 when the score lies in the range
        // set.
        assertTrue(Arrays.toString(sharp), sharp[0] >= 500 && sharp[0] <= 6000 && sharp[1] == 1);
        int[] flat = new int[640 * 480];
        Arrays.fill(flat, GREY);
        // A flat frame scores 0 and fails.
        assertArrayEquals(new int[] {0, 0}, Pupil.ImageQuality(bitmap(flat)));
        // Raising the minimum to one above the sharp score makes the same image fail.
        Pupil.setImageQulity(sharp[0] + 1, 6000);
        assertEquals(0, Pupil.ImageQuality(bitmap(eye()))[1]);
        Pupil.setImageQulity(500, 6000);
    }

    @Test
    public void masksAllButTheIris() {
        // The pupil circle (320, 240, 40) comes before the iris circle (320, 240, 140), then the
        // frame size.
        Bitmap match = Pupil.getMaskMatchPixel(eye(), 320, 240, 40, 320, 240, 140, 640, 480);
        assertEquals(Arrays.asList(640, 480), Arrays.asList(match.getWidth(), match.getHeight()));
        // the pupil and what lies beyond the iris and its 15 pixel margin are grey
        assertEquals(Arrays.asList(GREY, 0xff787878, 0xffc8c8c8, GREY),
                Arrays.asList(match.getPixel(320, 240), match.getPixel(320 + 100, 240), match.getPixel(320 + 150, 240), match.getPixel(5, 5)));

        int[] crop = Pupil.getMaskPixel(eye(), 320, 240, 40, 320, 240, 140, 640, 480);
        int[] whole = Pupil.getMaskK3Pixel(eye(), 320, 240, 40, 320, 240, 140, 640, 480);
        // 0.6 of the radius beside the iris, 0.2 above and below: 448x336 from (96, 72)
        assertEquals(448 * 336, crop.length);
        // Index 168 * 448 + 224 is the crop's middle, which maps to the pupil at (320, 240);
        // column 0 of that row is (96, 240), 224 from the centre and beyond the margin, so it is
        // grey in the crop.
        assertEquals(Arrays.asList(0xff1e1e1e, GREY, 0xffc8c8c8), Arrays.asList(crop[168 * 448 + 224], crop[168 * 448], whole[168 * 448]));
        Bitmap box = Pupil.getMaskBitmap(bitmap(eye()), 320, 240, 40, 320, 240, 140, 7);
        assertEquals(Arrays.asList(448, 336, GREY), Arrays.asList(box.getWidth(), box.getHeight(), box.getPixel(0, 0)));

        // a box that reaches the frame's edge gives nothing
        assertNull(Pupil.getMaskPixel(eye(), 200, 240, 40, 200, 240, 140, 640, 480));
        // With its centre at y 168 the box's top is 168 - 1.2 * 140 = 0, on the edge; the case
        // above puts the left side at 200 - 1.6 * 140 = -24.
        assertNull(Pupil.getMaskK3Pixel(eye(), 320, 168, 40, 320, 168, 140, 640, 480));
        // Radius 200 gives a box 1.6 * 200 * 2 = 640 wide, from column 0.
        assertNull(Pupil.getMaskBitmap(bitmap(eye()), 320, 240, 40, 320, 240, 200, 7));
    }

    @Test
    public void decodesYuvNativelyAsInJava() {
        // YUV420sp holds width * height luma bytes plus half as many chroma bytes: 16 * 8 * 3 / 2
        // = 192.
        byte[] yuv = new byte[16 * 8 * 3 / 2];
        // The fixed seed gives the same random frame on every run.
        new Random(7).nextBytes(yuv);
        int[] java = new int[16 * 8], natively = new int[16 * 8];
        Pupil.decodeYuv420sp(yuv, 16, 8, false).getPixels(java, 0, 16, 0, 0, 16, 8);
        Pupil.decodeYuv420sp(yuv, 16, 8, true).getPixels(natively, 0, 16, 0, 0, 16, 8);
        assertArrayEquals(java, natively);
    }

    @Test
    public void resizesHeightBeforeWidth() {
        // Height comes before width: 120 high, 320 wide.
        Bitmap resized = Pupil.getResizedBitmap(bitmap(eye()), 120, 320);
        assertEquals(Arrays.asList(320, 120), Arrays.asList(resized.getWidth(), resized.getHeight()));
    }
}
