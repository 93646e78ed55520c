/*
 * Draws and edits an elliptical circumference caliper over a zoomable image, then turns its
 * perimeter into a gestational age and due date by looking it up in a chart. init builds the
 * paints, points, four draggable end handles and the chart for the chosen type, and must run
 * before anything else. startOBACHC then places the ellipse, and onDraw and onTouchEvent are
 * driven with the view Matrix values. The geometry is kept in unscaled image coordinates and
 * mapped to the screen with the scale and translate from those values, so zoom and pan keep the
 * shape pinned to the image. A long press puts a delete icon on the topmost handle, and the next
 * touch-down either confirms the delete through doDelet or drops the offer.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The stateful helper behind the caliper: it owns no View, so its host forwards draw, touch and
 * long-press events to it together with the Matrix values array.
 */
public class OBACHCRotateView {
    /**
     * Used to resolve string resources for the on-canvas labels and to build the handle icons.
     */
    private Context _context;

    /**
     * paint strokes the dashed outline, perimeterText draws the labels, and drawText only carries
     * the handle bitmaps.
     */
    Paint paint, drawText, perimeterText;
    DisplayMetrics displayMetrics;
    /**
     * Outline corners in unscaled image coordinates: 1 and 3 end one axis, 2 and 4 end the other,
     * and pointMid is the centre.
     */
    Point point1, point2, point3, point4, pointMid;
    Path path1, path2, path3, path4;
    /**
     * Screen size passed to startOBACHC; drags and moves are clamped so handles stay inside it.
     */
    private int canvasWidth, canvasHeight;

    private double age, perimeter;
    private float textPerimeterY;
    private int color;
    private String perimeterTextNum;
    /**
     * Circumference chart values in cm, ascending; index i pairs with index i of ACGAArrayList.
     */
    private ArrayList<Float> ACArrayList = new ArrayList<>();
    /**
     * Gestational age in weeks for each chart row, from 12.0 to 40.0 in half-week steps.
     */
    private ArrayList<Float> ACGAArrayList = new ArrayList<>();
    private ArrayList<Float> ACFAArrayList = new ArrayList<>();
    int groupId = 2;
    /**
     * Index of the handle that onLongPress marked with the delete icon; it is only meaningful
     * while canDelet is true.
     */
    private int deleteBallID;
    /**
     * Index of the handle being dragged, or -1 when a touch-down hit no handle.
     */
    private int balID = 0;
    Point startMovePoint;
    /**
     * Image-space position of the dragged handle (or of point1 for a whole-shape move) at
     * touch-down; each move event adds the scaled finger delta to it.
     */
    private float mScrollX, mScrollY;
    /**
     * Raw screen position of the finger at touch-down.
     */
    private float mMotionDownX, mMotionDownY;
    /**
     * The four end handles in index order 0 to 3, whose IDs equal their list index; onTouchEvent
     * relies on this by using getID results as list indexes.
     */
    private ArrayList<AddIconOnEnd> addIconOnEnds;
    private float ovalLeft, ovalTop, ovalRight, ovalBottom;
    /**
     * Semi-axis lengths in image pixels: emajor spans handles 0 and 2, eminor spans handles 1 and
     * 3.
     */
    private double emajor, eminor;
    private TouchMode touchMode = TouchMode.NONE;
    /**
     * canDelet means a delete icon is on offer for the next touch-down; doDelet means a touch-down
     * hit that icon and confirmed it.
     */
    private boolean canDelet = false;
    private boolean doDelet = false;
    private String perimeterValue;
    /**
     * Set whenever the shape settles, so that the next onDraw recomputes the age exactly once
     * rather than on every frame.
     */
    private boolean calAge = false;
    /**
     * "---" is the marker for no valid age; getAge and getEDDAge check it before returning their
     * stored values.
     */
    private String ageValue = "---";
    private String eddValue = "---";
    private String OBTypeName = "";

    enum TouchMode {
        NONE, MOVE, DRAG
    }

    /**
     * Must be called before startOBACHC, onDraw or onTouchEvent, since those all dereference the
     * paints, points and handles created here.
     */
    public void init(Context aContext, int OBACHCType) {
        _context = aContext;
        perimeterText = new Paint();
        perimeterText.setColor(Color.YELLOW);
        perimeterText.setTextSize(40);
        // Draws 10 px dashes separated by 80 px gaps for the ellipse outline.
        DashPathEffect mPathEffect = new DashPathEffect(new float[]{10, 80}, 0);
        displayMetrics = aContext.getResources().getDisplayMetrics();

        drawText = new Paint();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2);
        paint.setPathEffect(mPathEffect);

        point1 = new Point();
        point2 = new Point();
        point3 = new Point();
        point4 = new Point();
        pointMid = new Point();

        path1 = new Path();
        path2 = new Path();
        path3 = new Path();
        path4 = new Path();

