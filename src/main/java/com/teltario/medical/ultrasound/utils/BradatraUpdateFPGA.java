/*
 * Drives a probe FPGA image update from the UI. update asks the user to confirm, unless
 * Probe.loopFPGAUpdateOn is set. prepareUpdate then checks the golden image and battery, records
 * versions and start time, and opens a progress dialog whose update button triggers the probe. A
 * trigger code of 0 starts a background thread that polls progress and reports through the
 * registered IUpdate.Callback; a nonzero code marks the dialog failed and shows a toast. All
 * fields are static, so the context, probe, callback and dialog are shared by every instance, and
 * the last constructor call wins. In loop mode, delayed clicks on the dialog's update button,
 * posted to a main-looper Handler, replace user taps.
 */
package com.teltario.medical.ultrasound.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.DeviceConnActivity;
import com.teltario.medical.ultrasound.leltekultrasound.customview.FPGAUdatingDialog;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.bradatra.leltekultrasound.LelJNI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BradatraUpdateFPGA implements IUpdate {
    /**
     * Set by the constructor; showUpdateFPGADialog casts it to Activity, so it must be one.
     */
    private static Context mContext;
    private static IUpdate.Callback mCallback;
    private static Toast mToast;
    /**
     * Created by prepareUpdate or the charge alert; retryUpdate, updateFailed and autoClick
     * dereference it, so one of those must have run first.
     */
    private static FPGAUdatingDialog dialogUpdating;
    private static Probe uniqueProbe;
    /**
     * Bound to the main looper: progress updates from the polling thread and every delayed
     * auto-click run through it.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Negative trigger results. Only GOLDEN_NOT_READY gets its own message in
     * triggerUpgradeFailed; the others get the generic text with the code appended.
     */
    public static final int ERROR_CODE_TRIGGER_FLASH_NOT_VALID = -1;
    public static final int ERROR_CODE_TRIGGER_GOLDEN_NOT_READY = -2;
    public static final int ERROR_CODE_TRIGGER_FPGA_ALREADY_OPEN = -3;
    public static final int ERROR_CODE_TRIGGER_TASK_TIMEOUT = -4;
    public static final int ERROR_CODE_TRIGGER_RECV_TIMEOUT = -5;
    public static final int ERROR_CODE_TRIGGER_RECV_TIMEOUT2 = -6;
    public static final int ERROR_CODE_TRIGGER_TASK_TIMEOUT2 = -7;

    public BradatraUpdateFPGA(Context context, Probe probe) {
        mContext = context;
        uniqueProbe = probe;
    }

    @Override
    public boolean dialogUpdatingIsShowing() {
        if (dialogUpdating != null) {
            return dialogUpdating.isShowing();
        } else {
            return false;
        }
    }

    @Override
    public void update(boolean isUpgrade) {
        if (!Probe.loopFPGAUpdateOn) {
            showUpdateFPGADialog(mContext, (dialog, which) -> {
                // The static flag is read again at click time, so its value when Start is pressed
                // decides whether the dialog is dismissed.
                if (!Probe.loopFPGAUpdateOn)
                    dialog.dismiss();
                prepareUpdate();
            }, isUpgrade);
        } else
            prepareUpdate();
        if (Probe.loopFPGAUpdateOn) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogUpdating.mUpdateButton.performClick();
                }
            }, 2000);
        }

    }

    private void prepareUpdate() {
        // A loaded golden image skips the battery check. Otherwise a failed check shows the charge
        // alert and returns here, leaving the next step to that alert's buttons.
        boolean isGolden = uniqueProbe.LelFpgaSpiCheckGoldenLoaded();
        Log.d(LelJNI.DEBUG_TAG+"_fpga_golden",""+isGolden);
        if (!isGolden && !checkUpdateCondition()) return;
        // The start time is formatted day/month/year with a 24-hour clock in the English locale
        // and stored in the shared session data.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        long unixTime = System.currentTimeMillis();
        String date = sdf.format(new Date(unixTime));
        DeviceConnActivity.fireBaseSavedData.setStartTime(date);

        // Revisions become lowercase hex without padding (0x1A3 becomes "1a3") and go to both the
        // session data and Probe's static fields.
        String rCurr_Ver = Integer.toHexString(uniqueProbe.LelFpgaSpiCurrentFPGARev());
        String rNew_Ver = Integer.toHexString(uniqueProbe.LelFpgaSpiUpdateFPGARev());

        DeviceConnActivity.fireBaseSavedData.setCurrFPGAVer(rCurr_Ver);
        DeviceConnActivity.fireBaseSavedData.setUpdateFPGAVer(rNew_Ver);
        Probe.rCurr_FPGA_Ver = rCurr_Ver;
        Probe.rNew_FPGA_Ver = rNew_Ver;

        dialogUpdating = (FPGAUdatingDialog) showUpdatingDialog(mContext);
        dialogUpdating.setCurrentAndNewestFPGA(rCurr_Ver, rNew_Ver);

        // A click triggers the probe: 0 starts progress polling, and any other value is handled as
        // a trigger failure on this same dialog.
        dialogUpdating.setOnUpdateClickListener(view -> {
            int triggerCode = triggerFpgaUpgrade();
            if (triggerCode == 0)
                triggerUpgradeSuccess(dialogUpdating);
            else
                triggerUpgradeFailed(triggerCode, dialogUpdating);
        });
        // Outside loop mode, the update starts by itself 200 ms after the dialog opens; in loop
        // mode, update() schedules its own 2 s click instead.
        if (!Probe.loopFPGAUpdateOn) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogUpdating.mUpdateButton.performClick();
                }
            }, 200);
        }
    }

    @Override
    public void retryUpdate() {
        int triggerCode = triggerFpgaUpgrade();
        if (triggerCode == 0)
            triggerUpgradeSuccess(dialogUpdating);
        else
            triggerUpgradeFailed(triggerCode, dialogUpdating);
    }

    @Override
    public void setUpdateCallback(IUpdate.Callback callback) {
        mCallback = callback;
    }


    private boolean checkUpdateCondition() {
        // On failure, shows a two-line charge alert; that alert's OK button then decides whether
        // the update goes on.
        Log.d(LelJNI.DEBUG_TAG+" checkUpdateCondition:", ""+checkProbeBattery());
        if (checkProbeBattery())
            return true;
        else
            showAlert("1. " + mContext.getString(R.string.fpga_please_charge_to_update) + "\n" +
                    "2. " + mContext.getString(R.string.fpga_please_charge_to_update2), mContext);
        return false;
    }

    private boolean checkProbeBattery() {
        // Passes when the level exceeds 100 or the raw reading is at least 21570. For example,
        // level 80 with raw 21600 passes, and level 80 with raw 21000 fails. Each call also writes
        // battery and temperature into the session data.
        int batteryLevel = uniqueProbe.checkBatteryCurrentLevel();
        int batteryRaw = Integer.valueOf(LelJNI.LelGetBurninigVbat());
        DeviceConnActivity.fireBaseSavedData.setBatteryLife(batteryLevel + " %");
        DeviceConnActivity.fireBaseSavedData.setTemperature(uniqueProbe.checkCurrentTemperature() + " °C");
        Log.d(LelJNI.DEBUG_TAG, " fpga_updating从底层获取到电池电量:" + batteryLevel + ", batteryRaw=" + batteryRaw);
        return (batteryLevel > 100 || batteryRaw >= 21570);
    }

    public static int triggerFpgaUpgrade() {
        // Callers treat 0 as accepted and every other value as a failure code.
        int errCode = uniqueProbe.LelFpgaSpiTrigger();
        return errCode;
    }

    public static void triggerUpgradeSuccess(FPGAUdatingDialog dialogUpdating) {
        // Runs on a new thread because the loop blocks until the probe leaves 0..99, sleeping 1 ms
        // between reads; each in-range reading is posted to the dialog on the main thread.
        new Thread(() -> {
            int FPGA_Progress;
            // Poll until the progress leaves the 0..99 range; 100 means done, anything else is an error code
            while (true) {
                int Progress = uniqueProbe.LelFpgaSpiProgress();
                if (Progress >= 0 && Progress < 100) {
                    mHandler.post(() -> dialogUpdating.setProgress(Progress));
                    try {
                        Thread.currentThread().sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    FPGA_Progress = Progress;
                    break;
                }
            }

            // 100 reports success; any other out-of-range value, e.g. -3, is passed to
            // upgradeFailed as the error code. Both callbacks run on this worker thread, not the
            // main thread.
            if (FPGA_Progress == 100) {
                // Set directly because a reading of 100 exits the loop without being posted
                // through setProgress.
                dialogUpdating.mProgress = 100;
                if (mCallback != null)
                    mCallback.upgradeSuccess(dialogUpdating);
            } else {
                if (mCallback != null)
                    mCallback.upgradeFailed(FPGA_Progress, dialogUpdating);
            }
        }).start();
    }

    public static void triggerUpgradeFailed(int errorCode, FPGAUdatingDialog dialogUpdating) {
        // The false flag distinguishes this trigger failure from the disconnect path, which passes
        // true.
        dialogUpdating.updateFailed(errorCode, false);
        if (errorCode == ERROR_CODE_TRIGGER_GOLDEN_NOT_READY)
            showToast(mContext, mContext.getString(R.string.fpga_image_can_not_be_updated));
        else
            showToast(mContext, mContext.getString(R.string.fpga_upgrade_fail_with_errorcode) + errorCode);
        if (mCallback != null)
            mCallback.upgradeFailedChargeOrTrigger();
        // In loop mode, the update button is clicked again after 2 s to retry, followed by
        // upgradeFin.
        if (Probe.loopFPGAUpdateOn) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogUpdating.mUpdateButton.performClick();
                    mCallback.upgradeFin();
                }
            }, 2000);
        }

    }


    public static void updateSuccess(FPGAUdatingDialog dialogUpdating) {
        // Puts the dialog in its success state and shows a toast asking the user to reboot the
        // probe.
        dialogUpdating.updateSuccess();
        showToast(mContext, mContext.getString(R.string.fpga_update_success) + "," + mContext.getString(R.string.fpga_reboot_probe));
    }

    @Override
    public void updateFailed() {
        showAlertConnRetryFail(mContext.getString(R.string.warning), mContext.getString(R.string.fpga_upgrade_disconnect_failed), mContext);
        if (Probe.loopFPGAUpdateOn) {
            autoClick();
        }
    }

    /**
     * Takes an explicit code, marks the dialog failed with the flag true, and shows that code in a
     * toast.
     */
    public static void updateFailed(int errorCode, FPGAUdatingDialog dialogUpdating) {

        dialogUpdating.updateFailed(errorCode, true);

        showToast(mContext, mContext.getString(R.string.fpga_upgrade_fail_with_errorcode) + errorCode);
    }

    private static void showToast(Context context, String msg) {
        CommonUtils.showToast(context, msg,Toast.LENGTH_SHORT);
    }

    public void showUpdateFPGADialog(Context context, DialogInterface.OnClickListener dialogListener, boolean isUpgrade) {
        // Posted to the main thread and dropped if the Activity is already destroyed. When
        // isUpgrade is true there is no Skip button, so the only choice is to start.
        mHandler.post(() -> {
            if (((Activity) context).isDestroyed())
                return;

            if (isUpgrade)
                new AlertDialog.Builder(context).setCancelable(false)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.fpga_message_tip_update_fpga).setPositiveButton(R.string.fpga_upgrade_start, dialogListener).show();
            else
                new AlertDialog.Builder(context).setCancelable(false)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.fpga_message_tip_update_fpga)
                        .setPositiveButton(R.string.fpga_upgrade_start, dialogListener)
                        .setNegativeButton(R.string.fpga_upgrade_skip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (mCallback != null) {
                                    Log.d(LelJNI.DEBUG_TAG+"_fpga_updating", "doNotUpgrade");
                                    mCallback.doNotUpgrade();
                                }
                            }
                        })
                        .show();
        });

    }

    public Dialog showUpdatingDialog(Context context) {
        // Returned as Dialog, so callers cast back to FPGAUdatingDialog to reach its update button
        // and progress.
        FPGAUdatingDialog dialog = new FPGAUdatingDialog(context, false, null);
        dialog.show();

        return dialog;
    }

    /**
     * Charge alert. OK checks the battery again and, if it passes, opens the progress dialog.
     * Unlike prepareUpdate, this path keeps the versions for the update record only; the start
     * time and the session data's versions are not recorded.
     */
    private void showAlert(String msg, Context context) {
        new android.app.AlertDialog.Builder(context).
                setMessage(msg).
                setCancelable(false).
                setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The battery is read again when OK is pressed; a second failure
                                // only notifies upgradeFailedChargeOrTrigger and opens no progress
                                // dialog.
                                if (checkProbeBattery()) {
                                    Probe.rCurr_FPGA_Ver = Integer.toHexString(uniqueProbe.LelFpgaSpiCurrentFPGARev());
                                    Probe.rNew_FPGA_Ver = Integer.toHexString(uniqueProbe.LelFpgaSpiUpdateFPGARev());
                                    dialogUpdating = (FPGAUdatingDialog) showUpdatingDialog(mContext);
                                    dialogUpdating.setCurrentAndNewestFPGA(Integer.toHexString(uniqueProbe.LelFpgaSpiCurrentFPGARev()),
                                            Integer.toHexString(uniqueProbe.LelFpgaSpiUpdateFPGARev()));
                                    dialogUpdating.setOnUpdateClickListener(view -> {
                                        int triggerCode = triggerFpgaUpgrade();
                                        if (triggerCode == 0)
                                            triggerUpgradeSuccess(dialogUpdating);
                                        else
                                            triggerUpgradeFailed(triggerCode, dialogUpdating);
                                    });
                                    if (!Probe.loopFPGAUpdateOn) {
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogUpdating.mUpdateButton.performClick();
                                            }
                                        }, 200);
                                    }
                                } else if (mCallback != null) {
                                    mCallback.upgradeFailedChargeOrTrigger();
                                }
                            }
                        }).
                setNegativeButton(R.string.fpga_upgrade_battery_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.doNotUpgrade();
                        }
                    }
                }).
                create().show();

    }

    void showAlertConnRetryFail(String title, String msg, Context context) {
        // The title is a centered, white-on-black TextView. In loop mode no alert appears and the
        // dialog is marked failed with -9999 at once; otherwise this happens when OK is pressed.
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(16);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.BLACK);
        if (!Probe.loopFPGAUpdateOn) {
            new android.app.AlertDialog.Builder(context)
                    .setCustomTitle(textView)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogUpdating.updateFailed(-9999, true);
                        }
                    }).create().show();
        } else {
            dialogUpdating.updateFailed(-9999, true);
        }


    }

    @Override
    public void autoClick() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogUpdating.mUpdateButton.performClick();
                mCallback.upgradeFin();
            }
        }, 2000);
    }

    /**
     * The probe reported the update done (ON_INITIALIZED_FPGA_SPI_TRIGGER). Nothing is left to do
     * here: the success is shown once, by Callback.upgradeSuccess when the progress reads 100.
     */
    @Override
    public void updateFinished() {
    }

}
