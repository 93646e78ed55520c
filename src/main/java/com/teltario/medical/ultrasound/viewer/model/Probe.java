/*
 * Wraps one shared native ultrasound engine, LelJNI, in static fields and methods used to connect
 * a probe, scan, switch imaging modes, tune parameters and export DICOM files. The constructor
 * copies the bundled assets into the app's external files directory, installs a fresh FEBE.db when
 * the native side asks for one and creates the audio callback; loadProbeProperties_V and then
 * setProbe fill the static caches with each parameter's allowed values and current value. Most
 * getters re-read the native value into its cache before returning it, and most setters write the
 * cache and forward the value through LelSetParam, keyed by an EnumMode value and a
 * CommonId.ParamId id. Presets come from a lazily built PreSettings, and setProbeByPresetID pushes
 * a preset's stored values, mostly only where they differ from the live ones. Nearly every static
 * method dereferences jni, so it must be non-null; the class also keeps app-wide flags, counters
 * and a five-minute background exit timer.
 */
package com.teltario.medical.ultrasound.viewer.model;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.ApplicationInitializer;
import com.teltario.medical.ultrasound.leltekultrasound.CallbackSk;
import com.teltario.medical.ultrasound.leltekultrasound.ExitActivity;
import com.teltario.medical.ultrasound.leltekultrasound.UIFeature;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PresentOrPastValueHelper;
import com.teltario.medical.ultrasound.utils.CommonId;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.utils.LogLel;
import com.bradatra.leltekultrasound.LelJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All cached parameter state is static, so every Probe instance reads and writes the same values
 * and the same native engine; the instance fields hold only asset-unpacking helpers, the preset
 * list and a few readouts.
 */
public class Probe {

	/**
	 * Delay before runnableExitAll fires: 5 * 60 * 1000 = 300000 ms, five minutes after
	 * setExitTimmer(TIMMER_ON) schedules it.
	 */
	private static final int AppExitCountdownMSeconds = 5*60*1000;

    public static UIFeature mUIFeature;
	/**
	 * Handed to PreSettings.Init each time the preset list is built, so it must be assigned before
	 * the first preset call.
	 */
	public static SharedPreferences prefs;
    /**
     * Read by getDefaultID for the SETTINGS_DEFAULT_PRESET policy and for the last preset stored
     * per real probe type.
     */
    public static SharedPreferences activityPrefs;
    public static PresentOrPastValueHelper presentOrPastValueHelper;

    /**
     * Both ids match the index that getDefaultID uses to pick one half of a saved partId_settingId
     * string: 0 for the part id and 1 for the setting id.
     */
    private static final int PRESET_ID = 0;
    private static final int SETTING_ID = 1;

    /**
     * The single native engine handle set by InitJniRef; when getJniInstance returns null, the
     * constructor shows an error dialog and creates no audio callback, and later static calls that
     * dereference it will throw.
     */
    private static LelJNI jni;
    /**
     * Application context shared by the constructor and setExitTimmer; runnableExitAll uses it to
     * start ExitActivity from outside an Activity.
     */
    private static Context mContext;
    /**
     * Non-null only while an exit countdown exists; setExitTimmer checks it so that a second
     * TIMMER_ON does not schedule a second countdown.
     */
    private static Handler mAppHandler;
    public Probe( Context context) {
    	// Only the application context goes into the static field, so no Activity is retained
    	// after the caller goes away; the dialogs below still use the passed context because a
    	// dialog needs an Activity window.
    	mContext = context.getApplicationContext();
    	externalDir = mContext.getExternalFilesDir(null);
    	assetManager = mContext.getAssets();
    	
    	// workdir must be set before unpackAsset, since every copied file is written below it.
    	workdir = externalDir.toString();
        // Copies the whole asset tree into workdir; database assets arrive as FEBE_2.db and
        // patientInfo_2.db, so an existing FEBE.db is not overwritten before the native side has
        // been asked about it.
        unpackAsset("");
        // The native handle is fetched after unpacking, so the files are in place before
        // LelSetWorkDir points the engine at them.
        InitJniRef();

        // With no native engine the user only sees this error; its button has an empty handler, so
        // pressing it just closes the dialog.
        if(jni == null){
            new AlertDialog.Builder(context)
                    .setTitle(mContext.getString(R.string.alert_error))
                    .setMessage(mContext.getString(R.string.alert_non_match))
                    .setNeutralButton(mContext.getString(R.string.alert_got_it),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            }
                    )
                    .show();
        }
        else{
            // The work directory is set first because the database checks below are made by the
            // native side against files in that directory.
            jni.LelSetWorkDir(workdir);

            // Only when the native side reports that the database needs an update is the installed
            // FEBE.db removed and replaced by the freshly unpacked FEBE_2.db; otherwise the
            // existing FEBE.db stays.
            if(jni.LelIsDBNeedUpdate()){
                File detectFile = new File(workdir, "FEBE.db");
                if(detectFile.exists()) {
                    detectFile.delete();
                }

                File sourceFile = new File(workdir, "FEBE_2.db");
                File targetFile = new File(workdir, "FEBE.db");
                if(sourceFile.exists()) {
                    sourceFile.renameTo(targetFile);
                }
            }

            // Any FEBE_2.db still present here is deleted, so after construction only FEBE.db
            // remains; on the no-update path this discards the freshly unpacked copy.
            File detectFile = new File(workdir, "FEBE_2.db");
            if(detectFile.exists()) {
                detectFile.delete();
            }

            // The audio callback exists only when jni does; setAudioBuffer and PWAudio0211
            // dereference callbackSk and need this branch to have run.
            callbackSk = new CallbackSk();
        }

