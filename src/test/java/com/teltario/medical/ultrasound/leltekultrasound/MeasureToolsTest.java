package com.teltario.medical.ultrasound.leltekultrasound;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.medical.ultrasound.R;

import org.json.JSONObject;
import org.junit.Test;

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
        float cx = us.getWidth() / 2f, cy = us.getHeight() / 2f;
        touch(us, MotionEvent.ACTION_DOWN, cx, cy);
        touch(us, MotionEvent.ACTION_UP, cx, cy);
        touch(us, MotionEvent.ACTION_DOWN, cx, cy);
        touch(us, MotionEvent.ACTION_MOVE, cx + 100, cy);
        touch(us, MotionEvent.ACTION_MOVE, cx + 100, cy + 100);
        touch(us, MotionEvent.ACTION_MOVE, cx, cy + 100);
        touch(us, MotionEvent.ACTION_UP, cx, cy + 100);
        tap(openPopup(), R.id.tvDistance);
        tap(openPopup(), R.id.tvEllipse);
        tap(openPopup(), R.id.tvAngle);
        tap(openPopup(), R.id.tvArrow);
        tap(openPopup(), R.id.tvStar);
        assertTrue(!popup().isShowing());

        // drag the distance's second end 60 px right and 80 px down
        JSONObject d = us.getAllExportJsonMeasure().get(0);
        float x2 = screenX(f(d, "distPoint2X")), y2 = screenY(f(d, "distPoint2Y"));
        drag(us, x2, y2, x2 + 60, y2 + 80);
        draw(us);

        double cm = cmPerPx();
        assertTrue(cm > 0);
        d = us.getAllExportJsonMeasure().get(0);
        double len = screenLength(f(d, "distPoint1X"), f(d, "distPoint1Y"), f(d, "distPoint2X"), f(d, "distPoint2Y"));
        assertEquals(Math.hypot(100 + 60, 80), len, 3);
        assertEquals(len * cm, f(d, "distance"), 1e-3);

        JSONObject e = us.getAllExportJsonEllipse().get(0);
        double a = screenLength(f(e, "elliPointMidX"), f(e, "elliPointMidY"), f(e, "elliPoint1X"), f(e, "elliPoint1Y")) * cm;
        double b = screenLength(f(e, "elliPointMidX"), f(e, "elliPointMidY"), f(e, "elliPoint2X"), f(e, "elliPoint2Y")) * cm;
        assertEquals(Math.PI * a * b, f(e, "area"), 1e-3);

        JSONObject g = us.getAllExportJsonAngle().get(0);
        double left = Math.atan2(f(g, "angLeftY") - f(g, "angPeakY"), f(g, "angLeftX") - f(g, "angPeakX"));
        double right = Math.atan2(f(g, "angRightY") - f(g, "angPeakY"), f(g, "angRightX") - f(g, "angPeakX"));
        double deg = Math.abs(Math.toDegrees(left - right));
        assertEquals(deg > 180 ? 360 - deg : deg, f(g, "angle"), 1);

        JSONObject poly = us.getAllExportJsonPolygon().get(0);
        assertEquals(100 * 100 * cm * cm, f(poly, "area"), 100 * 100 * cm * cm * 0.05);
        assertEquals(1, us.getAllExportJsonArrow().size());
        assertEquals(1, us.getAllExportJsonMark().size());

        tap(openPopup(), R.id.tvCancel);
        assertEquals(0, us.getAllExportJsonMeasure().size() + us.getAllExportJsonEllipse().size()
                + us.getAllExportJsonAngle().size() + us.getAllExportJsonPolygon().size()
                + us.getAllExportJsonArrow().size() + us.getAllExportJsonMark().size());
        assertEquals("N", us.getReportMeasure());
    }
}
