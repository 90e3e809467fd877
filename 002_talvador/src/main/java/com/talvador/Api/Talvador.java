/*
 * Drives a USB iris camera. A USB monitor reports the device, and onConnect opens a camera on a
 * background executor and starts a 640x480 preview. Each frame is copied, passed to the
 * IrisCapture callback and, while auto-capture is armed, scored by checkAutoCapture, which on a
 * good frame sends a PNG image and, for kinds 3 and 7, an IIR record back through the same
 * callback. The public API, the frame handler and a watchdog timer coordinate through static flags
 * shared by every instance. Calls are expected in the order constructor, InitializeDevice,
 * StartPreview, StartAutoCapture, and then the stop and finalize methods.
 */
package com.talvador.Api;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.util.Log;

import com.talvador.Bio;
import com.talvador.usb.IButtonCallback;
import com.talvador.usb.IFrameCallback;
import com.talvador.usb.IStatusCallback;
import com.talvador.usb.USBMonitor;
import com.talvador.usb.UVCCamera;
import com.example.testimage.arrybyte;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jj2000.j2k.Jpeg2000;

/**
 * Most of the state below is static, so two instances share one callback, one set of preview flags
 * and one watchdog; only the camera, the monitor and initializeControl belong to an instance.
 */
public class Talvador {

    static {

        // Runs once when the class is first initialised; if the native library cannot be loaded,
        // class loading fails and no instance can be built.
        System.loadLibrary("TalvadorSDK");
    }


    /**
     * Used only on the kind 7 capture path, for retttkind7 and cropimage.
     */
    private Bio Bioinstance = new Bio();

    /**
     * Static and overwritten by every constructor, so the most recent instance's context supplies
     * the files directory used by useforit and the kind 7 capture.
     */
    private static Context ctx;
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 4;
    private static final int KEEP_ALIVE_TIME = 10;

    /**
     * With an unbounded LinkedBlockingQueue a ThreadPoolExecutor never grows past its core size,
     * so camera setup tasks run one at a time on a single thread despite the maximum of four.
     */
    protected static final ThreadPoolExecutor EXECUTER = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private UVCCamera mUVCCamera;
    private USBMonitor mUSBMonitor;
    String logtag = "Talvador";
    /**
     * Set by InitializeDevice once a device is seen and cleared by FinalizeDevice; StartPreview
     * refuses to run while it is false.
     */
    boolean initializeControl = false;

    /**
     * Becomes true only when onConnect has started the camera preview, not when StartPreview
     * returns; it gates frame forwarding and is cleared by stopPreview, FinalizeDevice and a
     * successful capture.
     */
    static boolean IsStartPrv = false;
    private static IrisCapture cap;
    /**
     * Set by StartPreview and cleared by stopPreview; the watchdog raises errors only while it is
     * true.
     */
    static boolean stPreview = false;
    static boolean IsstartAutoCap = false;
    /**
     * Counts analysed frames whose detection value at index 6 exceeds 30; a larger count relaxes
     * the acceptance thresholds in checkAutoCapture.
     */
    private static int framecount = 0;
    /**
     * Cleared just before checkAutoCapture runs and set back when it finishes or fails, so a frame
     * is not analysed while another analysis is still running.
     */
    static boolean next = true;
    static int IrisPosition = 0;
    static boolean pcontrol = false;
    /**
     * CapMilliSeconds, start and end form the capture timeout window checked by HandelFrame while
     * chtimeout is true.
     */
    static long CapMilliSeconds = 0;
    static long end = 0;
    static long start = 0;
    static boolean chtimeout = false;
    /**
     * Selects the capture output: 1 and 2 give the full frame as PNG, 3 a cropped PNG plus IIR
     * record, 7 a processed, JPEG 2000 compressed crop.
     */
    static int CapKind = 0;
    /**
     * Frame width and height used to size the copy of each frame; checkAutoCapture assumes 640x480
     * directly, so these must stay at the values set in the constructor.
     */
    static int cw = 0;
    static int ch = 0;
    /**
     * Time of the last frame that was copied in full; 0 means none since the watchdog last reset
     * it.
     */
    static long PreviewTime = 0;
    /**
     * While true, frames are ignored and the watchdog cancels itself; StartPreview clears it.
     */
    static boolean capdone = false;
    static Timer previewWatchdog;
    static CheckPreview CheckPreviewOBJ;


    /**
     * Each formatter yields one field of the current date as digits, which toIIR_2011 parses back
     * into an int.
     */
    static SimpleDateFormat formatNowYear = new SimpleDateFormat("yyyy");
    static SimpleDateFormat formatNowMonth = new SimpleDateFormat("MM");
    static SimpleDateFormat formatNowDay = new SimpleDateFormat("dd");
    static SimpleDateFormat formatNowHours = new SimpleDateFormat("HH");
    static SimpleDateFormat formatNowMinutes = new SimpleDateFormat("mm");
    static SimpleDateFormat formatNowSeconds = new SimpleDateFormat("ss");


