/*
 * Robolectric tests of the scan screen that MeasureTest opens: PW Doppler sound, screen recording
 * into an exam video, and importing a saved image to show beside the live one. The PW test taps
 * the AudioTrack shadow to collect every PCM byte and splits it into left and right channels. The
 * recording test answers the capture permission with captureGrant, a hand-built projection token,
 * and starts the capture service itself. The import tests save twice, pass through
 * BrowseFileActivity with importFrom, and compare what the imported view draws with the live view.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.widget.Button;
import android.widget.ListView;
import android.media.AudioTrack;
import android.os.Looper;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.teltario.medical.ultrasound.leltekultrasound.helper.JsonData;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.pwaudio.AudioTrackManager;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen's recording, split-screen import and PW audio; PW and import on the scan screen a
 * QR-connected probe opens at 100 % (after its loading handed the audio buffer to the probe).
 */
public class ScanScreenRecordImportAudioTest extends MeasureTest {

    @Test
    public void pwModePlaysTheProbesDopplerSound() throws Exception {
        // Collects every PCM byte written to any AudioTrack while the listener is registered;
        // writes and reads synchronize on this stream because the audio may be written from
        // another thread.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            open("LU1-47-0001");
            // Gives the probe time to produce frames, so a sound outside PW mode would have had
            // the chance to show up before the assertion.
            Thread.sleep(300);
            assertEquals("no sound outside PW mode", 0, written.size());

            activity.findViewById(R.id.btnModePW).performClick();
            // a few of the probe's 50 ms stretches of 16-bit stereo
            waitFor(() -> written.size() >= 3 * 1600);
            // The shared track must be playing and not just written to;
            // AudioTrackManager.audioTrack is the instance the app plays PW sound through.
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, AudioTrackManager.audioTrack.getPlayState());
            ByteBuffer pcm;
            synchronized (written) {
                // Native order matches how the 16-bit samples were laid into the byte stream, so
                // getShort reads them back unchanged.
                pcm = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.nativeOrder());
            }
            int loudLeft = 0, loudRight = 0;
            // Steps one 4-byte frame at a time: the short at i is the left sample and the one at i
            // + 2 is the right; a magnitude above 1000 counts as loud.
            for (int i = 0; i + 4 <= pcm.limit(); i += 4) {
                if (Math.abs(pcm.getShort(i)) > 1000) loudLeft++;
                if (Math.abs(pcm.getShort(i + 2)) > 1000) loudRight++;
            }
            assertTrue("forward flow heard on the left", loudLeft > 100);
            assertEquals("no reverse flow on the right", 0, loudRight);
        } finally {
            // Removing the listener in finally stops later tests from feeding bytes into this
            // test's stream even if an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /** What the system's capture dialog returns: a grant holding a projection token. */
    static Intent captureGrant() {
        // A Binder stands in for the token from the system capture dialog; its queryLocalInterface
        // hands back a local IMediaProjection, so an AIDL asInterface on it uses that object
        // instead of making remote calls.
        Binder token = new Binder() {
            final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                    IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                        // The proxy answers by method name: asBinder gives back the enclosing
                        // Binder (this in the lambda is the anonymous Binder), the projection
                        // reports itself valid and able to project video, the virtual display
                        // flags pass through unchanged, and anything else gets false, 0 or null
                        // according to its return type.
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
        // This is the extra name under which the platform's projection manager looks for the token
        // in the dialog's result.
        grant.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return grant;
    }

    /**
     * Counts the entries of a comma-separated list; an empty list must give 0 because splitting ""
     * yields one empty element, while "a,b" gives 2.
     */
    private static int entries(String list) {
        return list.isEmpty() ? 0 : list.split(",").length;
    }

    @Test
    public void aRecordingBecomesAVideoOfTheExam() throws Exception {
        open();
        // A snapshot before recording, so that each per-image list can later be checked to have
        // grown by exactly one.
        PatientModel before = new PatientInfo(activity).getPatientInfo(CurrentPatientInfo.getPatientId());
        Button record = activity.findViewById(R.id.btnRecord);
        record.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScreenRecordUtils.REQUEST_MEDIA_PROJECTION, asked.requestCode);
        // Recording asks for screen capture permission with REQUEST_MEDIA_PROJECTION; the test
        // answers with RESULT_OK and the hand-built grant.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, captureGrant());
        // the host starts no service itself: run the one the scan screen started
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds the service from the intent the scan screen started, then creates it and delivers
        // one start command, which is what begins the capture.
        Robolectric.buildService(CaptureScreenService.class, service).create().startCommand(0, 1);
        // The button label turning to stop is the sign that recording has started; stopping before
        // that would find nothing recorded.
        waitFor(() -> record.getText().toString().equals(activity.getString(R.string.scan_record_stop)));

        record.performClick();
        waitFor(() -> record.getText().toString().equals(activity.getString(R.string.scan_record)));
        PatientModel exam = new PatientInfo(activity).getPatientInfo(CurrentPatientInfo.getPatientId());
        String[] paths = exam.get_imagePath().split(",");
        // The video is added after any earlier images, so it must be the last entry of the image
        // path list.
        String video = paths[paths.length - 1];
        assertTrue(video, video.endsWith(".mp4") && new File(video).isFile());
        // the video has its entry in the per-image lists too
        assertEquals(entries(before.get_imagePath()) + 1, paths.length);
        assertEquals(entries(before.get_pixelSpacing()) + 1, entries(exam.get_pixelSpacing()));
        assertEquals(entries(before.get_reviewReEditInfoPath()) + 1, entries(exam.get_reviewReEditInfoPath()));
    }

    /** From the scan screen: browse, open the patient's folder, import the named image, come back. */
    private void importFrom(String image) {
        // Import opens BrowseFileActivity through an intent, which the test builds by hand.
        activity.findViewById(R.id.btnImport).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        BrowseFileActivity files = Robolectric.buildActivity(BrowseFileActivity.class, browse).setup().get();
        ListView list = files.findViewById(R.id.lvBrowseList);
        // At the top level the browser lists one entry, the patient folder; opening it lists the
        // two images just saved.
        assertEquals(1, files.theNamesOfFiles.size());
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, files.theNamesOfFiles.size());
        // Taps the row of the named file; this relies on every row being laid out as a child, so
        // that the list position equals the child index.
        list.getChildAt(files.theNamesOfFiles.indexOf(image)).findViewById(R.id.ItemBrowse).performClick();
        // Choosing a file closes the browser, and pausing and resuming the scan screen mirrors
        // returning to it, which is when it shows the import.
        assertTrue(files.isFinishing());
        controller.pause().resume();
    }

    /** Saves twice with the Save image button and imports the first: it shows beside the live image. */
    private UsImageView saveTwiceAndImportTheFirst() throws Exception {
        activity.findViewById(R.id.btnSave).performClick();
        // file names count whole seconds
        Thread.sleep(1000);
        activity.findViewById(R.id.btnSave).performClick();
        // saved[length - 2] is the first of the two images just saved, so the image imported is
        // not the one saved last.
        String[] saved = new PatientInfo(activity).getPatientInfo(CurrentPatientInfo.getPatientId()).get_imagePath().split(",");
        importFrom(new File(saved[saved.length - 2]).getName());
        UsImageView imported = activity.findViewById(R.id.usImageViewImport);
        assertEquals(android.view.View.VISIBLE, imported.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // Both views are drawn before their bitmaps are read, and the imported image must come out
        // at the live image's width.
        draw(imported);
        draw(us);
        assertEquals(((BitmapDrawable) us.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) imported.getDrawable()).getBitmap().getWidth());
        return imported;
    }

    @Test
    public void savedImagesAreListedForImportAndOneShowsBesideTheLiveOneWithWhatWasDrawn() throws Exception {
        // Mounted external storage is needed for the browser to list the saved files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("LU1-47-0001");
        // Places a distance measurement on the live image, so that the saved image carries it into
        // its stored measurement data.
        tap(openPopup(), R.id.tvDistance);
        JSONObject shown = saveTwiceAndImportTheFirst().getAllExportJsonMeasure().get(0);
        JSONObject distance = us.getAllExportJsonMeasure().get(0);
        // The imported view rebuilds the measurement from the saved data: the second point must
        // match exactly and the distance within 0.01.
        assertEquals(distance.getString(JsonData.DIST_POINT2_X), shown.getString(JsonData.DIST_POINT2_X));
        assertEquals(Float.parseFloat(distance.getString(JsonData.DISTANCE)), Float.parseFloat(shown.getString(JsonData.DISTANCE)), 0.01);

        // the bladder preset's import reads its settings as text: the right line comes back with its length
        startTools("Bladder", R.id.tvVolumeR);
        // the first frame of the preset's depth
        waitFor(() -> ((BitmapDrawable) us.getDrawable()).getBitmap().getWidth() == Probe.getImageWidthPx());
        // Saving and importing again must bring that text line back unchanged on the imported
        // view.
        String line = saveTwiceAndImportTheFirst().getAllExportText().get(0);
        assertEquals(us.getAllExportText().get(0), line);
    }
}
