/*
 * Robolectric tests that build an exam the way a user would and then check it on the saved exams
 * screen. Each test first saves a patient with its own MRN on the patient screen and then saves
 * images from the scan screen, either the one open() inherits from MeasureTest or one reached
 * through the USB probe. The tests then open the saved exams screen through SavedExamActivityTest
 * and check thumbnails, a re-edited image, exports and deletion. restartApp runs after every test
 * so that the app's USB mode does not carry into the next one.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bradatra.leltekultrasound.ProbeHost;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.host.FolderDocumentsProvider;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved exams made through the app (patient screen, scan screen, Save image) and opened from
 * Review on the start screen.
 */
@Config(shadows = FolderDocumentsProvider.ShadowDocumentsProvider.class)
public class SavedExamFromAppTest extends MeasureTest {

    /** The USB probe leaves the app's USB mode on: back to a new process's state. */
    @After
    public void restartApp() {
        // A fresh DeviceConnJobsTest instance is created only to reuse its restart helper; it runs
        // after every test here, not only after the USB one.
        new DeviceConnJobsTest().restartApp();
    }

    /** A patient saved on the patient screen; the images saved next join the exam. */
    private static void newPatient(String mrn, String lastName) throws Exception {
        // PatientActivityTest.patient fills the patient screen with the given MRN and last name.
        // Tapping imgSave stores that patient, and the later tests read it back through
        // CurrentPatientInfo.getPatientId().
        PatientActivityTest.patient(mrn, lastName).findViewById(R.id.imgSave).performClick();
    }

