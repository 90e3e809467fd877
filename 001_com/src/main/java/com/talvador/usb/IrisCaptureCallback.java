/*
 * Callback with two methods, each receiving a frame's width, height and bytes.
 */
package com.talvador.usb;

public interface IrisCaptureCallback {

	   public abstract void onFrame(int nW, int nH, byte[] pData) ;
	   public abstract void OnFrameBISL(int nW, int nH, byte[] pData);
	  
}
