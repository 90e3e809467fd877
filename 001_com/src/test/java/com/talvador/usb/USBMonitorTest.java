/*
 * Drives USBMonitor through ScannerHost and records each listener call as a short string, so a
 * test compares the order of events with a list. It covers the static ids from getDeviceList, a
 * denial then a grant after requestPermission, and attach, detach and unregistering.
 */
package com.talvador.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class USBMonitorTest {
    /**
     * Listener calls are added here inline, because ScannerHost.broadcast idles the main looper
     * before returning.
     */
    private final List<String> events = new ArrayList<>();
    private final USBMonitor monitor = new USBMonitor(ScannerHost.context(), new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            events.add("attach");
        }

        @Override
        public void onDettach(UsbDevice device) {
            events.add("detach");
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            // Records whether the control block holds the very device the listener was given.
            events.add("connect " + (ctrlBlock.getDevice() == device));
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            events.add("disconnect");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }
    });

    @Test
    public void listsTheAttachedScanner() {
        // The static ids are refreshed by each getDeviceList call, so they read 0 after this one.
        assertTrue(monitor.getDeviceList().isEmpty());
        assertEquals(0, USBMonitor.DevicePid);
        ScannerHost.plugIn(false);
        assertEquals(1, monitor.getDeviceList().size());
        assertEquals(ScannerHost.PRODUCT_ID, USBMonitor.DevicePid);
        assertEquals(ScannerHost.VENDOR_ID, USBMonitor.DeviceVid);
    }

    @Test
    public void connectsOnAGrantAndCancelsOnADenial() {
        monitor.register();
        UsbDevice device = ScannerHost.plugIn(false);
        monitor.requestPermission(device);
        // Permission is not held, so requestPermission only asks and nothing is reported until an
        // answer is broadcast.
        assertTrue(events.isEmpty());
        ScannerHost.answerPermission(device, false);
        ScannerHost.answerPermission(device, true);
        // The denial gives onCancel, and the grant opens the device through processConnect.
        assertEquals(List.of("cancel", "connect true"), events);
    }

    @Test
    public void reportsAttachAndDetachAndStopsListeningWhenUnregistered() {
        monitor.register();
        assertTrue(monitor.isRegistered());
        UsbDevice device = ScannerHost.plugIn(true);
        ScannerHost.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, null);
        // Permission was granted at plug-in, so this connects without any broadcast and sets the
        // control block.
        monitor.requestPermission(device);
        ScannerHost.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, null);
        // The second detach finds no control block, so only onDettach is reported.
        ScannerHost.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, null);
        assertEquals(List.of("attach", "connect true", "disconnect", "detach", "detach"), events);
        monitor.unregister();
        assertFalse(monitor.isRegistered());
        // After unregister the receiver is gone, so this attach adds no event.
        ScannerHost.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, null);
        assertEquals(5, events.size());
    }
}
