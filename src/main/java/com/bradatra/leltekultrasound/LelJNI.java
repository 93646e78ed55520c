/*
 * Bridges Java and the native ultrasound library "native-lib": it declares the native calls that
 * drive the probe, and turns native events into calls on three listener interfaces. One object is
 * created lazily and handed to native code with setJniRef each time getJniInstance runs. Native
 * code sends each event to a private dispatcher as an int code plus one float argument; the
 * dispatcher converts the float and calls the matching public method, which forwards to the scan,
 * info or system listener. Each forwarder checks its listener for null, so events that arrive
 * before a listener is set are silently dropped, which makes setting the listeners before starting
 * the device the important order.
 */
package com.bradatra.leltekultrasound;

import android.graphics.Bitmap;

import com.teltario.medical.ultrasound.leltekultrasound.DeviceConnActivity;
import com.teltario.medical.ultrasound.utils.CommonId;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

public class LelJNI implements Probe.ScanListener, Probe.InfoListener, Probe.SystemListener {
    /**
     * Public and not final, so any caller can change the log tag used by the system-error logging
     * in onCallbackSysJNI.
     */
    public static String DEBUG_TAG = "LesonoDEBUG";

    /**
     * Connection usage codes, typed as byte like the usage parameter of LelConnectJNI. They are
     * distinct codes, not independent bit flags: WIFI_USAGE | LINUX_USB_USAGE is 0x1 | 0x2 = 0x3,
     * the same value as WIN_USB_USAGE, so OR-ing them together gives a different code.
     */
    public static final byte WIFI_USAGE = 0x1;
    public static final byte LINUX_USB_USAGE = 0x2;
    public static final byte LINUX_SIM_USAGE = 0x4;
    public static final byte WIN_USB_USAGE = 0x3;
    public static final byte WIN_SIM_USAGE = 0x5;
    // G-sensor state values
    enum EnumGSensor {
        /**
         * Values 0, 1 and 2 are held as ints so they can be compared with the int status that
         * onGSensorReceive passes on; getIntValue returns that number.
         */
        GSensorNone(0),
        GSensorMotion(1),
        GSensorSleep(2);
        private final int intValue;

        EnumGSensor(int v) {
            intValue = v;
        }

        public int getIntValue(){
            return intValue ;
        }
    }
    /**
     * Consecutive property indices 0 to 7 in int form. They are instance fields rather than
     * static, so reading them needs an LelJNI object, for example the one from getJniInstance.
     */
    public final int  JNI_FEATURE_PROP_pitch=0;
    public final int  JNI_FEATURE_PROP_element=1;
    public final int  JNI_FEATURE_PROP_r =2;
    public final int  JNI_FEATURE_PROP_txFs=3;
    public final int  JNI_FEATURE_PROP_rxFs=4;
    public final int  JNI_FEATURE_PROP_shiftRxFreq=5;
    public final int  JNI_FEATURE_PROP_soundSpeed=6;
    public final int  JNI_FEATURE_PROP_zNum =7;

    /**
     * System event codes, matched in onCallbackSysJNI. ON_INITIALIZED_ALREADY_DONE and
     * ON_SYSTEM_MAX have no case there, so native events with those codes reach no listener.
     */
    public static final int ON_INITIALIZED = 100;
    public static final int ON_INITIALIZED_ERROR = 101;
    public static final int ON_INITIALIZED_ALREADY_DONE = 102;
    public static final int ON_INITIALIZED_FPGA_SPI_TRIGGER = 103;
    public static final int ON_INITIALIZED_FPGA_SPI_TRIGGER_ERROR = 104;
    public static final int ON_INITIALIZED_PROBE_SET = 105;
    public static final int ON_INITIALIZING_LOW_VOLTAGE_ERROR = 106;
    public static final int ON_INITIALIZING_HI_TEMPERATURE_ERROR = 107;
    public static final int ON_SYSTEM_ERROR = 108;
    public static final int ON_SYSTEM_MAX = 109;

    /**
     * Info event codes, matched in onCallbackInfoJNI. ON_TEMPERATURE_RECOVERY_ERROR, ON_INFO_MAX,
     * ON_BATTERY_LEVEL_TOO_LOW and ON_TEMPERATURE_OVERHEAT have no case there and are dropped.
     */
    public static final int ON_BATTERY_LEVEL_TOO_LOW_ERROR = 200;
    public static final int ON_TEMPERATURE_OVERHEAT_ERROR = 201;
    public static final int ON_TEMPERATURE_RECOVERY_ERROR = 202;
    public static final int ON_BUTTON_PRESSED = 203;
    public static final int ON_BUTTON_RELEASED = 204;
    public static final int ON_GSENSOR_RECEIVE = 205;
    public static final int ON_INFO_MAX = 206;
    /**
     * These two update codes lie far outside the 200 to 206 block, yet the info dispatcher handles
     * them beside it, so the codes within each group are not one contiguous range.
     */
    public static final int ON_BATTERY_LEVEL_UPDATE = 40001;
    public static final int ON_BATTERY_LEVEL_TOO_LOW = 40002;
    public static final int ON_TEMPERATURE_UPDATE = 40003;
    public static final int ON_TEMPERATURE_OVERHEAT = 40004;

