/*
 * Draws two vertical calipers on an ultrasound image, a yellow LVIDd and a magenta LVIDs, and
 * turns their lengths into left-ventricle figures. Each caliper has two plus-icon endpoints and a
 * center ball. The endpoints share their Point objects with this class's fields. Positions are
 * kept in image coordinates and mapped to the screen through the matrix values passed to each
 * call, so call init first, then startMeasure, then onDraw and onTouchEvent. Each onDraw converts
 * both caliper heights to millimetres, fills the shared Entity and passes it to the registered
 * callback. onTouchEvent either moves a whole caliper or drags one endpoint, and it reads label
 * bounds that onDraw stores.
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
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;

import java.util.ArrayList;

/**
 * Holds all caliper geometry as mutable state shared between drawing and touch handling. It is not
 * tied to a View, so the host must forward canvas size, matrix values, draw calls and touch events
 * to it.
 */
public class MVentricleMeasure {
    private DeleteIcons deleteBall;
    private android.graphics.Point pointDelete;
    private boolean canDelet = false;
    private boolean doDelet = false;
    private int deleteBallID;
    private MVentricleCallback mVentricleCallback;

    /**
     * The same Entity instance is refilled on every draw and handed to the callback. A listener
     * that keeps the reference will therefore see later values.
     */
    public Entity entity = new Entity();

    /**
     * These points are in image coordinates, the inverse of the screen matrix. The Mid points are
     * the caliper ends that get measured.
     */
    Point lineLVIDdStart, lineLVIDdEnd;
    Point lineLVIDdMidStart, lineLVIDdMidEnd;
    /**
     * Index 0 holds lineLVIDdMidStart (top) and index 1 holds lineLVIDdMidEnd (bottom), both by
     * reference. Setting an icon's Y therefore moves the measured endpoint directly, and drag code
     * uses the icon id as the list index.
     */
    private ArrayList<PlusIcons> plusIconsLVIDd = new ArrayList<>();
    private AddIconOnEnd lineLVIDdMidBall;
    private Point lineLVIDdMid;

    private ArrayList<PlusIcons> plusIconsLVIDs = new ArrayList<>();
    private AddIconOnEnd lineLVIDsMidBall;
    private Point lineLVIDsMid;
    Point lineLVIDsStart, lineLVIDsEnd;
    Point lineLVIDsMidStart, lineLVIDsMidEnd;

    private double radCircle;
    private Paint paint;
    private Paint mTextPaint1;
    private Paint mTextPaint2;

    private Paint paintFlow;
    private int color;
    private Path mPath;
    private Context _context;
    private int mOffsetY;
    private float mMotionDownX, mMotionDownY;
    private float mScrollX, mScrollY;
    Paint endPoints;
    /**
     * -1 means no endpoint is grabbed; otherwise it is the grabbed icon's id, which is also its
     * index in its list.
     */
    private int balID = 0;
    /**
     * 1 selects the LVIDd caliper and 2 selects the LVIDs caliper; ACTION_DOWN resets it to -1.
     */
    private int lineID = 0;
    private TouchMode touchMode = TouchMode.NONE;
    /**
     * 0 draws no dashed line, 1 dashes the LVIDd caliper and 2 dashes the LVIDs caliper. ACTION_UP
     * resets it to 0.
     */
    private int showDash = 0;

    String textStr1 = "LVIDd";
    String textStr2 = "LVIDs";
    /**
     * The label is drawn this many screen pixels to the right of its ball, and isInsideTheTag
     * widens the label's hit box leftward by the same amount.
     */
    int spaceWidth = 60;
    /**
     * Written by onDraw and read by onTouchEvent, so touches before the first draw test against
     * zero-sized labels.
     */
    float leftX1, centerY1, textWidth1, textHeight1;//textView 1 info
    float leftX2, centerY2, textWidth2, textHeight2;//textView 2 info

    private int canvasWidth;
    private int canvasHeight;
    private DisplayMetrics displayMetrics;

    /**
     * Results of one calculation pass. Height, weight and HR come only from setInputValue, and the
     * rest are overwritten by calAndCallback.
     */
    public class Entity {
        public float height; // 身高
        public float weight; //体重
        public double LVIDdLengthMM;  // LVIDd舒张末期内径
        public double LVIDsLengthMM;  // LVIDs收缩末期内径
        public float HR; //心率
        public float EDV; //LVIDd的 舒张末期容积
        public float ESV; //LVIDs 的收缩末期容积
        public float EDVIndex; // EDV指数
        public float ESVIndex; // ESV指数
        public float EF; //射血分数
        public float SI;
        public float MVCF;
        public float SV; //搏出量
        public float CO; //心输出量
        public float CI; // 心脏指数
        public double FS; // 缩短分数 = (LVIDd - LVIDs) / LVIDd * 100
    }

