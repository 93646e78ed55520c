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
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.constants.AppConstant;

import java.util.ArrayList;
import java.util.Locale;

// This class is used to deal with the function of Polygon
public class PolygonView {
    enum TouchMode {
        NONE, MOVE, DRAG, ACTION_UP, ACTION_DOWN
    }

    public interface PolygonCallback {
        void PolygonChange(int type, float area);
    }

    private Context _context;
    //Polygon points
    private ArrayList<PointF> polygonPoints;
    //The last added point(when touch the scree, the last added point is the same as the mouse point)
    private PointF measureMousePoint;
    //The last touch position on the screen
    private PointF touchDownPoint;
    //The start point of the Polygon view
    private PointF startPoint;
    private PointF endPoint;
    //The point that stores the tip text position
    private PointF tipPoint;
    Paint paint, areaText, drawText, tipText, measurePaint;
    //The current Polygon view area
    private float area;
    //The area which is shown in the Polygon view
    private float reportarea;
    private int color;
    //The text position of the area
    private float textAreaY;
    //The touch mode
    private TouchMode touchMode = TouchMode.NONE;
    //The point to shows the delete button of the Polygon view
    private float deleteX, deleteY;
    private PointF deletePoint;
    private boolean canDelet = false, doDelet = false, onDrawing = false;
    private Bitmap mouseIcon = null, mousePressIcon = null, greenPointIcon = null, bluePointIcon = null, yellowPointIcon = null, whitePointIcon = null, deletePointIcon = null;
    private float acScale;
    private boolean isPressMouse = false, isfinish = false;
    private double touchDownTime = 0;
    //The text of the area
    private String areaTextNum;
    //The current probe type
    private int type, canvasWidth, canvasHeight;
    //The call back to notify the area value
    private PolygonCallback mPolygonCallback;
    DisplayMetrics displayMetrics;

    public PolygonView() {
        //Scale the picture of the mouse
        acScale = (float) 0.2;
        //Current probe type;
        type = 0;
    }

    // Initialization of PolygonView
    public void init(Context _context, int type) {
        this._context = _context;
        this.type = type;
        //Set the dash effect
        DashPathEffect gashLine = new DashPathEffect(new float[]{10, 80}, 0);
        //Set the text paint
        drawText = new Paint();
        drawText.setColor(Color.GREEN);
        drawText.setTextSize(40);

        displayMetrics = _context.getResources().getDisplayMetrics();

        //Initialize the delete button place
        deleteX = 0;
        deleteY = 0;
        deletePoint = new PointF(deleteX, deleteY);
        touchDownTime = 0;
        area = 0;
        reportarea = 0;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(2);
        //Set dash effect
        paint.setPathEffect(gashLine);

        //Initialize the tip text paint
        tipText = new Paint();
        tipText.setAntiAlias(true);
        tipText.setColor(Color.GREEN);
        tipText.setTextSize(24);
        isfinish = false;

        //Initialize the area text paint
        areaText = new Paint();
        areaText.setColor(Color.WHITE);
        areaText.setTextSize(40);
        isfinish = false;

        measurePaint = new Paint();
        measurePaint.setStrokeWidth(2);
        measurePaint.setAntiAlias(true);
        measurePaint.setStyle(Paint.Style.STROKE);
        measurePaint.setTextSize(40);
        measurePaint.setColor(Color.YELLOW);
        measurePaint.setPathEffect(gashLine);

        setIcon();
    }

    public void setAreaTextNum(String num) {
        areaTextNum = num;
    }

    public void setTextY(float textY) {
        this.textAreaY = textY;
    }

