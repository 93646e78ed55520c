/*
 * Keeps a snapshot of ultrasound imaging parameters parsed from a saved image, given either as
 * underscore-separated text lines or as JSON objects keyed by "tag". For each parameter, it
 * answers from that snapshot or from the live probe, depending on a flag passed to every getter.
 * When the flag is "SCREEN_SPLIT" or REVIEW_EDIT, snapshot fields are returned. For other flags,
 * most getters read the Probe class, the probe given to the constructor, or
 * DeviceConnActivity.uniqueProbe, and the setters write to the probe only when the flag is empty.
 * The redraw methods fill the snapshot and, when given a UsImageView, replay mirror state,
 * measurements, annotations and depth onto it. Body mark and info entries come back to the caller
 * as semicolon-joined strings.
 */
package com.teltario.medical.ultrasound.leltekultrasound.helper;

import android.graphics.Color;

import com.teltario.medical.ultrasound.leltekultrasound.DeviceConnActivity;
import com.teltario.medical.ultrasound.leltekultrasound.UsImageView;
import com.teltario.medical.ultrasound.utils.CommonId;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one snapshot across calls. A later parse overwrites only the fields whose
 * tags it meets, so values from an earlier image stay for tags the new data lacks. The JSON
 * parsers are the exception: they first clear the color maps, the stored bar speed and both list
 * fields.
 */
public class PresentOrPastValueHelper {
    //common
    private int probeType, imageWidthPx, imageHeightPx, mode, focus, baselinePWmode;
    /**
     * Snapshot geometry and Doppler values filled by the parsers. curr_colorBarSpeed is the
     * exception: it caches the live bar speed and is never touched by parsing.
     */
    private float rPx, originXPx, originYPx, theta, speed, colorPrf, ratioPx, depth, depthPercentageFocus, colorBarSpeed, curr_colorBarSpeed;
    /**
     * Rebuilt from the matching array lists each time a snapshot getter asks for them, so they
     * reflect the last parse.
     */
    private Float[] allColorPrf, allDepth;
    /**
     * textData and textJsonData keep references to the last list handed to a parser, not copies,
     * so the caller's later edits to that list show through here.
     */
    private ArrayList<String> textData = new ArrayList();
    private ArrayList<JSONObject> textJsonData = new ArrayList();
    private Probe probe;
    /**
     * colorMapArr_* hold the snapshot color maps, where null means none was imported.
     * curr_colorMapArr_* hold the latest 256-entry conversion read from the live probe.
     */
    private int[] colorMapArr_B, colorMapArr_C, colorMapArr_PD, curr_colorMapArr_B,curr_colorMapArr_C,curr_colorMapArr_PD;
    /**
     * Stays false unless a JSON "ColorPolarity" tag is parsed. The text-line parser does not set
     * it.
     */
    private boolean colorPolarity = false;
    /**
     * Filled in the order entries are met during parsing, and cleared at the start of each parse
     * that fills them.
     */
    private ArrayList<Float> allDepthArrayList = new ArrayList<>();
    private ArrayList<Float> allColorPrfArrayList = new ArrayList<>();
    /**
     * This value is compared with the flag alongside the literal "SCREEN_SPLIT". It is not static,
     * so callers need an instance to reach it.
     */
    public final String ReviewEdit = "REVIEW_EDIT";
    //bmode
    private boolean PWReverse, multiFocus;
    /**
     * Both default in the constructor to -1 and 50.0f, and are returned in snapshot mode until a
     * JSON "ProbeR" or "MultiFocusPoint" tag replaces them.
     */
    private float probe_r, multiFocusPoint;
    /**
     * Start at -1, so snapshot mode returns -1 for any of these that the parsed data did not
     * carry.
     */
    private int mDefpart_idx, realProbeType, presetPartId;
    private boolean isBBMode;
    private boolean needleEnhance;
    private float needleAngle;


    /**
     * Sets the sentinel defaults that snapshot getters return before any parse. It keeps the given
     * probe for the instance calls made in live mode, such as getImageHeightPx, getAllDepth,
     * getAllColorPrf, getFocusBmode and getPWReverse.
     */
    public PresentOrPastValueHelper(final Probe probe) {
        this.probe = probe;
        this.allColorPrf = new Float[15];

        //bmode
        this.colorBarSpeed = -1;
        // For the stored speed, -1 means "not imported", and getColorBarSpeedValue then falls back
        // to speed under SCREEN_SPLIT. The live cache stays -1 until it is read while the probe is
        // in MODE_C.
        this.curr_colorBarSpeed=-1;
        this.probe_r = -1;
        this.mDefpart_idx = -1;
        this.multiFocus = false;
        // Snapshot default for the multi-focus point. The text-line parser never changes it, so
        // text imports keep 50.0f.
        this.multiFocusPoint = 50.0f;
        this.needleEnhance=false;
        this.needleAngle=-1;
        this.realProbeType=-1;
        this.presetPartId=-1;
        this.isBBMode=false;
    }


    /**
     * The flag test repeated by nearly every getter: "SCREEN_SPLIT" or REVIEW_EDIT selects the
     * snapshot, and any other value, empty or not, selects the live probe. The flag is
     * dereferenced with equals, so a null flag throws NullPointerException.
     */
    public int getProbeType(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return probeType;
        else return Probe.getProbeType();
    }

