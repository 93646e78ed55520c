/*
 * Runs one step of a probe FPGA update for DeviceConnActivity, whose fields hold all the state
 * shared between attempts, chiefly the retryFPGAUpdate counter. When the counter is zero it starts
 * fresh: it records probe info and builds a new BradatraUpdateFPGA. It then attaches callbacks
 * that each do their work on the UI thread, and starts the update, unless an earlier reboot or
 * success for the same probe calls for an alert instead. Counts of 1 and 2 reuse the existing
 * updater through retryUpdate. The failure callback raises the counter and then hands control back
 * to the activity's retry, retryUSB or USB button paths.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.AlertDialog;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.customview.FPGAUdatingDialog;
import com.teltario.medical.ultrasound.utils.IUpdate;
import com.teltario.medical.ultrasound.utils.BradatraUpdateFPGA;
import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.WifiControl;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps only a reference to the activity, so every flag it reads or writes lives on the activity
 * and outlasts this object.
 */
class FpgaUpdateTask implements Runnable {
    final DeviceConnActivity activity;
    FpgaUpdateTask(final DeviceConnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any count of 1000 or more is folded back to 0, which sends this run down the fresh-start
        // branch below.
        if (activity.retryFPGAUpdate >= 1000) {
            activity.retryFPGAUpdate = 0;
        }
        if (activity.retryFPGAUpdate == 0) {
            // set the auto set good channel to false during the update
            Probe.autoSetGoodChannelMaster = false;
            // The start time is stamped in day/month/year form with an English locale, so its text
            // does not depend on the device locale.
            Probe.rUpdateStart_Time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
            activity.RecordProbeInfo();
            // A BradatraUpdateFPGA is created only here, and the retry branch reuses it. A retry
            // therefore needs an earlier fresh start.
            activity.updateFPGA = new BradatraUpdateFPGA(activity, DeviceConnActivity.uniqueProbe);

            // Each callback below wraps its work in runOnUiThread, so activity fields, views and
            // toasts are changed on the UI thread whatever thread the updater calls from.
            activity.updateFPGA.setUpdateCallback(new IUpdate.Callback() {

                @Override
                public void upgradeSuccess(FPGAUdatingDialog fpgaUpdating) {
                    activity.runOnUiThread(() -> {
                        // The success flag and the SSID saved here are what the fresh-start branch
                        // compares later to decide between an alert and a new update.
                        activity.FPGAUpdateSuccess = true;
                        activity.successProbeName = Probe.retrySSID;
                        Log.d(activity.getString(R.string.log_tag), "onInitializedFpgaUpdate  successProbeName:" + activity.successProbeName);
                        activity.FPGAfinishReset();

                        activity.showToast(activity.getString(R.string.fpga_update_success) + "," + activity.getString(R.string.fpga_reboot_probe));


                        // Clearing the counter makes the next run of this task take the
                        // fresh-start branch.
                        activity.retryFPGAUpdate = 0;
                        // Wi-Fi is dropped on success only when versionQ is set and loop mode is
                        // off; in loop mode the link is kept and autoClick is triggered below.
                        if (activity.versionQ && !Probe.loopFPGAUpdateOn) {
                            WifiControl.wifiDisconnect(activity);
                        }

                        fpgaUpdating.updateSuccess();
                        if (Probe.loopFPGAUpdateOn) {
                            activity.updateFPGA.autoClick();

                        }
                    });
                }

                @Override
                public void upgradeFailed(int errorCode, FPGAUdatingDialog fpgaUpdating) {
                    activity.runOnUiThread(() -> {
                        // This code takes its own path: the probe's SSID and its current FPGA
                        // revision in hex are saved, and the counter is cleared. The next fresh
                        // start can then compare that revision and either block with an alert or
                        // update again.
                        if (errorCode == -3000) {
                            activity.FPGAUpdateReboot = true;
                            activity.rebootProbeName = Probe.retrySSID;
                            activity.rebootProbeFPFAVersion = Integer.toHexString(DeviceConnActivity.uniqueProbe.LelFpgaSpiCurrentFPGARev());
                            activity.retryFPGAUpdate = 0;
                            activity.FPGAfinishReset();

                            Log.d(activity.getString(R.string.log_tag), "upgradeReboot  errorCode:" + errorCode + "," + activity.rebootProbeFPFAVersion);
                            fpgaUpdating.updateFailed(errorCode, true);



                            if (activity.versionQ && !Probe.loopFPGAUpdateOn) {
                                WifiControl.wifiDisconnect(activity);
                            }
                            // Returning here skips the retry counting below.
                            return;
                        }


                        // The count stops at 3, so three failures in a row reach the give-up
                        // branch. Traced: a fresh start fails and the count goes 0→1; two retries
                        // fail and it goes to 2, then 3.
                        if (activity.retryFPGAUpdate < 3) {
                            activity.retryFPGAUpdate++;
                        }
                        Log.d(activity.getString(R.string.log_tag), "upgradeFailed  errorCode:" + errorCode + "," + activity.retryFPGAUpdate + "," + DeviceConnActivity.usbMode);
                        activity.FPGAfinishReset();
                        activity.showToast(activity.getString(R.string.fpga_upgrade_fail_with_errorcode) + errorCode);
                        if (activity.retryFPGAUpdate < 3) {
                            fpgaUpdating.updateRetry(errorCode, activity.retryFPGAUpdate);
                            if (!DeviceConnActivity.usbMode) {
                                activity.showToast(activity.getString(R.string.fpga_upgrade_failed_retry));
                                activity.retry();
                            } else {
                                // In USB mode the retry waits 3000 ms, then reads usbMode again
                                // before acting: if it is still on, the USB button is clicked; if
                                // not, the retry-failed alert is shown.
                                activity.mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Log.d(activity.getString(R.string.log_tag) + " retryUSB", "" + DeviceConnActivity.usbMode);
                                        if (DeviceConnActivity.usbMode) {
                                            activity.showToast(activity.getString(R.string.fpga_upgrade_failed_retry));
                                            activity.usbButton.performClick();
                                        } else {
                                            // show upgrade fail alert
                                            activity.showAllertFPGARetryFail(fpgaUpdating, errorCode, activity.getString(R.string.fpga_upgrade_retry_failed_title), activity.getString(R.string.fpga_upgrade_retry_failed_msg));
                                            return;
                                        }
                                    }
                                }, 3000);
                            }
                        } else if (activity.retryFPGAUpdate >= 3) {
                            // Clearing the count matters: left at 3 it would match neither branch
                            // of run, since it is not 0 and not below 3, and the task would do
                            // nothing.
                            activity.retryFPGAUpdate = 0;

                            activity.showAllertFPGARetryFail(fpgaUpdating, errorCode, activity.getString(R.string.fpga_upgrade_retry_failed_title), activity.getString(R.string.fpga_upgrade_retry_failed_msg));

                            if (Probe.loopFPGAUpdateOn) {
                                activity.updateFPGA.autoClick();
                            }
                        }
                    });
                }


                @Override
                public void upgradeFailedChargeOrTrigger() {
                    activity.runOnUiThread(() -> {
                        activity.FPGAfinishReset();
                        if (activity.versionQ && !Probe.loopFPGAUpdateOn) {
                            WifiControl.wifiDisconnect(activity);
                        }
                    });
                }

                @Override
                public void doNotUpgrade() {
                    activity.runOnUiThread(() -> {
                        Probe.setDoNotFPGAUpgrade(true);
                        activity.FPGAfinishReset();
                        activity.skipFPGAUpdate = true;
                        if (!DeviceConnActivity.usbMode) {
                            activity.retry();
                        } else {
                            activity.retryUSB();
                        }
                    });
                }

                @Override
                public void upgradeFin() {
                    activity.runOnUiThread(() -> {
                        // The tallies come from Probe statics and are shown before retry or
                        // retryUSB is called; the record list is cleared last.
                        activity.update_testCnt.setText("Upgrade Count: " + Probe.updateCount);
                        activity.update_success.setText("Upgrade Success: " + Probe.updateSuccessCount);
                        activity.update_fail.setText("Upgrade Fail: " + Probe.updateFailCount);
                        if (!DeviceConnActivity.usbMode) {
                            activity.retry();
                        } else {
                            activity.retryUSB();
                        }
                        //clean the fpga update record list
                        activity.cleanFPGAUpgradeRecordItem();
                    });

                }
            });

            Log.d(activity.getString(R.string.log_tag), "onInitializedFpgaUpdate " + DeviceConnActivity.uniqueProbe.LelFpgaSpiCheckGoldenLoaded());
            // Cancels any pending QR loading timeout and hides the progress dialog before an alert
            // is shown or the update starts.
            if (activity.QRLoadingTimeOut != null)
                activity.mHandler.removeCallbacks(activity.QRLoadingTimeOut);
            activity.setProgressDlgVisibility(false);
            // A saved reboot blocks the update only for the same SSID whose current revision still
            // equals the one saved at failure. A different probe or a changed revision clears the
            // flag and runs update(true).
            if (activity.FPGAUpdateReboot) {
                if (activity.rebootProbeName.equals(Probe.retrySSID)) {
                    if (Integer.toHexString(DeviceConnActivity.uniqueProbe.LelFpgaSpiCurrentFPGARev()).equals(activity.rebootProbeFPFAVersion)) {
                        //leave the fpga update unfinished, wait for a new fpga update
                        new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setMessage(activity.getString(R.string.fpga_upgrade_alert_reboot_only))
                                .setPositiveButton(activity.getString(R.string.alert_ok), null)
                                .create().show();
                        activity.FPGAfinishReset();
                    } else {
                        activity.FPGAUpdateReboot = false;
                        activity.updateFPGA.update(true);
                    }
                } else {
                    activity.FPGAUpdateReboot = false;
                    activity.updateFPGA.update(true);
                }
            } else if (activity.FPGAUpdateSuccess && !Probe.loopFPGAUpdateOn) {
                if (activity.successProbeName.equals(Probe.retrySSID)) {
                    if (!Integer.toHexString(DeviceConnActivity.uniqueProbe.LelFpgaSpiCurrentFPGARev()).equals(Integer.toHexString(DeviceConnActivity.uniqueProbe.LelFpgaSpiUpdateFPGARev()))) {
                        //leave the fpga update unfinished, wait for a new fpga update
                        new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setMessage(activity.getString(R.string.fpga_upgrade_alert_reboot))
                                .setPositiveButton(activity.getString(R.string.alert_ok), null)
                                .create().show();
                        activity.FPGAfinishReset();
                    } else {
                        activity.FPGAUpdateSuccess = false;
                        activity.updateFPGA.update(true);
                    }
                } else {
                    activity.FPGAUpdateSuccess = false;
                    activity.updateFPGA.update(true);
                }
            } else {
                // With no saved reboot or pending success the update starts directly.
                activity.updateFPGA.update(true);
            }
        }else{// retry
            // Only counts 1 and 2 reach retryUpdate; the progress dialog is hidden first.
            if (activity.retryFPGAUpdate < 3) {
                activity.setProgressDlgVisibility(false);
                activity.updateFPGA.retryUpdate();
            }
        }
    }
}
