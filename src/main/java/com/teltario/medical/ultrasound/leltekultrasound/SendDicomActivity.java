/*
 * Lists the contents of folders under a fixed storage root and sends chosen .dcm files to a DICOM
 * server through DeviceConnActivity.uniqueProbe. The shared field dirPath holds the current
 * location; tapping, searching and the back actions rewrite it, then RefreshListView,
 * RefreshAdapter and setPath run in that order to refill the parallel name and icon lists, redraw
 * the list and copy the path into txtPath, which onStart and the action mode read back. A single
 * tap on a .dcm entry offers that one file, while a long press starts a multi-choice action mode
 * whose checked positions are turned into file names on confirm. showAllert asks for confirmation
 * and sends from a background thread, reporting each outcome with a toast posted back to the UI
 * thread.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.utils.Brightness;
import com.teltario.medical.ultrasound.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity that acts as its own click listener for the toolbar and search buttons wired up in
 * loadLayout.
 */
public class SendDicomActivity extends AppCompatActivity implements View.OnClickListener{

    public ListView lst_Folder;
    /**
     * File names of the current folder, index-aligned with intImages; both are rebuilt together by
     * RefreshListView and read by position in the adapter and the selection code.
     */
    public ArrayList<String> theNamesOfFiles;
    public ArrayList<Integer> intImages;
    /**
     * List positions checked in multi-choice mode, not file names; they are resolved against
     * theNamesOfFiles when the selection is confirmed.
     */
    public ArrayList<Integer> intDICOMSelected;
    public ArrayList<String> strSelected;
    /**
     * Names of the checked .dcm entries, filled on confirm and copied by showAllert before
     * sending.
     */
    public ArrayList<String> outputDICOMFiles;
    public CustomList customList;
    public TextView txtPath;
    public Spinner spin;
    public File dir;
    /**
     * Current folder, or a file inside it after a tap on a non-folder entry; TrimDirPath recovers
     * the folder in that case.
     */
    public String dirPath="";
    /**
     * Root folder, fixed in onCreate; navigation never goes above it and the back actions return
     * straight to it.
     */
    public String DefaultdirPath="";

    ImageView SendDicomBack;
    ImageView imageLastPage;

    private ImageView SendDicomSearch;
    private ImageView SearchDicomCancel;
    private ImageView SearchDicomConfirm;
    private EditText EdtxtSearchByMRN;
    private Toolbar activity_selected_toolbar;
    private TextView SelectDicomFile;
    private MenuItem gMenuItem;
    private boolean mIsMultipleChoiceMode;
    private ModeCallback mCallback;
    private boolean isDicomServerConnected;

    private Handler mHandler = new Handler();
    public final String[] EXTERNAL_PERMS={
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    public final int EXTERNAL_REQUEST = 138;

    /**
     * Returns true when nothing had to be asked for, always so below API 23; when a request is
     * issued it returns false and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean requestForExternalStoragePermission() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= 23 && !canAccessExternalSd()) {
            permissionGranted = false;
            this.requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
        }
        return permissionGranted;
    }

    /**
     * Only the write permission is checked; the read permission is requested alongside it but not
     * tested here.
     */
    public boolean canAccessExternalSd() {
        return(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED== ContextCompat.checkSelfPermission(this, perm));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first listing in onCreate runs whether or not permission was granted, so once access
        // is granted the current folder is listed again.
        if (requestCode == EXTERNAL_REQUEST && canAccessExternalSd()) {
            ShowFile();
        }
    }

    /**
     * Count of checked items shown in the action mode title, then reused on confirm as the number
     * of .dcm files found.
     */
    private int gTotal_select_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_dicom);
        Intent intent = getIntent();
        isDicomServerConnected = intent.getBooleanExtra("DICOMServerConnectivity",false);
        // The return value is ignored, so setup continues while the permission dialog is pending.
        requestForExternalStoragePermission();
        theNamesOfFiles = new ArrayList<String>();
        intImages = new ArrayList<Integer>();
        strSelected =  new ArrayList<String>();
        intDICOMSelected =  new ArrayList<Integer>();
        outputDICOMFiles =  new ArrayList<String>();

        lst_Folder = (ListView) findViewById(R.id.lvSendDicomList);
        txtPath = (TextView)findViewById(R.id.txvSendDicomPath);

        // Storage defaults to external storage
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Root is set only when external storage is mounted; otherwise dirPath and
            // DefaultdirPath both stay empty.
            dirPath = CommonUtils.getLelStoragePath() + "/" + getString(R.string.folder_name);

