package com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import java.io.IOException;

/**
 * A MediaCodec encoder run in asynchronous mode. Its output and its failures go to the Callback,
 * on mHandler's thread (null: the looper of the thread that calls prepare).
 */
abstract class BaseEncoder implements Encoder {

    /** What the encoder produces: its output format once, then each encoded buffer. */
    static abstract class Callback implements Encoder.Callback {
        void onOutputFormatChanged(BaseEncoder encoder, MediaFormat format) {
        }

        void onOutputBufferAvailable(BaseEncoder encoder, int index, MediaCodec.BufferInfo info) {
        }
    }

    private final String mCodecName;
    private MediaCodec mEncoder;
    private Callback mCallback;
    Handler mHandler;

    /** codecName null picks the first encoder of the format's mime type. */
    BaseEncoder(String codecName) {
        mCodecName = codecName;
    }

    @Override
    public void setCallback(Encoder.Callback callback) {
        mCallback = (Callback) callback;
    }

    protected abstract MediaFormat createMediaFormat();

    /** Called between configure and start, e.g. to take the input surface. */
    protected void onEncoderConfigured(MediaCodec encoder) {
    }

    @Override
    public void prepare() throws IOException {
        MediaFormat format = createMediaFormat();
        mEncoder = mCodecName != null ? MediaCodec.createByCodecName(mCodecName)
                : MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        mEncoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                mCallback.onOutputBufferAvailable(BaseEncoder.this, index, info);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                mCallback.onError(BaseEncoder.this, e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                mCallback.onOutputFormatChanged(BaseEncoder.this, format);
            }
        }, mHandler);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        onEncoderConfigured(mEncoder);
        mEncoder.start();
    }

    MediaCodec getEncoder() {
        return mEncoder;
    }

    @Override
    public void stop() {
        if (mEncoder != null) {
            mEncoder.stop();
        }
    }

    @Override
    public void release() {
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
    }
}
