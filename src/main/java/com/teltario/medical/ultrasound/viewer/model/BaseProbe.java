/*
 * Wraps a native ultrasound engine, reached through one static LelJNI instance, behind the Probe
 * interface. The constructor copies the bundled assets into the app's external files directory and
 * swaps in the bundled FEBE.db when native reports the database needs updating. It then hands
 * native a callback buffer and sizes a cine buffer from native's maximum. Most getters re-read a
 * value from native and cache it in a field, and most setters forward to native and then cache the
 * new value. loadProbeProperties_V builds the option lists and reads the probe geometry; setProbe
 * branches on that geometry, so it has to run afterwards. setProbeByPresetID pushes a stored
 * preset into native, and LelReleaseJniRes tears the native side down.
 */
package com.teltario.medical.ultrasound.viewer.model;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.ApplicationInitializer;
import com.teltario.medical.ultrasound.leltekultrasound.CallbackSk;
import com.teltario.medical.ultrasound.leltekultrasound.DeviceConnActivity;
import com.teltario.medical.ultrasound.leltekultrasound.ExitActivity;
import com.teltario.medical.ultrasound.leltekultrasound.UIFeature;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PresentOrPastValueHelper;
import com.teltario.medical.ultrasound.utils.CommonId;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;
import com.bradatra.leltekultrasound.LelJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds almost no acquisition logic of its own: each parameter is both a Java field and a native
 * setting, and the native value is the authority whenever a getter runs.
 */
public class BaseProbe implements Probe {

    /**
     * Raw-image geometry; setProbe picks one of the two heights into cRawImageHeight and
     * multiplies it by the width into cRawImagePixCount.
     */
    protected static final int cLinearRawImageHeight = 256;
    protected static final int cConvexRawImageHeight = 256;
    protected static final int cRawImageWidth = 128;
    /**
     * Written only by setProbe. Both candidate heights are 256, so cRawImagePixCount ends up as
     * 256 × 128 = 32768 for every branch.
     */
    protected static int cRawImageHeight;
    public static int cRawImagePixCount;
    private static final int tgcTableMaxCount=10;
    File externalDir;
    AssetManager assetManager;
    /**
     * Static, so every BaseProbe shares the same native handle. Once LelReleaseJniRes sets it to
     * null, any method that dereferences jni throws; IsJniNull lets callers check first.
     */
    private static LelJNI jni;
    /**
     * One less than the reported core count, so a single-core device gets 0 and ppRunables becomes
     * an empty array.
     */
    int nThreads;
    protected final Runnable[] ppRunables;
    protected EnumMode mode;
    float fps;
    /**
     * Last base count returned by native from setDepth; getImageWidthPx compares it with
     * baseCountJNI to decide whether the cached width is stale.
     */
    public int baseCount;
    private int baseCountJNI;
    Float depth;
    Float freqC;
    Float freqB;
    /**
     * Starts at -1 until getFreq, setFreq or preset application stores a native value for PW mode.
     */
    Float freqPW = -1.0f;
    Integer[] allScLineNumBmode;
    Float[] allCycleNumBmode;
    Float[] allCycleNumCmode;
    Integer[] allCompoundNumBmode;
    Float[] allFrameRateBmode;
    Float[] threeFrameRateBmode;
    Float[] allFrameRateCmode;
    float txFs;//transmit sampling frequency (Hz)
    float rxFs;//receive sampling frequency (Hz)
    float shiftRxFreq;
    Float[] allColorAngle;
    Float colorAngle;
    float colorAngleTan;
    Float[] allColorPrf_C;
    Float[] allColorPrf_PW;
    Float[] allColorPrf_M;
    Float colorPrf;
    /**
     * PW and M PRFs start at -1 and are filled by getColorPrf or setColorPrf when those modes are
     * active or addressed.
     */
    Float PwPrf = -1.0f;
    Float MPrf = -1.0f;
    Float pwWallFilter = -1.0f;
    Integer[] allJpegQuality;
    Integer jpegQuality;
    Integer[] allColorNoise;
    Integer colorNoise;
    protected static float cMaxFlowSpeed;
    /**
     * Fixed option lists returned unchanged by getAllWallFilter (eight grades) and
     * getPWAllWallFilter (five grades); native never supplies them.
     */
    Integer[] wallfilter = {0, 1, 2, 3, 4, 5, 6, 7};
    Integer[] pw_wallfilter = {0, 1, 2, 3, 4};
    Integer colorWallFilter;
    private Integer[] allDecimationPWmode;
    private int decimationPWmode;
    private Integer[] allEnsemblePWmode;
    public int ensemblePWmode;
    private Float[] allCycleNumPWmode;
    private Float cycleNumPWmode;
    Integer[] allBeamform;
    Integer beamform;
    Integer[] allVoltageLevel;
    Integer voltageLevel;
    Integer voltageLevelB;
    Integer voltageLevel_pre;
    Float[] allFreqC;
    Float[] allFreqB;
    Float[] allFreqB_Harmonic;
    Float[] allFreqPW;
    Float freqB_Harmonic;
    Float freqB_PlaneWave;
    Float[] allRxFreqC;
    Float[] allRxFreqB;
    Float[] allRxFreqB_Harmonic;
    Float[] allRxFreqPW;
    Float[] allDepth;

    /**
     * Static and shared app-wide; nothing in this class assigns it.
     */
    public static PresentOrPastValueHelper presentOrPastValueHelper;

    // fixed param
    private float theta;
    /**
     * Probe radius read from native property 2 in loadProbeProperties_V. Static, so it keeps the
     * last probe's value across instances; setProbe branches on it, with 0 taking the linear
     * branch.
     */
    public static float r;
    private float pitch;
    private int element;
    int elementNum;
    int roiXPx, roiYPx, roiX2Px, roiY2Px, roiStartRPx, roiEndRPx,imageWidth;
    /**
     * Default only; setProbe sets 512 and getImageHeightPx overwrites it with native's zoomed
     * display height.
     */
    int imageHeight = 360;
    float roiAngleTan, roiStartTheta, roiEndTheta;
    int probeId;
    int colorPersistence;
    long ppKey = 0L;

    //feature type enable/disable
    public boolean featureEnable[] = new boolean[32];

    int fpgaRev=0;
    // fan control
    public boolean fanOn;
    int fanUpperTemperature, fanLowerTemperature;

    // thermal mechanical
    int throttleStopTemperature, throttleHalfTemperature;

    int initialCheckBatteryLevel, initialCheckTemperature;
    int showTemperature = 0;

    /**
     * Static flags and counters shared by the whole app, readable and writable without an
     * instance; this class only declares them.
     */
    public static int AlertTempAndBattery = 0;
    public static int AlertReasonOfStop = 0;
    public static int AlertSqPicDeleted = 0;
    public static int AlertDisConnect = 0;
    /**
     * Defaults to a string resource id rather than 0, unlike the other alert fields.
     */
    public static int AlertEndExam = R.string.in_progress;
    public static String AlertScanTitle;
    public static boolean MainActivityBack = false;
    public static boolean MainActivityBackBluetooth = false;
    public static boolean initBlueTooth = false;
    public static boolean intentBrowseActivity = false;
    public static boolean freezeIntentBrowseActivity = false;
    public static BluetoothAdapter mBluetoothAdapter;
    public static UIFeature mUIFeature;

    public static int CannotImport = 0;

    // ImportText and Image
    public static ArrayList<String> screenSplitImportText = new ArrayList<String>();
    public static Bitmap screenSplitImportImg;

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
    public static boolean restorePreset = false;
    public static EnumMode restoreMode;
    public static String restoreSSID = "";
    public static int restoreDBPartID, restoreDefpart;
    public static boolean[] restorePresetAllow;
    public static ArrayList<Integer> channels = new ArrayList<Integer>();
    public static ArrayList<Integer> wifi_channels = new ArrayList<Integer>();
    public static boolean defineWiFiChannel = false;
    public static int currChannelIndex = 0;
    public static int nextChannelIndex = 0;
    public static int cntChangeChannel = 0;
    public static String retrySSID = "";
    public static boolean logoAnimation = false;
    public static boolean USBMode = false;

    private Handler mAppHandler;
    private Context mContext;

    private PreSettings preSetOptions;
    private String mDBPath = null;
    private final int iDSsec = 3000;
    private boolean mbScanLine256_first_on=true;
    /**
     * -1 means no preset has been applied; setProbeByPresetID sets it and isCarotid tests it.
     */
    private int presetIdNow=-1;

    private SystemListener systemListener;
    protected InfoListener infoListener;
    protected ScanListener scanListener;
    private CineBufferListener cineBufferListener;

    boolean reversePW;
    Integer scanlineMmode;

    int scLineNumBmode;
    Float cycleNumBmode;
    Integer compoundNumBmode;
    Float cycleNumCmode;

    // Bmode
    float frameRateBmode;//real-time B-mode frame rate (s^-1)
    float frameRateCmode;

    private Handler mDSHandler;
    /**
     * 5 × 60 × 1000 = 300000 ms, the delay before runnableExitAll fires once the app stays in the
     * background.
     */
    private final int AppExitCountdownMSeconds=5*60*1000;
    public final int TIMMER_ON = 1;
    public final int TIMMER_OFF = 2;

    private String workdir = "";
    protected Integer temperature;
    protected Integer batteryLevel;

    /**
     * Owns the direct byte buffer that native writes into; PWAudio0211 plays PW audio through it.
     */
    private CallbackSk callbackSk;

    int gainCtrl;
    int ByPwr;
    int colorGain = 50;

    protected static int calcBatteryLevel;
    protected static Integer calcTemperature;

    /**
     * Sized in the constructor from native's maximum cine frame count; getFrameFromCineBuffer
     * reads frames from it.
     */
    private CineBuffer cineBuffer;

