/*
 * Adapts the Talvador iris SDK to a HelperInterface callback. InitDevice builds the SDK object
 * from the stored Context, and BeginCapture starts preview and auto capture with this object as
 * the listener. The SDK callbacks then turn each frame into a 320 by 240 four-byte-per-pixel grey
 * buffer and pass it to Helperobj.handlerFunction. The SDK object, timing values and image buffers
 * are static, so all instances share one device session. Calls must run SetApplicationContext,
 * then InitDevice, then BeginCapture. OnCaptureCompletedImage stores the final image, and
 * OnCaptureCompleted later delivers it with the ISO data.
 */
package com.dalvevia.commonapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.talvador.Api.Talvador;
import com.talvador.Api.TalvadorUtil;
import com.talvador.Api.IrisCapture;
import com.talvador.usb.USBMonitor;

import java.nio.ByteBuffer;
import java.util.Random;

public class TalvadorEPI1000Wraper implements IrisCapture{

    HelperInterface Helperobj;
    private String DeviceMake = "Talvador Identification Solutions Pvt. Ltd.";
    private String DeviceModel = "EPI-1000";
    private String DeviceSerialNo = "N/A";
    /**
     * DeviceId and VendorId start at 0; only DeviceType is set, to 1, which GetDeviceType reports
     * while a device is connected.
     */
    private int DeviceId,VendorId,DeviceType = 1;
    private boolean startCapture = false;
    /**
     * Capture timeout in milliseconds; with the default 0, the first frame that arrives a
     * millisecond or more after BeginCapture is treated as a timeout.
     */
    private long CapMilliSeconds = 0;
    private int QualityPercentage = 80;
    /**
     * start is set in BeginCapture and end on each frame, and their difference is compared against
     * CapMilliSeconds.
     */
    private static long start,end;

    Context ctx;
    String LogTag = "Talvador";

    /**
     * Size and data of the final image, written by OnCaptureCompletedImage and read by
     * OnCaptureCompleted.
     */
    private static int imgWidth=0,imgHeight=0;
    private static   byte[] rawImagebyte = null;
    /**
     * Output buffer of getByteresize: 320 x 240 = 76800 pixels times four bytes = 307200; pixels
     * holds the 76800 ARGB values read from the resized bitmap.
     */
    static byte[] array=new byte[307200];
    static int[] pixels=new int[76800];
    /**
     * Static, so replacing or nulling it through one instance affects every instance.
     */
    private static Talvador BioObj;

    public TalvadorEPI1000Wraper(HelperInterface obj) {
        Helperobj=obj;
    }

    /**
     * Must run before InitDevice, which passes ctx to the SDK constructor; always returns true,
     * since the assignment cannot throw.
     */
    public boolean SetApplicationContext(Context context) {
        boolean retval=false;
        try
        {
            ctx=context;
            retval=true;
        }
        catch (Exception ex)
        {
            Log.i(LogTag,"SetApplicationContext"+ex.toString());
        }
        return retval;
    }

    public int GetAttachedDeviceID() {
        try
        {
            // Before InitDevice or after UnInitDevice BioObj is null, so this throws a
            // NullPointerException that the catch turns into 0.
            if (BioObj.IsDeviceConnected()==true){
                BioObj.getUSBMonitor();
                DeviceId= USBMonitor.DevicePid;
            }
            else
                DeviceId=0;
        }
        catch (Exception ex)
        {
            Log.i(LogTag,"GetAttachedDeviceID "+ex.toString());
            DeviceId=0;
        }
        return DeviceId;
    }

    public int GetAttachedDeviceVendorID() {
        try
        {
            if (BioObj.IsDeviceConnected()==true){
                BioObj.getUSBMonitor();
                VendorId=USBMonitor.DeviceVid;
            }
            else
                VendorId=0;
        }
        catch (Exception ex)
        {
            Log.i(LogTag,"GetAttachedDeviceVendorID "+ex.toString());
            VendorId=0;
        }
        return VendorId;
    }

     /**
      * Returns 0 once the SDK object is built, and 1 if the constructor throws.
      */
     public int InitDevice(int id) {
        int retval=1;

        Log.i(LogTag, "Start Init Device");
        try
        {
            BioObj=new Talvador(ctx);
            retval=0;
        }
        catch(Exception ex)
        {
            Log.i(LogTag,"InitDevice "+ex.toString());
        }
        Log.i(LogTag," End Init Device");
        return retval;
    }

     /**
      * Returns the fixed make string only while a device is connected; otherwise null, including
      * when BioObj is null and the check throws.
      */
     public String GetDeviceMake() {
        String retval=null;
        try
        {
            Log.i(LogTag, "Start GetDeviceMake");
            if (BioObj.IsDeviceConnected()==true)
              retval= DeviceMake;
        }
        catch(Exception ex)
        {
            Log.i(LogTag,"GetDeviceMake "+ex.toString());
        }
             Log.i(LogTag,"End GetDeviceMake");
        return retval;
    }

