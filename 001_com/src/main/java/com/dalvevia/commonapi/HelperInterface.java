package com.dalvevia.commonapi;

/**
 * Receives every preview frame, error and captured result of TalvadorEPI1000Wraper.
 */
public interface HelperInterface {
    /**
     * errorCode is 0 except on errors; captured marks the final result.
     */
    void handlerFunction(byte[] image, int height, int width, int errorCode, String errorText, boolean captured, byte[] isoImage, int quality, int reserved);
}
