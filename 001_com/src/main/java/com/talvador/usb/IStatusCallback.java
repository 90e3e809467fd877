package com.talvador.usb;

import java.nio.ByteBuffer;

//status callback
public interface IStatusCallback {
    /**
     * Called for each status event of the camera; data holds the event's bytes, if any.
     */
    void onStatus(int statusClass, int event, int selector, int statusAttribute, ByteBuffer data);
}