            DefaultdirPath = dirPath;

        }

        SendDicomBack = (ImageView)findViewById(R.id.SendDicomBack);
        imageLastPage = (ImageView)findViewById(R.id.imageLastPage);
        activity_selected_toolbar=(Toolbar)findViewById(R.id.activity_selected_toolbar);

        SendDicomSearch = (ImageView)findViewById(R.id.SendDicomSearch);
        SearchDicomCancel = (ImageView)findViewById(R.id.SearchDicomCancel);
        SearchDicomConfirm = (ImageView)findViewById(R.id.SearchDicomConfirm);
        EdtxtSearchByMRN = (EditText)findViewById(R.id.EdtxtSearchByMRN);
        SelectDicomFile = (TextView)findViewById(R.id.SelectDicomFile);

        // Order matters: the lists are filled before the adapter is attached, and setPath writes
        // txtPath, which onStart and onCreateActionMode compare against the root.
        loadLayout();
        RefreshListView(false);
        set_Adapter();
        setPath();// set path name

        // Installs a VM policy built with no checks enabled, replacing whatever VM policy was in
        // force.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());

        lst_Folder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, final int position, long arg3) {
                try {

                    // If the previous tap left dirPath on a file, step back to its folder first.
                    // Example: "root/p1/x.dcm" is trimmed to "root/p1" before the new name is
                    // appended.
                    if(TrimDirPath()!=null)
                    {
                        dirPath = TrimDirPath();
                    }
                    dirPath = dirPath + "/" + theNamesOfFiles.get(position);//go down
                    File dir = new File(dirPath);
                    // Only folders are opened; a file leaves the listing as it was, with dirPath
                    // now pointing at that file.
                    if (dir.isDirectory()) {

                        RefreshListView(false);
                        RefreshAdapter();
                        setPath();
                    }

                    // The file name is split off and rejoined with its trimmed parent folder.
                    // Example: "root/p1/x.dcm" gives OnlyFileName "x.dcm" and the send path
                    // "root/p1/x.dcm".
                    if (dirPath.contains(".dcm")) {

                        int lastPos = dirPath.lastIndexOf("/");
                        String OnlyFileName = dirPath.substring(lastPos + 1);
                        String InputFile = dirPath;

                        if(TrimDirPath()!=null)
                        {
                            InputFile = TrimDirPath();
                        }

                        StringBuffer stringBuffer=new StringBuffer();
                        stringBuffer.append(InputFile);
                        stringBuffer.append("/");
                        stringBuffer.append(OnlyFileName);

                        showAllert("Want to send this DICOM file - [ "+OnlyFileName+" ] to the server ?\n\n\n" + "( Note: Multiple DICOM files can be picked by long pressing the file icon )", stringBuffer.toString());

                    }
                    else
                    {
                        // TrimDirPath is null after opening a folder, so folders raise no toast.
                        // For "root/A/notes.txt" the parent "root/A" differs from the root and the
                        // toast shows; for "root/notes.txt" the parent is the root and it does
                        // not.
                        if(TrimDirPath()!=null && !TrimDirPath().equals(DefaultdirPath))
                        {
                            CommonUtils.showToast(getApplicationContext(), "Invalid DICOM file!!", 0);
                        }
                    }

                }catch (Exception ex){
                    CommonUtils.showToast(getApplicationContext(), ex.toString(), 1);
                }
            }
        });

        mCallback = new ModeCallback();
        // A long press starts the modal action mode, whose lifecycle is handled by mCallback.
        lst_Folder.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lst_Folder.setMultiChoiceModeListener(mCallback);

        Brightness.setLelBrightnessMax(SendDicomActivity.this);

    }

    /**
     * Multi-select lifecycle: create hides the toolbar and resets the positions, check changes
     * update the count and positions, confirm resolves them to files, and destroy restores the
     * toolbar.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener{
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Multi-select is allowed only below the root, judged by the path currently shown in
            // txtPath.
            if(txtPath.getText().toString().equals(DefaultdirPath))
            {
                // call return false to no display the mode, which we do not like
                return false;
            }

            mIsMultipleChoiceMode = true;
            activity_selected_toolbar.setVisibility(View.GONE);
            intDICOMSelected.clear();  // first time to clear global variance
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Notify the selected counts in UI.

            gTotal_select_count = GetTotalSelectedCount(mode);
            // Relies on gMenuItem having been set in onPrepareActionMode. In the removal below,
            // the cast to Integer makes the call remove that value rather than the element at that
            // index.
            gMenuItem.setTitle("Selected Items:   " + Integer.toString(gTotal_select_count)+"     ");

            // Checked positions are recorded and unchecked ones dropped. The list is cleared each
            // time the mode starts.
            if (checked) intDICOMSelected.add(position); else intDICOMSelected.remove((Integer) position);

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is built here rather than in onCreateActionMode, and the count item is kept
            // so check changes can retitle it.
            mode.getMenuInflater().inflate(R.menu.select_dicom, menu);
            gMenuItem = menu.findItem(R.id.menu_select_counts);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int id = item.getItemId();

            if (id == R.id.menu_confirm) {

                CommonUtils.showToast(getApplicationContext(), "menu_confirm", 0);
                // Finishing the mode clears the ListView's checked items but not intDICOMSelected,
                // so the loop below can still read the positions.
                mode.finish();

                gTotal_select_count = 0;
                outputDICOMFiles.clear();
                // Each position is matched to its name and kept only if the name contains ".dcm".
                // Example: positions [3, 0] with "a.dcm" at 0 and a folder at 3 give ["a.dcm"] and
                // a count of 1; output follows list order, not check order.
                for (int i=0; i < theNamesOfFiles.size() ; i++ )
                {
                    for (int z=0; z< intDICOMSelected.size(); z++)
                    {
                        if(i == intDICOMSelected.get(z) )
                        {
                            if(theNamesOfFiles.get(i).contains(".dcm"))
                            {
                                outputDICOMFiles.add(theNamesOfFiles.get(i));
                                gTotal_select_count++;
                            }
                        }

                    }
                }

                if(gTotal_select_count > 0)
                {
                    // The empty second argument makes showAllert take the multi-file branch using
                    // outputDICOMFiles.
                    showAllert("Want to send these - [ "+Integer.toString(gTotal_select_count)+" ] DICOM files to the server ?", "");
                }
                else
                {
                    // Confirming this dialog still runs the multi-file branch, with an empty list,
                    // so nothing is sent.
                    showAllert("Invalid DICOM file is picked !!", "");
                }


                return true;
            }

            if (id == R.id.menu_cancel) {
                CommonUtils.showToast(getApplicationContext(), "menu_cancel", 0);
                mode.finish();
                return true;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // intDICOMSelected is left as is here; it is cleared the next time a mode is created.
            mIsMultipleChoiceMode = false;

            lst_Folder.clearChoices();
            activity_selected_toolbar.setVisibility(View.VISIBLE);

        }

        public int GetTotalSelectedCount(ActionMode mode) {
            return lst_Folder.getCheckedItemCount();
        }
    }

    private void loadLayout() {
        SendDicomBack.setOnClickListener(this);
        imageLastPage.setOnClickListener(this);
        SendDicomSearch.setOnClickListener(this);
        SearchDicomCancel.setOnClickListener(this);
        SearchDicomConfirm.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads from the path shown on screen, so the listing is refreshed each time the
        // activity becomes visible again.
        dirPath = txtPath.getText().toString();
        File dir = new File(dirPath);

        if(dir.isDirectory()) {

            RefreshListView(false);
            RefreshAdapter();
            setPath();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.SearchDicomCancel:
                SendDicomSearch.setVisibility(View.VISIBLE);
                SearchDicomCancel.setVisibility(View.GONE);
                SearchDicomConfirm.setVisibility(View.INVISIBLE);
                EdtxtSearchByMRN.setVisibility(View.INVISIBLE);
                SendDicomBack.setVisibility(View.VISIBLE);
                SelectDicomFile.setText(R.string.select_dicom);

                InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The hide call runs last with the button's window token, so the keyboard ends up
                // closed.
                imm1.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                imm1.hideSoftInputFromWindow(v.getWindowToken(), 0);

                break;
            case R.id.SearchDicomConfirm:
                SendDicomSearch.setVisibility(View.VISIBLE);
                SearchDicomCancel.setVisibility(View.GONE);
                SearchDicomConfirm.setVisibility(View.INVISIBLE);
                EdtxtSearchByMRN.setVisibility(View.INVISIBLE);
                SendDicomBack.setVisibility(View.VISIBLE);
                SelectDicomFile.setText(R.string.select_dicom);
                InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm2.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                imm2.hideSoftInputFromWindow(v.getWindowToken(), 0);

                File dir = new File(dirPath);
                if(dir.isDirectory()) {
                    // Passing true filters the current folder by the text typed in
                    // EdtxtSearchByMRN.
                    RefreshListView(true);
                    RefreshAdapter();
                    setPath();
                }
                break;
            case R.id.SendDicomBack:
                finish();
                break;
            case R.id.SendDicomSearch:
                SendDicomSearch.setVisibility(View.GONE);
                SearchDicomCancel.setVisibility(View.VISIBLE);
                SearchDicomConfirm.setVisibility(View.VISIBLE);
                EdtxtSearchByMRN.setText("");
                EdtxtSearchByMRN.setVisibility(View.VISIBLE);
                SendDicomBack.setVisibility(View.INVISIBLE);
                SelectDicomFile.setText(R.string.text_search);
                break;
            // Jumps straight to the root rather than one level up, and is ignored while a
            // multi-select is in progress.
            case R.id.imageLastPage:
                // Back up
                if(mIsMultipleChoiceMode)
                {
                    return;
                }

                if(!dirPath.equals(DefaultdirPath))
                {
                    dirPath = DefaultdirPath;
                    ShowFile();
                }
                else
                {
                    // Already at the root: the listing is refreshed anyway and the toast tells the
                    // user there is nowhere higher to go.
                    ShowFile();
                    CommonUtils.showToast(getApplicationContext(), "Root directory", 0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed without calling super, so it only returns to the start folder.
        // SendDicomBack is the only way out of this screen. Other keys go to super.
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            if(!dirPath.equals(DefaultdirPath))
            {
                dirPath = DefaultdirPath;
                ShowFile();
            }
            else
            {
                ShowFile();
                CommonUtils.showToast(getApplicationContext(), "Root directory", 0);
            }
        }
        // Returns true for Back so the system does not close the activity; other keys are reported
        // as handled only if super handles them.
        return keyCode==KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds theNamesOfFiles and intImages from dirPath, keeping them the same length and order,
     * and drops any pending outputDICOMFiles. With bflag set, only names containing the search
     * text are kept.
     */
    public void RefreshListView(boolean bflag)
    {
        try{
            dir = new File(dirPath);
            File[] files = dir.listFiles();
            theNamesOfFiles.clear();
            intImages.clear();
            outputDICOMFiles.clear();

            // If listFiles returns null, for example when dirPath is a file, the exception is
            // swallowed and the lists stay empty, giving an empty listing.
            for(int i=0; i<files.length; i++)
            {
                if(bflag)
                {
                    // Case-sensitive substring match on the name; an empty search box matches
                    // every entry.
                    if(files[i].getName().contains(EdtxtSearchByMRN.getText()))
                    {
                        theNamesOfFiles.add(files[i].getName());

                        if (files[i].isDirectory())
                        {
                            // Folders get the folder icon; files and anything else get the
                            // document icon.
                            intImages.add(R.drawable.ic_folder_black_24dp);
                        }
                        else if(files[i].isFile())
                        {
                            intImages.add(R.drawable.ic_description_black_24dp);
                        }
                        else {
                            intImages.add(R.drawable.ic_description_black_24dp);
                        }
                    }
                }
                else
                {
                    theNamesOfFiles.add(files[i].getName());

                    if (files[i].isDirectory())
                    {
                        intImages.add(R.drawable.ic_folder_black_24dp);
                    }
                    else if(files[i].isFile())
                    {
                        intImages.add(R.drawable.ic_description_black_24dp);
                    }
                    else {
                        intImages.add(R.drawable.ic_description_black_24dp);
                    }
                }
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Adapter over the two parallel lists; the item count comes from intImages, so both lists must
     * be rebuilt together.
     */
    public  class CustomList extends BaseAdapter {
        @Override
        public int getCount() {
            return intImages.size();
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(final int i, View view, ViewGroup parent) {
            // A fresh row is inflated on every call and filled with the icon and name at the same
            // index.
            view = getLayoutInflater().inflate(R.layout.dicom_send_list,null);
            ImageView imageView = view.findViewById(R.id.ItemIcon);
            TextView name =view.findViewById(R.id.ItemName);
            imageView.setImageResource(intImages.get(i));
            name.setText(theNamesOfFiles.get(i));
            return view;
        }
    }

    public void set_Adapter()
    {
        customList = new CustomList();
        lst_Folder.setAdapter(customList);
    }

    public void RefreshAdapter()
    {
        // Must follow RefreshListView, because the adapter reads the activity's lists directly and
        // does not copy them.
        customList.notifyDataSetChanged();
    }

    public void setPath() {
        txtPath.setText(dirPath);//show dirPath
    }

    /**
     * Lists dirPath only when it is a folder; if it points at a file, nothing on screen changes.
     */
    public void ShowFile() {

        try {
            File dir = new File(dirPath+"");
            if(dir.isDirectory()){
                RefreshListView(false);
                RefreshAdapter();
                setPath();
            }

        }catch (Exception e){
            CommonUtils.showToast(getApplicationContext(), e.toString(), 1);
        }
    }

    /**
     * A non-empty SingleDICOMFile sends that one path; an empty one sends every name in
     * outputDICOMFiles from the current folder.
     */
    private void showAllert(final String message, final String SingleDICOMFile) {

        // The names and the folder are captured now, so a later RefreshListView clearing
        // outputDICOMFiles or navigation changing dirPath cannot alter what this dialog sends.
        final ArrayList<String> filesToSend = new ArrayList<String>(outputDICOMFiles);
        final String sendDirPath = TrimDirPath() != null ? TrimDirPath() : dirPath;
        AlertDialog alertDialog = new AlertDialog.Builder(
                SendDicomActivity.this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // After a 10 ms delay on the main handler, a new thread makes the
                                // send calls so they stay off the UI thread; every toast is posted
                                // back with runOnUiThread.
                                mHandler.postDelayed(new Runnable() {

                                    public void run() {
                                        new Thread(){
                                            @Override
                                            public void run() {

                                                // Flag read from the "DICOMServerConnectivity"
                                                // intent extra in onCreate.
                                                if(isDicomServerConnected) {

                                                    if(SingleDICOMFile.length()>0)
                                                    {
                                                        if(DeviceConnActivity.uniqueProbe != null) {
                                                            // This code treats a return of 1 as success and
                                                            // reports any other value as an error code.
                                                            int Ret = DeviceConnActivity.uniqueProbe.sendSTORERequest(SingleDICOMFile);

                                                            if (Ret == 1) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        CommonUtils.showToast(SendDicomActivity.this, "Send single DICOM file successfully", 0);
                                                                    }
                                                                });
                                                            } else {
                                                                runOnUiThread(() -> CommonUtils.showToast(getApplicationContext(), "Send single DICOM file Failed with error code = " + Integer.toString(Ret), 0));
                                                            }
                                                        }
                                                    }
                                                    else {

                                                        StringBuffer stringBuffer;
                                                        // Files are sent one at a time, and each result
                                                        // produces its own toast.
                                                        for (int i = 0; i < filesToSend.size(); i++) {

                                                            // The folder was taken from dirPath when the dialog
                                                            // was built, trimming a trailing file name if one
                                                            // was present.
                                                            String InputFile = sendDirPath;

                                                            stringBuffer = new StringBuffer();
                                                            stringBuffer.append(InputFile);
                                                            stringBuffer.append("/");
                                                            stringBuffer.append(filesToSend.get(i));

                                                            // Unlike the single-file branch, a missing probe is
                                                            // reported here, once per file.
                                                            if(DeviceConnActivity.uniqueProbe != null) {
                                                                int Ret = DeviceConnActivity.uniqueProbe.sendSTORERequest(stringBuffer.toString());

                                                                if (Ret == 1) {

                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            CommonUtils.showToast(getApplicationContext(), "Send multiple DICOM files successfully", 0);
                                                                        }
                                                                    });
                                                                } else {
                                                                    runOnUiThread(() -> CommonUtils.showToast(getApplicationContext(), "Send multiple DICOM files failed !!", 0));
                                                                }
                                                            }
                                                            else
                                                            {
                                                                runOnUiThread(() -> CommonUtils.showToast(getApplicationContext(), "uniqueProbe = null", 0));
                                                            }
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    runOnUiThread(() -> CommonUtils.showToast(getApplicationContext(), "Bad connection. Please check the internet connection", 0));
                                                }

                                            }

                                        }.start();
                                    }
                                }, 10);



                                // The dialog closes at once; the send continues on its own thread.
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(
                        android.R.string.cancel,
                        null).create();
        alertDialog.show();
    }

    // When dirPath lies below the default path and points at a file rather than a
    // folder, returns its parent directory; otherwise null.
    private String TrimDirPath()
    {
        // nForce counts how many path segments are cut while trimming down to the root's length;
        // any cut means dirPath lies below the root.
        String InputFile = dirPath;
        int nForce = 0;

        // Example with root "/s/A" and dirPath "/s/A/p1/x.dcm": the first cut gives "/s/A/p1" and
        // the second gives "/s/A", so nForce is 2; the path is not a folder, so "/s/A/p1" is
        // returned. For the folder "/s/A/p1" the result is null.
        while(InputFile.length() > DefaultdirPath.length())
        {
            int nLastPos = InputFile.lastIndexOf("/");
            InputFile = InputFile.substring(0, nLastPos);
            nForce++;
        }

        // At the root itself nForce stays 0, so null is returned whether or not the path is a
        // folder.
        if (nForce > 0 && !new File(dirPath).isDirectory()) {
            return dirPath.substring(0, dirPath.lastIndexOf("/"));
        }
        else
        {
            return null;
        }

    }

}
