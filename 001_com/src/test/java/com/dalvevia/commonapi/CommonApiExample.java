/*
 * Runs one capture through TalvadorEPI1000Wraper the way an app would, printing what the scanner
 * reports. The callback counts previews, and on a captured result or a non-zero error code it
 * releases the latch that the test waits on for up to 30 seconds. Only a captured result keeps the
 * ISO record, which is then written under target. Initialisation, the device queries, the 5000
 * capture timeout and BeginCapture run in that order before the wait, and UnInitDevice comes last.
 */
package com.dalvevia.commonapi;

import android.content.Context;

import com.talvador.usb.ScannerHost;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the common API, run on the Robolectric host with a scanner plugged in.
 * The camera stand-in shows the image named by -Duvccamera.frame (none: a plain grey frame).
 */
@RunWith(RobolectricTestRunner.class)
public class CommonApiExample {
    /**
     * Counted down by the first captured result or error; any later countDown does nothing.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private int previews;
    private byte[] iso;

    @Test
    public void capture() throws Exception {
        Context context = ScannerHost.context();
        ScannerHost.plugIn(true);

        TalvadorEPI1000Wraper api = new TalvadorEPI1000Wraper(new HelperInterface() {
            @Override
            public void handlerFunction(byte[] image, int height, int width, int errorCode, String errorText, boolean captured, byte[] isoImage, int quality, int reserved) {
                if (captured) {
                    System.out.println("captured: image " + width + "x" + height + " (" + image.length + " bytes), ISO record "
                            + isoImage.length + " bytes, quality " + quality);
                    iso = isoImage;
                    done.countDown();
                } else if (errorCode != 0) {
                    System.out.println("error " + errorCode + ": " + errorText);
                    done.countDown();
                } else if (previews++ % 10 == 0) {
                    // The post-increment tests the old count, so the 1st, 11th, 21st previews
                    // print, labelled 1, 11 and 21.
                    System.out.println("preview " + previews + ": " + width + "x" + height);
                }
            }
        });
        api.SetApplicationContext(context);
        System.out.println("InitDevice: " + api.InitDevice(0));
        System.out.println(api.GetDeviceMake() + " " + api.GetDeviceModel() + ", serial " + api.GetDeviceSerialNumber()
                + ", vendor id " + api.GetAttachedDeviceVendorID() + ", product id " + api.GetAttachedDeviceID());
        api.SetCaptureTimeout(5000);
        System.out.println("BeginCapture: " + api.BeginCapture());
        // await returns false when 30 seconds pass with neither a result nor an error, and the
        // test goes on to uninitialise either way.
        if (!done.await(30, TimeUnit.SECONDS))
            System.out.println("no answer from the scanner");
        System.out.println("previews: " + previews);
        // iso stays null after an error or a timeout, so nothing is written then.
        if (iso != null)
            save(iso, "target/CommonApiExample.iir");
        // after a capture the wrapper closes the scanner itself: give it the moment a screen change takes
        Thread.sleep(500);
        System.out.println("UnInitDevice: " + api.UnInitDevice());
    }

    /**
     * Overwrites any earlier file at path; FileOutputStream throws if the target directory does
     * not exist.
     */
    private static void save(byte[] data, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
        System.out.println("ISO record written to " + path);
    }
}
