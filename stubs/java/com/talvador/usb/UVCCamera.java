/*
 * Stand-in for the UVC camera driver of the iris scanner (a device, not rebuilt here). While
 * previewing it hands the image file named by the system property "uvccamera.frame", drawn to
 * the preview size, to the frame callback about 20 times a second as RGBX bytes (4 a pixel) in a
 * direct ByteBuffer. Without the property the frame is plain mid grey: no eye in front of it.
 * It keeps the status and button callbacks, as a scanner that sends no status events and has no
 * buttons.
 */
package com.talvador.usb;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class UVCCamera {
	private static final long FRAME_INTERVAL_MS = 50;

	private USBMonitor.UsbControlBlock mCtrlBlock;
	private int mWidth = 640;
	private int mHeight = 480;
	private IFrameCallback mFrameCallback;
	private IStatusCallback mStatusCallback;
	private IButtonCallback mButtonCallback;
	private Thread mPreviewThread;

	public synchronized void open(final USBMonitor.UsbControlBlock ctrlBlock) {
		mCtrlBlock = ctrlBlock;
	}

	/**
	 * @param mode frame format: 0 (uncompressed) or 1 (MJPEG)
	 */
	public synchronized void setPreviewSize(final int width, final int height, final int mode) {
		if (mCtrlBlock == null || width <= 0 || height <= 0 || (mode != 0 && mode != 1))
			throw new IllegalArgumentException("unsupported preview size " + width + "x" + height + " mode " + mode);
		mWidth = width;
		mHeight = height;
	}

	/**
	 * @param pixelFormat 3: RGBX, the only format this stand-in gives
	 */
	public synchronized void setFrameCallback(final IFrameCallback callback, final int pixelFormat) {
		if (pixelFormat != 3)
			throw new IllegalArgumentException("unsupported pixel format " + pixelFormat);
		mFrameCallback = callback;
	}

	public synchronized void setStatusCallback(final IStatusCallback callback) {
		mStatusCallback = callback;
	}

	public synchronized void setButtonCallback(final IButtonCallback callback) {
		mButtonCallback = callback;
	}

	public synchronized void startPreview() {
		if (mCtrlBlock == null || mPreviewThread != null)
			return;
		// The frame is read once per preview start and the same buffer is repeated every 50 ms,
		// whereas a real UVC camera delivers a fresh image each frame.
		final ByteBuffer frame = loadFrame();
		final IFrameCallback callback = mFrameCallback;
		mPreviewThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (isPreviewing(Thread.currentThread())) {
					try {
						Thread.sleep(FRAME_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
					if (callback != null && isPreviewing(Thread.currentThread())) {
						frame.clear();
						callback.onFrame(frame);
					}
				}
			}
		}, "UVCCamera preview");
		mPreviewThread.start();
	}

	private synchronized boolean isPreviewing(final Thread thread) {
		return mPreviewThread == thread;
	}

	/**
	 * Waits for the frame in progress, unless called from the frame callback itself.
	 */
	public void stopPreview() {
		final Thread thread;
		synchronized (this) {
			thread = mPreviewThread;
			mPreviewThread = null;
		}
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void close() {
		stopPreview();
		synchronized (this) {
			mCtrlBlock = null;
		}
	}

	public void destroy() {
		close();
		synchronized (this) {
			mFrameCallback = null;
			mStatusCallback = null;
			mButtonCallback = null;
		}
	}

	private ByteBuffer loadFrame() {
		final BufferedImage image = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, mWidth, mHeight);
		final String path = System.getProperty("uvccamera.frame");
		if (path != null) {
			try {
				g.drawImage(ImageIO.read(new File(path)), 0, 0, mWidth, mHeight, null);
			} catch (IOException | RuntimeException e) {
				throw new IllegalStateException("cannot read frame " + path, e);
			}
		}
		g.dispose();
		final ByteBuffer frame = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				final int rgb = image.getRGB(x, y);
				frame.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0xff);
			}
		}
		return frame;
	}
}
