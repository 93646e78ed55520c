/*
 * Draws a two-point distance caliper over a zoomable image, turns its on-screen length into
 * centimetres, and looks that length up in an OB_CRL or OB_GS table to show a fetal age in weeks
 * and days and a due date. The endpoints are kept in content (unzoomed) coordinates, and every
 * public method takes the host's matrix values and maps with screen = content * scale + translate,
 * or the inverse. init must run first because it builds the points, paints and tables;
 * startOBCRLGS then places the caliper, and onDraw and the touch handlers share the points and
 * mode fields. Touch handlers move the points and set calAge, and the next onDraw recomputes the
 * distance and, when flagged, the age. A long press near the midpoint arms a delete icon, and a
 * later tap on the marked end sets doDelet.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.constants.AppConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class OBCRLGSView
{
    private Context _context;
    private int color;
    private Paint paint;
    Paint textDraw;
    private Path mPath;
    Paint endPoints;
    /**
     * Endpoints in content coordinates; the two PlusIcons wrap these same Point objects, so moving
     * an icon moves these points.
     */
    Point point1;
    Point point2;
    /**
     * Midpoint of point1 and point2 in content coordinates, recomputed after every change to
     * either endpoint; it is the grab handle for moving the whole segment.
     */
    private Point pointMid;
    private Point pointDelete;

    private AddIconOnEnd midBall;
    /**
     * Holds exactly the two endpoint icons in order, so list index equals the icon id (0 for
     * point1, 1 for point2), which onTouchEvent relies on in plusIcons.get(balID).
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<OBCRLGSView.PlusIcons>();
    private DeleteIcons deleteBall;
    /**
     * Id of the endpoint being dragged, or -1 when an ACTION_DOWN hit none.
     */
    private int balID = 0;
    private int deleteBallID;
    /**
     * Content position of the grabbed point at ACTION_DOWN; drag positions are this plus the
     * finger delta divided by the scale.
     */
    private float mScrollX;
    private float mScrollY;
    /**
     * Pixel offset, 17 dp, subtracted from a dragged endpoint's content position.
     */
    private int mOffsetX;
    private int mOffsetY;
    private float mMotionDownX, mMotionDownY;
    private int canvasWidth, canvasHeight;
    /**
     * canDelet means the delete icon is shown and awaiting a tap; doDelet is set once that tap
     * lands and is not cleared anywhere in this class.
     */
    private boolean canDelet = false;
    private boolean doDelet = false;

    private Canvas canvas;
    private DisplayMetrics displayMetrics;

    private String distanceTextNum;
    private double distance = 0;
    private String distanceValue;
    private String distanceTextIdx;
    private float textDistanceY;
    private double radCircle;

    private TouchMode touchMode = TouchMode.NONE;

    private ArrayList<Float> CRLGSArrayList = new ArrayList<Float>();
    private ArrayList<Float> CRLGSGAArrayList = new ArrayList<Float>();
    private ArrayList<Float> CRLGSFAArrayList = new ArrayList<Float>();

    /**
     * Last interpolated age in fractional weeks; it keeps its old value when a lookup falls
     * outside the table.
     */
    private double age;
    /**
     * Set when a new age lookup is due; onDraw consumes it so the table is searched once per
     * placement or gesture end, not on every frame.
     */
    private boolean calAge = false;
    private String ageValue = "---";
    private String eddValue = "---";
    private String OBTypeName = "";

    public void init(Context context, int OBCRLGSType) {
        _context = context;

        textDraw = new Paint();
        textDraw.setColor(Color.YELLOW);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40F);

        displayMetrics = context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(2);

        // Dashes of 5 px with gaps of 20 px, starting 10 px into the pattern.
        float[] intervals = new float[]{5, 20};
        DashPathEffect dashPathEffect = new DashPathEffect(intervals, 10);
        paint.setPathEffect(dashPathEffect);

        distance = 0;
        mPath = new Path();

        endPoints = new Paint();

        point1 = new Point();
        point2 = new Point();

        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, point2));

        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);

        // With a density of 2.0 this is (int)(17 * 2 + 0.5) = 34 pixels.
        mOffsetX = dip2px(_context, 17);
        mOffsetY = dip2px(_context, 17);
        initChart(OBCRLGSType);
    }

    /**
     * Places a fresh caliper on screen, converting screen positions to content coordinates by
     * inverting the matrix. Example: canvas 900 x 600, translate 0, scale 2 gives point1 = (150,
     * 100) and point2 = ((300 + 100) / 2, 100) = (200, 100), so the segment always starts 100
     * screen pixels long.
     */
    public void startOBCRLGS(final int canvasWidth, final int canvasHeight, float[] matrixValues) {
        float mTranslateX = matrixValues[Matrix.MTRANS_X];
        float mScaleX = matrixValues[Matrix.MSCALE_X];
        float mTranslateY = matrixValues[Matrix.MTRANS_Y];
        float mScaleY = matrixValues[Matrix.MSCALE_Y];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        point1.x = (int) ((canvasWidth/3 - mTranslateX)/mScaleX);
        point1.y = (int) ((canvasHeight/3 - mTranslateY)/mScaleY);

        point2.x = (int) ((canvasWidth/3 + 100 - mTranslateX)/mScaleX);
        point2.y = point1.y;

        pointMid.x = (point1.x + point2.x)/2;
        pointMid.y = (point1.y + point2.y)/2;

        // Requests an age lookup on the next onDraw for the new length.
        calAge = true;
    }

    public void onDraw(Canvas canvas, float[] matrixValues, double cmPerPx) {
        float mTranslateX = matrixValues[Matrix.MTRANS_X];
        float mScaleX = matrixValues[Matrix.MSCALE_X];
        float mTranslateY = matrixValues[Matrix.MTRANS_Y];
        float mScaleY = matrixValues[Matrix.MSCALE_Y];

        float p1x, p1y, p2x, p2y;

        p1x = point1.x * mScaleX +mTranslateX;
        p1y = point1.y * mScaleY +mTranslateY;
        p2x = point2.x * mScaleX +mTranslateX;
        p2y = point2.y * mScaleY +mTranslateY;

        // cmPerPx is per screen pixel, so the distance is taken after mapping to screen. Example:
        // endpoints 100 screen pixels apart with cmPerPx 0.02 give 2.0 cm.
        distance = Math.sqrt(Math.pow((p2x - p1x), 2) + Math.pow((p2y- p1y), 2)) * cmPerPx;
        distanceValue = String.format(Locale.ENGLISH, "%.1f", distance);
        canvas.drawText(OBTypeName + " " +distanceValue +"cm", 70, 90, textDraw);

        // While an endpoint is being dragged the length keeps changing, so the age shows "---"
        // until the finger lifts and calAge is set again.
        if(touchMode == TouchMode.DRAG)
            canvas.drawText(_context.getString(R.string.ob_fetal_age)
                    +" ---", 70, 140, textDraw);
        else {
            // A MOVE gesture shifts both endpoints by the same whole offset, so the length and the
            // cached ageValue stay valid without a new lookup.
            if(calAge) {
                calAge = false;
                ageValue = calculateAge(distance);
            }
            canvas.drawText(_context.getString(R.string.ob_fetal_age)
                    + " " + ageValue, 70, 140, textDraw);
        }

        // The dashed connecting line is drawn only while a gesture is in progress.
        if(touchMode == TouchMode.MOVE || touchMode == TouchMode.DRAG){
            mPath.reset();
            mPath.moveTo(p1x,p1y);
            mPath.lineTo(p2x, p2y);
            canvas.drawPath(mPath, paint);
        }

        for (PlusIcons plusIcons: plusIcons){
            float x,y;
            x = plusIcons.getX() * mScaleX +mTranslateX;
            y = plusIcons.getY() * mScaleY +mTranslateY;
            // Both icons come from the same drawable at the same scale, so the first icon's width
            // centres every bitmap on its point in x and y.
            x = x - this.plusIcons.get(0).getWidthOfBall()/2;
            y = y - this.plusIcons.get(0).getWidthOfBall()/2;
            canvas.drawBitmap(plusIcons.getBitmap(), x, y, endPoints);
        }

        // midPoint
        int x = pointMid.x;
        int y = pointMid.y;

        int ballRadius = midBall.getWidthOfBall()/2;
        int radiusOfBallY = midBall.getWidthOfBall()/2;

        // The delete icon's Point is pointDelete, so these setters place it in content coordinates
        // on the chosen endpoint, 10 units above it, before it is mapped to the screen and
        // centred.
        if (canDelet) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY() - 10);
            float deleteX = pointDelete.x * mScaleX +mTranslateX;
            float deleteY = pointDelete.y * mScaleY +mTranslateY;
            deleteX = deleteX - deleteBall.getWidthOfBall()/2;
            deleteY = deleteY - deleteBall.getWidthOfBall()/2;
            canvas.drawBitmap(deleteBall.getBitmap(),
                    deleteX,
                    deleteY,
                    endPoints);
        }
    }

    /**
     * Hit-tests and moves the caliper, comparing the touch against each handle in screen pixels.
     * Returns true while a MOVE or DRAG is active and also on ACTION_UP or ACTION_CANCEL, so the
     * host can tell the event was used.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {
        float mTranslateX = matrixValues[Matrix.MTRANS_X];
        float mScaleX = matrixValues[Matrix.MSCALE_X];
        float mTranslateY = matrixValues[Matrix.MTRANS_Y];
        float mScaleY = matrixValues[Matrix.MSCALE_Y];

        int mx = (int) event.getX();
        int my = (int) event.getY();
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        if (action == MotionEvent.ACTION_DOWN){
            touchMode = TouchMode.NONE;
            balID = -1;

            for (PlusIcons plusIcons: plusIcons) {

                float x = plusIcons.getX() * mScaleX +mTranslateX;
                float y = plusIcons.getY() * mScaleY +mTranslateY;
                double d = Math.sqrt(Math.pow((x - mx), 2) + Math.pow((y-my), 2));

                // A pending delete prompt is resolved by this down: a touch within twice the icon
                // width of the marked endpoint confirms it and swaps the bitmap; any other touch
                // dismisses the prompt.
                if (canDelet && plusIcons.getID() == deleteBallID) {
                    if (d < plusIcons.getWidthOfBall() * 2) {
                        deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                        doDelet = true;
                        canDelet = false;
                    } else
                        canDelet = false;
                }

                int ballRadius = plusIcons.getWidthOfBall();
                // The hit radius is twice the bitmap width, so overlapping targets are likely. The
                // first hit is kept, which gives point1 priority over point2.
                if (balID == -1 && d < ballRadius * 2){
                    balID = plusIcons.getID();
                    touchMode = TouchMode.DRAG;
                    mMotionDownX = mx;
                    mMotionDownY = my;
                    mScrollX = plusIcons.getX();
                    mScrollY = plusIcons.getY();

                    // The loop keeps going while a delete prompt is still pending, so the marked
                    // endpoint is still checked even if the other one was hit first.
                    if (!canDelet)
                        break;
                }
            }

            // The midpoint test runs after the endpoint loop, so a touch that hits both a handle
            // and the midpoint ends in MOVE, not DRAG.
            float x = pointMid.x * mScaleX +mTranslateX;
            float y = pointMid.y * mScaleY +mTranslateY;
            double d = Math.sqrt(Math.pow((x - mx), 2) + Math.pow((y-my), 2));
            int ballRadius = midBall.getWidthOfBall();
            if (d < ballRadius * 2) {
                touchMode = TouchMode.MOVE;
                mMotionDownX = mx;
                mMotionDownY = my;
                mScrollX = pointMid.x;
                mScrollY = pointMid.y;
            }

        }

        // Lifting the finger or a cancelled gesture ends it and schedules an age recalculation on
        // the next draw.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchMode = TouchMode.NONE;
            calAge = true;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {

            if(touchMode == TouchMode.MOVE) {
                float scrollX, scrollY;
                // Target midpoint in content coordinates; the offset below is how far both
                // endpoints must shift to put the midpoint there.
                scrollX = mScrollX + (mx - mMotionDownX) / mScaleX;
                scrollY = mScrollY + (my - mMotionDownY) / mScaleY;
                float offsetX = scrollX - pointMid.x;
                float offsetY = scrollY - pointMid.y;

                // Keep all coordinate points inside the canvas
                for (PlusIcons plusIcons: plusIcons) {
                    // The visible content range is [(0 - translate) / scale, (size - translate) /
                    // scale]. Example: scale 2, translateX -100, width 900 gives x in [50, 500];
                    // an endpoint at 480 with offset +40 has its offset cut to +20, and the other
                    // endpoint gets the same cut offset.
                    if (plusIcons.getX() + offsetX < (0-mTranslateX)/mScaleX) {
                        offsetX = (0-mTranslateX)/mScaleX - plusIcons.getX();
                    } else if (plusIcons.getX() + offsetX > (canvasWidth-mTranslateX)/mScaleX) {
                        offsetX = (canvasWidth-mTranslateX)/mScaleX - plusIcons.getX();
                    }

                    if (plusIcons.getY() + offsetY < (0-mTranslateY)/mScaleY) {
                        offsetY = (0-mTranslateY)/mScaleY - plusIcons.getY();
                    } else if (plusIcons.getY() + offsetY > (canvasHeight-mTranslateY)/mScaleY) {
                        offsetY = (canvasHeight-mTranslateY)/mScaleY - plusIcons.getY();
                    }
                }

                // Apply offsets (after all checks)
                for (PlusIcons plusIcons: plusIcons) {
                    // The same truncated offset is applied to both endpoints, which keeps their
                    // spacing and so the measured length unchanged.
                    plusIcons.setX(plusIcons.getX() + (int)offsetX);
                    plusIcons.setY(plusIcons.getY() + (int)offsetY);
                }
                pointMid.x = (point1.x + point2.x)/2;
                pointMid.y = (point1.y + point2.y)/2;

            }else if(touchMode == TouchMode.DRAG) {
                if (balID > -1) {
                    float x, y;
                    // The finger delta is divided by the scale to get content units; mOffsetX and
                    // mOffsetY are then subtracted as content units, so the point sits up and to
                    // the left of plain finger tracking and jumps by that amount on the first
                    // move.
                    x = mScrollX + (mx - mMotionDownX) / mScaleX - mOffsetX;
                    y = mScrollY + (my - mMotionDownY) / mScaleY - mOffsetY;

                    // Keep the dragged point inside the canvas
                    float xCurrent = x * mScaleX +mTranslateX;
                    float yCurrent = y * mScaleY +mTranslateY;
                    if ( xCurrent < 0 ) {
                        x = (0-mTranslateX)/mScaleX;
                    } else if (xCurrent > canvasWidth ) {
                        x = (canvasWidth-mTranslateX)/mScaleX;
                    }

                    if (yCurrent < 0) {
                        y = (0-mTranslateY)/mScaleY;
                    } else if (yCurrent > canvasHeight) {
                        y = (canvasHeight-mTranslateY)/mScaleY;
                    }

                    // balID doubles as the list index because the icon ids are 0 and 1 in list
                    // order.
                    plusIcons.get(balID).setX((int) x);
                    plusIcons.get(balID).setY((int) y);

                    // The midpoint must follow the dragged endpoint, or the next MOVE hit test
                    // would look for it at its old position.
                    pointMid.x = (point1.x + point2.x)/2;
                    pointMid.y = (point1.y + point2.y)/2;
                }

            }

        }

        return touchMode != TouchMode.NONE;
    }

    /**
     * Arms deletion when a long press lands within twice an endpoint icon's width of the midpoint,
     * measured in screen pixels; it always returns true, whether or not the press hit.
     */
    public boolean onLongPress(MotionEvent e, float[] matrixValues) {
        float mTranslateX = matrixValues[Matrix.MTRANS_X];
        float mScaleX = matrixValues[Matrix.MSCALE_X];
        float mTranslateY = matrixValues[Matrix.MTRANS_Y];
        float mScaleY = matrixValues[Matrix.MSCALE_Y];

        float mx = e.getX();
        float my = e.getY();

        float x = pointMid.x * mScaleX +mTranslateX;
        float y = pointMid.y * mScaleY +mTranslateY;
        double d = Math.sqrt(Math.pow((x - mx), 2) + Math.pow((y-my), 2));
        radCircle = Math.sqrt(Math.pow((x - mx), 2) + Math.pow((y-my), 2));
        if (d < plusIcons.get(0).getWidthOfBall() * 2) {
            pointDelete = new Point();

            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            canDelet = true;

            // The endpoint with the smaller content y is marked for the delete icon; when both y
            // values are equal, point2 (index 1) is marked.
            if (point1.y < point2.y)
                deleteBallID = 0;
            else
                deleteBallID = 1;
        }

        return true;
    }

    public void setMeasureColor(int color) {
        paint.setColor(color);
        textDraw.setColor(color);
    }
    /**
     * Length in cm from the most recent onDraw; it is 0 until the first draw.
     */
    public float getDistance(){
        return (float)distance;
    }

    public boolean getDoDelet(){
        return doDelet;
    }

    public void setTextDistanceY(float textY){
        textDistanceY = textY;
    }

    public  void setDistanceTextNum(String distanceTextNum){
        this.distanceTextNum = distanceTextNum;
    }

    public  void setDistanceTextIdx(String distanceTextNum){
        this.distanceTextIdx = distanceTextNum;
    }

    public String getDistanceValue(){
        return distanceValue;
    }

    public String getFetalAge(){
        return ageValue;
    }

    /**
     * Returns the raw fractional weeks of the last lookup, or "---" when the shown age is out of
     * range.
     */
    public String getAge() {
        if(ageValue.equals("---"))
            return ("---");
        return age+"";
    }

    /**
     * The due date string is only returned while ageValue holds a real age, since eddValue keeps
     * its old value after an out-of-range lookup.
     */
    public String getEDDAge(){
        if(ageValue.equals("---"))
            return ("---");
        return eddValue;
    }

    /**
     * Fills three parallel lists of equal length: ascending lengths in cm, the age in weeks at
     * each length, and a third column that nothing shown here reads. Types other than OB_CRL or
     * OB_GS leave the lists empty, and calculateAge's get(0) then throws
     * IndexOutOfBoundsException.
     */
    private void initChart (int OBType) {
        CRLGSArrayList.clear();
        CRLGSFAArrayList.clear();
        CRLGSGAArrayList.clear();

        // 24: CRL, 25: GS
        if (OBType == AppConstant.OB_CRL) {
            OBTypeName = _context.getString(R.string.ob_crl);
            CRLGSArrayList.add(0.222017f);
            CRLGSArrayList.add(0.323257f);
            CRLGSArrayList.add(0.458221f);
            CRLGSArrayList.add(0.633076f);
            CRLGSArrayList.add(0.853455f);
            CRLGSArrayList.add(1.12393f);
            CRLGSArrayList.add(1.44749f);
            CRLGSArrayList.add(1.82517f);
            CRLGSArrayList.add(2.25575f);
            CRLGSArrayList.add(2.73569f);
            CRLGSArrayList.add(3.25926f);
            CRLGSArrayList.add(3.81889f);
            CRLGSArrayList.add(4.40564f);
            CRLGSArrayList.add(5.00986f);
            CRLGSArrayList.add(5.62178f);
            CRLGSArrayList.add(6.23223f);
            CRLGSArrayList.add(6.83319f);
            CRLGSArrayList.add(7.41828f);
            CRLGSArrayList.add(7.98308f);
            CRLGSArrayList.add(8.5254f);
            CRLGSArrayList.add(9.04534f);
            CRLGSArrayList.add(9.54531f);
            CRLGSArrayList.add(10.03f);
            CRLGSArrayList.add(10.5061f);
            CRLGSArrayList.add(10.9826f);
            CRLGSArrayList.add(11.4704f);
            CRLGSArrayList.add(11.9826f);
            CRLGSArrayList.add(12.5346f);
            CRLGSArrayList.add(13.1446f);
            CRLGSArrayList.add(13.8342f);

            // Ages for the CRL table are in weeks, in half-week steps, matching the 30 length
            // entries above.
            CRLGSGAArrayList.add(5.0f);
            CRLGSGAArrayList.add(5.5f);
            CRLGSGAArrayList.add(6.0f);
            CRLGSGAArrayList.add(6.5f);
            CRLGSGAArrayList.add(7.0f);
            CRLGSGAArrayList.add(7.5f);
            CRLGSGAArrayList.add(8.0f);
            CRLGSGAArrayList.add(8.5f);
            CRLGSGAArrayList.add(9.0f);
            CRLGSGAArrayList.add(9.5f);
            CRLGSGAArrayList.add(10.0f);
            CRLGSGAArrayList.add(10.5f);
            CRLGSGAArrayList.add(11.0f);
            CRLGSGAArrayList.add(11.5f);
            CRLGSGAArrayList.add(12.0f);
            CRLGSGAArrayList.add(12.5f);
            CRLGSGAArrayList.add(13.0f);
            CRLGSGAArrayList.add(13.5f);
            CRLGSGAArrayList.add(14.0f);
            CRLGSGAArrayList.add(14.5f);
            CRLGSGAArrayList.add(15.0f);
            CRLGSGAArrayList.add(15.5f);
            CRLGSGAArrayList.add(16.0f);
            CRLGSGAArrayList.add(16.5f);
            CRLGSGAArrayList.add(17.0f);
            CRLGSGAArrayList.add(17.5f);
            CRLGSGAArrayList.add(18.0f);
            CRLGSGAArrayList.add(18.5f);
            CRLGSGAArrayList.add(19.0f);
            CRLGSGAArrayList.add(19.5f);

            CRLGSFAArrayList.add(3.0f);
            CRLGSFAArrayList.add(3.5f);
            CRLGSFAArrayList.add(4.0f);
            CRLGSFAArrayList.add(4.5f);
            CRLGSFAArrayList.add(5.0f);
            CRLGSFAArrayList.add(5.5f);
            CRLGSFAArrayList.add(6.0f);
            CRLGSFAArrayList.add(6.5f);
            CRLGSFAArrayList.add(7.0f);
            CRLGSFAArrayList.add(7.5f);
            CRLGSFAArrayList.add(8.0f);
            CRLGSFAArrayList.add(8.5f);
            CRLGSFAArrayList.add(9.0f);
            CRLGSFAArrayList.add(9.5f);
            CRLGSFAArrayList.add(10.0f);
            CRLGSFAArrayList.add(10.5f);
            CRLGSFAArrayList.add(11.0f);
            CRLGSFAArrayList.add(11.5f);
            CRLGSFAArrayList.add(12.0f);
            CRLGSFAArrayList.add(12.5f);
            CRLGSFAArrayList.add(13.0f);
            CRLGSFAArrayList.add(13.5f);
            CRLGSFAArrayList.add(14.0f);
            CRLGSFAArrayList.add(14.5f);
            CRLGSFAArrayList.add(15.0f);
            CRLGSFAArrayList.add(15.5f);
            CRLGSFAArrayList.add(16.0f);
            CRLGSFAArrayList.add(16.5f);
            CRLGSFAArrayList.add(17.0f);
            CRLGSFAArrayList.add(17.5f);
        }
        else if(OBType == AppConstant.OB_GS) {
            OBTypeName = _context.getString(R.string.ob_gs);
            CRLGSArrayList.add(0.2f);
            CRLGSArrayList.add(0.3f);
            CRLGSArrayList.add(0.4f);
            CRLGSArrayList.add(0.5f);
            CRLGSArrayList.add(0.6f);
            CRLGSArrayList.add(0.7f);
            CRLGSArrayList.add(0.8f);
            CRLGSArrayList.add(0.9f);
            CRLGSArrayList.add(1.0f);
            CRLGSArrayList.add(1.1f);
            CRLGSArrayList.add(1.2f);
            CRLGSArrayList.add(1.3f);
            CRLGSArrayList.add(1.4f);
            CRLGSArrayList.add(1.5f);
            CRLGSArrayList.add(1.6f);
            CRLGSArrayList.add(1.7f);
            CRLGSArrayList.add(1.8f);
            CRLGSArrayList.add(1.9f);
            CRLGSArrayList.add(2.0f);
            CRLGSArrayList.add(2.1f);
            CRLGSArrayList.add(2.2f);
            CRLGSArrayList.add(2.3f);
            CRLGSArrayList.add(2.4f);
            CRLGSArrayList.add(2.5f);
            CRLGSArrayList.add(2.6f);
            CRLGSArrayList.add(2.7f);
            CRLGSArrayList.add(2.8f);
            CRLGSArrayList.add(2.9f);
            CRLGSArrayList.add(3.0f);

            CRLGSGAArrayList.add(34.9f);
            CRLGSGAArrayList.add(35.8f);
            CRLGSGAArrayList.add(36.6f);
            CRLGSGAArrayList.add(37.5f);
            CRLGSGAArrayList.add(38.4f);
            CRLGSGAArrayList.add(39.3f);
            CRLGSGAArrayList.add(40.2f);
            CRLGSGAArrayList.add(41.1f);
            CRLGSGAArrayList.add(41.9f);
            CRLGSGAArrayList.add(42.8f);
            CRLGSGAArrayList.add(43.7f);
            CRLGSGAArrayList.add(44.6f);
            CRLGSGAArrayList.add(45.5f);
            CRLGSGAArrayList.add(46.3f);
            CRLGSGAArrayList.add(47.2f);
            CRLGSGAArrayList.add(48.1f);
            CRLGSGAArrayList.add(49.0f);
            CRLGSGAArrayList.add(49.9f);
            CRLGSGAArrayList.add(50.8f);
            CRLGSGAArrayList.add(51.6f);
            CRLGSGAArrayList.add(52.5f);
            CRLGSGAArrayList.add(53.4f);
            CRLGSGAArrayList.add(54.3f);
            CRLGSGAArrayList.add(55.2f);
            CRLGSGAArrayList.add(56.0f);
            CRLGSGAArrayList.add(56.9f);
            CRLGSGAArrayList.add(57.8f);
            CRLGSGAArrayList.add(58.7f);
            CRLGSGAArrayList.add(59.6f);

            // The GS age column is given in days and divided by 7 here, so that calculateAge can
            // treat every table as weeks. Example: 34.9 / 7 = 4.986 weeks.
            for (int index = 0; index < CRLGSGAArrayList.size(); index++) {
                float tmp = CRLGSGAArrayList.get(index);
                tmp = tmp / 7f;
                CRLGSGAArrayList.set(index, tmp);
            }

            CRLGSFAArrayList.add(20.9f);
            CRLGSFAArrayList.add(21.8f);
            CRLGSFAArrayList.add(22.6f);
            CRLGSFAArrayList.add(23.5f);
            CRLGSFAArrayList.add(24.4f);
            CRLGSFAArrayList.add(25.3f);
            CRLGSFAArrayList.add(26.2f);
            CRLGSFAArrayList.add(27.1f);
            CRLGSFAArrayList.add(27.9f);
            CRLGSFAArrayList.add(28.8f);
            CRLGSFAArrayList.add(29.7f);
            CRLGSFAArrayList.add(30.6f);
            CRLGSFAArrayList.add(31.5f);
            CRLGSFAArrayList.add(32.3f);
            CRLGSFAArrayList.add(33.2f);
            CRLGSFAArrayList.add(34.1f);
            CRLGSFAArrayList.add(35.0f);
            CRLGSFAArrayList.add(35.9f);
            CRLGSFAArrayList.add(36.8f);
            CRLGSFAArrayList.add(37.6f);
            CRLGSFAArrayList.add(38.5f);
            CRLGSFAArrayList.add(39.4f);
            CRLGSFAArrayList.add(40.3f);
            CRLGSFAArrayList.add(41.2f);
            CRLGSFAArrayList.add(42.0f);
            CRLGSFAArrayList.add(42.9f);
            CRLGSFAArrayList.add(43.8f);
            CRLGSFAArrayList.add(44.7f);
            CRLGSFAArrayList.add(45.6f);

            // The third column gets the same days-to-weeks conversion.
            for (int index = 0; index < CRLGSFAArrayList.size(); index++) {
                float tmp = CRLGSFAArrayList.get(index);
                tmp = tmp / 7f;
                CRLGSFAArrayList.set(index, tmp);
            }
        }
    }

    /**
     * Maps a length in cm to "xW yD" by linear interpolation and also updates this.age and
     * eddValue. Lengths below the first entry or above the last give "---" and leave both fields
     * unchanged.
     */
    private String calculateAge(double distance) {
        String age = "---";

        if (distance < CRLGSArrayList.get(0))
            return age;
        if (distance > CRLGSArrayList.get(CRLGSArrayList.size()-1))
            return age;

        // Linear interpolation between the neighbouring table entries
        for (int index=0; index < CRLGSArrayList.size(); index++) {
            // Because distance is at least the first entry, a first match or first larger entry
            // never happens at index 0 with the less-than branch, so index - 1 is never negative.
            if (distance == CRLGSArrayList.get(index)) {
                this.age = CRLGSGAArrayList.get(index);
                break;
            } else if (distance < CRLGSArrayList.get(index)) {
                float cLTmp = CRLGSArrayList.get(index-1);
                float gALTmp = CRLGSGAArrayList.get(index-1);
                double difference = distance - cLTmp;
                float differenceOfGA = CRLGSGAArrayList.get(index) - gALTmp;
                float differenceOfCL =  CRLGSArrayList.get(index) - cLTmp;
                // Example with the CRL table and 1.0 cm: the neighbours are 0.853455 (7.0 weeks)
                // and 1.12393 (7.5 weeks), so age = 7.0 + 0.146545 * (0.5 / 0.270475) = 7.2709
                // weeks.
                this.age = gALTmp + difference * (differenceOfGA / differenceOfCL);
                break;
            }
        }
        int weeks = (int) Math.floor(this.age);
        double wksTmp = this.age - Math.floor(this.age);
        // Partial weeks round up to whole days: 0.2709 * 7 = 1.896 gives 2 days, so the example
        // above becomes 7W 2D and GADays = 51.
        int days = (int) Math.ceil(wksTmp * 7);
        // A fraction above 6/7 rounds up to 7 days, which carries into the next week: 7.9 weeks
        // gives 6.3, then 7, and so becomes 8W 0D.
        if (days == 7) {
            days = 0;
            weeks = weeks + 1;
        }
        int GADays = weeks * 7 + days;
        eddValue = calculateEDD(GADays);

        age = String.format(weeks + "W" + " " + days + "D");
        return age;
    }

    /**
     * Adds (280 - GADays) days to the current date and formats it as MM/dd/yyyy with English
     * digits. Example: GADays 51 puts the date 229 days from today.
     */
    private String calculateEDD(int GADays) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 280 - GADays);
        return sdf.format(c.getTime());
    }

    private int dip2px(Context context, float dipValue){
        float scale= context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        return (int)(dipValue*scale+0.5f);
    }

    /**
     * An endpoint handle, whose bitmap is scaled to 40% and which reads and writes the Point it
     * was given, not a copy.
     */
    private static class PlusIcons {

        static int     count = 0;
        Bitmap bitmap;
        Point point;
        Context mContext;
        int id;

        private PlusIcons(Context context, int r, Point point) {
            // Ids cycle 0, 1, 0, 1 across constructions through this shared static counter, so
            // each pair of icons gets ids 0 and 1.
            if(count > 1)
                count = 0;
            id = count++;
            bitmap = BitmapFactory.decodeResource(context.getResources(), r);
            Matrix matrix = new Matrix();
            matrix.postScale(0.4f, 0.4f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private int getHeightOfBall() {
            return bitmap.getHeight();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Unlike the constructor, this decodes the drawable at full size without the 40% scaling.
         */
        public void setBitmap(int drawable) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawable);
        }

        private int getX() {
            return point.x;
        }

        private void setX(int x) {
            point.x = x;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int y) {
            point.y = y;
        }

        private int getID() {
            return id;
        }

    }
    /**
     * The delete handle, drawn at the drawable's own size; its Point is pointDelete, which onDraw
     * positions through setX and setY.
     */
    private static class DeleteIcons {

        Bitmap bitmap;
        Point point;
        Context mContext;

        private DeleteIcons(Context context, int r, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), r);
            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        public void setDeleteBitmap(int drawable) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawable);
        }

        private int getX() {
            return point.x;
        }

        private void setX(int x) {
            point.x = x;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int y) {
            point.y = y;
        }

    }

    /**
     * NONE is idle, MOVE shifts both endpoints through the midpoint, and DRAG moves the single
     * endpoint given by balID.
     */
    enum TouchMode{
        NONE,
        MOVE,
        DRAG
    }
}