        addIconOnEnds = new ArrayList<>();
        // IDs 0 to 3 are given in the same order as the list positions, which keeps the
        // getID-as-index rule true.
        addIconOnEnds.add(new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end, point1, 0));
        addIconOnEnds.add(new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end, point2, 1));
        addIconOnEnds.add(new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end, point3, 2));
        addIconOnEnds.add(new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end, point4, 3));

        // Loads the chart for the type after the handles, because initChart reads _context for the
        // label text.
        initChart(OBACHCType);
    }

    /**
     * Converts screen-space offsets into image coordinates with (screen - translate) / scale. For
     * example, with width 900, height 600 and an identity matrix, this gives point1 (300,200),
     * point3 (300,300), pointMid (300,250), point2 (400,250) and point4 (200,250). That yields
     * emajor 50 and eminor 100.
     */
    public void startOBACHC(int canvasWidth, int canvasHeight, float[] cur_Value) {
        float startX_Translate = cur_Value[Matrix.MTRANS_X];
        float startX_Scale = cur_Value[Matrix.MSCALE_X];

        float startY_Translate = cur_Value[Matrix.MTRANS_Y];
        float startY_Scale = cur_Value[Matrix.MSCALE_Y];

        this.canvasHeight = canvasHeight;
        this.canvasWidth = canvasWidth;

        // The shape is anchored at one third of the canvas size, not at its centre.
        int centerX = canvasWidth / 3;
        int centerY = canvasHeight / 3;

        point1.x = (int) ((centerX - startX_Translate) / startX_Scale);
        point1.y = (int) ((centerY - startY_Translate) / startY_Scale);
        point3.x = point1.x;
        point3.y = (int) ((centerY + 100 - startY_Translate) / startY_Scale);

        pointMid.x = point1.x;
        pointMid.y = (int) ((centerY + 50 - startY_Translate) / startY_Scale);

        point2.x = (int) ((centerX + 100 - startX_Translate) / startX_Scale);
        point2.y = pointMid.y;
        point4.x = (int) ((centerX - 100 - startX_Translate) / startX_Scale);
        point4.y = pointMid.y;

        // Half of each end-to-end distance gives the semi-axes: 100 px apart gives 50, and 200 px
        // apart gives 100.
        emajor = calDist(point1.x, point1.y, point3.x, point3.y) * 0.5;
        eminor = calDist(point2.x, point2.y, point4.x, point4.y) * 0.5;
        // Asks the next onDraw to work out the fetal age for this starting shape.
        calAge = true;
    }

    /**
     * Sorts two corners into left, top, right and bottom and stores them in the oval fields; the
     * canvas and paint arguments are not touched.
     */
    void drawOval(Canvas canvas, float x1, float y1,
                  float x2, float y2, Paint paint) {

        ovalLeft = Math.min(x1, x2);
        ovalTop = Math.min(y1, y2);
        ovalRight = Math.max(x1, x2);
        ovalBottom = Math.max(y1, y2);
    }


    /**
     * Joins the four corners with quadratic curves whose control point is end - centre + start.
     * For example, with centre (300,250), start (300,200) and end (400,250), the control point is
     * (400,200), the box corner between the two ends, so each quarter bulges outward like an
     * ellipse arc.
     */
    void drawPath(Canvas canvas, float x1, float y1, float x2, float y2,
                  float x3, float y3, float x4, float y4, float newCenterX, float newCenterY, Paint paint) {
        path1.reset();
        path1.moveTo(x1, y1);
        path1.quadTo(x2 - newCenterX + x1, y2 - newCenterY + y1, x2, y2);
        canvas.drawPath(path1, paint);

        // path1 is not reset between segments, so each drawPath call also strokes the segments
        // already added.
        path1.moveTo(x2, y2);
        path1.quadTo(x3 - newCenterX + x2, y3 - newCenterY + y2, x3, y3);
        canvas.drawPath(path1, paint);

        path1.moveTo(x3, y3);
        path1.quadTo(x4 - newCenterX + x3, y4 - newCenterY + y3, x4, y4);
        canvas.drawPath(path1, paint);

        path1.moveTo(x4, y4);
        path1.quadTo(x1 - newCenterX + x4, y1 - newCenterY + y4, x1, y1);
        canvas.drawPath(path1, paint);
    }

    /**
     * Maps every stored point to the screen before measuring, so the perimeter uses on-screen
     * pixels times cmPxRatio. The caller must supply a ratio that matches the current zoom.
     */
    public void onDraw(Canvas canvas, float[] cur_Value, double cmPxRatio) {
        float startX_Translate = cur_Value[Matrix.MTRANS_X];
        float startX_Scale = cur_Value[Matrix.MSCALE_X];

        float startY_Translate = cur_Value[Matrix.MTRANS_Y];
        float startY_Scale = cur_Value[Matrix.MSCALE_Y];

        float point1_X = point1.x * startX_Scale + startX_Translate;
        float point1_Y = point1.y * startY_Scale + startY_Translate;
        float point2_X = point2.x * startX_Scale + startX_Translate;
        float point2_Y = point2.y * startY_Scale + startY_Translate;
        float point3_X = point3.x * startX_Scale + startX_Translate;
        float point3_Y = point3.y * startY_Scale + startY_Translate;
        float point4_X = point4.x * startX_Scale + startX_Translate;
        float point4_Y = point4.y * startY_Scale + startY_Translate;
        float pointMid_X = pointMid.x * startX_Scale + startX_Translate;
        float pointMid_Y = pointMid.y * startY_Scale + startY_Translate;

        drawPath(canvas, point1_X, point1_Y, point2_X, point2_Y, point3_X, point3_Y, point4_X, point4_Y, pointMid_X, pointMid_Y, paint);

        // dist1 is the centre-to-handle-1 semi-axis and dist2 is the centre-to-handle-2 semi-axis,
        // both already in cm.
        double dist1 = Math.sqrt(Math.pow((pointMid_X - point1_X), 2) +
                Math.pow((pointMid_Y - point1_Y), 2)) * cmPxRatio;
        double dist2 = Math.sqrt(Math.pow((pointMid_X - point2_X), 2) +
                Math.pow((pointMid_Y - point2_Y), 2)) * cmPxRatio;
        double max = Math.max(dist1, dist2);
        double min = Math.min(dist1, dist2);

        // Ellipse perimeter approximation from the two semi-axes
        perimeter = Math.abs(2 * Math.PI * min + (max - min) * 4);
        // For example, semi-axes of 2 cm and 3 cm give 2π·2 + (3-2)·4 ≈ 16.57, shown as "16.6".
        // The English locale keeps the decimal point a dot.
        perimeterValue = String.format(Locale.ENGLISH, "%.1f", perimeter);

        canvas.drawText(OBTypeName + " " + perimeterValue + "cm", 70, 90, perimeterText);

        // While a handle is being dragged the age shows "---", which avoids a chart lookup on
        // every move frame.
        if (touchMode == TouchMode.DRAG) {
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + "---", 70, 140, perimeterText);
        } else {
            // calAge is cleared before the lookup, so the chart is searched only once per settled
            // shape; later frames reuse ageValue.
            if (calAge) {
                calAge = false;
                ageValue = calculateAge(perimeter);
            }
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + ageValue, 70, 140, perimeterText);
        }


        for (AddIconOnEnd addIconOnEnd : addIconOnEnds) {
            float point_X = addIconOnEnd.getX() * startX_Scale + startX_Translate;
            float point_Y = addIconOnEnd.getY() * startY_Scale + startY_Translate;

            // Shifts the bitmap by half its width so that the icon is centred on the handle point
            // rather than hanging from its top-left corner.
            point_X -= addIconOnEnd.getWidthOfBall() / 2;
            point_Y -= addIconOnEnd.getWidthOfBall() / 2;

            canvas.drawBitmap(addIconOnEnd.getBitmap(), point_X, point_Y, drawText);
        }
    }

    /**
     * Returns true while a drag or move is in progress and after UP or CANCEL, and false when a
     * touch-down hit neither a handle nor the ellipse.
     */
    public boolean onTouchEvent(MotionEvent event, float[] cur_Value) {
        final int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        float startX_Translate = cur_Value[Matrix.MTRANS_X];
        float startX_Scale = cur_Value[Matrix.MSCALE_X];

        float startY_Translate = cur_Value[Matrix.MTRANS_Y];
        float startY_Scale = cur_Value[Matrix.MSCALE_Y];

        // Each touch-down starts from NONE, so a miss leaves the shape untouched and every later
        // MOVE event is ignored.
        if (action == MotionEvent.ACTION_DOWN) {
            touchMode = TouchMode.NONE;
            balID = -1;
            startMovePoint = new Point(x, y);

            for (AddIconOnEnd addIconOnEnd : addIconOnEnds) {
                float point_X = addIconOnEnd.getX() * startX_Scale + startX_Translate;
                float point_Y = addIconOnEnd.getY() * startY_Scale + startY_Translate;
                double dist = Math.sqrt(Math.pow((point_X - x), 2) + Math.pow((point_Y - y), 2));

                // Settles any pending delete offer: a hit inside twice the icon width swaps in the
                // confirmed icon and sets doDelet, and a miss restores the normal handle icon.
                if (canDelet && addIconOnEnd.getID() == deleteBallID) {
                    if (dist < 2 * addIconOnEnd.getWidthOfBall()) {
                        addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.delete_icon_2);
                        doDelet = true;
                        canDelet = false;
                    } else {
                        addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.ic_ecllipse_end);
                        canDelet = false;
                    }
                }

                // Handles are hit-tested in screen pixels within twice the icon width. The first
                // handle in list order wins and the loop stops.
                if (dist < 2 * addIconOnEnd.getWidthOfBall()) {
                    touchMode = TouchMode.DRAG;
                    balID = addIconOnEnd.getID();

                    // Handles 1 and 3 form group 2 and handles 0 and 2 form group 1, which matches
                    // the axis pairs used when dragging.
                    if (balID == 1 || balID == 3)
                        groupId = 2;
                    else
                        groupId = 1;


                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = addIconOnEnd.getX();
                    mScrollY = addIconOnEnd.getY();
                    break;
                }

                // A touch inside the ellipse but on no handle moves the whole shape. This check
                // repeats on every loop pass that misses a handle, with the same result each time.
                if (isInside(x, y, cur_Value)) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;

                    // 這裡很特別不用依照中心點的座標走，因為所有點都一齊動了，也可以用group的中心點來計算，因為座標也會一起動
                    mScrollX = point1.x;
                    mScrollY = point1.y;
                }
            }

            // A handle hit ends the loop early, so the armed handle may not have been reached.
            // The one-touch offer is settled here in that case.
            if (canDelet) {
                AddIconOnEnd armed = addIconOnEnds.get(deleteBallID);
                float armed_X = armed.getX() * startX_Scale + startX_Translate;
                float armed_Y = armed.getY() * startY_Scale + startY_Translate;
                double armedDist = Math.sqrt(Math.pow((armed_X - x), 2) + Math.pow((armed_Y - y), 2));
                if (armedDist < 2 * armed.getWidthOfBall()) {
                    armed.setBitmap(R.drawable.delete_icon_2);
                    doDelet = true;
                } else {
                    armed.setBitmap(R.drawable.ic_ecllipse_end);
                }
                // Either way the offer lasts for only one touch, so another long press is needed
                // to show the delete icon again.
                canDelet = false;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchMode = TouchMode.NONE;
            // Releasing the finger marks the shape as settled, so the next onDraw recomputes the
            // age that was hidden during the drag.
            calAge = true;
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (touchMode == TouchMode.MOVE) { // MOVE
                // Dividing the finger delta by the scale turns screen movement into image
                // movement; at scale 2, a 40 px swipe moves the shape by 20 image px.
                float scrollX = mScrollX + ((float) x - mMotionDownX) / startX_Scale;
                float scrollY = mScrollY + ((float) y - mMotionDownY) / startY_Scale;

                float moveShiftX = (scrollX - point1.x);
                float moveShiftY = (scrollY - point1.y);

//          處理超出八面邊界
                for (AddIconOnEnd addIconOnEnd : addIconOnEnds) {
                    float tmpXOnMove = addIconOnEnd.getX() + moveShiftX;
                    float minX = (0 - startX_Translate) / startX_Scale;
                    if (tmpXOnMove < minX) {
                        moveShiftX = minX - addIconOnEnd.getX();
                    } else if (addIconOnEnd.getX() + moveShiftX > ((canvasWidth - startX_Translate) / startX_Scale)) {
                        moveShiftX = (canvasWidth - startX_Translate) / startX_Scale - addIconOnEnd.getX();
                    }

                    float tmpYOnMove = addIconOnEnd.getY() + moveShiftY;
                    float minY = (0 - startY_Translate) / startY_Scale;
                    if (tmpYOnMove < minY) {
                        moveShiftY = minY - addIconOnEnd.getY();
                    } else if (addIconOnEnd.getY() + moveShiftY > ((canvasHeight - startY_Translate) / startY_Scale)) {
                        moveShiftY = (canvasHeight - startY_Translate) / startY_Scale - addIconOnEnd.getY();
                    }
                }

                // Every handle gets the same truncated shift, so the shape's size and rotation are
                // kept and only its position changes.
                for (AddIconOnEnd addIconOnEnd : addIconOnEnds) {
                    addIconOnEnd.setX(addIconOnEnd.getX() + (int) (moveShiftX));
                    addIconOnEnd.setY(addIconOnEnd.getY() + (int) (moveShiftY));
                }
                // The centre is rebuilt as the midpoint of handles 0 and 2 after the move.
                pointMid.x = (int) (0.5 * (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                pointMid.y = (int) (0.5 * (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));


            } else if (touchMode == TouchMode.DRAG) {
                if (balID > -1) {
                    float scrollX = mScrollX + ((float) x - mMotionDownX) / startX_Scale;
                    float scrollY = mScrollY + ((float) y - mMotionDownY) / startY_Scale;

                    // Clamps the handle's screen position to [0, canvasWidth]. For example, at
                    // scale 2 and translate -100, scrollX 20 maps to -60 on screen and is reset to
                    // 50.
                    float tmpXOnDrag = scrollX * startX_Scale + startX_Translate;
                    if (tmpXOnDrag < 0) {
                        scrollX = (0 - startX_Translate) / startX_Scale;
                    } else if (tmpXOnDrag > canvasWidth) {
                        scrollX = (canvasWidth - startX_Translate) / startX_Scale;
                    }

                    float tmpYOnDrag = scrollY * startY_Scale + startY_Translate;
                    if (tmpYOnDrag < 0) {
                        scrollY = (0 - startY_Translate) / startY_Scale;
                    } else if (tmpYOnDrag > canvasHeight) {
                        scrollY = (canvasHeight - startY_Translate) / startY_Scale;
                    }

                    addIconOnEnds.get(balID).setX((int) scrollX);
                    addIconOnEnds.get(balID).setY((int) scrollY);

                    // Dragging an end of the 0–2 axis changes emajor and the axis angle, then
                    // rebuilds handles 1 and 3 at distance eminor at right angles to it.
                    if (balID == 0) {
                        // If the handle comes within 15 image px of the centre, it is put back at
                        // the mirror of handle 2 through the old centre. With centre (300,250) and
                        // handle 2 at (300,300), a drop at (305,255) becomes (300,200).
                        if (calDist(pointMid.x, pointMid.y, addIconOnEnds.get(0).getX(), addIconOnEnds.get(0).getY()) < 15) {
                            addIconOnEnds.get(balID).setX(pointMid.x * 2 - addIconOnEnds.get(2).getX());
                            addIconOnEnds.get(balID).setY(pointMid.y * 2 - addIconOnEnds.get(2).getY());
                        }

                        pointMid.x = (int) (0.5 * (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                        pointMid.y = (int) (0.5 * (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));

                        emajor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(0).getX(), addIconOnEnds.get(0).getY());

                        // Angle of the axis from handle 0 to handle 2. For example, from (300,200)
                        // to (300,300) this is π/2, so with eminor 100, handle 1 lands at
                        // (200,250) and handle 3 at (400,250).
                        double degree = Math.atan2(addIconOnEnds.get(2).getY() - addIconOnEnds.get(0).getY(), addIconOnEnds.get(2).getX() - addIconOnEnds.get(0).getX());
                        double x2 = eminor * Math.cos(degree + Math.PI / 2) + pointMid.x;
                        double y2 = eminor * Math.sin(degree + Math.PI / 2) + pointMid.y;

                        addIconOnEnds.get(1).setX((int) x2);
                        addIconOnEnds.get(1).setY((int) y2);

                        x2 = eminor * Math.cos(degree - Math.PI / 2) + pointMid.x;
                        y2 = eminor * Math.sin(degree - Math.PI / 2) + pointMid.y;

                        addIconOnEnds.get(3).setX((int) x2);
                        addIconOnEnds.get(3).setY((int) y2);
                    } else if (balID == 1) {
                        // Snap-back rule: closer than 15 image px to the centre puts the handle at
                        // the mirror of handle 3.
                        if (calDist(pointMid.x, pointMid.y, addIconOnEnds.get(1).getX(), addIconOnEnds.get(1).getY()) < 15) {
                            addIconOnEnds.get(balID).setX(pointMid.x * 2 - addIconOnEnds.get(3).getX());
                            addIconOnEnds.get(balID).setY(pointMid.y * 2 - addIconOnEnds.get(3).getY());
                        }

                        pointMid.x = (int) (0.5 * (addIconOnEnds.get(1).getX() + addIconOnEnds.get(3).getX()));
                        pointMid.y = (int) (0.5 * (addIconOnEnds.get(1).getY() + addIconOnEnds.get(3).getY()));

                        eminor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(1).getX(), addIconOnEnds.get(1).getY());

                        double degree = Math.atan2(addIconOnEnds.get(3).getY() - addIconOnEnds.get(1).getY(), addIconOnEnds.get(3).getX() - addIconOnEnds.get(1).getX());
                        double x2 = emajor * Math.cos(degree + Math.PI / 2) + pointMid.x;
                        double y2 = emajor * Math.sin(degree + Math.PI / 2) + pointMid.y;

                        addIconOnEnds.get(2).setX((int) x2);
                        addIconOnEnds.get(2).setY((int) y2);

                        x2 = emajor * Math.cos(degree - Math.PI / 2) + pointMid.x;
                        y2 = emajor * Math.sin(degree - Math.PI / 2) + pointMid.y;

                        addIconOnEnds.get(0).setX((int) x2);
                        addIconOnEnds.get(0).setY((int) y2);

                    } else if (balID == 2) {
                        if (calDist(pointMid.x, pointMid.y, addIconOnEnds.get(2).getX(), addIconOnEnds.get(2).getY()) < 15) {
                            addIconOnEnds.get(balID).setX(pointMid.x * 2 - addIconOnEnds.get(0).getX());
                            addIconOnEnds.get(balID).setY(pointMid.y * 2 - addIconOnEnds.get(0).getY());
                        }

                        pointMid.x = (int) (0.5 * (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                        pointMid.y = (int) (0.5 * (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));

                        emajor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(2).getX(), addIconOnEnds.get(2).getY());

                        double degree = Math.atan2(addIconOnEnds.get(2).getY() - addIconOnEnds.get(0).getY(), addIconOnEnds.get(2).getX() - addIconOnEnds.get(0).getX());
                        double x2 = eminor * Math.cos(degree + Math.PI / 2) + pointMid.x;
                        double y2 = eminor * Math.sin(degree + Math.PI / 2) + pointMid.y;

                        addIconOnEnds.get(1).setX((int) x2);
                        addIconOnEnds.get(1).setY((int) y2);

                        x2 = eminor * Math.cos(degree - Math.PI / 2) + pointMid.x;
                        y2 = eminor * Math.sin(degree - Math.PI / 2) + pointMid.y;

                        addIconOnEnds.get(3).setX((int) x2);
                        addIconOnEnds.get(3).setY((int) y2);

                    } else if (balID == 3) {
                        if (calDist(pointMid.x, pointMid.y, addIconOnEnds.get(3).getX(), addIconOnEnds.get(3).getY()) < 15) {
                            addIconOnEnds.get(balID).setX(pointMid.x * 2 - addIconOnEnds.get(1).getX());
                            addIconOnEnds.get(balID).setY(pointMid.y * 2 - addIconOnEnds.get(1).getY());
                        }

                        pointMid.x = (int) (0.5 * (addIconOnEnds.get(1).getX() + addIconOnEnds.get(3).getX()));
                        pointMid.y = (int) (0.5 * (addIconOnEnds.get(1).getY() + addIconOnEnds.get(3).getY()));

                        eminor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(3).getX(), addIconOnEnds.get(3).getY());

                        double degree = Math.atan2(addIconOnEnds.get(3).getY() - addIconOnEnds.get(1).getY(), addIconOnEnds.get(3).getX() - addIconOnEnds.get(1).getX());
                        double x2 = emajor * Math.cos(degree + Math.PI / 2) + pointMid.x;
                        double y2 = emajor * Math.sin(degree + Math.PI / 2) + pointMid.y;

                        addIconOnEnds.get(2).setX((int) x2);
                        addIconOnEnds.get(2).setY((int) y2);

                        x2 = emajor * Math.cos(degree - Math.PI / 2) + pointMid.x;
                        y2 = emajor * Math.sin(degree - Math.PI / 2) + pointMid.y;

                        addIconOnEnds.get(0).setX((int) x2);
                        addIconOnEnds.get(0).setY((int) y2);

                    }
                }
            }
        }

        return touchMode != TouchMode.NONE;
    }

    /**
     * Straight-line distance between two points, in the units of its arguments.
     */
    private double calDist(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
    }

    /**
     * Only a long press inside the ellipse counts. It returns true after arming the delete offer
     * that the next ACTION_DOWN in onTouchEvent resolves.
     */
    public boolean onLongPress(MotionEvent event, float[] cur_Value) {
        boolean isOnPress = isInside(event.getX(), event.getY(), cur_Value);
        if (isOnPress) {
            // Mark the topmost handle as the delete handle
            float[] sortY = {addIconOnEnds.get(0).getY(), addIconOnEnds.get(1).getY(), addIconOnEnds.get(2).getY(), addIconOnEnds.get(3).getY()};
            Arrays.sort(sortY);
            for (int i=0;i<4;i++) {
                // The smallest y is the highest point on screen. On a tie, the handle with the
                // lowest index is picked, because the loop stops at the first match.
                if (addIconOnEnds.get(i).getY() == sortY[0]) {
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
     * Hit-tests a circle in image coordinates around pointMid whose radius is the smaller
     * semi-axis. For example, with emajor 50 and eminor 100, only touches within 50 image px of
     * the centre count.
     */
    private boolean isInside(float x, float y, float[] curValue) {
        float startX_Translate = curValue[Matrix.MTRANS_X];
        float startX_Scale = curValue[Matrix.MSCALE_X];

        float startY_Translate = curValue[Matrix.MTRANS_Y];
        float startY_Scale = curValue[Matrix.MSCALE_Y];

        double tmpX = (x - startX_Translate) / startX_Scale;
        double tmpY = (y - startY_Translate) / startY_Scale;

        double dist = Math.sqrt((pointMid.x - tmpX) * (pointMid.x - tmpX) + (pointMid.y - tmpY) * (pointMid.y - tmpY));
        if (eminor >= emajor) {
            if (dist <= emajor) {
                return true;
            }
        } else {
            if (dist <= eminor) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recolours both the outline and the labels; the handle icons keep their own drawables.
     */
    public void setOBACColor(int aColor) {
        paint.setColor(aColor);
        perimeterText.setColor(aColor);
    }

    public void setTextY(float textAdj) {
        textPerimeterY = textAdj;
    }

    public void setDoDelet(boolean isDoDelet) {
        doDelet = isDoDelet;
    }

    /**
     * Becomes true when a touch-down hits the shown delete icon, and stays true until setDoDelet
     * changes it.
     */
    public boolean getDoDelet() {
        return doDelet;
    }

    public void setPerimeterTextNum(String num) {
        perimeterTextNum = num;
    }

    /**
     * Holds the last perimeter label text written by onDraw, and is null until onDraw has run.
     */
    public String getPerimeterValue() {
        return perimeterValue;
    }

    public String getFetalAge() {
        return ageValue;
    }

    /**
     * Returns the raw interpolated week value, such as "16.07…", rather than the weeks-and-days
     * text. It returns "---" while the last lookup failed, because age itself keeps its old value.
     */
    public String getAge() {
        if (ageValue.equals("---"))
            return "---";
        else
            return "" + age;
    }

    /**
     * eddValue is only refreshed by a successful lookup, so the "---" check stops an old due date
     * from being shown once the age is out of range.
     */
    public String getEDDAge() {
        if (ageValue.equals("---"))
            return "---";
        return eddValue;
    }


    /**
     * Clears the lists first so that calling init again does not add a second copy of the chart.
     * Callers must pass AppConstant.OB_AC or OB_HC, because any other type leaves ACArrayList
     * empty for calculateAge.
     */
    private void initChart(int OBType) {
        ACArrayList.clear();
        ACFAArrayList.clear();
        ACGAArrayList.clear();

        switch (OBType) {
            case AppConstant.OB_AC:

                OBTypeName = _context.getString(R.string.ob_ac);

                // 57 ascending circumference values, one per half-week from 12.0 to 40.0 in
                // ACGAArrayList.
                ACArrayList.add(4.58288f);
                ACArrayList.add(5.26562f);
                ACArrayList.add(5.94338f);
                ACArrayList.add(6.61615f);

                ACArrayList.add(7.28392f);
                ACArrayList.add(7.94670f);
                ACArrayList.add(8.60450f);
                ACArrayList.add(9.25731f);

                ACArrayList.add(9.90512f);
                ACArrayList.add(10.54790f);
                ACArrayList.add(11.18580f);
                ACArrayList.add(11.81860f);

                ACArrayList.add(12.44650f);
                ACArrayList.add(13.06930f);
                ACArrayList.add(13.68720f);
                ACArrayList.add(14.30010f);

                ACArrayList.add(14.90800f);
                ACArrayList.add(15.51090f);
                ACArrayList.add(16.10880f);
                ACArrayList.add(16.70170f);

                ACArrayList.add(17.28970f);
                ACArrayList.add(17.87260f);
                ACArrayList.add(18.45060f);
                ACArrayList.add(19.02350f);

                ACArrayList.add(19.59150f);
                ACArrayList.add(20.15450f);
                ACArrayList.add(20.71250f);
                ACArrayList.add(21.26550f);

                ACArrayList.add(21.81350f);
                ACArrayList.add(22.35650f);
                ACArrayList.add(22.89460f);
                ACArrayList.add(23.42760f);

                ACArrayList.add(23.95570f);
                ACArrayList.add(24.47870f);
                ACArrayList.add(24.99680f);
                ACArrayList.add(25.50990f);

                ACArrayList.add(26.01800f);
                ACArrayList.add(26.52110f);
                ACArrayList.add(27.01920f);
                ACArrayList.add(27.51230f);

                ACArrayList.add(28.00050f);
                ACArrayList.add(28.48360f);
                ACArrayList.add(28.96180f);
                ACArrayList.add(29.43490f);

                ACArrayList.add(29.90310f);
                ACArrayList.add(30.36630f);
                ACArrayList.add(30.82450f);
                ACArrayList.add(31.27770f);

                ACArrayList.add(31.72590f);
                ACArrayList.add(32.16910f);
                ACArrayList.add(32.60740f);
                ACArrayList.add(33.04060f);

                ACArrayList.add(33.46890f);
                ACArrayList.add(33.89210f);
                ACArrayList.add(34.31040f);
                ACArrayList.add(34.72370f);

                ACArrayList.add(35.13200f);

                break;
            case AppConstant.OB_HC:

                OBTypeName = _context.getString(R.string.ob_hc);

                // The second chart also has 57 ascending values, so it lines up with the same age
                // list by index.
                ACArrayList.add(6.79971f);
                ACArrayList.add(7.52234f);
                ACArrayList.add(8.24020f);
                ACArrayList.add(8.95310f);

                ACArrayList.add(9.66083f);
                ACArrayList.add(10.36320f);
                ACArrayList.add(11.06010f);
                ACArrayList.add(11.75120f);

                ACArrayList.add(12.43630f);
                ACArrayList.add(13.11540f);
                ACArrayList.add(13.78820f);
                ACArrayList.add(14.45440f);

                ACArrayList.add(15.11400f);
                ACArrayList.add(15.76670f);
                ACArrayList.add(16.41230f);
                ACArrayList.add(17.05070f);

                ACArrayList.add(17.68160f);
                ACArrayList.add(18.30490f);
                ACArrayList.add(18.92030f);
                ACArrayList.add(19.52770f);

                ACArrayList.add(20.12690f);
                ACArrayList.add(20.71770f);
                ACArrayList.add(21.29980f);
                ACArrayList.add(21.87320f);

                ACArrayList.add(22.43760f);
                ACArrayList.add(22.99290f);
                ACArrayList.add(23.53880f);
                ACArrayList.add(24.07510f);

                ACArrayList.add(24.60160f);
                ACArrayList.add(25.11830f);
                ACArrayList.add(25.62480f);
                ACArrayList.add(26.12100f);

                ACArrayList.add(26.60660f);
                ACArrayList.add(27.08160f);
                ACArrayList.add(27.54570f);
                ACArrayList.add(27.99870f);

                ACArrayList.add(28.44040f);
                ACArrayList.add(28.87070f);
                ACArrayList.add(29.28930f);
                ACArrayList.add(29.69600f);

                ACArrayList.add(30.09070f);
                ACArrayList.add(30.47320f);
                ACArrayList.add(30.84330f);
                ACArrayList.add(31.20070f);

                ACArrayList.add(31.54530f);
                ACArrayList.add(31.87700f);
                ACArrayList.add(32.19550f);
                ACArrayList.add(32.50050f);

                ACArrayList.add(32.79210f);
                ACArrayList.add(33.06980f);
                ACArrayList.add(33.33360f);
                ACArrayList.add(33.58330f);

                ACArrayList.add(33.81860f);
                ACArrayList.add(34.03940f);
                ACArrayList.add(34.24550f);
                ACArrayList.add(34.43670f);

                ACArrayList.add(34.61280f);
                break;
        }


        // The age list is shared by both types; entry i is 12 + 0.5·i weeks.
        ACGAArrayList.add(12.0f);
        ACGAArrayList.add(12.5f);
        ACGAArrayList.add(13.0f);
        ACGAArrayList.add(13.5f);

        ACGAArrayList.add(14.0f);
        ACGAArrayList.add(14.5f);
        ACGAArrayList.add(15.0f);
        ACGAArrayList.add(15.5f);

        ACGAArrayList.add(16.0f);
        ACGAArrayList.add(16.5f);
        ACGAArrayList.add(17.0f);
        ACGAArrayList.add(17.5f);

        ACGAArrayList.add(18.0f);
        ACGAArrayList.add(18.5f);
        ACGAArrayList.add(19.0f);
        ACGAArrayList.add(19.5f);

        ACGAArrayList.add(20.0f);
        ACGAArrayList.add(20.5f);
        ACGAArrayList.add(21.0f);
        ACGAArrayList.add(21.5f);

        ACGAArrayList.add(22.0f);
        ACGAArrayList.add(22.5f);
        ACGAArrayList.add(23.0f);
        ACGAArrayList.add(23.5f);

        ACGAArrayList.add(24.0f);
        ACGAArrayList.add(24.5f);
        ACGAArrayList.add(25.0f);
        ACGAArrayList.add(25.5f);

        ACGAArrayList.add(26.0f);
        ACGAArrayList.add(26.5f);
        ACGAArrayList.add(27.0f);
        ACGAArrayList.add(27.5f);

        ACGAArrayList.add(28.0f);
        ACGAArrayList.add(28.5f);
        ACGAArrayList.add(29.0f);
        ACGAArrayList.add(29.5f);

        ACGAArrayList.add(30.0f);
        ACGAArrayList.add(30.5f);
        ACGAArrayList.add(31.0f);
        ACGAArrayList.add(31.5f);

        ACGAArrayList.add(32.0f);
        ACGAArrayList.add(32.5f);
        ACGAArrayList.add(33.0f);
        ACGAArrayList.add(33.5f);

        ACGAArrayList.add(34.0f);
        ACGAArrayList.add(34.5f);
        ACGAArrayList.add(35.0f);
        ACGAArrayList.add(35.5f);

        ACGAArrayList.add(36.0f);
        ACGAArrayList.add(36.5f);
        ACGAArrayList.add(37.0f);
        ACGAArrayList.add(37.5f);

        ACGAArrayList.add(38.0f);
        ACGAArrayList.add(38.5f);
        ACGAArrayList.add(39.0f);
        ACGAArrayList.add(39.5f);
        ACGAArrayList.add(40.0f);

        // A third list of 57 values, from 10.0 to 38.0 in 0.5 steps, filled in the same row order.
        ACFAArrayList.add(10.0f);
        ACFAArrayList.add(10.5f);
        ACFAArrayList.add(11.0f);
        ACFAArrayList.add(11.5f);

        ACFAArrayList.add(12.0f);
        ACFAArrayList.add(12.5f);
        ACFAArrayList.add(13.0f);
        ACFAArrayList.add(13.5f);

        ACFAArrayList.add(14.0f);
        ACFAArrayList.add(14.5f);
        ACFAArrayList.add(15.0f);
        ACFAArrayList.add(15.5f);

        ACFAArrayList.add(16.0f);
        ACFAArrayList.add(16.5f);
        ACFAArrayList.add(17.0f);
        ACFAArrayList.add(17.5f);

        ACFAArrayList.add(18.0f);
        ACFAArrayList.add(18.5f);
        ACFAArrayList.add(19.0f);
        ACFAArrayList.add(19.5f);

        ACFAArrayList.add(20.0f);
        ACFAArrayList.add(20.5f);
        ACFAArrayList.add(21.0f);
        ACFAArrayList.add(21.5f);

        ACFAArrayList.add(22.0f);
        ACFAArrayList.add(22.5f);
        ACFAArrayList.add(23.0f);
        ACFAArrayList.add(23.5f);

        ACFAArrayList.add(24.0f);
        ACFAArrayList.add(24.5f);
        ACFAArrayList.add(25.0f);
        ACFAArrayList.add(25.5f);

        ACFAArrayList.add(26.0f);
        ACFAArrayList.add(26.5f);
        ACFAArrayList.add(27.0f);
        ACFAArrayList.add(27.5f);

        ACFAArrayList.add(28.0f);
        ACFAArrayList.add(28.5f);
        ACFAArrayList.add(29.0f);
        ACFAArrayList.add(29.5f);

        ACFAArrayList.add(30.0f);
        ACFAArrayList.add(30.5f);
        ACFAArrayList.add(31.0f);
        ACFAArrayList.add(31.5f);

        ACFAArrayList.add(32.0f);
        ACFAArrayList.add(32.5f);
        ACFAArrayList.add(33.0f);
        ACFAArrayList.add(33.5f);

        ACFAArrayList.add(34.0f);
        ACFAArrayList.add(34.5f);
        ACFAArrayList.add(35.0f);
        ACFAArrayList.add(35.5f);

        ACFAArrayList.add(36.0f);
        ACFAArrayList.add(36.5f);
        ACFAArrayList.add(37.0f);
        ACFAArrayList.add(37.5f);

        ACFAArrayList.add(38.0f);
    }


    /**
     * Maps a circumference to gestational age by linear interpolation over the chart. It returns
     * weeks-and-days text, or "---" when the value lies outside the first and last chart entries.
     */
    private String calculateAge(double cmnum) {
        String ageNum;

        // Values outside the chart return early, leaving age and eddValue as they were.
        if (cmnum < ACArrayList.get(0)) {
            return "---";
        } else if (cmnum > ACArrayList.get(ACArrayList.size() - 1)) {
            return "---";
        } else {
            // Linear interpolation of gestational age between chart entries
            for (int i = 0; i < ACArrayList.size(); i++) {
                // An exact chart value takes its age directly; this is also the path for the first
                // entry, so i - 1 below is never -1.
                if (cmnum == ACArrayList.get(i)) {
                    age = ACGAArrayList.get(i);
                    break;
                } else if (cmnum < ACArrayList.get(i)) {
                    float v = ACArrayList.get(i - 1);
                    float v1 = ACGAArrayList.get(i - 1);
                    float v2 = ACArrayList.get(i);
                    // For example, on the AC chart 10.0 cm falls between 9.90512 (16.0 weeks) and
                    // 10.54790 (16.5 weeks), giving 16.0 + 0.09488 · 0.5 / 0.64278 ≈ 16.074 weeks.
                    age = v1 + (cmnum - v) * ((ACGAArrayList.get(i) - v1) / (v2 - v));
                    break;
                }
            }
            int gestAgeWeeks = (int) Math.floor(age);
            // The day part is rounded up, so 16.074 weeks gives ceil(0.52) = 1, which is "16W 1D".
            int gestAgeDays = (int) Math.ceil((age - Math.floor(age)) * 7);
            // Rounding up can reach 7: for example, 16.9 weeks gives ceil(6.3) = 7 and becomes 17W
            // 0D.
            if (gestAgeDays == 7) {
                gestAgeWeeks++;
                gestAgeDays = 0;
            }
            ageNum = "" + gestAgeWeeks + "W " + gestAgeDays + "D";

            // The due date uses the rounded weeks and days, so 16W 1D passes 113 days.
            eddValue = calculateEDD(gestAgeWeeks * 7 + gestAgeDays);
            return ageNum;
        }
    }

    /**
     * Adds the days still needed to reach 280 days (40 weeks) to today's date. For example, 113
     * days of age puts the due date 167 days from now, formatted as month/day/year.
     */
    private String calculateEDD(int GADays) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 280 - GADays);
        return dateFormat.format(calendar.getTime());
    }

}
