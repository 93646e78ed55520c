/*
 * Declares an update controller, which can be queried, started, failed, retried and finished, and
 * a Callback through which it reports the outcome of the update.
 */
package com.teltario.medical.ultrasound.utils;

import com.teltario.medical.ultrasound.leltekultrasound.customview.FPGAUdatingDialog;

public interface IUpdate {
    boolean dialogUpdatingIsShowing();

    void setUpdateCallback(IUpdate.Callback callback);

    void update(boolean flag);

    void updateFailed();

    void retryUpdate();

    void autoClick();

    void updateFinished();

    /**
     * The failure and success callbacks receive the updating dialog; the other outcomes carry only
     * an error-free signal or nothing.
     */
    public interface Callback{
        void upgradeFailed(int error, FPGAUdatingDialog updatingDialog);

        void upgradeFailedChargeOrTrigger();

        void upgradeSuccess(FPGAUdatingDialog updatingDialog);

        void upgradeFin();

        void doNotUpgrade();
    }
}
