package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells its listener when its popup opens and closes, passing back the tag the
 * listener registered with.
 */
public class CustomSpinner extends Spinner {

    public interface OnSpinnerEventsListener {
        void onPopupWindowOpened(Spinner spin, String callerContent);

        void onPopupWindowClosed(Spinner spin, String callerContent);
    }

    private OnSpinnerEventsListener mListener;
    private String mCallerContent;
    private boolean mOpenInitiated = false;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener, String callerContent) {
        mListener = listener;
        mCallerContent = callerContent;
    }

    @Override
    public boolean performClick() {
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onPopupWindowOpened(this, mCallerContent);
        }
        return super.performClick();
    }

    /** The popup has closed when the spinner's window gets the focus back. */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mOpenInitiated && hasWindowFocus) {
            mOpenInitiated = false;
            if (mListener != null) {
                mListener.onPopupWindowClosed(this, mCallerContent);
            }
        }
    }
}
