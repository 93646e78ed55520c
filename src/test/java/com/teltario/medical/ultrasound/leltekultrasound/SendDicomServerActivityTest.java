/*
 * Drives SendDicomServerActivity under Robolectric against local dcmtk storescp processes started
 * by StoreScp, covering the server list, uploading exported exam images and ending an exam.
 * Dialogs are reached through StoreScp.latest(), and StoreScp.waitFor keeps running the main
 * looper while the app's network threads connect and send. Stored server settings are read back
 * through the PrefrenceData singleton. In the upload tests an exam is saved and exported first
 * with the PatientActivityTest, MeasureTest and SavedExamActivityTest helpers, and only then is
 * the DICOM screen opened, because connecting to a store server is what sends the queued files.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.teltario.medical.ultrasound.leltekultrasound.StoreScp.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extends MeasureTest for its open(...) helper and the measure activity field used to save images.
 */
public class SendDicomServerActivityTest extends MeasureTest {

    /**
     * Application used to build intents and to read the app's strings for toast and label checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Settings store where the screen keeps server names and the DICOM export queue.
     */
    private final PrefrenceData prefs = PrefrenceData.getInstance();

    @Test
    public void storeServersAreAddedEditedTestedSyncedAndDeleted() throws Exception {
        StartApp.launch();
        // Opened with try-with-resources so the storescp process is destroyed even when an
        // assertion fails.
        try (StoreScp scp = new StoreScp(true)) {
            SendDicomServerActivity a = dicomScreen();
            a.findViewById(R.id.DicomSendServerSetting).performClick();
            // The positive button of the server list adds a new server and opens the edit dialog.
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AlertDialog edit = latest();
            // a comma would split the name in the stored lists
            set(edit, R.id.edtServerName, "PACS, East");
            set(edit, R.id.edtLocalAETitle, "US1");
            set(edit, R.id.edtRemoteAETitle, "SRV");
            set(edit, R.id.edtIP, "127.0.0.1");
            set(edit, R.id.edtPort, String.valueOf(scp.port));
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The comma is dropped from the stored name, and adding a server does not make it the
            // store server.
            assertEquals("PACS East", prefs.getServerName());
            assertEquals("", prefs.getServerNameSendDICOMLast());

            // Editing makes it the store server and connects
            latest().getListView().performItemClick(null, 0, 0);
            edit = latest();
            set(edit, R.id.edtServerName, "PACS 2");
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The title shows the plain name only once the connection succeeds; before that it
            // carries a "(Not Connected)" suffix.
            StoreScp.waitFor(() -> "PACS 2".equals(text(a, R.id.txvSendServerTableTitleContent)));
            assertEquals("SRV", text(a, R.id.txvSendServerTableAETitleContent));

            a.findViewById(R.id.DicomSendServerSetting).performClick();
            latest().getListView().performItemClick(null, 0, 0);
            edit = latest();
            // The neutral button of the edit dialog tests the connection, and a success toast
            // confirms it.
            edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            StoreScp.waitFor(() -> app.getString(R.string.scu_response_success).equals(ShadowToast.getTextOfLatestToast()));

            a.findViewById(R.id.DicomSendServerSync).performClick();
            // Sync first drops the connection, which the suffix shows, and then reconnects in the
            // background.
            assertEquals("PACS 2 (Not Connected)", text(a, R.id.txvSendServerTableTitleContent));
            StoreScp.waitFor(() -> "PACS 2".equals(text(a, R.id.txvSendServerTableTitleContent)));

            // picked as the worklist server too, on the worklist screen
            WorklistActivity worklist = Robolectric.buildActivity(WorklistActivity.class,
                    new Intent(app, WorklistActivity.class).putExtra("NewWrklistdata", true)).setup().get();
            worklist.findViewById(R.id.DicomWorklistSetting).performClick();
            latest().getListView().performItemClick(null, 0, 0);
            // Earlier success toasts from the DICOM screen are cleared so that the following wait
            // can only be met by the worklist screen's own connection.
            ShadowToast.reset();
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("PACS 2", prefs.getServerNameLast());
            // the worklist screen connects to it before the server stops
            StoreScp.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.scu_init_server_success)));

            // Deleting the store server clears its current-server keys, not the worklist's
            edit.findViewById(R.id.imgBtnDelete).performClick();
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the deletion posts before the stored keys are checked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("", prefs.getServerName());
            assertEquals("", prefs.getServerNameSendDICOMLast());
            assertEquals("", prefs.getIPSendDICOMLast());
            // The same server stays picked for the worklist, so only the store server's keys are
            // cleared.
            assertEquals("PACS 2", prefs.getServerNameLast());
        }
    }

    @Test
    public void exportedImagesAreUploadedWithThePatientsTagsAndRemoved() throws Exception {
        PatientActivity patient = PatientActivityTest.patient("MRN9", "Doe");
        PatientActivityTest.type(patient, R.id.edtFirstName, "Jane");
        // The month argument 2 is expected to appear as 03 in the uploaded birth date tag
        // 19800314, so the helper's month counts from zero.
        PatientActivityTest.birthday(patient, 1980, 2, 14);
        ((Spinner) patient.findViewById(R.id.spnSex)).setSelection(1);
        PatientActivityTest.type(patient, R.id.edtAccession_no, "ACC7");
        patient.findViewById(R.id.imgSave).performClick();
        open(DeviceConnJobsTest.PROBE);
        activity.findViewById(R.id.btnSave).performClick();
        // file names count whole seconds
        Thread.sleep(1000);
        activity.findViewById(R.id.btnSave).performClick();
        exportDicom();
        // Two saved images give two queued export files.
        assertEquals("2", prefs.getDICOMExportFeature("dicom_export_file_total_num"));
        // The queue holds the file paths as one comma-separated string.
        String[] queued = prefs.getDICOMExportFeature("dicom_export_file_path").split(",");

        // One server accepts the app's JPEG files and the other accepts only uncompressed data, so
        // it refuses them.
        try (StoreScp scp = new StoreScp(true); StoreScp refusing = new StoreScp(false)) {
            SendDicomServerActivity a = dicomScreen();
            scp.pick(a);
            StoreScp.waitFor(() -> app.getString(R.string.scu_send_all_dcm_complete).equals(text(a, R.id.txvSendServerProgress)));
            // Picking the server connects it and sends the whole queue.
            assertEquals(2, scp.received().length);
            String tags = StoreScp.dump(scp.received()[0]);
            // Each patient tag is matched in its bracketed dcmdump form.
            for (String tag : new String[]{"[MRN9]", "[Doe^Jane]", "[19800314]", "[F]", "[ACC7]", "[US]"}) {
                assertTrue(tag + " in " + tags, tags.contains(tag));
            }
            // Files that were uploaded are deleted from disk.
            assertFalse(new File(queued[0]).exists());
            assertFalse(new File(queued[1]).exists());
            // the connection closed after the last file: Home says so
            while (shadowOf(a).getNextStartedActivity() != null) ;
            a.findViewById(R.id.DicomHome).performClick();
            // The default of true makes the check fail when the extra is missing.
            assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("DICOMServerConnectivity", true));

            // A server that refuses the files: the failure shows and the files stay
            exportDicom();
            refusing.pick(a);
            StoreScp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.scu_send_dcm_fail) + "-"));
            // No file reaches the refusing server, and the queued file is still there afterwards.
            assertEquals(0, refusing.received().length);
            assertTrue(new File(queued[0]).exists());
        }
    }

    @Test
    public void aQueueLeftBeforeAnyConnectIsNotSentOnTheNextConnect() throws Exception {
        PatientActivityTest.patient("MRN8", "Left").findViewById(R.id.imgSave).performClick();
        open(DeviceConnJobsTest.PROBE);
        activity.findViewById(R.id.btnSave).performClick();
        exportDicom();
        // no server yet: the connect fails and the user leaves with the back arrow
        SendDicomServerActivity first = dicomScreen();
        // With no server configured yet, the first connect attempt fails.
        StoreScp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.scu_init_server_fail)));
        first.findViewById(R.id.DicomHomeBack).performClick();

        Throwable[] thrown = new Throwable[1];
        // Exceptions on the app's worker threads would not fail the test on their own, so they are
        // captured here and checked later.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        try (StoreScp scp = new StoreScp(true)) {
            SendDicomServerActivity a = dicomScreen();
            scp.pick(a);
            StoreScp.waitFor(() -> app.getString(R.string.scu_init_server_success).equals(ShadowToast.getTextOfLatestToast()));
            // Runs delayed main-looper tasks for two seconds, and the sleep that follows gives the
            // worker threads time to act on the new connection.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            Thread.sleep(500);
            assertNull(thrown[0]);
            // The export queued before the failed first connect is not uploaded.
            assertEquals(0, scp.received().length);
        } finally {
            // Restores the default handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void endExamClosesTheExamAndRestartsTheStartScreen() throws Exception {
        StartApp.launch();
        PatientInfo info = new PatientInfo(app);
        // Stores the current patient's row id, so the exam record can be read back after the
        // current index has been cleared.
        long id = info.getPatientInfo(CurrentPatientInfo.getPatientId()).get_patientId();
        SendDicomServerActivity a = dicomScreen();
        // No server is set up, so the screen's connect attempt fails before End Exam is used.
        StoreScp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.scu_init_server_fail)));
        while (shadowOf(a).getNextStartedActivity() != null) ; // the start screen's own

        a.findViewById(R.id.txvEndExam).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceConnActivity.class.getName(), next.getComponent().getClassName());
        // The start screen is opened as a fresh task with exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        // The probe name passed to dicomScreen is handed on so the start screen reconnects to it.
        assertEquals("PROBE-1", next.getStringExtra("Re_SSID"));
        assertTrue(next.getBooleanExtra("Force_Connect_SSID", false));
        assertTrue(a.isFinishing());
        // Ending the exam records a nonzero duration on the patient's record.
        assertTrue(info.getPatientInfo(id).get_duration() > 0);
        // Once the exam is closed there is no current patient to update.
        assertFalse(info.updateCurrentPatientIndex());
    }

    /**
     * Builds and runs the DICOM screen through setup(), which connects to the stored store server,
     * if any, as the screen opens.
     */
    private SendDicomServerActivity dicomScreen() {
        Intent intent = new Intent(app, SendDicomServerActivity.class).putExtra("Re_SSID", "PROBE-1");
        return Robolectric.buildActivity(SendDicomServerActivity.class, intent).setup().get();
    }

    /** DICOM export of the exam from the saved exams, single frames. */
    private static void exportDicom() throws Exception {
        SavedExamActivityTest.export(SavedExamActivityTest.review(), 3);
    }

    /**
     * Sets one text field of a dialog by view id.
     */
    private static void set(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /**
     * Reads a label of the DICOM screen as plain text.
     */
    private static String text(SendDicomServerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
