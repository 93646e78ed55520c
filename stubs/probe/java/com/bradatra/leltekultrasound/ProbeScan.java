/*
 * Stand-in for the probe's scanning side (the native kernel behind LelJNI once the probe is
 * connected): its parameters, option lists and properties for its probe type, its exam presets,
 * the scan thread that makes frames, the display, cine and M/PW strip buffers, and the battery and
 * temperature reports. Frames are a plain synthetic image computed from the current depth, gain,
 * TGC and mode. ShadowLelJNI hands the scanning natives to it; events go out through ProbeStandIn.
 */
package com.bradatra.leltekultrasound;

import android.graphics.Bitmap;

import com.teltario.medical.ultrasound.utils.CommonId.ParamId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeScan {

    /** Probe type 71: a convex probe (see applyLelDefaultSetting and UIFeature). */
    public static final int PROBE_TYPE = 71;
    static final int MODE_B = 0, MODE_M = 1, MODE_C = 2, MODE_PW = 3, MODE_PD = 4, SYS = -1;
    static final int HEIGHT = 512, STRIP_W = 400, STRIP_H = 200, CINE_MAX = 64;
    static final float RADIUS_CM = 4f, HALF_ANGLE = 0.5f, ANGLE = 2 * HALF_ANGLE;

    /** Exam presets: partId, settingId, title, depth, gain. */
    static final Object[][] PRESETS = {
            {4700, 47100, "Abdomen", 16f, 50f},
            {4701, 47101, "OB", 14f, 60f},
            {4702, 47102, "Kidney", 10f, 40f},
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
    private final int[] strip = new int[STRIP_W * STRIP_H];
    private int stripColumn;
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
        list(ParamId.PARAM_FREQ, 2.5f, 3.5f, 5f);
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
        list(ParamId.PARAM_NEEDLE_ANGLE, 15, 30);
        list(ParamId.PARAM_NEEDLE_GAIN, 1, 2);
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
        set(ParamId.PARAM_FRAME_RATE, 20);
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
        set(ParamId.SYS_PROBE_ANGLE, ANGLE);
        params.put(key(MODE_PW, ParamId.PARAM_DECIMATION.getValue()), 4f);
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
            case 2: return RADIUS_CM * 10; // radius, mm (0 would be a linear probe)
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
            out[i * 5] = "" + PRESETS[i][0];
            out[i * 5 + 1] = "" + PROBE_TYPE;
            out[i * 5 + 2] = "" + PRESETS[i][1];
            out[i * 5 + 3] = (String) PRESETS[i][2];
            out[i * 5 + 4] = "preset_abdomen.png";
        }
        return out;
    }

    /** The preset's 66 setting values in PreSettings.DB_SettingsParas order; the kernel applies it. */
    float[] settingParams(int settingId) {
        Object[] p = PRESETS[0];
        for (Object[] q : PRESETS) if ((Integer) q[1] == settingId) p = q;
        float[] v = new float[66];
        int i = 0;
        v[i++] = (Float) p[3]; v[i++] = 3.5f; v[i++] = 5f; v[i++] = (Float) p[4]; v[i++] = 50;
        v[i++] = 1; v[i++] = 60; v[i++] = 2; v[i++] = 1; v[i++] = 20; v[i++] = 2; v[i++] = 2; v[i++] = 0;
        for (int t = 0; t < 12; t++) v[i++] = 50;
        float[] rest = {128, 1, 1, 0, 10, 2, 2, 4, 3, 0, 1, 0, 0, 0, 0, 2, 3, 3, 0, 0, 4, 2, 4, 8, 0, 8,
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
            if (no % 20 == 1) {
                device.sendInfo(LelJNI.ON_BATTERY_LEVEL_UPDATE, battery);
                device.sendInfo(LelJNI.ON_TEMPERATURE_UPDATE, temperature);
                if (battery < 400 && battery <= 5) device.sendInfo(LelJNI.ON_BATTERY_LEVEL_TOO_LOW_ERROR, battery);
                if (temperature >= 70) device.sendInfo(LelJNI.ON_TEMPERATURE_OVERHEAT_ERROR, temperature);
            }
            try {
                Thread.sleep(1000 / 20);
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

    /** Image width for a depth: the fan, radius RADIUS_CM and angle ANGLE, scaled so depth fills HEIGHT. */
    static int width(float depth) {
        float pxPerCm = HEIGHT / depth;
        return Math.round(2 * (RADIUS_CM + depth) * (float) Math.sin(HALF_ANGLE) * pxPerCm);
    }

    public int width() {
        return width(depth());
    }

    /** Samples along a line: the PW gate is decimation × gate samples long out of these. */
    int sampleNum() {
        return (int) (depth() * 40);
    }

    float rPx() {
        return RADIUS_CM * HEIGHT / depth();
    }

    float originX() {
        return width() / 2f;
    }

    float originY() {
        return -rPx();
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

    synchronized int stripImage(Bitmap bmp) {
        int w = Math.min(bmp.getWidth(), STRIP_W), h = Math.min(bmp.getHeight(), STRIP_H);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            System.arraycopy(strip, y * STRIP_W, row, 0, w);
            bmp.setPixels(row, 0, w, 0, y, w, 1);
        }
        return stripColumn;
    }

    /** One M line (tissue under the M line, moving with time) or one PW spectrum line. */
    private void addStripColumn(Frame f) {
        int x = stripColumn++ % STRIP_W;
        double t = f.no / 20.0;
        for (int y = 0; y < STRIP_H; y++) {
            int c;
            if (f.mode == MODE_M) {
                float cm = (float) (y * f.depth / STRIP_H + 0.4 * Math.sin(2 * Math.PI * t));
                float lateral = (scanLineM / 127f - .5f) * ANGLE;
                c = grey(echo(cm, lateral, f.no, x, y) * f.gain / 50f * 2 * f.tgc[y * 12 / STRIP_H]);
            } else {
                // spectrum above the baseline (middle), peak velocity pulsing once a second
                double peak = (STRIP_H / 2 - 10) * (0.4 + 0.6 * Math.pow(Math.max(0, Math.sin(2 * Math.PI * t)), 3))
                        * (0.5 + depthPW);
                int above = STRIP_H / 2 - y;
                c = y == STRIP_H / 2 ? 0xFF00FFFF
                        : above > 0 && above < peak ? grey((float) (f.gain / 60f * (0.4 + 0.6 * noise(x, y, f.no)))) : 0xFF000000;
            }
            strip[y * STRIP_W + x] = c;
        }
    }

    private void draw(Frame f, Bitmap bmp) {
        int w = Math.min(bmp.getWidth(), width(f.depth)), h = Math.min(bmp.getHeight(), HEIGHT);
        float pxPerCm = HEIGHT / f.depth, rPx = RADIUS_CM * pxPerCm, ox = width(f.depth) / 2f, oy = -rPx;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            float tgcFactor = 2 * f.tgc[Math.min(11, y * 12 / HEIGHT)];
            for (int x = 0; x < w; x++) {
                float dx = x - ox, dy = y - oy;
                float r = (float) Math.sqrt(dx * dx + dy * dy);
                float a = (float) Math.atan2(dx, dy);
                float cm = (r - rPx) / pxPerCm;
                if (cm < 0 || cm > f.depth || Math.abs(a) > HALF_ANGLE) {
                    row[x] = 0xFF000000;
                    continue;
                }
                row[x] = grey(echo(cm, a, f.no, x, y) * f.gain / 50f * tgcFactor);
                boolean inBox = cm > 3 && cm < 9 && Math.abs(a) < HALF_ANGLE / 2;
                if ((f.mode == MODE_C || f.mode == MODE_PD) && inBox) {
                    boolean edge = Math.abs(cm - 3) < .05f || Math.abs(cm - 9) < .05f || Math.abs(Math.abs(a) - HALF_ANGLE / 2) < .004f;
                    float v = vessel(cm, a);
                    if (edge) row[x] = 0xFFFFFFFF;
                    else if (v > 0) {
                        double pulse = 0.5 + 0.5 * Math.sin(2 * Math.PI * f.no / 20.0);
                        int level = (int) (255 * v * (0.4 + 0.6 * pulse));
                        row[x] = f.mode == MODE_PD ? 0xFF000000 | (level << 16) | ((level / 2) << 8)
                                : a < 0 ? 0xFF000000 | (level << 16) : 0xFF000000 | level;
                    }
                }
            }
            bmp.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    /** Echo strength at a depth (cm) and beam angle: speckle, a bright layer, a vessel, a target. */
    private static float echo(float cm, float angle, int frame, int x, int y) {
        float e = 0.3f + 0.35f * noise(x / 2, y / 2, frame / 4);
        if (Math.abs(cm - 2) < 0.15f) e = 0.95f;
        if (vessel(cm, angle) > 0) e = 0.03f;
        if (Math.abs(cm - 11) < 0.3f && Math.abs(angle + 0.15f) < 0.02f) e = 1f;
        return e * (float) Math.exp(-0.06 * cm);
    }

    /** A round vessel at 6 cm on the beam axis, 1.2 cm across: 1 in the middle, 0 outside. */
    private static float vessel(float cm, float angle) {
        float lateralCm = angle * (RADIUS_CM + cm);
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
