/*
 * Draws seekbarNum horizontal slider rows stacked vertically and lets the user drag each row's
 * thumb to set that row's value. Per-row state lives in three collections keyed by row index:
 * thumb x in pixels (progressArray), numeric value (textArray) and the label drawn under the thumb
 * (textArrayString). onSizeChanged derives row spacing and track length and turns stored values
 * into thumb positions, while onTouchEvent and setProgress go the other way and update both,
 * optionally animating the thumb with one cached ValueAnimator per row. A registered TGCCallback
 * receives the value map after each accepted drag step and on release.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.teltario.medical.ultrasound.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

public class MultiSeekBar extends View {
    private static final String TAG_LIFECYCLE = "lifeCycle";
    private static final String TAG = "MultiSeekBar";
    private int colorBottom;
    private int colorTop;
    private int colorText;
    private int colorBack;

    private int width;
    private int height;
    private float strokeWidth;
    private float textSize;
    private float progress;
    /**
     * Thumb x in pixels per row index; a row missing here gets no track lines in onDraw.
     */
    private HashMap<Integer, Float> progressArray;
    private SparseArray<ValueAnimator> animatorArray;
    /**
     * Value per row index; this same map object is handed to TGCCallback, so a listener holding it
     * sees later changes.
     */
    private HashMap<Integer, Float> textArray;
    /**
     * Label per row: df-formatted after a drag, but Float.toString after init or setProgress, so
     * 0.5 prints as "0.5" there and as "0.50" after a drag.
     */
    private SparseArray<String> textArrayString;
    private SparseArray<ValueAnimator.AnimatorUpdateListener> listenerArray;

    private float lastX;
    private float lastY;
    private int eventDealTime;
    private long lastTouchTime;
    /**
     * Row of the last accepted move; with lastTouchTime it lets dealEvent throttle repeats on one
     * row.
     */
    private int lastEventIndex;

    private Paint mPaintFirst;
    private Paint mPaintSecond;
    private Paint mPaintText;
    private Paint mPaintTitle;
    /**
     * Track length in pixels, view width minus floatMaxWidth; a value fraction maps linearly onto
     * it.
     */
    private float progressTotalWidth;
    private float secondProgressWidth;
    private int secondProgressIndex;
    private int currentAnimatorIndex;
    private float textProgress;
    private float max;
    private float min;
    private int animationTime;

    /**
     * Height unit: the view is split into 2 * seekbarNum + 1 equal bands, with each row owning two
     * of them.
     */
    private float peaceHeight;
    private float textHeight;
    private boolean isAnimate;
    private DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    private ValueAnimator animator;
    private int seekbarNum;
    /**
     * Width of the text "9.999"; half of it is left free at each end so a label centered on the
     * thumb has room.
     */
    private float floatMaxWidth;
    private TGCCallback tgcCallback;
    private boolean isTouchedSeekbar;

    private String titleText;
    private int titleColor;
    private float titleTextSize;

    private DecimalFormat decimalFormat;


    public int getTGCNumber() {
        return seekbarNum;
    }

    /**
     * Receives the value map keyed by row index; values set by touch run from 0 to |max - min|.
     */
    public interface TGCCallback {
        void updateTGCValue(HashMap<Integer, Float> map);
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void initCallBack(TGCCallback tgcCallback) {
        this.tgcCallback = tgcCallback;
    }

    public MultiSeekBar(Context context) {
        this(context, null);
    }

    public MultiSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index; the defaults give min 0, max 1, progress 0.5, 8 rows and
        // animation on.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MultiSeekBar);
        min = array.getFloat(6, 0);
        max = array.getFloat(5, 1);
        progress = array.getFloat(7, 0.5f);
        seekbarNum = array.getInt(9, 8);
        isAnimate = array.getBoolean(4, true);
        colorBottom = array.getColor(1, Color.parseColor("#212121"));
        colorTop = array.getColor(3, Color.parseColor("#34495e"));
        colorText = array.getColor(2, Color.WHITE);
        colorBack = array.getColor(0, Color.BLACK);
        strokeWidth = array.getDimension(8, 20);
        textSize = array.getDimension(10, 24);
        titleText = array.getString(11);
        if (null == titleText) {
            titleText = "TGC";
        }
        titleColor = array.getColor(12, Color.WHITE);
        titleTextSize = array.getDimension(13, 30);
        array.recycle();
        // init must run after the attributes are read, because stroke widths, map sizes and the
        // preset values depend on them.
        init();
    }

    private void init() {
        setPaint();
        eventDealTime = 70;
        animationTime = 70;
        progressArray = new HashMap<>(seekbarNum);
        animatorArray = new SparseArray<>(seekbarNum);
        textArray = new HashMap<>(seekbarNum);
        textArrayString = new SparseArray<>(seekbarNum);
        listenerArray = new SparseArray<>(seekbarNum);
        // Only a progress of exactly 0.5 presets every row, to half the range (0.5 for min 0 and
        // max 1); any other value leaves rows empty, so nothing shows until setProgress or a drag
        // fills them.
        if (progress == 0.5f) {
            for (int i = 0; i < seekbarNum; i++) {
                textArray.put(i, progress * Math.abs(max - min));
                textArrayString.put(i, textArray.get(i).toString());
            }
        }
        setBackgroundColor(colorBack);
        // Full line height of the label font; onDraw places each label 1.5 of these below its
        // track.
        textHeight = mPaintText.getFontMetrics().bottom - mPaintText.getFontMetrics().top;
        decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

    }

    /**
     * 设置画笔
     */
    private void setPaint() {
        mPaintFirst = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSecond = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintTitle = new Paint(Paint.ANTI_ALIAS_FLAG);

        mPaintFirst.setStyle(Paint.Style.STROKE);
        mPaintFirst.setStrokeWidth(strokeWidth);
        mPaintFirst.setStrokeCap(Paint.Cap.ROUND);
        mPaintFirst.setColor(colorTop);

        mPaintSecond.setStyle(Paint.Style.STROKE);
        mPaintSecond.setStrokeWidth(strokeWidth);
        mPaintSecond.setStrokeCap(Paint.Cap.ROUND);
        mPaintSecond.setColor(colorBottom);

        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(textSize);
        mPaintText.setColor(colorText);

        Rect rect = new Rect();
        mPaintText.getTextBounds("9.999", 0, 5, rect);
        floatMaxWidth = rect.right - rect.left;

        mPaintTitle.setTextAlign(Paint.Align.LEFT);
        mPaintTitle.setTextSize(titleTextSize);
        mPaintTitle.setColor(titleColor);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rows without a position in progressArray are not drawn. onSizeChanged fills them
        // for every row that has a value.
        if (seekbarNum <= 0) {
            return;
        }

        // Row i's y simplifies to (2i + 1.5) * peaceHeight, the middle of its touch band; with
        // peaceHeight 20, row 0 sits at 30 and row 1 at 70. The unfilled part is drawn first, from
        // thumb to right end.
        for (int i = 0; i < seekbarNum; i++) {
            if (progressArray.get(i) != null) {
                canvas.drawLine(progressArray.get(i), (i + 1) * (peaceHeight + peaceHeight / 2) + peaceHeight / 2 * i, width - floatMaxWidth / 2, (i + 1) * (peaceHeight + peaceHeight / 2) + peaceHeight / 2 * i, mPaintSecond);
            }
        }

        // Filled part, from the left margin to the thumb, drawn over the round cap of the unfilled
        // part.
        for (int i = 0; i < seekbarNum; i++) {
            if (progressArray.get(i) != null) {
                canvas.drawLine(floatMaxWidth / 2, (i + 1) * (peaceHeight + peaceHeight / 2) + peaceHeight / 2 * i, progressArray.get(i), (i + 1) * (peaceHeight + peaceHeight / 2) + peaceHeight / 2 * i, mPaintFirst);
            }
        }

        for (int i = 0; i < seekbarNum; i++) {
            if (textArrayString.get(i) != null) {
                // Labels come last so they sit over the lines, centered on the thumb x by the
                // CENTER alignment set in setPaint.
                canvas.drawText(textArrayString.get(i), progressArray.get(i), (i + 1) * (peaceHeight + peaceHeight / 2) + peaceHeight / 2 * i + 1.5f * textHeight, mPaintText);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
        // Only ACTION_MOVE changes values; a tap without movement changes nothing, though
        // ACTION_UP still reports the map.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Clamping keeps x on the track, so the computed value stays between 0 and |max -
                // min|.
                if (lastX >= width - floatMaxWidth / 2) {
                    lastX = width - floatMaxWidth / 2;
                }

                if (lastX <= floatMaxWidth / 2) {
                    lastX = floatMaxWidth / 2;
                }

                isTouchedSeekbar = false;
                for (int i = 0; i < seekbarNum; i++) {
                    // Row i accepts y from (2i + 1) to (2i + 2) peaceHeight; moves in the gaps
                    // between rows, above the first or below the last are consumed with no change.
                    if (lastY >= (1 + i * 2) * peaceHeight && lastY <= (i + 1) * 2 * peaceHeight) {
                        currentAnimatorIndex = i;
                        secondProgressIndex = i;
                        isTouchedSeekbar = true;
                        // Moving away from 0.5 marks that a row has been moved.
                        progress = 0.51f;
                        break;
                    }
                }
                if (!isTouchedSeekbar) {
                    return true;
                } else {
                    // dealEvent drops repeat moves on the same row within eventDealTime ms, so one
                    // row updates at most about once per 70 ms.
                    if (!dealEvent(currentAnimatorIndex)) {
                        secondProgressWidth = lastX;
                        // Value is the x offset past the left margin as a fraction of the track,
                        // times |max - min|. With width 400 and floatMaxWidth 40 the track is 360,
                        // so x 200 gives 180 / 360 = 0.5 and label "0.50".
                        textProgress = (secondProgressWidth - floatMaxWidth / 2) / progressTotalWidth * Math.abs(max - min);
                        textArray.put(secondProgressIndex, textProgress);
                        textArrayString.put(secondProgressIndex, df.format(textArray.get(secondProgressIndex)));
                        if (isAnimate) {
                            // The animation starts from the thumb's current stored x, or from 0
                            // when the row had none.
                            Float start = progressArray.get(secondProgressIndex);
                            if (null == start) {
                                start = 0f;
                            }
                            animator = getAnimatorFromArray(currentAnimatorIndex, start, secondProgressWidth);
                            // The target is stored at once; the running animator then overwrites
                            // it frame by frame and ends at the same x.
                            progressArray.put(secondProgressIndex, secondProgressWidth);
                            animator.start();
                        } else {
                            progressArray.put(secondProgressIndex, secondProgressWidth);
                            invalidate();
                        }
                    } else {
                        return true;
                    }
                }
                if (tgcCallback != null) {
                    tgcCallback.updateTGCValue(textArray);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (tgcCallback != null) {
                    tgcCallback.updateTGCValue(textArray);
                }
                break;

        }
        // Consuming every event keeps the later moves of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Example: height 340 with 8 rows gives peaceHeight 340 / 17 = 20.
        peaceHeight = (float) h / ((float) seekbarNum * 2 + 1);
        mPaintFirst.setStrokeWidth(strokeWidth);
        mPaintSecond.setStrokeWidth(strokeWidth);
        progressTotalWidth = w - floatMaxWidth;
        // Each thumb is placed at its row's value, as a touch maps x to a value.
        for (int i = 0; i < seekbarNum; i++) {
            if (textArray.get(i) != null) {
                // With margin 20, track 360 and range 1, a value of 0.5 puts the thumb at 20 + 180
                // = 200.
                progressArray.put(i, floatMaxWidth / 2 + textArray.get(i) / Math.abs(max - min) * (progressTotalWidth));
            }
        }
    }

    private boolean dealEvent(int currentEventIndex) {
        // Returns true to drop the event. Switching rows always passes and restarts the timer, and
        // only accepted events update lastTouchTime, so steady moves on one row pass once per
        // interval.
        if (currentEventIndex == lastEventIndex && (System.currentTimeMillis() - lastTouchTime) < eventDealTime) {
            return true;
        }
        lastEventIndex = currentEventIndex;
        lastTouchTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Each row gets its own listener bound to its index, so an animation only moves that row's
     * thumb.
     */
    class MyUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private int animatorIndex;

        public MyUpdateListener(int animatorIndex) {
            this.animatorIndex = animatorIndex;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();
            progressArray.put(animatorIndex, value);
            invalidate();
        }
    }

    /**
     * Animators and their listeners are built once per row and reused, so a new drag on a row
     * reuses its animator instead of adding another.
     */
    private ValueAnimator getAnimatorFromArray(int animatorIndex, float start, float end) {
        ValueAnimator animator = animatorArray.get(animatorIndex);
        if (null == animator) {
            animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(animationTime);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(getAnimatorUpdateListener(animatorIndex));
            animatorArray.put(animatorIndex, animator);
        } else {
            // A reused animator only gets new start and end values; its duration, interpolator and
            // listener stay as set at creation.
            animator.setFloatValues(start, end);
            animatorArray.put(animatorIndex, animator);
        }
        return animator;
    }

    private ValueAnimator.AnimatorUpdateListener getAnimatorUpdateListener(int animatorIndex) {
        ValueAnimator.AnimatorUpdateListener listener = listenerArray.get(animatorIndex);
        if (null == listener) {
            listener = new MyUpdateListener(animatorIndex);
            listenerArray.put(animatorIndex, listener);
        }
        return listener;
    }

    /**
     * Here progress is a fraction of the track width. It is stored as the row's value without
     * scaling by max - min. Before the first onSizeChanged the track width is 0, and
     * onSizeChanged then places each thumb at its value.
     */
    public void setProgress(float progress) {
        for (int i = 0; i < seekbarNum; i++) {
            // Rows already holding exactly this value are skipped, so repeating the same call
            // neither redraws nor animates them.
            if (textArray.get(i) == null || textArray.get(i) != progress) {
                Float ani = progressArray.get(i);
                // With margin 20 and track 360, progress 0.25 gives x 20 + 90 = 110.
                progressArray.put(i, (float) ((float) floatMaxWidth / 2 + progress * (progressTotalWidth)));
                textArray.put(i, progress);
                textArrayString.put(i, textArray.get(i).toString());
                // Before the first layout onSizeChanged places the thumb, so nothing animates.
                if (null == ani || progressTotalWidth <= 0) {
                    invalidate();
                    continue;
                }
                // The thumb animates from its old x to the new one, and the row's listener
                // overwrites the stored target on each frame.
                animator = getAnimatorFromArray(i, ani, progressArray.get(i));
                animator.start();
            }
        }

    }

    /**
     * Works like the all-rows form for one row index; an index at or above seekbarNum is stored
     * but never drawn, since onDraw loops only below seekbarNum.
     */
    public void setProgress(int i, float progress) {
        if (textArray.get(i) != null && textArray.get(i) == progress) {
            return;
        }
        Float ani = progressArray.get(i);
        progressArray.put(i, (float) ((float) floatMaxWidth / 2 + progress * (progressTotalWidth)));
        textArray.put(i, progress);
        textArrayString.put(i, textArray.get(i).toString());
        // Before the first layout onSizeChanged places the thumb, so nothing animates.
        if (null == ani || progressTotalWidth <= 0) {
            invalidate();
            return;
        }
        animator = getAnimatorFromArray(i, ani, progressArray.get(i));
        animator.start();
    }


}
