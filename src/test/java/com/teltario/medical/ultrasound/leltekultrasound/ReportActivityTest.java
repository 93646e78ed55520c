/*
 * Robolectric tests of the exam report, run on an exam recorded before each test through the
 * patient screen and the scan screen. saveExam stores one exam with a still holding two distances,
 * a recording and a still with none, then keeps its PatientModel. Each test reaches ReportActivity
 * from the saved exams screen, optionally picks stills through ReportSelectImgActivity and hands
 * the picker's result back by hand. It then checks the fields, the image list or the exported PDF.
 * assertPagesHoldTheReport compares the PDF's page count and page size with the measured report
 * layout.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.host.FolderDocumentsProvider;
import com.teltario.medical.ultrasound.host.ShadowPdfDocument;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report of an exam made through the app: patient screen, scan screen, Save image, recording, End Exam. */
@Config(shadows = {ShadowPdfDocument.class, FolderDocumentsProvider.ShadowDocumentsProvider.class})
public class ReportActivityTest extends MeasureTest {

    // The saved exam as stored after End Exam ran, kept so tests can compare report fields with
    // its comma-separated lists.
    private PatientModel pm;

    @Before
    public void saveExam() throws Exception {
        PatientActivity patient = PatientActivityTest.patient("A123", "Doe");
        PatientActivityTest.type(patient, R.id.edtFirstName, "Jane");
        PatientActivityTest.type(patient, R.id.edtMiddleName, "Q");
        ((Spinner) patient.findViewById(R.id.spnSex)).setSelection(1);
        // Month 2 is March, so the report shows 19800314.
        PatientActivityTest.birthday(patient, 1980, 2, 14);
        PatientActivityTest.type(patient, R.id.edtAccession_no, "ACC9");
        patient.findViewById(R.id.cbDetailedForm).performClick();
        PatientActivityTest.type(patient, R.id.edtStationName, "US-2");
        patient.findViewById(R.id.imgSave).performClick();
        // Opens the scan screen for DeviceConnJobsTest's probe, with the patient just saved as the
        // exam in progress.
        open(DeviceConnJobsTest.PROBE);
        long id = CurrentPatientInfo.getPatientId();
        // a still with two distances, a recording (the picker leaves it out), a still with none
        tap(openPopup(), R.id.tvDistance);
        tap(openPopup(), R.id.tvDistance);
        activity.findViewById(R.id.btnSave).performClick();
        record();
        tap(openPopup(), R.id.tvCancel);
        // file names count whole seconds
        Thread.sleep(1000);
        activity.findViewById(R.id.btnSave).performClick();
        endExam();
        // Read after endExam, so the record holds all three entries and the exam's final date,
        // time and duration.
        pm = new PatientInfo(patient).getPatientInfo(id);
    }

    @Test
    public void reportShowsThePatientFieldsAsFormatted() throws Exception {
        ReportActivity report = openReport();

        // The name is last, first and middle joined by spaces.
        assertEquals("Doe Jane Q", text(report, R.id.tv_user_name));
        assertEquals("A123", text(report, R.id.mtv_page_num));
        // Sex is shown in parentheses.
        assertEquals("(Female)", text(report, R.id.tv_sex));
        assertEquals("19800314", text(report, R.id.mtv_bir));
        assertEquals(report.getString(R.string.default_doctor), text(report, R.id.mtv_performed_by));
        // Date and time show only the first entry of their comma lists.
        assertEquals(pm.get_date().split(",")[0], text(report, R.id.mtv_date));
        assertEquals(pm.get_time().split(",")[0], text(report, R.id.mtv_time));
        // Duration is shown as the stored value divided by 1000, followed by " s".
        assertEquals(pm.get_duration() / 1000 + " s", text(report, R.id.mtv_duration));
        assertEquals("ACC9", text(report, R.id.mtv_accession));
        assertEquals("US-2", text(report, R.id.mtv_station));
    }

    @Test
    public void pickedStillsAndTheirMeasurementsReachTheReport() throws Exception {
        ReportActivity report = openReport();

        ReportSelectImgActivity select = openPicker(report);
        RecyclerView grid = select.findViewById(R.id.report_picedt_recyclerview);
        // The grid holds two items, both stills; the recording is left out.
        assertEquals(2, grid.getAdapter().getItemCount());
        String[] spacings = pm.get_pixelSpacing().split(",");
        for (int i = 0; i < 2; i++) {
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            // Entries are ordered still, recording, still, so grid position i maps to list entry
            // 2*i: 0 goes to 0 and 1 goes to 2. The DICOM badge is visible exactly when the probe
            // reports a DICOM feature for that image's pixel spacing.
            boolean dicom = DeviceConnActivity.uniqueProbe.getDICOMFeatureType(spacings[2 * i]);
            assertEquals(dicom ? View.VISIBLE : View.GONE, item.findViewById(R.id.item_dicom_dcm).getVisibility());
            item.performClick();
            // Each selection gets 300 ms so its update finishes before the next click.
            idle(300);
        }
        assertEquals("2 selected", ((TextView) select.findViewById(R.id.report_selected)).getText().toString());

        select.findViewById(R.id.report_picedt_ll_confirm).performClick();
        returnPick(report, select);

        RecyclerView images = report.findViewById(R.id.rv_report);
        // Three items: the two picked stills and the trailing add button.
        assertEquals(3, images.getAdapter().getItemCount());
        List<String> expected = new ArrayList<>();
        // The first still's measurement entry is its distances joined by "_", and each one is
        // listed as "Image 1" plus its text; the second still adds no lines.
        for (String distance : pm.get_measureData().split(",")[0].split("_")) expected.add("Image 1" + distance);
        assertEquals(2, expected.size());
        assertEquals(expected, texts(report.findViewById(R.id.rv_report_img_info)));
        // Glide (GlideApp) puts the saved JPEG into the first image, from its own threads
        ImageView first = images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_report);
        // Polls for at most 250 rounds of a 20 ms sleep plus 20 ms of main-looper time, until the
        // image view has a drawable.
        for (int i = 0; i < 250 && first.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertNotNull(first.getDrawable());
    }

