package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.Utils;
import com.teltario.medical.ultrasound.leltekultrasound.model.GlobalParamInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.leltekultrasound.model.WorklistPatientMemberList;
import com.teltario.medical.ultrasound.leltekultrasound.model.WorklistServer;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the click listener for the header icons, the three server rows and the
 * clear-search icon, so one onClick switch on the view id dispatches all of them.
 */
public class    WorklistActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Default shared preferences, read once in onCreate for the fast-mode switch and its download
     * choice; server, search and record data go through PrefrenceData instead.
     */
    private SharedPreferences prefs;

    /**
     * Starts out holding the same list object as cWorklistPatientMemberList; after the first
     * refreshView it holds its own copy, so later changes to the master list reach the screen only
     * through another refreshView.
     */
    private MemberAdapter mMemberAdapter;

    /**
     * Tapping any of the three server header rows opens the search panel; the search row holds the
     * local filter box and its clear icon.
     */
    private LinearLayout lytWrklistServer, lytWrklistServer2, lytWrklistServer3, lytWrklistSearch;
    private ImageView imgWrklistSearchAll;
    /**
     * Created on the first request to show it and set back to null only by dissmissProgressDlg, so
     * a hide keeps the same dialog object for the next show.
     */
    private Dialog progressDialog = null;
    /**
     * Created with the activity, so it posts to the main thread; every connect, echo and query
     * path posts a 10 ms delayed Runnable here before starting its worker thread.
     */
    private Handler mHandler = new Handler();
    private TextView txvWrklistTableTitleContent, txvWrklistTableAETitleContent, txvWrklistTableIPContent;
    private ListView lvWorklistTable;
    /**
     * Master list of worklist records, filled by a query or reloaded from preferences; the local
     * text search builds filtered copies and never changes this list.
     */
    private List<WorklistPatientMemberList> cWorklistPatientMemberList;

    /**
     * Seven query slots filled by getCheckedBoxContentforQuery and passed whole to
     * sendFINDRequest; an unchecked criterion writes an empty string, and the array starts out
     * with null elements.
     */
    private String[] queryCondition = new String[7];

    /**
     * These fields point at the views of the most recently built server or search dialog, since
     * each dialog build reassigns them from its freshly inflated layout.
     */
    private EditText edtServerName, edtLocalAETitle, edtRemoteAETitle, edtIP, edtPort, edtInstitutionNameInput, edtStationNameInput, edtPatientID, edtPatientName, edtPatientBirthDate, edtAccessionNumber, edtStartDate, edtEndDate, edtWrklistSearch;
    private ImageButton imgBtnDelete;
    private ImageView btn_barcode;


    /**
     * Slot store for up to 100 server entries indexed from 0; it stays empty until
     * RefreshServerList loads it from the preference lists.
     */
    private WorklistServer cWorklistServer;
    /**
     * Scratch copies of the server form, filled from the edit texts just before saving; empty
     * station and institution names become the text "null", and the status fields hold the text
     * "true" or "false".
     */
    private String Server_Name, Remote_AE_Title, Local_AE_Title, Port, IP, Institution_Name_Input, Station_Name_Input;
    private String Institution_Name_Input_Status, Station_Name_Input_Status;
    /**
     * Result code of the last connect: reset to 0 before each attempt and on close; exactly 1
     * gives the success toast when connecting, while the header, the search panel and the echo
     * test treat any value above 0 as connected.
     */
    private int Init_Server_Result;
    /**
     * Set by the Download validation: false when a checked criterion has empty text, true when a
     * checked criterion passes; the Download button closes the dialog only while it is true.
     */
    private boolean isSearchDialogueDismiss = true;
    /**
     * Taken from the launching intent's NewWrklistdata extra: true connects and may start a query
     * at once, false reloads the records saved when the screen was last left.
     */
    private boolean isNewWrklistdata = false;

    private ImageView DicomWorklistSync;
    private ImageView DicomWorklistSetting;
    private ImageView DicomWorklistBack;

    /**
     * Index of the server picked in the server list; the edit dialog, delete and
     * UpdateLastServerTableData all read this slot, and add mode also reads it to preset its
     * checkboxes.
     */
    private int currentSelecIndex;
    private CheckBox cbPatientID, cbPatientName, cbPatientBirthDate, cbAccessionNumber, cbStartDate, cbEndDate, cbModality, cbInstitutionNameInput, cbStationNameInput;
    /**
     * Fast mode: the search dialog starts with empty fields, the last search is not saved, and a
     * scan or query starts without pressing Download.
     */
    private boolean toggleFastDICOM;
    /**
     * Kept in a field so the scan result and the fast path can close the search dialog after
     * starting a download.
     */
    private AlertDialog dialogSearch;

    /////////////////////////////////0 ~ 17 position + 1 === view position //////////////////////////////
    final private int ID_PatientID = 1;
    /**
     * Each id is the previous one plus one, so the 18 record fields run from 1 for patient id to
     * 18 for the character set; each is passed with a row index to getWorkList.
     */
    final private int ID_PatientSex = ID_PatientID + 1;
    final private int ID_PatientName = ID_PatientSex + 1;
    final private int ID_PatientBirthDate = ID_PatientName + 1;
    final private int ID_ScheduledPerformingPhysicianName = ID_PatientBirthDate + 1;
    final private int ID_ReferringPhysicianName = ID_ScheduledPerformingPhysicianName + 1;
    final private int ID_ReferringRecord = ID_ReferringPhysicianName + 1;
    final private int ID_AccessionNumber = ID_ReferringRecord + 1;
    final private int ID_Indication = ID_AccessionNumber + 1;
    final private int ID_StudyDescription = ID_Indication + 1;
    final private int ID_ScheduledStationName = ID_StudyDescription + 1;
    final private int ID_ScheduledProcedureStepStartDate = ID_ScheduledStationName + 1;
    final private int ID_ScheduledProcedureStepEndDate = ID_ScheduledProcedureStepStartDate + 1;
    final private int ID_ScheduledProcedureStepStartTime = ID_ScheduledProcedureStepEndDate + 1;
    final private int ID_ScheduledProcedureStepEndTime = ID_ScheduledProcedureStepStartTime + 1;
    final private int ID_StudyInstanceUID = ID_ScheduledProcedureStepEndTime + 1;
    final private int ID_StudyID = ID_StudyInstanceUID + 1;
    final private int ID_SpecificCharacterSet = ID_StudyID + 1;
    /**
     * Set true when a scan returns no contents and false when the search dialog's Download or
     * Cancel is pressed; while true, a later fast-mode scan fills its field without starting a
     * download.
     */
    private boolean qrCodeBack = false;
    /**
     * Fast-mode choice from preferences: 0 scans a patient id, 1 scans an accession number, any
     * other value searches by today's start date.
     */
    private int selectedItem_Fast_Dicom_Download=0;

    /**
     * Builds the screen in order: finds the views, wires listeners, reads the fast-mode keys,
     * optionally starts the connect, creates the adapter over the master list, then either waits
     * for the connect or reloads the saved records.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worklist_table);

        Intent intent = getIntent();
        isNewWrklistdata = intent.getBooleanExtra("NewWrklistdata", false);//true: new one, false: old one

        DicomWorklistBack = (ImageView) findViewById(R.id.DicomWorklistBack);
        DicomWorklistSetting = (ImageView) findViewById(R.id.DicomWorklistSetting);
        DicomWorklistSync = (ImageView) findViewById(R.id.DicomWorklistSync);

        // Empty slot store; it is loaded only when the server list dialog runs RefreshServerList.
        cWorklistServer = new WorklistServer();

        txvWrklistTableTitleContent = (TextView) findViewById(R.id.txvWrklistTableTitleContent);
        txvWrklistTableAETitleContent = (TextView) findViewById(R.id.txvWrklistTableAETitleContent);
        txvWrklistTableIPContent = (TextView) findViewById(R.id.txvWrklistTableIPContent);

        lytWrklistServer = (LinearLayout) findViewById(R.id.lytWrklistServer);
        lytWrklistServer2 = (LinearLayout) findViewById(R.id.lytWrklistServer2);
        lytWrklistServer3 = (LinearLayout) findViewById(R.id.lytWrklistServer3);
        lytWrklistSearch = (LinearLayout) findViewById(R.id.lytWrklistSearch);
        edtWrklistSearch = (EditText) findViewById(R.id.edtWrklistSearch);
        imgWrklistSearchAll = (ImageView) findViewById(R.id.imgWrklistSearchAll);
        // The editor listener wired here uses mMemberAdapter, which is created further down; it
        // only runs on user input, after onCreate has finished.
        loadLayout();


        isSearchDialogueDismiss = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both fast-mode keys are read before the connect is posted, since its success callback
        // checks toggleFastDICOM and showPanelSearch then reads the download choice.
        toggleFastDICOM = prefs.getBoolean("FAST_DICOM", false);
        selectedItem_Fast_Dicom_Download = prefs.getInt("FAST_DICOM_DOWNLOAD",0);


        // New data requested: connect to the last server; the true argument lets a successful
        // connect open the search panel on its own when fast mode is on.
        if (isNewWrklistdata)
            InitDICOMSCU(true);

        lvWorklistTable = (ListView) findViewById(R.id.lvWorklistTable);
        cWorklistPatientMemberList = initWorklistPatientMemberList();
        // The adapter is given the master list itself, not a copy, so
        // InitAddLastWorklistDataToWorklistPatientMemberList can fill it and need only call
        // notifyDataSetChanged.
        mMemberAdapter = new MemberAdapter(this, cWorklistPatientMemberList);
        lvWorklistTable.setAdapter(mMemberAdapter);

        // A tap takes the item the adapter holds at that position, which is the filtered record
        // when a local search is active.
        lvWorklistTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                WorklistPatientMemberList workElement = (WorklistPatientMemberList) adapterView.getItemAtPosition(i);

                // The tapped record is stored under the _last keys and the static flag is raised
                // before the back path runs, because that path finishes the activity.
                SaveLastWorklistPatientMember(workElement);
                GlobalParamInfo.isUpdatedWorklistfromWroklistActivity = true;

                // Reuses the back button's path, so a tap also saves the whole downloaded list,
                // closes the connection and finishes the activity.
                DicomWorklistBack.performClick();

            }
        });


        // Old data requested: restore the records saved by SaveDownloadedWorkListMember when the
        // screen was last left, without connecting.
        if (!isNewWrklistdata)
            InitAddLastWorklistDataToWorklistPatientMemberList();

        // Pads the institution preferences so their lists have as many entries as the server list
        // before any dialog reads them by index.
        fitInstitutionNamePrefrenceData();
        Brightness.setLelBrightnessMax(this);

    }

    /**
     * Shows the search row, registers this activity for the header clicks and attaches the search
     * box listeners that drive showWrklistSearch.
     */
    private void loadLayout() {
        lytWrklistSearch.setVisibility(View.VISIBLE);

        DicomWorklistBack.setOnClickListener(this);
        DicomWorklistSetting.setOnClickListener(this);
        DicomWorklistSync.setOnClickListener(this);

        lytWrklistServer.setOnClickListener(this);
        lytWrklistServer2.setOnClickListener(this);
        lytWrklistServer3.setOnClickListener(this);
        imgWrklistSearchAll.setOnClickListener(this);

        edtWrklistSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear-search icon is visible only while the box has text; emptying the box
                // hides it again.
                if (charSequence.length() == 0)
                    imgWrklistSearchAll.setVisibility(View.GONE);
                else
                    imgWrklistSearchAll.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Searching happens only on the keyboard's Done action, not per keystroke: empty text
        // restores the full list with its count, other text filters it.
        edtWrklistSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d("LesonoDEBUG", "EditorInfo.IME_ACTION_DONE:" + edtWrklistSearch.getText().toString().length());
                    if (edtWrklistSearch.getText().toString().length() == 0) {
                        mMemberAdapter.refreshView(cWorklistPatientMemberList);
                        showToast(cWorklistPatientMemberList.size() + " " + getString(R.string.worklist_search_result), Toast.LENGTH_SHORT);
                    } else
                        showWrklistSearch(edtWrklistSearch.getText().toString());
                }
                // Returning false leaves the Done action unconsumed, so the default editor
                // handling still runs after the search.
                return false;
            }
        });
    }


    /**
     * One switch on the view id handles every control registered in loadLayout.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Clears the box and shows the full master list again, reporting its size in a toast.
            case R.id.imgWrklistSearchAll:
                edtWrklistSearch.setText("");
                mMemberAdapter.refreshView(cWorklistPatientMemberList);
                showToast(cWorklistPatientMemberList.size() + " " + getString(R.string.worklist_search_result), Toast.LENGTH_SHORT);
                break;


            // All three header rows open the search panel as a manual click, which in fast mode
            // presets the criteria without starting the date query.
            case R.id.lytWrklistServer:
                showPanelSearch(true);
                break;


            case R.id.lytWrklistServer2:
                showPanelSearch(true);
                break;

            case R.id.lytWrklistServer3:
                showPanelSearch(true);
                break;

            // Reconnect: closing first resets Init_Server_Result and the header, then the connect
            // runs with false, so the search panel does not open on its own.
            case R.id.DicomWorklistSync:
                CloseDICOMSCU();
                InitDICOMSCU(false);
                break;

            // Leaving the screen: saving first keeps the current list for the next non-new open,
            // closing resets the connection, and the progress dialog is dismissed before the
            // activity finishes.
            case R.id.DicomWorklistBack:
                SaveDownloadedWorkListMember();
                CloseDICOMSCU();
                dissmissProgressDlg();
                onBackPressed();
                finish();
                break;

            case R.id.DicomWorklistSetting:
                showPanelDICOMServerList();
                break;
        }
    }


    /**
     * Refreshes the header on each start; on the first start the connect is still pending, so
     * Init_Server_Result is 0 and the title carries the not-connected suffix until the connect
     * callback redraws it.
     */
    @Override
    protected void onStart(){
        super.onStart();
        UpdateLastServerTableDataforActivityStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }




    /**
     * Keeps the institution name and status lists at least as long as the server name list,
     * padding with "null" and "false". Java's split drops trailing empty strings and returns one
     * empty element for an empty string, so an empty preference counts as length 1. Example:
     * servers "A,B,C" with institutions "X" give lengths 3 and 1, so two "null"/"false" pairs are
     * saved first and "X" with its status after them.
     */
    private void fitInstitutionNamePrefrenceData() {
        String[] Server_Name = PrefrenceData.getInstance().getServerName().split(",");
        String[] Institution_Name = PrefrenceData.getInstance().getInstitutionName().split(",");
        String[] Institution_Name_Status = PrefrenceData.getInstance().getInstitutionNameStatus().split(",");
        Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData");
        // With one server and one institution entry nothing needs padding; only empty institution
        // values are replaced, and only when a server name exists.
        if (Server_Name.length == 1 && Institution_Name.length == 1) {
            Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData 1 vs 1");
            if (!PrefrenceData.getInstance().getServerName().equals("")) {
                if (PrefrenceData.getInstance().getInstitutionName().equals("")) {
                    PrefrenceData.getInstance().cleanInstitutionName();
                    PrefrenceData.getInstance().saveInstitutionName("null");
                }
                if (PrefrenceData.getInstance().getInstitutionNameStatus().equals("")) {
                    PrefrenceData.getInstance().cleanInstitutionNameStatus();
                    PrefrenceData.getInstance().saveInstitutionNameStatus("false");
                }
            }
            return;
        }
        // Only a shorter institution list is rebuilt; equal or longer lists are left as they are.
        if (Institution_Name.length < Server_Name.length) {
            Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData < ");
            PrefrenceData.getInstance().cleanInstitutionName();
            PrefrenceData.getInstance().cleanInstitutionNameStatus();
            // The padding pairs are saved before the existing entries, so the old values end up
            // after the padding in the rebuilt lists.
            for (int i = 0; i < Server_Name.length - Institution_Name.length; i++) {
                PrefrenceData.getInstance().saveInstitutionName("null");
                PrefrenceData.getInstance().saveInstitutionNameStatus("false");
            }
            for (int i = 0; i < Institution_Name.length; i++) {
                // An empty existing entry is written as the "null"/"false" pair instead of an
                // empty string.
                if (Institution_Name[i].equals("")) {
                    PrefrenceData.getInstance().saveInstitutionName("null");
                    PrefrenceData.getInstance().saveInstitutionNameStatus("false");
                } else {
                    PrefrenceData.getInstance().saveInstitutionName(Institution_Name[i]);
                    PrefrenceData.getInstance().saveInstitutionNameStatus(Institution_Name_Status[i]);
                }


            }
        }
    }


    /**
     * Case-insensitive substring filter over the master list: a record is kept when the text
     * occurs in its name, start date, patient id, birth date, start time or accession number,
     * tested in that order. Example: "smi" keeps a record named "Smith" at the first test and
     * skips the rest.
     */
    private void showWrklistSearch(String strSearch) {
        List<WorklistPatientMemberList> lstSearch = new ArrayList<>();
        // Both the search text and each field are lower-cased with the English locale, so the
        // match does not depend on the device's language rules.
        strSearch = strSearch.toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < cWorklistPatientMemberList.size(); i++) {
            WorklistPatientMemberList worklistPatientMemberList = cWorklistPatientMemberList.get(i);

            String strCheck = worklistPatientMemberList.getPatientName().toLowerCase(Locale.ENGLISH);
            if (strCheck.contains(strSearch)) {
                lstSearch.add(worklistPatientMemberList);
                // Skipping the remaining fields after a match adds each record at most once.
                continue;
            }

            strCheck = worklistPatientMemberList.getScheduledProcedureStepStartDate().toLowerCase(Locale.ENGLISH);
            if (strCheck.contains(strSearch)) {
                lstSearch.add(worklistPatientMemberList);
                continue;
            }


            strCheck = worklistPatientMemberList.getPatientID().toLowerCase(Locale.ENGLISH);
            if (strCheck.contains(strSearch)) {
                lstSearch.add(worklistPatientMemberList);
                continue;
            }

            strCheck = worklistPatientMemberList.getPatientBirthDate().toLowerCase(Locale.ENGLISH);
            if (strCheck.contains(strSearch)) {
                lstSearch.add(worklistPatientMemberList);
                continue;
            }

            strCheck = worklistPatientMemberList.getScheduledProcedureStepStartTime().toLowerCase(Locale.ENGLISH);
            if (strCheck.contains(strSearch)) {
                lstSearch.add(worklistPatientMemberList);
                continue;
            }

            strCheck = worklistPatientMemberList.getAccessionNumber().toLowerCase(Locale.ENGLISH);
            if (strCheck.contains(strSearch)) {
                lstSearch.add(worklistPatientMemberList);
            }
        }
        // The adapter receives a copy, so the master list stays whole for the next search or for
        // the clear icon.
        mMemberAdapter.refreshView(lstSearch);
        showToast(lstSearch.size() + " " + getString(R.string.worklist_search_result), Toast.LENGTH_SHORT);


    }

    /**
     * Lists the saved server names with buttons to add a new server or cancel; picking a name
     * opens the edit dialog for that index.
     */
    private void showPanelDICOMServerList() {
        // Read before RefreshServerList; an empty preference splits to one empty name, so the list
        // then shows a single blank item.
        String[] cServerName = PrefrenceData.getInstance().getServerName().split(",");

        // Reloads the slot store so the indexes picked from this list match cWorklistServer.
        RefreshServerList();

        Builder builder = new Builder(this);
        builder.setPositiveButton(getString(R.string.scu_add_new), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {

                showPanelDICOMServerEdit(true);
                showToast(getString(R.string.scu_add_new_server), Toast.LENGTH_SHORT);
            }
        });

        builder.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }
        });

        // The item index equals the slot index because both come from the same comma-split server
        // name list.
        builder.setItems(cServerName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                currentSelecIndex = which;
                // With no saved servers the total is 0, so tapping the blank item does nothing.
                if (cWorklistServer.getTotalServerNumber() == 0)
                    return;
                showPanelDICOMServerEdit(false);

            }
        });

        AlertDialog dialog_list = builder.create();
        // Taps outside do not close the dialog; only its buttons or an item pick do.
        dialog_list.setCanceledOnTouchOutside(false);

        // A plain TextView replaces the standard title to get the centred white-on-black header;
        // the other dialogs here build the same header.
        TextView title = new TextView(this);
        title.setText(getString(R.string.scu_choose_dcm_server));
        title.setPadding(10, 30, 10, 10);
        title.setGravity(Gravity.CENTER);

        title.setTextSize(22);
        title.setBackgroundColor(Color.BLACK);
        title.setTextColor(Color.WHITE);
        dialog_list.setCustomTitle(title);
        dialog_list.show();
    }

    /**
     * Builds the add or edit form for one server. In edit mode it fills from slot
     * currentSelecIndex and offers delete; in add mode the delete icon is hidden. The save and
     * test behavior is attached after show, once the dialog's buttons exist.
     */
    private void showPanelDICOMServerEdit(final boolean isNewServer) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View vieEditServer = inflater.inflate(R.layout.dicom_server_setting, null);

        Builder builder = new Builder(this);
        if (!isNewServer)
            builder.setTitle(getString(R.string.scu_config_dcm_server));
        else
            builder.setTitle(getString(R.string.scu_add_dcm_server));
        builder.setView(vieEditServer);


        // OK call here
        if (!isNewServer) {
            // This positive listener is replaced after show by the validating listener, which
            // closes the dialog only when the input passes.
            builder.setPositiveButton(getString(R.string.scu_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {

                    showToast(getString(R.string.scu_ok), Toast.LENGTH_SHORT);
                }
            });

        } else {

            builder.setPositiveButton(getString(R.string.scu_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {

                    showToast(getString(R.string.scu_save_ok), Toast.LENGTH_SHORT);


                    dialog.dismiss();
                }
            });


        }

        // Cancel returns to the server list rather than only closing the form.
        builder.setNegativeButton(getString(R.string.scu_cancel), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                showPanelDICOMServerList();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(getString(R.string.scu_test), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {


                showToast(getString(R.string.scu_test), Toast.LENGTH_SHORT);
            }
        });


        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);


        TextView title = new TextView(this);
        if (!isNewServer)
            title.setText(getString(R.string.scu_config_dcm_server));
        else
            title.setText(getString(R.string.scu_add_dcm_server));
        title.setPadding(10, 30, 10, 10);
        title.setGravity(Gravity.CENTER);

        title.setTextSize(22);
        title.setBackgroundColor(Color.BLACK);
        title.setTextColor(Color.WHITE);
        dialog.setCustomTitle(title);

        // The form fields are reassigned from this dialog's inflated view, so the shared fields
        // point at the form that is open.
        edtServerName = (EditText) vieEditServer.findViewById(R.id.edtServerName);
        edtLocalAETitle = (EditText) vieEditServer.findViewById(R.id.edtLocalAETitle);
        edtRemoteAETitle = (EditText) vieEditServer.findViewById(R.id.edtRemoteAETitle);
        edtIP = (EditText) vieEditServer.findViewById(R.id.edtIP);
        edtPort = (EditText) vieEditServer.findViewById(R.id.edtPort);

        edtStationNameInput = (EditText) vieEditServer.findViewById(R.id.edtStationNameInput);
        cbStationNameInput = (CheckBox) vieEditServer.findViewById(R.id.cbStationName);

        edtInstitutionNameInput = (EditText) vieEditServer.findViewById(R.id.edtInstitutionNameInput);
        cbInstitutionNameInput = (CheckBox) vieEditServer.findViewById(R.id.cbInstitutionName);

        imgBtnDelete = (ImageButton) vieEditServer.findViewById(R.id.imgBtnDelete);


        // The checkbox is set from slot currentSelecIndex in both modes; the stored status is the
        // text "true" or "false".
        cbStationNameInput.setChecked(cWorklistServer.getStation_Name_Input_Status(currentSelecIndex).equals("true"));

        edtStationNameInput.setVisibility(cbStationNameInput.isChecked() ? View.VISIBLE : View.GONE);
        // Checking the box shows its name field and unchecking hides it; the typed text stays in
        // the field either way.
        cbStationNameInput.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    edtStationNameInput.setVisibility(View.VISIBLE);
                } else {
                    edtStationNameInput.setVisibility(View.GONE);
                }
            }
        });


        cbInstitutionNameInput.setChecked(cWorklistServer.getInstitution_Name_Input_Status(currentSelecIndex).equals("true"));
        edtInstitutionNameInput.setVisibility(cbInstitutionNameInput.isChecked() ? View.VISIBLE : View.GONE);
        cbInstitutionNameInput.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    edtInstitutionNameInput.setVisibility(View.VISIBLE);
                } else {
                    edtInstitutionNameInput.setVisibility(View.GONE);
                }
            }
        });

        // Delete asks for confirmation, then rebuilds every server preference list without the
        // current slot.
        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Check すべての現在閲覧しているServer Nameに関するPrefrence Data削除
                //Refresh list
                final Builder builder = new Builder(WorklistActivity.this);
                builder.setTitle(getString(R.string.scu_delete_confrim));

                builder.setMessage(getString(R.string.scu_confrim_whether_delete));
                builder.setPositiveButton(getString(R.string.scu_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        showToast(getString(R.string.scu_ok_to_delete), Toast.LENGTH_SHORT);
                        // All nine server lists are cleared first and then rewritten from the slot
                        // store, which still holds the deleted entry until RefreshServerList
                        // reloads it.
                        PrefrenceData.getInstance().cleanServerName();//prefrences clean
                        PrefrenceData.getInstance().cleanLocalAETitle();
                        PrefrenceData.getInstance().cleanRemoteAETitle();
                        PrefrenceData.getInstance().cleanIP();
                        PrefrenceData.getInstance().cleanPORT();

                        PrefrenceData.getInstance().cleanStationName();
                        PrefrenceData.getInstance().cleanStationNameStatus();
                        PrefrenceData.getInstance().cleanInstitutionName();
                        PrefrenceData.getInstance().cleanInstitutionNameStatus();

                        // Compared before the lists are rewritten: when the deleted server is the
                        // one saved as last, its last-server keys are cleared and the header falls
                        // back to empty values.
                        if (cWorklistServer.getServer_Name(currentSelecIndex).equals(PrefrenceData.getInstance().getServerNameLast())) {//clean last one all data
                            ClearLastServerTableData();
                        }

                        // Every slot except currentSelecIndex is saved back in index order, so
                        // later servers move down one index. Example: deleting index 1 of A,B,C
                        // saves A then C.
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
                        // Reloads the slot store from the rewritten lists so indexes match the
                        // shortened list.
                        RefreshServerList();//from prefrencedata
                        // The open form is blanked and the scratch fields reset to the same
                        // placeholder values a save would store for empty input.
                        edtServerName.setText("");
                        edtLocalAETitle.setText("");
                        edtRemoteAETitle.setText("");
                        edtIP.setText("");
                        edtPort.setText("");
                        edtStationNameInput.setText("null");
                        cbStationNameInput.setChecked(false);
                        edtStationNameInput.setVisibility(cbStationNameInput.isChecked() ? View.VISIBLE : View.GONE);
                        edtInstitutionNameInput.setText("null");
                        cbInstitutionNameInput.setChecked(false);
                        edtInstitutionNameInput.setVisibility(cbInstitutionNameInput.isChecked() ? View.VISIBLE : View.GONE);
                        Server_Name = edtServerName.getText().toString();
                        Local_AE_Title = edtLocalAETitle.getText().toString();
                        Remote_AE_Title = edtRemoteAETitle.getText().toString();
                        IP = edtIP.getText().toString();
                        Port = edtPort.getText().toString();
                        Station_Name_Input = edtStationNameInput.getText().toString();
                        if (Station_Name_Input.length() == 0)
                            Station_Name_Input = "null";
                        Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                        Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                        if (Institution_Name_Input.length() == 0)
                            Institution_Name_Input = "null";
                        Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";
                        // This dialog is the listener's parameter, the confirmation dialog, so the
                        // edit form stays open with its cleared fields.
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.scu_cancel), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                });

                builder.show();

            }
        });


        // Edit mode fills every field and checkbox from the selected slot and shows the delete
        // icon.
        if (!isNewServer) {
            imgBtnDelete.setVisibility(View.VISIBLE);
            edtServerName.setText(cWorklistServer.getServer_Name(currentSelecIndex));
            edtLocalAETitle.setText(cWorklistServer.getLocal_AE_Title(currentSelecIndex));
            edtRemoteAETitle.setText(cWorklistServer.getRemote_AE_Title(currentSelecIndex));
            edtIP.setText(cWorklistServer.getIP(currentSelecIndex));
            edtPort.setText(cWorklistServer.getPORT(currentSelecIndex));
            edtStationNameInput.setText(cWorklistServer.getStation_Name_Input(currentSelecIndex));
            cbStationNameInput.setChecked(cWorklistServer.getStation_Name_Input_Status(currentSelecIndex).equals("true"));

            edtStationNameInput.setVisibility(cbStationNameInput.isChecked() ? View.VISIBLE : View.GONE);

            edtInstitutionNameInput.setText(cWorklistServer.getInstitution_Name_Input(currentSelecIndex));
            cbInstitutionNameInput.setChecked(cWorklistServer.getInstitution_Name_Input_Status(currentSelecIndex).equals("true"));

            edtInstitutionNameInput.setVisibility(cbInstitutionNameInput.isChecked() ? View.VISIBLE : View.GONE);

        } else
            imgBtnDelete.setVisibility(View.INVISIBLE);


        // show comes before getButton because the dialog's buttons exist only once it has been
        // shown; getButton returns null before that.
        dialog.show();


        // Replaces the positive button's default click, so the dialog stays open after a failed
        // check and is dismissed only at the end of a successful save.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and stop at the first failure: name, local title,
                // remote title, IP, port, then the institution and station names only when their
                // boxes are checked.
                if (isNewServer) {
                    if (edtServerName.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_server_name), Toast.LENGTH_SHORT);
                    } else if (edtLocalAETitle.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_local_ae_title), Toast.LENGTH_SHORT);
                    } else if (edtRemoteAETitle.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_remote_ae_title), Toast.LENGTH_SHORT);
                    } else if (edtIP.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_ip), Toast.LENGTH_SHORT);
                    } else if (edtPort.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_port), Toast.LENGTH_SHORT);
                    } else if (cbInstitutionNameInput.isChecked() && edtInstitutionNameInput.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_institution_name), Toast.LENGTH_SHORT);
                    } else if (cbStationNameInput.isChecked()) {
                        // A checked station box with empty text only shows the toast; the form
                        // stays open for correction.
                        if (edtStationNameInput.length() == 0)
                            showToast(getString(R.string.scu_no_empty_station_name), Toast.LENGTH_SHORT);
                        else {
                            Server_Name = edtServerName.getText().toString();
                            Local_AE_Title = edtLocalAETitle.getText().toString();
                            Remote_AE_Title = edtRemoteAETitle.getText().toString();
                            IP = edtIP.getText().toString();
                            Port = edtPort.getText().toString();
                            Station_Name_Input = edtStationNameInput.getText().toString();
                            // Empty optional names are stored as the text "null", so each list
                            // keeps a value at every position.
                            if (Station_Name_Input.length() == 0)
                                Station_Name_Input = "null";
                            Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                            Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                            if (Institution_Name_Input.length() == 0)
                                Institution_Name_Input = "null";
                            Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";


                            // Add mode saves the new values without clearing the lists first,
                            // unlike the edit and delete paths that clear and rewrite every
                            // server.
                            PrefrenceData.getInstance().saveServerName(Server_Name);
                            PrefrenceData.getInstance().saveLocalAETitle(Local_AE_Title);
                            PrefrenceData.getInstance().saveRemoteAETitle(Remote_AE_Title);
                            PrefrenceData.getInstance().saveIP(IP);
                            PrefrenceData.getInstance().savePort(Port);

                            PrefrenceData.getInstance().saveStationName(Station_Name_Input);
                            PrefrenceData.getInstance().saveStationNameStatus(Station_Name_Input_Status);
                            PrefrenceData.getInstance().saveInstitutionName(Institution_Name_Input);
                            PrefrenceData.getInstance().saveInstitutionNameStatus(Institution_Name_Input_Status);

                            // Reopens the server list, which reloads the slot store and so shows
                            // the new entry.
                            showPanelDICOMServerList();

                            showToast(getString(R.string.scu_save_ok), Toast.LENGTH_SHORT);

                            dialog.dismiss();


                        }
                    } else {//station name not checked
                        // Same save as the checked-station path; the station text is still read
                        // and stored, with its status saved as "false".
                        Server_Name = edtServerName.getText().toString();
                        Local_AE_Title = edtLocalAETitle.getText().toString();
                        Remote_AE_Title = edtRemoteAETitle.getText().toString();
                        IP = edtIP.getText().toString();
                        Port = edtPort.getText().toString();
                        Station_Name_Input = edtStationNameInput.getText().toString();
                        if (Station_Name_Input.length() == 0)
                            Station_Name_Input = "null";
                        Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                        Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                        if (Institution_Name_Input.length() == 0)
                            Institution_Name_Input = "null";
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

                        showToast(getString(R.string.scu_save_ok), Toast.LENGTH_SHORT);

                        dialog.dismiss();


                    }


                } else {//NOT new, Config
                    // Edit mode runs the same checks in the same order before changing anything.
                    if (edtServerName.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_server_name), Toast.LENGTH_SHORT);
                    } else if (edtLocalAETitle.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_local_ae_title), Toast.LENGTH_SHORT);
                    } else if (edtRemoteAETitle.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_remote_ae_title), Toast.LENGTH_SHORT);
                    } else if (edtIP.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_ip), Toast.LENGTH_SHORT);
                    } else if (edtPort.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_port), Toast.LENGTH_SHORT);
                    } else if (cbInstitutionNameInput.isChecked() && edtInstitutionNameInput.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_institution_name), Toast.LENGTH_SHORT);
                    } else if (cbStationNameInput.isChecked()) {
                        if (edtStationNameInput.length() == 0) {
                            showToast(getString(R.string.scu_no_empty_station_name), Toast.LENGTH_SHORT);
                            return;
                        }
                        if (edtServerName.length() == 0) {
                            dialog.dismiss();
                            return;
                        } else {
                            Server_Name = edtServerName.getText().toString();
                            Local_AE_Title = edtLocalAETitle.getText().toString();
                            Remote_AE_Title = edtRemoteAETitle.getText().toString();
                            IP = edtIP.getText().toString();
                            Port = edtPort.getText().toString();
                            Station_Name_Input = edtStationNameInput.getText().toString();
                            if (Station_Name_Input.length() == 0)
                                Station_Name_Input = "null";
                            Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                            Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                            if (Institution_Name_Input.length() == 0)
                                Institution_Name_Input = "null";
                            Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";


                            // The edited values replace slot currentSelecIndex first, because the
                            // rewrite below saves from the slot store.
                            cWorklistServer.setServer_Name(currentSelecIndex, Server_Name);
                            cWorklistServer.setLocal_AE_Title(currentSelecIndex, Local_AE_Title);
                            cWorklistServer.setRemote_AE_Title(currentSelecIndex, Remote_AE_Title);
                            cWorklistServer.setIP(currentSelecIndex, IP);
                            cWorklistServer.setPort(currentSelecIndex, Port);

                            cWorklistServer.setStation_Name_Input(currentSelecIndex, Station_Name_Input);
                            cWorklistServer.setStation_Name_Input_Status(currentSelecIndex, Station_Name_Input_Status);
                            cWorklistServer.setInstitution_Name_Input(currentSelecIndex, Institution_Name_Input);
                            cWorklistServer.setInstitution_Name_Input_Status(currentSelecIndex, Institution_Name_Input_Status);


                            // Clearing and then saving every slot in index order keeps all nine
                            // lists aligned position by position.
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

                            // After the rewrite the slot store is reloaded, the edited server is
                            // saved as the last server and the header shows it.
                            RefreshServerList();
                            UpdateLastServerTableData();
                            UpdateLastServerTableUI();

                            // The connection is reopened to the edited server, since InitDICOMSCU
                            // reads the last-server keys just saved.
                            CloseDICOMSCU();
                            InitDICOMSCU(false);


                            dialog.dismiss();
                        }
                    } else {//no check for Station
                        // Same update as the checked-station path, with the station status saved
                        // as "false".
                        Server_Name = edtServerName.getText().toString();
                        Local_AE_Title = edtLocalAETitle.getText().toString();
                        Remote_AE_Title = edtRemoteAETitle.getText().toString();
                        IP = edtIP.getText().toString();
                        Port = edtPort.getText().toString();
                        Station_Name_Input = edtStationNameInput.getText().toString();
                        if (Station_Name_Input.length() == 0)
                            Station_Name_Input = "null";
                        Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                        Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                        if (Institution_Name_Input.length() == 0)
                            Institution_Name_Input = "null";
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

                        CloseDICOMSCU();
                        InitDICOMSCU(false);


                        dialog.dismiss();
                    }


                }


            }
        });
        // Test button: send an ECHO request to the connected server
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                // The test uses the connection opened by
                                                                                // InitDICOMSCU to the last server, not the values
                                                                                // typed into the form; the progress dialog covers
                                                                                // the wait.
                                                                                setProgressDlgVisibility(true);
                                                                                mHandler.postDelayed(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        new Thread() {
                                                                                            public void run() {
                                                                                                // Without a connection result above 0 no echo is
                                                                                                // sent; the toast shows the connect code and the
                                                                                                // probe's last error instead.
                                                                                                if (Init_Server_Result>0)
                                                                                                {
                                                                                                    // Runs on the worker thread; only 1 counts as
                                                                                                    // success, and any other value is shown together
                                                                                                    // with the last error text.
                                                                                                    final int response=DeviceConnActivity.uniqueProbe.sendECHORequest();
                                                                                                    if (response==1)
                                                                                                    {
                                                                                                        WorklistActivity.this.runOnUiThread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                setProgressDlgVisibility(false);
                                                                                                                showToast(getString(R.string.scu_response_success), Toast.LENGTH_SHORT);
                                                                                                            }
                                                                                                        });
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        WorklistActivity.this.runOnUiThread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                setProgressDlgVisibility(false);
                                                                                                                showToast(getString(R.string.scu_response_get_fail) + "(" + response + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_SHORT);

                                                                                                            }
                                                                                                        });


                                                                                                    }



                                                                                                }
                                                                                                else{
                                                                                                    WorklistActivity.this.runOnUiThread(new Runnable() {
                                                                                                        @Override
                                                                                                        public void run() {
                                                                                                            setProgressDlgVisibility(false);
                                                                                                            showToast(getString(R.string.scu_pls_connect_server) + "(" + Init_Server_Result + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_SHORT);
                                                                                                        }
                                                                                                    });
                                                                                                }

                                                                                            }
                                                                                        }.start();
                                                                                    }
                                                                                }, 10);

                                                                            }
                                                                        }

        );


    }

    /**
     * Reloads the slot store from the comma-separated preference lists. An empty server list,
     * which splits to one empty string, clears all 100 slots and sets the total to 0; otherwise
     * the total is the number of names, all 100 slots are cleared and the first total slots are
     * filled from the same positions of each list. Example: names "A,B" give a total of 2 with
     * slots 0 and 1 filled.
     */
    private void RefreshServerList() {
        int i;
        String strServerName = PrefrenceData.getInstance().getServerName();

        String[] Server_Name = strServerName.split(",");
        if (Server_Name[0].equals(""))
        {
            // 100 is the number of slots cleared; entries beyond the saved total stay empty
            // strings.
            for (i = 0; i < 100; i++) {
                cWorklistServer.setServer_Name(i, "");
                cWorklistServer.setLocal_AE_Title(i, "");
                cWorklistServer.setRemote_AE_Title(i, "");
                cWorklistServer.setIP(i, "");
                cWorklistServer.setPort(i, "");

                cWorklistServer.setStation_Name_Input(i, "");
                cWorklistServer.setStation_Name_Input_Status(i, "");
                cWorklistServer.setInstitution_Name_Input(i, "");
                cWorklistServer.setInstitution_Name_Input_Status(i, "");
            }
            cWorklistServer.setTotalServerNumber(0);
            return ;


        }
        else {
            // The total comes from the server name list alone; the other lists are read at the
            // same indexes.
            cWorklistServer.setTotalServerNumber(Server_Name.length);
            String[] Local_AE_Title = PrefrenceData.getInstance().getLocalAETitle().split(",");
            String[] Remote_AE_Title = PrefrenceData.getInstance().getRemoteAETitle().split(",");
            String[] IP = PrefrenceData.getInstance().getIP().split(",");
            String[] Port = PrefrenceData.getInstance().getPort().split(",");


            String[] Station_Name_Input = PrefrenceData.getInstance().getStationName().split(",");
            String[] Station_Name_Input_Status = PrefrenceData.getInstance().getStationNameStatus().split(",");
            String[] Institution_Name_Input = PrefrenceData.getInstance().getInstitutionName().split(",");
            String[] Institution_Name_Input_Status = PrefrenceData.getInstance().getInstitutionNameStatus().split(",");

            // Clearing before filling removes a slot left over from a longer list, such as the
            // last index after a delete.
            for (i = 0; i < 100; i++) {
                cWorklistServer.setServer_Name(i, "");
                cWorklistServer.setLocal_AE_Title(i, "");
                cWorklistServer.setRemote_AE_Title(i, "");
                cWorklistServer.setIP(i, "");
                cWorklistServer.setPort(i, "");

                cWorklistServer.setStation_Name_Input(i, "");
                cWorklistServer.setStation_Name_Input_Status(i, "");
                cWorklistServer.setInstitution_Name_Input(i, "");
                cWorklistServer.setInstitution_Name_Input_Status(i, "");
            }
            // Fills slots 0 to total minus 1; the value at index i of every list belongs to the
            // same server.
            for (i = 0; i < cWorklistServer.getTotalServerNumber(); i++) {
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
     * Copies slot currentSelecIndex into the last-server keys, which InitDICOMSCU uses to connect
     * and the header displays.
     */
    private void UpdateLastServerTableData() {
        PrefrenceData.getInstance().saveServerNameLast(cWorklistServer.getServer_Name(currentSelecIndex));
        PrefrenceData.getInstance().saveLocalAETitleLast(cWorklistServer.getLocal_AE_Title(currentSelecIndex));
        PrefrenceData.getInstance().saveRemoteAETitleLast(cWorklistServer.getRemote_AE_Title(currentSelecIndex));
        PrefrenceData.getInstance().saveIPLast(cWorklistServer.getIP(currentSelecIndex));
        PrefrenceData.getInstance().savePortLast(cWorklistServer.getPORT(currentSelecIndex));
        PrefrenceData.getInstance().saveStationNameLast(cWorklistServer.getStation_Name_Input(currentSelecIndex));
        PrefrenceData.getInstance().saveStationNameStatusLast(cWorklistServer.getStation_Name_Input_Status(currentSelecIndex));
        PrefrenceData.getInstance().saveInstitutionNameLast(cWorklistServer.getInstitution_Name_Input(currentSelecIndex));
        PrefrenceData.getInstance().saveInstitutionNameStatusLast(cWorklistServer.getInstitution_Name_Input_Status(currentSelecIndex));
    }

    /**
     * Start-time header refresh; the last-server keys are shown as they are.
     */
    private void UpdateLastServerTableDataforActivityStart() {
        UpdateLastServerTableUI();
    }

    /**
     * Clears all nine last-server keys, then redraws the header; the AE title and IP rows become
     * empty, which makes showPanelSearch ask for a server.
     */
    private void ClearLastServerTableData() {
        PrefrenceData.getInstance().cleanServerNameLast();
        PrefrenceData.getInstance().cleanLocalAETitleLast();
        PrefrenceData.getInstance().cleanRemoteAETitleLast();
        PrefrenceData.getInstance().cleanIPLast();
        PrefrenceData.getInstance().cleanPORTLast();
        PrefrenceData.getInstance().cleanStationNameLast();
        PrefrenceData.getInstance().cleanStationNameStatusLast();
        PrefrenceData.getInstance().cleanInstitutionNameLast();
        PrefrenceData.getInstance().cleanInstitutionNameStatusLast();
        UpdateLastServerTableUI();
    }

    /**
     * Draws the header from the last-server keys; a connect result of 0 or below appends " (Not
     * Connected)" to the title, so the title is never empty in that case.
     */
    private void UpdateLastServerTableUI() {
        if (Init_Server_Result > 0) {
            txvWrklistTableTitleContent.setText(PrefrenceData.getInstance().getServerNameLast());
            txvWrklistTableAETitleContent.setText(PrefrenceData.getInstance().getRemoteAETitleLast());
            txvWrklistTableIPContent.setText(PrefrenceData.getInstance().getIPLast());
        } else {
            txvWrklistTableTitleContent.setText(PrefrenceData.getInstance().getServerNameLast() + " (Not Connected)");
            txvWrklistTableAETitleContent.setText(PrefrenceData.getInstance().getRemoteAETitleLast());
            txvWrklistTableIPContent.setText(PrefrenceData.getInstance().getIPLast());
        }
    }


    // show_search result toast: scu_set_search
    private void showPanelSearch(final boolean manualClick) {
        // The search panel needs a last server shown in all three header fields and a connect
        // result above 0. When not connected, the header title still contains " (Not Connected)",
        // so only the connect check stops the panel.
        if (txvWrklistTableTitleContent.getText().length() == 0 || txvWrklistTableAETitleContent.getText().length() == 0 || txvWrklistTableIPContent.getText().length() == 0) {
            showToast(getString(R.string.scu_pls_add_server), Toast.LENGTH_SHORT);
            return;
        }
        if (Init_Server_Result <= 0) {
            showToast(getString(R.string.scu_pls_connect_server), Toast.LENGTH_SHORT);
            return;
        }
        // Builds the query criteria dialog with fields for patient id, name, birth date, accession
        // number, start and end date, plus a modality box.
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dicom_worklist_search, null);

        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.scu_set_search));
        builder.setView(view);

        // Download
        builder.setPositiveButton(getString(R.string.scu_download), new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("LesonoDEBUG", "dialog_search.setPositiveButton");
                // This listener is replaced after show by the validating one below, which decides
                // when the dialog closes.
                dialog.dismiss();
            }
        });
        // Cancel
        builder.setNegativeButton(getString(R.string.scu_cancel), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                Log.d("LesonoDEBUG", "dialog_search.setNegativeButton");
                // Cancel clears the no-scan flag, so a later fast-mode scan can start a download
                // again.
                qrCodeBack = false;
                d.dismiss();
            }
        });

        // Held in a field so onActivityResult and the fast path can close it.
        dialogSearch = builder.create();
        dialogSearch.setCanceledOnTouchOutside(false);


        TextView title = new TextView(this);
        title.setText(getString(R.string.scu_set_search));
        title.setPadding(10, 30, 10, 10);
        title.setGravity(Gravity.CENTER);

        title.setTextSize(22);
        title.setBackgroundColor(Color.BLACK);
        title.setTextColor(Color.WHITE);
        dialogSearch.setCustomTitle(title);

        cbPatientID = (CheckBox) view.findViewById(R.id.cbPatientID);
        cbPatientName = (CheckBox) view.findViewById(R.id.cbPatientName);
        cbPatientBirthDate = (CheckBox) view.findViewById(R.id.cbPatientBirthDate);
        cbAccessionNumber = (CheckBox) view.findViewById(R.id.cbAccessionNumber);
        cbStartDate = (CheckBox) view.findViewById(R.id.cbStartDate);
        cbEndDate = (CheckBox) view.findViewById(R.id.cbEndDate);
        cbModality = (CheckBox) view.findViewById(R.id.cbModality);

        edtPatientID = (EditText) view.findViewById(R.id.edtPatientID);
        edtPatientName = (EditText) view.findViewById(R.id.edtPatientName);
        edtPatientBirthDate = (EditText) view.findViewById(R.id.edtPatientBirthdate);
        edtAccessionNumber = (EditText) view.findViewById(R.id.edtAccesionNumber);
        edtStartDate = (EditText) view.findViewById(R.id.edtStartDate);
        edtEndDate = (EditText) view.findViewById(R.id.edtEndDate);
        btn_barcode = (ImageView) view.findViewById(R.id.imgBarcode);

        // Fast mode always starts from empty fields; otherwise the last saved search is restored.
        if (toggleFastDICOM){
            edtPatientID.setText("");
            edtPatientName.setText("");
            edtPatientBirthDate.setText("");
            edtAccessionNumber.setText("");
            edtStartDate.setText("");
            edtEndDate.setText("");
        }
        else
        {
            edtPatientID.setText(PrefrenceData.getInstance().getSearchPatientIDLast());//last  record
            edtPatientName.setText(PrefrenceData.getInstance().getSearchPatientNameLast());
            edtPatientBirthDate.setText(PrefrenceData.getInstance().getSearchPatientBirthDateLast());
            edtAccessionNumber.setText(PrefrenceData.getInstance().getSearchAccessionNumberLast());
            edtStartDate.setText(PrefrenceData.getInstance().getSearchStartDateLast());
            edtEndDate.setText(PrefrenceData.getInstance().getSearchEndDateLast());
        }

        // The scanned text goes into every checked field, so scanning is refused when more than
        // one of the six criteria boxes is checked; the modality box is not counted.
        btn_barcode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int temp = 0;
                if (cbPatientID.isChecked())
                    temp++;
                if (cbPatientName.isChecked())
                    temp++;
                if (cbPatientBirthDate.isChecked())
                    temp++;
                if (cbAccessionNumber.isChecked())
                    temp++;
                if (cbStartDate.isChecked())
                    temp++;
                if (cbEndDate.isChecked())
                    temp++;
                if (temp > 1)
                    showToast(getString(R.string.scu_only_one_checked), Toast.LENGTH_SHORT);
                else
                    qrScan();
            }
        });


        // Boxes are checked from whether their field has text; the change listeners are not
        // attached yet, so these calls do not clear or refill any field.
        if (edtPatientID.length() != 0)
            cbPatientID.setChecked(true);
        else
            cbPatientID.setChecked(false);

        if (edtPatientName.length() != 0)
            cbPatientName.setChecked(true);
        else
            cbPatientName.setChecked(false);

        if (edtPatientBirthDate.length() != 0)
            cbPatientBirthDate.setChecked(true);
        else
            cbPatientBirthDate.setChecked(false);

        if (edtAccessionNumber.length() != 0)
            cbAccessionNumber.setChecked(true);
        else
            cbAccessionNumber.setChecked(false);

        // A restored start date is replaced by today's date, so a reused search always queries
        // from the current day.
        if (edtStartDate.length() != 0) {
            cbStartDate.setChecked(true);
            edtStartDate.setText(GetCurrentDate());
        }
        else
            cbStartDate.setChecked(false);

        if (edtEndDate.length() != 0)
            cbEndDate.setChecked(true);
        else
            cbEndDate.setChecked(false);

        // Saved modality "US" checks the box, any other saved value unchecks it, and no saved
        // value checks it on first use.
        if (PrefrenceData.getInstance().getSearchModalityLast().length() != 0) {
            if (PrefrenceData.getInstance().getSearchModalityLast().equals("US"))
                cbModality.setChecked(true);
            else
                cbModality.setChecked(false);
        } else {//first time
            cbModality.setChecked(true);
        }

        // With every field empty, patient id is checked so one criterion is selected.
        if (edtPatientID.length() == 0 &&
                edtPatientName.length() == 0 &&
                edtPatientBirthDate.length() == 0 &&
                edtAccessionNumber.length() == 0 &&
                edtStartDate.length() == 0 &&
                edtEndDate.length() == 0) {
            cbPatientID.setChecked(true);
        }


        // Unchecking the last checked criterion rechecks it, keeping one of the six boxes on;
        // otherwise unchecking clears its field. The other five boxes follow the same rule.
        cbPatientID.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {// Cancel
                    if (!cbPatientName.isChecked() &&
                            !cbPatientBirthDate.isChecked() &&
                            !cbAccessionNumber.isChecked() &&
                            !cbStartDate.isChecked() &&
                            !cbEndDate.isChecked())
                        cbPatientID.setChecked(true);
                    else
                        edtPatientID.setText("");
                }
            }
        });
        cbPatientName.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {// Cancel
                    if (!cbPatientID.isChecked() &&
                            !cbPatientBirthDate.isChecked() &&
                            !cbAccessionNumber.isChecked() &&
                            !cbStartDate.isChecked() &&
                            !cbEndDate.isChecked())
                        cbPatientName.setChecked(true);
                    else
                        edtPatientName.setText("");
                }
            }
        });
        cbPatientBirthDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {// Cancel
                    if (!cbPatientID.isChecked() &&
                            !cbPatientName.isChecked() &&
                            !cbAccessionNumber.isChecked() &&
                            !cbStartDate.isChecked() &&
                            !cbEndDate.isChecked())
                        cbPatientBirthDate.setChecked(true);
                    else
                        edtPatientBirthDate.setText("");
                }
            }
        });
        cbAccessionNumber.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {// Cancel
                    if (!cbPatientID.isChecked() &&
                            !cbPatientName.isChecked() &&
                            !cbPatientBirthDate.isChecked() &&
                            !cbStartDate.isChecked() &&
                            !cbEndDate.isChecked())
                        cbAccessionNumber.setChecked(true);
                    else
                        edtAccessionNumber.setText("");
                }
            }
        });
        // The start date box also fills today's date when checked.
        cbStartDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {// Cancel
                    if (!cbPatientID.isChecked() &&
                            !cbPatientName.isChecked() &&
                            !cbPatientBirthDate.isChecked() &&
                            !cbAccessionNumber.isChecked() &&
                            !cbEndDate.isChecked())
                        cbStartDate.setChecked(true);
                    else
                        edtStartDate.setText("");
                } else {
                    edtStartDate.setText(GetCurrentDate());
                }
            }
        });
        cbEndDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {// Cancel
                    if (!cbPatientID.isChecked() &&
                            !cbPatientName.isChecked() &&
                            !cbPatientBirthDate.isChecked() &&
                            !cbAccessionNumber.isChecked() &&
                            !cbStartDate.isChecked())
                        cbEndDate.setChecked(true);
                    else
                        edtEndDate.setText("");
                }
            }
        });
        // when dialog show, button will not dismiss automatically.

        dialogSearch.show();

        // Validation runs in field order and stops at the first checked field with empty text,
        // leaving the dialog open with a toast.
        dialogSearch.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                qrCodeBack = false;//for qr scan issue
                Log.d("LesonoDEBUG", "dialogSearch.getButton(AlertDialog.BUTTON_POSITIVE)");
                if (cbPatientID.isChecked()) {
                    if (edtPatientID.length() == 0) {
                        isSearchDialogueDismiss = false;
                        showToast(getString(R.string.scu_no_empty_patient_id), Toast.LENGTH_SHORT);
                        return;
                    } else
                        isSearchDialogueDismiss = true;
                }
                if (cbPatientName.isChecked()) {
                    if (edtPatientName.length() == 0) {
                        isSearchDialogueDismiss = false;
                        showToast(getString(R.string.scu_no_empty_patient_name), Toast.LENGTH_SHORT);
                        return;
                    } else
                        isSearchDialogueDismiss = true;
                }
                if (cbPatientBirthDate.isChecked()) {
                    if (edtPatientBirthDate.length() == 0) {
                        isSearchDialogueDismiss = false;
                        showToast(getString(R.string.scu_no_empty_patient_bod), Toast.LENGTH_SHORT);
                        return;
                    } else
                        isSearchDialogueDismiss = true;

                }
                if (cbAccessionNumber.isChecked()) {
                    if (edtAccessionNumber.length() == 0) {
                        isSearchDialogueDismiss = false;
                        showToast(getString(R.string.scu_no_empty_acc_num), Toast.LENGTH_SHORT);
                        return;
                    } else
                        isSearchDialogueDismiss = true;

                }
                if (cbStartDate.isChecked()) {
                    if (edtStartDate.length() == 0) {
                        isSearchDialogueDismiss = false;
                        showToast(getString(R.string.scu_no_empty_start_date), Toast.LENGTH_SHORT);
                        return;
                    } else
                        isSearchDialogueDismiss = true;
                }
                if (cbEndDate.isChecked()) {
                    if (edtEndDate.length() == 0) {
                        isSearchDialogueDismiss = false;
                        showToast(getString(R.string.scu_no_empty_end_date), Toast.LENGTH_SHORT);
                        return;
                    } else
                        isSearchDialogueDismiss = true;
                }
                // UpdateSearchLastData runs before DownloadWorklist. The modality slot of the
                // query is set from the modality checkbox.
                if (isSearchDialogueDismiss) {
                    UpdateSearchLastData();
                    DownloadWorklist();
                    // Closes once the download has been posted; the query itself runs later on its
                    // worker thread and still reads this dialog's boxes and fields.
                    dialogSearch.dismiss();
                }
            }
        });


        // Fast mode presets one criterion after the listeners are attached, so checking the target
        // box first keeps the unchecks that follow from being undone and lets them clear the other
        // fields.
        if (toggleFastDICOM) {
            switch(selectedItem_Fast_Dicom_Download){
                // Case 0 keeps patient id, clears the accession and start date fields through
                // their listeners, and starts a scan whose result fills the patient id and, unless
                // qrCodeBack is set, starts the download.
                case 0:
                    cbPatientID.setChecked(true);
                    cbAccessionNumber.setChecked(false);
                    cbStartDate.setChecked(false);
                    qrScan();
                    break;

                // Accession is checked first, so unchecking patient id clears its field instead of
                // rechecking it; the scan then fills the accession number.
                case 1:
                    cbAccessionNumber.setChecked(true);
                    cbPatientID.setChecked(false);
                    cbStartDate.setChecked(false);
                    qrScan();
                    break;

                // Any other value queries by today's date, which is set again after the unchecks.
                // Only the automatic open from InitDICOMSCU downloads at once; a header tap only
                // presets the fields.
                default:
                    cbStartDate.setChecked(true);
                    cbPatientID.setChecked(false);
                    cbAccessionNumber.setChecked(false);
                    edtStartDate.setText(GetCurrentDate());
                    if (!manualClick){
                        DownloadWorklist();
                        if (dialogSearch != null) dialogSearch.dismiss();
                    }
                    break;

            }
        }







    }

    /**
     * Stores the checked criteria as the next search's defaults; unchecked ones stay cleared, and
     * modality is saved as "US" or "ALL".
     */
    private void UpdateSearchLastData() {
        // Fast mode leaves the saved search untouched, since its dialog starts empty anyway.
        if (toggleFastDICOM)
            return;

        PrefrenceData.getInstance().cleanSearchPatientIDLast();
        PrefrenceData.getInstance().cleanSearchPatientNameLast();
        PrefrenceData.getInstance().cleanSearchPatientBirthDateLast();
        PrefrenceData.getInstance().cleanSearchAccessionNumberLast();
        PrefrenceData.getInstance().cleanSearchStartDateLast();
        PrefrenceData.getInstance().cleanSearchEndDateLast();
        PrefrenceData.getInstance().cleanSearchModalityLast();

        if (cbPatientID.isChecked())
            PrefrenceData.getInstance().saveSearchPatientIDLast(edtPatientID.getText().toString());

        if (cbPatientName.isChecked())
            PrefrenceData.getInstance().saveSearchPatientNameLast(edtPatientName.getText().toString());

        if (cbPatientBirthDate.isChecked())
            PrefrenceData.getInstance().saveSearchPatientBirthDateLast(edtPatientBirthDate.getText().toString());

        if (cbAccessionNumber.isChecked())
            PrefrenceData.getInstance().saveSearchAccessionNumberLast(edtAccessionNumber.getText().toString());

        if (cbStartDate.isChecked())
            PrefrenceData.getInstance().saveSearchStartDateLast(edtStartDate.getText().toString());

        if (cbEndDate.isChecked())
            PrefrenceData.getInstance().saveSearchEndDateLast(edtEndDate.getText().toString());

        if (cbModality.isChecked())
            PrefrenceData.getInstance().saveSearchModalityLast("US");
        else
            PrefrenceData.getInstance().saveSearchModalityLast("ALL");

    }

    /**
     * Connects to the last server on a worker thread after a 10 ms post. The result lands in
     * Init_Server_Result and the header is redrawn on the main thread in both outcomes; only on
     * success, with initLayout true and fast mode on, does the search panel open on its own.
     */
    private void InitDICOMSCU(final boolean initLayout) {
        setProgressDlgVisibility(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        // Cleared before the attempt, so a skipped connect reads as not connected.
                        Init_Server_Result = 0;
                        // An IP of zero or one characters skips the connect and leaves the result
                        // 0; the saved port text is parsed to an int.
                        if (PrefrenceData.getInstance().getIPLast().length() > 1)//a last server is set: connect
                            Init_Server_Result = DeviceConnActivity.uniqueProbe.resetDICOMSCU(PrefrenceData.getInstance().getIPLast(), Integer.valueOf(PrefrenceData.getInstance().getPortLast()), PrefrenceData.getInstance().getRemoteAETitleLast(), PrefrenceData.getInstance().getLocalAETitleLast());
                        // Only exactly 1 is treated as success here; other values show the code
                        // and the probe's last error in a long toast.
                        if (Init_Server_Result == 1) {
                            WorklistActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressDlgVisibility(false);
                                    showToast(getString(R.string.scu_init_server_success), Toast.LENGTH_SHORT);
                                    UpdateLastServerTableUI();
                                    if (initLayout && toggleFastDICOM)
                                        showPanelSearch(false);


                                }
                            });
                        } else {
                            WorklistActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressDlgVisibility(false);
                                    showToast(getString(R.string.scu_init_server_fail) + "(" + Init_Server_Result + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_LONG);
                                    UpdateLastServerTableUI();
                                }
                            });
                        }


                    }
                }.start();
            }
        }, 10);

    }

    /**
     * Closes through the static Probe call only when the shared probe exists, then resets the
     * result to 0 and redraws the header as not connected.
     */
    private void CloseDICOMSCU() {
        if (DeviceConnActivity.uniqueProbe != null) {
            Probe.closeDICOMSCU();
            Init_Server_Result = 0;
            UpdateLastServerTableUI();
        }
    }

    /**
     * Runs the worklist query with the search dialog's criteria on a worker thread. A positive
     * return is taken as the record count: the master list is cleared and refilled with that many
     * records, then shown on the main thread. Zero or below shows an error, with -7 named as no
     * patient found.
     */
    private void DownloadWorklist() {

        // Giving the adapter a copy first means it no longer shares the master list that the
        // worker thread clears and refills.
        mMemberAdapter.refreshView(cWorklistPatientMemberList);
        setProgressDlgVisibility(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        // Builds the seven query slots from the dialog's boxes right before
                        // sending.
                        getCheckedBoxContentforQuery();

                        final int responseStatus = DeviceConnActivity.uniqueProbe.sendFINDRequest(queryCondition);
                        if (responseStatus >= 1)
                        {

                            // Cleared before adding, so each record's index equals its result row,
                            // which AddWorklistDataToWorklistPatientMemberList relies on.
                            ClearWorklistPatientMemberList();//init
                            for (int i = 0; i < responseStatus; i++) {
                                AddWorklistDataToWorklistPatientMemberList(i);
                            }

                            WorklistActivity.this.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // On the main thread the adapter gets a fresh copy
                                                                        // of the refilled list and the toast reports the
                                                                        // record count.
                                                                        mMemberAdapter.refreshView(cWorklistPatientMemberList);
                                                                        setProgressDlgVisibility(false);

                                                                        String Records = Integer.toString(responseStatus);
                                                                        showToast(getString(R.string.scu_get_worklist_data_success1) + " " + Records + " " + getString(R.string.scu_get_worklist_data_success2), Toast.LENGTH_SHORT);

                                                                    }
                                                                }
                            );
                        } else {
                            WorklistActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressDlgVisibility(false);
                                    if (responseStatus == -7) {//-7: no patient data found
                                        showToast(getString(R.string.scu_get_worklist_data_fail) + "(" + responseStatus + " NO_PATIENT_INFO_FOUND)", Toast.LENGTH_SHORT);
                                    } else {
                                        showToast(getString(R.string.scu_get_worklist_data_fail) + "(" + responseStatus + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_SHORT);
                                    }

                                }
                            });


                        }

                    }
                }.start();
            }
        }, 10);

    }


    /**
     * Shows or hides the shared progress dialog on the main thread, creating it on the first show.
     * A hide request with no dialog returns at once; the dialog cannot be cancelled by the user.
     */
    private void setProgressDlgVisibility(final boolean show) {
        if (progressDialog == null)
            if (show) {
                progressDialog = new Dialog(this, R.style.CustomProgressDialog);
                progressDialog.setContentView(R.layout.progress_dialog);
                Window window = progressDialog.getWindow();
                window.getAttributes().gravity = Gravity.CENTER;
                progressDialog.setCancelable(false);
            } else return;
        // The change is handed to the main thread through runOnUiThread, so the worker threads
        // here can call this method too.
        new Thread() {
            public void run() {
                WorklistActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            progressDialog.show();
                        } else {
                            progressDialog.hide();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Dismisses and drops the dialog; the next show builds a new one.
     */
    private void dissmissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Fills queryCondition: 0 PatientID, 1 PatientName, 2 PatientBirthDate, 3 AccessionNumber, 4 StartDate, 5 EndDate, 6 Modality
    private void getCheckedBoxContentforQuery() {
        // A checked box with text fills its slot; a checked box with empty text leaves the slot's
        // previous value; an unchecked box empties both the field and the slot.
        if (cbPatientID.isChecked()) {
            if (edtPatientID.length() != 0) {
                queryCondition[0] = edtPatientID.getText().toString();
            }
        } else {
            edtPatientID.setText("");
            queryCondition[0] = "";
        }

        if (cbPatientName.isChecked()) {
            if (edtPatientName.length() != 0) {
                queryCondition[1] = edtPatientName.getText().toString();
            }
        } else {
            edtPatientName.setText("");
            queryCondition[1] = "";
        }

        if (cbPatientBirthDate.isChecked()) {
            if (edtPatientBirthDate.length() != 0) {
                queryCondition[2] = edtPatientBirthDate.getText().toString();
            }
        } else {
            edtPatientBirthDate.setText("");
            queryCondition[2] = "";
        }

        if (cbAccessionNumber.isChecked()) {
            if (edtAccessionNumber.length() != 0) {
                queryCondition[3] = edtAccessionNumber.getText().toString();
            }
        } else {
            edtAccessionNumber.setText("");
            queryCondition[3] = "";
        }

        if (cbStartDate.isChecked()) {
            if (edtStartDate.length() != 0) {
                queryCondition[4] = edtStartDate.getText().toString();
            }
        } else {
            edtStartDate.setText("");
            queryCondition[4] = "";
        }

        if (cbEndDate.isChecked()) {
            if (edtEndDate.length() != 0) {
                queryCondition[5] = edtEndDate.getText().toString();
            }
        } else {
            edtEndDate.setText("");
            queryCondition[5] = "";
        }

        // The modality slot takes "US" when checked and "" otherwise.
        if (cbModality.isChecked())
            queryCondition[6] = "US";
        else
            queryCondition[6] = "";
    }

    //------------------------------------------------------------------------------------------------------
    // cWorklistPatientMemberList
    //------------------------------------------------------------------------------------------------------
    private List<WorklistPatientMemberList> initWorklistPatientMemberList() {
        // Starts empty; it is filled by a query or by the saved-record reload.
        List<WorklistPatientMemberList> cworklistElement = new ArrayList<>();
        return cworklistElement;
    }

    /**
     * Appends a blank record and fills it with the 18 fields fetched by id for result row
     * position; the list must already hold exactly position records so the new one lands at that
     * index.
     */
    private void AddWorklistDataToWorklistPatientMemberList(int position) {
        // The constructor takes an id of 0 and 18 empty strings; every field is then set from
        // getWorkList.
        cWorklistPatientMemberList.add(new WorklistPatientMemberList(0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""));

        cWorklistPatientMemberList.get(position).setId(position);
        cWorklistPatientMemberList.get(position).setPatientID(DeviceConnActivity.uniqueProbe.getWorkList(ID_PatientID, position));
        cWorklistPatientMemberList.get(position).setPatientSex(DeviceConnActivity.uniqueProbe.getWorkList(ID_PatientSex, position));
        cWorklistPatientMemberList.get(position).setPatientName(DeviceConnActivity.uniqueProbe.getWorkList(ID_PatientName, position));
        cWorklistPatientMemberList.get(position).setPatientBirthDate(DeviceConnActivity.uniqueProbe.getWorkList(ID_PatientBirthDate, position));
        cWorklistPatientMemberList.get(position).setScheduledPerformingPhysicianName(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledPerformingPhysicianName, position));
        cWorklistPatientMemberList.get(position).setReferringPhysicianName(DeviceConnActivity.uniqueProbe.getWorkList(ID_ReferringPhysicianName, position));
        cWorklistPatientMemberList.get(position).setReferringRecord(DeviceConnActivity.uniqueProbe.getWorkList(ID_ReferringRecord, position));
        cWorklistPatientMemberList.get(position).setAccessionNumber(DeviceConnActivity.uniqueProbe.getWorkList(ID_AccessionNumber, position));
        cWorklistPatientMemberList.get(position).setIndication(DeviceConnActivity.uniqueProbe.getWorkList(ID_Indication, position));
        cWorklistPatientMemberList.get(position).setStudyDescription(DeviceConnActivity.uniqueProbe.getWorkList(ID_StudyDescription, position));
        cWorklistPatientMemberList.get(position).setScheduledStationName(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledStationName, position));
        cWorklistPatientMemberList.get(position).setScheduledProcedureStepStartDate(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledProcedureStepStartDate, position));
        cWorklistPatientMemberList.get(position).setScheduledProcedureStepEndDate(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledProcedureStepEndDate, position));
        cWorklistPatientMemberList.get(position).setScheduledProcedureStepStartTime(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledProcedureStepStartTime, position));
        cWorklistPatientMemberList.get(position).setScheduledProcedureStepEndTime(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledProcedureStepEndTime, position));
        cWorklistPatientMemberList.get(position).setStudyInstanceUID(DeviceConnActivity.uniqueProbe.getWorkList(ID_StudyInstanceUID, position));
        cWorklistPatientMemberList.get(position).setStudyID(DeviceConnActivity.uniqueProbe.getWorkList(ID_StudyID, position));
        cWorklistPatientMemberList.get(position).setSpecificCharacterSet(DeviceConnActivity.uniqueProbe.getWorkList(ID_SpecificCharacterSet, position));
    }

    /**
     * Empties the master list in place, so the adapter sees the change only while it still shares
     * this object.
     */
    private void ClearWorklistPatientMemberList() {
        cWorklistPatientMemberList.clear();
    }

    /**
     * Writes every record of the master list to the downloaded-member keys, one key per field. All
     * 19 keys are cleared first, so an empty list leaves them cleared and the next non-new open
     * restores nothing.
     */
    private void SaveDownloadedWorkListMember() {
        int i;
        int total = cWorklistPatientMemberList.size();

        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_sex");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_birth_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_performing_physician_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("referring_physician_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("referring_record");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("accession_number");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("indication");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_description");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_station_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_start_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_end_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_start_time");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_end_time");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_instance_uid");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("specific_character_set");

        if (total > 0) {
            for (i = 0; i < total; i++)
            {
                // The id is saved as text and parsed back with Integer.valueOf when restored.
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(Integer.toString(cWorklistPatientMemberList.get(i).getId()), "id");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getPatientID(), "patient_id");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getPatientSex(), "patient_sex");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getPatientName(), "patient_name");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getPatientBirthDate(), "patient_birth_date");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledPerformingPhysicianName(), "scheduled_performing_physician_name");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getReferringPhysicianName(), "referring_physician_name");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getReferringRecord(), "referring_record");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getAccessionNumber(), "accession_number");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getIndication(), "indication");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getStudyDescription(), "study_description");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledStationName(), "scheduled_station_name");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledProcedureStepStartDate(), "scheduled_procedure_step_start_date");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledProcedureStepEndDate(), "scheduled_procedure_step_end_date");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledProcedureStepStartTime(), "scheduled_procedure_step_start_time");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledProcedureStepEndTime(), "scheduled_procedure_step_end_time");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getStudyInstanceUID(), "study_instance_uid");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getStudyID(), "study_id");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getSpecificCharacterSet(), "specific_character_set");
            }
        }
    }

    // Layout-Table usage
    private void InitAddLastWorklistDataToWorklistPatientMemberList() {
        // Restores the saved records when the id key holds something other than empty or a single
        // space. Each key is split on ",," and entries at the same index form one record; a single
        // space stands for an empty value. Example: ids "0,,1" give two records with ids 0 and 1.
        if (PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("id").length() >0 && !PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("id").equals(" ")) {
            String[] ID = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("id").split(",,");
            String[] Patient_ID = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("patient_id").split(",,");
            String[] Patient_Sex = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("patient_sex").split(",,");
            String[] Patient_Name = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("patient_name").split(",,");
            String[] Patient_Birthday = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("patient_birth_date").split(",,");
            String[] Scheduled_Performing_Physician_Name = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_performing_physician_name").split(",,");
            String[] Referring_Physician_Name = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("referring_physician_name").split(",,");
            String[] Referring_Record = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("referring_record").split(",,");
            String[] Accession_Number = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("accession_number").split(",,");
            String[] Indication = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("indication").split(",,");
            String[] Study_Description = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("study_description").split(",,");
            String[] Scheduled_Station_Name = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_station_name").split(",,");
            String[] Scheduled_Procedure_Step_Start_Date = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_start_date").split(",,");
            String[] Scheduled_Procedure_Step_End_Date = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_end_date").split(",,");
            String[] Scheduled_Procedure_Step_Start_Time = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_start_time").split(",,");
            String[] Scheduled_Procedure_Step_End_Time = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_end_time").split(",,");
            String[] Study_Instance_UID = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("study_instance_uid").split(",,");
            String[] Study_ID = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("study_id").split(",,");
            String[] Specific_Character_Set = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("specific_character_set").split(",,");

            int total = ID.length;
            int i;
            // The master list is cleared before the refill, so restoring never duplicates records.
            ClearWorklistPatientMemberList();//init, clear first
            if (total > 0 ) {
                for (i = 0; i < total; i++) {
                    cWorklistPatientMemberList.add(new WorklistPatientMemberList(0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""));
                    cWorklistPatientMemberList.get(i).setId(Integer.valueOf(ID[i]));
                    cWorklistPatientMemberList.get(i).setPatientID(Patient_ID[i].equals(" ") ? "" : Patient_ID[i]);
                    cWorklistPatientMemberList.get(i).setPatientSex(Patient_Sex[i].equals(" ") ? "" : Patient_Sex[i]);
                    cWorklistPatientMemberList.get(i).setPatientName(Patient_Name[i].equals(" ") ? "" : Patient_Name[i]);
                    cWorklistPatientMemberList.get(i).setPatientBirthDate(Patient_Birthday[i].equals(" ") ? "" : Patient_Birthday[i]);
                    cWorklistPatientMemberList.get(i).setScheduledPerformingPhysicianName(Scheduled_Performing_Physician_Name[i].equals(" ") ? "" : Scheduled_Performing_Physician_Name[i]);
                    cWorklistPatientMemberList.get(i).setReferringPhysicianName(Referring_Physician_Name[i].equals(" ") ? "" : Referring_Physician_Name[i]);
                    cWorklistPatientMemberList.get(i).setReferringRecord(Referring_Record[i].equals(" ") ? "" : Referring_Record[i]);
                    cWorklistPatientMemberList.get(i).setAccessionNumber(Accession_Number[i].equals(" ") ? "" : Accession_Number[i]);
                    cWorklistPatientMemberList.get(i).setIndication(Indication[i].equals(" ") ? "" : Indication[i]);
                    cWorklistPatientMemberList.get(i).setStudyDescription(Study_Description[i].equals(" ") ? "" : Study_Description[i]);
                    cWorklistPatientMemberList.get(i).setScheduledStationName(Scheduled_Station_Name[i].equals(" ") ? "" : Scheduled_Station_Name[i]);
                    cWorklistPatientMemberList.get(i).setScheduledProcedureStepStartDate(Scheduled_Procedure_Step_Start_Date[i].equals(" ") ? "" : Scheduled_Procedure_Step_Start_Date[i]);
                    cWorklistPatientMemberList.get(i).setScheduledProcedureStepEndDate(Scheduled_Procedure_Step_End_Date[i].equals(" ") ? "" : Scheduled_Procedure_Step_End_Date[i]);
                    cWorklistPatientMemberList.get(i).setScheduledProcedureStepStartTime(Scheduled_Procedure_Step_Start_Time[i].equals(" ") ? "" : Scheduled_Procedure_Step_Start_Time[i]);
                    cWorklistPatientMemberList.get(i).setScheduledProcedureStepEndTime(Scheduled_Procedure_Step_End_Time[i].equals(" ") ? "" : Scheduled_Procedure_Step_End_Time[i]);
                    cWorklistPatientMemberList.get(i).setStudyInstanceUID(Study_Instance_UID[i].equals(" ") ? "" : Study_Instance_UID[i]);
                    cWorklistPatientMemberList.get(i).setStudyID(Study_ID[i].equals(" ") ? "" : Study_ID[i]);
                    cWorklistPatientMemberList.get(i).setSpecificCharacterSet(Specific_Character_Set[i].equals(" ") ? "" : Specific_Character_Set[i]);
                }
                // notifyDataSetChanged is enough here because, when called from onCreate, the
                // adapter still holds the master list itself.
                mMemberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the same 19 downloaded-member keys as SaveDownloadedWorkListMember without writing
     * new values.
     */
    private void CleanLastWorklistDataToWorklistPatientMemberList() {

        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_sex");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_birth_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_performing_physician_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("referring_physician_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("referring_record");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("accession_number");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("indication");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_description");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_station_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_start_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_end_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_start_time");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_end_time");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_instance_uid");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("specific_character_set");
    }

    /**
     * Stores one record under the 19 _last keys, clearing each first, so only the most recent tap
     * is kept.
     */
    private void SaveLastWorklistPatientMember(WorklistPatientMemberList worklistElement)
    {
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("id_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("patient_id_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("patient_sex_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("patient_name_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("patient_birth_date_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_performing_physician_name_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("referring_physician_name_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("referring_record_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("accession_number_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("indication_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("study_description_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_station_name_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_procedure_step_start_date_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_procedure_step_end_date_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_procedure_step_start_time_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_procedure_step_end_time_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("study_instance_uid_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("study_id_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("specific_character_set_last");


        // The id is saved as text; the other 18 fields are saved as the record holds them.
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(Integer.toString(worklistElement.getId()), "id_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getPatientID(), "patient_id_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getPatientSex(), "patient_sex_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getPatientName(), "patient_name_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getPatientBirthDate(), "patient_birth_date_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getScheduledPerformingPhysicianName(), "scheduled_performing_physician_name_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getReferringPhysicianName(), "referring_physician_name_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getReferringRecord(), "referring_record_last");

        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getAccessionNumber(), "accession_number_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getIndication(), "indication_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getStudyDescription(), "study_description_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getScheduledStationName(), "scheduled_station_name_last");

        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getScheduledProcedureStepStartDate(), "scheduled_procedure_step_start_date_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getScheduledProcedureStepEndDate(), "scheduled_procedure_step_end_date_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getScheduledProcedureStepStartTime(), "scheduled_procedure_step_start_time_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getScheduledProcedureStepEndTime(), "scheduled_procedure_step_end_time_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getStudyInstanceUID(), "study_instance_uid_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getStudyID(), "study_id_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistElement.getSpecificCharacterSet(), "specific_character_set_last");

    }


    /**
     * Starts the barcode scanner activity through ZXing's IntentIntegrator; its result comes back
     * through onActivityResult.
     */
    void qrScan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);//選擇要掃描的類型
        integrator.setPrompt(getString(R.string.about_company));//中間顯示字眼
        integrator.setCameraId(0);//預設為後鏡頭
        integrator.setBeepEnabled(true);//啟用,有嗶聲
        integrator.setBarcodeImageEnabled(false);//不產生條碼圖片
        /**這行就是開始掃描啦**/
        integrator.initiateScan();
    }

    /**
     * Handles the scanner's result. A request that is not the scanner's goes to the default
     * handling; a cancelled scan sets qrCodeBack; otherwise the contents go into every checked
     * field and, in fast mode, start a download and close the dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for other request codes, which fall through to super.
        if (scanResult != null) {
            // No contents means the scanner returned without a code; qrCodeBack then blocks the
            // fast-mode download until Download or Cancel resets it.
            if (scanResult.getContents() == null) {
                Log.d("LesonoDEBUG", "result.getContents() == null");
                qrCodeBack = true;
                return;
            }
            // The checkbox and field references are those of the most recent search dialog.
            if (cbPatientID.isChecked())
                edtPatientID.setText(scanResult.getContents());
            if (cbPatientName.isChecked())
                edtPatientName.setText(scanResult.getContents());
            if (cbPatientBirthDate.isChecked())
                edtPatientBirthDate.setText(scanResult.getContents());
            if (cbAccessionNumber.isChecked())
                edtAccessionNumber.setText(scanResult.getContents());
            if (cbStartDate.isChecked())
                edtStartDate.setText(scanResult.getContents());
            if (cbEndDate.isChecked())
                edtEndDate.setText(scanResult.getContents());
            // Fast mode downloads straight away, without the Download button's empty-field checks.
            if (toggleFastDICOM && !qrCodeBack) {
                DownloadWorklist();
                if (dialogSearch != null) dialogSearch.dismiss();
            }


        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    // Current date as yyyyMMdd, built from the saved MM?dd?yyyy date
    private String GetCurrentDate() {
        // The date text is read back with getNewDate after Utils.saveImageTimeDate receives the
        // current time, then the part from index 6 is moved in front of the first two and the two
        // at index 3. Example: "ab/cd/efgh" becomes "efgh" + "ab" + "cd", that is "efghabcd".
        long timemills = System.currentTimeMillis();
        Utils.saveImageTimeDate(timemills);
        String strStartDate = PrefrenceData.getInstance().getNewDate();
        String strAPIDate = strStartDate.substring(6) + strStartDate.substring(0, 2) + strStartDate.substring(3, 5);

        return strAPIDate;
    }

    /**
     * Every message in this screen goes through CommonUtils.showToast with this activity as the
     * context.
     */
    private void showToast(final String text, final int duration) {
        CommonUtils.showToast(this, text, duration);

    }


    /**
     * Draws one row per record with name, start date, patient id, birth date, accession number and
     * start time.
     */
    private class MemberAdapter extends BaseAdapter {//Layout-Worklist(List) 配置

        Context context;
        List<WorklistPatientMemberList> memberList;


        /**
         * Keeps the list it is given without copying; refreshView later swaps in a copy.
         */
        MemberAdapter(Context context, List<WorklistPatientMemberList> memberList) {
            this.context = context;
            this.memberList = memberList;


        }

        @Override
        public int getCount() {
            return memberList.size();
        }

        @Override
        public Object getItem(int position) {
            return memberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the record ids, which match row positions after a query.
            return memberList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no recycled view to reuse; every field is set
            // below, so no text carries over from a recycled row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_worklist_list, parent, false);
            }
            final WorklistPatientMemberList model = memberList.get(position);
            TextView txv_var;

            txv_var = (TextView) convertView.findViewById(R.id.txvWrklistName);//name
            if (model.getPatientName().length() > 0)
                txv_var.setText(model.getPatientName());
            else
                txv_var.setText("");

            txv_var = (TextView) convertView.findViewById(R.id.txvWrklistStartDate);//start date
            // A value of "0" is shown as blank for every field except the name; an empty name is
            // shown as blank too.
            if (!model.getScheduledProcedureStepStartDate().equals("0"))
                txv_var.setText(model.getScheduledProcedureStepStartDate());
            else
                txv_var.setText("");

            txv_var = (TextView) convertView.findViewById(R.id.edtPatientIDTitle);//配置所有下方key contents
            if (!model.getPatientID().equals("0"))
                txv_var.setText(model.getPatientID());
            else
                txv_var.setText("");

            txv_var = (TextView) convertView.findViewById(R.id.edtDOBTitle);
            if (!model.getPatientBirthDate().equals("0"))
                txv_var.setText(model.getPatientBirthDate());
            else
                txv_var.setText("");

            txv_var = (TextView) convertView.findViewById(R.id.edtAccessionNumberTitle);
            if (!model.getAccessionNumber().equals("0"))
                txv_var.setText(model.getAccessionNumber());
            else
                txv_var.setText("");

            txv_var = (TextView) convertView.findViewById(R.id.edtStartTimeTitle);//time
            if (!model.getScheduledProcedureStepStartTime().equals("0"))
                txv_var.setText(model.getScheduledProcedureStepStartTime());
            else
                txv_var.setText("");

            return convertView;
        }

        /**
         * Copies the given list so later changes to the caller's list do not reach the screen
         * until the next refresh.
         */
        public void refreshView(List<WorklistPatientMemberList> newList) {
            this.memberList = new ArrayList<>(newList);
            this.notifyDataSetChanged();
        }

    }

}
