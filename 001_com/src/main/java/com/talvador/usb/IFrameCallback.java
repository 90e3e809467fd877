/*
 * Callback that receives a frame's bytes as a ByteBuffer through onFrame.
 */
package com.talvador.usb;

import java.nio.ByteBuffer;

//frame callback
public interface IFrameCallback {
    void onFrame(final ByteBuffer frame);
}
