/*
 * Drives a USB iris camera on Android. A USBMonitor is registered, the camera is opened on a
 * background executor when a device connects, and 640x480 frames arrive through mIFrameCallback
 * into dispframe. Each frame goes to the caller's IrisCapture for display and, while auto capture
 * is armed, to checkAutoCapture. That method passes a half-size copy to Pupil.Pupildetection,
 * checks that the iris and its margins fit the frame, and reports through IrisCapture callbacks;
 * kind 7 also compresses a masked crop to JPEG 2000 and wraps it with toIIR_2011. The expected
 * call order is constructor, InitializeDevice, StartPreview, StartAutoCapture, then
 * StopAutoCapture, stopPreview and FinalizeDevice, with camera, receiver and flags held in static
 * fields shared by every instance and by the callbacks.
 */
package com.talvador.Api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.talvador.circledetection.Pupil;
import com.talvador.usb.IFrameCallback;
import com.talvador.usb.IrisCaptureCallback;
import com.talvador.usb.USBMonitor;
import com.talvador.usb.UVCCamera;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.openJpeg.OpenJPEGJavaEncoder;

public class Talvador
{
	private static final int CORE_POOL_SIZE = 1;		// initial/minimum threads
	private static final int MAX_POOL_SIZE = 4;			// maximum threads
	private static final int KEEP_ALIVE_TIME = 10;		// time periods while keep the idle thread
	/**
	 * With an unbounded LinkedBlockingQueue the pool never grows past its single core thread, so
	 * camera-opening tasks from onConnect run one at a time in the order submitted.
	 */
	protected static final ThreadPoolExecutor EXECUTER
		= new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	// for accessing USB and opening USB camera
	private USBMonitor mUSBMonitor;
	/**
	 * Static, so every Talvador instance shares one camera; onConnect replaces it, while
	 * onDisconnect and FinalizeDevice null it.
	 */
	private static UVCCamera mUVCCamera;
	/**
	 * Armed by StartAutoCapture and cleared by StopAutoCapture, FinalizeDevice or a completed
	 * capture; frames are checked for capture only while it is true.
	 */
	private static boolean IsstartAutoCap;
	/**
	 * True from just before onConnect starts the preview until stopPreview, onDisconnect,
	 * FinalizeDevice or a completed capture with pcontrol set clears it; frames reach cap only
	 * while it is true.
	 */
	private static boolean IsStartPrv=false;
	private Surface mPreviewSurface;
	private static Context ctx;

	/**
	 * Receiver of preview frames and capture results, set by the public StartPreview.
	 */
	private static IrisCapture cap;
	/**
	 * Written into the IIR record's subtype byte for kind 7 captures.
	 */
	private static int IrisPosition;
	private boolean initializeControl;
	boolean stPreview;
	/**
	 * Gate that lets only one checkAutoCapture run at a time: cleared just before the call and set
	 * back to true on every normal return from it.
	 */
	static boolean next = true;

	/**
	 * Capture kind chosen by StartAutoCapture; selects the branch taken in checkAutoCapture.
	 */
	static int CapKind = 0;
	/**
	 * When true, a completed capture also stops the preview.
	 */
	static boolean pcontrol = false;
	static Thread pth;
	static byte[] parr = null;
	static boolean ctlpth = true;
	static boolean ctlcheck = false;

	private static double Matchingthreshold = 0.39;
	private String logtag;
	/**
	 * Timeout in milliseconds measured from start; set only by the timeout overload of
	 * StartAutoCapture and reset to 0 when it expires.
	 */
	private static long CapMilliSeconds;
	private static long end;
	private static long start;
	/**
	 * True only while a timed capture is armed; dispframe compares the elapsed time only then.
	 */
	private static boolean chtimeout = false;
	/**
	 * constructor
	 * @param cc
	 * @throws TalvadorException
	 */
	public Talvador(Context cc) throws TalvadorException
	{
		// Pupil settings are static, so each new Talvador resets them for all instances.
		Pupil.setIrisMinRMaxR(120, 210);
		Pupil.setImageQulity(500, 6000);
		Pupil.setThresold(10);
		
		// Runs outside the try, so a failure to load the library reaches the caller as the
		// platform's error, not as a C100 TalvadorException.
		System.loadLibrary("BISPLJp2");
		initializeControl = false;
		stPreview = false;
		logtag = "Talvador";

		try
		{
		ctx = cc;
		// The listener passed here is where the camera is actually opened and previewed, in
		// onConnect.
		mUSBMonitor = new USBMonitor(cc, mOnDeviceConnectListener);
		if (!mUSBMonitor.isRegistered())
			mUSBMonitor.register();

		Log.i(logtag, "Object Created");
		}
		catch(Exception ex)
		{
			// Any failure while creating or registering the monitor becomes code C100, with the
			// original exception text as reason.
			TalvadorException bioex=new TalvadorException();
			bioex.setCode("C100");
			bioex.setReason(ex.toString());
			bioex.setMessage("Talvador Sdk configuration fail.");
			throw bioex;
		}

	}

