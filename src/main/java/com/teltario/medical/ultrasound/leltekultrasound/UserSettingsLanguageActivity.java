/*
 * Lets the user pick the app language from a fixed list of display-name and locale-id pairs. On
 * first use, when no language is stored, it maps the device locale to one of the listed ids and
 * saves it. A tapped item is written to the SETTINGS_LANGUAGE preference and applied through
 * CommonUtils.loadLanguageSetting. Leaving by the back image or back press returns
 * selectedItem_Lan under "parameter_name".
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.adapter.LanguageListAdapter;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public class UserSettingsLanguageActivity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences prefs;
    private ImageView mImgBack;
    private int selectedItem_Lan;
    /**
     * Entries alternate display name and locale id, so the array length must stay even; the halves
     * are split apart in loadLayout.
     */
    public static String[] languageOption = new String[]{
            "English", "en_US",
            "日本語","ja_JP",
            "ประเทศไทย", "th_TH",
            "українська", "uk_UA",
            "简体中文", "zh_CN",
            "繁體中文", "zh_TW",
            "Español", "es_ES",
            "Português", "pt_PT",
            "Français", "fr_FR",
            "Deutsch", "de_De",
    };

    private String[] opt_s;
    private String[] lanId_s;
    private LanguageListAdapter languageListAdapter;
    private ListView lstLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting_language);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadLayout();
        Brightness.setLelBrightnessMax(this);
    }

    private void showToast(String message) {
        CommonUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }

    private void loadLayout() {
        mImgBack = (ImageView)findViewById(R.id.user_setting_language_imgBack);

        mImgBack.setOnClickListener(this);

        // Pair i fills slot i: with i=1, index 2 "日本語" goes to opt_s and index 3 "ja_JP" goes to
        // lanId_s.
        opt_s = new String[languageOption.length / 2];
        lanId_s = new String[languageOption.length / 2];
        for( int i=0; i<opt_s.length; i++) {
            opt_s[i] = languageOption[i*2];
            lanId_s[i] = languageOption[i*2+1];
        }

        languageListAdapter = new LanguageListAdapter(this, opt_s);

        lstLanguage = (ListView)findViewById(R.id.lstLanguage);
        lstLanguage.setAdapter(languageListAdapter);
        lstLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedLanguage = parent.getItemAtPosition(position).toString();
                // The locale is saved only when the adapter's item text matches the name at the
                // same position.
                if (selectedLanguage.equals(opt_s[position])) {
                    saveAndApplyLocale(lanId_s[position]);
                }
            }
        });

        String langId = prefs.getString("SETTINGS_LANGUAGE","");
        // Locale.toString gives forms such as "zh_CN" or "zh__#Hans"; the part before the first
        // underscore picks the language. Chinese with Hans or CN maps to zh_CN and any other
        // Chinese, for example "zh_HK", maps to zh_TW.
        if (langId.length() < 1) {
            langId = Locale.getDefault().toString();
            String lanCode = langId.split("_")[0];
            boolean found = false;
            switch (lanCode){
                case "en" : langId="en_US"; found=true; break;
                case "zh" :
                    if (langId.contains("Hans") || langId.contains("CN")) {
                        langId = "zh_CN";
                    } else {
                        langId = "zh_TW";
                    }
                    found=true;
                    break;
                case "es" : langId="es_ES"; found=true; break;
                case "pt" : langId="pt_PT"; found=true; break;
                case "fr" : langId="fr_FR"; found=true; break;
                case "de" : langId="de_De"; found=true; break;
                default:
                    break;
            }
            String finalLangId  = langId;
            if (!found) {
                // Languages not in the switch, such as Japanese, Thai or Ukrainian, are matched
                // against the ids either exactly (ignoring case) or by the device string
                // containing an id: "th_TH_TH_#u-nu-thai" contains "th_TH". findFirst keeps list
                // order even though the stream is parallel.
                Optional<String> result = Arrays.stream(lanId_s).parallel().filter(lan -> finalLangId.equalsIgnoreCase(lan) || finalLangId.contains(lan)).findFirst();
                if (result.isPresent()) {
                    langId = result.get();
                    found = true;
                }
            }

            if (!found) {
                langId = "en_US";
            }
            saveAndApplyLocale(langId);
        }

        // The stored or derived id is matched against the list ignoring case; an id that is not
        // listed falls back to row 0, English.
        selectedItem_Lan = -1;
        for( int i=0; i<lanId_s.length; i++) {
            if (langId.equalsIgnoreCase(lanId_s[i])) {
                selectedItem_Lan = i;
                break;
            }
        }
        if ( selectedItem_Lan == -1 ) {
            selectedItem_Lan = 0;
        }
        lstLanguage.setSelection(selectedItem_Lan);
        // selected_pos lets the adapter mark the current row.
        languageListAdapter.selected_pos = selectedItem_Lan;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_setting_language_imgBack:
                Intent intent=new Intent();
                intent.putExtra("parameter_name", selectedItem_Lan);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        intent.putExtra("parameter_name", selectedItem_Lan);
        setResult(RESULT_OK, intent);
        finish();
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());
    }

    /**
     * Does nothing when the locale matches the stored one, ignoring case. apply updates the
     * in-memory preferences at once and writes to disk later, before the language setting is
     * reloaded.
     */
    private void saveAndApplyLocale(String locale) {
        String oldLocale = prefs.getString("SETTINGS_LANGUAGE", "");
        if (oldLocale.equalsIgnoreCase(locale))  return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SETTINGS_LANGUAGE", locale).apply();

        CommonUtils.loadLanguageSetting(this, false);
    }
}
