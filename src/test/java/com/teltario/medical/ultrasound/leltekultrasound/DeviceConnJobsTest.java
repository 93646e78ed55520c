package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bradatra.leltekultrasound.ProbeHost;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.bradatra.leltekultrasound.ProbeStandIn;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.viewer.WifiControl;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        runUntil(() -> false, seconds);
    }

    static void runUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private ActivityController<DeviceConnActivity> startScreen;

    /** Opens the start screen as the launcher does. */
    DeviceConnActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startScreen = Robolectric.buildActivity(DeviceConnActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        run(0.5);
        return startScreen.get();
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

    /** Runs until the start screen hands over to the scan screen (or 20 s pass). */
    static void assertOpenedScanScreen(Activity activity) throws InterruptedException {
        runUntil(activity::isFinishing, 20);
        assertTrue(started(activity).contains(MainActivity2.class.getName()));
        assertTrue(activity.isFinishing());
    }

    /** The scanner the app started returns what the camera read. */
    static void scan(Activity activity, String text) {
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans the probe's QR code and keeps it in the stored probes. */
    static void qrConnect(Activity activity) throws Exception {
        ProbeHost.inRange(PROBE, -50);
        tap(activity, R.id.imageButtonQr, 1);
        scan(activity, PROBE);
        answer(DialogInterface.BUTTON_POSITIVE);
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

        assertOpenedScanScreen(activity);
        assertEquals(1, ProbeStandIn.get().connects);
        assertEquals(PROBE, ProbeStandIn.get().connectSsid);
    }

    @Test
    public void qrCodeOfAProbeConnectsAndLoadsOtherTextIsRefused() throws Exception {
        DeviceConnActivity activity = start();
        tap(activity, R.id.imageButtonQr, 1);
        scan(activity, "https://example.com/menu");
        assertEquals(activity.getString(R.string.probe_list_invalid), ShadowToast.getTextOfLatestToast());

        qrConnect(activity);

        assertOpenedScanScreen(activity);
        assertEquals(PROBE, ProbeStandIn.get().connectSsid);
    }

    @Test
    public void storedProbesAreRecordedDeletedAndKeptAcrossRestarts() throws Exception {
        DeviceConnActivity activity = start();
        tap(activity, R.id.imgProbeListAdd, 1);
        scan(activity, PROBE);
        tap(activity, R.id.imgProbeListAdd, 1);
        scan(activity, "LU1-48-0002");
        ListView stored = activity.findViewById(R.id.listProbeName);
        assertEquals(2, stored.getCount());
        stored.getOnItemLongClickListener().onItemLongClick(stored, null, 0, 0); // the newest first
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored.getCount());

        startScreen.pause().stop().destroy();
        restartApp();
        activity = start();
        ProbeHost.inRange(PROBE, -50);
        stored = activity.findViewById(R.id.listProbeName);
        assertEquals(PROBE, stored.getItemAtPosition(0));
        shadowOf(stored).performItemClick(0);

        assertOpenedScanScreen(activity);
        assertEquals(PROBE, ProbeStandIn.get().connectSsid);
    }

    @Test
    public void usbProbeSwitchesTheScreenConnectsOverUsbAndUnplugRestoresWifi() throws Exception {
        DeviceConnActivity activity = start();
        ProbeHost.plugUsb();
        run(0.2);
        assertTrue(activity.findViewById(R.id.usb_button).isShown());
        assertFalse(activity.findViewById(R.id.imageButtonQr).isShown());
        ProbeHost.unplugUsb();
        run(0.2);
        assertFalse(activity.findViewById(R.id.usb_button).isShown());
        assertTrue(activity.findViewById(R.id.imageButtonQr).isShown());

        ProbeHost.plugUsb();
        run(0.2);
        tap(activity, R.id.usb_button, 1);

        assertOpenedScanScreen(activity);
        assertEquals(2, ProbeStandIn.get().link);
    }
}
