/*
 * Reopens one stored ultrasound image of a patient for further editing and saves the result back
 * to the patient record. onCreate picks the base bitmap and the JSON parameter file at the given
 * position from comma-separated lists in the passed PatientModel. loadLayout then restores the
 * image view, info labels and body mark from that JSON and wires the measure, annotate, body-mark
 * and save controls. Annotation text editing runs through local broadcasts handled by
 * mAnnotateReceiver. saveImage appends a new entry to the stored record, while overwriteImage
 * replaces the entry at coverPosition; both write the unchanged base bitmap plus the JSON list
 * from getDualParametersJsonArrayList.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.customview.BodyMarkDiaplayView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.BodyMarkWrapperView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MovableEditText;
import com.teltario.medical.ultrasound.leltekultrasound.customview.PopupwindowMeasure;
import com.teltario.medical.ultrasound.leltekultrasound.helper.JsonData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PresentOrPastValueHelper;
import com.teltario.medical.ultrasound.leltekultrasound.helper.Utils;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being an Activity, it receives the measurement popup's item choice, the image view's
 * general and zoom callbacks, and body-mark rotation and drag updates; the bladder, cardiac and
 * zoom callbacks at the end of the class are left empty.
 */
public class ReviewEditActivity extends AppCompatActivity implements PopupwindowMeasure.ICallback, UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback , UsImageView.ZoomCallback{

    /**
     * Rebuilt on each press of the measure button; the chosen item comes back through
     * onPositionClick.
     */
    private PopupwindowMeasure mMeasurePopupwindow;

    /**
     * Large body-mark view that the user rotates and drags; the body-mark fields below hold its
     * coordinates, and its callbacks copy them to the display view.
     */
    private BodyMarkWrapperView mBodyMarkWrapperView;
    /**
     * Smaller copy of the body mark whose geometry is the wrapper's multiplied by the ratio of the
     * two views' dp values; its visibility also decides whether a body mark is saved.
     */
    private BodyMarkDiaplayView mBodymarkDiaplayView;
    /**
     * Icon picker dialog, kept so that clearBodyMark and an icon pick can cancel it.
     */
    private AlertDialog dialogBodyMark;
    /**
     * Intent extra keys: the entry index within the patient's comma-separated lists, and the
     * serialized PatientModel.
     */
    public static final String ARGUMENT_POS = "Position";
    public static final String PATIENT = "Patient";
    /**
     * Model as passed in the intent; it supplies the source entry's paths and metadata, while both
     * save paths reload the current record from PatientInfo instead.
     */
    private PatientModel pm;
    /**
     * Index of the edited entry in every comma-separated list of pm.
     */
    private int mPosition;
    private UsImageView reEdit_image_view;

    /**
     * Static, so these paths are shared by all instances of this activity within the process.
     */
    private static String reviewReEditImagePath;                  //This image is used to draw on
    private static String reviewReEditInfoPath;                   //All about parameters

    /**
     * Index of the record entry that overwriteImage replaces; it starts at mPosition and moves to
     * the appended entry after each saveImage.
     */
    private int coverPosition;
    /**
     * Targets of an overwrite: the captured image file plus the re-edit image and JSON info files,
     * all switched to the newly written files by saveImage.
     */
    private static String coverImagePath;                        // When press overwrite button, the image will be saved in this path
    private static String coverReviewReEditImagePath;
    private static String coverReviewReEditInfoPath;

    /**
     * Key used with PatientInfo to reload and update the stored record.
     */
    private long patientID;
    private Toast mToast =null;

    /**
     * Info labels filled from the JSON by redrawImportImgElement and written back, text unchanged,
     * under the same tags by getDualParametersJsonArrayList.
     */
    private TextView
            reEdit_txvXdc,reEdit_txvXBeamform,reEdit_txvXmi,reEdit_txvXRx,reEdit_txvXGain,reEdit_txvXti,reEdit_txvXPreset,
            reEdit_txvXGrayMap,reEdit_txvXDepth,reEdit_txvXvol,reEdit_txvXDRange,reEdit_txvXCompound;

    private LinearLayout reEdit_lytMenu, reEdit_capturedArea1;
    private RelativeLayout reEdit_rytTitle;
    private RelativeLayout reEdit_relative_info;
    private ImageView reEdit_imgCenterLine;
    private ImageView reEdit_clickBody;
    private ImageView reEdit_imgFull;
    private ImageView reEdit_imgBack;
    private TextView reEdit_txvOverwriteFile, reEdit_txvSaveAsNewFile;

    //Measurement use
    private PopupMenu mPopupMenu;
    private MovableEditText reEdit_edtAnnotate;
    private TextView reEdit_txvAnchor,reEdit_txvMeasure,reEdit_txvAnnotate,reEdit_txvBodyMark;
    /**
     * Bitmap read from reviewReEditImagePath; both save paths write it back as it is, since
     * measurements and annotations travel in the JSON instead.
     */
    private Bitmap baseMap = null; //載入的圖
    /**
     * Icon path relative to the BodyMark_Icon asset folder, or N for none, which importBodyMark
     * treats as a cleared mark.
     */
    private String bodyMarkIcon = "N";
    /**
     * Rotation of the body mark, always read back from the wrapper view.
     */
    private int bodyMarkDegree = 0;
    /**
     * Body-mark geometry in the wrapper view's coordinates; the display view receives these values
     * multiplied by the dp ratio.
     */
    private float bodyMarkStart_x = 0f;
    private float bodyMarkStart_y = 0f;
    private float bodyMarkEnd_x = 0f;
    private float bodyMarkEnd_y = 0f;
    private float bodyMarkCir_x = 0f;
    private float bodyMarkCir_y = 0f;
    private float bodyMarkR = 0f;

    /**
     * Icon paths in the same order as the bitmaps handed to the picker, so adapter position i maps
     * a bitmap to its path.
     */
    private List<String> bodyMarkPath = new ArrayList<>();

    private boolean clearBodyMark = true;

    private boolean isGeneral = true;
    /**
     * Last index of each measurement tool; -1 means none started, so the next start uses index 0.
     */
    private int ellipseIndex = -1;
    private int measureIndex = -1;
    private int markIndex = -1;
    private int arrowIndex = -1;
    private int polygonIndex=-1;
    private int angleIndex = -1;

    //有保存在PatientModel的資料
    private ArrayList<String> measureList;
    /**
     * Per-entry lists split from the comma-joined strings in the model; each position belongs to
     * one stored image.
     */
    private ArrayList<String> ellipseList;
    private ArrayList<String> polygonList ;
    private ArrayList<String> bladderLeftList;
    private ArrayList<String> bladderRightList;
    private ArrayList<String> bladderVolumeList;
    private ArrayList<String> MVerticalMeasureList;
    private ArrayList<String> pixelSpacingList;
    private ArrayList<String> rowList;
    private ArrayList<String> columnList;
    private ArrayList<String> SSIDList;
    private ArrayList<String> frameRateList;
    private ArrayList<String> seriesList;
    private ArrayList<String> timeList;
    private ArrayList<String> dateList;
    private ArrayList<String> imagePathList;
    private ArrayList<String> reviewReEditImageList;
    private ArrayList<String> reviewReEditInfoList;

    /**
     * Annotation type passed to the image view when the annotate button adds a new annotation.
     */
    private final String UP_IMG = "UP_IMG";
    /**
     * Type carried by the last edit broadcast, handed back to onAnnotateEditExit.
     */
    private String annotateImgType;
    /**
     * Annotation currently open in the edit box; -1 when none is open, which makes
     * onAnnotateEditExit return at once.
     */
    private int mAnnotateIndex = -1;
    /**
     * Annotation removed by the popup menu's delete item, set by the popup broadcast.
     */
    private int mAnnotateIndexToDelete;

    /**
     * Created on the thread that constructs the activity, so the posted runnables touch the views
     * on that thread.
     */
    private Handler mHandler = new Handler();

    //For matrix save
    private Matrix mMatrix = null;

    //For matrix save, set to full screen
    private boolean fullscreenOn = false;

    private Bitmap screenSplitImportImg = null;
    private ArrayList<JSONObject> screenSplitImportJsonText = new ArrayList<>();

    /**
     * Holds the parameters restored from the JSON file, read through the REVIEW_EDIT type below.
     */
    private PresentOrPastValueHelper presentOrPastValueHelper;
    private String usImgType = "REVIEW_EDIT";

