/*
 * Shows and stores user preferences: a default preset, app language, export and custom export
 * path, needle enhancement, freeze sharing, fast DICOM with a worklist download choice, and a
 * freeze timer. onCreate reads the stored toggle and spinner values from the default
 * SharedPreferences into fields. loadLayout then binds each toggle image and spinner to those
 * fields and installs listeners that write each change straight back with apply(), so there is no
 * separate save step. Language is chosen in UserSettingsLanguageActivity through the launcher; on
 * the first visit a language is derived from the system locale and stored. Spinner popups report
 * opening and closing through the CustomSpinner listener, which swaps the spinner background.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.customview.CustomSpinner;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;

import java.util.Locale;

/**
 * Acts as the click listener only for the back image; every other view gets its own anonymous
 * listener. As OnSpinnerEventsListener it receives popup events from each CustomSpinner, keyed by
 * the string passed to setSpinnerEventsListener.
 */
public class UserSettingsActivity extends AppCompatActivity implements View.OnClickListener, CustomSpinner.OnSpinnerEventsListener {
    /**
     * Flat list of pairs: each even index holds a display name and the following odd index holds
     * its locale id, so the 20 entries give 10 options. loadLayout splits them by that parity into
     * opt_s and lanId_s, and a pair's index is what the language screen's result is used as.
     */
    public static String[] languageOption = {
            "English", "en_US",
            "日本語", "ja_JP",
            "ประเทศไทย", "th_TH",
            "українська", "uk_UA",
            "简体中文", "zh_CN",
            "繁體中文", "zh_TW",
            "Español", "es_ES",
            "Português", "pt_PT",
            "Français", "fr_FR",
            "Deutsch", "de_De"
    };
    /**
     * These three arrays are loaded from resources in onCreate and serve both as adapter contents
     * and as the check in each onItemSelected; a stored int is an index into the matching array.
     */
    String[] default_preset;
    String[] fast_dicom_download;
    String[] freeze_timer;
    /**
     * In-memory mirrors of the stored booleans, whose initializers are overwritten in onCreate;
     * each click handler flips its flag, swaps the on/off image and writes the flag back, keeping
     * flag, image and stored value in step.
     */
    public boolean toggleFastDICOM = false, toggleExport = true, toggleExportCustomPath = false, toggleNeedleEnhancement = false, toggleFreezeShare = false;
    private ImageView mSettingsImgBack;
    private CustomSpinner spDefaultPreset, spfastdicom, spLanguage, spFreezeTime;
    private RelativeLayout rlyLanguage;
    private TextView txvLanguage, txvFreezeShareInfo;

    /**
     * Half of languageOption's length, 10 here; bounds opt_s, lanId_s and every language index.
     */
    private int opt_len;
    private String[] lanId_s, opt_s;
    private ImageView imgToggleFastDICOM, imgToggleExport, imgToggleExportCustomPath, imgToggleNeedleEnhancement, imgToggleFreezeShare;
    private LinearLayout lytFastDicom, lytStorage;
    private SharedPreferences prefs;
    /**
     * Current index per spinner and for the language; the preset, fast DICOM and freeze fields are
     * also rewritten while dropdown rows are built.
     */
    int selectedItem, selectedItem_Lan, selectedItem_Freeze_Time;
    public int selectedItem_Fast_Dicom_Download;

