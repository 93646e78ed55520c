package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bradatra.leltekultrasound.ProbeHost;
import com.bradatra.leltekultrasound.ProbeStandIn;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.viewer.WifiControl;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen's jobs (issue 3), run against the probe stand-in and the host's Wi-Fi and USB. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnJobsTest {

    private static final String PROBE = "LU1-47-0001";

    /** What a new process would start with: the app's static state and a fresh probe. */
    @Before
    public void restartApp() {
        ProbeStandIn.reset();
        ProbeHost.reset();
        DeviceConnActivity.uniqueProbe = null;
        DeviceConnActivity.usbMode = false;
        DeviceConnActivity.wifiDualSTA = null;
        ReflectionHelpers.setStaticField(WifiControl.class, "initDone", false);
        Probe.retrySSID = "";
        Probe.goodChannelSSID = "";
        Probe.autoSetGoodChannel = true;
        Probe.autoSetGoodChannelMaster = true;
    }

    /** Lets the probe's and the app's threads run while the main looper's clock moves on. */
    static void run(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static DeviceConnActivity start() throws Exception {
        DeviceConnActivity activity = (DeviceConnActivity) StartApp.launch();
        run(0.5);
        return activity;
    }

    static void tap(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities started since the last call, by class name (or action). */
    static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    static void assertOpenedScanScreen(Activity activity) {
        assertTrue(started(activity).contains(MainActivity2.class.getName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiListShowsProbesInRangeAndTappingOneLoadsIt() throws Exception {
        DeviceConnActivity activity = start();
        ProbeHost.inRange(PROBE, -40);
        ProbeHost.inRange("HomeNetwork", -30);
        run(0.5);
        tap(activity, R.id.vesion_button, 5);

        ListView list = activity.findViewById(R.id.connect_listView);
        assertTrue(list.isShown());
        assertEquals(1, list.getCount());
        Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(0);
        assertEquals(PROBE, row.get("textViewWifiSSID"));
        assertEquals(R.drawable.signal4_128x128, row.get("imageViewWifiSignal"));

        shadowOf(list).performItemClick(0);
        answer(DialogInterface.BUTTON_POSITIVE); // keep it in the stored probes
        run(4);

        assertEquals(1, ProbeStandIn.get().connects);
        assertEquals(PROBE, ProbeStandIn.get().connectSsid);
        assertOpenedScanScreen(activity);
    }
}
