/*
 * Launches the app the way the home screen does and checks that the start screen comes up with a
 * probe object set and nothing logged under the BradaTra tag.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.view.View;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnActivityTest {

    @Test
    public void startScreenComesUpFromTheLauncherWithTheKernelMatched() throws Exception {
        Activity activity = StartApp.launch();

        assertTrue(activity instanceof DeviceConnActivity);
        // uniqueProbe is static and is already set once launch's setup returns; requiring the
        // BradaTra log to be empty rules out the mismatch line and any other output under that
        // tag.
        assertNotNull(DeviceConnActivity.uniqueProbe);
        // LelJNI.getJniInstance logs "C kernel is not matched" on any handshake mismatch
        assertTrue(ShadowLog.getLogsForTag("BradaTra").isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonQr).getVisibility());
    }
}
