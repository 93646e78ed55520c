/*
 * Runs the live scan screen on two threads: the probe calls the scan events on its own thread,
 * where each frame or strip bitmap is built and filled, and then posts the drawing to the UI
 * thread with runOnUiThread. The volatile leaving flag is checked on both sides, so once leave has
 * started no late event touches the views, re-enters leave or arms the exit timer. Control goes
 * mostly through Probe's static methods and fields, which this screen shares with the start
 * screen: onCreate reads the restore fields that leave wrote on the previous visit, and leave
 * writes them again. The inner Measuring receiver owns the measure popup, annotation, body mark
 * and saving. Each saved image, multi-frame clip or video appends one entry to every per-image
 * list of the current patient's PatientModel and writes the model back.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MVentricleMeasure;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MultiSeekBar;
import com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PresentOrPastValueHelper;
import com.teltario.medical.ultrasound.leltekultrasound.helper.ScreenSplitHelper;
import com.teltario.medical.ultrasound.leltekultrasound.helper.Utils;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.MultiFrameData;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.utils.CommonId;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.viewer.WifiControl;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.teltario.medical.ultrasound.viewer.model.SetInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.medical.ultrasound.leltekultrasound.constants.AppConstant;
import com.teltario.medical.ultrasound.leltekultrasound.customview.AnnotateView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.BodyMarkDiaplayView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.BodyMarkView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.BodyMarkWrapperView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MovableEditText;
import com.teltario.medical.ultrasound.leltekultrasound.customview.PopupwindowMeasure;
import com.teltario.medical.ultrasound.leltekultrasound.helper.JsonData;
import com.teltario.medical.ultrasound.leltekultrasound.pw_auto_measure.PwMeasureStatistics;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The scan screen, opened by the start screen when loading reaches 100 %. It takes over the probe's
 * scan and info events (the start screen stays its system listener), loads the probe's properties,
 * applies the exam preset, starts scanning and shows the live image with its controls. Leaving,
 * a lost link, a flat battery or an overheated probe release the probe and return to the start
 * screen with the Probe fields it reads.
 */
