/*
 * Shows one ultrasound image through a single image matrix that pinch-zoom, panning and fitImage
 * all change, and draws the measurement, mark, arrow, annotation and preset tools over it with a
 * cm-per-pixel scale taken from that matrix and the image geometry. Every touch runs through
 * onTouchEvent: the gesture detectors see it first, then an ACTION_DOWN picks one tool to own the
 * gesture, or else the finger pans. Each general tool kind keeps a list plus a slot index that the
 * next start or import fills. Preset tools share one list of Extra wrappers. init must run first,
 * because touch and draw do nothing beyond the plain ImageView while the helper is null. Results
 * leave through JSON export, "_"-joined report strings and CommonCallback, which onDraw feeds with
 * bladder and cardiac values.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.constants.AppConstant;
import com.teltario.medical.ultrasound.leltekultrasound.customview.AngleView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.AnnotateView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.ArrowView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.CCAStenosisView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.HipJointView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.OBACHCRotateView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.OBCRLGSView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.OBFLBPDView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.OBQ1ToQ4View;
import com.teltario.medical.ultrasound.leltekultrasound.customview.EllipseRotateView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MLineView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MeasureView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.PolygonView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.StarView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.VolumeLeftView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.VolumeRightView;
import com.teltario.medical.ultrasound.leltekultrasound.helper.JsonData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PresentOrPastValueHelper;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The ultrasound image: a live frame or a saved base map, zoomed and panned through its own image
 * matrix, with the measurement and annotation tools drawn over it. Tool points are kept in image
 * coordinates, so they follow the zoom. The geometry (depth, radius, theta, image height) comes
 * from the PresentOrPastValueHelper for the type given to init: "" reads the live probe, and
 * "REVIEW_EDIT" or "SCREEN_SPLIT" read the values saved with the image.
 */
public class UsImageView extends AppCompatImageView {
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process hear
     * it. It goes out once per gesture, on ACTION_DOWN, and only while keyboardOn is true.
     */
    public final static String ACTION_TOUCH = "com.bradatra.intent.action.TOUCH";
    /**
     * Upper bound for saveScale in onScale. The lower bound there is 1, so a pinch can never
     * shrink the image below the fitted size.
     */
    private final static float MAX_SCALE = 4f;
    /**
     * Screen y, in pixels, of the first result text row on the left and of the first angle row on
     * the right.
     */
    private final static float TEXT_TOP = 50;
    /**
     * Row height in pixels. Ellipses, AC/HC and hip tools take two rows, and every other tool
     * takes one.
     */
    private final static float TEXT_STEP = 50;

    /**
     * The host's listener for results. Bladder values reach it from reportBladder on each draw,
     * cardiac values from reportCardiac, and EquivalentClearAll from stopPresetMeasure. Every call
     * is skipped while no listener is set.
     */
    public interface CommonCallback {
        void onCanShowBladderVol(boolean canShowVol);
        void onGetBladderVolL(double LeftVol);
        void onGetBladderVolR(double RightVol);
        void EquivalentClearAll();
        void diameterChanged();
        void PWAutoMeasureDiameterChanged();
        void CardiacValue(CardiacEntity data);
    }

    /**
     * onZoomDone fires when a pinch ends. fitImage and setUsImageMatrix change the zoom without
     * calling it.
     */
    public interface ZoomCallback {
        void onZoomDone();
    }

    /**
     * ED and ES areas (cm²) and lengths (cm) of the left ventricle, with the volumes (ml) from the
     * single-plane area-length method, 0.85 A² / L, and the ejection fraction (%).
     */
    public static class CardiacEntity {
        /**
         * Written by the cardiac tools in startCardiac. EDV, ESV and EF are only ever derived by
         * compute.
         */
        public float EDArea, EDLength, ESArea, ESLength, EDV, ESV, EF;

        /**
         * Worked example: EDArea 30 and EDLength 8 give EDV = 0.85*900/8 = 95.6. ESArea 20 and
         * ESLength 7 give ESV = 0.85*400/7 = 48.6. EF is then (95.6-48.6)/95.6*100, about 49.2.
         */
        void compute() {
            // A length of 0 (not measured yet) gives a volume of 0 instead of a division by zero.
            EDV = EDLength > 0 ? 0.85f * EDArea * EDArea / EDLength : 0;
            ESV = ESLength > 0 ? 0.85f * ESArea * ESArea / ESLength : 0;
            // EF stays 0 until both volumes are known, so a half-finished study reports no EF.
            EF = EDV > 0 && ESV > 0 ? (EDV - ESV) / EDV * 100 : 0;
        }

        /**
         * Called by stopPresetMeasure, so a new cardiac study starts from zero.
         */
        void clear() {
            EDArea = EDLength = ESArea = ESLength = EDV = ESV = EF = 0;
        }
    }

    /**
     * One shape for the touch handlers of every tool class, so any tool can become touchOwner or
     * sit in an Extra. The float[] holds the nine current matrix values, which the tools use to
     * map between screen and image coordinates.
     */
    private interface ToolTouch {
        boolean onTouchEvent(MotionEvent event, float[] matrixValues);
    }

    /**
     * While true the view handles no touch; a touch down is only broadcast as ACTION_TOUCH.
     */
    public boolean keyboardOn = false;
    /**
     * Zoom relative to the fitted image; 1 means fitted.
     */
    public float saveScale = 1f;
    /**
     * Set by the host around a screen capture; nothing in this view reads them yet.
     */
    public float canvasWidthScale = 1;
    /**
     * Set by the host; nothing in this view reads it.
     */
    public int menuWidth = 0;

    public int measureMaxNum = 4;
    public int ellipseMaxNum = 4;
    public int arrowMaxNum = 4;
    public int angleMaxNum = 4;
    public int polygonMaxNum = 4;
    /**
     * One icon per mark slot, so its length is the mark limit.
     */
    public int[] markImage = {R.drawable.ic_add_raster, R.drawable.ic_add_raster_yellow,
            R.drawable.ic_add_raster_green, R.drawable.ic_add_raster_magenta};
    /**
     * Colour per slot through colorOf. It wraps after four, so slot 4 gets index 4 % 4 = 0, which
     * is white again.
     */
    private final int[] drawColors = {Color.WHITE, Color.YELLOW, Color.GREEN, Color.MAGENTA};

    private Context mContext;
    /**
     * The live probe. It may be null for saved images, and getCmPerPx then gives 0 only when the
     * type is live.
     */
    private Probe probe;
    /**
     * Key passed to every helper getter. "" selects the live values, and any other value selects
     * the values saved with the image.
     */
    private String usImgType = "";
    private PresentOrPastValueHelper helper;
    private CommonCallback commonCallback;
    private ZoomCallback zoomCallback;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * The one matrix behind the drawn bitmap. Zoom, pan and fit change it in place, and
     * setImageMatrix hands it to the ImageView after each change.
     */
    private final Matrix matrix = new Matrix();
    private Paint centerLinePaint;
    private boolean centerLineOn = false;
    private boolean mirrorOn = false;
    private boolean mirrorUpDownOn = false;
    /**
     * Depth in cm used by getCmPerPx only for images that are not live. It comes from init or
     * action_set_newDepth_daul.
     */
    private float depth;
    /**
     * Passed with each annotation tap and add, so the edit box is placed for the image's position
     * on screen.
     */
    private String annoteType = "UP_IMG";
    private boolean annotateOn = false;
    /**
     * The tool that accepted the current gesture's ACTION_DOWN. It receives the moves and the up.
     * It is null while panning and after a pinch begins.
     */
    private ToolTouch touchOwner;
    /**
     * True only for a one-finger gesture that no tool claimed. A pinch starting or a second finger
     * lifting clears it, so the remaining finger cannot make the image jump.
     */
    private boolean panOn = false;
    /**
     * Screen position of the previous event. A pan moves the image by the difference to the
     * current event.
     */
    private float mLastX, mLastY;

