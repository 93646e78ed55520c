/*
 * Robolectric tests of the saved exams screen over two exams recorded before each test.
 * saveTwoExams empties the database and saves an older exam with one measured, labelled still,
 * then ends it. It then saves a newer exam with a still, a recording and a multi-frame recording,
 * which stays the exam in progress. Tests open the screen the way the start screen does and check
 * listing order, image marks by kind, file and DICOM export, and deleting images and whole exams.
 * They also check the intents to the report, patient re-edit, DICOM sending and review edit
 * screens, and the stored records and files after each step.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.leltekultrasound.animation.PicEdtAnimImpl;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.GlobalParamInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.model.SqliteHelper;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two exams made through the app: patient screen, scan screen, Save image, recording, End Exam. */
public class SavedExamActivityTest extends MeasureTest {

    /**
     * The application context, used to reach the database and stored records without any activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private PatientModel older, newer;
    /** newer's entries: a still, a video, a multi-frame recording. */
    private String still, video;
    /**
     * Paths of the multi-frame recording: the third image entry split on semicolons, one path per
     * frame.
     */
    private String[] frames;

    @Before
    public void saveTwoExams() throws Exception {
        // the database helper is a process-wide singleton: clear what earlier tests saved
        SqliteHelper db = SqliteHelper.getInstance(ctx);
        try (Cursor cursor = db.selectAllData()) {
            while (cursor.moveToNext()) {
                // Each row is deleted by the id in column 0, so both exams start from an empty
                // table.
                db.deleteData(cursor.getLong(0));
            }
        }
        PatientActivityTest.patient("1001", "Older").findViewById(R.id.imgSave).performClick();
        open(DeviceConnJobsTest.PROBE);
        // a distance, a label and the first body mark of the preset's part on the image
        tap(openPopup(), R.id.tvDistance);
        label("liver");
        bodyMarks().getChildAt(0).findViewById(R.id.item_dialog_bodymark_iv).performClick();
        activity.findViewById(R.id.btnSave).performClick();
        // Read before endExam, while the older exam is still the current patient.
        older = exam();
        endExam();

        // The newer exam is never ended, so it stays current for the rest of each test.
        PatientActivityTest.patient("1002", "Newer").findViewById(R.id.imgSave).performClick();
        open(DeviceConnJobsTest.PROBE);
        activity.findViewById(R.id.btnSave).performClick();
        record();
        // then multi-frame mode on and an image size chosen in system settings: Save records the next frames
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        settings.findViewById(R.id.system_setting_multi_mode).performClick();
        settings.findViewById(R.id.system_setting_multi_imgSize).performClick();
        activity.findViewById(R.id.btnSave).performClick();
        // The multi-frame save completes later, so the wait ends only when the image list holds
        // three entries.
        waitFor(() -> exam().get_imagePath().split(",").length == 3);
        newer = exam();
        String[] images = newer.get_imagePath().split(",");
        still = images[0];
        video = images[1];
        frames = images[2].split(";");
    }

    /**
     * Reads the record of whichever patient is current at the time of the call.
     */
    private PatientModel exam() {
        return new PatientInfo(ctx).getPatientInfo(CurrentPatientInfo.getPatientId());
    }

