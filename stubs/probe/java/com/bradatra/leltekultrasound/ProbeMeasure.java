/*
 * Stand-in for the probe kernel's PW measuring (native-lib): the velocity scale of the PW
 * spectrum (LelGetColorMaxFlowSpeed), its baseline and frame rate (LelGetBaselinePWmode,
 * LelGetPWFPS), the VTI of a traced envelope (LelSetParamArray) and the real-time envelope
 * measurements of the spectrum the stand-in's scan makes (openPWRealTimeEnvelopeLine,
 * LelGetPWMeasureValuesRealTime).
 */
package com.bradatra.leltekultrasound;

import android.graphics.Bitmap;

import com.teltario.medical.ultrasound.utils.CommonId.ParamId;

final class ProbeMeasure {
    /** Speed of sound in tissue, cm/s. */
    private static final float C = 154000f;
    /** Strip columns per second: one per frame of the scan. */
    private static final float COLUMNS_PER_S = ProbeScan.FPS;

    /** The spectrum's baseline in percent of the strip's height from its bottom: its middle row. */
    static final int BASELINE_PERCENT = 50;

    /** The device whose envelope line is open, null when closed. */
    static volatile ProbeScan envelopeOf;

    private ProbeMeasure() {
    }

    /** PW frames per second: a frame makes two strip columns (the app doubles this rate). */
    static int pwFps() {
        return (int) COLUMNS_PER_S / 2;
    }

    /** The VTI trace's canvas (width, height), its last point and the sum it made. */
    private static float[] vtiCanvas, vtiLast;
    private static float vtiSumAtLast;

    /**
     * The VTI trace (LelSetParamArray): the canvas size, then each point the app appends. Each
     * point adds the velocity (the mean height above the middle row since the last point) times
     * the time (the strip's columns since it) to PARAM_PW_MEASURE_VTI_POINT, which the app reads
     * back, and resets to 0 to start again.
     */
    static boolean vti(ProbeScan scan, int id, float[] data) {
        int point = ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue();
        if (id == ParamId.PARAM_PW_MEASURE_VTI_ENV.getValue()) {
            vtiCanvas = data.clone();
            vtiLast = null;
            return true;
        }
        if (id != point || vtiCanvas == null) return false;
        float sum = scan.getParam(ProbeScan.MODE_B, point);
        // a sum other than the one the last point left is the app's reset: the trace starts again
        if (vtiLast != null && sum == vtiSumAtLast) {
            float half = vtiCanvas[1] / 2;
            float v = (half - (vtiLast[1] + data[1]) / 2) / half * maxFlowSpeed(scan);
            sum += v * (data[0] - vtiLast[0]) / vtiCanvas[0] * ProbeScan.STRIP_W / COLUMNS_PER_S;
            scan.setParam(ProbeScan.MODE_B, point, sum);
        }
        vtiLast = data.clone();
        vtiSumAtLast = sum;
        return true;
    }

    /** Nyquist velocity in cm/s, c * PRF / (4 f0), PRF in kHz and f0 in MHz. */
    static float maxFlowSpeed(ProbeScan scan) {
        float prfHz = scan.getParam(ProbeScan.MODE_PW, ParamId.PARAM_PRF.getValue()) * 1000;
        float f0Hz = scan.getParam(ProbeScan.MODE_B, ParamId.PARAM_FREQ.getValue()) * 1e6f;
        return f0Hz <= 0 ? 0 : C * prfHz / (4 * f0Hz);
    }

    /**
     * The 16 values (SD EDV PSV TAV PI RI VTI SB HR ACCL ACCT VFM VFc VFcmax VFd TAVMax) from the
     * envelope of the strip's columns written so far: the top of the spectrum above the baseline
     * (the middle row), the half height being the maximum speed. null while the envelope is off.
     */
    static float[] pwValues(ProbeScan scan) {
        if (envelopeOf != scan) return null;
        Bitmap bmp = Bitmap.createBitmap(ProbeScan.STRIP_W, ProbeScan.STRIP_H, Bitmap.Config.ARGB_8888);
        int columns = scan.stripImage(bmp);
        int written = Math.min(ProbeScan.STRIP_W, columns);
        if (written < 2) return null;
        // the strip is a ring: once full, the oldest column is the next one to be written
        int oldest = columns > ProbeScan.STRIP_W ? columns % ProbeScan.STRIP_W : 0;
        float scale = maxFlowSpeed(scan) / (ProbeScan.STRIP_H / 2f);
        float[] v = new float[written];
        for (int x = 0; x < written; x++) {
            for (int above = ProbeScan.STRIP_H / 2 - 1; above > 0; above--) {
                if ((bmp.getPixel((oldest + x) % ProbeScan.STRIP_W, ProbeScan.STRIP_H / 2 - above) & 0xFFFFFF) != 0) {
                    v[x] = above * scale;
                    break;
                }
            }
        }
        float psv = 0, edv = Float.MAX_VALUE, sum = 0;
        for (float s : v) {
            psv = Math.max(psv, s);
            edv = Math.min(edv, s);
            sum += s;
        }
        float tav = sum / written;
        // beats: each rise through the middle of the range starts one
        int first = -1, last = -1, beats = 0;
        for (int x = 1; x < written; x++) {
            if (v[x - 1] < (psv + edv) / 2 && v[x] >= (psv + edv) / 2) {
                if (first < 0) first = x;
                else beats++;
                last = x;
            }
        }
        float hr = beats > 0 ? 60 * COLUMNS_PER_S * beats / (last - first) : 0;
        // VTI: velocity integrated over one beat, cm
        float vti = hr > 0 ? tav * 60 / hr : 0;
        float[] out = new float[16];
        out[0] = edv > 0 ? psv / edv : 0;
        out[1] = edv;
        out[2] = psv;
        out[3] = tav;
        out[4] = tav > 0 ? (psv - edv) / tav : 0;
        out[5] = psv > 0 ? (psv - edv) / psv : 0;
        out[6] = vti;
        out[8] = hr;
        out[15] = tav;
        return out;
    }
}
