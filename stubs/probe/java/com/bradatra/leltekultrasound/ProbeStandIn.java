/*
 * Stand-in for the ultrasound probe and its native kernel (the device behind LelJNI). It keeps the
 * probe's state and sends the kernel's events to the app through LelJNI's private callbacks, on its
 * own thread, as the native library does. ShadowLelJNI hands each native call to it.
 */
package com.bradatra.leltekultrasound;

import android.content.Context;

import com.teltario.medical.ultrasound.utils.CommonId;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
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
    public final Map<Integer, String> strings = new HashMap<>();
    public final ProbeScan scan = new ProbeScan(this);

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
}
