/*
 * Drives a non-cancelable dialog that shows an FPGA update's progress and then swaps in a success,
 * reboot or failure panel. Views are bound only in onCreate, so the setters and result methods
 * need the dialog shown first. During an update the caller feeds setProgress and updateRetry, then
 * ends with updateSuccess or updateFailed. Each outcome reports to
 * DeviceConnActivity.fireBaseSavedData and to static Probe fields, and may append a line through
 * UpdateRecord. mProgress carries the last percentage into those reports until an outcome or retry
 * resets it.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.DeviceConnActivity;
import com.teltario.medical.ultrasound.leltekultrasound.UpdateRecord;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.bradatra.leltekultrasound.LelJNI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FPGAUdatingDialog extends Dialog {

    //Dialog
    private Activity mContext;
    private View view;

    //Widget
    public FPGAUpdateButton mUpdateButton;
    private NumberProgressBar mProgressBar;
    private TextView mTvCurrentFPGA ,mTvNewestFPGA;
    private TextView mTvRetry;
    private TextView mTvErrorInfo;

    //LinearLayout
    private LinearLayout mLayoutParent;
    private LinearLayout mLayoutUpdating,mLayoutUpdateSuccess,mLayoutUpdateReboot,mLayoutUpdatingFail;

    //Progress
    public int mProgress = 0;
    private int percentage = 0;

    /**
     * Appends one comma-separated line per finished update, but only while Probe.loopFPGAUpdateOn
     * is set.
     */
    private UpdateRecord record = new UpdateRecord();
    /**
     * Constructor
     */
    public FPGAUdatingDialog(Context context) {
        // Leaves mContext unset; onCreate inflates through the dialog's own inflater, so this
        // dialog can still be shown.
        super(context);
    }

    /**
     * Constructor
     */
    public FPGAUdatingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Constructor; the context must be an Activity
     */
    public FPGAUdatingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = (Activity) context;
        Log.d(LelJNI.DEBUG_TAG+"fpga_dialog","onCreate"+mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set dialog layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent, so the root's own layout params are dropped; setContentView
        // below supplies wrap_content in both directions instead.
        view = getLayoutInflater().inflate(R.layout.fpga_updating, null, false);
        Log.d(LelJNI.DEBUG_TAG+"_fpga_dialog","onCreate");
        //Load layout
        loadLayout();

        //Set content view
        setContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //Set Style
        setStyle();

        // Back press and outside touches cannot close the dialog; the only dismiss path set up
        // here is the button listener installed once a result panel has finished animating in.
        setCancelable(false);
        // Keeps the display awake for as long as this dialog's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Caches every view from the inflated layout; it must run after view is inflated and before
     * any setter touches these fields.
     */
    private void loadLayout() {
        mProgressBar = (NumberProgressBar) view.findViewById(R.id.dialog_updating_progressBar);
        mTvRetry = (TextView) view.findViewById(R.id.dialog_updating_retry);
        mTvCurrentFPGA = (TextView) view.findViewById(R.id.dialog_updating_current_fpga);
        mTvNewestFPGA = (TextView) view.findViewById(R.id.dialog_updating_newest_fpga);
        mUpdateButton = (FPGAUpdateButton) view.findViewById(R.id.dialog_updating_updateButton);
        mLayoutUpdating = (LinearLayout) view.findViewById(R.id.dialog_updating_updatingLayout);
        mLayoutUpdateSuccess = (LinearLayout) view.findViewById(R.id.dialog_updating_success_text_linearlayout);
        mLayoutUpdatingFail = (LinearLayout) view.findViewById(R.id.dialog_updating_fail_text_linearlayout);
        mLayoutUpdateReboot = (LinearLayout) view.findViewById(R.id.dialog_updating_reboot_text_linearlayout);
        mLayoutParent = (LinearLayout) view.findViewById(R.id.dialog_updating_parentLayout);
        mTvErrorInfo = (TextView) view.findViewById(R.id.dialog_updating_errorInfo);
    }

    private void setStyle() {
        //Transparent background and elevation of dialog
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        getWindow().setElevation(30);
    }

    public void setCurrentAndNewestFPGA(String current, String newest) {
        mTvCurrentFPGA.setText(current);
        mTvNewestFPGA.setText(newest);
    }

    /**
     * Expects a 0–100 percentage; the button takes a fraction, so 45 becomes 0.45f. The same value
     * is kept as the string Probe.rPercentage for the retry and failure texts.
     */
    public void setProgress(int progress) {
        Log.d(LelJNI.DEBUG_TAG+"_fpga_updating","progress="+progress);
        mUpdateButton.setPercentage(progress/100f);
        Probe.rPercentage = "" + progress;
        mProgress = progress;
    }

    public void setOnUpdateClickListener(View.OnClickListener listener) {
        mUpdateButton.setListener(listener);
    }

    public void updateSuccess() {

        // Reads mProgress before it is reset at the end of this method, so the report holds the
        // percentage reached.
        DeviceConnActivity.fireBaseSavedData.setSPIProgressPercentage(mProgress + " %");
        DeviceConnActivity.fireBaseSavedData.setUpgradeSuccess(true);
        DeviceConnActivity.fireBaseSavedData.RecordFireBaseInfo();

        // A new formatter on each call with a fixed English locale, giving text such as
        // "05/03/2024 14:07:09".
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        Probe.rUpdateEnd_Time = format.format(new Date());

        Probe.rResult = "Success";

        if (Probe.loopFPGAUpdateOn){
            // Field order is start time, SSID, current version, new version, retry 1, retry 2,
            // result, end time; the leading newline puts each record on its own line.
            record.writeToFile("\n" + Probe.rUpdateStart_Time + "," + Probe.rSSID + "," + Probe.rCurr_FPGA_Ver + ","
                    + Probe.rNew_FPGA_Ver + "," + Probe.rRetry1 + "," + Probe.rRetry2 + "," + Probe.rResult + "," +Probe.rUpdateEnd_Time );
        }

        // Static counters shared across dialogs, so totals accumulate over repeated updates in the
        // loop mode.
        Probe.updateCount++;
        Probe.updateSuccessCount++;

        mUpdateButton.animateButtonEnd(getContext().getString(R.string.fpga_upgrade_success), FPGAUpdateButton.mDefaultColorSuccess, false);

        Log.d(LelJNI.DEBUG_TAG+"_fpga_updating","成功");
        // After a 700 ms pause the progress panel fades and slides 50 px left over 300 ms; only
        // then are the other panels hidden and the success panel brought in from 50 px right.
        mLayoutUpdating.animate().alpha(0).translationX(-50).setDuration(300).setStartDelay(700).withEndAction(() -> {

            mLayoutUpdating.setVisibility(View.GONE);
            mLayoutUpdateReboot.setVisibility(View.GONE);
            mLayoutUpdatingFail.setVisibility(View.GONE);

            mLayoutUpdateSuccess.setTranslationX(50);
            mLayoutUpdateSuccess.setAlpha(0);

            mLayoutUpdateSuccess.setVisibility(View.VISIBLE);

            mLayoutUpdateSuccess.animate().alpha(1).translationX(0).setDuration(300).setStartDelay(150).withEndAction(() -> {
                // The dismiss listener is attached only after the second animation ends, so a tap
                // during the transition does not close the dialog.
                mUpdateButton.setOnClickListener(view -> dismiss());
            }).start();
        }).start();

        // Runs at once while the animations continue on their own; everything that needed the old
        // value has already read it.
        mProgress = 0;

    }

    /**
     * Error code -3000 selects the reboot panel; any other code selects the retry panel. There, -2
     * while not inProgress shows the contact-factory hint, and every other case, including -2
     * while inProgress, asks to reconnect.
     */
    public void updateFailed(int errorCode, boolean inProgress) {

        DeviceConnActivity.fireBaseSavedData.setSPIProgressPercentage(mProgress + " %");
        DeviceConnActivity.fireBaseSavedData.setUpgradeSuccess(false);
        DeviceConnActivity.fireBaseSavedData.setErrorCode(errorCode + "");
        DeviceConnActivity.fireBaseSavedData.RecordFireBaseInfo();

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        Probe.rUpdateEnd_Time = format.format(new Date());

        // With errorCode -5 and Probe.rPercentage "45" this gives "Fail (-5/ 45)".
        Probe.rResult = "Fail (" + errorCode + "/ " + Probe.rPercentage + ")";

        if (Probe.loopFPGAUpdateOn) {
            record.writeToFile("\n" + Probe.rUpdateStart_Time + "," + Probe.rSSID + "," + Probe.rCurr_FPGA_Ver + ","
                    + Probe.rNew_FPGA_Ver + "," + Probe.rRetry1 + "," + Probe.rRetry2 + "," + Probe.rResult + "," +Probe.rUpdateEnd_Time);
        }

        Probe.updateCount++;
        Probe.updateFailCount++;

        if(errorCode == -3000){
            mUpdateButton.animateButtonEnd(getContext().getString(R.string.fpga_upgrade_failed_pls_reboot), FPGAUpdateButton.mDefaultColorFail, false);
            // Same timing as the success path, but the progress panel slides right and the result
            // panel rises 50 px vertically instead of sliding sideways.
            mLayoutUpdating.animate().alpha(0).translationX(50).setDuration(300).setStartDelay(700).withEndAction(() -> {

                mLayoutUpdating.setVisibility(View.GONE);
                mLayoutUpdatingFail.setVisibility(View.GONE);
                mLayoutUpdateSuccess.setVisibility(View.GONE);

                mLayoutUpdateReboot.setTranslationY(50);
                mLayoutUpdateReboot.setAlpha(0);

                mLayoutUpdateReboot.setVisibility(View.VISIBLE);
                mLayoutUpdateReboot.animate().alpha(1).translationY(0).setDuration(300).setStartDelay(150).withEndAction(()->{
                    mUpdateButton.setOnClickListener(view-> dismiss());
                }).start();
            }).start();

        }
        else {
            mUpdateButton.animateButtonEnd(getContext().getString(R.string.fpga_upgrade_failed_pls_retry), FPGAUpdateButton.mDefaultColorFail, false);
            if (errorCode == -2 && !inProgress){
                mTvErrorInfo.setText(getContext().getString(R.string.fpga_contact_factory));
            }else {
                mTvErrorInfo.setText(getContext().getString(R.string.fpga_reconnect_to_upgrade_fpga));
            }
            Log.d(LelJNI.DEBUG_TAG+"_fpga_updating","失敗"+errorCode);
            // Same transition as the reboot branch, ending on the failure panel whose error text
            // was set just above.
            mLayoutUpdating.animate().alpha(0).translationX(50).setDuration(300).setStartDelay(700).withEndAction(() -> {

                mLayoutUpdating.setVisibility(View.GONE);
                mLayoutUpdateReboot.setVisibility(View.GONE);
                mLayoutUpdateSuccess.setVisibility(View.GONE);

                mLayoutUpdatingFail.setTranslationY(50);
                mLayoutUpdatingFail.setAlpha(0);

                mLayoutUpdatingFail.setVisibility(View.VISIBLE);
                mLayoutUpdatingFail.animate().alpha(1).translationY(0).setDuration(300).setStartDelay(150).withEndAction(()->{
                    mUpdateButton.setOnClickListener(view-> dismiss());
                }).start();
            }).start();
        }



        mProgress = 0;

    }

    /**
     * Shows text such as "<retry label> 2(-5)". Only attempts 1 and 2 are saved; a count of 3 or
     * more only updates the text.
     */
    public void updateRetry(int errorCode, int count) {
        mTvRetry.setVisibility(View.VISIBLE);
        mTvRetry.setText(getContext().getString(R.string.fpga_updating_retry) + " " + count + "(" + errorCode + ")");


        if (count == 1){
            DeviceConnActivity.fireBaseSavedData.setRetry1ErrorCode(errorCode + "");
            DeviceConnActivity.fireBaseSavedData.setRetry1Percentage(mProgress + " %");
            // Probe.rPercentage is not reset here, so it keeps the failed attempt's value until
            // the next setProgress call.
            Probe.rRetry1 = errorCode + "/ " + Probe.rPercentage;
        }
        else if (count == 2) {
            DeviceConnActivity.fireBaseSavedData.setRetry2ErrorCode(errorCode + "");
            DeviceConnActivity.fireBaseSavedData.setRetry2Percentage(mProgress + " %");
            Probe.rRetry2 = errorCode + "/ " + Probe.rPercentage;
        }

        // Resets mProgress so the next attempt's reports start from 0 rather than the failed
        // attempt's percentage.
        mProgress = 0;
        Log.d(LelJNI.DEBUG_TAG+"_fpga_updating","重試"+count);
    }
}
