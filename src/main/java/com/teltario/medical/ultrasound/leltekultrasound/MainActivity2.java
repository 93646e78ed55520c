package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MVentricleMeasure;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MultiSeekBar;
import com.teltario.medical.ultrasound.viewer.WifiControl;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.teltario.medical.ultrasound.viewer.model.SetInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The scan screen, opened by the start screen when loading reaches 100 %. It takes over the probe's
 * scan and info events (the start screen stays its system listener), loads the probe's properties,
 * applies the exam preset, starts scanning and shows the live image with its controls. Leaving,
 * a lost link, a flat battery or an overheated probe release the probe and return to the start
 * screen with the Probe fields it reads.
 */
public class MainActivity2 extends AppCompatActivity implements Probe.ScanListener, Probe.InfoListener,
        MImageView.CommonCallback, MultiSeekBar.TGCCallback {

    private Probe uniqueProbe;
    private UsImageView usImageView;
    private MImageView mImageView;
    private MultiSeekBar tgcBar;
    private TextView txtScanTitle, txtDepth, txtGain;
    private ImageView imgBattery, imgTemperature;
    private Button btnFreeze;
    private Button[] modeButtons;
    private SeekBar seekBarGain, seekBarCine;
    private Spinner spinnerPreset;
    private Bitmap pwBmp;
    private int partId, settingId, pwIndex;
    private boolean[] modeAllow = {true, true, true, true, true};
    private volatile boolean leaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        uniqueProbe = DeviceConnActivity.uniqueProbe;

        // Preset calls read both; the start screen never sets them
        Probe.prefs = Probe.activityPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Not setSystemListener: that would initialise the kernel again
        Probe.setScanListener(this);
        Probe.setInfoListener(this);
        try {
            Probe.loadProbeProperties_V();
            Probe.setProbe();
        } catch (IOException e) {
            leave(R.string.scan_link_lost, true);
            return;
        }
        // Builds the preset list the start screen dropped, before any preset is applied
        uniqueProbe.getPresetCount();
        if (Probe.restorePreset) {
            partId = Probe.restoreDBPartID;
            settingId = uniqueProbe.getPartSettingID(partId);
            uniqueProbe.setProbeByPresetID(settingId);
        } else {
            String[] preset = uniqueProbe.applyLelDefaultSetting().split(",");
            partId = Integer.parseInt(preset[0]);
            settingId = Integer.parseInt(preset[preset.length - 1]);
        }
        Probe.mUIFeature.setId_PresetPartID(partId);

        bindViews();
        Probe.startScan();
        if (Probe.restorePreset && Probe.restoreMode != null && Probe.restoreMode != Probe.EnumMode.MODE_B) {
            switchMode(Probe.restoreMode.getValue());
        }
    }

    private void bindViews() {
        txtScanTitle = findViewById(R.id.txtScanTitle);
        imgBattery = findViewById(R.id.imgBattery);
        imgTemperature = findViewById(R.id.imgTemperature);
        usImageView = findViewById(R.id.usImageView);
        usImageView.init(this, uniqueProbe, "", Probe.presentOrPastValueHelper);
        mImageView = findViewById(R.id.mImageView);
        mImageView.init(this, uniqueProbe);
        mImageView.initCallback2(this);

        btnFreeze = findViewById(R.id.btnFreeze);
        btnFreeze.setOnClickListener(v -> {
            if (uniqueProbe.isLive()) Probe.stopScan();
            else Probe.startScan();
        });
        seekBarCine = findViewById(R.id.seekBarCine);
        seekBarCine.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showCineFrame(progress);
            }
        });

        modeButtons = new Button[]{findViewById(R.id.btnModeB), findViewById(R.id.btnModeM),
                findViewById(R.id.btnModeC), findViewById(R.id.btnModePW), findViewById(R.id.btnModePD)};
        for (int i = 0; i < modeButtons.length; i++) {
            final int mode = i;
            modeButtons[i].setOnClickListener(v -> switchMode(mode));
        }

        txtDepth = findViewById(R.id.txtDepth);
        findViewById(R.id.btnDepthMinus).setOnClickListener(v -> stepDepth(-1));
        findViewById(R.id.btnDepthPlus).setOnClickListener(v -> stepDepth(1));
        txtGain = findViewById(R.id.txtGain);
        seekBarGain = findViewById(R.id.seekBarGain);
        seekBarGain.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Probe.setGain(progress);
                txtGain.setText(getString(R.string.scan_gain, progress));
            }
        });
        tgcBar = findViewById(R.id.tgcBar);
        tgcBar.initCallBack(this);
        findViewById(R.id.btnCentreLine).setOnClickListener(v -> usImageView.toggleCenterLine());
        findViewById(R.id.btnFit).setOnClickListener(v -> usImageView.fitImage());

        spinnerPreset = findViewById(R.id.spinnerPreset);
        List<String> titles = new ArrayList<>();
        int selected = 0;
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
        spinnerPreset.setSelection(selected, false);
        spinnerPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SetInfo si = uniqueProbe.getPresetInfo(position);
                if (si.partId != partId || si.settingId != settingId) applyPreset(si);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.btnPatient).setOnClickListener(v -> {
            Intent intent = new Intent(this, PatientActivity.class);
            intent.putExtra("From_MainActivity2", true);
            startActivity(intent);
        });
        findViewById(R.id.btnDicom).setOnClickListener(v -> {
            // Opened from here the DICOM screen offers End Exam
            SavedExamActivity.isFromSavedExamActivityPage = false;
            Intent intent = new Intent(this, SendDicomServerActivity.class);
            Bundle b = new Bundle();
            b.putString("Re_SSID", WifiControl.getConnectedSSID());
            intent.putExtras(b);
            startActivity(intent);
        });
        showModes();
        showParams();
        showLive(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Probe.setExitTimmer(this, Probe.TIMMER_OFF);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PatientActivity updates it when the patient is edited
        if (txtScanTitle != null) txtScanTitle.setText(Probe.AlertScanTitle);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Arms only when no activity of the app is started any more
        if (!leaving) Probe.setExitTimmer(this, Probe.TIMMER_ON);
    }

    @Override
    protected void onDestroy() {
        if (mImageView != null) mImageView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        leave(R.string.scan_disconnected, false);
    }

    // ---- controls ----

    private void switchMode(int mode) {
        switch (mode) {
            case 0: Probe.switchToBMode(); break;
            case 1: Probe.switchToMMode(); break;
            case 2: Probe.switchToCMode(); break;
            case 3: Probe.switchToPwMode(true); break;
            default: Probe.switchToPdMode(); break;
        }
    }

    private void stepDepth(int step) {
        Float[] depths = uniqueProbe.getAllDepth();
        float depth = Probe.getDepth();
        int i = 0;
        while (i < depths.length - 1 && depths[i] < depth) i++;
        i = Math.max(0, Math.min(depths.length - 1, i + step));
        Probe.setDepth(depths[i]);
        showParams();
    }

    private void applyPreset(SetInfo si) {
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
            modeButtons[i].setEnabled(Probe.featureEnable[i] && modeAllow[i]);
            modeButtons[i].setBackgroundColor(Probe.getMode().getValue() == i ? Color.rgb(0, 150, 136)
                    : modeButtons[i].isEnabled() ? Color.DKGRAY : Color.rgb(40, 40, 40));
        }
        int mode = Probe.getMode().getValue();
        boolean strip = mode == Probe.EnumMode.MODE_M.getValue() || mode == Probe.EnumMode.MODE_PW.getValue();
        mImageView.setVisibility(strip ? View.VISIBLE : View.GONE);
        mImageView.SetTrueMmode(mode == Probe.EnumMode.MODE_M.getValue());
        usImageView.setMLineMode(strip ? Probe.getMode() : null);
    }

    private void showParams() {
        txtDepth.setText(getString(R.string.scan_depth, Probe.getDepth()));
        int gain = uniqueProbe.getGain();
        txtGain.setText(getString(R.string.scan_gain, gain));
        seekBarGain.setProgress(gain);
        float[] tgc = uniqueProbe.getTgcArray();
        for (int i = 0; i < tgcBar.getTGCNumber(); i++) {
            tgcBar.setProgress(i, tgc[i * tgc.length / tgcBar.getTGCNumber()]);
        }
    }

    private void showLive(boolean live) {
        btnFreeze.setText(live ? R.string.scan_freeze : R.string.scan_unfreeze);
        btnFreeze.setBackgroundColor(live ? Color.rgb(21, 101, 192) : Color.rgb(230, 120, 0));
        seekBarCine.setVisibility(live ? View.GONE : View.VISIBLE);
        if (!live) {
            int count = uniqueProbe.getCineBufferSize();
            seekBarCine.setMax(Math.max(0, count - 1));
            seekBarCine.setProgress(Math.max(0, count - 1));
        }
    }

    private void showCineFrame(int idx) {
        if (uniqueProbe.isLive() || idx >= uniqueProbe.getCineBufferSize()) return;
        Bitmap bmp = Bitmap.createBitmap(Probe.LelGetCineWidth(idx), uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI(),
                Bitmap.Config.ARGB_8888);
        Probe.LelGetCinebufferImage(idx, bmp, false);
        usImageView.setImageBitmap(bmp);
    }

    @Override
    public void updateTGCValue(HashMap<Integer, Float> map) {
        float[] tgc = new float[tgcBar.getTGCNumber()];
        for (int i = 0; i < tgc.length; i++) tgc[i] = map.get(i);
        Probe.setTgcArray(tgc);
    }

    /** Stops and releases the probe, records what the start screen reads, and returns there. */
    private void leave(int alert, boolean linkLost) {
        if (leaving) return;
        leaving = true;
        String ssid = WifiControl.getConnectedSSID();
        Probe.stopScan();
        Probe.ResetTableLoad();
        Probe.LelReleaseJniRes();
        Probe.restoreSSID = ssid;
        Probe.restorePreset = true;
        Probe.restoreDBPartID = partId;
        Probe.restoreDefpart = settingId;
        Probe.restoreMode = Probe.getMode();
        Probe.restorePresetAllow = modeAllow;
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
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // ---- scan events (on the probe's thread) ----

    @Override
    public void onNewFrameReady() {
        if (leaving) return;
        final Bitmap bmp = Bitmap.createBitmap(uniqueProbe.LelGetDisplayBufferWidthWithZoomJNI(),
                uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI(), Bitmap.Config.ARGB_8888);
        Probe.LelGetDisplayBufferWithZoomJNI(bmp);
        // M mode has no event of its own: its strip comes with each frame
        final Bitmap strip = Probe.getMode() == Probe.EnumMode.MODE_M ? stripImage() : null;
        runOnUiThread(() -> {
            if (leaving) return;
            usImageView.setImageBitmap(bmp);
            if (strip != null) showStrip(strip);
        });
    }

    @Override
    public void onNewPWmodeReady() {
        if (leaving) return;
        final Bitmap strip = stripImage();
        runOnUiThread(() -> {
            if (!leaving) showStrip(strip);
        });
    }

    private Bitmap stripImage() {
        Bitmap bmp = Bitmap.createBitmap(uniqueProbe.LelGetPWBufferMax(), uniqueProbe.LelgetPWbufferSize(),
                Bitmap.Config.ARGB_8888);
        uniqueProbe.LelGetPWbufferImage(bmp);
        return bmp;
    }

    private void showStrip(Bitmap strip) {
        pwBmp = strip;
        mImageView.setPWBitmap(strip);
        // the strip is stretched over the view, so its middle row is the view's
        mImageView.setPWBsaeline(mImageView.getHeight() / 2);
        mImageView.setImageBitmap(strip);
    }

    @Override
    public void onModeSwitched(Probe.EnumMode mode) {
        uniqueProbe.setMode(mode);
        runOnUiThread(() -> {
            if (!leaving) showModes();
        });
    }

    @Override
    public void onScanStarted() {
        runOnUiThread(() -> {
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
            if (!leaving) txtDepth.setText(getString(R.string.scan_depth, depth));
        });
    }

    @Override
    public void onDefineFuncSet(Integer newDefineFuncionId, Float newDefineFuncionValue, String defineFuncionName) {
        if ("ON_PRESET_APPLY".equals(defineFuncionName)) {
            Probe.isPresetApplyGoing = false;
        }
    }

    @Override
    public void onConnectionError() {
        runOnUiThread(() -> leave(R.string.scan_link_lost, true));
    }

    // ---- info events ----

    @Override
    public void onBatteryLevelChanged(int newBatteryLevel) {
        runOnUiThread(() -> imgBattery.setImageResource(BatteryControl.batteryLevel(newBatteryLevel)));
    }

    @Override
    public void onBatteryLevelTooLow(int newBatteryLevel) {
        runOnUiThread(() -> leave(R.string.status_battery_level_toolow, false));
    }

    @Override
    public void onTemperatureChanged(int newTempDegree) {
        runOnUiThread(() -> imgTemperature.setImageResource(TemperatureControl.temperatureLevel(newTempDegree)));
    }

    @Override
    public void onTemperatureOverHeated(int newTempDegree) {
        runOnUiThread(() -> leave(R.string.status_probe_over_heat, false));
    }

    // ---- M/PW strip ----

    @Override
    public void UIStatusChanged(int code, float[] values) {
        // A drag over the frozen PW strip scrolls through the PW buffer
        pwIndex = Math.max(0, pwIndex + (int) values[0]);
        if (pwBmp != null && uniqueProbe.LelGetPWEnvImage(pwBmp, pwIndex, false)) mImageView.invalidate();
    }

    @Override
    public void MVentricleValue(MVentricleMeasure.Entity data) {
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

    private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
