/*
 * Stand-in for the ultrasound probe and its native kernel (the device behind LelJNI). It keeps the
 * probe's state and sends the kernel's events to the app through LelJNI's private callbacks, on its
 * own thread, as the native library does. ShadowLelJNI hands each native call to it.
 */
package com.bradatra.leltekultrasound;

import android.content.Context;
import android.os.SystemClock;

import com.teltario.medical.ultrasound.utils.CommonId;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProbeStandIn {

    /** The kernel's event table: every system, info and scan event code it can send. */
    public static final int EVENT_SUM = LelJNI.ON_SYSTEM_MAX + LelJNI.ON_INFO_MAX + LelJNI.ON_SCAN_MAX;
    /** The kernel's parameter table size, built the same way as CommonId.IdSum(). */
    public static final int PARAM_ID_SUM = CommonId.IdSum();

    private static ProbeStandIn instance = new ProbeStandIn();

    public static ProbeStandIn get() {
        return instance;
    }

    /** A fresh device, e.g. for the next test. */
    public static void reset() {
        instance.events.shutdownNow();
        instance = new ProbeStandIn();
    }

    private final ExecutorService events = Executors.newSingleThreadExecutor();
    private Object jniRef;
    public String workDir;

    void setJniRef(Object ref) {
        jniRef = ref;
    }

    /** The kernel is built with the app: it reports the app's own version name. */
    String kernelVersion() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** The presets database must be (re)installed when the work folder has none yet. */
    boolean isDBNeedUpdate() {
        return workDir == null || !new File(workDir, "FEBE.db").exists();
    }

    /** Sends a system event (LelJNI.ON_*, 100-108) to the app on the device's event thread. */
    public void sendSys(int what, float arg) {
        send("onCallbackSysJNI", what, arg);
    }

    /** Sends a system event and returns once the app has received it, as a blocking native call does. */
    public void sendSysAndWait(int what, float arg) {
        send("onCallbackSysJNI", what, arg);
        try {
            events.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends an info event (battery, temperature, buttons) to the app. */
    public void sendInfo(int what, float arg) {
        send("onCallbackInfoJNI", what, arg);
    }

    /** Sends a scan event (LelJNI.ON_*, 400-459) to the app. */
    public void sendScan(int what, float arg) {
        send("onCallbackScanJNI", what, arg);
    }

    private void send(final String callback, final int what, final float arg) {
        final Object target = jniRef;
        if (target == null) {
            return;
        }
        events.execute(() -> ReflectionHelpers.callInstanceMethod(target, callback,
                ClassParameter.from(int.class, what), ClassParameter.from(float.class, arg)));
    }

    // ---- connect, initialise, errors, release ----

    /** The probe's Wi-Fi name; its second field is the probe type in hex (47: convex, 48: linear; ProbeScan.MODELS). */
    public String ssid = "LU1-47-0001";
    /** Made after the name, whose type it takes on. */
    public final ProbeScan scan = new ProbeScan(this);
    public short vendorId = 11237, productId = 770, speciesId = 0x21;
    public int boardId = 0x3, fpgaRev = 0x1205, wifiVersion = 0x10014, wifiGeneration = 1;
    public String fpgaId = "FPGA-5A17-0001";
    public boolean missingGoldenImage = false;
    /** Timer calibration, three groups of items 1..3, as measured at the factory. */
    public final float[][] timerCal = {{0, 40.0f, 0.0125f, 0.0031f}, {0, 80.0f, 0.0250f, 0.0062f},
            {0, 160.0f, 0.0500f, 0.0125f}};
    /** The Wi-Fi channel the probe's access point is on; a crowded channel is bad. */
    public int wifiChannel = 6;
    public boolean badChannel = false;
    /** What the last connect asked for: the link (1 Wi-Fi, 2 USB), channels and Wi-Fi name. */
    public byte link;
    public int channel24, channel5, connects;
    public String connectSsid;
    public boolean doNotFPGAUpgrade;
    public final ProbeFpga fpga = new ProbeFpga(this);
    /** Time between two loading reports (on the host's clock); a probe on a poor link loads slowly. */
    public int loadStepMillis = 200;
    public boolean initialized;
    private boolean askedForChannel;
    private volatile int session;
    private int failEvent, failTimes;
    private float failArg;

    /** Tells the probe to fail the next times it is initialised (ON_INITIALIZED_ERROR) or
     *  connected (any other system event, sent with arg in place of the loading; for
     *  ON_INITIALIZED_PROBE_SET, arg is the percentage that follows 5). */
    public void fail(int event, float arg, int times) {
        failEvent = event;
        failArg = arg;
        failTimes = times;
    }

    private boolean failing(boolean atInit) {
        if (failTimes == 0 || (failEvent == LelJNI.ON_INITIALIZED_ERROR) != atInit) {
            return false;
        }
        failTimes--;
        return true;
    }

    /** The access point's WPA2 passphrase, derived from its name as the probe's firmware does. */
    static String password(String ssid) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(ssid.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                s.append(String.format("%02x", d[i]));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String sha256Id() {
        return password(fpgaId + ssid) + password(ssid + fpgaId);
    }

    /** LelInitializeJNI: the kernel starts (again) and reports ON_INITIALIZED. */
    void initialize(String dir) {
        if (failing(true)) {
            sendSys(LelJNI.ON_INITIALIZED_ERROR, 0);
            return;
        }
        initialized = true;
        sendSys(LelJNI.ON_INITIALIZED, 0);
    }

    /** LelConnectJNI: opens the link and loads the probe, reporting 5 first and rising to 100
     *  (an older FPGA, when upgrading is allowed, stops it for the update: see ProbeFpga).
     *  Channel -1 lets the probe move off a bad channel: it first asks (350), then searches
     *  (300) and the app connects again. */
    void connect(byte usage, int ch24, int ch5, String ssidGiven) {
        connects++;
        if (usage == LelJNI.WIFI_USAGE) {
            // over Wi-Fi the probe reached is the one whose access point the app joined
            ssid = ssidGiven;
            scan.setModel();
        }
        link = usage;
        channel24 = ch24;
        channel5 = ch5;
        connectSsid = ssidGiven;
        if (!initialized) {
            sendSys(LelJNI.ON_INITIALIZED_ERROR, 0);
        } else if (failing(false)) {
            if (failEvent == LelJNI.ON_INITIALIZED_PROBE_SET) {
                sendSys(LelJNI.ON_INITIALIZED_PROBE_SET, 5);
            }
            sendSys(failEvent, failArg);
        } else if (fpga.needsUpdate()) {
            sendSys(LelJNI.ON_INITIALIZED_FPGA_SPI_TRIGGER_ERROR, 0);
        } else if (badChannel && usage == LelJNI.WIFI_USAGE && (ch24 == -1 || ch5 == -1)) {
            if (!askedForChannel) {
                askedForChannel = true;
                sendSys(LelJNI.ON_SYSTEM_ERROR, 350);
            } else {
                wifiChannel = 11;
                badChannel = false;
                sendSys(LelJNI.ON_SYSTEM_ERROR, 300);
            }
        } else {
            load(session);
        }
    }

    private void load(final int mySession) {
        final Object target = jniRef;
        events.execute(() -> {
            long due = SystemClock.uptimeMillis();
            for (int percent : new int[]{5, 20, 40, 60, 80, 100}) {
                due += loadStepMillis;
                try {
                    while (SystemClock.uptimeMillis() < due) {
                        Thread.sleep(2);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (mySession != session) {
                    return; // released while loading
                }
                ReflectionHelpers.callInstanceMethod(target, "onCallbackSysJNI",
                        ClassParameter.from(int.class, LelJNI.ON_INITIALIZED_PROBE_SET),
                        ClassParameter.from(float.class, (float) percent));
            }
        });
    }

    /** LelTerminationJNI: the kernel stops; a loading in progress ends. */
    void terminate() {
        session++;
        initialized = false;
    }
}
