/*
 * Robolectric tests that drive the scan screen end to end against the probe object returned by
 * ProbeStandIn and read back the static Probe state it changes. Each test resets the probe and the
 * static Probe flags in setUp, then open() runs the start screen only long enough to create its
 * state before building MainActivity2 from an intent. Frames arrive asynchronously, so the tests
 * poll with MeasureTest's waitFor and idle and treat a new Bitmap object in the image view as a
 * new frame. Touch helpers turn image coordinates into screen points through the view's image
 * matrix. Results are checked on the probe's fields, the views, and the activities the shadows
 * record as started.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradatra.leltekultrasound.ProbeScan;
import com.bradatra.leltekultrasound.ProbeStandIn;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MultiSeekBar;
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


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.teltario.medical.ultrasound.leltekultrasound.MeasureTest.idle;
import static com.teltario.medical.ultrasound.leltekultrasound.MeasureTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen, opened as the start screen opens it at 100 % (the connect path is tested with
 * the start screen): the start screen's onCreate made the probe, its loading set mUIFeature, then it
 * started MainActivity2 with CLEAR_TOP and finished.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivity2Test {

    /**
     * Reassigned when a test destroys the scan screen and builds it again, so later steps act on
     * the newest screen.
     */
    private ActivityController<MainActivity2> controller;
    /**
     * Set only by open(); the screen rebuilt in the TGC test is reached through controller.get(),
     * not through this field.
     */
    private MainActivity2 activity;
    /**
     * The probe object returned by ProbeStandIn after a reset; a test that resets again must read
     * it afresh, because the old object no longer receives the app's commands.
     */
    private ProbeScan probe;

    @Before
    public void setUp() {
        // Starts each test from a new probe, so frames, modes and readings from an earlier test
        // cannot carry over.
        ProbeStandIn.reset();
        probe = ProbeStandIn.get().scan;
        // These Probe fields are static and outlive each activity; the tests assert on them later,
        // so a value left by an earlier test would pass or fail them falsely.
        DeviceConnActivity.uniqueProbe = null;
        Probe.restorePreset = false;
        // Alert codes are compared against string resource ids later, so zero here means no alert
        // has been raised yet.
        Probe.AlertReasonOfStop = Probe.AlertDisConnect = Probe.AlertTempAndBattery = 0;
        Probe.reConnectSameSSID = false;
        Probe.AlertScanTitle = null;
    }

    @After
    public void tearDown() {
        ProbeStandIn.reset();
    }

    private void open() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the start screen through create, start and resume, so its probe exists
        // before the scan screen is built.
        ActivityController<DeviceConnActivity> start = Robolectric.buildActivity(DeviceConnActivity.class, launch).setup();
        // Sets the UI features as the start screen's loading would, since the test never lets that
        // loading run to its end.
        Probe.mUIFeature = new UIFeature(Probe.getProbeType());
        // The intent is built from the start screen's context before that screen is destroyed.
        Intent scanView = new Intent(start.get(), MainActivity2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The start screen is torn down before the scan screen is built, so only one of the two
        // activities is live, as after it finishes.
        start.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity2.class, scanView).setup();
        activity = controller.get();
    }

    private static Bitmap shown(ImageView view) {
        // Returns null while the view has no drawable; any drawable that is not a BitmapDrawable
        // throws a ClassCastException.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private Bitmap image() {
        return shown(activity.findViewById(R.id.usImageView));
    }

    private void waitForNewFrame() throws InterruptedException {
        // Compared by identity, not by pixels, so a frame counts as new only when the view is
        // given a different Bitmap object.
        Bitmap before = image();
        // Fails through waitFor's assertion if no new frame arrives within its five-second limit.
        waitFor(() -> image() != null && image() != before);
    }

    private static float brightness(Bitmap b, int top, int bottom) {
        long sum = 0;
        // Samples every fourth row and column and sums only the lowest byte of each ARGB pixel,
        // the blue channel, which tracks brightness on a grey image.
        for (int y = top; y < bottom; y += 4) {
            for (int x = 0; x < b.getWidth(); x += 4) sum += b.getPixel(x, y) & 0xFF;
        }
        // The divisor counts the samples: for rows 0 to 512 on a 512-wide bitmap it is 128 * 512 /
        // 4 = 16384, matching 128 sampled rows times 128 sampled columns.
        return sum / (float) ((bottom - top) / 4 * b.getWidth() / 4);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same instant with pointer count one and meta state 0,
        // so each call sends a standalone single-finger event.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Two fingers moving apart from span 2*from to 2*to around (cx, cy). */
    private static void pinch(View v, float cx, float cy, float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[0].id = 0;
        p[1].id = 1;
        // The first finger goes down alone at the starting half-span before the second finger
        // joins.
        touch(v, MotionEvent.ACTION_DOWN, cx - from, cy);
        for (int step = 0; step <= 6; step++) {
            // Steps 0 to 5 move the half-span linearly and step 6 holds it; with from 40 and to
            // 120 this gives 40, 56, 72, 88, 104, 120, 120.
            float d = step == 6 ? to : from + (to - from) * step / 5;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - d;
            a.y = b.y = cy;
            b.x = cx + d;
            // The shifted 1 puts pointer index 1 into the action, so step 0 adds the second finger
            // and step 6 lifts it, with moves in between.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 6 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Events are spaced 20 ms apart from the down time, so the gesture covers 0 to 120 ms
            // before the final up at 140 ms.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, p,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        long end = t + 140;
        // Lifts the remaining first finger where its last move left it, at cx minus the final
        // half-span.
        v.dispatchTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_UP, cx - to, cy, 0));
    }

    @Test
    public void liveFramesKeepComingUnderThePatientTitle() throws Exception {
        // The patient is saved before the scan screen opens, so the title is read from the stored
        // patient when the screen is created.
        PatientActivityTest.patient("MRN-0042", "Doe").findViewById(R.id.imgSave).performClick();
        open();

        waitForNewFrame();
        Bitmap first = image();
        waitForNewFrame();
        assertNotSame(first, image());
        // The frame bitmap's width must equal the probe's reported width, which also makes image
        // coordinates equal probe columns.
        assertEquals(probe.width(), image().getWidth());
        assertEquals("MRN-0042", ((TextView) activity.findViewById(R.id.txtScanTitle)).getText().toString());
        StartApp.screenshot(activity, "scan");
    }

    @Test
    public void frozenCineFramesCanBeSteppedThenScanningResumes() throws Exception {
        open();
        // Two new frames are waited for before freezing, so the cine buffer holds at least two
        // frames and its bar can move.
        waitForNewFrame();
        waitForNewFrame();
        SeekBar cine = activity.findViewById(R.id.seekBarCine);

        activity.findViewById(R.id.btnFreeze).performClick();
        waitFor(() -> cine.getVisibility() == View.VISIBLE);
        assertTrue(cine.getMax() >= 1);
        Bitmap last = image();
        // Moving to position 0 must swap the view's bitmap for a stored frame rather than the last
        // live one.
        cine.setProgress(0);
        Bitmap cineFrame = image();
        assertNotSame(last, cineFrame);
        // Real time and looper time both pass here, so a live frame arriving during the freeze
        // would replace the stepped frame.
        Thread.sleep(200);
        idle(200);
        assertSame(cineFrame, image());

        // A second tap unfreezes: the cine bar hides and live frames must start again.
        activity.findViewById(R.id.btnFreeze).performClick();
        waitFor(() -> cine.getVisibility() == View.GONE);
        waitForNewFrame();
    }

    @Test
    public void modesTheProbeOffersShowTheirStripColourBoxAndLine() throws Exception {
        probe.features[4] = 0;
        open();
        waitForNewFrame();
        assertFalse(activity.findViewById(R.id.btnModePD).isEnabled());
        MImageView strip = activity.findViewById(R.id.mImageView);
        View us = activity.findViewById(R.id.usImageView);

        activity.findViewById(R.id.btnModeM).performClick();
        waitFor(() -> strip.getVisibility() == View.VISIBLE && shown(strip) != null);
        // drag the M line to the right part of the fan
        float[] m = new float[9];
        ((ImageView) us).getImageMatrix().getValues(m);
        // Image to screen is x * MSCALE_X + MTRANS_X and y * MSCALE_Y + MTRANS_Y; the tap lands at
        // 70 % of the image width, on image row 300.
        float x = (probe.width() * 0.7f) * m[0] + m[2], y = 300 * m[4] + m[5];
        touch(us, MotionEvent.ACTION_DOWN, x, y);
        touch(us, MotionEvent.ACTION_UP, x, y);
        // A tap without movement is enough to move the M line toward the tapped column.
        assertTrue(probe.scanLineM > 80);

        activity.findViewById(R.id.btnModePW).performClick();
        waitFor(() -> Probe.getMode() == Probe.EnumMode.MODE_PW);
        // The strip bitmap is captured once, and the wait passes only when PW mode hands the strip
        // a new bitmap.
        Bitmap pw = shown(strip);
        waitFor(() -> shown(strip) != pw);

        activity.findViewById(R.id.btnModeC).performClick();
        waitFor(() -> strip.getVisibility() == View.GONE);
        waitForNewFrame();
        waitForNewFrame();
        // the vessel at 6 cm on the axis is coloured in the colour box
        Bitmap c = image();
        // The row works out to (6 + 4) * 32 - 4 * 32 = 320 - 128 = 192, and the column is 8 pixels
        // left of the centre.
        int px = c.getPixel(c.getWidth() / 2 - 8, Math.round((6 + 4) * 512 / 16f - 4 * 512 / 16f));
        // A grey pixel has equal red and blue bytes, so a difference shows colour was drawn there.
        assertTrue((px >> 16 & 0xFF) != (px & 0xFF));
    }

    private void switchTo(int button, Probe.EnumMode mode) throws InterruptedException {
        activity.findViewById(button).performClick();
        // Waits on the app's static mode, not the probe's, because the switch reaches Probe before
        // the test can observe it.
        waitFor(() -> Probe.getMode() == mode);
        // Gives the looper time to run tasks posted by the switch before the next step reads
        // state.
        idle(50);
    }

    @Test
    public void enteringPwKeepsTheGateWhereItWasSet() throws Exception {
        open();
        waitForNewFrame();
        switchTo(R.id.btnModePW, Probe.EnumMode.MODE_PW);
        // The tolerance of 1e-3 allows for float rounding in the gate depth.
        assertEquals(.5f, probe.depthPW, 1e-3);
        switchTo(R.id.btnModeB, Probe.EnumMode.MODE_B);
        switchTo(R.id.btnModePW, Probe.EnumMode.MODE_PW);
        assertEquals(.5f, probe.depthPW, 1e-3);

        // the gate dragged deeper stays there through M
        View us = activity.findViewById(R.id.usImageView);
        float[] m = new float[9];
        ((ImageView) us).getImageMatrix().getValues(m);
        // Taps the centre column at image row 420, deeper than the default gate.
        float x = probe.width() / 2f * m[0] + m[2], y = 420 * m[4] + m[5];
        touch(us, MotionEvent.ACTION_DOWN, x, y);
        touch(us, MotionEvent.ACTION_UP, x, y);
        float depth = probe.depthPW;
        // Kept in a local so the later comparison uses the dragged depth rather than the default.
        assertTrue(depth > .6f);
        switchTo(R.id.btnModeM, Probe.EnumMode.MODE_M);
        switchTo(R.id.btnModePW, Probe.EnumMode.MODE_PW);
        assertEquals(depth, probe.depthPW, 1e-3);
    }

    @Test
    public void aFrozenPwStripScrollsBackThroughTheStripDrawn() throws Exception {
        open();
        MImageView strip = activity.findViewById(R.id.mImageView);
        activity.findViewById(R.id.btnModePW).performClick();
        waitFor(() -> Probe.getMode() == Probe.EnumMode.MODE_PW && shown(strip) != null);
        // Two seconds of real time let the strip gain drawn columns before the freeze, since the
        // frames arrive off the main thread.
        Thread.sleep(2000);
        activity.findViewById(R.id.btnFreeze).performClick();
        waitFor(() -> !probe.live);
        idle(50);
        // each drag 20 px to the left goes back as many strip columns as it crosses
        int width = shown(strip).getWidth(), back = (int) (20f * width / strip.getMeasuredWidth()), h = shown(strip).getHeight();
        int[] first = new int[width * h], second = new int[width * h];
        float y = strip.getHeight() / 2f;
        // Both drags start at x 400 and move 20 pixels left, so each should scroll the same number
        // of columns.
        MeasureTest.drag(strip, 400, y, 380, y);
        shown(strip).getPixels(first, 0, width, 0, 0, width, h);
        MeasureTest.drag(strip, 400, y, 380, y);
        shown(strip).getPixels(second, 0, width, 0, 0, width, h);
        int drawn = 0;
        // Column x after the first drag must equal column x + back after the second, so the
        // content shifted right by exactly back columns.
        for (int x = 0; x + back < width; x++) {
            for (int row = 0; row < h; row++) assertEquals(first[row * width + x], second[row * width + x + back]);
            // Counts columns that are not opaque black 10 rows above the middle, so the comparison
            // cannot pass on a blank strip.
            if (first[(h / 2 - 10) * width + x] != 0xFF000000) drawn++;
        }
        assertTrue(drawn > 5);
    }

    @Test
    public void depthGainAndTgcChangeTheProbeAndTheImage() throws Exception {
        open();
        waitForNewFrame();
        int width = image().getWidth();
        activity.findViewById(R.id.btnDepthMinus).performClick();
        assertEquals(14f, Probe.getDepth(), 0.01);
        waitFor(() -> image().getWidth() > width);

        // Measured over the top 512 rows, before the gain change, as the baseline for the 30 %
        // rise.
        float before = brightness(image(), 0, 512);
        ((SeekBar) activity.findViewById(R.id.seekBarGain)).setProgress(90);
        waitFor(() -> brightness(image(), 0, 512) > before * 1.3f);

        MultiSeekBar tgc = activity.findViewById(R.id.tgcBar);
        float bottomBefore = brightness(image(), 470, 510);
        // Splits the track height into 25 units; the touches at 23.5 units sit near its bottom.
        float row = tgc.getHeight() / 25f;
        touch(tgc, MotionEvent.ACTION_DOWN, tgc.getWidth() - 1, row * 23.5f);
        touch(tgc, MotionEvent.ACTION_MOVE, tgc.getWidth() - 1, row * 23.5f);
        touch(tgc, MotionEvent.ACTION_UP, tgc.getWidth() - 1, row * 23.5f);
        // Reads the TGC array of the probe held by the start screen class, not the probe object's
        // fields, with a tolerance of 0.05.
        assertEquals(1f, uniqueProbeTgc()[11], 0.05);
        waitFor(() -> brightness(image(), 470, 510) > bottomBefore * 1.3f);

        // a pinch zooms the live image and the next frames keep the zoom; a drag pans it
        UsImageView us = activity.findViewById(R.id.usImageView);
        // Half-span grows from 40 to 120, so the fingers move from 80 to 240 pixels apart.
        pinch(us, us.getWidth() / 2f, us.getHeight() / 2f, 40, 120);
        float zoom = us.saveScale;
        assertTrue(zoom > 1.2f);
        waitForNewFrame();
        // The zoom must survive a new frame being set on the view.
        assertEquals(zoom, us.saveScale, 0.001);
        float[] m = new float[9];
        us.getUsImageMatrix().getValues(m);
        float panX = m[2];
        touch(us, MotionEvent.ACTION_DOWN, 300, 200);
        touch(us, MotionEvent.ACTION_MOVE, 360, 200);
        touch(us, MotionEvent.ACTION_UP, 360, 200);
        us.getUsImageMatrix().getValues(m);
        // A 60-pixel drag to the right must raise the horizontal translation.
        assertTrue(m[2] > panX);
        activity.findViewById(R.id.btnCentreLine).performClick();

        // the scan screen opened again shows the moved TGC row at the right end of its track
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity2.class, new Intent(activity, MainActivity2.class)).setup();
        MultiSeekBar again = controller.get().findViewById(R.id.tgcBar);
        idle(100);
        // progressArray is private, so reflection reads the thumb positions, keyed by row index.
        java.util.Map<Integer, Float> thumbs = org.robolectric.util.ReflectionHelpers.getField(again, "progressArray");
        // Row 11 must sit past 90 % of the track width while row 0 stays below 60 %.
        assertTrue(thumbs.get(11) > again.getWidth() * 0.9f);
        assertTrue(thumbs.get(0) < again.getWidth() * 0.6f);
    }

    private static float[] uniqueProbeTgc() {
        return DeviceConnActivity.uniqueProbe.getTgcArray();
    }

    @Test
    public void pickedPresetIsAppliedRememberedAndTheDefaultSettingHonouredAtStart() throws Exception {
        // user settings: start with the last preset used; then OB Mid-Late picked, and the app started again
        UserSettingsActivityTest.choose(UserSettingsActivityTest.open(UserSettingsActivityTest.settingsIntentFromUserMenu()), R.id.sp_default_preset, 1);
        // The settings choice is made before this open, so the scan screen reads it at start.
        open();
        ((Spinner) activity.findViewById(R.id.spinnerPreset)).setSelection(1);
        // Gives the looper time to deliver the spinner's selection before the apply flag is
        // polled.
        idle(50);
        // The screen is destroyed only after the preset finishes applying.
        waitFor(() -> !Probe.isPresetApplyGoing);
        controller.pause().stop().destroy();
        new DeviceConnJobsTest().restartApp();
        open();
        Spinner presets = activity.findViewById(R.id.spinnerPreset);
        assertEquals("OB Mid-Late", presets.getSelectedItem());
        assertEquals(14f, Probe.getDepth(), 0.01);

        presets.setSelection(2);
        idle(50);
        assertEquals(10f, Probe.getDepth(), 0.01);
        assertEquals(5f, Probe.getFreq(), 0.01);
        assertEquals("4703_47103", Probe.activityPrefs.getString("LastPreset_71", ""));
        waitFor(() -> !Probe.isPresetApplyGoing);
    }

    @Test
    public void theFreezeTimerChosenInTheUserSettingsIsTheProbesAtStart() throws Exception {
        // The choice is saved before the screen opens, so the probe gets the freeze timer as it
        // starts.
        UserSettingsActivityTest.choose(UserSettingsActivityTest.open(UserSettingsActivityTest.settingsIntentFromUserMenu()), R.id.sp_freeze_timer, 1);
        open();
        // getFreezeTimer's value is cast to int for an exact comparison.
        assertEquals(3, (int) DeviceConnActivity.uniqueProbe.getFreezeTimer());
    }

    @Test
    public void batteryAndTemperatureIconsAndTooLowBatteryStopsTheScan() throws Exception {
        // Readings are set before open, so the first status update already carries them.
        probe.battery = 30;
        probe.temperature = 55;
        open();
        ImageView battery = activity.findViewById(R.id.imgBattery);
        ImageView temperature = activity.findViewById(R.id.imgTemperature);
        // Checks the resource each icon drawable was created from, since drawables themselves
        // cannot be compared by content.
        waitFor(() -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.icon_battery_50
                && shadowOf(temperature.getDrawable()).getCreatedFromResId() == R.drawable.temp_high);

        // Lowering the battery while scanning must stop the scan and close the screen.
        probe.battery = 3;
        waitFor(() -> activity.isFinishing());
        assertFalse(probe.live);
        assertEquals(R.string.status_battery_level_toolow, Probe.AlertTempAndBattery);
        // Reads the next activity the scan screen started, which must be the start screen.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceConnActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void patientAndDicomScreensOpenWithTheirExtras() throws Exception {
        open();
        activity.findViewById(R.id.btnPatient).performClick();
        // The patient screen is not launched automatically; the test builds it from this intent.
        Intent patient = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientActivity.class.getName(), patient.getComponent().getClassName());
        assertTrue(patient.getBooleanExtra("From_MainActivity2", false));
        // Stopping the scan screen while the patient screen is in front follows the normal
        // lifecycle, so the restart below refreshes the title.
        controller.pause().stop();
        PatientActivity edit = Robolectric.buildActivity(PatientActivity.class, patient).setup().get();
        PatientActivityTest.type(edit, R.id.edtMrn, "MRN-7");
        PatientActivityTest.type(edit, R.id.edtLastName, "Doe");
        edit.findViewById(R.id.imgSave).performClick();
        // The title must show the newly saved patient after the screen comes back.
        controller.restart().resume();
        assertEquals("MRN-7", ((TextView) activity.findViewById(R.id.txtScanTitle)).getText().toString());

        // Set true so the tap can be seen to clear it.
        SavedExamActivity.isFromSavedExamActivityPage = true;
        activity.findViewById(R.id.btnDicom).performClick();
        Intent dicom = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendDicomServerActivity.class.getName(), dicom.getComponent().getClassName());
        assertTrue(dicom.getExtras().containsKey("Re_SSID"));
        // Opening DICOM from the scan screen resets this static flag.
        assertFalse(SavedExamActivity.isFromSavedExamActivityPage);
    }

    @Test
    public void leavingReleasesTheProbeAndTheNextScanRestoresPresetAndMode() throws Exception {
        open();
        ((Spinner) activity.findViewById(R.id.spinnerPreset)).setSelection(2);
        // Lets the preset selection take effect before the mode changes.
        idle(50);
        activity.findViewById(R.id.btnModeM).performClick();
        waitFor(() -> Probe.getMode() == Probe.EnumMode.MODE_M);

        // Back must finish the screen and stop the probe's scanning.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(probe.live);
        assertEquals(R.string.scan_disconnected, Probe.AlertDisConnect);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceConnActivity.class.getName(), back.getComponent().getClassName());
        // assertEquals on the whole flag set means no other flag may be present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags());
        assertTrue(Probe.restorePreset);
        assertEquals(4703, Probe.restoreDBPartID);

        // the start screen connects again: a fresh probe session, in B mode
        ProbeStandIn.reset();
        // The earlier probe object no longer receives commands after the reset, so the field is
        // refreshed.
        probe = ProbeStandIn.get().scan;
        // Cleared so the next open starts from no probe, like a fresh connect.
        DeviceConnActivity.uniqueProbe = null;
        open();
        assertEquals("Kidney", ((Spinner) activity.findViewById(R.id.spinnerPreset)).getSelectedItem());
        // Preset and mode must both come back on the new session, and the probe must be scanning.
        waitFor(() -> probe.mode == 1 && Probe.getMode() == Probe.EnumMode.MODE_M && probe.live);
    }

    @Test
    public void lostLinkReturnsToTheStartScreenToReconnectTheSameProbe() throws Exception {
        open();
        waitForNewFrame();
        // Simulates the link failing while frames are arriving.
        ProbeStandIn.get().sendScan(com.bradatra.leltekultrasound.LelJNI.ON_CONNECTION_ERROR, 0);
        waitFor(() -> activity.isFinishing());
        // The stop reason and the reconnect flag tell the start screen to reconnect to the same
        // probe.
        assertEquals(R.string.scan_link_lost, Probe.AlertReasonOfStop);
        assertTrue(Probe.reConnectSameSSID);
        assertFalse(probe.live);
    }

    @Test
    public void backgroundArmsTheExitTimerWhichShutsTheAppDown() throws Exception {
        open();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Going to the background arms the exit timer.
        controller.pause().stop();
        // Advances the looper clock by 240000 ms, four minutes; no real time passes.
        idle(4 * 60_000);
        // Coming back to the foreground before the timer fires must disarm it.
        controller.restart().resume();
        // Six minutes have now passed since the first stop, with the screen in the foreground for
        // the last two.
        idle(2 * 60_000);
        // Nothing started, so the timer is longer than four minutes and resuming cancelled it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        controller.pause().stop();
        // Five minutes in the background must fire the timer, so its delay is more than four
        // minutes and at most five.
        idle(5 * 60_000);
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
    }
}
