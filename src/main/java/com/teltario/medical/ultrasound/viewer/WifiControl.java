/*
 * Manages the phone's Wi-Fi link to probe access points. init records the network the phone was
 * on, drops other saved probe networks and binds the process to Wi-Fi. connectSSID then joins a
 * probe, either through a WifiNetworkSpecifier request when the Android 10 flag is set or through
 * saved WifiConfiguration entries on older releases. wifiDisconnect undoes this by releasing the
 * callback, or by removing the probe network and re-enabling the original one. All state is static
 * and shared, so init must run before the methods that use wifiManager, and setCapabilities must
 * store an SSID's capabilities before the legacy connect path reads them.
 */
package com.teltario.medical.ultrasound.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.DeviceConnActivity;
import com.teltario.medical.ultrasound.utils.Log;
import com.bradatra.leltekultrasound.LelJNI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiControl {
    /**
     * Set only by init, from the application context; getConnectedNetworkId and startScan check it
     * for null but the other methods use it directly.
     */
    public  static WifiManager wifiManager;
    /**
     * Passed with the scan-always-available intent so the calling activity can match the result in
     * onActivityResult.
     */
    static final int MY_REQUEST_CODE = 912;
    /**
     * Copied from init's argument; connectSSID and setWifiEnabled branch on this flag rather than
     * on Build.VERSION.
     */
    private static boolean IsAndroidQ = false;
    /**
     * Makes later init calls return at once, so the recorded original network is not overwritten
     * and the process-binding request is registered only once.
     */
    private static boolean initDone = false;
    /**
     * Network id and unquoted SSID that were connected when init ran; on pre-Q devices
     * wifiDisconnect re-enables this network.
     */
    public  static int initNetworkId;
    public  static String initSSID;
    public  static String connectingSSID = null;
    /**
     * Negative sentinel put into initNetworkId when the phone was already on a probe at init, so
     * wifiDisconnect's initNetworkId >= 0 test skips reconnecting to it.
     */
    public  static int probeAlreadyConnectedNetworkId = -702;

    /**
     * Indexed by wifiSignal0to5, so the entries must stay six and run from weakest (0) to
     * strongest (5).
     */
    public  static int[] idImageViewWifiSignal = { R.drawable.signal0_128x128,R.drawable.signal1_128x128,
                                                      R.drawable.signal2_128x128,R.drawable.signal3_128x128,
                                                      R.drawable.signal4_128x128,R.drawable.signal5_128x128,
            };

    /**
     * Holds the single callback registered by connectSSID_AndroidQ so it can be unregistered
     * before a new request or by Release_networkCallback_AndroidQ.
     */
    private static ConnectivityManager.NetworkCallback networkCallback_Q;
    /**
     * Returned by getProductTest; hitSSID resets it to false on every non-null call.
     */
    private static boolean producttest = false;

    public static void init(Context context ,boolean IsQ){

        // A second call does nothing, which keeps the first recorded network as the one to
        // restore.
        if(initDone)
            return;

        IsAndroidQ = IsQ;
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // isScanAlwaysAvailable exists from API 18; the intent asks the user to allow scanning
        // while Wi-Fi is off, and the cast means init must be given an Activity.
        if(Build.VERSION.SDK_INT >=18){
            if (!wifiManager.isScanAlwaysAvailable()) {
                Intent intent = new Intent( WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE );
                ((Activity)context).startActivityForResult(intent, MY_REQUEST_CODE);
            }
        }

        // Read before removeExistingNetworkId so the network the phone is on now is passed in and
        // kept.
        initNetworkId = wifiManager.getConnectionInfo().getNetworkId();
        // getSSID wraps the name in double quotes, which removeHeadTail strips, e.g. a quoted
        // LT1-2-A becomes LT1-2-A.
        initSSID = removeHeadTail(wifiManager.getConnectionInfo().getSSID());

        // drop saved probe networks other than the one currently connected
        removeExistingNetworkId(initNetworkId);
        // If the phone is already on a probe, the sentinel replaces its id so a later disconnect
        // does not try to return to the probe.
        if(hitSSID(getConnectedSSID())){
            initNetworkId = probeAlreadyConnectedNetworkId;
        }
        Log.d(LelJNI.DEBUG_TAG, "WifiControl.init: original WiFi name= "+initSSID+", Id= "+initNetworkId+"...");

        connectingSSID = null;

        // bind the process to the Wi-Fi network once it becomes available
        ConnectivityManager connection_manager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requests any Wi-Fi network; when one becomes available the callback binds the whole
        // process to it, so the app's sockets use Wi-Fi rather than the system default network.
        NetworkRequest.Builder request = new NetworkRequest.Builder();
        request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connection_manager.requestNetwork(request.build(),
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Log.d(LelJNI.DEBUG_TAG, "WifiControl.init: ConnectivityManager.requestNetwork.onAvailable");
                        try {
                            // bindProcessToNetwork exists from API 23; older releases use the
                            // static setProcessDefaultNetwork instead.
                            if (android.os.Build.VERSION.SDK_INT >= 23) {
                                connection_manager.bindProcessToNetwork(network);
                            } else {
                                // 23 below
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                        }catch (Exception e){
                            // Binding failures are only printed, so the callback never throws back
                            // into the system.
                            e.printStackTrace();
                        }
                    }
                }
        );
        initDone = true;
    }

    public static boolean setWifiEnabled(Context context){

        // With the Android 10 flag set, the app opens the connectivity panel and asks the user
        // instead of toggling Wi-Fi itself. The returned state is read at once, so it is usually
        // still false after the panel opens, and only a later call reports true.
        if (!wifiManager.isWifiEnabled()){
            if(IsAndroid10()) {
                Toast.makeText(context, R.string.turn_on_wifi, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                context.startActivity(intent);
            }
            else{
                wifiManager.setWifiEnabled(true);
            }
        }
        Log.d(LelJNI.DEBUG_TAG, "WifiControl.setWifiEnabled: "+wifiManager.isWifiEnabled());

        return wifiManager.isWifiEnabled();
    }
    //for Android10
    public static boolean IsAndroid10() {return IsAndroidQ;}

    /**
     * Finds a saved network by equal key-management bits and a case-insensitive SSID match, both
     * in the quoted form built by connectSSID. Returns -1 when nothing matches or the saved list
     * is null, which connectSSID reads as not yet saved.
     */
    public static int getExistingNetworkId(WifiConfiguration wifiConfig) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.getExistingNetworkId: found SSID: "+existingConfig.SSID+", networkId: "+existingConfig.networkId);
		if (existingConfig.allowedKeyManagement.equals(wifiConfig.allowedKeyManagement))
		{
		    if (wifiConfig.SSID.equalsIgnoreCase(existingConfig.SSID)) {
		        return existingConfig.networkId;
		    }
		}
            }
        }
        return -1;
    }
    /**
     * Returns -1 when init has not run or there is no connection info; WifiInfo also reports -1
     * when the phone is not connected.
     */
    public static int getConnectedNetworkId() {
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getNetworkId();
            }
        }
        Log.d(LelJNI.DEBUG_TAG, "WifiControl.getConnectedNetworkId: not connected.");
        return -1;
    }
    /**
     * Returns an empty string rather than null when not connected, so connectSSID can call equals
     * on the result directly.
     */
    public static String getConnectedSSID() {
        if (getConnectedNetworkId() != -1) {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.getConnectedSSID: return ssid");
            return removeHeadTail(wifiManager.getConnectionInfo().getSSID());
        }
        Log.d(LelJNI.DEBUG_TAG, "WifiControl.getConnectedSSID: return null");
        return "";
    }
    /**
     * -1000 lies below every threshold in wifiSignal0to5, so a disconnected phone shows signal
     * level 0.
     */
    public static int getConnectedRssi() {
        if (getConnectedNetworkId() != -1) {
            return wifiManager.getConnectionInfo().getRssi();
        }
        Log.d(LelJNI.DEBUG_TAG, "WifiControl.getConnectedRssi: not connected.");
        return -1000;
    }
    /**
     * Returns false before init; otherwise passes on WifiManager's own result.
     */
    public static boolean startScan() {
        if (wifiManager != null) {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.startScan");
            return wifiManager.startScan();
        }
        Log.d(LelJNI.DEBUG_TAG, "WifiControl.startScan: wifiManager null");
        return false;
    }
    /**
     * Removes every saved network whose unquoted SSID passes hitSSID, except the one with
     * originalNetworkId. Non-probe networks are left, and removeNetwork's result is only logged.
     */
    public static void removeExistingNetworkId(int originalNetworkId) {
        if (wifiManager != null) {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                boolean status = false;
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.removeExistingNetworkId: found "+configuredNetworks.size()+" configured networks.");
                for (WifiConfiguration existingConfig : configuredNetworks) {
                    if (hitSSID(removeHeadTail(existingConfig.SSID))) {
                        if (existingConfig.networkId != originalNetworkId) {
                            status = wifiManager.removeNetwork(existingConfig.networkId);
                            Log.d(LelJNI.DEBUG_TAG, "WifiControl.removeExistingNetworkId: found hit SSID: "+existingConfig.SSID+", networkId: "+existingConfig.networkId+", status: "+status);
                        }
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "WifiControl.removeExistingNetworkId: found none probe SSID: "+existingConfig.SSID+", networkId: "+existingConfig.networkId);
                    }
                }
            }
        }
    }
    public static void wifiDisconnect(Context context) {
        // Branches on the real SDK version, not the IsAndroidQ flag; on Q and above it only
        // releases the specifier callback when one exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCallback_Q!= null && wifiManager !=null) {
                Release_networkCallback_AndroidQ(context);
            }
        } else { // Android 9 or below
            // SSID and id are read before disconnect() because afterwards the phone reports no
            // connection.
            String connectedSSID = getConnectedSSID();
            int connectedNetworkId = getConnectedNetworkId();
            connectingSSID = null;
            boolean status = wifiManager.disconnect();
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.wifiDisconnect: status: " + status);
            // Only a probe network is forgotten, so a network the user saved themselves stays
            // configured.
            if (hitSSID(connectedSSID)) {
                status = wifiManager.removeNetwork(connectedNetworkId);
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.wifiDisconnect: removeNetwork status: " + status);
            }
            // initNetworkId is negative when nothing was connected at init or the probe sentinel
            // was stored, and then nothing is re-enabled.
            if (initNetworkId >= 0) {
                // Reconnects only when the original network differs from the one just dropped and
                // is not itself a probe.
                if ((!initSSID.equals(connectedSSID)) & (!hitSSID(initSSID))) {
                    // enableNetwork with true disables the other saved networks, steering the
                    // phone back to the original one.
                    status = wifiManager.enableNetwork(initNetworkId, true);

                    Log.d(LelJNI.DEBUG_TAG, "WifiControl.wifiDisconnect: connect WiFi name= " + initSSID + ", Id= " + initNetworkId + ", status: " + status);
                } else {
                    Log.d(LelJNI.DEBUG_TAG, "WifiControl.wifiDisconnect: does not connect WiFi name= " + initSSID + ", Id= " + initNetworkId);
                }
            }
        }
    }
    public static void connectSSID_AndroidQ(final Context context, final String SSID){

        Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, ssid= "+SSID);
        Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onAvailable" + Build.VERSION.SDK_INT + ",Q:" + Build.VERSION_CODES.Q);
       
        // Does nothing below Q even when called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();

            builder.setSsid(SSID);
            // SSIDs starting with mysimplelink get an open-network specifier; all others use a
            // WPA2 passphrase looked up through LelJNI.getPassword.
            if (!SSID.matches("mysimplelink.*")) {
                final String password = LelJNI.getPassword(SSID);
                builder.setWpa2Passphrase(password);
            }

            final WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
            final NetworkRequest.Builder networkRequest_builder = new NetworkRequest.Builder();
            networkRequest_builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            networkRequest_builder.setNetworkSpecifier(wifiNetworkSpecifier);
            final NetworkRequest request = networkRequest_builder.build();
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Records the target in wifiDualSTA so the retry calls in onUnavailable and onLost
            // reconnect to the same SSID.
            DeviceConnActivity.wifiDualSTA.SetTargetSSID(SSID);

            // Only one specifier request stays alive. Unregistering an already-removed callback
            // throws IllegalArgumentException, which is logged and ignored.
            if (networkCallback_Q != null) {
                try {
                    cm.unregisterNetworkCallback(networkCallback_Q);
                } catch (IllegalArgumentException e) {
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, previous callback not registered");
                }
            }

            networkCallback_Q = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Binds the process to the specifier network so the app's sockets reach the
                    // probe.
                    cm.bindProcessToNetwork(network);
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onAvailable, wifiDualSTA.IsWifiDualSTA()= "+DeviceConnActivity.wifiDualSTA.IsWifiDualSTA()+", ssid= "+SSID);
                    // In dual-STA mode it hands over the activity and marks the second link ready.
                    // That marking runs connectSecondarySTA, which posts the completion event to
                    // the UI thread, so the context here must be an Activity.
                    if( DeviceConnActivity.wifiDualSTA.IsWifiDualSTA() ) {
                        DeviceConnActivity.wifiDualSTA.SetTargetActivity((Activity) context);
                        DeviceConnActivity.wifiDualSTA.SetSecondWifiReady(true);
                    }

                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onAvailable, conn_ssid= "+wifiManager.getConnectionInfo().getSSID());
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onUnavailable, wifiDualSTA.IsWifiDualSTA()= "+DeviceConnActivity.wifiDualSTA.IsWifiDualSTA()+", ssid= "+SSID+", TGet_ssid= "+DeviceConnActivity.wifiDualSTA.GetTargetSSID());
                    if( DeviceConnActivity.wifiDualSTA.IsWifiDualSTA() )
                    {
                        // Try allows up to three retries before this returns false. Each retry
                        // calls connectSSID_AndroidQ again, which unregisters this callback before
                        // making a new request.
                        if (DeviceConnActivity.wifiDualSTA.Try()) {
                            connectSSID_AndroidQ(context, DeviceConnActivity.wifiDualSTA.GetTargetSSID());
                        }
                    }

                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onUnavailable");
                }


                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    if( DeviceConnActivity.wifiDualSTA.IsWifiDualSTA() )
                    {
                        // Retries after a lost connection use the same counter as onUnavailable,
                        // so the two cases share one budget of three attempts.
                        if (DeviceConnActivity.wifiDualSTA.Try()) {
                            connectSSID_AndroidQ(context, DeviceConnActivity.wifiDualSTA.GetTargetSSID());
                        }
                    }
                    Log.d(LelJNI.DEBUG_TAG,  "connectSSID_AndroidQ, onLost, ssid= "+SSID+", TGet_ssid= "+DeviceConnActivity.wifiDualSTA.GetTargetSSID());
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onLosing");
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onCapabilitiesChanged");
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onLinkPropertiesChanged");
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onBlockedStatusChanged");
                }
            };

            // networkCallback_Q now holds this request until the next connectSSID_AndroidQ call or
            // Release_networkCallback_AndroidQ.
            cm.requestNetwork(request, networkCallback_Q);

        }
    }

    public static void Release_networkCallback_AndroidQ(Context context){
        if(networkCallback_Q != null)
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Unbinds first so the process's sockets go back to the default network, then clears
            // the field so later calls see no active callback.
            cm.bindProcessToNetwork(null);
            cm.unregisterNetworkCallback(networkCallback_Q);
            networkCallback_Q = null;
        }
    }

    public static void connectSSID(Context context, String ssid) {
        // Compares the trimmed target with the unquoted current SSID and returns early when they
        // are equal, leaving connectingSSID set.
        String origianlSSID = getConnectedSSID();
        connectingSSID = ssid.trim();
        Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID");
        if (origianlSSID.equals(connectingSSID)) {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: "+connectingSSID+" is already connected!");
            return;
        }
        //
        // Android 10 or above
        //
        if(IsAndroid10())
        {
            connectSSID_AndroidQ(context, connectingSSID);
        }
        else //
        {
            //
            // Android 9 or below
            //
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID in double quotes; the same quoted form is
            // compared in getExistingNetworkId and the search loop below.
            wifiConfig.SSID = "\"" + connectingSSID + "\"";

            // Needs setCapabilities to have stored this SSID's scan capabilities first. A string
            // containing WPA selects WPA-PSK with a quoted password from LelJNI; anything else is
            // treated as an open network.
            if (getCapabilities(connectingSSID).contains("WPA")) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.preSharedKey = "\"" + LelJNI.getPassword(connectingSSID) + "\"";
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: WifiConfiguration.KeyMgmt.WPA_PSK");
            } else {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: WifiConfiguration.KeyMgmt.NONE");
            }

            // Reuses a saved entry with the same SSID and key management; otherwise addNetwork
            // creates one and returns -1 on failure.
            int netId = getExistingNetworkId(wifiConfig);
            if (netId == -1) { // not saved before
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: "+wifiConfig.SSID+" is not saved before.");
                netId = wifiManager.addNetwork(wifiConfig);
                if (netId == -1) {
                    Log.e(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: Fail wifiManager.addNetwork.netId. Look up network id: " + netId);
                }
            } else {
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: "+wifiConfig.SSID+" is saved before.");
            }

            // check up to 3 times that the saved network list holds the target
            boolean SSID_Found = false;
            searchFor:
            for (int i = 0; i < 3; i++) {
                List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
                if (existingConfigs != null) {
                    for (WifiConfiguration existingConfig : existingConfigs) {
                        // A match needs both the quoted SSID and netId. The result only changes
                        // the log message, since the connect attempt below runs either way.
                        if (wifiConfig.SSID.equalsIgnoreCase(existingConfig.SSID) && netId == existingConfig.networkId) {
                            Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: found target netowrk, SSID= "+wifiConfig.SSID+", NetworkId= "+netId+", iteration "+i);
                            SSID_Found = true;
                            break searchFor;
                        } else {
                            Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: miss target netowrk, SSID= "+wifiConfig.SSID+", NetworkId= "+netId+", found SSID= "+existingConfig.SSID+", NetworkId= "+existingConfig.networkId+", iteration "+i);
                        }
                    }
                }
            }
            // Skipped when addNetwork failed or the phone is already on netId. Otherwise it
            // disconnects, then enableNetwork with true disables the other networks so the phone
            // joins netId.
            if (netId != -1 && getConnectedNetworkId() != netId) {
                boolean disconnectStatus = wifiManager.disconnect();
                boolean status = wifiManager.enableNetwork(netId, true);
                if (SSID_Found) {
                    Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: SSID: "+connectingSSID+", netId: "+netId+", status: "+disconnectStatus+" "+status+" false");
                } else {
                    Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: SSID NOT found: "+connectingSSID+", netId: "+netId+", status: "+disconnectStatus+" "+status+" false");
                }
            } else {
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: SSID: "+connectingSSID+", netId: "+netId+" was already connected.");
            }
        }
    }

    // true when the SSID has one of the probe name formats
    public static  boolean hitSSID(String ssid) {
        // A null SSID is never a probe.
        if (ssid == null) { return false;}
        Log.d(LelJNI.DEBUG_TAG, "hitSSID APPLICATION_ID: com.teltario.medical.ultrasound");
        producttest = false;
        // E.g. LT12-3-A matches: L, T, the digits 12, then a dash, the digit 3 and another dash;
        // any name starting with H3C or H3L matches the second pattern.
        if (ssid.matches("L[TU]\\d+.*-\\d+-.*")) {
            return true;
        }
        else if (ssid.matches("H3[CL].*")) {
            return true;
        }
        return false;
    }

    public static boolean getProductTest() {
        return producttest;
    }

    /**
     * Drops the first and last characters without checking them, so a quoted abc becomes abc but
     * an unquoted abc becomes b. Strings shorter than two characters come back unchanged, and null
     * becomes an empty string.
     */
    public static String removeHeadTail(String text) {
        if (text != null) {
            if (text.length() < 2){
                return text;
            }
            return text.substring(1, text.length() - 1);
        }
        return "";
    }
    public static int wifiSignal0to5ImageId(int rssi) {
        // wifiSignal0to5 only returns 0 to 5, so the index always lies within the six-entry array.
        return idImageViewWifiSignal[wifiSignal0to5(rssi)];
    }
    public static int wifiSignal0to5(int rssi) {
        // The thresholds are strict, so -35 gives 4, -50 gives 3, -75 gives 0 and -1000 gives 0.
        if (rssi > -35) {
            return 5;
        } else if (rssi > -45) {
            return 4;
        } else if (rssi > -55) {
            return 3;
        } else if (rssi > -65) {
            return 2;
        } else if (rssi > -75) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Static map from SSID to scan capability string. Keys are trimmed on put but looked up as
     * given, which matches connectSSID because it passes the trimmed connectingSSID.
     */
    static Map<String, String> capabilities = new HashMap<>();
    public static void setCapabilities(String ssid, String c) {
        capabilities.put(ssid.trim(), c);
    }
    public static String getCapabilities(String ssid) {
        return capabilities.get(ssid);
    }
}// class
