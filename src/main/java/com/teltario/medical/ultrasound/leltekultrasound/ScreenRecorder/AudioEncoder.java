/*
 * Wraps an audio encode config as an encoder: the config's codec name goes to the base class and
 * its format comes from the config's toFormat.
 */
package com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder;

import android.media.MediaFormat;

class AudioEncoder extends BaseEncoder {
    private final AudioEncodeConfig mConfig;

    AudioEncoder(AudioEncodeConfig config) {
        super(config.codecName);
        mConfig = config;
    }

    @Override
    protected MediaFormat createMediaFormat() {
        return mConfig.toFormat();
    }
}