    /**
     * Setting results for the scan dispatcher. From 417 to 454 each error code is its success code
     * plus one, for example ON_VOLTAGE_SET 453 and ON_VOLTAGE_SET_ERROR 454.
     * ON_COLORWALLFILTER_SET, ON_COLORNOISE_SET, ON_SCANLINESBMODE_SET and ON_SCAN_MAX have no
     * case in onCallbackScanJNI.
     */
    public static final int ON_COLORWALLFILTER_SET = 417;
    public static final int ON_COLORWALLFILTER_SET_ERROR = 418;
    public static final int ON_COLORNOISE_SET = 419;
    public static final int ON_COLORNOISE_SET_ERROR = 420;
    public static final int ON_COLORANGLE_SET = 421;
    public static final int ON_COLORANGLE_SET_ERROR = 422;
    public static final int ON_COMPOUNDNUMBMODE_SET = 423;
    public static final int ON_COMPOUNDNUMBMODE_SET_ERROR = 424;
    public static final int ON_TGCTABLEBMODE_SET = 425;
    public static final int ON_TGCTABLEBMODE_SET_ERROR = 426;
    public static final int ON_TGCTABLECMODE_SET = 427;
    public static final int ON_TGCTABLECMODE_SET_ERROR = 428;
    public static final int ON_CYCLENUMBMODE_SET = 429;
    public static final int ON_CYCLENUMBMODE_SET_ERROR = 430;
    public static final int ON_CYCLENUMCMODE_SET = 431;
    public static final int ON_CYCLENUMCMODE_SET_ERROR = 432;
    public static final int ON_CYCLENUMPWMODE_SET = 433;
    public static final int ON_CYCLENUMPWMODE_SET_ERROR = 434;
    public static final int ON_FREEZETIMER_SET = 435;
    public static final int ON_FREEZETIMER_SET_ERROR = 436;
    public static final int ON_FRAMERATEBMODE_SET = 437;
    public static final int ON_FRAMERATEBMODE_SET_ERROR = 438;
    public static final int ON_FRAMERATECMODE_SET = 439;
    public static final int ON_FRAMERATECMODE_SET_ERROR = 440;
    public static final int ON_SCANLINEMMODE_SET = 441;
    public static final int ON_SCANLINEMMODE_SET_ERROR = 442;
    public static final int ON_SCANLINEPWMODE_SET = 443;
    public static final int ON_SCANLINEPWMODE_SET_ERROR = 444;
    public static final int ON_DECIMATION_PW_SET = 445;
    public static final int ON_DECIMATION_PW_SET_ERROR = 446;
    public static final int ON_GATE_PW_SET = 447;
    public static final int ON_GATE_PW_SET_ERROR = 448;
    public static final int ON_ENSEMBLE_PW_SET = 449;
    public static final int ON_ENSEMBLE_PW_SET_ERROR = 450;
    public static final int ON_SCANLINESBMODE_SET = 451;
    public static final int ON_SCANLINESBMODE_SET_ERROR = 452;
    public static final int ON_VOLTAGE_SET = 453;
    public static final int ON_VOLTAGE_SET_ERROR = 454;
    public static final int ON_PRESET_APPLY = 455;
    public static final int ON_UI_EVENT_DONE = 456;
    public static final int ON_RECONNECT_END = 457;
    public static final int ON_SCAN_MAX = 458;
    public static final int ON_IQ_SCAN = 459;
    /**
     * Instance constants like the feature properties: 0 to 3 are consecutive, and the last one
     * jumps to 8.
     */
    public final int  IMG_PROCESS_PARAM_ENHANCE =0;
    public final int  IMG_PROCESS_PARAM_GAIN =1;
    public final int  IMG_PROCESS_PARAM_GRAYMAP =2;
    public final int  IMG_PROCESS_PARAM_DR =3;
    public final int IMG_PROCESS_PARAM_PERSISTANCE =8;

    /**
     * The first block of scan event codes. The 417 onward block above continues it, so the two
     * blocks together cover 400 to 459 without overlapping the system (100s) or info (200s and
     * 4000x) codes.
     */
    public static final int ON_CONNECTION_ERROR = 400;
    public static final int ON_CONNECTION_SUCCESS = 401;
    public static final int ON_SCAN_STARTED = 402;
    public static final int ON_SCAN_STARTED_ERROR = 403;
    public static final int ON_SCAN_STOPPED = 404;
    public static final int ON_NEW_RAW_IMAGE_READY = 405;
    public static final int ON_NEW_PW_READY = 406;
    public static final int ON_MODE_SWITCHED = 407;
    public static final int ON_MODE_SWITCHING_ERROR = 408;
    public static final int ON_FREQ_SET = 409;
    public static final int ON_FREQ_SET_ERROR = 410;
    public static final int ON_DEPTH_SET = 411;
    public static final int ON_DEPTH_SET_ERROR = 412;
    public static final int ON_COLORPRF_SET = 413;
    public static final int ON_COLORPRF_SET_ERROR = 414;
    public static final int ON_COLORSENSITIVITY_SET = 415;
    public static final int ON_COLORSENSITIVITY_SET_ERROR = 416;



    /**
     * The single shared instance. It is created on the first getJniInstance call and kept for the
     * life of the class.
     */
    private static LelJNI lelJni;

    /**
     * One listener of each kind. A setter replaces the previous one, and while a field is null the
     * matching forwarders do nothing.
     */
    private Probe.ScanListener scanListener;
    private Probe.InfoListener infoListener;
    private Probe.SystemListener systemListener;

    static {
        // Runs once when the class is initialised, before any native method here can be called. If
        // the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the
        // class fails to initialise.
        System.loadLibrary("native-lib");
    }

