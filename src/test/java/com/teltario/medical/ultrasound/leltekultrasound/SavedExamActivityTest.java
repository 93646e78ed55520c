package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.leltekultrasound.helper.JsonData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.Utils;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.GlobalParamInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.model.SqliteHelper;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SavedExamActivityTest {

    private Context ctx;
    private PatientModel older, newer;
    /** newer's entries: a still, a video, a two-frame capture. */
    private String still, video, frame1, frame2;

    @Before
    public void saveTwoExams() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // the database helper is a process-wide singleton: clear what earlier tests saved
        SqliteHelper db = SqliteHelper.getInstance(ctx);
        try (Cursor cursor = db.selectAllData()) {
            while (cursor.moveToNext()) {
                db.deleteData(cursor.getLong(0));
            }
        }
        older = newExam("1001", "Older");
        saveStill(older, "20260101_100000", "N", "0.01_0.01");
        new PatientInfo(ctx).updatePatientInfo(older.get_patientId(), older);

        newer = newExam("1002", "Newer");
        still = saveStill(newer, "20260102_100000", "N", "0.01_0.01");
        video = new File(ctx.getFilesDir(), "1002_Newer__20260102_100100.mp4").getPath();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        newer.addImage(video);
        addEntries(newer, video, Probe.EnumMode.MODE_M, 1, "N", "0_0");
        frame1 = capture(newer, "20260102_100200");
        frame2 = capture(newer, "20260102_100201");
        newer.addImage(frame1 + ";" + frame2);
        addEntries(newer, frame1, Probe.EnumMode.MODE_M, 2, "N", "0.01_0.01");
        // the scan screen's multi-frame recording keeps its frame size here
        PrefrenceData.getInstance().saveMultiFrameSettingFeature("64", "multiframe_record_size");
        new PatientInfo(ctx).updatePatientInfo(newer.get_patientId(), newer);
    }

    /** Ends the exam in progress and starts one, as End Exam and the next save do. */
    private PatientModel newExam(String mrn, String lastName) {
        PatientInfo patientInfo = new PatientInfo(ctx);
        patientInfo.deletePatientIndex();
        PatientModel pm = patientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
        pm.set_MRN(mrn);
        pm.set_lastName(lastName);
        return pm;
    }

    /** Captures a grey area as the scan screen captures its image, and returns the file. */
    static String capture(PatientModel pm, String fileTime) {
        Context ctx = RuntimeEnvironment.getApplication();
        LinearLayout area = new LinearLayout(ctx);
        area.setBackgroundColor(Color.GRAY);
        area.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        area.layout(0, 0, 64, 48);
        Utils.saveImageWithInfo(pm, area, ctx, 0, 0, 64, 48, fileTime);
        return PrefrenceData.getInstance().getNewImage();
    }

    /** A still B-mode image with its re-edit base map and JSON, as ReviewEditActivity.saveImage saves it. */
    static String saveStill(PatientModel pm, String fileTime, String measure, String pixelSpacing) {
        String path = capture(pm, fileTime);
        pm.addImage(path);
        addEntries(pm, path, Probe.EnumMode.MODE_B, 1, measure, pixelSpacing);
        return path;
    }

    /**
     * The entries of one image; a multi-frame one has one value per frame, joined by ';'. A video
     * has no pixel spacing ("0_0"), so it cannot become DICOM.
     */
    static void addEntries(PatientModel pm, String path, Probe.EnumMode mode, int frames, String measure, String pixelSpacing) {
        PrefrenceData p = PrefrenceData.getInstance();
        Utils.saveImageTimeDate(System.currentTimeMillis());
        pm.addImageTime(perFrame(p.getNewTime(), frames));
        pm.addImageDate(perFrame(p.getNewDate(), frames));
        Utils.saveReportData(measure, "N", "N", "N", "N", "N", "N");
        pm.addMeasureData(p.getNewMeasureData());
        pm.addEllipseData(p.getNewEllipseData());
        pm.addPolygonData(p.getNewPolygonData());
        pm.addBladderLeftData(p.getNewBladderLeftData());
        pm.addBladderRightData(p.getNewBladderRightData());
        pm.addBladderVolumeData(p.getNewBladderVolumeData());
        pm.addMVerticalMeasureData(p.getNewMVerticalMeasureData());
        Utils.savePixelSpacing(pixelSpacing);
        pm.addPixelSpacing(perFrame(p.getNewPixelSpacing(), frames));
        Utils.saveRowAndColumn("48", "64");
        pm.addRowsNum(perFrame(p.getNewRowsNum(), frames));
        pm.addColumnsNum(perFrame(p.getNewColumnsNum(), frames));
        Utils.saveSSID("LU-1");
        pm.addSSID(perFrame(p.getNewSSID(), frames));
        Utils.saveFrameTime("0");
        pm.addFrameTime(perFrame(p.getNewFrameTime(), frames));
        Utils.saveSeries("1");
        pm.addSeries(perFrame(p.getNewSeries(), frames));
        Utils.savePWInfo(mode, path, "");
        pm.addPWInfo(perFrame(p.getNewPWInfo(), frames));
        Bitmap baseMap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        baseMap.eraseColor(Color.GRAY);
        Utils.saveReviewReEditImage(mode, path, baseMap, false);
        pm.addReviewReEditImage(perFrame(p.getNewReviewReEditImage(), frames));
        Utils.saveReviewReEditInfo(mode, path, savedParameters(), false);
        pm.addReviewReEditInfo(perFrame(p.getNewReviewReEditInfo(), frames));
    }

    /** What the scan screen saves beside a B-mode image: its parameters, one distance, one label. */
    private static ArrayList<JSONObject> savedParameters() {
        ArrayList<JSONObject> json = new ArrayList<>();
        json.add(JsonData.getTagValue("ProbeType", "0"));
        json.add(JsonData.getTagValue("Depth", "8.0"));
        json.add(JsonData.getTagValue("WidthPx", "64"));
        json.add(JsonData.getTagValue("HeightPx", "48"));
        json.add(JsonData.getTagValue("Mode", "0"));
        json.add(JsonData.getTagValue("ProbeR", "0.0"));
        json.add(JsonData.getTagValue("DefpartIdx", "0"));
        json.add(JsonData.getTagValue("PresetPartId", "0"));
        json.add(JsonData.getTagValue("PresetInfo", "Abdomen"));
        json.add(JsonData.getBodyMark("BodyMark", "1/0/abdomen.png", 30, 20, 20, 120, 120, 70, 70, 20));
        json.add(JsonData.getDistance("Distance", 10, 10, 50, 40, 1.2f, Color.YELLOW));
        json.add(JsonData.getAnnotate("Ann", 20, 30, "liver"));
        return json;
    }

    private static String perFrame(String value, int frames) {
        return String.join(";", Collections.nCopies(frames, value));
    }

    /** Opens the saved exams the way the start screen's review button does. */
    private SavedExamActivity open() throws Exception {
        Activity start = StartApp.launch();
        start.findViewById(R.id.review_button).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        SavedExamActivity activity = Robolectric.buildActivity(SavedExamActivity.class, intent).setup().get();
        idle();
        // the start screen's permission request
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static View cell(Activity activity, int recycler, int position) {
        RecyclerView rv = activity.findViewById(recycler);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int markOf(Activity activity, int position) {
        ImageView mark = cell(activity, R.id.saved_exam_recyclerview_img, position).findViewById(R.id.item_saved_exam_mark);
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheExamsNewestFirstWithTheirImagesMarkedByKind() throws Exception {
        SavedExamActivity activity = open();

        RecyclerView exams = activity.findViewById(R.id.saved_exam_recyclerview_exam);
        assertEquals(2, exams.getAdapter().getItemCount());
        TextView name = cell(activity, R.id.saved_exam_recyclerview_exam, 0).findViewById(R.id.item_saved_exam_txvName);
        assertEquals("Newer", name.getText().toString());
        RecyclerView images = activity.findViewById(R.id.saved_exam_recyclerview_img);
        assertEquals(3, images.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_picture, markOf(activity, 0));
        assertEquals(R.drawable.ic_film_strip, markOf(activity, 1));
        assertEquals(R.drawable.ic_film_strip, markOf(activity, 2));
        TextView frames = cell(activity, R.id.saved_exam_recyclerview_img, 2).findViewById(R.id.item_saved_exam_txvFrames);
        assertEquals(View.VISIBLE, frames.getVisibility());
        assertEquals("2", frames.getText().toString());
        StartApp.screenshot(activity, "saved_exams");

        cell(activity, R.id.saved_exam_recyclerview_exam, 1).performClick();
        idle();
        assertEquals(1, images.getAdapter().getItemCount());
    }

    @Test
    public void exportCopiesTheExamFilesUnderDocumentsAndSharesThem() throws Exception {
        SavedExamActivity activity = open();

        activity.findViewById(R.id.saved_exam_txvExport).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 5, 5);

        File dir = new File(CommonUtils.getLelStoragePath(), "Ultrasound/1002_Newer__");
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // endsWith("") in exportUserFiles sends every entry through the video copy
        assertTrue(new File(dir, new File(still).getName()).isFile());
        assertTrue(new File(dir, new File(video).getName()).isFile());
        assertTrue(new File(dir, new File(frame1).getName()).isFile());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.export_complete)));
        assertEquals(View.GONE, activity.findViewById(R.id.saved_exam_fl_progress).getVisibility());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void dicomExportWritesASingleAndAMultiFrameFileAndQueuesThem() throws Exception {
        SavedExamActivity activity = open();

        activity.findViewById(R.id.saved_exam_txvExport).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        idle();

        String[] queued = PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_path").split(",");
        assertEquals(2, queued.length);
        File dir = new File(CommonUtils.getLelStoragePath(), "Ultrasound/1002_Newer__");
        assertEquals(dir.getPath(), new File(queued[0]).getParent());
        assertEquals("1", dcmTag(queued[0], "NumberOfFrames"));
        assertEquals("2", dcmTag(queued[1], "NumberOfFrames"));
    }

    /** A tag's value as dcmtk reads it from the file ("1" when a single-frame file has none). */
    private static String dcmTag(String path, String tag) throws Exception {
        Process p = new ProcessBuilder("dcmdump", "-q", "+P", tag, path).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out.isEmpty() ? "1" : out.replaceAll(".*\\[(.*)\\].*", "$1");
    }

    @Test
    public void deletesSelectedImagesWithTheirFilesAndEntriesThenTheWholeExam() throws Exception {
        SavedExamActivity activity = open();

        cell(activity, R.id.saved_exam_recyclerview_img, 2).performClick();
        activity.findViewById(R.id.saved_exam_ll_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(frame1).exists());
        assertFalse(new File(frame2).exists());
        PatientModel pm = new PatientInfo(ctx).getPatientInfo(newer.get_patientId());
        assertEquals(still + "," + video, pm.get_imagePath());
        assertEquals(3, pm.get_date().split(",").length);
        assertEquals(2, pm.get_reviewReEditInfoPath().split(",").length);
        RecyclerView images = activity.findViewById(R.id.saved_exam_recyclerview_img);
        assertEquals(2, images.getAdapter().getItemCount());

        activity.findViewById(R.id.saved_exam_ll_checkall).performClick();
        activity.findViewById(R.id.saved_exam_ll_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(still).exists());
        assertFalse(new File(still.replace(".jpg", "_basemap.jpg")).exists());
        assertFalse(new File(still.replace(".jpg", ".json")).exists());
        assertFalse(new File(video).exists());
        RecyclerView exams = activity.findViewById(R.id.saved_exam_recyclerview_exam);
        assertEquals(1, exams.getAdapter().getItemCount());
    }

    @Test
    public void opensTheReportThePatientInReEditAndDicomSendingWithoutEndExam() throws Exception {
        SavedExamActivity activity = open();
        cell(activity, R.id.saved_exam_recyclerview_exam, 1).performClick();
        idle();

        activity.findViewById(R.id.saved_exam_txvReport).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(older.get_patientId(), ((PatientModel) report.getSerializableExtra("user_key")).get_patientId());

        activity.findViewById(R.id.saved_exam_txvPatient).performClick();
        Intent patient = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientActivity.class.getName(), patient.getComponent().getClassName());
        assertTrue(patient.getBooleanExtra("FROM_RE_EDIT", false));
        assertEquals(older.get_patientId(), patient.getLongExtra("REEDIT_PATIENT_ID", 0));

        activity.findViewById(R.id.saved_exam_txvDicom).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendDicomServerActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("", send.getStringExtra("Re_SSID"));
        assertTrue(SavedExamActivity.isFromSavedExamActivityPage);
        assertFalse(GlobalParamInfo.isCompleteSendDICOMQue);
    }

    @Test
    public void reEditRedrawsTheImageSavesAsNewAndOverwritesThenTellsOnReturn() throws Exception {
        SavedExamActivity activity = open();
        cell(activity, R.id.saved_exam_recyclerview_exam, 1).performClick();
        idle();
        cell(activity, R.id.saved_exam_recyclerview_img, 0).performClick();
        activity.findViewById(R.id.saved_exam_ll_detail).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ReviewEditActivity reEdit = Robolectric.buildActivity(ReviewEditActivity.class, intent).setup().get();
        idle();

        UsImageView image = reEdit.findViewById(R.id.reEdit_image_view);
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
        assertEquals(2, icons.getAdapter().getItemCount());
        icons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_dialog_bodymark_iv).performClick();

        reEdit.findViewById(R.id.reEdit_txvSaveAsNewFile).performClick();
        idle();
        PatientModel pm = new PatientInfo(ctx).getPatientInfo(older.get_patientId());
        String[] images = pm.get_imagePath().split(",");
        assertEquals(2, images.length);
        assertTrue(new File(images[1]).isFile());
        assertEquals(2, pm.get_measureData().split(",")[1].split("_").length);
        String json = new String(java.nio.file.Files.readAllBytes(new File(pm.get_reviewReEditInfoPath().split(",")[1]).toPath()));
        assertEquals(2, json.split("\"Distance\"").length - 1);
        assertTrue(json.contains("thorax.png"));
        assertEquals(R.string.review_edit_save_new, Probe.AlertSqPicReEdited);

        reEdit.onPositionClick(1);
        reEdit.findViewById(R.id.reEdit_txvOverwriteFile).performClick();
        idle();
        pm = new PatientInfo(ctx).getPatientInfo(older.get_patientId());
        assertEquals(2, pm.get_imagePath().split(",").length);
        assertEquals("N", pm.get_measureData().split(",")[1]);

        reEdit.finish();
        Robolectric.buildActivity(SavedExamActivity.class, activity.getIntent()).setup();
        assertEquals(activity.getString(R.string.review_edit_save_overwrite), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Probe.AlertSqPicReEdited);
    }
}
