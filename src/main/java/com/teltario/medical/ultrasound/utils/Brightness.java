/*
 * Reads, sets and stores screen brightness. getScreenBrightness reads the system setting and
 * returns 0 if the read throws. saveBrightness writes the system-wide setting and notifies
 * observers. setLelBrightnessMax changes only the given activity's window and leaves the stored
 * system value as it was.
 */
package com.teltario.medical.ultrasound.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

public class Brightness {
    /**
     * 获得屏幕亮度值
     */
    public static int getScreenBrightness(Context context) {
        // 0 is returned when the read throws, which is the same value as a real zero setting.
        int screenBrightness = 0;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return screenBrightness;
    }
    public static boolean setLelBrightnessMax(Activity activity) {

       // The window is changed only from API 23 upward; below that nothing happens, yet true is
       // still returned.
       if (Build.VERSION.SDK_INT >= 23) {
           WindowManager.LayoutParams localLayoutParams = activity.getWindow().getAttributes();
           // Window brightness is a fraction from 0 to 1, so 0.8f asks for 80% of full brightness
           // for this window alone.
           localLayoutParams.screenBrightness = 0.8f;
           activity.getWindow().setAttributes(localLayoutParams);
       }
       return true;
    }

    public static void saveBrightness(Context context, int brightness) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Settings.System.getUriFor("screen_brightness");
        Settings.System.putInt(resolver, "screen_brightness",
                brightness);
        // After the write, observers registered on the brightness setting's URI are told that it
        // changed.
        resolver.notifyChange(uri, null);
    }
}
