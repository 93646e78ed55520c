/*
 * Draws and edits an angle measurement on top of a zoomable image. Three points (two arm ends and
 * a peak) are stored in image coordinates and mapped to the screen on every call through the
 * matrix values passed in: indices 0 and 4 are the x and y scale, and 2 and 5 the x and y
 * translation. init must run first, then startAngle or startImportAngle places the points; after
 * that the host forwards touch and long-press events and calls onDraw. A touch picks a handle or
 * the triangle interior, moves points while clamping them to the visible area, and recomputes the
 * angle, which onDraw shows as an arc at the peak plus a text label. A long press on the peak
 * shows a delete icon, and a later touch on it sets a flag the host reads through getDoDelete.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;

import java.util.ArrayList;
import java.util.List;

public class AngleView {
    private Paint mPaintLine;
    private Paint mPaintDotLine;
    private Paint mPaintBall;
    private Paint mPaintText;
    private boolean mDrawDotLine;

    private Triangle mTriangle;
    private Path mPath = new Path();
    private Context mContext;

    /**
     * Angle at the peak in whole degrees, 0 to 180, measured in screen space; it is overwritten on
     * every drag move and in every onDraw.
     */
    private int mAngle;
    /**
     * Handle circle radius in screen pixels; a touch within mRadius + 20 (30 px) of a point counts
     * as a hit on it.
     */
    private int mRadius = 10;
    /**
     * Current drag target, one of the Triangle DRAG_ codes; -1 equals DRAG_NONE.
     */
    private int mDragPoint = -1;
    private float mLastX;
    private float mLastY;

    /**
     * The drag methods divide this by the y scale and subtract it from a dragged point's y; init
     * sets it to 0 and nothing here changes it.
     */
    private int mOffsetY;//  图像初始位移 y（y 轴移动）

    /**
     * Image-space positions of the canvas right and bottom edges, used as upper clamp bounds;
     * while either is not positive, drag clamping is skipped.
     */
    private float imgWidth = -1;
    private float imgHeight = -1;

    private boolean doDelete;

    private int color;
    private String angleTextNum;

    /**
     * Given in dp; init converts it to pixels for the line and dashed paints.
     */
    private int mStrokeWidth = 1;
    /**
     * Reference vector along +x that drawArc uses to measure each arm's direction from the
     * horizontal.
     */
    private PointF mPointHorizontal = new PointF(100, 0);
    private PointF mPointOrigin = new PointF(0, 0);
    /**
     * Arm vectors relative to the peak in screen pixels, refilled by drawArc on each frame.
     */
    private PointF mPointLeftNew = new PointF(0, 0);
    private PointF mPointRightNew = new PointF(0, 0);

    private float textAngleY;

    /**
     * Set by a long press on the peak and cleared on the next touch-down hit test; gates both
     * drawing the delete icon and its hit test.
     */
    private boolean canDelete = false;
    /**
     * 1 places the delete icon on the left arm end, 0 on the right.
     */
    private int deleteBallID;

    private DeleteIcons deleteBall;
    /**
     * The same PointF object that DeleteIcons holds, so moving the icon updates this point.
     */
    private PointF pointDelete;
    private Paint endPoints;
    private int canvasWidth;
    private int canvasHeight;

    /**
     * Distance of the angle label from the canvas right edge: 270 or 455 px.
     */
    private int mTextOffsetX;


    /**
     * Holds the three points in image coordinates; the DRAG_ codes are per-instance fields
     * compared against mDragPoint.
     */
    class Triangle {
        public int DRAG_NONE = -1;
        public int DRAG_LEFT = 0;
        public int DRAG_PEAK = 1;
        public int DRAG_RIGHT = 2;
        public int DRAG_TRIANGLE = 3;

        PointF mEndPointLeft;
        PointF mPointPeak;
        PointF mEndPointRight;
    }

    /**
     * Bitmap for the delete icon plus the point it is drawn at, kept in image coordinates by
     * drawDeleteAngle.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        PointF point;

        /**
         * Stores p itself, so setX and setY write through to the caller's PointF.
         */
        private DeleteIcons(Context context, int Id, PointF p) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), Id);
            mContext = context;
            point = p;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Replaces the bitmap; canDrag uses this to switch to the second drawable once the icon is
         * touched.
         */
        public void setDeleteBitmap(int Id) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), Id);
        }

        private float getX() {
            return point.x;
        }

        private float getY() {
            return point.y;
        }

        private void setX(float x) {
            point.x = x;
        }

        private void setY(float y) {
            point.y = y;
        }

    }

    /**
     * Must run before any other method: it creates the Triangle and the paints that every draw and
     * touch path dereferences.
     */
    public void init(Context context) {
        mContext = context;
        mTriangle = new Triangle();

        mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setTextAlign(Paint.Align.CENTER);
        mPaintLine.setColor(Color.GREEN);
        mPaintLine.setTextSize(18);
        mPaintLine.setStrokeWidth(dip2px(mContext, mStrokeWidth));

        mPaintBall = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBall.setColor(Color.RED);
        mPaintBall.setTextSize(18);

        mPaintDotLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintDotLine.setColor(Color.YELLOW);
        // Dashes and gaps are 15 px each.
        mPaintDotLine.setPathEffect(new DashPathEffect(new float[]{15, 15}, 0));// 设置虚线
        mPaintDotLine.setStrokeWidth(dip2px(mContext, mStrokeWidth));

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setTextSize(40);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setColor(Color.GREEN);

        endPoints = new Paint();

        mOffsetY = 0;
    }

    /**
     * Places a default triangle in the middle of the current view: screen positions are chosen as
     * fractions of w and h, then converted to image coordinates with (screen - offset) / scale.
     */
    public void startAngle(int w, int h, float[] matrix, boolean show_reportBtn) {//左上角为原点
        float width = w;
        float height = h;
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        // With w 900, h 600 and an identity matrix, the peak is (450, 200), the left end (300,
        // 300) and the right end (600, 300), giving a first angle of 112 degrees; h / 3 and h / 2
        // are integer divisions and the y results are truncated to int.
        PointF pointPeak = new PointF(((width / 2) - mOffSetX) / mScaleX, (int) (((h / 3) - mOffSetY) / mScaleY));//peak point
        PointF pointLeft = new PointF(((width / 3) - mOffSetX) / mScaleX, (int) (((h / 2) - mOffSetY) / mScaleY));//left point
        PointF pointRight = new PointF(((width / 1.5f) - mOffSetX) / mScaleX, (int) (((h / 2) - mOffSetY) / mScaleY));//right point
        mTriangle.mPointPeak = pointPeak;
        mTriangle.mEndPointLeft = pointLeft;
        mTriangle.mEndPointRight = pointRight;
        // The canvas right and bottom edges expressed in image units, used as upper bounds when
        // dragging.
        imgWidth = (width - mOffSetX) / mScaleX;//变量小数
        imgHeight = (height - mOffSetY) / mScaleY;

        canvasWidth = w;
        canvasHeight = h;

        setTextOffsetX(show_reportBtn);
    }


    /**
     * Restores an angle whose points are already in image coordinates, so they are stored as
     * given; the label offset is fixed at 270 px.
     */
    public void startImportAngle(int w, int h, float[] matrix, float peakX, float peakY,
                                 float leftX, float leftY, float rightX, float rightY) {
        canvasWidth = w;
        canvasHeight = h;
        PointF pointPeak = new PointF(peakX, peakY);//peak point
        PointF pointLeft = new PointF(leftX, leftY);//left point
        PointF pointRight = new PointF(rightX, rightY);//right point
        mTriangle.mPointPeak = pointPeak;
        mTriangle.mEndPointLeft = pointLeft;
        mTriangle.mEndPointRight = pointRight;

        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        imgWidth = (w - mOffSetX) / mScaleX;//变量小数
        imgHeight = (h - mOffSetY) / mScaleY;

        mTextOffsetX = 270;
    }

    /**
     * Returns true while a handle or the triangle is being dragged, so the caller can tell whether
     * this angle took the event.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrix) {
        float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // canDrag sets mDragPoint; on a miss it becomes DRAG_NONE, and later moves change
                // nothing.
                if (canDrag(eventX, eventY, matrix)) {
                    // Saved so that ACTION_MOVE can turn absolute positions into a per-event delta
                    // for dragging the whole triangle.
                    mLastX = eventX;
                    mLastY = eventY;

                    if (mDragPoint == mTriangle.DRAG_TRIANGLE) {
                        mDrawDotLine = true;

                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (mDragPoint == mTriangle.DRAG_LEFT) {       // 拖动左端点
                    dragLeftPoint(eventX, eventY, matrix);
                    mAngle = calculateAngle(matrix);
                } else if (mDragPoint == mTriangle.DRAG_PEAK) {    // 拖动顶端点
                    dragPeakPoint(eventX, eventY, matrix);
                    mAngle = calculateAngle(matrix);
                } else if (mDragPoint == mTriangle.DRAG_RIGHT) { // 拖动右端点
                    dragRightPoint(eventX, eventY, matrix);
                    mAngle = calculateAngle(matrix);
                } else if (mDragPoint == mTriangle.DRAG_TRIANGLE) {  // 拖动整个三角形
                    // A whole-triangle drag moves by the screen delta since the previous event,
                    // not to the finger position.
                    dragTriangle(eventX - mLastX, eventY - mLastY, matrix);
                    mAngle = calculateAngle(matrix);
                }
                // Updated on every move, even with no target, so each delta covers one event only.
                mLastX = eventX;
                mLastY = eventY;
                break;
            case MotionEvent.ACTION_UP:
                // Hides the dashed base line and ends the drag.
                mDrawDotLine = false;
                mDragPoint = mTriangle.DRAG_NONE;
                break;
        }
        return mDragPoint != mTriangle.DRAG_NONE;
    }

    /**
     * Maps all three points to screen space first, so with unequal x and y scales the angle
     * reported is the one seen on screen, not the one in image units.
     */
    private int calculateAngle(float[] matrix) {
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];
        PointF mPeak = new PointF(mTriangle.mPointPeak.x * mScaleX + mOffSetX, mTriangle.mPointPeak.y * mScaleY + mOffSetY);
        PointF mLeft = new PointF(mTriangle.mEndPointLeft.x * mScaleX + mOffSetX, mTriangle.mEndPointLeft.y * mScaleY + mOffSetY);
        PointF mRight = new PointF(mTriangle.mEndPointRight.x * mScaleX + mOffSetX, mTriangle.mEndPointRight.y * mScaleY + mOffSetY);
        int reportAngle = calculateAngleWithVector(mPeak, mLeft, mRight);
        return reportAngle;
    }

    /**
     * Puts the left end under the finger: the screen point is converted to image coordinates,
     * truncated to int, then clamped between the image-space positions of the canvas edges.
     */
    private void dragLeftPoint(float x, float y, float[] matrix) {
        float x1 = x;
        float y1 = y;

        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];
        mTriangle.mEndPointLeft.x = (int) ((x1 - mOffSetX) / mScaleX);
        mTriangle.mEndPointLeft.y = (int) ((int) (y1 - mOffSetY) / mScaleY - mOffsetY / mScaleY);

        if (imgWidth > 0 && imgHeight > 0) {
            // With scale 2, x offset 100 and width 900, the allowed x range is -50 to 400 image
            // units, which is screen 0 to 900.
            mTriangle.mEndPointLeft.x = (float) (Math.max((0 - mOffSetX) / mScaleX, Math.min(mTriangle.mEndPointLeft.x, imgWidth)));//左边端点拖动范围
            mTriangle.mEndPointLeft.y = (float) (Math.max((0 - mOffSetY) / mScaleY, Math.min(mTriangle.mEndPointLeft.y, imgHeight)));
        }
    }

    /**
     * Same mapping and clamping as dragLeftPoint, applied to the peak and without the int
     * truncation.
     */
    private void dragPeakPoint(float x, float y, float[] matrix) {//peak point location
        float x1 = x;
        float y1 = y;
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];
        mTriangle.mPointPeak.x = (x1 - mOffSetX) / mScaleX;
        mTriangle.mPointPeak.y = (y1 - mOffSetY) / mScaleY - mOffsetY / mScaleY;

        if (imgWidth > 0 && imgHeight > 0) {
            mTriangle.mPointPeak.x = (float) (Math.max((0 - mOffSetX) / mScaleX, Math.min(mTriangle.mPointPeak.x, imgWidth)));//顶点拖动范围
            mTriangle.mPointPeak.y = (float) (Math.max((0 - mOffSetY) / mScaleY, Math.min(mTriangle.mPointPeak.y, imgHeight)));
        }
    }

    /**
     * Right-end counterpart of dragPeakPoint.
     */
    private void dragRightPoint(float x, float y, float[] matrix) {
        float x1 = x;
        float y1 = y;
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];
        mTriangle.mEndPointRight.x = (x1 - mOffSetX) / mScaleX;
        mTriangle.mEndPointRight.y = (y1 - mOffSetY) / mScaleY - mOffsetY / mScaleY;

        if (imgWidth > 0 && imgHeight > 0) {
            mTriangle.mEndPointRight.x = (float) (Math.max((0 - mOffSetX) / mScaleX, Math.min(mTriangle.mEndPointRight.x, imgWidth)));//右边端点拖动范围
            mTriangle.mEndPointRight.y = (float) (Math.max((0 - mOffSetY) / mScaleY, Math.min(mTriangle.mEndPointRight.y, imgHeight)));
        }
    }

    /**
     * x and y are screen deltas; dividing by the scale gives the image-space shift applied to all
     * three points.
     */
    private void dragTriangle(float x, float y, float[] matrix) {
        float moveX = x;
        float moveY = y;
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        mTriangle.mEndPointRight.x += moveX / mScaleX; // 右点
        mTriangle.mEndPointRight.y += moveY / mScaleY;// 跟手移动

        mTriangle.mEndPointLeft.x += moveX / mScaleX;  // 左点
        mTriangle.mEndPointLeft.y += moveY / mScaleY;// 跟手移动

        mTriangle.mPointPeak.x += moveX / mScaleX;   // 顶点
        mTriangle.mPointPeak.y += moveY / mScaleY;// 跟手移动

        // Each point is clamped on its own, so near an edge a pinned point stops while the others
        // keep moving, and the shape changes.
        if (imgWidth > 0 && imgHeight > 0) {
            mTriangle.mEndPointRight.x = (float) (Math.max((0 - mOffSetX) / mScaleX, Math.min(mTriangle.mEndPointRight.x, imgWidth)));//右边端点拖动范围
            mTriangle.mEndPointRight.y = (float) (Math.max((0 - mOffSetY) / mScaleY, Math.min(mTriangle.mEndPointRight.y, imgHeight)));//跟手移动

            mTriangle.mEndPointLeft.x = (float) (Math.max((0 - mOffSetX) / mScaleX, Math.min(mTriangle.mEndPointLeft.x, imgWidth)));//左边端点拖动范围
            mTriangle.mEndPointLeft.y = (float) (Math.max((0 - mOffSetY) / mScaleY, Math.min(mTriangle.mEndPointLeft.y, imgHeight)));//跟手移动

            mTriangle.mPointPeak.x = (float) (Math.max((0 - mOffSetX) / mScaleX, Math.min(mTriangle.mPointPeak.x, imgWidth)));//顶点拖动范围
            mTriangle.mPointPeak.y = (float) (Math.max((0 - mOffSetY) / mScaleY, Math.min(mTriangle.mPointPeak.y, imgHeight)));//跟手移动
        }
    }

    /**
     * Hit-tests a touch in screen space and records the target in mDragPoint; it also handles a
     * pending touch on the delete icon.
     */
    private boolean canDrag(float x, float y, float[] matrix) {
        float eventX = x;
        float eventY = y;
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];
        double distanceToLeft = Math.abs(Math.sqrt(Math.pow(eventX - (mTriangle.mEndPointLeft.x * mScaleX + mOffSetX), 2) + Math.pow(eventY - (mTriangle.mEndPointLeft.y * mScaleY + mOffSetY), 2)));
        double distanceToRight = Math.abs(Math.sqrt(Math.pow(eventX - (mTriangle.mEndPointRight.x * mScaleX + mOffSetX), 2) + Math.pow(eventY - (mTriangle.mEndPointRight.y * mScaleY + mOffSetY), 2)));
        double distanceToPeak = Math.abs(Math.sqrt(Math.pow(eventX - (mTriangle.mPointPeak.x * mScaleX + mOffSetX), 2) + Math.pow(eventY - (mTriangle.mPointPeak.y * mScaleY + mOffSetY), 2)));
        // Triangle corners in screen pixels, used for the inside test.
        List<PointF> polygon = new ArrayList<>();
        PointF pointLeft = new PointF(mTriangle.mEndPointLeft.x * mScaleX + mOffSetX, mTriangle.mEndPointLeft.y * mScaleY + mOffSetY);
        PointF pointRight = new PointF(mTriangle.mEndPointRight.x * mScaleX + mOffSetX, mTriangle.mEndPointRight.y * mScaleY + mOffSetY);
        PointF pointPeak = new PointF(mTriangle.mPointPeak.x * mScaleX + mOffSetX, mTriangle.mPointPeak.y * mScaleY + mOffSetY);

        polygon.add(pointLeft);
        polygon.add(pointRight);
        polygon.add(pointPeak);

        // While the delete icon is shown, a touch within 30 px of the arm end that carries it
        // swaps the bitmap and sets doDelete for the host; the touch then still goes on to the
        // drag checks.
        if (canDelete) {
            boolean doDeleteLeft = false;
            boolean doDeleteRight = false;

            if (deleteBallID == 1) {
                doDeleteLeft = true;
            }

            if (deleteBallID == 0) {
                doDeleteRight = true;
            }

            if (doDeleteLeft & distanceToLeft <= mRadius + 20) {
                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                doDelete = true;
            } else if (doDeleteRight & distanceToRight <= mRadius + 20) {
                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                doDelete = true;
            }
        }


        // Cleared on every touch-down, so the icon disappears on the next draw whether or not it
        // was hit.
        canDelete = false;
        // The order sets priority where hit circles overlap: left end, then peak, then right end,
        // then the inside of the triangle.
        if (distanceToLeft <= mRadius + 20) {
            mDragPoint = mTriangle.DRAG_LEFT;
            return true;
        } else if (distanceToPeak <= mRadius + 20) {
            mDragPoint = mTriangle.DRAG_PEAK;
            return true;
        } else if (distanceToRight <= mRadius + 20) {
            mDragPoint = mTriangle.DRAG_RIGHT;
            return true;
        } else
            if (isPointInPolygon(new PointF(eventX, eventY), polygon)) {
            mDragPoint = mTriangle.DRAG_TRIANGLE;
            mDrawDotLine = true;
            return true;
        } else {
            mDragPoint = mTriangle.DRAG_NONE;
            return false;
        }

    }

    /**
     * Recomputes the angle with the current matrix on each frame, so zoom and pan show without a
     * touch; drawArc reads mAngle, so this must come first.
     */
    public void onDraw(Canvas canvas, float[] matrix, double scalePxToCm) {
        mAngle = calculateAngle(matrix);
        drawPath(canvas, matrix);
        drawBall(canvas, matrix); // 画三个圆点
        drawArc(canvas, matrix);
        drawDeleteAngle(canvas, matrix);

        // The dashed line joins the two arm ends only while the whole triangle is being dragged.
        if (mDrawDotLine) {
            drawDotLine(canvas, matrix);
        }

        // The label sits at canvasWidth - mTextOffsetX, on the baseline set by setTextY.
        canvas.drawText(mContext.getString(R.string.angle) + " " + mAngle + "°", canvasWidth - mTextOffsetX, textAngleY, mPaintText);
    }

    private void drawPath(Canvas canvas, float[] matrix) {
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        // Open path from left end to peak to right end with no closing segment, so only the two
        // arms are stroked.
        mPath.reset();
        mPath.moveTo(mTriangle.mEndPointLeft.x * mScaleX + mOffSetX, mTriangle.mEndPointLeft.y * mScaleY + mOffSetY);//left point
        mPath.lineTo(mTriangle.mPointPeak.x * mScaleX + mOffSetX, mTriangle.mPointPeak.y * mScaleY + mOffSetY);////peak point
        mPath.lineTo(mTriangle.mEndPointRight.x * mScaleX + mOffSetX, mTriangle.mEndPointRight.y * mScaleY + mOffSetY);//right point

        canvas.drawPath(mPath, mPaintLine);
    }

    // 画圆点
    private void drawBall(Canvas canvas, float[] matrix) {
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        // Handles are white unfilled circles of radius mRadius screen pixels, centred on each
        // point.
        mPaintBall.setColor(Color.WHITE);
        mPaintBall.setStyle(Paint.Style.STROKE);

        canvas.drawCircle(mTriangle.mEndPointLeft.x * mScaleX + mOffSetX, mTriangle.mEndPointLeft.y * mScaleY + mOffSetY, mRadius, mPaintBall);
        canvas.drawCircle(mTriangle.mPointPeak.x * mScaleX + mOffSetX, mTriangle.mPointPeak.y * mScaleY + mOffSetY, mRadius, mPaintBall);
        canvas.drawCircle(mTriangle.mEndPointRight.x * mScaleX + mOffSetX, mTriangle.mEndPointRight.y * mScaleY + mOffSetY, mRadius, mPaintBall);

    }


    private void drawPeakBall(Canvas canvas, float[] matrix) {
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];
    }

    // 画角度值
    private void drawAngleText(Canvas canvas, float[] matrix) {
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        mPaintBall.setColor(Color.RED);

        canvas.drawText(mAngle + "°", 100, 100, mPaintBall);

    }

    /**
     * Draws a 50 px radius arc at the peak that spans the measured angle. Canvas arcs start at 3
     * o'clock and run clockwise with y pointing down, so each arm's unsigned 0 to 180 direction
     * from +x needs a sign, and the sweep direction must be chosen.
     */
    private void drawArc(Canvas canvas, float[] matrix) {
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        // Saving and restoring around the translate keeps later drawing in unshifted screen
        // coordinates; the translate moves the origin to the peak, so the arm vectors and the arc
        // oval are relative to it.
        canvas.save();
        canvas.translate(mTriangle.mPointPeak.x * mScaleX + mOffSetX, mTriangle.mPointPeak.y * mScaleY + mOffSetY);
        mPointLeftNew.x = (mTriangle.mEndPointLeft.x * mScaleX + mOffSetX) - (mTriangle.mPointPeak.x * mScaleX + mOffSetX);
        mPointLeftNew.y = (mTriangle.mEndPointLeft.y * mScaleY + mOffSetY) - (mTriangle.mPointPeak.y * mScaleY + mOffSetY);
        mPointRightNew.x = (mTriangle.mEndPointRight.x * mScaleX + mOffSetX) - (mTriangle.mPointPeak.x * mScaleX + mOffSetX);
        mPointRightNew.y = (mTriangle.mEndPointRight.y * mScaleY + mOffSetY) - (mTriangle.mPointPeak.y * mScaleY + mOffSetY);
        PointF mPointHorizontalNew = new PointF(mPointHorizontal.x, 0);
        int angleLeft = calculateAngleWithVector(mPointOrigin, mPointHorizontalNew, mPointLeftNew);
        int angleRight = calculateAngleWithVector(mPointOrigin, mPointHorizontalNew, mPointRightNew);
        int angle = mAngle;

        // An arm above the peak (y <= 0) gets a negative start angle, and the branches flip the
        // sweep sign so the arc runs from the left arm to the right arm through the interior.
        // Example: arms (-150, 100) and (150, 100) give angleLeft 146 and angleRight 33; both lie
        // below the peak and 146 >= 33, so the sweep is -112 and ends near 34 degrees, on the
        // right arm.
        if (mPointRightNew.y <= 0) {
            if (mPointLeftNew.y <= 0) {
                angleLeft = -angleLeft;
                if (Math.abs(angleLeft) < Math.abs(angleRight)) {
                    angle = -angle;
                }
            } else {
                angleLeft = Math.abs(angleLeft);
                if (Math.abs(angleLeft) + Math.abs(angleRight) <= 180) {
                    angle = -angle;
                }
            }
        } else {
            if (mPointLeftNew.y <= 0) {
                angleLeft = -angleLeft;
                if (Math.abs(angleLeft) + Math.abs(angleRight) > 180) {
                    angle = -angle;
                }
            } else {
                if (angleLeft >= angleRight) {
                    angle = -angle;
                }
            }
        }

        canvas.drawArc(-50, -50, 50, 50, angleLeft, angle, false, mPaintLine);
        canvas.restore();
    }

    private void drawDotLine(Canvas canvas, float[] matrix) {
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        canvas.drawLine(mTriangle.mEndPointLeft.x * mScaleX + mOffSetX, mTriangle.mEndPointLeft.y * mScaleY + mOffSetY,
                mTriangle.mEndPointRight.x * mScaleX + mOffSetX, mTriangle.mEndPointRight.y * mScaleY + mOffSetY, mPaintDotLine);
    }

    // 旋转画布后画角度值
    private void drawArcAngle(Canvas canvas, int _angle) {
        canvas.save();
        canvas.rotate(_angle);
        Paint.FontMetrics fm = mPaintText.getFontMetrics();
        canvas.drawText(mAngle + "°", 40, (fm.bottom - fm.top) / 2 - fm.bottom, mPaintText);
        canvas.restore();
    }

    /**
     * Runs only while canDelete is set, and keeps the icon on its arm end as the triangle moves.
     */
    private void drawDeleteAngle(Canvas canvas, float[] matrix) {

        if (!canDelete)
            return;//防止未按住直线出现删除icons

        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        if (deleteBallID == 1) {
            // Writes through deleteBall's point into pointDelete, which is read below.
            deleteBall.setX(mTriangle.mEndPointLeft.x);
            deleteBall.setY(mTriangle.mEndPointLeft.y);
        } else {
            deleteBall.setX(mTriangle.mEndPointRight.x);
            deleteBall.setY(mTriangle.mEndPointRight.y);
        }

        float dBallX, dBallY;
        dBallX = pointDelete.x * mScaleX + mOffSetX;
        dBallY = pointDelete.y * mScaleY + mOffSetY;

        // Half the bitmap width is subtracted on both axes to centre the bitmap on the arm end.
        float left = dBallX - deleteBall.getWidthOfBall()/2;
        float top = dBallY - deleteBall.getWidthOfBall()/2;

        canvas.drawBitmap(deleteBall.getBitmap(), left, top, endPoints);

        }

    /**
     * Rounds to the nearest pixel: 1 dp at density 2.0 gives 2.5, which becomes 2; at 1.5 it gives
     * 2.0, which is 2.
     */
    private static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 判断点是否在多边形内（射线法）
     *
     * @param point   检测点
     * @param polygon 多边形顶点
     * @return 点在多边形内返回true, 否则返回false
     */
    private static boolean isPointInPolygon(PointF point, List<PointF> polygon) {
        int i, j;
        boolean c = false;
        // Ray casting: j trails i, so each pass tests edge (j, i); c flips whenever a horizontal
        // ray from the point toward +x crosses that edge, so an odd count means inside.
        for (i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            // The first test needs the edge's two ends on opposite sides of point.y, which also
            // keeps the divisor below nonzero; a point whose x lies on the edge counts as left of
            // it.
            if (((polygon.get(i).y >= point.y) != (polygon.get(j).y >= point.y)) &&
                    (point.x <= (polygon.get(j).x - polygon.get(i).x) * (point.y - polygon.get(i).y)
                            / (polygon.get(j).y - polygon.get(i).y) + polygon.get(i).x)) {
                c = !c;
            }
        }
        return c;
    }

    private PointF vectorFrom2Point(PointF startPoint, PointF endpoint) {
        PointF vector = new PointF();
        vector.x = endpoint.x - startPoint.x;
        vector.y = endpoint.y - startPoint.y;
        return vector;
    }

    private double getVectorLength(double x, double y) {
        double length = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        return length;
    }

    private double dotProduct(PointF vector1, PointF vector2) {
        double product;
        product = vector1.x * vector2.x + vector1.y * vector2.y;
        return product;
    }

    /**
     * Returns the angle at A between AB and AC in truncated whole degrees, 0 to 180, from the
     * arccosine of the normalised dot product; if B or C equals A, a length is zero, the quotient
     * is NaN and the int cast gives 0.
     */
    private int calculateAngleWithVector(PointF A, PointF B, PointF C) {//三点定角(点A为顶点，点B和C为端点)
        PointF vector1 = vectorFrom2Point(A, B);

        PointF vector2 = vectorFrom2Point(A, C);
        double length1 = getVectorLength(vector1.x, vector1.y);
        double length2 = getVectorLength(vector2.x, vector2.y);
        double dotProduct = dotProduct(vector1, vector2);
        int angle = (int) (Math.acos(dotProduct / (length1 * length2)) * 180 / Math.PI);
        return angle;
    }

    /**
     * Colours the label text and the arm and arc lines; the handle and dashed paints keep their
     * colours.
     */
    public void setAngleColor(int Id) {
        color = Id;
        mPaintText.setColor(color);
        mPaintLine.setColor(color);
    }

    /**
     * Baseline y of the angle label in screen pixels.
     */
    public void setTextY(float y) {
        textAngleY = y;
    }

    public void setAngleTextNum(String num) {
        angleTextNum = num;
    }

    /**
     * Lets the host clear the delete request after acting on it.
     */
    public void setDoDelete(boolean y) {
        doDelete = y;
    }

    public boolean getDoDelete() {
        return doDelete;
    }

    /**
     * A long press within 30 px of the peak shows the delete icon on the left end if its y is
     * smaller, otherwise (ties included) on the right end; it returns true whether or not the peak
     * was hit.
     */
    public boolean onLongPress(MotionEvent e, float[] matrix) {
        float eventX = e.getX();
        float eventY = e.getY();
        float mScaleX = matrix[0];
        float mScaleY = matrix[4];
        float mOffSetX = matrix[2];
        float mOffSetY = matrix[5];

        double toPeak = Math.abs(Math.sqrt(Math.pow(eventX - (mTriangle.mPointPeak.x * mScaleX + mOffSetX), 2) + Math.pow(eventY - (mTriangle.mPointPeak.y * mScaleY + mOffSetY), 2)));

        if (toPeak <= mRadius + 20) {
            // A new PointF each time, shared with the new DeleteIcons so that drawDeleteAngle can
            // move it.
            pointDelete = new PointF();//用於設置Delete Icon位置
            deleteBall = new DeleteIcons(mContext, R.drawable.delete_icon, pointDelete);
            canDelete = true;
            if (mTriangle.mEndPointLeft.y < mTriangle.mEndPointRight.y) {
                deleteBallID = 1;
            } else {
                deleteBallID = 0;
            }
        }

        return true;
    }

    /**
     * Returns the live point, so a caller that changes it moves the angle.
     */
    public PointF getAnglePeak() {
        return mTriangle.mPointPeak;
    }

    public PointF getAngleLeft() {
        return mTriangle.mEndPointLeft;

    }

    public PointF getAngleRight() {
        return mTriangle.mEndPointRight;

    }

    public int getAngleColor() {
        return color;
    }

    /**
     * The value from the last drag move or onDraw.
     */
    public int getReportAngle() {
        return mAngle;
    }

    /**
     * Call after a size change so the label keeps its distance from the right edge.
     */
    public void setCanvasWandH(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;

    }

    /**
     * The label sits 270 px from the right edge when the report button is shown, 455 px otherwise.
     */
    public void setTextOffsetX(boolean show_reportBtn) {
        if (show_reportBtn)
            mTextOffsetX = 270;
        else
            mTextOffsetX = 455;

    }
}
