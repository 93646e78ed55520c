/*
 * Runs a timed test session and logs it as comma-separated rows in a text file under
 * Download/burning_test on external storage. startBurningTest sets the shared static state
 * (running flag, start timestamp and file name) and writes a header row. burningRecord then
 * appends rows stamped with the current time and the time elapsed since the start. finBurningTest
 * writes a last row and clears the state. burningRecord and burningDurationInfo parse
 * startBurningTime, so they need startBurningTest to have run first.
 */
package com.teltario.medical.ultrasound.leltekultrasound.model;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Burning {
    public static boolean startBurning;
    public static String startBurningTime = "";
    public static String fileName = "";
    public static void startBurningTest(String frame_rate_line){
        startBurning = true;
        Date currentTime = Calendar.getInstance().getTime();
        // Millisecond-precision timestamp; the elapsed-time methods parse it back with the same
        // pattern, so the patterns must stay identical.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        startBurningTime = sdf.format(currentTime);

        // The log name is the caller's text, an underscore and the timestamp; writeLog appends
        // ".txt" to it.
        fileName = frame_rate_line + "_" + startBurningTime;
        // Header of 19 columns; burningRecord fills the last three (Current Time, duration,
        // duration secs) after the caller's leading fields.
        writeLog("SSID,Frame Rate,Scan Lines,Start Time,FPGA,Temperature,BatteryLevel,vbat,Gauge SOC,Gauge Voltage,Gauge Current,Gauge SOH,Gauge Temperature,Gauge Power,FPS,kernel battery level,Current Time,duration,duration (secs)");
    }
    public static void finBurningTest(String log){
        // Writes before clearing fileName, because writeLog picks its target file from fileName.
        writeLog(log);
        startBurning = false;
        startBurningTime = "";
        fileName = "";
    }

    /**
     * Returns elapsed time as days, hours, minutes, seconds and milliseconds with unit characters.
     * If no test is running, startBurningTime is empty, parsing throws, and the text "Exception e"
     * is returned.
     */
    public static String burningDurationInfo(){
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        String endTime = sdf.format(currentTime);

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        try {
            Date d1 = sdf2.parse(startBurningTime);
            Date d2 = sdf2.parse(endTime);

            // Example: diff 90061001 ms gives 1 ms, 1 s, 1 min, 1 h and 1 day, so "1天1時1分1秒1毫秒".
            long diff = d2.getTime() - d1.getTime();
            long diffMilliSeconds = diff % 1000;
            long diffSeconds = diff / 1000 % 60 ;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);

            return diffDays + "天" + diffHours + "時" + diffMinutes + "分" + diffSeconds + "秒" + diffMilliSeconds + "毫秒";

        } catch (Exception e) {
            e.printStackTrace();
            return "Exception e";
        }
    }

    public static void burningRecord(String initialFrameRate_scanLines){

        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        String endTime = sdf.format(currentTime);

        // If parsing fails, these stay null and 0, so the row ends with "null,0.000".
        String timeGap = null;
        double time = 0;
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.ENGLISH);
        try {
            Date d1 = sdf2.parse(startBurningTime);
            Date d2 = sdf2.parse(endTime);

            long diff = d2.getTime() - d1.getTime();
            long diffMilliSeconds = diff % 1000;
            long diffSeconds = diff / 1000 % 60 ;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);

            timeGap = diffDays + "天" + diffHours + "時" + diffMinutes + "分" + diffSeconds + "秒" + diffMilliSeconds + "毫秒";
            // Seconds with a fractional part: 90061001 ms becomes 90061.001.
            time = (double)diff / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Locale.US keeps a dot as the decimal mark, so commas only separate fields.
        writeLog(initialFrameRate_scanLines + "," + endTime + "," + timeGap + "," + String.format(Locale.US, "%.3f", time));

    }

    /**
     * Returns silently if the folder can't be created; write errors are printed and dropped.
     */
    public static void writeLog(String logMessage){
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Download/burning_test");
        if (!folder.exists()){
            if (!folder.mkdirs()){
                return;
            }
        }

        File logFile = new File(folder, fileName + ".txt");
        // Opened in append mode; try-with-resources flushes and closes the writer after each line.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile,true)))) {
            logMessage += "\n";
            bw.write(logMessage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
