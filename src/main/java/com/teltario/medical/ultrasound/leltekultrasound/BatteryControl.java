/*
 * Maps a packed battery reading to one of ten drawable ids: five discharging icons from empty to
 * full, then the same five with a charging mark.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import com.teltario.medical.ultrasound.R;

public class BatteryControl {
    public static int[] idImageViewBatteryLevel = new int[]{R.drawable.icon_battery_0, R.drawable.icon_battery_25, R.drawable.icon_battery_50, R.drawable.icon_battery_75, R.drawable.icon_battery_100, R.drawable.icon_battery_0_charging, R.drawable.icon_battery_25_charging, R.drawable.icon_battery_50_charging, R.drawable.icon_battery_75_charging, R.drawable.icon_battery_100_charging};

    // Levels from 400 up are charging, 200 up are offset discharging values
    public static int batteryLevel(int level) {
        int index;
        // A charging reading of 460 becomes 60, which is above 50, so index 8 is used; this branch
        // uses the same thresholds as the other branch, shifted by 5.
        if (level >= 400) {
            int chargingLevel = level - 400;
            index = 9;
            if (chargingLevel > 75) {
                return idImageViewBatteryLevel[9];
            }
            if (chargingLevel > 50) {
                index = 8;
            } else if (chargingLevel > 25) {
                index = 7;
            } else if (chargingLevel > 2) {
                index = 6;
            } else {
                index = 5;
            }
        } else {
            if (level >= 200) {
                level -= 200;
            }
            if (level > 75) {
                index = 4;
            } else if (level > 50) {
                index = 3;
            } else {
                index = 2;
                if (level <= 25) {
                    // XOR with 1 flips the flag: a reading of 0 to 2 gives index 0, and 3 to 25
                    // gives index 1; for example 20 gives (0)^1 = 1.
                    index = (level <= 2 ? 1 : 0) ^ 1;
                }
            }
        }
        return idImageViewBatteryLevel[index];
    }
}