    /**
     * Creates the instance on first use, then on every call checks that the native side matches
     * the app: same version string as DeviceConnActivity.versionName, an event sum of 773, and a
     * parameter-id maximum equal to CommonId.IdSum(). A mismatch is only logged; the instance is
     * still registered and returned. There is no locking around the lazy creation.
     */
    public static LelJNI getJniInstance() {
        if (lelJni == null) {
            lelJni = new LelJNI();
        }
        // Check that the native kernel matches the app
        String cVersion = LelJNI.LelGetCVersion(); 
        int cEventSum = LelJNI.LelGetEventSum();       
        // Testing null before equals keeps a null native version string from throwing; a null
        // version counts as a mismatch and is logged.
        if (null == cVersion || !cVersion.equals(DeviceConnActivity.versionName) ||
            cEventSum != 773 ||  (LelJNI.LelGetParamIdMAX() != CommonId.IdSum())){
            Log.e("BradaTra", "C kernel is not matched !\n C kernel = "+cVersion+"\n App = "+DeviceConnActivity.versionName);
            // This diagnostic prints ParamId_MAX.getValue() as the Java side, while the condition
            // above compares against CommonId.IdSum().
            Log.e("BradaTra", "C kernel is not matched ! eventSum_C = "+cEventSum+", eventSum_J = "+773+", ParamIdMAX_C = "+ LelJNI.LelGetParamIdMAX() +", ParamIdMAX_J = "+CommonId.ParamId.ParamId_MAX.getValue());
        }
        // Re-registers the same object with native code on every call, not only when it is first
        // created.
        setJniRef(lelJni);
        return lelJni;
    }

    /**
     * For native interface.
     */
    public native void LelInitializeJNI(String filepath);
    /**
     * Lifecycle and connection entry points. How they must be ordered is set by the native
     * library; on the Java side only the listener setters need to run first, or early callbacks
     * are lost.
     */
    public native void LelStartJNI();
    public native void LelConnectJNI(int fd, byte usage, boolean productTest, int probeType, int forceWifiChannel, int forceWifiChannel5G,  String ssid, int gateway);
    public native void LelDetachSysThread2();
    public native void LelTerminationJNI();
    public native void LelStopJNI();
    public native void LelTest(int i);
    public native void LelSetWorkDir(String path);
    public native void LelCloseFileIO();
    public native int LelGetSampleNum();
    public native float GetRxFs();
    public native float GetSoundSpeed();
    public native boolean LelIsModeLiveJNI();
    public native int LelGetPWFPS();
    public native void LelSwitchToBModeJNI();
    public native void LelSwitchToCModeJNI();
    public native void LelSwitchToMModeJNI();

    public native void LelSwitchToPwModeJNI(boolean useSpeaker);
    public native void LelSwitchToPdModeJNI();
    public native void LelReConnectInScan(boolean on);

    public native void LelSetConvexRoiData(float Xstart, float Ystart, float Xend, float Yend);
    public native void LelSetLinearRoiData(float Xstart, float Ystart, float Xend, float Yend, float Yheight);

    public native void LelSetTxRxFreq(float txfs, float rxfs);
    public native void LelSetLogMinMax(float min,float max);

    public native float LelGetLogMin();
    public native float LelGetLogMax();
    public native void LelSetLogGamma(float gamma);
    public native float LelGetLogGamma();

    public native float LelGetDepthPercentageFocus();
    public native void LelSetDepthPercentageFocus(float value);

    public native void LelSetPWReverse(boolean reverse);
    public native boolean LelGetPWReverse();
    public native float LelGetPWMaxSpeed();
    public native float[] LelGetPWMeasureValuesRealTime();
    public native float[] LelGetPWMeasureVolumeValues(float DiameterInCM);

    public native void LelSetGainCtrl(boolean bGainCtrl);
    public native void LelSetTgcArray(float[] TgcArray, int selMode, boolean byPwr);
    public native void LelSetBaselinePWmode(int count);
    public native int LelGetBaselinePWmode();

    public native byte[] LelGetRawImageB();
    public native void LelSetByPwr(boolean value);
    public native boolean LelGetDmmReversePWmode();

    public native float getRPx();
    public native float getOriginXPx();
    public native float getOriginYPx();
    public native float getRatioPx();

    public native int getDstWidthPx(int preDstWidthPx);

    public native int getPWbufferSize();
    public native void LelSetScanlinePWmode(float numCenterBeam);
    public native float LelGetScanlinePWmode();
    public native void LelSetDepthPWmode(float depthSamples);
    public native float LelGetDepthPercentagePWmode();
    public native void LelSetColorInitPercentage(float value);
    public native float LelGetColorInitPercentage();
    /**
     * Takes a caller-supplied Bitmap and returns an int, the same pattern as the other
     * Bitmap-taking calls below, such as LelGetDisplayBufferWithZoomJNI and LelGetCinebufferImage.
     */
    public native int LelGetPWbufferImage(Bitmap pBitmap);

    public native int LelGetGaugeSOH();

    public native boolean LelGetBMirror2();
    public native void LelSetBMirror2(boolean flip);
    public native float LelGetColorAngleTan();

    public native int LelGetFeatureType();

    public native float LelGetPropertiesJNI(int prop);

    public native int LelGetDisplayBufferWithZoomJNI(Bitmap pBitmap);
    public native int LelGetDisplayBufferWidthWithZoomJNI();
    public native int LelGetDisplayBufferHeightWithZoomJNI();
    public native int GetRegData(int card, int offset);
    public native boolean SetRegData(int card, int offset, int data);
    public native boolean ResetCC3200(String fwVersion);
    public native boolean LelSetStrArray(int type, String[] arrayData, int num);
    public native String[] LelGetStrArray(int type, int cNum);
    public native void LelSetStr(int type, String data, int num);
    public native boolean LelSetParamArray(int type, int size, float[] data);
    public native float[] LelGetParamArray(int type, int index);
    public native void LelSetParam(int type, int index, float data);
    public native float LelGetParam(int type, int index);
    public native void LelSetParamSP(int type, int index, float data,int sPmode);