    /**
     * @param cc
     * @throws TalvadorException
     */
    public Talvador(Context cc) throws TalvadorException {

        // Field initializers run before this body, so the connect listener passed to the monitor
        // already exists; any failure here is rethrown as C100.
        try {
            ctx = cc;
            mUSBMonitor = new USBMonitor(ctx, mOnDeviceConnectListener);
            mUSBMonitor.register();
            Log.i(logtag, "Object Created");
            cw = 640;
            ch = 480;

        } catch (Exception ex) {
            TalvadorException bioex = new TalvadorException();
            bioex.setCode("C100");
            bioex.setReason(ex.toString());
            bioex.setMessage("Talvador Sdk configuration fail.");
            throw bioex;
        }
    }


    public String getSDKVersion() {
        return "2.1";
    }

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {

        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {

            // A reconnect releases the old camera before a new one replaces it.
            if (mUVCCamera != null) mUVCCamera.destroy();
            // The local copy lets the background task keep working on this camera even if a later
            // onConnect replaces the field.
            final UVCCamera camera = mUVCCamera = new UVCCamera();

            // Opening and configuring the camera runs on the executor rather than on the thread
            // that called onConnect.
            EXECUTER.execute(new Runnable() {
                @Override
                public void run() {
                    // works on its own camera: the stored one may be replaced or nulled meanwhile
                    camera.open(ctrlBlock);
                    camera.setStatusCallback(new IStatusCallback() {
                        @Override
                        public void onStatus(final int statusClass, final int event, final int selector, final int statusAttribute, final ByteBuffer data) {

                            Log.i(logtag, "status call");

                        }
                    });
                    camera.setButtonCallback(new IButtonCallback() {
                        @Override
                        public void onButton(final int button, final int state) {
                        }
                    });
                    // Tries 640x480 with format 1 first and falls back to format 0; if both are
                    // rejected the camera is destroyed and the field is cleared only when it still
                    // points at this camera.
                    try {
                        camera.setPreviewSize(640, 480, 1);
                    } catch (final IllegalArgumentException e) {
                        try {
                            camera.setPreviewSize(640, 480, 0);
                        } catch (final IllegalArgumentException e1) {
                            camera.destroy();
                            if (mUVCCamera == camera) mUVCCamera = null;
                        }
                    }
                    // Only the camera that is still current starts previewing, so a camera
                    // superseded by a newer connect, or cleared after failed setup, never streams.
                    if (mUVCCamera == camera) {

                        // frames arrive with 4 bytes per pixel
                        camera.setFrameCallback(mIFrameCallback, 3);
                        camera.startPreview();
                        // The only place IsStartPrv turns true; until this runs, HandelFrame does
                        // not forward frames to the callback.
                        IsStartPrv = true;


                    }

                }
            });

        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            // Closes the camera but keeps the reference, so a later onConnect or FinalizeDevice
            // still destroys it.
            if (mUVCCamera != null) {
                mUVCCamera.close();

            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
        }

        @Override
        public void onCancel() {
        }
    };


    /**
     * Once capdone is set, frames are dropped here before any copying.
     */
    private final IFrameCallback mIFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(final ByteBuffer frame) {

            if (capdone == false) {
                HandelFrame(frame);
            }

        }
    };


    /**
     * Copies cw*ch*4 bytes (1,228,800 for 640x480) out of the frame; if fewer remain,
     * ByteBuffer.get throws BufferUnderflowException, the catch drops the frame and PreviewTime is
     * left unchanged, so the watchdog can still fire.
     */
    private boolean HandelFrame(final ByteBuffer frame) {
        try {

            byte[] arr = new byte[cw * ch * 4];
            frame.get(arr, 0, cw * ch * 4);
            PreviewTime = System.currentTimeMillis();


            // With a timeout armed, a frame arriving too late ends the capture; for example a
            // CaptureTimeOut of 5000 with start at 10,000 ms triggers on the first frame after
            // 15,000 ms.
            if (chtimeout == true) {
                end = System.currentTimeMillis();
                if ((end - start) > CapMilliSeconds) {
                    framecount = 0;
                    start = 0;
                    end = 0;
                    CapMilliSeconds = 0;
                    chtimeout = false;
                    // Auto-capture and preview are stopped and the state reset before OnTimeOut is
                    // called, so the callback observes a stopped session.
                    StopAutoCapture();
                    stopPreview();
                    next = true;
                    cap.OnTimeOut();
                } else {


                    // Frames reach the callback only when one is set and the camera preview has
                    // started.
                    if (cap != null && IsStartPrv) {
                        cap.OnFrameRecieve(arr, cw, ch);
                    }
                    // Analysis runs only while auto-capture is armed and no earlier analysis is
                    // still in progress.
                    if (next && IsstartAutoCap) {

                        next = false;
                        checkAutoCapture(arr);

                    }
                }

            } else {

                if (cap != null && IsStartPrv) {
                    cap.OnFrameRecieve(arr, cw, ch);
                    Log.i("Talvador", "t_frame");
                }

                if (next && IsstartAutoCap)

                {

                    next = false;
                    checkAutoCapture(arr);

                }


            }


        } catch (Exception ex) {


        }


        // Always true, whether or not the frame was used; onFrame ignores the result.
        return true;
    }


    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    /**
     * This function checks whether the USB device recognized at the operating system level
     * <p>
     * This interface should be called before Initialize the device
     *
     * @return return true (on success) or false(if not Found)
     * @throws TalvadorException
     */
    public boolean IsDeviceConnected() throws TalvadorException {
        // Reports true when the monitor's device list has at least one entry; any exception while
        // asking becomes D100.
        boolean retval = false;
        try {

            Log.i(logtag, "Start IsdeviceConnected");
            if (mUSBMonitor.getDeviceList().size() > 0)
                retval = true;

            Log.i(logtag, "End isDeviceConnected");

        } catch (Exception ex) {
            Log.i("IsDeviceConnected", ex.toString());
            TalvadorException bioex = new TalvadorException();
            bioex.setCode("D100");
            bioex.setReason(ex.toString());
            bioex.setMessage("Talvador Scanner Not Found.");
            throw bioex;
        }
        return retval;
    }

