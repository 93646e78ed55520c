package com.teltario.medical.ultrasound.leltekultrasound;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradatra.leltekultrasound.ProbeScan;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.constants.AppConstant;
import com.teltario.medical.ultrasound.leltekultrasound.customview.CCAStenosisView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MVentricleMeasure;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MeasureView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.OBACHCRotateView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.OBCRLGSView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.OBFLBPDView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.PWMeasureView;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The measure button's popup on the scan screen and the tools each of its action codes starts,
 * each tool's value checked against its points through the image's own cm per pixel.
 */
public class MeasureToolsTest extends MeasureTest {

    @Test
    public void generalToolsOnAFrozenImageMeasureTheirPointsAndClearRemovesThem() throws Exception {
        open();
        freeze();
        View p = openPopup();
        assertEquals(View.GONE, p.findViewById(R.id.tvGeneral).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.tvAC).getVisibility());
        tap(p, R.id.tvPolygon);
        // trace a 100 px square from the trace cursor (the image's middle)
        trace(100);
        tap(openPopup(), R.id.tvDistance);
        tap(openPopup(), R.id.tvEllipse);
        tap(openPopup(), R.id.tvAngle);
        tap(openPopup(), R.id.tvArrow);
        tap(openPopup(), R.id.tvStar);
        assertTrue(!popup().isShowing());

        // drag the distance's second end 60 px right and 80 px down
        JSONObject d = us.getAllExportJsonMeasure().get(0);
        float x2 = screenX(floatOf(d, "distPoint2X")), y2 = screenY(floatOf(d, "distPoint2Y"));
        drag(us, x2, y2, x2 + 60, y2 + 80);
        draw(us);

        double cm = cmPerPx();
        assertTrue(cm > 0);
        d = us.getAllExportJsonMeasure().get(0);
        double len = screenLength(floatOf(d, "distPoint1X"), floatOf(d, "distPoint1Y"), floatOf(d, "distPoint2X"), floatOf(d, "distPoint2Y"));
        assertEquals(Math.hypot(100 + 60, 80), len, 3);
        assertEquals(len * cm, floatOf(d, "distance"), 1e-3);

        JSONObject e = us.getAllExportJsonEllipse().get(0);
        double a = screenLength(floatOf(e, "elliPointMidX"), floatOf(e, "elliPointMidY"), floatOf(e, "elliPoint1X"), floatOf(e, "elliPoint1Y")) * cm;
        double b = screenLength(floatOf(e, "elliPointMidX"), floatOf(e, "elliPointMidY"), floatOf(e, "elliPoint2X"), floatOf(e, "elliPoint2Y")) * cm;
        assertEquals(Math.PI * a * b, floatOf(e, "area"), 1e-3);

        JSONObject g = us.getAllExportJsonAngle().get(0);
        double left = Math.atan2(floatOf(g, "angLeftY") - floatOf(g, "angPeakY"), floatOf(g, "angLeftX") - floatOf(g, "angPeakX"));
        double right = Math.atan2(floatOf(g, "angRightY") - floatOf(g, "angPeakY"), floatOf(g, "angRightX") - floatOf(g, "angPeakX"));
        double deg = Math.abs(Math.toDegrees(left - right));
        assertEquals(deg > 180 ? 360 - deg : deg, floatOf(g, "angle"), 1);

        JSONObject poly = us.getAllExportJsonPolygon().get(0);
        assertEquals(100 * 100 * cm * cm, floatOf(poly, "area"), 100 * 100 * cm * cm * 0.05);
        assertEquals(1, us.getAllExportJsonArrow().size());
        assertEquals(1, us.getAllExportJsonMark().size());

