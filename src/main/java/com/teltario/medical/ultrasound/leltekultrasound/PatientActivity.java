/*
 * Edits the patient record used for the current scan, or one record picked for re-edit, in a form
 * backed by PatientInfo. onStart fills the form from the stored record. It then applies the last
 * worklist selection when WorklistActivity has flagged one, and applies a pending barcode result
 * after a short delay. Saving checks the MRN and last name, renames the stored file paths when
 * identifying fields change, converts the birthday to its stored layout and writes the record back
 * under the same id. Worklist download leaves the probe Wi-Fi first when it is connected, then
 * opens WorklistActivity. Back navigation either finishes or restarts DeviceConnActivity,
 * depending on the launch extras and the SSID recorded in onCreate.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.Utils;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.GlobalParamInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.WifiControl;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.bradatra.leltekultrasound.LelJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for back, save and both worklist-download views (see loadLayout).
 * All other views get anonymous listeners. The activity state below ties onCreate, onStart,
 * onActivityResult and the save path together.
 */
public class PatientActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView imgBack;
    private ImageView imgMrnErr;
    private ImageView imgLastNameErr;
    private ImageView imgSave;
    private ImageView DicomWorklistDownload;
    private Spinner spnSex;
    private ArrayAdapter<CharSequence> arrAdapSpn;
    private EditText edtMrn;
    private EditText edtLastName;
    private EditText edtFirstName;
    private EditText edtMiddleName;
    private EditText edtBirthday;
    private EditText edtPerformBy;
    private CheckBox cbDetailedForm;
    //Detailed Form fields
    private EditText edtReferringPhysician;
    private EditText edtReferringRecord;
    private EditText edtStationName;
    private EditText edtInstitutionName;
    private EditText edtScheduledStationName;
    private EditText edtFullName;
    private EditText edtStudyInstanceUID;
    private EditText edtStudyID;
    private EditText edtSpecificCharacterSet;
    private EditText edtAccession_no;
    private EditText edtIndication;
    private EditText edtStudyDescription;
    private LinearLayout mReferringPhysician;
    private LinearLayout mReferringRecording;
    private LinearLayout mStationName;
    private LinearLayout mStudyDescription;
    private LinearLayout mAccessionNumber;
    private ImageView imgBarcodeMRN;
    private ImageView imgBarcodeAccessionNumber;
    private Toast mToast = null;
    private boolean isDetailedForm = false;
    /**
     * Sent to WorklistActivity as the "NewWrklistdata" extra. It is set true under FAST_DICOM,
     * otherwise from the radio choice in the download dialog. If neither radio is checked, it
     * keeps its previous value.
     */
    boolean isNewWrklistdata = false;
    private SharedPreferences prefs;
    private RadioButton radLastWrklistData;
    private RadioButton radNewWrklistData;
    /**
     * Rebuilt on every birthday click. It only holds the most recent picker.
     */
    DatePickerDialog datepicker;
    /**
     * Created on the first request to show it. clearProgressDlg dismisses it but keeps the
     * reference, so later shows reuse the same Dialog.
     */
    private Dialog progressDialog = null;
    /**
     * Created with the activity, so the delayed worklist (4000 ms) and barcode (1000 ms) tasks run
     * on the main looper.
     */
    private Handler mHandler = new Handler();
    /**
     * From the "Download_Worklist" extra. It only controls whether the two download views are
     * visible; they stay clickable either way.
     */
    private boolean bDownload_Worklist_Show = false;
    /**
     * SSID seen at onCreate if it contains either configured probe name, else empty. Back
     * navigation reads this snapshot, not the live connection.
     */
    private String Re_SSID = "";
    /**
     * Set just before being put into the DeviceConnActivity extras. It only matters on that route.
     */
    private boolean bForce_Connect_SSID = false;
    private boolean bFrom_MainActivity2 = false;
    /**
     * Record id used only when bFrom_ReEdit is true; otherwise every load and save uses
     * CurrentPatientInfo.getPatientId().
     */
    private long reedit_patient_id = 0;
    private boolean bFrom_ReEdit = false;
    private TextView txvWorklistDownload;
    /**
     * The curr/new name and MRN strings are filled only inside savePatientInfo. They compare the
     * stored identity with the form before any path is renamed.
     */
    private String currFirstName = "";
    private String newFirstName = "";
    private String currMiddleName = "";
    private String newMiddleName = "";
    private String currLastName = "";
    private String newLastName = "";
    private String currMrn = "";
    private String newMrn = "";
    /**
     * Comma-split copies of the four stored path strings, rebuilt on each save that changes the
     * patient's identity.
     */
    private ArrayList<String> currPathList;
    private ArrayList<String> currPwInfoList;
    private ArrayList<String> currReviewReEditImageList;
    private ArrayList<String> currReviewReEditInfoList;
    /**
     * Set to MRN or ACCESSION_NUM just before a scan starts, so the onStart that follows the
     * scanner screen skips reloading from the database. onStart resets it to NONE.
     */
    private int  edtBarCodeNum = 0;
    /**
     * MRN and ACCESSION_NUM also serve as the scanner request code and as the qrScanResult_target
     * values that setQrResult switches on.
     */
    private final int MRN = 0x0001;
    private final int ACCESSION_NUM = 0x0002;
    private final int  NONE = 0;
    // -2: no pending scan result, -1: scan started
    private int qrScanResult_target = -2;
    /**
     * Scanned text kept until onStart hands it to setQrResult. It is cleared when a new scan
     * starts.
     */
    private String qrScanResult_str = "";

    /**
     * Order matters here: views are found and filters set first, then listeners are attached in
     * loadLayout. Field contents come later, in onStart, so they are reloaded each time the screen
     * returns to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);

        // Missing keys read as false or 0 from Bundle, so a partial extras set behaves like the
        // no-extras branch for those keys.
        Bundle b = getIntent().getExtras();
        if(b!=null) {
            bDownload_Worklist_Show = b.getBoolean("Download_Worklist");
            bFrom_MainActivity2 = b.getBoolean("From_MainActivity2");
            reedit_patient_id = b.getLong("REEDIT_PATIENT_ID");
            bFrom_ReEdit = b.getBoolean("FROM_RE_EDIT");
        } else {
            bDownload_Worklist_Show = false;
            bFrom_MainActivity2 = false;
            bFrom_ReEdit = false;
            reedit_patient_id = 0;
        }
        Log.d(getString(R.string.log_tag), "Re-Edit PI " + "reedit_patient_id:" + reedit_patient_id);
        Log.d(getString(R.string.log_tag), "Re-Edit PI " + "bFrom_ReEdit:" + bFrom_ReEdit);
        Log.d(getString(R.string.log_tag), "Re-Edit PI " + "bDownload_Worklist_Show:" + bDownload_Worklist_Show);
        Log.d(getString(R.string.log_tag), "Re-Edit PI " + "bFrom_MainActivity2:" + bFrom_MainActivity2);

        // A device whose SSID holds neither probe name leaves Re_SSID empty. Back navigation then
        // skips the reconnect route.
        if(WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name1)) ||
                WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name2)))
            Re_SSID = WifiControl.getConnectedSSID();
        else
            Re_SSID = "";

        //Forbidden characters are:  '/,;'

        InputFilter ignore = new InputFilter() {
            // Rejects the whole inserted chunk if it holds any of / , ;. Typing "a/" drops only
            // the slash keystroke, but pasting "12/34" inserts nothing at all. Returning null
            // keeps the input unchanged.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pat = Pattern.compile("[/,;]");
                if (pat.matcher(source.toString()).find()) {
                    return "";
                }
                return null;
            }
        };

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgSave = (ImageView) findViewById(R.id.imgSave);

        edtMrn = (EditText) findViewById(R.id.edtMrn);
        // setFilters replaces any filters already on the view, so each of the four identity fields
        // ends up with only this one.
        edtMrn.setFilters(new InputFilter[] { ignore });

        edtLastName = (EditText) findViewById(R.id.edtLastName);
        edtLastName.setFilters(new InputFilter[] { ignore });
        edtFirstName = (EditText) findViewById(R.id.edtFirstName);
        edtFirstName.setFilters(new InputFilter[] { ignore });
        edtMiddleName = (EditText) findViewById(R.id.edtMiddleName);
        edtMiddleName.setFilters(new InputFilter[] { ignore });

        edtBirthday = (EditText) findViewById(R.id.edtBirthday);
        // TYPE_NULL keeps the soft keyboard away, so the birthday changes only through the date
        // picker or code.
        edtBirthday.setInputType(InputType.TYPE_NULL);
        edtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not on the date already in the field.
                final Calendar c = Calendar.getInstance();

                int mDay = c.get(Calendar.DAY_OF_MONTH);
                int mMonth = c.get(Calendar.MONTH);
                int mYear = c.get(Calendar.YEAR);
                // date picker dialog
                datepicker = new DatePickerDialog(PatientActivity.this, R.style.MySpinnerDatePickerStyle,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // monthOfYear is zero-based, hence the +1. For 5 February 2020,
                                // monthOfYear=1 gives "02", day "05", year "2020", so the field
                                // shows "20200205".
                                String mon = String.format(Locale.ENGLISH, "%02d", (monthOfYear + 1));
                                String day = String.format(Locale.ENGLISH, "%02d", dayOfMonth);
                                String yr = String.format(Locale.ENGLISH, "%04d", year);
                                edtBirthday.setText(yr + mon + day);
                            }
                        }, mYear, mMonth, mDay);
                // Shows only the spinner-style picker. setCancelable(false) below means it closes
                // only through its own buttons.
                datepicker.getDatePicker().setCalendarViewShown(false);
                datepicker.setCancelable(false);
                datepicker.show();
            }
        });

        edtPerformBy = (EditText) findViewById(R.id.edtPerform);
        edtReferringPhysician = (EditText) findViewById(R.id.edtReferringPhysician);
        edtReferringRecord = (EditText) findViewById(R.id.edtReferringRecord);
        edtAccession_no = (EditText) findViewById(R.id.edtAccession_no);
        edtIndication = (EditText) findViewById(R.id.edtIndication);
        edtStudyDescription = (EditText) findViewById(R.id.edtStudyDescription);
        edtScheduledStationName = (EditText) findViewById(R.id.edtScheduledStationName);
        edtStationName = (EditText) findViewById(R.id.edtStationName);
        edtInstitutionName = (EditText) findViewById(R.id.edtInstitutionName);
        edtFullName = (EditText) findViewById(R.id.edtFullName);
        edtStudyInstanceUID = (EditText) findViewById(R.id.edtStudyInstanceUID);
        edtStudyID = (EditText) findViewById(R.id.edtStudyID);
        edtSpecificCharacterSet = (EditText) findViewById(R.id.edtSpecificCharacterSet);

        imgMrnErr = (ImageView) findViewById(R.id.mrn_err);
        imgLastNameErr = (ImageView) findViewById(R.id.lastName_err);

        txvWorklistDownload = (TextView)findViewById(R.id.txvWorklistDownload);
        DicomWorklistDownload = (ImageView)findViewById(R.id.DicomWorklistDownload);
        // INVISIBLE rather than GONE keeps the space these views take in the layout.
        if(bDownload_Worklist_Show) {
            txvWorklistDownload.setVisibility(View.VISIBLE);
            DicomWorklistDownload.setVisibility(View.VISIBLE);
        } else {
            txvWorklistDownload.setVisibility(View.INVISIBLE);
            DicomWorklistDownload.setVisibility(View.INVISIBLE);
        }

        spnSex = (Spinner) findViewById(R.id.spnSex);

        // Spinner positions 0, 1 and 2 are read as Male, Female and Other in onStart,
        // savePatientInfo and LoadLastWorklistPatientMember. Reordering spnSexList changes what
        // gets stored.
        arrAdapSpn = ArrayAdapter.createFromResource(this, R.array.spnSexList, android.R.layout.simple_spinner_item);
        arrAdapSpn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSex.setAdapter(arrAdapSpn);

        //Detailed Form CheckBox
        cbDetailedForm = (CheckBox) findViewById(R.id.cbDetailedForm);

        mReferringPhysician = (LinearLayout) findViewById(R.id.referringPhysician);
        mReferringRecording = (LinearLayout) findViewById(R.id.referringRecord);
        mStationName = (LinearLayout) findViewById(R.id.lytStationName);
        mStudyDescription = (LinearLayout) findViewById(R.id.studyDescription);
        imgBarcodeMRN = (ImageView)findViewById(R.id.imgBarcodeMRN);
        imgBarcodeMRN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edtBarCodeNum must be set before the scan, because the onStart that follows the
                // scanner screen reads it to skip the database reload.
                edtBarCodeNum = MRN;
                qrScan(MRN);
            }
        });
        imgBarcodeAccessionNumber = (ImageView)findViewById(R.id.imgBarcodeAccessionNumber);
        imgBarcodeAccessionNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtBarCodeNum = ACCESSION_NUM;
                qrScan(ACCESSION_NUM);
            }
        });
        // Watchers are attached here, before onStart calls setText, so the first load already sets
        // the MRN and last-name error icons to match the stored values.
        loadLayout();
        Brightness.setLelBrightnessMax(this);
    }

    /**
     * Method to easily display toasts
     *
     * @param msg
     */
    private void showToast(final String msg) {
        CommonUtils.showToast(this, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Runs on first show and on every return from WorklistActivity or the scanner. Its three steps
     * run in this order: reload from the database, then overlay the worklist selection, then queue
     * any barcode result.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onStart reloads all fields from the stored record, except on return from a QR scan.
        // Unsaved edits to the other fields are therefore replaced when returning from the
        // worklist screen.
        // While a scan is pending, no field is reloaded from the database. The fields keep their
        // values until setQrResult writes the scanned text. The flag is cleared here, so the next
        // onStart reloads all fields again.
        if(edtBarCodeNum == NONE) {
            PatientInfo patientInfo = new PatientInfo(getApplicationContext());
            // Re-edit mode reads the record passed in by id; otherwise it reads the current scan's
            // patient.
            PatientModel patientModel = patientInfo.getPatientInfo(bFrom_ReEdit ? reedit_patient_id : CurrentPatientInfo.getPatientId());

            edtMrn.setText(patientModel.get_MRN());
            edtAccession_no.setText(patientModel.get_accessionNumber());
            edtLastName.setText(patientModel.get_lastName());
            edtFirstName.setText(patientModel.get_firstName());
            edtMiddleName.setText(patientModel.get_middleName());
            // stored as MMDDYYYY, shown as YYYYMMDD
            if(patientModel.get_birthday().length()!=8)
                edtBirthday.setText(patientModel.get_birthday());
            else {
                String mon = patientModel.get_birthday().substring(0, 2);
                String day = patientModel.get_birthday().substring(2, 4);
                String yr = patientModel.get_birthday().substring(4, 8);
                edtBirthday.setText(yr+mon+day);
            }

            edtPerformBy.setText(patientModel.get_performedBy());
            // A stored value other than the three labels leaves the spinner where it was, which is
            // position 0 on first show.
            if (patientModel.get_sex().equals("Male")) {
                spnSex.setSelection(0);
            } else if (patientModel.get_sex().equals("Female")) {
                spnSex.setSelection(1);
            }else if (patientModel.get_sex().equals("Other")) {
                spnSex.setSelection(2);
            }
            arrAdapSpn.notifyDataSetChanged();

            //Detailed Form
            edtStationName.setText(patientModel.get_stationName());
            edtInstitutionName.setText(patientModel.get_institutionName());
            edtScheduledStationName.setText(patientModel.get_scheduledStationName());
            edtReferringPhysician.setText(patientModel.get_referring_physician_name());
            edtReferringRecord.setText(patientModel.get_referring_record());

            edtIndication.setText(patientModel.get_indication());
            edtStudyDescription.setText(patientModel.get_study_description());
            edtFullName.setText(patientModel.get_full_name());
            edtStudyInstanceUID.setText(patientModel.get_study_instance_uid());
            edtStudyID.setText(patientModel.get_study_id());
            edtSpecificCharacterSet.setText(patientModel.get_specific_character_set());
        } else {
            // Resets the skip, so the next onStart without a scan reloads every field.
            edtBarCodeNum = NONE; // If the Forground is changed during QR scan!
        }

        // This runs once after WorklistActivity has stored a new selection, because the flag is
        // cleared straight away. With FAST_DICOM on, the record is saved and the screen is left
        // with no further input. If MRN or last name is blank, validation stops the save and the
        // screen stays open.
        if (GlobalParamInfo.isUpdatedWorklistfromWroklistActivity) {
            // This runs after the database reload, so worklist values overwrite the stored ones in
            // the form. Station and institution are the exception: they are kept unless the
            // worklist marks them "true".
            LoadLastWorklistPatientMember();
            GlobalParamInfo.isUpdatedWorklistfromWroklistActivity = false;
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // validateInput shows its toast and returns false on a blank MRN or last name. Saving
            // and leaving both happen only when it passes.
            if(prefs.getBoolean("FAST_DICOM", false) && validateInput()) {
                savePatientInfo();
                // Takes the same route as a hardware back press, so the re-edit, probe-SSID and
                // MainActivity2 cases apply here too.
                this.onBackPressed();
            }
        }
        // Covers both a received result (target 1 or 2) and a scan that started but returned
        // nothing (target -1). In the second case setQrResult falls to its default branch and only
        // logs.
        if(qrScanResult_target > -2) {
            Runnable qrResultTask = new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // qrScanResult_target is read when the task runs, not when it is
                            // posted, and is reset to -2 so a later onStart does not apply it
                            // again.
                            setQrResult(qrScanResult_target, qrScanResult_str);
                            qrScanResult_target = -2;
                        }
                    });
                }
            };
            // The one-second delay lets the result be written after the activity has finished
            // coming back to the foreground.
            mHandler.postDelayed(qrResultTask, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }

    /**
     * Called once from onCreate. It wires the listeners that depend on views found there.
     */
    private void loadLayout() {
        imgBack.setOnClickListener(this);
        imgSave.setOnClickListener(this);
        txvWorklistDownload.setOnClickListener(this);
        DicomWorklistDownload.setOnClickListener(this);
        edtMrn.addTextChangedListener(mMrnWatcher);
        edtLastName.addTextChangedListener(mLastNameWatcher);
        spnSex.setOnItemSelectedListener(spnRegionOnItemSelected);

        //Detailed Form
        cbDetailedForm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only three groups are hidden or shown here. Hidden fields keep their text, and
                // savePatientInfo still writes every detailed field whether or not it is visible.
                if (isChecked) {
                    mReferringPhysician.setVisibility(View.VISIBLE);
                    mReferringRecording.setVisibility(View.VISIBLE);
                    mStationName.setVisibility(View.VISIBLE);
                } else {
                    mReferringPhysician.setVisibility(View.GONE);
                    mReferringRecording.setVisibility(View.GONE);
                    mStationName.setVisibility(View.GONE);
                }
            }
        });
    }
    private AdapterView.OnItemSelectedListener spnRegionOnItemSelected =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v,
                                           int position, long id) {

                    String value = parent.getSelectedItem().toString();
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            };

    /**
     * validate the MRN and last name
     *
     * @return
     */
    private boolean validateInput() {
        String mrn = edtMrn.getText().toString();
        String lastName = edtLastName.getText().toString();
        if (mrn.replaceAll("\\s", "").length() == 0) {
            showToast(getString(R.string.mrn_is_empty));
            return false;
        }
        if (lastName.replaceAll("\\s", "").length() == 0) {
            showToast(getString(R.string.lst_name_empty));
            return false;
        }
        return true;
    }

    /**
     * on back press
     */
    @Override
    public void onBackPressed() {
        if(bFrom_ReEdit) {
            Log.d(getString(R.string.log_tag), "Re-Edit PI " + "imgBack 0");
            finish();
        } else {
            if ((Re_SSID.contains(getString(R.string.ssid_name1)) || Re_SSID.contains(getString(R.string.ssid_name2))) && !bFrom_MainActivity2) {
                Log.d(getString(R.string.log_tag), "Re-Edit PI " + "imgBack 1");
                // set flags to restart DeviceConnActivity
                Intent intent = new Intent(this, DeviceConnActivity.class);
                // If set, this activity will become the start of a new task on this history stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The flag indicates that the current activity in the stack of
                // the called record will be destroyed before starting a new Activity
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle b = new Bundle();
                // DeviceConnActivity receives the SSID to rejoin and the force flag, which is set
                // true on this route only.
                b.putString("Re_SSID", Re_SSID);
                bForce_Connect_SSID = true;
                b.putBoolean("Force_Connect_SSID", bForce_Connect_SSID);
                intent.putExtras(b);
                startActivity(intent);
                this.finish();
            } else {
                if(bFrom_MainActivity2) {
                    Log.d(getString(R.string.log_tag), "Re-Edit PI " + "imgBack 2");
                    finish();
                } else {
                    Log.d(getString(R.string.log_tag), "Re-Edit PI " + "imgBack 3");
                    // set flags to restart DeviceConnActivity
                    Intent intent = new Intent(this, DeviceConnActivity.class);
                    // If set, this activity will become the start of a new task on this history stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The flag indicates that the current activity in the stack of
                    // the called record will be destroyed before starting a new Activity
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Without extras, DeviceConnActivity starts with no SSID to reconnect to.
                    startActivity(intent);
                    this.finish();
                }
            }
        }
    }
    /**
     * on click button event
     *
     * @param view
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.imgBack:
                // Same three routes and logging as onBackPressed. A change to one needs the same
                // change in the other.
                if(bFrom_ReEdit) {
                    Log.d(getString(R.string.log_tag), "Re-Edit PI " + "imgBack 0");
                    finish();
                } else {
                    if ((Re_SSID.contains(getString(R.string.ssid_name1)) || Re_SSID.contains(getString(R.string.ssid_name2))) && !bFrom_MainActivity2) {
                        Log.d(getString(R.string.log_tag), "Re-Edit PI " + "imgBack 1");
                        // set flags to restart DeviceConnActivity
                        Intent intent = new Intent(this, DeviceConnActivity.class);
                        // If set, this activity will become the start of a new task on this history stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The flag indicates that the current activity in the stack of
                        // the called record will be destroyed before starting a new Activity
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Bundle b = new Bundle();
                        b.putString("Re_SSID", Re_SSID);
                        bForce_Connect_SSID = true;
                        b.putBoolean("Force_Connect_SSID", bForce_Connect_SSID);
                        intent.putExtras(b);
                        startActivity(intent);
                        this.finish();
                    } else {
                        if(bFrom_MainActivity2) {
                            Log.d(getString(R.string.log_tag), "Re-Edit PI " + "imgBack 2");
                            finish();
                        } else {
                            Log.d(getString(R.string.log_tag), "Re-Edit PI " + "imgBack 3");
                            // set flags to restart DeviceConnActivity
                            Intent intent = new Intent(this, DeviceConnActivity.class);
                            // If set, this activity will become the start of a new task on this history stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The flag indicates that the current activity in the stack of
                            // the called record will be destroyed before starting a new Activity
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            this.finish();
                        }
                    }
                }
                break;
            case R.id.imgSave:
                savePatientInfo();
                break;
            case R.id.DicomWorklistDownload:
            case R.id.txvWorklistDownload:
                // FAST_DICOM skips the choice dialog and always asks WorklistActivity for new
                // data.
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if(prefs.getBoolean("FAST_DICOM", false)) {
                    isNewWrklistdata = true;
                    // With no wifiManager, the SSID check is skipped and the worklist opens at
                    // once.
                    if(WifiControl.wifiManager != null) {
                        if (WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name1)) ||
                                WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name2))) {
                            // leave the probe network before downloading the worklist
                            WifiControl.wifiDisconnect(this);
                            setProgressDlgVisibility(true);
                            Runnable worklistTask = new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setProgressDlgVisibility(false);
                                            clearProgressDlg();
                                        }
                                    });
                                    // The hide and dismiss are queued on the UI thread before
                                    // WorklistActivity is started, so the spinner is gone by the
                                    // time the worklist screen appears.
                                    intentToWorkList();
                                }
                            };
                            mHandler.postDelayed(worklistTask, 4000);
                        } else {
                            intentToWorkList();
                        }
                    } else {
                        intentToWorkList();
                    }
                } else {
                    // Without FAST_DICOM, the user picks last or new worklist data in a dialog
                    // before anything is downloaded.
                    showWorklistDownloadChoice();
                }
                break;
        }
    }

    /**
     * Does nothing beyond the validation toast when the MRN or last name is blank. Otherwise it
     * loads the stored record, renames paths if needed, copies every form field into it and writes
     * it back.
     */
    private void savePatientInfo() {
        // validate the mrn and last name
        if (!validateInput()) {
            return;
        }

        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        // The same id rule as onStart, so the record that was loaded is the one updated below.
        PatientModel patientModel = patientInfo.getPatientInfo(bFrom_ReEdit ? reedit_patient_id : CurrentPatientInfo.getPatientId());
        // rename stored files when the identifying fields change
        if (!patientModel.get_imagePath().equals("")) {
            currLastName = patientModel.get_lastName();
            currFirstName = patientModel.get_firstName();
            currMiddleName = patientModel.get_middleName();
            currMrn = patientModel.get_MRN();
            newLastName = edtLastName.getText().toString();
            newFirstName = edtFirstName.getText().toString();
            newMiddleName = edtMiddleName.getText().toString();
            newMrn = edtMrn.getText().toString();
            if (!currMrn.equals(newMrn)
                    || !currFirstName.equals(newFirstName)
                    || !currLastName.equals(newLastName)
                    || !currMiddleName.equals(newMiddleName)) {
                // The image list is split with the default limit, which drops trailing empty
                // entries; the other three use -1 and keep them. For "a,b," the first gives [a, b]
                // and the others give [a, b, ""].
                currPathList = new ArrayList<>(Arrays.asList(patientModel.get_imagePath().split(",")));
                currPwInfoList = new ArrayList<>(Arrays.asList(patientModel.get_pwInfoPath().split(",", -1)));
                currReviewReEditImageList = new ArrayList<>(Arrays.asList(patientModel.get_reviewReEditImagePath().split(",", -1)));
                currReviewReEditInfoList = new ArrayList<>(Arrays.asList(patientModel.get_reviewReEditInfoPath().split(",", -1)));
                // Both arrays use the order MRN, last, first, middle. Utils.renameDBPath receives
                // them in that order, and each returned string replaces the stored path.
                String[] currPatientInfoArray = new String[]{currMrn, currLastName, currFirstName, currMiddleName};
                String[] newPatientInfoArray = new String[]{newMrn, newLastName, newFirstName, newMiddleName};
                patientModel.set_imagePath(Utils.renameDBPath(this, currPathList, currPatientInfoArray, newPatientInfoArray));
                patientModel.set_pwInfoPath(Utils.renameDBPath(this, currPwInfoList, currPatientInfoArray, newPatientInfoArray));
                patientModel.set_reviewReEditImagePath(Utils.renameDBPath(this, currReviewReEditImageList, currPatientInfoArray, newPatientInfoArray));
                patientModel.set_reviewReEditInfoPath(Utils.renameDBPath(this, currReviewReEditInfoList, currPatientInfoArray, newPatientInfoArray));
            }
        }
        patientModel.set_MRN(edtMrn.getText().toString());
        patientModel.set_firstName(edtFirstName.getText().toString());
        patientModel.set_lastName(edtLastName.getText().toString());
        patientModel.set_middleName(edtMiddleName.getText().toString());
        // shown as YYYYMMDD, stored as MMDDYYYY
        if(edtBirthday.getText().toString().length()!=8)
            patientModel.set_birthday(edtBirthday.getText().toString());
        else {
            String yr = edtBirthday.getText().toString().substring(0, 4);
            String mon = edtBirthday.getText().toString().substring(4, 6);
            String day = edtBirthday.getText().toString().substring(6, 8);
            patientModel.set_birthday(mon + day + yr);
        }

        patientModel.set_performedBy(edtPerformBy.getText().toString());

        // A position outside 0 to 2 leaves the stored sex unchanged.
        int pos = spnSex.getSelectedItemPosition();
        if (pos == 0) {
            patientModel.set_sex("Male");
        } else if (pos == 1) {
            patientModel.set_sex("Female");
        } else if (pos == 2) {
            patientModel.set_sex("Other");
        }

        //Detailed Form
        patientModel.set_referring_physician_name(edtReferringPhysician.getText().toString());
        patientModel.set_referring_record(edtReferringRecord.getText().toString());

        patientModel.set_accessionNumber(edtAccession_no.getText().toString());
        patientModel.set_indication(edtIndication.getText().toString());
        patientModel.set_study_description(edtStudyDescription.getText().toString());
        patientModel.set_stationName(edtStationName.getText().toString());
        patientModel.set_institutionName(edtInstitutionName.getText().toString());
        patientModel.set_scheduledStationName(edtScheduledStationName.getText().toString());
        patientModel.set_full_name(edtFullName.getText().toString());
        patientModel.set_study_instance_uid(edtStudyInstanceUID.getText().toString());
        patientModel.set_study_id(edtStudyID.getText().toString());
        patientModel.set_specific_character_set(edtSpecificCharacterSet.getText().toString());

        // Writes the record back under the id it was read from. The renamed paths and all form
        // values go in one update.
        patientInfo.updatePatientInfo(bFrom_ReEdit ? reedit_patient_id : CurrentPatientInfo.getPatientId(), patientModel);
        if (!bFrom_ReEdit) {
            // Only the current scan's patient sets this MRN; a re-edited record does not.
            Probe.AlertScanTitle = patientModel.get_MRN();
        }
        // display toast of success
        showToast(getString(R.string.save_success));
    }

    /**
     * Builds the last-or-new worklist choice. A probe Wi-Fi connection is dropped before
     * WorklistActivity opens, the same way as the FAST_DICOM path.
     */
    private void showWorklistDownloadChoice () {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dicom_worklist_download_list, null);
        AlertDialog.Builder buildIn = new AlertDialog.Builder(this);
        buildIn.setView(textEntryView);
        buildIn.setPositiveButton(getString(R.string.scu_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        buildIn.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog;
        dialog = buildIn.create();
        // Only the buttons can close it, since touching outside is disabled.
        dialog.setCanceledOnTouchOutside(false);

        TextView title = new TextView(this);
        title.setPadding(10, 30, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(22);
        title.setBackgroundColor(Color.BLACK);
        title.setTextColor(Color.WHITE);
        title.setText(getString(R.string.scu_source));

        dialog.setCustomTitle(title);

        radLastWrklistData = textEntryView.findViewById(R.id.radLastWrklistData);
        radNewWrklistData = textEntryView.findViewById(R.id.radNewWrklistData);

        // getButton returns a button only after show(), so the custom OK listener is attached
        // after this call. It replaces the builder's dismiss handler, so OK closes the dialog only
        // once the worklist has been opened.
        dialog.show();

        final AlertDialog finalDialog = dialog;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The radios are read when OK is pressed. If neither is checked, isNewWrklistdata
                // keeps its last value.
                if(radLastWrklistData.isChecked())
                    isNewWrklistdata = false;
                else if(radNewWrklistData.isChecked())
                    isNewWrklistdata = true;

                if(WifiControl.wifiManager != null) {
                    if (WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name1)) ||
                            WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name2))) {
                        WifiControl.wifiDisconnect(PatientActivity.this);
                        setProgressDlgVisibility(true);
                        Runnable worklistTask = new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setProgressDlgVisibility(false);
                                        clearProgressDlg();
                                    }
                                });
                                intentToWorkList();
                                // The dialog stays up during the 4000 ms wait and is dismissed
                                // only when the worklist opens.
                                finalDialog.dismiss();
                            }
                        };
                        mHandler.postDelayed(worklistTask, 4000);
                    } else {
                        intentToWorkList();
                        finalDialog.dismiss();
                    }
                } else {
                    intentToWorkList();
                    finalDialog.dismiss();
                }
            }
        });
    }

    /**
     * The only place WorklistActivity is started. It passes the current isNewWrklistdata.
     */
    private void intentToWorkList () {
        Intent intent = new Intent(this, WorklistActivity.class);
        intent.putExtra("NewWrklistdata", isNewWrklistdata);
        startActivity(intent);
    }

    /**
     * Fills the form from the last worklist entry stored by PrefrenceData. A stored single space
     * marks a missing value, and that field is cleared.
     */
    private void LoadLastWorklistPatientMember() {
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_id_last").equals(" ")) {
            edtMrn.setText("");
        } else {
            edtMrn.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_id_last"));
        }

        // DICOM-style codes M, F and O map to positions 0, 1 and 2. A missing or unrecognised code
        // selects position 0.
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_sex_last").equals(" ")) {
            spnSex.setSelection(0);
        } else if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_sex_last").equals("M")) {
            spnSex.setSelection(0);
        } else if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_sex_last").equals("F")) {
            spnSex.setSelection(1);
        } else if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_sex_last").equals("O")) {
            spnSex.setSelection(2);
        } else {
            spnSex.setSelection(0);
        }

        // patient name is "last^first^middle"
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").equals(" ")) {
            edtLastName.setText("");
        } else {
            String       str = PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last");
            String[] temp = str.split("\\^");
            // Each pass writes temp[0], so the field ends with the first caret-separated part.
            for(int i=0; i<temp.length; i++) {
                if(temp == null) {
                    edtLastName.setText("");
                } else {
                    if ((temp.length > 0)) {
                        edtLastName.setText(temp[0]);
                    } else {
                        edtLastName.setText("");
                    }
                }
            }
        }

        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").equals(" ")) {
            edtFirstName.setText("");
        } else {
            String       str = PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last");
            String[] temp = str.split("\\^");
            if(temp == null) {
                edtFirstName.setText("");
            } else {
                if ((temp.length > 1)) {
                    edtFirstName.setText(temp[1]);
                } else {
                    edtFirstName.setText("");
                }
            }
        }

        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").equals(" ")) {
            edtMiddleName.setText("");
        } else {
            String       str = PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last");
            String[] temp = str.split("\\^");
            if(temp == null) {
                edtMiddleName.setText("");
            } else {
                if ((temp.length > 2)) {
                    edtMiddleName.setText(temp[2]);
                } else {
                    edtMiddleName.setText("");
                }
            }
        }

        // Copied as given. On save, an 8-character value is read as YYYYMMDD and stored as
        // MMDDYYYY.
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_birth_date_last").equals(" ")) {
            edtBirthday.setText("");
        } else {
            edtBirthday.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_birth_date_last"));
        }

        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_performing_physician_name_last").equals(" ")) {
            edtPerformBy.setText("");
        } else {
            edtPerformBy.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_performing_physician_name_last"));
        }

        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("referring_physician_name_last").equals(" ")) {
            edtReferringPhysician.setText("");
        } else {
            edtReferringPhysician.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("referring_physician_name_last"));
        }
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("referring_record_last").equals(" ")) {
            edtReferringRecord.setText("");
        } else {
            edtReferringRecord.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("referring_record_last"));
        }
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("accession_number_last").equals(" ")) {
            edtAccession_no.setText("");
        } else {
            edtAccession_no.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("accession_number_last"));
        }
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("indication_last").equals(" ")) {
            edtIndication.setText("");
        } else {
            edtIndication.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("indication_last"));
        }
        // Station and institution are overwritten only when their status is "true". Otherwise the
        // value loaded from the record stays.
        if (PrefrenceData.getInstance().getStationNameStatusLast().equals("true")) {
            edtStationName.setText(PrefrenceData.getInstance().getStationNameLast());
        }
        if (PrefrenceData.getInstance().getInstitutionNameStatusLast().equals("true")) {
            edtInstitutionName.setText(PrefrenceData.getInstance().getInstitutionNameLast());
        }
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_description_last").equals(" ")) {
            edtStudyDescription.setText("");
        } else {
            edtStudyDescription.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_description_last"));
        }
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_station_name_last").equals(" ")) {
            edtScheduledStationName.setText("");
        } else {
            edtScheduledStationName.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_station_name_last"));
        }
        // The full-name field keeps the whole caret-joined string, e.g. "Doe^John^Q", unlike the
        // three split fields.
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").equals(" ")) {
            edtFullName.setText("");
        } else {
            edtFullName.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last"));
        }
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_instance_uid_last").equals(" ")) {
            edtStudyInstanceUID.setText("");
        } else {
            edtStudyInstanceUID.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_instance_uid_last"));
        }
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_id_last").equals(" ")) {
            edtStudyID.setText("");
        } else {
            edtStudyID.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_id_last"));
        }
        if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("specific_character_set_last").equals(" ")) {
            edtSpecificCharacterSet.setText("");
        } else {
            edtSpecificCharacterSet.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("specific_character_set_last"));
        }
    }

    /**
     * A request to hide with no dialog yet returns at once. A request to show creates the dialog
     * on first use.
     */
    private void setProgressDlgVisibility(final boolean show) {
        if (progressDialog == null) {
            if (!show)
                return;
            progressDialog = new Dialog(this, R.style.CustomProgressDialog);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            progressDialog.setCancelable(false);
        }
        // The show or hide always runs on the UI thread through runOnUiThread, whichever thread
        // calls this method.
        Thread thread = new Thread() {
            public void run() {
                PatientActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (show) {
                            progressDialog.show();
                        } else {
                            progressDialog.hide();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * dismiss removes the dialog, but the field still holds it, so the next show in
     * setProgressDlgVisibility reuses that instance.
     */
    private void clearProgressDlg() {
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    // ***********************************************
    // ************ Edit Text Listener ***************
    // ***********************************************

    //MRN_Number
    TextWatcher mMrnWatcher = new TextWatcher() {
        // Holds the text passed to onTextChanged, so afterTextChanged tests the field's full
        // content.
        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the error icon when the MRN is empty or only whitespace, e.g. "  ", and hides
            // it once any other character is present. setText from onStart or the worklist loader
            // also triggers this.
            if (temp.toString().replaceAll("\\s", "").length() > 0) {
                imgMrnErr.setVisibility(View.GONE);
            } else if (temp.toString().replaceAll("\\s", "").length() == 0) {
                imgMrnErr.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Works like mMrnWatcher, for the last name and its error icon.
     */
    TextWatcher mLastNameWatcher = new TextWatcher() {
        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (temp.toString().replaceAll("\\s", "").length() > 0) {
                imgLastNameErr.setVisibility(View.GONE);
            } else if (temp.toString().replaceAll("\\s", "").length() == 0) {
                imgLastNameErr.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Marks a scan as started (-1) and clears the last text before the scanner opens. The result
     * comes back through onActivityResult and is applied from onStart.
     */
    void qrScan(int target) { // Note: MUST defer to onActivityResult!
        qrScanResult_target = -1;
        qrScanResult_str = "";

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt(getString(R.string.about_company));
        integrator.setCameraId(0); // Use a specific camera of the device
        // target (MRN or ACCESSION_NUM) is the request code, so onActivityResult gets it back as
        // requestCode.
        integrator.setRequestCode(target);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    /**
     * Writes scanned text into the field chosen by src. Any other src, including -1 from a scan
     * with no result, is only logged.
     */
    private void setQrResult(int src, String bc) {
        switch (src) {
            case MRN:
                edtMrn.setText(bc);
            break;
            case ACCESSION_NUM:
                edtAccession_no.setText(bc);
            break;
            default:
                Log.e(LelJNI.DEBUG_TAG, "setQrResult error: id= " + src + ", result= " + bc);
        }
    }

    /**
     * Parses the scanner's reply. When the library cannot read one, the call goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult intentResult = IntentIntegrator.parseActivityResult(49374, resultCode, data);
        if (intentResult != null) {
            // If any content is obtained
            if (intentResult.getContents() != null) {
                // Keep the result; it is applied to the fields from onStart()
                qrScanResult_target = requestCode;
                qrScanResult_str = intentResult.getContents();
                Log.d(LelJNI.DEBUG_TAG, "onActivityResult, requestCode= " + requestCode + " ,qrScanResult_str= " + qrScanResult_str);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
