/*
 * Maps a probe temperature to one of four drawable IDs, ordered from temp_lowest to temp_highest,
 * for a temperature indicator image.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import com.teltario.medical.ultrasound.R;

public class TemperatureControl {

    // =============================================================================================
    // Public Method
    // =============================================================================================

    public static int temperatureLevel(int probeTemp){
        int index = 0;
        // Bounds are strict: 40 or below gives index 0, 41 to 50 gives 1, 51 to 60 gives 2, and
        // above 60 gives 3; for example 50 maps to temp_low and 51 to temp_high.
        if(probeTemp > 60){
            index = 3;
        }else if(probeTemp > 50){
            index = 2;
        }else if(probeTemp > 40){
            index = 1;
        }else{
            index = 0;
        }

        return idImageViewTemperatureLevel[index];
    }

    // =============================================================================================
    // Public Field
    // =============================================================================================
    public static int[] idImageViewTemperatureLevel = {
            R.drawable.temp_lowest,
            R.drawable.temp_low,
            R.drawable.temp_high,
            R.drawable.temp_highest,
    };
}