    //Start to draw the Polygon view
    public void startPolygon(int width, int height, float m[]) {

        // The array is read as Android Matrix values: index 0 and 4 are the X/Y scale and 2 and 5
        // the X/Y translation. Stored points are in image space, and screen = point * scale +
        // offset.
        float offsetX = m[2];
        float scaleX = m[0];

        float offsetY = m[5];
        float scaleY = m[4];

        canvasWidth = width;
        canvasHeight = height;

        // Integer division happens before the float widening, so an odd width of 1001 gives 500.
        float defaultCanvasWidth = width / 2;
        float defaultCanvasHeight = height / 2;

        if (polygonPoints == null)
            polygonPoints = new ArrayList<>();
        polygonPoints.clear();
        // Clearing the start point puts the view back into the "place the first point" stage.
        startPoint = null;

        // The cursor starts at the canvas centre, mapped back into image space. For example, width
        // 1000, offsetX 100 and scaleX 2 give (500 - 100) / 2 = 200.
        measureMousePoint = new PointF((defaultCanvasWidth - offsetX) / scaleX, (defaultCanvasHeight - offsetY) / scaleY);
        touchDownPoint = new PointF(defaultCanvasWidth, defaultCanvasHeight);
        tipPoint = new PointF(defaultCanvasWidth, defaultCanvasHeight);
    }

    public void startImportPolygon(int width, int height, ArrayList<Float> PolygonPointsX ,ArrayList<Float> PolygonPointsY,
                             float startPointX, float startPointY, float measureMousePointX, float measureMousePointY) {
        canvasWidth = width;
        canvasHeight = height;

        float defaultCanvasWidth = width / 2;
        float defaultCanvasHeight = height / 2;

        if (polygonPoints == null)
            polygonPoints = new ArrayList<>();
        polygonPoints.clear();

        // PolygonPointsY must hold at least as many entries as PolygonPointsX.
        for (int i = 0; i < PolygonPointsX.size(); i++) {
            PointF tmpPoint = new PointF(PolygonPointsX.get(i), PolygonPointsY.get(i));
            polygonPoints.add(tmpPoint);
        }
        // An imported polygon is treated as finished, so moves no longer add points and only the
        // delete flow reacts to touches.
        isfinish = true;

        startPoint = new PointF(startPointX, startPointY);
        measureMousePoint = new PointF(measureMousePointX, measureMousePointY);
        touchDownPoint = new PointF(defaultCanvasWidth, defaultCanvasHeight);
        tipPoint = new PointF(defaultCanvasWidth, defaultCanvasHeight);
    }

