/*
 * Lists every stored exam on the left and the chosen exam's images on the right, and runs re-edit,
 * delete, export, share, report, patient and DICOM actions on that exam. onResume reloads every
 * record through loadExams, and showExam refills imagePathList and selectList in place, so both
 * adapters always bind the same list objects. Per-image data lives in comma-joined columns of the
 * record, and an image's position in imagePathList indexes every one of them. Tapping an image
 * flips its selectList entry and moves chooseNum, which the title, re-edit, delete and check-all
 * read. Exports go through CommonUtils.exportUserFiles, which reports progress and shared paths
 * back through the callbacks registered in onCreate and cleared in onDestroy.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.adapter.BaseAdapter;
import com.teltario.medical.ultrasound.leltekultrasound.adapter.BaseViewHolder;
import com.teltario.medical.ultrasound.leltekultrasound.animation.PicEdtAnimImpl;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.model.SqliteHelper;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The saved exams, opened by the start screen's review button: a list of the exams on the left and
 * the selected exam's images on the right. From here an image is re-edited, images or an exam are
 * exported or deleted, and the exam's report, patient data and DICOM sending are opened.
 */
public class SavedExamActivity extends AppCompatActivity implements View.OnClickListener,
        CommonUtils.ToastCallback, CommonUtils.ShareCallback {

    /** True while the DICOM send screen was opened from here, so it hides End Exam. */
    public static boolean isFromSavedExamActivityPage = false;

    /** The per-image columns of patientInfo: one entry per image, in image order. */
    private static final String[] IMAGE_COLUMNS = {"imagePath", "measureData", "ellipseData",
            "polygonData", "bladderLeftData", "bladderRightData", "bladderVolumeData",
            "MVerticalMeasureData", "pixelSpacing", "rowsNum", "columnsNum", "ssid", "frameTime",
            "series", "pwInfoPath", "reviewReEditImagePath", "reviewReEditInfoPath"};
    /** date and time hold the exam start first, so image k is their entry k + 1. */
    private static final String[] IMAGE_COLUMNS_AFTER_START = {"date", "time"};

    /** The mode codes of exportUserFiles' modeCnt, in its order. */
    private static final int[] MODE_CODE = {1, 2, 3, 4, 5, 100};

    /**
     * Bound by the exam adapter; loadExams clears and refills this same list instead of replacing
     * it.
     */
    private List<PatientModel> examList = new ArrayList<>();
    /**
     * The exam shown on the right, always one of examList's objects or null when there are no
     * records; onClick ignores every button but back while it is null.
     */
    private PatientModel pm;
    /**
     * One entry per image of pm, where a multi-frame entry joins its frames with ';'.
     */
    private List<String> imagePathList = new ArrayList<>();
    /**
     * Parallel to imagePathList: showExam gives it one false per image, so the two sizes always
     * match after a reload.
     */
    private List<Boolean> selectList = new ArrayList<>();
    /**
     * Count of true entries in selectList, kept by hand on each toggle rather than recounted.
     */
    private int chooseNum = 0;
    /**
     * Set only by the export dialog's share choice; onShareFilePath consumes it once.
     */
    private boolean isShare = false;

    private BaseAdapter<PatientModel> examAdapter;
    private BaseAdapter<String> imgAdapter;
    private PicEdtAnimImpl animationDecorate;

    private TextView mTxvTitle;
    private RecyclerView mRecycExam;
    private RecyclerView mRecycPic;
    private LinearLayout mLinearBar, mLinearDetail, mLinearDelete, mLinearCheckAll;
    private FrameLayout mFrameProgress;
    private ProgressBar mProgressBar;
    private TextView mTxvProgress;

    /** The folder picked for the export when User settings' custom export path is on. */
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // The picked folder's tree Uri goes to Probe.usbUri and CommonUtils before the export
            // type dialog opens.
            Probe.usbUri = result.getData().getData();
            CommonUtils.setExportCustomPermission(Probe.usbUri, this);
            chooseExport();
        } else {
            // Picker cancelled: the custom path flag goes off and no export dialog opens.
            CommonUtils.toggleExportCustomPath = false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_exam);
        loadLayout();

        // The same object later runs the select animation of a tapped image.
        animationDecorate = new PicEdtAnimImpl(this, mLinearBar, mLinearDetail, mLinearDelete, mLinearCheckAll);
        animationDecorate.animate();

        // Makes this activity CommonUtils' receiver of toasts, progress and shared paths.
        CommonUtils.initCallback(this);
        CommonUtils.initShareCallback(this);
    }

    private void loadLayout() {
        findViewById(R.id.saved_exam_imgBack).setOnClickListener(this);
        findViewById(R.id.saved_exam_txvPatient).setOnClickListener(this);
        findViewById(R.id.saved_exam_txvReport).setOnClickListener(this);
        findViewById(R.id.saved_exam_txvExport).setOnClickListener(this);
        findViewById(R.id.saved_exam_txvDicom).setOnClickListener(this);
        mTxvTitle = findViewById(R.id.saved_exam_txvTitle);
        mLinearBar = findViewById(R.id.saved_exam_ll_bar);
        mLinearDetail = findViewById(R.id.saved_exam_ll_detail);
        mLinearDetail.setOnClickListener(this);
        mLinearDelete = findViewById(R.id.saved_exam_ll_delete);
        mLinearDelete.setOnClickListener(this);
        mLinearCheckAll = findViewById(R.id.saved_exam_ll_checkall);
        mLinearCheckAll.setOnClickListener(this);
        mFrameProgress = findViewById(R.id.saved_exam_fl_progress);
        mProgressBar = findViewById(R.id.saved_exam_progressbar);
        mTxvProgress = findViewById(R.id.saved_exam_txvProgress);

        mRecycExam = findViewById(R.id.saved_exam_recyclerview_exam);
        mRecycExam.setLayoutManager(new LinearLayoutManager(this));
        examAdapter = new BaseAdapter<PatientModel>(this, examList, R.layout.item_saved_exam) {
            @Override
            public void doOnBindViewHolder(BaseViewHolder holder, int position) {
                PatientModel exam = examList.get(position);
                // Parts are joined with spaces and trimmed, so a record with only a last name "A"
                // shows "A", and one with no name parts at all shows the full_name placeholder.
                String name = (exam.get_lastName() + " " + exam.get_firstName() + " " + exam.get_middleName()).trim();
                ((TextView) holder.findView(R.id.item_saved_exam_txvName)).setText(name.isEmpty() ? getString(R.string.full_name) : name);
                ((TextView) holder.findView(R.id.item_saved_exam_txvMrn)).setText(exam.get_MRN());
                ((TextView) holder.findView(R.id.item_saved_exam_txvDate)).setText(exam.get_date().split(",")[0] + " " + exam.get_time().split(",")[0]);
                ((TextView) holder.findView(R.id.item_saved_exam_txvCount)).setText(getString(R.string.saved_exam_images, getImagePaths(exam).size()));
                // Highlight compares by reference, which works because showExam always sets pm to
                // an object taken from the current examList.
                holder.itemView.setBackgroundColor(exam == pm ? 0xFF1E4E79 : 0x00000000);
                // Choosing another exam clears the image selection through showExam.
                holder.itemView.setOnClickListener(view -> showExam(exam));
            }
        };
        mRecycExam.setAdapter(examAdapter);

        mRecycPic = findViewById(R.id.saved_exam_recyclerview_img);
        mRecycPic.setLayoutManager(new GridLayoutManager(this, 4));
        imgAdapter = new BaseAdapter<String>(this, imagePathList, R.layout.item_saved_exam_img) {
            @Override
            public void doOnBindViewHolder(BaseViewHolder holder, int position) {
                // A multi-frame entry is its frames joined by ';'; its first frame is shown
                String[] frames = imagePathList.get(position).split(";");
                // The signature is the file's modification time, so an image re-edited under the
                // same path is loaded anew rather than from Glide's cache.
                GlideApp.with(SavedExamActivity.this)
                        .load(frames[0])
                        .signature(new ObjectKey(new File(frames[0]).lastModified()))
                        .centerCrop()
                        .dontAnimate()
                        .into((ImageView) holder.findView(R.id.item_saved_exam_iv));
                // The picture mark is only for a single path without ".mp4"; multi-frame entries
                // and videos get the film strip.
                boolean isStill = frames.length == 1 && !frames[0].contains(".mp4");
                ((ImageView) holder.findView(R.id.item_saved_exam_mark)).setImageResource(isStill ? R.drawable.ic_picture : R.drawable.ic_film_strip);
                TextView txvFrames = (TextView) holder.findView(R.id.item_saved_exam_txvFrames);
                // The frame count badge appears only when the entry holds more than one frame.
                txvFrames.setVisibility(frames.length > 1 ? View.VISIBLE : View.GONE);
                txvFrames.setText(String.valueOf(frames.length));
                ImageView ivSelect = (ImageView) holder.findView(R.id.item_saved_exam_ivselect);
                // Only the item just tapped plays the select animation; resetting selected to -1
                // keeps later rebinds, such as scrolling, from animating it again.
                if (selected == position) {
                    selected = -1;
                    int selectRes = selectList.get(position) ? R.drawable.selected : R.drawable.not_selected;
                    animationDecorate.animateSelect(ivSelect, () -> ivSelect.setImageResource(selectRes));
                } else {
                    ivSelect.setImageResource(selectList.get(position) ? R.drawable.selected : R.drawable.not_selected);
                }
                holder.itemView.setOnClickListener(view -> {
                    selected = position;
                    selectList.set(position, !selectList.get(position));
                    // Net effect is one more or one fewer than before, matching the flipped entry.
                    chooseNum = selectList.get(position) ? ++chooseNum : --chooseNum;
                    updateTitle();
                    // Rebinding just this item is what triggers the animation branch above.
                    notifyItemChanged(position);
                });
            }
        };
        // No image has been tapped yet, so none starts with the select animation
        imgAdapter.setLastItem(-1);
        mRecycPic.setAdapter(imgAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the DICOM send screen: a send from elsewhere shows End Exam again
        isFromSavedExamActivityPage = false;
        // A nonzero value is a string resource id; it is shown once and reset to 0 so the toast
        // does not repeat on the next resume.
        if (Probe.AlertSqPicReEdited != 0) {
            CommonUtils.showToast(this, getString(Probe.AlertSqPicReEdited), Toast.LENGTH_SHORT);
            Probe.AlertSqPicReEdited = 0;
        }
        // Re-editing, the patient screen and deleting all change the records
        loadExams();
    }

    /** Reads every exam, newest first, and shows the one shown before (or the newest). */
    private void loadExams() {
        // The shown exam is remembered by id because the model objects are rebuilt below.
        long shownId = pm == null ? 0 : pm.get_patientId();
        examList.clear();
        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        // Each row is only used for its _id; the full model is loaded through PatientInfo.
        Cursor cursor = SqliteHelper.getInstance(getApplicationContext()).selectAllData();
        try {
            while (cursor.moveToNext()) {
                examList.add(patientInfo.getPatientInfo(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
            }
        } finally {
            // The cursor closes even if loading a model throws.
            cursor.close();
        }
        // Reversing puts the last row returned first.
        Collections.reverse(examList);
        PatientModel show = examList.isEmpty() ? null : examList.get(0);
        // If the remembered id is gone, for example after deleting the whole exam, the first exam
        // stays chosen; an empty list leaves null, which clears the right side.
        for (PatientModel exam : examList) {
            if (exam.get_patientId() == shownId) {
                show = exam;
            }
        }
        showExam(show);
    }

    private void showExam(PatientModel exam) {
        // The lists are cleared and refilled in place, since both adapters hold these same
        // objects.
        pm = exam;
        imagePathList.clear();
        selectList.clear();
        if (pm != null) {
            imagePathList.addAll(getImagePaths(pm));
        }
        for (int i = 0; i < imagePathList.size(); i++) {
            selectList.add(false);
        }
        // Any earlier selection is dropped along with the old image list.
        chooseNum = 0;
        updateTitle();
        examAdapter.notifyDataSetChanged();
        imgAdapter.notifyDataSetChanged();
    }

    /** The exam's image entries; a record with no image has an empty imagePath. */
    private static List<String> getImagePaths(PatientModel exam) {
        // "".split(",") yields one empty entry, which would show as a phantom image, so an empty
        // path list is returned instead.
        if (exam.get_imagePath().isEmpty()) {
            return new ArrayList<>();
        }
        // For example, "a.jpg,b1.jpg;b2.jpg" gives two entries, the second with two frames.
        return new ArrayList<>(Arrays.asList(exam.get_imagePath().split(",")));
    }

    private void updateTitle() {
        mTxvTitle.setText(chooseNum + " " + getString(R.string.selected_one));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.saved_exam_imgBack) {
            finish();
            return;
        }
        // Every button below works on the shown exam.
        if (pm == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.saved_exam_txvPatient:
                Intent patientIntent = new Intent(this, PatientActivity.class);
                patientIntent.putExtra("FROM_RE_EDIT", true);
                patientIntent.putExtra("REEDIT_PATIENT_ID", pm.get_patientId());
                startActivity(patientIntent);
                break;
            case R.id.saved_exam_txvReport:
                startActivity(ReportActivity.getReportIntent(this, pm));
                break;
            case R.id.saved_exam_txvExport:
                // With the custom export path on, the export asks for its folder first, as the report's does
                if (!imagePathList.isEmpty() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SETTINGS_EXPORT_CUSTOM_PATH", false)) {
                    exportLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
                } else {
                    CommonUtils.toggleExportCustomPath = false;
                    chooseExport();
                }
                break;
            case R.id.saved_exam_txvDicom:
                // The export queues the exam's DICOM files; the send screen uploads the queue
                // once connected, and hides End Exam. The queue stays in the app's storage, whatever
                // folder an earlier export was given.
                CommonUtils.toggleExportCustomPath = false;
                export(4, false, 0);
                // Set after the export call; onResume resets it when this screen comes back.
                isFromSavedExamActivityPage = true;
                Intent dicomIntent = new Intent(this, SendDicomServerActivity.class);
                dicomIntent.putExtra("Re_SSID", "");
                startActivity(dicomIntent);
                break;
            case R.id.saved_exam_ll_detail:
                reEdit();
                break;
            case R.id.saved_exam_ll_delete:
                delete();
                break;
            case R.id.saved_exam_ll_checkall:
                // Toggles between all and none: with 2 of 5 selected it selects all 5, with 5 of 5
                // it clears them.
                boolean checkAll = chooseNum != selectList.size();
                Collections.fill(selectList, checkAll);
                chooseNum = checkAll ? selectList.size() : 0;
                updateTitle();
                imgAdapter.notifyDataSetChanged();
                break;
        }
    }

    private void reEdit() {
        // Exactly one image must be selected.
        if (chooseNum != 1) {
            CommonUtils.showToast(this, getString(R.string.only_one_pic_can_review), Toast.LENGTH_SHORT);
            return;
        }
        // With chooseNum 1, the single true entry gives the image's position.
        int position = selectList.indexOf(true);
        // Only a still B-mode image keeps the clean base map that re-editing draws on
        if (!new File(pm.get_reviewReEditImagePath().split(",", -1)[position]).isFile()) {
            CommonUtils.showToast(this, getString(R.string.saved_exam_cannot_re_edit), Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(this, ReviewEditActivity.class);
        intent.putExtra(ReviewEditActivity.ARGUMENT_POS, position);
        intent.putExtra(ReviewEditActivity.PATIENT, pm);
        startActivity(intent);
    }

    private void chooseExport() {
        // No images means nothing to export, so no dialog.
        if (imagePathList.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.saved_exam_export_as)
                .setItems(R.array.saved_exam_export_types, (dialog, which) -> {
                    // JPG, PNG, BMP, DICOM single frames, DICOM multi-frame, share as JPG
                    isShare = which == 5;
                    // Choices 0 to 2 pass straight through as exportTp with video; 3 and 4 both
                    // use exportTp 3 with DICOMTp 0 or 1; the share choice exports as choice 0
                    // with isShare set.
                    if (which <= 2) {
                        export(which, true, 0);
                    } else if (which == 3) {
                        export(3, false, 0);
                    } else if (which == 4) {
                        export(3, false, 1);
                    } else {
                        export(0, true, 0);
                    }
                })
                .show();
    }

    /**
     * Exports the whole exam. modeCnt counts, per mode code, the single-frame images that can
     * become DICOM: the multi-frame DICOM export gathers that many into one file.
     */
    private void export(int exportTp, boolean addVideo, int DICOMTp) {
        // Parallel to MODE_CODE: modeCnt[m] counts images whose series equals MODE_CODE[m].
        int[] modeCnt = new int[MODE_CODE.length];
        String[] series = pm.get_series().split(",");
        String[] pixelSpacing = pm.get_pixelSpacing().split(",");
        for (int k = 0; k < series.length; k++) {
            // Multi-frame entries, whose series holds ';', and images that getDICOMFeatureType
            // rejects for their pixel spacing are not counted.
            if (series[k].contains(";") || !DeviceConnActivity.uniqueProbe.getDICOMFeatureType(pixelSpacing[k])) {
                continue;
            }
            for (int m = 0; m < MODE_CODE.length; m++) {
                // For example, a series of "2" adds one to modeCnt[1].
                if (MODE_CODE[m] == Integer.valueOf(series[k])) {
                    modeCnt[m]++;
                }
            }
        }
        CommonUtils.exportUserFiles(this, DeviceConnActivity.uniqueProbe, pm, exportTp, addVideo, true, DICOMTp, modeCnt);
    }

    /** Deletes the selected images, or the whole exam when all are selected. */
    private void delete() {
        // Nothing selected: only a toast.
        if (chooseNum == 0) {
            CommonUtils.showToast(this, getString(R.string.saved_exam_select_first), Toast.LENGTH_SHORT);
            return;
        }
        // Selecting every image deletes the record itself rather than leaving an exam with no
        // images.
        boolean wholeExam = chooseNum == selectList.size();
        new AlertDialog.Builder(this)
                .setMessage(wholeExam ? getString(R.string.saved_exam_delete_exam) : getString(R.string.saved_exam_delete_images, chooseNum))
                .setPositiveButton(R.string.scu_delete_confrim, (dialog, which) -> {
                    // Positions are collected in ascending order, which removeEntries relies on.
                    List<Integer> positions = new ArrayList<>();
                    for (int i = 0; i < selectList.size(); i++) {
                        if (selectList.get(i)) {
                            positions.add(i);
                        }
                    }
                    // Files are deleted first, while pm and imagePathList still hold the old
                    // per-image lists the positions refer to.
                    deleteFiles(positions);
                    if (wholeExam) {
                        // The record goes away entirely; this branch shows no success toast.
                        CommonUtils.deletePic(this, pm);
                        SqliteHelper.getInstance(getApplicationContext()).deleteData(pm.get_patientId());
                    } else {
                        deleteEntries(positions);
                        CommonUtils.showToast(this, getString(R.string.delete_suc), Toast.LENGTH_SHORT);
                    }
                    // Reloading re-reads the changed record, or falls back to the first exam when
                    // it was deleted.
                    loadExams();
                })
                .setNegativeButton(R.string.scu_cancel, null)
                .show();
    }

    /** The image, its PW text and its re-edit base map and JSON, every frame of a multi-frame one. */
    private void deleteFiles(List<Integer> positions) {
        // The -1 limit keeps trailing empty entries so every position has an entry in these lists.
        String[] pwInfoPath = pm.get_pwInfoPath().split(",", -1);
        String[] reEditImagePath = pm.get_reviewReEditImagePath().split(",", -1);
        String[] reEditInfoPath = pm.get_reviewReEditInfoPath().split(",", -1);
        for (int position : positions) {
            // Each path entry may hold several frames, all removed through the ';' separator.
            CommonUtils.deletePicOneOrMulti(imagePathList.get(position), ";");
            CommonUtils.deleteTXTOne(pwInfoPath[position], ";");
            CommonUtils.deleteReviewReEditImageOne(reEditImagePath[position], ";");
            CommonUtils.deleteReviewReEditInfoOne(reEditInfoPath[position], ";");
        }
    }

    /** Removes the images' entries from every per-image list of the record. */
    private void deleteEntries(List<Integer> positions) {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance(getApplicationContext());
        ContentValues cv = new ContentValues();
        // The stored row is read instead of pm, so every column is rewritten from what the
        // database holds.
        Cursor cursor = sqliteHelper.selectData(pm.get_patientId());
        try {
            // The exam's record is expected to exist, as it was just loaded.
            cursor.moveToFirst();
            for (String column : IMAGE_COLUMNS) {
                // Per-image columns index images from 0, while date and time use offset 1 to skip
                // the exam start entry.
                cv.put(column, removeEntries(cursor.getString(cursor.getColumnIndexOrThrow(column)), positions, 0));
            }
            for (String column : IMAGE_COLUMNS_AFTER_START) {
                cv.put(column, removeEntries(cursor.getString(cursor.getColumnIndexOrThrow(column)), positions, 1));
            }
        } finally {
            cursor.close();
        }
        // All the trimmed lists are written back in one update.
        sqliteHelper.updateData(cv, pm.get_patientId());
    }

    private static String removeEntries(String list, List<Integer> positions, int offset) {
        List<String> entries = new ArrayList<>(Arrays.asList(list.split(",", -1)));
        // Removing from the highest position down keeps earlier indices valid: positions [1,3] on
        // "a,b,c,d,e" remove d, then b, leaving "a,c,e". The sum is an int, so remove drops by
        // index, not by value.
        for (int i = positions.size() - 1; i >= 0; i--) {
            entries.remove(positions.get(i) + offset);
        }
        return TextUtils.join(",", entries);
    }

    // Export progress: the export calls these on its worker thread, except onShowDialogOnly
    @Override
    public void onShowingProgress(boolean isShow) {
        // Views may only be touched on the UI thread; the bar and text reset whenever the overlay
        // is shown or hidden.
        runOnUiThread(() -> {
            mProgressBar.setProgress(0);
            mTxvProgress.setText("");
            mFrameProgress.setVisibility(isShow ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void onToastShowing(String s) {
        runOnUiThread(() -> CommonUtils.showToast(this, s, Toast.LENGTH_LONG));
    }

    @Override
    public void onSetProgress(int progress, int idx, int totalLen) {
        runOnUiThread(() -> {
            mProgressBar.setProgress(progress);
            // idx counts from 0, so the first of three files shows "1/3".
            mTxvProgress.setText((idx + 1) + "/" + totalLen);
        });
    }

    @Override
    public void onShowDialogOnly(Context context, String msg) {
        CommonUtils.showDialogOnly(context, msg);
    }

    @Override
    public void onShareFilePath(ArrayList<String> filePath) {
        // Any export other than the share choice delivers its paths here too, and they are
        // ignored.
        if (!isShare) {
            return;
        }
        // Cleared so a later export does not open the chooser.
        isShare = false;
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : filePath) {
            uris.add(Uri.fromFile(new File(path)));
        }
        runOnUiThread(() -> {
            // file:// Uris may leave the app only without the VM policy's checks
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // The wildcard type lets one intent carry mixed file types.
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, getString(R.string.saved_exam_share)));
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the receivers set in onCreate, so the export has nothing left to report to in
        // this finished activity.
        CommonUtils.initCallback(null);
        CommonUtils.initShareCallback(null);
    }
}
