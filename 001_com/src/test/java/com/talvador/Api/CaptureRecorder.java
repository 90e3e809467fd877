/*
 * Records what an IrisCapture is told so tests can poll it from another thread: a frame count, the
 * last completed image with its kind and size, the last ISO record, a timeout count, and every
 * error joined into one comma-separated string.
 */
package com.talvador.Api;

/** What an IrisCapture is told, for the tests of both SDK versions. */
public class CaptureRecorder implements IrisCapture {
    public volatile int frames, timeouts;
    public volatile byte[] image, iso;
    public volatile int kind, width, height;
    public volatile String error;

    @Override
    public void OnFrameRecieve(byte[] irisImage, int width, int height) {
        frames++;
    }

    @Override
    public void OnCaptureCompleted(byte[] isoImage) {
        iso = isoImage;
    }

    @Override
    public void OnCaptureCompletedImage(byte[] irisImage, int kind, int width, int height, int[] points) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        image = irisImage;
    }

    @Override
    public void OnTimeOut() {
        timeouts++;
    }

    @Override
    public void OnError(int code, String message) {
        error = (error == null ? "" : error + ", ") + code + " " + message;
    }
}