        tap(openPopup(), R.id.tvCancel);
        assertEquals(0, us.getAllExportJsonMeasure().size() + us.getAllExportJsonEllipse().size()
                + us.getAllExportJsonAngle().size() + us.getAllExportJsonPolygon().size()
                + us.getAllExportJsonArrow().size() + us.getAllExportJsonMark().size());
        assertEquals("N", us.getReportMeasure());
    }

    @Test
    public void distanceAcrossTheVesselIsItsSizeByTheDepthScaleWithinAPixel() throws Exception {
        open();
        freeze();
        // the vessel, 2.4 cm across by the depth scale, is the longest dark run down the image's middle
        Bitmap image = ((BitmapDrawable) us.getDrawable()).getBitmap();
        int x = image.getWidth() / 2, top = 0, rows = 0;
        for (int y = 0, run = 0; y < image.getHeight(); y++) {
            run = (image.getPixel(x, y) & 0xFF) < 20 ? run + 1 : 0;
            if (run > rows) {
                rows = run;
                top = y - run + 1;
            }
        }
        tap(openPopup(), R.id.tvDistance);
        JSONObject d = us.getAllExportJsonMeasure().get(0);
        // each end dragged onto an edge of the run (the far end first, clear of the middle ball)
        drag(us, screenX(floatOf(d, "distPoint2X")), screenY(floatOf(d, "distPoint2Y")), screenX(x + .5f), screenY(top + rows + .5f));
        drag(us, screenX(floatOf(d, "distPoint1X")), screenY(floatOf(d, "distPoint1Y")), screenX(x + .5f), screenY(top + .5f));
        draw(us);
        d = us.getAllExportJsonMeasure().get(0);
        assertEquals(rows, floatOf(d, "distPoint2Y") - floatOf(d, "distPoint1Y"), 0);
        assertEquals(2.4, floatOf(d, "distance"), cmPerPx() * matrixValues()[Matrix.MSCALE_Y]);
    }

    /** The view of the image's n-th preset tool of this type (0 first). */
    private Object tool(int type, int n) {
        for (Object e : ReflectionHelpers.<java.util.List<?>>getField(us, "extras")) {
            if (ReflectionHelpers.<Integer>getField(e, "type") == type && n-- == 0) return ReflectionHelpers.getField(e, "view");
        }
        return null;
    }

    private double length(Object tool) {
        Point a = ReflectionHelpers.getField(tool, "point1"), b = ReflectionHelpers.getField(tool, "point2");
        return screenLength(a, b) * cmPerPx();
    }

    @Test
    public void eitherEndOfAShortCaliperAndOfAnArrowDragsOnItsOwn() throws Exception {
        open();
        freeze();
        tap(openPopup(), R.id.tvDistance);
        // the second end in to 2 cm from the first, then the first end down 30 px
        JSONObject d = us.getAllExportJsonMeasure().get(0);
        float x1 = screenX(floatOf(d, "distPoint1X")), y1 = screenY(floatOf(d, "distPoint1Y"));
        float len = (float) (2 / cmPerPx());
        drag(us, screenX(floatOf(d, "distPoint2X")), y1, x1 + len, y1);
        drag(us, x1, y1, x1, y1 + 30);
        draw(us);
        d = us.getAllExportJsonMeasure().get(0);
        assertEquals(x1 + len, screenX(floatOf(d, "distPoint2X")), 2);
        assertEquals(y1, screenY(floatOf(d, "distPoint2Y")), 2);
        assertEquals(y1 + 30, screenY(floatOf(d, "distPoint1Y")), 2);
        assertEquals(Math.hypot(len, 30) * cmPerPx(), floatOf(d, "distance"), 0.1);

        // a new arrow lies on the caliper's first place, 100 px long: its second end moves alone
        tap(openPopup(), R.id.tvArrow);
        JSONObject a = us.getAllExportJsonArrow().get(0);
        float ax2 = screenX(floatOf(a, "arrPoint2X")), ay2 = screenY(floatOf(a, "arrPoint2Y"));
        drag(us, ax2, ay2, ax2, ay2 + 60);
        JSONObject moved = us.getAllExportJsonArrow().get(0);
        assertEquals(a.getString("arrPoint1X"), moved.getString("arrPoint1X"));
        assertEquals(a.getString("arrPoint1Y"), moved.getString("arrPoint1Y"));
        assertTrue(screenY(floatOf(moved, "arrPoint2Y")) > ay2 + 30);

        // moved away from the caliper, with its second end above the first: a long press on the
        // middle offers to delete it, a tap on the first end withdraws the offer, so a tap on the
        // second end then keeps it
        Object arrow = ReflectionHelpers.<List<?>>getField(us, "arrowViews").get(0);
        drag(us, ax2, screenY(floatOf(moved, "arrPoint2Y")), ax2, ay2 - 60);
        Point mid = ReflectionHelpers.getField(arrow, "pointMid");
        drag(us, screenX(mid.x), screenY(mid.y), screenX(mid.x), screenY(mid.y) + 120);
        touch(us, MotionEvent.ACTION_DOWN, screenX(mid.x), screenY(mid.y));
        idle(600);
        touch(us, MotionEvent.ACTION_UP, screenX(mid.x), screenY(mid.y));
        for (String end : new String[]{"point1", "point2"}) {
            Point p = ReflectionHelpers.getField(arrow, end);
            touch(us, MotionEvent.ACTION_DOWN, screenX(p.x), screenY(p.y));
            touch(us, MotionEvent.ACTION_UP, screenX(p.x), screenY(p.y));
        }
        assertEquals(1, us.getAllExportJsonArrow().size());
    }

    @Test
    public void convexPresetToolsMeasureTheirPointsOnALiveImage() throws Exception {
        open();
        // bladder: two left lines and one right line give the volume
        startTools("Bladder");
        View p = openPopup();
        assertEquals("Bladder", ((TextView) p.findViewById(R.id.tvPresetName)).getText().toString());
        assertEquals(activity.getString(R.string.bladder_r), ((TextView) p.findViewById(R.id.tvVolumeR)).getText().toString());
        p.findViewById(R.id.tvGeneral).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.tvDistance).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.tvVolumeL).getVisibility());
        p.findViewById(R.id.tvPresetName).performClick();
        tap(p, R.id.tvVolumeL);
        startTools("Bladder", R.id.tvVolumeL, R.id.tvVolumeR);
        double l1 = length(tool(AppConstant.VolumeL, 0)), l2 = length(tool(AppConstant.VolumeL, 1));
        double r = Double.parseDouble(us.getReportVolumeRight().replaceAll("[^0-9.]", ""));
        assertTrue(l1 > 0);
        assertEquals(0.52 * l1 * l2 * r, Double.parseDouble(result().replaceAll("[^0-9.]", "")), 0.02);
        tap(openPopup(), R.id.tvCancel);
        assertEquals("N", us.getReportBladderVol());

        // OB mid-late: each caliper and quadrant from its ends, AC/HC from their axes, with fetal ages
        startTools("OB Mid-Late", R.id.tvAC, R.id.tvHC, R.id.tvFL, R.id.tvBPD, R.id.tvQ1, R.id.tvQ2, R.id.tvQ3, R.id.tvQ4);
        for (int type : new int[]{AppConstant.OB_FL, AppConstant.OB_BPD, AppConstant.OB_Q1, AppConstant.OB_Q4}) {
            assertEquals(length(tool(type, 0)), ReflectionHelpers.<Float>callInstanceMethod(tool(type, 0), "getDistance"), 1e-3);
        }
        OBACHCRotateView ac = (OBACHCRotateView) tool(AppConstant.OB_AC, 0);
        Point mid = ReflectionHelpers.getField(ac, "pointMid");
        double a1 = screenLength(mid, ReflectionHelpers.getField(ac, "point1")) * cmPerPx();
        double a2 = screenLength(mid, ReflectionHelpers.getField(ac, "point2")) * cmPerPx();
        double per = 2 * Math.PI * Math.min(a1, a2) + 4 * Math.abs(a1 - a2);
        assertEquals(String.format(Locale.ENGLISH, "%.1f", per), ac.getPerimeterValue());
        assertTrue(ac.getFetalAge() != null && ((OBFLBPDView) tool(AppConstant.OB_FL, 0)).getFetalAge() != null);

        // OB early: CRL and GS
        tap(openPopup(), R.id.tvCancel);
        startTools("OB Early", R.id.tvCRL, R.id.tvGS);
        assertEquals(length(tool(AppConstant.OB_CRL, 0)), ((OBCRLGSView) tool(AppConstant.OB_CRL, 0)).getDistance(), 1e-3);
        assertEquals(length(tool(AppConstant.OB_GS, 0)), ((OBCRLGSView) tool(AppConstant.OB_GS, 0)).getDistance(), 1e-3);
    }

    @Test
    public void linearProbeConnectsAsLinearAndItsPresetsOpenTheHipAndCarotidTools() throws Exception {
        open("LU2-48-0042");
        assertTrue(Probe.mUIFeature.isLinear());
        Bitmap image = ((BitmapDrawable) us.getDrawable()).getBitmap();
        assertTrue((image.getPixel(0, 0) & 0xFF) > 0); // no fan: the image reaches its corners
        Spinner presets = activity.findViewById(R.id.spinnerPreset);
        assertEquals(4, presets.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.lytNeedle).getVisibility());

        // MSK: the hip's alpha is the angle between its base line and bone-roof line
        startTools("MSK", R.id.tvHipJoint);
        assertEquals(6f, Probe.getDepth(), 0.01);
        Object hip = tool(AppConstant.HipJoint, 0);
        PointF[] base = ends(ReflectionHelpers.getField(hip, "mLineBase"));
        PointF[] roof = ends(ReflectionHelpers.getField(hip, "mLineBoneTop"));
        double alpha = Math.abs(Math.toDegrees(Math.atan2(base[1].y - base[0].y, base[1].x - base[0].x)
                - Math.atan2(roof[1].y - roof[0].y, roof[1].x - roof[0].x))) % 180;
        assertEquals(Math.min(alpha, 180 - alpha), ReflectionHelpers.<Float>getField(hip, "mAlpha"), 0.1);

        // carotid: CCA stenosis diameter
        startTools("Carotid", R.id.tvCCAStenosis);
        assertEquals(4f, Probe.getDepth(), 0.01);
        assertEquals(length(tool(AppConstant.CCAStenosis, 0)), ((CCAStenosisView) tool(AppConstant.CCAStenosis, 0)).getDistance(), 1e-3);
    }

    @Test
    public void phasedArrayCardiacPresetGivesVolumesAndEjectionFraction() throws Exception {
        open("LU1-21-0001");
        // ED/ES lengths and traced areas give the volumes and EF
        startTools("Cardiac", R.id.tvEDLength, R.id.tvESLength);
        tap(openPopup(), R.id.tvEDArea);
        trace(120);
        tap(openPopup(), R.id.tvESArea);
        trace(80);
        draw(us);
        MeasureView edLen = (MeasureView) tool(AppConstant.EDLength, 0);
        assertEquals(screenLength(edLen.getMeasurePoint1(), edLen.getMeasurePoint2()) * cmPerPx(), edLen.getDistance(), 1e-3);
        double cm2 = cmPerPx() * cmPerPx();
        double edv = 0.85 * Math.pow(120 * 120 * cm2, 2) / edLen.getDistance();
        double esv = 0.85 * Math.pow(80 * 80 * cm2, 2) / ((MeasureView) tool(AppConstant.ESLength, 0)).getDistance();
        String[] shown = result().replaceAll("[^0-9. ]", " ").trim().split("\\s+");
        assertEquals(edv, Double.parseDouble(shown[0]), edv * 0.05);
        assertEquals(esv, Double.parseDouble(shown[1]), esv * 0.1);
        assertEquals((edv - esv) / edv * 100, Double.parseDouble(shown[2]), 3);
    }

    private static PointF[] ends(Object line) {
        return new PointF[]{ReflectionHelpers.getField(line, "startPoint"), ReflectionHelpers.getField(line, "endPoint")};
    }

    /** Traces a square of this many screen px from the trace cursor in the image's middle. */
    private void trace(int side) {
        float cx = us.getWidth() / 2f, cy = us.getHeight() / 2f;
        touch(us, MotionEvent.ACTION_DOWN, cx, cy);
        touch(us, MotionEvent.ACTION_UP, cx, cy);
        touch(us, MotionEvent.ACTION_DOWN, cx, cy);
        touch(us, MotionEvent.ACTION_MOVE, cx + side, cy);
        touch(us, MotionEvent.ACTION_MOVE, cx + side, cy + side);
        touch(us, MotionEvent.ACTION_MOVE, cx, cy + side);
        touch(us, MotionEvent.ACTION_UP, cx, cy + side);
    }

    @Test
    public void stripToolsOfMAndPwModesMeasureOnTheStripAndGoWithTheirMode() throws Exception {
        open();
        MImageView strip = activity.findViewById(R.id.mImageView);
        activity.findViewById(R.id.btnModeM).performClick();
        waitFor(() -> Probe.getMode() == Probe.EnumMode.MODE_M && strip.getDrawable() != null);
        View p = openPopup();
        assertEquals(View.VISIBLE, p.findViewById(R.id.tvDistance).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.tvPWMeasureSTHR).getVisibility());
        tap(p, R.id.tvMMeasure);
        // M time: the strip's columns between the two markers, at the rate the probe draws them
        PWMeasureView pw = strip.pwMeasureView;
        Point m1 = ReflectionHelpers.getField(pw, "point1"), m2 = ReflectionHelpers.getField(pw, "point2");
        float columns = Math.abs(m2.x - m1.x) * (float) strip.getDrawable().getIntrinsicWidth() / strip.getWidth();
        assertTrue(columns > 0);
        assertEquals(columns / ProbeScan.FPS, shown(strip).get("T"), 0.01);
        tap(openPopup(), R.id.tvVentricleMeasure);
        draw(strip);
        // M distance: its caliper's height on the strip, which shows the B image's rows at their cm per row
        Point a = ReflectionHelpers.getField(pw, "point1_v"), b = ReflectionHelpers.getField(pw, "point2_v");
        double cmPerRow = ReflectionHelpers.callInstanceMethod(strip, "getCmPerPx", ReflectionHelpers.ClassParameter.from(Canvas.class, null));
        double m = Math.abs(a.y - b.y) * (double) DeviceConnActivity.uniqueProbe.getImageHeightPx() / strip.getHeight() * cmPerRow;
        assertTrue(m > 0);
        assertEquals(String.format(Locale.ENGLISH, "M Measure Length %.3fcm", m), strip.getReportMVerticalMeasure());
        // Teichholz volumes from the ventricle's diameters, shown on the screen
        MVentricleMeasure.Entity e = strip.mVentricleMeasureView.entity;
        double d = e.LVIDdLengthMM / 10;
        assertTrue(d > 0);
        assertEquals(7 * d * d * d / (2.4 + d), e.EDV, 1e-3);
        assertEquals(activity.getString(R.string.measure_cardiac, e.EDV, e.ESV, e.EF), result());

        // M's tools go with M: the PW strip shows none of them
        activity.findViewById(R.id.btnModePW).performClick();
        waitFor(() -> Probe.getMode() == Probe.EnumMode.MODE_PW && shown(strip).isEmpty());
        assertEquals("N", strip.getReportMVerticalMeasure());
        freeze();
        p = openPopup();
        assertEquals(View.GONE, p.findViewById(R.id.tvMMeasure).getVisibility());
        // velocity: height above the baseline (the strip's middle row), the half height being the maximum speed
        float base = strip.getHeight() / 2f, perPx = Probe.getColorMaxFlowSpeedWithAngle() / base;
        // time: strip columns over the view's width, at the strip's column rate
        float sPerPx = (float) strip.getDrawable().getIntrinsicWidth() / strip.getWidth() / (2 * DeviceConnActivity.uniqueProbe.LelGetPWFPS());

        // on the frozen strip each tool is drawn over those started before it: E/A, VTI, S/D and RI, PI, then T/HR
        tap(p, R.id.tvPWMeasureEARatio);
        place(strip, 0, 0, 60, 0, 40, -50);
        PointF ea = ReflectionHelpers.getField(pw, "EARatioMeasureStartPoint"), dt = ReflectionHelpers.getField(pw, "EARatioMeasureDTPoint"),
                aa = ReflectionHelpers.getField(pw, "EARatioMeasureAPoint");
        Map<String, Float> v = shown(strip);
        assertEquals((base - ea.y) * perPx, v.get("E Val"), 0.01);
        assertEquals((base - aa.y) * perPx, v.get("A Val"), 0.01);
        assertEquals((base - ea.y) / (base - aa.y), v.get("E/A Ratio"), 0.01);
        assertEquals((dt.x - ea.x) * sPerPx * 1000, v.get("DT"), 0.01);
        assertEquals((base - ea.y) * perPx / ((dt.x - ea.x) * sPerPx), v.get("DT Slope"), 0.05);

        tap(openPopup(), R.id.tvPWMeasureVTI);
        place(strip, 0, 0, 80, -30);
        List<PointF> vti = ReflectionHelpers.getField(pw, "vtiMeasurePoints");
        float integral = 0;
        for (int i = 1; i < vti.size(); i++) {
            integral += (base - (vti.get(i - 1).y + vti.get(i).y) / 2) * perPx * (vti.get(i).x - vti.get(i - 1).x) * sPerPx;
        }
        assertTrue(integral > 0);
        assertEquals(integral, shown(strip).get("VTI"), 0.01);

        tap(openPopup(), R.id.tvPWMeasureRPE);
        place(strip, 0, 0, 80, 40);
        float ps = (base - ReflectionHelpers.<PointF>getField(pw, "measurePSPoint").y) * perPx;
        float ed = (base - ReflectionHelpers.<PointF>getField(pw, "riMeasureEDPoint").y) * perPx;
        v = shown(strip);
        assertEquals(ps, v.get("PSV"), 0.01);
        assertEquals(ed, v.get("EDV"), 0.01);
        assertEquals(Math.abs(ps / ed), v.get("S/D"), 0.01);
        assertEquals(Math.abs((ps - ed) / ps), v.get("RI"), 0.01);

        tap(openPopup(), R.id.tvPWMeasurePI);
        place(strip, 0, 0, 80, -40, 80, 50);
        List<PointF> all = new ArrayList<>(ReflectionHelpers.<List<PointF>>getField(pw, "piMeasureFirstPoints"));
        all.addAll(ReflectionHelpers.getField(pw, "piMeasureSecondPoints"));
        for (String anchor : new String[]{"piMeasureStartPoint", "measurePSPoint", "piMeasureDPoint"}) all.add(ReflectionHelpers.getField(pw, anchor));
        float sum = 0;
        for (PointF q : all) sum += q.y;
        float tav = (base - sum / all.size()) * perPx;
        ps = (base - all.get(all.size() - 2).y) * perPx;
        float dv = (base - all.get(all.size() - 1).y) * perPx;
        v = shown(strip);
        assertEquals(ps, v.get("PSV"), 0.01);
        assertEquals(dv, v.get("D"), 0.01);
        assertEquals(tav, v.get("TAV Max"), 0.01);
        assertEquals(Math.abs((ps - dv) / tav), v.get("PI"), 0.01);
        // flow through the default 1 cm vessel: mean velocity times its area, per minute
        assertEquals(tav * Math.PI / 4 * 60, v.get("VFM Max"), 0.05);

        tap(openPopup(), R.id.tvPWMeasureSTHR);
        Point t1 = ReflectionHelpers.getField(pw, "point1"), t2 = ReflectionHelpers.getField(pw, "point2");
        float t = Math.abs(t2.x - t1.x) * sPerPx;
        v = shown(strip);
        assertTrue(t > 0);
        assertEquals(t, v.get("T"), 0.01);
        assertEquals(60 / t, v.get("HR"), 0.01);
        tap(openPopup(), R.id.tvCancel);
        assertTrue(shown(strip).isEmpty());
    }

    /**
     * Places the strip tool's points: a tap at the cursor, then for each (dx, dy) the cursor moved
     * by that (a quick drag, the release placing the next point).
     */
    private static void place(View strip, float... moves) {
        float x = strip.getWidth() / 2f, y = strip.getHeight() / 2f;
        for (int i = 0; i < moves.length; i += 2) {
            drag(strip, x, y, x + moves[i], y + moves[i + 1]);
        }
    }

    /** Draws the view once and returns each value it showed by its label, e.g. "RI: 0.75" as RI. */
    private static Map<String, Float> shown(View v) {
        Map<String, Float> out = new HashMap<>();
        Pattern labelled = Pattern.compile("(.+?) ?[:=] (-?[0-9.]+|-?Infinity|NaN)");
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                Matcher m = labelled.matcher(text);
                if (m.lookingAt()) out.put(m.group(1), Float.parseFloat(m.group(2)));
            }
        });
        return out;
    }

    @Test
    public void pwAutoMeasureValuesShowTheSpectrumsEnvelope() throws Exception {
        open();
        MImageView strip = activity.findViewById(R.id.mImageView);
        activity.findViewById(R.id.btnModePW).performClick();
        // two beats of spectrum give the heart rate
        for (int i = 0; i < 300 && !result().matches(".* HR [1-9].*"); i++) {
            Thread.sleep(20);
            idle(20);
        }
        freeze();
        idle(200);
        // the envelope of the strip shown: the top of the spectrum above the middle row
        Bitmap shown = ((BitmapDrawable) strip.getDrawable()).getBitmap();
        float perRow = Probe.getColorMaxFlowSpeedWithAngle() / (shown.getHeight() / 2f);
        assertTrue(perRow > 0);
        float psv = 0, edv = Float.MAX_VALUE, sum = 0;
        int columns = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            int top = 0;
            for (int above = shown.getHeight() / 2 - 1; above > 0 && top == 0; above--) {
                if ((shown.getPixel(x, shown.getHeight() / 2 - above) & 0xFFFFFF) != 0) top = above;
            }
            if (top == 0) continue;
            psv = Math.max(psv, top * perRow);
            edv = Math.min(edv, top * perRow);
            sum += top * perRow;
            columns++;
        }
        float tav = sum / columns;
        String[] v = result().split(" ");
        assertEquals(psv, Float.parseFloat(v[1]), 0.01);
        assertEquals(edv, Float.parseFloat(v[3]), 0.01);
        assertEquals((psv - edv) / psv, Float.parseFloat(v[5]), 0.01);
        assertEquals((psv - edv) / tav, Float.parseFloat(v[7]), 0.02);
        assertEquals(psv / edv, Float.parseFloat(v[9]), 0.01);
        // the spectrum pulses once a second
        assertEquals(60, Integer.parseInt(v[11]), 6);
    }
}
