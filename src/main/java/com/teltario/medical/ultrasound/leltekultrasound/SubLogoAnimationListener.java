/*
 * Hides the activity's sub-logo image when the animation ends; the start and repeat hooks are
 * empty, so nothing changes while it plays.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.view.View;
import android.view.animation.Animation;

class SubLogoAnimationListener implements Animation.AnimationListener {
    final DeviceConnActivity activity;

    SubLogoAnimationListener(final DeviceConnActivity activity) {
        this.activity = activity;
    }

    public void onAnimationStart(Animation animation) {

    }

    public void onAnimationRepeat(Animation animation) {

    }

    public void onAnimationEnd(Animation animation) {
        activity.imgSubLogo.setVisibility(View.GONE);
    }
}
