/*
 * Saves bitmaps, joined text and JSON arrays under a per-patient folder in the app's storage path,
 * and reads images, ';'-separated text and JSON back from those folders. The static mFolderType is
 * shared by every method and picks the single-screen or dual-screen subfolder names, so it must
 * hold the same value when data is read back as when it was written. Each export builds
 * storage/folder_name/patient/subfolder, creating each missing level with mkdir and returning ""
 * if one cannot be made. It then writes the file, asks the media scanner to index it and returns
 * the subfolder path. The readers turn the path they are given into the data subfolder path and
 * report problems by setting Probe.CannotImport to a string resource instead of throwing.
 */
package com.teltario.medical.ultrasound.leltekultrasound.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSplitHelper {

    /**
     * 1 selects dual-screen names everywhere; on export 0 and any other value select single-screen
     * names, but in the readers values other than 0 and 1 leave the given path unchanged.
     */
    public static int mFolderType;

    /**
     * Writes the bitmap as <filename>.jpg into ImportImage or DualScreenImportImage. Returns ""
     * only when a folder cannot be created; a failed compress or write is printed and the folder
     * path is still returned. This path is what the readers expect, since they map it to the
     * matching data folder.
     */
    public static String exportBrowsePic(Context context, Bitmap bitmap
            , String patId, String filename) {
        String patFolderName;
        String rawFileName = filename;

        // mkdir creates one level only, so the directory from getLelStoragePath must already
        // exist.
        File export_lel = new File(CommonUtils.getLelStoragePath(),
                context.getString(R.string.folder_name));
        if(!export_lel.exists() && !export_lel.mkdir()) {
            return "";
        }

        // Only spaces are changed: patient id "A 12" gives folder "A_12".
        patFolderName = patId.replace(" ", "_");
        File export_PatFolder = new File(export_lel, patFolderName);
        if(!export_PatFolder.exists() && !export_PatFolder.mkdir()) {
            return "";
        }

        // single-screen folder unless the dual-screen type is selected
        String folderName = "";
        switch(mFolderType) {
            case 0 :
            default :
                folderName = "ImportImage";
                break;
            case 1 :
                folderName = "DualScreenImportImage";
                break;
        }
        File rawPicFolder = new File(export_PatFolder, folderName);
        if(!rawPicFolder.exists() && !rawPicFolder.mkdir()) {
            return "";
        }

        Bitmap.CompressFormat imgFormat = Bitmap.CompressFormat.JPEG;

        // FileOutputStream truncates an existing file, so a repeated name overwrites the earlier
        // image.
        File file = new File(rawPicFolder, rawFileName + ".jpg");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {

                // 100 is the highest JPEG quality.
                bitmap.compress(imgFormat, 100, out);
                out.flush();
                out.close();
            }
            // Skipped when the write throws, because control jumps to the catch.
            notifyAlbum(context, file);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rawPicFolder.getPath();
    }

    /**
     * Same chain as exportBrowsePic, but writes into ImportImageData or DualScreenImportImageRaw,
     * the folders readImgFromDir maps the browse path to. Write errors are printed and the path is
     * still returned.
     */
    public static String exportImportPic(Context context, Bitmap bitmap
            , String patId, String filename) {
        String patFolderName;
        String rawFileName = filename;

        File export_lel = new File(CommonUtils.getLelStoragePath(),
                context.getString(R.string.folder_name));
        if(!export_lel.exists() && !export_lel.mkdir()) {
            return "";
        }

        patFolderName = patId.replace(" ", "_");
        File export_PatFolder = new File(export_lel, patFolderName);
        if(!export_PatFolder.exists() && !export_PatFolder.mkdir()) {
            return "";
        }
        // single-screen folder unless the dual-screen type is selected
        String folderName = "";
        switch(mFolderType) {
            case 0 :
            default :
                folderName = "ImportImageData";
                break;
            case 1 :
                folderName = "DualScreenImportImageRaw";
                break;
        }
        File rawPicFolder = new File(export_PatFolder, folderName);
        if(!rawPicFolder.exists() && !rawPicFolder.mkdir()) {
            return "";
        }

        Bitmap.CompressFormat imgFormat = Bitmap.CompressFormat.JPEG;

        File file = new File(rawPicFolder, rawFileName + ".jpg");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {

                bitmap.compress(imgFormat, 100, out);
                out.flush();
                out.close();
            }
            notifyAlbum(context, file);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rawPicFolder.getPath();
    }

    /**
     * Joins the strings with no separator and writes them as <filename>.txt. Callers must supply
     * their own ';' separators, and the first entry must hold the probe type after '_', because
     * readTextFromDir splits and checks that way. A write error returns "" instead of the folder
     * path.
     */
    public static String exportImportText(Context context, ArrayList<String> strLstSettingRawJson
            , String patId, String filename) {
        String patFolderName;

        File export_lel = new File(CommonUtils.getLelStoragePath(),
                context.getString(R.string.folder_name));
        if(!export_lel.exists() && !export_lel.mkdir()) {
            return "";
        }

        patFolderName = patId.replace(" ", "_");
        File export_PatFolder = new File(export_lel, patFolderName);
        if(!export_PatFolder.exists() && !export_PatFolder.mkdir()) {
            return "";
        }
        // single-screen folder unless the dual-screen type is selected
        String folderName = "";
        switch(mFolderType) {
            case 0 :
            default :
                folderName = "ImportImageData";
                break;
            case 1 :
                folderName = "DualScreenImportImageData";
                break;
        }
        File rawPicFolder = new File(export_PatFolder, folderName);
        if(!rawPicFolder.exists() && !rawPicFolder.mkdir()) {
            return "";
        }

        File file = new File(rawPicFolder, filename + ".txt");

        // Entries are joined in list order; an empty list writes an empty file.
        String data = "";
        for (int i=0; i<strLstSettingRawJson.size(); i++){
            data += strLstSettingRawJson.get(i);
        }

        try {
            // Uses the platform default charset, as the InputStreamReader in readTextFromDir does,
            // so the text reads back the same.
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file))) {
                outputStreamWriter.write(data);
                outputStreamWriter.close();
            }
            notifyAlbum(context, file);

        }
        catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return rawPicFolder.getPath();

    }

    /**
     * Writes the objects as one JSON array to <filename>.json in the same data folder as
     * exportImportText. For the check in readJsonTextFromDir, one object should have tag
     * "ProbeType" and a value given as a string of digits. An IOException returns "".
     */
    public static String exportImportJsonText(Context context, ArrayList<JSONObject> strLstSettingRawJson
            , String patId, String filename) {
        String patFolderName;

        File export_lel = new File(CommonUtils.getLelStoragePath(),
                context.getString(R.string.folder_name));
        if(!export_lel.exists() && !export_lel.mkdir()) {
            return "";
        }

        patFolderName = patId.replace(" ", "_");
        File export_PatFolder = new File(export_lel, patFolderName);
        if(!export_PatFolder.exists() && !export_PatFolder.mkdir()) {
            return "";
        }
        // single-screen folder unless the dual-screen type is selected
        String folderName = "";
        switch(mFolderType) {
            case 0 :
            default :
                folderName = "ImportImageData";
                break;
            case 1 :
                folderName = "DualScreenImportImageData";
                break;
        }
        File rawPicFolder = new File(export_PatFolder, folderName);
        if(!rawPicFolder.exists() && !rawPicFolder.mkdir()) {
            return "";
        }

        File file = new File(rawPicFolder, filename + ".json");

        JSONArray data = new JSONArray();
        for (int i=0; i<strLstSettingRawJson.size(); i++){
            // List order is kept; the array is written on one line, so the line-joining reader
            // gets it back unchanged.
            data.put(strLstSettingRawJson.get(i));
        }

        try {
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file))) {
                outputStreamWriter.write(data.toString());
                outputStreamWriter.close();
            }
            notifyAlbum(context, file);
        }
        catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return rawPicFolder.getPath();
    }

    /**
     * Writes a JPEG into RawImagesForResearch_<folderTime> under the patient folder, whatever
     * mFolderType is, so each distinct folderTime makes a new folder. A failed write still returns
     * the path.
     */
    public static String exportRawImage(Context context, Bitmap bitmap
            , String patId, String rawFileName, String folderTime) {
        String patFolderName;

        File export_lel = new File(CommonUtils.getLelStoragePath(),
                context.getString(R.string.folder_name));
        if(!export_lel.exists() && !export_lel.mkdir()) {
            return "";
        }

        patFolderName = patId.replace(" ", "_");
        File export_PatFolder = new File(export_lel, patFolderName);
        if(!export_PatFolder.exists() && !export_PatFolder.mkdir()) {
            return "";
        }
        String folderName = "RawImagesForResearch_" + folderTime;
        File rawPicFolder = new File(export_PatFolder, folderName);
        if(!rawPicFolder.exists() && !rawPicFolder.mkdir()) {
            return "";
        }

        Bitmap.CompressFormat imgFormat = Bitmap.CompressFormat.JPEG;

        File file = new File(rawPicFolder, rawFileName + ".jpg");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {

                bitmap.compress(imgFormat, 100, out);
                out.flush();
                out.close();
            }
            notifyAlbum(context, file);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rawPicFolder.getPath();
    }

    /**
     * Decodes <importImgPath>/<IMPORTFILENAME>, so the name must include its extension, such as
     * "name.jpg". Returns null when the file is missing, reading throws, or decodeStream cannot
     * decode it; only the first two cases set Probe.CannotImport.
     */
    public static Bitmap readImgFromDir(Context mContext, Probe mProbe
            , String importImgPath, String IMPORTFILENAME){
        Bitmap imgBitmap = null;

        switch(mFolderType){
            case 0:
                // String.replace changes every match: ".../ImportImage" becomes
                // ".../ImportImageData", the folder exportImportPic writes.
                if (importImgPath.contains("ImportImage")) {
                    importImgPath = importImgPath.replace("ImportImage", "ImportImageData");
                }
                break;
            case 1:
                if (importImgPath.contains("DualScreenImportImage")) {
                    importImgPath = importImgPath.replace("DualScreenImportImage", "DualScreenImportImageRaw");
                }
                break;
        }
        File file = new File(importImgPath+"/" + IMPORTFILENAME);
        if (!file.exists()) {
            // CannotImport is never reset here, so a value from an earlier call stays set after a
            // later success.
            Probe.CannotImport = R.string.import_cannot;
        }
        else {
            String URL = importImgPath+"/"+IMPORTFILENAME;
            try {
                FileInputStream streamIn = new FileInputStream(URL);
                imgBitmap = BitmapFactory.decodeStream(streamIn);
                streamIn.close();
            }
            catch(Exception e) {
                Probe.CannotImport = R.string.io_exception_jpg;
            }
        }

        return imgBitmap;
    }

    /**
     * Reads the file as text and splits it on ';'. The first entry must carry a probe type
     * matching Probe.getProbeType(), otherwise CannotImport is set. The list is still returned in
     * that case, so callers must check the flag. A missing or unreadable file gives an empty list.
     */
    public static ArrayList<String> readTextFromDir(Context mContext, Probe mProbe
            , String importImgPath, String IMPORTFILENAME){
        ArrayList<String> jsonObjects = new ArrayList<>();
        jsonObjects.clear();

        switch(mFolderType){
            case 0:
                if(importImgPath.contains("ImportImage")) {
                    importImgPath = importImgPath.replace("ImportImage", "ImportImageData");
                }
                break;
            case 1:
                if (importImgPath.contains("DualScreenImportImage")) {
                    importImgPath = importImgPath.replace("DualScreenImportImage", "DualScreenImportImageData");
                }
                break;
        }
        String jsonText = null;
        File file = new File(importImgPath+"/" + IMPORTFILENAME);

        if (file.exists()) {
            String URL = importImgPath+"/"+IMPORTFILENAME;
            try {
                FileInputStream fInputStream = new FileInputStream(URL);
                InputStreamReader inputStreamReader = new InputStreamReader(fInputStream);
                BufferedReader bufferReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String text = null;
                // readLine drops line breaks, so a multi-line file is joined into one string
                // before the split.
                while ((text = bufferReader.readLine()) != null) {
                    stringBuilder.append(text);
                }
                bufferReader.close();
                inputStreamReader.close();
                fInputStream.close();
                jsonText = stringBuilder.toString();
            } catch (IOException e) {
                Log.d("LesonoDEBUG","IOException readTextFromDir:"+e.getMessage());
                Probe.CannotImport = R.string.io_exception_txt;
            }
        }
        else {
            Probe.CannotImport = R.string.import_cannot;
        }
        if (jsonText != null) {
            // Example: "abc_3;x;y" gives ["abc_3","x","y"]. split drops trailing empty entries,
            // and an empty file gives one empty entry, which then fails the probe check below.
            jsonObjects = new ArrayList<>(Arrays.asList(jsonText.split(";")));
            // the first entry carries the probe type after '_'
            try {
                // "abc_3" parses "3"; with "a_3_b" only "3" is used; with no '_', index 1 throws
                // and the catch below handles it.
                if (Integer.parseInt(jsonObjects.get(0).split("_")[1]) != Probe.getProbeType()) {
                    Probe.CannotImport = R.string.import_cannot;
                }
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                Probe.CannotImport = R.string.import_cannot;
            }

        }

        return jsonObjects;
    }

    /**
     * Parses the file as a JSON array and collects each element as a JSONObject, checking any
     * element tagged "ProbeType" against Probe.getProbeType(). If parsing stops early, the list
     * keeps the objects added before the error and CannotImport is set.
     */
    public static ArrayList<JSONObject> readJsonTextFromDir(Context mContext, Probe mProbe
            , String importImgPath, String IMPORTFILENAME){
        ArrayList<JSONObject> jsonObjects = new ArrayList<>();
        jsonObjects.clear();

        switch(mFolderType){
            case 0:
                if(importImgPath.contains("ImportImage")) {
                    importImgPath = importImgPath.replace("ImportImage", "ImportImageData");
                }
                break;
            case 1:
                if (importImgPath.contains("DualScreenImportImage")) {
                    importImgPath = importImgPath.replace("DualScreenImportImage", "DualScreenImportImageData");
                }
                break;
        }
        String jsonText = null;
        File file = new File(importImgPath+"/" + IMPORTFILENAME);

        if (file.exists()) {
            String URL = importImgPath+"/"+IMPORTFILENAME;
            try {
                FileInputStream fInputStream = new FileInputStream(URL);
                InputStreamReader inputStreamReader = new InputStreamReader(fInputStream);
                BufferedReader bufferReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String text = null;
                while ((text = bufferReader.readLine()) != null) {
                    stringBuilder.append(text);
                }
                bufferReader.close();
                inputStreamReader.close();
                fInputStream.close();
                jsonText = stringBuilder.toString();
            } catch (IOException e) {
                Log.d("LesonoDEBUG","IOException readTextFromDir:"+e.getMessage());
                Probe.CannotImport = R.string.io_exception_txt;
            }
        }
        else {
            Probe.CannotImport = R.string.import_cannot;
        }
        if (jsonText != null) {
            try {
                JSONArray array = new JSONArray(jsonText);
                for (int i =0;i<array.length();i++){
                    jsonObjects.add(array.getJSONObject(i));
                    // Every element must be an object with a "tag" key holding a string; a missing
                    // key throws JSONException, caught below.
                    if (((String)array.getJSONObject(i).get("tag")).equals("ProbeType")){
                        try {
                            // The value must be a digit string such as "3"; other text sets
                            // CannotImport through the NumberFormatException.
                            if (Integer.parseInt((String)array.getJSONObject(i).get("value")) != Probe.getProbeType()) {
                                Probe.CannotImport = R.string.import_cannot;
                            }
                        } catch (NumberFormatException e) {
                            Probe.CannotImport = R.string.import_cannot;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Probe.CannotImport = R.string.import_cannot;
            }
        }

        return jsonObjects;
    }


    public static void notifyAlbum(Context context, File f){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.parse("file://" + f.getAbsolutePath());
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


}