    public BaseProbe(Context context) {

        mContext=context;

        // The external files directory is the native work directory; a null here would fail at the
        // next line, before any native call.
        externalDir = mContext.getExternalFilesDir(null);
        assetManager = context.getAssets();
        workdir = externalDir.toString();
        // Assets must be on disk before native is pointed at workdir, since native reads FEBE.db
        // from there.
        unpackAsset("");//前面空字串才不會發生例外
        // May be null; the constructor still finishes but skips every native setup step, and later
        // jni calls would throw.
        jni = LelJNI.getJniInstance();
        if(jni==null)
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.alert_error))
                    .setMessage(context.getString(R.string.alert_non_match))
                    .setNeutralButton(context.getString(R.string.alert_got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
        else {
            // Tells native where the unpacked tables and database live before any database query
            // below.
            jni.LelSetWorkDir(workdir);

            // When native asks for an update, the freshly unpacked FEBE_2.db replaces FEBE.db: the
            // old file is deleted first so the rename has a free target.
            if(jni.LelIsDBNeedUpdate())
            {
                File a = new File(workdir, "FEBE.db");
                if (a.exists())
                    a.delete();
                File b = new File(workdir, "FEBE_2.db");
                File c = new File(workdir, "FEBE.db");
                if (b.exists())
                    b.renameTo(c);
            }
            // Deletes any leftover bundled copy. When no update was needed this discards the copy
            // unpacked above, so the on-disk FEBE.db stays as it was.
            File b= new File(workdir,"FEBE_2.db");
            if (b.exists())
                b.delete();
            // The callback buffer is handed to native, and the cine buffer made at native's
            // maximum size, only when the instance exists. callbackSk stays null otherwise, and
            // PWAudio0211 then has nothing to call.
            callbackSk = new CallbackSk();
            jni.setDirectBuffer(callbackSk.getByteBuffer());
            cineBuffer = new CineBuffer(getCineBufferSize());

        }
        // A second, independent check; its dialog can appear on top of the first one, and it only
        // runs when native loaded.
        if(jni != null && jni.LelIsDBNeedLogInfo())
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.alert_error))
                    .setMessage(context.getString(R.string.alert_loginfo_non_match))
                    .setNeutralButton(context.getString(R.string.alert_got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();

        // Sized once here; ppRunables is final and holds nThreads slots even if the core count
        // changes later.
        nThreads = Runtime.getRuntime().availableProcessors() - 1;
        ppRunables = new Runnable[nThreads];

        // Java-side mode starts in B; it changes only through setMode or switchToDefaultMode,
        // separately from native's mode.
        mode = EnumMode.MODE_B;

    }

    /**
     * Reads the current PW PRF from native, which also caches it in PwPrf when the Java mode is
     * PW. It then passes the PRF multiplied by 1000 to the audio player, so a PRF of 4.0 becomes
     * 4000.
     */
    public void PWAudio0211(int test) {
        float prf=getColorPrf(EnumMode.MODE_PW.getValue());
        callbackSk.playPwVoice(test, prf*1000.0f);

    }

    /**
     * Forwards directly to native; no Java state changes.
     */
    public void DetachSysThread2() {
        jni.LelDetachSysThread2();
    }
    /**
     * Puts presetIdNow back to -1, so isCarotid reports false until another preset is applied.
     */
    public void resetPresetIdx()
    {
        presetIdNow = -1;
    }

    public boolean IsJniNull()
    {
        if(jni == null)
            return true;
        else
            return false;
    }

    /**
     * TIMMER_ON arms a single five-minute exit countdown, and only while the app is in the
     * background and no countdown is pending; a second ON call is ignored. TIMMER_OFF cancels a
     * pending countdown and clears the handler so it can be armed again.
     */
    public void setExitTimmer(Context context, int test)
    {
        //start the exit countdown while the app is in background
        if (test == TIMMER_ON)
        {
            if(mAppHandler == null && ApplicationInitializer.getInstance().IsAppInBackground())
            {
                // The context passed here replaces the constructor's and is the one
                // runnableExitAll launches ExitActivity from.
                mContext=context;
                // new Handler() binds to the calling thread's Looper, so this must be called on a
                // thread that has one, such as the main thread.
                mAppHandler= new Handler();
                mAppHandler.postDelayed(runnableExitAll, AppExitCountdownMSeconds);
            }
        }
        else if (test == TIMMER_OFF)
        {
            if(mAppHandler != null)
            {
                mAppHandler.removeCallbacks(runnableExitAll);
                mAppHandler=null;
            }
        }
    }

    /**
     * Launches ExitActivity in a fresh task and clears the existing task stack.
     */
    private Runnable runnableExitAll= new Runnable() {
        @Override
        public void run() {
            Intent intentExitActivity= new Intent(mContext, ExitActivity.class);
            intentExitActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intentExitActivity);
        }
    };

    private Runnable runnableDS = new Runnable() {
        @Override
        public void run() {
            setScanlinesBmode(256);
            mbScanLine256_first_on = true;
        }
    };

    @Override
    public Float[] getAllColorPrf() {
        // PD shares the C-mode PRF list; B mode and any other mode also fall back to the C list.
        if (getMode() == EnumMode.MODE_C || getMode() == EnumMode.MODE_PD)
            return allColorPrf_C;
        else if (getMode() == EnumMode.MODE_PW)
            return allColorPrf_PW;
        else if (getMode() == EnumMode.MODE_M)
            return allColorPrf_M;
        else
        return allColorPrf_C;
    }

    @Override
    public Float getColorPrf(int test) {
        // The native query uses the mode passed in, but the cache field is chosen by the Java-side
        // current mode. For example, getColorPrf(MODE_M value) while in C mode stores the M-mode
        // PRF into colorPrf.
        Float prf = jni.LelGetColorPrf(test);
        if (getMode() == EnumMode.MODE_PW)
            PwPrf = prf;
        else if (getMode() == EnumMode.MODE_M)
            MPrf = prf;
        else
            colorPrf = prf;
        return prf;
    }

    @Override
    public void setColorPrf(int test, Float prf) {
        // Native returns the new maximum flow speed for this PRF, and it is stored in the static
        // cMaxFlowSpeed.
        cMaxFlowSpeed = jni.LelSetColorPrf(test, prf);
        // Unlike getColorPrf, the cache field here follows the mode argument; PD or B values
        // update nothing on the Java side.
        if (test == EnumMode.MODE_C.getValue())
            colorPrf = prf;
        else if (test == EnumMode.MODE_PW.getValue())
            PwPrf = prf;
        else if (test == EnumMode.MODE_M.getValue())
            MPrf = prf;
        return;
    }

    @Override
    public Integer[] getAllColorSensitivity() {
        return allColorSensitivity;
    }

    Integer[] allColorSensitivity;
    Integer colorSensitivity;

    @Override
    public int getColorSensitivity() {
        // Re-reads native so the cache matches whatever native currently holds.
        colorSensitivity = jni.LelGetColorSensitivity();
        return colorSensitivity;
    }

    @Override
    public void setColorSensitivity(Integer sensitivity) {
        if (sensitivity == colorSensitivity)
            return;
        jni.LelSetColorSensitivity(sensitivity);
        colorSensitivity = sensitivity;
    }

    @Override
    public Float[] getAllColorAngle() {
        return allColorAngle;
    }

    @Override
    public Float getColorAngle() {
        // Caching here also primes colorAngle for the comparison in setColorAngle.
        colorAngle = jni.LelGetColorAngle();
        return colorAngle;
    }

    @Override
    public void setColorAngle(Float angle) {
        if (colorAngle == angle)
            return;
        jni.LelSetColorAngle(angle);
        colorAngle = angle;
        // The tangent is re-read from native after the angle changes, so colorAngleTan always
        // matches the angle native accepted.
        colorAngleTan = jni.LelGetColorAngleTan();
        return;
    }

    @Override
    public float getColorAngleTan() {
        colorAngleTan = jni.LelGetColorAngleTan();
        return colorAngleTan;
    }

    @Override
    public float getColorMaxFlowSpeed() {
        cMaxFlowSpeed = jni.LelGetColorMaxFlowSpeed();
        return cMaxFlowSpeed;
    }

    @Override
    public float getColorMaxFlowSpeedWithAngle() {
        // Refreshes the static maximum flow speed and then divides it by the cosine of the
        // relevant angle. For 13.86 at a 60° angle the result is 13.86 / 0.5 = 27.72.
        cMaxFlowSpeed = jni.LelGetColorMaxFlowSpeed();

        int currMode = jni.LelGetMode();
        // Uses native's own mode, not the Java-side mode field. PW divides by the gate angle; C
        // and every other mode use the color angle.
        if(currMode == EnumMode.MODE_PW.getValue())
            return (float)((double)cMaxFlowSpeed / Math.cos(  (jni.LelGetPWGateAngle()) * Math.PI/ 180.0 ));
        else if(currMode == EnumMode.MODE_C.getValue())
            return (float)((double)cMaxFlowSpeed / Math.cos(  (jni.LelGetColorAngle()) * Math.PI/ 180.0 ));
        else //other modes use the color angle
            return (float)((double)cMaxFlowSpeed / Math.cos(  (jni.LelGetColorAngle()) * Math.PI/ 180.0 ));
    }

    @Override
    public Integer[] getAllColorNoise() {
        return allColorNoise;
    }

    @Override
    public Integer getColorNoise() {
        colorNoise = jni.LelGetColorNoise();
        return colorNoise;
    }

    @Override
    public void setColorNoise(Integer noise) {
        if (noise == colorNoise)
            return;
        jni.LelSetColorNoise(noise);
        colorNoise = noise;
    }

    @Override
    public Integer[] getAllWallFilter() {
        return wallfilter;
    }

    @Override
    public Integer getColorWallFilter() {
        // Re-read from native each call, so the cached value never lags a change made elsewhere.
        colorWallFilter = jni.LelGetColorWallFilter();
        return colorWallFilter;
    }

    @Override
    public void setColorWallFilter(Integer wallfilter) {
        if (wallfilter == colorWallFilter)
            return;
        jni.LelSetColorWallFilter(wallfilter);
        colorWallFilter = wallfilter;
    }

    Map<Integer, Integer> map;
    private int mapWallFilter(int test, boolean isSpeedToGrade, int probeId) {
        map = new HashMap<Integer, Integer>();
        if (probeId == 70 || probeId == 32838 || probeId == 87) {
            map.put(0, 20);
            map.put(1, 20);
            map.put(2, 20);
            map.put(3, 20);
            map.put(4, 25);
            map.put(5, 30);
            map.put(6, 35);
            map.put(7, 40);
        } else if (probeId == 71) {
            map.put(0, 20);
            map.put(1, 20);
            map.put(2, 20);
            map.put(3, 20);
            map.put(4, 25);
            map.put(5, 30);
            map.put(6, 35);
            map.put(7, 40);
        }else if(probeId == 73 || probeId == 8049){
            map.put(0, 15);
            map.put(1, 20);
            map.put(2, 25);
            map.put(3, 25);
            map.put(4, 30);
            map.put(5, 35);
            map.put(6, 40);
            map.put(7, 45);
        }else {
            map.put(0, 20);
            map.put(1, 20);
            map.put(2, 20);
            map.put(3, 20);
            map.put(4, 25);
            map.put(5, 30);
            map.put(6, 35);
            map.put(7, 40);
        }

        for (Integer key : map.keySet()) {
            int k = key;
            int s = map.get(key);
            if (isSpeedToGrade) {
                if (s == test)
                    return k;
            } else {
                if (k == test)
                    return s;
            }
        }
        return 0;
    }

    Integer[] allTgcDelayBmode;
    Integer tgcDelayBmode;

    @Override
    public Integer[] getAllTgcDelayBmode() {
        return allTgcDelayBmode;
    }

    @Override
    public Integer getTgcDelayBmode() {
        return tgcDelayBmode;
    }

    @Override
    public void setTgcDelayBmode(Integer delayTgcTimer) {
        tgcDelayBmode=delayTgcTimer;
    }

    Integer[] allTgcDelayCmode;
    Integer tgcDelayCmode;

    @Override
    public Integer[] getAllTgcDelayCmode() {
        return allTgcDelayCmode;
    }

    @Override
    public Integer getTgcDelayCmode() {
        return tgcDelayCmode;
    }

    @Override
    public void setTgcDelayCmode(Integer delayTgcTimer) {
        tgcDelayCmode=delayTgcTimer;
    }

    ArrayList<int[]> tgcTableBmode;
    int tgcTableBmodeIndex;

    @Override
    public int getTgcTableBmodeCount() {
        // Throws if loadProbeProperties_V has not yet built the list; the C-mode counterpart
        // returns 0 in that case.
        return tgcTableBmode.size();
    }

    @Override
    public int getTgcTableBmodeIndex() {
        // The index lives in native; the Java field is only a copy refreshed on each read.
        tgcTableBmodeIndex = jni.LelGetTgcBmodeIndex();
        return tgcTableBmodeIndex;
    }

    @Override
    public void setTgcTableBmodeIndex(int mode) {
        // Native is told first and the Java copy follows; setProbeByPresetID calls this
        // unconditionally for each preset.
        jni.LelSetTgcBmodeIndex(mode);
        tgcTableBmodeIndex = mode;
    }

    ArrayList<int[]> tgcTableCmode;
    int tgcTableCmodeIndex;
    ArrayList<Integer> tgcTableCmodeDelay;

    @Override
    public int getTgcTableCmodeCount() {
        // Returns 0 before loadProbeProperties_V builds the table list.
        if(tgcTableCmode == null) return 0;
        return tgcTableCmode.size();
    }

    @Override
    public int getTgcTableCmodeIndex() {
        tgcTableCmodeIndex = jni.LelGetTgcCmodeIndex();
        return tgcTableCmodeIndex;
    }

    @Override
    public void setTgcTableCmodeIndex(int mode) {
        jni.LelSetTgcCmodeIndex(mode);
        tgcTableCmodeIndex = mode;
    }

    Integer[] allFreezeTimer;
    Integer freezeTimer;

    @Override
    public Integer[] getAllFreezeTimer() {
        return allFreezeTimer;
    }

    @Override
    public Integer getFreezeTimer() {
        // Re-read from native each call, so the cached value always reflects native's current
        // timer.
        freezeTimer = jni.LelGetFreezeTimer();
        return freezeTimer;
    }

    @Override
    public void setFreezeTimer(Integer timer) {
        jni.LelSetFreezeTimer(timer);
        freezeTimer = timer;
    }

    @Override
    public int getImageHeightPx() {
        // The height reflects native's current zoom, so it is read fresh on every call.
        imageHeight = jni.LelGetDisplayBufferHeightWithZoomJNI();
        return imageHeight;
    }

    @Override
    public int getImageWidthPx() {
        // Recomputes the width only when setDepth has produced a new base count. Both counters
        // start at 0, so before the first depth change the cached imageWidth (0 by default) is
        // returned unchanged.
        if (baseCountJNI != baseCount) {
            baseCountJNI = baseCount;
            imageWidth = jni.getDstWidthPx(baseCount);
        }

        return imageWidth;
    }

    @Override
    public void resetAllTgc() {
        // Four bands at 0.5 each; setTgcArray turns each into 50 for tgc1 to tgc4.
        float[] defaultTgcList=new float[4];
        for(int i=0;i<defaultTgcList.length;i++)
            defaultTgcList[i]=0.5f;

        setTgcArray(defaultTgcList);
    }

    @Override
    public void setSystemListener(SystemListener listener) {
        // The field is set even when native is missing, so the listener is remembered but never
        // receives callbacks.
        systemListener = listener;
        if(jni == null) return;

        jni.setSystemListener(listener);
        // Registering a non-null listener also triggers native initialization with the work
        // directory. Passing null only unregisters, which is what LelReleaseJniRes relies on.
        if(systemListener != null) {
            jni.LelInitializeJNI(workdir);
        }
    }
    @Override
    public void setScanListener(ScanListener listener) {
        scanListener=listener;
        if(jni == null) return;

        jni.setScanListener(listener);

    }

    @Override
    public void setInfoListener(InfoListener listener) {
        infoListener=listener;
        if(jni == null) return;

        jni.setInfoListener(listener);
    }

    @Override
    public void setCineBufferListener(CineBufferListener listener) {
        cineBufferListener=listener;
        if(jni == null) return;

        jni.setCineBufferListener(listener);
    }

    @Override
    public void setTgcArray(float[] tgcArray) {
        // Fractions become whole percentages by truncation, so 0.555 becomes 55 and 0.999 becomes
        // 99. The array must hold at least four values.
        tgc1 = (int) (tgcArray[0] * 100);
        tgc2 = (int) (tgcArray[1] * 100);
        tgc3 = (int) (tgcArray[2] * 100);
        tgc4 = (int) (tgcArray[3] * 100);

        tgc1Percentage = tgcArray[0];
        tgc2Percentage = tgcArray[1];
        tgc3Percentage = tgcArray[2];
        tgc4Percentage = tgcArray[3];

        // The whole array goes to native with its own length, so an array longer than four entries
        // is passed through in full.
        jni.LelSetTgcArray(tgcArray,tgcArray.length,false);
    }

    // image process parameter ids: 0 enhancement, 1 gain, 2 gray map, 3 dynamic range, 4-7 tgc1-tgc4, 8 persistence
    @Override
    public int getTgc4() {
        tgc4 = jni.LelGetImgProcessParam(7);
        return tgc4;
    }

    @Override
    public void setTgc4(int percentage) {
        jni.LelSetImgProcessParam(7, percentage);
        // Read back from native after the set, so the cache and tgcArray hold the value native
        // kept rather than the argument. A stored 70 writes 0.7 into slots 9 to 11.
        tgc4 = jni.LelGetImgProcessParam(7);
        for(int i=9;i<12;i++)
            tgcArray[i]=tgc4/100.0f;
    }

    @Override
    public int getTgc3() {
        tgc3 = jni.LelGetImgProcessParam(6);
        return tgc3;
    }

    @Override
    public void setTgc3(int percentage) {
        jni.LelSetImgProcessParam(6, percentage);
        // Stores native's value, not the argument, and spreads it as a fraction over slots 6 to 8.
        tgc3 = jni.LelGetImgProcessParam(6);
        for(int i=6;i<9;i++)
            tgcArray[i]=tgc3/100.0f;
    }

    @Override
    public int getTgc2() {
        tgc2 = jni.LelGetImgProcessParam(5);
        return tgc2;
    }

    @Override
    public void setTgc2(int percentage) {
        jni.LelSetImgProcessParam(5, percentage);
        // Native's stored value becomes the cache and fills slots 3 to 5 as a fraction, for
        // example 40 becomes 0.4.
        tgc2 = jni.LelGetImgProcessParam(5);
        for(int i=3;i<6;i++)
            tgcArray[i]=tgc2/100.0f;
    }

    @Override
    public int getTgc1() {
        tgc1 = jni.LelGetImgProcessParam(4);
        return tgc1;
    }

    @Override
    public void setTgc1(int percentage) {
        jni.LelSetImgProcessParam(4, percentage);
        // The first band fills slots 0 to 2 with native's stored value divided by 100.
        tgc1 = jni.LelGetImgProcessParam(4);
        for(int i=0;i<3;i++)
            tgcArray[i]=tgc1/100.0f;
    }

    @Override
    public int getEnhanceLevelCount() {
        // Set once in loadProbeProperties_V from the length of native's enhancement option array;
        // 0 before that.
        return enhanceLevelCount;
    }

    int enhanceLevel, enhanceLevelCount;

    @Override
    public int getEnhanceLevel() {
        enhanceLevel = jni.LelGetImgProcessParam(0);
        return enhanceLevel;
    }

    @Override
    public void setEnhanceLevel(int level) {
        // Only negative levels are clamped (to 0); there is no upper bound here, and native
        // receives the value as given.
        if (level < 0)
            enhanceLevel = 0;
        else
            enhanceLevel = level;
        jni.LelSetImgProcessParam(0, enhanceLevel);
    }

    /**
     * Runtime flags; isLive is refreshed from native by isLive, startScan, stopScan and
     * ConnectProbe, and getFrameFromCineBuffer reads its cached value.
     */
    transient boolean isScanning, isThrottleStop, isThrottleHalf, isConnected, isLive;

    @Override
    public boolean isLive() {

        isLive = jni.LelIsModeLiveJNI();
        return isLive;
    }

    @Override
    public Float[] getAllDepth() {
        return allDepth;
    }

    @Override
    public Float getDepth() {
        // Re-read from native; the cached depth also feeds the comparison in setDepth.
        depth = jni.LelGetDepthJNI();
        return depth;
    }

    @Override
    public float getFreq() {
        // C and PW cache into their own fields; B, M, PD and every other mode share freqB.
        if(getMode() == EnumMode.MODE_C) {
            freqC = jni.LelGetFreq();
            return freqC;
        }
        else if (getMode() == EnumMode.MODE_PW) {
            freqPW = jni.LelGetFreq();
            return freqPW;
        }
        else {
            freqB = jni.LelGetFreq();
            return freqB;
        }

    }
    @Override
    public Float[] getAllRxFreq(){
        // Non-C, non-PW modes pick the harmonic or plain B list depending on native's current
        // focus method, so the list can change after setFocusBmode.
        if(getMode() == EnumMode.MODE_C)
            return allRxFreqC;
        else if (getMode() == EnumMode.MODE_PW)
            return allRxFreqPW;
        else {
            if(getFocusBmode() == EnumMethod.HarmonicFocus.getValue()) {
                return allRxFreqB_Harmonic;
            }else {
                return allRxFreqB;
            }
        }
    }

    @Override
    public void setTxRxFreq(float txFreq, float rxFreq) {
        jni.LelSetTxRxFreq(txFreq,rxFreq);
    }

    @Override
    public float getRxFreq() {
        return jni.LelGetRxFreq();
    }

        @Override
    public Float[] getAllFreq() {
        // Same selection rule as getAllRxFreq, applied to the transmit frequency lists.
        if(getMode() == EnumMode.MODE_C)
            return allFreqC;
        else if (getMode() == EnumMode.MODE_PW)
            return allFreqPW;
        else {
            if(getFocusBmode() == EnumMethod.HarmonicFocus.getValue()) {
                return allFreqB_Harmonic;
            }else {
                return allFreqB;
            }
        }
    }

    @Override
    public float getFreqTxHarmonic() {
        return jni.LelGetFreqTxHarmonic();
    }

    @Override
    public float getFreqRxHarmonic() {
        return jni.LelGetFreqRxHarmonic();
    }

    @Override
    public int getElement() {
        elementNum = jni.LelGetElement();
        return elementNum;
    }

    @Override
    public int getScanlinesBmode() {
        // Queries native by the Java mode's ordinal, so the result follows setMode rather than
        // native's own mode.
        scLineNumBmode = (int) jni.LelGetParam(BaseProbe.this.getMode().ordinal(), CommonId.ParamId.SCAN_LINES.ordinal());
        return scLineNumBmode;
    }

    @Override
    public Integer[] getAllScanlinesBmode() {
        return allScLineNumBmode;
    }

    @Override
    public void setScanlinesBmode(int scanlines) {
        // The cache is written before native is told, so it holds the requested value even if
        // native adjusts it.
        scLineNumBmode=scanlines;
        jni.LelSetScanlinesBmode(scanlines);
    }

    @Override
    public boolean getJpegEncodeBmode() {
        return jni.LelGetJpegEncodeBmode();
    }

    @Override
    public void setJpegEncodeBmode(boolean isOn) {
        jni.LelSetJpegEncodeBmode(isOn);
    }

    @Override
    public Integer[] getAllJpegQuality() {
        return allJpegQuality;
    }

    @Override
    public int getJpegQuality() {
        jpegQuality = jni.LelGetJpegQuality();
        return jpegQuality;
    }

    @Override
    public void setJpegQuality(int percentage) {
        // Skips the native call when the value equals the cached one; the Integer cache is
        // unboxed, so it must already be loaded by loadProbeProperties_V or getJpegQuality.
        if (percentage == jpegQuality)
            return;
        jni.LelSetJpegQuality(percentage);
        jpegQuality = percentage;
    }

    @Override
    public Integer[] getAllFocusBmode() {
        return allBeamform;
    }

    @Override
    public int getFocusBmode() {
        // Native's focus method decides which B frequency lists getAllFreq and getAllRxFreq
        // return.
        beamform = jni.LelGetFocusBmode();
        return beamform;
    }

    @Override
    public void setFocusBmode(int mode,boolean isSelfClassify) {
        jni.LelSetFocusBmode(mode,isSelfClassify);
        beamform = mode;
        // Switching focus method changes native's active frequency, so it is read back into the
        // matching per-method cache. The plane-wave copy is taken only while the Java mode is B.
        if(mode == EnumMethod.HarmonicFocus.getValue()) {
            freqB_Harmonic=jni.LelGetFreq();
            Log.d(LelJNI.DEBUG_TAG + " setFocusBmode", "freqB_Harmonic: " + freqB_Harmonic);
        }
        else if(mode == EnumMethod.PlaneWave.getValue() && this.mode == EnumMode.MODE_B) {
            freqB_PlaneWave=jni.LelGetFreq();
            Log.d(LelJNI.DEBUG_TAG + " setFocusBmode", "freqB_PlaneWave: " + freqB_PlaneWave);
        }
        Log.d(LelJNI.DEBUG_TAG + " setFocusBmode", "LelGetFreq: " + jni.LelGetFreq());
    }

    @Override
    public Integer[] getAllVoltageLevel() {
        return allVoltageLevel;
    }

    @Override
    public int getVoltageLevel() {
        // Reads native, and in B or M mode also mirrors the value into voltageLevelB.
        voltageLevel = jni.LelGetVoltageLevel();
        if (getMode() == EnumMode.MODE_B || getMode() == EnumMode.MODE_M)
            voltageLevelB = voltageLevel;
        return voltageLevel;
    }

    @Override
    public void setVoltageLevel(int level) {
        // Skips the native call when the level already matches the cache; it needs voltageLevel
        // loaded first, since unboxing a null Integer throws.
        if (level == voltageLevel)
            return;
        jni.LelSetVoltageLevel(level);
        voltageLevel = level;
        if (getMode() == EnumMode.MODE_B || getMode() == EnumMode.MODE_M)
            voltageLevelB = level;
        return;
    }

    @Override
    public float getDepthPercentageFocus() {
        // Native holds the focus depth as a percentage; nothing is cached on the Java side.
        float depthPercentage=jni.LelGetDepthPercentageFocus();

        return depthPercentage;
    }

    @Override
    public void setDepthPercentageFocus(float percentage) {
        jni.LelSetDepthPercentageFocus(percentage);
    }

    @Override
    public float getColorInitPercentage() {
        float percentage = jni.LelGetColorInitPercentage();
        return percentage;
    }

    @Override
    public void setColorInitPercentage(float percentage) {
        jni.LelSetColorInitPercentage(percentage);
    }

    @Override
    public Float getCycleNumBmode() {
        // Re-read from native, so the cache reflects native's value rather than the last argument
        // to setCycleNumBmode.
        cycleNumBmode = jni.LelGetCycleNumBmode();
        return cycleNumBmode;
    }

    @Override
    public Float[] getAllCycleNumBmode() {
        return allCycleNumBmode;
    }

    @Override
    public void setCycleNumBmode(Float cycleNum) {
        cycleNumBmode=cycleNum;
        jni.LelSetCycleNumBmode(cycleNum);
    }

    @Override
    public Float getCycleNumCmode() {
        cycleNumCmode = jni.LelGetCycleNumCmode();
        return cycleNumCmode;
    }

    @Override
    public Float[] getAllCycleNumCmode() {
        return allCycleNumCmode;
    }

    @Override
    public void setCycleNumCmode(Float cycleNum) {
        cycleNumCmode=cycleNum;
        jni.LelSetCycleNumCmode(cycleNum);
    }

    @Override
    public int getScanlineMmode() {
        // Unboxes the cached index, so it needs setProbe or setScanlineMmode to have run first.
        return scanlineMmode;
    }

    @Override
    public void setScanlineMmode(float mode) {
        // Takes a fraction across the transducer, clamps it to 0..1 and truncates it to an element
        // index. With 128 elements, 0.5 gives (int)(0.5 × 127) = 63, and 1.2 clamps to 1 and gives
        // 127.
        if(mode < 0)
            mode = 0;
        if(mode > 1)
            mode = 1;
        scanlineMmode = (int) (mode * (element - 1));
        jni.LelSetScanlineMmode(scanlineMmode);
    }

    /**
     * Separate caches per mode; the PW and M values stay at -1 until that mode's gain is read or
     * set.
     */
    int gain = 50, gainPW = -1, gainM = -1;

    @Override
    public int getGain() {
        // All modes use image-process parameter 1; the mode only chooses which Java field receives
        // the value.
        if (getMode() == EnumMode.MODE_PW){
            gainPW = jni.LelGetImgProcessParam(1);
            return gainPW;
        }else if (getMode() == EnumMode.MODE_M){
            gainM = jni.LelGetImgProcessParam(1);
            return gainM;
        }else{
            gain = jni.LelGetImgProcessParam(1);
            return gain;
        }

    }

    @Override
    public void setGain(int percentage) {
        // Each branch clamps to 0..100 before sending, so 120 becomes 100 and -5 becomes 0, and
        // stores the result in the field for the current Java mode.
        if (getMode() == EnumMode.MODE_PW){
            if (percentage < 0)
                gainPW = 0;
            else if (percentage > 100)
                gainPW = 100;
            else
                gainPW = percentage;
            jni.LelSetImgProcessParam(1, gainPW);
        }else if (getMode() == EnumMode.MODE_M){
            if (percentage < 0)
                gainM = 0;
            else if (percentage > 100)
                gainM = 100;
            else
                gainM = percentage;
            jni.LelSetImgProcessParam(1, gainM);
        }else if(percentage < 0) {
            gain = 0;
            jni.LelSetImgProcessParam(1, gain);
        } else if(percentage > 100) {
            gain = 100;
            jni.LelSetImgProcessParam(1, gain);
        } else {
            gain = percentage;
            jni.LelSetImgProcessParam(1, gain);
        }
    }

    int dr = 50;

    @Override
    public int getDr() {
        dr = jni.LelGetImgProcessParam(3);
        return dr;
    }

    @Override
    public void setDr(int dr) {
        // Clamped to 0..100, so 150 is sent as 100; parameter 3 is the dynamic range slot.
        if (dr < 0)
            this.dr = 0;
        else if (dr > 100)
            this.dr = 100;
        else
            this.dr = dr;
        jni.LelSetImgProcessParam(3, this.dr);
    }

    /**
     * Java-side copies of the log compression range and gamma, refreshed by the getters;
     * setLogMinMax and setLogGamma do not update them.
     */
    float logMax = 7.9f, logMin = 1.0f;
    float logGamma = 1.0f;

    @Override
    public void setLogMinMax(float min, float max) {
        jni.LelSetLogMinMax(min, max);
    }

    @Override
    public float getLogMax() {
        logMax = jni.LelGetLogMax();
        return logMax;
    }

    @Override
    public float getLogMin() {
        logMin = jni.LelGetLogMin();
        return logMin;
    }

    /**
     * Generic per-mode parameter access keyed by a transmit mode ordinal and a ParamId ordinal;
     * many of the dedicated getters and setters are shortcuts for specific slots.
     */
    public void LelSetParam(int transmitMode, int paramId, float value) {
        jni.LelSetParam(transmitMode, paramId, value);
    }

    public float LelGetParam(int transmitMode, int paramId) {
        return jni.LelGetParam(transmitMode, paramId);
    }

    public float[] LelGetParamArray(int transmitMode, int paramId) {
        return jni.LelGetParamArray(transmitMode, paramId);
    }

    @Override
    public void setLogGamma(float gamma) {
        jni.LelSetLogGamma(gamma);
    }

    @Override
    public float getLogGamma() {
        logGamma = jni.LelGetLogGamma();
        return logGamma;
    }

    private int grayMapCount;
    int grayMap;

    @Override
    public int getGrayMap() {
        grayMap = jni.LelGetImgProcessParam(2);
        return grayMap;
    }

    @Override
    public void setGrayMap(int grayType) {
        // Clamps to 0..grayMapCount inclusive. grayMapCount is 0 until setProbe or
        // getGrayMapMaxValue reads it, so before then any positive request is sent as 0.
        if (grayType < 0)
            grayMap = 0;
        else if (grayType > grayMapCount)
            grayMap = grayMapCount;
        else
            grayMap = grayType;

        jni.LelSetImgProcessParam(2, grayMap);
    }

    int persistence;

    @Override
    public int getPersistence() {
        // Parameter 8 holds persistence in native; the Java field is only a refreshed copy.
        persistence=jni.LelGetImgProcessParam(8);
        return persistence;
    }

    @Override
    public void setPersistence(int persistence) {
        // Clamped to 0..4, so 7 is sent as 4.
        if (persistence < 0)
            this.persistence = 0;
        else if (persistence > 4)
            this.persistence = 4;
        else
            this.persistence = persistence;
        jni.LelSetImgProcessParam(8, this.persistence);
    }

    @Override
    public int getGrayMapMaxValue() {
        grayMapCount = jni.getGrayMapCount();
        return grayMapCount;
    }

    /**
     * Whole-percent copies of the four TGC bands, written by setTgcArray and the per-band setters
     * and getters.
     */
    int tgc1 = 50, tgc2 = 50, tgc3 = 50, tgc4 = 50;
    float tgc1Percentage = 0.5f, tgc2Percentage = 0.5f, tgc3Percentage = 0.5f, tgc4Percentage = 0.5f;

    /**
     * Twelve slots in four groups of three, one group per TGC band; only the per-band setters
     * write it.
     */
    float[] tgcArray={0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f,0.5f};

    /**
     * Must run after native is connected and before setProbe, since it fills the geometry (pitch,
     * element, r) and every option list that the UI and setProbe read. It depends on
     * DeviceConnActivity.uniqueProbe being set.
     */
    public void loadProbeProperties_V() throws IOException {
        featureEnable = DeviceConnActivity.uniqueProbe.loadProbeFeatures();
        pitch = jni.LelGetPropertiesJNI(0);
        element = (int) jni.LelGetPropertiesJNI(1);
        r = jni.LelGetPropertiesJNI(2);

        // Native hands back primitive float arrays; each is copied element by element into a boxed
        // array because the Probe interface exposes Float[] lists.
        float[] freqBList = LelGetParamArray(EnumMode.MODE_B.ordinal(), CommonId.ParamId.FREQ.ordinal());
        float[] freqBHarmonicList = LelGetParamArray(EnumMode.MODE_B.ordinal(), CommonId.ParamId.FREQ_THI.ordinal());
        float[] freqCList = LelGetParamArray(EnumMode.MODE_C.ordinal(), CommonId.ParamId.FREQ.ordinal());
        float[] freqPWList = LelGetParamArray(EnumMode.MODE_PW.ordinal(), CommonId.ParamId.FREQ.ordinal());
        allFreqB = new Float[freqBList.length];
        allFreqB_Harmonic = new Float[freqBHarmonicList.length];
        allFreqC = new Float[freqCList.length];
        allFreqPW = new Float[freqPWList.length];
        for(int i=0;i<freqBList.length;i++)
            allFreqB[i]=freqBList[i];
        for(int i=0;i<freqBHarmonicList.length;i++)
            allFreqB_Harmonic[i]=freqBHarmonicList[i];
        for(int i=0;i<freqCList.length;i++)
            allFreqC[i]=freqCList[i];
        for(int i=0;i<freqPWList.length;i++)
            allFreqPW[i]=freqPWList[i];

        // One native table holds the rx lists for every mode; splitRxFreqArray cuts it into the
        // four lists.
        splitRxFreqArray(jni.LelGetAllRxFreqAllow(100));

        // Two scan-line choices: one line per element and twice that, for example 128 and 256 for
        // a 128-element probe.
        allScLineNumBmode = new Integer[2];
        scLineNumBmode = jni.LelGetElement();
        elementNum = jni.LelGetElement();
        elementNum = jni.LelGetElement();
        allScLineNumBmode[0] = elementNum;
        allScLineNumBmode[1] = elementNum * 2;

        float[] cycleBList = jni.LelGetAllCycleNumBmode(100);
        allCycleNumBmode = new Float[cycleBList.length];
        for(int i=0;i<cycleBList.length;i++)
            allCycleNumBmode[i]=cycleBList[i];
        cycleNumBmode = jni.LelGetCycleNumBmode();

        float[] cycleCList = jni.LelGetAllCycleNumCmode(100);
        allCycleNumCmode = new Float[cycleCList.length];
        for(int i=0;i<cycleCList.length;i++)
            allCycleNumCmode[i]=cycleCList[i];
        cycleNumCmode = jni.LelGetCycleNumCmode();

        // The casts truncate native's float properties to whole numbers before they are stored in
        // float fields.
        txFs = (int) jni.LelGetPropertiesJNI(3);
        rxFs = (int) jni.LelGetPropertiesJNI(4);
        shiftRxFreq = (int) jni.LelGetPropertiesJNI(5);

        float[] angleList = jni.LelGetAllColorAngle(100);
        allColorAngle = new Float[angleList.length];
        for(int i=0;i<angleList.length;i++)
            allColorAngle[i]=angleList[i];
        colorAngle = jni.LelGetColorAngle();

        float[] noiseList = LelGetParamArray(EnumMode.MODE_C.ordinal(), CommonId.ParamId.COLOR_NOISE.ordinal());
        allColorNoise = new Integer[noiseList.length];
        for(int i=0;i<noiseList.length;i++)
            allColorNoise[i]=(int) noiseList[i];
        colorNoise = jni.LelGetColorNoise();

        // JPEG quality options are the fixed indices 0 to 7, not values from native.
        allJpegQuality = new Integer[8];
        for(int i=0;i<allJpegQuality.length;i++)
            allJpegQuality[i]=i;
        jpegQuality = jni.LelGetJpegQuality();

        // Focus methods are offered in a fixed order: plane wave, focus, retro focus, harmonic.
        allBeamform = new Integer[4];
        allBeamform[0] = EnumMethod.PlaneWave.getValue();
        allBeamform[1] = EnumMethod.Focus.getValue();
        allBeamform[2] = EnumMethod.RetroFocus.getValue();
        allBeamform[3] = EnumMethod.HarmonicFocus.getValue();
        beamform = jni.LelGetFocusBmode();

        allVoltageLevel = new Integer[2];
        allVoltageLevel[0] = VoltageLevel.VoltageLow.getValue();
        allVoltageLevel[1] = VoltageLevel.VoltageHigh.getValue();
        voltageLevel = jni.LelGetVoltageLevel();
        // voltageLevelB and voltageLevel_pre both start from native's current level.
        voltageLevelB = voltageLevel_pre = voltageLevel;

        // Only the count of TGC tables matters here; each entry is a zeroed two-int placeholder.
        int tgcBCount = jni.LelGetTgcBmodeCount();
        tgcTableBmode = new ArrayList<int[]>();
        for(int i=0;i<tgcBCount;i++)
            tgcTableBmode.add(new int[2]);
        tgcTableBmodeIndex = jni.LelGetTgcBmodeIndex();

        int tgcCCount = jni.LelGetTgcCmodeCount();
        tgcTableCmode = new ArrayList<int[]>();
        for(int i=0;i<tgcCCount;i++)
            tgcTableCmode.add(new int[2]);
        tgcTableCmodeIndex = jni.LelGetTgcCmodeIndex();

        enhanceLevelCount = LelGetParamArray(EnumMode.MODE_B.ordinal(), CommonId.ParamId.ENHANCEMENT.ordinal()).length;
        enhanceLevel = jni.LelGetImgProcessParam(0);

        float[] depthList = LelGetParamArray(EnumMode.MODE_B.ordinal(), CommonId.ParamId.DEPTH.ordinal());
        allDepth = new Float[depthList.length];
        // Depths are rounded to one decimal: 4.73 becomes round(47.3) / 10 = 4.7.
        for(int i=0;i<depthList.length;i++)
            allDepth[i]=Math.round(depthList[i] * 10.0f) / 10.0f;
        depth = jni.LelGetDepthJNI();

        float[] prfCList = LelGetParamArray(EnumMode.MODE_C.ordinal(), CommonId.ParamId.PRF.ordinal());
        float[] prfPWList = LelGetParamArray(EnumMode.MODE_PW.ordinal(), CommonId.ParamId.PRF.ordinal());
        float[] prfMList = LelGetParamArray(EnumMode.MODE_M.ordinal(), CommonId.ParamId.PRF.ordinal());
        allColorPrf_C = new Float[prfCList.length];
        allColorPrf_PW = new Float[prfPWList.length];
        allColorPrf_M = new Float[prfMList.length];
        for(int i=0;i<prfCList.length;i++)
            allColorPrf_C[i]=prfCList[i];
        for(int i=0;i<prfPWList.length;i++)
            allColorPrf_PW[i]=prfPWList[i];
        for(int i=0;i<prfMList.length;i++)
            allColorPrf_M[i]=prfMList[i];
        // The initial cached PRF is queried with the B-mode value, not C.
        colorPrf = jni.LelGetColorPrf(EnumMode.MODE_B.getValue());

        float[] frameRateBList = jni.LelGetAllFrameRateBmode(100);
        allFrameRateBmode = new Float[frameRateBList.length];
        for(int i=0;i<frameRateBList.length;i++)
            allFrameRateBmode[i]=frameRateBList[i];
        // The B frame-rate menu shows three picks from native's list. Probe types 33, 34 and 35
        // take indices 5 to 7 and need at least eight entries; all others take 2, 4 and 5 and need
        // at least six.
        threeFrameRateBmode = new Float[3];
        if(DeviceConnActivity.uniqueProbe.getProbeType() != 33 && DeviceConnActivity.uniqueProbe.getProbeType() != 34
                && DeviceConnActivity.uniqueProbe.getProbeType() != 35) {
            threeFrameRateBmode[0] = frameRateBList[2];
            threeFrameRateBmode[1] = frameRateBList[4];
            threeFrameRateBmode[2] = frameRateBList[5];
        } else {
            threeFrameRateBmode[0] = frameRateBList[5];
            threeFrameRateBmode[1] = frameRateBList[6];
            threeFrameRateBmode[2] = frameRateBList[7];
        }
        frameRateBmode = jni.LelGetFrameRateBmode();

        float[] frameRateCList = jni.LelGetAllFrameRateCmode(100);
        allFrameRateCmode = new Float[frameRateCList.length];
        for(int i=0;i<frameRateCList.length;i++)
            allFrameRateCmode[i]=frameRateCList[i];
        frameRateCmode = jni.LelGetFrameRateCmode();

        float[] compoundList = LelGetParamArray(EnumMode.MODE_B.ordinal(), CommonId.ParamId.COMPOUND_NUM.ordinal());
        allCompoundNumBmode = new Integer[compoundList.length];
        for(int i=0;i<compoundList.length;i++)
            allCompoundNumBmode[i]=(int) compoundList[i];
        compoundNumBmode = jni.LelGetCompoundNumBmode();

        float[] sensitivityList = LelGetParamArray(EnumMode.MODE_C.ordinal(), CommonId.ParamId.COLOR_SENSITIVITY.ordinal());
        allColorSensitivity = new Integer[sensitivityList.length];
        for(int i=0;i<sensitivityList.length;i++)
            allColorSensitivity[i]=(int) sensitivityList[i];
        colorSensitivity = jni.LelGetColorSensitivity();

        int[] freezeTimerList = jni.LelGetAllFreezeTimer(100);
        allFreezeTimer = new Integer[freezeTimerList.length];
        for(int i=0;i<freezeTimerList.length;i++)
            allFreezeTimer[i]=freezeTimerList[i];
        freezeTimer = jni.LelGetFreezeTimer();

        // The fan flag is reset to off on every property load; nothing else here turns it on.
        fanOn = false;

        float[] cyclePWList = jni.LelGetAllCycleNumPWmode(100);
        allCycleNumPWmode = new Float[cyclePWList.length];
        for(int i=0;i<cyclePWList.length;i++)
            allCycleNumPWmode[i]=cyclePWList[i];
        cycleNumPWmode = jni.LelGetCycleNumPWmode();

        int[] decimationList = jni.LelGetAllDecimationPWmode(100);
        allDecimationPWmode = new Integer[decimationList.length];
        for(int i=0;i<decimationList.length;i++)
            allDecimationPWmode[i]=decimationList[i];
        decimationPWmode = jni.LelGetDecimationPWmode();

        int[] gateList = jni.LelGetAllGatePWmode(100);
        allGatePWmode = new Integer[gateList.length];
        for(int i=0;i<gateList.length;i++)
            allGatePWmode[i]=gateList[i];
        gatePWmode = jni.LelGetGatePWmode();

        int[] ensembleList = jni.LelGetAllEnsemblePWmode(100);
        allEnsemblePWmode = new Integer[ensembleList.length];
        for(int i=0;i<ensembleList.length;i++)
            allEnsemblePWmode[i]=ensembleList[i];
        ensemblePWmode = jni.LelGetEnsemblePWmode();
    }

    /**
     * Reloads only the C or PW PRF list after native changes its PRF options; any other mode or
     * parameter combination does nothing.
     */
    public void refreshParamList(int transmitMode, int paramId) {
        if (transmitMode == EnumMode.MODE_C.ordinal()) {
            if (paramId == CommonId.ParamId.PRF.ordinal()) {
                float[] prfList = LelGetParamArray(transmitMode, paramId);
                allColorPrf_C = new Float[prfList.length];
                for(int i=0;i<prfList.length;i++)
                    allColorPrf_C[i]=prfList[i];
            }
        } else if (transmitMode == EnumMode.MODE_PW.ordinal() && paramId == CommonId.ParamId.PRF.ordinal()) {
            float[] prfList = LelGetParamArray(transmitMode, paramId);
            allColorPrf_PW = new Float[prfList.length];
            for(int i=0;i<prfList.length;i++)
                allColorPrf_PW[i]=prfList[i];
        }
    }

    private void reverse(Float[] array) {
        int end = array.length - 1;
        for (int start = 0; start < end; start++, end--) {
            float temp = array[end];
            array[end] = array[start];
            array[start] = temp;
        }
    }

    public void setProbe() throws IOException {
        // Needs loadProbeProperties_V first: r and element come from there, and with r still 0 the
        // linear branch is always taken.
        mUIFeature = new UIFeature(getRealProbeType());
        // The radius picks the geometry branch: 0 is linear, exactly 60 and the range above 10 up
        // to 20 are convex groups, and anything else falls into the last branch. For example r =
        // 15 sets depth 6.3 and probeId 70, or 32838 when native's real type is 32838.
        if (r == 0.0f) {
            setDepth(4.7f);
            imageHeight = 512;
            colorPersistence = 2;
            cMaxFlowSpeed = 27.5f;
            if (jni.LelGetProbeTypeJNI(true) == 32841)
                probeId = 32841;
            else
                probeId = 73;
            cRawImageHeight = cLinearRawImageHeight;
        } else if (r == 60.0f) {
            setDepth(18.9f);
            imageHeight = 512;
            colorPersistence = 4;
            cMaxFlowSpeed = 13.86f;
            probeId = 71;
            cRawImageHeight = cConvexRawImageHeight;
            // Convex probes store half of native's probe angle as theta; the linear branch leaves
            // theta unchanged.
            theta = jni.LelGetParam(0, CommonId.ParamId.PROBE_ANGLE.ordinal()) / 2.0f;
        } else if (r <= 20.0f && r > 10.0f) {
            setDepth(6.3f);
            imageHeight = 512;
            colorPersistence = 4;
            cMaxFlowSpeed = 13.86f;
            if (jni.LelGetProbeTypeJNI(true) == 32838)
                probeId = 32838;
            else
                probeId = 70;
            cRawImageHeight = cConvexRawImageHeight;
            theta = jni.LelGetParam(0, CommonId.ParamId.PROBE_ANGLE.ordinal()) / 2.0f;
        } else {
            setDepth(6.3f);
            imageHeight = 512;
            colorPersistence = 4;
            cMaxFlowSpeed = 13.86f;
            probeId = 87;
            cRawImageHeight = cConvexRawImageHeight;
            theta = jni.LelGetParam(0, CommonId.ParamId.PROBE_ANGLE.ordinal()) / 2.0f;
        }
        cRawImagePixCount = cRawImageHeight * cRawImageWidth;
        // Called after setDepth so that the new baseCount is seen and the width recomputed for
        // this probe.
        imageWidth = getImageWidthPx();
        grayMapCount = jni.getGrayMapCount();
        // The ROI starts as the full image, from (0,0) to (imageWidth, imageHeight).
        roiXPx = 0;
        roiYPx = 0;
        roiX2Px = imageWidth;
        roiY2Px = imageHeight;
        // The M-mode line starts near the centre: 128 elements give 128 / 2 - 1 = 63.
        scanlineMmode = element / 2 - 1;
    }

    public void resetCProbe() {
        // Snapshots native's current voltage level into voltageLevel_pre.
        voltageLevel_pre = jni.LelGetVoltageLevel();
    }

    // copies the assets folder tree into workdir, the bundled FEBE.db is stored as FEBE_2.db
    private void unpackAsset(String path) {
        // Recursive over the asset tree; an empty path lists the asset root, and an empty listing
        // ends that branch.
        String[] names = null;
        try {
            names = assetManager.list(path);
        } catch (IOException e) {
        }
        if (names.length < 1)
            return;
        // Subfolders are recreated under workdir before their files are written.
        if (!path.isEmpty())
            new File(workdir + "/" + path).mkdirs();
        for (String name : names) {
            try {
                String target;
                // Matching uses contains, so any asset name containing FEBE.db is written as
                // FEBE_2.db.
                if (name.contains("FEBE.db"))
                    target = "FEBE_2.db";
                else
                    target = name;
                InputStream in;
                File file;
                if (path.isEmpty()) {
                    in = assetManager.open(name);
                    file = new File(workdir, target);
                } else {
                    in = assetManager.open(path + "/" + name);
                    file = new File(workdir + "/" + path, target);
                }
                // Each asset fully overwrites any existing file of the same name in workdir.
                OutputStream out = new FileOutputStream(file);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                // opening a directory fails, so descend into it
                if (!name.equals("images") && !name.equals("sounds") && !name.equals("webkit")) {
                    if (path.isEmpty())
                        unpackAsset(name);
                    else
                        unpackAsset(path + "/" + name);
                }
            }
        }
    }

    private void setiofile() throws IOException {
        byte[] buffer = new byte[638464];
        String path = CommonUtils.getLelStoragePath() + "/mycc_cine_2.jpg";
        File file = new File(path);
        if (file.exists()) {
            file.length();
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            for (int i = 0; i < 800; i++) {
                out.write(buffer);
                out.flush();
            }
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Copies in 16 KiB chunks until end of stream; closing both streams is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * return battery percentage
     *
     * @return battery percentage
     */
    @Override
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * return temperature key by system
     *
     * @return temperature degree
     */
    @Override
    public Integer getTemperature() {
        return temperature;
    }

    @Override
    public void setFanLowerTemperature(int celsiusDegree) {
        jni.LelSetFanLowerTemperature(celsiusDegree);
    }

    @Override
    public void setFanUpperTemperature(int celsiusDegree) {
        jni.LelSetFanUpperTemperature(celsiusDegree);
    }

    @Override
    public Frame getFrameFromCineBuffer(int index) {
        Frame frame = null;
        // Frames are served only when the cached live flag is false and the index is below the
        // buffer size. Any exception from the lookup, such as a negative index, yields null just
        // like the guard failing.
        if (!isLive && index < cineBuffer.size()) {
            try {
                frame = cineBuffer.get(index);
            } catch (Exception e) {
            }
        }
        return frame;
    }

    @Override
    public int getCineBufferSize() {
        // Native's maximum cine frame count; the constructor uses it to size cineBuffer.
        return jni.LelGetMaxCinebuffer();
    }

    @Override
    public float getOriginXPx() {
        return jni.getOriginXPx();
    }

    @Override
    public float getOriginYPx() {
        return jni.getOriginYPx();
    }

    @Override
    public float getRPx() {
        return jni.getRPx();
    }

    @Override
    public float getRatioPx() {
        return jni.getRatioPx();
    }

    @Override
    public float getTheta() {
        // Half of native's probe angle for convex probes, set by setProbe; it stays 0 for the
        // linear branch.
        return theta;
    }

    @Override
    public void startScan() {
        // Starting is a no-op while native already reports live scanning, so repeated calls do not
        // restart acquisition.
        isLive = jni.LelIsModeLiveJNI();
        if (isLive)
            return;
        jni.LelStartJNI();
    }

    @Override
    public void stopScan() {
        jni.LelStopJNI();
        // The live flag is re-read after stopping rather than assumed false, so
        // getFrameFromCineBuffer only opens once native confirms it has stopped.
        isLive = jni.LelIsModeLiveJNI();
    }

    @Override
    public void ConnectProbe(int port, byte type, boolean isReconnect, int timeout) {
        // Connecting is refused while native is scanning live.
        isLive = jni.LelIsModeLiveJNI();
        if (isLive)
            return;
        jni.LelConnectJNI(port, type, isReconnect, timeout);
    }

    @Override
    public EnumMode getMode() {
        return mode;
    }

    @Override
    public void setMode(EnumMode mode) {
        // Only the Java-side mode; native's mode changes through the switchTo methods, and the two
        // can differ.
        this.mode = mode;
    }

    @Override
    public float getFPS() {
        fps = jni.LelGetFPS();
        return fps;
    }

    @Override
    public int checkBatteryCurrentLevel() {
        return jni.LelCheckBatteryCurrentLevel();
    }

    @Override
    public int checkCurrentTemperature() {
        return jni.LelCheckCurrentTemperature();
    }

    @Override
    public void setLinearRoiData(float x, float y, float x2, float y2, float angleTan) {
        // Pixel coordinates are rounded for the Java copies, while native receives the unrounded
        // floats.
        roiXPx = Math.round(x);
        roiYPx = Math.round(y);
        roiX2Px = Math.round(x2);
        roiY2Px = Math.round(y2);
        roiAngleTan = angleTan;
        jni.LelSetLinearRoiData(x, y, x2, y2, angleTan);
    }

    @Override
    public void setConvexRoiData(float startR, float endR, float startTheta, float endTheta) {
        // The radii are rounded for the Java copies; native gets the exact floats and angles.
        roiStartRPx = Math.round(startR);
        roiEndRPx = Math.round(endR);
        roiStartTheta = startTheta;
        roiEndTheta = endTheta;
        jni.LelSetConvexRoiData(startR, endR, startTheta, endTheta);
    }

    /**
     * Converts Celsius to a 16-bit scaled value: (C + 273.15) × 65536 / 503.975, rounded. For
     * example 25 °C gives 298.15 × 65536 / 503.975 ≈ 38770.9, which rounds to 38771.
     */
    public int mapTempDegreeToReg(int value) {
        return (int) Math.round(((value + 273.15) * 256 * 256) / 503.975);
    }

    @Override
    public void switchToDefaultMode() {
        mode = EnumMode.MODE_B;
    }

    @Override
    public void setThrottleStopTemperature(int celsiusDegree) {
        // Stored only on the Java side; no native call is made.
        throttleStopTemperature = celsiusDegree;
    }

    @Override
    public int getThrottleStopTemperature() {
        return throttleStopTemperature;
    }

    @Override
    public void setThrottleHalfTemperature(int celsiusDegree) {
        throttleHalfTemperature = celsiusDegree;
    }

    @Override
    public int getThrottleHalfTemperature() {
        return throttleHalfTemperature;
    }

    @Override
    public int getFpgaRev() {
        return fpgaRev;
    }

    @Override
    public Float[] getAllFrameRateBmode() {
        // Returns the three-entry subset picked in loadProbeProperties_V, not the full native list
        // held in allFrameRateBmode.
        return threeFrameRateBmode;
    }

    @Override
    public float getFrameRateBmode() {
        frameRateBmode = jni.LelGetFrameRateBmode();
        return frameRateBmode;
    }

    @Override
    public void setFrameRateBmode(float frameRate) {
        // The cache takes the requested rate before native applies it; getFrameRateBmode later
        // returns native's value.
        frameRateBmode=frameRate;
        jni.LelSetFrameRateBmode(frameRate);
    }

    @Override
    public Float[] getAllFrameRateCmode() {
        return allFrameRateCmode;
    }

    @Override
    public float getFrameRateCmode() {
        frameRateCmode = jni.LelGetFrameRateCmode();
        return frameRateCmode;
    }

    @Override
    public void setFrameRateCmode(float frameRate) {
        frameRateCmode = frameRate;
        jni.LelSetFrameRateCmode(frameRate);
    }

    @Override
    public Integer[] getAllCompoundNumBmode() {
        return allCompoundNumBmode;
    }

    @Override
    public int getCompoundNumBmode() {
        compoundNumBmode = jni.LelGetCompoundNumBmode();
        return compoundNumBmode;
    }

    @Override
    public void setCompoundNumBmode(int cNum) {
        compoundNumBmode=cNum;
        jni.LelSetCompoundNumBmode(cNum);
    }

    @Override
    public void setDepth(Float depth) {

        if (this.depth == depth ) return;
        // Native returns a new base count for the depth, which getImageWidthPx uses to know that
        // the image width must be recomputed.
        baseCount=jni.LelSetDepthJNI(depth);
        this.depth = depth;
    }

    @Override
    public void setFreq(int mode, Float freq) {
        jni.LelSetFreq(mode, freq);
        if (mode == EnumMode.MODE_B.getValue()) {
            // Which B field is updated depends on the cached focus method from the last
            // setFocusBmode or getFocusBmode, not on a fresh native query. A plane-wave change
            // updates both freqB and freqB_PlaneWave.
            if( beamform  == EnumMethod.HarmonicFocus.getValue())
                freqB_Harmonic = freq;
            else
                freqB = freq;
            if (beamform== EnumMethod.PlaneWave.getValue()) {
                freqB_PlaneWave = freq;
            }
        } else if (mode == EnumMode.MODE_C.getValue())
            freqC = freq;
        else if (mode == EnumMode.MODE_PW.getValue())
            freqPW = freq;
    }

    @Override
    public Float getCycleNumPWmode() {
        cycleNumPWmode=jni.LelGetCycleNumPWmode();
        return cycleNumPWmode;
    }

    @Override
    public void setCycleNumPWmode(Float cyclePW) {
        cycleNumPWmode=cyclePW;
        jni.LelSetCycleNumPWmode(cyclePW);
    }

    @Override
    public Float[] getAllCycleNumPWmode() {
        return allCycleNumPWmode;
    }

    @Override
    public Integer[] getAllDecimationPWmode() {
        return allDecimationPWmode;
    }

    @Override
    public int getDecimationPWmode() {
        decimationPWmode=jni.LelGetDecimationPWmode();
        return decimationPWmode;
    }

    @Override
    public void setDecimationPWmode(int deciPW) {
        decimationPWmode=deciPW;
        jni.LelSetDecimationPWmode(deciPW);
    }

    private Integer[] allGatePWmode;

    @Override
    public Integer[] getAllGatePWmode() {
        return allGatePWmode;
    }

    public int gatePWmode;
    @Override
    public int getGatePWmode() {
        gatePWmode=jni.LelGetGatePWmode();
        return gatePWmode;
    }

    @Override
    public void setGatePWmode(int gatePW) {
        gatePWmode=gatePW;
        jni.LelSetGatePWmode(gatePW);
    }

    @Override
    public Integer[] getAllEnsemblePWmode() {
        return allEnsemblePWmode;
    }

    @Override
    public int getEnsemblePWmode() {
        ensemblePWmode=jni.LelGetEnsemblePWmode();
        return ensemblePWmode;
    }

    @Override
    public void setEnsemblePWmode(int ensemblePW) {
        ensemblePWmode=ensemblePW;
        jni.LelSetEnsemblePWmode(ensemblePW);
    }

    @Override
    public Integer[] getAllBaselinePWmode() {
        // Built fresh from native on each call (up to 200 entries requested) rather than cached.
        int[] all = jni.LelGetAllBaselinePWmode(200);
        Integer[] allB=new Integer[all.length];
        for(int i=0;i<all.length;i++)
            allB[i]=all[i];

        return allB;
    }

    int baselinePW = -1;
    @Override
    public int getBaselinePWmode() {
        baselinePW=jni.LelGetBaselinePWmode();
        return baselinePW;
    }

    @Override
    public int getAutoBaselinePWmode() {
        return jni.LelGetAutoBaselinePWmode();
    }

    @Override
    public boolean getDmmReversePWmode() {
        return jni.LelGetDmmReversePWmode();
    }

    @Override
    public void setBaselinePWmode(int position) {
        baselinePW=position;
        jni.LelSetBaselinePWmode(position);
    }

    private int scanLinePWmode;
    private int startSamplePWmode;
    @Override
    public float getScanLinePWmode() {
        // Returns native's fractional position and caches it as a line index of element ×
        // fraction, so 0.5 on 128 elements caches 64.
        float mode = jni.LelGetScanlinePWmode();
        scanLinePWmode = (int)(element * mode);
        return mode;
    }

    @Override
    public void setScanLinePWmode(float mode) {
        // Clamps to 0..1 and stores (element - 1) × fraction as the index; native gets the clamped
        // fraction itself.
        if(mode < 0)
            mode = 0f;

        if(mode > 1)
            mode = 1f;

        scanLinePWmode = (int)((element - 1) * mode);
        jni.LelSetScanlinePWmode(mode);
    }

    @Override
    public void setPWReverse(boolean isReverse) {
        reversePW=isReverse;
        jni.LelSetPWReverse(isReverse);
    }

    @Override
    public boolean getPWReverse() {
        reversePW = jni.LelGetPWReverse();
        return reversePW;
    }

    @Override
    public void setBMirror2(boolean isReverse) {
        jni.LelSetBMirror2(isReverse);
    }

    @Override
    public boolean getBMirror2() {
        return jni.LelGetBMirror2();
    }

    @Override
    public void setPWGateAngle(int angle) {
        jni.LelSetPWGateAngle(angle);
    }

    @Override
    public int getPWGateAngle() {
        return jni.LelGetPWGateAngle();
    }

    @Override
    public Integer[] getPWAllWallFilter() {
        return pw_wallfilter;
    }

    @Override
    public void setPWWallFilter(int transmitMode, int paramId, float level) {
        // Writes through the generic parameter path and caches the level in pwWallFilter.
        LelSetParam(transmitMode, paramId, level);
        pwWallFilter = level;
    }

    @Override
    public float getPWWallFilter(int transmitMode, int paramId) {
        pwWallFilter = LelGetParam(transmitMode, paramId);
        return pwWallFilter;
    }

    @Override
    public void setThrottleHalfTemperature(int transmitMode, int paramId, float value) {
        // Despite the name, writes whichever generic parameter the ids select; the stored throttle
        // fields are untouched.
        LelSetParam(transmitMode,paramId,value);
    }

    @Override
    public float getThrottleHalfTemperature(int transmitMode, int paramId) {
        return LelGetParam(transmitMode,paramId);
    }

    @Override
    public int getFeatureType() {
        return jni.LelGetFeatureType();
    }

    @Override
    public boolean getDICOMFeatureType(String name) {
        return jni.LelGetDICOMFeatureType(name);
    }

    private float depthPercentagePWmode;

    @Override
    public void setDepthPWmode(float s) {
        depthPercentagePWmode=s;
        jni.LelSetDepthPWmode(s);
    }

    private int SendDICOMServerFileCount = 0;

    @Override
    public void resetDICOM(String path) {
        // Resets native's DICOM state and the local export counter together, and clears both
        // persisted export keys so the saved count restarts from 0.
        jni.LelResetDICOM(path);
        SendDICOMServerFileCount = 0;
        PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_total_num");
        PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_path");
    }

    @Override
    public int resetDICOMSCU(String remote_ip,int port,String AE_SCU,String AE_SCP) {
        return jni.LelResetDICOMSCU(remote_ip,port,AE_SCU,AE_SCP);
    }

    @Override
    public int sendECHORequest() {
        return jni.LelSendECHORequest();
    }

    @Override
    public int sendSTORERequest(String path) {
        return jni.LelSendSTORERequest(path);
    }

    @Override
    public int sendFINDequest(String []patient_info) {
        return jni.LelSendFINDRequest(patient_info);
    }

    @Override
    public int getWorkListTotalPatientNum() {
        return jni.LelGetWorkListTotalPatientNum();
    }

    @Override
    public String getDicomSCULastError(){
        return jni.LelGetDicomSCULastError();
    }

    @Override
    public void closeDICOMSCU() {
        jni.LelCloseDICOMSCU();
    }

    @Override
    public String getWorkList(int idx,int part) {
        return jni.LelGetWorkList(idx,part);
    }

    @Override
    public void setGainCtrl(boolean test) {
        // Stored as 1 or 0 after native is told.
        jni.LelSetGainCtrl(test);
        gainCtrl = test ? 1 : 0;
    }

    @Override
    public void setByPwr(boolean test) {
        jni.LelSetByPwr(test);
        ByPwr = test ? 1 : 0;
    }

    private int sampleNum;

    @Override
    public int getSampleNum() {
        sampleNum=jni.LelGetSampleNum();
        return sampleNum;
    }

    @Override
    public float getDepthPercentagePWmode() {
        depthPercentagePWmode=jni.LelGetDepthPercentagePWmode();
        return depthPercentagePWmode;
    }

    @Override
    public void switchToBMode() {
        jni.LelSwitchToBModeJNI();
    }

    @Override
    public void switchToMMode() {
        jni.LelSwitchToMModeJNI();
    }

    @Override
    public void switchToCMode() {
        jni.LelSwitchToCModeJNI();
    }

    @Override
    public void switchToPwMode() {
        jni.LelSwitchToPwModeJNI();
    }

    @Override
    public void switchToPdMode() {
        jni.LelSwitchToPdModeJNI();
    }

    @Override
    public void LelCloseFileIO() {
        jni.LelCloseFileIO();
    }

    @Override
    public void LelTerminationJNI() {
        jni.LelTerminationJNI();
    }

    @Override
    public void LelResetCinebuffer() {
        jni.LelResetCinebuffer();
    }

    @Override
    public int LelGetMode() {
        return jni.LelGetMode();
    }

    @Override
    public void LelSetEnhancementType(int mode) {
        jni.LelSetEnhancementType(mode);
    }

    @Override
    public int getDstWidthPx(int count){
        return jni.getDstWidthPx(count);
    }

    @Override
    public int LelGetCineWidth(int base_count){
        return jni.LelGetCineWidth(base_count);
    }

    @Override
    public int LelGetDisplayBufferWidthWithZoomJNI(){
        return jni.LelGetDisplayBufferWidthWithZoomJNI();
    }

    @Override
    public String LelGetMotionSensorData(int setTimes){
        return jni.LelGetMotionSensorData(setTimes);
    }

    @Override
    public int LelGetDisplayBufferHeightWithZoomJNI(){
        return jni.LelGetDisplayBufferHeightWithZoomJNI();
    }

    @Override
    public void LelGetDisplayBufferWithZoomJNI(Bitmap outBitmap){
        jni.LelGetDisplayBufferWithZoomJNI(outBitmap);
    }

    @Override
    public byte[] LelGetRawImageB(){
        return jni.LelGetRawImageB();
    }

    @Override
    public int LelGetPWBufferMax(){
        return jni.LelGetPWBufferMax();
    }

    @Override
    public int LelGetMBufferMax(){
        return jni.LelGetMBufferMax();
    }

    @Override
    public int LelGetPWbufferImage(Bitmap outBitmap){
        return jni.LelGetPWbufferImage(outBitmap);
    }

    @Override
    public float[] LelGetPWMeasureValuesRealTime(){
        return jni.LelGetPWMeasureValuesRealTime();
    }

    @Override
    public int LelgetPWbufferSize(){
        return jni.getPWbufferSize();
    }

    boolean autoEnvelopPW=false;
    boolean autoMeasurePW=false;

    @Override
    public void LelopenPWRealTimeEnvelopeLine(boolean onEnv){
        autoEnvelopPW=onEnv;
        // The second argument is always true; the flag is cached in autoEnvelopPW.
        jni.openPWRealTimeEnvelopeLine(onEnv, true);
    }

    @Override
    public boolean LelGetPWEnvImage(Bitmap bitmap, int depthMax, boolean freeze) {
        // Always renders the PW envelope from index 0 up to native's PW buffer maximum.
        return  jni.LelGetPWEnvImage( depthMax,0,LelGetPWBufferMax(), bitmap, freeze);
    }

    @Override
    public float LelGetPWMaxSpeed(){
        return jni.LelGetPWMaxSpeed();
    }

    @Override
    public int LelGetPWFPS(){
            return jni.LelGetPWFPS();
    }

    @Override
    public void LelGetCinebufferImage(int targetIndex, Bitmap bitmap, boolean isForExport){
        jni.LelGetCinebufferImage(targetIndex, bitmap, isForExport);
    }

    @Override
    public float LelGetSystemInfo(int type){
        return jni.LelGetSystemInfo(type);
    }

    public void setDoCmodeFocus(boolean test) {
        jni.LelSetDoCmodeFocus(test);
    }

    public boolean IsScanLine256_first_on() {
        return mbScanLine256_first_on;
    }

    public void setLabTest(boolean test) {
        jni.LelSetLabTest(test);
    }

    public boolean getLabTest () {
        return jni.LelGetLabTest();
    }

    public void setLabStart(boolean test) {
        jni.LelSetLabStart(test);
    }

    public boolean getLabStart () {
        return jni.LelGetLabStart();
    }

    public String getLabData () {
        return LelJNI.LelGetLabData();
    }

    public boolean LelSetLicense() {
        return jni.LelSetLicense();
    }

    public boolean getDoNotFPGAUpgrade(){
        return jni.LelGetDoNotFPGAUpgrade();
    }

    public void ResetTableLoad(){
        jni.LelResetTableLoad();
    }

    public boolean LelResetProbeFPGA(){
        return jni.LelResetProbeFPGA();
    }

    public boolean ResetCC3200(String ssid){
        return jni.ResetCC3200(ssid);
    }

    @Override
    public void setDoNotFPGAUpgrade(boolean value){
        jni.LelSetDoNotFPGAUpgrade(value);
    }

    @Override
    public int LelGetWiFiChannel(){
        return jni.LelGetWiFiChannel();
    }

    @Override
    public boolean LelSetWiFiChannel(int value){
        return jni.LelSetWiFiChannel(value);
    }

    @Override
    public void LelSetDICOM(Bitmap input,String[] param,int page_size,int one_or_inf_page,String savepathdir){
        jni.LelSetDICOM(input,param,page_size,one_or_inf_page,savepathdir);

        // The count is bumped and persisted only for calls with page_size 0 and one_or_inf_page of
        // at least 1. Both branches do the same thing, so a single-page and a multi-page finish
        // each count as one file, and the path of the most recent file is saved.
        if((one_or_inf_page == 1) && (page_size == 0))
        {
            SendDICOMServerFileCount++;
            PrefrenceData.getInstance().saveDICOMExportFeature(Integer.toString(SendDICOMServerFileCount), "dicom_export_file_total_num");
            PrefrenceData.getInstance().saveDICOMExportFeature(savepathdir, "dicom_export_file_path");
        }
        else if((one_or_inf_page > 1) && (page_size == 0))
        {
            SendDICOMServerFileCount++;
            PrefrenceData.getInstance().saveDICOMExportFeature(Integer.toString(SendDICOMServerFileCount), "dicom_export_file_total_num");
            PrefrenceData.getInstance().saveDICOMExportFeature(savepathdir, "dicom_export_file_path");
        }
    }

    @Override
    public String LelGetDicomPixelSpacing(float input,int page_size ,int one_or_inf_page,int width, int height){
        return jni.LelGetDicomPixelSpacing(input,page_size,one_or_inf_page,width,height);
    }

    @Override
    public int LelFpgaSpiTrigger(){
        return jni.LelFpgaSpiTrigger();
    }

    @Override
    public int LelFpgaSpiProgress(){
        return jni.LelFpgaSpiProgress();
    }

    @Override
    public int LelFpgaSpiCurrentFPGARev(){
        return jni.LelFpgaSpiCurrentFPGARev();
    }

    @Override
    public int LelFpgaSpiUpdateFPGARev(){
        return jni.LelFpgaSpiUpdateFPGARev();
    }

    @Override
    public boolean LelFpgaSpiCheckGoldenLoaded(){
        return jni.LelFpgaSpiCheckGoldenLoaded();
    }

    public int LelGetWiFiFWUpgradeResult(){
        return jni.LelGetWiFiFWUpgradeResult();
    }

    public boolean[] loadProbeFeatures() {
        // Mode -1 asks native for the feature table that applies across modes; any value above 0
        // turns the matching flag on.
        float[] allow = LelGetParamArray(-1, CommonId.ParamId.FEATURE_TYPE_ARRAY.ordinal());

        for (int i = 0; i < allow.length; i++) {
            if (allow[i] > 0) {
                featureEnable[i] = true;
            } else {
                featureEnable[i] = false;
            }
        }

        return featureEnable;
    }

    @Override
    public void LelReleaseJniRes() {
        // Listeners are unregistered while jni is still valid; setSystemListener(null) forwards
        // null without re-initializing native.
        setScanListener(null);
        setInfoListener(null);
        setSystemListener(null);
        systemListener = null;
        // On a second call jni is already null, so only the listener fields are cleared.
        if(jni == null) return;

        // File IO is closed before native is terminated, and the static handle is then cleared for
        // every instance.
        LelCloseFileIO();
        LelTerminationJNI();
        jni = null;

        // A pending exit countdown is cancelled so it cannot fire after the native side is gone.
        if (mAppHandler != null) {
            mAppHandler.removeCallbacks(runnableExitAll);
            mAppHandler = null;
        }
    }

    /**
     * Register access by width: 1, 2 or 4 bytes per call.
     */
    @Override
    public int getByte(int Reg) {
        return jni.GetRegData(Reg, 1);
    }

    @Override
    public int getWord(int Reg) {
        return jni.GetRegData(Reg, 2);
    }

    @Override
    public long getDw(int Reg) {
        return jni.GetRegData(Reg, 4);
    }

    @Override
    public boolean setByte(int Reg, int byteValue) {
        return jni.SetRegData(Reg, 1, byteValue);
    }

    @Override
    public boolean setWord(int Reg, int byteValue) {
        return jni.SetRegData(Reg, 2, byteValue);
    }

    @Override
    public boolean setDw(int Reg, int byteValue) {
        return jni.SetRegData(Reg, 4, byteValue);
    }

    public void setSSID(String value) {
        ssid = value;
    }

    @Override
    public int getProbeType() {
        // Passing false returns the probe type used for the preset switch; passing true returns
        // the real type, which some branches compare against separate values.
        return jni.LelGetProbeTypeJNI(false);
    }

    @Override
    public int getRealProbeType() {

        return jni.LelGetProbeTypeJNI(true);
    }

    // the table lists B, B harmonic, C and PW rx frequencies one after another;
    // a section ends where the value drops or a negative separator appears
    private void splitRxFreqArray(float[] param) {
        // Splits one native table into the B, B-harmonic, C and PW rx frequency lists. Each
        // section start is recorded as the index after a separator. Each length subtracts one for
        // a separator slot in front of the next section, when there is one. Example {2,3,4,-1,3,5,-1,6,7,-1,4,5}:
        // the starts are 4, 7 and 10, and the lengths are 3, 2, 2 and 2.
        int MODE_B_First = 0, MODE_C_First = 0, MODE_PW_First = 0,
                B_length=0,B_Harmonic_length=0,C_length=0,PW_length=0;
        for(int i=0;i<param.length-1;i++) {
           if((param[i + 1] < param[i]) || (param[i + 1] < 0) ) {
                if(param[i+1]<0) {
                    if (MODE_B_First == 0) {
                        MODE_B_First = (i + 1) + 1;
                    }else if(MODE_C_First ==0)
                        MODE_C_First=(i + 1) + 1;
                    else
                        MODE_PW_First=(i + 1) + 1;
                    // Steps past the separator slot so the next comparison starts inside the new
                    // section.
                    i++;
                }else {
                    // A plain descent with no separator also starts a section: {2,3,4,3,5} sets
                    // the B start to 3 with no separator slot, so B keeps all three values.
                    if (MODE_B_First == 0) {
                        MODE_B_First = i + 1;
                    }else if(MODE_C_First ==0)
                        MODE_C_First=i + 1;
                    else
                        MODE_PW_First=i + 1;
                }
            }
        }
        // This needs exactly three boundaries. With fewer, a start stays 0 and the length
        // computation below throws. With more, only the last one is kept as
        // the PW start.
        B_length=MODE_B_First-(param[MODE_B_First-1]<0 ? 1 : 0);
        B_Harmonic_length=MODE_C_First-MODE_B_First-(param[MODE_C_First-1]<0 ? 1 : 0);
        C_length=MODE_PW_First-MODE_C_First-(param[MODE_PW_First-1]<0 ? 1 : 0);
        PW_length=param.length-MODE_PW_First;

        allRxFreqB= new Float[B_length];
        allRxFreqB_Harmonic= new Float[B_Harmonic_length];
        allRxFreqC=new Float[C_length];
        allRxFreqPW=new Float[PW_length];

        for(int i=0;i<B_length;i++)
            allRxFreqB[i]=param[i];

        for(int i=0;i<B_Harmonic_length;i++)
            allRxFreqB_Harmonic[i]=param[MODE_B_First+i];

        for(int i=0;i<C_length;i++)
            allRxFreqC[i]=param[MODE_C_First+i];

        for(int i=0;i<PW_length;i++)
            allRxFreqPW[i]=param[MODE_PW_First+i];
    }

    @Override
    public int insertPresetInfoIntoDB(SetInfo setInfo)
    {
        // A positive result means the row was inserted; the option list is then rebuilt from
        // native so counts and lookups include the new preset. preSetOptions must already exist.
        int isok = jni.LelSQLInsertPreset(setInfo.settingId ,setInfo.Name_title ,setInfo.Name_icon_file);
        Log.i("QQ,04", isok + "");
        if(isok>0)
        {
            Log.i("QQ,03","run");
            String[] option = jni.LelGetPresetOptions();
            preSetOptions.Init(jni.LelGetProbeTypeJNI(true),option);
            return isok;
        }else
            return isok;
    }

    @Override
    public boolean deletePresetFromDB(int setting_id)
    {
        // On success the cached option list is rebuilt from native so the deleted preset
        // disappears from lookups.
        boolean isSuccess = jni.LelSQLDeletePreset(setting_id);
        if(isSuccess) {
            String[] option = jni.LelGetPresetOptions();
            preSetOptions.Init(jni.LelGetProbeTypeJNI(true), option);
            return isSuccess;
        }else
            return isSuccess;
    }

    /**
     * Builds the preset list lazily, once per instance. Three real probe types are remapped to
     * others before Init; later rebuilds by insert and delete use the unmapped real type.
     */
    private void Init_preSetOptions()
    {
        if(preSetOptions == null) {
            int probeId = jni.LelGetProbeTypeJNI(true);
            String[] option = jni.LelGetPresetOptions();
            preSetOptions = new PreSettings();
            if(probeId == 0x57)
            {
                probeId = 0x46;
            }
            else if(probeId == 0x147)
            {
                probeId = 0x43;
            }
            else if(probeId == 0x149)
            {
                probeId = 0x49;
            }
            preSetOptions.Init(probeId,option);
        }
    }

    @Override
    public int getNewSettingId() {
        Init_preSetOptions();
        return preSetOptions.getNewSettingId();
    }

    @Override
    public int getPresetCount() {
        Init_preSetOptions();
        return preSetOptions.getInfoCount();
    }

    @Override
    public SetInfo getPresetInfo(int idx) {
        Init_preSetOptions();
        return preSetOptions.getSetInfo(idx);
    }

    @Override
    public String applyLelDefaultSetting() {
        // Picks a default setting id and preset id from the probe type. For some types the real
        // type selects a different pair, for example type 70 with real type 32838 uses 804600 for
        // both. Unknown types use 47100 and 4700.
        int retSettingId, retPresetId, probeType = jni.LelGetProbeTypeJNI(false);
        switch (probeType)
        {
            case 33:
                retSettingId = retPresetId = 2104;
                break;
            case 34:
                retSettingId = retPresetId = 2204;
                break;
            case 35:
                retSettingId = retPresetId = 2304;
                break;
            case 66:
                if(jni.LelGetProbeTypeJNI(true) == 32834)
                    retSettingId = retPresetId = 804200;
                else
                    retSettingId = retPresetId = 4200;
                break;
            case 67:
                if(jni.LelGetProbeTypeJNI(true) == 32835)
                    retSettingId = retPresetId = 804300;
                else
                {
                    retSettingId = 43100;
                    retPresetId = 4300;
                }
                break;
            case 69:
                retSettingId = 45104;
                retPresetId = 4504;
                break;
            case 70:
                if(jni.LelGetProbeTypeJNI(true) == 32838)
                    retSettingId = retPresetId = 804600;
                else
                {
                    retSettingId = 46100;
                    retPresetId = 4600;
                }
                break;
            case 72:
                retSettingId = retPresetId = 4817;
                break;
            case 73:
                if(jni.LelGetProbeTypeJNI(true) == 32841)
                    retSettingId = retPresetId = 804900;
                else
                {
                    retSettingId = 49117;
                    retPresetId = 4917;
                }
                break;
            case 81:
                retSettingId = retPresetId = 5117;
                break;
            case 87:
                retSettingId = 46100;
                retPresetId = 4600;
                break;
            case 1089:
                retSettingId = 44100;
                retPresetId = 4400;
                break;
            case 1281:
                retSettingId = 50117;
                retPresetId = 5017;
                break;
            default:
                retSettingId = 47100;
                retPresetId = 4700;
                break;
        }
        // The preset list must exist before setProbeByPresetID dereferences preSetOptions.
        Init_preSetOptions();
        setProbeByPresetID(retSettingId);
        String PRESET_NAME;
        int counts = getPresetCount();
        PRESET_NAME = "";
        // The title comes from the last entry with a matching setting id whose part id does not
        // end in 80. If none matches, the title is empty and the result is just the preset id
        // followed by a comma.
        for(int i=0;i < counts;i++) {
            if((getPresetInfo(i).settingId == retSettingId) && ((getPresetInfo(i).partId % 100) != 80)) {
                PRESET_NAME = getPresetInfo(i).Name_title;
            }
        }
        Log.d(LelJNI.DEBUG_TAG + " applyLelDefaultSetting", "settingId:" + retSettingId + ", presetId:" + retPresetId + ", title:" + PRESET_NAME);
        // Returned as "presetId,title", for example "2104," followed by the title for probe type
        // 33.
        return retPresetId + "," + PRESET_NAME;
    }

    @Override
    public boolean setProbeByPresetIdx(int idx) {
        // Requires preSetOptions to exist already, since unlike getPresetId this does not build
        // it.
        int preset_id = preSetOptions.getSetInfo(idx).settingId;
        return setProbeByPresetID(preset_id);
    }

    @Override
    public int getPresetId(int idx) {
        Init_preSetOptions();
        return preSetOptions.getSetInfo(idx).settingId;
    }

    private boolean isConvexTHI(){
        int probeId=this.getProbeType();
        return probeId == 67 ||
                probeId == 66 ||
                probeId == 1089 ||
                probeId == 69;
    }

    private boolean isLinear(){
        int probeId = this.getProbeType();
        return probeId== 72 ||
                probeId== 73 ||
                probeId== 1281 ||
                probeId== 329;
    }

    public boolean setProbeByPresetID(final int presetId) {
        // Recorded first so isCarotid reflects this preset even if a later step throws.
        presetIdNow = presetId;
        float[] parArray;
        // A zero reconnect status loads the preset's stored parameters from the database.
        // Otherwise the parameters native saved for reconnection are used, and a null array leaves
        // the previously parsed paras in place.
        int lelGetParam = (int) jni.LelGetParam(0, CommonId.ParamId.APP_STATUS_RECONNECT.ordinal());
        if (lelGetParam == 0) {
            parArray = jni.LelGetSettingParams(presetId);
            preSetOptions.DB_SettingsParas(parArray);
        } else {
            parArray = jni.LelGetParamArray(0, CommonId.ParamId.APP_STATUS_RECONNECT.ordinal());
            if(parArray!=null)
                preSetOptions.DB_SettingsParas(parArray);
        }

        // Each parameter is compared with native's current value and set only when it differs.
        // Depth comes first because it changes the base count and image width.
        if(getDepth().floatValue() != preSetOptions.paras.depth)
            setDepth(preSetOptions.paras.depth);

        if(getGain() != preSetOptions.paras.gainBC)
            setGain(preSetOptions.paras.gainBC);

        if(getEnhanceLevel() != preSetOptions.paras.enhancement)
            setEnhanceLevel(preSetOptions.paras.enhancement);

        if(getDr() != preSetOptions.paras.dr)
            setDr(preSetOptions.paras.dr);

        if(getGrayMap() != preSetOptions.paras.grayMap)
            setGrayMap(preSetOptions.paras.grayMap);

        if(getCompoundNumBmode() != preSetOptions.paras.compound)
            setCompoundNumBmode(preSetOptions.paras.compound);

        if(getFrameRateBmode() != preSetOptions.paras.frameRateB)
            setFrameRateBmode(preSetOptions.paras.frameRateB);

        if(getCycleNumBmode().floatValue() != preSetOptions.paras.cycleNumB)
            setCycleNumBmode(preSetOptions.paras.cycleNumB);

        // The TGC table indices are written unconditionally; there is no comparison step.
        setTgcTableBmodeIndex(preSetOptions.paras.tgcB);

        Log.d(LelJNI.DEBUG_TAG + " syncRuntimeParam", "getScanlinesBmode(): " + getScanlinesBmode());
        Log.d(LelJNI.DEBUG_TAG + " syncRuntimeParam", " preSetOptions.paras.scanline: " + preSetOptions.paras.scanline);

        Log.d(LelJNI.DEBUG_TAG + " syncRuntimeParam", "getbeamFrom(): " + getBeamformMethod());

        // The rx pair is applied only when the preset carries a positive rx frequency.
        if(getRxFreq() != preSetOptions.paras.rx && preSetOptions.paras.rx > 0)
            setTxRxFreq(preSetOptions.paras.freq,preSetOptions.paras.rx);

        // An M-mode PRF of -1 in the preset leaves native's current M-mode PRF alone. The
        // comparison's getColorPrf call also updates whichever PRF cache matches the Java mode.
        if(getColorPrf(EnumMode.MODE_M.getValue()).floatValue() != preSetOptions.paras.prfMMode && preSetOptions.paras.prfMMode != -1)
            setColorPrf(EnumMode.MODE_M.getValue(), preSetOptions.paras.prfMMode);

        if(getFrameRateCmode() != preSetOptions.paras.frameRateC)
            setFrameRateCmode(preSetOptions.paras.frameRateC);

        if(getCycleNumCmode().floatValue() != preSetOptions.paras.cycleNumC)
            setCycleNumCmode(preSetOptions.paras.cycleNumC);

        if(getColorNoise().intValue() != preSetOptions.paras.noiseC)
            setColorNoise(preSetOptions.paras.noiseC);

        if(getColorPrf(EnumMode.MODE_C.getValue()).floatValue() != preSetOptions.paras.prf)
            setColorPrf(EnumMode.MODE_C.getValue(), preSetOptions.paras.prf);

        if(getColorSensitivity() != preSetOptions.paras.sensitivity)
            setColorSensitivity(preSetOptions.paras.sensitivity);

        if (getColorAngle().floatValue() != preSetOptions.paras.angleC)
            setColorAngle(preSetOptions.paras.angleC);

        if(getColorWallFilter().intValue() != preSetOptions.paras.colorWall)
            setColorWallFilter(preSetOptions.paras.colorWall);

        setTgcTableCmodeIndex(preSetOptions.paras.tgcC);

        if(getCycleNumPWmode().floatValue() != preSetOptions.paras.cyclePW)
            setCycleNumPWmode(preSetOptions.paras.cyclePW);

        if(getDecimationPWmode() != preSetOptions.paras.deciPW)
            setDecimationPWmode(preSetOptions.paras.deciPW);

        if(getGatePWmode() != preSetOptions.paras.gatePW)
            setGatePWmode(preSetOptions.paras.gatePW);

        if(getPWGateAngle() != preSetOptions.paras.anglePW)
            setPWGateAngle(preSetOptions.paras.anglePW);

        if(getEnsemblePWmode() != preSetOptions.paras.ensemblePW)
            setEnsemblePWmode(preSetOptions.paras.ensemblePW);

        // Fixed ARGB colors and a line width of 2 for the PW real-time overlay, sent on every
        // preset change.
        jni.setPWRealTimeDrawLineDetails(0xFF00FF00, 0xFFFFFF00,(short) 2,0xFF0000FF,0xFFFF0000);

        if(getLogGamma() != preSetOptions.paras.LogGama)
            setLogGamma(preSetOptions.paras.LogGama);

        if(getLogMin() != preSetOptions.paras.LogMin || getLogMax() != preSetOptions.paras.LogMax)
            setLogMinMax(preSetOptions.paras.LogMin, preSetOptions.paras.LogMax);

        // The final pass depends on native's mode. B and M re-apply the B TGC table and frame
        // rate, and on reconnect also the frequency for the harmonic or plane-wave focus method.
        // Every other mode applies the C transmit frequency, TGC table and frame rate.
        int modenow = jni.LelGetMode();
        if((modenow == EnumMode.MODE_B.getValue()) || (modenow == EnumMode.MODE_M.getValue())) {
            if(lelGetParam > 0) {
                if (getFocusBmode() == EnumMethod.HarmonicFocus.getValue()) {
                    setFreq(EnumMode.MODE_B.getValue(), preSetOptions.paras.freq_Harmonic);
                    freqB_Harmonic = preSetOptions.paras.freq_Harmonic;
                } else if (getFocusBmode() == EnumMethod.PlaneWave.getValue()) {
                    setFreq(EnumMode.MODE_B.getValue(), preSetOptions.paras.freq);
                    freqB_PlaneWave = preSetOptions.paras.freq;
                }
            }
            setTgcTableBmodeIndex(preSetOptions.paras.tgcB);
            setFrameRateBmode(preSetOptions.paras.frameRateB);


        } else {
            setFreq(EnumMode.MODE_C.getValue(),preSetOptions.paras.TXFreqC);
            setTgcTableCmodeIndex(preSetOptions.paras.tgcC);
            setFrameRateCmode(preSetOptions.paras.frameRateC);
        }

        Log.d(LelJNI.DEBUG_TAG + " setProbeByPresetID", "freqB_Harmonic" + freqB_Harmonic);
        Log.d(LelJNI.DEBUG_TAG + " setProbeByPresetID", "freqB" + freqB);
        Log.d(LelJNI.DEBUG_TAG + " setProbeByPresetID", "freqB_PlaneWave" + freqB_PlaneWave);

        // Spatial compounding is synced last, through the generic B-mode parameter slot.
        if(LelGetParam(EnumMode.MODE_B.ordinal(), CommonId.ParamId.SPATIAL_COMPOUNDING.ordinal()) != preSetOptions.paras.lelEnableSpatialCompd)
            LelSetParam(EnumMode.MODE_B.ordinal(), CommonId.ParamId.SPATIAL_COMPOUNDING.ordinal(), preSetOptions.paras.lelEnableSpatialCompd);

        // Always reports success; none of the steps above feeds a result back.
        return true;
    }
    public boolean isCarotid(){
        // Tests the last two digits of the applied preset id: 4917 % 100 = 17 is true, and the
        // initial -1 gives -1, which is false.
        return presetIdNow % 100 == 17;
    }

    public int getBeamformMethod(){
        // Reads from the most recently parsed preset parameters, building the list first if
        // needed.
        Init_preSetOptions();
        return preSetOptions.paras.beamformMethod;
    }

    @Override
    public String getPartName(int PartID) {
        int i;
        String NAME;
        int counts = getPresetCount();
        NAME = "";
        // When several presets share the part id, the last match wins; an empty string means none
        // matched.
        for(i=0;i < counts;i++) {
            if(getPresetInfo(i).partId == PartID) {
                NAME = getPresetInfo(i).Name_title;
            }
        }
        return NAME;
    }

    public int getPartSettingID(int PartID) {
        int i, retValue = 0;
        int counts = getPresetCount();
        // Returns the setting id of the last preset with this part id, or 0 when there is none.
        for(i=0;i < counts;i++) {
            if(getPresetInfo(i).partId == PartID) {
                retValue = getPresetInfo(i).settingId;
            }
        }
        return retValue;
    }

    public boolean resetMirrorStatus()
    {
        Init_preSetOptions();
        return preSetOptions.paras.mirrorOn;
    }

    @Override
    public void reConnectKernel(boolean type) {
        jni.LelReConnectInScan(type);
    }

    @Override
    public int getColorGain() {
        return 0;
    }

    @Override
    public int getColorPersistence() {
        return 0;
    }

    public void resetBProbe() {
    }

    @Override
    public void setColorGain(int percentage) {
    }

    @Override
    public void setColorPersistence(int persistence) {
    }

}
