/*
 * Finds ultrasound probes that appear as Wi-Fi networks or over USB, connects the phone to one,
 * brings up the static Probe, and starts MainActivity2 once loading reaches 100 percent.
 * WifiBroadcastReceiver fills the scan list and, on a COMPLETED supplicant state, calls
 * EventTrigger_COMPLETED, which clicks Btn_reConnect to run InitialProbe. The Probe answers
 * through the SystemListener and UsbListener callbacks, which post their UI work with
 * runOnUiThread; progressLoop moves the progress bar toward percentage_Initialized in steps of 10.
 * Connection errors climb a retry ladder counted by connectingRetryCount. The remembered probe
 * list is kept in SharedPreferences, and public static fields such as uniqueProbe, usbMode and
 * wifiDualSTA outlive each instance of the activity.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.airbnb.lottie.LottieAnimationView;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.adapter.ProbeListAdapter;
import com.teltario.medical.ultrasound.leltekultrasound.customview.FPGAUdatingDialog;
import com.teltario.medical.ultrasound.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.teltario.medical.ultrasound.leltekultrasound.helper.UsbHelper;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.FireBaseSavedData;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.model.SqliteHelper;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonId;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.IUpdate;
import com.teltario.medical.ultrasound.utils.LelPDFListener;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.utils.LogLel;
import com.teltario.medical.ultrasound.viewer.WifiControl;
import com.teltario.medical.ultrasound.viewer.WifiDualSTA;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.bradatra.leltekultrasound.LelJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceConnActivity extends Activity
        implements Probe.SystemListener, Probe.UsbListener,
        PopupwindowHomePageUserMenu.PopupUserMenICallback {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; that
     * handler only reacts to a denied ACCESS_FINE_LOCATION.
     */
    private final int PERMISSION_MAIN = 1012;
    private boolean isMigrateDone = false;
    private boolean reConnClicked = false;
    /**
     * Rebuilt on every onCreate, so outcome flags such as setSystem1Fail, setInitBatteryFail and
     * setResult("Success") describe only the FPGA update attempts made since this activity was
     * created.
     */
    public static FireBaseSavedData fireBaseSavedData;
    /**
     * Created only when null, so one Probe instance survives when the activity is recreated. Every
     * JNI call in this class goes through it, and most call sites assume it is non-null.
     */
    public static Probe uniqueProbe = null;
    /**
     * Set by onUsbDeviceAttached and cleared by onUsbDeviceDetached and the exit button. It
     * decides whether onResume scans Wi-Fi, whether onSystemError runs the Wi-Fi retry ladder or
     * only shows an alert, and which buttons are visible.
     */
    public static boolean usbMode = false;
    /**
     * Cleared in onUsbDeviceAttached and read in onResume, where a true value hides the USB
     * button.
     */
    public static boolean usbMode_detached = false;
    public static WifiDualSTA wifiDualSTA;
    private FrameLayout frmDialog;
    FrameLayout frmLogo;
    private FrameLayout frmProbeList;
    /**
     * The connection list's tap handler compares this view's text with the literal "Connecting:"
     * to ignore taps while a connection is in progress.
     */
    private TextView textViewConnectStatus;  // Connecting,Connected
    private TextView textViewConnectName;    // SSID
    private TextView textViewConnectFound;   // Scan result
    private TextView textProbeStatus;
    private ProgressBar mProgressBarWiFiScanLoad;
    private ProgressBar mProgressBarInitializing;
    ImageButton mImageButtonDisconnectProbe;
    private ImageButton mImageButtonQr;
    private ImageButton mImageButtonRefresh;
    private ImageButton mImgBtnCreatePatient;
    private ListView connect_listView;
    private Button Btn_reConnect;
    /**
     * connectingRetryCount is raised once per onSystemError that reaches the retry ladder: at 1
     * the app retries on its own, at 2 it shows a countdown dialog, and at this limit of 3 it
     * gives up and resets to 0.
     */
    private final int connectingRetryLimit = 3;
    private int connectingRetryCount;
    private Dialog progressDialog = null;
    private PDFView mPDFView;

    private ArrayList<String> probe_list = null;

    private ImageView imgCompanyLogo;
    ImageView imgMainLogo, imgSubLogo;
    Button usbButton;
    private ImageView reviewButton;
    private ImageView exitButton;
    private TextView txv_version;
    /**
     * Click counter for the five-click gesture on vesion_button; it indexes version_click_start
     * and is reset to 0 when a gesture completes or times out.
     */
    private int vesion_button_click_count;
    private Button vesion_button;
    /**
     * Holds the timestamps of up to five consecutive clicks. Index 0 is the first click of the
     * current series, and every later click is measured against it using spTime (3000 ms).
     */
    private long[] version_click_start = {0, 0, 0, 0, 0};
    private final long spTime = 3000;
    private boolean startQRcode = false;
    /**
     * qrScanType keeps one of these two values between qrScan and onActivityResult.
     * QR_CONNECT_SSID stores the scanned SSID and connects to it; QR_RECORD_SSID only adds it to
     * the remembered probe list.
     */
    private final int QR_CONNECT_SSID = 0;
    private final int QR_RECORD_SSID = 1;
    private int qrScanType = 0;

    private final String googleDriveDocURL = "https://config.example/launched_cfg.txt";
    /**
     * Keys in the key=value lines that UpdateLaunchedCfg reads from the remote config text. Lines
     * whose key is CompanyID are matched but change nothing.
     */
    private final String CloudCfgTag_VersionCode = "VersionCode";
    private final String CloudCfgTag_VersionName = "VersionName";
    private final String CloudCfgTag_CompanyID = "CompanyID";
    /**
     * Filled from the VersionName line of the remote config.
     */
    public static String versionName_PLAY = "1.0.0";

    // FPGA Update
    private Button update_loop;
    // FPGA Reconnection loop Test
    private LinearLayout update_retryConn;
    TextView update_testCnt;
    TextView update_success;
    TextView update_fail;

    // Reconnection loop Test
    private LinearLayout txt_retryConn;
    private TextView txt_testCnt;
    private TextView txt_retry1;
    private TextView txt_retry2;
    private TextView txt_success;
    private TextView txt_fail;
    private Button txt_reset;
    public static String versionName = "1.0.0";
    public static int versionCode = 0;

    /**
     * Created in onCreate, registered after the list adapter exists, and unregistered in
     * onDestroy.
     */
    private WifiBroadcastReceiver broadcastReceiver;
    private boolean SSIDfound;
    private boolean scan;
    private List<Map<String, Object>> connect_list = null;
    private SimpleAdapter connect_listViewAdapter = null;

    /**
     * Handler on the main looper that holds every delayed task here: retries, the countdown
     * dialog, the progress loop, the QR timeout and the migration poll. progressLoop clears all of
     * its callbacks before leaving for the scan screen.
     */
    android.os.Handler mHandler = null;
    private boolean allowTurnOff;
    /**
     * Gates scan-result handling in WifiBroadcastReceiver. wifiScan and onResume set it; onPause
     * and wifiNotScan clear it, so scans finishing in the background do not rewrite the list.
     */
    private boolean keepScanProbes = false;
    private int batteryLevel = 0;
    /**
     * SSID of the current Wi-Fi connection, read again on each updated scan. The USB button
     * compares it with the two probe name strings, and onUsbDeviceDetached shows it again.
     */
    private String connectedSSID;
    /**
     * Supplicant state from the previous broadcast. A DISCONNECTED that follows ASSOCIATING is
     * treated as a failed join.
     */
    private SupplicantState prevSupplicantState;
    /**
     * Any negative percentage makes connectStatus hide the disconnect button instead of setting
     * the progress bar.
     */
    private final int hideProgress = -1;
    /**
     * Set by the disconnect button and read by progressLoop on its next tick, which releases the
     * JNI resources, disconnects Wi-Fi, rescans and ends the loop.
     */
    private boolean cancelWifiConnect = false;
    /**
     * percentage_Initialized is the target the Probe reports through onInitializing; -1 makes
     * progressLoop show the FPGA version error. percentage_ui is the value on screen and climbs
     * toward the target in steps of 10.
     */
    private int percentage_Initialized = 0;
    private int percentage_ui = 0;

    /**
     * Scan broadcast counters: scanCountout counts every SCAN_RESULTS_AVAILABLE broadcast, and
     * scanCountinter counts only updated results handled while keepScanProbes is true.
     */
    private int scanCountinter = 0;
    private int scanCountout = 0;
    private Intent scanViewIntent;
    private Intent ConnViewIntent;
    /**
     * The single pending retry task. retry removes the old one before posting a new one, so only
     * one retry waits at a time.
     */
    private Runnable ConnListWaiting;
    private UsbHelper usbHelper;
    /**
     * Two-element counter array handed to CommonUtils.CountFiles and copyFileOrDirectory during
     * folder migration; element 0 is shown in the migration toast.
     */
    private int[] CountMigrate;

    private PopupwindowHomePageUserMenu popupwindowHomePageUserMenu;
    private ImageButton mUserMenu;
    /**
     * The current countdown task of showErrorAllert; it re-posts itself every second until
     * countdown reaches 0 or goes negative.
     */
    private Runnable retryCoontDown;
    /**
     * -1 means no countdown is running. showErrorAllert sets 4, the cancel button sets -1 and the
     * reconnect button sets 0 so the next tick acts at once.
     */
    private int countdown = -1;
    /**
     * Guards onBackPressed so the one-second exit sequence is scheduled at most once.
     */
    private boolean prepareToFinishApp = false;
    /**
     * Set to 0 when an FPGA update finishes or fails, and to 1000 when the USB device is detached
     * while the update dialog is showing.
     */
    int retryFPGAUpdate = 0;
    private final int FPGA_UPGRADE_RETRY_MAX = 3;
    /**
     * Volatile because progressLoop compares each running task with this field to stop any loop
     * that a newer call has replaced.
     */
    private volatile Runnable updateLoop;
    /**
     * Read in the DISCONNECTED branch of the receiver: an update that succeeded is not marked as
     * failed when the link drops.
     */
    boolean FPGAUpdateSuccess = false;
    public String successProbeName = "";
    boolean FPGAUpdateReboot = false;
    public String rebootProbeName = "";
    public String rebootProbeFPFAVersion = "";
    /**
     * Starts true and is set true again by both five-click gestures. While true, InitialProbe and
     * the disconnect button re-enable FPGA upgrades and the update-loop button is allowed to
     * start.
     */
    private boolean FPGAUpdateOn = true;
    boolean skipFPGAUpdate = false;
    /**
     * Checked for null before every use. When set and its dialog is showing, connection errors are
     * reported to it as a failed update and success is reported from onInitializedFpgaUpdate.
     */
    IUpdate updateFPGA;
    /**
     * True on Android 10 (Q) and later. Error paths then leave the Wi-Fi connection in place, and
     * the QR timeout grows from 20 s to 35 s.
     */
    public boolean versionQ;
    /**
     * Both come from the launching intent. When bForce_Connect_SSID is true,
     * EventTrigger_COMPLETED only shows the reconnect button for Re_SSID and does not start
     * initialization by itself.
     */
    private String Re_SSID = "";
    private boolean bForce_Connect_SSID = false;

    private LelPDFListener pdfListener = null;

    /**
     * Collects the outcome of an FPGA update (new FPGA version, SSID, product data, retry counts)
     * when onInitializedFpgaUpdate reports success.
     */
    private UpdateRecord record = new UpdateRecord();
    /**
     * Second five-click detector, on the company logo; it works like version_click_start.
     */
    private long[] update_status_click_start = {0, 0, 0, 0, 0};
    private TextView update_status;
    private int update_status_click_count;

    private String android_id = "";
    /**
     * Whether the probe drawer is slid open. The tab toggles it, and a tap on the outside overlay
     * closes it.
     */
    private boolean ProbeListOn = false;
    private LinearLayout lytProbeListTap;
    private ListView listProbeName;
    private ProbeListAdapter probeListAdapter;
    private FrameLayout frmProbeListOut;
    private FrameLayout frmProbeListDrawer;
    private ImageView imgProbeListAdd;
    /**
     * One third of the screen width, set when initProbeList runs for the first time and used to
     * place the collapsed drawer.
     */
    private float probeListLayoutWidth = 0;
    private View mProbeListPanel;
    private View mGoodCHPanel;
    TextView txvPasswordWrong;

    Handler handler = new Handler();
    /**
     * Runnable that starts a Wi-Fi scan when posted to handler.
     */
    Runnable scanWiFi = new Runnable() {
        @Override
        public void run() {
            WifiControl.startScan();
        }
    };


    /**
     * Asks for every permission the screen needs, each time onCreate runs. Android 12 (S) and
     * later also need BLUETOOTH_CONNECT, which switchBlueTooth checks before touching the adapter;
     * results come back in onRequestPermissionsResult under PERMISSION_MAIN.
     */
    private void requestSysPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, new String[]
                            {   Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.FOREGROUND_SERVICE,
                                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                            }
                    , PERMISSION_MAIN);
        } else {
            ActivityCompat.requestPermissions(this, new String[]
                            {   Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.FOREGROUND_SERVICE,
                                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                            }
                    , PERMISSION_MAIN);
       }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is initialized first so the Crashlytics keys set later in onCreate, such as the
        // Android ID and flavor, have an app to attach to.
        initFireBase();
        fireBaseSavedData = new FireBaseSavedData();
        setContentView(R.layout.activity_device_conn);

        // The installed versionCode and versionName are shown by getTimerGlobalCalInfo and
        // compared with the remote version in UpdateLaunchedCfg. If the lookup fails, the defaults
        // "1.0.0" and 0 remain.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Get return data
        Bundle bundle = getIntent().getExtras();
        // Extras that another screen sends to ask for a reconnect to a given SSID. Without extras,
        // no forced reconnect happens.
        if (null != bundle)
        {
            Re_SSID = bundle.getString("Re_SSID");
            bForce_Connect_SSID = bundle.getBoolean("Force_Connect_SSID");
        }
        else
        {
            Re_SSID = "";
            bForce_Connect_SSID = false;
        }

        // Runs before the log calls below, so the debug-in-release flag is already set when they
        // run.
        Is_debug_in_release_vresion();

        LelJNI.DEBUG_TAG = getString(R.string.log_tag);
        Log.d(LelJNI.DEBUG_TAG, "export folder: " + CommonUtils.getLelStoragePath());

        // The Probe is created only once per process; later reuse keeps its JNI state across
        // activity restarts.
        if (uniqueProbe == null) {
            uniqueProbe = new Probe(this);
        }
        // The work directory is passed to the Probe on a background thread, using the app's
        // external files directory, so onCreate does not wait on the native call.
        new Thread() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "InitialProbe: setSystemListener and LelInitializeJNI_2");
                uniqueProbe.LelSetStr(CommonId.ParamId.STR_WORK_DIR.getValue(),getApplicationContext().getExternalFilesDir(null).toString(),0);
            }
        }.start();

        // The activity is both context and USB listener, so attach, detach and grant events come
        // back to onUsbDeviceAttached, onUsbDeviceDetached and onUsbDeviceGranted; onDestroy
        // unregisters it.
        usbHelper = new UsbHelper(this,this);

        // Started by progressLoop when loading reaches 100; CLEAR_TOP reuses an existing
        // MainActivity2 on the back stack instead of stacking a second one.
        scanViewIntent = new Intent(this, MainActivity2.class);
        scanViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (mHandler == null) {
            mHandler = new android.os.Handler();
        }
        usbButton = (Button) findViewById(R.id.usb_button);
        usbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The button acts only in USB mode, or when the connected SSID contains either
                // probe name string. It labels the connection with the USB name, starts
                // InitialProbe and briefly shows the progress dialog; the USB device is enumerated
                // later, in onInitialized.
                if (usbMode || (null!=connectedSSID&&connectedSSID.contains(getString(R.string.ssid_name2))) || (null!=connectedSSID&&connectedSSID.contains(getString(R.string.ssid_name1))) )
                {
                    Probe.rSSID = getString(R.string.ssid_usb_name);
                    textViewConnectName.setText(getString(R.string.ssid_usb_name));
                    InitialProbe();
                    setProgressDlgVisibility(true);

                    Toast.makeText(DeviceConnActivity.this, "Initializing USB...", Toast.LENGTH_LONG).show();
                    // The progress dialog is hidden again after 100 ms, so only the toast shows
                    // that USB initialization has started.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressDlgVisibility(false);
                                }
                            });
                        }
                    },100);
                }
            }
        });

        if (!usbMode) {
            usbButton.setVisibility(View.GONE);
        }

        frmDialog = (FrameLayout) findViewById(R.id.frmDialog);

        reviewButton = (ImageView) findViewById(R.id.review_button);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent SavedExamIntent = new Intent(DeviceConnActivity.this,SavedExamActivity.class);
                startActivity(SavedExamIntent);
            }
        });

        exitButton = (ImageView) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaving USB mode before exit clears both the static flag here and the one in
                // Probe, and sets both fan temperature thresholds to 70 before the exit sequence
                // in onBackPressed runs.
                if (usbMode) {
                    usbButton.setVisibility(View.GONE);
                    usbMode = false;
                    Probe.USBMode = false;
                    if (uniqueProbe != null) {
                        uniqueProbe.setFanLowerTemperature(70);
                        uniqueProbe.setFanUpperTemperature(70);
                    }
                }
                onBackPressed();
            }
        });

        textViewConnectStatus = (TextView) findViewById(R.id.textConnectStatus);
        textViewConnectStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        textViewConnectName = (TextView) findViewById(R.id.textConnectName);
        textViewConnectName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mProgressBarInitializing = (ProgressBar) findViewById(R.id.progressBarInitializing);
        mProgressBarInitializing.setProgress(0);
        mProgressBarInitializing.setAlpha(0.3f);
        mImageButtonDisconnectProbe = (ImageButton) findViewById(R.id.imageButtonDisconnectProbe);
        mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);
        // Aborting a connection only sets cancelWifiConnect; the running progressLoop does the
        // teardown on its next tick. The UI is reset at once, and FPGA upgrade is allowed again
        // for the next connection when FPGAUpdateOn is set.
        mImageButtonDisconnectProbe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelWifiConnect = true;
                mProgressBarInitializing.setProgress(0);
                connectStatus(getString(R.string.not_connected), "", hideProgress);
                textProbeStatus.setText(getString(R.string.title_invalid_device));

                if (FPGAUpdateOn) {
                    skipFPGAUpdate = false;
                    uniqueProbe.setDoNotFPGAUpgrade(false);
                }
            }
        });

        reConnClicked = false;
        Btn_reConnect = (Button) findViewById(R.id.conn_button);
        Btn_reConnect.setVisibility(View.INVISIBLE);
        // The single entry point that starts initializing the probe on the connected network.
        // EventTrigger_COMPLETED, the connection list and connectQrSSID all click it from code,
        // and it reads the SSID from textViewConnectName, so that text must hold the probe SSID
        // first.
        Btn_reConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.retrySSID = textViewConnectName.getText().toString().trim();
                ExecuteFireBaseID(Probe.retrySSID);
                ExecuteFireBase("Probe SSID = ", Probe.retrySSID);
                Probe.rSSID = Probe.retrySSID;
                // Connecting to a different SSID than the one whose preset was stored drops the
                // restored preset and the debug mode list, so another probe's settings are not
                // applied.
                if (!Probe.restoreSSID.equals(Probe.retrySSID)) {
                    Probe.restorePreset = false;
                    TraceInfo4Debug.modeListReset();
                }


                Log.d(getString(R.string.log_tag)+" Btn_reConnect ", "currChannelIndex:"+Probe.currChannelIndex+",nextChannelIndex:"+Probe.nextChannelIndex);
                Log.d(getString(R.string.log_tag), "Btn_reConnect onClick: retrySSID: " + Probe.retrySSID + "," + Probe.restoreSSID);
                Log.d(getString(R.string.log_tag), "Btn_reConnect onClick: retrySSID: " + Probe.goodChannelSSID +","+ WifiControl.getConnectedSSID());

                InitialProbe();
                Btn_reConnect.setVisibility(View.INVISIBLE);
                // Keeps WifiBroadcastReceiver from showing the reconnect button again while this
                // initialization runs.
                reConnClicked = true;
            }
        });
        mImageButtonQr = (ImageButton) findViewById(R.id.imageButtonQr);
        mImageButtonQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.log_tag), "mImageButtonQr onClick");
                qrScan(QR_CONNECT_SSID);
            }
        });
        mImageButtonRefresh = (ImageButton) findViewById(R.id.imageButtonRefresh);
        mImageButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiScan();
            }
        });

        mUserMenu = (ImageButton) findViewById(R.id.imageUserMenu);
        mUserMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap and placed at the button's screen position;
                // menu choices come back through onUserMenuClick.
                popupwindowHomePageUserMenu = new PopupwindowHomePageUserMenu();
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                popupwindowHomePageUserMenu.init(DeviceConnActivity.this, loc, DeviceConnActivity.this);
                popupwindowHomePageUserMenu.startPopUpWindow(1);
            }
        });

        mImgBtnCreatePatient = (ImageButton) findViewById(R.id.imgBtnCreatePatient);
        mImgBtnCreatePatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the patient screen with Download_Worklist set and finishes this activity,
                // so going back does not return here.
                Intent temp = new Intent(DeviceConnActivity.this, PatientActivity.class);

                Bundle bundle = new Bundle();
                bundle.putBoolean("Download_Worklist", true);
                temp.putExtras(bundle);
                startActivity(temp);
                finish();
            }
        });

        mProgressBarWiFiScanLoad = (ProgressBar) findViewById(R.id.wifi_progress_scnload);
        textViewConnectFound = (TextView) findViewById(R.id.textConnectFound);
        textViewConnectFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiScan();
            }
        });

        requestSysPermission();

        // The Android ID is stored as a Crashlytics key here, and FirebaseProbeInfo later joins it
        // with the FPGA ID into a single key.
        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ExecuteFireBase("Android ID = ", android_id);
        ExecuteFireBase("Flavor = ", "production");

        // If Bluetooth is on and the user has not yet allowed the app to turn it off, the question
        // is asked on each launch. "Always allow" turns Bluetooth off now and saves the choice;
        // onResume then turns it off by itself and onBackPressed turns it back on.
        if (Probe.mBluetoothAdapter != null) {
            if (Probe.MainActivityBackBluetooth) {
                Probe.MainActivityBackBluetooth = false;
            }
            if (Probe.mBluetoothAdapter.isEnabled()) {
                if (!isAllowTurnOffBluetooth()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(DeviceConnActivity.this)
                            .setMessage(getString(R.string.bluetooth_permission))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.write_setting_always_allow), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switchBlueTooth(false);
                                    setAllowTurnOffBluetooth(true);
                                }
                            })
                            .setNegativeButton(getString(R.string.write_setting_deny), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setAllowTurnOffBluetooth(false);
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            }
        }

        // Cleared here and filled again by the next updated scan result.
        connectedSSID = null;
        versionQ = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);

        if (wifiDualSTA == null) {
            wifiDualSTA = new WifiDualSTA();
        }

        WifiControl.init(this, versionQ);

        // Register broadcaster of WIFI status
        broadcastReceiver = new WifiBroadcastReceiver();
        WifiControl.setWifiEnabled(this);

        connect_listView = (ListView) findViewById(R.id.connect_listView);
        connect_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        connect_list = new ArrayList<Map<String, Object>>();
        // Each row map needs these three keys; WifiBroadcastReceiver builds maps with them for
        // every probe that is not the connected one.
        connect_listViewAdapter = new SimpleAdapter(this, connect_list, R.layout.listview_layout,
                new String[]{"imageViewWifiSignal", "textViewWifiSignal", "textViewWifiSSID"},
                new int[]{R.id.imageViewWifiSignal, R.id.textViewWifiSignal, R.id.textViewWifiSSID});
        connect_listView.setAdapter(connect_listViewAdapter);
        connect_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while the status reads exactly "Connecting:" only shows a toast. The
                // status text set elsewhere comes from a string resource, so this match depends on
                // that resource's text.
                if ("Connecting:".equals(textViewConnectStatus.getText()))
                {
                    showToast(getString(R.string.connecting)   + "...");
                }
                else
                {
                    // Taps are ignored while a load is under way, meaning while progress is
                    // strictly between 0 and 100.
                    if (mProgressBarInitializing.getProgress() != 0 && mProgressBarInitializing.getProgress() != 100)
                    {   return;  }
                    HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    String ssid = (String) item.get("textViewWifiSSID");
                    Probe.retrySSID = ssid;
                    ExecuteFireBase("Probe SSID = ", Probe.retrySSID);

                    Log.d(getString(R.string.log_tag), "connect_listView: " + ssid);

                    // A different SSID is put at the front of the remembered list. Duplicates are
                    // found by comparing the list size with a HashSet size: with [A,B] and a tap
                    // on B the list becomes [B,A,B], the set has 2 entries against 3, and
                    // lastIndexOf(B)=2 is removed, giving [B,A] and an immediate connect.
                    if (!ssid.equals(WifiControl.getConnectedSSID()))
                    {
                        Log.d(getString(R.string.log_tag), "connect_listView: choice a new ssid");
                        probe_list.add(0, ssid);
                        probeListAdapter.setLastTimeProbe(ssid);
                        probeListAdapter.notifyDataSetChanged();
                        listProbeName.smoothScrollToPosition(0);

                        boolean isRepeat = probe_list.size() != new HashSet<String>(probe_list).size();
                        if (isRepeat)
                        {
                            int num = probe_list.lastIndexOf(ssid);
                            probe_list.remove(num);
                            probeListAdapter.notifyDataSetChanged();
                            connectProbeWiFi(ssid);
                        }
                        else
                        {
                            // For an SSID not yet remembered, the dialog decides whether to keep
                            // it: cancel removes the front entry and saves the list again, confirm
                            // keeps it, and both connect.
                            AlertDialog alertDialogDelete = new AlertDialog.Builder(DeviceConnActivity.this)
                                    .setTitle(getString(R.string.probe_list_add_title))
                                    .setMessage(getString(R.string.probe_list_add_msg))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            probe_list.remove(0);
                                            setProbeListNames(probe_list);
                                            probeListAdapter.notifyDataSetChanged();
                                            connectProbeWiFi(ssid);
                                        }
                                    })
                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            connectProbeWiFi(ssid);
                                        }
                                    })
                                    .create();
                            alertDialogDelete.show();
                        }
                        // The list is saved at once, before the dialog is answered; the cancel
                        // path saves it again without the new entry.
                        setProbeListNames(probe_list);
                    }
                    else
                    {
                        // The tapped probe is already the joined network, so only initialization
                        // is started and the list is cleared.
                        Log.d(getString(R.string.log_tag), "connect_listView: reconnect an old ssid");
                        textViewConnectStatus.setText(getString(R.string.connecting) + ":");
                        Btn_reConnect.performClick();
                        connect_list.clear();
                        connect_listViewAdapter.notifyDataSetChanged();
                    }
                    showToast(getString(R.string.ssid_string) + " " + ssid  + " " + getString(R.string.ssid_selected));
                }
            }
        });

        // Registered in onCreate and removed in onDestroy, so broadcasts also arrive while the
        // activity is stopped; keepScanProbes decides whether scan results are handled.
        IntentFilter mWifiIntentFilter = new IntentFilter();
        mWifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mWifiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(broadcastReceiver, mWifiIntentFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // isLocationEnabled reports false when the location mode cannot be read, so that case
            // also leads to the settings prompt.
            if (!isLocationEnabled(this)) {
                showAlertAndOkAction("App needs Location service. Please turn it on ! ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
            }
        }
		
        update_status = (TextView) findViewById(R.id.fpga_update_status);
        update_status.setVisibility(View.GONE);
        txv_version = (TextView) findViewById(R.id.txt_version);
        txv_version.setVisibility(View.INVISIBLE);
        vesion_button = (Button) findViewById(R.id.vesion_button);
        vesion_button_click_count = 0;
        vesion_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Five clicks within spTime open the password dialog
                version_click_start[vesion_button_click_count] = System.currentTimeMillis();
                long res = version_click_start[vesion_button_click_count] - version_click_start[0];

                if (res >= spTime) {
                    vesion_button_click_count = 0;
                } else {
                    vesion_button_click_count++;
                    if (vesion_button_click_count > 4) {
                        vesion_button_click_count = 0;
                        res = version_click_start[4] - version_click_start[0];
                        if (res < spTime) {
                            // The gesture shows the version or calibration text, the Wi-Fi list
                            // and the refresh button, turns FPGA updating back on and opens the
                            // password panel.
                            txv_version.setVisibility(View.VISIBLE);
                            txv_version.setText(getTimerGlobalCalInfo(false));

                            textProbeStatus.setVisibility(View.GONE);
                            connect_listView.setVisibility(View.VISIBLE);
                            mImageButtonRefresh.setVisibility(View.VISIBLE);

                            if (!FPGAUpdateOn) {
                                FPGAUpdateOn = true;
                            }
                            showPassWordDialog(true);
                        }
                    }

                }
            }
        });

        // A reconnect request from another screen is followed only when the SSID contains one of
        // the two probe name strings.
        if (Re_SSID != null && (Re_SSID.contains(getString(R.string.ssid_name1)) || Re_SSID.contains(getString(R.string.ssid_name2))) )
        {
            ForceReConnectSSIDfromOtherActivity();
        }

        // The same two visibility sets that onUsbDeviceAttached and onUsbDeviceDetached apply, so
        // a restart in either mode looks the same as a live switch.
        if (usbMode) {
            connect_listView.setVisibility(View.INVISIBLE);
            mImageButtonQr.setVisibility(View.INVISIBLE);
            mImageButtonRefresh.setVisibility(View.INVISIBLE);
            textViewConnectFound.setVisibility(View.INVISIBLE);
            mImgBtnCreatePatient.setVisibility(View.INVISIBLE);
            Btn_reConnect.setVisibility(View.GONE);
        } else {
            connect_listView.setVisibility(View.GONE);
            mImageButtonQr.setVisibility(View.VISIBLE);
            mImageButtonRefresh.setVisibility(View.GONE);
            textViewConnectFound.setVisibility(View.INVISIBLE);
            mImgBtnCreatePatient.setVisibility(View.VISIBLE);
            Btn_reConnect.setVisibility(View.INVISIBLE);
        }


        ///// Reconnection loop Test /////
        Log.d(getString(R.string.log_tag), "Connect Loop Test");
        // The loop-test counters are static fields of Probe, so they survive this activity being
        // recreated; the panel is shown only when Probe.loopModeOn is set.
        txt_retryConn = (LinearLayout) findViewById(R.id.txt_retryConn);
        txt_testCnt = (TextView) findViewById(R.id.txt_testCnt);
        txt_retry1 = (TextView) findViewById(R.id.txt_retry1);
        txt_retry2 = (TextView) findViewById(R.id.txt_retry2);
        txt_success = (TextView) findViewById(R.id.txt_success);
        txt_fail = (TextView) findViewById(R.id.txt_fail);
        txt_reset = (Button) findViewById(R.id.txt_reset);
        
        txt_success.setText("Connect Success: " + Probe.successCount);
        txt_fail.setText("Connect Fail: " + Probe.failCount);
        txt_testCnt.setText("Test Count: " + Probe.testCount);
        txt_retry1.setText("Retry 1 Count: " + Probe.retry1Count);
        txt_retry2.setText("Retry 2 Count: " + Probe.retry2Count);
        // The reset button's label also shows the numeric AlertReasonOfStop, and the reset itself
        // leaves that value as it is.
        txt_reset.setText("RESET " + Probe.AlertReasonOfStop);

        txt_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Test Count
                Probe.testCount = 0;
                txt_testCnt.setText("Test Count: " + Probe.testCount);

                // Retry 1/2 Count
                Probe.retry1Count = 0;
                txt_retry1.setText("Retry 1 Count: " + Probe.retry1Count);
                Probe.retry2Count = 0;
                txt_retry2.setText("Retry 2 Count: " + Probe.retry2Count);

                // Success
                Probe.successCount = 0;
                txt_success.setText("Connect Success: " + Probe.successCount);

                // Fail
                Probe.failCount = 0;
                txt_fail.setText("Connect Fail: " + Probe.failCount);
            }
        });

        if (Probe.loopModeOn) {
            txt_retryConn.setVisibility(View.VISIBLE);
        } else {
            txt_retryConn.setVisibility(View.GONE);
        }

        mPDFView = (PDFView) findViewById(R.id.pdfView);
        // The listener receives tap, page change, load and page error events from the PDF view
        // through setPDFViewProperty.
        pdfListener = new LelPDFListener(this, mPDFView);

        ///// FPGA Reconnection loop Test /////
        update_retryConn = (LinearLayout) findViewById(R.id.update_retryConn);
        update_testCnt = (TextView) findViewById(R.id.update_testCnt);
        update_success = (TextView) findViewById(R.id.update_success);
        update_fail = (TextView) findViewById(R.id.update_fail);
        update_success.setText(getString(R.string.fpga_update_loop_success) + " " + Probe.updateSuccessCount);
        update_fail.setText(getString(R.string.fpga_update_loop_fail) + " " + Probe.updateFailCount);
        update_testCnt.setText(getString(R.string.fpga_update_loop_cnt) + " " + Probe.updateCount);

        update_loop = (Button) findViewById(R.id.update_loop);
        // The FPGA update loop can be started only while FPGAUpdateOn is set; it turns on
        // Probe.loopFPGAUpdateOn and shows the counters panel.
        update_loop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FPGAUpdateOn) {
                    update_retryConn.setVisibility(View.VISIBLE);
                    Probe.loopFPGAUpdateOn = true;
                    showToast(getString(R.string.fpga_update_loop_on));
                } else {
                    showToast(getString(R.string.fpga_update_loop_alert));
                }
            }


        });

        imgCompanyLogo = (ImageView) findViewById(R.id.company_logo);
        update_status_click_count = 0;
        // Same five-click timing as vesion_button, but it only shows the version text and the
        // password panel and leaves the Wi-Fi list alone.
        imgCompanyLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Five clicks within spTime open the password dialog
                update_status_click_start[update_status_click_count] = System.currentTimeMillis();
                long res = update_status_click_start[update_status_click_count] - update_status_click_start[0];

                if (res >= spTime) {
                    update_status_click_count = 0;
                } else {
                    update_status_click_count++;
                    if (update_status_click_count > 4) {
                        update_status_click_count = 0;
                        res = update_status_click_start[4] - update_status_click_start[0];
                        if (res < spTime) {
                            txv_version.setVisibility(View.VISIBLE);
                            txv_version.setText(getTimerGlobalCalInfo(false));

                            if (!FPGAUpdateOn) {
                                FPGAUpdateOn = true;
                            }

                            showPassWordDialog(true);
                        }
                    }
                }
            }
        });

        imgMainLogo = (ImageView) findViewById(R.id.imgMainLogo);
        frmLogo = (FrameLayout) findViewById(R.id.frmLogo);
        imgSubLogo = (ImageView) findViewById(R.id.imgSubLogo);
        frmProbeList = (FrameLayout) findViewById(R.id.frmProbeList);
        textProbeStatus = (TextView) findViewById(R.id.textProbeStatus);
        textProbeStatus.setText(getString(R.string.title_invalid_device));
        // Builds the probe drawer on its first call; later calls only show it.
        showProbeList(true);

        // Locks duplex mode in Probe and sets screen brightness to the maximum for this screen.
        Probe.PwDuplex_Lock = true;
        Brightness.setLelBrightnessMax(this);
    }

    /**
     * Joins a probe network picked from the scan list. The status text is set here only below
     * Android 10, scanning stops, and the list is cleared so an old entry cannot be tapped during
     * the join.
     */
    private void connectProbeWiFi(String ssid) {
        if (!WifiControl.IsAndroid10()) {
            textViewConnectStatus.setText(getString(R.string.connecting) + ":");
            textViewConnectName.setText(ssid);
        }
        WifiControl.connectSSID(DeviceConnActivity.this, ssid);
        wifiNotScan();
        connect_list.clear();
        connect_listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the system location mode and treats any failure to read it as location being off.
     */
    private boolean isLocationEnabled(Context context) {
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps only a 50 dp tab of the drawer on screen by shifting it right. Example: a 1080 px wide
     * screen at density 3 gives a width of 360, and 50 dp rounds to 150 px, so the drawer moves
     * 210 px.
     */
    private void showProbeList(boolean isFront) {
        if (isFront) {
            if (frmProbeListDrawer == null) {
                initProbeList();
            } else {
                frmProbeListDrawer.setVisibility(View.VISIBLE);
            }
            frmProbeListDrawer.setTranslationX((int) probeListLayoutWidth - dip2px(this, 50));
        } else {
            if (frmProbeListDrawer == null) {
                return;
            } else if (frmProbeListDrawer != null) {
                frmProbeListDrawer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; 50 dp at density 2.75 gives
     * 137.5 + 0.5 = 138.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Animates the drawer's X position with a spring that does not bounce: sliding in moves it to
     * ListWidth minus DrawerWidth so the whole drawer shows, sliding out to ListWidth minus
     * TapWidth so only the tab stays. All three widths are read before the null check.
     */
    private void slideProbeList(boolean isSlideIn) {
        float DrawerWidth = frmProbeListDrawer.getWidth();
        float TapWidth = lytProbeListTap.getWidth();
        float ListWidth = frmProbeList.getWidth();
        if (isSlideIn) {
            if (frmProbeListDrawer == null) {
                initProbeList();
            } else {
                frmProbeListDrawer.setVisibility(View.VISIBLE);
                frmProbeListDrawer.setAlpha(1.0f);
                frmProbeListDrawer.setTranslationX(ListWidth);
                final SpringForce spring_X = new SpringForce(ListWidth - DrawerWidth).setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(500.0f);
                final SpringAnimation spring_Anime_X = new SpringAnimation(frmProbeListDrawer, DynamicAnimation.X, 0);
                spring_Anime_X.setSpring(spring_X).start();
            }
        } else {
            if (frmProbeListDrawer == null) {
                return;
            } else if (frmProbeListDrawer != null) {
                final SpringForce spring_X = new SpringForce(ListWidth - TapWidth).setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(500.0f);
                final SpringAnimation spring_Anime_X = new SpringAnimation(frmProbeListDrawer, DynamicAnimation.X, 0);
                spring_Anime_X.setSpring(spring_X).start();
            }
        }
    }

    /**
     * Makes the drawer frame one third of the screen width, inflates the drawer into it and wires
     * the tab, the outside overlay, the add button and the list. frmProbeListOut covers the rest
     * of the screen while the drawer is open, so a tap outside closes it.
     */
    private void initProbeList() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int WIDTH_probelist = dm.widthPixels;
        probeListLayoutWidth = WIDTH_probelist / 3.0f;
        frmProbeList.getLayoutParams().width = (int) probeListLayoutWidth;
        frmProbeList.requestLayout();

        LayoutInflater inflater = getLayoutInflater();
        mProbeListPanel = inflater.inflate(R.layout.probe_list, frmProbeList, true);
        frmProbeListDrawer = (FrameLayout) mProbeListPanel.findViewById(R.id.frmProbeListDrawer);
        lytProbeListTap = (LinearLayout) mProbeListPanel.findViewById(R.id.lytProbeListTap);
        frmProbeListOut = (FrameLayout) findViewById(R.id.frmProbeListOutside);

        lytProbeListTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProbeListOn = !ProbeListOn;
                if (ProbeListOn) {
                    frmProbeListOut.setVisibility(View.VISIBLE);
                    slideProbeList(true);
                } else {
                    frmProbeListOut.setVisibility(View.GONE);
                    slideProbeList(false);
                }
            }
        });

        frmProbeListOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ProbeListOn) {
                    slideProbeList(false);
                    ProbeListOn = !ProbeListOn;
                    frmProbeListOut.setVisibility(View.GONE);
                }
            }
        });

        imgProbeListAdd = (ImageView) mProbeListPanel.findViewById(R.id.imgProbeListAdd);
        imgProbeListAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrScan(QR_RECORD_SSID);
            }
        });

        // The adapter shares this list object, so every later change to probe_list is followed by
        // notifyDataSetChanged and then setProbeListNames to save it.
        probe_list = new ArrayList<>(getProbeListNames());
        probeListAdapter = new ProbeListAdapter(this, probe_list);

        listProbeName = (ListView) mProbeListPanel.findViewById(R.id.listProbeName);
        listProbeName.setAdapter(probeListAdapter);
        listProbeName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Closing the drawer goes through the tab's click handler so ProbeListOn and the
                // overlay stay in step. The picked probe is then moved to the front, connected,
                // saved, and the QR timeout is started.
                lytProbeListTap.performClick();
                String probeSSID = probe_list.get(i);
                connectQrSSID(probeSSID, true);
                probe_list.remove(i);
                probe_list.add(0, probeSSID);
                probeListAdapter.setLastTimeProbe(probeSSID);
                probeListAdapter.notifyDataSetChanged();
                setProbeListNames(probe_list);
                QRLoading();
            }
        });

        listProbeName.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog alertDialogDelete = new AlertDialog.Builder(DeviceConnActivity.this)
                        .setTitle(getString(R.string.probe_list_delete_title))
                        .setMessage(getString(R.string.probe_list_delete_msg) + " " + probe_list.get(position) + " ?")
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deleting the probe marked as last used also clears that mark, so
                                // the adapter does not point at an entry that is gone.
                                if (probeListAdapter.getLastTimeProbe().equals(probe_list.get(position))) {
                                    probeListAdapter.setLastTimeProbe("");
                                }
                                probe_list.remove(position);
                                probeListAdapter.notifyDataSetChanged();
                                setProbeListNames(probe_list);
                            }
                        })
                        .create();
                alertDialogDelete.show();
                return true;
            }
        });
    }

    /**
     * Saves the Bluetooth "always allow" answer in its own preference file; commit writes it at
     * once.
     */
    public void setAllowTurnOffBluetooth(boolean boo) {
        SharedPreferences pref = this.getSharedPreferences("turnOffBluetooth", this.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("allowTurnOff", boo);
        edit.commit();
    }

    /**
     * Reads the saved answer, false by default, and also stores it in allowTurnOff.
     */
    public boolean isAllowTurnOffBluetooth() {
        SharedPreferences pref = this.getSharedPreferences("turnOffBluetooth", this.MODE_PRIVATE);
        allowTurnOff = pref.getBoolean("allowTurnOff", false);
        return allowTurnOff;
    }

    /**
     * Saves the list as a count plus one key per index. When the list shrinks, higher keys remain
     * stored, but the count limits what is read back: after saving three names and then two,
     * ProbeName_2 still exists but is skipped.
     */
    public void setProbeListNames(ArrayList<String> names) {
        SharedPreferences pref = this.getSharedPreferences("ProbeList", this.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("ProbeNumbers", names.size());
        for (int i = 0; i < names.size(); i++) {
            edit.putString("ProbeName_" + i, names.get(i));
        }
        edit.commit();
    }

    /**
     * Reads back as many names as ProbeNumbers says and keeps only those that WifiControl.hitSSID
     * accepts; a missing key reaches hitSSID as null.
     */
    public ArrayList<String> getProbeListNames() {
        SharedPreferences pref = this.getSharedPreferences("ProbeList", this.MODE_PRIVATE);
        ArrayList<String> names = new ArrayList<String>();
        int number = pref.getInt("ProbeNumbers", 0);
        String name = "";
        for (int i = 0; i < number; i++) {
            name = pref.getString("ProbeName_" + i, null);
            if (WifiControl.hitSSID(name)) {
                names.add(name);
            }
        }
        return names;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The current patient's MRN is refreshed on every start so the scan title matches the
        // selected patient.
        updatePatientId();
    }

    @Override
    protected void onStop() {
        // Stops handling scan results, resets the bar and drops the progress dialog, so the next
        // setProgressDlgVisibility(true) builds a new one.
        wifiNotScan();
        mProgressBarInitializing.setProgress(0);
        dissmissProgressDlg();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // The receiver and the USB helper are released, and the pending QR timeout is cancelled so
        // it cannot show a dialog on a destroyed activity.
        unregisterReceiver(broadcastReceiver);
        usbHelper.unregister(this);

        if (QRLoadingTimeOut != null) {
            mHandler.removeCallbacks(QRLoadingTimeOut);
        }
        super.onDestroy();
    }

    /**
     * On Android 12 and later the adapter is switched only with BLUETOOTH_CONNECT granted; without
     * it the call does nothing. Exceptions from enable or disable are logged and not rethrown.
     */
    private void switchBlueTooth(boolean b) {
        boolean bluetoothEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothEnabled = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }

        if (bluetoothEnabled) {
            try {
                if (b) {
                    Probe.mBluetoothAdapter.enable();
                } else {
                    Probe.mBluetoothAdapter.disable();
                }
            } catch (Exception e) {
                Log.e(LelJNI.DEBUG_TAG, "mBluetoothAdapter: " + e.toString());
            }
        }
    }


    @Override
    protected void onPause() {
        // Scan results that arrive while paused are ignored until onResume or wifiScan sets the
        // flag again.
        keepScanProbes = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On one device brand, 500 ms after resuming, a set upgrade flag in the SQLite helper
        // makes the app reset the flag, start this activity again in a new task and end the
        // process.
        if (Build.BRAND.equals("HUAWEI") && Build.MANUFACTURER.equals("HUAWEI")) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SqliteHelper m = SqliteHelper.getInstance(DeviceConnActivity.this);
                    if (m.IsUpgraded()) {
                        m.resetUpgraded();
                        Intent i = new Intent(DeviceConnActivity.this, DeviceConnActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DeviceConnActivity.this.startActivity(i);
                        DeviceConnActivity.this.finish();
                        System.exit(0);
                    }
                }
            }, 500);
        }

        CommonUtils.loadLanguageSetting(this, true);
        // On Android 12 and later, WifiDualSTA is told whether the device can keep a second
        // local-only Wi-Fi connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean TestDualSTA = false;
            TestDualSTA = WifiControl.wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported();//Android 12.
            wifiDualSTA.SetWifiDualSTA(TestDualSTA);
        }

        // Once the user has allowed it, Bluetooth is turned off on every resume where it is on.
        if (Probe.mBluetoothAdapter != null) {
            if (isAllowTurnOffBluetooth()) {
                if (Probe.mBluetoothAdapter.isEnabled()) {
                    switchBlueTooth(false);
                }
            }
        }
        keepScanProbes = true;

        if (usbMode_detached) {
            usbButton.setVisibility(View.GONE);
        }

        // Scanning starts only in Wi-Fi mode; USB mode keeps the list hidden.
        if (!usbMode) {
            wifiScan();
        }

        // Two seconds after resume, alerts left by other screens are shown. The Probe fields hold
        // string resource ids, and 0 means none. Each alert is cleared after it is shown; a stop
        // reason also triggers, five seconds later, the closing of that dialog and, in Wi-Fi mode,
        // a reconnect through retry.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (Probe.AlertReasonOfStop != 0) {
                            if (!Probe.loopModeOn) {
                                // ad keeps only the most recent alert; a later temperature or
                                // disconnect alert replaces this reference before the five-second
                                // task reads it.
                                ad = new AlertDialog.Builder(DeviceConnActivity.this).setTitle("").setMessage(getString(Probe.AlertReasonOfStop)).setNeutralButton(getString(R.string.status_got_it), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ad.dismiss();
                                    }
                                }).show();

                            }
                            Probe.AlertReasonOfStop = 0;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (!Probe.loopModeOn) {
                                                if (ad.isShowing()) {
                                                    ad.dismiss();
                                                }
                                            }
                                            if (!usbMode) {
                                                retry();
                                            }
                                        }
                                    });
                                }
                            }, 5000);
                        }

                        if (Probe.AlertTempAndBattery != 0) {
                            ad = new AlertDialog.Builder(DeviceConnActivity.this).setTitle("").setMessage(getString(Probe.AlertTempAndBattery)).setNeutralButton(getString(R.string.status_got_it), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ad.dismiss();
                                }
                            }).show();
                            Probe.AlertTempAndBattery = 0;
                        }
                        if (Probe.AlertDisConnect != 0) {
                            ad = new AlertDialog.Builder(DeviceConnActivity.this).setTitle("").setMessage(getString(Probe.AlertDisConnect)).setNeutralButton(getString(R.string.status_got_it), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ad.dismiss();
                                }
                            }).show();
                            Probe.AlertDisConnect = 0;
                        }
                    }
                });
            }   // run
        }, 2000);

        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }

    /**
     * Back first closes an open PDF. Otherwise it shows the exit message once, and one second
     * later releases the JNI resources, turns Bluetooth back on if the app turned it off, drops
     * Wi-Fi, goes to the home screen and ends the process.
     */
    @Override
    public void onBackPressed() {
        if (mPDFView.getVisibility() == View.VISIBLE) {
            mPDFView.setVisibility(View.GONE);
        } else {
            if (!prepareToFinishApp) {
                prepareToFinishApp = true;
                final AlertDialog alertDialog = showSysAlert(getString(R.string.exit_mediConnect));
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (uniqueProbe != null) {
                            uniqueProbe.ResetTableLoad();
                            uniqueProbe.LelReleaseJniRes();
                        }
                        if (Probe.mBluetoothAdapter != null) {
                            if (isAllowTurnOffBluetooth() && Probe.initBlueTooth) {
                                switchBlueTooth(true);
                            }
                        }

                        WifiControl.wifiDisconnect(DeviceConnActivity.this);
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        Intent intent2 = new Intent();
                        intent2.setAction(Intent.ACTION_MAIN);
                        intent2.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent2);
                        finish();
                        System.exit(0);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Opens any URL with ACTION_VIEW, so the system picks the app that handles it.
     */
    public void openYouTubeByURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Opens a raw PDF resource by id; a failure is only logged and the view stays as it was.
     */
    public void openPDFByID(int pdfID) {
        try {
            InputStream inputStream = getResources().openRawResource(pdfID);
            setPDFViewProperty(mPDFView.fromStream(inputStream));
        } catch (Exception e) {
            Log.e(getString(R.string.log_tag), "openPDFByID: " + e.toString());
        }
    }

    public void openPDFByFile(File file) {
        try {
            setPDFViewProperty(mPDFView.fromFile(file));
        } catch (Exception e) {
            Log.e(getString(R.string.log_tag), "openPDFByFile: " + e.toString());
        }
    }

    /**
     * Sets the PDF view options and routes tap, page change, load and page error events to
     * pdfListener; load() must come last because it starts rendering with these settings.
     */
    public void setPDFViewProperty(PDFView.Configurator configurator) {
        configurator.defaultPage(0);                      //設置默認顯示第0頁
        configurator.onTap(pdfListener);                  //觸摸螢幕的監聽
        configurator.onPageChange(pdfListener);           //設置頁面變動監聽
        configurator.enableSwipe(true);                   // 是否允許翻頁
        configurator.enableAnnotationRendering(true);     // 在螢幕上繪製註釋
        configurator.onLoad(pdfListener);                 //pdf文件載入完成監聽
        configurator.scrollHandle(new DefaultScrollHandle(this));
        configurator.spacing(10);                         //設置頁面間隔
        configurator.onPageError(pdfListener);            //頁面錯誤監聽
        configurator.enableDoubletap(true);               //支援雙擊縮放
        configurator.load();
    }

    /**
     * Builds the dialog lazily and only for a show request, so hiding a dialog that does not exist
     * does nothing. A shown dialog is always non-cancelable, whatever setCancelable(true) set when
     * it was built.
     */
    final void setProgressDlgVisibility(boolean isShow) {
        if (progressDialog == null) {
            if (!isShow) {
                return;
            }
            progressDialog = new Dialog(this, R.style.CustomProgressDialog);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            progressDialog.setCancelable(true);
        }

        if (isShow) {
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
            progressDialog.dismiss();
        }
    }

    /**
     * Unlike setProgressDlgVisibility(false), this drops the reference, so the dialog is built
     * again the next time.
     */
    private void dissmissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void initFireBase() {
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    /**
     * The value 5 starts loading: it builds UIFeature from the real probe type, leaves preset
     * options, sets up the audio buffer, shows the progress UI and starts progressLoop. Every
     * other value only moves the target that progressLoop climbs toward.
     */
    @Override
    public void onInitializing(Integer val) {
        percentage_Initialized = val;
        if (val == 5) {
            Probe.mUIFeature = null;
            Integer probe_type = Probe.getRealProbeType();
            Probe.mUIFeature = new UIFeature(probe_type);
            uniqueProbe.Exit_preSetOptions();
            Probe.setAudioBuffer();

            new Thread() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressBarInitializing.setVisibility(View.VISIBLE);
                            mImageButtonDisconnectProbe.setVisibility(View.VISIBLE);
                            textProbeStatus.setText(getString(R.string.title_click_to_setting_wifi));
                        }
                    });
                    // Called from a background thread, but progressLoop posts its ticks to
                    // mHandler, which belongs to the main looper, so every tick runs on the UI
                    // thread.
                    progressLoop();
                }
            }.start();
        }
    }

    /**
     * In Wi-Fi mode the probe link is opened on a background thread with the chosen channels; in
     * USB mode the device is enumerated 100 ms later, and onUsbDeviceGranted then connects with
     * the device's file descriptor.
     */
    @Override
    public void onInitialized() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!usbMode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showToast(getString(R.string.show_connected));
                    mProgressBarInitializing.setAlpha(0.8f);
                }
            });
        }

        new Thread() {
            @Override
            public void run() {
                if (!usbMode) {
                    // The saved auto good-channel setting is loaded again only when the joined
                    // SSID differs from goodChannelSSID; for the same probe the current value is
                    // kept.
                    if (!Probe.goodChannelSSID.equals(WifiControl.getConnectedSSID().trim())) {
                        Probe.goodChannelSSID = WifiControl.getConnectedSSID().trim();
                        Probe.autoSetGoodChannel = prefs.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true);
                    }
                    Probe.force5GChannelStatus = prefs.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0);
                    Probe.forceChannelStatus = prefs.getInt("LEL_SYS_SETTING_CHANNEL", 0);

                    int force5GChannel, force24GChannel;

                    // Picks the forced channel per band: with auto good-channel on and no fixed
                    // channel (status 0), the value is -1 when autoSetGoodChannelMaster is set and
                    // 0 otherwise. Otherwise the status indexes the settings list; status 2 uses
                    // sysSetting5GChannelList[2] and reorders channels with
                    // defineWiFiChannelOrder2.
                    if (Probe.autoSetGoodChannel && (Probe.force5GChannelStatus == 0)) {
                        force5GChannel = (Probe.autoSetGoodChannelMaster) ? -1 : 0;
                    } else {
                        force5GChannel = Probe.sysSetting5GChannelList[Probe.force5GChannelStatus];
                        Probe.defineWiFiChannelOrder2(force5GChannel);
                    }

                    if (Probe.autoSetGoodChannel && (Probe.forceChannelStatus == 0)) {
                        force24GChannel = (Probe.autoSetGoodChannelMaster) ? -1 : 0;
                    } else {
                        force24GChannel = Probe.sysSettingChannelList[Probe.forceChannelStatus];
                        Probe.defineWiFiChannelOrder2(force24GChannel);
                    }

                    int autoCorrection = 0;
                    // On one device brand the last argument of ConnectProbe is -1 instead of 0.
                    if (Build.BRAND.equals("HUAWEI") && Build.MANUFACTURER.equals("HUAWEI")) {
                        autoCorrection = -1;
                    }

                    // Over Wi-Fi the file descriptor argument is 0; the SSID is trimmed because
                    // the connected SSID may carry spaces.
                    uniqueProbe.ConnectProbe(0, LelJNI.WIFI_USAGE, false, 0, force24GChannel, force5GChannel, WifiControl.getConnectedSSID().trim(), autoCorrection);
                }
            }
        }.start();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (usbMode) {
                            usbHelper.enumDev(DeviceConnActivity.this);
                        }
                    }
                });
            }   // run
        }, 100);
    }

    @Override
    public void onInitializationError() {
        // The failure is handled on the UI thread: the QR flag is cleared, the dialog is hidden,
        // and the battery level and progress are set back to 0.
        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        startQRcode = false;
                        setProgressDlgVisibility(false);
                        showToast(getString(R.string.conn_fail));
                        batteryLevel = 0;
                        mProgressBarInitializing.setProgress(0);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onInitializedFpgaUpdate() {
        // The log line records the battery level and the current retry count before the UI work.
        Log.d(getString(R.string.log_tag) + " FPGA_battery", uniqueProbe.checkBatteryCurrentLevel() + "," + retryFPGAUpdate);
        runOnUiThread(new Runnable() {
            public void run() {
                    // Success is recorded only when an update dialog is showing: FPGA upgrade is
                    // turned off for this probe, the dialog is told the update finished, and the
                    // record gets the new version, SSID, product and retry counts.
                    if (updateFPGA != null && updateFPGA.dialogUpdatingIsShowing()) {
                        uniqueProbe.setDoNotFPGAUpgrade(true);
                        retryFPGAUpdate = 0;
                        updateFPGA.updateFinished();
                        fireBaseSavedData.setResult("Success");
                        showToast(getString(R.string.fpga_update_finished));

                        //record NewFPGA and SSID
                        record.setRecord_NewFPGA(Probe.rNew_FPGA_Ver);

                        record.set_SSID_UserNameAPPVersion(Probe.rSSID);
                        // After a forced upgrade on a phased-array probe, the stored success count
                        // for the SSID is removed and the UI feature gets the new probe type.
                        // Clearing goodChannelSSID makes the next onInitialized load the
                        // auto-channel setting again.
                        if (forceUpgrade() && Probe.mUIFeature.isPhaseArray()) {
                            record.remove_SSID_SuccessCnt(Probe.rSSID);
                            Probe.mUIFeature.setProbeType(Probe.getRealProbeType());
                            if (Probe.mUIFeature.isPhaseArray()) {
                                Probe.goodChannelSSID = "";
                            }
                        }
                        Log.d(getString(R.string.log_tag)+"_DeviceConnActivity - onInitializedFpgaUpdate", "Retry Data = " + Probe.retry1Count + "," + Probe.retry2Count + "," + "Success");
                        record.product_ID_Product_Ver(Probe.getProbeType());
                        record.recordRetry(Probe.rSSID,  Probe.retry1Count,  Probe.retry2Count, "Success");
                        mProgressBarInitializing.setProgress(0);
                        percentage_ui = 0;
                        percentage_Initialized = 0;
                        batteryLevel = 0;

                        connectStatus(getString(R.string.not_connected), "", hideProgress);
                    }

                // Runs whether or not an update dialog was showing, so the connection is always
                // torn down and the scan starts again after an update report.
                FPGAfinishReset();
            }
        });
    }

    /**
     * The probe's FPGA is older than the kernel's image and upgrading is allowed: the update (or
     * its retry) runs on the UI thread.
     */
    @Override
    public void onInitializedFpgaUpdateError() {
        runOnUiThread(new FpgaUpdateTask(this));
    }

    /**
     * Tears down after an FPGA update: releases the JNI resources, shows the SSID as not
     * connected, drops Wi-Fi only below Android 10, resets both percentages and rescans.
     */
    public void FPGAfinishReset() {
        setProgressDlgVisibility(false);
        if (uniqueProbe != null) {
            uniqueProbe.ResetTableLoad();
            uniqueProbe.LelReleaseJniRes();
        }
        mProgressBarInitializing.setProgress(0);
        Log.d(getString(R.string.log_tag),"FPGAfinishReset  Probe.retrySSID:"+Probe.retrySSID);
        connectStatus(getString(R.string.not_connected), Probe.retrySSID, hideProgress);

        if (!versionQ) {
            WifiControl.wifiDisconnect(DeviceConnActivity.this);
        }

        percentage_ui = 0;
        percentage_Initialized = 0;

        wifiScan();
        mProgressBarInitializing.setProgress(percentage_ui);
        mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds UIFeature if it is missing. The result is true when the golden image is loaded on the
     * FPGA SPI or the probe is a phased array.
     */
    private boolean forceUpgrade()
{
    if (Probe.mUIFeature == null) {
        Probe.mUIFeature = new UIFeature(Probe.getRealProbeType());
    }

    if (uniqueProbe.LelFpgaSpiCheckGoldenLoaded() || Probe.mUIFeature.isPhaseArray()) {
        return true;
    }

    return false;
}

    /**
     * Battery-too-low error: the JNI teardown and rescan run on a background thread, then the UI
     * is reset. A running update is marked failed, and on Android 10 and later Wi-Fi is dropped
     * unless the FPGA update loop is on.
     */
    @Override
    public void onInitializingLowVoltageError() {
        new Thread() {
            public void run() {
                ErrorAlertDisconnection();
                runOnUiThread(new Runnable() {
                    public void run() {
                        startQRcode = false;
                        setProgressDlgVisibility(false);
                        ErrorAlertDisconnectionUI();
                        if (updateFPGA != null && updateFPGA.dialogUpdatingIsShowing()) {
                            fireBaseSavedData.setInitBatteryFail(true);
                            retryFPGAUpdate = 0;
                            updateFPGA.updateFailed();
                            if (versionQ && !Probe.loopFPGAUpdateOn) {
                                WifiControl.wifiDisconnect(DeviceConnActivity.this);
                            }
                        }
                        String s = getString(R.string.status_battery_level_toolow);
                        showAllert(s);
                    }
                });
            }
        }.start();
    }

    /**
     * Same teardown and update-failure handling as the low-voltage error, with the
     * over-temperature message.
     */
    @Override
    public void onInitializingHiTemperatureError() {
        new Thread() {
            public void run() {
                ErrorAlertDisconnection();
                runOnUiThread(new Runnable() {
                    public void run() {
                        startQRcode = false;
                        setProgressDlgVisibility(false);
                        ErrorAlertDisconnectionUI();
                        if (updateFPGA != null && updateFPGA.dialogUpdatingIsShowing()) {
                            fireBaseSavedData.setInitTemperatureFail(true);
                            retryFPGAUpdate = 0;
                            updateFPGA.updateFailed();
                            if (versionQ && !Probe.loopFPGAUpdateOn) {
                                WifiControl.wifiDisconnect(DeviceConnActivity.this);
                            }
                        }
                        String s = getString(R.string.status_probe_over_heat);
                        showAllert(s);
                    }
                });
            }
        }.start();
    }

    /**
     * With isNewCal, builds and stores a string of three groups, each with one JNI value formatted
     * %.1f and two formatted %.4f. Without it, the stored string is returned when not empty;
     * otherwise .mp4 names in subfolders and .jpg, .png and .bmp names at the top level are
     * counted. Example: version 2.1, code 30, four mp4 and two jpg give "version: 2.1_30, files=
     * 4, 2, 0, 0".
     */
    private String getTimerGlobalCalInfo(boolean isNewCal) {
        if (isNewCal) {
            Probe.timerGlobalCalInfo = "version: " + versionName + "_" + versionCode + "_(" +
                    String.format(Locale.ENGLISH, "%.1f", (float) LelJNI.LelGetTimerGlobalCalInfo(0, 1))+"_"+
                    String.format(Locale.ENGLISH, "%.4f", (float) LelJNI.LelGetTimerGlobalCalInfo(0, 2))+"_"+
                    String.format(Locale.ENGLISH, "%.4f", (float) LelJNI.LelGetTimerGlobalCalInfo(0, 3))+
                    ")_("+
                    String.format(Locale.ENGLISH, "%.1f", (float) LelJNI.LelGetTimerGlobalCalInfo(1, 1))+"_"+
                    String.format(Locale.ENGLISH, "%.4f", (float) LelJNI.LelGetTimerGlobalCalInfo(1, 2))+"_"+
                    String.format(Locale.ENGLISH, "%.4f", (float) LelJNI.LelGetTimerGlobalCalInfo(1, 3))+
                    ")_("+
                    String.format(Locale.ENGLISH, "%.1f", (float) LelJNI.LelGetTimerGlobalCalInfo(2, 1))+"_"+
                    String.format(Locale.ENGLISH, "%.4f", (float) LelJNI.LelGetTimerGlobalCalInfo(2, 2))+"_"+
                    String.format(Locale.ENGLISH, "%.4f", (float) LelJNI.LelGetTimerGlobalCalInfo(2, 3))+
                    ")";
            return Probe.timerGlobalCalInfo;
        } else if (!Probe.timerGlobalCalInfo.equals("")) {
            return Probe.timerGlobalCalInfo;
        } else {
            int files = 0;
            int files1 = 0;
            int files2 = 0;
            int files3 = 0;
            File[] list1 = getFilesDir().listFiles();
            for (int i = 0; i < list1.length; i++) {
                if (list1[i].isDirectory()) {
                    File[] list2 = list1[i].listFiles();
                    for (int j = 0; j < list2.length; j++) {
                        // contains() matches the extension anywhere in the name, so a name such as
                        // clip.mp4.tmp is also counted.
                        if (list2[j].getName().contains(".mp4")) {
                            files++;
                        }
                    }
                } else {
                    if (list1[i].getName().contains(".jpg")) {
                        files1++;
                    } else if (list1[i].getName().contains(".png")) {
                        files2++;
                    } else if (list1[i].getName().contains(".bmp")) {
                        files3++;
                    }
                }
            }
            return "version: " + versionName + "_" + versionCode + ", files= " + files + ", " + files1 + ", " + files2 + ", " + files3;
        }
    }

    /**
     * Good-channel error path. It cancels the QR timeout and tears the link down off the UI
     * thread. Code 300 adds 30 to the dialog's percentage; the load dialog opens if none is up and
     * auto mode is on; six seconds later it reconnects to retrySSID without a progress dialog.
     */
    private void systemErrorGoodChannel(float errorCode) {
        mHandler.removeCallbacks(QRLoadingTimeOut);
        new Thread() {
            public void run() {
                ErrorAlertDisconnection();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Example: the load dialog opens at 30, so the first 300 error shows 60
                        // and a second shows 90; progressLoop sets it to 100 and closes the dialog
                        // once loading reaches 60.
                        if(errorCode==300) {
                            goodCHPercentage = goodCHPercentage + 30;
                            txvGoodCHPercentage.setText(goodCHPercentage + "%");
                        }
                        txv_version.setText(getTimerGlobalCalInfo(true));
                        if (goodChannelLoadAlert == null) {
                            if (Probe.autoSetGoodChannel)
                                showAutoChannelLoadAlert();
                        }

                        startQRcode = false;
                        setProgressDlgVisibility(false);
                        ErrorAlertDisconnectionUI();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectQrSSID(Probe.retrySSID.trim(), false);
                                    }
                                });
                            }
                        }, 6000);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onSystemError(final String Str) {
        // The error arrives as text; Str that is not a number makes Float.parseFloat throw
        // NumberFormatException out of the callback.
        final float errorCode = Float.parseFloat(Str);

        if (!usbMode) {
            // In Wi-Fi mode, 350 asks whether to change channel and 300 goes to the good-channel
            // path. Any other code runs the retry ladder, unless a good-channel dialog is open, in
            // which case it also goes to the good-channel path.
            if (errorCode == 350) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showAutoChannelAlert();
                    }
                });
            } else if (errorCode == 300) {
                systemErrorGoodChannel(errorCode);
            } else {
                if (goodChannelLoadAlert == null) {
                    mHandler.removeCallbacks(QRLoadingTimeOut);
                    // Counted before the UI work is posted, so the ladder step is fixed by the
                    // number of errors received, not by when the UI runs.
                    connectingRetryCount++;
                    new Thread() {
                        public void run() {
                            ErrorAlertDisconnection();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startQRcode = false;

                                    setProgressDlgVisibility(false);

                                    ErrorAlertDisconnectionUI();

                                    // First error: counts retry 1 in loop mode, marks the update
                                    // attempt if one is showing, and retries after one second.
                                    // Second error: shows the countdown dialog. Third error:
                                    // counts a failure, resets the ladder to 0, fails any running
                                    // update and shows the retry-failed alert.
                                    if (connectingRetryCount == 1) {
                                        if (Probe.loopModeOn) {
                                            Probe.retry1Count++;
                                            txt_retry1.setText("Retry 1 Count: " + Probe.retry1Count);
                                        }
                                        if (updateFPGA != null && updateFPGA.dialogUpdatingIsShowing()) {
                                            fireBaseSavedData.setSystem1Fail(true);
                                            fireBaseSavedData.setSystem1FailErrorCode(Str);
                                        }
                                        retry();
                                        showToast(getString(R.string.toast_first_retry));
                                    } else if (connectingRetryCount == 2) {
                                        if (updateFPGA != null && updateFPGA.dialogUpdatingIsShowing()) {
                                            fireBaseSavedData.setSystem2Fail(true);
                                            fireBaseSavedData.setSystem2FailErrorCode(Str);
                                        }
                                        String s = getString(R.string.retry_again);
                                        showErrorAllert(s);
                                    } else if (connectingRetryCount == connectingRetryLimit) {
                                        if (Probe.loopModeOn) {
                                            Probe.failCount++;
                                            txt_fail.setText("Connect Fail: " + Probe.failCount);
                                        }
                                        connectingRetryCount = 0;
                                        if (updateFPGA != null && updateFPGA.dialogUpdatingIsShowing()) {
                                            fireBaseSavedData.setSystem3FailErrorCode(Str);
                                            retryFPGAUpdate = 0;
                                            updateFPGA.updateFailed();
                                            if (versionQ && !Probe.loopFPGAUpdateOn) {
                                                WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                            }
                                        }

                                        showAllertConnRetryFail("<"+getString(R.string.retry_fail_title)+">",getString(R.string.retry_fail_msg));
                                    }
                                }
                            });
                        }
                    }.start();
                } else {
                    systemErrorGoodChannel(errorCode);
                }
            }
        } else {
            // In USB mode there is no retry ladder: the link is torn down and the error code is
            // shown in an alert.
            new Thread() {
                public void run() {
                    ErrorAlertDisconnection();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startQRcode = false;
                            setProgressDlgVisibility(false);
                            ErrorAlertDisconnectionUI();
                            showAllert(getString(R.string.on_sys_err) + Str);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Called from background threads: releases JNI resources, drops Wi-Fi only below Android 10,
     * and rescans; wifiScan posts its own UI change.
     */
    private void ErrorAlertDisconnection() {
        if (uniqueProbe != null) {
            uniqueProbe.ResetTableLoad();
            uniqueProbe.LelReleaseJniRes();
        }
        if (!versionQ) {
            WifiControl.wifiDisconnect(DeviceConnActivity.this);
        }
        wifiScan();
    }

    /**
     * Must run on the UI thread; it resets the percentages and the battery level, dims the bar and
     * clears the status.
     */
    private void ErrorAlertDisconnectionUI() {
        percentage_ui = 0;
        percentage_Initialized = 0;
        batteryLevel = 0;
        mProgressBarInitializing.setAlpha(0.3f);
        mProgressBarInitializing.setProgress(percentage_ui);
        textViewConnectStatus.setText("");
    }

    /**
     * Cancelable alert whose OK button runs the given action.
     */
    void showAlertAndOkAction(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(true).setPositiveButton(android.R.string.ok, onClickListener).create().show();
    }

    /**
     * Non-cancelable alert with a single OK that only closes it.
     */
    void showAllert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, null).create().show();
    }

    /**
     * Kept so progressLoop can close a connection-failure alert still open when loading reaches 10
     * percent.
     */
    AlertDialog alertConnect;
    void showAllertConnRetryFail(String title, String message) {
        TextView myMsg = new TextView(this);
        myMsg.setText(title);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(16);
        myMsg.setTextColor(Color.WHITE);
        myMsg.setBackgroundColor(Color.BLACK);

        alertConnect = new AlertDialog.Builder(this).setCustomTitle(myMsg).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, null).create();
        alertConnect.show();

    }

    /**
     * In FPGA loop mode the error dialog is skipped and the update dialog fails at once; otherwise
     * that happens when OK is tapped. The Wi-Fi drop condition includes !loopFPGAUpdateOn, so in
     * the loop branch it does not run.
     */
    void showAllertFPGARetryFail(FPGAUdatingDialog dialogUpdating, int errorCode, String title, String message) {
        TextView myMsg = new TextView(this);
        myMsg.setText(title);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(16);
        myMsg.setTextColor(Color.WHITE);
        myMsg.setBackgroundColor(Color.BLACK);

        if (!Probe.loopFPGAUpdateOn) {
            new AlertDialog.Builder(this).setCustomTitle(myMsg).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialogUpdating.updateFailed(errorCode, true);
                    if (versionQ && !Probe.loopFPGAUpdateOn) {
                        WifiControl.wifiDisconnect(DeviceConnActivity.this);
                    }
                }
            }).create().show();
        } else {
            dialogUpdating.updateFailed(errorCode, true);
            if (versionQ && !Probe.loopFPGAUpdateOn) {
                WifiControl.wifiDisconnect(DeviceConnActivity.this);
            }
        }
    }

    /**
     * A non-null goodChannelLoadAlert means a good-channel dialog is open; onSystemError then
     * sends every other code to systemErrorGoodChannel instead of the retry ladder.
     */
    private AlertDialog goodChannelLoadAlert;
    private LinearLayout lytRunGoodCH, lytGoodCHLoadCancel, lytGoodCHCancel;
    private TextView txvGoodCHPercentage, txvGoodCHMainMsg, txvGoodCHSubMsg;
    private TextView txvGoodCHRunNo, txvGoodCHRunYes, txvGoodCHCancel, txvGoodCHCancelNo, txvGoodCHCancelYes;
    private LottieAnimationView imgLoadGoodCH;
    private int goodCHPercentage;

    private void initAutoChannelDialogView(View mPanel) {
        imgLoadGoodCH = (LottieAnimationView) mPanel.findViewById(R.id.imgLoadGoodCH);
        lytRunGoodCH = (LinearLayout) mPanel.findViewById(R.id.lytRunGoodCH);
        lytGoodCHLoadCancel = (LinearLayout) mPanel.findViewById(R.id.lytGoodCHLoadCancel);
        lytGoodCHCancel = (LinearLayout) mPanel.findViewById(R.id.lytGoodCHCancel);
        txvGoodCHPercentage = (TextView) mPanel.findViewById(R.id.txvGoodCHPercentage);
        txvGoodCHMainMsg = (TextView) mPanel.findViewById(R.id.txvGoodCHMainMsg);
        txvGoodCHSubMsg = (TextView) mPanel.findViewById(R.id.txvGoodCHSubMsg);
        txvGoodCHRunNo = (TextView) mPanel.findViewById(R.id.txvGoodCHRunNo);
        txvGoodCHRunYes = (TextView) mPanel.findViewById(R.id.txvGoodCHRunYes);
        txvGoodCHCancel = (TextView) mPanel.findViewById(R.id.txvGoodCHCancel);
        txvGoodCHCancelNo = (TextView) mPanel.findViewById(R.id.txvGoodCHCancelNo);
        txvGoodCHCancelYes = (TextView) mPanel.findViewById(R.id.txvGoodCHCancelYes);
    }

    /**
     * Asks whether to look for a better channel. Both answers close the dialog and call
     * onSystemError("99"), which enters the retry ladder; "No" first turns auto good-channel off.
     * The window is 1.2 times the measured message width, so 500 px becomes 600.
     */
    void showAutoChannelAlert() {
        LayoutInflater inflater = this.getLayoutInflater();
        mGoodCHPanel = inflater.inflate(R.layout.good_channel_dialog, null);
        initAutoChannelDialogView(mGoodCHPanel);

        txvGoodCHMainMsg.setText(getString(R.string.good_channel_change)); //set String
        txvGoodCHSubMsg.setText(getString(R.string.good_channel_change2)); //set String
        lytRunGoodCH.setVisibility(View.VISIBLE);
        goodCHPercentage = 0;
        txvGoodCHPercentage.setText("0%");

        txvGoodCHRunYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goodChannelLoadAlert != null) {
                    goodChannelLoadAlert.dismiss();
                    goodChannelLoadAlert = null;
                }
                onSystemError("99");
            }
        });

        txvGoodCHRunNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.autoSetGoodChannel = false;
                if (goodChannelLoadAlert != null) {
                    goodChannelLoadAlert.dismiss();
                    goodChannelLoadAlert = null;
                }
                onSystemError("99");
            }
        });

        goodChannelLoadAlert = new AlertDialog.Builder(this)
                .setView(mGoodCHPanel)
                .setCancelable(false)
                .create();

        goodChannelLoadAlert.show();
        goodChannelLoadAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final float width = 1.2f;
        txvGoodCHMainMsg.measure(0, 0);
        int msgWidth = txvGoodCHMainMsg.getMeasuredWidth();
        goodChannelLoadAlert.getWindow().setLayout((int) (msgWidth * width), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Progress dialog for the good-channel search, starting at 30 percent with the animation.
     * Cancel swaps in a confirm view; "Yes" turns auto good-channel off and closes it, "No" brings
     * back the progress view at 1.4 times the message width.
     */
    void showAutoChannelLoadAlert() {
        LayoutInflater inflater = this.getLayoutInflater();
        mGoodCHPanel = inflater.inflate(R.layout.good_channel_dialog, null);
        initAutoChannelDialogView(mGoodCHPanel);

        goodCHPercentage = 30;
        txvGoodCHPercentage.setText("30%");
        txvGoodCHMainMsg.setText(getString(R.string.good_channel_load)); //set String
        txvGoodCHSubMsg.setText(getString(R.string.good_channel_load2)); //set String
        lytGoodCHLoadCancel.setVisibility(View.VISIBLE);
        imgLoadGoodCH.setVisibility(View.VISIBLE);
        imgLoadGoodCH.playAnimation();
        txvGoodCHPercentage.setVisibility(View.VISIBLE);

        txvGoodCHCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lytGoodCHLoadCancel.setVisibility(View.GONE);
                imgLoadGoodCH.setVisibility(View.GONE);
                txvGoodCHPercentage.setVisibility(View.GONE);
                lytGoodCHCancel.setVisibility(View.VISIBLE);
                txvGoodCHMainMsg.setText(getString(R.string.good_channel_interrupt)); //set String
                txvGoodCHSubMsg.setText(getString(R.string.good_channel_interrupt2)); //set String
                txvGoodCHMainMsg.measure(0, 0);
                int msgWidth = txvGoodCHMainMsg.getMeasuredWidth();
                goodChannelLoadAlert.getWindow().setLayout((int) (msgWidth * 1.2f), WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });

        txvGoodCHCancelYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.autoSetGoodChannel = false;
                if (goodChannelLoadAlert != null) {
                    goodChannelLoadAlert.dismiss();
                    goodChannelLoadAlert = null;
                }
            }
        });

        txvGoodCHCancelNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txvGoodCHMainMsg.setText(getString(R.string.good_channel_load)); //set String
                txvGoodCHSubMsg.setText(getString(R.string.good_channel_load2)); //set String
                lytGoodCHLoadCancel.setVisibility(View.VISIBLE);
                imgLoadGoodCH.setVisibility(View.VISIBLE);
                txvGoodCHPercentage.setVisibility(View.VISIBLE);
                lytGoodCHCancel.setVisibility(View.GONE);
                txvGoodCHMainMsg.measure(0, 0);
                int msgWidth = txvGoodCHMainMsg.getMeasuredWidth();
                goodChannelLoadAlert.getWindow().setLayout((int) (msgWidth * 1.4f), WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });

        goodChannelLoadAlert = new AlertDialog.Builder(this, R.style.WrapContentDialog)
                .setView(mGoodCHPanel)
                .setCancelable(false)
                .create();
        goodChannelLoadAlert.show();
        goodChannelLoadAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window is first set to wrap its content, then widened to 1.4 times the measured
        // message width after the view is shown.
        goodChannelLoadAlert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final float width = 1.4f;
        txvGoodCHMainMsg.measure(0, 0);
        int msgWidth = txvGoodCHMainMsg.getMeasuredWidth();
        goodChannelLoadAlert.getWindow().setLayout((int) (msgWidth * width), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Countdown before the second retry. Each second the runnable shows the seconds left and
     * counts down: 4, 3, 2, 1 appear, and at 0 it counts a retry in loop mode, retries and closes.
     * Cancel sets -1, so the next tick resets the ladder, fails any update and shows the failure
     * alert; the reconnect button sets 0 so the next tick retries.
     */
    void showErrorAllert(final String message) {
        countdown = 4;
        final AlertDialog alertErrorConnect = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        countdown = -1;
                    }
                })
                .setNegativeButton(getString(R.string.reconnection), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        countdown = 0;
                    }
                })
                .create();
        alertErrorConnect.show();
        // Any earlier countdown is removed first, so two dialogs never count down on the same
        // handler.
        mHandler.removeCallbacks(retryCoontDown);
        retryCoontDown = new Runnable() {
            public void run() {
                if (countdown == 0) {
                    mHandler.removeCallbacksAndMessages(retryCoontDown);
                    if (Probe.loopModeOn) {
                        Probe.retry2Count++;
                        txt_retry2.setText("Retry 2 Count: " + Probe.retry2Count);
                    }
                    retry();
                    alertErrorConnect.dismiss();
                } else if (countdown > 0) {
                    alertErrorConnect.setMessage(getString(R.string.retry_again_count) + " " + countdown + " " + getString(R.string.retry_again_second));
                    mHandler.postDelayed(retryCoontDown, 1000);
                } else {
                    mHandler.removeCallbacksAndMessages(retryCoontDown);
                    connectingRetryCount = 0;

                    if (updateFPGA != null && updateFPGA.dialogUpdatingIsShowing()) {
                        retryFPGAUpdate = 0;
                        updateFPGA.updateFailed();
                        if (versionQ && !Probe.loopFPGAUpdateOn) {
                            WifiControl.wifiDisconnect(DeviceConnActivity.this);
                        }
                    }
                    showAllert(getString(R.string.retry_fail_msg));
                    alertErrorConnect.dismiss();
                }
                // After the retry or cancel branch the value drops below zero and nothing is
                // re-posted, so the loop ends.
                countdown--;
            }
        };
        mHandler.postDelayed(retryCoontDown, 1000);
    }

    /**
     * Schedules one reconnect to retrySSID one second later, removing any pending one first. If
     * the SSID is not a probe name, connectQrSSID does nothing and a "no such probe" alert
     * appears.
     */
    final void retry() {
        mHandler.removeCallbacks(ConnListWaiting);
        ConnListWaiting = new Runnable() {
            @Override
            public void run() {
                SSIDfound = false;
                mHandler.removeCallbacksAndMessages(ConnListWaiting);
                connectQrSSID(Probe.retrySSID.trim(), true);
                SSIDfound = WifiControl.hitSSID(Probe.retrySSID.trim());
                if (!SSIDfound) {
                    showAllert(getString(R.string.no_such_probe));
                }
            }
        };
        mHandler.postDelayed(ConnListWaiting, 1000);
    }

    /**
     * Three seconds later, clicks the USB button again if USB mode is still on.
     */
    final void retryUSB() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "retryUSB " + usbMode);
                if (usbMode) {
                    usbButton.performClick();
                }
            }
        }, 3000);
    }

    /**
     * Built on the first QRLoading call and reused. removeCallbacks removes every pending copy,
     * which matters because each QRLoading call posts it again.
     */
    Runnable QRLoadingTimeOut;

    /**
     * Connection timeout: if progressLoop does not reach 10 percent first, the dialog is hidden
     * and a timeout alert shown after 35 s on Android 10 and later, 20 s below.
     */
    private void QRLoading() {
        if (QRLoadingTimeOut == null) {
            QRLoadingTimeOut = new Runnable() {
                @Override
                public void run() {
                    setProgressDlgVisibility(false);
                    showAllertConnRetryFail("<" + getString(R.string.qr_code_timeout_title) + ">", getString(R.string.qr_code_timeout_msg));
                }
            };
        }

        if (versionQ) {
            mHandler.postDelayed(QRLoadingTimeOut, 35000);
        } else {
            mHandler.postDelayed(QRLoadingTimeOut, 20000);
        }
    }

    /**
     * Only a denied fine location permission is handled; it offers the app settings page or closes
     * the activity. Other denials are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_MAIN: {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permissions[i])) {
                            AlertDialog alertDialog = new AlertDialog.Builder(DeviceConnActivity.this)
                                    .setMessage(getString(R.string.location_deny))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.location_goto_setting), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent_new = new Intent();
                                            intent_new.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent_new.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent_new.setData(Uri.parse("package:" + getPackageName()));
                                            intent_new.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent_new.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent_new.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            startActivity(intent_new);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .create();
                            alertDialog.show();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the scanner result; a request that is not a scanner request gives null, and a
        // cancelled scan gives null contents, and both change nothing.
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String contents = result.getContents();//二維碼的內容
            if (contents != null) {
                // Connect mode: the scanned SSID goes to the front and is checked for duplicates
                // like a list tap, then connected with the timeout started. Record mode only adds
                // it and reports whether it was new.
                if (qrScanType == QR_CONNECT_SSID) {
                    if (WifiControl.hitSSID(result.getContents().trim())) {
                        probe_list.add(0, result.getContents().trim());
                        probeListAdapter.setLastTimeProbe(result.getContents().trim());
                        probeListAdapter.notifyDataSetChanged();
                        listProbeName.smoothScrollToPosition(0);
                        boolean isRepeat = probe_list.size() != new HashSet<String>(probe_list).size();
                        if (isRepeat) {
                            int num = probe_list.lastIndexOf(result.getContents().trim());
                            probe_list.remove(num);
                            probeListAdapter.notifyDataSetChanged();
                            connectQrSSID(result.getContents().trim(), true);
                            QRLoading();
                        } else {
                            AlertDialog alertDialogDelete = new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.probe_list_add_title))
                                    .setMessage(getString(R.string.probe_list_add_msg))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            probe_list.remove(0);
                                            setProbeListNames(probe_list);
                                            probeListAdapter.notifyDataSetChanged();
                                            connectQrSSID(result.getContents().trim(), true);
                                            QRLoading();
                                        }
                                    })
                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            connectQrSSID(result.getContents().trim(), true);
                                            QRLoading();
                                        }
                                    })
                                    .create();
                            alertDialogDelete.show();
                        }
                    } else {
                        showToast(getString(R.string.probe_list_invalid));
                    }
                } else if (qrScanType == QR_RECORD_SSID) {
                    if (WifiControl.hitSSID(result.getContents().trim())) {
                        probe_list.add(0, result.getContents().trim());
                        boolean isRepeat = probe_list.size() != new HashSet<String>(probe_list).size();
                        if (isRepeat) {
                            showToast(getString(R.string.probe_list_already));
                            int num = probe_list.lastIndexOf(result.getContents().trim());
                            probe_list.remove(num);
                        } else {
                            showToast(result.getContents().trim() + " " + getString(R.string.probe_list_add));
                        }
                        probeListAdapter.notifyDataSetChanged();
                        listProbeName.smoothScrollToPosition(0);
                    } else {
                        showToast(getString(R.string.probe_list_invalid));
                    }
                }
                // Both modes save the list after a scan with contents, including the case where
                // the SSID was rejected as invalid.
                setProbeListNames(probe_list);
            }
        }
    }

    /**
     * Connects to a probe SSID and ignores any other. When it is already joined, initialization
     * starts at once through the reconnect button; otherwise Wi-Fi joins, and
     * EventTrigger_COMPLETED later clicks the button. startQRcode keeps wifiScan from writing
     * "searching" over the connecting text.
     */
    void connectQrSSID(String ssid, boolean progressdlg) {
        if (WifiControl.hitSSID(ssid)) {
            WifiControl.setCapabilities(ssid, "WPA");
            if (!WifiControl.IsAndroid10()) {
                textViewConnectStatus.setText(getString(R.string.connecting) + ":");
                textViewConnectName.setText(ssid);
            }
        } else {
            return;
        }

        Probe.reConnectSameSSID = false;
        wifiDualSTA.SetTargetActivity(this);
        if (WifiControl.getConnectedSSID().equalsIgnoreCase(ssid)) {
            WifiControl.connectingSSID = null;
            textViewConnectName.setText(ssid);
            Btn_reConnect.performClick();
            Btn_reConnect.setVisibility(View.INVISIBLE);
        } else {
            WifiControl.connectSSID(this, ssid);
        }
        startQRcode = true;

        if (progressdlg) {
            setProgressDlgVisibility(true);
        }

        textViewConnectFound.setText(" ");
        mProgressBarWiFiScanLoad.setVisibility(View.GONE);
    }

    /**
     * Opens the QR scanner on camera 0 with a beep; the result comes back in onActivityResult,
     * which reads qrScanType to decide what to do.
     */
    void qrScan(int Type) {
        qrScanType = Type;
        //qr code
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        intentIntegrator.setPrompt(getString(R.string.about_company));
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setBarcodeImageEnabled(false);
        intentIntegrator.initiateScan();
    }

    /**
     * Can be called from any thread: the UI change goes through runOnUiThread and is skipped while
     * a QR connection is in progress.
     */
    void wifiScan() {
        keepScanProbes = true;
        if (!startQRcode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    textViewConnectFound.setText(getString(R.string.searching));
                    mProgressBarWiFiScanLoad.setVisibility(View.GONE);
                }
            });
        }
        WifiControl.startScan();
    }

    /**
     * Must run on the UI thread because it writes the views directly.
     */
    void wifiNotScan() {
        keepScanProbes = false;
        textViewConnectFound.setText(R.string.refresh);
        mProgressBarWiFiScanLoad.setVisibility(View.GONE);
    }

    /**
     * A negative percentage only hides the disconnect button and leaves the progress bar as it is.
     */
    void connectStatus(String connection, String ssid, int percentage) {
        textViewConnectStatus.setText(connection);
        textViewConnectName.setText(ssid);
        if (percentage < 0) {
            mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);
        } else {
            mProgressBarInitializing.setProgress(percentage);
            mProgressBarInitializing.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs when the supplicant reports COMPLETED. If a join is pending and the joined SSID
     * matches, it clears the pending SSID and starts initialization unless a forced reconnect
     * asked to wait; on a mismatch it asks to join again. With nothing pending it shows the
     * current network, offers reconnect for a probe SSID, or rescans.
     */
    public void EventTrigger_COMPLETED() {
        if (WifiControl.connectingSSID != null) {
            textViewConnectStatus.setText(R.string.connecting);
            textViewConnectName.setText(WifiControl.connectingSSID);
            if (WifiControl.getConnectedSSID().equals(WifiControl.connectingSSID)) {
                Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED: WifiControl.getConnectedSSID," + WifiControl.getConnectedSSID() + "," + WifiControl.connectingSSID);
                WifiControl.connectingSSID = null;

                if (!bForce_Connect_SSID)
                {
                    Btn_reConnect.performClick();
                    Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED: Btn_reConnect.performClick() in Re_SSID is called");
                }
                else
                {
                    Btn_reConnect.setVisibility(View.VISIBLE);
                    textProbeStatus.setText(getString(R.string.title_click_to_setting_wifi));
                    Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED: Btn_reConnect.performClick() in Re_SSID is not called with SSID = "+Re_SSID);
                }
            } else {
                Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED: WifiControl.connectSSID," + WifiControl.getConnectedSSID() + "," + WifiControl.connectingSSID);
                WifiControl.connectSSID(this, WifiControl.connectingSSID);
            }
        } else {
            textViewConnectStatus.setText(R.string.connected);
            textViewConnectName.setText(WifiControl.getConnectedSSID());
            if (WifiControl.hitSSID(WifiControl.getConnectedSSID())) {
                Btn_reConnect.setVisibility(View.VISIBLE);
                textProbeStatus.setText(getString(R.string.title_click_to_setting_wifi));
            } else {
                Btn_reConnect.setVisibility(View.INVISIBLE);
                connectStatus(getString(R.string.connected), WifiControl.getConnectedSSID(), hideProgress);
                WifiControl.startScan();
            }
        }
    }

    /**
     * Maps RSSI in dBm to 0 to 5 bars with strict thresholds: -50 gives 3, and exactly -35 gives
     * 4, not 5.
     */
    private int wifiSignal0to5(int level) {
        int signal = 0;

        if (level > -35) {
            signal = 5;
        } else if (level > -45) {
            signal = 4;
        } else if (level > -55) {
            signal = 3;
        } else if (level > -65) {
            signal = 2;
        } else if (level > -75) {
            signal = 1;
        } else {
            signal = 0;
        }

        return signal;
    }

    /**
     * Indexed by wifiSignal0to5, so the six entries must stay in bar order from 0 to 5.
     */
    private int[] idImageViewWifiSignal = new int[]{
            R.drawable.signal0_128x128,
            R.drawable.signal1_128x128,
            R.drawable.signal2_128x128,
            R.drawable.signal3_128x128,
            R.drawable.signal4_128x128,
            R.drawable.signal5_128x128};

    private int wifiSignal0to5ImageId(int level) {
        return idImageViewWifiSignal[wifiSignal0to5(level)];
    }

    /**
     * Refreshes the JNI reference and shows "waiting", then registers this activity for Probe
     * callbacks on a background thread; progress arrives afterward through onInitializing and
     * onInitialized.
     */
    private void InitialProbe() {
        Log.d(getString(R.string.log_tag), "InitialProbe: Conn ssid:" + WifiControl.getConnectedSSID());
        uniqueProbe.InitJniRef();
        Log.d(getString(R.string.log_tag), "InitialProbe Null: Conn ssid:" + WifiControl.getConnectedSSID());

        textViewConnectStatus.setText(R.string.waiting);
        // FPGA upgrade is allowed again only when the feature is on, this connection was not told
        // to skip it, and the JNI object exists.
        if (FPGAUpdateOn) { if (!skipFPGAUpdate) { if (!uniqueProbe.IsJniNull()) {uniqueProbe.setDoNotFPGAUpgrade(false); } } }
        new Thread() {
            public void run() {
                Log.d(getString(R.string.log_tag), "InitialProbe: setSystemListener and LelInitializeJNI");
                uniqueProbe.setSystemListener(DeviceConnActivity.this);
            }
        }.start();
    }

    /**
     * USB version of the channel choice in onInitialized: the same rules, but it connects with the
     * granted file descriptor in USB usage and an autoCorrection of 0 on every device.
     */
    @Override
    public void onUsbDeviceGranted(int fileDescriptor) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (!Probe.goodChannelSSID.equals(WifiControl.getConnectedSSID().trim())) {
            Probe.autoSetGoodChannel = prefs.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true);
        }
        Probe.force5GChannelStatus = prefs.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0);
        Probe.forceChannelStatus = prefs.getInt("LEL_SYS_SETTING_CHANNEL", 0);

        int force5GChannel, force24GChannel;

        if (Probe.autoSetGoodChannel && (Probe.force5GChannelStatus == 0)) {
            force5GChannel = (Probe.autoSetGoodChannelMaster) ? -1 : 0;
        } else {
            force5GChannel = Probe.sysSetting5GChannelList[Probe.force5GChannelStatus];
            Probe.defineWiFiChannelOrder2(force5GChannel);
        }

        if (Probe.autoSetGoodChannel && (Probe.forceChannelStatus == 0)) {
            force24GChannel = (Probe.autoSetGoodChannelMaster) ? -1 : 0;
        } else {
            force24GChannel = Probe.sysSettingChannelList[Probe.forceChannelStatus];
            Probe.defineWiFiChannelOrder2(force24GChannel);
        }

        uniqueProbe.ConnectProbe(fileDescriptor, LelJNI.LINUX_USB_USAGE, false, 0, force24GChannel, force5GChannel, WifiControl.getConnectedSSID().trim(), 0);
    }

    @Override
    public void onUsbDeviceDetached() {
        if (updateFPGA != null && updateFPGA.dialogUpdatingIsShowing()) {
            // Marks the update retry counter with 1000 when the cable is pulled while the update
            // dialog is showing.
            retryFPGAUpdate = 1000;
            Log.d(getString(R.string.log_tag), "upgradeFailed  onUsbDeviceDetached retryFPGAUpdate:" + retryFPGAUpdate);
        }
        // Switches back to the Wi-Fi layout and shows the SSID last seen by the scan.
        usbMode = false;
        Probe.USBMode = false;
        usbButton.setVisibility(View.GONE);
        textViewConnectName.setText(connectedSSID);
        connect_listView.setVisibility(View.GONE);
        mImageButtonQr.setVisibility(View.VISIBLE);
        mImageButtonRefresh.setVisibility(View.GONE);
        textViewConnectFound.setVisibility(View.INVISIBLE);
        mImgBtnCreatePatient.setVisibility(View.VISIBLE);
        Btn_reConnect.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUsbDeviceAttached() {
        // Switches the static flags and the layout to USB mode and clears usbMode_detached.
        usbMode = true;
        Probe.USBMode = true;
        usbMode_detached = false;
        usbButton.setVisibility(View.VISIBLE);

        connect_listView.setVisibility(View.INVISIBLE);
        mImageButtonQr.setVisibility(View.INVISIBLE);
        mImageButtonRefresh.setVisibility(View.INVISIBLE);
        textViewConnectFound.setVisibility(View.INVISIBLE);
        mImgBtnCreatePatient.setVisibility(View.INVISIBLE);
        Btn_reConnect.setVisibility(View.GONE);
    }



    /**
     * Drives the progress bar. Each tick checks cancellation, then 100 percent (leave for the scan
     * screen), then -1 (version error), then steps 10 toward the target. A tick that moves
     * re-posts in 100 ms, and a waiting tick in 500 ms. Example: a target of 95 goes 10, 20, ...,
     * 90, then 100 because 90 < 95.
     */
    private void progressLoop() {
        mHandler.removeCallbacks(updateLoop);
        updateLoop = new Runnable() {
            @Override
            public void run() {
                // A loop replaced by a later progressLoop call stops here, and each loop re-posts
                // itself, so only one loop runs.
                if (this != updateLoop) return;
                final Runnable self = this;
                // The cancel path does not re-post, so the loop ends here once the link is down
                // and a scan has started.
                if (cancelWifiConnect) {
                    cancelWifiConnect = false;
                    if (uniqueProbe != null) {
                        uniqueProbe.ResetTableLoad();
                        uniqueProbe.LelReleaseJniRes();
                    }
                    Log.d(getString(R.string.log_tag), "progressLoop: cancelWifiConnect");

                    WifiControl.wifiDisconnect(DeviceConnActivity.this);

                    percentage_ui = 0;
                    percentage_Initialized = 0;
                    wifiScan();
                    new Thread() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    textViewConnectStatus.setText("");
                                    mProgressBarInitializing.setProgress(percentage_ui);
                                    mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);
                                }
                            });

                        }
                    }.start();

                } else {
                    if (percentage_ui == 100) {
                        Log.d(getString(R.string.log_tag), "progressLoop: 100");
                        // On success, FPGA upgrade is turned off for this session and the loop
                        // flag is cleared before the scan screen opens.
                        uniqueProbe.setDoNotFPGAUpgrade(true);
                        Probe.loopFPGAUpdateOn = false;

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeviceConnActivity.this);
                        Probe.autoSetGoodChannelMaster = prefs.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true);

                        percentage_ui = 0;
                        percentage_Initialized = 0;
                        if (Probe.loopModeOn) {
                            Probe.successCount++;
                        }

                        textViewConnectStatus.setText("");
                        uniqueProbe.DetachSysThread2();
                        uniqueProbe.resetPresetIdx();
                        mHandler.removeCallbacksAndMessages(updateLoop);
                        mHandler.removeCallbacksAndMessages(QRLoadingTimeOut);
                        mHandler.removeCallbacksAndMessages(ConnListWaiting);
                        // Clears every pending task on mHandler, including retries and countdowns,
                        // so none fires after this activity finishes.
                        mHandler.removeCallbacksAndMessages(null);
                        startActivity(scanViewIntent);
                        Log.d(getString(R.string.log_tag), "After startActivity(scanViewIntent);");
                        finish();
                        Log.d(getString(R.string.log_tag), "After DeviceConnActivity.this.finish();");
                    } else if (percentage_Initialized == -1) {
                        // The disconnect click sets cancelWifiConnect, and the tick posted 100 ms
                        // later runs the teardown and ends the loop.
                        showAllert(getString(R.string.fpga_version_error));
                        mImageButtonDisconnectProbe.performClick();
                        mHandler.postDelayed(self, 100);
                    } else if (percentage_ui < percentage_Initialized) {
                        Log.d(getString(R.string.log_tag), "progressLoop: +10");
                        percentage_ui += 10;
                        new Thread() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        startQRcode = false;
                                        // The first step proves the probe answered: probe data
                                        // goes to Crashlytics, and the progress dialog, any
                                        // failure alert and the QR timeout are cleared.
                                        if (percentage_ui == 10) {
                                            FirebaseProbeInfo();
                                            setProgressDlgVisibility(false);

                                            if (alertConnect != null) {
                                                if (alertConnect.isShowing()) {
                                                    alertConnect.dismiss();
                                                }
                                            }
                                            mHandler.removeCallbacks(QRLoadingTimeOut);
                                            Log.d(getString(R.string.log_tag), "progressLoop: ==10: mHandler.removeCallbacks(QRLoadingTimeOut); is called");
                                        }

                                        // From 60 percent on, an open good-channel dialog is shown
                                        // at 100 percent and closed.
                                        if (percentage_ui >= 60) {
                                            if (goodChannelLoadAlert != null) {
                                                txvGoodCHPercentage.setText("100%");
                                                goodChannelLoadAlert.dismiss();
                                                goodChannelLoadAlert = null;
                                            }
                                        }
                                        textViewConnectStatus.setText(getString(R.string.loading) + ": " + percentage_ui + " %");
                                        mProgressBarInitializing.setProgress(percentage_ui);
                                        mHandler.postDelayed(self, 100);
                                    }
                                });
                            }
                        }.start();
                    } else {
                        mHandler.postDelayed(self, 500);
                    }
                }
            }
        };
        mHandler.postDelayed(updateLoop, 500);
    }

    /**
     * Inner receiver for Wi-Fi state, scan result and supplicant state broadcasts; it updates the
     * list and status views and reaches activity fields directly.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // wifiState and networkType are read for every broadcast; -1 is what the extras give
            // when missing.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
            switch (action) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    boolean resultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
                    scan = resultsUpdated;
                    scanCountout++;

                    // Only updated results are handled, and only while scanning is wanted. Results
                    // are sorted strongest first (rhs.level - lhs.level), so -40 dBm comes before
                    // -70 dBm.
                    if (keepScanProbes) {
                        if (resultsUpdated) {
                            scanCountinter++;
                            String ssid = "";
                            List<ScanResult> results = (List<ScanResult>) WifiControl.wifiManager.getScanResults();
                            Collections.sort(results, new Comparator<ScanResult>() {
                                @Override
                                public int compare(ScanResult lhs, ScanResult rhs) {
                                    return rhs.level - lhs.level;
                                }
                            });
                            if (connect_list == null) {
                                connect_list = new ArrayList<Map<String, Object>>();
                            }
                            connect_list.clear();
                            int count = 0;
                            boolean connected = false;
                            connectedSSID = WifiControl.getConnectedSSID();
                            // Probe networks other than the joined one become list rows. The
                            // joined one is left out, but offers the reconnect button unless a
                            // reconnect was already clicked.
                            for (ScanResult result : results) {
                                if (WifiControl.hitSSID(result.SSID)) {
                                    WifiControl.setCapabilities(result.SSID, result.capabilities);
                                    if (result.SSID.equals(connectedSSID)) {
                                        connected = true;
                                        if (!reConnClicked) {
                                            Btn_reConnect.setVisibility(View.VISIBLE);
                                            textProbeStatus.setText(getString(R.string.title_click_to_setting_wifi));
                                            mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        Map<String, Object> item = new HashMap<String, Object>();
                                        item.put("imageViewWifiSignal", wifiSignal0to5ImageId(result.level));
                                        item.put("textViewWifiSignal", result.level + "dB");
                                        item.put("textViewWifiSSID", result.SSID);
                                        connect_list.add(item);
                                        ++count;
                                    }
                                }
                            }

                            // When asked to rejoin the same probe, the scan looks for Probe.ssid;
                            // if found, it tries to join two seconds later unless already joined
                            // by then.
                            if (Probe.reConnectSameSSID) {
                                for (ScanResult result : results) {
                                    if (Probe.ssid.equals(result.SSID)) {
                                        ssid = result.SSID;
                                        break;
                                    }
                                }
                            }
                            if (WifiControl.hitSSID(ssid)) {
                                textViewConnectStatus.setText(getString(R.string.connecting) + ":");
                                textViewConnectName.setText(ssid);
                                Probe.reConnectSameSSID = false;
                                Btn_reConnect.setVisibility(View.INVISIBLE);
                                String finalssid = ssid;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!WifiControl.getConnectedSSID().equals(Probe.ssid)) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    showToast(getString(R.string.ssid_string) + " " + finalssid + " " + getString(R.string.ssid_selected));
                                                }
                                            });
                                            WifiControl.connectSSID(DeviceConnActivity.this, finalssid);
                                            wifiNotScan();
                                        }
                                    }
                                }, 2000);
                            }

                            connect_listViewAdapter.notifyDataSetChanged();

                            // No rows shows "cannot find other probe" when a probe is joined and
                            // "cannot find probe" otherwise; one or more rows show the count.
                            if (count == 0) {
                                if (connected) {
                                    textViewConnectFound.setText(R.string.cannot_find_other_probe);
                                } else {
                                    textViewConnectFound.setText(R.string.cannot_find_probe);
                                }
                                mProgressBarWiFiScanLoad.setVisibility(View.GONE);
                            } else if (count == 1) {
                                textViewConnectFound.setText(String.format(Locale.ENGLISH, getString(R.string.found) + " %d " + getString(R.string.probes), count));
                                mProgressBarWiFiScanLoad.setVisibility(View.GONE);
                            } else {
                                textViewConnectFound.setText(String.format(Locale.ENGLISH, getString(R.string.found) + " %d " + getString(R.string.probes), count));
                                mProgressBarWiFiScanLoad.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    switch (state) {
                        case ASSOCIATING:
                            Log.d(getString(R.string.log_tag),"WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: ASSOCIATING");
                            break;
                        case ASSOCIATED:
                            Log.d(getString(R.string.log_tag),"WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: ASSOCIATED");
                            break;
                        case FOUR_WAY_HANDSHAKE:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: FOUR_WAY_HANDSHAKE");
                            break;
                        case GROUP_HANDSHAKE:
                            Log.d(getString(R.string.log_tag),"WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: GROUP_HANDSHAKE");
                            break;
                        case COMPLETED:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED");
                            EventTrigger_COMPLETED();
                            break;
                        case DISCONNECTED:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: DISCONNECTED");
                            // A drop straight after ASSOCIATING is treated as a failed join: Wi-Fi
                            // is dropped and, if an SSID is shown, a running update is marked
                            // failed and the "already connected" alert names that SSID.
                            if (prevSupplicantState == SupplicantState.ASSOCIATING) {
                                WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                if (textViewConnectName.getText().length() != 0) {
                                    setProgressDlgVisibility(false);
                                    Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: DISCONNECTED: showAllertConnRetryFail on if(textViewConnectName.getText().length()!=0)");
                                    String probeName = textViewConnectName.getText().toString();

                                    if (updateFPGA != null) {
                                        if (updateFPGA.dialogUpdatingIsShowing() && !FPGAUpdateSuccess) {
                                            fireBaseSavedData.setUsedByOtherFail(true);
                                            retryFPGAUpdate = 0;
                                            updateFPGA.updateFailed();
                                        }
                                    } else {
                                        // Without an update object, the SSID text is cleared after
                                        // being copied into probeName for the alert.
                                        textViewConnectName.setText("");
                                    }

                                    showAllertConnRetryFail(String.format(Locale.ENGLISH, " <\"%s\" " + getString(R.string.already_conn_title) + ">", probeName), getString(R.string.already_conn_msg));
                                }
                                textViewConnectStatus.setText(R.string.not_connected);
                            }
                            break;
                        case INTERFACE_DISABLED:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: INTERFACE_DISABLED");
                            break;
                        case INACTIVE:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: INACTIVE");
                            break;
                        case SCANNING:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: SCANNING");
                            break;
                        case DORMANT:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: DORMANT");
                            break;
                        case UNINITIALIZED:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: UNINITIALIZED");
                            break;
                        case INVALID:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: INVALID");
                            break;
                        case AUTHENTICATING:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: AUTHENTICATING");
                            break;
                        default:
                            break;
                    }
                    // Stored after the switch so the next broadcast compares with this state.
                    prevSupplicantState = state;
                    int wifiError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the raw folder under the app storage path if it is missing, with a toast and false
     * when mkdir fails.
     */
    private boolean creatRawDir() {
        String dir = getString(R.string.folder_raw_name);
        File folder = new File(CommonUtils.getLelStoragePath(), dir);
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                showToast(getString(R.string.fail_to_cr_fold) + " - " + folder.getAbsolutePath());
                return false;
            }
        }
        return true;
    }

    final void showToast(final String message) {
        CommonUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }

    private AlertDialog ad;
    private AlertDialog SysAlert;

    /**
     * Cancelable message without buttons; the reference is returned so onBackPressed can close it
     * before exiting.
     */
    AlertDialog showSysAlert(final String message) {
        SysAlert = new AlertDialog.Builder(this).setMessage(message).setCancelable(true).create();
        SysAlert.show();
        return SysAlert;
    }

    /**
     * Copies the current patient's MRN into Probe.AlertScanTitle; it stops without a change if the
     * index cannot be refreshed or the patient is not found.
     */
    private void updatePatientId() {
        PatientInfo oPatientInfo = new PatientInfo(getApplicationContext());

        if (!oPatientInfo.updateCurrentPatientIndex()) {
            return;
        }

        PatientModel oPatientModel = oPatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());

        if (oPatientModel == null) {
            return;
        }

        Probe.AlertScanTitle = oPatientModel.get_MRN();
    }

    private void ForceReConnectSSIDfromOtherActivity() {
        ForceconnectSSID(Re_SSID);
    }

    /**
     * Like connectQrSSID without a progress dialog: when the SSID is already joined it only hides
     * the reconnect button, and otherwise it joins. EventTrigger_COMPLETED then sees
     * bForce_Connect_SSID and waits for a tap.
     */
    void ForceconnectSSID(String SSID) {
        if (WifiControl.hitSSID(SSID)) {
            WifiControl.setCapabilities(SSID, "WPA");
            textViewConnectStatus.setText(getString(R.string.connecting) + ":");
            textViewConnectName.setText(SSID);
            Probe.reConnectSameSSID = false;
            wifiDualSTA.SetTargetActivity(this);
            if (WifiControl.getConnectedSSID().equalsIgnoreCase(SSID)) {
                WifiControl.connectingSSID = null;
                Btn_reConnect.setVisibility(View.INVISIBLE);
            } else {
                WifiControl.connectSSID(this, SSID);
            }
        }
    }
    /**
     * Sets the Crashlytics user ID, here the probe SSID.
     */
    private void ExecuteFireBaseID(String id) {
        FirebaseCrashlytics.getInstance().setUserId(id);
    }

    /**
     * Stores one Crashlytics custom key, using the label text as the key.
     */
    private void ExecuteFireBase(String type, String id) {
        FirebaseCrashlytics.getInstance().setCustomKey(type, id);
    }

    /**
     * Throws and catches an exception so that Crashlytics records a non-fatal report with the
     * SSID, FPGA version and Wi-Fi keys attached.
     */
    private void ExecuteFireBaseExample() {
        try {
            TestException();
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("SSID = ", Probe.retrySSID);
            FirebaseCrashlytics.getInstance().setCustomKey("FPGA Version = ", Integer.toHexString((LelJNI.LelGetFpgaRev())));
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Version = ", "12");
            FirebaseCrashlytics.getInstance().setUserId(Probe.retrySSID);

            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("Test catch exception");
            Log.d(getString(R.string.log_tag), "catch(RuntimeException e) is called");
        }
    }

    /**
     * Each of these methods throws only so its caller can record a named non-fatal exception in
     * Crashlytics.
     */
    private void TestException() throws RuntimeException {
        throw new RuntimeException("This will log user Info catch");
    }

    private void GoldenMissingException() throws RuntimeException {
        throw new RuntimeException("This will log user Info catch: GoldenMissing");
    }

    private void WiFiTooOldException() throws RuntimeException {
        throw new RuntimeException("This will log user Info catch: WiFiTooOld");
    }

    private void TraceAPPUpdateException() throws RuntimeException {
        throw new RuntimeException("This will log user Info catch: APPUpdate");
    }

    //Collect FPGA Firmware Update assist record
    final void RecordProbeInfo() {
        String CurrentProductType = Integer.toHexString((Probe.getProbeType()));
        fireBaseSavedData.setProbeType(CurrentProductType);

        String CurrentSWVersion = versionName;
        fireBaseSavedData.setSWVersion(CurrentSWVersion);

        String productVendorID = Integer.toHexString(((LelJNI.LelGetVendorID()) & 0xffff));
        fireBaseSavedData.setVendorID(productVendorID);
        Log.d(getString(R.string.log_tag) + " VendorID", productVendorID + "");

        String productProductID = Integer.toHexString(((LelJNI.LelGetProductID()) & 0xffff));
        fireBaseSavedData.setProductID(productProductID);
        Log.d(getString(R.string.log_tag) + " ProductID", productProductID + "");

        String productSpeciesID = Integer.toHexString(((LelJNI.LelGetSpeciesID()) & 0xffff));
        fireBaseSavedData.setSpeciesID(productSpeciesID);
        Log.d(getString(R.string.log_tag) + " SpeciesID", productSpeciesID + "");

        String productBoardID_Int = Integer.toHexString(((LelJNI.LelGetBoardID())));
        fireBaseSavedData.setBoardID(productBoardID_Int);
        Log.d(getString(R.string.log_tag) + " BoardID", productBoardID_Int + "");

        String rWiFiUpgrade_Code = "" + uniqueProbe.LelGetWiFiFWUpgradeResult();
        fireBaseSavedData.setWiFiUpgradeCode(rWiFiUpgrade_Code);

        String productWiFiVersion_cur = Integer.toHexString(((LelJNI.LelGetWiFiFWUpgradeVersion())));
        fireBaseSavedData.setWiFiUpgradeVersion(productWiFiVersion_cur);

        Log.d(getString(R.string.log_tag) + " WiFiUpgradeVersion", productWiFiVersion_cur + "");

        String productFPGAID = LelJNI.LelGetFPGAID();
        fireBaseSavedData.setFPGAID(productFPGAID);
        Log.d(getString(R.string.log_tag) + " FPGAID", productFPGAID + "");

        String productSHA256ID = LelJNI.LelGetSHA256ID();
        fireBaseSavedData.setSHA256(productSHA256ID);
        Log.d(getString(R.string.log_tag) + " SHA256ID", productSHA256ID + "");

        // Both helpers also store their values in fireBaseSavedData; the returned strings are kept
        // only in local variables.
        String productWiFiVer = getWiFiVersion();
        String productWiFiGen = getWiFiGeneration();
    }

    private String getWiFiVersion() {
        String wifiVer = Integer.toHexString((LelJNI.LelGetWiFiVersion()));
        Log.d(getString(R.string.log_tag) + "_productWiFiVer", wifiVer);
        fireBaseSavedData.setWiFiCurrentVersion(wifiVer);
        return wifiVer;
    }

    private String getWiFiGeneration() {
        String wifiGen = Integer.toHexString((LelJNI.LelGetWiFiGeneration()));
        Log.d(getString(R.string.log_tag) + "_productWiFiGen", wifiGen);
        fireBaseSavedData.setWiFiGeneration(wifiGen);
        return wifiGen;
    }

    /**
     * Resets the update record fields to the text "null", not to Java null.
     */
    final void cleanFPGAUpgradeRecordItem() {
        Probe.rUpdateStart_Time = "null";
        Probe.rSSID = "null";
        Probe.rCurr_FPGA_Ver = "null";
        Probe.rNew_FPGA_Ver = "null";
        Probe.rRetry1 = "null";
        Probe.rRetry2 = "null";
        Probe.rResult = "null";
        Probe.rUpdateEnd_Time = "null";
        Probe.rPercentage = "null";
    }

    /**
     * Sends the connected probe's data to Crashlytics as custom keys and records non-fatal reports
     * in three cases: a missing golden image, a Wi-Fi firmware in the listed range, or a changed C
     * library version.
     */
    private void FirebaseProbeInfo() {
        String productVendorID = Integer.toHexString(((LelJNI.LelGetVendorID()) & 0xffff));
        FirebaseCrashlytics.getInstance().setCustomKey("Init Vendor ID = ", productVendorID);
        Log.d(getString(R.string.log_tag) + " VendorID", productVendorID + "");

        String productProductID = Integer.toHexString(((LelJNI.LelGetProductID()) & 0xffff));
        FirebaseCrashlytics.getInstance().setCustomKey("Init Product ID = ", productProductID);
        Log.d(getString(R.string.log_tag) + " ProductID", productProductID + "");

        String productSpeciesID = Integer.toHexString(((LelJNI.LelGetSpeciesID()) & 0xffff));
        FirebaseCrashlytics.getInstance().setCustomKey("Init Species ID = ", productSpeciesID);
        Log.d(getString(R.string.log_tag) + " SpeciesID", productSpeciesID + "");

        String productBoardID_int = Integer.toHexString(((LelJNI.LelGetBoardID())));
        FirebaseCrashlytics.getInstance().setCustomKey("Init Board ID = ", productBoardID_int);
        Log.d(getString(R.string.log_tag) + " BoardID", productBoardID_int + "");

        String product_FPGA_Version = Integer.toHexString(((LelJNI.LelGetFpgaRev())));
        FirebaseCrashlytics.getInstance().setCustomKey("Init FPGA Version = ", product_FPGA_Version);

        String FPGAID = LelJNI.LelGetFPGAID();
        FirebaseCrashlytics.getInstance().setCustomKey("Init FPGA ID = ", FPGAID);
        Log.d(getString(R.string.log_tag) + " FPGAID", FPGAID + "");

        String SHA256ID = LelJNI.LelGetSHA256ID();
        FirebaseCrashlytics.getInstance().setCustomKey("Init SHA256 ID = ", SHA256ID);
        Log.d(getString(R.string.log_tag) + " SHA256", SHA256ID + "");

        int ver = LelJNI.LelGetWiFiVersion();
        String Version = Integer.toHexString((ver));
        int Ver = (ver & 0xffff);
        FirebaseCrashlytics.getInstance().setCustomKey("Init WiFi Version = ", Version);
        Log.d(getString(R.string.log_tag) + " WiFiVer", (Version + ""));

        int genr = LelJNI.LelGetWiFiGeneration();
        String Generation = Integer.toHexString(genr);
        FirebaseCrashlytics.getInstance().setCustomKey("Init WiFi Generation = ", Generation);
        Log.d(getString(R.string.log_tag) + " WiFiGen", (Generation + ""));

        String addFPGAandID = android_id + FPGAID;
        FirebaseCrashlytics.getInstance().setCustomKey("Unique ID = ", addFPGAandID);
        Log.d(getString(R.string.log_tag) + " UniqueID", addFPGAandID + "");

        boolean missingGoldenImage = LelJNI.LelGetMissingGoldenImage();
        FirebaseCrashlytics.getInstance().setCustomKey("Missing Golden Image = ", missingGoldenImage);
        Log.d(getString(R.string.log_tag) + " missingGoldenImage", missingGoldenImage + "");
        if (missingGoldenImage) {
            try {
                GoldenMissingException();
            } catch (RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.d(getString(R.string.log_tag), "GoldenMissingException catch(RuntimeException e) is called");
            }
        }

        // The range is Wi-Fi generation 0, or generation 1 whose version's low 16 bits are below
        // 0x12 (18). Example: version 0x00010011 has low bits 0x11 = 17, so a generation-1 probe
        // with it is included.
        boolean notSupportedList =
                ((genr == Integer.parseInt("0", 16)) ||
                        ((genr == Integer.parseInt("1", 16)) && (Ver < Integer.parseInt("12", 16)))
                );
        if (notSupportedList) {
            try {
                WiFiTooOldException();
            } catch (RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.d(getString(R.string.log_tag), "WiFiTooOldException catch(RuntimeException e) is called");
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lastSWVersion = prefs.getString("LAST_SW_VERSION", "");
        Log.d("LesonoDEBUG", "lastSWVersion:" + lastSWVersion + ",LelJNI.LelGetCVersion():" + LelJNI.LelGetCVersion());
        // A stored version that differs from the current C version, including the empty default on
        // first run, records a non-fatal report; the current value is then saved for the next
        // check.
        if (!lastSWVersion.equals(LelJNI.LelGetCVersion())) {
            FirebaseCrashlytics.getInstance().setCustomKey("Last SW Version = ", lastSWVersion);
            try {
                TraceAPPUpdateException();
            } catch (RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.d(getString(R.string.log_tag), "TraceAPPUpdateException catch(RuntimeException e) is called");
            }
        }

        prefs.edit().putString("LAST_SW_VERSION", LelJNI.LelGetCVersion()).apply();
    }

    /**
     * The flag turns on when a file with that name exists in the Downloads folder; it is never
     * turned off here.
     */
    private void Is_debug_in_release_vresion() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
        File disablerFile = new File(path, "LT702D.txt");
        if (disablerFile.exists()) {
            LogLel.debug_in_release_vresion = true;
        }
    }

    private Runnable apiLevel30_MigrateLoop;
    /**
     * One-time copy of the old folder on external storage into the app storage path. Files are
     * counted, the copy runs on a background thread, and after one second a poll shows the
     * progress dialog and a toast each second until isMigrateDone is set. The done flag is saved
     * right away, even while the copy is still running or when there was nothing to copy.
     */
    private void Migrate_folder_for_Android_R() {
        SharedPreferences prefs = getSharedPreferences("Migrate_folder_for_Android_R", Context.MODE_PRIVATE);
        boolean isMigrate_Folder_R = prefs.getBoolean("Migrate_Folder_R", false);
        if (isMigrate_Folder_R) { return; }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.folder_name);
        File output_folder = new File(CommonUtils.getLelStoragePath(), getString(R.string.folder_name));
        if (!output_folder.exists()) { if (!output_folder.mkdir()) { Log.e(getString(R.string.log_tag), "Migrate_folder_for_Android_R, mkdir error:" + output_folder.getAbsolutePath()); } }
        File input_folder = new File(path);

        CountMigrate = new int[2];
        CountMigrate[0] = 0; CountMigrate[1] = 0;

        CommonUtils.CountFiles(input_folder, CountMigrate);
        if (input_folder.exists()) {
            isMigrateDone = false;
            apiLevel30_MigrateLoop = new Runnable() { @Override public void run() {
                showProgressWhenMigrateFolder(); }};
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isMigrateDone == false) {
                                setProgressDlgVisibility(true);
                                showProgressWhenMigrateFolder();
                            }
                        }
                    });
                }   // run
            }, 1000);


            final String finalPath = path;
            final File finalOutput_folder = output_folder;
            new Thread() {
                public void run() {
                    CommonUtils.copyFileOrDirectory(finalPath, finalOutput_folder.getAbsolutePath(), CountMigrate);
                    isMigrateDone = true;
                }
            }.start();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Migrate_Folder_R", true);
        editor.apply();
    }


    /**
     * Each poll re-posts itself until the copy thread sets isMigrateDone, then hides the dialog;
     * the toast with the count appears on every poll.
     */
    private void showProgressWhenMigrateFolder() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isMigrateDone == true) {
                    setProgressDlgVisibility(false);
                }
                else
                {
                    mHandler.postDelayed(apiLevel30_MigrateLoop, 1000);

                }
                CommonUtils.showToast(DeviceConnActivity.this, getString(R.string.migrate_msg) + CountMigrate[0], Toast.LENGTH_LONG);
                }
        });
    }


    /**
     * Reads key=value lines from the remote config on a background thread, at most once per
     * process: versionCode_PLAY is set to 1 before the fetch, so later calls return at once. Lines
     * that do not split into exactly two parts are ignored. A remote code above the installed one
     * shows the update dialog; if the fetch fails, 1 is compared, which only exceeds a versionCode
     * of 0.
     */
    private void UpdateLaunchedCfg() {
        new Thread() {
            public void run() {
                try {
                    if (ApplicationInitializer.versionCode_PLAY > 0) {
                        return;
                    }
                    ApplicationInitializer.versionCode_PLAY = 1;

                    String inputLine;
                    URL googleDriveDocURL = null;
                    if (LogLel.debug_in_release_vresion) {
                        googleDriveDocURL = new URL("https://config.example/launched_cfg.txt");
                    } else {
                        googleDriveDocURL = new URL(getString(R.string.google_drive_url));
                    }
                    Log.d(LelJNI.DEBUG_TAG, "googleDriveDocURL= " + getString(R.string.google_drive_url));
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(googleDriveDocURL.openStream()));
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        Log.d(LelJNI.DEBUG_TAG, "inputLine= " + inputLine);
                        String[] res = inputLine.split("=");
                        if (res.length == 2) {
                            if (res[0].equalsIgnoreCase(CloudCfgTag_VersionName)) {
                                versionName_PLAY = res[1];
                            } else if (res[0].equalsIgnoreCase(CloudCfgTag_VersionCode)) {
                                ApplicationInitializer.versionCode_PLAY = Integer.parseInt(res[1]);
                            } else if (res[0].equalsIgnoreCase(CloudCfgTag_CompanyID)) {
                            }
                        }
                    }
                    bufferedReader.close();
                } catch (Exception e) {
                    Log.e(LelJNI.DEBUG_TAG, "BufferedReader: " + e.toString());
                }
                Log.d(LelJNI.DEBUG_TAG, "versionCode_PLAY= " + ApplicationInitializer.versionCode_PLAY + ", versionCode= " + versionCode);
                if (ApplicationInitializer.versionCode_PLAY > versionCode) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDlg_NewGooglePlayVersion();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Offers to open this app's store listing; cancel only closes the dialog.
     */
    private void showDlg_NewGooglePlayVersion() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.app_name) + " " + getString(R.string.app_update_title) + "\n" + getString(R.string.app_update_title2)).setCancelable(false).setPositiveButton(getString(R.string.app_update_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationInfo().packageName));
                startActivity(intent);
            }
        }).setNegativeButton(getString(R.string.app_update_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    LinearLayout lytPasswordDialog;
    EditText edtPassword;
    TextView txvPasswordCancel, txvPasswordConfirm;

    /**
     * The panel is inflated into frmDialog on first show; later shows and hides only switch
     * visibility and clear the error text and the input.
     */
    private void showPassWordDialog(boolean isShow) {
        if (isShow) {
            if (lytPasswordDialog == null) {
                initPassWordDialog();
            } else {
                lytPasswordDialog.setVisibility(View.VISIBLE);
                txvPasswordWrong.setVisibility(View.GONE);
                edtPassword.setText(null);
            }
        } else {
            if (lytPasswordDialog == null) {
                return;
            } else if (lytPasswordDialog != null) {
                lytPasswordDialog.setVisibility(View.GONE);
                txvPasswordWrong.setVisibility(View.GONE);
                edtPassword.setText(null);
            }
        }
    }

    /**
     * Inflates the password panel and wires its buttons; a match with a fixed literal opens
     * SystemSettingActivity, anything else shows the error text.
     */
    private void initPassWordDialog() {
        View mPanel = getLayoutInflater().inflate(R.layout.password, frmDialog, true);
        lytPasswordDialog = (LinearLayout) mPanel.findViewById(R.id.password_input_dialog);
        lytPasswordDialog.setClickable(true);
        edtPassword = mPanel.findViewById(R.id.edtPassword);
        txvPasswordWrong = (TextView) mPanel.findViewById(R.id.txvPasswordWrong);
        txvPasswordCancel = (TextView) mPanel.findViewById(R.id.password_input_cancel);
        txvPasswordCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPassWordDialog(false);
            }
        });
        txvPasswordConfirm = (TextView) mPanel.findViewById(R.id.password_input_confirm);
        txvPasswordConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (edtPassword.getText().toString().equals("SETTINGS_PASSWORD")) {
                    showPassWordDialog(false);
                    Intent intent = new Intent(DeviceConnActivity.this, SystemSettingActivity.class);
                    startActivity(intent);
                } else {
                    txvPasswordWrong.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Menu position 1 opens the online manual and 2 opens user settings; other positions do
     * nothing.
     */
    @Override
    public void onUserMenuClick(int position) {
        switch (position) {
            case 1:
                openUrl();
                break;
            case 2:
                startActivity(new Intent(this, UserSettingsActivity.class));
                break;
        }
    }

    /**
     * Opens the manual URL with ACTION_VIEW in whatever app handles it.
     */
    public void openUrl() {
        Intent intent = new Intent(Intent.CATEGORY_BROWSABLE, Uri.parse("https://support.example/handheld-ultrasound/manual"));
        intent.setAction(Intent.ACTION_VIEW);
        this.startActivity(intent);
    }

    public void showUsbMsg() {
    }

}
