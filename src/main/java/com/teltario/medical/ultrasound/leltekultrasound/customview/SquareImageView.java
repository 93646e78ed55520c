/*
 * Measures a FrameLayout within a square bound: both sides get the smaller size the parent offers,
 * or the larger one when the smaller is 0 or 1.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

/**
 *
 * FrameLayout of which height equals to its width
 *
 */
public class SquareImageView extends FrameLayout {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Turns the parent's two specs into two specs with the same size. When both raw specs are 0
     * (unspecified with size 0) they come back unchanged.
     */
    static Pair<Integer, Integer> onMeasureImpl(int widthMeasureSpec, int heightMeasureSpec) {
        if (widthMeasureSpec == 0 && heightMeasureSpec == 0)
            return Pair.create(widthMeasureSpec, heightMeasureSpec);

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int minSize = Math.min(widthSize, heightSize);
        // A smaller side of 0 or 1, such as an unspecified height of 0, would collapse the view,
        // so the larger size is used. Width exactly 600 with height unspecified 0 gives 600 for
        // both sides, with height as AT_MOST.
        if (minSize <= 1) {
            minSize = Math.max(widthSize, heightSize);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(minSize, widthMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(minSize, heightMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        } else {
            // EXACTLY is kept and any other mode becomes AT_MOST. Width exactly 600 with height
            // AT_MOST 900 yields width exactly 600 and height AT_MOST 600.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(minSize, widthMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(minSize, heightMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        }

        return Pair.create(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Pair<Integer, Integer> measureSpec = onMeasureImpl(widthMeasureSpec, heightMeasureSpec);
        // FrameLayout measures itself and its children with the adjusted specs.
        super.onMeasure(measureSpec.first, measureSpec.second);
    }
}
