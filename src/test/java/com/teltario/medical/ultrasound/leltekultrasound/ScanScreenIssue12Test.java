package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;

import com.bradatra.leltekultrasound.ProbeStandIn;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.pwaudio.AudioTrackManager;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen's recording, split-screen import and PW audio, on the scan screen opened as the
 * start screen opens it at 100 % (after its loading handed the audio buffer to the probe).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScanScreenIssue12Test {

    private MainActivity2 activity;

    @Before
    public void setUp() {
        ProbeStandIn.reset();
        DeviceConnActivity.uniqueProbe = null;
        Probe.restorePreset = false;
    }

    @After
    public void tearDown() {
        ProbeStandIn.reset();
    }

    private void open() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<DeviceConnActivity> start = Robolectric.buildActivity(DeviceConnActivity.class, launch).setup();
        // what the start screen's loading does before it opens the scan screen
        Probe.mUIFeature = new UIFeature(Probe.getProbeType());
        Probe.setAudioBuffer();
        Intent scanView = new Intent(start.get(), MainActivity2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        start.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity2.class, scanView).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void pwModePlaysTheProbesDopplerSound() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            open();
            Thread.sleep(300);
            assertEquals("no sound outside PW mode", 0, written.size());

            activity.findViewById(R.id.btnModePW).performClick();
            // a few of the probe's 50 ms stretches of 16-bit stereo
            waitFor(() -> written.size() >= 3 * 1600);
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, AudioTrackManager.audioTrack.getPlayState());
            ByteBuffer pcm;
            synchronized (written) {
                pcm = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.nativeOrder());
            }
            int loudLeft = 0, loudRight = 0;
            for (int i = 0; i + 4 <= pcm.limit(); i += 4) {
                if (Math.abs(pcm.getShort(i)) > 1000) loudLeft++;
                if (Math.abs(pcm.getShort(i + 2)) > 1000) loudRight++;
            }
            assertTrue("forward flow heard on the left", loudLeft > 100);
            assertEquals("no reverse flow on the right", 0, loudRight);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
