/*
 * Hides both the main logo image and its frame once the animation ends; the start and repeat hooks
 * do nothing, so both views stay visible while it runs.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.view.View;
import android.view.animation.Animation;

class MainLogoAnimationListener implements Animation.AnimationListener {

    final DeviceConnActivity activity;

    MainLogoAnimationListener(final DeviceConnActivity activity) {
        this.activity = activity;
    }

    public void onAnimationStart(Animation animation) {

    }

    public void onAnimationRepeat(Animation animation) {

    }

    public void onAnimationEnd(Animation animation) {
        activity.imgMainLogo.setVisibility(View.GONE);
        activity.frmLogo.setVisibility(View.GONE);
    }
}
