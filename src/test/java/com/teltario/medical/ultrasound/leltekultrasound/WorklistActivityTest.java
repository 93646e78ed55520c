/*
 * Starts dcmtk's wlmscpfs once for the class, with three worklist items written as text dumps and
 * turned into files by dump2dcm, then drives WorklistActivity against it. The server process and
 * its port are static, so every test shares the same server and the same three items. Most tests
 * open the worklist screen with no server set up, wait for that first connect to fail, and then
 * add and pick the test server through StoreScp.addAndPick. The last test follows the real path
 * from the patient form to the worklist and back, and checks which fields a picked entry fills in.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import static com.teltario.medical.ultrasound.leltekultrasound.StoreScp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Worklist servers, search and pick, against dcmtk's wlmscpfs on 127.0.0.1 (AE title WLSCP). */
@RunWith(RobolectricTestRunner.class)
public class WorklistActivityTest {

    /**
     * Started in startServer and destroyed in stopServer; every test in the class uses this one
     * process.
     */
    private static Process server;
    private static int port;

    /** One worklist item as a dcmtk dump (the attributes wlmscpfs requires, and the 18 fields). */
    private static String item(String name, String id, String sex, String birth, String acc, String modality) {
        // The study instance UID is built from the id length and the accession hash, so the three
        // items get distinct UIDs; the (fffe,...) lines mark the start and end of the scheduled
        // step sequence item and the end of the sequence.
        return "(0008,0005) CS [ISO_IR 100]\n(0008,0050) SH [" + acc + "]\n(0008,0090) PN [REF^DOC]\n"
                + "(0010,0010) PN [" + name + "]\n(0010,0020) LO [" + id + "]\n(0010,0030) DA [" + birth + "]\n"
                + "(0010,0040) CS [" + sex + "]\n(0020,000d) UI [1.2.3." + id.length() + acc.hashCode() + "]\n"
                + "(0032,1060) LO [ABDOMEN]\n(0038,0010) LO [ADM7]\n(0040,1001) SH [RP1]\n(0040,1002) LO [PAIN]\n"
                + "(0040,1003) SH [LOW]\n(0040,0100) SQ\n(fffe,e000) -\n(0008,0060) CS [" + modality + "]\n"
                + "(0040,0001) AE [US1]\n(0040,0002) DA [20261217]\n(0040,0003) TM [093000]\n(0040,0004) DA [20261217]\n"
                + "(0040,0005) TM [100000]\n(0040,0006) PN [PERF^DOC]\n(0040,0007) LO [US ABD]\n(0040,0009) SH [SPS1]\n"
                + "(0040,0010) SH [STATION1]\n(fffe,e00d) -\n(fffe,e0dd) -\n";
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // wlmscpfs reads a folder named after the called AE title, and that folder must hold a
        // lockfile, so both are created here.
        File db = Files.createTempDirectory("wldb").toFile();
        File ae = new File(db, "WLSCP");
        assertTrue(ae.mkdir() && new File(ae, "lockfile").createNewFile());
        String[] items = {item("DOE^JANE^Q", "MRN123", "F", "19800102", "ACC001", "US"),
                item("DOE^JOHN", "MRN124", "M", "19750505", "ACC002", "US"),
                item("ROE^RICHARD", "MRN200", "M", "19600101", "ACC003", "US")};
        // Each dump is written to i.dump and converted to i.wl in the AE folder; a nonzero exit
        // code from dump2dcm fails the setup.
        for (int i = 0; i < items.length; i++) {
            File dump = new File(db, i + ".dump");
            try (FileWriter w = new FileWriter(dump)) {
                w.write(items[i]);
            }
            assertEquals(0, new ProcessBuilder("dump2dcm", dump.getPath(), new File(ae, i + ".wl").getPath())
                    .inheritIO().start().waitFor());
        }
        port = StoreScp.freePort();
        // serve returns only once the port accepts connections, so tests never start before the
        // server is ready.
        server = StoreScp.serve(port, "wlmscpfs", "-dfp", db.getPath(), String.valueOf(port));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static boolean toastStartsWith(String s) {
        // The latest toast is null before any toast is shown, so it is checked before the prefix
        // test.
        return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(s);
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog opened by the last click is already registered and shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    /** The worklist screen as the patient screen opens it for a new download. */
    private static WorklistActivity openForNewData() throws Exception {
        StartApp.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorklistActivity.class);
        intent.putExtra("NewWrklistdata", true);
        return Robolectric.buildActivity(WorklistActivity.class, intent).setup().get();
    }

    /** The test server added and picked in the screen's server dialog (the screen opened with none). */
    private static void useTestServer(WorklistActivity a) throws Exception {
        // The screen first tries the stored server; with none set up that attempt fails, and
        // waiting for it keeps its toast from being mistaken for the later success.
        waitFor(() -> toastStartsWith(a.getString(R.string.scu_init_server_fail)));
        StoreScp.addAndPick(a, R.id.DicomWorklistSetting, "Test", "US", "WLSCP", port);
        waitFor(() -> toastStartsWith(a.getString(R.string.scu_init_server_success)));
    }

    private static void search(WorklistActivity a, String name) {
        a.findViewById(R.id.lytWrklistServer).performClick();
        AlertDialog d = dialog();
        ((CheckBox) d.findViewById(R.id.cbPatientName)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.cbPatientID)).setChecked(false);
        type(d, R.id.edtPatientName, name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void serversAreAddedEditedTestedAndDeleted() throws Exception {
        WorklistActivity a = openForNewData();
        waitFor(() -> toastStartsWith(a.getString(R.string.scu_init_server_fail)));

        a.findViewById(R.id.DicomWorklistSetting).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog edit = dialog();
        type(edit, R.id.edtServerName, "Test");
        type(edit, R.id.edtLocalAETitle, "US");
        type(edit, R.id.edtRemoteAETitle, "WLSCP");
        type(edit, R.id.edtIP, "127.0.0.1");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A server cannot be saved with an empty port.
        assertEquals(a.getString(R.string.scu_no_empty_port), ShadowToast.getTextOfLatestToast());
        // Port 1 is accepted and saved, though nothing listens on it.
        type(edit, R.id.edtPort, "1");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Test", PrefrenceData.getInstance().getServerName());
        // Adding a server alone does not make it the worklist server.
        assertEquals("", PrefrenceData.getInstance().getServerNameLast());

        AlertDialog list = dialog();
        list.getListView().performItemClick(null, 0, 0);
        edit = dialog();
        // Editing the entry shows the saved port, which is replaced with the real server port
        // before saving.
        assertEquals("1", ((EditText) edit.findViewById(R.id.edtPort)).getText().toString());
        type(edit, R.id.edtPort, String.valueOf(port));
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView title = a.findViewById(R.id.txvWrklistTableTitleContent);
        // Saving an edit picks the server and connects; the title changes once the connection
        // succeeds.
        waitFor(() -> title.getText().toString().equals("Test"));
        // The picked server's port is stored as the last-used worklist port.
        assertEquals(String.valueOf(port), PrefrenceData.getInstance().getPortLast());

        a.findViewById(R.id.DicomWorklistSetting).performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        edit = dialog();
        // The neutral button tests the connection to the server being edited.
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> toastStartsWith(a.getString(R.string.scu_response_success)));

        edit.findViewById(R.id.imgBtnDelete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the picked server clears both the saved server name and the last-used server
        // name.
        assertEquals("", PrefrenceData.getInstance().getServerName());
        assertEquals("", PrefrenceData.getInstance().getServerNameLast());
    }

    @Test
    public void searchListsTheMatchesSaysWhenNoneAndFiltersLocally() throws Exception {
        WorklistActivity a = openForNewData();
        useTestServer(a);

        // "DOE*" matches DOE^JANE^Q and DOE^JOHN but not ROE^RICHARD, so the success toast reports
        // 2.
        search(a, "DOE*");
        waitFor(() -> toastStartsWith(a.getString(R.string.scu_get_worklist_data_success1) + " 2 "));
        ListView list = a.findViewById(R.id.lvWorklistTable);
        assertEquals(2, list.getAdapter().getCount());

        EditText filter = a.findViewById(R.id.edtWrklistSearch);
        // The local filter works on the listed results and matches "jane" against DOE^JANE^Q
        // regardless of case, which leaves one row.
        filter.setText("jane");
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, list.getAdapter().getCount());

        search(a, "NOBODY");
        // A name that matches no item ends in the failure toast instead of an empty list.
        waitFor(() -> toastStartsWith(a.getString(R.string.scu_get_worklist_data_fail) + "(-7 "));
    }

    @Test
    public void aFailedCheckLeavesUncheckedDatesOptional() throws Exception {
        WorklistActivity a = openForNewData();
        useTestServer(a);
        a.findViewById(R.id.lytWrklistServer).performClick();
        AlertDialog d = dialog();
        ((CheckBox) d.findViewById(R.id.cbEndDate)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.cbPatientID)).setChecked(false);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A checked end date left empty stops the search with a toast.
        assertEquals(a.getString(R.string.scu_no_empty_end_date), ShadowToast.getTextOfLatestToast());

        type(d, R.id.edtEndDate, "20261231");
        // The start date stays unchecked, and all three items are scheduled on 20261217, before
        // this end date, so all three are returned.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toastStartsWith(a.getString(R.string.scu_get_worklist_data_success1) + " 3 "));
    }

