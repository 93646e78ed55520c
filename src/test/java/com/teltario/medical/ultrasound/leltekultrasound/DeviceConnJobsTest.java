/*
 * Drives the start screen through its jobs under Robolectric, from launch to its hand-over to the
 * scan screen. restartApp runs around every test to reset static state. start builds the screen
 * from the launcher intent. Helpers such as qrConnect, scan, tap and answer act as the user, while
 * run and runUntil move background threads and the main looper's clock forward together.
 * Assertions read ProbeStandIn's counters (connects, initialized, connectSsid, channels) and the
 * visible views, toasts and dialogs. Any ProbeStandIn field a test sets must be set before the
 * connect it should affect.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.ProbeHost;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.bradatra.leltekultrasound.ProbeStandIn;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.customview.FPGAUdatingDialog;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.viewer.WifiControl;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen's jobs, run against the probe stand-in and the host's Wi-Fi and USB. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnJobsTest {

    /**
     * Serves both as the text a scan returns and as the SSID ProbeHost puts in range, so the Wi-Fi
     * list, the scanned code and connectSsid all match on it.
     */
    static final String PROBE = "LU1-47-0001";

    /** What a new process would start with: the app's static state and a fresh probe (also
     *  left so for the other test classes). */
    @Before
    @After
    public void restartApp() {
        // Running as both @Before and @After means even a test that fails midway leaves these
        // defaults behind for the next class.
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
        Probe.multiModeStatus = false;
        Probe.setChargeWhileScanning = false;
        Probe.updateSuccessCount = 0;
        // The chained assignment sets both FPGA version strings to the four-letter text "null",
        // not to a null reference.
        Probe.rCurr_FPGA_Ver = Probe.rNew_FPGA_Ver = "null";
    }

    /** The app ends and is started again, keeping its stored files and settings. */
    DeviceConnActivity restart() throws Exception {
        // The lifecycle steps follow Android's order. Only static state is reset afterwards;
        // stored files and SharedPreferences are untouched, which is how stored probes survive a
        // restart.
        startScreen.pause().stop().destroy();
        restartApp();
        return start();
    }

    /** Lets the probe's and the app's threads run while the main looper's clock moves on. */
    static void run(double seconds) throws InterruptedException {
        // The condition is never true, so run always takes the full time; for example, run(0.5)
        // makes 10 rounds.
        runUntil(() -> false, seconds);
    }

    static void runUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        // Each round sleeps 10 ms of real time so other threads can work, then moves the main
        // looper 50 ms. seconds * 20 rounds therefore advance the looper by the given seconds;
        // runUntil(done, 20) stops after at most 400 rounds. The condition is checked before each
        // round, so when it already holds, no time passes.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Holds the controller of the start screen opened last; restart destroys through it, and the
     * end-exam test replaces it with a newly built screen.
     */
    private ActivityController<DeviceConnActivity> startScreen;

    /** Opens the start screen as the launcher does. */
    DeviceConnActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup takes the screen through create, start and resume; the short run that follows lets
        // the work posted at startup finish before the test acts.
        startScreen = Robolectric.buildActivity(DeviceConnActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        run(0.5);
        return startScreen.get();
    }

    /**
     * The tests rely on tap counts for some controls: five taps on vesion_button open the Wi-Fi
     * list, and five on company_logo open the password entry.
     */
    static void tap(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // idle runs the work the click posted without moving the clock; with no alert dialog yet,
        // the lookup above has nothing to click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities started since the last call, by class name (or action). */
    static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity takes each intent off the shadow's queue, so a call drains it.
        // Tests call started just to clear earlier starts. Intents with no component, such as
        // ACTION_VIEW or ACTION_MAIN, are listed by their action.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    /** Runs until the start screen hands over to the scan screen (or 20 s pass). */
    static void assertOpenedScanScreen(Activity activity) throws InterruptedException {
        // The start screen finishes itself when it hands over, so isFinishing ends the wait early;
        // if 20 s pass without it, the assertions below fail.
        runUntil(activity::isFinishing, 20);
        assertTrue(started(activity).contains(MainActivity2.class.getName()));
        assertTrue(activity.isFinishing());
    }

    /** The scanner the app started returns what the camera read. */
    static void scan(Activity activity, String text) {
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // Answers the pending request with RESULT_OK, the read text and the QR_CODE format, as the
        // barcode library's scanner returns them. The idle call then lets the screen's result
        // handler run.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans the probe's QR code and keeps it in the stored probes. */
    static void qrConnect(Activity activity) throws Exception {
        qrConnect(activity, PROBE);
    }

    static void qrConnect(Activity activity, String probe) throws Exception {
        // The probe is put in range before scanning so the connect that follows the scan can find
        // its network.
        ProbeHost.inRange(probe, -50);
        tap(activity, R.id.imageButtonQr, 1);
        scan(activity, probe);
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        // The keep question appears only for a probe not yet stored, and the latest alert may be a
        // different one, so the title check lets this helper serve for both new and stored probes.
        if (keep.isShowing() && activity.getString(R.string.probe_list_add_title).equals(shadowOf(keep).getTitle())) {
            answer(DialogInterface.BUTTON_POSITIVE); // a new probe: keep it in the stored probes
        }
    }

    static String alertText() {
        // Reads the latest AlertDialog even after it is closed; a test with no alert yet gets a
        // NullPointerException.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void wifiListShowsProbesInRangeAndTappingOneLoadsIt() throws Exception {
        DeviceConnActivity activity = start();
        ProbeHost.inRange(PROBE, -40);
        // The home network has the stronger signal, yet the count of 1 below shows that only the
        // probe's SSID is listed; its -40 signal maps to the signal4 icon.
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
        // Tapping a probe that isn't stored yet asks whether to keep it.
        answer(DialogInterface.BUTTON_POSITIVE); // keep it in the stored probes

        assertOpenedScanScreen(activity);
        // One connect, made with the probe's SSID, shows the list tap connected exactly once.
        assertEquals(1, ProbeStandIn.get().connects);
        assertEquals(PROBE, ProbeStandIn.get().connectSsid);
    }

    @Test
    public void qrCodeOfAProbeConnectsAndLoadsOtherTextIsRefused() throws Exception {
        DeviceConnActivity activity = start();
        tap(activity, R.id.imageButtonQr, 1);
        // Text that isn't a probe name is refused with a toast and no connect, and the same screen
        // can still connect by QR afterwards.
        scan(activity, "https://example.com/menu");
        assertEquals(activity.getString(R.string.probe_list_invalid), ShadowToast.getTextOfLatestToast());

        qrConnect(activity);

        assertOpenedScanScreen(activity);
        assertEquals(PROBE, ProbeStandIn.get().connectSsid);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void afterEndExamOnTheScanScreenTheNextQrConnectLoads() throws Exception {
        DeviceConnActivity activity = start();
        qrConnect(activity);
        assertOpenedScanScreen(activity);
        // Robolectric doesn't run the scan screen the start screen asked for, so the test destroys
        // the start screen itself and builds MainActivity2 directly.
        startScreen.pause().stop().destroy();
        MainActivity2 scan = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // btnDicom is tapped only once the probe's scan is live.
        runUntil(() -> ProbeStandIn.get().scan.live, 5);
        tap(scan, R.id.btnDicom, 1);
        SendDicomServerActivity dicom = Robolectric.buildActivity(SendDicomServerActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        // no store server is set: its connect fails first
        runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(scan.getString(R.string.scu_init_server_fail)), 5);
        // Clears the DICOM screen's earlier starts so the next started intent is the one End exam
        // sends back to the start screen.
        started(dicom);
        tap(dicom, R.id.txvEndExam, 1);
        answer(DialogInterface.BUTTON_POSITIVE);

        // The new start screen is built from the very intent End exam sent, so a second connect in
        // the same process is tested as the app would reach it.
        startScreen = Robolectric.buildActivity(DeviceConnActivity.class, shadowOf(dicom).getNextStartedActivity()).setup();
        run(0.5);
        qrConnect(startScreen.get());
        assertOpenedScanScreen(startScreen.get());
    }

    @Test
    public void storedProbesAreRecordedDeletedAndKeptAcrossRestarts() throws Exception {
        DeviceConnActivity activity = start();
        tap(activity, R.id.imgProbeListAdd, 1);
        // Adding through imgProbeListAdd stores the scanned name with no keep question; two adds
        // give the two rows checked below.
        scan(activity, PROBE);
        tap(activity, R.id.imgProbeListAdd, 1);
        scan(activity, "LU1-48-0002");
        ListView stored = activity.findViewById(R.id.listProbeName);
        assertEquals(2, stored.getCount());
        // Row 0 is the newest, LU1-48-0002, so after the confirmed delete only PROBE is left.
        stored.getOnItemLongClickListener().onItemLongClick(stored, null, 0, 0); // the newest first
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored.getCount());

        activity = restart();
        ProbeHost.inRange(PROBE, -50);
        stored = activity.findViewById(R.id.listProbeName);
        // After the restart the one stored probe is still there, and tapping it connects like a QR
        // scan does.
        assertEquals(PROBE, stored.getItemAtPosition(0));
        shadowOf(stored).performItemClick(0);

        assertOpenedScanScreen(activity);
        assertEquals(PROBE, ProbeStandIn.get().connectSsid);
    }

    /** Taps the first probe of the Wi-Fi list and answers whether to keep it. */
    static void connectFromWifiList(Activity activity, String ssid, int keep) throws Exception {
        ProbeHost.inRange(ssid, -40);
        // The short run lets the Wi-Fi list pick up the SSID; restartApp clears ProbeHost, so
        // after a restart this SSID is the only one in range and row 0 is it.
        run(0.5);
        tap(activity, R.id.vesion_button, 5);
        shadowOf((ListView) activity.findViewById(R.id.connect_listView)).performItemClick(0);
        answer(keep);
    }

    @Test
    public void probesDeclinedByQrOrFromTheListStayOutOfTheStoredProbesAfterARestart() throws Exception {
        DeviceConnActivity activity = start();
        connectFromWifiList(activity, PROBE, DialogInterface.BUTTON_POSITIVE);
        tap(activity, R.id.imageButtonQr, 1);
        scan(activity, "LU1-49-0003");
        // The QR probe is declined here, so after the restart only the probe kept from the list is
        // stored.
        answer(DialogInterface.BUTTON_NEGATIVE);
        activity = restart();
        ListView stored = activity.findViewById(R.id.listProbeName);
        assertEquals(1, stored.getCount());

        // A probe declined from the Wi-Fi list also stays out, and the one kept earlier remains at
        // row 0.
        connectFromWifiList(activity, "LU1-48-0002", DialogInterface.BUTTON_NEGATIVE);
        stored = restart().findViewById(R.id.listProbeName);
        assertEquals(1, stored.getCount());
        assertEquals(PROBE, stored.getItemAtPosition(0));
    }

    @Test
    public void usbProbeSwitchesTheScreenConnectsOverUsbAndUnplugRestoresWifi() throws Exception {
        DeviceConnActivity activity = start();
        ProbeHost.plugUsb();
        run(0.2);
        // Plugging USB swaps the QR button for the USB button, and unplugging swaps them back.
        assertTrue(activity.findViewById(R.id.usb_button).isShown());
        assertFalse(activity.findViewById(R.id.imageButtonQr).isShown());
        ProbeHost.unplugUsb();
        run(0.2);
        assertFalse(activity.findViewById(R.id.usb_button).isShown());
        assertTrue(activity.findViewById(R.id.imageButtonQr).isShown());

        // a keyboard listed before the probe is not the one asked for
        android.hardware.usb.UsbManager usb = (android.hardware.usb.UsbManager) activity.getSystemService(android.content.Context.USB_SERVICE);
        // This device is added before the probe is plugged, so it comes first in the device list,
        // as the vendor check below confirms; the USB connect still reaches the probe over the USB
        // link.
        shadowOf(usb).addOrUpdateUsbDevice(ProbeHost.usbDevice("/dev/bus/usb/001/006", 1133, 49948, "K1"), false);
        ProbeHost.plugUsb();
        assertEquals(1133, usb.getDeviceList().values().iterator().next().getVendorId());
        run(0.2);
        tap(activity, R.id.usb_button, 1);

        assertOpenedScanScreen(activity);
        assertEquals(LelJNI.LINUX_USB_USAGE, ProbeStandIn.get().link);
    }

    @Test
    public void systemErrorsRetryAtOnceThenAfterACountdownThenGiveUp() throws Exception {
        DeviceConnActivity activity = start();
        // ProbeStandIn is made to report ON_SYSTEM_ERROR with code 201. The test expects a first
        // retry at once with its toast, then a countdown alert before the third connect, then the
        // final failure message with the probe left uninitialised and no scan screen started.
        ProbeStandIn.get().fail(LelJNI.ON_SYSTEM_ERROR, 201, 3);
        qrConnect(activity);
        runUntil(() -> ProbeStandIn.get().connects == 2, 10);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_first_retry)));
        run(2);
        assertTrue(alertText().startsWith(activity.getString(R.string.retry_again_count)));
        runUntil(() -> ProbeStandIn.get().connects == 3, 10);
        run(1);

        assertEquals(activity.getString(R.string.retry_fail_msg), alertText());
        assertFalse(ProbeStandIn.get().initialized);
        assertFalse(started(activity).contains(MainActivity2.class.getName()));
    }

    @Test
    public void initialisationLowBatteryAndOverheatErrorsStopWithTheirMessage() throws Exception {
        DeviceConnActivity activity = start();
        // ON_INITIALIZED_ERROR ends with the conn_fail toast and no connect at all, unlike the two
        // cases below, each of which connects once before its alert.
        ProbeStandIn.get().fail(LelJNI.ON_INITIALIZED_ERROR, 0, 1);
        qrConnect(activity);
        run(3);
        assertEquals(activity.getString(R.string.conn_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ProbeStandIn.get().connects);

        // Each row pairs an error ProbeStandIn reports with the message the screen must show for
        // it; every row starts from a restarted app.
        int[][] cases = {{LelJNI.ON_INITIALIZING_LOW_VOLTAGE_ERROR, R.string.status_battery_level_toolow},
                {LelJNI.ON_INITIALIZING_HI_TEMPERATURE_ERROR, R.string.status_probe_over_heat}};
        for (int[] c : cases) {
            activity = restart();
            ProbeStandIn.get().fail(c[0], 0, 1);
            qrConnect(activity);
            runUntil(() -> ProbeStandIn.get().connects == 1, 5);
            run(1);
            assertEquals(activity.getString(c[1]), alertText());
            assertFalse(ProbeStandIn.get().initialized);
        }
    }

    /** The good-channel question when it is showing, else null. */
    static Dialog goodChannelQuestion() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View question = dialog == null ? null : dialog.findViewById(R.id.lytRunGoodCH);
        // The latest dialog may be another one, so it counts only when it is showing and its
        // good-channel view is shown. Returning null otherwise lets runUntil poll this method.
        return question != null && dialog.isShowing() && question.isShown() ? dialog : null;
    }

    @Test
    public void badChannelAsksThenSearchesForAGoodOneOrConnectsOnItWhenDeclined() throws Exception {
        DeviceConnActivity activity = start();
        ProbeStandIn.get().badChannel = true;
        qrConnect(activity);
        runUntil(() -> goodChannelQuestion() != null, 5);
        goodChannelQuestion().findViewById(R.id.txvGoodCHRunYes).performClick();
        // Accepting starts the search, which this test expects to take two more connects, three in
        // all, while the searching dialog shows good_channel_load.
        runUntil(() -> ProbeStandIn.get().connects == 3, 15);
        Dialog searching = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.good_channel_load),
                ((TextView) searching.findViewById(R.id.txvGoodCHMainMsg)).getText().toString());

        assertOpenedScanScreen(activity);
        assertFalse(searching.isShowing());
        // After the hand-over the searching dialog is closed and the probe ends on Wi-Fi channel
        // 11.
        assertEquals(11, ProbeStandIn.get().wifiChannel);

        activity = restart();
        ProbeStandIn.get().badChannel = true;
        qrConnect(activity);
        runUntil(() -> goodChannelQuestion() != null, 5);
        // Declining connects on the current channel: channel24 stays 0 and the probe remains on
        // Wi-Fi channel 6.
        goodChannelQuestion().findViewById(R.id.txvGoodCHRunNo).performClick();
        assertOpenedScanScreen(activity);
        assertEquals(0, ProbeStandIn.get().channel24);
        assertEquals(6, ProbeStandIn.get().wifiChannel);
    }

    @Test
    public void disconnectWhileLoadingReleasesTheProbeAndTheNextConnectionLoads() throws Exception {
        DeviceConnActivity activity = start();
        ProgressBar bar = activity.findViewById(R.id.progressBarInitializing);
        // a probe whose FPGA version the kernel refuses (-1) is disconnected as the button does
        ProbeStandIn.get().fail(LelJNI.ON_INITIALIZED_PROBE_SET, -1, 1);
        qrConnect(activity);
        runUntil(() -> ProbeStandIn.get().connects == 1 && !ProbeStandIn.get().initialized, 10);
        assertEquals(activity.getString(R.string.fpga_version_error), alertText());

        // Slower load steps keep loading in progress long enough to reach 10 % and disconnect
        // partway.
        ProbeStandIn.get().loadStepMillis = 1000;
        qrConnect(activity);
        runUntil(() -> bar.getProgress() >= 10, 10);
        tap(activity, R.id.imageButtonDisconnectProbe, 1);
        run(1);
        assertFalse(ProbeStandIn.get().initialized);
        // A disconnect during loading resets the bar, drops the Wi-Fi connection and hides the
        // disconnect button; a third connect with faster steps then loads normally.
        assertEquals(0, bar.getProgress());
        assertEquals("", WifiControl.getConnectedSSID());
        assertFalse(activity.findViewById(R.id.imageButtonDisconnectProbe).isShown());

        ProbeStandIn.get().loadStepMillis = 200;
        qrConnect(activity);
        assertOpenedScanScreen(activity);
        assertEquals(3, ProbeStandIn.get().connects);
    }

    @Test
    public void hiddenSettingsNeedThePasswordAndTheirSwitchesPersistAndApplyAtTheNextConnect() throws Exception {
        DeviceConnActivity activity = start();
        // Five logo taps open the password entry; a wrong password shows txvPasswordWrong and
        // starts nothing.
        tap(activity, R.id.company_logo, 5);
        EditText password = activity.findViewById(R.id.edtPassword);
        password.setText("1234");
        tap(activity, R.id.password_input_confirm, 1);
        assertTrue(activity.findViewById(R.id.txvPasswordWrong).isShown());
        password.setText("SETTINGS_PASSWORD");
        tap(activity, R.id.password_input_confirm, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SystemSettingActivity.class.getName(), opened.getComponent().getClassName());

        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class, opened).setup().get();
        // Each of the five setting controls is tapped once; the preferences below show the values
        // these taps leave.
        for (int id : new int[]{R.id.system_setting_channel, R.id.system_setting_5g_channel,
                R.id.system_setting_auto_good_channel, R.id.system_setting_allow_charge, R.id.system_setting_multi_mode}) {
            tap(settings, id, 1);
        }
        tap(settings, R.id.system_setting_imgBack, 1);
        // Back both finishes the settings screen and leaves the preferences stored; multi mode is
        // also set on the static Probe field at once.
        assertTrue(settings.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(1, prefs.getInt("LEL_SYS_SETTING_CHANNEL", 0));
        assertEquals(1, prefs.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0));
        assertFalse(prefs.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true));
        assertTrue(prefs.getBoolean("LEL_SYS_SETTING_CHARGE_WHILE_SCANNING", false));
        assertTrue(Probe.multiModeStatus);

        qrConnect(activity);
        assertOpenedScanScreen(activity);
        // The settings take effect on the next connect: a stored 2.4 GHz value of 1 reaches the
        // probe as channel 1, while the stored 5G value of 1 reaches it as channel 36.
        assertEquals(1, ProbeStandIn.get().channel24);
        assertEquals(36, ProbeStandIn.get().channel5);
    }

    @Test
    public void userMenuOpensTheManualAndTheUserSettings() throws Exception {
        DeviceConnActivity activity = start();
        // Clears the starts made while the screen opened, so the next intent is the menu item's.
        started(activity);
        tap(activity, R.id.imageUserMenu, 1);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txvMenuUserManual).performClick();
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("https://support.example/handheld-ultrasound/manual", manual.getDataString());

        // The menu is opened again before the second item is picked.
        tap(activity, R.id.imageUserMenu, 1);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txvMenuUserSettings).performClick();
        assertEquals(UserSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitAsksThenReleasesTheProbeAndEndsTheApp() throws Exception {
        DeviceConnActivity activity = start();
        // With steps this slow, the probe is initialised but still loading when exit is tapped.
        ProbeStandIn.get().loadStepMillis = 100_000; // still loading when the user leaves
        qrConnect(activity);
        runUntil(() -> ProbeStandIn.get().initialized, 5);
        tap(activity, R.id.exit_button, 1);
        assertEquals(activity.getString(R.string.exit_mediConnect), alertText());

        SecurityManager host = System.getSecurityManager();
        // The replacement manager allows every permission check, so putting the old one back in
        // finally works, but it turns System.exit into a SecurityException whose message holds the
        // status. The test expects that exception to come out of run(1.5).
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            run(1.5);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(host);
        }
        // Status 0, a released probe, a dropped Wi-Fi connection and an ACTION_MAIN start together
        // show that exit went through the full release.
        assertEquals("exit 0", exit);
        assertFalse(ProbeStandIn.get().initialized);
        assertEquals("", WifiControl.getConnectedSSID());
        assertTrue(started(activity).contains(Intent.ACTION_MAIN));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createPatientAndReviewOpenTheirScreens() throws Exception {
        DeviceConnActivity activity = start();
        started(activity);
        tap(activity, R.id.review_button, 1);
        assertEquals(SavedExamActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(activity, R.id.imgBtnCreatePatient, 1);
        Intent patient = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientActivity.class.getName(), patient.getComponent().getClassName());
        // Create patient passes Download_Worklist as true and finishes the start screen, while
        // Review leaves it open.
        assertTrue(patient.getBooleanExtra("Download_Worklist", false));
        assertTrue(activity.isFinishing());
    }

    // ---- FPGA update ----

    /** Connects a probe whose FPGA (0x1108) is older than the kernel's image (0x1205). */
    static void connectOlderFpgaProbe(Activity activity) throws Exception {
        // Both revisions must be set before qrConnect, since loading compares them; the update
        // dialog later shows the current one as the text "1108".
        ProbeStandIn.get().fpgaRev = 0x1108;
        ProbeStandIn.get().fpga.imageRev = 0x1205;
        qrConnect(activity);
    }

    /** Starts the update in the confirm dialog once it shows. */
    static void confirmUpdate() throws InterruptedException {
        // This confirm is an androidx AlertDialog, not the android.app kind the other helpers
        // read. If it doesn't appear within 5 s, the cast below fails.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static FPGAUdatingDialog updating() {
        // Other dialogs may have opened since, so the search covers every shown dialog and keeps
        // the last FPGAUdatingDialog, or null when there is none.
        return (FPGAUdatingDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof FPGAUdatingDialog).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void olderFpgaIsUpdatedThenTheProbeIsToBeRestartedAndTheUpdateRecorded() throws Exception {
        DeviceConnActivity activity = start();
        connectOlderFpgaProbe(activity);
        confirmUpdate();
        runUntil(() -> updating() != null, 2);
        assertEquals("1108", ((TextView) updating().findViewById(R.id.dialog_updating_current_fpga)).getText().toString());
        // The extra 3 s let the work after the flash run: the success text, the toast, the probe's
        // release and the record.
        runUntil(() -> ProbeStandIn.get().fpga.flashedRev != 0, 10);
        run(3);

        assertEquals(0x1205, ProbeStandIn.get().fpga.flashedRev);
        assertTrue(updating().isShowing());
        assertTrue(updating().findViewById(R.id.dialog_updating_success_text_linearlayout).isShown());
        // updateSuccessCount stays at 1 after the whole wait, so the success is counted once and
        // not again on later ticks.
        assertEquals(1, Probe.updateSuccessCount); // shown and counted once
        assertEquals(activity.getString(R.string.fpga_upgrade_success), updating().mUpdateButton.getText().toString());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.fpga_update_success) + ","
                + activity.getString(R.string.fpga_reboot_probe)));
        assertFalse(ProbeStandIn.get().initialized);
        // The record file sits in the app's storage folder; its lines hold the new revision and
        // the probe name followed by ",0,0,Success".
        String record = new String(java.nio.file.Files.readAllBytes(
                new File(CommonUtils.getLelStoragePath(), UpdateRecord.RECORD_FILE).toPath()));
        assertTrue(record.contains(",New FPGA,1205"));
        assertTrue(record.contains("," + PROBE + ",0,0,Success"));
    }

    @Test
    public void failingUpdateIsRetriedAfterReconnectingUpToItsLimit() throws Exception {
        DeviceConnActivity activity = start();
        // ProbeStandIn's flash is made to fail with -1001 for three triggers.
        ProbeStandIn.get().fpga.fail(-1001, 3);
        connectOlderFpgaProbe(activity);
        confirmUpdate();
        runUntil(() -> ProbeStandIn.get().fpga.triggers == 3, 20);
        run(3);

        // Three connects and three triggers show the update reconnects before each retry. The
        // retry label ends with the retry number and the error code, here 2(-1001), and once the
        // limit is reached the alert reports failure with nothing flashed.
        assertEquals(3, ProbeStandIn.get().connects);
        assertEquals(activity.getString(R.string.fpga_updating_retry) + " 2(-1001)",
                ((TextView) updating().findViewById(R.id.dialog_updating_retry)).getText().toString());
        assertEquals(activity.getString(R.string.fpga_upgrade_retry_failed_msg), alertText());
        assertEquals(0, ProbeStandIn.get().fpga.flashedRev);
    }

    @Test
    public void skippingTheUpdateConnectsNormally() throws Exception {
        DeviceConnActivity activity = start();
        ProbeStandIn.get().scan.battery = 30;
        connectOlderFpgaProbe(activity);
        confirmUpdate();
        run(0.5);
        // The low battery brings up the charge alert; its negative button skips the update.
        answer(DialogInterface.BUTTON_NEGATIVE); // the charge alert's skip

        assertOpenedScanScreen(activity);
        assertEquals(0, ProbeStandIn.get().fpga.triggers);
        // Skipping triggers no flash but costs one extra connect before the hand-over, two in all.
        assertEquals(2, ProbeStandIn.get().connects);
    }

    @Test
    public void lowBatteryBeforeTheUpdateAsksToChargeThenUpdatesOnceChargingAndRecordsIt() throws Exception {
        DeviceConnActivity activity = start();
        ProbeStandIn.get().scan.battery = 30;
        connectOlderFpgaProbe(activity);
        confirmUpdate();
        run(0.5);
        assertTrue(alertText().contains(activity.getString(R.string.fpga_please_charge_to_update)));
        // With the battery low the update waits on the charge alert and triggers nothing.
        assertEquals(0, ProbeStandIn.get().fpga.triggers);

        // The battery value is raised before the alert is answered, so the check made on accepting
        // sees the probe charging and the flash runs once.
        ProbeStandIn.get().scan.battery = 430; // plugged in to charge
        answer(DialogInterface.BUTTON_POSITIVE);
        runUntil(() -> ProbeStandIn.get().fpga.flashedRev != 0, 10);
        assertEquals(1, ProbeStandIn.get().fpga.triggers);
        run(3);
        // The update made after charging is written to the same record as a direct one.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(CommonUtils.getLelStoragePath(),
                UpdateRecord.RECORD_FILE).toPath())).contains(",New FPGA,1205"));
    }
}
