/*
 * Overlays ultrasound measurement and annotation tools on an image view and routes touches to
 * them. init(Context, Probe) must run first: it stores the probe and context, builds the gesture
 * detector, initialises each tool and installs the touch listener, and onDraw adds nothing over
 * the image while the probe is null. Public start and stop methods flip per-tool flags that the
 * draw methods and the touch listener both read, and every tool call receives the nine values of
 * the current image matrix. On touch down the first enabled tool that claims the point becomes the
 * mode, later move and up events go to that tool, and an unclaimed horizontal drag over a frozen
 * PW image is reported through CommonCallback as a buffer shift. Lengths use a cm-per-pixel factor
 * built from the probe depth, radius, angle and the matrix's vertical scale.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.customview.AnnotateView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.EllipseView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MVentricleMeasure;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MeasureView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.PWMeasureView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.PWScaleValueView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.StarView;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements MVentricleCallback so the ventricle tool, once initMVentricleMeasure registers this
 * view, reports its results to MVentricleChange.
 */
public class MImageView extends
        AppCompatImageView implements
        MVentricleMeasure.MVentricleCallback
{
    /**
     * Intent action sent through LocalBroadcastManager for every touch event while keyboardOn is
     * true, in place of all tool handling.
     */
    public final static String ACTION_TOUCH = "com.teltario.medical.ultrasound.intent.action.TOUCH_M";
    /**
     * Tag string handed to the annotate tool both when an annotation is added and on single taps.
     */
    private final String DOWN_IMG = "DOWN_IMG";
    public boolean keyboardOn = false;
    private Context mContext = null;

    public interface IPeakCallback {
        void onIPeakLineYChanged(int top_Threshold);
    }

    /**
     * Drops the probe and context; afterwards onDraw stops after the base image, and init(Context,
     * Probe) has to run again before the tools or the touch listener are used.
     */
    public void destroy() {
        probe = null;
        mContext = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a probe getPxPerCm has no image height to work from, so only the bitmap itself
        // is drawn.
        if (probe == null) {
            return;
        }
        drawPWMeasure(canvas);
        drawPWScaleValue(canvas);
        drawAnnotate(canvas);
        drawPWPaint(canvas);
        drawPWMeasureTool(canvas);
        drawMeasure(canvas);
        drawMark(canvas);
        drawEllipse(canvas);
        drawVentricleMeasureView(canvas);
    }

    /**
     * Fed every event by mGestureDetector before the touch listener runs its own switch, so taps
     * and long presses are seen in addition to the down, move and up routing.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean
        onSingleTapConfirmed(MotionEvent e) {
            e.getX();
            e.getY();

            // A tap while the line, mark or ellipse tool is active is consumed here, so annotate
            // taps are forwarded only when none of those three is on.
            if (measureOn) {
                return true;
            }
            if (markOn) {
                return true;
            }
            if (ellipseOn) {
                return true;
            }
            if (annotateOn) {
                // The annotate tool is given the matrix read at the moment of the tap, so it
                // matches what is on screen now.
                float[] matrix_matrix_points = new float[9];
                MImageView.this.

                        getImageMatrix().
                        getValues
                            (matrix_matrix_points);
                MImageView.this.annotateView.
                        onSingleTapConfirmed(e,
                                matrix_matrix_points, DOWN_IMG);
                return true;
            }
            // Taps are always reported as consumed, even when no tool is active.
            return true;
        }

            @Override
            public void onLongPress(MotionEvent e) {
                float[] matrix_matrix_points = new float[9];
                MImageView.this.
                        getImageMatrix().
                            getValues(matrix_matrix_points);

                    if (annotateOn)
                        {
                            MImageView.this.
                                    annotateView.
                                        onLongPress(e,
                                            matrix_matrix_points);
                            MImageView.this.
                                    invalidate();
                        }

                    if (pwMeasureOn)
                        {
                            MImageView.this.
                                    pwMeasureView
                                        .onLongPress(e,
                                            matrix_matrix_points);
                            MImageView.this.
                                    invalidate();
                        }
            }
    }

    /**
     * Records which tool claimed the current gesture on ACTION_DOWN so ACTION_MOVE and ACTION_UP
     * reach that tool only; NONE means no tool claimed it, which is the state that lets a PW drag
     * be reported as a buffer shift.
     */
    enum TouchMode {
        NONE,
        DRAG,
        MEASURE,
        MARK,
        ANNOTATE,
        ELLIPSE,
        PWMEASURE,
        PWSCALEVALUE,
        PW,
        // Modes inside PW measure
        PWMeasureSTHR,
        PWMeasureRPE,
        PWMeasurePI,
        PWMeasureVTI,
        MVentricleMeasure,
        PWMeasureEARatio
    }

    /**
     * Each tool object is created once with the view and reused; start and stop methods toggle
     * flags rather than recreate them, except the scale markers, which are rebuilt by each
     * startPWScaleValue.
     */
    public MVentricleMeasure mVentricleMeasureView = new MVentricleMeasure();
    public PWMeasureView pwMeasureView = new PWMeasureView();


    /**
     * Points at the most recently created scale marker; the list below holds the markers that are
     * actually drawn and given touches.
     */
    public PWScaleValueView pwScaleValueView=new PWScaleValueView();
    /**
     * Holds zero, one or two velocity markers; the touch code handles only sizes 1 and 2, and
     * startPWScaleValue stops adding once the index passes 1.
     */
    public ArrayList<PWScaleValueView> pwScaleValueViewArrayList = new ArrayList<>();
    private MeasureView measureView = new MeasureView();
    private StarView markView = new StarView();
    private EllipseView ellipseView = new EllipseView();
    private AnnotateView annotateView = new AnnotateView();

    /**
     * Each flag enables one PW tool's drawing and touch handling; the PI, RPE, VTI and EARatio
     * flags also decide which single tool drawPWMeasureTool draws.
     */
    private boolean pwMeasureOn = false;
    private boolean pwMeasureRPEOn = false;
    private boolean pwMeasurePIOn = false;
    private boolean pwMeasureVTIOn = false;
    private boolean pwMeasureEARatioOn = false;
    private boolean mVentricleMeasureOn = false;
    private boolean pwScaleValueOn = false;
    public int pwScaleValueMaxNum = 2; // max = 2
    /**
     * Slot the next marker goes into, -1 meaning none; startPWScaleValue fetches the new marker by
     * this index, so it must equal the list size before that call, e.g. 0 for the first marker.
     */
    public int pwScaleValueIndex = -1;

    private boolean measureOn = false;
    private boolean markOn = false;
    private boolean ellipseOn = false;
    private boolean annotateOn = false;

    /**
     * Current owner of the gesture; reset to NONE at the end of ACTION_UP and by clearMeasure.
     */
    private TouchMode mode = TouchMode.NONE;

    private IPeakCallback iPeakCallback;
    /**
     * MVentricleValue receives ventricle results only in M mode; UIStatusChanged receives a
     * Probe.UIStatusCallBack code and a float array, here the buffer shift of a PW drag.
     */
    public interface CommonCallback {
        void MVentricleValue(MVentricleMeasure.Entity data);
        void UIStatusChanged(int code,float values[]);
    }
    private CommonCallback commonCallback;
    /**
     * X of the last ACTION_DOWN that no tool claimed, the start point of a PW buffer drag.
     */
    private int pwBufferShift_Xstart;
    /**
     * Latest X during move and up, subtracted from the start to get the drag distance.
     */
    private int pwBufferShift_Xmove;

    /**
     * Probe radius in pixels from setParams, used in getPxPerCm to subtract r(1 − cos θ) from the
     * image height.
     */
    private float r;
    private Probe probe;

    /**
     * Only the two-argument constructor, the one layout inflation uses, calls init(Context); none
     * of them installs touch handling, which waits for init(Context, Probe).
     */
    public MImageView(Context context) {
        super(context);
    }

    public MImageView(Context context,
                      AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public MImageView(Context context,
                      AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }



    /**
     * Created in init(Context, Probe); the touch listener passes it every event except while
     * keyboardOn is true.
     */
    GestureDetector mGestureDetector;
    /**
     * Only makes the view clickable; the probe, tools and touch listener come from the
     * two-argument init.
     */
    public void init(Context context) {
        super.setClickable(true);
    }

    /**
     * Order matters: mContext must be set before the init* calls because each tool is initialised
     * with it, and setParams stores the radius that getPxPerCm needs once drawing starts.
     */
    public
    void  init(final Context context,
                final Probe newProbe)
    {
        super.setClickable(true);

        probe = newProbe;
        mContext = context;

        this.mGestureDetector = new GestureDetector(context,
                new GestureListener());
                        setParams(
                                Probe.getOriginXPx(),
                                Probe.getOriginYPx(),
                                    Probe.getRPx()
                        );
        initPWMeasure();
        initAnnotate();
        initMVentricleMeasure();
        initMeasure();
        initMark();
        initEllipse();

        // White fill paint shared by the PW baseline line and the range label of the scale
        // markers.
        pwPaint = new Paint();
        pwPaint.setStyle(Paint.Style.FILL);
        pwPaint.setStrokeWidth(0);
        pwPaint.setAntiAlias(true);
        pwPaint.setColor(Color.WHITE);
        pwPaint.setTextSize(20);

        // The listener returns true for every event, so the view consumes all touches, including
        // those no tool claims.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {
                // While the keyboard is shown, touches are only forwarded as a broadcast
                if (MImageView.this.keyboardOn) {
                    Intent intent =
                            new Intent(ACTION_TOUCH);
                    // The broadcast stays inside the app process and needs mContext, which
                    // init(Context, Probe) sets.
                    LocalBroadcastManager.getInstance(MImageView.this.mContext).sendBroadcast(intent);
                    return true;
                }
                // The detector sees the event before the switch, so a tap also reaches the tools
                // through their onTouchEvent in the down and up cases.
                MImageView.this.
                        mGestureDetector
                                .onTouchEvent(event);
                // Android matrices hold scale X, translate X, scale Y and translate Y at indices
                // 0, 2, 4 and 5; the whole array is passed to each tool.
                float[] matrix_matrix_points = new float[9];
                MImageView.this.
                        getImageMatrix().
                        getValues(matrix_matrix_points);
                    float curX =
                            matrix_matrix_points[2],
                            scaleX =
                                    matrix_matrix_points[0],
                            curY =
                                    matrix_matrix_points[5],
                            scaleY =
                                    matrix_matrix_points[4];
                // Events other than up, down and move, such as cancel or extra pointers, match no
                // case and only trigger the redraw at the end.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:

                        // The ventricle tool gets the release first; when it handles it the
                        // listener redraws and returns straight away.
                        if (MImageView.this.
                                mode ==
                                    TouchMode.
                                        MVentricleMeasure)
                        {
                            if (MImageView.this.
                                    mVentricleMeasureView
                                    .onTouchEvent(event,
                                            matrix_matrix_points))
                            {
                                MImageView.this.invalidate();
                                return true;
                            }
                        }

                        // Setting the mode to PWMEASURE here blocks the buffer-shift report below
                        // for this release; the mode is reset to NONE at the end of the case
                        // anyway.
                        if (pwMeasureOn ) {
                            if(pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points))
                            {
                                mode = TouchMode.
                                                 PWMEASURE;
                            }
                        }

                        // The PI, RPE, VTI and EARatio tools get the release when they own the
                        // gesture; their return value is not used here.
                        if (MImageView.this.
                                mode ==
                                    TouchMode.PWMeasurePI) {
                            pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points);
                        }

                        if (MImageView.this.
                                mode ==
                                    TouchMode.PWMeasureRPE) {
                            MImageView.this.
                                    pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points);
                        }

                        if (MImageView.this.
                                mode ==
                                    TouchMode.PWMeasureVTI) {
                            MImageView.this.
                                    pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points);
                        }

                        if (MImageView.this.
                                mode ==
                                    TouchMode.PWMeasureEARatio) {
                            MImageView.this.
                                    pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points);
                        }

                        // Records where the finger lifted so the drag is measured from the
                        // unclaimed down point to here.
                        MImageView.this.
                                pwBufferShift_Xmove =
                                (int) event.getX();
                        // Buffer shifting applies only to a frozen image in PW mode with no tool
                        // owning the gesture. The view distance is scaled to bitmap columns: start
                        // 500, end 300, bitmap width 1000 and view width 500 give (500 − 300) ×
                        // 1000 / 500 = 400, positive for a leftward drag. pwBmp and commonCallback
                        // must already be set.
                        if (!MImageView.this.
                                    probe.isLive())
                        {
                            if (Probe.getMode() ==
                                    Probe.EnumMode.MODE_PW
                                && MImageView.TouchMode.NONE ==
                                         MImageView.this.
                                         mode)
                            {
                                float[] value =
                                        {(MImageView.this.
                                                pwBufferShift_Xstart -
                                                MImageView.this.
                                                pwBufferShift_Xmove) *
                                                MImageView.this.
                                                        pwBmp.
                                                            getWidth() * 1.0f /
                                                MImageView.this.
                                                        getMeasuredWidth()};
                                MImageView.this.
                                        commonCallback.
                                            UIStatusChanged(
                                                    Probe.UIStatusCallBack.
                                                            Pw_NewBufferIndex_touchUp.getValue(),
                                                                               value);
                            }
                        }
                        // Every release that was not returned early ends the gesture, so the next
                        // down picks a tool afresh.
                        MImageView.this.mode =
                                TouchMode.NONE;
                        break;
                    // ACTION_DOWN tries tools in a fixed order: annotate, scale markers,
                    // ventricle, PW measure, PI, RPE, VTI, EARatio, line measure, mark, ellipse.
                    // The first whose onTouchEvent returns true takes the gesture, and the
                    // listener returns without the final redraw.
                    case MotionEvent.ACTION_DOWN:

                        if(annotateOn)
                        {
                            if (annotateView.
                                    onTouchEvent(event,
                                            matrix_matrix_points))
                            {
                                MImageView.this.
                                        mode = TouchMode.ANNOTATE;
                                return true;
                            }
                        }

                        // With one marker, touching it may add a second; with two, a touch on a
                        // marker may remove it. Other list sizes fall through to the next tools.
                        if (MImageView.this.
                                pwScaleValueOn)
                        {
                            if (pwScaleValueViewArrayList.
                                    size() == 1) {
                                if (pwScaleValueViewArrayList.
                                        get(0).
                                            onTouchEvent(event,
                                                    matrix_matrix_points,
                                                    MImageView.this.
                                                            probe.
                                                            getPWReverse(),
                                                    MImageView.this.
                                                            probe.
                                                            getBaselinePWmode(),
                                                    Probe.
                                                            getColorMaxFlowSpeedWithAngle())) {
                                    // When geCanDelet() is true on the touched marker, a second
                                    // marker is created and both get seCanDelet(true). This needs
                                    // pwScaleValueIndex to be 0 here, so the increment lands on 1,
                                    // the slot the new marker is added to.
                                    if (pwScaleValueViewArrayList.
                                            get(0).
                                            geCanDelet()) {
                                        pwScaleValueIndex++;
                                        startPWScaleValue();
                                        pwScaleValueViewArrayList.
                                                get(1).
                                                    seCanDelet(true);
                                        pwScaleValueViewArrayList.
                                                get(0).
                                                    seCanDelet(true);
                                    }
                                    // Touching the sole marker claims the gesture even when no
                                    // second marker is added.
                                    MImageView.this.mode =
                                            TouchMode.PWSCALEVALUE;
                                    return true;
                                }
                            }
                                else if (pwScaleValueViewArrayList.
                                                size() == 2)
                            {
                                if (pwScaleValueViewArrayList.
                                        get(0).
                                        onTouchEvent(event,
                                                matrix_matrix_points,
                                                MImageView.this.
                                                        probe.
                                                        getPWReverse(),
                                                MImageView.this.
                                                        probe.
                                                        getBaselinePWmode(),
                                                Probe.
                                                        getColorMaxFlowSpeedWithAngle()))
                                {
                                    // If getDoDelet() is true, both markers get seCanDelet(false)
                                    // and the touched one is removed; the survivor shifts to index
                                    // 0, so the index is reset to 0 to match.
                                    if (pwScaleValueViewArrayList.
                                            get(0).
                                            getDoDelet()) {
                                        pwScaleValueViewArrayList.
                                                get(1).
                                                seCanDelet(false);
                                        pwScaleValueViewArrayList.
                                                get(0).
                                                seCanDelet(false);
                                        pwScaleValueIndex = 0;
                                        pwScaleValueViewArrayList.
                                                remove(0);
                                        invalidate();
                                        MImageView.this.
                                                mode =
                                                TouchMode.NONE;
                                    }
                                    MImageView.this.
                                            mode =
                                            TouchMode.PWSCALEVALUE;
                                    return true;
                                }
                                // Same handling for the second marker; removing index 1 leaves the
                                // first in place at index 0, matching the reset index.
                                if (
                                pwScaleValueViewArrayList.
                                        get(1).
                                    onTouchEvent(event,
                                        matrix_matrix_points,
                                        MImageView.this.
                                            probe.getPWReverse(),
                                        MImageView.this.
                                            probe.getBaselinePWmode(),
                                        Probe.
                                            getColorMaxFlowSpeedWithAngle()

                                    )
                                ) {
                                    if (pwScaleValueViewArrayList.
                                            get(1).
                                            getDoDelet()) {
                                        pwScaleValueViewArrayList.
                                                get(0).
                                                seCanDelet(false);
                                        pwScaleValueViewArrayList.
                                                get(1).
                                                seCanDelet(false);
                                        pwScaleValueIndex = 0;
                                        pwScaleValueViewArrayList.
                                                remove(1);
                                        invalidate();
                                        MImageView.this.
                                                mode = TouchMode.NONE;
                                    }

                                    MImageView.this
                                        .mode =
                                            TouchMode.PWSCALEVALUE;
                                    return true;
                                }
                            }
                        } // end if(pwScaleValueOn)

                        if (MImageView.this.
                                mVentricleMeasureOn)
                        {
                            if (MImageView.this.
                                    mVentricleMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points))
                            {
                                MImageView.this.
                                    mode = TouchMode.
                                            MVentricleMeasure;
                                return true;
                            }
                        }
                        if (MImageView.this.
                                pwMeasureOn)
                        {
                            if (MImageView.this.
                                    pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points))
                            {
                                MImageView.this.
                                        mode = TouchMode.PWMEASURE;
                                return true;
                            }
                        }

                        // The calculation tools share pwMeasureView, so when several of their
                        // flags are on, the one checked first here decides the mode.
                        if (MImageView.this.
                                pwMeasurePIOn) {
                            if (MImageView.this.
                                    pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        mode = TouchMode.PWMeasurePI;
                                return true;
                            }
                        }

                        if (MImageView.this.
                                pwMeasureRPEOn) {
                            if (MImageView.this.
                                    pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        mode = TouchMode.PWMeasureRPE;
                                return true;
                            }
                        }

                        if (MImageView.this.
                                pwMeasureVTIOn) {
                            if (MImageView.this.
                                    pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        mode = TouchMode.PWMeasureVTI;
                                return true;
                            }
                        }

                        if (MImageView.this.
                                pwMeasureEARatioOn)
                        {
                            if (MImageView.this.
                                    pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points))
                            {
                                MImageView.this.
                                        mode = TouchMode.PWMeasureEARatio;
                                return true;
                            }
                        }

                        // The line, mark and ellipse tools come last, so a PW, marker or annotate
                        // hit at the same point takes precedence.
                        if (MImageView.this.
                                measureOn) {
                            if (MImageView.this.
                                    measureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        mode = TouchMode.MEASURE;
                                return true;
                            }
                        }

                        if (MImageView.this.
                                markOn) {
                            if (MImageView.this.
                                    markView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        mode = TouchMode.MARK;
                                return true;
                            }
                        }

                        if (MImageView.this.
                                ellipseOn) {
                            if (MImageView.this.
                                    ellipseView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        mode = TouchMode.ELLIPSE;
                                return true;
                            }
                        }

                        // Reached only when no tool claimed the touch; this X is the start point
                        // of the PW buffer drag.
                        MImageView.this.
                                pwBufferShift_Xstart =
                                        (int) event.getX();
                        break;
                    // Move events go only to the tool named by the mode; a tool returning true
                    // gets an immediate redraw and the listener stops there.
                    case MotionEvent.ACTION_MOVE:

                        if (MImageView.this.
                                mode ==
                                    TouchMode.ANNOTATE) {
                            if (MImageView.this.
                                    annotateView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        invalidate();
                                return true;
                            }
                        }


                        // Every marker is offered the move and the first that accepts it is
                        // redrawn, so the earlier marker in the list wins when both accept.
                        if (MImageView.TouchMode.
                                PWSCALEVALUE ==
                                    MImageView.this.
                                        mode) {
                            for (int i = 0;
                                 i <
                                 pwScaleValueViewArrayList.
                                     size();
                                 i++) {
                        if (pwScaleValueViewArrayList.
                                get(i).
                                onTouchEvent(event,
                                        matrix_matrix_points,
                                        MImageView.this.
                                        probe.
                                                getPWReverse(),
                                        MImageView.this.
                                        probe.
                                                getBaselinePWmode(),
                                        Probe.
                                            getColorMaxFlowSpeedWithAngle())) {
                                    MImageView.this.
                                            invalidate();
                                    return true;
                                }

                            }
                        }



                        if ((MImageView.TouchMode.
                                MVentricleMeasure ==
                             MImageView.this.
                                 mode)) {

                            if (MImageView.this.
                                    mVentricleMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        invalidate();
                                return true;
                            }
                        }
                        if ((MImageView.TouchMode.
                                PWMEASURE ==
                             MImageView.this.
                                 mode)) {
                            if (pwMeasureView.
                                onTouchEvent(event,
                                matrix_matrix_points)) {
                                MImageView.this.
                                            invalidate();
                                    return true;
                            }
                        }
                        if ((MImageView.TouchMode.
                                MEASURE ==
                             MImageView.this.
                                 mode)) {
                            if (MImageView.this.
                                    measureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        invalidate();
                                return true;
                            }
                        }
                        if ((MImageView.TouchMode.
                                MARK ==
                             MImageView.this.
                                 mode)) {
                            if (MImageView.this.
                                    markView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        invalidate();
                                return true;
                            }
                        }
                        if ((MImageView.TouchMode.
                                ELLIPSE ==
                             MImageView.this.
                                 mode)) {
                            if (MImageView.this.
                                    ellipseView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        invalidate();
                                return true;
                            }
                        }
                        if ((MImageView.TouchMode.
                                PWMeasurePI ==
                             MImageView.this.
                                 mode)) {
                            if (pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        invalidate();
                                return true;
                            }
                        }
                        if ((MImageView.TouchMode.
                                PWMeasureRPE ==
                             MImageView.this.
                                 mode)) {
                            if (pwMeasureView.
                                    onTouchEvent(event,
                                        matrix_matrix_points)) {
                                MImageView.this.
                                        invalidate();
                                return true;
                            }
                        }
                        if ((MImageView.TouchMode.
                                PWMeasureVTI ==
                             MImageView.this.
                                 mode)) {
                            if (MImageView.this.
                                    pwMeasureView.
                                        onTouchEvent(event,
                                                    matrix_matrix_points)
                            ) {
                                MImageView.this.
                                        invalidate();
                                return true;
                            }
                        }
                        if ((MImageView.TouchMode.
                                PWMeasureEARatio ==
                             MImageView.this.
                                 mode)) {
                            if (MImageView.this.
                                    pwMeasureView.
                                    onTouchEvent(event,
                                            matrix_matrix_points)) {
                                MImageView.this.
                                        invalidate();
                                return true;
                            }
                        }

                        // Reached when no tool consumed the move. Maps finger height to a signed
                        // fraction of the half-height: 1 at the top, 0 at the centre, −1 at the
                        // bottom. With height 800 and y 100, (400 − 100) / 400 = 0.75, and a max
                        // flow speed of 80 stores 60. The half-height uses integer division, so a
                        // height of 801 uses 400.
                        float peak = (
                                    MImageView.this.
                                        getHeight() / 2
                                    - event.getY())
                                /
                                    (MImageView.this.
                                        getHeight() / 2
                                    );

                        MImageView.this.
                                peakLineValue =
                                            peak *
                                                Probe.
                                                    getColorMaxFlowSpeedWithAngle();
                        MImageView.this.
                                pwBufferShift_Xmove = (int) event.getX();
                        // Same buffer-shift report as on release but with the move code, so the
                        // callback gets the drag continuously; the distance is always measured
                        // from the original down point, not from the previous move.
                        if (!MImageView.this.
                                probe.isLive()) {
                            if (Probe.getMode() ==
                                    Probe.EnumMode.MODE_PW
                                && MImageView.TouchMode.NONE ==
                                    MImageView.this.
                                        mode)
                            {
                                float[] value =
                                    {(MImageView.this.
                                        pwBufferShift_Xstart -
                                            MImageView.this.
                                                pwBufferShift_Xmove) *
                                        MImageView.this.
                                            pwBmp.getWidth() * 1.0f /
                                        MImageView.this.
                                            getMeasuredWidth()};
                                MImageView.this.
                                    commonCallback.
                                        UIStatusChanged(
                                            Probe.
                            UIStatusCallBack.Pw_NewBufferIndex_touchMove.
                                                                getValue(), value);
                            }
                        }
                        break;
                }
                // Redraw for every event that no tool consumed, including unclaimed drags.
                MImageView.this.
                        invalidate();
                return true;
            }
        });
    }

    /**
     * Lets callers force which tool owns the following move and up events without a matching down.
     */
    public void setTouchMode(TouchMode mode) {
        this.mode = mode;
    }

    public void initCallback(IPeakCallback iPeakCallback) {
        this.iPeakCallback = iPeakCallback;
    }


    public void initCommonCallback(CommonCallback commonCallback) {
        this.commonCallback = commonCallback;
    }

    private Canvas canvasPW;
    /**
     * Its width turns a drag in view pixels into bitmap columns for the buffer-shift report.
     */
    private Bitmap pwBmp;
    /**
     * Row of the horizontal PW baseline line in canvas pixels, set through setPWBsaeline.
     */
    private int iPeakLineY = 0;
    /**
     * Velocity under the finger from the last unclaimed move, computed in the touch listener.
     */
    private float peakLineValue;

    public void setPWPaintCanvas(Canvas tempCanvas) {
        this.canvasPW = tempCanvas;
    }

    /**
     * The bitmap must be non-null; its width is also handed to the PW measure tool as its buffer
     * width.
     */
    public void setPWBitmap(Bitmap bitmap) {
        pwBmp = bitmap;
        pwMeasureView.SetBitmapBufferWidth(bitmap.getWidth());
    }

    private Paint pwPaint;
    /**
     * Takes a pixel row, not a percentage, and drawPWPaint draws it unchanged.
     */
    public void setPWBsaeline(int height) {
        final int base = height;
        iPeakLineY = base;
    }

    /**
     * Drawn only in PW mode, across the full canvas width at iPeakLineY without the image matrix,
     * so the line keeps its canvas position whatever the matrix holds.
     */
    public void drawPWPaint(Canvas canvas){
        if (Probe.getMode() ==
                Probe.EnumMode.MODE_PW)
        {
            float x0 = 0f;
            float y0 = (float)iPeakLineY;
            float x1 = (float)canvas.getWidth();
            float y1 = (float)iPeakLineY;
                canvas.drawLine(x0, y0, x1, y1, pwPaint);
        }
    }

    public void setPwScaleValueIndex(int index){
        pwScaleValueIndex = index;
    }

    public int getPwScaleValueIndex(){
        return pwScaleValueIndex;
    }

    /**
     * Adds one velocity marker and positions it at the current baseline. An index above 1 is
     * clamped to 1 and nothing is added, which caps the list at two markers while the index is
     * kept in step with the list.
     */
    public void startPWScaleValue(){
        if(pwScaleValueIndex > 1){
            pwScaleValueIndex = 1;
            return;
        }else{
            pwScaleValueView = new PWScaleValueView();
            pwScaleValueViewArrayList.add(pwScaleValueView);
            pwScaleValueViewArrayList.get(pwScaleValueIndex).init(mContext);
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        // Converts the baseline row to velocity units relative to the view centre. Height 800,
        // baseline 25, not reversed: row 800 × 0.75 = 600, 200 px below centre; a max speed of 100
        // gives a span of 200, 4 px per unit, so py = 50. Reversed, the row is 200 and the sign
        // flip gives 50 again.
        float startTouchPw = getHeight()*(1 - probe.getBaselinePWmode()/100f);
        if (probe.getPWReverse()){
            startTouchPw = getHeight()*(probe.getBaselinePWmode()/100f);
        }
        float top = getHeight()/2f;
        float distentce = startTouchPw - top;
        // The full view height covers twice the max flow speed, from +max at the top to −max at
        // the bottom, as in the touch listener's peak calculation.
        float fps = Probe.getColorMaxFlowSpeedWithAngle()*2;
        float pixelspeed = getHeight() / fps;
        float pixok = probe.getPWReverse() ? -distentce:distentce;
        float py = pixok / pixelspeed;

        // pwScaleValueOn enables both drawing and touch handling of all markers in the list.
        pwScaleValueViewArrayList.get(pwScaleValueIndex).startPWScaleValue(getWidth(), getHeight(), matrix,py);
        pwScaleValueOn = true;
        invalidate();
    }

    /**
     * Drops all markers and returns the index to -1, so the next start needs the index set again.
     */
    public void stopPWScaleValue(){
        pwScaleValueOn = false;
        pwScaleValueViewArrayList.clear();
        pwScaleValueIndex = -1;
        invalidate();
    }

    public void
    clearMeasure()
    {
        stopPWMeasure();
        stopPWScaleValue();
        pwMeasureView.removeAllMeasuer();
        mode = TouchMode.NONE;
    }

    // Velocity
    private void
            drawPWScaleValue(Canvas canvas){
        if (!pwScaleValueOn) {
            return;
        }
        // Every length-based draw skips the frame when cmPerPx is exactly 0.0, which happens only
        // when pixels per cm comes out infinite.
        double cmPerPx = getCmPerPx(canvas);
        if (cmPerPx == 0.0) { return;}
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        for (int i = 0; i < pwScaleValueViewArrayList.size();i++ ){
            pwScaleValueViewArrayList.get(i).onDraw(
                canvas, matrix, cmPerPx);
        }

        // With two markers the label shows the absolute difference of their values, e.g. 40 and
        // −10.5 give "Range: 50.50 cm/s", drawn 200 px in from the right edge and 20 px above the
        // bottom.
        if(pwScaleValueViewArrayList.size() == 2){
            float ScaleValue = Math.abs(
                pwScaleValueViewArrayList.get(0).getScaleValue() -
                    pwScaleValueViewArrayList.get(1).getScaleValue()
            );
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
            canvas.drawText("Range: " + String.format(Locale.ENGLISH, "%.2f", ScaleValue) + " cm/s", getWidth() - 200, getHeight() - 20 , pwPaint);
        }
    }
    //MV
    private void initMVentricleMeasure(){
        // Registers this view as the ventricle tool's callback, which routes its results to
        // MVentricleChange.
        mVentricleMeasureView.init(mContext);
        mVentricleMeasureView.initMVentricleDataCallback(this);
    }
    /**
     * A second start while active is ignored, so the tool is not restarted.
     */
    public void startMVentricleMeasure(){
        if (mVentricleMeasureOn) {
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        mVentricleMeasureView.startMeasure(getWidth(), getHeight(), matrix);
        mVentricleMeasureOn = true;
        invalidate();
    }
    /**
     * Only clears the flag, which stops both drawing and touch handling; the tool object is kept.
     */
    public void stopMVentricleMeasure(){
        mVentricleMeasureOn = false;
        invalidate();
    }

    private void drawVentricleMeasureView(Canvas canvas){
        if (!mVentricleMeasureOn) {return;}
        double cmPerPx = getCmPerPx(canvas);
        if (cmPerPx == 0.0) { return;}
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        mVentricleMeasureView.onDraw(canvas, matrix, cmPerPx);
    }

    /**
     * Ignored unless the ventricle tool is active; the three inputs are passed to the tool as
     * given.
     */
    public void setMVentricleMeasure(float height , float weight, float HR){
        if (!mVentricleMeasureOn) {return;}
        mVentricleMeasureView.setInputValue(height, weight, HR);
        invalidate();
    }

    @Override
    public void MVentricleChange(
            MVentricleMeasure.Entity data)
    {
        // Results are forwarded only when a CommonCallback is set and the probe is in M mode;
        // otherwise they are dropped.
        if ((this.commonCallback != null)
            && (Probe.getMode()
                == Probe.EnumMode.MODE_M)
        )
        {
            this.commonCallback.MVentricleValue(data);
        }
    }
        //PWmeasure
    private void initPWMeasure(){
        pwMeasureView.init(mContext);
    }

    /**
     * Resets the M-mode carets to first on and second off, the state from which repeated
     * startPWMeasure calls enable the second caret, and clears every PW flag including the
     * scale-marker flag; the marker list itself stays until stopPWScaleValue.
     */
    public void stopPWMeasure(){
        pwMeasureView.SetSecondVerticalMmode(false);
        pwMeasureView.SetFirstVerticalMmode(true);
        pwMeasureOn = false;
        pwScaleValueOn = false;
        pwMeasureRPEOn = false;
        pwMeasurePIOn = false;
        pwMeasureVTIOn = false;
        pwMeasureEARatioOn = false;
        invalidate();
    }

    /**
     * Shows or hides the PW measurement and scale markers together without clearing them; hiding
     * also resets the carets as stopPWMeasure does.
     */
    public void setVisible(boolean _visible) {
        if (!_visible){
            pwMeasureView.SetSecondVerticalMmode(false);
            pwMeasureView.SetFirstVerticalMmode(true);
        }
        pwScaleValueOn = _visible;
        pwMeasureOn = _visible;
        invalidate();
    }

    /**
     * Passed to the PW measure tool when measuring starts outside PW mode.
     */
    private boolean IsTrueMmode = false;
    public void SetTrueMmode(boolean _flag) {
        IsTrueMmode = _flag;
    }

    public void startPWMeasure(){
        // Calling again while active in M mode adds a caret instead of restarting: first the
        // second caret is enabled, then, if it is already on and the first is off, the first.
        // After stopPWMeasure, the first call starts with one caret and the second call adds the
        // other.
        if (pwMeasureOn){
            if (Probe.getMode() == Probe.EnumMode.MODE_M){
                if (pwMeasureView.GetSecondVerticalMmode() == false){
                    pwMeasureView.SetSecondVerticalMmode(true);
                }else if(pwMeasureView.GetFirstVerticalMmode() == false){
                    pwMeasureView.SetFirstVerticalMmode(true);
                }
            }
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        // PW mode receives PRF, max speed and the doubled PW frame rate; any other mode receives
        // the true-M flag, the B-mode frame rate and the M-mode PRF.
        if (Probe.getMode() == Probe.EnumMode.MODE_PW){
            pwMeasureView.SetCFmodePRF(Probe.getColorPrf(Probe.EnumMode.MODE_PW.getValue()));
            pwMeasureView.SetPWMaxSpeed(Probe.LelGetPWMaxSpeed());
            pwMeasureView.SetPWFPS(probe.LelGetPWFPS()*2);
        }else {
            pwMeasureView.SetTrueMmode(IsTrueMmode);
            pwMeasureView.SetBmodeFrameRate(Probe.getFrameRateBmode());
            pwMeasureView.SetMmodePRF(Probe.getColorPrf(Probe.EnumMode.MODE_M.getValue()));
        }

        // The M-mode carets and the PW calipers are measured by the mode the tool is told
        pwMeasureView.SetMode(Probe.getMode());
        pwMeasureView.startMeasure(getWidth(), getHeight(), matrix);
        pwMeasureOn = true;
        invalidate();
    }

    /**
     * Sets the baseline row and the pixels-per-velocity scale before starting; a call while active
     * is ignored.
     */
    public void startPWMeasureRPE(){
        if (pwMeasureRPEOn) { return; }
        float[] matrix_press = new float[9];
        getImageMatrix().getValues(matrix_press);
        // The baseline percentage counts up from the bottom normally and down from the top when
        // the PW display is reversed. Height 800, baseline 40: row 800 × 0.6 = 480, or 320 when
        // reversed; a max speed of 100 gives maxV 200 and 4 px per unit.
        float thresholdY =
                getHeight() *
                    (1 - probe.getBaselinePWmode() / 100f);
        pwMeasureView.setReverse(false);
        if (probe.getPWReverse()) {
            thresholdY =
                    getHeight() *
                        (probe.getBaselinePWmode() / 100f);
            pwMeasureView.setReverse(true);
        }

        float maxV =
                Probe.
                    getColorMaxFlowSpeedWithAngle() * 2;
        float axv = getHeight() / maxV;
        pwMeasureView.setBaselineY(thresholdY);

        pwMeasureView.setGlobalSpeed(maxV);
        pwMeasureView.setPixelSpeedProportion(axv);

        pwMeasureRPEOn = true;
        pwMeasureView.startPWMeasureRPE(getWidth(), getHeight(), matrix_press);
        invalidate();
    }

    /**
     * Only applies while the PI tool is active; it replaces the default of 1 that startPWMeasurePI
     * sets after starting.
     */
    public void setDiameter(float _set) {
        if (!pwMeasurePIOn) {
            return;
        }
        pwMeasureView.setDiameter(_set);
        invalidate();
    }

    /**
     * Configured like RPE, with the baseline row, reverse flag, a velocity span of twice the max
     * speed and the matching pixels per unit, then a default diameter of 1.
     */
    public void startPWMeasurePI(){
        if (pwMeasurePIOn){
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        float startTouchPw = getHeight()*(1 - probe.getBaselinePWmode()/100f);
        pwMeasureView.setReverse(false);
        if (probe.getPWReverse()){
            startTouchPw = getHeight()*(probe.getBaselinePWmode()/100f);
            pwMeasureView.setReverse(true);
        }
        float top = getHeight();
        float fps = Probe.getColorMaxFlowSpeedWithAngle()*2;
        float pixelspeed = getHeight() / fps;
        float pixok = probe.getPWReverse() ? -1 : 1;
        pwMeasureView.setBaselineY(startTouchPw);
        pwMeasureView.setGlobalSpeed(fps);
        pwMeasureView.setPixelSpeedProportion(pixelspeed);
        pwMeasureView.startPWMeasurePI(getWidth(), getHeight(), matrix);
        pwMeasureView.setDiameter(1);
        pwMeasurePIOn = true;
        invalidate();
    }

    /**
     * Same baseline and speed setup as PI, without the diameter.
     */
    public void startPWMeasureVTI(){
        if (pwMeasureVTIOn){
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        float startTouchPw = getHeight()*(1 - probe.getBaselinePWmode()/100f);
        pwMeasureView.setReverse(false);
        if (probe.getPWReverse()){
            startTouchPw = getHeight()*(probe.getBaselinePWmode()/100f);
            pwMeasureView.setReverse(true);
        }
        float fps = Probe.getColorMaxFlowSpeedWithAngle()*2;
        float pixelspeed = getHeight() / fps;
        pwMeasureView.setBaselineY(startTouchPw);
        pwMeasureView.setGlobalSpeed(fps);
        pwMeasureView.setPixelSpeedProportion(pixelspeed);
        pwMeasureView.startPWMeasureVTI(getWidth(), getHeight(), matrix);
        pwMeasureVTIOn = true;
        invalidate();
    }

    /**
     * Also passes the doubled PW frame rate, as startPWMeasure does in PW mode, before the
     * baseline row and pixel scale.
     */
    public void startPWMeasureEARatio(){
        if (pwMeasureEARatioOn){
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        pwMeasureView.SetPWFPS(probe.LelGetPWFPS() * 2);
        float startTouchPw = getHeight()*(1 - probe.getBaselinePWmode()/100f);
        pwMeasureView.setReverse(false);
        if (probe.getPWReverse()){
            startTouchPw = getHeight()*(probe.getBaselinePWmode()/100f);
            pwMeasureView.setReverse(true);
        }

        float fps = Probe.getColorMaxFlowSpeedWithAngle()*2;
        float pixelspeed = getHeight() / fps;
        pwMeasureView.setBaselineY(startTouchPw);
        pwMeasureView.setPixelSpeedProportion(pixelspeed);
        pwMeasureView.startPWMeasureEARatio(getWidth(), getHeight(), matrix);
        pwMeasureEARatioOn = true;
        invalidate();
    }



    /**
     * Returns "N" when PW measuring is off or neither caret is enabled; otherwise one "M Measure
     * Length <d>cm" entry per enabled caret, joined by "_" when both are on, e.g. "M Measure
     * Length 1.2cm_M Measure Length 0.8cm" when the tool returns 1.2 and 0.8.
     */
    public String getReportMVerticalMeasure() {
        String result = "N";
        if(pwMeasureOn){
            if (pwMeasureView.GetFirstVerticalMmode() && pwMeasureView.GetSecondVerticalMmode()){
                result = "M Measure Length " + pwMeasureView.getReportMVerticalMeasureDistance() + "cm_"+
                        "M Measure Length " + pwMeasureView.getReportMVerticalMeasureDistance2() + "cm";
            }else if (pwMeasureView.GetFirstVerticalMmode() && !pwMeasureView.GetSecondVerticalMmode()){
                result = "M Measure Length " + pwMeasureView.getReportMVerticalMeasureDistance() + "cm";
            }else if (!pwMeasureView.GetFirstVerticalMmode() && pwMeasureView.GetSecondVerticalMmode()){
                result = "M Measure Length " + pwMeasureView.getReportMVerticalMeasureDistance2() + "cm";
            }
        }
        return result;

    }
    // measure
    private void drawPWMeasure(Canvas canvas){
        if (!pwMeasureOn) {
            return;
        }
        double cmPerPx = getCmPerPx(canvas);
        if (cmPerPx == 0.0) { return; }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        pwMeasureView.onDraw(
                        canvas, matrix, cmPerPx,
                            this.probe.getImageHeightPx());
    }



    /**
     * Draws at most one PW calculation tool, by priority PI, RPE, VTI, EARatio, so when several
     * flags are on only the first is shown.
     */
    private void drawPWMeasureTool(Canvas canvas) {
        double cmPerPx = getCmPerPx(canvas);
        if (cmPerPx == 0.0) {
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);

        if (pwMeasurePIOn){
            pwMeasureView.onDrawMeasurePI(canvas, matrix, cmPerPx);
        }
        else if (pwMeasureRPEOn){
            pwMeasureView.onDrawMeasureRPE(canvas, matrix, cmPerPx);
        }
        else if (pwMeasureVTIOn){
            pwMeasureView.onDrawMeasureVTI(canvas, matrix, cmPerPx);
        }
        else if (pwMeasureEARatioOn){
            pwMeasureView.onDrawMeasureEARatio(canvas, matrix, cmPerPx);
        }
    }

    /**
     * As with the other start methods, a call while active does nothing, so the tool's
     * startMeasure runs only on the first call.
     */
    public void startMeasure(){
        if (measureOn) { return; }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        measureView.startMeasure(getWidth(), getHeight(), matrix);
        measureOn = true;
        invalidate();
    }

    /**
     * Only clears the flag; the measureView object and whatever it holds are kept for the next
     * start.
     */
    public void stopMeasure(){
        measureOn = false;
        invalidate();
    }

    private void drawMeasure(Canvas canvas) {
        if (!measureOn) {
            return;
        }
        double cmPerPx = getCmPerPx(canvas);
        if (cmPerPx == 0.0) {
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        measureView.onDraw(canvas, matrix, cmPerPx);
    }

    private void initMeasure(){
        measureView.init(mContext);
    }
    //mark
    private void initMark(){
        markView.init(mContext);
        // The mark tool is given its icon as both a resource id and a name.
        markView.setBitmap(R.drawable.ic_add_raster, "ic_add_raster");
    }
    public void startMark(){
        if (markOn){
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        markView.startMark(getWidth(), getHeight(), matrix);
        markOn = true;
        invalidate();
    }
    public void stopMark(){
        markOn = false;
        invalidate();
    }
    /**
     * Marks are drawn without a cm-per-pixel factor, so unlike the length tools they still show
     * when that factor is 0.
     */
    private void drawMark(Canvas canvas){
        if (!markOn) {
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        markView.onDraw(canvas, matrix);
    }

    private void initEllipse() {
        ellipseView.init(mContext);
    }

    public void startEllipse(){
        if (ellipseOn){
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        ellipseView.startEllipse(getWidth(), getHeight(), matrix);
        ellipseOn = true;
        invalidate();
    }

    public void stopEllipse(){
        ellipseOn = false;
        invalidate();
    }

    private void drawEllipse(Canvas canvas) {
        if (!ellipseOn) {
            return;
        }
        double cmPerPx = getCmPerPx(canvas);
        if (cmPerPx == 0.0) {
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        ellipseView.onDraw(canvas, matrix, cmPerPx);
    }
    //=======================================================annotate
    private void initAnnotate() {
        annotateView.init(mContext);
    }

     /**
      * Enables annotation and has the tool add one for the current size and matrix; no redraw is
      * requested here, so it appears on the next invalidate.
      */
     public void addAnnotate(){
        annotateOn = true;
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        annotateView.addAnnotate(getWidth(), getHeight(), matrix, DOWN_IMG);
     }

     /**
      * Disables the tool and calls its clearAnnotate; setAnnotate and removeAnnotate act on one
      * index and leave the flag unchanged.
      */
     public void clearAnnotate(){
        annotateOn = false;
        annotateView.clearAnnotate();
        invalidate();
     }

     public void setAnnotate(int index, String remark){
        annotateView.setAnnotate(index, remark);
        invalidate();
     }

     public void removeAnnotate(int index){
        annotateView.removeAnnotate(index);
        invalidate();
     }

    private void drawAnnotate(Canvas canvas){
        if (!annotateOn) {
            return;
        }
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        // Text size is set to 50 on every draw, overriding any size set on the tool's public
        // textPaint elsewhere.
        annotateView.textPaint.setTextSize(50);
        annotateView.onDraw(canvas, matrix);
    }

    /**
     * Only the radius is stored; the origin coordinates are accepted and dropped, and getPxPerCm
     * reads the radius on every length draw.
     */
    public void setParams(
        float probeOriginXPx,
            float probeOriginYPx,
                float probeRPx
    ){
        r = probeRPx;
    }

    /**
     * Pixels per centimetre along the vertical axis: the image height minus r(1 − cos θ), scaled
     * by the matrix's Y scale, over the depth. Height 600, r 100 and θ 0 give 600; with Y scale
     * 1.5 and depth 15 that is 600 × 1.5 / 15 = 60 px/cm. At θ = π/3 the subtraction is 50, giving
     * 55 px/cm.
     */
    private double getPxPerCm(Canvas canvas) {
        float[] matrix = new float[9];
        getImageMatrix().getValues(matrix);
        float ax = matrix[Matrix.MSCALE_Y];
        float ay = probe.getImageHeightPx();
        float lookingY = ay - (r - r * (float) Math.cos(
                    Probe.getTheta()));
        return (lookingY * ax) / Probe.getDepth();
    }

    /**
     * Reciprocal of getPxPerCm, e.g. 60 px/cm gives about 0.0167 cm per pixel; it is exactly 0.0
     * only when pixels per cm is infinite, the case the draw methods skip.
     */
    private double getCmPerPx(Canvas canvas) {
        return 1 / getPxPerCm(canvas);
    }
}
