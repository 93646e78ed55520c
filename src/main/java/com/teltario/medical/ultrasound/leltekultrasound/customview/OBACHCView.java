/*
 * Draws an adjustable elliptical caliper over an ultrasound image and converts its measured
 * perimeter into a gestational age by table lookup. Four corner handles are kept in image
 * coordinates. They are placed by startOBACHC and mapped to the screen through the translation and
 * scale entries of the image matrix passed to every draw and touch call. onDraw draws the ellipse
 * inscribed in one diagonal of the corners, records its screen bounds for hit tests, and prints
 * the perimeter and age. onTouchEvent either shifts the whole shape or drags one corner while
 * keeping the corners rectangular. onLongPress arms a corner for deletion, and the next touch
 * confirms it through doDelet. init must run first, because it builds the paints, the handles and
 * the chart that calculateAge reads.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.constants.AppConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Not an Android View itself: the host must forward its canvas, its touch events and the current
 * image matrix values. It should pass the same matrix to drawing and to touch handling so that
 * screen and image coordinates agree.
 */
public class OBACHCView {

    private Context _context;

    /**
     * Screen-space bounding box of the last ellipse drawn, written only by drawOval and read by
     * isInside. Hit tests therefore use the previous frame's shape, and all four stay zero until
     * onDraw has run once.
     */
    private float   ovalTop,ovalLeft,ovalBottom,ovalRight;

    /**
     * Perimeter from the latest onDraw, obtained by multiplying pixel half-axes by cmphScallY.
     */
    private double  perimeter;
    /**
     * Screen position of the ACTION_DOWN that started a move or drag; ACTION_MOVE measures the
     * finger's total travel from here.
     */
    private float   mMotionDownX,mMotionDownY;
    /**
     * point1 to point4 are the rectangle corners in image coordinates; onDraw builds the ellipse
     * and both semi-axes from them.
     */
    Point           point1;
    Point           point2;
    Point           point3;
    Point           point4;
    /**
     * Four handles whose IDs 0 to 3 equal their list positions, which onTouchEvent and onLongPress
     * rely on when they call get(id).
     */
    private ArrayList<AddIconOnEnd> addIconOnEnds;
    /**
     * Selects the diagonal that defines the ellipse: 1 draws from point1 to point3 (handles 0 and
     * 2), any other value from point2 to point4 (handles 1 and 3). Dragging a handle switches to
     * the group it belongs to.
     */
    int groupId = 2;
    /**
     * Index of the handle being dragged, or -1 when the last ACTION_DOWN hit no handle.
     */
    private int balID = 0;
    Paint           paint,drawText;
    Paint           perimeterText;
    /**
     * Image-space anchor captured at touch down: the dragged handle's position in DRAG, point1's
     * position in MOVE.
     */
    private float   mScrollX;
    private float   mScrollY;
    Point           startMovePoint;
    DisplayMetrics displayMetrics;
    /**
     * Handle armed by onLongPress; it is only read while canDelet is true.
     */
    private int     deleteBallID;
    private String  perimeterValue,perimeterTextNum;
    private int     color;
    private float   textPerimeterY;
    private String  ageValue;
    private double  age;
    private String  OBTypeName = "";
    /**
     * Perimeter column of the chart chosen in initChart, ascending and index-aligned with
     * ACGAArrayList, as the interpolation in calculateAge requires.
     */
    private ArrayList<Float>    ACArrayList=new ArrayList<>();
    private ArrayList<Float>    ACGAArrayList=new ArrayList<>();
    private ArrayList<Float>    ACFAArrayList=new ArrayList<>();
    /**
     * NONE until a touch lands on a handle (DRAG) or inside the ellipse bounds (MOVE); it returns
     * to NONE on up or cancel.
     */
    private TouchMode touchMode = TouchMode.NONE;
    private int canvasWidth,canvasHeight;

    /**
     * canDelet is true from a long press until the next touch down. doDelet is set when that touch
     * lands on the armed handle and stays set until setDoDelet clears it.
     */
    private boolean canDelet = false;
    private boolean doDelet = false;
    /**
     * Asks the next onDraw to recompute the age once. It is set after startOBACHC and at the end
     * of each gesture, so the lookup does not run every frame.
     */
    private boolean calAge = false;


    enum TouchMode
    {
        NONE, MOVE, DRAG
    }


    public OBACHCView()
    {
        // "---" is the placeholder shown until a lookup succeeds; getAge compares against this
        // exact string.
        ageValue = "---";
    }