    //Annotation Edit use
    private BroadcastReceiver mAnnotateReceiver = new BroadcastReceiver() {
        // Reacts to four local broadcast actions, registered in loadLayout and unregistered in
        // onDestroy: open the edit box on an annotation, show the delete menu, or commit the open
        // edit on either of two touch actions.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any edit already open is committed first, so only one annotation is edited at a
            // time.
            if (intent.getAction().equals("com.teltario.medical.ultrasound.intent.action.SHOW_EDIT")) {
                annotateImgType = intent.getStringExtra("type");
                //If the user touches the specific annotate region,
                //    it will call the function to dismiss the already opened annotate
                onAnnotateEditExit(annotateImgType);

                // With a missing index extra mAnnotateIndex stays -1, so the later exit writes
                // nothing back.
                int editX = intent.getIntExtra("x", -1);
                int editY = intent.getIntExtra("y", -1);
                mAnnotateIndex = intent.getIntExtra("index", -1);
                String annotateText = intent.getStringExtra("text");

                // The cast requires the edit box to sit in a FrameLayout; the margins place its
                // corner at the touched point.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) reEdit_edtAnnotate.getLayoutParams();
                layoutParams.leftMargin = editX;
                layoutParams.topMargin = editY;
                reEdit_edtAnnotate.requestLayout();
                reEdit_edtAnnotate.setText(annotateText);
                reEdit_edtAnnotate.setBackgroundResource(R.color.transparent);
                reEdit_edtAnnotate.setVisibility(View.VISIBLE);
                // Returning false leaves the IME's own Done handling in place after the edit is
                // committed.
                reEdit_edtAnnotate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onAnnotateEditExit(annotateImgType);
                        }
                        return false;
                    }
                });
                reEdit_edtAnnotate.setFocusable(true);
                reEdit_edtAnnotate.setFocusableInTouchMode(true);
                reEdit_edtAnnotate.requestFocus();

                // Delayed 100 ms so the layout and focus requests above are processed before the
                // keyboard is shown; keyboardOn tells the image view that a keyboard is open.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reEdit_image_view.keyboardOn = true;
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(reEdit_edtAnnotate, 0);
                        // Full screen is left while typing; onAnnotateEditExit turns it back on.
                        if (fullscreenOn) {
                            Utils.setFullScreen(ReviewEditActivity.this, false);
                        }
                    }
                }, 100);
            } else if (intent.getAction().equals("com.teltario.medical.ultrasound.intent.action.SHOW_POPMENU")) {
                // Moves the anchor view to the touch point so the popup appears there.
                int popupX = intent.getIntExtra("x", -1);
                int popupY = intent.getIntExtra("y", -1);
                mAnnotateIndexToDelete = intent.getIntExtra("index", -1);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) reEdit_txvAnchor.getLayoutParams();
                layoutParams.leftMargin = popupX;
                layoutParams.topMargin = popupY;
                reEdit_txvAnchor.requestLayout();

                // Built 10 ms later, after the anchor's layout request, so the PopupMenu anchors
                // to the new position.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPopupMenu = new PopupMenu(ReviewEditActivity.this, reEdit_txvAnchor);
                        MenuInflater menuInflater = mPopupMenu.getMenuInflater();
                        menuInflater.inflate(R.menu.annotation, mPopupMenu.getMenu());
                        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int menuId = item.getItemId();
                                // Only the delete item acts; any item closes the menu.
                                if (menuId == R.id.delete) {
                                    reEdit_image_view.removeAnnotate(mAnnotateIndexToDelete);
                                }
                                mPopupMenu.dismiss();
                                return true;
                            }
                        });
                        // On dismissal full screen is set again when it was on.
                        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu popupMenu) {
                                if (fullscreenOn) {
                                    Utils.setFullScreen(ReviewEditActivity.this, true);
                                }
                            }
                        });
                        mPopupMenu.show();
                    }
                }, 10);
            } else if (intent.getAction().equals("com.bradatra.intent.action.TOUCH")) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(reEdit_edtAnnotate.getWindowToken(), 0);
                onAnnotateEditExit(annotateImgType);
            } else if(intent.getAction().equals("com.teltario.medical.ultrasound.intent.action.TOUCH_M")){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(reEdit_edtAnnotate.getWindowToken(), 0);
                onAnnotateEditExit(annotateImgType);
            }
        }
    };

    /**
     * Reads the entry index and model from the intent and fixes the file paths for this session;
     * the model extra must be present or reading its patient id throws NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_edit);
        Intent intent = this.getIntent();
        // Defaults to 0, the first stored image, when the extra is missing.
        mPosition = intent.getIntExtra(ARGUMENT_POS,0);
        pm  = (PatientModel) intent.getExtras().getSerializable(PATIENT);
        patientID = pm.get_patientId();

        //Image + info path is needed to go on
        reviewReEditImageList = new ArrayList<>(Arrays.asList(pm.get_reviewReEditImagePath().split(",", -1)));
        // The -1 limit keeps trailing empty fields, so positions line up even when later entries
        // have no re-edit files: a,b, splits into a, b and an empty third item.
        reviewReEditInfoList = new ArrayList<>(Arrays.asList(pm.get_reviewReEditInfoPath().split(",", -1)));
        reviewReEditImagePath = reviewReEditImageList.get(mPosition);
        reviewReEditInfoPath = reviewReEditInfoList.get(mPosition);

        //Save all info
        coverPosition = mPosition;
        // Split without a limit, trailing empty fields are dropped, so mPosition must point at an
        // existing image path or get throws.
        imagePathList = new ArrayList<>(Arrays.asList(pm.get_imagePath().split(",")));
        coverImagePath = imagePathList.get(mPosition);
        coverReviewReEditImagePath = reviewReEditImageList.get(mPosition);
        coverReviewReEditInfoPath = reviewReEditInfoList.get(mPosition);

        Log.d("ReviewEditActivity", "reviewReEditImagePath:" + reviewReEditImagePath);
        Log.d("ReviewEditActivity", "reviewReEditInfoPath:" + reviewReEditInfoPath);

        // The helper starts from the connected probe's values; the JSON loaded in loadLayout then
        // overrides them for the review type.
        presentOrPastValueHelper = new PresentOrPastValueHelper(DeviceConnActivity.uniqueProbe);
        loadLayout();
        Brightness.setLelBrightnessMax(this);
    }
    private void showToast(String msg) {
        CommonUtils.showToast(this, msg, Toast.LENGTH_SHORT);
    }
    /**
     * Finds every view and wires the controls; image loading is posted so it runs once the image
     * view is attached.
     */
    private void loadLayout() {
        reEdit_txvXdc = findViewById(R.id.reEdit_txvXdc);
        reEdit_txvXGain = findViewById(R.id.reEdit_txvGain);
        reEdit_txvXDRange = findViewById(R.id.reEdit_txvDRange);
        reEdit_txvXDepth = findViewById(R.id.reEdit_txvDepth);
        reEdit_txvXPreset = findViewById(R.id.reEdit_txvPreset);
        reEdit_txvXRx = findViewById(R.id.reEdit_txvRx);
        reEdit_txvXmi = findViewById(R.id.reEdit_txvmi);
        reEdit_txvXti = findViewById(R.id.reEdit_txvti);
        reEdit_txvXvol = findViewById(R.id.reEdit_txvvol);
        reEdit_txvXGrayMap = findViewById(R.id.reEdit_txvGrayMap);
        reEdit_txvXCompound = findViewById(R.id.reEdit_txvCompound);
        reEdit_txvXBeamform = findViewById(R.id.reEdit_txvBeamform);
        reEdit_imgBack = findViewById(R.id.reEdit_imgBack);
        reEdit_imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        reEdit_image_view = findViewById(R.id.reEdit_image_view);
        // Runs in a fixed order: parameters are restored into the helper first, because the
        // feature setting, init and redraw all read them; the bitmap and the saved measures and
        // annotations come next, then labels and body mark.
        reEdit_image_view.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<JSONObject> viewJsonArray = readJsonTextFromDir(reviewReEditInfoPath);
                presentOrPastValueHelper.redrawReviewEditUsImageParas(viewJsonArray);
                // Applies the body part and preset restored from the file before init, so the view
                // starts with them.
                Probe.mUIFeature.setFeature(presentOrPastValueHelper.getDefpartIdx(usImgType), presentOrPastValueHelper.getPresetPartId(usImgType));
                reEdit_image_view.init(ReviewEditActivity.this, DeviceConnActivity.uniqueProbe, usImgType, presentOrPastValueHelper);
                reEdit_image_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the image closes an open body-mark editor.
                        if(mBodyMarkWrapperView!=null){
                            if(mBodyMarkWrapperView.getVisibility() == View.VISIBLE){
                                mBodyMarkWrapperView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                reEdit_image_view.setDepthSide_Touch(false);
                reEdit_image_view.initCallback(ReviewEditActivity.this);
                reEdit_image_view.initCommonCallback(ReviewEditActivity.this);
                baseMap = readReviewReEditImageFromDir(reviewReEditImagePath);
                reEdit_image_view.setImageBitmap(baseMap);
                // The info file is read a second time here; its non-drawing entries come back as
                // Tag;value strings for the labels and the body mark.
                ArrayList<String> importImgElement = presentOrPastValueHelper.redrawReviewEditJsonMeasureAndAnnotate(readJsonTextFromDir(reviewReEditInfoPath), reEdit_image_view);
                redrawImportImgElement(importImgElement);
                // One redraw after every restored element is in place.
                reEdit_image_view.reDraw();
            }
        });

        reEdit_imgCenterLine = findViewById(R.id.reEdit_imgCenterLine);
        reEdit_imgCenterLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reEdit_image_view.toggleCenterLine();
            }
        });

        // Matrix save, set to full screen
        reEdit_lytMenu = findViewById(R.id.reEdit_lytMenu);
        reEdit_rytTitle = findViewById(R.id.reEdit_rytTitle);
        reEdit_imgFull = findViewById(R.id.reEdit_imgFull);
        // Toggles between the normal layout and full screen by hiding or showing the side menu and
        // title bar; both branches reset the view's saveScale to 1.
        reEdit_imgFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reEdit_lytMenu.getVisibility() == View.GONE) {
                    reEdit_image_view.saveScale = 1f;
                    reEdit_lytMenu.setVisibility(View.VISIBLE);
                    reEdit_rytTitle.setVisibility(View.VISIBLE);
                    reEdit_imgFull.setImageResource(R.drawable.ic_svg_fullscreen);
                    Utils.setFullScreen(ReviewEditActivity.this, false);
                    fullscreenOn = false;
                } else {
                    reEdit_image_view.saveScale = 1f;
                    reEdit_lytMenu.setVisibility(View.GONE);
                    reEdit_rytTitle.setVisibility(View.GONE);
                    reEdit_imgFull.setImageResource(R.mipmap.svg_fullscreen_back);
                    Utils.setFullScreen(ReviewEditActivity.this, true);
                    fullscreenOn = true;
                }
            }
        });

        reEdit_clickBody = findViewById(R.id.reEdit_layout_click_body);
        // Reopens the large body-mark editor; in this class the button is made visible only in
        // importBodyMark and an icon pick, and both assign mBodyMarkWrapperView first.
        reEdit_clickBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBodyMarkWrapperView.getVisibility() == View.GONE) {
                    mBodyMarkWrapperView.setVisibility(View.VISIBLE);
                }
            }
        } );

        reEdit_txvBodyMark = findViewById(R.id.reEdit_txvBodyMark);
        // Chooses the icon folder from the probe radius and the default body part, loads its PNG
        // icons and opens the picker dialog.
        reEdit_txvBodyMark.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Folder index: a radius of 60 gives 0, a nonzero radius up to 20 gives 2,
                // anything else, zero included, keeps 1; a radius of 40, for example, loads from
                // BodyMark_Icon/1/ followed by the part index.
                String BodyMark_INDEX = "1";
                if (presentOrPastValueHelper.getProbeR(usImgType) != 0){
                    if (presentOrPastValueHelper.getProbeR(usImgType) == 60){
                        BodyMark_INDEX = "0";
                    }else if (presentOrPastValueHelper.getProbeR(usImgType) <= 20){
                        BodyMark_INDEX = "2";
                    }
                }

                String BodyMark_Part = presentOrPastValueHelper.getDefpartIdx(usImgType) + "";  // Part of Body

                String BodyMark_Path = "BodyMark_Icon" + "/" + BodyMark_INDEX + "/" +BodyMark_Part;
                Log.d(getString(R.string.log_tag)+" BODYMARK = "," "+BodyMark_Path);
                    List<Bitmap> bitmaps = new ArrayList<>();
                    // Cleared before each load so the paths stay aligned with the new bitmap list.
                    bodyMarkPath.clear();
                    AssetManager am = getAssets();
                    try {
                        String[] files = am.list(BodyMark_Path);
                        for (int i = 0; i < files.length; i++) {
                            Log.e("debug", "assets文件:" + files[i]);
                            // Only files ending in png or PNG become icons; their paths are stored
                            // relative to BodyMark_Icon, the form that importBodyMark opens again.
                            if (!files[i].endsWith("png") && !files[i].endsWith("PNG")) {
                                continue;
                            }
                            try (InputStream is = am.open(BodyMark_Path + "/" + files[i])) {
                                bitmaps.add(BitmapFactory.decodeStream(is));
                            }

                            bodyMarkPath.add(BodyMark_INDEX + "/" + BodyMark_Part + "/" + files[i]);
                        }

                        // The dialog opens even when the folder holds no icons; it then only
                        // offers clearing.
                        showBodyMarkPic(bitmaps,bodyMarkPath,reEdit_txvXPreset.getText().toString());
                        if (files.length == 0) {
                            Log.e("debug", "assets没有文件");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("debug", "IO错误");
                    }

            }
        });


        reEdit_txvMeasure = findViewById(R.id.reEdit_txvMeasure);
        reEdit_txvMeasure.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showSubMenuOfLeftMeasureBtn(v);             //Do the measurement
            }
        });
        reEdit_txvAnnotate = findViewById(R.id.reEdit_txvAnnotate);
        reEdit_txvAnnotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the type before adding so the new annotation is created with it.
                reEdit_image_view.setAnnoteType(UP_IMG);
                reEdit_image_view.addAnnotate();
            }
        });
        reEdit_edtAnnotate = findViewById(R.id.reEdit_edtAnnotate);
        // The edit box's back action commits the text the same way as Done.
        reEdit_edtAnnotate.initializeCallback(new MovableEditText.ICallback() {
            @Override
            public void onBack(View v) {
                onAnnotateEditExit(annotateImgType);
            }
        });

        reEdit_txvAnchor = findViewById(R.id.reEdit_txvAnchor);
        // Local broadcasts only; the receiver is removed again in onDestroy.
        IntentFilter intentFilter = new IntentFilter("com.teltario.medical.ultrasound.intent.action.SHOW_EDIT");
        intentFilter.addAction("com.teltario.medical.ultrasound.intent.action.SHOW_POPMENU");
        intentFilter.addAction("com.bradatra.intent.action.TOUCH");
        intentFilter.addAction("com.teltario.medical.ultrasound.intent.action.TOUCH_M");
        LocalBroadcastManager.getInstance(this).registerReceiver(mAnnotateReceiver, intentFilter);

        reEdit_capturedArea1 = findViewById(R.id.reEdit_lytOpera);
        //Info + LayoutMenu
        reEdit_relative_info = findViewById(R.id.reEdit_relative_info);

        //Overwrite file
        reEdit_txvOverwriteFile = findViewById(R.id.reEdit_txvOverwriteFile);
        // Saves over the current target entry: the view's matrix is copied, the image fitted and
        // the overlay icons hidden so the capture shows the whole image; 50 ms later the capture
        // runs and the zoom and icons are restored.
        reEdit_txvOverwriteFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A copy, because fitImage changes the view's own matrix.
                mMatrix = new Matrix(reEdit_image_view.getUsImageMatrix());
                reEdit_image_view.fitImage();
                // Holds the visibility from before hiding, so the icons are shown again only if
                // they were visible.
                int imgFullGone = reEdit_imgFull.getVisibility();
                reEdit_imgCenterLine.setVisibility(View.GONE);
                reEdit_imgFull.setVisibility(View.GONE);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overwriteImage(fullscreenOn);
                        // Restores the user's zoom after the capture.
                        reEdit_image_view.setUsImageMatrix(mMatrix);
                        if (imgFullGone == View.VISIBLE) {
                            reEdit_imgCenterLine.setVisibility(View.VISIBLE);
                            reEdit_imgFull.setVisibility(View.VISIBLE);
                        }
                        // Static resource id of the message telling how the edit was saved, read
                        // outside this class.
                        Probe.AlertSqPicReEdited = R.string.review_edit_save_overwrite;
                    }
                }, 50);
            }
        });
        //Save as new file
        reEdit_txvSaveAsNewFile = findViewById(R.id.reEdit_txvSaveAsNewFile);
        // Same capture sequence as the overwrite button, but the result is appended as a new
        // record entry.
        reEdit_txvSaveAsNewFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mMatrix = new Matrix(reEdit_image_view.getUsImageMatrix());
                reEdit_image_view.fitImage();
                int imgFullGone = reEdit_imgFull.getVisibility();
                reEdit_imgCenterLine.setVisibility(View.GONE);
                reEdit_imgFull.setVisibility(View.GONE);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveImage(fullscreenOn);
                        reEdit_image_view.setUsImageMatrix(mMatrix);
                        if (imgFullGone == View.VISIBLE) {
                            reEdit_imgCenterLine.setVisibility(View.VISIBLE);
                            reEdit_imgFull.setVisibility(View.VISIBLE);
                        }
                        Probe.AlertSqPicReEdited = R.string.review_edit_save_new;
                    }
                }, 50);

            }
        });
    }

    /**
     * Each entry is Tag;value: a known info tag sets its label, so GainInfo;50 shows 50 on the
     * gain label, BodyMark goes to importBodyMark and unknown tags are skipped. Label entries must
     * contain a semicolon, as temp[1] is read without a length check.
     */
    private void redrawImportImgElement(ArrayList<String> activityData) {
        for (int i = 0; i < activityData.size(); i++) {
            String[] temp = activityData.get(i).split(";");
            switch (temp[0]) {
                case "TransducerInfo":
                    reEdit_txvXdc.setText(temp[1]);
                    break;
                case "GainInfo":
                    reEdit_txvXGain.setText(temp[1]);
                    break;
                case "DRInfo":
                    reEdit_txvXDRange.setText(temp[1]);
                    break;
                case "DepthInfo":
                    reEdit_txvXDepth.setText(temp[1]);
                    break;
                case "PresetInfo":
                    reEdit_txvXPreset.setText(temp[1]);
                    break;
                case "RxInfo":
                    reEdit_txvXRx.setText(temp[1]);
                    break;
                case "TiInfo":
                    reEdit_txvXti.setText(temp[1]);
                    break;
                case "MiInfo":
                    reEdit_txvXmi.setText(temp[1]);
                    break;
                case "VoltageInfo":
                    reEdit_txvXvol.setText(temp[1]);
                    break;
                case "GrayMapInfo":
                    reEdit_txvXGrayMap.setText(temp[1]);
                    break;
                case "CompoundInfo":
                    reEdit_txvXCompound.setText(temp[1]);
                    break;
                case "BeamformInfo":
                    reEdit_txvXBeamform.setText(temp[1]);
                    break;
                case "BodyMark":
                    importBodyMark(temp);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restores a saved body mark from ten fields: tag, icon path, degree, start x and y, end x and
     * y, circle x and y, radius. Any other field count leaves the current mark as it is; an icon
     * of N or empty hides it.
     */
    private void importBodyMark(String[] temp) {
        if (temp.length != 10) {
            return;
        }
        if (temp[1].equals("N") || temp[1].isEmpty()) {
            clearBodyMark(true);
        } else {
            bodyMarkIcon = temp[1];
            AssetManager am = getAssets();
            try {
                Bitmap mbitmap;
                // Opened relative to BodyMark_Icon, the same path form the icon picker stores.
                try (InputStream is = am.open("BodyMark_Icon" + "/" + temp[1])) {
                    mbitmap = BitmapFactory.decodeStream(is);
                }
                // Looked up on first use; later imports reuse the views found here or by an icon
                // pick.
                if (mBodyMarkWrapperView == null) {
                    mBodyMarkWrapperView = findViewById(R.id.reEdit_layout_centerview_bodymarkview);
                    mBodyMarkWrapperView.initCallback(this);
                    mBodyMarkWrapperView.mBodyMarkView.initPoint(mBodyMarkWrapperView.getHeight());
                }
                if (mBodymarkDiaplayView == null) {
                    mBodymarkDiaplayView = findViewById(R.id.reEdit_layout_display_bodymarkview);
                    mBodymarkDiaplayView.mBodyMarkView.initPoint(mBodymarkDiaplayView.getHeight());
                }

                // Both views must show the mark; the display view's visibility is also what
                // getDualParametersJsonArrayList checks before saving it.
                clearBodyMark = false;
                if (mBodymarkDiaplayView.getVisibility() == View.GONE) {
                    mBodymarkDiaplayView.setVisibility(View.VISIBLE);
                    reEdit_clickBody.setVisibility(View.VISIBLE);
                }
                mBodyMarkWrapperView.setImageBitmap(mbitmap);
                mBodymarkDiaplayView.setImageBitmap(mbitmap);

                // Only IOException is caught, so a non-numeric field throws NumberFormatException
                // out of this method.
                bodyMarkDegree = Integer.parseInt(temp[2]);
                mBodymarkDiaplayView.mBodyMarkView.setDegress(bodyMarkDegree);

                // Display geometry is the stored wrapper geometry scaled by the dp ratio: with dp
                // values of 60 and 240 the scale is 0.25, and a start x of 100 is drawn at 25.
                float scale = (float) mBodymarkDiaplayView.dp / (float) mBodyMarkWrapperView.dp;

                bodyMarkStart_x = Float.parseFloat(temp[3]);
                bodyMarkStart_y = Float.parseFloat(temp[4]);
                bodyMarkEnd_x = Float.parseFloat(temp[5]);
                bodyMarkEnd_y = Float.parseFloat(temp[6]);
                mBodymarkDiaplayView.mBodyMarkView.setStartPoint(bodyMarkStart_x * scale, bodyMarkStart_y * scale);
                mBodymarkDiaplayView.mBodyMarkView.setEndPoint(bodyMarkEnd_x * scale, bodyMarkEnd_y * scale);

                bodyMarkCir_x = Float.parseFloat(temp[7]);
                bodyMarkCir_y = Float.parseFloat(temp[8]);
                bodyMarkR = Float.parseFloat(temp[9]);
                mBodymarkDiaplayView.mBodyMarkView.setCircleCenter(bodyMarkCir_x * scale, bodyMarkCir_y * scale);
                mBodymarkDiaplayView.mBodyMarkView.setCircleRadius(bodyMarkR * scale);

                // The wrapper receives the stored values unscaled, since they are in its own
                // coordinates.
                mBodyMarkWrapperView.mBodyMarkView.setDegress(bodyMarkDegree);
                mBodyMarkWrapperView.mBodyMarkView.setStartPoint(bodyMarkStart_x, bodyMarkStart_y);
                mBodyMarkWrapperView.mBodyMarkView.setEndPoint(bodyMarkEnd_x, bodyMarkEnd_y);
                mBodyMarkWrapperView.mBodyMarkView.setCircleCenter(bodyMarkCir_x, bodyMarkCir_y);
                mBodyMarkWrapperView.mBodyMarkView.setCircleRadius(bodyMarkR);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("debug", "IO错误");
            }

        }
    }

    /**
     * Reads the angle back from the wrapper rather than the argument, stores it for saving and
     * mirrors it to the display view.
     */
    @Override
    public void onDegressChanged(int degress) {
        bodyMarkDegree = mBodyMarkWrapperView.mBodyMarkView.getDegress();
        mBodymarkDiaplayView.mBodyMarkView.setDegress(bodyMarkDegree);
    }

    /**
     * The parameters are not read; the wrapper's current points are copied into the fields for
     * saving and pushed to the display view, scaled by the same dp ratio as in importBodyMark.
     */
    @Override
    public void onPositionChanged(float startX, float startY, float stopX, float stopY, float cirleX, float circleY, float radius) {
        // saved bodymark position point
        PointF Start_Point = mBodyMarkWrapperView.mBodyMarkView.getStartPoint();
        PointF End_Point = mBodyMarkWrapperView.mBodyMarkView.getEndPoint();
        float scale = (float) mBodymarkDiaplayView.dp / (float) mBodyMarkWrapperView.dp;

        bodyMarkStart_x = Start_Point.x;
        bodyMarkStart_y = Start_Point.y;
        bodyMarkEnd_x = End_Point.x;
        bodyMarkEnd_y = End_Point.y;
        mBodymarkDiaplayView.mBodyMarkView.setStartPoint(bodyMarkStart_x * scale, bodyMarkStart_y * scale);
        mBodymarkDiaplayView.mBodyMarkView.setEndPoint(bodyMarkEnd_x * scale, bodyMarkEnd_y * scale);

        PointF circle = mBodyMarkWrapperView.mBodyMarkView.getCircleCenter();
        bodyMarkR = mBodyMarkWrapperView.mBodyMarkView.getCircleRadius();
        bodyMarkCir_x = circle.x;
        bodyMarkCir_y = circle.y;
        mBodymarkDiaplayView.mBodyMarkView.setCircleCenter(bodyMarkCir_x * scale, bodyMarkCir_y * scale);
        mBodymarkDiaplayView.mBodyMarkView.setCircleRadius(bodyMarkR * scale);
    }

    /**
     * Builds the picker: a five-column grid of the given icons, a clear button and a title made of
     * the body-part label followed by the preset text.
     */
    private void showBodyMarkPic(List<Bitmap> bitmaps,List<String> bitmapsPath,String Preset) {
        View view = getLayoutInflater().inflate(R.layout.dialog_body_mark,null,false);

        TextView tv = view.findViewById(R.id.dialog_bodymark_tvTitle);
        view.findViewById(R.id.dialog_bodymark_btnclear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBodyMark(true);
            }
        });
        String title = String.format(Locale.ENGLISH,"%s%s",getString(R.string.current_bodypart),Preset);
        tv.setText(title);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_bodymark_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this,5));
        recyclerView.setAdapter(new MyAdapter(bitmaps,bitmapsPath));
        dialogBodyMark = new AlertDialog.Builder(this).setView(view).create();
        dialogBodyMark.show();
    }

    /**
     * Cancels the picker and hides the wrapper, the display view and the reopen button; the
     * argument is not read. Once the display view is hidden, saves record the body mark as N.
     */
    private void clearBodyMark(boolean clear) {

        if (dialogBodyMark != null) {
            dialogBodyMark.cancel();
        }
        clearBodyMark = true;
        if (mBodyMarkWrapperView != null) {
            if (mBodyMarkWrapperView.getVisibility() != View.GONE) {
                mBodyMarkWrapperView.setVisibility(View.GONE);
            }
            // mBodymarkDiaplayView is assigned together with the wrapper in importBodyMark and in
            // the adapter, so it is set whenever this branch runs.
            if (mBodymarkDiaplayView.getVisibility() != View.GONE) {
                mBodymarkDiaplayView.setVisibility(View.GONE);
            }
            if (reEdit_clickBody.getVisibility() != View.GONE) {
                reEdit_clickBody.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the measurement menu at the button's screen position; the chosen item returns through
     * onPositionClick.
     */
    private void showSubMenuOfLeftMeasureBtn(View view) {
        mMeasurePopupwindow = new PopupwindowMeasure();
        int[] location = new int[2];
        view.getLocationOnScreen(location);          //Left measurement
        mMeasurePopupwindow.init(this, location, this);
        mMeasurePopupwindow.startPopUpWindow(2, "");
    }


    /**
     * Maps the menu item to a tool. Each tool asks the view for its current index, adds one and
     * starts only below the limit: with index 2 and a limit of 3, the next index 3 is refused and
     * nothing starts.
     */
    @Override
    public void onPositionClick(int position) {
        switch (position) {
            case 1: //Clear
                clearMeasure();
                break;
            case 2: //ELLIPSE
                ellipseIndex = reEdit_image_view.getEllipseIndex() + 1;
                if (ellipseIndex < reEdit_image_view.ellipseMaxNum) {       //******判斷最大數目 防呆
                    reEdit_image_view.setEllipseIndex(ellipseIndex);
                    reEdit_image_view.startEllipse();
                }
                break;
            case 3: //LINE
                measureIndex = reEdit_image_view.getMeasureIndex() + 1;
                if (measureIndex < reEdit_image_view.measureMaxNum) {
                    reEdit_image_view.setMeasureIndex(measureIndex);
                    reEdit_image_view.startMeasure();
                }
                break;
            case 4: //MARK
                markIndex = reEdit_image_view.getMarkIndex() + 1;
                // Marks are limited by the number of mark images rather than by a max count.
                if (markIndex < reEdit_image_view.markImage.length) {
                    reEdit_image_view.setMarkIndex(markIndex);
                    reEdit_image_view.startMark();
                }
                break;
            case 5: //ARROW
                arrowIndex = reEdit_image_view.getArrowIndex() + 1;
                if (arrowIndex < reEdit_image_view.arrowMaxNum) {
                    reEdit_image_view.setArrowIndex(arrowIndex);
                    reEdit_image_view.startArrow();
                }
                break;
            case 13: //ANGLE
                angleIndex = reEdit_image_view.getAngleIndex() + 1;
                if (angleIndex < reEdit_image_view.angleMaxNum) {
                    reEdit_image_view.setAngleIndex(angleIndex);
                    reEdit_image_view.startAngle();
                }
                break;
            case 15: //POLYGON
                polygonIndex = reEdit_image_view.getPolygonIndex() + 1;
                if (polygonIndex < reEdit_image_view.polygonMaxNum) {
                    reEdit_image_view.setPolygonIndex(polygonIndex);
                    reEdit_image_view.startPolygon();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Stops all six tools first, then resets each index in both the field and the view to -1, so
     * the next start uses 0.
     */
    private void clearMeasure() {
        reEdit_image_view.stopMark();
        reEdit_image_view.stopArrow();
        reEdit_image_view.stopMeasure();
        reEdit_image_view.stopEllipse();
        reEdit_image_view.stopPolygon();
        reEdit_image_view.stopAngle();
        ellipseIndex = -1;
        reEdit_image_view.setEllipseIndex(-1);
        measureIndex = -1;
        reEdit_image_view.setMeasureIndex(-1);
        arrowIndex = -1;
        reEdit_image_view.setArrowIndex(-1);
        markIndex = -1;
        reEdit_image_view.setMarkIndex(-1);

        polygonIndex = -1;
        reEdit_image_view.setPolygonIndex(-1);
        angleIndex = -1;
        reEdit_image_view.setAngleIndex(-1);
    }
    /**
     * Grid adapter for the picker; the bitmap list and the path list are parallel and must be
     * equally long, with the item count taken from the bitmaps.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{
        private List<Bitmap> itemsData;
        private List<String> itemsDataPath;

        public MyAdapter(List<Bitmap> ItemData,List<String> ItemDataPath){
            this.itemsData = ItemData;
            this.itemsDataPath = ItemDataPath;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_body_mark,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final Bitmap icon = itemsData.get(position);
            final String iconPath = itemsDataPath.get(position);
            holder.imageview.setImageBitmap(icon);
            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking an icon sets it on both views, closes the dialog and resets the mark
                    // to its starting geometry.
                    bodyMarkIcon = iconPath;
                    mBodyMarkWrapperView = findViewById(R.id.reEdit_layout_centerview_bodymarkview);
                    mBodyMarkWrapperView.initCallback(ReviewEditActivity.this);
                    mBodymarkDiaplayView = findViewById(R.id.reEdit_layout_display_bodymarkview);
                    clearBodyMark = false;
                    if (mBodymarkDiaplayView.getVisibility() == View.GONE) {
                        mBodymarkDiaplayView.setVisibility(View.VISIBLE);
                        reEdit_clickBody.setVisibility(View.VISIBLE);
                    }
                    mBodyMarkWrapperView.setImageBitmap(icon);
                    mBodymarkDiaplayView.setImageBitmap(icon);
                    dialogBodyMark.cancel();
                    // initPoint receives each view's dp converted to pixels, whereas
                    // importBodyMark passes the view height.
                    mBodyMarkWrapperView.mBodyMarkView.initPoint(mBodyMarkWrapperView.convertDpToPx(ReviewEditActivity.this, mBodyMarkWrapperView.dp));
                    mBodymarkDiaplayView.mBodyMarkView.initPoint(mBodymarkDiaplayView.convertDpToPx(ReviewEditActivity.this, mBodymarkDiaplayView.dp));
                    // saved bodymark position point
                    PointF Start_Point = mBodyMarkWrapperView.mBodyMarkView.getStartPoint();
                    // The fresh wrapper geometry is copied to the fields right away, so a save
                    // before any drag stores the starting position.
                    PointF End_Point = mBodyMarkWrapperView.mBodyMarkView.getEndPoint();

                    bodyMarkStart_x = Start_Point.x;
                    bodyMarkStart_y = Start_Point.y;
                    bodyMarkEnd_x = End_Point.x;
                    bodyMarkEnd_y = End_Point.y;

                    PointF circle = mBodyMarkWrapperView.mBodyMarkView.getCircleCenter();
                    bodyMarkR = mBodyMarkWrapperView.mBodyMarkView.getCircleRadius();
                    bodyMarkCir_x = circle.x;
                    bodyMarkCir_y = circle.y;
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemsData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            ImageView imageview;
            public MyViewHolder(View itemView) {
                super(itemView);
                imageview = itemView.findViewById(R.id.item_dialog_bodymark_iv);
            }
        }


    }

    //Closes the annotation editor and writes its text into the annotation being edited
    private void onAnnotateEditExit(String annoType) {
        // When nothing is open, touch broadcasts and the back action change nothing.
        if (mAnnotateIndex < 0) { return; }

        reEdit_edtAnnotate.setFocusable(false);
        reEdit_edtAnnotate.setVisibility(View.GONE);

        if (mAnnotateIndex >= 0) {
            reEdit_image_view.setAnnotate(mAnnotateIndex, reEdit_edtAnnotate.getText().toString());
        }

        mAnnotateIndex = -1;

        // Restores the full screen that was left when the edit box opened.
        if (fullscreenOn) {
            Utils.setFullScreen(this, true);
        }

        // Clears the flag set when the keyboard was shown.
        reEdit_image_view.keyboardOn = false;
    }

    /**
     * Builds the name part for a new save from the source image name: the 15-character stamp
     * before the end, or before a trailing group in parentheses, followed by the current time in
     * parentheses. Names S.jpg and S(T).jpg both give S(now), so repeated saves do not stack
     * suffixes; the name must hold 15 characters before that point, or substring throws.
     */
    private String getSaveImageFileTimeSuffix(String coverImagePath, String currTime) {
        String name = coverImagePath.replace(".jpg", "");

        String oldFileTime = "";
        String oldFileTimeCoverTag = ")";
        boolean hasCover = name.substring(name.length() - 1).equals(oldFileTimeCoverTag);
        if (hasCover) {
            int oldFileTimeEndIndex = name.lastIndexOf("(");
            oldFileTime = name.substring(oldFileTimeEndIndex - 15, oldFileTimeEndIndex);
        } else {
            oldFileTime = name.substring(name.length() - 15);
        }
        oldFileTime = oldFileTime + "(" + currTime + ")";

        return oldFileTime;
    }

    private String saveImageFileTime = "";
    private String saveImageFileTimeSuffix = "";
    /**
     * Appends the edited image as a new entry to the stored patient record. Each Utils save call
     * leaves its result in PrefrenceData, which the matching getter reads back and appends to the
     * model; the source entry at mPosition supplies the copied metadata.
     */
    private void saveImage(boolean fullscreenMode) {
        Date curDate = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

        String currTime = sdf.format(curDate);
        // A second save within the same second is ignored, so two entries never share one
        // time-stamped name.
        if (saveImageFileTime.equals(currTime)) { return; }

        saveImageFileTime = currTime;
        saveImageFileTimeSuffix = getSaveImageFileTimeSuffix(imagePathList.get(mPosition), saveImageFileTime);

        int bitmapAreaWidth = reEdit_capturedArea1.getWidth();
        int bitmapAreaHeight = reEdit_capturedArea1.getHeight();

        int startY = 0;
        // In full screen the side menu is hidden, so the capture starts at x 0 and spans the whole
        // width.
        int bottomMenuWidth = fullscreenMode ? 0 : reEdit_lytMenu.getWidth();
        int topMenuHeight = reEdit_relative_info.getWidth();
        reEdit_image_view.canvasWidthScale = 1;
        // The view gets the menu offset only while capturing; both fields are reset right after
        // the capture below.
        reEdit_image_view.menuWidth = bottomMenuWidth + topMenuHeight;

        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        // The stored record is reloaded, so additions build on what is persisted, earlier saves of
        // this session included, rather than on the intent's copy.
        PatientModel patientModel = patientInfo.getPatientInfo(patientID);
        Bitmap bitmapMeasureAnnotate = baseMap;

        Utils.saveImageWithInfo(patientModel, reEdit_capturedArea1, this, bottomMenuWidth, startY, bitmapAreaWidth - bottomMenuWidth, bitmapAreaHeight, saveImageFileTimeSuffix);
        // Path of the capture just written, also used for the PW info and the re-edit files.
        String imagePath = PrefrenceData.getInstance().getNewImage();
        patientModel.addImage(imagePath);
        coverImagePath = imagePath;
        reEdit_image_view.menuWidth = 0;
        reEdit_image_view.canvasWidthScale = 1;
        //time and date
        timeList = new ArrayList<>(Arrays.asList(pm.get_time().split(",")));
        dateList = new ArrayList<>(Arrays.asList(pm.get_date().split(",")));
        Utils.saveImageReEditTimeDate(timeList.get(mPosition + 1), dateList.get(mPosition + 1));
        String newTime = PrefrenceData.getInstance().getNewTime();
        String newDate = PrefrenceData.getInstance().getNewDate();
        patientModel.addImageTime(newTime);
        patientModel.addImageDate(newDate);
        //measure data
        Utils.saveReportData(reEdit_image_view.getReportMeasure(), reEdit_image_view.getReportEllipse(), reEdit_image_view.getReportPolygon(), reEdit_image_view.getReportVolumeLeft(), reEdit_image_view.getReportVolumeRight(), reEdit_image_view.getReportBladderVol(), "N");
        // Measurement reports come from the view's current state; the MVertical data is saved as
        // N.
        String newMeasureData = PrefrenceData.getInstance().getNewMeasureData();
        String newEllipseData = PrefrenceData.getInstance().getNewEllipseData();
        String newPolygonData = PrefrenceData.getInstance().getNewPolygonData();
        String newBladderLeftData = PrefrenceData.getInstance().getNewBladderLeftData();
        String newBladderRightData = PrefrenceData.getInstance().getNewBladderRightData();
        String newBladderVolumeData = PrefrenceData.getInstance().getNewBladderVolumeData();
        String newMVerticalMeasureData = PrefrenceData.getInstance().getNewMVerticalMeasureData();
        patientModel.addMeasureData(newMeasureData);
        patientModel.addEllipseData(newEllipseData);
        patientModel.addPolygonData(newPolygonData);
        patientModel.addBladderLeftData(newBladderLeftData);
        patientModel.addBladderRightData(newBladderRightData);
        patientModel.addBladderVolumeData(newBladderVolumeData);
        patientModel.addMVerticalMeasureData(newMVerticalMeasureData);
        //pixel spacing
        pixelSpacingList = new ArrayList<>(Arrays.asList(pm.get_pixelSpacing().split(",")));
        // Pixel spacing, rows, columns, SSID, frame time and series are copied unchanged from the
        // source entry.
        Utils.savePixelSpacing(pixelSpacingList.get(mPosition));
        String newPixelSpacing = PrefrenceData.getInstance().getNewPixelSpacing();
        patientModel.addPixelSpacing(newPixelSpacing);
        //row number + column number
        rowList = new ArrayList<>(Arrays.asList(pm.get_rowsNum().split(",")));
        columnList = new ArrayList<>(Arrays.asList(pm.get_columnsNum().split(",")));
        Utils.saveRowAndColumn(rowList.get(mPosition), columnList.get(mPosition));
        String newRowsNum = PrefrenceData.getInstance().getNewRowsNum();
        String newColumnsNum = PrefrenceData.getInstance().getNewColumnsNum();
        patientModel.addRowsNum(newRowsNum);
        patientModel.addColumnsNum(newColumnsNum);
        //SSID & Frame Rate
        SSIDList = new ArrayList<>(Arrays.asList(pm.get_ssid().split(",")));
        Utils.saveSSID(SSIDList.get(mPosition));
        frameRateList = new ArrayList<>(Arrays.asList(pm.get_frameTime().split(",")));
        Utils.saveFrameTime(frameRateList.get(mPosition));
        String newSSID = PrefrenceData.getInstance().getNewSSID();
        String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();
        patientModel.addSSID(newSSID);
        patientModel.addFrameTime(newFrameTime);
        //series
        seriesList = new ArrayList<>(Arrays.asList(pm.get_series().split(",")));
        Utils.saveSeries(seriesList.get(mPosition));
        patientModel.addSeries(PrefrenceData.getInstance().getNewSeries());
        //PW Measurement value
        Utils.savePWInfo(presentOrPastValueHelper.getModeValue(usImgType), imagePath, "");
        patientModel.addPWInfo(PrefrenceData.getInstance().getNewPWInfo());
        //Image + JSON File
        Utils.saveReviewReEditImage(presentOrPastValueHelper.getModeValue(usImgType), imagePath, bitmapMeasureAnnotate, false);
        // Base bitmap and JSON are written as new re-edit files, whose paths become the overwrite
        // targets.
        String newReviewReEditImagePath = PrefrenceData.getInstance().getNewReviewReEditImage();
        patientModel.addReviewReEditImage(newReviewReEditImagePath);
        coverReviewReEditImagePath = newReviewReEditImagePath;
        Utils.saveReviewReEditInfo(presentOrPastValueHelper.getModeValue(usImgType), imagePath, getDualParametersJsonArrayList(), false);
        String newReviewReEditInfoPath = PrefrenceData.getInstance().getNewReviewReEditInfo();
        patientModel.addReviewReEditInfo(newReviewReEditInfoPath);
        coverReviewReEditInfoPath = newReviewReEditInfoPath;

        // The new entry is last in the image list: with four paths after the add, coverPosition
        // becomes 3, so the next overwrite replaces this copy.
        List<String> imagePathCheck = new ArrayList<>(Arrays.asList(patientModel.get_imagePath().split(",")));
        coverPosition = imagePathCheck.size()-1;

        // All additions are persisted in a single update.
        patientInfo.updatePatientInfo(patientID, patientModel);
    }

    /**
     * Replaces the entry at coverPosition: the capture goes over coverImagePath, the entry's seven
     * measurement fields are swapped in place, and the re-edit image and JSON files are written
     * over their current paths. Time, date and other metadata are left as they are.
     */
    private void overwriteImage(boolean fullscreenMode) {
        int bitmapAreaWidth = reEdit_capturedArea1.getWidth();
        int bitmapAreaHeight = reEdit_capturedArea1.getHeight();

        int startY = 0;
        int bottomMenuWidth = fullscreenMode ? 0 : reEdit_lytMenu.getWidth();
        int topMenuHeight = reEdit_relative_info.getWidth();
        reEdit_image_view.canvasWidthScale = 1;
        reEdit_image_view.menuWidth = bottomMenuWidth + topMenuHeight;

        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        PatientModel patientModel = patientInfo.getPatientInfo(patientID);
        Bitmap bitmapMeasureAnnotate = baseMap;

        // The capture is written over the existing file, so the entry keeps its path and name.
        Utils.overwriteImageWithInfo(coverImagePath, reEdit_capturedArea1, this, bottomMenuWidth, startY, bitmapAreaWidth - bottomMenuWidth, bitmapAreaHeight);
        reEdit_image_view.menuWidth = 0;
        reEdit_image_view.canvasWidthScale = 1;
        //measure data
        measureList = new ArrayList<>(Arrays.asList(patientModel.get_measureData().split(",")));
        // The lists are split from the reloaded record; set requires coverPosition to exist in
        // each, or it throws IndexOutOfBoundsException.
        ellipseList = new ArrayList<>(Arrays.asList(patientModel.get_ellipseData().split(",")));
        polygonList = new ArrayList<>(Arrays.asList(patientModel.get_polygonData().split(",")));
        bladderLeftList = new ArrayList<>(Arrays.asList(patientModel.get_bladderLeftData().split(",")));
        bladderRightList = new ArrayList<>(Arrays.asList(patientModel.get_bladderRightData().split(",")));
        bladderVolumeList = new ArrayList<>(Arrays.asList(patientModel.get_bladderVolumeData().split(",")));
        MVerticalMeasureList = new ArrayList<>(Arrays.asList(patientModel.get_MVerticalMeasureData().split(",")));
        measureList.set(coverPosition, reEdit_image_view.getReportMeasure());
        ellipseList.set(coverPosition, reEdit_image_view.getReportEllipse());
        polygonList.set(coverPosition, reEdit_image_view.getReportPolygon());
        bladderLeftList.set(coverPosition, reEdit_image_view.getReportVolumeLeft());
        bladderRightList.set(coverPosition, reEdit_image_view.getReportVolumeRight());
        bladderVolumeList.set(coverPosition, reEdit_image_view.getReportBladderVol());
        MVerticalMeasureList.set(coverPosition, "N");
        String newMeasureData = "";
        String newEllipseData = "";
        String newPolygonData = "";
        String newBladderLeftData = "";
        String newBladderRightData = "";
        String newBladderVolumeData = "";
        String newMVerticalMeasureData = "";
        // Joins each list back with commas, looping over the measure list's length, so the other
        // lists need at least as many entries; a,b,c with coverPosition 1 becomes a,X,c.
        for (int i = 0; i < measureList.size(); i++) {
            if (newMeasureData.length() > 0) {
                newMeasureData += "," + measureList.get(i);
            } else {
                newMeasureData += measureList.get(i);
            }
            if (newEllipseData.length() > 0) {
                newEllipseData += "," + ellipseList.get(i);
            } else {
                newEllipseData += ellipseList.get(i);
            }
            if (newPolygonData.length() > 0) {
                newPolygonData += "," + polygonList.get(i);
            } else {
                newPolygonData += polygonList.get(i);
            }
            if (newBladderLeftData.length() > 0) {
                newBladderLeftData += "," + bladderLeftList.get(i);
            } else {
                newBladderLeftData += bladderLeftList.get(i);
            }
            if (newBladderRightData.length() > 0) {
                newBladderRightData += "," + bladderRightList.get(i);
            } else {
                newBladderRightData += bladderRightList.get(i);
            }
            if (newBladderVolumeData.length() > 0) {
                newBladderVolumeData += "," + bladderVolumeList.get(i);
            } else {
                newBladderVolumeData += bladderVolumeList.get(i);
            }
            if (newMVerticalMeasureData.length() > 0) {
                newMVerticalMeasureData += "," + MVerticalMeasureList.get(i);
            } else {
                newMVerticalMeasureData += MVerticalMeasureList.get(i);
            }
        }

        patientModel.set_measureData(newMeasureData);
        patientModel.set_ellipseData(newEllipseData);
        patientModel.set_polygonData(newPolygonData);
        patientModel.set_bladderLeftData(newBladderLeftData);
        patientModel.set_bladderRightData(newBladderRightData);
        patientModel.set_bladderVolumeData(newBladderVolumeData);
        patientModel.set_MVerticalMeasureData(newMVerticalMeasureData);

        //Image + JSON File
        Utils.overwriteReviewReEditImage(presentOrPastValueHelper.getModeValue(usImgType), coverReviewReEditImagePath, bitmapMeasureAnnotate, false);
        // Written to the cover paths, so the stored entry and its files describe the same edit.
        Utils.overwriteReviewReEditInfo(presentOrPastValueHelper.getModeValue(usImgType), coverReviewReEditInfoPath, getDualParametersJsonArrayList(), false);

        // Persists the replaced measurement strings.
        patientInfo.updatePatientInfo(patientID, patientModel);
    }

    //Include Annotate Json, Measure Json, All about BodyMark, etc, all the parameters
    private ArrayList<JSONObject> getDualParametersJsonArrayList() {
        // The order is fixed: device parameters, color map, body mark, each tool's drawings,
        // further parameters, then the twelve info labels that redrawImportImgElement reads back
        // by tag.
        ArrayList<JSONObject> jsonArray = new ArrayList<>();

        jsonArray.add(JsonData.getTagValue("ProbeType", presentOrPastValueHelper.getProbeType(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("Depth", presentOrPastValueHelper.getDepthValue(usImgType) + ""));
        // Each depth and color PRF value is stored as its own tag-and-index entry.
        for (int i = 0; i < presentOrPastValueHelper.getAllDepthValue(usImgType).length; ++i) {
            jsonArray.add(JsonData.getTagIndexValue("AllDepth", i + "", presentOrPastValueHelper.getAllDepthValue(usImgType)[i] + ""));
        }
        jsonArray.add(JsonData.getTagValue("WidthPx", presentOrPastValueHelper.getImageWidthPxValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("HeightPx", presentOrPastValueHelper.getImageHeightPxValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("ColorPrf", presentOrPastValueHelper.getColorPrfValue(usImgType) + ""));
        for (int i = 0; i < presentOrPastValueHelper.getAllColorPrfValue(usImgType).length; ++i) {
            jsonArray.add(JsonData.getTagIndexValue("AllColorPrf", i + "", presentOrPastValueHelper.getAllColorPrfValue(usImgType)[i] + ""));
        }
        jsonArray.add(JsonData.getTagValue("OriginXPx", presentOrPastValueHelper.getOriginXPxValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("OriginYPx", presentOrPastValueHelper.getOriginYPxValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("RPx", presentOrPastValueHelper.getRPxValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("Theta", presentOrPastValueHelper.getThetaValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("Mode", presentOrPastValueHelper.getModeValue(usImgType).getValue() + ""));
        jsonArray.add(JsonData.getTagValue("Speed", presentOrPastValueHelper.getColorMaxFlowSpeedWithAngleValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("Focus", presentOrPastValueHelper.getFocusBmodeValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("RatioPx", presentOrPastValueHelper.getRatioPxValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("DepthPercentageFocus", presentOrPastValueHelper.getDepthPercentageFocusValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("PWReverse", presentOrPastValueHelper.getPWReverseValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("BaselinePWmode", presentOrPastValueHelper.getBaselinePWmodeValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("Mirror", reEdit_image_view.getMirrorStatus() + ""));
        jsonArray.add(reEdit_image_view.getExportJsonColorMap(presentOrPastValueHelper.getModeValue(usImgType).getValue()));
        // A hidden or never-shown display view saves an N body mark with zero geometry.
        if (mBodymarkDiaplayView != null && mBodymarkDiaplayView.getVisibility() == View.VISIBLE) {
            jsonArray.add(JsonData.getBodyMark("BodyMark", bodyMarkIcon, bodyMarkDegree, bodyMarkStart_x, bodyMarkStart_y, bodyMarkEnd_x, bodyMarkEnd_y, bodyMarkCir_x, bodyMarkCir_y, bodyMarkR));
        } else {
            jsonArray.add(JsonData.getBodyMark("BodyMark", "N", 0, 0, 0, 0, 0, 0, 0, 0));
        }
        jsonArray.addAll(reEdit_image_view.getAllExportJsonAnnotate());
        jsonArray.addAll(reEdit_image_view.getAllExportJsonMeasure());
        jsonArray.addAll(reEdit_image_view.getAllExportJsonEllipse());
        jsonArray.addAll(reEdit_image_view.getAllExportJsonArrow());
        jsonArray.addAll(reEdit_image_view.getAllExportJsonMark());
        jsonArray.addAll(reEdit_image_view.getAllExportJsonAngle());
        jsonArray.addAll(reEdit_image_view.getAllExportJsonPolygon());
        jsonArray.add(JsonData.getTagValue("ProbeR", presentOrPastValueHelper.getProbeR(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("DefpartIdx", presentOrPastValueHelper.getDefpartIdx(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("RealProbeType", presentOrPastValueHelper.getRealProbeType(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("PresetPartId", presentOrPastValueHelper.getPresetPartId(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("IsBBMode", presentOrPastValueHelper.getIsBBMode(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("ColorBarSpeed", reEdit_image_view.getColorBarSpeed() + ""));
        jsonArray.add(JsonData.getTagValue("ColorPolarity", presentOrPastValueHelper.getColorPolarityValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("NeedleEnhance", presentOrPastValueHelper.getNeedleEnhanceValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("NeedleAngle", presentOrPastValueHelper.getNeedleAngleValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("MultiFocus", presentOrPastValueHelper.getMultiFocusBmodeValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("MultiFocusPoint", presentOrPastValueHelper.getMultiFocusPointBmodeValue(usImgType) + ""));
        jsonArray.add(JsonData.getTagValue("MirrorUpDown", reEdit_image_view.getMirrorUpDownStatus() + ""));

        jsonArray.add(JsonData.getTagValue("TransducerInfo", reEdit_txvXdc.getText().toString()));
        jsonArray.add(JsonData.getTagValue("GainInfo", reEdit_txvXGain.getText().toString()));
        jsonArray.add(JsonData.getTagValue("DRInfo", reEdit_txvXDRange.getText().toString()));
        jsonArray.add(JsonData.getTagValue("DepthInfo", reEdit_txvXDepth.getText().toString()));
        jsonArray.add(JsonData.getTagValue("PresetInfo", reEdit_txvXPreset.getText().toString()));
        jsonArray.add(JsonData.getTagValue("RxInfo", reEdit_txvXRx.getText().toString()));
        jsonArray.add(JsonData.getTagValue("TiInfo", reEdit_txvXti.getText().toString()));
        jsonArray.add(JsonData.getTagValue("MiInfo", reEdit_txvXmi.getText().toString()));
        jsonArray.add(JsonData.getTagValue("VoltageInfo", reEdit_txvXvol.getText().toString()));
        jsonArray.add(JsonData.getTagValue("GrayMapInfo", reEdit_txvXGrayMap.getText().toString()));
        jsonArray.add(JsonData.getTagValue("CompoundInfo", reEdit_txvXCompound.getText().toString()));
        jsonArray.add(JsonData.getTagValue("BeamformInfo", reEdit_txvXBeamform.getText().toString()));
        return jsonArray;
    }

    /**
     * Returns null when the file is missing or cannot be read or decoded; any exception is logged
     * and swallowed.
     */
    private Bitmap readReviewReEditImageFromDir(String path) {
        Bitmap imgBmp = null;
        File fin = new File(path);
        if (fin.exists()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(path);
                imgBmp = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
            } catch (Exception e) {
                Log.e("debug", "Exception e");
            }
        }
        return imgBmp;
    }

    /**
     * Returns the file's JSON array entries as objects; a missing file, a read error or text that
     * is not an array gives an empty list.
     */
    private ArrayList<JSONObject> readJsonTextFromDir(String path) {
        ArrayList<JSONObject> rtStringList = new ArrayList<>();
        rtStringList.clear();

        String temp = null;
        File fin = new File(path);
        if (fin.exists()) {
            try {
                InputStream in = new FileInputStream(fin);
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String str;
                // Lines are joined without line breaks; JSON needs none between tokens.
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                reader.close();
                inputStreamReader.close();
                in.close();
                temp = sb.toString();
            } catch (IOException e) {
                Log.d("LesonoDEBUG", "IOException readTextFromDir:" + e.getMessage());
                temp = null;
            }
        }

        if (temp != null) {
            try {
                JSONArray jsonArray = new JSONArray(temp);
                // A non-object element throws JSONException, which ends the loop and keeps the
                // objects read before it.
                for (int i = 0; i < jsonArray.length(); i++) {
                    rtStringList.add(jsonArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rtStringList;
    }

    /**
     * Recreates the static UI feature object from the restored real probe type when it has been
     * cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());
        if (Probe.mUIFeature == null) {
            Probe.mUIFeature = new UIFeature(presentOrPastValueHelper.getRealProbeType(usImgType));
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in loadLayout.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAnnotateReceiver);
        super.onDestroy();
    }

    /**
     * The remaining image-view callbacks have no effect on this screen.
     */
    @Override
    public void onCanShowBladderVol(boolean canShowVol) {

    }

    @Override
    public void onGetBladderVolL(double LeftVol) {

    }

    @Override
    public void onGetBladderVolR(double RightVol) {

    }

    @Override
    public void EquivalentClearAll() {

    }

    @Override
    public void diameterChanged() {

    }

    @Override
    public void PWAutoMeasureDiameterChanged() {

    }

    @Override
    public void onZoomDone() {

    }

    @Override
    public void CardiacValue(UsImageView.CardiacEntity data) {

    }

}