    /**
     * Must run before startMeasure, because every Point and icon used later is created here.
     * Calling it again replaces the points, so earlier positions are lost.
     */
    public void init(Context context) {
        _context = context;
        displayMetrics = context.getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        // Dash intervals of 5 on and 20 off. onDraw overwrites this paint's color with yellow or
        // magenta before each dashed line.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));

        mTextPaint1 = new Paint();
        mTextPaint1.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.paint_text));
        mTextPaint1.setColor(Color.YELLOW);
        mTextPaint2 = new Paint();
        mTextPaint2.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.paint_text));
        mTextPaint2.setColor(Color.MAGENTA);

        paintFlow = new Paint();
        paintFlow.setStyle(Paint.Style.STROKE);
        paintFlow.setStrokeJoin(Paint.Join.ROUND);
        paintFlow.setAntiAlias(true);
        paintFlow.setColor(Color.GREEN);
        paintFlow.setStrokeWidth(2);
        paintFlow.setPathEffect(new DashPathEffect(new float[]{5, 10}, 10));

        mPath = new Path();

        endPoints = new Paint();

        lineLVIDdStart = new Point();
        lineLVIDdMidStart = new Point();
        lineLVIDdMidEnd = new Point();
        lineLVIDdEnd = new Point();

        lineLVIDsStart = new Point();
        lineLVIDsMidStart = new Point();
        lineLVIDsMidEnd = new Point();
        lineLVIDsEnd = new Point();

        // The icon lists are cleared first so a repeated init leaves exactly two icons per
        // caliper, in top-then-bottom order.
        plusIconsLVIDd.clear();
        plusIconsLVIDd.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, lineLVIDdMidStart));
        plusIconsLVIDd.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, lineLVIDdMidEnd));

        plusIconsLVIDs.clear();
        plusIconsLVIDs.add(new PlusIcons(context, R.drawable.ic_add_raster_magenta, lineLVIDsMidStart));
        plusIconsLVIDs.add(new PlusIcons(context, R.drawable.ic_add_raster_magenta, lineLVIDsMidEnd));

        lineLVIDdMid = new Point();
        lineLVIDdMidBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_yellow, lineLVIDdMid, 0);
        lineLVIDsMid = new Point();
        lineLVIDsMidBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_magenta, lineLVIDsMid, 1);

        // 35 dp converted to pixels, for example 105 at density 3. Endpoint drags subtract this,
        // so the endpoint stays above the finger.
        mOffsetY = dip2px(_context, 35.0f);
    }

    /**
     * Places both calipers at fixed screen fractions and stores them in image coordinates by
     * inverting the matrix, (screen - T) / S. Any earlier user edits are discarded.
     */
    public void startMeasure(final int canvasW, final int canvasH, float[] matrixValues) {
        // matrix values: scale at 0/4, translation at 2/5
        float Sx = matrixValues[0];
        float Tx = matrixValues[2];
        float Sy = matrixValues[4];
        float Ty = matrixValues[5];

        canvasWidth = canvasW;
        canvasHeight = canvasH;
        // for lineLVIDd
        lineLVIDdStart.x = (int) ((canvasWidth / 2 - Tx) / Sx);
        lineLVIDdStart.y = 0;

        lineLVIDdMidStart.x = (int) ((canvasWidth / 2 - Tx) / Sx);
        // canvasHeight / 3 is integer division before the fraction is applied. For a height of 900
        // the LVIDd ends fall at screen y 165 and 675, and the LVIDs ends below at 225 and 375.
        lineLVIDdMidStart.y = (int) ((canvasHeight / 3 * 0.55 - Ty) / Sy);
        lineLVIDdMidEnd.x = (int) ((canvasWidth / 2 - Tx) / Sx);
        lineLVIDdMidEnd.y = (int) ((canvasHeight / 3 * 2.25 - Ty) / Sy);
        lineLVIDdEnd.x = (int) ((canvasWidth / 2 - Tx) / Sx);
        lineLVIDdEnd.y = (int) ((canvasHeight - Ty) / Sy);

        // The center is the integer midpoint of the two endpoints, so an odd sum rounds toward
        // zero.
        lineLVIDdMid.x = lineLVIDdMidStart.x;
        lineLVIDdMid.y = (lineLVIDdMidStart.y + lineLVIDdMidEnd.y) / 2;

        // for lineLVIDs
        lineLVIDsStart.x = (int) ((canvasWidth / 2 + 100 - Tx) / Sx);
        lineLVIDsStart.y = 0;

        lineLVIDsMidStart.x = (int) ((canvasWidth / 2 + 100 - Tx) / Sx);
        lineLVIDsMidStart.y = (int) ((canvasHeight / 3 * 0.75 - Ty) / Sy);
        lineLVIDsMidEnd.x = (int) ((canvasWidth / 2 + 100 - Tx) / Sx);
        lineLVIDsMidEnd.y = (int) ((canvasHeight / 3 * 1.25 - Ty) / Sy);
        lineLVIDsEnd.x = (int) ((canvasWidth / 2 + 100 - Tx) / Sx);
        lineLVIDsEnd.y = (int) ((canvasHeight - Ty) / Sy);

        lineLVIDsMid.x = lineLVIDsMidStart.x;
        lineLVIDsMid.y = (lineLVIDsMidStart.y + lineLVIDsMidEnd.y) / 2;


    }

    /**
     * Maps the image-space points to the screen with x * S + T. It draws the dashed line of the
     * selected caliper, the two balls, the four endpoint icons and the two labels. It then
     * recalculates the Entity, so every redraw also fires the callback.
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double cmOfEveryPixelByRuler) {
        float Sx = matrixValues[0];
        float Sy = matrixValues[4];
        float Tx = matrixValues[2];
        float Ty = matrixValues[5];

        int _lineLVIDdStart_x = lineLVIDdStart.x;
        int _lineLVIDdStart_y = lineLVIDdStart.y;
        float _lineLVIDdMidStart_x = lineLVIDdMidStart.x * Sx + Tx;
        float _lineLVIDdMidStart_y = lineLVIDdMidStart.y * Sy + Ty;
        float _lineLVIDdMidEnd_x = lineLVIDdMidEnd.x * Sx + Tx;
        float _lineLVIDdMidEnd_y = lineLVIDdMidEnd.y * Sy + Ty;
        int _lineLVIDdEnd_x = lineLVIDdEnd.x;
        int _lineLVIDdEnd_y = lineLVIDdEnd.y;

        int _lineLVIDsStart_x = lineLVIDsStart.x;
        int _lineLVIDsStart_y = lineLVIDsStart.y;
        float _lineLVIDsMidStart_x = lineLVIDsMidStart.x * Sx + Tx;
        float _lineLVIDsMidStart_y = lineLVIDsMidStart.y * Sy + Ty;
        float _lineLVIDsMidEnd_x = lineLVIDsMidEnd.x * Sx + Tx;
        float _lineLVIDsMidEnd_y = lineLVIDsMidEnd.y * Sy + Ty;
        int _lineLVIDsEnd_x = lineLVIDsEnd.x;
        int _lineLVIDsEnd_y = lineLVIDsEnd.y;


        // Only the caliper being touched gets a dashed connecting line; with showDash 0 just the
        // icons and labels appear.
        if (showDash == 1) {
            mPath.reset();
            mPath.moveTo(_lineLVIDdMidStart_x, _lineLVIDdMidStart_y);
            mPath.lineTo(_lineLVIDdMidEnd_x, _lineLVIDdMidEnd_y);
            paint.setColor(Color.YELLOW);
            canvas.drawPath(mPath, paint);

        } else if (showDash == 2) {
            mPath.reset();
            mPath.moveTo(_lineLVIDsMidStart_x, _lineLVIDsMidStart_y);
            mPath.lineTo(_lineLVIDsMidEnd_x, _lineLVIDsMidEnd_y);
            paint.setColor(Color.MAGENTA);
            canvas.drawPath(mPath, paint);
        }

        //draw two center点
        float bx = lineLVIDdMid.x * Sx + Tx;
        float by = lineLVIDdMid.y * Sy + Ty;
        // The ball is centered using its width on both axes, which centers it exactly only for a
        // square bitmap.
        float leftTopX = bx - lineLVIDdMidBall.getWidthOfBall() / 2;
        float leftTopY = by - lineLVIDdMidBall.getWidthOfBall() / 2;
        canvas.drawBitmap(lineLVIDdMidBall.getBitmap(), leftTopX, leftTopY, endPoints); // 黄色中点


         bx = lineLVIDsMid.x * Sx + Tx;
         by = lineLVIDsMid.y * Sy + Ty;
         leftTopX = bx - lineLVIDsMidBall.getWidthOfBall() / 2;
         leftTopY = by - lineLVIDsMidBall.getWidthOfBall() / 2;
        canvas.drawBitmap(lineLVIDsMidBall.getBitmap(), leftTopX, leftTopY, endPoints); // 粉色中点


        // 四个点
        for (PlusIcons mPlusIcons : plusIconsLVIDd) {
            // Every icon in a list is offset by the width of the list's first icon, because all
            // icons in a list are created from the same drawable.
            float plusIconX = mPlusIcons.getX() * Sx + Tx;
            float plusIconY = mPlusIcons.getY() * Sy + Ty;
            leftTopX = plusIconX - plusIconsLVIDd.get(0).getWidthOfBall() / 2;
            leftTopY = plusIconY - plusIconsLVIDd.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(mPlusIcons.getBitmap(), leftTopX, leftTopY, endPoints);
        }

        for (PlusIcons mPlusIcons : plusIconsLVIDs) {
            float plusIconX = mPlusIcons.getX() * Sx + Tx;
            float plusIconY = mPlusIcons.getY() * Sy + Ty;
            leftTopX = plusIconX - plusIconsLVIDs.get(0).getWidthOfBall() / 2;
            leftTopY = plusIconY - plusIconsLVIDs.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(mPlusIcons.getBitmap(), leftTopX, leftTopY, endPoints);
        }
        // labels beside the center points
        centerY1 = (_lineLVIDdMidEnd_y - _lineLVIDdMidStart_y) / 2f + _lineLVIDdMidStart_y;
        // The label's vertical center is the on-screen midpoint of the caliper. Its horizontal
        // center is the ball's screen x plus spaceWidth, and drawing it records leftX1 for hit
        // testing.
        drawTextWithCenterPoint(canvas, lineLVIDdMid.x * Sx + Tx + spaceWidth, centerY1, textStr1, mTextPaint1, 1);

        // The width and height are stored after drawing, so the next ACTION_DOWN can test whether
        // the touch falls on this label.
        textWidth1 = getTextWidth(textStr1, mTextPaint1);
        textHeight1 = getTextHeight(textStr1, mTextPaint1);

        centerY2 = (_lineLVIDsMidEnd_y - _lineLVIDsMidStart_y) / 2f + _lineLVIDsMidStart_y;
        drawTextWithCenterPoint(canvas, lineLVIDsMid.x * Sx + Tx + spaceWidth, centerY2, textStr2, mTextPaint2, 2);

        textWidth2 = getTextWidth(textStr2, mTextPaint2);
        textHeight2 = getTextHeight(textStr2, mTextPaint2);

        // Runs after drawing, so the values reported reflect the positions just drawn.
        calAndCallback(cmOfEveryPixelByRuler);
    }

    /**
     * MOVE shifts a whole caliper, DRAG moves one endpoint of it, and NONE means the gesture is
     * ignored.
     */
    enum TouchMode {NONE, MOVE, DRAG}

    /**
     * Touch x and y are screen pixels, while stored points are image coordinates. Hit tests map
     * points to the screen, and movement maps finger deltas back by dividing by the scale.
     */
    public boolean onTouchEvent(MotionEvent event, float[] mPvalues) {
        float Sx = mPvalues[0];
        float Sy = mPvalues[4];
        float Tx = mPvalues[2];
        float Ty = mPvalues[5];
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Each DOWN starts unselected. Later checks overwrite earlier matches, so priority
                // runs: LVIDs endpoint, then LVIDd endpoint, then LVIDs ball or label, then LVIDd
                // ball or label.
                touchMode = TouchMode.NONE;
                balID = -1;
                lineID = -1;

                float bx = lineLVIDdMid.x * Sx + Tx;
                float by = lineLVIDdMid.y * Sy + Ty;
                // The hit radius is twice the ball bitmap's width in screen pixels, measured from
                // the ball's center. Touching the label also selects the whole caliper.
                if (Math.sqrt(Math.pow((bx - x), 2) + Math.pow((by - y), 2)) < lineLVIDdMidBall.getWidthOfBall() * 2 ||
                        isInsideTheTag(x, y, leftX1, centerY1, textWidth1, textHeight1)) {
                    touchMode = TouchMode.MOVE;
                    lineID = 1;
                    showDash = 1;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    // The image-space position at touch-down is remembered, so each later MOVE is
                    // computed from the start of the gesture rather than accumulating per-event
                    // deltas.
                    mScrollX = lineLVIDdMid.x;
                    mScrollY = lineLVIDdMid.y;
                }
                bx = lineLVIDsMid.x * Sx + Tx;
                by = lineLVIDsMid.y * Sy + Ty;
                if (Math.sqrt(Math.pow((bx - x), 2) + Math.pow((by - y), 2)) < lineLVIDsMidBall.getWidthOfBall() * 2 ||
                        isInsideTheTag(x, y, leftX2, centerY2, textWidth2, textHeight2)) {
                    touchMode = TouchMode.MOVE;
                    lineID = 2;
                    showDash = 2;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = lineLVIDsMid.x;
                    mScrollY = lineLVIDsMid.y;
                }

                // The break keeps only the first endpoint hit in this list. The LVIDs loop that
                // follows can still override it.
                for (PlusIcons mPlusIcons : plusIconsLVIDd) {
                    float plusIconX = mPlusIcons.getX() * Sx + Tx;
                    float plusIconY = mPlusIcons.getY() * Sy + Ty;
                    if (Math.sqrt(Math.pow((plusIconX - x), 2) + Math.pow((plusIconY - y), 2)) < mPlusIcons.getWidthOfBall() * 2) {
                        balID = mPlusIcons.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = mPlusIcons.getX();
                        mScrollY = mPlusIcons.getY();

                        showDash = 1;
                        lineID = 1;
                        break;
                    }
                }

                for (PlusIcons mPlusIcons : plusIconsLVIDs) {
                    float plusIconX = mPlusIcons.getX() * Sx + Tx;
                    float plusIconY = mPlusIcons.getY() * Sy + Ty;
                    if (Math.sqrt(Math.pow((plusIconX - x), 2) + Math.pow((plusIconY - y), 2)) < mPlusIcons.getWidthOfBall() * 2) {
                        balID = mPlusIcons.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = mPlusIcons.getX();
                        mScrollY = mPlusIcons.getY();

                        showDash = 2;
                        lineID = 2;
                        break;
                    }
                }

                break;
            }
            // Clears the selection highlight. The return value then becomes false, so the UP is
            // reported as not handled.
            case MotionEvent.ACTION_UP: {
                showDash = 0;
                touchMode = TouchMode.NONE;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchMode == TouchMode.MOVE) {
                    if (lineID == 1) {
                        // dx and dy are how far the caliper must move now. The target is the
                        // touch-down center plus the finger's travel divided by the scale, minus
                        // the current center. For example, a start y of 400, a finger moved 60 px
                        // and Sy 2 give a target of 430; with the center at 420, dy is 10.
                        float dx = mScrollX + (x - mMotionDownX) / Sx - lineLVIDdMid.x;
                        float dy = mScrollY + (y - mMotionDownY) / Sy - lineLVIDdMid.y;
                        for (PlusIcons mPlusIcons : plusIconsLVIDd) {
                            // Each endpoint is clamped to the image range visible on the canvas,
                            // from (0 - T) / S to (canvasWidth - T) / S. A move that would push
                            // any endpoint off-screen is shortened so that endpoint lands on the
                            // edge.
                            if (mPlusIcons.getX() + dx < (0 - Tx) / Sx) {
                                dx = (0 - Tx) / Sx - mPlusIcons.getX();
                            } else if (mPlusIcons.getX() + dx > (canvasWidth - Tx) / Sx) {
                                dx = (canvasWidth - Tx) / Sx - mPlusIcons.getX();
                            }
                            if (mPlusIcons.getY() + dy < (0 - Ty) / Sy) {
                                dy = (0 - Ty) / Sy - mPlusIcons.getY();
                            } else if (mPlusIcons.getY() + dy > (canvasHeight - Ty) / Sy) {
                                dy = (canvasHeight - Ty) / Sy - mPlusIcons.getY();
                            }
                        }
                        // for ball
                        lineLVIDdMidBall.setX((int) (lineLVIDdMidBall.getX() + dx));
                        lineLVIDdMidBall.setY((int) (lineLVIDdMidBall.getY() + dy));
                        // Both endpoints take the ball's new x, so the caliper stays vertical.
                        // They shift by the same integer dy, which keeps their distance, and
                        // therefore the measured length, unchanged.
                        for (PlusIcons mPlusIcons : plusIconsLVIDd) {
                            mPlusIcons.setX((lineLVIDdMidBall.getX()));
                            mPlusIcons.setY(mPlusIcons.getY() + (int) dy);
                        }
                    } else if (lineID == 2) {
                        // Same as the LVIDd branch above, applied to the LVIDs caliper and its
                        // icons.
                        float dx = mScrollX + (x - mMotionDownX) / Sx - lineLVIDsMid.x;
                        float dy = mScrollY + (y - mMotionDownY) / Sy - lineLVIDsMid.y;
                        for (PlusIcons mPlusIcons : plusIconsLVIDs) {
                            if (mPlusIcons.getX() + dx < (0 - Tx) / Sx) {
                                dx = (0 - Tx) / Sx - mPlusIcons.getX();
                            } else if (mPlusIcons.getX() + dx > (canvasWidth - Tx) / Sx) {
                                dx = (canvasWidth - Tx) / Sx - mPlusIcons.getX();
                            }
                            if (mPlusIcons.getY() + dy < (0 - Ty) / Sy) {
                                dy = (0 - Ty) / Sy - mPlusIcons.getY();
                            } else if (mPlusIcons.getY() + dy > (canvasHeight - Ty) / Sy) {
                                dy = (canvasHeight - Ty) / Sy - mPlusIcons.getY();
                            }
                        }
                        // for ball
                        lineLVIDsMidBall.setX((int) (lineLVIDsMidBall.getX() + dx));
                        lineLVIDsMidBall.setY((int) (lineLVIDsMidBall.getY() + dy));
                        for (PlusIcons mPlusIcons : plusIconsLVIDs) {
                            mPlusIcons.setX((lineLVIDsMidBall.getX()));
                            mPlusIcons.setY(mPlusIcons.getY() + (int) dy);
                        }
                    }
                } else if (touchMode == TouchMode.DRAG) {
                    // balID is -1 unless an endpoint was hit on DOWN, so a DRAG without a grabbed
                    // icon changes nothing.
                    if (balID > -1) {
                        if (lineID == 1) {
                            // The new image y is the touch-down y plus the finger's travel divided
                            // by Sy, minus mOffsetY. The boundary check then stops the endpoint
                            // from crossing its partner or leaving the canvas.
                            y = dragLVIDdBoundary(balID, mScrollY + (y - mMotionDownY) / Sy - mOffsetY, Sy, Ty);
                            plusIconsLVIDd.get(balID).setY(y);
                            // to change lineLVIDd center
                            lineLVIDdMid.x = (lineLVIDdMidStart.x + lineLVIDdMidEnd.x) / 2;
                            // Because the icon shares its Point with lineLVIDdMidStart or
                            // lineLVIDdMidEnd, the center can be recomputed from those fields
                            // right after the move.
                            lineLVIDdMid.y = (lineLVIDdMidStart.y + lineLVIDdMidEnd.y) / 2;

                        } else if (lineID == 2) {
                            y = dragLVIDsBoundary(balID, mScrollY + (y - mMotionDownY) / Sy - mOffsetY, Sy, Ty);
                            plusIconsLVIDs.get(balID).setY(y);
                            // to change lineLVIDs center
                            lineLVIDsMid.x = (lineLVIDsMidStart.x + lineLVIDsMidEnd.x) / 2;
                            lineLVIDsMid.y = (lineLVIDsMidStart.y + lineLVIDsMidEnd.y) / 2;
                        }
                    }
                }
                break;
            }
        }
        // The event counts as handled only while a caliper or endpoint is selected, so a DOWN that
        // misses everything returns false.
        return touchMode != TouchMode.NONE;
    }

    /**
     * Accepts every long press without changing any state.
     */
    public boolean onLongPress(MotionEvent event, float[] mPvalues) {
        return true;
    }

    /**
     * The color set here lasts only until the next dashed line is drawn, because onDraw sets this
     * paint to yellow or magenta.
     */
    public void setMeasureColor(int color) {
        paint.setColor(color);
    }

    public boolean getDoDelet() {
        return doDelet;
    }


    /**
     * Clamps a candidate image-space y for an LVIDs endpoint, with the limits compared in screen
     * pixels. The bottom endpoint (id 1) must stay between the top endpoint's screen y and
     * canvasHeight. The top endpoint (id 0) must stay between 0 and the bottom endpoint's screen
     * y. For example, with Sy 2 and Ty -100, a top icon at y 200 gives a lower limit of 300. A
     * candidate y of 150 maps to 200, which is below that limit, so it is set back to (300 + 100)
     * / 2 = 200.
     */
    private int dragLVIDsBoundary(int balID, float y, float Sy, float Ty) {
        float a = 0, b = 0;
        switch (balID) {
            case 1:
                a = plusIconsLVIDs.get(0).getY() * Sy + Ty;
                b = canvasHeight;
                break;
            case 0:
                a = 0;
                b = plusIconsLVIDs.get(1).getY() * Sy + Ty;
                break;
            default:
                break;
        }
        // The candidate is mapped to the screen, compared with the limits and, if outside them,
        // mapped back to image coordinates. Truncation to int follows.
        float temp = y * Sy + Ty;
        if (temp < a) {
            y = (a - Ty) / Sy;
        } else if (temp > b) {
            y = (b - Ty) / Sy;
        }
        return (int) y;
    }

    /**
     * Same clamping as dragLVIDsBoundary, applied to the LVIDd endpoints.
     */
    private int dragLVIDdBoundary(int balID, float y, float Sy, float Ty) {
        float a = 0, b = 0;
        switch (balID) {
            case 1:
                a = plusIconsLVIDd.get(0).getY() * Sy + Ty;
                b = canvasHeight;
                break;
            case 0:
                a = 0;
                b = plusIconsLVIDd.get(1).getY() * Sy + Ty;
                break;
            default:
                break;
        }
        float temp = y * Sy + Ty;
        if (temp < a) {
            y = (a - Ty) / Sy;
        } else if (temp > b) {
            y = (b - Ty) / Sy;
        }
        return (int) y;
    }


    /**
     * Draws text centered on (centX, centY). It records the computed left edge in leftX1 when
     * index is 1, and in leftX2 otherwise, for label hit tests.
     */
    private void drawTextWithCenterPoint(Canvas canvas, float centX, float centY, String text, Paint paint, int index) {//中点写整个paint的正中央
        float textWidth = paint.measureText(text);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Turns the desired vertical center into a baseline. It moves down by half the font's
        // total height, then back up by the part below the baseline.
        float centerY = centY + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        float leftX = centX - textWidth / 2;
        canvas.drawText(text, leftX, centerY, paint);

        if (index == 1) {
            leftX1 = leftX;
        } else {
            leftX2 = leftX;
        }
    }


    /**
     * Only one callback is kept, and a new registration replaces the previous one. Passing null
     * stops notifications.
     */
    public void initMVentricleDataCallback(MVentricleCallback mVentricleCallback) {
        this.mVentricleCallback = mVentricleCallback;
    }

    /**
     * Called on every onDraw with the shared Entity after it has been recalculated.
     */
    public interface MVentricleCallback {
        void MVentricleChange(MVentricleMeasure.Entity entity);
    }

    /**
     * Derives every computed Entity field from the two caliper heights, the pixel scale and the
     * values from setInputValue, then notifies the callback.
     */
    private void calAndCallback(double cmOfEveryPixelByRuler) {

        // The height is the image-space difference between bottom and top endpoints. For example,
        // 300 rows on a canvas 1024 high at 0.02 cm per pixel give 300 * 0.5 * 0.02 * 10 = 30 mm.
        entity.LVIDdLengthMM = calStrokeHeightLength(lineLVIDdMidEnd.y - lineLVIDdMidStart.y, cmOfEveryPixelByRuler);
        entity.LVIDsLengthMM = calStrokeHeightLength(lineLVIDsMidEnd.y - lineLVIDsMidStart.y, cmOfEveryPixelByRuler);
        // This is the Teichholz volume, 7 / (2.4 + D) * D^3, with D in centimetres. A 30 mm LVIDd
        // gives 27 * 7 / 5.4 = 35 ml.
        entity.EDV = (float) (Math.pow((entity.LVIDdLengthMM / 10), 3) * 7 / (entity.LVIDdLengthMM / 10 + 2.4));
        entity.ESV = (float) (Math.pow((entity.LVIDsLengthMM / 10), 3) * 7 / ((entity.LVIDsLengthMM / 10) + 2.4));
        // Divides by the Mosteller body surface area, sqrt(height * weight / 3600). If height or
        // weight is still 0, the division yields Infinity, or NaN when the volume is also 0.
        entity.EDVIndex = (float) (entity.EDV / Math.pow((entity.weight * entity.height / 3600), 0.5));
        entity.ESVIndex = (float) (entity.ESV / Math.pow((entity.weight * entity.height / 3600), 0.5));
        // Stroke volume is end-diastolic minus end-systolic volume, so a larger LVIDs than LVIDd
        // makes it negative.
        entity.SV = entity.EDV - entity.ESV;
        // Dividing by 1000 turns millilitres per beat times beats per minute into litres per
        // minute. With HR still 0 the result is 0.
        entity.CO = entity.SV * entity.HR / 1000;
        // With a zero LVIDd, EDV is 0 and this float division gives NaN; FS below does the same in
        // double.
        entity.EF = entity.SV / entity.EDV * 100;
        entity.FS = (entity.LVIDdLengthMM / 10 - entity.LVIDsLengthMM / 10) / (entity.LVIDdLengthMM / 10) * 100;
        // The callback runs synchronously inside onDraw.
        if (mVentricleCallback != null)
            mVentricleCallback.MVentricleChange(entity);
    }

    /**
     * Pairs a half-size icon bitmap with a Point held by reference. Moving the icon moves
     * whichever caliper endpoint owns that Point.
     */
    private static class PlusIcons {
        /**
         * This counter is static, so it is shared by all icons. It cycles 0, 1, 2 and resets to 0
         * once it passes 1. When init creates the icons in pairs, the ids are LVIDd 0 and 1, then
         * LVIDs 0 and 1 after the reset, which matches each icon's list index.
         */
        private static int count;
        final int LINE_POINT_MAX_COUNT = 1;
        int id;
        android.graphics.Point point;
        Bitmap bitmap;
        Context mContext;

        private PlusIcons(Context context, int icon, android.graphics.Point o) {
            if (count > LINE_POINT_MAX_COUNT) {
                count = 0;
            }
            id = count++;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and height. That halved width is also the size
            // used for hit radii and centering.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(context.getResources(), icon, options);
            mContext = context;
            point = o;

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
         * The replacement is decoded without the sample-size option, so it has the drawable's full
         * decoded size rather than half. Hit radii and icon centering use the icon's width, so
         * they change along with it.
         */
        public void setBitmap(int newIcon) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), newIcon);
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
     * Pairs a full-size icon bitmap with a Point held by reference, so setX and setY write
     * straight into the caller's Point.
     */
    private static class DeleteIcons {

        android.graphics.Point point;
        Bitmap bitmap;
        Context mContext;

        private DeleteIcons(Context context, int icon, android.graphics.Point o) {

            bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
            mContext = context;
            point = o;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        public void setDeleteBitmap(int newIcon) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), newIcon);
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
     * Converts an image-space row count to millimetres, multiplying the cm-per-pixel ruler value
     * by 10.
     */
    private double calStrokeHeightLength(float index, double cmOfEveryPixelByRuler) {
        return index * (512.0 / canvasHeight) * cmOfEveryPixelByRuler * 10; // 512 image rows mapped onto canvasHeight
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel.
     */
    private int dip2px(Context c, float i) {
        return (int) (i * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    private float getTextWidth(String msg, Paint namePaint) {
        return namePaint.measureText(msg);
    }

    /**
     * The height spans ascent to descent, which excludes the extra top and bottom padding used for
     * centering in drawTextWithCenterPoint.
     */
    private float getTextHeight(String msg, Paint namePaint) {
        Paint.FontMetrics fontMetrics = namePaint.getFontMetrics();
        return fontMetrics.descent - fontMetrics.ascent;
    }

    /**
     * The hit box starts spaceWidth left of the label, which reaches back to the ball's x. It
     * extends one full text height above and below the center, so it is twice as tall as the text.
     */
    private boolean isInsideTheTag(int x, int y, float leftX, float centerY, float textWidth, float textHeight) {

        if (x > (leftX - spaceWidth) && x < (leftX + textWidth)) {
            if (y < (centerY + textHeight) && y > (centerY - textHeight)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Supplies the inputs for the index and cardiac output calculations. They take effect on the
     * next onDraw, since only calAndCallback uses them.
     */
    public void setInputValue(float height, float weight, float hr) {
        entity.height = height;
        entity.weight = weight;
        entity.HR = hr;
    }

}
