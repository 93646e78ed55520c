package com.teltario.medical.ultrasound.leltekultrasound.model;

public class GlobalParamInfo {

    public static boolean isUpdatedWorklistfromWroklistActivity;
    public static boolean isBreakProbeWiFiConnectforSendDICOM;
    /** False while exported DICOM files wait to be sent (set when the export queues a file). */
    public static boolean isCompleteSendDICOMQue = true;
    /**
     * Creating an instance resets the shared static flags to the values they start with.
     */
    GlobalParamInfo(){
        isUpdatedWorklistfromWroklistActivity = false;
        isBreakProbeWiFiConnectforSendDICOM = false;
        isCompleteSendDICOMQue = true;
    }
}
