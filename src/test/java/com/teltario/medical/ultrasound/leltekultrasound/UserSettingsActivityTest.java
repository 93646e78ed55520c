package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Start screen, user menu, "User settings": the intent DeviceConnActivity starts. */
    private static Intent settingsIntentFromUserMenu() throws Exception {
        Activity start = StartApp.launch();
        start.findViewById(R.id.imageUserMenu).performClick();
        PopupWindow menu = ReflectionHelpers.getField(start, "popupwindowHomePageUserMenu");
        menu.getContentView().findViewById(R.id.txvMenuUserSettings).performClick();
        return shadowOf(start).getNextStartedActivity();
    }

    private static UserSettingsActivity open(Intent intent) {
        UserSettingsActivity a = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void choose(Activity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void defaultPresetPersistsAndIsTheStatusProbeReadsAtStart() throws Exception {
        Intent intent = settingsIntentFromUserMenu();
        assertEquals(UserSettingsActivity.class.getName(), intent.getComponent().getClassName());
        choose(open(intent), R.id.sp_default_preset, 1); // last preset

        assertEquals(1, prefs.getInt("SETTINGS_DEFAULT_PRESET", -1));
        assertEquals(1, ((Spinner) open(intent).findViewById(R.id.sp_default_preset)).getSelectedItemPosition());
        // The scan screen hands Probe the default preferences; getDefaultID then takes the
        // last-preset branch (none remembered yet for this probe type, so its default stays).
        List<String> read = new ArrayList<>();
        Probe.activityPrefs = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SharedPreferences.class}, (proxy, m, args) -> {
                    read.add((String) args[0]);
                    return m.invoke(prefs, args);
                });
        int id = ReflectionHelpers.callInstanceMethod(DeviceConnActivity.uniqueProbe, "getDefaultID",
                ClassParameter.from(int.class, 4200), ClassParameter.from(int.class, 1));
        assertEquals(4200, id);
        assertEquals(Arrays.asList("SETTINGS_DEFAULT_PRESET", "LastPreset_" + Probe.getRealProbeType()), read);
    }

    @Test
    public void freezeTimerStoresItsOwnSettingAndLeavesThePresetAlone() throws Exception {
        Intent intent = settingsIntentFromUserMenu();
        choose(open(intent), R.id.sp_freeze_timer, 2);

        assertEquals(2, prefs.getInt("SETTINGS_FREEZE_TIME", -1));
        assertEquals(0, prefs.getInt("SETTINGS_DEFAULT_PRESET", 0));
        UserSettingsActivity again = open(intent);
        Spinner timer = again.findViewById(R.id.sp_freeze_timer);
        assertEquals(2, timer.getSelectedItemPosition());
        assertEquals(again.getResources().getStringArray(R.array.spnFreezeTimer)[2], timer.getSelectedItem());
        assertEquals(0, ((Spinner) again.findViewById(R.id.sp_default_preset)).getSelectedItemPosition());
    }
}
