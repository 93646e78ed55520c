/*
 * Saves screen captures and review data for an ultrasound session to files, and records their
 * paths and related values in the shared PrefrenceData instance. Capture methods render a view's
 * drawing cache into a bitmap, crop or scale it, and write it as a quality-100 JPEG into the app's
 * internal files directory. The file is named from the patient's MRN and name, or from a
 * timestamp, and its absolute path is then stored. Mode-dependent helpers write side files next to
 * an image path (a .txt, a _basemap.jpg or a .json), or store the marker N when the mode has none.
 * The rename helpers later rewrite stored paths and files after a patient's MRN or name changes,
 * by matching the same MRN_last_first_middle pattern that the capture methods build.
 */
package com.teltario.medical.ultrasound.leltekultrasound.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.model.MultiFrameData;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.utils.SaveImageNInfo;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.bradatra.leltekultrasound.LelJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	/**
	 * Shared by saveImageTimeDate to split one instant into a month/day/year string and a 24-hour
	 * time string, both in the device's default time zone.
	 */
	static SimpleDateFormat fDate = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	static SimpleDateFormat fTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
	private static SaveImageNInfo imageExporter =null;
	private static Toast mToast;
	/**
	 * Set by each saveMultiFrameImageWithInfo call to the scale it applied; stays 0 until the
	 * first such call.
	 */
	public static float ratioForMultiFrameDICOMRecordImageSize = 0;

	static {
		imageExporter = new SaveImageNInfo();
	}

	public static void saveImage(PatientModel pm, FrameLayout rl, Context context) {
		Bitmap bmp = null;
		// The cache bitmap belongs to the view and is compressed directly, so the file must be
		// written before destroyDrawingCache in the finally block releases it.
		rl.setDrawingCacheEnabled(true);
		rl.buildDrawingCache();
		bmp = rl.getDrawingCache();
		try {
			String lastName = pm.get_lastName();
			String firstName = pm.get_firstName();
			String middleName = pm.get_middleName();
			String name = lastName + "_" + firstName + "_" + middleName;
			if (name.length() <= 1)
			    name = context.getString(R.string.full_name);
			Date currentTime = Calendar.getInstance().getTime();
			// Resolution is one second, so two saves for the same patient within the same second
			// get the same name, and the later save overwrites the earlier file.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(currentTime);
			// Spaces anywhere, including inside name parts, become underscores; renameDBPath and
			// renameExternalDirAndFile match this same MRN_last_first_middle_ pattern.
			String imageName = (pm.get_MRN() + "_" + name + "_" + timeStamp).replace(" ", "_");
			File folder = context.getFilesDir();
			File f = new File(folder, imageName + ".jpg"); // file name
			try (FileOutputStream outStream = new FileOutputStream(f)) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.flush();
				outStream.close();
			}
			// The toast and the stored path happen only after the stream closes without an
			// exception; any failure is only logged.
			showToast(context, context.getString(R.string.image_saved));
			PrefrenceData.getInstance().saveImage(f.getAbsolutePath());
		} catch (Exception e) {
			Log.e("exp", e + "");
		} finally {
			rl.destroyDrawingCache();
		}
		rl.setDrawingCacheEnabled(false);
	}

    public static void saveImageWithInfo(PatientModel pm, LinearLayout linearLayout, Context context, int x, int y, int width, int height, String fileTime) {
        linearLayout.setDrawingCacheEnabled(true);
        linearLayout.buildDrawingCache();
        // The cache is copied before it is disabled, because setDrawingCacheEnabled(false)
        // destroys the cache bitmap that getDrawingCache returned.
        Bitmap bmp = Bitmap.createBitmap(linearLayout.getDrawingCache()); // screen shot
        linearLayout.setDrawingCacheEnabled(false);
        // Crops to the image area; the rectangle must lie inside the copy, or createBitmap throws
        // IllegalArgumentException, which is outside the try and reaches the caller.
        Bitmap bm = Bitmap.createBitmap(bmp, x, y, width, height);
        try {
            String lastName = pm.get_lastName();
            String firstName = pm.get_firstName();
            String middleName = pm.get_middleName();
            String name = lastName + "_" + firstName + "_" + middleName;
            if (name.length() <= 1)
                name = context.getString(R.string.full_name);
            // Unlike saveImage, the suffix comes from the caller's fileTime, so the caller decides
            // whether two saves share a name.
            String imageName = (pm.get_MRN() + "_" + name + "_" + fileTime).replace(" ", "_");

            File folder = context.getFilesDir();
            File f = new File(folder, imageName + ".jpg"); // file name
            try (FileOutputStream outStream = new FileOutputStream(f)) {

                bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

                outStream.flush();
                outStream.close();
            }
            showToast(context, context.getString(R.string.image_saved));
            PrefrenceData.getInstance().saveImage(f.getAbsolutePath());
        } catch (Exception e) {
            Log.e("exp", e + "");
        } finally {
        	linearLayout.destroyDrawingCache();
        }
    }

    /**
     * Replaces an existing image in place with a new crop of the layout. When delete returns
     * false, as for a missing file, nothing is written and no toast appears. The stored preference
     * path is not touched.
     */
    public static void overwriteImageWithInfo(String filePath, LinearLayout linearLayout, Context context, int x, int y, int width, int height) {
        linearLayout.setDrawingCacheEnabled(true);
        linearLayout.buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap(linearLayout.getDrawingCache()); // screen shot
        linearLayout.setDrawingCacheEnabled(false);
        Bitmap bm = Bitmap.createBitmap(bmp, x, y, width, height);
        try {
            if(new File(filePath).delete()){
                File f = new File(filePath);
                try (FileOutputStream outStream = new FileOutputStream(f, false)) {

                    bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

                    outStream.flush();
                    outStream.close();
                }
                showToast(context, context.getString(R.string.image_saved));
            }
        } catch (Exception e) {
            Log.e("exp", e + "");
        } finally {
            linearLayout.destroyDrawingCache();
        }
    }

    public static void saveMultiFrameImageWithInfo(PatientModel pm, MultiFrameData multiFrameData, LinearLayout linearLayout, Context context, int x, int y, int width, int height) {
		// Configured longest-side size in pixels, read as text; a value that is not an integer
		// throws NumberFormatException outside any try, so it reaches the caller.
		int iRecordImageSize = Integer.valueOf(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_size"));
		// Square crops take the height branch, which gives the same ratio.
		float ratioForBitmapWidth = 0;
		// scale the longer side to the configured record size
		if(width > height) {
			// E.g. width 800, height 600 and a record size of 400 give ratio 0.5 and a 400x300
			// bitmap; width 600 and height 800 also give 0.5, through the height.
			ratioForBitmapWidth = iRecordImageSize / (float)width;
		} else {
			ratioForBitmapWidth = iRecordImageSize / (float)height;
		}
		ratioForMultiFrameDICOMRecordImageSize = ratioForBitmapWidth;
		Matrix matrix = new Matrix();
		float scaleWidth = ratioForBitmapWidth;
		float scaleHeight = ratioForBitmapWidth;
		matrix.postScale(scaleWidth, scaleHeight);
		linearLayout.setDrawingCacheEnabled(true);
		linearLayout.buildDrawingCache();
		// Crops and scales in one filtered step from the live cache; the result is a new bitmap,
		// so disabling the cache next does not affect it.
		Bitmap bmp = Bitmap.createBitmap(linearLayout.getDrawingCache(), x, y, width, height, matrix, true); // screen shot
		linearLayout.setDrawingCacheEnabled(false);

		try {
			String lastName = pm.get_lastName();
			String firstName = pm.get_firstName();
			String middleName = pm.get_middleName();
			String name = lastName + "_" + firstName + "_" + middleName;
			if (name.length() <= 1)
				name = context.getString(R.string.full_name);
			// The name is a timestamp to the millisecond with no patient data, so frames saved in
			// quick succession get distinct files.
			String imageName = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH).format(Calendar.getInstance().getTime()).replace(" ", "_");
			File folder = context.getFilesDir();
			File f = new File(folder, imageName + ".jpg"); // file name
			try (FileOutputStream outStream = new FileOutputStream(f)) {

				bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

				outStream.flush();
				outStream.close();
			}
			// item 0: image path, 4: image height, 5: image width
			multiFrameData.addItem(0, f.getAbsolutePath());
			// The recorded dimensions are those of the scaled bitmap, not of the on-screen crop.
			multiFrameData.addItem(4, String.valueOf(bmp.getHeight()));
			multiFrameData.addItem(5, String.valueOf(bmp.getWidth()));
			PrefrenceData.getInstance().saveImage(f.getAbsolutePath());
		} catch (Exception e) {
			Log.e("exp", e + "");
		} finally {
			linearLayout.destroyDrawingCache();
		}
	}

    private static void showToast(Context context, String text) {
    	CommonUtils.showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Converts epoch milliseconds into the MM/dd/yyyy and HH:mm:ss strings and stores both.
     */
    public static void saveImageTimeDate(long time){
    	Date date1 = new Date(time);
		String strDate = fDate.format(date1);
		String strTime = fTime.format(date1);
		PrefrenceData.getInstance().saveTime(strTime);
		PrefrenceData.getInstance().saveDate(strDate);
	}

	/**
	 * Stores already formatted strings unchanged, so callers must pass the same formats
	 * saveImageTimeDate produces to keep the stored values consistent.
	 */
	public static void saveImageReEditTimeDate(String strTime, String strDate){
		PrefrenceData.getInstance().saveTime(strTime);
		PrefrenceData.getInstance().saveDate(strDate);
	}

	/**
	 * Each argument goes to its own preference key without checks; null or empty strings are
	 * passed on as they are.
	 */
	public static void saveReportData(String stMeasureData, String stEllipseData, String stPolygonData, String stBladderLeftData, String stBladderRightData, String stBladderVolumeData, String stMVerticalMeasureData) {
		PrefrenceData.getInstance().saveMeasureData(stMeasureData);
		PrefrenceData.getInstance().saveEllipseData(stEllipseData);
		PrefrenceData.getInstance().savePolygonData(stPolygonData);
		PrefrenceData.getInstance().saveBladderLeftData(stBladderLeftData);
		PrefrenceData.getInstance().saveBladderRightData(stBladderRightData);
		PrefrenceData.getInstance().saveBladderVolume(stBladderVolumeData);
		PrefrenceData.getInstance().saveMVerticalMeasure(stMVerticalMeasureData);
	}

    public static void savePixelSpacing(String pixelSpacing) {
        PrefrenceData.getInstance().savePixelSpacing(pixelSpacing);
    }

	public static void saveRowAndColumn(String s_row,String s_col){
		PrefrenceData.getInstance().saveRowsNum(s_row);
		PrefrenceData.getInstance().saveColumnsNum(s_col);
	}

	public static void saveSSID(String ssid) {PrefrenceData.getInstance().saveSSID(ssid);}

    public static void saveFrameTime(String frameTime) {
        PrefrenceData.getInstance().saveFrameTime(frameTime);
    }
    public static void saveSeries(String series) {PrefrenceData.getInstance().saveSeries(series);}

    public static void saveAccessionNumber(String accessionNumber) {
        PrefrenceData.getInstance().saveAccessionNumber(accessionNumber);
    }

	/**
	 * Records where the PW info for the image at pathForSave lives: the marker N for modes B, M, C
	 * and PD, or a text file path for PW. Any other mode leaves the stored value unchanged.
	 */
	public static void savePWInfo(Probe.EnumMode modeNow, String pathForSave, String pwInfoStr) {
		switch (modeNow) {
			case MODE_B:
			case MODE_M:
			case MODE_C:
			case MODE_PD:
				PrefrenceData.getInstance().savePWInfo("N");
				break;
			case MODE_PW:
					// Every .jpg occurrence in the path is removed before .txt is appended, e.g.
					// /dir/img.jpg gives /dir/img.txt; a path without .jpg simply gets .txt added.
					File outputPathFile = new File(pathForSave.replace(".jpg", "") + ".txt");
					try {
						// Opened in append mode, so calling again for the same image adds a second
						// block of text instead of replacing the first.
						try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(outputPathFile, true))) {
							outputStreamWriter.write(pwInfoStr);
							outputStreamWriter.close();
						}
						// Reached only after a successful write; on IOException the previously
						// stored value stays.
						PrefrenceData.getInstance().savePWInfo(outputPathFile.getAbsolutePath());
					} catch (IOException ex) {
						Log.e("Exception", "File write failed: " + ex.toString());
					}
				break;
			default:
				break;
		}
	}

	/**
	 * Only a single-view B-mode image gets a separate base image. Multi-view B and modes M, C, PD
	 * and PW store N, and any other mode stores nothing.
	 */
	public static void saveReviewReEditImage(Probe.EnumMode modeNow, String pathForSave, Bitmap imgForSave, boolean iQuickIRisMultiView) {
		switch (modeNow) {
			case MODE_B:
				if(iQuickIRisMultiView) {
					PrefrenceData.getInstance().saveReviewReEditImage("N");
				} else {
					// E.g. /dir/img.jpg gives /dir/img_basemap.jpg; renameDBPath keeps three
					// underscore parts for names ending in basemap.jpg.
					File outputPathImageFile = new File(pathForSave.replace(".jpg", "") + "_basemap.jpg");
					try {
						try (FileOutputStream outStream = new FileOutputStream(outputPathImageFile)) {
							imgForSave.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
							outStream.flush();
							outStream.close();
						}
						PrefrenceData.getInstance().saveReviewReEditImage(outputPathImageFile.getAbsolutePath());
					} catch (IOException ex) {
						Log.e("Exception", "File write failed: " + ex.toString());
					}
				}
				break;
			case MODE_M:
			case MODE_C:
			case MODE_PD:
			case MODE_PW:
				PrefrenceData.getInstance().saveReviewReEditImage("N");
				break;
			default:
				break;
		}
	}

	/**
	 * Rewrites the file at pathForSave itself, not a derived name, and only for single-view B
	 * mode; other modes and multi-view do nothing. Nothing is written when the delete fails, and
	 * the stored path is unchanged.
	 */
	public static void overwriteReviewReEditImage(Probe.EnumMode modeNow, String pathForSave, Bitmap imgForSave, boolean iQuickIRisMultiView) {
		switch (modeNow) {
			case MODE_B:
				try {
					if(!iQuickIRisMultiView) {
						if(new File(pathForSave).delete()){
							File outputPathImageFile = new File(pathForSave);
							try (FileOutputStream outStream = new FileOutputStream(outputPathImageFile)) {
								imgForSave.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
								outStream.flush();
								outStream.close();
							}
						}
					}
				} catch (IOException ex) {
					Log.e("Exception", "File write failed: " + ex.toString());
				}
				break;
			case MODE_M:
			case MODE_C:
			case MODE_PD:
			case MODE_PW:
				break;
			default:
				break;
		}
	}

	/**
	 * For single-view B mode, writes the annotation objects as one JSON array in <base>.json,
	 * replacing any earlier file; an empty list writes []. Multi-view B and modes M, C, PD and PW
	 * store N.
	 */
	public static void saveReviewReEditInfo(Probe.EnumMode modeNow, String pathForSave, ArrayList<JSONObject> infoForSave, boolean iQuickIRisMultiView) {
		switch (modeNow) {
			case MODE_B:
				try {
					if(iQuickIRisMultiView) {
						PrefrenceData.getInstance().saveReviewReEditInfo("N");
					} else {
						File outputPathInfoFile = new File(pathForSave.replace(".jpg", "") + ".json");
						JSONArray result = new JSONArray();
						for (int i = 0; i < infoForSave.size(); i++) {
							result.put(infoForSave.get(i));
						}
						try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(outputPathInfoFile))) {
							outputStreamWriter.write(result.toString());
							outputStreamWriter.close();
						}
						// Stored only after the write succeeded.
						PrefrenceData.getInstance().saveReviewReEditInfo(outputPathInfoFile.getAbsolutePath());
					}
				} catch (IOException ex) {
					Log.e("Exception", "File write failed: " + ex.toString());
				}
				break;
			case MODE_M:
			case MODE_C:
			case MODE_PD:
			case MODE_PW:
				PrefrenceData.getInstance().saveReviewReEditInfo("N");
				break;
			default:
				break;
		}
	}

	/**
	 * Like saveReviewReEditInfo, but writes to pathForSave as given, which must already be the
	 * .json path; nothing happens if that file can't be deleted.
	 */
	public static void overwriteReviewReEditInfo(Probe.EnumMode modeNow, String pathForSave, ArrayList<JSONObject> infoForSave, boolean iQuickIRisMultiView) {
		switch (modeNow) {
			case MODE_B:
				try {
					if(!iQuickIRisMultiView) {
						if(new File(pathForSave).delete()){
							File outputPathInfoFile = new File(pathForSave);
							JSONArray result = new JSONArray();
							for (int i = 0; i < infoForSave.size(); i++) {
								result.put(infoForSave.get(i));
							}
							try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(outputPathInfoFile))) {
								outputStreamWriter.write(result.toString());
								outputStreamWriter.close();
							}
						}
					}
				} catch (IOException ex) {
					Log.e("Exception", "File write failed: " + ex.toString());
				}
				break;
			case MODE_M:
			case MODE_C:
			case MODE_PD:
			case MODE_PW:
				break;
			default:
				break;
		}
	}


	public static void setFullScreen(final Activity activity, boolean isFullscreen) {

		int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();

		// Clears the three immersive flags first so the result depends only on isFullscreen, while
		// every other UI visibility bit is kept.
		int newVisibility = visibility & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		if(isFullscreen) {
			newVisibility = newVisibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}else{
			// SYSTEM_UI_FLAG_VISIBLE is 0, so this branch leaves only the cleared flags.
			newVisibility = newVisibility | View.SYSTEM_UI_FLAG_VISIBLE;
		}

		activity.getWindow().getDecorView().setSystemUiVisibility(newVisibility);
	}

	/**
	 * Passes the live drawing cache to a fresh SaveImageNInfo together with the values 1 and 0.
	 * The cache is disabled, which destroys it, only after saveBitmapAndParameter returns.
	 */
	public static void saveParameterAndImage(Context context, FrameLayout rl) {
		Bitmap bmp = null;
		rl.setDrawingCacheEnabled(true);
		rl.buildDrawingCache();
		bmp = rl.getDrawingCache();

		SaveImageNInfo fExportNExport = new SaveImageNInfo();
		fExportNExport.saveBitmapAndParameter(context, 1, 0, bmp);

		rl.setDrawingCacheEnabled(false);
	}

    /**
     * Returns a new ARGB_8888 bitmap the size of bitmapImage, with bitmapBodyMark overlaid. Neither
     * input bitmap is modified.
     */
    public static Bitmap saveBitmapAndBodyMark(Context context, Bitmap bitmapBodyMark, Bitmap bitmapImage) {
        // The output matches the image's size, and src and dst both cover the full image, so the
        // image is drawn unscaled.
        Bitmap resultBmp = Bitmap
                .createBitmap(bitmapImage.getWidth(), bitmapImage.getHeight(), Bitmap.Config.ARGB_8888);
        Rect src = new Rect(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
        Rect dst = new Rect(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Canvas canvas = new Canvas(resultBmp);
        int mTxtOriginRightMargin = 0;
        int mTxtOriginBottomMargin = 0;
        Paint paintPatientInfo = new Paint();
        paintPatientInfo.setColor(Color.WHITE);
        paintPatientInfo.setTextAlign(Paint.Align.LEFT);
        int textSize = (int) context.getResources().getDimension(R.dimen.export_txt_margin);
        paintPatientInfo.setTextSize(textSize);

        float bmpWidth = bitmapImage.getWidth();
        float bmpHeight = bitmapImage.getHeight();
        float txtWidth = 0;
        float txtHeight = textSize;

        float txtAudioWidth = 0;

        Point originPatientInfo = new Point();
        originPatientInfo.x = (int) (bmpWidth - txtWidth - txtAudioWidth - mTxtOriginRightMargin);
        originPatientInfo.y = (int) (bmpHeight - txtHeight - mTxtOriginBottomMargin);

        paintPatientInfo.setColor(Color.WHITE);

        originPatientInfo.x = 0;
        originPatientInfo.y = 0;

        // The image is drawn first so the body mark drawn next lies on top of it. Subtracting the
        // mark's height puts its bottom edge on the image's bottom edge, and any part of a mark
        // larger than the image is clipped.
        canvas.drawBitmap(bitmapImage, src, dst, paint);

        // body mark at the bottom left corner
        canvas.drawBitmap(bitmapBodyMark, 0, bmpHeight - bitmapBodyMark.getHeight(), paint);

        return resultBmp;
    }

    /**
     * Renames the files listed in pathFiles after a patient's MRN or name changes and returns the
     * updated list joined by commas. The patient arrays hold the MRN at index 0 and the last,
     * first and middle names at 1 to 3. Each entry is matched as an underscored prefix, then as a
     * prefix with spaces. Failing both, a plain path that is neither N nor contains a semicolon is
     * rebuilt from the timestamp tail of its name.
     */
    public static String renameDBPath(Context context, ArrayList<String> pathFiles, String[] oldPatientData, String[] newPatientData){
        String result="";
        // Working copy that receives renamed paths; pathFiles keeps the originals used to open the
        // source files.
        ArrayList<String> tPathFiles = new ArrayList<>(pathFiles);
        String oldNameTitle = oldPatientData[1] + "_" + oldPatientData[2] + "_" + oldPatientData[3];
        if (oldNameTitle.length() <= 1)
            oldNameTitle = context.getString(R.string.full_name);
        // E.g. MRN 7 and names A, B, C give /7_A_B_C_; the leading slash and trailing underscore
        // stop a match inside a longer MRN or name such as /17_ or _CD_.
        String old_folder = "/" + oldPatientData[0] + "_" + oldNameTitle + "_";
        String old_folder1 = old_folder.replace(" ", "_");
        String newNameTitle = newPatientData[1] + "_" + newPatientData[2] + "_" + newPatientData[3];
        if (newNameTitle.length() <= 1)
            newNameTitle = context.getString(R.string.full_name);
        String new_folder = ("/" + newPatientData[0] + "_" + newNameTitle + "_").replace(" ", "_");
        for(int i = 0; i < tPathFiles.size();i++){
            // The underscored form is tried first because the capture methods write names that
            // way; the form with spaces covers paths that kept them.
            if(tPathFiles.get(i).contains(old_folder1)){
                // String.replace swaps every occurrence, so a directory part carrying the same
                // prefix changes as well.
                String check = tPathFiles.get(i).replace(old_folder1,new_folder);
                File f1 = new File(pathFiles.get(i));
                File f2 = new File(check);
                Log.d(LelJNI.DEBUG_TAG, "renameDBPath f1: " + f1.getAbsolutePath());
                Log.d(LelJNI.DEBUG_TAG, "renameDBPath f2: " + f2.getAbsolutePath());
                Log.d(LelJNI.DEBUG_TAG, "renameDBPath f1.exists(): " + f1.exists() + "renameDBPath f2.exists(): " + f2.exists());
                // Renames only when the source exists and the target does not, so no existing file
                // is overwritten; when skipped or failed, this entry keeps its old path.
                if(f1.exists() && !f2.exists()) {
                    if (!f1.renameTo(f2)) {
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Fail: " + f1);
                    } else {
                        tPathFiles.set(i, check);
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Success: " + f2);
                    }
                }
            } else if(tPathFiles.get(i).contains(old_folder)){
                String check = tPathFiles.get(i).replace(old_folder,new_folder);
                File f1 = new File(pathFiles.get(i));
                File f2 = new File(check);
                if(f1.exists() && !f2.exists()) {
                    if (!f1.renameTo(f2)) {
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Fail1: " + f1.getAbsolutePath());
                    } else {
                        tPathFiles.set(i, check);
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Success1: " + f2.getAbsolutePath());
                    }
                }
            } else if(!tPathFiles.get(i).equals("N") && !pathFiles.get(i).contains(";")) {
                File f1 = new File(pathFiles.get(i));
                String nameg = f1.getName();
                String[] nameArr = nameg.split("_");
                // Keeps the timestamp tail of the name: 9_X_Y_Z_t1_t2.jpg keeps t1_t2.jpg, and a
                // name ending _t1_t2_basemap.jpg keeps t1_t2_basemap.jpg. Names with fewer
                // underscore parts than that throw ArrayIndexOutOfBoundsException.
                String tempFileName = nameArr[nameArr.length - 1];
                if (tempFileName.equals("basemap.jpg")) {
                    tempFileName = nameArr[nameArr.length - 3] + "_" + nameArr[nameArr.length - 2] + "_" + nameArr[nameArr.length - 1];
                } else {
                    tempFileName = nameArr[nameArr.length - 2] + "_" + nameArr[nameArr.length - 1];
                }
                // getParent returns no trailing separator, so new_folder supplies the slash.
                String check = f1.getParent() + new_folder + tempFileName;
                File f2 = new File(check);
                if (f1.exists() && !f2.exists()) {
                    if (!f1.renameTo(f2)) {
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Fail3: " + f1.getAbsolutePath());
                    } else {
                        tPathFiles.set(i, check);
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Success3: " + f2.getAbsolutePath());
                    }
                }
            }
            Log.d(LelJNI.DEBUG_TAG, "renameDBPath: " + tPathFiles.get(i));
            // Every entry, renamed or not, is appended in input order, so positions in the
            // returned list match pathFiles; an empty list returns an empty string.
            if(result.length() > 0) result = result.concat(",").concat(tPathFiles.get(i));
            else result = tPathFiles.get(i);
        }
        Log.d(LelJNI.DEBUG_TAG, "renameDBPath newPathDB: " + result);
        return result;
    }

    /**
     * Renames files under the patient's folder inside the app's external storage folder. It
     * returns true when that patient folder exists, whatever the per-file outcome, and the folder
     * itself keeps its old name. It returns false when neither the storage folder nor a patient
     * folder is found.
     */
    public static boolean renameExternalDirAndFile(Context context, String[] oldPatientData, String[] newPatientData){
	    boolean result = false;
        String oldNameTitle = oldPatientData[1] + "_" + oldPatientData[2] + "_" + oldPatientData[3];
        if (oldNameTitle.length() <= 1)
            oldNameTitle = context.getString(R.string.full_name);
        String oldPathFileName = oldPatientData[0] + "_" + oldNameTitle;
        String oldPathFileFail = oldPathFileName.replace(" ", "_");
        String newNameTitle = newPatientData[1] + "_" + newPatientData[2] + "_" + newPatientData[3];
        if (newNameTitle.length() <= 1)
            newNameTitle = context.getString(R.string.full_name);
        String newPathFileName = (newPatientData[0] + "_" + newNameTitle).replace(" ", "_");
        File folders = new File(CommonUtils.getLelStoragePath(), context.getString(R.string.folder_name));
        if(folders.exists()){
            File oldPathFile = new File(folders, oldPathFileName);
            File oldPathFileFailToPass = new File(folders, oldPathFileFail);
            if(oldPathFile.exists() || oldPathFileFailToPass.exists()){
                result = true;
                // When both folder spellings exist, only the underscored one is processed.
                if(oldPathFileFailToPass.exists()){
                    filesRename(oldPathFileFailToPass, oldPathFileName, oldPathFileFail, newPathFileName);
                } else if(oldPathFile.exists()){
                    filesRename(oldPathFile, oldPathFileName, oldPathFileFail, newPathFileName);
                }
            }
        }
	    return result;
    }

    /**
     * Walks the directory tree depth first. Each regular file whose name contains the old patient
     * name, with the underscored form checked first, is renamed to the same name with the new one,
     * unless that target name already exists. Subdirectories are searched but keep their own
     * names.
     */
    private static void filesRename(File folders,String oldPathFileName, String oldPathFileFail,String newPathFileName){
	    String tempFileName = "";
        for(File f: folders.listFiles()){
            if(!f.isDirectory()){
                if(f.getName().contains(oldPathFileFail)){
                    tempFileName = f.getName().replace(oldPathFileFail,newPathFileName);
                } else if(f.getName().contains(oldPathFileName)){
                    tempFileName = f.getName().replace(oldPathFileName,newPathFileName);
                }
                File f2 = new File(f.getParent(), tempFileName);
                if (!f2.exists()) {
                    if (!f.renameTo(f2)) {
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Fail: " + f);
                    } else {
                        Log.d(LelJNI.DEBUG_TAG, "renameDBPath Rename Success: " + f2);
                    }
                }
            } else {
                filesRename(f,oldPathFileName,oldPathFileFail,newPathFileName);
            }
        }
    }

}