    private void setIcon() {
        Bitmap tempPic;
        Matrix matrix;

        //set delete icon
        if (deletePointIcon == null) {
            tempPic = BitmapFactory.decodeResource(_context.getResources(), R.drawable.delete_icon);
            matrix = new Matrix();
            matrix.postScale(1f, 1f);// set size
            deletePointIcon = Bitmap.createBitmap(tempPic, 0, 0, tempPic.getWidth(), tempPic.getHeight(), matrix, true);
        }

        //set cross shaped icon
        if (greenPointIcon == null) {
            tempPic = BitmapFactory.decodeResource(_context.getResources(), R.drawable.measure_point);

            matrix = new Matrix();
            matrix.postScale((float) 0.2, (float) 0.2);// set size
            // The scaled, untinted bitmap serves as the white icon, and the coloured variants are
            // tinted copies of it.
            Bitmap tmpBitmap = Bitmap.createBitmap(tempPic, 0, 0, tempPic.getWidth(), tempPic.getHeight(), matrix, true);
            whitePointIcon = tmpBitmap;
            greenPointIcon = tintBitmap(tmpBitmap, Color.GREEN);
            bluePointIcon = tintBitmap(tmpBitmap, Color.MAGENTA);
            yellowPointIcon = tintBitmap(tmpBitmap, Color.YELLOW);
        }

        //set mouse icon
        if (mouseIcon == null) {
            tempPic = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);

            matrix = new Matrix();
            matrix.postScale(acScale, acScale);// set size
            mouseIcon = Bitmap.createBitmap(tempPic, 0, 0, tempPic.getWidth(), tempPic.getHeight(), matrix, true);
            mousePressIcon = tintBitmap(mouseIcon, Color.YELLOW);
        }
    }

    //Set polygon color
    public void setPolygonColor(int _color) {
        color = _color;
        paint.setColor(color);
        areaText.setColor(color);
        measurePaint.setColor(color);
    }

    // Deal with the touching function on different touch mode
    public boolean onTouchEvent(MotionEvent event, float m[]) {
        boolean ret = false;

        float offsetX = m[2];
        float scaleX = m[0];

        float offsetY = m[5];
        float scaleY = m[4];


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.ACTION_DOWN;
                touchDownTime = System.currentTimeMillis();
                isPressMouse = true;

                touchDownPoint = new PointF(event.getX(), event.getY());
                // Once the polygon is finished, a touch-down alone is not consumed. It is consumed
                // only when it lands on the delete icon below.
                if (isfinish) {
                    touchMode = TouchMode.NONE;
                    onDrawing = false;
                }
                if (canDelet) {
                    // deleteX/deleteY are screen coordinates left by the last getArea call, and
                    // "near" means within 50 px.
                    if (isNearPoint(new PointF(deleteX, deleteY), touchDownPoint)) {
                        touchMode = TouchMode.ACTION_DOWN;
                        doDelet = true;
                    } else {
                        canDelet = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isfinish) {
                    touchMode = TouchMode.NONE;
                } else {
                    //Get the new point
                    float moveX = (event.getX() - touchDownPoint.x) / scaleX;
                    float moveY = (event.getY() - touchDownPoint.y) / scaleY;
                    //Change the value of the points to avoid the boundary of the canvas
                    moveX = Math.min(Math.max(measureMousePoint.x + moveX, 0), (canvasWidth - offsetX) / scaleX - 5);
                    moveY = Math.min(Math.max(measureMousePoint.y + moveY, 0), (canvasHeight - offsetY) / scaleY - 5);
                    //Store the new point
                    measureMousePoint = new PointF(moveX, moveY);
                    if (startPoint != null) {
                        // Any point within 0.5 units (squared distance < 0.25) is dropped before
                        // the cursor is appended, so revisiting a spot moves that point to the end
                        // instead of duplicating it.
                        polygonPoints.removeIf(p -> (Math.pow(p.x - measureMousePoint.x, 2) + Math.pow(p.y - measureMousePoint.y, 2) < 0.25));
                        polygonPoints.add( new PointF(measureMousePoint.x, measureMousePoint.y));
                    } else {
                        // Before a start point exists, only the hint text follows the finger, in
                        // screen pixels.
                        tipPoint.x = event.getX() - touchDownPoint.x + tipPoint.x;
                        tipPoint.y = event.getY() - touchDownPoint.y + tipPoint.y;
                    }
                    //Set the new touchDownPoint
                    touchDownPoint.x = event.getX();
                    touchDownPoint.y = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.ACTION_UP;
                isPressMouse = false;

                // Only taps shorter than 300 ms advance the state. The first tap fixes the start
                // point, the second finishes the polygon, and later taps test for the delete icon.
                if (System.currentTimeMillis() - touchDownTime < 300) {
                    if (startPoint == null) {
                        // Sharing the reference is fine because moves replace measureMousePoint
                        // with a new object, so startPoint stays fixed.
                        startPoint = measureMousePoint;
                    } else if (startPoint != null && !isfinish) {
                        touchMode = TouchMode.NONE;
                        isfinish = true;
                        onDrawing = false;
                    } else if (startPoint != null && isfinish) {
                        //Judge the whether to show the delete button
                        float moArea = getArea(event.getX(), event.getY(), offsetX, scaleX, offsetY, scaleY);
                        onDrawing = false;
                        if (moArea < area * 1.2) {
                            deletePoint.x = (deleteX - offsetX) / scaleX;
                            deletePoint.y = (deleteY - offsetY) / scaleY;
                            canDelet = true;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The event counts as handled whenever the gesture left a non-NONE mode.
        if (touchMode != TouchMode.NONE) {
            ret = true;
        }
        return ret;
    }

    //Judge whether two points are close or not
    boolean isNearPoint(PointF p1, PointF p2) {
        float dx = Math.abs(p1.x - p2.x);
        float dy = Math.abs(p1.y - p2.y);
        return Math.sqrt(dx * dx + dy * dy) < 50;
    }

    // Deal with the long press function
    public boolean onLongPress(MotionEvent event, float m[]) {
        if (startPoint == null) {
            return false;
        } else {
            float offsetX = m[2];
            float scaleX = m[0];

            float offsetY = m[5];
            float scaleY = m[4];

            float moArea = getArea(event.getX(), event.getY(), offsetX, scaleX, offsetY, scaleY);
            onDrawing = false;
            // A long press outside the polygon (fan area over 1.2 times the area) does not offer
            // deletion.
            if (moArea > area * 1.2) {
                return false;
            } else {
                deletePoint.x = (deleteX - offsetX) / scaleX;
                deletePoint.y = (deleteY - offsetY) / scaleY;
                canDelet = true;
                return true;
            }
        }
    }

    //Draw the Polygon view
    public void onDraw(Canvas canvas, float[] m, double proportion) {
        float offsetX = m[2];
        float scaleX = m[0];
        float offsetY = m[5];
        float scaleY = m[4];

        //Judge whether the polygon point is empty
        if (!polygonPoints.isEmpty()) {
            //Inital the lines among the points
            Path path = new Path();
            path.reset();
            float X = startPoint.x * scaleX + offsetX, Y = startPoint.y * scaleY + offsetY, cenX = 0, cenY = 0;
            //Move to the first point
            path.moveTo(startPoint.x * scaleX + offsetX, startPoint.y * scaleY + offsetY);
            // The start point is included in the average, so the divisor is the point count plus
            // one.
            int length = polygonPoints.size() + 1;

            cenX = startPoint.x * scaleX + offsetX;
            cenY = startPoint.y * scaleY + offsetY;
            //Add the point to polygon lines
            for (int i = 0; i < polygonPoints.size(); i++) {
                PointF point = polygonPoints.get(i);
                X = point.x * scaleX + offsetX;
                Y = point.y * scaleY + offsetY;
                path.lineTo(X, Y);
                cenX = cenX + X;
                cenY = cenY + Y;
            }
            //Draw the polygon lines
            canvas.drawPath(path, measurePaint);

            //Draw the closing line from the last point back to the start point
            path = new Path();
            path.reset();
            path.moveTo(X, Y);
            path.lineTo(startPoint.x * scaleX + offsetX, startPoint.y * scaleY + offsetY);
            // While drawing, the closing edge uses the yellow `paint` so it stands apart from the
            // edges already drawn.
            if (!isfinish)
                canvas.drawPath(path, paint);
            else
                canvas.drawPath(path, measurePaint);
            // A live area is shown once more than 20 points exist, even before the polygon is
            // finished.
            if (isfinish || polygonPoints.size() > 20) {
                area = getArea(cenX / length, cenY / length, offsetX, scaleX, offsetY, scaleY);
                // proportion converts pixels to centimetres, so the area scales by its square. For
                // example, 10000 px² at 0.01 gives 1.000 cm².
                reportarea = area * (float) (proportion * proportion);
                if (type == AppConstant.EDArea || type == AppConstant.ESArea) {
                    canvas.drawText(_context.getString(R.string.area) + " " + String.format(Locale.ENGLISH,"%.3f", reportarea) + "cm²", canvasWidth - 455, textAreaY, areaText);
                    // The callback fires only for these two types, and it fires on every frame
                    // that draws the area.
                    if(mPolygonCallback!=null) {
                        mPolygonCallback.PolygonChange(type, reportarea);
                    }
                } else {
                    canvas.drawText(_context.getString(R.string.area) + " " + String.format(Locale.ENGLISH,"%.3f", reportarea) + "cm²", 70, textAreaY, areaText);
                }
            }
        }

        if (startPoint == null) {
            canvas.drawText(_context.getString(R.string.area_tip), tipPoint.x + 10, tipPoint.y - 10, tipText);
        } else if (!isfinish) {
            // The hint switches to the "end" text at 20 points.
            if (polygonPoints.size() < 20)
                canvas.drawText(_context.getString(R.string.area_move), tipPoint.x + 10, tipPoint.y - 10, tipText);
            else
                canvas.drawText(_context.getString(R.string.area_end), tipPoint.x + 10, tipPoint.y - 10, tipText);
        }
        if (canDelet) {
            drawIcon(canvas, deletePointIcon, deletePoint, scaleX, scaleY, offsetX, offsetY);
        }

        if (!isfinish) {
            drawIcon(canvas, whitePointIcon, startPoint, scaleX, scaleY, offsetX, offsetY);
            drawIcon(canvas, mouseIcon, measureMousePoint, scaleX, scaleY, offsetX, offsetY);
        }
    }

    //Get the Polygon view area
    private float getArea(float x, float y, float offsetX, float scaleX, float offsetY, float scaleY) {
        // The area is summed as a fan of triangles from (x, y) to each consecutive edge, in screen
        // pixels, each one |cross product| / 2. This includes the edges from start to first point
        // and from last point back to start.
        float dx = startPoint.x * scaleX + offsetX - x;
        float dy = startPoint.y * scaleY + offsetY - y;
        // As a side effect, deleteX/deleteY track the bounding box's top-left corner. They are
        // later moved 10 px up-left and kept at least 10 px from the edge.
        deleteX = startPoint.x * scaleX + offsetX;
        deleteY = startPoint.y * scaleY + offsetY;
        float tmpArea = 0;
        for (int i = 0; i < polygonPoints.size(); i++) {
            PointF point = polygonPoints.get(i);
            float X = point.x * scaleX + offsetX;
            float Y = point.y * scaleY + offsetY;
            deleteX = Math.min(X, deleteX);
            deleteY = Math.min(Y, deleteY);
            float cdx = X - x;
            float cdy = Y - y;
            //Calculate the area of the small triangle and collect the area
            tmpArea = tmpArea + Math.abs(dx * cdy - dy * cdx) / 2;
            dx = cdx;
            dy = cdy;
        }
        //Calculate the area of the closing triangle (last point to start point) and collect the area
        float sdx = startPoint.x * scaleX + offsetX - x;
        float sdy = startPoint.y * scaleY + offsetY - y;
        deleteX = Math.max(10, deleteX - 10);
        deleteY = Math.max(10, deleteY - 10);
        tmpArea = tmpArea + Math.abs(dx * sdy - dy * sdx) / 2;
        return Math.abs(tmpArea);
    }

    //Get the value to judge whether the Polygon view is under drawing or not
    public boolean isOnDrawing() {
        return onDrawing;
    }

    //Get the area value that is shown
    public String getReportArea() {
        return String.format(Locale.ENGLISH,"%.3f", reportarea);
    }

    //Get the area of the Polygon view
    public float getArea() {
        return area;
    }

    //Get the value to judge whether the Polygon view is finished or not
    public boolean getFinish() {
        return isfinish;
    }

    //Change the color of the bitmap
    public static Bitmap tintBitmap(Bitmap inBitmap, int tintColor) {
        if (inBitmap == null) {
            return null;
        }
        // SRC_IN keeps the source alpha and replaces its colour, so the icon shape is kept. The
        // output has the same size and config as the input.
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), inBitmap.getConfig());
        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);

        canvas.drawBitmap(inBitmap, 0, 0, paint);
        return outBitmap;
    }

    //Get the doDelet value to judge whether it is proessing the delete x point pressing event
    public boolean getDoDelet() {
        return doDelet;
    }

    //Draw the icon(cross shape point and mouse point)
    void drawIcon(Canvas canvasPW, Bitmap pic, PointF point, float scaleX, float scaleY, float offsetX, float offsetY) {
        if (point != null) {
            float picX = point.x * scaleX + offsetX;
            float picY = point.y * scaleY + offsetY;
            // The bitmap is centred on the point. A null point, such as the start point before the
            // first tap, draws nothing.
            canvasPW.drawBitmap(pic, picX - pic.getWidth() / 2f, picY - pic.getHeight() / 2f, measurePaint);
        }
    }

    //Initialize the callback
    public void initPolygonDataCallback(PolygonCallback mPolygonCallback) {
        this.mPolygonCallback = mPolygonCallback;
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public ArrayList<PointF> getPolygonPoints() {
        // This returns the live list, so changes by the caller affect what is drawn.
        return this.polygonPoints;
    }

    public PointF getPolygonStartPoint() {
        return this.startPoint;
    }

    public PointF getPolygonMeasureMousePoint() {return this.measureMousePoint;}

    public int getPolygonColor() {
        return this.color;
    }

    public void setCanvasWandH(int width,int height) {
        this.canvasWidth = width;
        this.canvasHeight = height;
    }
}