    /**
     * A single annotation layer that holds all text annotations. It only takes touches and draws
     * while annotateOn is true.
     */
    private final AnnotateView annotateView = new AnnotateView();
    /**
     * One list per general tool kind. The position in a list is the tool's slot, which decides its
     * number in the report and its default colour.
     */
    private final ArrayList<MeasureView> measureViews = new ArrayList<>();
    private final ArrayList<EllipseRotateView> ellipseViews = new ArrayList<>();
    private final ArrayList<StarView> markViews = new ArrayList<>();
    private final ArrayList<ArrowView> arrowViews = new ArrayList<>();
    private final ArrayList<AngleView> angleViews = new ArrayList<>();
    private final ArrayList<PolygonView> polygonViews = new ArrayList<>();
    private final ArrayList<VolumeRightView> volumeRightViews = new ArrayList<>();
    /**
     * Slot filled by the next start or import of each kind. -1, or any value past the end,
     * appends. The host may set these through the setters to replace a chosen tool.
     */
    private int measureIndex = -1;
    private int ellipseIndex = -1;
    private int markIndex = -1;
    private int arrowIndex = -1;
    private int angleIndex = -1;
    private int polygonIndex = -1;
    private int volumeRightIndex = -1;
    /**
     * The single M line or PW gate. It is shown only while mLineOn is true, and it gets touches
     * before every other tool.
     */
    private final MLineView mLineView = new MLineView();
    private boolean mLineOn = false;

    public UsImageView(Context context) {
        super(context);
        setup();
    }

    public UsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public UsImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Shared by all constructors. MATRIX scale type makes the ImageView draw through
     * setImageMatrix instead of its own fitting. The centre line is dashed, 15 px on and 15 px
     * off.
     */
    private void setup() {
        setScaleType(ScaleType.MATRIX);
        centerLinePaint = new Paint();
        centerLinePaint.setColor(Color.WHITE);
        centerLinePaint.setStrokeWidth(2);
        centerLinePaint.setStyle(Paint.Style.STROKE);
        centerLinePaint.setPathEffect(new DashPathEffect(new float[]{15, 15}, 0));
    }

    /**
     * Must run before the tools are used. probe may be null when usImgType is not "".
     */
    public void init(Context context, Probe newProbe, String usImgType, PresentOrPastValueHelper helper) {
        mContext = context;
        probe = newProbe;
        // A null type is treated as live.
        this.usImgType = usImgType == null ? "" : usImgType;
        // Without a helper from the caller, one is built on the probe, which suits the live type.
        this.helper = helper != null ? helper : new PresentOrPastValueHelper(newProbe);
        // Only saved images read a stored depth. If none is stored, depth is 0, and getCmPerPx
        // returns 0 until a depth is set.
        if (!this.usImgType.equals("")) {
            Float savedDepth = this.helper.getDepthValue(this.usImgType);
            depth = savedDepth == null ? 0 : savedDepth;
        }
        // The detectors are created here, which is why onTouchEvent checks that init has run.
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        annotateView.init(context);
        // Needed for the performClick and long-press handling of a plain click target.
        setClickable(true);
    }

    public void initCallback(ZoomCallback zoomCallback) {
        this.zoomCallback = zoomCallback;
    }

    public void initCommonCallback(CommonCallback commonCallback) {
        this.commonCallback = commonCallback;
    }

    /**
     * Callers turn off depth changes by touch for images that are not live; no touch on this
     * image changes the depth, so there is nothing to turn off.
     */
    public void setDepthSide_Touch(boolean enable) {
    }

    /**
     * A frame of another size (or the first one) is fitted to the view; a frame of the same size
     * keeps the current zoom, so live frames can be set one after another.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // The old drawable is read before super replaces it, because the size comparison needs it.
        Drawable old = getDrawable();
        boolean sameSize = old != null && bm != null
                && old.getIntrinsicWidth() == bm.getWidth() && old.getIntrinsicHeight() == bm.getHeight();
        super.setImageBitmap(bm);
        if (!sameSize) {
            // For example, a 640x480 frame after a 640x480 frame keeps the pinch zoom, while an
            // 800x600 frame is fitted and saveScale drops back to 1.
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so a resize always drops any zoom and re-centres the
        // image.
        fitImage();
        // Tools are told the new canvas size so their placement and delete icons follow the view.
        setToolsCanvasWandH();
    }

    public void reDraw() {
        // Pushes the current view size to the general tools and the annotation layer, then
        // redraws.
        setToolsCanvasWandH();
        invalidate();
    }

    private void setToolsCanvasWandH() {
        int w = getWidth(), h = getHeight();
        annotateView.setCanvasWandH(w, h);
        for (MeasureView v : measureViews) v.setCanvasWandH(w, h);
        for (EllipseRotateView v : ellipseViews) v.setCanvasWandH(w, h);
        for (StarView v : markViews) v.setCanvasWandH(w, h);
        for (ArrowView v : arrowViews) v.setCanvasWandH(w, h);
        for (AngleView v : angleViews) v.setCanvasWandH(w, h);
        for (PolygonView v : polygonViews) v.setCanvasWandH(w, h);
        for (VolumeRightView v : volumeRightViews) v.setCanvasWandH(w, h);
    }

    //=======================================================zoom
    private float fitScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    /**
     * Back to the whole image centred in the view, saveScale 1.
     */
    public void fitImage() {
        Drawable d = getDrawable();
        // The matrix is reset first so no earlier pan or zoom survives. With no drawable the image
        // matrix stays identity.
        matrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // ScaleToFit.CENTER keeps the aspect ratio and centres the image on the axis with
            // spare room.
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        // saveScale 1 is defined as exactly this fit, and panning is disabled at that scale.
        saveScale = 1f;
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * The live matrix; copy it to keep it.
     */
    public Matrix getUsImageMatrix() {
        // Changes made to the returned object move the image only after the next setImageMatrix
        // and redraw.
        return matrix;
    }

    public void setUsImageMatrix(Matrix m) {
        // The matrix is copied in, so the caller keeps ownership of m.
        matrix.set(m);
        // Zoom is recovered as raw scale over fit scale. A matrix scale of 3.375 against a fit of
        // 1.6875 gives saveScale 2. The value is not clamped here, so a matrix below the fit gives
        // saveScale under 1.
        saveScale = getMatrixValues()[Matrix.MSCALE_X] / fitScale();
        setImageMatrix(matrix);
        invalidate();
    }

    private float[] getMatrixValues() {
        // Returns a fresh nine-value copy, so tools and draw code get a snapshot that later matrix
        // changes do not alter.
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Keeps the zoomed image over the view: centred on an axis where it is smaller than the view,
     * otherwise without a gap at either edge.
     */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the image bounds to screen coordinates under the current matrix.
        matrix.mapRect(rect);
        float dx = 0, dy = 0;
        // Narrower than the view, so the image is centred. Mapped width 800 with left 50 in a
        // 1080-wide view gives dx = (1080-800)/2 - 50 = 90, and left lands at 140.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            // Wider than the view with a gap on the right, so the right edge is pushed to the
            // view's right edge.
            dx = getWidth() - rect.right;
        }
        // The vertical axis follows the same three cases as the horizontal one.
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        // One translation covers both axes, and callers then pass the matrix to setImageMatrix.
        matrix.postTranslate(dx, dy);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A second finger ends any tool drag or pan.
            touchOwner = null;
            // Also stops the later single-finger move from being read as a pan.
            panOn = false;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The accumulated zoom is clamped to [1, MAX_SCALE] before the factor is found.
            // saveScale 3.5 times 1.5 is 5.25, clamped to 4, so the applied factor is 4/3.5, about
            // 1.143.
            float newScale = Math.max(1f, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
            float factor = newScale / saveScale;
            saveScale = newScale;
            // Scaling about the pinch focus keeps the point between the fingers still on screen.
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            // Scaling about an off-centre focus can open a gap at an edge, so the translation is
            // corrected right after.
            fixTranslation();
            // There is no explicit redraw here; onTouchEvent invalidates after every event.
            setImageMatrix(matrix);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Fires once per pinch, at its end, whether or not the scale changed.
            if (zoomCallback != null) {
                zoomCallback.onZoomDone();
            }
        }
    }