    public native int LelGetElement();

    public native void LelResetDICOM(String Path);
    public native int LelSendFINDRequest(String[] dcmTagValues);

    public native int LelSetDICOM(Bitmap pBitmap, String[] dcmTagValues, int idx, int frameCountMax, String path);
    public native int LelSQLInsertPreset(int num, String presetName, String bookmarkName);
    public native boolean LelSQLDeletePreset(int num);
    public native String[] LelGetPresetOptions();
    public native boolean LelGetDICOMFeatureType(String pixelSpacing);
    public native boolean LelGetLabTest();
    public native void LelSetLabTest(boolean b);
    public native boolean LelGetLabStart();
    public native void LelSetLabStart(boolean b);
    public native void LelSetDoCmodeFocus(boolean b);

    public native void LelSetScanlineMmode(int scanlineM);

    public native int LelResetDICOMSCU(String storeSCPIP, int port, String calledAET, String callingAET);
    public native void LelCloseDICOMSCU();
    public native int LelSendECHORequest();
    public native int LelSendSTORERequest(String pFileName);
    public native String LelGetDicomPixelSpacing(float pDepth, int pxWidth, int pxHeight, int scrPxWidth, int scrPxHeight);
    public native String LelGetDicomSCULastError();
    public native boolean LelSetLicense();
    public native boolean LelSetWiFiChannel(int channel);
    public native int LelGetWiFiChannel();
    public native int LelGetProbeTypeJNI(boolean bUseCahce);
    public native String LelGetProbeUniqueID();
    public native int LelGetWorkListTotalPatientNum();
    public native String LelGetWorkList(int iStartPt, int iQueryNum);
    /**
     * Static, so getPassword can call it without an instance.
     */
    public static native byte[] getPasswordByeArray(String ssid);
    public native int LelGetWiFiFWUpgradeResult();

    /**
     * Decodes the native byte array as UTF-8. If the native call returns null, the String
     * constructor throws NullPointerException instead of returning an empty string.
     */
    public static String getPassword(String ssid) {
        return new String(getPasswordByeArray(ssid), Charset.forName("UTF-8"));
    }
    public native String LelGetMotionSensorData(int iStartPt);
    public native float LelGetSystemInfo(int rIdx);
    public native float[] LelGetSettingParams(int rIdx);
    public native int[] LelGetAllBaselinePWmode(int OrderBase);
    public static native String LelGetSHA256ID();

    public native float LelGetColorMaxFlowSpeed();

    public native boolean LelGetDoNotFPGAUpgrade();
    public native int LelCheckBatteryCurrentLevel();
    public native int LelCheckCurrentTemperature();
    public native int LelFpgaSpiProgress();
    public native int LelFpgaSpiCurrentFPGARev();
    public native int LelFpgaSpiUpdateFPGARev();
    public native boolean LelFpgaSpiCheckGoldenLoaded();
    public native int LelFpgaSpiTrigger();
    public native void LelSetDoNotFPGAUpgrade(boolean donotFPGAupgrade);

    public static native int LelGetBoardID();
    /**
     * Read by onCallbackScanJNI when ON_MODE_SWITCHED arrives, so the reported mode comes from
     * this call and not from the event's float argument.
     */
    public native int LelGetMode();
    public native void LelsetDepthPercentagColorFocus(float value);

    public native int LelGetAutoBaselinePWmode();
    public native void LelResetCinebuffer();
    public native int LelGetPWBufferMax();
    public native int LelGetMBufferMax();
    public native int LelGetMaxCinebuffer();
    public native int LelGetCineWidth(int icinePos);
    public native boolean LelGetCinebufferImage(int cineposition, Bitmap buffer, boolean isZoomOut);
    public native boolean LelGetPWEnvImage(int icintpos, int icinepos, int cinetotalNum, Bitmap imagebuffer, boolean isZoomOut);
    public native void LelResetTableLoad();

    public native int LelGetVarianceThreshold();
    public native int LelGetVelocityThreshold();
    public native void LelSetVarianceThreshold(int value);
    public native void LelSetVelocityThreshold(int value);
    public native boolean LelIsDBNeedLogInfo();
    public native boolean LelIsDBNeedUpdate();

    public native int LelGetColorFocusMode();
    public native void LelSetColorFocusMode(int value);
    public native int LelGetSetColorBenvIqGain(int value);
    public native int LelGetSetColorFocusDepth(int value);
    public native int LelGetSetColorTxAperture(int value);
    public native void LelSetEnhancementType(int type);

    /**
     * Takes the same event id and float value pair that the native code delivers to the private
     * dispatchers.
     */
    public native void notifyListener(int eventId, float value);
    public native int getGrayMapCount();
    public native void showDebugLog(boolean bShow) ;
    public native void setDirectBuffer(ByteBuffer res);
    public native void openPWRealTimeEnvelopeLine(boolean enable, boolean bisLand);
    public native void setPWRealTimeDrawLineDetails(int startIdx, int endIdx, short color, int imageWidth, int rgbBytes);

    public native boolean LelResetProbeFPGA();

    public native void LelSetFanLowerTemperature(int value);
    public native void LelSetFanUpperTemperature(int value);

