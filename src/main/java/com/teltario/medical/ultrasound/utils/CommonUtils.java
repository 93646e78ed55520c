/*
 * Exports a patient's stored ultrasound records (pictures, videos, DICOM files and PW info text
 * files) into one folder per patient, either under the shared Documents directory or inside a
 * document tree the user picked. It also holds helpers for deleting, copying and counting files,
 * for toasts and dialogs, and for applying the saved language. exportUserFiles is the main entry
 * point. For picture export types it writes images on a worker thread. For DICOM types it walks
 * the records mode by mode, fills a shared patientInfo array and passes it with each bitmap and a
 * target path to Probe.LelSetDICOM. Static fields carry state between calls: the custom directory
 * and its toggle, the last DICOM name, per-mode countdowns and the exported paths given to
 * ShareCallback. initCallback, initShareCallback and, for custom paths, setExportCustomPermission
 * must run before an export for its results to reach the caller.
 */
package com.teltario.medical.ultrasound.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.UserSettingsActivity;
import com.teltario.medical.ultrasound.leltekultrasound.helper.PrefrenceData;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.bradatra.leltekultrasound.LelJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    /**
     * Keeps the last toast so that showToast can cancel it before showing the next one. This means
     * rapid calls replace the message instead of queueing behind it.
     */
    private static Toast mToast;

    /**
     * Receives progress updates, the result toast and completion dialogs. It is set through
     * initCallback, and every use checks it for null, so exports still run when nothing is
     * registered.
     */
    private static ToastCallback toastCallback;
    /**
     * Receives the list of locally exported file paths when a picture export finishes. It is set
     * through initShareCallback.
     */
    private static ShareCallback shareCallback;
    /**
     * Single shared helper that draws the patient text onto a bitmap before an image is exported,
     * when the export setting asks for it.
     */
    private static SaveImageNInfo saveImageInfo = new SaveImageNInfo();
    /**
     * Language id last applied from the home page. loadLanguageSetting compares against it so that
     * it does not recreate the home activity for a language already in effect.
     */
    private static String userLanguageStr = "";
    private static boolean toggleExport = true;
    /**
     * Serves both as the SharedPreferences file name and as the boolean key inside it, which
     * remembers that the user chose to skip the storage alert.
     */
    private static final String apiLevel30AlertStatus = "apiLevel30AlertStatus";
    /**
     * When true, exports go through pickedDir with DocumentFile instead of plain files under
     * Documents. setExportCustomPermission sets it, and every exporter branches on it.
     */
    public static boolean toggleExportCustomPath = false;
    /**
     * Folder of the last DICOM path built on the local-storage branch of exportDicom or
     * exportMultiDicom.
     */
    private static String dicomDir="";
    /**
     * File name of the last DICOM path built. Callers read it right after LelSetDICOM to report
     * the file, and they only list it when it is longer than one character.
     */
    private static String dicomName="";
    /**
     * Path of the text file last appended by exportMultiPWInfo. exportMultiFrameDICOM copies this
     * file into the custom directory after the final frame.
     */
    private static String multiPWInfoPath="";
    /**
     * Absolute paths of files written to local storage during the current picture export.
     * exportUserFiles clears it at the start, exportPic and exportVideo add to it, and the list is
     * handed to shareCallback.
     */
    private static ArrayList<String> shareFilePaths = new ArrayList<String>();

    /**
     * Length of the patientInfo array; slots 0 to 26 are filled before each LelSetDICOM call.
     */
    private static int patientDataSize = 27;
    /**
     * Root of the user-chosen document tree. It is read whenever toggleExportCustomPath is true,
     * so it must be set first.
     */
    public static DocumentFile pickedDir = null;


    /**
     * Remaining image count per mode slot. It is seeded from modeCnt at the start of a DICOM
     * export and decremented by InstanceID each time it numbers an image of that mode.
     */
    private static int modeCntDown[] = new int[6];

    /**
     * Series codes in the order DICOM export visits them. Index i here matches index i of
     * modeCntDown, modeCnt and the instance list, so code 100 maps to slot 5.
     */
    private static int modeCode[] = {1, 2, 3, 4, 5, 100};

    /**
     * Timestamp pattern for getDateNow callers. Its underscores keep the result usable inside file
     * names.
     */
    public static String PATTERN_STANDER = "yyyy_MM_dd_HH_mm_ss";


    /**
     * Writes the bitmap as a quality-100 JPEG to
     * Documents/<folder_name>/<subfolder>/<clinicalTitle>. Each folder level is created with
     * mkdir, and the method returns without writing if either level cannot be made. Write errors
     * are only printed, so the caller gets no failure signal.
     */
    private static void saveImage2Storge(
            Context context,
            Bitmap b,
            String subfolder,
            String clinicalTitle) {


        File rootFolder = new File(getLelStoragePath(), context.getString(R.string.folder_name));
        if (!rootFolder.exists() && !rootFolder.mkdir()) {
            return;
        }

        File subPatientFolder = new File(rootFolder, subfolder);
        if (!subPatientFolder.exists() && !subPatientFolder.mkdir()) {
            return;
        }

        try {
            try (FileOutputStream fos = new FileOutputStream(subPatientFolder.getAbsoluteFile() + File.separator + clinicalTitle)) {
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns only the part before the first ';'. Multi-frame records pack one value per frame
     * separated by ';', and the first value stands for the whole record. For example,
     * "0.2_0.2;0.3_0.3" gives "0.2_0.2", and a value without ';' is returned unchanged.
     */
    private static String displayImageInfo(String imageInfo) {
        String s = imageInfo;
        if (s.contains(";")) {
            String[] infoArr = s.split(";");
            s = infoArr[0];
        }
        return s;
    }


    /**
     * Exports every record of patientModel. Each model getter returns a comma-separated list
     * aligned by record index, and a multi-frame record packs its frames ';'-separated inside one
     * entry. exportTp 3 or 4 selects DICOM export, and any other value selects picture export.
     * DICOMTp chooses between one file per image (0), all images under a shared frame index (-1)
     * and one multi-frame file per mode (1). modeCnt must have six entries, one per modeCode.
     */
    public static void exportUserFiles(Context context, Probe probe, PatientModel patientModel, int exportTp, boolean addVideo, boolean isExportAll, int DICOMTp, int[] modeCnt) {

        String exportDirName;
        {
            // The folder name is MRN, then last, first and middle name joined by '_'. For example,
            // MRN "123" with names Doe, Jane and no middle name gives "123_Doe_Jane_". Other
            // exporters later turn spaces into '_'.
            String strLastName = patientModel.get_lastName();
            String strFirstName = patientModel.get_firstName();
            String strMidName = patientModel.get_middleName();
            String fullName = strLastName + "_" + strFirstName + "_" + strMidName;
            if (fullName.length() <= 1)
                fullName = context.getString(R.string.full_name);
            exportDirName = patientModel.get_MRN() + "_" + fullName;
        }

        // Slot layout handed to LelSetDICOM: 0 MRN, 1 first name, 2 last name, 3 birthday, 4 time,
        // 5 date, 6 first letter of sex, 7 SSID, 8 pixel spacing "x\y", 9 frame time, 10 series,
        // 11 instance, 12 accession number, 13 station, 14 first record's time. Slots 15 to 26
        // hold referring physician through institution name.
        String[] patientInfo = new String[patientDataSize];
        patientInfo[0] = patientModel.get_MRN();
        patientInfo[1] = patientModel.get_firstName();
        patientInfo[2] = patientModel.get_lastName();
        patientInfo[3] = patientModel.get_birthday();

        // Prepare to export or share
        shareFilePaths.clear();

        // Export types other than 3 and 4 write image and video files on a worker thread
        if (exportTp != 3 && exportTp != 4) {
            // Picture export runs here, after exportUserFiles has already returned. The callbacks
            // are therefore invoked on this worker thread, and toastCallback sees
            // onShowingProgress(true), then the progress steps, then onShowingProgress(false) and
            // the summary text.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] imagePath = patientModel.get_imagePath().split(",");
                    String[] imageTime = patientModel.get_time().split(",");
                    String[] imageDate = patientModel.get_date().split(",");
                    String mrn = patientModel.get_MRN();
                    String ln = patientModel.get_lastName();
                    String fn = patientModel.get_firstName();
                    String mn = patientModel.get_middleName();

                    if (toastCallback != null)
                        toastCallback.onShowingProgress(true);

                    // Integer share of the progress bar per record. For example, 3 records give
                    // 33, so progress reads 33 and 66, and the last record is forced to 100 to
                    // hide the rounding loss.
                    int idivAmount = (100 / imagePath.length);

                    String exportFileLoc;
                    // This location only feeds the summary text. With a custom tree it shows the
                    // tree URI's path rather than a filesystem path.
                    if (toggleExportCustomPath) {
                        exportFileLoc = pickedDir.getUri().getPath() + File.separator + context.getString(R.string.folder_name) + File.separator + exportDirName + File.separator;
                    } else {
                        exportFileLoc = getLelStoragePath() + File.separator + context.getString(R.string.folder_name) + File.separator + exportDirName + File.separator;
                    }

                    StringBuilder details = new StringBuilder(context.getString(R.string.export_complete) + "!\n" + context.getString(R.string.export_file) + ":" + exportFileLoc + "");
                    for (int i = 0; i < imagePath.length; i++) {

                        String currentImgPath;
                        // Picture export uses only the first frame of a multi-frame record, and
                        // the first ';' part of its date and time.
                        if (imagePath[i].contains(";")) {
                            String[] imgPath2Arr = imagePath[i].split(";");
                            currentImgPath = imgPath2Arr[0];
                        } else
                            currentImgPath = imagePath[i];

                        String strTime = imageDate[i];
                        if (strTime.contains(";")) {
                            String[] sArr = strTime.split(";");
                            strTime = sArr[0];
                        }

                        String imgTime = imageTime[i];
                        if (imgTime.contains(";")) {
                            String[] sArr = imgTime.split(";");
                            imgTime = sArr[0];
                        }

                        if (currentImgPath.endsWith("")) {
                            if (addVideo) {
                                String UI_message = exportVideo(context, exportDirName, currentImgPath);
                                if (UI_message.length() > 1)
                                    details.append("\n" + UI_message);
                            }
                        } else {
                            // Progress is only reported for records that go through exportPic;
                            // video records do not advance the bar.
                            if (toastCallback != null) {
                                if (i != (imagePath.length - 1))
                                    toastCallback.onSetProgress(idivAmount * (i + 1), i, imagePath.length);
                                else
                                    toastCallback.onSetProgress(100, i, imagePath.length);
                            }

                            // The overlay text joins date, time, the three names and the MRN.
                            // exportPic draws it only when the export setting is on.
                            String UI_message = exportPic(context, exportDirName, currentImgPath, exportTp, strTime + ", " + imgTime + "," + ln + " " + fn + " " + mn + "" + mrn);
                            // Only names longer than one character are listed in the summary, so
                            // failed exports that return nothing are left out.
                            if (UI_message.length() > 1)
                                details.append("\n" + UI_message);
                        }
                    }

                    // The progress bar closes before the summary, and sharing is triggered last,
                    // so that shareFilePaths already holds every local file written in the loop.
                    if (toastCallback != null) {
                        toastCallback.onShowingProgress(false);
                        toastCallback.onToastShowing(details.toString());
                    }
                    if (shareCallback != null)
                        shareCallback.onShareFilePath(shareFilePaths);
                }
            }).start();

            // Returns at once; DICOM handling below runs only for export types 3 and 4.
            return;
        }

        String exportFileLoc;
        if (toggleExportCustomPath) {
            exportFileLoc = pickedDir.getUri().getPath() + File.separator + context.getString(R.string.folder_name) + File.separator + exportDirName + File.separator;
        } else {
            exportFileLoc = getLelStoragePath() + File.separator + context.getString(R.string.folder_name) + File.separator + exportDirName + File.separator;
        }


        StringBuilder details = new StringBuilder(context.getString(R.string.export_complete) + "!\n" + context.getString(R.string.export_file) + ":" + exportFileLoc + "");

        // Called once before any LelSetDICOM call of this export run.
        Probe.resetDICOM("");

        // Despite its name, imagePath holds pixel spacing per record, while imagePath2 holds the
        // file paths; both are indexed by record k. The PW list is split with limit -1 so that
        // trailing records without a PW file still have an entry at their index.
        String[] imagePath = patientModel.get_pixelSpacing().split(",");
        String[] imagePath2 = patientModel.get_imagePath().split(",");
        String[] imageTime = patientModel.get_time().split(",");
        String[] imageDate = patientModel.get_date().split(",");
        String[] imageSSID = patientModel.get_ssid().split(",");
        String[] imageFrameTime = patientModel.get_frameTime().split(",");
        String[] imageSeries = patientModel.get_series().split(",");
        String[] imageInstance = patientModel.get_instance().split(",");
        String[] imageAccessionNumber = patientModel.get_accessionNumber().split(",");
        String[] pwInfoPathArr = patientModel.get_pwInfoPath().split(",", -1);
        // Counted in the first pass. The number of single-frame DICOM records is imagePath2.length
        // - nonDicomCount - mulFrCount, and it serves as the wrap bound and frame total for
        // DICOMTp 0 and -1.
        int nonDicomCount = 0;
        int mulFrCount = 0;

        // Fresh countdowns for this run; InstanceID consumes them as images of each mode are
        // numbered.
        modeCntDown[0] = modeCnt[0];
        modeCntDown[1] = modeCnt[1];
        modeCntDown[2] = modeCnt[2];
        modeCntDown[3] = modeCnt[3];
        modeCntDown[4] = modeCnt[4];
        modeCntDown[5] = modeCnt[5];

        // Slot 14 takes the first record's time, or that record's first frame time; "1" is used
        // when the list is empty.
        if (imageTime.length > 0) {
            String strTime = imageTime[0];
            if (strTime.contains(";")) {
                String[] sArr = strTime.split(";");
                patientInfo[14] = sArr[0];
            } else
                patientInfo[14] = imageTime[0];
        } else
            patientInfo[14] = "1";

        // The first pass iterates over the pixel-spacing count but reads imagePath2[k], so both
        // lists must have at least that many entries. Videos are also exported here when addVideo
        // is set.
        for (int k = 0; k < imagePath.length; k++) {
            String currentImgPath = imagePath2[k];
            if (currentImgPath.endsWith("")) {
                if (addVideo) {
                    String UI_message = exportVideo(context, exportDirName, currentImgPath);
                    if (UI_message.length() > 1)
                        details.append("\n" + UI_message);
                }
            }

            if (currentImgPath.contains(";")) {
                mulFrCount++;
            }

            String s = imagePath[k];
            /*****************************************
             to determine DICOM feature file and other else file
             *******************************************/
            s = displayImageInfo(s);
            // Records that Probe does not accept as DICOM feature types, judged on their first ';'
            // part, are counted so that the frame total covers only exportable images.
            if (!probe.getDICOMFeatureType(s))
                nonDicomCount++;
        }


        // Running frame index. For DICOMTp 0 and -1 it advances once for every DICOM-capable
        // single-frame record visit in every mode pass. For DICOMTp 1 it cycles within the current
        // mode's image count.
        int DCMidx = 0;

        // Each record is visited once per mode, in modeCode order, and exported only in the pass
        // whose code matches its series. Output is therefore grouped by mode and not by record
        // order.
        for (int m = 1; m <= modeCode.length; m++) {
            for (int k = 0; k < imagePath2.length; k++) {
                if(imagePath2[k].contains(";")){
                    String[] mode_series = imageSeries[k].split(";");
                    // A multi-frame record is matched on its first series part, and
                    // exportMultiFrameDICOM writes all of its frames in one call.
                    if (Integer.valueOf(mode_series[0]) == modeCode[m - 1]){
                        exportMultiFrameDICOM(context,probe,patientModel,patientInfo,k,isExportAll,exportDirName,details);
                    }
                }else{
                    String currentImgPath = imagePath2[k];
                    String currentPixelSpacing = imagePath[k];
                    // Pixel spacing is expected as "x_y", and both parts become "x\y" in slot 8.
                    String[] infoItem = currentPixelSpacing.split("_");

                    if (probe.getDICOMFeatureType(currentPixelSpacing)) {

                        // Use for control the filename (index)
                        if (DICOMTp != 1) {
                            if (DCMidx == (imagePath2.length - nonDicomCount - mulFrCount - 1))
                                DCMidx = 0;
                            else
                                DCMidx++;
                        }

                        // The series must parse as an integer, otherwise Integer.valueOf throws
                        // and the export stops.
                        if (Integer.valueOf(imageSeries[k]) == modeCode[m - 1]) {
                            // With isExportAll, the time and date lists carry one extra leading
                            // entry, so record k reads entry k+1.
                            if (!isExportAll) {
                                patientInfo[4] = imageTime[k];
                                patientInfo[5] = imageDate[k];
                            } else {
                                patientInfo[4] = imageTime[k + 1];
                                patientInfo[5] = imageDate[k + 1];
                            }
                            // The sex value must have at least one character, or substring throws.
                            patientInfo[6] = patientModel.get_sex().substring(0, 1);
                            patientInfo[7] = imageSSID[k];
                            patientInfo[8] = infoItem[0] + "\\" + infoItem[1];

                            // The image comes back as null, with a toast, when the file is
                            // missing; LelSetDICOM then receives null.
                            Bitmap b = readImgFromDir(context, probe, exportDirName, currentImgPath);

                            // Single Frame
                            if (DICOMTp == 0) {

                                patientInfo[9] = "0";
                                patientInfo[10] = imageSeries[k];
                                // InstanceID also decrements this mode's countdown, so calling it
                                // twice for one image would skip a number.
                                patientInfo[11] = InstanceID(imageSeries[k], imageInstance) + "";
                                // The last accession number in the list is used for every exported
                                // image.
                                patientInfo[12] = imageAccessionNumber[imageAccessionNumber.length - 1];
                                patientInfo[13] = patientModel.get_stationName();
                                patientInfo[15] = patientModel.get_referring_physician_name();
                                patientInfo[16] = patientModel.get_referring_record();
                                patientInfo[17] = patientModel.get_indication();
                                patientInfo[18] = patientModel.get_scheduledStationName();
                                patientInfo[19] = patientModel.get_study_description();
                                patientInfo[20] = patientModel.get_performedBy();
                                patientInfo[21] = patientModel.get_middleName();
                                patientInfo[22] = patientModel.get_full_name();
                                patientInfo[23] = patientModel.get_study_instance_uid();
                                patientInfo[24] = patientModel.get_study_id();
                                patientInfo[25] = patientModel.get_specific_character_set();
                                patientInfo[26] = patientModel.get_institutionName();

                                // The file name carries the frame index as a suffix, so with N=3
                                // the records end in _1, _2 and _0.
                                String DCM_path = exportDicom(context, currentImgPath, exportDirName, "_" + DCMidx);

                                String pwInfoPath = pwInfoPathArr[k];

                                String multiPW_msg = exportSinglePWInfo(context, pwInfoPath, DCM_path, exportDirName);

                                // Frame index 0 and a total of 1 tell the probe this image forms a
                                // complete file on its own.
                                int codeSD = probe.LelSetDICOM(b, patientInfo, 0, 1, DCM_path);

                                String fn2 = "";
                                // dicomName was set by exportDicom above. A return code of 1
                                // counts as success; any other code is listed with the file name.
                                if (dicomName.length() > 1) {
                                    if (codeSD != 1) {
                                        fn2 = dicomName + "(Failed, ErrorCode = " + String.valueOf(codeSD) + ")";
                                        details.append("\n" + fn2);
                                    } else {
                                        details.append("\n" + dicomName);

                                        // exportDicom put the file at a local path, so a
                                        // successful file is copied into the tree as a DICOM
                                        // document and the local copy is deleted.
                                        if (toggleExportCustomPath) {
                                            try {
                                                File src = new File(DCM_path);

                                                copyFileToCustomPathUsingFileChannels(src, writeFileToCustomPath(dicomName, exportDirName.replace(" ", "_"), pickedDir, 4, context), context);

                                                src.delete();

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                if (multiPW_msg.length() > 1)
                                    details.append("\n" + multiPW_msg);
                            }
                            // All Frames
                            else if (DICOMTp == -1) {

                                patientInfo[9] = "0";
                                patientInfo[10] = imageSeries[k];
                                patientInfo[11] = InstanceID(imageSeries[k], imageInstance) + "";
                                patientInfo[12] = imageAccessionNumber[imageAccessionNumber.length - 1];
                                patientInfo[13] = patientModel.get_stationName();
                                patientInfo[15] = patientModel.get_referring_physician_name();
                                patientInfo[16] = patientModel.get_referring_record();
                                patientInfo[17] = patientModel.get_indication();
                                patientInfo[18] = patientModel.get_scheduledStationName();
                                patientInfo[19] = patientModel.get_study_description();
                                patientInfo[20] = patientModel.get_performedBy();
                                patientInfo[21] = patientModel.get_middleName();
                                patientInfo[22] = patientModel.get_full_name();
                                patientInfo[23] = patientModel.get_study_instance_uid();
                                patientInfo[24] = patientModel.get_study_id();
                                patientInfo[25] = patientModel.get_specific_character_set();
                                patientInfo[26] = patientModel.get_institutionName();

                                String DCM_path = exportDicom(context, currentImgPath, exportDirName, "");

                                String pwInfoPath = pwInfoPathArr[k];

                                String multiPW_msg = exportSinglePWInfo(context, pwInfoPath, DCM_path, exportDirName);

                                // Every single-frame record goes to the probe with the shared
                                // index and the total count N.
                                int codeSD = probe.LelSetDICOM(b, patientInfo, DCMidx, (imagePath2.length - nonDicomCount - mulFrCount), DCM_path);

                                String fn2 = "";
                                if (dicomName.length() > 1) {
                                    // Reporting and the custom-tree copy happen only when DCMidx
                                    // is 0, which per the trace above is the last DICOM record in
                                    // record order.
                                    if (DCMidx == 0) {
                                        if (codeSD != 1) {
                                            fn2 = dicomName + "(Failed, ErrorCode = " + String.valueOf(codeSD) + ")";
                                            details.append("\n" + fn2);
                                        } else {
                                            details.append("\n" + dicomName);

                                            if (toggleExportCustomPath) {
                                                try {
                                                    File src = new File(DCM_path);

                                                    copyFileToCustomPathUsingFileChannels(src, writeFileToCustomPath(dicomName, exportDirName.replace(" ", "_"), pickedDir, 4, context), context);

                                                    src.delete();

                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }

                                if (multiPW_msg.length() > 1)
                                    details.append("\n" + multiPW_msg);
                            }
                            // Multiple Frame Shot
                            else if (DICOMTp == 1) {
                                // DCMidx cycles within the current mode's image count. For
                                // example, a count of 3 gives 1, 2, 0, so the mode's last image
                                // carries 0.
                                if (DCMidx == (modeCnt[m - 1] - 1))
                                    DCMidx = 0;
                                else {
                                    DCMidx++;
                                }

                                // Frame time is used as the interval, except that a mode with a
                                // single image gets "0".
                                patientInfo[9] = imageFrameTime[k];
                                if (modeCnt[m - 1] == 1)
                                    patientInfo[9] = "0";
                                patientInfo[10] = imageSeries[k];
                                // Unlike the other branches, the instance comes directly from the
                                // mode's slot in the instance list instead of from InstanceID.
                                patientInfo[11] = imageInstance[m - 1] + "";
                                patientInfo[12] = imageAccessionNumber[imageAccessionNumber.length - 1];
                                patientInfo[13] = patientModel.get_stationName();
                                patientInfo[15] = patientModel.get_referring_physician_name();
                                patientInfo[16] = patientModel.get_referring_record();
                                patientInfo[17] = patientModel.get_indication();
                                patientInfo[18] = patientModel.get_scheduledStationName();
                                patientInfo[19] = patientModel.get_study_description();
                                patientInfo[20] = patientModel.get_performedBy();
                                patientInfo[21] = patientModel.get_middleName();
                                patientInfo[22] = patientModel.get_full_name();
                                patientInfo[23] = patientModel.get_study_instance_uid();
                                patientInfo[24] = patientModel.get_study_id();
                                patientInfo[25] = patientModel.get_specific_character_set();
                                patientInfo[26] = patientModel.get_institutionName();

                                // All images of one mode share a suffix from getFileMode.
                                // exportMultiPWInfo appends one line per image to the text file
                                // that sits next to that DICOM path.
                                String DCM_path = exportDicom(context, currentImgPath, exportDirName, "_" + getFileMode(imageSeries[k]));

                                String pwInfoPath = pwInfoPathArr[k];
                                String multiPW_msg = exportMultiPWInfo(context, pwInfoPath, DCM_path);

                                // The return code is not checked here; the file name is reported
                                // once, after all modes.
                                probe.LelSetDICOM(b, patientInfo, DCMidx, modeCnt[m - 1], DCM_path);

                                if (multiPW_msg.length() > 1)
                                    details.append("\n" + multiPW_msg);
                            }
                        }
                    }
                }
            }
        }


        // Merge all Frames into one file with multiple Frame
        if (DICOMTp == 1) {
            // Only the last DICOM name built is listed for multi-frame-shot export.
            if (dicomName.length() > 1) {
                details.append("\n" + dicomName);
            }
        }

        // DICOM export runs on the caller's thread and ends with a dialog through the callback,
        // not a toast.
        if (toastCallback != null) {
            toastCallback.onShowDialogOnly(context, details.toString());
        }
    }


    /**
     * Maps a series code to the file-name suffix used by multi-frame-shot export, with 100 giving
     * "Mix". Unknown codes keep the initial value, and a non-numeric code throws.
     */
    private static String getFileMode(String seriesNum) {
        String fn2 = "";
        switch (Integer.valueOf(seriesNum)) {
            case 1:
                fn2 = "";
                break;

            case 2:
                fn2 = "";
                break;

            case 3:
                fn2 = "";
                break;

            case 4:
                fn2 = "";
                break;

            case 5:
                fn2 = "";
                break;

            case 100:
                fn2 = "Mix";
                break;
        }

        return fn2;
    }

    /**
     * Numbers images of one mode upward, so that the last image gets the stored instance value.
     * For example, a stored instance "5" with a countdown of 3 gives 3, 4 and 5 on successive
     * calls. Unknown series codes return 0 without touching any countdown. Code 100 needs at least
     * six instance entries.
     */
    private static int InstanceID(String seriesNum, String[] instanceNum) {
        int num = 0;
        switch (Integer.valueOf(seriesNum)) {
            case 1:
                num = (Integer.parseInt(instanceNum[0]) - modeCntDown[0] + 1);
                modeCntDown[0]--;
                break;

            case 2:
                num = (Integer.parseInt(instanceNum[1]) - modeCntDown[1] + 1);
                modeCntDown[1]--;
                break;

            case 3:
                num = (Integer.parseInt(instanceNum[2]) - modeCntDown[2] + 1);
                modeCntDown[2]--;
                break;

            case 4:
                num = (Integer.parseInt(instanceNum[3]) - modeCntDown[3] + 1);
                modeCntDown[3]--;
                break;

            case 5:
                num = (Integer.parseInt(instanceNum[4]) - modeCntDown[4] + 1);
                modeCntDown[4]--;
                break;

            case 100:
                num = (Integer.parseInt(instanceNum[5]) - modeCntDown[5] + 1);
                modeCntDown[5]--;
                break;
        }

        return num;
    }


    /**
     * Decodes the image at picName; only that full path is used. It returns null when the file is
     * missing, after a toast, and also when decoding fails or throws, since the exception is
     * swallowed.
     */
    private static Bitmap readImgFromDir(Context context, Probe probe, String folder, String picName) {
        FileInputStream fis;
        Bitmap bitmap = null;
        File file = new File(picName);

        if (file.exists()) {
            try {
                fis = new FileInputStream(picName);
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (Exception e) {
            }
        } else
            showToast(context, "The file does not exist!", Toast.LENGTH_LONG);

        return bitmap;
    }


    /**
     * Writes one record image and returns the file name listed in the summary. exportTp 1 gives
     * PNG, 2 gives BMP and any other value gives JPEG. When the SETTINGS_EXPORT preference
     * (default true) is on, the patient text is drawn onto a copy first. With a custom tree, the
     * document is created in the tree with exportTp passed as its type, so the MIME type follows
     * the chosen format.
     */
    public static String exportPic(
            Context context,
            String patientFolderName,
            String currentImgPath,
            int exportTp,
            String txtPatientInfo) {

        // Retrieve the default shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Whether the patient info is added to the exported image
        boolean imgExportSetting = preferences.getBoolean("SETTINGS_EXPORT", true);

        String fileTitle = "";
        String fileNameContainer;
        Bitmap.CompressFormat compressFmt = Bitmap.CompressFormat.JPEG;

        // Create a File object based on the current image path
        File currentImgFile = new File(currentImgPath);
        String fn = currentImgFile.getPath();
        // Decoded once for the JPEG and PNG paths. The BMP paths decode the file again because
        // saveBmp reads pixels from its own bitmap.
        Bitmap bitmapImg = BitmapFactory.decodeFile(currentImgFile.getPath());

        if (toggleExportCustomPath) {

            DocumentFile newFile = writeFileToCustomPath(currentImgFile.getName().replace(".jpg", ""), patientFolderName.replace(" ", "_"), pickedDir, exportTp, context);

            if (exportTp == 1) {        //PNG
                compressFmt = Bitmap.CompressFormat.PNG;
                fileTitle = ".png";
            } else if (exportTp == 2) {    //BMP


                // BMP output goes through saveBmp with the opened descriptor, so the name argument
                // is not used.
                try (ParcelFileDescriptor pFile = context.getContentResolver().openFileDescriptor(newFile.getUri(), "")) {
                    if (imgExportSetting) {
                        Bitmap mixedBmp;
                        mixedBmp = saveImageInfo.saveBitmapAndInfo(
                                context,
                                txtPatientInfo,
                                1,
                                0,
                                BitmapFactory.decodeFile(currentImgFile.getPath())
                        );
                        saveBmp(mixedBmp, "", pFile.getFileDescriptor());
                    } else {
                        saveBmp(BitmapFactory.decodeFile(currentImgFile.getPath()), "", pFile.getFileDescriptor());
                    }
                    pFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The .bmp name is returned even if writing failed, because errors are only
                // printed.
                fn = currentImgFile.getName().replace(".jpg", "") + ".bmp";

                return fn;
            } else
                fileTitle = ".jpg";


            try (ParcelFileDescriptor pFile = context.getContentResolver().openFileDescriptor(newFile.getUri(), "");
                 FileOutputStream fileOutputStream = new FileOutputStream(pFile.getFileDescriptor())) {

                if (imgExportSetting) {
                    Bitmap mixedBmp;
                    mixedBmp = saveImageInfo.saveBitmapAndInfo(
                            context,
                            txtPatientInfo,
                            1,
                            0,
                            bitmapImg
                    );
                    mixedBmp.compress(compressFmt, 100, fileOutputStream);
                } else {
                    bitmapImg.compress(compressFmt, 100, fileOutputStream);
                }

                // force(true) syncs the written data to storage before the descriptor closes, so
                // the document provider sees complete content.
                fileOutputStream.flush();
                FileChannel fileChannel = fileOutputStream.getChannel();

                fileChannel.force(true);
                fileChannel.close();
                fileOutputStream.close();
                pFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Files written into the custom tree are neither media-scanned nor added to
            // shareFilePaths.
            fn = currentImgFile.getName().replace(".jpg", "") + fileTitle;
            return fn;
        }

        // Retrieve the root directory and create the necessary folders
        File rootFolder = new File(getLelStoragePath(), context.getString(R.string.folder_name));

        if (!rootFolder.exists() && !rootFolder.mkdir())
            return "";

        // Spaces become underscores, in the same way in every exporter, so pictures, videos and
        // DICOM files of one patient land in the same folder.
        patientFolderName = patientFolderName.replace(" ", "_");
        File patientFolder = new File(rootFolder, patientFolderName);

        if (!patientFolder.exists() && !patientFolder.mkdir()) {
            return "";
        }

        // Set the appropriate file name and extension based on the export type
        if (exportTp == 1) {    //PNG
            compressFmt = Bitmap.CompressFormat.PNG;
            fileTitle = ".png";
        } else if (exportTp == 2) {    //BMP

            // Every ".jpg" in the name is removed before the new extension goes on. For example,
            // "scan.jpg" becomes "scan.bmp" here, or "scan.png" for PNG.
            fileNameContainer = currentImgFile.getName().replace(".jpg", "");

            File fnBMP = new File(patientFolder, fileNameContainer + ".bmp");  // For BMP file

            if (imgExportSetting) {
                Bitmap mixedBmp;
                mixedBmp = saveImageInfo.saveBitmapAndInfo(
                        context,
                        txtPatientInfo,
                        1,
                        0,
                        BitmapFactory.decodeFile(currentImgFile.getPath())
                );
                saveBmp(mixedBmp, fnBMP.getPath(), null);
            } else {
                saveBmp(BitmapFactory.decodeFile(currentImgFile.getPath()), fnBMP.getPath(), null);
            }

            // Local BMP files are neither media-scanned nor added to shareFilePaths, unlike JPEG
            // and PNG.
            return fnBMP.getName();
        } else
            fileTitle = ".jpg";


        fileNameContainer = currentImgFile.getName().replace(".jpg", "");

        File fn2 = new File(patientFolder, fileNameContainer + fileTitle);  // For JPG, PNG file

        try {
            try (FileOutputStream fileOutputStream = new FileOutputStream(fn2)) {

                if (imgExportSetting) {
                    Bitmap mixedBmp;
                    mixedBmp = saveImageInfo.saveBitmapAndInfo(
                            context,
                            txtPatientInfo,
                            1,
                            0,
                            bitmapImg
                    );

                    mixedBmp.compress(compressFmt, 100, fileOutputStream);
                } else {
                    bitmapImg.compress(compressFmt, 100, fileOutputStream);
                }

                fileOutputStream.flush();
                fileOutputStream.close();
            }
            // The gallery is notified only when writing finished without an exception.
            notifyAlbum(context, fn2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is added even when writing threw, so a share can list a file that is missing or
        // partial.
        shareFilePaths.add(fn2.getAbsolutePath());
        return fn2.getName();
    }

    /**
     * Builds the DICOM destination path and records its name in dicomName; the file itself is
     * written later by LelSetDICOM. A name ending in "(n)" turns into "_n". For example,
     * "scan(2).jpg" becomes "scan(2)", then "scan(2", then "scan_2", and imgIdx is appended after
     * that. A name that ends in ')' must also contain '('.
     */
    private static String exportDicom(Context context, String s, String patientFolderName, String imgIdx) {

        String fileNameContainer;
        File fileImg = new File(s);

        fileNameContainer = fileImg.getName().replace(".jpg", "");

        String subD = fileNameContainer.substring(fileNameContainer.length() - 1);
        if (subD.equals(")")) {
            int indx1 = fileNameContainer.lastIndexOf("(");

            StringBuilder sb = new StringBuilder(fileNameContainer.substring(0, fileNameContainer.length() - 1));
            sb.setCharAt(indx1, '_');
            fileNameContainer = sb.toString();
        }

        File rootFolder;
        File patientFolder;
        File fn2;

        // For a custom tree, the file is first placed directly in the Documents root. Callers copy
        // it into the tree and delete it, and dicomDir keeps its old value.
        if (toggleExportCustomPath) {
            fn2 = new File(getLelStoragePath(), fileNameContainer + imgIdx + "");      // For DICOM file
            String DCM_path = fn2.getPath();
            dicomName=fn2.getName();

            return DCM_path;
        } else {
            // Retrieve the root directory and create the necessary folders
            rootFolder = new File(getLelStoragePath(), context.getString(R.string.folder_name));

            if (!rootFolder.exists() && !rootFolder.mkdir())
                return "";

            patientFolderName = patientFolderName.replace(" ", "_");
            patientFolder = new File(rootFolder, patientFolderName);

            if (!patientFolder.exists() && !patientFolder.mkdir())
                return "";
        }


        // Folder creation failures return an empty path and leave dicomName unchanged from the
        // previous call.
        fn2 = new File(patientFolder, fileNameContainer + imgIdx + "");      // For DICOM file
        String DCM_path = fn2.getPath();
        dicomDir = patientFolder.getPath();
        dicomName=fn2.getName();

        return DCM_path;
    }

    /**
     * Builds a multi-frame DICOM path from the patient folder name plus a date and time. The
     * date's three '/'-separated parts are reordered third, first, second, and the time's three
     * ':'-separated parts are joined. For example, "mm/dd/yyyy" and "hh:mm:ss" give
     * "<folder>_yyyymmdd_hhmmss" followed by imgIdx. Input with fewer than three parts throws.
     */
    private static String exportMultiDicom(
            Context context,
            String date,
            String time, String patientFolderName,
            String imgIdx) {

        String fileNameContainer;

        SimpleDateFormat sdf = new SimpleDateFormat("", Locale.ENGLISH);
        Date currentTime = Calendar.getInstance().getTime();
        sdf.format(currentTime);

        String[] dateArr = date.split("/");
        date = dateArr[2] + dateArr[0] + dateArr[1];

        String[] timeArr = time.split(":");
        time = timeArr[0] + timeArr[1] + timeArr[2];

        String dateTime = date + "_" + time;
        patientFolderName = patientFolderName.replace(" ", "_");

        fileNameContainer = patientFolderName + "_" + dateTime;

        File rootFolder;
        File patientFolder;
        File fn2;
        // As in exportDicom, the custom-tree branch returns a path in the Documents root, for
        // later copying and deletion.
        if (toggleExportCustomPath) {
            fn2 = new File(getLelStoragePath(), fileNameContainer + imgIdx + "");      // For DICOM file
            String DCM_path = fn2.getPath();
            dicomName = fn2.getName();

            return DCM_path;
        } else {
            // Retrieve the root directory and create the necessary folders
            rootFolder = new File(getLelStoragePath(), context.getString(R.string.folder_name));

            if (!rootFolder.exists() && !rootFolder.mkdir())
                return "";

            patientFolder = new File(rootFolder, patientFolderName);

            if (!patientFolder.exists() && !patientFolder.mkdir())
                return "";
        }


        fn2 = new File(patientFolder, fileNameContainer + imgIdx + "");      // For DICOM file
        String DCM_path = fn2.getPath();
        dicomDir = patientFolder.getPath();
        dicomName = fn2.getName();

        return DCM_path;
    }


    /**
     * Copies a record's PW text file next to its DICOM file, using the DICOM path with ".txt"
     * added, and returns the text file's name. An empty source path means the record has no PW
     * file, and nothing is reported.
     */
    private static String exportSinglePWInfo(Context context, String src_path, String DICOM_path, String patientFolderName) {
        if (src_path.equals("")) {
            return "";
        }

        File src = new File(src_path);

        File dst = new File(DICOM_path.replace("", "") + ".txt");

        // For a custom tree, the text goes straight into the tree as a plain-text document named
        // after the DICOM file, and no local copy is made.
        if (toggleExportCustomPath) {
            try {
                copyFileToCustomPathUsingFileChannels(src, writeFileToCustomPath(dst.getName().replace(".txt", ""), patientFolderName.replace(" ", "_"), pickedDir, 5, context), context);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return dst.getName();
        }
        try {

            copyFileUsingFileChannels(src, dst);

            notifyAlbum(context, dst);

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("", "export files failed");
        }

        return dst.getName();
    }

    /**
     * Appends the first line of the PW source file to a ".txt" file next to the DICOM path.
     * Repeated calls with the same DICOM path therefore build one text file with one line per
     * frame, in call order.
     */
    private static String exportMultiPWInfo(Context context, String src_path, String Current_DICOM_path) {
        if (src_path.equals("")) {
            return "";
        }
        File src = new File(src_path);

        File dst = new File(Current_DICOM_path.replace("", "") + ".txt");


        try {


            try (InputStreamReader read = new InputStreamReader(new FileInputStream(src))) {
                BufferedReader bufferedReader = new BufferedReader(read);
                String singleDataInfo = bufferedReader.readLine();

                // Append the first line of the source to the destination file
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(dst, true))) {
                    writer.write(singleDataInfo + "\n");

                    bufferedReader.close();

                    read.close();
                    writer.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Recorded so that exportMultiFrameDICOM can copy this exact file into the custom tree
        // after the last frame.
        multiPWInfoPath = dst.getPath();
        return dst.getName();
    }

    /**
     * Copies one video file into the patient folder, or into the tree as an MP4 document (type 3),
     * and returns the source file name. Only the local copy is media-scanned and added to
     * shareFilePaths.
     */
    private static String exportVideo(Context context, String patientFolderName, String currentImgPath) {
        File src_video = new File(currentImgPath);

        if (toggleExportCustomPath) {
            try {
                copyFileToCustomPathUsingFileChannels(src_video, writeFileToCustomPath(src_video.getName().replace("", ""), patientFolderName.replace(" ", "_"), pickedDir, 3, context), context);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return src_video.getName();
        }

        // Retrieve the root directory and create the necessary folders
        File rootFolder = new File(getLelStoragePath(), context.getString(R.string.folder_name));

        if (!rootFolder.exists() && !rootFolder.mkdir())
            return "";

        patientFolderName = patientFolderName.replace(" ", "_");
        File patientFolder = new File(rootFolder, patientFolderName);

        if (!patientFolder.exists() && !patientFolder.mkdir())
            return "";


        File fnVideo = new File(patientFolder, src_video.getName());


        try {

            copyFileUsingFileChannels(src_video, fnVideo);

            notifyAlbum(context, fnVideo);

        } catch (IOException e) {
            e.printStackTrace();
        }


        shareFilePaths.add(fnVideo.getAbsolutePath());

        return src_video.getName();
    }


    /**
     * Exports the videos of the given patient.
     *
     * @param context
     * @param patientModel
     */
    public static void exportVideo(Context context, PatientModel patientModel) {

        // The folder name is built exactly as in exportUserFiles, so videos exported on their own
        // join the same patient folder.
        String exportDirName;

        {
            String strLastName = patientModel.get_lastName();
            String strFirstName = patientModel.get_firstName();
            String strMidName = patientModel.get_middleName();
            String fullName = strLastName + "_" + strFirstName + "_" + strMidName;

            if (fullName.length() <= 1)
                fullName = context.getString(R.string.full_name);

            exportDirName = patientModel.get_MRN() + "_" + fullName;
        }

        String[] imagePath = patientModel.get_imagePath().split(",");
        String exportFileLoc;

        if (toggleExportCustomPath) {
            exportFileLoc = pickedDir.getUri().getPath() + File.separator + context.getString(R.string.folder_name) + File.separator + exportDirName + File.separator;
        } else {
            exportFileLoc = getLelStoragePath() + File.separator + context.getString(R.string.folder_name) + File.separator + exportDirName + File.separator;
        }

        StringBuilder details = new StringBuilder(context.getString(R.string.export_complete) + "!\n" + context.getString(R.string.export_file) + ":" + exportFileLoc + "");


        // Runs on the caller's thread; file copies happen inline, before the dialog is shown.
        for (int i = 0; i < imagePath.length; i++) {
            String currentImgPath = imagePath[i];
            if (currentImgPath.endsWith("")) {
                String UI_message = exportVideo(context, exportDirName, currentImgPath);
                if (UI_message.length() > 1)
                    details.append("\n" + UI_message);
            }
        }


        if (toastCallback != null) {
            toastCallback.onShowDialogOnly(context, details.toString());
        }
    }

    /**
     * @param context A Context instance.
     * @param file    The target file is passed in as a File instance.
     */
    public static void notifyAlbum(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));

    }

    /**
     * Deletes one file, or several when the string contains splitTp. contains() treats splitTp
     * literally but split() treats it as a regular expression, so separators such as '|' or '.'
     * would need escaping. Only the multi-file branch logs what happened.
     */
    public static void deletePicOneOrMulti(String pathInfo, String splitTp) {
        if (pathInfo.contains(splitTp)) {
            String[] multiImages = pathInfo.split(splitTp);
            for (int i = 0; i < multiImages.length; i++) {
                File f1 = new File(multiImages[i]);
                if (f1.exists()) {
                    if (f1.delete()) { //to delete files from directory
                        Log.d(LelJNI.DEBUG_TAG, "successful to delete "+i+" multiImages");
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "failed to delete");
                    }
                } else {
                    Log.d(LelJNI.DEBUG_TAG, "file not exists");
                }

            }
        } else {
            File f1 = new File(pathInfo);
            if (f1.exists())
                f1.delete();
        }
    }

    /**
     * Same pattern as deletePicOneOrMulti, except that empty entries and an empty single path are
     * skipped, since records without a PW file leave empty slots.
     */
    public static void deleteTXTOne(String pwInfoPath, String splitTp) {
        if (pwInfoPath.contains(splitTp)) {
            String[] multiImages = pwInfoPath.split(splitTp);
            for (int i = 0; i < multiImages.length; i++) {

                if (!multiImages[i].equals("")) {
                    File f1 = new File(multiImages[i]);
                    if (f1.exists()) {
                        if (f1.delete()) { //to delete files from directory
                            Log.d(LelJNI.DEBUG_TAG, "successful to delete "+i+" multiImages");
                        } else {
                            Log.d(LelJNI.DEBUG_TAG, "failed to delete");
                        }
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "file not exists");
                    }
                }
            }
        } else {
            if (!pwInfoPath.equals("")) {
                File f1 = new File(pwInfoPath);
                if (f1.exists())
                    f1.delete();
            }
        }
    }

    /**
     * Deletes a reviewed image, or each ';'-style part of a multi-frame one. Empty parts are
     * skipped and each result is logged.
     */
    public static void deleteReviewReEditImageOne(String imagePath, String splitTp) {
        if (imagePath.contains(splitTp)) {
            String[] multiImages = imagePath.split(splitTp);
            for (int i = 0; i < multiImages.length; i++) {

                if (!multiImages[i].equals("")) {
                    File f1 = new File(multiImages[i]);
                    if (f1.exists()) {
                        if (f1.delete()) { //to delete files from directory
                            Log.d(LelJNI.DEBUG_TAG, "successful to delete "+i+" multiImages");
                        } else {
                            Log.d(LelJNI.DEBUG_TAG, "failed to delete");
                        }
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "file not exists");
                    }

                }
            }
        } else {
            if (!imagePath.equals("")) {
                File f1 = new File(imagePath);
                if (f1.exists())
                    f1.delete();
            }
        }
    }

    /**
     * Same deletion pattern for the info files that go with reviewed images.
     */
    public static void deleteReviewReEditInfoOne(String InfoPath, String splitTp) {
        if (InfoPath.contains(splitTp)) {
            String[] multiImages = InfoPath.split(splitTp);
            for (int i = 0; i < multiImages.length; i++) {

                if (!multiImages[i].equals("")) {
                    File f1 = new File(multiImages[i]);
                    if (f1.exists()) {
                        if (f1.delete()) { //to delete files from directory
                            Log.d(LelJNI.DEBUG_TAG, "successful to delete "+i+" multiImages");
                        } else {
                            Log.d(LelJNI.DEBUG_TAG, "failed to delete");
                        }
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "file not exists");
                    }

                }
            }
        } else {
            if (!InfoPath.equals("")) {
                File f1 = new File(InfoPath);
                if (f1.exists())
                    f1.delete();
            }
        }
    }

    /**
     * Deletes every image path of the patient, then the patient folder, and shows a toast.
     * imgFileDeletionResult holds only the last existing file's outcome, so an earlier failed
     * delete is overwritten by a later success.
     */
    public static void deletePic(Context context, PatientModel patientModel) {

        // Remove all entries from the patient image folder
        String[] imagePath = patientModel.get_imagePath().split(",");
        boolean folderDeletionResult = true;
        boolean imgFileDeletionResult = true;

        // Remove all entries from the patient image folder
        for (String s : imagePath) {
            File file = new File(s);
            if (file.exists()) {
                imgFileDeletionResult = file.delete();
            }
        }

        // Delete the folder of the patient
        String url = context.getFilesDir().getAbsolutePath() + "" + patientModel.get_MRN();
        File folder = new File(url);
        folderDeletionResult = folder.exists() ? folder.delete() : true;

        // If files and folder are both deleted
        if (imgFileDeletionResult && folderDeletionResult) {
            showToast(context, context.getResources().getString(R.string.delete_suc), Toast.LENGTH_SHORT);
        } else {
            showToast(context, context.getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT);
        }
    }


    /**
     * Copies the whole source into dstFile, truncating any existing content, with one transferFrom
     * call. Both channels are closed by try-with-resources even if the transfer throws.
     */
    private static void copyFileUsingFileChannels(File srcFile, File dstFile) throws IOException {
        try ( FileChannel inChannel = new FileInputStream(srcFile).getChannel();
                FileChannel outChannel = new FileOutputStream(dstFile).getChannel() ) {
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
    }

    /**
     * Copies a local file into a DocumentFile through its content descriptor and forces the data
     * to storage before closing. A null newFile fails with a NullPointerException, which the
     * IOException handlers of callers do not catch.
     */
    private static void copyFileToCustomPathUsingFileChannels(File srcFile, DocumentFile newFile, Context ctx) throws IOException {
        try(ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(newFile.getUri(), "");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            FileChannel inChannel = new FileInputStream(srcFile).getChannel();
            FileChannel outChannel = fileOutputStream.getChannel() ){

            outChannel.transferFrom(inChannel, 0, inChannel.size());
            outChannel.force(true);

            fileOutputStream.flush();
            fileOutputStream.close();
            pfd.close();
        }
    }

    /**
     * Builds a 24-bit uncompressed BMP from the bitmap, writing either to the given descriptor or
     * to picfileName. A null bitmap returns at once.
     */
    private static void saveBmp(Bitmap bm, String picfileName, FileDescriptor fileDescriptor) {
        if (bm == null) {
            return;
        }
        int w = bm.getWidth(), h = bm.getHeight();
        // Row stride in bytes. w*3 + w%4 is always a multiple of 4, since it is congruent to 4w.
        // For example, w=5 gives 15+1=16 and w=3 gives 9+3=12, and the extra bytes stay zero as
        // padding.
        int wWord = ((w % 4) + (w * 3));

        int bfSize = wWord * h;
        FileOutputStream fos;

        try {
            if (fileDescriptor != null)
                fos = new FileOutputStream(fileDescriptor);
            else {
                File rgbbmpFile = new File(picfileName);
                if (!rgbbmpFile.exists()) {
                    rgbbmpFile.createNewFile();
                }

                fos = new FileOutputStream(picfileName);
            }

            // The values passed follow the BMP layout: a 14-byte file header with file size =
            // pixel bytes + 54 and pixel offset 54, then a 40-byte info header with width, height,
            // 1 plane and 24 bits per pixel.
            writeWord(fos, 0x4d42);
            writeDword(fos, bfSize + 54);
            writeWord(fos, 0);
            writeWord(fos, 0);
            writeDword(fos, 54);

            writeDword(fos, 40);
            writeLong(fos, w);
            writeLong(fos, h);
            writeWord(fos, 1);
            writeWord(fos, 24);
            writeDword(fos, 0);
            writeDword(fos, 0);
            writeLong(fos, 0);
            writeLong(fos, 0);
            writeDword(fos, 0);
            writeDword(fos, 0);

            // Rows are stored bottom-up in BGR order
            byte[] btBf = new byte[bfSize];
            // Source row i goes to stored row h-1-i because positive-height BMP data runs
            // bottom-up, and each pixel is stored as blue, green, red.
            for (int i = 0, row = h - 1; i < h; i++, row--) {
                for (int j = 0, bOff = 0; j < w; j++, bOff += 3) {
                    int clr = bm.getPixel(j, i);
                    int index = row * wWord + bOff;
                    btBf[index + 0] = (byte) Color.blue(clr);
                    btBf[index + 1] = (byte) Color.green(clr);
                    btBf[index + 2] = (byte) Color.red(clr);
                }
            }
            fos.write(btBf);
            fos.flush();
            FileChannel fileChannel = fos.getChannel();
            fileChannel.force(true);
            fileChannel.close();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected static void writeWord(FileOutputStream stream, int value) throws IOException {
        stream.write(new byte[]{});
    }

    protected static void writeDword(FileOutputStream stream, long value) throws IOException {
        stream.write(new byte[]{});
    }

    protected static void writeLong(FileOutputStream stream, long value) throws IOException {
        stream.write(new byte[]{});
    }

    /**
     * Cancels any visible toast from an earlier call first. A duration other than the two Toast
     * constants falls back to LENGTH_SHORT.
     */
    public static void showToast(Context context, String s, int duration) {
        if (mToast != null) {
            mToast.cancel();
        }

        if (duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG) {
            duration = Toast.LENGTH_SHORT;
        }

        mToast = Toast.makeText(context, s, duration);
        mToast.show();
    }


    /**
     * Shows a plain message dialog. The OK listener is empty because the button's default action
     * of closing the dialog is all that is needed.
     */
    public static void showDialogOnly(Context context, String msg) {
        AlertDialog.Builder builderSure = new AlertDialog.Builder(context);

        builderSure.setMessage(msg);
        builderSure.setPositiveButton(context.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog alertSure = builderSure.create();
        alertSure.show();
    }

    /**
     * Shows the storage alert until the user has ticked its skip box once; the flag defaults to
     * false, so a fresh install sees it.
     */
    public static void IsApiLevel30AlertChecked(Context context) {
        SharedPreferences notFirstUseSharedPreferences = context.getSharedPreferences(apiLevel30AlertStatus, Activity.MODE_PRIVATE);
        boolean checkApiStatus = notFirstUseSharedPreferences.getBoolean(apiLevel30AlertStatus, false);
        if (!checkApiStatus) {
            showDialog_AboutApiLevel30(context);
        }
    }

    public static void showDialog_AboutApiLevel30(Context context) {
        AlertDialog.Builder dialog_alert = new AlertDialog.Builder(context);
        // The checkbox comes from the custom layout, and its state is read only when OK is
        // pressed.
        View view_AlertDialog = LayoutInflater.from(context).inflate(R.layout.lel_alert_1, null);
        CheckBox apiLevel30_alert_checkbox = view_AlertDialog.findViewById(R.id.skip);

        dialog_alert.setView(view_AlertDialog);
        dialog_alert.setTitle(R.string.apilevel30_alert_title);
        dialog_alert.setIcon(android.R.drawable.ic_dialog_alert);
        // The alert text resource is formatted with the storage path and the app folder name, in
        // that order, after a leading newline.
        dialog_alert.setMessage(String.format("\n" + context.getString(R.string.apilevel30_alert_text), getLelStoragePath(), context.getString(R.string.folder_name)));
        dialog_alert.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Store the status of checkbox
                if (apiLevel30_alert_checkbox.isChecked()) {
                    SharedPreferences notFirstUseSharedPreferences = context.getSharedPreferences(apiLevel30AlertStatus, Activity.MODE_PRIVATE);
                    SharedPreferences.Editor ed = notFirstUseSharedPreferences.edit();
                    ed.putBoolean(apiLevel30AlertStatus, true);
                    ed.commit();
                }
            }
        });
        dialog_alert.show();
    }

    /**
     * Returns external storage root + "/Documents", creating the directory if needed and ignoring
     * whether mkdirs succeeds. Every local export builds its paths from this, so each call may
     * touch the filesystem.
     */
    public static String getLelStoragePath() {
        String lel_path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + Environment.DIRECTORY_DOCUMENTS;
        File file = new File(lel_path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return lel_path;
    }

    /**
     * Formats the current time with Locale.ENGLISH, so digits and month names stay the same
     * whatever the device language. With PATTERN_STANDER it yields text shaped like
     * yyyy_MM_dd_HH_mm_ss.
     */
    public static String getDateNow(String patternIn) {
        Date currentDate = new Date();

        SimpleDateFormat df = new SimpleDateFormat(patternIn, Locale.ENGLISH);
        return df.format(currentDate);
    }


    /**
     * Picture export calls onShowingProgress(true), onSetProgress per image,
     * onShowingProgress(false) and onToastShowing, in that order, from a worker thread. DICOM and
     * video exports call onShowDialogOnly instead.
     */
    public interface ToastCallback {
        void onShowingProgress(boolean isShow);

        void onToastShowing(String s);

        void onSetProgress(int progress, int idx, int totalLen);

        void onShowDialogOnly(Context context, String msg);
    }

    /**
     * Replaces any earlier callback; passing null turns off all progress and result notices.
     */
    public static void initCallback(ToastCallback callback) {
        toastCallback = callback;
    }


    /**
     * Receives the absolute paths of locally written exports once a picture export ends. The list
     * object is the shared static one, which the next export clears.
     */
    public interface ShareCallback {
        void onShareFilePath(ArrayList<String> filePath);
    }

    /**
     * Replaces any earlier share callback; null turns sharing off.
     */
    public static void initShareCallback(ShareCallback shareCallback1) {
        shareCallback = shareCallback1;
    }


    /**
     * Copy the file or directory and check or create the directory to save the file.
     *
     * @param srcDir
     * @param dstDir
     * @param pXcount
     */


    public static void copyFileOrDirectory(String srcDir, String dstDir, int pXcount[]) {


        // Copies a file, or a directory tree recursively, and decrements pXcount[0] once for each
        // file copied, so a caller can seed it with a CountFiles total and watch it reach zero.
        // Each recursive call has its own try, so a failing child is logged and its siblings still
        // get copied. A failed file does not decrement the count.
        try {

            File src = new File(srcDir);
            File dst = new File(dstDir);


            if (src.isDirectory()) {

                String files[] = src.list();
                int filesLength = files.length;

                File dir = new File(dstDir);

                if (!dir.exists()) {

                    if (!dir.mkdirs()) {

                        Log.e(LelJNI.DEBUG_TAG, "copyFileOrDirectory, fail dir= " + dir);

                        return;
                    }
                }

                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    // The destination child name is the part of the source path after its last
                    // '/'.
                    String dst1 = dst.getPath() + "/" + src1.substring(src1.lastIndexOf("/") + 1);

                    copyFileOrDirectory(src1, dst1, pXcount);

                }

            } else {

                // Android Q and newer copy with FileUtils.copy, while older versions fall back to
                // the channel copy.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
                        FileUtils.copy(in, out);
                    }
                } else {
                    copyFileUsingFileChannels(src, dst);
                }

                pXcount[0]--;


            }


        } catch (Exception e) {

            Log.e(LelJNI.DEBUG_TAG, "copyFileOrDirectory exception: " + e.toString());
        }

    }


    /**
     * Deletes all files below the given directory recursively,
     * but leaves the directories themselves in place.
     */
    public static void deleteFilesOnly(File dir) {

        // Deletes every file in the tree but keeps all directories. If listFiles returns null, the
        // resulting exception is caught and logged, which ends that level.
        try {

            File[] fList = dir.listFiles();         // Gets all the files/directory present in the directory
            for (int i = 0; i < fList.length; i++) {                                                 // Loops and check each the object whether a directory or a file

                if (!fList[i].isDirectory()) {                         // if it is not a directory
                    fList[i].delete();
                } else {
                    deleteFilesOnly(fList[i]);                         // send the sub directory as param,   if it is a directory
                }
            }


        } catch (Exception e) {

            Log.e(LelJNI.DEBUG_TAG, "deleteFilesOnly exception: " + e.toString());
        }

    }


    public static void deleteIndividualFileOnly(File dir, String fileLoc) {

        // Walks the whole tree and deletes each file whose absolute path equals fileLoc exactly.
        // The walk continues after a match, and a relative fileLoc never matches.
        try {

            File[] fList = dir.listFiles();         // Gets all the files/directory present in the directory
            for (int i = 0; i < fList.length; i++) {                                                 // Loops and check each the object whether a directory or a file

                if (!fList[i].isDirectory()) {                         // if it is not a directory

                    if (fList[i].getAbsolutePath().equals(fileLoc)) {

                        fList[i].delete();

                    }

                } else {
                    deleteIndividualFileOnly(fList[i], fileLoc);      // send the sub directory as param,   if it is a directory
                }
            }


        } catch (Exception e) {

            Log.e(LelJNI.DEBUG_TAG, "deleteFilesOnly exception: " + e.toString());
        }

    }


    public static void CountFiles(File dir, int pXcount[]) {

        // Adds files found below dir to pXcount[0] and subdirectories to pXcount[1], without
        // counting dir itself. The counts accumulate onto existing values, so callers reset both
        // slots first.
        try {

            File[] fList = dir.listFiles();         // Gets all the files/directory present in the directory
            for (int i = 0; i < fList.length; i++) {                                                 // Loops and check each the object whether a directory or a file

                if (!fList[i].isDirectory()) {                         // if it is not a directory

                    pXcount[0] = pXcount[0] + 1;
                } else {
                    pXcount[1] = pXcount[1] + 1;                         // increment the directory counter

                    CountFiles(fList[i], pXcount);                         // send the sub directory as param,   if it is a directory
                }
            }


        } catch (Exception e) {

            Log.e(LelJNI.DEBUG_TAG, "CountFiles exception: " + e.toString());
        }

    }





    /*******************************************************************
     * Exports one multi-frame record of the patient as a DICOM file.
     *************************************************************************************/
    public static void exportMultiFrameDICOM(Context context, Probe probe, PatientModel patientModel,
                                             String[] patientInfo, int num, boolean isExportAll, String exportDirName, StringBuilder details){
        // Keeps the text file name from the latest frame; it is reported only after the final
        // frame.
        String Multi_PW_msg = "";
        String[] imagePath = patientModel.get_pixelSpacing().split(",");
        String[] imagePath2 = patientModel.get_imagePath().split(",");
        String[] imageTime = patientModel.get_time().split(",");
        String[] imageDate = patientModel.get_date().split(",");
        String[] imageSSID = patientModel.get_ssid().split(",");
        String[] imageFrameTime = patientModel.get_frameTime().split(",");
        String[] imageSeries = patientModel.get_series().split(",");
        String[] imageInstance = patientModel.get_instance().split(",");
        String[] imageAccessionNumber = patientModel.get_accessionNumber().split(",");
        String[] pwInfoPathArr = patientModel.get_pwInfoPath().split(",", -1);

        // num selects the record, and each ';' part of its entries is one frame, taken in order i.
        String[] mulImagePath2Arr = imagePath2[num].split(";");
        String[] mulImageSeriesArr = imageSeries[num].split(";");
        // Computed once per record, so all frames share one instance number and the mode countdown
        // drops by one for the whole record.
        String InstanceNum = InstanceID(mulImageSeriesArr[0], imageInstance) + "";

        String[] mulImagePathArr = imagePath[num].split(";");
        for (int i = 0; i < mulImagePath2Arr.length; i++) {
            String[] infoItem = mulImagePathArr[i].split("_");

            // The same isExportAll shift as in exportUserFiles: time and date come from entry
            // num+1.
            if (!isExportAll) {
                String[] mulImageTimeArr = imageTime[num].split(";");
                String[] mulImageDateArr = imageDate[num].split(";");
                patientInfo[4] = mulImageTimeArr[i];
                patientInfo[5] = mulImageDateArr[i];
            } else {
                String[] mulImageTimeArr = imageTime[num + 1].split(";");
                String[] mulImageDateArr = imageDate[num + 1].split(";");
                patientInfo[4] = mulImageTimeArr[i];
                patientInfo[5] = mulImageDateArr[i];
            }
            patientInfo[6] = patientModel.get_sex().substring(0, 1);
            String[] mulSSIDArr = imageSSID[num].split(";");
            patientInfo[7] = mulSSIDArr[i];
            patientInfo[8] = infoItem[0] + "\\" + infoItem[1];

            Bitmap b = readImgFromDir(context, probe, exportDirName, mulImagePath2Arr[i]);

            // For multiFrame image record
            int sizeOfFeature = Integer.valueOf(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_size"));
            int imgColumnsNum = Integer.valueOf(patientModel.get_columnsNum().split(",")[num].split(";")[0]);
            int imgRowsNum = Integer.valueOf(patientModel.get_rowsNum().split(",")[num].split(";")[0]);

            float imgScale = (imgColumnsNum > imgRowsNum) ? (float) sizeOfFeature / imgColumnsNum : (float) sizeOfFeature / imgRowsNum;
            Matrix m = new Matrix();
            m.postScale(imgScale,imgScale);
            Bitmap scaledbmp= Bitmap.createBitmap(b,0,0,imgColumnsNum,imgRowsNum,m,true);

            patientInfo[9] = imageFrameTime[num].split(";")[i];
            String[] mulSeriesArr = imageSeries[num].split(";");
            patientInfo[10] = mulSeriesArr[i];
            patientInfo[11] = InstanceNum;
            patientInfo[12] = imageAccessionNumber[imageAccessionNumber.length - 1];
            patientInfo[13] = patientModel.get_stationName();
            patientInfo[15] = patientModel.get_referring_physician_name();
            patientInfo[16] = patientModel.get_referring_record();
            patientInfo[17] = patientModel.get_indication();
            patientInfo[18] = patientModel.get_scheduledStationName();
            patientInfo[19] = patientModel.get_study_description();
            patientInfo[20] = patientModel.get_performedBy();
            patientInfo[21] = patientModel.get_middleName();
            patientInfo[22] = patientModel.get_full_name();
            patientInfo[23] = patientModel.get_study_instance_uid();
            patientInfo[24] = patientModel.get_study_id();
            patientInfo[25] = patientModel.get_specific_character_set();
            patientInfo[26] = patientModel.get_institutionName();


            String Saving_type = "";
            if (patientInfo[10].equals("1")) {
                Saving_type = "";
            } else if (patientInfo[10].equals("2")) {
                Saving_type = "";
            } else if (patientInfo[10].equals("3")) {
                Saving_type = "";
            } else if (patientInfo[10].equals("4")) {
                Saving_type = "";
            } else {
                Saving_type = "";
            }

            // The PW text file is named from the last frame's date and time, so every frame of the
            // record appends to one file. The DICOM path below uses the current frame's date and
            // time.
            String lastSavingTime = imageTime[isExportAll ? num + 1 : num].split(";")[mulImagePath2Arr.length - 1];
            String lastSavingDate = imageDate[isExportAll ? num + 1 : num].split(";")[mulImagePath2Arr.length - 1];
            String DCM_path_mulDCM = exportMultiDicom(context, lastSavingDate, lastSavingTime, exportDirName, "_" + Saving_type);

            String pwInfoPath = pwInfoPathArr[num].split(";")[i];
            Multi_PW_msg = exportMultiPWInfo(context, pwInfoPath, DCM_path_mulDCM);
            String DCM_path = exportMultiDicom(context, patientInfo[5], patientInfo[4], exportDirName, "_" + Saving_type);
            // Frames 0 to n-2 get code i+1 and the last frame gets 0. For example, 3 frames give
            // 1, 2, 0, and 0 both closes the file in the probe call and triggers reporting.
            int code = (i == mulImagePath2Arr.length - 1) ? 0 : (i + 1);
            int codeSD = probe.LelSetDICOM(scaledbmp, patientInfo, code, mulImagePath2Arr.length, DCM_path);
            String fn2 = "";
            if (code == 0) {
                if (dicomName.length() > 1) {
                    if (codeSD != 1) {
                        // A failure is appended without a line break or file name, only the error
                        // code.
                        fn2 = "(Failed, ErrorCode = " + String.valueOf(codeSD) + ")";
                        details.append(fn2);
                    } else {
                        details.append("\n" + dicomName);

                        if (toggleExportCustomPath) {
                            try {
                                File src = new File(DCM_path);

                                copyFileToCustomPathUsingFileChannels(src, writeFileToCustomPath(dicomName , exportDirName.replace(" ", "_"), pickedDir, 4, context), context);

                                src.delete();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (Multi_PW_msg.length() > 1) {
                    details.append("\n" + Multi_PW_msg);

                    // For a custom tree, the collected PW text is copied in as plain text and the
                    // local file is deleted.
                    if (toggleExportCustomPath) {

                        try{
                            File src = new File(multiPWInfoPath);

                            copyFileToCustomPathUsingFileChannels(src, writeFileToCustomPath(Multi_PW_msg, exportDirName.replace(" ", "_"), pickedDir, 5, context), context);

                            src.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        }
    }





    /***************************************************************
     * Applies the saved language setting and recreates the activity.
     * @param context
     * @param isHomePage
     */

    public static void loadLanguageSetting(Context context, boolean isHomePage) {

        // Reads the saved language id. With no setting, the current locale stays and nothing is
        // recreated.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lanIdStr = preferences.getString("SETTINGS_LANGUAGE", "");

        Log.d(LelJNI.DEBUG_TAG, "loadLanguageSetting,  lanIdStr= " + lanIdStr + ", userLanguageStr= " + userLanguageStr + ", isHomePage= " + isHomePage);

        if (lanIdStr.length() < 1) {
            return;
        }

        // On the home page, a language equal to the last one applied is skipped and a new one is
        // remembered. Other pages always apply the language and recreate.
        if(isHomePage)
        if (lanIdStr.equalsIgnoreCase(userLanguageStr)) {
            return;
        }

        if(isHomePage)
        userLanguageStr = lanIdStr;

        Locale locale = new Locale("", "");
        int len = UserSettingsActivity.languageOption.length / 2;
        // languageOption holds pairs with the id at each odd index. A matching id must look like
        // "en_US", which becomes Locale("en", "US"); with no match the initial locale is applied.
        for (int i = 0; i < len; i++) {

            if (lanIdStr.equalsIgnoreCase(UserSettingsActivity.languageOption[i * 2 + 1])) {

                String[] lanArray = lanIdStr.split("_");
                locale = new Locale(lanArray[0], lanArray[1]);
                break;
            }
        }

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The new locale is written into the shared resources, and the activity is recreated so
        // that its views reload strings. context must therefore be an Activity, or the cast
        // throws.
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, displayMetrics);
        ((Activity) context).recreate();

    }




    /*********************************************************************************************
     * Keeps persistent read and write access to the chosen export directory.
     */



    public static void setExportCustomPermission(Uri treeUri, Context ctx) {

                Log.d("Dev_tree", treeUri.toString() + "");

                // Later exports write into this tree while toggleExportCustomPath stays true.
                pickedDir = DocumentFile.fromTreeUri(ctx, treeUri);

                toggleExportCustomPath = true;

                ctx.grantUriPermission(ctx.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Taking a persistable grant keeps read and write access to the tree after the app
                // restarts, so pickedDir stays usable.
                ctx.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    }

    /**
     * Ensures <tree>/<folder_name>/<patientFolderName> exists, then creates fileName there with a
     * MIME type chosen by tp: 0 JPEG, 1 PNG, 2 BMP, 3 MP4, 4 DICOM, 5 text. It returns null for
     * any other tp or when no folder matched.
     */
    public static DocumentFile writeFileToCustomPath(String fileName, String patientFolderName, DocumentFile dir, int tp, Context context){
        DocumentFile newFile = null;

        boolean rootFolderExist = false;
        // First pass only checks for the app folder, so that it is created at most once per call.
        for(DocumentFile df: dir.listFiles()){
            if(df.isDirectory() && df.getName().equals(context.getString(R.string.folder_name))){
                rootFolderExist = true;
            }
        }

        if (!rootFolderExist){
            dir.createDirectory(context.getString(R.string.folder_name));
        }

        // The tree is listed again so that a folder created just above is found. The patient
        // folder is handled the same way inside it.
        for(DocumentFile df: dir.listFiles()){
            if(df.isDirectory() && df.getName().equals(context.getString(R.string.folder_name))){

                boolean patientFolderExist = false;
                for(DocumentFile dfP: df.listFiles()){
                    if(dfP.isDirectory() && dfP.getName().equals(patientFolderName)){
                        patientFolderExist = true;
                    }
                }
                if(!patientFolderExist){
                    df.createDirectory(patientFolderName);
                }

                for(DocumentFile dfP: df.listFiles()){
                    if(dfP.isDirectory() && dfP.getName().equals(patientFolderName)){
                        switch(tp){
                            case 0:
                                newFile = dfP.createFile("image/jpeg", fileName);       // JPEG
                                break;
                            case 1:
                                newFile = dfP.createFile("image/png", fileName);       // PNG
                                break;
                            case 2:
                                newFile = dfP.createFile("image/bmp", fileName);       // BMP
                                break;
                            case 3:
                                newFile = dfP.createFile("video/mp4", fileName);       // MP4
                                break;
                            case 4:
                                newFile = dfP.createFile("application/dicom", fileName);       // DICOM
                                Log.d("", "application/octet-stream"+" fileName:"+fileName);
                                break;
                            case 5:
                                newFile = dfP.createFile("text/plain", fileName);       // TXT
                                break;
                        }

                    }
                }
            }
        }

        return newFile;
    }

}
