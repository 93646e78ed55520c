/*
 * Stand-in for the probe's scanning side (the native kernel behind LelJNI once the probe is
 * connected): its parameters, option lists and properties for its probe type, its exam presets,
 * the scan thread that makes frames, the display, cine and M/PW strip buffers, and the battery and
 * temperature reports. Frames are a plain synthetic image computed from the current depth, gain,
 * TGC and mode, in the geometry the app reads its scale from. ShadowLelJNI hands the scanning
 * natives to it; events go out through ProbeStandIn.
 */
package com.bradatra.leltekultrasound;

import android.graphics.Bitmap;

import com.teltario.medical.ultrasound.utils.CommonId.ParamId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeScan {

    static final int MODE_B = 0, MODE_M = 1, MODE_C = 2, MODE_PW = 3, MODE_PD = 4, SYS = -1;
    /** The strip keeps the image's rows (the app scales it as the B image) and HISTORY columns. */
    static final int HEIGHT = 512, STRIP_W = 400, STRIP_H = HEIGHT, HISTORY = 4 * STRIP_W, CINE_MAX = 64;
    /** Frames a second; each frame in M or PW mode adds one strip column. */
    public static final int FPS = 20;
    /** A linear array's width: 128 elements at the 0.3 mm pitch (property 0 and 1). */
    static final float APERTURE_CM = 3.84f;

    /**
     * The probe models, by type (the probe's name's second field read as hex, as the app reads
     * it): radius in cm (0 for a linear array), fan angle in radians, B frequencies in MHz, and
     * needle enhancement (the types UIFeature.isNeedleEnhanceUse marks). Another type is convex.
     */
    static final Object[][] MODELS = {
            {0x47, 4f, 1f, new float[]{2.5f, 3.5f, 5f}, false},
            {0x48, 0f, 0f, new float[]{7.5f, 10f, 12f}, false},
            {0x49, 0f, 0f, new float[]{7.5f, 10f, 12f}, true},
            {0x501, 0f, 0f, new float[]{7.5f, 10f, 12f}, true},
            {0x21, 0.5f, 1.4f, new float[]{2f, 3f, 4f}, false},
    };

    /**
     * The presets of every probe model, as the preset database holds them (the app keeps its
     * probe's): type, partId (the ids UIFeature tests), settingId (the defaults of
     * applyLelDefaultSetting), title, depth, gain, frequency.
     */
    static final Object[][] PRESETS = {
            {0x47, 4700, 47100, "Abdomen", 16f, 50f, 3.5f},
            {0x47, 4706, 47106, "OB Mid-Late", 14f, 60f, 3.5f},
            {0x47, 4703, 47103, "Kidney", 10f, 40f, 5f},
            {0x47, 4708, 47108, "OB Early", 8f, 55f, 5f},
            {0x47, 4783, 47183, "Bladder", 12f, 45f, 2.5f},
            {0x48, 4817, 4817, "Carotid", 4f, 50f, 10f},
            {0x48, 4815, 4815, "MSK", 6f, 55f, 7.5f},
            {0x48, 4811, 4811, "Vascular", 4f, 45f, 12f},
            {0x48, 4884, 4884, "Split Screen", 6f, 50f, 10f},
            {0x49, 4917, 49117, "Carotid", 4f, 50f, 10f},
            {0x49, 4915, 49115, "MSK", 6f, 55f, 7.5f},
            {0x49, 4911, 49111, "Vascular", 4f, 45f, 12f},
            {0x49, 4984, 49184, "Split Screen", 6f, 50f, 10f},
            {0x501, 5017, 50117, "Carotid", 4f, 50f, 10f},
            {0x501, 5015, 50115, "MSK", 6f, 55f, 7.5f},
            {0x501, 5011, 50111, "Vascular", 4f, 45f, 12f},
            {0x501, 5020, 50120, "Ocular", 4f, 40f, 12f},
            {0x501, 5084, 50184, "Split Screen", 6f, 50f, 10f},
            {0x21, 2104, 2104, "Cardiac", 16f, 55f, 3f},
    };

    private final ProbeStandIn device;
    private final Map<Integer, Float> params = new HashMap<>();
    private final Map<Integer, float[]> lists = new HashMap<>();
    float[] tgc = {.5f, .5f, .5f, .5f, .5f, .5f, .5f, .5f, .5f, .5f, .5f, .5f};
    public volatile int mode = MODE_B;
    public volatile boolean live;
    private Thread thread;
    private long startedAt;
    private int frameNo;
    private final List<Frame> cine = new ArrayList<>();
    /** The strip's last HISTORY columns, column after column (column c at c % HISTORY). */
    private final int[] strip = new int[HISTORY * STRIP_H];
    private int stripColumn;
    /** This probe's row of MODELS. */
    private Object[] model;
    /** The display buffer holds one frame: a new frame is announced once the last one was read. */
    private volatile boolean framePending;
    public volatile float scanLineM = 63, scanLinePW = .5f, depthPW = .5f;
    /** SYS_FEATURE_TYPE_ARRAY: above 0 enables; 0-4 the modes B, M, C, PW, PD, 31 DICOM. */
    public final float[] features = new float[32];
    /** Battery in percent (400 + percent while charging) and temperature in degrees C. */
    public volatile int battery = 80, temperature = 35;

    /** What a frame was made from, kept so cine frames can be drawn again. */
    private static class Frame {
        int no, mode;
        float depth, gain;
        float[] tgc;
    }

    ProbeScan(ProbeStandIn device) {
        this.device = device;
        for (int i = 0; i < 5; i++) features[i] = 1;
        features[31] = 1;
        lists.put(key(SYS, ParamId.SYS_FEATURE_TYPE_ARRAY.getValue()), features);
        list(ParamId.PARAM_FREQ_THI, 4f, 5f);
        // B, THI, C and PW receive lists, each closed by a negative value
        list(ParamId.PARAM_FREQ_RX, 2.5f, 3.5f, 5f, -1, 4f, 5f, -1, 3f, -1, 3f);
        list(ParamId.PARAM_DEPTH, 4, 6, 8, 10, 12, 14, 16, 18, 20, 24);
        list(ParamId.PARAM_ENHANCEMENT, 0, 1, 2, 3);
        list(ParamId.PARAM_PRF, 1, 2, 3, 4, 5, 6);
        list(ParamId.PARAM_CYCLE_NUM, 1, 2, 3);
        list(ParamId.PARAM_COMPOUND_NUM, 1, 3);
        list(ParamId.PARAM_FRAME_RATE, 5, 10, 15, 20, 25, 30, 35, 40);
        list(ParamId.PARAM_COLOR_ANGLE, -8, -4, 0, 4, 8);
        list(ParamId.PARAM_COLOR_SENSITIVITY, 1, 2, 3, 4, 5);
        list(ParamId.PARAM_COLOR_NOISE, 1, 2, 3, 4);
        list(ParamId.PARAM_SCAN_LINES, 128, 256);
        list(ParamId.PARAM_WALL_FILTER, 1, 2, 3);
        list(ParamId.PARAM_GATE_NUM_PW, 4, 8, 16);
        list(ParamId.PARAM_DECIMATION, 2, 4, 8);
        list(ParamId.PARAM_ENSEMBLE_PW, 4, 8, 16);
        list(ParamId.SYS_JPEG_ENCODE_QUALITY, 50, 70, 90);
        list(ParamId.SYS_FREEZE_TIMER, 1, 3, 5, 10);
        list(ParamId.PARAM_MULTI_FOCUS_POINT, 2, 4, 6);
        set(ParamId.PARAM_FREQ, 3.5f);
        set(ParamId.PARAM_FREQ_RX, 3.5f);
        set(ParamId.PARAM_DEPTH, 16);
        set(ParamId.PARAM_GAIN, 50);
        set(ParamId.PARAM_DR, 60);
        set(ParamId.PARAM_GRAY_MAP, 2);
        set(ParamId.PARAM_ENHANCEMENT, 1);
        set(ParamId.PARAM_PRF, 4);
        set(ParamId.PARAM_CYCLE_NUM, 2);
        set(ParamId.PARAM_COMPOUND_NUM, 1);
        set(ParamId.PARAM_FRAME_RATE, FPS);
        set(ParamId.PARAM_PERSISTENCE, 1);
        set(ParamId.PARAM_COLOR_SENSITIVITY, 3);
        set(ParamId.PARAM_COLOR_NOISE, 2);
        set(ParamId.PARAM_SCAN_LINES, 128);
        set(ParamId.PARAM_FOCUS_BMODE, 1);
        set(ParamId.PARAM_VOLTAGE, 1);
        set(ParamId.PARAM_WALL_FILTER, 2);
        set(ParamId.PARAM_GATE_NUM_PW, 8);
        set(ParamId.PARAM_ENSEMBLE_PW, 8);
        set(ParamId.SYS_JPEG_ENCODE_QUALITY, 90);
        set(ParamId.SYS_FREEZE_TIMER, 5);
        params.put(key(MODE_PW, ParamId.PARAM_DECIMATION.getValue()), 4f);
        // M mode's PRF is the strip's column rate
        params.put(key(MODE_M, ParamId.PARAM_PRF.getValue()), (float) FPS);
        lists.put(key(MODE_M, ParamId.PARAM_PRF.getValue()), new float[]{FPS});
        setModel();
    }

    /** The probe's type: its name's second field read as hex (ProbeListAdapter's field). */
    int type() {
        return Integer.parseInt(device.ssid.split("-")[1], 16);
    }

    /** Takes on the model of its type: geometry, B frequencies and the needle lists. */
    synchronized void setModel() {
        model = MODELS[0];
        for (Object[] m : MODELS) if ((Integer) m[0] == type()) model = m;
        boolean needle = (Boolean) model[4];
        lists.put(ParamId.PARAM_FREQ.getValue(), (float[]) model[3]);
        lists.put(ParamId.PARAM_NEEDLE_ANGLE.getValue(), needle ? new float[]{15, 30, 45} : new float[0]);
        lists.put(ParamId.PARAM_NEEDLE_GAIN.getValue(), needle ? new float[]{1, 2, 3} : new float[0]);
        set(ParamId.PARAM_NEEDLE_ANGLE, needle ? 15 : 0);
        set(ParamId.PARAM_NEEDLE_GAIN, needle ? 1 : 0);
        set(ParamId.SYS_PROBE_ANGLE, (Float) model[2]);
    }

    private static int key(int mode, int id) {
        return mode * 100000 + id;
    }

    private void list(ParamId id, float... values) {
        lists.put(id.getValue(), values);
    }

    private void set(ParamId id, float value) {
        params.put(id.getValue(), value);
    }

    // ---- properties and parameters ----

    float property(int prop) {
        switch (prop) {
            case 0: return 0.3f;           // pitch, mm
            case 1: return 128;            // elements
            case 2: return radiusCm() * 10; // radius, mm (0: a linear probe)
            case 3: return 40;             // tx sampling, MHz
            case 4: return 40;             // rx sampling, MHz
            default: return 0;             // rx frequency shift
        }
    }

    synchronized float getParam(int mode, int id) {
        if (mode == MODE_B && id == ParamId.PARAM_DECIMATION.getValue()) {
            return (int) (depth() * 2);    // decimation follows the depth
        }
        Float v = params.get(key(mode, id));
        if (v == null) v = params.get(id);
        return v == null ? 0 : v;
    }

    synchronized float[] getParamArray(int mode, int id) {
        if (id == ParamId.PARAM_TGC_ARRAY.getValue()) return tgc.clone();
        float[] v = lists.get(key(mode, id));
        if (v == null) v = lists.get(id);
        return v != null ? v.clone() : new float[]{getParam(mode, id)};
    }

    void setParam(int mode, int id, float value) {
        synchronized (this) {
            params.put(key(mode, id), value);
            if (mode == MODE_B || id >= ParamId.SYS_MENU_ADV_ON.getValue()) params.put(id, value);
        }
        int event = setEvent(mode, id);
        if (event != 0) device.sendScan(event, value);
    }

    /** The ON_*_SET event the kernel answers a parameter with, or 0. */
    private static int setEvent(int mode, int id) {
        ParamId p = null;
        for (ParamId q : ParamId.values()) if (q.getValue() == id) p = q;
        if (p == null) return 0;
        switch (p) {
            case PARAM_DEPTH: return LelJNI.ON_DEPTH_SET;
            case PARAM_FREQ: return LelJNI.ON_FREQ_SET;
            case PARAM_PRF: return LelJNI.ON_COLORPRF_SET;
            case PARAM_COLOR_SENSITIVITY: return LelJNI.ON_COLORSENSITIVITY_SET;
            case PARAM_COLOR_ANGLE: return LelJNI.ON_COLORANGLE_SET;
            case PARAM_COLOR_NOISE: return LelJNI.ON_COLORNOISE_SET;
            case PARAM_WALL_FILTER: return LelJNI.ON_COLORWALLFILTER_SET;
            case PARAM_COMPOUND_NUM: return LelJNI.ON_COMPOUNDNUMBMODE_SET;
            case PARAM_CYCLE_NUM:
                return mode == MODE_B ? LelJNI.ON_CYCLENUMBMODE_SET
                        : mode == MODE_PW ? LelJNI.ON_CYCLENUMPWMODE_SET : LelJNI.ON_CYCLENUMCMODE_SET;
            case SYS_FREEZE_TIMER: return LelJNI.ON_FREEZETIMER_SET;
            case PARAM_FRAME_RATE: return mode == MODE_B ? LelJNI.ON_FRAMERATEBMODE_SET : LelJNI.ON_FRAMERATECMODE_SET;
            case PARAM_DECIMATION: return LelJNI.ON_DECIMATION_PW_SET;
            case PARAM_GATE_NUM_PW: return LelJNI.ON_GATE_PW_SET;
            case PARAM_ENSEMBLE_PW: return LelJNI.ON_ENSEMBLE_PW_SET;
            case PARAM_SCAN_LINES: return LelJNI.ON_SCANLINESBMODE_SET;
            case PARAM_VOLTAGE: return LelJNI.ON_VOLTAGE_SET;
            default: return 0;
        }
    }

    void setTgc(float[] values, int count) {
        synchronized (this) {
            tgc = new float[12];
            for (int i = 0; i < 12; i++) tgc[i] = values[Math.min(i, count - 1)];
        }
        device.sendScan(LelJNI.ON_TGCTABLEBMODE_SET, count);
    }

    void setScanlineM(int line) {
        scanLineM = line;
        device.sendScan(LelJNI.ON_SCANLINEMMODE_SET, line);
    }

    void setScanlinePW(float percentage) {
        scanLinePW = percentage;
        device.sendScan(LelJNI.ON_SCANLINEPWMODE_SET, percentage);
    }

    // ---- presets ----

    String[] presetOptions() {
        String[] out = new String[PRESETS.length * 5];
        for (int i = 0; i < PRESETS.length; i++) {
            out[i * 5] = "" + PRESETS[i][1];
            out[i * 5 + 1] = "" + PRESETS[i][0];
            out[i * 5 + 2] = "" + PRESETS[i][2];
            out[i * 5 + 3] = (String) PRESETS[i][3];
            out[i * 5 + 4] = "preset_abdomen.png";
        }
        return out;
    }

    /** The preset's 66 setting values in PreSettings.DB_SettingsParas order; the kernel applies it. */
    float[] settingParams(int settingId) {
        Object[] p = PRESETS[0];
        for (Object[] q : PRESETS) if ((Integer) q[2] == settingId) p = q;
        float[] v = new float[66];
        int i = 0;
        float freq = (Float) p[6];
        v[i++] = (Float) p[4]; v[i++] = freq; v[i++] = 5f; v[i++] = (Float) p[5]; v[i++] = 50;
        v[i++] = 1; v[i++] = 60; v[i++] = 2; v[i++] = 1; v[i++] = 20; v[i++] = 2; v[i++] = 2; v[i++] = 0;
        for (int t = 0; t < 12; t++) v[i++] = 50;
        // the receive frequency (the fourth) is the preset's: the app applies the pair when it is set
        float[] rest = {128, 1, 1, freq, 10, 2, 2, 4, 3, 0, 1, 0, 0, 0, 0, 2, 3, 3, 0, 0, 4, 2, 4, 8, 0, 8,
                1, 1, 7.9f, 0, 50, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(rest, 0, v, i, rest.length);
        device.sendScan(LelJNI.ON_PRESET_APPLY, settingId);
        return v;
    }

    // ---- scanning ----

    synchronized void start() {
        if (live) return;
        live = true;
        startedAt = System.currentTimeMillis();
        framePending = false;
        device.sendScan(LelJNI.ON_SCAN_STARTED, 0);
        thread = new Thread(this::scan, "probe-scan");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        if (!live) return;
        live = false;
        device.sendScan(LelJNI.ON_SCAN_STOPPED, 0);
    }

    void switchMode(int newMode) {
        mode = newMode;
        device.sendScan(LelJNI.ON_MODE_SWITCHED, newMode);
    }

    private void scan() {
        while (ProbeStandIn.get().scan == this) {
            int no;
            synchronized (this) {
                // checked under the lock that stop() takes, so no frame follows ON_SCAN_STOPPED
                if (!live) return;
                // the freeze timer: scanning stops by itself after that many minutes
                if (System.currentTimeMillis() - startedAt > 60000L * (long) getParam(MODE_B, ParamId.SYS_FREEZE_TIMER.getValue())) {
                    stop();
                    return;
                }
                Frame f = new Frame();
                no = f.no = ++frameNo;
                f.mode = mode;
                f.depth = depth();
                f.gain = getParam(mode == MODE_M || mode == MODE_PW ? mode : MODE_B, ParamId.PARAM_GAIN.getValue());
                f.tgc = tgc.clone();
                cine.add(f);
                if (cine.size() > CINE_MAX) cine.remove(0);
                if (f.mode == MODE_M || f.mode == MODE_PW) addStripColumn(f);
                if (!framePending) {
                    framePending = true;
                    device.sendScan(LelJNI.ON_NEW_RAW_IMAGE_READY, 0);
                }
                if (f.mode == MODE_PW) device.sendScan(LelJNI.ON_NEW_PW_READY, 0);
            }
            if (no % FPS == 1) {
                device.sendInfo(LelJNI.ON_BATTERY_LEVEL_UPDATE, battery);
                device.sendInfo(LelJNI.ON_TEMPERATURE_UPDATE, temperature);
                if (battery < 400 && battery <= 5) device.sendInfo(LelJNI.ON_BATTERY_LEVEL_TOO_LOW_ERROR, battery);
                if (temperature >= 70) device.sendInfo(LelJNI.ON_TEMPERATURE_OVERHEAT_ERROR, temperature);
            }
            try {
                Thread.sleep(1000 / FPS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- geometry ----

    float depth() {
        Float d = params.get(ParamId.PARAM_DEPTH.getValue());
        return d == null ? 16 : d;
    }

    float radiusCm() {
        return (Float) model[1];
    }

    float halfAngle() {
        return (Float) model[2] / 2;
    }

    boolean linear() {
        return radiusCm() == 0;
    }

    /**
     * Image rows per cm at a depth. The fan's edges meet the top row, so the depth spans the
     * image height less the arc R - R cos(half angle): the scale the app reads
     * (UsImageView.getCmPerPx, MImageView.getPxPerCm).
     */
    float pxPerCm(float depth) {
        return HEIGHT / (depth + radiusCm() * (1 - (float) Math.cos(halfAngle())));
    }

    /** Image width for a depth: the linear array's width, or the fan's at its deepest arc. */
    int width(float depth) {
        float cm = linear() ? APERTURE_CM : 2 * (radiusCm() + depth) * (float) Math.sin(halfAngle());
        return Math.round(cm * pxPerCm(depth));
    }

    public int width() {
        return width(depth());
    }

    /** Samples along a line: the PW gate is decimation × gate samples long out of these. */
    int sampleNum() {
        return (int) (depth() * 40);
    }

    float rPx() {
        return radiusCm() * pxPerCm(depth());
    }

    float originX() {
        return width() / 2f;
    }

    float originY() {
        return -rPx() * (float) Math.cos(halfAngle());
    }

    // ---- images ----

    int displayImage(Bitmap bmp) {
        Frame f;
        synchronized (this) {
            if (cine.isEmpty()) return 0;
            f = cine.get(cine.size() - 1);
            framePending = false;
        }
        draw(f, bmp);
        return 1;
    }

    synchronized int cineCount() {
        return cine.size();
    }

    synchronized int cineWidth(int idx) {
        return idx >= 0 && idx < cine.size() ? width(cine.get(idx).depth) : width();
    }

    boolean cineImage(int idx, Bitmap bmp) {
        Frame f;
        synchronized (this) {
            if (idx < 0 || idx >= cine.size()) return false;
            f = cine.get(idx);
        }
        draw(f, bmp);
        return true;
    }

    /** The strip as shown live: column c at c % STRIP_W, the newest overwriting the oldest. */
    synchronized int stripImage(Bitmap bmp) {
        int w = Math.min(bmp.getWidth(), STRIP_W);
        int[] px = new int[w * STRIP_H];
        for (int x = 0; x < w; x++) {
            int c = stripColumn - 1 - Math.floorMod(stripColumn - 1 - x, STRIP_W);
            if (c >= 0) stripColumn(px, w, x, c);
        }
        bmp.setPixels(px, 0, w, 0, 0, w, Math.min(bmp.getHeight(), STRIP_H));
        return stripColumn;
    }

    /** The strip in time order, its newest column back columns before the last drawn (LelGetPWEnvImage). */
    synchronized boolean stripImageBack(Bitmap bmp, int back) {
        int w = bmp.getWidth();
        int[] px = new int[w * STRIP_H];
        Arrays.fill(px, 0xFF000000);
        for (int x = 0; x < w; x++) {
            int c = stripColumn - back - w + x;
            if (c >= 0 && c >= stripColumn - HISTORY) stripColumn(px, w, x, c);
        }
        bmp.setPixels(px, 0, w, 0, 0, w, Math.min(bmp.getHeight(), STRIP_H));
        return true;
    }

    private void stripColumn(int[] px, int w, int x, int c) {
        for (int y = 0, at = c % HISTORY * STRIP_H; y < STRIP_H; y++) px[y * w + x] = strip[at + y];
    }

    /**
     * One M line (the tissue under the M line, moving with time, its rows at the image's rows per
     * cm) or one PW spectrum line.
     */
    private void addStripColumn(Frame f) {
        int at = stripColumn % HISTORY * STRIP_H, x = stripColumn++ % STRIP_W;
        double t = f.no / (double) FPS;
        float pxPerCm = pxPerCm(f.depth), skin = radiusCm() * pxPerCm * (1 - (float) Math.cos(halfAngle()));
        float u = scanLineM / 127f * 2 - 1;
        for (int y = 0; y < STRIP_H; y++) {
            int c;
            if (f.mode == MODE_M) {
                float cm = (float) ((y - skin) / pxPerCm + 0.4 * Math.sin(2 * Math.PI * t));
                float lateral = linear() ? u * APERTURE_CM / 2 : u * halfAngle() * (radiusCm() + cm);
                c = y < skin ? 0xFF000000 : grey(echo(cm, lateral, f.no, x, y) * f.gain / 50f * 2 * f.tgc[y * 12 / STRIP_H]);
            } else {
                // spectrum above the baseline (middle), peak velocity pulsing once a second
                double peak = (STRIP_H / 2 - 10) * (0.4 + 0.6 * Math.pow(Math.max(0, Math.sin(2 * Math.PI * t)), 3))
                        * (0.5 + depthPW);
                int above = STRIP_H / 2 - y;
                c = y == STRIP_H / 2 ? 0xFF00FFFF
                        : above > 0 && above < peak ? grey((float) (f.gain / 60f * (0.4 + 0.6 * noise(x, y, f.no)))) : 0xFF000000;
            }
            strip[at + y] = c;
        }
    }

    private void draw(Frame f, Bitmap bmp) {
        int w = Math.min(bmp.getWidth(), width(f.depth)), h = Math.min(bmp.getHeight(), HEIGHT);
        float pxPerCm = pxPerCm(f.depth), rPx = radiusCm() * pxPerCm, half = halfAngle();
        float ox = width(f.depth) / 2f, oy = -rPx * (float) Math.cos(half);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            float tgcFactor = 2 * f.tgc[Math.min(11, y * 12 / HEIGHT)];
            for (int x = 0; x < w; x++) {
                // depth, lateral cm (along the arc) and the lateral part of the half width, -1 to 1
                float cm, lateral, u;
                if (linear()) {
                    cm = y / pxPerCm;
                    lateral = (x + .5f - ox) / pxPerCm;
                    u = lateral / (APERTURE_CM / 2);
                } else {
                    float dx = x - ox, dy = y - oy;
                    float a = (float) Math.atan2(dx, dy);
                    cm = ((float) Math.sqrt(dx * dx + dy * dy) - rPx) / pxPerCm;
                    lateral = a * (radiusCm() + cm);
                    u = a / half;
                }
                if (cm < 0 || cm > f.depth || Math.abs(u) > 1) {
                    row[x] = 0xFF000000;
                    continue;
                }
                row[x] = grey(echo(cm, lateral, f.no, x, y) * f.gain / 50f * tgcFactor);
                boolean inBox = cm > 3 && cm < 9 && Math.abs(u) < .5f;
                if ((f.mode == MODE_C || f.mode == MODE_PD) && inBox) {
                    boolean edge = Math.abs(cm - 3) < .05f || Math.abs(cm - 9) < .05f || Math.abs(Math.abs(u) - .5f) < .008f;
                    float v = vessel(cm, lateral);
                    if (edge) row[x] = 0xFFFFFFFF;
                    else if (v > 0) {
                        double pulse = 0.5 + 0.5 * Math.sin(2 * Math.PI * f.no / (double) FPS);
                        int level = (int) (255 * v * (0.4 + 0.6 * pulse));
                        row[x] = f.mode == MODE_PD ? 0xFF000000 | (level << 16) | ((level / 2) << 8)
                                : u < 0 ? 0xFF000000 | (level << 16) : 0xFF000000 | level;
                    }
                }
            }
            bmp.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    /** Echo strength at a depth and a lateral position (cm): speckle, a bright layer, a vessel, a target. */
    private static float echo(float cm, float lateral, int frame, int x, int y) {
        float e = 0.3f + 0.35f * noise(x / 2, y / 2, frame / 4);
        if (Math.abs(cm - 2) < 0.15f) e = 0.95f;
        if (vessel(cm, lateral) > 0) e = 0.03f;
        if (Math.abs(cm - 11) < 0.3f && Math.abs(lateral + 2.25f) < 0.3f) e = 1f;
        return e * (float) Math.exp(-0.06 * cm);
    }

    /** A round vessel at 6 cm on the beam axis, 2.4 cm across (1.2 cm radius): 1 in the middle, 0 outside. */
    private static float vessel(float cm, float lateralCm) {
        float d = (float) Math.sqrt((cm - 6) * (cm - 6) + lateralCm * lateralCm);
        return d < 1.2f ? 1 - d / 1.2f * 0.5f : 0;
    }

    private static float noise(int x, int y, int z) {
        int h = x * 374761393 + y * 668265263 + z * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    private static int grey(float v) {
        int g = Math.max(0, Math.min(255, (int) (v * 255)));
        return 0xFF000000 | (g << 16) | (g << 8) | g;
    }
}
