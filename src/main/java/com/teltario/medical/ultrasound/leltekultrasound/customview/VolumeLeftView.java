/*
 * Draws a straight-line length measurement on a zoomable canvas: two end handles, a line between
 * them, a midpoint handle and a label giving the length in cm. The ends live in point1 and point2,
 * the same Point objects the two PlusIcons write to, so moving an icon moves a line end, and
 * pointMid is recomputed as their average after each move. Call init first, then startVolumeLeft
 * to place the line, then onDraw, onTouchEvent and onLongPress with the current matrix values,
 * where indices 0 and 4 hold the scale and 2 and 5 the translation. Dragging an end moves only
 * that end, and dragging the midpoint shifts both. A long press on the midpoint arms a delete
 * icon, and the next press confirms it through getDoDelet.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;

import java.util.ArrayList;
import java.util.Locale;

public class VolumeLeftView {
    private DisplayMetrics displayMetrics;
    private Paint paint;
    private AddIconOnEnd midBall;
    /**
     * Line ends in content coordinates; each is shared with the PlusIcons built on it in init.
     */
    Point point1, point2;
    private Point pointMid;
    Paint endPoints;
    /**
     * Last length computed by onDraw; getReportDistance formats it, so it reads 0.000 before the
     * first draw.
     */
    private double distance;
    private DeleteIcons deleteBall;
    private double radCircle;
    private Canvas canvas;
    private String distanceTextNum;
    /**
     * Colour from setVolumeLeftColor, reused to restore the end icons when a pending delete is
     * cancelled.
     */
    private int color;
    private float textDistanceY;
    private Point pointDelete;
    private boolean canDelet = false;
    private boolean doDelet = false;
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();

    private float mMotionDownX, mMotionDownY;
    private float mScrollX, mScrollY;
    private int canvasWidth, canvasHeight;
    /**
     * List index of the end that carries the delete icon, chosen in onLongPress.
     */
    private int deleteBallID;
    /**
     * Index of the end being dragged, or -1 when the last press hit neither end; it serves as a
     * list index because the PlusIcons ids match their positions.
     */
    private int balID = 0;
    private int mOffsetX, mOffsetY;
    private Context _context;
    enum TouchMode {
        NONE, MOVE, DRAG
    }
    private TouchMode touchMode = TouchMode.NONE;
    Paint textDraw;

    public void init(Context context) {
        this._context = context;
        textDraw = new Paint();
        textDraw.setColor(Color.WHITE);
        textDraw.setTextSize(40);
        displayMetrics = context.getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1f);
        endPoints = new Paint();
        point1 = new Point();
        point2 = new Point();
        // Order matters: PlusIcons hands out ids 0 and 1 in construction order, matching their
        // indices in this list.
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point2));

        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid,0);
        this.mOffsetX = dip2px(_context, 17);
        this.mOffsetY = dip2px(_context, 17);
    }

    public void startVolumeLeft(int canvasWidth, int canvasHeight,float[] matrixValues) {
        float mScale = matrixValues[0];
        float mTransX = matrixValues[2];
        float mTransY = matrixValues[5];
        float mScalePinch = matrixValues[4];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        int dx = 100;
        // point1 sits at one third of the canvas and point2 100 screen pixels to its right; e.g.
        // canvas 900 x 600, scale 1 and no translation give (300, 200), (400, 200) and a midpoint
        // of (350, 200).
        point1.x = (int) ((canvasWidth / 3 - mTransX) / mScale);
        point1.y = (int) ((canvasHeight / 3 - mTransY) / mScalePinch);
        point2.x = (int) ((canvasWidth / 3 + dx - mTransX) / mScale);
        point2.y = (int) ((canvasHeight / 3 - mTransY) / mScalePinch);

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;
    }

    public void onDraw(Canvas canvas, float[] matrixValues, double spacng) {
        float mScale = matrixValues[0];
        float mTransX = matrixValues[2];
        float mTransY = matrixValues[5];
        float mScalePinch = matrixValues[4];

        float point1X = point1.x * mScale + mTransX;
        float point1Y = point1.y * mScalePinch + mTransY;
        float point2X = point2.x * mScale + mTransX;
        float point2Y = point2.y * mScalePinch + mTransY;

        // The length is measured between screen positions and multiplied by spacng; e.g. ends 100
        // px apart with spacng 0.01 give 1.000, printed with a cm suffix.
        distance = spacng * Math.sqrt(Math.pow(point2X - point1X, 2) + Math.pow(point2Y - point1Y, 2));

        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale.
        String txtDistance = String.format(Locale.ENGLISH,"%.3f", distance);
        canvas.drawText("L"+distanceTextNum+_context.getString(R.string.distance) + " " + txtDistance + "cm", 70, textDistanceY, textDraw);
        canvas.drawLine(point1X, point1Y, point2X, point2Y, paint);

        for (PlusIcons b : plusIcons) {
            float pointX = b.getX() * mScale + mTransX;
            float pointY = b.getY() * mScalePinch + mTransY;
            // Each end icon is centred on its point; the first icon's width serves for both
            // because both always use the same drawable.
            float pointBallX = pointX -(plusIcons.get(0).getWidthOfBall() /2);
            float pointBallY = pointY -(plusIcons.get(0).getWidthOfBall() /2);
            canvas.drawBitmap(b.getBitmap(), pointBallX, pointBallY, endPoints);
        }

        float midPointX = pointMid.x * mScale + mTransX;
        float midPointY = pointMid.y * mScalePinch + mTransY;
        float midBallX = midPointX - (midBall.getWidthOfBall()/2);
        float midBallY = midPointY - (midBall.getWidthOfBall()/2);
        canvas.drawBitmap(midBall.getBitmap(), midBallX, midBallY, endPoints);

        if (canDelet) {
            // The delete icon is re-centred on each draw over the end deleteBallID names, so it
            // follows that end while it is dragged.
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY());
            float deleteBallCenterX = deleteBall.getX() * mScale + mTransX;
            float deleteBallCenterY = deleteBall.getY() * mScalePinch + mTransY;
            float deletBallX = deleteBallCenterX - (deleteBall.getWidthOfBall() / 2);
            float deletBallY = deleteBallCenterY - (deleteBall.getWidthOfBall() / 2);
            canvas.drawBitmap(deleteBall.getBitmap(), deletBallX, deletBallY, endPoints);
        }
    }
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {
        float mScale = matrixValues[0];
        float mTransX = matrixValues[2];
        float mTransY = matrixValues[5];
        float mScalePinch = matrixValues[4];
        boolean pointFlag = false;
        int x = (int) event.getX();
        int y = (int) event.getY();

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                // -1 marks that no end has been hit; the balID check in the loop lets it be set at
                // most once per press.
                this.balID = -1;
                for (PlusIcons b : plusIcons) {
                    float circleBallX = b.getX() * mScale + mTransX;
                    float circleBallY = b.getY() * mScalePinch + mTransY;
                    double radius = Math.sqrt(Math.pow(circleBallX - x, 2) + Math.pow(circleBallY - y, 2));
                    // A pending delete is resolved only when the loop reaches the end carrying the
                    // icon: a press within two icon widths of it confirms, and anything else
                    // restores the end icons and cancels.
                    if (canDelet) {
                        if (b.getID() == deleteBallID) {
                            if (radius < b.getWidthOfBall()*2) {
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelet = true;
                                canDelet = false;
                            } else {
                                setPlusIconsRes(color);
                                canDelet = false;
                            }
                        }
                    }

                    if (this.balID == -1 && radius < b.getWidthOfBall()*2) {
                        this.balID = b.getID();
                        touchMode = TouchMode.DRAG;

                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = b.getX();
                        mScrollY = b.getY();

                        // This exits only the for loop, unless delete mode is still pending and the
                        // delete-carrying end is yet to be checked. The first end within reach wins,
                        // and the mid ball test below still runs.
                        if (!canDelet) break;
                    }
                }
                // The midpoint test runs after the ends and overrides them, so a press near both
                // becomes MOVE even though balID is already set.
                float markBallX = pointMid.x * mScale + mTransX;
                float markBallY = pointMid.y * mScalePinch + mTransY;
                double markPrtRad = Math.sqrt(Math.pow(markBallX - x, 2) + Math.pow(markBallY - y, 2));
                if (markPrtRad < midBall.getWidthOfBall() *2) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float destX, destY, diffX1, diffY1;
                if (touchMode == TouchMode.MOVE) {
                    destX = mScrollX + (x - mMotionDownX) / mScale;
                    destY = mScrollY + (y - mMotionDownY) / mScalePinch;

                    // Proposed shift in content coordinates, measured from the midpoint's current
                    // position.
                    diffX1 = destX - pointMid.x;
                    diffY1 = destY - pointMid.y;

                    // Limit the shift so that both end points stay inside the canvas
                    for (PlusIcons b : plusIcons) {
                        // The visible canvas spans (0 - translation) / scale to (size -
                        // translation) / scale in content units; e.g. scale 2, translation -100
                        // and width 900 give 50 to 500, and each end in turn can shrink the shift.
                        if (b.getX() + diffX1 < (0 - mTransX) / mScale) {
                            diffX1 = (0 - mTransX) / mScale - b.getX();
                        } else if (b.getX() + diffX1 > (canvasWidth - mTransX) / mScale) {
                            diffX1 = (canvasWidth - mTransX) / mScale - b.getX();
                        }
                        if (b.getY() + diffY1 < (0 - mTransY) / mScalePinch) {
                            diffY1 = (0 - mTransY) / mScalePinch - b.getY();
                        } else if (b.getY() + diffY1 > (canvasHeight - mTransY) / mScalePinch) {
                            diffY1 = (canvasHeight - mTransY) / mScalePinch - b.getY();
                        }

                    }
                    for (PlusIcons b : plusIcons) {
                        // The same int-truncated shift goes to both ends, which keeps the line's
                        // length and angle.
                        b.setX(b.getX() + (int) diffX1);
                        b.setY(b.getY() + (int) diffY1);
                    }

                    // pointMid is rebuilt from the ends rather than set to destX, so it stays
                    // their average after clamping.
                    pointMid.x = (point1.x + point2.x)/2;
                    pointMid.y = (point1.y + point2.y)/2;
                } else if (touchMode == TouchMode.DRAG) {
                    if(balID > -1){
                        // The dragged end goes where the finger's content travel puts it, minus
                        // mOffsetX and mOffsetY.
                        destX = mScrollX + (x - mMotionDownX) / mScale - mOffsetX;
                        destY = mScrollY + (y - mMotionDownY) / mScalePinch - mOffsetY;
                        // Clamping is done on the screen position and converted back, so the end
                        // stops at the canvas edge; e.g. a mScreenX of -20 resets destX to (0 -
                        // mTransX) / mScale.
                        float mScreenX = destX * mScale + mTransX;
                        float mScreenY = destY * mScalePinch + mTransY;
                        if (mScreenX < 0) {
                            destX = (0 - mTransX) / mScale;
                        } else if (mScreenX > canvasWidth) {
                            destX = (canvasWidth - mTransX) / mScale;
                        }
                        if (mScreenY < 0) {
                            destY = (0 - mTransY) / mScalePinch;
                        } else if (mScreenY > canvasHeight) {
                            destY = (canvasHeight - mTransY) / mScalePinch;
                        }


                        // balID indexes plusIcons directly, relying on ids 0 and 1 matching the
                        // list positions.
                        plusIcons.get(balID).setX((int) destX);
                        plusIcons.get(balID).setY((int) destY);
                        pointMid.x = (point1.x + point2.x)/2;
                        pointMid.y = (point1.y + point2.y)/2;
                    }
                }
                break;
        }
        // Stays true through ACTION_UP and later events until a new press misses every handle.
        if(touchMode != TouchMode.NONE)
            pointFlag = true;
        return pointFlag;
    }

    public boolean onLongPress(MotionEvent event, float[] matrixValues) {
        float mScale = matrixValues[0];
        float mTransX = matrixValues[2];
        float mTransY = matrixValues[5];
        float mScalePinch = matrixValues[4];

        float x = event.getX();
        float y = event.getY();
        float markBallX = pointMid.x * mScale + mTransX;
        float markBallY = pointMid.y * mScalePinch + mTransY;
        radCircle = Math.sqrt(Math.pow(markBallX - x, 2) + Math.pow(markBallY - y, 2));
        // A long press within two midpoint-icon widths arms delete with a fresh icon; the method
        // returns true either way.
        if (radCircle < midBall.getWidthOfBall()*2) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon,pointDelete);
            // The icon goes to the end with the smaller content y, and on a tie to the second end;
            // e.g. y values 200 and 150 choose index 1.
            if(plusIcons.get(0).getY() < plusIcons.get(1).getY())
                deleteBallID = 0;
            else
                deleteBallID = 1;
            canDelet = true;
        }
        return true;
    }
    public void setVolumeLeftColor(int color) {
        // Must follow init, because paint and textDraw are created there.
        this.color = color;
        paint.setColor(color);
        textDraw.setColor(color);
        setPlusIconsRes(this.color);
    }
    public boolean getDoDelet() {
        return doDelet;
    }
    public void setTextDistanceY(float textDistanceY) {
        this.textDistanceY = textDistanceY;
    }
    public void setDistanceTextNum(String distanceTextNum) {
        this.distanceTextNum = distanceTextNum;
    }
    /**
     * Reports the length from the last onDraw call.
     */
    public String getReportDistance() {
        return String.format(Locale.ENGLISH,"%.3f", distance);
    }
    /**
     * Converts dp to pixels with half-up rounding; e.g. 17 dp at density 2.625 gives 44.625 + 0.5,
     * truncated to 45.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * End handle bound to one of the line's Points, so its setters move that line end directly.
     */
    private static class PlusIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;
        /**
         * Shared by all instances and wrapped back to 0 once it passes 1, so construction in
         * pairs, as in init, gives ids 0 then 1 for each view.
         */
        static int count = 0;
        int id;
        private PlusIcons(Context context, int resourceId, Point point) {
            if(count>1) count=0;
            this.id = count;
            count++;
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            this.mContext = context;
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
        public void setBitmap(int resourceId) {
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
        private int getID() { return this.id; }
    }
    /**
     * Delete icon bitmap plus a Point holding its centre in content coordinates; setDeleteBitmap
     * swaps only the image.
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
    /**
     * Picks the end-handle drawable for an exact match of YELLOW, GREEN or MAGENTA and the default
     * drawable for any other colour, and applies it to both ends.
     */
    private void setPlusIconsRes(int color){
        if (color == Color.YELLOW) {
            for(int i=0 ; i<plusIcons.size();i++){
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
        } else if (color == Color.GREEN) {
            for(int i=0 ; i<plusIcons.size();i++){
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }
        } else if (color == Color.MAGENTA) {
            for(int i=0 ; i<plusIcons.size();i++){
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }
        }else {
            for(int i=0 ; i<plusIcons.size();i++){
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
            }
        }
    }
}
