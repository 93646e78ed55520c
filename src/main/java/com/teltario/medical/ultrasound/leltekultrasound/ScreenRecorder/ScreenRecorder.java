package com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder;

import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Records a virtual display to an MP4 file: the display draws into the input surface of a video
 * encoder, and each encoded buffer is written to a MediaMuxer. The work runs on its own thread,
 * which is also the thread the Callback is called on. Audio is not recorded (ScreenRecordUtils
 * passes no AudioEncodeConfig).
 */
public class ScreenRecorder {

    public interface Callback {
        /** The recording ended: error is null after quit, else what stopped it. */
        void onStop(Throwable error);

        /** The first encoded output arrived and the muxer started. */
        void onStart();

        /** An encoded frame was written. */
        void onRecording(long presentationTimeUs);
    }

    private final VideoEncoder mVideoEncoder;
    private final VirtualDisplay mVirtualDisplay;
    private final String mDstPath;
    private Callback mCallback;

    private HandlerThread mWorker;
    private Handler mHandler;
    private MediaMuxer mMuxer;
    private int mVideoTrackIndex = -1;
    private boolean mMuxerStarted = false;
    private boolean mStopped = false;

    public ScreenRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, VirtualDisplay display, String dstPath) {
        mVideoEncoder = new VideoEncoder(video);
        mVirtualDisplay = display;
        mDstPath = dstPath;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public String getSavedPath() {
        return mDstPath;
    }

    public void start() {
        mWorker = new HandlerThread("ScreenRecorder");
        mWorker.start();
        mHandler = new Handler(mWorker.getLooper());
        mHandler.post(() -> {
            try {
                mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                mVideoEncoder.mHandler = mHandler;
                mVideoEncoder.setCallback(mEncoderCallback);
                mVideoEncoder.prepare();
                mVirtualDisplay.setSurface(mVideoEncoder.mSurface);
            } catch (Exception e) {
                stopRecording(e);
            }
        });
    }

    /** Stops the recording and closes the file; onStop follows on the recorder's thread. */
    public void quit() {
        if (mHandler != null) {
            mHandler.post(() -> stopRecording(null));
        }
    }

    private final BaseEncoder.Callback mEncoderCallback = new BaseEncoder.Callback() {
        @Override
        public void onError(Encoder encoder, Exception exception) {
            stopRecording(exception);
        }

        @Override
        void onOutputFormatChanged(BaseEncoder encoder, MediaFormat format) {
            mVideoTrackIndex = mMuxer.addTrack(format);
            mMuxer.start();
            mMuxerStarted = true;
            mCallback.onStart();
        }

        @Override
        void onOutputBufferAvailable(BaseEncoder encoder, int index, MediaCodec.BufferInfo info) {
            if (mStopped) {
                return;
            }
            MediaCodec codec = encoder.getEncoder();
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // The codec config (SPS/PPS) already went to the muxer with the output format.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && mMuxerStarted) {
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                mMuxer.writeSampleData(mVideoTrackIndex, buffer, info);
                mCallback.onRecording(info.presentationTimeUs);
            }
            codec.releaseOutputBuffer(index, false);
        }
    };

    /** Runs on the recorder's thread; only the first call stops. */
    private void stopRecording(Throwable error) {
        if (mStopped) {
            return;
        }
        mStopped = true;
        try {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.setSurface(null);
            }
            mVideoEncoder.stop();
        } catch (Exception e) {
            if (error == null) error = e;
        }
        mVideoEncoder.release();
        if (mMuxer != null) {
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (Exception e) {
                if (error == null) error = e;
            }
            mMuxer.release();
        }
        mWorker.quitSafely();
        mCallback.onStop(error);
    }

    /** The video encoder; its input surface is what the virtual display draws into. */
    private static class VideoEncoder extends BaseEncoder {
        private final VideoEncodeConfig mConfig;
        Surface mSurface;

        VideoEncoder(VideoEncodeConfig config) {
            super(config.codecName);
            mConfig = config;
        }

        @Override
        protected MediaFormat createMediaFormat() {
            return mConfig.toFormat();
        }

        @Override
        protected void onEncoderConfigured(MediaCodec encoder) {
            mSurface = encoder.createInputSurface();
        }

        @Override
        public void release() {
            super.release();
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }
    }
}
