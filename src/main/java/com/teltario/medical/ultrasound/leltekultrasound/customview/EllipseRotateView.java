/*
 * Draws and edits an ellipse measurement over a zoomable image, keeping four axis end points and a
 * center in image coordinates and mapping them to the screen with the translate and scale entries
 * of the matrix values passed to each call. init must run first to build the paints, points and
 * four end handles, and startEllipse or startImportEllipse then places the shape. onDraw strokes
 * the outline as four quadratic curves and prints area and perimeter in cm. onTouchEvent moves the
 * whole shape or drags one handle while keeping the other axis perpendicular. onLongPress arms the
 * topmost handle for deletion, and the next press on it sets the flag read through getDoDelet.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class EllipseRotateView {
    Paint paint;
    Paint areaText;
    Paint drawText;
    Path path1;
    Path path2;
    Path path3;
    Path path4;
    /**
     * Box filled by drawOval with the smaller coordinates in left/top and the larger in
     * right/bottom.
     */
    private float ovalLeft;
    private float ovalTop;
    private float ovalRight;
    private float ovalBottom;
    /**
     * Set to 1 when handle 0 or 2 is grabbed and to 2 for handle 1 or 3; it is not read in this
     * class.
     */
    int groupId = 2;
    /**
     * Index of the handle being dragged, or -1 after a press that hit no handle.
     */
    private int id = 0;
    private TouchMode mode = TouchMode.NONE;
    private ArrayList<AddIconOnEnd> addIconOnEnds;
    /**
     * Half the length of the axis through handles 1 and 3, in image units; drags of those handles
     * update it, and drags of handles 0 and 2 use it to place them.
     */
    private double eminor;
    /**
     * Half the length of the axis through handles 0 and 2, in image units, updated when either of
     * those handles is dragged.
     */
    private double emajor;
    private int color;
    /**
     * Image-space position of the grabbed handle (DRAG) or of point1 (MOVE) at ACTION_DOWN; each
     * move event adds the screen delta divided by zoom to it.
     */
    private float mScrollY;
    private float mScrollX;
    /**
     * Screen position of the ACTION_DOWN that started the current gesture.
     */
    private float mMotionDownX;
    private float mMotionDownY;
    Point startMovePoint;
    Point point1;
    Point point2;
    Point point3;
    Point point4;
    Point pointMid;
    /**
     * Set by onLongPress once the handle at deleteBallID shows the delete icon; the next
     * ACTION_DOWN clears it.
     */
    private boolean canDelet = false;
    private int deleteBallID;
    /**
     * Becomes true only when the press after a long press lands within range of the armed handle.
     */
    private boolean doDelet = false;
    private double area;
    private Context _context;
    private String areaTextNum;
    private double perimeter;
    /**
     * Baseline y of the area text; the perimeter line is drawn perimeterY pixels lower.
     */
    private float textAreaY;
    private float perimeterY = 0;
    /**
     * Screen size used to clamp moves and drags so that handles stay visible.
     */
    private int canvasWidth;
    private int canvasHeight;
    DisplayMetrics displayMetrics;
    /**
     * Builds the paints, points and the four handles, so it must run before any other method. M
     * mode gets smaller text (30) and a tighter line gap (35) than other modes (40 and 50). The
     * outline paint uses a dash pattern of 10 pixels drawn and 80 skipped. The handles get IDs 0
     * to 3 in the same order as their list indices, and the touch code relies on that to pair
     * them: 0 with 2 and 1 with 3.
     */
    public void init(Context context,  Probe.EnumMode mode)
    {
        _context = context;
        areaText = new Paint();
        areaText.setColor(Color.WHITE);
        if(mode == Probe.EnumMode.MODE_M){
            areaText.setTextSize(30);
            perimeterY = 35;
        }else{
            areaText.setTextSize(40);
            perimeterY = 50;
        }
        PathEffect effects = new DashPathEffect(new float[] { 10, 80}, 0);

        displayMetrics = context.getResources().getDisplayMetrics();
        drawText = new Paint();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2);
        paint.setPathEffect(effects);

        point1 = new Point();
        point2 = new Point();
        point3 = new Point();
        point4 = new Point();
        pointMid = new Point();
        path1 = new Path();
        path2 = new Path();
        path3 = new Path();
        path4 = new Path();
        addIconOnEnds = new ArrayList<AddIconOnEnd>();
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point1, 0));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point2, 1));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point3, 2));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point4, 3));
    }

    /**
     * Places a default shape near the top-left third of the visible canvas. Each screen position
     * is mapped back to image space with (screen - offset) / zoom, so the 100-pixel arms keep the
     * same on-screen size at any zoom. Example: a 900x600 canvas with zoom 1 and offset 0 gives
     * point1 (300,200), point3 (300,300), center (300,250), point2 (400,250) and point4 (200,250).
     * This yields emajor 50 and eminor 100.
     */
    public  void startEllipse( int canvasWidth, int canvasHeight, float[] matrixValues )
    {
        float offset_x = 0;
        float zoom_x = 0;
        float offset_y = 0;
        float zoom_y = 0;
        offset_x = matrixValues[Matrix.MTRANS_X];
        zoom_x = matrixValues[Matrix.MSCALE_X];

        offset_y = matrixValues[Matrix.MTRANS_Y];
        zoom_y = matrixValues[Matrix.MSCALE_Y];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        
        // canvasWidth/3 is integer division, so a width of 1000 gives 333.
        point1.x = (int)(((canvasWidth/3) - offset_x)/zoom_x);
        point1.y = (int)(((canvasHeight/3) - offset_y)/zoom_y);

        point3.x = (int)(((canvasWidth/3) - offset_x)/zoom_x);
        point3.y = (int)((((canvasHeight/3) + 100) - offset_y)/zoom_y);

        pointMid.x = (int)(((canvasWidth/3) - offset_x)/zoom_x);
        pointMid.y = (int)((((canvasHeight/3 )+ 50) - offset_y)/zoom_y);

        point2.x = (int)((((canvasWidth/3) + 100) - offset_x)/zoom_x);
        point2.y = (int)((((canvasHeight/3 )+ 50)- offset_y)/zoom_y);

        point4.x = (int)((((canvasWidth/3) - 100) - offset_x)/zoom_x);
        point4.y = (int)((((canvasHeight/3) + 50) - offset_y)/zoom_y);

        emajor = 0.5 * calDist(point1.x, point1.y, point3.x, point3.y);
        eminor = 0.5 * calDist(point2.x, point2.y, point4.x, point4.y);
    }

    /**
     * Restores a saved shape whose points are already in image coordinates, so no matrix is
     * applied. The half-axes are recomputed from the 1-3 and 2-4 distances instead of being passed
     * in.
     */
    public void startImportEllipse(int canvasWidth, int canvasHeight, int point1X, int point1Y, int point2X, int point2Y, int point3X, int point3Y, int point4X, int point4Y, int MidX, int MidY) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        point1.x = point1X;
        point1.y = point1Y;

        point2.x = point2X;
        point2.y = point2Y;

        point3.x = point3X;
        point3.y = point3Y;

        point4.x = point4X;
        point4.y = point4Y;

        pointMid.x = MidX;
        pointMid.y = MidY;

        emajor = 0.5 * calDist(point1.x, point1.y, point3.x, point3.y);
        eminor = 0.5 * calDist(point2.x, point2.y, point4.x, point4.y);
    }

    /**
     * Example: corners (50,10) and (20,40) give left 20, top 10, right 50, bottom 40. The canvas
     * and paint arguments are not used.
     */
    void drawOval(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        ovalLeft = Math.min(x1, x2);
        ovalTop = Math.min(y1, y2);
        ovalRight = Math.max(x1, x2);
        ovalBottom = Math.max(y1, y2);
    }

    /**
     * Draws each quarter from one end point to the next with the control point p_i + p_next -
     * center, which is the corner of the parallelogram around the ellipse. Example: center (0,0),
     * p1 (0,-50) and p2 (100,0) give the control point (100,-50). path1 is reset only once, so
     * each drawPath call strokes every segment appended so far, and the last call covers the
     * closed outline.
     */
    void drawPath(Canvas canvas, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float x_c, float y_c, Paint paint) {
        path1.reset();
        path1.moveTo(x1, y1);
        path1.quadTo(x1+x2-x_c, y1+y2-y_c, x2, y2);
        canvas.drawPath(path1, paint);
        path1.moveTo(x2, y2);
        path1.quadTo(x2+x3-x_c, y2+y3-y_c, x3, y3);
        canvas.drawPath(path1, paint);
        path1.moveTo(x3, y3);
        path1.quadTo(x3+x4-x_c, y3+y4-y_c, x4, y4);
        canvas.drawPath(path1, paint);
        path1.moveTo(x4, y4);
        path1.quadTo(x4+x1-x_c, y4+y1-y_c, x1, y1);
        canvas.drawPath(path1, paint);
    }

    /**
     * cmPerX multiplies distances measured in screen pixels, so it has to be the cm size of one
     * screen pixel at the current zoom. It is applied to both axes. area is stored here, so
     * getArea and getReportArea report the value from the last draw.
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double cmPerX) {
        float offset_x = 0;
        float zoom_x = 0;
        float offset_y = 0;
        float zoom_y = 0;
        offset_x = matrixValues[Matrix.MTRANS_X];
        zoom_x = matrixValues[Matrix.MSCALE_X];

        offset_y = matrixValues[Matrix.MTRANS_Y];
        zoom_y = matrixValues[Matrix.MSCALE_Y];

        float viewPoint1X, viewPoint1Y, viewPoint2X, viewPoint2Y, viewPoint3X, viewPoint3Y, viewPoint4X, viewPoint4Y, viewMidX, viewMidY;
        viewPoint1X = (point1.x * zoom_x) + offset_x;
        viewPoint1Y = (point1.y * zoom_y) + offset_y;
        viewPoint2X = (point2.x * zoom_x) + offset_x;
        viewPoint2Y = (point2.y * zoom_y) + offset_y;
        viewPoint3X = (point3.x * zoom_x) + offset_x;
        viewPoint3Y = (point3.y * zoom_y) + offset_y;
        viewPoint4X = (point4.x * zoom_x) + offset_x;
        viewPoint4Y = (point4.y * zoom_y) + offset_y;
        viewMidX = (pointMid.x * zoom_x) + offset_x;
        viewMidY = (pointMid.y * zoom_y) + offset_y;

        drawPath(canvas, viewPoint1X,
                viewPoint1Y,
                viewPoint2X,
                viewPoint2Y,
                viewPoint3X,
                viewPoint3Y,
                viewPoint4X,
                viewPoint4Y,
                viewMidX,
                viewMidY,
                paint);

        // Semi-axis lengths in cm, from the center to point1 and to point2. Example: 50 px and 100
        // px at 0.01 cm/px give 0.5 and 1.0 cm, so the area is π·0.5 ≈ 1.571 cm².
        double distToPoint1 = Math.sqrt(Math.pow(viewMidX - viewPoint1X, 2) +
                Math.pow(viewMidY - viewPoint1Y, 2)) * cmPerX;
        double distToPoint2 = Math.sqrt(Math.pow(viewMidX - viewPoint2X, 2) +
                Math.pow(viewMidY - viewPoint2Y, 2)) * cmPerX;
        // s = PI * a * b
        area = Math.abs(Math.PI * distToPoint1 * distToPoint2);
        canvas.drawText(_context.getString(R.string.area) + " " + String.format(Locale.ENGLISH, "%.3f", area)+ "cm\u00B2", 70, textAreaY, areaText);
        double min = 0.0;
        double max = 0.0;
        // Despite its name, max holds the difference between the two semi-axes, not the longer
        // one.
        if(distToPoint2 < distToPoint1)
        { min = distToPoint2; max = distToPoint1 - distToPoint2;}
        else
        { min = distToPoint1; max = distToPoint2 - distToPoint1;}
        // Perimeter is 2π·shorter + 4·(longer − shorter). It equals 2πa for a circle and 4·a when
        // one axis is zero. Example: 0.5 and 1.0 cm give π + 2 ≈ 5.142 cm.
        perimeter = Math.abs(2 * Math.PI * min + 4 * max);
        canvas.drawText(_context.getString(R.string.perimeter) + " " + String.format(Locale.ENGLISH, "%.3f", perimeter)+ "cm", 70, textAreaY + perimeterY, areaText);
        // Handles are placed from each AddIconOnEnd's own getX/getY rather than from point1 to
        // point4, mapped to the screen the same way.
        for (AddIconOnEnd iconOnEnd : addIconOnEnds) {
            // center the bitmap on the end point
            float _x = (iconOnEnd.getX()*zoom_x) + offset_x;
            float _y = (iconOnEnd.getY()*zoom_y) + offset_y;
            float left = _x - iconOnEnd.getWidthOfBall()/2;
            float top = _y - iconOnEnd.getWidthOfBall()/2;
            canvas.drawBitmap(iconOnEnd.getBitmap(), left, top, drawText);
        }
    }

    /**
     * Returns true while the gesture belongs to this ellipse, meaning the last ACTION_DOWN hit a
     * handle or the inside circle. Other actions leave mode as it was, so they return the same
     * result until the next press. Coordinates from the event are in screen pixels and are divided
     * by zoom before they are stored.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        float offset_x = 0;
        float zoom_x = 0;
        float offset_y = 0;
        float zoom_y = 0;
        offset_x = matrixValues[Matrix.MTRANS_X];
        zoom_x = matrixValues[Matrix.MSCALE_X];

        offset_y = matrixValues[Matrix.MTRANS_Y];
        zoom_y = matrixValues[Matrix.MSCALE_Y];
        // A press resets the gesture and first settles any pending delete from a long press. It
        // then picks a handle within twice its ball width (DRAG); failing that, a press inside the
        // hit circle selects the whole shape (MOVE). Example: a ball width of 40 makes the handle
        // hit radius 80 pixels.
        if (action == MotionEvent.ACTION_DOWN) {
            mode = TouchMode.NONE;
            id = -1;
            startMovePoint = new Point(x, y);
            for (AddIconOnEnd iconOnEnd : addIconOnEnds) {
                double dist = 0;
                float iconX = (iconOnEnd.getX()*zoom_x) + offset_x;
                float iconY = (iconOnEnd.getY()*zoom_y) + offset_y;
                dist = Math.sqrt((iconX - x) * (iconX - x) + (iconY - y) * (iconY - y));

                // An armed handle is settled on the first press: a hit turns its icon into the
                // confirm icon and sets doDelet, and a miss restores the normal icon. Both cases
                // disarm it.
                if(canDelet)
                {
                    if(iconOnEnd.getID() == deleteBallID ) {
                        if (dist < iconOnEnd.getWidthOfBall() * 2) {
                            addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                            canDelet = false;
                        }else
                        {
                            addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.ic_ecllipse_end);
                            canDelet = false;
                        }
                    }

                }

                // The first handle in range wins, and a handle hit overrides a MOVE already chosen
                // by earlier iterations.
                if (dist < iconOnEnd.getWidthOfBall() * 2) {
                    mode = TouchMode.DRAG;
                    id = iconOnEnd.getID();
                    if(id == 1 || id == 3 )
                        groupId = 2;
                    else
                        groupId = 1;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = iconOnEnd.getX();
                    mScrollY = iconOnEnd.getY();
                    // The break skips the later handles, so an armed one among them is settled here
                    // as the loop above would have done.
                    if (canDelet) {
                        AddIconOnEnd armed = addIconOnEnds.get(deleteBallID);
                        float armedX = (armed.getX()*zoom_x) + offset_x;
                        float armedY = (armed.getY()*zoom_y) + offset_y;
                        if (Math.sqrt((armedX - x) * (armedX - x) + (armedY - y) * (armedY - y)) < armed.getWidthOfBall() * 2) {
                            armed.setBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                        } else {
                            armed.setBitmap(R.drawable.ic_ecllipse_end);
                        }
                        canDelet = false;
                    }
                    break;
                }
                else if (isInside(x, y, matrixValues)){
                    mode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = point1.x;
                    mScrollY = point1.y;
                }

            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The target for point1 is recomputed from the press anchor on each event. The
            // correction is measured against point1's current position, so the int cast below does
            // not build up over many events.
            if (mode == TouchMode.MOVE) {
                //Click and Move
                float offsetX = mScrollX + (x - mMotionDownX)/zoom_x;
                float offsetY = mScrollY + (y - mMotionDownY)/zoom_y;
                float offsetX_correction = offsetX - point1.x;
                float offsetY_correction = offsetY - point1.y;

                //correction to avoid out of canvas
                for (AddIconOnEnd iconOnEnd : addIconOnEnds)
                {
                    // Each handle limits the shared correction so that it stays inside the visible
                    // image range from (0 - offset)/zoom to (canvas - offset)/zoom. Example: zoom
                    // 2, offset 100 and width 900 give x from -50 to 400. Handles later in the
                    // list check the correction already narrowed by earlier ones.
                    if(iconOnEnd.getX() + offsetX_correction < (0 - offset_x)/zoom_x )
                    {
                        //left
                        offsetX_correction =  (0 - offset_x) / zoom_x - (float) iconOnEnd.getX() ;
                    }
                    else if(iconOnEnd.getX()+ offsetX_correction > (canvasWidth - offset_x) / zoom_x)
                    {
                        //  right
                        offsetX_correction = (canvasWidth - offset_x) / zoom_x - iconOnEnd.getX();
                    }
                    if(iconOnEnd.getY()+ offsetY_correction < (0 - offset_y) / zoom_y)
                    {
                        //  top
                        offsetY_correction =  (0 - offset_y) / zoom_y - (float) iconOnEnd.getY() ;
                    }
                    else if(iconOnEnd.getY()+ offsetY_correction > (canvasHeight - offset_y) / zoom_y )
                    {
                        //  bottom
                        offsetY_correction = (canvasHeight - offset_y) / zoom_y - iconOnEnd.getY();
                    }
                }

                for (AddIconOnEnd iconOnEnd : addIconOnEnds) {
                    iconOnEnd.setX(iconOnEnd.getX()  + (int)offsetX_correction);
                    iconOnEnd.setY(iconOnEnd.getY()  + (int)offsetY_correction);
                }
                // The center is the midpoint of handles 0 and 2, integer-truncated.
                pointMid.x = (int)(0.5 * (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                pointMid.y = (int)(0.5 * (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));
            } else if (mode == TouchMode.DRAG) {
                //Drag
                if (id >-1) {
                    int idx = id;
                    float offsetX = mScrollX + (x - mMotionDownX)/zoom_x;
                    float offsetY = mScrollY + (y - mMotionDownY)/zoom_y;


                    if(offsetX*zoom_x + offset_x < 0 )
                    {
                        //left
                        offsetX =  (0 - offset_x) / zoom_x;
                    }
                    else if(offsetX*zoom_x + offset_x > canvasWidth )
                    {
                        //  right
                        offsetX = (canvasWidth - offset_x) / zoom_x;
                    }
                    if(offsetY*zoom_y + offset_y < 0)
                    {
                        //  top
                        offsetY = (0 - offset_y) / zoom_y;
                    }
                    else if(offsetY*zoom_y + offset_y > canvasHeight)
                    {
                        //  bottom
                        offsetY = (canvasHeight - offset_y) / zoom_y;
                    }
                    addIconOnEnds.get(idx).setX((int) offsetX);
                    addIconOnEnds.get(idx).setY((int) offsetY);

                    // If handle 0 comes within 15 image units of the center, it is put at the
                    // reflection of handle 2 through the old center, which is roughly its previous
                    // position. This stops the axis from collapsing. Example: center (300,250) and
                    // handle 2 at (300,300) put it at (300,200).
                    if (idx == 0) {
                        if ((calDist(pointMid.x, pointMid.y, addIconOnEnds.get(0).getX(), addIconOnEnds.get(0).getY()) < 15) ) {
                            addIconOnEnds.get(id).setX((int) (2 * pointMid.x - addIconOnEnds.get(2).getX()));
                            addIconOnEnds.get(id).setY((int) (2 * pointMid.y - addIconOnEnds.get(2).getY()));
                        }
                        pointMid.x = (int) (0.5 * (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                        pointMid.y = (int) (0.5 * (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));
                        this.emajor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(0).getX(), addIconOnEnds.get(0).getY());
                        // angle is the direction from handle 0 to handle 2. Handles 1 and 3 sit
                        // eminor away at ±90°. Example: 0 at (300,200), 2 at (300,300) and eminor
                        // 100 give angle π/2, which puts handle 1 at (200,250) and handle 3 at
                        // (400,250).
                        double angle = Math.atan2(addIconOnEnds.get(2).getY() - addIconOnEnds.get(0).getY(), addIconOnEnds.get(2).getX() - addIconOnEnds.get(0).getX());
                        double x0 = eminor * Math.cos(angle + 0.5*Math.PI) + pointMid.x;
                        double y0 = eminor * Math.sin(angle + 0.5*Math.PI) + pointMid.y;
                        addIconOnEnds.get(1).setX((int)x0);
                        addIconOnEnds.get(1).setY((int)y0);

                        x0 = eminor * Math.cos(angle - 0.5*Math.PI) + pointMid.x;
                        y0 = eminor * Math.sin(angle - 0.5*Math.PI) + pointMid.y;
                        addIconOnEnds.get(3).setX((int)x0);
                        addIconOnEnds.get(3).setY((int)y0);

                    } else if (idx == 1) {
                        if ((calDist(pointMid.x, pointMid.y, addIconOnEnds.get(1).getX(), addIconOnEnds.get(1).getY()) < 15) ) {
                            addIconOnEnds.get(id).setX((int) (2 * pointMid.x - addIconOnEnds.get(3).getX()));
                            addIconOnEnds.get(id).setY((int) (2 * pointMid.y - addIconOnEnds.get(3).getY()));
                        }
                        pointMid.x = (int) (0.5 * (addIconOnEnds.get(1).getX() + addIconOnEnds.get(3).getX()));
                        pointMid.y = (int) (0.5 * (addIconOnEnds.get(1).getY() + addIconOnEnds.get(3).getY()));
                        this.eminor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(1).getX(), addIconOnEnds.get(1).getY());
                        double angle = Math.atan2(addIconOnEnds.get(3).getY() - addIconOnEnds.get(1).getY(), addIconOnEnds.get(3).getX() - addIconOnEnds.get(1).getX());
                        double x0 = emajor * Math.cos(angle + 0.5 * Math.PI) + pointMid.x;
                        double y0 = emajor * Math.sin(angle + 0.5 * Math.PI) + pointMid.y;
                        addIconOnEnds.get(2).setX((int) x0);
                        addIconOnEnds.get(2).setY((int) y0);

                        x0 = emajor * Math.cos(angle - 0.5 * Math.PI) + pointMid.x;
                        y0 = emajor * Math.sin(angle - 0.5 * Math.PI) + pointMid.y;
                        addIconOnEnds.get(0).setX((int) x0);
                        addIconOnEnds.get(0).setY((int) y0);

                    } else if (idx == 2) {
                        if ((calDist(pointMid.x, pointMid.y, addIconOnEnds.get(2).getX(), addIconOnEnds.get(2).getY()) < 15) ) {
                            addIconOnEnds.get(id).setX((int) (2 * pointMid.x - addIconOnEnds.get(0).getX()));
                            addIconOnEnds.get(id).setY((int) (2 * pointMid.y - addIconOnEnds.get(0).getY()));
                        }
                        pointMid.x = (int) (0.5 * (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                        pointMid.y = (int) (0.5 * (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));
                        this.emajor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(2).getX(), addIconOnEnds.get(2).getY());
                        double angle = Math.atan2(addIconOnEnds.get(2).getY() - addIconOnEnds.get(0).getY(), addIconOnEnds.get(2).getX() - addIconOnEnds.get(0).getX());
                        double x0 = eminor * Math.cos(angle + 0.5*Math.PI) + pointMid.x;
                        double y0 = eminor * Math.sin(angle + 0.5*Math.PI) + pointMid.y;
                        addIconOnEnds.get(1).setX((int)x0);
                        addIconOnEnds.get(1).setY((int)y0);

                        x0 = eminor * Math.cos(angle - 0.5*Math.PI) + pointMid.x;
                        y0 = eminor * Math.sin(angle - 0.5*Math.PI) + pointMid.y;
                        addIconOnEnds.get(3).setX((int)x0);
                        addIconOnEnds.get(3).setY((int)y0);

                    } else if (idx == 3) {
                        if ((calDist(pointMid.x, pointMid.y, addIconOnEnds.get(3).getX(), addIconOnEnds.get(3).getY()) < 15)) {
                            addIconOnEnds.get(id).setX((int) (2 * pointMid.x - addIconOnEnds.get(1).getX()));
                            addIconOnEnds.get(id).setY((int) (2 * pointMid.y - addIconOnEnds.get(1).getY()));
                        }
                        pointMid.x = (int) (0.5 * (addIconOnEnds.get(1).getX() + addIconOnEnds.get(3).getX()));
                        pointMid.y = (int) (0.5 * (addIconOnEnds.get(1).getY() + addIconOnEnds.get(3).getY()));
                        this.eminor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(3).getX(), addIconOnEnds.get(3).getY());
                        double angle = Math.atan2(addIconOnEnds.get(3).getY() - addIconOnEnds.get(1).getY(), addIconOnEnds.get(3).getX() - addIconOnEnds.get(1).getX());
                        double x0 = emajor * Math.cos(angle + 0.5 * Math.PI) + pointMid.x;
                        double y0 = emajor * Math.sin(angle + 0.5 * Math.PI) + pointMid.y;
                        addIconOnEnds.get(2).setX((int) x0);
                        addIconOnEnds.get(2).setY((int) y0);

                        x0 = emajor * Math.cos(angle - 0.5 * Math.PI) + pointMid.x;
                        y0 = emajor * Math.sin(angle - 0.5 * Math.PI) + pointMid.y;
                        addIconOnEnds.get(0).setX((int) x0);
                        addIconOnEnds.get(0).setY((int) y0);
                    }

                }
            }

        }
        return (mode != TouchMode.NONE);
    }


    /**
     * Euclidean distance between two points; int arguments widen to float.
     */
    private double calDist(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * A long press inside the hit circle arms the handle with the smallest y, the one highest on
     * screen for a positive zoom. On ties the lowest index wins. The sort exists only to find that
     * minimum. The next ACTION_DOWN in onTouchEvent confirms or cancels the delete.
     */
    public boolean onLongPress(MotionEvent ev, float[] matrixValues) {
        if (isInside(ev.getX(), ev.getY(), matrixValues)) {
            float[] temp = {(float) addIconOnEnds.get(0).getY(),(float)  addIconOnEnds.get(1).getY(),(float) addIconOnEnds.get(2).getY()
            ,(float) addIconOnEnds.get(3).getY()};
            Arrays.sort(temp);
            for(int i =0; i < 4; i++)
            {
                if(addIconOnEnds.get(i).getY() == temp[0])
                {
                    addIconOnEnds.get(i).setBitmap(R.drawable.delete_icon);
                    deleteBallID = i;
                    break;
                }
            }

            canDelet = true;
            return true;
        }

        return false;
    }




    /**
     * Maps the screen point into image space and tests it against a circle around the center whose
     * radius is the shorter half-axis. Points near the far ends of the longer axis are therefore
     * not counted. Example: emajor 50 and eminor 100 give a hit radius of 50 image units.
     */
    private boolean isInside(float x, float y, float[] matrixValues) {
        float offset_x = 0;
        float zoom_x = 0;
        float offset_y = 0;
        float zoom_y = 0;
        offset_x = matrixValues[Matrix.MTRANS_X];
        zoom_x = matrixValues[Matrix.MSCALE_X];

        offset_y = matrixValues[Matrix.MTRANS_Y];
        zoom_y = matrixValues[Matrix.MSCALE_Y];

        double distToMid;
        double x1, y1;
        x1 = (x - offset_x) / zoom_x;
        y1 = (y - offset_y) / zoom_y;

        distToMid = Math.sqrt((pointMid.x - x1) * (pointMid.x - x1) + (pointMid.y - y1) * (pointMid.y - y1));

        // hit area is the circle of the shorter axis
        if (eminor < emajor)
        {
            if (distToMid <= eminor)
                return true;
        }
        else
        {
            if (distToMid <= emajor)
                return true;
        }

        return false;
    }

    /**
     * Recolors both the outline and the measurement text, and keeps the value for getEllipseColor.
     */
    public void setEllipseColor(int color) {
        this.color = color;
        paint.setColor(color);
        areaText.setColor(color);
    }

    public void setTextY(float areaY) {
        this.textAreaY = areaY;
    }


    public void setDoDelet(boolean bDoDelet) {
        this.doDelet = bDoDelet;
    }

    public boolean getDoDelet() {
        return doDelet;
    }

    public void setAreaTextNum(String areaTextNum) {
        this.areaTextNum = areaTextNum;
    }

    /**
     * Area in cm² from the last onDraw, formatted with three decimals. The English locale keeps a
     * dot as the decimal separator.
     */
    public String getReportArea() {
        return String.format(Locale.ENGLISH, "%.3f", area);
    }

    public float getArea() {
        return (float) area;
    }


    /**
     * MOVE shifts the whole shape, DRAG moves one handle, and NONE means the last press missed the
     * ellipse.
     */
    enum TouchMode {
        NONE,
        MOVE,
        DRAG
    }

    /**
     * Returns the field itself, not a copy, so changing the returned Point changes the drawn
     * shape.
     */
    public Point getEllipsePoint1() {
        return point1;
    }

    public Point getEllipsePoint2() {
        return point2;
    }

    public Point getEllipsePoint3() {
        return point3;
    }

    public Point getEllipsePoint4() {
        return point4;
    }

    public Point getEllipsePointMid() {
        return pointMid;
    }


    public int getEllipseColor()
    {
        return color;
    }

    /**
     * Updates only the clamping bounds used by onTouchEvent; the points are not repositioned.
     */
    public void setCanvasWandH( int canvasWidth, int canvasHeight )
    {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }
}