    @Test
    public void exportWritesTheReportPagesToDocuments() throws Exception {
        ReportActivity report = openReport();
        pickAll(report);

        report.findViewById(R.id.iv_output).performClick();
        idle(2000);

        // The folder name is the MRN, last, first and middle names joined by underscores.
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents/" + report.getString(R.string.folder_name) + "/A123_Doe_Jane_Q");
        // beside the folders of the images saved for the split-screen import
        File[] pdfs = dir.listFiles(File::isFile);
        assertEquals(1, pdfs.length);
        // The file name is the folder name followed by eight digits, an underscore, six digits and
        // .pdf.
        assertTrue(pdfs[0].getName().matches("A123_Doe_Jane_Q_\\d{8}_\\d{6}\\.pdf"));
        assertPagesHoldTheReport(report, pdfs[0]);
    }

    @Test
    public void exportWithTheCustomPathSettingWritesIntoThePickedFolder() throws Exception {
        // With the custom export path setting on, export asks for a folder instead of writing
        // under Documents.
        UserSettingsActivityTest.customExportPath();
        File picked = new File(activity.getCacheDir(), "usb");
        // Registers a documents provider over the cache folder usb and returns its tree URI, which
        // is later given back to the report as the chosen folder.
        android.net.Uri tree = FolderDocumentsProvider.install(picked);
        ReportActivity report = openReport();

        report.findViewById(R.id.iv_output).performClick();
        // The report asks for a tree with ACTION_OPEN_DOCUMENT_TREE for a result, and the test
        // answers with the provider's tree URI.
        ShadowActivity.IntentForResult pick = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle(2000);

        // The PDF goes into the app folder and the same patient subfolder inside the picked tree.
        File[] pdfs = new File(picked, report.getString(R.string.folder_name) + "/A123_Doe_Jane_Q").listFiles();
        assertEquals(1, pdfs.length);
        assertPagesHoldTheReport(report, pdfs[0]);
    }

    /** Each page is A4-proportioned at the report width, and the pages together hold the report. */
    private static void assertPagesHoldTheReport(ReportActivity report, File pdf) throws Exception {
        int width = (int) report.getResources().getDimension(R.dimen.imageview_width);
        // Integer A4 ratio: a width of 420 gives a page height of 420 * 297 / 210 = 594.
        int pageHeight = width * 297 / 210;
        View content = ((NestedScrollView) report.findViewById(R.id.report_scroll)).getChildAt(0);
        // Measured at the exact report width with unbounded height, so this is the content's full
        // height and not just what fits on screen.
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Ceiling division: a content height of 1000 with 594-pixel pages gives (1000 + 593) / 594
        // = 2 pages.
        int pages = (content.getMeasuredHeight() + pageHeight - 1) / pageHeight;
        assertTrue(pages > 1);
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(pages, document.getNumberOfPages());
            PDRectangle box = document.getPage(0).getMediaBox();
            // The first page's media box, truncated to int, must equal the layout width and the
            // page height.
            assertEquals(width, (int) box.getWidth());
            assertEquals(pageHeight, (int) box.getHeight());
        }
    }

    /** From the saved exams, where the newest exam is selected. */
    private ReportActivity openReport() throws Exception {
        // The saved exams screen selects the newest exam, which is the one saveExam made.
        SavedExamActivity saved = SavedExamActivityTest.review();
        saved.findViewById(R.id.saved_exam_txvReport).performClick();
        // Built from the intent the Report button started, so ReportActivity receives the exam
        // extras the app passes.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(saved).getNextStartedActivity()).setup().get();
        idle(500);
        return report;
    }

    /** The add button (the last image item) opens the picker for a result. */
    private static ReportSelectImgActivity openPicker(ReportActivity report) throws Exception {
        RecyclerView images = report.findViewById(R.id.rv_report);
        images.findViewHolderForAdapterPosition(images.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.iv_report).performClick();
        // Peeking leaves the request queued, so returnPick can take it with
        // getNextStartedActivityForResult and reply to it.
        ShadowActivity.IntentForResult pick = shadowOf(report).peekNextStartedActivityForResult();
        assertEquals(ReportSelectImgActivity.class.getName(), pick.intent.getComponent().getClassName());
        ReportSelectImgActivity select = Robolectric.buildActivity(ReportSelectImgActivity.class, pick.intent).setup().get();
        idle(1000);
        return select;
    }

    private static void returnPick(ReportActivity report, ReportSelectImgActivity select) {
        ShadowActivity picker = shadowOf(select);
        // Confirm must have finished the picker; its result code and intent are then delivered to
        // the report as the answer to the pending request.
        assertTrue(select.isFinishing());
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent, picker.getResultCode(), picker.getResultIntent());
        idle(500);
    }

    private static void pickAll(ReportActivity report) throws Exception {
        ReportSelectImgActivity select = openPicker(report);
        RecyclerView grid = select.findViewById(R.id.report_picedt_recyclerview);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Selects every grid item, so all stills the picker lists are picked.
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            idle(300);
        }
        select.findViewById(R.id.report_picedt_ll_confirm).performClick();
        returnPick(report, select);
    }

    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Reads only the list's attached children, so every info row must be laid out to be
        // counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_report_img_info)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
