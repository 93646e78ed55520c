/*
 * Collects the details of one probe firmware or Wi-Fi upgrade attempt and its reconnect failures,
 * then sends them as a non-fatal Crashlytics report. Callers fill the fields through the setters
 * during the attempt. RecordFireBaseInfo then stamps the end time, copies every value into
 * Crashlytics custom keys and a user id, records a thrown exception, and clears the fields. The
 * SSID key and user id come from Probe's static USB mode flag and retry SSID, not from mSSID.
 */
package com.teltario.medical.ultrasound.leltekultrasound.model;

import com.teltario.medical.ultrasound.utils.Log;
import com.teltario.medical.ultrasound.viewer.model.Probe;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FireBaseSavedData {

    /**
     * Strings start empty and are sent unchanged as custom key values, so the report shows
     * whatever format the caller set them in.
     */
    private String mSSID = "";
    private String mResult = "";
    /**
     * The caller sets the start time in its own format; RecordFireBaseInfo sets the end time as
     * dd/MM/yyyy HH:mm:ss.
     */
    private String mStartTime = "";
    private String mEndTime = "";
    private String mCurrFPGAVer = "";
    private String mUpdateFPGAVer = "";
    private String mRetry1ErrorCode = "";
    private String mRetry1Percentage = "";
    private String mRetry2ErrorCode = "";
    private String mRetry2Percentage = "";
    private String mErrorCode = "";
    private String mSHA256 = "";
    private String mProbeType = "";
    private String mSWVersion = "";
    private String mWiFiCurrentVersion = "";
    private String mWiFiUpgradeVersion = "";
    private String mWiFiUpgradeCode = "";
    private String mWiFiGeneration = "";
    private String mFPGAID = "";
    /**
     * Boolean fields start false and are sent through the boolean form of setCustomKey.
     */
    private boolean mUpgradeSuccess = false;
    private String mSPIProgressPercentage = "";
    private String mBatteryLife = "";
    private String mTemperature = "";
    private String mVendorID = "";
    private String mProductID = "";
    private String mSpeciesID = "";
    private String mBoardID = "";
    /**
     * Reconnect failure flags and codes, sent under the "Reconnect ..." keys.
     */
    private boolean mInitTemperatureFail = false;
    private boolean mInitBatteryFail = false;
    private boolean mUsedByOtherFail = false;
    private boolean mSystem1Fail = false;
    private String mSystem1FailErrorCode = "";
    private boolean mSystem2Fail = false;
    private String mSystem2FailErrorCode = "";
    private String mSystem3FailErrorCode = "";

    /**
     * The report's SSID key does not read this value; it uses Probe.retrySSID, or "USB700" in USB
     * mode.
     */
    public void setSSID(String SSID) { mSSID = SSID; }

    /**
     * mResult is not read by the report and is not cleared by ResetFirebaseInfo, so it keeps its
     * value across reports.
     */
    public void setResult(String Result) { mResult = Result; }

    public void setStartTime(String StartTime) { mStartTime = StartTime; }

    public void setEndTime(String EndTime) { mEndTime = EndTime; }

    public void setCurrFPGAVer(String CurrFPGAVer) { mCurrFPGAVer = CurrFPGAVer; }

    public void setUpdateFPGAVer(String UpdateFPGAVer) { mUpdateFPGAVer = UpdateFPGAVer; }

    public void setRetry1ErrorCode(String Retry1ErrorCode) { mRetry1ErrorCode = Retry1ErrorCode; }

    public void setRetry1Percentage(String Retry1Percentage) { mRetry1Percentage = Retry1Percentage; }

    public void setRetry2ErrorCode(String Retry2ErrorCode) { mRetry2ErrorCode = Retry2ErrorCode; }

    public void setRetry2Percentage(String Retry2Percentage) { mRetry2Percentage = Retry2Percentage; }

    public void setErrorCode (String ErrorCode) { mErrorCode = ErrorCode; }

    public void setSHA256 (String SHA256) { mSHA256 = SHA256; }

    public void setProbeType (String ProbeType) { mProbeType = ProbeType; }

    public void setSWVersion (String SWVersion) { mSWVersion = SWVersion; }

    public void setWiFiCurrentVersion (String WiFiCurrentVersion) { mWiFiCurrentVersion = WiFiCurrentVersion; }

    public void setWiFiUpgradeVersion (String WiFiUpgradeVersion) { mWiFiUpgradeVersion = WiFiUpgradeVersion; }

    public void setWiFiUpgradeCode (String WiFiUpgradeCode) { mWiFiUpgradeCode = WiFiUpgradeCode; }

    public void setWiFiGeneration (String WiFiGeneration) { mWiFiGeneration = WiFiGeneration; }

    public void setFPGAID (String FPGAID) { mFPGAID = FPGAID; }

    public void setUpgradeSuccess (boolean UpgradeSuccess) { mUpgradeSuccess = UpgradeSuccess; }

    public void setSPIProgressPercentage (String SPIProgressPercentage) { mSPIProgressPercentage = SPIProgressPercentage; }

    public void setBatteryLife (String BatteryLife) { mBatteryLife = BatteryLife; }

    public void setTemperature (String Temperature) { mTemperature = Temperature; }

    public void setVendorID (String VendorID) { mVendorID = VendorID; }

    public void setProductID (String ProductID) { mProductID = ProductID; }

    public void setSpeciesID (String SpeciesID) { mSpeciesID = SpeciesID; }

    public void setBoardID (String BoardID) { mBoardID = BoardID; }

    public void setInitTemperatureFail (boolean InitTemperatureFail) { mInitTemperatureFail = InitTemperatureFail; }

    public void setInitBatteryFail (boolean InitBatteryFail) { mInitBatteryFail = InitBatteryFail; }

    public void setUsedByOtherFail (boolean UsedByOtherFail) { mUsedByOtherFail = UsedByOtherFail; }

    public void setSystem1Fail (boolean System1Fail) { mSystem1Fail = System1Fail; }

    public void setSystem1FailErrorCode (String System1FailErrorCode) { mSystem1FailErrorCode = System1FailErrorCode; }

    public void setSystem2Fail (boolean System2Fail) { mSystem2Fail = System2Fail; }

    public void setSystem2FailErrorCode (String System2FailErrorCode) { mSystem2FailErrorCode = System2FailErrorCode; }

    public void setSystem3FailErrorCode (String System3FailErrorCode) { mSystem3FailErrorCode = System3FailErrorCode; }

    /**
     * Getters return the stored values unchanged; ExecuteFireBaseExample reads the fields through
     * them.
     */
    public String getSSID() { return mSSID; }

    public String getStartTime() { return mStartTime; }

    public String getEndTime() { return mEndTime; }

    public String getCurrFPGAVer() { return mCurrFPGAVer; }

    public String getUpdateFPGAVer() { return mUpdateFPGAVer; }

    public String getRetry1ErrorCode() { return mRetry1ErrorCode; }

    public String getRetry1Percentage() { return mRetry1Percentage; }

    public String getRetry2ErrorCode() { return mRetry2ErrorCode; }

    public String getRetry2Percentage() { return mRetry2Percentage; }

    public String getErrorCode() { return mErrorCode; }

    public String getSHA256() { return mSHA256; }

    public String getProbeType() { return mProbeType; }

    public String getSWVersion() { return mSWVersion; }

    public String getWiFiCurrentVersion() { return mWiFiCurrentVersion; }

    public String getWiFiUpgradeVersion() { return mWiFiUpgradeVersion; }

    public String getWiFiUpgradeCode() { return mWiFiUpgradeCode; }

    public String getWiFiGeneration() { return mWiFiGeneration; }

    public String getFPGAID() { return mFPGAID; }

    public boolean getUpgradeSuccess() { return mUpgradeSuccess; }

    public String getSPIProgressPercentage() { return mSPIProgressPercentage; }

    public String getBatteryLife() { return mBatteryLife; }

    public String getTemperature() { return mTemperature; }

    public String getVendorID() { return mVendorID; }

    public String getProductID() { return mProductID; }

    public String getSpeciesID() { return mSpeciesID; }

    public String getBoardID() { return mBoardID; }

    public boolean getInitTemperatureFail() { return mInitTemperatureFail; }

    public boolean getInitBatteryFail() { return mInitBatteryFail; }

    public boolean getUsedByOtherFail() { return mUsedByOtherFail; }

    public boolean getSystem1Fail() { return mSystem1Fail; }

    public String getSystem1FailErrorCode() { return mSystem1FailErrorCode; }

    public boolean getSystem2Fail() { return mSystem2Fail; }

    public String getSystem2FailErrorCode() { return mSystem2FailErrorCode; }

    public String getSystem3FailErrorCode() { return mSystem3FailErrorCode; }


    /**
     * The order is fixed: the end time must be set before sending so it appears in the report, and
     * the reset must come last so the next attempt starts from empty fields.
     */
    public void RecordFireBaseInfo() {
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        final long timeNow = System.currentTimeMillis();
        String TimeNow = simpleDate.format(new Date(timeNow));
        setEndTime(TimeNow);

        ExecuteFireBaseExample();
        ResetFirebaseInfo();
    }

    private void ExecuteFireBaseExample() {
        // A deliberately thrown exception carries the collected keys to Crashlytics as a non-fatal report
        try{
            TestException();
        }
        catch (RuntimeException e){
            // In Wi-Fi mode the SSID key holds Probe.retrySSID; in USB mode it holds the fixed
            // label "USB700".
            if (!Probe.USBMode){
                FirebaseCrashlytics.getInstance().setCustomKey("SSID = ", Probe.retrySSID);
            }
            else{
                FirebaseCrashlytics.getInstance().setCustomKey("SSID = ", "USB700");
            }
            // Each key name includes the trailing " = ", so renaming one creates a different key
            // in Crashlytics. The keys are set before recordException so the recorded report
            // carries them.
            FirebaseCrashlytics.getInstance().setCustomKey("Current FPGA Version = ", getCurrFPGAVer());
            FirebaseCrashlytics.getInstance().setCustomKey("Upgrade FPGA Version = ", getUpdateFPGAVer());
            FirebaseCrashlytics.getInstance().setCustomKey("Start Time = ", getStartTime());
            FirebaseCrashlytics.getInstance().setCustomKey("End Time = ", getEndTime());
            FirebaseCrashlytics.getInstance().setCustomKey("Retry 1 Error Code = ", getRetry1ErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Retry 1 Percentage = ", getRetry1Percentage());
            FirebaseCrashlytics.getInstance().setCustomKey("Retry 2 Error Code = ", getRetry2ErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Retry 2 Percentage = ", getRetry2Percentage());
            FirebaseCrashlytics.getInstance().setCustomKey("Upgrade Fail Error Code = ", getErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("SHA256 = ", getSHA256());
            FirebaseCrashlytics.getInstance().setCustomKey("Probe Type = ", getProbeType());
            FirebaseCrashlytics.getInstance().setCustomKey("SW Version = ", getSWVersion());
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Current Version = ", getWiFiCurrentVersion());
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Upgrade Version = ", getWiFiUpgradeVersion());
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Upgrade Code = ", getWiFiUpgradeCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Generation = ", getWiFiGeneration());
            FirebaseCrashlytics.getInstance().setCustomKey("FPGA ID = ", getFPGAID());
            FirebaseCrashlytics.getInstance().setCustomKey("Upgrade Success = ", getUpgradeSuccess());
            FirebaseCrashlytics.getInstance().setCustomKey("SPI Progress Percentage = ", getSPIProgressPercentage());
            FirebaseCrashlytics.getInstance().setCustomKey("Battery Life = ", getBatteryLife());
            FirebaseCrashlytics.getInstance().setCustomKey("Temperature = ", getTemperature());
            FirebaseCrashlytics.getInstance().setCustomKey("Vendor ID = ", getVendorID());
            FirebaseCrashlytics.getInstance().setCustomKey("Product ID = ", getProductID());
            FirebaseCrashlytics.getInstance().setCustomKey("Species ID = ", getSpeciesID());
            FirebaseCrashlytics.getInstance().setCustomKey("Board ID = ", getBoardID());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect Init High Temperature Error = ", getInitTemperatureFail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect Init Low Battery Error = ", getInitBatteryFail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect Probe Used By Other Device = ", getUsedByOtherFail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 1 Error = ", getSystem1Fail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 1 Error Code = ", getSystem1FailErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 2 Error = ", getSystem2Fail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 2 Error Code = ", getSystem2FailErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 3 Error Code = ", getSystem3FailErrorCode());

            if (!Probe.USBMode){
                // The user id combines the SSID label with the SHA256 value in parentheses, for
                // example "USB700 (<hash>)".
                FirebaseCrashlytics.getInstance().setUserId(Probe.retrySSID + " (" + getSHA256() + ")");
            }
            else {
                FirebaseCrashlytics.getInstance().setUserId("USB700 (" + getSHA256() + ")");
            }

            // Records the caught exception as a non-fatal event, so the app keeps running.
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("Test catch exception");
            Log.d("LesonoDEBUG", "catch(RuntimeException e) is called");
        }
    }

    /**
     * Throws unconditionally; the only caller catches RuntimeException, so the exception does not
     * escape RecordFireBaseInfo.
     */
    private void TestException() throws RuntimeException {
        // Test
        throw new RuntimeException("This will log user Info catch");
    }

    /**
     * Restores every field to its start value except mResult, so stale values from a previous
     * attempt can't appear in the next report.
     */
    private void ResetFirebaseInfo() {
        mSSID = "";
        mStartTime = "";
        mEndTime = "";
        mCurrFPGAVer = "";
        mUpdateFPGAVer = "";
        mRetry1ErrorCode = "";
        mRetry1Percentage = "";
        mRetry2ErrorCode = "";
        mRetry2Percentage = "";
        mErrorCode = "";
        mSHA256 = "";
        mProbeType = "";
        mSWVersion = "";
        mWiFiCurrentVersion = "";
        mWiFiUpgradeVersion = "";
        mWiFiUpgradeCode = "";
        mWiFiGeneration = "";
        mFPGAID = "";
        mUpgradeSuccess = false;
        mSPIProgressPercentage = "";
        mBatteryLife = "";
        mTemperature = "";
        mVendorID = "";
        mProductID = "";
        mSpeciesID = "";
        mBoardID = "";
        mInitTemperatureFail = false;
        mInitBatteryFail = false;
        mUsedByOtherFail = false;
        mSystem1Fail = false;
        mSystem1FailErrorCode = "";
        mSystem2Fail = false;
        mSystem2FailErrorCode = "";
        mSystem3FailErrorCode = "";
    }
}