    /**
     * This function Initialize the Device (Scanner) if the device connection is open until this
     * interface will be Called automatically.
     *
     * @return true on success
     * @throws TalvadorException
     */
    public boolean InitializeDevice() throws TalvadorException {

        boolean retval = false;
        try {
            Log.i(logtag, "Start Initialize Dvice");
            // Re-registers the monitor if FinalizeDevice unregistered it, so a finalize followed
            // by initialize works.
            if (!mUSBMonitor.isRegistered()) {

                mUSBMonitor.register();
            }
            // Repeated calls after a successful initialize return true without checking the device
            // again.
            if (initializeControl == false) {

                if (IsDeviceConnected()) {


                    initializeControl = true;
                    retval = true;
                } else {

                    TalvadorException bioex = new TalvadorException();
                    bioex.setCode("D100");
                    bioex.setReason("Device not found");
                    bioex.setMessage("Talvador Scanner Not Found.");
                    throw bioex;
                }


            } else {

                retval = true;
            }
            Log.i(logtag, "End initialize Device");
        } catch (Exception ex) {
            Log.i("InitializeDevice", ex.toString());
            TalvadorException bioex = new TalvadorException();
            bioex.setCode("IN100");
            bioex.setReason(ex.toString());
            bioex.setMessage("Talvador Scanner Initize fail.");
            throw bioex;
        }
        return retval;

    }

    /**
     * This function start preview; the frames are delivered to the given capture callback.
     * <p>
     *
     * @param capture
     * @return boolean
     * @throws TalvadorException
     */
    public boolean StartPreview(IrisCapture capture) throws TalvadorException {
        boolean retval = false;
        try {
            framecount = 0;
            Log.i(logtag, "Start Start Preview");
            // Fails with IN100 unless initialized and not yet previewing.
            if (initializeControl && !IsStartPrv) {

                // Takes the first listed device; an empty list makes get(0) throw, which ends up
                // as SP102.
                mUSBMonitor.requestPermission(mUSBMonitor.getDeviceList().get(0));
                stPreview = true;

                // The callback is static, so a later StartPreview on any instance redirects every
                // frame and result to the new callback.
                cap = capture;
                retval = true;

                // Clears capdone so frames are processed again after an earlier session.
                capdone = false;
                // the watchdog: reports OnError(10) when the frames stop
                if (previewWatchdog != null) previewWatchdog.cancel();
                // A daemon timer, so it does not keep the process alive; any previous watchdog was
                // cancelled just above, leaving one running. The first check is at 1000 ms, then
                // every 1000 ms.
                previewWatchdog = new Timer(true);
                previewWatchdog.schedule(CheckPreviewOBJ = new CheckPreview(), 1000, 1000);

            } else {

                TalvadorException bioex = new TalvadorException();
                bioex.setCode("IN100");
                bioex.setReason("Device not Initialize");
                bioex.setMessage("Talvador Scanner not Initize.");
                throw bioex;
            }


        } catch (TalvadorException ex) {
            throw ex;
        } catch (Exception ex) {

            TalvadorException bioex = new TalvadorException();
            bioex.setCode("SP102");
            bioex.setReason(ex.toString());
            bioex.setMessage("Talvador Scanner start preview fail.");
            throw bioex;
        }
        Log.i(logtag, "End Start Preview");
        return retval;

    }

    /**
     * Check prevew that this certain controller not stop while preview was on that was fetch
     * a black screen or not update to the UI.
     */

