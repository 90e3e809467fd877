/*
 * Callbacks passed to StartPreview, delivering preview frames, the final iris and ISO images,
 * timeouts and errors.
 */
package com.talvador.Api;

public interface IrisCapture {
    void OnFrameRecieve(byte[] irisImage, int width, int height);
    void OnCaptureCompleted(byte[] isoImage);
    void OnCaptureCompletedImage(byte[] irisImage, int kind, int width, int height, int[] points);
    void OnTimeOut();
    void OnError(int code, String message);
}
