package com.talvador.Api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;

import com.talvador.usb.ScannerHost;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalvadorTest {
    private Talvador talvador;

    @After
    public void tearDown() throws Exception {
        if (talvador != null)
            talvador.FinalizeDevice();
        ScannerHost.showNothing();
    }

    private CaptureRecorder capture(int kind) throws Exception {
        talvador = new Talvador(ScannerHost.context());
        assertTrue(talvador.InitializeDevice());
        CaptureRecorder recorder = new CaptureRecorder();
        assertTrue(talvador.StartPreview(recorder));
        assertTrue(talvador.StartAutoCapture(kind, 0, true));
        assertTrue("kind " + kind, ScannerHost.await(() -> recorder.image != null, 20000));
        assertTrue(ScannerHost.awaitCameraIdle());
        talvador.FinalizeDevice();
        return recorder;
    }

    @Test
    public void capturesEachKindWithItsOwnImage() throws Exception {
        ScannerHost.plugIn(true);
        ScannerHost.showEye(140, 40);
        for (int kind : new int[] {1, 2, 7}) {
            CaptureRecorder recorder = capture(kind);
            assertEquals(Arrays.asList(kind, 640, 480, 640 * 480 * 4), Arrays.asList(recorder.kind, recorder.width, recorder.height, recorder.image.length));
            assertTrue(recorder.frames > 0);
            assertEquals(kind == 7, recorder.iso != null);
        }
        byte[] iso = capture(7).iso;
        assertArrayEquals("IIR\u0000020\u0000".getBytes("ISO-8859-1"), Arrays.copyOf(iso, 8));
        assertTrue(iso.length < 2585);
        assertEquals(Arrays.asList(640, 480), Arrays.asList((int) ByteBuffer.wrap(iso).getShort(41), (int) ByteBuffer.wrap(iso).getShort(43)));

        CaptureRecorder crop = capture(3);
        Bitmap png = BitmapFactory.decodeByteArray(crop.image, 0, crop.image.length);
        assertEquals(Arrays.asList(crop.width, crop.height), Arrays.asList(png.getWidth(), png.getHeight()));
        // the box around an iris of radius 140: 0.6 of it left and right, 0.2 above and below
        assertEquals(448, crop.width, 8);
        assertEquals(336, crop.height, 8);
        assertNull(crop.iso);
    }

    @Test
    public void keepsThePreviewWhenAskedTo() throws Exception {
        ScannerHost.plugIn(true);
        ScannerHost.showEye(140, 40);
        talvador = new Talvador(ScannerHost.context());
        talvador.InitializeDevice();
        CaptureRecorder recorder = new CaptureRecorder();
        talvador.StartPreview(recorder);
        talvador.StartAutoCapture(1, 0, false);
        assertTrue(ScannerHost.await(() -> recorder.image != null, 20000));
        int frames = recorder.frames;
        assertTrue("frames after the capture", ScannerHost.await(() -> recorder.frames > frames, 2000));
        assertTrue(talvador.stopPreview());
        assertTrue(ScannerHost.awaitCameraIdle());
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
    public void startsOnceThePermissionIsGranted() throws Exception {
        UsbDevice device = ScannerHost.plugIn(false);
        ScannerHost.showEye(140, 40);
        talvador = new Talvador(ScannerHost.context());
        talvador.InitializeDevice();
        CaptureRecorder recorder = new CaptureRecorder();
        talvador.StartPreview(recorder);
        talvador.StartAutoCapture(1, 0, true);
        Thread.sleep(300);
        assertEquals(0, recorder.frames);
        ScannerHost.answerPermission(device, true);
        assertTrue(ScannerHost.await(() -> recorder.image != null, 20000));
    }

    @Test
    public void refusesWhatItCannotDo() throws Exception {
        talvador = new Talvador(ScannerHost.context());
        assertFalse(talvador.IsDeviceConnected());
        try {
            talvador.InitializeDevice();
            fail();
        } catch (TalvadorException e) {
            assertTrue(e.getMessage().startsWith("IN100"));
        }
        ScannerHost.plugIn(true);
        try {
            talvador.StartPreview(new CaptureRecorder());
            fail();
        } catch (TalvadorException e) {
            assertTrue(e.getMessage().startsWith("IN100"));
        }
        assertFalse(talvador.StartAutoCapture(3, 0, true, 1000));
        assertFalse(talvador.StartAutoCapture(7, 3, true, 1000));
        assertFalse(talvador.StartAutoCapture(7, -1, true));
        assertFalse(talvador.StartAutoCapture(4, 0, true));
        assertTrue(talvador.StartAutoCapture(3, 0, true));
        assertTrue(talvador.StopAutoCapture());
    }
}
