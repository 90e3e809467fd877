package com.example.testimage;

/**
 * The eye finding of libTalvadorSDK, which com.talvador.Api.Talvador loads. Images are 640x480
 * grey, one byte a pixel.
 */
public class arrybyte {
    /**
     * @return pupil radius, x, y, iris radius, x, y, the pupil edge's sharpness (0..99), the eye's
     * contrast (0..510) and the number of iris edge points found; zeros when there is no eye
     */
    public static native int[] callso(byte[] image);

    /**
     * @return x, y of three points of the upper eyelid, then of three of the lower one
     */
    public static native double[] callkind(byte[] image, int px, int py, int ir, int pr);
}
