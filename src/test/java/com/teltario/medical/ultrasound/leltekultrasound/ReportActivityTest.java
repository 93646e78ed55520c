package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.host.FolderDocumentsProvider;
import com.teltario.medical.ultrasound.host.ShadowPdfDocument;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The report of an exam saved through the app: the start screen is up (it owns the probe), the
 * exam is the current record of PatientInfo with images saved as ReviewEditActivity.saveImage
 * saves them (SavedExamActivityTest.saveStill), and the report is opened with ReportActivity.getReportIntent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {ShadowPdfDocument.class, FolderDocumentsProvider.ShadowDocumentsProvider.class})
public class ReportActivityTest {

    private Activity start;
    private PatientModel pm;

    @Before
    public void saveExam() throws Exception {
        start = StartApp.launch();
        PatientInfo patientInfo = new PatientInfo(start);
        // the app's statics outlive a test: end the exam an earlier test left in progress
        patientInfo.deletePatientIndex();
        pm = patientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
        pm.set_MRN("A123");
        pm.set_lastName("Doe");
        pm.set_firstName("Jane");
        pm.set_middleName("Q");
        pm.set_sex("Female");
        pm.set_birthday("03141980");
        pm.set_accessionNumber("ACC9");
        pm.set_stationName("US-2");
        pm.set_duration(125000);
        SavedExamActivityTest.saveStill(pm, "20261217_101500", "D1 1.20cm_D2 0.80cm", "0.02_0.02");
        // a screen recording's entry sits between the stills; the picker leaves it out
        String video = start.getFilesDir() + "/A123_Doe_Jane_Q_20261217_101510.mp4";
        pm.addImage(video);
        SavedExamActivityTest.addEntries(pm, video, Probe.EnumMode.MODE_M, 1, "N", "0.05_0.05");
        SavedExamActivityTest.saveStill(pm, "20261217_101520", "N", "0_0");
        patientInfo.updatePatientInfo(pm.get_patientId(), pm);
        pm = patientInfo.getPatientInfo(pm.get_patientId());
    }

    @Test
    public void reportShowsThePatientFieldsAsFormatted() {
        ReportActivity report = openReport();

        assertEquals("Doe Jane Q", text(report, R.id.tv_user_name));
        assertEquals("A123", text(report, R.id.mtv_page_num));
        assertEquals("(Female)", text(report, R.id.tv_sex));
        assertEquals("19800314", text(report, R.id.mtv_bir));
        assertEquals(report.getString(R.string.default_doctor), text(report, R.id.mtv_performed_by));
        assertEquals(pm.get_date().split(",")[0], text(report, R.id.mtv_date));
        assertEquals(pm.get_time().split(",")[0], text(report, R.id.mtv_time));
        assertEquals("2 min 5 s", text(report, R.id.mtv_duration));
        assertEquals("ACC9", text(report, R.id.mtv_accession));
        assertEquals("US-2", text(report, R.id.mtv_station));
    }

    @Test
    public void pickedStillsAndTheirMeasurementsReachTheReport() throws Exception {
        ReportActivity report = openReport();

        ReportSelectImgActivity select = openPicker(report);
        RecyclerView grid = select.findViewById(R.id.report_picedt_recyclerview);
        assertEquals(2, grid.getAdapter().getItemCount());
        String[] spacings = {"0.02_0.02", "0_0"};
        for (int i = 0; i < 2; i++) {
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            boolean dicom = DeviceConnActivity.uniqueProbe.getDICOMFeatureType(spacings[i]);
            assertEquals(dicom ? View.VISIBLE : View.GONE, item.findViewById(R.id.item_dicom_dcm).getVisibility());
            item.performClick();
            idle(300);
        }
        assertEquals("2 selected", ((TextView) select.findViewById(R.id.report_selected)).getText().toString());

        select.findViewById(R.id.report_picedt_ll_confirm).performClick();
        returnPick(report, select);

        RecyclerView images = report.findViewById(R.id.rv_report);
        assertEquals(3, images.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Image 1D1 1.20cm", "Image 1D2 0.80cm"), texts(report.findViewById(R.id.rv_report_img_info)));
        // Glide (GlideApp) puts the saved JPEG into the first image, from its own threads
        ImageView first = images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_report);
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

        File dir = new File(Environment.getExternalStorageDirectory(), "Documents/" + report.getString(R.string.folder_name) + "/A123_Doe_Jane_Q");
        File[] pdfs = dir.listFiles();
        assertEquals(1, pdfs.length);
        assertTrue(pdfs[0].getName().matches("A123_Doe_Jane_Q_\\d{8}_\\d{6}\\.pdf"));
        assertPagesHoldTheReport(report, pdfs[0]);
    }

    @Test
    public void exportWithTheCustomPathSettingWritesIntoThePickedFolder() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(start).edit().putBoolean("SETTINGS_EXPORT_CUSTOM_PATH", true).commit();
        File picked = new File(start.getCacheDir(), "usb");
        android.net.Uri tree = FolderDocumentsProvider.install(picked);
        ReportActivity report = openReport();

        report.findViewById(R.id.iv_output).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle(2000);

        File[] pdfs = new File(picked, report.getString(R.string.folder_name) + "/A123_Doe_Jane_Q").listFiles();
        assertEquals(1, pdfs.length);
        assertPagesHoldTheReport(report, pdfs[0]);
    }

    /** Each page is A4-proportioned at the report width, and the pages together hold the report. */
    private static void assertPagesHoldTheReport(ReportActivity report, File pdf) throws Exception {
        int width = (int) report.getResources().getDimension(R.dimen.imageview_width);
        int pageHeight = width * 297 / 210;
        View content = ((NestedScrollView) report.findViewById(R.id.report_scroll)).getChildAt(0);
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int pages = (content.getMeasuredHeight() + pageHeight - 1) / pageHeight;
        assertTrue(pages > 1);
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(pages, document.getNumberOfPages());
            PDRectangle box = document.getPage(0).getMediaBox();
            assertEquals(width, (int) box.getWidth());
            assertEquals(pageHeight, (int) box.getHeight());
        }
    }

    private ReportActivity openReport() {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, ReportActivity.getReportIntent(start, pm)).setup().get();
        idle(500);
        return report;
    }

    /** The add button (the last image item) opens the picker for a result. */
    private static ReportSelectImgActivity openPicker(ReportActivity report) {
        RecyclerView images = report.findViewById(R.id.rv_report);
        images.findViewHolderForAdapterPosition(images.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.iv_report).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(report).peekNextStartedActivityForResult();
        assertEquals(ReportSelectImgActivity.class.getName(), pick.intent.getComponent().getClassName());
        ReportSelectImgActivity select = Robolectric.buildActivity(ReportSelectImgActivity.class, pick.intent).setup().get();
        idle(1000);
        return select;
    }

    private static void returnPick(ReportActivity report, ReportSelectImgActivity select) {
        ShadowActivity picker = shadowOf(select);
        assertTrue(select.isFinishing());
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent, picker.getResultCode(), picker.getResultIntent());
        idle(500);
    }

    private static void pickAll(ReportActivity report) {
        ReportSelectImgActivity select = openPicker(report);
        RecyclerView grid = select.findViewById(R.id.report_picedt_recyclerview);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            idle(300);
        }
        select.findViewById(R.id.report_picedt_ll_confirm).performClick();
        returnPick(report, select);
    }

    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_report_img_info)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
