package com.teltario.medical.ultrasound.utils;

/**
 * The app's log sink. Warnings and errors are always written; verbose, debug and info lines only
 * when debug_in_release_vresion is set (DeviceConnActivity sets it when Download/LT702D.txt exists).
 */
public final class LogLel {

    public static boolean debug_in_release_vresion = false;

    public static int v(String tag, String msg) {
        return debug_in_release_vresion ? android.util.Log.v(tag, msg) : 0;
    }

    public static int d(String tag, String msg) {
        return debug_in_release_vresion ? android.util.Log.d(tag, msg) : 0;
    }

    public static int i(String tag, String msg) {
        return debug_in_release_vresion ? android.util.Log.i(tag, msg) : 0;
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
