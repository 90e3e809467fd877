package com.talvador.Api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.talvador.usb.ScannerHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalvadorCaptureTest {
    private Talvador talvador;

    @After
    public void tearDown() throws Exception {
        if (talvador != null)
            talvador.FinalizeDevice();
        ScannerHost.showNothing();
    }

    private CaptureRecorder start(int kind, long timeout) throws Exception {
        if (talvador != null)
            talvador.FinalizeDevice();
        talvador = new Talvador(ScannerHost.context());
        assertTrue(talvador.InitializeDevice());
        CaptureRecorder recorder = new CaptureRecorder();
        assertTrue(talvador.StartPreview(recorder));
        assertTrue(talvador.StartAutoCapture(kind, 0, true, timeout));
        return recorder;
    }

    private CaptureRecorder capture(int kind) throws Exception {
        CaptureRecorder recorder = start(kind, 20000);
        assertTrue("kind " + kind, ScannerHost.await(() -> recorder.image != null, 20000));
        Bitmap png = BitmapFactory.decodeByteArray(recorder.image, 0, recorder.image.length);
        assertEquals(Arrays.asList(kind, recorder.width, recorder.height), Arrays.asList(recorder.kind, png.getWidth(), png.getHeight()));
        return recorder;
    }

    private static byte[] isoImage(byte[] iso) throws Exception {
        assertArrayEquals("IIR\u0000020\u0000".getBytes("ISO-8859-1"), Arrays.copyOf(iso, 8));
        ByteBuffer record = ByteBuffer.wrap(iso);
        assertEquals(iso.length, record.getInt(8));
        assertEquals(iso.length - 68, record.getInt(64));
        return Arrays.copyOfRange(iso, 68, iso.length);
    }

    @Test
    public void capturesEachKind() throws Exception {
        ScannerHost.plugIn(true);
        ScannerHost.showEye(140, 40);
        for (int kind : new int[] {1, 2}) {
            CaptureRecorder whole = capture(kind);
            assertEquals(Arrays.asList(640, 480), Arrays.asList(whole.width, whole.height));
            assertNull(whole.iso);
        }

        CaptureRecorder crop = capture(3);
        // 1.6 iris radii each side of the pupil, within the frame
        assertEquals(416, crop.width, 8);
        assertEquals(312, crop.height, 8);
        assertArrayEquals(crop.image, isoImage(crop.iso));
        ByteBuffer header = ByteBuffer.wrap(crop.iso);
        assertEquals(Arrays.asList(crop.width, crop.height), Arrays.asList((int) header.getShort(41), (int) header.getShort(43)));

        CaptureRecorder masked = capture(7);
        Bitmap png = BitmapFactory.decodeByteArray(masked.image, 0, masked.image.length);
        // above the upper lid and below the lower one is mid grey, the sclera beside the iris stays
        assertEquals(0x80, png.getPixel(masked.width / 2, 2) & 0xff);
        assertEquals(0x80, png.getPixel(masked.width / 2, masked.height - 2) & 0xff);
        assertEquals(200, png.getPixel(65, masked.height / 2) & 0xff);
        byte[] jp2 = isoImage(masked.iso);
        assertEquals("jP  ", new String(jp2, 4, 4, "ISO-8859-1"));
        assertTrue(jp2.length + " bytes", jp2.length > 3000 && jp2.length < 3700);
        assertFalse(new java.io.File(ScannerHost.context().getFilesDir(), "left.jp2").exists());
        Thread.sleep(1500);
        assertNull("a completed capture is no stopped preview", masked.error);
    }

    @Test
    public void triesAgainAfterAFailedAttempt() throws Exception {
        ScannerHost.plugIn(true);
        ScannerHost.showEye(140, 40);
        // the JPEG 2000 output can't be written while a folder stands in its place
        File blocked = new File(ScannerHost.context().getFilesDir(), "left.jp2");
        assertTrue(new File(blocked, "x").mkdirs());
        CaptureRecorder recorder = start(7, 20000);
        Thread.sleep(1000);
        assertNull(recorder.image);
        assertTrue(new File(blocked, "x").delete() && blocked.delete());
        assertTrue(ScannerHost.await(() -> recorder.image != null, 10000));
    }

    @Test
    public void opensNoCameraThatWasFinalizedMeanwhile() throws Exception {
        ScannerHost.plugIn(true);
        CaptureRecorder recorder = new CaptureRecorder();
        assertEquals(List.of(), ScannerHost.whileBusy(Talvador.EXECUTER, () -> {
            talvador = new Talvador(ScannerHost.context());
            talvador.InitializeDevice();
            talvador.StartPreview(recorder);
            return talvador.FinalizeDevice();
        }));
        Thread.sleep(300);
        assertEquals(0, recorder.frames);
    }

    @Test
    public void reportsFramesThatStop() throws Exception {
        UsbDevice device = ScannerHost.plugIn(true);
        talvador = new Talvador(ScannerHost.context());
        talvador.InitializeDevice();
        CaptureRecorder recorder = new CaptureRecorder();
        talvador.StartPreview(recorder);
        talvador.StartAutoCapture(1, 0, true);
        Thread.sleep(2500);
        assertNull("frames keep coming", recorder.error);
        assertTrue(recorder.frames > 0);

        ScannerHost.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, null);
        assertTrue(ScannerHost.await(() -> recorder.error != null, 3000));
        Thread.sleep(1500);
        assertEquals("10 ", recorder.error);
        assertFalse(Talvador.IsStartPrv || Talvador.IsstartAutoCap || Talvador.stPreview);
    }

    @Test
    public void timesOutOnAFrameWithoutAnEye() throws Exception {
        ScannerHost.plugIn(true);
        CaptureRecorder recorder = start(7, 300);
        assertTrue(ScannerHost.await(() -> recorder.timeouts > 0, 10000));
        int frames = recorder.frames;
        Thread.sleep(500);
        assertEquals(Arrays.asList(1, frames), Arrays.asList(recorder.timeouts, recorder.frames));
        assertNull(recorder.image);
    }

    @Test
    public void refusesABadKindOrPosition() throws Exception {
        ScannerHost.plugIn(true);
        talvador = new Talvador(ScannerHost.context());
        assertFalse(talvador.StartAutoCapture(5, 0, true, 1000));
        assertFalse(talvador.StartAutoCapture(7, 3, true, 1000));
        assertFalse(talvador.StartAutoCapture(0, 0, true));
        assertTrue(talvador.StartAutoCapture(3, 2, true));
        try {
            talvador.StartPreview(new CaptureRecorder());
        } catch (TalvadorException e) {
            assertTrue(e.getMessage().startsWith("IN100"));
            return;
        }
        throw new AssertionError("preview started before InitializeDevice");
    }
}