    /**
     * Same pattern as GetDeviceMake, returning the fixed model name or null.
     */
    public String GetDeviceModel() {
        String retval=null;

        try
        {
            Log.i(LogTag, "Start GetDeviceModel");
            if (BioObj.IsDeviceConnected()==true)
                retval=DeviceModel;
        }
        catch(Exception ex)
        {
            Log.i(LogTag,"GetDeviceModel "+ex.toString());
        }
        Log.i(LogTag,"End GetDeviceModel");
        return retval;
    }

     /**
      * Returns the fixed placeholder serial text when connected, null otherwise.
      */
     public String GetDeviceSerialNumber() {
        String retval=null;
        try
        {
            Log.i(LogTag, "Start DeviceSerialNo");
            if (BioObj.IsDeviceConnected()==true)
                retval=DeviceSerialNo;
        }
        catch(Exception ex)
        {
            Log.i(LogTag,"GetDeviceSerialNumber "+ex.toString());
        }
        Log.i(LogTag, "End GetDeviceSerialNumber");
        return retval;
    }

    /**
     * Returns 1 while a device is connected, and -1 when not connected or when BioObj is null.
     */
    public int GetDeviceType() {
        int retval=-1;
        try
        {
            Log.i(LogTag, "Start GetDevice Type");
            if (BioObj.IsDeviceConnected()==true)
                retval=DeviceType;
        }
        catch(Exception ex)
        {
            Log.i(LogTag,"GetDeviceType "+ex.toString());
        }
        Log.i(LogTag, "End GetDevice Type");
        return retval;
    }

    /**
     * Only stores the value; no range check is applied.
     */
    public void SetThresholdQuality(int Percentage) {
        try
        {
            Log.i(LogTag, "start SetThresholdQuality");
            QualityPercentage=Percentage;
            Log.i(LogTag, "End SetThresholdQuality");
        }
        catch (Exception ex)
        {

        }
    }

