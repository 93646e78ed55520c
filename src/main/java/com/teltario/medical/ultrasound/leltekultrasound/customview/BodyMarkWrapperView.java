/*
 * Stacks a square BodyMarkView, which shows the preset abdomen bitmap, above a SeekBar with a
 * range of 0 to 360, inside a vertically centred LinearLayout. Each progress change goes to the
 * BodyMarkView through setDegress and then to the registered DegressCallback. Position changes
 * that the BodyMarkView reports through PointXYCallback are passed on unchanged to the same
 * callback. The callback is optional, so both paths skip it until initCallback has been called.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.teltario.medical.ultrasound.R;

public class BodyMarkWrapperView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, BodyMarkView.PointXYCallback {

    /**
     * Side length in dp of the square BodyMarkView. Only init reads it, and init runs from the
     * constructor, so changing the field after construction does not resize the view.
     */
    public int dp = 140;
    private SeekBar mSeekBar;
    public BodyMarkView mBodyMarkView;

    private DegressCallback degressCallback;

    public interface DegressCallback {
       void onPositionChanged(float startX, float startY, float stopX, float stopY, float PushX, float PushY, float radius);
       void onDegressChanged(int degress);
    }

    public void initCallback(DegressCallback callback) {
        this.degressCallback = callback;
    }

    public BodyMarkWrapperView(Context context) {
        this(context, null);
    }

    public BodyMarkWrapperView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyMarkWrapperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    private void init(Context context) {

        mBodyMarkView = new BodyMarkView(context);
        mBodyMarkView.initCallBack(this);
        mBodyMarkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBodyMarkView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.preset_abdomen));

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setMax(360);
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        // The order of the addView calls sets the vertical order: the image comes first, and the
        // seek bar sits below it, stretched to full width.
        addView(mBodyMarkView, convertDpToPx(context, dp), convertDpToPx(context, dp));
        addView(mSeekBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    }

    public int convertDpToPx(Context context, float dp){
        // For example, on a display with density 2.0, 140 dp gives 280 px. The cast truncates
        // rather than rounds.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void setImageBitmap(Bitmap bitmap){
        mBodyMarkView.setImageBitmap(bitmap);
    }

    @Override
    public void onPointXYChanged(float startX, float startY, float stopX, float stopY, float pushX, float pushY, float radius) {

        if(degressCallback != null){

            degressCallback.onPositionChanged(startX, startY,stopX, stopY,pushX, pushY, radius);

        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // This runs for programmatic progress changes as well as user drags, because fromUser is
        // not checked.
        mBodyMarkView.setDegress(progress);
        if(degressCallback != null){
            degressCallback.onDegressChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
