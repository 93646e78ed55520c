/*
 * Drives one static Android AudioTrack that every instance shares. The first constructor builds a
 * 16-bit stereo PCM stream at 8000 Hz, and later constructors reuse that track but reset its
 * playback rate. Callers write short or byte sample buffers, call play, and steer output with
 * setChannel and setVolume, which map a 0..MAXVOLUME level onto the left, right or both stereo
 * gains. release nulls the shared track, so every method on every instance then does nothing until
 * a new instance is constructed.
 */
package com.teltario.medical.ultrasound.leltekultrasound.pwaudio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.teltario.medical.ultrasound.utils.Log;

/**
 * 动态改变播放内容
 */
public class AudioTrackManager {

    public static final int RATE = 4000;
    /**
     * Static, so all instances write to and control the same track; release through any one
     * instance affects all of them.
     */
    public static AudioTrack audioTrack;
    /**
     * Starts at 0, which matches none of LEFT, RIGHT or DOUBLE, so setVolume changes no gain until
     * setChannel picks a side.
     */
    int channel;
    int length;
    float volume;

    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int DOUBLE = 3;

    public int getPlaybackRate() {
        if (audioTrack == null)
            return 0;
        return audioTrack.getPlaybackRate();
    }

    public boolean setPlaybackRate(int rate) {
        if (audioTrack == null)
            return false;
        // retry up to three times before giving up
        int actualRate = audioTrack.setPlaybackRate(rate);
        if (actualRate != AudioTrack.SUCCESS) {
            actualRate = audioTrack.setPlaybackRate(rate);
            if (actualRate != AudioTrack.SUCCESS) {
                actualRate = audioTrack.setPlaybackRate(rate);
            }
        }
        // Only the status of the last attempt is logged and returned; setPlaybackRate on
        // AudioTrack returns a status code, not a rate.
        if (actualRate == AudioTrack.ERROR_BAD_VALUE) {
            Log.d("xiaojun", "设置了一个错误的频率:" + rate);
        } else if (actualRate == AudioTrack.ERROR_INVALID_OPERATION) {
            Log.d("xiaojun", "due to the improper use of a method");
        }
        return actualRate == AudioTrack.SUCCESS;
    }

    /**
     * The volume is divided by this to get the track's gain, so 50 becomes 0.5 and 100 becomes
     * full gain.
     */
    public static final float MAXVOLUME = 100;
    int Hz;
    int waveLen;

    public AudioTrackManager() {
        int mChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        // The minimum buffer size for 8000 Hz stereo 16-bit output is used as the track's whole
        // buffer.
        int mBuffer = AudioTrack.getMinBufferSize(8000, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // API 23 and later use the builder with audio attributes, while older versions use the
        // legacy constructor on STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (audioTrack == null)
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setLegacyStreamType(AudioManager.STREAM_SYSTEM)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(8000)
                                .setChannelMask(mChannelConfig)
                                .build())
                        .setBufferSizeInBytes(mBuffer)
                        .build();
        } else {
            if (audioTrack == null)
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT, mBuffer, AudioTrack.MODE_STREAM);
        }
        // Runs on every construction, even when an existing track is reused, so a rate set earlier
        // through setPlaybackRate is reset to 8000.
        audioTrack.setPlaybackRate(8000);
        audioTrack.getPlayState();
    }

    /**
     * A null array throws NullPointerException at data.length; the flush after writing only has an
     * effect while the track is paused or stopped.
     */
    public void write(short[] data) {
        if (audioTrack != null) {
            audioTrack.write(data, 0, data.length);
            audioTrack.flush();
        }
    }

    public void write(byte[] data, int length) {
        if (audioTrack != null) {
            audioTrack.write(data, 0, length);
            audioTrack.flush();
        }
    }

    /**
     * The state check keeps repeated calls from calling play again on a track that is already
     * playing.
     */
    public void play() {
        if (audioTrack != null)
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                audioTrack.play();
    }

    public void flush() {
        if (audioTrack != null)
            audioTrack.flush();
    }

    public void stop() {
        if (audioTrack != null)
            audioTrack.stop();
    }

    /**
     * Nulling the static field lets the next constructor build a fresh track instead of reusing
     * the released one.
     */
    public void release() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * The level is stored even when there is no track, so setChannel can apply it later. For
     * example, 80 on LEFT gives a gain of 0.8 on the left and 0 on the right.
     */
    public void setVolume(float leftVolume) {
        this.volume = leftVolume;
        if (audioTrack != null)
            switch (channel) {
                case LEFT:
                    audioTrack.setStereoVolume(leftVolume / MAXVOLUME, 0);
                    break;
                case RIGHT:
                    audioTrack.setStereoVolume(0, leftVolume / MAXVOLUME);
                    break;
                case DOUBLE:
                    audioTrack.setStereoVolume(leftVolume / MAXVOLUME, leftVolume / MAXVOLUME);
                    break;
            }
    }

    /**
     * Reapplies the last stored volume so that switching sides takes effect at once.
     */
    public void setChannel(int channel) {
        this.channel = channel;
        setVolume(volume);
    }
}
