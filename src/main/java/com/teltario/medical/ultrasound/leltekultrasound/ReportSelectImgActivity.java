/*
 * Lets the user pick still images from one patient record to put in a report, then returns the
 * picks to the activity that started it. The PatientModel from the intent extras holds
 * comma-separated fields with one entry per capture. setRecyclerView splits them, drops entries
 * whose path contains ".mp4" or ";", keeps the rest in lists that share one index, and decodes
 * each kept path to a bitmap. A three-column grid shows the images: a tap toggles selection and
 * updates the count in the title, and a long press or the detail button opens a full-size preview
 * that close or Back dismisses. confirm joins the selected entries of each list into
 * comma-terminated strings, sends them back under the key constants and finishes with RESULT_OK.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.adapter.BaseAdapter;
import com.teltario.medical.ultrasound.leltekultrasound.adapter.BaseViewHolder;
import com.teltario.medical.ultrasound.leltekultrasound.animation.IAnimationDecorate;
import com.teltario.medical.ultrasound.leltekultrasound.animation.PicEdtAnimImpl;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ReportSelectImgActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Intent extra keys: ARGUMENT_POS and PATIENT are read in onCreate, and the IMG_ keys name the
     * comma-terminated strings that confirm puts on the result intent.
     */
    public final static String ARGUMENT_POS = "Position";
    public final static String PATIENT = "Patient";
    public final static String PATIENT_ID = "patientId";
    public final static String IMG_STR = "imgs";
    public final static String IMG_AREA_DATA_STR = "area";
    public final static String IMG_AREA2_DATA_STR = "area2";
    public final static String IMG_MEASURE_DATA_STR = "measure";
    public final static String IMG_BLADDERL_DATA_STR = "bladderL";
    public final static String IMG_BLADDERR_DATA_STR = "bladderR";
    public final static String IMG_BLADDERVOL_DATA_STR = "bladderVol";
    public final static String IMG_M_VERTICAL_MEASURE_DATA_STR = "M Measure Length";

    private BaseAdapter<String> adapter;

    private int mPosition;
    private PatientModel pm;
    private IAnimationDecorate animationDecorate;
    private Toast mToast = null;

    private String mFilesPath;
    private ArrayList<String> pathList;             //用於裝SDCard裡面儲存的圖片字符串路徑
    private ArrayList<Bitmap> bitmapImage;          //用於裝取出的圖片
    private ArrayList<Boolean> selectList;          //用於檢測被選取的圖片是被選
    /**
     * Date and time per kept image, aligned with pathList by index once the first entry of each
     * source field has been moved into imgDateListFull or imgTimeListFull.
     */
    private ArrayList<String> imgDateList;
    private ArrayList<String> imgTimeList;
    private String imgDateListFull;
    private String imgTimeListFull;
    /**
     * Measurement strings copied unchanged from the patient record, one entry per kept image in
     * pathList order; confirm reads them by the same index as selectList.
     */
    private ArrayList<String> measureDataList;
    private ArrayList<String> ellipseDataList;
    private ArrayList<String> polygonDataList;
    private ArrayList<String> bladderLeftDataList;
    private ArrayList<String> bladderRightDataList;
    private ArrayList<String> bladderVolumeDataList;
    private ArrayList<String> MVerticalMeasureDataList;
    private long patientID;
    /**
     * Count of true entries in selectList, kept in step by the item tap listener; detail needs it
     * to be exactly 1.
     */
    private int chooseNum = 0;

    private LinearLayout mLinearBar;
    private FrameLayout mFrameBGD;
    private FrameLayout mFrameCover;
    private FrameLayout mFramePhoto;
    private LinearLayout mLinearDetail;
    private LinearLayout mLinearDelete;
    private LinearLayout mLinearConfirm;

    private ImageView    mImgCover;
    private ImageView    mImgBack;
    private ImageView    mImgClose;
    private RecyclerView mRecycPic;
    private TextView     mTxvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_select);
        // Views must be bound before the animation helper is built and before setRecyclerView
        // runs, since both use these fields.
        loadLayout();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mPosition = intent.getIntExtra(ARGUMENT_POS,0);
        // The PATIENT extra must be present, because every later step reads its fields through pm.
        pm = (PatientModel) bundle.getSerializable(PATIENT);
        patientID = pm.get_patientId();
        mFilesPath = pm.get_imagePath();
        // close, detail and the adapter cast animationDecorate back to PicEdtAnimImpl, so it must
        // stay that type.
        animationDecorate = new PicEdtAnimImpl(this, mLinearBar,mLinearDetail,mLinearDelete);
        animationDecorate.animateReport();

        setRecyclerView();
        Brightness.setLelBrightnessMax(this);
    }

    private void showToast(String msg) {
        CommonUtils.showToast(this, msg, Toast.LENGTH_SHORT);

    }

    private void loadLayout(){
        mImgBack = findViewById(R.id.report_selected_imgBack);

        mImgBack.setOnClickListener(this);
        mTxvTitle = findViewById(R.id.report_selected);
        // The title starts as "0" plus the label, matching the all-false selectList built later.
        mTxvTitle.setText(chooseNum + " " + getString(R.string.selected_one));
        mRecycPic = findViewById(R.id.report_picedt_recyclerview);
        mLinearBar = findViewById(R.id.report_picedt_ll_bar);
        mLinearDetail = findViewById(R.id.report_picedt_ll_detail);
        mLinearDetail.setOnClickListener(this);
        mLinearDelete = findViewById(R.id.report_picedt_ll_delete);
        mLinearDelete.setOnClickListener(this);
        mLinearConfirm = findViewById(R.id.report_picedt_ll_confirm);
        mLinearConfirm.setOnClickListener(this);
        mFrameBGD = findViewById(R.id.report_picedt_fl_background);
        mFrameBGD.setOnClickListener(this);
        mFrameCover = findViewById(R.id.report_picedt_fl_cover);
        mFramePhoto = findViewById(R.id.report_picedt_fl_photoframe);
        mFramePhoto.setOnClickListener(this);
        mImgCover = findViewById(R.id.report_picedt_iv_cover);
        mImgClose = findViewById(R.id.report_picedt_iv_close);
        mImgClose.setOnClickListener(this);
    }

    private void setRecyclerView(){
        pathList = new ArrayList<>();
        imgDateList = new ArrayList<>();
        imgTimeList = new ArrayList<>();
        measureDataList = new ArrayList<>();
        ellipseDataList = new ArrayList<>();
        polygonDataList = new ArrayList<>();
        bladderLeftDataList = new ArrayList<>();
        bladderRightDataList = new ArrayList<>();
        bladderVolumeDataList = new ArrayList<>();
        MVerticalMeasureDataList = new ArrayList<>();

        // Each field splits on commas into one entry per capture, and entries with the same index
        // belong together; String.split drops trailing empty entries.
        ArrayList<String> tmpList = new ArrayList<>(Arrays.asList(pm.get_imagePath().split(",")));
        ArrayList<String> tmpDateList = new ArrayList<>(Arrays.asList(pm.get_date().split(",")));
        // The first date and time entries are set aside in the Full fields and removed, so index i
        // of the remaining lists matches path i.
        imgDateListFull = tmpDateList.get(0);
        tmpDateList.remove(0);
        ArrayList<String> tmpTimeList = new ArrayList<>(Arrays.asList(pm.get_time().split(",")));
        imgTimeListFull = tmpTimeList.get(0);
        tmpTimeList.remove(0);
        ArrayList<String> tmpMeasureList = new ArrayList<>(Arrays.asList(pm.get_measureData().split(",")));
        ArrayList<String> tmpEllipseList = new ArrayList<>(Arrays.asList(pm.get_ellipseData().split(",")));
        ArrayList<String> tmpPolygonList = new ArrayList<>(Arrays.asList(pm.get_polygonData().split(",")));
        ArrayList<String> tmpBladderLeftList = new ArrayList<>(Arrays.asList(pm.get_bladderLeftData().split(",")));
        ArrayList<String> tmpBladderRightList = new ArrayList<>(Arrays.asList(pm.get_bladderRightData().split(",")));
        ArrayList<String> tmpBladderVolList = new ArrayList<>(Arrays.asList(pm.get_bladderVolumeData().split(",")));
        ArrayList<String> tmpMVerticalMeasureList = new ArrayList<>(Arrays.asList(pm.get_MVerticalMeasureData().split(",")));
        ArrayList<String> tmpPixelSpacingList = new ArrayList<>(Arrays.asList(pm.get_pixelSpacing().split(",")));

        // Videos and multi-frame entries are skipped; their pixel spacing is dropped to keep indices aligned
        int removeCount = 0;
        // Worked trace for paths a.jpg, v.mp4, b.jpg, w.mp4: at i=1 spacing index 1 is removed and
        // removeCount becomes -1; at i=3 index 2 is removed, where original entry 3 now sits. The
        // spacing list ends with only the entries for a.jpg and b.jpg.
        for(int i=0;tmpList.size()>i;i++){
            if(tmpList.get(i).contains(".mp4") || tmpList.get(i).contains(";")){
                tmpPixelSpacingList.remove(i + removeCount);
                --removeCount;
            }else{
                // Each kept entry is appended to every parallel list together, so all of them,
                // plus selectList, bitmapImage and the trimmed spacing list, share one index.
                pathList.add(tmpList.get(i));
                imgDateList.add(tmpDateList.get(i));
                imgTimeList.add(tmpTimeList.get(i));
                measureDataList.add(tmpMeasureList.get(i));
                ellipseDataList.add(tmpEllipseList.get(i));
                polygonDataList.add(tmpPolygonList.get(i));
                bladderLeftDataList.add(tmpBladderLeftList.get(i));
                bladderRightDataList.add(tmpBladderRightList.get(i));
                bladderVolumeDataList.add(tmpBladderVolList.get(i));
                MVerticalMeasureDataList.add(tmpMVerticalMeasureList.get(i));
            }
        }

        // All kept images are decoded here, before the grid exists, and the result has one entry
        // per path, which may be null.
        bitmapImage = new ArrayList<>(setSelectedImage(pathList));
        // One false per path, so selection state is indexed the same way as pathList.
        selectList = new ArrayList<>();

        for(int i=0;pathList.size()>i;i++){
            selectList.add(false);
        }

        Objects.requireNonNull(mRecycPic.getItemAnimator()).setChangeDuration(0);
        mRecycPic.setHasFixedSize(true);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setRemoveDuration(100);
        mRecycPic.setItemAnimator(animator);
        // Three columns; positions in the grid are indices into pathList and every parallel list.
        mRecycPic.setLayoutManager(new GridLayoutManager(this,3));
        adapter = new BaseAdapter<String>(this, pathList, R.layout.item_picedt) {
            @Override
            public void doOnBindViewHolder(BaseViewHolder holder, int position) {
                // Thumbnails are cropped to 640x484 without a transition, so rebinds after
                // notifyItemChanged don't flash.
                GlideApp.with(ReportSelectImgActivity.this)
                        .load(bitmapImage.get(position))
                        .centerCrop()
                        .override(640,484)
                        .dontAnimate()
                        .into((ImageView) holder.findView(R.id.item_picedt_iv));

                GlideApp.with(ReportSelectImgActivity.this)
                        .load(pathList.get(position).contains(".mp4")?R.drawable.ic_film_strip:R.drawable.ic_picture)
                    .into((ImageView) holder.findView(R.id.item_mark));

                // selected and lastSelected belong to the adapter, not to this activity. Only the
                // item just tapped plays the check animation before its icon changes; every other
                // bind sets the icon at once.
                if(selected == position) {
                    ((PicEdtAnimImpl)animationDecorate).animateSelect(holder.findView(R.id.item_picedt_ivselect), ()->{
                        // The callback runs after the animation and may fire once the activity is
                        // gone, and Glide won't start a load for a destroyed activity.
                        if(!isDestroyed()) {
                            GlideApp.with(ReportSelectImgActivity.this)
                                    .load(selectList.get(position) ? R.drawable.selected : R.drawable.not_selected)
                                    .dontAnimate()
                                    .override(128, 128)
                                    .into((ImageView) holder.findView(R.id.item_picedt_ivselect));
                        }
                    });
                }
                else {
                    if(!isDestroyed()) {
                        GlideApp.with(ReportSelectImgActivity.this)
                                .load(selectList.get(position) ? R.drawable.selected : R.drawable.not_selected)
                                .dontAnimate()
                                .override(128, 128)
                                .into((ImageView) holder.findView(R.id.item_picedt_ivselect));
                    }
                }
                if(!isDestroyed()) {
                    // Reads the pixel spacing at the same position, which depends on the removal
                    // loop keeping that list aligned with pathList; the DICOM badge shows only
                    // when the probe reports the feature for that value.
                    String value = tmpPixelSpacingList.get(position);
                    if(!DeviceConnActivity.uniqueProbe.getDICOMFeatureType(value))
                        holder.findView(R.id.item_dicom_dcm).setVisibility(View.GONE);
                    else
                        holder.findView(R.id.item_dicom_dcm).setVisibility(View.VISIBLE);
                }

                // Toggling flips the entry, and the ternary stores the pre-incremented or
                // pre-decremented count: selecting a third image moves 2 to 3, and tapping it
                // again returns to 2. notifyItemChanged rebinds this item so the selected ==
                // position branch plays the animation.
                holder.itemView.setOnClickListener(view -> {
                    selected = position;
                    selectList.set(position, !selectList.get(position));
                    chooseNum = selectList.get(position)?++chooseNum:--chooseNum;
                    mTxvTitle.setText(chooseNum + " " + getString(R.string.selected_one));
                    notifyItemChanged(position);
                    lastSelected = selected;
                });
                // Long press shows the full image fit to the preview; returning true consumes the
                // event, so the tap listener does not also toggle selection.
                holder.itemView.setOnLongClickListener(view -> {
                    mFrameBGD.setVisibility(View.VISIBLE);
                    mFrameCover.setVisibility(View.VISIBLE);
                    GlideApp.with(ReportSelectImgActivity.this)
                            .load(bitmapImage.get(position))
                            .fitCenter()
                            .into(mImgCover);

                    ((PicEdtAnimImpl)animationDecorate).animatePhotoFrameEnter(mFrameBGD,mImgCover,mFramePhoto);
                    return true;
                });
            }
        };
        mRecycPic.setAdapter(adapter);
        // The scroll to the first item is posted to run 300 ms later, after the adapter has been
        // attached.
        new Handler().postDelayed(() -> mRecycPic.smoothScrollToPosition(0),300);
    }

    @Override
    public void onClick(View view) {
        // Tapping the background or the close icon both dismiss the preview.
        switch (view.getId()){
            case R.id.report_selected_imgBack:
                finish();
                break;
            case R.id.report_picedt_ll_detail://view
                detail();
                break;
            case R.id.report_picedt_ll_confirm:
                confirm();
                break;
            case R.id.report_picedt_fl_background:
                close();
                break;
            case R.id.report_picedt_iv_close:
                close();
                break;
        }
    }

    public void close(){
        ((PicEdtAnimImpl)animationDecorate).animatePhotoFrameExit(mFrameBGD,mImgCover,mFramePhoto,()->{
            mFrameBGD.setVisibility(View.GONE);
            mFrameCover.setVisibility(View.GONE);
        });
    }

    public void detail(){
        // Preview needs exactly one selection, and with none or several only a toast appears;
        // indexOf(true) then finds that single selected image.
        if(chooseNum != 1){
            showToast(getString(R.string.only_one_pic_can_review));
            return;
        } else {
            mFrameBGD.setVisibility(View.VISIBLE);
            mFrameCover.setVisibility(View.VISIBLE);
            GlideApp.with(this)
                    .load(bitmapImage.get(selectList.indexOf(true)))
                    .into(mImgCover);

            ((PicEdtAnimImpl)animationDecorate).animatePhotoFrameEnter(mFrameBGD,mImgCover,mFramePhoto);
        }
    }

    public void confirm(){
        final Intent intent = new Intent(this, ReportActivity.class);
        ArrayList<String> path = new ArrayList<>(pathList);

        String imgs = "";
        String measure = "";
        String ellipse = "";
        String polygon = "";
        String bladderL = "";
        String bladderR = "";
        String bladderVolume = "";
        String MVerticalMeasure = "";
        // Walks selectList in grid order and appends each selected entry plus a comma to every
        // string. With paths a,b,c and items 0 and 2 selected, imgs becomes "a,c,", and with
        // nothing selected every string stays empty.
        for(int i=0;i<selectList.size();i++){
            if(selectList.get(i)){
                imgs += path.get(i) + ",";
                measure += measureDataList.get(i) + ",";
                ellipse += ellipseDataList.get(i) + ",";
                polygon += polygonDataList.get(i) + ",";
                bladderL += bladderLeftDataList.get(i) + ",";
                bladderR += bladderRightDataList.get(i) + ",";
                bladderVolume += bladderVolumeDataList.get(i) + ",";
                MVerticalMeasure += MVerticalMeasureDataList.get(i) + ",";
            }
        }
        // Ellipse data goes under IMG_AREA_DATA_STR and polygon data under IMG_AREA2_DATA_STR, so
        // the receiver must read them with these same keys.
        intent.putExtra(IMG_STR, imgs);
        intent.putExtra(IMG_MEASURE_DATA_STR, measure);
        intent.putExtra(IMG_AREA_DATA_STR, ellipse);
        intent.putExtra(IMG_AREA2_DATA_STR, polygon);
        intent.putExtra(IMG_BLADDERL_DATA_STR, bladderL);
        intent.putExtra(IMG_BLADDERR_DATA_STR, bladderR);
        intent.putExtra(IMG_BLADDERVOL_DATA_STR, bladderVolume);
        intent.putExtra(IMG_M_VERTICAL_MEASURE_DATA_STR, MVerticalMeasure);
        // The result reaches the caller only if this activity was started for a result; finish
        // delivers it.
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open preview and leaves the activity only when the overlay is
        // hidden.
        if(mFrameBGD.getVisibility() == View.VISIBLE) close();
        else super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs this activity's simple class name through the debug trace helper on each resume.
        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }


    /**
     * Decodes each path into a bitmap in list order and adds null for a path that is not a regular
     * file. A path whose read throws an IOException also gets null, so the result stays parallel to path.
     */
    public ArrayList<Bitmap> setSelectedImage(List<String> path) {
        ArrayList<Bitmap> bitmap = new ArrayList<>();
        BufferedInputStream bufferFile;
        for (int i = 0; i < path.size(); i++) {
            try {
                File openFile = new File(path.get(i));
                if (openFile.isFile()) {
                    bufferFile = new BufferedInputStream(new FileInputStream(path.get(i)));
                    // decodeStream returns null when the bytes can't be decoded, so an entry can
                    // be null even for an existing file.
                    bitmap.add(BitmapFactory.decodeStream(bufferFile));
                    bufferFile.close();
                } else {
                    bitmap.add(null);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // If the exception came after the add, for example from close, the size is already
                // i+1 and nothing more is added, so there is still one entry per path.
                if (bitmap.size() <= i) bitmap.add(null);
            }
        }
        return bitmap;
    }
}
