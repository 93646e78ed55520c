/*
 * Forwards v, d, i, w and e to LogLel with the same tag and message and returns its int result, so
 * code that imports this class in place of android.util.Log logs through LogLel.
 */
package com.teltario.medical.ultrasound.utils;

public final class Log {

    public static int v(String tag, String msg) {
        return com.teltario.medical.ultrasound.utils.LogLel.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        return com.teltario.medical.ultrasound.utils.LogLel.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return com.teltario.medical.ultrasound.utils.LogLel.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return com.teltario.medical.ultrasound.utils.LogLel.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return com.teltario.medical.ultrasound.utils.LogLel.e(tag, msg);
    }

}
