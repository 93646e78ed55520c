/*
 * Records the screen to an MP4 in the app's "video" folder, naming the file after the current
 * patient. At construction it picks a device AVC encoder and may lower the capture height to what
 * that encoder supports at 1920 wide. startRecordScreen works as a toggle: with no recorder it
 * asks the host for a MediaProjection, or reuses one it already holds, then builds a virtual
 * display and a ScreenRecorder; with a recorder running it stops it. The host learns of starts and
 * stops through screenRecordStatusChanged. Recording stops on its own after three minutes. The
 * projection and virtual display are kept and reused across recordings.
 */
package com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Range;
import android.widget.Toast;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.CaptureScreenService;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientModel;
import com.teltario.medical.ultrasound.utils.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScreenRecordUtils {
    public static final int REQUEST_PERMISSIONS = 1024;
    public static final int REQUEST_MEDIA_PROJECTION = 1025;

    private Context mContext;
    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    private RequestScreenRecordUtilCallback screenRecordUtilCallback;

    private ScreenRecorder screenRecorder;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Capture size used for every VideoEncodeConfig; SupportEncoder may lower defHeight, but
     * defWidth is never changed.
     */
    private int defWidth = 1920;
    private int defHeight = 1080;
    /**
     * Holds the first AVC encoder found whose name lacks "google", or null if there is none; it is
     * passed on as the codec name.
     */
    public String encoderName = null;

    /**
     * True when write-storage permission was held as recording started; startCapturing then picks
     * generalAndroidRecord, which checks the permission again.
     */
    private boolean general = true;
    private String dirName;

    public boolean isRecording = false;
    /**
     * Both paths store a projection and then start capturing with the current general flag: result
     * builds the projection from the activity result, and resultQ takes the one held in
     * CaptureScreenService's static field.
     */
    private RequestMediaProjectionCallback mediaProjectionCallback = new ScreenRecordUtils.RequestMediaProjectionCallback() {
        @Override
        public void result(int resultCode, Intent data) {
            mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            startCapturing(general);
        }

        @Override
        public void resultQ(int resultCode, Intent data) {
            mMediaProjection = CaptureScreenService.mMediaProjection;
            startCapturing(general);
        }
    };

    /**
     * Implemented by the host; when no projection is held, capture begins only after the host
     * answers requestMediaProjection by calling result or resultQ on the callback it was given.
     */
    public interface RequestScreenRecordUtilCallback {
        void requestPermissions(String[] permissions, int requestCode, Intent permData, ScreenRecordUtils.RequestMediaProjectionCallback callback);
        boolean shouldShowRequestPermissionRationale(String permission);
        void requestMediaProjection(Intent intent, RequestMediaProjectionCallback callback);
        void screenRecordStatusChanged(boolean isRecording, String savePath);
    }

    public interface RequestMediaProjectionCallback {
        void result (int resultCode, Intent data);
        void resultQ(int resultCode, Intent data);
    }

    // Constructor
    public ScreenRecordUtils(Context context, RequestScreenRecordUtilCallback callback) {
        mContext = context;
        mMediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        screenRecordUtilCallback = callback;

        {
            // The encoder scan runs here so that encoderName and defHeight are fixed before any
            // recording builds its config.
            encoderName = null;
            SupportEncoder();
        }
    }

    /**
     * Scans every codec and skips decoders; once encoderName is set, every later type is skipped,
     * so the first match wins. The "google" test is case-sensitive. At width 1920, if the
     * encoder's height range stops at 720, then 1080 falls outside it and defHeight becomes 720; a
     * range that reaches 1080 leaves it as it is.
     */
    private void SupportEncoder() {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);

        for (MediaCodecInfo info : list.getCodecInfos()) {
            if(!info.isEncoder()){
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if(encoderName != null)
                    continue;
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if(info.getName().indexOf("google") == -1){
                        encoderName = info.getName();
                        //Limit max size
                        Range<Integer> heighRange = codecCapabilities.getVideoCapabilities().getSupportedHeightsFor(defWidth);
                        if (!heighRange.contains(defHeight))
                            defHeight = heighRange.getUpper();
                    }

                }
            }
        }
    }

    /**
     * If a recorder exists, this call stops it. Otherwise, with the permission defHeight and
     * general=true are used; without it, API 23 and above still record with general=false, while
     * older versions only show a toast.
     */
    public void startRecordScreen(String dirName) {
        this.dirName = dirName;
        if(screenRecorder != null) {
            stopRecordAndSave();
        }else{
            if (hasScreenRecordPermissions(mContext)) {
                general = true;
                // The projection is asked for only once; later recordings reuse the stored one.
                if(mMediaProjection==null) {
                    screenRecordUtilCallback.requestMediaProjection(mMediaProjectionManager.createScreenCaptureIntent(), mediaProjectionCallback);
                }else{
                    startCapturing(general);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    general = false;
                    if(mMediaProjection==null) {
                        screenRecordUtilCallback.requestMediaProjection(mMediaProjectionManager.createScreenCaptureIntent(), mediaProjectionCallback);
                    }else{
                        startCapturing(general);
                    }
                }else{
                    CommonUtils.showToast(mContext, "No permission to write sd card", Toast.LENGTH_SHORT);                }
            }
        }
    }

    /**
     * Reset in onStart; onRecording measures elapsed wall-clock time from it.
     */
    Date startTime = new Date();
    /**
     * Returns null while no projection is held. The first call creates the display at density 1
     * with no surface; later calls reuse it and resize it only when the config's size differs from
     * the display's current size.
     */
    private VirtualDisplay getVirtualDisplay(VideoEncodeConfig config) {
        if(mMediaProjection==null)
            return null;

        if (mVirtualDisplay == null) {
            // Android 14 refuses a virtual display to a projection that has no callback.
            mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                    "ScreenRecorder-display0",
                    config.width,
                    config.height,
                    1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    null,
                    null,
                    null);
        } else {
            // resize if size is changed
            final Point point = new Point();
            mVirtualDisplay.getDisplay().getSize(point);
            if (point.x != config.width || point.y != config.height) {
                mVirtualDisplay.resize(config.width, config.height, 1);
            }
        }
        return mVirtualDisplay;
    }

    private void startCapturing(boolean general) {
        // (int) (8.5 * 1000 * 1000) evaluates to 8,500,000; no audio config is ever used, so
        // recordings are video only.
        final VideoEncodeConfig video = new VideoEncodeConfig(defWidth, defHeight, (int) (8.5 * 1000 * 1000), 30, 1, encoderName, MediaFormat.MIMETYPE_VIDEO_AVC, null);
        PatientInfo patientInfo = new PatientInfo(mContext.getApplicationContext());
        PatientModel patient = patientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
        File file_dir = new File(mContext.getFilesDir(), "video");
        // mkdir creates only the last level, which is enough because getFilesDir already exists.
        if (!file_dir.exists()) file_dir.mkdir();
        String fullName = patient.get_lastName()+"_"+patient.get_firstName()+"_"+patient.get_middleName();
        if ( fullName.length() <=1 ) fullName = mContext.getString(R.string.full_name);

        String dateString = getDHMS(Calendar.getInstance().getTime());
        // Produces <MRN>_<last>_<first>_<middle>_<yyyyMMdd_HHmmss>.mp4, with spaces in the name
        // part turned into underscores.
        final String filePath = file_dir.getPath()+"/"+(patient.get_MRN() + "_" + fullName + "_" + dateString).replace(" ", "_")+".mp4";
        final File file = new File(filePath);
        final AudioEncodeConfig audio = null;
        screenRecorder = new ScreenRecorder(video, audio, getVirtualDisplay(video), filePath);
        // Each callback keeps this recorder, so a late event from an old recording cannot stop or
        // clear a newer one.
        final ScreenRecorder recorder = screenRecorder;
        screenRecorder.setCallback(new ScreenRecorder.Callback() {
            @Override
            public void onStop(Throwable error) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This clears the recorder only if it is still the current one; on error
                        // the partial file is deleted and the host gets a null path, otherwise it
                        // gets the file's path.
                        if (screenRecorder == recorder) stopRecord();
                        String savedPath = null;
                        if(error != null){
                            file.delete();
                            error.printStackTrace();
                        } else {
                            savedPath = file.getAbsolutePath();
                            CommonUtils.showToast(mContext, mContext.getString(R.string.video_saved), Toast.LENGTH_SHORT);
                        }
                        isRecording = false;
                        screenRecordUtilCallback.screenRecordStatusChanged(isRecording, savedPath);
                    }
                });
            }

            @Override
            public void onStart() {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                // Runs outside the runOnUiThread post, so the host is notified on whichever thread
                // calls onStart.
                String savedPath = file.getAbsolutePath();
                isRecording = true;
                screenRecordUtilCallback.screenRecordStatusChanged(isRecording, savedPath);
                startTime = new Date();
            }

            @Override
            public void onRecording(final long presentationTimeUs) {
                isRecording = true;
                Date now = new Date();
                // The long millisecond difference is cast to int before being divided: 179,999 ms
                // gives 179 and recording goes on, while 180,000 ms gives 180 and stops it.
                // presentationTimeUs is not used.
                int totalSec = (int)(now.getTime() - startTime.getTime())/1000;
                int timeLimit = 3 * 60; //Recording 3 minutes
                // Stops once the elapsed time reaches 180 seconds (3 × 60).
                if(totalSec >= timeLimit && screenRecorder == recorder){
                    stopRecordAndSave();
                }
            }
        });

        // The general path checks the permission again and cancels if it is gone; the other path
        // starts without checking.
        if(general){
            generalAndroidRecord();
        }else{
            nonGeneralAndroidRecord();
        }
    }

    private String getDHMS(Date time) {
        // An English locale keeps the digits ASCII, since the result goes into the file name.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String strTime = timeFormat.format(time);
        return strTime;
    }

    private void generalAndroidRecord(){
        if(hasScreenRecordPermissions(mContext)){
            startRecord();
        }else{
            cancelRecord();
        }
    }

    private void nonGeneralAndroidRecord(){
        startRecord();
    }

    /**
     * Does nothing when startCapturing has not built a recorder.
     */
    private void startRecord(){
        if(screenRecorder == null){
            return;
        }
        screenRecorder.start();
    }

    /**
     * quit only asks the recorder to end; saving the file and notifying the host happen later, in
     * onStop.
     */
    private void stopRecord(){
        if(screenRecorder != null){
            screenRecorder.quit();
        }
        screenRecorder = null;
    }

    private void cancelRecord(){
        if(screenRecorder == null){
            return;
        }
        CommonUtils.showToast(mContext, "Permission denied! Screen recorder is cancel", Toast.LENGTH_SHORT);
        // The partial file is only marked for deletion when the process exits, not deleted now.
        new File(screenRecorder.getSavedPath()).deleteOnExit();
        stopRecord();
    }

    /**
     * Same as stopRecord; the toast, the saved path and the status change come from the recorder's
     * onStop callback.
     */
    public void stopRecordAndSave() {
        stopRecord();
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, even though files go to app-internal storage.
     */
    public static boolean hasScreenRecordPermissions(Context context){
        int result = context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

}