    class CheckPreview extends TimerTask {
        @Override
        public void run() {


            // Fires when preview is requested, not done, and either no frame arrived for more than
            // 1000 ms or none has arrived yet; for example a last frame at 10,000 ms and a check
            // at 11,200 ms gives 1,200 > 1000.
            if (((System.currentTimeMillis() - PreviewTime) > 1000 && stPreview == true && capdone == false) || (stPreview == true && PreviewTime == 0 && capdone == false)) {


                try {
                    start = 0;
                    end = 0;
                    CapMilliSeconds = 0;
                    chtimeout = false;
                    // Resetting PreviewTime to 0 makes the next session count as having no frames
                    // until one arrives.
                    PreviewTime = 0;
                    StopAutoCapture();
                    stopPreview();

                    // Cancelling from inside run is allowed; this check finishes and no further
                    // runs are scheduled.
                    previewWatchdog.cancel();


                    cap.OnError(10, TalvadorUtil.getErrorString(10));
                } catch (Exception ex) {


                }


            }
            // Once capdone is true the watchdog stops itself even if no error occurred.
            if (capdone == true) {
                previewWatchdog.cancel();
            }

        }
    }

    /**
     * Counts kind 7 captures for this instance; it is never reset.
     */
    int capcount = 0;

    /**
     * This function will stop the startpreview.
     */
    public boolean stopPreview() throws TalvadorException {

        framecount = 0;
        boolean retval = false;

        Log.i(logtag, "Start StopPreview");
        // Only clears flags; the camera keeps streaming, but with IsStartPrv false frames are no
        // longer forwarded or analysed, and with stPreview false the watchdog stays quiet. If the
        // camera field is null the flags stay as they are and false is returned.
        if (IsStartPrv) {
            try {

                if (mUVCCamera != null && IsStartPrv) {
                    IsStartPrv = false;
                    stPreview = false;


                    retval = true;
                    Log.i(logtag, "End StopPreview   inside of c program");
                }
            } catch (Exception ex) {

                TalvadorException bioex = new TalvadorException();
                bioex.setCode("SP103");
                bioex.setReason(ex.toString());
                bioex.setMessage("Stop preview fail.");
                throw bioex;
            }
        }
        Log.i(logtag, "End StopPreview");
        return retval;
    }


    /**
     * This function will Finalize the device and cancel all the settings that was changed during Initialize Device.
     * It must Called
     *
     * @return true on success
     * @throws TalvadorException
     */
    public boolean FinalizeDevice() throws TalvadorException {

        boolean retval = false;

        Log.i(logtag, "Start Finalize Device");
        try {

            // Unregistering first means InitializeDevice must register again before the device can
            // be used.
            if ((mUSBMonitor != null) && mUSBMonitor.isRegistered())
                mUSBMonitor.unregister();
            IsStartPrv = false;
            IsstartAutoCap = false;
            initializeControl = false;
            next = true;
            retval = true;

            // Close then destroy releases the camera; clearing the field stops later calls from
            // touching it.
            if (mUVCCamera != null) {
                mUVCCamera.close();
                mUVCCamera.destroy();
                mUVCCamera = null;
            }
        } catch (Exception ex) {
            TalvadorException bioex = new TalvadorException();
            bioex.setCode("FL104");
            bioex.setReason(ex.toString());
            bioex.setMessage("Finalize Device Fail");
            throw bioex;
        }
        Log.i(logtag, "Stop Finalize Device");
        return retval;
    }


    /**
     * Start Autocapture function
     * <p>
     * This function point to center of eye and start filming and capture image of eye
     * base on your request code as parameter; the captured data is delivered as byte arrays
     * through the capture callback.
     *
     * @param kind
     * @param position
     * @param StopPreview
     * @param CaptureTimeOut
     * @return true on succses
     * @throws TalvadorException
     *
     */
    public boolean StartAutoCapture(int kind, int position, boolean StopPreview, long CaptureTimeOut) throws TalvadorException {
        framecount = 0;
        boolean retval = false;
        try {
            Log.i(logtag, "Start AutoCapture");
            // Positions other than 0 to 2 or kinds other than 1, 2, 3 and 7 return false and leave
            // the capture state as it was, apart from the framecount reset.
            if ((position == 1 || position == 2 || position == 0) && (kind == 1 || kind == 2 || kind == 3 || kind == 7)) {

                IrisPosition = position;
                IsstartAutoCap = true;
                CapKind = kind;
                pcontrol = StopPreview;
                CapMilliSeconds = CaptureTimeOut;

                // Arms the timeout measured from now; a CaptureTimeOut of 0 ends the capture on
                // the first frame arriving at least one millisecond later.
                chtimeout = true;
                start = System.currentTimeMillis();

                retval = true;
            }
        } catch (Exception ex) {
            TalvadorException bioex = new TalvadorException();
            bioex.setCode("SAC100");
            bioex.setReason(ex.toString());
            bioex.setMessage("Start auto capture Fail");
            throw bioex;
        }
        Log.i(logtag, "End Autocapture");
        return retval;


    }


