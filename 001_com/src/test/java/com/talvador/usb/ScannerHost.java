/*
 * Plays the Android system and the person at the scanner in Robolectric tests. plugIn registers a
 * USB device with the shadow UsbManager, and broadcast and answerPermission send the system's
 * intents and run the main looper so receivers see them at once. showEye and showNothing set or
 * clear the uvccamera.frame property that picks the preview image. await, whileBusy and
 * awaitCameraIdle let a test wait on threads it does not own.
 */
package com.talvador.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The Android side of a test: plugs a scanner into the Robolectric host and answers for the system. */
public final class ScannerHost {
    /**
     * Ids that every plugged device reports; tests compare USBMonitor's static ids with them.
     */
    public static final int VENDOR_ID = 0x2a8d;
    public static final int PRODUCT_ID = 0x1000;

    private ScannerHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static UsbDevice plugIn(boolean permission) {
        // Shadow.newInstanceOf builds the UsbDevice without running its constructor, so its fields
        // are set by reflection below, with empty configuration and interface arrays.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", VENDOR_ID);
        ReflectionHelpers.setField(device, "mProductId", PRODUCT_ID);
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[0]);
        // permission decides whether UsbManager.hasPermission already holds, which in USBMonitor
        // picks between opening at once and asking.
        shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Sends what the system sends, then lets the main looper deliver it. */
    public static void broadcast(String action, UsbDevice device, Boolean granted) {
        // setPackage keeps the broadcast inside the app, where USBMonitor's receiver is registered
        // as not exported.
        Intent intent = new Intent(action).setPackage(context().getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, device);
        // A null granted leaves out EXTRA_PERMISSION_GRANTED, as for attach and detach; a
        // permission broadcast without it reads as false in USBMonitor.
        if (granted != null)
            intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted.booleanValue());
        context().sendBroadcast(intent);
        // Robolectric queues the broadcast on the main looper; idling it runs onReceive before
        // this returns, so a test can assert straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void answerPermission(UsbDevice device, boolean granted) {
        broadcast("com.talvador.usb.USB_PERMISSION", device, granted);
    }

    /** Points the camera stand-in at a synthetic eye: light background, grey iris, dark pupil. */
    public static void showEye(int irisRadius, int pupilRadius) throws IOException {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(200, 200, 200));
        g.fillRect(0, 0, 640, 480);
        g.setColor(new Color(120, 120, 120));
        // fillOval takes the top-left corner and the size, so subtracting the radius centres the
        // circle on (320, 240).
        g.fillOval(320 - irisRadius, 240 - irisRadius, 2 * irisRadius, 2 * irisRadius);
        g.setColor(new Color(30, 30, 30));
        g.fillOval(320 - pupilRadius, 240 - pupilRadius, 2 * pupilRadius, 2 * pupilRadius);
        g.dispose();
        // The temporary file is deleted when the JVM exits; its path goes into uvccamera.frame.
        File file = File.createTempFile("eye", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("uvccamera.frame", file.getPath());
    }

    /** No eye in front of the scanner: a plain grey frame. */
    public static void showNothing() {
        System.clearProperty("uvccamera.frame");
    }

    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms and checks the deadline only after a failed check, so with millis 0
        // the condition is still tried once.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Runs body while the executor is busy, lets the executor go on, and returns what threads died of meanwhile. */
    public static List<Throwable> whileBusy(ThreadPoolExecutor executor, Callable<?> body) throws Exception {
        List<Throwable> deaths = new CopyOnWriteArrayList<>();
        // The default handler is swapped for one that records, and put back in finally, so
        // exceptions that kill threads while body runs are collected.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> deaths.add(e));
        // The first task blocks on this latch and occupies a worker, so what body submits can wait
        // in the queue until the latch opens.
        CountDownLatch busy = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        try {
            body.call();
        } finally {
            busy.countDown();
            // The wait for an empty queue and no active workers is capped at 5 seconds and its
            // result ignored; the handler is restored either way.
            await(() -> executor.getQueue().isEmpty() && executor.getActiveCount() == 0, 5000);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return deaths;
    }

    /** Waits until the camera stand-in sends no more frames. */
    public static boolean awaitCameraIdle() throws InterruptedException {
        // Looks among all threads for a live one named "UVCCamera preview", for up to 10 seconds.
        return await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("UVCCamera preview") && t.isAlive()), 10000);
    }
}
