/*
 * Places a single bitmap mark on a zoomable, pannable canvas, keeping its position in content
 * coordinates and mapping it to the screen as point × scale + translation, with the scale at
 * indices 0 and 4 of the matrix value array and the translation at 2 and 5. Call init, then
 * setBitmap, then startMark or startImportArrow before onDraw or any touch handling, because those
 * paths read the context, the bitmap and the point. A press near the mark starts moving it in
 * onTouchEvent. A long press near it arms a delete icon, and the next press either confirms it,
 * setting the flag read by getDoDelet, or dismisses it.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;

public class StarView {
    /**
     * Set by a long press near the mark; while true, onDraw shows the delete icon and the next
     * press resolves it.
     */
    private boolean canDelet = false;
    /**
     * Becomes true once a press lands near the armed mark, and nothing here resets it; the owner
     * polls it through getDoDelet.
     */
    private boolean doDelet = false;
    private Bitmap bitmap;
    /**
     * Mark position in content coordinates, shared by drawing and hit testing; onDraw puts the
     * bitmap's top-left corner here.
     */
    private Point pointMid;
    private Point pointDelete;
    private double radCircle;
    private float mMotionDownX, mMotionDownY;
    private float mScrollX, mScrollY;
    /**
     * Chosen on ACTION_DOWN and kept through the following ACTION_MOVE events; other actions leave
     * it unchanged.
     */
    private TouchMode touchMode = TouchMode.NONE;
    private Context _context;
    private DeleteIcons deleteBall;
    private int canvasWidth, canvasHeight;
    private int resId;
    private String iconName;
    enum TouchMode {
        NONE, MOVE, DRAG
    }
    public void init(Context context){
        _context = context;
        pointMid = new Point();
    }
    public void setBitmap(int bitmap,String name){
        resId = bitmap;
        iconName = name;
        Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), bitmap);
        // Scaled to a third of the resource size; this copy sets the hit radius until onDraw
        // replaces it with one scaled to the current zoom.
        this.bitmap = Bitmap.createScaledBitmap(bm, bm.getWidth() / 3, bm.getHeight() / 3, false);
    }
    public void startMark(int canvasWidth, int canvasHeight,float[] matrixValues){
        float mScale = matrixValues[0];
        float mTransX = matrixValues[2];
        float mTransY = matrixValues[5];
        float mScalePinch = matrixValues[4];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        // Puts the mark at one third of the canvas width and height, mapped back to content
        // coordinates; e.g. width 900, translation -100 and scale 2 give x = (300 + 100) / 2 =
        // 200.
        pointMid.x = (int) ((canvasWidth / 3 - mTransX) / mScale);
        pointMid.y = (int) ((canvasHeight / 3 - mTransY) / mScalePinch);
    }
    public void startImportArrow(int canvasWidth, int canvasHeight,int x,int y){
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        // Takes x and y as content coordinates directly, with no matrix conversion.
        pointMid.x = x;
        pointMid.y = y;
    }
    public void onDraw(Canvas canvas ,float[]matrixValues) {
        float mScale = matrixValues[0];
        float mTransX = matrixValues[2];
        float mTransY = matrixValues[5];
        float mScalePinch = matrixValues[4];

        // The bitmap is rebuilt from the resource on each draw at a third of its size times the
        // current x and y scales, so the touch tests, which compare against bitmap.getWidth(), use
        // the size last drawn.
        Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), resId);
        bitmap = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()/3 *mScale), (int)(bm.getHeight()/3 *mScalePinch), false);
        canvas.drawBitmap(bitmap, pointMid.x * mScale + mTransX, pointMid.y * mScalePinch + mTransY, null);
        if (canDelet) {
            // The delete icon follows the mark and is centred on the mark's screen position, using
            // the icon's width for both offsets.
            deleteBall.setX(pointMid.x);
            deleteBall.setY(pointMid.y);
            float deleteBallCenterX = deleteBall.getX()*mScale + mTransX;
            float deleteBallCenterY = deleteBall.getY()*mScalePinch + mTransY;
            float deletBallX = deleteBallCenterX -(deleteBall.getWidthOfBall() /2);
            float deletBallY = deleteBallCenterY -(deleteBall.getWidthOfBall() /2);
            canvas.drawBitmap(deleteBall.getBitmap(),deletBallX,deletBallY, null);
        }

    }
    public boolean onTouchEvent(MotionEvent event,float[] matrixValues) {
        float mScale = matrixValues[0];
        float mTransX = matrixValues[2];
        float mTransY = matrixValues[5];
        float mScalePinch = matrixValues[4];
        boolean pointFlag = false;
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Masking drops the pointer index bits, so the switch compares plain action codes.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                float markBallX = pointMid.x * mScale + mTransX;
                float markBallY = pointMid.y * mScalePinch + mTransY;
                double radius = Math.sqrt(Math.pow(markBallX - x, 2) + Math.pow(markBallY - y, 2));

                // Any press resolves a pending delete: within 1.5 bitmap widths of the mark it
                // swaps in the second delete icon and sets doDelet, otherwise it only cancels.
                if(canDelet){
                    if(radius < bitmap.getWidth()*1.5){
                        deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                        doDelet = true;
                        canDelet = false;
                    }else {
                        canDelet = false;
                    }

                }
                // A press within one bitmap width becomes DRAG and within two widths MOVE; both
                // record the press point and the mark's start so ACTION_MOVE can add the finger's
                // travel.
                if (radius < bitmap.getWidth()) {
                    touchMode = TouchMode.DRAG;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;

                } else {
                    float markPointBallX = pointMid.x * mScale + mTransX;
                    float markPointBallY = pointMid.y * mScalePinch + mTransY;
                    double radiusPoint = Math.sqrt(Math.pow(markPointBallX - x, 2) + Math.pow(markPointBallY - y, 2));
                    if (radiusPoint < bitmap.getWidth()*2) {
                        touchMode = TouchMode.MOVE;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = pointMid.x;
                        mScrollY = pointMid.y;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {
                    float destX, destY;
                    // Screen travel is divided by the scale to get content travel; e.g. start 200,
                    // press at x 500, now at 560, scale 2 gives 200 + 60 / 2 = 230.
                    destX = mScrollX + (x - mMotionDownX) / mScale;
                    destY = mScrollY + (y - mMotionDownY) / mScalePinch;
                    pointMid.x = (int) destX;
                    pointMid.y = (int) destY;


                }else if(touchMode == TouchMode.DRAG){
                    float destX;
                    float destY;
                    // DRAG moves the mark exactly as MOVE does; the two modes differ only in how
                    // close the press was.
                    destX = mScrollX + (x - mMotionDownX) / mScale;
                    destY = mScrollY + (y - mMotionDownY) / mScalePinch;
                    pointMid.x = (int) destX;
                    pointMid.y = (int) destY;
                }
                break;
        }
        // Stays true for every event after a press that hit the mark, including ACTION_UP, until a
        // later ACTION_DOWN misses it.
        if(touchMode != TouchMode.NONE)
            pointFlag = true;
        return pointFlag;
    }
    public boolean onLongPress(MotionEvent event,float[] matrixValues){
        float mScale = matrixValues[0];
        float mTransX = matrixValues[2];
        float mTransY = matrixValues[5];
        float mScalePinch = matrixValues[4];

        float x = event.getX();
        float y = event.getY();

        float markBallX = pointMid.x * mScale + mTransX;
        float markBallY = pointMid.y * mScalePinch + mTransY;
        radCircle = Math.sqrt(Math.pow(markBallX - x, 2) + Math.pow(markBallY - y, 2));
        // A long press within two bitmap widths builds a new delete icon and arms delete; the
        // method returns true whether or not it hit.
        if (radCircle < bitmap.getWidth()*2) {
            pointDelete = new Point();

            // deleteBall is created only here and canDelet is set only after it, so onDraw and
            // onTouchEvent, which use it only while canDelet is true, never reach it before a long
            // press hit.
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon,pointDelete);
            canDelet = true;
        }
        return true;
    }
    public boolean getDoDelet(){
        return doDelet;
    }
    public int getResId() {
        return resId;
    }
    public String getIconName() {
        return iconName;
    }
    public Point getMarkPoint(){
        return pointMid;
    }
    public void setCanvasWandH(int w,int h){
        canvasWidth = w;
        canvasHeight = h;
    }
    /**
     * Holds the delete icon bitmap and a Point it writes its position into; setDeleteBitmap swaps
     * the image without moving it.
     */
    private static class DeleteIcons {
        Context mContext;
        Point point;
        Bitmap bitmap;

        private DeleteIcons(Context context, int resourceId, Point point) {
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            this.mContext = context;
            this.point = point;
        }
        private int getWidthOfBall() {
            return bitmap.getWidth();
        }
        private Bitmap getBitmap() {
            return bitmap;
        }
        public void setDeleteBitmap(int resourceId) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
        }
        private int getX() {
            return this.point.x;
        }
        private void setX(int X) {

            this.point.x = X;
        }
        private int getY() {
            return this.point.y;
        }
        private void setY(int Y) {

            this.point.y = Y;
        }
    }
}