    /**
     * Start Autocapture without a capture timeout.
     *
     * @param kind
     * @param position
     * @param StopPreview
     * @return true on succses
     * @throws TalvadorException
     */
    public boolean StartAutoCapture(int kind, int position, boolean StopPreview) throws TalvadorException {
        boolean retval = false;
        framecount = 0;
        try {
            Log.i(logtag, "Start AutoCapture");
            if ((position == 1 || position == 2 || position == 0) && (kind == 1 || kind == 2 || kind == 7 || kind == 3)) {

                IrisPosition = position;
                IsstartAutoCap = true;
                CapKind = kind;
                pcontrol = StopPreview;
                start = System.currentTimeMillis();
                // Disarms any timeout left from an earlier timed capture, so this capture runs
                // until a frame is accepted or it is stopped.
                chtimeout = false;

                retval = true;
            }
        } catch (Exception ex) {
            TalvadorException bioex = new TalvadorException();
            bioex.setCode("SAC100");
            bioex.setReason(ex.toString());
            bioex.setMessage("Start auto capture Fail");
            throw bioex;
        }
        Log.i(logtag, "End Autocapture");
        return retval;
    }


    /**
     * This function Stop AutocCapture.
     *
     * @return ture on success
     * @throws TalvadorException
     */
    public boolean StopAutoCapture() throws TalvadorException {
        boolean retval = false;

        try {

            Log.i(logtag, "StopAutocapture");
            // Disarms auto-capture and its timeout but leaves framecount and the preview flags as
            // they are.
            IsstartAutoCap = false;
            retval = true;

            chtimeout = false;


        } catch (Exception ex) {

            TalvadorException bioex = new TalvadorException();
            bioex.setCode("SAC101");
            bioex.setReason(ex.toString());
            bioex.setMessage("Stop auto capture Fail");

            throw bioex;
        }
        Log.i(logtag, "End StopAutocapture");
        return retval;
    }