    /**
     * Replaces the current scan listener. Passing null stops scan events from being forwarded.
     */
    public void setScanListener(Probe.ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * Replaces the current info listener; passing null drops battery, temperature, button and
     * G-sensor events.
     */
    public void setInfoListener(Probe.InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * Replaces the current system listener; passing null drops initialisation and system-error
     * events.
     */
    public void setSystemListener(Probe.SystemListener systemListener) {
        this.systemListener = systemListener;
    }

    // Invoked from native code with scan events
    private void onCallbackScanJNI(int what, float arg1) {
        // There is no default branch, so an unknown code is ignored. The float argument is
        // converted per event: (int) truncates toward zero, so 2.9f becomes 2 for connection
        // state, TGC tables and UI events. The (float) casts change nothing, and the value is
        // boxed to Float for the listener.
        switch (what) {
            case ON_CONNECTION_ERROR:
                this.onConnectionError();
                break;
            case ON_CONNECTION_SUCCESS:
                this.onConnectionStateChange((int) arg1);
                break;
            case ON_SCAN_STARTED:
                this.onScanStarted();
                break;
            case ON_SCAN_STARTED_ERROR:
                this.onScanStartedError();
                break;
            case ON_SCAN_STOPPED:
                this.onScanStopped();
                break;
            // The float argument is not used for frame and PW events; the listener only learns
            // that new data is ready.
            case ON_NEW_RAW_IMAGE_READY:

                this.onNewFrameReady();
                break;
            case ON_NEW_PW_READY:

                this.onNewPWmodeReady();
                break;
            // Ignores arg1 and asks native code for the current mode index, then maps it through
            // getNewModeByIdx, called on MODE_B only as a receiver for the lookup.
            case ON_MODE_SWITCHED:
                int mode = this.LelGetMode();
                this.onModeSwitched(Probe.EnumMode.MODE_B.getNewModeByIdx(mode));
                break;
            case ON_MODE_SWITCHING_ERROR:
                this.onModeSwitchingError();
                break;
            case ON_FREQ_SET:
                this.onFreqSet((float) arg1);
                break;
            case ON_FREQ_SET_ERROR:
                this.onFreqSetError((float) arg1);
                break;
            case ON_DEPTH_SET:
                this.onDepthSet((float) arg1);
                break;
            case ON_DEPTH_SET_ERROR:
                this.onDepthSetError((float) arg1);
                break;
            case ON_COLORPRF_SET:
                this.onColorPrfSet((float) arg1);
                break;
            case ON_COLORPRF_SET_ERROR:
                this.onColorPrfSetError((float) arg1);
                break;
            case ON_COLORSENSITIVITY_SET:
                this.onColorSensitivitySet((float) arg1);
                break;
            case ON_COLORSENSITIVITY_SET_ERROR:
                this.onColorSensitivitySetError((float) arg1);
                break;
            // Only the error half of the wall-filter pair is dispatched, and it goes to the
            // generic handler, not to a dedicated one.
            case ON_COLORWALLFILTER_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_COLORWALLFILTER_SET_ERROR");
                break;
            // The noise error has its own handler, but ON_COLORNOISE_SET has no case, so
            // onColorNoiseSet is not reached from this dispatcher.
            case ON_COLORNOISE_SET_ERROR:
                this.onColorNoiseSetError((float) arg1);
                break;
            case ON_COLORANGLE_SET:
                this.onColorAngleSet((float) arg1);
                break;
            case ON_COLORANGLE_SET_ERROR:
                this.onColorAngleSetError((float) arg1);
                break;
            // Generic route: the code is boxed as Integer, arg1 as Float, and the constant's own
            // name is passed as a string so one listener method can tell the settings apart and
            // log them.
            case ON_COMPOUNDNUMBMODE_SET:
                this.onDefineFuncSet(what, arg1, "ON_COMPOUNDNUMBMODE_SET");
                break;
            case ON_COMPOUNDNUMBMODE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_COMPOUNDNUMBMODE_SET_ERROR");
                break;
            case ON_TGCTABLEBMODE_SET:
                this.onTgcTableBmodeSet((int) arg1);
                break;
            case ON_TGCTABLEBMODE_SET_ERROR:
                this.onTgcTableBmodeSetError((int) arg1);
                break;
            case ON_TGCTABLECMODE_SET:
                this.onTgcTableCmodeSet((int) arg1);
                break;
            case ON_TGCTABLECMODE_SET_ERROR:
                this.onTgcTableCmodeSetError((int) arg1);
                break;
            case ON_CYCLENUMBMODE_SET:
                this.onDefineFuncSet(what, arg1, "ON_CYCLENUMBMODE_SET");
                break;
            case ON_CYCLENUMBMODE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_CYCLENUMBMODE_SET_ERROR");
                break;
            case ON_CYCLENUMCMODE_SET:
                this.onDefineFuncSet(what, arg1, "ON_CYCLENUMCMODE_SET");
                break;
            case ON_CYCLENUMCMODE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_CYCLENUMCMODE_SET_ERROR");
                break;
            case ON_CYCLENUMPWMODE_SET:
                this.onDefineFuncSet(what, arg1, "ON_CYCLENUMPWMODE_SET");
                break;
            case ON_CYCLENUMPWMODE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_CYCLENUMPWMODE_SET_ERROR");
                break;
            case ON_FREEZETIMER_SET:
                this.onDefineFuncSet(what, arg1, "ON_FREEZETIMER_SET");
                break;
            case ON_FREEZETIMER_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_FREEZETIMER_SET_ERROR");
                break;
            case ON_FRAMERATEBMODE_SET:
                this.onDefineFuncSet(what, arg1, "ON_FRAMERATEBMODE_SET");
                break;
            case ON_FRAMERATEBMODE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_FRAMERATEBMODE_SET_ERROR");
                break;
            case ON_FRAMERATECMODE_SET:
                this.onDefineFuncSet(what, arg1, "ON_FRAMERATECMODE_SET");
                break;
            case ON_FRAMERATECMODE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_FRAMERATECMODE_SET_ERROR");
                break;
            case ON_SCANLINEMMODE_SET:
                this.onDefineFuncSet(what, arg1, "ON_SCANLINEMMODE_SET");
                break;
            case ON_SCANLINEMMODE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_SCANLINEMMODE_SET_ERROR");
                break;
            case ON_SCANLINEPWMODE_SET:
                this.onDefineFuncSet(what, arg1, "ON_SCANLINEPWMODE_SET");
                break;
            case ON_SCANLINEPWMODE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_SCANLINEPWMODE_SET_ERROR");
                break;
            case ON_DECIMATION_PW_SET:
                this.onDefineFuncSet(what, arg1, "ON_DECIMATION_PW_SET");
                break;
            case ON_DECIMATION_PW_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_DECIMATION_PW_SET_ERROR");
                break;
            case ON_GATE_PW_SET:
                this.onDefineFuncSet(what, arg1, "ON_GATE_PW_SET");
                break;
            case ON_GATE_PW_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_GATE_PW_SET_ERROR");
                break;
            case ON_ENSEMBLE_PW_SET:
                this.onDefineFuncSet(what, arg1, "ON_ENSEMBLE_PW_SET");
                break;
            case ON_ENSEMBLE_PW_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_ENSEMBLE_PW_SET_ERROR");
                break;
            // Only the error of the B-mode scanline pair is dispatched; ON_SCANLINESBMODE_SET has
            // no case.
            case ON_SCANLINESBMODE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_SCANLINESBMODE_SET_ERROR");
                break;
            case ON_VOLTAGE_SET:
                this.onDefineFuncSet(what, arg1, "ON_VOLTAGE_SET");
                break;
            case ON_VOLTAGE_SET_ERROR:
                this.onDefineFuncSetError(what, arg1, "ON_VOLTAGE_SET_ERROR");
                break;
            // Preset application, reconnect end and IQ scan report only success; they have no
            // error counterpart here.
            case ON_PRESET_APPLY:
                this.onDefineFuncSet(what, arg1, "ON_PRESET_APPLY");
                break;
            case ON_UI_EVENT_DONE:
                this.onUiEventDone((int) arg1);
                break;
            case ON_RECONNECT_END:
                this.onDefineFuncSet(what, arg1, "ON_RECONNECT_END");
                break;
            case ON_IQ_SCAN:
                this.onDefineFuncSet(what, arg1, "ON_IQ_SCAN");
                break;

        }
    }

    /**
     * Each scan forwarder here delegates only when scanListener is non-null. Nothing is queued, so
     * an event missed before setScanListener is lost.
     */
    @Override
    public void onConnectionStateChange(int status) {
        if (this.scanListener != null) {
            this.scanListener.onConnectionStateChange(status);
        }
    }

    @Override
    public void onModeSwitched(Probe.EnumMode newMode) {
        if (this.scanListener != null) {
            this.scanListener.onModeSwitched(newMode);
        }
    }

    @Override
    public void onModeSwitchingError() {
        if (this.scanListener != null) {
            this.scanListener.onModeSwitchingError();
        }
    }

    @Override
    public void onConnectionError() {
        if (this.scanListener != null) {
            this.scanListener.onConnectionError();
        }

    }

    @Override
    public void onScanStarted() {
        if (this.scanListener != null) {
            this.scanListener.onScanStarted();
        }
    }

    @Override
    public void onScanStopped() {
        if (this.scanListener != null) {
            this.scanListener.onScanStopped();
        }
    }

    @Override
    public void onNewFrameReady() {
        if (this.scanListener != null) {
            this.scanListener.onNewFrameReady();
        }
    }

    @Override
    public void onNewMmodeReady(byte[] pixels) {
        if (this.scanListener != null) {
            this.scanListener.onNewMmodeReady(pixels);
        }
    }

    @Override
    public void onNewPWmodeReady() {
        if (this.scanListener != null) {
            this.scanListener.onNewPWmodeReady();
        }
    }
    @Override
    public void onDepthSet(Float newDepth) {
        if (this.scanListener != null) {
            this.scanListener.onDepthSet(newDepth);
        }
    }
    @Override
    public void onDepthSetError(Float oldDepth) {

        if (this.scanListener != null) {
            this.scanListener.onDepthSetError(oldDepth);
        }
    }
    @Override
    public void onFreqSet(Float newFreq) {
        if (this.scanListener != null) {
            this.scanListener.onFreqSet(newFreq);
        }
    }
    @Override
    public void onFreqSetError(Float oldFreq){

        if (this.scanListener != null) {
            this.scanListener.onFreqSetError(oldFreq);
        }
    }

    @Override
    public void onTgcTableBmodeSet(Integer newTgcTableBmode){
        if (this.scanListener != null) {
            this.scanListener.onTgcTableBmodeSet(newTgcTableBmode);
        }
    }
    @Override
    public void onTgcTableBmodeSetError(Integer oldTgcTableBmode){
        if (this.scanListener != null) {
            this.scanListener.onTgcTableBmodeSetError(oldTgcTableBmode);
        }
    }
    @Override
    public void onTgcTableCmodeSet(Integer newTgcTableCmode){
        if (this.scanListener != null) {
            this.scanListener.onTgcTableCmodeSet(newTgcTableCmode);
        }
    }
    @Override
    public void onTgcTableCmodeSetError(Integer oldTgcTableCmode){
        if (this.scanListener != null) {
            this.scanListener.onTgcTableCmodeSetError(oldTgcTableCmode);
        }
    }
    @Override
    public void onScanlineMmodeSet(Integer newScanlineMmode){
        if (this.scanListener != null) {
            this.scanListener.onScanlineMmodeSet(newScanlineMmode);
        }
    }
    @Override
    public void onScanlineMmodeSetError(Integer oldScanlineMmode){
        if (this.scanListener != null) {
            this.scanListener.onScanlineMmodeSetError(oldScanlineMmode);
        }
    }
    @Override
    public void onColorPrfSet(Float newColorPrf){
        if (this.scanListener != null) {
            this.scanListener.onColorPrfSet(newColorPrf);
        }
    }
    @Override
    public void onColorPrfSetError(Float oldColorPrf){
        if (this.scanListener != null) {
            this.scanListener.onColorPrfSetError(oldColorPrf);
        }
    }
    @Override
    public void onColorSensitivitySet(Float newColorSensitivity){
        if (this.scanListener != null) {
            this.scanListener.onColorSensitivitySet(newColorSensitivity);
        }
    }
    @Override
    public void onColorSensitivitySetError(Float oldColorSensitivity){
        if (this.scanListener != null) {
            this.scanListener.onColorSensitivitySetError(oldColorSensitivity);
        }
    }
    @Override
    public void onColorNoiseSet(Float newColorNoise){
        if (this.scanListener != null) {
            this.scanListener.onColorNoiseSet(newColorNoise);
        }
    }
    @Override
    public void onColorNoiseSetError(Float oldColorNoise){
        if (this.scanListener != null) {
            this.scanListener.onColorNoiseSetError(oldColorNoise);
        }
    }
    @Override
    public void onColorAngleSet(Float newColorAngle){
        if (this.scanListener != null) {
            this.scanListener.onColorAngleSet(newColorAngle);
        }
    }
    @Override
    public void onColorAngleSetError(Float oldColorAngle){
        if (this.scanListener != null) {
            this.scanListener.onColorAngleSetError(oldColorAngle);
        }
    }
    @Override
    public void onUiEventDone(int retID){
        if (this.scanListener != null) {
            this.scanListener.onUiEventDone(retID);
        }
    }
    @Override
    public void onImageBufferOverflow(){
        if (this.scanListener != null) {
            this.scanListener.onImageBufferOverflow();
        }
    }
    @Override
    public void onDefineFuncSet(Integer ID, Float mixedValue, String name) {
        if (this.scanListener != null) {
            this.scanListener.onDefineFuncSet(ID, mixedValue, name);
        }
    }
    @Override
    public void onDefineFuncSetError(Integer ID, Float mixedValue, String name) {
        if (this.scanListener != null) {
            this.scanListener.onDefineFuncSetError(ID, mixedValue, name);
        }
    }
    @Override
    public void onScanStartedError(){
        if (this.scanListener != null) {
            this.scanListener.onScanStartedError();
        }
    }

    // Invoked from native code with probe info events
    private void onCallbackInfoJNI(int what, float arg1) {
        // Every info value is truncated to int before forwarding, so a temperature of 37.6f
        // reaches the listener as 37. Codes without a case, such as ON_TEMPERATURE_RECOVERY_ERROR,
        // are ignored.
        switch (what) {
            case ON_BATTERY_LEVEL_UPDATE:
                this.onBatteryLevelChanged((int) arg1);
                break;
            case ON_BATTERY_LEVEL_TOO_LOW_ERROR:
                this.onBatteryLevelTooLow((int) arg1);
                break;
            case ON_TEMPERATURE_UPDATE:
                this.onTemperatureChanged((int) arg1);
                break;
            case ON_TEMPERATURE_OVERHEAT_ERROR:
                this.onTemperatureOverHeated((int) arg1);
                break;
            case ON_BUTTON_PRESSED:
                this.onButtonPressed((int) arg1);
                break;
            case ON_BUTTON_RELEASED:
                this.onButtonReleased((int) arg1);
                break;
            // The int status can be compared with EnumGSensor values through getIntValue.
            case ON_GSENSOR_RECEIVE:
                this.onGSensorReceive((int) arg1);
                break;
        }
    }

    @Override
    public void onBatteryLevelChanged(int newBatteryLevel) {
        if (this.infoListener != null) {
            this.infoListener.onBatteryLevelChanged(newBatteryLevel);
        }
    }

    @Override
    public void onBatteryLevelTooLow(int batteryLevel) {
        if (this.infoListener != null) {
            this.infoListener.onBatteryLevelTooLow(batteryLevel);
        }
    }

    @Override
    public void onTemperatureChanged(int temperature) {
        if (this.infoListener != null) {
            this.infoListener.onTemperatureChanged(temperature);
        }
    }

    @Override
    public void onTemperatureOverHeated(int temperature) {
        if (this.infoListener != null) {
            this.infoListener.onTemperatureOverHeated(temperature);
        }
    }

    @Override
    public void onButtonPressed(int buttonId) {
        if (this.infoListener != null) {
            this.infoListener.onButtonPressed(buttonId);
        }
    }

    @Override
    public void onButtonReleased(int buttonId) {
        if (this.infoListener != null) {
            this.infoListener.onButtonReleased(buttonId);
        }
    }

    @Override
    public void onGSensorReceive(int status) {
        if (this.infoListener != null) {
            this.infoListener.onGSensorReceive(status);
        }
    }

    // Invoked from native code with system events
    private void onCallbackSysJNI(int what, float arg1) {
        // As with the other dispatchers, unknown codes have no default branch and are dropped.
        // Only ON_INITIALIZED_PROBE_SET uses arg1 for a listener call, truncated to an int
        // progress value.
        switch (what) {
            case ON_INITIALIZED:
                this.onInitialized();
                break;
            case ON_INITIALIZED_ERROR:
                this.onInitializationError();
                break;
            case ON_INITIALIZED_FPGA_SPI_TRIGGER:
                this.onInitializedFpgaUpdate();
                break;
            case ON_INITIALIZED_FPGA_SPI_TRIGGER_ERROR:
                this.onInitializedFpgaUpdateError();
                break;
            case ON_INITIALIZED_PROBE_SET:
                this.onInitializing((int) arg1);
                break;
            case ON_INITIALIZING_LOW_VOLTAGE_ERROR:
                this.onInitializingLowVoltageError();
                break;
            case ON_INITIALIZING_HI_TEMPERATURE_ERROR:
                this.onInitializingHiTemperatureError();
                break;
            case ON_SYSTEM_ERROR:

                // Every system error is logged with its raw float value before the listener is
                // called.
                Log.d(DEBUG_TAG,"onInitialized ON_SYSTEM_ERROR:" + arg1);
                // The float is widened to double and compared exactly, so only a value of exactly
                // 300.0 triggers the extra log; 300.5f does not.
                if(Double.compare((double) arg1,300)==0) {
                    // Logs nine timer calibration values as three groups, idx 0 to 2, each with
                    // items 1 to 3. The first item uses one decimal and the others four.
                    // Locale.ENGLISH keeps the decimal point a dot whatever the device locale is.
                    Log.d(DEBUG_TAG,"onInitialized ON_SYSTEM_ERROR:("

                            +String.format(Locale.ENGLISH,"%.1f",LelJNI.LelGetTimerGlobalCalInfo(0,1))+"_"
                            +String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(0,2))+"_"
                            +String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(0,3))+")_("

                            +String.format(Locale.ENGLISH,"%.1f",LelJNI.LelGetTimerGlobalCalInfo(1,1))+"_"
                            +String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(1,2))+"_"
                            +String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(1,3))+")_("

                            +String.format(Locale.ENGLISH,"%.1f",LelJNI.LelGetTimerGlobalCalInfo(2,1))+"_"
                            +String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(2,2))+"_"
                            +String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(2,3))+")"
                    );
                }
                // Concatenating with an empty string gives Java's float text, so 300f reaches the
                // listener as "300.0".
                this.onSystemError("" + arg1);
                break;
        }
    }

    /**
     * Each system forwarder delegates only when systemListener is non-null. onInitializing
     * receives the truncated int argument of ON_INITIALIZED_PROBE_SET.
     */
    @Override
    public void onInitializing(Integer nPercent) {
        if (this.systemListener != null) {
            this.systemListener.onInitializing(nPercent);
        }
    }

    @Override
    public void onInitialized() {
        if (this.systemListener != null) {
            this.systemListener.onInitialized();
        }
    }

    @Override
    public void onInitializationError() {
        if (this.systemListener != null) {
            this.systemListener.onInitializationError();
        }
    }

    @Override
    public void onInitializedFpgaUpdate() {
        if (this.systemListener != null) {
            this.systemListener.onInitializedFpgaUpdate();
        }
    }

    @Override
    public void onInitializedFpgaUpdateError(){
        if (this.systemListener != null) {
            this.systemListener.onInitializedFpgaUpdateError();
        }
    }
    @Override
    public void onInitializingLowVoltageError() {
        if (this.systemListener != null) {
            this.systemListener.onInitializingLowVoltageError();
        }
    }

    @Override
    public void onInitializingHiTemperatureError() {
        if (this.systemListener != null) {
            this.systemListener.onInitializingHiTemperatureError();
        }
    }

    /**
     * Receives the float error value already converted to text by onCallbackSysJNI.
     */
    @Override
    public void onSystemError(String strLog) {
        if (this.systemListener != null) {
            this.systemListener.onSystemError(strLog);
        }
    }

    /**
     * Private and called only from getJniInstance, so registration always passes the singleton.
     */
    private static native void setJniRef(Object jniRef);
    public static native boolean LelGetSoftwareLicenceAvailable(int iLicenceType);
    /**
     * Read by the mismatch check in getJniInstance and compared with the app version string.
     */
    public static native String  LelGetCVersion();
    public static native int LelGetEventSum();
    public static native int LelGetParamIdMAX();
    public static native String LelGetFPGAID();
    /**
     * Static, so the system-error logging can call it without an instance; that code uses idx 0 to
     * 2 and item 1 to 3.
     */
    public static native float LelGetTimerGlobalCalInfo(int idx, int item);
    public static native String LelGetLabData();
    public static native boolean LelGetMissingGoldenImage();
    public static native boolean LelAllowSetWiFiChannel();
    public static native int LelCheckGaugeCanUse();
    public static native void LelUpdateBatteryInfo();
    public static native short LelGetProductID();
    public static native short LelGetSpeciesID();
    public static native short LelGetVendorID();
    public static native boolean LelGaugeItEnable();
    public static native void LelSetGaugeCompleteCheck();
    public static native boolean LelInstallGaugeImage();
    public static native int LelGetWiFiVersion();
    public static native int LelGetFpgaRev();
    public static native void LelSkipWiFiUpdate();
    public static native int LelGetWiFiGeneration();
    public static native String LelGetBurninigVbat();
    public static native String LelGetBurninigGaugeValue(int index);
    public static native int LelGetWiFiFWUpgradeVersion();

}
