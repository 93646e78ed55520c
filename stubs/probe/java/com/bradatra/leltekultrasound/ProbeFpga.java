/*
 * Stand-in for the probe's FPGA flash, the SPI update that the native kernel runs. The kernel
 * carries the newest FPGA image; a probe with an older FPGA, connected while upgrading is allowed,
 * stops with ON_INITIALIZED_FPGA_SPI_TRIGGER_ERROR so that the app runs the update. The trigger
 * starts writing the flash, the progress rises on the host's clock, and when the image is written
 * the probe reports ON_INITIALIZED_FPGA_SPI_TRIGGER; the new FPGA runs after the probe restarts.
 * A failure (the code LelFpgaSpiProgress ends with) can be set. Battery and temperature are the
 * probe's, as ProbeScan reports them.
 */
package com.bradatra.leltekultrasound;

import android.os.SystemClock;

import com.teltario.medical.ultrasound.utils.BradatraUpdateFPGA;

public class ProbeFpga {

    private final ProbeStandIn device;

    ProbeFpga(ProbeStandIn device) {
        this.device = device;
    }

    /** The revision of the FPGA image the kernel carries; a probe below it gets the update. */
    public int imageRev = 0x1205;
    /** The probe runs its golden (factory fallback) image, so no battery check is needed. */
    public boolean goldenLoaded = false;
    /** The revision written to the flash, running after the probe restarts (0: none). */
    public int flashedRev;
    public int flashMillis = 3000, triggers;
    private long flashStart = -1;
    private int result, failCode, failTimes, flashFail;

    /** The next times the flash is written, it stops with this code (e.g. -3000: reboot the probe). */
    public void fail(int code, int times) {
        failCode = code;
        failTimes = times;
    }

    /** Connecting stops for the update when the probe's FPGA is older and upgrading is allowed. */
    boolean needsUpdate() {
        return !device.doNotFPGAUpgrade && device.fpgaRev < imageRev;
    }

    /** Raw battery voltage reading: 19800 empty to 23400 full (400 + percent while charging). */
    String batteryRaw() {
        int percent = device.scan.battery % 400;
        return String.valueOf(19800 + 36 * percent);
    }

    /** LelFpgaSpiTrigger: 0 starts writing, or BradatraUpdateFPGA's ERROR_CODE_TRIGGER_* codes. */
    int trigger() {
        if (!device.initialized) {
            return BradatraUpdateFPGA.ERROR_CODE_TRIGGER_FLASH_NOT_VALID; // no link to the probe
        }
        if (flashStart >= 0) {
            return BradatraUpdateFPGA.ERROR_CODE_TRIGGER_FPGA_ALREADY_OPEN; // already writing
        }
        triggers++;
        flashFail = failTimes > 0 ? failCode : 0;
        if (failTimes > 0) {
            failTimes--;
        }
        result = 0;
        flashStart = SystemClock.uptimeMillis();
        return 0;
    }

    /** LelFpgaSpiProgress: 0..99 while writing, 100 when written, else the failure code. */
    int progress() {
        if (flashStart < 0) {
            return result;
        }
        int percent = (int) ((SystemClock.uptimeMillis() - flashStart) * 100 / flashMillis);
        if (flashFail != 0 && percent >= 40) {
            flashStart = -1;
            return result = flashFail;
        }
        if (percent >= 100) {
            flashStart = -1;
            flashedRev = imageRev;
            // the probe reports the flash done before its progress reads 100
            device.sendSysAndWait(LelJNI.ON_INITIALIZED_FPGA_SPI_TRIGGER, 0);
            return result = 100;
        }
        return percent;
    }
}
