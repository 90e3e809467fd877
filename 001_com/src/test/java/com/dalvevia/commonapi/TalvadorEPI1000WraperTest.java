package com.dalvevia.commonapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvador.usb.ScannerHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalvadorEPI1000WraperTest {
    private final List<Object[]> calls = new ArrayList<>();
    private final TalvadorEPI1000Wraper api = new TalvadorEPI1000Wraper(new HelperInterface() {
        @Override
        public void handlerFunction(byte[] image, int height, int width, int errorCode, String errorText, boolean captured, byte[] isoImage, int quality, int reserved) {
            synchronized (calls) {
                calls.add(new Object[] {image == null ? null : image.clone(), height, width, errorCode, errorText, captured, isoImage, quality});
            }
        }
    });

    private Object[] last() {
        synchronized (calls) {
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }

    private Object[] first() {
        synchronized (calls) {
            return calls.get(0);
        }
    }

    @After
    public void tearDown() throws Exception {
        ScannerHost.awaitCameraIdle();
        api.UnInitDevice();
        ScannerHost.showNothing();
    }

    private void begin(int timeout) {
        api.SetApplicationContext(ScannerHost.context());
        assertEquals(0, api.InitDevice(0));
        api.SetCaptureTimeout(timeout);
        assertEquals(0, api.BeginCapture());
    }

    @Test
    public void capturesAnEyeAndItsIsoRecord() throws Exception {
        ScannerHost.plugIn(true);
        ScannerHost.showEye(140, 40);
        begin(10000);
        assertTrue(ScannerHost.await(() -> last() != null && (Boolean) last()[5], 20000));
        assertTrue(ScannerHost.awaitCameraIdle());

        Object[] preview = first();
        assertEquals(false, preview[5]);
        assertEquals(Arrays.asList(240, 320, 0), Arrays.asList(preview[1], preview[2], preview[3]));
        byte[] image = (byte[]) preview[0];
        assertEquals(320 * 240 * 4, image.length);
        // each pixel's grey fills its own four bytes: sclera at the left, iris, pupil in the middle
        assertPixel(image, 10, 120, 180, 255);
        assertPixel(image, 100, 120, 90, 150);
        assertPixel(image, 160, 120, 0, 60);

        Object[] result = last();
        assertEquals(Arrays.asList(240, 320, 0, ""), Arrays.asList(result[1], result[2], result[3], result[4]));
        assertEquals(320 * 240 * 4, ((byte[]) result[0]).length);
        byte[] iso = (byte[]) result[6];
        assertArrayEquals("IIR\u0000020\u0000".getBytes("ISO-8859-1"), Arrays.copyOf(iso, 8));
        assertEquals(iso.length, ByteBuffer.wrap(iso).getInt(8));
        assertEquals("jP  ", new String(iso, 68 + 4, 4, "ISO-8859-1"));
        assertTrue((Integer) result[7] >= 80);
        int count = calls.size();
        Thread.sleep(300);
        assertEquals("preview stopped", count, calls.size());
    }

    private static void assertPixel(byte[] image, int x, int y, int low, int high) {
        int i = 4 * (y * 320 + x);
        for (int k = 0; k < 4; k++) {
            int v = image[i + k] & 0xff;
            assertTrue("pixel " + x + "," + y + " byte " + k + " = " + v, v >= low && v <= high);
        }
    }

    @Test
    public void timesOutOnAFrameWithoutAnEye() throws Exception {
        ScannerHost.plugIn(true);
        ScannerHost.showNothing();
        begin(300);
        assertTrue(ScannerHost.await(() -> last() != null && (Integer) last()[3] != 0, 10000));
        assertTrue(ScannerHost.awaitCameraIdle());
        Thread.sleep(200);
        assertEquals(-10, last()[3]);
        assertEquals("Capture Timeout", last()[4]);
        long timeouts = calls.stream().filter(c -> (Integer) c[3] != 0).count();
        assertEquals(1, timeouts);
    }

    @Test
    public void reportsNoScannerWhenNoneIsPluggedIn() {
        api.SetApplicationContext(ScannerHost.context());
        assertEquals(-999, api.BeginCapture());
        assertEquals(0, api.InitDevice(0));
        assertEquals(-1, api.BeginCapture());
        assertNull(api.GetDeviceMake());
        assertEquals(0, api.GetAttachedDeviceID());
        assertEquals(-1, api.GetDeviceType());
    }
}