    public int getImageWidthPxValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return imageWidthPx;
        else return Probe.getImageWidthPx();
    }

    public int getImageHeightPxValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return imageHeightPx;
        else return probe.getImageHeightPx();
    }

    /**
     * In snapshot mode a fresh array is built from allDepthArrayList on every call and also kept
     * in allDepth. An image without "AllDepth" entries gives a zero-length array, not null. Live
     * mode asks the constructor's probe instance.
     */
    public Float[] getAllDepthValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit)) {
            allDepth = allDepthArrayList.toArray(new Float[0]);
            return allDepth;
        }
        else return probe.getAllDepth();
    }

    /**
     * The float field is boxed on return in snapshot mode. Before any parse it is 0.0, the default
     * for an unset field.
     */
    public Float getDepthValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return depth;
        else return Probe.getDepth();
    }

    /**
     * Writes to the probe only when the flag is empty. Any non-empty flag, including
     * "SCREEN_SPLIT" and REVIEW_EDIT, is a no-op, so snapshot values are never changed here.
     */
    public void setDepthValue(String ReviewEditFlag,float val){
        if(ReviewEditFlag.equals(""))
            Probe.setDepth(val);
    }

    /**
     * Same pattern as getAllDepthValue. The 15-slot array set in the constructor is replaced on
     * the first snapshot call by an array sized to the parsed list, for example length 3 after
     * three "AllColorPrf" entries.
     */
    public Float[] getAllColorPrfValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit)) {
            allColorPrf = allColorPrfArrayList.toArray(new Float[0]);
            return allColorPrf;
        }
        else return probe.getAllColorPrf();
    }

    /**
     * pos indexes the constructor probe's live PRF list, not the snapshot, and that value becomes
     * the MODE_C PRF. A pos outside that array throws ArrayIndexOutOfBoundsException. As with
     * setDepthValue, only an empty flag writes.
     */
    public void setColorPrfValue(String ReviewEditFlag,int pos){
        if(ReviewEditFlag.equals(""))
            Probe.setColorPrf(Probe.EnumMode.MODE_C.getValue(), probe.getAllColorPrf()[pos]);
    }

    /**
     * Live mode reads the PRF for MODE_C specifically, matching the mode that setColorPrfValue
     * writes.
     */
    public Float getColorPrfValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return colorPrf;
        else return Probe.getColorPrf(Probe.EnumMode.MODE_C.getValue());
    }

    /**
     * Origin and radius values in pixels are stored exactly as parsed. No scaling is applied
     * between the saved image size and the current view.
     */
    public float getOriginXPxValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return originXPx;
        else return Probe.getOriginXPx();
    }

    public float getOriginYPxValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return originYPx;
        else return Probe.getOriginYPx();
    }

    public float getRPxValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return rPx;
        else return Probe.getRPx();
    }

    public float getThetaValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return theta;
        else return Probe.getTheta();
    }

    /**
     * The stored int is mapped back to the enum by position: 0 is B, 1 is M, 2 is C, 3 is PW and 4
     * is PD. For example, "Mode_2" yields MODE_C. Any other stored number, such as 5, returns
     * null, so callers that switch on the result must handle null.
     */
    public Probe.EnumMode getModeValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit)) {
            switch (mode) {
                case 0:
                    return Probe.EnumMode.MODE_B;
                case 1:
                    return Probe.EnumMode.MODE_M;
                case 2:
                    return Probe.EnumMode.MODE_C;
                case 3:
                    return Probe.EnumMode.MODE_PW;
                case 4:
                    return Probe.EnumMode.MODE_PD;
                default:
                    return null;
            }
        }
        return  Probe.getMode();
    }

    /**
     * Live mode reads through DeviceConnActivity.uniqueProbe, not the probe field, which this
     * local variable shadows. A parameter value of 1 or more counts as true, so 0 gives false and
     * 2 gives true.
     */
    public boolean getColorPolarityValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return colorPolarity;
        Probe probe = DeviceConnActivity.uniqueProbe;
        return (probe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_POLARITY.getValue()) >= 1);
    }

    /**
     * Snapshot mode returns speed, which both parsers fill from the "Speed" tag.
     */
    public float getColorMaxFlowSpeedWithAngleValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return speed;
        return Probe.getColorMaxFlowSpeedWithAngle();
    }

    /**
     * The three branches differ. Under SCREEN_SPLIT, a stored speed of -1 falls back to speed, so
     * with speed 30 and no "ColorBarSpeed" tag the result is 30. REVIEW_EDIT returns the stored
     * value as is, which can be -1. In live mode the cache is refreshed only while the probe is in
     * MODE_C; in other modes the last MODE_C value, or -1 if none, is returned.
     */
    public float getColorBarSpeedValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")) {
            return (colorBarSpeed==-1?speed:colorBarSpeed);
        } else if (ReviewEditFlag.equals(ReviewEdit)){
            return colorBarSpeed;
        } else {
            if (Probe.getMode() == Probe.EnumMode.MODE_C){
                curr_colorBarSpeed = Probe.getColorMaxFlowSpeedWithAngle();
            }
            return curr_colorBarSpeed;
        }
    }

    /**
     * Live mode uses the constructor's probe instance, while geometry getters such as
     * getRatioPxValue use static Probe calls.
     */
    public int getFocusBmodeValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return focus;
        else return probe.getFocusBmode();
    }

    public float getRatioPxValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return ratioPx;
        else return Probe.getRatioPx();
    }

    public float getDepthPercentageFocusValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return depthPercentageFocus;
        else return Probe.getDepthPercentageFocus();
    }

    /**
     * Same empty-flag rule as setDepthValue: only an empty flag reaches the probe.
     */
    public void setDepthPercentageFocusValue(String ReviewEditFlag,float value){
        if(ReviewEditFlag.equals(""))
            Probe.setDepthPercentageFocus(value);
    }


    public boolean getPWReverseValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return PWReverse;
        else return probe.getPWReverse();
    }

    /**
     * Snapshot mode returns baselinePWmode, which both parsers fill from the "BaselinePWmode" tag.
     */
    public int getBaselinePWmodeValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return baselinePWmode;
        return probe.getBaselinePWmode();
    }

    /**
     * Under SCREEN_SPLIT, an imported map wins. Without one, the live map is converted once and
     * cached in colorMapArr_B, so later SCREEN_SPLIT calls reuse it until a JSON parse resets the
     * field to null. REVIEW_EDIT returns the stored map even when it is null. Live mode converts
     * afresh on every call.
     */
    public int[] getColorMapBValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")) {
            if (colorMapArr_B == null) {
                curr_colorMapArr_B = new int[256];
                // The probe returns four floats per entry for 256 entries, so at least 1024 values
                // are read. Color.argb takes alpha, red, green, blue, so entry j uses indices 4j
                // to 4j+3 in that order. For example, entry 2 reads indices 8 to 11.
                float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());

                for (int j = 0; j < 256; j++) {
                    curr_colorMapArr_B[j] = Color.argb((int) colorMapArr[j * 4 + 0], (int) colorMapArr[j * 4 + 1], (int) colorMapArr[j * 4 + 2],
                            (int) colorMapArr[j * 4 + 3]);
                }
                colorMapArr_B = curr_colorMapArr_B;
            }
            return colorMapArr_B;
        }else if (ReviewEditFlag.equals(ReviewEdit)){
            return colorMapArr_B;
        }else{
            // The live path rebuilds the array on every call, so each caller gets a new int[256]
            // and cannot disturb the cached snapshot.
            curr_colorMapArr_B = new int[256];
            float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());

            for (int j = 0; j < 256; j++) {
                curr_colorMapArr_B[j] = Color.argb((int) colorMapArr[j * 4 + 0], (int) colorMapArr[j * 4 + 1], (int) colorMapArr[j * 4 + 2],
                        (int) colorMapArr[j * 4 + 3]);
            }
            return curr_colorMapArr_B;
        }
    }

    /**
     * The same three-way logic as getColorMapBValue, applied to the MODE_C map and its own fields.
     */
    public int[] getColorMapCValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")) {
            if (colorMapArr_C == null){
                curr_colorMapArr_C = new int[256];
                float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());

                for (int j = 0; j < 256; j++) {
                    curr_colorMapArr_C[j] = Color.argb((int) colorMapArr[j * 4 + 0], (int) colorMapArr[j * 4 + 1], (int) colorMapArr[j * 4 + 2],
                            (int) colorMapArr[j * 4 + 3]);
                }
                colorMapArr_C = curr_colorMapArr_C;
            }
            return colorMapArr_C;
        }else if (ReviewEditFlag.equals(ReviewEdit)){
            return colorMapArr_C;
        }else{
            curr_colorMapArr_C = new int[256];
            float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());

            for (int j = 0; j < 256; j++) {
                curr_colorMapArr_C[j] = Color.argb((int) colorMapArr[j * 4 + 0], (int) colorMapArr[j * 4 + 1], (int) colorMapArr[j * 4 + 2],
                        (int) colorMapArr[j * 4 + 3]);
            }
            return curr_colorMapArr_C;
        }
    }

    /**
     * The same three-way logic as getColorMapBValue, applied to the MODE_PD map and its own
     * fields.
     */
    public int[] getColorMapPDValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")) {
            if (colorMapArr_PD == null) {
                curr_colorMapArr_PD = new int[256];
                float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_PD.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());

                for (int j = 0; j < 256; j++) {
                    curr_colorMapArr_PD[j] = Color.argb((int) colorMapArr[j * 4 + 0], (int) colorMapArr[j * 4 + 1], (int) colorMapArr[j * 4 + 2],
                            (int) colorMapArr[j * 4 + 3]);
                }
                colorMapArr_PD = curr_colorMapArr_PD;
            }
            return colorMapArr_PD;
        }else if (ReviewEditFlag.equals(ReviewEdit)){
            return colorMapArr_PD;
        }else{
            curr_colorMapArr_PD = new int[256];
            float[] colorMapArr = Probe.LelGetParamArray(Probe.EnumMode.MODE_PD.getValue(), CommonId.ParamId.SYS_COLOR_MAP_ARRAY.getValue());

            for (int j = 0; j < 256; j++) {
                curr_colorMapArr_PD[j] = Color.argb((int) colorMapArr[j * 4 + 0], (int) colorMapArr[j * 4 + 1], (int) colorMapArr[j * 4 + 2],
                        (int) colorMapArr[j * 4 + 3]);
            }
            return curr_colorMapArr_PD;
        }
    }

    /**
     * There is no live lookup here: outside snapshot mode the result is the constant 0.0f.
     */
    public float getProbeR(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return probe_r;
        return 0.0f;
    }

    /**
     * Outside snapshot mode this returns 0. In snapshot mode it returns the constructor's -1
     * unless a JSON "DefpartIdx" tag was parsed.
     */
    public int getDefpartIdx(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return mDefpart_idx;
        return 0;
    }

    /**
     * Unlike the neighboring getters, this one has a live source, the static Probe value.
     */
    public int getRealProbeType(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return realProbeType;
        return Probe.getRealProbeType();
    }

    /**
     * In snapshot mode this is -1 until a JSON "PresetPartId" tag arrives. Outside snapshot mode
     * it is the constant 0.
     */
    public int getPresetPartId(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return presetPartId;
        return 0;
    }

    /**
     * Outside snapshot mode this is the constant false, not a probe reading.
     */
    public boolean getIsBBMode(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return isBBMode;
        return false;
    }

    /**
     * Live mode reads uniqueProbe, and a value of 1 or more counts as enabled.
     */
    public boolean getNeedleEnhanceValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return needleEnhance;
        Probe probe = DeviceConnActivity.uniqueProbe;
        return (probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue()) >= 1);
    }

    /**
     * Live mode returns the raw probe parameter as a float. The snapshot default is -1 until a
     * JSON "NeedleAngle" tag is parsed.
     */
    public float getNeedleAngleValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return needleAngle;
        Probe probe = DeviceConnActivity.uniqueProbe;
        return probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ANGLE.getValue());
    }

    /**
     * Live mode reads uniqueProbe, and a value of 1 or more means multi-focus is on.
     */
    public boolean getMultiFocusBmodeValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return multiFocus;
        Probe probe = DeviceConnActivity.uniqueProbe;
        return  (probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS.getValue()) >= 1);
    }

    /**
     * Live mode returns the raw probe parameter. The snapshot default is 50.0f.
     */
    public float getMultiFocusPointBmodeValue(String ReviewEditFlag){
        if(ReviewEditFlag.equals("SCREEN_SPLIT")||ReviewEditFlag.equals(ReviewEdit))
            return multiFocusPoint;
        Probe probe = DeviceConnActivity.uniqueProbe;
        return probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS_POINT.getValue());
    }

    /**
     * Parses the text-line format, where each line splits on "_" into a key and its fields. Known
     * keys fill snapshot fields or draw onto the view, and unknown keys are ignored. Unlike the
     * JSON parsers, this does not reset the color maps, colorBarSpeed, colorPolarity or the B-mode
     * extras. A malformed number throws NumberFormatException and a short line throws
     * ArrayIndexOutOfBoundsException, and neither is caught here.
     */
    public ArrayList<String> redrawImportImgMeasureAndAnnotate(ArrayList<String> text, UsImageView usImageView){
        // These counters start at -1 and are incremented before use, so the first volume
        // measurement and the first annotation get index 0.
        int measure_idx_VolR=-1;
        int measure_idx_Ann=-1;
        ArrayList<String> bodyMarkList = new ArrayList();
        allDepthArrayList.clear();
        allColorPrfArrayList.clear();

        // Keeps the caller's list reference, not a copy.
        textData = text;
        for(int i=0;i<textData.size();i++) {
            // For example, "Depth_12.5" splits to ["Depth", "12.5"], and field [1] is parsed.
            String[] textTempArr = textData.get(i).split("_");
            switch(textTempArr[0]) {
                case "ProbeType": //probe
                    probeType = Integer.parseInt(textTempArr[1]);
                    break;
                case "Depth":
                    depth = Float.parseFloat(textTempArr[1]);
                    break;
                case "AllDepth":
                    // For "AllDepth" and "AllColorPrf" the value is field [2]. Field [1] is not
                    // read, and values are appended in line order.
                    allDepthArrayList.add(Float.parseFloat(textTempArr[2]));
                    break;
                case "WidthPx":
                    imageWidthPx = Integer.parseInt(textTempArr[1]);
                    break;
                case "HeightPx":
                    imageHeightPx = Integer.parseInt(textTempArr[1]);
                    break;
                case "ColorPrf":
                    colorPrf = Float.parseFloat(textTempArr[1]);
                    break;
                case "AllColorPrf":
                    allColorPrfArrayList.add(Float.parseFloat(textTempArr[2]));
                    break;
                case "OriginXPx":
                    originXPx = Float.parseFloat(textTempArr[1]);
                    break;
                case "OriginYPx":
                    originYPx = Float.parseFloat(textTempArr[1]);
                    break;
                case "RPx":
                    rPx = Float.parseFloat(textTempArr[1]);
                    break;
                case "Theta":
                    theta = Float.parseFloat(textTempArr[1]);
                    break;
                case "Mode":
                    mode = Integer.parseInt(textTempArr[1]);
                    break;
                case "Speed":
                    speed = Float.parseFloat(textTempArr[1]);
                    break;
                case "Focus":
                    focus = Integer.parseInt(textTempArr[1]);
                    break;
                case "RatioPx":
                    ratioPx = Float.parseFloat(textTempArr[1]);
                    break;
                case "DepthPercentageFocus":
                    depthPercentageFocus = Float.parseFloat(textTempArr[1]);
                    break;
                case "PWReverse":
                    PWReverse = Boolean.parseBoolean(textTempArr[1]);
                    break;
                case "BaselinePWmode":
                    baselinePWmode = Integer.parseInt(textTempArr[1]);
                    break;

                case "Mirror":
                    // Mirror state is applied to the view as soon as the line is met, not deferred
                    // to the end.
                    setImportMirror(usImageView, Boolean.parseBoolean(textTempArr[1]));
                    break;
                case "VolR":
                    measure_idx_VolR++;
                    // A "VolR" line needs seven fields after the key. Field [5] is passed through
                    // as a string, and the others must parse as ints.
                    setImportMeasure_VolR(usImageView, measure_idx_VolR, Integer.parseInt(textTempArr[1]), Integer.parseInt(textTempArr[2]),
                            Integer.parseInt(textTempArr[3]), Integer.parseInt(textTempArr[4]), textTempArr[5], Integer.parseInt(textTempArr[6]));
                    break;
                case "Ann":
                    // Only lines splitting into exactly four parts are drawn. Annotation text that
                    // itself contains "_" splits further and is skipped, and the index is not
                    // advanced for it.
                    if (textTempArr.length == 4) {
                        measure_idx_Ann++;
                        setImportAnnotate(usImageView, measure_idx_Ann, Float.parseFloat(textTempArr[1]), Float.parseFloat(textTempArr[2]), textTempArr[3]);
                    }
                    break;
                case "BodyMark":
                    // The original line is kept whole, with its underscores, for the caller to
                    // interpret.
                    bodyMarkList.add(textData.get(i));
                    break;

            }
        }
        // Applied after the loop, so the view gets the last "Depth" value seen. If there is none,
        // it gets whatever depth an earlier parse left, or 0.0 on a fresh instance.
        setImportDepth(usImageView, depth);

        return bodyMarkList;
    }

    //查看現在匯入的影像有幾個body mark並讀取內容
    public ArrayList<String> redrawImportImgJsonMeasureAndAnnotate(ArrayList<JSONObject> jsonObjList, UsImageView usImageView){
        // One counter per measurement kind starts at -1, so each kind numbers its items from 0 in
        // the order they appear in the list.
        int measure_idx_Distance=-1;
        int measure_idx_Ellipse=-1;
        int measure_idx_Arrow=-1;
        int measure_idx_Mark=-1;
        int measure_idx_Angle=-1;
        int measure_idx_Polygon=-1;
        int measure_idx_Ann=-1;
        ArrayList<String> bodyMarkList = new ArrayList();

        textJsonData = jsonObjList;

        // Clearing the maps and the stored bar speed makes SCREEN_SPLIT fall back to the live
        // probe maps and to speed when this image lacks those tags. Values from a previous image
        // therefore cannot leak into this one.
        colorMapArr_B=null;
        colorMapArr_C=null;
        colorMapArr_PD=null;
        colorBarSpeed=-1;
        allDepthArrayList.clear();
        allColorPrfArrayList.clear();

        try {
            for (int i=0; i<textJsonData.size(); i++){
                // Each object needs a "tag" key. JSONObject.get throws JSONException for a missing
                // key, and the String casts throw ClassCastException when a value was stored as a
                // number rather than text.
                switch((String)textJsonData.get(i).get("tag")){
                    //common
                    case "ProbeType":
                        probeType = Integer.parseInt((String)textJsonData.get(i).get("value"));
                        break;
                    case "Depth":
                        depth = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "AllDepth":
                        // List.add(index, value) needs the index to be no greater than the current
                        // size. Entries with indices 0, 1, 2 in order work, but index 1 arriving
                        // first on an empty list throws IndexOutOfBoundsException, which the catch
                        // below does not handle.
                        allDepthArrayList.add(Integer.parseInt((String)textJsonData.get(i).get("index")),Float.parseFloat((String)textJsonData.get(i).get("value")));
                        break;
                    case "WidthPx":
                        imageWidthPx = Integer.parseInt((String)textJsonData.get(i).get("value"));
                        break;
                    case "HeightPx":
                        imageHeightPx = Integer.parseInt((String)textJsonData.get(i).get("value"));
                        break;
                    case "ColorPrf":
                        colorPrf = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "AllColorPrf":
                        allColorPrfArrayList.add(Integer.parseInt((String)textJsonData.get(i).get("index")),Float.parseFloat((String)textJsonData.get(i).get("value")));
                        break;
                    case "OriginXPx":
                        originXPx = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "OriginYPx":
                        originYPx = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "RPx":
                        rPx = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "Theta":
                        theta = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "Mode":
                        mode = Integer.parseInt((String)textJsonData.get(i).get("value"));
                        break;
                    case "Speed":
                        speed = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "Focus":
                        focus = Integer.parseInt((String)textJsonData.get(i).get("value"));
                        break;
                    case "RatioPx":
                        ratioPx = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "DepthPercentageFocus":
                        depthPercentageFocus = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "PWReverse":
                        PWReverse = Boolean.parseBoolean((String)textJsonData.get(i).get("value"));
                        break;
                    case "BaselinePWmode":
                        baselinePWmode = Integer.parseInt((String)textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapB":
                        colorMapArr_B = new int[256];
                        // The placeholder array is replaced at once by the parsed one, whose
                        // length follows the stored string, not 256.
                        colorMapArr_B = arrayStringToIntArray((String)textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapC":
                        colorMapArr_C = new int[256];
                        colorMapArr_C = arrayStringToIntArray((String)textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapPD":
                        colorMapArr_PD = new int[256];
                        colorMapArr_PD = arrayStringToIntArray((String)textJsonData.get(i).get("value"));
                        break;
                    case "ProbeR":
                        probe_r = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "DefpartIdx":
                        mDefpart_idx = Integer.parseInt((String)textJsonData.get(i).get("value"));
                        break;
                    case "RealProbeType":
                        realProbeType = Integer.parseInt((String)textJsonData.get(i).get("value"));
                        break;
                    case "PresetPartId":
                        presetPartId = Integer.parseInt((String)textJsonData.get(i).get("value"));
                        break;
                    case "IsBBMode":
                        isBBMode = Boolean.parseBoolean((String)textJsonData.get(i).get("value"));
                        break;
                    case "ColorBarSpeed":
                        colorBarSpeed = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "ColorPolarity":
                        colorPolarity = Boolean.parseBoolean((String)textJsonData.get(i).get("value"));
                        break;
                    case "NeedleEnhance":
                        needleEnhance = Boolean.parseBoolean((String)textJsonData.get(i).get("value"));
                        break;
                    case "NeedleAngle":
                        needleAngle = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;
                    case "MultiFocus":
                        multiFocus = Boolean.parseBoolean((String)textJsonData.get(i).get("value"));
                        break;
                    case "MultiFocusPoint":
                        multiFocusPoint = Float.parseFloat((String)textJsonData.get(i).get("value"));
                        break;

                    //measure & ann
                    case "Mirror":
                        setImportMirror(usImageView, Boolean.parseBoolean((String)textJsonData.get(i).get("value")));
                        break;
                    case "MirrorUpDown":
                        setImportMirrorUpDown(usImageView, Boolean.parseBoolean((String)textJsonData.get(i).get("value")));
                        break;
                    case "Ann":
                        String annText=(String)textJsonData.get(i).get("annText");
                        // Blank or whitespace-only text is skipped without advancing the
                        // annotation index, so the drawn annotations stay numbered without gaps.
                        if (annText.trim().length() != 0) {
                            measure_idx_Ann++;
                            setImportAnnotate(usImageView, measure_idx_Ann, Float.parseFloat((String) textJsonData.get(i).get("annPointX")), Float.parseFloat((String) textJsonData.get(i).get("annPointY")), annText);
                        }
                        break;
                    case "Distance":
                        // Each measurement first bumps its own counter, then passes the parsed
                        // points, value and draw color to the view under that index.
                        measure_idx_Distance++;
                        setImportMeasure_Distance(usImageView, measure_idx_Distance, Integer.parseInt((String)textJsonData.get(i).get("distPoint1X")),
                                Integer.parseInt((String)textJsonData.get(i).get("distPoint1Y")), Integer.parseInt((String)textJsonData.get(i).get("distPoint2X")),
                                Integer.parseInt((String)textJsonData.get(i).get("distPoint2Y")), Float.parseFloat((String)textJsonData.get(i).get("distance")),
                                Integer.parseInt((String)textJsonData.get(i).get("drawColor")));
                        break;
                    case "Ellipse":
                        measure_idx_Ellipse++;
                        setImportMeasure_Ellipse(usImageView, measure_idx_Ellipse, Integer.parseInt((String)textJsonData.get(i).get("elliPoint1X")), Integer.parseInt((String)textJsonData.get(i).get("elliPoint1Y")),
                                Integer.parseInt((String)textJsonData.get(i).get("elliPoint2X")), Integer.parseInt((String)textJsonData.get(i).get("elliPoint2Y")),
                                Integer.parseInt((String)textJsonData.get(i).get("elliPoint3X")), Integer.parseInt((String)textJsonData.get(i).get("elliPoint3Y")),
                                Integer.parseInt((String)textJsonData.get(i).get("elliPoint4X")), Integer.parseInt((String)textJsonData.get(i).get("elliPoint4Y")),
                                Integer.parseInt((String)textJsonData.get(i).get("elliPointMidX")), Integer.parseInt((String)textJsonData.get(i).get("elliPointMidY")),
                                Float.parseFloat((String)textJsonData.get(i).get("area")), Integer.parseInt((String)textJsonData.get(i).get("drawColor")));
                        break;
                    case "Arrow":
                        measure_idx_Arrow++;
                        setImportMeasure_Arrow(usImageView, measure_idx_Arrow, Integer.parseInt((String)textJsonData.get(i).get("arrPoint1X")), Integer.parseInt((String)textJsonData.get(i).get("arrPoint1Y")),
                                Integer.parseInt((String)textJsonData.get(i).get("arrPoint2X")), Integer.parseInt((String)textJsonData.get(i).get("arrPoint2Y")),
                                Integer.parseInt((String)textJsonData.get(i).get("drawColor")));
                        break;
                    case "Mark":
                        measure_idx_Mark++;
                        setImportMeasure_Mark(usImageView, measure_idx_Mark, Integer.parseInt((String)textJsonData.get(i).get("markPointX")),
                                Integer.parseInt((String)textJsonData.get(i).get("markPointY")), (String)textJsonData.get(i).get("resId"));
                        break;
                    case "Angle":
                        measure_idx_Angle++;
                        setImportMeasure_Angle(usImageView, measure_idx_Angle, Float.parseFloat((String)textJsonData.get(i).get("angPeakX")),
                                Float.parseFloat((String)textJsonData.get(i).get("angPeakY")), Float.parseFloat((String)textJsonData.get(i).get("angLeftX")),
                                Float.parseFloat((String)textJsonData.get(i).get("angLeftY")), Float.parseFloat((String)textJsonData.get(i).get("angRightX")),
                                Float.parseFloat((String)textJsonData.get(i).get("angRightY")), Integer.parseInt((String)textJsonData.get(i).get("angle")), Integer.parseInt((String)textJsonData.get(i).get("drawColor")));
                        break;
                    case "Polygon":
                        measure_idx_Polygon++;
                        // Here the counter advances before the emptiness check, so a polygon with
                        // an empty "polyAllX" still uses up an index. The next polygon is then
                        // drawn at the following index.
                        if (!((String)textJsonData.get(i).get("polyAllX")).isEmpty())
                            setImportMeasure_Polygon(usImageView, measure_idx_Polygon, (String)textJsonData.get(i).get("polyAllX"),
                                    (String)textJsonData.get(i).get("polyAllY"), Float.parseFloat((String)textJsonData.get(i).get("polyStartX")),
                                    Float.parseFloat((String)textJsonData.get(i).get("polyStartY")),Float.parseFloat((String)textJsonData.get(i).get("polyMouseX")),
                                    Float.parseFloat((String)textJsonData.get(i).get("polyMouseY")), Float.parseFloat((String)textJsonData.get(i).get("area")),
                                    Integer.parseInt((String)textJsonData.get(i).get("drawColor")));
                        break;
                    case "BodyMark":
                        // Joins ten fields with ";", tag first. For example, the result begins
                        // "BodyMark;<iconPath>;<degree>;...". A missing key throws JSONException
                        // and ends the loop.
                        String bodyMarkStr = (String)textJsonData.get(i).get("tag")+";"+(String)textJsonData.get(i).get("iconPath")+";"+(String)textJsonData.get(i).get("degree")+";"+
                                (String)textJsonData.get(i).get("degreeStartX")+";"+(String)textJsonData.get(i).get("degreeStartY")+";"+
                                (String)textJsonData.get(i).get("degreeEndX")+";"+(String)textJsonData.get(i).get("degreeEndY")+";"+
                                (String)textJsonData.get(i).get("degreeCircleX")+";"+(String)textJsonData.get(i).get("degreeCircleY")+";"+(String)textJsonData.get(i).get("degreeValueR");
                        bodyMarkList.add(bodyMarkStr);
                        break;

                    case "TransducerInfo":
                    case "GainInfo":
                    case "DRInfo":
                    case "DepthInfo":
                    case "PresetInfo":
                    case "RxInfo":
                    case "TiInfo":
                    case "MiInfo":
                    case "GrayMapInfo":
                    case "CompoundInfo":
                    case "BeamformInfo":
                    case "VoltageInfo":
                        // The info tags share the body-mark list as two-part "tag;value" strings,
                        // so callers can tell them apart by the first field.
                        String infoStr = (String)textJsonData.get(i).get("tag")+";"+(String)textJsonData.get(i).get("value");
                        bodyMarkList.add(infoStr);
                        break;
                }
            }
            // This sits inside the try, so a JSONException anywhere skips the depth update. The
            // fields parsed before the failure stay set.
            setImportDepth(usImageView, depth);
        } catch (JSONException e) {
            // On JSONException the stack trace is printed and the partly filled list is returned.
            // Other exceptions propagate to the caller.
            e.printStackTrace();
        }
        return bodyMarkList;
    }

    /**
     * Fills the same snapshot parameters as the JSON import, with the same resets, but touches no
     * view and handles no measurement, mirror or body-mark tags. The returned list is created
     * empty and nothing is added to it here.
     */
    public ArrayList<String> redrawReviewEditUsImageParas(ArrayList<JSONObject> jsonObjList) {
        ArrayList<String> bodyMarkList = new ArrayList();
        textJsonData = jsonObjList;

        // These resets match redrawImportImgJsonMeasureAndAnnotate, so a review-edit snapshot
        // starts from the same defaults.
        colorMapArr_B = null;
        colorMapArr_C = null;
        colorMapArr_PD = null;
        colorBarSpeed = -1;
        allDepthArrayList.clear();
        allColorPrfArrayList.clear();

        try {
            for (int i = 0; i < textJsonData.size(); i++) {
                switch ((String) textJsonData.get(i).get("tag")) {
                    //common
                    case "ProbeType":
                        probeType = Integer.parseInt((String) textJsonData.get(i).get("value"));
                        break;
                    case "Depth":
                        depth = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "AllDepth":
                        // The same in-order index rule as the import parser: an index beyond the
                        // current list size throws IndexOutOfBoundsException.
                        allDepthArrayList.add(Integer.parseInt((String) textJsonData.get(i).get("index")), Float.parseFloat((String) textJsonData.get(i).get("value")));
                        break;
                    case "WidthPx":
                        imageWidthPx = Integer.parseInt((String) textJsonData.get(i).get("value"));
                        break;
                    case "HeightPx":
                        imageHeightPx = Integer.parseInt((String) textJsonData.get(i).get("value"));
                        break;
                    case "ColorPrf":
                        colorPrf = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "AllColorPrf":
                        allColorPrfArrayList.add(Integer.parseInt((String) textJsonData.get(i).get("index")), Float.parseFloat((String) textJsonData.get(i).get("value")));
                        break;
                    case "OriginXPx":
                        originXPx = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "OriginYPx":
                        originYPx = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "RPx":
                        rPx = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "Theta":
                        theta = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "Mode":
                        mode = Integer.parseInt((String) textJsonData.get(i).get("value"));
                        break;
                    case "Speed":
                        speed = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "Focus":
                        focus = Integer.parseInt((String) textJsonData.get(i).get("value"));
                        break;
                    case "RatioPx":
                        ratioPx = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "DepthPercentageFocus":
                        depthPercentageFocus = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "PWReverse":
                        PWReverse = Boolean.parseBoolean((String) textJsonData.get(i).get("value"));
                        break;
                    case "BaselinePWmode":
                        baselinePWmode = Integer.parseInt((String) textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapB":
                        colorMapArr_B = new int[256];
                        colorMapArr_B = arrayStringToIntArray((String) textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapC":
                        colorMapArr_C = new int[256];
                        colorMapArr_C = arrayStringToIntArray((String) textJsonData.get(i).get("value"));
                        break;
                    case "ColorMapPD":
                        colorMapArr_PD = new int[256];
                        colorMapArr_PD = arrayStringToIntArray((String) textJsonData.get(i).get("value"));
                        break;
                    case "ProbeR":
                        probe_r = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "DefpartIdx":
                        mDefpart_idx = Integer.parseInt((String) textJsonData.get(i).get("value"));
                        break;
                    case "RealProbeType":
                        realProbeType = Integer.parseInt((String) textJsonData.get(i).get("value"));
                        break;
                    case "PresetPartId":
                        presetPartId = Integer.parseInt((String) textJsonData.get(i).get("value"));
                        break;
                    case "IsBBMode":
                        isBBMode = Boolean.parseBoolean((String) textJsonData.get(i).get("value"));
                        break;
                    case "ColorBarSpeed":
                        colorBarSpeed = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "ColorPolarity":
                        colorPolarity = Boolean.parseBoolean((String) textJsonData.get(i).get("value"));
                        break;
                    case "NeedleEnhance":
                        needleEnhance = Boolean.parseBoolean((String) textJsonData.get(i).get("value"));
                        break;
                    case "NeedleAngle":
                        needleAngle = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                    case "MultiFocus":
                        multiFocus = Boolean.parseBoolean((String) textJsonData.get(i).get("value"));
                        break;
                    case "MultiFocusPoint":
                        multiFocusPoint = Float.parseFloat((String) textJsonData.get(i).get("value"));
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bodyMarkList;
    }

    /**
     * Replays only view state from the JSON list: mirror flags, annotations, measurements, body
     * marks and info strings. It resets no snapshot field and reads no parameter tag, so depth
     * comes from whatever an earlier parameter parse left.
     */
    public ArrayList<String> redrawReviewEditJsonMeasureAndAnnotate(ArrayList<JSONObject> jsonObjList, UsImageView usImageView) {
        int measure_idx_Distance = -1;
        int measure_idx_Ellipse = -1;
        int measure_idx_Arrow = -1;
        int measure_idx_Mark = -1;
        int measure_idx_Angle = -1;
        int measure_idx_Polygon = -1;
        int measure_idx_Ann = -1;
        ArrayList<String> bodyMarkList = new ArrayList();

        // This replaces the list kept by redrawReviewEditUsImageParas, so both calls should
        // receive the same list for textJsonData to describe one image.
        textJsonData = jsonObjList;

        try {
            for (int i = 0; i < textJsonData.size(); i++) {
                switch ((String) textJsonData.get(i).get("tag")) {

                    //measure & ann
                    case "Mirror":
                        setImportMirror(usImageView, Boolean.parseBoolean((String) textJsonData.get(i).get("value")));
                        break;
                    case "MirrorUpDown":
                        setImportMirrorUpDown(usImageView, Boolean.parseBoolean((String) textJsonData.get(i).get("value")));
                        break;
                    case "Ann":
                        String annText = (String) textJsonData.get(i).get("annText");
                        if (annText.trim().length() != 0) {
                            measure_idx_Ann++;
                            setImportAnnotate(usImageView, measure_idx_Ann, Float.parseFloat((String) textJsonData.get(i).get("annPointX")), Float.parseFloat((String) textJsonData.get(i).get("annPointY")), annText);
                        }
                        break;
                    case "Distance":
                        measure_idx_Distance++;
                        setImportMeasure_Distance(usImageView, measure_idx_Distance, Integer.parseInt((String) textJsonData.get(i).get("distPoint1X")),
                                Integer.parseInt((String) textJsonData.get(i).get("distPoint1Y")), Integer.parseInt((String) textJsonData.get(i).get("distPoint2X")),
                                Integer.parseInt((String) textJsonData.get(i).get("distPoint2Y")), Float.parseFloat((String) textJsonData.get(i).get("distance")),
                                Integer.parseInt((String) textJsonData.get(i).get("drawColor")));
                        break;
                    case "Ellipse":
                        measure_idx_Ellipse++;
                        setImportMeasure_Ellipse(usImageView, measure_idx_Ellipse, Integer.parseInt((String) textJsonData.get(i).get("elliPoint1X")), Integer.parseInt((String) textJsonData.get(i).get("elliPoint1Y")),
                                Integer.parseInt((String) textJsonData.get(i).get("elliPoint2X")), Integer.parseInt((String) textJsonData.get(i).get("elliPoint2Y")),
                                Integer.parseInt((String) textJsonData.get(i).get("elliPoint3X")), Integer.parseInt((String) textJsonData.get(i).get("elliPoint3Y")),
                                Integer.parseInt((String) textJsonData.get(i).get("elliPoint4X")), Integer.parseInt((String) textJsonData.get(i).get("elliPoint4Y")),
                                Integer.parseInt((String) textJsonData.get(i).get("elliPointMidX")), Integer.parseInt((String) textJsonData.get(i).get("elliPointMidY")),
                                Float.parseFloat((String) textJsonData.get(i).get("area")), Integer.parseInt((String) textJsonData.get(i).get("drawColor")));
                        break;
                    case "Arrow":
                        measure_idx_Arrow++;
                        setImportMeasure_Arrow(usImageView, measure_idx_Arrow, Integer.parseInt((String) textJsonData.get(i).get("arrPoint1X")), Integer.parseInt((String) textJsonData.get(i).get("arrPoint1Y")),
                                Integer.parseInt((String) textJsonData.get(i).get("arrPoint2X")), Integer.parseInt((String) textJsonData.get(i).get("arrPoint2Y")),
                                Integer.parseInt((String) textJsonData.get(i).get("drawColor")));
                        break;
                    case "Mark":
                        measure_idx_Mark++;
                        setImportMeasure_Mark(usImageView, measure_idx_Mark, Integer.parseInt((String) textJsonData.get(i).get("markPointX")),
                                Integer.parseInt((String) textJsonData.get(i).get("markPointY")), (String) textJsonData.get(i).get("resId"));
                        break;
                    case "Angle":
                        measure_idx_Angle++;
                        setImportMeasure_Angle(usImageView, measure_idx_Angle, Float.parseFloat((String) textJsonData.get(i).get("angPeakX")),
                                Float.parseFloat((String) textJsonData.get(i).get("angPeakY")), Float.parseFloat((String) textJsonData.get(i).get("angLeftX")),
                                Float.parseFloat((String) textJsonData.get(i).get("angLeftY")), Float.parseFloat((String) textJsonData.get(i).get("angRightX")),
                                Float.parseFloat((String) textJsonData.get(i).get("angRightY")), Integer.parseInt((String) textJsonData.get(i).get("angle")), Integer.parseInt((String) textJsonData.get(i).get("drawColor")));
                        break;
                    case "Polygon":
                        measure_idx_Polygon++;
                        // As in the import parser, the polygon index is consumed even when the
                        // point list is empty and nothing is drawn.
                        if (!((String) textJsonData.get(i).get("polyAllX")).isEmpty())
                        setImportMeasure_Polygon(usImageView, measure_idx_Polygon, (String) textJsonData.get(i).get("polyAllX"),
                                (String) textJsonData.get(i).get("polyAllY"), Float.parseFloat((String) textJsonData.get(i).get("polyStartX")),
                                Float.parseFloat((String) textJsonData.get(i).get("polyStartY")), Float.parseFloat((String) textJsonData.get(i).get("polyMouseX")),
                                Float.parseFloat((String) textJsonData.get(i).get("polyMouseY")), Float.parseFloat((String) textJsonData.get(i).get("area")),
                                Integer.parseInt((String) textJsonData.get(i).get("drawColor")));
                        break;
                    case "BodyMark":
                        String bodyMarkStr = (String) textJsonData.get(i).get("tag") + ";" + (String) textJsonData.get(i).get("iconPath") + ";" + (String) textJsonData.get(i).get("degree") + ";" +
                                (String) textJsonData.get(i).get("degreeStartX") + ";" + (String) textJsonData.get(i).get("degreeStartY") + ";" +
                                (String) textJsonData.get(i).get("degreeEndX") + ";" + (String) textJsonData.get(i).get("degreeEndY") + ";" +
                                (String) textJsonData.get(i).get("degreeCircleX") + ";" + (String) textJsonData.get(i).get("degreeCircleY") + ";" + (String) textJsonData.get(i).get("degreeValueR");
                        bodyMarkList.add(bodyMarkStr);
                        break;

                    case "TransducerInfo":
                    case "GainInfo":
                    case "DRInfo":
                    case "DepthInfo":
                    case "PresetInfo":
                    case "RxInfo":
                    case "TiInfo":
                    case "MiInfo":
                    case "GrayMapInfo":
                    case "CompoundInfo":
                    case "BeamformInfo":
                    case "VoltageInfo":
                        String infoStr = (String) textJsonData.get(i).get("tag") + ";" + (String) textJsonData.get(i).get("value");
                        bodyMarkList.add(infoStr);
                        break;
                }
            }
            // The depth here is the value set by the last parse, typically
            // redrawReviewEditUsImageParas, so calling that first keeps the view's depth matched
            // to this image.
            setImportDepth(usImageView, depth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bodyMarkList;
    }

    /**
     * A view-free subset of the text-line parser that fills only probe type, depth, depth and PRF
     * lists, image size, PRF, origin and radius. Both lists are cleared first, so the "All" values
     * come only from this text.
     */
    public void importImgProbeValue(ArrayList<String> text){
        allDepthArrayList.clear();
        allColorPrfArrayList.clear();
        textData = text;
        for(int i=0;i<textData.size();i++) {
            // Independent if-tests rather than a switch, but each key matches at most one test, so
            // the effect is the same.
            String[] textTempArr = textData.get(i).split("_");
            String bodyMark = textTempArr[0];
            if (bodyMark.equals("ProbeType")) {
                probeType = Integer.parseInt(textTempArr[1]);
            }

            if (bodyMark.equals("Depth")) {
                depth = Float.parseFloat(textTempArr[1]);
            }

            if (bodyMark.equals("AllDepth")) {
                // As in the full text parser, field [2] holds the value and entries append in line
                // order.
                allDepthArrayList.add(Float.parseFloat(textTempArr[2]));
            }

            if (bodyMark.equals("WidthPx")) {
                imageWidthPx = Integer.parseInt(textTempArr[1]);
            }

            if (bodyMark.equals("HeightPx")) {
                imageHeightPx = Integer.parseInt(textTempArr[1]);
            }

            if (bodyMark.equals("ColorPrf")) {
                colorPrf = Float.parseFloat(textTempArr[1]);
            }

            if (bodyMark.equals("AllColorPrf")) {
                allColorPrfArrayList.add(Float.parseFloat(textTempArr[2]));
            }

            if (bodyMark.equals("OriginXPx")) {
                originXPx = Float.parseFloat(textTempArr[1]);
            }

            if (bodyMark.equals("OriginYPx")) {
                originYPx = Float.parseFloat(textTempArr[1]);
            }

            if (bodyMark.equals("RPx")) {
                rPx = Float.parseFloat(textTempArr[1]);
            }
        }
    }

    /**
     * Sets the view's current index before starting the import, so the view places this
     * measurement in that slot.
     */
    private void setImportMeasure_VolR(UsImageView usImageView, int index, int distPoint1X, int distPoint1Y, int distPoint2X, int distPoint2Y, String distance, int drawColor) {
        usImageView.setVolumeRightIndex(index);
        usImageView.startImportVolumeRight(index, distPoint1X, distPoint1Y, distPoint2X, distPoint2Y, distance, drawColor);
    }

    /**
     * Only the point and text reach the view, which adds annotations in call order.
     */
    private void setImportAnnotate(UsImageView usImageView, int index, float annPointX, float annPointY, String annText) {
        usImageView.addImportAnnotate(annPointX, annPointY, annText);
    }

    /**
     * Forwards the depth to the view's dual-depth action, which the parsers call once per parse
     * after the loop.
     */
    private void setImportDepth(UsImageView usImageView, float depth){
        usImageView.action_set_newDepth_daul(depth);
    }

    /**
     * Mirror states are passed straight to the view as they are parsed, one call per tag.
     */
    private void setImportMirror(UsImageView usImageView, boolean isMirror) {
        usImageView.setMirrorStatus(isMirror);
    }

    private void setImportMirrorUpDown(UsImageView usImageView, boolean isMirror) {
        usImageView.setMirrorUpDownStatus(isMirror);
    }

    /**
     * The index is set on the view and then passed again with the endpoints, the distance value
     * and the draw color.
     */
    private void setImportMeasure_Distance(UsImageView usImageView, int index, int distPoint1X, int distPoint1Y, int distPoint2X, int distPoint2Y, float distance, int drawColor) {
        usImageView.setMeasureIndex(index);
        usImageView.startImportMeasure(index, distPoint1X, distPoint1Y, distPoint2X, distPoint2Y, distance, drawColor);
    }

    /**
     * Ellipse import passes four edge points, a midpoint, the area and the draw color under the
     * given index.
     */
    private void setImportMeasure_Ellipse(UsImageView usImageView, int ellipseIndex, int elliPoint1X, int elliPoint1Y, int elliPoint2X, int elliPoint2Y, int elliPoint3X, int elliPoint3Y,
                                          int elliPoint4X, int elliPoint4Y, int elliPointMidX, int elliPointMidY, float area, int drawColor) {
        usImageView.setEllipseIndex(ellipseIndex);
        usImageView.startImportEllipse(ellipseIndex, elliPoint1X, elliPoint1Y, elliPoint2X, elliPoint2Y, elliPoint3X, elliPoint3Y,
                elliPoint4X, elliPoint4Y, elliPointMidX, elliPointMidY, area, drawColor);

    }

    /**
     * Sets the arrow slot first, then passes both endpoints and the draw color to the view.
     */
    private void setImportMeasure_Arrow(UsImageView usImageView, int arrowIndex, int arrPoint1X, int arrPoint1Y, int arrPoint2X, int arrPoint2Y, int drawColor) {
        usImageView.setArrowIndex(arrowIndex);
        usImageView.startImportArrow(arrowIndex, arrPoint1X, arrPoint1Y, arrPoint2X, arrPoint2Y, drawColor);
    }

    /**
     * The marker keeps its resource id as the stored string, passed unchanged to the view.
     */
    private void setImportMeasure_Mark(UsImageView usImageView, int markIndex, int markPointX, int markPointY, String resId) {
        usImageView.setMarkIndex(markIndex);
        usImageView.startImportMark(markIndex, markPointX, markPointY, resId);
    }


    /**
     * The angle import passes the peak and the two arm points as floats, with the angle as an int
     * and the draw color.
     */
    private void setImportMeasure_Angle(UsImageView usImageView, int angleIndex, float angPeakX, float angPeakY, float angLeftX, float angLeftY, float angRightX, float angRightY, int angle, int drawColor) {
        usImageView.setAngleIndex(angleIndex);
        usImageView.startImportAngle(angleIndex, angPeakX, angPeakY, angLeftX, angLeftY, angRightX, angRightY, angle, drawColor);
    }

    /**
     * Turns the two comma-separated coordinate strings into float lists for the view. For example,
     * "1.5,2,3" becomes [1.5, 2.0, 3.0]. The X and Y lists are built independently, and their
     * lengths are not compared.
     */
    private void setImportMeasure_Polygon(UsImageView usImageView, int polygonIndex, String polyAllX, String polyAllY, float polyStartX, float polyStartY,
                                          float polyMouseX, float polyMouseY, float area, int drawColor) {
        usImageView.setPolygonIndex(polygonIndex);
        // A value that does not parse as a float, such as a trailing comma's empty field in
        // "1,2,", throws NumberFormatException.
        String[] splitPolyXAll = polyAllX.split(",");
        float[] polyXFlAll = new float[splitPolyXAll.length];
        ArrayList<Float> polyXAll = new ArrayList();
        for (int i = 0; i < splitPolyXAll.length; i++) {
            polyXFlAll[i] = Float.parseFloat(splitPolyXAll[i]);
            polyXAll.add(polyXFlAll[i]);
        }

        String[] splitPolyYAll = polyAllY.split(",");
        float[] polyYFlAll = new float[splitPolyYAll.length];
        ArrayList<Float> polyYAll = new ArrayList();
        for (int i = 0; i < splitPolyYAll.length; i++) {
            polyYFlAll[i] = Float.parseFloat(splitPolyYAll[i]);
            polyYAll.add(polyYFlAll[i]);
        }

        // The start and mouse points travel separately from the vertex lists, along with the saved
        // area and draw color.
        usImageView.startImportPolygon(polygonIndex, polyXAll, polyYAll, polyStartX, polyStartY, polyMouseX, polyMouseY, area, drawColor);
    }


    /**
     * Parses a bracketed, comma-separated list such as "[255, 0, 16]" into {255, 0, 16}. Each part
     * is trimmed before parsing, so spaces after commas are accepted. "[]" leaves one empty part,
     * and parseInt then throws NumberFormatException.
     */
    private int[] arrayStringToIntArray(String strValue) {
        // The bracket removal and split are done twice, once here to size the array and again
        // below to fill it, and both give the same parts.
        int length = strValue.replaceAll("\\[", "").replaceAll("]", "").split(",").length;
        int[] intArr = new int[length];
        String[] strArr = strValue.replaceAll("\\[", "").replaceAll("]", "").split(",");
        for(int i=0; i<strArr.length; i++){
            intArr[i]=Integer.parseInt(strArr[i].trim());
            // Logs every element, so a 256-entry color map produces 256 debug lines per parse.
            Log.d("arrayStringToIntArray", "i:" + i + "val:" + intArr[i]);
        }
        // Logs the final length once after the loop, which for a parsed color map shows how many
        // entries the stored string held.
        Log.d("arrayStringToIntArray", "l:" + length);
        return intArr;
    }



}
