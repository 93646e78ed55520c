/*
 * Manages a list of DICOM storage servers held in preferences as nine parallel comma-joined
 * strings, connects a DICOM SCU to the last chosen server, and sends any queued export files to
 * it. RefreshServerList copies those strings into the cWorklistServer entity by index, and the
 * add, edit and delete dialogs change the entity or the strings and then rewrite all nine lists so
 * the indices stay aligned. InitDICOMSCU, the echo test and TransmitDICOMFile each post a short
 * delay on mHandler, run the probe call on a new thread, and return to the UI thread for toasts
 * and views. Init_Server_Result, isDicomServerConnected and progressDialog are shared between
 * those threads and the UI. Saving an edited server runs CloseDICOMSCU and then InitDICOMSCU so
 * the probe picks up the new settings.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.GlobalParamInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.leltekultrasound.model.WorklistServer;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.io.File;

public class SendDicomServerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Dialog inputs, rebound from each newly inflated server dialog in showPanelDICOMServerEdit,
     * so after the first open they refer to the views of the most recently opened dialog; before
     * that they are null.
     */
    private EditText edtServerName, edtLocalAETitle, edtRemoteAETitle, edtIP, edtPort, edtStationNameInput, edtInstitutionNameInput;
    private CheckBox cbStationNameInput, cbInstitutionNameInput;
    private ImageButton imgBtnDelete;
    ImageView DicomHomeBack, DicomHome, DicomSendServerSetting, DicomSendServerSync;
    TextView txvEndExam;
    /**
     * In-memory copy of the server lists, filled by RefreshServerList, which writes slots 0
     * through 99, and read by index in the edit and delete handlers and in
     * UpdateLastServerTableData.
     */
    private WorklistServer cWorklistServer;
    /**
     * Position of the entry tapped in the server list dialog; the edit dialog, the delete handler
     * and UpdateLastServerTableData all read this slot, so it must be set by a list tap before any
     * of them runs.
     */
    private int currentSelecIndex;
    /**
     * Set by the InitDICOMSCU worker thread, cleared by CloseDICOMSCU, and passed to
     * SendDicomActivity when the home icon is tapped.
     */
    private boolean isDicomServerConnected = false;

    private TextView txvSendServerTableTitleContent;
    private TextView txvSendServerTableAETitleContent;
    private TextView txvSendServerTableIPContent;
    private LinearLayout lytSendServer;
    private LinearLayout lytSendServer2;
    private LinearLayout lytSendServer3;

    private TextView txvSendServerProgress;
    private ProgressBar progressBarSendDICOM;

    /**
     * Scratch copies of the dialog fields, filled just before being written to preferences or to
     * cWorklistServer; the station and institution names hold "null" in place of an empty string,
     * and their status fields hold "true" or "false" taken from the checkboxes.
     */
    private String Server_Name;
    private String Local_AE_Title;
    private String Remote_AE_Title;
    private String IP;
    private String Port;
    private String Station_Name_Input;
    private String Station_Name_Input_Status;
    private String Institution_Name_Input;
    private String Institution_Name_Input_Status;

    private boolean isSearchDialogueDismiss = true;

    // Progress Dialog
    private Dialog progressDialog = null;
    /**
     * Created along with the activity, so its runnables run on the UI thread; it is used only to
     * delay the start of worker threads, by 10 ms for connect and echo and by 1000 ms for file
     * sending.
     */
    private Handler mHandler = new Handler();
    /**
     * Index of the file being sent, written by the transmit worker and read later inside a UI
     * runnable to decide whether to show the initial uploading label.
     */
    private int currentSendingIndex = 0;
    /**
     * SSID extra received when the activity starts; it is handed back to DeviceConnActivity when
     * the exam is ended.
     */
    private String Re_SSID = "";
    /**
     * Set to true only just before it is put into the End Exam intent as "Force_Connect_SSID".
     */
    private boolean bForce_Connect_SSID = false;
    /**
     * Result of resetDICOMSCU from the last connect attempt; InitDICOMSCU treats 1 as success,
     * UpdateLastServerTableUI treats any value above 0 as connected, and CloseDICOMSCU resets it
     * to 0.
     */
    private int Init_Server_Result = 0;

    /**
     * Path of the file most recently stored on the server, passed to the delete helper once its
     * STORE request succeeds.
     */
    private String  current_DICOM_Sent_File_Path = "";
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup runs in this order: read the SSID extra, bind views, adjust the top bar for the
        // saved-exam entry path, attach click listeners, start the SCU connection in the
        // background, then pad the institution lists in preferences. The connection result arrives
        // later from a worker thread through runOnUiThread, so the table views bound here must
        // already exist when it lands.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_dicom_server);

        Bundle extras = getIntent().getExtras();
        Re_SSID = extras.getString("Re_SSID");

        DicomHomeBack       = (ImageView)findViewById(R.id.DicomHomeBack);
        DicomHome           = (ImageView)findViewById(R.id.DicomHome);
        DicomSendServerSetting    = (ImageView)findViewById(R.id.DicomSendServerSetting);
        DicomSendServerSync = (ImageView)findViewById(R.id.DicomSendServerSync);
        txvEndExam          = (TextView) findViewById(R.id.txvEndExam);

        cWorklistServer = new WorklistServer();

        this.txvSendServerTableTitleContent = (TextView) this.findViewById(R.id.txvSendServerTableTitleContent);
        this.txvSendServerTableAETitleContent = (TextView) this.findViewById(R.id.txvSendServerTableAETitleContent);
        this.txvSendServerTableIPContent = (TextView) this.findViewById(R.id.txvSendServerTableIPContent);

        this.lytSendServer = (LinearLayout) this.findViewById(R.id.lytSendServer);
        this.lytSendServer2 = (LinearLayout) this.findViewById(R.id.lytSendServer2);
        this.lytSendServer3 = (LinearLayout) this.findViewById(R.id.lytSendServer3);

        this.txvSendServerProgress = (TextView) this.findViewById(R.id.txvSendServerProgress);
        this.progressBarSendDICOM = (ProgressBar) this.findViewById(R.id.progressBarSendDICOM);

        // The flag is a static field on SavedExamActivity read once here. When it is set, End Exam
        // is removed and the settings icon gets a right margin of 10 instead; otherwise End Exam
        // is shown.
        if (SavedExamActivity.isFromSavedExamActivityPage){
            txvEndExam.setVisibility(View.GONE);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) DicomSendServerSetting.getLayoutParams() ;
            param.rightMargin = 10;
            DicomSendServerSetting.setLayoutParams(param);
        }else {
            txvEndExam.setVisibility(View.VISIBLE);
        }

        // Must run after the views are bound, since it attaches this activity as the click
        // listener of each of them.
        loadLayout();

        //****************************************
        // DICOM SCU Set Parm & Initial
        //*****************************************
        InitDICOMSCU();
        // *****************************************************************************************************************
        // Fit DicomTag for Station Name & Institute Name for newer ServerName for Previous User
        // *****************************************************************************************************************
        fitInstitutionNamePrefrenceData();

        // LelBrightness Process
        Brightness.setLelBrightnessMax(this);

    }

    /**
     * The activity itself is the single listener for the icons, End Exam and the three server
     * table rows; taps on the rows reach onClick but match no case there, so they do nothing.
     */
    private void loadLayout(){
        DicomHomeBack.setOnClickListener(this);
        DicomHome.setOnClickListener(this);
        DicomSendServerSetting.setOnClickListener(this);
        DicomSendServerSync.setOnClickListener(this);

        txvEndExam.setOnClickListener(this);

        this.lytSendServer.setOnClickListener(this);
        this.lytSendServer2.setOnClickListener(this);
        this.lytSendServer3.setOnClickListener(this);
    }
    /**
     * Dispatches by view id. Back and End Exam first clear the pending export queue and close the
     * SCU, so a later connect does not start sending those files; Sync closes and reopens the
     * connection to the last used server.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.DicomHomeBack:
                // ****************************************************
                // Clean Dicom SCU Flag for Completion of Exporting DICOM Data
                // ****************************************************
                CleanDICOMExportData();
                CloseDICOMSCU();
                dissmissProgressDlg();
                this.onBackPressed();
                finish();
                break;
            case R.id.DicomHome:
                // Passes the connection flag as it stands at the moment of the tap, so a connect
                // still running in the background is not reflected in what SendDicomActivity
                // receives.
                startActivity(new Intent(this, SendDicomActivity.class).putExtra("DICOMServerConnectivity", isDicomServerConnected));
                break;
            case R.id.DicomSendServerSetting:
                // *****************************************************
                // Show the server list to modify a server or add a new one
                //****************************************************
                showPanelDICOMServerList();
                break;
            case R.id.DicomSendServerSync:
                // Closing first resets Init_Server_Result and the connection flag, so the table
                // shows "(Not Connected)" until the new init thread reports back and redraws it.
                CloseDICOMSCU();
                InitDICOMSCU();
                this.txvSendServerProgress.setVisibility(View.INVISIBLE);
                break;

            case R.id.txvEndExam:
                // ****************************************************
                // Clean Dicom SCU Flag for Completion of Exporting DICOM Data
                // ****************************************************
                CleanDICOMExportData();
                CloseDICOMSCU();
                dissmissProgressDlg();
                // The confirmation dialog performs the actual end of exam; this case then falls
                // through into default, which only breaks.
                showAllertforPatientInfo(getString(R.string.scu_end_exam_and_record));
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart(){
        super.onStart();

        // At first start the init posted from onCreate has not run yet, so Init_Server_Result is
        // still 0 and the table shows the stored last server with "(Not Connected)" until the init
        // thread refreshes it.
        UpdateLastServerTableDataforActivityStart();
        // Read the pending DICOM export data
        UpdateLastDICOMExportData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Print the current activity for tracing
        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }

    // Prevent Previous Version Create NullPoint for Station Name and Institution Name
    private void fitInstitutionNamePrefrenceData(){
        // Pads the institution name and status lists so they have as many comma entries as the
        // server name list, letting RefreshServerList index them alongside the server names.
        // String.split on an empty string returns one empty element, so both "" and "A" give
        // length 1, which is why the one-to-one case checks the raw preference strings.
        final String[] Server_Name = PrefrenceData.getInstance().getServerName().split(",");
        final String[] Institution_Name = PrefrenceData.getInstance().getInstitutionName().split(",");
        String[] Institution_Name_Status = PrefrenceData.getInstance().getInstitutionNameStatus().split(",");

        Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData");
        // With one server stored and an empty institution list, each of the two lists gets a
        // single "null" or "false" entry so index 0 exists; with no server stored nothing is
        // written.
        if ( Server_Name.length == 1 && Institution_Name.length == 1) {
            Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData 1 vs 1");
            if (!PrefrenceData.getInstance().getServerName().equals("")){
                if (PrefrenceData.getInstance().getInstitutionName().equals("")){
                    PrefrenceData.getInstance().cleanInstitutionName();
                    PrefrenceData.getInstance().saveInstitutionName("null");
                }
                if (PrefrenceData.getInstance().getInstitutionNameStatus().equals("")){
                    PrefrenceData.getInstance().cleanInstitutionNameStatus();
                    PrefrenceData.getInstance().saveInstitutionNameStatus("false");
                }
            }
        }else if (Institution_Name.length < Server_Name.length){
            Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData < ");
            // Example: names "A,B,C" and institutions "X" give Diff_Size 2; both lists are
            // cleared, two "null"/"false" pairs are written, then "X" with its status, leaving
            // three entries with the old value at index 2. Each save call adds one entry here, the
            // same way the rebuild loops elsewhere in this class use it.
            int Diff_Size = Server_Name.length - Institution_Name.length;
            PrefrenceData.getInstance().cleanInstitutionName();
            PrefrenceData.getInstance().cleanInstitutionNameStatus();
            for (int i = 0; i < Diff_Size ; i++){
                PrefrenceData.getInstance().saveInstitutionName("null");
                PrefrenceData.getInstance().saveInstitutionNameStatus("false");
            }
            // Existing entries are written back after the padding; an empty one becomes "null"
            // with status "false" so that it keeps its place. Institution_Name_Status must hold at
            // least as many entries as Institution_Name for this indexing to work.
            for (int i = 0; i < Institution_Name.length ; i++){
                if(Institution_Name[i].equals("")){
                    PrefrenceData.getInstance().saveInstitutionName("null");
                    PrefrenceData.getInstance().saveInstitutionNameStatus("false");
                }else{
                    PrefrenceData.getInstance().saveInstitutionName(Institution_Name[i]);
                    PrefrenceData.getInstance().saveInstitutionNameStatus(Institution_Name_Status[i]);
                }
            }
        }
    }
    // DialogList for DICOM Server List
    private void showPanelDICOMServerList() {

        // The dialog items come straight from the raw name list, so with nothing stored the list
        // shows a single blank item.
        String[] Server_Name = PrefrenceData.getInstance().getServerName().split(",");

        // Rebuilds cWorklistServer from preferences so the position of a tapped item matches the
        // entity slot that the edit dialog reads.
        RefreshServerList();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(getString(R.string.scu_add_new), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This is a separate Dialog for add new DICOM Server Page
                showPanelDICOMServerEdit(true);
                CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_add_new_server), 0);
            }
        });
        dialog.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setItems(Server_Name,new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                // The tapped position is stored before the empty check; with no servers the blank
                // item leads to the early return and the edit dialog does not open on an empty
                // slot.
                currentSelecIndex = arg1;

                // ****************************************
                // Pre-check if the DICOM Server List Exist!!!!
                // ****************************************
                if ( cWorklistServer.getTotalServerNumber() == 0){
                    return;
                }
                showPanelDICOMServerEdit(false);
            }

        });

        AlertDialog accountPicker = dialog.create();
        // Outside taps are ignored, so the list closes only through Add New, Cancel or picking an
        // item.
        accountPicker.setCanceledOnTouchOutside(false);

        final TextView myMsg = new TextView(this);
        myMsg.setText(getString(R.string.scu_choose_dcm_server));
        myMsg.setPadding(10, 30, 10, 10);
        myMsg.setGravity( Gravity.CENTER);
        myMsg.setTextSize(22);
        myMsg.setBackgroundColor(Color.BLACK);
        myMsg.setTextColor(Color.WHITE);
        accountPicker.setCustomTitle(myMsg);
        accountPicker.show();

    }

    // DicomServer Setting
    private void showPanelDICOMServerEdit( boolean addNewStatus ) {
        // Builds one dialog both for adding (addNewStatus true) and for editing the slot at
        // currentSelecIndex. After show(), the positive and neutral buttons receive new View
        // listeners that replace the dismissing ones given to the builder, so a failed check
        // leaves the dialog open; getButton only returns the buttons once the dialog has been
        // shown, which is why those listeners are set at the end.
        View viewDialog = LayoutInflater.from(this).inflate(R.layout.dicom_server_setting, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if( !addNewStatus ) {
            dialog.setTitle(getString(R.string.scu_config_dcm_server));
        } else {
            dialog.setTitle(getString(R.string.scu_add_dcm_server));
        }

        dialog.setView(viewDialog);

        if( !addNewStatus ) {
            dialog.setPositiveButton(getString(R.string.scu_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_ok), 0);
                }
            });
        }else{
            dialog.setPositiveButton(getString(R.string.scu_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_save_ok), 0);
                    dialog.dismiss();
                }
            });
        }
        // Cancel returns to the server list rather than only closing, so the user can pick another
        // entry.
        dialog.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPanelDICOMServerList();
                dialog.dismiss();
            }
        });
        dialog.setNeutralButton(getString(R.string.scu_test), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_test), 0);

            }
        });

        final AlertDialog alertDlg = dialog.create();
        alertDlg.setCanceledOnTouchOutside(false);

        final TextView myMsg = new TextView(this);
        if( !addNewStatus ) {
            myMsg.setText(getString(R.string.scu_config_dcm_server));
        }else{
            myMsg.setText(getString(R.string.scu_add_dcm_server));
        }
        myMsg.setPadding(10, 30, 10, 10);
        myMsg.setGravity( Gravity.CENTER);
        myMsg.setTextSize(22);
        myMsg.setBackgroundColor(Color.BLACK);
        myMsg.setTextColor(Color.WHITE);
        alertDlg.setCustomTitle(myMsg);
        alertDlg.show();


        this.edtServerName = (EditText) viewDialog.findViewById(R.id.edtServerName);
        this.edtLocalAETitle = (EditText) viewDialog.findViewById(R.id.edtLocalAETitle);
        this.edtRemoteAETitle = (EditText) viewDialog.findViewById(R.id.edtRemoteAETitle);
        this.edtIP = (EditText) viewDialog.findViewById(R.id.edtIP);
        this.edtPort = (EditText) viewDialog.findViewById(R.id.edtPort);
        this.edtStationNameInput = (EditText) viewDialog.findViewById(R.id.edtStationNameInput);
        this.cbStationNameInput = (CheckBox) viewDialog.findViewById(R.id.cbStationName);
        this.edtInstitutionNameInput = (EditText) viewDialog.findViewById(R.id.edtInstitutionNameInput);
        this.cbInstitutionNameInput = (CheckBox) viewDialog.findViewById(R.id.cbInstitutionName);
        this.imgBtnDelete = (ImageButton) viewDialog.findViewById(R.id.imgBtnDelete);

        // Set Invisible for StationInput UI
        this.edtStationNameInput.setVisibility(View.GONE);
        // The station checkbox and its text field both start hidden; the listener shows the text
        // field only while the box is checked and hides it again when unchecked.
        this.cbStationNameInput.setVisibility(View.GONE);
        cbStationNameInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edtStationNameInput.setVisibility(View.VISIBLE);
                } else {
                    edtStationNameInput.setVisibility(View.GONE);
                }
            }
        });
        // Set Invisible for InstitutionNameInput UI
        this.edtInstitutionNameInput.setVisibility(View.GONE);
        // Same pairing for the institution checkbox and its text field: hidden at first, and the
        // field follows the checked state.
        this.cbInstitutionNameInput.setVisibility(View.GONE);
        cbInstitutionNameInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edtInstitutionNameInput.setVisibility(View.VISIBLE);
                } else {
                    edtInstitutionNameInput.setVisibility(View.GONE);
                }
            }
        });

        // Delete asks for confirmation first; only the OK button changes preferences, and Cancel
        // leaves everything as it was.
        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SendDicomServerActivity.this);
                dialog.setTitle(getString(R.string.scu_delete_confrim));
                dialog.setMessage(getString(R.string.scu_confrim_whether_delete));
                dialog.setPositiveButton(getString(R.string.scu_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_ok_to_delete), 0);

                        // All nine lists are cleared and then rebuilt from cWorklistServer with
                        // the chosen slot skipped, so entries after it move down one index and the
                        // lists stay aligned; for example servers A, B, C with B selected become
                        // A, C.
                        PrefrenceData.getInstance().cleanServerName();
                        PrefrenceData.getInstance().cleanLocalAETitle();
                        PrefrenceData.getInstance().cleanRemoteAETitle();
                        PrefrenceData.getInstance().cleanIP();
                        PrefrenceData.getInstance().cleanPORT();
                        PrefrenceData.getInstance().cleanStationName();
                        PrefrenceData.getInstance().cleanStationNameStatus();
                        PrefrenceData.getInstance().cleanInstitutionName();
                        PrefrenceData.getInstance().cleanInstitutionNameStatus();


                        // This reads cWorklistServer before RefreshServerList reloads it, so the
                        // name still belongs to the deleted slot. If it matches the server used
                        // for the last connection, the stored last-server values are cleared and
                        // the table redrawn.
                        if (cWorklistServer.getServer_Name(currentSelecIndex).equals(PrefrenceData.getInstance().getServerNameSendDICOMLast())) {
                            ClearLastServerTableData();
                        }

                        for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) {
                            if (i != currentSelecIndex) {
                                PrefrenceData.getInstance().saveServerName(cWorklistServer.getServer_Name(i));
                                PrefrenceData.getInstance().saveLocalAETitle(cWorklistServer.getLocal_AE_Title(i));
                                PrefrenceData.getInstance().saveRemoteAETitle(cWorklistServer.getRemote_AE_Title(i));
                                PrefrenceData.getInstance().saveIP(cWorklistServer.getIP(i));
                                PrefrenceData.getInstance().savePort(cWorklistServer.getPORT(i));
                                PrefrenceData.getInstance().saveStationName(cWorklistServer.getStation_Name_Input(i));
                                PrefrenceData.getInstance().saveStationNameStatus(cWorklistServer.getStation_Name_Input_Status(i));
                                PrefrenceData.getInstance().saveInstitutionName(cWorklistServer.getInstitution_Name_Input(i));
                                PrefrenceData.getInstance().saveInstitutionNameStatus(cWorklistServer.getInstitution_Name_Input_Status(i));
                            }
                        }

                        // Reloads the entity from the rewritten lists so its count and slots match
                        // the shortened preferences before the list dialog is opened again.
                        RefreshServerList();

                        //Clean Content
                        edtServerName.setText("");
                        edtLocalAETitle.setText("");
                        edtRemoteAETitle.setText("");
                        edtIP.setText("");
                        edtPort.setText("");
                        // The edit dialog stays on screen after a delete with its fields cleared;
                        // the two optional names are reset to "null", the value stored for an
                        // empty entry.
                        edtStationNameInput.setText("null");
                        edtInstitutionNameInput.setText("null");

                        Server_Name = edtServerName.getText().toString();
                        Local_AE_Title = edtLocalAETitle.getText().toString();
                        Remote_AE_Title = edtRemoteAETitle.getText().toString();
                        IP = edtIP.getText().toString();
                        Port = edtPort.getText().toString();
                        Station_Name_Input = edtStationNameInput.getText().toString();
                        // Set empty string to "null"
                        if (Station_Name_Input.length() == 0) {
                            // Empty optional names are stored as "null" because String.split drops
                            // trailing empty strings: "A,," splits to just ["A"], so an empty last
                            // value would leave that list one entry short and out of line with the
                            // server names.
                            Station_Name_Input = "null";
                        }
                        Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";

                        Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                        // Set empty string to "null"
                        if (Institution_Name_Input.length() == 0) {
                            Institution_Name_Input = "null";
                        }
                        Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";

                        // This dismisses the confirmation dialog only; the edit dialog remains
                        // open.
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // In edit mode the fields are filled from the chosen slot and Delete is shown; for a new
        // server Delete is made INVISIBLE, so it keeps its space in the layout.
        if( !addNewStatus ) {
            imgBtnDelete.setVisibility(View.VISIBLE);
            edtServerName.setText(cWorklistServer.getServer_Name(currentSelecIndex));
            edtLocalAETitle.setText(cWorklistServer.getLocal_AE_Title(currentSelecIndex));
            edtRemoteAETitle.setText(cWorklistServer.getRemote_AE_Title(currentSelecIndex));
            edtIP.setText(cWorklistServer.getIP(currentSelecIndex));
            edtPort.setText(cWorklistServer.getPORT(currentSelecIndex));
            edtStationNameInput.setText(cWorklistServer.getStation_Name_Input(currentSelecIndex));
            edtInstitutionNameInput.setText(cWorklistServer.getInstitution_Name_Input(currentSelecIndex));
        }else {
            imgBtnDelete.setVisibility(View.INVISIBLE);
        }

        // Checks run in order: server name, local AE title, remote AE title, IP, port, then the
        // institution and station names only while their boxes are checked. The first empty field
        // shows its toast and nothing is saved, and the dialog stays open.
        alertDlg.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                // Adding appends one entry to each of the nine lists and reopens the server list
                // without reconnecting. Editing overwrites the selected slot, rewrites every list,
                // makes that server the last used one and reconnects.
                if (addNewStatus) {
                    if (edtServerName.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_server_name), 0);
                    }else if (edtLocalAETitle.length() == 0){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_local_ae_title), 0);
                    }else if (edtRemoteAETitle.length() == 0){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_remote_ae_title), 0);
                    } else if (edtIP.length() == 0){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_ip), 0);
                    } else if (edtPort.length() == 0){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_port), 0);
                    } else if (cbInstitutionNameInput.isChecked() && (edtInstitutionNameInput.length() == 0)){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_institution_name), 0);
                    } else if (cbStationNameInput.isChecked()) {
                        // Station checked: the station name is required, otherwise this branch
                        // saves the same values as the unchecked branch below.
                        if (edtStationNameInput.length() == 0) {
                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_station_name), 0);
                        }else {
                            Server_Name = edtServerName.getText().toString();
                            Local_AE_Title = edtLocalAETitle.getText().toString();
                            Remote_AE_Title = edtRemoteAETitle.getText().toString();
                            IP = edtIP.getText().toString();
                            Port = edtPort.getText().toString();
                            Station_Name_Input = edtStationNameInput.getText().toString();
                            // Set empty string to "null"
                            if (Station_Name_Input.length() == 0) {
                                Station_Name_Input = "null";
                            }
                            Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                            Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                            // Set empty string to "null"
                            if (Institution_Name_Input.length() == 0) {
                                Institution_Name_Input = "null";
                            }
                            Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";

                            // The nine saves add the new server at the end of each list, so its
                            // index equals the number of servers stored before it.
                            PrefrenceData.getInstance().saveServerName(Server_Name);
                            PrefrenceData.getInstance().saveLocalAETitle(Local_AE_Title);
                            PrefrenceData.getInstance().saveRemoteAETitle(Remote_AE_Title);
                            PrefrenceData.getInstance().saveIP(IP);
                            PrefrenceData.getInstance().savePort(Port);
                            PrefrenceData.getInstance().saveStationName(Station_Name_Input);
                            PrefrenceData.getInstance().saveStationNameStatus(Station_Name_Input_Status);
                            PrefrenceData.getInstance().saveInstitutionName(Institution_Name_Input);
                            PrefrenceData.getInstance().saveInstitutionNameStatus(Institution_Name_Input_Status);

                            // Reopening the list reloads cWorklistServer from preferences, so the
                            // new entry appears at once.
                            showPanelDICOMServerList();
                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_save_ok), 0);
                            alertDlg.dismiss();
                        }
                    }else{
                        // Reached when the station box is unchecked; the station text stored is
                        // whatever the hidden field holds, or "null" when it is empty.
                        Server_Name = edtServerName.getText().toString();
                        Local_AE_Title = edtLocalAETitle.getText().toString();
                        Remote_AE_Title = edtRemoteAETitle.getText().toString();
                        IP = edtIP.getText().toString();
                        Port = edtPort.getText().toString();
                        Station_Name_Input = edtStationNameInput.getText().toString();
                        // Set empty string to "null"
                        if (Station_Name_Input.length() == 0) {
                            Station_Name_Input = "null";
                        }
                        Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                        Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                        // Set empty string to "null"
                        if (Institution_Name_Input.length() == 0) {
                            Institution_Name_Input = "null";
                        }
                        Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";

                        PrefrenceData.getInstance().saveServerName(Server_Name);
                        PrefrenceData.getInstance().saveLocalAETitle(Local_AE_Title);
                        PrefrenceData.getInstance().saveRemoteAETitle(Remote_AE_Title);
                        PrefrenceData.getInstance().saveIP(IP);
                        PrefrenceData.getInstance().savePort(Port);
                        PrefrenceData.getInstance().saveStationName(Station_Name_Input);
                        PrefrenceData.getInstance().saveStationNameStatus(Station_Name_Input_Status);
                        PrefrenceData.getInstance().saveInstitutionName(Institution_Name_Input);
                        PrefrenceData.getInstance().saveInstitutionNameStatus(Institution_Name_Input_Status);

                        showPanelDICOMServerList();
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_save_ok), 0);
                        alertDlg.dismiss();
                    }

                }else{
                    if (edtServerName.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_server_name), 0);
                    }else if (edtLocalAETitle.length() == 0){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_local_ae_title), 0);
                    }else if (edtRemoteAETitle.length() == 0){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_remote_ae_title), 0);
                    } else if (edtIP.length() == 0){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_ip), 0);
                    } else if (edtPort.length() == 0){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_port), 0);
                    } else if (cbInstitutionNameInput.isChecked() && (edtInstitutionNameInput.length() == 0)){
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_institution_name), 0);
                    } else if (cbStationNameInput.isChecked()) {
                        // Same as the unchecked-station branch below, with the station name
                        // required first.
                        if (edtStationNameInput.length() == 0) {
                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_station_name), 0);
                        } else {
                            if (edtServerName.length() == 0){
                                alertDlg.dismiss();
                            }else {
                                Server_Name = edtServerName.getText().toString();
                                Local_AE_Title = edtLocalAETitle.getText().toString();
                                Remote_AE_Title = edtRemoteAETitle.getText().toString();
                                IP = edtIP.getText().toString();
                                Port = edtPort.getText().toString();
                                Station_Name_Input = edtStationNameInput.getText().toString();
                                // Set empty string to "null"
                                if (Station_Name_Input.length() == 0) {
                                    Station_Name_Input = "null";
                                }
                                Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                                Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                                // Set empty string to "null"
                                if (Institution_Name_Input.length() == 0) {
                                    Institution_Name_Input = "null";
                                }
                                Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";

                                // The entity slot is updated first and then used as the source for
                                // rewriting every list, so the edit lands at the same index it was
                                // read from.
                                cWorklistServer.setServer_Name(currentSelecIndex, Server_Name);
                                cWorklistServer.setLocal_AE_Title(currentSelecIndex, Local_AE_Title);
                                cWorklistServer.setRemote_AE_Title(currentSelecIndex, Remote_AE_Title);
                                cWorklistServer.setIP(currentSelecIndex, IP);
                                cWorklistServer.setPort(currentSelecIndex, Port);
                                cWorklistServer.setStation_Name_Input(currentSelecIndex, Station_Name_Input);
                                cWorklistServer.setStation_Name_Input_Status(currentSelecIndex, Station_Name_Input_Status);
                                cWorklistServer.setInstitution_Name_Input(currentSelecIndex, Institution_Name_Input);
                                cWorklistServer.setInstitution_Name_Input_Status(currentSelecIndex, Institution_Name_Input_Status);

                                // All nine lists are cleared and rewritten from the entity in slot
                                // order; rewriting only some of them would leave lists of
                                // different lengths that RefreshServerList indexes together.
                                PrefrenceData.getInstance().cleanServerName();
                                PrefrenceData.getInstance().cleanLocalAETitle();
                                PrefrenceData.getInstance().cleanRemoteAETitle();
                                PrefrenceData.getInstance().cleanIP();
                                PrefrenceData.getInstance().cleanPORT();
                                PrefrenceData.getInstance().cleanStationName();
                                PrefrenceData.getInstance().cleanStationNameStatus();
                                PrefrenceData.getInstance().cleanInstitutionName();
                                PrefrenceData.getInstance().cleanInstitutionNameStatus();


                                for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) {
                                    PrefrenceData.getInstance().saveServerName(cWorklistServer.getServer_Name(i));
                                    PrefrenceData.getInstance().saveLocalAETitle(cWorklistServer.getLocal_AE_Title(i));
                                    PrefrenceData.getInstance().saveRemoteAETitle(cWorklistServer.getRemote_AE_Title(i));
                                    PrefrenceData.getInstance().saveIP(cWorklistServer.getIP(i));
                                    PrefrenceData.getInstance().savePort(cWorklistServer.getPORT(i));
                                    PrefrenceData.getInstance().saveStationName(cWorklistServer.getStation_Name_Input(i));
                                    PrefrenceData.getInstance().saveStationNameStatus(cWorklistServer.getStation_Name_Input_Status(i));
                                    PrefrenceData.getInstance().saveInstitutionName(cWorklistServer.getInstitution_Name_Input(i));
                                    PrefrenceData.getInstance().saveInstitutionNameStatus(cWorklistServer.getInstitution_Name_Input_Status(i));
                                }

                                RefreshServerList();
                                // The edited server becomes the last used one: its values are
                                // copied into the last-server preferences that InitDICOMSCU reads,
                                // and the table is redrawn from them.
                                UpdateLastServerTableData();
                                UpdateLastServerTableUI();

                                //*************************************************************************
                                // 1. Close SCU Handle for Previous SCU Handle for DICOM
                                // 2. Create DICOM SCU Handle Again for New DICOM Server Settinng
                                //*************************************************************************
                                CloseDICOMSCU();
                                InitDICOMSCU();
                                alertDlg.dismiss();
                            }
                        }
                    }else{
                        if (edtServerName.length() == 0){
                            //Empty case:Don't do anything!
                            alertDlg.dismiss();
                        }else {
                            Server_Name = edtServerName.getText().toString();
                            Local_AE_Title = edtLocalAETitle.getText().toString();
                            Remote_AE_Title = edtRemoteAETitle.getText().toString();
                            IP = edtIP.getText().toString();
                            Port = edtPort.getText().toString();
                            Station_Name_Input = edtStationNameInput.getText().toString();
                            // Set empty string to "null"
                            if (Station_Name_Input.length() == 0) {
                                Station_Name_Input = "null";
                            }
                            Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                            Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                            // Set empty string to "null"
                            if (Institution_Name_Input.length() == 0) {
                                Institution_Name_Input = "null";
                            }
                            Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";

                            cWorklistServer.setServer_Name(currentSelecIndex, Server_Name);
                            cWorklistServer.setLocal_AE_Title(currentSelecIndex, Local_AE_Title);
                            cWorklistServer.setRemote_AE_Title(currentSelecIndex, Remote_AE_Title);
                            cWorklistServer.setIP(currentSelecIndex, IP);
                            cWorklistServer.setPort(currentSelecIndex, Port);
                            cWorklistServer.setStation_Name_Input(currentSelecIndex, Station_Name_Input);
                            cWorklistServer.setStation_Name_Input_Status(currentSelecIndex, Station_Name_Input_Status);
                            cWorklistServer.setInstitution_Name_Input(currentSelecIndex, Institution_Name_Input);
                            cWorklistServer.setInstitution_Name_Input_Status(currentSelecIndex, Institution_Name_Input_Status);

                            PrefrenceData.getInstance().cleanServerName();
                            PrefrenceData.getInstance().cleanLocalAETitle();
                            PrefrenceData.getInstance().cleanRemoteAETitle();
                            PrefrenceData.getInstance().cleanIP();
                            PrefrenceData.getInstance().cleanPORT();
                            PrefrenceData.getInstance().cleanStationName();
                            PrefrenceData.getInstance().cleanStationNameStatus();
                            PrefrenceData.getInstance().cleanInstitutionName();
                            PrefrenceData.getInstance().cleanInstitutionNameStatus();

                            for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) {
                                PrefrenceData.getInstance().saveServerName(cWorklistServer.getServer_Name(i));
                                PrefrenceData.getInstance().saveLocalAETitle(cWorklistServer.getLocal_AE_Title(i));
                                PrefrenceData.getInstance().saveRemoteAETitle(cWorklistServer.getRemote_AE_Title(i));
                                PrefrenceData.getInstance().saveIP(cWorklistServer.getIP(i));
                                PrefrenceData.getInstance().savePort(cWorklistServer.getPORT(i));
                                PrefrenceData.getInstance().saveStationName(cWorklistServer.getStation_Name_Input(i));
                                PrefrenceData.getInstance().saveStationNameStatus(cWorklistServer.getStation_Name_Input_Status(i));
                                PrefrenceData.getInstance().saveInstitutionName(cWorklistServer.getInstitution_Name_Input(i));
                                PrefrenceData.getInstance().saveInstitutionNameStatus(cWorklistServer.getInstitution_Name_Input_Status(i));
                            }
                            RefreshServerList();
                            UpdateLastServerTableData();
                            UpdateLastServerTableUI();
                            //*************************************************************************
                            // 1. Close SCU Handle for Previous SCU Handle for DICOM
                            // 2. Create DICOM SCU Handle Again for New DICOM Server Settinng
                            //*************************************************************************
                            CloseDICOMSCU();
                            InitDICOMSCU();
                            alertDlg.dismiss();
                        }
                    }
                }
            }
        });

        // The echo handler replaces the Test listener set on the builder. Progress is shown, then
        // after 10 ms a worker thread sends the echo so the network call stays off the UI thread,
        // and the toast goes back through runOnUiThread. The probe call takes no arguments, so the
        // values typed in the dialog are not passed to it.
        alertDlg.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                //*************************************************************************
                // DICOM Echo: Send ECHO to Check if it is Good to connect to DICOM Server
                //*************************************************************************
                setProgressDlgVisibility(true);

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        Thread thread = new Thread() {
                            public void run() {
                                int RET = 0;
                                RET = DeviceConnActivity.uniqueProbe.sendECHORequest();
                                // A return of 1 is success; any other value shows the failure text
                                // followed by the probe's last error in brackets.
                                if (RET ==  1){
                                    setProgressDlgVisibility(false);
                                    progressDialog.dismiss();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_response_success), 0);
                                        };
                                    });
                                }else{
                                    setProgressDlgVisibility(false);
                                    progressDialog.dismiss();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_response_get_fail)+"("+DeviceConnActivity.uniqueProbe.getDicomSCULastError()+")", 0);
                                        };
                                    });
                                }
                            }
                        };
                        thread.start();
                    }
                },10); // Milliseconds

            }
        });
    }

    // From the preferences to the server list (Read)
    private void RefreshServerList(){
        // Reads all nine lists by splitting each preference on commas. With no server names, all
        // 100 slots are blanked and the count set to 0. Otherwise the count is the number of name
        // entries, for example "A,B" gives 2; every slot is blanked first so values left over from
        // a longer list disappear, then slots 0 to count minus 1 are filled.
        String Setting_Text = PrefrenceData.getInstance().getServerName();
        String[] Server_Name = Setting_Text.split(",");
        if ( Server_Name[0].equals("")){
            // 100 is the maximum number of server entries
            for (int i = 0; i < 100; i++){
                cWorklistServer.setServer_Name(i,"");
                cWorklistServer.setLocal_AE_Title(i,"");
                cWorklistServer.setRemote_AE_Title(i,"");
                cWorklistServer.setIP(i,"");
                cWorklistServer.setPort(i,"");
                cWorklistServer.setStation_Name_Input(i,"");
                cWorklistServer.setStation_Name_Input_Status(i,"");
                cWorklistServer.setInstitution_Name_Input(i,"");
                cWorklistServer.setInstitution_Name_Input_Status(i,"");
            }
            cWorklistServer.setTotalServerNumber(0);
        }else {
            //*********************************
            // Fill Data into the Entity Class
            //*********************************
            // [Count of ","] + 1
            cWorklistServer.setTotalServerNumber(Server_Name.length);

            // Get Value of String Array
            String[] Local_AE_Title = PrefrenceData.getInstance().getLocalAETitle().split(",");
            String[] Remote_AE_Title = PrefrenceData.getInstance().getRemoteAETitle().split(",");
            String[] IP = PrefrenceData.getInstance().getIP().split(",");
            String[] Port = PrefrenceData.getInstance().getPort().split(",");
            String[] Station_Name_Input = PrefrenceData.getInstance().getStationName().split(",");
            String[] Station_Name_Input_Status = PrefrenceData.getInstance().getStationNameStatus().split(",");
            String[] Institution_Name_Input = PrefrenceData.getInstance().getInstitutionName().split(",");
            String[] Institution_Name_Input_Status = PrefrenceData.getInstance().getInstitutionNameStatus().split(",");

            for (int i = 0; i < 100; i++){
                cWorklistServer.setServer_Name(i,"");
                cWorklistServer.setLocal_AE_Title(i,"");
                cWorklistServer.setRemote_AE_Title(i,"");
                cWorklistServer.setIP(i,"");
                cWorklistServer.setPort(i,"");
                cWorklistServer.setStation_Name_Input(i,"");
                cWorklistServer.setStation_Name_Input_Status(i,"");
                cWorklistServer.setInstitution_Name_Input(i,"");
                cWorklistServer.setInstitution_Name_Input_Status(i,"");
            }

            // Each of the other eight lists must have at least as many entries as the server
            // names, or this indexing throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) {
                cWorklistServer.setServer_Name(i, Server_Name[i]);
                cWorklistServer.setLocal_AE_Title(i, Local_AE_Title[i]);
                cWorklistServer.setRemote_AE_Title(i, Remote_AE_Title[i]);
                cWorklistServer.setIP(i, IP[i]);
                cWorklistServer.setPort(i, Port[i]);
                cWorklistServer.setStation_Name_Input(i, Station_Name_Input[i]);
                cWorklistServer.setStation_Name_Input_Status(i, Station_Name_Input_Status[i]);
                cWorklistServer.setInstitution_Name_Input(i, Institution_Name_Input[i]);
                cWorklistServer.setInstitution_Name_Input_Status(i, Institution_Name_Input_Status[i]);
            }
        }
    }
    /**
     * Copies the selected slot into the separate last-server preferences; InitDICOMSCU connects
     * only from these, never from the list itself.
     */
    private void UpdateLastServerTableData(){
        PrefrenceData.getInstance().saveServerNameSendDICOMLast(cWorklistServer.getServer_Name(currentSelecIndex));
        PrefrenceData.getInstance().saveLocalAETitleSendDICOMLast(cWorklistServer.getLocal_AE_Title(currentSelecIndex));
        PrefrenceData.getInstance().saveRemoteAETitleSendDICOMLast(cWorklistServer.getRemote_AE_Title(currentSelecIndex));
        PrefrenceData.getInstance().saveIPSendDICOMLast(cWorklistServer.getIP(currentSelecIndex));
        PrefrenceData.getInstance().savePortSendDICOMLast(cWorklistServer.getPORT(currentSelecIndex));
        PrefrenceData.getInstance().saveStationNameSendDICOMLast(cWorklistServer.getStation_Name_Input(currentSelecIndex));
        PrefrenceData.getInstance().saveStationNameStatusSendDICOMLast(cWorklistServer.getStation_Name_Input_Status(currentSelecIndex));
        PrefrenceData.getInstance().saveInstitutionNameSendDICOMLast(cWorklistServer.getInstitution_Name_Input(currentSelecIndex));
        PrefrenceData.getInstance().saveInstitutionNameStatusSendDICOMLast(cWorklistServer.getInstitution_Name_Input_Status(currentSelecIndex));
    }

    /**
     * On start only the displayed table is refreshed from the stored last server; nothing is
     * reconnected here.
     */
    private void UpdateLastServerTableDataforActivityStart(){
        UpdateLastServerTableUI();
    }

    // LastServer Table Data Clean
    private void ClearLastServerTableData(){
        // Called when the last used server is deleted; the table is redrawn at the end so it shows
        // the cleared values.
        PrefrenceData.getInstance().cleanServerNameSendDICOMLast();
        PrefrenceData.getInstance().cleanLocalAETitleSendDICOMLast();
        PrefrenceData.getInstance().cleanRemoteAETitleSendDICOMLast();
        PrefrenceData.getInstance().cleanIPSendDICOMLast();
        PrefrenceData.getInstance().cleanPORTSendDICOMLast();
        PrefrenceData.getInstance().cleanStationNameSendDICOMLast();
        PrefrenceData.getInstance().cleanStationNameStatusSendDICOMLast();
        PrefrenceData.getInstance().cleanInstitutionNameSendDICOMLast();
        PrefrenceData.getInstance().cleanInstitutionNameStatusSendDICOMLast();

        UpdateLastServerTableUI();
    }
    private void UpdateLastServerTableUI(){
        // Any positive init result shows the plain server name; 0, including the reset done by
        // CloseDICOMSCU, appends " (Not Connected)". The AE title shown is the remote one.
        if (Init_Server_Result > 0){
            this.txvSendServerTableTitleContent.setText(PrefrenceData.getInstance().getServerNameSendDICOMLast());
            this.txvSendServerTableAETitleContent.setText(PrefrenceData.getInstance().getRemoteAETitleSendDICOMLast());
            this.txvSendServerTableIPContent.setText(PrefrenceData.getInstance().getIPSendDICOMLast());
        }else{
            this.txvSendServerTableTitleContent.setText(PrefrenceData.getInstance().getServerNameSendDICOMLast() + " (Not Connected)");
            this.txvSendServerTableAETitleContent.setText(PrefrenceData.getInstance().getRemoteAETitleSendDICOMLast());
            this.txvSendServerTableIPContent.setText(PrefrenceData.getInstance().getIPSendDICOMLast());
        }
    }
    // ***********************************************************************
    // DICOM SCU Initialization with the last selected server
    // (RemoteIP, RemotePort, RemoteAET, LocalAET)
    // ***********************************************************************
    private void InitDICOMSCU(){
        // Shows the progress dialog, then after 10 ms starts a worker thread that connects with
        // the stored last-server IP, port, remote AE title and local AE title. A stored IP of one
        // character or less skips the call and counts as a failure. The stored port must parse as
        // an int, since Integer.valueOf throws NumberFormatException otherwise.
        setProgressDlgVisibility(true);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                Thread thread = new Thread() {
                    public void run() {
                        // Reset at the start so a skipped connect attempt is treated as a failure
                        // instead of keeping the previous result.
                        Init_Server_Result = 0;
                        if (PrefrenceData.getInstance().getIPSendDICOMLast().length() > 1){
                            Init_Server_Result = DeviceConnActivity.uniqueProbe.resetDICOMSCU(PrefrenceData.getInstance().getIPSendDICOMLast(),
                                                                                        Integer.valueOf(PrefrenceData.getInstance().getPortSendDICOMLast()),
                                                                                        PrefrenceData.getInstance().getRemoteAETitleSendDICOMLast(),
                                                                                        PrefrenceData.getInstance().getLocalAETitleSendDICOMLast());

                        }
                        // On success the flag is set, progress is hidden, and the toast and table
                        // update run on the UI thread.
                        if (Init_Server_Result == 1){
                            isDicomServerConnected = true;
                            setProgressDlgVisibility(false);
                            progressDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_init_server_success), 0);
                                    UpdateLastServerTableUI();
                                };
                            });
                            // **********************************************************
                            // If has not completed DICOM File Export (transmission)
                            // send the pending DICOM files
                            // **********************************************************
                            if (GlobalParamInfo.isCompleteSendDICOMQue == false){
                                // The queue flag is set right after TransmitDICOMFile returns;
                                // that method only schedules its work 1 s later, so the flag is
                                // already true when sending starts and a repeated init does not
                                // queue the same files again.
                                TransmitDICOMFile();
                                GlobalParamInfo.isCompleteSendDICOMQue = true;
                            }

                        }else{
                            // On failure the table shows "(Not Connected)" and the toast adds the
                            // probe's last error in brackets.
                            isDicomServerConnected = false;
                            setProgressDlgVisibility(false);
                            progressDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_init_server_fail)+"("+DeviceConnActivity.uniqueProbe.getDicomSCULastError()+")", 1);
                                    UpdateLastServerTableUI();
                                };
                            });
                        }
                    }
                };
                thread.start();
            }
        },10); // Milliseconds
    }
    // ***********************************************************************
    // DICOM SCU Close
    // ***********************************************************************
    private void CloseDICOMSCU(){
        // Does nothing when no probe exists. The table update goes through runOnUiThread because
        // this method is also called from the transmit worker thread.
        if ( DeviceConnActivity.uniqueProbe != null){
            Probe.closeDICOMSCU();
            // Reset so that the table shows "(Not Connected)", and Home passes on not connected,
            // until the next successful init.
            Init_Server_Result = 0;
            isDicomServerConnected = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    UpdateLastServerTableUI();
                };
            });
        }
    }
    // Progress Dialog
    private void setProgressDlgVisibility( boolean show) {

        // Creates the dialog lazily and only for a show request; a hide with no dialog does
        // nothing. Show and hide take effect later, on the UI thread, through a new thread that
        // posts to it, so callers on worker threads can use this method. Hide keeps the instance
        // for reuse, while dissmissProgressDlg discards it.
        if( progressDialog==null ) {
            if( !show ) {
                return;
            }
            progressDialog = new Dialog(this, R.style.CustomProgressDialog);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            // Not cancelable, so Back does not close it; only a hide or dismiss from this class
            // removes it.
            progressDialog.setCancelable(false);
        }

        Thread thread = new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // End Exam and the back arrow release the dialog, possibly before this runs.
                        if( progressDialog==null ) {
                            return;
                        }
                        if( show ) {
                            progressDialog.show();
                        } else {
                            progressDialog.hide();
                        }
                    };
                });
            }
        };
        thread.start();
    }
    /**
     * Dismisses and forgets the dialog so the next show builds a new one; the null check in the
     * posted runnable covers a show or hide that arrives after this.
     */
    private void dissmissProgressDlg() {
        if( progressDialog!=null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs from onStart and reads the export settings only while the global queue flag says
     * sending is incomplete.
     */
    private void UpdateLastDICOMExportData(){
        // **********************************************************
        // If has not completed DICOM File Export (transmission)
        // Get DICOM File Parameter
        // **********************************************************
        if (GlobalParamInfo.isCompleteSendDICOMQue == false){
            PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num");
            PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_path");
        }
    }

    /**
     * Waits 1000 ms, then on a worker thread sends each queued file with a STORE request. The
     * paths come from one comma-joined preference and the count from another, which must parse as
     * an int. A failed file shows a toast and the loop goes on to the next one without retrying,
     * and an iteration sends nothing while the probe is null.
     */
    private void TransmitDICOMFile(){

        mHandler.postDelayed(new Runnable() {
            public void run() {
                Thread thread = new Thread() {
                    public void run() {
                        int DICOM_export_file_num = 0;
                        //***********************************************************
                        // get all the file path
                        //***********************************************************
                        final String[] DICOM_export_file_path_array = PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_path").split(",");
                        for (int i=0; i < DICOM_export_file_path_array.length; i++){
                            Log.d(getString(R.string.log_tag), "DICOM_export_file_path = " + DICOM_export_file_path_array[i]);
                        }
                        // The number of sends follows the stored total rather than the length of
                        // the path array.
                        DICOM_export_file_num = Integer.valueOf(PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"));

                        for (int i = 0; i < DICOM_export_file_num; i++) {
                            currentSendingIndex = i;
                            if (DeviceConnActivity.uniqueProbe != null) {
                                // Progress is shown for every file; only the last successful file
                                // hides and dismisses it.
                                setProgressDlgVisibility(true);

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        txvSendServerProgress.setVisibility(View.VISIBLE);
                                        // The initial uploading label is written only when the
                                        // runnable reads index 0; later files replace it with the
                                        // count text after a successful send.
                                        if ( currentSendingIndex == 0){
                                            txvSendServerProgress.setText(getString(R.string.scu_uploading));
                                        }
                                    }
                                });
                                // Request to Send DICOM File to Server
                                int Send_Result = DeviceConnActivity.uniqueProbe.sendSTORERequest(DICOM_export_file_path_array[i]);
                                // A return of 1 is success. Progress example: the second of four
                                // files gives Send_count "2" and 2 × 100 / 4 = 50 percent.
                                // Completion is detected by comparing this 1-based count as text
                                // with the stored total, so "4" equals "4" on the last file.
                                if (Send_Result == 1){
                                    current_DICOM_Sent_File_Path = DICOM_export_file_path_array[i];
                                    String Send_count = Integer.toString(i + 1);
                                    float Sending_current_count = Float.valueOf(Send_count);
                                    float Sending_total_count = Float.valueOf(PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"));
                                    float Loading_percent = Sending_current_count * 100 / Sending_total_count;

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            txvSendServerProgress.setVisibility(View.VISIBLE);
                                            txvSendServerProgress.setText(getString(R.string.scu_uploading_status) + " " +Send_count + " / " + PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"));
                                            progressBarSendDICOM.setVisibility(View.VISIBLE);
                                            progressBarSendDICOM.setProgress((int) Loading_percent);

                                            // On the last file the toast is the completion message
                                            // and the progress dialog is hidden and dismissed;
                                            // earlier files get a per-file success toast.
                                            if (Send_count.equals(PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"))){
                                                CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_send_dcm_complete), 0);
                                                setProgressDlgVisibility(false);
                                                progressDialog.dismiss();
                                            }else{
                                                CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_send_dcm_success), 0);
                                            }

                                            // **********************************************
                                            // Delete File after Success Send
                                            // **********************************************
                                            final int last_slash = DICOM_export_file_path_array[0].lastIndexOf("/");
                                            // The folder is everything before the last slash of
                                            // the first queued path, so "/dir/a.dcm" gives "/dir";
                                            // the file just sent is then deleted through that
                                            // folder, which is used for every file in the queue.
                                            final String Preview_Path = DICOM_export_file_path_array[0].substring(0, last_slash);
                                            File myDir = new File( Preview_Path);
                                            CommonUtils.deleteIndividualFileOnly(myDir, current_DICOM_Sent_File_Path);
                                        };
                                    });
                                    // After the last file the SCU is closed from this worker
                                    // thread, which resets the connection state and redraws the
                                    // table, and the status text switches to the all-complete
                                    // message.
                                    if (Send_count.equals(PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"))){
                                        //***************************************************
                                        // Complete Sending:
                                        // Close this DICOM SCU Connection
                                        //***************************************************
                                        CloseDICOMSCU();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                txvSendServerProgress.setVisibility(View.VISIBLE);
                                                txvSendServerProgress.setText(getString(R.string.scu_send_all_dcm_complete));
                                                progressBarSendDICOM.setVisibility(View.INVISIBLE);
                                            };
                                        });
                                    }
                                }else{
                                    // Show Toast
                                    setProgressDlgVisibility(false);
                                    // The upload status text is hidden, and the toast shows the
                                    // failure text with the return code and the probe's last
                                    // error.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            txvSendServerProgress.setVisibility(View.INVISIBLE);
                                            CommonUtils.showToast(getApplicationContext(), getString(R.string.scu_send_dcm_fail) + Integer.toString(Send_Result)+"("+DeviceConnActivity.uniqueProbe.getDicomSCULastError()+")", 0);
                                        };
                                    });
                                }
                            }
                        }
                    }
                };
                thread.start();
            }
        }, 1000);
    }

    /**
     * Clears both export settings and marks the queue complete, so a later InitDICOMSCU does not
     * start a transmission for them.
     */
    private void CleanDICOMExportData(){
        // ****************************************************
        // Clean Dicom SCU Flag for Completion of Exporting DICOM Data
        // ****************************************************
        PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_total_num");
        PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_path");
        GlobalParamInfo.isCompleteSendDICOMQue = true;
    }

    /**
     * Yes ends the exam: it saves the elapsed time on the current patient record, restarts
     * DeviceConnActivity in a new task with the SSID, releases the probe and finishes this
     * activity. No only closes the dialog, and the dialog can also be cancelled with Back.
     */
    private void showAllertforPatientInfo(String message) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.scu_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Probe.AlertEndExam = 0;
                        PatientInfo info = new PatientInfo(getApplicationContext());
                        long patientid = CurrentPatientInfo.getPatientId();
                        PatientModel model = info.getPatientInfo(patientid);
                        // Duration is the current time minus the stored start time in
                        // milliseconds; a start 90,000 ms ago stores 90000.
                        model.set_duration(System.currentTimeMillis() - model.get_startTime()); //log duration
                        // The patient index is removed only when the update succeeds; a failed
                        // removal is only logged.
                        if (info.updatePatientInfo(patientid, model) == true) {
                            if (info.deletePatientIndex() == false)
                                Log.d("debug", "deletePatientIndex failed");
                        }
                        Intent i = new Intent(SendDicomServerActivity.this,
                                DeviceConnActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // setFlags replaces everything set by addFlags, so the intent ends with
                        // only CLEAR_TASK and NEW_TASK and CLEAR_TOP is dropped.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                        Bundle bundle = new Bundle();
                        bundle.putString("Re_SSID", Re_SSID);
                        // Tells DeviceConnActivity to connect to the SSID this activity received
                        // at start.
                        bForce_Connect_SSID = true;
                        bundle.putBoolean ("Force_Connect_SSID", bForce_Connect_SSID);
                        i.putExtras(bundle);

                        // The scan screen goes with the task: the probe is stopped and released as
                        // its Back does, before the new start screen sets its own listener
                        Probe.stopScan();
                        Probe.ResetTableLoad();
                        Probe.LelReleaseJniRes();
                        startActivity(i);
                        dialog.dismiss();
                        SendDicomServerActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(R.string.scu_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

}
