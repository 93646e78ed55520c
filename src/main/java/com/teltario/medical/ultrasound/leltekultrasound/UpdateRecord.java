package com.teltario.medical.ultrasound.leltekultrasound;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.teltario.medical.ultrasound.utils.CommonUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The FPGA update record: CSV rows appended to FPGA_Update_Record.csv in the app's storage folder,
 * and a count of successful updates per probe SSID kept in the preferences file UpdateRecord.
 */
public class UpdateRecord {

    public static final String RECORD_FILE = "FPGA_Update_Record.csv";
    private static final String PREFS = "UpdateRecord";

    public void writeToFile(String text) {
        File file = new File(CommonUtils.getLelStoragePath(), RECORD_FILE);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setRecord_NewFPGA(String newFPGAVersion) {
        writeToFile("\n" + now() + ",New FPGA," + newFPGAVersion);
    }

    public void set_SSID_UserNameAPPVersion(String ssid) {
        writeToFile("\n" + now() + ",SSID," + ssid + "," + Build.MODEL + "," + DeviceConnActivity.versionName);
    }

    public void product_ID_Product_Ver(int probeType) {
        writeToFile("\n" + now() + ",Probe type," + probeType);
    }

    /** Writes the retry counts and result; a "Success" also adds one to the SSID's success count. */
    public void recordRetry(String ssid, int retry1, int retry2, String result) {
        int successCount = prefs().getInt(ssid, 0);
        if ("Success".equals(result)) {
            successCount++;
            prefs().edit().putInt(ssid, successCount).apply();
        }
        writeToFile("\n" + now() + ",Retry," + ssid + "," + retry1 + "," + retry2 + "," + result + "," + successCount);
    }

    public void remove_SSID_SuccessCnt(String ssid) {
        prefs().edit().remove(ssid).apply();
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private static SharedPreferences prefs() {
        return ApplicationInitializer.getInstance().getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
