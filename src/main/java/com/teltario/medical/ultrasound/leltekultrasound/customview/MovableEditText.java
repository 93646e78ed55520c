package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Annotation edit box. Its parent positions it through margins, so it must sit in a FrameLayout.
 * The back key that closes the keyboard is reported through ICallback before the IME handles it.
 */
public class MovableEditText extends AppCompatEditText {
    public interface ICallback {
        void onBack(View v);
    }

    private ICallback mCallback;

    public MovableEditText(Context context) {
        super(context);
    }

    public MovableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initializeCallback(ICallback callback) {
        mCallback = callback;
    }

    /**
     * Only the key-up is reported, so one press gives one onBack. The event is not consumed, so
     * the IME still closes.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mCallback != null) {
            mCallback.onBack(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
