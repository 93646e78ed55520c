/*
 * Declares the two no-argument animation calls that PicEdtAnimImpl implements, one full and one
 * shorter.
 */
package com.teltario.medical.ultrasound.leltekultrasound.animation;

public interface IAnimationDecorate {
    public abstract void animate();
    public abstract void animateReport();
}
