package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * The FPGA update dialog's button. A click runs the listener given by setListener (the update
 * trigger); while updating, the button fills from the left with the progress and shows it in
 * percent; animateButtonEnd shows the outcome text on the outcome colour.
 */
public class FPGAUpdateButton extends Button {

    public static int mDefaultColorSuccess = Color.parseColor("#2E7D32");
    public static int mDefaultColorFail = Color.parseColor("#C62828");
    private static final int COLOR_IDLE = Color.parseColor("#455A64");
    private static final int COLOR_PROGRESS = Color.parseColor("#1565C0");

    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mPercentage = 0f;
    private boolean mEnded = false;

    public FPGAUpdateButton(Context context) {
        this(context, null);
    }

    public FPGAUpdateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(COLOR_IDLE);
        mProgressPaint.setColor(COLOR_PROGRESS);
    }

    public void setListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    /** @param percentage the progress as a fraction, 0 to 1 */
    public void setPercentage(float percentage) {
        mPercentage = Math.max(0f, Math.min(1f, percentage));
        mEnded = false;
        setText(Math.round(mPercentage * 100) + " %");
        invalidate();
    }

    public void animateButtonEnd(String text, int color, boolean animate) {
        mEnded = true;
        setBackgroundColor(color);
        setText(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mEnded && mPercentage > 0f) {
            canvas.drawRect(0, 0, getWidth() * mPercentage, getHeight(), mProgressPaint);
        }
        super.onDraw(canvas);
    }
}
