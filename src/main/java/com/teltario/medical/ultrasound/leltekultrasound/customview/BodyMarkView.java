/*
 * Draws a body-mark probe marker over an image: a straight line one quarter of the view height
 * long, with a small circle just past its end, all rotated by degress around the line's centre. A
 * tap moves the marker so that the line is centred on the touch point. It then reports the new
 * line ends, circle centre and radius to the optional callback. The three points are created by
 * onMeasure or initPoint, and both touch handling and drawing need them to exist first.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 使用前 先在onMeasure初始化长度
 */
public class BodyMarkView extends AppCompatImageView {


    /**
     * Marker geometry in view pixels. The getters return these same objects, so callers see later
     * moves.
     */
    private PointF mPointSignStart;
    private PointF mPointSignEnd;
    private float radius = 8;
    private PointF mCircleCenter;
    /**
     * Rotation in degrees, passed to Canvas.rotate in onDraw.
     */
    private int degress = 0;
    private PointXYCallback pointXYCallback;

    public BodyMarkView(Context context) {
        this(context, null);
    }

    public BodyMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void initCallBack(PointXYCallback pointXYCallback) {
        this.pointXYCallback = pointXYCallback;
    }

    private Paint mPaintSign;
    private void init() {

        mPaintSign = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSign.setStyle(Paint.Style.STROKE);
        mPaintSign.setColor(Color.parseColor("#00FFFF"));
        mPaintSign.setStrokeWidth(5);
    }

    public void setPaintSignWidth(int width) {
        mPaintSign.setStrokeWidth(width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first measure creates the points, so later layouts keep any position set by
        // touch or setters. At a measured height of 220 the line runs from (20, 0) to (20, 55) and
        // the circle centre is (20, 75).
        if (mPointSignStart == null) {
            mPointSignStart = new PointF(20, 0);
            mPointSignEnd = new PointF(20, getMeasuredHeight() / 4);
            mCircleCenter = new PointF(20, getMeasuredHeight() / 4 + 20);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN moves the marker, but returning true for every event keeps the gesture
        // with this view. Example at height 220: the quarter height is an integer division, 55,
        // which is then halved to 27.5, so a tap at (100, 100) puts the line from (100, 72.5) to
        // (100, 127.5) and the circle centre at (100, 147.5).
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                mPointSignStart.x = x;
                mPointSignStart.y = y - getMeasuredHeight() / 4 / 2.0F;
                mPointSignEnd.x = x;
                mPointSignEnd.y = y + getMeasuredHeight() / 4 / 2.0F;
                mCircleCenter.x = x;
                mCircleCenter.y = y + 20 + getMeasuredHeight() / 4 / 2.0F;
                if (pointXYCallback != null)
                    pointXYCallback.onPointXYChanged(mPointSignStart.x, mPointSignStart.y, mPointSignEnd.x, mPointSignEnd.y, mCircleCenter.x, mCircleCenter.y, radius);
                invalidate();
                break;
        }

        return true;
    }

    public void setDegress(int degress) {
        this.degress = degress;
        invalidate();
    }

    public int getDegress() {
        return degress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        PointF originStartPoint = getStartPoint();
        PointF originEndPoint = getEndPoint();

        // The pivot is the midpoint between the two line ends, which is the same whichever end
        // getStartPoint returns. save and restore keep the rotation from affecting later drawing.
        float lineCentreWidth = (originEndPoint.x - originStartPoint.x) / 2 + originStartPoint.x;
        float lineCentreHeight = (originEndPoint.y - originStartPoint.y) / 2 + originStartPoint.y;

        canvas.save();

        canvas.rotate(degress, lineCentreWidth, lineCentreHeight);
        canvas.drawLine(mPointSignStart.x, mPointSignStart.y, mPointSignEnd.x, mPointSignEnd.y, mPaintSign);

        canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, radius, mPaintSign);
        canvas.restore();
    }

    /**
     * Returns whichever line end has the smaller x, preferring mPointSignStart on a tie, as the
     * live object.
     */
    public PointF getStartPoint() {

        if (mPointSignStart.x > mPointSignEnd.x) {
            return mPointSignEnd;
        } else {
            return mPointSignStart;
        }
    }

    /**
     * Mirror of getStartPoint: returns the end with the larger x, or mPointSignEnd on a tie.
     */
    public PointF getEndPoint() {

        if (mPointSignStart.x > mPointSignEnd.x) {
            return mPointSignStart;
        } else {
            return mPointSignEnd;
        }
    }

    public PointF getCircleCenter() {
        return mCircleCenter;
    }

    public float getCircleRadius() {
        return radius;
    }

    public void setStartPoint(float x, float y) {
        mPointSignStart.x = x;
        mPointSignStart.y = y;
        invalidate();
    }

    public void setEndPoint(float x, float y) {
        mPointSignEnd.x = x;
        mPointSignEnd.y = y;
        invalidate();
    }

    public void setCircleCenter(float x, float y) {
        mCircleCenter.x = x;
        mCircleCenter.y = y;
        invalidate();
    }

    public void setCircleRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * Same lazy setup as onMeasure, for callers that know the height before measuring; once the
     * points exist it does nothing.
     */
    public void initPoint(int height) {
        if (mPointSignStart == null) {
            mPointSignStart = new PointF(20, 0);
            mPointSignEnd = new PointF(20, height / 4);
            mCircleCenter = new PointF(20, height / 4 + 20);
        }
    }

    private void log(String string) {
    }

    /**
     * Receives the line ends, circle centre and radius in view pixels after each tap.
     */
    public interface PointXYCallback {
        void onPointXYChanged(float lineX1, float lineY1, float lineX2, float lineY2, float circleX, float circleY, float radiu);
    }

}
