/*
 * Wraps the native image routines for Android bitmaps and camera bytes. Methods that take a bitmap
 * copy its pixels into an int array whose row stride equals the width, pass width and height to
 * the native call, and then return the resulting int array or wrap it in an ARGB_8888 bitmap. The
 * static setters pass detection settings to native code, and radius limits are quartered first.
 * The mask helpers first check that a box around the iris circle lies strictly inside the image.
 * YUV420SP frames can be decoded either natively or by a Java fixed-point loop.
 */
package com.talvador.circledetection;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Pupil {
	private static final int RANGE_MIN = 0;
	/**
	 * This is 2^18-1. Channel values carry 10 fractional bits, so after clamping, the top 8 bits
	 * (bits 10 to 17) hold a value from 0 to 255.
	 */
	private static final int RANGE_MAX = 262143;

	private static final int YUV_ELEMENT_MASK = 0xFF;
	private static final int RED_ELEMENT_MASK = 0xFF << 16;
	private static final int GREEN_ELEMENT_MASK = 0xFF << 8;
	private static final int BLUE_ELEMENT_MASK = 0xFF;

	/**
	 * These shifts move bits 10 to 17 of each clamped channel into place: red to bits 16 to 23,
	 * green to bits 8 to 15 and blue to bits 0 to 7.
	 */
	private static final int RED_ELEMENT_SHIFT = 6;
	private static final int GREEN_ELEMENT_SHIFT = 2;
	private static final int BLUE_ELEMENT_SHIFT = 10;

	/**
	 * Gives every decoded pixel a fully opaque alpha.
	 */
	private static final int ALPHA_ELEMENT_FULL = (0xFF & 0xFF) << 24;

	// .so 불러오기
	static {
		// Runs once, when Pupil is first initialized, so the native methods are bound before any
		// wrapper calls them.
		System.loadLibrary("BISPLIrisSdk");
	}
	static public void setIrisMinRMaxR(int mir, int mxr)
    {
    	// Integer division truncates, so a minimum of 50 becomes 12 and a maximum of 3 becomes 0.
    	int nminr=mir/4;
    	int nmaxr=mxr/4;
    	NativeFilterFunc.setIrisMinMaxR(nminr,nmaxr);
    }
    static public void setPupilMinRMaxR(int mir, int mxr)
    {
    	int nminr=mir/4;
    	int nmaxr=mxr/4;
    	NativeFilterFunc.setPupilMinMaxR(nminr,nmaxr);
    }
    static public void setImageQulity(int min, int max)
    {
    	NativeFilterFunc.setQuality(min, max);
    }
    
    static public void setThresold(int th)
    {
    	NativeFilterFunc.setThresold(th);
    }
    
    static public int[] ImageQuality(Bitmap bitmap)
    {
    	
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width*height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
       
        int[] returnPixels = NativeFilterFunc.imageQuality(pixels, width, height);
        return returnPixels;
    }
    
	static public int[] Pupildetection(Bitmap bitmap)
	{
		
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    int[] pixels = new int[width*height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The threshold is fixed at 1 and the scale at 1.0. The returned array is passed through
        // unchanged.
        int[] returnPixels = NativeFilterFunc.findpupil(pixels,width, height,1,1);
	    return returnPixels;
	}
	
	
	// byte data to bitmap
	static public Bitmap getNBitmap(byte[] pixel, int width, int height)
	{
		int[] returnPixels = NativeFilterFunc.getBitmap(pixel, width, height);
		// The native result must hold at least width*height pixels, or createBitmap throws.
		Bitmap returnBitmap = Bitmap.createBitmap(returnPixels , width, height, Bitmap.Config.ARGB_8888);
		
		return returnBitmap;
	}
	
	
	/**
	 * The parameters are height first, then width. Going from 640 to 320 wide gives a scale of
	 * 0.5. Filtering is off, so pixels are sampled without smoothing.
	 */
	static public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

		int width = bm.getWidth();

		int height = bm.getHeight();

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// CREATE A MATRIX FOR THE MANIPULATION

		Matrix matrix = new Matrix();

		// RESIZE THE BIT MAP

		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

		return resizedBitmap;

	}
	
	
	static public Bitmap getMaskBitmap(Bitmap bitmap, int px, int py, int pr, int ix, int iy, int ir, int kind)
	{
		try
		{
			int width = bitmap.getWidth();
		    int height = bitmap.getHeight();
			// The horizontal margin is 0.6 and the vertical margin 0.2 of the iris radius, both
			// truncated. For ir=100 the margins are 60 and 20, the crop is 320x240, and it spans
			// ix-160..ix+160 and iy-120..iy+120.
			int margin_width= (int)(ir*0.6);
			int margin_height= (int)(ir*0.2);
			
			int newwidth= ir+ir+margin_width*2;
			int newHeight= ir+ir+margin_height*2;
			
	
			int newX= ix-ir-margin_width;
			int newY= iy-ir-margin_height;
			int EndX = ix+ir+margin_width;
			int EndY =iy+ir+margin_height;
			
			// The comparisons are strict, so a box that touches any edge is rejected. For example,
			// ix=160 with ir=100 gives newX=0, and the method returns null.
			if(newX<=0 ||newY<=0 || EndX>=width ||EndY >= height)
			{
				return null;
			
			}
			
			int[] pixels = new int[width* height];
	        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	        // The native margin is the constant 15, not the computed margins. Those are used only
	        // for the bounds check and the output size.
	        int[] returnPixels = NativeFilterFunc.getMask(pixels, width, height, 15, px, py, pr,  ix, iy, ir);
	        
	        if(returnPixels == null)
	        {
	        	return null;
	        }
			
			// The native array is read as a newwidth x newHeight image, so its length must match
			// that crop.
			Bitmap returnBitmap  = Bitmap.createBitmap(returnPixels, newwidth, newHeight, Bitmap.Config.ARGB_8888); 
			if(returnBitmap != null)
				return returnBitmap;
			else
				Log.i("Returnbmp", "null");
			
		}
		catch(Exception ex)
		{
			// Any exception is logged and turned into null, including one from createBitmap when
			// the array is too short.
			Log.i("Mask Error", ex.toString());
			return null;
		}
		return null;
	
	
	}
	
	// only get mask pixel
	static public int[] getMaskPixel(int[] pixel, int px, int py, int pr, int ix, int iy, int ir, int width, int height)
	{
		// Applies the same box check as getMaskBitmap, but uses the caller's pixel array (row
		// stride = width). It returns the raw native array, so the caller has to know its layout.
		try
		{
	
			int margin_width= (int)(ir*0.6);
			int margin_height= (int)(ir*0.2);
			
			int newwidth= ir+ir+margin_width*2;
			int newHeight= ir+ir+margin_height*2;
			
	
			int newX= ix-ir-margin_width;
			int newY= iy-ir-margin_height;
			int EndX = ix+ir+margin_width;
			int EndY =iy+ir+margin_height;
			
			if(newX<=0 ||newY<=0 || EndX>=width ||EndY >= height)
			{
				return null;
			
			}
			int[] returnPixels = NativeFilterFunc.getMask(pixel, width, height, 15, px, py, pr,  ix, iy, ir);
	        
	        if(returnPixels == null)
	        {
	        	return null;
	        }
			
	
	        return returnPixels;
			
		}
		catch(Exception ex)
		{
			Log.i("Mask Error pixel", ex.toString());
			return null;
		}
	}
	
	//k3 mask method
	static public int[] getMaskK3Pixel(int[] pixel, int px, int py, int pr, int ix, int iy, int ir, int width, int height)
	{
		// Applies the same box check as getMaskPixel, but calls the K3 native variant, which takes
		// no margin argument.
		try
		{
	
			int margin_width= (int)(ir*0.6);
			int margin_height= (int)(ir*0.2);
			
			int newwidth= ir+ir+margin_width*2;
			int newHeight= ir+ir+margin_height*2;
			
	
			int newX= ix-ir-margin_width;
			int newY= iy-ir-margin_height;
			int EndX = ix+ir+margin_width;
			int EndY =iy+ir+margin_height;
			
			if(newX<=0 ||newY<=0 || EndX>=width ||EndY >= height)
			{
				return null;
			
			}
			
			int[] returnPixels = NativeFilterFunc.getMaskK3(pixel, width, height, px, py, pr,  ix, iy, ir);
	        
	        if(returnPixels == null)
	        {
	        	return null;
	        }
			
	
	        return returnPixels;
			
		}
		catch(Exception ex)
		{
			Log.i("Mask Error pixel", ex.toString());
			return null;
		}
	}
	
	

	static public Bitmap getMaskMatchPixel(int[] pixel, int px, int py, int pr, int ix, int iy, int ir, int width, int height)
	{
		try
		{
			// No bounds check is made here. The result is wrapped as a full width x height bitmap,
			// so native code must return at least width*height pixels.
			int[] returnPixels = NativeFilterFunc.getMaskMatch(pixel, width, height, 15, px, py, pr,  ix, iy, ir);
	        
	        if(returnPixels == null)
	        {
	        	return null;
	        }
			
	        Bitmap returnBitmap  = Bitmap.createBitmap(returnPixels, width, height, Bitmap.Config.ARGB_8888); 
	
	        return returnBitmap;
			
		}
		catch(Exception ex)
		{
			Log.i("Mask Error pixel", ex.toString());
			return null;
		}
	}
	
    /**
     * Decodes YUV420SP into ARGB8888 data.
     *
     * @param yuv420sp	byte array of YUV420SP data
     * @param width				number of pixels per line
     * @param height			number of lines
     * @param useNative		whether to use native implementation (false: Java)
     */
    public static Bitmap decodeYuv420sp(final byte[] yuv420sp, final int width, final int height, final boolean useNative) {
	    int[] rgb = new int[width * height];

	    if (useNative) {
	    	// Both buffers use native byte order, so asIntBuffer reads back the ints in the layout
	    	// the native side wrote them.
	    	ByteBuffer oBuf = ByteBuffer.allocateDirect(4 * rgb.length).order(ByteOrder.nativeOrder());
	    	ByteBuffer iBuf = ByteBuffer.allocateDirect(yuv420sp.length).order(ByteOrder.nativeOrder()).put(yuv420sp);
	    	NativeFilterFunc.nYuv420spToRgb(oBuf, iBuf, width, height);
	    	// The int view starts at position 0 of oBuf and copies exactly width*height pixels.
	    	oBuf.asIntBuffer().get(rgb);
	    } else {
	    	yuv420spToRgb(rgb, yuv420sp, width, height);
	    }

	    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    result.setPixels(rgb, 0, width , 0, 0, width, height);
	    return result;
    }

    /**
     * The input is a Y plane of width*height bytes, followed by interleaved V,U byte pairs. Each
     * chroma row serves two image rows, and each pair serves two neighbouring pixels.
     */
    private static final void yuv420spToRgb(int[] rgb, byte[] yuv420sp, int width, int height) {
	    int frameSize = width * height;

	    for (int i = 0; i < height; i++) {
	        // Rows 2k and 2k+1 share one chroma row. With width 4 and height 2, both rows start
	        // reading at index 8.
	        int uvp = frameSize + (i >> 1) * width;
	        int u = 0;
	        int v = 0;

	        for (int j = 0; j < width; j++) {
	            // Luma is offset by 16, and any value below 16 is clamped to 0.
	            int y = Math.max(0, (yuv420sp[i * width + j] & 0xff) - 16);

	            // A new pair is read on even columns only. V comes before U, as in NV21, and the
	            // pair is reused for the odd column.
	            if ((j & 1) == 0) {
	                v = (yuv420sp[uvp++] & 0xff) - 128;
	                u = (yuv420sp[uvp++] & 0xff) - 128;
	            }

	            rgb[i * width + j] = getRgb(y, u, v);
	        }
	    }
    }

    private static int getRgb(int y, int u, int v) {
        // Convert YUV to RGB
        int y0x4a8 = 1192 * y;
        // The coefficients are scaled by 1024. With y=235 and u=v=0, each channel is
        // 1192*219=261048, which is 254 after dropping 10 bits.
        int r = getRgbValueInRange(y0x4a8 + (1634 * v));
        int g = getRgbValueInRange(y0x4a8 - (833 * v) - (400 * u));
        int b = getRgbValueInRange(y0x4a8 + (2066 * u));

        // & binds tighter than |, so each shifted channel is masked on its own before the parts
        // are combined.
        return ALPHA_ELEMENT_FULL | (r << RED_ELEMENT_SHIFT) & RED_ELEMENT_MASK | (g >> GREEN_ELEMENT_SHIFT) & GREEN_ELEMENT_MASK | (b >> BLUE_ELEMENT_SHIFT) & BLUE_ELEMENT_MASK;
    }
    
    private static int getRgbValueInRange(int value) {
    	// Keeps the value within 18 bits, so negative sums become 0 and overshoots become 262143
    	// (255 after the shift).
    	return Math.max(RANGE_MIN, Math.min(value, RANGE_MAX));
    }

	
}