    /**
     * Must precede every other call. OBACHCType chooses which perimeter table initChart loads, and
     * the context is kept for the string lookups in onDraw.
     */
    public void init(Context context,int OBACHCType)
    {
        _context = context;
        perimeterText = new Paint();
        perimeterText.setColor(Color.YELLOW);
        perimeterText.setTextSize(40);
        // Dashes of 10 pixels followed by gaps of 80 pixels, giving a sparse dotted outline.
        DashPathEffect dashPath = new DashPathEffect(new float[]{10, 80}, 0);

        displayMetrics = context.getResources().getDisplayMetrics();


        drawText = new Paint();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2);

        paint.setPathEffect(dashPath);

        point1 = new Point();
        point2 = new Point();
        point3 = new Point();
        point4 = new Point();

        // Each handle is built around one corner point and given the ID matching its list index.
        addIconOnEnds = new ArrayList<>();
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point1, 0));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point2, 1));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point3, 2));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point4, 3));

        initChart(OBACHCType);

    }


    /**
     * Places the corners as a 200 by 100 screen-pixel rectangle whose top-left sits at one third
     * of the view's width and height. Each screen position is turned into image coordinates by
     * inverting screen = image * scale + translation. Example: width 900, height 600, no
     * translation and scale 2 give corners (150,100), (250,100), (250,150) and (150,150). The
     * canvas size is also stored for the move and drag clamps.
     */
    public void startOBACHC(int width, int height, float[] matrixValues)
    {

        float tx = matrixValues[Matrix.MTRANS_X];
        float sx = matrixValues[Matrix.MSCALE_X];
        float ty = matrixValues[Matrix.MTRANS_Y];
        float sy = matrixValues[Matrix.MSCALE_Y];

        this.canvasWidth = width;
        this.canvasHeight = height;

        // The integer division happens before the cast, so a width of 1000 gives 333 rather than
        // 333.33.
        float initPoint1 = (float)(width/3); // point1.x

        float initPoint2Y = (float)(height/3);// point1.y

        point1.x = (int)((initPoint1-tx)/sx);
        point1.y = (int)((initPoint2Y - ty)/sy);

        // Corners run clockwise from the top-left: point2 is top-right, point3 bottom-right and
        // point4 bottom-left.
        point2.x = (int)((initPoint1 + 200 - tx)/sx);
        point2.y = (int)((initPoint2Y - ty)/sy);

        point3.x = (int)((initPoint1 + 200 - tx)/sx);
        point3.y = (int)((initPoint2Y + 100 - ty)/sy);

        point4.x = (int)((initPoint1 - tx)/sx);
        point4.y = (int)((initPoint2Y + 100 - ty)/sy);

        // Makes the first onDraw compute an age for the initial shape.
        calAge = true;

    }



    /**
     * Orders the two opposite corners into left below right and top below bottom, so the ellipse
     * draws whichever way the diagonal points. It also stores those bounds for isInside.
     */
    void drawOval(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint)
    {
        this.ovalLeft = Math.min(x1,x2);
        this.ovalTop = Math.min(y1,y2);
        this.ovalRight = Math.max(x1, x2);
        this.ovalBottom = Math.max(y1,y2);

        canvas.drawOval(ovalLeft,ovalTop,ovalRight,ovalBottom,paint);

    }

    /**
     * drawInfo is a 9-value matrix array read by Matrix index constants; cmphScallY scales pixel
     * lengths into the unit printed after the perimeter. Both text lines are drawn at fixed screen
     * positions, so they do not pan or zoom with the image.
     */
    public void onDraw(Canvas canvas, float[] drawInfo, double cmphScallY)
    {


        float offsetX=drawInfo[Matrix.MTRANS_X];
        float scaleWidth_X=drawInfo[Matrix.MSCALE_X];
        float offsetY=drawInfo[Matrix.MTRANS_Y];
        float scaleHeight_Y=drawInfo[Matrix.MSCALE_Y];


        float posx_1 = point1.x*scaleWidth_X + offsetX;
        float posy_1 = point1.y*scaleHeight_Y+offsetY;

        float posx_2 = point2.x*scaleWidth_X+offsetX;
        float posy_2 = point2.y*scaleHeight_Y+offsetY;

        float posx_3 = point3.x*scaleWidth_X+offsetX;
        float posy_3 = point3.y*scaleHeight_Y+offsetY;

        float posx_4 = point4.x*scaleWidth_X+offsetX;
        float posy_4 = point4.y*scaleHeight_Y+offsetY;


        // Only the corner pair of the current group is passed to drawOval; the other two corners
        // serve as handles only.
        if(groupId==1)
        {
            drawOval(canvas, posx_1, posy_1, posx_3, posy_3,paint);
        }else
        {
            drawOval(canvas, posx_2, posy_2, posx_4, posy_4,paint);
        }

        // Both axes come from fixed corner pairs. These span the same width and height whichever
        // diagonal is drawn, as long as the corners form a rectangle.
        double a = (Math.abs(posx_3-posx_1)/2)*cmphScallY; // horizontal semi-axis
        double b = (Math.abs(posy_4-posy_2)/2)*cmphScallY; // vertical semi-axis
        double maxAxis = Math.max(a,b);
        double minAxis = Math.min(a,b);

        // ellipse perimeter approximation
        double fai = (maxAxis-minAxis)*4;
        // 2π·minor + 4·(major − minor) gives exactly 2πr for a circle and 4a for an ellipse
        // flattened to a line. Example: a = 3 and b = 2 give 12.566 + 4 = 16.566, shown as "16.6".
        // Locale.ENGLISH keeps the decimal point a dot on every device.
        perimeter = Math.abs(2*Math.PI*minAxis+fai);
        perimeterValue = String.format(Locale.ENGLISH,"%.1f", new Object[]{perimeter});
        String titleText = OBTypeName + " " + perimeterValue + "cm";

        canvas.drawText(titleText,70,90,perimeterText);

        // While a handle is dragged the age reads "---". After release, calAge triggers one
        // recomputation from the final perimeter.
        if(touchMode==TouchMode.DRAG)
        {
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " ---",70,140, perimeterText);
        }else
        {
            if(calAge)
            {
                calAge = false;
                ageValue = calculateAge(perimeter);
            }

            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + ageValue, 70, 140, perimeterText);
        }

        // Handles are drawn after the ellipse so they sit on top, each bitmap centred on its
        // corner by subtracting half its width.
        for(AddIconOnEnd end: addIconOnEnds )
        {
            float finalPosX = end.getX()*scaleWidth_X + offsetX;
            float finalPosY = end.getY()*scaleHeight_Y + offsetY;

            float icX=finalPosX-end.getWidthOfBall()/2;
            float icY=finalPosY-end.getWidthOfBall()/2;
            canvas.drawBitmap(end.getBitmap(), icX,icY, drawText);
        }


    }



    /**
     * Returns true while a move or drag is active and for every up or cancel, so the host can tell
     * whether the gesture belongs to the caliper.
     */
    public boolean onTouchEvent(MotionEvent event, float[] drawInfo)
    {
        int action = event.getAction();
        int dX = (int)event.getX();
        int dY = (int)event.getY();

        float offsetX=drawInfo[Matrix.MTRANS_X];
        float scaleWidth_X=drawInfo[Matrix.MSCALE_X];
        float offsetY=drawInfo[Matrix.MTRANS_Y];
        float scaleHeight_Y=drawInfo[Matrix.MSCALE_Y];

        // Decides what the gesture does. A handle counts as hit when the touch lies within twice
        // its width of the handle centre, measured in screen pixels.
        if (action == MotionEvent.ACTION_DOWN)
        {
            touchMode = TouchMode.NONE;

            balID = -1;

            startMovePoint = new Point(dX, dY);
            for (AddIconOnEnd end : addIconOnEnds)
            {
                float finalPosX = end.getX()*scaleWidth_X + offsetX;
                float finalPosY = end.getY()*scaleHeight_Y + offsetY;


                float diff_x = finalPosX-dX;
                float diff_y = finalPosY-dY;
                double d_diff = Math.sqrt(diff_x*diff_x+diff_y*diff_y);

                // A touch on the armed handle confirms deletion with a second icon; a touch
                // anywhere else restores the normal icon. Either way the arming is consumed.
                if((canDelet) && (end.getID()==deleteBallID))
                {
                    if(d_diff<(end.getWidthOfBall()*2))
                    {
                        addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.delete_icon_2);
                        doDelet = true;
                        canDelet = false;
                    }else // cancel delet
                    {
                        addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.ic_ecllipse_end);
                        canDelet = false;
                    }
                }

                // The first handle within range wins and stops the loop. The MOVE branch repeats
                // for each handle with the same result, and a later handle hit still overrides it
                // with DRAG.
                if (d_diff < (end.getWidthOfBall()*2))
                {
                    touchMode = TouchMode.DRAG;
                    balID = end.getID();
                    // Handles 1 and 3 sit on the point2–point4 diagonal (group 2); handles 0 and 2
                    // sit on the point1–point3 diagonal (group 1).
                    if ((balID== 1) || (balID== 3))
                    {
                        groupId = 2;
                    } else {
                        groupId = 1;
                    }

                    mMotionDownX = (float)dX;
                    mMotionDownY = (float)dY;
                    mScrollX = end.getX();
                    mScrollY = end.getY();
                    break;
                }else if(isInside(dX,dY))
                { // move oval
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = dX;
                    mMotionDownY = dY;
                    // A move is anchored on point1, and the step applied to every handle is
                    // measured against it.
                    mScrollX = point1.x;
                    mScrollY = point1.y;
                }

            }
            if(canDelet) // loop ended before reaching the armed end: settle it as the loop would
            {
                AddIconOnEnd armed = addIconOnEnds.get(deleteBallID);
                float armed_x = armed.getX()*scaleWidth_X + offsetX - dX;
                float armed_y = armed.getY()*scaleHeight_Y + offsetY - dY;
                if(Math.sqrt(armed_x*armed_x+armed_y*armed_y)<(armed.getWidthOfBall()*2))
                {
                    armed.setBitmap(R.drawable.delete_icon_2);
                    doDelet = true;
                }else // cancel delet
                {
                    armed.setBitmap(R.drawable.ic_ecllipse_end);
                }
                canDelet = false;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Ending any gesture reports true and schedules one age recomputation on the next
            // draw.
            touchMode = TouchMode.NONE;
            calAge = true;
            return true;
        } else if (action == MotionEvent.ACTION_MOVE)
        {
            if (touchMode == TouchMode.MOVE)
            {
                // The finger's screen travel is divided by the scale to get image units; at scale
                // 2, a 40-pixel drag is 20 image units.
                float finalX = (dX-mMotionDownX)/scaleWidth_X;
                float finalY = (dY-mMotionDownY)/scaleHeight_Y;
                float moveX = mScrollX+finalX;
                float moveY = mScrollY+finalY;

                // Turns point1's target position into the step from its current position. Example:
                // anchor 100, travel 20 and current point1.x 110 give a step of 10.
                moveX = moveX-point1.x;
                moveY = moveY-point1.y;

                // keep every end point inside the canvas
                for(AddIconOnEnd end:addIconOnEnds)
                {
                    // The visible range in image coordinates is (0 − offset)/scale to (canvas size
                    // − offset)/scale; with offsetX −50 and scale 2 the left limit is 25. Any
                    // handle that would leave that range shrinks the shared step, so the shape
                    // stops at the edge without deforming.
                    if((end.getX()+moveX)<((0-offsetX)/scaleWidth_X))
                    {
                        moveX =((0-offsetX)/scaleWidth_X)-end.getX();
                    }else if((end.getX()+moveX)>((canvasWidth-offsetX)/scaleWidth_X))
                    {
                        moveX =((canvasWidth-offsetX)/scaleWidth_X)-end.getX();
                    }

                    if((end.getY()+moveY)<((0-offsetY)/scaleHeight_Y))
                    {
                        moveY =((0-offsetY)/scaleHeight_Y)-end.getY();
                    }else if((end.getY()+moveY)>((canvasHeight-offsetY)/scaleHeight_Y))
                    {
                        moveY =((canvasHeight-offsetY)/scaleHeight_Y)-end.getY();
                    }
                }


                for(AddIconOnEnd end:addIconOnEnds)
                {
                    // The int cast truncates the step toward zero, so sub-unit motion within one
                    // event is dropped.
                    end.setX(end.getX()+(int)moveX);
                    end.setY(end.getY()+(int)moveY);
                }


            }else if(touchMode == TouchMode.DRAG)
            {
                // balID is -1 when no handle was hit, so this guard keeps get(balID) from running
                // in that case.
                if (balID > -1) {

                    float finalX = mScrollX+(dX-mMotionDownX)/scaleWidth_X;
                    float finalY = mScrollY+(dY-mMotionDownY)/scaleHeight_Y;

                    // The candidate position is converted back to screen pixels so it can be
                    // compared with the canvas bounds. Example: canvasWidth 1080, offsetX 0, scale
                    // 1.5 and finalX 800 give 1200, which is clamped to finalX 720.
                    float finalPotintX = finalX*scaleWidth_X+offsetX;
                    float finalPotintY = finalY*scaleHeight_Y+offsetY;

                    if(finalPotintX<0)
                    {
                        finalX = 0-offsetX;
                        finalX = finalX/scaleWidth_X;
                    }else if(finalPotintX>(canvasWidth))
                    {
                        finalX = (canvasWidth-offsetX);
                        finalX =finalX/scaleWidth_X;
                    }

                    if(finalPotintY<0)
                    {
                        finalY = (0-offsetY);
                        finalY = finalY/scaleHeight_Y;
                    }else if(finalPotintY>canvasHeight)
                    {
                        finalY = (canvasHeight-offsetY);
                        finalY = finalY/scaleHeight_Y;
                    }


                    addIconOnEnds.get(balID).setX((int) finalX);
                    addIconOnEnds.get(balID).setY((int) finalY);

                    // Rebuilds the other two handles from the dragged diagonal so the four stay
                    // the corners of one axis-aligned rectangle. Each takes the x of one corner of
                    // the diagonal and the y of the other.
                    if (groupId == 1) {

                        addIconOnEnds.get(1).setX(addIconOnEnds.get(0).getX());
                        addIconOnEnds.get(1).setY(addIconOnEnds.get(2).getY());
                        addIconOnEnds.get(3).setX(addIconOnEnds.get(2).getX());
                        addIconOnEnds.get(3).setY(addIconOnEnds.get(0).getY());

                    } else {

                        addIconOnEnds.get(0).setX(addIconOnEnds.get(1).getX());
                        addIconOnEnds.get(0).setY(addIconOnEnds.get(3).getY());
                        addIconOnEnds.get(2).setX(addIconOnEnds.get(3).getX());
                        addIconOnEnds.get(2).setY(addIconOnEnds.get(1).getY());

                    }

                }
            }
        }



        return (touchMode != TouchMode.NONE);
    }

    /**
     * Acts only when the press falls inside the ellipse's bounding box. It arms the topmost of the
     * handles that share the smallest x, swaps its icon and returns true; otherwise it returns
     * false and changes nothing.
     */
    public boolean onLongPress(MotionEvent event, float[] drawInfo)
    {
        float dX = event.getX();
        float dY = event.getY();

        if(isInside(dX,dY))
        {
            int t[] = new int[2];
            float xA[] = {
                    addIconOnEnds.get(0).getX(),
                    addIconOnEnds.get(1).getX(),
                    addIconOnEnds.get(2).getX(),
                    addIconOnEnds.get(3).getX()
            };

            // Sorting a copy of the x values puts the minimum first; the handles whose x equals it
            // are collected into t.
            Arrays.sort(xA);

            int n = 0;
            for(int i=0; i<4; i++)
            {
                if (addIconOnEnds.get(i).getX()==xA[0])
                {
                    t[n] = addIconOnEnds.get(i).getID();
                    n++;
                }
            }

            // Of the two left-side handles, the one with the smaller y is armed; on screen that is
            // the upper one.
            float yA[] = {addIconOnEnds.get(t[0]).getY(), addIconOnEnds.get(t[1]).getY()};
            Arrays.sort(yA);
            if(addIconOnEnds.get(t[0]).getY() == yA[0])
            {
                addIconOnEnds.get(t[0]).setBitmap(R.drawable.delete_icon);
                deleteBallID = t[0];
            }else
            {
                addIconOnEnds.get(t[1]).setBitmap(R.drawable.delete_icon);
                deleteBallID = t[1];
            }

            canDelet = true;
            return true;
        }else
        {
            return false;
        }

    }

    /**
     * Strict comparisons against the drawn ellipse's rectangle, so the corners of the box outside
     * the curve also count as inside.
     */
    private boolean isInside(float x, float y)
    {
        boolean isInsideX = (x>ovalLeft)&&(x<ovalRight);
        boolean isInsideY = (y>ovalTop)&&(y<ovalBottom);
        return (isInsideX&&isInsideY);
    }


    /**
     * Recolours the outline and the text; the handle bitmaps are unaffected.
     */
    public void setOBACColor(int color)
    {
        paint.setColor(color);
        perimeterText.setColor(color);
    }

    public void setTextY(float textY){this.textPerimeterY = textY;}

    public  void setDoDelet(boolean dode)
    {
        this.doDelet =dode;
    }

    public boolean getDoDelet(){return this.doDelet;}

    public void setPerimeterTextNum(String per){this.perimeterTextNum = per;}

    public String getPerimeterValue(){return this.perimeterValue;}

    public String getFetalAge(){return this.ageValue;}

    /**
     * Returns the fractional weeks from the last successful lookup, for example "12.25". It
     * returns "---" whenever the displayed value is the placeholder, even if an older age is still
     * stored.
     */
    public String getAge()
    {
        if(ageValue.equals("---"))
        {
            return "---";
        }else
        {
            return ""+age;
        }
    }


    /**
     * Clears all three lists, so calling init again replaces the tables instead of appending. The
     * perimeter column is loaded only for OB_AC or OB_HC, each with 57 entries. The age columns
     * are loaded the same way for every type.
     */
    private void initChart(int OBType)
    {
        ACArrayList.clear();
        ACFAArrayList.clear();
        ACGAArrayList.clear();

        if(OBType==AppConstant.OB_AC)
        {
            // This name prefixes the perimeter text in onDraw.
            OBTypeName = _context.getString(R.string.ob_ac);

            ACArrayList.add((float)4.58288);
            ACArrayList.add((float)5.26562);
            ACArrayList.add((float)5.94338);
            ACArrayList.add((float)6.61615);
            ACArrayList.add((float)7.28392);
            ACArrayList.add((float)7.94670);
            ACArrayList.add((float)8.60450);
            ACArrayList.add((float)9.25731);
            ACArrayList.add((float)9.90512);
            ACArrayList.add((float)10.5479);
            ACArrayList.add((float)11.1858);
            ACArrayList.add((float)11.8186);
            ACArrayList.add((float)12.4465);
            ACArrayList.add((float)13.0693);
            ACArrayList.add((float)13.6872);
            ACArrayList.add((float)14.3001);
            ACArrayList.add((float)14.9080);
            ACArrayList.add((float)15.5109);
            ACArrayList.add((float)16.1088);
            ACArrayList.add((float)16.7017);
            ACArrayList.add((float)17.2897);
            ACArrayList.add((float)17.8726);
            ACArrayList.add((float)18.4506);
            ACArrayList.add((float)19.0235);
            ACArrayList.add((float)19.5915);
            ACArrayList.add((float)20.1545);
            ACArrayList.add((float)20.7125);
            ACArrayList.add((float)21.2655);
            ACArrayList.add((float)21.8135);
            ACArrayList.add((float)22.3565);
            ACArrayList.add((float)22.8946);
            ACArrayList.add((float)23.4276);
            ACArrayList.add((float)23.9557);
            ACArrayList.add((float)24.4787);
            ACArrayList.add((float)24.9968);
            ACArrayList.add((float)25.5099);
            ACArrayList.add((float)26.0180);
            ACArrayList.add((float)26.5211);
            ACArrayList.add((float)27.0192);
            ACArrayList.add((float)27.5123);
            ACArrayList.add((float)28.0005);
            ACArrayList.add((float)28.4836);
            ACArrayList.add((float)28.9618);
            ACArrayList.add((float)29.4349);
            ACArrayList.add((float)29.9031);
            ACArrayList.add((float)30.3663);
            ACArrayList.add((float)30.8245);
            ACArrayList.add((float)31.2777);
            ACArrayList.add((float)31.7259);
            ACArrayList.add((float)32.1691);
            ACArrayList.add((float)32.6074);
            ACArrayList.add((float)33.0406);
            ACArrayList.add((float)33.4689);
            ACArrayList.add((float)33.8921);
            ACArrayList.add((float)34.3104);
            ACArrayList.add((float)34.7237);
            ACArrayList.add((float)35.1320);

        }else if(OBType==AppConstant.OB_HC)
        {
            OBTypeName = _context.getString(R.string.ob_hc);

            ACArrayList.add((float)6.79971);
            ACArrayList.add((float)7.52234);
            ACArrayList.add((float)8.24020);
            ACArrayList.add((float)8.95310);
            ACArrayList.add((float)9.66083);
            ACArrayList.add((float)10.3632);
            ACArrayList.add((float)11.0601);
            ACArrayList.add((float)11.7512);
            ACArrayList.add((float)12.4363);
            ACArrayList.add((float)13.1154);
            ACArrayList.add((float)13.7882);
            ACArrayList.add((float)14.4544);
            ACArrayList.add((float)15.1140);
            ACArrayList.add((float)15.7667);
            ACArrayList.add((float)16.4123);
            ACArrayList.add((float)17.0507);
            ACArrayList.add((float)17.6816);
            ACArrayList.add((float)18.3049);
            ACArrayList.add((float)18.9203);
            ACArrayList.add((float)19.5277);
            ACArrayList.add((float)20.1269);
            ACArrayList.add((float)20.7177);
            ACArrayList.add((float)21.2998);
            ACArrayList.add((float)21.8732);
            ACArrayList.add((float)22.4376);
            ACArrayList.add((float)22.9929);
            ACArrayList.add((float)23.5388);
            ACArrayList.add((float)24.0751);
            ACArrayList.add((float)24.6016);
            ACArrayList.add((float)25.1183);
            ACArrayList.add((float)25.6248);
            ACArrayList.add((float)26.1210);
            ACArrayList.add((float)26.6066);
            ACArrayList.add((float)27.0816);
            ACArrayList.add((float)27.5457);
            ACArrayList.add((float)27.9987);
            ACArrayList.add((float)28.4404);
            ACArrayList.add((float)28.8707);
            ACArrayList.add((float)29.2893);
            ACArrayList.add((float)29.6960);
            ACArrayList.add((float)30.0907);
            ACArrayList.add((float)30.4732);
            ACArrayList.add((float)30.8433);
            ACArrayList.add((float)31.2007);
            ACArrayList.add((float)31.5453);
            ACArrayList.add((float)31.8770);
            ACArrayList.add((float)32.1955);
            ACArrayList.add((float)32.5005);
            ACArrayList.add((float)32.7921);
            ACArrayList.add((float)33.0698);
            ACArrayList.add((float)33.3336);
            ACArrayList.add((float)33.5833);
            ACArrayList.add((float)33.8186);
            ACArrayList.add((float)34.0394);
            ACArrayList.add((float)34.2455);
            ACArrayList.add((float)34.4367);
            ACArrayList.add((float)34.6128);
        }

        // 57 half-week steps from 12 to 40, index-aligned with the perimeter column. calculateAge
        // prints the integer part as weeks and the fraction as days.
        ACGAArrayList.add((float)12);//0
        ACGAArrayList.add((float)12.5);//1
        ACGAArrayList.add((float)13);//2
        ACGAArrayList.add((float)13.5);//3
        ACGAArrayList.add((float)14);//4
        ACGAArrayList.add((float)14.5);//5
        ACGAArrayList.add((float)15);//6
        ACGAArrayList.add((float)15.5);//7
        ACGAArrayList.add((float)16);//8
        ACGAArrayList.add((float)16.5);//9
        ACGAArrayList.add((float)17);//10
        ACGAArrayList.add((float)17.5);//11
        ACGAArrayList.add((float)18);//12
        ACGAArrayList.add((float)18.5);//13
        ACGAArrayList.add((float)19);//14
        ACGAArrayList.add((float)19.5);//15
        ACGAArrayList.add((float)20);//16
        ACGAArrayList.add((float)20.5);//17
        ACGAArrayList.add((float)21);//18
        ACGAArrayList.add((float)21.5);//19
        ACGAArrayList.add((float)22);//20
        ACGAArrayList.add((float)22.5);//21
        ACGAArrayList.add((float)23);//22
        ACGAArrayList.add((float)23.5);//23
        ACGAArrayList.add((float)24);//24
        ACGAArrayList.add((float)24.5);//25
        ACGAArrayList.add((float)25);//26
        ACGAArrayList.add((float)25.5);//27
        ACGAArrayList.add((float)26);//28
        ACGAArrayList.add((float)26.5);//29
        ACGAArrayList.add((float)27);//30
        ACGAArrayList.add((float)27.5);//31
        ACGAArrayList.add((float)28);//32
        ACGAArrayList.add((float)28.5);//33
        ACGAArrayList.add((float)29);//34
        ACGAArrayList.add((float)29.5);//35
        ACGAArrayList.add((float)30);//36
        ACGAArrayList.add((float)30.5);//37
        ACGAArrayList.add((float)31);//38
        ACGAArrayList.add((float)31.5);//39
        ACGAArrayList.add((float)32);//40
        ACGAArrayList.add((float)32.5);//41
        ACGAArrayList.add((float)33);//42
        ACGAArrayList.add((float)33.5);//43
        ACGAArrayList.add((float)34);//44
        ACGAArrayList.add((float)34.5);//45
        ACGAArrayList.add((float)35);//46
        ACGAArrayList.add((float)35.5);//47
        ACGAArrayList.add((float)36);//48
        ACGAArrayList.add((float)36.5);//49
        ACGAArrayList.add((float)37);//50
        ACGAArrayList.add((float)37.5);//51
        ACGAArrayList.add((float)38);//52
        ACGAArrayList.add((float)38.5);//53
        ACGAArrayList.add((float)39);//54
        ACGAArrayList.add((float)39.5);//55
        ACGAArrayList.add((float)40);//56

        // Same 57-entry length, holding half steps from 10 to 38.
        ACFAArrayList.add((float)10);//0
        ACFAArrayList.add((float)10.5);//1
        ACFAArrayList.add((float)11);//2
        ACFAArrayList.add((float)11.5);//3
        ACFAArrayList.add((float)12);//4
        ACFAArrayList.add((float)12.5);//5
        ACFAArrayList.add((float)13);//6
        ACFAArrayList.add((float)13.5);//7
        ACFAArrayList.add((float)14);//8
        ACFAArrayList.add((float)14.5);//9
        ACFAArrayList.add((float)15);//10
        ACFAArrayList.add((float)15.5);//11
        ACFAArrayList.add((float)16);//12
        ACFAArrayList.add((float)16.5);//13
        ACFAArrayList.add((float)17);//14
        ACFAArrayList.add((float)17.5);//15
        ACFAArrayList.add((float)18);//16
        ACFAArrayList.add((float)18.5);//17
        ACFAArrayList.add((float)19);//18
        ACFAArrayList.add((float)19.5);//19
        ACFAArrayList.add((float)20);//20
        ACFAArrayList.add((float)20.5);//21
        ACFAArrayList.add((float)21);//22
        ACFAArrayList.add((float)21.5);//23
        ACFAArrayList.add((float)22);//24
        ACFAArrayList.add((float)22.5);//25
        ACFAArrayList.add((float)23);//26
        ACFAArrayList.add((float)23.5);//27
        ACFAArrayList.add((float)24);//28
        ACFAArrayList.add((float)24.5);//29
        ACFAArrayList.add((float)25);//30
        ACFAArrayList.add((float)25.5);//31
        ACFAArrayList.add((float)26);//32
        ACFAArrayList.add((float)26.5);//33
        ACFAArrayList.add((float)27);//34
        ACFAArrayList.add((float)27.5);//35
        ACFAArrayList.add((float)28);//36
        ACFAArrayList.add((float)28.5);//37
        ACFAArrayList.add((float)29);//38
        ACFAArrayList.add((float)29.5);//39
        ACFAArrayList.add((float)30);//40
        ACFAArrayList.add((float)30.5);//41
        ACFAArrayList.add((float)31);//42
        ACFAArrayList.add((float)31.5);//43
        ACFAArrayList.add((float)32);//44
        ACFAArrayList.add((float)32.5);//45
        ACFAArrayList.add((float)33);//46
        ACFAArrayList.add((float)33.5);//47
        ACFAArrayList.add((float)34);//48
        ACFAArrayList.add((float)34.5);//49
        ACFAArrayList.add((float)35);//50
        ACFAArrayList.add((float)35.5);//51
        ACFAArrayList.add((float)36);//52
        ACFAArrayList.add((float)36.5);//53
        ACFAArrayList.add((float)37);//54
        ACFAArrayList.add((float)37.5);//55
        ACFAArrayList.add((float)38);//56
    }


    /**
     * Finds the age for a perimeter by linear interpolation in the chosen chart. Values outside
     * the chart's range return "---" and leave age unchanged. Otherwise age is updated and the
     * result is formatted as whole weeks and days.
     */
    private String calculateAge(double perimeter)
    {
        int w = 0;
        int d = 0;
        double finalAge = this.age;
        if(perimeter<ACArrayList.get(0))
        {
            return "---";
        }else if(perimeter > ACArrayList.get(ACArrayList.size()-1))
        {
            return "---";
        }
        // Because the range check guarantees perimeter is at least entry 0, the interpolation
        // branch can only trigger at i of 1 or more, so i-1 is a valid index.
        for(int i=0;i<ACArrayList.size();i++)
        {


            // The Float entry is widened to double, so this exact match holds only when perimeter
            // equals the float value bit for bit; otherwise the interpolation below handles it.
            if(perimeter==ACArrayList.get(i))
            {
                finalAge = ACGAArrayList.get(i);
                break;
            }
            if(perimeter<ACArrayList.get(i))
            {
                // linear interpolation between the neighbouring chart entries
                float a1 = ACArrayList.get(i-1);
                float b1 = ACGAArrayList.get(i-1);

                float a2 = ACArrayList.get(i);
                float b2 = ACGAArrayList.get(i);

                // Example with the AC chart: 4.92425 lies halfway between 4.58288 and 5.26562, so
                // the age is halfway between 12 and 12.5, that is 12.25.
                finalAge = b1 + (perimeter-a1)*((b2-b1)/(a2-a1));
                break;
            }

        }

        w = (int)Math.floor(finalAge);
        // The fractional week is turned into days rounded up: 12.25 gives 1.75, so 12W 2D.
        d = (int)Math.ceil((finalAge-Math.floor(finalAge))*7);

        // Rounding up can reach 7 once the fraction exceeds 6/7. For example, 20.9 gives ceil(6.3)
        // = 7, which rolls over to 21W 0D.
        if(d==7)
        {
            w = w+1;
            d = 0;
        }

        this.age = finalAge;

        return w+"W "+d+"D";
    }


}
