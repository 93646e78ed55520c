/*
 * Holds the audio encoder settings of a recording; toFormat turns the mime type, sample rate and
 * channel count into a MediaFormat and adds the bit rate.
 */
package com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder;

import android.media.MediaFormat;

/**
 * Audio settings of a recording. ScreenRecordUtils passes none, so its recordings carry no sound.
 */
public class AudioEncodeConfig {
    final String codecName;
    final String mimeType;
    final int bitRate;
    final int sampleRate;
    final int channelCount;

    public AudioEncodeConfig(String codecName, String mimeType, int bitRate, int sampleRate, int channelCount) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    /**
     * codecName is not part of the format; it is only stored.
     */
    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        return format;
    }
}
