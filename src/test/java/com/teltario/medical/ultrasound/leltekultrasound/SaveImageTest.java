/*
 * Robolectric tests of saving images from the scan screen and reading them back. The first test
 * saves a B-mode still carrying a distance, a label and a body mark, then a PW still. It checks
 * that each listed per-image list in the stored PatientModel grew by one entry per save and that
 * the files exist. It also checks that the JSON rebuilds the same shapes on a new UsImageView
 * through PresentOrPastValueHelper. The other tests open a saved image in ReviewEditActivity
 * through the saved exams screen, and check that a probe's needle enhancement settings are stored
 * with the image.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PresentOrPastValueHelper;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.utils.CommonId;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Save image on the scan screen: the exam in progress gets the picture and one entry in every
 * per-image list, with the clean base map and the JSON ReviewEditActivity reads back.
 */
public class SaveImageTest extends MeasureTest {

    private static String[] entries(String list) {
        // A limit of -1 keeps trailing empty strings, so "a," counts as two entries and empty
        // values still count.
        return list.split(",", -1);
    }

    @Test
    public void savedImagesJoinTheExamAndReopenWithTheirMeasurements() throws Exception {
        open();
        tap(openPopup(), R.id.tvDistance);
        label("Kidney");
        bodyMarks().getChildAt(1).findViewById(R.id.item_dialog_bodymark_iv).performClick();
        draw(us);
        // Taken before Save so it can later be compared with the stored measurement entry and with
        // the JSON read back.
        String distance = us.getReportMeasure();
        JSONObject measured = us.getAllExportJsonMeasure().get(0);
        // Height of the picture as shown when fitted inside the view: intrinsic height times the
        // smaller of the width and height scale factors, rounded. For example, a 640x480 picture
        // in an 800x400 view scales by min(1.25, 0.833) and shows 400 rows.
        int shownHeight = Math.round(us.getDrawable().getIntrinsicHeight() * Math.min((float) us.getWidth() / us.getDrawable().getIntrinsicWidth(),
                (float) us.getHeight() / us.getDrawable().getIntrinsicHeight()));
        activity.findViewById(R.id.btnSave).performClick();
        // file names count whole seconds
        Thread.sleep(1000);

        // then a PW image, whose auto-measure values go to its info file
        activity.findViewById(R.id.btnModePW).performClick();
        // Waits until the probe is in PW mode and a result is present, so the second save has
        // auto-measure values.
        waitFor(() -> Probe.getMode() == Probe.EnumMode.MODE_PW && !result().isEmpty());
        activity.findViewById(R.id.btnSave).performClick();

        PatientModel pm = new PatientInfo(activity).getPatientInfo(CurrentPatientInfo.getPatientId());
        String[] images = entries(pm.get_imagePath());
        // One entry per Save.
        assertEquals(2, images.length);
        for (String list : new String[]{pm.get_measureData(), pm.get_ellipseData(), pm.get_polygonData(),
                pm.get_bladderLeftData(), pm.get_bladderRightData(), pm.get_bladderVolumeData(),
                pm.get_MVerticalMeasureData(), pm.get_pixelSpacing(), pm.get_rowsNum(), pm.get_columnsNum(),
                pm.get_frameTime(), pm.get_series(), pm.get_pwInfoPath(),
                pm.get_reviewReEditImagePath(), pm.get_reviewReEditInfoPath()}) {
            // The list itself is the assertion message, so a failure shows which list had the
            // wrong count.
            assertEquals(list, 2, entries(list).length);
        }
        // date and time lead with the exam's start
        assertEquals(3, entries(pm.get_time()).length);
        // The B-mode still's measurement entry equals the report text read before Save.
        assertEquals(distance, entries(pm.get_measureData())[0]);
        assertEquals("1", entries(pm.get_series())[0]);
        assertEquals("4", entries(pm.get_series())[1]);
        assertTrue(new File(images[0]).length() > 0);
        // The base map path is the image path with .jpg replaced by _basemap.jpg.
        assertEquals(images[0].replace(".jpg", "_basemap.jpg"), entries(pm.get_reviewReEditImagePath())[0]);
        assertTrue(new File(entries(pm.get_reviewReEditImagePath())[0]).exists());
        // The B-mode still holds N in place of a PW info file, while the PW still's file begins
        // with PSV.
        assertEquals("N", entries(pm.get_pwInfoPath())[0]);
        String pwInfo = new String(Files.readAllBytes(new File(entries(pm.get_pwInfoPath())[1]).toPath()), StandardCharsets.UTF_8);
        assertTrue(pwInfo, pwInfo.startsWith("PSV"));

        // row spacing x the rows the depth spans on screen (the image's height less the fan's arc) is the depth
        String[] spacing = entries(pm.get_pixelSpacing())[0].split("_");
        // Fraction of the image height taken by the fan's arc: the radius times one minus the
        // cosine of the angle, divided by the image height in pixels.
        double arc = Probe.getRPx() * (1 - Math.cos(Probe.getTheta())) / DeviceConnActivity.uniqueProbe.getImageHeightPx();
        // Within 0.05, the row spacing times the shown rows not taken by the arc must equal ten
        // times the probe depth.
        assertEquals(Probe.getDepth() * 10, Float.parseFloat(spacing[0]) * shownHeight * (1 - arc), 0.05);

        // reopened as ReviewEditActivity does: parameters, then the shapes on a new image view
        JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(entries(pm.get_reviewReEditInfoPath())[0]).toPath()), StandardCharsets.UTF_8));
        ArrayList<JSONObject> json = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) json.add(array.getJSONObject(i));
        // The helper takes the saved parameters first. The new view is then sized 800 by 400 and
        // initialised in REVIEW_EDIT mode with that helper before the shapes are redrawn on it.
        PresentOrPastValueHelper helper = new PresentOrPastValueHelper(DeviceConnActivity.uniqueProbe);
        helper.redrawReviewEditUsImageParas(json);
        UsImageView again = new UsImageView(activity);
        again.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        again.layout(0, 0, 800, 400);
        again.init(activity, DeviceConnActivity.uniqueProbe, "REVIEW_EDIT", helper);
        ArrayList<String> restored = helper.redrawReviewEditJsonMeasureAndAnnotate(json, again);
        JSONObject back = again.getAllExportJsonMeasure().get(0);
        // The stored endpoint values are compared as strings, so they must round-trip exactly.
        for (String key : new String[]{"distPoint1X", "distPoint1Y", "distPoint2X", "distPoint2Y"}) {
            assertEquals(measured.getString(key), back.getString(key));
        }
        assertEquals("Kidney", again.getAllExportJsonAnnotate().get(0).getString("annText"));
        // The list the redraw returns names the restored body mark.
        assertTrue(restored.toString(), restored.toString().contains("BodyMark;1/4700/mark_2.png"));
    }

    @Test
    public void reEditOfASavedImageShowsItsImageInformation() throws Exception {
        open();
        activity.findViewById(R.id.btnSave).performClick();
        SavedExamActivity saved = Robolectric.buildActivity(SavedExamActivity.class).setup().get();
        idle(1000);
        // The saved exams screen is built without extras; the first exam is selected and then its
        // first image, each after a second of idling.
        SavedExamActivityTest.cell(saved, R.id.saved_exam_recyclerview_exam, 0).performClick();
        idle(1000);
        SavedExamActivityTest.cell(saved, R.id.saved_exam_recyclerview_img, 0).performClick();
        while (shadowOf(saved).getNextStartedActivity() != null) ;
        // The intents started by the earlier clicks were drained, so the intent read next is the
        // one Detail started.
        saved.findViewById(R.id.saved_exam_ll_detail).performClick();
        ReviewEditActivity reEdit = Robolectric.buildActivity(ReviewEditActivity.class, shadowOf(saved).getNextStartedActivity()).setup().get();
        idle(1000);

        String[] miTi = new String[2];
        // getMiTi fills the two-slot array with the MI and TI texts for B mode, and the re-edit
        // screen shows them after MI and TI prefixes.
        Probe.mUIFeature.getMiTi(Probe.EnumMode.MODE_B.getValue(), miTi);
        assertEquals("MI " + miTi[0], ((TextView) reEdit.findViewById(R.id.reEdit_txvmi)).getText().toString());
        assertEquals("TI " + miTi[1], ((TextView) reEdit.findViewById(R.id.reEdit_txvti)).getText().toString());
        for (int id : new int[]{R.id.reEdit_txvXdc, R.id.reEdit_txvGain, R.id.reEdit_txvDRange, R.id.reEdit_txvDepth,
                R.id.reEdit_txvPreset, R.id.reEdit_txvRx, R.id.reEdit_txvvol, R.id.reEdit_txvGrayMap,
                R.id.reEdit_txvCompound, R.id.reEdit_txvBeamform}) {
            // Each of these image-information fields is only required to be non-empty.
            assertFalse(((TextView) reEdit.findViewById(id)).getText().toString().isEmpty());
        }
    }

    @Test
    public void needleEnhancementOfA501ProbeIsSetOnTheScanScreenAndSavedWithTheImage() throws Exception {
        // The needle toggle in user settings is turned on first; the scan screen then shows the
        // needle controls for this probe.
        UserSettingsActivityTest.open(UserSettingsActivityTest.settingsIntentFromUserMenu())
                .findViewById(R.id.toggle_button_needle).performClick();
        open("LU1-501-0001");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytNeedle).getVisibility());
        activity.findViewById(R.id.switchNeedle).performClick();
        Spinner angle = activity.findViewById(R.id.spinnerNeedleAngle), gain = activity.findViewById(R.id.spinnerNeedleGain);
        // The angle spinner's items are display strings; position 2 reads Needle angle 45°.
        assertEquals("Needle angle 45°", angle.getItemAtPosition(2));
        angle.setSelection(1);
        gain.setSelection(2);
        // 50 ms lets the spinner selections reach the probe parameters.
        idle(50);
        int b = Probe.EnumMode.MODE_B.getValue();
        // Angle position 1 sets the angle parameter to 30 and gain position 2 sets gain to 3, read
        // from the probe's B-mode parameters with zero tolerance.
        assertEquals(1, Probe.LelGetParam(b, CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue()), 0);
        assertEquals(30, Probe.LelGetParam(b, CommonId.ParamId.PARAM_NEEDLE_ANGLE.getValue()), 0);
        assertEquals(3, Probe.LelGetParam(b, CommonId.ParamId.PARAM_NEEDLE_GAIN.getValue()), 0);

        activity.findViewById(R.id.btnSave).performClick();
        PatientModel pm = new PatientInfo(activity).getPatientInfo(CurrentPatientInfo.getPatientId());
        JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(entries(pm.get_reviewReEditInfoPath())[0]).toPath()), StandardCharsets.UTF_8));
        ArrayList<JSONObject> json = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) json.add(array.getJSONObject(i));
        // switched off again: the saved image keeps what was set when it was saved
        activity.findViewById(R.id.switchNeedle).performClick();
        // A helper rebuilt from the saved JSON still reports enhancement on and angle 30 after the
        // switch is turned off, so these values come from the file and not from the live probe.
        PresentOrPastValueHelper saved = new PresentOrPastValueHelper(DeviceConnActivity.uniqueProbe);
        saved.redrawReviewEditUsImageParas(json);
        assertTrue(saved.getNeedleEnhanceValue(saved.ReviewEdit));
        assertEquals(30, saved.getNeedleAngleValue(saved.ReviewEdit), 0);
    }
}