    /** Opens the saved exams the way the start screen's review button does. */
    static SavedExamActivity review() throws Exception {
        // StartApp.launch gives the start screen, whose review button starts SavedExamActivity
        // with the app's extras.
        Activity start = StartApp.launch();
        start.findViewById(R.id.review_button).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        SavedExamActivity activity = Robolectric.buildActivity(SavedExamActivity.class, intent).setup().get();
        // One second of looper time lets the screen load its lists.
        idle();
        // the start screen's permission request
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    /** Export, then a kind from its list (0 JPG, 3 DICOM single frames, 5 shared). */
    static void export(SavedExamActivity saved, int kind) {
        // Opens the export dialog; its list item at position kind is then clicked, with kind also
        // passed as the id.
        saved.findViewById(R.id.saved_exam_txvExport).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, kind, kind);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static View cell(Activity activity, int recycler, int position) {
        RecyclerView rv = activity.findViewById(recycler);
        // findViewHolderForAdapterPosition returns null for a position without a bound view, so
        // the cell must already be laid out.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int markOf(Activity activity, int position) {
        ImageView mark = cell(activity, R.id.saved_exam_recyclerview_img, position).findViewById(R.id.item_saved_exam_mark);
        // Identifies the mark by the drawable resource it was created from.
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheExamsNewestFirstWithTheirImagesMarkedByKind() throws Exception {
        SavedExamActivity activity = review();

        RecyclerView exams = activity.findViewById(R.id.saved_exam_recyclerview_exam);
        // Two exams remain after the reset, and cell 0 is the newer one, so the list is newest
        // first.
        assertEquals(2, exams.getAdapter().getItemCount());
        TextView name = cell(activity, R.id.saved_exam_recyclerview_exam, 0).findViewById(R.id.item_saved_exam_txvName);
        assertEquals("Newer", name.getText().toString());
        RecyclerView images = activity.findViewById(R.id.saved_exam_recyclerview_img);
        // The newest exam is selected, so its three images are shown.
        assertEquals(3, images.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_picture, markOf(activity, 0));
        assertEquals(R.drawable.ic_film_strip, markOf(activity, 1));
        // The recording and the multi-frame entry both get the film strip, while the still gets
        // the picture.
        assertEquals(R.drawable.ic_film_strip, markOf(activity, 2));
        TextView count = cell(activity, R.id.saved_exam_recyclerview_img, 2).findViewById(R.id.item_saved_exam_txvFrames);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertTrue(frames.length > 1);
        // The frame count shown is the number of semicolon-separated frame paths.
        assertEquals(frames.length + "", count.getText().toString());
        StartApp.screenshot(activity, "saved_exams");

        // Selecting the older exam swaps the image list to its single still.
        cell(activity, R.id.saved_exam_recyclerview_exam, 1).performClick();
        idle();
        assertEquals(1, images.getAdapter().getItemCount());
    }

    @Test
    public void exportCopiesTheExamFilesUnderDocumentsAndSharesThem() throws Exception {
        SavedExamActivity activity = review();

        export(activity, 5);

        // The folder name is the MRN, last, first and middle names joined by underscores; with
        // first and middle empty, 1002, Newer, empty, empty gives 1002_Newer__.
        File dir = new File(CommonUtils.getLelStoragePath(), "Ultrasound/1002_Newer__");
        // Waits up to 100 rounds of 50 ms plus a second of looper time for the share chooser to be
        // started.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // endsWith("") in exportUserFiles sends every entry through the video copy
        assertTrue(new File(dir, new File(still).getName()).isFile());
        assertTrue(new File(dir, new File(video).getName()).isFile());
        assertTrue(new File(dir, new File(frames[0]).getName()).isFile());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.export_complete)));
        assertEquals(View.GONE, activity.findViewById(R.id.saved_exam_fl_progress).getVisibility());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries one stream
        // per image entry, three here.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void dicomExportWritesASingleAndAMultiFrameFileAndQueuesThem() throws Exception {
        SavedExamActivity activity = review();

        export(activity, 3);
        idle();

