/*
 * Runs one timed auto capture through the Talvador API and prints the result of each call. The
 * anonymous IrisCapture prints every tenth preview, saves the ISO record and the image under
 * target, and releases the latch on the image, timeout or error callback. The test thread waits on
 * that latch only when StartAutoCapture returned true, then calls FinalizeDevice on every path.
 */
package com.talvador.Api;

import com.talvador.usb.ScannerHost;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with SDK v2, run on the Robolectric host with a scanner plugged in: a timed
 * auto capture of the kind given by -Dkind (1, 2, 3 or 7). The camera stand-in shows the image
 * named by -Duvccamera.frame (none: a plain grey frame).
 */
@RunWith(RobolectricTestRunner.class)
public class TalvadorExample {
    /**
     * With a count of one, whichever of image, timeout or error arrives first ends the wait; any
     * later countDown does nothing.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private int previews;

    @Test
    public void capture() throws Exception {
        ScannerHost.plugIn(true);
        int kind = Integer.getInteger("kind", 7);
        Talvador talvador = new Talvador(ScannerHost.context());
        System.out.println("SDK " + talvador.getSDKVersion() + ", scanner connected: " + talvador.IsDeviceConnected());
        System.out.println("InitializeDevice: " + talvador.InitializeDevice());
        System.out.println("StartPreview: " + talvador.StartPreview(new IrisCapture() {
            @Override
            public void OnFrameRecieve(byte[] irisImage, int width, int height) {
                // The post-increment makes this true on frames 1, 11, 21 and so on, and the
                // printed count is already incremented, so the first line reads "preview 1".
                if (previews++ % 10 == 0)
                    System.out.println("preview " + previews + ": " + width + "x" + height);
            }

            @Override
            public void OnCaptureCompleted(byte[] isoImage) {
                // This callback does not count down, so the test still waits for
                // OnCaptureCompletedImage after the ISO record arrives.
                System.out.println("ISO record: " + isoImage.length + " bytes");
                save(isoImage, "target/TalvadorExample.iir");
            }

            @Override
            public void OnCaptureCompletedImage(byte[] irisImage, int kind, int width, int height, int[] points) {
                System.out.println("kind " + kind + " image: " + width + "x" + height + ", PNG of " + irisImage.length + " bytes");
                save(irisImage, "target/TalvadorExample.png");
                done.countDown();
            }

            @Override
            public void OnTimeOut() {
                System.out.println("capture timed out");
                done.countDown();
            }

            @Override
            public void OnError(int code, String message) {
                System.out.println("error " + code + ": " + message);
                done.countDown();
            }
        }));
        // The 5000 ms goes to the SDK's own capture timeout; the 30 second await below only bounds
        // how long the test blocks.
        boolean started = talvador.StartAutoCapture(kind, 0, true, 5000);
        System.out.println("StartAutoCapture: " + started);
        // A refused start skips the wait entirely instead of spending 30 seconds on a capture that
        // never began.
        if (started && !done.await(30, TimeUnit.SECONDS))
            System.out.println("no answer from the scanner");
        System.out.println("FinalizeDevice: " + talvador.FinalizeDevice());
    }

    /**
     * Write failures are printed, not thrown, so a missing target folder leaves the capture result
     * intact; the path is relative to the working directory.
     */
    private static void save(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            System.out.println("written to " + path);
        } catch (IOException e) {
            System.out.println("cannot write " + path + ": " + e);
        }
    }
}