public class MainActivity2 extends AppCompatActivity implements Probe.ScanListener, Probe.InfoListener,
        MImageView.CommonCallback, MultiSeekBar.TGCCallback, ScreenRecordUtils.RequestScreenRecordUtilCallback {

    /**
     * The same instance the start screen keeps in DeviceConnActivity.uniqueProbe. Instance calls
     * (presets, depth lists, buffers) go to it, while scanning, mode, depth and gain go through
     * Probe's static methods.
     */
    private Probe uniqueProbe;
    /**
     * The main image; it carries the general measuring tools and annotations and reports their
     * values to Measuring through its common callback.
     */
    private UsImageView usImageView;
    /**
     * The M or PW strip below the image; showModes makes it visible only in those two modes.
     */
    private MImageView mImageView;
    private MultiSeekBar tgcBar;
    private TextView txtScanTitle, txtDepth, txtGain;
    private ImageView imgBattery, imgTemperature;
    private Button btnFreeze;
    /**
     * Indexed by mode value, 0 B, 1 M, 2 C, 3 PW, 4 PD. These are the same indices as switchMode's
     * cases, Probe.featureEnable and modeAllow.
     */
    private Button[] modeButtons;
    private SeekBar seekBarGain, seekBarCine;
    private Spinner spinnerPreset;
    /**
     * The last strip bitmap shown; UIStatusChanged draws the PW envelope of a scrolled position
     * into it.
     */
    private Bitmap pwBmp;
    /**
     * partId and settingId identify the applied preset; pwIndex is the committed scroll position
     * in the PW buffer, moved only on touch-up.
     */
    private int partId, settingId, pwIndex;
    /**
     * Five entries, one per mode button; every mode stays allowed until a matching preset's
     * SetInfo replaces the array.
     */
    private boolean[] modeAllow = {true, true, true, true, true};
    /**
     * Volatile because the probe's thread reads it in onNewFrameReady and onNewPWmodeReady. It is
     * set once, in leave, and never cleared.
     */
    private volatile boolean leaving = false;
    /**
     * Created at the end of bindViews; the frame and mode events dereference it on the UI thread.
     */
    private Measuring measuring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before bindViews and before Measuring's field initializers,
        // which all look up views in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Used without a null check from here on, so the start screen must have connected a probe
        // before it opens this screen.
        uniqueProbe = DeviceConnActivity.uniqueProbe;

        // Preset calls read both; the start screen never sets them
        Probe.prefs = Probe.activityPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Not setSystemListener: that would initialise the kernel again
        Probe.setScanListener(this);
        // From here on, scan and info events reach this screen instead of the start screen.
        Probe.setInfoListener(this);
        // Either call may throw an IOException. The screen then leaves as if the link were lost
        // and never binds its views.
        try {
            // Probe properties are loaded before setProbe and before any preset query below.
            Probe.loadProbeProperties_V();
            Probe.setProbe();
        } catch (IOException e) {
            leave(R.string.scan_link_lost, true);
            // Returning here skips bindViews, so measuring, mImageView and screenRecordUtils stay
            // null; onDestroy checks each of them for null for this case.
            return;
        }
        // Builds the preset list the start screen dropped, before any preset is applied
        uniqueProbe.getPresetCount();
        // A screen reopened after leave reuses the stored part and looks up that part's setting ID
        // on the probe. Otherwise the default setting string is split on commas: the first field
        // is the part ID and the last is the setting ID, so "3,0,12" gives part 3 and setting 12.
        // A field that is not a number makes parseInt throw.
        if (Probe.restorePreset) {
            partId = Probe.restoreDBPartID;
            settingId = uniqueProbe.getPartSettingID(partId);
            uniqueProbe.setProbeByPresetID(settingId);
        } else {
            String[] preset = uniqueProbe.applyLelDefaultSetting().split(",");
            partId = Integer.parseInt(preset[0]);
            settingId = Integer.parseInt(preset[preset.length - 1]);
        }
        // UIFeature is told the part before bindNeedle and popupType query its feature checks.
        Probe.mUIFeature.setId_PresetPartID(partId);
        // The user's freeze timer (user settings), a position in the probe's list of timers
        int freezeIdx = Probe.activityPrefs.getInt("SETTINGS_FREEZE_TIME", -1);
        // The default of -1, or an index past the probe's list, leaves the probe's freeze timer as
        // it is. With four timers, only the values 0 to 3 apply.
        if (freezeIdx >= 0 && freezeIdx < uniqueProbe.getAllFreezeTimer().length) {
            Probe.setFreezeTimer(uniqueProbe.getAllFreezeTimer()[freezeIdx]);
        }

        // Views, listeners and measuring are bound before scanning starts, so the first frame
        // events already find them.
        bindViews();
        // The freeze button and cine bar follow only later, when onScanStarted arrives.
        Probe.startScan();
        // Only a restored mode other than B is switched to, after scanning has started. Its value
        // indexes switchMode's cases directly.
        if (Probe.restorePreset && Probe.restoreMode != null && Probe.restoreMode != Probe.EnumMode.MODE_B) {
            switchMode(Probe.restoreMode.getValue());
        }
    }

    /**
     * Binds every control. The preset loop runs before showModes because it sets modeAllow.
     * Measuring is built after usImageView.init so that its initCommonCallback is the one that
     * stays.
     */
    private void bindViews() {
        txtScanTitle = findViewById(R.id.txtScanTitle);
        imgBattery = findViewById(R.id.imgBattery);
        imgTemperature = findViewById(R.id.imgTemperature);
        usImageView = findViewById(R.id.usImageView);
        // The live image gets an empty tag and no helper; showImport gives the imported image
        // "SCREEN_SPLIT" and a PresentOrPastValueHelper.
        usImageView.init(this, uniqueProbe, "", null);
        mImageView = findViewById(R.id.mImageView);
        mImageView.init(this, uniqueProbe);
        // This activity receives the strip's UIStatusChanged and MVentricleValue calls.
        mImageView.initCommonCallback(this);

        btnFreeze = findViewById(R.id.btnFreeze);
        // Toggles by the probe's live state; the button text and cine bar change only when
        // onScanStarted or onScanStopped reports back.
        btnFreeze.setOnClickListener(v -> {
            if (uniqueProbe.isLive()) Probe.stopScan();
            else Probe.startScan();
        });
        seekBarCine = findViewById(R.id.seekBarCine);
        // fromUser is not checked, so showLive's own setProgress also draws a frame.
        seekBarCine.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showCineFrame(progress);
            }
        });

        modeButtons = new Button[]{findViewById(R.id.btnModeB), findViewById(R.id.btnModeM),
                findViewById(R.id.btnModeC), findViewById(R.id.btnModePW), findViewById(R.id.btnModePD)};
        for (int i = 0; i < modeButtons.length; i++) {
            // A final copy of i for the lambda; the button index is the mode value switchMode
            // expects.
            final int mode = i;
            modeButtons[i].setOnClickListener(v -> switchMode(mode));
        }

        txtDepth = findViewById(R.id.txtDepth);
        // Steps one entry down or up the probe's depth list; stepDepth clamps at both ends.
        findViewById(R.id.btnDepthMinus).setOnClickListener(v -> stepDepth(-1));
        findViewById(R.id.btnDepthPlus).setOnClickListener(v -> stepDepth(1));
        txtGain = findViewById(R.id.txtGain);
        seekBarGain = findViewById(R.id.seekBarGain);
        seekBarGain.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for showParams's setProgress as well, which sends the probe's current gain
                // back to it.
                Probe.setGain(progress);
                txtGain.setText(getString(R.string.scan_gain, progress));
            }
        });
        tgcBar = findViewById(R.id.tgcBar);
        // tgcBar reports slider changes through updateTGCValue.
        tgcBar.initCallBack(this);
        bindNeedle();
        findViewById(R.id.btnCentreLine).setOnClickListener(v -> usImageView.toggleCenterLine());

        spinnerPreset = findViewById(R.id.spinnerPreset);
        List<String> titles = new ArrayList<>();
        int selected = 0;
        // Spinner positions equal preset indices, so onItemSelected can pass the position to
        // getPresetInfo. If no preset matches the applied part and setting, position 0 is shown
        // and modeAllow keeps its earlier value.
        for (int i = 0; i < uniqueProbe.getPresetCount(); i++) {
            SetInfo si = uniqueProbe.getPresetInfo(i);
            titles.add(si.Name_title);
            if (si.partId == partId && si.settingId == settingId) {
                selected = i;
                modeAllow = si.modeAllow;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPreset.setAdapter(adapter);
        // animate false; the listener compares IDs, so a selection event for the preset already
        // applied changes nothing.
        spinnerPreset.setSelection(selected, false);
        spinnerPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SetInfo si = uniqueProbe.getPresetInfo(position);
                // Only a different part or setting is applied.
                if (si.partId != partId || si.settingId != settingId) applyPreset(si);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.btnPatient).setOnClickListener(v -> {
            Intent intent = new Intent(this, PatientActivity.class);
            // This extra tells PatientActivity that it was opened from the scan screen.
            intent.putExtra("From_MainActivity2", true);
            startActivity(intent);
        });
        findViewById(R.id.btnDicom).setOnClickListener(v -> {
            // Opened from here the DICOM screen offers End Exam
            SavedExamActivity.isFromSavedExamActivityPage = false;
            Intent intent = new Intent(this, SendDicomServerActivity.class);
            Bundle b = new Bundle();
            // The currently connected Wi-Fi SSID goes along under "Re_SSID".
            b.putString("Re_SSID", WifiControl.getConnectedSSID());
            intent.putExtras(b);
            startActivity(intent);
        });
        // showModes needs modeAllow from the preset loop above, and showParams needs the views
        // bound above.
        showModes();
        showParams();
        showLive(true);
        // Must come after usImageView.init and before any frame is drawn.
        measuring = new Measuring();
        bindRecordAndImport();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Turning the timer off on every start cancels one armed by an earlier onStop, for example
        // while PatientActivity was in front.
        Probe.setExitTimmer(this, Probe.TIMMER_OFF);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PatientActivity updates it when the patient is edited
        if (txtScanTitle != null) txtScanTitle.setText(Probe.AlertScanTitle);
        // The import button sets this flag before it opens BrowseFileActivity; showImport clears
        // it.
        if (Probe.intentBrowseActivity) showImport();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Arms only when no activity of the app is started any more
        if (!leaving) Probe.setExitTimmer(this, Probe.TIMMER_ON);
    }

    @Override
    protected void onDestroy() {
        // Teardown steps are guarded because an early return from onCreate leaves these fields
        // null.
        if (mImageView != null) mImageView.destroy();
        if (measuring != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(measuring);
        // A recording still running is stopped and saved; screenRecordStatusChanged then reports
        // it.
        if (screenRecordUtils != null && screenRecordUtils.isRecording) screenRecordUtils.stopRecordAndSave();
        // Stopped whether or not it ran; the service's onDestroy stops and drops the projection.
        stopService(new Intent(this, CaptureScreenService.class));
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is a normal disconnect: leave records scan_disconnected and asks for no reconnect.
        leave(R.string.scan_disconnected, false);
    }

    // ---- controls ----

    private void switchMode(int mode) {
        // Values 0 to 3 pick B, M, C and PW; any other value, including 4, picks PD. The buttons
        // are redrawn later, in onModeSwitched.
        switch (mode) {
            case 0: Probe.switchToBMode(); break;
            case 1: Probe.switchToMMode(); break;
            case 2: Probe.switchToCMode(); break;
            case 3: Probe.switchToPwMode(true); break;
            default: Probe.switchToPdMode(); break;
        }
    }

    /**
     * Finds the first listed depth that is not below the current one, moves by step and clamps to
     * the list. With depths 4, 6, 8 and 10 and a current depth of 6, i is 1 and plus gives 8. A
     * current depth of 7 gives i 2, so minus gives 6. Minus at 4 stays at 4. A depth above every
     * entry stops at the last index. The list must not be empty.
     */
    private void stepDepth(int step) {
        Float[] depths = uniqueProbe.getAllDepth();
        float depth = Probe.getDepth();
        int i = 0;
        while (i < depths.length - 1 && depths[i] < depth) i++;
        i = Math.max(0, Math.min(depths.length - 1, i + step));
        Probe.setDepth(depths[i]);
        // The depth text is also set by onDepthSet when the probe confirms.
        showParams();
    }

    private void applyPreset(SetInfo si) {
        // The probe is set first; the fields, UIFeature part and stored choice then follow the new
        // preset.
        uniqueProbe.setProbeByPresetID(si.settingId);
        partId = si.partId;
        settingId = si.settingId;
        modeAllow = si.modeAllow;
        Probe.mUIFeature.setId_PresetPartID(partId);
        // Read back at the next start when the default preset is "last used"
        Probe.activityPrefs.edit().putString("LastPreset_" + Probe.getRealProbeType(), partId + "_" + settingId).apply();
        showModes();
        showParams();
    }

    private void showModes() {
        for (int i = 0; i < modeButtons.length; i++) {
            // A button is enabled only when the probe has the feature and the preset allows the
            // mode. Its colour marks the current mode, an enabled mode or a disabled one, in that
            // order.
            modeButtons[i].setEnabled(Probe.featureEnable[i] && modeAllow[i]);
            modeButtons[i].setBackgroundColor(Probe.getMode().getValue() == i ? Color.rgb(0, 150, 136)
                    : modeButtons[i].isEnabled() ? Color.DKGRAY : Color.rgb(40, 40, 40));
        }
        int mode = Probe.getMode().getValue();
        // M and PW both draw a strip; SetTrueMmode is true only for M, and the main image gets the
        // mode for its line only in those two.
        boolean strip = mode == Probe.EnumMode.MODE_M.getValue() || mode == Probe.EnumMode.MODE_PW.getValue();
        mImageView.setVisibility(strip ? View.VISIBLE : View.GONE);
        mImageView.SetTrueMmode(mode == Probe.EnumMode.MODE_M.getValue());
        usImageView.setMLineMode(strip ? Probe.getMode() : null);
    }

    private void showParams() {
        // Reads the probe's values back, so the displayed text also reflects a newly applied
        // preset.
        txtDepth.setText(getString(R.string.scan_depth, Probe.getDepth()));
        int gain = uniqueProbe.getGain();
        txtGain.setText(getString(R.string.scan_gain, gain));
        seekBarGain.setProgress(gain);
        float[] tgc = uniqueProbe.getTgcArray();
        // Samples the probe's TGC table evenly onto the sliders: slider i reads entry i × length /
        // sliders. With 16 entries and 8 sliders, it reads entries 0, 2, 4 … 14. With 4 entries,
        // the 8 sliders read 0, 0, 1, 1 … 3.
        for (int i = 0; i < tgcBar.getTGCNumber(); i++) {
            tgcBar.setProgress(i, tgc[i * tgc.length / tgcBar.getTGCNumber()]);
        }
    }

    /**
     * live true hides the cine bar; frozen shows it, set to the stored frames.
     */
    private void showLive(boolean live) {
        btnFreeze.setText(live ? R.string.scan_freeze : R.string.scan_unfreeze);
        btnFreeze.setBackgroundColor(live ? Color.rgb(21, 101, 192) : Color.rgb(230, 120, 0));
        seekBarCine.setVisibility(live ? View.GONE : View.VISIBLE);
        if (!live) {
            int count = uniqueProbe.getCineBufferSize();
            // With count frames the bar runs from 0 to count − 1; an empty buffer gives a range of
            // 0, never negative.
            seekBarCine.setMax(Math.max(0, count - 1));
            // Starting at the last position shows the newest stored frame through the listener,
            // whenever the progress changes.
            seekBarCine.setProgress(Math.max(0, count - 1));
        }
    }

    private void showCineFrame(int idx) {
        // Draws stored frames only while frozen and only for an index inside the buffer. The width
        // comes from the frame itself and the height from the zoomed display buffer.
        if (uniqueProbe.isLive() || idx >= uniqueProbe.getCineBufferSize()) return;
        Bitmap bmp = Bitmap.createBitmap(Probe.LelGetCineWidth(idx), uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI(),
                Bitmap.Config.ARGB_8888);
        Probe.LelGetCinebufferImage(idx, bmp, false);
        usImageView.setImageBitmap(bmp);
    }

    @Override
    public void updateTGCValue(HashMap<Integer, Float> map) {
        // The map must hold a value for every slider index from 0 to TGCNumber − 1; a missing key
        // unboxes null and throws.
        float[] tgc = new float[tgcBar.getTGCNumber()];
        for (int i = 0; i < tgc.length; i++) tgc[i] = map.get(i);
        Probe.setTgcArray(tgc);
    }

    /**
     * Needle enhancement, with the user setting on and a probe that has it: on/off, the angle from
     * the probe's list and, if it lists any, the gain, each set on the probe.
     */
    private void bindNeedle() {
        // The block is hidden, and nothing is bound, unless the user setting is on and the
        // preset's UIFeature offers needle use.
        boolean offered = Probe.activityPrefs.getBoolean(AppConstant.SETTINGS_NEEDLE_ENHANCEMENT, false)
                && Probe.mUIFeature.isNeedleEnhanceUse();
        findViewById(R.id.lytNeedle).setVisibility(offered ? View.VISIBLE : View.GONE);
        if (!offered) return;
        // All three needle parameters are read and written in B mode's parameter set.
        int b = Probe.EnumMode.MODE_B.getValue(), on = CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue();
        CompoundButton needle = findViewById(R.id.switchNeedle);
        // A stored value of 1 or more counts as on.
        needle.setChecked(Probe.LelGetParam(b, on) >= 1);
        needle.setOnCheckedChangeListener((v, checked) -> Probe.LelSetParam(b, on, checked ? 1 : 0));
        needleChoice(R.id.spinnerNeedleAngle, uniqueProbe.getAllNeedleAngle(), R.string.scan_needle_angle,
                CommonId.ParamId.PARAM_NEEDLE_ANGLE.getValue());
        needleChoice(R.id.spinnerNeedleGain, uniqueProbe.getAllNeedleGain(), R.string.scan_needle_gain,
                CommonId.ParamId.PARAM_NEEDLE_GAIN.getValue());
    }

    /**
     * Lists each value as a label. Its spinner is hidden when the list is empty, and it selects
     * the entry equal to the probe's current value.
     */
    private void needleChoice(int spinnerId, Number[] values, int label, int param) {
        int b = Probe.EnumMode.MODE_B.getValue();
        Spinner spinner = findViewById(spinnerId);
        spinner.setVisibility(values.length > 0 ? View.VISIBLE : View.GONE);
        List<String> items = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            items.add(getString(label, values[i].floatValue()));
            // An exact float comparison; with no equal entry, position 0 is shown but the probe
            // keeps its value until the user picks one.
            if (values[i].floatValue() == Probe.LelGetParam(b, param)) selected = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Set before the listener, with animate false, so binding alone writes nothing to the
        // probe.
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Probe.LelSetParam(b, param, values[position].floatValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Stops and releases the probe, records what the start screen reads, and returns there. */
    private void leave(int alert, boolean linkLost) {
        // The first caller wins; the link-lost, battery and heat paths and back press can all
        // arrive, and each later call returns here.
        if (leaving) return;
        leaving = true;
        // Read before the probe is released, while the link is still up.
        String ssid = WifiControl.getConnectedSSID();
        // Scanning stops before the tables are reset and the native resources are released.
        Probe.stopScan();
        Probe.ResetTableLoad();
        Probe.LelReleaseJniRes();
        Probe.restoreSSID = ssid;
        // onCreate reads restorePreset, restoreDBPartID and restoreMode on the next visit to pick
        // the preset and mode again.
        Probe.restorePreset = true;
        Probe.restoreDBPartID = partId;
        Probe.restoreDefpart = settingId;
        Probe.restoreMode = Probe.getMode();
        Probe.restorePresetAllow = modeAllow;
        // Three alert slots: a lost link also stores the SSID and asks for a reconnect,
        // scan_disconnected is a plain disconnect, and every other alert, battery or heat, goes to
        // AlertTempAndBattery.
        if (linkLost) {
            // The start screen shows it, retries and looks for the same probe
            Probe.AlertReasonOfStop = alert;
            Probe.ssid = ssid;
            Probe.reConnectSameSSID = true;
        } else if (alert == R.string.scan_disconnected) {
            Probe.AlertDisConnect = alert;
        } else {
            Probe.AlertTempAndBattery = alert;
        }
        Intent intent = new Intent(this, DeviceConnActivity.class);
        // CLEAR_TASK removes this screen and anything above the start screen from the task, so
        // back cannot return to a released probe.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // ---- scan events (on the probe's thread) ----

    @Override
    public void onNewFrameReady() {
        // Runs on the probe's thread: the frame bitmap is allocated and filled here, and only
        // setting it on the view is posted.
        if (leaving) return;
        final Bitmap bmp = Bitmap.createBitmap(uniqueProbe.LelGetDisplayBufferWidthWithZoomJNI(),
                uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI(), Bitmap.Config.ARGB_8888);
        // Fills bmp with the zoomed display buffer, sized to match just above.
        Probe.LelGetDisplayBufferWithZoomJNI(bmp);
        // M mode has no event of its own: its strip comes with each frame
        final Bitmap strip = Probe.getMode() == Probe.EnumMode.MODE_M ? stripImage() : null;
        runOnUiThread(() -> {
            // Checked again because leave may have run between the post and this run.
            if (leaving) return;
            usImageView.setImageBitmap(bmp);
            if (strip != null) showStrip(strip);
            // While saveImage has started a clip, each shown frame is recorded until recordFrame
            // clears multiFrame.
            if (measuring.multiFrame != null) measuring.recordFrame();
        });
    }

    @Override
    public void onNewPWmodeReady() {
        // PW strips come through this event; the statistics are taken here, on the probe's thread,
        // before the UI is posted.
        if (leaving) return;
        final Bitmap strip = stripImage();
        if (measuring != null) measuring.onPWStrip();
        runOnUiThread(() -> {
            if (!leaving) showStrip(strip);
        });
    }

    private Bitmap stripImage() {
        // The width is the PW buffer's maximum and the height is the buffer size; the buffer fills
        // the bitmap.
        Bitmap bmp = Bitmap.createBitmap(uniqueProbe.LelGetPWBufferMax(), uniqueProbe.LelgetPWbufferSize(),
                Bitmap.Config.ARGB_8888);
        uniqueProbe.LelGetPWbufferImage(bmp);
        return bmp;
    }

    private void showStrip(Bitmap strip) {
        // Kept so that UIStatusChanged can draw a scrolled envelope into the same bitmap.
        pwBmp = strip;
        mImageView.setPWBitmap(strip);
        // the strip is stretched over the view, so its middle row is the view's
        mImageView.setPWBsaeline(mImageView.getHeight() / 2);
        mImageView.setImageBitmap(strip);
    }

    @Override
    public void onModeSwitched(Probe.EnumMode mode) {
        // The instance's mode is updated at once on the probe's thread; the view changes are
        // posted.
        uniqueProbe.setMode(mode);
        runOnUiThread(() -> {
            if (leaving) return;
            // The strip's tools measured in the mode left; the PW tools take touches by the new one
            mImageView.clearMeasure();
            mImageView.stopMVentricleMeasure();
            measuring.txtResult.setText("");
            mImageView.pwMeasureView.SetMode(mode);
            // The buttons and strip visibility follow the new mode.
            showModes();
        });
    }

    @Override
    public void onScanStarted() {
        runOnUiThread(() -> {
            // Both scan-state events only switch the freeze button and cine bar, and only while
            // not leaving.
            if (!leaving) showLive(true);
        });
    }

    @Override
    public void onScanStopped() {
        runOnUiThread(() -> {
            if (!leaving) showLive(false);
        });
    }

    @Override
    public void onDepthSet(Float depth) {
        runOnUiThread(() -> {
            // The confirmed depth from the probe replaces the text stepDepth wrote.
            if (!leaving) txtDepth.setText(getString(R.string.scan_depth, depth));
        });
    }

    @Override
    public void onDefineFuncSet(Integer newDefineFuncionId, Float newDefineFuncionValue, String defineFuncionName) {
        // Only the preset-apply confirmation is handled: it clears the busy flag; other define
        // functions are ignored.
        if ("ON_PRESET_APPLY".equals(defineFuncionName)) {
            Probe.isPresetApplyGoing = false;
        }
    }

    @Override
    public void onConnectionError() {
        // leave touches views and starts an activity, so it is posted to the UI thread like every
        // other call of it.
        runOnUiThread(() -> leave(R.string.scan_link_lost, true));
    }

    // ---- info events ----

    @Override
    public void onBatteryLevelChanged(int newBatteryLevel) {
        // BatteryControl maps the level to an icon resource.
        runOnUiThread(() -> imgBattery.setImageResource(BatteryControl.batteryLevel(newBatteryLevel)));
    }

    @Override
    public void onBatteryLevelTooLow(int newBatteryLevel) {
        // Goes to AlertTempAndBattery, since this alert is neither link loss nor
        // scan_disconnected.
        runOnUiThread(() -> leave(R.string.status_battery_level_toolow, false));
    }

    @Override
    public void onTemperatureChanged(int newTempDegree) {
        // TemperatureControl maps the degree to an icon resource.
        runOnUiThread(() -> imgTemperature.setImageResource(TemperatureControl.temperatureLevel(newTempDegree)));
    }

    @Override
    public void onTemperatureOverHeated(int newTempDegree) {
        // Also stored in AlertTempAndBattery.
        runOnUiThread(() -> leave(R.string.status_probe_over_heat, false));
    }

    // ---- M/PW strip ----

    @Override
    public void UIStatusChanged(int code, float[] values) {
        // A drag over the frozen PW strip scrolls through the PW buffer; the value counts from the
        // finger's down, so the index moves on only when it lifts
        int idx = Math.max(0, pwIndex + (int) values[0]);
        // With pwIndex 10, a drag reporting −4 shows index 6, and touch-up commits 6; a later drag
        // of +3 shows 9. From pwIndex 2, a drag of −5 clamps to 0.
        if (code == Probe.UIStatusCallBack.Pw_NewBufferIndex_touchUp.getValue()) pwIndex = idx;
        // Redraws only when a strip has been shown and the probe reports that it drew the envelope
        // for that index.
        if (pwBmp != null && uniqueProbe.LelGetPWEnvImage(pwBmp, idx, false)) mImageView.invalidate();
    }

    @Override
    public void MVentricleValue(MVentricleMeasure.Entity data) {
        // The strip's ventricle tool reports EDV, ESV and EF, formatted like the main image's
        // cardiac values.
        measuring.show(getString(R.string.measure_cardiac, data.EDV, data.ESV, data.EF));
    }

    // ---- events this screen has no use for ----

    @Override public void onModeSwitchingError() {}
    @Override public void onScanStartedError() {}
    @Override public void onDepthSetError(Float depth) {}
    @Override public void onFreqSet(Float freq) {}
    @Override public void onFreqSetError(Float freq) {}
    @Override public void onColorPrfSet(Float newColorPrf) {}
    @Override public void onColorPrfSetError(Float newColorPrf) {}
    @Override public void onColorSensitivitySet(Float newColorSensitivity) {}
    @Override public void onColorSensitivitySetError(Float newColorSensitivity) {}
    @Override public void onColorAngleSet(Float newColorAngle) {}
    @Override public void onColorAngleSetError(Float newColorAngle) {}
    @Override public void onColorNoiseSet(Float newColorNoise) {}
    @Override public void onColorNoiseSetError(Float newColorNoise) {}
    @Override public void onScanlineMmodeSet(Integer newScanlineMmode) {}
    @Override public void onScanlineMmodeSetError(Integer newScanlineMmode) {}
    @Override public void onConnectionStateChange(int newConnectionState) {}
    @Override public void onUiEventDone(int neweventone) {}
    @Override public void onImageBufferOverflow() {}
    @Override public void onDefineFuncSetError(Integer newDefineFuncionId, Float newDefineFuncionValue, String defineFuncionName) {}
    @Override public void onTgcTableBmodeSet(Integer newTgcTableBmode) {}
    @Override public void onTgcTableBmodeSetError(Integer newTgcTableBmode) {}
    @Override public void onTgcTableCmodeSet(Integer newTgcTableCmode) {}
    @Override public void onTgcTableCmodeSetError(Integer newTgcTableCmode) {}
    @Override public void onNewMmodeReady(byte[] buf) {}
    @Override public void onButtonPressed(int newButtonId) {}
    @Override public void onButtonReleased(int newButtonId) {}
    @Override public void onGSensorReceive(int GSensorInt) {}

    // ---- measure, annotate, body mark and save image ----

    /**
     * The measure button's popup and the tools it starts, the annotation edit box the image's
     * broadcasts drive, the body mark, and saving the image with all it carries to the exam.
     */
    private class Measuring extends BroadcastReceiver implements PopupwindowMeasure.ICallback,
            UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback {
        /**
         * A new popup is built on each opening; onPositionClick reopens tabs on the latest one.
         */
        PopupwindowMeasure popup;
        /**
         * The popup type at the last opening; 2 means the general tools only.
         */
        private int presetType;
        /**
         * The annotation being edited, or −1 when the edit box is closed.
         */
        private int annotateIndex = -1;
        /**
         * The last left and right values the image reported, multiplied for the bladder volume.
         */
        private double bladderL, bladderR;
        /**
         * "N" when no mark is chosen, otherwise the asset path under BodyMark_Icon, as
         * "1/part/file".
         */
        private String bodyMarkIcon = "N";
        private AlertDialog dialog;
        /**
         * Field initializers run when the constructor runs, at the end of bindViews, after
         * setContentView, so each view is found.
         */
        private final MovableEditText edtAnnotate = findViewById(R.id.edtAnnotate);
        final TextView txtResult = findViewById(R.id.txtMeasureResult);
        private final BodyMarkWrapperView wrapper = findViewById(R.id.bodyMarkWrapper);
        private final BodyMarkDiaplayView display = findViewById(R.id.bodyMarkDisplay);
        private final View clickBody = findViewById(R.id.bodyMarkClick);
        /**
         * Written on the probe's thread in onPWStrip and read on the UI thread in pwInfo; both
         * lock on the object itself.
         */
        final PwMeasureStatistics pwStats = new PwMeasureStatistics();
        /**
         * Set once, with the first PW strip, and never reset while this screen lives.
         */
        private boolean envelopeOpen;

        Measuring() {
            // Measuring takes the image's value reports: bladder, cardiac and clear-all.
            usImageView.initCommonCallback(this);
            wrapper.initCallback(this);
            findViewById(R.id.btnMeasure).setOnClickListener(this::showPopup);
            findViewById(R.id.btnAnnotate).setOnClickListener(v -> {
                // Each press adds a new annotation of type "UP_IMG".
                usImageView.setAnnoteType("UP_IMG");
                usImageView.addAnnotate();
            });
            findViewById(R.id.btnBodyMark).setOnClickListener(v -> showBodyMarks());
            findViewById(R.id.btnSave).setOnClickListener(v -> saveImage());
            // A tap on the image closes the body-mark editor, a tap on the small mark opens it
            usImageView.setOnClickListener(v -> wrapper.setVisibility(View.GONE));
            clickBody.setOnClickListener(v -> wrapper.setVisibility(View.VISIBLE));
            // Both the view's own callback and the keyboard's Done commit the edit; returning
            // false leaves the keyboard's default handling in place.
            edtAnnotate.initializeCallback(v -> annotateDone());
            edtAnnotate.setOnEditorActionListener((v, id, e) -> {
                if (id == EditorInfo.IME_ACTION_DONE) annotateDone();
                return false;
            });
            // One receiver takes all four actions: the two from AnnotateView and the touches of
            // both images, which commit an open edit.
            IntentFilter filter = new IntentFilter(AnnotateView.ACTION_SHOW_EDIT);
            filter.addAction(AnnotateView.ACTION_SHOW_POPMENU);
            filter.addAction(UsImageView.ACTION_TOUCH);
            filter.addAction(MImageView.ACTION_TOUCH);
            LocalBroadcastManager.getInstance(MainActivity2.this).registerReceiver(this, filter);
        }

        /** The popup type of the mode (PW, M) or else of the preset's body part. */
        private int popupType() {
            // The mode comes before the preset: PW is 3 and M is 4. Otherwise the first true check
            // in this order wins: bladder 5, split screen 7, OB mid/late 8, OB early 9, MSK 10,
            // cardiac 11, carotid 12, and 2 when none applies.
            UIFeature f = Probe.mUIFeature;
            if (Probe.getMode() == Probe.EnumMode.MODE_PW) return 3;
            if (Probe.getMode() == Probe.EnumMode.MODE_M) return 4;
            return f.isBladderMeasure() ? 5 : f.isSplitScreen() ? 7 : f.isOBMidLate() ? 8 : f.isOBEarly() ? 9
                    : f.isMSK() ? 10 : f.isCardiac() ? 11 : f.isCarotid() ? 12 : 2;
        }

        /** The preset tab is shown, and named, only when the preset has tools of its own. */
        private String presetName() {
            // An empty name for type 2, otherwise the preset's title as shown in the spinner.
            return presetType == 2 ? "" : String.valueOf(spinnerPreset.getSelectedItem());
        }

        private void showPopup(View v) {
            // The popup opens at the button's position on screen.
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            popup = new PopupwindowMeasure();
            popup.init(MainActivity2.this, location, this);
            presetType = popupType();
            popup.startPopUpWindow(presetType, presetName());
            // The bladder-distance option is set only for type 5.
            popup.setScreenSplitORBladderDistance(MainActivity2.this, presetType == 5);
            // Types with tools of their own open on the preset tab, so the general tab's
            // background is turned off.
            if (presetType != 2) popup.setTabBackground(false);
        }

        @Override
        public void onPositionClick(int action) {
            // Action 100 reopens the popup on the general tools (type 2) with that tab's
            // background on; 101 reopens it on the preset's tools.
            UsImageView u = usImageView;
            switch (action) {
                case 100:
                case 101:
                    popup.startPopUpWindow(action == 100 ? 2 : presetType, presetName());
                    popup.setTabBackground(action == 100);
                    break;
                case AppConstant.CLEAR_ALL:
                    // Clear all stops every tool on both images and resets each index to −1, so
                    // the next add starts again at index 0.
                    u.stopMark(); u.stopArrow(); u.stopMeasure(); u.stopEllipse(); u.stopPolygon(); u.stopAngle();
                    u.setMarkIndex(-1); u.setArrowIndex(-1); u.setMeasureIndex(-1); u.setEllipseIndex(-1);
                    u.setPolygonIndex(-1); u.setAngleIndex(-1);
                    u.stopPresetMeasure();
                    mImageView.clearMeasure();
                    mImageView.stopMVentricleMeasure();
                    txtResult.setText("");
                    break;
                // Each general tool adds at the next index while that stays below its limit
                case AppConstant.ELLIPSE:
                    // With ellipseMaxNum 4, indices 0 to 3 are added; at index 3 the test 4 < 4
                    // fails and nothing more is added. The other tools work the same way with
                    // their own limits.
                    if (u.getEllipseIndex() + 1 < u.ellipseMaxNum) { u.setEllipseIndex(u.getEllipseIndex() + 1); u.startEllipse(); }
                    break;
                case AppConstant.DISTANCE:
                    if (u.getMeasureIndex() + 1 < u.measureMaxNum) { u.setMeasureIndex(u.getMeasureIndex() + 1); u.startMeasure(); }
                    break;
                case AppConstant.MARK:
                    // Marks are limited by the number of mark images, not by a max field.
                    if (u.getMarkIndex() + 1 < u.markImage.length) { u.setMarkIndex(u.getMarkIndex() + 1); u.startMark(); }
                    break;
                case AppConstant.ARROW:
                    if (u.getArrowIndex() + 1 < u.arrowMaxNum) { u.setArrowIndex(u.getArrowIndex() + 1); u.startArrow(); }
                    break;
                case AppConstant.AngleMeasure:
                    if (u.getAngleIndex() + 1 < u.angleMaxNum) { u.setAngleIndex(u.getAngleIndex() + 1); u.startAngle(); }
                    break;
                case AppConstant.Polygon:
                    if (u.getPolygonIndex() + 1 < u.polygonMaxNum) { u.setPolygonIndex(u.getPolygonIndex() + 1); u.startPolygon(); }
                    break;
                case AppConstant.PWMeasureSTHR:
                // STHR and the M measure start the same strip tool.
                case AppConstant.MMeasure: mImageView.startPWMeasure(); break;
                case AppConstant.PWMeasureRPE: mImageView.startPWMeasureRPE(); break;
                case AppConstant.PWMeasurePI: mImageView.startPWMeasurePI(); break;
                case AppConstant.PWMeasureVTI: mImageView.startPWMeasureVTI(); break;
                case AppConstant.PWMeasureEARatio: mImageView.startPWMeasureEARatio(); break;
                case AppConstant.MVentricleMeasure: mImageView.startMVentricleMeasure(); break;
                case AppConstant.VolumeL: u.startVolumeLeft(); break;
                case AppConstant.VolumeR: u.startVolumeRight(); break;
                case AppConstant.HipJoint: u.startHipJoint(); break;
                case AppConstant.CCAStenosis: u.startCCAStenosis(); break;
                case AppConstant.EDArea:
                case AppConstant.EDLength:
                case AppConstant.ESArea:
                // The four cardiac actions share one start that receives the action.
                case AppConstant.ESLength: u.startCardiac(action); break;
                default:
                    // && binds tighter than ||, so the test is two inclusive ranges, OB_AC to
                    // OB_GS and OB_Q1 to OB_Q4; any other action does nothing.
                    if (action >= AppConstant.OB_AC && action <= AppConstant.OB_GS || action >= AppConstant.OB_Q1 && action <= AppConstant.OB_Q4) {
                        u.startOB(action);
                    }
                    break;
            }
        }

        @Override
        public void onCanShowBladderVol(boolean canShowVol) {
            // Volume = 0.52 × left × right; left 10 and right 20 give 104. When the image says no
            // volume can be shown, the text is cleared.
            show(canShowVol ? getString(R.string.measure_bladder_vol, 0.52 * bladderL * bladderR) : "");
        }

        @Override
        public void onGetBladderVolL(double LeftVol) {
            // Only stored; onCanShowBladderVol computes with the latest pair.
            bladderL = LeftVol;
        }

        @Override
        public void onGetBladderVolR(double RightVol) {
            bladderR = RightVol;
        }

        @Override
        public void EquivalentClearAll() {
            // The image's clear-all only empties the result text here.
            txtResult.setText("");
        }

        @Override
        public void diameterChanged() {
        }

        @Override
        public void PWAutoMeasureDiameterChanged() {
        }

        @Override
        public void CardiacValue(UsImageView.CardiacEntity data) {
            show(getString(R.string.measure_cardiac, data.EDV, data.ESV, data.EF));
        }

        /** The image reports its values on every draw; the text changes only when they do. */
        void show(String text) {
            // contentEquals compares the text itself, so an unchanged value sets nothing, avoiding
            // a redraw on every image draw.
            if (!text.contentEquals(txtResult.getText())) txtResult.setText(text);
        }

        /** PW auto-measure: the real-time envelope's values of each new PW strip. */
        void onPWStrip() {
            // The assignment inside the call opens the envelope with true and sets the flag in one
            // step, only for the first strip.
            if (!envelopeOpen) Probe.LelopenPWRealTimeEnvelopeLine(envelopeOpen = true);
            synchronized (pwStats) {
                // Replaced under the lock so that pwInfo never formats a half-written set.
                pwStats.setDataArray(uniqueProbe.LelGetPWMeasureValuesRealTime());
            }
            // Formatted on the UI thread from a locked read.
            runOnUiThread(() -> show(pwInfo()));
        }

        /**
         * Also stored by saveImage and recordFrame in every mode, not only PW.
         */
        String pwInfo() {
            synchronized (pwStats) {
                return getString(R.string.measure_pw_stats, pwStats.getPSV(), pwStats.getEDV(), pwStats.getRI(),
                        pwStats.getPI(), pwStats.getSD(), pwStats.getHR(), pwStats.getVTI());
            }
        }

        // -- annotation: AnnotateView asks for the edit box; a touch on the image commits it

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_SHOW_EDIT opens the edit box, ACTION_SHOW_POPMENU opens the delete menu, and
            // any other action, a touch on either image, hides the keyboard and commits.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (AnnotateView.ACTION_SHOW_EDIT.equals(intent.getAction())) {
                // Commits an edit still open before starting the next, so its text is not lost.
                annotateDone();
                annotateIndex = intent.getIntExtra("index", -1);
                // The cast needs the edit box to sit in a FrameLayout; x and y become its margins,
                // defaulting to 0.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edtAnnotate.getLayoutParams();
                lp.leftMargin = intent.getIntExtra("x", 0);
                lp.topMargin = intent.getIntExtra("y", 0);
                edtAnnotate.setLayoutParams(lp);
                edtAnnotate.setText(intent.getStringExtra("text"));
                edtAnnotate.setVisibility(View.VISIBLE);
                edtAnnotate.setFocusable(true);
                edtAnnotate.setFocusableInTouchMode(true);
                edtAnnotate.requestFocus();
                // The image is told the keyboard is up; annotateDone clears it.
                usImageView.keyboardOn = true;
                imm.showSoftInput(edtAnnotate, 0);
            } else if (AnnotateView.ACTION_SHOW_POPMENU.equals(intent.getAction())) {
                View anchor = findViewById(R.id.txvAnchor);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) anchor.getLayoutParams();
                lp.leftMargin = intent.getIntExtra("x", 0);
                lp.topMargin = intent.getIntExtra("y", 0);
                anchor.setLayoutParams(lp);
                // Copied to a final local for the menu lambda.
                final int index = intent.getIntExtra("index", -1);
                PopupMenu menu = new PopupMenu(MainActivity2.this, anchor);
                menu.getMenuInflater().inflate(R.menu.annotation, menu.getMenu());
                menu.setOnMenuItemClickListener(item -> {
                    // Only the delete item acts; every item click is reported as handled.
                    if (item.getItemId() == R.id.delete) usImageView.removeAnnotate(index);
                    return true;
                });
                menu.show();
            } else {
                imm.hideSoftInputFromWindow(edtAnnotate.getWindowToken(), 0);
                annotateDone();
            }
        }

        private void annotateDone() {
            // With no edit open, the call returns at once, so every commit path can call it.
            if (annotateIndex < 0) return;
            edtAnnotate.setFocusable(false);
            edtAnnotate.setVisibility(View.GONE);
            usImageView.setAnnotate(annotateIndex, edtAnnotate.getText().toString());
            // Reset to −1 after writing, so a second commit of the same edit does nothing.
            annotateIndex = -1;
            usImageView.keyboardOn = false;
        }

        // -- body mark: the icons of the preset's body part (a live probe has no radius: folder 1)

        private void showBodyMarks() {
            // Icons come from the assets folder BodyMark_Icon/1/ followed by the current part ID.
            String folder = "1/" + partId;
            List<Bitmap> icons = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            try {
                for (String file : getAssets().list("BodyMark_Icon/" + folder)) {
                    // Only names ending in "png", in any case, are taken; lower-casing uses the
                    // English locale.
                    if (!file.toLowerCase(Locale.ENGLISH).endsWith("png")) continue;
                    try (InputStream in = getAssets().open("BodyMark_Icon/" + folder + "/" + file)) {
                        icons.add(BitmapFactory.decodeStream(in));
                    }
                    // Added in the same loop as the bitmap, so a position indexes both lists
                    // alike.
                    paths.add(folder + "/" + file);
                }
            } catch (IOException e) {
                // A listing or read failure shows no dialog and discards what was read.
                return;
            }
            View view = getLayoutInflater().inflate(R.layout.dialog_body_mark, null, false);
            ((TextView) view.findViewById(R.id.dialog_bodymark_tvTitle)).setText(
                    getString(R.string.current_bodypart) + " " + spinnerPreset.getSelectedItem());
            // Clear resets the icon to "N" and hides the editor, the small mark and its tap area;
            // reEditJson then writes the empty mark.
            view.findViewById(R.id.dialog_bodymark_btnclear).setOnClickListener(v -> {
                dialog.cancel();
                bodyMarkIcon = "N";
                wrapper.setVisibility(View.GONE);
                display.setVisibility(View.GONE);
                clickBody.setVisibility(View.GONE);
            });
            RecyclerView grid = view.findViewById(R.id.dialog_bodymark_recyclerview);
            // Five icons per row.
            grid.setLayoutManager(new GridLayoutManager(MainActivity2.this, 5));
            grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.item_body_mark, parent, false)) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ImageView iv = holder.itemView.findViewById(R.id.item_dialog_bodymark_iv);
                    iv.setImageBitmap(icons.get(position));
                    // The tapped position's bitmap and path go to pickBodyMark.
                    iv.setOnClickListener(v -> pickBodyMark(icons.get(position), paths.get(position)));
                }

                @Override
                public int getItemCount() {
                    return icons.size();
                }
            });
            // Kept in a field so that pickBodyMark and the clear button can close it.
            dialog = new AlertDialog.Builder(MainActivity2.this).setView(view).create();
            dialog.show();
        }

        /**
         * Shows the icon in both views, sets each view's default points from its own dp size, then
         * copies the editor's geometry to the small mark.
         */
        private void pickBodyMark(Bitmap icon, String path) {
            dialog.cancel();
            bodyMarkIcon = path;
            wrapper.setImageBitmap(icon);
            display.setImageBitmap(icon);
            wrapper.setVisibility(View.VISIBLE);
            display.setVisibility(View.VISIBLE);
            clickBody.setVisibility(View.VISIBLE);
            wrapper.mBodyMarkView.initPoint(wrapper.convertDpToPx(MainActivity2.this, wrapper.dp));
            display.mBodyMarkView.initPoint(display.convertDpToPx(MainActivity2.this, display.dp));
            // The arguments are not read; onPositionChanged takes the points from the editor's
            // view.
            onPositionChanged(0, 0, 0, 0, 0, 0, 0);
        }

        @Override
        public void onDegressChanged(int degress) {
            // The small mark takes the editor's current angle rather than the argument.
            display.mBodyMarkView.setDegress(wrapper.mBodyMarkView.getDegress());
        }

        /** The small mark follows the editor, scaled by their sizes. */
        @Override
        public void onPositionChanged(float startX, float startY, float stopX, float stopY, float cirleX, float circleY, float radius) {
            BodyMarkView from = wrapper.mBodyMarkView, to = display.mBodyMarkView;
            // The float cast keeps the ratio fractional: display 60 dp over editor 120 dp gives
            // 0.5, so a start point at (80, 40) becomes (40, 20).
            float scale = (float) display.dp / wrapper.dp;
            to.setStartPoint(from.getStartPoint().x * scale, from.getStartPoint().y * scale);
            to.setEndPoint(from.getEndPoint().x * scale, from.getEndPoint().y * scale);
            to.setCircleCenter(from.getCircleCenter().x * scale, from.getCircleCenter().y * scale);
            to.setCircleRadius(from.getCircleRadius() * scale);
        }

        // -- save: the picture of the image area and one entry in every per-image list of the exam

        void saveImage() {
            Drawable frame = usImageView.getDrawable();
            // With no frame on the image there is nothing to save.
            if (frame == null) return;
            // The body-mark editor is a control, not part of the picture: saving closes it as a tap on the image does
            wrapper.setVisibility(View.GONE);
            // In multi-frame mode the next live frames are recorded instead (recordFrame); a frozen image is saved still
            if (Probe.multiModeStatus && uniqueProbe.isLive()) {
                multiFrame = new MultiFrameData();
                return;
            }
            // The clean frame without overlays; setImageBitmap makes the drawable a
            // BitmapDrawable.
            Bitmap base = ((BitmapDrawable) frame).getBitmap();
            Probe.EnumMode mode = Probe.getMode();
            // The patient record is loaded by the current ID, appended to, and written back at the
            // end of the method.
            PatientInfo patientInfo = new PatientInfo(getApplicationContext());
            PatientModel pm = patientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
            FrameLayout area = findViewById(R.id.lytImage);
            // Saves a picture of the whole image area, overlays included; PrefrenceData then gives
            // its path.
            Utils.saveImage(pm, area, MainActivity2.this);
            String imagePath = PrefrenceData.getInstance().getNewImage();
            pm.addImage(imagePath);
            // The shared timestamp is set once, so the time and date read below belong to it.
            Utils.saveImageTimeDate(System.currentTimeMillis());
            pm.addImageTime(PrefrenceData.getInstance().getNewTime());
            pm.addImageDate(PrefrenceData.getInstance().getNewDate());
            // The measurement reports are stored first, then read back one by one into the
            // patient's lists.
            Utils.saveReportData(usImageView.getReportMeasure(), usImageView.getReportEllipse(), usImageView.getReportPolygon(),
                    usImageView.getReportVolumeLeft(), usImageView.getReportVolumeRight(), usImageView.getReportBladderVol(),
                    mImageView.getReportMVerticalMeasure());
            PrefrenceData p = PrefrenceData.getInstance();
            // Each per-image list gets one entry for this image, as in recordFrame and
            // addVideoToExam, so the lists grow together.
            pm.addMeasureData(p.getNewMeasureData());
            pm.addEllipseData(p.getNewEllipseData());
            pm.addPolygonData(p.getNewPolygonData());
            pm.addBladderLeftData(p.getNewBladderLeftData());
            pm.addBladderRightData(p.getNewBladderRightData());
            pm.addBladderVolumeData(p.getNewBladderVolumeData());
            pm.addMVerticalMeasureData(p.getNewMVerticalMeasureData());
            // The image fills the saved area at the view's fit scale
            float fit = Math.min((float) area.getWidth() / base.getWidth(), (float) area.getHeight() / base.getHeight());
            Utils.savePixelSpacing(uniqueProbe.LelGetDicomPixelSpacing(Probe.getDepth(), base.getWidth(), base.getHeight(),
                    Math.round(base.getWidth() * fit), Math.round(base.getHeight() * fit)));
            pm.addPixelSpacing(p.getNewPixelSpacing());
            // Rows are the area's height and columns its width.
            Utils.saveRowAndColumn(area.getHeight() + "", area.getWidth() + "");
            pm.addRowsNum(p.getNewRowsNum());
            pm.addColumnsNum(p.getNewColumnsNum());
            Utils.saveSSID(WifiControl.getConnectedSSID());
            // A still image has a frame time of "0".
            Utils.saveFrameTime("0");
            pm.addSSID(p.getNewSSID());
            pm.addFrameTime(p.getNewFrameTime());
            // The series is the mode code: 1 B, 2 M, 3 C, 4 PW, 5 PD
            Utils.saveSeries((mode.getValue() + 1) + "");
            pm.addSeries(p.getNewSeries());
            // The PW statistics text is stored with the image path for every mode.
            Utils.savePWInfo(mode, imagePath, pwInfo());
            pm.addPWInfo(p.getNewPWInfo());
            // The clean frame and the JSON below let ReviewEditActivity redraw the image with
            // editable shapes.
            Utils.saveReviewReEditImage(mode, imagePath, base, false);
            pm.addReviewReEditImage(p.getNewReviewReEditImage());
            Utils.saveReviewReEditInfo(mode, imagePath, reEditJson(mode), false);
            pm.addReviewReEditInfo(p.getNewReviewReEditInfo());
            // The appended lists are persisted for the current patient.
            patientInfo.updatePatientInfo(CurrentPatientInfo.getPatientId(), pm);
            // What the split-screen import lists (the picture, in the patient's folder: its name without
            // the time) and reads back (the clean image and its settings), in the folders of the preset's
            // type (UIFeature sets it)
            String name = new File(imagePath).getName().replace(".jpg", "");
            // Drops a trailing "_" plus 8 digits, "_" plus 6 digits: "abc_12345678_123456" becomes
            // "abc".
            String patient = name.replaceAll("_\\d{8}_\\d{6}$", "");
            // The browse list gets the saved picture with overlays, decoded from its file; the
            // import gets the clean frame.
            ScreenSplitHelper.exportBrowsePic(MainActivity2.this, BitmapFactory.decodeFile(imagePath), patient, name);
            ScreenSplitHelper.exportImportPic(MainActivity2.this, base, patient, name);
            // Folder type 0 gets the semicolon text, any other type gets the JSON; showImport
            // reads them back the same way.
            if (ScreenSplitHelper.mFolderType == 0) ScreenSplitHelper.exportImportText(MainActivity2.this, importText(mode), patient, name);
            else ScreenSplitHelper.exportImportJsonText(MainActivity2.this, reEditJson(mode), patient, name);
        }

        // -- multi-frame mode (system settings): Save records the next second of live frames, each the
        //    image area as shown, scaled to the chosen size, as one entry whose lists join the frames' values

        private MultiFrameData multiFrame;

        /**
         * Called on the UI thread for each shown frame while a clip runs. It saves the area's
         * picture into the clip and adds that frame's values to its lists.
         */
        void recordFrame() {
            FrameLayout area = findViewById(R.id.lytImage);
            Bitmap base = ((BitmapDrawable) usImageView.getDrawable()).getBitmap();
            Probe.EnumMode mode = Probe.getMode();
            PatientInfo patientInfo = new PatientInfo(getApplicationContext());
            PatientModel pm = patientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
            MultiFrameData f = multiFrame;
            // The area's parent is cast to LinearLayout, and the area's bounds in it pick the part
            // to save.
            Utils.saveMultiFrameImageWithInfo(pm, f, (LinearLayout) area.getParent(), MainActivity2.this,
                    area.getLeft(), area.getTop(), area.getWidth(), area.getHeight());
            PrefrenceData p = PrefrenceData.getInstance();
            Utils.saveImageTimeDate(System.currentTimeMillis());
            f.addItem(f.MULTI_DATE, p.getNewDate());
            f.addItem(f.MULTI_TIME, p.getNewTime());
            // The same fit as saveImage, scaled by the clip's image-size ratio.
            float fit = Math.min((float) area.getWidth() / base.getWidth(), (float) area.getHeight() / base.getHeight())
                    * Utils.ratioForMultiFrameDICOMRecordImageSize;
            f.addItem(f.MULTI_PIXEL_SPACING, uniqueProbe.LelGetDicomPixelSpacing(Probe.getDepth(), base.getWidth(), base.getHeight(),
                    Math.round(base.getWidth() * fit), Math.round(base.getHeight() * fit)));
            f.addItem(f.MULTI_SSID, WifiControl.getConnectedSSID());
            // Integer milliseconds per frame: 25 fps gives 40, and 30 fps gives 33.
            f.addItem(f.MULTI_FRAME_TIME, String.valueOf(1000 / Probe.getFPS()));
            f.addItem(f.MULTI_SERIES, (mode.getValue() + 1) + "");
            Utils.savePWInfo(mode, p.getNewImage(), pwInfo());
            f.addItem(f.MULTI_PW_Info, p.getNewPWInfo());
            // Until the clip holds at least FPS frames, about one second, nothing reaches the
            // patient record.
            if (f.getTotalFrames() < Probe.getFPS()) return;
            // Cleared first, so the following frame is not recorded into the finished clip.
            multiFrame = null;
            // Each joined list of the clip becomes a single entry in the patient's matching list.
            pm.addImage(f.getItem(f.MULTI_FRAME_IMAGES_PATH));
            pm.addImageDate(f.getItem(f.MULTI_DATE));
            pm.addImageTime(f.getItem(f.MULTI_TIME));
            pm.addPixelSpacing(f.getItem(f.MULTI_PIXEL_SPACING));
            pm.addRowsNum(f.getItem(f.MULTI_ROW_NUM));
            pm.addColumnsNum(f.getItem(f.MULTI_COL_NUM));
            pm.addSSID(f.getItem(f.MULTI_SSID));
            pm.addFrameTime(f.getItem(f.MULTI_FRAME_TIME));
            pm.addSeries(f.getItem(f.MULTI_SERIES));
            pm.addPWInfo(f.getItem(f.MULTI_PW_Info));
            // no measurements and no re-edit files of its own
            pm.addMeasureData("N");
            pm.addEllipseData("N");
            pm.addPolygonData("N");
            pm.addBladderLeftData("N");
            pm.addBladderRightData("N");
            pm.addBladderVolumeData("N");
            pm.addMVerticalMeasureData("N");
            pm.addReviewReEditImage("N");
            pm.addReviewReEditInfo("N");
            patientInfo.updatePatientInfo(CurrentPatientInfo.getPatientId(), pm);
        }

        /** What the split-screen import reads back in the bladder and split-screen presets: "Tag_value;" entries, the probe type first. */
        private ArrayList<String> importText(Probe.EnumMode mode) {
            // Layout: probe type and depth, one "AllDepth_index_value;" entry per depth, then
            // geometry, mode and mirror, then every shape's own export text.
            PresentOrPastValueHelper h = new PresentOrPastValueHelper(uniqueProbe);
            ArrayList<String> text = new ArrayList<>();
            // Each helper getter is called with an empty string, here and in reEditJson.
            text.add("ProbeType_" + h.getProbeType("") + ";Depth_" + h.getDepthValue("") + ";");
            for (int i = 0; i < h.getAllDepthValue("").length; ++i) {
                text.add("AllDepth_" + i + "_" + h.getAllDepthValue("")[i] + ";");
            }
            text.add("WidthPx_" + h.getImageWidthPxValue("") + ";HeightPx_" + h.getImageHeightPxValue("") + ";");
            text.add("OriginXPx_" + h.getOriginXPxValue("") + ";OriginYPx_" + h.getOriginYPxValue("") + ";");
            text.add("RPx_" + h.getRPxValue("") + ";Theta_" + h.getThetaValue("") + ";");
            text.add("Mode_" + mode.getValue() + ";Mirror_" + usImageView.getMirrorStatus() + ";");
            text.addAll(usImageView.getAllExportText());
            return text;
        }

        /** What ReviewEditActivity reads back: the live geometry, the body mark and every shape. */
        private ArrayList<JSONObject> reEditJson(Probe.EnumMode mode) {
            // Built once for the re-edit info and again for the import JSON in saveImage.
            PresentOrPastValueHelper h = new PresentOrPastValueHelper(uniqueProbe);
            ArrayList<JSONObject> json = new ArrayList<>();
            json.add(JsonData.getTagValue("ProbeType", h.getProbeType("") + ""));
            json.add(JsonData.getTagValue("Depth", h.getDepthValue("") + ""));
            for (int i = 0; i < h.getAllDepthValue("").length; ++i) {
                json.add(JsonData.getTagIndexValue("AllDepth", i + "", h.getAllDepthValue("")[i] + ""));
            }
            json.add(JsonData.getTagValue("WidthPx", h.getImageWidthPxValue("") + ""));
            json.add(JsonData.getTagValue("HeightPx", h.getImageHeightPxValue("") + ""));
            json.add(JsonData.getTagValue("OriginXPx", h.getOriginXPxValue("") + ""));
            json.add(JsonData.getTagValue("OriginYPx", h.getOriginYPxValue("") + ""));
            json.add(JsonData.getTagValue("RPx", h.getRPxValue("") + ""));
            json.add(JsonData.getTagValue("Theta", h.getThetaValue("") + ""));
            json.add(JsonData.getTagValue("NeedleEnhance", h.getNeedleEnhanceValue("") + ""));
            json.add(JsonData.getTagValue("NeedleAngle", h.getNeedleAngleValue("") + ""));
            json.add(JsonData.getTagValue("Mode", mode.getValue() + ""));
            json.add(JsonData.getTagValue("Mirror", usImageView.getMirrorStatus() + ""));
            json.add(JsonData.getTagValue("MirrorUpDown", usImageView.getMirrorUpDownStatus() + ""));
            BodyMarkView b = wrapper.mBodyMarkView;
            // A visible small mark writes the editor's icon, angle and geometry; otherwise "N"
            // with zeros.
            json.add(display.getVisibility() == View.VISIBLE
                    ? JsonData.getBodyMark("BodyMark", bodyMarkIcon, b.getDegress(), b.getStartPoint().x, b.getStartPoint().y,
                    b.getEndPoint().x, b.getEndPoint().y, b.getCircleCenter().x, b.getCircleCenter().y, b.getCircleRadius())
                    : JsonData.getBodyMark("BodyMark", "N", 0, 0, 0, 0, 0, 0, 0, 0));
            json.addAll(usImageView.getAllExportJsonAnnotate());
            json.addAll(usImageView.getAllExportJsonMeasure());
            json.addAll(usImageView.getAllExportJsonEllipse());
            json.addAll(usImageView.getAllExportJsonArrow());
            json.addAll(usImageView.getAllExportJsonMark());
            json.addAll(usImageView.getAllExportJsonAngle());
            json.addAll(usImageView.getAllExportJsonPolygon());
            // The part ID is written twice, under DefpartIdx and under PresetPartId.
            json.add(JsonData.getTagValue("DefpartIdx", partId + ""));
            json.add(JsonData.getTagValue("RealProbeType", Probe.getRealProbeType() + ""));
            json.add(JsonData.getTagValue("PresetPartId", partId + ""));
            json.add(JsonData.getTagValue("PresetInfo", String.valueOf(spinnerPreset.getSelectedItem())));
            json.add(JsonData.getTagValue("DepthInfo", txtDepth.getText().toString()));
            json.add(JsonData.getTagValue("GainInfo", txtGain.getText().toString()));
            // The rest of the image information Re-edit shows, from the live probe
            String[] miTi = new String[2];
            Probe.mUIFeature.getMiTi(mode.getValue(), miTi);
            json.add(JsonData.getTagValue("TransducerInfo", getString(R.string.scan_info_tx, Probe.getFreq())));
            json.add(JsonData.getTagValue("DRInfo", getString(R.string.scan_info_dr, uniqueProbe.getDr())));
            json.add(JsonData.getTagValue("RxInfo", getString(R.string.scan_info_rx, Probe.getRxFreq())));
            json.add(JsonData.getTagValue("TiInfo", getString(R.string.scan_info_ti, miTi[1])));
            json.add(JsonData.getTagValue("MiInfo", getString(R.string.scan_info_mi, miTi[0])));
            json.add(JsonData.getTagValue("VoltageInfo", getString(R.string.scan_info_voltage, uniqueProbe.getVoltageLevel())));
            json.add(JsonData.getTagValue("GrayMapInfo", getString(R.string.scan_info_gray_map, uniqueProbe.getGrayMap())));
            json.add(JsonData.getTagValue("CompoundInfo", getString(R.string.scan_info_compound, uniqueProbe.getCompoundNumBmode())));
            json.add(JsonData.getTagValue("BeamformInfo", getString(R.string.scan_info_beamform, uniqueProbe.getBeamformMethod())));
            return json;
        }
    }

    // ---- screen recording and split-screen import ----

    private ScreenRecordUtils screenRecordUtils;
    /**
     * Held between requestMediaProjection and onActivityResult.
     */
    private ScreenRecordUtils.RequestMediaProjectionCallback projectionCallback;

    private void bindRecordAndImport() {
        // This activity is both the context and the callback for permissions, the projection
        // request and status changes.
        screenRecordUtils = new ScreenRecordUtils(this, this);
        // Recording starts with an empty string argument.
        findViewById(R.id.btnRecord).setOnClickListener(v -> screenRecordUtils.startRecordScreen(""));
        findViewById(R.id.btnImport).setOnClickListener(v -> {
            // Read in onResume, which then calls showImport.
            Probe.intentBrowseActivity = true;
            // The dual-screen flag of the preset goes along to the browser.
            startActivity(new Intent(this, BrowseFileActivity.class)
                    .putExtra("NormalDualScreen", Probe.mUIFeature.isNormalDualScreen()));
        });
    }

    @Override
    public void requestMediaProjection(Intent intent, ScreenRecordUtils.RequestMediaProjectionCallback callback) {
        // The callback is stored before the system's capture request is launched, since the answer
        // arrives in onActivityResult.
        projectionCallback = callback;
        startActivityForResult(intent, ScreenRecordUtils.REQUEST_MEDIA_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a refused capture, are ignored.
        if (requestCode != ScreenRecordUtils.REQUEST_MEDIA_PROJECTION || resultCode != RESULT_OK) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The projection must be taken inside a foreground service; it calls resultQ then
            CaptureScreenService.callback = projectionCallback;
            startForegroundService(new Intent(this, CaptureScreenService.class)
                    .putExtra(CaptureScreenService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(CaptureScreenService.EXTRA_RESULT_DATA, data));
        } else {
            // Before Android 10, the result goes straight to the callback.
            projectionCallback.result(resultCode, data);
        }
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, Intent permData, ScreenRecordUtils.RequestMediaProjectionCallback callback) {
        // Passes the permissions and request code to the Activity method of the same name.
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void screenRecordStatusChanged(boolean isRecording, String savePath) {
        // The status may come from another thread; the button and exam update run on the UI
        // thread.
        runOnUiThread(() -> {
            ((Button) findViewById(R.id.btnRecord)).setText(isRecording ? R.string.scan_record_stop : R.string.scan_record);
            // A stop with a saved path adds the video to the exam; a start or a missing path adds
            // nothing.
            if (!isRecording && savePath != null) addVideoToExam(savePath);
        });
    }

    /** A finished recording becomes an entry of the current exam, with the per-image lists' blanks. */
    private void addVideoToExam(String path) {
        // Adds one entry to each per-image list: "N" for data, "0_0" spacing, 0 rows and columns,
        // and series "100", outside the image series 1 to 5.
        PatientInfo patientInfo = new PatientInfo(this);
        PatientModel pm = patientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
        Utils.saveImageTimeDate(System.currentTimeMillis());
        pm.addImage(path);
        pm.addImageTime(PrefrenceData.getInstance().getNewTime());
        pm.addImageDate(PrefrenceData.getInstance().getNewDate());
        pm.addMeasureData("N");
        pm.addEllipseData("N");
        pm.addPolygonData("N");
        pm.addBladderLeftData("N");
        pm.addBladderRightData("N");
        pm.addBladderVolumeData("N");
        pm.addMVerticalMeasureData("N");
        pm.addPixelSpacing("0_0");
        pm.addRowsNum("0");
        pm.addColumnsNum("0");
        pm.addSSID(WifiControl.getConnectedSSID());
        pm.addFrameTime("0");
        pm.addSeries("100");
        pm.addPWInfo("N");
        pm.addReviewReEditImage("N");
        pm.addReviewReEditInfo("N");
        patientInfo.updatePatientInfo(CurrentPatientInfo.getPatientId(), pm);
    }

    /** Back from BrowseFileActivity: the picked image beside the live one, its measurements redrawn. */
    private void showImport() {
        // Cleared first so that a later resume does not run the import again.
        Probe.intentBrowseActivity = false;
        // A nonzero value is a string resource ID, shown once and reset.
        if (Probe.CannotImport != 0) {
            CommonUtils.showToast(this, getString(Probe.CannotImport), Toast.LENGTH_LONG);
            Probe.CannotImport = 0;
        } else if (Probe.screenSplitImportImg != null) {
            UsImageView importView = findViewById(R.id.usImageViewImport);
            PresentOrPastValueHelper helper = new PresentOrPastValueHelper(uniqueProbe);
            // The import view is set up as a split screen with a helper, and its depth side is not
            // touchable.
            importView.init(this, uniqueProbe, "SCREEN_SPLIT", helper);
            importView.setDepthSide_Touch(false);
            importView.setImageBitmap(Probe.screenSplitImportImg);
            // The format follows the folder type, as saveImage exported it.
            if (ScreenSplitHelper.mFolderType == 0) helper.redrawImportImgMeasureAndAnnotate(Probe.screenSplitImportText, importView);
            else helper.redrawImportImgJsonMeasureAndAnnotate(Probe.screenSplitImportJsonText, importView);
            importView.setVisibility(View.VISIBLE);
            importView.reDraw();
        }
        // Cleared in both branches, so each pick is shown only once.
        Probe.screenSplitImportImg = null;
    }

    /**
     * Empty tracking methods, so each listener above overrides only onProgressChanged.
     */
    private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