    @Test
    public void pickingAnEntryFillsThePatientForm() throws Exception {
        ActivityController<PatientActivity> patient = PatientActivityTest.openFromStartScreen();
        PatientActivity p = patient.get();
        // The patient form first asks whether to load new worklist data or use what is already
        // stored.
        p.findViewById(R.id.txvWorklistDownload).performClick();
        AlertDialog source = dialog();
        ((RadioButton) source.findViewById(R.id.radNewWrklistData)).setChecked(true);
        source.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = shadowOf(p).getNextStartedActivity();
        assertEquals(WorklistActivity.class.getName(), intent.getComponent().getClassName());
        // The patient form is paused and stopped, as it would be while the worklist screen covers
        // it.
        patient.pause().stop();

        WorklistActivity a = Robolectric.buildActivity(WorklistActivity.class, intent).setup().get();
        useTestServer(a);
        search(a, "DOE^JANE*");
        ListView list = a.findViewById(R.id.lvWorklistTable);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Picking a row closes the worklist screen.
        assertTrue(a.isFinishing());

        // The picked entry shows up in the patient form once it is restarted and resumed.
        patient.restart().resume();
        assertEquals("MRN123", ((EditText) p.findViewById(R.id.edtMrn)).getText().toString());
        // The PN value DOE^JANE^Q is split at each caret into last, first and middle name, while
        // the full name keeps its carets.
        assertEquals("DOE", ((EditText) p.findViewById(R.id.edtLastName)).getText().toString());
        assertEquals("JANE", ((EditText) p.findViewById(R.id.edtFirstName)).getText().toString());
        assertEquals("Q", ((EditText) p.findViewById(R.id.edtMiddleName)).getText().toString());
        // Sex F is expected at spinner position 1.
        assertEquals(1, ((Spinner) p.findViewById(R.id.spnSex)).getSelectedItemPosition());
        assertEquals("19800102", ((EditText) p.findViewById(R.id.edtBirthday)).getText().toString());
        assertEquals("ACC001", ((EditText) p.findViewById(R.id.edtAccession_no)).getText().toString());
        // The remaining fields come from the item's performing physician, reason, procedure,
        // station and requested procedure id values.
        assertEquals("PERF^DOC", ((EditText) p.findViewById(R.id.edtPerform)).getText().toString());
        assertEquals("PAIN", ((EditText) p.findViewById(R.id.edtIndication)).getText().toString());
        assertEquals("ABDOMEN", ((EditText) p.findViewById(R.id.edtStudyDescription)).getText().toString());
        assertEquals("STATION1", ((EditText) p.findViewById(R.id.edtScheduledStationName)).getText().toString());
        assertEquals("DOE^JANE^Q", ((EditText) p.findViewById(R.id.edtFullName)).getText().toString());
        assertEquals("RP1", ((EditText) p.findViewById(R.id.edtStudyID)).getText().toString());
    }
}
