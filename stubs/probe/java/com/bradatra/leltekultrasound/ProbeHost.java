/*
 * Stand-in for the phone's side of the link to the probe (Robolectric is the host): the probe's
 * Wi-Fi access point as the phone's Wi-Fi sees it, and its USB plug. It puts the probe in range of
 * the host's WifiManager (scan results), completes the join that the app requests with a
 * WifiNetworkSpecifier when the passphrase is the probe's (connection info and SUPPLICANT_STATE
 * COMPLETED, as Android does) and drops it when the app withdraws the request; it plugs the probe
 * (VID 11237, PID 770) into the host's UsbManager and answers the permission request as the user
 * allowing it. So WifiControl, WifiDualSTA and UsbHelper run unchanged. The two nested shadows are
 * registered in robolectric.properties.
 */
package com.bradatra.leltekultrasound;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class ProbeHost {

    private static final int PROBE_NET_ID = 7;
    private static final Map<String, Integer> inRange = new LinkedHashMap<>();
    private static ConnectivityManager.NetworkCallback joined;
    private static UsbDevice usbProbe;

    /** Nothing in range, nothing joined, nothing plugged (for the next test). */
    public static void reset() {
        inRange.clear();
        joined = null;
        usbProbe = null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE);
    }

    /** A probe's access point comes in range with this signal (dBm); the phone's next scan
     *  result lists it, and the system announces the new results. */
    public static void inRange(String ssid, int rssi) {
        inRange.put(ssid, rssi);
        List<ScanResult> results = new ArrayList<>();
        for (Map.Entry<String, Integer> ap : inRange.entrySet()) {
            results.add(ShadowScanResult.newInstance(ap.getKey(), "02:1a:11:00:00:0" + results.size(),
                    "[WPA2-PSK-CCMP][ESS]", ap.getValue(), 2437));
        }
        shadowOf(wifi()).setScanResults(results);
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
    }

    private static void setConnection(String ssid, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? WifiManager.UNKNOWN_SSID : ssid);
        shadowOf(info).setNetworkId(ssid == null ? -1 : PROBE_NET_ID);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setSupplicantState(ssid == null ? SupplicantState.DISCONNECTED : SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
        app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) info.getSupplicantState()));
    }

    /** The phone's ConnectivityManager: a request for a probe's access point joins it. */
    @Implements(ConnectivityManager.class)
    public static class Wifi extends ShadowConnectivityManager {

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            super.requestNetwork(request, callback);
            if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) {
                return;
            }
            WifiNetworkSpecifier spec = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            PatternMatcher name = ReflectionHelpers.getField(spec, "ssidPatternMatcher");
            WifiConfiguration config = ReflectionHelpers.getField(spec, "wifiConfiguration");
            final String ssid = name.getPath();
            final String passphrase = config.preSharedKey == null ? null
                    : config.preSharedKey.replaceAll("^\"|\"$", "");
            // associating and the WPA2 handshake take a moment
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!getNetworkCallbacks().contains(callback)) {
                    return; // withdrawn meanwhile
                }
                if (!inRange.containsKey(ssid) || !ProbeStandIn.password(ssid).equals(passphrase)) {
                    callback.onUnavailable();
                    return;
                }
                joined = callback;
                setConnection(ssid, inRange.get(ssid));
                callback.onAvailable(ShadowNetwork.newInstance(PROBE_NET_ID));
            }, 1000);
        }

        @Implementation
        @Override
        protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
            super.unregisterNetworkCallback(callback);
            if (callback == joined) {
                joined = null;
                setConnection(null, -127);
            }
        }
    }

    /** The USB probe is plugged into the phone, as Android announces it. */
    public static void plugUsb() {
        usbProbe = usbDevice("/dev/bus/usb/001/002", 11237, 770, ProbeStandIn.get().ssid);
        shadowOf((UsbManager) app().getSystemService(android.content.Context.USB_SERVICE))
                .addOrUpdateUsbDevice(usbProbe, false);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbProbe));
    }

    /** A USB device as the phone lists it: its path, vendor and product ids, and serial number. */
    public static UsbDevice usbDevice(String name, int vendorId, int productId, String serial) {
        return ReflectionHelpers.callConstructor(UsbDevice.Builder.class,
                ClassParameter.from(String.class, name),
                ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId),
                ClassParameter.from(int.class, 0xff), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "maker"),
                ClassParameter.from(String.class, "device"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(String.class, serial),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false)).build(serialReader(serial));
    }

    /** Android's reader of the device's serial number (an AIDL interface the framework hides). */
    private static IUsbSerialReader serialReader(String serial) {
        return (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                new Class<?>[]{IUsbSerialReader.class},
                (proxy, method, args) -> method.getName().equals("getSerial") ? serial : null);
    }

    /** The USB probe is pulled out. */
    public static void unplugUsb() {
        shadowOf((UsbManager) app().getSystemService(android.content.Context.USB_SERVICE)).removeUsbDevice(usbProbe);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbProbe));
    }

    /** The phone's UsbManager: asking for the probe's permission is answered as the user allowing it. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            grantPermission(device);
            try {
                pi.send(app(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
