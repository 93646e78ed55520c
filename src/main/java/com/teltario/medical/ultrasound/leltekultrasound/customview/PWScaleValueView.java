/*
 * Draws a horizontal scale line across a zoomable canvas, labels it with a number, and shows an
 * icon for a two-tap delete. Positions are kept in unzoomed image coordinates and mapped to the
 * screen on each draw and touch, using indices 0 and 4 of a matrix value array for scale and 2 and
 * 5 for translation. init and then startPWScaleValue must run before onDraw or onTouchEvent, since
 * they create and place the points and the icon. Dragging the line recomputes its value from the
 * distance to a zero line set by interval and PRF, and the caller reads and resets the delete
 * flags.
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

import java.util.Locale;

public class PWScaleValueView {

    /**
     * Paint left at default settings, used only to draw the icon bitmap.
     */
    Paint endPoints;

    private Context _context;
    /*
       point1 為 PWScaleLine左邊的端點
    */
    Point point1;

    /*
       point2 為 PWScaleLine右邊的端點
    */
    Point point2;

    private DisplayMetrics displayMetrics;
    // 將 PWLinescaleY設定為和 scale線一樣，location為 [(point1+point2)/2]
    float PWLinescaleY;

    /*
        這個變數是 PWScaleLine代表的數值
    */
    private float scaleValue = 0;
    private float textDistanceY;

    private int canvasWidth;
    private int canvasHeight;

    Paint textDraw;
    private Paint pwPaint;

    private Canvas canvas;
    private String distanceTextNum;

    private float iPeakLineY;

    /**
     * The first tap on the icon sets canDelet, which swaps in the remove image; a second tap
     * clears it and sets doDelet for the caller.
     */
    private boolean canDelet = false;
    private boolean doDelet = false;

    //Plus Icon
    public DeleteIcons deleteBall;

    /*
       DeleteIcon的座標放在 pointDelete裡面
       以 DeleteIcon圖片的左上角為座標點
    */
    private Point pointMid;
    private Point pointDelete;


    private int deleteBallID;
    /**
     * Set to MOVE only by a press near the line, and reset to NONE only at the next press.
     */
    private TouchMode touchMode = TouchMode.NONE;



    //用來處理 touchEvent的變數
    private float mScrollX;
    /**
     * Image-space y of the line when the press began; drag offsets are added to it.
     */
    private float mScrollY;
    /**
     * Screen y of the press that began the drag.
     */
    private float mMotionDownX;
    private float mMotionDownY;
    private int balID = 0;
    private int color;
    private double radCircle;


    //Add Mid Point
    private AddIconOnEnd midBall;

    /**
     * The icon is given pointDelete itself, so changing that point moves the icon.
     */
    public void init(Context context) {
        _context = context;

        textDraw = new Paint();
        textDraw.setColor(Color.WHITE);
        textDraw.setTextSize(25);

        displayMetrics = context.getResources().getDisplayMetrics();

        pwPaint = new Paint();
        pwPaint.setStyle(Paint.Style.FILL);
        pwPaint.setStrokeWidth(0);
        pwPaint.setAntiAlias(true);
        pwPaint.setColor(Color.GREEN);
        pwPaint.setTextSize(20);

        endPoints = new Paint();
        point1 = new Point();
        point2 = new Point();
        pointDelete = new Point();
        deleteBall = new DeleteIcons(_context, R.drawable.plus_icon, pointDelete);
    }


    /**
     * Converts screen to image coordinates as (screen - translation) / scale. For an 800x600
     * canvas with no zoom or shift, point1 is (0,300) and point2 is (800,300). The icon sits 60 px
     * left of the right edge and one icon width above the line.
     */
    public void startPWScaleValue(int canvasWidth, int canvasHeight, float[] matrixValues
            , float PWScaleValue) {
        scaleValue = PWScaleValue;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        float dx = matrixValues[2];
        float mScaleX = matrixValues[0];
        float dy = matrixValues[5];
        float mScaleY = matrixValues[4];

        int scaleLineHeightCenter = canvasHeight / 2;
        int leftX = 0;
        int sidePadding = 60;

        point1.x = (int) ((leftX - dx) / mScaleX);
        point1.y = (int) ((scaleLineHeightCenter - dy) / mScaleY);
        point2.x = (int) ((leftX + canvasWidth - dx) / mScaleX);
        point2.y = point1.y;
        PWLinescaleY = point1.y * mScaleY + dy;
        pointDelete.x = (int) ((leftX + canvasWidth - sidePadding - dx) / mScaleX);
        pointDelete.y = (int) ((scaleLineHeightCenter - deleteBall.getWidthOfBall() - dy) / mScaleY);
    }

    public void onDraw(Canvas canvas, float[] matrixValues, double linescaleUnit) {
        float dx = matrixValues[2];
        float mScaleX = matrixValues[0];
        float dy = matrixValues[5];
        float mScaleY = matrixValues[4];

        float scaleText = scaleValue;
        float scaleFontSize = 20;
        // The label's baseline stays at least 18 image units below the top, so it remains readable
        // when the line is dragged to the top.
        float pScaleValueY = point1.y * mScaleY + dy;
        canvas.drawLine(point1.x * mScaleX + dx, point1.y * mScaleY + dy,
                point2.x * mScaleX + dx, point2.y * mScaleY + dy, pwPaint);
        canvas.drawText("" + String.format(Locale.ENGLISH, "%.2f", scaleText),
                scaleFontSize * mScaleX + dx, Math.max(pScaleValueY, 18 * mScaleY + dy), pwPaint);

        //Delete Shape
        // 當 如果 DeleteIcon沒有被選中的話  圖片會被設為 plus_icon，反之，如果要刪除 icon被選中的話
        // 則其會被設為 remove_icon
        if (!canDelet) {
            deleteBall.setDeleteBitmap(R.drawable.plus_icon);
        } else {
            deleteBall.setDeleteBitmap(R.drawable.remove_icon);
        }
        // Icon position on screen; its y is clamped at dy so it never rises above the image top.
        float tempDeleteX = pointDelete.x * mScaleX + dx;
        float tempDeleteY = pointDelete.y * mScaleY + dy;
        canvas.drawBitmap(deleteBall.getBitmap(), tempDeleteX, Math.max(tempDeleteY, 0 * mScaleY + dy), endPoints);
    }

    public boolean onTouchEvent(MotionEvent event, float[] matrixValues,
                                boolean scaleFlippedVertically, int interval, float PRF) {
        // True tells the caller that a drag of the line owns this event.
        boolean preceded = false;

        float dx = matrixValues[2];
        float mScaleX = matrixValues[0];
        float dy = matrixValues[5];
        float mScaleY = matrixValues[4];

        int x = (int) event.getX();
        int y = (int) event.getY();

        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                // A press grabs the line when it lands within two icon widths above or below the
                // line's screen y.
                if (Math.abs((point1.y * mScaleY + dy) - y) < deleteBall.getWidthOfBall()*2) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownY = y;
                    mScrollY = point1.y;
                }
                // delete ball
                float deleteX = pointDelete.x * mScaleX + dx - deleteBall.getWidthOfBall();
                float deleteY = pointDelete.y * mScaleY + dy;
                float deletePutY = deleteY + deleteBall.getWidthOfBall() *2;
                // The hit box starts one icon width left of the icon and has no right bound. It
                // spans two icon widths down from the icon's top. A press inside it advances the
                // two delete steps, even if the same press also grabbed the line.
                if (x < deleteX || y > deletePutY ||
                        y < deleteY) {

                } else {
                    if (!canDelet) {
                        canDelet = true;
                    } else {
                        canDelet = false;
                        doDelet = true;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE: {
                if (touchMode == TouchMode.MOVE) {
                    // Turns the finger's screen offset into image units and adds it to the
                    // starting y. The result is then clamped to 0 through canvasHeight.
                    float newY = mScrollY + (y - mMotionDownY) / mScaleY;
                    if (newY < 0) {
                        newY = mScrollY - mScrollY;
                    }
                    if (newY > canvasHeight) {
                        newY = canvasHeight;
                    }
                    point1.y = (int) newY;
                    point2.y = (int) newY;
                    // The dy terms cancel, which keeps the icon one icon width above the line on
                    // screen.
                    pointDelete.y = (int) ((newY * mScaleY + dy - deleteBall.getWidthOfBall() - dy) / mScaleY);
                    float mZeroPoint;
                    if (scaleFlippedVertically) {
                        // When flipped, the zero line sits interval percent of the canvas height
                        // from the top; otherwise it sits that far from the bottom.
                        mZeroPoint = canvasHeight * ((float) interval / 100);
                    } else {
                        mZeroPoint = canvasHeight * (1 - (float) interval / 100);
                    }
                    float distance;

                    distance = mZeroPoint - (point1.y * mScaleY + dy);
                    PWLinescaleY = point1.y * mScaleY + dy;

                    if (scaleFlippedVertically) {
                        // Example: canvasHeight 1000, interval 50, not flipped, gives a zero line
                        // at 500. A line at screen y 300 is 200 away. With PRF 4 the divisor is
                        // 1000/8 = 125, so the value is 1.6. Flipping negates the result.
                        scaleValue = -distance / (canvasHeight / (2 * PRF));
                    } else {
                        scaleValue = distance / (canvasHeight / (2 * PRF));
                    }
                }
            }
            break;
        }
        // Since touchMode is cleared only on ACTION_DOWN, each later event after a press on the
        // line also returns true until the next press.
        if (touchMode != TouchMode.NONE) {
            preceded = true;
        }

        return preceded;
    }

    enum TouchMode {
        NONE,
        MOVE
    }

    private void setIPeakLineY(float iPeakLineY) {
        this.iPeakLineY = iPeakLineY;
    }

    /**
     * Holds the icon bitmap and a shared point. The bitmap's width is the size unit for the hit
     * tests and the icon offset.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Point point;
        Context mContext;

        private DeleteIcons(Context context, int resourceId, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            mContext = context;
            this.point = point;
        }

        /**
         * Follows whichever image was last set, so it can change after setDeleteBitmap.
         */
        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private int getX() {
            return this.point.x;
        }

        private void setX(int x) {
            this.point.x = x;
        }

        private int getY() {
            return this.point.y;
        }

        private void setY(int y) {
            this.point.y = y;
        }

        private Bitmap getBitmap() {
            return this.bitmap;
        }

        /**
         * Replaces the bitmap with a newly decoded resource; onDraw calls this on each draw.
         */
        public void setDeleteBitmap(int id) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
        }
    }

    /**
     * Applies the drag formula with b as the flipped flag and the last stored screen y. The label
     * then follows a new interval, PRF or flip without the line moving.
     */
    public void setScaleValue(boolean b, int interval, float PRF) {
        int canvasHeight = this.canvasHeight;
        float mZeroPoint, distance;
        if (b) {
            mZeroPoint = canvasHeight * ((float) interval / 100);
        } else {
            mZeroPoint = canvasHeight * (1 - (float) interval / 100);
        }
        distance = mZeroPoint - PWLinescaleY;
        if (b) {
            scaleValue = -distance / (canvasHeight / (2 * PRF));
        } else {
            scaleValue = distance / (canvasHeight / (2 * PRF));
        }
    }

    /**
     * Set by the second tap on the icon; it stays set until seDoDelet clears it.
     */
    public boolean getDoDelet() {
        return doDelet;
    }

    public boolean geCanDelet() {
        return canDelet;
    }

    public void seCanDelet(boolean b) {
        this.canDelet = b;
    }

    public void seDoDelet(boolean b) {
        this.doDelet = b;
    }

    public float getScaleValue() {
        return this.scaleValue;
    }
}