        // The written DICOM paths are queued as one comma-separated preference value; there are
        // two files, so the video entry adds none.
        String[] queued = PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_path").split(",");
        assertEquals(2, queued.length);
        File dir = new File(CommonUtils.getLelStoragePath(), "Ultrasound/1002_Newer__");
        assertEquals(dir.getPath(), new File(queued[0]).getParent());
        // The still becomes a single-frame file, and the multi-frame recording becomes one file
        // holding every frame.
        assertEquals("1", dcmTag(queued[0], "NumberOfFrames"));
        assertEquals(frames.length + "", dcmTag(queued[1], "NumberOfFrames"));
        // each frame as wide as the image size chosen in system settings (the second: one press)
        assertTrue(dcmTag(queued[1], "Columns").contains(" 480 "));
    }

    /** A tag's value as dcmtk reads it from the file ("1" when a single-frame file has none). */
    private static String dcmTag(String path, String tag) throws Exception {
        // Runs dcmtk's dcmdump with error output merged, so a failing run yields its message
        // instead of an empty string.
        Process p = new ProcessBuilder("dcmdump", "-q", "+P", tag, path).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        // An empty dump means the tag is absent and counts as one frame. Otherwise only the
        // bracketed part is kept: a line ending [12] # 2, 1 NumberOfFrames gives 12. A value
        // printed without brackets leaves the line as it is, which is why Columns is checked with
        // contains(" 480 ").
        return out.isEmpty() ? "1" : out.replaceAll(".*\\[(.*)\\].*", "$1");
    }

    @Test
    public void deletesSelectedImagesWithTheirFilesAndEntriesThenTheWholeExam() throws Exception {
        SavedExamActivity activity = review();

        // Cell 2 is the multi-frame entry; the click selects it for Delete.
        cell(activity, R.id.saved_exam_recyclerview_img, 2).performClick();
        activity.findViewById(R.id.saved_exam_ll_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        // Every frame file is removed.
        for (String frame : frames) assertFalse(new File(frame).exists());
        PatientModel pm = new PatientInfo(ctx).getPatientInfo(newer.get_patientId());
        // Only the multi-frame entry leaves the image list, and the still and video keep their
        // order.
        assertEquals(still + "," + video, pm.get_imagePath());
        // The date list keeps three entries: the exam's start plus one per remaining image.
        assertEquals(3, pm.get_date().split(",").length);
        assertEquals(2, pm.get_reviewReEditInfoPath().split(",").length);
        RecyclerView images = activity.findViewById(R.id.saved_exam_recyclerview_img);
        assertEquals(2, images.getAdapter().getItemCount());

        // Check all selects the two remaining images.
        activity.findViewById(R.id.saved_exam_ll_checkall).performClick();
        activity.findViewById(R.id.saved_exam_ll_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(still).exists());
        assertFalse(new File(still.replace(".jpg", "_basemap.jpg")).exists());
        // The still's base map and JSON, named after the image path, are deleted with it.
        assertFalse(new File(still.replace(".jpg", ".json")).exists());
        assertFalse(new File(video).exists());
        RecyclerView exams = activity.findViewById(R.id.saved_exam_recyclerview_exam);
        // With no images left, the exam itself is removed from the list.
        assertEquals(1, exams.getAdapter().getItemCount());
    }

    @Test
    public void aPressOnTheSelectIconCallsBackOnce() {
        View icon = new View(ctx);
        int[] calls = new int[1];
        // The same view is passed for all three views the animator takes.
        new PicEdtAnimImpl(ctx, icon, icon, icon).animateSelect(icon, () -> calls[0]++);
        idle();
        // The callback must have fired exactly once after a second of looper time.
        assertEquals(1, calls[0]);
    }

    @Test
    public void opensTheReportThePatientInReEditAndDicomSendingWithoutEndExam() throws Exception {
        SavedExamActivity activity = review();
        // Position 1 is the older exam, which was ended.
        cell(activity, R.id.saved_exam_recyclerview_exam, 1).performClick();
        idle();

        activity.findViewById(R.id.saved_exam_txvReport).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report receives the whole PatientModel as a serializable extra under user_key.
        assertEquals(older.get_patientId(), ((PatientModel) report.getSerializableExtra("user_key")).get_patientId());

        activity.findViewById(R.id.saved_exam_txvPatient).performClick();
        Intent patient = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientActivity.class.getName(), patient.getComponent().getClassName());
        // Patient re-edit is flagged by FROM_RE_EDIT and given the exam's id; the 0 default would
        // show if the extra were absent.
        assertTrue(patient.getBooleanExtra("FROM_RE_EDIT", false));
        assertEquals(older.get_patientId(), patient.getLongExtra("REEDIT_PATIENT_ID", 0));

        activity.findViewById(R.id.saved_exam_txvDicom).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendDicomServerActivity.class.getName(), send.getComponent().getClassName());
        // DICOM sending starts with an empty Re_SSID and sets the static flags checked below.
        assertEquals("", send.getStringExtra("Re_SSID"));
        assertTrue(SavedExamActivity.isFromSavedExamActivityPage);
        assertFalse(GlobalParamInfo.isCompleteSendDICOMQue);
    }

    @Test
    public void patientReEditRenamesTheExamsFilesWhenItsIdentityChanges() throws Exception {
        SavedExamActivity saved = review();
        cell(saved, R.id.saved_exam_recyclerview_exam, 1).performClick();
        idle();
        saved.findViewById(R.id.saved_exam_txvPatient).performClick();
        PatientActivity a = Robolectric.buildActivity(PatientActivity.class, shadowOf(saved).getNextStartedActivity()).setup().get();
        // Only the MRN changes, from 1001 to 1003.
        PatientActivityTest.type(a, R.id.edtMrn, "1003");
        a.findViewById(R.id.imgSave).performClick();

        PatientModel pm = new PatientInfo(ctx).getPatientInfo(older.get_patientId());
        String image = older.get_imagePath(), renamed = pm.get_imagePath();
        // The image file is renamed with the new MRN in place of the old one; the old file is
        // gone, and the record's JSON path points to an existing file.
        assertEquals(new File(image).getName().replace("1001", "1003"), new File(renamed).getName());
        assertTrue(new File(renamed).isFile());
        assertFalse(new File(image).exists());
        assertTrue(new File(pm.get_reviewReEditInfoPath()).isFile());
        assertEquals("1003", pm.get_MRN());
        // the scan title stays the exam in progress's
        assertEquals("1002", Probe.AlertScanTitle);
        // Back from a re-edit starts nothing and only finishes, unlike Back from a new patient.
        a.findViewById(R.id.imgBack).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void reEditRedrawsTheImageSavesAsNewAndOverwritesThenTellsOnReturn() throws Exception {
        SavedExamActivity activity = review();
        cell(activity, R.id.saved_exam_recyclerview_exam, 1).performClick();
        idle();
        cell(activity, R.id.saved_exam_recyclerview_img, 0).performClick();
        activity.findViewById(R.id.saved_exam_ll_detail).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ReviewEditActivity reEdit = Robolectric.buildActivity(ReviewEditActivity.class, intent).setup().get();
        idle();

        UsImageView image = reEdit.findViewById(R.id.reEdit_image_view);
        // The older still comes back with its one distance and one label.
        assertEquals(1, image.getAllExportJsonMeasure().size());
        assertEquals(1, image.getAllExportJsonAnnotate().size());
        assertEquals("Abdomen", ((TextView) reEdit.findViewById(R.id.reEdit_txvPreset)).getText().toString());
        StartApp.screenshot(reEdit, "review_edit");
        assertEquals(View.VISIBLE, reEdit.findViewById(R.id.reEdit_layout_display_bodymarkview).getVisibility());
        // a second distance, as the measure popup's distance item adds it
        reEdit.onPositionClick(3);
        // another body mark from the picker
        reEdit.findViewById(R.id.reEdit_txvBodyMark).performClick();
        RecyclerView icons = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bodymark_recyclerview);
        idle();
        // The body mark picker for this preset lists two icons, and position 1 is picked.
        assertEquals(2, icons.getAdapter().getItemCount());
        icons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_dialog_bodymark_iv).performClick();

        reEdit.findViewById(R.id.reEdit_txvSaveAsNewFile).performClick();
        idle();
        PatientModel pm = new PatientInfo(ctx).getPatientInfo(older.get_patientId());
        String[] images = pm.get_imagePath().split(",");
        // Save as new appends a second entry and file instead of changing the first.
        assertEquals(2, images.length);
        assertTrue(new File(images[1]).isFile());
        // The new entry's measurement text holds two distances joined by an underscore.
        assertEquals(2, pm.get_measureData().split(",")[1].split("_").length);
        String json = new String(java.nio.file.Files.readAllBytes(new File(pm.get_reviewReEditInfoPath().split(",")[1]).toPath()));
        // Counts occurrences: splitting on the Distance key gives one more piece than there are
        // matches, so 3 pieces mean 2 distances.
        assertEquals(2, json.split("\"Distance\"").length - 1);
        assertTrue(json.contains("mark_2.png"));
        // The static flag holds the string resource of the last re-edit action.
        assertEquals(R.string.review_edit_save_new, Probe.AlertSqPicReEdited);

        reEdit.onPositionClick(1);
        reEdit.findViewById(R.id.reEdit_txvOverwriteFile).performClick();
        idle();
        pm = new PatientInfo(ctx).getPatientInfo(older.get_patientId());
        assertEquals(2, pm.get_imagePath().split(",").length);
        // Overwrite keeps two entries and rewrites the second, whose measurement entry is now N.
        assertEquals("N", pm.get_measureData().split(",")[1]);

        // Finishing re-edit and building the saved exams screen again mirrors the return. That
        // screen shows the flag's message as a toast and resets the flag to 0.
        reEdit.finish();
        Robolectric.buildActivity(SavedExamActivity.class, activity.getIntent()).setup();
        assertEquals(activity.getString(R.string.review_edit_save_overwrite), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Probe.AlertSqPicReEdited);
    }
}
