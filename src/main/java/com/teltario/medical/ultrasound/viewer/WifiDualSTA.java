/*
 * Tracks dual-station state for WifiControl's specifier callbacks: a dual-mode flag, the target
 * SSID, a retry counter and the activity to notify. When SetSecondWifiReady is called in dual
 * mode, connectSecondarySTA posts DeviceConnActivity's completion event to the UI thread and then
 * resets the ready flag and retry count.
 */
package com.teltario.medical.ultrasound.viewer;

import android.app.Activity;

import com.teltario.medical.ultrasound.leltekultrasound.DeviceConnActivity;
import com.teltario.medical.ultrasound.utils.Log;
import com.bradatra.leltekultrasound.LelJNI;

public class WifiDualSTA {

    private boolean IsWifiDualSTA;
    private boolean IsSecondWifiReady;
    private int reTryCount;
    private final int reTryMax = 3;
    private Activity activity = null;
    private String targetSSID = "";

    public WifiDualSTA()
    {
        IsWifiDualSTA = false;
        IsSecondWifiReady = false;
        reTryCount = 0;
    }

    public void SetTargetActivity(Activity targetActivity)
    {
        // The activity is stored only while dual mode is on, so SetWifiDualSTA must come first.
        if( IsWifiDualSTA )
            activity = targetActivity;
    }

    public void connectSecondarySTA() {

        if( IsWifiDualSTA )
        {
            // Without a stored activity nothing is posted and the status is not cleared; the
            // activity is cast to DeviceConnActivity.
            if(activity != null)
            {
                activity.runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {

                            ((DeviceConnActivity)activity).EventTrigger_COMPLETED();
                            clearSTAStatus();

                        }

                    }
                );
            }
        }
    }



    public boolean Try()
    {
        // Increments before comparing, so the first three calls return true and the fourth returns
        // false until clearSTAStatus resets the count.
        reTryCount++;
        Log.d(LelJNI.DEBUG_TAG, "======Try(), reTryCount= "+reTryCount);
        if( reTryCount <= reTryMax )
            return true;
        else
            return false;
    }

    public void clearSTAStatus()
    {
        IsSecondWifiReady = false;
        reTryCount = 0;
    }

    public void SetWifiDualSTA(boolean bl)
    {
        IsWifiDualSTA = bl;
    }

    public boolean IsWifiDualSTA()
    {
        return IsWifiDualSTA;
    }

    public void SetSecondWifiReady(boolean bl)
    {
        IsSecondWifiReady = bl;
        connectSecondarySTA();
    }

    public boolean IsSecondWifiReady()
    {
        return IsSecondWifiReady;
    }

    public void SetTargetSSID(String ssid)
    {
        targetSSID = ssid;
    }

    public String GetTargetSSID()
    {
        return targetSSID;
    }

}