    //=======================================================touch
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A tap on an annotation opens its editor; every tap is also a click for the host.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Confirmed taps come only after the double-tap timeout, so a drag never opens the
            // editor.
            if (annotateOn) {
                annotateView.onSingleTapConfirmed(e, getMatrixValues(), annoteType);
            }
            // Lets a click listener set by the host run on every single tap.
            performClick();
            return true;
        }

        /**
         * Every tool near the press arms its delete icon; the next touch on that icon deletes.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            // Unlike ACTION_DOWN, a long press is not first-come: every general tool, the
            // annotations and each extra see it, so several delete icons may arm at once.
            float[] m = getMatrixValues();
            if (annotateOn) annotateView.onLongPress(e, m);
            for (MeasureView v : measureViews) v.onLongPress(e, m);
            for (EllipseRotateView v : ellipseViews) v.onLongPress(e, m);
            for (StarView v : markViews) v.onLongPress(e, m);
            for (ArrowView v : arrowViews) v.onLongPress(e, m);
            for (AngleView v : angleViews) v.onLongPress(e, m);
            for (PolygonView v : polygonViews) v.onLongPress(e, m);
            for (VolumeRightView v : volumeRightViews) v.onLongPress(e, m);
            // Extras get the long press through their stored handler, in start order.
            for (Extra x : extras) x.longPress.onTouchEvent(e, m);
            invalidate();
        }
    }

    /**
     * A touch down goes to the tools in a fixed order, and the first that accepts it owns the
     * gesture. Without an owner a single finger pans the zoomed image and two fingers zoom.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before init there are no detectors and no helper, so the view behaves as a plain
        // ImageView.
        if (helper == null) {
            return super.onTouchEvent(event);
        }
        // While the keyboard is up the image does not move and no tool changes. Every event is
        // consumed, and the host only hears that a touch began.
        if (keyboardOn) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_TOUCH));
            }
            return true;
        }
        // Read before the detectors run, so the tools see the matrix as it was before this event's
        // zoom or pan.
        float[] m = getMatrixValues();
        // Both detectors see the event before the switch below. A pinch beginning here clears
        // touchOwner and panOn before the same event is handled.
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The owner is chosen once per gesture, on the first finger down.
                touchOwner = findTouchOwner(event, m);
                // Dropping runs after the tools have seen this down, so a delete tap it registered
                // removes the tool at once, and the gesture then has no owner.
                if (dropDeletedTools()) {
                    touchOwner = null;
                }
                // A gesture with no owner pans, including one whose down only deleted a tool.
                panOn = touchOwner == null;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchOwner != null) {
                    touchOwner.onTouchEvent(event, m);
                } else if (panOn && !mScaleDetector.isInProgress() && saveScale > 1f) {
                    // Moves by the finger's travel since the last event. A 30 px drag right
                    // translates 30 px, then fixTranslation trims any part that would open a gap.
                    matrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    fixTranslation();
                    setImageMatrix(matrix);
                }
                // Updated on every move, even a tool's, so a later pan never jumps by the distance
                // moved meanwhile.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After one of two fingers lifts, the remaining finger no longer pans until the
                // next gesture.
                panOn = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchOwner != null) {
                    // The owner gets the up or cancel so it can finish its drag.
                    touchOwner.onTouchEvent(event, m);
                }
                touchOwner = null;
                panOn = false;
                break;
            default:
                break;
        }
        // Redraws after every event, so tools and result texts follow the finger.
        invalidate();
        // The whole gesture is always consumed, so the view keeps receiving its events.
        return true;
    }

    /**
     * Offers ACTION_DOWN to candidates in priority order and stops at the first that returns true.
     * Later candidates never see that down, so a tool lying under another one in this order cannot
     * be grabbed at the same spot.
     */
    private ToolTouch findTouchOwner(MotionEvent e, float[] m) {
        // The returned reference is bound to that one instance, so moves go to the tool that
        // accepted the down.
        if (mLineOn && mLineView.onTouchEvent(e, m)) return mLineView::onTouchEvent;
        if (annotateOn && annotateView.onTouchEvent(e, m)) return annotateView::onTouchEvent;
        for (MeasureView v : measureViews) if (v.onTouchEvent(e, m)) return v::onTouchEvent;
        for (EllipseRotateView v : ellipseViews) if (v.onTouchEvent(e, m)) return v::onTouchEvent;
        for (StarView v : markViews) if (v.onTouchEvent(e, m)) return v::onTouchEvent;
        for (ArrowView v : arrowViews) if (v.onTouchEvent(e, m)) return v::onTouchEvent;
        for (AngleView v : angleViews) if (v.onTouchEvent(e, m)) return v::onTouchEvent;
        for (VolumeRightView v : volumeRightViews) if (v.onTouchEvent(e, m)) return v::onTouchEvent;
        // Extras are offered in the order they were started, using their stored handler.
        for (Extra x : extras) if (x.touch.onTouchEvent(e, m)) return x.touch;
        // Last, because a polygon still being traced takes every touch.
        for (PolygonView v : polygonViews) if (v.onTouchEvent(e, m)) return v::onTouchEvent;
        return null;
    }

    /**
     * Drops the tools whose delete icon was just tapped; the index of a kind that lost one points
     * at its last remaining slot again. Returns whether anything was dropped.
     */
    private boolean dropDeletedTools() {
        // A total before and after over every kind is enough to tell whether anything was removed.
        int before = measureViews.size() + ellipseViews.size() + markViews.size() + arrowViews.size()
                + angleViews.size() + polygonViews.size() + volumeRightViews.size() + extras.size();
        // Extras have no slot index, so removal is all they need.
        extras.removeIf(x -> x.deleted.getAsBoolean());
        // A kind that lost a tool gets the index of its last remaining slot. Three measures with
        // slot 1 deleted leave size 2, so the index becomes 1. If all are deleted, size 0 gives
        // -1, and the next start appends.
        measureIndex = dropDeleted(measureViews, measureIndex, MeasureView::getDoDelet);
        ellipseIndex = dropDeleted(ellipseViews, ellipseIndex, EllipseRotateView::getDoDelet);
        markIndex = dropDeleted(markViews, markIndex, StarView::getDoDelet);
        arrowIndex = dropDeleted(arrowViews, arrowIndex, ArrowView::getDoDelet);
        angleIndex = dropDeleted(angleViews, angleIndex, AngleView::getDoDelete);
        polygonIndex = dropDeleted(polygonViews, polygonIndex, PolygonView::getDoDelet);
        volumeRightIndex = dropDeleted(volumeRightViews, volumeRightIndex, VolumeRightView::getDoDelet);
        return before != measureViews.size() + ellipseViews.size() + markViews.size() + arrowViews.size()
                + angleViews.size() + polygonViews.size() + volumeRightViews.size() + extras.size();
    }

    private static <T> int dropDeleted(ArrayList<T> list, int index, Predicate<T> deleted) {
        // removeIf reports whether anything matched. A kind with no deletions keeps its index as
        // it was.
        return list.removeIf(deleted) ? list.size() - 1 : index;
    }

    /**
     * Slot index fills that slot; any other index (-1, or past the end) appends. Returns the slot
     * used.
     */
    private static <T> int putAt(ArrayList<T> list, int index, T tool) {
        // An index inside the list replaces the tool in that slot, and the old tool is dropped.
        if (index >= 0 && index < list.size()) {
            list.set(index, tool);
            return index;
        }
        // Appending returns the new last position. Index -1 with two tools present stores the tool
        // at 2 and returns 2.
        list.add(tool);
        return list.size() - 1;
    }

    private int colorOf(int index) {
        // -1 is read as slot 0, white. Larger slots wrap, so slot 6 gets index 2, green.
        return drawColors[Math.max(index, 0) % drawColors.length];
    }

    //=======================================================draw
    @Override
    protected void onDraw(Canvas canvas) {
        // super draws the bitmap through the image matrix first, so the tools are painted on top
        // of it.
        super.onDraw(canvas);
        // Before init only the image is drawn.
        if (helper == null) {
            return;
        }
        float[] m = getMatrixValues();
        // Computed once per frame and passed to every tool that shows a length or an area.
        double cmPerPx = getCmPerPx(m);
        if (centerLineOn) {
            drawCenterLine(canvas, m);
        }
        // Result texts stack down the left edge; the angles have their own column on the right.
        float textY = TEXT_TOP;
        // Numbers follow list positions, so after a deletion the remaining measures are renumbered
        // from 1.
        for (int i = 0; i < measureViews.size(); i++) {
            measureViews.get(i).setDistanceTextNum((i + 1) + " ");
            measureViews.get(i).setTextDistanceY(textY);
            measureViews.get(i).onDraw(canvas, m, cmPerPx);
            textY += TEXT_STEP;
        }
        // Each ellipse takes two text rows.
        for (EllipseRotateView v : ellipseViews) {
            v.setTextY(textY);
            v.onDraw(canvas, m, cmPerPx);
            textY += 2 * TEXT_STEP;
        }
        for (PolygonView v : polygonViews) {
            v.setTextY(textY);
            v.onDraw(canvas, m, cmPerPx);
            textY += TEXT_STEP;
        }
        for (int i = 0; i < volumeRightViews.size(); i++) {
            volumeRightViews.get(i).setDistanceTextNum((i + 1) + " ");
            volumeRightViews.get(i).setTextDistanceY(textY);
            // Bladder lines also get the preset part id of the image type.
            volumeRightViews.get(i).onDraw(canvas, m, cmPerPx, helper.getPresetPartId(usImgType));
            textY += TEXT_STEP;
        }
        // Extras continue the left column below the general tools, in start order.
        for (Extra x : extras) {
            x.draw.onDraw(canvas, m, cmPerPx, textY);
            textY += x.view instanceof OBACHCRotateView || x.view instanceof HipJointView ? 2 * TEXT_STEP : TEXT_STEP;
        }
        // Runs on every redraw, so the host gets bladder values updated live while a line is
        // dragged.
        reportBladder();
        for (int i = 0; i < angleViews.size(); i++) {
            angleViews.get(i).setTextY(TEXT_TOP + i * TEXT_STEP);
            angleViews.get(i).onDraw(canvas, m, cmPerPx);
        }
        // Arrows, marks, annotations and the M line are drawn last, over the result texts.
        for (ArrowView v : arrowViews) v.onDraw(canvas, m);
        for (StarView v : markViews) v.onDraw(canvas, m);
        if (annotateOn) {
            annotateView.onDraw(canvas, m);
        }
        if (mLineOn) mLineView.onDraw(canvas, m);
    }

    /**
     * Live only: shows the M line (MODE_M) or the PW gate (MODE_PW) and lets a drag move it on the
     * probe; null hides it.
     */
    public void setMLineMode(Probe.EnumMode mode) {
        // A null mode hides the line, and the old mLineView is left as it was.
        mLineOn = mode != null;
        if (mLineOn) {
            mLineView.init(mContext, probe);
            // Origin and radius are the probe's class-level pixel values, which are live geometry.
            mLineView.setParams(Probe.getOriginXPx(), Probe.getOriginYPx(), Probe.getRPx());
            // A convex gate is placed from the probe's PW line and depth, where it was last set,
            // not at the middle an M line left
            if (mode == Probe.EnumMode.MODE_PW && Probe.getRPx() != 0) mLineView.setFirstMiddleX(0);
            // The line is laid out for the current view size, and up-down mirroring flips its
            // placement.
            mLineView.start(getWidth(), getHeight(), mode, mirrorUpDownOn);
        }
        invalidate();
    }

    /**
     * Vertical dashed line through the middle of the image.
     */
    private void drawCenterLine(Canvas canvas, float[] m) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // Half the intrinsic width mapped through the matrix. A width of 640 at scale 1.6875 with
        // no translation gives x = 540.
        float x = d.getIntrinsicWidth() / 2f * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X];
        // Clipped to the view vertically, so a zoomed image's line stops at the view edges.
        float top = Math.max(0, m[Matrix.MTRANS_Y]);
        float bottom = Math.min(getHeight(), d.getIntrinsicHeight() * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y]);
        canvas.drawLine(x, top, x, bottom, centerLinePaint);
    }

    public void toggleCenterLine() {
        centerLineOn = !centerLineOn;
        invalidate();
    }

    /**
     * cm per screen pixel at the current zoom. The depth spans the image height less the arc of a
     * convex probe, r - r*cos(theta). 0 when the geometry is unknown.
     */
    private double getCmPerPx(float[] m) {
        // A live image without a probe has no geometry, so no scale is given.
        if (usImgType.equals("") && probe == null) {
            return 0;
        }
        // r is the probe radius in pixels, 0 for a flat probe, which makes the arc term 0.
        float r = helper.getRPxValue(usImgType);
        // The image height less the arc depth. Height 800, r 300 and theta 0.5 rad give cos about
        // 0.8776, so the arc is 300-263.3 = 36.7 and lookingY is about 763.3.
        float lookingY = helper.getImageHeightPxValue(usImgType) - (r - r * (float) Math.cos(helper.getThetaValue(usImgType)));
        // The live depth is read from the helper every frame, while saved images use the stored
        // field.
        Float d = usImgType.equals("") ? helper.getDepthValue(usImgType) : Float.valueOf(depth);
        // A missing depth, a non-positive height or a non-positive scale gives 0 instead of a
        // division by zero or a negative scale.
        if (d == null || lookingY <= 0 || m[Matrix.MSCALE_Y] <= 0) {
            return 0;
        }
        // Depth 10 cm over 800 px at matrix scale 1.6875 gives 10/1350, about 0.0074 cm per screen
        // pixel. A 2x zoom halves it.
        return d / (lookingY * m[Matrix.MSCALE_Y]);
    }

    /**
     * Takes the depth saved with an imported image; the live depth is always read from the probe.
     */
    public void action_set_newDepth_daul(float newDepth) {
        // Only images that are not live use this value, since getCmPerPx reads the live depth from
        // the helper.
        depth = newDepth;
        invalidate();
    }

    public void setMirrorStatus(boolean mirror) {
        mirrorOn = mirror;
        invalidate();
    }

    public boolean getMirrorStatus() {
        return mirrorOn;
    }

    public void setMirrorUpDownStatus(boolean mirror) {
        // The M line is started with this flag, so it takes effect on the next setMLineMode.
        mirrorUpDownOn = mirror;
        invalidate();
    }

    public boolean getMirrorUpDownStatus() {
        return mirrorUpDownOn;
    }

    public float getColorBarSpeed() {
        // Read for the image's type, so a saved image reports its stored speed.
        return helper.getColorBarSpeedValue(usImgType);
    }

    /**
     * The colour map of the mode as {tag, "[c0, c1, ...]"}: ColorMapC for C, ColorMapPD for PD,
     * ColorMapB otherwise. Without a map the record gets the tag "ColorMap", which the import skips.
     */
    public JSONObject getExportJsonColorMap(int modeValue) {
        // B is the default for any mode other than C or PD.
        String tag = "ColorMapB";
        int[] map;
        if (modeValue == Probe.EnumMode.MODE_C.getValue()) {
            tag = "ColorMapC";
            map = helper.getColorMapCValue(usImgType);
        } else if (modeValue == Probe.EnumMode.MODE_PD.getValue()) {
            tag = "ColorMapPD";
            map = helper.getColorMapPDValue(usImgType);
        } else {
            map = helper.getColorMapBValue(usImgType);
        }
        // A missing map exports the generic tag with "N" instead of a list.
        if (map == null) {
            return JsonData.getTagValue("ColorMap", "N");
        }
        // Arrays.toString gives the "[a, b, c]" form.
        return JsonData.getTagValue(tag, Arrays.toString(map));
    }

    //=======================================================annotate
    /**
     * "DOWN_IMG" and "RIGHT_IMG" offset the edit box by one canvas height or width.
     */
    public void setAnnoteType(String type) {
        // Starts as "UP_IMG", meaning no offset.
        annoteType = type;
    }

    public void addAnnotate() {
        // Turns the annotation layer on. Taps, touches, long presses and drawing of annotations
        // are ignored while it is off.
        annotateOn = true;
        annotateView.addAnnotate(getWidth(), getHeight(), getMatrixValues(), annoteType);
        invalidate();
    }

    public void addImportAnnotate(float x, float y, String text) {
        annotateOn = true;
        annotateView.addImportAnnotate(getWidth(), getHeight(), x, y, text);
        invalidate();
    }

    public void setAnnotate(int index, String remark) {
        annotateView.setAnnotate(index, remark);
        invalidate();
    }

    public void removeAnnotate(int index) {
        annotateView.removeAnnotate(index);
        invalidate();
    }

    public ArrayList<JSONObject> getAllExportJsonAnnotate() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (AnnotateView.MovableEditText t : annotateView.getAnnotateEditText()) {
            // Each annotation is exported under "Ann" with its base position and text, in the
            // annotation layer's order.
            list.add(JsonData.getAnnotate("Ann", t.baseX, t.baseY, t.text));
        }
        return list;
    }

    //=======================================================distance
    public int getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(int index) {
        measureIndex = index;
    }

    private MeasureView newMeasure(int color) {
        MeasureView v = new MeasureView();
        v.init(mContext);
        v.setMeasureColor(color);
        return v;
    }

    /**
     * Colour and position come from the current slot and zoom. The index then points at the slot
     * used, so repeated starts with an index of -1 each append once, then keep replacing the last
     * slot until the host changes the index.
     */
    public void startMeasure() {
        MeasureView v = newMeasure(colorOf(measureIndex));
        v.startMeasure(getWidth(), getHeight(), getMatrixValues());
        measureIndex = putAt(measureViews, measureIndex, v);
        invalidate();
    }

    public void startImportMeasure(int index, int x1, int y1, int x2, int y2, float distance, int color) {
        MeasureView v = newMeasure(color);
        v.startImportMeasure(getWidth(), getHeight(), x1, y1, x2, y2);
        // The slot comes from the import, so tools can be restored into their saved positions.
        measureIndex = putAt(measureViews, index, v);
        invalidate();
    }

    public void stopMeasure() {
        // Removes every distance line, but the index is left as it was.
        measureViews.clear();
        invalidate();
    }

    public ArrayList<JSONObject> getAllExportJsonMeasure() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (MeasureView v : measureViews) {
            // Exports the tool's stored points, which are in image coordinates and so do not
            // depend on the zoom.
            list.add(JsonData.getDistance("Distance", v.getMeasurePoint1().x, v.getMeasurePoint1().y,
                    v.getMeasurePoint2().x, v.getMeasurePoint2().y, v.getDistance(), v.getMeasureColor()));
        }
        return list;
    }

    public String getReportMeasure() {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < measureViews.size(); i++) {
            // Each item is the distance label, its position number and the report value in cm.
            items.add(getContext().getString(R.string.distance) + (i + 1) + " " + measureViews.get(i).getReportDistance() + "cm");
        }
        return joinReport(items);
    }

    /**
     * "N" for none, else the items joined by "_" (the report splits on "_", the database on ",").
     */
    private static String joinReport(ArrayList<String> items) {
        // Two items, "A 1.2cm" and "B 3.4cm", give "A 1.2cm_B 3.4cm", and an empty list gives "N".
        return items.isEmpty() ? "N" : TextUtils.join("_", items);
    }

    //=======================================================ellipse
    public int getEllipseIndex() {
        return ellipseIndex;
    }

    public void setEllipseIndex(int index) {
        ellipseIndex = index;
    }

    private EllipseRotateView newEllipse(int color) {
        // The ellipse is set up for the image's mode, and a missing mode falls back to B.
        Probe.EnumMode mode = helper.getModeValue(usImgType);
        EllipseRotateView v = new EllipseRotateView();
        v.init(mContext, mode == null ? Probe.EnumMode.MODE_B : mode);
        v.setEllipseColor(color);
        return v;
    }

    public void startEllipse() {
        EllipseRotateView v = newEllipse(colorOf(ellipseIndex));
        v.startEllipse(getWidth(), getHeight(), getMatrixValues());
        ellipseIndex = putAt(ellipseViews, ellipseIndex, v);
        invalidate();
    }

    public void startImportEllipse(int index, int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int p4x, int p4y,
                                   int midX, int midY, float area, int color) {
        EllipseRotateView v = newEllipse(color);
        v.startImportEllipse(getWidth(), getHeight(), p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y, midX, midY);
        ellipseIndex = putAt(ellipseViews, index, v);
        invalidate();
    }

    public void stopEllipse() {
        ellipseViews.clear();
        invalidate();
    }

    public ArrayList<JSONObject> getAllExportJsonEllipse() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (EllipseRotateView v : ellipseViews) {
            list.add(JsonData.getEllipse("Ellipse", v.getEllipsePoint1().x, v.getEllipsePoint1().y,
                    v.getEllipsePoint2().x, v.getEllipsePoint2().y, v.getEllipsePoint3().x, v.getEllipsePoint3().y,
                    v.getEllipsePoint4().x, v.getEllipsePoint4().y, v.getEllipsePointMid().x, v.getEllipsePointMid().y,
                    v.getArea(), v.getEllipseColor()));
        }
        return list;
    }

    public String getReportEllipse() {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < ellipseViews.size(); i++) {
            items.add(getContext().getString(R.string.area) + (i + 1) + " " + ellipseViews.get(i).getReportArea() + "cm\u00B2");
        }
        return joinReport(items);
    }

    //=======================================================mark
    public int getMarkIndex() {
        return markIndex;
    }

    public void setMarkIndex(int index) {
        markIndex = index;
    }

    private StarView newMark(int resId) {
        StarView v = new StarView();
        v.init(mContext);
        // The resource entry name is stored with the mark, which is what export writes and import
        // matches.
        v.setBitmap(resId, getResources().getResourceEntryName(resId));
        return v;
    }

    public void startMark() {
        // The icon is picked by slot: -1 takes the first icon, and slot 5 takes 5 % 4 = 1, the
        // yellow one.
        StarView v = newMark(markImage[Math.max(markIndex, 0) % markImage.length]);
        v.startMark(getWidth(), getHeight(), getMatrixValues());
        markIndex = putAt(markViews, markIndex, v);
        invalidate();
    }

    /**
     * resId is the icon's resource name as exported; an unknown name takes the slot's icon.
     */
    public void startImportMark(int index, int x, int y, String resId) {
        int res = markImage[Math.max(index, 0) % markImage.length];
        // Each icon name is compared, and a match replaces the slot's default icon.
        for (int r : markImage) {
            if (getResources().getResourceEntryName(r).equals(resId)) {
                res = r;
            }
        }
        StarView v = newMark(res);
        // Places the mark at the saved position.
        v.startImportArrow(getWidth(), getHeight(), x, y);
        markIndex = putAt(markViews, index, v);
        invalidate();
    }

    public void stopMark() {
        markViews.clear();
        invalidate();
    }

    public ArrayList<JSONObject> getAllExportJsonMark() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (StarView v : markViews) {
            // Each mark is exported with its point and icon name, which startImportMark matches.
            list.add(JsonData.getMark("Mark", v.getMarkPoint().x, v.getMarkPoint().y, v.getIconName()));
        }
        return list;
    }

    //=======================================================arrow
    public int getArrowIndex() {
        return arrowIndex;
    }

    public void setArrowIndex(int index) {
        arrowIndex = index;
    }

    private ArrowView newArrow(int color) {
        ArrowView v = new ArrowView();
        v.init(mContext);
        v.setArrowColor(color);
        return v;
    }

    public void startArrow() {
        ArrowView v = newArrow(colorOf(arrowIndex));
        v.startArrow(getWidth(), getHeight(), getMatrixValues());
        arrowIndex = putAt(arrowViews, arrowIndex, v);
        invalidate();
    }

    public void startImportArrow(int index, int x1, int y1, int x2, int y2, int color) {
        ArrowView v = newArrow(color);
        v.startImportArrow(getWidth(), getHeight(), x1, y1, x2, y2);
        arrowIndex = putAt(arrowViews, index, v);
        invalidate();
    }

    public void stopArrow() {
        arrowViews.clear();
        invalidate();
    }

    public ArrayList<JSONObject> getAllExportJsonArrow() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (ArrowView v : arrowViews) {
            list.add(JsonData.getArrow("Arrow", v.getArrowPoint1().x, v.getArrowPoint1().y,
                    v.getArrowPoint2().x, v.getArrowPoint2().y, v.getArrowColor()));
        }
        return list;
    }

    //=======================================================angle
    public int getAngleIndex() {
        return angleIndex;
    }

    public void setAngleIndex(int index) {
        angleIndex = index;
    }

    private AngleView newAngle(int color) {
        AngleView v = new AngleView();
        v.init(mContext);
        v.setAngleColor(color);
        return v;
    }

    public void startAngle() {
        AngleView v = newAngle(colorOf(angleIndex));
        // Placed from the current view size and zoom, like the other tools.
        v.startAngle(getWidth(), getHeight(), getMatrixValues(), true);
        angleIndex = putAt(angleViews, angleIndex, v);
        invalidate();
    }

    /**
     * The angle is recomputed from the points, so the saved value is not needed.
     */
    public void startImportAngle(int index, float peakX, float peakY, float leftX, float leftY, float rightX, float rightY,
                                 int angle, int color) {
        AngleView v = newAngle(color);
        // The import also gets the current matrix values, unlike the other imports.
        v.startImportAngle(getWidth(), getHeight(), getMatrixValues(), peakX, peakY, leftX, leftY, rightX, rightY);
        angleIndex = putAt(angleViews, index, v);
        invalidate();
    }

    public void stopAngle() {
        angleViews.clear();
        invalidate();
    }

    public ArrayList<JSONObject> getAllExportJsonAngle() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (AngleView v : angleViews) {
            list.add(JsonData.getAngle("Angle", v.getAnglePeak().x, v.getAnglePeak().y, v.getAngleLeft().x, v.getAngleLeft().y,
                    v.getAngleRight().x, v.getAngleRight().y, v.getReportAngle(), v.getAngleColor()));
        }
        return list;
    }

    //=======================================================polygon
    public int getPolygonIndex() {
        return polygonIndex;
    }

    public void setPolygonIndex(int index) {
        polygonIndex = index;
    }

    private PolygonView newPolygon(int color) {
        PolygonView v = new PolygonView();
        // The general Polygon type tells these traces apart from the cardiac area traces, which
        // use EDArea or ESArea.
        v.init(mContext, AppConstant.Polygon);
        v.setPolygonColor(color);
        return v;
    }

    public void startPolygon() {
        PolygonView v = newPolygon(colorOf(polygonIndex));
        v.startPolygon(getWidth(), getHeight(), getMatrixValues());
        polygonIndex = putAt(polygonViews, polygonIndex, v);
        invalidate();
    }

    /**
     * The area is recomputed from the points, so the saved value is not needed.
     */
    public void startImportPolygon(int index, ArrayList<Float> xs, ArrayList<Float> ys, float startX, float startY,
                                   float mouseX, float mouseY, float area, int color) {
        PolygonView v = newPolygon(color);
        v.startImportPolygon(getWidth(), getHeight(), xs, ys, startX, startY, mouseX, mouseY);
        polygonIndex = putAt(polygonViews, index, v);
        invalidate();
    }

    public void stopPolygon() {
        polygonViews.clear();
        invalidate();
    }

    /**
     * A polygon counts once it has a start point and at least one more point; one still empty is
     * neither saved nor reported.
     */
    private boolean hasShape(PolygonView v) {
        // A start point with one traced point counts. A tool just started with no points is
        // skipped.
        return v.getPolygonStartPoint() != null && v.getPolygonPoints() != null && !v.getPolygonPoints().isEmpty();
    }

    public ArrayList<JSONObject> getAllExportJsonPolygon() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (PolygonView v : polygonViews) {
            if (!hasShape(v)) {
                continue;
            }
            ArrayList<String> xs = new ArrayList<>();
            ArrayList<String> ys = new ArrayList<>();
            for (PointF p : v.getPolygonPoints()) {
                xs.add(p.x + "");
                ys.add(p.y + "");
            }
            // Point coordinates are written as comma-joined strings. The area is parsed back from
            // the report text, and Float.parseFloat throws NumberFormatException if that text is
            // not a number.
            list.add(JsonData.getPolygon("Polygon", TextUtils.join(",", xs), TextUtils.join(",", ys),
                    v.getPolygonStartPoint().x, v.getPolygonStartPoint().y,
                    v.getPolygonMeasureMousePoint().x, v.getPolygonMeasureMousePoint().y,
                    Float.parseFloat(v.getReportArea()), v.getPolygonColor()));
        }
        return list;
    }

    public String getReportPolygon() {
        ArrayList<String> items = new ArrayList<>();
        for (PolygonView v : polygonViews) {
            if (hasShape(v)) {
                // Numbers count only drawn shapes, so a skipped empty trace leaves no gap.
                items.add(getContext().getString(R.string.area) + (items.size() + 1) + " " + v.getReportArea() + "cm\u00B2");
            }
        }
        return joinReport(items);
    }

    //=======================================================bladder
    public void setVolumeRightIndex(int index) {
        volumeRightIndex = index;
    }

    /**
     * The length is recomputed from the points, so the saved text is not needed.
     */
    public void startImportVolumeRight(int index, int x1, int y1, int x2, int y2, String distance, int color) {
        // Same set-up as startVolumeRight, except that the colour is the saved one instead of the
        // slot's.
        VolumeRightView v = new VolumeRightView();
        v.init(mContext);
        v.setVolumeRightColor(color);
        v.startImportVolumeRight(getWidth(), getHeight(), x1, y1, x2, y2);
        // The import's index picks the slot, as with the other kinds.
        volumeRightIndex = putAt(volumeRightViews, index, v);
        invalidate();
    }

    /** The right lines and the annotations as the split-screen import's text entries (folder type 0). */
    public ArrayList<String> getAllExportText() {
        ArrayList<String> list = new ArrayList<>();
        for (VolumeRightView v : volumeRightViews) {
            // Each right line is written as VolR_x1_y1_x2_y2_length_colour; with a closing
            // semicolon.
            list.add("VolR_" + v.getVolumeRightPoint1().x + "_" + v.getVolumeRightPoint1().y + "_" + v.getVolumeRightPoint2().x + "_"
                    + v.getVolumeRightPoint2().y + "_" + v.getReportDistance() + "_" + v.getVolumeRightColor() + ";");
        }
        for (AnnotateView.MovableEditText t : annotateView.getAnnotateEditText()) {
            // Annotations are written as Ann_x_y_text; in the same text form.
            list.add("Ann_" + t.baseX + "_" + t.baseY + "_" + t.text + ";");
        }
        return list;
    }

    public String getReportVolumeRight() {
        ArrayList<String> items = new ArrayList<>();
        for (VolumeRightView v : volumeRightViews) {
            // Lists every right line, although only the first one enters the volume.
            items.add(getContext().getString(R.string.bladder_r) + " " + v.getReportDistance() + "cm");
        }
        return joinReport(items);
    }

    public String getReportVolumeLeft() {
        ArrayList<String> items = new ArrayList<>();
        for (Extra e : extras) {
            // Left lines are found among the extras by type and numbered L1, L2 and so on.
            if (e.type == AppConstant.VolumeL) {
                items.add("L" + (items.size() + 1) + getContext().getString(R.string.distance) + " "
                        + ((VolumeLeftView) e.view).getReportDistance() + "cm");
            }
        }
        return joinReport(items);
    }

    public String getReportBladderVol() {
        // Lengths 3 and 4 cm on the left with 5 cm on the right give 0.52*3*4*5 = 31.2, reported
        // as "Vol 31.20ml".
        return bladderVol() < 0 ? "N" : String.format(Locale.ENGLISH, "Vol %.2fml", bladderVol());
    }

    public void startVolumeLeft() {
        VolumeLeftView v = new VolumeLeftView();
        v.init(mContext);
        // Colour and number come from the count before this line is added: the first gets white
        // and "1 ", the second yellow and "2 ".
        v.setVolumeLeftColor(colorOf(countExtras(AppConstant.VolumeL)));
        v.setDistanceTextNum((countExtras(AppConstant.VolumeL) + 1) + " ");
        v.startVolumeLeft(getWidth(), getHeight(), getMatrixValues());
        // Stored as an extra, so it is touched, long-pressed, drawn and deleted in start order
        // with the other preset tools.
        addExtra(AppConstant.VolumeL, v, v::onTouchEvent, v::onLongPress, (c, m, px, y) -> {
            v.setTextDistanceY(y);
            v.onDraw(c, m, px);
        }, v::getDoDelet);
    }

    public void startVolumeRight() {
        VolumeRightView v = new VolumeRightView();
        v.init(mContext);
        // Colour comes from the number of right lines already present.
        v.setVolumeRightColor(colorOf(volumeRightViews.size()));
        v.startVolumeRight(getWidth(), getHeight(), getMatrixValues());
        // -1 always appends, whatever volumeRightIndex holds.
        volumeRightIndex = putAt(volumeRightViews, -1, v);
        invalidate();
    }

    /**
     * Bladder volume in ml, 0.52 x width x depth (the two left lines) x length (the right line);
     * -1 until all three are drawn. The callback hears both sides and whether the volume shows.
     */
    private double bladderVol() {
        // Both left lines and one right line are needed, so the host hides the volume until all
        // three are drawn.
        if (countExtras(AppConstant.VolumeL) < 2 || volumeRightViews.isEmpty()) {
            return -1;
        }
        // Only the first right line counts, and its report text must parse as a number.
        return 0.52 * bladderLeft() * Double.parseDouble(volumeRightViews.get(0).getReportDistance());
    }

    /**
     * Width x depth: the product of the first two left lines.
     */
    private double bladderLeft() {
        // Multiplies the first two left lengths. Lengths 3 and 4 give 12. A single line returns
        // its own length, and none returns 0.
        double left = 1;
        int n = 0;
        for (Extra e : extras) {
            // n++ runs for every left line, so n ends as their count while the && keeps the
            // product to the first two.
            if (e.type == AppConstant.VolumeL && n++ < 2) {
                left *= Double.parseDouble(((VolumeLeftView) e.view).getReportDistance());
            }
        }
        return n == 0 ? 0 : left;
    }

    private void reportBladder() {
        // Stays silent until a bladder line exists, so other presets never hear bladder values.
        if (commonCallback == null || (countExtras(AppConstant.VolumeL) == 0 && volumeRightViews.isEmpty())) {
            return;
        }
        commonCallback.onGetBladderVolL(bladderLeft());
        // The right value is the first right line's length, or 0 before one is drawn.
        commonCallback.onGetBladderVolR(volumeRightViews.isEmpty() ? 0 : Double.parseDouble(volumeRightViews.get(0).getReportDistance()));
        // True once bladderVol is no longer -1.
        commonCallback.onCanShowBladderVol(bladderVol() >= 0);
    }

    //=======================================================preset tools
    /**
     * The tools of the preset's popup (bladder left, OB, hip, cardiac, CCA), kept in the order
     * started; each is handed the touches, long presses and draws as the general tools are.
     */
    private interface ExtraDraw {
        /**
         * Receives the text row for this tool, so extras stack their results like the general
         * tools.
         */
        void onDraw(Canvas canvas, float[] m, double cmPerPx, float textY);
    }

    /**
     * Wraps any tool class in method references so one list serves them all. view stays for type
     * checks and casts, such as the left-line reports and the row count in onDraw.
     */
    private static class Extra {
        final int type;
        final Object view;
        final ToolTouch touch, longPress;
        final ExtraDraw draw;
        final java.util.function.BooleanSupplier deleted;

        Extra(int type, Object view, ToolTouch touch, ToolTouch longPress, ExtraDraw draw, java.util.function.BooleanSupplier deleted) {
            this.type = type;
            this.view = view;
            this.touch = touch;
            this.longPress = longPress;
            this.draw = draw;
            this.deleted = deleted;
        }
    }

    /**
     * Start order here is also the order of touch priority among extras, long press, drawing and
     * text rows.
     */
    private final ArrayList<Extra> extras = new ArrayList<>();
    /**
     * Shared by all cardiac tools. Each field holds the last value written by a tool of that type.
     */
    private final CardiacEntity cardiacEntity = new CardiacEntity();

    private void addExtra(int type, Object view, ToolTouch touch, ToolTouch longPress, ExtraDraw draw, java.util.function.BooleanSupplier deleted) {
        extras.add(new Extra(type, view, touch, longPress, draw, deleted));
        invalidate();
    }

    private int countExtras(int type) {
        int n = 0;
        for (Extra e : extras) if (e.type == type) n++;
        return n;
    }

    /**
     * Clear of the preset tools: drops them all, and the bladder right lines with them.
     */
    public void stopPresetMeasure() {
        extras.clear();
        // Right lines belong to the bladder preset, so they are cleared with the extras and their
        // slot index is reset.
        volumeRightViews.clear();
        volumeRightIndex = -1;
        cardiacEntity.clear();
        // Tells the host to clear the values it shows for the presets.
        if (commonCallback != null) commonCallback.EquivalentClearAll();
        invalidate();
    }

    /**
     * AC or HC (ellipse perimeter), FL or BPD, CRL or GS (calipers) and Q1 to Q4 (AFI quadrants),
     * each with its fetal age; type is the AppConstant OB code.
     */
    public void startOB(int type) {
        // The matrix values are read once and shared by whichever OB tool is made.
        float[] m = getMatrixValues();
        if (type == AppConstant.OB_AC || type == AppConstant.OB_HC) {
            OBACHCRotateView v = new OBACHCRotateView();
            v.init(mContext, type);
            v.startOBACHC(getWidth(), getHeight(), m);
            addExtra(type, v, v::onTouchEvent, v::onLongPress, (c, mm, px, y) -> {
                v.setTextY(y);
                v.onDraw(c, mm, px);
            }, v::getDoDelet);
        } else if (type == AppConstant.OB_FL || type == AppConstant.OB_BPD) {
            OBFLBPDView v = new OBFLBPDView();
            v.init(mContext, type);
            v.startOBFLBPD(getWidth(), getHeight(), m);
            addExtra(type, v, v::onTouchEvent, v::onLongPress, (c, mm, px, y) -> {
                v.setTextDistanceY(y);
                v.onDraw(c, mm, px);
            }, v::getDoDelet);
        } else if (type == AppConstant.OB_CRL || type == AppConstant.OB_GS) {
            OBCRLGSView v = new OBCRLGSView();
            v.init(mContext, type);
            v.startOBCRLGS(getWidth(), getHeight(), m);
            addExtra(type, v, v::onTouchEvent, v::onLongPress, (c, mm, px, y) -> {
                v.setTextDistanceY(y);
                v.onDraw(c, mm, px);
            }, v::getDoDelet);
        } else {
            OBQ1ToQ4View v = new OBQ1ToQ4View();
            v.init(mContext, type);
            v.startOBQ1ToQ4(getWidth(), getHeight(), m);
            addExtra(type, v, v::onTouchEvent, v::onLongPress, (c, mm, px, y) -> {
                v.setTextDistanceY(y);
                v.onDraw(c, mm, px);
            }, v::getDoDelet);
        }
    }

    public void startHipJoint() {
        HipJointView v = new HipJointView();
        v.init(mContext);
        v.startHipJoint(getWidth(), getHeight(), getMatrixValues());
        addExtra(AppConstant.HipJoint, v, v::onTouchEvent, v::onLongPress, (c, m, px, y) -> {
            v.setTextY(y);
            v.onDraw(c, m, px);
        }, v::getDoDelete);
    }

    public void startCCAStenosis() {
        CCAStenosisView v = new CCAStenosisView();
        v.init(mContext);
        // The CCA tool is given how many CCA tools exist already.
        v.startCCAStenosis(getWidth(), getHeight(), getMatrixValues(), countExtras(AppConstant.CCAStenosis));
        addExtra(AppConstant.CCAStenosis, v, v::onTouchEvent, v::onLongPress, (c, m, px, y) -> {
            v.setTextDistanceY(y);
            v.onDraw(c, m, px);
        }, v::getDoDelete);
    }

    /**
     * ED/ES area (a trace, type EDArea or ESArea) or length (a caliper, EDLength or ESLength). The
     * values go to CommonCallback.CardiacValue with the volumes and EF derived from them.
     */
    public void startCardiac(int type) {
        if (type == AppConstant.EDArea || type == AppConstant.ESArea) {
            PolygonView v = new PolygonView();
            v.init(mContext, type);
            // ED traces are yellow and ES traces green, fixed colours instead of slot colours.
            v.setPolygonColor(type == AppConstant.EDArea ? Color.YELLOW : Color.GREEN);
            // The trace reports its area through this callback, which stores it by type and sends
            // the derived values to the host.
            v.initPolygonDataCallback((t, area) -> {
                if (t == AppConstant.EDArea) cardiacEntity.EDArea = area;
                else cardiacEntity.ESArea = area;
                reportCardiac();
            });
            v.startPolygon(getWidth(), getHeight(), getMatrixValues());
            addExtra(type, v, v::onTouchEvent, v::onLongPress, (c, m, px, y) -> {
                v.setTextY(y);
                v.onDraw(c, m, px);
            }, v::getDoDelet);
        } else {
            // Lengths are drawn with a distance caliper labelled "ED " or "ES ".
            MeasureView v = newMeasure(type == AppConstant.EDLength ? Color.YELLOW : Color.GREEN);
            v.setDistanceTextNum(type == AppConstant.EDLength ? "ED " : "ES ");
            v.startMeasure(getWidth(), getHeight(), getMatrixValues());
            addExtra(type, v, v::onTouchEvent, v::onLongPress, (c, m, px, y) -> {
                v.setTextDistanceY(y);
                v.onDraw(c, m, px);
                // The length is read on each draw, so CardiacValue is sent on every redraw while
                // the caliper exists.
                if (type == AppConstant.EDLength) cardiacEntity.EDLength = v.getDistance();
                else cardiacEntity.ESLength = v.getDistance();
                reportCardiac();
            }, v::getDoDelet);
        }
    }

    private void reportCardiac() {
        // Volumes and EF are derived before the host sees the entity, so the host always gets
        // consistent values.
        cardiacEntity.compute();
        if (commonCallback != null) commonCallback.CardiacValue(cardiacEntity);
    }
}
