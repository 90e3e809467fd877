package com.talvador.usb;

//button callback
public interface IButtonCallback {
    /**
     * Called when a button of the camera is pressed (state 1) or released (state 0).
     */
    void onButton(int button, int state);
}
