/*
 * Shows an ultrasound report for one patient and exports it as a PDF. The patient arrives
 * serialized in the launching intent. The image grid ends in an add cell that opens
 * ReportSelectImgActivity, whose result refills the image paths and, through notifyImageInfo, the
 * per-image measurement labels. Tapping the output image shows a progress dialog and hides the add
 * cell. It can first ask for a document tree, then hands the scroll view to PDFHelper.savePdfFile
 * after 500 ms. PDFHelper calls back through onPDFDoneCallback, which resets the layout, hides the
 * dialog and shows the add cell again. Some state is static and shared with other classes:
 * Probe.usbUri and PDFHelper.toggleExportCustomPathPDF.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.adapter.BaseAdapter;
import com.teltario.medical.ultrasound.leltekultrasound.adapter.BaseViewHolder;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PDFHelper;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReportActivity extends AppCompatActivity implements PDFHelper.PDFCallback {

    //region Variable
    private static String USER_KEY = "user_key";
    /**
     * Request code that tags the image selection started from the footer cell, so onActivityResult
     * only handles that result.
     */
    private static int REQUEST_CODE = 1001;

    TextView mTxvName;
    TextView mTxvMRN;
    TextView mTxvPerformedBy;
    TextView mTxvSex;
    TextView mTxvBirthday;
    TextView mTxvDate;
    TextView mTxvTime;
    TextView mTxvDuration;
    TextView mTxvAccession;
    TextView mTxvStation;
    EditText mEditNote;
    LinearLayout mLinearPDF;
    NestedScrollView mNestScrPDF;
    ImageView mImgOutput; //pdf output image
    RecyclerView mRecycImage;
    RecyclerView mRecycImageInfo;
    private ImageAdapter adapter;
    private ImageInfoAdapter imageInfoAdapter;
    private ImageButton backBtn; //back button

    private PatientModel pm;
    /**
     * Paths of the selected images, always followed by the "footer" sentinel as the last entry,
     * which ImageAdapter draws as the add cell.
     */
    private ArrayList<String> imgPaths = new ArrayList<>();
    /**
     * Labels built by notifyImageInfo and shown by ImageInfoAdapter in the three-column grid.
     */
    private ArrayList<String> img_info = new ArrayList<>();
    /**
     * This list and the six below hold one encoded entry per selected image, parsed from
     * comma-separated result extras; index i belongs to image i.
     */
    private ArrayList<String> measures = new ArrayList<>();
    private ArrayList<String> ellipses = new ArrayList<>();
    private ArrayList<String> polygons = new ArrayList<>();
    private ArrayList<String> bladderLefts = new ArrayList<>();
    private ArrayList<String> bladderRights = new ArrayList<>();
    private ArrayList<String> bladderVolumes = new ArrayList<>();
    private ArrayList<String> MVerticalMeasures = new ArrayList<>();
    /**
     * Reassigned on every ImageAdapter bind, so it refers to the image view of whichever cell was
     * bound most recently.
     */
    private ImageView img_add;//imageview of add
    private boolean hideAdd = false;
    /**
     * Base name for the export, built on each output tap from the MRN and the patient names.
     */
    private String exportDir; // export path
    private Handler mHandler;
    private Dialog progressDialog = null;   // PDF saving progress dialog.
    //endregion

    //region ActivityResult
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Runs after the user answers the document-tree picker launched from the output tap.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            // The chosen tree Uri is stored in the static Probe.usbUri, where other code can read
            // it.
            Probe.usbUri = data.getData();
            PDFHelper.setExportCustomPermission(Probe.usbUri, ReportActivity.this);

            Log.d("LesonoDEBUG", "設定路徑:" + Probe.usbUri.getPath());
            // The save is posted rather than called directly, so it starts only after this
            // callback has returned.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PDFHelper.savePdfFile(ReportActivity.this, mNestScrPDF, exportDir);
                }
            }, 500);
        } else {
            // On cancel no PDF is written, so the flag is cleared and the dialog and add cell are
            // put back here, since onPDFDoneCallback will not run.
            PDFHelper.toggleExportCustomPathPDF = false;
            setProgressDlgVisibility(false);
            img_add.setVisibility(View.VISIBLE);
        }
    });
    //endregion

    public static Intent getReportIntent(Activity activity, PatientModel pm) {
        // Explicit intent carrying the patient serialized under USER_KEY, which initData reads
        // back.
        Intent intent = new Intent(activity, ReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(USER_KEY, pm);
        intent.putExtras(bundle);
        return intent;
    }

    //region Override Call back
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_report);
        initData();//需在initView前呼叫
        initView();
        // Only the output tap and the export launcher post to this handler, and both run after
        // onCreate returns, so creating it after initView is enough.
        mHandler = new Handler();
        // Registers this activity with PDFHelper as the receiver of onPDFDoneCallback.
        PDFHelper.initCallback(this);

        Brightness.setLelBrightnessMax(this);
        /** API 30 check */
        CommonUtils.IsApiLevel30AlertChecked(this);
    }

    /**
     * Leaves pm null when the intent or its extras are missing; initView then dereferences pm
     * without a check, which is why this must run first.
     */
    private void initData() {
        Intent intent = getIntent();
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                pm = (PatientModel) bundle.get(USER_KEY);
            }
        }
    }
    //endregion

    //region Setting
    private void initView() {
        backBtn = (ImageButton) findViewById(R.id.activity_review_ibBack);
        mNestScrPDF = findViewById(R.id.report_scroll);
        mLinearPDF = findViewById(R.id.ll_pdf);
        mRecycImage = findViewById(R.id.rv_report);
        mRecycImageInfo = findViewById(R.id.rv_report_img_info);
        mEditNote = findViewById(R.id.et_report);
        mEditNote.setHint(getString(R.string.report_note) + ": ");
        mTxvName = findViewById(R.id.tv_user_name);
        mTxvMRN = findViewById(R.id.mtv_page_num);
        mTxvPerformedBy = findViewById(R.id.mtv_performed_by);
        mTxvSex = findViewById(R.id.tv_sex);
        mTxvBirthday = findViewById(R.id.mtv_bir);
        mTxvDate = findViewById(R.id.mtv_date);
        mTxvTime = findViewById(R.id.mtv_time);
        mTxvDuration = findViewById(R.id.mtv_duration);
        mTxvAccession = findViewById(R.id.mtv_accession);
        mTxvStation = findViewById(R.id.mtv_station);
        mImgOutput = findViewById(R.id.iv_output);

        mImgOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //出現export PDF進度條
                setProgressDlgVisibility(true);
                // Builds the export name as MRN, then last, first and middle names joined by
                // underscores: MRN "A1" with names "L", "F" and "" gives "A1_L_F_".
                String lastName = pm.get_lastName();
                String firstName = pm.get_firstName();
                String middleName = pm.get_middleName();
                String fullname = lastName + "_" + firstName + "_" + middleName;
                if(fullname.length() <= 1) {
                    fullname = getString(R.string.full_name);
                }
                exportDir = pm.get_MRN() + "_" + fullname;

                // The add cell is hidden so it does not appear in the captured report; it is shown
                // again when the export finishes or is cancelled.
                img_add.setVisibility(View.GONE);
                // With the custom-path setting on, the save waits for the tree picker result in
                // exportLauncher; otherwise it is posted directly.
                if (PreferenceManager.getDefaultSharedPreferences(ReportActivity.this).
                        getBoolean("SETTINGS_EXPORT_CUSTOM_PATH", false)) {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    exportLauncher.launch(i);
                } else {
                    PDFHelper.toggleExportCustomPathPDF = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PDFHelper.savePdfFile(ReportActivity.this, mNestScrPDF, exportDir);
                        }
                    }, 500);
                }
            }
        });

        //編號
        mTxvMRN.setText(pm.get_MRN());

        // Duration is in milliseconds; zero means the exam is still running.
        if (pm.get_duration() == 0) {
            mTxvDuration.setText(getString(R.string.in_progress));
        } else {
            // Splits the total seconds into minutes and leftover seconds: 125000 ms gives 125 s,
            // so 2 minutes and 125 - 120 = 5 seconds. Below one minute, only the seconds are
            // shown.
            if (pm.get_duration() / 1000 / 60 > 0) {
                mTxvDuration.setText(pm.get_duration() / 1000 / 60 + getString(R.string.minutes) + " " +
                        (pm.get_duration() / 1000 - pm.get_duration() / 1000 / 60 * 60) + getString(R.string.seconds));
            } else {
                mTxvDuration.setText(pm.get_duration() / 1000 - pm.get_duration() / 1000 / 60 * 60 + getString(R.string.seconds));
            }
        }

        //姓名
        //由名字組成
        String getName = pm.get_lastName() + " " + pm.get_firstName() + " " + pm.get_middleName();
        // Trimming catches the case where all three names are empty and only the two joining
        // spaces remain.
        if (TextUtils.isEmpty(getName.trim())) {
            getName = getString(R.string.full_name);
        }

        String getPerformedBy = pm.get_performedBy();
        if (TextUtils.isEmpty(getPerformedBy)) {
            getPerformedBy = getString(R.string.default_doctor);
        }
        mTxvPerformedBy.setText(getPerformedBy);

        //姓名顯示
        mTxvName.setText(getName);

        //性別
        String getSex = pm.get_sex();
        // Values other than these three leave the sex field as the layout set it; a null value
        // would throw here.
        if (getSex.equals("Male")) {
            mTxvSex.setText("(" + getString(R.string.sex_male) + ")");
        } else if (getSex.equals("Female")) {
            mTxvSex.setText("(" + getString(R.string.sex_female) + ")");
        } else if (getSex.equals("Other")) {
            mTxvSex.setText("(" + getString(R.string.sex_other) + ")");
        }

        //生日
        if (pm.get_birthday().length() != 8) {  // check if length value is right.
            mTxvBirthday.setText(pm.get_birthday());
        } else {
            String getBirmm = pm.get_birthday().substring(0, 2);   // Month.
            String getBirdd = pm.get_birthday().substring(2, 4);   // Day.
            String getByy = pm.get_birthday().substring(4, 8);    // Year.
            String birthdate = getByy + getBirmm + getBirdd;   // yyyyMMdd
            mTxvBirthday.setText(birthdate);
        }

        //日期
        String getD = pm.get_date();
        // Only the first comma-separated entry of the stored date is shown; the same rule applies
        // to the time below.
        List<String> items = new ArrayList(Arrays.asList(getD.split(",")));
        mTxvDate.setText(items.get(0));

        //時間
        String getT = pm.get_time();
        List<String> itemTime = new ArrayList(Arrays.asList(getT.split(",")));
        mTxvTime.setText(itemTime.get(0));

        mTxvAccession.setText(pm.get_accessionNumber());

        mTxvStation.setText(pm.get_stationName());

        // Images appear two per row, measurement labels three per row.
        mRecycImage.setLayoutManager(new GridLayoutManager(this, 2));
        mRecycImageInfo.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new ImageAdapter(this, imgPaths, R.layout.item_report);
        imageInfoAdapter = new ImageInfoAdapter(ReportActivity.this, img_info, R.layout.item_report_img_info);
        mRecycImage.setAdapter(adapter);
        mRecycImageInfo.setAdapter(imageInfoAdapter);
        // for PDF export have all the rv item.
        mRecycImage.setNestedScrollingEnabled(false);
        mRecycImageInfo.setNestedScrollingEnabled(false);
        // At start there are no images, so the list holds only the footer, and the grid shows just
        // the add cell.
        imgPaths.add("footer");
        adapter.notifyDataSetChanged();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    //endregion

    //region (Override)Activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results that are not from the image selection or were not confirmed.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {//防呆
                // "imgs" is a comma-separated list of image paths; the footer is appended again
                // after the paths so the add cell stays last.
                String paths = data.getStringExtra("imgs");
                if (paths != null && paths.length() != 0) {
                    imgPaths.clear();
                    imgPaths.addAll(Arrays.asList(paths.split(",")));
                    imgPaths.add("footer");
                } else {
                    imgPaths.clear();
                    imgPaths.add("footer");
                }
                adapter.notifyDataSetChanged();
                // Runs after imgPaths is rebuilt, because notifyImageInfo sizes its loop from
                // imgPaths.
                notifyImageInfo(data);
            }
        }
    }

    /**
     * Turns the measurement extras into display labels. Each extra is a comma-separated list with
     * one entry per image. Inside an entry, values are separated by underscores, and "N" means no
     * value.
     */
    private void notifyImageInfo(Intent data) {
        String measure = data.getStringExtra("measure");
        String area = data.getStringExtra("area");
        String area2 = data.getStringExtra("area2"); // polygon area.
        String bladderL = data.getStringExtra("bladderL");
        String bladderR = data.getStringExtra("bladderR");
        String bladderVol = data.getStringExtra("bladderVol");
        String getMVerticalDist = data.getStringExtra("M Measure Length");
        // All lists are cleared first, so labels from an earlier selection never carry over.
        img_info.clear();
        measures.clear();
        ellipses.clear();
        polygons.clear();
        bladderLefts.clear();
        bladderRights.clear();
        bladderVolumes.clear();
        MVerticalMeasures.clear();
        if (measure != null && measure.length() != 0) {
            List<String> measureItems = new ArrayList(Arrays.asList(measure.split(",")));
            if (measureItems.size() != 0) {
                for (String item : measureItems) {
                    // Empty entries are dropped, so a blank entry would move later entries to
                    // lower image indices.
                    if (!item.isEmpty()) {
                        measures.add(item);
                    }
                }
            }
        }

        if (area != null && area.length() != 0) {
            List AreaItems = new ArrayList(Arrays.asList(area.split(",")));
            if (AreaItems.size() != 0) {
                for (Object item : AreaItems) {
                    if (!item.toString().isEmpty())
                        ellipses.add(item.toString());
                }
            }
        }

        if (area2 != null && area2.length() != 0) { // polygon area.
            List area2Items = new ArrayList(Arrays.asList(area2.split(",")));
            if (area2Items.size() != 0) {
                for (Object item : area2Items) {
                    if (!item.toString().isEmpty())
                        polygons.add(item.toString());
                }
            }
        }

        if (bladderL != null && bladderL.length() != 0) {
            List bladderItemL = new ArrayList(Arrays.asList(bladderL.split(",")));
            if (bladderItemL.size() != 0) {
                for (Object item : bladderItemL) {
                    if (!item.toString().isEmpty())
                        bladderLefts.add(item.toString());
                }
            }
        }

        if (bladderR != null && bladderR.length() != 0) {
            List bladderItemR = new ArrayList(Arrays.asList(bladderR.split(",")));
            if (bladderItemR.size() != 0) {
                for (Object item : bladderItemR) {
                    if (!item.toString().isEmpty())
                        bladderRights.add(item.toString());
                }
            }
        }

        if (bladderVol != null && bladderVol.length() != 0) {
            List bladderVolItem = new ArrayList(Arrays.asList(bladderVol.split(",")));
            if (bladderVolItem.size() != 0) {
                for (Object item : bladderVolItem) {
                    if (!item.toString().isEmpty())
                        bladderVolumes.add(item.toString());
                }
            }
        }

        if (getMVerticalDist != null && getMVerticalDist.length() != 0) {
            List MVerDistItems = new ArrayList(Arrays.asList(getMVerticalDist.split(",")));
            if (MVerDistItems.size() != 0) {
                for (Object item : MVerDistItems) {
                    if (!item.toString().isEmpty())
                        MVerticalMeasures.add(item.toString());
                }
            }
        }

        // The last entry of imgPaths is the "footer" add button.
        for (int i = 0; i < imgPaths.size() - 1; i++) {
            // Each label is the report_pic string, then the 1-based image number, then the value.
            // With measure "D1_N,N" and two images, image 1 gets report_pic + "1" + "D1", and
            // image 2 gets nothing.
            List m = new ArrayList(Arrays.asList(measures.get(i).split("_")));
            int PageNum = i + 1;
            for (Object item : m) {
                if (!item.toString().equals("N")) {
                    img_info.add(getResources().getString(R.string.report_pic) + PageNum + item.toString());
                }
            }

            List e = new ArrayList(Arrays.asList(ellipses.get(i).split("_")));
            for (Object item : e) {
                if (!item.toString().equals("N")) {
                    img_info.add(getResources().getString(R.string.report_pic) + PageNum + item.toString());
                }
            }

            List p = new ArrayList(Arrays.asList(polygons.get(i).split("_")));
            for (Object item : p) {
                if (!item.toString().equals("N")) {
                    img_info.add(getResources().getString(R.string.report_pic) + PageNum + item.toString());
                }
            }

            List bl = new ArrayList(Arrays.asList(bladderLefts.get(i).split("_")));
            for (Object item : bl) {
                if (!item.toString().equals("N")) {
                    img_info.add(getResources().getString(R.string.report_pic) + PageNum + item.toString());
                }
            }

            List br = new ArrayList(Arrays.asList(bladderRights.get(i).split("_")));
            for (Object item : br) {
                if (!item.toString().equals("N")) {
                    img_info.add(getResources().getString(R.string.report_pic) + PageNum + item.toString());
                }
            }

            // The bladder volume entry is not split on underscores; the whole entry is one value
            // unless it is exactly "N".
            String bv = bladderVolumes.get(i);
            if (!bv.equals("N")) {
                img_info.add(getResources().getString(R.string.report_pic) + PageNum + bv);
            }

            List md = new ArrayList(Arrays.asList(MVerticalMeasures.get(i).split("_")));
            for (Object item : md) {
                if (!item.toString().equals("N")) {
                    img_info.add(getResources().getString(R.string.report_pic) + PageNum + item.toString());
                }
            }
        }
        // The labels are appended in a fixed order: for each image, measures, ellipse areas,
        // polygon areas, left bladder, right bladder, volume, then M-mode lengths.
        imageInfoAdapter.notifyDataSetChanged();
    }
    //endregion

    /******************************************************* objects *******************************************************/
    class ImageAdapter extends BaseAdapter<String> {

        public ImageAdapter(Context context, List<String> list, int resId) {
            super(context, list, resId);
        }

        @Override
        public void doOnBindViewHolder(BaseViewHolder baseViewHolder, final int i) {
            String item = imgPaths.get(i);
            img_add = (ImageView) baseViewHolder.findView(R.id.iv_report);

            if (item.equals("footer")) {
                img_add.setImageResource(R.drawable.ic_add_circle_black_24dp);
                img_add.setScaleType(ImageView.ScaleType.CENTER);
                img_add.setOnClickListener(view -> {
                    Intent intent = new Intent(ReportActivity.this, ReportSelectImgActivity.class);
                    intent.putExtra("Position", i);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Patient", pm);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CODE);
                });
            } else {
                img_add.setScaleType(ImageView.ScaleType.FIT_CENTER);
                GlideApp.with(ReportActivity.this).load(item).into(img_add);
                // Clears the add listener, because a recycled view that once showed the footer
                // would otherwise still open the selector.
                img_add.setOnClickListener(null);
            }
        }
    }

    class ImageInfoAdapter extends BaseAdapter<String> {

        public ImageInfoAdapter(Context context, List<String> list, int resId) {
            super(context, list, resId);
        }

        @Override
        public void doOnBindViewHolder(BaseViewHolder baseViewHolder, final int position) {
            String info = img_info.get(position);
            TextView tvTitle = (TextView) baseViewHolder.findView(R.id.tv_report_img_info);
            tvTitle.setText(info);
        }
    }
    /***************************************************** end  *****************************************************/

    private void setProgressDlgVisibility(boolean isShow) {
        // Creates the dialog lazily, on the first show request. A hide request before any dialog
        // exists does nothing.
        if (progressDialog == null) {
            if (!isShow)
                return;
            progressDialog = new Dialog(this, R.style.CustomProgressDialog);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            // Because the dialog is cancelable, the user can close it while the export is still
            // running.
            progressDialog.setCancelable(true);
        }

        if (isShow)
            progressDialog.show();
        else
            progressDialog.hide();
    }

    private void dissmissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field makes the next show build a new dialog.
            progressDialog = null;
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        dissmissProgressDlg();  // Close before activity exit.
    }

    @Override
    public void onResume(){
        super.onResume();
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());
    }

    @Override
    public void onPDFDoneCallback(String pdfNameOrErrMsg) {
        // The UI changes are moved onto the main thread, so this callback works whichever thread
        // PDFHelper uses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets the scroll view back to wrap-content height and full width and lays it out
                // again after the export.
                mNestScrPDF.getLayoutParams().height =  LinearLayout.LayoutParams.WRAP_CONTENT;
                mNestScrPDF.getLayoutParams().width =  LinearLayout.LayoutParams.MATCH_PARENT;
                mNestScrPDF.requestLayout();

                setProgressDlgVisibility(false);
                // Shows the add cell again, undoing the GONE set when the export started.
                img_add.setVisibility(View.VISIBLE);
            }
        });
    }
}
