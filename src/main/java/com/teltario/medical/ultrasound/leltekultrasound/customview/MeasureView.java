package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Two-point distance caliper that its host draws onto an image canvas; it is not a View. point1,
 * point2 and pointMid are image coordinates, mapped to the screen as p * MSCALE + MTRANS with the
 * matrix values passed in. Call init before any other method.
 */
public class MeasureView {
    enum TouchMode {NONE, MOVE, DRAG}

    private Context _context;
    private Paint paint, textDraw, endPoints;
    private final Point point1 = new Point(), point2 = new Point(), pointMid = new Point(), pointDelete = new Point();
    /**
     * The end icons wrap point1 and point2, and each id is the icon's index in this list.
     */
    private final ArrayList<AddIconOnEnd> plusIcons = new ArrayList<>();
    private AddIconOnEnd midBall, deleteBall;
    private TouchMode touchMode = TouchMode.NONE;
    private int canvasWidth, canvasHeight, balID = -1, deleteBallID, color = Color.WHITE;
    private float mMotionDownX, mMotionDownY, mScrollX, mScrollY;
    private float textDistanceY = 50;
    private boolean canDelet = false, doDelet = false;
    private double distance;
    private String distanceTextNum = "";

    public void init(Context context) {
        _context = context;
        textDraw = new Paint();
        textDraw.setColor(Color.WHITE);
        textDraw.setTextSize(40);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        endPoints = new Paint();
        plusIcons.clear();
        plusIcons.add(new AddIconOnEnd(context, R.drawable.ic_add_raster, point1, 0));
        plusIcons.add(new AddIconOnEnd(context, R.drawable.ic_add_raster, point2, 1));
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);
    }

    /**
     * Places a horizontal line 100 screen pixels long at one third of the canvas, converted back
     * to image coordinates.
     */
    public void startMeasure(int canvasWidth, int canvasHeight, float[] values) {
        float offsetX = values[Matrix.MTRANS_X];
        float scaleX = values[Matrix.MSCALE_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scaleY = values[Matrix.MSCALE_Y];
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        point1.x = (int) ((canvasWidth / 3 - offsetX) / scaleX);
        point1.y = (int) ((canvasHeight / 3 - offsetY) / scaleY);
        point2.x = (int) ((canvasWidth / 3 + 100 - offsetX) / scaleX);
        point2.y = point1.y;
        updateMid();
    }

    /**
     * The ends are already image coordinates and are stored unchanged.
     */
    public void startImportMeasure(int canvasWidth, int canvasHeight, int x1, int y1, int x2, int y2) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        point1.set(x1, y1);
        point2.set(x2, y2);
        updateMid();
    }

    public void setCanvasWandH(int canvasWidth, int canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    /**
     * cmPerPx turns screen pixels (after zoom) into cm. The distance label is drawn at x 70 and the
     * y set by setTextDistanceY.
     */
    public void onDraw(Canvas canvas, float[] values, double cmPerPx) {
        float offsetX = values[Matrix.MTRANS_X];
        float scaleX = values[Matrix.MSCALE_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scaleY = values[Matrix.MSCALE_Y];
        float x1 = point1.x * scaleX + offsetX;
        float y1 = point1.y * scaleY + offsetY;
        float x2 = point2.x * scaleX + offsetX;
        float y2 = point2.y * scaleY + offsetY;
        distance = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)) * cmPerPx;
        canvas.drawLine(x1, y1, x2, y2, paint);
        canvas.drawText(distanceTextNum + _context.getString(R.string.distance) + " " + getReportDistance() + "cm", 70, textDistanceY, textDraw);
        for (AddIconOnEnd icon : plusIcons) {
            drawIcon(canvas, icon, scaleX, scaleY, offsetX, offsetY);
        }
        drawIcon(canvas, midBall, scaleX, scaleY, offsetX, offsetY);
        if (canDelet) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY());
            drawIcon(canvas, deleteBall, scaleX, scaleY, offsetX, offsetY);
        }
    }

    private void drawIcon(Canvas canvas, AddIconOnEnd icon, float scaleX, float scaleY, float offsetX, float offsetY) {
        float px = icon.getX() * scaleX + offsetX - icon.getWidthOfBall() / 2f;
        float py = icon.getY() * scaleY + offsetY - icon.getWidthOfBall() / 2f;
        canvas.drawBitmap(icon.getBitmap(), px, py, endPoints);
    }

    /**
     * ACTION_DOWN on an end starts DRAG of that end, near the mid ball a MOVE of the whole line.
     * The gesture is claimed (true) only when the DOWN hit one of them.
     */
    public boolean onTouchEvent(MotionEvent event, float[] values) {
        float offsetX = values[Matrix.MTRANS_X];
        float scaleX = values[Matrix.MSCALE_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scaleY = values[Matrix.MSCALE_Y];
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                for (AddIconOnEnd icon : plusIcons) {
                    double dis = Math.hypot(icon.getX() * scaleX + offsetX - x, icon.getY() * scaleY + offsetY - y);
                    // An armed delete is confirmed by a touch on the marked end and dropped by any
                    // other touch.
                    if (canDelet && icon.getID() == deleteBallID) {
                        if (dis < icon.getWidthOfBall() * 1.5) {
                            deleteBall.setBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                        }
                        canDelet = false;
                    }
                    if (touchMode == TouchMode.NONE && dis < icon.getWidthOfBall()) {
                        balID = icon.getID();
                        touchMode = TouchMode.DRAG;
                        mScrollX = icon.getX();
                        mScrollY = icon.getY();
                    }
                }
                if (Math.hypot(pointMid.x * scaleX + offsetX - x, pointMid.y * scaleY + offsetY - y) < midBall.getWidthOfBall()) {
                    touchMode = TouchMode.MOVE;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }
                mMotionDownX = x;
                mMotionDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float minX = -offsetX / scaleX, maxX = (canvasWidth - offsetX) / scaleX;
                float minY = -offsetY / scaleY, maxY = (canvasHeight - offsetY) / scaleY;
                float destX = mScrollX + (x - mMotionDownX) / scaleX;
                float destY = mScrollY + (y - mMotionDownY) / scaleY;
                if (touchMode == TouchMode.MOVE) {
                    // The shift is cut so that both ends stay on the canvas; length and angle are
                    // kept.
                    float dx = destX - pointMid.x;
                    float dy = destY - pointMid.y;
                    for (AddIconOnEnd icon : plusIcons) {
                        dx = Math.max(minX - icon.getX(), Math.min(maxX - icon.getX(), dx));
                        dy = Math.max(minY - icon.getY(), Math.min(maxY - icon.getY(), dy));
                    }
                    for (AddIconOnEnd icon : plusIcons) {
                        icon.setX(icon.getX() + (int) dx);
                        icon.setY(icon.getY() + (int) dy);
                    }
                    updateMid();
                } else if (touchMode == TouchMode.DRAG && balID > -1) {
                    plusIcons.get(balID).setX((int) Math.max(minX, Math.min(maxX, destX)));
                    plusIcons.get(balID).setY((int) Math.max(minY, Math.min(maxY, destY)));
                    updateMid();
                }
                break;
            default:
                break;
        }
        return touchMode != TouchMode.NONE;
    }

    /**
     * A long press near the mid ball marks the upper end (smaller y; end 1 on a tie) for deletion.
     * The next touch on it sets getDoDelet, and the host then drops this caliper.
     */
    public boolean onLongPress(MotionEvent event, float[] values) {
        float offsetX = values[Matrix.MTRANS_X];
        float scaleX = values[Matrix.MSCALE_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scaleY = values[Matrix.MSCALE_Y];
        double dis = Math.hypot(pointMid.x * scaleX + offsetX - event.getX(), pointMid.y * scaleY + offsetY - event.getY());
        if (dis < midBall.getWidthOfBall() * 2) {
            deleteBall = new AddIconOnEnd(_context, R.drawable.delete_icon, pointDelete, 0);
            deleteBallID = point1.y < point2.y ? 0 : 1;
            canDelet = true;
            return true;
        }
        return false;
    }

    private void updateMid() {
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;
    }

    /**
     * Yellow, green and magenta get end icons of their own colour; any other colour the white one.
     */
    public void setMeasureColor(int color) {
        this.color = color;
        paint.setColor(color);
        textDraw.setColor(color);
        int res = R.drawable.ic_add_raster;
        if (color == Color.YELLOW) {
            res = R.drawable.ic_add_raster_yellow;
        } else if (color == Color.GREEN) {
            res = R.drawable.ic_add_raster_green;
        } else if (color == Color.MAGENTA) {
            res = R.drawable.ic_add_raster_magenta;
        }
        for (AddIconOnEnd icon : plusIcons) {
            icon.setBitmap(res);
        }
    }

    public int getMeasureColor() {
        return color;
    }

    public boolean getDoDelet() {
        return doDelet;
    }

    public void setTextDistanceY(float y) {
        textDistanceY = y;
    }

    public void setDistanceTextNum(String num) {
        distanceTextNum = num;
    }

    /**
     * The length in cm from the last onDraw, 0 before any draw.
     */
    public float getDistance() {
        return (float) distance;
    }

    public String getReportDistance() {
        return String.format(Locale.ENGLISH, "%.3f", distance);
    }

    /**
     * The live end points; changing them moves the caliper.
     */
    public Point getMeasurePoint1() {
        return point1;
    }

    public Point getMeasurePoint2() {
        return point2;
    }
}
