/*
 * Declares JNI entry points for image filtering, pupil and iris detection settings, masks, quality
 * checks and YUV conversion. Their bodies are native, and the library that supplies them is loaded
 * by Pupil's static initializer.
 */
package com.talvador.circledetection;

import java.nio.ByteBuffer;

class NativeFilterFunc
{
	public static native int[] discreteGaussianBlur(int[] srcPixels, int w, int h, double sigma);
	public static native int[] blockFilter(int[] srcPixels, int w, int h);
	
	public static native int[] findpupil(int[] srcPixels, int w,int h, int thresold, double scale);
	public static native int setPupilMinMaxR(int minR, int maxR);
	public static native int setIrisMinMaxR(int minR, int maxR);
	public static native int[] getBitmap(byte[] src, int width,int height);
	public static native int[] imageQuality(int[] srcPixels,int width,int height);
	public static native int setQuality(int min,int max );
	public static native int setThresold(int in);
	public static native int[] getMask(int[] srcPixels, int w, int h,int margin, int px, int py, int pr, int ix, int iy, int ir);
	public static native int[] getMaskK3(int[] srcPixels, int w, int h, int px, int py, int pr, int ix, int iy, int ir);
	public static native int[] getMaskMatch(int[] srcPixels, int w, int h, int margin, int px, int py, int pr, int ix, int iy, int ir);
	/**
	 * Writes its output into rgbi. Pupil passes direct buffers in native byte order, sized at four
	 * bytes per output pixel.
	 */
	public static final native void nYuv420spToRgb(ByteBuffer rgbi, ByteBuffer yuv, int width, int height);
}