	private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener()
	{
		@Override
		public void onAttach(final UsbDevice device)
		{
		}

		@Override
		public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew)
		{
			// The previous camera is destroyed before a new one takes its place in the shared
			// field.
			if (mUVCCamera != null)
				mUVCCamera.destroy();
			final UVCCamera camera = mUVCCamera = new UVCCamera();
			EXECUTER.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Opening and configuring run on the executor on this task's own camera; the
					// stored one may be replaced or nulled by onConnect or onDisconnect meanwhile.
					camera.open(ctrlBlock);
					try
					{
						// If this size call is rejected it is retried with a different last
						// argument; if both are rejected the camera is destroyed and the field
						// nulled when it still holds this camera, which skips the preview start
						// below.
						camera.setPreviewSize(640,480,1);
					}
					catch (final IllegalArgumentException e1)
					{
						try
						{
							camera.setPreviewSize(640,480,0);
						}
						catch (final IllegalArgumentException e)
						{
							camera.destroy();
							if (mUVCCamera == camera)
								mUVCCamera = null;
						}
					}
					// Only the camera still stored in the field is started; a camera replaced
					// while this task ran is left unstarted.
					if (mUVCCamera == camera)
					{
						// Set before startPreview so the first frames already pass the IsStartPrv
						// checks in dispframe.
						IsStartPrv=true;
						camera.setFrameCallback(mIFrameCallback, 3);
						camera.startPreview();
					}
				}
			});
		}

		@Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock)
		{
			if (mUVCCamera != null)
			{
				// Only close is called here, while FinalizeDevice calls both close and destroy.
				mUVCCamera.close();
				 mUVCCamera=null;
			}
			IsStartPrv = false;
		}

		@Override
		public void onDettach(final UsbDevice device)
		{
		}

		@Override
		public void onCancel()
		{
		}
	};

	/**
	 * Every frame delivered to this callback goes straight to dispframe.
	 */
	private final IFrameCallback mIFrameCallback = new IFrameCallback()
	{
		@Override
		public void onFrame(final ByteBuffer frame)
		{

			dispframe(frame);
		}
	};


	/**
	 * Same per-frame steps as dispframe, but with caller-supplied size and a timeout check that
	 * does not depend on chtimeout; start, end and CapMilliSeconds are reset once it fires.
	 */
	IrisCaptureCallback mcapture = new IrisCaptureCallback()
	{
		@Override
		public void onFrame(int kind, int Size, byte[] arr)
		{
		}

		@Override
		public void OnFrameBISL(int width, int height, byte[] arr)
		{
			try
			{

				end = System.currentTimeMillis();
				if ((end - start) > CapMilliSeconds)
				{
					// capture timed out
					StopAutoCapture();
					stopPreview();
					start = 0;
					end = 0;
					CapMilliSeconds = 0;
				}
				else
				{
					if (cap != null && IsStartPrv)
						cap.OnFrameRecieve(arr, width, height);

					if (next)
					{
						if (IsstartAutoCap)
						{
							next = false;
							checkAutoCapture(arr);

						}
					}
				}

				Runtime r = Runtime.getRuntime();

				r.freeMemory();

			}
			catch (Exception ex)
			{
				Log.i("OnFrameBISl", ex.toString());

			}
		}

	};


	/**
	 * Copies each frame out of the camera buffer and routes it: to cap for display while the
	 * preview runs, and to checkAutoCapture when auto capture is armed and no earlier check is
	 * still in progress.
	 */
	private void dispframe(ByteBuffer frame)
	{
		try
		{
			// 1228800 is 640 x 480 x 4, one ARGB_8888 frame as checkAutoCapture reads it;
			// ByteBuffer.get throws BufferUnderflowException if fewer bytes remain, which the
			// catch logs, so that frame is dropped.
			final byte[] arr = new byte[1228800];
			frame.get(arr, 0, 1228800);

			// Only the timeout overload of StartAutoCapture sets chtimeout, so untimed captures
			// skip the clock check entirely.
			if (chtimeout)
			{

				end = System.currentTimeMillis();
				// Example: with CapMilliSeconds 5000 and start at t, a frame at t+5001 gives 5001
				// > 5000, which ends both auto capture and preview.
				if ((end - start) > CapMilliSeconds)
				{
					// capture timed out
					StopAutoCapture();
					stopPreview();
					start = 0;
					end = 0;
					CapMilliSeconds = 0;
					// Clearing chtimeout stops later frames from entering the timeout branch
					// again.
					chtimeout = false;
				}
				else
				{
					if (cap != null && IsStartPrv)
						cap.OnFrameRecieve(arr, 640, 480);

					if (next)
					{
						if (IsstartAutoCap)
						{
							// next is cleared before the call, so frames arriving during a slow
							// check are still displayed but not checked.
							next = false;
							checkAutoCapture(arr);
						}
					}
				}
			}
			else
			{
				if (cap != null && IsStartPrv)
					cap.OnFrameRecieve(arr, 640, 480);

				if (next)
				{
					if (IsstartAutoCap)
					{
						next = false;
						checkAutoCapture(arr);
					}
				}
			}
			Runtime rp = Runtime.getRuntime();

			rp.freeMemory();

		}
		catch (Exception ex)
		{
			Log.i("Error", ex.toString());

		}
	}

	/**
	 * Provide SDK Version
	 * @return sdk version
	 */
	public String getSDKVersion()
	{
		return "2.1";
	}

	/**
	 *Get USBMonitor
	 * @return USBMonitor
	 */
	public USBMonitor getUSBMonitor()
	{
		return mUSBMonitor;
	}

	/**
	 * Check Device Connected or not
	 * @return true if connected
	 * @throws TalvadorException
	 */
	public boolean IsDeviceConnected() throws TalvadorException
	{
		boolean retval=false;
		
		try
		{
			Log.i(logtag, "Start IsdeviceConnected");
			// True when the monitor lists at least one device; an empty list gives false, and any
			// exception becomes D100.
			if (mUSBMonitor.getDeviceList().size()>0)
			{
				retval= true;

			}
			Log.i(logtag,"End isDeviceConnected");
		}
		catch(Exception ex)
		{
			Log.i("IsDeviceConnected", ex.toString());
			TalvadorException bioex=new TalvadorException();
			bioex.setCode("D100");
			bioex.setReason(ex.toString());
			bioex.setMessage("Talvador Scanner Not Found.");
			throw bioex;
		}
		return retval;
		
	}

	/**
	 * Initialize Scanner
	 * @return true if Scanner Initialize
	 * @throws TalvadorException
	 */
	public boolean InitializeDevice() throws TalvadorException
	{
		boolean retval=false;
		
		try
		{
			Log.i(logtag,"Start Initialize Dvice");
			if (!mUSBMonitor.isRegistered())
			{
				mUSBMonitor.register();
			}
			// After the first success the device check is skipped, so later calls return true even
			// if the device has since been removed.
			if (!initializeControl)
			{
				if (IsDeviceConnected())
				{
					initializeControl = true;
					retval = true;
				}
				else
				{
					TalvadorException bioex=new TalvadorException();
					bioex.setCode("D100");
					bioex.setReason("Device not found");
					bioex.setMessage("Talvador Scanner Not Found.");
					throw bioex;
				}
			}
			else
			{
				retval = true;

			}

			Log.i(logtag,"End initialize Device");
		}
		catch(Exception ex)
		{
			Log.i("InitializeDevice", ex.toString());
			TalvadorException bioex=new TalvadorException();
			bioex.setCode("IN100");
			bioex.setReason(ex.toString());
			bioex.setMessage("Talvador Scanner Initize fail.");
			throw bioex;
		}
		
		return retval;
	}

	/**
	 * Start Preview
	 * @param capture
	 * @return true if Scanner start Preview
	 * @throws TalvadorException
	 */
	public boolean StartPreview(IrisCapture capture) throws TalvadorException
	{
		boolean retval=false;
		
		try
		{
			Log.i(logtag,"Start Start Preview");
			// Refuses when InitializeDevice has not succeeded or when a preview is already
			// running; both cases throw IN100.
			if (initializeControl && !IsStartPrv)
			{
				// Only the first listed device is used; an empty list throws inside get and is
				// reported as SP102. This call does not start the camera itself; that happens in
				// onConnect.
				mUSBMonitor.requestPermission(mUSBMonitor.getDeviceList().get(0));
				stPreview = true;
			}
			else
			{
				TalvadorException bioex = new TalvadorException();
				bioex.setCode("IN100");
				bioex.setReason("Device not Initialize");
				bioex.setMessage("Talvador Scanner not Initize.");
				throw bioex;
				
			}
			
			// cap is assigned only after the request succeeds; if the request throws, the previous
			// receiver stays in place.
			cap = capture;
			retval = true;
		}
		catch(TalvadorException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			TalvadorException bioex=new TalvadorException();
			bioex.setCode("SP102");
			bioex.setReason(ex.toString());
			bioex.setMessage("Talvador Scanner start preview fail.");
			throw bioex;
		}

		Log.i(logtag,"End Start Preview");
		return retval;
	}

	/**
	 * Requests permission for the first listed device without any of the public overload's checks
	 * or state changes.
	 */
	private void StartPreview() throws TalvadorException
	{
		try
		{
			mUSBMonitor.requestPermission(mUSBMonitor.getDeviceList().get(0));
		}
		catch(Exception ex)
		{
			TalvadorException bioex=new TalvadorException();
			bioex.setCode("SP102");
			bioex.setReason(ex.toString());
			bioex.setMessage("Start preview fail.");
			throw bioex;
		}

	}
	/**
	 * stop Preview
	 * @return true if Scanner stop preview
	 * @throws TalvadorException
	 */
	public boolean stopPreview() throws TalvadorException
	{
		boolean retval=false;
		Log.i(logtag,"Start StopPreview");
		
		// Returns false without touching the camera when no preview is running.
		if (IsStartPrv)
		{
			try
			{
				if(mUVCCamera != null && IsStartPrv)
				{
					// The flag is cleared before the camera call, so frames still arriving skip
					// the call to cap.
					IsStartPrv = false;
					retval=true;

					mUVCCamera.stopPreview();
				}
			}
			catch(Exception ex)
			{
				TalvadorException bioex=new TalvadorException();
				bioex.setCode("SP103");
				bioex.setReason(ex.toString());
				bioex.setMessage("Stop preview fail.");
				throw bioex;
			}
		}

		Log.i(logtag,"End StopPreview");
		return retval;
		}

	/**
	 * finalize Scanner
	 * @return true if Scanner finalize
	 * @throws TalvadorException
	 */
	public boolean FinalizeDevice() throws TalvadorException
	{
		boolean retval=false;
		Log.i(logtag, "Start Finalize Device");
		try
		{
			if (mUSBMonitor != null)
			{
				
				{
					if (mUSBMonitor.isRegistered())
						mUSBMonitor.unregister();

				}
			}


			// Resetting initializeControl forces InitializeDevice to check for the device again
			// before the next StartPreview, and setting next lets the next session's first frame
			// be checked even if a check was left unfinished.
			IsStartPrv = false;
			IsstartAutoCap = false;
			initializeControl = false;

			ctlcheck = false;

			next = true;
			retval = true;
			
			
			
			if (mUVCCamera != null)
			{
				// The camera is both closed and destroyed, then the shared field is cleared.
				mUVCCamera.close();
				mUVCCamera.destroy();
				mUVCCamera = null;
			}
		}
		catch (Exception ex)
		{
			TalvadorException bioex=new TalvadorException();
			bioex.setCode("FL104");
			bioex.setReason(ex.toString());
			bioex.setMessage("Finalize Device Fail");
			throw bioex;
			
		}

		Log.i(logtag,"Stop Finalize Device");
		
		return retval;
	}
	/**
	 * Clears the capture check flags
	 */
	public void stopP()
	{
		// Only ctlpth, pth and ctlcheck change; preview and capture flags are left as they are.
		ctlpth = false;
		pth = null;
		ctlcheck = false;
	}

	/**
	 * Per-frame routine like dispframe but with caller-supplied size; on timeout it stops the
	 * preview after the wait below, and otherwise it shows the frame and clears next without
	 * running checkAutoCapture.
	 */
	private static void grabFrame(final int width,int height,byte[] arr)
	{
		try
		{
			
			end = System.currentTimeMillis();
			if ((end - start) > CapMilliSeconds)
			{
				if(IsStartPrv)
				{
					// busy wait for 2 seconds before stopping the preview
					long time = System.currentTimeMillis();
				    long nexttime = time + 2000;

					do
					{
						 time = System.currentTimeMillis();

						 if (nexttime <= time)
						 break;

					}
					while (true);

					try
					{

						if(mUVCCamera != null && IsStartPrv)
					 	{
							IsStartPrv = false;
							mUVCCamera.stopPreview();
						}

					}
					catch(Exception ex)
					{
					}
				}
				// The counters are reset even when no preview was running.
				start = 0;
				end = 0;
				CapMilliSeconds = 0;
					
				
			}
			else
			{
				if (cap != null && IsStartPrv)
					cap.OnFrameRecieve(arr, width, height);

				if (next)
				{
					if (IsstartAutoCap)
					{
						next = false;
					}
				}
				System.gc();
			}

		}
		catch (Exception ex)
		{
			Log.i("OnFrameBISl", ex.toString());

		}
	}


	/**
	 * Runs one capture attempt on a 640x480 ARGB frame. Results from a half-size copy are doubled
	 * back to frame pixels, and when the iris is large enough and fits with its margins, the
	 * branch for CapKind reports through cap. A successful report disarms auto capture and, if
	 * pcontrol is set, stops the preview; otherwise auto capture stays armed and a later frame
	 * tries again. Exceptions are caught and logged.
	 */
	private static void checkAutoCapture(byte[] arr)
	{
		boolean retval=false;
		
		try
		{
			try
			{
				try
				{
					// parr keeps a reference to the last frame passed in.
					parr = arr;
					int X = 640;
					int Y = 480;

				
					Bitmap.Config config = Bitmap.Config.ARGB_8888;
					Bitmap bm = Bitmap.createBitmap(X, Y, config);

					// copyPixelsFromBuffer needs at least 640 x 480 x 4 bytes; a shorter array
					// throws, and the attempt ends in a catch below.
					bm.copyPixelsFromBuffer(ByteBuffer.wrap(arr));

					Bitmap b =bm ;

					// detection runs on a half size image
					int newWidth=320 ;
					int newHeight=240;
					int width = b.getWidth();
					int height = b.getHeight();
					// Both factors are 0.5 for a 640x480 frame, which fact = 2 undoes below.
					float scaleWidth = ((float) newWidth)/width;
					float scaleHeight = ((float) newHeight) / height;
					// CREATE A MATRIX FOR THE MANIPULATION
					Matrix matrix = new Matrix();
					// RESIZE THE BIT MAP
					matrix.postScale(scaleWidth, scaleHeight);
					// RECREATE THE NEW BITMAP
					Bitmap resizedBitmap = Bitmap.createBitmap(
							b, 0, 0, width, height, matrix, true);
					final int[] pixels = new int[newWidth * newHeight];
					resizedBitmap.getPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight);
					Bitmap returnBitmap = Bitmap.createBitmap(pixels, newWidth, newHeight, Bitmap.Config.ARGB_8888);
					// ps is read at indices 0 to 5 here and 0 to 6 in kinds 1 and 2, all in
					// half-size pixels.
					int[] ps = Pupil.Pupildetection(returnBitmap);
					returnBitmap.recycle();
					resizedBitmap.recycle();


					// Doubling maps half-size results back to frame pixels, e.g. ps[3] = 60 gives
					// ir = 120.
					int fact = 2;

					int pr = ps[0]*fact;
					int px = ps[1] * fact;
					int py = ps[2] * fact;
					int ir = ps[3]*fact ;
					int ix = ps[4]*fact ;
					int iy = ps[5]*fact;

					// pr is used only in the kind 7 file name.
					pr  = pr + 3;

					// Irises under 100 frame pixels in radius (50 in the half-size image) are
					// ignored, and the next frame is tried.
					if(ir>=100)
					{

						// Example: ir = 120 gives marginWidth 72 and marginHeight 24, so the crop
						// is 384 x 288; with ix = 320 and iy = 240 it spans 128 to 512 by 96 to
						// 384, inside 640 x 480, and passes the check below.
						int marginWidth = (int) (0.6*ir);
						int marginHeight = (int) (0.2*ir);
						int newwidth = (ir + ir + marginWidth*2) ;
						newHeight = (ir + ir + marginHeight*2);
						int newX = ix - ir - marginWidth;
						int newY = iy - ir - marginHeight;
						int EndX = ix + ir + marginWidth;
						int EndY = iy + ir + marginHeight;

						// the iris with its margins must lie inside the frame
						if (b != null && newX>0 && newY>0 && EndX<X && EndY<Y)
						{
							if (CapKind == 1 || CapKind == 2)
							{
								// Kinds 1 and 2 scale all seven ps entries in place and pass them
								// with the whole raw frame, not a crop.
								ps[0] = ps[0] * fact;
								ps[1] = ps[1] * fact;
								ps[2] = ps[2] * fact;
								ps[3] = ps[3] * fact;
								ps[4] = ps[4] * fact;
								ps[5] = ps[5] * fact;
								ps[6] = ps[6] * fact;

								// pcontrol is read before the callback, so the decision to stop
								// the preview uses the value in force when the capture matched.
								boolean st = pcontrol;
								next = true;

								try
								{
									// Disarming before the callback keeps later frames from
									// producing a second capture.
									IsstartAutoCap = false;
									chtimeout = false;
								}
								catch(Exception ex)
								{
									TalvadorException bioex=new TalvadorException();
									bioex.setCode("SAC101");
									bioex.setReason(ex.toString());
									bioex.setMessage("Stop auto capture Fail");
									throw bioex;
								}

								cap.OnCaptureCompletedImage(arr, CapKind, b.getWidth(), b.getHeight(), ps);

								try
								{
									if (st && mUVCCamera != null)
									{
										IsStartPrv = false;
										mUVCCamera.stopPreview();
									}
								}
								catch(Exception ex)
								{
									TalvadorException bioex=new TalvadorException();
									bioex.setCode("SP106");
									bioex.setReason(ex.toString());
									bioex.setMessage("Stop preview fail.");
									throw bioex;
								}
							}
							else if (CapKind == 7)
							{
								if (newX > 0 && newY > 0 && EndX < X && EndY < Y)
								{
									int[] k2pixel = new int[X * Y];

									b.getPixels(k2pixel, 0, X, 0, 0, X, Y);
									// The mask call gets full-frame pixels and doubled
									// coordinates, while ps itself stays in half-size units until
									// the scaling further down.
									int[] crop = Pupil.getMaskPixel(k2pixel, ps[1]*fact, ps[2]*fact, ps[0] * fact, ps[4] * fact, ps[5] * fact, ps[3] * fact, X, Y);
									if (crop != null)
									{
										newwidth = (ir + ir + marginWidth * 2);
										newHeight = (ir + ir + marginHeight * 2);

										String nn = ctx.getFilesDir().toString();

										// The file stem joins six values with dashes, e.g. pr 63,
										// pupil at 300,240 and iris 120 at 320,240 give
										// 63-300-240-120-320-240 under the app's files directory.
										String Name = nn + "/" + String.valueOf(pr) + "-" + String.valueOf(px) + "-" + String.valueOf(py) + "-" + String.valueOf(ir) + "-" + String.valueOf(ix) + '-' + String.valueOf(iy);

										// encode the masked crop as JPEG 2000
										OpenJPEGJavaEncoder obj = new OpenJPEGJavaEncoder();
										obj.setImage24(crop);
										obj.setDepth(24);
										obj.setWidth(newwidth);
										obj.setHeight(newHeight);

										byte[] compressArray = null;
										// Each pass re-encodes with the string argument 10 higher,
										// starting at 200, and rereads the .jp2; e.g. sizes of
										// 2700 then 2450 bytes stop after the 210 pass. The loop
										// ends only once a pass gives fewer than 2490 bytes.
										int cmp = 200;

										// raise the compression until the file is small enough
										do
										{
											String strcmp = String.valueOf(cmp);
											obj.encodeImageToJ2K(Name + ".bmp", Name + ".jp2", strcmp);

											File file = new File(Name + ".jp2");

											FileInputStream fin = null;

											fin = new FileInputStream(file);

											compressArray = new byte[(int) file.length()];

											fin.read(compressArray);

											fin.close();

											cmp = cmp + 10;
											Log.i("arr Size", String.valueOf(compressArray.length));
										}
										 while (compressArray.length >= 2490);
										 obj.reset();

									    
										try
										{
											File file = new File(Name + ".jp2");

											FileInputStream fin = null;

											fin = new FileInputStream(file);

											compressArray = new byte[(int) file.length()];

											fin.read(compressArray);

											fin.close();

											// The geometry shorts are written as 0, and the
											// record's width and height are the full frame's 640
											// and 480 from b; IrisPosition becomes the subtype
											// byte, and 7 the byte after it.
											byte[] iir = toIIR_2011(compressArray, 0, 0, 0, 0, 0, 0, height, width, 8, IrisPosition, 7);
											Log.i("SIze", String.valueOf(iir.length));
											// A record of 2585 bytes or more is dropped without a
											// report: auto capture stays armed, next is reset
											// below, and the next frame tries again.
											if (iir.length < 2585)
											{
												Bitmap k7bmp = Bitmap.createBitmap(crop, newwidth, newHeight, Bitmap.Config.ARGB_8888);

												ByteArrayOutputStream baos = new ByteArrayOutputStream();
												k7bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
												byte[] byteArray = baos.toByteArray();

												// scale to full resolution and make relative to the crop
												ps[0] = ps[0] * fact;
												ps[1] = ps[1] * fact;
												ps[2] = ps[2] * fact;
												ps[3] = ps[3] * fact;
												ps[4] = ps[4] * fact;
												ps[5] = ps[5] * fact;
												// Centre coordinates become relative to the crop's
												// top left, e.g. ix 320 with newX 128 becomes 192.
												ps[1] = ps[1] - newX;
												ps[4] = ps[4] - newX;
												ps[2] = ps[2] - newY;
												ps[5] = ps[5] - newY;
												boolean st = pcontrol;

												next = true;
												try
												{
													IsstartAutoCap = false;
													chtimeout = false;
												}
												catch(Exception ex)
												{
													TalvadorException bioex=new TalvadorException();
													bioex.setCode("SAC101");
													bioex.setReason(ex.toString());
													bioex.setMessage("Stop auto capture Fail");
													throw bioex;
												}

												// The caller gets the raw frame and adjusted ps
												// first, then the IIR record.
												cap.OnCaptureCompletedImage(arr, CapKind, b.getWidth(), b.getHeight(), ps);

												cap.OnCaptureCompleted(iir);

												try
												{
													if (st && mUVCCamera != null)
													{
														IsStartPrv = false;
														mUVCCamera.stopPreview();
													}
												}
												catch(Exception ex)
												{
													TalvadorException bioex=new TalvadorException();
													bioex.setCode("SP106");
													bioex.setReason(ex.toString());
													bioex.setMessage("Stop preview fail.");
													throw bioex;
												}
												k7bmp.recycle();

											}
											// The .jp2 is deleted whether or not the record was
											// accepted.
											file.delete();

										}
										catch (Exception ex)
										{
											// Failures while reading the file or building the
											// record are only logged; auto capture stays armed.
											Log.i("Process", ex.toString());
										}
									}
									else
									{
										next = true;
									}
								}
								else
								{
									next = true;
								}

							}
							else if (CapKind == 3)
							{
								if (newX > 0 && newY > 0 && EndX < X && EndY < Y)
								{
									int[] k2pixel = new int[X * Y];

									b.getPixels(k2pixel, 0, X, 0, 0, X, Y);

									// Kind 3 uses a different mask call and reports the masked
									// crop as PNG bytes with the crop's size, instead of the raw
									// frame.
									int[] crop = Pupil.getMaskK3Pixel(k2pixel, ps[1]*fact, ps[2]*fact, ps[0] * fact, ps[4] * fact, ps[5] * fact, ps[3] * fact, X, Y);
									if (crop != null)
									{
										newwidth = (ir + ir + marginWidth * 2);
										newHeight = (ir + ir + marginHeight * 2);
										Bitmap k7bmp = Bitmap.createBitmap(crop, newwidth, newHeight, Bitmap.Config.ARGB_8888);
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										k7bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
										byte[] byteArray = baos.toByteArray();
										// scale to full resolution and make relative to the crop
										ps[0] = ps[0] * fact;
										ps[1] = ps[1] * fact;
										ps[2] = ps[2] * fact;
										ps[3] = ps[3] * fact;
										ps[4] = ps[4] * fact;
										ps[5] = ps[5] * fact;
										ps[1] = ps[1] - newX;
										ps[4] = ps[4] - newX;
										ps[2] = ps[2] - newY;
										ps[5] = ps[5] - newY;
										try
										{
											IsstartAutoCap = false;
											chtimeout = false;

										}
										catch(Exception ex)
										{
											TalvadorException bioex=new TalvadorException();
											bioex.setCode("SAC101");
											bioex.setReason(ex.toString());
											bioex.setMessage("Stop auto capture Fail");
											throw bioex;
										}
										boolean st = pcontrol;

										next = true;
										cap.OnCaptureCompletedImage(byteArray, CapKind, newwidth, newHeight, ps);
										
										try
										{
											if (st && mUVCCamera != null)
											{
												IsStartPrv = false;
												mUVCCamera.stopPreview();
											}
										}
										catch(Exception ex)
										{
											TalvadorException bioex=new TalvadorException();
											bioex.setCode("SP106");
											bioex.setReason(ex.toString());
											bioex.setMessage("Stop preview fail.");
											throw bioex;
										}
									}
								}
								else
								{
									next = true;
								}
							}
							else
							{
								next = true;
							}
						}
						else
						{
							next = true;
						}
					}

					// Reached after every branch; bm and b are the same bitmap.
					bm.recycle();
					b.recycle();
					next = true;
					retval=true;
				}
				catch (Exception ex)
				{
					next = true;
					Log.i("Process 0",ex.toString());
				}
				retval=true;
			}
			catch (Exception ex)
			{
				next = true;
				Log.i("Process 1",ex.toString());
			}
			// next is set true again after the inner tries, so a failure at any depth still lets
			// the following frame be checked.
			next = true;
			retval=true;
		}
		catch (Exception ex)
		{
			next = true;
			Log.i("Process 2",ex.toString());
		}

	}


	/**
	 * @param kind : capture kind 1, 2, 3 or 7
	 * @param position : iris position 0, 1 or 2
	 * @param StopPreview
	 * @return true 
	 * @throws TalvadorException
	 */
	public boolean StartAutoCapture(int kind, int position, boolean StopPreview) throws TalvadorException
	{
		boolean retval=false;

		try
		{
			Log.i(logtag, "Start AutoCapture");

			// An unsupported kind or position returns false without throwing or changing any
			// state.
			if ((position == 1 || position == 2 || position == 0) && (kind == 1 || kind == 2 || kind == 7||kind==3))
			{
				IrisPosition = position;
				IsstartAutoCap = true;
				CapKind = kind;
				pcontrol = StopPreview;
					
				// start is recorded, but with chtimeout false dispframe never compares it against
				// CapMilliSeconds.
				start = System.currentTimeMillis();
				chtimeout = false;
				retval = true;
			}
		}
		catch (Exception ex)
		{
			TalvadorException bioex=new TalvadorException();
			bioex.setCode("SAC100");
			bioex.setReason(ex.toString());
			bioex.setMessage("Start auto capture Fail");
			throw bioex;
		}
		Log.i(logtag, "End Autocapture");
		return retval;
	}
	/**
	 * @param kind : capture kind 1, 2 or 7
	 * @param position : iris position 0, 1 or 2
	 * @param StopPreview
	 * @param CaptureTimeOut capture wait timeout milliseconds
	 * @return true 
	 * @throws TalvadorException
	 */
	public boolean StartAutoCapture(int kind, int position, boolean StopPreview, long CaptureTimeOut) throws TalvadorException
	{
		boolean retval=false;
		try
		{
			Log.i(logtag, "Start AutoCapture");

			// This overload accepts kinds 1, 2 and 7 only; kind 3 returns false.
			if ((position == 1 || position == 2 || position == 0) && (kind == 1 || kind == 2 || kind == 7))
			{
				IrisPosition = position;
				IsstartAutoCap = true;
				CapKind = kind;
				pcontrol = StopPreview;
				// Measured from the start set below; e.g. 10000 ends capture and preview on the
				// first frame more than 10 seconds later.
				CapMilliSeconds = CaptureTimeOut;

				chtimeout = true;
				start = System.currentTimeMillis();
				retval = true;
			}
		}
		catch (Exception ex)
		{
			TalvadorException bioex=new TalvadorException();
			bioex.setCode("SAC100");
			bioex.setReason(ex.toString());
			bioex.setMessage("Start auto capture Fail");
			throw bioex;
		}
		Log.i(logtag, "End Autocapture");
		return retval;
	}
	/**
	 * Stop Auto Capture
	 * @return true if stop Auto Capture
	 * @throws TalvadorException
	 */
	public boolean StopAutoCapture() throws TalvadorException
	{
		boolean retval=false;

		try
		{
			Log.i(logtag, "StopAutocapture");
			// Only disarms; a checkAutoCapture already running still finishes and may still report
			// through cap.
			IsstartAutoCap = false;
			retval = true;
			chtimeout = false;
		}
		catch (Exception ex)
		{
			TalvadorException bioex=new TalvadorException();
			bioex.setCode("SAC101");
			bioex.setReason(ex.toString());
			bioex.setMessage("Stop auto capture Fail");
			throw bioex;
		}
		Log.i(logtag, "End StopAutocapture");
		return retval;
	}

	/**
	 * Wraps the encoded image in an IIR record with a 68 byte header.
	 */
	private static byte[] toIIR_2011(byte[] data, int largecenx, int largecety, int largeradius, int smallcenx, int smallcety, int smallradius, int heght, int width, int kind, int subtype, int kindi)
	{
		// Builds the record in memory: a header stamped with the current time, then the image,
		// with both length fields derived from data.length. The header sums to 68 bytes only when
		// the time string is 18 hex characters: 20 bytes of tags and lengths, 9 time bytes, then
		// 39 more ending with the image length.
		byte[] iir;

		Date date = new Date();

		// The formats use the default locale and time zone, so the stamp is the device's local
		// time.
		SimpleDateFormat formatNowYear = new SimpleDateFormat("yyyy");
		SimpleDateFormat formatNowMonth = new SimpleDateFormat("MM");
		SimpleDateFormat formatNowDay = new SimpleDateFormat("dd");
		SimpleDateFormat formatNowHours = new SimpleDateFormat("HH");
		SimpleDateFormat formatNowMinutes = new SimpleDateFormat("mm");
		SimpleDateFormat formatNowSeconds = new SimpleDateFormat("ss");

		int year = Integer.parseInt(formatNowYear.format(date));
		int month = Integer.parseInt(formatNowMonth.format(date));
		int day = Integer.parseInt(formatNowDay.format(date));
		int hours = Integer.parseInt(formatNowHours.format(date));
		int minutes = Integer.parseInt(formatNowMinutes.format(date));
		int seconds = Integer.parseInt(formatNowSeconds.format(date));

		String bteyear = Integer.toHexString(year);
		String Month = Integer.toHexString(month);
		String dy = Integer.toHexString(day) ;
		String hrs = Integer.toHexString(hours);
		String min =Integer.toHexString(minutes) ;
		String sec = Integer.toHexString(seconds);

		// Year and month always get one leading zero, while the other parts get one only when
		// their hex has a single digit; e.g. month 12 is c and becomes 0c, and day 5 becomes 05.
		bteyear = "0" + bteyear; Month = "0" + Month;

		if (hrs.length() == 1)
		{
			hrs = "0" + hrs;
		}
		if (dy.length() == 1)
		{
			dy = "0" + dy;
		}
		if (min.length() == 1)
		{
			min = "0" + min;
		}
		if (sec.length() == 1)
		{
			sec = "0" + sec;
		}

		// capture date and time as hex bytes
		String finalstring = bteyear + Month + dy + hrs + min + sec+"ffff";

		byte[] ftime = hexStringToByteArray(finalstring);

		byte[] QS = hexStringToByteArray("2863");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream wr = new DataOutputStream(baos);
		int ImageLength = data.length;
		// E.g. a 2400-byte image gives a 2468-byte record.
		int RecordLength = ImageLength + 68;
		try
		{

			wr.writeBytes("IIR" + "\0");
			wr.writeBytes("020" + "\0");
			wr.writeInt(RecordLength);
			wr.writeShort(1);
			wr.writeByte(0);
			wr.writeByte(1);
			wr.writeInt(RecordLength - 16);
			wr.write(ftime);
			wr.write(1);
			wr.write(QS);
			wr.writeShort(0);
			wr.writeShort(0);
			wr.write(1);
			wr.write(subtype);
			wr.write(kindi);
			wr.write(10);
			wr.writeByte(0);
			// image width, then height
			wr.writeShort(width);
			wr.writeShort(heght);
			wr.write(8);
			wr.writeShort(0xCD);
			wr.writeShort(-1);
			wr.writeShort(-1);

			// Six geometry shorts, each small value followed by its large counterpart.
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

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// The stream writes to memory, so a result is returned even if the catch ran, holding
		// whatever had been written.
		iir = baos.toByteArray();


		return iir;
	}
	/**
	 * convert hex string to Byte Array
	 * @param s hex String
	 * @return Byte Array
	 */
	private static byte[] hexStringToByteArray(String s)
	{
		// Reads two characters per byte, so s must have even length; e.g. ffff gives two bytes of
		// 0xff. A non-hex character makes Character.digit return -1, which is folded into the byte
		// rather than rejected.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
								  + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

}
