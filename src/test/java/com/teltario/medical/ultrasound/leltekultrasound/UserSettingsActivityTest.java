/*
 * Checks that the user settings screen, opened from the start screen's user menu, writes its
 * choices to the default SharedPreferences and shows them again when reopened, and that choosing a
 * language changes the app's locale. The static helpers build the menu intent, open the screen
 * with the main looper drained, and pick spinner items. Each check reopens the screen with the
 * same intent, which shows the values were read back from storage and are not just left in the
 * views.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    /**
     * The default preferences file the settings screen reads and writes.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Start screen, user menu, "User settings": the intent DeviceConnActivity starts. */
    static Intent settingsIntentFromUserMenu() throws Exception {
        // Launches the start screen, whose user menu is a popup window held in a field rather than
        // in the view tree.
        Activity start = StartApp.launch();
        start.findViewById(R.id.imageUserMenu).performClick();
        // The popup is read by reflection because its content view is not reachable through the
        // start activity's views.
        PopupWindow menu = ReflectionHelpers.getField(start, "popupwindowHomePageUserMenu");
        menu.getContentView().findViewById(R.id.txvMenuUserSettings).performClick();
        // Returns the intent without starting it, so callers can build the settings screen from it
        // as often as they need.
        return shadowOf(start).getNextStartedActivity();
    }

    static UserSettingsActivity open(Intent intent) {
        UserSettingsActivity a = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup().get();
        // Drains the main looper so work posted during setup has run before the caller inspects
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Turns the custom export path on, accepting its disclaimer. */
    static void customExportPath() throws Exception {
        // Turning the custom export path on first shows a disclaimer dialog.
        open(settingsIntentFromUserMenu()).findViewById(R.id.toggle_button_export_custom_path).performClick();
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) disclaimer.findViewById(R.id.read_checkbox)).setChecked(true);
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Selects a spinner item, then idles the main looper so the selection listener runs and saves
     * the value.
     */
    static void choose(Activity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void presetAndFreezeTimerPersistUnderTheirOwnSettings() throws Exception {
        Intent intent = settingsIntentFromUserMenu();
        assertEquals(UserSettingsActivity.class.getName(), intent.getComponent().getClassName());
        UserSettingsActivity a = open(intent);
        choose(a, R.id.sp_default_preset, 1); // last preset
        choose(a, R.id.sp_freeze_timer, 2);

        // The default of -1 would show that the key was never written.
        assertEquals(1, prefs.getInt("SETTINGS_DEFAULT_PRESET", -1));
        assertEquals(2, prefs.getInt("SETTINGS_FREEZE_TIME", -1));
        UserSettingsActivity again = open(intent);
        // The reopened screen restores both spinner positions from storage.
        assertEquals(1, ((Spinner) again.findViewById(R.id.sp_default_preset)).getSelectedItemPosition());
        Spinner timer = again.findViewById(R.id.sp_freeze_timer);
        assertEquals(2, timer.getSelectedItemPosition());
        // The freeze timer entry shown is the matching string from the spnFreezeTimer array.
        assertEquals(again.getResources().getStringArray(R.array.spnFreezeTimer)[2], timer.getSelectedItem());
    }

    @Test
    public void togglesPersistAndCustomPathNeedsTheDisclaimer() throws Exception {
        Intent intent = settingsIntentFromUserMenu();
        UserSettingsActivity a = open(intent);
        a.findViewById(R.id.toggle_button_export).performClick();
        a.findViewById(R.id.toggle_button_needle).performClick();
        a.findViewById(R.id.toggle_button_freeze_share).performClick();
        a.findViewById(R.id.toggle_button).performClick();
        // Turning fast DICOM on reveals the worklist download choice.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lytFastDicom).getVisibility());
        choose(a, R.id.sp_fast_dicom_worklist, 2);

        a.findViewById(R.id.toggle_button_export_custom_path).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK stays disabled until the disclaimer checkbox is ticked.
        assertFalse(ok.isEnabled());
        ((CheckBox) dlg.findViewById(R.id.read_checkbox)).setChecked(true);
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Export defaults to on here, so reading false proves the click stored the new value.
        assertFalse(prefs.getBoolean("SETTINGS_EXPORT", true));
        assertTrue(prefs.getBoolean("SETTINGS_EXPORT_CUSTOM_PATH", false));
        assertTrue(prefs.getBoolean("SETTINGS_NEEDLE_ENHANCEMENT", false));
        assertTrue(prefs.getBoolean("SETTINGS_FREEZE_SHARE", false));
        assertTrue(prefs.getBoolean("FAST_DICOM", false));
        assertEquals(2, prefs.getInt("FAST_DICOM_DOWNLOAD", 0));
        UserSettingsActivity again = open(intent);
        // The reopened screen's toggle fields are set from storage.
        assertTrue(again.toggleExportCustomPath && again.toggleFastDICOM && again.toggleNeedleEnhancement);
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_fast_dicom_worklist)).getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void chosenLanguageChangesTheLocaleAndPersists() throws Exception {
        Intent intent = settingsIntentFromUserMenu();
        UserSettingsActivity settings = open(intent);
        settings.findViewById(R.id.rly_language).performClick();
        Intent listIntent = shadowOf(settings).getNextStartedActivity();
        UserSettingsLanguageActivity list =
                Robolectric.buildActivity(UserSettingsLanguageActivity.class, listIntent).setup().get();
        ListView lst = list.findViewById(R.id.lstLanguage);
        int de = 9; // "Deutsch", "de_De"
        lst.performItemClick(null, de, de);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("de_De", prefs.getString("SETTINGS_LANGUAGE", ""));
        // The "de_De" code is applied as the German-Germany locale.
        assertEquals(Locale.GERMANY, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
        list = Robolectric.buildActivity(UserSettingsLanguageActivity.class, listIntent).setup().get();
        // the chosen row is drawn at its 22sp, two pixels a point on this screen
        ListView rows = list.findViewById(R.id.lstLanguage);
        assertEquals(44f, ((TextView) rows.getAdapter().getView(de, null, rows).findViewById(R.id.txv_language)).getTextSize(), 0.5f);
        list.onBackPressed(); // the recreated list returns the chosen row
        assertEquals(de, shadowOf(list).getResultIntent().getIntExtra("parameter_name", -1));
        // Feeds the list's result back to the settings screen as if the list had just closed.
        shadowOf(settings).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // the list's row index read back through the settings screen's table
        assertEquals("Deutsch", ((TextView) open(intent).findViewById(R.id.txv_language)).getText().toString());
    }

    @Test
    @Config(qualifiers = "it-rIT")
    public void firstVisitWithAnUnlistedDeviceLanguageSettlesOnEnglish() throws Exception {
        UserSettingsActivity a = open(settingsIntentFromUserMenu());

        // On a first visit the unlisted device language is replaced by en_US, and that choice is
        // stored.
        assertEquals("en_US", prefs.getString("SETTINGS_LANGUAGE", ""));
        assertEquals("en", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("English", ((TextView) a.findViewById(R.id.txv_language)).getText().toString());
    }
}
