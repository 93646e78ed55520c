/*
 * Draws and edits a two-point distance measurement on a caller's canvas, labelled with the
 * cca_stenosis_diam string. init must run first to build the paints, the two endpoint icons and
 * the midpoint handle. startCCAStenosis then places the endpoints, and the host passes onDraw,
 * onTouchEvent and onLongPress the same transFinal array. Points are stored in image coordinates
 * and mapped to the screen as image * scale + translate, with scale read from indices 0 and 4 and
 * translation from indices 2 and 5. Dragging an endpoint moves only that endpoint, and dragging
 * the midpoint handle moves both. A long press on the midpoint arms a delete icon, and the next
 * touch near the chosen endpoint sets the flag that getDoDelete returns.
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
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;

import java.util.ArrayList;
import java.util.Locale;

public class CCAStenosisView {

    private DisplayMetrics displayMetrics;
    private Paint paint;
    private Path mPath;
    /**
     * The last length computed by onDraw: the screen-pixel length multiplied by pixelInCm. It
     * stays 0 until the first draw.
     */
    private double distance;
    Paint textDraw;
    private float textDistanceX;
    private float textDistanceY;
    private Canvas canvas;
    private int color;
    private Context _context;
    private String distanceTextIdx;
    private String distanceTextNum;
    private String distanceValue;

    /**
     * Set by onLongPress when the press lands on the midpoint handle. The next ACTION_DOWN clears
     * it whether or not that touch hits the chosen endpoint.
     */
    private boolean canDelet = false;
    /**
     * Once set to true it is never reset in this class. The host reads it through getDoDelete.
     */
    private boolean doDelete = false;
    private int deleteBallID;
    private Point pointDelete;
    private DeleteIcons deleteBall;
    private int canvasWidth ;
    private int canvasHeight ;
    /**
     * 17 dp converted to px in init, then subtracted without scaling from the image coordinate of
     * a dragged endpoint.
     */
    private int mOffsetX;
    private int mOffsetY;
    private float mMotionDownX;
    private float mMotionDownY;
    /**
     * Image-space position of the held handle at ACTION_DOWN. Each move is applied as this value
     * plus the finger's total travel divided by scale, so rounding errors do not build up across
     * events.
     */
    private float mScrollX;
    private float mScrollY;
    private double radCircle;
    /**
     * ID of the endpoint under the last press, or -1 when the press missed both endpoints. It is
     * used as an index into plusIcons, which works because the IDs 0 and 1 match the list order.
     */
    private int balID = 0;
    enum TouchMode {
        NONE,
        MOVE,
        DRAG
    }
    /**
     * With NONE, onDraw leaves out the dashed line and onTouchEvent returns false.
     */
    private TouchMode touchMode = TouchMode.NONE;
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();

    private AddIconOnEnd midBall;
    /**
     * point1 and point2 are the same objects held by the two PlusIcons, so calling setX or setY on
     * an icon moves these points directly.
     */
    Point point1;
    Point point2;
    private Point pointMid;
    Paint endPoints;


    /**
     * Must be called before any other method, because the paints, points and icons are created
     * only here. The dash pattern is 5 px on and 20 px off, with a phase of 10.
     */
    public void init(Context context){

        _context = context;
        textDraw = new Paint();
        textDraw.setColor(Color.YELLOW);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40);
        displayMetrics = context.getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        PathEffect effects = new DashPathEffect(new float[]{5,20}, 10);
        paint.setPathEffect(effects);

        distance = 0;
        mPath = new Path();
        endPoints = new Paint();
        point1 = new Point();
        point2 = new Point();
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point2));
        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);

        mOffsetX = dip2px(_context, 17);
        mOffsetY = dip2px(_context, 17);
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 17 dp at density 2.625 gives 17 * 2.625 + 0.5 = 45.125, which truncates to
        // 45 px.
        return (int)(dpValue * scale + 0.5f);
    }

    /**
     * Places the first endpoint at one third of the canvas width. Its height is half the canvas
     * when oneOrMore is 1 and one third otherwise. The second endpoint goes 100 screen px to the
     * right. Both are converted to image space as (screen - translate) / scale. For example, width
     * 900, rx 0 and sx 2 give point1.x = 150 and point2.x = 200. The canvas size stored here sets
     * the bounds used later for clamping.
     */
    public void startCCAStenosis(int canvasWidth, int canvasHeight, float[] transFinal, int oneOrMore){

        float sx = transFinal[0];
        float rx = transFinal[2];
        float sy = transFinal[4];
        float ry = transFinal[5];
        int xOfCanvas = canvasWidth / 3;
        int yOfCanvas;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        if(oneOrMore == 1){
            yOfCanvas = canvasHeight / 2;
        }
        else {
            yOfCanvas = canvasHeight / 3;
        }

        point1.x = (int)((xOfCanvas - rx) / sx);
        point1.y = (int)((yOfCanvas - ry) / sy);
        point2.x = (int)((xOfCanvas + 100- rx) / sx);
        point2.y = (int)((yOfCanvas - ry) / sy);
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;


    }

    public void onDraw(Canvas canvas, float[] transFinal, double pixelInCm){

        float sx = transFinal[0];
        float rx = transFinal[2];
        float sy = transFinal[4];
        float ry = transFinal[5];

        float realX1 = point1.x * sx + rx;
        float realY1 = point1.y * sy + ry;
        float realX2 = point2.x * sx + rx;
        float realY2 = point2.y * sy + ry;

        // The length is measured between the screen-space points, so pixelInCm applies per screen
        // pixel at the current scale. For example, endpoints 100 px apart with pixelInCm 0.01 give
        // the text "1.000".
        distance = Math.sqrt( Math.pow( (realX2-realX1),2.0) + Math.pow((realY2-realY1),2.0) ) * pixelInCm;

        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
        distanceValue = String.format(Locale.ENGLISH, "%.3f", distance);
        String drawMessage = _context.getString(R.string.cca_stenosis_diam) + " " + distanceValue+ "cm";
        canvas.drawText( drawMessage, textDistanceX, textDistanceY, textDraw);
        // The dashed connecting line is drawn only while a handle is held.
        if(touchMode == TouchMode.MOVE || touchMode == TouchMode.DRAG){
            mPath.reset();
            mPath.moveTo(realX1, realY1);
            mPath.lineTo(realX2, realY2);
            canvas.drawPath(mPath, paint);
        }

        for (PlusIcons plusIcon : plusIcons) {
            float x = plusIcon.getX() * sx + rx;
            float y = plusIcon.getY() * sy + ry;
            // Both icons are centred on their points using the first icon's width for both axes.
            float transX = x - plusIcons.get(0).getWidthOfBall() / 2;
            float transY = y - plusIcons.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(plusIcon.getBitmap(), transX, transY, endPoints);
        }

        int midBallX = pointMid.x;
        int midBallY = pointMid.y;
        int widthX = midBall.getWidthOfBall() / 2;
        int widthY = midBall.getWidthOfBall() / 2;

        // While deletion is armed, the delete icon's point is set to the chosen endpoint moved 10
        // image units up in y, and the icon is drawn centred there.
        if(canDelet) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY() - 10);
            float x = pointDelete.x * sx + rx;
            float y = pointDelete.y * sy + ry;
            float transX = x - deleteBall.getWidthOfBall() / 2;
            float transY = y - deleteBall.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteBall.getBitmap(), transX, transY, endPoints);
        }
    }


    /**
     * Returns true whenever a handle is held after the event, so the host can consume the gesture.
     * ACTION_UP always releases the handle. Hit tests accept touches within twice an icon's bitmap
     * width, measured in screen pixels.
     */
    public boolean onTouchEvent(MotionEvent event, float[] transFinal){

        float sx = transFinal[0];
        float rx = transFinal[2];
        float sy = transFinal[4];
        float ry = transFinal[5];
        int x = (int) event.getX();
        int y = (int) event.getY();
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                double tc = 0.0;
                for (PlusIcons plusIcon : plusIcons) {
                    float transX = plusIcon.getX() * sx + rx;
                    float transY = plusIcon.getY() * sy + ry;
                    tc = Math.sqrt(Math.pow(transX - x, 2.0) + Math.pow(transY - y, 2.0));
                    // Any ACTION_DOWN disarms deletion. Only a press within range of the chosen
                    // endpoint also sets doDelete and switches the icon to delete_icon_2.
                    if (canDelet) {
                        if (plusIcon.getID() == deleteBallID) {
                            if (tc < plusIcon.getWidthOfBall() * 2) {
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelete = true;
                                canDelet = false;
                            }
                            else {
                                canDelet = false;
                            }
                        }
                    }
                    if (balID == -1 && tc < plusIcon.getWidthOfBall() * 2) {
                        balID = plusIcon.getID();
                        touchMode = TouchMode.DRAG;
                        // The first endpoint hit wins. Later icons are checked only while deletion
                        // is still armed.
                        if (!canDelet) {
                            break;
                        }
                    }
                }

                {
                    // The midpoint test runs after the endpoint tests and replaces DRAG with MOVE
                    // when both are in range. In that case balID still holds the endpoint ID.
                    float transX = pointMid.x * sx + rx;
                    float transY = pointMid.y * sy + ry;
                    tc = Math.sqrt(Math.pow(transX - x, 2.0) + Math.pow(transY - y, 2.0));
                    if (tc < midBall.getWidthOfBall() * 2) {
                        touchMode = TouchMode.MOVE;
                    }
                }

                if (touchMode != TouchMode.NONE) {
                    // Records where the press started and where the held handle started, so
                    // ACTION_MOVE can work from both.
                    mMotionDownX = x;
                    mMotionDownY = y;
                    if (touchMode == TouchMode.MOVE) {
                        mScrollX = pointMid.x;
                        mScrollY = pointMid.y;
                    } else if (touchMode == TouchMode.DRAG) {
                        mScrollX = plusIcons.get(balID).getX();
                        mScrollY = plusIcons.get(balID).getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {
                    // The requested delta is measured from the current midpoint, not from the
                    // previous event.
                    float newX = mScrollX + (x - mMotionDownX) / sx;
                    float newY = mScrollY + (y - mMotionDownY) / sy;

                    float deltaX = (newX - pointMid.x);
                    float deltaY = (newY - pointMid.y);

                    // Each endpoint in turn narrows the delta so that neither endpoint leaves the
                    // canvas on screen, which keeps the segment's shape. For example, with rx 0,
                    // sx 1, width 800 and endpoints at x 700 and 750, a delta of +100 is cut to
                    // +50.
                    for (PlusIcons plusIcon : plusIcons) {
                        if (plusIcon.getX() + deltaX < (0 - rx) / sx) {

                            deltaX = (0 - rx) / sx - plusIcon.getX();

                        } else if (plusIcon.getX() + deltaX > (canvasWidth - rx) / sx) {

                            deltaX = (canvasWidth - rx) / sx - plusIcon.getX();
                        }
                        if (plusIcon.getY() + deltaY < (0 - ry) / sy) {

                            deltaY = (0 - ry) / sy - plusIcon.getY();

                        } else if (plusIcon.getY() + deltaY > (canvasHeight - ry) / sy) {

                            deltaY = (canvasHeight - ry) / sy - plusIcon.getY();
                        }
                    }

                    for (PlusIcons plusIcon : plusIcons) {
                        // The delta is truncated to whole image units before it is applied.
                        plusIcon.setX(plusIcon.getX() + (int) deltaX);
                        plusIcon.setY(plusIcon.getY() + (int) deltaY);
                    }

                    // The midpoint is recomputed from the endpoints rather than moved by the
                    // delta, so it stays their integer midpoint.
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;
                } else if (touchMode == TouchMode.DRAG) {
                    if (balID > -1) {
                        // Subtracting the offsets puts the endpoint that many image units left of
                        // and above where the finger's travel alone would put it, starting with
                        // the first move. The clamp is then checked in screen space and mapped
                        // back into image space.
                        float newX = mScrollX + (x - mMotionDownX) / sx - mOffsetX;
                        float newY = mScrollY + (y - mMotionDownY) / sy - mOffsetY;
                        float tempX = newX * sx + rx;
                        if (tempX < 0) {
                            newX = (0 - rx) / sx;
                        } else if (tempX > canvasWidth) {
                            newX = (canvasWidth - rx) / sx;
                        }

                        float tempY = newY * sy + ry;
                        if (tempY < 0) {
                            newY = (0 - ry) / sy;
                        } else if (tempY > canvasHeight) {
                            newY = (canvasHeight - ry) / sy;
                        }

                        plusIcons.get(balID).setX((int) newX);
                        plusIcons.get(balID).setY((int) newY);

                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;
                    }
                }
                break;
        }

        if(touchMode != TouchMode.NONE){
            return true;
        }

        return false;
    }

    /**
     * Arms deletion only when the press lies within twice the endpoint icon's width of the
     * midpoint handle, and returns true either way. The endpoint chosen is the one with the
     * smaller image y, or point2 when the two y values are equal.
     */
    public boolean onLongPress(MotionEvent event, float[] transFinal){


        float sx = transFinal[0];
        float rx = transFinal[2];
        float sy = transFinal[4];
        float ry = transFinal[5];

        float x, y;

        x = event.getX();
        y = event.getY();

        double tc = 0.0;
        float transX = pointMid.x * sx + rx;
        float transY = pointMid.y * sy + ry;
        tc = Math.sqrt(Math.pow(transX - x, 2.0) + Math.pow(transY - y, 2.0));
        radCircle = Math.sqrt(Math.pow(transX - x, 2.0) + Math.pow(transY - y, 2.0));

        if(tc < plusIcons.get(0).getWidthOfBall() * 2){
            pointDelete = new Point();
            // A new delete icon is made on each qualifying long press. Unlike the endpoint icons,
            // its bitmap is not scaled down.
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            canDelet = true;
            if(point1.y < point2.y) {
                deleteBallID = 0;
            }
            else{
                deleteBallID = 1;
            }
        }

        return true;
    }

    /**
     * Sets the colour of the line, the label and the endpoint icons.
     */
    public void setMeasureColor(int color){
        paint.setColor(color);
        textDraw.setColor(color);

        setPlusIconsRes(color);
    }

    private void setPlusIconsRes(int color){

        // Tinted endpoint drawables exist only for yellow, for green (including #84fc5d) and for
        // magenta. Any other colour falls back to the default drawable.
        if(color== Color.YELLOW){
            for(int i =0;i < plusIcons.size();i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
        }else if(color == Color.GREEN|| color == Color.parseColor("#84fc5d")){
            for(int i =0;i < plusIcons.size();i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }
        }
        else if(color == Color.MAGENTA){
            for(int i =0;i < plusIcons.size();i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }
        }
        else{
            for(int i =0;i < plusIcons.size();i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
            }
        }

    }

    /**
     * Returns the value from the last onDraw, narrowed to float.
     */
    public float getDistance(){

        return (float)distance;
    }

    public boolean getDoDelete(){

        return doDelete;
    }

    /**
     * The static count hands out IDs 0 and 1 in turn. Once it passes 1 it resets to 0, so each
     * init that builds two icons gives the first ID 0 and the second ID 1. The count is shared
     * across all instances of the outer class.
     */
    private static class PlusIcons {

        static int count = 0;
        int id;
        Bitmap bitmap;
        Context mContext;
        Point point;

        private PlusIcons(Context context, int communflowRasterRes, Point point){
            if(count > 1)
                count = 0;
            id = count++;
            bitmap = BitmapFactory.decodeResource(context.getResources(), communflowRasterRes);
            Matrix matrix = new Matrix();
            // Shrinks the bitmap to 40 percent with filtering, so getWidthOfBall and the hit
            // radius both use the reduced size.
            matrix.postScale(0.4f, 0.4f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall(){
            return bitmap.getWidth();
        }

        private int getHeightOfBall(){
            return bitmap.getHeight();
        }

        private Bitmap getBitmap(){

            return bitmap;

        }

        public void setBitmap(int resId){

            // Decodes and shrinks the new drawable the same way as the constructor, so a colour
            // swap keeps the icon the same size.
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
            Matrix matrix = new Matrix();
            matrix.postScale(0.4f, 0.4f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        }

        private int getX(){
            return point.x;
        }

        private void setX(int x){
            point.x = x;
        }

        private int getY(){
            return point.y;
        }

        private void setY(int y){
            point.y = y;
        }

        private int getID() {
            return id;
        }
    }

    /**
     * Its point is pointDelete, so setX and setY write straight into the point that onDraw reads.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;
        private DeleteIcons(Context context, int communflowRasterRes, Point point){

            bitmap = BitmapFactory.decodeResource(context.getResources(), communflowRasterRes);
            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall(){
            return bitmap.getWidth();
        }

        private Bitmap getBitmap(){

            return bitmap;

        }

        public void setDeleteBitmap(int resId){

            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);

        }

        private int getX(){
            return point.x;
        }

        private void setX(int x){
            point.x = x;
        }

        private int getY(){
            return point.y;
        }

        private void setY(int y){
            point.y = y;
        }
    }

    /**
     * The label's baseline position in canvas pixels, passed unchanged to drawText.
     */
    public void setTextDistanceY(float textDistanceY){

        this.textDistanceY = textDistanceY;

    }

    public void setTextDistanceX(float textDistanceX){

        this.textDistanceX = textDistanceX;

    }

    public void setDistanceTextNum(String text){
        distanceTextNum = text;
    }

    public void setDistanceTextIdx(String text){
        distanceTextIdx = text;
    }

    /**
     * Returns the string formatted by the last onDraw, or null before the first draw.
     */
    public String getDistanceValue(){
        return distanceValue;
    }
}
