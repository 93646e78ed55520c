package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.medical.ultrasound.viewer.WifiControl;

/**
 * Opened by Probe's background timer after the app has stayed in the background too long. It runs
 * the same shutdown as the start screen's exit: release the probe, disconnect Wi-Fi, go home, end.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceConnActivity.uniqueProbe != null) {
            DeviceConnActivity.uniqueProbe.ResetTableLoad();
            DeviceConnActivity.uniqueProbe.LelReleaseJniRes();
        }
        WifiControl.wifiDisconnect(this);
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
        finish();
        System.exit(0);
    }
}
