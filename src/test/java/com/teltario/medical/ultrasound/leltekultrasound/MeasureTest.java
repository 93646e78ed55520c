package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.leltekultrasound.ProbeScan;
import com.bradatra.leltekultrasound.ProbeStandIn;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.customview.PopupwindowMeasure;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the scan screen's measuring tests: the scan screen opened as the start screen
 * opens it, the measure popup as the user taps it, and the image's own geometry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class MeasureTest {

    protected MainActivity2 activity;
    protected UsImageView us;
    protected ProbeScan probe;
    protected ActivityController<MainActivity2> controller;

    @Before
    public void setUp() {
        ProbeStandIn.reset();
        probe = ProbeStandIn.get().scan;
        DeviceConnActivity.uniqueProbe = null;
        Probe.restorePreset = false;
        new PatientInfo(RuntimeEnvironment.getApplication()).deletePatientIndex();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        new DeviceConnJobsTest().restartApp();
        // the images saved joined the exam in progress; it ends here, as it began in setUp
        new PatientInfo(RuntimeEnvironment.getApplication()).deletePatientIndex();
    }

    protected void open() throws InterruptedException {
        ActivityController<DeviceConnActivity> start = Robolectric.buildActivity(DeviceConnActivity.class, launch()).setup();
        Probe.mUIFeature = new UIFeature(Probe.getProbeType());
        open(start, new Intent(start.get(), MainActivity2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** Connects the named probe by its QR code on the start screen and opens the scan screen it starts. */
    protected void open(String probeName) throws Exception {
        new DeviceConnJobsTest().restartApp();
        probe = ProbeStandIn.get().scan;
        ActivityController<DeviceConnActivity> start = Robolectric.buildActivity(DeviceConnActivity.class, launch()).setup();
        DeviceConnJobsTest.qrConnect(start.get(), probeName);
        DeviceConnJobsTest.runUntil(start.get()::isFinishing, 20);
        Intent scanView;
        do scanView = shadowOf(start.get()).getNextStartedActivity();
        while (!scanView.getComponent().getClassName().equals(MainActivity2.class.getName()));
        open(start, scanView);
    }

    static Intent launch() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private void open(ActivityController<DeviceConnActivity> start, Intent scanView) throws InterruptedException {
        start.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity2.class, scanView).setup();
        activity = controller.get();
        us = activity.findViewById(R.id.usImageView);
        waitFor(() -> us.getDrawable() != null);
    }

    /** Records the screen with the record button; the host runs the capture service the scan screen starts. */
    protected void record() throws Exception {
        Button record = activity.findViewById(R.id.btnRecord);
        record.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, ScanScreenRecordImportAudioTest.captureGrant());
        Robolectric.buildService(CaptureScreenService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> record.getText().toString().equals(activity.getString(R.string.scan_record_stop)));
        record.performClick();
        waitFor(() -> record.getText().toString().equals(activity.getString(R.string.scan_record)));
    }

    /** End Exam on the DICOM screen the scan screen opens: the next patient's images start a new exam. */
    protected void endExam() throws Exception {
        activity.findViewById(R.id.btnDicom).performClick();
        SendDicomServerActivity dicom = Robolectric.buildActivity(SendDicomServerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // no store server is set: its connect fails first
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(dicom.getString(R.string.scu_init_server_fail)));
        dicom.findViewById(R.id.txvEndExam).performClick();
        DeviceConnJobsTest.answer(DialogInterface.BUTTON_POSITIVE);
        controller.pause().stop().destroy();
        controller = null;
    }

    /** Types a label on the image with the annotate button. */
    protected void label(String text) {
        activity.findViewById(R.id.btnAnnotate).performClick();
        idle(50);
        EditText box = activity.findViewById(R.id.edtAnnotate);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The body-mark button's icons of the preset's part, laid out as the dialog shows them. */
    protected RecyclerView bodyMarks() {
        activity.findViewById(R.id.btnBodyMark).performClick();
        idle(50);
        RecyclerView grid = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bodymark_recyclerview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 600, 400);
        return grid;
    }

    protected void freeze() throws InterruptedException {
        activity.findViewById(R.id.btnFreeze).performClick();
        waitFor(() -> !probe.live);
        idle(50);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the measure button and returns the popup's view. */
    protected View openPopup() {
        activity.findViewById(R.id.btnMeasure).performClick();
        return popup().getContentView();
    }

    /** Chooses the preset in the scan screen's spinner, then taps each tool; opens the popup for each. */
    protected void startTools(String preset, int... ids) {
        Spinner presets = activity.findViewById(R.id.spinnerPreset);
        for (int i = 0; i < presets.getCount(); i++) if (preset.equals(presets.getItemAtPosition(i))) presets.setSelection(i);
        idle(50);
        assertEquals(preset, presets.getSelectedItem());
        for (int id : ids) tap(openPopup(), id);
        draw(us);
    }

    protected PopupwindowMeasure popup() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "measuring"), "popup");
    }

    /** Taps a tool in the popup (it closes), then opens the popup again for the next. */
    protected void tap(View popupView, int id) {
        assertEquals(View.VISIBLE, popupView.findViewById(id).getVisibility());
        popupView.findViewById(id).performClick();
    }

    protected float[] matrixValues() {
        float[] v = new float[9];
        us.getUsImageMatrix().getValues(v);
        return v;
    }

    /** The image's own cm per screen pixel at the current zoom. */
    protected double cmPerPx() {
        return ReflectionHelpers.callInstanceMethod(us, "getCmPerPx", ReflectionHelpers.ClassParameter.from(float[].class, matrixValues()));
    }

    /** Screen length of a segment between two image points. */
    protected double screenLength(float x1, float y1, float x2, float y2) {
        float[] v = matrixValues();
        return Math.hypot((x2 - x1) * v[Matrix.MSCALE_X], (y2 - y1) * v[Matrix.MSCALE_Y]);
    }

    protected double screenLength(Point a, Point b) {
        return screenLength(a.x, a.y, b.x, b.y);
    }

    protected double screenLength(PointF a, PointF b) {
        return screenLength(a.x, a.y, b.x, b.y);
    }

    protected float screenX(float x) {
        return x * matrixValues()[Matrix.MSCALE_X] + matrixValues()[Matrix.MTRANS_X];
    }

    protected float screenY(float y) {
        return y * matrixValues()[Matrix.MSCALE_Y] + matrixValues()[Matrix.MTRANS_Y];
    }

    /** Draws the image view once, as the screen does, so the tools compute their values. */
    protected void draw(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    protected static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger drag on the view from one screen point to another. */
    protected static void drag(View v, float x1, float y1, float x2, float y2) {
        touch(v, MotionEvent.ACTION_DOWN, x1, y1);
        touch(v, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x2, y2);
        touch(v, MotionEvent.ACTION_UP, x2, y2);
    }

    protected static float floatOf(JSONObject o, String key) throws Exception {
        return Float.parseFloat(o.getString(key));
    }

    protected String result() {
        return ((TextView) activity.findViewById(R.id.txtMeasureResult)).getText().toString();
    }
}
