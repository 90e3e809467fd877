package com.talvador.Api;

import android.util.Log;

public class TalvadorUtil {
    public static final int spfail = -3;
    public static final int Isofail = -8;
    public static final int deviceNotFound = -1;
    public static final int IrisNotDetected = 1;
    public static final int captureDistance = 2;
    public  static final int CaptTimeOut = -10;
    public static final int unknown=-999;
    public static final int initfail=-2;
    public static final int stpfail = -4;
    public static final int sacfail = -5;
    public static final int stacfail = -6;
    public static final int Extracfail = -7;
    public static final int finalizefail = -9;

    public static String getErrorString(int code) {
        String retval = "";
        try
        {
            switch (code) {
                case -999:
                    retval = "Unknown Error";
                    break;
                case -2:
                    retval = "Device Initialize Failed";
                    break;
                case -1:
                    retval = "Talvador Device Not Found";
                    break;
                case -10:
                    retval = "Capture Timeout";
                    break;
                case -9:
                    retval = "Device finalize failed";
                    break;
                case -8:
                    retval = "ISO Image Extraction failed";
                    break;
                case -7:
                    retval = "Iris Image Extraction Failed";
                    break;
                case -6:
                    retval = "Stop Autocapture Failed";
                    break;
                case -5:
                    retval = "Start Autocapture failed";
                    break;
                case -4:
                    retval = "Stop Preview Failed";
                    break;
                case -3:
                    retval = "Start Preview failed";
                    break;
                case 1:
                    retval = "Iris Not Detected";
                    break;
                case 2:
                    retval = "Capture Distance Error";
                    break;

            }
        }
        catch (Exception ex)
        {
            Log.i("Talvador","getError String "+ex.toString());
        }
        return retval;
    }
}