    private static byte[] hexStringToByteArray(String s) {

        // Reads two hex digits per output byte, high digit first, so "0a" gives 10; an odd length
        // makes charAt throw on the last pair, and a non-hex character yields -1 from
        // Character.digit, which distorts that byte.
        int len = s.length();

        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {

            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)

                    + Character.digit(s.charAt(i + 1), 16));

        }

        return data;

    }


    private static byte[] toIIR_2011(byte[] data, int largecenx, int largecety, int largeradius, int smallcenx, int smallcety, int smallradius, int heght, int width, int kind, int subtype, int kindi) {
        int year, month, day, minutes, hours, seconds;
        // Writes the record header in the big-endian order DataOutputStream uses, then the image
        // data.
        Date date = new Date();

        // Current date and time fields
        year = (Integer.parseInt(formatNowYear.format(date)));
        month = Integer.parseInt(formatNowMonth.format(date));
        day = Integer.parseInt(formatNowDay.format(date));
        hours = Integer.parseInt(formatNowHours.format(date));
        minutes = Integer.parseInt(formatNowMinutes.format(date));
        seconds = Integer.parseInt(formatNowSeconds.format(date));


        // The leading zero pads the year to four hex digits for years 256 to 4095 (2024 gives 7e8,
        // then 07e8) and the month to two; day, hours, minutes and seconds are padded to two
        // below, so finalstring holds 18 hex digits, which become 9 bytes.
        String toHexString1 = "0" + Integer.toHexString(year);
        String toHexString2 = "0" + Integer.toHexString(month);
        String toHexString3 = Integer.toHexString(day);
        String toHexString4 = Integer.toHexString(hours);
        String toHexString5 = Integer.toHexString(minutes);
        String toHexString6 = Integer.toHexString(seconds);

        if (toHexString4.length() == 1) {
            toHexString4 = "0" + toHexString4;
        }
        if (toHexString3.length() == 1) {
            toHexString3 = "0" + toHexString3;
        }
        if (toHexString5.length() == 1) {
            toHexString5 = "0" + toHexString5;
        }
        if (toHexString6.length() == 1) {
            toHexString6 = "0" + toHexString6;
        }


        String finalstring = toHexString1 + toHexString2 + toHexString3 + toHexString4 + toHexString5 + toHexString6 + "ffff";


        byte[] yemd = hexStringToByteArray(finalstring);
        byte[] supin = hexStringToByteArray("2863");




        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream wr = new DataOutputStream(baos);


        int ImageLength = data.length;
        // The fixed fields written below total exactly 68 bytes before the image, so RecordLength
        // equals the final array length; a 10,000-byte image gives 10,068 here and 10,052 for the
        // second length field.
        int RecordLength = ImageLength + 68;
        try {
            // writeBytes keeps only the low byte of each char, so each four-character tag takes
            // four bytes including its zero terminator.
            wr.writeBytes("IIR\0");
            wr.writeBytes("020\0");
            wr.writeInt(RecordLength);
            wr.writeShort(1);
            wr.writeByte(0);
            wr.writeByte(1);
            wr.writeInt(RecordLength - 16);
            wr.write(yemd);
            wr.write(1);
            wr.write(supin);
            wr.writeShort(0);
            wr.writeShort(0);
            wr.write(1);


            wr.write(subtype);
            wr.write(kindi);
            wr.write(10);
            wr.writeByte(0);
            wr.writeShort(width);// width
            wr.writeShort(heght);//Height
            wr.write(8);
            wr.writeShort(205);
            wr.writeShort(65535);
            wr.writeShort(65535);
            wr.writeShort(smallcenx);
            wr.writeShort(largecenx);
            wr.writeShort(smallcety);
            wr.writeShort(largecety);
            wr.writeShort(smallradius);
            wr.writeShort(largeradius);
            wr.writeInt(ImageLength);
            wr.write(data);
            wr.flush();
            wr.close();


        } catch (IOException e) {

            e.printStackTrace();
        }


        byte[] iir = baos.toByteArray();

        return iir;
    }


    private boolean checkAutoCapture(byte[] arr1) {
        boolean retval = false;
        // Only a hint to the runtime before this method allocates several full-frame buffers.
        System.gc();
        try {


            byte[] grey = new byte[640 * 480];

            int j = 0;
            // Keeps only the second byte of each 4-byte pixel. 640*480*4 = 1,228,800 input bytes
            // give 307,200 single-channel values, exactly filling grey.
            for (int c = 0; c < arr1.length; c = c + 4) {
                grey[j] = (byte) (arr1[c + 1] & 0xFF);
                j++;
            }

            // The native analysis returns detection values; indices 6 and 7 decide whether the
            // frame is accepted, and indices 0 to 5 place the crop.
            int[] returnPixels = arrybyte.callso(grey);

            if (returnPixels[6] > 30) {
                framecount++;
            }

            // Three tiers, each relaxing as more promising frames accumulate: index 6 of 42 with
            // index 7 of 260 passes only once framecount exceeds 5, and 39 with 160 only once it
            // exceeds 15; index 6 must stay below 100 in every tier.
            if ((((returnPixels[6] > 45) && (returnPixels[6] < 100) && (returnPixels[7] > 300)) || ((returnPixels[6] > 40) && (returnPixels[6] < 100) && (returnPixels[7] > 250) && (framecount > 5)) || ((returnPixels[6] > 38) && (returnPixels[6] < 100) && (returnPixels[7] > 150) && (framecount > 15)))) {



                if ((CapKind == 1 || CapKind == 2)) {

                    // The copied frame holds 640*480*4 bytes, exactly what an ARGB_8888 bitmap of
                    // that size reads from the buffer.
                    Bitmap bm = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
                    bm.copyPixelsFromBuffer(ByteBuffer.wrap(arr1));
                    chtimeout = false;
                    IsstartAutoCap = false;


                    boolean st = pcontrol;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();


                    // The image is delivered before stopPreview, so inside the callback IsStartPrv
                    // is still true; width and height are reported as 640 and 480 directly.
                    cap.OnCaptureCompletedImage(byteArray, CapKind, 640, 480, returnPixels);

                    next = true;
                    stopPreview();

                    try {


                        IsstartAutoCap = false;
                        IsStartPrv = false;

                        chtimeout = false;
                    } catch (Exception ex) {

                        TalvadorException bioex = new TalvadorException();
                        bioex.setCode("SAC101");
                        bioex.setReason(ex.toString());
                        bioex.setMessage("Stop auto capture Fail");

                        throw bioex;
                    }

                    byteArray = null;
                    stream.reset();

                    // Returns before the shared cleanup at the end, which is why next was set to
                    // true just above.
                    return true;
                } else {

                    int pr = returnPixels[0];
                    int px = returnPixels[1];
                    int py = returnPixels[2];
                    int ir = returnPixels[3];
                    int ix = returnPixels[4];
                    int iy = returnPixels[5];
                    // The fit check pads the circle at index 3, centred at indices 4 and 5, by 0.6
                    // of its radius sideways and 0.2 vertically; radius 50 at 320,240 gives 240 to
                    // 400 across and 180 to 300 down, inside 640x480, so the crop proceeds. A
                    // failing check emits nothing and the next frame is tried.
                    int marginWidth = (int) (0.6 * ir);
                    int marginHeight = (int) (0.2 * ir);

                    int newwidth = (2 * ir + marginWidth * 2);
                    int newHeight = (2 * ir + marginHeight * 2);

                    // Top left of cropping rectangle
                    int newX = ix - ir - marginWidth;
                    int newY = iy - ir - marginHeight;
                    // Bottom right of the cropping rectangle
                    int EndX = ix + ir + marginWidth;
                    int EndY = iy + ir + marginHeight;
                    // Check if the values are all inside the rectangle

                    int width = 640;
                    int height = 480;
                    if (newX > 0 && newY > 0 && EndX < width
                            && EndY < height) {
                        framecount = 0;
                        int smallr = returnPixels[0];
                        int bigr = returnPixels[3];
                        int leftx = returnPixels[1];
                        int lefty = returnPixels[2];

                        // The crop itself is centred on indices 1 and 2 with margins 1.6 and 1.2
                        // times the radius at index 3, in integer math; radius 50 at 320,240 gives
                        // margins 80 and 60, a start of 240,180 and a 160x120 crop.
                        int leftmargx = (bigr * 160) / 100;
                        int leftmargy = (bigr * 120) / 100;


                        int leftxsrt = Math.max((0), (leftx - (leftmargx)));
                        int leftysrt = Math.max((0), (lefty - (leftmargy)));
                        // Width and height are capped but the start is not moved back, so a crop
                        // whose start plus size passes the frame edge makes Bitmap.createBitmap or
                        // the crop call fail, and the outer catch drops the frame.
                        int leftwend = Math.min((640 - leftmargx), (leftmargx * 2));
                        int lefthend = Math.min((480 - leftmargy), (leftmargy * 2));


                        if ((CapKind == 3)) {

                            Bitmap bm1 = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
                            bm1.copyPixelsFromBuffer(ByteBuffer.wrap(arr1));

                            Bitmap finalBitmap = Bitmap.createBitmap(bm1);
                            Bitmap bm = Bitmap.createBitmap(finalBitmap, leftxsrt, leftysrt, leftwend, lefthend);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] byteArray = baos.toByteArray();
                            // The record is built from the PNG bytes of the crop, and the record
                            // is sent before the PNG image itself.
                            byte[] toIIR_Right = Bio.toIIR_2011(byteArray, 0, 0, 0, 0, 0, 0, leftwend, lefthend, 7, 0, 7);


                            cap.OnCaptureCompleted(toIIR_Right);

                            cap.OnCaptureCompletedImage(byteArray, CapKind, leftwend, lefthend, returnPixels);

                            next = true;
                            stopPreview();

                            try {


                                IsstartAutoCap = false;
                                IsStartPrv = false;

                                chtimeout = false;


                            } catch (Exception ex) {

                                TalvadorException bioex = new TalvadorException();
                                bioex.setCode("SAC101");
                                bioex.setReason(ex.toString());
                                bioex.setMessage("Stop auto capture Fail");

                                throw bioex;
                            }

                            byteArray = null;
                            toIIR_Right = null;

                            baos.reset();


                            return true;

                        }


                        if ((CapKind == 7)) {

                            capcount++;
                            framecount = 0;
                            // Works on the single-channel grey frame, passing the detection values
                            // at indices 1, 2, 3 and 0.
                            double[] parapoints = arrybyte.callkind(grey, returnPixels[1], returnPixels[2], returnPixels[3], returnPixels[0]);


                            byte[] iriskind7 = Bioinstance.retttkind7(grey, parapoints);


                            byte[] crop = Bioinstance.cropimage(iriskind7, 640, 480, leftxsrt, leftysrt, leftwend, lefthend);


                            int size = leftwend * lefthend;
                            int[] pixels = new int[size];
                            // Expands each grey byte into an opaque ARGB pixel with equal red,
                            // green and blue; a value of 0x80 becomes 0xFF808080.
                            for (int i = 0; i < size; ++i) {

                                int pp = (crop[i] & 0xFF);
                                pixels[i] = 255 << 24 | pp << 16 | pp << 8 | pp;// set alfa value
                            }

                            Bitmap irisBitmap = Bitmap.createBitmap(pixels, leftwend, lefthend, Bitmap.Config.ARGB_8888);


                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            irisBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] byteArray = baos.toByteArray();

                            // JPEG 2000 compression through a temporary PGM file

                            try {
                                // Writes left.pgm into the files directory, the input of the JPEG
                                // 2000 step; a failure is only printed, and the compressor then
                                // works on whatever file is there.
                                useforit(crop, leftwend, lefthend, "left");

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            int rawImageSize = leftwend * lefthend;
                            // Integer division by 3402, truncated; a 160x120 crop of 19,200 pixels
                            // gives 5 and a rate argument of 1.6. Below 3402 pixels the ratio is
                            // 0, and 8.0/0 in floating point is Infinity rather than an exception.
                            int comprRatio = (int) (rawImageSize / 3402.0);

                            String opfile = ctx.getFilesDir() + "/left" + ".jp2";
                            String infile = ctx.getFilesDir() + "/left" + ".pgm";
                            Jpeg2000.getInstance().compress(infile, opfile, (float) (8.0 / comprRatio));
                            File fil = new File(opfile);
                            RandomAccessFile ff = null;
                            byte[] compressed = null;
                            try {
                                ff = new RandomAccessFile(fil, "r");

                                // If the .jp2 file cannot be read, compressed stays null.
                                // toIIR_2011 then throws on data.length, and the outer catch ends
                                // this attempt.
                                compressed = new byte[(int) ff.length()];
                                ff.read(compressed, 0, compressed.length);
                                ff.close();

                            } catch (Exception ex) {
                            }


                            byte[] toIIR_Right = Bio.toIIR_2011(compressed, 0, 0, 0, 0, 0, 0, leftwend, lefthend, 7, 0, 7);
                            Log.i("Bio", "left " + String.valueOf(toIIR_Right.length));
                            // Both temporary files use fixed names and are removed only after the
                            // record is built.
                            Dele(infile);
                            Dele(opfile);


                            cap.OnCaptureCompleted(toIIR_Right);

                            cap.OnCaptureCompletedImage(byteArray, CapKind, leftwend, lefthend, returnPixels);


                            next = true;
                            framecount = 0;
                            start = 0;
                            end = 0;
                            CapMilliSeconds = 0;
                            chtimeout = false;
                            StopAutoCapture();

                            stopPreview();
                            next = true;

                            stopPreview();
                            try {


                                IsstartAutoCap = false;
                                IsStartPrv = false;

                                chtimeout = false;


                            } catch (Exception ex) {

                                TalvadorException bioex = new TalvadorException();
                                bioex.setCode("SAC101");
                                bioex.setReason(ex.toString());
                                bioex.setMessage("Stop auto capture Fail");

                                throw bioex;
                            }

                            parapoints = null;
                            crop = null;
                            pixels = null;
                            // Releases the bitmap's pixel memory now instead of waiting for
                            // garbage collection.
                            irisBitmap.recycle();
                            irisBitmap = null;
                            byteArray = null;
                            iriskind7 = null;
                            compressed = null;
                            toIIR_Right = null;
                            baos.reset();

                        }


                    }
                }
            }


            grey = null;
            returnPixels = null;


            arr1 = null;


            // Kind 7 and rejected frames fall through to here; re-enabling next lets the following
            // frame be analysed, and the method still returns false.
            next = true;


        } catch (Exception ex) {

            // Any failure during analysis, such as an out-of-range crop, only logs and re-enables
            // analysis, so capture keeps trying on later frames.
            next = true;
            Log.i("kindd", ex.toString());
        }
        return retval;
    }


    /**
     * Removes the whole cache directory, including the directory itself, and ignores every
     * failure.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes children depth-first and stops at the first failure, leaving the rest in place; for
     * a plain file it just returns the result of delete. Passing null skips the loop and throws
     * NullPointerException at dir.delete.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    public static void writeImage(byte[] fileData, String fileName, String type) {
        // Writes only when external storage is mounted, into a Bio folder created on demand; open
        // or write errors are printed and the image is skipped.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard.getAbsolutePath() + "/Bio");
            dir.mkdirs();

            File file = new File(dir, fileName + type);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                System.out.println("ERROR : " + e.getMessage());
            }
            if (fileData != null && fos != null) {
                try {
                    fos.write(fileData);
                    fos.close();
                } catch (IOException e) {
                    System.out.println("ERROR :  " + e.getMessage());
                }
            }
        }
    }

    /**
     * Removes only regular files; a missing path or a directory is left alone.
     */
    public static void Dele(String path) {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }


    // Writes the grayscale image as a binary PGM file in the app's files directory
    public static void useforit(byte image[], int width, int height, String fileName) throws UnsupportedEncodingException, IOException {
        // Builds the whole file in memory: the three leading bytes are the ASCII characters P, 5
        // and a space, then width, height and 255 as decimal text, each followed by a space. A
        // 160x120 image gives a 15-byte header and 19,200 pixel bytes.
        ByteArrayOutputStream pgm = new ByteArrayOutputStream();
        String widthtos = String.valueOf(width);
        String heighttos = String.valueOf(height);
        String maxvaltos = String.valueOf(255);
        pgm.write(80);
        pgm.write(53);
        pgm.write(32);
        pgm.write(widthtos.getBytes("UTF8"));
        pgm.write(32);
        pgm.write(heighttos.getBytes("UTF8"));
        pgm.write(32);
        pgm.write(maxvaltos.getBytes("UTF8"));
        pgm.write(32);
        // image must hold exactly width*height bytes after the single separator byte.
        pgm.write(image);
        // Relies on the static ctx set by a constructor; the file name gets .pgm appended and any
        // existing file is overwritten.
        FileOutputStream OutputSt = new FileOutputStream(ctx.getFilesDir() + "/" + fileName + ".pgm");
        OutputSt.write(pgm.toByteArray());
        OutputSt.close();

    }

    /**
     * Uses int arithmetic, so results overflow once the absolute value of x exceeds 46,340, whose
     * square is 2,147,395,600.
     */
    static int sqr(int x) {
        return x * x;
    }


}