        // A separate check: the native side can also report a log-info mismatch in the database,
        // shown with its own message after the update handling above.
        if((jni != null) && jni.LelIsDBNeedLogInfo()){
            new AlertDialog.Builder(context)
                    .setTitle(mContext.getString(R.string.alert_error))
                    .setMessage(mContext.getString(R.string.alert_loginfo_non_match))
                    .setNeutralButton(mContext.getString(R.string.alert_got_it),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            }
                    )
                    .show();
        }
        // Each construction resets the Java-side mode to B; the native engine's own mode is not
        // touched here.
        mode = EnumMode.MODE_B;
    }
    /**
     * Can be called again to refresh the static handle from LelJNI.getJniInstance. The wrappers
     * below dereference jni without checking it; only the three listener setters, IsJniNull and
     * LelReleaseJniRes test it for null.
     */
    public static void InitJniRef(){
        jni = LelJNI.getJniInstance();
    }
    /**
     * Hands the callback's byte buffer to the native side through setDirectBuffer; it needs
     * callbackSk, which exists only after a constructor run that found the native engine.
     */
    public static void setAudioBuffer(){
        jni.setDirectBuffer(callbackSk.getByteBuffer());
    }
    /**
     * Reads the PW PRF and passes it scaled by 1000 to the callback, e.g. 4.0 becomes 4000.0, with
     * length unchanged. getColorPrf also stores the read value in PwPrf, MPrf or colorPrf
     * according to the current Java mode, not the PW mode asked for.
     */
    public static void PWAudio0211(int length){
        float pwprf = Probe.getColorPrf(Probe.EnumMode.MODE_PW.getValue());
        callbackSk.playPwVoice(length,pwprf*1000);
    }
    public static void DetachSysThread2(){
        jni.LelDetachSysThread2();
    }
    /**
     * States accepted by setExitTimmer; any other value does nothing.
     */
    public static final int TIMMER_ON = 1;
    public static final int TIMMER_OFF = 2;
    /**
     * Setting -1 makes isCarotid false, since -1 % 100 is -1, until setProbeByPresetID stores a
     * new id.
     */
    public static void resetPresetIdx(){
        presetIdNow = -1;
    }
    /**
     * Last preset id passed to setProbeByPresetID; isCarotid looks only at its last two decimal
     * digits.
     */
    private static int presetIdNow = -1;

    /**
     * Lets callers check the static handle before using the wrappers, which do not check it
     * themselves.
     */
    public boolean IsJniNull(){
        if(jni==null){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * TIMMER_ON schedules the exit countdown only when none is pending and the application reports
     * itself in the background; TIMMER_OFF cancels a pending one. new Handler() binds to the
     * calling thread's Looper, so TIMMER_ON must be issued on a thread that has one, such as the
     * main thread.
     */
    public static void setExitTimmer(Context context,int state){
        if(state==TIMMER_ON){
            if((mAppHandler==null)&&ApplicationInitializer.getInstance().IsAppInBackground()) {
                mContext = context.getApplicationContext();
                mAppHandler = new Handler();
                // runnableExitAll runs 300000 ms later unless TIMMER_OFF or LelReleaseJniRes
                // removes it first.
                mAppHandler.postDelayed(runnableExitAll, AppExitCountdownMSeconds);

            }
        }
        else if(state==TIMMER_OFF){
            // Clearing mAppHandler after removeCallbacks re-arms the guard above, so the next
            // TIMMER_ON can schedule again.
            if(mAppHandler!=null) {
                mAppHandler.removeCallbacks(runnableExitAll);
                mAppHandler = null;
            }
        }
    }
    /**
     * Runs on the handler's thread when the countdown ends. mAppHandler is not cleared here, so
     * after it fires a new TIMMER_ON schedules nothing until TIMMER_OFF or LelReleaseJniRes resets
     * the handler.
     */
    private static Runnable runnableExitAll = new Runnable() {
        @Override
        public void run() {
            Intent exitIntent = new Intent(mContext, ExitActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an Activity from an application context;
            // FLAG_ACTIVITY_CLEAR_TASK clears any existing task for it, so ExitActivity starts as
            // the root of a fresh task.
            exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(exitIntent);
        }
    };

	/**
	 * Raw image sizes: setProbe picks the linear or convex height by r and sets cRawImagePixCount
	 * to height times width, 256 * 128 = 32768 for either kind, since both heights are 256.
	 */
	protected static final int cConvexRawImageHeight = 256;
	protected static final int cLinearRawImageHeight = 256;
	protected static final int cRawImageWidth = 128;
    protected static int cRawImageHeight;
    public static int cRawImagePixCount;
	static int elementNum;
    /**
     * Read from native property index 2 in loadProbeProperties_V; setProbe treats 0 as the linear
     * case and any other value as convex, which is also when theta is computed.
     */
    public static float r;
    static Float freqB, freqC;
    /**
     * Starts at -1.0 and is replaced by getFreq in PW mode or by setFreq with the PW mode value.
     */
    static Float freqPW = -1.0f;
    static Float freqB_PlaneWave;
    static Float freqB_Harmonic;
	static float txFs, rxFs, shiftRxFreq;
    /**
     * Receive-frequency lists filled by splitRxFreqArray; getAllRxFreq returns one of them by the
     * current mode and B-mode focus method.
     */
    static Float[] allRxFreqB;
    static Float[] allRxFreqB_Harmonic;
    static Float[] allRxFreqC;
    static Float[] allRxFreqPW;
    /**
     * Transmit-frequency lists filled by loadProbeProperties_V; getAllFreq picks among them the
     * same way.
     */
    static Float[] allFreqB;
    static Float[] allFreqB_Harmonic;
    static Float[] allFreqC;
    static Float[] allFreqPW;
    /**
     * Scan line index derived from a 0..1 fraction by setScanLinePWmode and getScanLinePWmode.
     */
    private static int scanLinePWmode;
    /**
     * Seeded from LelGetElement in loadProbeProperties_V, then replaced by getScanlinesBmode and
     * setScanlinesBmode.
     */
    static int scLineNumBmode;
    static Integer[] allScLineNumBmode;
    static Float[] allNeedleAngle;
    static Integer[] allNeedleGain;
    static Integer[] allMultiFocusDepth;
    static Integer scanlineMmode;
    static Integer jpegQuality;
    static Integer[] allJpegQuality;
    static Float cycleNumBmode, cycleNumCmode;
    private static Float cycleNumPWmode;
    static Integer tgcDelayBmode, tgcDelayCmode;
    static Integer[] allTgcDelayBmode, allTgcDelayCmode;
    static Float depth;
    /**
     * Default 50 until getGain or setGain reads or writes the B gain; the PW and M gains start at
     * -1 until first read or set in those modes.
     */
    static int gain = 50;
    static int gainPW = -1;
    static int gainM = -1;
    static int dr = 50;
    /**
     * Clamped by setGrayMap to 0..grayMapCount, where grayMapCount comes from setProbe or
     * getGrayMapMaxValue.
     */
    static int grayMap;
    private static int grayMapCount;
    public static int ensemblePWmode;
    private static int element;
    /**
     * Replaced with 512 by setProbe and with the native display height by getImageHeightPx.
     */
    static int imageHeight = 360;
    /**
     * Last positive width returned by the native side; it starts at 1 while imageWidth starts at
     * 0, so the first getImageWidthPx call always queries the native side.
     */
    private static int imageWidthJNI = 1;
    static int imageWidth ;
    static int persistence;
    static int enhanceLevel;
    static int enhanceLevelCount;
    /**
     * Mirrors LelIsModeLiveJNI as read by isLive, ConnectProbe, startScan and stopScan.
     */
    static transient boolean isLive;
    /**
     * Defaults until getLogMax, getLogMin and getLogGamma replace them with the native values;
     * setLogMinMax and setLogGamma do not update them.
     */
    static float logMax = 7.9f;
    static float logMin = 1.0f;
    static float logGamma = 1.0f;
    static int probeId;
    /**
     * Kept only on the Java side; the three-argument setThrottleHalfTemperature overload writes a
     * native parameter and leaves this field alone.
     */
    static int throttleHalfTemperature;
    
    /**
     * Java-side notion of the active mode. Many getters and setters send mode.getValue() as the
     * native mode id, and it changes only through the constructor, setMode and
     * switchToDefaultMode, not through the switchTo*Mode calls.
     */
    protected static EnumMode mode;
    static Float[] allDepth;
    static Float[] allFrameRateBmode;
    /**
     * Three entries picked from the B frame-rate list in loadProbeProperties_V;
     * getAllFrameRateBmode returns this subset, not allFrameRateBmode.
     */
    static Float[] threeFrameRateBmode;
    static Integer[] allCompoundNumBmode;
    /**
     * Twelve-point gain curve, all 0.5 at start; getTgcArray replaces it with the native array,
     * while setTgcArray and resetAllTgc send values without updating it.
     */
    static float[] tgcArray = new float[] { 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f,
            0.5f, 0.5f, 0.5f, 0.5f, 0.5f };
    
    static float colorAngleTan;
    static int colorFocusMode;
    /**
     * Both start at -1.0 and are set by getColorPrf or setColorPrf when the M or PW mode is
     * involved.
     */
    static Float MPrf = -1.0f;
    static Float PwPrf = -1.0f;
    static Float colorPrf, colorAngle;
    static Integer colorSensitivity,freezeTimer;
    static Float[] allColorPrf_C;
    static Float[] allColorPrf_M;
    static Float[] allColorPrf_PW;
    static Integer[] allColorSensitivity;
    static Integer[] allFreezeTimer;
    static Float[] allColorAngle;
    static Float[] allFrameRateCmode;
    static float frameRateBmode;
    static float frameRateCmode;
    /**
     * Refreshed from the native side after every setColorPrf and by the two max-flow-speed
     * getters.
     */
    protected static float cMaxFlowSpeed;
    static Float[] allCycleNumBmode;
    static Float[] allCycleNumCmode;
    private static Float[] allCycleNumPWmode;
    private static Integer[] allDecimationPWmode;
    private static Integer[] allGatePWmode;
    private static Integer[] allEnsemblePWmode;
    private static int decimationPWmode;
    public static int gatePWmode;
    private static float depthPercentagePWmode;
    static Integer compoundNumBmode;
    static Integer colorNoise, colorWallFilter;
    static Integer varianceThreshold;
    static Integer velocityThreshold;
    static Integer[] allColorNoise, allVarianceThreshold,
            allVelocityThreshold, wallfilter,pw_wallfilter;
    /**
     * voltageLevel is the cached value setVoltageLevel compares against; voltageLevelB follows it
     * only while the Java mode is B or M; voltageLevel_pre is seeded at load and replaced with the
     * C-mode value by resetCProbe.
     */
    static Integer voltageLevel,voltageLevel_pre,voltageLevelB;
    static Integer[] allVoltageLevel;
    public static boolean fanOn;
    static float fps;

    /**
     * Linear ROI in pixels, reset by setProbe to the whole image from (0, 0) to (imageWidth,
     * imageHeight) and set by setLinearRoiData.
     */
    static int roiXPx,roiYPx , roiX2Px , roiY2Px ;
    /**
     * Convex ROI as rounded radii in pixels plus start and end angles, set by setConvexRoiData.
     */
    static int roiStartRPx,roiEndRPx;
    static float roiStartTheta,roiEndTheta,roiAngleTan;

    /**
     * Not assigned in this class, so getFpgaRev returns 0 unless code outside it sets the field.
     */
    int fpgaRev = 0;
    /**
     * Starts true and is only read here, through IsScanLine256_first_on.
     */
    private boolean mbScanLine256_first_on = true;

    
    static Integer beamform;
    static Integer[] allBeamform;
    private static float pitch;
    private static float theta;
    
    static Integer pwWallFilter = -1;
    public static boolean PwDuplex_B = false;
    public static boolean PwDuplex_Lock = true;
    static int baselinePW = -1;
    private static int sampleNum;
    static boolean autoEnvelopPW=false;
    static boolean reversePW;
    /**
     * B-mode decimation read by setProbe and setDepth; it is the argument getImageWidthPx passes
     * to getDstWidthPx.
     */
    public static int baseCount;
    static int gainCtrl;
    static int ByPwr;
    /**
     * Empty until the constructor sets it to the external files directory; setSystemListener
     * passes it to LelInitializeJNI.
     */
    private static String workdir="";
    File externalDir;
    AssetManager assetManager;
	/**
	 * Rebuilt from scratch on every mapWallFilter call.
	 */
	Map<Integer, Integer> map;

	/**
	 * One flag per native feature entry, filled by loadProbeFeatures; the native list must hold at
	 * most 32 entries to fit.
	 */
	public static boolean[] featureEnable = new boolean[32];

	/**
	 * Built on demand by Init_preSetOptions, rebuilt after a successful insert or delete, and
	 * dropped by Exit_preSetOptions so the next preset call reloads it.
	 */
	private PreSettings preSetOptions;

    /**
     * Only read in this class; getBatteryLevel and getTemperature return null unless other code
     * assigns them.
     */
    protected Integer batteryLevel;
    protected Integer temperature;

	/**
	 * Listener references are kept even when jni is null, and handed to the native side when it
	 * exists.
	 */
	private static SystemListener systemListener;
	protected static ScanListener scanListener;
	protected static InfoListener infoListener;

    public static int restoreDBPartID;
    public static int restoreDefpart;
    public static EnumMode restoreMode;
    public static boolean[] restorePresetAllow;

    public static int AlertReasonOfStop = 0;
    public static int AlertDisConnect = 0;
    public static int AlertTempAndBattery = 0;
    public static int AlertSqPicDeleted = 0;
    public static int AlertSqPicReEdited = 0;
    public static int AlertEndExam = R.string.in_progress;
    public static String AlertScanTitle = null;

    private static CallbackSk callbackSk = null;
    public static boolean restorePreset = false;
    public static String restoreSSID = "";

    public static boolean MainActivityBack = false;
    public static boolean MainActivityBackBluetooth = false;
    public static BluetoothAdapter mBluetoothAdapter = null;
    public static boolean initBlueTooth = false;

    public static boolean intentBrowseActivity = false;
    public static boolean freezeIntentBrowseActivity = false;

    public static Bitmap screenSplitImportImg = null;
    public static boolean USBMode = false;
    public static ArrayList<String> screenSplitImportText = new ArrayList<>();
    public static ArrayList<JSONObject> screenSplitImportJsonText = new ArrayList<>();

    public static int CannotImport = 0;
    public static String timerGlobalCalInfo = "";

    public static int testCount = 0;
    public static int retry1Count = 0;
    public static int retry2Count = 0;
    public static int successCount = 0;
    public static int failCount = 0;
    public static boolean loopModeOn = false;

    public static String rUpdateStart_Time = "null";
    public static String rSSID = "null";
    public static String rCurr_FPGA_Ver = "null";
    public static String rNew_FPGA_Ver = "null";
    public static String rRetry1 = "null";
    public static String rRetry2 = "null";
    public static String rResult = "null";
    public static String rUpdateEnd_Time = "null";
    public static String rPercentage = "null";

    public static int updateCount = 0;
    public static int updateSuccessCount = 0;
    public static int updateFailCount = 0;
    public static boolean loopFPGAUpdateOn = false;

    public static String ssid = "";
    public static boolean reConnectSameSSID = false;
  
    public static String retrySSID = "";
    /**
     * Number of DICOM files counted by LelSetDICOM since the last resetDICOM; each new value is
     * also saved under dicom_export_file_total_num.
     */
    private static int SendDICOMServerFileCount = 0;

    /**
     * wifi_channels holds the channel try order built by defineWiFiChannelOrder2.
     */
    public static ArrayList<Integer> channels = new ArrayList<>();
    public static ArrayList<Integer> wifi_channels = new ArrayList<>();

    public static boolean logoAnimation = false;
    public static String goodChannelSSID = "";
    public static boolean multiModeStatus = false;
    public static boolean autoSetGoodChannel = true;
    public static boolean autoSetGoodChannelMaster = true;
    public static boolean setChargeWhileScanning = false;
    public static boolean isPresetApplyGoing = false;
    public static int forceChannelStatus = 0;
    public static int[] sysSettingChannelList = new int[]{0, 1, 6, 11, 2, 3, 4, 5, 7, 8, 9, 10};
    public static int force5GChannelStatus = 0;
    public static int[] sysSetting5GChannelList = new int[]{0, 36, 40, 44, 48, 1, 6, 11, 2, 3, 4, 5, 7, 8, 9, 10};
    public static boolean USBPermossion = false;
    
    public static void resetBProbe(){
    }
    /**
     * Stores the native C-mode voltage as voltageLevel_pre; the float is truncated to an int, then
     * boxed.
     */
    public static void resetCProbe(){
        voltageLevel_pre = (int) LelGetParam
                (EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_VOLTAGE.getValue());
    }

    public static void ResetTableLoad(){
        jni.LelResetTableLoad();
    }
    /**
     * Resets the native DICOM state for dicomPath and clears what LelSetDICOM keeps: the in-memory
     * count and the two saved preference entries, so counting starts from 1 again.
     */
    public static void resetDICOM(String dicomPath){
        jni.LelResetDICOM(dicomPath);
        SendDICOMServerFileCount = 0;
        PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_total_num");
        PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_path");
    }
    /**
     * Passes the server address, port and the two AE titles to the native DICOM network client;
     * this call and the ECHO, STORE and FIND requests below return the native result codes
     * unchanged.
     */
    public int resetDICOMSCU(String IP_Address,int Port,String SCPAETitle,String SCUAETitle) {
        return jni.LelResetDICOMSCU(IP_Address,Port,SCPAETitle,SCUAETitle);
    }
    public int sendECHORequest() {
        return jni.LelSendECHORequest();
    }
    public int sendSTORERequest(String send_dicom_path) {
        return jni.LelSendSTORERequest(send_dicom_path);
    }
    public int sendFINDRequest(String[] patient_data) {
        return jni.LelSendFINDRequest(patient_data);
    }
    /**
     * Work-list reads pass the item id and count straight to the native side and return its data
     * as given.
     */
    public int getWorkListTotalPatientNum() { return jni.LelGetWorkListTotalPatientNum(); }
    public String getWorkList(final int item_id, final int count_num) {
        return jni.LelGetWorkList(item_id, count_num);
    }
    public String getDicomSCULastError(){
        return jni.LelGetDicomSCULastError();
    }
    public static void closeDICOMSCU() {
        jni.LelCloseDICOMSCU();
    }
    /**
     * The native call comes first; gainCtrl then records the flag as 1 or 0.
     */
    public static void setGainCtrl(boolean bGainCtrl) {
        jni.LelSetGainCtrl(bGainCtrl);
        gainCtrl = bGainCtrl?1:0;
    }
    
    /**
     * Same pattern: native call, then ByPwr set to 1 or 0.
     */
    public static void setByPwr(boolean bByPwr) {
        jni.LelSetByPwr(bByPwr);
        ByPwr = bByPwr?1:0;
    }

    /**
     * Pulls every parameter's allowed-value list and current value from the native side into the
     * static caches; it must run after the native engine is connected and before setProbe, which
     * uses r and element. The repeated pattern copies each native float[] into a boxed Integer or
     * Float array for list display.
     */
    public static void loadProbeProperties_V() throws IOException{

        // Feature flags are loaded first so featureEnable is current before the parameter lists.
        featureEnable = loadProbeFeatures();
    	// Native property indexes 0, 1 and 2 supply pitch, element count and r; element is
    	// truncated to an int.
    	pitch = jni.LelGetPropertiesJNI(0);
    	element = (int) jni.LelGetPropertiesJNI(1);
    	r = jni.LelGetPropertiesJNI(2);

    	float[] freqB_params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FREQ.getValue());
    	float[] freqHarmonic_params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FREQ_THI.getValue());
    	float[] freqC_params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FREQ.getValue());
    	float[] freqPW_params = LelGetParamArray(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_FREQ.getValue());
    	// Each boxed array has exactly the length of its native list, so an empty native list
    	// yields an empty array rather than null.
    	allFreqB = new Float[freqB_params.length];
    	allFreqB_Harmonic = new Float[freqHarmonic_params.length];
    	allFreqC = new Float[freqC_params.length];
    	allFreqPW = new Float[freqPW_params.length];
    	for (int i = 0; i < freqB_params.length; i++)
    		allFreqB[i] = freqB_params[i];
    	for (int i = 0; i < freqHarmonic_params.length; i++)
    		allFreqB_Harmonic[i] = freqHarmonic_params[i];
    	for (int i = 0; i < freqC_params.length; i++)
    		allFreqC[i] = freqC_params[i];
    	for (int i = 0; i < freqPW_params.length; i++)
    		allFreqPW[i] = freqPW_params[i];

    	// The receive frequencies come as one combined list read with mode 0 and are split into
    	// the B, harmonic, color and PW lists.
    	splitRxFreqArray(LelGetParamArray(0, CommonId.ParamId.PARAM_FREQ_RX.getValue()));

    	float[] params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_SCAN_LINES.getValue());
    	allScLineNumBmode = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allScLineNumBmode[i] = (int) params[i];
    	// The current scan-line value is taken from LelGetElement, not from PARAM_SCAN_LINES as
    	// the list above is.
    	scLineNumBmode = jni.LelGetElement();

    	params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue());
    	allCycleNumBmode = new Float[params.length];
    	for (int i = 0; i < params.length; i++)
    		allCycleNumBmode[i] = params[i];
    	cycleNumBmode = LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue());

    	params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue());
    	allCycleNumCmode = new Float[params.length];
    	for (int i = 0; i < params.length; i++)
    		allCycleNumCmode[i] = params[i];
    	cycleNumCmode = LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue());

    	// The int casts drop any fractional part before the value is stored in the float field,
    	// e.g. 12.7 becomes 12.0.
    	txFs = (int) jni.LelGetPropertiesJNI(3);
    	rxFs = (int) jni.LelGetPropertiesJNI(4);
    	shiftRxFreq = (int) jni.LelGetPropertiesJNI(5);

    	params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_COLOR_ANGLE.getValue());
    	allColorAngle = new Float[params.length];
    	for (int i = 0; i < params.length; i++)
    		allColorAngle[i] = params[i];
    	colorAngle = LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_COLOR_ANGLE.getValue());

    	params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_COLOR_NOISE.getValue());
    	allColorNoise = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allColorNoise[i] = (int) params[i];
    	colorNoise = (int) LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_COLOR_NOISE.getValue());

    	params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_COLOR_VELOCITY_THRESHOLD.getValue());
    	allVelocityThreshold = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allVelocityThreshold[i] = (int) params[i];
    	// Velocity and variance thresholds take their current values from dedicated native
    	// getters, while their lists come from LelGetParamArray.
    	velocityThreshold = jni.LelGetVelocityThreshold();

    	params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_COLOR_VARIANCE_THRESHOLD.getValue());
    	allVarianceThreshold = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allVarianceThreshold[i] = (int) params[i];
    	varianceThreshold = jni.LelGetVarianceThreshold();

    	params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_WALL_FILTER.getValue());
    	wallfilter = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		wallfilter[i] = (int) params[i];
    	colorWallFilter = (int) LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_WALL_FILTER.getValue());

    	params = LelGetParamArray(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_WALL_FILTER.getValue());
    	pw_wallfilter = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		pw_wallfilter[i] = (int) params[i];
    	pwWallFilter = (int) LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_WALL_FILTER.getValue());

    	params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_JPEG_ENCODE_QUALITY.getValue());
    	allJpegQuality = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allJpegQuality[i] = (int) params[i];
    	jpegQuality = (int) LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_JPEG_ENCODE_QUALITY.getValue());

    	// The focus method list is fixed in Java rather than read from the native side: PlaneWave
    	// 1, Focus 2, RetroFocus 3, HarmonicFocus 4, with None left out.
    	allBeamform = new Integer[4];
    	allBeamform[0] = EnumMethod.PlaneWave.getValue();
    	allBeamform[1] = EnumMethod.Focus.getValue();
    	allBeamform[2] = EnumMethod.RetroFocus.getValue();
    	allBeamform[3] = EnumMethod.HarmonicFocus.getValue();
    	beamform = (int) LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FOCUS_BMODE.getValue());

    	// Only Low (1) and High (2) are offered; VoltageExLow and VoltageNone are not in the list.
    	allVoltageLevel = new Integer[2];
    	allVoltageLevel[0] = VoltageLevel.VoltageLow.getValue();
    	allVoltageLevel[1] = VoltageLevel.VoltageHigh.getValue();
    	// One native read seeds all three voltage fields, so the first comparison in
    	// setVoltageLevel is against the live value.
    	Integer currentVoltage = (int) LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_VOLTAGE.getValue());
    	voltageLevel = currentVoltage;
    	voltageLevel_pre = currentVoltage;
    	voltageLevelB = currentVoltage;

    	// Only the number of enhancement levels is kept, not the list itself.
    	enhanceLevelCount = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_ENHANCEMENT.getValue()).length;
    	enhanceLevel = (int) LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_ENHANCEMENT.getValue());

    	params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_DEPTH.getValue());
    	allDepth = new Float[params.length];
    	// Depths are rounded to one decimal: 4.26 * 10 = 42.6 rounds to 43, giving 4.3. The
    	// current depth on the next line is not rounded, so it can differ slightly from every list
    	// entry.
    	for (int i = 0; i < params.length; i++)
    		allDepth[i] = Math.round(params[i] * 10.0f) / 10.0f;
    	depth = LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_DEPTH.getValue());

    	// PRF lists for C, PW and M go through refreshParamList so the same code can reload one of
    	// them later; only the C PRF value is cached here.
    	refreshParamList(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_PRF.getValue());
    	refreshParamList(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_PRF.getValue());
    	refreshParamList(EnumMode.MODE_M.getValue(), CommonId.ParamId.PARAM_PRF.getValue());
    	colorPrf = LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_PRF.getValue());

    	float[] frameRateParams = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FRAME_RATE.getValue());
    	allFrameRateBmode = new Float[frameRateParams.length];
    	for (int i = 0; i < frameRateParams.length; i++)
    		allFrameRateBmode[i] = frameRateParams[i];
    	threeFrameRateBmode = new Float[3];
    	// For probe types 33, 34, 35 and 291 the three offered rates are entries 5, 6 and 7 of the
    	// native list, for all others entries 2, 4 and 5, so the native list must hold at least 8
    	// or 6 entries. Each getProbeType call is a separate native query.
    	if (getProbeType() != 33 && getProbeType() != 34 && getProbeType() != 35 && getProbeType() != 291) {
    		threeFrameRateBmode[0] = frameRateParams[2];
    		threeFrameRateBmode[1] = frameRateParams[4];
    		threeFrameRateBmode[2] = frameRateParams[5];
    	} else {
    		threeFrameRateBmode[0] = frameRateParams[5];
    		threeFrameRateBmode[1] = frameRateParams[6];
    		threeFrameRateBmode[2] = frameRateParams[7];
    	}
    	frameRateBmode = LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FRAME_RATE.getValue());

    	params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FRAME_RATE.getValue());
    	allFrameRateCmode = new Float[params.length];
    	for (int i = 0; i < params.length; i++)
    		allFrameRateCmode[i] = params[i];
    	frameRateCmode = LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FRAME_RATE.getValue());

    	params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_COMPOUND_NUM.getValue());
    	allCompoundNumBmode = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allCompoundNumBmode[i] = (int) params[i];
    	compoundNumBmode = (int) LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_COMPOUND_NUM.getValue());

    	params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_COLOR_SENSITIVITY.getValue());
    	allColorSensitivity = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allColorSensitivity[i] = (int) params[i];
    	colorSensitivity = (int) LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_COLOR_SENSITIVITY.getValue());

    	params = LelGetParamArray(EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_FREEZE_TIMER.getValue());
    	allFreezeTimer = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allFreezeTimer[i] = (int) params[i];
    	freezeTimer = (int) LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_FREEZE_TIMER.getValue());

    	// The fan flag is reset on every load rather than read from the native side.
    	fanOn = false;

    	params = LelGetParamArray(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue());
    	allCycleNumPWmode = new Float[params.length];
    	for (int i = 0; i < params.length; i++)
    		allCycleNumPWmode[i] = params[i];
    	cycleNumPWmode = LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue());

    	params = LelGetParamArray(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_DECIMATION.getValue());
    	allDecimationPWmode = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allDecimationPWmode[i] = (int) params[i];
    	decimationPWmode = (int) LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_DECIMATION.getValue());

    	params = LelGetParamArray(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_GATE_NUM_PW.getValue());
    	allGatePWmode = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allGatePWmode[i] = (int) params[i];
    	gatePWmode = (int) LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_GATE_NUM_PW.getValue());

    	params = LelGetParamArray(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_ENSEMBLE_PW.getValue());
    	allEnsemblePWmode = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allEnsemblePWmode[i] = (int) params[i];
    	ensemblePWmode = (int) LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_ENSEMBLE_PW.getValue());

    	// Needle angle, needle gain and multi-focus depth keep only their lists; no current value
    	// is cached for them.
    	params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ANGLE.getValue());
    	allNeedleAngle = new Float[params.length];
    	for (int i = 0; i < params.length; i++)
    		allNeedleAngle[i] = params[i];

    	params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_GAIN.getValue());
    	allNeedleGain = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allNeedleGain[i] = (int) params[i];

    	params = LelGetParamArray(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS_POINT.getValue());
    	allMultiFocusDepth = new Integer[params.length];
    	for (int i = 0; i < params.length; i++)
    		allMultiFocusDepth[i] = (int) params[i];
    }

	/**
	 * Reloads one native list into its cached array. B mode returns at once, only PARAM_PRF is
	 * stored, and C and PD share allColorPrf_C; for any other parameter id the native list is
	 * fetched and dropped.
	 */
	public static void refreshParamList(int backupMode, int paramId) {
		if (backupMode == EnumMode.MODE_B.getValue())
			return;

		float[] params = LelGetParamArray(backupMode, paramId);
		if (paramId == CommonId.ParamId.PARAM_PRF.getValue()) {
			if (backupMode == EnumMode.MODE_C.getValue() || backupMode == EnumMode.MODE_PD.getValue()) {
				allColorPrf_C = new Float[params.length];
				for (int i = 0; i < params.length; i++)

					allColorPrf_C[i] = params[i];
			} else if (backupMode == EnumMode.MODE_PW.getValue()) {
				allColorPrf_PW = new Float[params.length];
				for (int i = 0; i < params.length; i++)
					allColorPrf_PW[i] = params[i];
			} else if (backupMode == EnumMode.MODE_M.getValue()) {
				allColorPrf_M = new Float[params.length];
				for (int i = 0; i < params.length; i++)
					allColorPrf_M[i] = params[i];
			}
		}
	}

    /**
     * Swaps from both ends toward the middle, e.g. [1, 2, 3, 4] becomes [4, 3, 2, 1]; the middle
     * entry of an odd-length array stays put. Each element is unboxed into a float, so a null
     * entry throws.
     */
    private void reverse(Float[] array) {
        int end = array.length - 1;
        for (int start = 0; start < end; start++, end--) {
            float temp = array[end];
            array[end] = array[start];
            array[start] = temp;
        }
    }

    public static void setBMirror2(boolean m) {
        jni.LelSetBMirror2(m);
    }
    public boolean getBMirror2() {
        return (jni.LelGetBMirror2());
    }
    /**
     * The Java cache is set before the native call; getPWReverse later replaces it with the native
     * value.
     */
    public static void setPWReverse(boolean reverse){
        reversePW=reverse;
        jni.LelSetPWReverse(reverse);
    }
    public boolean getPWReverse(){
    	reversePW=jni.LelGetPWReverse();
        return reversePW;
    }
    /**
     * The gate angle is stored as a native PW parameter; getPWGateAngle truncates the read value
     * to an int.
     */
    public static void setPWGateAngle(int angle){
    	 jni.LelSetParam(Probe.EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_GATE_ANGLE_PW.getValue(), angle);
    }

    public int getPWGateAngle(){
    	return (int) jni.LelGetParam(Probe.EnumMode.MODE_PW.getValue(),CommonId.ParamId.PARAM_GATE_ANGLE_PW.getValue());
    }

    public static void setDepthPercentageFocus(float FocusLine_Percent){
    	jni.LelSetDepthPercentageFocus(FocusLine_Percent);
    }
    public static float getDepthPercentageFocus(){
    	return jni.LelGetDepthPercentageFocus();
    }
    
    public static float getColorInitPercentage(){
    	return jni.LelGetColorInitPercentage();
    }
    
    public static void setColorInitPercentage(float ColorFocus_Percent){
    	jni.LelSetColorInitPercentage(ColorFocus_Percent);
    }
    
    public static void setDepthPercentagColorFocus(float ColorFocus_Percent){
    	jni.LelsetDepthPercentagColorFocus(ColorFocus_Percent);
    }

    public int getAutoBaselinePWmode(){
    	return jni.LelGetAutoBaselinePWmode();
    }
    public boolean getDmmReversePWmode(){
    	return jni.LelGetDmmReversePWmode();
    }

    /**
     * Returns the cached half probe angle that setProbe computes; it is not updated for linear
     * probes, where r is 0.
     */
    public static float getTheta(){
    	return theta;
    }
    
    /**
     * Refreshes the cached tangent from the native side; setColorAngle refreshes it too.
     */
    public static float getColorAngleTan(){
    	colorAngleTan=jni.LelGetColorAngleTan();
    	return colorAngleTan;
    }

    /**
     * Width is cached by comparing two fields. Example: on the first call imageWidthJNI 1 and
     * imageWidth 0 differ, the native side returns 640, both become 640 and later calls skip the
     * query. A result of 0 or less leaves imageWidthJNI unchanged, so the mismatch remains and the
     * next call asks again; setDepth sets imageWidth directly, which also forces a new query when
     * the width changed.
     */
    public static int getImageWidthPx(){
    	if (imageWidthJNI != imageWidth) {
			imageWidth = jni.getDstWidthPx(baseCount);
			if (imageWidth > 0)
				imageWidthJNI = imageWidth;
		}
    	return imageWidth;
    }

    /**
     * Overwrites the 512 set by setProbe with the current native display height including zoom.
     */
    public int getImageHeightPx(){
    	imageHeight=jni.LelGetDisplayBufferHeightWithZoomJNI();
    	return imageHeight;
    }

	/**
	 * Twelve points of 0.5 go through the 12-point branch of setTgcArray; the cached tgcArray is
	 * not updated.
	 */
	public static void resetAllTgc() {
		float[] defaultTgc = new float[12];
		for (int i = 0; i < 12; i++)
			defaultTgc[i] = 0.5f;
		setTgcArray(defaultTgc);
	}

	/**
	 * The field is stored even when jni is null. LelInitializeJNI, with workdir, runs only for a
	 * non-null listener, so passing null, as LelReleaseJniRes does, detaches the listener without
	 * re-initialising the engine.
	 */
	public static void setSystemListener(SystemListener systemListener_in) {
		systemListener = systemListener_in;
		if(jni == null) return;
		jni.setSystemListener(systemListener_in);
		if(systemListener!=null)jni.LelInitializeJNI(workdir);
	}

	public static void setScanListener(ScanListener scanListener_in) {
		scanListener = scanListener_in;
		if(jni == null) return;
		jni.setScanListener(scanListener_in);
	}

	public static void setInfoListener(InfoListener infoListener_in) {
		infoListener = infoListener_in;
		if(jni == null) return;
		jni.setInfoListener(infoListener_in);
	}

	/**
	 * Arrays of any length other than 4 or 12 are ignored without error; the expansion turns [a,
	 * b, c, d] into [a, a, a, b, b, b, c, c, c, d, d, d]. The last native argument is always false
	 * here.
	 */
	public static void setTgcArray(float[] newTgcArray) {

		// A 4-point TGC curve is expanded to 12 points, 3 per segment
		if (newTgcArray.length == 4) {
			float[] tempArr = new float[12];
			for (int i = 0; i < newTgcArray.length; i++) {
				tempArr[i * 3] = newTgcArray[i];
				tempArr[i * 3 + 1] = newTgcArray[i];
				tempArr[i * 3 + 2] = newTgcArray[i];
			}
			jni.LelSetTgcArray(tempArr, 12, false);
		} else if (newTgcArray.length == 12) {
			jni.LelSetTgcArray(newTgcArray, newTgcArray.length, false);
		}
	}

	/**
	 * Replaces the static tgcArray with the native B-mode curve and returns that array.
	 */
	public float[] getTgcArray() {
		tgcArray = jni.LelGetParamArray(
				EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_TGC_ARRAY.getValue());

		return tgcArray;
	}

	public int getEnhanceLevelCount() {
		return enhanceLevelCount;
	}

	public int getEnhanceLevel() {
		enhanceLevel = (int) jni.LelGetParam(
				EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_ENHANCEMENT.getValue());
		return enhanceLevel;
	}

	/**
	 * Negative input is raised to 0; there is no upper clamp here, so a value above
	 * enhanceLevelCount - 1 is passed through to the native side.
	 */
	public static void setEnhanceLevel(int enhanceLevel_in) {
		if (enhanceLevel_in < 0) {
			enhanceLevel = 0;
		} else {
			enhanceLevel = enhanceLevel_in;
		}
		jni.LelSetParam(EnumMode.MODE_B.getValue(),
                CommonId.ParamId.PARAM_ENHANCEMENT.getValue(), enhanceLevel);
	}

	public static void LelSetEnhancementType(int Enhancement_type){
	   jni.LelSetEnhancementType(Enhancement_type);
	}
	/**
	 * Sends the range only; logMin and logMax refresh through their getters.
	 */
	public static void setLogMinMax(float min, float max) {

		jni.LelSetLogMinMax(min, max);
	}

    public static float getLogMax() {
        logMax = jni.LelGetLogMax();
        return logMax;
    }

    public static float getLogMin() {
        logMin = jni.LelGetLogMin();
        return logMin;
    }

    /**
     * Generic pass-throughs used by the rest of this class and by callers that address a parameter
     * by mode id and param id.
     */
    public static void LelSetParam(int mode, int paramId, float value) {
        jni.LelSetParam(mode, paramId, value);
    }

    public static void LelSetParamSP(int mode, int paramId, float value, int callbackID) {
        jni.LelSetParamSP(mode, paramId, value, callbackID);
    }

    public static float LelGetParam(int mode, int paramId) {
        return jni.LelGetParam(mode, paramId);
    }

    public static float[] LelGetParamArray(int mode, int paramId) {
        return jni.LelGetParamArray(mode, paramId);
    }

    public static void LelSetStr(int strId, String str, int ival) {
        jni.LelSetStr(strId, str, ival);
    }

    public static String[] LelGetStrArray(int strId, int dataId) {
        return jni.LelGetStrArray(strId, dataId);
    }

    public static boolean LelSetStrArray(int strId, String[] data, int len) {
        return jni.LelSetStrArray(strId, data, len);
    }

    public static void setLogGamma(float gamma) {
        jni.LelSetLogGamma(gamma);
    }

    public static float getLogGamma() {
        logGamma = jni.LelGetLogGamma();
        return logGamma;
    }

	/**
	 * Refreshes the static isLive flag on every call.
	 */
	public boolean isLive() {
		isLive = jni.LelIsModeLiveJNI();
		return isLive;
	}

	public Float[] getAllDepth() {

		return allDepth;
	}

	/**
	 * Always reads through the B-mode id and stores the result, so the comparison in setDepth
	 * starts from the live depth after this call.
	 */
	public static Float getDepth() {
			depth = jni.LelGetParam(
					EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_DEPTH.getValue());
		return depth;
	}

    /**
     * Chooses the query by the Java mode: C and PW read and cache their own frequency; B, M and PD
     * all read the B frequency into freqB.
     */
    public static float getFreq(){
        if (getMode() == EnumMode.MODE_C) {
            freqC = jni.LelGetParam(
                    EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FREQ.getValue());
            return freqC;
        } else if (getMode() == EnumMode.MODE_PW) {
            freqPW = jni.LelGetParam(
                    EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_FREQ.getValue());
            return freqPW;
        } else {
            freqB = jni.LelGetParam(
                    EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FREQ.getValue());
            return freqB;
        }
    }
    /**
     * Always reads the B-mode receive frequency, whatever the current mode.
     */
    public static float getRxFreq(){
        return jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FREQ_RX.getValue());
    }
    /**
     * The lists are those filled by loadProbeProperties_V and are null before it runs. In B, M and
     * PD the focus method is read from the native side on each call, which also updates the cached
     * beamform.
     */
    public Float[] getAllFreq(){
        if (getMode() == EnumMode.MODE_C) {
            return allFreqC;
        } else if (getMode() == EnumMode.MODE_PW) {
            return allFreqPW;
        } else {
            if(getFocusBmode() == EnumMethod.HarmonicFocus.getValue()){
                return allFreqB_Harmonic;
            }
            else {
                return allFreqB;
            }
        }
    }

    /**
     * Same mode and focus choice as getAllFreq, over the lists from splitRxFreqArray.
     */
    public Float[] getAllRxFreq(){
        if (getMode() == EnumMode.MODE_C) {
            return allRxFreqC;
        } else if (getMode() == EnumMode.MODE_PW) {
            return allRxFreqPW;
        } else {
            if(getFocusBmode() == EnumMethod.HarmonicFocus.getValue()){
                return allRxFreqB_Harmonic;
            }
            else {
                return allRxFreqB;
            }
        }
    }

    /**
     * Sets transmit and receive together on the native side; no Java cache is touched.
     */
    public static void setTxRxFreq(float newTxFreq, float newRxFreq) {
        jni.LelSetTxRxFreq(newTxFreq, newRxFreq);
    }

    public Float[] getAllNeedleAngle() {
        return allNeedleAngle;
    }

    public Integer[] getAllNeedleGain() {
        return allNeedleGain;
    }

    public Integer[] getAllMultoFocusDepth() {
        return allMultiFocusDepth;
    }

    public static boolean Channel_Status = false;
    public static boolean Channel_5G_Status = false;

	/**
	 * Must follow loadProbeProperties_V, since it reads r and element. Sets the display height to
	 * 512, reads the B decimation into baseCount, and for a convex probe stores half the native
	 * probe angle in theta, e.g. 60 gives 30.
	 */
	public static void setProbe() throws IOException {
        imageHeight = 512;
        baseCount = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_DECIMATION.getValue());

        if (r == 0){
            cRawImageHeight = cLinearRawImageHeight;
        }
        else{
            cRawImageHeight = cConvexRawImageHeight;
            theta = jni.LelGetParam(0, CommonId.ParamId.SYS_PROBE_ANGLE.getValue()) / 2.0f;
        }

        // 256 * 128 = 32768 pixels per raw frame.
        cRawImagePixCount=cRawImageHeight*cRawImageWidth;

    	// baseCount was just refreshed, so the width query uses the current decimation.
    	imageWidth = getImageWidthPx();

        grayMapCount = jni.getGrayMapCount();

    	// The ROI is reset to the full image using the height and width set above.
    	roiXPx = 0;
    	roiYPx = 0;
    	roiX2Px = imageWidth;
    	roiY2Px = imageHeight;

    	// The M-mode line starts near the middle: with 128 elements, 128 / 2 - 1 = 63 by integer
    	// division.
    	scanlineMmode = (Integer)(element/2-1);

    }

	/**
	 * B mode has no list of its own and falls back to the C list.
	 */
	public Float[] getAllColorPrf() {
		if (getMode() == EnumMode.MODE_C
				|| getMode() == EnumMode.MODE_PD)
			return allColorPrf_C;
		else if (getMode() == EnumMode.MODE_PW)
			return allColorPrf_PW;
		else if (getMode() == EnumMode.MODE_M)
			return allColorPrf_M;

		return allColorPrf_C;
	}

    /**
     * Reads the PRF for the given mode id but stores it by the current Java mode: in PW mode into
     * PwPrf, in M mode into MPrf, otherwise into colorPrf. So getColorPrf(MODE_M) while the Java
     * mode is B lands in colorPrf.
     */
    public static Float getColorPrf(int modevalue) {
        float prf = jni.LelGetParam(modevalue, CommonId.ParamId.PARAM_PRF.getValue());

        if (getMode() == EnumMode.MODE_PW) {
            PwPrf = prf;

        } else if (getMode() == EnumMode.MODE_M)
            MPrf = prf;
        else
            colorPrf = prf;
        return prf;
    }

    /**
     * After the native set the max flow speed is re-read, so cMaxFlowSpeed reflects the new PRF.
     * The PRF cache is chosen by the mode id passed in; a PD id updates no cache.
     */
    public static void setColorPrf(int modevalue, Float prf) {
        jni.LelSetParam(modevalue, CommonId.ParamId.PARAM_PRF.getValue(), prf);
        cMaxFlowSpeed = jni.LelGetColorMaxFlowSpeed();

        if (modevalue == EnumMode.MODE_C.getValue()) {
            colorPrf = prf;
        } else if (modevalue == EnumMode.MODE_PW.getValue()) {
            PwPrf = prf;
        } else if (modevalue == EnumMode.MODE_M.getValue())
            MPrf = prf;

    }

    public Integer[] getAllColorSensitivity() {
        return allColorSensitivity;
    }

    /**
     * Uses the Java mode as the native mode id, so the result depends on which mode was last set
     * with setMode.
     */
    public int getColorSensitivity() {
        colorSensitivity = (int) jni.LelGetParam(mode.getValue(),
                CommonId.ParamId.PARAM_COLOR_SENSITIVITY.getValue());
        return colorSensitivity;
    }

    /**
     * Compares the argument with the cached Integer using == and makes no native call on a match;
     * otherwise it sends the value for the Java mode and updates the cache.
     */
    public static void setColorSensitivity(Integer colorSensitivity_in) {
        if (colorSensitivity_in == colorSensitivity) {
            return;
        }
        jni.LelSetParam(mode.getValue(),
                CommonId.ParamId.PARAM_COLOR_SENSITIVITY.getValue(),
                colorSensitivity_in.intValue());
        colorSensitivity = colorSensitivity_in;
    }

    public int getColorGain() {
        return 0;
    }

    public static void setColorGain(int colorGain_in) {
    }

    public int getColorPersistence() {
        return 0;
    }

    public static void setColorPersistence(int colorPersis_in) {
    }

    public Float[] getAllColorAngle() {
        return allColorAngle;
    }

    /**
     * Reads through the Java mode id and refreshes the cache.
     */
    public static Float getColorAngle() {
        colorAngle = jni.LelGetParam(mode.getValue(),
                CommonId.ParamId.PARAM_COLOR_ANGLE.getValue());
        return colorAngle;
    }

    /**
     * Same == check against the cached Float; after a change the tangent is re-read from the
     * native side, so getColorAngleTan callers see the new value.
     */
    public static void setColorAngle(Float colorAngle_in) {
        if (colorAngle == colorAngle_in) {
            return;
        }
        jni.LelSetParam(mode.getValue(),
                CommonId.ParamId.PARAM_COLOR_ANGLE.getValue(), colorAngle_in);
        colorAngle = colorAngle_in;
        colorAngleTan = jni.LelGetColorAngleTan();
    }

    /**
     * Skips the native call when the cached mode already matches; getColorFocusMode refreshes that
     * cache.
     */
    public static void setColorFocusMode(int newMode) {
        if (colorFocusMode == newMode) {
            return;
        }
        jni.LelSetColorFocusMode(newMode);
        colorFocusMode = newMode;
    }

    /**
     * Re-reads the mode, then maps 0 to 5 to fixed labels; any other value gives an empty string.
     */
    public String getColorFocusModeStr() {
        String str = "";
        colorFocusMode = getColorFocusMode();
        if (colorFocusMode == 0)
            str = "planewave 16 Ens";
        else if (colorFocusMode == 1)
            str = "focus 8 10 Ens";
        else if (colorFocusMode == 2)
            str = "focus 8 12 Ens";
        else if (colorFocusMode == 3)
            str = "focus 8 16 Ens";
        else if (colorFocusMode == 4)
            str = "focus 4 12 Ens";
        else if (colorFocusMode == 5)
            str = "focus 4 16 Ens";
        return str;
    }

    public int getColorFocusMode() {
        colorFocusMode = jni.LelGetColorFocusMode();
        return colorFocusMode;
    }

    public static float getColorMaxFlowSpeed() {
        cMaxFlowSpeed = jni.LelGetColorMaxFlowSpeed();
        return cMaxFlowSpeed;
    }

    /**
     * Uses the native mode, not the Java mode, to choose the angle: the PW gate angle in PW, the
     * color angle otherwise. Example: a max speed of 50 at 60 degrees gives 50 / 0.5 = 100; near
     * 90 degrees the cosine approaches 0 and the result grows very large.
     */
    public static float getColorMaxFlowSpeedWithAngle() {
        cMaxFlowSpeed = jni.LelGetColorMaxFlowSpeed();
        int iJNISrcMode = jni.LelGetMode();
        int iJNISrcProperty = CommonId.ParamId.PARAM_COLOR_ANGLE.getValue();
        if (iJNISrcMode == EnumMode.MODE_PW.getValue())
            iJNISrcProperty = CommonId.ParamId.PARAM_GATE_ANGLE_PW.getValue();
        float angle = jni.LelGetParam(iJNISrcMode, iJNISrcProperty);
        // Angle-corrected velocity: v / cos(angle)
        return (float) (cMaxFlowSpeed / Math.cos(angle * Math.PI / 180.0));
    }

    public Integer[] getAllColorNoise() {
        return allColorNoise;
    }

    public Integer[] getAllVelocityThreshold() {
        return allVelocityThreshold;
    }

    public Integer[] getAllVarianceThreshold() {
        return allVarianceThreshold;
    }

    /**
     * Reads through the Java mode id and truncates to an int before caching.
     */
    public Integer getColorNoise() {

        colorNoise = (int) jni.LelGetParam(mode.getValue(),
                CommonId.ParamId.PARAM_COLOR_NOISE.getValue());
        return colorNoise;

    }

    public Integer getVelocityThreshold() {

        velocityThreshold = jni.LelGetVelocityThreshold();
        return velocityThreshold;
    }

    public Integer getVarianceThreshold() {
        varianceThreshold = jni.LelGetVarianceThreshold();
        return varianceThreshold;
    }

    /**
     * These three return whatever the native call returns for the given value, boxed back to
     * Integer.
     */
    public Integer getSetColorBenvIqGain(Integer color){
        return jni.LelGetSetColorBenvIqGain(color);
    }


    public Integer getSetColorFocusDepth(Integer color){
        return jni.LelGetSetColorFocusDepth(color);
    }

    public Integer getSetColorTxAperture(Integer color){
        return jni.LelGetSetColorTxAperture(color);
    }

    /**
     * Skips the native call when the argument is == to the cached value; otherwise sends it for
     * the Java mode and caches it.
     */
    public static void setColorNoise(Integer colorNoise_in) {

        if (colorNoise_in == colorNoise) {
            return;
        }
        jni.LelSetParam(mode.getValue(),
                CommonId.ParamId.PARAM_COLOR_NOISE.getValue(), colorNoise_in.intValue());
        colorNoise = colorNoise_in;
    }


    /**
     * Same == skip; the native side has a dedicated setter for this threshold.
     */
    public static void setVelocityThreshold(Integer VelocityThreshold_in) {
        if(VelocityThreshold_in == velocityThreshold) return;
        else{
            jni.LelSetVelocityThreshold(VelocityThreshold_in);
            velocityThreshold = VelocityThreshold_in;
        }

    }

    public static void setVarianceThreshold(Integer VarianceThreshold_in) {
        if(VarianceThreshold_in == varianceThreshold) return;
        else{
            jni.LelSetVarianceThreshold(VarianceThreshold_in);
            varianceThreshold = VarianceThreshold_in;
        }
    }

    public Integer[] getAllWallFilter() {

        return wallfilter;
    }

    /**
     * Always reads the C-mode wall filter, whatever the Java mode.
     */
    public Integer getColorWallFilter() {
        colorWallFilter = (int) jni.LelGetParam(EnumMode.MODE_C.getValue(),
                CommonId.ParamId.PARAM_WALL_FILTER.getValue());
        return colorWallFilter;
    }

    /**
     * Same == skip, then the C-mode parameter is sent and cached.
     */
    public static void setColorWallFilter(Integer colorWallFilter_in) {
        if (colorWallFilter_in == colorWallFilter) {
            return;
        }
        jni.LelSetParam(EnumMode.MODE_C.getValue(),
                CommonId.ParamId.PARAM_WALL_FILTER.getValue(), colorWallFilter_in.intValue());
        colorWallFilter = colorWallFilter_in;
    }

    /**
     * Maps between a wall-filter index 0 to 7 and a value from a table chosen by probeModel. With
     * fromAll false the index is looked up, e.g. model 73, index 4 gives 30; with fromAll true the
     * value is looked up in reverse, e.g. 45 gives 7. Anything not found gives 0.
     */
    private int mapWallFilter(int filterValue, boolean fromAll, int probeModel) {
        map = new HashMap<Integer, Integer>();


        // Types 70, 32838, 87, 32855 and 71 use the same table as the default case; only 73 and
        // 8049 differ.
        switch (probeModel) {
            case 70:
            case 32838:
            case 87:
            case 32855:
            case 71:
                map.put(0, 20);
                map.put(1, 20);
                map.put(2, 20);
                map.put(3, 20);
                map.put(4, 25);
                map.put(5, 30);
                map.put(6, 35);
                map.put(7, 40);

                break;
            case 73:
            case 8049:
                map.put(0, 15);
                map.put(1, 20);
                map.put(2, 25);
                map.put(3, 25);
                map.put(4, 30);
                map.put(5, 35);
                map.put(6, 40);
                map.put(7, 45);
                break;
            default:
                map.put(0, 20);
                map.put(1, 20);
                map.put(2, 20);
                map.put(3, 20);
                map.put(4, 25);
                map.put(5, 30);
                map.put(6, 35);
                map.put(7, 40);
                break;
        }

        // Several indexes share 20 in the first table, so a reverse lookup of 20 returns whichever
        // of them the HashMap iterates first.
        for (int key : map.keySet())
            if (fromAll) {
                if (map.get(key) == filterValue)
                    return key;
            } else
                if (key == filterValue)
                    return map.get(key);

        return 0;
    }

    /**
     * The TGC delay values are Java-only caches; these getters and setters never reach the native
     * side.
     */
    public Integer[] getAllTgcDelayBmode() {
        return allTgcDelayBmode;
    }

    public Integer getTgcDelayBmode() {

        return tgcDelayBmode;
    }

    public static void setTgcDelayBmode(
            Integer TgcDelay) {
        tgcDelayBmode = TgcDelay;
    }

    public Integer[] getAllTgcDelayCmode() {

        return allTgcDelayCmode;
    }

    public Integer getTgcDelayCmode() {

        return tgcDelayCmode;
    }

    public static void setTgcDelayCmode(Integer TgcDelay) {

        tgcDelayCmode = TgcDelay;
    }

    public Integer[] getAllFreezeTimer() {
        return allFreezeTimer;
    }

    /**
     * Reads through the B-mode id, while loadProbeProperties_V reads the same parameter id through
     * the C-mode id.
     */
    public Integer getFreezeTimer() {
        freezeTimer = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_FREEZE_TIMER.getValue());
        return freezeTimer;
    }

    public static void setFreezeTimer(Integer freezeTimer_in) {
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_FREEZE_TIMER.getValue(), freezeTimer_in.intValue());
        freezeTimer = freezeTimer_in;
    }

    public int getCineBufferSize() {
        return jni.LelGetMaxCinebuffer();
    }

    /**
     * Image geometry is read from the native side on each call; nothing is cached.
     */
    public static float getOriginXPx() {
        return jni.getOriginXPx();
    }

    public static float getOriginYPx() {
        return jni.getOriginYPx();
    }

    public static float getRPx() {
        return jni.getRPx();
    }

    public static float getRatioPx() {
        return jni.getRatioPx();
    }

    public static void setFanLowerTemperature(int fanLower) {
        jni.LelSetFanLowerTemperature(fanLower);
    }

    public static void setFanUpperTemperature(int fanUpper) {
        jni.LelSetFanUpperTemperature(fanUpper);
    }

    /**
     * Battery and temperature checks return the native values directly; they do not update
     * batteryLevel or temperature.
     */
    public int checkBatteryCurrentLevel() {
        return  jni.LelCheckBatteryCurrentLevel();
    }

    public int getGaugeSOH(){
        return jni.LelGetGaugeSOH();
    }
    public int checkCurrentTemperature() {
        return  jni.LelCheckCurrentTemperature();
    }

    public Integer getBatteryLevel() {
    	return batteryLevel;
    }

    public Integer getTemperature() {
    	return temperature;
    }

    /**
     * Coordinates are rounded to whole pixels with Math.round, so 10.5 becomes 11 and 10.4 becomes
     * 10; the angle tangent is stored and sent unrounded.
     */
    public static void setLinearRoiData(float roiXPx_in, float roiYPx_in, float roiX2Px_in, float roiY2Px_in, float angleTan) {

        roiXPx = Math.round(roiXPx_in);
        roiYPx = Math.round(roiYPx_in);
        roiX2Px = Math.round(roiX2Px_in);
        roiY2Px = Math.round(roiY2Px_in);
        roiAngleTan=angleTan;

        jni.LelSetLinearRoiData(roiXPx, roiYPx, roiX2Px, roiY2Px, roiAngleTan);
    }

    /**
     * Radii are rounded to whole pixels; the start and end angles pass through unchanged.
     */
    public static void setConvexRoiData(float roiStartRPx_in, float roiEndRPx_in, float roiStartTheta_in, float roiEndTheta_in) {

        roiStartRPx = Math.round(roiStartRPx_in);
        roiEndRPx = Math.round(roiEndRPx_in);
        roiStartTheta = roiStartTheta_in;
        roiEndTheta = roiEndTheta_in;

        
        jni.LelSetConvexRoiData(roiStartRPx, roiEndRPx, roiStartTheta, roiEndTheta);
    }

    // Converts degrees Celsius to the sensor register scale
    public int mapTempDegreeToReg(int temperatureInDegree) {
        // Adds 273.15 to get kelvin, then scales so 503.975 K maps to 65536. Example: 25 degrees
        // gives 298.15 * 65536 / 503.975 = 38770.9, rounded to 38771.
        double targetVoltage = (temperatureInDegree + 273.15d)*65536/503.975d;
        return (int)Math.round(targetVoltage);
    }

    /**
     * Changes only the Java-side mode field; no native mode switch is made.
     */
    public static void switchToDefaultMode(){
    	mode = EnumMode.MODE_B;
    }

    public int getThrottleHalfTemperature() {
        return throttleHalfTemperature;
    }

    public static void setThrottleHalfTemperature(int temperature) {
        throttleHalfTemperature = temperature;
    }

    public int getFpgaRev() {
        return fpgaRev;
    }

    /**
     * Returns the three-entry subset picked in loadProbeProperties_V.
     */
    public Float[] getAllFrameRateBmode() {
        return threeFrameRateBmode;
    }

    public static float getFrameRateBmode() {
        frameRateBmode = jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FRAME_RATE.getValue());
        return frameRateBmode;
    }

    /**
     * The cache is written before the native call, and the native value is not read back
     * afterwards.
     */
    public static void setFrameRateBmode(float frameRateBmode_new) {
        frameRateBmode=frameRateBmode_new;
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FRAME_RATE.getValue(), frameRateBmode_new);
    }

    public Float[] getAllFrameRateCmode() {
        return allFrameRateCmode;
    }

    public static float getFrameRateCmode() {
        frameRateCmode = jni.LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FRAME_RATE.getValue());
        return frameRateCmode;
    }

    public static void setFrameRateCmode(float frameRateCmode_new) {
        frameRateCmode = frameRateCmode_new;
        jni.LelSetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FRAME_RATE.getValue(), frameRateCmode_new);
    }

    public Integer[] getAllCompoundNumBmode() {
        return allCompoundNumBmode;
    }

    public int getCompoundNumBmode() {
        compoundNumBmode = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_COMPOUND_NUM.getValue());
        return compoundNumBmode;
    }

    public static void setCompoundNumBmode(int compoundNumBmode_new) {
        compoundNumBmode = compoundNumBmode_new;
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_COMPOUND_NUM.getValue(), compoundNumBmode_new);
    }

    public Integer[] getAllScanlinesBmode() {
        return allScLineNumBmode;
    }

    /**
     * Although this is the B-mode getter, it reads through the current Java mode id.
     */
    public int getScanlinesBmode() {
        scLineNumBmode = (int) jni.LelGetParam(getMode().getValue(), CommonId.ParamId.PARAM_SCAN_LINES.getValue());
        return scLineNumBmode;
    }

    public static void setScanlinesBmode(int scanLinesBmode) {
        scLineNumBmode = scanLinesBmode;
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_SCAN_LINES.getValue(), scLineNumBmode);
    }

    /**
     * Skips when the argument is == to the cached Float. The decimation is read only after the new
     * depth is applied, so the width computed from it matches that depth; imageWidth is set
     * directly, which makes the next getImageWidthPx re-query when it differs from the cached
     * native width.
     */
    public static void setDepth(Float depth_in) {
    	if(depth == depth_in) return;
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_DEPTH.getValue(), depth_in);
    	baseCount = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_DECIMATION.getValue());
    	imageWidth = jni.getDstWidthPx(baseCount);
    	depth = depth_in;
    }

    /**
     * Sends the frequency, then updates caches by mode id using the cached beamform, which must be
     * non-null, i.e. loaded by loadProbeProperties_V. In B mode HarmonicFocus fills
     * freqB_Harmonic, any other method fills freqB, and PlaneWave also fills freqB_PlaneWave. M
     * and PD ids update no cache.
     */
    public static void setFreq(int modevalue, Float freq) {
        jni.LelSetParam(modevalue, CommonId.ParamId.PARAM_FREQ.getValue(), freq);
        if (modevalue == EnumMode.MODE_B.getValue()) {
            if (beamform.intValue() == EnumMethod.HarmonicFocus.getValue()) {
                freqB_Harmonic = freq;
            } else {
                freqB = freq;
            }
            if (beamform.intValue() == EnumMethod.PlaneWave.getValue()) {
                freqB_PlaneWave = freq;
            }
        } else if (modevalue == EnumMode.MODE_C.getValue()) {
            freqC = freq;
        } else if (modevalue == EnumMode.MODE_PW.getValue()) {
            freqPW = freq;
        }
    }

    /**
     * Any positive native value counts as enabled.
     */
    public boolean getJpegEncodeBmode() {
        return jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_JPEG_ENCODE_BMODE.getValue()) > 0.0f;
    }

    public static void setJpegEncodeBmode(boolean bJpegEncode) {
        // The flag travels as a float: 1.0 for on, 0.0 for off.
        float jpegEncode = bJpegEncode ? 1.0f : 0.0f;
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_JPEG_ENCODE_BMODE.getValue(), jpegEncode);
    }

    public Integer[] getAllJpegQuality() {
        return allJpegQuality;
    }

    public int getJpegQuality() {
        jpegQuality = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_JPEG_ENCODE_QUALITY.getValue());
        return jpegQuality;
    }

    /**
     * Compares with intValue, so the cached jpegQuality must already be loaded; a matching value
     * makes no native call.
     */
    public static void setJpegQuality(int jpegQuality_in) {
        if (jpegQuality_in == jpegQuality.intValue()) {
            return;
        }
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_JPEG_ENCODE_QUALITY.getValue(), jpegQuality_in);
        jpegQuality = jpegQuality_in;
    }

    public int getElement()
    {
    	elementNum = jni.LelGetElement();
        return elementNum;
    }

    public Integer[] getAllFocusBmode(){
        return allBeamform;
    }

    /**
     * Refreshes the cached beamform, which setFreq relies on to pick a frequency cache.
     */
    public int getFocusBmode() {
        beamform = (int)jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FOCUS_BMODE.getValue());
        return beamform;
    }

    /**
     * Example: PlaneWave (1) with isNeedClearScreen true is sent as 10001.0, and as 1.0 when it is
     * false.
     */
    public static void setFocusBmode(int beamform_in, boolean isNeedClearScreen) {
    	// An offset of 10000 asks the native side to force the change
    	float temp = isNeedClearScreen?(float)beamform_in+10000f:(float)beamform_in;
        // The cache keeps the plain method, without the offset.
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FOCUS_BMODE.getValue(), temp);
        beamform = beamform_in;
        // The frequency the native side holds after the method change is read back and cached as
        // the harmonic frequency, or as the plane-wave frequency only when the Java mode is B.
        float tmpFreq = jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FREQ.getValue());
        if(beamform_in == EnumMethod.HarmonicFocus.getValue() ){
            freqB_Harmonic = tmpFreq;
            Log.d(LelJNI.DEBUG_TAG+" setFocusBmode", "freqB_Harmonic: "+freqB_Harmonic);
        }
        else if((beamform_in == EnumMethod.PlaneWave.getValue()) && mode == EnumMode.MODE_B){
            freqB_PlaneWave = tmpFreq;
            Log.d(LelJNI.DEBUG_TAG+" setFocusBmode", "freqB_PlaneWave: "+freqB_PlaneWave);
        }

        Log.d(LelJNI.DEBUG_TAG+" setFocusBmode", "LelGetFreq: "+tmpFreq);
    }
    
    public Integer[] getAllVoltageLevel(){
    	 return allVoltageLevel;
    }
    
    /**
     * Always reads through the B-mode id; voltageLevelB follows only while the Java mode is B or
     * M.
     */
    public int getVoltageLevel() {
    	voltageLevel = (int)jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_VOLTAGE.getValue());
		if(getMode() == EnumMode.MODE_B || getMode() == EnumMode.MODE_M) voltageLevelB = voltageLevel;
        return voltageLevel;
    }
    
    /**
     * Mode id 0 is the B-mode value. The early return compares with intValue, so voltageLevel must
     * be loaded first.
     */
    public static void setVoltageLevel(int voltageLevel_in) {
    	if (voltageLevel_in == voltageLevel.intValue()) {
            return;
        }
        jni.LelSetParam(0, CommonId.ParamId.PARAM_VOLTAGE.getValue(),voltageLevel_in);
        voltageLevel=voltageLevel_in;
        if(getMode() == EnumMode.MODE_B || getMode() == EnumMode.MODE_M) voltageLevelB = voltageLevel_in;
    }

    public static Float getCycleNumBmode() {
        cycleNumBmode = jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue());
        return cycleNumBmode;
    }

    public Float[] getAllCycleNumBmode() {
        return allCycleNumBmode;
    }

    public static void setCycleNumBmode(Float cycleNum) {
        cycleNumBmode = cycleNum;
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue(), cycleNum);
    }

    public static Float getCycleNumCmode() {
        cycleNumCmode = jni.LelGetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue());
        return cycleNumCmode;
    }

    public Float[] getAllCycleNumCmode() {
        return allCycleNumCmode;
    }

    public static void setCycleNumCmode(Float cycleNum) {
        cycleNumCmode = cycleNum;
        jni.LelSetParam(EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue(), cycleNum);
    }

    public int getScanlineMmode() {
        return scanlineMmode;
    }

    /**
     * Clamps the fraction to 0..1 and truncates fraction * (element - 1), e.g. 0.5 with 128
     * elements gives 63.5, stored as 63.
     */
    public static void setScanlineMmode(float newScanlineMmode) {
        if (newScanlineMmode < 0.0f) {
            newScanlineMmode = 0.0f;
        }
        if (newScanlineMmode > 1.0f) {
            newScanlineMmode = 1.0f;
        }
        scanlineMmode = (int) (newScanlineMmode * (element - 1));
        jni.LelSetScanlineMmode(scanlineMmode);
    }

    /**
     * PW mode normally reads the PW gain, but when prePW_applyBCPara is set it reads and caches
     * the B gain instead; M reads its own gain; B, C and PD read the B gain.
     */
    public int getGain() {
        if (getMode() == EnumMode.MODE_PW) {
            if (prePW_applyBCPara) {
                gain = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_GAIN.getValue());
                return gain;
            }
            gainPW = (int) jni.LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_GAIN.getValue());
            return gainPW;
        }
        if (getMode() == EnumMode.MODE_M) {
            gainM = (int) jni.LelGetParam(EnumMode.MODE_M.getValue(), CommonId.ParamId.PARAM_GAIN.getValue());
            return gainM;
        }
        gain = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_GAIN.getValue());
        return gain;
    }

    /**
     * Routes the same way as getGain and clamps to 0..100 before sending, e.g. 120 becomes 100 and
     * -5 becomes 0.
     */
    public static void setGain(int gain_in) {
        if (getMode() == EnumMode.MODE_PW) {
            if (prePW_applyBCPara) {
                if (gain_in < 0) gain = 0;
                else if (gain_in > 100) gain = 100;
                else gain = gain_in;
                jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_GAIN.getValue(), gain);
            } else {
                if (gain_in < 0) gainPW = 0;
                else if (gain_in > 100) gainPW = 100;
                else gainPW = gain_in;
                jni.LelSetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_GAIN.getValue(), gainPW);
            }
        } else if (getMode() == EnumMode.MODE_M) {
            if (gain_in < 0) gainM = 0;
            else if (gain_in > 100) gainM = 100;
            else gainM = gain_in;
            jni.LelSetParam(EnumMode.MODE_M.getValue(), CommonId.ParamId.PARAM_GAIN.getValue(), gainM);
        } else {
            if (gain_in < 0) gain = 0;
            else if (gain_in > 100) gain = 100;
            else gain = gain_in;
            jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_GAIN.getValue(), gain);
        }
    }

    public int getDr() {
        dr = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_DR.getValue());
        return dr;
    }

    /**
     * Clamped to 0..100 like the gain.
     */
    public static void setDr(int dr_in) {
        if (dr_in < 0) dr = 0;
        else if (dr_in > 100) dr = 100;
        else dr = dr_in;
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_DR.getValue(), dr);
    }

    public int getGrayMap() {
        grayMap = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_GRAY_MAP.getValue());
        return grayMap;
    }

    /**
     * The upper bound is grayMapCount itself, inclusive; before setProbe or getGrayMapMaxValue has
     * set it, the count is 0 and every value becomes 0.
     */
    public static void setGrayMap(int grayMap_in) {
        if (grayMap_in < 0) grayMap = 0;
        else if (grayMap_in > grayMapCount) grayMap = grayMapCount;
        else grayMap = grayMap_in;
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_GRAY_MAP.getValue(), grayMap);
    }

    public int getPersistence() {
        persistence = (int) jni.LelGetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_PERSISTENCE.getValue());
        return persistence;
    }

    /**
     * Clamped to 0..4 before sending.
     */
    public static void setPersistence(int persistence_in) {
        if (persistence_in < 0) persistence = 0;
        else if (persistence_in > 4) persistence = 4;
        else persistence = persistence_in;
        jni.LelSetParam(EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_PERSISTENCE.getValue(), persistence);
    }

    public int getGrayMapMaxValue() {
        grayMapCount = jni.getGrayMapCount();
        return grayMapCount;
    }

    public static EnumMode getMode() {
    	return mode;
    }
    
    /**
     * Changes only the Java-side mode used by the mode-dependent getters and setters.
     */
    public void setMode(EnumMode mode_in) {
        mode = mode_in;
    }
    
    /**
     * The values are the native mode ids passed to LelSetParam and LelGetParam.
     */
    public enum EnumMode {
        MODE_B(0), MODE_M(1), MODE_C(2), MODE_PW(3), MODE_PD(4);

        private final int value;

        private EnumMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Works on any constant and ignores it; indexes outside 0..4 give null.
         */
        public EnumMode getNewModeByIdx(int idx) {
            switch (idx) {
                case 0:
                    return MODE_B;
                case 1:
                    return MODE_M;
                case 2:
                    return MODE_C;
                case 3:
                    return MODE_PW;
                case 4:
                    return MODE_PD;
            }
            return null;
        }
    }

    /**
     * Frame rate read through the Java mode id.
     */
    public static float getFPS() {
    	fps = jni.LelGetParam(mode.getValue(),
                CommonId.ParamId.PARAM_FRAME_RATE.getValue());
    	return fps;
    }

    /**
     * No-op when the engine already reports live; otherwise connects with the given arguments and
     * turns on native debug logging when the release debug flag is set.
     */
    public static void ConnectProbe(int fd, byte DriverUasge, boolean productTest, int probeType,
            int force_wifi_channel, int force_wifi_channel5G, String sid, int gateway) {
        isLive = jni.LelIsModeLiveJNI();
        if(isLive) return;
        jni.LelConnectJNI(fd, DriverUasge, productTest, probeType, force_wifi_channel, force_wifi_channel5G, sid,
                gateway);
        if (LogLel.debug_in_release_vresion) {
            jni.showDebugLog(true);
        }
    }


    /**
     * No-op when already live; the isLive field keeps the value read before the start.
     */
    public static void startScan() {
		isLive = jni.LelIsModeLiveJNI();

		if (isLive)
			return;
        jni.LelStartJNI();
    }

    /**
     * Stops, then refreshes isLive from the native side.
     */
    public static void stopScan() {
    	jni.LelStopJNI();
    	isLive = jni.LelIsModeLiveJNI();
    }

	/**
	 * These switch the native mode only; the Java-side mode read by getMode stays as it was until
	 * setMode or switchToDefaultMode.
	 */
	public static void switchToBMode() {
		jni.LelSwitchToBModeJNI();
	}

	public static void switchToMMode() {
		jni.LelSwitchToMModeJNI();
	}

	public static void switchToCMode() {
		jni.LelSwitchToCModeJNI();
	}

	public static void switchToPwMode(boolean duplex) {
		jni.LelSwitchToPwModeJNI(duplex);
	}

	public static void switchToPdMode() {
		jni.LelSwitchToPdModeJNI();
	}

    public static void LelCloseFileIO() {
        jni.LelCloseFileIO();
    }
    public static void LelTerminationJNI() {
        jni.LelTerminationJNI();
    }

    public static void LelResetCinebuffer() {
        jni.LelResetCinebuffer();
    }
    
   public static int LelGetMode() {
    	return jni.LelGetMode();
    }


    public static int getDstWidthPx(int baseCount) {
        return jni.getDstWidthPx(baseCount);
    }

    public static int LelGetCineWidth(int CineIndex) {
        return jni.LelGetCineWidth(CineIndex);
    }

    public int LelGetDisplayBufferWidthWithZoomJNI() {

        return jni.LelGetDisplayBufferWidthWithZoomJNI();
    }

    public String LelGetMotionSensorData(int type) {

        return jni.LelGetMotionSensorData(type);
    }

    public int  LelGetDisplayBufferHeightWithZoomJNI(){
    	return jni.LelGetDisplayBufferHeightWithZoomJNI();
    }

     public static void LelGetDisplayBufferWithZoomJNI(Bitmap destBm){
    	
    	 jni.LelGetDisplayBufferWithZoomJNI(destBm);
     }

    public byte[] LelGetRawImageB() {    	
    	return jni.LelGetRawImageB();
    }

    public int LelGetPWBufferMax(){
        return jni.LelGetPWBufferMax();
    }
    
    public int LelGetMBufferMax(){
        return jni.LelGetMBufferMax();
    }
    
    public int LelGetPWbufferImage(Bitmap destImage){
        return jni.LelGetPWbufferImage(destImage);
    }
    
    public float[] LelGetPWMeasureValuesRealTime(){
    	return jni.LelGetPWMeasureValuesRealTime();
    }

    public float[] LelGetPWMeasureVolumeValues(float Diam_mm){
    	return jni.LelGetPWMeasureVolumeValues(Diam_mm);
    }

    public int LelgetPWbufferSize(){
        return jni.getPWbufferSize();
    }

    /**
     * Caches the flag, then opens or closes the native envelope line; the second argument is
     * always true here.
     */
    public static void LelopenPWRealTimeEnvelopeLine(boolean open){
        autoEnvelopPW=open;
    	jni.openPWRealTimeEnvelopeLine(open, true);
    }

    /**
     * Reads the envelope image from index 0 up to the current native PW buffer maximum, fetched
     * fresh on each call.
     */
    public boolean LelGetPWEnvImage(Bitmap bmp, int idx, boolean open) {
        return jni.LelGetPWEnvImage(idx, 0, jni.LelGetPWBufferMax(), bmp, open);
    }

    public static float LelGetPWMaxSpeed() {
        return jni.LelGetPWMaxSpeed();
    }

     public int LelGetPWFPS(){
    	 return jni.LelGetPWFPS();
     } 

	public static void LelGetCinebufferImage(int idx, Bitmap buffer,
			boolean isRotate) {
		jni.LelGetCinebufferImage(idx, buffer, isRotate);
	}
	
	public static float LelGetSystemInfo(int type) {
		
		return jni.LelGetSystemInfo(type);
	}
	
	public static void setDoCmodeFocus(boolean bDoCmodeFocus) {
        jni.LelSetDoCmodeFocus(bDoCmodeFocus);
    }

    public boolean IsScanLine256_first_on() {
        return mbScanLine256_first_on;
    }

	public interface UsbListener{
		public void onUsbDeviceGranted(int product_id);
        public void onUsbDeviceAttached();
        public void onUsbDeviceDetached();
	}
    
    /**
     * Callbacks handed to the native side by setInfoListener.
     */
    public interface InfoListener {

        public void onBatteryLevelChanged(int newBatteryLevel);

        public void onBatteryLevelTooLow(int newBatteryLevel);

        public void onTemperatureChanged(int newTempDegree);

        public void onTemperatureOverHeated(int newTempDegree);
        
        public void onButtonPressed(int newButtonId);
        
        public void onButtonReleased(int newButtonId);
        
        public void onGSensorReceive(int GSensorInt);

        enum EnumGSensor {
            GSensorNone(0), GSensorMotion(1), GSensorSleep(2);

            private final int intValue;

            EnumGSensor(int intValue) {
                this.intValue = intValue;
            }

            public int getIntValue() {
                return intValue;
            }
        }
    }

    /**
     * Handed to the native side by setScanListener, which stores it even while jni is null.
     */
    public interface ScanListener {
         
        public void onModeSwitched(EnumMode mode);

        public void onModeSwitchingError();

        public void onScanStarted();

        public void onScanStartedError();

        public void onDepthSet(Float depth);

        public void onDepthSetError(Float depth);

        public void onFreqSet(Float freq);

        public void onFreqSetError(Float freq);
        
        public void onScanStopped();

        public void onColorPrfSet(Float newColorPrf);

        public void onColorPrfSetError(Float newColorPrf);

        public void onNewFrameReady();

        public void onColorSensitivitySet(Float newColorSensitivity);

        public void onColorSensitivitySetError(Float newColorSensitivity);

        public void onColorAngleSet(Float newColorAngle);

        public void onColorAngleSetError(Float newColorAngle);

        public void onColorNoiseSet(Float newColorNoise);

        public void onColorNoiseSetError(Float newColorNoise);

        public void onScanlineMmodeSet(Integer newScanlineMmode);

        public void onScanlineMmodeSetError(Integer newScanlineMmode);
        
        
        public void onConnectionStateChange(int newConnectionState);

        public void onUiEventDone(int neweventone);


        public void onImageBufferOverflow();

        public void onDefineFuncSet(Integer newDefineFuncionId, Float newDefineFuncionValue, String defineFuncionName);
        public void onDefineFuncSetError(Integer newDefineFuncionId, Float newDefineFuncionValue, String defineFuncionName);

        public void onTgcTableBmodeSet(Integer newTgcTableBmode);

        public void onTgcTableBmodeSetError(Integer newTgcTableBmode);
        
        
        public void onTgcTableCmodeSet(Integer newTgcTableCmode);

        public void onTgcTableCmodeSetError(Integer newTgcTableCmode);
        
        public void onConnectionError();

        public void onNewMmodeReady( byte [] buf);

        public void onNewPWmodeReady();
    }
    
    /**
     * Handed over by setSystemListener; setting a non-null one also starts LelInitializeJNI.
     */
    public interface SystemListener {
        void onSystemError(String message);
        void onInitializing(Integer arg);
        void onInitializingHiTemperatureError();
        void onInitializingLowVoltageError();
        void onInitialized();
        void onInitializedFpgaUpdate();
        void onInitializedFpgaUpdateError();
        void onInitializationError();
    }
    
    /**
     * toString returns the signed label, from -8 to 8 in steps of 4.
     */
    public enum EnumColorAngle {
    	ColorAngle_Minus8("-8"),
    	ColorAngle_Minus4("-4"),
    	ColorAngle_0("0"),
    	ColorAngle_4("4"),
    	ColorAngle_8("8");

        private final String strValue;

        private EnumColorAngle(String strValue) {
            this.strValue = strValue;
        }

        @Override
        public String toString() {
            return strValue;
        }
    }
     
    /**
     * PW settings follow the same read-and-cache and cache-then-send pattern as the B and C
     * settings.
     */
    public static float getDepthPercentagePWmode() {
        depthPercentagePWmode = jni.LelGetDepthPercentagePWmode();
        return depthPercentagePWmode;
    }

    public static void setDepthPWmode(float depthPercentage) {
        depthPercentagePWmode = depthPercentage;
        jni.LelSetDepthPWmode(depthPercentage);
    }

    public static Float getCycleNumPWmode() {
        cycleNumPWmode = jni.LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue());
        return cycleNumPWmode;
    }

    public static void setCycleNumPWmode(Float cycleNum) {
        cycleNumPWmode = cycleNum;
        jni.LelSetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_CYCLE_NUM.getValue(), cycleNum);
    }

    public Float[] getAllCycleNumPWmode() {
        return allCycleNumPWmode;
    }

    public Integer[] getAllDecimationPWmode() {
        return allDecimationPWmode;
    }

    public int getDecimationPWmode() {
        decimationPWmode = (int) jni.LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_DECIMATION.getValue());
        return decimationPWmode;
    }

    public static void setDecimationPWmode(int decimation) {
        decimationPWmode = decimation;
        jni.LelSetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_DECIMATION.getValue(), decimation);
    }

    public Integer[] getAllGatePWmode() {
        return allGatePWmode;
    }

    public int getGatePWmode() {
        gatePWmode = (int) jni.LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_GATE_NUM_PW.getValue());
        return gatePWmode;
    }

    public static void setGatePWmode(int gate) {
        gatePWmode = gate;
        jni.LelSetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_GATE_NUM_PW.getValue(), gate);
    }

    public Integer[] getAllEnsemblePWmode() {
        return allEnsemblePWmode;
    }

    public int getEnsemblePWmode() {
        ensemblePWmode = (int) jni.LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_ENSEMBLE_PW.getValue());
        return ensemblePWmode;
    }

    public static void setEnsemblePWmode(int ensembleNum) {
        ensemblePWmode = ensembleNum;
        jni.LelSetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_ENSEMBLE_PW.getValue(), ensembleNum);
    }

    /**
     * Asks the native side for the baseline list with argument 200 and boxes each entry; an empty
     * native array gives an empty result.
     */
    public Integer[] getAllBaselinePWmode() {
        int[] baselines = jni.LelGetAllBaselinePWmode(200);
        Integer[] result = new Integer[baselines.length];
        for (int i = 0; i < baselines.length; i++)
            result[i] = baselines[i];
        return result;
    }

    public int getBaselinePWmode() {
        baselinePW = jni.LelGetBaselinePWmode();
        return baselinePW;
    }

    public static void setBaselinePWmode(int Baseline) {
        baselinePW = Baseline;
        jni.LelSetBaselinePWmode(Baseline);
    }

    /**
     * Returns the native 0..1 fraction but caches the index as element * fraction, while
     * setScanLinePWmode uses element - 1: with 128 elements and 0.5 the getter caches 64 and the
     * setter 63.
     */
    public static float getScanLinePWmode() {
        float percentage = jni.LelGetScanlinePWmode();
        scanLinePWmode = (int) (element * percentage);
        return percentage;
    }

    /**
     * Clamps to 0..1 and sends the clamped fraction, not the index.
     */
    public static void setScanLinePWmode(float scanLinePercentage) {
        if (scanLinePercentage < 0.0f) {
            scanLinePercentage = 0.0f;
        }
        if (scanLinePercentage > 1.0f) {
            scanLinePercentage = 1.0f;
        }
        scanLinePWmode = (int) ((element - 1) * scanLinePercentage);
        jni.LelSetScanlinePWmode(scanLinePercentage);
    }

    public Integer[] getPWAllWallFilter() {
        return pw_wallfilter;
    }

    /**
     * Goes through the generic LelSetParam and LelGetParam wrappers with the PW mode id.
     */
    public static void setPWWallFilter(int newWallFilter) {
        LelSetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_WALL_FILTER.getValue(), newWallFilter);
        pwWallFilter = newWallFilter;
    }

    public int getPWWallFilter() {
        pwWallFilter = (int) LelGetParam(EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_WALL_FILTER.getValue());
        return pwWallFilter;
    }

    /**
     * These overloads read and write any mode and parameter id; they do not touch the
     * throttleHalfTemperature field.
     */
    public static void setThrottleHalfTemperature(int mode, int paramId, float newTemperature) {
        LelSetParam(mode, paramId, newTemperature);
    }

    public static float getThrottleHalfTemperature(int mode, int paramId) {
        return LelGetParam(mode, paramId);
    }

    public int getFeatureType() {
        return jni.LelGetFeatureType();
    }

    public boolean getDICOMFeatureType(String pixelSpacing) {
        return jni.LelGetDICOMFeatureType(pixelSpacing);
    }

    public int getSampleNum() {
        sampleNum = jni.LelGetSampleNum();
        return sampleNum;
    }

    /**
     * The values are the focus-method codes sent as PARAM_FOCUS_BMODE and kept in beamform.
     */
    public enum EnumMethod {
        None(0), PlaneWave(1), Focus(2), RetroFocus(3), HarmonicFocus(4);

        private final int value;

        private EnumMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Ignores the constant it is called on; unknown indexes give null.
         */
        public EnumMethod getNewMethodByIdx(int idx) {
            switch (idx) {
                case 0:
                    return EnumMethod.None;
                case 1:
                    return EnumMethod.PlaneWave;
                case 2:
                    return EnumMethod.Focus;
                case 3:
                    return EnumMethod.RetroFocus;
                case 4:
                    return EnumMethod.HarmonicFocus;
            }
            return null;
        }
    }
    
    /**
     * The values are the voltage codes; allVoltageLevel offers only Low and High.
     */
    public enum VoltageLevel {
    	VoltageExLow(-1), VoltageNone(0), VoltageLow(1),VoltageHigh(2);

        private final int value;

        private VoltageLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public VoltageLevel getNewMethodByIdx(int idx) {
            switch (idx) {
            	case -1:
            		return VoltageLevel.VoltageExLow;
                case 0:
                    return VoltageLevel.VoltageNone;
                case 1:
                    return VoltageLevel.VoltageLow;
                case 2:
                	return VoltageLevel.VoltageHigh;
            }
            return null;
        }
    }

    public enum UIStatusCallBack{
        Pw_NewBufferIndex_touchMove(0),
        Pw_NewBufferIndex_touchUp(1);

        private final int value;
        private UIStatusCallBack(int value){
            this.value = value;
        }
        public int getValue(){
            return value;
        }
    }

    public static Uri usbUri;

    public static String lastSSID = "";
    public static int currChannelIndex = 0;
    public static int nextChannelIndex = 0;
    public static int cntChangeChannel = 0;

    /**
     * When set, gain reads and writes in PW mode go to the B gain instead of the PW gain.
     */
    public static boolean prePW_applyBCPara = false;
    
    /**
     * Inserts a preset row on the native side; for a positive new id the preset list is rebuilt
     * from the native file paths and the real probe type. preSetOptions must already exist, since
     * Init_preSetOptions is not called here.
     */
    public int insertPresetInfoIntoDB(SetInfo si){
        int new_id = jni.LelSQLInsertPreset(si.settingId, si.Name_title, si.Name_icon_file);
        Log.i("QQ,04", "" + new_id);
        if(new_id>0){
            Log.i("QQ,03", "run");
            String[] filepaths = jni.LelGetPresetOptions();
            preSetOptions.Init( jni.LelGetProbeTypeJNI(true), filepaths,prefs);
        }
        return new_id;
    }

    /**
     * Deletes by part id; on success the list is rebuilt the same way, with the same precondition.
     */
    public boolean deletePresetFromDB(int _partId){
        boolean delete_state = jni.LelSQLDeletePreset(_partId);
        if(delete_state){
            String[] filepaths2 = jni.LelGetPresetOptions();
            preSetOptions.Init( jni.LelGetProbeTypeJNI(true), filepaths2,prefs);
        }
        return delete_state;
    }

    /**
     * Builds the preset list once from the real probe type and the native file paths; later calls
     * reuse it until Exit_preSetOptions clears it.
     */
    private void Init_preSetOptions(){

        if(preSetOptions==null)
        {
            int probetype = jni.LelGetProbeTypeJNI(true);
            String[] filepaths = jni.LelGetPresetOptions();
            preSetOptions = new PreSettings();
            preSetOptions.Init( probetype, filepaths,prefs);
        }
    }

    public void Exit_preSetOptions(){
        preSetOptions=null;
    }

    /**
     * Each preset accessor builds the list first if needed; index bounds are those of PreSettings.
     */
    public int getNewSettingId(){
        Init_preSetOptions();
        return preSetOptions.getNewSettingId();
    }

    public int getPresetCount(){
        Init_preSetOptions();
        return preSetOptions.getInfoCount();
    }
    public SetInfo getPresetInfo(int idx){
        Init_preSetOptions();
        return preSetOptions.getSetInfo(idx);
    }

    public int getPresetId(int idx){
        Init_preSetOptions();
        SetInfo si = preSetOptions.getSetInfo(idx);
        return si.settingId;
    }

    /**
     * Returns defaultID unless policy 1 is set and a saved entry names an existing preset. The
     * saved string for the real probe type is partId_settingId and the index picks one half: saved
     * 4700_47100 with index 1 returns 47100 if a preset has that setting id. Policy 0 and a
     * missing or malformed entry keep defaultID; any other policy returns 0.
     */
    private int getDefaultID(int defaultID, int partID_settingID){

        int defaultPresetStatus = activityPrefs.getInt("SETTINGS_DEFAULT_PRESET", 0);
        String[] defaultPreset;
        String _partID_settingID;

        int result = defaultID;

        if(defaultPresetStatus==0){
            Log.d("LesonoDEBUG", "defaultPresetStatus == 0");
        }else if(defaultPresetStatus==1){
            Log.d("LesonoDEBUG", "defaultPresetStatus == 1");
            _partID_settingID = activityPrefs.getString("LastPreset_"+getRealProbeType(), "-1");
            if(_partID_settingID .equals("-1")){
                Log.d("LesonoDEBUG", "partID_settingID == -1");
            }else{
                defaultPreset = _partID_settingID.split("_");
                if(defaultPreset.length == 2) {
                    Log.d("LesonoDEBUG", "defaultPreset.length == 2");

                    // Integer.parseInt throws on a non-numeric half; the parsed id is checked
                    // against part ids for index 0 and setting ids for index 1.
                    if(getPresetIsExist(Integer.parseInt(defaultPreset[partID_settingID]),partID_settingID)){
                       Log.d("LesonoDEBUG", "getPresetIsExist:"+defaultPreset[partID_settingID]);
                       result = Integer.parseInt(defaultPreset[partID_settingID]);
                    }else{
                       Log.d("LesonoDEBUG", "getPresetIsExist NOT:"+defaultPreset[partID_settingID]);
                    }

                }else{
                    Log.d("LesonoDEBUG", "defaultPreset.length != 2");
                }
            }


        }else{
            result = 0;
        }
        Log.d("LesonoDEBUG", "getDefaultID = " + result);
        return result;

    }

    /**
     * Linear scan with no early exit; type 0 matches part ids, any other type matches setting ids.
     * Each step calls getPresetInfo, which builds the list if needed.
     */
    private boolean getPresetIsExist(int partID_settingID, int type){

        int count = getPresetCount();
        boolean isExist = false;
        if(type==0) {
            for (int i = 0; i < count; ++i) {
                if (getPresetInfo(i).partId == partID_settingID) {
                    isExist = true;
                }
            }
        }else{
            for (int i = 0; i < count; ++i) {
                if (getPresetInfo(i).settingId == partID_settingID) {
                    isExist = true;
                }
            }
        }
        return isExist;
    }

    /**
     * Picks default setting and part ids from the reported probe type and, in some cases, the real
     * probe type, passes each through getDefaultID so a saved preset can replace it, applies the
     * setting id, and returns partId,name,settingId. Example: setting 47100, part 4700 and title T
     * give 4700,T,47100; the name stays empty if no preset has both ids.
     */
    public String applyLelDefaultSetting(){

        int setId=0, partId=0;
        int probeType = jni.LelGetProbeTypeJNI(false);
        int realProbeType = jni.LelGetProbeTypeJNI(true);
        switch (probeType){
            case 66:
                if(realProbeType==32834){
                    setId = getDefaultID(804200, 1); partId = getDefaultID(804200, 0); break;
                }
                else{
                    setId = getDefaultID(4200, 1); partId = getDefaultID(4200, 0); break;
                }
            case 67:
                if(realProbeType==32835){
                    setId = getDefaultID(804300, 1); partId = getDefaultID(804300, 0); break;
                }else if(jni.LelGetProbeTypeJNI(true)==327) {
                    setId = getDefaultID(14700, 1); partId = getDefaultID(14700, 0); break;
                }
                else{
                    setId = getDefaultID(43100, 1); partId = getDefaultID(4300, 0); break;
                }
            case 81: setId = getDefaultID(5117, 1); partId = getDefaultID(5117, 0); break;
            case 87:
                if(realProbeType==32855){
                    setId = getDefaultID(805711, 1); partId = getDefaultID(805711, 0); break;
                }else if(jni.LelGetProbeTypeJNI(true)==343) {
                    setId = getDefaultID(15700, 1); partId = getDefaultID(15700, 0); break;
                }
                else{
                    setId = getDefaultID(5700, 1); partId = getDefaultID(5700, 0); break;
                }
            case 1089: setId = getDefaultID(44100, 1); partId = getDefaultID(4400, 0); break;
            case 1281: setId = getDefaultID(50117, 1); partId = getDefaultID(5017, 0); break;
            case 33: setId = getDefaultID(2104, 1); partId = getDefaultID(2104, 0); break;
            case 34: setId = getDefaultID(2204, 1); partId = getDefaultID(2204, 0); break;
            case 35:
                if(realProbeType==32803){
                    setId = getDefaultID(802310, 1); partId = getDefaultID(802310, 0); break;
                }else if(jni.LelGetProbeTypeJNI(true)==291) {
                    setId = getDefaultID(12304, 1); partId = getDefaultID(12304, 0); break;
                }
                else{
                    setId = getDefaultID(2304, 1); partId = getDefaultID(2304, 0); break;
                }
            case 69: setId = getDefaultID(45104, 1); partId = getDefaultID(4504, 0); break;
            case 70:
                if(realProbeType==32838){
                    setId = getDefaultID(804600, 1); partId = getDefaultID(804600, 0); break;
                }else if(jni.LelGetProbeTypeJNI(true)==326) {
                    setId = getDefaultID(14600, 1); partId = getDefaultID(14600, 0); break;
                }
                else{
                    setId = getDefaultID(46100, 1); partId = getDefaultID(4600, 0); break;
                }
            case 71: setId = getDefaultID(47100, 1); partId = getDefaultID(4700, 0); break;
            case 72: setId = getDefaultID(4817, 1); partId = getDefaultID(4817, 0); break;
            case 73:
                if(realProbeType==32841){
                    setId = getDefaultID(804900, 1); partId = getDefaultID(804900, 0); break;
                }else if(jni.LelGetProbeTypeJNI(true)==329) {
                    setId = getDefaultID(14917, 1); partId = getDefaultID(14917, 0); break;
                }
                else{
                    setId = getDefaultID(49117, 1); partId = getDefaultID(4917, 0); break;
                }
            default:
                setId = getDefaultID(47100, 1); partId = getDefaultID(4700, 0); break;
        }
        // Only the setting id is applied; the part id serves just to find the returned name.
        setProbeByPresetID(setId);
        String _partName="";
        int count = getPresetCount();
        // When several presets match both ids, the last one's title is used.
        for (int i = 0; i < count; ++i) {
            if(getPresetInfo(i).settingId==setId &&getPresetInfo(i).partId==partId){
                _partName = getPresetInfo(i).Name_title;
            }
        }
        Log.d("LesonoDEBUG", "prefs_03");
        Log.d(LelJNI.DEBUG_TAG +" applyLelDefaultSetting","settingId:"+setId+", presetId:"+partId+", title:"+_partName);
        return ""+partId+","+_partName+","+setId;
    }

    /**
     * Looks up by list position without building the list first, so preSetOptions must already
     * exist.
     */
    public boolean setProbeByPresetIdx(int preset_idx){
        SetInfo si = preSetOptions.getSetInfo(preset_idx);
        return setProbeByPresetID(si.settingId);
    }

	/**
	 * True when the last two decimal digits of the current preset id are 17, e.g. 4817 % 100 = 17;
	 * after resetPresetIdx the id is -1 and the result is false.
	 */
	public boolean isCarotid() {
		
		int currentPresetID = presetIdNow % 100;
		if (currentPresetID == 17) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the reported probe type against fixed type numbers; each call makes one native query.
	 */
	private boolean isConvexTHI() {
        int probeType = getProbeType();
        if (probeType == 67 || probeType == 66
        		|| probeType == 1089 || probeType == 69) {
			return true;
		}
		return false;
	}

    private boolean isLinear() {
        int probeType = getProbeType();
        if (probeType == 72 || probeType == 73 || probeType == 1281 || probeType == 329
                || probeType == 81) {
            return true;
        }
        return false;
    }


    /**
     * Loads the preset's stored values into preSetOptions.paras and pushes them to the native
     * side. Each getter re-reads the live value first, so mostly only differing values are set and
     * the setters' own cache checks see current values; a few values at the end are sent every
     * time. The result is always true.
     */
    public boolean setProbeByPresetID(int preset_id){
        // The flag is raised at the start; this method does not lower it.
        isPresetApplyGoing = true;
        boolean load_result = false;
        presetIdNow = preset_id;
        Init_preSetOptions();
        // A reconnect status of 0 loads the preset's stored parameters by id; any other value
        // loads the values held under the reconnect-status id, and a null array there leaves the
        // previous paras in place.
        int reconnect_status = (int)jni.LelGetParam(0, CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue());
        if(reconnect_status==0) {
             float[] params = jni.LelGetSettingParams(preset_id);
             preSetOptions.DB_SettingsParas(params);
        }else{
            float[] sql_paras = jni.LelGetParamArray(0, CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue());
            if(sql_paras!=null)preSetOptions.DB_SettingsParas(sql_paras);
        }

        	// Depth goes first; setDepth also re-reads the decimation and image width.
        	if (getDepth().floatValue() != preSetOptions.paras.depth) {
             setDepth(preSetOptions.paras.depth);
             }
            if(getGain()!=preSetOptions.paras.gainBC){setGain(preSetOptions.paras.gainBC);}
            if(getEnhanceLevel()!=preSetOptions.paras.enhancement){setEnhanceLevel(preSetOptions.paras.enhancement);}
            if(getDr()!=preSetOptions.paras.dr){setDr(preSetOptions.paras.dr);}
            if(getGrayMap()!=preSetOptions.paras.grayMap){setGrayMap(preSetOptions.paras.grayMap);}
            if(getCompoundNumBmode()!=preSetOptions.paras.compound){setCompoundNumBmode(preSetOptions.paras.compound);}
            if(getFrameRateBmode()!=preSetOptions.paras.frameRateB){setFrameRateBmode(preSetOptions.paras.frameRateB);}
            if(getCycleNumBmode().floatValue()!=preSetOptions.paras.cycleNumB){setCycleNumBmode(preSetOptions.paras.cycleNumB);}
            Log.d(LelJNI.DEBUG_TAG+" syncRuntimeParam", "getScanlinesBmode(): " + getScanlinesBmode());
            Log.d(LelJNI.DEBUG_TAG+" syncRuntimeParam", " preSetOptions.paras.scanline: " + preSetOptions.paras.scanline);
            Log.d(LelJNI.DEBUG_TAG+" syncRuntimeParam", "getbeamFrom(): " + getBeamformMethod());

			// The receive frequency is applied only for a positive preset value, and then together
			// with the preset's transmit frequency.
			if(getRxFreq()!=preSetOptions.paras.rx&&preSetOptions.paras.rx>0f){setTxRxFreq(preSetOptions.paras.freq,preSetOptions.paras.rx);}
			// An M-mode PRF of -1 in the preset means no change; the getColorPrf read also caches
			// the value by the current Java mode.
			if(getColorPrf(EnumMode.MODE_M.getValue()).floatValue()!=preSetOptions.paras.prfMMode&&preSetOptions.paras.prfMMode!=-1f){setColorPrf(Probe.EnumMode.MODE_M.getValue(),preSetOptions.paras.prfMMode);}

            if(getFrameRateCmode()!=preSetOptions.paras.frameRateC){
				setFrameRateCmode(preSetOptions.paras.frameRateC);
            }

            if(getCycleNumCmode().floatValue()!=preSetOptions.paras.cycleNumC){setCycleNumCmode(preSetOptions.paras.cycleNumC);}


            if(getColorNoise().intValue()!=preSetOptions.paras.noiseC){setColorNoise(preSetOptions.paras.noiseC);}
            if(getColorPrf(EnumMode.MODE_C.getValue()).floatValue()!=preSetOptions.paras.prf){setColorPrf(EnumMode.MODE_C.getValue(),preSetOptions.paras.prf);}
            if(getColorSensitivity()!=preSetOptions.paras.sensitivity){setColorSensitivity(preSetOptions.paras.sensitivity);}
            if(getColorAngle().floatValue()!=preSetOptions.paras.angleC){setColorAngle(preSetOptions.paras.angleC);}
            if(getColorWallFilter().intValue()!=preSetOptions.paras.colorWall){setColorWallFilter(preSetOptions.paras.colorWall);}
            if(getCycleNumPWmode().floatValue()!=preSetOptions.paras.cyclePW){setCycleNumPWmode(preSetOptions.paras.cyclePW);}
            if(getDecimationPWmode()!=preSetOptions.paras.deciPW){setDecimationPWmode(preSetOptions.paras.deciPW);}
            if(getGatePWmode()!=preSetOptions.paras.gatePW){setGatePWmode(preSetOptions.paras.gatePW);}
            if(getPWGateAngle()!=preSetOptions.paras.anglePW){setPWGateAngle(preSetOptions.paras.anglePW);}
            if(getEnsemblePWmode()!=preSetOptions.paras.ensemblePW){setEnsemblePWmode(preSetOptions.paras.ensemblePW);}
            // The PW real-time line drawing settings are fixed values sent on every apply.
            jni.setPWRealTimeDrawLineDetails(0xFF00FF00, 0xFFFFFF00, (short) 2, 0xFF0000FF, 0xFFFF0000);
            // This branch uses the native mode, not the Java mode.
            int currentMode = jni.LelGetMode();
            if(currentMode == EnumMode.MODE_B.getValue()||currentMode == EnumMode.MODE_M.getValue()){
                // On reconnect, the harmonic or plane-wave frequency from the preset is re-applied
                // for the focus method now active; the B frame rate is sent in either case for B
                // and M.
                if(reconnect_status>0){
            	 if(getFocusBmode()==EnumMethod.HarmonicFocus.getValue())
            	 {
            		 setFreq(EnumMode.MODE_B.getValue(),preSetOptions.paras.freq_Harmonic);
            		 freqB_Harmonic = preSetOptions.paras.freq_Harmonic;
            	 }
            	 else if (getFocusBmode()==EnumMethod.PlaneWave.getValue()){
            		 setFreq(EnumMode.MODE_B.getValue(),preSetOptions.paras.freq);
            		 freqB_PlaneWave = preSetOptions.paras.freq;
            		
            	 }
                }
            	 setFrameRateBmode(preSetOptions.paras.frameRateB);
             }else{
                 // In C, PW or PD the C transmit frequency and C frame rate are sent every time,
                 // without comparison.
                 setFreq(Probe.EnumMode.MODE_C.getValue(),preSetOptions.paras.TXFreqC);
                setFrameRateCmode(preSetOptions.paras.frameRateC);
             }
            Log.d(LelJNI.DEBUG_TAG+" setProbeByPresetID", "freqB_Harmonic"+(freqB_Harmonic));
            Log.d(LelJNI.DEBUG_TAG+" setProbeByPresetID", "freqB"+(freqB));
            Log.d(LelJNI.DEBUG_TAG+" setProbeByPresetID", "freqB_PlaneWave"+(freqB_PlaneWave));

            // Spatial compounding is compared and set through the generic wrappers.
            if(LelGetParam(EnumMode.MODE_B.getValue(),CommonId.ParamId.PARAM_SPATIAL_COMPOUNDING.getValue())!= preSetOptions.paras.lelEnableSpatialCompd){
                LelSetParam(EnumMode.MODE_B.getValue(),CommonId.ParamId.PARAM_SPATIAL_COMPOUNDING.getValue(),preSetOptions.paras.lelEnableSpatialCompd);
            }


         load_result = true;
        return load_result;
    }

    /**
     * Comes from the loaded preset values, not from the native side; getFocusBmode gives the live
     * method.
     */
    public int getBeamformMethod() {
        Init_preSetOptions();
        return preSetOptions.paras.beamformMethod;
    }

    /**
     * Scans every preset; the last one with this part id wins, and no match gives an empty string.
     */
    public String getPartName(int presetId) {
        int count = getPresetCount();
        String _partName = "";
        for (int i = 0; i < count; ++i) {
            if (getPresetInfo(i).partId == presetId) {
                _partName = getPresetInfo(i).Name_title;
            }
        }
        return _partName;
    }

    /**
     * Same scan; no match gives 0.
     */
    public int getPartSettingID(int presetId) {
        int count = getPresetCount();
        int settingId = 0;
        for (int i = 0; i < count; ++i) {
            if (getPresetInfo(i).partId == presetId) {
                settingId = getPresetInfo(i).settingId;
            }
        }
        return settingId;
    }

    /**
     * Returns the preset's mirror flag only; the native mirror is not changed here.
     */
    public boolean resetMirrorStatus() {
        Init_preSetOptions();
        return preSetOptions.paras.mirrorOn;
    }

    public static void reConnectKernel(boolean modeRecovery) {
        jni.LelReConnectInScan(modeRecovery);
    }

    /**
     * Calls the static native method directly, without going through the jni instance.
     */
    public static float GetTimerGlobalCalInfo(int WiFiChannel_index, int queryIndex) {
        return LelJNI.LelGetTimerGlobalCalInfo(WiFiChannel_index, queryIndex);
    }

    // Fills wifi_channels with the order in which channels are tried; the current channel goes last
    public static void defineWiFiChannelOrder2(int changeChannel) {
        // -1 asks for the current native channel. Example: channel 6 gives 11, 1, 2, 3, 4, 5, 7,
        // 8, 9, 10, 6. The 36 to 48 group orders four channels, the 1 to 11 group eleven; any
        // other channel leaves the list empty.
        if (changeChannel == -1) {
            changeChannel = LelGetWiFiChannel();
        }
        wifi_channels.clear();
        switch (changeChannel) {
            case 36: Collections.addAll(wifi_channels, 48, 44, 40, 36); break;
            case 40: Collections.addAll(wifi_channels, 48, 44, 36, 40); break;
            case 44: Collections.addAll(wifi_channels, 36, 40, 48, 44); break;
            case 48: Collections.addAll(wifi_channels, 36, 40, 44, 48); break;
            case 1: Collections.addAll(wifi_channels, 11, 6, 2, 3, 4, 5, 7, 8, 9, 10, 1); break;
            case 2: Collections.addAll(wifi_channels, 11, 6, 1, 3, 4, 5, 7, 8, 9, 10, 2); break;
            case 3: Collections.addAll(wifi_channels, 11, 6, 1, 2, 4, 5, 7, 8, 9, 10, 3); break;
            case 4: Collections.addAll(wifi_channels, 11, 1, 6, 2, 3, 5, 7, 8, 9, 10, 4); break;
            case 5: Collections.addAll(wifi_channels, 11, 1, 6, 2, 3, 4, 7, 8, 9, 10, 5); break;
            case 6: Collections.addAll(wifi_channels, 11, 1, 2, 3, 4, 5, 7, 8, 9, 10, 6); break;
            case 7: Collections.addAll(wifi_channels, 1, 11, 6, 2, 3, 4, 5, 8, 9, 10, 7); break;
            case 8: Collections.addAll(wifi_channels, 1, 11, 6, 2, 3, 4, 5, 7, 9, 10, 8); break;
            case 9: Collections.addAll(wifi_channels, 1, 6, 11, 2, 3, 4, 5, 7, 8, 10, 9); break;
            case 10: Collections.addAll(wifi_channels, 1, 6, 11, 2, 3, 4, 5, 7, 8, 9, 10); break;
            case 11: Collections.addAll(wifi_channels, 1, 6, 2, 3, 4, 5, 7, 8, 9, 10, 11); break;
            default:
                break;
        }
    }

    /**
     * Labels for inputs 0 to 6; anything else gives an empty string.
     */
    public String getNeedleEnhanceParamName(int input) {
        if (input == 0) return "Normal";
        if (input == 1) return "Sobel gradient";
        if (input == 2) return "Sobel angle";
        if (input == 3) return "gray level needle area";
        if (input == 4) return "gray level min value";
        if (input == 5) return "Minimum Hough value";
        if (input == 6) return "original needle image";
        return "";
    }


    /**
     * The three listener setters run first and clear the stored fields even when jni is null;
     * setSystemListener(null) does not re-initialise. With an engine present, file IO is closed
     * before termination and a pending exit countdown is cancelled; with jni null the method
     * returns before that.
     */
    public static void LelReleaseJniRes() {
        setScanListener(null);
        setInfoListener(null);
        setSystemListener(null);
        systemListener = null;
        if (jni == null) return;
        LelCloseFileIO();
        LelTerminationJNI();
        if(mAppHandler!=null) {
            mAppHandler.removeCallbacks(runnableExitAll);
            mAppHandler = null;
        }

    }

    /**
     * Copies the asset folder at path into the same relative folder under workdir, recursing into
     * subfolders. An empty path means the asset root, whose files go straight into workdir. Any
     * name containing FEBE.db or patientInfo.db is written as FEBE_2.db or patientInfo_2.db.
     */
    private void unpackAsset(String path) {
    	String[] fileList = null;
		
    	try {
			fileList = assetManager.list(path);
		} catch (IOException e) {
		}


		// An empty listing ends this level; listing a plain file gives an empty array, which also
		// stops recursion.
		if(fileList.length < 1) return;

		// Subfolders are created before files are copied into them; the root needs no folder.
		if(path!="") {
			File file = new File(workdir+"/"+path);
			file.mkdirs();
		}

	    for (String file : fileList) {
	    	try {
	    		InputStream fin;

                // The FEBE copy gets a _2 name so the constructor can choose whether it replaces
                // FEBE.db; patientInfo gets the same renaming below.
                if(file.contains("FEBE.db")){
                    if(path==""){
                        fin = assetManager.open(file);
                        File outFile = new File(workdir, "FEBE_2.db");
                        FileOutputStream fout = new FileOutputStream(outFile);
                        // copyFile closes both streams, so the close calls after it repeat a close
                        // already done.
                        copyFile(fin, fout);
                        fin.close();
                        fout.flush();
                        fout.close();
                    }
                    else{
                        fin = assetManager.open(path+"/"+file);
                        File outFile = new File(workdir+"/"+path, "FEBE_2.db");
                        FileOutputStream fout = new FileOutputStream(outFile);
                        copyFile(fin, fout);
                        fin.close();
                        fout.flush();
                        fout.close();
                    }
                }
                else if(file.contains("patientInfo.db")){
                    if(path==""){
                        fin = assetManager.open(file);
                        File outFile = new File(workdir, "patientInfo_2.db");
                        FileOutputStream fout = new FileOutputStream(outFile);
                        copyFile(fin, fout);
                        fin.close();
                        fout.flush();
                        fout.close();
                    }
                    else{
                        fin = assetManager.open(path+"/"+file);
                        File outFile = new File(workdir+"/"+path, "patientInfo_2.db");
                        FileOutputStream fout = new FileOutputStream(outFile);
                        copyFile(fin, fout);
                        fin.close();
                        fout.flush();
                        fout.close();
                    }
                }
                else{
                    if(path==""){
                        fin = assetManager.open(file);
                        File outFile = new File(workdir, file);
                        FileOutputStream fout = new FileOutputStream(outFile);
                        copyFile(fin, fout);
                        fin.close();
                        fout.flush();
                        fout.close();
                    }
                    else{
                        fin = assetManager.open(path+"/"+file);
                        File outFile = new File(workdir+"/"+path, file);
                        FileOutputStream fout = new FileOutputStream(outFile);
                        copyFile(fin, fout);
                        fin.close();
                        fout.flush();
                        fout.close();
                    }
                }
            }
	    	catch(IOException e) {
	    		// Opening fails for directories; descend into them
	    		if(file.equals("images") == false && file.equals("sounds") == false && file.equals("webkit") == false){

	    			// The folders images, sounds and webkit are never descended into; any other
	    			// entry whose open failed is treated as a folder.
	    			if(path=="")unpackAsset(file);
	    			else unpackAsset(path+"/"+file);
	    		}
	    	}
	    }
	}

    /**
     * When the file is absent, writes 800 blocks of 638464 zero bytes, 510771200 bytes in all;
     * write errors are caught and dropped.
     */
    private void setiofile() throws IOException{
		byte[] b=new byte[638464];
		String filename=CommonUtils.getLelStoragePath()+"/mycc_cine_2.jpg";
		File file=new File(filename);
		if(file.exists()){
			long fileSize = file.length();
		}
		else{

			try{
				FileOutputStream out=new FileOutputStream(filename);
				for(int i=0;i<800;i++){
					out.write(b);
					out.flush();
				}
				out.close();
			}catch(Exception e ){

			}

		}
	}

	/**
	 * Copies in 16 KiB chunks until read returns -1. Both streams are closed here when the copy
	 * ends or fails
	 */
	private void copyFile(InputStream fin, OutputStream fout) throws IOException {
	    // The last read usually fills only part of the buffer, so only len bytes are written each
	    // time.
	    byte[] buf = new byte[1024 * 16];
	    int len;
	    try {
	        while ((len = fin.read(buf)) != -1) {
	            fout.write(buf, 0, len);
	        }
	    } finally {
	        try {
	            // The nested finally closes fout even if closing fin throws.
	            fin.close();
	        } finally {
	            fout.close();
	        }
	    }
	}

    public static void setLabTest(boolean lab_test){
        jni.LelSetLabTest(lab_test);
    }

    public boolean getLabTest(){
        return jni.LelGetLabTest();
    }

    public static void setLabStart(boolean lab_start){
        jni.LelSetLabStart(lab_start);
    }

    public boolean getLabStart(){
        return jni.LelGetLabStart();
    }

    public String getLabData(){
        return LelJNI.LelGetLabData();
    }

    public boolean LelSetLicense() {
        return jni.LelSetLicense();
    }

    public boolean getDoNotFPGAUpgrade() {
        return jni.LelGetDoNotFPGAUpgrade();
    }

    public boolean LelResetProbeFPGA() {
        return jni.LelResetProbeFPGA();
    }

    public boolean ResetCC3200(String newSsid) {
        return jni.ResetCC3200(newSsid);
    }

    public static void setDoNotFPGAUpgrade(boolean upgrade) {
        jni.LelSetDoNotFPGAUpgrade(upgrade);
    }

    /**
     * Reads the current channel from the native side; defineWiFiChannelOrder2 uses it when passed
     * -1.
     */
    public static int LelGetWiFiChannel() {
        return jni.LelGetWiFiChannel();
    }

    public boolean LelSetWiFiChannel(int channel) {
        return jni.LelSetWiFiChannel(channel);
    }

    /**
     * The native result is returned whatever it is; counting depends only on idx and
     * frame_count_max. Example: a 10-frame export with idx 0 to 9 is counted once, at idx 0.
     */
    public int LelSetDICOM(Bitmap savedBmp, String[] patientData, int idx, int frame_count_max, String path) {
        int result = jni.LelSetDICOM(savedBmp, patientData, idx, frame_count_max, path);
        // Count each exported file once, on its first frame
        if (idx == 0 && frame_count_max >= 1) {
            // The running total and the latest path are saved each time, so they persist until
            // resetDICOM clears them.
            SendDICOMServerFileCount++;
            PrefrenceData.getInstance()
                    .saveDICOMExportFeature(Integer.toString(SendDICOMServerFileCount), "dicom_export_file_total_num");
            PrefrenceData.getInstance().saveDICOMExportFeature(path, "dicom_export_file_path");
            // A new file waits in the queue: the send screen uploads it on its next connect
            com.teltario.medical.ultrasound.leltekultrasound.model.GlobalParamInfo.isCompleteSendDICOMQue = false;
        }
        return result;
    }

    public String LelGetDicomPixelSpacing(float depth, int px_width, int px_height, int scr_px_width, int scr_px_height) {
        return jni.LelGetDicomPixelSpacing(depth, px_width, px_height, scr_px_width, scr_px_height);
    }

    public String LelGetProbeUniqueID() {
        return jni.LelGetProbeUniqueID();
    }

    public int LelFpgaSpiTrigger() {
        return jni.LelFpgaSpiTrigger();
    }

    public int LelFpgaSpiProgress() {
        return jni.LelFpgaSpiProgress();
    }

    public int LelFpgaSpiCurrentFPGARev() {
        return jni.LelFpgaSpiCurrentFPGARev();
    }

    public int LelFpgaSpiUpdateFPGARev() {
        return jni.LelFpgaSpiUpdateFPGARev();
    }

    public boolean LelFpgaSpiCheckGoldenLoaded() {
        return jni.LelFpgaSpiCheckGoldenLoaded();
    }

    public int LelGetWiFiFWUpgradeResult() {
        return jni.LelGetWiFiFWUpgradeResult();
    }

    public static boolean[] loadProbeFeatures() {
        // Mode -1 selects the system feature list. Entries past the native list's length keep
        // their earlier values.
        float[] params = LelGetParamArray(-1, CommonId.ParamId.SYS_FEATURE_TYPE_ARRAY.getValue());
        for (int i = 0; i < params.length; i++) {
            featureEnable[i] = params[i] > 0.0f;
        }
        return featureEnable;
    }

    /**
     * Register access by width: 1 byte, 2 bytes for a word, 4 bytes for a double word, at the
     * given address.
     */
    public int getByte(int addr) {
        return jni.GetRegData(addr, 1);
    }

    public int getWord(int addr) {
        return jni.GetRegData(addr, 2);
    }

    public long getDw(int addr) {
        return jni.GetRegData(addr, 4);
    }

    public boolean setByte(int addr, int data) {
        return jni.SetRegData(addr, 1, data);
    }

    public boolean setWord(int addr, int data) {
        return jni.SetRegData(addr, 2, data);
    }

    public boolean setDw(int addr, int data) {
        return jni.SetRegData(addr, 4, data);
    }

    public static void setSSID(String name) {
        ssid = name;
    }

    /**
     * getProbeType passes false and getRealProbeType true to the same native call; the defaults
     * and type checks in this class use both.
     */
    public static int getProbeType() {
        return jni.LelGetProbeTypeJNI(false);
    }

    public static int getRealProbeType() {
        return jni.LelGetProbeTypeJNI(true);
    }

    // The rx frequency list holds the B, harmonic, color and PW lists back to back;
    // a negative value or a drop in frequency marks the start of the next list
    private static void splitRxFreqArray(float[] data) {
        // A start left at 0 means its boundary was not found; the input must hold three boundaries
        // or the counts below throw
        int harmonicStart = 0;
        // Example with drops instead of separators: [3, 4, 5, 2, 3, 1, 2, 1, 2] falls at indexes
        // 3, 5 and 7, giving B [3, 4, 5], harmonic [2, 3], color [1, 2] and PW [1, 2].
        int colorStart = 0;
        int pwStart = 0;
        // A negative value starts the next list two places on; i = next then skips the separator,
        // so it is never compared as a list entry. Any boundary after the third moves pwStart
        // forward.
        for (int i = 0; i < data.length - 1; i++) {
            int next = i + 1;
            if (data[next] < data[i] || data[next] < 0.0f) {
                if (data[next] < 0.0f) {
                    if (harmonicStart == 0) {
                        harmonicStart = i + 2;
                    } else if (colorStart == 0) {
                        colorStart = i + 2;
                    } else {
                        pwStart = i + 2;
                    }
                    i = next;
                } else if (harmonicStart == 0) {
                    harmonicStart = next;
                } else if (colorStart == 0) {
                    colorStart = next;
                } else {
                    pwStart = next;
                }
            }
        }
        // Counts leave out the separator element in front of the next list, when there is one. For
        // [3,4,5,-1,2,3,-1,1,2,-1,1,2] the starts are 4, 7 and 10, giving B [3,4,5], harmonic
        // [2,3], color [1,2] and PW [1,2]
        int countB = harmonicStart - (data[harmonicStart - 1] < 0.0f ? 1 : 0);
        allRxFreqB = new Float[countB];
        int countHarmonic = colorStart - harmonicStart - (data[colorStart - 1] < 0.0f ? 1 : 0);
        allRxFreqB_Harmonic = new Float[countHarmonic];
        int countC = pwStart - colorStart - (data[pwStart - 1] < 0.0f ? 1 : 0);
        allRxFreqC = new Float[countC];
        // The PW list runs from pwStart to the end of the data.
        allRxFreqPW = new Float[data.length - pwStart];
        for (int i = 0; i < countB; i++) {
            allRxFreqB[i] = data[i];
        }
        for (int i = 0; i < countHarmonic; i++) {
            allRxFreqB_Harmonic[i] = data[harmonicStart + i];
        }
        for (int i = 0; i < countC; i++) {
            allRxFreqC[i] = data[colorStart + i];
        }
        for (int i = 0; i < data.length - pwStart; i++) {
            allRxFreqPW[i] = data[pwStart + i];
        }
    }

}
