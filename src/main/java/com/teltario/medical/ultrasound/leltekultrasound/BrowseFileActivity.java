/*
 * Lists a storage folder, lets the user walk into subfolders, previews an image in an animated
 * overlay, and loads a picked image and its companion text or JSON into static Probe fields before
 * the screen closes. dirPath is pointed at a clicked entry, then either listed when it is a folder
 * or reset from txtPath, which holds the folder on screen. RefreshListView fills three parallel
 * lists that CustomList reads by position, and RefreshAdapter redraws the ListView. Storage
 * permission is requested in onCreate, and a grant reloads the listing through ShowFile.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.animation.ICallbackAnimation;
import com.teltario.medical.ultrasound.leltekultrasound.helper.ScreenSplitHelper;
import com.teltario.medical.ultrasound.leltekultrasound.model.TraceInfo4Debug;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.io.File;
import java.util.ArrayList;

public class BrowseFileActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView BrowseBack;
    ImageView imageBrowseLastPage;
    private ImageView BrowseSearch;
    private ImageView SearchBrowseCancel;
    private ImageView SearchBrowseConfirm;
    private EditText EdBrowseSearchByMRN;
    private TextView SelectBrowseFile;
    private Toolbar activity_browse_toolbar;
    private FrameLayout mFrameBGD;
    private FrameLayout mFrameCover;
    private FrameLayout mFramePhoto;
    private ImageView mImgCover;
    private ImageView mImgClose;
    public TextView txtPath;
    public ListView lst_Folder;
    public CustomList customList;
    public Spinner spin;
    /**
     * Parallel to theNamesOfFiles and canBrowse: entry i of each describes the same file, and the
     * size of this list is the row count CustomList reports.
     */
    public ArrayList<Integer> intImages;
    public ArrayList<String> theNamesOfFiles;
    /**
     * Holds View visibility constants rather than flags; the value is VISIBLE only for regular
     * files, so only those rows show the import button.
     */
    public ArrayList<Integer> canBrowse;
    public ArrayList<String> strSelected;
    public ArrayList<Integer> intBrowseSelected;
    public ArrayList<String> outputBrowseFiles;
    private MenuItem gMenuItem;
    private boolean mIsMultipleChoiceMode;
    private int gTotal_select_count = 0;
    private boolean isBrowse = false;
    private boolean isNormalDualScreen = false;
    /**
     * Set by RefreshListView to the folder it last listed.
     */
    public File dir;
    /**
     * The path being navigated; it briefly points at a clicked file or folder before that entry is
     * listed or dirPath is reset from txtPath.
     */
    public String dirPath = "";
    /**
     * Path of the file shown in the preview overlay; a tap on the photo frame opens it, and close
     * clears it.
     */
    public String intentDirPath = "";
    /**
     * Root folder; the back actions return here, and TrimDirPath and DropDirPath measure depth
     * against it. It stays empty when external storage is not mounted.
     */
    public String DefaultdirPath = "";
    private Handler mHandler = new Handler();
    private Toast mToast = null;

    public final String[] EXTERNAL_PERMS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };


    /**
     * Request code that onRequestPermissionsResult compares to tell that a result belongs to this
     * request.
     */
    public final int EXTERNAL_REQUEST = 138;



    /**
     * Returns true when the permission is already held or the platform is below API 23, which
     * grants it at install; otherwise it starts the asynchronous request and returns false, and
     * the answer arrives in onRequestPermissionsResult.
     */
    public boolean requestForExternalStoragePermission() {
        //check API version
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        //if already hasPermission
        if (canAccessExternalSd()) {
            return true;
        } else {
            requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            return false;
        }
    }

    public boolean canAccessExternalSd() {
        // Only the write permission, the first entry, is checked.
        return (hasPermission(EXTERNAL_PERMS[0]));
    }

    private boolean hasPermission(String perm) {
        return (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant reloads the listing, since the one built in onCreate may have been read before
        // access was allowed.
        if (requestCode == EXTERNAL_REQUEST && canAccessExternalSd()) {
            ShowFile();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_file);

        Intent intent = getIntent();
        isBrowse = intent.getBooleanExtra("IsBrowseFile", false);
        isNormalDualScreen = intent.getBooleanExtra("NormalDualScreen", false);


        // The return value is not used; the listing below is built at once and is built again
        // after a grant.
        requestForExternalStoragePermission();

        theNamesOfFiles = new ArrayList<String>();
        intImages = new ArrayList<Integer>();
        canBrowse = new ArrayList<Integer>();
        strSelected = new ArrayList<String>();
        intBrowseSelected = new ArrayList<Integer>();
        outputBrowseFiles = new ArrayList<String>();
        lst_Folder = (ListView) findViewById(R.id.lvBrowseList);
        txtPath = (TextView) findViewById(R.id.txvBrowsePath);

        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            // Both paths start at the same folder, so browsing begins at the root: the path from
            // CommonUtils.getLelStoragePath plus the folder_name string.
            DefaultdirPath = dirPath = CommonUtils.getLelStoragePath() + "/" + getString(R.string.folder_name);
        }

        BrowseBack = (ImageView) findViewById(R.id.BrowseBack);
        imageBrowseLastPage = (ImageView) findViewById(R.id.imageBrowseLastPage);
        activity_browse_toolbar = findViewById(R.id.activity_browse_toolbar);
        BrowseSearch = findViewById(R.id.BrowseSearch);
        SearchBrowseCancel = findViewById(R.id.SearchBrowseCancel);
        SearchBrowseConfirm = findViewById(R.id.SearchBrowseConfirm);
        EdBrowseSearchByMRN = findViewById(R.id.EdBrowseSearchByMRN);
        SelectBrowseFile = findViewById(R.id.SelectBrowseFile);
        mFrameBGD = findViewById(R.id.browse_fl_background);
        mFrameCover = findViewById(R.id.browse_fl_cover);
        mFramePhoto = findViewById(R.id.browse_fl_photoframe);
        mImgCover = findViewById(R.id.browse_iv_cover);
        mImgClose = findViewById(R.id.browse_iv_close);

        loadLayout();

        // The lists are filled before the adapter is attached. setPath then writes txtPath, which
        // onStart and the item click later read back as the current folder.
        RefreshListView(false);
        set_Adapter();
        setPath();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A VM policy built with nothing enabled replaces the platform one, which for apps
        // targeting API 24 and later includes the file-URI exposure check; the viewer intent in
        // onClick passes a Uri made by Uri.fromFile.
        StrictMode.setVmPolicy(builder.build());

        lst_Folder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
              try {
                    // At three levels below the default folder the last level is dropped first,
                    // but only when dirPath is not a folder.
                    if (TrimDirPath() != null && !new File(dirPath).isDirectory()) dirPath = TrimDirPath();
                    // The clicked name is appended, so dirPath now names the clicked entry.
                    dirPath += "/" + theNamesOfFiles.get(position);
                    // Entering a folder one level below the root jumps straight to its ImportImage
                    // subfolder, or to DualScreenImportImage when the NormalDualScreen extra was
                    // set.
                    if (DropDirPath() != null) dirPath = DropDirPath();
                    if (new File(dirPath).isDirectory()) {
                        RefreshListView(false);
                        RefreshAdapter();
                        setPath();
                    } else {
                        if (new File(dirPath).exists()) {
                            // An existing file opens the preview overlay with the image loaded by
                            // Glide, and its path is kept for the viewer intent.
                            mFrameBGD.setVisibility(View.VISIBLE);
                            mFrameBGD.setVisibility(View.VISIBLE);
                            mFrameCover.setVisibility(View.VISIBLE);
                            GlideApp.with(BrowseFileActivity.this).load(dirPath).into(mImgCover);
                            animatePhotoFrameEnter(mFrameBGD, mImgCover, mFramePhoto);
                            intentDirPath = dirPath;
                        } else {
                            CommonUtils.showToast(BrowseFileActivity.this,"The directory is empty.", Toast.LENGTH_SHORT) ;
                        }
                        // dirPath pointed at a file, so it goes back to the folder still shown in
                        // txtPath.
                        dirPath = txtPath.getText().toString();
                    }
                } catch (Exception ex) {
                    // Any failure during navigation is shown to the user as a long toast with the
                    // exception text.
                    CommonUtils.showToast(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG);
                }
            }
        });

        Brightness.setLelBrightnessMax(this);
        CommonUtils.IsApiLevel30AlertChecked(this);

    }

    private void loadLayout(){
        BrowseBack.setOnClickListener(this);
        imageBrowseLastPage.setOnClickListener(this);
        BrowseSearch.setOnClickListener(this);
        SearchBrowseCancel.setOnClickListener(this);
        SearchBrowseConfirm.setOnClickListener(this);
        mFrameBGD.setOnClickListener(this);
        mFramePhoto.setOnClickListener(this);
        mImgClose.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // txtPath holds the folder on screen, so coming back to this screen lists that same folder
        // again, picking up any new files.
        dirPath = txtPath.getText().toString();
        if (new File(dirPath).isDirectory()) {
            RefreshListView(false);
            RefreshAdapter();
            setPath();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BrowseBack: {
                finish();
                break;
            }
            case R.id.BrowseSearch: {
                // Search mode swaps the search icon for cancel and confirm, clears the query,
                // hides the back arrow and changes the title.
                BrowseSearch.setVisibility(View.GONE);
                SearchBrowseCancel.setVisibility(View.VISIBLE);
                SearchBrowseConfirm.setVisibility(View.VISIBLE);
                EdBrowseSearchByMRN.setText("");
                EdBrowseSearchByMRN.setVisibility(View.VISIBLE);
                BrowseBack.setVisibility(View.INVISIBLE);
                SelectBrowseFile.setText(R.string.text_search);
                break;
            }
            case R.id.SearchBrowseCancel: {
                BrowseSearch.setVisibility(View.VISIBLE);
                SearchBrowseCancel.setVisibility(View.GONE);
                SearchBrowseConfirm.setVisibility(View.INVISIBLE);
                EdBrowseSearchByMRN.setVisibility(View.INVISIBLE);
                BrowseBack.setVisibility(View.VISIBLE);
                SelectBrowseFile.setText(R.string.import_title);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                // The keyboard is closed using the window token of the tapped view.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            }
            case R.id.SearchBrowseConfirm: {
                BrowseSearch.setVisibility(View.VISIBLE);
                SearchBrowseCancel.setVisibility(View.GONE);
                SearchBrowseConfirm.setVisibility(View.INVISIBLE);
                EdBrowseSearchByMRN.setVisibility(View.INVISIBLE);
                BrowseBack.setVisibility(View.VISIBLE);
                SelectBrowseFile.setText(R.string.import_title);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Confirm lists the current folder again, keeping only names that contain the
                // typed text.
                if (new File(dirPath).isDirectory()) {
                    RefreshListView(true);
                    RefreshAdapter();
                    setPath();
                }
                break;
            }
            case R.id.browse_fl_background:
            case R.id.browse_iv_close: {
                close();
                break;
            }
            case R.id.browse_fl_photoframe: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File file = new File(intentDirPath);
                // Takes everything after the last dot, so scan.jpg gives jpg. A name with no dot
                // gives the whole name, since lastIndexOf returns -1 and the substring starts at 0.
                String extension = file.getName().substring(
                        file.getName().lastIndexOf(".") + 1
                );
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                // getMimeTypeFromExtension gives null for an unknown extension, and the intent
                // then carries no type.
                intent.setDataAndType(Uri.fromFile(file), mimeType);
                startActivity(intent);
                break;
            }
            case R.id.imageBrowseLastPage: {
                // Outside multiple-choice mode this jumps to the root folder; at the root it only
                // reloads the list and shows a toast.
                if (!mIsMultipleChoiceMode) {
                    if (!dirPath.equals(DefaultdirPath)) {
                        dirPath = DefaultdirPath;
                        ShowFile();
                    } else {
                        ShowFile();
                        CommonUtils.showToast(getApplicationContext(), "Root directory", Toast.LENGTH_SHORT);
                    }
                }
                break;
            }
        }
    }

    public void close() {
        // The overlay frames are hidden only in the callback, after the exit animation ends, so
        // the fade-out stays visible.
        intentDirPath = "";
        animatePhotoFrameExit(mFrameBGD, mImgCover, mFramePhoto, () -> {
            mFrameBGD.setVisibility(View.GONE);
            mFrameCover.setVisibility(View.GONE);
        });
    }

    public void animatePhotoFrameEnter(View background, View cover, View photoFrame) {
        // Each animation lasts 200 ms: the background fades to 60% opacity while the image and
        // frame grow from half size and half opacity to full.
        background.setAlpha(0);
        background.animate()
                .alpha(0.6f)
                .setDuration(200)
                .start();
        cover.setAlpha(0.5f);
        cover.setScaleX(0.5f);
        cover.setScaleY(0.5f);
        cover.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .setDuration(200)
                .start();
        photoFrame.setAlpha(0.5f);
        photoFrame.setScaleX(0.5f);
        photoFrame.setScaleY(0.5f);
        photoFrame.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .setDuration(200)
                .start();
    }

    public void animatePhotoFrameExit(View backgroud, View cover, View photoFrame, ICallbackAnimation callback) {
        backgroud.animate()
                .alpha(0.0f)
                .setDuration(200)
                .start();
        cover.animate()
                .scaleX(0.5f)
                .scaleY(0.5f)
                .alpha(0.0f)
                .setDuration(200)
                .start();
        photoFrame.animate()
                .scaleX(0.5f)
                .scaleY(0.5f)
                .alpha(0.0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callback.end();
                        // The listener stays attached to the view's animator, so it is removed
                        // here; otherwise the next enter animation on the same frame would end by
                        // running the callback and hiding the overlay again.
                        photoFrame.animate().setListener(null);
                    }
                })
                .start();
    }

    @Override
    public void onBackPressed() {
        // An open preview is closed first; otherwise the activity finishes through the default
        // handling.
        if (mFrameBGD.getVisibility() == View.VISIBLE) {
            close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the default folder rather than one level up, when no preview is open, and
        // is reported as handled. Other cases go to the default handling, which reaches
        // onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK && mFrameBGD.getVisibility() != View.VISIBLE) {
            if (!dirPath.equals(DefaultdirPath)) {
                dirPath = DefaultdirPath;
                ShowFile();
            } else {
                ShowFile();
                CommonUtils.showToast(getApplicationContext(), "Root directory", Toast.LENGTH_SHORT);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When issearch is true, only names containing the search text are kept; the match is
     * case-sensitive, and empty text keeps every name. If listFiles returns null for a missing or
     * unreadable folder, the loop throws, the exception is dropped and the lists stay empty.
     */
    public void RefreshListView(boolean issearch) {
        try {

            dir = new File(dirPath);
            File[] files = dir.listFiles();
            // The parallel lists are cleared together so their indexes stay aligned.
            theNamesOfFiles.clear();
            intImages.clear();
            outputBrowseFiles.clear();
            canBrowse.clear();

            for (int i = 0; i < files.length; i++) {

                if (issearch) {
                    if (files[i].getName().contains(EdBrowseSearchByMRN.getText())) {
                        theNamesOfFiles.add(files[i].getName());
                        int value = 0;
                        if (files[i].isDirectory()) {
                            value = R.drawable.ic_folder_black_24dp;
                            intImages.add(value);
                            canBrowse.add(View.GONE);
                        } else if (files[i].isFile()) {
                            intImages.add(R.drawable.ic_description_black_24dp);
                            canBrowse.add(View.VISIBLE);
                        } else {
                            intImages.add(R.drawable.ic_description_black_24dp);
                            canBrowse.add(View.GONE);
                        }
                    }
                } else {
                    theNamesOfFiles.add(files[i].getName());
                    int value = 0;
                    // Folders get the folder icon and a hidden import button, regular files get
                    // the document icon and a visible one, and anything else gets the document
                    // icon with the button hidden.
                    if (files[i].isDirectory()) {
                        value = R.drawable.ic_folder_black_24dp;
                        intImages.add(value);
                        canBrowse.add(View.GONE);
                    } else if (files[i].isFile()) {
                        intImages.add(R.drawable.ic_description_black_24dp);
                        canBrowse.add(View.VISIBLE);
                    } else {
                        intImages.add(R.drawable.ic_description_black_24dp);
                        canBrowse.add(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public void set_Adapter() {
        // The adapter reads the activity's lists directly, so after they change only
        // RefreshAdapter's notification is needed.
        customList = new CustomList();
        lst_Folder.setAdapter(customList);
    }

    public void RefreshAdapter() {
        customList.notifyDataSetChanged();
    }

    public void setPath() {
        txtPath.setText(dirPath);

    }

    public void ShowFile() {
        try {
            // A path that is not a folder is ignored, and the current listing stays on screen.
            if (new File(dirPath).isDirectory()) {
                RefreshListView(false);
                RefreshAdapter();
                setPath();
            }
        } catch (Exception ex) {
            CommonUtils.showToast(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Counts how many trailing segments dirPath has past the root by cutting at the last slash
     * until the path is no longer than DefaultdirPath; only lengths are compared. With root /s/L
     * and dirPath /s/L/a/b/c, the cuts give /s/L/a/b, /s/L/a and /s/L, so num is 3 and /s/L/a/b is
     * returned; any other count gives null.
     */
    private String TrimDirPath() {
        String dirPathTrimming = this.dirPath;

        int num = 0;

        while (dirPathTrimming.length() > DefaultdirPath.length()) {
            dirPathTrimming = dirPathTrimming.substring(0, dirPathTrimming.lastIndexOf("/"));
            num++;
        }

        if (num == 3)
            return this.dirPath.substring(0, this.dirPath.lastIndexOf("/"));
        else
            return null;
    }

    /**
     * Uses the same segment count as TrimDirPath, and only a path one segment below the root gets
     * a subfolder appended. With root /s/L, dirPath /s/L/a gives /s/L/a/ImportImage, while
     * /s/L/a/b gives null.
     */
    private String DropDirPath() {
        String dirPathTrimming = this.dirPath;

        int num = 0;

        while (dirPathTrimming.length() > DefaultdirPath.length()) {
            dirPathTrimming = dirPathTrimming.substring(0, dirPathTrimming.lastIndexOf("/"));
            num++;
        }
        if (num == 1)
            if (isNormalDualScreen) {
                return this.dirPath + "/DualScreenImportImage";
            } else {
                return this.dirPath + "/ImportImage";
            }
        else
            return null;

    }

    public class CustomList extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes from the icon list, which RefreshListView fills in step with the
            // names.
            return intImages.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is offered; each row is built from the lists by its position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call; the recycled view passed in is not reused.
            view = getLayoutInflater().inflate(R.layout.dicom_send_list, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.ItemIcon);
            TextView nameView = (TextView) view.findViewById(R.id.ItemName);
            ImageView browse = (ImageView) view.findViewById(R.id.ItemBrowse);

            imageView.setImageResource(intImages.get(position));
            nameView.setText(theNamesOfFiles.get(position));
            browse.setVisibility(canBrowse.get(position));

            browse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The results go into static Probe fields and the activity then finishes, so
                    // nothing is returned through an Intent.
                    Probe.screenSplitImportImg = ScreenSplitHelper.readImgFromDir(BrowseFileActivity.this, DeviceConnActivity.uniqueProbe, dirPath, theNamesOfFiles.get(position));
                    String selectedImgName = theNamesOfFiles.get(position);
                    // mFolderType picks the companion format: 0 reads a .txt file and any other
                    // value a .json file. A name with no dot is left unchanged, since the pattern
                    // needs a dot to match.
                    if (ScreenSplitHelper.mFolderType == 0) {
                        // The extension after the last dot is swapped to find the companion
                        // file: a.jpg gives a.txt here and a.json below.
                        String selectedTextName = selectedImgName.replaceFirst("\\.[^.]*$", ".txt");
                        Probe.screenSplitImportText = ScreenSplitHelper.readTextFromDir(BrowseFileActivity.this, DeviceConnActivity.uniqueProbe, dirPath, selectedTextName);
                    }else {
                        String selectedTextName = selectedImgName.replaceFirst("\\.[^.]*$", ".json");
                        Probe.screenSplitImportJsonText = ScreenSplitHelper.readJsonTextFromDir(BrowseFileActivity.this, DeviceConnActivity.uniqueProbe, dirPath, selectedTextName);
                    }
                    finish();
                }
            });

            return view;
        }
    }
}
