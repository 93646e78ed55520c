/*
 * Robolectric tests of the patient screen, plus helpers that the other exam tests reuse to reach
 * it. Each test starts on the device connection screen, taps its create-patient button and builds
 * PatientActivity from the intent that button started, so the screen gets the same extras the app
 * gives it. The helpers type into EditText fields by id, pick a birthday through the real date
 * picker and answer barcode requests through activity results. The tests then read back toasts,
 * field text, the stored PatientModel and the Probe scan title.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.client.android.Intents;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientActivityTest {

    /** Opens the patient screen the way the start screen's "create patient" button does (it finishes). */
    static ActivityController<PatientActivity> openFromStartScreen() throws Exception {
        // MeasureTest.launch() supplies the launch intent, and setup() drives the start screen
        // through create, start and resume so its button has a working click listener.
        ActivityController<DeviceConnActivity> startScreen = Robolectric.buildActivity(DeviceConnActivity.class, MeasureTest.launch()).setup();
        Activity start = startScreen.get();
        start.findViewById(R.id.imgBtnCreatePatient).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        // The start screen is paused, stopped and destroyed before the patient screen is built, so
        // only one of the two is alive while a test runs.
        startScreen.pause().stop().destroy();
        assertEquals(PatientActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PatientActivity.class, intent).setup();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Replaces the whole text at once, so any input filter on the field sees the full string; the
     * "A/1" case below relies on this.
     */
    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** The patient screen from the start screen with an MRN and last name typed; Save makes them the exam's. */
    static PatientActivity patient(String mrn, String lastName) throws Exception {
        PatientActivity a = openFromStartScreen().get();
        type(a, R.id.edtMrn, mrn);
        type(a, R.id.edtLastName, lastName);
        return a;
    }

    /** Picks the birthday in the date picker its field opens (month from 0). */
    static void birthday(PatientActivity a, int year, int month, int day) {
        // Clicking the birthday field opens a DatePickerDialog, which is then taken as the latest
        // dialog the shadow recorded.
        a.findViewById(R.id.edtBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the OK button posted, so the field shows the picked date
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createPatientFromStartScreen() throws Exception {
        PatientActivity a = openFromStartScreen().get();

        a.findViewById(R.id.imgSave).performClick();
        // With every field empty, Save stops at the MRN check first and shows its toast.
        assertEquals(a.getString(R.string.mrn_is_empty), ShadowToast.getTextOfLatestToast());
        type(a, R.id.edtMrn, "A/1");
        // The field is still empty after "A/1" is set, so that string is refused as a whole rather
        // than cut down.
        assertEquals("", text(a, R.id.edtMrn));
        type(a, R.id.edtMrn, "MRN42");
        a.findViewById(R.id.imgSave).performClick();
        // Once an MRN is present, the next check to fail is the last name.
        assertEquals(a.getString(R.string.lst_name_empty), ShadowToast.getTextOfLatestToast());

        type(a, R.id.edtLastName, "Doe");
        type(a, R.id.edtFirstName, "Jane");
        birthday(a, 1980, 0, 2);
        // Month 0 is January: 1980, 0, 2 shows in the field as 19800102, year first.
        assertEquals("19800102", text(a, R.id.edtBirthday));
        ((Spinner) a.findViewById(R.id.spnSex)).setSelection(1);
        // Ticking the detailed form reveals the referring physician block, which must be visible
        // before its field is filled.
        a.findViewById(R.id.cbDetailedForm).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.referringPhysician).getVisibility());
        type(a, R.id.edtReferringPhysician, "Dr Who");
        a.findViewById(R.id.imgSave).performClick();

        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // The saved record is looked up by the id that CurrentPatientInfo holds after Save.
        PatientModel saved = new PatientInfo(a).getPatientInfo(CurrentPatientInfo.getPatientId());
        assertEquals("MRN42", saved.get_MRN());
        assertEquals("Doe", saved.get_lastName());
        // The stored birthday puts month and day before the year, 01021980, unlike the field's
        // 19800102.
        assertEquals("01021980", saved.get_birthday());
        // Spinner position 1 is stored as Female.
        assertEquals("Female", saved.get_sex());
        assertEquals("Dr Who", saved.get_referring_physician_name());
        // Saving also makes the MRN the scan screen's title, through the static
        // Probe.AlertScanTitle.
        assertEquals("MRN42", Probe.AlertScanTitle);

        a.findViewById(R.id.imgBack).performClick();
        // Back starts the device connection screen and finishes this one.
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceConnActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void barcodeGoesIntoMrnAndAccessionNumber() throws Exception {
        ActivityController<PatientActivity> controller = openFromStartScreen();
        PatientActivity a = controller.get();

        // a name typed and not yet saved stays through the scan
        type(a, R.id.edtLastName, "Doe");
        // The MRN button asks with request code 1 and the accession button with code 2, and the
        // result is routed to a field by that code.
        scan(controller, R.id.imgBarcodeMRN, 1, "MRN-777");
        assertEquals("MRN-777", text(a, R.id.edtMrn));
        assertEquals("Doe", text(a, R.id.edtLastName));
        scan(controller, R.id.imgBarcodeAccessionNumber, 2, "ACC-9");
        assertEquals("ACC-9", text(a, R.id.edtAccession_no));
    }

    /** Taps a barcode button and answers the scanner's request as its camera screen does. */
    private static void scan(ActivityController<PatientActivity> controller, int button, int requestCode, String code) {
        controller.get().findViewById(button).performClick();
        // The request must use the barcode scanner's scan action and carry the expected request
        // code.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intents.Scan.ACTION, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // The screen is paused and stopped as it would be under the camera screen, then receives
        // the result and restarts. This makes the test cover text kept across that cycle.
        controller.pause().stop();
        Intent result = new Intent(Intents.Scan.ACTION);
        result.putExtra(Intents.Scan.RESULT, code);
        result.putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128");
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.restart().resume();
        // One second of main-looper time lets the result's posted work put the code into the
        // field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
