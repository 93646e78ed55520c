/*
 * Single no-argument hook that PicEdtAnimImpl invokes at a chosen point of an animation.
 */
package com.teltario.medical.ultrasound.leltekultrasound.animation;

public interface ICallbackAnimation {
    public abstract void end();
}
