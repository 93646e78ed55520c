/*
 * Centres one BodyMarkView in a vertical LinearLayout. The child is dp by dp converted to pixels
 * and is preloaded with the abdomen preset image and a 3-pixel marker stroke; setImageBitmap
 * forwards to it.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltario.medical.ultrasound.R;

public class BodyMarkDiaplayView extends LinearLayout {
    public BodyMarkView mBodyMarkView;
    public int dp = 80;

    /**
     * The one- and two-argument constructors chain here, so init runs once per instance.
     */
    public BodyMarkDiaplayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

    }

    public BodyMarkDiaplayView(Context context) {
        this(context, null);
    }

    public BodyMarkDiaplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * dp is read only here, so changing it after construction does not resize the child.
     */
    private void init(Context context) {
        mBodyMarkView = new BodyMarkView(context);
        mBodyMarkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBodyMarkView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.preset_abdomen));
        mBodyMarkView.setPaintSignWidth(3);
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        addView(mBodyMarkView,convertDpToPx(context,dp),convertDpToPx(context,dp));
    }

    /**
     * The pixel value is truncated, not rounded: 80 dp at density 1.33 gives 106.4 and returns
     * 106.
     */
    public int convertDpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return (int) px;
    }

    public void setImageBitmap(Bitmap bitmap){
        mBodyMarkView.setImageBitmap(bitmap);
    }
}
