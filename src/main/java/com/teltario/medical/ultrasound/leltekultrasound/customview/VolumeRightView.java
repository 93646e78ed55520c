/*
 * Draws and edits a two-endpoint distance caliper over a zoomable image: two endpoint icons joined
 * by a line, a midpoint handle and a distance label. Endpoints are kept in image coordinates, and
 * every draw or hit test maps them to screen space as image*scale+offset, using the translation
 * and scale entries of a Matrix value array. init must run first to build the paints, points and
 * icons; startVolumeRight or startImportVolumeRight then places the endpoints. After that, onDraw
 * renders the caliper and computes the distance, onTouchEvent drags one endpoint or moves the
 * whole line, and onLongPress on the midpoint arms a delete icon whose confirmation is read
 * through getDoDelet. The endpoint icons hold point1 and point2 themselves, so moving an icon
 * moves the measured endpoints.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;

import java.util.ArrayList;
import java.util.Locale;

public class VolumeRightView {
    private Context _context;
    private Paint paint;
    Paint textDraw;
    /**
     * Chosen on ACTION_DOWN and used by ACTION_MOVE: DRAG moves one endpoint, MOVE shifts both,
     * NONE ignores the gesture.
     */
    private TouchMode touchMode = TouchMode.NONE;
    private int canvasWidth;
    private int canvasHeight;
    private float mMotionDownX;
    private float mMotionDownY;
    /**
     * Image-space position of the grabbed endpoint or midpoint at ACTION_DOWN; moves are applied
     * relative to this, not accumulated per event.
     */
    private float mScrollX, mScrollY;
    /**
     * Extra 17dp shift, in pixels, subtracted from a dragged endpoint's position in image units.
     */
    private int mOffsetX, mOffsetY;
    /**
     * Index of the dragged endpoint in plusIcons, or -1 when none is grabbed.
     */
    private int balID = 0;
    private ArrayList<PlusIcons> plusIcons = new ArrayList<PlusIcons>();
    private DisplayMetrics displayMetrics;
    private int color;
    private Canvas canvas;
    Paint endPoints;
    Point point1;
    Point point2;
    private Point pointMid;
    private AddIconOnEnd midBall;
    private double radCircle;
    /**
     * True while the delete icon is shown after a long press, until the next ACTION_DOWN resolves
     * it.
     */
    private boolean canDelet = false;
    private Point pointDelete;
    private int deleteBallID;
    private DeleteIcons deleteBall;
    private boolean doDelet = false;
    private double distance;
    private String distanceTextNum;
    private float textDistanceY;

    public void init(Context context) {
        _context = context;
        // initialize for text draw paint
        textDraw = new Paint();
        textDraw.setColor(Color.WHITE);
        textDraw.setTextSize(40);
        displayMetrics = _context.getResources().getDisplayMetrics();
        //initialization for reference line
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        endPoints = new Paint();

        // These Point objects are shared with the icons below, so icon setX/setY writes straight
        // into point1 and point2.
        point1 = new Point();
        point2 = new Point();
        // The first icon gets ID 0 and the second ID 1 from the static counter; IDs must match
        // list indices because balID and deleteBallID are used with plusIcons.get.
        plusIcons.add(new PlusIcons(_context, R.drawable.ic_add_raster, point1));
        plusIcons.add(new PlusIcons(_context, R.drawable.ic_add_raster, point2));
        pointMid = new Point();
        midBall = new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end, pointMid, 0);

        // At density 2.0 this gives (int)(17*2+0.5) = 34 pixels.
        mOffsetX = dip2px(_context, 17);
        mOffsetY = dip2px(_context, 17);
    }

    public void startVolumeRight(int widthScreen, int heightScreen, float[] values) {
        float offsetX = values[Matrix.MTRANS_X];
        float scaleX = values[Matrix.MSCALE_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scaleY = values[Matrix.MSCALE_Y];
        canvasWidth = widthScreen;
        canvasHeight = heightScreen;
        // The first endpoint starts one third across and one third down the screen.
        int canvasWoffset = widthScreen / 3;
        int canvasHoffset = heightScreen / 3;
        // Inverts the screen mapping, image = (screen - offset) / scale; e.g. width 900, offsetX 0
        // and scaleX 1.5 give point1.x = 300/1.5 = 200 and point2.x = 400/1.5 = 266, a line about
        // 100 screen pixels long.
        point1.x = (int) ((canvasWoffset - offsetX) / scaleX);
        point1.y = (int) ((canvasHoffset - offsetY) / scaleY);
        point2.x = (int) ((canvasWoffset + 100 - offsetX) / scaleX);
        point2.y = point1.y;
        // Integer division, so an odd sum rounds toward zero.
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;
    }

    /**
     * Restores previously stored image-space endpoints as given, with no matrix conversion.
     */
    public void startImportVolumeRight(int widthScreen, int heightScreen, int left_p1_x, int left_p1_y, int left_p2_x,
                                       int left_p2_y) {
        canvasWidth = widthScreen;
        canvasHeight = heightScreen;
        point1.x = left_p1_x;
        point1.y = left_p1_y;
        point2.x = left_p2_x;
        point2.y = left_p2_y;
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;
    }

    public void setCanvasWandH(int widthScreen, int heightScreen) {
        canvasWidth = widthScreen;
        canvasHeight = heightScreen;
    }

    public void onDraw(Canvas canvas, float[] values, double res_distance, int presetFlag) {
        float offsetX = values[Matrix.MTRANS_X];
        float scaleX = values[Matrix.MSCALE_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scaleY = values[Matrix.MSCALE_Y];
        Canvas mCanvas = canvas;
        // Converts the image-space endpoints to screen pixels with the current zoom and pan.
        float x1 = point1.x * scaleX + offsetX;
        float y1 = point1.y * scaleY + offsetY;
        float x2 = point2.x * scaleX + offsetX;
        float y2 = point2.y * scaleY + offsetY;
        // Length is measured in screen pixels and multiplied by the caller's factor; 100 pixels
        // apart with res_distance 0.01 gives 1.000. The result is kept for getReportDistance.
        distance = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)) * res_distance;
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale.
        String distance_value = String.format(Locale.ENGLISH,"%.3f", distance);
        // These four preset flags drop the "R" prefix from the label; every other preset keeps it.
        if (presetFlag == 4984 || presetFlag == 4884 || presetFlag == 5084 || presetFlag == 5184) {
            mCanvas.drawText(distanceTextNum + _context.getString(R.string.distance) + " " + distance_value + "cm", 70, textDistanceY, textDraw);
        } else {
            mCanvas.drawText("R" + distanceTextNum + _context.getString(R.string.distance) + " " + distance_value + "cm", 70, textDistanceY,
                    textDraw);
        }
        mCanvas.drawLine(x1, y1, x2, y2, paint);
        for (PlusIcons icons : plusIcons) {
            float px1 = icons.getX() * scaleX + offsetX;
            float py1 = icons.getY() * scaleY + offsetY;
            // Shifts each bitmap by half the first icon's width on both axes so it is centred on
            // its endpoint.
            px1 = px1 - (int) (plusIcons.get(0).getWidthOfBall() / 2);
            py1 = py1 - (int) (plusIcons.get(0).getWidthOfBall() / 2);
            mCanvas.drawBitmap(icons.getBitmap(), px1, py1, endPoints);
        }
        float xMid = pointMid.x * scaleX + offsetX;
        float yMid = pointMid.y * scaleY + offsetY;
        xMid = xMid - (int) (midBall.getWidthOfBall() / 2);
        yMid = yMid - (int) (midBall.getWidthOfBall() / 2);
        mCanvas.drawBitmap(midBall.getBitmap(), xMid, yMid, endPoints);

        // The delete icon's point is re-synced to the chosen endpoint on every frame, so it
        // follows that endpoint while it is dragged.
        if (canDelet) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY());
            float x1D = pointDelete.x * scaleX + offsetX;
            float y1D = pointDelete.y * scaleY + offsetY;
            x1D = x1D - (int) (deleteBall.getWidthOfBall() / 2);
            y1D = y1D - (int) (deleteBall.getWidthOfBall() / 2);
            mCanvas.drawBitmap(deleteBall.getBitmap(), x1D, y1D, endPoints);
        }
    }

    public boolean onTouchEvent(MotionEvent event, float[] values) {
        float offsetX = values[Matrix.MTRANS_X];
        float scaleX = values[Matrix.MSCALE_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scaleY = values[Matrix.MSCALE_Y];

        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts with nothing grabbed; the loop and the midpoint test below
                // decide the mode.
                touchMode = TouchMode.NONE;
                balID = -1;
                for (PlusIcons icons : plusIcons) {
                	double moveRadCircle;
                    float px1 = icons.getX() * scaleX + offsetX;
                    float py1 = icons.getY() * scaleY + offsetY;
                    moveRadCircle = Math.sqrt(Math.pow(px1 - x, 2) + Math.pow(py1 - y, 2));
                    // While delete is armed, a tap within 1.5 icon widths of the marked endpoint
                    // confirms deletion; a tap anywhere else cancels it and restores the colored
                    // endpoint bitmaps.
                    if (canDelet && icons.getID() == deleteBallID) {
                        if (moveRadCircle < icons.getWidthOfBall() * 1.5) {
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                            canDelet = false;
                        } else {
                            plusIcons.get(deleteBallID).setBitmap(R.drawable.ic_add_raster);
                            setPlusIconsRes(color);
                            canDelet = false;
                        }
                    }
                    // The first endpoint within one icon width becomes the drag target. The loop
                    // continues only while delete is still armed, so the marked endpoint is still
                    // reached when it comes later in the list.
                    if (balID == -1 && moveRadCircle < icons.getWidthOfBall()) {
                        balID = icons.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = icons.getX();
                        mScrollY = icons.getY();
                        if (!canDelet) {
                            break;
                        }
                    }
                }

                // Checked after the endpoints with a wider radius of twice the handle width, so a
                // touch near the midpoint switches to MOVE even if an endpoint was also hit.
                float xMid = pointMid.x * scaleX + offsetX;
                float yMid = pointMid.y * scaleY + offsetY;
                double res = Math.sqrt(Math.pow(xMid - x, 2) + Math.pow(yMid - y, 2));
                if (res < midBall.getWidthOfBall() * 2) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {
                    // Target midpoint in image space; the delta from the current midpoint is
                    // applied to both endpoints.
                    float scrollX = (float) (mScrollX + (x - mMotionDownX) / scaleX);
                    float scrollY = (float) (mScrollY + (y - mMotionDownY) / scaleY);
                    float offsetXY_X = scrollX - pointMid.x;
                    float offsetXY_Y = scrollY - pointMid.y;
                    // Shrinks the delta so that no endpoint leaves the visible canvas, whose
                    // image-space bounds are (0 - offset)/scale to (size - offset)/scale; each
                    // icon may tighten the delta in turn.
                    for (PlusIcons icons : plusIcons) {
                        if (icons.getX() + offsetXY_X < (0 - offsetX) / scaleX) {// x小於0
                            offsetXY_X = (float) ((0 - offsetX) / scaleX - icons.getX());
                        } else if (icons.getX() + offsetXY_X > ((canvasWidth - offsetX) / scaleX)) {// x大於長度
                            offsetXY_X = (float) ((canvasWidth - offsetX) / scaleX - icons.getX());
                        }
                        if (icons.getY() + offsetXY_Y < (0 - offsetY) / scaleY) {// y小於0
                            offsetXY_Y = (float) ((0 - offsetY) / scaleY - icons.getY());
                        } else if (icons.getY() + offsetXY_Y > ((canvasHeight - offsetY) / scaleY)) {// y大於長度
                            offsetXY_Y = (float) ((canvasHeight - offsetY) / scaleY - icons.getY());
                        }
                    }

                    for (PlusIcons icons : plusIcons) {
                        // The int cast truncates the delta toward zero, so sub-unit moves are
                        // dropped.
                        icons.setX((icons.getX() + (int) offsetXY_X));
                        icons.setY((icons.getY() + (int) offsetXY_Y));
                    }

                    // Recomputed from the endpoints just moved through the shared points.
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;
                } else if (touchMode == TouchMode.DRAG) {
                    if (balID > -1) {
                        // New endpoint position is the start position plus finger travel in image
                        // units, minus the 17dp shift, so on the first move the endpoint jumps up
                        // and left by that amount.
                        float scrollX = (float) (mScrollX + (x - mMotionDownX) / scaleX - mOffsetX);
                        float scrollY = (float) (mScrollY + (y - mMotionDownY) / scaleY - mOffsetY);
                        // Clamps in screen space to the canvas edges, then converts back to image
                        // units.
                        if (scrollX * scaleX + offsetX < 0) {
                            scrollX = (float) ((0 - offsetX) / scaleX);
                        } else if (scrollX * scaleX + offsetX > canvasWidth) {
                            scrollX = (float) ((canvasWidth - offsetX) / scaleX);
                        }
                        if (scrollY * scaleY + offsetY < 0) {
                            scrollY = (float) ((0 - offsetY) / scaleY);
                        } else if (scrollY * scaleY + offsetY > canvasHeight) {
                            scrollY = (float) ((canvasHeight - offsetY) / scaleY);
                        }
                        plusIcons.get(balID).setX((int) (scrollX));
                        plusIcons.get(balID).setY((int) (scrollY));
                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        // The event counts as consumed whenever a DRAG or MOVE was started; ACTION_UP leaves the
        // mode unchanged, so it also returns true.
        if (touchMode != TouchMode.NONE) {
            return true;
        }
        return false;
    }

    public boolean onLongPress(MotionEvent event, float[] values) {
        float offsetX = values[Matrix.MTRANS_X];
        float scaleX = values[Matrix.MSCALE_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scaleY = values[Matrix.MSCALE_Y];
        float xGet = event.getX();
        float yGet = event.getY();
        float xMid = pointMid.x * scaleX + offsetX;
        float yMid = pointMid.y * scaleY + offsetY;
        // A long press counts only within twice the midpoint handle's width of its screen
        // position.
        radCircle = Math.sqrt(Math.pow(xMid - xGet, 2) + Math.pow(yMid - yGet, 2));
        if (radCircle < midBall.getWidthOfBall() * 2) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            // The delete icon goes on the endpoint with the smaller y, higher on screen; if both y
            // values are equal, the second endpoint is chosen.
            if (plusIcons.get(0).getY() < plusIcons.get(1).getY())
                deleteBallID = 0;
            else
                deleteBallID = 1;
            canDelet = true;
        }
        // Always reports the long press as handled, whether or not delete was armed.
        return true;
    }

    /**
     * One color is shared by the line, the label and the endpoint icons; it is stored so
     * onTouchEvent can restore the icon bitmaps after a cancelled delete.
     */
    public void setVolumeRightColor(int color) {
        this.color = color;
        paint.setColor(color);
        textDraw.setColor(color);
        setPlusIconsRes(color);
    }

    public boolean getDoDelet() {
        return doDelet;
    }

    public void setTextDistanceY(float y) {
        textDistanceY = y;
    }

    public void setDistanceTextNum(String distance_text) {
        distanceTextNum = distance_text;
    }

    /**
     * Returns the distance from the last onDraw call; before any draw it formats the default 0.0
     * as "0.000".
     */
    public String getReportDistance() {
        return String.format(Locale.ENGLISH, "%.3f", distance);
    }

    public Point getVolumeRightPoint1() {
        return point1;
    }

    public Point getVolumeRightPoint2() {
        return point2;
    }

    public int getVolumeRightColor() {
        return color;
    }

    enum TouchMode {
        NONE, MOVE, DRAG
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel.
        return (int) (dpValue * scale + 0.5f);
    }

    private void setPlusIconsRes(int color) {
        // Each of the three listed color values selects its own endpoint bitmap for both icons;
        // any other color uses the default bitmap.
        if (color == -256) {
            for (int i=0;i<plusIcons.size();i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
        } else if (color == -16711936) {
            for (int i=0;i<plusIcons.size();i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }
        } else if (color == -65281) {
            for (int i=0;i<plusIcons.size();i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }
        } else {
            for (int i=0;i<plusIcons.size();i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
            }
        }
    }

    /**
     * Holds the bitmap drawn over the endpoint marked for deletion; its point is the pointDelete
     * object, which onDraw updates.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Point point;
        Context mContext;

        private DeleteIcons(Context context, int deleteIcons, Point point) {
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), deleteIcons);
            this.mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Decodes a new resource to change the icon shown, as when deletion is confirmed.
         */
        public void setDeleteBitmap(int deleteIcons) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), deleteIcons);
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

    private static class PlusIcons {
        /**
         * Shared by every instance across all views; it resets to 0 only once it has passed 1, so
         * each pair built in order gets IDs 0 and 1.
         */
        static int count;
        int id;
        Bitmap bitmap;
        Point point;
        Context mContext;

        private PlusIcons(Context context, int plusIcons, Point point) {
            // Lets a later view's pair start at 0 again instead of continuing to 2 and 3.
            if (count > 1) {
                count = 0;
            }
            this.id = count++;
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), plusIcons);
            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private int getHeightOfBall() {
            return bitmap.getHeight();
        }

        private int getID() {
            return id;
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Decodes the resource anew on every call, replacing the previous bitmap.
         */
        public void setBitmap(int plusIcons) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), plusIcons);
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

}