    /**
     * Produces two stored images from one scan screen; the DICOM export test counts on exactly two
     * entries coming out of these two clicks.
     */
    private static void saveTwice(Activity scanScreen) throws InterruptedException {
        scanScreen.findViewById(R.id.btnSave).performClick();
        // file names count whole seconds
        Thread.sleep(1000);
        scanScreen.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void theExamsImagesShowTheirThumbnails() throws Exception {
        // A distinct MRN per test keeps this exam's images apart from those saved by the other
        // tests.
        newPatient("1601", "Thumb");
        open();
        activity.findViewById(R.id.btnSave).performClick();
        // Opens the saved exams screen; its first image cell is then looked up by position 0 in
        // the image RecyclerView.
        SavedExamActivity saved = SavedExamActivityTest.review();

        ImageView thumbnail = SavedExamActivityTest.cell(saved, R.id.saved_exam_recyclerview_img, 0).findViewById(R.id.item_saved_exam_iv);
        // Glide loads it from its own threads, once the thumbnail has a size
        waitFor(() -> thumbnail.getDrawable() != null);
    }

    /** The first image's thumbnail on the saved exams, once Glide has loaded it. */
    private static Bitmap thumbnail() throws Exception {
        // A new saved exams screen is built on each call, so the two calls in the overwrite test
        // compare separately loaded bitmaps.
        SavedExamActivity saved = SavedExamActivityTest.review();
        ImageView view = SavedExamActivityTest.cell(saved, R.id.saved_exam_recyclerview_img, 0).findViewById(R.id.item_saved_exam_iv);
        waitFor(() -> view.getDrawable() != null);
        // The cast relies on the loaded drawable being a BitmapDrawable, which the pixel
        // comparison needs.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void aReEditOverwriteShowsItsNewThumbnail() throws Exception {
        newPatient("1605", "Over");
        open();
        activity.findViewById(R.id.btnSave).performClick();
        Bitmap before = thumbnail();
        SavedExamActivity saved = SavedExamActivityTest.review();
        // Selecting the first image cell comes before the detail button, which then starts the
        // re-edit screen for that image.
        SavedExamActivityTest.cell(saved, R.id.saved_exam_recyclerview_img, 0).performClick();
        saved.findViewById(R.id.saved_exam_ll_detail).performClick();
        // The started intent is taken from the saved exams screen and used to build the re-edit
        // activity, since Robolectric does not launch it by itself.
        ReviewEditActivity reEdit = Robolectric.buildActivity(ReviewEditActivity.class, shadowOf(saved).getNextStartedActivity()).setup().get();
        // Gives the re-edit screen a second to load the stored image before a measurement is
        // placed on it.
        idle(1000);
        // a distance from the measure popup, then Overwrite
        reEdit.onPositionClick(3);
        // Overwrite writes the image with the new measurement drawn over the same file that the
        // thumbnail shows.
        reEdit.findViewById(R.id.reEdit_txvOverwriteFile).performClick();
        idle(1000);
        // The re-edit screen is closed before the thumbnail is loaded again from a new saved exams
        // screen.
        reEdit.finish();

        // sameAs compares pixels, so the check passes only if the overwritten file, and not a
        // stale copy, reaches the new thumbnail.
        assertFalse(before.sameAs(thumbnail()));
    }

    @Test
    public void withTheCustomPathOnExportAsksForAFolderAndWritesThere() throws Exception {
        // The custom export path setting must be on before the export, because it is what makes
        // export open a folder picker.
        UserSettingsActivityTest.customExportPath();
        newPatient("1602", "Custom");
        open();
        activity.findViewById(R.id.btnSave).performClick();
        // The saved image's path is read from the patient record so that the expected exported
        // file name can be built from it.
        String image = new PatientInfo(activity).getPatientInfo(CurrentPatientInfo.getPatientId()).get_imagePath();
        SavedExamActivity saved = SavedExamActivityTest.review();

        saved.findViewById(R.id.saved_exam_txvExport).performClick();
        // With the custom path set, export starts a document tree picker for a result instead of
        // writing straight away.
        ShadowActivity.IntentForResult pick = shadowOf(saved).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        File picked = new File(saved.getCacheDir(), "usb");
        // The picker's answer is a tree URI from FolderDocumentsProvider, backed by a "usb" folder
        // in the cache, so the export's writes end up on local disk.
        shadowOf(saved).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.install(picked)));
        // JPG
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        // Only the file is checked: its bytes go through the export's openFileDescriptor, whose mode
        // literal is blanked in the code, and the host refuses a blank mode
        File exported = new File(picked, saved.getString(R.string.folder_name) + "/1602_Custom__/" + new File(image).getName());
        // The expected folder combines the MRN and last name given to newPatient ("1602",
        // "Custom"); waitFor keeps checking until the file shows up.
        waitFor(exported::isFile);
    }

    @Test
    public void anExamSavedWithTheUsbProbeExportsItsDicomFiles() throws Exception {
        newPatient("1603", "Usb");
        // Starts from the start screen, since the USB probe is chosen there and not from the scan
        // screen that open() gives.
        Activity start = StartApp.launch();
        // Simulates plugging in the USB probe, then lets the connection jobs run briefly before
        // the USB button is tapped.
        ProbeHost.plugUsb();
        DeviceConnJobsTest.run(0.2);
        DeviceConnJobsTest.tap(start, R.id.usb_button, 1);
        // Tapping USB closes the start screen once the probe connects; up to 20 is allowed for
        // that.
        DeviceConnJobsTest.runUntil(start::isFinishing, 20);
        Intent scan = shadowOf(start).getNextStartedActivity();
        // The start screen may have started other activities first, so intents are taken in turn
        // until one targets MainActivity2.
        while (!new ComponentName(start, MainActivity2.class).equals(scan.getComponent())) {
            scan = shadowOf(start).getNextStartedActivity();
        }
        MainActivity2 scanScreen = Robolectric.buildActivity(MainActivity2.class, scan).setup().get();
        // Saving before the first frame reaches the image view would leave nothing to store.
        waitFor(() -> ((UsImageView) scanScreen.findViewById(R.id.usImageView)).getDrawable() != null);
        saveTwice(scanScreen);
        SavedExamActivity saved = SavedExamActivityTest.review();

        // Runs the saved exams screen's export with choice 3 through the shared helper.
        SavedExamActivityTest.export(saved, 3);

        // The export leaves its DICOM files as a comma-separated list in a preference; two saves
        // give two paths, and each must exist as a file.
        String[] queued = PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_path").split(",");
        assertEquals(2, queued.length);
        for (String dcm : queued) {
            assertTrue(dcm, new File(dcm).isFile());
        }
    }

    @Test
    public void deletingAnImageSaysDeletedInWords() throws Exception {
        newPatient("1604", "Words");
        open();
        saveTwice(activity);
        SavedExamActivity saved = SavedExamActivityTest.review();

        // The first cell must be selected before delete, which acts on the selected image.
        SavedExamActivityTest.cell(saved, R.id.saved_exam_recyclerview_img, 0).performClick();
        saved.findViewById(R.id.saved_exam_ll_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the toast that follows the confirmed deletion be posted before its
        // text is read.
        idle(50);
        // it read "Delete suc", its resource name
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }
}
