/*
 * Shows and edits one of four quadrant distance measurements, labelled by the ob_q1 to ob_q4
 * strings, as a two-point line over a zoomable image. init picks which quadrant this instance
 * fills and builds the end-point icons around point1 and point2, and startOBQ1ToQ4 then places the
 * points. The host passes the nine values of its image Matrix to onDraw, onTouchEvent and
 * onLongPress, so every conversion uses screen = translation + image * scale. onDraw writes this
 * quadrant's length into static fields shared by all instances and prints all four values. Touches
 * move one end point or the whole line, and a long press on the midpoint arms deletion.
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

import java.util.ArrayList;
import java.util.Locale;

public class OBQ1ToQ4View {
    private Paint paint;
    private Path mPath;
    /**
     * Screen position of the finger at touch-down; ACTION_MOVE measures the drag from here.
     */
    private float mMotionDownX, mMotionDownY;
    private int canvasWidth;
    Paint endPoints;
    /**
     * Image position of the grabbed end point or of the midpoint at touch-down.
     */
    private float mScrollX, mScrollY;
    private int canvasHeight;
    /**
     * A long press sets canDelet and shows the delete icon; the next tap either confirms it by
     * setting doDelet or cancels it.
     */
    private boolean canDelet = false;
    private boolean doDelet = false;
    private int deleteBallID;
    /**
     * End points in image coordinates; the PlusIcons in plusIcons hold these same Point objects,
     * so moving an icon moves point1 or point2.
     */
    Point point1,point2;
    private ArrayList<PlusIcons> plusIcons=new ArrayList<>();
    private AddIconOnEnd midBall;
    private DeleteIcons deleteBall;
    private Point pointDelete;
    /**
     * Midpoint of point1 and point2, recomputed after every move; touching near it moves the whole
     * line.
     */
    private Point pointMid;
    private int balID = 0;
    private double distance,radCircle;
    private DisplayMetrics displayMetrics;
    private Context _context;
    private Paint labelPaint;
    private String distanceTextNum;
    private String distanceTextIdx;
    private String distanceValue;
    private float textDistanceY;
    private int color;
    Paint textDraw;
    private ArrayList<Float> FLBPDArrayList = new ArrayList<>();
    private ArrayList<Float> FLBPDGAArrayList = new ArrayList<>();
    private ArrayList<Float> FLBPDFAArrayList = new ArrayList<>();
    /**
     * Static, so all instances share these: onDraw writes only the active quadrant's value and
     * shows the other three as last written by any instance.
     */
    public static String distanceValueQ1 = "0.0";
    public static String distanceValueQ2 = "0.0";
    public static String distanceValueQ3 = "0.0";
    public static String distanceValueQ4 = "0.0";
    public static double distanceQ1 = 0;
    public static double distanceQ2 = 0;
    public static double distanceQ3 = 0;
    public static double distanceQ4 = 0;
    public static double distanceQT = 0;
    private double age;
    private boolean calAge = false;
    private String ageValue = "---";
    private String eddValue = "---";
    private String OBTypeName = "";
    private Canvas canvas;
    private int mOffsetX;
    private int mOffsetY;



    enum TouchMode {
        NONE,
        MOVE,
        DRAG,
    }

    private TouchMode touchMode = TouchMode.NONE;

    public void init(Context context, int OBQnType) {
        _context = context;

        textDraw = new Paint();
        textDraw.setColor(Color.GREEN);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40);
        displayMetrics = context.getResources().getDisplayMetrics();

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(25);
        labelPaint.setColor(Color.GREEN);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeWidth(2);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));

        distance = 0;

        mPath = new Path();
        endPoints = new Paint();

        point1 = new Point();

        point2 = new Point();

        // init always builds these two icons in this order, so they get ids 0 and 1, which
        // onTouchEvent and onDraw use as indexes into plusIcons.
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point1));
        plusIcons.add(new PlusIcons(context,R.drawable.ic_add_raster_green, point2));

        pointMid = new Point();
        // Only midBall's width is used, as the base of the touch radius around the midpoint.
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);

        // 17 dp in pixels; DRAG subtracts this offset from the new end-point position.
        mOffsetX = dip2px(_context, 17);
        mOffsetY = dip2px(_context, 17);

        // initChart reads _context, so it must run after _context is assigned.
        initChart(OBQnType);

    }

    /**
     * Places the line starting a third of the way into the view, with point2 100 screen pixels to
     * the right, converted to image units. For example, w=900, h=1200, zero translation and scale
     * 1 give point1 (300,400), point2 (400,400) and midpoint (350,400). init must run first
     * because it creates the points.
     */
    public void startOBQ1ToQ4(int w, int h, float[] values){
        float mOrigin_X = values[Matrix.MTRANS_X];
        float mZoomValue_X = values[Matrix.MSCALE_X];
        float mOrigin_Y = values[Matrix.MTRANS_Y];
        float mZoomValue_Y = values[Matrix.MSCALE_Y];

        canvasWidth = w;
        canvasHeight = h;

        point1.x = (int) (((canvasWidth / 3) - mOrigin_X) / mZoomValue_X);
        point1.y = (int) (((canvasHeight / 3) - mOrigin_Y) / mZoomValue_Y);
        point2.x = (int) (((canvasWidth / 3) + 100 - mOrigin_X) / mZoomValue_X);
        point2.y = (int) (((canvasHeight / 3) - mOrigin_Y) / mZoomValue_Y);
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;
        calAge = true;
    }

    /**
     * Both ends are converted to screen coordinates, so the length is measured in screen pixels
     * and then multiplied by CmPerPixel. For example, ends at (100,100) and (400,500) are 500 px
     * apart, and with CmPerPixel 0.01 that gives 5.0, formatted as "5.0".
     */
    public void onDraw(Canvas canvas, float[] values, double CmPerPixel) {
        float mOrigin_X = values[Matrix.MTRANS_X];
        float mZoomValue_X = values[Matrix.MSCALE_X];
        float mOrigin_Y = values[Matrix.MTRANS_Y];
        float mZoomValue_Y = values[Matrix.MSCALE_Y];

        float x0 = mOrigin_X + point1.x * mZoomValue_X;
        float y0 = mOrigin_Y + point1.y * mZoomValue_Y;
        float x1 = mOrigin_X + point2.x * mZoomValue_X;
        float y1 = mOrigin_Y + point2.y * mZoomValue_Y;

        //Calculate distance
        distance = Math.sqrt(Math.pow((double)(x1 - x0), 2) + Math.pow((double)(y1 - y0), 2)) * CmPerPixel;
        distanceValue = String.format(Locale.ENGLISH, "%.1f", distance);


        // Only the branch for this instance's quadrant updates its static value. The rows always
        // sit at 90, 140, 190 and 240 px down and 300 px in from the right edge, whatever quadrant
        // is active.
        if(OBTypeName.equals(_context.getString(R.string.ob_q1))){
            distanceValueQ1 = String.format(Locale.ENGLISH, "%.1f", distance);
            distanceQ1 = distance;
            canvas.drawText(_context.getString(R.string.ob_q1) + " " + distanceValueQ1 + "cm", canvasWidth - 300, 90, textDraw);
            distanceTextIdx = "Q1";
            canvas.drawText(_context.getString(R.string.ob_q2) + " " + distanceValueQ2 + "cm", canvasWidth - 300, 140, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q3) + " " + distanceValueQ3 + "cm", canvasWidth - 300, 190, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q4) + " " + distanceValueQ4 + "cm", canvasWidth - 300, 240, textDraw);
        }else if(OBTypeName.equals(_context.getString(R.string.ob_q2))) {
            distanceValueQ2 = String.format(Locale.ENGLISH, "%.1f", distance);
            distanceQ2 = distance;
            canvas.drawText(_context.getString(R.string.ob_q2) + " " + distanceValueQ2 + "cm", canvasWidth - 300, 140, textDraw);
            distanceTextIdx = "Q2";
            canvas.drawText(_context.getString(R.string.ob_q1) + " " + distanceValueQ1 + "cm", canvasWidth - 300, 90, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q3) + " " + distanceValueQ3 + "cm", canvasWidth - 300, 190, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q4) + " " + distanceValueQ4 + "cm", canvasWidth - 300, 240, textDraw);
        }else if(OBTypeName.equals(_context.getString(R.string.ob_q3))) {
            distanceValueQ3 = String.format(Locale.ENGLISH, "%.1f", distance);
            distanceQ3 = distance;
            canvas.drawText(_context.getString(R.string.ob_q3) + " " + distanceValueQ3 + "cm", canvasWidth - 300, 190, textDraw);
            distanceTextIdx = "Q3";
            canvas.drawText(_context.getString(R.string.ob_q1) + " " + distanceValueQ1 + "cm", canvasWidth - 300, 90, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q2) + " " + distanceValueQ2 + "cm", canvasWidth - 300, 140, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q4) + " " + distanceValueQ4 + "cm", canvasWidth - 300, 240, textDraw);
        }else if(OBTypeName.equals(_context.getString(R.string.ob_q4))) {
            distanceValueQ4 = String.format(Locale.ENGLISH, "%.1f", distance);
            distanceQ4 = distance;
            canvas.drawText(_context.getString(R.string.ob_q4) + " " + distanceValueQ4 + "cm", canvasWidth - 300, 240, textDraw);
            distanceTextIdx = "Q4";
            canvas.drawText(_context.getString(R.string.ob_q1) + " " + distanceValueQ1 + "cm", canvasWidth - 300, 90, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q2) + " " + distanceValueQ2 + "cm", canvasWidth - 300, 140, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q3) + " " + distanceValueQ3 + "cm", canvasWidth - 300, 190, textDraw);
        }
        // Sum of the latest length of each quadrant, whichever instance measured it.
        distanceQT = distanceQ1 + distanceQ2 + distanceQ3 + distanceQ4;




        // The dashed line between the ends is drawn only while a finger holds an end point or the
        // midpoint.
        if(touchMode==TouchMode.DRAG||touchMode==TouchMode.MOVE) {
            mPath.reset();
            mPath.moveTo(x0, y0);
            mPath.lineTo(x1, y1);
            canvas.drawPath(mPath, paint);
        }
        // Labels each end with the quadrant name, raised by half the icon width.
        canvas.drawText(distanceTextIdx, x0, y0 - plusIcons.get(0).getWidthOfBall() / 2, labelPaint);
        canvas.drawText(distanceTextIdx, x1, y1 - plusIcons.get(1).getWidthOfBall() / 2, labelPaint);
        // Icons are centred on the end points, using the first icon's width for both axes.
        for(PlusIcons plus:plusIcons){
            float x2= mOrigin_X + plus.getX() * mZoomValue_X ;
            float y2 = mOrigin_Y + plus.getY() * mZoomValue_Y ;
            float xt2 = (float)x2-plusIcons.get(0).getWidthOfBall() / 2;
            float yt2 = (float)y2-plusIcons.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(plus.getBitmap(), xt2, yt2, endPoints);
        }
        int x2= pointMid.x ;
        int y2= pointMid.y ;
        int xt2 = midBall.getWidthOfBall() / 2;
        int yt2 = midBall.getWidthOfBall() / 2;

        // deleteBall shares pointDelete, so these setters move it to 10 image units above the end
        // point chosen in onLongPress before it is converted to screen coordinates and centred.
        if(canDelet){
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY()-10);
            float xDelete = mOrigin_X + pointDelete.x * mZoomValue_X;
            float yDelete = mOrigin_Y + pointDelete.y * mZoomValue_Y;
            float xtDelete = xDelete - deleteBall.getWidthOfBall() / 2;
            float ytDelete = yDelete - deleteBall.getWidthOfBall() / 2;

            canvas.drawBitmap(deleteBall.getBitmap(), xtDelete, ytDelete, endPoints);
        }
    }

    /**
     * Hit-tests in screen space and converts finger movement back to image units by dividing by
     * the scale. Returns true for ACTION_UP, and otherwise only while an end point or the midpoint
     * is held.
     */
    public boolean onTouchEvent(MotionEvent event, float[] values) {

        float mOrigin_X = values[Matrix.MTRANS_X];
        float mZoomValue_X = values[Matrix.MSCALE_X];
        float mOrigin_Y = values[Matrix.MTRANS_Y];
        float mZoomValue_Y = values[Matrix.MSCALE_Y];

        // Coordinates are cut to whole pixels before use.
        float x = (float) ((int) event.getX());
        float y = (float) ((int) event.getY());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                double distancePoint1234 = 0;

                touchMode = TouchMode.NONE;
                // -1 means no end point is grabbed yet; the first icon within twice its width of
                // the finger wins.
                balID = -1;
                for(PlusIcons plus:plusIcons){
                    float x2= mOrigin_X + plus.getX() * mZoomValue_X ;
                    float y2 = mOrigin_Y + plus.getY() * mZoomValue_Y ;

                    distancePoint1234 = Math.sqrt(Math.pow((double)(x2 - x), 2) + Math.pow((double)(y2 - y), 2));

                    // A tap on the end point marked for deletion confirms the deletion; any other tap cancels it
                    if (canDelet == true) {
                        if(plus.getID() == deleteBallID){
                            if (distancePoint1234 < plus.getWidthOfBall() * 2) {
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelet = true;
                                canDelet = false;
                            }else{
                                canDelet = false;
                            }
                        }
                    }

                    if (balID == -1 && distancePoint1234 < plus.getWidthOfBall() * 2) {
                        balID=plus.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = plus.getX();
                        mScrollY = plus.getY();
                        // Stops at the first hit unless a deletion is still pending; in that case
                        // the loop goes on so the marked end point still gets its
                        // confirm-or-cancel check.
                        if (canDelet == false) break;
                    }
                }

                // A touch near the midpoint overrides any end-point hit and switches to moving the
                // whole line.
                float xMid = mOrigin_X + pointMid.x * mZoomValue_X;
                float yMid = mOrigin_Y + pointMid.y * mZoomValue_Y;
                distancePoint1234 = Math.sqrt(Math.pow((double)(xMid - x), 2) + Math.pow((double)(yMid - y), 2));
                if(distancePoint1234 < midBall.getWidthOfBall()*2){
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {
                    // scrollX is first the target midpoint and then the step from the current
                    // midpoint. For example, midpoint x 100 at touch-down and the finger 40 px
                    // right at scale 2 give a target of 120 and a step of 20; a further 10 px
                    // gives a target of 125 and a step of 5.
                    float scrollX = mScrollX + (x - mMotionDownX) / mZoomValue_X ;
                    float scrollY = mScrollY + (y - mMotionDownY) / mZoomValue_Y ;

                    scrollX -= pointMid.x;
                    scrollY -= pointMid.y;

                    // Limit the shift so that both end points stay inside the canvas
                    for(PlusIcons plus:plusIcons) {

                        // The visible image range on x runs from -translation/scale to
                        // (canvasWidth - translation)/scale; a step that would take this point
                        // past either edge is cut so the point lands exactly on it.
                        if (plus.getX() + scrollX < (0 - mOrigin_X) / mZoomValue_X)
                            scrollX = (0 - mOrigin_X) / mZoomValue_X - plus.getX();
                        else if (plus.getX() + scrollX > (canvasWidth - mOrigin_X) / mZoomValue_X)
                            scrollX = (canvasWidth - mOrigin_X) / mZoomValue_X - plus.getX();
                        if (plus.getY() + scrollY < (0 - mOrigin_Y) / mZoomValue_Y)
                            scrollY = (0 - mOrigin_Y) / mZoomValue_Y - plus.getY();
                        else if (plus.getY() + scrollY > (canvasHeight - mOrigin_Y) / mZoomValue_Y)
                            scrollY = (canvasHeight - mOrigin_Y) / mZoomValue_Y - plus.getY();
                    }
                    // Steps are truncated to ints because Point holds ints; point1 and point2 move
                    // through the shared Points.
                    for (PlusIcons plus : plusIcons) {
                        plus.setX(plus.getX() + (int) scrollX);
                        plus.setY(plus.getY() + (int) scrollY);
                    }
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;

                } else if (touchMode == TouchMode.DRAG) {
                    if(balID>-1) {
                        // The new position is the touch-down position plus the finger's movement
                        // in image units, minus the 17 dp offset, so the end point sits up and to
                        // the left of the finger.
                        float scaleX = mScrollX + (x - mMotionDownX) / mZoomValue_X - mOffsetX;
                        float scaleY = mScrollY + (y - mMotionDownY) / mZoomValue_Y - mOffsetY;
                        // Clamps the end point's screen position to 0..canvasWidth and
                        // 0..canvasHeight.
                        if (scaleX * mZoomValue_X + mOrigin_X < 0)
                            scaleX = (0 - mOrigin_X) / mZoomValue_X;
                        else if (scaleX * mZoomValue_X + mOrigin_X > canvasWidth)
                            scaleX = (canvasWidth - mOrigin_X) / mZoomValue_X;
                        if (scaleY * mZoomValue_Y + mOrigin_Y < 0)
                            scaleY = (0 - mOrigin_Y) / mZoomValue_Y;
                        else if (scaleY * mZoomValue_Y + mOrigin_Y > canvasHeight)
                            scaleY = (canvasHeight - mOrigin_Y) / mZoomValue_Y;
                        // balID is the icon id, used directly as the list index.
                        plusIcons.get(balID).setX((int) scaleX);
                        plusIcons.get(balID).setY((int) scaleY);

                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;
                // Releases any hold and sets calAge again after each gesture.
                calAge=true;
                return true;
        }

        return (touchMode != TouchMode.NONE) ? true : false;
    }

    /**
     * Arms deletion when the long press lands within twice the end-icon width of the midpoint, and
     * always returns true. Each such press builds a fresh DeleteIcons around a new pointDelete,
     * which onDraw then positions.
     */
    public boolean onLongPress(MotionEvent event, float[] values) {

        float mOrigin_X = values[Matrix.MTRANS_X];
        float mZoomValue_X = values[Matrix.MSCALE_X];
        float mOrigin_Y = values[Matrix.MTRANS_Y];
        float mZoomValue_Y = values[Matrix.MSCALE_Y];
        float x = event.getX();
        float y = event.getY();
        double distanceOnLongPress1234;
        float x2 = mOrigin_X + pointMid.x * mZoomValue_X;
        float y2 = mOrigin_Y + pointMid.y * mZoomValue_Y;
        distanceOnLongPress1234 = Math.sqrt(Math.pow((double)(x2 - x), 2) + Math.pow((double)(y2 - y), 2));
        // radCircle keeps the same finger-to-midpoint distance.
        radCircle = Math.sqrt(Math.pow((double)(x - x2), 2) + Math.pow((double)(y - y2), 2));
        if (distanceOnLongPress1234 < (plusIcons.get(0).getWidthOfBall() * 2)) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context,R.drawable.delete_icon, pointDelete);
            canDelet = true;
            // The delete icon goes to the upper end point
            if(point1.y < point2.y){
                deleteBallID=0;
            }else{
                deleteBallID=1;
            }
        }
        return true;
    }

    /**
     * Changes the line and on-screen text colour; the end labels and icons keep their own colours.
     */
    public void setMeasureColor(int color){
        paint.setColor(color);
        textDraw.setColor(color);
    }
    public float getDistance(){
        return (float)distance;
    }
    /**
     * True once a pending deletion is confirmed by a tap on the marked end point; nothing in this
     * class resets it.
     */
    public boolean getDoDelet(){
        return doDelet;
    }
    public void setTextDistanceY(float y){
        textDistanceY = y;
    }
    public void setDistanceTextNum(String text){
        distanceTextNum = text;
    }
    /**
     * onDraw overwrites this with the active quadrant's name whenever OBTypeName matches a
     * quadrant.
     */
    public void setDistanceTextIdx(String text){
        distanceTextIdx = text;
    }
    public String getDistanceValue(){
        return distanceValue;
    }
    public String getFetalAge() { return ageValue; }
    /**
     * Returns the placeholder while ageValue is the placeholder, and otherwise the age field as
     * text.
     */
    public String getAge() { if( ageValue.equals("---") ){ return "---" ; }else{ return age+""; } }
    public String getEDDAge() { return eddValue; }
    /**
     * Resets FLBPDArrayList to a single 0 and empties the other two lists, then maps the quadrant
     * constant to its label string; any other value leaves OBTypeName as it was.
     */
    private void initChart(int OBType){
        FLBPDArrayList.clear();
        FLBPDArrayList.add(0f);
        FLBPDFAArrayList.clear();
        FLBPDGAArrayList.clear();

        switch (OBType){
            case AppConstant.OB_Q1:
                OBTypeName = _context.getString(R.string.ob_q1);
                break;
            case AppConstant.OB_Q2:
                OBTypeName = _context.getString(R.string.ob_q2);
                break;
            case AppConstant.OB_Q3:
                OBTypeName = _context.getString(R.string.ob_q3);
                break;
            case AppConstant.OB_Q4:
                OBTypeName = _context.getString(R.string.ob_q4);
                break;
            default:
                break;
        }

    }

    /**
     * End-point icon: a bitmap scaled to 40% and a Point shared with the outer view, so setX and
     * setY move the measurement itself.
     */
    private static class PlusIcons {
        Context mContext;
        Bitmap bitmap;
        Point point;
        int id;
        /**
         * Static counter shared by all instances; wrapping after 1 gives each pair built by init
         * the ids 0 then 1.
         */
        static int count = 0;

        private PlusIcons(Context context, int resBitmap, Point point) {
            // Ids alternate between 0 and 1 for the two end points
            if(count>1)
                count=0;
            this.id = count++;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resBitmap);
            Matrix matrix = new Matrix();
            matrix.postScale(0.4f, 0.4f);
            // Returns a copy scaled by the matrix; for example, a 50 px icon becomes 20 px.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            mContext = context;
            this.point = point;
        }

        /**
         * Width of the scaled bitmap, used to centre drawing and, doubled, as the touch radius.
         */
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
         * Decodes the resource at full size, without the 40% scaling applied in the constructor.
         */
        public void setBitmap(int resBitmap) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resBitmap);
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
     * Delete marker drawn at pointDelete; unlike PlusIcons, its bitmap is not scaled.
     */
    private static class DeleteIcons {
        Context mContext;
        Bitmap bitmap;
        Point point;

        private DeleteIcons(Context context, int resBitmap, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resBitmap);

            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }
        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Swaps the image; used to show the confirmed state when a tap confirms the deletion.
         */
        public void setDeleteBitmap(int resBitmap) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resBitmap);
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
     * Converts dp to pixels, rounded to the nearest whole pixel; for example, 17 dp at density
     * 2.625 gives 44.625 + 0.5 = 45.125, which becomes 45.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