    private Toast mToast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);

        // Values are read before loadLayout because it uses these fields for the initial toggle
        // images, spinner selections and fast DICOM row visibility; missing keys fall back to
        // export on, the other toggles off and index 0.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        selectedItem = prefs.getInt("SETTINGS_DEFAULT_PRESET", 0);
        // The arrays must be loaded before loadLayout builds the adapters from them.
        default_preset = getResources().getStringArray(R.array.spnSettingsPreset);

        toggleExport = prefs.getBoolean("SETTINGS_EXPORT", true);
        toggleExportCustomPath = prefs.getBoolean("SETTINGS_EXPORT_CUSTOM_PATH", false);
        toggleNeedleEnhancement = prefs.getBoolean("SETTINGS_NEEDLE_ENHANCEMENT", false);
        toggleFreezeShare = prefs.getBoolean("SETTINGS_FREEZE_SHARE", false);
        toggleFastDICOM = prefs.getBoolean("FAST_DICOM", false);
        selectedItem_Fast_Dicom_Download = prefs.getInt("FAST_DICOM_DOWNLOAD", 0);
        fast_dicom_download = getResources().getStringArray(R.array.spnWorklist);
        // Index into R.array.spnFreezeTimer, read by the scan screen's freeze timer.
        selectedItem_Freeze_Time = prefs.getInt("SETTINGS_FREEZE_TIME", 0);
        freeze_timer = getResources().getStringArray(R.array.spnFreezeTimer);

        loadLayout();
        Brightness.setLelBrightnessMax(this);
    }

    private void showToast(String msg) {
        CommonUtils.showToast(this, msg, Toast.LENGTH_SHORT);
    }

    private void loadLayout() {
        // The back image uses the activity's own onClick, which finishes the activity.
        mSettingsImgBack = (ImageView)findViewById(R.id.user_setting_imgBack);
        mSettingsImgBack.setOnClickListener(this);

        spDefaultPreset = (CustomSpinner) findViewById(R.id.sp_default_preset);
        // The key passed here comes back as callerContent in onPopupWindowOpened and
        // onPopupWindowClosed and must match a branch there; it is the same string as the
        // preference key.
        spDefaultPreset.setSpinnerEventsListener(this, "SETTINGS_DEFAULT_PRESET");
        spDefaultPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                String position_str = parent.getItemAtPosition(position).toString();
                Log.d("Lesonodebug", "position:" + position_str);
                // Writes the index only when the adapter's item at that position equals
                // default_preset at the same index, which ties the stored value to this array's
                // order. Spinner also calls this after the initial setSelection, storing the
                // loaded index again.
                if(position_str.equals(default_preset[position]))
                {
                    prefs.edit().putInt("SETTINGS_DEFAULT_PRESET", position).apply();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0){
                Log.d("Lesonodebug", "pos");
            }
        });

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>
                (this, android.R.layout.simple_spinner_item, default_preset){
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                // Passing null instead of convertView builds a fresh row every time, so a
                // highlight set on one row is never carried to another position through view
                // reuse; each row starts with the press_settings_item background.
                final View rowView = super.getDropDownView(position, null, parent);
                rowView.setBackgroundResource(R.drawable.press_settings_item);
                Log.d("Lesonodebug", "getDropDownView:" + position);
                // Highlights the row whose position equals selectedItem as it stands when this row
                // is built, then sets selectedItem to the spinner's current position, so rows
                // built after it are compared against that position.
                if (position == selectedItem) {
                    rowView.setBackgroundResource(R.drawable.shape_menu_popup15);
                    selectedItem = spDefaultPreset.getSelectedItemPosition();
                    Log.d("Lesonodebug", "selectedItem:" + selectedItem);
                }
                return rowView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDefaultPreset.setAdapter(adapter);
        // Selection is set after setAdapter, since the spinner has no items to select before that.
        spDefaultPreset.setSelection(selectedItem);

        // With 20 entries this gives 10 options; pair i becomes opt_s[i] = languageOption[2i] and
        // lanId_s[i] = languageOption[2i+1], e.g. i = 4 gives "简体中文" and "zh_CN".
        opt_len = languageOption.length / 2;
        opt_s = new String[opt_len];
        lanId_s = new String[opt_len];
        for(int i = 0; i < opt_len; i++)
        {
            opt_s[i] = languageOption[i * 2];
            lanId_s[i] = languageOption[i * 2 + 1];
        }

        String tmpLang = prefs.getString("SETTINGS_LANGUAGE",""); // string format: zh_TW
        if(tmpLang.length() < 1) //first time enter settings menu, pick up default language according by android system language
        {
            String tmpLocale = Locale.getDefault().toString(); // string format: zh_TW
            boolean isOptionContain = false;
            String[] country_list = tmpLocale.split("_");
            // Only the language part before the first underscore is switched on, and languages
            // with several regions go to the one region offered: "en_GB" becomes "en_US", "pt_BR"
            // becomes "pt_PT". Japanese, Thai and Ukrainian have no case here and go to the search
            // below.
            switch(country_list[0])
            {
                case "en":
                    tmpLocale = "en_US";
                    isOptionContain = true;
                    break;
                case "zh":
                    // For example "zh_CN_#Hans" splits to "zh" and becomes zh_CN, while
                    // "zh_HK_#Hant" has neither marker and becomes zh_TW.
                    if(tmpLocale.contains("Hans") || tmpLocale.contains("CN"))
                    {
                        tmpLocale = "zh_CN";
                    }
                    else
                    {
                        tmpLocale = "zh_TW";//others, set Traditional Chinese for zh
                    }
                    isOptionContain = true;
                    break;
                case "es":
                    tmpLocale = "es_ES";
                    isOptionContain = true;
                    break;
                case "pt":
                    tmpLocale = "pt_PT";
                    isOptionContain = true;
                    break;
                case "fr":
                    tmpLocale = "fr_FR";
                    isOptionContain = true;
                    break;
                case "de":
                    tmpLocale = "de_De";
                    isOptionContain = true;
                    break;
            }

            if(!isOptionContain)//not contain in option list, search in option list
            {
                for(int i = 0; i < opt_len; i++)
                {
                    // Matches the whole id ignoring case, or an id contained in the locale string:
                    // "ja_JP" matches lanId_s[1] directly, and "th_TH_TH_#u-nu-thai" contains
                    // "th_TH". A bare language such as "ja" matches neither test and ends as
                    // en_US.
                    if(tmpLocale.equalsIgnoreCase(lanId_s[i]) || tmpLocale.contains(lanId_s[i]))
                    {
                        tmpLocale = lanId_s[i];
                        isOptionContain = true;
                        break;
                    }
                }
            }

            if(!isOptionContain)
            {
                tmpLocale = "en_US";//everything not matched, set English as default
            }
            // Stores and applies the chosen id; tmpLang is then set so the lookup below uses the
            // new value without reading prefs again.
            saveAndApplyLocale(tmpLocale);
            tmpLang = tmpLocale;
        }

        selectedItem_Lan = -1;
        for(int i = 0; i < opt_len; i++) //find the current language in the option list
        {
            // Compared ignoring case, so an id stored with different letter case still finds its
            // entry.
            if(tmpLang.equalsIgnoreCase(lanId_s[i]))
            {
                selectedItem_Lan = i;
                break;
            }
        }

        if(selectedItem_Lan == -1)
        {
            selectedItem_Lan = 0; //set as "English", en_US
        }

        rlyLanguage = (RelativeLayout) findViewById(R.id.rly_language);
        // The row opens the language list through the launcher; the chosen index arrives in the
        // launcher's result callback, not here.
        rlyLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserSettingsActivity.this, UserSettingsLanguageActivity.class);
                launcher.launch(intent);
            }
        });

        txvLanguage = (TextView) findViewById(R.id.txv_language);
        // selectedItem_Lan lies in 0..opt_len-1 here because of the fallback to 0 above.
        txvLanguage.setText(opt_s[selectedItem_Lan]);

        imgToggleExport = (ImageView) findViewById(R.id.toggle_button_export);
        if(toggleExport)
            imgToggleExport.setImageResource(R.drawable.toggle_button_on);
        else
            imgToggleExport.setImageResource(R.drawable.toggle_button_off);

        imgToggleExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!toggleExport) {
                    imgToggleExport.setImageResource(R.drawable.toggle_button_on);
                    toggleExport = true;
                }
                else {
                    imgToggleExport.setImageResource(R.drawable.toggle_button_off);
                    toggleExport = false;
                }

                prefs.edit().putBoolean("SETTINGS_EXPORT", toggleExport).apply();
            }
        });

        imgToggleExportCustomPath = (ImageView) findViewById(R.id.toggle_button_export_custom_path);
        if(toggleExportCustomPath)
            imgToggleExportCustomPath.setImageResource(R.drawable.toggle_button_on);
        else
            imgToggleExportCustomPath.setImageResource(R.drawable.toggle_button_off);

        imgToggleExportCustomPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the custom path on goes through showDlg_Disclaimer, which sets and
                // stores the flag only after confirmation; turning it off needs no confirmation
                // and is stored here.
                if(!toggleExportCustomPath) {
                    showDlg_Disclaimer();
                }
                else {
                    imgToggleExportCustomPath.setImageResource(R.drawable.toggle_button_off);
                    toggleExportCustomPath = false;
                    prefs.edit().putBoolean("SETTINGS_EXPORT_CUSTOM_PATH", toggleExportCustomPath).apply();
                }
            }
        });

        imgToggleNeedleEnhancement = (ImageView) findViewById(R.id.toggle_button_needle);
        if(toggleNeedleEnhancement)
            imgToggleNeedleEnhancement.setImageResource(R.drawable.toggle_button_on);
        else
            imgToggleNeedleEnhancement.setImageResource(R.drawable.toggle_button_off);

        imgToggleNeedleEnhancement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!toggleNeedleEnhancement) {
                    imgToggleNeedleEnhancement.setImageResource(R.drawable.toggle_button_on);
                    toggleNeedleEnhancement = true;
                }
                else {
                    imgToggleNeedleEnhancement.setImageResource(R.drawable.toggle_button_off);
                    toggleNeedleEnhancement = false;
                }

                prefs.edit().putBoolean("SETTINGS_NEEDLE_ENHANCEMENT", toggleNeedleEnhancement).apply();
            }
        });

        txvFreezeShareInfo = (TextView) findViewById(R.id.txv_freeze_share_info);
        // LinkMovementMethod makes links in the info text respond to taps.
        txvFreezeShareInfo.setMovementMethod(LinkMovementMethod.getInstance());

        imgToggleFreezeShare = (ImageView) findViewById(R.id.toggle_button_freeze_share);
        if(toggleFreezeShare)
            imgToggleFreezeShare.setImageResource(R.drawable.toggle_button_on);
        else
            imgToggleFreezeShare.setImageResource(R.drawable.toggle_button_off);

        imgToggleFreezeShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!toggleFreezeShare) {
                    imgToggleFreezeShare.setImageResource(R.drawable.toggle_button_on);
                    toggleFreezeShare = true;
                }
                else {
                    imgToggleFreezeShare.setImageResource(R.drawable.toggle_button_off);
                    toggleFreezeShare = false;
                }

                prefs.edit().putBoolean("SETTINGS_FREEZE_SHARE", toggleFreezeShare).apply();
            }
        });

        imgToggleFastDICOM = (ImageView) findViewById(R.id.toggle_button);
        lytFastDicom = (LinearLayout) findViewById(R.id.lytFastDicom);
        lytStorage = (LinearLayout) findViewById(R.id.lytStorage);
        // Both rows follow the fast DICOM toggle together, here and in its click handler;
        // INVISIBLE hides them but keeps their space, so the views below do not shift when the
        // toggle changes.
        if(toggleFastDICOM) {
            imgToggleFastDICOM.setImageResource(R.drawable.toggle_button_on);
            lytFastDicom.setVisibility(View.VISIBLE);
            lytStorage.setVisibility(View.VISIBLE);
        }
        else {
            imgToggleFastDICOM.setImageResource(R.drawable.toggle_button_off);
            lytFastDicom.setVisibility(View.INVISIBLE);
            lytStorage.setVisibility(View.INVISIBLE);
        }
        imgToggleFastDICOM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!toggleFastDICOM) {
                    imgToggleFastDICOM.setImageResource(R.drawable.toggle_button_on);
                    toggleFastDICOM = true;
                    lytFastDicom.setVisibility(View.VISIBLE);
                    lytStorage.setVisibility(View.VISIBLE);
                }
                else {
                    imgToggleFastDICOM.setImageResource(R.drawable.toggle_button_off);
                    toggleFastDICOM = false;
                    lytFastDicom.setVisibility(View.INVISIBLE);
                    lytStorage.setVisibility(View.INVISIBLE);
                }

                prefs.edit().putBoolean("FAST_DICOM", toggleFastDICOM).apply();
            }
        });

        spfastdicom = (CustomSpinner) findViewById(R.id.sp_fast_dicom_worklist);
        spfastdicom.setSpinnerEventsListener(this, "FAST_DICOM_DOWNLOAD");
        spfastdicom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                String position_str = parent.getItemAtPosition(position).toString();
                Log.d("Lesonodebug", "position:" + position_str);
                // Same check as for the preset spinner, against fast_dicom_download.
                if(position_str.equals(fast_dicom_download[position]))
                {
                    prefs.edit().putInt("FAST_DICOM_DOWNLOAD", position).apply();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0){
                Log.d("Lesonodebug", "pos");
            }
        });

        ArrayAdapter<CharSequence> adapter_fdicom = new ArrayAdapter<CharSequence>
                (this, android.R.layout.simple_spinner_item, fast_dicom_download){
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final View rowView = super.getDropDownView(position, null, parent);
                rowView.setBackgroundResource(R.drawable.press_settings_item);
                Log.d("Lesonodebug", "getDropDownView:" + position);
                // Same highlight-then-update scheme as the preset dropdown, using
                // selectedItem_Fast_Dicom_Download.
                if (position == selectedItem_Fast_Dicom_Download) {
                    rowView.setBackgroundResource(R.drawable.shape_menu_popup15);
                    selectedItem_Fast_Dicom_Download = spfastdicom.getSelectedItemPosition();
                    Log.d("Lesonodebug", "selectedItem_Fast_Dicom_Download:" + selectedItem_Fast_Dicom_Download);
                }
                return rowView;
            }
        };
        adapter_fdicom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spfastdicom.setAdapter(adapter_fdicom);
        spfastdicom.setSelection(selectedItem_Fast_Dicom_Download);

        spFreezeTime = (CustomSpinner) findViewById(R.id.sp_freeze_timer);
        spFreezeTime.setSpinnerEventsListener(this, "SETTINGS_FREEZE_TIME");
        spFreezeTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                String position_str = parent.getItemAtPosition(position).toString();
                Log.d("Lesonodebug", "position:" + position_str);
                // Same check as for the preset spinner, against freeze_timer.
                if(position_str.equals(freeze_timer[position]))
                {
                    prefs.edit().putInt("SETTINGS_FREEZE_TIME", position).apply();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0){
                Log.d("Lesonodebug", "pos");
            }
        });

        ArrayAdapter<CharSequence> adapter_timer = new ArrayAdapter<CharSequence>
                (this, android.R.layout.simple_spinner_item, freeze_timer){
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final View rowView = super.getDropDownView(position, null, parent);
                rowView.setBackgroundResource(R.drawable.press_settings_item);
                Log.d("Lesonodebug", "getDropDownView:" + position);
                // Same highlight-then-update scheme as the preset dropdown, using
                // selectedItem_Freeze_Time.
                if (position == selectedItem_Freeze_Time) {
                    rowView.setBackgroundResource(R.drawable.shape_menu_popup15);
                    selectedItem_Freeze_Time = spFreezeTime.getSelectedItemPosition();
                    Log.d("Lesonodebug", "selectedItem_Freeze_Time:" + selectedItem_Freeze_Time);
                }
                return rowView;
            }
        };
        adapter_timer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFreezeTime.setAdapter(adapter_timer);
        spFreezeTime.setSelection(selectedItem_Freeze_Time);

    }

    @Override
    public void onClick(View view) {
        // Only the back image is registered with this listener; nothing is saved on finishing
        // because every handler has already stored its value.
        if (view.getId() == R.id.user_setting_imgBack)
        {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes the simple class name, "UserSettingsActivity", to the debug trace helper on every
        // resume.
        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }

    @Override
    public void onPopupWindowOpened(Spinner spin, String callerContent)
    {
        if (callerContent.equals("SETTINGS_DEFAULT_PRESET")) {
            spDefaultPreset.setBackground(getResources().getDrawable(R.drawable.shape_spinner1));
        }
        else if (callerContent.equals("SETTINGS_LANGUAGE")) {
            spLanguage.setBackground(getResources().getDrawable(R.drawable.shape_spinner1));
        } else if (callerContent.equals("FAST_DICOM_DOWNLOAD")) {
            spfastdicom.setBackground(getResources().getDrawable(R.drawable.shape_spinner1));
        } else if (callerContent.equals("SETTINGS_FREEZE_TIME")) {
            spFreezeTime.setBackground(getResources().getDrawable(R.drawable.shape_spinner1));
        }
    }

    @Override
    public void onPopupWindowClosed(Spinner spin, String callerContent)
    {
        if (callerContent.equals("SETTINGS_DEFAULT_PRESET")) {
            spDefaultPreset.setBackground(getResources().getDrawable(R.drawable.shape_spinner2));
        }
        else if (callerContent.equals("SETTINGS_LANGUAGE")) {
            spLanguage.setBackground(getResources().getDrawable(R.drawable.shape_spinner2));
        } else if (callerContent.equals("FAST_DICOM_DOWNLOAD")) {
            spfastdicom.setBackground(getResources().getDrawable(R.drawable.shape_spinner2));
        } else if (callerContent.equals("SETTINGS_FREEZE_TIME")) {
            spFreezeTime.setBackground(getResources().getDrawable(R.drawable.shape_spinner2));
        }
    }

    private void saveAndApplyLocale(String localeStr)
    {
        String currLang = prefs.getString("SETTINGS_LANGUAGE","");
        if(currLang.equalsIgnoreCase(localeStr)) return; //the same as last setting
        prefs.edit().putString("SETTINGS_LANGUAGE", localeStr).apply();
        CommonUtils.loadLanguageSetting(this, false);
    }

    /**
     * Builds the confirmation for enabling the custom export path. The dialog cannot be cancelled
     * by back or an outside touch, OK stays disabled until the checkbox is ticked, and only OK
     * with the box ticked turns the toggle on and stores it; Cancel leaves it off.
     */
    private void showDlg_Disclaimer() {
        View view = getLayoutInflater().inflate(R.layout.alert_read, null);
        TextView readMsg = (TextView) view.findViewById(R.id.read_message_text);
        final CheckBox readcheckBox = (CheckBox) view.findViewById(R.id.read_checkbox);

        readMsg.setText(getString(R.string.user_settings_export_custom_alert));

        final AlertDialog PlayVerAlert = new AlertDialog.Builder(this)
                .setView(view).setCancelable(false).setPositiveButton(
                        getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(readcheckBox.isChecked()) {
                                    imgToggleExportCustomPath.setImageResource(R.drawable.toggle_button_on);
                                    toggleExportCustomPath = true;
                                    prefs.edit().putBoolean("SETTINGS_EXPORT_CUSTOM_PATH", toggleExportCustomPath).apply();
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

        PlayVerAlert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The buttons exist only once the dialog is shown, so the initial disabling is
                // done in onShow rather than before show().
                PlayVerAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        readcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps OK enabled exactly while the box is ticked, including after it is unticked
                // again.
                PlayVerAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }

        });

        PlayVerAlert.show();
    }

    /**
     * Registered in a field initializer so registration happens while the activity is constructed,
     * before it starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    // The language screen returns the chosen index as the "parameter_name" extra,
                    // defaulting to 0 (English); it indexes opt_s, so it must be in 0..opt_len-1.
                    // Only the label changes here; selectedItem_Lan keeps its earlier value.
                    int paramValue = result.getData().getIntExtra("parameter_name", 0);
                    txvLanguage.setText(opt_s[paramValue]);
                    // Загружаем язык
                    CommonUtils.loadLanguageSetting(this, false);
                }
            }
    );
}
