/*
 * Draws a straight measurement arrow on a canvas supplied by the caller and lets the user reshape
 * it by touch. It is a plain helper, not an Android View, so its host must call init once and then
 * pass it draw, touch and long-press events. The two end points are kept in image coordinates. On
 * every draw and hit test they are mapped to the screen through the translate and scale entries of
 * the host's matrix. The PlusIcons objects hold the very Point objects of the two ends, so
 * dragging an icon moves the arrow; a long press near the middle arms a delete icon on the upper
 * end, and a following tap near that end sets the flag the host reads with getDoDelet.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;

import java.util.ArrayList;
import java.util.Locale;

public class ArrowView {
    /**
     * Angle of each head wing, applied as k plus or minus this value in onDraw; the worked example
     * there gives wings 30 degrees either side of the shaft.
     */
    private final double arrowRadian = Math.PI / 3;//rad
    /**
     * Wing length in screen pixels. It is applied after mapping, so the head keeps its size at any
     * zoom.
     */
    private final float arrowSize = 50;//size
    /**
     * Delete state: canDelet is true while the delete icon is shown after a long press; doDelet
     * becomes true once the next touch lands on that end.
     */
    private boolean canDelet = false, doDelet = false;

    private Paint paint;
    Paint endPoints, textDraw;
    /**
     * point1 carries the arrow head and point2 the tail, both in image coordinates; pointTri_1 and
     * pointTri_2 are the head wing tips in screen pixels, rewritten on each draw.
     */
    Point pointTri_1, pointTri_2, point1, point2;
    private Point pointMid, pointDelete;

    private float textDistanceY;
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    private Path mPath;
    private String distanceTextNum;
    private double distance, radCircle;
    /**
     * balID is the index of the end being dragged, or -1 when none is; deleteBallID is the index
     * of the end showing the delete icon. Both index plusIcons, whose ids are 0 and 1 in list
     * order.
     */
    private int color, balID = 0, deleteBallID, canvasWidth, canvasHeight;
    private AddIconOnEnd midBall;
    private DeleteIcons deleteBall;
    private Context _context;
    private Canvas canvas;
    private DisplayMetrics displayMetrics;

    enum TouchMode {NONE, MOVE, DRAG}

    private TouchMode touchMode = TouchMode.NONE;

    /**
     * Screen position of the last ACTION_DOWN, and the image position of the dragged end or
     * midpoint at that moment. Moves are computed from these, so each ACTION_MOVE sets an absolute
     * position rather than adding up small deltas.
     */
    private float mMotionDownX;
    private float mMotionDownY;
    private float mScrollX;
    private float mScrollY;
    /**
     * 17 dp converted to pixels, subtracted from a dragged end's position during ACTION_MOVE.
     */
    private int mOffsetX;
    private int mOffsetY;

    public ArrowView() {

    }

    /**
     * Must run before any other method, because it creates the paints, the Point objects and the
     * icons that every other method reads.
     */
    public void init(Context context) {
        _context = context;
        textDraw = new Paint();
        textDraw.setColor(Color.WHITE);
        textDraw.setTextSize(40);
        displayMetrics = context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);

        endPoints = new Paint();
        point1 = new Point();
        point2 = new Point();
        pointTri_1 = new Point();
        pointTri_2 = new Point();

        mPath = new Path();

        // Each icon wraps point1 or point2 itself, so setX and setY on an icon move that arrow
        // end.
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster2, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster2, point2));

        pointMid = new Point();
        // onDraw never draws this icon; its bitmap width sets the hit radius around the midpoint
        // for moving and for long press.
        midBall = new AddIconOnEnd( context, R.drawable.ic_ecllipse_end,pointMid, 0);
        mOffsetX = dip2px(_context, 17);
        mOffsetY = dip2px(_context, 17);
    }

    /**
     * Places a horizontal arrow 100 screen pixels long with its head at one third of the canvas
     * width and height, converting screen to image coordinates by undoing translate, then scale.
     * For example, with a 900 by 600 canvas, translate 100 and scale 2 on both axes, point1
     * becomes ((300 - 100) / 2, (200 - 100) / 2) = (100, 50), point2 becomes (150, 50) and the
     * midpoint (125, 50).
     */
    public void startArrow(int canvasWidth, int canvasHeight,float[] matrixValue){
        float offsetX = matrixValue[Matrix.MTRANS_X];
        float scaleX = matrixValue[Matrix.MSCALE_X];
        float offsetY = matrixValue[Matrix.MTRANS_Y];
        float scaleY = matrixValue[Matrix.MSCALE_Y];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        int disX = 100;
        int pointX = canvasWidth / 3;
        int pointY = canvasHeight / 3;
        point1.x = (int)((pointX - offsetX) / scaleX);
        point1.y = (int)((pointY - offsetY) / scaleY);
        point2.x = (int)((pointX + disX - offsetX) / scaleX);
        point2.y = (int)((pointY - offsetY) / scaleY);
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

    }

    /**
     * Restores an arrow from stored image coordinates, so no matrix is applied; the midpoint is
     * derived the same way as in startArrow.
     */
    public void startImportArrow(int canvasWidth, int canvasHeight,int point1_x,int point1_y,int point2_x,int point2_y){
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        point1.x = point1_x;
        point1.y = point1_y;
        point2.x = point2_x;
        point2.y = point2_y;
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

    }

    /**
     * Draws the shaft, the two head wings at point1, the plus icon at each end and, while a delete
     * is armed, the delete icon. Only the translate and scale entries of matrixValue are read;
     * rotation and skew entries are ignored.
     */
    public void onDraw(Canvas canvas, float[] matrixValue) {
        float offsetX = matrixValue[Matrix.MTRANS_X];
        float scaleX = matrixValue[Matrix.MSCALE_X];
        float offsetY = matrixValue[Matrix.MTRANS_Y];
        float scaleY = matrixValue[Matrix.MSCALE_Y];


        float pX, pY, pX2, pY2;
        pX = point1.x * scaleX + offsetX;
        pY = point1.y * scaleY + offsetY;
        pX2 = point2.x * scaleX + offsetX;
        pY2 = point2.y * scaleY + offsetY;


        mPath.reset();
        mPath.moveTo(pX, pY);
        mPath.lineTo(pX2, pY2);
        canvas.drawPath(mPath, paint);

        // k is the shaft angle measured from the vertical. When both ends share a screen y the
        // denominator is zero, the quotient is plus or minus infinity and atan returns plus or
        // minus pi/2, so level arrows still get a head.
        double k = Math.atan((double) (pX - pX2) / (pY - pY2));
        // The two branches mirror the signs for a head above the tail and for a head below or
        // level with it. Worked example: head (300, 200) and tail (400, 200) give k = -pi/2 and
        // take the else branch; wing 1 is (300 + 50 cos(-pi/6), 200 - 50 sin(-pi/6)) = (343, 225)
        // and wing 2 is (343, 175).
        if (pY < pY2) {
            pointTri_1.x = (int) (pX - arrowSize * Math.cos(k + arrowRadian));
            pointTri_1.y = (int) (pY + arrowSize * Math.sin(k + arrowRadian));
            pointTri_2.x = (int) (pX + arrowSize * Math.cos(k - arrowRadian));
            pointTri_2.y = (int) (pY - arrowSize * Math.sin(k - arrowRadian));
        } else {
            pointTri_1.x = (int) (pX + arrowSize * Math.cos(k + arrowRadian));
            pointTri_1.y = (int) (pY - arrowSize * Math.sin(k + arrowRadian));
            pointTri_2.x = (int) (pX - arrowSize * Math.cos(k - arrowRadian));
            pointTri_2.y = (int) (pY + arrowSize * Math.sin(k - arrowRadian));
        }

        canvas.drawLine(pX, pY, pointTri_1.x, pointTri_1.y, paint);
        canvas.drawLine(pX, pY, pointTri_2.x, pointTri_2.y, paint);

        // Each bitmap is centred on its end by shifting half of the first icon's width, and that
        // one width is used for both axes and both icons.
        for (PlusIcons ball : plusIcons) {
            pX = ball.getX() * scaleX + offsetX;
            pY = ball.getY() * scaleY + offsetY;

            float pointX = pX - plusIcons.get(0).getWidthOfBall() / 2;
            float pointY = pY - plusIcons.get(0).getWidthOfBall() / 2;

            canvas.drawBitmap(ball.getBitmap(), pointX, pointY, endPoints);
        }
        int pointX = pointMid.x;
        int pointY = pointMid.y;

        int x = midBall.getWidthOfBall() / 2;
        int y = midBall.getWidthOfBall() / 2;

        // pointDelete is the point inside deleteBall, so copying the armed end's image coordinates
        // into deleteBall moves pointDelete, which is then mapped and centred like the plus icons.
        // deleteBall exists only after onLongPress, which is also the only place that sets
        // canDelet.
        if (canDelet) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY());
            pX = pointDelete.x * scaleX + offsetX;
            pY = pointDelete.y * scaleY + offsetY;

            float deleteX = pX - deleteBall.getWidthOfBall() / 2;
            float deleteY = pY - deleteBall.getWidthOfBall() / 2;

            canvas.drawBitmap(deleteBall.getBitmap(), deleteX, deleteY, endPoints);
        }
    }

    /**
     * Returns false when the last ACTION_DOWN hit neither an end nor the midpoint, leaving the
     * gesture to the host. touchMode persists from ACTION_DOWN, so later MOVE and UP events of a
     * gesture that did hit return true.
     */
    public boolean onTouchEvent(MotionEvent event,float[] matrixValue) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        float offsetX = matrixValue[Matrix.MTRANS_X];
        float scaleX = matrixValue[Matrix.MSCALE_X];
        float offsetY = matrixValue[Matrix.MTRANS_Y];
        float scaleY = matrixValue[Matrix.MSCALE_Y];

        // Masking drops the pointer index bits, so secondary pointer down and up events match no
        // case below.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                for (PlusIcons ball : plusIcons) {
                    float pX = ball.getX() * scaleX + offsetX;
                    float pY = ball.getY() * scaleY + offsetY;
                    double dis = Math.sqrt(Math.pow(pX - x, 2) + Math.pow(pY - y, 2));
                    // While a delete is pending, a touch within 1.5 icon widths of that end
                    // confirms it (doDelet). Any other touch restores the plus bitmap and cancels
                    // it. The first end hit takes the drag; while a delete is pending the loop goes
                    // on to the other end.
                    if (canDelet&&(ball.getID() == deleteBallID)) {
                        if (dis < (ball.getWidthOfBall() * 1.5)){
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                            canDelet = false;
                        }
                        else {
                            plusIcons.get(deleteBallID).setBitmap(R.drawable.ic_add_raster2);
                            canDelet = false;
                        }
                    }
                    if (balID == -1 && dis < ball.getWidthOfBall()) {
                        balID = ball.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = ball.getX();
                        mScrollY = ball.getY();
                        if (!canDelet) break;
                    }
                }
                // This check runs after the ends, so a touch within two mid icon widths of the
                // midpoint switches to MOVE even if it also hit an end; balID then stays set, but
                // the DRAG branch is not taken.
                float pX = pointMid.x * scaleX + offsetX;
                float pY = pointMid.y * scaleY + offsetY;
                double dis = Math.sqrt(Math.pow(pX - x, 2) + Math.pow(pY - y, 2));
                if (dis < (midBall.getWidthOfBall() * 2)) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // MOVE shifts both ends by one image-space delta: the midpoint's position at
                // touch-down, plus the finger's screen travel divided by scale, minus the current
                // midpoint.
                if (touchMode == TouchMode.MOVE) {
                    float destX = mScrollX + (x - mMotionDownX)/scaleX;
                    float destY = mScrollY + (y - mMotionDownY)/scaleY;
                    float detX = destX - pointMid.x;
                    float detY = destY - pointMid.y;
                    // keep both end points inside the canvas while moving the whole arrow
                    for (PlusIcons p : plusIcons) {
                        // Example at scale 1 and translate 0 with a 900-wide canvas: ends at x 300
                        // and 850 with detX 100 would put the second end at 950, so detX shrinks
                        // to 50 and both ends move 50.
                        if ((p.getX() + detX) < ((0 - offsetX)/scaleX)) {
                            detX = (0 - offsetX)/scaleX - p.getX();
                        }
                        else if ((p.getX() + detX) > ((canvasWidth - offsetX)/scaleX)) {
                            detX = ((canvasWidth - offsetX)/scaleX) - p.getX();
                        }

                        if ((p.getY() + detY) < ((0 - offsetY)/scaleY)) {
                            detY = (0 - offsetY)/scaleY - p.getY();
                        }
                        else if ((p.getY() + detY) > ((canvasHeight - offsetY)/scaleY)) {
                            detY = (canvasHeight - offsetY)/scaleY - p.getY();
                        }
                    }

                    // Moving the icons moves point1 and point2, which is why the midpoint is
                    // recomputed from them right after; the delta is truncated to whole image
                    // units.
                    for (PlusIcons p : plusIcons) {
                        p.setX(p.getX() + (int) detX);
                        p.setY(p.getY() + (int) detY);
                    }
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;
                } else if (touchMode == TouchMode.DRAG) {
                    if (balID > -1) {
                        float destX = mScrollX + (x - mMotionDownX)/scaleX;
                        float destY = mScrollY + (y - mMotionDownY)/scaleY;

                        // Before clamping and storing, the finger-derived position is pulled up
                        // and left by mOffsetX and mOffsetY.
                        destX = destX - mOffsetX;
                        destY = destY - mOffsetY;

                        // Each axis is mapped back to screen pixels and compared with 0 and the
                        // canvas size; a value outside is replaced by the inverse-mapped edge.
                        if((scaleX*destX + offsetX) < 0){
                            destX = (0 - offsetX)/scaleX;
                        }
                        else if((scaleX*destX + offsetX) > canvasWidth){
                            destX = (canvasWidth - offsetX)/scaleX;
                        }
                        if((scaleY*destY + offsetY) < 0){
                            destY = (0 - offsetY)/scaleY;
                        }
                        else if((scaleY*destY + offsetY) > canvasHeight){
                            destY = (canvasHeight - offsetY)/scaleY;
                        }

                        plusIcons.get(balID).setX((int) destX);
                        plusIcons.get(balID).setY((int) destY);

                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        if (touchMode == TouchMode.NONE)
            return false;
        return true;
    }

    /**
     * Arms the delete icon when the long press lands within two mid icon widths of the midpoint.
     * It creates a fresh DeleteIcons each time it arms and returns true whether or not it armed.
     */
    public boolean onLongPress(MotionEvent event,float[] matrixValue){
        float offsetX = matrixValue[Matrix.MTRANS_X];
        float scaleX = matrixValue[Matrix.MSCALE_X];
        float offsetY = matrixValue[Matrix.MTRANS_Y];
        float scaleY = matrixValue[Matrix.MSCALE_Y];

        float x = event.getX(),y = event.getY();

        float pX = pointMid.x * scaleX + offsetX;
        float pY = pointMid.y * scaleY + offsetY;
        if ((radCircle = Math.sqrt(Math.pow(pX - x, 2) + Math.pow(pY - y, 2))) < (midBall.getWidthOfBall() * 2)) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context,R.drawable.delete_icon,pointDelete);
            // The end with the smaller image y gets the icon, and equal y picks end 1; for
            // example, ends at y 120 and 80 choose end 1.
            if(plusIcons.get(0).getY() < plusIcons.get(1).getY())
                deleteBallID = 0;
            else
                deleteBallID = 1;
            canDelet = true;
        }
        return true;
    }

    /**
     * Wraps one arrow end: a bitmap plus the shared Point that holds its image coordinates.
     */
    private static class PlusIcons {
        private static int count = 0;
        private Bitmap bitmap;
        private Context mContext;
        private Point point;
        private int id;

        private PlusIcons(Context context, int drawableId, Point point) {
            // count is static and shared by every ArrowView. Resetting it once it passes 1 makes
            // ids run 0, 1, 0, 1 in construction order, which gives each pair built in init the
            // ids 0 and 1, matching their list indexes.
            if (count > 1)
                count = 0;
            id = count++;
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
            mContext = context;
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

        /**
         * Decodes a new bitmap from the stored context and replaces the current one; the width
         * used for hit tests follows the new bitmap.
         */
        public void setBitmap(int drawableId) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableId);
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

        private int getID() {
            return id;
        }

    }

    /**
     * Same wrapper for the delete icon. Its Point is pointDelete from onLongPress, so setX and
     * setY move that field.
     */
    private static class DeleteIcons {
        private Bitmap bitmap;
        private Context mContext;
        private Point point;

        private DeleteIcons(Context context, int drawableId, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        public void setDeleteBitmap(int drawableId) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableId);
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

    /**
     * Colors both the shaft paint and the text paint, and stores the value for getArrowColor,
     * which returns 0 until this is called.
     */
    public void setArrowColor(int color) {
        this.color = color;
        paint.setColor(color);
        textDraw.setColor(color);
    }

    /**
     * Lets the host poll whether the armed delete was confirmed by a tap on the marked end.
     */
    public boolean getDoDelet() {
        return doDelet;
    }

    public void setTextDistanceY(float textY) {
        textDistanceY = textY;
    }

    public void setDistanceTextNum(String distanceText) {
        distanceTextNum = distanceText;
    }

    /**
     * Formats distance with three decimals and a dot separator whatever the device locale; for
     * example, 12.3456 gives 12.346.
     */
    public String getReportDistance() {
        return String.format(Locale.ENGLISH,"%.3f",distance);
    }

    /**
     * Converts dp to pixels, rounding half up: 17 dp at density 2.75 is 46.75, plus 0.5 gives 47.
     */
    private int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Returns the live Point rather than a copy, so a caller that changes it moves the arrow end
     * and its icon.
     */
    public Point getArrowPoint1() {
        return point1;
    }

    public Point getArrowPoint2() {
        return point2;
    }

    public int getArrowColor() {
        return color;
    }

    /**
     * Replaces the bounds that ACTION_MOVE clamps the ends against, without touching any point.
     */
    public void setCanvasWandH(int canvasW,int canvasH){
        canvasWidth = canvasW;
        canvasHeight = canvasH;
    }
}
