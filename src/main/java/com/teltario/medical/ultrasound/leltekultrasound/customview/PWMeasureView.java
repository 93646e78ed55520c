/*
 * Draws and edits measurements on an image whose horizontal axis is time, keeping every marker in
 * model (image) coordinates and mapping to screen as screen = model * scale + translate from a 3x3
 * matrix array. A host calls init once, feeds the mode, frame rates, buffer width, baseline, speed
 * scale and diameter through the setters, then calls one start method to choose a measurement.
 * After that it forwards touch and long-press events and calls the onDraw method that matches the
 * measurement on every frame. The heart-rate measure moves two time markers, and in M mode up to
 * two vertical distance lines, through handles that share Point objects with the fields that are
 * drawn and measured. The RI, PI, VTI and E/A measures move a relative pointer and place points
 * with short taps. Results are drawn as text on the canvas, and the VTI value is read back from a
 * native library object.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.utils.CommonId;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.bradatra.leltekultrasound.LelJNI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PWMeasureView {
    /**
     * Static, so every instance shares the native handle fetched in init, and each later init call
     * replaces it for all of them.
     */
    private static LelJNI jniTmp;
    Paint textDraw;
    private float frameRateBmode;
    private float prfCFmode;
    /**
     * Image columns per second in PW mode. CalHeartRate and the E/A deceleration time divide a
     * count of buffer columns by this value to get seconds, and SetPWFPS replaces the default.
     */
    private int m_PWPara_FPS = 444;
    /**
     * Width of the image buffer in columns. Time conversions scale a canvas x distance by
     * bitmapBuffer_width / canvasWidth to get the number of columns it spans.
     */
    private int bitmapBuffer_width;
    private float PRF = 3.57f;
    private Paint pwPaint;
    private boolean isShowDashline;
    private DisplayMetrics displayMetrics;
    private float mMotionDownX;
    private float mMotionDownY;
    private float mScrollX;
    private float mScrollY;
    /**
     * Set in init to 35 dp converted to pixels. Dragging one end of a vertical line subtracts it
     * from that end's y.
     */
    private int mOffsetY;
    private int dx_down = 0;
    /**
     * Incremented once for every heart-rate move event that drags nothing; GetImgDX returns the
     * count.
     */
    private int dx_move = 0;
    private int dx_idx = 0;
    /**
     * Row of zero velocity in model y. A point's velocity is its signed distance from this row
     * divided by pixelSpeedProportion, and the sign flips when isReverse is set.
     */
    private float baselineY;
    private float globalSpeed;
    /**
     * Model units per unit of velocity. It divides every velocity, so it must be set to a non-zero
     * value before the point measures are drawn.
     */
    private float pixelSpeedProportion;
    private boolean isReverse;
    /**
     * Used by the PI readouts for area and flow. The Diam and Area texts stay blank while it is 0.
     */
    private float diameter;
    /**
     * Last distances in cm computed by onDraw for the first and second vertical lines in M mode.
     * Each keeps its last value while its line is off, and the report getters format them.
     */
    private double MVerticalMeasure;
    private double MVerticalMeasure2;
    private Paint paint;
    Paint paintDash;
    /**
     * point1 and point2 are the two time markers in model coordinates. Handles 0 and 1 hold these
     * same objects, so moving a handle moves its marker.
     */
    Point point1;
    /**
     * Ends of the first vertical distance line, held by handles 2 and 3.
     */
    Point point1_v;
    /**
     * Ends of the second vertical distance line, held by handles 4 and 5.
     */
    Point point1_v2;
    Point point2;
    Point point2_v;
    Point point2_v2;
    /**
     * The top and bottom points are the ends of the dashed time lines. Their x copies point1.x or
     * point2.x after each marker move made here; top y is 0 and bottom y is the canvas bottom in
     * model units.
     */
    Point pointBottom1;
    Point pointBottom2;
    /**
     * Midpoint of the two time markers. Grabbing its ball carries both markers together.
     */
    private Point pointMid;
    private Point pointMid_v;
    private Point pointMid_v2;
    /**
     * Reused for every line drawn in onDraw and reset before each use.
     */
    private Path mPath;
    private Path mPathEDT;
    private Path mPath_v;
    private Path mPath_v2;
    private AddIconOnEnd midBall;
    DeleteIcons deleteBall;
    Point pointDelete;
    /**
     * Beats per minute, equal to 60 / T, set by CalHeartRate.
     */
    private float hearRate;
    /**
     * Seconds between the two time markers, set by CalHeartRate.
     */
    private float T;
    private int initY;
    private Context _context;
    /**
     * init adds six handles whose ids run 0 to 5 in the order added. The code therefore uses an id
     * such as balID directly as a list index.
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    private int canvasWidth;
    private int canvasHeight;
    private Canvas canvas;
    /**
     * Id of the grabbed handle, also used as an index into plusIcons. In heart-rate mode it is -1
     * when a down hit no handle, and the drag then changes nothing.
     */
    private int balID = 0;
    /**
     * Armed by a long press on a vertical line's middle ball. While armed, onDraw shows a delete
     * icon, and the next down either turns that line off (if it lands on the line's handle 2 or 4)
     * or disarms.
     */
    private boolean canDeleteFirst = false;
    private boolean canDeleteSecond = false;
    /**
     * 0 selects the first vertical line and 1 the second; it picks which handle the delete icon
     * sits above.
     */
    private int deleteLineID = -1;
    /**
     * Gesture state for the time markers; in PW mode every down sets it to DRAG. touchMode_v
     * tracks the vertical lines. Both reset to NONE on each ACTION_DOWN.
     */
    private TouchMode touchMode = TouchMode.NONE;
    private TouchMode touchMode_v = TouchMode.NONE;
    private Probe.EnumMode mode;
    /**
     * Half the canvas height. Heart-rate hit tests and moves use this fixed row in place of the
     * touch y.
     */
    private float canvasInitY;
    private int measure_v_minimum_dist;
    Paint MMiddlePoints;
    Paint endPoints;
    Paint timeText;
    /**
     * Pointer of the point-picking measures, in model coordinates. It is moved by finger deltas
     * rather than jumped to the touch, and each move replaces it with a new PointF, so points
     * stored from it keep their values.
     */
    private PointF measureMousePoint;
    /**
     * True from down to up; it swaps the pointer to its pressed icon.
     */
    private boolean isPressMouse = false;
    private PointF measurePSPoint;
    private PWMeasureViewType measureType;
    /**
     * Screen position of the last down or move event. Each move adds the delta since this
     * position, then overwrites it.
     */
    private PointF touchDownPoint;
    private Bitmap mouseIcon = null;
    private Bitmap mousePressIcon = null;
    private Paint measurePaint;
    private Bitmap greenPointIcon = null;
    private Bitmap bluePointIcon = null;
    private Bitmap yellowPointIcon = null;
    private Bitmap whitePointIcon = null;
    /**
     * Toggled by tapping a placed RI point; while it is set, pointer moves drag that point too.
     */
    private boolean isSelectedPSPoint = false;
    private boolean isSelectedEDPoint = false;
    private Bitmap pointIcon = null;
    private boolean isSelectedEPoint = false;
    private boolean isSelectedDTPoint = false;
    private boolean isSelectedAPoint = false;
    private PointF EARatioMeasureStartPoint;
    private PointF EARatioMeasureDTPoint;
    private PointF EARatioMeasureAPoint;
    /**
     * Milliseconds at ACTION_DOWN. An ACTION_UP within 100 ms of it counts as a tap that places or
     * selects points.
     */
    private double touchDownTime = 0;
    private PointF vtiMeasureStartPoint;
    private PointF vtiMeasureEndPoint;
    /**
     * Traced points between the VTI start and end. The move handler keeps them in increasing x
     * order.
     */
    private List<PointF> vtiMeasurePoints;
    private boolean IsTrueMmode = false;


    /**
     * Trace from the start to the PSV point; the second list traces from PSV to D. Both stay in
     * increasing x order, and the RI start clears them too.
     */
    private List<PointF> piMeasureFirstPoints;
    private List<PointF> piMeasureSecondPoints;
    private PointF piMeasureStartPoint;
    private PointF piMeasureDPoint;
    private PointF riMeasureEDPoint;
    /**
     * Marks which vertical line the current gesture is handling. It is set on down and cleared on
     * up, and it picks the line to move and the colour and ends of the dashed guide.
     */
    private boolean isSecondVerticalLine = false;
    private boolean isFirstVerticalLine = false;
    /**
     * Whether each vertical line is shown and touchable in M mode; the first starts on and the
     * second off.
     */
    private boolean secondVerticalOn = false;
    private boolean firstVerticalOn = true;


    /**
     * Must run before the start, draw and touch methods, which dereference the paints, points and
     * icons created here. Each PlusIcons handle is built with the very Point object held in a
     * field, so writes through a handle and reads of the field stay in step.
     */
    public void init(Context context) {
        _context = context;
        textDraw = new Paint();
        textDraw.setColor(Color.GREEN);
        textDraw.setTextSize(25);
        this.displayMetrics = context.getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(3);

        pwPaint = new Paint();
        pwPaint.setStyle(Paint.Style.FILL);
        pwPaint.setStrokeWidth(0);
        pwPaint.setAntiAlias(true);
        pwPaint.setColor(Color.GREEN);
        pwPaint.setTextSize(20);

        endPoints = new Paint();
        MMiddlePoints = new Paint();

        // The points are allocated before the handles that wrap them. Assigning a new Point to one
        // of these fields later would cut it off from its handle.
        point1 = new Point();
        point2 = new Point();

        pointTop1 = new Point();
        pointTop2 = new Point();
        pointBottom1 = new Point();
        pointBottom2 = new Point();
        point1_v = new Point();
        point2_v = new Point();
        point1_v_left = new Point();
        point1_v_right = new Point();
        point2_v_left = new Point();
        point2_v_right = new Point();


        point1_v2 = new Point();
        point2_v2 = new Point();

        paintDash = new Paint();
        paintDash.setStyle(Paint.Style.STROKE);
        paintDash.setStrokeJoin(Paint.Join.ROUND);
        paintDash.setAntiAlias(true);
        paintDash.setColor(Color.YELLOW);
        paintDash.setStrokeWidth(2);

        //dash
        PathEffect effects = new DashPathEffect(new float[]{5, 10}, 10);
        // Dashes of 5 on and 10 off with a phase of 10, used for the E-to-DT guide line.
        paintDash.setPathEffect(effects);
        mPathEDT = new Path();


        // timeText
        timeText = new Paint();
        timeText.setColor(Color.GREEN);
        timeText.setTextSize(25); // Set the timeText size here


        // Handles 0 and 1 wrap point1 and point2. The order of these six adds fixes each handle's
        // id and list index.
        plusIcons.add(new PlusIcons(context, R.drawable.ic_ecllipse_end, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_ecllipse_end, point2));

        // top ball of the middle of the beeline
        this.pointMid = new Point();

        this.midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);
        mPath = new Path();

        diameter = 0.0f;
        // Handles 2 and 3 wrap the first vertical line's ends, and 4 and 5 the second's. PlusIcons
        // decodes these four at half resolution.
        this.plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, point1_v));
        this.plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, point2_v));

        this.pointMid_v = new Point();

        this.midBall_v = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_yellow, pointMid_v, 1);
        mPath_v = new Path();

        this.plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_magenta, point1_v2));
        this.plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_magenta, point2_v2));

        this.pointMid_v2 = new Point();

        this.midBall_v2 = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_magenta, pointMid_v2, 2);
        this.mPath_v2 = new Path();
        // dip2px rounds; for example 35 dp at density 2.0 gives 70.
        mOffsetY = dip2px(_context, 35);

        // Created only once even if init runs again. Each draw method changes its colour and style
        // and leaves the last values set.
        if (measurePaint == null) {
            measurePaint = new Paint();
            measurePaint.setStrokeWidth(3);
            measurePaint.setAntiAlias(true);
            measurePaint.setStyle(Paint.Style.STROKE);
            measurePaint.setTextSize(20);
        }
        isShowDashline = false;

        // The VTI start, move and draw calls use this handle, so it must be fetched before them.
        jniTmp = LelJNI.getJniInstance();
    }

    /**
     * Places the heart-rate markers and both vertical lines by inverting the screen transform:
     * model = (screen - translate) / scale. With an identity transform on a 900x600 canvas, the
     * markers land at (300,300) and (400,300) with the middle at (350,300), and both vertical
     * lines sit at x 150 from y 150 to 250.
     */
    public void startMeasure(int width, int height, float[] outputTransMatrix) {
        // The array follows android.graphics.Matrix value order: index 0 is scale x, 2 translate
        // x, 4 scale y and 5 translate y.
        float dx = outputTransMatrix[2];
        float scaleX = outputTransMatrix[0];
        float dy = outputTransMatrix[5];
        float scaleY = outputTransMatrix[4];
        this.canvasWidth = width;
        this.canvasHeight = height;
        int x = width / 3;
        int y = height / 2;
        canvasInitY = y;


        measureType = PWMeasureViewType.HR;
        measure_v_minimum_dist = height / 100;

        point1.x = (int) ((x - dx) / scaleX);
        point1.y = (int) ((y - dy) / scaleY);

        point2.x = (int) ((x + 100 - dx) / scaleX);
        point2.y = (int) ((y - dy) / scaleY);

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        pointTop1.x = pointBottom1.x = point1.x;
        pointTop2.x = pointBottom2.x = point2.x;
        pointTop1.y = pointTop2.y = 0;
        // The dashed time lines run from model y 0 down to the canvas bottom mapped into model y.
        pointBottom1.y = pointBottom2.y = (int) ((height - dy) / scaleY);

        initY = point1.y;
        // Uses canvasWidth just set, plus bitmapBuffer_width and the frame rate from the setters.
        // While bitmapBuffer_width is still 0, T is 0 and the heart rate comes out infinite.
        CalHeartRate();


        {
            int third = height / 3;
            // Both lines start one sixth across and span 0.75 to 1.25 of a third of the height, so
            // the second line lies exactly over the first until it is moved.
            point1_v.x = (int) ((width / 6 - dx) / scaleX);
            point1_v.y = (int) ((third * 0.75 - dy) / scaleY);

            point2_v.x = (int) ((width / 6 - dx) / scaleX);
            point2_v.y = (int) ((third * 1.25 - dy) / scaleY);


            // Each middle ball sits on its line's x at the mean of the two end y values.
            this.pointMid_v.x = this.point1_v.x;
            this.pointMid_v.y = (this.point1_v.y + this.point2_v.y) / 2;


            point1_v2.x = (int) ((width / 6 - dx) / scaleX);
            point1_v2.y = (int) (point1_v.y);

            point2_v2.x = (int) ((width / 6 - dx) / scaleX);
            point2_v2.y = (int) (point2_v.y);

            this.pointMid_v2.x = this.point1_v2.x;
            this.pointMid_v2.y = (this.point1_v2.y + this.point2_v2.y) / 2;
        }

    }

    /**
     * Starts the E/A measure by clearing E, DT and A, parking the pointer at model (80,80) and
     * building the point and cursor icons on first use.
     */
    public void startPWMeasureEARatio(int width, int height, float[] outputTransMatrix) {
        this.canvasWidth = width;
        this.canvasHeight = height;
        int one_fifth = width / 3;
        int y = height / 2;

        canvasInitY = y;

        // Clears the stored down time so no stale value remains from an earlier gesture.
        touchDownTime = 0;
        measureType = PWMeasureViewType.EA_RATIO;

        EARatioMeasureStartPoint = null;
        EARatioMeasureDTPoint = null;
        EARatioMeasureAPoint = null;
        // A fresh pointer object each start, so points placed in an earlier measure are not tied
        // to it.
        measureMousePoint = new PointF(80, 80);

        // The icons are built once per instance. The RI and PI starts fill the same fields with a
        // different first tint, so whichever start runs first decides the look of greenPointIcon
        // afterwards.
        if (greenPointIcon == null) {
            Bitmap srcBmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);
            Matrix matrix = new Matrix();
            // Shrinks the pointer drawable by fixed factors; createBitmap with filter set to true
            // smooths the scaled result.
            matrix.postScale(0.35f, 0.28f);
            Bitmap tmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
            // The untinted scaled copy is the white marker used for the PI start point.
            whitePointIcon = tmp;
            greenPointIcon = tintBitmap(tmp, Color.GREEN);
            bluePointIcon = tintBitmap(tmp, Color.parseColor("#226D0A"));
            yellowPointIcon = tintBitmap(tmp, Color.YELLOW);
        }
        if (mouseIcon == null) {
            Bitmap srcBmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.mouse_cursor);
            Matrix matrix = new Matrix();
            matrix.postScale(0.15f, 0.120000005f);
            Bitmap tmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
            mouseIcon = tmp;
            mousePressIcon = tintBitmap(tmp, Color.YELLOW);
        }
    }

    /**
     * Must be set before the heart-rate time or the E/A deceleration time is meaningful, because
     * both scale canvas distances by it.
     */
    public void SetBitmapBufferWidth(int width) {
        this.bitmapBuffer_width = width;
    }

    /**
     * Selects PW or M behaviour for touch handling, handle drawing and the frame rate in
     * CalHeartRate. It does not recompute T; the next heart-rate move does.
     */
    public void SetMode(Probe.EnumMode param) {
        this.mode = param;
    }

    public void SetBmodeFrameRate(float framerate) {
        this.frameRateBmode = framerate;
    }


    public void SetCFmodePRF(float framerate) {
        this.prfCFmode = framerate;
    }

    /**
     * Replaces the PW column rate; T picks it up on the next heart-rate move.
     */
    public void SetPWFPS(int framerate) {
        this.m_PWPara_FPS = framerate;
    }


    public void SetPWMaxSpeed(float speed) {
    }


    public void addDiameter() {

    }

    /**
     * Returns the count of heart-rate move events that dragged nothing.
     */
    public int GetImgDX() {
        return dx_move;
    }

    /**
     * Draggable handle whose position is the shared Point passed in, so setX and setY write
     * straight into the owner's field. A static counter hands out ids 0 to 5, and ids 2 to 5
     * decode with inSampleSize 2, which halves both bitmap dimensions.
     */
    private static class PlusIcons {
        static int count = 0;
        int id = 0;
        Bitmap bitmap;
        Context mContext;
        Point point;

        private PlusIcons(Context context, int ID, Point p) {
            // Wraps the counter once it passes 5, so the seventh handle built gets id 0 again and
            // each batch of six from init gets ids 0 to 5.
            if (count > 5) {
                count = 0;
            }
            id = count++;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            switch (id) {
                case 2:
                case 3:
                case 4:
                case 5:
                    bitmap = BitmapFactory.decodeResource(context.getResources(), ID, options);
                    break;
                default:
                    bitmap = BitmapFactory.decodeResource(context.getResources(), ID);
                    break;
            }
            mContext = context;
            point = p;
        }

        /**
         * Callers use this width for both axes when centring the bitmap and as the base of the
         * touch radius.
         */
        private int getWidthOfBall() {
            return this.bitmap.getWidth();
        }

        private int getHeightOfBall() {
            return this.bitmap.getHeight();
        }

        private Bitmap getBitmap() {
            return this.bitmap;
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

        private int getID() {
            return this.id;
        }

    }

    /**
     * Delete control drawn above a vertical line. Like PlusIcons it writes its position into the
     * Point it was given, which onDraw then reads back as pointDelete.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;

        private DeleteIcons(Context context, int ID, Point p) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), ID);
            mContext = context;
            point = p;
        }

        private int getWidthOfBall() {
            return this.bitmap.getWidth();
        }


        private Bitmap getBitmap() {
            return this.bitmap;
        }


        /**
         * Decodes the resource again on each call; the touch handler uses it to swap the icon when
         * a line is turned off.
         */
        public void setDeleteBitmap(int ID) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), ID);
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
    }


    /**
     * Starts the RI measure. It clears the PSV point and both PI traces, which PI shares, resets
     * the EDV point, parks the pointer and builds the icons on first use.
     */
    public void startPWMeasureRPE(int width, int height, float[] outputTransMatrix) {
        this.canvasWidth = width;
        this.canvasHeight = height;
        int one_fifth = width / 3;
        canvasInitY = height / 2;

        touchDownTime = 0;
        measureType = PWMeasureViewType.RI;

        // The lists are created lazily and then cleared rather than replaced, so references to
        // them stay valid.
        if (piMeasureFirstPoints == null) {
            piMeasureFirstPoints = new ArrayList<>();
        }
        if (piMeasureSecondPoints == null) {
            piMeasureSecondPoints = new ArrayList<>();
        }
        piMeasureSecondPoints.clear();
        piMeasureFirstPoints.clear();
        piMeasureStartPoint = null;
        measurePSPoint = null;
        piMeasureDPoint = null;
        riMeasureEDPoint = null;
        measureMousePoint = new PointF(80, 80);

        if (greenPointIcon == null) {
            Bitmap srcBmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);
            Matrix matrix = new Matrix();
            matrix.postScale(0.35f, 0.28f);
            Bitmap tmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
            whitePointIcon = tmp;
            greenPointIcon = tintBitmap(tmp, Color.parseColor("#503B8A"));
            bluePointIcon = tintBitmap(tmp, Color.parseColor("#226D0A"));
            yellowPointIcon = tintBitmap(tmp, Color.YELLOW);
        }
        if (mouseIcon == null) {
            Bitmap srcBmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.mouse_cursor);
            Matrix matrix = new Matrix();
            matrix.postScale(0.15f, 0.120000005f);
            Bitmap tmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
            mouseIcon = tmp;
            mousePressIcon = tintBitmap(tmp, Color.YELLOW);
        }
    }

    /**
     * Same reset as the RI start but selects PI. The PSV point and both trace lists are shared
     * between the two measures.
     */
    public void startPWMeasurePI(int width, int height, float[] outputTransMatrix) {
        this.canvasWidth = width;
        this.canvasHeight = height;
        int one_fifth = width / 3;
        canvasInitY = height / 2;


        measureType = PWMeasureViewType.PI;


        if (piMeasureFirstPoints == null) {
            piMeasureFirstPoints = new ArrayList<>();
        }
        if (piMeasureSecondPoints == null) {
            piMeasureSecondPoints = new ArrayList<>();
        }
        piMeasureSecondPoints.clear();
        piMeasureFirstPoints.clear();
        piMeasureStartPoint = null;
        measurePSPoint = null;
        piMeasureDPoint = null;
        riMeasureEDPoint = null;
        measureMousePoint = new PointF(80, 80);

        if (greenPointIcon == null) {
            Bitmap srcBmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);
            Matrix matrix = new Matrix();
            matrix.postScale(0.35f, 0.28f);
            Bitmap tmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
            whitePointIcon = tmp;
            greenPointIcon = tintBitmap(tmp, Color.parseColor("#503B8A"));
            bluePointIcon = tintBitmap(tmp, Color.parseColor("#226D0A"));
            yellowPointIcon = tintBitmap(tmp, Color.YELLOW);
        }
        if (mouseIcon == null) {
            Bitmap srcBmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.mouse_cursor);
            Matrix matrix = new Matrix();
            matrix.postScale(0.15f, 0.120000005f);
            Bitmap tmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
            mouseIcon = tmp;
            mousePressIcon = tintBitmap(tmp, Color.YELLOW);
        }
    }

    /**
     * Starts the VTI measure. It passes the canvas size to the native side, clears the trace,
     * zeroes the native VTI point value, parks the pointer and builds its icons on first use.
     */
    public void startPWMeasureVTI(int width, int height, float[] outputTransMatrix) {
        this.canvasWidth = width;
        this.canvasHeight = height;
        int one_fifth = width / 3;
        canvasInitY = height / 2;

        // Canvas width and height go to the native side before any traced point is sent.
        float[] vtiParam = {width, height};

        jniTmp.LelSetParamArray(Probe.EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_PW_MEASURE_VTI_ENV.getValue(), vtiParam);

        measureType = PWMeasureViewType.VTI;
        touchDownTime = 0;
        vtiMeasureStartPoint = null;
        vtiMeasureEndPoint = null;

        if (vtiMeasurePoints == null) {
            vtiMeasurePoints = new ArrayList<>();
        }
        vtiMeasurePoints.clear();
        // Writes 0 to the native VTI point parameter, the same call made whenever the trace is
        // cleared later.
        jniTmp.LelSetParam(0, CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue(), 0f);
        measureMousePoint = new PointF(80, 80);

        if (mouseIcon == null) {
            Bitmap srcBmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.mouse_cursor);
            Matrix matrix = new Matrix();
            matrix.postScale(0.15f, 0.120000005f);
            Bitmap tmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
            mouseIcon = tmp;
            mousePressIcon = tintBitmap(tmp, Color.YELLOW);
        }

        // VTI marks its start and end with its own small point icon, tinted once.
        if (pointIcon == null) {
            Bitmap srcBmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.measure_point);
            Matrix matrix = new Matrix();
            matrix.postScale(0.1f, 0.080000006f);
            Bitmap tmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
            pointIcon = tintBitmap(tmp, Color.YELLOW);
        }
    }


    /**
     * Maps a model point to screen and draws the icon centred on it, while the two cursor bitmaps
     * are drawn with their top-left corner at the point. A null point draws nothing, so callers
     * pass points that are not placed yet.
     */
    void drawIcon(Canvas canvas, Bitmap icon, PointF point, float scaleX, float scaleY, float dx, float dy) {
        if (point != null) {
            float drawX = point.x * scaleX + dx;
            float drawY = point.y * scaleY + dy;
            boolean isMouse = false;
            if (icon.equals(mouseIcon) || icon.equals(mousePressIcon)) {
                isMouse = true;
            }
            // the mouse cursor is anchored at its top-left corner, other icons are centered
            canvas.drawBitmap(icon, drawX - (isMouse ? 0 : (icon.getWidth() / 2f)), drawY - (isMouse ? 0 : icon.getHeight() / 2f), measurePaint);
        }
    }

    /**
     * Builds a new bitmap with the same size and config in which every pixel takes tintColor but
     * keeps the source alpha (PorterDuff SRC_IN), so the shape stays and only the colour changes.
     * Null input returns null.
     */
    public static Bitmap tintBitmap(Bitmap inBitmap, int tintColor) {
        if (inBitmap == null) {
            return null;
        }
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), inBitmap.getConfig());
        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        // SRC_IN keeps the destination colour only where the source has coverage, which keeps the
        // icon's outline.
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inBitmap, 0, 0, paint);
        return outBitmap;
    }


    /**
     * Draws the PI trace, point icons, labels and the bottom readouts. Velocities depend on
     * baselineY, pixelSpeedProportion and isReverse, so those setters must run before the values
     * mean anything.
     */
    public void onDrawMeasurePI(Canvas canvas, float[] outputTransMatrix, double spaceValuePerPxCm) {
        float dx = outputTransMatrix[2];
        float scaleX = outputTransMatrix[0];
        float dy = outputTransMatrix[5];
        float scaleY = outputTransMatrix[4];

        // A non-empty first trace implies a start point: points are only added after the start is
        // placed, and removing the start clears both lists.
        if (!piMeasureFirstPoints.isEmpty()) {
            Path path = new Path();
            path.reset();
            path.moveTo(piMeasureStartPoint.x * scaleX + dx, piMeasureStartPoint.y * scaleY + dy);
            for (int i = 0; i < piMeasureFirstPoints.size(); i++) {
                PointF point = piMeasureFirstPoints.get(i);
                path.lineTo(point.x * scaleX + dx, point.y * scaleY + dy);
            }
            // The path runs start, first trace, PSV, second trace, D, in the order the points were
            // placed.
            if (measurePSPoint != null) {
                path.lineTo(measurePSPoint.x * scaleX + dx, measurePSPoint.y * scaleY + dy);
            }
            if (!piMeasureSecondPoints.isEmpty()) {
                for (int i = 0; i < piMeasureSecondPoints.size(); i++) {
                    PointF point = piMeasureSecondPoints.get(i);
                    path.lineTo(point.x * scaleX + dx, point.y * scaleY + dy);
                }
                if (piMeasureDPoint != null) {
                    path.lineTo(piMeasureDPoint.x * scaleX + dx, piMeasureDPoint.y * scaleY + dy);
                }
            }
            canvas.drawPath(path, measurePaint);
        }


        drawIcon(canvas, whitePointIcon, piMeasureStartPoint, scaleX, scaleY, dx, dy);
        drawIcon(canvas, greenPointIcon, measurePSPoint, scaleX, scaleY, dx, dy);
        drawIcon(canvas, bluePointIcon, piMeasureDPoint, scaleX, scaleY, dx, dy);
        drawIcon(canvas, isPressMouse ? mousePressIcon : mouseIcon, measureMousePoint, scaleX, scaleY, dx, dy);

        measurePaint.setColor(Color.WHITE);
        measurePaint.setStyle(Paint.Style.FILL);
        // Until the start is placed, its label rides on the pointer.
        if (piMeasureStartPoint == null) {
            canvas.drawText("EDV", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 5 * scaleY + dy, measurePaint);
        } else {
            canvas.drawText("EDV", piMeasureStartPoint.x * scaleX + 3 * scaleX + dx, piMeasureStartPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
        }
        // The next label follows the pointer only when it is more than 40 model units from the
        // last placed point, so it does not sit on that point's label.
        if (piMeasureStartPoint != null && measurePSPoint == null) {
            double dis = Math.sqrt(((measureMousePoint.x - piMeasureStartPoint.x) * (measureMousePoint.x - piMeasureStartPoint.x)) + ((measureMousePoint.y - piMeasureStartPoint.y) * (measureMousePoint.y - piMeasureStartPoint.y)));
            if (dis > 40) {
                canvas.drawText("PSV", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 5 * scaleY + dy, measurePaint);
            }
        } else if (measurePSPoint != null && piMeasureDPoint == null) {
            double dis = Math.sqrt(((measureMousePoint.x - measurePSPoint.x) * (measureMousePoint.x - measurePSPoint.x)) + ((measureMousePoint.y - measurePSPoint.y) * (measureMousePoint.y - measurePSPoint.y)));
            if (dis > 40) {
                canvas.drawText("D", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 5 * scaleY + dy, measurePaint);
            }
        }
        if (measurePSPoint != null) {
            canvas.drawText("PSV", measurePSPoint.x * scaleX + 3 * scaleX + dx, measurePSPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
        }
        if (piMeasureDPoint != null) {
            canvas.drawText("D", piMeasureDPoint.x * scaleX + 3 * scaleX + dx, piMeasureDPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
        }

        //draw measure
        measurePaint.setColor(Color.YELLOW);
        measurePaint.setStyle(Paint.Style.STROKE);

        Float psVel = null, eVel = null, piValue = null, dtVal = null,vtiVal = null,vfVal = null;
        if (measurePSPoint != null) {
            // Velocity from the row offset. With baselineY 300, PSV at y 200 and
            // pixelSpeedProportion 2, the value is 50; with isReverse set it becomes -50.
            psVel = (isReverse ? (measurePSPoint.y - baselineY) : (baselineY - measurePSPoint.y)) / pixelSpeedProportion;
        }
        if (piMeasureDPoint != null) {
            eVel = (isReverse ? (piMeasureDPoint.y - baselineY) : (baselineY - piMeasureDPoint.y)) / pixelSpeedProportion;
        }
        dtVal = 0f;


        // Mean velocity needs both traces and both placed points. It averages the y of every
        // traced point plus start, PSV and D, then converts that mean y like a single point.
        if (measurePSPoint != null && piMeasureDPoint != null) {
            if (!piMeasureFirstPoints.isEmpty() && !piMeasureSecondPoints.isEmpty() && psVel != null && eVel != null) {
                float averageY = 0;
                for (PointF point : piMeasureFirstPoints) {
                    averageY += point.y;
                }
                for (PointF point : piMeasureSecondPoints) {
                    averageY += point.y;
                }
                averageY += piMeasureStartPoint.y;
                averageY += measurePSPoint.y;
                averageY += piMeasureDPoint.y;
                // The divisor counts every traced point plus the three placed points. For example,
                // traced y 200, 250 and 260 with start 280, PSV 200 and D 270 give 1460 / 6, about
                // 243.3.
                averageY = averageY / (piMeasureFirstPoints.size() + piMeasureSecondPoints.size() + 3);
                vtiVal = (isReverse ? (averageY - baselineY) : (baselineY - averageY)) / pixelSpeedProportion;
                // PI is |PSV - D| / mean; for example PSV 50, D 10 and mean 20 give 2.00.
                piValue = Math.abs((psVel - eVel) / vtiVal);
                // Mean velocity times diameter squared times pi times 15. With diameter 0 the VFM
                // readout shows 0.00 rather than blank.
                vfVal = vtiVal * diameter *diameter* (float)Math.PI * 15;
            }
        }

        // Circle area from the diameter: d 0.5 gives about 0.196. A zero diameter blanks the Area
        // text.
        float a = diameter * diameter * (float) Math.PI / 4;

        // Each readout shows its label with an empty value while the value is null; readouts sit
        // at fifths of the canvas width, 20 and 40 pixels above the bottom.
        canvas.drawText("PSV: " + (psVel == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", psVel)) , canvasWidth * 1 / 5, canvasHeight - 20, pwPaint);
        canvas.drawText("D: " + (eVel == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", eVel)) , canvasWidth * 2 / 5, canvasHeight - 20, pwPaint);
        canvas.drawText("PI: " + (piValue == null ? "" : String.format(Locale.ENGLISH, "%.2f", piValue)) , canvasWidth * 3 / 5, canvasHeight - 20, pwPaint);
        canvas.drawText("TAV Max: " + (vtiVal == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", vtiVal)), canvasWidth * 4 / 5, canvasHeight - 20, pwPaint);

        canvas.drawText("VFM Max: " + (vfVal == null ? "" : String.format(Locale.ENGLISH, "%.2f ml/min", vfVal)), canvasWidth * 4 / 5, canvasHeight - 40, pwPaint);
        // The diameter is shown times ten with an mm unit.
        canvas.drawText("Diam: " + (diameter == 0 ? "" : String.format(Locale.ENGLISH, "%.2f mm", diameter * 10)), canvasWidth * 3 / 5, canvasHeight - 40, pwPaint);
        canvas.drawText("Area: " + (a == 0 ? "" : String.format(Locale.ENGLISH, "%.2f cm²", a)), canvasWidth * 2 / 5, canvasHeight - 40, pwPaint);
    }


    /**
     * Draws the VTI trace, the start and end icons, the pointer, the labels and, once the trace is
     * closed, the value returned by the native side.
     */
    public void onDrawMeasureVTI(Canvas canvas, float[] outputTransMatrix, double spaceValuePerPxCm) {
        float dx = outputTransMatrix[2];
        float scaleX = outputTransMatrix[0];
        float dy = outputTransMatrix[5];
        float scaleY = outputTransMatrix[4];

        // The path uses measurePaint as the previous draw call left it, because this method sets
        // its colours only afterwards.
        if (!vtiMeasurePoints.isEmpty()) {
            Path path = new Path();
            path.reset();
            path.moveTo(vtiMeasureStartPoint.x * scaleX + dx, vtiMeasureStartPoint.y * scaleY + dy);
            for (int i = 0; i < vtiMeasurePoints.size(); i++) {
                PointF point = vtiMeasurePoints.get(i);
                path.lineTo(point.x * scaleX + dx, point.y * scaleY + dy);
            }
            if (vtiMeasureEndPoint != null) {
                path.lineTo(vtiMeasureEndPoint.x * scaleX + dx, vtiMeasureEndPoint.y * scaleY + dy);
            }
            canvas.drawPath(path, measurePaint);
        }


        measurePaint.setColor(Color.parseColor("#FC92AF"));
        drawIcon(canvas, pointIcon, vtiMeasureStartPoint, scaleX, scaleY, dx, dy);
        drawIcon(canvas, pointIcon, vtiMeasureEndPoint, scaleX, scaleY, dx, dy);
        drawIcon(canvas, isPressMouse ? mousePressIcon : mouseIcon, measureMousePoint, scaleX, scaleY, dx, dy);

        measurePaint.setColor(Color.WHITE);
        measurePaint.setStyle(Paint.Style.FILL);

        // Both ends carry the EDV label. The end label follows the pointer once it is more than 40
        // units from the start.
        if (vtiMeasureStartPoint == null) {
            canvas.drawText("EDV", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 5 * scaleY + dy, measurePaint);
        } else {
            canvas.drawText("EDV", vtiMeasureStartPoint.x * scaleX + 3 * scaleX + dx, vtiMeasureStartPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
        }
        if (vtiMeasureEndPoint == null && vtiMeasureStartPoint != null) {
            double dis = Math.sqrt(((measureMousePoint.x - vtiMeasureStartPoint.x) * (measureMousePoint.x - vtiMeasureStartPoint.x)) + ((measureMousePoint.y - vtiMeasureStartPoint.y) * (measureMousePoint.y - vtiMeasureStartPoint.y)));
            if (dis > 40) {
                canvas.drawText("EDV", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 5 * scaleY + dy, measurePaint);
            }
        }
        if (vtiMeasureEndPoint != null) {
            canvas.drawText("EDV", vtiMeasureEndPoint.x * scaleX + 3 * scaleX + dx, vtiMeasureEndPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
        }

        //draw measures
        measurePaint.setColor(Color.YELLOW);
        measurePaint.setStyle(Paint.Style.STROKE);

        Float dtVal = null;
        // The native value is read only when start, trace and end all exist; until then the VTI
        // line is not drawn at all.
        if (vtiMeasureStartPoint != null && !vtiMeasurePoints.isEmpty() && vtiMeasureEndPoint != null) {
            dtVal = jniTmp.LelGetParam(0, CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue());
            canvas.drawText("VTI: " + (dtVal == null ? "" : String.format(Locale.ENGLISH, "%.2fcm", dtVal)), canvasWidth / 2 , canvasHeight - 20, pwPaint);
        }

    }


    /**
     * Draws the RI icons, labels and readouts. A selected point is drawn with yellowPointIcon in
     * place of its normal icon.
     */
    public void onDrawMeasureRPE(Canvas canvas, float[] outputTransMatrix, double spaceValuePerPxCm) {
        float dx = outputTransMatrix[2];
        float scaleX = outputTransMatrix[0];
        float dy = outputTransMatrix[5];
        float scaleY = outputTransMatrix[4];

        //draw mouse and circles

        {
            drawIcon(canvas, isSelectedPSPoint ? yellowPointIcon : greenPointIcon, measurePSPoint, scaleX, scaleY, dx, dy);
            drawIcon(canvas, isSelectedEDPoint ? yellowPointIcon : bluePointIcon, riMeasureEDPoint, scaleX, scaleY, dx, dy);
            drawIcon(canvas, isPressMouse ? mousePressIcon : mouseIcon, measureMousePoint, scaleX, scaleY, dx, dy);

            measurePaint.setColor(Color.WHITE);
            measurePaint.setStyle(Paint.Style.FILL);

            if (measurePSPoint != null) {
                canvas.drawText("PSV", measurePSPoint.x * scaleX + 3 * scaleX + dx, measurePSPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
            } else {
                // While PSV is not placed its label rides on the pointer, 2 units above it rather
                // than the usual 5.
                canvas.drawText("PSV", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 2 * scaleY + dy, measurePaint);
            }
            if (riMeasureEDPoint != null) {
                canvas.drawText("EDV", riMeasureEDPoint.x * scaleX + 3 * scaleX + dx, riMeasureEDPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
            } else if (measurePSPoint != null) {
                double dis = Math.sqrt(((measureMousePoint.x - measurePSPoint.x) * (measureMousePoint.x - measurePSPoint.x)) + ((measureMousePoint.y - measurePSPoint.y) * (measureMousePoint.y - measurePSPoint.y)));
                if (dis > 40) {
                    canvas.drawText("EDV", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 2 * scaleY + dy, measurePaint);
                }
            }
        }

        //draw measure 測量結果
        {
            measurePaint.setColor(Color.YELLOW);
            measurePaint.setStyle(Paint.Style.STROKE);
            //計算PSV and EDV 速度
            Float psVel = null, edVel = null;
            // Same velocity rule as the other measures: signed offset from baselineY divided by
            // pixelSpeedProportion.
            if (measurePSPoint != null) {
                psVel = (isReverse ? (measurePSPoint.y - baselineY) : (baselineY - measurePSPoint.y)) / pixelSpeedProportion;
            }
            if (riMeasureEDPoint != null) {
                edVel = (isReverse ? (riMeasureEDPoint.y - baselineY) : (baselineY - riMeasureEDPoint.y)) / pixelSpeedProportion;
            }
            Float riValue = null, sdRatio = null;
            // Readouts appear only after PSV is placed, and RI and S/D also need EDV. For example
            // PSV 60 and EDV 15 give RI |45 / 60| = 0.75 and S/D 4.00.
            if (psVel != null) {
                if (edVel != null) {
                    riValue = Math.abs((psVel - edVel) / psVel);
                    sdRatio = Math.abs(psVel / edVel);
                }
                canvas.drawText("PSV: " + (psVel == null ? "" : String.format(Locale.ENGLISH, "%.2fcm/s", psVel)), canvasWidth * 1 / 5, canvasHeight - 20, pwPaint);
                canvas.drawText("EDV: " + (edVel == null ? "" : String.format(Locale.ENGLISH, "%.2fcm/s", edVel)), canvasWidth * 2 / 5, canvasHeight - 20, pwPaint);
                canvas.drawText("S/D: " + (sdRatio == null ? "" : String.format(Locale.ENGLISH, "%.2f", sdRatio)), canvasWidth * 3 / 5, canvasHeight - 20, pwPaint);
                canvas.drawText("RI: " + (riValue == null ? "" : String.format(Locale.ENGLISH, "%.2f", riValue)), canvasWidth * 4 / 5, canvasHeight - 20, pwPaint);
            }
        }
    }

    /**
     * Draws the E/A icons, labels, the dashed E-to-DT guide and the E, A, ratio, DT and slope
     * readouts.
     */
    public void onDrawMeasureEARatio(Canvas canvas, float[] outputTransMatrix, double spaceValuePerPxCm) {
        float dx = outputTransMatrix[2];
        float scaleX = outputTransMatrix[0];
        float dy = outputTransMatrix[5];
        float scaleY = outputTransMatrix[4];

        //draw mouse and circles
        {
            // A selected point is drawn with bluePointIcon in place of its normal icon.
            drawIcon(canvas, isSelectedEPoint ? bluePointIcon : greenPointIcon, EARatioMeasureStartPoint, scaleX, scaleY, dx, dy);
            drawIcon(canvas, isSelectedDTPoint ? bluePointIcon : yellowPointIcon, EARatioMeasureDTPoint, scaleX, scaleY, dx, dy);
            drawIcon(canvas, isSelectedAPoint ? bluePointIcon : greenPointIcon, EARatioMeasureAPoint, scaleX, scaleY, dx, dy);
            drawIcon(canvas, isPressMouse ? mousePressIcon : mouseIcon, measureMousePoint, scaleX, scaleY, dx, dy);

            measurePaint.setColor(Color.WHITE);
            measurePaint.setStyle(Paint.Style.FILL);

            if (EARatioMeasureStartPoint == null) {
                measurePaint.setColor(Color.GREEN);
                canvas.drawText("E", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 5 * scaleY + dy, measurePaint);
            } else {
                measurePaint.setColor(Color.GREEN);
                canvas.drawText("E", EARatioMeasureStartPoint.x * scaleX + 3 * scaleX + dx, EARatioMeasureStartPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
            }
            if (EARatioMeasureStartPoint != null && EARatioMeasureDTPoint == null) {
                double dis = Math.sqrt(((measureMousePoint.x - EARatioMeasureStartPoint.x) * (measureMousePoint.x - EARatioMeasureStartPoint.x)) + ((measureMousePoint.y - EARatioMeasureStartPoint.y) * (measureMousePoint.y - EARatioMeasureStartPoint.y)));
                if (dis > 40) {
                    measurePaint.setColor(Color.YELLOW);
                    canvas.drawText("DT", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 5 * scaleY + dy, measurePaint);
                }
            } else if (EARatioMeasureDTPoint != null && EARatioMeasureAPoint == null) {
                double dis = Math.sqrt(((measureMousePoint.x - EARatioMeasureDTPoint.x) * (measureMousePoint.x - EARatioMeasureDTPoint.x)) + ((measureMousePoint.y - EARatioMeasureDTPoint.y) * (measureMousePoint.y - EARatioMeasureDTPoint.y)));
                if (dis > 40) {
                    measurePaint.setColor(Color.GREEN);
                    canvas.drawText("A", measureMousePoint.x * scaleX + 3 * scaleX + dx, measureMousePoint.y * scaleY - 5 * scaleY + dy, measurePaint);
                }
            }
            if (EARatioMeasureDTPoint != null) {
                measurePaint.setColor(Color.YELLOW);
                canvas.drawText("DT", EARatioMeasureDTPoint.x * scaleX + 3 * scaleX + dx, EARatioMeasureDTPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
            }
            if (EARatioMeasureAPoint != null) {
                measurePaint.setColor(Color.GREEN);
                canvas.drawText("A", EARatioMeasureAPoint.x * scaleX + 3 * scaleX + dx, EARatioMeasureAPoint.y * scaleY - 5 * scaleY + dy, measurePaint);
            }
            // Until DT is placed, the dashed guide runs from E to the pointer; after that it runs
            // from E to DT.
            if (EARatioMeasureStartPoint != null && EARatioMeasureDTPoint == null) {
                mPathEDT.reset();
                mPathEDT.moveTo(EARatioMeasureStartPoint.x * scaleX + dx, EARatioMeasureStartPoint.y * scaleY + dy);
                mPathEDT.lineTo(measureMousePoint.x * scaleX + dx, measureMousePoint.y * scaleY + dy);
                canvas.drawPath(mPathEDT, paintDash);
            } else if (EARatioMeasureStartPoint != null && EARatioMeasureDTPoint != null) {
                mPathEDT.reset();
                mPathEDT.moveTo(EARatioMeasureStartPoint.x * scaleX + dx, EARatioMeasureStartPoint.y * scaleY + dy);
                mPathEDT.lineTo(EARatioMeasureDTPoint.x * scaleX + dx, EARatioMeasureDTPoint.y * scaleY + dy);
                canvas.drawPath(mPathEDT, paintDash);

            }
        }

        //draw measures
        {
            measurePaint.setColor(Color.YELLOW);
            measurePaint.setStyle(Paint.Style.STROKE);
            Float eVel = null, aVel = null, eaRatio = null, dtVal = null, dtSlope = null;
            if (EARatioMeasureStartPoint != null) {
                // E and A velocities use the same rule as the other measures; DT has no velocity
                // of its own.
                eVel = (isReverse ? (EARatioMeasureStartPoint.y - baselineY) : (baselineY - EARatioMeasureStartPoint.y)) / pixelSpeedProportion;
            }
            if (EARatioMeasureAPoint != null) {
                aVel = (isReverse ? (EARatioMeasureAPoint.y - baselineY) : (baselineY - EARatioMeasureAPoint.y)) / pixelSpeedProportion;
            }
            if (eVel != null && aVel != null) {
                // Signed ratio: E 80 and A 40 give 2.00, and the result is negative when the two
                // lie on opposite sides of the baseline.
                eaRatio = eVel / aVel;
            }
            if (EARatioMeasureStartPoint != null && EARatioMeasureDTPoint != null) {
                float minusX = Math.abs(EARatioMeasureDTPoint.x - EARatioMeasureStartPoint.x);
                float realLength = 0;
                // Converts the horizontal E-to-DT distance into buffer columns and then into
                // seconds at m_PWPara_FPS columns per second. Example: minusX 200, canvasWidth
                // 1000, bitmapBuffer_width 500 and FPS 444 give 100 columns, about 0.225 s, shown
                // as 225.23 ms.
                realLength = minusX / canvasWidth * bitmapBuffer_width;
                dtVal = 1f * realLength / m_PWPara_FPS;
            }
            // Slope is E velocity divided by DT seconds; for example E 80 and DT 0.2 s give 400.
            if (eVel != null && dtVal != null) {
                dtSlope = eVel / dtVal;
            }

            // pwPaint keeps the yellow set below, so text drawn with it later by the other draw
            // methods also comes out yellow.
            pwPaint.setColor(Color.GREEN);
            canvas.drawText("E Val: " + (eVel == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", eVel)), canvasWidth * 2 / 5, canvasHeight - 40, pwPaint);
            canvas.drawText("A Val: " + (aVel == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", aVel)), canvasWidth * 3 / 5, canvasHeight - 40, pwPaint);
            canvas.drawText("E/A Ratio: " + (eaRatio == null ? "" : String.format(Locale.ENGLISH, "%.2f", eaRatio)), canvasWidth * 4 / 5, canvasHeight - 40, pwPaint);
            pwPaint.setColor(Color.YELLOW);

            canvas.drawText("DT: " + (dtVal == null ? "" : String.format(Locale.ENGLISH, "%.2f ms", dtVal * 1000)), canvasWidth * 2 / 5, canvasHeight - 20, pwPaint);
            canvas.drawText("DT Slope: " + (dtSlope == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s²", (dtSlope))), canvasWidth * 3 / 5, canvasHeight - 20, pwPaint);
        }
    }

    Point pointTop1, pointTop2;


    /**
     * Draws the heart-rate measure: dashed time lines, T and HR text, handles and the middle ball,
     * and in M mode the vertical lines with their distances, dashed guide and delete icon.
     * realHeight / canvasHeight times cmPerPix converts model units to cm for the distances.
     */
    public void onDraw(Canvas canvas, float[] outputTransMatrix, double cmPerPix, int realHeight) {

        float dx = outputTransMatrix[2];
        float scaleX = outputTransMatrix[0];
        float dy = outputTransMatrix[5];
        float scaleY = outputTransMatrix[4];
        int p1x = point1.x;
        int p1y = point1.y;

        int p2x = point2.x;
        int p2y = point2.y;

        // The time lines are converted to screen once here, with top at model y 0 and bottom at
        // the canvas bottom.
        float pt1x = pointTop1.x * scaleX + dx;
        float pt1y = pointTop1.y * scaleY + dy;
        float pb1x = pointBottom1.x * scaleX + dx;
        float pb1y = pointBottom1.y * scaleY + dy;

        float pt2x = pointTop2.x * scaleX + dx;
        float pt2y = pointTop2.y * scaleY + dy;
        float pb2x = pointBottom2.x * scaleX + dx;
        float pb2y = pointBottom2.y * scaleY + dy;

        int ppl_p2x = point2.x;
        int ppl_p2y = point2.y;
        int ppl_p1x = point1.x;
        int ppl_p1y = point1.y;

        //virtual line


        PathEffect effects = new DashPathEffect(new float[]{3, 3}, 0);
        // The effect, colour and width are set on every call because the M-mode part below puts a
        // finer dash and width 1 on this same paint.
        paint.setPathEffect(effects);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(3);
        mPath.reset();
        mPath.moveTo(pt1x, pt1y);
        mPath.lineTo(pb1x, pb1y);
        canvas.drawPath(mPath, paint);
        mPath.reset();
        mPath.moveTo(pt2x, pt2y);
        mPath.lineTo(pb2x, pb2y);
        canvas.drawPath(mPath, paint);

        // timeText
        String T_text = String.format(Locale.ENGLISH, "%.2f", T);
        // T and the rate are shown to two decimals. Only CalHeartRate changes them, on start and
        // on each heart-rate move.
        String HR_text = String.format(Locale.ENGLISH, "%.2f", hearRate);
        timeText.setColor(Color.GREEN);
        canvas.drawText("T = " + T_text + " s", 70, canvasHeight - 20, timeText);
        canvas.drawText("HR = " + HR_text + " bpm", canvasWidth / 2 + 70, canvasHeight - 20, timeText);

        // draw plus icons
        for (PlusIcons icon : plusIcons) {
            // Each handle is converted to screen and then offset by half its width so the bitmap
            // is centred on its point.
            float x = icon.getX() * scaleX + dx;
            float y = icon.getY() * scaleY + dy;
            // Handles 2 to 5 are offset only in M mode, the only mode in which they are drawn.
            // Handles 0 and 1 always use handle 0's width, with integer division before the cast.
            if (icon.getID() == 2 || icon.getID() == 3 || icon.getID() == 4 || icon.getID() == 5) {
                if (this.mode == Probe.EnumMode.MODE_M) {
                    x -= plusIcons.get(2).getWidthOfBall() / 2;
                    y -= plusIcons.get(2).getWidthOfBall() / 2;
                }
            } else {
                x -= (float) (plusIcons.get(0).getWidthOfBall() / 2);
                y -= (float) (plusIcons.get(0).getWidthOfBall() / 2);

            }

            // In M mode the time handles are always drawn and each pair of vertical handles only
            // while its line is on; in other modes only the time handles are drawn.
            if (this.mode == Probe.EnumMode.MODE_M) {
                if (((icon.getID() == 4) || (icon.getID() == 5)) && secondVerticalOn) {
                    canvas.drawBitmap(icon.getBitmap(), x, y, endPoints);
                }
                if (((icon.getID() == 2) || (icon.getID() == 3)) && firstVerticalOn) {
                    canvas.drawBitmap(icon.getBitmap(), x, y, endPoints);
                }
                if (((icon.getID() == 0) || (icon.getID() == 1))) {
                    canvas.drawBitmap(icon.getBitmap(), x, y, endPoints);
                }
            } else {
                if ((icon.getID() == 2) || (icon.getID() == 3) || (icon.getID() == 4) || (icon.getID() == 5)) {

                } else {
                    canvas.drawBitmap(icon.getBitmap(), x, y, endPoints);
                }

            }
        }


        //draw middle aim:: midBall
        float mx = pointMid.x * scaleX + dx;
        // The middle ball is centred using its width for both axes.
        float my = pointMid.y * scaleY + dy;
        // top of the last drawn middle ball, used as the default start of the dashed line
        float ballTop = my - this.midBall.getWidthOfBall() / 2;
        canvas.drawBitmap(midBall.getBitmap(), mx - this.midBall.getWidthOfBall() / 2, ballTop, endPoints);

        if (this.mode == Probe.EnumMode.MODE_M) {
            //M-mode dots
            // distance calculation

            if (firstVerticalOn) {
                // Euclidean length of the line in model units. For example ends at (150,150) and
                // (150,250), realHeight 1200, canvasHeight 600 and cmPerPix 0.01 give 100 * 2 *
                // 0.01 = 2.000 cm.
                double mSum = Math.pow((point1_v.x - point2_v.x), 2) + Math.pow((point1_v.y - point2_v.y), 2);
                mSum = Math.sqrt(mSum);
                // Stored so the report getter returns the value of the latest frame in which the
                // line was on.
                MVerticalMeasure = mSum * ((double) realHeight / canvasHeight) * cmPerPix;

                String M_distance = String.format(Locale.ENGLISH, "%.3f", MVerticalMeasure);
                timeText.setColor(Color.YELLOW);
                canvas.drawText(_context.getString(R.string.distance) + " " + M_distance + "cm", canvasWidth * 3 / 4 + 70, canvasHeight - 20, timeText);

                float mx_v = pointMid_v.x * scaleX + dx;
                float my_v = pointMid_v.y * scaleY + dy;
                // ballTop is reassigned for each middle ball drawn, so the guide default below
                // starts from the last one.
                ballTop = my_v - this.midBall_v.getWidthOfBall() / 2;
                canvas.drawBitmap(midBall_v.getBitmap(), mx_v - this.midBall_v.getWidthOfBall() / 2, ballTop, MMiddlePoints);
            }
            if (secondVerticalOn) {
                double mSum2 = Math.pow((point1_v2.x - point2_v2.x), 2) + Math.pow((point1_v2.y - point2_v2.y), 2);
                mSum2 = Math.sqrt(mSum2);
                MVerticalMeasure2 = mSum2 * ((double) realHeight / canvasHeight) * cmPerPix;

                String M_distance2 = String.format(Locale.ENGLISH, "%.3f", MVerticalMeasure2);
                timeText.setColor(Color.MAGENTA);
                canvas.drawText(_context.getString(R.string.distance) + " " + M_distance2 + "cm", canvasWidth * 3 / 4 + 70, canvasHeight - 50, timeText);

                float mx_v2 = pointMid_v2.x * scaleX + dx;
                float my_v2 = pointMid_v2.y * scaleY + dy;
                ballTop = my_v2 - this.midBall_v2.getWidthOfBall() / 2;
                canvas.drawBitmap(midBall_v2.getBitmap(), mx_v2 - this.midBall_v2.getWidthOfBall() / 2, ballTop, MMiddlePoints);
            }
            // dashed line of the selected vertical measure
            PathEffect dashEffect = new DashPathEffect(new float[]{5, 10}, 10);
            // Finer dash for the guide; the next onDraw call puts the coarser dash back before
            // drawing the time lines.
            paint.setPathEffect(dashEffect);
            paint.setStrokeWidth(1);


            // The defaults follow the first line's middle x, starting one ball width above
            // ballTop. A selected line replaces them with its own two ends.
            float vx1 = pointMid_v.x * scaleX + dx;
            float vy1 = ballTop - this.midBall_v.getWidthOfBall();
            float vx2 = pointMid_v.x * scaleX + dx;
            float vy2 = point1_v.y * scaleY + dy + this.midBall_v.getWidthOfBall();

            // Only one of these flags is set by a down, so at most one override applies.
            if (isSecondVerticalLine) {
                paint.setColor(Color.MAGENTA);
                vx1 = point1_v2.x * scaleX + dx;
                vy1 = point1_v2.y * scaleY + dy;
                vx2 = point2_v2.x * scaleX + dx;
                vy2 = point2_v2.y * scaleY + dy;
            }
            if (isFirstVerticalLine) {
                paint.setColor(Color.YELLOW);
                vx1 = point1_v.x * scaleX + dx;
                vy1 = point1_v.y * scaleY + dy;
                vx2 = point2_v.x * scaleX + dx;
                vy2 = point2_v.y * scaleY + dy;
            }
            mPath.reset();
            mPath.moveTo(vx1, vy1);
            mPath.lineTo(vx2, vy2);
            if(isShowDashline) {
                canvas.drawPath(mPath, paint);
            }

            // The delete icon sits 10 model units above handle 2 or 4 of the armed line. setX and
            // setY write into pointDelete, which is read back just below.
            if (canDeleteFirst | canDeleteSecond) {

                if (deleteLineID == 0) {
                    deleteBall.setX(plusIcons.get(2).getX());
                    deleteBall.setY(plusIcons.get(2).getY() - 10);
                } else if (deleteLineID == 1) {
                    deleteBall.setX(plusIcons.get(4).getX());
                    deleteBall.setY(plusIcons.get(4).getY() - 10);
                }

                // pointDelete is created with deleteBall in onLongPress, so this branch depends on
                // a long press having armed a line.
                float xDelete = pointDelete.x * scaleX + dx;
                float yDelete = pointDelete.y * scaleY + dy;
                canvas.drawBitmap(deleteBall.getBitmap(), xDelete - this.deleteBall.getWidthOfBall() / 2, yDelete - this.deleteBall.getWidthOfBall() / 2, endPoints);
            }
        }
    }


    /**
     * Handles all gestures. Down finds what was grabbed, move drags markers or the pointer, and a
     * quick up places or selects points. The return is true while any touch state is set: always
     * in PW mode, since every down sets DRAG, and in M mode only for gestures that grabbed
     * something.
     */
    public boolean onTouchEvent(MotionEvent event, float[] viewTransMatix) {
        float dx = viewTransMatix[2];
        float dy = viewTransMatix[5];
        float scaleX = viewTransMatix[0];
        float scaleY = viewTransMatix[4];
        int x = (int) event.getX();
        // The time markers are hit-tested and moved on a fixed row, so the touch y has no effect
        // on them.
        int y = (int) (canvasInitY);
        int xx = (int) event.getX();
        int yy = (int) event.getY();
        // Masking drops the pointer index bits so multi-touch variants of down and up still match.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                touchMode_v = TouchMode.NONE;
                touchDownTime = System.currentTimeMillis();
                isPressMouse = true;
                touchDownPoint = new PointF(event.getX(), event.getY());
                // In PW mode every down starts a drag, even when no handle is hit.
                if (mode == Probe.EnumMode.MODE_PW) {
                    touchMode = TouchMode.DRAG;
                }

                if (measureType == PWMeasureViewType.HR) {
                    balID = -1;
                    if (mode == Probe.EnumMode.MODE_PW) {
                        for (PlusIcons icon : plusIcons) {
                            if (icon.getID() == 0 || icon.getID() == 1) {
                                float iconX = icon.getX() * scaleX + dx;
                                float iconY = icon.getY() * scaleY + dy;
                                // A handle is hit within three times its width of the touch. The
                                // break leaves only the loop, so the middle-ball test still runs.
                                if (Math.sqrt(Math.pow(iconX - x, 2) + Math.pow(iconY - y, 2)) < icon.getWidthOfBall() * 3) {
                                    balID = icon.getID();
                                    touchMode = TouchMode.DRAG;
                                    mMotionDownX = x;
                                    mMotionDownY = y;
                                    mScrollX = icon.getX();
                                    mScrollY = icon.getY();
                                    break;
                                }
                            }
                        }
                        // In PW mode the middle ball, hit within twice its width, is tested after
                        // the handles and wins when both are in reach.
                        float midballX = pointMid.x * scaleX + dx;
                        float midballY = pointMid.y * scaleY + dy;
                        if (Math.sqrt(Math.pow(midballX - x, 2) + Math.pow(midballY - y, 2)) < this.midBall.getWidthOfBall() * 2) {
                            touchMode = TouchMode.MOVE;
                            mMotionDownX = x;
                            mMotionDownY = y;
                            mScrollX = pointMid.x;
                            mScrollY = pointMid.y;
                        }
                    }

                    if (mode == Probe.EnumMode.MODE_M) {
                        // In M mode the labelled block lets a handle hit skip the middle-ball
                        // test. Either hit then ends the down handling before the vertical lines
                        // are tested, so the time markers take priority.
                        dragEvent:
                        {
                            for (PlusIcons icon : plusIcons) {
                                if (icon.getID() == 0 || icon.getID() == 1) {
                                    float iconX = icon.getX() * scaleX + dx;
                                    float iconY = icon.getY() * scaleY + dy;
                                    if (Math.sqrt(Math.pow(iconX - x, 2) + Math.pow(iconY - y, 2)) < icon.getWidthOfBall() * 3) {
                                        balID = icon.getID();
                                        touchMode = TouchMode.DRAG;
                                        mMotionDownX = x;
                                        mMotionDownY = y;
                                        mScrollX = icon.getX();
                                        mScrollY = icon.getY();
                                        break dragEvent;
                                    }
                                }
                            }
                            float midballX = pointMid.x * scaleX + dx;
                            float midballY = pointMid.y * scaleY + dy;
                            if (Math.sqrt(Math.pow(midballX - x, 2) + Math.pow(midballY - y, 2)) < this.midBall.getWidthOfBall() * 2) {
                                touchMode = TouchMode.MOVE;
                                mMotionDownX = x;
                                mMotionDownY = y;
                                mScrollX = pointMid.x;
                                mScrollY = pointMid.y;
                            }
                        }
                        // This break leaves the switch, not a loop.
                        if (touchMode == TouchMode.DRAG) {
                            break;
                        }
                        if (touchMode == TouchMode.MOVE) {
                            break;
                        }

                        if (firstVerticalOn) {
                            for (PlusIcons icon : plusIcons) {
                                if (icon.getID() == 2 || icon.getID() == 3) {
                                    float iconX = icon.getX() * scaleX + dx;
                                    float iconY = icon.getY() * scaleY + dy;
                                    double iconTouchDistance = Math.sqrt(Math.pow(iconX - xx, 2) + Math.pow(iconY - yy, 2));

                                    // With a delete armed, a down on handle 2 turns the first line
                                    // off and swaps the delete bitmap; any other down just
                                    // disarms. The same down can still select the handle below.
                                    if (canDeleteFirst && icon.getID() == 2) {
                                        if (iconTouchDistance < icon.getWidthOfBall() * 3) {
                                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                            canDeleteFirst = false;
                                            firstVerticalOn = false;
                                        } else {
                                            canDeleteFirst = false;
                                        }
                                    }


                                    // A handle hit selects its line, shows the dashed guide and
                                    // starts a drag of that single end.
                                    if (iconTouchDistance < icon.getWidthOfBall() * 3) {
                                        isSecondVerticalLine = false;
                                        isFirstVerticalLine = true;
                                        isShowDashline = true;
                                        balID = icon.getID();
                                        touchMode_v = TouchMode.DRAG;
                                        mMotionDownX = xx;
                                        mMotionDownY = yy;
                                        mScrollX = icon.getX();
                                        mScrollY = icon.getY();
                                        break;
                                    }
                                }
                            }
                            // A middle-ball hit, within three times its width, starts a move of
                            // the whole line instead.
                            float vx_mid = pointMid_v.x * scaleX + dx;
                            float vy_mid = pointMid_v.y * scaleY + dy;
                            if (Math.sqrt(Math.pow(vx_mid - xx, 2) + Math.pow(vy_mid - yy, 2)) < this.midBall_v.getWidthOfBall() * 3) {
                                isSecondVerticalLine = false;
                                isFirstVerticalLine = true;
                                isShowDashline = true;
                                touchMode_v = TouchMode.MOVE;
                                mMotionDownX = xx;
                                mMotionDownY = yy;
                                mScrollX = pointMid_v.x;
                                mScrollY = pointMid_v.y;
                            }
                        } else {
                            isFirstVerticalLine = false;
                        }
                        if (secondVerticalOn) {
                            for (PlusIcons icon : plusIcons) {
                                if (icon.getID() == 4 || (icon.getID() == 5)) {
                                    float iconX = icon.getX() * scaleX + dx;
                                    float iconY = icon.getY() * scaleY + dy;
                                    double iconTouchDistance = Math.sqrt(Math.pow(iconX - xx, 2) + Math.pow(iconY - yy, 2));

                                    if (canDeleteSecond && icon.getID() == 4) {
                                        if (iconTouchDistance < icon.getWidthOfBall() * 3) {
                                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                            canDeleteSecond = false;
                                            secondVerticalOn = false;
                                        } else {
                                            canDeleteSecond = false;
                                        }
                                    }

                                    if (iconTouchDistance < icon.getWidthOfBall() * 3) {
                                        isSecondVerticalLine = true;
                                        isFirstVerticalLine = false;
                                        isShowDashline = true;
                                        balID = icon.getID();
                                        touchMode_v = TouchMode.DRAG;
                                        mMotionDownX = xx;
                                        mMotionDownY = yy;
                                        mScrollX = icon.getX();
                                        mScrollY = icon.getY();
                                        break;
                                    }
                                }
                            }
                            float vx_mid = pointMid_v2.x * scaleX + dx;
                            float vy_mid = pointMid_v2.y * scaleY + dy;
                            if (Math.sqrt(Math.pow(vx_mid - xx, 2) + Math.pow(vy_mid - yy, 2)) < this.midBall_v2.getWidthOfBall() * 3) {
                                isSecondVerticalLine = true;
                                isFirstVerticalLine = false;
                                isShowDashline = true;
                                touchMode_v = TouchMode.MOVE;
                                mMotionDownX = xx;
                                mMotionDownY = yy;
                                mScrollX = pointMid_v2.x;
                                mScrollY = pointMid_v2.y;
                            }
                        } else {
                            isSecondVerticalLine = false;
                        }
                    }
                } else if (measureType == PWMeasureViewType.PI) {

                } else if (measureType == PWMeasureViewType.RI) {

                } else if (measureType == PWMeasureViewType.VTI) {

                } else if (measureType == PWMeasureViewType.EA_RATIO) {

                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (measureType == PWMeasureViewType.HR) {
                    if (touchMode == TouchMode.MOVE) {
                        // The middle ball moves by the finger delta over scale. For example, at
                        // scale 1 with markers at 300 and 400 on a 900-wide canvas, dragging the
                        // middle to 900 asks for +550. point2 would reach 950, so the offset is
                        // cut to 500 and the markers end at 800 and 900.
                        float midballmoveX = mScrollX + (x - mMotionDownX) / scaleX;
                        float midballmoveY = mScrollY + (y - mMotionDownY) / scaleY;
                        float x_offsetDIST = midballmoveX - pointMid.x;
                        float y_offsetDIST = midballmoveY - pointMid.y;

                        // The offset is clamped first for point1 and then for point2, keeping each
                        // marker inside the visible model x range; the second clamp can override
                        // the first.
                        float touchPoint1_X = (point1.x + x_offsetDIST);
                        if (touchPoint1_X < (0 - dx) / scaleX) {
                            x_offsetDIST = (0 - dx) / scaleX - point1.x;
                        } else if (point1.x + x_offsetDIST > (canvasWidth - dx) / scaleX) {
                            x_offsetDIST = (canvasWidth - dx) / scaleX - point1.x;
                        }

                        float touchPoint2_X = (point2.x + x_offsetDIST);
                        if (touchPoint2_X < (0 - dx) / scaleX) {
                            x_offsetDIST = (0 - dx) / scaleX - point2.x;
                        } else if (point2.x + x_offsetDIST > (canvasWidth - dx) / scaleX) {
                            x_offsetDIST = (canvasWidth - dx) / scaleX - point2.x;
                        }

                        // Writing through handles 0 and 1 moves point1 and point2 themselves; the
                        // middle and dashed-line x are recomputed right after.
                        for (PlusIcons icon : plusIcons) {
                            if (icon.getID() == 0 || icon.getID() == 1) {
                                icon.setX((int) (icon.getX() + x_offsetDIST));
                                icon.setY((int) (icon.getY() + y_offsetDIST));
                            }
                        }
                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;
                        pointTop1.x = pointBottom1.x = point1.x;
                        pointTop2.x = pointBottom2.x = point2.x;
                    } else if (touchMode == TouchMode.DRAG) {
                        // With balID -1, a PW drag that hit nothing leaves the markers where they
                        // are.
                        if (balID > -1) {
                            float iconmoveX = mScrollX + (x - mMotionDownX) / scaleX;
                            float iconmoveY = mScrollY + (y - mMotionDownY) / scaleY;
                            // The handle stays inside the visible screen width; its y is set
                            // without a clamp but does not change, because the row is fixed.
                            float iconScreenX = iconmoveX * scaleX + dx;
                            if (iconScreenX < 0) {
                                iconmoveX = (0 - dx) / scaleX;
                            } else if (iconScreenX > canvasWidth) {
                                iconmoveX = (canvasWidth - dx) / scaleX;
                            }
                            // This write lands in point1 or point2, so the dashed-line x must be
                            // copied after it, as the next two lines do.
                            plusIcons.get(balID).setX((int) iconmoveX);
                            pointTop1.x = pointBottom1.x = point1.x;
                            pointTop2.x = pointBottom2.x = point2.x;
                            plusIcons.get(balID).setY((int) iconmoveY);
                            pointMid.x = (point1.x + point2.x) / 2;
                            pointMid.y = (point1.y + point2.y) / 2;
                        }
                    } else if (touchMode_v == TouchMode.MOVE) {
                        // Moves a whole vertical line by the finger delta, keeping its length. For
                        // example, at scale 1 with ends at y 150 and 250, dragging up by 200 would
                        // put the top at -50, so the offset becomes -150 and the ends land at 0
                        // and 100.
                        float iconmoveX = mScrollX + (xx - mMotionDownX) / scaleX;
                        float iconmoveY = mScrollY + (yy - mMotionDownY) / scaleY;
                        if (isSecondVerticalLine) {
                            float x_offsetDIST = iconmoveX - pointMid_v2.x;
                            float y_offsetDIST = iconmoveY - pointMid_v2.y;

                            // The else-if chain applies only the first rule that fires: top end
                            // against the visible top, bottom end against the visible bottom, then
                            // both against raw model 0 and canvasHeight.
                            float touchPoint1_Y = (point1_v2.y + y_offsetDIST);
                            if (touchPoint1_Y < (0 - dy) / scaleY) {
                                y_offsetDIST = (0 - dy) / scaleY - point1_v2.y;
                            } else if (point2_v2.y + y_offsetDIST > (canvasHeight - dy) / scaleY) {
                                y_offsetDIST = (canvasHeight - dy) / scaleY - point2_v2.y;
                            } else if (point2_v2.y + y_offsetDIST < 0) {
                                y_offsetDIST = 0 - point2_v2.y;
                            } else if (point1_v2.y + y_offsetDIST > canvasHeight) {
                                y_offsetDIST = canvasHeight - point1_v2.y;
                            }

                            // Only the first end is checked for x because both ends share one x.
                            float touchPoint1_X = (point1_v2.x + x_offsetDIST);
                            if (touchPoint1_X < 0) {
                                x_offsetDIST = 0 - point1_v2.x;
                            } else if (point1_v2.x + x_offsetDIST > canvasWidth) {
                                x_offsetDIST = canvasWidth - point1_v2.x;
                            }

                            // Both ends then copy the middle ball's x, which keeps the line
                            // vertical.
                            midBall_v2.setX((int) (midBall_v2.getX() + x_offsetDIST));
                            midBall_v2.setY((int) (midBall_v2.getY() + y_offsetDIST));
                            point1_v2.x = point2_v2.x = midBall_v2.getX();
                            point1_v2.y = (int) (point1_v2.y + y_offsetDIST);
                            point2_v2.y = (int) (point2_v2.y + y_offsetDIST);
                        }
                        if (isFirstVerticalLine) {
                            float x_offsetDIST = iconmoveX - pointMid_v.x;
                            float y_offsetDIST = iconmoveY - pointMid_v.y;

                            float touchPoint1_Y = (point1_v.y + y_offsetDIST);
                            if (touchPoint1_Y < (0 - dy) / scaleY) {
                                y_offsetDIST = (0 - dy) / scaleY - point1_v.y;
                            } else if (point2_v.y + y_offsetDIST > (canvasHeight - dy) / scaleY) {
                                y_offsetDIST = (canvasHeight - dy) / scaleY - point2_v.y;
                            } else if (point2_v.y + y_offsetDIST < 0) {
                                y_offsetDIST = 0 - point2_v.y;
                            } else if (point1_v.y + y_offsetDIST > canvasHeight) {
                                y_offsetDIST = canvasHeight - point1_v.y;
                            }

                            float touchPoint1_X = (point1_v.x + x_offsetDIST);
                            if (touchPoint1_X < 0) {
                                x_offsetDIST = 0 - point1_v.x;
                            } else if (point1_v.x + x_offsetDIST > canvasWidth) {
                                x_offsetDIST = canvasWidth - point1_v.x;
                            }


                            midBall_v.setX((int) (midBall_v.getX() + x_offsetDIST));
                            midBall_v.setY((int) (midBall_v.getY() + y_offsetDIST));
                            point1_v.x = point2_v.x = midBall_v.getX();
                            point1_v.y = (int) (point1_v.y + y_offsetDIST);
                            point2_v.y = (int) (point2_v.y + y_offsetDIST);
                        }
                    } else if (touchMode_v == TouchMode.DRAG) {
                        // Drags one end vertically only, shifted up by mOffsetY model units and
                        // kept inside the visible height.
                        float iconmoveY = mScrollY + (yy - mMotionDownY) / scaleY - mOffsetY;
                        float iconScreenY = iconmoveY * scaleY + dy;

                        if (iconScreenY < 0) {
                            iconmoveY = (0 - dy) / scaleY;
                        } else if (iconScreenY > canvasHeight) {
                            iconmoveY = (canvasHeight - dy) / scaleY;
                        }

                        // balID is 2 to 5 here, the id and list index of the grabbed end.
                        plusIcons.get(balID).setY((int) iconmoveY);

                        // The middle point is recomputed from the ends so the middle ball follows
                        // the drag.
                        if (isSecondVerticalLine) {
                            pointMid_v2.x = (point2_v2.x + point1_v2.x) / 2;
                            pointMid_v2.y = (point2_v2.y + point1_v2.y) / 2;
                        }
                        if (isFirstVerticalLine) {
                            pointMid_v.x = (point2_v.x + point1_v.x) / 2;
                            pointMid_v.y = (point2_v.y + point1_v.y) / 2;
                        }
                    } else {
                        // A move with nothing grabbed only advances the counter.
                        dx_move += 1;
                    }
                    // T and the rate are recomputed after every heart-rate move, whatever moved.
                    CalHeartRate();
                } else if (measureType == PWMeasureViewType.PI || measureType == PWMeasureViewType.RI || measureType == PWMeasureViewType.VTI || measureType == PWMeasureViewType.EA_RATIO) {
                    // Delta since the last event, converted to model units; the pointer moves
                    // relative to the finger like a trackpad.
                    float dvx = (event.getX() - touchDownPoint.x) / scaleX;
                    float dvy = (event.getY() - touchDownPoint.y) / scaleY;

                    // The pointer stays within model 0 to canvasWidth - 5 and 0 to canvasHeight -
                    // 5.
                    float mx = Math.max(measureMousePoint.x + dvx, 0);
                    mx = Math.min(mx, canvasWidth - 5);
                    float my = Math.max(measureMousePoint.y + dvy, 0);
                    my = Math.min(my, canvasHeight - 5);
                    measureMousePoint = new PointF(mx, my);

                    if (measureType == PWMeasureViewType.RI) {
                        // A selected RI point moves by the same delta, clamped to the canvas
                        // bounds.
                        if (isSelectedPSPoint && measurePSPoint != null) {

                            float pdx = Math.max(measurePSPoint.x + dvx, 0);
                            pdx = Math.min(pdx, canvasWidth);
                            float pdy = Math.max(measurePSPoint.y + dvy, 0);
                            pdy = Math.min(pdy, canvasHeight);
                            measurePSPoint = new PointF(pdx, pdy);

                        }
                        if (isSelectedEDPoint && riMeasureEDPoint != null) {

                            float pdx = Math.max(riMeasureEDPoint.x + dvx, 0);
                            pdx = Math.min(pdx, canvasWidth);
                            float pdy = Math.max(riMeasureEDPoint.y + dvy, 0);
                            pdy = Math.min(pdy, canvasHeight);
                            riMeasureEDPoint = new PointF(pdx, pdy);

                        }
                    } else if (measureType == PWMeasureViewType.PI) {
                        // While tracing from the start, points at or right of the pointer's x
                        // (including its integer column) are removed and the pointer is appended.
                        // For example, points at 10.2, 11.7 and 12.4 with the pointer at 11.3 keep
                        // 10.2 and add 11.3, so moving back erases the trace.
                        if (piMeasureStartPoint != null && measurePSPoint == null && piMeasureDPoint == null) {
                            final float mousePos = measureMousePoint.x;
                            if (mousePos < piMeasureStartPoint.x) {
                                piMeasureFirstPoints.clear();
                                piMeasureSecondPoints.clear();
                            } else {
                                // The integer-column check lets a new point replace an earlier one
                                // in the same whole-number column.
                                piMeasureFirstPoints.removeIf(point -> point.x > mousePos || (int) point.x == (int) mousePos);
                                piMeasureFirstPoints.add(new PointF(mousePos, measureMousePoint.y));
                            }

                        } else if (piMeasureStartPoint != null && measurePSPoint != null && piMeasureDPoint == null) {
                            final float mousePos = measureMousePoint.x;
                            if (mousePos < measurePSPoint.x) {
                                piMeasureSecondPoints.clear();
                            } else {
                                piMeasureSecondPoints.removeIf(point -> point.x > mousePos || (int) point.x == (int) mousePos);
                                piMeasureSecondPoints.add(new PointF(mousePos, measureMousePoint.y));
                            }
                        }

                    } else if (measureType == PWMeasureViewType.VTI) {
                        // VTI traces the same way, and going left of the start clears the trace
                        // and zeroes the native value.
                        if (vtiMeasureStartPoint != null && vtiMeasureEndPoint == null) {
                            final float mousePos = measureMousePoint.x;
                            if (mousePos < vtiMeasureStartPoint.x) {
                                vtiMeasurePoints.clear();
                                jniTmp.LelSetParam(0, CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue(), 0f);
                            } else {
                                vtiMeasurePoints.removeIf(point -> point.x > mousePos || (int) point.x == (int) mousePos);
                                vtiMeasurePoints.add(new PointF(mousePos, measureMousePoint.y));
                                // Each appended point is also passed to the native side, which
                                // supplies the VTI value drawn later.
                                float[] vti = new float[]{mousePos, measureMousePoint.y};
                                jniTmp.LelSetParamArray(Probe.EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue(), vti);
                            }
                        }
                    } else if (measureType == PWMeasureViewType.EA_RATIO) {
                        // A selected E point moves with the delta; the clamped y is kept in my and
                        // reused by the branch below.
                        if (isSelectedEPoint && EARatioMeasureStartPoint != null) {

                            float pdx = Math.max(EARatioMeasureStartPoint.x + dvx, 0);
                            pdx = Math.min(pdx, canvasWidth);
                            my = Math.max(EARatioMeasureStartPoint.y + dvy, 0);
                            my = Math.min(my, canvasHeight);
                            EARatioMeasureStartPoint = new PointF(pdx, my);

                        }
                        // With only E placed, the pointer is pinned to baselineY and kept at or
                        // right of E, so DT is picked on the baseline.
                        if (EARatioMeasureStartPoint != null && EARatioMeasureDTPoint == null&& EARatioMeasureAPoint==null) {
                            float pdx = Math.max(measureMousePoint.x, EARatioMeasureStartPoint.x);
                            pdx = Math.min(pdx, canvasWidth - 5);
                            float pdy = baselineY;
                            measureMousePoint = new PointF(pdx, pdy);
                        } else if (EARatioMeasureDTPoint != null&& EARatioMeasureDTPoint!=null&& EARatioMeasureAPoint==null) {
                            float pdx = Math.max(measureMousePoint.x, EARatioMeasureDTPoint.x);
                            pdx = Math.min(pdx, canvasWidth - 5);
                            float pdy = my;
                            measureMousePoint = new PointF(pdx, pdy);
                        }

                        // A selected DT moves only along the baseline and never left of E; the
                        // pointer is pinned the same way.
                        if (isSelectedDTPoint && EARatioMeasureDTPoint != null) {

                            float pdx = Math.max(EARatioMeasureDTPoint.x + dvx, EARatioMeasureStartPoint.x);
                            pdx = Math.min(pdx, canvasWidth);
                            float pdy = baselineY;
                            EARatioMeasureDTPoint = new PointF(pdx, pdy);

                            pdx = Math.max(measureMousePoint.x, EARatioMeasureStartPoint.x);
                            pdx = Math.min(pdx, canvasWidth - 5);
                            pdy = baselineY;
                            measureMousePoint = new PointF(pdx, pdy);
                        }
                        // A selected A stays at or right of DT; the pointer follows to A's y.
                        if (isSelectedAPoint && EARatioMeasureAPoint != null) {
                            float pdx = Math.max(EARatioMeasureAPoint.x + dvx, EARatioMeasureDTPoint.x);
                            pdx = Math.min(pdx, canvasWidth);
                            float pdy = Math.max(EARatioMeasureAPoint.y + dvy, 0);
                            pdy = Math.min(pdy, canvasHeight);
                            EARatioMeasureAPoint = new PointF(pdx, pdy);

                            pdx = Math.max(measureMousePoint.x, EARatioMeasureDTPoint.x);
                            pdx = Math.min(pdx, canvasWidth - 5);
                            measureMousePoint = new PointF(pdx, pdy);
                        }
                    }
                }
                // Stores this event as the reference for the next move's delta.
                touchDownPoint.x = event.getX();
                touchDownPoint.y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Every up releases the pointer and hides the dashed guide before the tap test, so
                // long gestures end here too.
                isPressMouse = false;
                 isShowDashline=false;
                isSecondVerticalLine = false;
                isFirstVerticalLine = false;
                // Only an up within 100 ms of the down counts as a tap.
                if (System.currentTimeMillis() - touchDownTime > 100) {
                    break;
                }
                if (measureType == PWMeasureViewType.HR) {
                } else if (measureType == PWMeasureViewType.PI) {
                    // Taps are resolved in order: near D removes D; near PSV removes PSV, the
                    // second trace and D; near the start resets the whole measure; otherwise the
                    // next missing point is placed, PSV and D only once the trace before them has
                    // points.
                    PointF mousePos = measureMousePoint;
                    if (piMeasureDPoint != null && !piMeasureSecondPoints.isEmpty() && isNearPoint(piMeasureDPoint, mousePos)) {
                        piMeasureDPoint = null;
                    } else if (measurePSPoint != null && !piMeasureFirstPoints.isEmpty() && isNearPoint(measurePSPoint, mousePos)) {
                        piMeasureSecondPoints.clear();
                        measurePSPoint = null;
                        piMeasureDPoint = null;
                    } else if (piMeasureStartPoint != null && isNearPoint(piMeasureStartPoint, mousePos)) {
                        piMeasureStartPoint = null;
                        measurePSPoint = null;
                        piMeasureDPoint = null;
                        piMeasureFirstPoints.clear();
                        piMeasureSecondPoints.clear();
                    } else if (piMeasureStartPoint == null) {
                        // Stores the pointer object itself; it is safe from later moves because
                        // each move assigns a new PointF.
                        piMeasureStartPoint = mousePos;
                    } else if (measurePSPoint == null && !piMeasureFirstPoints.isEmpty()) {
                        measurePSPoint = mousePos;
                    } else if (piMeasureDPoint == null && !piMeasureSecondPoints.isEmpty()) {
                        piMeasureDPoint = mousePos;
                    }
                } else if (measureType == PWMeasureViewType.RI) {
                    // The first two taps place PSV then EDV; later taps toggle the selection of
                    // the point near the pointer, PSV tested first.
                    if (measurePSPoint == null) {
                        measurePSPoint = measureMousePoint;
                    } else if (riMeasureEDPoint == null) {
                        riMeasureEDPoint = measureMousePoint;
                    } else if (isNearPoint(measurePSPoint, measureMousePoint)) {
                        isSelectedPSPoint = !isSelectedPSPoint;
                        isSelectedEDPoint = false;
                    } else if (isNearPoint(riMeasureEDPoint, measureMousePoint)) {
                        isSelectedEDPoint = !isSelectedEDPoint;
                        isSelectedPSPoint = false;
                    }


                } else if (measureType == PWMeasureViewType.VTI) {
                    // Same order as PI without the middle point: near the end removes it, near the
                    // start resets all, otherwise start then end are placed.
                    PointF mousePos = measureMousePoint;

                    if (vtiMeasureEndPoint != null && !vtiMeasurePoints.isEmpty() && isNearPoint(vtiMeasureEndPoint, mousePos)) {
                        vtiMeasureEndPoint = null;
                    } else if (vtiMeasureStartPoint != null && isNearPoint(vtiMeasureStartPoint, mousePos)) {
                        vtiMeasureEndPoint = null;
                        vtiMeasureStartPoint = null;
                        vtiMeasurePoints.clear();
                        jniTmp.LelSetParam(0, CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue(), 0f);
                    } else if (vtiMeasureStartPoint == null) {
                        vtiMeasureStartPoint = mousePos;
                    } else if (vtiMeasureEndPoint == null && !vtiMeasurePoints.isEmpty()) {
                        vtiMeasureEndPoint = mousePos;
                    }
                } else if (measureType == PWMeasureViewType.EA_RATIO) {
                    // Taps place E, DT and A in turn, then toggle selection of the point near the
                    // pointer, in E, DT, A order.
                    if (EARatioMeasureStartPoint == null) {
                        EARatioMeasureStartPoint = measureMousePoint;
                        float pdx = EARatioMeasureStartPoint.x;
                        float pdy = baselineY;
                        pdy = Math.min(pdy, canvasWidth - 5);
                        // The pointer jumps to E's x on the baseline row so the DT pick starts
                        // there.
                        measureMousePoint = new PointF(pdx, pdy);
                    } else if (EARatioMeasureDTPoint == null) {
                        EARatioMeasureDTPoint = measureMousePoint;
                    } else if (EARatioMeasureAPoint == null) {
                        EARatioMeasureAPoint = measureMousePoint;
                    } else if (isNearPoint(EARatioMeasureStartPoint, measureMousePoint)) {
                        isSelectedEPoint = !isSelectedEPoint;
                        isSelectedDTPoint = false;
                        isSelectedAPoint = false;
                    } else if (isNearPoint(EARatioMeasureDTPoint, measureMousePoint)) {
                        isSelectedDTPoint = !isSelectedDTPoint;
                        isSelectedEPoint = false;
                        isSelectedAPoint = false;
                    } else if (isNearPoint(EARatioMeasureAPoint, measureMousePoint)) {
                        isSelectedAPoint = !isSelectedAPoint;
                        isSelectedEPoint = false;
                        isSelectedDTPoint = false;
                    }
                }
                break;
        }
        // touchMode keeps its value from the down, so move and up events report the same as the
        // down that began them.
        return touchMode != TouchMode.NONE || touchMode_v != TouchMode.NONE;
    }

    /**
     * Near means a Euclidean distance under 50 model units.
     */
    boolean isNearPoint(PointF p1, PointF p2) {
        float vx = Math.abs(p1.x - p2.x);
        float vy = Math.abs(p1.y - p2.y);
        double dis = Math.sqrt(vx * vx + vy * vy);
        if (dis < 50) {
            return true;
        }
        return false;
    }

    /**
     * The draw methods read this value at draw time, so a change shows on the next frame.
     */
    public void setBaselineY(float y) {
        baselineY = y;
    }

    public void setGlobalSpeed(float s) {
        globalSpeed = s;
    }

    public void setPixelSpeedProportion(float p) {
        pixelSpeedProportion = p;
    }

    public void setReverse(boolean r) {
        isReverse = r;
    }

    /**
     * Clears the RI, PI and E/A points and the pointer; the VTI trace and the native VTI value are
     * left as they are. The pointer ends null, so a start method must run again before the point
     * measures are drawn or moved.
     */
    public void removeAllMeasuer() {
        measurePSPoint = null;
        riMeasureEDPoint = null;
        if (piMeasureFirstPoints != null) {
            piMeasureFirstPoints.clear();
        }
        if (piMeasureSecondPoints != null) {
            piMeasureSecondPoints.clear();
        }
        piMeasureStartPoint = null;
        measurePSPoint = null;
        piMeasureDPoint = null;

        // The point-measure draw and move code dereferences the pointer, hence the rule above.
        measureMousePoint = null;
        EARatioMeasureStartPoint = null;
        EARatioMeasureAPoint = null;
        EARatioMeasureDTPoint = null;

    }


    /**
     * Arms deletion of a vertical line when the press lands within twice a middle ball's width of
     * it, only while both lines are on. If both balls are in reach, both flags are armed and the
     * second line's delete icon replaces the first. Always returns true.
     */
    public boolean onLongPress(MotionEvent e, float[] outputTransMatrix) {
        float dx = outputTransMatrix[2];
        float scaleX = outputTransMatrix[0];
        float dy = outputTransMatrix[5];
        float scaleY = outputTransMatrix[4];
        float xx = e.getX();
        float yy = e.getY();
        float vx_mid = pointMid_v.x * scaleX + dx;
        float vy_mid = pointMid_v.y * scaleY + dy;
        double touchTime = Math.sqrt(Math.pow(vx_mid - xx, 2) + Math.pow(vy_mid - yy, 2));
        // With only one line on, long presses do nothing, so the last visible line cannot be
        // removed this way.
        if (firstVerticalOn && secondVerticalOn) {
            if (touchTime < this.midBall_v.getWidthOfBall() * 2) {
                pointDelete = new Point();
                deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
                deleteLineID = 0;
                canDeleteFirst = true;
            }
            float vx_mid2 = pointMid_v2.x * scaleX + dx;
            float vy_mid2 = pointMid_v2.y * scaleY + dy;
            if (Math.sqrt(Math.pow(vx_mid2 - xx, 2) + Math.pow(vy_mid2 - yy, 2)) < this.midBall_v2.getWidthOfBall() * 2) {
                pointDelete = new Point();
                deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
                deleteLineID = 1;
                canDeleteSecond = true;
            }
        }
        return true;
    }

    /**
     * Read by the PI readouts at draw time; shown times ten with an mm unit.
     */
    public void setDiameter(float a) {
        diameter = a;
    }

    /**
     * In non-PW modes, chooses prfMmode over the B-mode frame rate in CalHeartRate.
     */
    public void SetTrueMmode(boolean TrueMmode) {
        IsTrueMmode = TrueMmode;
    }

    /**
     * NONE means nothing is grabbed, DRAG means one handle follows the finger, and MOVE means a
     * middle ball carries both ends.
     */
    enum TouchMode {
        NONE, MOVE, DRAG
    }

    Point point1_v_left, point1_v_right;
    Point point2_v_left, point2_v_right;

    private AddIconOnEnd midBall_v, midBall_v2;

    /**
     * Changes only visibility and touch handling; the line keeps its last position.
     */
    public void SetSecondVerticalMmode(boolean isOpen) {
        secondVerticalOn = isOpen;
    }

    public boolean GetSecondVerticalMmode() {
        return secondVerticalOn;
    }

    public void SetFirstVerticalMmode(boolean isOpen) {
        firstVerticalOn = isOpen;
    }

    public boolean GetFirstVerticalMmode() {
        return firstVerticalOn;
    }

    /**
     * Column rate used by CalHeartRate when IsTrueMmode is set outside PW mode.
     */
    public void SetMmodePRF(float framerate) {
        this.prfMmode = framerate;
    }

    private float prfMmode;

    /**
     * Computes T as the number of buffer columns between the markers divided by the column rate,
     * and the heart rate as 60 / T.
     */
    private void CalHeartRate() {
        // The frame rate is overwritten in every branch below: PW uses m_PWPara_FPS, other modes
        // use prfMmode or frameRateBmode depending on IsTrueMmode.
        float fr = frameRateBmode;
        if (mode == Probe.EnumMode.MODE_PW) {
            fr = m_PWPara_FPS;
        } else {
            if (IsTrueMmode) {
                fr = prfMmode;
            } else {
                fr = frameRateBmode;
            }
        }
        // The 1.0f factor makes the marker gap a float before dividing by canvasWidth, so no
        // integer truncation occurs. For example, markers 100 apart on a 900-wide canvas with a
        // 450-column buffer span 50 columns; at 50 per second, T is 1.0 s.
        this.T = Math.abs((1.0f * (this.point2.x - this.point1.x) / (canvasWidth) * bitmapBuffer_width)) / fr;
        // In that example the rate is 60 bpm. With both markers on the same x, T is 0 and float
        // division makes the rate infinite.
        this.hearRate = (1.0f / this.T) * 60;
    }


    /**
     * Three decimals of the value computed by the latest onDraw in M mode; 0.000 until a line has
     * been drawn.
     */
    public String getReportMVerticalMeasureDistance() {

        return String.format(Locale.ENGLISH, "%.3f", MVerticalMeasure);
    }

    public String getReportMVerticalMeasureDistance2() {

        return String.format(Locale.ENGLISH, "%.3f", MVerticalMeasure2);
    }


    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 35 dp at density 2.0 gives 70.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * HR covers both the time markers and the M-mode distance lines; startPWMeasureRPE selects RI.
     */
    public enum PWMeasureViewType {
        HR,
        RI,
        PI,
        VTI,
        EA_RATIO
    }
}
