/*
 * Draws and edits a three-line angle measurement over a zoomable image: a white base line, a red
 * line and a green line, plus a fixed horizontal reference line. The acute angles between the base
 * line and each of the other two are shown as α and β in a text readout. Line ends are stored in
 * image coordinates and mapped to the screen on each use as p*scale+trans, taken from the caller's
 * matrix values, so the overlay follows pan and zoom. The caller runs init, then startHipJoint to
 * place the lines and compute the first angles, then feeds onDraw, onTouchEvent and onLongPress. A
 * touch down picks what is grabbed, and each move shifts it by the finger delta divided by the
 * scale, then recomputes the affected intersections and, for end drags, both angles. A long press
 * near a track point arms a delete icon, and the next tap on that icon sets doDelete.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;

import java.util.Locale;

public class HipJointView {

    /**
     * Shared by the three line draws; each draw method sets the stroke width and color from its
     * own Line just before drawing, so one line's color never carries over to the next.
     */
    private Paint mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Used both for the intersection dots and for the trackball rings and centre dots;
     * drawTrackBall switches its style between STROKE and FILL.
     */
    private Paint mPaintLineIntersection = new Paint(Paint.ANTI_ALIAS_FLAG); //线交叉点

    /**
     * Arc paint for the angle marks; initPaint makes it yellow, but the two angle draw methods
     * overwrite the color (red for α, green for β) before every arc.
     */
    private Paint mPaintAngle = new Paint(Paint.ANTI_ALIAS_FLAG); //角度

    /**
     * Small centred label paint for the α and β letters at each crossing; initPaint sets CENTER
     * alignment and size 22.
     */
    private Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG); //角度上的text

    /**
     * Paint for the measurement readout at the top, set to green and size 40 in init.
     */
    private Paint mPaintAngleText = new Paint(Paint.ANTI_ALIAS_FLAG); //Example: 测量:左，左|右

    /**
     * Each Line holds its two ends in image coordinates, not screen pixels.
     */
    private Line mLineBase = new Line(); //基线

    private Line mLineBoneTop = new Line(); //骨线

    private Line mLineCartilage = new Line(); //软骨线

    /**
     * Never moved by touch; only its zero slope is read, as the reference when the canvas is
     * turned to follow the base line.
     */
    private Line mHorizontalLine = new Line(); //辅助水平线

    /**
     * Crossing of the base line and the red line in image coordinates, refreshed whenever either
     * line changes.
     */
    private PointF mLineIntersectionAlpha = new PointF(); //基线与骨线的交叉点

    /**
     * Crossing of the base line and the green line in image coordinates, refreshed whenever either
     * line changes.
     */
    private PointF mLineIntersectionBeta = new PointF();  //基线与软骨线的交叉点

    /**
     * Holds the latest scale and translation copied in by refreshMatrixValues.
     */
    private MatrixValue mMatrixValue = new MatrixValue();

    /**
     * Screen position of the last ACTION_DOWN; hit tests map line points to the screen and compare
     * them against it, so it is never converted to image space.
     */
    private PointF mTouchPoint = new PointF();

    /**
     * Chosen in actionDown and read on every ACTION_MOVE; it keeps its value until the next down.
     */
    private TOUCHTYPE mTouchType = TOUCHTYPE.NONE;

    private Context mContext;

    /**
     * Previous screen position of the finger; each ACTION_MOVE turns the difference from it into a
     * delta.
     */
    private float lastX, lastY;

    /**
     * Acute angles in degrees, from 0 to 90, shown in the readout.
     */
    private float mAlpha, mBeta;

    /**
     * Baseline y of the readout text, supplied by setTextY; until that call it is 0.
     */
    private float textAngleY;

    /**
     * Used only to place the readout 580 px left of the right edge.
     */
    private int canvasWidth;

    private int canvasHeight;

    /**
     * Set by a long press near a track point and cleared on the next touch down; while set,
     * drawDeleteBall shows the icon.
     */
    private boolean canDelete = false;

    /**
     * Set when the armed icon is tapped; callers read it with getDoDelete and clear it with
     * setDoDelete.
     */
    private boolean doDelete = false;

    /**
     * The same PointF instance is handed to DeleteIcons, so the icon's setX and setY write
     * straight into this point.
     */
    private PointF pointDelete;

    /**
     * 0 selects the left-side label in the readout; any other value selects the right-side label.
     */
    private int direction = 0;

    private DeleteIcons deleteBall;

    /**
     * 0 pins the delete icon to the base line start, 1 to the base line end.
     */
    private int deleteBallID;

    /**
     * Radius in screen px of the filled dot drawn at the centre of each trackball ring.
     */
    private int smallCircleLength = 5;

    /**
     * 触屏的判定 - 边数
     *
     */
    private static class ConfigHipJoint {

        /**
         * Screen px tolerance used twice in isOnTheLine: once as the maximum perpendicular
         * distance and once as the margin added around the segment's bounding box.
         */
        private static int TOUCH_LINE_WIDTH = 50; //直线的宽度

        /**
         * Hit radius in screen px around each track point; it is larger than the drawn ring of 20
         * px, so a touch up to 30 px outside the ring still grabs the point.
         */
        private static int TOUCH_TRACKBALL_RADIUS = 50; //轨迹球边数

        /**
         * Radius in screen px of the drawn trackball ring; it does not change with zoom.
         */
        private static int TRACKBALL_RADIUS = 20;

        //线交叉点标志半径
        private static float lineIntersectionAlphaRadius = 5f;
        /**
         * Both intersection dots use a 5 px screen radius that does not scale with zoom.
         */
        private static float lineIntersectionBetaRadius = 5f;
    }

    /**
     * 触摸事件类型
     */
    public enum TOUCHTYPE {
        /**
         * NONE means the down hit nothing, so later moves change nothing and are not consumed.
         */
        NONE,
        /**
         * The MOVE values translate a whole line; moving the base line also carries the other two
         * lines with it.
         */
        MOVE_BASELINE,
        MOVE_BONETOPLINE,
        MOVE_CARTILAGELINE,
        /**
         * The DRAG values move one end together with its track point, which changes that line's
         * slope and therefore the angles.
         */
        DRAG_BASELINE_STARTPOINT,
        DRAG_BASELINE_ENDPOINT,
        DRAG_BONETOPLINE_STARTPOINT,
        DRAG_BONETOPLINE_ENDPOINT,
        DRAG_CARTILAGELINE_STARTPOINT,
        DRAG_CARTILAGELINE_ENDPOINT
    }

    /**
     * 每条直线有起点，终点，宽度，颜色等属性
     */
    private static class Line {
        /**
         * End points in image coordinates; drawing maps them with scale and translation.
         */
        private PointF startPoint = new PointF();
        private PointF endPoint = new PointF();
        /**
         * Copied from the ends at init and moved together with them on every edit, so for the
         * three editable lines they sit on the ends; hit tests and the trackball rings use these
         * copies.
         */
        private PointF startTrackPoint = new PointF(); //轨迹点
        private PointF endTrackPoint = new PointF();
        /**
         * Stroke width in px, set from a dimension resource in init.
         */
        private int strokeWidth;
        private int color = Color.WHITE;
        private void setStrokeWidth(int width) {
            this.strokeWidth = width;
        }
    }

    /**
     * MatrixValue
     */
    private static class MatrixValue {
        /**
         * Only the scale and translation entries of the 3x3 matrix are kept, since every mapping
         * here is p*scale+trans.
         */
        private float scaleX;
        private float scaleY;
        private float transX;
        private float transY;
    }

    /**
     * 基线&骨线&软骨线&交叉点 初始化
     * @param context context
     */
    public void init(Context context) {
        // Must run before startHipJoint and onDraw, because initPaint and the readout strings need
        // mContext and drawDeleteBall draws with the endPoints paint created here.
        mContext = context;
        // All four lines share the same stroke width dimension.
        mLineBase.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        mLineBoneTop.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        mLineCartilage.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        mHorizontalLine.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        mPaintAngleText.setColor(Color.GREEN);
        mPaintAngleText.setTextSize(40);
        // Plain paint passed to drawBitmap for the delete icon.
        endPoints = new Paint();
    }

    /**
     * @param cWidth 画布的宽度
     * @param cHeight 画布的高度
     * @param mMatrixValues Matrix value
     */
    public void startHipJoint(int cWidth, int cHeight, float[] mMatrixValues) {
        // Lines are placed at fixed fractions of the canvas size, converted into image
        // coordinates, so the first layout lands on the same screen spots whatever the current
        // zoom.
        refreshMatrixValues(mMatrixValues);
        initBaseline(mLineBase, cWidth, cHeight, mMatrixValues);
        initBoneTopLine(mLineBoneTop, cWidth, cHeight, mMatrixValues);
        initCartilageLine(mLineCartilage, cWidth, cHeight, mMatrixValues);
        initHorizontalLine(mHorizontalLine, cWidth, cHeight, mMatrixValues);
        // Intersections and angles are computed only after all lines are placed, because each
        // reads two lines.
        lineSegmentIntersection(mLineIntersectionAlpha, mLineBase,mLineBoneTop);
        lineSegmentIntersection(mLineIntersectionBeta, mLineBase,mLineCartilage);
        initPaint(mContext, mPaintLine, mPaintLineIntersection, mPaintAngle, mPaintText);
        // On a 1000x800 canvas at scale 1, the red line's slope is -0.8 and the green line's is
        // 0.533, against a flat base line, so α starts at 38.7 and β at 28.1 degrees.
        mAlpha = acuteAngleFor2lines(mLineBase, mLineBoneTop);
        mBeta = acuteAngleFor2lines(mLineBase, mLineCartilage);
        // Canvas size is kept only for positioning the readout text in onDraw.
        this.canvasWidth = cWidth;
        this.canvasHeight = cHeight;
    }

    /**
     * @param event MotionEvent事件
     * @param mMatrixValues Matrix
     * @return 是否消耗掉触摸事件
     */
    public boolean onTouchEvent(MotionEvent event, float[] mMatrixValues) {
        // Returns true while the gesture is working on a grabbed point or line, so the caller can
        // decide whether to pan the image instead.
        boolean consumed = false;
        float mScaleX = mMatrixValues[Matrix.MSCALE_X];
        float mScaleY = mMatrixValues[Matrix.MSCALE_Y];
        // Moves are handled as deltas and translation cancels out of a difference, so only the
        // scale enters the conversion below.
        @SuppressWarnings("unused")
        float mTransX = mMatrixValues[Matrix.MTRANS_X];
        @SuppressWarnings("unused")
        float mTransY = mMatrixValues[Matrix.MTRANS_Y];
        float currentX = event.getX();
        float currentY = event.getY();
        // The action is not masked, so pointer-down and pointer-up values carrying a pointer index
        // fall to the default branch and are not consumed.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down position is stored for hit testing and also as the start point for the
                // first move delta.
                mTouchPoint.x = event.getX();
                mTouchPoint.y = event.getY();
                lastX = event.getX();
                lastY = event.getY();
                consumed = actionDown(mMatrixValues);
                break;
            case MotionEvent.ACTION_MOVE:
                // A screen delta is divided by the scale to get an image delta: a 30 px finger
                // move at scale 2 shifts the point by 15 image units, which still shows as 30 px.
                consumed = actionMove(
                        (currentX-lastX)/mScaleX,
                        (currentY-lastY)/mScaleY);
                // The last position is updated after each move, so every delta is measured from
                // the previous move and not from the down.
                lastX = currentX;
                lastY = currentY;
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger always returns false and leaves mTouchType unchanged.
                consumed = actionUp();
                break;
            default:
                break;
        }
        return consumed;
    }

    /**
     * @param canvas 画布
     * @param mMatrixValue RulerView Matrix value
     * @param cmPerPx 参考的尺子（rulerView）的比例
     */
    public void onDraw(Canvas canvas, float[] mMatrixValue, double cmPerPx) {
        // Draw order sets the layering: the base line is drawn after the arcs and rings so it sits
        // above them, and the delete icon and readout come last.
        refreshMatrixValues(mMatrixValue);
        drawBoneTopLine(canvas, mMatrixValue);
        drawCartilageLine(canvas, mMatrixValue);
        drawLineIntersection(canvas, mMatrixValue);
        drawTrackBall(canvas, mMatrixValue);
        drawAngleBaselineBoneTop(canvas, mMatrixValue);
        drawAngleBaselineCartilage(canvas, mMatrixValue);
        drawBaseline(canvas, mMatrixValue);
        drawDeleteBall(canvas, mMatrixValue);
        float pTextY = textAngleY;

        // Locale.ENGLISH keeps a dot as the decimal separator, and %.1f rounds so that 38.66
        // prints as 38.7.
        if (direction == 0) {
            canvas.drawText(mContext.getString(R.string.hip_joint_measure) + ":" + mContext.getString(R.string.hip_joint_left)
                    + "," + "α=" + String.format(Locale.ENGLISH, "%.1f", mAlpha) + "°"
                    + "," + "β=" + String.format(Locale.ENGLISH, "%.1f", mBeta) + "°", canvasWidth - 580, pTextY, mPaintAngleText);
        } else {
            canvas.drawText(mContext.getString(R.string.hip_joint_measure) + ":" + mContext.getString(R.string.hip_joint_right)
                    + "," + "α=" + String.format(Locale.ENGLISH, "%.1f", mAlpha) + "°"
                    + "," + "β=" + String.format(Locale.ENGLISH, "%.1f", mBeta) + "°", canvasWidth - 580, pTextY, mPaintAngleText);
        }
    }

    /**
     * 绘画基线
     * @param canvas 画布
     * @param mMatrixValue Matrix value
     */
    private void drawBaseline(Canvas canvas, float[] mMatrixValue) {
        // Each end maps to the screen as image*scale+trans; image x 50 at scale 2 with translation
        // 100 lands at screen x 200.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        // Width and color are reset per line because mPaintLine is shared with the red and green
        // lines.
        mPaintLine.setStrokeWidth(mLineBase.strokeWidth);
        mPaintLine.setColor(mLineBase.color);
        PointF start = mLineBase.startPoint;
        PointF end = mLineBase.endPoint;
        canvas.drawLine(
                start.x * mScaleX + mTransX,
                start.y * mScaleY + mTransY,
                end.x * mScaleX + mTransX,
                end.y * mScaleY + mTransY,
                mPaintLine
        );
    }

    /**
     * @param canvas 画布
     * @param mMatrixValue Matrix Value
     */
    @SuppressWarnings("unused")
    private void drawDirection(Canvas canvas, float[] mMatrixValue) {
        // Puts 5 px dots on the base line end, the red line start and the green line end.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        canvas.drawCircle(mLineBase.endPoint.x * mScaleX + mTransX,  mLineBase.endPoint.y * mScaleY + mTransY, 5, mPaintLine);
        canvas.drawCircle(mLineBoneTop.startPoint.x * mScaleX + mTransX,  mLineBoneTop.startPoint.y * mScaleY + mTransY, 5, mPaintLine);
        canvas.drawCircle(mLineCartilage.endPoint.x * mScaleX + mTransX,  mLineCartilage.endPoint.y * mScaleY + mTransY, 5, mPaintLine);
    }


    /**
     * 绘画骨线
     * @param canvas 画布
     * @param mMatrixValue Matrix Value
     */
    private void drawBoneTopLine(Canvas canvas, float[] mMatrixValue) {
        // Same mapping as drawBaseline, using the red line's own width and color.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        mPaintLine.setStrokeWidth(mLineBoneTop.strokeWidth);
        mPaintLine.setColor(mLineBoneTop.color);

        PointF start = mLineBoneTop.startPoint;
        PointF end = mLineBoneTop.endPoint;
        canvas.drawLine(
                start.x* mScaleX + mTransX,
                start.y* mScaleY + mTransY,
                end.x* mScaleX + mTransX,
                end.y* mScaleY + mTransY,
                mPaintLine
        );
    }

    /**
     * 绘画软骨线
     * @param canvas 画布
     * @param mMatrixValue Matrix Value
     */
    private void drawCartilageLine(Canvas canvas, float[] mMatrixValue) {
        // Same mapping as drawBaseline, using the green line's own width and color.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        mPaintLine.setStrokeWidth(mLineCartilage.strokeWidth);
        mPaintLine.setColor(mLineCartilage.color);
        PointF start = mLineCartilage.startPoint;
        PointF end = mLineCartilage.endPoint;
        canvas.drawLine(
                start.x * mScaleX + mTransX,
                start.y * mScaleY + mTransY,
                end.x * mScaleX + mTransX,
                end.y * mScaleY + mTransY,
                mPaintLine
        );
    }

    /**
     * 绘画交点
     * @param canvas 画布
     * @param mMatrixValue Matrix Value
     */
    private void drawLineIntersection(Canvas canvas, float[] mMatrixValue) {
        // The stored crossings are where the infinite lines meet, so each dot is drawn only when
        // that point also lies within both segments.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        if(isLineSegmentIntersect(mLineBase, mLineBoneTop)) {
            canvas.drawCircle(mLineIntersectionAlpha.x * mScaleX + mTransX,
                    mLineIntersectionAlpha.y * mScaleY + mTransY,
                    ConfigHipJoint.lineIntersectionAlphaRadius,
                    mPaintLineIntersection);
        }
        if(isLineSegmentIntersect(mLineBase, mLineCartilage)) {
            canvas.drawCircle(mLineIntersectionBeta.x * mScaleX + mTransX,
                    mLineIntersectionBeta.y * mScaleY + mTransY,
                    ConfigHipJoint.lineIntersectionBetaRadius,
                    mPaintLineIntersection);
        }
    }

    /**
     * 绘画轨迹球
     * @param canvas 画布
     * @param mMatrixValue Matrix Value
     */
    private void drawTrackBall(Canvas canvas, float[] mMatrixValue) {
        // Draws a 20 px ring with a 5 px filled dot at each of the six track points; all sizes are
        // in screen px, so they stay the same at any zoom.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        //stroke
        mPaintLineIntersection.setStyle(Paint.Style.STROKE);
        // The ring stroke width is taken from the base line, for all six rings.
        mPaintLineIntersection.setStrokeWidth(mLineBase.strokeWidth);
        canvas.drawCircle(mLineBase.startTrackPoint.x * mScaleX + mTransX,
                mLineBase.startTrackPoint.y * mScaleY + mTransY,
                ConfigHipJoint.TRACKBALL_RADIUS,
                mPaintLineIntersection);
        canvas.drawCircle(mLineBase.endTrackPoint.x * mScaleX + mTransX,
                mLineBase.endTrackPoint.y * mScaleY + mTransY,
                ConfigHipJoint.TRACKBALL_RADIUS,
                mPaintLineIntersection);
        canvas.drawCircle(mLineBoneTop.startTrackPoint.x * mScaleX + mTransX,
                mLineBoneTop.startTrackPoint.y * mScaleY + mTransY,
                ConfigHipJoint.TRACKBALL_RADIUS,
                mPaintLineIntersection);
        canvas.drawCircle(mLineBoneTop.endTrackPoint.x * mScaleX + mTransX,
                mLineBoneTop.endTrackPoint.y * mScaleY + mTransY,
                ConfigHipJoint.TRACKBALL_RADIUS,
                mPaintLineIntersection);
        canvas.drawCircle(mLineCartilage.startTrackPoint.x * mScaleX + mTransX,
                mLineCartilage.startTrackPoint.y * mScaleY + mTransY,
                ConfigHipJoint.TRACKBALL_RADIUS,
                mPaintLineIntersection);
        canvas.drawCircle(mLineCartilage.endTrackPoint.x * mScaleX + mTransX,
                mLineCartilage.endTrackPoint.y * mScaleY + mTransY,
                ConfigHipJoint.TRACKBALL_RADIUS,
                mPaintLineIntersection);

        //small circle in the center
        mPaintLineIntersection.setStyle(Paint.Style.FILL);
        canvas.drawCircle(mLineBase.startTrackPoint.x * mScaleX + mTransX,
                mLineBase.startTrackPoint.y * mScaleY + mTransY,
                smallCircleLength,
                mPaintLineIntersection);
        canvas.drawCircle(mLineBase.endTrackPoint.x * mScaleX + mTransX,
                mLineBase.endTrackPoint.y * mScaleY + mTransY,
                smallCircleLength,
                mPaintLineIntersection);
        canvas.drawCircle(mLineBoneTop.startTrackPoint.x * mScaleX + mTransX,
                mLineBoneTop.startTrackPoint.y * mScaleY + mTransY,
                smallCircleLength,
                mPaintLineIntersection);
        canvas.drawCircle(mLineBoneTop.endTrackPoint.x * mScaleX + mTransX,
                mLineBoneTop.endTrackPoint.y * mScaleY + mTransY,
                smallCircleLength,
                mPaintLineIntersection);
        canvas.drawCircle(mLineCartilage.startTrackPoint.x * mScaleX + mTransX,
                mLineCartilage.startTrackPoint.y * mScaleY + mTransY,
                smallCircleLength,
                mPaintLineIntersection);
        canvas.drawCircle(mLineCartilage.endTrackPoint.x * mScaleX + mTransX,
                mLineCartilage.endTrackPoint.y * mScaleY + mTransY,
                smallCircleLength,
                mPaintLineIntersection);
    }

    /**
     * Scratch point reused every frame for the centre of the α arcs, filled in place by
     * lineSegmentIntersection.
     */
    private PointF mPointIntersectBonetop = new PointF();

    /**
     * Scratch point reused every frame for the centre of the β arcs.
     */
    private PointF mPointIntersectCartilage = new PointF();

    /**
     * Half side of the arc bounding square, so each arc has a 20 px radius; it is drawn on a
     * translated but unscaled canvas, so it does not grow with zoom.
     */
    private final int rectHalfwidth = 20;

    /**
     * 绘画骨线扇形和角度
     * @param canvas 画布
     * @param mMatrixValue Matrix Value
     */
    private void drawAngleBaselineBoneTop(Canvas canvas, float[] mMatrixValue) {
        // Marks α at the base and red line crossing with two arcs and a letter, drawing in a frame
        // centred on that crossing and turned to lie along the base line.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        // Nothing is drawn when the two lines cross outside either segment.
        if(isLineSegmentIntersect(mLineBase, mLineBoneTop)) {
            lineSegmentIntersection(mPointIntersectBonetop,mLineBase,mLineBoneTop);
            canvas.save();
            // The canvas origin moves to the crossing in screen px; the next rotation, by minus
            // the signed base-to-horizontal angle, lines the x axis up with the base line, and
            // that angle is 0 while the base line is flat.
            canvas.translate(mPointIntersectBonetop.x * mScaleX + mTransX,
                    mPointIntersectBonetop.y * mScaleY + mTransY);
            //传入Rect外的水平线，计算相交角X轴的夹角
            float horizontalRotate = angleFor2linesWithSymbol(mLineBase, mHorizontalLine);
            //选中水平线做参考线旋转画布
            canvas.rotate(-horizontalRotate);
            //相交角度（带正负号）
            float alphaRotate = angleFor2linesWithSymbol(mLineBase, mLineBoneTop);
            // The signed angle from base to red line has the same y-down sign convention as
            // Canvas.rotate and drawArc, so it is passed straight to them.
            mPaintText.setColor(Color.RED);
            if(alphaRotate <= 0) {
                // Each arc spans the angle between the x axis and the red line, once starting at
                // alphaRotate and once at 180 plus it, marking both vertical angles; with the
                // initial layout alphaRotate is -38.7, so the arcs cover -38.7 to 0 and 141.3 to
                // 180.
                mPaintAngle.setColor(Color.RED);
                //Draw参考角
                canvas.drawArc(-rectHalfwidth, -rectHalfwidth, rectHalfwidth, rectHalfwidth, alphaRotate, -alphaRotate, false, mPaintAngle);
                canvas.drawArc(-rectHalfwidth, -rectHalfwidth, rectHalfwidth, rectHalfwidth, 180 + alphaRotate, -alphaRotate, false, mPaintAngle);
                //旋转角文字
                canvas.save();
                //旋转画布角度设置
                canvas.rotate(alphaRotate/2);
                // Turning by half the angle points along the bisector, and the 50 px shift sets
                // the letter there; with alphaRotate -38.7 that is 50 px out at -19.3 degrees, up
                // and to the right of the crossing.
                mPaintText.setColor(Color.RED);
                canvas.translate(50,0);
                //旋转角的角度值
                float textPositionRotate = alphaRotate / 2;
                // This rotation cancels every earlier turn (-h + a/2 - a/2 + h = 0), so the letter
                // is drawn upright on screen whatever the line directions.
                canvas.rotate(-textPositionRotate + horizontalRotate);
                drawTextWithCenterPoint(canvas,0,0,"α",mPaintText);
                canvas.restore();
            } else {
                // For a positive angle the same arcs are drawn, and the letter is shifted by -50,
                // which puts it on the opposite ray of the bisector.
                mPaintAngle.setColor(Color.RED);
                //Draw参考角
                canvas.drawArc(-rectHalfwidth, -rectHalfwidth, rectHalfwidth, rectHalfwidth, 180 + alphaRotate, -alphaRotate, false, mPaintAngle);
                canvas.drawArc(-rectHalfwidth, -rectHalfwidth, rectHalfwidth, rectHalfwidth, alphaRotate, -alphaRotate, false, mPaintAngle);
                //旋转角的角度值
                float alphaRotateDrawText = alphaRotate / 2;
                //旋转画布角度设置
                canvas.rotate(alphaRotateDrawText);
                mPaintText.setColor(Color.RED);
                canvas.translate(-50,0);
                // The rotations net to zero again (-h + a/2 + h - a/2), so the letter stays
                // upright.
                canvas.rotate(horizontalRotate - alphaRotateDrawText);
                drawTextWithCenterPoint(canvas,0,0,"α",mPaintText);
            }
            // Restores the outer save; the negative branch also paired its own inner save and
            // restore, so the canvas stack stays balanced in both branches.
            canvas.restore();
        }
    }

    /**
     * 绘画软骨线扇形和角度
     * @param canvas 画布
     * @param mMatrixValue Matrix Value
     */
    private void drawAngleBaselineCartilage(Canvas canvas, float[] mMatrixValue) {
        // Same scheme as the α marks, for the base and green line crossing, drawn in green.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        if(isLineSegmentIntersect(mLineBase, mLineCartilage)) {
            lineSegmentIntersection(mPointIntersectCartilage,mLineBase,mLineCartilage);
            canvas.save();
            canvas.translate(mPointIntersectCartilage.x * mScaleX + mTransX,
                    mPointIntersectCartilage.y * mScaleY + mTransY);
            //传入Rect外的水平线，计算相交角X轴的夹角
            float horizontalRotate = angleFor2linesWithSymbol(mLineBase, mHorizontalLine);
            //选中水平线做参考线旋转画布
            canvas.rotate(-horizontalRotate);
            //相交角度（带正负号）
            float betaRotate = angleFor2linesWithSymbol(mLineBase, mLineCartilage);
            // Both colors are set on every call, because mPaintAngle and mPaintText are shared
            // with the α drawing.
            mPaintAngle.setColor(Color.GREEN);
            mPaintText.setColor(Color.GREEN);
            // For a zero or negative β the frame is turned by half the angle plus 180, so the +50
            // shift lands on the opposite ray of the bisector, and the final rotation brings the
            // net turn to 360 degrees, leaving the letter upright.
            if(betaRotate <= 0) {
                //Draw参考角
                canvas.drawArc(-rectHalfwidth, -rectHalfwidth, rectHalfwidth, rectHalfwidth, 180 + betaRotate, -betaRotate, false, mPaintAngle);
                canvas.drawArc(-rectHalfwidth, -rectHalfwidth, rectHalfwidth, rectHalfwidth, betaRotate, -betaRotate, false, mPaintAngle);
                //旋转角的角度值
                float betaRotateDrawText = betaRotate/2;
                //旋转画布角度设置
                canvas.rotate(betaRotateDrawText + 180);
                canvas.translate(50,0);
                //合拢画布角,绘画β角上取值方向
                canvas.rotate(180 - betaRotateDrawText + horizontalRotate);
                drawTextWithCenterPoint(canvas,0,0,"β",mPaintText);
            } else {
                //Draw参考角
                canvas.drawArc(-rectHalfwidth, -rectHalfwidth, rectHalfwidth, rectHalfwidth, betaRotate, -betaRotate, false, mPaintAngle);
                // For a positive β the letter goes 50 px along the bisector; with the initial 28.1
                // degrees that is 14 degrees below the base line, to the right of the crossing.
                canvas.drawArc(-rectHalfwidth, -rectHalfwidth, rectHalfwidth, rectHalfwidth, 180 + betaRotate, -betaRotate, false, mPaintAngle);
                //旋转角的角度值
                float betaRotateDrawText = betaRotate / 2;
                //旋转画布角度设置
                canvas.rotate(betaRotateDrawText);
                canvas.translate(50,0);
                //合拢画布角
                canvas.rotate(horizontalRotate - betaRotateDrawText);
                drawTextWithCenterPoint(canvas,0,0,"β",mPaintText);
            }
            // Balances the save made after the intersection test.
            canvas.restore();
        }
    }

    /**
     *
     * @param canvas 画布
     * @param centerX centerPoint的XValue
     * @param centerY centerPoint的YValue
     * @param text text
     * @param paint paint
     */
    private void drawTextWithCenterPoint(Canvas canvas, int centerX, int centerY, String text, Paint paint) {
        // Centres the text on (centerX, centerY) horizontally and vertically by working out where
        // its baseline must go.
        float mTextWidthHalf = paint.measureText(text) / 2;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // mPaintText uses CENTER alignment, so the x offset is 0 there; a left-aligned paint would
        // shift the text left by half its width.
        float baseleftx = paint.getTextAlign() == Paint.Align.CENTER ? 0 : - mTextWidthHalf;
        // Places the middle of the font box on centerY: with top -20 and bottom 5 the baseline
        // goes 7.5 below the centre, so the box spans -12.5 to 12.5.
        float baselefty = (fm.bottom - fm.top) / 2 - fm.bottom;
        float textXValue = centerX + baseleftx;
        float textYValue = centerY + baselefty;
        canvas.drawText(text, textXValue, textYValue, paint);
    }

    /**
     * 刷新 Matrix Value 基于当前的投射矩阵,缩放矩阵 矩阵是翻译整个画布
     * @param mMatrixValues mMatrixValues
     */
    private void refreshMatrixValues(float[] mMatrixValues) {
        // Copies the current matrix entries into the shared mMatrixValue holder.
        refreshMatrixValues(mMatrixValue, mMatrixValues);
    }

    /**
     * 基线初始化
     * @param line Line
     * @param cWidth 画布的宽度
     * @param cHeight 画布的高度
     * @param mMatrixValues mMatrixValues
     */
    private static void initBaseline(Line line, int cWidth, int cHeight,
                              float[] mMatrixValues) {
        // Converts screen spots to image coordinates with (screen-trans)/scale, the inverse of the
        // drawing mapping.
        float mScaleX = mMatrixValues[Matrix.MSCALE_X];
        float mScaleY = mMatrixValues[Matrix.MSCALE_Y];
        float mTransX = mMatrixValues[Matrix.MTRANS_X];
        float mTransY = mMatrixValues[Matrix.MTRANS_Y];
        PointF start = line.startPoint;
        PointF end = line.endPoint;
        // On a 1000x800 canvas at scale 2 with translation (100,50), the start is (50,175) and the
        // end is (350,175), a flat line at mid-height from 1/5 to 4/5 of the width on screen.
        start.x = (cWidth / 5.0F - mTransX) / mScaleX;
        start.y = (cHeight / 2.0F - mTransY) / mScaleY;
        end.x = (cWidth / 5.0F * 4.0F - mTransX) / mScaleX;
        end.y = start.y;
        // Track points start on the ends; hit tests and rings depend on this.
        line.startTrackPoint.x = line.startPoint.x;
        line.startTrackPoint.y = line.startPoint.y;
        line.endTrackPoint.x = line.endPoint.x;
        line.endTrackPoint.y = line.endPoint.y;
        line.color = Color.WHITE;
    }

    /**
     * 骨线初始化
     * @param line Line
     * @param cWidth 画布的宽度
     * @param cHeight 画布的高度
     * @param mMatrixValues mMatrixValues
     */
    private static void initBoneTopLine(Line line, int cWidth, int cHeight,
                                 float[] mMatrixValues) {
        // On screen the red line runs from (2W/5, 7H/10) up to (4W/5, 3H/10); on a 1000x800 canvas
        // that is (400,560) to (800,240), crossing the base line at (600,400).
        float mScaleX = mMatrixValues[Matrix.MSCALE_X];
        float mScaleY = mMatrixValues[Matrix.MSCALE_Y];
        float mTransX = mMatrixValues[Matrix.MTRANS_X];
        float mTransY = mMatrixValues[Matrix.MTRANS_Y];
        PointF start = line.startPoint;
        PointF end = line.endPoint;
        start.x = (cWidth / 5.0F * 2.0F - mTransX) / mScaleX;
        start.y = (cHeight / 2.0F + cHeight / 5.0F - mTransY) / mScaleY;
        end.x = (cWidth / 5.0F * 4.0F - mTransX) / mScaleX;
        end.y = (cHeight / 2.0F - cHeight / 5.0F - mTransY) / mScaleY;
        line.startTrackPoint.x = line.startPoint.x;
        line.startTrackPoint.y = line.startPoint.y;
        line.endTrackPoint.x = line.endPoint.x;
        line.endTrackPoint.y = line.endPoint.y;
        line.color = Color.RED;
    }

    /**
     * 软骨线初始化
     * @param line Line
     * @param cWidth 画布的宽度
     * @param cHeight 画布的高度
     * @param mMatrixValues mMatrixValues
     */
    private static void initCartilageLine(Line line, int cWidth, int cHeight,
                                   float[] mMatrixValues) {
        // On screen the green line runs from (4W/5, 7H/10) to (W/5, 3H/10); on a 1000x800 canvas
        // that is (800,560) to (200,240), crossing the base line at (500,400).
        float mScaleX = mMatrixValues[Matrix.MSCALE_X];
        float mScaleY = mMatrixValues[Matrix.MSCALE_Y];
        float mTransX = mMatrixValues[Matrix.MTRANS_X];
        float mTransY = mMatrixValues[Matrix.MTRANS_Y];
        PointF start = line.startPoint;
        PointF end = line.endPoint;
        start.x = (cWidth - cWidth / 5.0F - mTransX) / mScaleX;
        start.y = (cHeight / 2.0F + cHeight / 5.0F - mTransY) / mScaleY;
        end.x = (cWidth / 5.0F - mTransX) / mScaleX;
        end.y = (cHeight / 2.0F - cHeight / 5.0F - mTransY) / mScaleY;
        line.startTrackPoint.x = line.startPoint.x;
        line.startTrackPoint.y = line.startPoint.y;
        line.endTrackPoint.x = line.endPoint.x;
        line.endTrackPoint.y = line.endPoint.y;
        line.color = Color.GREEN;
    }


    /**
     * 水平线初始化
     * @param line Line
     * @param cWidth 画布的宽度
     * @param cHeight 画布的高度
     * @param mMatrixValues mMatrixValues
     */
    private static void initHorizontalLine(Line line, int cWidth, int cHeight,
                                    float[] mMatrixValues) {
        // Spans the full canvas width at mid-height, with no track points or color set, since only
        // its slope of 0 is ever read.
        float mScaleX = mMatrixValues[Matrix.MSCALE_X];
        float mScaleY = mMatrixValues[Matrix.MSCALE_Y];
        float mTransX = mMatrixValues[Matrix.MTRANS_X];
        float mTransY = mMatrixValues[Matrix.MTRANS_Y];
        PointF start = line.startPoint;
        PointF end = line.endPoint;
        start.x = (0 - mTransX) / mScaleX;
        start.y = (cHeight / 2.0F - mTransY) / mScaleY;
        end.x = (cWidth - mTransX) / mScaleX;
        end.y = start.y;
    }

    /**
     * 画笔属性初始化
     * @param mContext context
     * @param paintLine 基线&骨线&软骨线的画笔
     * @param paintLineIntersection 交点和轨迹球的画笔
     * @param paintAngle 扇形角度的画笔
     * @param paintText 扇形角度文字的画笔
     */
    private static void initPaint(Context mContext, Paint paintLine, Paint paintLineIntersection,
                           Paint paintAngle, Paint paintText) {
        // Sets the shared styles once; the angle colors set here are overwritten on each draw, and
        // the label paint is centred so drawTextWithCenterPoint needs no x shift.
        paintLine.setStyle(Paint.Style.STROKE);
        paintLineIntersection.setColor(Color.WHITE);
        paintAngle.setColor(Color.YELLOW);
        paintAngle.setStyle(Paint.Style.STROKE);
        paintAngle.setStrokeWidth(mContext.getResources().
                getDimensionPixelSize(R.dimen.stroke_width));
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTextSize(22);
    }

    /**
     * 点到直线的距离
     * @param mPoint 传入点
     * @param mLine 传入线
     * @param mMatrixValue 参考的Matrix Value
     * @return 返回点到直线的距离
     */
    public static float dotTolineDistance(PointF mPoint, Line mLine, float[] mMatrixValue) {
        // The line is mapped to screen px, while mPoint is taken as already in screen px; the
        // result is the perpendicular distance to the infinite line, |kx - y + b|/sqrt(k^2+1).
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        PointF start = mLine.startPoint;
        PointF end = mLine.endPoint;
        // If both ends share a screen x this float division by zero yields an infinite or NaN
        // slope instead of throwing.
        float useK = (start.y * mScaleY + mTransY - (end.y * mScaleY +mTransY)) /
                (start.x * mScaleX + mTransX - (end.x * mScaleX + mTransX));
        float useB = start.y * mScaleY + mTransY - (start.x * mScaleX + mTransX) * useK;
        double mDistance = Math.abs((useK * mPoint.x + (-1) * mPoint.y + useB)) / Math.sqrt(useK * useK + 1);
        return (float)mDistance;
    }

    /**
     * 是否在线宽里面
     * @param point 传入点
     * @param line 传入线
     * @param lineWidth 线宽
     * @param mMatrixValue  参考的Matrix Value
     * @return true or false
     */
    public static boolean isOnTheLine(PointF point, Line line, float lineWidth, float[] mMatrixValue) {
        // A point counts as on the segment when it is within lineWidth of the infinite line and
        // inside the segment's screen bounding box widened by lineWidth on every side.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        boolean isOnLine;
        //点到直线的距离不超过线宽即视为在线上
        if(dotTolineDistance(point, line,mMatrixValue) > lineWidth) {
            isOnLine = false;
        } else {
            // With the base line on screen from (200,400) to (800,400) and width 50, a touch at
            // (850,420) is 20 px off the line and within x 150..850, so it hits; a touch at
            // (900,400) is on the line but beyond 850, so it misses.
            float maxX = Math.max(line.startPoint.x * mScaleX + mTransX, line.endPoint.x * mScaleX + mTransX);
            float maxY = Math.max(line.startPoint.y * mScaleY + mTransY, line.endPoint.y * mScaleY + mTransY);
            float minX = Math.min(line.startPoint.x * mScaleX + mTransX, line.endPoint.x * mScaleX + mTransX);
            float minY = Math.min(line.startPoint.y * mScaleY + mTransY, line.endPoint.y * mScaleY + mTransY);
            isOnLine = point.x >= minX - lineWidth && point.x <= maxX + lineWidth
                    && point.y >= minY - lineWidth && point.y <= maxY + lineWidth;
        }
        return isOnLine;
    }
    /**
     * 两点之间的距离
     * @param point1 点1
     * @param point2 点2
     * @param mMatrixValue  参考的Matrix Value
     * @return 两点的距离
     */
    public static float pointToPointDistance(PointF point1, PointF point2, float[] mMatrixValue) {
        // point1 is in screen px and point2 in image coordinates, mapped here; a touch at
        // (210,400) against image point (50,175) at scale 2 with translation (100,50) maps the
        // second point to (200,400), a distance of 10.
        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];
        float distancePow = Math.abs((point1.x -(point2.x * mScaleX + mTransX)) * (point1.x -(point2.x * mScaleX + mTransX)) +
                (point1.y - (point2.y * mScaleY + mTransY)) * (point1.y - (point2.y * mScaleY + mTransY)));
        return (float) Math.sqrt(distancePow);
    }

    /**
     * 判断点是否在圆里
     * @param touchPoint 点
     * @param point2 圆心点
     * @param radius 半径
     * @param mMatrixValue  参考的Matrix Value
     * @return 在圆里 true; 否则 false
     */
    public static boolean isInCircle(PointF touchPoint, PointF point2, float radius, float[] mMatrixValue) {
        // The radius test is inclusive, so a touch exactly 50 px away still hits.
        boolean isIn = true;
        float distance = pointToPointDistance(touchPoint, point2, mMatrixValue);
        if(distance <= radius) {
            isIn = true;
        } else {
            isIn = false;
        }
        return isIn;
    }


    /**
     * 求线的夹角
     * @param line1 第一条线
     * @param line2 第二条线
     * @return 锐角的角度
     */
    public static float acuteAngleFor2lines(Line line1, Line line2) {
        //需要的保留角
        float angle = 0;
        // Slopes come from image coordinates, and the tangent formula |(k2-k1)/(1+k1k2)| gives an
        // angle from 0 to 90; perpendicular lines make the denominator 0, the float quotient
        // becomes infinite and atan returns 90.
        float k1 = (1.0f * (line1.startPoint.y - line1.endPoint.y)) / (line1.startPoint.x - line1.endPoint.x);
        float k2 = (1.0f * (line2.startPoint.y - line2.endPoint.y)) / (line2.startPoint.x - line2.endPoint.x);
        angle = (float)Math.toDegrees(Math.atan(
                Math.abs(
                        (k2-k1) /
                        (1 + k2*k1))
        ));
        return angle;
    }

    /**
     * 求线的夹角
     * @param line1 第一条线
     * @param line2 第二条线
     * @return 带正负号的夹角角度
     */
    public static float angleFor2linesWithSymbol(Line line1, Line line2) {
        //需要的保留角
        float angle = 0;
        // Same formula without the absolute value, giving a signed angle between -90 and 90; a
        // flat line against a line of slope -0.8 gives -38.7.
        float k1 = (1.0f * (line1.startPoint.y - line1.endPoint.y)) / (line1.startPoint.x - line1.endPoint.x);
        float k2 = (1.0f * (line2.startPoint.y - line2.endPoint.y)) / (line2.startPoint.x - line2.endPoint.x);
        angle = (float)Math.toDegrees(Math.atan(
                        (k2-k1) /
                (1 + k2*k1))
        );
        return angle;
    }

    /**
     * 平移线
     * @param line 传入线
     * @param moveX X偏移
     * @param moveY Y偏移
     */
    public static void moveLine(Line line,float moveX,float moveY) {
        // Track points move with the ends so they stay on them.
        line.startPoint.x += moveX;
        line.startPoint.y += moveY;
        line.endPoint.x += moveX;
        line.endPoint.y += moveY;
        line.startTrackPoint.x += moveX;
        line.startTrackPoint.y += moveY;
        line.endTrackPoint.x += moveX;
        line.endTrackPoint.y += moveY;
    }

    /**
     * 平移点
     * @param point 传入点
     * @param moveX X偏移
     * @param moveY Y偏移
     */
    public static void movePoint(PointF point,float moveX,float moveY) {
        // Callers move an end and its track point with two separate calls.
        point.x += moveX;
        point.y += moveY;
    }

    /**
     * refresh此刻的MatrixValue
     * @param mMatrixValue MatrixValue
     * @param mMatrixValues 当前刷新的矩阵值
     */
    public static void refreshMatrixValues(MatrixValue mMatrixValue, float[] mMatrixValues) {
        // Only the scale and translation entries are copied; skew entries of the matrix are
        // ignored by this class.
        mMatrixValue.scaleX = mMatrixValues[Matrix.MSCALE_X];
        mMatrixValue.scaleY = mMatrixValues[Matrix.MSCALE_Y];
        mMatrixValue.transX = mMatrixValues[Matrix.MTRANS_X];
        mMatrixValue.transY = mMatrixValues[Matrix.MTRANS_Y];
    }

    /**
     * 两条直线的交点
     * @param outPoint 输出点，为null时新建
     * @param line1 线1
     * @param line2 线2
     * @return PointF
     */
    public static PointF lineSegmentIntersection(PointF outPoint, Line line1, Line line2) {
        // Solves y = k1x + b1 = k2x + b2 for x = (b2-b1)/(k1-k2); for a flat base line with b1 400
        // and a red line with slope -0.8 and b2 880, x is 600 and y is 400.
        float k1 = (1 * (line1.endPoint.y - line1.startPoint.y)) / (line1.endPoint.x - line1.startPoint.x);
        float k2 = (1 * (line2.endPoint.y - line2.startPoint.y)) / (line2.endPoint.x - line2.startPoint.x);
        float b1 = line1.startPoint.y - line1.startPoint.x * k1;
        float b2 = line2.startPoint.y - line2.startPoint.x * k2;
        //两线的交点
        float x = (-1) * ((b1-b2)) / (k1-k2);
        float y = k1 * x + b1;
        // A null outPoint makes the method allocate and return a new point, so results can be
        // written in place or freshly created.
        if(outPoint == null) {
            outPoint = new PointF();
        }
        outPoint.set(x, y);
        return outPoint;
    }

    /**
     * 基线与骨线是否相交
     * @param line1 线段1
     * @param line2 线段2
     * @return 相交 true; 不相交 false
     */
    public static boolean isLineSegmentIntersect(Line line1, Line line2) {
        // Passing null allocates a new point on each call, which is made on every frame from the
        // draw methods.
        PointF lineCross = null;
        boolean isIntersect = false;
        lineCross = lineSegmentIntersection(lineCross, line1, line2);
        // The crossing of the infinite lines must fall inside both segments' bounding boxes, with
        // inclusive edges.
        if(isPointInRectOfLine(lineCross, line1) && isPointInRectOfLine(lineCross, line2)) {
            isIntersect = true;
        }
        return isIntersect;
    }

    /**
     * A flat line returns 0 without dividing; any other line returns dy/dx in image coordinates.
     */
    public static float lineSlop(Line line) {
        float lineSlop = 0;
        if(line.startPoint.y == line.endPoint.y) {
            lineSlop = 0;
        } else {
            lineSlop = (line.endPoint.y - line.startPoint.y) /
                    (line.endPoint.x - line.startPoint.x);
        }
        return lineSlop;
    }

    /**
     * Inclusive box test on image coordinates; for a flat segment the point's y must equal the
     * line's y exactly, which holds for crossings computed from that line's own equation.
     */
    public static boolean isPointInRectOfLine(PointF point, Line line) {
        boolean isPointXIn = false;
        boolean isPointYIn = false;
        boolean isPointInRect = false;

        float maxX = Math.max(line.startPoint.x, line.endPoint.x);
        float maxY = Math.max(line.startPoint.y, line.endPoint.y);
        float minX = Math.min(line.startPoint.x, line.endPoint.x);
        float minY = Math.min(line.startPoint.y, line.endPoint.y);

        if(point.x >= minX && point.x <= maxX) {
            isPointXIn = true;
        }
        if(point.y >= minY && point.y <= maxY) {
            isPointYIn = true;
        }

        isPointInRect = isPointXIn && isPointYIn;
        return isPointInRect;
    }

    /**
     * 设置角度文字的Y坐标
     * @param textAngleY 文字的Y坐标
     */
    public void setTextY(float textAngleY) {
        // Sets the y at which onDraw draws the readout text.
        this.textAngleY = textAngleY;
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, which truncates to 28.
     */
    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 0 selects the left label in the readout; any other value selects the right label.
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setDoDelete(boolean doDelete) {
        this.doDelete = doDelete;
    }

    public boolean getDoDelete() {
        return doDelete;
    }

    /**
     * Arms the delete icon when the press lands within 50 screen px of any of the six track
     * points, and returns true in every case.
     */
    public boolean onLongPress(MotionEvent event, float[] mMatrixValue) {
        float rawX = event.getX();
        float rawY = event.getY();

        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];

        double distanceOne = Math.abs(Math.sqrt(Math.pow(rawX - (mLineBase.startTrackPoint.x * mScaleX + mTransX), 2) +
                Math.pow(rawY - (mLineBase.startTrackPoint.y * mScaleY + mTransY), 2) ));
        double distanceTwo = Math.abs(Math.sqrt(Math.pow(rawX - (mLineBase.endTrackPoint.x * mScaleX + mTransX), 2) +
                Math.pow(rawY - (mLineBase.endTrackPoint.y * mScaleY + mTransY), 2) ));

        double distanceThree = Math.abs(Math.sqrt(Math.pow(rawX - (mLineBoneTop.startTrackPoint.x * mScaleX + mTransX), 2) +
                Math.pow(rawY - (mLineBoneTop.startTrackPoint.y * mScaleY + mTransY), 2) ));
        double distanceFour = Math.abs(Math.sqrt(Math.pow(rawX - (mLineBoneTop.endTrackPoint.x * mScaleX + mTransX), 2) +
                Math.pow(rawY - (mLineBoneTop.endTrackPoint.y * mScaleY + mTransY), 2) ));

        double distanceFive = Math.abs(Math.sqrt(Math.pow(rawX - (mLineCartilage.startTrackPoint.x * mScaleX + mTransX), 2) +
                Math.pow(rawY - (mLineCartilage.startTrackPoint.y * mScaleY + mTransY), 2) ));
        double distanceSix = Math.abs(Math.sqrt(Math.pow(rawX - (mLineCartilage.endTrackPoint.x * mScaleX + mTransX), 2) +
                Math.pow(rawY - (mLineCartilage.endTrackPoint.y * mScaleY + mTransY), 2) ));

        // Far from all track points: nothing is armed and no icon is created.
        if(distanceOne > ConfigHipJoint.TOUCH_TRACKBALL_RADIUS
                && distanceTwo > ConfigHipJoint.TOUCH_TRACKBALL_RADIUS
                && distanceThree > ConfigHipJoint.TOUCH_TRACKBALL_RADIUS
                && distanceFour > ConfigHipJoint.TOUCH_TRACKBALL_RADIUS
                && distanceFive > ConfigHipJoint.TOUCH_TRACKBALL_RADIUS
                && distanceSix > ConfigHipJoint.TOUCH_TRACKBALL_RADIUS ) {
            return true;
        } else {
            // A new icon is decoded on every arming; its point is pointDelete, so later position
            // updates go through this shared point.
            pointDelete = new PointF();
            deleteBall = new DeleteIcons(mContext,R.drawable.delete_icon,pointDelete);
            canDelete = true;
            // The id becomes 1 only when the press is far from the base line start and near its
            // end; a press near the start or near any red or green track point leaves it 0,
            // pinning the icon to the base line start.
            deleteBallID = 0;
            if(distanceOne > ConfigHipJoint.TOUCH_TRACKBALL_RADIUS
                    && distanceTwo <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS) {
                deleteBallID = 1;
            }
        }
        return true;
    }

    /**
     * Draws only while armed; the icon follows the chosen base line track point as that point
     * moves.
     */
    private void drawDeleteBall(Canvas canvas, float[] mMatrixValue) {
        if(!canDelete) {
            return;
         }

        float mScaleX = mMatrixValue[Matrix.MSCALE_X];
        float mScaleY = mMatrixValue[Matrix.MSCALE_Y];
        float mTransX = mMatrixValue[Matrix.MTRANS_X];
        float mTransY = mMatrixValue[Matrix.MTRANS_Y];

        // Writing through deleteBall updates pointDelete, because both refer to the same PointF.
        if(deleteBallID == 0) {
            deleteBall.setX(mLineBase.startTrackPoint.x);
            deleteBall.setY(mLineBase.startTrackPoint.y);
        } else {
            deleteBall.setX(mLineBase.endTrackPoint.x);
            deleteBall.setY(mLineBase.endTrackPoint.y);
        }
        float deleteX = pointDelete.x * mScaleX + mTransX;
        float deleteY = pointDelete.y * mScaleY + mTransY;
        // The bitmap width is used for both offsets, which centres a square icon on the track
        // point.
        float left = deleteX - deleteBall.getWidthOfBall()/2;
        float top = deleteY - deleteBall.getWidthOfBall()/2;
        canvas.drawBitmap(deleteBall.getBitmap(),left,top,endPoints);
    }

    private Paint endPoints;

    /**
     * Picks what the gesture will move, checking the delete icon first and then the hit targets in
     * a fixed priority order.
     */
    private boolean actionDown(float[] mMatrixValues) {
        float mScaleX = mMatrixValues[Matrix.MSCALE_X];
        float mScaleY = mMatrixValues[Matrix.MSCALE_Y];
        float mTransX = mMatrixValues[Matrix.MTRANS_X];
        float mTransY = mMatrixValues[Matrix.MTRANS_Y];

        // Distances in screen px from the touch to the two base line track points, used only for
        // the delete check.
        double distanceOne = Math.abs(Math.sqrt(Math.pow(mTouchPoint.x - (mLineBase.startTrackPoint.x * mScaleX + mTransX), 2) +
                Math.pow(mTouchPoint.y - (mLineBase.startTrackPoint.y * mScaleY + mTransY), 2) ));
        double distanceTwo = Math.abs(Math.sqrt(Math.pow(mTouchPoint.x - (mLineBase.endTrackPoint.x * mScaleX + mTransX), 2) +
                Math.pow(mTouchPoint.y - (mLineBase.endTrackPoint.y * mScaleY + mTransY), 2) ));

        // When armed, a tap within 50 px of the base line end that holds the icon swaps in the
        // pressed bitmap and sets doDelete.
        if(canDelete) {
            if(deleteBallID == 0 & distanceOne <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS) {
                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                doDelete = true;
            } else if(deleteBallID == 1 & distanceTwo <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS) {
                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                doDelete = true;
            }
        }
        // Every down disarms, so the icon disappears after the next touch whether or not it was
        // tapped.
        canDelete = false;

        // Track points are tested before line bodies, so a touch near an end drags that end
        // instead of moving the whole line; ties go to the base line first, then red, then green.
        if(isInCircle(mTouchPoint, mLineBase.startTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, mMatrixValues)) {
            mTouchType = TOUCHTYPE.DRAG_BASELINE_STARTPOINT;
        } else if(isInCircle(mTouchPoint, mLineBase.endTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, mMatrixValues)) {
            mTouchType = TOUCHTYPE.DRAG_BASELINE_ENDPOINT;
        } else if(isInCircle(mTouchPoint, mLineBoneTop.startTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, mMatrixValues)) {
            mTouchType = TOUCHTYPE.DRAG_BONETOPLINE_STARTPOINT;
        } else if(isInCircle(mTouchPoint, mLineBoneTop.endTrackPoint ,ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, mMatrixValues)) {
            mTouchType = TOUCHTYPE.DRAG_BONETOPLINE_ENDPOINT;
        } else if(isInCircle(mTouchPoint, mLineCartilage.startTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, mMatrixValues)) {
            mTouchType = TOUCHTYPE.DRAG_CARTILAGELINE_STARTPOINT;
        } else if(isInCircle(mTouchPoint, mLineCartilage.endTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, mMatrixValues)) {
            mTouchType = TOUCHTYPE.DRAG_CARTILAGELINE_ENDPOINT;
        } else if(isOnTheLine(mTouchPoint, mLineBase, ConfigHipJoint.TOUCH_LINE_WIDTH, mMatrixValues)) {
            mTouchType = TOUCHTYPE.MOVE_BASELINE;
        } else if(isOnTheLine(mTouchPoint, mLineBoneTop, ConfigHipJoint.TOUCH_LINE_WIDTH, mMatrixValues)) {
            mTouchType = TOUCHTYPE.MOVE_BONETOPLINE;
        } else if(isOnTheLine(mTouchPoint, mLineCartilage, ConfigHipJoint.TOUCH_LINE_WIDTH, mMatrixValues)){
            mTouchType = TOUCHTYPE.MOVE_CARTILAGELINE;
        }
        else {
            // A touch that hits nothing clears the type, so later moves change nothing and the
            // event is not consumed.
            mTouchType = TOUCHTYPE.NONE;
            return false;
        }
        return true;
    }

    /**
     * The arguments are deltas already in image units, applied the same way to ends and track
     * points.
     */
    private boolean actionMove(float currentX, float currentY) {
        // Moving the base line moves all three lines together; translation keeps the slopes, so
        // the angles stay the same and are not recomputed.
        if(mTouchType == TOUCHTYPE.MOVE_BASELINE) {
            moveLine(mLineBase,currentX,currentY);
            moveLine(mLineBoneTop,currentX,currentY);
            moveLine(mLineCartilage,currentX,currentY);
            lineSegmentIntersection(mLineIntersectionAlpha,mLineBase,mLineBoneTop);
            lineSegmentIntersection(mLineIntersectionBeta,mLineBase,mLineCartilage);
        } else if(mTouchType == TOUCHTYPE.MOVE_BONETOPLINE) {
            moveLine(mLineBoneTop,currentX,currentY);
            lineSegmentIntersection(mLineIntersectionAlpha,mLineBase,mLineBoneTop);
        } else if(mTouchType == TOUCHTYPE.MOVE_CARTILAGELINE) {
            moveLine(mLineCartilage,currentX,currentY);
            lineSegmentIntersection(mLineIntersectionBeta,mLineBase,mLineCartilage);
        } else if(mTouchType == TOUCHTYPE.DRAG_BASELINE_STARTPOINT) {
            movePoint(mLineBase.startPoint,currentX,currentY);
            movePoint(mLineBase.startTrackPoint,currentX,currentY);
            lineSegmentIntersection(mLineIntersectionAlpha,mLineBase,mLineBoneTop);
            lineSegmentIntersection(mLineIntersectionBeta,mLineBase,mLineCartilage);
            mAlpha = acuteAngleFor2lines(mLineBase, mLineBoneTop);
            mBeta = acuteAngleFor2lines(mLineBase, mLineCartilage);
        } else if(mTouchType == TOUCHTYPE.DRAG_BASELINE_ENDPOINT) {
            movePoint(mLineBase.endPoint,currentX,currentY);
            movePoint(mLineBase.endTrackPoint,currentX,currentY);
            lineSegmentIntersection(mLineIntersectionAlpha,mLineBase,mLineBoneTop);
            lineSegmentIntersection(mLineIntersectionBeta,mLineBase,mLineCartilage);
            mAlpha = acuteAngleFor2lines(mLineBase, mLineBoneTop);
            mBeta = acuteAngleFor2lines(mLineBase, mLineCartilage);
        } else if(mTouchType == TOUCHTYPE.DRAG_BONETOPLINE_STARTPOINT) {
            // Dragging a red line end changes its slope; β is recomputed too, though it depends
            // only on the base and green lines.
            movePoint(mLineBoneTop.startPoint,currentX,currentY);
            movePoint(mLineBoneTop.startTrackPoint,currentX,currentY);
            lineSegmentIntersection(mLineIntersectionAlpha,mLineBase,mLineBoneTop);
            mAlpha = acuteAngleFor2lines(mLineBase, mLineBoneTop);
            mBeta = acuteAngleFor2lines(mLineBase, mLineCartilage);
        } else if(mTouchType == TOUCHTYPE.DRAG_BONETOPLINE_ENDPOINT) {
            movePoint(mLineBoneTop.endPoint,currentX,currentY);
            movePoint(mLineBoneTop.endTrackPoint,currentX,currentY);
            lineSegmentIntersection(mLineIntersectionAlpha,mLineBase,mLineBoneTop);
            mAlpha = acuteAngleFor2lines(mLineBase, mLineBoneTop);
            mBeta = acuteAngleFor2lines(mLineBase, mLineCartilage);
        } else if(mTouchType ==TOUCHTYPE.DRAG_CARTILAGELINE_STARTPOINT) {
            // Dragging a green line end recomputes its crossing and β, and also refreshes α.
            movePoint(mLineCartilage.startPoint,currentX,currentY);
            movePoint(mLineCartilage.startTrackPoint,currentX,currentY);
            lineSegmentIntersection(mLineIntersectionBeta,mLineBase,mLineCartilage);
            mBeta = acuteAngleFor2lines(mLineBase, mLineCartilage);
            mAlpha = acuteAngleFor2lines(mLineBase, mLineBoneTop);
        } else if(mTouchType == TOUCHTYPE.DRAG_CARTILAGELINE_ENDPOINT) {
            movePoint(mLineCartilage.endPoint,currentX,currentY);
            movePoint(mLineCartilage.endTrackPoint,currentX,currentY);
            lineSegmentIntersection(mLineIntersectionBeta,mLineBase,mLineCartilage);
            mBeta = acuteAngleFor2lines(mLineBase, mLineCartilage);
            mAlpha = acuteAngleFor2lines(mLineBase, mLineBoneTop);
        } else {
            return false;
        }
        return true;
    }
    /**
     * Ends the gesture without consuming it and leaves the selected type in place until the next
     * down.
     */
    private boolean actionUp() {
        return false;
    }

    /**
     * Holds the delete icon bitmap and a position shared by reference with the caller's PointF.
     */
    private static class DeleteIcons {

        PointF point;

        Bitmap bitmap;

        Context mContext;

        private DeleteIcons(Context context,int resourceId, PointF point) {
            // Decodes the bitmap from the resource as soon as the icon is created.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            this.mContext = context;
            this.point = point;
        }

        /**
         * Used as both width and height when centring the icon.
         */
        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Replaces the current bitmap with a newly decoded one, used to show the pressed state.
         */
        public void setDeleteBitmap(int resourceId) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
        }

        private float getX() {
            return point.x;
        }

        /**
         * Writes into the shared point, so the owner sees the new x immediately.
         */
        private void setX(float x) {
            point.x = x;
        }

        private float getY() {
            return point.y;
        }

        private void setY(float y) {
            point.y = y;
        }

    }

}
