package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;

import com.teltario.medical.ultrasound.viewer.model.Probe;

/**
 * The ellipse tool of MImageView: an EllipseRotateView whose text size follows the probe mode at
 * init (smaller in M mode).
 */
public class EllipseView extends EllipseRotateView {
    public void init(Context context) {
        init(context, Probe.getMode());
    }
}
