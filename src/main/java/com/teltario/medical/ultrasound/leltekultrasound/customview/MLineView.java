/*
 * Tracks and draws a draggable guide line over an ultrasound image, for M mode (a single scan
 * line) and for PW mode (a line with a sample gate and an angle marker), on either a rectangular
 * (linear) or fan-shaped (convex) image. init sets up the paint and touch offsets, setParams
 * supplies the fan geometry, and start then lays out every point from the values held in Probe.
 * onTouchEvent moves the points while the finger is down and writes the normalized scan line and
 * depth back to Probe on release, and onDraw maps the image-space points to the screen through the
 * caller's matrix values. calcPWmodeBeginEnd and updateAngleLine rebuild the gate ends, their tick
 * marks and the angle marker after any move.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.viewer.model.Probe;

public class MLineView {
    /**
     * Apex of the fan in image pixels; only read when r is non-zero.
     */
    private final PointF convexOrigin = new PointF();
    private Probe probe;
    private Paint paint = new Paint();
    private PointF focusStartMovingPoint = new PointF();
    /**
     * All points are in image pixels, not screen pixels; onDraw scales and offsets them each
     * frame.
     */
    private PointF pointTop, pointBottom, pointMiddle, pointMiddleBegin, pointMiddleEnd, pointMiddleBeginLeft, pointMiddleBeginRight, pointMiddleEndLeft, pointMiddleEndRight, pointGateAngleCenter, pointGateAngleL, pointGateAngleR, pointArea, pointAreaTop, pointAreaBottom;
    private float minD, maxD;
    private float dashRatio = .05f; // dashline ratio to width/height

    private int canvasWidth, canvasHeight;
    /**
     * Cached sine and cosine of lineTheta, refreshed by calcTheta and updateGateRatio and read by
     * calcPWmodeBeginEnd, so they must be set before the gate is rebuilt.
     */
    private float sinTheta, cosTheta;
    public Probe.EnumMode mode;
    /**
     * Last gate middle placed by touch; updateGateRatio treats firstMiddleX == 0 as no stored
     * middle and rebuilds it from Probe's scan line and depth instead.
     */
    private float firstMiddleX = 0, firstMiddleY = 0, firstLineTheta, firstMiddleR;
    private float r, minR, maxR, middleR, imgR, lineTheta, maxTheta; // if r==0, linear mode, else convex mode
    private float roiMinX, roiMaxX, roiMinY, roiMaxY; // ROI Boundary
    private int mOffsetX, mOffsetY;//pw baseline moving pixel offset
    private float diameter = 0;
    private boolean mirrorUpDownOn = false;
    /**
     * +1 when radii grow downward from the apex, -1 when the image is mirrored up/down and they
     * grow upward; every convex y offset is multiplied by it.
     */
    private int UDSign = 1;

    private static float sinF(float v) {
        return (float) Math.sin(v);
    }

    private static float cosF(float v) {
        return (float) Math.cos(v);
    }

    private static float atanF(float v) {
        return (float) Math.atan(v);
    }

    /**
     * Plain Euclidean distance, used for the radius of a touch point from the fan apex.
     */
    private static float calDist(float x1, float y1, float x2, float y2) {
        return (float) (Math.sqrt(((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))));
    }

    /**
     * Must run before setParams or start, since those read probe and write into the point objects
     * created here.
     */
    public void init(Context context, Probe _probe) {
        probe = _probe;
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);

        pointTop = new PointF();
        pointBottom = new PointF();
        pointMiddle = new PointF();
        pointMiddleBegin = new PointF();
        pointMiddleBeginLeft = new PointF();
        pointMiddleBeginRight = new PointF();
        pointMiddleEnd = new PointF();
        pointMiddleEndLeft = new PointF();
        pointMiddleEndRight = new PointF();

        pointGateAngleCenter = new PointF();
        pointGateAngleL = new PointF();
        pointGateAngleR = new PointF();

        pointArea = new PointF();
        pointAreaTop = new PointF();
        pointAreaBottom = new PointF();
        // 17 dp converted to pixels; at density 2.0 this gives (int)(34 + 0.5) = 34. PW touches
        // place the gate this far up and left of the finger so it stays visible.
        mOffsetX = dip2px(context, 17f);
        mOffsetY = dip2px(context, 17f);

    }

    /**
     * Lays out the line for the given mode and mirroring; setParams must already have set r and
     * convexOrigin, because r alone picks the linear or convex path.
     */
    public void start(int w, int h, Probe.EnumMode _mode, boolean _mirrorUpDownOn) {
        canvasWidth = w;
        canvasHeight = h;
        mode = _mode;
        mirrorUpDownOn = _mirrorUpDownOn;

        // Linear lines always span the full image height; their x values are filled in later by
        // updateGateRatio.
        if (r == 0) { // linear mode bounding box
            pointTop.y = 0;
            pointBottom.y = probe.getImageHeightPx();
        } else { // convex mode bounding box
            minR = r;
            pointTop.x = convexOrigin.x;
            pointBottom.x = convexOrigin.x;
            if (mirrorUpDownOn) {
                //顯示上下相反
                UDSign = -1;
                // Mirrored: the fan opens upward, so the longest usable radius is the apex's
                // distance to the image top and pointBottom.y ends at 0.
                maxR = convexOrigin.y;
                lineTheta = 0;
                pointTop.y = convexOrigin.y - minR;
                pointBottom.y = convexOrigin.y - maxR;
                imgR = maxR - minR;
                if (mode == Probe.EnumMode.MODE_M) {
                    firstMiddleX = convexOrigin.x;
                    firstMiddleY = convexOrigin.y - (minR + maxR) / 2f;
                }
                // A point straight above or below the apex gives atan(0) = 0, so this sets sin 0
                // and cos 1 before updateGateRatio reads them.
                calcTheta(convexOrigin.x, convexOrigin.y - (minR + maxR) / 2f);
            } else {
                //顯示上下正常
                UDSign = 1;
                // Normal orientation: the longest radius reaches the image bottom, so imgR is the
                // depth span of the fan between minR and maxR.
                maxR = probe.getImageHeightPx() - convexOrigin.y;
                lineTheta = 0;
                pointTop.y = convexOrigin.y + minR;
                pointBottom.y = convexOrigin.y + maxR;
                imgR = maxR - minR;
                if (mode == Probe.EnumMode.MODE_M) {
                    firstMiddleX = convexOrigin.x;
                    firstMiddleY = convexOrigin.y + (minR + maxR) / 2f;
                }
                calcTheta(convexOrigin.x, convexOrigin.y + (minR + maxR) / 2f);
            }
        }
        // Positions the middle, top and bottom first; updateAngleLine and the Probe writes below
        // depend on those points.
        updateGateRatio();

        updateAngleLine();

        if (r == 0) {
            // M mode pins a linear line at half the image width. PW mode pushes depth as the
            // slanted path length to the middle over the image height; with the middle at 300 of
            // 600 px and a colour angle of 0 that is 0.5, and at 60 degrees it is 0.5 / 0.5 = 1.0.
            if (mode == Probe.EnumMode.MODE_M) {
                pointBottom.x = pointMiddle.x = pointTop.x = Probe.getImageWidthPx() * .5f;
            } else if (mode == Probe.EnumMode.MODE_PW) {
                // pw-sample-depth
                Probe.setDepthPWmode((pointMiddle.y - pointTop.y) / probe.getImageHeightPx() / (float) Math.cos((Probe.getColorAngle() / 180.0f) * Math.PI));
                // The scan line is the top point's x as a fraction of image width, flipped to 1 -
                // x when the horizontal mirror flag is set.
                if (!probe.getBMirror2())
                    Probe.setScanLinePWmode((pointTop.x) / Probe.getImageWidthPx());
                else
                    Probe.setScanLinePWmode(1f - (pointTop.x) / Probe.getImageWidthPx());
                // update gate
                calcPWmodeBeginEnd();
                // update area
                pointArea.x = pointMiddle.x;
                pointArea.y = pointMiddle.y;
            }
        } else if (mode == Probe.EnumMode.MODE_M) {
            // Convex M mode always starts on the fan's centre line.
            lineTheta = 0;
        } else if (mode == Probe.EnumMode.MODE_PW) {
            // middleR must come from the current middle before depth is derived from it.
            calcR(pointMiddle.x, pointMiddle.y);
            // Maps lineTheta from [-maxTheta, maxTheta] onto [0, 1]: half of maxTheta gives (0.5 +
            // 1) / 2 = 0.75, or 0.25 when mirrored.
            if (!probe.getBMirror2())
                Probe.setScanLinePWmode(((lineTheta / maxTheta + 1) / 2));
            else {
                if (probe.getBMirror2()) {
                    Probe.setScanLinePWmode((-lineTheta / maxTheta + 1) / 2);
                }
            }

            // Depth is the middle's radial position between minR and maxR, e.g. middleR 300 with
            // minR 100 and maxR 900 gives 0.25.
            Probe.setDepthPWmode((middleR - minR) / (float) (maxR - minR));

            calcPWmodeBeginEnd();

            // update area
            pointArea.x = (pointTop.x + pointBottom.x) / 2f;
            // The area point sits halfway along the line rather than at the gate.
            pointArea.y = (pointTop.y + pointBottom.y) / 2f;
        }
    }

    public void setPointTopX(float x) {
        pointTop.x = x;
    }

    public float getPointTopX() {
        return pointTop.x;
    }

    public void setPointBottomX(float x) {
        pointBottom.x = x;
    }

    public float getPointBottomX() {
        return pointBottom.x;
    }

    public void setPointMiddleX(float x) {
        pointMiddle.x = x;
    }

    public float getPointMiddleX() {
        return pointMiddle.x;
    }

    public void setPointMiddleBeginX(float x) {
        pointMiddleBegin.x = x;
    }

    public float getPointMiddleBeginX() {
        return pointMiddleBegin.x;
    }

    public void setPointMiddleEndX(float x) {
        pointMiddleEnd.x = x;
    }

    public float getPointMiddleEndX() {
        return pointMiddleEnd.x;
    }

    public void setPointMiddleBeginLeftX(float x) {
        pointMiddleBeginLeft.x = x;
    }

    public float getPointMiddleBeginLeftX() {
        return pointMiddleBeginLeft.x;
    }

    public void setPointMiddleBeginRightX(float x) {
        pointMiddleBeginRight.x = x;
    }

    public float getPointMiddleBeginRightX() {
        return pointMiddleBeginRight.x;
    }

    public void setPointMiddleEndLeftX(float x) {
        pointMiddleEndLeft.x = x;
    }

    public float getPointMiddleEndLeftX() {
        return pointMiddleEndLeft.x;
    }

    public void setPointMiddleEndRightX(float x) {
        pointMiddleEndRight.x = x;
    }

    public float getPointMiddleEndRightX() {
        return pointMiddleEndRight.x;
    }

    public void setFirstMiddleX(float v) {
        firstMiddleX = v;
    }

    public void setFirstMiddleY(float v) {
        firstMiddleY = v;
    }

    public void setFirstLineTheta(float v) {
        firstLineTheta = v;
    }

    public void setFirstMiddleR(float v) {
        firstMiddleR = v;
    }

    /**
     * Only stores the bounds; nothing else in this class reads them.
     */
    public void setROIBoundary(float x, float X, float y, float Y) {
        roiMinX = x;
        roiMaxX = X;
        roiMinY = y;
        roiMaxY = Y;
    }

    /**
     * vM is read as a 3x3 matrix value array; only its scale and translation are applied, so
     * rotation or skew in it has no effect on the drawn line.
     */
    public void onDraw(Canvas canvas, float[] vM) {
        float rectLeft = vM[Matrix.MTRANS_X];
        float scaleX = vM[Matrix.MSCALE_X];
        float rectTop = vM[Matrix.MTRANS_Y];
        float scaleY = vM[Matrix.MSCALE_Y];

        float tX = pointTop.x * scaleX + rectLeft, tY = pointTop.y * scaleY + rectTop;
        float bX = pointBottom.x * scaleX + rectLeft, bY = pointBottom.y * scaleY + rectTop;

        // The stroke width is reset before each draw because the PW angle marker leaves the shared
        // paint at width 2.
        if (mode == Probe.EnumMode.MODE_M) {
            paint.setStrokeWidth(5);
            canvas.drawLine(tX, tY, bX, bY, paint);
        } else if (mode == Probe.EnumMode.MODE_PW) {
            float mbX = pointMiddleBegin.x * scaleX + rectLeft, mbY = pointMiddleBegin.y * scaleY + rectTop, meX = pointMiddleEnd.x * scaleX + rectLeft, meY = pointMiddleEnd.y * scaleY + rectTop;
            float mblX = pointMiddleBeginLeft.x * scaleX + rectLeft, mblY = pointMiddleBeginLeft.y * scaleY + rectTop, mbrX = pointMiddleBeginRight.x * scaleX + rectLeft, mbrY = pointMiddleBeginRight.y * scaleY + rectTop;
            float melX = pointMiddleEndLeft.x * scaleX + rectLeft, melY = pointMiddleEndLeft.y * scaleY + rectTop, merX = pointMiddleEndRight.x * scaleX + rectLeft, merY = pointMiddleEndRight.y * scaleY + rectTop;
            paint.setStrokeWidth(5);
            // The line is split around the gate: top to gate begin and gate end to bottom, leaving
            // the gate span open between its two ticks.
            canvas.drawLine(tX, tY, mbX, mbY, paint);
            canvas.drawLine(meX, meY, bX, bY, paint);
            canvas.drawLine(mblX, mblY, mbrX, mbrY, paint);
            canvas.drawLine(melX, melY, merX, merY, paint);

            // The thinner angle marker is drawn last through the gate centre.
            float gLX = pointGateAngleL.x * scaleX + rectLeft, gLY = pointGateAngleL.y * scaleY + rectTop, gRX = pointGateAngleR.x * scaleX + rectLeft, gRY = pointGateAngleR.y * scaleY + rectTop;
            paint.setStrokeWidth(2);
            canvas.drawLine(gLX, gLY, gRX, gRY, paint);
        }
    }

    /**
     * Returns true while a drag inside the image is handled and on release; a down or move outside
     * the image falls through and returns false.
     */
    public boolean onTouchEvent(MotionEvent e, float[] vM) {
        //坐标缩放回原始数据
        float rectLeft = vM[Matrix.MTRANS_X];
        float scaleX = vM[Matrix.MSCALE_X];
        float rectTop = vM[Matrix.MTRANS_Y];
        float scaleY = vM[Matrix.MSCALE_Y];

        float x = e.getX(), y = e.getY();
        // Inverse of onDraw's mapping, turning screen coordinates back into image pixels.
        x = (x - rectLeft) / scaleX;
        y = (y - rectTop) / scaleY;
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:  // fall through
            case MotionEvent.ACTION_MOVE:
                // Drags that leave the image or fan are ignored, so the line keeps its last valid
                // position.
                if (isInside(x, y, vM)) {
                    if (mode == Probe.EnumMode.MODE_M) {
                        pointMiddle.x = x;
                        pointMiddle.y = y;
                    } else if (mode == Probe.EnumMode.MODE_PW) {
                        // The gate is placed the touch offset away from the finger; this is not
                        // checked again against the image bounds.
                        pointMiddle.x = (x - mOffsetX);
                        pointMiddle.y = (y - mOffsetY);
                    }

                    if (r == 0) {
                        if (mode == Probe.EnumMode.MODE_M) {
                            pointTop.x = pointBottom.x = pointMiddle.x;
                        } else if (mode == Probe.EnumMode.MODE_PW) {
                            firstMiddleX = pointMiddle.x;
                            firstMiddleY = pointMiddle.y;

                            // Top and bottom x follow the slant set by the colour angle, keeping
                            // the line straight through the new middle.
                            float deltaX1 = calDeltaXByAngle(pointMiddle.y - pointTop.y);
                            float deltaX2 = calDeltaXByAngle(pointBottom.y - pointMiddle.y);
                            pointTop.x = pointMiddle.x - deltaX1;
                            pointBottom.x = pointMiddle.x + deltaX2;
                            updateGateRatio();
                        }
                    } else {
                        firstMiddleX = pointMiddle.x;
                        firstMiddleY = pointMiddle.y;
                        // The touch radius is stored so later calls to updateGateRatio restore the
                        // same depth on this line.
                        firstMiddleR = calDist(convexOrigin.x, convexOrigin.y, firstMiddleX, firstMiddleY);

                        calcTheta(pointMiddle.x, pointMiddle.y);

                        // Top and bottom are the points at minR and maxR along the ray from the
                        // apex through the touch.
                        pointTop.x = convexOrigin.x + minR * sinTheta;
                        pointTop.y = convexOrigin.y + minR * cosTheta * UDSign;
                        pointBottom.x = convexOrigin.x + maxR * sinTheta;
                        pointBottom.y = convexOrigin.y + maxR * cosTheta * UDSign;

                        if (mode == Probe.EnumMode.MODE_M) {
                            //不用做事情
                        } else if (mode == Probe.EnumMode.MODE_PW) {
                            calcR(pointMiddle.x, pointMiddle.y);
                            updateGateRatio();
                        }
                    }
                    return true;
                }
                break;
            // Release is when results go to Probe; during the drag only local points change.
            case MotionEvent.ACTION_UP:
                if (r == 0) {
                    if (mode == Probe.EnumMode.MODE_M) {
                        // Linear M scan line is the middle's x over image width, e.g. 120 of 480
                        // gives 0.25, or 0.75 when mirrored.
                        if (!probe.getBMirror2())
                            Probe.setScanlineMmode(pointMiddle.x / Probe.getImageWidthPx());
                        else
                            Probe.setScanlineMmode(1f - pointMiddle.x / Probe.getImageWidthPx());
                    } else if (mode == Probe.EnumMode.MODE_PW) {
                        //PW
                        if (!probe.getBMirror2())
                            Probe.setScanLinePWmode(pointTop.x / Probe.getImageWidthPx());
                        else
                            Probe.setScanLinePWmode(1f - pointTop.x / Probe.getImageWidthPx());
                        // Unlike start, this depth uses pointMiddle.y directly rather than its
                        // distance below pointTop.
                        Probe.setDepthPWmode(pointMiddle.y / probe.getImageHeightPx() / (float) Math.cos((Probe.getColorAngle() / 180.0f) * Math.PI));
                        // update gate
                        calcPWmodeBeginEnd();
                    }
                } else {
                    // Same angle-to-[0, 1] mapping as in start, with lineTheta last set by the
                    // drag.
                    if (mode == Probe.EnumMode.MODE_M) {
                        //M
                        if (!probe.getBMirror2())
                            Probe.setScanlineMmode((lineTheta / maxTheta + 1) / 2f);
                        else
                            Probe.setScanlineMmode(((-lineTheta / maxTheta) + 1) / 2f);
                    } else if (mode == Probe.EnumMode.MODE_PW) {
                        //PW
                        calcR(pointMiddle.x, pointMiddle.y);
                        if (!probe.getBMirror2())
                            Probe.setScanLinePWmode(((lineTheta / maxTheta + 1) / 2f));
                        else {
                            if (probe.getBMirror2()) {
                                Probe.setScanLinePWmode((-lineTheta / maxTheta + 1) / 2f);
                            }
                        }
                        // The gate's radial position over the fan depth, as in start.
                        Probe.setDepthPWmode((middleR - minR) / (float) (maxR - minR));
                        // update gate
                        calcPWmodeBeginEnd();
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Sets the fan geometry; r == 0 selects linear handling everywhere else in the class.
     */
    public void setParams(float px, float py, float r) {
        this.r = r;
        convexOrigin.x = px;
        convexOrigin.y = py;

        minR = r;
        // Uses the mirror flag from the previous start; start recomputes maxR with the new flag
        // anyway.
        if (mirrorUpDownOn)
            maxR = convexOrigin.y;
        else
            maxR = probe.getImageHeightPx() - convexOrigin.y;

        imgR = maxR - minR;
        // Half the fan's opening angle, the limit used by isInside and by the scan-line mapping.
        maxTheta = Probe.getTheta();
    }

    /**
     * Angle of a point from the vertical through the apex, in (-pi/2, pi/2); taking |dy| keeps it
     * independent of whether the fan opens up or down.
     */
    private void calcTheta(float x, float y) {
        float pX = x, pY = y;
        // For a point 100 px right of and 100 px below the apex, atan(1) gives about 0.785 rad.
        lineTheta = atanF((pX - convexOrigin.x) / Math.abs(pY - convexOrigin.y));
        sinTheta = sinF(lineTheta);
        cosTheta = cosF(lineTheta);
    }

    /**
     * Radius of the given point from the apex, stored as the gate's middle radius.
     */
    private void calcR(float x, float y) {
        middleR = (float) Math.sqrt((convexOrigin.x - x) * (convexOrigin.x - x) + (convexOrigin.y - y) * (convexOrigin.y - y));
    }

    /**
     * Linear: the point must lie within the image rectangle. Convex: it must lie between minR and
     * maxR from the apex and within maxTheta of the centre line.
     */
    private boolean isInside(float x, float y, float[] vM) {
        float pX = x, pY = y;
        if (r == 0) {//liner
            if (pX < 0 || pX > Probe.getImageWidthPx() || pY < 0 || pY > probe.getImageHeightPx())
                return false;
        } else {// conves
            float d = calDist(pX, pY, convexOrigin.x, convexOrigin.y);
            // Points closer than the fan's start radius or beyond its end are rejected.
            if (d < minR || d > maxR)
                return false;
            // The angle is computed locally so lineTheta, sinTheta and cosTheta are left as they
            // are.
            float theta = atanF((pX - convexOrigin.x) / Math.abs(pY - convexOrigin.y));
            if (Math.abs(theta) > maxTheta)
                return false;
        }
        return true;
    }

    public void updateGateRatio() {
        // Gate length as a fraction of image depth, e.g. decimation 2 times gate 32 over 1024
        // samples gives 0.0625.
        gateRatio = (float) (probe.getDecimationPWmode() * probe.getGatePWmode()) / (float) probe.getSampleNum();

        if (r == 0) {//liner probe
            if (mode == Probe.EnumMode.MODE_M) {
                // A linear M line is placed at the PW scan-line fraction of the width; start
                // overrides this to the centre.
                pointBottom.x = pointMiddle.x = pointTop.x = (Probe.getImageWidthPx() * Probe.getScanLinePWmode());
            } else if (mode == Probe.EnumMode.MODE_PW) {

                // A middle placed by touch wins over the values held in Probe.
                if (firstMiddleX != 0.0f) {// 不是第一次
                    pointMiddle.x = firstMiddleX;
                    pointMiddle.y = firstMiddleY;
                } else {// 第一次
                    pointMiddle.x = (Probe.getImageWidthPx() * Probe.getScanLinePWmode());
                    pointMiddle.y = (probe.getImageHeightPx() * Probe.getDepthPercentagePWmode());
                }

                // Top and bottom shift horizontally in proportion to their vertical distance from
                // the middle, slanting the line by the colour angle.
                float deltaX1 = calDeltaXByAngle(pointMiddle.y - pointTop.y);
                float deltaX2 = calDeltaXByAngle(pointBottom.y - pointMiddle.y);
                pointTop.x = pointMiddle.x - deltaX1;
                pointBottom.x = pointMiddle.x + deltaX2;
            }
        } else {//convex
            // Recomputes the angle from the remembered middle so top and bottom follow it.
            if (firstMiddleX != 0.0f) {// 不是第一次
                pointMiddle.x = firstMiddleX;
                pointMiddle.y = firstMiddleY;

                // let top' and bottom' move
                calcTheta(pointMiddle.x, pointMiddle.y);
                middleR = firstMiddleR;
            } else {// 第一次
                // Inverse of the depth mapping: depth 0.25 with minR 100 and maxR 900 gives 100 +
                // 800 * 0.25 = 300.
                middleR = (minR + ((maxR - minR) * Probe.getDepthPercentagePWmode()));
                if (mode == Probe.EnumMode.MODE_PW)
                    lineTheta = (float) (maxTheta * (Probe.getScanLinePWmode() * 2f - 1f));
                // The gate's middle on that line at that radius, which start() takes the depth from
                pointMiddle.x = convexOrigin.x + middleR * sinF(lineTheta);
                pointMiddle.y = convexOrigin.y + middleR * cosF(lineTheta) * UDSign;
            }

            // Refreshed here because the first-time branch sets lineTheta without calling
            // calcTheta.
            sinTheta = sinF(lineTheta);
            cosTheta = cosF(lineTheta);
            pointTop.x = convexOrigin.x + minR * sinTheta;
            pointTop.y = convexOrigin.y + minR * cosTheta * UDSign;
            pointBottom.x = convexOrigin.x + maxR * sinTheta;
            pointBottom.y = convexOrigin.y + maxR * cosTheta * UDSign;
        }

        calcPWmodeBeginEnd();
    }

    /**
     * Builds the gate ends around pointMiddle and a short tick across the line at each end, then
     * moves the angle marker to match.
     */
    public void calcPWmodeBeginEnd() {
        if (r == 0) {//linear
            pointMiddleBegin.x = pointMiddleEnd.x = pointMiddle.x;
            // The gate spans gateRatio of the image height, centred on the middle: 0.0625 of 600
            // px is 37.5 px, 18.75 above and below.
            pointMiddleBegin.y = pointMiddle.y - gateRatio * probe.getImageHeightPx() / 2f;
            pointMiddleEnd.y = pointMiddle.y + gateRatio * probe.getImageHeightPx() / 2f;

            // These local sine and cosine are of the colour angle and hide the fields used in the
            // convex branch.
            float deltaX1 = calDeltaXByAngle(pointMiddle.y - pointMiddleBegin.y);
            float deltaX2 = calDeltaXByAngle(pointMiddleEnd.y - pointMiddle.y);
            float cosTheta = (float) Math.cos((Probe.getColorAngle() / 180.0f) * Math.PI);
            float sinTheta = (float) Math.sin((Probe.getColorAngle() / 180.0f) * Math.PI);
            pointMiddleBegin.x = pointMiddle.x - deltaX1;
            pointMiddleEnd.x = pointMiddle.x + deltaX2;

            // Each tick runs along (cos, -sin), at right angles to the slanted line, and is
            // dashRatio of the image width long: 400 px * 0.05 = 20 px, 10 each side.
            pointMiddleBeginLeft.y = pointMiddleBegin.y + Probe.getImageWidthPx() * sinTheta * dashRatio / 2;
            pointMiddleBeginRight.y = pointMiddleBegin.y - Probe.getImageWidthPx() * sinTheta * dashRatio / 2;
            pointMiddleEndLeft.y = pointMiddleEnd.y + Probe.getImageWidthPx() * sinTheta * dashRatio / 2;
            pointMiddleEndRight.y = pointMiddleEnd.y - Probe.getImageWidthPx() * sinTheta * dashRatio / 2;

            pointMiddleBeginLeft.x = pointMiddleBegin.x - Probe.getImageWidthPx() * cosTheta * dashRatio / 2;
            pointMiddleBeginRight.x = pointMiddleBegin.x + Probe.getImageWidthPx() * cosTheta * dashRatio / 2;
            pointMiddleEndLeft.x = pointMiddleEnd.x - Probe.getImageWidthPx() * cosTheta * dashRatio / 2;
            pointMiddleEndRight.x = pointMiddleEnd.x + Probe.getImageWidthPx() * cosTheta * dashRatio / 2;
        } else {// conves
            float r = this.middleR;
            // Convex gate ends sit on the same ray at middleR -/+ half the gate length, e.g. imgR
            // 800 and ratio 0.0625 give 25 px either side.
            float belowR = r - imgR * gateRatio / 2;
            float aboveR = r + imgR * gateRatio / 2;
            pointMiddleBegin.x = convexOrigin.x + belowR * sinTheta;
            pointMiddleBegin.y = convexOrigin.y + belowR * cosTheta * UDSign;
            pointMiddleEnd.x = convexOrigin.x + aboveR * sinTheta;
            pointMiddleEnd.y = convexOrigin.y + aboveR * cosTheta * UDSign;

            // Ticks are perpendicular to the ray, and their length scales with middleR, so deeper
            // gates get longer ticks.
            pointMiddleBeginLeft.x = pointMiddleBegin.x - cosTheta * middleR * dashRatio / 2;
            pointMiddleBeginLeft.y = pointMiddleBegin.y + sinTheta * middleR * dashRatio / 2 * UDSign;
            pointMiddleBeginRight.x = pointMiddleBegin.x + cosTheta * middleR * dashRatio / 2;
            pointMiddleBeginRight.y = pointMiddleBegin.y - sinTheta * middleR * dashRatio / 2 * UDSign;
            pointMiddleEndLeft.x = pointMiddleEnd.x - cosTheta * middleR * dashRatio / 2;
            pointMiddleEndLeft.y = pointMiddleEnd.y + sinTheta * middleR * dashRatio / 2 * UDSign;
            pointMiddleEndRight.x = pointMiddleEnd.x + cosTheta * middleR * dashRatio / 2;
            pointMiddleEndRight.y = pointMiddleEnd.y - sinTheta * middleR * dashRatio / 2 * UDSign;
        }

        updateAngleLine();
    }

    /**
     * Draws an 80 px (in image pixels) marker through the gate centre, tilted by the PW gate angle
     * plus the line's own slant.
     */
    public void updateAngleLine() {
        // The four tick ends are symmetric about the gate, so their average is the gate's
        // midpoint.
        pointGateAngleCenter.x = (pointMiddleBeginLeft.x + pointMiddleBeginRight.x + pointMiddleEndLeft.x + pointMiddleEndRight.x) / 4f;
        pointGateAngleCenter.y = (pointMiddleBeginLeft.y + pointMiddleBeginRight.y + pointMiddleEndLeft.y + pointMiddleEndRight.y) / 4f;

        double degree;
        if (r == 0)//liner
            degree = Math.abs(Probe.getColorAngle());
        else//convex
            degree = -1f * Math.toDegrees(lineTheta);
        // With a gate angle of 60 and a slant of 0 this is 30 degrees, so the ends sit 40 * cos30
        // = 34.6 px across and 40 * sin30 = 20 px up or down from the centre.
        double radian = ((90 - probe.getPWGateAngle() - degree) * Math.PI / 180f);

        // The colour angle's sign chooses which diagonal the marker takes; UDSign flips it again
        // for mirrored images.
        if (Probe.getColorAngle() > 0) {
            //取左邊點的X 向左邊長
            pointGateAngleL.x = (float) (pointGateAngleCenter.x - 40f * Math.cos(radian));
            pointGateAngleR.x = (float) (pointGateAngleCenter.x + 40f * Math.cos(radian));
            pointGateAngleL.y = (float) (pointGateAngleCenter.y - 40f * Math.sin(radian) * UDSign);
            pointGateAngleR.y = (float) (pointGateAngleCenter.y + 40f * Math.sin(radian) * UDSign);
        } else {
            pointGateAngleL.x = (float) (pointGateAngleCenter.x - 40f * Math.cos(radian));
            pointGateAngleR.x = (float) (pointGateAngleCenter.x + 40f * Math.cos(radian));
            pointGateAngleL.y = (float) (pointGateAngleCenter.y + 40f * Math.sin(radian) * UDSign);
            pointGateAngleR.y = (float) (pointGateAngleCenter.y - 40f * Math.sin(radian) * UDSign);
        }
    }

    public void setFlowMode(boolean _set) {
        flowMode = _set;
    }

    /**
     * Accumulates a fifth of each step, e.g. adding 10 grows the diameter by 2.
     */
    public void addDiameter(float v) {
        diameter += (v / 5f);
    }

    public float getDiameter() {
        return diameter;
    }

    public void setPointGateAngleLX(float x) {
        pointGateAngleL.x = x;
    }

    public float getPointGateAngleLX() {
        return pointGateAngleL.x;
    }

    public void setPointGateAngleRX(float x) {
        pointGateAngleR.x = x;
    }

    public float getPointGateAngleRX() {
        return pointGateAngleR.x;
    }

    /**
     * Recomputed from Probe by each updateGateRatio call, so this initial value only applies
     * before the first one.
     */
    private float gateRatio = 0.05f; // gate length as a fraction of the image depth
    /**
     * Converts a vertical distance along the slanted linear line into its horizontal shift; with a
     * factor of 0.5, 100 px down moves 50 px across.
     */
    private float calDeltaXByAngle(float fY) {
        return fY * (float) Probe.getColorAngleTan();
    }

    private boolean flowMode = false;

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before truncating, for non-negative dp values.
        return (int) (dpValue * scale + 0.5f);
    }
}
