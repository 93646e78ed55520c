/*
 * Stand-in for the probe's PW Doppler audio (native-lib's audio output): once the app has handed
 * over its direct buffer (setDirectBuffer), every 50 ms while the probe scans in PW mode it writes
 * the next stretch of Doppler sound into that buffer, 16-bit stereo PCM in the buffer's byte order,
 * and calls the static Probe.PWAudio0211(length in bytes), as the native library does by name.
 * The sound follows the synthetic PW spectrum of ProbeScan: flow toward the probe, pulsing once a
 * second, heard in the left channel; the right channel (flow away) is silent.
 */
package com.bradatra.leltekultrasound;

import com.teltario.medical.ultrasound.utils.CommonId.ParamId;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.nio.ByteBuffer;

public class ProbePwAudio {

    /** Stereo frames per call: 50 ms at 8000 Hz, the rate the app's track starts at. */
    static final int FRAMES = 400;

    /** The thread started last: only it writes. */
    private static volatile Thread current;

    /** Starts the audio thread for this buffer; it ends when the device is replaced or a buffer is handed over again. */
    static void start(ProbeStandIn device, ByteBuffer buffer) {
        Thread thread = new Thread(() -> run(device, buffer), "probe-pw-audio");
        current = thread;
        thread.setDaemon(true);
        thread.start();
    }

    private static void run(ProbeStandIn device, ByteBuffer buffer) {
        int length = Math.min(FRAMES * 4, buffer.capacity() / 4 * 4);
        double phase = 0;
        long sample = 0;
        while (ProbeStandIn.get() == device && current == Thread.currentThread()) {
            ProbeScan scan = device.scan;
            if (scan.live && scan.mode == ProbeScan.MODE_PW) {
                float gain = scan.getParam(ProbeScan.MODE_PW, ParamId.PARAM_GAIN.getValue()) / 60f;
                for (int i = 0; i < length / 4; i++, sample++) {
                    double t = sample / 8000.0;
                    // the Doppler shift follows the spectrum's peak velocity
                    double peak = 0.4 + 0.6 * Math.pow(Math.max(0, Math.sin(2 * Math.PI * t)), 3);
                    phase += 2 * Math.PI * (200 + 1600 * peak * (0.5 + scan.depthPW)) / 8000.0;
                    short left = (short) Math.max(-32767, Math.min(32767, 12000 * gain * Math.sin(phase)));
                    buffer.putShort(i * 4, left);
                    buffer.putShort(i * 4 + 2, (short) 0);
                }
                Probe.PWAudio0211(length);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
