/*
 * Defines the integer result codes that the iris wrapper reports and maps each one to a message.
 * Failure codes run from -1 to -10, with -999 for unknown, while 1 and 2 report detection and
 * distance problems; the wrapper itself uses 0 for success.
 */
package com.talvador.Api;

import android.util.Log;

public class TalvadorUtil {
    /**
     * Each constant must stay distinct, since getErrorString uses them as switch case labels and
     * duplicate labels would not compile.
     */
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

    /**
     * Returns an empty string for any code not listed, including 0, so a success code yields ""
     * rather than a message.
     */
    public static String getErrorString(int code) {
        String retval = "";
        try
        {
            switch (code) {
                case unknown:
                    retval = "Unknown Error";
                    break;
                case initfail:
                    retval = "Device Initialize Failed";
                    break;
                case deviceNotFound:
                    retval = "Talvador Device Not Found";
                    break;
                case CaptTimeOut:
                    retval = "Capture Timeout";
                    break;
                case finalizefail:
                    retval = "Device finalize failed";
                    break;
                case Isofail:
                    retval = "ISO Image Extraction failed";
                    break;
                case Extracfail:
                    retval = "Iris Image Extraction Failed";
                    break;
                case stacfail:
                    retval = "Stop Autocapture Failed";
                    break;
                case sacfail:
                    retval = "Start Autocapture failed";
                    break;
                case stpfail:
                    retval = "Stop Preview Failed";
                    break;
                case spfail:
                    retval = "Start Preview failed";
                    break;
                case IrisNotDetected:
                    retval = "Iris Not Detected";
                    break;
                case captureDistance:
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
