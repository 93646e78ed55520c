package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.widget.Button;
import android.widget.ListView;
import android.media.AudioTrack;
import android.os.Looper;

import com.bradatra.leltekultrasound.ProbeStandIn;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.teltario.medical.ultrasound.leltekultrasound.helper.JsonData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.ScreenSplitHelper;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.pwaudio.AudioTrackManager;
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
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static com.teltario.medical.ultrasound.leltekultrasound.StoreScp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen's recording, split-screen import and PW audio, on the scan screen opened as the
 * start screen opens it at 100 % (after its loading handed the audio buffer to the probe).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScanScreenIssue12Test {

    private ActivityController<MainActivity2> controller;
    private MainActivity2 activity;

    @Before
    public void setUp() {
        ProbeStandIn.reset();
        DeviceConnActivity.uniqueProbe = null;
        Probe.restorePreset = false;
    }

    @After
    public void tearDown() {
        ProbeStandIn.reset();
    }

    private void open() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<DeviceConnActivity> start = Robolectric.buildActivity(DeviceConnActivity.class, launch).setup();
        // what the start screen's loading does before it opens the scan screen
        Probe.mUIFeature = new UIFeature(Probe.getProbeType());
        Probe.setAudioBuffer();
        Intent scanView = new Intent(start.get(), MainActivity2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        start.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity2.class, scanView).setup();
        activity = controller.get();
    }

    @Test
    public void pwModePlaysTheProbesDopplerSound() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            open();
            Thread.sleep(300);
            assertEquals("no sound outside PW mode", 0, written.size());

            activity.findViewById(R.id.btnModePW).performClick();
            // a few of the probe's 50 ms stretches of 16-bit stereo
            waitFor(() -> written.size() >= 3 * 1600);
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, AudioTrackManager.audioTrack.getPlayState());
            ByteBuffer pcm;
            synchronized (written) {
                pcm = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.nativeOrder());
            }
            int loudLeft = 0, loudRight = 0;
            for (int i = 0; i + 4 <= pcm.limit(); i += 4) {
                if (Math.abs(pcm.getShort(i)) > 1000) loudLeft++;
                if (Math.abs(pcm.getShort(i + 2)) > 1000) loudRight++;
            }
            assertTrue("forward flow heard on the left", loudLeft > 100);
            assertEquals("no reverse flow on the right", 0, loudRight);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /** What the system's capture dialog returns: a grant holding a projection token. */
    private static Intent captureGrant() {
        Binder token = new Binder() {
            final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                    IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                        switch (m.getName()) {
                            case "asBinder": return this;
                            case "canProjectVideo": case "isValid": return true;
                            case "applyVirtualDisplayFlags": return args[0];
                            default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                        }
                    });

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Intent grant = new Intent();
        grant.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return grant;
    }

    private static int entries(String list) {
        return list.isEmpty() ? 0 : list.split(",").length;
    }

    @Test
    public void aRecordingBecomesAVideoOfTheExam() throws Exception {
        open();
        PatientModel before = new PatientInfo(activity).getPatientInfo(CurrentPatientInfo.getPatientId());
        Button record = activity.findViewById(R.id.btnRecord);
        record.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScreenRecordUtils.REQUEST_MEDIA_PROJECTION, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, captureGrant());
        // the host starts no service itself: run the one the scan screen started
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(CaptureScreenService.class, service).create().startCommand(0, 1);
        waitFor(() -> record.getText().toString().equals(activity.getString(R.string.scan_record_stop)));

        record.performClick();
        waitFor(() -> record.getText().toString().equals(activity.getString(R.string.scan_record)));
        PatientModel exam = new PatientInfo(activity).getPatientInfo(CurrentPatientInfo.getPatientId());
        String[] paths = exam.get_imagePath().split(",");
        String video = paths[paths.length - 1];
        assertTrue(video, video.endsWith(".mp4") && new File(video).isFile());
        // the video has its entry in the per-image lists too
        assertEquals(entries(before.get_imagePath()) + 1, paths.length);
        assertEquals(entries(before.get_pixelSpacing()) + 1, entries(exam.get_pixelSpacing()));
        assertEquals(entries(before.get_reviewReEditInfoPath()) + 1, entries(exam.get_reviewReEditInfoPath()));
    }

    /** Saves an image as the scan screen's dual-screen save does: picture, raw image and settings. */
    private static void savedImage(String mrn, String name, Bitmap raw, int probeType) {
        ArrayList<JSONObject> settings = new ArrayList<>(Arrays.asList(
                JsonData.getTagValue("ProbeType", probeType + ""),
                JsonData.getDistance("Distance", 40, 30, 160, 30, 2.5f, Color.YELLOW)));
        ScreenSplitHelper.exportBrowsePic(RuntimeEnvironment.getApplication(), raw, mrn, name);
        ScreenSplitHelper.exportImportPic(RuntimeEnvironment.getApplication(), raw, mrn, name);
        ScreenSplitHelper.exportImportJsonText(RuntimeEnvironment.getApplication(), settings, mrn, name);
    }

    /** From the scan screen: browse, pick the patient's folder, import its one image, come back. */
    private void importFrom(String mrn) {
        activity.findViewById(R.id.btnImport).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        BrowseFileActivity files = Robolectric.buildActivity(BrowseFileActivity.class, browse).setup().get();
        ListView list = files.findViewById(R.id.lvBrowseList);
        shadowOf(list).performItemClick(files.theNamesOfFiles.indexOf(mrn));
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.ItemBrowse).performClick();
        assertTrue(files.isFinishing());
        controller.pause().resume();
    }

    @Test
    public void anImportedImageShowsBesideTheLiveOneWithItsMeasurements() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        Bitmap raw = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        raw.eraseColor(Color.DKGRAY);
        savedImage("MRN-7", "20261217_101010", raw, Probe.getProbeType());
        savedImage("MRN-8", "20261217_111111", raw, Probe.getProbeType() + 1);

        importFrom("MRN-7");
        UsImageView imported = activity.findViewById(R.id.usImageViewImport);
        assertEquals(android.view.View.VISIBLE, imported.getVisibility());
        Bitmap shown = ((BitmapDrawable) imported.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        ArrayList<JSONObject> measures = imported.getAllExportJsonMeasure();
        assertEquals(1, measures.size());
        assertEquals("160", measures.get(0).getString(JsonData.DIST_POINT2_X));

        // an image from another probe type is refused with the reason
        ShadowToast.reset();
        importFrom("MRN-8");
        assertEquals(activity.getString(R.string.import_cannot), ShadowToast.getTextOfLatestToast());
        assertNull(Probe.screenSplitImportImg);
    }
}