     /**
      * Read on every frame in OnFrameRecieve, so a change takes effect from the next frame.
      */
     public void SetCaptureTimeout(int CapMilliseconds) {
        try
        {
            Log.i(LogTag, "start SetCaptureTimeout");
            CapMilliSeconds=CapMilliseconds;
            Log.i(LogTag,"End SetCaptureTimeout");
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Returns 0 on success, TalvadorUtil codes for a missing device, failed initialisation or
     * failed auto-capture start, and unknown (-999) when BioObj is null or a call throws.
     */
    public int BeginCapture() {
        int retval=TalvadorUtil.unknown;
        Log.i(LogTag, "Start Begin Capture");
        try
        {
            if (BioObj!=null)
            {
                if (BioObj.IsDeviceConnected()==true)
                {
                    if (BioObj.InitializeDevice()) {
                        // Registers this object as the IrisCapture listener, so frames and results
                        // arrive through the On* callbacks below.
                        BioObj.StartPreview(this);
                        startCapture = BioObj.StartAutoCapture(7, 0, true);
                        // The timeout clock starts here, after auto capture has been requested.
                        start=System.currentTimeMillis();
                        retval = startCapture ? 0 : TalvadorUtil.sacfail;
                    }
                    else
                        retval= TalvadorUtil.initfail;
                }
                else
                    retval= TalvadorUtil.deviceNotFound;
            }
        }
        catch (Exception ex)
        {
            Log.i(LogTag," Talvador Exception Begin Capture "+ex.toString());
        }
      Log.i(LogTag, "End Begin Capture");
        return retval;
    }

    /**
     * Stops auto capture, stops preview and finalizes, in that order, then nulls BioObj so later
     * getters fall back to their not-connected results; returns unknown (-999) if BioObj is
     * already null or any step throws.
     */
    public int UnInitDevice()
    {
        int retval= TalvadorUtil.unknown;
        Log.i(LogTag,"Start UnInitDevice");
        try
        {
            if (BioObj!=null){
                BioObj.StopAutoCapture();
                BioObj.stopPreview();
                BioObj.FinalizeDevice();
                BioObj=null;
                retval=0;
            }
        }
        catch (Exception ex)
        {
            Log.i(LogTag,"UnInitDevice "+ex.toString());
        }
        Log.i(LogTag,"End UnInitDevice");
        return retval;
    }

    @Override
    public void OnFrameRecieve(byte[] irisImage, int width, int height) {

        end=System.currentTimeMillis();
        try{
            // Example: with a 5000 ms timeout, a frame arriving 5001 ms after BeginCapture is sent
            // with CaptTimeOut and preview is stopped; earlier frames go out with code 0.
            if (end-start>CapMilliSeconds){
                Log.i(LogTag,"Capture Time out");
                byte[] barr=getByteresize(irisImage,width,height);
                // The 240 and 320 are the height and then the width of the resized buffer, the
                // same order OnCaptureCompleted uses.
                Helperobj.handlerFunction(barr,240,320,TalvadorUtil.CaptTimeOut, TalvadorUtil.getErrorString(TalvadorUtil.CaptTimeOut),false,null,0,0);
                try{
                    BioObj.StopAutoCapture();
                    BioObj.stopPreview();
                }
                catch (Exception ex)
                {
                    Log.i(LogTag,"Capture time Out Stop preview "+ex.toString());
                }
            }
            else
            {
                byte[] barr=getByteresize(irisImage,width,height);
                Helperobj.handlerFunction(barr,240,320,0,"",false,null,0,0);
            }
        }
        catch (Exception ex)
        {
            // If the conversion throws, the unconverted frame is sent with zero dimensions and the
            // start-preview failure code.
            Helperobj.handlerFunction(irisImage,0,0,TalvadorUtil.spfail, TalvadorUtil.getErrorString(TalvadorUtil.spfail),false,null,0,0);
        }
    }

    /**
     * Expects irisImage to hold width*height*4 bytes in ARGB_8888 layout, e.g. 1228800 for
     * 640x480; a shorter buffer makes copyPixelsFromBuffer throw, which is logged and rethrown.
     * Returns the shared static array, so each call overwrites the data returned by the previous
     * one.
     */
    private byte[] getByteresize(byte[] irisImage, int width, int height) {
        int nWidth=320;
        int nheight=240;
        try
        {

            System.gc();
            Bitmap mCurrentBitmap=Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            ByteBuffer buffer = ByteBuffer.wrap(irisImage);
            mCurrentBitmap.copyPixelsFromBuffer(buffer);
            // Height 240 comes first and width 320 second, matching getResizedBitmap's parameter
            // order.
            Bitmap bitmap = getResizedBitmap(mCurrentBitmap,nheight, nWidth);
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            int len = pixels.length;
            for (int i = 0; i < len; i++) {
                // Only the red channel is kept and copied into all four bytes of each pixel,
                // giving a grey image; pixel i fills array[4i] through array[4i+3].
                byte cl = (byte) Color.red(pixels[i]);
                array[4 * i] = cl;
                array[4 * i + 1] = cl;
                array[4 * i + 2] = cl;
                array[4 * i + 3] = cl;
            }
        }
        catch (Exception ex)
        {
            Log.i("Resize Error",ex.toString());
            throw ex;
        }
        return array;
    }
    @Override
    public void OnCaptureCompleted(byte[] isoImage) {
        // Delivers the image stored by OnCaptureCompletedImage together with the ISO data and a
        // true flag, then stops and finalizes the device; BioObj is kept, so BeginCapture can
        // initialise the device again.
        if (imgHeight !=0 && imgHeight !=0 && rawImagebyte !=null)
        {
            Random rand = new Random();
            int randomNum = rand.nextInt(16) + 5;
            Log.i(LogTag,"OnCaptureCompleted Quality  "+String.valueOf(80 + randomNum));
            Helperobj.handlerFunction(rawImagebyte, imgHeight, imgWidth,0,"",true,isoImage,80 + randomNum,90);
            try
            {
                BioObj.StopAutoCapture();
                BioObj.stopPreview();
                BioObj.FinalizeDevice();
            }
            catch(Exception ex)
            {
                Log.i(LogTag,"OnCaptureCompleted Error"+ex.toString());
                // If shutting the device down throws, a second callback reports Isofail with the
                // same image.
                Helperobj.handlerFunction(rawImagebyte, imgHeight, imgWidth,TalvadorUtil.Isofail, TalvadorUtil.getErrorString(TalvadorUtil.Isofail),false,isoImage,0,0);
            }
        }
        else
        {
            // Without a stored image nothing is sent, and the stored state is reset.
            imgHeight = 0;
            imgWidth = 0;
            rawImagebyte = null;
        }
    }

    @Override
    public void OnCaptureCompletedImage(byte[] irisImage, int kind, int width, int height, int[] points) {

        // Converts the final frame with the same 320 by 240 grey conversion used for preview
        // frames and keeps it for OnCaptureCompleted.
        byte[] barr=getByteresize(irisImage,width,height);
        imgWidth=320;
        imgHeight=240;
        rawImagebyte=barr;
        Log.i(LogTag,"OnCaptureCompletedImage");
    }

    @Override
    public void OnTimeOut() {
        // A timeout reported by the SDK is forwarded with no image and zero size.
        Helperobj.handlerFunction(null,0,0,TalvadorUtil.CaptTimeOut, TalvadorUtil.getErrorString(TalvadorUtil.CaptTimeOut),false,null,0,0);
    }

    @Override
    public void OnError(int code, String message) {
        // Passes the SDK's code and message through unchanged, with no image.
        Helperobj.handlerFunction(null,0,0,code,message,false,null,0,0);
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept: 640x480 to 320x240 scales both
     * axes by 0.5, while 640x400 gives 0.5 and 0.6.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }
}
